/*
 * Builds the launcher screen: a ViewPager holding the settings and stats pages, tied to a
 * TabLayout, under a status line. onCreate also sets up purchases, registers a receiver for the
 * purchase action and fetches the remote ad config; onDestroy unregisters that receiver. The
 * receiver, the pager and onActivityResult all share settingsFragment, and onAttachFragment points
 * it at a page restored from saved state.
 */
package com.net.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.ads.AdsManager;
import app.monitor.NetworkUtils;
import app.settings.MainSettingsFragment;
import com.application.InAppPurchaseState;
import com.application.NetworkMonitorApp;
import com.google.android.material.tabs.TabLayout;
import com.net.stats.ui.StatsParentFragment;
import com.net.stats.usage.UsagePagerAdapter;
import com.pelnenex.billing.util.IabHelper;
import com.pelnenex.billing.util.MyPurchase;

/**
 * Launcher screen: the settings and stats pages under tabs, below a line telling whether the
 * monitor is on. The settings page starts the monitor service when it resumes.
 */
public class NetworkMainActivity extends BaseActivity {
	public MyPurchase purchaseHelper;
	private MainSettingsFragment settingsFragment;
	private TextView statusTv;
	/**
	 * Depends on settingsFragment, which onCreate sets before it registers this receiver.
	 */
	private BroadcastReceiver purchaseReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			settingsFragment.refreshProVersionPref();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.network_main_activity);
		statusTv = (TextView) findViewById(R.id.statusTv);
		// A page restored by super.onCreate has already been kept by onAttachFragment.
		if (settingsFragment == null)
			settingsFragment = new MainSettingsFragment();
		// Pages are added in this order, so Settings is the first tab and Stats the second.
		UsagePagerAdapter adapter = new UsagePagerAdapter(getSupportFragmentManager());
		adapter.addFragment(settingsFragment, "Settings");
		adapter.addFragment(new StatsParentFragment(), "Stats");
		ViewPager viewPager = (ViewPager) findViewById(R.id.mainViewPager);
		viewPager.setAdapter(adapter);
		((TabLayout) findViewById(R.id.mainTabsLayout)).setupWithViewPager(viewPager);

		purchaseHelper = new MyPurchase(this, new IabHelper(this));
		purchaseHelper.initPurchase();
		// Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
		// the activity.
		registerReceiver(purchaseReceiver, new IntentFilter(InAppPurchaseState.purchaseAction));
		AdsManager.Instance.fetchRemoteConfig(this);
		// Inside this class only onCreate calls this. The status text follows
		// NetworkMonitorApp.serviceEnabled only when something calls updateServiceStatus again.
		updateServiceStatus();
	}

	@Override
	public void onAttachFragment(Fragment fragment) {
		super.onAttachFragment(fragment);
		// Restored fragments are attached during super.onCreate, which runs before the null check
		// in onCreate, so a restored page is kept rather than replaced.
		if (fragment instanceof MainSettingsFragment)
			settingsFragment = (MainSettingsFragment) fragment;
	}

	@Override
	protected void onDestroy() {
		// Unregisters before super.onDestroy, matching the registerReceiver call in onCreate.
		unregisterReceiver(purchaseReceiver);
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The overlay settings screen sets no result, so the permission itself is read again.
		if (requestCode == 10002)
			settingsFragment.setTextBoxState(NetworkUtils.canDrawOverlays(this));
	}

	public void updateServiceStatus() {
		// The flag chooses between the service_started and service_stopped strings.
		statusTv.setText(NetworkMonitorApp.serviceEnabled ? R.string.service_started : R.string.service_stopped);
	}

	public void checkOverlayPermission() {
		// Does nothing when drawing over other apps is already allowed.
		if (!NetworkUtils.canDrawOverlays(this))
			NetworkUtils.requestOverlayPermission(this);
	}
}
