/*
 * Shows two dialogs that edit overlay style values kept in static fields of NetworkMonitorApp: a
 * seek bar for transparency or font size, and a color picker for text or background color. With
 * the seek bar, releasing the thumb writes the value to the static field and broadcasts an update
 * intent so listeners can redraw. OK then persists that field with savePreference and logs an
 * analytics event, while Cancel restores the value captured when the dialog opened and broadcasts
 * again. The color picker applies, saves and broadcasts only on OK. The settingType given to the
 * constructor picks the field each path touches; for any other type those branches leave the
 * fields as they are.
 */
package com.net.monitor;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import app.monitor.AnalyticsManager;
import com.application.NetworkMonitorApp;

import yuku.ambilwarna.AmbilWarnaDialog;

public class OverlayPreferenceDialog {

    private Context context;
    private String title;
    private NetworkMonitorApp.StyleSetting settingType;

    /**
     * Offset between the seek bar and the real value, since SeekBar progress always starts at 0;
     * the real value is progress + minValue.
     */
    private int minValue;
    /**
     * Value the setting had when the dialog opened, written back to the static field by Cancel.
     */
    private int originalValue;

    private TextView currentTextView;
    private TextView minTextView;
    private TextView maxTextView;

    private SeekBar seekBar;

    private NetworkMonitorApp app;

    public OverlayPreferenceDialog(Context context, String title, NetworkMonitorApp.StyleSetting settingType) {
        this.context = context;
        this.title = title;
        this.settingType = settingType;
        // The application object is used only for savePreference when a choice is confirmed.
        app = (NetworkMonitorApp) NetworkMonitorApp.getAppContext();
    }

    /**
     * Expects minValue <= value <= maxValue; the bar covers maxValue - minValue steps. For
     * example, min 10, max 100 and value 40 give a bar of max 90 with progress 30.
     */
    public void showSeekBarDialog(int minValue, int maxValue, int value) {
        this.minValue = minValue;
        this.originalValue = value;

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View customView = inflater.inflate(R.layout.seek_bar_view, null);
        builder.setView(customView);

        builder.setTitle(title);

        // Back presses and outside taps cannot close the dialog, so it ends only through OK, which
        // saves, or Cancel, which restores.
        builder.setCancelable(false);

        minTextView = (TextView) customView.findViewById(R.id.minTxtView);
        currentTextView = (TextView) customView.findViewById(R.id.currentTxtView);
        maxTextView = (TextView) customView.findViewById(R.id.maxTxtView);

        seekBar = (SeekBar) customView.findViewById(R.id.valueSeek);

        seekBar.setMax(maxValue - minValue);

        minTextView.setText(String.valueOf(minValue));
        currentTextView.setText(String.valueOf(value));
        maxTextView.setText(String.valueOf(maxValue));
        // The starting value is shifted into bar units the same way, so 40 with min 10 becomes
        // progress 30.
        seekBar.setProgress(value - minValue);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {
                // While dragging, only the label changes; the static field is written when the
                // thumb is released.
                currentTextView.setText(String.valueOf(progress + OverlayPreferenceDialog.this.minValue));
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                // Progress is shifted back by minValue, so progress 30 with min 10 stores 40.
                if (settingType == NetworkMonitorApp.StyleSetting.TRANSPARENCY) {
                    NetworkMonitorApp.transparency = seekBar.getProgress() + OverlayPreferenceDialog.this.minValue;
                } else if (settingType == NetworkMonitorApp.StyleSetting.FONT_SIZE) {
                    NetworkMonitorApp.fontSize = seekBar.getProgress() + OverlayPreferenceDialog.this.minValue;
                }

                // Listeners for this action re-read the static fields, so the overlay previews the
                // new value before it is saved.
                context.sendBroadcast(new Intent("com.net.monitor.UPDATE_UI_BROADCAST"));
            }

        });

        // OK saves whatever the static field holds, which is the last released position, or the
        // earlier value if the bar was never released.
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (settingType == NetworkMonitorApp.StyleSetting.TRANSPARENCY) {
                    app.savePreference("PREF_TRANSPARENCY", NetworkMonitorApp.transparency);
                    AnalyticsManager.Instance.trackCategory("Overlay Transparency=" + NetworkMonitorApp.transparency);
                } else if (settingType == NetworkMonitorApp.StyleSetting.FONT_SIZE) {
                    app.savePreference("PREF_FONT_SIZE", NetworkMonitorApp.fontSize);
                    AnalyticsManager.Instance.trackCategory("Overlay Font Size=" + NetworkMonitorApp.fontSize);
                }
            }
        });

        // Writes back the value from when the dialog opened and broadcasts so the overlay drops
        // the preview.
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (settingType == NetworkMonitorApp.StyleSetting.TRANSPARENCY) {
                    NetworkMonitorApp.transparency = originalValue;
                } else if (settingType == NetworkMonitorApp.StyleSetting.FONT_SIZE) {
                    NetworkMonitorApp.fontSize = originalValue;
                }

                context.sendBroadcast(new Intent("com.net.monitor.UPDATE_UI_BROADCAST"));
            }
        });

        builder.show();
    }

    /**
     * The context parameter only builds the picker; the broadcast on OK uses the context given to
     * the constructor.
     */
    public void showColorPicker(Context context, int color) {
        AmbilWarnaDialog colorPicker = new AmbilWarnaDialog(context, color, new AmbilWarnaDialog.OnAmbilWarnaListener() {
            @Override
            public void onOk(AmbilWarnaDialog dialog, int color) {
                if (settingType == NetworkMonitorApp.StyleSetting.TEXT_COLOR) {
                    NetworkMonitorApp.textColor = color;
                    app.savePreference("PREF_TEXT_COLOR", NetworkMonitorApp.textColor);
                    // Integer.toHexString gives the full ARGB bits for opaque colors, so
                    // 0xFFFF0000 is logged as FFFF0000.
                    AnalyticsManager.Instance.trackCategory("Overlay Text Color=" + Integer.toHexString(color).toUpperCase());
                } else if (settingType == NetworkMonitorApp.StyleSetting.BACKGROUND_COLOR) {
                    NetworkMonitorApp.backgroundColor = color;
                    app.savePreference("PREF_BACKGROUND_COLOR", NetworkMonitorApp.backgroundColor);
                    AnalyticsManager.Instance.trackCategory("Overlay Background Color=" + Integer.toHexString(color).toUpperCase());
                }
                OverlayPreferenceDialog.this.context.sendBroadcast(new Intent("com.net.monitor.UPDATE_UI_BROADCAST"));
            }

            @Override
            public void onCancel(AmbilWarnaDialog dialog) {
                // Do Nothing
            }
        });

        colorPicker.show();
    }

}
