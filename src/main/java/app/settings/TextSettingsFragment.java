/*
 * Settings screen for the floating overlay text box, hosted by NetworkViewPrefScreen. onCreate
 * sets up the host's action bar; onCreatePreferences loads the XML and fills the position list
 * with nine labels paired with OverlayPosition constants. A position change updates the static
 * field, broadcasts a UI update and saves the position through the application. Transparency, font
 * size and both colors are edited in OverlayPreferenceDialog, which opens with a seek bar or color
 * picker preset to the current static value.
 */
package app.settings;

import android.content.Intent;
import android.os.Bundle;

import androidx.preference.ListPreference;
import androidx.preference.Preference;

import app.monitor.AnalyticsManager;

import com.application.NetworkMonitorApp;
import com.net.monitor.NetworkViewPrefScreen;
import com.net.monitor.OverlayPreferenceDialog;
import com.net.monitor.R;

public class TextSettingsFragment extends BasePrefFragment {
    private ListPreference viewPosPref;
    private Preference transparencyPref;
    private Preference backgroundColorPref;
    private Preference fontSizePref;
    private Preference textColorPref;
    /**
     * Host activity cast in onCreate; it must be a NetworkViewPrefScreen, and the dialogs are
     * shown on it.
     */
    NetworkViewPrefScreen screen;
    NetworkMonitorApp app;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (NetworkMonitorApp) NetworkMonitorApp.getAppContext();
        screen = (NetworkViewPrefScreen) getActivity();
        // The host is expected to have a support action bar; it gets an up arrow and this screen's
        // title.
        screen.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        screen.getSupportActionBar().setTitle(R.string.network_view_fragment_title);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.network_text_setting);
        app = (NetworkMonitorApp) NetworkMonitorApp.getAppContext();
        viewPosPref = (ListPreference) findPreference("PREF_VIEW_POS");
        if (viewPosPref != null) {
            // The two arrays are parallel: the label at each index belongs to the constant at the
            // same index, e.g. "Screen Center" pairs with SCREEN_CENTER.
            String[] entries = {"Top Left", "Top Center", "Top Right", "Screen Left", "Screen Center", "Screen Right", "Bottom Left", "Bottom Center", "Bottom Right"};
            String[] entryValues = {NetworkMonitorApp.OverlayPosition.TOP_LEFT.toString(), NetworkMonitorApp.OverlayPosition.TOP_CENTER.toString(), NetworkMonitorApp.OverlayPosition.TOP_RIGHT.toString(),
                    NetworkMonitorApp.OverlayPosition.SCREEN_LEFT.toString(), NetworkMonitorApp.OverlayPosition.SCREEN_CENTER.toString(), NetworkMonitorApp.OverlayPosition.SCREEN_RIGHT.toString(),
                    NetworkMonitorApp.OverlayPosition.BOTTOM_LEFT.toString(), NetworkMonitorApp.OverlayPosition.BOTTOM_CENTER.toString(), NetworkMonitorApp.OverlayPosition.BOTTOM_RIGHT.toString()};
            viewPosPref.setEntries(entries);
            viewPosPref.setEntryValues(entryValues);
            if (viewPosPref != null) {
                viewPosPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // valueOf turns the stored string back into a constant, so each entry
                        // value must match a constant name exactly; any other string makes valueOf
                        // throw IllegalArgumentException.
                        NetworkMonitorApp.viewPosition = NetworkMonitorApp.OverlayPosition.valueOf(newValue.toString());
                        //update UI for changes
                        app.sendBroadcast(new Intent("com.net.monitor.UPDATE_UI_BROADCAST"));
                        //set position for floating overlay View
                        ((NetworkMonitorApp) NetworkMonitorApp.getAppContext()).saveOverlayPosition();
                        AnalyticsManager.Instance.trackCategory("Floating Overlay Position=" + NetworkMonitorApp.viewPosition);
                        return true;
                    }
                });
            }
        }
        transparencyPref = findPreference("PREF_TRANSPARENCY");
        if (transparencyPref != null) {
            transparencyPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Seek bar from 0 to 255, starting at the current transparency.
                    new OverlayPreferenceDialog(screen, "Transparency of Floating Overlay Text Box", NetworkMonitorApp.StyleSetting.TRANSPARENCY).showSeekBarDialog(0, 255, NetworkMonitorApp.transparency);
                    return true;
                }
            });
        }
        fontSizePref = findPreference("PREF_FONT_SIZE");
        if (fontSizePref != null) {
            fontSizePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Font size is limited to 5 through 50 and starts at the current size.
                    new OverlayPreferenceDialog(screen, "Font size of Floating Overlay Text Box", NetworkMonitorApp.StyleSetting.FONT_SIZE).showSeekBarDialog(5, 50, NetworkMonitorApp.fontSize);
                    return true;
                }
            });
        }
        textColorPref = findPreference("PREF_TEXT_COLOR");
        if (textColorPref != null) {
            textColorPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The color picker opens on the host activity, preset to the current text
                    // color.
                    new OverlayPreferenceDialog(screen, "Text Color", NetworkMonitorApp.StyleSetting.TEXT_COLOR).showColorPicker(screen, NetworkMonitorApp.textColor);
                    return true;
                }
            });
        }
        backgroundColorPref = findPreference("PREF_BACKGROUND_COLOR");
        if (backgroundColorPref != null) {
            backgroundColorPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Same as the text color entry, but edits the background color.
                    new OverlayPreferenceDialog(screen, "Background Color", NetworkMonitorApp.StyleSetting.BACKGROUND_COLOR).showColorPicker(screen, NetworkMonitorApp.backgroundColor);
                    return true;
                }
            });
        }
    }
}
