/*
 * Holds the app's call-related settings as a process-wide singleton and decides which outgoing
 * call option can actually be used. The constructor seeds the saved call option, own number and
 * VoIP-over-cellular flag from preferences. Server data arrives later through setServiceInfo,
 * setBroadWorksVersion and the location and mobility setters. getOutgoingCallOption combines the
 * saved or default option with canCallThrough, canCallBack and the controller's configuration, and
 * those checks read the subscriber data, the server version and device telephony.
 */
package com.belrito.android.common.calls;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.config.AppPreferences;
import com.belrito.android.common.config.ServicePreferences;
import com.belrito.android.common.util.PermissionUtils;
import com.belrito.android.helper.JidUtils;
import com.belrito.android.xsilibrary.core.AnywhereLocation;
import com.belrito.android.xsilibrary.core.AnywhereSettings;
import com.belrito.android.xsilibrary.core.MobilityConfig;
import com.belrito.android.xsilibrary.core.ProtocolVersion;
import com.belrito.android.xsilibrary.core.SubscriberSettings;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.ArrayList;

import com.ikusicloud.SmartParrot.R;

public class CallSettings {

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built object to
     * other threads; clear() sets it back to null.
     */
    private static volatile CallSettings instance = null;
    // -1 means that the user has not selected an option
    private int outgoingCallOption = -1;
    /**
     * Used when no saved choice applies. It is held only in memory, so an instance built after
     * clear() starts again at 4 until setOutgoingCallOptionDefault runs.
     */
    private int outgoingCallOptionDefault = 4;

    private boolean isMyTelephoneNumberShown = true;    //whether the user's own phone number is shown.
    private boolean voipOverCellularStateEnabled = true;    //allow VoIP calls over cellular system.

    /**
     * Starts empty so the has/is queries work before server data arrives; setServiceInfo replaces
     * the whole object, while the other setters change the current one.
     */
    private SubscriberSettings serviceInfo = new SubscriberSettings();
    private boolean isIdentityEnabled = false;
    private String ownPhoneNumber;

    /**
     * Reads persisted values once; preference changes made elsewhere are only seen after clear()
     * and a new getInstance().
     */
    private CallSettings() {
        outgoingCallOption = ServicePreferences.getOutgoingCallOption();
        ownPhoneNumber = AppPreferences.getOwnPhoneNumber();
        voipOverCellularStateEnabled = AppPreferences.isVoipOverCellularEnabled();
    }

    public static CallSettings getInstance() {
        if (null == instance) {
            synchronized (CallSettings.class) {
                if (null == instance) {
                    instance = new CallSettings();
                }
            }
        }
        return instance;
    }

    /**
     * Drops the singleton so the next getInstance builds a fresh one from preferences, losing
     * in-memory state such as service info, version, identity flag and the default option.
     */
    public static void clear() {
        if (null != instance) {
            synchronized (CallSettings.class) {
                if (null != instance) {
                    instance = null;
                }
            }
        }
    }

    /**
     * The saved choice counts only when the configuration shows a default call type and a choice
     * other than -1 exists; otherwise the default is used. Example: saved 1 with the type shown
     * but canCallBack() false gives 4, while saved 7 is returned as 7.
     */
    public int getOutgoingCallOption() {
        int firstChoice = 4;
        int finalChoice = 4;
        boolean shouldUseDefault = true;
        if (CallController.getInstance().getUCConfiguration().isDefaultCallTypeShown()) {
            if (outgoingCallOption != -1) {
                shouldUseDefault = false;
            }
        }
        if (false == shouldUseDefault) {
            firstChoice = outgoingCallOption;
        } else {
            // No user selection saved - use suggested default
            firstChoice = outgoingCallOptionDefault;
        }
        // options that are not available fall back to 4
        switch (firstChoice) {
            case 0:
                if (true == canCallThrough()) {
                    finalChoice = firstChoice;
                }
                break;
            case 1:
                if (true == canCallBack()) {
                    finalChoice = firstChoice;
                }
                break;
          case 3:
                if (true == CallController.getInstance().getUCConfiguration().isVoipShown()) {
                    finalChoice = firstChoice;
                }
                break;
            case 2:
                finalChoice = firstChoice;
                break;
            case 4:
                finalChoice = firstChoice;
                break;            
            // Unrecognised values pass through unchanged, so callers get whatever was stored.
            default:
                finalChoice = firstChoice;
                break;
        }
        return finalChoice;
    }

    /**
     * Persists immediately so the choice survives clear(); passing -1 makes getOutgoingCallOption
     * use the default again.
     */
    public void setOutgoingCallOption(int outgoingCallOption) {
        this.outgoingCallOption = outgoingCallOption;
        ServicePreferences.setOutgoingCallOption(outgoingCallOption);
    }

