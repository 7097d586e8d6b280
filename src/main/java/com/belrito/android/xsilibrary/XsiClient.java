/*
 * Wraps the XSI HTTP interface for one user. Almost every instance method checks that a user id,
 * password and server URL are present, asks UrlBuilder for a URL, and sends the request through
 * the shared XsiHttpClient with a version value from BroadWorksVersionSelector. The returned
 * Reader then goes to XsiResponseParser or to checkResponse. Credentials and the normalized server
 * URL are fixed at construction; fetchXsiVersion passes the server's version back into the version
 * selector, which each later request consults. Contact searches are deferred onto a Timer as
 * ContactSearchTask objects, only the latest of which is kept pending, and a whole-directory
 * result can be cached under a lock for local filtering. Static helpers cover steps taken before a
 * client exists (server versions, SSO providers, a bearer token, opening the identity provider's
 * login page), three of them through their own short-lived XsiHttpClient.
 */
package com.belrito.android.xsilibrary;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.belrito.android.log.AppLogger;
import com.ikusicloud.SmartParrot.R;
import com.belrito.android.xsilibrary.client.AuthenticationInfo;
import com.belrito.android.xsilibrary.client.BroadWorksVersionSelector;
import com.belrito.android.xsilibrary.client.UrlBuilder;
import com.belrito.android.xsilibrary.client.XsiHttpClient;
import com.belrito.android.xsilibrary.conference.ConferenceBridge;
import com.belrito.android.xsilibrary.conference.ConferenceRoomData;
import com.belrito.android.xsilibrary.contact.Contact;
import com.belrito.android.xsilibrary.contact.ContactCallback;
import com.belrito.android.xsilibrary.core.AnywhereLocation;
import com.belrito.android.xsilibrary.core.AnywhereSettings;
import com.belrito.android.xsilibrary.core.CallForwardNoAnswer;
import com.belrito.android.xsilibrary.core.CallIdList;
import com.belrito.android.xsilibrary.core.CallLogEntry;
import com.belrito.android.xsilibrary.core.CallLogList;
import com.belrito.android.xsilibrary.core.CallSettings2;
import com.belrito.android.xsilibrary.core.CallStartData;
import com.belrito.android.xsilibrary.core.Bridge;
import com.belrito.android.xsilibrary.core.DeviceSettings;
import com.belrito.android.xsilibrary.core.DirectoryEntry;
import com.belrito.android.xsilibrary.core.DirectoryType;
import com.belrito.android.xsilibrary.core.FeatureAccessCodes;
import com.belrito.android.xsilibrary.core.MobilityConfig;
import com.belrito.android.xsilibrary.core.MobilityNumber;
import com.belrito.android.xsilibrary.core.MobilityOptions;
import com.belrito.android.xsilibrary.core.PresenceSettings;
import com.belrito.android.xsilibrary.core.ProtocolVersion;
import com.belrito.android.xsilibrary.core.SubscriberSettings;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.android.xsilibrary.crypto.CryptoHelper;
import com.belrito.android.xsilibrary.exception.HttpXsiException;
import com.belrito.android.xsilibrary.exception.MissingCredentialsException;
import com.belrito.android.xsilibrary.exception.NetworkProblemException;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.android.xsilibrary.exception.XsiRequestException;
import com.belrito.android.xsilibrary.parser.XsiResponseParser;
import com.belrito.android.xsilibrary.xml.XsiRequestBuilder;
import com.belrito.android.xsilibrary.model.JwtToken;
import com.belrito.android.xsilibrary.model.SsoIdp;

import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class allows easy communication with the XSI HTTP interface. It contains methods
 * to execute the various requests and to parse their responses.
 *
 */
public class XsiClient {
    /**
     * Tag handed to AppLogger by the instance methods, the nested search task and the static
     * helpers alike, since all log under this one class name.
     */
    private final static String logTag = XsiClient.class.getSimpleName();

    private Context context;
    /**
     * One HTTP client is shared by every instance request; startClient and stopClient only forward
     * network availability to it and never replace it.
     */
    private XsiHttpClient httpRetriever;
    private XsiResponseParser responseParser;
    private XsiRequestBuilder requestBuilder;
    /**
     * Asked at each request for the version value to send, per kind of request (base, device,
     * profile, directory type, mobility flag); fetchXsiVersion hands it the parsed server version.
     */
    private BroadWorksVersionSelector headerProvider;
    private UrlBuilder urlBuilder;
    private String userId;
    private String password;
    /**
     * port keeps the raw credential value for getPort, while requests pass only portSpecified to
     * the HTTP client, never the number itself.
     */
    private int port;
    private boolean portSpecified;
    /**
     * Holds the URL after constructor normalization (scheme added when missing, one trailing slash
     * removed), or null when none was given.
     */
    private String serverUrl;
    private String clientId;

    /**
     * Anchored at both ends, so the whole input may hold only digits, hyphens, parentheses, dots,
     * spaces and plus signs; the star quantifier also admits the empty string, which isPhoneNumber
     * handles before matching.
     */
    private static final Pattern PHONE_NUMBER_PATTERN = Pattern.compile("^[0-9-(). \\+]*$");

    /**
     * Timer runs every search task on its one background thread, in schedule order; searchTask
     * always points at the most recently scheduled task so it can be cancelled.
     */
    private Timer searchTimer = new Timer();
    private ContactSearchTask searchTask;
    /**
     * Serializes the lazy first load of cachedGlobalContacts; the lock is held across the network
     * fetch so a task waiting on it finds the cache filled afterwards.
     */
    private ReentrantLock cacheLock = new ReentrantLock();
    /**
     * Stays null until a cached search loads the whole directory successfully; once set it is only
     * reused for local filtering and is not cleared anywhere in this class.
     */
    private ArrayList<Contact> cachedGlobalContacts;
    private HashMap<String, Contact> contactCache = new HashMap<String, Contact>();


    public XsiClient(Context context, XsiCredentials credentials, XsiResponseListener responseListener, String userAgent) {
        this.context = context;
        this.headerProvider = new BroadWorksVersionSelector();
        this.httpRetriever = new XsiHttpClient(userAgent, credentials.f(), responseListener);

        this.userId = credentials.a();
        this.password = credentials.b();
        this.port = credentials.c();
        // -1 is the only value that counts as no port given; any other value, including 0, sets
        // portSpecified.
        portSpecified = port != -1;
        String serverUrl = credentials.d();
        // A null URL is kept as null, which makes hasCredentials false so each guarded request
        // then throws MissingCredentialsException.
        if (serverUrl != null) {
            // The prefix is added only when no "://" appears anywhere, so a URL that already
            // carries http or another scheme keeps it.
            if (!serverUrl.contains("://")) {
                serverUrl = "https://" + serverUrl;
            }
            // Removes one trailing slash only; "host//" would keep a single slash.
            if (serverUrl.endsWith("/")) {
                serverUrl = serverUrl.substring(0, serverUrl.length() - 1);
            }
        }
        this.serverUrl = serverUrl;
        this.clientId = credentials.e();
        this.responseParser = new XsiResponseParser();
        this.requestBuilder = new XsiRequestBuilder();
        this.urlBuilder = new UrlBuilder(this.context, this.userId, this.serverUrl, this.clientId);
    }

    /**
     * Tells the shared HTTP client that the network is available; stopClient below is the matching
     * call for losing it.
     */
    public void startClient() {
        if (this.httpRetriever != null) {
	    	this.httpRetriever.onNetworkAvailable();
	    }
    }

    public void stopClient() {
        if (this.httpRetriever != null) {
	    	this.httpRetriever.onNetworkUnavailable();
	    }
    }

    public String getUserId() {
        return userId;
    }

    public String getPassword() {
        return password;
    }

