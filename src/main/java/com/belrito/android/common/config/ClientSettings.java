/*
 * Keeps the client's provisioning settings in memory as one mutable object: connection values,
 * feature switches, emergency-call rules, and room and contact-list options. Each setting starts
 * from the initializer shown and is replaced through setters. Most methods simply store or return
 * a field. A few combine fields into answers, such as which transfer kinds are allowed, whether
 * group rooms are available, whether a number is an emergency or known number, and which extended
 * call control deployment applies. Some setters reshape their input: names are lower-cased, the
 * room type is mapped to fixed forms, and retention days are decremented. setXmppDomain reads the
 * stored user name, so setXmppUserName must run before it, and setMyTelephoneNumberShown also
 * pushes its value into the CallSettings singleton.
 */
package com.belrito.android.common.config;

import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.helper.JidUtils;

import java.util.ArrayList;

/**
 * Holds state only; nothing in this class loads or saves it. Values exist as long as the instance
 * does and equal the initializers below until a setter replaces them.
 */
public class ClientSettings {

	// ###### Platform build constants
	
	private boolean dnsEnabled = false; 		//whether DNS is enabled
	private boolean welcomeDialogEnabled = false; 		//whether is welcome dialog is enabled
	private boolean welcomeDialogShown = false; 		//whether the welcome dialog was shown
	private boolean confirmationDialogRecurring = false;
	private boolean voipModeEnabled = false; 		//whether VOIP is enabled 
	private boolean oneTimeVoipEnabled = false; 		//whether one-time VOIP is enabled 
	private String voipOverCellularState = "always-on"; 		//VOIP over cellular state, always-on by default
	private String connectType = "udp"; 		//connect type, udp by default
	private boolean rcsTelUri = false; 		//whether the SIP rcstel URI is used
	private boolean sipOverTlsEnabled = false; 		//Default value for SIP over TLS
	
	private boolean xmppEnabled = true; // whether xmpp is enabled
    private boolean xsiEnabled = true; // whether xsi is enabled
    private boolean tlsEnabled = true; // whether tls is enabled
    private String chatType = "xmpp"; //chat type, xmpp by default
    private boolean registerEnabled = false; // whether SIP register is enabled
    private boolean ipv6Enabled = true; // whether IPv6 is enabled
    private boolean stunEnabled = false; // whether STUN is enabled
    private boolean turnEnabled = false; // whether TURN is enabled
    private boolean sipEnabled = true; // whether SIP is enabled
    private boolean groupRoomsEnabled = true; // checks if group room feature is enabled
    private boolean transferEnabled = true; // checks if call transfer enabled
	/**
	 * Read case-insensitively by isBlindTransferEnabled and isTalkFirstTransferEnabled. "full"
	 * turns both on, each single value turns on only its own kind, and any other string turns both
	 * off.
	 */
	private String transferType = "full"; // "blind", "talk-first", "full"
	private boolean circuitSwitchEnabled = false; // checks if Circuit Switched enabled
	private boolean callParkEnabled = false; // checks if Call-Park enabled
	private boolean securityClassificationEnabled = false; // checks if security classification is enabled
	private boolean callsRecordingEnabled = false; // checks if calls recording is enabled
	private boolean xsiCacheEnabled = false;
	private boolean enterpriseSourceEnabled = true;
	private boolean enterpriseCommonSourceEnabled = false;
	private boolean personalSourceEnabled = false;
	private boolean groupCommonSourceEnabled = false;
	private int xsiSearchDelay = 1500;
	private int xsiMinimalSearchStringLength = 3; //min length for search string
	private boolean showSortOrder = false; 	// whether is user able to set a specific
											// contact sorting order (first name,
											// last name)
	private String sortOrder = "first"; // default sorting order a contact list
										// (first name, last name)

	private boolean showDisplayOrder = false; // whether is user able to set a
												// specific contact display
												// order (first name, last
												// name)
	private String displayOrder = "first"; // default contact name display order
											// (first name, last name)
	private boolean showShortNames = false; // whether is user able to set a
											// display names ( full, short )
	private String shortNames = "fullname"; // display names ( full, short )
	private String contactCardSyncFrom = "automatic";
	/**
	 * Consulted by isEmergencyNumber only when a configured emergency list exists and none of its
	 * entries matched. With no list, the platform check runs regardless of this flag.
	 */
	private boolean checkDeviceEmergencyNumbers = true; //checkDeviceEmergencyNumbers flag
	private boolean updateEmergencyLocationEnabled = false;
	private int updateEmergencyLocationVerificationTimeout = 900;
	private boolean updateEmergencyLocationAtLogin = false;
	private boolean updateEmergencyLocationRequired = false;
	private String updateEmergencyLocationRecurring = "always";
	private boolean updateLocationAtWill = false;
	private String externalLink = "";
	private boolean testCallsEnabled = false;
	/**
	 * Has effect only together with testCallsEnabled, because the getter ANDs the two. Turning
	 * this on while test calls are off still reports false.
	 */
	private boolean testCallsAddRemoveVideoEnabled = false;
	/**
	 * Created once here and never reassigned, only appended to by addTestNumber. getTestNumbers
	 * hands out this same list, so changes made through it are seen by isKnownNumber.
	 */
	private ArrayList<LocalizedNumber> testNumbers = new ArrayList<LocalizedNumber>();
	private boolean directoryIntegrationEnabled = true; 	//Show phone integration
	private boolean directorySearchEnabled = true; //Enable/Disable directory search
	private boolean preventDuplicationEnabled = false; //Prevent duplication flag
	private boolean screenSharingEnabled = false; // checks if screen sharing is enabled
	private String screenSharingAddress;
	private boolean broadworksAnywhereShown = true;
	private boolean broadworksAnywhereMandatory = false;
	private boolean broadworksAnywhereDescriptionShown = true;
	private boolean broadworksAnywhereCallControlShown = true;
	private boolean broadworksAnywhereDiversionInhibitorShown = true;
	private boolean broadworksAnywhereAnswerConfirmationShown = true;
	private boolean broadworksMobilityShown = true;
	private boolean broadworksMobilityCallControlShown = true;
	private boolean broadworksMobilityDiversionInhibitorShown = true;
	private boolean broadworksMobilityAnswerConfirmationShown = true;
	private boolean broadworksMobilityGroupPagingCallsShown = true;
	private boolean broadworksMobilityClickToDialCallsShown = true;
	private boolean broadworksMobilityPhonesToRingShown = true;
	private boolean broadworksMobilityPersonaManagementEnabled = false;
	private boolean broadworksMobilityCallAnchoringShown = false;
	private boolean callWaitingShown = false;
	private boolean remoteOfficeShown = true;
	private boolean callForwardingAlwaysShown = true;
	private boolean callForwardingBusyEsShown = true;
	private boolean callForwardingNotReachableEShown = true;
	private boolean callForwardingNoAnswerShown = true;
	private boolean callingLineIdDeliveryBlockingShown = true;
	private boolean doNotDisturbShown = true;
	private boolean simultaneousRingPersonalShown = true;
	private boolean connectedLineIdentificationPresentationShown = true;
	private boolean connectedLineIdentificationRestrictionShown = true;
	private boolean personalAssistantShown = false;
	private boolean myTelephoneNumberShown = true;
	private boolean callsCircuitSwitchedEnabled = true;
	private boolean defaultCallTypeShown = true;
	private boolean mobileShown = true;
	private boolean voipShown = true;
	private boolean callBackShown = true;
	private boolean callThroughShown = true;
	private boolean alwaysAskShown = true;
	private boolean contactSearchEnabled = false;
	private boolean dialPlanEnabled = false;
	private boolean autoAnswerEnabled = false;
	private boolean extendedCallControlEnabled = true;
	private boolean extendedCallControlWindowEnabled = false;
	/**
	 * Compared case-sensitively by isMnoScaDeployment and isMnoScfDeployment. The default "ott",
	 * null or any other string makes both predicates false.
	 */
	private String extendedCallControlDeploymentType = "ott"; //could be: "ott", "mno_sca" or "mno_scf"
	/**
	 * Both device-type strings start empty rather than null, so their getters return "" until a
	 * setter stores something else.
	 */
	private String extendedCallDeviceTypeIncomingCalls = "";
	private String extendedCallDeviceTypeOutgoingCalls = "";
	private int xsiChannelHeartbeat = 10000; //xsi channel heartbeat
	private boolean xsiTransferCallEnabled = false; // Check if transfercall is enabled in XSI
	private boolean xsiConferenceCallEnabled = false; //Check if conference call is enabled in XSI
	private boolean pushNotificationEnabled = false;
	private boolean mwiEnabled = true;
	private String rejectWithXsiMode = "decline_false"; // mode rejected calls are reported with over XSI
	private int rejectReason = 1; // reason calls are rejected with
	
