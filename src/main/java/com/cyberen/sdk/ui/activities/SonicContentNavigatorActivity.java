/*
 * Lists the available content and opens a chosen item through SonicUI.showContent. onCreate
 * requires a registered SonicUIClient and inflates a layout that SonicResources finds by name. It
 * then attaches a ContentListAdapter to the list and registers a receiver that reloads the adapter
 * on each signal-heard broadcast. The receiver stays registered until onDestroy, and the client
 * receives the finished activity last so it can customise it.
 */
package com.cyberen.sdk.ui.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.cyberen.sdk.ui.SonicUI;
import com.cyberen.sdk.ui.internal.SonicResources;
import com.cyberen.sdk.ui.internal.SonicUIInternal;
import com.cyberen.sdk.ui.internal.adapters.ContentListAdapter;

public class SonicContentNavigatorActivity extends Activity implements AdapterView.OnItemClickListener {
    private static final String TAG = "SonicContentNavigatorActivity";
    private static final String ID_LIST = "sonic_content_list";
    private static final String LAYOUT_NAVIGATOR = "sonic_content_navigator_layout";

    /**
     * Reloads the list on each signal-heard intent received between onCreate and onDestroy.
     */
    private BroadcastReceiver mActivationReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.v(TAG, "Reloading activations");
            if (mListAdapter != null) {
                mListAdapter.reload();
            }
        }
    };

    private ContentListAdapter mListAdapter;

    private void showContent(long contentId) {
        SonicUI.get().showContent(contentId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The client is dereferenced at the end of onCreate, so a missing client fails here with a
        // clear message instead.
        if (SonicUI.get().getClient() == null) {
            throw new RuntimeException("SonicUIClient can not be null when creating the navigator");
        }

        SonicResources sonicResources = SonicUIInternal.getInternal().getResources();
        // Both names are confirmed before getResourceLayout and getResourceId resolve them against
        // the application's resource class.
        sonicResources.confirmResourcesExist(LAYOUT_NAVIGATOR, ID_LIST);
        setContentView(sonicResources.getResourceLayout(LAYOUT_NAVIGATOR));

        mListAdapter = new ContentListAdapter(this);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.cyberen.sdk.ACTION_SIGNAL_HEARD_INTENT");
        // Registered here and unregistered in onDestroy; the two calls must stay paired.
        registerReceiver(mActivationReceiver, intentFilter);

        ListView listView = (ListView) findViewById(sonicResources.getResourceId(ID_LIST));
        listView.setAdapter(mListAdapter);
        listView.setOnItemClickListener(this);

        // Called last, so the client decorates a screen whose layout, list and adapter are already
        // in place.
        SonicUI.get().getClient().decorateContentNavigatorActivity(this);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mActivationReceiver);
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Log.d(TAG, "Activation click");
        // Relies on each row view carrying its content id as a Long tag; the cast and unboxing
        // fail on any other tag, including null.
        showContent((Long) view.getTag());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

}
