package com.net.monitor;

import android.os.Bundle;

import app.settings.TextSettingsFragment;

/**
 * Hosts the overlay style settings. The fragment sets the title and the up button.
 */
public class NetworkViewPrefScreen extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A restored screen already holds its fragment.
		if (savedInstanceState == null)
			getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new TextSettingsFragment()).commit();
	}
}
