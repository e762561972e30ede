/*
 * Holds one tracked session: a key, the simple name of the class that opened it, and start and end
 * times in epoch milliseconds. Equality compares the key and both times, and the hash uses only
 * the key. toJSON turns a session into the object that SessionTracker puts into each uploaded
 * batch.
 */
package com.zalralor.session;

import com.actionbarsherlock.R;
import com.zalralor.helpers.AppContext;
import com.zalralor.helpers.DateUtil;
import com.zalralor.helpers.Logger;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public final class Session {

    public static final String TAG = Session.class.getName();

    private String className;
    private String key;
    private long startTime;
    private long endTime;

    public String getKey() {
        return key;
    }

    public void setKey(final String key) {
        this.key = key;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(final long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(final long endTime) {
        this.endTime = endTime;
    }

    @Override
    public boolean equals(final Object o) {
        boolean equal = false;

        if (o != null && o instanceof Session) {
            final Session other = (Session) o;

            // className is left out of the comparison, so two sessions that differ only in class
            // name are equal.
            if (key.equals(other.key) && startTime == other.startTime && endTime == other.endTime) {
                equal = true;
            }
        }

        return equal;
    }

    @Override
    public int hashCode() {
        // This agrees with equals, because equal sessions always share a key.
        return key.hashCode();
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(final String className) {
        this.className = className;
    }

    /**
     * Both times are formatted as local date-time strings at second precision. SessionURL is the
     * key with every occurrence of the base_url string resource removed. For example, a key made
     * of the base URL followed by "news/1" becomes "news/1". Returns null if a put throws.
     */
    public JSONObject toJSON() {
        JSONObject result = null;

        try {
            result = new JSONObject();
            result.put("SessionStop", DateUtil.getDateTimeFormatted(new Date(endTime), "yyyy-MM-dd HH:mm:ss"));
            result.put("SessionStart", DateUtil.getDateTimeFormatted(new Date(startTime), "yyyy-MM-dd HH:mm:ss"));
            result.put("SessionURL", key.replace(AppContext.get().getString(R.string.base_url), ""));
        } catch (JSONException e) {
            Logger.logd(TAG, e.getMessage());
            result = null;
        }
        return result;
    }
}
