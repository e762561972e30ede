package com.cyberen.sdk.core.objects;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.cyberen.sdk.core.internal.db.DatabaseHelper;
import com.cyberen.sdk.core.internal.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * This object represents a single activation piece of content
 */
@DatabaseTable (tableName = "content")
public class SonicContent { 
	private static final String TAG = "SonicContent";
	
	/**
	 * Indicates an auto-engage video
	 */
	public static final String CONTENT_TYPE_VIDEO_AUTO_ENGAGE_CONTENT = "AUTO_ENGAGE_VIDEO";
	
	/**
	 * Indicates a video
	 */
	public static final String CONTENT_TYPE_VIDEO_CONTENT = "VIDEOCONTENT";
	
	/**
	 * Indicates an auto-engage url
	 */
	public static final String CONTENT_TYPE_URL_AUTO_ENGAGE_CONTENT = "AUTO_ENGAGE_URL";
	
	/**
	 * Indicates a url
	 */
	public static final String CONTENT_TYPE_URL_CONTENT = "URLCONTENT";
	
	/**
	 * Represents a color that should be applied to the background of content
	 * on a list.
	 */
	public static final String CONTENT_FIELD_LIST_BACKGROUND_COLOR = "listBackgroundColor";
	
	/**
	 * Represents a string of a background image for content on a list.
	 */
	public static final String CONTENT_FIELD_LIST_BACKGROUND_IMAGE = "listBgImage";
	
	/**
	 * Represents a string for the subtitle of a piece of content as it should
	 * appear in a list.
	 */
	public static final String CONTENT_FIELD_LIST_SUBTITLE = "listSubtitle";
	
	/**
	 * Represents a string for the title of a piece content as it should appear
	 * in a list
	 */
	public static final String CONTENT_FIELD_LIST_TITLE = "listTitle";
	
	/**
	 * Represents a URL
	 */
	public static final String CONTENT_FIELD_URL_WEB = "contentUrl";
	
	/**
	 * Represents a VIDEO
	 */
	public static final String CONTENT_FIELD_URL_VIDEO = "video";
	
	/**
	 * The unique identifier for this content
	 */
	@DatabaseField (id = true)
	private long id;

	/**
	 * The time it should be displayed
	 */
	@DatabaseField
	private long showTime;
	
	/**
	 * The delay in milliseconds before this content should be displayed
	 */
	@DatabaseField
	private long delayTime;
	
	/**
	 * The time it is scheduled to be displayed
	 */
	@DatabaseField
	private long scheduledTime;
	
	/**
	 * The title of the content (optional)
	 */
	@DatabaseField
	private String title;
	
	/**
	 * The description of the content (optional)
	 */
	@DatabaseField
	private String description;
	
	/**
	 * The type alias of the content
	 */
	@DatabaseField
	private String typeAlias;
	
	/**
	 * The activation id
	 */
	@DatabaseField
	private String activationUuid;
	
	@DatabaseField
	private String alias;
	
	@DatabaseField
	private boolean autoEngage;
	
	@DatabaseField
	private String metadataString;
	
	@DatabaseField
	private String fieldsString;
	
	@DatabaseField
	private long numberActivations;
	
	@DatabaseField
	private long expiresOn;
	
	@DatabaseField
	private long lastUpdated;
	
	// Parsed form of metadataString, built on first use by getMetadata.
	private Map<String, String> metadataMap;
	
	// Parsed form of fieldsString, built on first use by getField.
	private Map<String, String> fieldMap;
	
	/**
	 * The activation it belongs to
	 * @return {@link SonicActivation}
	 */
	public SonicActivation getActivation(){
		SonicActivation activation = null;
		
		try{
			activation = DatabaseHelper.get().getActivationDao().queryForId(getActivationUuid());
		}catch(Exception ex){ Log.e(TAG, "Failed to query for activation", ex); }
		
		return activation;
	}
	
	/**
	 * The activation id for the content
	 * @return The uuid of the activation
	 */
	public String getActivationUuid() {
		return activationUuid;
	}
	/**
	 * Gets the internal alias for the content
	 * @return the alias string
	 */
	public String getAlias(){
		return alias;
	}
	
	/**
	 * The amount of time to wait before showing to user
	 * @return delay time in ms
	 */
	public long getDelayTime(){
		return delayTime;
	}

	/**
	 * The description of the content
	 * @return The description of the content
	 */
	public String getDescription() {
		return description;
	}
	
	/**
	 * Gets the time the content will expire
	 * @return the time in ms
	 */
	public long getExpiresOn(){
		return expiresOn;
	}
	
	/**
	 * Gets a field
	 */
	public String getField(String field)
	{
		String value = null;
		
		try{
			// If parsing fails, setFields clears fieldsString, so later calls do not try again.
			if(fieldMap == null && fieldsString != null){
				setFields(new JSONObject(fieldsString));
			}
			
			if(fieldMap != null){
				value = fieldMap.get(field);
			}
		}catch(Exception ex){
			Log.e(TAG, "Failed to get fields data", ex);
		}
		
		return value;
	}
	
