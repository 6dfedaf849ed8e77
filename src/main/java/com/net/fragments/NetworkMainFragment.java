/*
 * Runs the main settings screen of a network speed monitor. It inflates R.xml.pref_setting, looks
 * up each preference by key and attaches a listener that copies the chosen value into a static
 * field of NetworkMonitorApp. Depending on the setting, it then starts or stops
 * NetworkMonitorService or sends a broadcast action so other components re-read the value. The
 * screen and the service share state only through those static fields. onResume redraws the max
 * speed summary and registers a receiver for max speed and unit broadcasts, and onPause
 * unregisters it, so the two calls must stay paired across the lifecycle.
 */
package com.net.fragments;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.Toast;

import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;

import app.monitor.NetworkUtility;
import app.settings.BasePrefFragment;

import com.application.NetworkMonitorApp;
import com.application.NetworkMonitorService;
import com.application.InAppPurchaseState;
import com.net.logger.Logger;
import com.net.monitor.NetworkGraphActivity;
import com.net.monitor.NetworkMainActivity;
import com.net.monitor.NetworkViewPrefScreen;
import com.net.monitor.R;

public class NetworkMainFragment extends BasePrefFragment {

    private static final String TAG = NetworkMainFragment.class.getName();
    /**
     * Both are set in onCreate; the listeners below read them only when a user event fires, not
     * when they are attached.
     */
    NetworkMonitorApp ctx;
    NetworkMainActivity activity;

