/*
 * Starts the monitor service on the broadcast it receives when the in-memory serviceEnabled flag,
 * loaded in NetworkMonitorApp.onCreate, is set.
 */
package com.application;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.monitor.NetworkUtils;

public class BootUpReceiver extends BroadcastReceiver
{

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (NetworkMonitorApp.serviceEnabled)
        {
            NetworkUtils.startMonitorService(context);
        }
    }
}
