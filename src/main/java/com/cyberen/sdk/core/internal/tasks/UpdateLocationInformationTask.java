/*
 * Requests location triggers around a point from "/api/locations" and replaces the locations table
 * with the reply. The constructor sends the device id, application guid, a result limit, optional
 * coordinates and the radius converted from meters to feet, then executes the request. A success
 * reply wipes the table and inserts each returned location with its radius converted back to
 * meters. A failure reply is logged and turned into a failed result.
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
import com.cyberen.sdk.core.objects.SonicLocation;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateLocationInformationTask extends HTTPTask implements
		Constants {
	private static final String TAG = "UpdateLocationInformationTask";

	private Context mContext;
	private SharedPreferences mPrefs;
	@SuppressWarnings("unused")
	private long mBeaconId;

	public UpdateLocationInformationTask(Context context, float radius, float latitude, float longitude, int maxAllowed, HTTPTaskListener listener) {
		super(context, REQ_LOCATION_UPDATE, listener);

		mContext = context;
		Log.d(TAG, "Getting locations for: ");
		JSONObject obj = new JSONObject();
		try {
			obj.put("deviceId", Sonic.get().getDeviceId(mContext));
			obj.put("applicationGuid",
					getPreferences().getString("sonic.guid", null));
			obj.put("limit", maxAllowed);
			// A latitude of exactly 0 is taken to mean no position, so both coordinates are left
			// out even when the longitude is not 0.
			if (latitude != 0) {
				obj.put("latitude", latitude);
				obj.put("longitude", longitude);
			}
			
			// The radius is sent in whole feet, for example 100 meters becomes 328.
			obj.put("radius", covertMetersToFeet(radius));
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}

		HttpRequest request = createRequest(context, "/api/locations", obj);
		Log.d(TAG, "Reguest is" + obj.toString());

		execute(request);
	}

	/**
	 * The cast truncates, so 50 feet becomes 50 / 3.28 = 15.24, stored as 15 meters.
	 */
	public int convertFeetToMeters(float feet) {
		return (int)  (feet / 3.28);
	}

	public int covertMetersToFeet(float meters) {
		return (int) (meters * 3.28);
	}

	public SharedPreferences getPreferences() {
		if (mPrefs == null) {
			synchronized (this) {
				if (mPrefs == null) {
					mPrefs = mContext.getSharedPreferences("sonic.prefs",
							Context.MODE_PRIVATE);
				}
			}
		}

		return mPrefs;
	}

	@Override
	public TaskResult handleFailedResponse(HttpRequest.HttpResponse response)
			throws Exception {
		Log.e(TAG,
				"Location failed (" + response.getResponseCode() + "): "
						+ response.getResponseText());
		return createTaskResultFailed(response.getResponseText(), null);
	}

	@Override
	public TaskResult handleSuccessfulResponse(HttpRequest.HttpResponse response)
			throws Exception {
		JSONObject obj = new JSONObject(response.getResponseText());
		Log.d(TAG, "Received" + response.getResponseText());
		if (obj.getBoolean("success")) {
			DatabaseHelper helper = DatabaseHelper.get();
			SQLiteDatabase db = helper.getWritableDatabase();
			db.execSQL("delete from locations");
			 
			JSONArray triggers = obj.getJSONArray("locationTriggers");
			for (int i = 0; i < triggers.length(); i++) {
				JSONObject trigger = triggers.getJSONObject(i);
				SonicLocation location = new SonicLocation();
				// Ids are array positions 0..n-1, reassigned on every refresh. Combined with the
				// delete above, the table holds only the latest reply.
				location.setId(i);
				location.setName(trigger.getString("name"));
				// JSON doubles are narrowed to float for storage.
				location.setLatitude((float) trigger.getDouble("latitude"));
				location.setLongitude((float) trigger.getDouble("longitude"));
				
				location.setRadius(convertFeetToMeters((float)trigger.getDouble("radius")));
				
				DatabaseHelper.get().getLocationDao().createOrUpdate(location);
			}

		}
		// No payload is returned; callers read the stored locations from the table.
		return new TaskResult(this, obj.getBoolean("success") ? 1 : 0, "", null);
	}

}
