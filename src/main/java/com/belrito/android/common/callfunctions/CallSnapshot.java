package com.belrito.android.common.callfunctions;

/*******************************************************************************
 *
 * Interface for objects used to represent a call event snapshot - a call event
 * is any event that happens during a call (e.g. a transfer) and a snapshot is
 * a representation of the call/conference at the moment when the event occurs
 * 
 *******************************************************************************
 */
public interface CallSnapshot {

    /**
     * Gets the type of the call event this snapshot represents.
     *
     * @return the type of the call event this snapshot represents
     */
    public int getType();

    /**
     * Returns a description for this snapshot. Content is dependent on the type of call event
     * that this snapshot represents
     *
     * @return Description of this event
     */
    public String getDescription();

    /**
     * Returns the timestamp of this snapshot
     *
     * @return The UNIX timestamp in milliseconds, or 0 if no timestamp
     */
    public long getTimestamp();

    /**
     * Returns the name associated with the {@link CallSnapshot}'s
     * call/conference.
     *
     * @return name
     */
    public String getName();

    /**
     * Returns the number associated with the {@link CallSnapshot}'s
     * call/conference.
     *
     * @return phone number
     */
    public String getNumber();
}
