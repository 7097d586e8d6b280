/*
 * Holds a notification's id, message text, time, and an optional tag and line count. The id alone
 * decides equality.
 */
package org.belrito.iris.datamodel;

public class Notification2 {
    /**
     * Starts at -1 and keeps that value until setTotalLines is called.
     */
    private int totalLines = -1;
    private String message;
    private long time;
    private int id;
    private String tag;

    public Notification2(int id) {
        this.id = id;
    }

    /**
     * notificationTime is stored in time, the same field that getTime and setTime use.
     */
    public Notification2(int id, String message, long notificationTime) {
        this.id = id;
        this.message = message;
        this.time = notificationTime;
    }

    public int getId() {
        return id;
    }

    public String getMessage() {
        return message;
    }

    public long getTime() {
        return time;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setTotalLines(int totalLines) {
        this.totalLines = totalLines;
    }

    public int getTotalLines() {
        return totalLines;
    }

    @Override
    public boolean equals(Object object) {
        // The instanceof check makes null or any other type compare as false; otherwise only the
        // ids are compared.
        return object instanceof Notification2 && ((Notification2) object).getId() == id;
    }
}