    public void setOutgoingCallOptionDefault(int defaultCallOption) {
        outgoingCallOptionDefault = defaultCallOption;

    }

    /**
     * Falls back to the device line number only when nothing is stored and the permission check
     * passes. That result is not stored, so each call asks TelephonyManager again and may get null
     * or an empty string.
     */
    public String getOwnPhoneNumber() {
        String number = ownPhoneNumber;
        if (TextUtils.isEmpty(ownPhoneNumber)) {
//			try to get phone number of this device
            if ( PermissionUtils.canReadPhoneNumber()) {
                Context context = CallController.getInstance().getContext();
                TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
//				needs permission android.permission.READ_PHONE_STATE
                number = manager.getLine1Number();
            }
        }
        return number;
    }

    public String getVOIPOverCellularState(Context context) {
        String result = "";
        if (voipOverCellularStateEnabled == true) {
            result = context.getString(R.string.voip_over_celluar_on);
        } else {
            result = context.getString(R.string.voip_over_celluar_off);
        }
        return result;
    }

    /**
     * Passes the new state to the controller; the field itself is loaded from AppPreferences only
     * in the constructor.
     */
    public void setVOIPOverCellularState(boolean voipOverCellularStateEnabled) {
        this.voipOverCellularStateEnabled = voipOverCellularStateEnabled;
        CallController.getInstance().setVOIPOverCellularState(voipOverCellularStateEnabled);
    }

    /**
     * Also persists the value; an empty string makes getOwnPhoneNumber fall back to the device
     * number.
     */
    public void setOwnPhoneNumber(String ownPhoneNumber) {
        this.ownPhoneNumber = ownPhoneNumber;
        AppPreferences.setOwnPhoneNumber(ownPhoneNumber);
    }

    public void setIdentityEnabled(boolean isEnabled) {
        this.isIdentityEnabled = isEnabled;
    }

    public boolean hasRemoteOffice() {
        return serviceInfo.hasRemoteOffice();
    }

    private boolean hasAnywhere() {
        return serviceInfo.isAnywhereEnabled();
    }

