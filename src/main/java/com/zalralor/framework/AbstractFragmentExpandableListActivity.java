/*
 * Base activity for expandable-list fragment screens. It holds row lists under string keys and a
 * separate group list for subclasses to fill. onCreate always sets up the context, configuration,
 * menu helper, divider and window flags, reads the category id and title from the intent extras,
 * and defaults a missing category id to "0". Action bar, menu delegation, orientation hook,
 * background image and session tracking work as in AbstractFragmentActivity. This class also
 * requests garbage collection on pause as well as on destroy, and keeps no paused flag.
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
import android.support.v4.app.FragmentExpandableListActivity;
import android.support.v4.view.Menu;
import android.support.v4.view.MenuItem;
import android.widget.ImageView;

import com.zalralor.app_6506.R;
import com.zalralor.constants.IntentExtras;
import com.zalralor.events.OnDataReadyListener;
import com.zalralor.helpers.AppContext;
import com.zalralor.helpers.ConfigurationManager;
import com.zalralor.helpers.MenuHelper;
import com.zalralor.helpers.ThemeManager;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.models.DataRow;
import com.zalralor.session.Session;
import com.zalralor.session.SessionTracker;

import java.util.Hashtable;
import java.util.List;

public abstract class AbstractFragmentExpandableListActivity extends FragmentExpandableListActivity
	implements OnDataReadyListener {
		
	/**
	 * Row lists stored per string key; groups is a separate ordered list of strings, and both are
	 * left for subclasses to fill.
	 */
	protected Hashtable<String, List<DataRow>> items;
	protected List<String> groups;
	
	protected Context context;
	protected MenuHelper menuHelper;
	protected ConfigurationManager confMan;
	protected Handler 	  handler = new Handler();
	protected LayerDrawable listDivider;
	
	protected int currentOrientation;

	protected int lastPosition = 0;
	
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
		// Runs for every subclass, with no main-screen check and no second lookup when the result
		// is null.
		confMan = ConfigurationManager.getConfig(context);
		menuHelper = MenuHelper.getInstance();
		extras = getIntent().getExtras();
		currentOrientation = Utils.getScreenOrientation(context);
		listDivider = ThemeManager.getDivider();

		ViewBuilder.setWindowFlags(this);
			
		if (extras != null) {
			categoryId = extras.getString(IntentExtras.get("categoryId"));
			// title is not defaulted here, so it stays null when the extra is missing, and
			// configActionBar() passes that null on.
			title 	   = extras.getString(IntentExtras.get("title"));			
		}
		
		if (categoryId == null) 
			categoryId = "0";
    }
    
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// The hook runs only when the new orientation differs from the stored one.
		if (newConfig.orientation != currentOrientation) {
			// save new orientation
			currentOrientation = newConfig.orientation;
			handleConfigurationChange();
		}
	}
	

	protected void handleConfigurationChange() {
	}
    
    protected void configActionBar(String title, boolean isTransparent) {
    	ViewBuilder.actionBar(getSupportActionBar(), findViewById(R.id.abs__action_bar_title), title, isTransparent);
    }
    
    protected void configActionBar(String title) {
    	configActionBar(title, false);	
    }
    
    protected void configActionBar() {
    	configActionBar(title);		
    }
    
    protected void hideActionBar() {
    	ActionBar ab = getSupportActionBar();
    	if (ab != null)
    		ab.hide();
    }
    	
	/**
	 * Only an AbstractTabActivity parent builds the menu; any other parent falls through to
	 * MenuHelper.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		Activity parent = getParent();
		boolean toReturn;
		
		if (parent instanceof AbstractTabActivity) {
			toReturn = ((AbstractTabActivity)parent).onCreateOptionsMenu(menu);
		} else {
			menuHelper.addGlobalOptions(menu);
			toReturn = super.onCreateOptionsMenu(menu);
		}
		return toReturn;
	}	
	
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
	
	
	public boolean hasBackgroundImage() {
		return !Utils.isEmpty(getBackgroundImageUrl());
	}
	protected String getBackgroundImageUrl() {
		return "";
	}
	
	protected ImageView backgroundImageView;
	protected void initBackground() {
		if (hasBackgroundImage()) {
			// Uses the fixed background_image id, with no overridable id getter, and needs the
			// content view set first.
			backgroundImageView = (ImageView)findViewById(com.actionbarsherlock.R.id.background_image);
			ViewBuilder.backgroundImage(getBackgroundImageUrl(), backgroundImageView);
		}
	}
	
    @Override
    protected void onDestroy() {
        super.onDestroy();
        System.gc();
    }
    
	@Override
	protected void onResume() {
		super.onResume();
		AppContext.setCurrentActivity(this);
	}
	
    @Override
    protected void onPause() {
        super.onPause();
        // Requests a collection on every pause as well as in onDestroy.
        System.gc();
    }
    
	@Override
	protected void onStart() {
		super.onStart();
		
		// A session opens only if a subclass set serviceUrl before onStart; onStop ends it.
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
		
	
	/**
	 * Empty callbacks, so subclasses override only the ones they use.
	 */
	public void onDataError(Exception e) {}
	public void onDataError(Exception e, String tag) {}
	public void onDataError(Exception e, String tag, Object arg) {}
	public void onDataReady(Object data) {}
	public void onDataReady(Object data, String tag) {}
	public void onDataReady(Object data, String tag, Object arg) {}
	

}
