/*
 * Lists per-app network traffic for a time window described by the launching Intent. onCreate
 * reads the extras, then loadUsage queries AppStatsManager on an io thread and, on the main
 * thread, copies the results into usageItems while handing the adapter a separately sorted list.
 * Search filters usageItems by label, the sort dialog re-sorts the adapter's current list in
 * place, and pull-to-refresh disposes any running query, clears the state, resets the order and
 * loads again. The activity is its own Comparator, so every sort reads the shared sortOrder field.
 * Tapping a row fills a detail dialog that is built once and reused.
 */
package com.net.stats;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.ads.AdsManager;
import app.logging.Logger;
import app.monitor.AnalyticsManager;
import app.monitor.DateUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.net.monitor.R;
import com.net.stats.usage2.AppStatsManager;
import com.net.stats.usage2.Period;
import com.net.stats.model.AppSortOrder;
import com.net.stats.model.AppUsage;
import com.net.stats.model.TrafficSummary;
import com.net.stats.usage.AppUsageAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

public class AppsUsageActivity extends com.net.monitor.BaseActivity implements AppUsageAdapter.OnAppClickListener, Comparator<AppUsage> {

    private RecyclerView recyclerView;
    private AppUsageAdapter adapter;

    private ProgressBar progressBar;
    private EditText searchField;
    private SwipeRefreshLayout swipeRefresh;
    private FloatingActionButton sortButton;

    private AlertDialog sortDialog;
    /**
     * Default order, restored by each refresh.
     */
    private AppSortOrder sortOrder = AppSortOrder.TOTAL_DESC;

    /**
     * Unfiltered results; search always filters from this list rather than from what the adapter
     * currently shows.
     */
    private List<AppUsage> usageItems = new ArrayList<>();
    private String subtitle;

    private Period durationType;
    /**
     * Read only when the period is CUSTOM.
     */
    private Long startMillis;
    /**
     * Anchor for the non-custom periods: their window is computed around this moment.
     */
    private Long endMillis;

    /**
     * Handle of the running query, disposed on refresh and in onDestroy.
     */
    private Disposable loadSubscription;

