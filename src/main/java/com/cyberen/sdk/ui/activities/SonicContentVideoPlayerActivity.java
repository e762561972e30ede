/*
 * Plays the video of one content item, chosen by the content id extra of the starting intent.
 * onCreate cancels notifications, inflates a layout found by name, and looks up the content
 * through Sonic. If the content has no "video" field, the activity finishes at once. Otherwise a
 * loading overlay is shown, the VideoView gets a MediaController and listeners, and playback
 * starts from the field's URI. Preparation hides the overlay, while completion or an error
 * finishes the activity.
 */
package com.cyberen.sdk.ui.activities;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.VideoView;

import com.cyberen.sdk.core.Sonic;
import com.cyberen.sdk.core.objects.SonicContent;
import com.cyberen.sdk.ui.SonicUI;
import com.cyberen.sdk.ui.internal.SonicResources;
import com.cyberen.sdk.ui.internal.SonicUIInternal;

/**
 * The content viewer. This will be loaded dynamically by the {@link com.cyberen.sdk.ui.SonicUI}
 * when the user is attempting to access content
 *
 */
public class SonicContentVideoPlayerActivity extends Activity {

    private static final String TAG = "SonicContentVideoPlayerActivity";
    private static final String ID_VIDEO_SURFACE = "sonic_content_video_surface";
    private static final String ID_LOADING_LAYOUT = "sonic_content_loading_layout";
    private static final String ID_LOADING_PROGRESSBAR = "sonic_content_loading_progressbar";
    private static final String LAYOUT_VIEWER = "sonic_content_video_player_layout";

    private String mMovieUrl;
    private VideoView mSurface;

    /**
     * Undoes showLoading by stopping the indeterminate spinner and setting the overlay to GONE, so
     * it takes no space over the video. Valid only after setContentView, since both views are
     * found by resolved id.
     */
    public void hideLoading() {
        SonicResources resources = SonicUIInternal.getInternal().getResources();

        ProgressBar loadingProgressBar = (ProgressBar) findViewById(resources.getResourceId(ID_LOADING_PROGRESSBAR));
        loadingProgressBar.setIndeterminate(false);

        View loadingLayout = findViewById(resources.getResourceId(ID_LOADING_LAYOUT));
        loadingLayout.setVisibility(View.GONE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Opening content clears every CybeRen notification, not just the one for this item.
        SonicUI.get().cancelNotifications();

        SonicResources resources = SonicUIInternal.getInternal().getResources();
        // All four names are confirmed up front because the rest of onCreate and both loading
        // methods resolve them.
        resources.confirmResourcesExist(LAYOUT_VIEWER, ID_VIDEO_SURFACE, ID_LOADING_LAYOUT, ID_LOADING_PROGRESSBAR);
        setContentView(resources.getResourceLayout(LAYOUT_VIEWER));

        // An absent extra yields 0, which is passed to getContent unchanged.
        long contentId = getIntent().getLongExtra("com.cyberen.sdk.EXTRA_CONTENT_ID", 0L);
        SonicContent sonicContent = Sonic.get().getContent(contentId);

        mSurface = (VideoView) findViewById(resources.getResourceId(ID_VIDEO_SURFACE));

        mMovieUrl = sonicContent.getField("video");
        // finish() does not return from onCreate, so the else branch is what keeps a null URL away
        // from the playback setup and Uri.parse.
        if (mMovieUrl == null) {
            finish();
        }
        else {
            // The overlay stays visible from here until onPrepared fires and calls hideLoading.
            showLoading();

            final MediaController mediaController = new MediaController(this);
            mediaController.setAnchorView(mSurface);

            mSurface.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                @Override
                public void onPrepared(MediaPlayer player) {
                    hideLoading();
                }
            });

            mSurface.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer player) {
                    finish();
                }
            });

            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener. The activity shows both error codes in a toast and then
            // finishes.
            mSurface.setOnErrorListener(new MediaPlayer.OnErrorListener() {

                @Override
                public boolean onError(MediaPlayer player, int what, int extra) {
                    Toast.makeText(SonicContentVideoPlayerActivity.this, "Video error occured: " + what + "/" + extra, Toast.LENGTH_LONG).show();
                    finish();
                    return true;
                }
            });

            mSurface.setMediaController(mediaController);
            mSurface.setVideoURI(Uri.parse(mMovieUrl));
            // start() may run before preparation ends; VideoView holds the request and begins
            // playback once prepared.
            mSurface.start();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Shows the overlay with an indeterminate spinner while the video prepares; like hideLoading,
     * it must run after setContentView.
     */
    public void showLoading() {
        SonicResources resources = SonicUIInternal.getInternal().getResources();

        ProgressBar loadingProgressBar = (ProgressBar) findViewById(resources.getResourceId(ID_LOADING_PROGRESSBAR));
        loadingProgressBar.setIndeterminate(true);

        View loadingLayout = findViewById(resources.getResourceId(ID_LOADING_LAYOUT));
        loadingLayout.setVisibility(View.VISIBLE);
    }
}
