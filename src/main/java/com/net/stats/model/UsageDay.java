/*
 * Groups the stats rows of one date; the date may be null.
 */
package com.net.stats.model;

import java.util.Calendar;
import java.util.List;

public class UsageDay {
    public Calendar date;
    public List<StatsItem> items;

    public boolean isDateMissing() {
        return date == null;
    }
}
