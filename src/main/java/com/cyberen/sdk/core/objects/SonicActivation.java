package com.cyberen.sdk.core.objects;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.cyberen.sdk.core.internal.db.DatabaseHelper;
import com.cyberen.sdk.core.internal.util.Log;

import java.util.Date;

/**
 * Represents a single activation
 */
@DatabaseTable(tableName="activation")
public class SonicActivation {
	private static final String TAG = "SonicActivation";
	
	/**
	 * Unique value representing this activation
	 */
	@DatabaseField(id=true)
	private String uuid;
	
	/**
	 * The content id for this activation
	 */
	@DatabaseField
	private long contentId;
	
	/**
	 * The beacon id for this activation
	 */
	@DatabaseField
	private long beaconId;
	
	/**
	 * The time the content was delivered
	 */
	@DatabaseField
	private Date deliveredAt;
	
	/**
	 * The time the content was engaged
	 */
	@DatabaseField
	private Date engagedAt;
	
	/**
	 * Cache for getContent, filled on the first successful lookup and never cleared.
	 */
	private SonicContent mContent;
	
	/**
	 * Retrieves the beacon id for the activation
	 * @return The beacon id for this activation
	 */
	public long getBeaconId() {
		return beaconId;
	}
	
	/**
	 * Retrieves the {@link SonicContent} instance associated with this activation
	 * @return The content for this activation
	 */
	public SonicContent getContent(){
		if(mContent != null){
			return mContent;
		}
		
		SonicContent content = null;
		
		// Ids below 1 mean no content is linked, so the database is not queried.
		if(getContentId() < 1){
			return null;
		}
		
		try{
			// The id is narrowed to int for the DAO key; ids above Integer.MAX_VALUE would wrap.
			content = DatabaseHelper.get().getContentDao().queryForId((int) getContentId());
			mContent = content;
		}catch(Exception ex){
			Log.e(TAG, "Failed to retrieve content", ex);
		}
		
		return content;
	}
	
	/**
	 * Retrieves the content id for the activation
	 * @return The content id for the activation
	 */
	public long getContentId() {
		return contentId;
	}
	
	/**
	 * The time this activation was delivered to the user
	 */
	public Date getDeliveredAt(){
		return deliveredAt;
	}
	
	/**
	 * The time the user engaged the activation
	 */
	public Date getEngagedAt(){
		return engagedAt;
	}
	
	/**
	 * Retrieves the uuid for this activation
	 * @return The uuid (the key)
	 */
	public String getUuid(){
		return uuid;
	}
	
	public void setBeaconId(long beaconId) {
		this.beaconId = beaconId;
	}
	
	public void setContentId(long contentId){
		this.contentId = contentId;
	}
	
	public void setDeliveredAt(Date deliveredAt) {
		this.deliveredAt = deliveredAt;
	}
	
	public void setEngagedAt(Date engagedAt) {
		this.engagedAt = engagedAt;
	}
	
	public void setUuid(String uuid) {
		this.uuid = uuid;
	}
}