	// ####### Platform build constants
	private String proxyHost;
	/**
	 * Fields from here on that have no initializer start at Java defaults until a setter runs:
	 * null for strings and lists, 0 for numbers, false for booleans.
	 */
	private int proxyPort;
	private String domain;
	private String accountName;
	private String realm;
	private String showDialog;
	private String dialingBehavior;
	private String sipUserName;
	private String sipPassword;
	private String recordName;
	private String voicemailCenterNumber;
	private String conferenceServiceUri;
	private String phoneNumber;
	private String xmppPassword;
	private String xmppDomain;
	/**
	 * 5222 is the standard XMPP client port.
	 */
	private int xmppPort = 5222;
	/**
	 * Stored lower-cased by setXmppUserName and possibly rebuilt by setXmppDomain, which reads it.
	 * The user name must therefore be set before the domain.
	 */
	private String xmppUserName;
	/**
	 * Starts as an empty string, not null, and setXmppResource stores whatever it is given, null
	 * included.
	 */
	private String xmppResource = "";
	private String xmppSecurityLevel;
	private boolean xmppTlsEnabled = false;
	private boolean xmppSaslEnabled = false;
	private boolean xmppRosterEnabled = true;
	private boolean xmppPresenceEnabled = true;
	private boolean xmppMessagingEnabled = true;
	private boolean selfSignedCertificateEnabled = false;
	private boolean useDomainForSslValidation = false;
	private boolean xmppCarbonsEnabled = false;
	private int keepAliveIntervalSec;
	private boolean pnForChatEnabled = false;

	private String guestClientUri;
	private String guestClientDomain;
	private boolean callCenterEnabled;

	private String xsiRoot;
	private String xsiRootAlt;
	private String xsiActionsPath;
	private String xsiEventsPath;

	private String registerHost;
	private int registerPort;
	private int localPort;
	private String sipUserAgent;
	private String icsiRef;
	private String iariRef;
	private String featureTags;
	/**
	 * Null until setEmergencyNumbers runs. While it is null or empty, isEmergencyNumber relies on
	 * the platform check alone. The list passed in is kept by reference.
	 */
	private ArrayList<String> emergencyNumbers;
	private String updateEmergencyLocationUrl;
	/**
	 * Matched case-insensitively against "cs-first" and "voip-only". Null or any other value makes
	 * both dial-sequence predicates false.
	 */
	private String emergencyDialSequence;
	private ArrayList<String> codecs;
	private ArrayList<String> secondaryCodecs;

	/**
	 * The UMS HTTP strings start empty rather than null, and SSL use starts on. Each is replaced
	 * only through its own setter, unchecked.
	 */
	private String umsHttpSrvName = "";
	private String umsHttpDomainAddress = "";
	private String umsHttpSslPeerVerifyName = "";
	private boolean umsHttpHostUseSsl = true;
	/**
	 * setRetentionDays stores one less than it is given. This initial 7 is not adjusted that way,
	 * so it stands until the setter runs.
	 */
	private int retentionDays = 7;
	private int size = 10;
	private boolean roomsEnabled = true;
	private boolean myRoomEnabled = true;
	private boolean projectRoomsEnabled = false;
	private boolean createProjectRooms = true;
	private boolean autodetectMeetmeConference = false;
	private boolean guestClientSupportEnabled = false;
	private boolean mediaSecureEnabled = false;
    private String myRoomMediaType = "audio";
    /**
     * setMyRoomType replaces this with "UVS", "Meet-me" or "Other". The initial "meetme" is what
     * getMyRoomType returns only until that setter has run, and it is not "UVS" for
     * isGroupRoomsAvailable.
     */
    private String myRoomType = "meetme";
	/**
	 * The bridge starts empty and the title starts as "MyRoom". Their getters return these values
	 * until the setters store others, null included.
	 */
	private String defaultMyRoomBridge = "";
	private String myRoomConferenceTitle = "MyRoom";
	private boolean tlsVerifyEnabled = false;
	private boolean tlsSniEnabled = false;
	private int registerRetryCount = 1;
	private int callRetryCount = 1;
	private boolean basicAuthEnabled = false;
	private long vCardInterval;
	private boolean hiraganaNamesEnabled = false;
	private boolean contactTitleEnabled = false;
	private boolean contactDepartmentEnabled = false;
	private boolean groupIdEnabled = false;
	private boolean contactCardEnabled = false;
	private String defaultSubTab;
	private String tabSelectedOnLogin;
	/**
	 * Holds the caller's list itself, as assigned by setOrderedTabs, so later edits to that list
	 * show up here.
	 */
	private ArrayList<SortableItem> orderedTabs;
	private boolean presenceAggregationEnabled;
	private boolean customPresenceRulesEnabled;
	private String helpUrl = "";
	private boolean callHistoryEnabled = true;
	private boolean callHistoryEnhanced = false;
	private boolean callHistoryAddToBuddies = false;
	private boolean typingNotificationEnabled = false;
	private boolean videoEnabled = true;
	private boolean audioEnabled = true;
	private boolean callPullEnabled = true;
	/**
	 * These three states are written by setAnywhereCallControlState,
	 * setAnywhereDiversionInhibitorState and setAnywhereAnswerConfirmationState, whose names drop
	 * the broadworks prefix.
	 */
	private boolean broadworksAnywhereCallControlState = false;
	private boolean broadworksAnywhereDiversionInhibitorState = false;
	private boolean broadworksAnywhereAnswerConfirmationState = false;
	private boolean xmppSrvEnabled = true;
	private boolean xmppSecurityClassificationEnabled = false;
	private boolean chatRecordingEnabled = false;
	private boolean xmppAutoSubscribe = false;
	private boolean useAlternativeIdentities = false;
	
