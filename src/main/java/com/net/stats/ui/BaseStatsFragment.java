/*
 * Shows network usage for one period as a paged list. onResume starts the first loadStats, which
 * queries one page from currentDate on an io thread and appends its items on the main thread. The
 * scroll listener calls loadStats again near the end of the list until lastPage is set, and the
 * fields loading, lastPage and currentDate are shared by that listener, both callbacks and the
 * refresh handler. The fragment is its own Comparator, used when the sort dialog reorders rows
 * already loaded. Subclasses set the period in onCreate and can replace the layout, the scroll
 * listener, refresh and the sort button.
 */
package com.net.stats.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.monitor.AnalyticsManager;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.net.monitor.R;
import com.net.stats.EndlessScrollListener;
import com.net.stats.model.DaySortOrder;
import com.net.stats.model.StatsItem;
import com.net.stats.model.UsageDay;
import com.net.stats.usage.DailyUsageAdapter;
import com.net.stats.usage2.NetworkStatsHelper;
import com.net.stats.usage2.Period;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

public class BaseStatsFragment extends Fragment implements Comparator<StatsItem> {

    protected RecyclerView recyclerView;
    protected DailyUsageAdapter adapter;
    protected SwipeRefreshLayout refreshLayout;
    protected ProgressBar progressBar;
    protected FloatingActionButton sortButton;
    protected List<StatsItem> statsList = new ArrayList<>();
    /**
     * Read when setupRecyclerView builds the adapter, so a subclass must set it in onCreate,
     * before the view exists.
     */
    protected Period period = Period.DAILY;
    /**
     * Set from each page result and by sorting; while true, loadStats returns at once and the
     * scroll listener stops asking. Only pull-to-refresh clears it.
     */
    private boolean lastPage = false;
    /**
     * Cursor handed to queryPeriods for the next page, then replaced by the date the result
     * carries; refresh resets it to now.
     */
    private Calendar currentDate = Calendar.getInstance();
    /**
     * True from the start of loadStats until a result or error arrives, so scroll events during a
     * query do not start a second one.
     */
    private boolean loading = false;
    protected Disposable loadSubscription;
    /**
     * Stays true until the first loadStats, so onResume() only triggers the first load.
     */
    protected boolean needsLoad = true;
    private AlertDialog sortDialog;
    protected DaySortOrder sortOrder = DaySortOrder.DATE_DESC;

