package com.google.firebase.remoteconfig;

// Stand-in for Firebase Remote Config (an online service that cannot be had here). The "remote"
// values are this machine's Java system properties named "remoteconfig.<key>", e.g.
// -Dremoteconfig.AdsType=Facebook; a key with no such property reads as "".

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
	private static final String PREFIX = "remoteconfig.";
	private static FirebaseRemoteConfig instance;

	private Map<String, String> active = new HashMap<>();

	private FirebaseRemoteConfig() {
	}

	public static synchronized FirebaseRemoteConfig getInstance() {
		if (instance == null)
			instance = new FirebaseRemoteConfig();
		return instance;
	}

	/** Sets the config settings; the default ones, the only ones built, change nothing here. */
	public void setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
	}

	/**
	 * Fetches and activates on the main looper. The task's result tells whether the active values
	 * changed.
	 */
	public Task<Boolean> fetchAndActivate() {
		final TaskCompletionSource<Boolean> source = new TaskCompletionSource<>();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Map<String, String> fetched = new HashMap<>();
				for (String name : System.getProperties().stringPropertyNames()) {
					if (name.startsWith(PREFIX))
						fetched.put(name.substring(PREFIX.length()), System.getProperty(name));
				}
				boolean changed = !fetched.equals(active);
				active = fetched;
				source.setResult(changed);
			}
		});
		return source.getTask();
	}

	public String getString(String key) {
		String value = active.get(key);
		return value == null ? "" : value;
	}
}
