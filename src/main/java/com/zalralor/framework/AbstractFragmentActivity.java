/*
 * Base activity for fragment screens. On create it stores the app context and orientation, loads
 * shared configuration unless the class's simple name equals AppSections.MAIN, and reads a
 * category id and title from the intent extras, defaulting them to "0" and "". Menu creation and
 * item handling go to a tab-activity parent when there is one and to MenuHelper otherwise. onStart
 * and onStop open and close a tracking session when a subclass has set serviceUrl. The data
 * callbacks are empty defaults for subclasses to override.
 */
package com.zalralor.framework;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActionBar;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.Menu;
import android.support.v4.view.MenuItem;
import android.widget.ImageView;

import com.zalralor.app_6506.R;
import com.zalralor.constants.AppSections;
import com.zalralor.constants.IntentExtras;
import com.zalralor.events.OnDataReadyListener;
import com.zalralor.helpers.AppContext;
import com.zalralor.helpers.ConfigurationManager;
import com.zalralor.helpers.MenuHelper;
import com.zalralor.helpers.ThemeManager;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.session.Session;
import com.zalralor.session.SessionTracker;

public abstract class AbstractFragmentActivity extends FragmentActivity implements OnDataReadyListener {
	public static final String TAG_ABS_FRAG_ACTIVITY = AbstractFragmentActivity.class.getName();	
	
	protected Context context;
	protected MenuHelper menuHelper;
	protected ConfigurationManager confMan;
	/**
	 * A Handler built with no Looper binds to the thread that constructs the activity, so posts
	 * run there.
	 */
	protected Handler 	  handler = new Handler();
	protected LayerDrawable listDivider;
	
	protected int currentOrientation;
	protected boolean initialized;
	/**
	 * Lets subclasses tell whether the screen is between onPause and onResume.
	 */
	protected boolean isPaused;
	protected int lastPosition = 0;
	
	//tab styling
	protected int currentStyle;
	
	//passed in extras
	protected Bundle extras;
	protected String categoryId;
	protected String title;
	
	//session info
	private Session session;					
	protected String serviceUrl;
	
    @Override
	public void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState); 
		getWindow().setFormat(PixelFormat.RGBA_8888);
		
        AppContext.set(getApplicationContext());
		
		context = AppContext.get();
		currentOrientation = Utils.getScreenOrientation(context);

		// For the main screen, initConfig and the window flags are skipped, so confMan,
		// listDivider and menuHelper stay null here.
		if (!this.getClass().getSimpleName().equals(AppSections.MAIN)) {
			initConfig();
			ViewBuilder.setWindowFlags(this);
		}
			
		extras = getIntent().getExtras();
		if (extras != null) {
			categoryId = extras.getString(IntentExtras.get("categoryId"));
			title 	   = extras.getString(IntentExtras.get("title"));			
			// After this, title is never null when extras exist, but it stays null when the intent
			// has no extras.
			title	   = ( title == null ) ? "" : title;
		}
		
		if (categoryId == null) 
			categoryId = "0";
    }
    
    /**
     * When the first lookup returns null the config is fetched once more; the divider is loaded
     * only when the first lookup succeeds.
     */
    protected void initConfig() {
    	confMan = ConfigurationManager.getConfig(context);
    	if (confMan != null)
    		listDivider = ThemeManager.getDivider();
		else
			confMan = ConfigurationManager.getConfig(context);
		
		menuHelper = MenuHelper.getInstance();
    }
    
    protected void configActionBar(String title, boolean isTransparent) {
    	ViewBuilder.actionBar(getSupportActionBar(), findViewById(R.id.abs__action_bar_title), title, isTransparent);
    }
    
    protected void configActionBar(String title) {
    	configActionBar(title, false);	
    }
    
    /**
     * Uses the title from the extras, which is still null when the intent carried none.
     */
    protected void configActionBar() {
    	configActionBar(title);		
    }
    
    protected void hideActionBar() {
    	ActionBar ab = getSupportActionBar();
    	if (ab != null)
    		ab.hide();
    }
    
    public MenuHelper getMenuHelper() {
		return menuHelper;
	}
    
    protected boolean isStyleOn(int styleToCheck) {		
		return Utils.isStyleOn(currentStyle, styleToCheck);
	}
    
	/**
	 * An AbstractTabActivity or AbstractFragmentTabActivity parent builds the menu; otherwise the
	 * global options are added before the default runs.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		Activity parent = getParent();
		boolean toReturn;
		
		if (parent instanceof AbstractTabActivity) {
			toReturn = ((AbstractTabActivity)parent).onCreateOptionsMenu(menu);
		} else if (parent instanceof AbstractFragmentTabActivity) {
			toReturn = ((AbstractFragmentTabActivity)parent).onCreateOptionsMenu(menu);
		} else {
			menuHelper.addGlobalOptions(menu);
			toReturn = super.onCreateOptionsMenu(menu);
		}
		return toReturn;
	}	
	
	/**
	 * Only an AbstractTabActivity parent takes over here; under any other parent, including
	 * AbstractFragmentTabActivity, MenuHelper handles the item.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		
		Activity parent = getParent();
		boolean toReturn;
		
		if (parent instanceof AbstractTabActivity) {
			toReturn = ((AbstractTabActivity)parent).onOptionsItemSelected(item);
		} else {
			menuHelper.handleMenuOption(item, this);
			toReturn = super.onOptionsItemSelected(item);
		}
		return toReturn;
	}	
	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// handleConfigurationChange runs only on an orientation change; a later event that reports
		// the orientation already stored is ignored.
		if (newConfig.orientation != currentOrientation) {
			// save new orientation
			currentOrientation = newConfig.orientation;
			handleConfigurationChange();
		}
	}
	

	protected void handleConfigurationChange() {
	}
	
    @Override
    protected void onDestroy() {
        super.onDestroy();
        System.gc();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        isPaused = true;
    }
    
	@Override
	protected void onResume() {
		super.onResume();
		AppContext.setCurrentActivity(this);
		isPaused = false;
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// serviceUrl must be set before onStart, for example in the subclass's onCreate, or no
		// session is opened.
		if (!Utils.isEmpty(serviceUrl)) {
			session = SessionTracker.get().newSession(serviceUrl, getClass());
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		if (session != null) {
			SessionTracker.get().stopSession(session);
		}
	}
	
	public void onDataError(Exception e) {
		
	}
	public void onDataError(final Exception e, String tag) {
		
	}
	public void onDataError(final Exception e, String tag, Object arg) {
		
	}
	public void onDataReady(Object data) {
		
	}
	public void onDataReady(Object data, String tag) {
		
	}
	public void onDataReady(Object data, String tag, Object arg) {
		
	}
	
	protected int getBackgroundXmlResId() {
		return com.actionbarsherlock.R.id.background_image;
	}
	public boolean hasBackgroundImage() {
		return !Utils.isEmpty(getBackgroundImageUrl());
	}
	protected String getBackgroundImageUrl() {
		return "";
	}
	
	protected ImageView backgroundImageView;
	
	/**
	 * Relies on findViewById, so it must run after the content view is set; with the default empty
	 * URL it does nothing.
	 */
	protected void initBackground() {
		if (hasBackgroundImage()) {
			backgroundImageView = (ImageView)findViewById(getBackgroundXmlResId());
			ViewBuilder.backgroundImage(getBackgroundImageUrl(), backgroundImageView);
		}
	}
}
