/*
 * A named item ordered by an integer position that starts at 100 until setPosition changes it.
 */
package com.belrito.android.common.config;

public class SortableItem implements Comparable {
    private int position = 100;
    private String name;

    public int compareTo(Object another) {
        return comparePosition((SortableItem) another);
    }

    public SortableItem(String name) {
        this.name = name;
    }

    public int comparePosition(SortableItem another) {
        // Ordering, equality and hash all use position only. Items at 5 and 10 compare as -1, and
        // two items at the same position are equal whatever their names.
        return this.position < another.position ? -1
                : this.position > another.position ? 1 : 0;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof SortableItem
                && position == ((SortableItem)obj).position;
    }

    @Override
    public int hashCode() {
        return position + 817;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
