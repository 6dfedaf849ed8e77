package com.google.firebase.remoteconfig;

// Stand-in for Firebase Remote Config's settings (an online service that cannot be had here). The
// default settings are the only ones the code builds.

public class FirebaseRemoteConfigSettings {
	private FirebaseRemoteConfigSettings() {
	}

	public static class Builder {
		public FirebaseRemoteConfigSettings build() {
			return new FirebaseRemoteConfigSettings();
		}
	}
}
