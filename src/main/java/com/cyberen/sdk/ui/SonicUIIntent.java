/*
 * Intent subclass for the UI's intents; both constructors only forward to Intent's matching
 * constructors and add no state.
 */
package com.cyberen.sdk.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Intents sent by the SDK's UI.
 */
public class SonicUIIntent extends Intent {

    public SonicUIIntent(String action, Uri uri, Context context, Class<?> cls) {
        super(action, uri, context, cls);
    }

    public SonicUIIntent(Context context, Class<?> cls) {
        super(context, cls);
    }
}
