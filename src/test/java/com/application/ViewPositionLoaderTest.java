/*
 * Checks how ViewPositionLoader picks an overlay position that no sibling monitor app holds.
 * installSibling registers a fake provider under <package>.SettingsProvider that answers every
 * query with one OverlayPosition row. loadOtherAppPositions is then expected to take the first
 * free entry of TOP_RIGHT, TOP_LEFT, TOP_CENTER and BOTTOM_RIGHT, and set
 * NetworkMonitorApp.viewPosition to it. It must also store that choice in PREF_VIEW_POS and in the
 * app's own provider. viewPosition goes back to TOP_RIGHT after each test.
 */
package com.application;

import static org.junit.Assert.assertEquals;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.application.NetworkMonitorApp.OverlayPosition;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class ViewPositionLoaderTest {
	/** A sibling app's SettingsProvider answering its stored overlay position. */
	public static void installSibling(String packageName, String position) {
		ShadowContentResolver.registerProviderInternal(packageName + ".SettingsProvider", new ContentProvider() {
			@Override public boolean onCreate() { return true; }
			// Uri, projection and selection are ignored, so the loader always sees exactly the
			// given position string, even one that names no OverlayPosition.
			@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
				MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "setting_key", "setting_value"});
				cursor.addRow(new Object[] {1, "OverlayPosition", position});
				return cursor;
			}
			@Override public String getType(Uri uri) { return null; }
			@Override public Uri insert(Uri uri, ContentValues values) { return null; }
			@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
			@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
		});
	}

	/**
	 * Returns the first stored value with the row count appended, so "BOTTOM_RIGHT/1" means that
	 * value in a single row.
	 */
	public static String storedPosition() {
		Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(Uri.parse("content://com.net.monitor.SettingsProvider/settings"), null, null, null, null);
		cursor.moveToFirst();
		return cursor.getString(cursor.getColumnIndex("setting_value")) + "/" + cursor.getCount();
	}

	@After
	public void restorePosition() {
		NetworkMonitorApp.viewPosition = OverlayPosition.TOP_RIGHT;
	}

	@Test
	public void takesTheFirstPlaceNoSiblingHolds() {
		// The prior BOTTOM_CENTER is not kept: with no siblings, the result is TOP_RIGHT.
		NetworkMonitorApp.viewPosition = OverlayPosition.BOTTOM_CENTER;
		ViewPositionLoader.Instance.loadOtherAppPositions();
		assertEquals(OverlayPosition.TOP_RIGHT, NetworkMonitorApp.viewPosition);

		installSibling("live.ram.monitor", "TOP_RIGHT");
		ViewPositionLoader.Instance.loadOtherAppPositions();
		assertEquals(OverlayPosition.TOP_LEFT, NetworkMonitorApp.viewPosition);

		// Siblings accumulate within the test, so by this point TOP_RIGHT and TOP_LEFT are both
		// taken.
		installSibling("live.cpu.monitor", "TOP_LEFT");
		ViewPositionLoader.Instance.loadOtherAppPositions();
		assertEquals(OverlayPosition.TOP_CENTER, NetworkMonitorApp.viewPosition);

		installSibling("live.system.monitor", "TOP_CENTER");
		ViewPositionLoader.Instance.loadOtherAppPositions();
		assertEquals(OverlayPosition.BOTTOM_RIGHT, NetworkMonitorApp.viewPosition);
		assertEquals("BOTTOM_RIGHT", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("PREF_VIEW_POS", null));
		assertEquals("BOTTOM_RIGHT/1", storedPosition());
	}

	@Test
	public void skipsASiblingWithAnUnknownPosition() {
		// LEFT_TOP names no OverlayPosition and is skipped. SCREEN_CENTER and TOP_RIGHT are taken,
		// which leaves TOP_LEFT.
		installSibling("live.ram.monitor", "LEFT_TOP");
		installSibling("live.cpu.monitor", "SCREEN_CENTER");
		installSibling("live.system.monitor", "TOP_RIGHT");
		ViewPositionLoader.Instance.loadOtherAppPositions();
		assertEquals(OverlayPosition.TOP_LEFT, NetworkMonitorApp.viewPosition);
		assertEquals("TOP_LEFT/1", storedPosition());
	}
}
