/*
 * Eight sort orders for the app list, each tied to a stored int from 0 to 7, with a lookup from
 * that int back to the order.
 */
package com.net.stats.model;

public enum AppSortOrder {
    TOTAL_DESC(0),
    TOTAL_ASC(1),
    MOBILE_DESC(2),
    MOBILE_ASC(3),
    WIFI_DESC(4),
    WIFI_ASC(5),
    NAME_DESC(6),
    NAME_ASC(7);

    final int value;

    AppSortOrder(int value) {
        this.value = value;
    }

    /**
     * Any int that matches no order, such as 9 or -1, falls back to TOTAL_DESC.
     */
    public static AppSortOrder fromValue(int value) {
        for (AppSortOrder order : values()) {
            if (order.getValue() == value)
                return order;
        }
        return TOTAL_DESC;
    }

    public int getValue() {
        return value;
    }
}
