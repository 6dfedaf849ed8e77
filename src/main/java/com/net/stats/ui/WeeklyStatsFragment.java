/*
 * Weekly tab: the base paged list with period WEEKLY, "Week" in the sort options and an analytics
 * event on each resume.
 */
package com.net.stats.ui;

import android.os.Bundle;

import app.monitor.AnalyticsManager;
import com.net.stats.usage2.Period;

public class WeeklyStatsFragment extends BaseStatsFragment {
    public WeeklyStatsFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set in onCreate so the adapter, built later in onViewCreated, gets WEEKLY.
        period = Period.WEEKLY;
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsManager.Instance.trackCategory("Weekly stats selected");
    }

    @Override
    protected String periodLabel() {
        return "Week";
    }
}
