/*
 * Main settings screen: loads the preference XML, looks up each preference by key and wires
 * listeners onto it. Each listener writes the user's choice into a static field of
 * NetworkMonitorApp, sends a broadcast so other parts of the app pick up the change, and records
 * an analytics event. The max speed summary is built from the stored per-network peaks. It is
 * refreshed on resume and, while the fragment is resumed, whenever a max-speed or unit broadcast
 * arrives. Two confirmation dialogs reset the peaks or the whole app; after an app reset,
 * resetPreferences brings the visible checkboxes back in line.
 */
package app.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;

import app.logging.Logger;
import app.monitor.AnalyticsManager;
import app.monitor.DateUtils;
import app.monitor.DialogHelper;
import app.monitor.NetworkUtility;
import app.monitor.NetworkUtils;

import com.application.InAppPurchaseState;
import com.application.NetworkMonitorApp;
import com.application.NetworkMonitorService;
import com.net.monitor.NetworkGraphActivity;
import com.net.monitor.NetworkMainActivity;
import com.net.monitor.NetworkViewPrefScreen;
import com.net.monitor.R;

public class MainSettingsFragment extends BasePrefFragment {
    private static final String TAG = MainSettingsFragment.class.getName();
    private CheckBoxPreference viewVisiblePref;
    private CheckBoxPreference serviceStatePref;
    private CheckBoxPreference textBoxPref;
    private CheckBoxPreference notificationPref;
    private Preference showGraphPref;
    private Preference maxSpeedPref;
    private ListPreference speedUnitPref;
    private Preference resetDefaultPref;
    private CheckBoxPreference statusBarPref;
    private CheckBoxPreference upDownPref;
    private Preference upDownStrPref;
    private Preference proVersionPref;

