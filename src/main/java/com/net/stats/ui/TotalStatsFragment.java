/*
 * Total tab: the base paged list with period TOTAL and an analytics event on each resume; the sort
 * options keep the base "Date" label.
 */
package com.net.stats.ui;

import android.os.Bundle;

import app.monitor.AnalyticsManager;
import com.net.stats.usage2.Period;

public class TotalStatsFragment extends BaseStatsFragment {
    public TotalStatsFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        period = Period.TOTAL;
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsManager.Instance.trackCategory("Total stats selected");
    }
}
