/*
 * Holds one presence update for a JID (show value, status text, priority, location, expiry and
 * several flags) and is mapped to and from JSON through Gson SerializedName annotations, several
 * of which accept two key spellings. The nested Location2 is filled either by Gson or from an
 * Android Address, in which case it picks region and city from the address levels and stamps the
 * device's current UTC offset made by getOffsetString. isSameLocation uses that same offset
 * format, so a stored timezone compares correctly against the present one.
 */
package com.belrito.android.umslibrary.model;

import android.location.Address;
import android.text.TextUtils;

import com.belrito.android.log.AppLogger;
import com.belrito.android.umslibrary.annotation.Exclude;
import com.belrito.android.umslibrary.request.AlertMeFirst;
import com.google.gson.annotations.SerializedName;

import java.util.TimeZone;

public class PresenceBean implements Cloneable {

    /**
     * Presence states offered to callers; nothing in this class stores one, since show is kept as
     * a plain string.
     */
    public enum PresenceState {
        PRESENCE_OFFLINE,
        PRESENCE_ONLINE,
        PRESENCE_AWAY,
        PRESENCE_BUSY,
        PRESENCE_CALL,
        PRESENCE_DND,
        PRESENCE_MEETING,
        PRESENCE_PENDING,
        PRESENCE_UNAVAILABLE,
        PRESENCE_TRAINING,
        PRESENCE_VACATION,
        PRESENCE_TEMP_OUT,
        PRESENCE_OUT_OF_OFFICE,
        PRESENCE_LUNCH,
        PRESENCE_GONE_FOR_DAY,
        PRESENCE_BUSINESS_TRIP
    }

    private static final String TAG = "PresenceBean";

    public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
	/**
	 * Returns "dnd" when show is "busy" in any letter case; every other value, null included,
	 * comes back unchanged.
	 */
	public String getShowValue()
    {
        if("busy".equalsIgnoreCase(show)) {return "dnd";}
        return show;
    }

    /**
     * Same mapping applied to the argument; the show field is neither read nor changed.
     */
    public String getShowValue(String show1)
    {
        if("busy".equalsIgnoreCase(show1)){return "dnd";}
        return show1;
    }

    public String getRes() {
		return res;
	}

	public void setRes(String res) {
		this.res = res;
	}

	@SerializedName("res")
    private String res;

    /**
     * Gson writes this under "jid" but reads either "jid" or "fullJid"; the other fields with
     * value and alternate names follow the same rule.
     */
    @SerializedName(value = "jid", alternate = "fullJid")
    private String jid;
    private String show;
    
    @SerializedName(value = "text", alternate = "freeText")
    private String status;

    @SerializedName(alternate = "priority",value="pri")
    private int priority;

    @SerializedName(alternate = "location",value="loc")
    private Location2 location;

    private long timestamp;

    @SerializedName(alternate = "expTime",value="expiration")
    private String expTime;
	private String attendantNumber;
	private boolean ringSplash;
    private int type;
    private boolean paEnabled;
    @SerializedName("alertMeFirst")
    private AlertMeFirst alertMeFirst;

    /**
     * Location payload nested in a presence; toString turns it into a short display label.
     */
    public static class Location2{
        @SerializedName(value = "city", alternate = "lclt")
        private String city;
        @SerializedName(value = "cntry", alternate = "cnty")
        private String country;
        @SerializedName(value = "reg")
        private String region;
        @SerializedName(value = "tz")
        private String timezone;
        @SerializedName(value = "loctext")
        private String locText;
        
        /**
         * Set within this class only by the Address constructor and read only by isUnitedStates;
         * when it is unset, US detection rests on the country names.
         */
        @Exclude
        private String countryCode;


        private boolean isUnitedStates() {
            return "US".equalsIgnoreCase(countryCode) || "United States".equalsIgnoreCase(country) || "USA".equalsIgnoreCase(country);
        }

        /**
         * The main part is city, else region; US or countryless locations then get the region
         * appended, others the country. Example: "Austin", "TX", "USA" gives "Austin, TX"; city
         * null, "Ontario", "Canada" gives "Ontario, Canada". With no city or region, the country
         * alone, else locText (possibly null), is returned.
         */
        @Override
        public String toString() {
            String toRet = getCity();
            if (TextUtils.isEmpty(toRet)) {
                toRet = getRegion();
            }
            if (!TextUtils.isEmpty(toRet)) {
                if (isUnitedStates() || TextUtils.isEmpty(getCountry())) {
                    // This compares references, which match only when toRet was taken from the
                    // region above, so a region-only label does not read "TX, TX".
                    if (toRet != getRegion() && !TextUtils.isEmpty(getRegion())) {
                        toRet += ", " + getRegion();
                    }
                } else {
                    toRet += ", " + getCountry();
                }
            } else {
                if (!TextUtils.isEmpty(getCountry())) {
                    toRet = getCountry();
                }else{
                    toRet = getLocText();
                }
            }
            return toRet;
        }

