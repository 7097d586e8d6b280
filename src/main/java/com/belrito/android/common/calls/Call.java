package com.belrito.android.common.calls;

import android.text.TextUtils;

import com.belrito.android.helper.AppUtils;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.xsilibrary.contact.Contact;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import com.ikusicloud.SmartParrot.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Vector;

/**
 * Voice call representation object.
 */
public class Call implements Cloneable {
    
    /**
     * Sentinel for transferTalkFirstCallId; isTransferTalkFirst and transformToNormalCall rely on
     * this exact value.
     */
    public static final int NO_TRANSFER_ID = -1;
    
    private ArrayList<String> waitingDTMFs;

    private int id;

    private boolean isOutgoing;

    private volatile boolean isVideo;

    private int transferTalkFirstCallId;

    private Date initTime;

    private Date startTime;

    private volatile Vector<Contact> remoteContactInfosList = new Vector<Contact>();

    private boolean isMuted;

    private boolean isFAC = false;
    /**
     * holds the display number
     */
    private String displayNumber = "";
    /**
     * holds the display name
     */
    private String displayName = "";
    /**
     * holds the original PAI Name header value 
     */
    private String paiName = "";
    /**
     * holds the original PAI Number header value 
     */
    private String paiNumber = "";
    /**
     * indicates that this test call generated from the test call service
     */
    private boolean isTestCall;
    /**
     * holds the original dialed number (the user pressed, with leading or following characters if exists), for example: 123#
     */
    private String originalDialedNumber = "";
    /**
     * represents the conference state.
     * 2 - the participant is pending
     * 1 - the conference is pending
     * 4 - the participant is added to the conference
     * -1 - no conference is pending / not initiated / not in conference mode
     */
    private volatile int conferenceState = -1;
    /**
     * holds the state
     */
    private volatile int state = -1;

    private String securityLevel = "";
    
    private boolean isTransferCompleted = false;

    /**
     * basic constructor. can be incoming/outgoing/transfer new call/experts transfer new call.
     */
    public Call(int callId, Contact remoteContact, int callState, boolean isVideo, int transferTalkFirstCallId, boolean isFAC,
	    String securityLevel) {
	// Only states 1, 2 and 4 may start a call; any other value throws IllegalStateException before
	// any field is set.
	validateInitialCallState(callState);

	this.id = callId;
	// conferenceState is still -1 here, so adding the first contact never rebuilds the display
	// text.
	addRemoteContactInfo(remoteContact);
	this.state = callState;
	// The direction is fixed once, from the initial state 1; later state changes leave it as it
	// is.
	this.isOutgoing = (callState == 1);
	this.isVideo = isVideo;
	this.transferTalkFirstCallId = transferTalkFirstCallId;
	this.initTime = new Date();
	this.isFAC = isFAC;
	this.securityLevel = securityLevel;
    }

    public Call(int callId, Contact remoteContact, int callState, boolean isVideo, int transferTalkFirstCallId,
	String securityLevel) {
	this(callId, remoteContact, callState, isVideo, transferTalkFirstCallId, false, securityLevel);
    }

    public Call(int callId, Contact remoteContact, int callState, boolean isVideo, String securityLevel) {
	this(callId, remoteContact, callState, isVideo, Call.NO_TRANSFER_ID, false, securityLevel);
    }

    public Call(int callId, Contact remoteContact, int callState, boolean isVideo, int transferTalkFirstCallId, boolean isFAC,
	    String securityLevel, ArrayList<String> waitingDTMFs, boolean isTestCall, String originalDialedNumber) {
	this(callId, remoteContact, callState, isVideo, transferTalkFirstCallId, isFAC, securityLevel);
	// Stored as given, so it may be null; hasWaitingDTMFs treats null and empty alike.
	this.waitingDTMFs = waitingDTMFs;
	this.isTestCall = isTestCall;
	this.originalDialedNumber = originalDialedNumber;
    }
    
    public ArrayList<String> getWaitingDTMFs() {
        return waitingDTMFs;
    }
    
    public boolean hasWaitingDTMFs() {
        return waitingDTMFs != null && !waitingDTMFs.isEmpty();
    }

    /**
     * @return state of the call.
     */
    public int getState() {
	// Set by the methods below: 512 early media, 8 active, 16 held, 32 remote hold, 128
	// terminated, 256 completed elsewhere, 1024 handover, 2 by updateIncoming.
	return state;
    }

    public boolean isVideo() {
	return isVideo;
    }

    public void setVideo(boolean isVideo) {
	this.isVideo = isVideo;
    }

    public int getId() {
	return id;
    }

    /**
     * Returns the live Vector, so changes made by callers alter this call's contacts without
     * refreshing the display text.
     */
    public Vector<Contact> getRemoteContactInfosList() {
	return remoteContactInfosList;
    }

    /**
     * @return the first remote contact
     */
    public Contact getCallContactInfo() {
	// Throws ArrayIndexOutOfBoundsException if the list is empty.
	return remoteContactInfosList.get(0);
    }
    
