package com.google.android.gms.ads;

// Stand-in for Google Mobile Ads' AdSize (an online ad service that cannot be had here).

public class AdSize {
	/** The standard banner, 320 x 50 dp. */
	public static final AdSize BANNER = new AdSize(320, 50);
	/** The medium rectangle, 300 x 250 dp: the square banner. */
	public static final AdSize MEDIUM_RECTANGLE = new AdSize(300, 250);

	final int width;
	final int height;

	AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
