package com.belrito.android.xsilibrary.client;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.belrito.android.log.AppLogger;
import com.belrito.android.xsilibrary.CallTypes;
import com.belrito.android.xsilibrary.conference.ConferenceBridge;
import com.belrito.android.xsilibrary.conference.ConferenceRoomData;
import com.ikusicloud.SmartParrot.R;
import com.belrito.android.xsilibrary.core.CallLogEntry;
import com.belrito.android.xsilibrary.core.DirectoryType;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class UrlBuilder
{
    private static final String logTag = UrlBuilder.class.getSimpleName();

    private Context context;

    private String baseUrl;
    private String username;
    private String actionsUrl;
    private String rootUrl;

    /*
     * Construction
     */
    /**
     * Setup a new instance of a UrlBuilder associated with the specified context.
     * 
     * @param ctx the context associated with this UrlBuilder instance.
     */
    public UrlBuilder(Context ctx, String user, String base, String xsiActionsPath)
    {
        context = ctx;
        username = user;
        baseUrl = base;

        //
        // Validate actions path
        //
        String actionsPathToUse;

        // A null or empty path falls back to the default resource; any other path is made to begin
        // and end with "/" so that concatenation needs no separator checks.
        if (TextUtils.isEmpty(xsiActionsPath))
        {
            actionsPathToUse = context.getString(R.string.default_actions_path);
        }
        else
        {
            // Make sure path begins with "/"
            if (!xsiActionsPath.startsWith("/"))
            {
                xsiActionsPath = "/" + xsiActionsPath;
            }

            // Make sure path ends with "/"
            if (!xsiActionsPath.endsWith("/"))
            {
                xsiActionsPath = xsiActionsPath + "/";
            }

            actionsPathToUse = xsiActionsPath;
        }

        // remove xsi actions from the base
        if ((baseUrl != null) && baseUrl.contains("/com.belrito.xsi-actions"))
        {
            // Keeps only the host part before the actions segment; bridgeUrl and searchedRoomUrl
            // append server-supplied room and bridge URIs to this trimmed value.
            baseUrl = baseUrl.substring(0, baseUrl.indexOf("/com.belrito.xsi-actions"));
        }

        // rootUrl starts again from the raw base, not from the trimmed baseUrl, so an actions
        // segment inside base survives here and the contains check below stops it from being
        // appended twice.
        rootUrl = base;
        if (rootUrl != null)
        {
            // Remove "user" from end of the base url, if it is present
            if (rootUrl.endsWith("/user"))
            { // Remove the last 5 characters -- "/user"
                rootUrl = rootUrl.substring(0, rootUrl.length() - "/user".length());
            }

            // Append xsi actions if they are not already present
            if (!rootUrl.contains(actionsPathToUse))
            {
                rootUrl = rootUrl + actionsPathToUse;
            }

            // Captured before the version is added, so actionsUrl always ends with the actions
            // path, which itself ends with "/", and never with the version.
            actionsUrl = rootUrl;

            // Append xsi version if it is not already present
            String xsiVersion = context.getString(R.string.default_xsi_version);

            // rootUrl ends up as base + actions path + version; every URL from buildBaseUrl and
            // versionsUrl starts from it. When base is null, rootUrl stays null and the builders
            // produce the text "null".
            if (!rootUrl.endsWith(xsiVersion))
            {
                rootUrl = rootUrl + xsiVersion;
            }
        }
    }

    /*
     * Urls
     */
    /**
     * Create a Enterprise directory url with a attribute name of impId
     * 
     * @param impId the identifier for which the Enterprise directory will be searched
     * @return the encoded enterprise directory url for querying based on the impId.
     */
    public StringBuilder enterpriseUrlForImpId(String impId)
    {
        StringBuilder enterpriseUrlStringBuilder = buildBaseUrl(directoriesPath());

        enterpriseUrlStringBuilder.append(DirectoryType.ENTERPRISE.getUrlPath());
        enterpriseUrlStringBuilder.append("?impId=");
        enterpriseUrlStringBuilder.append(urlEncode(impId));
        // Always use case-insensitive compare
        enterpriseUrlStringBuilder.append("/i");

        return enterpriseUrlStringBuilder;
    }

    /**
     * Create an Enterprise directory url with a attribute name of userId
     * 
     * @param userId the identifier for which the Enterprise directory will be searched
     * @return the encoded Enterprise directory url for querying based on the userId.
     */
    public StringBuilder enterpriseUrlForUserId(String userId)
    {
        StringBuilder enterpriseUrlStringBuilder = buildBaseUrl(directoriesPath());

        enterpriseUrlStringBuilder.append(DirectoryType.ENTERPRISE.getUrlPath());
        enterpriseUrlStringBuilder.append("?userId=");
        enterpriseUrlStringBuilder.append(urlEncode(userId));

        return enterpriseUrlStringBuilder;
    }

    /**
     * Create a directory url for a specific number. If it is an Enterprise search then extra
     * parameters are needed to reflect this directory type. It will shorten the encoded search
     * term if it is over 22 characters in length. For a non-exact search any "*" characters are
     * stripped out of the number.
     * 
     * @param number the number whose display name is being sought.
     * @param directoryType the type of directory being searched
     * @param exactMatch indicates whether the results should match the number exactly
     * @return the encoded Url for searching by number.
     */
    public StringBuilder numberSearchUrl(String number, DirectoryType directoryType, boolean exactMatch)
    {
        StringBuilder urlStringBuilder = buildBaseUrl(directoriesPath());

        urlStringBuilder.append(directoryType.getUrlPath());

        String s = encodeSearchTerm(number, exactMatch);
        // An encoded term longer than 22 characters is shortened by dropping characters from the
        // end of the number and encoding again, so no "%XX" escape is split and the trailing "*"
        // of a non-exact term is kept.
        while ((s.length() > 22) && (number.length() > 0))
        {
            number = number.substring(0, number.length() - 1);
            s = encodeSearchTerm(number, exactMatch);
        }

        urlStringBuilder.append("?number=").append(s);

        if (directoryType == DirectoryType.ENTERPRISE)
        {
            // After the cut above, s is at most 22 characters long, so this condition is always
            // true and the extension parameter is always sent for enterprise searches.
            if (s.length() <= 22)
            {
                urlStringBuilder.append("&extension=").append(s);
            }

            urlStringBuilder.append("&mobileNo=").append(s);
            urlStringBuilder.append("&searchCriteriaModeOr=true");
        }

        return urlStringBuilder;
    }

    /**
     * Search for a string.
     * 
     * @param searchString the string to search for.
     * @param sortColumn the column name to sort the results by in ascending order.
     * @param shouldSearchNumbers true if the searchString should be searched for in number and
     *            mobile number fields false if the number and mobile number fields should be
     *            skipped in the search
     * @param directoryType the type of directory being searched
     * @param hasEnterpriseDirectorySupportForSearchByFullName indicates whether the server supports
     *            querying the enterprise directory by full name
     * @param exactMatch indicates whether the results should match the name or string exactly
     * @return the encoded url for searching by string.
     */

    public StringBuilder searchUrl(String searchString, String sortColumn, boolean shouldSearchNumbers, DirectoryType directoryType,
            boolean hasEnterpriseDirectorySupportForSearchByFullName, boolean exactMatch)
    {
        StringBuilder builder = null;
        switch (directoryType)
        {
            case ENTERPRISE :
                builder = hasEnterpriseDirectorySupportForSearchByFullName
                        ? enterpriseSearchByFullNameUrl(searchString, sortColumn, shouldSearchNumbers, exactMatch)
                        : enterpriseSearchByNameUrl(searchString, exactMatch);
                break;

            default :
                builder = directorySearchUrl(searchString, directoryType, exactMatch);
                break;
        }
        return builder;
    }

    private StringBuilder enterpriseSearchByFullNameUrl(String searchString, String sortColumn, boolean shouldSearchNumbers, boolean exactMatch)
    {
        StringBuilder enterpriseUrlStringBuilder = buildBaseUrl(directoriesPath());

        enterpriseUrlStringBuilder.append(DirectoryType.ENTERPRISE.getUrlPath());

        // Query on the name, numbers, email, and impId fields.
        if (!(TextUtils.isEmpty(searchString) || "*".equals(searchString)))
        {
            String s = encodeSearchTerm(searchString, exactMatch);

            // The "/i" suffix after a value marks that field as case-insensitive. Number fields
            // never get the suffix.
            enterpriseUrlStringBuilder.append("?name=").append(s).append("/i");

            // The length limits differ per field: number up to 25, extension up to 22, mobileNo up
            // to 30 encoded characters. A field whose limit is exceeded is left out of the query
            // instead of being truncated.
            if (shouldSearchNumbers && (s.length() <= 25))
            {
                enterpriseUrlStringBuilder.append("&number=").append(s);
            }

            if (shouldSearchNumbers && (s.length() <= 22))
            {
                enterpriseUrlStringBuilder.append("&extension=").append(s);
            }

            if (shouldSearchNumbers && (s.length() <= 30))
            {
                enterpriseUrlStringBuilder.append("&mobileNo=").append(s);
            }

            enterpriseUrlStringBuilder.append("&emailAddress=").append(s).append("/i");
            enterpriseUrlStringBuilder.append("&impId=").append(s).append("/i");
            // OR mode lets a hit on any one of the listed fields match, so a single term can find
            // a name, a number or an address.
            enterpriseUrlStringBuilder.append("&searchCriteriaModeOr=true");

            if (sortColumn != null)
            {
                enterpriseUrlStringBuilder.append("&sortColumn=").append(sortColumn);
            }
        }

        return enterpriseUrlStringBuilder;
    }

    private StringBuilder enterpriseSearchByNameUrl(String searchString, boolean exactMatch)
    {
        StringBuilder enterpriseUrlStringBuilder = buildBaseUrl(directoriesPath());

        enterpriseUrlStringBuilder.append(DirectoryType.ENTERPRISE.getUrlPath());

        // Only the first space splits the name. "Ann Marie Lee" gives firstName "Ann" and lastName
        // "Marie Lee", and both must match because OR mode is false.
        int spaceLoc = searchString.indexOf(' ', 0);
        if (spaceLoc != -1)
        {
            String firstName = encodeSearchTerm(searchString.substring(0, spaceLoc).trim(), exactMatch);
            String lastName = encodeSearchTerm(searchString.substring(spaceLoc, searchString.length()).trim(), exactMatch);
            enterpriseUrlStringBuilder.append("?firstName=").append(firstName).append("/i");
            enterpriseUrlStringBuilder.append("&lastName=").append(lastName).append("/i");
            enterpriseUrlStringBuilder.append("&searchCriteriaModeOr=false");
        }
        else
        {
            // Single word query on both the first- and last- name fields and also all numbers.
            if (!(TextUtils.isEmpty(searchString) || "*".equals(searchString)))
            {
                String s = encodeSearchTerm(searchString, exactMatch);
                enterpriseUrlStringBuilder.append("?firstName=").append(s).append("/i");
                enterpriseUrlStringBuilder.append("&lastName=").append(s).append("/i");
                if (s.length() <= 25)
                {
                    enterpriseUrlStringBuilder.append("&number=").append(s);
                }
                if (s.length() <= 22)
                {
                    enterpriseUrlStringBuilder.append("&extension=").append(s);
                }
                if (s.length() <= 30)
                {
                    enterpriseUrlStringBuilder.append("&mobileNo=").append(s);
                }
                enterpriseUrlStringBuilder.append("&emailAddress=").append(s).append("/i");
                enterpriseUrlStringBuilder.append("&impId=").append(s).append("/i");
                enterpriseUrlStringBuilder.append("&searchCriteriaModeOr=true");
            }
        }

        return enterpriseUrlStringBuilder;
    }

    private StringBuilder directorySearchUrl(String searchString, DirectoryType directoryType, boolean exactMatch)
    {
        StringBuilder urlStringBuilder = buildBaseUrl(directoriesPath());
        urlStringBuilder.append(directoryType.getUrlPath());

        // Non-enterprise directories search only name and number. As with the enterprise search,
        // an empty term or "*" returns an unfiltered URL.
        if (!(TextUtils.isEmpty(searchString) || "*".equals(searchString)))
        {
            String s = encodeSearchTerm(searchString, exactMatch);
            urlStringBuilder.append("?name=").append(s).append("/i");
            urlStringBuilder.append("&number=").append(s);
            urlStringBuilder.append("&searchCriteriaModeOr=true");
        }

        return urlStringBuilder;
    }

    /**
     * Exact terms are encoded as they are. Otherwise every "*" is removed and the term is wrapped
     * in wildcards, so "5*55" becomes "*555*", which encodes to "%2A555%2A" (9 characters). A null
     * searchString with exactMatch false throws.
     */
    private String encodeSearchTerm(String searchString, boolean exactMatch)
    {
        String encodeStr = null;

        if (exactMatch)
        {
            encodeStr = urlEncode(searchString);
        }
        else
        {
            encodeStr = urlEncode("*" + searchString.replace("*", "") + "*");
        }

        return encodeStr;
    }

    /**
     * Get the url to find the imrn address given the Calling and Called number of the incoming
     * call
     * 
     * @param callingPartyNumber the calling party phone number.
     * @param calledPartyNumber the called party phone number.
     * @return encoded url for looking up the call.
     */
    public String imrnLookupUrl(String callingPartyNumber, String calledPartyNumber)
    {
        StringBuilder finalUrlStringBuilder = buildBaseUrl(imrnPath());

        finalUrlStringBuilder.append("?callingPartyAddress=");
        finalUrlStringBuilder.append(urlEncode(callingPartyNumber));

        finalUrlStringBuilder.append("&calledPartyAddress=");
        finalUrlStringBuilder.append(urlEncode(calledPartyNumber));

        return finalUrlStringBuilder.toString();
    }

    /**
     * Get the url to launch a conference call.
     * 
     * @param calledPartyNumber the conference's phone number.
     * @param conferenceId unique id for the conference.
     * @return encoded url for looking up the conference.
     */
    public String conferenceUrl(String calledPartyNumber, String conferenceId, String pin, boolean isBroadWorksMobilityFeatureSupported, boolean isUVS)
    {
        StringBuilder finalUrlStringBuilder = buildBaseUrl(newCallPath());

        finalUrlStringBuilder.append("?address=");
        finalUrlStringBuilder.append(urlEncode(calledPartyNumber));

        if (!TextUtils.isEmpty(conferenceId))
        {
            if (isUVS)
            {
                finalUrlStringBuilder.append("&roomId=");
                finalUrlStringBuilder.append(urlEncode(conferenceId));
            }
            else
            {
                finalUrlStringBuilder.append("&conferenceId=");
                finalUrlStringBuilder.append(urlEncode(conferenceId));

                if (!TextUtils.isEmpty(pin))
                {
                    finalUrlStringBuilder.append("&pin=");
                    finalUrlStringBuilder.append(urlEncode(pin));
                }
            }
        }

        return finalUrlStringBuilder.toString();
    }

    /**
     * Get the url for the "/device" resource.
     * 
     * @return a base url to get the device ids from
     */
    public String deviceUrl()
    {
        return buildBaseUrl(devicePath()).toString();
    }

    /**
     * Get the url for the device token resource
     * 
     * @param deviceName Name of the device to generate token against
     * @param deviceLevel Level of the device
     * @return the device token url.
     */
    public String deviceTokenUrl(String deviceName, String deviceLevel)
    {
        // Prepare url for making the device token call
        Uri.Builder uriBuilder = Uri.parse(buildBaseUrl(deviceTokenPath()).toString()).buildUpon();
        uriBuilder.appendQueryParameter("deviceName", deviceName);
        uriBuilder.appendQueryParameter("deviceLevel", deviceLevel);
        return uriBuilder.toString();
    }

    /**
     * Get the url for the Remote Office service.
     * 
     * @return url to the remote office service.
     */
    public String remoteOfficeUrl()
    {
        return buildBaseUrl(servicesPath()).append("RemoteOffice").toString();
    }

    /**
     * Get the url for the Mobility service.
     * 
     * @return url to the mobility service.
     */
    public String mobilityUrl()
    {
        return buildBaseUrl(servicesPath()).append("BroadWorksMobility").toString();
    }

    /**
     * Get the url to get or set a mobility identity.
     * 
     * @param number the mobility identity.
     * @return the url for querying or setting mobility to the incoming number.
     */
    public String mobilityIdentityUrl(String number)
    {
        StringBuilder finalUrlStringBuilder = buildBaseUrl(servicesPath()).append("BroadWorksMobility");

        finalUrlStringBuilder.append(context.getString(R.string.default_mobile_identity_url));
        // The number is appended without encoding, unlike the query values elsewhere.
        finalUrlStringBuilder.append(number);

        return finalUrlStringBuilder.toString();
    }

    /**
     * Get the url that includes the actions path
     */
    public String urlWithActionsPath(String mobileIdentityUrl)
    {
        StringBuilder url = new StringBuilder(actionsUrl);

        // The trailing "/" is removed because mobileIdentityUrl is expected to bring its own
        // leading "/". Without this the result would contain "//".
        if (url.toString().endsWith("/")) {
            url.deleteCharAt(url.length() - 1);
        }
        return url.append(mobileIdentityUrl).toString();
    }

    /**
     * Get the url for retrieving the login token.
     * 
     * @return the url for retrieving the login token.
     */
    public String loginTokenUrl()
    {
        return buildBaseUrl(loginTokenPath()).toString();
    }

    /**
     * Get the url for retrieving the user's Voice Messages, or a single message if an id is given.
     * 
     * @return the url for retrieving the Voice Messages.
     */
    public String voiceMessageUrl(String messageId)
    {
        StringBuilder finalUrlStringBuilder = buildBaseUrl("/VoiceMessagingMessages");
        if (messageId != null)
        {
            finalUrlStringBuilder.append("/");
            finalUrlStringBuilder.append(messageId);
        }

        return finalUrlStringBuilder.toString();
    }
    
    public String voiceMessageRefreshUrl()
    {
        StringBuilder finalUrlStringBuilder = buildBaseUrl("/VoiceMessagingMessages");
        finalUrlStringBuilder.append("/");
        finalUrlStringBuilder.append("Refresh");

        return finalUrlStringBuilder.toString();
    }

    public String messageSummaryUrl()
    {
        return buildBaseUrl("/calls/MessageSummary").toString();
    }

    public String logoutUrl()
    {
        return buildBaseUrl("/j_logout").toString();
    }

    /**
     * Get the url for the BW Anywhere service.
     * 
     * @return url to the BroadWorks Anywhere service.
     */
    public String anywhereUrl()
    {
        return buildBaseUrl(servicesPath()).append("BroadWorksAnywhere").toString();
    }

    /**
     * Get the url for the Call Recording service.
     * 
     * @return url to the Call Recording service.
     */
    public String callRecordingUrl()
    {
        return buildBaseUrl(servicesPath()).append("CallRecording").toString();
    }

    /**
     * Get the url for the FAC resource of the user profile.
     * 
     * @return url to the FAC root.
     */
    public String facUrl()
    {
        return buildBaseUrl(profilePath()).append("FAC").toString();
    }

    /***
     * Get the services root.
     */
    public String servicesRootUrl()
    {
        return buildBaseUrl(servicesPath()).toString();
    }

    /**
     * Get the url for service of the specified service type.
     * 
     * @param serviceType enumerated type specifying the service for which the url will be
     *            retrieved.
     * @return url to the specified service type.
     */
    public String serviceUrlForType(int serviceType)
    {
        return buildBaseUrl(servicesPath()).append(CallTypes.toServiceName(serviceType)).toString();
    }

    /**
     * Get the url for the user profile service.
     * 
     * @return url to the service profile service.
     */
    public String profileUrl()
    {
        return buildBaseUrl(profilePath()).toString();
    }

    /**
     * Get the url for the specified terminal and phone number
     * 
     * @param tn string for specifying the phone number.
     * @return url to the location service.
     */
    public String locationUrlForNumber(String tn)
    {
        StringBuilder finalUrlStringBuilder = locationBaseUrlBuilder();

        // tn is appended raw after "/Location/", so the caller must supply a value that is already
        // valid in a URL path.
        finalUrlStringBuilder.append(tn);

        return finalUrlStringBuilder.toString();
    }

    /**
     * Get the url for the call logs.
     * 
     * @return url to the basic call logs.
     */

    public String basicCallLogUrl()
    {
        return buildBaseUrl(basicCallLogPath()).toString();
    }

    /**
     * Get the url for basic or enhanced call logs according to a given call log entry.
     * 
     * @param callLog the call log entry; selects basic or enhanced logs and the received, missed
     *            or placed list.
     * @return the url.
     */
    public String callLogUrl(CallLogEntry callLog)
    {
        String path;

        // The received check comes before the missed check, so an entry that reports both is filed
        // under "received"; anything that is neither falls through to "placed".
        if (callLog.isEnhanced())
        {
            path = enhancedCallLogPath();
        }
        else
        {
            path = basicCallLogPath();
        }

        StringBuilder finalUrlStringBuilder = buildBaseUrl(path);

        if (callLog.isReceived())
        {
            finalUrlStringBuilder.append("received");
        }
        else if (callLog.isMissed())
        {
            finalUrlStringBuilder.append("missed");
        }
        else
        {
            finalUrlStringBuilder.append("placed");
        }

        finalUrlStringBuilder.append("/");
        finalUrlStringBuilder.append(callLog.getId());

        return finalUrlStringBuilder.toString();
    }

    /**
     * Get the url for the enhanced call logs.
     * 
     * @return url to the enhanced call logs.
     */
    public String enhancedCallLogUrl()
    {
        return buildBaseUrl(enhancedCallLogPath()).toString();
    }

    /**
     * Get the call log url for a specific call log entry given by type.
     * 
     * @param callLogType the callLogType (64 received, 32 missed, 128 placed)
     * @return url to the specific type of enhanced call logs
     */
    public String callLogUrlForType(int callLogType)
    {
        StringBuilder finalUrlStringBuilder = buildBaseUrl(enhancedCallLogPath());

        // Any other value adds no suffix and returns the enhanced call log root URL.
        if (64 == callLogType)
        {
            finalUrlStringBuilder.append("received");
        }
        else if (32 == callLogType)
        {
            finalUrlStringBuilder.append("missed");
        }
        else if (128 == callLogType)
        {
            finalUrlStringBuilder.append("placed");
        }

        return finalUrlStringBuilder.toString();
    }

    /**
     * Get the location base url.
     * 
     * @return url to the base location url. Used with a specific terminal or phone number.
     */
    public String locationBaseUrl()
    {
        StringBuilder finalUrlStringBuilder = locationBaseUrlBuilder();

        return finalUrlStringBuilder.toString();
    }

    /**
     * Get the url for the specified terminal.
     * 
     * @param tn string for specifying the terminal.
     * @return url to the location service.
     */
    public String locationUrlForTerminal(String tn)
    {
        StringBuilder finalUrlStringBuilder = locationBaseUrlBuilder();

        finalUrlStringBuilder.append(tn);

        return finalUrlStringBuilder.toString();
    }

    /**
     * Get the service url for the Personal Assistant service.
     * 
     * @return the Personal Assistant url
     */
    public String personalAssistantUrl()
    {
        return buildBaseUrl(servicesPath()).append("personalassistant").toString();
    }

    /**
     * Get the service url for the Meet-Me Conference service.
     * 
     * @return the Meet-Me Conference url
     */
    public String meetMeConferenceUrl()
    {
        return buildBaseUrl(servicesPath()).append("meetmeconference").toString();
    }

    /**
     * Get the bridge data url.
     * 
     * @return url to the bridge data.
     */
    public String bridgeUrl(ConferenceBridge bridgeData)
    {
        // This uses the host-only baseUrl, not rootUrl, so the bridge URI must be a full server
        // path.
        return (this.baseUrl + bridgeData.getBridgeUri());
    }

    /**
     * Get the url for the selected room.
     * 
     * @return the room url
     */
    public String searchedRoomUrl(ConferenceRoomData searchedRoom)
    {
        return (this.baseUrl + searchedRoom.getRoomUri());
    }
    
    /**
     * Get the Anywhere Portal directory url
     * 
     * @return url to the Anywhere Portal directory
     */
    public String anywherePortalUrl()
    {
        return buildBaseUrl(directoriesPath()).append("broadworksanywhereportal").toString();
    }

    /**
     * @return the url of the user's portal password resource
     */
    public String passwordPortalUrl()
    {
        return buildBaseUrl(profilePath()).append("Password/Portal").toString();
    }

    /**
     * Get the location url for the default terminal.
     * 
     * @return url to the location service for the default terminal.
     */
    private StringBuilder locationBaseUrlBuilder()
    {
        StringBuilder finalUrlStringBuilder = buildBaseUrl(servicesPath());

        finalUrlStringBuilder.append("BroadWorksAnywhere");
        finalUrlStringBuilder.append("/Location/");

        return finalUrlStringBuilder;
    }

    /**
     * Get the url for /calls.
     * 
     * @return the ".../calls" url.
     */
    public String callsUrl()
    {
        StringBuilder finalUrlStringBuilder = buildBaseUrl(callsPath());

        return finalUrlStringBuilder.toString();
    }

    /**
     * Get the url for /calls/[callId]?allowDetached=true.
     * 
     * @param callId call identifier.
     * @return the callId url.
     */
    public String callDetachedUrl(String callId)
    {
        StringBuilder finalUrlStringBuilder = buildBaseUrl(callsPath());

        finalUrlStringBuilder.append("/").append(callId);
        finalUrlStringBuilder.append("?allowDetached=true");

        return finalUrlStringBuilder.toString();
    }
    
    /**
     * Get the supported XSI version url.
     * 
     * @return the ".../versions" url.
     */
    public String versionsUrl()
    {
        // versions hangs directly off rootUrl with no user segment, unlike every URL from
        // buildBaseUrl.
        return new StringBuilder(rootUrl).append("/versions").toString();
    }

    /**
     * Get the collaborate service url.
     */
    public String collaborateUrl()
    {
        return buildBaseUrl(servicesPath()).append("collaborate").toString();
    }

    /**
     * The result has the layout rootUrl + user path + encoded username + urlType. urlType must
     * supply its own leading separator where one is needed.
     */
    private StringBuilder buildBaseUrl(String urlType)
    {
        StringBuilder defaultUrlStringBuilder = new StringBuilder();

        defaultUrlStringBuilder.append(rootUrl);
        defaultUrlStringBuilder.append(userPath());
        defaultUrlStringBuilder.append(urlEncode(username));
        defaultUrlStringBuilder.append(urlType);

        return defaultUrlStringBuilder;
    }

    /**
     * Encodes in form style, so a space becomes "+" and "*" becomes "%2A". If encoding fails, the
     * error is logged and "" is returned, which leaves an empty value in the URL.
     */
    private String urlEncode(String string)
    {
        String s;

        try
        {
            // A null argument is not handled here. Callers such as buildBaseUrl pass username
            // directly.
            s = URLEncoder.encode(string, "UTF-8");
        }
        catch (UnsupportedEncodingException exception)
        {
            AppLogger.logException(logTag, "", exception);

            s = "";
        }

        return s;
    }

    private String newCallPath()
    {
        return context.getString(R.string.default_newcall_url);
    }

    private String servicesPath()
    {
        return context.getString(R.string.default_services_url);
    }

    private String devicePath()
    {
        return context.getString(R.string.default_device_url);
    }

    private String deviceTokenPath()
    {
        return context.getString(R.string.default_device_token_url);
    }

    private String basicCallLogPath()
    {
        return context.getString(R.string.default_basic_calllog_url);
    }

    private String userPath()
    {
        return context.getString(R.string.default_user_path);
    }

    private String enhancedCallLogPath()
    {
        return context.getString(R.string.default_enhanced_calllog_url);
    }

    private String imrnPath()
    {
        return context.getString(R.string.default_imrn_url);
    }

    private String directoriesPath()
    {
        return context.getString(R.string.default_directories_url);
    }

    private String profilePath()
    {
        return context.getString(R.string.default_profile_url);
    }

    private String callsPath()
    {
        return context.getString(R.string.default_calls_url);
    }

    private String loginTokenPath()
    {
        return context.getString(R.string.default_profile_logintoken);
    }

}