    /**
     * Kept as fields because onResetClicked and updateMaxSpeed change these rows after creation.
     */
    private CheckBoxPreference prefServiceState;
    private CheckBoxPreference prefviewVisibleState;
    private Preference prefGraph;
    private Preference prefMaxSpeed;
    private ListPreference prefSpeedUnit;
    private CheckBoxPreference prefNotificationUpdateStatus;
    private CheckBoxPreference prefTextboxUpdateStatus;
    private Preference resetToDefault;
    private Preference prefProVersion;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ctx = (NetworkMonitorApp) NetworkMonitorApp.getAppContext();
        activity = (NetworkMainActivity) getActivity();
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.pref_setting);

        // Each lookup is null-checked, so a key missing from the XML just leaves that row without
        // a listener.
        prefServiceState = (CheckBoxPreference) findPreference("PREF_SERVICE_STATE");
        if (prefServiceState != null) {
            prefServiceState.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    Logger.d(TAG, "prefServiceState.onPreferenceChange() : Service on/off preference is changed to " + newValue);
                    // parseBoolean yields true only for the text "true", ignoring case, so any
                    // other value counts as off.
                    NetworkMonitorApp.serviceEnabled = Boolean.parseBoolean(newValue.toString());

                    // The service is started or stopped at once rather than on the next resume, so
                    // the toggle takes effect while the screen is still open.
                    if (NetworkMonitorApp.serviceEnabled) {
                        activity.startService(new Intent(activity.getApplicationContext(), NetworkMonitorService.class));
                    } else {
                        activity.stopService(new Intent(activity.getApplicationContext(), NetworkMonitorService.class));
                    }
                    // Returning true lets the preference store the new checked state; returning
                    // false would reject it.
                    return true;
                }
            });
        }

        prefviewVisibleState = (CheckBoxPreference) findPreference("PREF_VIEW_VISIBLE_STATE");
        if (prefviewVisibleState != null) {
            prefviewVisibleState.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    Logger.d(TAG, "prefviewVisibleState.onPreferenceChange() : View visible state(when network not available) is changed to " + newValue);
                    NetworkMonitorApp.viewVisible = Boolean.parseBoolean(newValue.toString());
                    // Only the static flag changes here; the broadcast tells listening components
                    // to re-read it.
                    ctx.sendBroadcast(new Intent("com.net.monitor.UPDATE_UI_BROADCAST"));
                    return true;
                }
            });
        }

        prefGraph = findPreference("PREF_SHOW_GRAPH");
        if (prefGraph != null) {
            prefGraph.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    startActivity(new Intent(activity, NetworkGraphActivity.class));
                    return true;
                }
            });
        }

        Preference prefNetView = findPreference("PREF_NETWORK_VIEW");
        if (prefNetView != null) {
            prefNetView.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    startActivity(new Intent(activity, NetworkViewPrefScreen.class));
                    return true;
                }
            });
        }

        prefMaxSpeed = findPreference("PREF_MAX_SPEED");
        prefMaxSpeed.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The click only opens a confirmation dialog, and the reset happens in its OK
                // handler; returning false leaves the click unconsumed.
                maxSpeedClearAlert();
                return false;
            }
        });

        prefNotificationUpdateStatus = (CheckBoxPreference) findPreference("PREF_NOTIFICATION_UPDATE");
        if (prefNotificationUpdateStatus != null) {
            prefNotificationUpdateStatus.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    Logger.d(TAG, "prefNotificationUpdateStatus.onPreferenceChange() : Notification update state is changed to " + newValue);
                    NetworkMonitorApp.notificationUpdate = Boolean.parseBoolean(newValue.toString());
                    // Notification changes use their own broadcast action, separate from the UI
                    // update action sent by the view and text box toggles.
                    ctx.sendBroadcast(new Intent("com.net.monitor.NOTIFICATION_MONITOR_BROADCAST"));
                    return true;
                }
            });
        }

        prefTextboxUpdateStatus = (CheckBoxPreference) findPreference("PREF_TEXT_BOX_UPDATE");
        if (prefTextboxUpdateStatus != null) {
            prefTextboxUpdateStatus.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    Logger.d(TAG, "prefTextboxUpdateStatus.onPreferenceChange() : Textbox show/hide state is changed to " + newValue);
                    NetworkMonitorApp.textBoxUpdate = Boolean.parseBoolean(newValue.toString());
                    ctx.sendBroadcast(new Intent("com.net.monitor.UPDATE_UI_BROADCAST"));
                    return true;
                }
            });
        }

        prefSpeedUnit = (ListPreference) findPreference("PREF_SPEED_UNIT");
        if (prefSpeedUnit != null) {
            prefSpeedUnit.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // The list's entry values must be integer strings, since parseInt throws
                    // NumberFormatException otherwise. The unit broadcast also reaches this
                    // fragment's own receiver while it is resumed, which redraws the max speed
                    // summary in the new unit.
                    NetworkMonitorApp.speedUnit = Integer.parseInt(newValue.toString());
                    ctx.sendBroadcast(new Intent("com.net.monitor.UPDATE_UNIT_STRING_BROADCAST"));
                    return true;
                }
            });
        }

        resetToDefault = findPreference("reset_default");
        if (resetToDefault != null) {
            resetToDefault.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    ((NetworkMonitorApp) NetworkMonitorApp.getAppContext()).resetToDefault();
                    // The app-level reset runs first, then onResetClicked brings the visible
                    // widgets in line with it.
                    onResetClicked();
                    return true;
                }
            });
        }
        //perform in-app purchase
        prefProVersion = findPreference("pro_version");
        if (prefProVersion != null) {
            // A purchased copy loses the row entirely, so no click listener is needed in that
            // branch.
            if (InAppPurchaseState.isPurchased())
                getPreferenceScreen().removePreference(prefProVersion);
            else {
                prefProVersion.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        onPurchaseClicked();
                        return true;
                    }
                });
            }
        }
    }

    /**
     * Goes through the null-checking helper, so nothing happens when pro_version was absent from
     * the XML.
     */
    public void removePurchasePreference() {
        removePreference(prefProVersion);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The summary is rebuilt on every resume because the max speeds may have changed while the
        // screen was hidden.
        updateMaxSpeed();

        //start service
        if (NetworkMonitorApp.serviceEnabled)
            activity.startService(new Intent(activity.getApplicationContext(), NetworkMonitorService.class));


        IntentFilter filter = new IntentFilter();
        filter.addAction("com.net.monitor.MAX_SPEED_BROADCAST");
        filter.addAction("com.net.monitor.UPDATE_UNIT_STRING_BROADCAST");
        // Summaries therefore update only while the fragment is resumed. Unregistering a receiver
        // that was never registered throws IllegalArgumentException, so this call and the one in
        // onPause must stay paired.
        activity.registerReceiver(receiver, filter);
    }

    @Override
    public void onPause() {
        super.onPause();
        activity.unregisterReceiver(receiver);
    }


    private void onResetClicked() {
        // setChecked does not call change listeners, so the service start that the listener would
        // perform is repeated here by hand.
        prefServiceState.setChecked(true);
        activity.startService(new Intent(activity.getApplicationContext(), NetworkMonitorService.class));

        prefviewVisibleState.setChecked(true);
        prefTextboxUpdateStatus.setChecked(true);
        prefNotificationUpdateStatus.setChecked(true);
        // Cleared directly instead of through updateMaxSpeed, so the summary stays blank until the
        // next resume or max speed broadcast.
        prefMaxSpeed.setSummary("");
        // Setting the list value in code likewise skips its change listener, so speedUnit is not
        // parsed here and no unit broadcast is sent.
        prefSpeedUnit.setValue("-1");
    }

    private void removePreference(Preference preference) {
        if (preference != null)
            getPreferenceScreen().removePreference(preference);
    }

    private void onPurchaseClicked() {
        // When the purchased flag is set, only a toast is shown. Otherwise the host activity's
        // purchase helper is launched with 10001.
        if (InAppPurchaseState.purchased)
            Toast.makeText(activity.getApplicationContext(), "Inapp purchase not supported on your device or you have already purchased.", Toast.LENGTH_SHORT).show();
        else
            activity.purchaseHelper.launchPurchaseFlow(10001);
    }

    private void updateMaxSpeed() {
        if (prefMaxSpeed != null) {
            // Each positive speed adds a labelled line, and a newline is added only when text
            // already precedes it. For example, Wifi 0 with Mobile and Bluetooth positive gives
            // two lines starting with Mobile, and all three at zero gives an empty summary.
            String maxSpeed = "";

            if (NetworkMonitorApp.maxSpeedWifi > 0)
                maxSpeed += "Wifi : " + NetworkUtility.getInstance().formatSpeed(NetworkMonitorApp.maxSpeedWifi);
            if (NetworkMonitorApp.maxSpeedMobile > 0) {
                if (!maxSpeed.equals(""))
                    maxSpeed += "\n";
                maxSpeed += "Mobile : " + NetworkUtility.getInstance().formatSpeed(NetworkMonitorApp.maxSpeedMobile);
            }
            if (NetworkMonitorApp.maxSpeedBluetooth > 0) {
                if (!maxSpeed.equals(""))
                    maxSpeed += "\n";
                maxSpeed += "Bluetooth : " + NetworkUtility.getInstance().formatSpeed(NetworkMonitorApp.maxSpeedBluetooth);
            }
            prefMaxSpeed.setSummary(maxSpeed);
        }
    }

    private void maxSpeedClearAlert() {
        AlertDialog.Builder maxSpeedAlert = new AlertDialog.Builder(activity);
        maxSpeedAlert.setTitle("Reset Max Speed");
        maxSpeedAlert.setMessage("Do you want to reset max speed?");
        maxSpeedAlert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Zeroing all three makes the following updateMaxSpeed call produce an empty
                // summary.
                NetworkMonitorApp.maxSpeedMobile = 0;
                NetworkMonitorApp.maxSpeedWifi = 0;
                NetworkMonitorApp.maxSpeedBluetooth = 0;
                updateMaxSpeed();
            }
        });
        maxSpeedAlert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            // The handler is empty, so the dialog just closes and the stored speeds are kept.
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        maxSpeedAlert.show();

    }

    /**
     * A unit change also refreshes the summary, because the speeds are re-rendered through
     * formatSpeed.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Intents with no action are ignored.
            if (action != null) {
                if (action.equals("com.net.monitor.MAX_SPEED_BROADCAST") || action.equals("com.net.monitor.UPDATE_UNIT_STRING_BROADCAST")) {
                    Logger.d(TAG, "receiver.onReceive() : Broadcast receiver for max speed changed");
                    updateMaxSpeed();
                }
            }
        }
    };
}
