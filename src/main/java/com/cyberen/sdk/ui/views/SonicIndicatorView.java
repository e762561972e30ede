/*
 * An ImageView that shows the "on" indicator drawable, opens the content navigator when tapped,
 * and pulses with a fade-in-and-out animation whenever a broadcast with the signal-heard action
 * arrives. The broadcast receiver is registered only while the view is attached to a window. The
 * mAnimation field doubles as a busy flag: flash() starts an animation only when it is null, and
 * the animation listener clears it when the animation ends.
 */
package com.cyberen.sdk.ui.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.cyberen.sdk.core.internal.util.Log;
import com.cyberen.sdk.ui.SonicUI;
import com.cyberen.sdk.ui.anim.IndicatorAnimation;
import com.cyberen.sdk.ui.internal.SonicResources;
import com.cyberen.sdk.ui.internal.SonicUIInternal;

public class SonicIndicatorView extends ImageView implements View.OnClickListener {
	private static final String TAG = "SonicIndicatorView";
	private static final String DRAWABLE_INDICATOR_OFF = "sonic_indicator_off";
	private static final String DRAWABLE_INDICATOR_ON = "sonic_indicator_on";
	private static final String DRAWABLE_INDICATOR_PRESSED = "sonic_indicator_pressed";
	private Context mContext = null;
	private Drawable mDrawableOn = null;
	private Animation mAnimation = null;
	
	public SonicIndicatorView(final Context context) {
		super(context);
		this.mContext = context;
		configure();
	}
	
	public SonicIndicatorView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        configure();
    }

    public SonicIndicatorView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        this.mContext = context;
        configure();
    }
	
	/**
	 * Every constructor calls this, and the mDrawableOn null check makes the resource lookup,
	 * image setup and click listener happen once per instance.
	 */
	private void configure() {
        Log.d(TAG, "configure() ");
        
        if(this.mDrawableOn == null) {
	        SonicResources resources = SonicUIInternal.getInternal().getResources();
	        resources.confirmResourcesExist(DRAWABLE_INDICATOR_OFF, DRAWABLE_INDICATOR_ON, DRAWABLE_INDICATOR_PRESSED);
	        this.mDrawableOn = getResources().getDrawable(resources.getResourceDrawable(DRAWABLE_INDICATOR_ON));
	        
	        setImageDrawable(this.mDrawableOn);
	        setOnClickListener(this);
        }
    }
	
	/**
	 * A signal that arrives while a flash is running is ignored rather than restarting the
	 * animation, because mAnimation stays non-null until onAnimationEnd clears it.
	 */
	public void flash() {
		if(this.mAnimation != null) {
			Log.v(TAG, "Already flashing");
		} else {
			this.mAnimation = IndicatorAnimation.fadeInAndOut();
			this.mAnimation.setAnimationListener(this.mFlashListener);
			startAnimation(this.mAnimation);			
		}
	}
	
	@Override
	protected void onAttachedToWindow() {
	    super.onAttachedToWindow();
	    // Registers with the context kept from the constructor; onDetachedFromWindow unregisters
	    // the same receiver through that same context, so the two calls must stay paired.
	    IntentFilter intentFilter = new IntentFilter();
	    intentFilter.addAction("com.cyberen.sdk.ACTION_SIGNAL_HEARD_INTENT");
	    this.mContext.registerReceiver(this.mSignalReceiver, intentFilter);
	}

	@Override
	public void onClick(View v) {		
		SonicUI.get().showContentNavigator();
	}
	
	@Override
	protected void onDetachedFromWindow() {
	  super.onDetachedFromWindow();
	  this.mContext.unregisterReceiver(this.mSignalReceiver);  
	}
	
	/**
	 * Handles each matching broadcast received while the view is attached.
	 */
	private BroadcastReceiver mSignalReceiver = new BroadcastReceiver() {
		@Override
        public void onReceive(Context context, Intent intent) {
			flash();
        }
    };
    
    private Animation.AnimationListener mFlashListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationEnd(Animation animation) {
			Log.v(TAG, "Animation ended");
			// Resetting the field here lets the next signal start a new flash.
			mAnimation = null;
		}

		@Override
		public void onAnimationRepeat(Animation animation) { }

		@Override
		public void onAnimationStart(Animation animation) { }
    };
}
