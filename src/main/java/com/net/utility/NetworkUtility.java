/*
 * Samples the device-wide byte counters from TrafficStats, turns the change between calls into
 * upload and download figures, keeps a rolling history of combined throughput in kilobytes,
 * records per-network peak values, and formats byte counts as short strings. updateSpeed drives
 * it: it reads both counters, subtracts the totals stored by the previous call, pushes the sum
 * into the history through addToNetworkSpeedArr, and raises the peak fields held in
 * NetworkMonitorApp, saving and broadcasting when a new peak appears. The getters only return what
 * the last updateSpeed call computed. One lazily created instance from getInstance holds all this
 * state, and the history length is fixed when it is built.
 */
package com.net.utility;

import android.content.Intent;
import android.net.TrafficStats;
import android.text.format.Formatter;

import com.application.NetworkMonitorApp;
import com.net.logger.Logger;

public class NetworkUtility {

	private static final String TAG = NetworkUtility.class.getName();

	private static NetworkUtility networkUtility = null;

	/**
	 * Time in milliseconds of the last supported sample; starting at 0 makes the first updateSpeed
	 * see a huge gap and report zero instead of a delta against empty totals.
	 */
	private long lastRequestTime = 0L;

	/**
	 * A sample arriving more than twice this many milliseconds (2,000) after the previous one is
	 * treated as a fresh start, not as a delta.
	 */
	public static final int UPDATE_TIME_DIFF = 1000;

	/**
	 * Transmit counter from the previous sample, subtracted from the next reading to get
	 * uploadSpeed.
	 */
	private long totalUpload = 0;

	private long totalDownload = 0;

	private long uploadSpeed = 0;

	private long downloadSpeed = 0;

	// in kilobytes
	private double[] networkSpeedArray = null;

	private NetworkMonitorApp ctx = null;

	/**
	 * When displayWidth is still -1 it is overwritten with 72 in the shared field, so the history
	 * gets 72 slots and resetNetworkSpeedArray's threshold becomes 72,000 ms; the array is sized
	 * only here.
	 */
	private NetworkUtility() {
		ctx = (NetworkMonitorApp) NetworkMonitorApp.getInstance();
		Logger.d(TAG, "NetworkUtility() : device displayWidth/10 = " + NetworkMonitorApp.displayWidth);
		if (NetworkMonitorApp.displayWidth == -1) {
			NetworkMonitorApp.displayWidth = 72;
		}
		networkSpeedArray = new double[NetworkMonitorApp.displayWidth];
	}

	public static NetworkUtility getInstance() {
		if (networkUtility == null) {
			networkUtility = new NetworkUtility();
		}
		return networkUtility;
	}

	public boolean isMonitorSupported() {
		return TrafficStats.getTotalRxBytes() != TrafficStats.UNSUPPORTED && TrafficStats.getTotalTxBytes() != TrafficStats.UNSUPPORTED;
	}

	public void updateSpeed() {

		long totalUp = TrafficStats.getTotalTxBytes();
		long totalDown = TrafficStats.getTotalRxBytes();

		if (totalUp != TrafficStats.UNSUPPORTED && totalDown != TrafficStats.UNSUPPORTED) {
			long currentTime = System.currentTimeMillis();
			// Example: previous sample at 10,000 ms and now 12,500 ms gives a gap of 2,500 >
			// 2,000, so both speeds become 0; at 11,000 ms the gap of 1,000 uses counter deltas.
			if ((currentTime - lastRequestTime) > UPDATE_TIME_DIFF * 2) {
				Logger.d(TAG, "getSpeed() : Request to find traffic state first time");
				// Runs before lastRequestTime is updated below, so the reset sees the real gap; it
				// clears the history only if that gap also exceeds displayWidth seconds.
				resetNetworkSpeedArray();
				uploadSpeed = 0;
				downloadSpeed = 0;
			} else {
				// Example: stored 5,000,000 and now 5,102,400 transmitted bytes gives 102,400
				// bytes since the last sample.
				uploadSpeed = totalUp - totalUpload;
				downloadSpeed = totalDown - totalDownload;
			}
			// Pushed even when zero after a restart, so the history still advances one slot per
			// supported call.
			long totalSpeed = uploadSpeed + downloadSpeed;
			addToNetworkSpeedArr(totalSpeed);
			totalUpload = totalUp;
			totalDownload = totalDown;
			lastRequestTime = currentTime;
			// Only the peak for the current network type is compared, at most one branch runs, and
			// a new peak is both persisted under its key and announced by broadcast.
			if (NetworkMonitorApp.currentNetworkType == NetworkTypes.WIFI && totalSpeed > NetworkMonitorApp.maxSpeedWifi) {
				NetworkMonitorApp.maxSpeedWifi = totalSpeed;
				ctx.savePreference("PREF_MAX_SPEED_WIFI", NetworkMonitorApp.maxSpeedWifi);
				ctx.sendBroadcast(new Intent("com.net.monitor.MAX_SPEED_BROADCAST"));
			} else if (NetworkMonitorApp.currentNetworkType == NetworkTypes.MOBILE && totalSpeed > NetworkMonitorApp.maxSpeedMobile) {
				NetworkMonitorApp.maxSpeedMobile = totalSpeed;
				ctx.savePreference("PREF_MAX_SPEED_MOBILE", NetworkMonitorApp.maxSpeedMobile);
				ctx.sendBroadcast(new Intent("com.net.monitor.MAX_SPEED_BROADCAST"));
			} else if (NetworkMonitorApp.currentNetworkType == NetworkTypes.BLUETOOTH && totalSpeed > NetworkMonitorApp.maxSpeedBluetooth) {
				NetworkMonitorApp.maxSpeedBluetooth = totalSpeed;
				ctx.savePreference("PREF_MAX_SPEED_BLUETOOTH", NetworkMonitorApp.maxSpeedBluetooth);
				ctx.sendBroadcast(new Intent("com.net.monitor.MAX_SPEED_BROADCAST"));
			}
		} else {
			// The stored totals and lastRequestTime are left alone, so a later supported sample
			// more than 2 s after the last one starts fresh.
			Logger.e(TAG, "getSpeed() : TrafficStats.UNSUPPORTED");
			uploadSpeed = 0;
			downloadSpeed = 0;
		}
	}

