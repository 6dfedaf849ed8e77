/*
 * Row kinds for the stats list; getValue doubles as the RecyclerView view type.
 */
package com.net.stats.model;

public enum ItemType {
    TYPE_LOAD_MORE(0),
    TYPE_ITEM(1);

    final int value;

    ItemType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
