package com.zalralor.app_6506;

import android.os.Bundle;

import com.zalralor.app_6506.home.AbstractHome;

/**
 * The home screen: the band's pictures under its themed action bar, then the prompts.
 */
public class Home extends AbstractHome {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home);
		initWindowContainer();
		initSearchControls();
		initBackground();
		configActionBar(confMan.getBandName());
		handler.post(checkForBatchDownload);
	}
}