	public void setExternalLink(String externalLink) {
		this.externalLink = externalLink;
	}

	public void setTestCallsEnabled(boolean areTestCallsEnabled) {
		this.testCallsEnabled = areTestCallsEnabled;
	}
	
	/**
	 * True only when both test calls and the add/remove video option are on. For example, test
	 * calls off with the video option on gives false.
	 */
	public boolean isTestCallsAddRemoveVideoEnabled() {
		return (testCallsEnabled && this.testCallsAddRemoveVideoEnabled);
	}

	public void setTestCallsAddRemoveVideoEnabled(boolean areTestCallsAddRemoveVideoEnabled) {
		this.testCallsAddRemoveVideoEnabled = areTestCallsAddRemoveVideoEnabled;
	}
	
	/**
	 * Appends in call order with no duplicate check. Entries must be non-null, since isKnownNumber
	 * calls getNumber() on each.
	 */
	public void addTestNumber(LocalizedNumber testNumber) {
		this.testNumbers.add(testNumber);
	}

	/**
	 * Returns the internal list, not a copy. Callers that add or remove entries change what
	 * isKnownNumber checks.
	 */
	public ArrayList<LocalizedNumber> getTestNumbers() {
		return testNumbers;
	}
	
	public void setWelcomeDialogEnabled(boolean isEnabled) {
		this.welcomeDialogEnabled = isEnabled;
	}
	
	public void setWelcomeDialogShown(boolean isShown) {
		this.welcomeDialogShown = isShown;
	}
	
	public void setConfirmationDialogRecurring(boolean isRecurring) {
		this.confirmationDialogRecurring = isRecurring;
	}
	
	public void setTabSelectedOnLogin(String tabSelectedOnLogin) {
		// Stores the name lower-cased, so "Chat" becomes "chat". The argument must be non-null,
		// since toLowerCase is called on it and would throw NullPointerException.
		this.tabSelectedOnLogin = tabSelectedOnLogin.toLowerCase();
	}
	
	public void setOrderedTabs(ArrayList<SortableItem> orderedTabsList) {
		// Keeps the caller's list by reference rather than copying it.
		this.orderedTabs = orderedTabsList;
	}
	
	public void setDirectoryIntegrationEnabled(boolean isEnabled) {
		this.directoryIntegrationEnabled = isEnabled;
	}
	
	public void setDirectorySearchEnabled(boolean isEnabled) {
		this.directorySearchEnabled = isEnabled;
	}
	
	public void setPreventDuplicationEnabled(boolean isEnabled) {
		this.preventDuplicationEnabled = isEnabled;
	}
	
	public void setBroadworksAnywhereShown(boolean isShown) {
		this.broadworksAnywhereShown = isShown;
	}

	public void setBroadworksAnywhereMandatory(boolean isMandatory) {
		this.broadworksAnywhereMandatory = isMandatory;
	}

	public void setBroadworksAnywhereDescriptionShown(boolean isShown) {
		this.broadworksAnywhereDescriptionShown = isShown;
	}

	public void setBroadworksAnywhereCallControlShown(boolean isShown) {
		this.broadworksAnywhereCallControlShown = isShown;
	}

	public void setBroadworksAnywhereDiversionInhibitorShown(boolean isShown) {
		this.broadworksAnywhereDiversionInhibitorShown = isShown;
	}

	public void setBroadworksAnywhereAnswerConfirmationShown(boolean isShown) {
		this.broadworksAnywhereAnswerConfirmationShown = isShown;
	}

	public void setBroadworksMobilityShown(boolean isShown) {
		this.broadworksMobilityShown = isShown;
	}

	public void setBroadworksMobilityCallControlShown(boolean isShown) {
		this.broadworksMobilityCallControlShown = isShown;
	}

	public void setBroadworksMobilityDiversionInhibitorShown(boolean isShown) {
		this.broadworksMobilityDiversionInhibitorShown = isShown;
	}

	public void setBroadworksMobilityAnswerConfirmationShown(boolean isShown) {
		this.broadworksMobilityAnswerConfirmationShown = isShown;
	}
	
	public int getXsiChannelHeartbeat() {
		return xsiChannelHeartbeat;
	}

	public void setXsiChannelHeartbeat(int heartbeat) {
		this.xsiChannelHeartbeat = heartbeat;
	}
	
	public boolean isXsiTransferCallEnabled() {
		return xsiTransferCallEnabled;
	}

	public void setXsiTransferCallEnabled(boolean xsiTransferCallEnabled) {
		this.xsiTransferCallEnabled = xsiTransferCallEnabled;
	}
	
	public boolean isXsiConferenceCallEnabled() {
		return xsiConferenceCallEnabled;
	}

	public void setXsiConferenceCallEnabled(boolean xsiConferenceCallEnabled) {
		this.xsiConferenceCallEnabled = xsiConferenceCallEnabled;
	}

	public void setBroadworksMobilityGroupPagingCallsShown(boolean isShown) {
		this.broadworksMobilityGroupPagingCallsShown = isShown;
	}

