/*
 * Base class for the SDK's server calls: it builds JSON POST requests, runs them, retries a failed
 * one once, and hands a TaskResult to the listener. A subclass builds its request and calls
 * execute, and the request then calls back into this class. The background callbacks store the
 * subclass's parsed result in mResult, and the success or failure callbacks deliver mResult to the
 * listener. executeSync is a blocking alternative that calls the subclass parser and the listener
 * directly.
 */
package com.cyberen.sdk.core.internal.tasks;

import android.content.Context;

import com.cyberen.sdk.core.internal.Constants;
import com.cyberen.sdk.core.internal.SDKConfig;
import com.cyberen.sdk.core.internal.helpers.JSONHelper;
import com.cyberen.sdk.core.internal.http.HttpRequest;
import com.cyberen.sdk.core.internal.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class HTTPTask implements HttpRequest.HttpRequestCompleteListener, Task, Constants, SDKConfig {

    private static final String TAG = "ApiTask";

    Context mContext;
    protected HTTPTaskListener mListener;
    protected int mFailCount;
    private HttpRequest mRequest;
    /**
     * Holds the result from the background callback until onHttpRequestSuccess or
     * onHttpRequestFailed reads it; it links the two steps of one request.
     */
    private TaskResult mResult;
    private int mRequestCode;
    /**
     * The count starts at 0. The first failure bumps it to 1 and resends; the second failure is
     * delivered, so a request runs at most twice.
     */
    public static final int MAX_FAILURES = 1;

    public HTTPTask(Context context, int requestCode, HTTPTaskListener listener) {
        super();
        mListener = listener;
        mContext = context;
        mFailCount = 0;
        mRequestCode = requestCode;
    }

    /**
     * Does nothing until execute or executeSync has stored a request.
     */
    public void cancel() {
        if (mRequest != null) {
            mRequest.cancelExecuteAsync();
        }
    }

    protected TaskResult createTaskResultFailed(String message, Exception exception) {
        return new TaskResult(this, 0, message, exception);
    }

    public static HttpRequest createRequest(Context context, String relativeURL, JSONObject data) {
        // Every API call is a JSON POST of the data's string form to URL_SERVER.
        HttpRequest r = HttpRequest.generateStringEntityPostRequest(context, createURL(relativeURL), false, "application/json", "UTF-8", data.toString(), 2, null);
        Log.v(TAG, "Create Request: " + r);
        return r;
    }

    public static HttpRequest createRequestWithFullURL(Context context, String url) {
        return HttpRequest.generateGetRequest(context, url, false, 2, null);
    }

    public static String createURL(String subPath) {
        // No separator is added, so subPath goes on as given; the callers here pass paths that
        // start with "/", such as "/api/initialize".
        String result = URL_SERVER + subPath;
        Log.d(TAG, "URL: " + result);
        return result;
    }

    protected void execute(HttpRequest request) {
        mRequest = request;
        request.executeAsync(this);
    }

    protected void executeSync(HttpRequest request) {
        mRequest = request;

        try {
            // Whatever request.execute() returns goes straight to handleSuccessfulResponse, and
            // any exception, including a parse error, becomes a failed result carrying that
            // exception. A listener must be set, since mListener is called directly here.
            TaskResult result = this.handleSuccessfulResponse(request.execute());
            mListener.onTaskComplete(result);
        } catch (Exception e) {
            mListener.onTaskComplete(this.createTaskResultFailed(e.getMessage(), e));
        }
    }

    protected void executeWithJson(HttpRequest request) {
        mRequest = request;
        request.addHeader("Accept", "application/json");
        request.executeAsync(this);
    }

    protected String getJSONErrorMessage(JSONObject jsonObject) throws JSONException {
        String errorMessage = null;
        // "Message" is checked before "message", and "ERROR" is returned if neither exists, so
        // this method never returns null.
        if (jsonObject.has("Message"))
            errorMessage = jsonObject.getString("Message");
        else if (jsonObject.has("message"))
            errorMessage = jsonObject.getString("message");
        else errorMessage = "ERROR";

        return errorMessage;
    }

    @Override
    public int getRequestCode() {
        return mRequestCode;
    }

    public boolean isTypeOfRequest(int requestCode) {
        return mRequestCode == requestCode;
    }

    protected String getRootErrorMessage(HttpRequest.HttpResponse response) {

        String errorText = response.getResponseText();
        Log.v(TAG, "Parsing error response: " + errorText);

        // Because getJSONErrorMessage never returns null, the raw text is returned only when the
        // body does not look like JSON or parsing throws.
        if (JSONHelper.looksLikeJSON(errorText)) {
            try {
                JSONObject responseJson = new JSONObject(errorText);
                String errorMessage = getJSONErrorMessage(responseJson);
                if (errorMessage != null) {
                    return errorMessage;
                }
            } catch (Exception e) {
                Log.e(TAG, "Failed to parse error message: " + errorText, e);
            }
        }

        return errorText;
    }

    @Override
    public void onHttpRequestFailed(HttpRequest.HttpResponse response) {
        Log.e(TAG, "Http Request Failed (" + response.getResponseCode() + "): " + response.getResponseText());

        if (mFailCount < MAX_FAILURES) {
            mFailCount++;
            // try again
            HttpRequest request = response.getRequest();
            // Resends the same request object with this task as its listener, so the retry's
            // outcome comes back through these same callbacks.
            request.executeAsync(this);
        } else {
            if (mListener != null) {
                try {
                    String errorMessage = getRootErrorMessage(response);
                    // Passes on the result that the background failure callback stored. A new
                    // failed result is built here only when none exists and the error text is null
                    // or empty.
                    if((errorMessage == null || errorMessage.equals("")) && mResult == null) {
                        mResult = createTaskResultFailed(errorMessage, null);
                    }
                    mListener.onTaskComplete(mResult);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onHttpRequestFailedInBackground(HttpRequest.HttpResponse response) {
        // override this if you want to deal with a failed response in a background thread
        try {
            mResult = handleFailedResponse(response);
        } catch (Exception e) {
            // Any exception from handleFailedResponse is rethrown unchecked instead of being
            // stored as a result.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onHttpRequestSuccess(HttpRequest.HttpResponse response) {
        Log.v(TAG, "Http Response (" + response.getResponseCode() + "): " + response.getResponseText());
        if (mListener != null) {
            if (mResult == null) {
                // no result generated in a background thread, just use the text response
                mResult = new TaskResult(this, 1, response.getResponseText(), response);
            }
            mListener.onTaskComplete(mResult);
        }
    }

    @Override
    public void onHttpRequestSuccessInBackground(HttpRequest.HttpResponse response) throws Exception {
        // override this if you want to deal with the response in a background thread
        mResult = handleSuccessfulResponse(response);
    }

    public abstract TaskResult handleSuccessfulResponse(HttpRequest.HttpResponse response) throws Exception;

    public abstract TaskResult handleFailedResponse(HttpRequest.HttpResponse response) throws Exception;

    public interface HTTPTaskListener {
        public void onTaskComplete(TaskResult result);
    }
}