    /**
     * Registered only between onResume and onPause, so the summary follows these broadcasts only
     * while the screen is visible.
     */
    private BroadcastReceiver speedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Intents without an action are ignored.
            if (action == null)
                return;
            if (action.equals("com.net.monitor.MAX_SPEED_BROADCAST")
                    || action.equals("com.net.monitor.UPDATE_UNIT_STRING_BROADCAST")) {
                Logger.debug(TAG, "receiver.onReceive() : Broadcast receiver for max speed changed");
                updateSpeedSummary();
            }
        }
    };
    /**
     * Cast from getActivity in onCreatePreferences, so the hosting activity must be a
     * NetworkMainActivity; the listeners and dialogs use it.
     */
    NetworkMainActivity mainActivity;
    NetworkMonitorApp app;

    /**
     * Adds one part per network with a positive peak, in the order Wifi, Mobile, Bluetooth, each
     * with its day when maxSpeedDates is set. E.g. Wifi and Bluetooth peaks with no Mobile peak
     * give "Wifi : <speed> <day>\nBluetooth : <speed> <day>". When all peaks are zero the summary
     * is empty.
     */
    private void updateSpeedSummary() {
        // The receiver or onResume can get here before the preference has been found; in that case
        // there is nothing to update.
        if (maxSpeedPref == null)
            return;
        boolean showNewLine = false;
        String summary = "";
        if (NetworkMonitorApp.maxSpeedWifi > 0) {
            summary += "Wifi : " + NetworkUtility.getInstance().formatSpeed(NetworkMonitorApp.maxSpeedWifi);
            if (NetworkMonitorApp.maxSpeedDates != null) {
                summary += " " + DateUtils.Instance.formatDay(NetworkMonitorApp.maxSpeedDates.wifiDate);
            }
            showNewLine = true;
        }
        if (NetworkMonitorApp.maxSpeedMobile > 0) {
            // showNewLine puts the newline only between parts, never before the first.
            if (showNewLine)
                summary += "\n";
            summary += "Mobile : " + NetworkUtility.getInstance().formatSpeed(NetworkMonitorApp.maxSpeedMobile);
            if (NetworkMonitorApp.maxSpeedDates != null) {
                summary += " " + DateUtils.Instance.formatDay(NetworkMonitorApp.maxSpeedDates.mobileDate);
            }
            showNewLine = true;
        }
        if (NetworkMonitorApp.maxSpeedBluetooth > 0) {
            if (showNewLine)
                summary += "\n";
            summary += "Bluetooth : " + NetworkUtility.getInstance().formatSpeed(NetworkMonitorApp.maxSpeedBluetooth);
            if (NetworkMonitorApp.maxSpeedDates != null) {
                summary += " " + DateUtils.Instance.formatDay(NetworkMonitorApp.maxSpeedDates.bluetoothDate);
            }
        }
        maxSpeedPref.setSummary(summary);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Must stay paired with the registration in onResume(). Unregistering a receiver that is
        // not registered throws IllegalArgumentException.
        mainActivity.unregisterReceiver(speedReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshed directly because broadcasts sent while paused never reached the receiver.
        updateSpeedSummary();
        // While the service setting is on, every resume asks for the monitor service to be
        // started.
        if (NetworkMonitorApp.serviceEnabled)
            NetworkUtils.startMonitorService(mainActivity);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.net.monitor.MAX_SPEED_BROADCAST");
        intentFilter.addAction("com.net.monitor.UPDATE_UNIT_STRING_BROADCAST");
        mainActivity.registerReceiver(speedReceiver, intentFilter);
    }

    /**
     * Lets callers set the checkbox and the overlay flag together; when the preference does not
     * exist yet, the flag is still updated and broadcast.
     */
    public void setTextBoxState(boolean state) {
        if (textBoxPref != null) {
            textBoxPref.setChecked(state);
        }
        setOverlayEnabled(state);
    }

    /**
     * The static flag is set before the broadcast, so whoever handles UPDATE_UI_BROADCAST reads
     * the new value.
     */
    private void setOverlayEnabled(boolean enable) {
        NetworkMonitorApp.textBoxUpdate = enable;
        NetworkMonitorApp.getAppContext().sendBroadcast(new Intent("com.net.monitor.UPDATE_UI_BROADCAST"));
    }


    /**
     * OK zeroes all three peaks, saves them through saveMaxSpeeds, then refreshes the summary,
     * which ends up empty; Cancel is only recorded.
     */
    private void showResetMaxSpeedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
        builder.setTitle("Reset Max Speed");
        builder.setMessage("Do you want to reset max speed?");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                NetworkMonitorApp.maxSpeedMobile = 0;
                NetworkMonitorApp.maxSpeedWifi = 0;
                NetworkMonitorApp.maxSpeedBluetooth = 0;
                NetworkUtility.getInstance().saveMaxSpeeds();
                updateSpeedSummary();
                AnalyticsManager.Instance.trackCategory("Reset Max Speed OK Clicked");
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AnalyticsManager.Instance.trackCategory("Reset Max Speed Cancel Clicked");
            }
        });
        builder.show();
    }

    private void startPurchase() {
        // Purchasers get a toast and no purchase flow.
        if (InAppPurchaseState.purchased) {
            Toast.makeText(mainActivity.getApplicationContext(), "Inapp purchase not supported on your device or you have already purchased.", Toast.LENGTH_SHORT).show();
            return;
        }
        mainActivity.purchaseHelper.launchPurchaseFlow(10001);
    }

    public void refreshProVersionPref() {
        // Takes the pro entry away once bought; a null preference is ignored through removePreference.
        removePreference(proVersionPref);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application context is cast to NetworkMonitorApp; the change listeners send their
        // broadcasts through it.
        app = (NetworkMonitorApp) NetworkMonitorApp.getAppContext();
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.pref_setting);

        // Set here, before any listener can fire; this method runs during onCreate, so onResume
        // and onPause also find it set.
        mainActivity = (NetworkMainActivity) getActivity();
        //network update state preference
        serviceStatePref = (CheckBoxPreference) findPreference("PREF_SERVICE_STATE");
        if (serviceStatePref != null) {
            serviceStatePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    Logger.debug(TAG, "prefServiceState.onPreferenceChange() : Service on/off preference is changed to " + newValue);
                    // newValue is parsed through toString, so both a Boolean and the strings
                    // "true" or "false" work; returning true lets the checkbox keep and store the
                    // new value.
                    NetworkMonitorApp.serviceEnabled = Boolean.parseBoolean(newValue.toString());
                    if (NetworkMonitorApp.serviceEnabled) {
                        NetworkUtils.startMonitorService(mainActivity);
                    } else {
                        // Disabling stops the service through an explicit intent for
                        // NetworkMonitorService.
                        mainActivity.stopService(new Intent(mainActivity.getApplicationContext(), NetworkMonitorService.class));
                    }
                    // The activity refreshes its own service status display after every toggle.
                    mainActivity.updateServiceStatus();
                    AnalyticsManager.Instance.trackCategory("On/off=" + String.valueOf(NetworkMonitorApp.serviceEnabled));
                    return true;
                }
            });
        }

        //view visible state preference
        viewVisiblePref = (CheckBoxPreference) findPreference("PREF_VIEW_VISIBLE_STATE");
        if (viewVisiblePref != null) {
            viewVisiblePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    Logger.debug(TAG, "prefviewVisibleState.onPreferenceChange() : View visible state(when network not available) is changed to " + newValue);
                    NetworkMonitorApp.viewVisible = Boolean.parseBoolean(newValue.toString());
                    app.sendBroadcast(new Intent("com.net.monitor.UPDATE_UI_BROADCAST"));
                    AnalyticsManager.Instance.trackCategory("Show when network available =" + NetworkMonitorApp.viewVisible);
                    return true;
                }
            });
        }

        showGraphPref = findPreference("PREF_SHOW_GRAPH");
        if (showGraphPref != null) {
            showGraphPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    startActivity(new Intent(mainActivity, NetworkGraphActivity.class));
                    return true;
                }
            });
        }
        Preference networkViewPref = findPreference("PREF_NETWORK_VIEW");
        if (networkViewPref != null) {
            networkViewPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    startActivity(new Intent(mainActivity, NetworkViewPrefScreen.class));
                    return true;
                }
            });
        }
        maxSpeedPref = findPreference("PREF_MAX_SPEED");
        maxSpeedPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                showResetMaxSpeedDialog();
                // Returns false, whereas the other click listeners here return true.
                return false;
            }
        });
        notificationPref = (CheckBoxPreference) findPreference("PREF_NOTIFICATION_UPDATE");
        if (notificationPref != null) {
            notificationPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    Logger.debug(TAG, "prefNotificationUpdateStatus.onPreferenceChange() : Notification update state is changed to " + newValue);
                    boolean enable = Boolean.parseBoolean(newValue.toString());
                    NetworkMonitorApp.notificationUpdate = enable;
                    // Notification changes use their own broadcast action rather than the general
                    // UI update.
                    app.sendBroadcast(new Intent("com.net.monitor.NOTIFICATION_MONITOR_BROADCAST"));
                    AnalyticsManager.Instance.trackCategory("Notification Monitor=" + NetworkMonitorApp.notificationUpdate);
                    return true;
                }
            });
        }
        textBoxPref = (CheckBoxPreference) findPreference("PREF_TEXT_BOX_UPDATE");
        if (textBoxPref != null) {
            textBoxPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    Logger.debug(TAG, "prefTextboxUpdateStatus.onPreferenceChange() : Textbox show/hide state is changed to " + newValue);
                    boolean enable = Boolean.parseBoolean(newValue.toString());
                    // The overlay flag changes first; the overlay permission check runs only when
                    // the feature is switched on.
                    setOverlayEnabled(enable);
                    if (enable)
                        mainActivity.checkOverlayPermission();
                    AnalyticsManager.Instance.trackCategory("Overlay Text Box=" + enable);
                    return true;
                }
            });
        }
        statusBarPref = (CheckBoxPreference) findPreference("PREF_STATUS_BAR_UPDATE");
        if (statusBarPref != null) {
            statusBarPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    Logger.debug(TAG, "prefStatusBarStatus.onPreferenceChange() : Status bar update changed to " + newValue);
                    NetworkMonitorApp.statusBarUpdate = Boolean.parseBoolean(newValue.toString());
                    app.sendBroadcast(new Intent("com.net.monitor.UPDATE_UI_BROADCAST"));
                    AnalyticsManager.Instance.trackCategory("Status Bar Tracking = " + NetworkMonitorApp.statusBarUpdate);
                    return true;
                }
            });
        }
        speedUnitPref = (ListPreference) findPreference("PREF_SPEED_UNIT");
        if (speedUnitPref != null) {

            speedUnitPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // The list's entry value is parsed as an int. The UPDATE_UNIT_STRING broadcast
                    // also reaches this fragment's speedReceiver, so the max speed summary is
                    // reformatted in the new unit.
                    NetworkMonitorApp.speedUnit = Integer.parseInt(newValue.toString());
                    app.sendBroadcast(new Intent("com.net.monitor.UPDATE_UNIT_STRING_BROADCAST"));
                    AnalyticsManager.Instance.trackCategory("Speed Unit=" + NetworkMonitorApp.speedUnit);
                    return true;
                }
            });
        }
        resetDefaultPref = findPreference("reset_default");
        if (resetDefaultPref != null) {
            resetDefaultPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    showResetAppDialog();
                    return true;
                }
            });
        }
        upDownPref = (CheckBoxPreference) findPreference("PREF_SHOW_UP_DOWN");
        if (upDownPref != null) {
            upDownPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    Logger.debug(TAG, "prefUpDown.onPreferenceChange() : Up Down changed to " + newValue);
                    NetworkMonitorApp.showUpDown = Boolean.parseBoolean(newValue.toString());
                    app.sendBroadcast(new Intent("com.net.monitor.UPDATE_UI_BROADCAST"));
                    AnalyticsManager.Instance.trackCategory("Up/Down = " + NetworkMonitorApp.showUpDown);
                    return true;
                }
            });
        }
        upDownStrPref = findPreference("PREF_UP_DOWN_STR");
        if (upDownStrPref != null) {
            upDownStrPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Opens the prefix dialog from the shared DialogHelper with the hosting
                    // activity.
                    DialogHelper.Instance.showPrefixDialog(getActivity());
                    return true;
                }
            });
        }
        proVersionPref = findPreference("pro_version");
        if (proVersionPref != null) {
            if (InAppPurchaseState.isPurchased()) {
                // The pro entry is removed for purchasers; refreshProVersionPref does so on purchase.
                getPreferenceScreen().removePreference(proVersionPref);
            } else {
                proVersionPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        startPurchase();
                        AnalyticsManager.Instance.trackCategory("InApp Purchase Pref Clicked");
                        return true;
                    }
                });
            }
        }
        // The checkbox shows checked only when overlay permission is granted and the flag is on,
        // so a flag left on without permission shows unchecked.
        textBoxPref.setChecked((NetworkUtils.canDrawOverlays(getContext()) && NetworkMonitorApp.textBoxUpdate));
    }

    private void removePreference(Preference preference) {
        if (preference != null)
            getPreferenceScreen().removePreference(preference);
    }

    /**
     * OK resets the app's stored state first, then syncs the checkboxes to it, then updates the
     * activity's service status; Cancel is only recorded.
     */
    private void showResetAppDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
        builder.setTitle("Reset App");
        builder.setMessage("Do you want to reset as a fresh app?");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ((NetworkMonitorApp) NetworkMonitorApp.getAppContext()).resetToDefault();
                resetPreferences();
                AnalyticsManager.Instance.trackCategory("Reset App OK Clicked");
                mainActivity.updateServiceStatus();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AnalyticsManager.Instance.trackCategory("Reset App Cancel Clicked");
            }
        });
        builder.show();
    }

    /**
     * setChecked and setValue change what the preferences show and store, but do not call the
     * change listeners above, so the static fields keep whatever resetToDefault set. upDownPref
     * copies showUpDown as resetToDefault left it. The method ends by restarting the monitor
     * service.
     */
    private void resetPreferences() {
        serviceStatePref.setChecked(true);
        viewVisiblePref.setChecked(true);
        textBoxPref.setChecked(true);
        notificationPref.setChecked(true);
        maxSpeedPref.setSummary("");
        speedUnitPref.setValue("-1");
        mainActivity.checkOverlayPermission();
        statusBarPref.setChecked(true);
        upDownPref.setChecked(NetworkMonitorApp.showUpDown);
        NetworkUtils.startMonitorService(mainActivity);
    }
}
