/*
 * Shows dialogs that edit one style setting, chosen by viewProp, held in static NetworkMonitorApp
 * fields. The seek dialog maps the range min to max onto a SeekBar from zero. Releasing the thumb
 * writes transparency or font size straight to the static field and broadcasts UPDATE_UI so
 * screens redraw live. OK then saves that field to preferences, while Cancel restores the value
 * the dialog opened with and broadcasts again. The colour dialog changes nothing live: its OK sets
 * and saves text or background colour in one step.
 */
package com.net.monitor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.application.NetworkMonitorApp;

import yuku.ambilwarna.AmbilWarnaDialog;

public class ViewPropertyAlert {
	private Context ctx;
	private String title;
	private SeekBar seekBar;
	private TextView minTxtView;
	private TextView maxTxtView;
	private TextView currentTxtView;
	private NetworkMonitorApp appCtx;
	/**
	 * Selects which static field and preference key the callbacks touch. Other settings change no
	 * field, but still trigger the broadcasts.
	 */
	private NetworkMonitorApp.StyleSetting viewProp;
	/**
	 * Kept as fields so the listener callbacks, which outlive this call, can read the offset and
	 * the value to restore.
	 */
	private int minValue, originalValue, maxValue;
	
	public ViewPropertyAlert(Context ctx, String title, NetworkMonitorApp.StyleSetting viewProp) {
		this.ctx = ctx;
		this.title = title;
		this.viewProp = viewProp;
		// Used only for savePreference.
		this.appCtx = (NetworkMonitorApp)NetworkMonitorApp.getAppContext();
	}
	
	/**
	 * Expects min <= current <= max. For example, min 10, max 40 and current 25 give a bar of
	 * 0..30 at position 15.
	 */
	public void showSeekDialog(int min, int max, int current) {
		minValue = min;
		originalValue = current;
		maxValue = max;
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		final View view = inflater.inflate(R.layout.seek_bar_view, null);
		builder.setView(view);
		builder.setTitle(title);
		// Only OK or Cancel closes it, so a live value is always saved or reverted.
		builder.setCancelable(false);
		
		minTxtView = (TextView) view.findViewById(R.id.minTxtView);
		currentTxtView = (TextView) view.findViewById(R.id.currentTxtView);
		maxTxtView = (TextView) view.findViewById(R.id.maxTxtView);
		seekBar = (SeekBar) view.findViewById(R.id.valueSeek);
	
		// The SeekBar counts from zero, so the range is shifted by min here and shifted back in
		// every callback.
		seekBar.setMax(max-min);
		minTxtView.setText(String.valueOf(min));
		currentTxtView.setText(String.valueOf(current));
		maxTxtView.setText(String.valueOf(max));
		seekBar.setProgress(current-min);
		
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Only the release applies the value, so dragging updates the label but not the
				// UI.
				if(viewProp == NetworkMonitorApp.StyleSetting.TRANSPARENCY)
					NetworkMonitorApp.transparency = (seekBar.getProgress()+minValue);
				else if(viewProp == NetworkMonitorApp.StyleSetting.FONT_SIZE)
					NetworkMonitorApp.fontSize = (seekBar.getProgress()+minValue);
				ctx.sendBroadcast(new Intent("com.net.monitor.UPDATE_UI_BROADCAST"));					
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Shows the real value, so progress 15 with min 10 reads 25.
				currentTxtView.setText(String.valueOf(minValue+progress));				
			}
		});
		
		 builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	// Saves the static field as the last release left it, without reading the bar.
            	// There is no broadcast, since the UI already shows that value.
            	if(viewProp == NetworkMonitorApp.StyleSetting.TRANSPARENCY)
	            	appCtx.savePreference("PREF_TRANSPARENCY", NetworkMonitorApp.transparency);
            	else if(viewProp == NetworkMonitorApp.StyleSetting.FONT_SIZE)
	            	appCtx.savePreference("PREF_FONT_SIZE", NetworkMonitorApp.fontSize);
	            	
            }
        });
		 
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {            	
            	// Reverts to the value passed in as current, then broadcasts so screens redraw
            	// with it.
            	if(viewProp == NetworkMonitorApp.StyleSetting.TRANSPARENCY)
            		NetworkMonitorApp.transparency = originalValue;
            	else if(viewProp == NetworkMonitorApp.StyleSetting.FONT_SIZE)
            		NetworkMonitorApp.fontSize = originalValue;

            	ctx.sendBroadcast(new Intent("com.net.monitor.UPDATE_UI_BROADCAST"));
            }
        });
		 
		builder.show();			
	}
	
	/**
	 * The dialog is built on the given context, while the broadcast still goes through ctx.
	 */
	public void showColorDialog(Context context, int initialColor) {
		AmbilWarnaDialog dialog = new AmbilWarnaDialog(context, initialColor, new AmbilWarnaDialog.OnAmbilWarnaListener() {
			@Override
			public void onOk(AmbilWarnaDialog dialog, int color) {
				// The field and its preference are written together, so no cancel path needs to
				// restore anything.
				if(viewProp == NetworkMonitorApp.StyleSetting.TEXT_COLOR) {
					NetworkMonitorApp.textColor = color;
					appCtx.savePreference("PREF_TEXT_COLOR", NetworkMonitorApp.textColor);
				}
				
				else if(viewProp == NetworkMonitorApp.StyleSetting.BACKGROUND_COLOR) {
					NetworkMonitorApp.backgroundColor = color;
					appCtx.savePreference("PREF_BACKGROUND_COLOR", NetworkMonitorApp.backgroundColor);						
				}
				
				// Sent even when viewProp is neither colour setting.
				ctx.sendBroadcast(new Intent("com.net.monitor.UPDATE_UI_BROADCAST"));
			}
			
			@Override
			public void onCancel(AmbilWarnaDialog dialog) {
			}
		});

		dialog.show();
	}
}
