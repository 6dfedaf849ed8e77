package com.google.android.gms.ads;

// Stand-in for Google Mobile Ads' ResponseInfo (an online ad service that cannot be had here).

public class ResponseInfo {
	private final String adapterClassName;

	ResponseInfo(String adapterClassName) {
		this.adapterClassName = adapterClassName;
	}

	/** The class name of what served the ad. */
	public String getMediationAdapterClassName() {
		return adapterClassName;
	}
}
