/*
 * Byte counts downloaded and uploaded on one network, with formatted text for each and for their
 * sum.
 */
package com.net.stats.model;

import com.net.stats.usage2.NetworkStatsHelper;

public class TrafficSummary {
    public long downBytes, upBytes;
    public String downText, upText, totalText;

    /**
     * Each text getter formats on first call and keeps the string, so byte changes after that
     * don't show unless the text field is set back to null.
     */
    public String getDownText() {
        if (downText == null)
            downText = NetworkStatsHelper.Instance.formatBytes(downBytes);
        return downText;
    }

    public String getUpText() {
        if (upText == null)
            upText = NetworkStatsHelper.Instance.formatBytes(upBytes);
        return upText;
    }

    public String getTotalText() {
        if (totalText == null)
            totalText = NetworkStatsHelper.Instance.formatBytes(downBytes + upBytes);
        return totalText;
    }

    public long getTotalBytes() {
        return downBytes + upBytes;
    }
}