    /**
     * Built on the first row tap and reused for later taps.
     */
    private View detailView;
    private androidx.appcompat.app.AlertDialog detailDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_usage_activity);

        // createEndIntent sets no start extra, so the start defaults to 0 there.
        startMillis = getIntent().getLongExtra("DATE_MILLIS_START", 0);
        endMillis = getIntent().getLongExtra("DATE_MILLIS_END", System.currentTimeMillis());
        // Stays null when the extra is missing, and loadUsage then closes the screen.
        durationType = (Period) getIntent().getSerializableExtra("DURATION_TYPE");
        subtitle = getIntent().getStringExtra("SUBTITLE");

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.apps_usage);
        if (!TextUtils.isEmpty(subtitle)) {
            getSupportActionBar().setSubtitle(subtitle);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        searchField = (EditText) findViewById(R.id.editTextSearch);
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        sortButton = (FloatingActionButton) findViewById(R.id.fabSort);

        setupRecyclerView();

        loadUsage();

        showBannerAd();
        loadInterstitialAd();

        setupSearch();

        setupRefresh();

        setupSortButton();

        AnalyticsManager.Instance.trackCategory("App usage opened");
    }

    protected void setupSortButton() {
        sortButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSortDialog();
            }
        });
    }

    private void loadUsage() {
        // A swipe shows its own spinner, so the progress bar appears only for loads not started by
        // a swipe.
        if (!swipeRefresh.isRefreshing()) {
            progressBar.setVisibility(View.VISIBLE);
        }
        // computeStartTime and computeEndTime switch on durationType, which would throw on null,
        // so the screen closes before any query is made.
        if (durationType == null) {
            Toast.makeText(AppsUsageActivity.this, "Some error occurred", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        loadSubscription = Observable.fromCallable(new Callable<List<AppUsage>>() {
            @Override
            public List<AppUsage> call() {
                // Both ends come from the period type: for DAILY, an end time in the afternoon of
                // a day yields a window from the start to the end of that day as set by DateUtils.
                return AppStatsManager.Instance.getAppUsage(
                        computeStartTime(endMillis, durationType),
                        computeEndTime());
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<List<AppUsage>>() {
                       @Override
                       public void accept(List<AppUsage> usages) {
                           // An empty result adds nothing and keeps the search field hidden; the
                           // spinners stop either way.
                           if (usages != null && usages.size() > 0) {
                               usageItems.addAll(usages);

                               // The adapter gets the sorted result list itself, while usageItems
                               // holds the same items in a separate list for later filtering.
                               updateList(usages);

                               adapter.notifyDataSetChanged();

                               searchField.setVisibility(View.VISIBLE);
                           }
                           progressBar.setVisibility(View.GONE);
                           swipeRefresh.setRefreshing(false);
                       }
                   }, new Consumer<Throwable>() {
                       @Override
                       public void accept(Throwable error) {
                           // A null result comes here, as does a failed query.
                           progressBar.setVisibility(View.GONE);
                           swipeRefresh.setRefreshing(false);
                       }
                   }
                );
    }

    @Override
    protected void onDestroy() {
        // A query still running must not reach the views of this closed screen.
        if (loadSubscription != null) {
            loadSubscription.dispose();
        }
        super.onDestroy();
    }

    private void setupRecyclerView() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        DefaultItemAnimator itemAnimator = new DefaultItemAnimator();
        recyclerView.setItemAnimator(itemAnimator);

        adapter = new AppUsageAdapter(this, usageItems, this);
        recyclerView.setAdapter(adapter);
    }

    private void setupSearch() {
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable e) {
                filterApps(e.toString());
                AnalyticsManager.Instance.trackCategory("Search app in App Usage");
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
        });
    }

    private void setupRefresh() {
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Disposing first keeps an older query from adding its results to the list that is
                // about to be cleared.
                if (loadSubscription != null) {
                    loadSubscription.dispose();
                }
                searchField.setText("");
                searchField.setVisibility(View.GONE);
                usageItems.clear();
                adapter.notifyDataSetChanged();

                // The order goes back to the default before reloading, so fresh results are sorted
                // by total, largest first.
                sortOrder = AppSortOrder.TOTAL_DESC;

                loadUsage();
            }
        });
    }

    private void showSortDialog() {
        String[] items = {
                "Total Descending",
                "Total Ascending",
                "Mobile Descending",
                "Mobile Ascending",
                "Wi-Fi Descending",
                "Wi-Fi Ascending",
                "App Name Descending",
                "App Name Ascending"
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Each label's position is passed to AppSortOrder.fromValue, so the order of this array
        // must match the values of AppSortOrder.
        builder.setSingleChoiceItems(items, sortOrder != null ? sortOrder.getValue() : 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // Choosing the order already active only closes the dialog.
                if (!(sortOrder.getValue() == item)) {
                    sortOrder = AppSortOrder.fromValue(item);
                    // The adapter's list is sorted rather than usageItems, so an active search
                    // filter stays in place.
                    Collections.sort(adapter.getUsages(), AppsUsageActivity.this);
                    adapter.notifyDataSetChanged();
                    AnalyticsManager.Instance.trackCategory("SortBy App " + sortOrder);
                }
                sortDialog.cancel();
            }
        });
        builder.setTitle("Sort by...");
        sortDialog = builder.create();
        sortDialog.show();
    }

    @Override
    public void onAppClick(AppUsage appUsage, Drawable drawable) {
        showDetail(appUsage, drawable);
    }

    private void showDetail(AppUsage usage, Drawable drawable) {
        // The first call inflates the layout, wires the close button and loads the banner ad once;
        // later calls reuse the same view and dialog.
        if (detailView == null || detailDialog == null) {
            androidx.appcompat.app.AlertDialog.Builder builder =
                    new androidx.appcompat.app.AlertDialog.Builder(this);

            detailView = LayoutInflater.from(this).inflate(R.layout.layout_app_usage_detail, null, false);
            builder.setView(detailView);

            detailDialog = builder.create();

            detailView.findViewById(R.id.closeView).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    detailDialog.dismiss();
                }
            });

            AdsManager.Instance.loadSquareBannerAd(AppsUsageActivity.this, (ViewGroup) detailView.findViewById(R.id.bannerAdParent));
        }

        detailDialog.show();

        // Views are looked up and filled on every call because the reused dialog may still show
        // the previously tapped app.
        ImageView appIcon = (ImageView) detailView.findViewById(R.id.appImageRes);
        TextView appName = (TextView) detailView.findViewById(R.id.appNameTV);
        TextView packageName = (TextView) detailView.findViewById(R.id.pkgNameTV);

        TextView typeMobileTotalTV = (TextView) detailView.findViewById(R.id.typeMobileTotalTV);
        TextView mobileUpTV = (TextView) detailView.findViewById(R.id.mobileUpTV);
        TextView mobileDownTV = (TextView) detailView.findViewById(R.id.mobileDownTV);

        TextView typeWifiTotalTV = (TextView) detailView.findViewById(R.id.typeWifiTotalTV);
        TextView wifiUpTV = (TextView) detailView.findViewById(R.id.wifiUpTV);
        TextView wifiDownTV = (TextView) detailView.findViewById(R.id.wifiDownTV);

        // Apps without a package name show their label in that field; the AppUsage object itself
        // is changed.
        if (TextUtils.isEmpty(usage.info.packageName)) {
            usage.info.packageName = usage.info.label;
        }

        appIcon.setImageDrawable(drawable);
        appName.setText(usage.info.label);
        packageName.setText(usage.info.packageName);

        bindUsage(usage.mobile, mobileUpTV, mobileDownTV, typeMobileTotalTV);
        bindUsage(usage.wifi, wifiUpTV, wifiDownTV, typeWifiTotalTV);
    }

    /**
     * A null summary means no traffic on that network, shown as zero bytes.
     */
    private void bindUsage(TrafficSummary traffic, TextView upTV, TextView downTV, TextView totalTV) {
        if (traffic != null) {
            totalTV.setText("Total:" + traffic.getTotalText());
            downTV.setText(traffic.getDownText());
            upTV.setText(traffic.getUpText());
        } else {
            totalTV.setText("Total: 0 Bytes");
            downTV.setText("0 Bytes");
            upTV.setText("0 Bytes");
        }
    }

    @Override
    public int compare(AppUsage o1, AppUsage o2) {
        // A null entry compares as equal to anything and keeps its relative place, since
        // Collections.sort is stable.
        if (o1 == null || o2 == null) return 0;

        boolean byWifi = sortOrder == AppSortOrder.WIFI_DESC || sortOrder == AppSortOrder.WIFI_ASC;
        boolean byMobile = sortOrder == AppSortOrder.MOBILE_DESC || sortOrder == AppSortOrder.MOBILE_ASC;
        boolean byTotal = sortOrder == AppSortOrder.TOTAL_DESC || sortOrder == AppSortOrder.TOTAL_ASC;
        boolean byName = sortOrder == AppSortOrder.NAME_DESC || sortOrder == AppSortOrder.NAME_ASC;

        Long numA = 0L;
        Long numB = 0L;
        if (byWifi) {
            numA = sortOrder == AppSortOrder.WIFI_DESC ? (o1.wifi == null ? 0 : o1.wifi.getTotalBytes()) : (o2.wifi == null ? 0 : o2.wifi.getTotalBytes());
            numB = sortOrder == AppSortOrder.WIFI_DESC ? (o2.wifi == null ? 0 : o2.wifi.getTotalBytes()) : (o1.wifi == null ? 0 : o1.wifi.getTotalBytes());
        } else if (byMobile) {
            numA = sortOrder == AppSortOrder.MOBILE_DESC ? (o1.mobile == null ? 0 : o1.mobile.getTotalBytes()) : (o2.mobile == null ? 0 : o2.mobile.getTotalBytes());
            numB = sortOrder == AppSortOrder.MOBILE_DESC ? (o2.mobile == null ? 0 : o2.mobile.getTotalBytes()) : (o1.mobile == null ? 0 : o1.mobile.getTotalBytes());
        } else if (byTotal) {
            // The total adds mobile and Wi-Fi bytes, counting a missing summary as 0.
            long firstTotal = (o1.mobile == null ? 0 : o1.mobile.getTotalBytes()) + (o1.wifi == null ? 0 : o1.wifi.getTotalBytes());
            long secondTotal = (o2.mobile == null ? 0 : o2.mobile.getTotalBytes()) + (o2.wifi == null ? 0 : o2.wifi.getTotalBytes());
            numA = sortOrder == AppSortOrder.TOTAL_DESC ? firstTotal : secondTotal;
            numB = sortOrder == AppSortOrder.TOTAL_DESC ? secondTotal : firstTotal;

        } else if (byName) {
            return compareByName(o1, o2);
        }

        if (numA > numB) return -1;
        if (numA < numB) return 1;

        // Equal byte counts fall back to the label; outside NAME_DESC that is A to Z, so two apps
        // with 0 bytes are listed alphabetically.
        if (numA.equals(numB)) return compareByName(o1, o2);

        return 0;
    }

    /**
     * Labels are compared ignoring case, NAME_DESC reverses the order, and a missing info or label
     * counts as equal.
     */
    private int compareByName(AppUsage o1, AppUsage o2) {
        if (o1.info != null && o2.info != null
                && o1.info.label != null && o2.info.label != null) {
            if (sortOrder == AppSortOrder.NAME_DESC) {
                return o2.info.label.compareToIgnoreCase(o1.info.label);
            }
            return o1.info.label.compareToIgnoreCase(o2.info.label);
        }
        return 0;
    }

    /**
     * Keeps items whose label contains the query ignoring case, so "chr" matches "Chrome"; an
     * empty query keeps every item that has a label.
     */
    private void filterApps(String query) {
        List<AppUsage> filteredItems = new ArrayList<>();

        for (AppUsage usage : this.usageItems) {
            if (usage != null
                    && usage.info != null
                    && usage.info.label != null) {
                if (usage.info.label.toLowerCase().contains(query.toLowerCase())) {
                    filteredItems.add(usage);
                }
            }
        }

        updateList(filteredItems);
    }

    private void updateList(List<AppUsage> usages) {
        // The given list is sorted in place and then handed to the adapter, so the adapter shows
        // that same list instance.
        Collections.sort(usages, this);
        adapter.setUsages(usages);
        if (usages != null && usages.size() > 1) {
            sortButton.setVisibility(View.VISIBLE);
        } else {
            // No list or a single item therefore no sort button required
            sortButton.setVisibility(View.GONE);
        }
    }

    /**
     * durationType must not be null. Day, week, month and year move the calendar with the matching
     * DateUtils helper; CUSTOM uses startMillis, and TOTAL matches no case, so it starts at 0, the
     * epoch.
     */
    public long computeStartTime(Long millis, Period durationType) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(millis);

        long startTime = 0L;
        switch (durationType) {
            case DAILY:
                DateUtils.Instance.setStartOfDay(cal);
                startTime = cal.getTimeInMillis();
                break;
            case WEEKLY:
                DateUtils.Instance.setStartOfWeek(cal, true);
                startTime = cal.getTimeInMillis();
                break;
            case MONTHLY:
                DateUtils.Instance.setStartOfMonth(cal, true);
                startTime = cal.getTimeInMillis();
                break;
            case YEARLY:
                DateUtils.Instance.setStartOfYear(cal, true);
                startTime = cal.getTimeInMillis();
                break;
            case CUSTOM:
                startTime = startMillis;
                break;
        }
        Logger.debug("AppsUsageActivity", "startTime = " + new Date(startTime));
        return startTime;
    }

    /**
     * Reads endMillis and durationType from the fields; TOTAL ends now, CUSTOM ends at endMillis,
     * and the other periods use the DateUtils helper for that period.
     */
    private long computeEndTime() {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(endMillis);

        long endTime = 0L;
        switch (durationType) {
            case DAILY:
                DateUtils.Instance.setEndOfDay(cal);
                endTime = cal.getTimeInMillis();
                break;
            case WEEKLY:
                DateUtils.Instance.getPreviousWeek(cal, 0, true);
                endTime = cal.getTimeInMillis();
                break;
            case MONTHLY:
                DateUtils.Instance.getPreviousMonth(cal, 0, true);
                endTime = cal.getTimeInMillis();
                break;
            case YEARLY:
                DateUtils.Instance.getPreviousYear(cal, 0, true);
                endTime = cal.getTimeInMillis();
                break;
            case TOTAL:
                endTime = System.currentTimeMillis();
                break;
            case CUSTOM:
                endTime = endMillis;
                break;
        }

        Logger.debug("AppsUsageActivity", "endTime = " + new Date(endTime));
        return endTime;
    }

    /**
     * Builds an Intent with no start extra, so onCreate starts startMillis at 0.
     */
    public static Intent createEndIntent(Context context,
                                         String subtitle,
                                         Long endMillis,
                                         Period durationType) {
        final Intent intent = new Intent(context, AppsUsageActivity.class);
        intent.putExtra("DATE_MILLIS_END", endMillis);
        intent.putExtra("DURATION_TYPE", durationType);
        intent.putExtra("SUBTITLE", subtitle);
        return intent;
    }

    /**
     * Carries both ends, which CUSTOM uses as given.
     */
    public static Intent createRangeIntent(Context context,
                                           String subtitle,
                                           Period durationType,
                                           Long startMillis,
                                           Long endMillis) {
        final Intent intent = new Intent(context, AppsUsageActivity.class);
        intent.putExtra("DURATION_TYPE", durationType);
        intent.putExtra("DATE_MILLIS_END", endMillis);
        intent.putExtra("DATE_MILLIS_START", startMillis);
        intent.putExtra("SUBTITLE", subtitle);
        return intent;
    }

}
