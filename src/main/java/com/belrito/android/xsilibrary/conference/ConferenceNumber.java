/*
 * Describes a conference dial-in (number, room, bridge, pin, type) and renders it into several
 * dial strings. The number, room, bridge and pin setters pass their values through NumberSanitizer
 * before storing them. confType selects the format without regard to case: "UVS" and "Meet-me" get
 * SIP forms, and every other value, including the default "Other", gets the plain dial form.
 * buildVCardNumber must run after the setters to refresh the stored vCard string, which equals and
 * hashCode also use.
 */
package com.belrito.android.xsilibrary.conference;

import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.belrito.android.xsilibrary.crypto.NumberSanitizer;

import java.io.Serializable;

public class ConferenceNumber implements Serializable {

    private static final long serialVersionUID = -3195579974795664073L;

    /**
     * All string fields start as "" rather than null, so the builders and hashCode can use any
     * field that was never set.
     */
    private String number = "";

    private String confType = "Other";

    private String roomId = "";

    private String bridgeId = "";

    private String pin = "";

    /**
     * Only buildVCardNumber writes this field; until it runs, the field stays "" even after the
     * other fields change.
     */
    private String vCardNumber = "";

    public ConferenceNumber() {

        super();
    }

    public void setNumber(String number) {

        this.number = NumberSanitizer.sanitize(number);
    }

    public String getConfType() {

        return confType;
    }

    public void setConfType(String confType) {

        this.confType = confType;
    }

    public void setRoomId(String roomId) {

        this.roomId = NumberSanitizer.sanitize(roomId);
    }

    public void setBridgeId(String bridgeId) {

        this.bridgeId = NumberSanitizer.sanitize(bridgeId);
    }

    public void setPin(String pin) {

        this.pin = NumberSanitizer.sanitize(pin);
    }

    public String getVCardNumber() {
        return vCardNumber;
    }

