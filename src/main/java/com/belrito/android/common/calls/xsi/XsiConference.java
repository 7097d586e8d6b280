package com.belrito.android.common.calls.xsi;

import com.belrito.android.common.calls.controller.CallController;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.ikusicloud.SmartParrot.R;

/** The Class XsiConference. */
public class XsiConference extends XsiCall {

    /** The Constant ID_CONFERENCE, the call id of a conference. */
    public static final String ID_CONFERENCE = "XSI_CONFERENCE";

    /** The participants. */
    private CopyOnWriteArrayList<XsiCall> participants = new CopyOnWriteArrayList<>();

    /** Instantiates a new XsiConference. */
    public XsiConference() {
        // Every conference gets the same fixed id, so any two XsiConference objects are equal.
        super(ID_CONFERENCE);
    }

    /**
     * Adds the participant.
     * 
     * @param xsiCall
     *            the xsi call
     */
    public void addParticipant(XsiCall xsiCall) {
        // Duplicates are not checked, so adding an equal call twice stores it twice.
        participants.add(xsiCall);
    }

    /**
     * Updates the participant.
     * 
     * @param call
     *            the call
     */
    public void updateParticipant(XsiCall call) {
        // Removal matches by callId. Removing then adding swaps in the new object and moves the
        // entry to the end of the list.
        participants.remove(call);
        participants.add(call);
    }

    /**
     * Removes the participant.
     * 
     * @param xsiCall
     *            the xsi call
     */
    public void removeParticipant(XsiCall xsiCall) {
        participants.remove(xsiCall);
    }

    /**
     * Gets the participants.
     * 
     * @return the participants
     */
    public List<XsiCall> getParticipants() {
        // This returns the live list. Because it is copy-on-write, iterating it does not throw
        // when another thread changes it.
        return participants;
    }

    @Override
    public boolean isConference() {
        return true;
    }

    /**
     * Gets the participants' display names as a comma separated list.
     * 
     * @return the name
     */
    @Override
    public String getDisplayName() {
        // Example: participants "Ann" and "Bob" give "Ann, Bob". With no participants the result
        // is "".
        StringBuilder list = new StringBuilder();
        boolean isFirstContact = true;
        for (XsiCall participant : participants) {
            if (isFirstContact) {
                isFirstContact = false;
            } else {
                list.append(", ");
            }
            list.append(participant.getDisplayName());
        }
        return list.toString();
    }

    /**
     * Gets the address. Returns localized string of "conference"
     * 
     * @return the address
     */
    @Override
    public String getDisplayNumber() {
        return CallController.getInstance().getContext().getString(R.string.conference);
    }

    /**
     * Checks whether a call is participant of this conference.
     * 
     * @param call
     *            the call
     * @return true, if successful
     */
    public boolean hasParticipant(XsiCall call) {
        return participants.contains(call);
    }

    /**
     * Checks whether the first participant has call control,
     * if so, whole conference displays call control.
     * 
     * @return true, if successful
     */
    @Override
    public boolean hasCallControl() {
        // Only the first participant decides. An empty conference reports no call control.
        return (!participants.isEmpty() && (participants.get(0) != null) && participants.get(0).hasCallControl());
    }

    @Override
    public boolean equals(Object o) {
        // The other object must also be a conference. The id check in super then always passes,
        // since all conferences share one id.
        return o instanceof XsiConference && super.equals(o);
    }
}
