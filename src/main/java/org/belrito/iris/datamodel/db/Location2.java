/*
 * Represents a saved location with a label and a time zone id, used to show the current local time
 * there and to compare locations. The TimeZone is resolved from timezoneId on first use and cached
 * in the object. getFormattedTime formats the current time through one SimpleDateFormat shared by
 * all instances. equals compares ids, while isSameLocation compares label and time zone, so two
 * rows with different ids can still be the same location.
 */
package org.belrito.iris.datamodel.db;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import com.belrito.android.log.AppLogger;

public class Location2 {

    private static final String TAG = Location2.class.getName();
    /**
     * Created on first use and shared by all instances. Its time zone is overwritten on each
     * getFormattedTime call, just before formatting.
     */
    private static SimpleDateFormat dateFormat;

    // Location attributes
    private Long id;

    private String label;

    private String timezoneId;

    private Integer offset;

    private Long lastUsedTs;

    private TimeZone timeZone;

    public Location2() {
        super();
    }

    public Location2(Long id, String label, String timezoneId, Integer offset, Long lastusedTS) {
        super();
        this.id = id;
        this.label = label;
        this.timezoneId = timezoneId;
        this.offset = offset;
        this.lastUsedTs = lastusedTS;
    }

    /**
     * @return the id
     */
    public Long getId() {
        return id;
    }

    /**
     * @param id the id to set
     */
    public void setId(Long id) {
        this.id = id;
    }

    /**
     * @return the label
     */
    public String getLabel() {
        return label;
    }

    /**
     * @param label the label to set
     */
    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * @return the timezoneId
     */
    public String getTimezoneId() {
        return timezoneId;
    }

    /**
     * @param timezoneId the timezoneId to set
     */
    public void setTimezoneId(String timezoneId) {
        this.timezoneId = timezoneId;
    }

    /**
     * @return the offset
     */
    public Integer getOffset() {
        return offset;
    }

    /**
     * @param offset the offset to set
     */
    public void setOffset(Integer offset) {
        this.offset = offset;
    }

    /**
     * @return the lastUsedTs
     */
    public Long getLastUsedTs() {
        return lastUsedTs;
    }

    /**
     * @param lastusedTS the lastusedTS to set
     */
    public void setLastUsedTs(Long lastusedTS) {
        this.lastUsedTs = lastusedTS;
    }

    public String getFormattedTime() {

        if (dateFormat == null) {
            // The pattern hh:mm a gives 12-hour time with an AM/PM marker. For example, 14:05 in
            // the location's zone formats as 02:05 PM; the marker text follows the default locale.
            dateFormat = new SimpleDateFormat("hh:mm a");
        }
        TimeZone tz = getTimeZone();
        String s;
        if (tz != null) {
            dateFormat.setTimeZone(tz);
            s = dateFormat.format(new Date());
        } else {
            // A location without a zone id yields an empty string rather than the device's local
            // time.
            s = "";
        }
        return s;
    }

    public TimeZone getTimeZone() {
        // The zone is resolved only once, so a later setTimezoneId call does not replace a zone
        // already cached. TimeZone.getTimeZone returns GMT for an id it does not recognise.
        if (timeZone == null && timezoneId != null) {
            timeZone = TimeZone.getTimeZone(timezoneId);
        }
        return timeZone;
    }

    @Override
    public boolean equals(Object bean) {
        boolean res = false;
        try {
            if (bean != null) {
                // A null id on this object, or an argument that is not a Location2, throws and is
                // caught, giving false.
                res = this.id.equals(((Location2) bean).id);
            }
        } catch (Exception e) {
            AppLogger.logException(TAG, e.getMessage(), e);
        }
        return res;
    }

    public boolean isSameLocation(Location2 currentLocation) {
        boolean res = false;
        try {
            if (currentLocation != null && this.label.equalsIgnoreCase(currentLocation.getLabel())) {
                TimeZone tz1 = getTimeZone();
                TimeZone tz2 = currentLocation.getTimeZone();
                // Two null zones count as equal through ==, while a null zone on only one side
                // throws, which is logged and gives false. A null label on this object also ends
                // up as false. For example, labels Home and home that both use the zone id
                // Europe/Paris match.
                res = tz1 == tz2 || (tz1.equals(tz2));
            }
        } catch (Exception e) {
            AppLogger.logException(TAG, e.getMessage(), e);
        }

        return res;
    }
}
