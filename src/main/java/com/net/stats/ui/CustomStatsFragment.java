/*
 * Shows the usage between two chosen instants as a single row. Each date view opens its own
 * picker; confirming one cuts the time to the minute, updates the view text and the adapter's
 * bound, and calls loadStats. loadStats drops any pending query and rejects a start that is not
 * before the end or lies after now by clearing the list. Otherwise it runs queryUsage on an io
 * thread and replaces the list with the one labelled result. Paging, pull-to-refresh and sorting
 * from the base class are turned off.
 */
package com.net.stats.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;

import app.monitor.AnalyticsManager;
import app.monitor.DateUtils;
import com.kunzisoft.switchdatetime.SwitchDateTimeDialogFragment;
import com.net.monitor.R;
import com.net.stats.model.StatsItem;
import com.net.stats.usage2.NetworkStatsHelper;
import com.net.stats.usage2.Period;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.Callable;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

public class CustomStatsFragment extends BaseStatsFragment {
    private SwitchDateTimeDialogFragment startPicker;
    private SwitchDateTimeDialogFragment endPicker;

    private TextView startDateView;
    private TextView endDateView;

    /**
     * The default range is the 24 hours before the fragment was created; onCreate trims both ends
     * to the minute.
     */
    private Date startDate = new Date(System.currentTimeMillis() - 86400000L);
    private Date endDate = new Date(System.currentTimeMillis());

