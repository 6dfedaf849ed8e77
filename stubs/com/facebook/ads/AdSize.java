package com.facebook.ads;

// Stand-in for Facebook Audience Network's AdSize (an online ad service that cannot be had here).

public class AdSize {
	/** As wide as the parent, 50 dp high. */
	public static final AdSize BANNER_HEIGHT_50 = new AdSize(50);

	final int height;

	AdSize(int height) {
		this.height = height;
	}
}
