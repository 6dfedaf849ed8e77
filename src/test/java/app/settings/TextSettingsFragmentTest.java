/*
 * Robolectric tests for TextSettingsFragment on NetworkViewPrefScreen, which styles the overlay of
 * a running NetworkMonitorService. They cover the position list, the transparency and font-size
 * sliders, and the two colour pickers. For each they check the live overlay, the static in
 * NetworkMonitorApp and what is stored in preferences. Setup allows overlays, delivers a
 * connectivity broadcast and starts the service directly, then opens the screen, whose fragment
 * sits at android.R.id.content.
 */
package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.application.MonitorTestSupport;
import com.application.NetworkMonitorApp;
import com.application.NetworkMonitorService;
import com.application.ViewPositionLoaderTest;
import com.net.monitor.NetworkViewPrefScreen;
import com.net.monitor.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class TextSettingsFragmentTest {
	private Application app;
	private NetworkViewPrefScreen screen;
	private TextSettingsFragment style;
	private ServiceController<NetworkMonitorService> service;
	private SharedPreferences prefs;

	@Before
	public void openStyleScreenWithOverlay() {
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		ShadowSettings.setCanDrawOverlays(true);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		// The service is started before the screen opens, so an overlay already exists for the
		// settings to act on.
		service = Robolectric.buildService(NetworkMonitorService.class).create().startCommand(0, 1);
		screen = Robolectric.buildActivity(NetworkViewPrefScreen.class).setup().get();
		style = (TextSettingsFragment) screen.getSupportFragmentManager().findFragmentById(android.R.id.content);
	}

	@After
	public void restoreDefaults() {
		service.destroy();
		((NetworkMonitorApp) app).resetToDefault();
	}


	private TextView overlay() {
		return MonitorTestSupport.overlay(service.get());
	}

	/**
	 * Clicks a preference, lets the main looper run, and returns whichever dialog was shown last.
	 */
	private AlertDialog open(String key) {
		style.findPreference(key).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/**
	 * The position dialog must list nine labels; the one whose text matches the given label is
	 * clicked, then the looper runs so the choice is applied.
	 */
	private void choosePosition(String label) {
		ListView list = open("PREF_VIEW_POS").getListView();
		assertEquals(9, list.getCount());
		for (int i = 0; i < list.getCount(); i++)
			if (label.equals(list.getItemAtPosition(i).toString()))
				list.performItemClick(list.getChildAt(i), i, i);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * setProgress alone updates the value label, but the stop-tracking callback is fired by hand
	 * because the preview is applied through it.
	 */
	private void slide(AlertDialog dialog, int progress, String label) {
		SeekBar seekBar = dialog.findViewById(R.id.valueSeek);
		seekBar.setProgress(progress);
		assertEquals(label, ((TextView) dialog.findViewById(R.id.currentTxtView)).getText().toString());
		shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void positionPlacesTheOverlay() {
		assertEquals("Overlay text box", screen.getSupportActionBar().getTitle().toString());
		choosePosition("Bottom Left");
		assertEquals(NetworkMonitorApp.OverlayPosition.BOTTOM_LEFT, NetworkMonitorApp.viewPosition);
		// BOTTOM_LEFT maps to LEFT | BOTTOM gravity on the overlay's window layout params.
		assertEquals(Gravity.LEFT | Gravity.BOTTOM, ((WindowManager.LayoutParams) overlay().getLayoutParams()).gravity);
		choosePosition("Screen Right");
		assertEquals(Gravity.RIGHT | Gravity.CENTER_VERTICAL, ((WindowManager.LayoutParams) overlay().getLayoutParams()).gravity);
		// The position is stored as the enum name and also written to the shared store as
		// "SCREEN_RIGHT/1".
		assertEquals("SCREEN_RIGHT", prefs.getString("PREF_VIEW_POS", null));
		assertEquals("SCREEN_RIGHT/1", ViewPositionLoaderTest.storedPosition());
	}

	@Test
	public void sliderDialogsPreviewLiveCancelRevertsOkSaves() {
		AlertDialog dialog = open("PREF_TRANSPARENCY");
		// The slider runs 0 to 255, the alpha range.
		assertEquals(255, ((SeekBar) dialog.findViewById(R.id.valueSeek)).getMax());
		slide(dialog, 60, "60");
		// The previewed alpha is only required to be within 1 of the slider value.
		assertEquals(60, ((ColorDrawable) overlay().getBackground()).getAlpha(), 1);
		// Cancel puts back transparency 140 on both the static and the overlay, and writes no
		// preference.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(140, NetworkMonitorApp.transparency);
		assertEquals(140, ((ColorDrawable) overlay().getBackground()).getAlpha());
		assertFalse(prefs.contains("PREF_TRANSPARENCY"));

		dialog = open("PREF_FONT_SIZE");
		// The default font size 14 shows as progress 9, so the slider is offset by 5: progress 25
		// is labelled and applied as 30.
		assertEquals(9, ((SeekBar) dialog.findViewById(R.id.valueSeek)).getProgress());
		slide(dialog, 25, "30");
		assertEquals(30f, overlay().getTextSize(), 0.01f);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(30, prefs.getInt("PREF_FONT_SIZE", -1));
		assertEquals(30, NetworkMonitorApp.fontSize);
	}

	/**
	 * Touches the saturation/brightness box at the given fractions of its width and height, then
	 * confirms with the positive button.
	 */
	private void pickColour(String key, float x, float y) {
		style.findPreference(key).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		android.app.AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		View box = picker.findViewById(yuku.ambilwarna.R.id.ambilwarna_viewSatBri);
		long now = SystemClock.uptimeMillis();
		box.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x * box.getMeasuredWidth(), y * box.getMeasuredHeight(), 0));
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void colourPickersSetTextAndBackground() {
		// y = 1 is the bottom of the box, zero brightness, so the result is black whatever the
		// saturation.
		pickColour("PREF_TEXT_COLOR", 0.5f, 1f);
		assertEquals(Color.BLACK, NetworkMonitorApp.textColor);
		assertEquals(Color.BLACK, prefs.getInt("PREF_TEXT_COLOR", 0));
		assertEquals(Color.BLACK, overlay().getCurrentTextColor());
		// The top-right corner is full saturation and brightness, which with the picker's hue
		// yields red.
		pickColour("PREF_BACKGROUND_COLOR", 1f, 0f);
		assertEquals(Color.RED, NetworkMonitorApp.backgroundColor);
		assertEquals(Color.RED, prefs.getInt("PREF_BACKGROUND_COLOR", 0));
		// The drawable carries the transparency in its alpha, so full alpha is ORed back in before
		// comparing.
		assertEquals(Color.RED, ((ColorDrawable) overlay().getBackground()).getColor() | 0xFF000000);
	}
}