	public void setBroadworksMobilityClickToDialCallsShown(boolean isShown) {
		this.broadworksMobilityClickToDialCallsShown = isShown;
	}

	public void setBroadworksMobilityPhonesToRingShown(boolean isShown) {
		this.broadworksMobilityPhonesToRingShown = isShown;
	}

	public boolean isBroadworksMobilityPersonaManagementEnabled() {
		return broadworksMobilityPersonaManagementEnabled;
	}

	public void setBroadworksMobilityPersonaManagementEnabled(boolean isEnabled) {
		this.broadworksMobilityPersonaManagementEnabled = isEnabled;
	}

	public void setBroadworksMobilityCallAnchoringShown(boolean isShown) {
		this.broadworksMobilityCallAnchoringShown = isShown;
	}

	public void setCallWaitingShown(boolean isShown) {
		this.callWaitingShown = isShown;
	}

	public void setRemoteOfficeShown(boolean isShown) {
		this.remoteOfficeShown = isShown;
	}

	public void setCallForwardingAlwaysShown(boolean isShown) {
		this.callForwardingAlwaysShown = isShown;
	}

	public void setPersonalAssistantShown(boolean isShown) {
		this.personalAssistantShown = isShown;
	}

	public boolean isMyTelephoneNumberShown() {
		return myTelephoneNumberShown;
	}

	/**
	 * Updates both this object and the CallSettings singleton, in that order, so the two report
	 * the same value afterwards.
	 */
	public void setMyTelephoneNumberShown(boolean isShown) {
		this.myTelephoneNumberShown = isShown;
		// Mirrors the value into CallSettings. Without this line, isMyTelephoneNumberShown would
		// report the new value while CallSettings still held the old one.
		CallSettings.getInstance().setMyTelephoneNumberShown(isShown);
	}

	public void setCallForwardingBusyEsShown(boolean isShown) {
		this.callForwardingBusyEsShown = isShown;
	}

	public void setCallForwardingNotReachableEShown(boolean isShown) {
		this.callForwardingNotReachableEShown = isShown;
	}

	public void setCallForwardingNoAnswerShown(boolean isShown) {
		this.callForwardingNoAnswerShown = isShown;
	}

	public boolean isCallingLineIdDeliveryBlockingShown() {
		return callingLineIdDeliveryBlockingShown;
	}

	public void setCallingLineIdDeliveryBlockingShown(boolean isShown) {
		this.callingLineIdDeliveryBlockingShown = isShown;
	}

	public void setDoNotDisturbShown(boolean isShown) {
		this.doNotDisturbShown = isShown;
	}

	public void setSimultaneousRingPersonalShown(boolean isShown) {
		this.simultaneousRingPersonalShown = isShown;
	}

	public void setConnectedLineIdentificationPresentationShown(boolean isShown) {
		this.connectedLineIdentificationPresentationShown = isShown;
	}

	public void setConnectedLineIdentificationRestrictionShown(boolean isShown) {
		this.connectedLineIdentificationRestrictionShown = isShown;
	}
	
	public boolean isExtendedCallControlEnabled() {
		return extendedCallControlEnabled;
	}

	public void setExtendedCallControlEnabled(boolean extendedCallControlEnabled) {
		this.extendedCallControlEnabled = extendedCallControlEnabled;
	}
	
	public boolean isExtendedCallControlWindowEnabled() {
		return extendedCallControlWindowEnabled;
	}

	public void setExtendedCallControlWindowEnabled(boolean extendedCallControlWindowEnabled) {
		this.extendedCallControlWindowEnabled = extendedCallControlWindowEnabled;
	}
	
	public boolean isMnoScfDeployment() {
		// Exact, case-sensitive match, so "MNO_SCF" does not count. Calling equals on the literal
		// keeps a null deployment type from throwing and just yields false.
		return "mno_scf".equals(extendedCallControlDeploymentType);
	}

	public boolean isMnoScaDeployment() {
		// Same rule as isMnoScfDeployment, applied to "mno_sca". Only one of the two can be true
		// at a time, since the field holds a single string.
		return "mno_sca".equals(extendedCallControlDeploymentType);
	}
	
	public void setExtendedCallControlDeploymentType(String extendedCallControlDeploymentType) {
		// Stores any string unchecked. Only "mno_sca" and "mno_scf" are recognized by the
		// predicates above, so every other value, null included, leaves both false as the default
		// "ott" does.
		this.extendedCallControlDeploymentType = extendedCallControlDeploymentType;
	}
	
	public String getExtendedCallDeviceTypeIncomingCalls() {
		return extendedCallDeviceTypeIncomingCalls;
	}

	public void setExtendedCallDeviceTypeIncomingCalls(String extendedCallDeviceTypeIncomingCalls) {
		this.extendedCallDeviceTypeIncomingCalls = extendedCallDeviceTypeIncomingCalls;
	}
	
	public String getExtendedCallDeviceTypeOutgoingCalls() {
		return extendedCallDeviceTypeOutgoingCalls;
	}

	public void setExtendedCallDeviceTypeOutgoingCalls(String extendedCallDeviceTypeOutgoingCalls) {
		this.extendedCallDeviceTypeOutgoingCalls = extendedCallDeviceTypeOutgoingCalls;
	}
	
	public boolean isDefaultCallTypeShown() {
		return defaultCallTypeShown;
	}

	public void setDefaultCallTypeShown(boolean defaultCallTypeShown) {
		this.defaultCallTypeShown = defaultCallTypeShown;
	}

	public boolean isMobileShown() {
		return mobileShown;
	}

	public void setMobileShown(boolean mobileShown) {
		this.mobileShown = mobileShown;
	}

	public boolean isVoipShown() {
		return voipShown;
	}

	public void setVoipShown(boolean voipShown) {
		this.voipShown = voipShown;
	}

	public boolean isCallBackShown() {
		return callBackShown;
	}

	public void setCallBackShown(boolean callBackShown) {
		this.callBackShown = callBackShown;
	}

	public boolean isCallThroughShown() {
		return callThroughShown;
	}

	public void setCallThroughShown(boolean callThroughShown) {
		this.callThroughShown = callThroughShown;
	}

	public void setAlwaysAskShown(boolean alwaysAskShown) {
		this.alwaysAskShown = alwaysAskShown;
	}
	
	public boolean isCallsCircuitSwitchedEnabled() {
		return callsCircuitSwitchedEnabled;
	}