    public BaseStatsFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_stats, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        progressBar = getView().findViewById(R.id.progressBar);
        refreshLayout = getView().findViewById(R.id.swipeRefreshLayout);
        sortButton = getView().findViewById(R.id.fabSort);
        setupRecyclerView();
        setupRefresh();
        // With sorting disabled the button is hidden at once; otherwise setupSortButton shows it
        // only when more than one row is loaded.
        if (sortButton != null) {
            if (this.showSortButton()) {
                setupSortButton();
            } else {
                sortButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (needsLoad) {
            loadStats();
        }
    }

    @Override
    public void onDestroy() {
        // A page still loading must not reach the views of a closed screen.
        if (loadSubscription != null) {
            loadSubscription.dispose();
        }
        super.onDestroy();
    }

    private void setupRecyclerView() {
        recyclerView = getView().findViewById(R.id.recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // The adapter gets statsList and period at creation; later code changes statsList and then
        // calls notifyDataSetChanged.
        adapter = new DailyUsageAdapter(getActivity(), period, statsList);
        recyclerView.setAdapter(adapter);
        addScrollListener(layoutManager);
    }

    /**
     * Protected so a subclass can leave paging out; the listener reads loading and lastPage from
     * the fields on each check and calls loadStats for the next page.
     */
    protected void addScrollListener(LinearLayoutManager layoutManager) {
        recyclerView.addOnScrollListener(new EndlessScrollListener(layoutManager) {

            @Override
            public boolean isLoading() {
                return loading;
            }

            @Override
            public boolean isLastPage() {
                return lastPage;
            }

            @Override
            protected void loadMore() {
                loadStats();
            }
        });
    }

    protected String periodLabel() {
        return "Date";
    }

    private void showSortDialog() {
        String periodName = this.periodLabel();
        // Positions here must line up with DaySortOrder values, because the checked index comes
        // from getValue and the picked index goes to fromValue: position 4, Wi-Fi Descending,
        // works only if fromValue(4) is WIFI_DESC.
        String[] options = {
                periodName + " Descending",
                periodName + " Ascending",
                "Mobile Descending",
                "Mobile Ascending",

                "Wi-Fi Descending",
                "Wi-Fi Ascending",

                "Total Descending",
                "Total Ascending",
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        int checkedIndex = this.sortOrder != null ? this.sortOrder.getValue() : 0;
        builder.setSingleChoiceItems(options, checkedIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Picking the current order only closes the dialog. Otherwise the loaded rows are
                // sorted in place with compare and redrawn, and lastPage is set, so no page is
                // appended to the re-sorted list until a refresh.
                if (BaseStatsFragment.this.sortOrder.getValue() != which) {
                    BaseStatsFragment.this.sortOrder = DaySortOrder.fromValue(which);
                    Collections.sort(BaseStatsFragment.this.statsList, BaseStatsFragment.this);
                    BaseStatsFragment.this.adapter.notifyDataSetChanged();
                    BaseStatsFragment.this.lastPage = true;
                    AnalyticsManager.Instance.trackCategory("SortBy " + BaseStatsFragment.this.sortOrder);
                }
                BaseStatsFragment.this.sortDialog.cancel();
            }
        });

        builder.setTitle("Sort by...");
        sortDialog = builder.create();
        sortDialog.show();
    }

    @Override
    public int compare(StatsItem cs1, StatsItem cs2) {

        // Null items compare equal to anything.
        if (cs1 == null || cs2 == null) {
            return 0;
        }

        // Both keys start at 0, so an order outside the four pairs, or a date order with a missing
        // date, leaves the keys equal.
        long num1 = 0L;
        long num2 = 0L;

        // A side without wifi data counts as 0 bytes, as in the total below. Mobile works the same
        // way.
        if (this.sortOrder == DaySortOrder.WIFI_DESC || this.sortOrder == DaySortOrder.WIFI_ASC) {
            long wifi1 = cs1.wifi != null ? cs1.wifi.getTotalBytes() : 0L;
            long wifi2 = cs2.wifi != null ? cs2.wifi.getTotalBytes() : 0L;
            // Ascending swaps the keys so the one descending test below serves both: with
            // WIFI_ASC, wifi1 = 100 and wifi2 = 40 give num1 = 40 and num2 = 100, so 1 is returned
            // and the 100-byte item goes after the 40-byte one.
            num1 = this.sortOrder == DaySortOrder.WIFI_DESC ? wifi1 : wifi2;
            num2 = this.sortOrder == DaySortOrder.WIFI_DESC ? wifi2 : wifi1;
        } else if (this.sortOrder == DaySortOrder.MOBILE_DESC || this.sortOrder == DaySortOrder.MOBILE_ASC) {
            long mobile1 = cs1.mobile != null ? cs1.mobile.getTotalBytes() : 0L;
            long mobile2 = cs2.mobile != null ? cs2.mobile.getTotalBytes() : 0L;
            num1 = this.sortOrder == DaySortOrder.MOBILE_DESC ? mobile1 : mobile2;
            num2 = this.sortOrder == DaySortOrder.MOBILE_DESC ? mobile2 : mobile1;
        } else if (this.sortOrder == DaySortOrder.TOTAL_DESC || this.sortOrder == DaySortOrder.TOTAL_ASC){
            long total1Mobile = 0L;
            long total1Wifi = 0L;
            long total2Mobile = 0L;
            long total2Wifi = 0L;

            if (cs1.mobile != null) {
                total1Mobile = cs1.mobile.getTotalBytes();
            }

            if (cs1.wifi != null) {
                total1Wifi = cs1.wifi.getTotalBytes();
            }

            if (cs2.mobile != null) {
                total2Mobile = cs2.mobile.getTotalBytes();
            }

            if (cs2.wifi != null) {
                total2Wifi = cs2.wifi.getTotalBytes();
            }

            // For TOTAL_DESC, mobile 100 with no wifi gives 100 and mobile 50 with wifi 30 gives
            // 80, so the first item sorts first.
            long total1 = total1Mobile + total1Wifi;
            long total2 = total2Mobile + total2Wifi;

            num1 = this.sortOrder == DaySortOrder.TOTAL_DESC ? total1 : total2;
            num2 = this.sortOrder == DaySortOrder.TOTAL_DESC ? total2 : total1;

        } else if (this.sortOrder == DaySortOrder.DATE_DESC || this.sortOrder == DaySortOrder.DATE_ASC){
            if (cs1.date != null && cs2.date != null) {
                num1 = this.sortOrder == DaySortOrder.DATE_DESC ? cs1.date.getTimeInMillis() : cs2.date.getTimeInMillis();
                num2 = this.sortOrder == DaySortOrder.DATE_DESC ? cs2.date.getTimeInMillis() : cs1.date.getTimeInMillis();
            }
        }

        if (num1 > num2) {
            return -1;
        }

        if (num1 < num2) {
            return 1;
        }

        // Equal keys fall back to newest date first, whatever direction was chosen; items lacking
        // a date stay equal.
        if (num1 == num2 && cs1.date != null && cs2.date != null) {
            if (cs1.date.getTimeInMillis() > cs2.date.getTimeInMillis()) {
                return -1;
            }
            if (cs1.date.getTimeInMillis() < cs2.date.getTimeInMillis()) {
                return 1;
            }
        }

        return 0;
    }

    protected void loadStats() {
        needsLoad = false;
        // Skips while a page is in flight or lastPage is true. needsLoad is already cleared, so
        // onResume() will not retry.
        if (loading || lastPage) {
            return;
        }

        loading = true;

        // Hidden while a page loads; only the success callback shows it again, and only for more
        // than one row.
        sortButton.setVisibility(View.GONE);

        // A first load shows the centre spinner unless the pull-to-refresh spinner is already on;
        // later pages add a loading row at the end instead, which both callbacks remove.
        if (statsList.size() == 0 && !refreshLayout.isRefreshing()) {
            progressBar.setVisibility(View.VISIBLE);
        }
        if (statsList.size() > 0) {
            adapter.addLoadMore();
        }

        // queryPeriods runs on an io thread; both callbacks run on the main thread, where the
        // views may be changed.
        loadSubscription = Observable.fromCallable(new Callable<UsageDay>() {
            @Override
            public UsageDay call() {
                loading = true;
                return NetworkStatsHelper.Instance.queryPeriods(currentDate, period);
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<UsageDay>() {
                    @Override
                    public void accept(UsageDay stat) {
                        // The returned date becomes the cursor for the next page, and
                        // stat.isDateMissing() decides whether the listener may ask again.
                        currentDate = stat.date;
                        lastPage = stat.isDateMissing();

                        adapter.removeLoadMore();
                        // New items are appended after the loaded rows without sorting.
                        statsList.addAll(stat.items);
                        adapter.notifyDataSetChanged();

                        progressBar.setVisibility(View.GONE);
                        refreshLayout.setRefreshing(false);

                        loading = false;

                        if (showSortButton()) {
                            sortButton.setVisibility(statsList.size() > 1 ? View.VISIBLE : View.GONE);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable error) {
                        // A failed query keeps the rows loaded so far, and a later load tries again.
                        adapter.removeLoadMore();
                        progressBar.setVisibility(View.GONE);
                        refreshLayout.setRefreshing(false);
                        loading = false;
                    }
                });
    }

    protected boolean showSortButton() {
        return true;
    }

    protected void setupSortButton() {
        sortButton.setVisibility(statsList.size() > 1 ? View.VISIBLE : View.GONE);
        sortButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSortDialog();
            }
        });
    }

    protected void setupRefresh() {
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A disposed query never reaches its callbacks, so loading is cleared here by
                // hand, or loadStats would return at once. The list, cursor and sort order then go
                // back to their start and the first page loads again.
                if (loadSubscription != null) {
                    loadSubscription.dispose();
                }
                loading = false;
                lastPage = false;
                statsList.clear();
                adapter.notifyDataSetChanged();
                currentDate = Calendar.getInstance();
                sortOrder = DaySortOrder.DATE_DESC;
                loadStats();
            }
        });
    }
}
