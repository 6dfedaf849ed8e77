/*
 * Static helpers that read the active network from the system connectivity service, check
 * battery-optimization, overlay and usage-stats permissions, open the matching system settings
 * screens, start the monitor service, and launch share and store intents. Most methods reach the
 * system through NetworkMonitorApp.getAppContext(), so they need the application's onCreate to
 * have run first. The receivers call getConnectionType and isNetworkAvailable to refresh
 * NetworkMonitorApp's static state, then call startMonitorService, whose choice of start method
 * reads that same state. The launchers for settings screens catch any exception and only print it.
 */
package app.monitor;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import app.logging.Logger;

import com.application.NetworkMonitorApp;
import com.application.NetworkMonitorService;
import com.net.monitor.R;
import com.net.stats.usage2.NetworkStatsHelper;

import java.util.concurrent.TimeUnit;

public class NetworkUtils
{
    private static final String LOG_TAG = NetworkUtils.class.getName();

    /**
     * Builds a display label for the active network: "Not Connected" when there is none, otherwise
     * "WIFI", "Bluetooth", or "Mobile " with a radio subtype such as "Mobile (EDGE)". Any other
     * network type stays "Unknown". Every label except "Not Connected" is also sent to analytics,
     * because that case returns before the tracking call.
     */
    public static String getConnectionLabel()
    {
        String dataConnType = "Unknown";

        ConnectivityManager cm =
                (ConnectivityManager) NetworkMonitorApp.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork == null)
        {
            return "Not Connected";
        }
        else if (ConnectivityManager.TYPE_WIFI == activeNetwork.getType())
            dataConnType = "WIFI";
        else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE)
        {
            // The trailing space separates the subtype, so a mobile subtype not matched below,
            // such as LTE, leaves the label as "Mobile " with the space still on it.
            dataConnType = "Mobile ";
            if (activeNetwork.getSubtype() == TelephonyManager.NETWORK_TYPE_CDMA)
            {
                dataConnType += "(" + "CDMA" + ")";
            }
            else if (activeNetwork.getSubtype() == TelephonyManager.NETWORK_TYPE_EDGE)
            {
                dataConnType += "(" + "EDGE" + ")";
            }
            else if (activeNetwork.getSubtype() == TelephonyManager.NETWORK_TYPE_GPRS)
            {
                dataConnType += "(" + "GPRS" + ")";
            }
            else if (activeNetwork.getSubtype() == TelephonyManager.NETWORK_TYPE_HSDPA)
            {
                dataConnType += "(" + "HSDPA" + ")";
            }
            else if (activeNetwork.getSubtype() == TelephonyManager.NETWORK_TYPE_HSPA)
            {
                dataConnType += "(" + "HSPA" + ")";
            }
            else if (activeNetwork.getSubtype() == TelephonyManager.NETWORK_TYPE_HSUPA)
            {
                dataConnType += "(" + "HSUPA" + ")";
            }
        }
        else if (ConnectivityManager.TYPE_BLUETOOTH == activeNetwork.getType())
            dataConnType = "Bluetooth";

        AnalyticsManager.Instance.trackCategory("Internet Connection Type="+dataConnType);

        return dataConnType;
    }

    /**
     * Maps the active network to NetworkUtility.NetworkType without subtype detail or analytics.
     * No active network gives NOT_CONNECTED, and any type other than wifi, mobile or bluetooth
     * gives UNKNOWN.
     */
    public static NetworkUtility.NetworkType getConnectionType()
    {
        NetworkUtility.NetworkType connectionType = NetworkUtility.NetworkType.UNKNOWN;

        ConnectivityManager cm =
                (ConnectivityManager) NetworkMonitorApp.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork == null)
        {
            connectionType = NetworkUtility.NetworkType.NOT_CONNECTED;
        }
        else if (ConnectivityManager.TYPE_WIFI == activeNetwork.getType())
            connectionType = NetworkUtility.NetworkType.WIFI;
        else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE)
        {
            connectionType = NetworkUtility.NetworkType.MOBILE;
        }
        else if (ConnectivityManager.TYPE_BLUETOOTH == activeNetwork.getType())
            connectionType = NetworkUtility.NetworkType.BLUETOOTH;

        return connectionType;
    }

    /**
     * Opens the system prompt asking to exempt this package from battery optimization, and the
     * package: URI names which app the request is for. The annotation does not check the version
     * at run time, so callers decide when this runs. A failure, such as no handler for the action,
     * is printed rather than thrown.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static void requestIgnoreBatteryOptimizations(Activity activity)
    {
        try
        {
            Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + activity.getPackageName()));
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports whether this package is exempt from battery optimization. Below API 23, where that
     * setting does not exist, it returns true. startMonitorService uses it to decide whether a
     * plain service start is attempted.
     */
    public static boolean isIgnoringBatteryOptimizations()
    {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            String packageName = NetworkMonitorApp.getAppContext().getPackageName();
            PowerManager pm = (PowerManager)NetworkMonitorApp.getAppContext().getSystemService(Context.POWER_SERVICE);
            result = pm.isIgnoringBatteryOptimizations(packageName);
        }
        return result;
    }

    /**
     * Opens the overlay-permission screen for this package with request code 10002, so the
     * activity's onActivityResult sees that code when the user returns.
     */
    public static void requestOverlayPermission(Activity activity)
    {
        try
        {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
            intent.setData(Uri.parse("package:" + activity.getPackageName()));
            activity.startActivityForResult(intent, 10002);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Opens a share chooser with a plain-text subject and message built from the app_name string
     * and a store link that contains this package name, then logs the click to analytics. A null
     * activity is logged and nothing else happens.
     */
    public static void shareApp(Activity activity)
    {
        String methodName = "shareIntent()";

        if (activity == null)
        {
            Logger.error(LOG_TAG, methodName + " : Activity is null");
            return;
        }

        String shareApp = "Checkout " + activity.getString(R.string.app_name)
                + " for your phone to monitor live internet speed over all the screen while using other apps as well."
                + " Download it from https://play.google.com/store/apps/details?id="+activity.getPackageName();
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_SUBJECT,"Checkout " + activity.getString(R.string.app_name) + " on Play Store");
        share.putExtra(Intent.EXTRA_TEXT, shareApp);
        activity.startActivity(Intent.createChooser(share, "Share this app via"));

        AnalyticsManager.Instance.trackCategory("App Share Clicked");
    }

    /**
     * True only when the service preference and notification updates are both on, and either a
     * network is available or the view is hidden. Example: service enabled, notifications on, view
     * visible and no network gives false.
     */
    private static boolean isServiceAllowed()
    {
        return NetworkMonitorApp.serviceEnabled
                && NetworkMonitorApp.notificationUpdate
                && (NetworkMonitorApp.networkAvailable || !NetworkMonitorApp.viewVisible);
    }

    /**
     * On API 26 and above, a foreground start is used when isServiceAllowed passes. Otherwise a
     * plain start is tried only if the app is exempt from battery optimization, and when neither
     * condition holds nothing is started. Below API 26 the service is always started plainly.
     */
    public static void startMonitorService(Context context)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            if (isServiceAllowed())
            {
                context.startForegroundService(new Intent(context, NetworkMonitorService.class));
            }
            else if(isIgnoringBatteryOptimizations())
            {
                context.startService(new Intent(context, NetworkMonitorService.class));
            }
        }
        else
        {
            context.startService(new Intent(context, NetworkMonitorService.class));
        }
    }

    /**
     * Opens the notification-listener settings by action string, and any failure is printed.
     */
    public static void openNotificationListenerSettings(Activity activity)
    {
        try
        {
            Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
            activity.startActivity(intent);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * True whenever the connectivity service reports an active network, whatever its type.
     */
    public static boolean isNetworkAvailable(Context mContext)
    {
        ConnectivityManager mConnectivityManager =
                (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();

        return (mNetworkInfo != null);
    }

    /**
     * mode starts as MODE_IGNORED, so when NetworkStatsHelper reports no support the result is
     * false without querying AppOpsManager. Otherwise only MODE_ALLOWED for this uid and package
     * counts, so MODE_DEFAULT also returns false.
     */
    public static boolean hasUsageStatsPermission()
    {
        int mode = AppOpsManager.MODE_IGNORED;

        if(NetworkStatsHelper.Instance.isSupported())
        {
            AppOpsManager appOps = (AppOpsManager) NetworkMonitorApp.getAppContext().getSystemService(Context.APP_OPS_SERVICE);
            mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(),
                    NetworkMonitorApp.getAppContext().getPackageName());
        }
        return (mode == AppOpsManager.MODE_ALLOWED);
    }

    /**
     * Opens this package's store page with a view intent and then logs the click. A null activity
     * is logged and nothing else happens.
     */
    public static void rateApp(Activity activity)
    {
        String methodName = "rateApp()";

        if (activity == null)
        {
            Logger.error(LOG_TAG, methodName + " : Activity is null");
            return;
        }

        Intent marketIntent = new Intent(Intent.ACTION_VIEW);
        marketIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName()));
        activity.startActivity(marketIntent);

        AnalyticsManager.Instance.trackCategory("Rate the App Clicked");
    }

    /**
     * Below API 23 drawing overlays needs no runtime grant, so true is returned without asking
     * Settings.
     */
    public static boolean canDrawOverlays(Context context)
    {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
    }

    /**
     * Turns a millisecond duration into text made of days, hours and minutes, singular when a
     * count is 1 and each part followed by a space. Zero parts and seconds are left out, negative
     * input gives null, and anything under one minute gives an empty string. Example: 90,061,000
     * ms is 1 day, 1 hour, 1 minute and 1 second, which yields "1 Day 1 Hour 1 Minute ".
     */
    public static String formatDuration(long milliseconds)
    {
        if (milliseconds < 0)
        {
            return null;
        }
        int numOfDays = (int) TimeUnit.MILLISECONDS.toDays(milliseconds);
        // Each part subtracts the whole larger units already counted. For 7,500,000 ms, toHours is
        // 2 and toMinutes is 125, so hours is 2 and minutes is 125 - 120 = 5, giving "2 Hours 5
        // Minutes ".
        int hours = (int) (TimeUnit.MILLISECONDS.toHours(milliseconds) - (numOfDays * 24));
        long minutes = TimeUnit.MILLISECONDS.toMinutes(milliseconds) - (TimeUnit.MILLISECONDS.toHours(milliseconds) * 60);
        long seconds = TimeUnit.MILLISECONDS.toSeconds(milliseconds) - (TimeUnit.MILLISECONDS.toMinutes(milliseconds) * 60);

        String days =  (numOfDays) + " Day ";
        String hour = (hours) + " Hour ";
        if(numOfDays>1)
        {
            days =  (numOfDays) + " Days ";
        }
        if(hours>1)
        {
            hour = (hours) + " Hours ";
        }
        StringBuffer result = new StringBuffer();
        if (numOfDays > 0)
        {
            result.append(days);
        }
        if (hours > 0)
        {
            result.append(hour);
        }
        if (minutes > 0)
        {
            String minuteText;
            if (minutes > 1)
            {
                minuteText = (TimeUnit.MILLISECONDS.toMinutes(milliseconds) - (TimeUnit.MILLISECONDS.toHours(milliseconds) * 60)) + " Minutes ";
            }
            else
            {
                minuteText = (TimeUnit.MILLISECONDS.toMinutes(milliseconds) - (TimeUnit.MILLISECONDS.toHours(milliseconds) * 60)) + " Minute ";
            }
            result.append(minuteText);
        }

        // Each call also reports the result to analytics under an ads-disabled label.
        AnalyticsManager.Instance.trackCategory("Ads Disabled For " + result.toString());

        Logger.debug(LOG_TAG, "getDurationBreakdown() for milliseconds " + milliseconds + " is " + result);

        return result.toString();
    }

    /**
     * Tries the store app's publisher search first. If no activity handles the market: scheme, it
     * falls back to the web page for the same publisher. The click is logged after either path.
     */
    public static void openOtherApps(Activity activity)
    {
        String methodName = "rateApp()";

        if (activity == null)
        {
            Logger.error(LOG_TAG, methodName + " : Activity is null");
            return;
        }

        try
        {
            activity.startActivity(new Intent(
                    Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:examplepublisher")));
        }
        catch (ActivityNotFoundException anfe)
        {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/developer?id=examplepublisher")));
        }

        AnalyticsManager.Instance.trackCategory("Our Other Apps Clicked");

    }

    /**
     * Opens usage-access settings with the caller's request code so the result comes back to that
     * activity, where hasUsageStatsPermission can check the grant again.
     */
    public static void requestUsageAccess(Activity activity, int reqCode)
    {
        try
        {
            Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
            activity.startActivityForResult(intent, reqCode);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

}
