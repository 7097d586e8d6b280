/*
 * Describes one menu entry: its id, title and icon resources set at construction, plus an optional
 * group, subtitle resource, action hint, selection state and LinkBean.Link. Equality is decided by
 * id alone.
 */
package org.belrito.iris.datamodel;

import com.belrito.android.umslibrary.model.LinkBean;

public class MenuItem2 {
    private int groupId;
    private int drawableId;
    private int actionHint;
    private int title;
    private int subTitle;
    private boolean selected;
    private int id;
    private int flag = 0;
    private LinkBean.Link link;

    /**
     * title and drawableId are int resource ids. groupId, subTitle and actionHint stay 0, and link
     * stays null, until their setters run.
     */
    public MenuItem2(int id, int title, int drawableId) {
        this.id = id;
        this.title = title;
        this.drawableId = drawableId;
    }

    public int getDrawableId() {
        return drawableId;
    }

    public int getId() {
        return id;
    }

    public int getTitle() {
        return title;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public boolean equals(Object o) {
        // Two items are equal when their ids match, regardless of titles, icons or selection. A
        // null argument gives false.
        MenuItem2 item = (MenuItem2) o;
        return item != null && item.getId() == id;
    }

    public void setActionHint(int actionHint) {
        this.actionHint = actionHint;
    }

    public int getActionHint() {
        return actionHint;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public int getGroupId() {
        return groupId;
    }

    public LinkBean.Link getLink() {
        return link;
    }

    public void setLink(LinkBean.Link link) {
        this.link = link;
    }

    public int getSubTitle() {
        return subTitle;
    }

    public void setSubTitle(int subTitle) {
        this.subTitle = subTitle;
    }

}
