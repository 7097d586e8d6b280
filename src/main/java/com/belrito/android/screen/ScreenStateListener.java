/*
 * Callbacks that ScreenStateReceiver invokes off the main thread when the screen turns on or off.
 */
package com.belrito.android.screen;

public interface ScreenStateListener {
    public void onScreenOn();

    public void onScreenOff();
}
