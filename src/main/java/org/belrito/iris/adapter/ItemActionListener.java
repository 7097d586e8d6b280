package org.belrito.iris.adapter;

import android.view.View;

/**
 * Interface to be used for item actions
 */
public interface ItemActionListener {
    /**
     * Returns whether the action was handled.
     */
    boolean onItemAction(View view, int position);
}
