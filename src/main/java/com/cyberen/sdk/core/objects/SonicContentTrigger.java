/*
 * Database row for the content_triggers table, holding a beacon id, program id and type, a
 * start/end time window and the raw JSON of its contents. setContents turns that JSON into
 * SonicContent rows and caches them in memory. getContentsObject and getContentsFromString read by
 * reparsing the stored string when no list is cached. getContentsByQuerying instead loads the
 * contents linked to this trigger through the mapping table.
 */
package com.cyberen.sdk.core.objects;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;
import com.cyberen.sdk.core.internal.db.DatabaseHelper;
import com.cyberen.sdk.core.internal.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@DatabaseTable (tableName = "content_triggers")
public class SonicContentTrigger {
    private static final String TAG = "SonicContentTrigger";

    // Stays 0 until the row is first created, when ORMLite fills in the generated value.
    @DatabaseField (generatedId = true)
    private int id;
    
    @DatabaseField
    private int beaconId;
    
    @DatabaseField
    private int programType;
    
    @DatabaseField
    private int programId;
    
    @DatabaseField
    private long startTimeMillisGMT;
    
    @DatabaseField
    private long endTimeMillisGMT;
    
    @DatabaseField
    private String contentsString;
    
    @DatabaseField
    private long lastUpdated;
    
    // This is not a database field, so a trigger loaded from the table starts with null and parses
    // contentsString on first access.
    private List<SonicContent> contentsList;
    
    // Reloads this trigger's row by its id, returning null if it is missing or the query fails.
    public SonicContentTrigger getContentTriggers(){
        SonicContentTrigger contentTriggers = null;
        
        try{
            contentTriggers = DatabaseHelper.get().getContentTriggersDao().queryForId(getId());
        }catch(Exception ex){ Log.e(TAG, "Failed to query for SonicContentTrigger", ex); }
        return contentTriggers;
    }
    
    // For trigger id 7, the condition becomes "id in (select contentId from
    // content_trigger_content_mapping where contentTriggerId = 7)". A failure yields an empty
    // list, so callers can always iterate.
    public List<SonicContent> getContentsByQuerying(){
        List<SonicContent> contents = null;
        
        try{
            QueryBuilder<SonicContent, Integer> queryBuilder = DatabaseHelper.get().getContentDao().queryBuilder();
            queryBuilder.where().raw("id in (select contentId from content_trigger_content_mapping " +
            		"where contentTriggerId = " + this.getId() + ")");
            contents = queryBuilder.query();
        } catch (Exception e) {
            Log.e(TAG, "Failed to get content", e);
        }
        return contents == null ? new ArrayList<SonicContent>() : contents;
    }
    
    // Works the same as getContentsObject. It returns null when there is neither a cached list nor
    // a string. After a failed parse, setContents clears contentsString, so later calls return
    // null without parsing again.
    public List<SonicContent> getContentsFromString(){
        try{
            if(contentsList == null && contentsString != null){
                setContents(new JSONArray(contentsString));
            }
            if(contentsList != null){
                return contentsList;
            }
        }catch(Exception ex){
            Log.e(TAG, "Failed to get fields data", ex);
        }
        return null;
    }
    
    public List<SonicContent> getContentsObject() {
    	 try{
             if(contentsList == null && contentsString != null){
                 setContents(new JSONArray(contentsString));
             }
             if(contentsList != null){
                 return contentsList;
             }
         }catch(Exception ex){
             Log.e(TAG, "Failed to get fields data", ex);
         }
         return null;
    }
    
    public String getContentsString(){
        return contentsString;
    }
    
    public Long getEndTimeMillisGMT(){
        return endTimeMillisGMT;
    }
    
    public long getId(){
        return id;
    }
    
    public Long getLastUpdated(){
        return lastUpdated;
    }
    
    public int getProgramId(){
        return programId;
    }
    
    public int getProgramType(){
        return programType;
    }
    
    public Long getStartTimeMillisGMT(){
        return startTimeMillisGMT;
    }
    
    public int getBeaconId(){
        return beaconId;
    }
    
    public void setBeaconId(int beaconId){
        this.beaconId = beaconId;
    }
    
    public void setContents(JSONArray obj){
        try{
            List<SonicContent> contentList = new ArrayList<SonicContent>();
            for(int i=0;i<obj.length();i++){
                JSONObject contentObj = obj.getJSONObject(i);
                // An existing row is reused, so fields not set below (activation count, activation
                // uuid, expiry, lastUpdated) keep their stored values while the display fields are
                // overwritten.
                int contentId = contentObj.getInt("id");
                SonicContent content = DatabaseHelper.get().getContentDao().queryForId(contentId);
                
                if(content == null){
                    content = new SonicContent();
                    
                    content.setId(contentId);
                }
                
                content.setTitle(contentObj.getString("name"));
                content.setDescription(contentObj.getString("description"));
                content.setTypeAlias(contentObj.getString("contentTypeAlias"));
                content.setAlias(contentObj.getString("deployAlias"));
                // deployDelay is in seconds, so 30 becomes 30000 ms.
                content.setDelayTime((contentObj.getLong("deployDelay") * 1000));
                content.setScheduledTime(contentObj.getLong("deployDate"));
                // A positive delay wins, giving now + delay. Otherwise a positive deployDate is
                // used, otherwise now. For example, delay 0 with date 5000 gives showTime 5000.
                content.setShowTime(content.getDelayTime() > 0 ? System.currentTimeMillis() + content.getDelayTime() : (content.getScheduledTime() > 0 ? content.getScheduledTime() : System.currentTimeMillis()));
                content.setFields(contentObj.getJSONObject("fields"));
                content.setMetadata(contentObj.getJSONObject("metadata"));
                // Each content is saved as soon as it is parsed, so an error at a later element
                // leaves the earlier rows written unless a caller's transaction undoes them.
                DatabaseHelper.get().getContentDao().createOrUpdate(content);
                contentList.add(content);
            }
            // The list is published only after every element has parsed.
            contentsList = contentList;
        }catch(Exception ex){
            Log.e(TAG, "Failed to parse metadata", ex);
            contentsList = null;
            setContentsString(null);
        }
    }
    
    public void setContentsString(String contentsString){
        this.contentsString = contentsString;
    }
    
    // The result has List.toString's bracketed, comma-separated form, built from each element's
    // toString().
    public void setContentsToString(List<SonicContent> list) {
    	List<String> strings = new ArrayList<String>();
    	for (SonicContent content : list) {
    		strings.add(content.toString());
    	}
    	this.contentsString = strings.toString();
    }
    
    public void setEndTimeMillisGMT(Long endTimeMillisGMT){
        this.endTimeMillisGMT = endTimeMillisGMT;
    }
    
    public void setId(int id) {
		this.id = id;
	}

	public void setLastUpdated(Long lastUpdated){
        this.lastUpdated = lastUpdated;
    }
    
    public void setProgramId(int programId){
        this.programId = programId;
    }
    
    public void setProgramType(int programType){
        this.programType = programType;
    }
    
    public void setStartTimeMillisGMT(Long startTimeMillisGMT){
        this.startTimeMillisGMT = startTimeMillisGMT;
    }
    
}
