package com.net.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;

import com.application.NetworkMonitorApp;
import com.net.monitor.NetworkViewPrefScreen;
import com.net.monitor.R;
import com.net.monitor.ViewPropertyAlert;

/**
 * Settings for the text box's look and position. Position changes update a static field on
 * NetworkMonitorApp and broadcast a UI update; the other entries open ViewPropertyAlert dialogs.
 */
public class NetworkViewFragment extends PreferenceBaseFragment {
    private static final String TAG = NetworkViewFragment.class.getName();

    NetworkMonitorApp ctx;
    NetworkViewPrefScreen activity;

    private Preference prefTransparency;
    private Preference prefFontSize;
    private Preference prefTextColor;
    private Preference prefBackgroundColor;
    private ListPreference prefViewPos;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ctx = (NetworkMonitorApp) NetworkMonitorApp.getInstance();
        activity = (NetworkViewPrefScreen) getActivity();
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        activity.getSupportActionBar().setTitle(R.string.network_view_fragment_title);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.network_text_setting);
        // ctx is set here as well, so the change listener below has it when it fires.
        ctx = (NetworkMonitorApp) NetworkMonitorApp.getInstance();

        prefViewPos = (ListPreference) findPreference("PREF_VIEW_POS");
        if (prefViewPos != null) {
            // Labels and values are parallel arrays: label i stands for VIEW_POS constant i.
            // Reordering one array without the other mislabels positions.
            String[] textEntries = {"Top Left", "Top Center", "Top Right", "Screen Left", "Screen Center", "Screen Right", "Bottom Left", "Bottom Center", "Bottom Right"};
            String[] textEntryValues = {
                    NetworkMonitorApp.VIEW_POS.TOP_LEFT.toString(),
                    NetworkMonitorApp.VIEW_POS.TOP_CENTER.toString(),
                    NetworkMonitorApp.VIEW_POS.TOP_RIGHT.toString(),
                    NetworkMonitorApp.VIEW_POS.SCREEN_LEFT.toString(),
                    NetworkMonitorApp.VIEW_POS.SCREEN_CENTER.toString(),
                    NetworkMonitorApp.VIEW_POS.SCREEN_RIGHT.toString(),
                    NetworkMonitorApp.VIEW_POS.BOTTOM_LEFT.toString(),
                    NetworkMonitorApp.VIEW_POS.BOTTOM_CENTER.toString(),
                    NetworkMonitorApp.VIEW_POS.BOTTOM_RIGHT.toString()
            };
            prefViewPos.setEntries(textEntries);
            prefViewPos.setEntryValues(textEntryValues);
            if (prefViewPos != null) {
                prefViewPos.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // valueOf matches constant names exactly and throws
                        // IllegalArgumentException otherwise. This relies on VIEW_POS toString
                        // returning the constant name, which is the enum default.
                        NetworkMonitorApp.viewPosition = NetworkMonitorApp.VIEW_POS.valueOf(newValue.toString());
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
                    // The seek dialog spans 0 to 255, starting at the current transparency.
                    new ViewPropertyAlert(activity, "Transparency of Text Box", NetworkMonitorApp.VIEW_PROPERTY.TRANSPARENCY).showSeekDialog(0, 255, NetworkMonitorApp.transparency);
                    return true;
                }
            });
        }

        prefFontSize = findPreference("PREF_FONT_SIZE");
        if (prefFontSize != null) {
            prefFontSize.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The font size can be chosen from 5 to 50, starting at the current size.
                    new ViewPropertyAlert(activity, "Font size of Text Box", NetworkMonitorApp.VIEW_PROPERTY.FONT_SIZE).showSeekDialog(5, 50, NetworkMonitorApp.fontSize);
                    return true;
                }
            });
        }

        prefTextColor = findPreference("PREF_TEXT_COLOR");
        if (prefTextColor != null) {
            prefTextColor.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The color dialog opens on the current text color.
                    new ViewPropertyAlert(activity, "Text Color", NetworkMonitorApp.VIEW_PROPERTY.TEXT_COLOR).showColorDialog(activity, NetworkMonitorApp.textColor);
                    return true;
                }
            });
        }

        prefBackgroundColor = findPreference("PREF_BACKGROUND_COLOR");
        if (prefBackgroundColor != null) {
            prefBackgroundColor.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    new ViewPropertyAlert(activity, "Background Color", NetworkMonitorApp.VIEW_PROPERTY.BACKGROUND_COLOR).showColorDialog(activity, NetworkMonitorApp.backgroundColor);
                    return true;
                }
            });
        }
    }

}