        public Location2(){
            AppLogger.logDebug(TAG, "Location Created");
        }

        /**
         * Walks admin area, sub-admin area, locality and sub-locality, keeping the latest
         * non-empty one, and returns it at the first position at or past index. Example, index 2
         * with "California", "Santa Clara" and an empty locality: position 2 still holds "Santa
         * Clara", which is returned. Null if all four are empty or index exceeds 3.
         */
        private String pickAddressPart(Address address, int index){
            String[] loc = {address.getAdminArea(),address.getSubAdminArea(),address.getLocality(),address.getSubLocality()};
            String lastResult=null;
            for (int i=0;i< loc.length;i++){
                if(!TextUtils.isEmpty(loc[i])){
                    lastResult = loc[i];
                }
                if(!TextUtils.isEmpty(lastResult)&&index <= i) {
                    return lastResult;
                }
            }
            return null;
        }

        /**
         * The timezone is the device's current offset, not one taken from the address. An
         * exception is logged and keeps whatever fields were set before it; the rest stay null.
         */
        public Location2(Address address) {
            try {
                this.country = address.getCountryName();
                this.countryCode = address.getCountryCode();
                this.region = pickAddressPart(address, 0);
                this.city = pickAddressPart(address, 2);
                this.timezone = getOffsetString(TimeZone.getDefault());
            }catch(Exception ex){
                AppLogger.logException(TAG,ex.getMessage(),ex);
            }
        }

        public String getLocText() {
            return locText;
        }

        public void setLocText(String locText){
            this.locText = locText;
        }

        public String getCountry() {
            return country;
        }

        public String getCity() {
            return city;
        }

        public String getRegion() {
            return region;
        }

        public String getTimezone() {
            return timezone;
        }

        public void setTimezone(String timezone) {
            this.timezone = timezone;
        }

        /**
         * Needs equal country, region and city ignoring case, and the stored timezone equal to the
         * device's offset now. A null part in the rebuilt location throws inside the try and
         * yields false.
         */
        public boolean isSameLocation(Address addr) {
            boolean result = false;
            try {
                Location2 loc = new Location2(addr);
                if(loc.country.equalsIgnoreCase(this.country)
                        &&getOffsetString(TimeZone.getDefault()).equalsIgnoreCase(this.timezone)
                        &&loc.region.equalsIgnoreCase(this.region)
                        &&loc.city.equalsIgnoreCase(this.city)){
                    result = true;
                }
            } catch (Exception e) {
                AppLogger.logException(TAG,e.getLocalizedMessage(),e);
            }
            return result;
        }
    }
    public PresenceBean() {
        AppLogger.logDebug(TAG,"PresenceBean");
    }

    public PresenceBean(String show) {

        this.show = show;
    }

    public String getJid() {
        return jid;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }


    public String getShow() {
        return show;
    }

    public void setShow(String show) {
        this.show = show;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public Location2 getLocation() {
        return location;
    }

    public void setLocation(Location2 location) {
        this.location = location;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getExpTime() {
        return expTime;
    }

    public void setExpTime(String expTime) {
        this.expTime = expTime;
    }

	public static final int PRIORITY_AWAY = -30;
    public static final int PRIORITY_DND = 100;

	public static final int PRIORITY_AVAILABLE = -10;
	public String getAttendantNumber() {
		return attendantNumber;
	}

	public void setAttendantNumber(String attendantNumber) {
		this.attendantNumber = attendantNumber;
	}

	public boolean isRingSplash() {
		return ringSplash;
	}

	public void setRingSplash(boolean ringSplash) {
		this.ringSplash = ringSplash;
	}
	
    /**
     * Object.clone copies fields shallowly, so the clone shares its Location2 and AlertMeFirst
     * instances with the original.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * Uses the offset at the current instant, so daylight saving counts. Example: -19,800,000 ms
     * is -330 minutes, giving "-05:30"; zero gives "+00:00".
     */
    public static String getOffsetString(TimeZone tz) {
        if(tz==null){
            return null;
        }
        long min = (tz.getOffset(System.currentTimeMillis()) / 60000);
        char c = '+';
        if (min < 0) {
            c = '-';
            min = -min;
        }
        return String.format("%c%02d:%02d", c, min / 60, min % 60);
    }

    public boolean isPaEnabled() {
        return paEnabled;
    }

    public void setPaEnabled(boolean paparazzoEnabled) {
        this.paEnabled = paparazzoEnabled;
    }

    public AlertMeFirst getAlertMeFirst() {
        return alertMeFirst;
    }

    public void setAlertMeFirst(AlertMeFirst alertMeFirst) {
        this.alertMeFirst = alertMeFirst;
    }
}
