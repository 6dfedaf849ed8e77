/*
 * Samples device-wide byte counters from TrafficStats and turns the change between close samples
 * into current upload and download figures. It also keeps a history of combined speeds for
 * drawing. updateSpeed is the driver: it computes the deltas, pushes their sum into speedArray,
 * and when the stored maximum for the current connection type is beaten, saves the new one and
 * broadcasts MAX_SPEED_BROADCAST. The speed getters report the last deltas only while
 * NetworkMonitorApp.networkAvailable is set. formatSpeed turns a byte count into a short label.
 * All state lives in one instance created on the first getInstance call.
 */
package app.monitor;

import android.content.Intent;
import android.net.TrafficStats;
import android.text.format.Formatter;

import app.logging.Logger;
import com.application.MaxSpeedDates;
import com.application.NetworkMonitorApp;
import com.google.gson.Gson;

import java.util.Calendar;

public class NetworkUtility {
    private static NetworkUtility instance = null;
    private long lastSampleTime = 0;
    private long lastTxBytes = 0;
    private long lastRxBytes = 0;
    private long txSpeed = 0;
    private long rxSpeed = 0;
    /**
     * History of combined speeds in KiB, newest at index 0. Its length is fixed to displayWidth at
     * construction.
     */
    private double[] speedArray = null;
    private NetworkMonitorApp app = (NetworkMonitorApp) NetworkMonitorApp.getAppContext();
    private static final String TAG = NetworkUtility.class.getName();

    private NetworkUtility() {
        Logger.debug(TAG, "NetworkUtility() : device displayWidth/10 = " + NetworkMonitorApp.displayWidth);
        // A displayWidth of -1 means no width has been recorded, so 72 entries are used and stored
        // back into the static field.
        if (NetworkMonitorApp.displayWidth == -1) {
            NetworkMonitorApp.displayWidth = 72;
        }
        speedArray = new double[NetworkMonitorApp.displayWidth];
    }

    public static NetworkUtility getInstance() {
        if (instance == null) {
            instance = new NetworkUtility();
        }
        return instance;
    }

    public long getRxSpeed() {
        if (NetworkMonitorApp.networkAvailable) {
            return rxSpeed;
        } else {
            return 0;
        }
    }

    public double[] getSpeedArray() {
        return speedArray;
    }

    public long getTotalSpeed() {
        if (NetworkMonitorApp.networkAvailable) {
            return txSpeed + rxSpeed;
        } else {
            return 0;
        }
    }

    public long getTxSpeed() {
        if (NetworkMonitorApp.networkAvailable) {
            return txSpeed;
        } else {
            return 0;
        }
    }

    /**
     * Both totals must differ from TrafficStats.UNSUPPORTED. An unsupported result is reported to
     * analytics on every call that finds it.
     */
    public boolean isSupported() {
        boolean isSupport = true;
        if (android.net.TrafficStats.getTotalRxBytes() != TrafficStats.UNSUPPORTED
                && android.net.TrafficStats.getTotalTxBytes() != TrafficStats.UNSUPPORTED) {
        } else {
            AnalyticsManager.Instance.trackCategory("Network monitor unsupported");
            isSupport = false;
        }
        return isSupport;
    }

    public void resetTotals() {
        txSpeed = 0;
        rxSpeed = 0;

    }

    /**
     * Writes 0 to each of the three stored maxima and replaces the shared dates object with a
     * fresh MaxSpeedDates, saved as JSON.
     */
    public void saveMaxSpeeds() {
        app.savePreference("PREF_MAX_SPEED_WIFI", 0L);
        app.savePreference("PREF_MAX_SPEED_MOBILE", 0L);
        app.savePreference("PREF_MAX_SPEED_BLUETOOTH", 0L);

        NetworkMonitorApp.maxSpeedDates = new MaxSpeedDates();
        app.savePreference("PREF_MAX_SPEED_DATES", new Gson().toJson(NetworkMonitorApp.maxSpeedDates));
    }

