/*
 * Refreshes NetworkMonitorApp's shared network state on each broadcast. Then, if the stored
 * service preference is on, it asks NetworkUtils to start the monitor service. NetworkMonitorApp
 * registers it for connectivity changes.
 */
package com.application;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.logging.Logger;
import app.monitor.NetworkUtils;

public class NetworkChangePlusLockOpenReceiver extends BroadcastReceiver
{
    private static final String LOG_TAG = NetworkChangePlusLockOpenReceiver.class.getName();

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String methodName = "onReceive()";

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean isServiceEnabled  = prefs.getBoolean("PREF_SERVICE_STATE", NetworkMonitorApp.serviceEnabled);

        Logger.debug(LOG_TAG, methodName+" : Network connectivity state/Lock Screen Open. isServiceEnabled = "+isServiceEnabled);

        Logger.debug(LOG_TAG, methodName+": intent = "+intent.getAction());

        // These statics must be updated before startMonitorService, because isServiceAllowed reads
        // networkAvailable to pick the start mode.
        NetworkMonitorApp.networkAvailable = NetworkUtils.isNetworkAvailable(context);
        Logger.debug(LOG_TAG, methodName+": isNetworkAvailable = "+NetworkMonitorApp.networkAvailable);

        NetworkMonitorApp.connectionType = NetworkUtils.getConnectionType();

        if(isServiceEnabled)
        {
            NetworkUtils.startMonitorService(context);
        }
    }
}
