package com.cyberen.sdk.ui.anim;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

/**
 * Animations of the signal indicator.
 */
public class IndicatorAnimation {

    private static final long FADE_MILLIS = 400;

    /**
     * Fades the view out and back in once.
     */
    public static Animation fadeInAndOut() {
        Animation animation = new AlphaAnimation(1.0f, 0.2f);
        animation.setDuration(FADE_MILLIS);
        animation.setRepeatMode(Animation.REVERSE);
        // One reverse repeat brings the alpha back to 1, so a run lasts 800 ms.
        animation.setRepeatCount(1);
        return animation;
    }
}