    public void resetSpeedArray() {

        long currentTime = System.currentTimeMillis();
        // Clears the history only after a pause longer than displayWidth seconds, which is 72 *
        // 1000 = 72000 ms with the default width. A shorter gap keeps the old history and only
        // logs.
        if (speedArray != null && speedArray.length > 0 && ((currentTime - lastSampleTime) > (NetworkMonitorApp.displayWidth * 1000))) {
            for (int i = 0; i < speedArray.length; i++) {
                speedArray[i] = 0.0;
            }
            return;
        }
        Logger.debug(TAG, "resetNetworkSpeedArray() : networkSpeedArray = " + (speedArray == null ? speedArray : speedArray.length));
    }

    public void updateSpeed() {

        long txBytes = 0;
        long rxBytes = 0;
        try {
            txBytes = android.net.TrafficStats.getTotalTxBytes();
            rxBytes = android.net.TrafficStats.getTotalRxBytes();
        } catch (Exception e) {
            e.printStackTrace();
            rxBytes = TrafficStats.UNSUPPORTED;
            txBytes = TrafficStats.UNSUPPORTED;
        }
        if (txBytes != TrafficStats.UNSUPPORTED && rxBytes != TrafficStats.UNSUPPORTED) {
            long currentTimeStamp = System.currentTimeMillis();
            // A gap of more than 2000 ms since the last sample means the stored counters are
            // stale. This includes the very first call, when lastSampleTime is 0. In that case the
            // sample reports 0 and only sets a new baseline.
            if (currentTimeStamp - lastSampleTime > 2000) {
                Logger.debug(TAG, "getSpeed() : Request to find traffic state first time");
                resetSpeedArray();
                txSpeed = 0;
                rxSpeed = 0;
            } else {
                // Otherwise the speed is the byte difference since the previous sample, not
                // divided by the elapsed time.
                txSpeed = txBytes - lastTxBytes;
                rxSpeed = rxBytes - lastRxBytes;
            }
            long speed = txSpeed + rxSpeed;
            // The counters and time are saved after the push, so the next call diffs against this
            // sample.
            addToSpeedArray(speed);
            lastTxBytes = txBytes;
            lastRxBytes = rxBytes;
            lastSampleTime = currentTimeStamp;

            boolean isUpdate = false;

            // Only the branch matching the current connection type can run. A new maximum updates
            // the static field, its preference and its timestamp before the broadcast goes out.
            if (NetworkMonitorApp.connectionType == NetworkType.WIFI && speed > NetworkMonitorApp.maxSpeedWifi) {
                NetworkMonitorApp.maxSpeedWifi = speed;
                app.savePreference("PREF_MAX_SPEED_WIFI", speed);
                try {
                    NetworkMonitorApp.maxSpeedDates.wifiDate = Calendar.getInstance();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                app.sendBroadcast(new Intent("com.net.monitor.MAX_SPEED_BROADCAST"));
                isUpdate = true;
            } else if (NetworkMonitorApp.connectionType == NetworkType.MOBILE && speed > NetworkMonitorApp.maxSpeedMobile) {
                NetworkMonitorApp.maxSpeedMobile = speed;
                app.savePreference("PREF_MAX_SPEED_MOBILE", speed);
                try {
                    NetworkMonitorApp.maxSpeedDates.mobileDate = Calendar.getInstance();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                app.sendBroadcast(new Intent("com.net.monitor.MAX_SPEED_BROADCAST"));
                isUpdate = true;
            } else if (NetworkMonitorApp.connectionType == NetworkType.BLUETOOTH && speed > NetworkMonitorApp.maxSpeedBluetooth) {
                NetworkMonitorApp.maxSpeedBluetooth = speed;
                app.savePreference("PREF_MAX_SPEED_BLUETOOTH", speed);
                try {
                    NetworkMonitorApp.maxSpeedDates.bluetoothDate = Calendar.getInstance();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                app.sendBroadcast(new Intent("com.net.monitor.MAX_SPEED_BROADCAST"));
                isUpdate = true;
            }

            // The dates are saved once as JSON after whichever branch changed them.
            if (isUpdate) {
                try {
                    app.savePreference("PREF_MAX_SPEED_DATES", new Gson().toJson(NetworkMonitorApp.maxSpeedDates));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } else {
            Logger.error(TAG, "getSpeed() : TrafficStats.UNSUPPORTED");
            txSpeed = 0;
            rxSpeed = 0;
        }
    }

    public synchronized String formatSpeed(long bytes) {
        String retValue = "";

        // A speedUnit of -1 means no unit was chosen. The platform formatter then gives a
        // localized size, and any "KB", "kB", "MB", "GB" or "TB" suffix is shortened to its first
        // letter.
        if (NetworkMonitorApp.speedUnit == -1) {// if speedUnit is not set by app, default format should be used
            // respect application language.
            retValue = Formatter.formatFileSize(NetworkMonitorApp.getAppContext(), bytes);
            // remove B for creating short signs like 320.5K , 5.6M ,
            // 12G and so on
            if (retValue.endsWith("KB") || retValue.endsWith("kB")) {
                retValue = retValue.replace("KB", "K").replace("kB", "K");
            } else if (retValue.endsWith("MB")) {
                retValue = retValue.replace("MB", "M");
            } else if (retValue.endsWith("GB")) {
                retValue = retValue.replace("GB", "G");
            } else if (retValue.endsWith("TB")) {
                retValue = retValue.replace("TB", "T");
            }

        } else {// use the speed unit chosen by the user: byte, kilobyte,
            // etc.
            retValue = formatBytesByUnit(bytes);
        }

        return retValue;
    }

    /**
     * Units 1 to 4 mean B, K, M and G. For M and G the first /1024 is long division, so any
     * remainder below 1024 bytes is dropped before the float division. Fewer decimals are shown as
     * the value grows: in K, 512 bytes gives "0.50K", 5120 gives "5.0K" and 153600 gives "150K".
     * String.format uses the default locale, so the decimal separator may be a comma.
     */
    private String formatBytesByUnit(long bytes) {
        String retValue = "";
        String unit = "";
        float formattedValue = 0;
        if (NetworkMonitorApp.speedUnit == 1) {
            retValue = bytes + "B";
        } else {
            if (NetworkMonitorApp.speedUnit == 2) {
                formattedValue = bytes / (float) 1024;
                unit = "K";
            } else if (NetworkMonitorApp.speedUnit == 3) {
                formattedValue = bytes / 1024 / (float) 1024;
                unit = "M";
            } else if (NetworkMonitorApp.speedUnit == 4) {
                formattedValue = bytes / 1024 / (float) 1024 / 1024;
                unit = "G";
            }
            String formatString = "";
            if (formattedValue < 1) {
                formatString = String.format("%.2f", formattedValue);
            } else if (formattedValue < 10) {
                formatString = String.format("%.1f", formattedValue);
            } else if (formattedValue < 100) {
                formatString = String.format("%.0f", formattedValue);
            } else {
                formatString = String.format("%.0f", formattedValue);
            }
            retValue = formatString + unit;

        }

        return retValue;

    }

    public enum NetworkType {
        NOT_CONNECTED, MOBILE, WIFI, BLUETOOTH, UNKNOWN
    }

    /**
     * Shifts every entry one place toward the end, dropping the last one, and stores the new value
     * in KiB at index 0; for example, 2048 bytes becomes 2.0. Negative values, such as those
     * produced when a counter goes down, are not stored.
     */
    public synchronized void addToSpeedArray(long network_speed) {
        try {
            if (speedArray != null && speedArray.length > 0 && network_speed >= 0) {
                System.arraycopy(speedArray, 0, speedArray, 1, speedArray.length - 1);
                speedArray[0] = network_speed / 1024.0;

            } else {
                Logger.debug(TAG, "addToNetworkSpeedArr() : networkSpeedArray = "
                        + (speedArray == null ? speedArray : speedArray.length));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
