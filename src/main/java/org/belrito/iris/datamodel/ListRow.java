/*
 * Holds one row of a list display, filled by whichever constructor matches the row's content: a
 * label and color, a Contact with an optional PresenceBean, a title resource with a text value, or
 * a title resource with a selection state. Fields that a constructor doesn't set keep Java
 * defaults of null, zero or false.
 */
package org.belrito.iris.datamodel;

import com.belrito.android.umslibrary.model.PresenceBean;
import com.belrito.android.xsilibrary.contact.Contact;

public class ListRow {

    private String value;
    private int type;
    /**
     * An int resource id returned by getTitleRes, not text. It is zero when the constructor used
     * takes no title.
     */
    private int title;
    private String label;
    private boolean selected;
    private int color;
    private PresenceBean presenceBean;
    private Contact info;
    /**
     * Defaults to false for every constructor, so rows read as disabled until setEnabled(true) is
     * called.
     */
    private boolean enabled;

    public ListRow() {}

    public ListRow(int type) {
        this.type = type;
    }

    public ListRow(int type, String label, int color) {
        this.type = type;
        this.label = label;
        this.color = color;
    }

    public ListRow(int type, Contact info) {
        this.type = type;
        this.info = info;
    }

    public ListRow(int type, Contact info, PresenceBean presenceBean) {
        this.type = type;
        this.info = info;
        this.presenceBean = presenceBean;
    }

    public ListRow(int type, int title, String value) {
        this.title = title;
        this.value = value;
        this.type = type;
    }

    public ListRow(int type, int title, boolean selected) {
        this.title = title;
        this.selected = selected;
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public String getLabel() {
        return label;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public int getTitleRes() {
        return title;
    }

    public String getValue() {
        return value;
    }

    public Contact getInfo() {
        return info;
    }

    public PresenceBean getPresence() {
        return presenceBean;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
