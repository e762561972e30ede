/*
 * Fetches the offline content triggers for this device and application from
 * "/api/offlineContentTriggers", then rebuilds the stored triggers and their content mappings from
 * the reply. The constructor builds the JSON body and starts the request itself. On a reply with
 * "success" true, each trigger's "contents" array goes through SonicContentTrigger.setContents,
 * which parses and saves the content rows. Each saved trigger then gets one mapping row per
 * content. Every parsed content is returned in the task result, and the run time is stored in the
 * "Caching SonicContent" preferences as the cut-off for the next run's comparison.
 */
package com.cyberen.sdk.core.internal.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

import com.cyberen.sdk.core.Sonic;
import com.cyberen.sdk.core.internal.Constants;
import com.cyberen.sdk.core.internal.db.DatabaseHelper;
import com.cyberen.sdk.core.internal.http.HttpRequest;
import com.cyberen.sdk.core.internal.util.Log;
import com.cyberen.sdk.core.objects.SonicContent;
import com.cyberen.sdk.core.objects.SonicContentTrigger;
import com.cyberen.sdk.core.objects.SonicContentTriggerContentMapping;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateCacheContentTask extends HTTPTask implements Constants {
    private static final String TAG = "UpdateCacheContentTask";

    private Context mContext;
    private SharedPreferences mPrefs;

    /**
     * Creating the task is what sends the request, because execute is called at the end of the
     * constructor.
     */
    public UpdateCacheContentTask(Context context, HTTPTaskListener listener) {
		super(context, REQ_UPDATE_CACHE, listener);
		
		// This must be assigned before getPreferences runs below, since that method reads
		// mContext.
		mContext = context;

		JSONObject obj = new JSONObject();
		// A JSON error while building the body is rethrown unchecked, so the constructor fails and
		// no request is sent.
		try{
			obj.put("deviceId", Sonic.get().getDeviceId(mContext));
			obj.put("applicationGuid", getPreferences().getString("sonic.guid", null));
		}catch(Exception ex){ throw new RuntimeException(ex); }

		HttpRequest request = createRequest(context, "/api/offlineContentTriggers", obj);

		execute(request);
	}
    
    /**
     * Lazily opens the "sonic.prefs" file, with a second null check inside the lock so that only
     * one thread assigns mPrefs.
     */
    public SharedPreferences getPreferences(){
		if(mPrefs == null){
			synchronized (this){
				if(mPrefs == null){
					mPrefs = mContext.getSharedPreferences("sonic.prefs", Context.MODE_PRIVATE);
				}
			}
		}
		
		return mPrefs;
	}
    @Override
	public TaskResult handleFailedResponse(HttpRequest.HttpResponse response) throws Exception {		
		Log.e(TAG, "Cache Update failed (" + response.getResponseCode() + "): " + response.getResponseText());
		return createTaskResultFailed(response.getResponseText(), null);
	}

    @Override
    public TaskResult handleSuccessfulResponse(HttpRequest.HttpResponse response) throws Exception {
        
    	String temp = response.getResponseText();
    	SharedPreferences lastCachedContent = mContext.getSharedPreferences("Caching SonicContent",
                Context.MODE_PRIVATE);
        Log.e(TAG, "Response Text is" + temp);
        JSONObject obj = new JSONObject(response.getResponseText());
        List<SonicContentTrigger> updatedTriggers = new ArrayList<SonicContentTrigger>();
        List<SonicContent> contentsList = new ArrayList<SonicContent>();
        
        // Defaults to 0 on the first run, so every trigger whose lastUpdated is above 0 counts as
        // newer.
        Long previousTime = lastCachedContent.getLong("lastUpdatedCacheContent", 0);

        // When "success" is false, the tables are left alone, but the timestamp below is still
        // advanced and the result code is 0.
        if (obj.getBoolean("success")) {
            Log.e(TAG, "Succesfful Cache" + temp);
            DatabaseHelper helper = DatabaseHelper.get();
            SQLiteDatabase db = helper.getWritableDatabase();
            // The wipe and the rebuild are one transaction, so a reply that fails part way
            // leaves the old triggers and mappings in place.
            db.beginTransaction();
            try {
                // Both tables are cleared. Re-created triggers get new generated ids, so mappings
                // that pointed at old ids must go too.
                db.execSQL("delete from content_trigger_content_mapping");
                db.execSQL("delete from content_triggers");
             
                JSONArray triggers = obj.getJSONArray("triggers");
     
                for (int i = 0; i < triggers.length(); i++) {
                	SonicContentTrigger contentTrigger = new SonicContentTrigger();
            	
                    JSONObject trigger = triggers.getJSONObject(i);
                    JSONArray contents = trigger.getJSONArray("contents");
                    contentTrigger.setProgramType(trigger.getInt("programType"));
                    contentTrigger.setBeaconId(trigger.getInt("beaconCode"));
                    contentTrigger.setProgramId(trigger.getInt("programId"));
                    contentTrigger.setStartTimeMillisGMT(trigger.getLong("startTime"));
                    contentTrigger.setEndTimeMillisGMT(trigger.getLong("endTime"));
                    // setContents saves each content row and caches the parsed list. The raw JSON
                    // is kept beside it so the trigger can reparse it after being reloaded from
                    // the database.
                    contentTrigger.setContents(contents);
                    contentTrigger.setContentsString(contents.toString());
                    DatabaseHelper.get().getContentTriggersDao().createOrUpdate(contentTrigger);
                    // getContentsObject returns null if parsing failed, which makes this loop throw
                    // and abort the rest of the update, undoing it.
                    for (SonicContent content: contentTrigger.getContentsObject()) {
                        SonicContentTriggerContentMapping mapping = new SonicContentTriggerContentMapping();
                        // Collects contents across all triggers, so a content listed under two
                        // triggers appears twice in the returned list.
                        contentsList.add(content);
                        mapping.setContentId(content.getId());
                        mapping.setContentTriggerId(contentTrigger.getId());
                        DatabaseHelper.get().getContentTriggerContentMappingDao().create(mapping);
                    }
                
               
                    //Comparing the last time of update and new time of update
                
                    if (contentTrigger.getLastUpdated() > previousTime) {
                    	updatedTriggers.add(contentTrigger);
                    }
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
          
        }
        
        // This runs on both success and failure replies. commit writes synchronously before the
        // result is built.
        SharedPreferences.Editor info = lastCachedContent.edit();
        info.putLong("lastUpdatedCacheContent", System.currentTimeMillis());
        info.commit();
        
        
        // The result code is 1 for success and 0 otherwise, with an empty message and the
        // collected contents as payload.
        return new TaskResult(this, obj.getBoolean("success") ? 1 : 0, "", contentsList);
    }

}
