package com.adtech.mobilesdk.view;

import com.adtech.mobilesdk.model.AdAnimation;

/**
 * Stand-in for the AdTech SDK (an ad service, not rebuilt): the settings a banner is loaded with.
 */
public class AdtechAdConfiguration {
	String alias;
	String domain;
	Integer networkId;
	Integer subnetworkId;
	AdAnimation adAnimation;
	int refreshInterval;

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public void setNetworkId(Integer networkId) {
		this.networkId = networkId;
	}

	public void setSubnetworkId(Integer subnetworkId) {
		this.subnetworkId = subnetworkId;
	}

	public void setAdAnimation(AdAnimation adAnimation) {
		this.adAnimation = adAnimation;
	}

	public void setRefreshInterval(int refreshInterval) {
		this.refreshInterval = refreshInterval;
	}
}
