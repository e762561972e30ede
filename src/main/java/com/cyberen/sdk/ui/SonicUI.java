package com.cyberen.sdk.ui;

import android.app.Activity;

import com.cyberen.sdk.ui.internal.SonicUIInternal;

/**
 * The actual UI container for viewing content, showing notifications and interacting with the user
 */
public abstract class SonicUI {
    /**
     * Always returns the shared instance held by SonicUIInternal; no separate UI object is created
     * here.
     */
    public static final SonicUI get() {
        return SonicUIInternal.getInternal();
    }

    /**
     * Cancel all notifications related to CybeRen
     */
    public abstract void cancelNotifications();

    /**
     * The {@link com.cyberen.sdk.ui.SonicUIClient} clients must be registered with the
     * SonicUI in order to properly interact with the SDK
     *
     * @return The client that was registered
     */
    public abstract SonicUIClient getClient();

    /**
     * Is the Activity started and shown to the user?
     *
     * @return true if the Activity is in the foreground
     */
    public abstract boolean inForeground();

    /**
     * Initialize the Sonic UI
     *
     * @param activity    The Main Activity for the application
     * @param client      The inline client that will support the delivery of content and additional
     *                    customization of the SonicUI
     * @param projectToken The developer key that is unique for each application being developed
     * @param resourceClass The application's R {@link java.lang.Class}, whose id, layout and drawable
     *                    classes hold the resources of the SDK's screens
     */
    public abstract void initialize(Activity activity, SonicUIClient client, String projectToken, Class<?> resourceClass);

    /**
     * Load a particular content ID into the {@link android.app.Activity} that handles the
     * content viewing
     *
     * @param contentId The unique identifier of the content to be delivered
     */
    public abstract void showContent(long contentId);

    /**
     * Load the content navigator screen that will be used to show the user all available content
     */
    public abstract void showContentNavigator();

    /**
     * Finalize the use of the Sonic UI, ending all work and removing any allotted resources
     */
    public abstract void shutdown();
}
