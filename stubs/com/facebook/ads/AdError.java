package com.facebook.ads;

// Stand-in for Facebook Audience Network's AdError (an online ad service that cannot be had here).

public class AdError {
	private final int errorCode;
	private final String errorMessage;

	AdError(int errorCode, String errorMessage) {
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