    @Override
    public boolean equals(Object other) {
        // Compares all six fields including vCardNumber, so two otherwise matching numbers differ
        // when only one of them has had buildVCardNumber called.
        boolean result = false;

        if (other != null && other instanceof ConferenceNumber) {
            ConferenceNumber anotherConferenceNumber = (ConferenceNumber) other;

            if (isSameValue(this.number, anotherConferenceNumber.number)
                    && isSameValue(this.confType, anotherConferenceNumber.confType)
                    && isSameValue(this.roomId, anotherConferenceNumber.roomId)
                    && isSameValue(this.bridgeId, anotherConferenceNumber.bridgeId)
                    && isSameValue(this.pin, anotherConferenceNumber.pin)
                    && isSameValue(this.vCardNumber, anotherConferenceNumber.vCardNumber)) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Treats null and "" as the same value; a non-empty value must match exactly, case included.
     */
    private boolean isSameValue(String thisValue, String otherValue) {
        if (TextUtils.isEmpty(thisValue)) {
            return TextUtils.isEmpty(otherValue);
        } else {
            return thisValue.equals(otherValue);
        }
    }

    @Override
    public int hashCode() {
        // Sums the field hashes, so field order does not affect the result, and an empty field
        // adds 0.
        int hashcode = 13;
        hashcode += this.number.hashCode();
        hashcode += this.confType.hashCode();
        hashcode += this.roomId.hashCode();
        hashcode += this.bridgeId.hashCode();
        hashcode += this.pin.hashCode();
        hashcode += this.vCardNumber.hashCode();

        return hashcode;
    }

    /**
     * Joins number and room with ";" and adds ";pin" unless the pin is empty or the type is UVS;
     * number "5551234", room "77", pin "9" and type "Other" give "5551234;77;9", and type "UVS"
     * gives "5551234;77".
     */
    public void buildVCardNumber() {
        StringBuilder vCardNumber = new StringBuilder();

        vCardNumber.append(number);
        vCardNumber.append(";");
        vCardNumber.append(roomId);

        if (!TextUtils.isEmpty(pin) && !"UVS".equalsIgnoreCase(confType)) {
            vCardNumber.append(";");
            vCardNumber.append(pin);
        }

        this.vCardNumber = vCardNumber.toString();
    }

    /**
     * Prefers the number with separators stripped, then the bridge id as stored; the ";" and room
     * are always added, so with no room the result ends in ";". Number "555-1234", room "77", pin
     * "9" and a non-UVS type give "5551234;77;9".
     */
    public String getCallBackNumber() {
        StringBuilder callBackNumber = new StringBuilder();
        if (!TextUtils.isEmpty(number)) {
            callBackNumber.append(PhoneNumberUtils.stripSeparators(number));
        } else if (!TextUtils.isEmpty(bridgeId)) {
            callBackNumber.append(bridgeId);
        }

        callBackNumber.append(";");

        callBackNumber.append(roomId);

        if (!TextUtils.isEmpty(pin) && !"UVS".equalsIgnoreCase(confType)) {
            callBackNumber.append(";");
            callBackNumber.append(pin);
        }

        return callBackNumber.toString();
    }

    /**
     * Uses the stripped number, or when it is empty the part of the bridge id before "@"; the "@"
     * and domain go at the very end, after the room parameter. Number "", bridge "conf@host" and
     * room "42" give "sip:conf;roomid=42@host". roomid is added even when the room is empty.
     */
    private String buildUvsNumber() {
        StringBuffer uvsConferenceNumber = new StringBuffer();
        boolean isBridgeIdUsed = false;

        uvsConferenceNumber.append("sip:");
        if (!TextUtils.isEmpty(number)) {
            uvsConferenceNumber.append(PhoneNumberUtils.stripSeparators(number));
        }

        else if (!TextUtils.isEmpty(bridgeId)) // no number use bridgeId
        {
            if (bridgeId.contains("@")) {
                uvsConferenceNumber.append(bridgeId.substring(0, bridgeId.indexOf("@")));
            } else {
                uvsConferenceNumber.append(bridgeId);
            }
            isBridgeIdUsed = true;
        }
        uvsConferenceNumber.append(";roomid=");
        uvsConferenceNumber.append(roomId);

        if (isBridgeIdUsed && bridgeId.contains("@"))
            uvsConferenceNumber.append(bridgeId.substring(bridgeId.indexOf("@")));

        return uvsConferenceNumber.toString();
    }

    /**
     * Chooses its source the same way as the UVS form, but confid and pin are each added only when
     * non-empty; bridge "conf@host", room "42" and pin "9" give "sip:conf;confid=42;pin=9@host".
     */
    private String buildMeetMeNumber() {
        StringBuffer meetMeConferenceNumber = new StringBuffer();
        boolean isBridgeIdUsed = false;

        meetMeConferenceNumber.append("sip:");

        if (!TextUtils.isEmpty(number)) {
            meetMeConferenceNumber.append(PhoneNumberUtils.stripSeparators(number));
        }

        else if (!TextUtils.isEmpty(bridgeId)) // no number use bridgeId
        {
            if (bridgeId.contains("@")) {
                meetMeConferenceNumber.append(bridgeId.substring(0, bridgeId.indexOf("@")));
            } else {
                meetMeConferenceNumber.append(bridgeId);
            }
            isBridgeIdUsed = true;
        }

        if (!TextUtils.isEmpty(roomId)) {
            meetMeConferenceNumber.append(";confid=");
            meetMeConferenceNumber.append(roomId);
        }

        if (!TextUtils.isEmpty(pin)) {
            meetMeConferenceNumber.append(";pin=");
            meetMeConferenceNumber.append(pin);
        }

        if (isBridgeIdUsed && bridgeId.contains("@"))
            meetMeConferenceNumber.append(bridgeId.substring(bridgeId.indexOf("@")));

        return meetMeConferenceNumber.toString();
    }

    /**
     * Adds ";room" and ";pin" when present, each followed by "#" if it ends in a digit; number
     * "555-1234", room "77" and pin "9" give "5551234;77#;9#", while a room ending in a letter
     * gets no "#". Unlike the SIP forms, it never falls back to the bridge id.
     */
    private String buildPrivateNumber() {
        StringBuffer privateConferenceNumber = new StringBuffer();

        privateConferenceNumber.append(PhoneNumberUtils.stripSeparators(number));

        if (!TextUtils.isEmpty(roomId)) {
            privateConferenceNumber.append(";");
            privateConferenceNumber.append(roomId);

            if (Character.isDigit(privateConferenceNumber.charAt(privateConferenceNumber.length() - 1))) {
                privateConferenceNumber.append("#");
            }
        }

        if (!TextUtils.isEmpty(pin)) {
            privateConferenceNumber.append(";");
            privateConferenceNumber.append(pin);

            if (Character.isDigit(privateConferenceNumber.charAt(privateConferenceNumber.length() - 1))) {
                privateConferenceNumber.append("#");
            }
        }
        return privateConferenceNumber.toString();
    }

    public String getConferenceNumber() {
        if ("UVS".equalsIgnoreCase(confType)) {
            return buildUvsNumber();
        } else if ("Meet-me".equalsIgnoreCase(confType)) {
            return buildMeetMeNumber();
        }

        return buildPrivateNumber();
    }

    /**
     * Compares uri exactly against the UVS or Meet-me form; for any other type it returns false
     * without building a string. uri must not be null.
     */
    public boolean matchesConferenceNumber(String uri) {
        if ("UVS".equalsIgnoreCase(confType)) {
            return uri.equals(buildUvsNumber());
        } else if ("Meet-me".equalsIgnoreCase(confType)) {
            return uri.equals(buildMeetMeNumber());
        }

        return false;
    }

}
