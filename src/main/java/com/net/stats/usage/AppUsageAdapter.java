/*
 * Fills a RecyclerView with one row per app showing its name, icon and traffic. A row shows the
 * Wi-Fi and mobile totals only when that summary exists, and a combined total only when both
 * exist. Icons come from the package manager by package name, with a default drawable otherwise.
 * Tapping a row hands its AppUsage and the icon now shown to the listener given at construction.
 */
package com.net.stats.usage;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.net.monitor.R;
import com.net.stats.model.AppInfo;
import com.net.stats.model.AppUsage;
import com.net.stats.usage2.NetworkStatsHelper;

import java.util.List;

public class AppUsageAdapter extends RecyclerView.Adapter<AppUsageAdapter.AppViewHolder> {
    private Context context;
    private List<AppUsage> usages;
    private Drawable defaultIcon;
    OnAppClickListener listener;

    public AppUsageAdapter(Context context, List<AppUsage> usages, OnAppClickListener listener) {
        this.context = context;
        this.usages = usages;
        // Loaded once and reused for rows with no package name or a failed icon lookup.
        defaultIcon = context.getResources().getDrawable(R.drawable.ic_defalut_app);
        this.listener = listener;
    }

    public void setUsages(List<AppUsage> usages) {
        this.usages = usages;
        notifyDataSetChanged();
    }

    /**
     * Empties the current list object itself, so any other holder of that list sees it empty; a
     * null list is skipped but rows still redraw.
     */
    public void clear() {
        if (usages != null)
            usages.clear();
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(final AppViewHolder holder, int position) {
        // Rows with a null usage or null info return here, leaving the holder's views as they
        // were.
        final AppUsage usage = usages.get(position);
        if (usage == null)
            return;
        AppInfo info = usage.info;
        if (info == null)
            return;
        holder.appName.setText(info.label);
        if (usage.wifi != null)
            holder.wifiUsage.setText(usage.wifi.getTotalText());
        if (usage.mobile != null)
            holder.mobileUsage.setText(usage.mobile.getTotalText());
        // Visibility is set on every bind because holders are recycled, so a row without Wi-Fi
        // hides that text instead of showing an earlier app's value.
        holder.wifiUsage.setVisibility(usage.wifi != null ? View.VISIBLE : View.GONE);
        holder.mobileUsage.setVisibility(usage.mobile != null ? View.VISIBLE : View.GONE);

        if (usage.mobile != null && usage.wifi != null) {
            holder.totalUsage.setVisibility(View.VISIBLE);
            // Sums all four counts, e.g. mobile 300 down and 200 up plus Wi-Fi 1000 and 500 gives
            // 2000 bytes to format.
            holder.totalUsage.setText(NetworkStatsHelper.Instance.formatBytes(usage.mobile.downBytes + usage.mobile.upBytes + usage.wifi.downBytes + usage.wifi.upBytes));
        } else {
            holder.totalUsage.setVisibility(View.GONE);
        }

        // getApplicationIcon throws when no installed package has that name; any exception here
        // shows the default icon.
        try {
            if (usage.info.packageName == null) {
                holder.icon.setImageDrawable(defaultIcon);
            } else {
                holder.icon.setImageDrawable(context.getPackageManager().getApplicationIcon(usage.info.packageName));
            }
        } catch (Exception e) {
            e.printStackTrace();
            holder.icon.setImageDrawable(defaultIcon);
        }
        // A new listener per bind captures this row's usage; the listener field is read at tap
        // time, so a null listener makes taps do nothing.
        holder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onAppClick(usage, holder.icon.getDrawable());
                }
            }
        });
    }

    @Override
    public AppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_app_usage, parent, false);
        return new AppViewHolder(v);
    }

    @Override
    public int getItemCount() {
        return usages.size();
    }

    public class AppViewHolder extends RecyclerView.ViewHolder {
        public ImageView icon;
        public TextView appName, mobileUsage, wifiUsage, totalUsage;
        public View itemLayout;

        public AppViewHolder(View view) {
            super(view);
            icon = (ImageView) view.findViewById(R.id.appImageRes);
            appName = (TextView) view.findViewById(R.id.appNameTV);
            mobileUsage = (TextView) view.findViewById(R.id.usageMobileTV);
            wifiUsage = (TextView) view.findViewById(R.id.usageWifiTV);
            totalUsage = (TextView) view.findViewById(R.id.totalTV);
            itemLayout = view.findViewById(R.id.itemAppUsageParent);
        }
    }

    public List<AppUsage> getUsages() {
        return usages;
    }

    public interface OnAppClickListener {
        void onAppClick(AppUsage usage, Drawable icon);
    }
}
