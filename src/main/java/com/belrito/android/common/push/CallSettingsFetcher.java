package com.belrito.android.common.push;

import android.telephony.PhoneNumberUtils;

import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.xsilibrary.XsiClient;
import com.belrito.android.xsilibrary.core.AnywhereLocation;
import com.belrito.android.xsilibrary.core.CallForwardNoAnswer;
import com.belrito.android.xsilibrary.core.MobilityConfig;
import com.belrito.android.xsilibrary.core.MobilityNumber;
import com.belrito.android.xsilibrary.exception.HttpXsiException;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.android.xsilibrary.exception.XsiRequestException;

import java.util.List;

import org.belrito.iris.core.XsiSessionManager;

/**
 * Reads from the XSI server how a phone number is set up in BroadWorks Anywhere, Mobility and
 * Remote Office. Each lookup answers null when the number is not set up there.
 */
public class CallSettingsFetcher {

    /**
     * Credentials are restored before every lookup, so each request uses the stored login as it is
     * at that moment.
     */
    private static XsiClient client() {
        XsiSessionManager session = XsiSessionManager.getInstance();
        session.restoreCredentials();
        return session.createRequestManager(session.getLoginCredentials());
    }

    /**
     * The Anywhere location of the number; null when the server has none (404, with or without an
     * ErrorInfo document).
     */
    public static AnywhereLocation fetchAnywhereLocation(String number) throws XsiException {
        try {
            return client().getLocation(number);
        } catch (XsiRequestException e) {
            return null;
        } catch (HttpXsiException e) {
            if (e.getStatusCode() == 4) { // the REST engine reports 404 as 4 (invalid path)
                return null;
            }
            // Any other HTTP status reaches the caller as an exception.
            throw e;
        }
    }

    /**
     * The Mobility identity that rings the number.
     */
    public static MobilityNumber fetchMobilityNumber(String number) throws XsiException {
        List<MobilityNumber> numbers = client().getRemoteNumbers();
        // A null list is treated like an empty one, giving null.
        if (numbers != null) {
            for (MobilityNumber mobilityNumber : numbers) {
                // PhoneNumberUtils.compare ignores formatting such as spaces or dashes, so
                // differently written forms of one number match. The first match wins.
                if (PhoneNumberUtils.compare(number, mobilityNumber.getMobileNumber())) {
                    return mobilityNumber;
                }
            }
        }
        return null;
    }

    /**
     * The Mobility settings, when their mobile number is the given number.
     */
    public static MobilityConfig fetchMobilityConfig(String number) throws XsiException {
        // Returns null both when the server sends no settings and when they name a different
        // mobile number.
        MobilityConfig config = client().getMobilityData(CallSettings.getInstance().isBroadWorksVersionAbove20());
        if (config != null && PhoneNumberUtils.compare(number, config.getMobilePhoneNumber())) {
            return config;
        }
        return null;
    }

    /**
     * The Remote Office settings (service 205), when they point at the given number.
     */
    public static CallForwardNoAnswer fetchRemoteOffice(String number) throws XsiException {
        CallForwardNoAnswer settings = client().getServiceSettings(205);
        // Settings that forward to another number count as not set up for this one.
        if (settings != null && PhoneNumberUtils.compare(number, settings.getForwardNumber())) {
            return settings;
        }
        return null;
    }
}
