/*
 * Maps the two tracked networks to ConnectivityManager type constants for stats queries.
 */
package com.net.stats.usage2;

import android.net.ConnectivityManager;

public enum NetworkType {

    WIFI(ConnectivityManager.TYPE_WIFI),
    MOBILE(ConnectivityManager.TYPE_MOBILE);

    private final int type;

    NetworkType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
