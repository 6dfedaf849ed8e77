/*
 * Holds the app's settings as public static fields that services, receivers and utilities read
 * directly. onCreate stores the application context, loads each field from the default
 * SharedPreferences, reads the current connection type, registers a connectivity receiver and sets
 * up analytics. The savePreference overloads write one key synchronously through a shared editor.
 * resetToDefault clears the preferences while keeping the purchase flag and display width, resets
 * the fields, and broadcasts a UI refresh.
 */
package com.application;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import app.logging.Logger;
import app.monitor.AnalyticsManager;
import app.monitor.NetworkUtility;
import app.monitor.NetworkUtils;

import com.google.gson.Gson;

public class NetworkMonitorApp extends MultiDexApplication
{
    /**
     * Set once in onCreate. getAppContext returns null before then, so NetworkUtils helpers that
     * use it must not run earlier.
     */
    private static Context appContext;

    private final String className = NetworkMonitorApp.class.getName();

    private BroadcastReceiver connectivityReceiver;

    private SharedPreferences prefs;

    /**
     * Cached connection type, refreshed in onCreate and by NetworkChangePlusLockOpenReceiver on
     * every broadcast it gets.
     */
    public static NetworkUtility.NetworkType connectionType = NetworkUtility.NetworkType.NOT_CONNECTED;

    /**
     * Constants are saved by name in PREF_VIEW_POS and read back with valueOf, so renaming one
     * stops a stored value from loading.
     */
    public enum OverlayPosition
    {
        TOP_LEFT,
        TOP_CENTER,
        TOP_RIGHT,
        BOTTOM_LEFT,
        BOTTOM_CENTER,
        BOTTOM_RIGHT,
        SCREEN_LEFT,
        SCREEN_CENTER,
        SCREEN_RIGHT
    }

    public static boolean screenOn = true;

    /**
     * serviceEnabled, viewVisible and networkAvailable together decide, in
     * NetworkUtils.isServiceAllowed, whether the service starts in the foreground.
     */
    public static boolean serviceEnabled = true;
    public static boolean viewVisible = true;

    public static boolean networkAvailable = false;

    /**
     * Stored as a string under PREF_SPEED_UNIT and parsed back to int in onCreate.
     */
    public static int speedUnit = -1;
    public static long maxSpeedMobile = 0;
    public static long maxSpeedWifi = 0;
    public static long maxSpeedBluetooth = 0;

    /**
     * Stored as JSON under PREF_MAX_SPEED_DATES, and onCreate replaces a null result with a fresh
     * instance.
     */
    public static MaxSpeedDates maxSpeedDates = new MaxSpeedDates();

    public static NetworkMonitorApp.OverlayPosition viewPosition = NetworkMonitorApp.OverlayPosition.TOP_RIGHT;

    private SharedPreferences.Editor prefsEditor;

    /**
     * Zero until onCreate, which loads the stored width or falls back to 72.
     */
    public static int displayWidth = 0;

    public static int transparency = 140;
    public static int fontSize = 14;
    public static int textColor = Color.GREEN;
    public static int backgroundColor = Color.BLACK;
    public static boolean notificationUpdate = true;
    public static boolean textBoxUpdate = true;
    public static boolean statusBarUpdate = true;

    public static boolean showUpDown = false;
    public static String upPrefix = "U: ";
    public static String downPrefix = "D: ";

    public static boolean overlayLines = false;

    public static boolean adsEnabled = true;

    public static Context getAppContext() {
        return NetworkMonitorApp.appContext;
    }

    public enum StyleSetting
    {
        TEXT_COLOR,
        BACKGROUND_COLOR,
        FONT_SIZE,
        TRANSPARENCY
    };