	public void setCallsCircuitSwitchedEnabled(boolean callsCircuitSwitchedEnabled) {
		this.callsCircuitSwitchedEnabled = callsCircuitSwitchedEnabled;
	}
	
	public void setCodecs(ArrayList<String> codecs) {
		// Both codec setters keep the caller's list by reference rather than copying it.
		this.codecs = codecs;
	}

	public void setSecondaryCodecs(ArrayList<String> secondaryCodecs) {
		this.secondaryCodecs = secondaryCodecs;
	}

	public void setXsiCacheEnabled(boolean isEnabled) {
		this.xsiCacheEnabled = isEnabled;
	}

	public void setEnterpriseSourceEnabled(boolean isEnabled) {
		this.enterpriseSourceEnabled = isEnabled;
	}

	public void setEnterpriseCommonSourceEnabled(boolean isEnabled) {
		this.enterpriseCommonSourceEnabled = isEnabled;
	}

	public void setPersonalSourceEnabled(boolean isEnabled) {
		this.personalSourceEnabled = isEnabled;
	}
	
	public void setGroupCommonSourceEnabled(boolean isEnabled) {
		this.groupCommonSourceEnabled = isEnabled;
	}

	public void setXsiSearchDelay(int delay) {
		this.xsiSearchDelay = delay;
	}
	
	public void setXsiMinimalSearchStringLength(int length) {
		this.xsiMinimalSearchStringLength = length; 
	}

	public void setShowSortOrder(boolean showSortOrder) {
		this.showSortOrder = showSortOrder;
	}

	public void setSortOrder(String type) {
		this.sortOrder = type;
	}

	public boolean isShowDisplayOrder() {
		return showDisplayOrder;
	}

	public void setShowDisplayOrder(boolean showDisplayOrder) {
		this.showDisplayOrder = showDisplayOrder;
	}

	public String getDisplayOrder() {
		return displayOrder;
	}

	public void setDisplayOrder(String type) {
		this.displayOrder = type;
	}

	public boolean isShowShortNames() {
		return showShortNames;
	}

	public void setShowShortNames(boolean showShortNames) {
		this.showShortNames = showShortNames;
	}

	public String getShortNames() {
		return shortNames;
	}

	public void setShortNames(String shortNames) {
		this.shortNames = shortNames;
	}

	public void setContactCardSyncFrom(String contactCardSyncFrom) {
		this.contactCardSyncFrom = contactCardSyncFrom;
	}
	
	public void setCheckDeviceEmergencyNumbers(boolean byDefault) {
		// Only affects the fallback branch of isEmergencyNumber, the branch taken when a
		// configured list exists but has no match.
		this.checkDeviceEmergencyNumbers = byDefault;
	}
	
	// configured emergency numbers are checked first, then optionally the device's own list
	public boolean isEmergencyNumber(String serviceNumber) {
		boolean isEmergency;
		// Null or empty input, or no configured list, sends the question straight to the
		// platform's own emergency check. checkDeviceEmergencyNumbers is not consulted on this
		// path.
		if (TextUtils.isEmpty(serviceNumber) || emergencyNumbers == null || emergencyNumbers.isEmpty()) {
			isEmergency = PhoneNumberUtils.isEmergencyNumber(serviceNumber);
		} else {
			// Separators are removed before comparing, so an input of "1-1-2" matches a configured
			// "112". Configured entries are compared as stored, without stripping.
			String number = PhoneNumberUtils.stripSeparators(serviceNumber);
			isEmergency = false;
			for (String item : emergencyNumbers) {
				// Comparison ignores case, and the first match ends the loop, so duplicate entries
				// in the list change nothing.
				if (number.equalsIgnoreCase(item)) {
					isEmergency = true;
					break;
				}
			}
			// Only when no configured entry matched and the device check is allowed is the
			// platform asked, using the unstripped input. Example: list ["112"], flag true, input
			// "911" finds no list match, so the result is whatever the platform says for "911".
			// With the flag false, it is false.
			if (!isEmergency && checkDeviceEmergencyNumbers && PhoneNumberUtils.isEmergencyNumber(serviceNumber)) {
				isEmergency = true;
			}
		}
		return isEmergency;
	}
	
	public void setEmergencyNumbers(ArrayList<String> emergencyNumbers) {
		// Kept by reference. Passing null or an empty list switches isEmergencyNumber to the
		// platform-only path.
		this.emergencyNumbers = emergencyNumbers;
	}
	
	public String getDialingBehavior() {
		return dialingBehavior;
	}

	public void setShowDialog(String behavior) {
		this.showDialog = behavior;
	}

	public void setDialingBehavior(String behavior) {
		this.dialingBehavior = behavior;
	}