    /**
     * Returns the last added contact in a conference call
     */
    public Contact getLastConferenceContact() {
	// Null unless the conference has started (conferenceState 4); otherwise the most recently
	// added contact.
	Contact conferenceContact = (isConference() ? remoteContactInfosList.get(remoteContactInfosList.size() - 1) : null);
	return conferenceContact;
    }

    public void addRemoteContactInfo(Contact remoteContact) {
	remoteContactInfosList.add(remoteContact);
	// Only in conference mode is the display name built from the whole list, so only then is it
	// rebuilt on each add.
	if (isConference()) {
	    updateDisplayInformation();
	}
    }

    public void removeRemoteContactInfo(final String number) {
	
	Collection<Contact> iterator = remoteContactInfosList;
	
	// Only the first contact whose number matches, either exactly or by national significant
	// number, is removed. The break also ends the iteration right after the removal, which a
	// for-each over the Vector would not tolerate.
	for (final Contact info : iterator) {
	    final String infoNumber = info.getFormattedNumber();
	    boolean match = PhoneNumberUtil.MatchType.NSN_MATCH.equals(PhoneNumberUtil.getInstance().isNumberMatch(number, infoNumber))
		    || PhoneNumberUtil.MatchType.EXACT_MATCH.equals(PhoneNumberUtil.getInstance().isNumberMatch(number,infoNumber));

	    if (match) {
		remoteContactInfosList.remove(info);
		break;
	    }
	}
    }

    private void removeLastConferenceContact() {
	if (isConference()) {
	    if (remoteContactInfosList.size() > 0) {
		remoteContactInfosList.remove(remoteContactInfosList.size() - 1);
            }
	}
    }

    public boolean isConference() {
	return conferenceState == 4;
    }

    public Date getInitTime() {
	return initTime;
    }

    public void startEarlyMedia() {
	this.state = 512;
    }

    public void startCall() {
	// Leaving handover (1024) keeps the original start time, so the call duration is not reset.
	if (state != 1024) {
            startTime = new Date();
        }
	state = 8;
    }

    public void holdCall() {
	state = 16;
    }

    public void remoteHoldCall() {
	state = 32;
    }
    public void terminateCall() {
	state = 128;
    }

    public void completeElsewhere() {
	state = 256;
    }

    public void initConference() {
	conferenceState = 1;
    }

    public void setPendingParticipant() {
	conferenceState = 2;
    }

    public void resetPendingParticipant() {
	conferenceState = -1;
    }

    public boolean isPendingParticipant() {
	return conferenceState == 2;
    }

    public void initConferenceFailed() {
	conferenceState = -1;
	removeLastConferenceContact();
    }

    public void startConference(int confId) {
	// From here on the call carries the conference id, so lookups by the old id no longer match.
	id = confId;
	conferenceState = 4;
	state = 8;
	updateDisplayInformation();
    }

    public boolean isOnHold() {
	return state == 16 
		|| state == 32;
    }
    
    public boolean isRemoteHold() {
	return state == 32;
    }

    public boolean isEarlyMedia() {
	return state == 512;
    }

    public void resumeCall() {
	state = 8;
    }

    public void startHandover() {
	state = 1024;
    }

    public void updateIncoming() {
	state = 2;
    }

    public void muteCall() {
	isMuted = true;
    }

    public void unmuteCall() {
	isMuted = false;
    }

    public boolean isMuted() {
	return isMuted;
    }

    public Date getStartTime() {
	return startTime;
    }

    public boolean isOutgoing() {
	return isOutgoing;
    }

    public boolean isFAC() {
	return isFAC;
    }

    public boolean isTransferTalkFirst() {
	return transferTalkFirstCallId != Call.NO_TRANSFER_ID;
    }

    /**
     * Anything outside 1, 2, 4, 512 and 1024 counts as accepted, including held, terminated (128)
     * and completed elsewhere (256).
     */
    public boolean isAccepted() {
	return !(state == 2 
		|| state == 4 
		|| state == 1 
		|| state == 512
		|| state == 1024);
    }
    
    public boolean isAcceptedOrEarlyMedia() {
	return isAccepted() || isEarlyMedia();
    }
    
    public boolean isAcceptedOrHandover() {
	return isAccepted() || (state == 1024);
    }
    
    public boolean isTerminated() {
	return (state == 128);
    }
    
    public boolean isCompletedElsewhere() {
	return (state == 256);
    }

    private void validateInitialCallState(int callState) {
	if (callState != 1 
		&& callState != 2
	   && callState != 4) {
            throw new IllegalStateException();
        }
    }

    public int getTransferTalkFirstId() {
	return transferTalkFirstCallId;
    }

    public void transformToNormalCall() {
	transferTalkFirstCallId = Call.NO_TRANSFER_ID;
    }

    public String getSecurityLevel() {
	return securityLevel;
    }

    public void setSecurityLevel(String securityLevel) {
	this.securityLevel = securityLevel;
    }

