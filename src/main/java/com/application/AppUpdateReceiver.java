/*
 * Handles a package broadcast: it logs the intent, sends an analytics event when the broadcast
 * names this app's own package, and starts the monitor service again if the stored service
 * preference is on.
 */
package com.application;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.logging.Logger;
import app.monitor.AnalyticsManager;
import app.monitor.NetworkUtils;

public class AppUpdateReceiver extends BroadcastReceiver
{
    private static final String LOG_TAG = AppUpdateReceiver.class.getName();


    @Override
    public void onReceive(Context context, Intent intent)
    {
        String methodName = "onReceive()";

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The stored preference takes priority, and the in-memory flag is used only when the key
        // was never saved.
        boolean isServiceEnabled  = prefs.getBoolean("PREF_SERVICE_STATE", NetworkMonitorApp.serviceEnabled);

        Logger.debug(LOG_TAG, methodName+" : AppUpdateReceiver. isServiceEnabled = "+isServiceEnabled);

        // A broadcast without data makes getData() return null. The catch stops that from skipping
        // the service start below.
        try
        {
            Logger.debug(LOG_TAG, methodName + ": intent.getAction() = " + intent.getAction());

            Logger.debug(LOG_TAG, methodName + ": intent(getSchemeSpecificPart) = " + intent.getData().getSchemeSpecificPart());

            Logger.debug(LOG_TAG, methodName + ": intent.getDataString() = " + intent.getDataString());

            if(intent.getData().getSchemeSpecificPart().equals(context.getPackageName()))
            {
                AnalyticsManager.Instance.trackCategory("MyAppUpdateReceiver");
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        if(isServiceEnabled)
        {
            NetworkUtils.startMonitorService(context);
        }
    }
}
