/*
 * Runs the overlay appearance settings screen, inflated from R.xml.network_text_setting inside a
 * NetworkViewPrefScreen host. The position list gets its labels and enum-name values in code. A
 * change to it stores the parsed OverlayPosition in a static NetworkMonitorApp field and
 * broadcasts a UI update. The transparency, font size, text color and background color rows each
 * open a new ViewPropertyAlert seeded with the current static value, and this fragment writes
 * nothing for those four itself.
 */
package com.net.fragments;

import android.content.Intent;
import android.os.Bundle;

import androidx.preference.ListPreference;
import androidx.preference.Preference;

import app.settings.BasePrefFragment;

import com.application.NetworkMonitorApp;
import com.net.monitor.NetworkViewPrefScreen;
import com.net.monitor.R;
import com.net.monitor.ViewPropertyAlert;

public class NetworkViewFragment extends BasePrefFragment {
    private static final String TAG = NetworkViewFragment.class.getName();

    NetworkMonitorApp ctx;
    /**
     * Cast from getActivity, so the host must be a NetworkViewPrefScreen or onCreate throws
     * ClassCastException.
     */
    NetworkViewPrefScreen activity;

    private Preference prefTransparency;
    private Preference prefFontSize;
    private Preference prefTextColor;
    private Preference prefBackgroundColor;
    private ListPreference prefViewPos;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ctx = (NetworkMonitorApp) NetworkMonitorApp.getAppContext();
        activity = (NetworkViewPrefScreen) getActivity();
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        activity.getSupportActionBar().setTitle(R.string.network_view_fragment_title);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.network_text_setting);
        // ctx is fetched again here so the listeners have it, whatever order onCreate and
        // onCreatePreferences run in.
        ctx = (NetworkMonitorApp) NetworkMonitorApp.getAppContext();

        prefViewPos = (ListPreference) findPreference("PREF_VIEW_POS");
        if (prefViewPos != null) {
            // Labels and values are parallel arrays: label i stands for OverlayPosition constant i.
            // Reordering one array without the other mislabels positions.
            String[] textEntries = {"Top Left", "Top Center", "Top Right", "Screen Left", "Screen Center", "Screen Right", "Bottom Left", "Bottom Center", "Bottom Right"};
            String[] textEntryValues = {
                    NetworkMonitorApp.OverlayPosition.TOP_LEFT.toString(),
                    NetworkMonitorApp.OverlayPosition.TOP_CENTER.toString(),
                    NetworkMonitorApp.OverlayPosition.TOP_RIGHT.toString(),
                    NetworkMonitorApp.OverlayPosition.SCREEN_LEFT.toString(),
                    NetworkMonitorApp.OverlayPosition.SCREEN_CENTER.toString(),
                    NetworkMonitorApp.OverlayPosition.SCREEN_RIGHT.toString(),
                    NetworkMonitorApp.OverlayPosition.BOTTOM_LEFT.toString(),
                    NetworkMonitorApp.OverlayPosition.BOTTOM_CENTER.toString(),
                    NetworkMonitorApp.OverlayPosition.BOTTOM_RIGHT.toString()
            };
            // Entries and values set in code replace whatever the XML declares, so newly chosen
            // values are OverlayPosition names.
            prefViewPos.setEntries(textEntries);
            prefViewPos.setEntryValues(textEntryValues);
            if (prefViewPos != null) {
                prefViewPos.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // valueOf matches constant names exactly and throws
                        // IllegalArgumentException otherwise. This relies on OverlayPosition
                        // toString returning the constant name, which is the enum default.
                        NetworkMonitorApp.viewPosition = NetworkMonitorApp.OverlayPosition.valueOf(newValue.toString());
                        // Uses the same UI update action that the main screen's view and text box
                        // toggles send.
                        ctx.sendBroadcast(new Intent("com.net.monitor.UPDATE_UI_BROADCAST"));
                        return true;
                    }
                });
            }
        }

        prefTransparency = findPreference("PREF_TRANSPARENCY");
        if (prefTransparency != null) {
            prefTransparency.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // A new dialog is built on each click with the StyleSetting constant for the
                    // property. The numbers passed here are 0 and 255, together with the current
                    // NetworkMonitorApp.transparency.
                    new ViewPropertyAlert(activity, "Transparency of Text Box", NetworkMonitorApp.StyleSetting.TRANSPARENCY).showSeekDialog(0, 255, NetworkMonitorApp.transparency);
                    return true;
                }
            });
        }

        prefFontSize = findPreference("PREF_FONT_SIZE");
        if (prefFontSize != null) {
            prefFontSize.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Font size passes 5 and 50 instead, with the current
                    // NetworkMonitorApp.fontSize.
                    new ViewPropertyAlert(activity, "Font size of Text Box", NetworkMonitorApp.StyleSetting.FONT_SIZE).showSeekDialog(5, 50, NetworkMonitorApp.fontSize);
                    return true;
                }
            });
        }

        prefTextColor = findPreference("PREF_TEXT_COLOR");
        if (prefTextColor != null) {
            prefTextColor.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The color rows call showColorDialog, passing the activity again along with
                    // the current color value. Text and background differ only in title,
                    // StyleSetting constant and the static field read.
                    new ViewPropertyAlert(activity, "Text Color", NetworkMonitorApp.StyleSetting.TEXT_COLOR).showColorDialog(activity, NetworkMonitorApp.textColor);
                    return true;
                }
            });
        }

        prefBackgroundColor = findPreference("PREF_BACKGROUND_COLOR");
        if (prefBackgroundColor != null) {
            prefBackgroundColor.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    new ViewPropertyAlert(activity, "Background Color", NetworkMonitorApp.StyleSetting.BACKGROUND_COLOR).showColorDialog(activity, NetworkMonitorApp.backgroundColor);
                    return true;
                }
            });
        }
    }

}
