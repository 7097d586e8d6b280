/*
 * Callbacks reporting how the emergency-location step ended for a pending call.
 */
package com.belrito.android.common.connection;

public interface EmergencyListener {
    void onProceed();
    void onCancel();
    void onVerified();
    void onBasicUpdate();
}