    public String getOriginalDialedNumber() {
	return originalDialedNumber;
    }
    
    public boolean isTestCall() {
	return this.isTestCall;
    }
    /**
     * updates the paiName, when incoming call with PAI
     * @param paiName
     */
    public void setPaiName(String paiName) {
	// Null is stored as "" so updateDisplayInformation can test and compare it without null
	// checks.
	if (paiName == null) {
	    this.paiName = "";
	} else {
	    this.paiName = paiName;
	}
    }
    /**
     * updates the paiNumber, when incoming call with PAI
     * @param paiNumber
     */
    public void setPaiNumber(String paiNumber) {
	if (paiNumber == null) {
	    this.paiNumber = "";    
	} else {
	    // Only the user part of the header value is kept.
	    this.paiNumber = AppUtils.getUserPart(paiNumber);
	}
    }
    /**
     * @return the display name for this call. this name is specifically designed for
     * the call screen display.
     */
    public String getDisplayName() {
	return displayName;
    }
    
    /**
     * @return the display number for this call. this number should be displayed with 
     * the display name in the call screen
     */
    public String getDisplayNumber() {
	return displayNumber;
    }
    
    /**
     * update the {@link #displayName} and {@link #displayNumber}, 
     */
    public void updateDisplayInformation() {
	// Rebuilds displayName and displayNumber. A conference with contacts named Alice and Bob gets
	// the name "Alice, Bob"; a contact without a short name shows its formatted number instead.
	String number = "";
    String name = "";
		if (isConference()) {
		    // this is conference call, get the conference user list
		    StringBuilder callName = new StringBuilder("");
		    boolean isFirst = true;
		    for (Contact info: remoteContactInfosList) {
			// append all the users in the list, separate with a comma
			if (isFirst) {
			    isFirst = false;
			} else {
			    callName.append(", ");
			}

			String contactName = AppUtils.getContactShortName(info, false);
			if (!TextUtils.isEmpty(contactName)) {
			    callName.append(contactName);
			} else {
				callName.append(info.getFormattedNumber());
			}
		    }
		    name = callName.toString();
		    // Needs CallController to hold a context; in conference mode this label takes the
		    // place of the number.
		    number = CallController.getInstance().getContext().getString(R.string.conference);
		} else {
		    // this is plain call, update the display name and number normally
		    // set the number
		    number = paiNumber;
		    // A PAI number takes precedence over the contact's own number.
		    if (TextUtils.isEmpty(number)) {
		    // Plain calls need at least one remote contact here.
		    number = remoteContactInfosList.get(0).getFormattedNumber();
			}
		    // set the name
		    name = AppUtils.getContactDisplayName(remoteContactInfosList.get(0));
			// The PAI name is used only when the contact has no name or its name has the same user
			// part as the number.
			if (TextUtils.isEmpty(name) || AppUtils.getUserPart(name).equals(AppUtils.getUserPart(number))) {
			name = paiName;
		    }
		}
		
		// check whether the number is a FAC number
		if (!CallHelper.isFACNumber(AppUtils.getUserPart(number))) {
		    // This only ever clears isFAC; a call built as non-FAC is never set to FAC here.
		    isFAC = false;
		}
		

	// Everything from ";roomid=" on is cut from both name and number before they are compared and
	// shown.
	if (name.contains(";roomid=")) {
	    name = name.substring(0, name.indexOf(";roomid="));
            }
	if (number.contains(";roomid=")) {
	    number = number.substring(0, number.indexOf(";roomid="));
            }

	// When the name is missing or matches the number, the number goes into displayName and
	// displayNumber stays empty, so it is not shown twice.
	if (TextUtils.isEmpty(name) || AppUtils.getUserPart(name).equals(AppUtils.getUserPart(number))) {
	    // number not exists or equals the name, update the name display
	    displayName = AppUtils.getUserPart(number);
	    displayNumber = "";
	} else {
	    // name exists and not equals to the number, update the number display
	    displayName = name;
	    displayNumber = AppUtils.getUserPart(number);	    
	}
    }

    public void transferCompleted() {
	isTransferCompleted = true;
    }
    
    public boolean isTransferCompleted() {
	return isTransferCompleted;
    }

    private void resetRemoteContactInfosList() {
	remoteContactInfosList = new Vector<Contact>();
    }

    /**
     * clones the current call with its own remote contact infos list
     */
    @Override
    public Call clone() throws CloneNotSupportedException {
	// super.clone() copies fields shallowly, so without a fresh list the copy would share the
	// Vector; waitingDTMFs and the Date objects stay shared.
	Call call = (Call)super.clone();
	call.resetRemoteContactInfosList(); // reset call's remote contact infos list
	for (Contact contactInfo : remoteContactInfosList) {
	    // Re-adding through addRemoteContactInfo rebuilds the copy's display text when it is a
	    // conference; the Contact objects themselves are shared.
	    call.addRemoteContactInfo(contactInfo);
	}
	return call;
    }

    public boolean isPendingConference() {
	return conferenceState == 1;
    }
}
