/*
 * Holds one row of a list display: a numeric type, a title, an optional subtitle and status, a
 * color resource, selection and enabled flags, and an optional Location2. For certain types, the
 * location's formatted time is folded into the text shown.
 */
package org.belrito.iris.datamodel;

import com.ikusicloud.SmartParrot.R;

import org.belrito.iris.datamodel.db.Location2;

public class ListEntry {

    private boolean selected;
    private int type;
    /**
     * Only the no-argument constructor keeps this default. Every other constructor overwrites it,
     * and the shorter ones pass -1.
     */
    private int color = R.color.PrimaryContentText;
    private CharSequence title;
    private String status;
    private String subTitle;
    /**
     * Stays at Integer.MIN_VALUE, widened to long, until setId is called.
     */
    private long id = Integer.MIN_VALUE;
    private Location2 location;
    /**
     * Entries start enabled, unlike ListRow, whose flag defaults to false.
     */
    private boolean enabled = true;

    public ListEntry() {}

    public ListEntry(int type, CharSequence title, String subTitle, int color) {
        this.title = title;
        this.subTitle = subTitle;
        this.type = type;
        this.color = color;
    }

    public void setId(long id) {
        this.id = id;
    }

    public ListEntry(int type, CharSequence title) {
        this(type, title, null, -1);
    }

    public ListEntry(int type, CharSequence title, String subTitle) {
        this(type, title, subTitle, -1);
    }

    public ListEntry(int type, CharSequence title, int color) {
        this(type, title, null, color);
    }

    public int getType() {
        return type;
    }

    public int getColor() {
        return color;
    }

    public CharSequence getTitle() {
        return title;
    }

    /**
     * With no location the subtitle is returned as is. With a location, type 3 appends a space and
     * the formatted time (subtitle "Home" becomes "Home " followed by the time), type 4 appends
     * only a space, and type 6 shows the time alone. Any other type keeps the subtitle.
     */
    public String getDisplayText() {
        String displayText = subTitle;
        if (location != null) {
            switch (type) {
                case 3:
                    displayText = location != null ? subTitle + " " + location.getFormattedTime() : subTitle;
                    break;
                case 4:
                    displayText = subTitle + " ";
                    break;
                case 6:
                    displayText = location.getFormattedTime();
                    break;
            }
        }
        return displayText;
    }

    /**
     * Returns an empty string rather than null when no location is set.
     */
    public String getLocationText() {
        return location != null ? location.getFormattedTime() : "";
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setLocation(Location2 location) {
        this.location = location;
    }

    public Location2 getLocation() {
        return location;
    }
}
