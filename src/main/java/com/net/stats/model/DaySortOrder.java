/*
 * Eight sort orders for the day list, keyed by ints 0 to 7; TOTAL_DESC is 6 here but 0 in the app
 * sort order.
 */
package com.net.stats.model;

public enum DaySortOrder {
    DATE_DESC(0),
    DATE_ASC(1),
    MOBILE_DESC(2),
    MOBILE_ASC(3),
    WIFI_DESC(4),
    WIFI_ASC(5),
    TOTAL_DESC(6),
    TOTAL_ASC(7);

    final int value;

    DaySortOrder(int value) {
        this.value = value;
    }

    /**
     * Any unmatched int falls back to DATE_DESC.
     */
    public static DaySortOrder fromValue(int value) {
        for (DaySortOrder order : values()) {
            if (order.getValue() == value)
                return order;
        }
        return DATE_DESC;
    }

    public int getValue() {
        return value;
    }
}