	public long getUploadSpeed() {

		return uploadSpeed;
	}

	public long getDownloadSpeed() {

		return downloadSpeed;
	}

	public long getTotalSpeed() {

		return uploadSpeed + downloadSpeed;
	}

	/**
	 * Shifts every entry one slot toward the end, dropping the oldest, and stores the new value in
	 * kilobytes at index 0: [3.0, 2.0, 1.0] plus 2,048 bytes becomes [2.0, 3.0, 2.0]. Negative
	 * speeds are skipped and leave the history unchanged.
	 */
	public synchronized void addToNetworkSpeedArr(long speed) {

		try {
			if (networkSpeedArray != null && networkSpeedArray.length > 0 && speed >= 0) {
				System.arraycopy(networkSpeedArray, 0, networkSpeedArray, 1, networkSpeedArray.length - 1);
				networkSpeedArray[0] = speed / 1024.0;
			} else {
				Logger.d(TAG, "addToNetworkSpeedArr() : networkSpeedArray = "
						+ (networkSpeedArray == null ? networkSpeedArray : networkSpeedArray.length));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the live array itself, so callers see later shifts made by addToNetworkSpeedArr.
	 */
	public double[] getNetworkSpeedArray() {
		return networkSpeedArray;
	}

	/**
	 * Clears only the current speeds; stored totals, lastRequestTime and the history stay, so a
	 * call within 2 s still yields a delta.
	 */
	public void reset() {
		uploadSpeed = 0;
		downloadSpeed = 0;
	}

	public void resetNetworkSpeedArray() {

		long currentTime = System.currentTimeMillis();
		if (networkSpeedArray != null && networkSpeedArray.length > 0 && currentTime - lastRequestTime > NetworkMonitorApp.displayWidth * 1000) {
			for (int count = 0; count < networkSpeedArray.length; count++) {
				networkSpeedArray[count] = 0.0;
			}
		} else {
			Logger.d(TAG, "resetNetworkSpeedArray() : networkSpeedArray = "
					+ (networkSpeedArray == null ? networkSpeedArray : networkSpeedArray.length));
		}
	}

	/**
	 * With speedUnit -1 the platform formatter picks the unit and a trailing KB, MB, GB or TB is
	 * cut to one letter, so a result ending in MB ends in M; any other speedUnit goes through
	 * getUnitString.
	 */
	public synchronized String getSpeedString(long speed) {
		String str;
		if (NetworkMonitorApp.speedUnit == -1) {
			str = Formatter.formatFileSize(NetworkMonitorApp.getInstance(), speed);
			if (str.endsWith("KB")) {
				str = str.replace("KB", "K");
			} else if (str.endsWith("MB")) {
				str = str.replace("MB", "M");
			} else if (str.endsWith("GB")) {
				str = str.replace("GB", "G");
			} else if (str.endsWith("TB")) {
				str = str.replace("TB", "T");
			}
		} else {
			str = getUnitString(speed);
		}
		return str;
	}

	/**
	 * Unit 1 returns raw bytes with B; units 2, 3 and 4 first divide by 1024 as integers, dropping
	 * the remainder: 1,536 bytes at unit 2 gives 1, printed "1.0K", while 1,572,864 bytes at unit
	 * 3 gives 1536 / 1024.0 = 1.5, printed "1.5M". Values under 1 get two decimals, under 10 one,
	 * else none; any other unit leaves 0 with no suffix.
	 */
	private String getUnitString(long speed) {
		float speedFormat = 0;
		String lowSpeed = "";
		String str = "";
		if (NetworkMonitorApp.speedUnit == 1) {
			lowSpeed = "B";
			str = speed + lowSpeed;
			return str;
		} else if (NetworkMonitorApp.speedUnit == 2) {
			lowSpeed = "K";
			speedFormat = (speed / 1024);
		} else if (NetworkMonitorApp.speedUnit == 3) {
			lowSpeed = "M";
			speedFormat = (float) ((float) (speed / 1024) / 1024.0);
		} else if (NetworkMonitorApp.speedUnit == 4) {
			lowSpeed = "G";
			speedFormat = (float) ((float) ((float) (speed / 1024) / 1024.0) / 1024.0);
		}
		if (speedFormat < 1) {
			str = String.format("%.2f", speedFormat);
		} else if (speedFormat < 10) {
			str = String.format("%.1f", speedFormat);
		} else if (speedFormat < 100) {
			str = String.format("%.0f", speedFormat);
		} else {
			str = String.format("%.0f", speedFormat);
		}

		return str + lowSpeed;
	}

	public enum NetworkTypes {
		NOT_CONNECTED, MOBILE, WIFI, BLUETOOTH, UNKNOWN
	}
}
