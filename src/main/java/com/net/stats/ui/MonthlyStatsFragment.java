/*
 * Monthly tab: the base paged list with period MONTHLY, "Month" in the sort options and an
 * analytics event on each resume.
 */
package com.net.stats.ui;

import android.os.Bundle;

import app.monitor.AnalyticsManager;
import com.net.stats.usage2.Period;

public class MonthlyStatsFragment extends BaseStatsFragment {
    public MonthlyStatsFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set in onCreate so the adapter, built later in onViewCreated, gets MONTHLY.
        period = Period.MONTHLY;
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsManager.Instance.trackCategory("Monthly stats selected");
    }

    @Override
    protected String periodLabel() {
        return "Month";
    }
}