	/**
	 * This is the string representation of the fields field in a JSON
	 * @return the field string
	 */
	public String getFieldString(){
		return fieldsString;
	}

	/**
	 * Returns the unique id of the content
	 * @return The unique id of the content
	 */
	public long getId(){
		return id;
	}
	
	public long getLastUpdated() {
		return lastUpdated;
	}
	
	
	/**
	 * Retrieves a piece of metadata from key
	 * @param key The key for the metadata
	 * @return The metadata
	 */
	public String getMetadata(String key){
		String value = null;
		
		try{
			if(metadataMap == null && metadataString != null){
				setMetadata(new JSONObject(metadataString));
			}
			
			if(metadataMap != null){
				value = metadataMap.get(key);
			}
		}catch(Exception ex){
			Log.e(TAG, "Failed to get meta data", ex);
		}
		
		return value;
	}
	
	/**
	 * A string representation of the metadata JSON
	 * @return the string
	 */
	public String getMetadataString(){
		return metadataString;
	}
	
	/**
	 * Gets number of times content has been activation
	 * @return The number of times content has been activated
	 */
	public long getNumberActivations(){
		return numberActivations;
	}
	
	/**
	 * The time the content is scheduled to be displayed
	 * @return The scheduled time
	 */
	public long getScheduledTime() {
		return scheduledTime;
	}
	
	/**
	 * The time the content should be displayed
	 * @return The time to display
	 */
	public long getShowTime() {
		return showTime;
	}
	
	/**
	 * The title of the content
	 * @return the title of the content
	 */
	public String getTitle() {
		return title;
	}
	
	/**
	 * The type alias string representing the type of content (use the
	 * CONTENT_TYPE_ final strings provided in the {@link SonicContent} class to determine
	 * type
	 * @return The type of the content
	 */
	public String getTypeAlias() {
		return typeAlias;
	}
	
	// Changes only the in-memory count; the caller must save the object to keep it.
	public void incrementNumberActivations(){
		numberActivations++;
	}
	
	/**
	 * Determines if content is auto engage
	 * @return boolean determining auto-engage or not
	 */
	public boolean isAutoEngage(){
		return autoEngage;
	}
	
	public void setActivationUuid(String activationUuid) {
		this.activationUuid = activationUuid;
	}
	
	public void setAlias(String alias){
		this.alias = alias;
	}
	
	public void setAutoEngage(boolean autoEngage){
		this.autoEngage = autoEngage;
	}
	
	public void setDelayTime(long delayTime){
		this.delayTime = delayTime;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}
	
	public void setExpiresOn(long expiresOn){
		this.expiresOn = expiresOn;
	}
	
	// Every value is stored as its string form, so nested objects or numbers come back as JSON
	// text. On any failure both the map and the string are cleared.
	public void setFields(JSONObject obj)
	{
		try{
			fieldMap = new HashMap<String, String>();
			Iterator<String> keys = obj.keys();
			
			while(keys.hasNext()){
				String key = keys.next();
				String value = obj.getString(key);
				fieldMap.put(key, value);
			}
			
			setFieldsString(obj.toString());
		}catch(Exception ex){
			Log.e(TAG, "Failed to parse fields", ex);
			fieldMap = null;
			setFieldsString(null);
		}
	}
	
	public void setFieldsString(String fieldsString){
		this.fieldsString = fieldsString;
	}
	
	public void setId(long id){
		this.id = id;
	}

	public void setLastUpdated(long lastUpdated) {
		this.lastUpdated = lastUpdated;
	}
	
	// Same rules as setFields: values are stored as strings, and both forms are cleared on
	// failure.
	public void setMetadata(JSONObject obj){
		try{
			metadataMap = new HashMap<String, String>();
			
			Iterator<String> keys = obj.keys();
			
			while(keys.hasNext()){
				String key = keys.next();
				String value = obj.getString(key);
				metadataMap.put(key, value);
			}
			
			setMetadataString(obj.toString());
		}catch(Exception ex){
			Log.e(TAG, "Failed to parse metadatad", ex);
			metadataMap = null;
			setMetadataString(null);
		}
	}
	
	public void setMetadataString(String metadataString){
		this.metadataString = metadataString;
	}
	
	public void setNumberActivations(long numberActivations){
		this.numberActivations = numberActivations;
	}
	
	public void setScheduledTime(long scheduledTime){
		this.scheduledTime = scheduledTime;
	}
	
	public void setShowTime(long showTime) {
		this.showTime = showTime;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	
	
	public void setTypeAlias(String typeAlias) {
		this.typeAlias = typeAlias;
	}
}
