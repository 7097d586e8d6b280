/*
 * Callback contract for levels being cleared or a level changing, with a millisecond value.
 */
package com.belrito.android.common.callfunctions;

public interface SecurityClassificationListener
{
	void onLevelsCleared();

	void onLevelChanged(String level, long millis);
}