    /**
     * True when any Anywhere location's number matches this device's own number per isSameNumber;
     * a null or empty list gives false.
     */
    private boolean isCapableOfAnywhereCallThrough() {
        ArrayList<AnywhereLocation> locations = serviceInfo.getAnywhereLocations();
        if (null != locations && !locations.isEmpty()) {
            for (AnywhereLocation anywhereLocData : locations) {
                if ( JidUtils.isSameNumber(anywhereLocData.getPhoneNumber(), getOwnPhoneNumber()) ) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean hasMobility() {
        return serviceInfo.isMobilityActive();
    }

    /**
     * Requires active mobility. With server major 21 or higher it also needs the flag from
     * setIdentityEnabled, while older or unknown versions treat mobility alone as enough.
     */
    private boolean isMobilityIdentityEnabled() {
        boolean enabled = false;
        if (hasMobility()) {
            if (true == isBroadWorksVersionAbove21()) {
                enabled = isIdentityEnabled;
            } else {
                enabled = true;
            }
        }
        return enabled;
    }

    /**
     * On server major 20 or higher, mobility identity or an Anywhere location matching the own
     * number qualifies; otherwise only mobility identity does. Example: version 20, mobility off,
     * one location equal to the own number and all device checks true gives true.
     */
    public boolean canCallThrough() {
        boolean capable = true;
        boolean capableWithService = false;
        if (isBroadWorksVersionAbove20()) {
            if (true == isMobilityIdentityEnabled() || true == isCapableOfAnywhereCallThrough() ) {
                capableWithService = true;
            } else {
                capableWithService = false;
            }
        } else {
            capableWithService = isMobilityIdentityEnabled();
        }
        capable = capableWithService && true == isMyTelephoneNumberShown
                && true == hasPhoneCapabilities(CallController.getInstance().getContext())
                && true == CallController.getInstance().getUCConfiguration().isCallsCircuitSwitchedEnabled()
                && false == CallController.getInstance().getSipCallManager().isRestrictedToVoip();
        return capable;
    }

    /**
     * Needs any one of mobility identity, Anywhere or remote office plus circuit-switched calls
     * and no VoIP restriction. Unlike canCallThrough, it does not check the device radio or number
     * visibility.
     */
    public boolean canCallBack() {
        boolean canCallBack = ( (true == isMobilityIdentityEnabled()) || (true == hasAnywhere())
                                        ||(true == hasRemoteOffice()) )
                && true == CallController.getInstance().getUCConfiguration().isCallsCircuitSwitchedEnabled()
                && false == CallController.getInstance().getSipCallManager().isRestrictedToVoip();
        return canCallBack;
    }

    /**
     * Only PHONE_TYPE_NONE counts as unable to call; GSM, CDMA and SIP phone types all pass.
     */
    private boolean hasPhoneCapabilities(Context context) {
        boolean canCall = true;
    // check capabilities
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        int phoneType = manager.getPhoneType();
        if (TelephonyManager.PHONE_TYPE_NONE == phoneType) {
            canCall = false;
        }
        return canCall;
    }

    public boolean hasVoiceMail() {
        return serviceInfo.hasVoiceMail();
    }

    public boolean hasAnywhereLoactions() {
        return serviceInfo.hasAnywhereLocations();
    }

    public void setServiceInfo(SubscriberSettings serviceInfo) {
        this.serviceInfo = serviceInfo;
    }

    public boolean hasMobilityCallControl() {
        return serviceInfo.getMobilityData().hasCallControl();
    }

    /**
     * Uses libphonenumber matching, so different formats of one number still match. The first
     * location with any result other than NO_MATCH or NOT_A_NUMBER decides; false when Anywhere is
     * disabled or nothing matches.
     */
    public boolean hasAnywhereCallControl(String phoneNumber) {
        boolean hasCallControl = false;
        if (serviceInfo.isAnywhereEnabled()) {
            ArrayList<AnywhereLocation> anywhereLocations = serviceInfo.getAnywhereLocations();
            for (AnywhereLocation loc : anywhereLocations) {
                PhoneNumberUtil.MatchType matchInfoType = PhoneNumberUtil.getInstance().isNumberMatch(phoneNumber, loc.getPhoneNumber());
                if (!(PhoneNumberUtil.MatchType.NO_MATCH.equals(matchInfoType)
                        || PhoneNumberUtil.MatchType.NOT_A_NUMBER.equals(matchInfoType))) {
                    hasCallControl = loc.hasCallControl();
                    break;
                }
            }
        }
        return hasCallControl;
    }

    public void setHasRemoteOffice(boolean isEnabled) {
        serviceInfo.setHasRemoteOffice(isEnabled);
    }

    public void setHasVoiceMail(boolean isEnabled) {
        serviceInfo.setHasVoiceMail(isEnabled);
    }

    /**
     * Null until setBroadWorksVersion runs; the version checks treat null as below every
     * threshold.
     */
    private ProtocolVersion version;

    public void setBroadWorksVersion(ProtocolVersion version) {
        this.version = version;
    }

    /**
     * Includes major version 20 itself: 20.x gives true, 19.x gives false.
     */
    public boolean isBroadWorksVersionAbove20() {
        return hasBroadworksVersion() && version.getMajor() >= 20;
    }

    public boolean hasBroadworksVersion() {
        return version != null;
    }

    public boolean isBroadWorksVersionAbove21() {
        return hasBroadworksVersion() && version.getMajor() >= 21;
    }

    public void addLocation(AnywhereLocation location) {
        serviceInfo.getAnywhereLocations().add(location);
    }

    /**
     * Numbers are compared by exact string equality, so a differently formatted number counts as
     * unknown and is appended; only the first match is replaced.
     */
    public void updateLocation(String phoneNumber, AnywhereLocation updatedLoc) {
        ArrayList<AnywhereLocation> anywhereLocations = serviceInfo.getAnywhereLocations();
        for (int i = 0; i < anywhereLocations.size(); i++) {
            AnywhereLocation loc = anywhereLocations.get(i);
            if (phoneNumber.equals(loc.getPhoneNumber())) {
                anywhereLocations.set(i, updatedLoc);
                return;
            }
        }
        addLocation(updatedLoc); // not known yet, so add it
    }

    public void setMobilityData(MobilityConfig mobilityData) {
        serviceInfo.setMobilityData(mobilityData);
    }

    public void setAnywhereData(AnywhereSettings anywhereData) {
        serviceInfo.setAnywhereData(anywhereData);
    }

    /**
     * Hiding the number also makes canCallThrough false. The stored number is cleared in memory
     * and preferences only when the controller does not show the number on login, and
     * getOwnPhoneNumber may then still return the device line number.
     */
    public void setMyTelephoneNumberShown(boolean isMyTelephoneNumberShown) {
        this.isMyTelephoneNumberShown = isMyTelephoneNumberShown;
        // reset the cached phone number if it's
        // not allowed to be shown at login
        if ( !isMyTelephoneNumberShown && !CallController.getInstance().toShowNumberOnLogin()) {
            setOwnPhoneNumber("");
        }
    }

    public String getMobilityPhoneNumber() {
        return serviceInfo.getMobilityData().getMobilePhoneNumber();
    }

}
