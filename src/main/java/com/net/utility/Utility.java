/*
 * Static helpers that query system services through the NetworkMonitorApp instance: screen state,
 * the active connection as display text or as a NetworkTypes value, and a pixel-to-dp conversion.
 * getConnectionType and getCurrentNetworkType test the active NetworkInfo in the same order, null
 * first, then Wi-Fi, mobile and Bluetooth, so both agree on which case applies; the text form also
 * names some mobile subtypes.
 */
package com.net.utility;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.application.NetworkMonitorApp;
import com.net.utility.NetworkUtility.NetworkTypes;

public class Utility {

	public static boolean isScreenOn() {
		PowerManager powerManager = (PowerManager) NetworkMonitorApp.getInstance().getSystemService(Context.POWER_SERVICE);
		return powerManager.isScreenOn();
	}

	public static String getConnectionType() {
		// Stays "Unknown" when a network is active but is neither Wi-Fi, mobile nor Bluetooth.
		String typeStr = "Unknown";
		NetworkInfo activeNetworkInfo;
		ConnectivityManager cm = (ConnectivityManager) NetworkMonitorApp.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
		activeNetworkInfo = cm.getActiveNetworkInfo();
		if (activeNetworkInfo == null) {
			typeStr = "Not Connected";
		} else if (ConnectivityManager.TYPE_WIFI == activeNetworkInfo.getType()) {
			typeStr = "WIFI";
		} else if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
			// The trailing space separates the subtype in parentheses, as in "Mobile (EDGE)";
			// subtypes not listed below leave "Mobile " with the space still on the end.
			typeStr = "Mobile ";
			if (activeNetworkInfo.getSubtype() == TelephonyManager.NETWORK_TYPE_CDMA) {
				typeStr += "(CDMA)";
			} else if (activeNetworkInfo.getSubtype() == TelephonyManager.NETWORK_TYPE_EDGE) {
				typeStr += "(EDGE)";
			} else if (activeNetworkInfo.getSubtype() == TelephonyManager.NETWORK_TYPE_GPRS) {
				typeStr += "(GPRS)";
			} else if (activeNetworkInfo.getSubtype() == TelephonyManager.NETWORK_TYPE_HSDPA) {
				typeStr += "(HSDPA)";
			} else if (activeNetworkInfo.getSubtype() == TelephonyManager.NETWORK_TYPE_HSPA) {
				typeStr += "(HSPA)";
			} else if (activeNetworkInfo.getSubtype() == TelephonyManager.NETWORK_TYPE_HSUPA) {
				typeStr += "(HSUPA)";
			}
		} else if (ConnectivityManager.TYPE_BLUETOOTH == activeNetworkInfo.getType()) {
			typeStr = "Bluetooth";
		}
		return typeStr;
	}

	public static NetworkTypes getCurrentNetworkType() {
		// Stays UNKNOWN for an active network of any other type; no active network gives
		// NOT_CONNECTED.
		NetworkTypes type = NetworkTypes.UNKNOWN;
		NetworkInfo activeNetworkInfo;
		ConnectivityManager cm = (ConnectivityManager) NetworkMonitorApp.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
		activeNetworkInfo = cm.getActiveNetworkInfo();
		if (activeNetworkInfo == null) {
			type = NetworkTypes.NOT_CONNECTED;
		} else if (ConnectivityManager.TYPE_WIFI == activeNetworkInfo.getType()) {
			type = NetworkTypes.WIFI;
		} else if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
			type = NetworkTypes.MOBILE;
		} else if (ConnectivityManager.TYPE_BLUETOOTH == activeNetworkInfo.getType()) {
			type = NetworkTypes.BLUETOOTH;
		}
		return type;
	}
	/**
	 * Divides px by the screen density, truncated toward zero: 30 px at density 2.0 gives 15.
	 */
	public static int px2dp(Context ctx, float px) {
		DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
	    float f = px / dm.density;
	    return (int) f;
	}
}