	// ################################### register

	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}

	public void setProxyHost(String proxyHost) {
		this.proxyHost = proxyHost;
	}

	public void setProxyPort(int proxyPort) {
		this.proxyPort = proxyPort;
	}

	public void setDnsEnabled(boolean enabled) {
		this.dnsEnabled = enabled;
	}

	public void setRecordName(String recordName) {
		this.recordName = recordName;
	}

	public void setRegisterHost(String host) {
		this.registerHost = host;
	}

	public void setRegisterPort(int port) {
		this.registerPort = port;
	}

	public void setLocalPort(int port) {
		this.localPort = port;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public void setConnectType(String type) {
		this.connectType = type;
	}

	public void setRcsTelUri(boolean rcsTele) {
		this.rcsTelUri = rcsTele;
	}

	public void setSipUserAgent(String useragent) {
		this.sipUserAgent = useragent;
	}

	public void setRealm(String realm) {
		this.realm = realm;
	}

	// ################################### enable/disable features

	public void setXmppEnabled(boolean enabled) {
		this.xmppEnabled = enabled;
	}

	public void setXsiEnabled(boolean enabled) {
		this.xsiEnabled = enabled;
	}

	public void setSipEnabled(boolean enabled) {
		this.sipEnabled = enabled;
	}

	public void setTlsEnabled(boolean enabled) {
		this.tlsEnabled = enabled;
	}

	public void setRegisterEnabled(boolean enabled) {
		this.registerEnabled = enabled;
	}

	public void setIpv6Enabled(boolean enabled) {
		this.ipv6Enabled = enabled;
	}

	public void setStunEnabled(boolean enabled) {
		this.stunEnabled = enabled;
	}

	public void setTurnEnabled(boolean enabled) {
		this.turnEnabled = enabled;
	}

	public void setIcsiRef(String icsiRef) {
		this.icsiRef = icsiRef;
	}

	public void setIariRef(String iariRef) {
		this.iariRef = iariRef;
	}

	public void setFeatureTags(String tags) {
		this.featureTags = tags;
	}

	public void setSipUserName(String username) {
		this.sipUserName = username;
	}
	
	public void setSipPassword(String password) {
		this.sipPassword = password;
	}

	public void setPhoneNumber(String number) {
		this.phoneNumber = number;
	}
	
	public void setXsiRoot(String server) {
		this.xsiRoot = server;
	}

	public void setVoicemailCenterNumber(String number) {
		this.voicemailCenterNumber = number;
	}

	public void setTransferEnabled(boolean enabled) {
		this.transferEnabled = enabled;
	}

	public void setTransferType(String type) {
		this.transferType = type;
	}
	
	public void setCircuitSwitchEnabled(boolean enabled) {
		this.circuitSwitchEnabled = enabled;
	}

	public void setCallParkEnabled(boolean enabled) {
		this.callParkEnabled = enabled;
	}

	public void setConferenceServiceUri(String uri) {
		this.conferenceServiceUri = uri;
	}
	
	// #################################### getters

	public String getDomain() {
		return domain;
	}

	public String getSipUserAgent() {
		return sipUserAgent;
	}

	public boolean isXmppEnabled() {
		return xmppEnabled;
	}

	public boolean isXsiEnabled() {
		return xsiEnabled;
	}

	public boolean isSipEnabled() {
		return sipEnabled;
	}

	public String getSipUserName() {
		return this.sipUserName;
	}

	public String getXsiRoot() {
		return this.xsiRoot;
	}

	public String getVoicemailCenterNumber() {
		return this.voicemailCenterNumber;
	}

	public boolean isTransferEnabled() {
		return transferEnabled;
	}

	public boolean isBlindTransferEnabled() {
		// Needs transferEnabled and a transferType of "blind" or "full" in any case. "FULL" gives
		// true, while "talk-first" and null give false.
		return (transferEnabled && ("blind".equalsIgnoreCase(transferType) || "full".equalsIgnoreCase(transferType)));
	}

	public boolean isTalkFirstTransferEnabled() {
		// Mirror of isBlindTransferEnabled for "talk-first". With the default "full", both
		// predicates are true whenever transfer is enabled.
		return (transferEnabled && ("talk-first".equalsIgnoreCase(transferType) || "full".equalsIgnoreCase(transferType)));
	}
	
	public boolean isCircuitSwitchEnabled() {
		return circuitSwitchEnabled;
	}

	public boolean isCallParkEnabled() {
		return callParkEnabled;
	}

	public boolean isSecurityClassificationEnabled() {
		return securityClassificationEnabled;
	}
	
	public void setSecurityClassificationEnabled(boolean enabled) {
		this.securityClassificationEnabled = enabled;
	}

	public boolean isCallsRecordingEnabled() {
		return callsRecordingEnabled;
	}
	
	public void setCallsRecordingEnabled(boolean enabled) {
		this.callsRecordingEnabled = enabled;
	}
	
	public void setChatType(String type) {
		this.chatType = type;
	}

	public void setContactSearchEnabled(boolean enabled) {
		this.contactSearchEnabled = enabled;
	}

	public void setDialPlanEnabled(boolean enabled) {
		this.dialPlanEnabled = enabled;
	}
	
	public void setAutoAnswerEnabled(boolean enabled) {
		this.autoAnswerEnabled = enabled;
	}

	public boolean hasSipCredentials() {
		// User name and password must both be non-null and non-empty, so a user name with an empty
		// password gives false.
		return !TextUtils.isEmpty(sipUserName) && !TextUtils.isEmpty(sipPassword);
	}

	public void setXmppUserName(String username) {
		// Null or empty input is ignored and leaves the previous name in place, so this cannot
		// clear the name. Otherwise the name is stored lower-cased, so "User@Host" becomes
		// "user@host".
		if (!TextUtils.isEmpty(username)) {
			this.xmppUserName = username.toLowerCase();
		}
	}

	public void setXmppPassword(String password) {
		this.xmppPassword = password;
	}

	public void setXmppDomain(String domain) {
		// The domain is stored first, then the current xmppUserName is read. Calling this before
		// setXmppUserName makes the derivation below work from a stale or null name.
		this.xmppDomain = domain;

		// Splits the current user name with JidUtils into a user part and a service part. The two
		// branches below choose which field to complete from these parts.
		String xmppLogin = JidUtils.parseUser(xmppUserName);
		String xmppAccountDomain = JidUtils.parseService(xmppUserName);

		// When a domain is given and no user part is found, the user name is rebuilt from the
		// service part and the domain. For example, service part S with domain D gives "S@D". When
		// a user part exists, the name is left unchanged.
		if (!TextUtils.isEmpty(xmppDomain)) { // if global domain is provided
			if (TextUtils.isEmpty(xmppLogin)) {
				xmppUserName = xmppAccountDomain + "@" + xmppDomain;
			}
		} else { // only account name provided
			// When no domain is given but the name has a user part, the just-stored empty or null
			// domain is overwritten with the name's service part. With neither a domain nor a user
			// part, nothing further changes.
			if (!TextUtils.isEmpty(xmppLogin)) {
				xmppDomain = xmppAccountDomain;
			}
		}
	}

	public void setXmppResource(String resource) {
		this.xmppResource = resource;
	}

	public void setXmppTlsEnabled(boolean enabled) {
		this.xmppTlsEnabled = enabled;
	}

	public void setXmppSecurityLevel(String level) {
		this.xmppSecurityLevel = level;
	}
	
	public void setXmppSaslEnabled(boolean enabled) {
		this.xmppSaslEnabled = enabled;
	}

	public void setXmppRosterEnabled(boolean enabled) {
		this.xmppRosterEnabled = enabled;
	}

	public void setXmppPresenceEnabled(boolean enabled) {
		this.xmppPresenceEnabled = enabled;
	}

	public void setXmppMessagingEnabled(boolean enabled) {
		this.xmppMessagingEnabled = enabled;
	}

	public void setSelfSignedCertificateEnabled(boolean enabled) {
		this.selfSignedCertificateEnabled = enabled;
	}

	public void setUseDomainForSslValidation(boolean enabled) {
		this.useDomainForSslValidation = enabled;
	}

	public void setXmppCarbonsEnabled(boolean enabled) {
		this.xmppCarbonsEnabled = enabled;
	}

	public void setKeepAliveIntervalSec(int interval) {
		this.keepAliveIntervalSec = interval;
	}
	
	// group rooms need UVS rooms or a usable conference service URI
	public boolean isGroupRoomsAvailable() {
		// Because && binds tighter than ||, this reads groupRoomsEnabled && ("UVS" || (URI
		// non-empty && URI not exactly "sip:")), so a bare "sip:" counts as no URI. Example: type
		// "Meet-me" with URI "sip:" gives false, while type "UVS" gives true whatever the URI.
		return groupRoomsEnabled && ("UVS".equalsIgnoreCase(myRoomType) || !TextUtils.isEmpty(conferenceServiceUri) && !"sip:".equalsIgnoreCase(conferenceServiceUri));
	}
	
	public void setCustomPresenceRulesEnabled(boolean enable) {
		this.customPresenceRulesEnabled = enable;
	}
	
	public boolean isRoomsEnabled() {
		return this.roomsEnabled;
	}
	
	public void setRoomsEnabled(boolean enabled) {
		this.roomsEnabled = enabled;
	}
	
	public void setMyRoomEnabled(boolean enable) {
		this.myRoomEnabled = enable;
	}

	public boolean isMeetingInviteEnabled() {
		// Reports myRoomEnabled, the value stored by setMyRoomEnabled. No separate meeting-invite
		// flag exists.
		return this.myRoomEnabled;
	}
	
	public void setSize(int size) {
		this.size = size;
	}
	
	public void setProjectRoomsEnabled(boolean enabled) {
		this.projectRoomsEnabled = enabled;
	}
	
	public void setCreateProjectRooms(boolean enable) {
		this.createProjectRooms = enable;
	}
	
	public void setAutodetectMeetmeConference(boolean enable) {
		this.autodetectMeetmeConference = enable;
	}
	
	public void setMyRoomMediaType(String mediaType) {
		this.myRoomMediaType = mediaType;
	}
	
	public String getMyRoomType() {
		return myRoomType;
	}

	/**
	 * Maps input case-insensitively onto three fixed forms: "uvs" becomes "UVS", "MeetMe" becomes
	 * "Meet-me", and anything else becomes "Other". That includes the input "meet-me", whose
	 * hyphen keeps it from matching "meetme".
	 */
	public void setMyRoomType(String type) {
		// Calling equalsIgnoreCase on the literal keeps a null type from throwing. Null falls
		// through both tests and is stored as "Other".
		if ("UVS".equalsIgnoreCase(type)) {
			myRoomType = "UVS";
		} else if ("meetme".equalsIgnoreCase(type)) {
			myRoomType = "Meet-me";
		} else {
			myRoomType = "Other";
		}
	}
	
	public String getDefaultMyRoomBridge() {
		return defaultMyRoomBridge;
	}

	public void setDefaultMyRoomBridge(String defaultBridge) {
		this.defaultMyRoomBridge = defaultBridge;
	}

	public String getMyRoomConferenceTitle() {
		return myRoomConferenceTitle;
	}
	
	public void setMyRoomConferenceTitle(String title) {
		this.myRoomConferenceTitle = title;
	}
	
	public boolean isGuestClientSupportEnabled() {
		return this.guestClientSupportEnabled;
	}

	public void setGuestClientSupportEnabled(boolean enabled) {
		this.guestClientSupportEnabled = enabled;
	}
	
	public String getGuestClientUri() {
		return this.guestClientUri;
	}

	public void setGuestClientUri(String uri) {
		this.guestClientUri = uri;
	}

	public void setGuestClientDomain(String value) {
		this.guestClientDomain = value;
	}

	public void setCallCenterEnabled(boolean enabled) {
		this.callCenterEnabled = enabled;
	}

	public boolean isUpdateEmergencyLocationEnabled() {
		return updateEmergencyLocationEnabled;
	}

	public void setUpdateEmergencyLocationEnabled(boolean enabled) {
		this.updateEmergencyLocationEnabled = enabled;
	}

	public int getUpdateEmergencyLocationVerificationTimeout() {
		return updateEmergencyLocationVerificationTimeout;
	}

	public void setUpdateEmergencyLocationVerificationTimeout(int newVerificationTimeout) {
		this.updateEmergencyLocationVerificationTimeout = newVerificationTimeout;
	}

	public String getUpdateEmergencyLocationUrl() {
		return this.updateEmergencyLocationUrl;
	}

	public void setUpdateEmergencyLocationUrl(String url) {
		this.updateEmergencyLocationUrl = url;
	}

	public boolean isUpdateEmergencyLocationAtLogin() {
		return this.updateEmergencyLocationAtLogin;
	}
	
	public void setUpdateEmergencyLocationAtLogin(boolean enable) {
		this.updateEmergencyLocationAtLogin = enable;
	}
	
	public boolean isUpdateEmergencyLocationRequired() {
		return this.updateEmergencyLocationRequired;
	}
	
	public void setUpdateEmergencyLocationRequired(boolean required) {
		this.updateEmergencyLocationRequired = required;
	}
	
	public String getUpdateEmergencyLocationRecurring() {
		return this.updateEmergencyLocationRecurring;
	}

	public void setUpdateEmergencyLocationRecurring(String recurringSchedule) {
		this.updateEmergencyLocationRecurring = recurringSchedule;
	}

	public boolean isCsFirstEmergencyDialSequence() {
		// Case-insensitive match on "cs-first". A null sequence gives false here and in
		// isVoipOnlyEmergencyDialSequence, so neither ordering is reported until a value is set.
		return "cs-first".equalsIgnoreCase(this.emergencyDialSequence);
	}

	public boolean isVoipOnlyEmergencyDialSequence() {
		// Case-insensitive match on "voip-only". It cannot be true together with
		// isCsFirstEmergencyDialSequence, since both read the same single string.
		return "voip-only".equalsIgnoreCase(this.emergencyDialSequence);
	}

	public void setEmergencyDialSequence(String newDialSequence) {
		this.emergencyDialSequence = newDialSequence;
	}
	
	public void setScreenSharingEnabled(boolean enable) {
		this.screenSharingEnabled = enable;
	}
	
	public void setScreenSharingAddress(String addr) {
		this.screenSharingAddress = addr;
	}
	
	public void setVCardInterval(long value) {
		this.vCardInterval = value;
	}

	public void setUpdateLocationAtWill(boolean newState) {
		this.updateLocationAtWill = newState;
	}

	public boolean isUpdateLocationAtWill() {
		return this.updateLocationAtWill;
	}
	
	public void setBasicAuthEnabled(boolean enable) {
		this.basicAuthEnabled = enable;
	}
	
	public boolean isBasicAuthEnabled() {
		return this.basicAuthEnabled;
	}
	
	public void setPushNotificationEnabled(boolean enable) {
		this.pushNotificationEnabled = enable;
	}

	public boolean isPushNotificationEnabled() {
		return this.pushNotificationEnabled;
	}
	
	public void setMwiEnabled(boolean enable) {
		this.mwiEnabled = enable;
	}

	public boolean isMwiEnabled() {
		return this.mwiEnabled;
	}
	
	public void setRejectWithXsiMode(String mode) {
		this.rejectWithXsiMode = mode;
	}
	
	public void setRejectReason(int reason) {
		this.rejectReason = reason;
	}

	public boolean isVoipModeEnabled() {
		return voipModeEnabled;
	}
	
	public void setVoipModeEnabled(boolean state) {
		this.voipModeEnabled = state;
	}

	public boolean isOneTimeVoipEnabled() {
		return oneTimeVoipEnabled;
	} 

	public void setOneTimeVoipEnabled(boolean state) {
		this.oneTimeVoipEnabled = state;
	}

	public String getVoipOverCellularState() {
		return voipOverCellularState;
	}

	public void setVoipOverCellularState(String state) {
		this.voipOverCellularState = state;
	}	

	public void setPnForChatEnabled(boolean arePNEnabled) {
		this.pnForChatEnabled = arePNEnabled;
	}

	public void setUmsHttpSrvName(String srvName) {
		this.umsHttpSrvName = srvName;
	}

	public void setUmsHttpDomainAddress(String domainAddress) {
		this.umsHttpDomainAddress = domainAddress;
	}

	public void setUmsHttpHostUseSsl(boolean useSsl) {
		this.umsHttpHostUseSsl = useSsl;
	}

	public void setUmsHttpSslPeerVerifyName(String peerVerifyName) {
		this.umsHttpSslPeerVerifyName = peerVerifyName;
	}

	public void setRetentionDays(int days) {
		// Stores one less than given: 7 becomes 6, 1 becomes 0, and 0 becomes -1, since no range
		// is enforced.
		this.retentionDays = days - 1;
	}

	public void setDefaultSubTab(String tab) {
		this.defaultSubTab = tab;
	}

	public String getXsiRootAlt() {
		return xsiRootAlt;
	}

	public void setXsiRootAlt(String alt) {
		this.xsiRootAlt = alt;
	}

	public String getXsiActionsPath() {
		return xsiActionsPath;	
	}

	public void setXsiActionsPath(String path) {
		this.xsiActionsPath = path;	

	}

	public String getXsiEventsPath() {
		return xsiEventsPath;	
	}

	public void setXsiEventsPath(String path) {
		this.xsiEventsPath = path;	

	}

	public void setHiraganaNamesEnabled(boolean enable) {
		this.hiraganaNamesEnabled = enable;
	}
	
	public void setContactTitleEnabled(boolean enable) {
		this.contactTitleEnabled = enable;
	}
	
	public void setContactDepartmentEnabled(boolean enable) {
		this.contactDepartmentEnabled = enable;
	}
	
	public void setGroupIdEnabled(boolean enable) {
		this.groupIdEnabled = enable;
	}
	
	public void setPresenceAggregationEnabled(boolean enable) {
		this.presenceAggregationEnabled = enable;
	}
	
	public void setHelpUrl(String helpUrl) {
		this.helpUrl = helpUrl;
	}

	public boolean isContactCardEnabled() {
		return contactCardEnabled;
	}

	public void setCallHistoryEnabled(boolean enabled) {
		this.callHistoryEnabled = enabled;
	}

	public void setCallHistoryEnhanced(boolean enhanced) {
		this.callHistoryEnhanced = enhanced;
	}

	public void setCallHistoryAddToBuddies(boolean enabled) {
		this.callHistoryAddToBuddies = enabled;
	}

	public void setTypingNotificationEnabled(boolean enabled) {
		this.typingNotificationEnabled = enabled;
	}

	public boolean isVideoSupported() {
		return videoEnabled;
	}

	public void setVideoEnabled(boolean enabled) {
		this.videoEnabled = enabled;
	}

	public boolean isAudioSupported() {
		return audioEnabled;
	}

	public void setAudioEnabled(boolean enabled) {
		this.audioEnabled = enabled;
	}

	public boolean isCallPullSupported() {
		return callPullEnabled;
	}

	public void setCallPullEnabled(boolean enabled) {
		this.callPullEnabled = enabled;
	}

	public void setAnywhereCallControlState(boolean state) {
		this.broadworksAnywhereCallControlState = state;
	}

	public void setAnywhereDiversionInhibitorState(boolean state) {
		this.broadworksAnywhereDiversionInhibitorState = state;
	}

	public void setAnywhereAnswerConfirmationState(boolean state) {
		this.broadworksAnywhereAnswerConfirmationState = state;
	}

	public void setXmppSrvEnabled(boolean enabled) {
		this.xmppSrvEnabled = enabled;
	}

	public void setXmppSecurityClassificationEnabled(boolean enabled) {
		this.xmppSecurityClassificationEnabled = enabled;
	}

	public void setChatRecordingEnabled(boolean enabled) {
		this.chatRecordingEnabled = enabled;
	}

	public void setXmppAutoSubscribe(boolean enabled) {
		this.xmppAutoSubscribe = enabled;
	}

	public void setUseAlternativeIdentities(boolean enabled) {
		this.useAlternativeIdentities = enabled;
	}

	// VoIP mode and one-time VoIP are the two VoIP options the configuration offers
	public boolean isVoipOptionsEnabled() {
		// Either flag is enough. For example, voipModeEnabled false with oneTimeVoipEnabled true
		// gives true, and only both false gives false.
		return voipModeEnabled || oneTimeVoipEnabled;
	}

	// numbers the configuration itself names: the voicemail center and the test numbers
	public boolean isKnownNumber(String number) {
		// number must be non-null, since equals is called on it, while a null
		// voicemailCenterNumber simply fails this test. Matching is exact with no separator
		// stripping, unlike isEmergencyNumber, so "123-4" does not match "1234".
		if (number.equals(voicemailCenterNumber)) {
			return true;
		}
		// Test numbers are checked in insertion order, and the first exact match returns true.
		for (LocalizedNumber testNumber : testNumbers) {
			if (number.equals(testNumber.getNumber())) {
				return true;
			}
		}
		// Reached when the voicemail number did not match and the test list is empty or none of
		// its entries matched.
		return false;
	}
}
