/*
 * Declares nothing of its own; it only extends ViewPager.OnPageChangeListener.
 */
package org.belrito.iris.customviews;

import android.support.v4.view.ViewPager;

public interface PageChangeListener extends ViewPager.OnPageChangeListener
{
}
