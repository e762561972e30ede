package com.cyberen.sdk.ui;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.cyberen.sdk.core.objects.SonicContent;

/**
 * Handed in by the app to {@link com.cyberen.sdk.ui.SonicUI#initialize}: hears about signals and
 * customizes the SDK's screens and notifications.
 */
public interface SonicUIClient {

    /**
     * A signal was heard.
     */
    void heardSignal();

    /**
     * @return the drawable used as notification icon, or 0 for the SDK's own
     */
    int getNotificationIconResourceId();

    /**
     * @return the row for this content in the content navigator, or null for the SDK's own row
     */
    View getContentNavigatorRowView(View convertView, ViewGroup parent, SonicContent content);

    /**
     * Hands the app the SDK's content navigator screen so it can adjust it.
     */
    void decorateContentNavigatorActivity(Activity activity);

    /**
     * Hands the app the SDK's content web view screen so it can adjust it.
     */
    void decorateContentWebViewActivity(Activity activity);
}
