/*
 * Lists traffic rows per period in a RecyclerView, each with mobile and Wi-Fi download, upload and
 * total text under a date label. A row may instead be a load-more placeholder, appended by
 * addLoadMore and taken off the end by removeLoadMore, and getItemViewType with onCreateViewHolder
 * picks its layout from ItemType. Rows with any traffic open AppsUsageActivity for their period
 * when tapped. For the CUSTOM period the tap uses the start and end times given to the setters,
 * read when the tap happens.
 */
package com.net.stats.usage;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.net.monitor.R;
import com.net.stats.AppsUsageActivity;
import com.net.stats.model.ItemType;
import com.net.stats.model.StatsItem;
import com.net.stats.model.TrafficSummary;
import com.net.stats.usage2.Period;

import java.util.List;

public class DailyUsageAdapter extends RecyclerView.Adapter<DailyUsageAdapter.StatsViewHolder> {
    /**
     * The period every row uses for its label and tap target.
     */
    private Period range;
    private Context context;
    private List<StatsItem> items;
    private Long endTime; // range end time
    private Long startTime; // range start time

    public DailyUsageAdapter(Context context, Period range, List<StatsItem> items) {
        this.items = items;
        this.context = context;
        this.range = range;
    }

    /**
     * Appends the placeholder and redraws every row; calling it twice appends two placeholders.
     */
    public void addLoadMore() {
        items.add(new StatsItem(ItemType.TYPE_LOAD_MORE));
        notifyDataSetChanged();
    }

    /**
     * Removes only a trailing placeholder; an empty list or a normal last row is left alone, and
     * no redraw is requested here.
     */
    public void removeLoadMore() {
        if (items.size() > 0 && items.get(items.size() - 1).type == ItemType.TYPE_LOAD_MORE) {
            items.remove(items.size() - 1);
        }
    }

    @Override
    public void onBindViewHolder(StatsViewHolder holder, int position) {
        final StatsItem item = items.get(position);
        // Placeholder rows show only their load-more layout, so nothing is bound for them.
        if (item.type == ItemType.TYPE_LOAD_MORE)
            return;
        holder.date.setText(item.getLabel(range));

        // A missing summary is replaced on the item itself by an empty one, so it shows zero bytes
        // and later binds reuse the same object.
        if (item.mobile == null)
            item.mobile = new TrafficSummary();
        bindText(item.mobile.getDownText(), holder.mobileDown);
        bindText(item.mobile.getUpText(), holder.mobileUp);
        bindText(item.mobile.getTotalText(), holder.mobileTotal);
        bindText("Mobile", holder.mobileType);
        long mobileTotal = item.mobile.getTotalBytes();

        if (item.wifi == null)
            item.wifi = new TrafficSummary();
        bindText(item.wifi.getDownText(), holder.wifiDown);
        bindText(item.wifi.getUpText(), holder.wifiUp);
        bindText(item.wifi.getTotalText(), holder.wifiTotal);
        bindText("Wi-Fi", holder.wifiType);
        long wifiTotal = item.wifi.getTotalBytes();

        // For example mobile 300 down and 200 up with no Wi-Fi gives 500, so the row is tappable
        // and shows the arrow; a sum of 0 clears any listener a recycled holder kept and hides the
        // arrow.
        long totalTotal = mobileTotal + wifiTotal;
        if (totalTotal == 0)
            holder.itemView.setOnClickListener(null);
        else {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // CUSTOM rows share the adapter-wide range from the setters, passed start first,
                    // then end; these may be null if never set. Other periods pass the item's
                    // own date.
                    if (range == Period.CUSTOM) {
                        context.startActivity(AppsUsageActivity.createRangeIntent(context, item.getLabel(range), range, startTime, endTime));
                    } else {
                        // Passes the row's own date in milliseconds together with its label and
                        // period.
                        context.startActivity(AppsUsageActivity.createEndIntent(context, item.getLabel(range), item.date.getTimeInMillis(), range));
                    }
                }
            });
        }
        holder.nextArrow.setVisibility(totalTotal == 0 ? View.GONE : View.VISIBLE);
    }

    @Override
    public StatsViewHolder onCreateViewHolder(ViewGroup parent,
                                              int viewType) {
        View v;
        // The view type is the ItemType value from getItemViewType, so 0 picks the load-more
        // layout and any other value the stats layout.
        if (viewType == ItemType.TYPE_LOAD_MORE.getValue())
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_load_more, parent, false);
        else
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_stats, parent, false);
        return new StatsViewHolder(v);
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).type.getValue();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setEndTime(Long endTime) {
        this.endTime = endTime;
    }

    public void setStartTime(Long startTime) {
        this.startTime = startTime;
    }

    private void bindText(String text, TextView view) {
        view.setText(text);
    }

    public class StatsViewHolder extends RecyclerView.ViewHolder {
        public TextView date, wifiType, wifiUp, wifiDown, wifiTotal, mobileType, mobileUp, mobileDown, mobileTotal;
        public ViewGroup wifiLayout, mobileLayout;
        public ImageView nextArrow;

        /**
         * Both layouts build this holder; findViewById returns null for any id a layout lacks.
         */
        public StatsViewHolder(View view) {
            super(view);
            date = (TextView) view.findViewById(R.id.dateTv);
            wifiType = (TextView) view.findViewById(R.id.typeWifiTv);
            wifiUp = (TextView) view.findViewById(R.id.upWifiTv);
            wifiDown = (TextView) view.findViewById(R.id.downWifiTv);
            wifiTotal = (TextView) view.findViewById(R.id.totalWifiTv);
            mobileType = (TextView) view.findViewById(R.id.typeMobileTv);
            mobileUp = (TextView) view.findViewById(R.id.upMobileTv);
            mobileDown = (TextView) view.findViewById(R.id.downMobileTv);
            mobileTotal = (TextView) view.findViewById(R.id.totalMobileTv);
            wifiLayout = (ViewGroup) view.findViewById(R.id.wifiParent);
            mobileLayout = (ViewGroup) view.findViewById(R.id.mobileParent);
            nextArrow = (ImageView) view.findViewById(R.id.nextIV);
        }
    }
}
