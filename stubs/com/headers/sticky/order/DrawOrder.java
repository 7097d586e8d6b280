// Stand-in for the relocated sticky-header library's DrawOrder (com.headers.sticky.order, no
// library serves it): whether StickyHeaderDecoration draws headers below or above the items.
package com.headers.sticky.order;

public enum DrawOrder {
    UnderItems,
    OverItems
}
