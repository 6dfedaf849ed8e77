package com.google.android.gms.ads;

// Stand-in for Google Mobile Ads' AdRequest (an online ad service that cannot be had here).

public class AdRequest {
	private AdRequest() {
	}

	public static class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
