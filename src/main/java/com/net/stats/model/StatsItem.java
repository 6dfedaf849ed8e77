/*
 * One row of traffic for a period: Wi-Fi and mobile summaries, a date, and a type marking it as
 * real data or a load-more placeholder.
 */
package com.net.stats.model;

import app.monitor.DateUtils;
import com.net.stats.usage2.Period;

import java.util.Calendar;

public class StatsItem {
    public TrafficSummary wifi;
    public TrafficSummary mobile;
    public Calendar date;
    public String label;
    public ItemType type = ItemType.TYPE_ITEM;

    /**
     * The label is formatted once and cached, so later calls ignore the range passed.
     */
    public String getLabel(Period range) {
        if (label == null) {
            label = DateUtils.Instance.formatPeriod(date, range);
        }
        return label;
    }

    public StatsItem() {
    }

    public StatsItem(ItemType type) {
        this.type = type;
    }
}
