/*
 * Hosts the six stats tabs behind the usage-access check. Once the view exists,
 * checkUsagePermission either wires the permission layout or builds the pager; the layout's button
 * opens the system usage-access settings and its help view shows a tutorial. When settings return
 * with request code 9012, the permission now granted and the permission layout still visible, the
 * check runs again and builds the pager. Tab fragments are kept in fields and created once.
 */
package com.net.stats.ui;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.monitor.DialogHelper;
import app.monitor.NetworkUtils;
import com.google.android.material.tabs.TabLayout;
import com.net.monitor.NetworkMainActivity;
import com.net.monitor.R;
import com.net.stats.usage.UsagePagerAdapter;

public class StatsParentFragment extends Fragment {

    private ViewPager viewPager;
    private TabLayout tabLayout;
    private Fragment dailyFragment;
    private Fragment weeklyFragment;
    private Fragment monthlyFragment;
    private Fragment yearlyFragment;
    private Fragment totalFragment;
    private Fragment customFragment;
    private NetworkMainActivity activity;

    public StatsParentFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The value of getActivity() must be a NetworkMainActivity, or this cast throws ClassCastException.
        activity = (NetworkMainActivity)getActivity();
        return inflater.inflate(R.layout.fragment_stats_parent, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewPager = getView().findViewById(R.id.viewPager);
        tabLayout = getView().findViewById(R.id.tabsLayout);
        this.checkUsagePermission();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The visibility test stops a second build, since setupPager hides the permission layout.
        if(requestCode == 9012
                && NetworkUtils.hasUsageStatsPermission()
                && getView().findViewById(R.id.permissionLayout).getVisibility() == View.VISIBLE){
            this.checkUsagePermission();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void checkUsagePermission(){
        if(!NetworkUtils.hasUsageStatsPermission()) {
            // In this branch the pager gets no adapter; the views below only get click handlers.
            getView().findViewById(R.id.statsParent).setBackground(null);
            View btn = getView().findViewById(R.id.permissionLayout);
            View howToBtn = getView().findViewById(R.id.statsHowToIV);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // 9012 must match the check in onActivityResult. If no activity handles
                        // the settings action, the exception is printed and nothing else happens.
                        startActivityForResult(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS), 9012);
                    } catch (Exception exception){
                        exception.printStackTrace();
                    }
                }
            });
            howToBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogHelper.Instance.showTutorial(getActivity(), R.drawable.usage_access_gif);
                }
            });
        } else {
            setupPager(viewPager);
        }
    }

    private void setupPager(ViewPager viewPager) {
        try {

            // Hiding this layout is what keeps onActivityResult from building the pager again.
            getView().findViewById(R.id.permissionLayout).setVisibility(View.GONE);

            tabLayout.setupWithViewPager(viewPager);
            // A new adapter is made on each call, on the activity's fragment manager rather than
            // this fragment's child manager; the fields keep the fragments, so a rebuild reuses
            // the same instances.
            UsagePagerAdapter adapter = new UsagePagerAdapter(getActivity().getSupportFragmentManager());

            if (dailyFragment == null) {
                // The Daily tab is the base class itself, with its default period DAILY and the
                // "Date" sort label.
                dailyFragment = new BaseStatsFragment();
            }

            if (customFragment == null) {
                customFragment = new CustomStatsFragment();
            }

            if (weeklyFragment == null) {
                weeklyFragment = new WeeklyStatsFragment();
            }

            if (monthlyFragment == null) {
                monthlyFragment = new MonthlyStatsFragment();
            }

            if (yearlyFragment == null) {
                yearlyFragment = new YearlyStatsFragment();
            }

            if (totalFragment == null) {
                totalFragment = new TotalStatsFragment();
            }

            adapter.addFragment(dailyFragment, "Daily");
            adapter.addFragment(customFragment, "Custom");
            adapter.addFragment(weeklyFragment, "Weekly");
            adapter.addFragment(monthlyFragment, "Monthly");
            adapter.addFragment(yearlyFragment, "Yearly");
            adapter.addFragment(totalFragment, "Total");
            viewPager.setAdapter(adapter);
        } catch (Exception exception){
            // Any exception here only prints its trace, leaving the tabs built as far as they got.
            exception.printStackTrace();
        }
    }
}
