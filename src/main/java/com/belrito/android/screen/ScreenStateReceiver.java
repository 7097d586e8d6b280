/*
 * Process-wide singleton that tracks whether the screen is off and relays screen on and off
 * broadcasts to registered listeners. register must be called with a Context before any change is
 * seen, since these broadcasts reach only receivers registered at runtime. onReceive updates the
 * volatile flag at once on the receiving thread, then starts a new thread per broadcast to run the
 * listener callbacks. Listener changes and notifications lock on the instance, so a callback pass
 * never overlaps a list change made from another thread.
 */
package com.belrito.android.screen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;

public class ScreenStateReceiver extends BroadcastReceiver {

    private static ScreenStateReceiver instance = new ScreenStateReceiver();

    private boolean registered = false;
    /**
     * Starts false, so before the first broadcast the screen is reported as on.
     */
    private volatile boolean screenOff = false;

    private ArrayList<ScreenStateListener> listeners = new ArrayList<>();

    private ScreenStateReceiver() {
    }

    public static ScreenStateReceiver getInstance() {
        return instance;
    }

    public void register(Context ctx) {
        // Later calls do nothing, so only the first Context registers the receiver.
        if (!registered) {
            IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            ctx.registerReceiver(this, filter);
            registered = true;
        }
    }
    
    public synchronized void addListener(ScreenStateListener listener) {
        listeners.add(listener);
    }

    public synchronized void removeListener(ScreenStateListener listener) {
        listeners.remove(listener);
    }
    
    public boolean isScreenOff() {
        return screenOff;
    }

    @Override
    public void onReceive(Context context, final Intent intent) {
        if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
            screenOff = true;
        } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
            screenOff = false;
        }
        // Listeners are notified on a separate thread
        new Thread() {
            @Override
            public void run() {
                if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                    notifyScreenOff();
                } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                    notifyScreenOn();
                }
            }
        }.start();
    }

    private synchronized void notifyScreenOff() {
        for (int i = 0; i < listeners.size(); i++) {
            ScreenStateListener listener = listeners.get(i);
            if (listener != null) {
                listener.onScreenOff();
            }
        }
        
    }

    private synchronized void notifyScreenOn() {
        for (int i = 0; i < listeners.size(); i++) {
            ScreenStateListener listener = listeners.get(i);
            if (listener != null) {
                listener.onScreenOn();
            }
        }
    }
}
