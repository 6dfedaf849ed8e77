package com.pelnenex.billing.util;

// Stand-in for the in-app billing helper's IabResult (the billing service cannot be had here).

public class IabResult {
	/** Response 0 is success; any other is a failure. */
	private final int response;
	private final String message;

	public IabResult(int response, String message) {
		this.response = response;
		this.message = message;
	}

	public boolean isSuccess() {
		return response == 0;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return "IabResult: " + message + " (response " + response + ")";
	}
}
