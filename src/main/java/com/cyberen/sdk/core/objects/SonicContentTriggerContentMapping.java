/*
 * One row per link between a content id and a content trigger id, with no key field of its own.
 * The cache update writes one row for each content of each saved trigger.
 * SonicContentTrigger.getContentsByQuerying reads them back with a subquery on contentTriggerId.
 */
package com.cyberen.sdk.core.objects;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "content_trigger_content_mapping")
public class SonicContentTriggerContentMapping {
    private static final String TAG = "SonicContentTriggerContentMapping";
    
    @DatabaseField
    private long contentId;
    
    @DatabaseField
    private long contentTriggerId;
    
    public long getContentId(){
        return contentId;
    }
    
    public long getContentTriggerId(){
        return contentTriggerId;
    }
    
    public void setContentId(long id){
        this.contentId = id;
    }
    
    public void setContentTriggerId(long id){
        this.contentTriggerId = id;
    }
}
