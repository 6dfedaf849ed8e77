/*
 * Reads the app's SettingsProvider through a ContentResolver, the way another app would. The test
 * checks that saveOverlayPosition keeps a single OverlayPosition row holding the current
 * NetworkMonitorApp.viewPosition. It also checks that rows inserted through SettingsDbHelper show
 * up in queries. read joins every matching row as key=value; so each assertion compares one
 * string.
 */
package com.application;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsProviderTest {
    private static final Uri SETTINGS = Uri.parse("content://com.net.monitor.SettingsProvider/settings");

    @After
    public void tearDown() throws Exception {
        MonitorTestSupport.reset();
    }

    /**
     * The key is wrapped in % for a LIKE match, so "Position" also matches "OverlayPosition", and
     * an empty key leaves only the URI to limit the rows. No match gives "", and the cursor closes
     * when the try block ends.
     */
    private static String read(ContentResolver resolver, Uri uri, String key) {
        try (Cursor cursor = resolver.query(uri, null, "setting_key like '%" + key + "%'", null, null)) {
            StringBuilder rows = new StringBuilder();
            while (cursor.moveToNext())
                rows.append(cursor.getString(cursor.getColumnIndex("setting_key"))).append('=')
                        .append(cursor.getString(cursor.getColumnIndex("setting_value"))).append(';');
            return rows.toString();
        }
    }

    @Test
    public void otherAppsReadTheStoredOverlayPositionByUri() {
        NetworkMonitorApp app = (NetworkMonitorApp) RuntimeEnvironment.getApplication();
        ContentResolver resolver = app.getContentResolver();
        // Before any save, the provider holds no overlay row.
        assertEquals("", read(resolver, SETTINGS, "OverlayPosition"));

        NetworkMonitorApp.viewPosition = NetworkMonitorApp.OverlayPosition.BOTTOM_LEFT;
        app.saveOverlayPosition();
        assertEquals("OverlayPosition=BOTTOM_LEFT;", read(resolver, SETTINGS, "OverlayPosition"));
        NetworkMonitorApp.viewPosition = NetworkMonitorApp.OverlayPosition.SCREEN_CENTER;
        // Saving again replaces the value rather than adding a row, so the string still holds one
        // entry.
        app.saveOverlayPosition();
        assertEquals("OverlayPosition=SCREEN_CENTER;", read(resolver, SETTINGS, "OverlayPosition"));

        ContentValues width = new ContentValues();
        width.put("setting_key", "Width720");
        width.put("setting_value", "720");
        new SettingsProvider.SettingsDbHelper(app).insertSetting(width);
        assertEquals("OverlayPosition=SCREEN_CENTER;", read(resolver, SETTINGS, "OverlayPosition"));
        // The path segment 720 with an empty key filter returns only the Width720 row, not the
        // overlay row.
        assertEquals("Width720=720;", read(resolver, Uri.withAppendedPath(SETTINGS, "720"), ""));

        // A new key inside a stored one is a row of its own
        ContentValues position = new ContentValues();
        position.put("setting_key", "Position");
        position.put("setting_value", "7");
        new SettingsProvider.SettingsDbHelper(app).insertSetting(position);
        // Both keys match '%Position%', and they are expected in the order they were stored.
        assertEquals("OverlayPosition=SCREEN_CENTER;Position=7;", read(resolver, SETTINGS, "Position"));
    }
}
