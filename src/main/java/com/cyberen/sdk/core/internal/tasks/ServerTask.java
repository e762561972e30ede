/*
 * Parses server replies into task results, and turns a CALL_ACTIVATION reply into a
 * CybeRenServerItem that can be passed through a Parcel. Unlike the other tasks, the constructor
 * only records the request kind and code and sends nothing, so the request has to be executed
 * separately. On success the reply is parsed as JSON for every kind, but only CALL_ACTIVATION
 * reads fields from it. Other kinds return code 1 with no payload, and failed replies become a
 * failed result carrying the raw text.
 */
package com.cyberen.sdk.core.internal.tasks;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.cyberen.sdk.core.internal.Constants;
import com.cyberen.sdk.core.internal.http.HttpRequest;
import com.cyberen.sdk.core.internal.util.Log;

import org.json.JSONObject;

public class ServerTask extends HTTPTask implements Constants {
    private static final String TAG = "ServerTaskt";
    
    public static final int CALL_ACTIVATION = 1;
    public static final int REGISTER_DEVICE = 0;
    
    /**
     * Set by the constructor; any kind but CALL_ACTIVATION takes the plain-result branch.
     */
    public int kindOfRequest = -1;
    
    public ServerTask(Context context, int kindOfRequest, int requestCode, ServerTaskListener listener) {
        super(context, requestCode, listener);
        this.kindOfRequest = kindOfRequest;
    }

    @Override
    public TaskResult handleSuccessfulResponse(HttpRequest.HttpResponse response) throws Exception {

       
    	Log.v(TAG, "Download received: " + response.getResponseText());
        // The body is parsed for every kind, so a non-JSON body throws even when no fields are
        // read from it.
        JSONObject responseJson = new JSONObject(response.getResponseText());
        
    	
    	TaskResult result;
        if(kindOfRequest == CALL_ACTIVATION){
    		 // Every field is required: uuid comes from "activation" and the rest from
    		 // "activation.content". Any missing one throws a JSONException out of the method.
    		 String uuid = responseJson.getJSONObject("activation").getString("uuid");
    		 String alias = responseJson.getJSONObject("activation").getJSONObject("content").getString("alias");
    		 
    		 String title = responseJson.getJSONObject("activation").getJSONObject("content").getString("title");
    		 String desc = responseJson.getJSONObject("activation").getJSONObject("content").getString("description");
    		 Boolean autoEngage = responseJson.getJSONObject("activation").getJSONObject("content").getBoolean("autoEngage");
    		 String url = responseJson.getJSONObject("activation").getJSONObject("content").getString("url");
    		 String thumbnailUrl = responseJson.getJSONObject("activation").getJSONObject("content").getString("thumbnailUrl");
    		 String contentClass = responseJson.getJSONObject("activation").getJSONObject("content").getString("class");
    		 // The content type is always set to 1 for items built from a reply.
    		 CybeRenServerItem item = new CybeRenServerItem(uuid,alias,title,desc,autoEngage,1,url,thumbnailUrl,contentClass);
    		 Log.v(TAG, " "+title+" "+desc+" url "+url+"thumb nail"+thumbnailUrl);
    		 result = new TaskResult(this, 1, "", item );
    	}
    	else{
    		result = new TaskResult(this, 1, "", null);
    	}
        return result;
    }

    @Override
    public TaskResult handleFailedResponse(HttpRequest.HttpResponse response) throws Exception {
        // We failed ... 
        Log.v(TAG, "Download next train failed: " + response.getResponseCode());
        return createTaskResultFailed(response.getResponseText(), null);
    }
    
    /**
     * Adds no methods; it makes the constructor take only listeners declared for this task, while
     * the base class still sees an HTTPTaskListener.
     */
    public interface ServerTaskListener extends HTTPTaskListener {

    }
    public static class CybeRenServerItem implements Parcelable {
    	private String url;
    	private String uuid;
    	private String alias;
    	private String title;
    	private String description;
    	private String mContentClass;
    	private int mContentType;
    	/**
    	 * Kept in a one-element array so it can pass through writeBooleanArray and
    	 * readBooleanArray. readBooleanArray fills this existing array and fails unless the
    	 * written length matches it.
    	 */
    	boolean[] autoEngage = {false};
    	private String mThumbnailURL;
    	/**
    	 * Leaves every field null, false or 0.
    	 */
    	public CybeRenServerItem() {
    		
    	}
    	CybeRenServerItem(String uuid, String alias,String title,String description, boolean autoEngage, 
    			int contentType, String url, String thumbnailUrl, String contentClass){
    		this.uuid = uuid;
    		this.alias = alias;
    		this.title = title;
    		this.description = description;
    		this.autoEngage[0] = autoEngage;
    		mContentType = contentType;
    		this.url = url;
    		mContentClass = contentClass;
    		mThumbnailURL = thumbnailUrl;
    	}
    	
    	 public CybeRenServerItem(Parcel source){
             /* 
              * Reconstruct from the Parcel
              */
             Log.v(TAG, "ParcelData(Parcel source): time to put back parcel data");
             url =  source.readString();
             mThumbnailURL =  source.readString();
             uuid = source.readString();
             alias = source.readString();
             title = source.readString();
             description = source.readString();
             // Fills the one-element array created with the field; this works only while the array
             // written by writeToParcel also has one element.
             source.readBooleanArray(autoEngage);
             
             mContentClass = source.readString();
             mContentType = source.readInt();
         
             
             Log.v(TAG, "ParcelData(Parcel source): time to put back parcel data");
             
     }
    	  /**
    	   * Returns 0 because the item holds no file descriptors.
    	   */
    	  public int describeContents() {
              return 0;
          }

          /** 
           * 
           * Packing the object. 
           */
          public void writeToParcel(Parcel dest, int flags) {
              /*
               * Values must be read back from the Parcel in the same order as written here.
               */
              dest.writeString(url);
              dest.writeString(mThumbnailURL);
              dest.writeString(uuid);
              dest.writeString(alias);
              dest.writeString(title);
              dest.writeString(description);

              dest.writeBooleanArray(autoEngage);

              dest.writeString(mContentClass);
              dest.writeInt(mContentType);
          }

          /**
           *  Creator that rebuilds the object from a Parcel.
           */
          public static final Parcelable.Creator CREATOR =
              new Parcelable.Creator() {
                  public CybeRenServerItem createFromParcel(Parcel in) {
                      return new CybeRenServerItem(in);
                  }

                  // Used by Parcel to build arrays of this type; the entries start null.
                  public CybeRenServerItem[] newArray(int size) {
                      return new CybeRenServerItem[size];
                  }
              };
    	
    	public String getTitle() {
			return this.title;
		}
    	public String getDescription() {
			return this.description;
		}
    	public String getURL() {
			return this.url;
		}
    	/**
    	 * Reads the single element of the array that holds the flag.
    	 */
    	public boolean getAutoEngage() {
			return this.autoEngage[0];
		}
    	public String getContentClass() {
			return this.mContentClass;
		}
    	public String getThumbnailURL() {
			return this.mThumbnailURL;
		}
    }
}
