/*
 * Yearly tab: the base paged list with period YEARLY, "Year" in the sort options and an analytics
 * event on each resume.
 */
package com.net.stats.ui;

import android.os.Bundle;

import app.monitor.AnalyticsManager;
import com.net.stats.usage2.Period;

public class YearlyStatsFragment extends BaseStatsFragment {

    public YearlyStatsFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set in onCreate so the adapter, built later in onViewCreated, gets YEARLY.
        period = Period.YEARLY;
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsManager.Instance.trackCategory("Yearly stats selected");
    }

    @Override
    protected String periodLabel() {
        return "Year";
    }
}
