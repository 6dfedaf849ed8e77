/*
 * Pairs an app's info with its Wi-Fi and mobile traffic summaries.
 */
package com.net.stats.model;

public class AppUsage {
    public AppInfo info;
    public TrafficSummary wifi;
    public TrafficSummary mobile;
}