    /**
     * Returns the in-memory fields to their initial values after resetToDefault has cleared the
     * preferences. It first deletes the OverlayPosition row that saveOverlayPosition writes to the
     * settings database. A database failure is printed, and the field resets still run.
     */
    private void initializeDefaults()
    {
        try
        {
            SettingsProvider.SettingsDbHelper settingsDbHelper = new SettingsProvider.SettingsDbHelper(NetworkMonitorApp.getAppContext());
            int deletedRows = settingsDbHelper.deleteSetting("OverlayPosition");
            Logger.debug(className, "initializeVariablesToDefault, deleted id = " + deletedRows);
        }
        catch (Exception e){ e.printStackTrace();}

        serviceEnabled = true;
        viewVisible = true;
        maxSpeedMobile = 0;
        maxSpeedWifi = 0;
        maxSpeedBluetooth = 0;
        ViewPositionLoader.Instance.loadOtherAppPositions();

        speedUnit = -1;
        transparency = 140;
        fontSize = 14;
        textColor = Color.GREEN;
        backgroundColor = Color.BLACK;
        notificationUpdate = true;
        textBoxUpdate = true;
        statusBarUpdate = true;
        showUpDown = false;
        downPrefix = "D: ";
        upPrefix = "U: ";

        overlayLines = false;
    }

    /**
     * commit writes synchronously and returns false on failure, which is logged and returned.
     * prefsEditor is created in onCreate, so any call before that throws NullPointerException.
     */
    public boolean savePreference(String name, String value)
    {
        prefsEditor.putString(name, value);
        boolean result = prefsEditor.commit();
        if(!result)
            Logger.error(className, "savePreference(String,String) : name = "+name+",result = "+result);

        return result;
    }