    /**
     * 12-hour clock with an AM/PM marker, down to minutes, matching the trimmed values.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM, yyyy hh:mm a");

    public CustomStatsFragment() {
        super();
    }

    private void initDateTimePickers() {
        startPicker = SwitchDateTimeDialogFragment.newInstance("Select start date and time", "OK", "Cancel");
        endPicker = SwitchDateTimeDialogFragment.newInstance("Select end date and time", "OK", "Cancel");

        startPicker.setOnButtonClickListener(new SwitchDateTimeDialogFragment.OnButtonClickListener() {
            @Override
            public void onPositiveButtonClick(Date date) {
                // The confirmed time is cut to the minute before it is stored, shown and passed to
                // the adapter.
                Date truncatedTime = truncateSeconds(date);
                startDate = truncatedTime;
                startDateView.setText(dateFormat.format(truncatedTime));
                adapter.setStartTime(startDate.getTime());
                // Reloads at once, so the new start is checked against the current end.
                loadStats();
                AnalyticsManager.Instance.trackCategory("Custom date range selected");
            }

            // Cancel keeps the previous start time and does not reload.
            @Override
            public void onNegativeButtonClick(Date date) { }
        });

        endPicker.setOnButtonClickListener(new SwitchDateTimeDialogFragment.OnButtonClickListener() {
            @Override
            public void onPositiveButtonClick(Date date) {
                Date truncatedTime = truncateSeconds(date);
                endDate = truncatedTime;
                endDateView.setText(dateFormat.format(truncatedTime));
                adapter.setEndTime(endDate.getTime());
                // Reloads at once, so the new end is checked against the current start.
                loadStats();
                AnalyticsManager.Instance.trackCategory("Custom date range selected");
            }

            @Override
            public void onNegativeButtonClick(Date date) { }
        });

        // earliest selectable date: two years back
        Date minDate = new Date(System.currentTimeMillis() - 63072000000L);

        // Both pickers share this lower bound and have no upper one, so a future start can be
        // chosen and is then rejected by loadStats.
        startPicker.setMinimumDateTime(minDate);
        endPicker.setMinimumDateTime(minDate);

        startPicker.setDefaultDateTime(startDate);
        endPicker.setDefaultDateTime(endDate);

        startDateView.setText(dateFormat.format(startDate));
        endDateView.setText(dateFormat.format(endDate));
    }

    /**
     * Returns a new Date with seconds and milliseconds zeroed in the default time zone, e.g.
     * 10:15:42.500 becomes 10:15:00.000; null gives null.
     */
    private Date truncateSeconds(Date date) {
        if (date != null) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            return cal.getTime();
        }
        return null;
    }

    private void setDateClickListeners() {
        startDateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each opening re-seeds the picker with the last confirmed value and starts on the
                // calendar page; the tag names the dialog in the activity's fragment manager.
                startPicker.startAtCalendarView();
                startPicker.setDefaultDateTime(startDate);
                startPicker.show(getActivity().getSupportFragmentManager(), "StartDateTimeDialogFrg");
            }
        });
        endDateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                endPicker.startAtCalendarView();
                endPicker.setDefaultDateTime(endDate);
                endPicker.show(getActivity().getSupportFragmentManager(), "EndDateTimeDialogFrg");
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_custom_stats, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set here, before the base onViewCreated builds the adapter with period.
        period = Period.CUSTOM;
        startDate = truncateSeconds(startDate);
        endDate = truncateSeconds(endDate);
    }

    @Override
    public void onResume() {
        super.onResume();
        // super.onResume runs loadStats only on the first resume; this event is sent on every
        // resume.
        AnalyticsManager.Instance.trackCategory("Custom stats selected");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        startDateView = getView().findViewById(R.id.startDateTV);
        endDateView = getView().findViewById(R.id.endDateTV);
        initDateTimePickers();
        setDateClickListeners();
        // The adapter only exists after super.onViewCreated has built the list, so the bounds can
        // only be pushed from here.
        adapter.setStartTime(startDate.getTime());
        adapter.setEndTime(endDate.getTime());
    }

    @Override
    protected void addScrollListener(LinearLayoutManager layoutManager) {
        //no scroll listener on this page
    }

    @Override
    protected void setupRefresh() {
        // The swipe gesture is off and the base refresh handler is never installed, so only picker
        // confirmations reload.
        refreshLayout.setEnabled(false);
    }

    @Override
    protected boolean showSortButton() {
        // Also makes the base onViewCreated hide the sort button.
        return false;
    }

    @Override
    protected void loadStats() {
        // Cleared first so the base onResume() does not run a second load.
        needsLoad = false;

        // A load for the previous range is dropped first, so its row cannot come back after a
        // rejected range. Its spinner goes with it; a new load below shows it again.
        if (loadSubscription != null) {
            loadSubscription.dispose();
            progressBar.setVisibility(View.GONE);
        }

        // Equal times are rejected too: start 10:00 and end 10:00 fail, as does any start after
        // the end. The list is emptied so no row from an earlier range remains.
        if (startDate.getTime() >= endDate.getTime()) {
            statsList.clear();
            adapter.notifyDataSetChanged();
            Toast.makeText(getActivity(),
                    "Start time must be less then end time", Toast.LENGTH_LONG).show();
            return;
        }

        // Only the start must be in the past; an end later than now is accepted.
        if (startDate.getTime() > System.currentTimeMillis()) {
            statsList.clear();
            adapter.notifyDataSetChanged();
            Toast.makeText(getActivity(),
                    "Start time must be less then current time", Toast.LENGTH_LONG).show();
            return;
        }

        progressBar.setVisibility(View.VISIBLE);

        // queryUsage gets both bounds in epoch milliseconds on an io thread; both callbacks run on
        // the main thread.
        loadSubscription = Observable.fromCallable(new Callable<StatsItem>() {
            @Override
            public StatsItem call() {
                return NetworkStatsHelper.Instance.queryUsage(startDate.getTime(), endDate.getTime());
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<StatsItem>() {
                    @Override
                    public void accept(StatsItem stat) {
                        // A null result goes to the error handler below, which also leaves the
                        // list empty rather than keeping the previous row.
                        statsList.clear();
                        if (stat != null) {
                            statsList.add(stat);
                            // The row is labelled with the range it covers, as formatted by
                            // DateUtils.
                            stat.label = DateUtils.Instance.formatRange(startDate, endDate);
                        }
                        adapter.notifyDataSetChanged();
                        progressBar.setVisibility(View.GONE);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable error) {
                        // A failed query shows an empty list and hides the spinner, with no
                        // message.
                        statsList.clear();
                        adapter.notifyDataSetChanged();
                        progressBar.setVisibility(View.GONE);
                    }
                });
    }
}