    public int getPort() {
        return port;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public String getClientId() {
        return clientId;
    }

    /**
     * Sends a PUT with no body to the IMRN lookup URL built from both numbers and returns the
     * number parsed from the call-session response.
     */
    public String resolveCallRoute(String callingPartyNumber, String calledPartyNumber)
            throws XsiException {
        ensureCredentials();
        String url = urlBuilder.imrnLookupUrl(callingPartyNumber, calledPartyNumber);
        Reader httpResult = this.httpRetriever.putXml(url, this.userId, this.password,
                this.portSpecified, null, this.headerProvider.getBaseVersion());
        return this.responseParser.parseCallSessionNumber(httpResult);
    }

    /**
    * @return callStartData contains call start type and service URI
    * 
    * @throws XsiException
    */
    public CallStartData requestCallback(String calledPartyNumber) throws XsiException {
        // A plain callback: no conference id, no pin and isUVS false, all passed through to the
        // conference URL.
        return requestCallbackService(calledPartyNumber, null, null, false);
    }

    /**
    * @return callStartData contains call start type and service URI
    * 
    * @throws XsiException
    */
    public CallStartData requestCallbackService(String calledPartyNumber, String conferenceId,
            String pin, boolean isUVS) throws XsiException {
        // The mobility check is best effort: any XsiException it throws is only logged and the
        // flag stays false, so the callback request still goes out, just with the non-mobility URL
        // shape.
        boolean isBroadWorksMobilityFeatureSupported = false;
        try {
            isBroadWorksMobilityFeatureSupported = isMobilityEnabled();
        } catch (XsiException ex) {
            AppLogger.logException(logTag, "error in startNewCallbackServiceRequest", ex);
        }
        ensureCredentials();
        // The mobility flag and isUVS both shape the URL the builder returns; the request itself
        // is a PUT with no body.
        String url = this.urlBuilder.conferenceUrl(calledPartyNumber, conferenceId, pin,
                isBroadWorksMobilityFeatureSupported, isUVS);
        Reader httpResult = this.httpRetriever.putXml(url, userId, this.password, this.portSpecified,
                null, this.headerProvider.getBaseVersion());
        return this.responseParser.parseCallStart(httpResult);
    }

    /**
     * Reads the device list with the device-specific version value rather than the base one, and
     * returns what the access-device parser yields.
     */
    public ArrayList<DeviceSettings> getCallServices() throws XsiException {
        ensureCredentials();
        String url = urlBuilder.deviceUrl();
        Reader httpResult = this.httpRetriever.getReader(url, userId, this.password,
                this.portSpecified, this.headerProvider.getDeviceVersion());
        return this.responseParser.parseAccessDevices(httpResult);
    }

    /**
     * @param deviceName
     * @param deviceLevel
     * @return Device Token
     * @throws XsiException
     */
    public String fetchDeviceSetting(String deviceName, String deviceLevel) throws XsiException {
        // A PUT with no body to the device token URL for the given name and level, sent with the
        // device version value; the response is parsed for the token string.
        ensureCredentials();
        String url = this.urlBuilder.deviceTokenUrl(deviceName, deviceLevel);
        Reader httpResult = this.httpRetriever.putXml(url, this.userId, this.password,
                this.portSpecified, null, this.headerProvider.getDeviceVersion());
        return this.responseParser.parseDeviceToken(httpResult);
    }

    /**
     * @param phoneNumber needs to be checked
     * @return whether a given string contains a phone number
     */
    public static boolean isPhoneNumber(String phoneNumber) {
        // Null or empty input is never a phone number; otherwise the whole string must consist of
        // the pattern's characters. "+1 (555) 010-2030" matches and "555x" does not, and a string
        // of only spaces or only hyphens also matches because it is not empty.
        boolean isPhoneNumber;
        if (TextUtils.isEmpty(phoneNumber)) {
            isPhoneNumber = false;
        } else {
            Matcher match = PHONE_NUMBER_PATTERN.matcher(phoneNumber);
            isPhoneNumber = match.matches();
        }
        return isPhoneNumber;
    }

    /**
     * Debounces searches: any pending task is cancelled first, then a new task is scheduled to run
     * after searchDelay milliseconds on searchTimer's thread, so in a burst of calls only the last
     * one normally reaches the server. Whether the query looks like a phone number is decided once
     * here and fixed in the task. Timer.schedule rejects a negative delay with
     * IllegalArgumentException.
     */
    public void searchContacts(String searchString, String sortColumn, ContactCallback listener,
                               long searchDelay, List<DirectoryType> directorySources,
                               boolean isCacheContactInfoNeeded, int startIndex,
                               boolean exactMatch) {
        // Has to happen before searchTask is overwritten; afterwards the previous task could no
        // longer be reached to cancel it.
        cancelPendingSearch();
        boolean shouldSearchNumber = isPhoneNumber(searchString);
        this.searchTask = new ContactSearchTask(searchString, sortColumn, shouldSearchNumber,
                listener, directorySources, isCacheContactInfoNeeded, startIndex, exactMatch);
        this.searchTimer.schedule(this.searchTask, searchDelay);
    }

    /**
     * TimerTask.cancel only stops a task that has not started; cancelSearch sets the task's own
     * flag so a task already running stops between directory pages and skips its final callback.
     * purge then drops cancelled tasks from the timer queue. The reference is not cleared, so
     * repeating this on an already cancelled task is harmless.
     */
    private void cancelPendingSearch() {
        if (this.searchTask != null) {
            this.searchTask.cancel();
            this.searchTask.cancelSearch();
            this.searchTimer.purge();
        }
    }

    /**
     * @param number
     * @param directorySources
     * @param exactMatch
     * @return Returns list with the single matching contact, or null
     * @throws XsiException
     */
    public ArrayList<Contact> findContactByNumber(String number, List<DirectoryType> directorySources,
                                                  boolean exactMatch) throws XsiException {
        // Tries each directory source in list order and returns at the first one giving an
        // unambiguous match. Returns null when no source qualifies, including when
        // directorySources is empty.
        ensureCredentials();
        ArrayList<Contact> list;
        for (DirectoryType dirType : directorySources) {
            StringBuilder phoneUrlStringBuilder = urlBuilder.numberSearchUrl(number, dirType, exactMatch);
            Reader httpResult = this.httpRetriever.getReader(phoneUrlStringBuilder.toString(),
                    this.userId, this.password, this.portSpecified,
                    this.headerProvider.getEnterpriseDirectoryVersion(dirType));
            list = new ArrayList<Contact>();
            this.responseParser.parseDirectoryOfType(httpResult, list, dirType);
            // Exactly one result is accepted as is, without comparing it to the number, since the
            // server-side search already selected it.
            if (list.size() == 1) {
                return list;
            }
            // With several results, only contacts whose number, mobile or extension equals the
            // input exactly are kept. For example 3 results with 2 exact hits give no answer, and
            // the next source is tried.
            if (list.size() > 1) {
                ArrayList<Contact> exactContactsData = new ArrayList<Contact>();
                for (Contact contactInfo : list) {
                    if (number.equals(contactInfo.getNumber()) || number.equals(contactInfo.getMobile()) || number.equals(contactInfo.getExtension())) {
                        exactContactsData.add(contactInfo);
                    }
                }
                if (exactContactsData.size() == 1) {
                    return exactContactsData;
                }
            }
        }
        return null;
    }

    /**
     * @param userId
     * @return Returns Contact Data
     * @throws XsiException
     */
    public ArrayList<Contact> getUserContacts(String userId) throws XsiException {
        // An empty or null id returns null without a request and without the credential check. The
        // parameter shadows the field: the URL is built from the parameter while authentication
        // still uses this.userId.
        ArrayList<Contact> tempContactsData;
        if (TextUtils.isEmpty(userId)) {
            tempContactsData = null;
        } else {
            ensureCredentials();
            StringBuilder enterpriseUrlStringBuilder = urlBuilder.enterpriseUrlForUserId(userId);
            Reader httpResult = this.httpRetriever.getReader(enterpriseUrlStringBuilder.toString(),
                    this.userId, this.password, this.portSpecified,
                    this.headerProvider.getBaseVersion());
            tempContactsData = new ArrayList<Contact>();
            // The parser fills the list passed in; a response with no entries therefore yields an
            // empty list rather than null.
            this.responseParser.parseEnterpriseDirectory(httpResult, tempContactsData);
        }
        return tempContactsData;
    }

    /**
     * @return Returns Conference Bridge
     * @throws XsiException
     */
    public ArrayList<ConferenceBridge> getMeetMeBridges() throws XsiException {
        // Lists the Meet-Me conference bridges of the user, sent with the base version value.
        ensureCredentials();
        String meetmeConferenceBridgeUrl = this.urlBuilder.meetMeConferenceUrl();
        Reader httpResult = this.httpRetriever.getReader(meetmeConferenceBridgeUrl, this.userId,
                this.password, this.portSpecified, this.headerProvider.getBaseVersion());
        return this.responseParser.parseConferenceBridges(httpResult);
    }

    /**
     * Traverses the response of getConferenceRooms() to find the room whose title contains the given name.
    * @return ConferenceRoom object which can be used for conferencing, or null if the target conference room was not found.
    */
    public ConferenceRoomData findConferenceRoom(ConferenceBridge bridgeData, String myRoomName) throws XsiException {
        // Picks the first room, in parser order, whose title contains myRoomName as a substring,
        // then makes a second request to fill that room's pins into the same object. An empty
        // myRoomName matches the first room with a non-null title, and a room without a title is
        // skipped.
        ensureCredentials();
        ArrayList<ConferenceRoomData> roomDataArray = getConferenceRooms(bridgeData);
        ConferenceRoomData searchedRoom = null;
        for (ConferenceRoomData room : roomDataArray) {
            String roomTitle = room.getTitle();
            if (roomTitle != null && roomTitle.contains(myRoomName)) {
                searchedRoom = room;
                break;
            }
        }
        if (searchedRoom == null) {
            return null;
        } else {
            String specificRoomUrl = this.urlBuilder.searchedRoomUrl(searchedRoom);
            Reader httpResult = this.httpRetriever.getReader(specificRoomUrl, this.userId, this.password,
                    this.portSpecified, this.headerProvider.getBaseVersion());
            this.responseParser.parseConferencePins(httpResult, searchedRoom);
        }
        return searchedRoom;
    }

    /**
     * @param bridgeData
     * @throws XsiException
     */
    private ArrayList<ConferenceRoomData> getConferenceRooms(ConferenceBridge bridgeData) throws XsiException {
        // Fetches the rooms of one bridge; the bridge object is handed to the parser along with
        // the response.
        ensureCredentials();
        String meetmeConferenceRoomDataUrl = this.urlBuilder.bridgeUrl(bridgeData);
        Reader httpResult = this.httpRetriever.getReader(meetmeConferenceRoomDataUrl, this.userId, this.password,
                this.portSpecified, this.headerProvider.getBaseVersion());
        return this.responseParser.parseConferenceRooms(httpResult, bridgeData);
    }

    /**
     * @param email
     * @return contact data
     * @throws XsiException
     */
    public ArrayList<Contact> searchContactsByEmail(String email) throws XsiException {
        // Always sends the ENTERPRISE directory version value, whatever directory the email
        // belongs to. The returned list is created here, so it is empty rather than null when
        // nothing matches.
        ensureCredentials();
        StringBuilder enterpriseUrlStringBuilder = urlBuilder.enterpriseUrlForImpId(email);
        Reader httpResult = this.httpRetriever.getReader(enterpriseUrlStringBuilder.toString(),
                this.userId, this.password, this.portSpecified,
                this.headerProvider.getEnterpriseDirectoryVersion(DirectoryType.ENTERPRISE));
        ArrayList<Contact> data = new ArrayList<Contact>();
        this.responseParser.parseDirectory(httpResult, data);
        return data;
    }

    /**
     * Always queries with bAboveR20 set to true. Mobility counts as enabled only when it is active
     * and its phones-to-ring value is "Both" or "Mobile", compared ignoring case; "Fixed" or any
     * other value gives false.
     */
    private boolean isMobilityEnabled() throws XsiException {
        MobilityConfig mobData = getMobilityData(true);
        return (mobData.isActive() && ("Both".equalsIgnoreCase(mobData.getPhonesToRing()) || "Mobile".equalsIgnoreCase(mobData.getPhonesToRing())));
    }

    /**
    * Service ids checked: 205 remote office, 208 mobility, 207 anywhere.
    * 
    * @return SubscriberSettings
    */
    public SubscriberSettings buildServiceSettings(CallSettings2 callSettingsData, boolean bAboveR20) {
        // Each of the three sections is independent and costs at most one request. Remote office
        // is set to false when the feature is unsupported or its request fails, while mobility and
        // anywhere data are simply left unset in those cases, so a caller cannot tell an error
        // from an unsupported feature for them.
        SubscriberSettings serviceInfo;
        serviceInfo = new SubscriberSettings();

        if (callSettingsData.isFeatureSupported(205)) {
            try {
                serviceInfo.setHasRemoteOffice(this.isServiceActive());
            } catch (XsiException ex) {
                serviceInfo.setHasRemoteOffice(false);
            }
        } else {
            serviceInfo.setHasRemoteOffice(false);
        }

        if (callSettingsData.isFeatureSupported(208)) {
            try {
                MobilityConfig mobilityData = getMobilityData(bAboveR20);
                // A null mobility result leaves whatever SubscriberSettings holds by default.
                if(mobilityData != null) {
                    serviceInfo.setMobilityData( mobilityData );
                }
            } catch (XsiException ex) {
            }
        }

        if (callSettingsData.isFeatureSupported(207)) {
            try {
                AnywhereSettings anywhereData = getAnywhereData();
                serviceInfo.setAnywhereData(anywhereData);
            } catch (XsiException ex) {
            }
        }

        return serviceInfo;
    }

    /**
     * Reads the remote office document and asks the parser whether service 205 is enabled in it.
     */
    public boolean isServiceActive() throws XsiException {
        ensureCredentials();
        String url = urlBuilder.remoteOfficeUrl();
        Reader httpResult = httpRetriever.getReader(url, userId, password, portSpecified,
                headerProvider.getBaseVersion());
        return responseParser.parseServiceEnabled(httpResult, 205);
    }

    /**
     * @return Returns HashMap<String, String>
     * @throws XsiException
     */
    public HashMap<String, String> getUserProfileBundle() throws XsiException {
        // Parses the message summary into a map, then puts the signed-in user id under "user",
        // replacing any parsed value stored under that key.
        ensureCredentials();
        String url = this.urlBuilder.messageSummaryUrl();
        Reader httpResult = this.httpRetriever.getReader(url, this.userId, this.password,
                this.portSpecified, this.headerProvider.getBaseVersion());
        HashMap<String, String> bundle = this.responseParser.parsePendingVoiceMessages(httpResult);
        bundle.put("user", this.userId);
        return bundle;
    }

    /**
     * @return CallLogEntry Data
     * @throws XsiException
     */
    public ArrayList<CallLogEntry> getCallLogs() throws XsiException {
        // Requests the voice message list (voiceMessageUrl with no id) and returns it parsed as
        // CallLogEntry objects.
        ensureCredentials();
        String url = this.urlBuilder.voiceMessageUrl(null);
        Reader httpResult = this.httpRetriever.getReader(url, this.userId, this.password,
                this.portSpecified, this.headerProvider.getBaseVersion());
        return this.responseParser.parseVoiceMessages(httpResult);
    }

    /**
     * @param messageId
     * @return Data for voice message
     * @throws XsiException
     */
    public byte[] getVoiceMessageData(String messageId) throws XsiException {
        // The same URL builder with a message id gives the single message, whose content the
        // parser returns as bytes.
        ensureCredentials();
        String url = this.urlBuilder.voiceMessageUrl(messageId);
        Reader httpResult = this.httpRetriever.getReader(url, this.userId, this.password,
                this.portSpecified, this.headerProvider.getBaseVersion());
        return this.responseParser.parseVoiceMessageData(httpResult);
    }

    /**
     * @param messageId
     * @return whether message was deleted
     * @throws XsiException
     */
    public boolean deleteMessage(String messageId) throws XsiException {
        // Returns whatever verifyCredentials reports for the message URL; no response body is
        // parsed here.
        ensureCredentials();
        String url = this.urlBuilder.voiceMessageUrl(messageId);
        return this.httpRetriever.verifyCredentials(url, this.userId, this.password,
                this.portSpecified, this.headerProvider.getBaseVersion());
    }

    /**
     * @param messageId
     * If no messageId is passed, all messages are marked as read
     * @throws XsiException
     */
    public void markMessageRead(String messageId) throws XsiException {
        // A POST with no body; checkResponse turns a null reply into NetworkProblemException and
        // otherwise lets the parser validate it, so failure arrives as an exception rather than a
        // return value.
        ensureCredentials();
        String url = this.urlBuilder.voiceMessageUrl(messageId);
        if (messageId != null) {
            url += "/MarkAsRead";
        } else {
            url += "/MarkAllAsRead";
        }
        Reader httpResult = this.httpRetriever.postXml(url, this.userId, this.password, this.portSpecified, null, this.headerProvider.getBaseVersion());
        checkResponse(httpResult);
    }

    /**
     * @param messageId
     * If no messageId is passed, all messages are marked as unread
     * @throws XsiException
     */
    public void markMessageUnread(String messageId) throws XsiException {
        // Mirrors markMessageRead, with the Unread action suffixes.
        ensureCredentials();
        String url = this.urlBuilder.voiceMessageUrl(messageId);
        if (messageId != null) {
            url += "/MarkAsUnread";
        } else {
            url += "/MarkAllAsUnread";
        }
        Reader httpResult = this.httpRetriever.postXml(url, this.userId, this.password, this.portSpecified, null, this.headerProvider.getBaseVersion());
        checkResponse(httpResult);
    }

    /**
     * Loads the anywhere settings and refreshes each location with its own server data.
     * @throws XsiException
     */
    public AnywhereSettings getAnywhereData() throws XsiException {
        // Needs one extra GET per location after the main request, and any failure aborts the
        // whole call. Each listed location is updated in place from its own server data, including
        // its phone number, so the returned object carries the per-location values rather than the
        // summary ones.
        ensureCredentials();
        String url = this.urlBuilder.anywhereUrl();
        Reader httpResult = this.httpRetriever.getReader(url, this.userId, this.password,
                this.portSpecified, this.headerProvider.getBaseVersion());
        AnywhereSettings anywhereData = this.responseParser.parseBroadWorksAnywhere(httpResult);
        if (anywhereData != null) {
            ArrayList<AnywhereLocation> locations = anywhereData.getAnywhereLocations();
            for (AnywhereLocation location : locations) {
                AnywhereLocation serverData = this.getLocation(location.getPhoneNumber());
                location.setActive(serverData.isActive());
                location.setHasAnswerConfirmation(serverData.hasAnswerConfirmation());
                location.setHasCallControl(serverData.hasCallControl());
                location.setDescription(serverData.getDescription());
                location.setPhoneNumber(serverData.getPhoneNumber());
                location.setUsingDiversionInhibitor(serverData.isUsingDiversionInhibitor());
            }
        }
        return anywhereData;
    }

    public CallSettings2 getCallForwardingSettings() throws XsiException {
        ensureCredentials();
        // Call forwarding settings come from the Services document at the services root.
        String url = this.urlBuilder.servicesRootUrl();
        Reader httpResult = this.httpRetriever.getReader(url, this.userId, this.password,
                this.portSpecified, this.headerProvider.getBaseVersion());
        return this.responseParser.parseServices(httpResult);
    }

    /**
     * @param type
     * @throws XsiException
     */
    public CallForwardNoAnswer getServiceSettings(final int type) throws XsiException {
        // The same type selects both the service URL and how the parser reads the response;
        // setServiceSettings writes back to the same URL.
        ensureCredentials();
        String url = this.urlBuilder.serviceUrlForType(type);
        Reader httpResult = this.httpRetriever.getReader(url, this.userId, this.password,
                this.portSpecified, this.headerProvider.getBaseVersion());
        return this.responseParser.parseCallForward(httpResult, type);

    }

    /**
     * @param tn
     * @return AnywhereLocation
     * @throws XsiException
     */
    public AnywhereLocation getLocation(String tn) throws XsiException {
        // The number picks the location URL; the parsed location is what getAnywhereData copies
        // field by field.
        ensureCredentials();
        String url = this.urlBuilder.locationUrlForNumber(tn);
        Reader httpResult = this.httpRetriever.getReader(url, this.userId, this.password,
                this.portSpecified, this.headerProvider.getBaseVersion());
        return this.responseParser.parseBroadWorksAnywhereLocation(httpResult);
    }

    /**
     * @param tn
     * @param locData
     * @throws XsiException
     */
    public void updateLocation(String tn, AnywhereLocation locData) throws XsiException {
        // Changes an existing location with a POST to its own URL. The request builder gets false
        // here, while setLocation passes true and uses a PUT to the base URL.
        ensureCredentials();
        String url = this.urlBuilder.locationUrlForNumber(tn);
        String httpBody = this.requestBuilder.buildAnywhereLocationXml(locData, false);
        Reader httpResult = this.httpRetriever.postXml(url, this.userId, this.password,
                this.portSpecified, httpBody, this.headerProvider.getBaseVersion());
        checkResponse(httpResult);
    }

    /**
     * Basic call logs; the context is passed to the parser along with the response.
     */
    public CallLogList getCallLogList() throws XsiException {
        ensureCredentials();
        String url = this.urlBuilder.basicCallLogUrl();
        Reader httpResult = this.httpRetriever.getReader(url, this.userId, this.password,
                this.portSpecified, this.headerProvider.getBaseVersion());
        return this.responseParser.parseCallLogs(httpResult, this.context);
    }

    /**
     * Returns what verifyCredentials reports for the basic call log URL, the same URL
     * getCallLogList reads.
     */
    public boolean deleteAllCallLogs() throws MissingCredentialsException, HttpXsiException, XsiRequestException {
        ensureCredentials();
        String url = this.urlBuilder.basicCallLogUrl();
        return this.httpRetriever.verifyCredentials(url, this.userId, this.password,
                this.portSpecified, this.headerProvider.getBaseVersion());
    }

    /**
     * The URL is derived from the given log entry; the result is the boolean verifyCredentials
     * reports.
     */
    public boolean deleteCallLog(CallLogEntry callLog) throws MissingCredentialsException, HttpXsiException, XsiRequestException {
        ensureCredentials();
        String url = this.urlBuilder.callLogUrl(callLog);
        return this.httpRetriever.verifyCredentials(url, this.userId, this.password,
                this.portSpecified, this.headerProvider.getBaseVersion());
    }

    /**
     * Uses the enhanced call log URL but the same parser as getCallLogList, so both return a
     * CallLogList.
     */
    public CallLogList getDetailedCallLogs() throws XsiException {
        ensureCredentials();
        String url = this.urlBuilder.enhancedCallLogUrl();
        Reader httpResult = this.httpRetriever.getReader(url, this.userId, this.password,
                this.portSpecified, this.headerProvider.getBaseVersion());
        return this.responseParser.parseCallLogs(httpResult, this.context);
    }

    /**
     * The type picks the call log URL; the boolean comes straight from verifyCredentials.
     */
    public boolean deleteCallLogsOfType(int type) throws MissingCredentialsException, HttpXsiException, XsiRequestException {
        ensureCredentials();
        String url = this.urlBuilder.callLogUrlForType(type);
        return this.httpRetriever.verifyCredentials(url, this.userId, this.password,
                this.portSpecified, this.headerProvider.getBaseVersion());
    }

    /**
     * A PUT of the location XML (built with true) to the base location URL, checked through
     * checkResponse.
     */
    public void setLocation(AnywhereLocation locData) throws XsiException {
        ensureCredentials();
         String url = this.urlBuilder.locationBaseUrl();
        String httpBody = this.requestBuilder.buildAnywhereLocationXml(locData, true);
        Reader httpResult = this.httpRetriever.putXml(url, this.userId, this.password,
                this.portSpecified, httpBody, this.headerProvider.getBaseVersion());
        checkResponse(httpResult);
    }

    /**
     * @param tn
     * @return whether location data was deleted
     * @throws MissingCredentialsException
     * @throws HttpXsiException
     * @throws XsiRequestException
     */
    public boolean deleteLocationByTerminal(String tn) throws MissingCredentialsException, HttpXsiException, XsiRequestException {
        // The location URL is built from the terminal value; the boolean comes from
        // verifyCredentials.
        ensureCredentials();
        String url = this.urlBuilder.locationUrlForTerminal(tn);
        return this.httpRetriever.verifyCredentials(url, this.userId, this.password,
                this.portSpecified, this.headerProvider.getBaseVersion());
    }

    /**
    * @param bAboveR20
    * @return MobilityConfig
    * @throws XsiException
    */
    public MobilityConfig getMobilityData(boolean bAboveR20) throws XsiException {
        // The flag only picks the version value sent; the parser is always called with false
        // regardless of it.
        ensureCredentials();
        String url = this.urlBuilder.mobilityUrl();
        Reader httpResult = this.httpRetriever.getReader(url, this.userId, this.password,
                this.portSpecified, this.headerProvider.getVersionByAbove20(bAboveR20));
        return this.responseParser.parseBroadWorksMobility(httpResult, false);
    }

    /**
     * @param bwAnywhereData
     */
    public void setAnywhereData(AnywhereSettings bwAnywhereData) throws XsiException {
        // Sends the full anywhere settings as one POST body to the same URL getAnywhereData reads.
        ensureCredentials();
        String url = this.urlBuilder.anywhereUrl();
        String httpBody = this.requestBuilder.buildAnywhereXml(bwAnywhereData);
        Reader httpResult = this.httpRetriever.postXml(url, this.userId, this.password, this.portSpecified, httpBody, this.headerProvider.getBaseVersion());
        checkResponse(httpResult);
    }

    /**
     * @param mobilityData
     */
    public void setMobilityData(MobilityConfig mobilityData, boolean bAboveR20) throws XsiException {
        // One flag drives both the XML shape and the version value, so they stay consistent with
        // the read done by getMobilityData with the same flag.
        ensureCredentials();
        String url = this.urlBuilder.mobilityUrl();
        String httpBody = this.requestBuilder.buildMobilityXml(mobilityData, bAboveR20);
        Reader httpResult = this.httpRetriever.postXml(url, this.userId, this.password,
                this.portSpecified, httpBody, this.headerProvider.getVersionByAbove20(bAboveR20));
        checkResponse(httpResult);
    }

    /**
     * @return List of mobile identities
     * @throws XsiException
     */
    public ArrayList<MobilityNumber> getRemoteNumbers() throws XsiException {
        // Reads the mobility URL with the fallback version value and parses mobile identities from
        // it, unlike getMobilityData, which parses the same URL as mobility settings.
        ensureCredentials();
        String url = this.urlBuilder.mobilityUrl();
        Reader httpResult = this.httpRetriever.getReader(url, this.userId, this.password, this.portSpecified, this.headerProvider.getFallbackVersion());
        return this.responseParser.parseMobileIdentities(httpResult);
    }

    /**
     * @param extension
     * @return MobilityOptions
     * @throws XsiException
     */
    public MobilityOptions getNumberInfo(String extension) throws XsiException {
        // The extension is turned into the identity URL by the builder; the response is parsed
        // into MobilityOptions.
        ensureCredentials();
        String url = this.urlBuilder.mobilityIdentityUrl(extension);
        Reader httpResult = this.httpRetriever.getReader(url, this.userId, this.password,
                this.portSpecified, this.headerProvider.getBaseVersion());
        return this.responseParser.parseBroadWorksMobileIdentity(httpResult);
    }

    /**
    * @param mobileIdentityUrl
    * @param callingLineIdState
    */
    public void setCallingLineIdentity(String mobileIdentityUrl, boolean callingLineIdState) throws XsiException {
        // The given identity URL gets the actions path prefixed by the builder, and the request
        // uses the fallback version value, as the other identity calls do.
        ensureCredentials();
        String url = this.urlBuilder.urlWithActionsPath(mobileIdentityUrl);
        String httpBody = this.requestBuilder.buildCallingLineIdXml(callingLineIdState);
        Reader httpResult = this.httpRetriever.postXml(url, this.userId, this.password, this.portSpecified, httpBody, this.headerProvider.getFallbackVersion());
        checkResponse(httpResult);
    }

    /**
     * @param mobileIdentityUrl
     * @return the first mobile identity, or null if there is none
     */
    public MobilityNumber getMobileIdentityByUrl(String mobileIdentityUrl) throws XsiException {
        // Returns only the first parsed identity; an empty or null list gives null.
        ensureCredentials();
        String url = this.urlBuilder.urlWithActionsPath(mobileIdentityUrl);
        Reader httpResult = this.httpRetriever.getReader(url, this.userId, this.password, this.portSpecified, this.headerProvider.getFallbackVersion());
        List<MobilityNumber> result = this.responseParser.parseMobileIdentities(httpResult);
        return result != null && result.size() > 0 ? result.get(0) : null;
    }

    /**
     * A PUT with no body to the login token URL, whose response goes to parseToken; the method
     * declares plain Exception.
     */
    public String getTimeZone() throws Exception {
        ensureCredentials();
        String url = this.urlBuilder.loginTokenUrl();
        Reader httpResult = this.httpRetriever.putXml(url, this.userId, this.password,
                this.portSpecified, null, this.headerProvider.getBaseVersion());
        return this.responseParser.parseToken(httpResult);
    }

    /**
     * @param mobileIdentityUrl
     * @param enableAlerting
     */
    public void setAlerting(String mobileIdentityUrl, boolean enableAlerting) throws XsiException {
        // Posts the alerting flag to the identity URL, using the fallback version value like
        // setCallingLineIdentity.
        ensureCredentials();
        String url = this.urlBuilder.urlWithActionsPath(mobileIdentityUrl);
        String httpBody = this.requestBuilder.buildAlertingXml(enableAlerting);
        Reader httpResult = this.httpRetriever.postXml(url, this.userId, this.password,
                this.portSpecified, httpBody, this.headerProvider.getFallbackVersion());
        checkResponse(httpResult);
    }

    /**
     * @param type
     * @param data
     * @throws XsiException
     */
    public void setServiceSettings(int type, CallForwardNoAnswer data) throws XsiException {
        // The type chooses both the URL and how the body is built, matching getServiceSettings.
        ensureCredentials();
        String url = this.urlBuilder.serviceUrlForType(type);
        String httpBody = this.requestBuilder.buildServiceXml(type, data);
        Reader httpResult = this.httpRetriever.postXml(url, this.userId, this.password, this.portSpecified, httpBody, this.headerProvider.getBaseVersion());
        checkResponse(httpResult);
    }

    /**
     * @throws XsiException
     */
    public String getServiceStatus() throws XsiException {
        // Reads the call recording document and returns the mode string the parser finds.
        ensureCredentials();
        String url = urlBuilder.callRecordingUrl();
        Reader httpResult = httpRetriever.getReader(url, userId, password, portSpecified,
                headerProvider.getBaseVersion());
        return responseParser.parseCallRecordingMode(httpResult);
    }

    /**
     * Requests the feature access code document and returns it parsed as FeatureAccessCodes.
     */
    public FeatureAccessCodes getCallHistory() throws XsiException {
        ensureCredentials();
        String url = urlBuilder.facUrl();
        Reader httpResult = httpRetriever.getReader(url, userId, password, portSpecified,
                headerProvider.getBaseVersion());
        return responseParser.parseFeatureAccessCodes(httpResult);
    }

    /**
     * Uses the profile-specific version value rather than the base one.
     */
    public UserProfileData getUserProfile() throws XsiException {
        ensureCredentials();
        String url = urlBuilder.profileUrl();
        Reader httpResult = httpRetriever.getReader(url, userId, password, portSpecified,
                headerProvider.getProfileVersion());
        return responseParser.parseUserProfile(httpResult);
    }

    /**
     * @throws XsiException
     */
    public CallIdList getCallBridge() throws XsiException {
        // Requests the list of the user's calls and returns the parsed call id list.
        ensureCredentials();
        String url = urlBuilder.callsUrl();
        Reader httpResult = httpRetriever.getReader(url, userId, password, portSpecified,
                headerProvider.getBaseVersion());
        return responseParser.parseAllCalls(httpResult);
    }

    /**
     * @throws XsiException
     */
    public boolean isVoiceMessagingEnabled() throws XsiException {
        // Reads the service document for type 206 and returns the boolean from
        // parseCallingLineIdDeliveryBlocking.
        ensureCredentials();
        String url = urlBuilder.serviceUrlForType(206);
        Reader httpResult = httpRetriever.getReader(url, userId, password, portSpecified,
                headerProvider.getBaseVersion());
        return responseParser.parseCallingLineIdDeliveryBlocking(httpResult);
    }

    /**
     * The call id selects the detached call URL; the response is parsed into a DirectoryEntry.
     */
    public DirectoryEntry getCallInfo(String callId) throws XsiException {
        ensureCredentials();
        String url = urlBuilder.callDetachedUrl(callId);
        Reader httpResult = httpRetriever.getReader(url, userId, password, portSpecified,
                headerProvider.getBaseVersion());
        return responseParser.parseCallDetails(httpResult);
    }

    /**
     * @return PresenceSettings
     * @throws XsiException
     */
    public PresenceSettings getDirectoryStatus() throws XsiException {
        // Reads the personal assistant document and returns it as PresenceSettings.
        ensureCredentials();
        String url = urlBuilder.personalAssistantUrl();
        Reader httpResult = httpRetriever.getReader(url, userId, password, portSpecified,
                headerProvider.getBaseVersion());
        return responseParser.parsePersonalAssistant(httpResult);
    }

    /**
     * Sent with the version21 value from the selector rather than the base one.
     */
    public Bridge getCallCenterInfo() throws XsiException {
        ensureCredentials();
        String url = urlBuilder.collaborateUrl();
        Reader httpResult = httpRetriever.getReader(url, userId, password, portSpecified,
                headerProvider.getVersion21());
        return responseParser.parseCollaborateData(httpResult);
    }

    /**
     * Fetches the server version and adapts the request headers to it.
     * @return ProtocolVersion
     * @throws XsiException
     */
    public ProtocolVersion fetchXsiVersion() throws XsiException {
        // The request itself goes out with the base version value. The parsed version is handed to
        // the selector before returning, so if parsing throws, the selector is left as it was.
        ensureCredentials();
        String url = this.urlBuilder.versionsUrl();
        Reader httpResult = this.httpRetriever.getReader(url, this.userId, this.password,
                this.portSpecified, this.headerProvider.getBaseVersion());
        ProtocolVersion version = this.responseParser.parseServerVersion(httpResult);
        this.headerProvider.loadFromVersion(version);
        return version;
    }

    /**
     * @param oldPassword
     * @param newPassword
     */
    public void changePassword(String oldPassword, String newPassword) throws XsiException {
        // The request authenticates with the stored password, not oldPassword, and this client's
        // stored password is not changed here, so later requests keep using the value given at
        // construction.
        ensureCredentials();
        String url = this.urlBuilder.passwordPortalUrl();
        String body = this.requestBuilder.buildPortalPasswordXml(oldPassword, newPassword);
        Reader httpResult = this.httpRetriever.postXml(url, this.userId, this.password, this
                .portSpecified, body, this.headerProvider.getBaseVersion());
        checkResponse(httpResult);
    }

    /**
     * @param serverUrl
     * @param username
     * @param password
     * @throws XsiException
     */
    public String authenticateUser(String serverUrl, String username, String password) throws XsiException {
        // Neither checks nor uses the stored credentials; the given URL, user name and password go
        // straight to the HTTP client.
        return this.httpRetriever.getStringWithCredentials(serverUrl, username, password);
    }

    /**
     * @param serverUrl
     * @param deviceToken
     * @throws XsiException
     */
    public String registerDevice(String serverUrl, String deviceToken) throws XsiException {
        // Also bypasses the credential check; the device token is given to the HTTP client
        // together with the URL.
        return this.httpRetriever.getStringWithDeviceToken(serverUrl, deviceToken);
    }

    /**
     * Guard called first by nearly every request so that none is sent without a user, password and
     * server URL.
     */
    private void ensureCredentials() throws MissingCredentialsException {
        if (!hasCredentials()) {
            throw new MissingCredentialsException();
        }
    }

    /**
     * @return Returns if it has valid credentials
     */
    private boolean hasCredentials() {
        // All three values must be non-empty; port and client id are not required.
        return !TextUtils.isEmpty(this.userId) && !TextUtils.isEmpty(this.password)
                && !TextUtils.isEmpty(this.serverUrl);
    }

    /**
     * @param httpResult Returns HTTP Data Response
     * @throws NetworkProblemException
     * @throws XsiRequestException
     */
    private void checkResponse(Reader httpResult) throws XsiException {
        // A null reader means no HTTP response arrived; otherwise the parser validates the body
        // and throws when it reports an error.
        if (httpResult == null) {
            throw new NetworkProblemException();
        }
        this.responseParser.validateResponse(httpResult);
    }

    /**
    * 
    * @param url
    * @return whether the URL is valid
    */
    public static boolean isValidUrl(String url) {
        // Null or empty is invalid. A scheme is added the same way as in the constructor, but no
        // trailing slash is removed before XsiHttpClient.isValidUrl checks it.
        if (TextUtils.isEmpty(url)) {
            return false;
        } else {
            String urlString;
            if (!url.contains("://")) {
                urlString = "https://" + url;
            } else {
                urlString = url;
            }
            return XsiHttpClient.isValidUrl(urlString);
        }
    }

    /**
     * Needs no credential check; the response reader is ignored, so only an exception from the
     * HTTP client shows a failure.
     */
    public void signOut() throws XsiException {
        String url = this.urlBuilder.logoutUrl();
        this.httpRetriever.getReader(url, this.userId, this.password, this.portSpecified, this.headerProvider.getBaseVersion());
    }

    /**
     * Normalizes the URL like the constructor, then appends the default actions path from
     * resources and "v2.0/versions". A throwaway client created with null listener performs the
     * single request and is released right after.
     */
    public static AuthenticationInfo fetchServerVersions(Context ctx, String userAgent, final String xsiUrlOrig) throws XsiException {
        String xsiUrl = xsiUrlOrig;
        if (xsiUrlOrig != null) {
            if (!xsiUrlOrig.contains("://")) {
                xsiUrl = "https://" + xsiUrlOrig;
            }
            if (xsiUrl.endsWith("/")) {
                xsiUrl = xsiUrl.substring(0, xsiUrl.length() - 1);
            }
        }
        String versionsUrl = xsiUrl + ctx.getString(
                R.string.default_actions_path) + "v2.0/versions";
        XsiHttpClient httpRetriever = new XsiHttpClient(userAgent, true, null);
        final AuthenticationInfo authenticateInfo = httpRetriever.getAuthInfo(versionsUrl);
        httpRetriever.releaseAll();
        return authenticateInfo;
    }

    /**
     * Normalizes the URL, asks the authService for the providers of the given context and turns
     * the JSON "providers" array into SsoIdp objects with name and url. A null response gives an
     * empty list, and any read or JSON error is only logged, so providers added before the error
     * stay in the result.
     */
    public static ArrayList<SsoIdp> fetchSsoProviders(String userAgent, String xsiUrlOrig, String ssoContext) throws XsiException {
        String xsiUrl = xsiUrlOrig;
        if (xsiUrlOrig != null) {
            if (!xsiUrlOrig.contains("://")) {
                xsiUrl = "https://" + xsiUrlOrig;
            }
            if (xsiUrl.endsWith("/")) {
                xsiUrl = xsiUrl.substring(0, xsiUrl.length() - 1);
            }
        }
        final ArrayList<SsoIdp> result = new ArrayList<SsoIdp>();
        final String url = xsiUrl + "/authService/providers/" + ssoContext;
        XsiHttpClient httpRetriever = new XsiHttpClient(userAgent, true, null);
        Reader httpResult = httpRetriever.getReaderForUrl(url);
        httpRetriever.releaseAll();
        if (httpResult != null) {
            try {
                StringBuilder builder = new StringBuilder();
                char[] chars = new char[100];
                int charsRead;
                // Drains the reader in 100-character chunks; the loop ends when read returns -1 at
                // end of stream, or 0.
                do {
                    charsRead = httpResult.read(chars, 0, chars.length);
                    if (charsRead > 0) {
                        builder.append(chars, 0, charsRead);
                    }
                } while (charsRead > 0);

                // Expects an object holding a "providers" array whose entries each have string
                // "name" and "url" fields; a missing field throws and lands in the catch below.
                JSONArray array = new JSONObject(builder.toString()).getJSONArray("providers");
                for(int i = 0; i < array.length(); i++){
                    JSONObject jsonobject = array.getJSONObject(i);
                    SsoIdp idp = new SsoIdp();
                    idp.setName(jsonobject.getString("name"));
                    idp.setUrl(jsonobject.getString("url"));
                    result.add(idp);
                }
            } catch (Exception ex) {
                AppLogger.logException(logTag, "error while obtaining SsoIdpList", ex);
            }
        }
        return result;
    }

    /**
     * Requests a token from the authService with the given user and password. On any failure a
     * default JwtToken is returned instead of null; only a successful JSON parse replaces it with
     * one holding the "bearer" value.
     */
    public static JwtToken fetchLongLiveToken(String userAgent, String xsiUrlOrig, final String userid, final String pwd) throws XsiException {
        String xsiUrl = xsiUrlOrig;
        if (xsiUrlOrig != null) {
            if (!xsiUrlOrig.contains("://")) {
                xsiUrl = "https://" + xsiUrlOrig;
            }
            if (xsiUrl.endsWith("/")) {
                xsiUrl = xsiUrl.substring(0, xsiUrl.length() - 1);
            }
        }
        JwtToken result = new JwtToken();
        final String url = xsiUrl + "/authService/token";
        final String baseXsiUrl = xsiUrl;
        XsiHttpClient httpRetriever = new XsiHttpClient(userAgent, true, null);
        Reader httpResult = httpRetriever.getReaderWithCredentials(url, userid, pwd);
        // Log out of the session opened by the token request in the background.
        new Thread("JLogoutThread") {
            @Override
            public void run() {
                try {
                    // Sent with portSpecified false and a fixed "1.0" version value; any
                    // XsiException is dropped so releaseAll still runs.
                    httpRetriever.getReader(baseXsiUrl + "/j_logout", userid, pwd, false,
                            "1.0");
                } catch (XsiException ex) {
                }
                httpRetriever.releaseAll();
            }
        }.start();
        if (httpResult != null) {
            try {
                StringBuilder builder = new StringBuilder();
                char[] chars = new char[100];
                int charsRead;
                do {
                    charsRead = httpResult.read(chars, 0, chars.length);
                    if (charsRead > 0) {
                        builder.append(chars, 0, charsRead);
                    }
                } while (charsRead > 0);

                // The body must contain a "token" object with a string "bearer" field; anything
                // else throws and is logged below.
                JSONObject token = new JSONObject(builder.toString()).getJSONObject("token");
                result = new JwtToken(token.getString("bearer"));
            } catch (Exception ex) {
                AppLogger.logException(logTag, "error while obtaining LongLiveToken", ex);
            }
        }
        return result;
    }

    /**
     * Opens the identity provider's login page in a browser.
     * @return whether a public key was attached to the request
     */
    public static boolean launchSsoBrowser(Context ctx, SsoIdp idp, String scheme) {
        // Tries to attach a Base64-encoded public key stored under the alias "initial"; if
        // creating or encoding it throws, the page is opened without a key and false is returned.
        // For scheme "myapp" the query becomes "url=myapp%3A%2F%2FauthCallback", followed by
        // "&key=" and the key when one exists.
        String publicKey = null;
        boolean isKeyUsed = false;
        try {
            publicKey = CryptoHelper.base64Encode(CryptoHelper.getOrCreatePublicKey(ctx, "initial").getEncoded());
            isKeyUsed = true;
        } catch (Exception ex) {
            AppLogger.logDebug(logTag, "launchSsoBrowserScreen::isKeyUsed: false");
        }
        StringBuilder ssoUrl = new StringBuilder(idp.getUrl()).append("?").append("url=").append(
                scheme).append("%3A%2F%2FauthCallback");
        if (!TextUtils.isEmpty(publicKey)) {
            ssoUrl.append("&").append("key=").append(publicKey);
        }
        String url = ssoUrl.toString();
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a Context that
        // may not be an Activity.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(i);
        return isKeyUsed;
    }

    /**
     * @return Portal pairs List
     */
    public List<String> getBroadworksPortalUrls() throws XsiException {
        // Reads the anywhere portal document and returns the numbers parsed from it as strings.
        ensureCredentials();
        String broadworksPortalUrl = urlBuilder.anywherePortalUrl();
        Reader httpResult = httpRetriever.getReader(broadworksPortalUrl, userId, password, portSpecified,
                headerProvider.getBaseVersion());
        return responseParser.parseAnywherePortalNumbers(httpResult);
    }

    /**
     * A POST with no body to the voice message refresh URL, validated through checkResponse.
     */
    public void triggerDefaultAction() throws XsiException {
        ensureCredentials();
        String url = urlBuilder.voiceMessageRefreshUrl();
        Reader httpResult = httpRetriever.postXml(url, userId, password, portSpecified, null,
                headerProvider.getBaseVersion());
        checkResponse(httpResult);
    }

    /**
     * A non-static inner class so it can use the outer client's HTTP client, parser, URL builder,
     * credentials and contact cache. Each searchContacts call makes a new one; the cancelled flag
     * lets a later call stop it between pages and before delivery.
     */
    public class ContactSearchTask extends TimerTask {
        private boolean cancelled;
        private boolean searchNumbers;
        private boolean cacheContactInfos;
        private boolean exactMatch;
        private String searchString;
        private String sortColumn;
        private List<DirectoryType> directorySources;
        private ContactCallback listener;
        /**
         * -1 means fetch every page from the start; a positive value asks for a single page
         * starting there.
         */
        private int startIndex = -1;

        public ContactSearchTask(String searchString, String sortColumn, boolean shouldSearchNumbers, ContactCallback listener, List<DirectoryType> directorySources, boolean isCacheContactInfosNeeded, int startIndex, boolean exactMatch) {
            this.searchString = searchString;
            this.sortColumn = sortColumn;
            this.searchNumbers = shouldSearchNumbers;
            this.listener = listener;
            this.directorySources = directorySources;
            this.cacheContactInfos = isCacheContactInfosNeeded;
            this.startIndex = startIndex;
            this.exactMatch = exactMatch;
        }

        public void cancelSearch() {
            cancelled = true;
        }

        @Override
        public void run() {
            // A task cancelled after it was taken off the timer queue returns here before any
            // request.
            if (cancelled) {
                return;
            }
            // Chooses between filtering a locally cached full directory and asking the server with
            // this query.
            if (this.cacheContactInfos) {
                searchCachedContacts(this.searchString, this.listener);
            } else {
                searchRemote(this.searchString, this.listener, this.startIndex);
            }
        }

        /**
         * Cancellation only suppresses the result callback; an XsiException is still reported
         * through onError even for a cancelled task.
         */
        private void searchRemote(String searchString, ContactCallback listener, int startIndex) {
            try {
                ArrayList<Contact> result = fetchContacts(searchString, listener, startIndex, this.exactMatch);
                if (!cancelled) {
                    listener.onContactsLoaded(result, searchString);
                }
            } catch (XsiException ex) {
                listener.onError(ex);
            }
        }

        /**
         * The first cached search loads the full directory with an empty query and all pages;
         * later searches only filter that list locally. A failed or cancelled load leaves the
         * cache null, so the next cached search retries it, and after a load error the listener
         * gets onError and then, unless cancelled, onContactsLoaded with null.
         */
        private void searchCachedContacts(String searchString, ContactCallback listener) {
            cacheLock.lock();
            if (cachedGlobalContacts == null) {
                try {
                    ArrayList<Contact> result = fetchContacts("", listener, -1, this.exactMatch);
                    if (result != null) {
                        cachedGlobalContacts = result;
                    }
                } catch (XsiException ex) {
                    listener.onError(ex);
                } catch (Exception ex) {
                    AppLogger.logException(logTag, "searchInCachedGlobalContacts Exception", ex);
                    listener.onError(new XsiException("Unexpected Exception"));
                }
            }
            // Reached on every path because both catches handle errors from the load, so the lock
            // is always released.
            cacheLock.unlock();
            if (cancelled) {
                return;
            }
            ArrayList<Contact> results;
            if (cachedGlobalContacts == null) {
                results = null;
            } else {
                // An empty query or "*" returns a shallow copy of the whole cache, so the listener
                // may change the list without altering the cache, though the Contact objects are
                // shared.
                if (TextUtils.isEmpty(searchString) || "*".equals(searchString)) {
                    results = (ArrayList) cachedGlobalContacts.clone();
                } else {
                    // Case-insensitive substring search over several name orders, numbers, email
                    // and IMP id. For example "smi" matches "John Smith" through first-plus-last,
                    // and "smith, j" matches through the "last, first" form. The query is not
                    // trimmed here, unlike in fetchContacts.
                    String lowerCaseSearchString = searchString.toLowerCase();
                    results = new ArrayList<Contact>();
                    for (int i = 0; i < cachedGlobalContacts.size(); i++) {
                        Contact contactInfo = cachedGlobalContacts.get(i);
                        if (matchesQuery(contactInfo.getFirstName() + " " + contactInfo.getLastName(),
                                lowerCaseSearchString) || matchesQuery(contactInfo.getLastName() + " " + contactInfo.getFirstName(),
                                lowerCaseSearchString) || matchesQuery(
                                contactInfo.getLastName() + ", " + contactInfo.getFirstName(),
                                lowerCaseSearchString) || matchesQuery(
                                contactInfo.getHgLastName() + contactInfo.getHgFirstName(),
                                lowerCaseSearchString) || matchesQuery(contactInfo.getNumber(),
                                lowerCaseSearchString) || matchesQuery(contactInfo.getMobile(),
                                lowerCaseSearchString) || matchesQuery(contactInfo.getExtension(),
                                lowerCaseSearchString) ||  matchesQuery(contactInfo.getEmailAddress(), lowerCaseSearchString) ||
                                matchesQuery(contactInfo.getImpId(), lowerCaseSearchString)) {
                            results.add(contactInfo);
                        }
                    }
                }
            }
            if (!cancelled) {
                listener.onContactsLoaded(results, searchString);
            }
        }

        private boolean matchesQuery(String string, String lowerCaseSearchString) {
            // Null or empty fields never match, so a contact without a mobile cannot be found
            // through that field.
            return TextUtils.isEmpty(string) ? false : string.toLowerCase().contains(lowerCaseSearchString);
        }

        /**
         * Returns null for a null query or when the task was cancelled after a source, otherwise
         * the merged results of all sources in list order. The query is trimmed before the URL is
         * built; startIndex -1 asks fetchDirectoryPage to follow every page.
         */
        private ArrayList<Contact> fetchContacts(String searchString, ContactCallback listener, int startIndex, boolean exactMatch) throws XsiException {
            if (searchString != null) {
                searchString = searchString.trim();
                ensureCredentials();
                ArrayList<Contact> allContactsData = new ArrayList<Contact>();
                for (DirectoryType dirTypes : this.directorySources) {
                    // Whether full-name search is supported comes from the selector, so its answer
                    // depends on what fetchXsiVersion set up earlier.
                    StringBuilder enterpriseUrlStringBuilder = urlBuilder.searchUrl(searchString, this.sortColumn, this.searchNumbers, dirTypes, headerProvider.isEnterpriseSearchByFullNameSupported(), exactMatch);
                    ArrayList<Contact> contactsData = new ArrayList<Contact>();
                    fetchDirectoryPage(enterpriseUrlStringBuilder.toString(), dirTypes, listener, startIndex, startIndex == -1, contactsData);
                    if (contactsData != null) {
                        allContactsData.addAll(contactsData);
                    }
                    if (cancelled) {
                        return null;
                    }
                }
                return allContactsData;
            }
            return null;
        }

        // Loads one page and, when all records are wanted, continues with the next page.
        private void fetchDirectoryPage(String finalUrlString, DirectoryType subDirectoryType, ContactCallback listener, int startIndex, boolean fetchAllRecords, ArrayList<Contact> finalResult) throws HttpXsiException, XsiRequestException, XsiException {
            // Each fetched page is reported to the listener together with the server total before
            // being added to finalResult. A null reply ends this source silently with whatever
            // pages were already gathered.
            if (cancelled) {
                return;
            }
            ArrayList<Contact> result = new ArrayList<Contact>();
            char preStartChar;
            // The start parameter is appended with "&" when the URL already has a query and "?"
            // otherwise, so "...?name=x" becomes "...?name=x&start=51".
            if (finalUrlString.contains("?")) {
                preStartChar = '&';
            } else {
                preStartChar = '?';
            }
            String newUrl = finalUrlString;
            // Only a positive index adds "start"; -1 and 0 both request the server's first page.
            if (startIndex > 0) {
                newUrl = finalUrlString + preStartChar + "start=" + Integer.toString(startIndex);
            }
            Reader httpResult = XsiClient.this.httpRetriever.getReader(newUrl, userId, password, portSpecified,
                    headerProvider.getEnterpriseDirectoryVersion(subDirectoryType));
            if (httpResult != null) {
                int totalAvailableRecords = responseParser.parseDirectoryOfType(httpResult, result, subDirectoryType);
                if (listener != null) {
                    listener.onContactsLoadedWithPayload(result, searchString, subDirectoryType, totalAvailableRecords);
                }
                finalResult.addAll(result);
                if (fetchAllRecords && !result.isEmpty() && finalResult.size() < totalAvailableRecords) {
                    // Pages are requested until the accumulated count reaches the server's total.
                    // The next start is the 1-based position after what is already held; for
                    // example, 50 records held out of 120 requests start=51. A page that parses to
                    // no records ends the paging even while the total is still higher.
                    fetchDirectoryPage(finalUrlString, subDirectoryType, listener, finalResult.size() + 1, fetchAllRecords, finalResult);
                }
            }
        }
    }
}