    /**
     * MultiDex.install runs here, before onCreate, so classes in secondary dex files can load on
     * runtimes without native multidex support.
     */
    @Override
    protected void attachBaseContext(Context base)
    {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    /**
     * -1 marks a missing key, and onCreate relies on this to detect a display width that was never
     * saved.
     */
    public int getIntPreference(String name)
    {
        return prefs.getInt(name, -1);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        String methodName = "onCreate()";
        appContext = getApplicationContext();

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefsEditor = PreferenceManager.getDefaultSharedPreferences(this).edit();

        try
        {
            // Each stored key overrides its field, and the field's current value is the default
            // when the key is missing. All these reads share one try block, so an exception stops
            // the reads that follow it and leaves those fields at their defaults. Examples are an
            // unknown position name in valueOf or a non-numeric speed unit.
            serviceEnabled = prefs.getBoolean("PREF_SERVICE_STATE", serviceEnabled);
            viewVisible = prefs.getBoolean("PREF_VIEW_VISIBLE_STATE", viewVisible);

            maxSpeedMobile = prefs.getLong("PREF_MAX_SPEED_MOBILE", maxSpeedMobile);
            maxSpeedWifi = prefs.getLong("PREF_MAX_SPEED_WIFI", maxSpeedWifi);
            maxSpeedBluetooth = prefs.getLong("PREF_MAX_SPEED_BLUETOOTH", maxSpeedBluetooth);

            try
            {
                // Gson returns null for a null string, and malformed JSON throws; both cases end
                // with a fresh MaxSpeedDates below.
                String dates = prefs.getString("PREF_MAX_SPEED_DATES", null);
                maxSpeedDates = new Gson().fromJson(dates, MaxSpeedDates.class);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            if(maxSpeedDates == null)
            {
                maxSpeedDates = new MaxSpeedDates();
            }

            viewPosition = OverlayPosition.valueOf(prefs.getString("PREF_VIEW_POS", viewPosition.toString()));


            // The default is turned into a string too, so a missing key parses back to -1.
            speedUnit = Integer.parseInt(prefs.getString("PREF_SPEED_UNIT", String.valueOf(speedUnit)));

            transparency = prefs.getInt("PREF_TRANSPARENCY", transparency);

            fontSize = prefs.getInt("PREF_FONT_SIZE", fontSize);

            textColor = prefs.getInt("PREF_TEXT_COLOR", textColor);
            backgroundColor = prefs.getInt("PREF_BACKGROUND_COLOR", backgroundColor);

            notificationUpdate = prefs.getBoolean("PREF_NOTIFICATION_UPDATE", notificationUpdate);
            textBoxUpdate = prefs.getBoolean("PREF_TEXT_BOX_UPDATE", textBoxUpdate);
            statusBarUpdate = prefs.getBoolean("PREF_STATUS_BAR_UPDATE", statusBarUpdate);

            showUpDown = prefs.getBoolean("PREF_SHOW_UP_DOWN", showUpDown);

            upPrefix = prefs.getString("PREF_STR_UP", upPrefix);
            downPrefix = prefs.getString("PREF_STR_DOWN", downPrefix);

            overlayLines = prefs.getBoolean("PREF_OVERLAY_LINES", overlayLines);

            // fall back to a default width when none has been stored yet
            displayWidth = getIntPreference("PREF_DEVICE_DISPLAY_WIDTH");
            if(displayWidth == -1)
            {
                displayWidth = 72;
            }

            // Needs appContext, which is why it runs after the assignment at the top of onCreate.
            connectionType = NetworkUtils.getConnectionType();
        }
        catch (Exception e)
        {
            Logger.error(className, methodName+" : Unable to get preferences. Exception = "+e);
            e.printStackTrace();
        }

        // Registered on the Application so the receiver stays active as long as the process runs.
        // Only connectivity changes are added to its filter here.
        connectivityReceiver = new NetworkChangePlusLockOpenReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(connectivityReceiver, filter);

        // Ads are on unless InAppPurchaseState reports a purchase.
        adsEnabled = !InAppPurchaseState.isPurchased();

        AnalyticsManager.Instance.initialize(this);
    }

    /**
     * Writes the current viewPosition name into the settings database under the OverlayPosition
     * key, separate from the PREF_VIEW_POS preference. Failures are printed.
     */
    public void saveOverlayPosition()
    {
        try
        {
            ContentValues values = new ContentValues();
            values.put("setting_key", "OverlayPosition");
            values.put("setting_value", viewPosition.toString());
            SettingsProvider.SettingsDbHelper settingsDbHelper = new SettingsProvider.SettingsDbHelper(this);
            settingsDbHelper.insertSetting(values);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public boolean savePreference(String name, boolean value)
    {
        prefsEditor.putBoolean(name, value);
        boolean result =  prefsEditor.commit();
        if(!result)
            Logger.error(className, "savePreference(String,boolean) : name = "+name+",result = "+result);

        return result;
    }

    public boolean savePreference(String name, int value)
    {
        prefsEditor.putInt(name, value);
        boolean result =  prefsEditor.commit();
        if(!result)
            Logger.error(className, "savePreference(String,int) : name = "+name+",result = "+result);

        return result;
    }

    public boolean savePreference(String name, long value)
    {
        prefsEditor.putLong(name, value);
        boolean result = prefsEditor.commit();
        if(!result)
            Logger.error(className, "savePreference(String,long) : name = "+name+",result = "+result);

        return result;
    }

    /**
     * Missing keys read as false.
     */
    public boolean getBooleanPreference(String name)
    {
        return prefs.getBoolean(name, false);
    }

    /**
     * The purchase flag is read before clear and written back after it, because clear removes
     * every key. displayWidth is rewritten from memory so the stored width is kept. Only then are
     * the fields reset, and the UPDATE_UI broadcast lets listeners redraw with the defaults.
     */
    public void resetToDefault()
    {
        boolean isInAppPurchased = getBooleanPreference("PREF_KEY_CHK_INAPP");
        boolean result =  prefsEditor.clear().commit();
        Logger.debug(className, "resetToDefault() : isSuccess = "+result);

        savePreference("PREF_KEY_CHK_INAPP", isInAppPurchased);
        savePreference("PREF_DEVICE_DISPLAY_WIDTH", displayWidth);

        initializeDefaults();

        Intent resetIntent = new Intent("com.net.monitor.UPDATE_UI_BROADCAST");
        sendBroadcast(resetIntent);
    }

}
