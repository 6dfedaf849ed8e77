/*
 * Answers device-wide traffic questions for Wi-Fi and mobile through the platform
 * NetworkStatsManager, fetched once from the system service on API 23 and later. queryPeriods
 * walks backwards from a date over a fixed number of days, weeks, months or years. It queries each
 * span with queryUsage, which pairs a Wi-Fi total and a mobile total from queryTraffic and
 * queryDeviceSummary. hasUsage reuses the same query starting at the epoch, and
 * removeEmptySummaries trims trailing spans without traffic. It also formats byte counts for
 * display in binary units.
 */
package com.net.stats.usage2;

import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.os.Build;
import android.os.RemoteException;

import app.logging.Logger;
import app.monitor.DateUtils;
import com.application.NetworkMonitorApp;
import com.net.stats.model.StatsItem;
import com.net.stats.model.TrafficSummary;
import com.net.stats.model.UsageDay;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public enum NetworkStatsHelper {

    Instance;

    /**
     * Null below API 23; AppStatsManager reads it through getNetworkStatsManager.
     */
    private NetworkStatsManager networkStatsManager = null;

    NetworkStatsHelper() {
        if (isSupported()) {
            networkStatsManager = (NetworkStatsManager) NetworkMonitorApp.getAppContext()
                                                                         .getSystemService(Context.NETWORK_STATS_SERVICE);
        }
    }

    /**
     * Aligns [date] to that period starting time and returns it.
     */
    private long alignToPeriodStart(Calendar date, Period period) {
        // TOTAL and CUSTOM have no case, so they return 0, the epoch, and leave date as it is.
        long result = 0;
        switch (period) {
            case DAILY:
                DateUtils.Instance.setStartOfDay(date);
                result = date.getTimeInMillis();
                break;
            case WEEKLY:
                DateUtils.Instance.setStartOfWeek(date, true);
                result = date.getTimeInMillis();
                break;
            case MONTHLY:
                DateUtils.Instance.setStartOfMonth(date, true);
                result = date.getTimeInMillis();
                break;
            case YEARLY:
                DateUtils.Instance.setStartOfYear(date, true);
                result = date.getTimeInMillis();
                break;
        }

        return result;
    }

    /**
     * Moves [date] back according to [period].
     */
    private void advancePeriod(Calendar date, Period period) {
        // CUSTOM has no case and leaves date unchanged. TOTAL steps back twenty years, which only
        // affects the hasUsage check after its single query.
        switch (period) {
            case DAILY:
                DateUtils.Instance.minusDays(date, 1);
                break;
            case WEEKLY:
                DateUtils.Instance.getPreviousWeek(date, 1, true);
                break;
            case MONTHLY:
                DateUtils.Instance.getPreviousMonth(date, 1, true);
                break;
            case YEARLY:
                DateUtils.Instance.getPreviousYear(date, 1, true);
                break;
            case TOTAL:
                DateUtils.Instance.getPreviousYear(date, 20, true);
                break;
        }
    }

    /**
     * Mutates the caller's Calendar, which on return sits one period before the oldest span
     * queried. Example for DAILY starting on a Wednesday: 20 spans are queried, newest first, each
     * ending at the end of its day, and date ends 20 days earlier, on a Thursday.
     */
    public synchronized UsageDay queryPeriods(Calendar date, Period period) {
        if (!isSupported()) {
            return null;
        }

        int periods = getPeriodCount(period);

        List<StatsItem> summaries = new ArrayList<>(periods);

        for (int i = 0; i < periods; i++) {
            // Set the time for the last moment in a day
            DateUtils.Instance.setEndOfDay(date);
            Long end = date.getTimeInMillis();
            // Set date at the beginning of the period
            Long start = alignToPeriodStart(date, period);
            // Get usage and add it to the collection
            StatsItem summary = queryUsage(start, end, (Calendar) date.clone());
            // Each item holds a clone of date, so the later steps back do not change dates already
            // stored.
            summaries.add(summary);
            // Advance to the previous time period
            advancePeriod(date, period);
        }

        UsageDay usageDay = null;

        // Get last used date only when there is at least one summary
        if (summaries.size() > 0) {
            usageDay = new UsageDay();
            usageDay.items = summaries;
            // Kept only if there is traffic up to the end of the moved date, that is, in the next
            // period not yet queried or older.
            usageDay.date = Instance.hasUsage(date) ? date : null;
        } else {
            // There is no summary because no days were queried
            usageDay.date = null;
        }

        // Trims trailing spans, the oldest ones, that had no traffic.
        removeEmptySummaries(usageDay);

        return usageDay;
    }

    public NetworkStatsManager getNetworkStatsManager() {
        return networkStatsManager;
    }

    /**
     * API 23 (M) is the level where NetworkStatsManager became available.
     */
    public boolean isSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * Picks the largest binary unit not above the value and prints two decimals using the default
     * locale. Example: 1536 bytes gives 1.5, shown as 1.50 KB. Values under 1024, including
     * negatives, print as whole bytes.
     */
    private synchronized String formatBytesWithUnit(final long bytes) {
        final double kk = bytes / 1024.0;
        final double mm = kk / 1024;
        final double gg = mm / 1024;
        final double tt = gg / 1024;
        String ret = "";

        if (bytes < 1024) {
            ret = bytes + " Bytes";
        } else if (bytes >= 1024 && bytes < (1024 * 1024)) {
            ret = String.format("%.2f", kk) + " KB";
        } else if (bytes >= (1024 * 1024) && bytes < (1024 * 1024 * 1024)) {
            ret = String.format("%.2f", mm) + " MB";
        } else if (bytes >= (1024 * 1024 * 1024) && bytes < ((long) 1024 * 1024 * 1024 * 1024)) {
            ret = String.format("%.2f", gg) + " GB";
        } else if (bytes >= ((long) 1024 * 1024 * 1024 * 1024)) {
            ret = String.format("%.2f", tt) + " TB";
        }
        return ret;
    }

    /**
     * Public form without a date, so the returned item's date stays null.
     */
    public StatsItem queryUsage(long start, long end) {
        if (!isSupported()) {
            return null;
        }

        return queryUsage(start, end, null);
    }

    /**
     * Number of spans queryPeriods fetches: for example 10 months for MONTHLY, and a single span
     * for both TOTAL and CUSTOM.
     */
    private int getPeriodCount(Period period) {
        int result = 0;

        switch (period) {
            case DAILY:
                result = 20;
                break;
            case WEEKLY:
                result = 20;
                break;
            case MONTHLY:
                result = 10;
                break;
            case YEARLY:
                result = 5;
                break;
            case TOTAL:
            case CUSTOM:
                result = 1;
                break;
        }

        return result;
    }

    /**
     * Starts checking from the last item and removes all trailing items without traffic.
     */
    private void removeEmptySummaries(UsageDay usage) {
        // Return for empty data, and if there are no gaps
        if (usage == null || !usage
            .isDateMissing()) {

            // Reached when usage is null or isDateMissing reports false; items stay untouched.
            return;
        }
        List<StatsItem> summaries = usage.items;

        if (summaries == null) {
            return;
        }

        // Entries are deleted after the scan so removal does not shift indexes still being read.
        // Example: traffic totals 5, 0, 3, 0, 0 lose only the last two.
        List<StatsItem> toDelete = new ArrayList<>(usage.items.size());

        // Walk backwards while the entries have no traffic
        for (int i = (summaries.size() - 1); i >= 0 && !hasTraffic(summaries.get(i).mobile, summaries.get(i).wifi); i--) {
            // Add all successive array entries to a temporary container for deletion
            toDelete.add(summaries.get(i));
        }

        // Delete
        for (StatsItem summary : toDelete) {
            usage.items.remove(summary);
        }
    }

    public synchronized String formatBytes(long bytes) {
        return formatBytesWithUnit(bytes);
    }

    /**
     * Checks for any traffic from the epoch to the end of the given date. The caller's Calendar is
     * not changed.
     */
    public synchronized boolean hasUsage(Calendar date) {
        Calendar calendar = (Calendar) date.clone();
        DateUtils.Instance.setEndOfDay(calendar);
        Long end = calendar.getTimeInMillis();
        Long start = 0L;
        StatsItem usage = queryUsage(start, end, calendar);

        // A failed query on one network leaves that side null, which counts as zero bytes.
        return hasTraffic(usage.mobile, usage.wifi);
    }

    /**
     * True only when the four byte counts sum above zero; both sides null gives false.
     */
    private synchronized boolean hasTraffic(TrafficSummary dataMobile, TrafficSummary dataWifi) {
        long total = 0;
        if (dataMobile != null) {
            total += dataMobile.upBytes;
            total += dataMobile.downBytes;
        }
        if (dataWifi != null) {
            total += dataWifi.upBytes;
            total += dataWifi.downBytes;
        }
        return total > 0;
    }

    /**
     * Always returns an item. A side is null when its query failed or stats are unsupported.
     */
    private synchronized StatsItem queryUsage(Long start, Long end, Calendar date) {
        // Init new usage summary and traffic summaries
        StatsItem usage = new StatsItem();
        TrafficSummary summaryWifi = queryTraffic(start, end, NetworkType.WIFI);
        TrafficSummary summaryMobile = queryTraffic(start, end, NetworkType.MOBILE);

        // Fill usage summary
        usage.wifi = summaryWifi;
        usage.mobile = summaryMobile;
        usage.date = date;

        // Logging
        Logger.debug("StatsManager", "Start Date = " + new Date(start));
        Logger.debug("StatsManager", "End Date = " + new Date(end));

        Logger.debug("StatsManager", "Usage wifi = " + summaryWifi);
        Logger.debug("StatsManager", "Usage mobile = " + summaryMobile);

        return usage;
    }

    /**
     * Copies the device-wide totals of one bucket into a TrafficSummary, or returns null when the
     * query yields no bucket.
     */
    private synchronized TrafficSummary queryTraffic(Long start, Long end, NetworkType networkType) {
        if (!isSupported()) {
            return null;
        }

        TrafficSummary result = null;

        NetworkStats.Bucket data = queryDeviceSummary(networkType.getType(), start, end);

        if (data != null) {
            result = new TrafficSummary();
            result.upBytes = data.getTxBytes();
            result.downBytes = data.getRxBytes();
        }

        return result;
    }

    /**
     * Asks for one device-wide bucket covering start to end, with a null subscriber ID.
     * RemoteException and SecurityException give null, and other exceptions pass to the caller.
     */
    private synchronized NetworkStats.Bucket queryDeviceSummary(int type, Long start, Long end) {
        NetworkStats.Bucket result = null;

        if (!isSupported()) {
            return result;
        }

        try {
            result = networkStatsManager.querySummaryForDevice(type, null, start, end);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        }

        return result;
    }
}
