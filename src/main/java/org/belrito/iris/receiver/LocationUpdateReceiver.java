/*
 * Relays every broadcast it receives, whatever its action, as an in-process local broadcast named
 * location_provider_changed. Components registered with LocalBroadcastManager then learn of
 * location provider changes without a system receiver of their own.
 */
package org.belrito.iris.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.support.v4.content.LocalBroadcastManager;

import org.belrito.iris.util.IrisUtils;

/**
 * Broadcast receiver class to receive the changes to the location provider and
 * notify them locally.
 * 
 */
public class LocationUpdateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        Intent i = new Intent("location_provider_changed");
        // The local manager is taken from the IrisUtils context, not from the receiver's context
        // argument.
        LocalBroadcastManager.getInstance(IrisUtils.getContext()).sendBroadcast(i);
    }
}
