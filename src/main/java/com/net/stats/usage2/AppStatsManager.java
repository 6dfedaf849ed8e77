/*
 * Builds a per-app list of network traffic between two timestamps, split into Wi-Fi and mobile.
 * getAppUsage asks the platform NetworkStatsManager for one summary per network type and sums its
 * buckets by UID in getTrafficByUid. It then joins those totals with the cached map of installed
 * apps that hold the INTERNET permission. Traffic of four fixed UIDs that are not ordinary apps is
 * queried UID by UID in getSpecialAppUsage and appended. The whole list is then sorted by total
 * bytes, largest first, and both caches live in fields for the life of the singleton.
 */
package com.net.stats.usage2;

import android.Manifest;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Process;

import app.logging.Logger;
import com.application.NetworkMonitorApp;
import com.net.stats.model.AppInfo;
import com.net.stats.model.AppUsage;
import com.net.stats.model.TrafficSummary;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public enum AppStatsManager {

    Instance;

    /**
     * Built lazily by getPseudoApps and reused afterwards; holds one entry per special UID, in the
     * order they are queried.
     */
    private List<AppInfo> pseudoApps;
    /**
     * Cache for getInstalledApps, keyed by UID; filled once and never rebuilt, so apps installed
     * later are not seen.
     */
    private Map<Integer, AppInfo> appInfos;

    /**
     * Stays null below API 23; every query method checks isSupported before touching it.
     */
    private NetworkStatsManager networkStatsManager = null;


    /**
     * Runs once, when Instance is first used, and borrows the manager that NetworkStatsHelper
     * obtained from the system service.
     */
    AppStatsManager() {
        if (NetworkStatsHelper.Instance.isSupported()) {
            networkStatsManager = NetworkStatsHelper.Instance.getNetworkStatsManager();
        }
    }

    /**
     * Returns one NetworkStats cursor over all UIDs for the given network type, passing a null
     * subscriber ID. Returns null if stats are unsupported or the query throws. The caller must
     * close the cursor.
     */
    private synchronized NetworkStats querySummary(NetworkType type, Long start, Long end) {
        NetworkStats result = null;

        if (NetworkStatsHelper.Instance.isSupported()) {
            try {
                result = networkStatsManager.querySummary(type.getType(), null, start, end);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    private List<AppInfo> getPseudoApps() {
        if (pseudoApps != null) {
            return pseudoApps;
        }

        // Removed apps, tethering, the system UID and UID 0, named by getSpecialAppName.
        int[] ids = {NetworkStats.Bucket.UID_REMOVED, NetworkStats.Bucket.UID_TETHERING, Process.SYSTEM_UID, 0 /* ROOT */};

        pseudoApps = new ArrayList<>(ids.length);

        for (int i = 0; i < ids.length; i++) {
            AppInfo info = new AppInfo();
            info.uid = ids[i];
            info.label = getSpecialAppName(info.uid);
            pseudoApps.add(info);
        }
        return pseudoApps;
    }

    /**
     * Returns null if stats are unsupported or either per-network query fails. Otherwise it
     * returns one entry per installed app with any traffic, other than the system UID, followed by
     * the special UIDs, in descending order of total bytes.
     */
    public List<AppUsage> getAppUsage(Long start, Long end) {
        if (!NetworkStatsHelper.Instance.isSupported()) {
            return null;
        }

        // WIFI

        Map<Integer, TrafficSummary> networkStatsWifi = getTrafficByUid(NetworkType.WIFI, start, end);

        // MOBILE

        Map<Integer, TrafficSummary> networkStatsMobile = getTrafficByUid(NetworkType.MOBILE, start, end);

        Logger.debug("AppsStatsManager", "networkStatsWifi = " +
                     networkStatsWifi);
        Logger.debug("AppsStatsManager", "networkStatsMobile = " +
                     networkStatsMobile);

        // Both maps are needed before merging, so a failure on one network yields null for the
        // whole result.
        if (networkStatsWifi == null || networkStatsMobile == null) {
            return null;
        }

        // FUSE WIFI and MOBILE

        Map<Integer, AppInfo> appInfos = getInstalledApps();
        List<AppUsage> appsUsage = new ArrayList<>(appInfos.size());

        // Only installed UIDs are visited, so traffic from a UID missing from that map is not
        // listed unless it is one of the special UIDs queried below.
        for (Integer uid : appInfos.keySet()) {
            TrafficSummary wifi = networkStatsWifi.get(uid);
            TrafficSummary mobile = networkStatsMobile.get(uid);

            // Either side may be null, so the sort and any consumer must accept a null wifi or
            // mobile. The system UID's traffic is listed once, by the System Apps entry below.
            if ((wifi == null && mobile == null) || uid == Process.SYSTEM_UID) {
                continue;
            }

            AppUsage app = new AppUsage();
            app.wifi = wifi;
            app.mobile = mobile;
            app.info = appInfos.get(uid);
            appsUsage.add(app);
        }

        // Special apps
        List<AppUsage> pseudoApps = getSpecialAppUsage(start, end);
        // getSpecialAppUsage returns null only when stats are unsupported, which was already ruled
        // out at the top.
        appsUsage.addAll(pseudoApps);

        sortByTotalBytes(appsUsage);

        return appsUsage;
    }

    /**
     * @return map of all installed apps with internet permission
     * key : uid
     * value : AppInfo
     */
    public Map<Integer, AppInfo> getInstalledApps() {
        // After the first call the cached map is returned, so the package scan below runs once.
        if (appInfos != null) {
            return appInfos;
        }

        PackageManager packageManager = NetworkMonitorApp.getAppContext()
                                                         .getPackageManager();

        List<PackageInfo> packages = packageManager.getInstalledPackages(PackageManager.GET_META_DATA);
        appInfos = new HashMap<>(packages.size());


        for (PackageInfo packageInfo : packages) {
            if (packageManager.checkPermission(Manifest.permission.INTERNET, packageInfo.packageName) == PackageManager.PERMISSION_DENIED) {
                continue;
            }

            ApplicationInfo appinfo = null;

            try {
                appinfo = packageManager.getApplicationInfo(packageInfo.packageName, PackageManager.GET_META_DATA);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            // A NameNotFoundException leaves appinfo null, so a package that vanished during the
            // scan is skipped.
            if (appinfo == null) {
                continue;
            }

            // app's name
            CharSequence cs = packageManager.getApplicationLabel(appinfo);

            AppInfo info = new AppInfo();

            // A null label leaves the AppInfo label at its default.
            if (cs != null) {
                info.label = cs.toString();
            }

            info.packageName = packageInfo.packageName;
            info.uid = packageInfo.applicationInfo.uid;

            // Keyed by UID, so packages that share a UID overwrite each other: if two packages
            // both have UID 10123, only the one listed later stays.
            appInfos.put(info.uid, info);
        }

        return appInfos;
    }

    /**
     * Queries each special UID separately, mobile first and then Wi-Fi, and totals every bucket of
     * each cursor. A TrafficSummary is created only when a cursor has at least one bucket, so a
     * network with none stays null instead of zero. An entry is added only if at least one network
     * produced a summary.
     */
    private synchronized List<AppUsage> getSpecialAppUsage(Long start, Long end) {
        if (!NetworkStatsHelper.Instance.isSupported()) {
            return null;
        }

        List<AppInfo> pseudoApps = getPseudoApps();
        List<AppUsage> result = new ArrayList<>(pseudoApps.size());
        // One Bucket is reused for every cursor; getNextBucket overwrites its fields, so each
        // value is added to the totals before the next read.
        NetworkStats.Bucket bucket = new NetworkStats.Bucket();

        for (int appIndex = 0; appIndex < pseudoApps.size(); appIndex++) {
            // Query wifi and mobile summaries for each special app
            AppUsage app = new AppUsage();
            app.info = pseudoApps.get(appIndex);
            int uid = pseudoApps.get(appIndex).uid;

            NetworkStats statsMobile = queryUidDetails(NetworkType.MOBILE, start, end, uid);
            if (statsMobile != null) {
                // Calculate total up and down bytes for the special app
                TrafficSummary aggregatedMobile = null;

                while (statsMobile.hasNextBucket()) {

                    // Create aggregation container for the app
                    if (aggregatedMobile == null) {
                        aggregatedMobile = new TrafficSummary();
                    }
                    statsMobile.getNextBucket(bucket);
                    // Example: two mobile buckets with 100 and 250 transmitted bytes give upBytes
                    // 350.
                    aggregatedMobile.upBytes += bucket.getTxBytes();
                    aggregatedMobile.downBytes += bucket.getRxBytes();
                }
                statsMobile.close();

                app.mobile = aggregatedMobile;
            }

            NetworkStats statsWifi = queryUidDetails(NetworkType.WIFI, start, end, uid);
            if (statsWifi != null) {
                // Calculate total up and down bytes for the special app
                TrafficSummary aggregatedWifi = null;

                while (statsWifi.hasNextBucket()) {

                    // Create aggregation container for the app
                    if (aggregatedWifi == null) {
                        aggregatedWifi = new TrafficSummary();
                    }
                    statsWifi.getNextBucket(bucket);
                    aggregatedWifi.upBytes += bucket.getTxBytes();
                    aggregatedWifi.downBytes += bucket.getRxBytes();
                }
                statsWifi.close();

                app.wifi = aggregatedWifi;
            }

            if (app.wifi != null || app.mobile != null) {
                result.add(app);
            }
        }

        return result;
    }

    /**
     * Sorts in place, descending by total bytes, and a missing network counts as zero. Example:
     * left with mobile 300 and no Wi-Fi against right with Wi-Fi 500 returns 1, so right comes
     * first.
     */
    private void sortByTotalBytes(List<AppUsage> usages) {
        Collections.sort(usages, new Comparator<AppUsage>() {

            @Override
            public int compare(AppUsage left, AppUsage right) {
                long one = 0;
                if (left.mobile != null) {
                    one += left.mobile.upBytes;
                    one += left.mobile.downBytes;
                }
                if (left.wifi != null) {
                    one += left.wifi.upBytes;
                    one += left.wifi.downBytes;
                }

                long two = 0;
                if (right.mobile != null) {
                    two += right.mobile.upBytes;
                    two += right.mobile.downBytes;
                }
                if (right.wifi != null) {
                    two += right.wifi.upBytes;
                    two += right.wifi.downBytes;
                }

                if (one > two) {
                    return -1;
                } else if (one < two) {
                    return 1;
                } else {
                    return 0;
                }
            }
        });
    }

    /**
     * Totals transmitted and received bytes per UID across every bucket of one summary query.
     * Returns null if stats are unsupported or the query fails. The map can also hold UIDs absent
     * from the installed-app map.
     */
    private Map<Integer, TrafficSummary> getTrafficByUid(NetworkType type, Long start, Long end) {
        if (!NetworkStatsHelper.Instance.isSupported()) {
            return null;
        }

        NetworkStats networkStats = querySummary(type, start, end);
        if (networkStats == null) {
            // Query failed
            return null;
        }

        // Sized from the installed-app count, which builds that cache here if it does not exist
        // yet.
        Map<Integer, TrafficSummary> usages = new HashMap<>(getInstalledApps().size());
        NetworkStats.Bucket bucket = new NetworkStats.Bucket();


        // Sum up the traffic per UID
        while (networkStats.hasNextBucket()) {

            // Let us get the network Stats into Bucket
            networkStats.getNextBucket(bucket);

            // Example: two buckets for UID 10050 with 40 and 60 received bytes leave downBytes 100
            // under that key.
            TrafficSummary usage = usages.get(bucket.getUid());
            if (usage == null) {
                usage = new TrafficSummary();
                usages.put(bucket.getUid(), usage);
            }

            usage.upBytes += bucket.getTxBytes();
            usage.downBytes += bucket.getRxBytes();
        }
        networkStats.close();
        return usages;
    }

    /**
     * Returns a cursor over the buckets of one UID on one network type, or null if stats are
     * unsupported or the query throws; the caller closes it.
     */
    private synchronized NetworkStats queryUidDetails(NetworkType type, Long start, Long end, int uid) {
        NetworkStats result = null;
        if (!NetworkStatsHelper.Instance.isSupported()) {
            return result;
        }

        try {
            result = networkStatsManager.queryDetailsForUid(type.getType(), null, start, end, uid);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Any UID other than the four special ones gets an empty name.
     */
    private String getSpecialAppName(int uid) {
        return NetworkStats.Bucket.UID_REMOVED == uid ? "Removed Apps" : NetworkStats.Bucket.UID_TETHERING == uid ? "Tethering" : Process.SYSTEM_UID == uid ? "System Apps" : 0 == uid ? "Root" : "";
    }
}
