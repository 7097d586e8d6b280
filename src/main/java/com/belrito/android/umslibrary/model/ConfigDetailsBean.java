/*
 * Holds the client configuration that is read from an XML document through Simple XML annotations
 * or from JSON through the nested Gson deserializer, and exposes each setting through getters that
 * supply a fallback when the value was absent. Most settings are kept as nullable wrapper fields
 * so that "not present" stays distinct from "false" or "empty". mergeConfigDetailBeans folds a
 * second bean into this one: a value present here wins, and any gap is filled from the other
 * bean's getters. The nested types hold the voicemail, message gateway, hub and attachment server
 * sections. The JSON path fills only the version, name, message gateway, dialing, hub and
 * attachment values, so everything else stays null and reports its getter default.
 */
package com.belrito.android.umslibrary.model;

import android.text.TextUtils;

import com.belrito.android.log.AppLogger;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Path;
import org.simpleframework.xml.Root;

/**
 * With strict set to false, Simple XML skips elements and attributes in the document that have no
 * matching field, so extra configuration content does not make parsing fail.
 */
@Root(name = "config", strict = false)
public class ConfigDetailsBean {

    /**
     * Kept as an Integer so that a missing attribute stays null; mergeConfigDetailBeans uses that
     * null to decide whether to take the other bean's version.
     */
    @Attribute(name = "version", required = false)
    private Integer version;

    @Element(name = "name", required = false)
    private String name;

    @Element(name = "message-gateway", required = false)
    private MessageGateway messageGateway;

    /**
     * Not bound to any XML element or JSON key, so it keeps this initial value unless
     * setCompanyName replaces it, and mergeConfigDetailBeans never touches it.
     */
    private String companyName = "ExampleCo";

    /**
     * Unboxes with a fallback, so a config without a version attribute reads as 0 instead of
     * throwing on a null Integer.
     */
    public int getVersion() {
        return version == null ? 0 : version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public MessageGateway getMessageGateway() {
        return messageGateway;
    }

    public void setMessageGateway(MessageGateway messageGateway) {
        this.messageGateway = messageGateway;
    }

    /**
     * This and the gateway getters below delegate to messageGateway and return false, null or 0
     * when the gateway section was absent, so callers need no null check of their own.
     */
    public boolean isMessageGatewayEnabled() {
        return messageGateway == null ? false : messageGateway.isEnabled();
    }

    public String getUsername() {
        return messageGateway == null ? null : messageGateway.getUsername();
    }

    public String getPassword() {
        return messageGateway == null ? null : messageGateway.getPassword();
    }

    public String getDomainName() {
        return messageGateway == null ? null : messageGateway.getDomainName();
    }

    public String getDomainDNSMethod() {
        return messageGateway == null ? null : messageGateway.getDomainDNSMethod();
    }

    public int getDomainPort() {
        return messageGateway == null ? 0 : messageGateway.getDomainPort();
    }

    public boolean isSecure() {
        return messageGateway == null ? false : messageGateway.isSecure();
    }

    public String getContext() {
        return messageGateway == null ? null : messageGateway.getContext();
    }

    public String getSmsDomain() {
        return messageGateway == null ? null : messageGateway.getSmsDomain();
    }

    /**
     * TextUtils.isEmpty treats null and "" alike, so a missing gateway, or a gateway whose
     * password is "", makes this false; only a username, password and domain name that are all
     * non-empty make it true.
     */
    public boolean validateMessageGatewayParam() {
        return !TextUtils.isEmpty(getUsername()) && !TextUtils.isEmpty(getPassword()) && !TextUtils.isEmpty(getDomainName());
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    /**
     * The dialing switches are nullable so that their getters can tell "absent" from "false"; when
     * absent, isNativeCallingEnabled, isCallThroughEnabled and isCallBackEnabled each report true.
     */
    @Path("services/dialing")
    @Element(name = "native", required = false)
    private Boolean nativeCallingEnabled;

    @Path("services/dialing")
    @Element(name = "callthrough", required = false)
    private Boolean callThroughEnabled;

    @Path("services/dialing")
    @Element(name = "callback", required = false)
    private Boolean callBackEnabled;

    /**
     * A primitive, unlike its neighbours, so a missing enabled attribute leaves it false, and
     * mergeConfigDetailBeans cannot tell absent from false for this value.
     */
    @Path("services/calls/voip-mode")
    @Attribute(name = "enabled", required = false)
    private boolean callVoipEnabled;

    /**
     * Kept as a raw string from the pause attribute; no default is applied, so getConferencePause
     * returns null when the attribute is absent.
     */
    @Path("services/calls/conference/auto-join")
    @Attribute(name = "pause", required = false)
    private String conferencePause;

    @Path("services/my-telephone-number")
    @Attribute(name = "enabled", required = false)
    private Boolean phoneNumberEnabled;

    /**
     * Read from the enabled element under the dialpad node; isDialpadDisplayEnabled reports true
     * when it is absent.
     */
    @Path("services/dialing/dialpad")
    @Element(name = "enabled", required = false)
    private Boolean dialpadDisplayEnabled;

    @Path("services/dialing")
    @Element(name = "default", required = false)
    private String defaultCallingService;

    @Path("services/dialing")
    @Element(name = "defaultUseVoip", required = false)
    private Boolean defaultUseVoip;

    /**
     * The SIP username sits under the protocols branch rather than services; it has no default and
     * is filled from the other bean during a merge only when null or empty here.
     */
    @Path("protocols/sip/credentials")
    @Element(name = "username", required = false)
    private String sipUsername;

    /**
     * Mapped directly under the root with no path, unlike most of the fields around it.
     */
    @Element(name = "deployment-model", required = false)
    private DeploymentModel deploymentModel;

    /**
     * The services/deployment type and the xsi deployment type below are separate attributes at
     * separate paths and are merged independently.
     */
    @Path("services/deployment")
    @Attribute(name = "type", required = false)
    private String deploymentType;

    @Path("services/dialing")
    @Element(name = "broadWorksAnywherePortalPhoneNumber", required = false)
    private String broadWorksAnywherePortalPhoneNumber;

    @Path("xsi/xsi-call-control/deployment")
    @Attribute(name = "type", required = false)
    private String xsiDeploymentType;

    @Path("services/password-update")
    @Attribute(name = "enabled", required = false)
    private Boolean updatePasswordEnabled;

    /**
     * Has no getter default, so getPasswordExpiryWarnBeforeDays can return null when neither this
     * bean nor a merged bean supplied a value.
     */
    @Path("services/password-update")
    @Element(name = "warn-before-days", required = false)
    private Integer passwordExpiryWarnBeforeDays;

    @Path("services/call-history")
    @Attribute(name = "enabled", required = false)
    private Boolean callHistoryEnabled;

    @Path("services/call-history")
    @Attribute(name = "enhanced", required = false)
    private Boolean enhancedCallHistoryEnabled;

    /**
     * The two pairs of XSI flags come from different branches of the document; isXSIEnabled and
     * isXSIWidgetEnabled give the xsi/xsi-call-control values priority over the
     * services/calls/extended-call-control values.
     */
    @Path("xsi/xsi-call-control")
    @Attribute(name = "enabled", required = false)
    private Boolean ucaasXSIEnabled;

    @Path("xsi/xsi-call-control")
    @Attribute(name = "enable_widget", required = false)
    private Boolean ucaasXSIWidgetEnabled;

    @Path("services/calls/extended-call-control")
    @Attribute(name = "enabled", required = false)
    private Boolean bwksXSIEnabled;

    @Path("services/calls/extended-call-control")
    @Attribute(name = "enable_widget", required = false)
    private Boolean bwksXSIWidgetEnabled;

    @Path("services/contacts/contacts-sort-order")
    @Attribute(name = "visible", required = false)
    private Boolean contactSortOrderEnabled;

    /**
     * The three contact "default" strings have fallbacks in their getters: "first" for sort order
     * and display-name order, and "fullname" for short names.
     */
    @Path("services/contacts/contacts-sort-order")
    @Attribute(name = "default", required = false)
    private String contactSortOrderDefaultValue;

    @Path("services/contacts/contacts-display-name-order")
    @Attribute(name = "visible", required = false)
    private Boolean contactDisplayNameOrderEnabled;

    @Path("services/contacts/contacts-display-name-order")
    @Attribute(name = "default", required = false)
    private String contactDisplayNameOrderDefaultValue;

    @Path("services/contacts/contacts-short-names")
    @Attribute(name = "visible", required = false)
    private Boolean contactShortNamesEnabled;

    @Path("services/contacts/contacts-short-names")
    @Attribute(name = "default", required = false)
    private String contactShortNamesDefaultValue;

    @Path("services/personal-assistant-presence/silent-alert")
    @Attribute(name = "enabled", required = false)
    private Boolean silentAlertEnabled;

    @Path("services/personal-assistant-presence/alert-me-first")
    @Attribute(name = "enabled", required = false)
    private Boolean alertMeFirstEnabled;

    /**
     * Nullable so that getSavedContactCachedLimit can supply 100 when the cacheLimit attribute is
     * absent.
     */
    @Path("services/contacts/cache-control")
    @Attribute(name = "cacheLimit", required = false)
    private Integer savedContactCachedLimit;

    /**
     * The cacheInterval attribute is read as a Long; when it is absent,
     * getSavedContactCacheInterval falls back to one day expressed as 86400 seconds.
     */
    @Path("services/contacts/cache-control")
    @Attribute(name = "cacheInterval", required = false)
    private Long savedContactCacheInterval;

    @Path("services/calls/one-time-voip")
    @Attribute(name = "enabled", required = false)
    private Boolean oneTimeVoipEnabled;

    @Path("settings/dialer")
    @Attribute(name = "keyboard-mode", required = false)
    private String dialerKeyboardMode;

    public String getDeploymentType() {
        return deploymentType;
    }

    public String getBroadWorksAnywherePortalPhoneNumber() {
        return broadWorksAnywherePortalPhoneNumber;
    }

    public void setBroadWorksAnywherePortalPhoneNumber(String broadWorksAnywherePortalPhoneNumber) {
        this.broadWorksAnywherePortalPhoneNumber = broadWorksAnywherePortalPhoneNumber;
    }

    public String getXsiDeploymentType() {
        return xsiDeploymentType;
    }

    /**
     * Not created by the XML parser when the uchub element is missing; getHubConfigDetail creates
     * an empty one on first access instead.
     */
    @Element(name = "uchub", required = false)
    private HubConfigDetail hubConfigDetail;

    /**
     * Like the hub detail, this is created lazily by getAttachmentDetail when the
     * attachments-server element was not in the document.
     */
    @Element(name = "attachments-server", required = false)
    private AttachmentConfigDetail attachmentConfigDetail;

    @Path("services/calls/call-pull")
    @Attribute(name = "enabled", required = false)
    private Boolean isCallPullEnabled;

    @Path("services/rooms/myroom/guest-client-support")
    @Attribute(name = "enabled", required = false)
    private Boolean isGuestClientEnabled;

    /**
     * The guest-client-url element and the enabled attribute share the same guest-client-support
     * node, so one element supplies both values.
     */
    @Path("services/rooms/myroom/guest-client-support")
    @Element(name = "guest-client-url", required = false)
    private String guestClientUrl;

    /**
     * The rooms flag gates isMyRoomEnabled; it defaults to true when absent, while the myroom flag
     * itself defaults to false.
     */
    @Path("services/rooms")
    @Attribute(name = "enabled", required = false)
    private Boolean roomsEnabled;

    @Path("services/rooms/myroom")
    @Attribute(name = "enabled", required = false)
    private Boolean myRoomEnabled;

    @Path("services/rooms/myroom")
    @Attribute(name = "show", required = false)
    private Boolean isMyRoomShowEnabled;

    /**
     * Two fields use the same voice-mail element name: this one is bound under protocols, the
     * uCaaS one directly under the root, so a document may carry either or both.
     */
    @Path("protocols")
    @Element(name = "voice-mail", required = false)
    private VoicemailConfigDetail bkwsVMConfigDetail;

    @Element(name = "voice-mail", required = false)
    private VoicemailConfigDetail uCaaSVMConfigDetail;

    @Path("services/dialing/persona-management")
    @Attribute(name = "enabled", required = false)
    private Boolean dualPersonaEnabled;

    @Path("services/personal-assistant-presence")
    @Attribute(name = "enabled", required = false)
    private Boolean personalAssistantEnabled;

    @Path("settings/auto-configure-anywhere")
    @Attribute(name = "enabled", required = false)
    private Boolean autoConfigureAnywhereEnabled;

    @Path("services/dialing/dialpad")
    @Element(name = "previewUrlSchemeNumberToDialInDialPad", required = false)
    private Boolean previewUrlSchemeNumberToDialInDialPad;

    /**
     * The four contact search-source flags each default to true when their enabled attribute is
     * absent.
     */
    @Path("contacts/xsi/search-sources/enterprise")
    @Attribute(name = "enabled", required = false)
    private Boolean isEnterpriseSourceEnabled;

    @Path("contacts/xsi/search-sources/enterprise-common")
    @Attribute(name = "enabled", required = false)
    private Boolean isEnterpriseCommonSourceEnabled;

    @Path("contacts/xsi/search-sources/personal")
    @Attribute(name = "enabled", required = false)
    private Boolean isPersonalSourceEnabled;

    @Path("contacts/xsi/search-sources/group-common")
    @Attribute(name = "enabled", required = false)
    private Boolean isGroupCommonSourceEnabled;

    @Path("services/rooms/webex-meetings-cross-launch")
    @Attribute(name = "enabled", required = false)
    private Boolean webexCrossLaunch;

    /**
     * A side-menu web-button element mapped to a LinkBean; when null, a merge takes the other
     * bean's reference.
     */
    @Path("services/side-menu")
    @Element(name = "web-button", required = false)
    private LinkBean linkBean;

    /**
     * These two side-menu visibility flags are read from nested visible elements and default to
     * true.
     */
    @Path("services/side-menu/call-forwarding")
    @Element(name = "visible", required = false)
    private Boolean showCallForwarding;

    @Path("services/side-menu/do-not-disturb")
    @Element(name = "visible", required = false)
    private Boolean showDnd;

    @Path("services/web-call-settings")
    @Element(name = "enabled", required = false)
    private Boolean webCallSettingsEnabled;

    @Path("services/web-call-settings")
    @Element(name = "url", required = false)
    private String webCallSettingsUrl;

    /**
     * Both lists live under the same web-call-settings node; they stay null when absent, and the
     * getters return them as they are, with no copy and no empty-list fallback.
     */
    @Path("services/web-call-settings")
    @ElementList(name = "request-parameters", required = false)
    private List<CallSettingParameter> parameters;

    @Path("services/web-call-settings")
    @ElementList(name = "service-settings", required = false)
    private List<ServiceSettings> services;

    public LinkBean getLinkBean() {
        return linkBean;
    }

    public DeploymentModel getDeploymentModel() {
        return deploymentModel;
    }

    public void setDeploymentModel(DeploymentModel deploymentModel) {
        this.deploymentModel = deploymentModel;
    }

    public void setLinkBean(LinkBean linkBean) {
        this.linkBean = linkBean;
    }

    /**
     * Both branches of the ternary give the field's own value, so this returns guestClientUrl
     * unchanged, including null.
     */
    public String getGuestClientUrl() {
        return guestClientUrl != null ? guestClientUrl : null;
    }

    /**
     * Calls checkAndCreateHubConfigDetail first, so the result is never null; repeated calls
     * return the same instance, which is what lets the JSON parser set one hub field per call.
     */
    public HubConfigDetail getHubConfigDetail() {
        checkAndCreateHubConfigDetail();
        return hubConfigDetail;
    }

    /**
     * Same lazy creation as the hub detail: the first call creates an empty AttachmentConfigDetail
     * and later calls return that instance.
     */
    public AttachmentConfigDetail getAttachmentDetail() {
        checkAndCreateAttachmentDetail();
        return attachmentConfigDetail;
    }

    public void setHubConfigDetail(HubConfigDetail hubConfigDetail) {
        this.hubConfigDetail = hubConfigDetail;
    }

    /**
     * Public and idempotent; it only assigns when the field is null, so an existing hub detail is
     * never replaced.
     */
    public void checkAndCreateHubConfigDetail() {
        if (hubConfigDetail == null) {
            hubConfigDetail = new HubConfigDetail();
        }
    }

    public void checkAndCreateAttachmentDetail() {
        if (attachmentConfigDetail == null) {
            attachmentConfigDetail = new AttachmentConfigDetail();
        }
    }

    /**
     * Absent means enabled: null gives true, and only an explicit false turns rooms off.
     */
    public boolean isRoomsEnabled() {
        return roomsEnabled != null ? roomsEnabled : true;
    }

    /**
     * Needs both flags: rooms absent (true) with myroom true gives true; rooms false gives false
     * whatever myroom holds; myroom absent gives false.
     */
    public boolean isMyRoomEnabled() {
        return (isRoomsEnabled() && (myRoomEnabled != null && myRoomEnabled));
    }

    /**
     * Unlike isMyRoomEnabled, the show attribute defaults to true and is not gated by the rooms
     * flag.
     */
    public boolean isMyRoomShowEnabled() {
        return isMyRoomShowEnabled != null ? isMyRoomShowEnabled : true;
    }

    public void setDialpadDisplayEnabled(boolean dialpadDisplayEnabled) {
        this.dialpadDisplayEnabled = dialpadDisplayEnabled;
    }

    /**
     * Defaults to false when the enabled attribute is absent, unlike most flags in this class,
     * which default to true.
     */
    public boolean isPersonalAssistantEnabled() {
        return personalAssistantEnabled != null ? personalAssistantEnabled : false;
    }

    /**
     * Defaults to true when the settings/auto-configure-anywhere attribute is absent.
     */
    public boolean isAutoConfigureAnywhereEnabled() {
        return autoConfigureAnywhereEnabled != null ? autoConfigureAnywhereEnabled : true;
    }

    public boolean isGuestClientEnabled() {
        return isGuestClientEnabled != null ? isGuestClientEnabled : false;
    }

    public boolean isDialpadDisplayEnabled() {
        return dialpadDisplayEnabled != null ? dialpadDisplayEnabled : true;
    }

    /**
     * Defaults to false when the dialpad element is absent.
     */
    public boolean getPreviewUrlSchemeNumberToDialInDialPad() {
        return previewUrlSchemeNumberToDialInDialPad != null ? previewUrlSchemeNumberToDialInDialPad : false;
    }

    public void setPhoneNumberEnabled(boolean phoneNumberEnabled) {
        this.phoneNumberEnabled = phoneNumberEnabled;
    }

    /**
     * Defaults to true when the my-telephone-number attribute is absent.
     */
    public boolean isPhoneNumberEnabled() {
        return phoneNumberEnabled != null ? phoneNumberEnabled : true;
    }

    public void setCallThroughEnabled(Boolean callThroughEnabled) {
        this.callThroughEnabled = callThroughEnabled;
    }

    public void setCallBackEnabled(Boolean callBackEnabled) {
        this.callBackEnabled = callBackEnabled;
    }

    /**
     * Returns the primitive as it stands; there is no absent state to resolve.
     */
    public boolean isCallVoipEnabled() {
        return callVoipEnabled;
    }

    public void setCallVoipEnabled(boolean callVoipEnabled) {
        this.callVoipEnabled = callVoipEnabled;
    }

    public String getConferencePause() {
        return conferencePause;
    }

    public void setNativeCallingEnabled(Boolean nativeCallingEnabled) {
        this.nativeCallingEnabled = nativeCallingEnabled;
    }

    public boolean isCallThroughEnabled() {
        return callThroughEnabled != null ? callThroughEnabled : true;
    }

    public boolean isCallBackEnabled() {
        return callBackEnabled != null ? callBackEnabled : true;
    }

    public boolean isNativeCallingEnabled() {
        return nativeCallingEnabled != null ? nativeCallingEnabled : true;
    }

    public void setDefaultUseVoip(Boolean defaultUseVoip) {
        this.defaultUseVoip = defaultUseVoip;
    }

    /**
     * Returns a boxed Boolean, but the fallback means it is never null.
     */
    public Boolean isDefaultUseVoipEnabled() {
        return defaultUseVoip != null ? defaultUseVoip : false;
    }

    public void setDefaultCallingService(String defaultCallingService) {
        this.defaultCallingService = defaultCallingService;
    }

    /**
     * Defaults to true; the XML path reads an attribute on persona-management, while the JSON
     * parser reads the persona-management member directly as a boolean.
     */
    public Boolean isDualPersonaEnabled() {
        return dualPersonaEnabled != null ? dualPersonaEnabled : true;
    }

    public void setDualPersonaEnabled(Boolean dualPersonaEnabled) {
        this.dualPersonaEnabled = dualPersonaEnabled;
    }

    /**
     * No fallback, so this is null when no default calling service was given.
     */
    public String getDefaultCallingService() {
        return defaultCallingService;
    }

    public String getSipUsername() {
        return sipUsername;
    }

    /**
     * Returns the protocols/voice-mail detail, which may be null; the merge fills it from the
     * other bean only when this one has none.
     */
    public VoicemailConfigDetail getBkwsVMConfigDetail() {
        return bkwsVMConfigDetail;
    }

    /**
     * Returns the root-level voice-mail detail, which may be null; mergeConfigDetailBeans does not
     * read or change this field.
     */
    public VoicemailConfigDetail getuCaaSVMConfigDetail() {
        return uCaaSVMConfigDetail;
    }

    /**
     * Basic call history defaults to true, while enhanced call history below defaults to false.
     */
    public Boolean isBasicCallHistoryEnabled() {
        return callHistoryEnabled != null ? callHistoryEnabled : true;
    }

    public Boolean isEnhancedCallHistoryEnabled() {
        return enhancedCallHistoryEnabled != null ? enhancedCallHistoryEnabled : false;
    }

    public Boolean getEnterpriseSourceEnabled() {
        return isEnterpriseSourceEnabled != null ? isEnterpriseSourceEnabled : true;
    }

    public Boolean getEnterpriseCommonSourceEnabled() {
        return isEnterpriseCommonSourceEnabled !=null ? isEnterpriseCommonSourceEnabled: true;
    }

    public Boolean getPersonalSourceEnabled() {
        return isPersonalSourceEnabled != null ? isPersonalSourceEnabled : true;
    }

    public Boolean getGroupCommonSourceEnabled() {
        return isGroupCommonSourceEnabled != null ? isGroupCommonSourceEnabled : true;
    }

    /**
     * Defaults to true when the call-pull attribute is absent.
     */
    public boolean isCallPullEnabled() {
        return isCallPullEnabled != null ? isCallPullEnabled : true;
    }

    /**
     * Defaults to false when the cross-launch attribute is absent.
     */
    public Boolean getWebexCrossLaunch() {
        return webexCrossLaunch != null ? webexCrossLaunch : false;
    }

    /**
     * Reads the gateway's srv-svc-name value; null when there is no gateway section.
     */
    public String getServiceType() {
        return messageGateway == null ? null : messageGateway.getServiceType();
    }

    public boolean isShowCallForwarding() {
        return showCallForwarding != null ? showCallForwarding : true;
    }

    public boolean isShowDnd() {
        return showDnd != null ? showDnd : true;
    }

    /**
     * Defaults to false, so the web call settings URL and lists are only relevant when this
     * element is present and true.
     */
    public boolean isWebCallSettingsEnabled(){
        return webCallSettingsEnabled != null ? webCallSettingsEnabled : false;
    }

    public String getWebCallSettingsUrl(){
        return webCallSettingsUrl;
    }

    public List<ServiceSettings> getServices(){
        return services;
    }

    public List<CallSettingParameter> getParameters() {
        return parameters;
    }

    /**
     * Maps a voice-mail element; it is used both at the protocols path and at the root, so both
     * fields share this shape.
     */
    public static class VoicemailConfigDetail {

        /**
         * Starts as true, so a voice-mail element without an enabled attribute keeps voicemail on
         * because Simple XML only assigns attributes that are present.
         */
        @Attribute(name = "enabled", required = false)
        private boolean vmEnabled = true;

        /**
         * visual-voicemail can appear as a child element or as an attribute of the same voice-mail
         * element, so each is bound to its own field and the two are combined in
         * isVisualVMEnabled.
         */
        @Element(name = "visual-voicemail", required = false)
        private boolean attrVisualVMEnabled;

        @Attribute(name = "visual-voicemail", required = false)
        private boolean visualVMEnabled;

        @Element(name = "center-number", required = false)
        private String vmCenterNumber;

        public boolean isVmEnabled() {
            return vmEnabled;
        }

        public void setVmEnabled(boolean vmEnabled) {
            this.vmEnabled = vmEnabled;
        }

        public String getVmCenterNumber() {
            return vmCenterNumber;
        }

        public void setVmCenterNumber(String vmCenterNumber) {
            this.vmCenterNumber = vmCenterNumber;
        }

        /**
         * True if either form says so: attribute false with element true gives true; it is false
         * only when both are false or absent.
         */
        public boolean isVisualVMEnabled() {
            return visualVMEnabled || attrVisualVMEnabled;
        }

        /**
         * Sets only the attribute-backed flag; if the element-backed flag was parsed as true, the
         * getter still returns true after setting this to false.
         */
        public void setVisualVMEnabled(boolean visualVMEnabled) {
            this.visualVMEnabled = visualVMEnabled;
        }
    }

    /**
     * Fills the gaps in this bean from bwksConfigDetailsBean, field by field. Nullable fields are
     * replaced only when null (or, for strings, empty) here. Because the other side is read
     * through its getters, its defaults come along: if both beans lack phoneNumberEnabled, this
     * bean ends with an explicit true. After a merge most Boolean fields here are non-null, so a
     * second merge cannot change them. The argument must not be null, since its getters are called
     * without a check.
     */
    public void mergeConfigDetailBeans(ConfigDetailsBean bwksConfigDetailsBean) {
        // Each validateBoolean call keeps this bean's non-null value; a null is replaced by the
        // other bean's resolved getter value, for example null here and false there gives false.
        this.phoneNumberEnabled = validateBoolean(phoneNumberEnabled, bwksConfigDetailsBean.isPhoneNumberEnabled());
        this.nativeCallingEnabled = validateBoolean(nativeCallingEnabled, bwksConfigDetailsBean.isNativeCallingEnabled());
        this.callBackEnabled = validateBoolean(callBackEnabled, bwksConfigDetailsBean.isCallBackEnabled());
        this.callThroughEnabled = validateBoolean(callThroughEnabled, bwksConfigDetailsBean.isCallThroughEnabled());
        this.dialpadDisplayEnabled = validateBoolean(dialpadDisplayEnabled, bwksConfigDetailsBean.isDialpadDisplayEnabled());
        // This primitive is copied unconditionally, so the other bean's value always overwrites
        // the one parsed here.
        this.callVoipEnabled = bwksConfigDetailsBean.isCallVoipEnabled();

        // Strings use validateString, so an empty string here counts as missing and is replaced:
        // "" here and "5" there gives "5".
        this.conferencePause = validateString(conferencePause, bwksConfigDetailsBean.getConferencePause());
        this.defaultCallingService = validateString(defaultCallingService, bwksConfigDetailsBean.getDefaultCallingService());

        this.defaultUseVoip = validateBoolean(defaultUseVoip, bwksConfigDetailsBean.isDefaultUseVoipEnabled());

        this.sipUsername = validateString(sipUsername, bwksConfigDetailsBean.getSipUsername());

        this.deploymentType = validateString(deploymentType, bwksConfigDetailsBean.getDeploymentType());
        this.xsiDeploymentType = validateString(xsiDeploymentType, bwksConfigDetailsBean.getXsiDeploymentType());

        this.updatePasswordEnabled = validateBoolean(updatePasswordEnabled, bwksConfigDetailsBean.isUpdatePasswordEnabled());
        this.callHistoryEnabled = validateBoolean(callHistoryEnabled, bwksConfigDetailsBean.isBasicCallHistoryEnabled());
        this.enhancedCallHistoryEnabled = validateBoolean(enhancedCallHistoryEnabled, bwksConfigDetailsBean.isEnhancedCallHistoryEnabled());

        // The other bean's getters return "first", "fullname" or false when their own values are
        // absent, so those defaults become stored values here after the merge.
        this.contactSortOrderEnabled = validateBoolean(contactSortOrderEnabled, bwksConfigDetailsBean.getContactSortOrderEnabled());
        this.contactDisplayNameOrderEnabled = validateBoolean(contactDisplayNameOrderEnabled, bwksConfigDetailsBean.getContactDisplayNameOrderEnabled());
        this.contactShortNamesEnabled = validateBoolean(contactShortNamesEnabled, bwksConfigDetailsBean.getContactShortNamesEnabled());
        this.contactSortOrderDefaultValue = validateString(contactSortOrderDefaultValue, bwksConfigDetailsBean.getContactSortOrderDefaultValue());
        this.contactDisplayNameOrderDefaultValue = validateString(contactDisplayNameOrderDefaultValue, bwksConfigDetailsBean.getContactDisplayNameOrderDefaultValue());
        this.contactShortNamesDefaultValue = validateString(contactShortNamesDefaultValue, bwksConfigDetailsBean.getContactShortNamesDefaultValue());

        this.silentAlertEnabled = validateBoolean(silentAlertEnabled, bwksConfigDetailsBean.isSilentAlertEnabled());
        this.alertMeFirstEnabled = validateBoolean(alertMeFirstEnabled, bwksConfigDetailsBean.isAlertMeFirstEnabled());
        // The limit and interval arrive with the other bean's fallbacks already applied (100 and
        // 86400), so after the merge neither field is null.
        this.savedContactCachedLimit = validateInteger(savedContactCachedLimit, bwksConfigDetailsBean.getSavedContactCachedLimit());
        this.savedContactCacheInterval = validateLong(savedContactCacheInterval, bwksConfigDetailsBean.getSavedContactCacheInterval());

        this.oneTimeVoipEnabled = validateBoolean(oneTimeVoipEnabled, bwksConfigDetailsBean.isOneTimeVoipEnabled());
        this.dialerKeyboardMode = validateString(dialerKeyboardMode, bwksConfigDetailsBean.getDialerKeyboardMode());

        // Copied raw with no default, so the field stays null when neither bean carries a
        // warn-before-days value.
        if (passwordExpiryWarnBeforeDays == null) {
            this.passwordExpiryWarnBeforeDays = bwksConfigDetailsBean.getPasswordExpiryWarnBeforeDays();
        }
        this.broadWorksAnywherePortalPhoneNumber = validateString(broadWorksAnywherePortalPhoneNumber, bwksConfigDetailsBean.getBroadWorksAnywherePortalPhoneNumber());

        // The other bean's getVersion turns a missing version into 0, so after the merge version
        // is 0 rather than null when neither bean had one.
        if (version == null) {
            this.version = bwksConfigDetailsBean.getVersion();
        }
        this.name = validateString(name, bwksConfigDetailsBean.getName());

        // The gateway object is shared by reference, not copied, so later changes through either
        // bean affect both.
        if (messageGateway == null) {
            this.messageGateway = bwksConfigDetailsBean.getMessageGateway();
        }

        if (linkBean == null) {
            this.linkBean = bwksConfigDetailsBean.getLinkBean();
        }

        this.showCallForwarding = validateBoolean(showCallForwarding, bwksConfigDetailsBean.isShowCallForwarding());
        this.showDnd = validateBoolean(showDnd, bwksConfigDetailsBean.isShowDnd());
        this.webCallSettingsEnabled = validateBoolean(webCallSettingsEnabled, bwksConfigDetailsBean.isWebCallSettingsEnabled());
        this.webCallSettingsUrl = validateString(webCallSettingsUrl, bwksConfigDetailsBean.getWebCallSettingsUrl());
        this.personalAssistantEnabled = validateBoolean(personalAssistantEnabled, bwksConfigDetailsBean.isPersonalAssistantEnabled());
        this.autoConfigureAnywhereEnabled = validateBoolean(autoConfigureAnywhereEnabled, bwksConfigDetailsBean.isAutoConfigureAnywhereEnabled());
        this.guestClientUrl = validateString(guestClientUrl, bwksConfigDetailsBean.getGuestClientUrl());
        this.isGuestClientEnabled = validateBoolean(isGuestClientEnabled, bwksConfigDetailsBean.isGuestClientEnabled());

        this.isEnterpriseSourceEnabled = validateBoolean(isEnterpriseSourceEnabled, bwksConfigDetailsBean.getEnterpriseSourceEnabled());
        this.isEnterpriseCommonSourceEnabled = validateBoolean(isEnterpriseCommonSourceEnabled, bwksConfigDetailsBean.getEnterpriseCommonSourceEnabled());
        this.isPersonalSourceEnabled = validateBoolean(isPersonalSourceEnabled, bwksConfigDetailsBean.getPersonalSourceEnabled());
        this.isGroupCommonSourceEnabled = validateBoolean(isGroupCommonSourceEnabled, bwksConfigDetailsBean.getGroupCommonSourceEnabled());
        this.previewUrlSchemeNumberToDialInDialPad = validateBoolean(previewUrlSchemeNumberToDialInDialPad, bwksConfigDetailsBean.getPreviewUrlSchemeNumberToDialInDialPad());

        this.webexCrossLaunch = validateBoolean(webexCrossLaunch, bwksConfigDetailsBean.getWebexCrossLaunch());

        // Both lists are taken by reference when absent here; a null on the other side leaves them
        // null.
        if (services == null) {
            this.services = bwksConfigDetailsBean.getServices();
        }

        if(parameters == null){
            this.parameters = bwksConfigDetailsBean.getParameters();
        }

        // getHubConfigDetail on the other bean creates its hub detail if it was null, so after
        // this step hubConfigDetail here is never null and both beans hold the same instance.
        if (hubConfigDetail == null) {
            this.hubConfigDetail = bwksConfigDetailsBean.getHubConfigDetail();
        }

        // Works the same way as the hub step: the other bean's getter creates an attachment detail
        // if needed, so this field is non-null afterwards.
        if (attachmentConfigDetail == null) {
            this.attachmentConfigDetail = bwksConfigDetailsBean.getAttachmentDetail();
        }

        // The other bean's isMyRoomEnabled already combines its rooms flag, so a false rooms flag
        // there turns into an explicit false for myRoomEnabled here when this bean had none.
        this.myRoomEnabled = validateBoolean(myRoomEnabled, bwksConfigDetailsBean.isMyRoomEnabled());
        this.roomsEnabled = validateBoolean(roomsEnabled, bwksConfigDetailsBean.isRoomsEnabled());
        this.isMyRoomShowEnabled = validateBoolean(isMyRoomShowEnabled, bwksConfigDetailsBean.isMyRoomShowEnabled());

        // Copies the protocols voice-mail detail only when this bean lacks one and the other bean
        // has one.
        if (bkwsVMConfigDetail == null && bwksConfigDetailsBean.getBkwsVMConfigDetail() != null) {
            this.bkwsVMConfigDetail = bwksConfigDetailsBean.getBkwsVMConfigDetail();
        }

        if (deploymentModel == null) {
            this.deploymentModel = bwksConfigDetailsBean.getDeploymentModel();
        }

        this.isCallPullEnabled = validateBoolean(isCallPullEnabled, bwksConfigDetailsBean.isCallPullEnabled());
    }

    /**
     * Any value that TextUtils.isEmpty accepts, null or "", loses to the second argument, which is
     * returned as it is, even if it too is null or empty.
     */
    private String validateString(String lUCaaSValue, String lBwksValue) {
        return !TextUtils.isEmpty(lUCaaSValue) ? lUCaaSValue : lBwksValue;
    }

    /**
     * The second argument is a primitive, autoboxed on return, so this never returns null.
     */
    private Boolean validateBoolean(Boolean lUCaaSValue, boolean lBwksValue) {
        return lUCaaSValue == null ? lBwksValue : lUCaaSValue;
    }

    public static class MessageGateway {

        @Element(name = "enabled", required = false)
        private boolean enabled;

        @Element(name = "username", required = false)
        @Path("credentials")
        private String username;

        @Element(name = "password", required = false)
        @Path("credentials")
        private String password;

        @Element(name = "name", required = false)
        @Path("domain")
        private String domainName;

        @Element(name = "dns-method", required = false)
        @Path("domain")
        private String domainDNSMethod;

        /**
         * A primitive, so a missing port element reads as 0, and the JSON parser also leaves it at
         * 0 when the port member is absent.
         */
        @Element(name = "port", required = false)
        @Path("domain")
        private int domainPort;

        /**
         * Read from the srv-svc-name element under domain and surfaced through getServiceType on
         * the outer bean.
         */
        @Element(name = "srv-svc-name", required = false)
        @Path("domain")
        private String serviceType;

        @Element(name = "secure", required = false)
        private boolean secure;

        @Element(name = "context", required = false)
        private String context;

        @Element(name = "smsDomain", required = false)
        private String smsDomain;

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean messageGatewayEnabled) {
            this.enabled = messageGatewayEnabled;
        }

        public String getUsername() {
            return username;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public String getDomainName() {
            return domainName;
        }

        public void setDomainName(String domainName) {
            this.domainName = domainName;
        }

        public String getDomainDNSMethod() {
            return domainDNSMethod;
        }

        public void setDomainDNSMethod(String domainDNSMethod) {
            this.domainDNSMethod = domainDNSMethod;
        }

        public int getDomainPort() {
            return domainPort;
        }

        public void setDomainPort(int domainPort) {
            this.domainPort = domainPort;
        }

        public boolean isSecure() {
            return secure;
        }

        public void setSecure(boolean secure) {
            this.secure = secure;
        }

        public String getContext() {
            return context;
        }

        public void setContext(String context) {
            this.context = context;
        }

        public String getSmsDomain() {
            return smsDomain;
        }

        public void setSmsDomain(String smsDomain) {
            this.smsDomain = smsDomain;
        }

        public String getServiceType() {
            return serviceType;
        }

        public void setServiceType(String serviceType) {
            this.serviceType = serviceType;
        }
    }

    public static class HubConfigDetail {

        /**
         * The four url fields come from the login, settings, contextual-gadget and heartbeat
         * children; the settings url is exposed as the hub button URL.
         */
        @Element(name = "url", required = false)
        @Path("login")
        private String loginUrl;

        @Element(name = "url", required = false)
        @Path("settings")
        private String hubButtonUrl;

        @Element(name = "url", required = false)
        @Path("contextual-gadget")
        private String contextualGadgetUrl;

        @Element(name = "url", required = false)
        @Path("heartbeat")
        private String heartbeatUrl;

        @Element(name = "serviceProviderId", required = false)
        @Path("metrics")
        private String serviceProviderId;

        @Element(name = "resellerId", required = false)
        @Path("metrics")
        private String resellerId;

        @Element(name = "companyId", required = false)
        @Path("metrics")
        private String companyId;

        /**
         * The hub's own enabled element defaults to false, while the metrics enabled element below
         * defaults to true, so a hub with no metrics section reports metrics on.
         */
        @Element(name = "enabled", required = false)
        private boolean uchubEnabled = false;

        @Element(name = "enabled", required = false)
        @Path("metrics")
        private boolean metricsEnabled = true;

        public boolean isEnabled() {
            return uchubEnabled;
        }

        public void setEnabled(boolean uchubEnabled) {
            this.uchubEnabled = uchubEnabled;
        }

        public String getLoginUrl() {
            return loginUrl;
        }

        public void setLoginUrl(String loginUrl) {
            this.loginUrl = loginUrl;
        }

        public String getHubButtonUrl() {
            return hubButtonUrl;
        }

        public void setHubButtonUrl(String hubButtonUrl) {
            this.hubButtonUrl = hubButtonUrl;
        }

        public String getContextualGadgetUrl() {
            return contextualGadgetUrl;
        }

        public void setContextualGadgetUrl(String contextualGadgetUrl) {
            this.contextualGadgetUrl = contextualGadgetUrl;
        }

        public String getHeartbeatUrl() {
            return heartbeatUrl;
        }

        public void setHeartbeatUrl(String heartbeatUrl) {
            this.heartbeatUrl = heartbeatUrl;
        }

        public boolean isMetricsEnabled() {
            return metricsEnabled;
        }

        public void setMetricsEnabled(boolean metricsEnabled) {
            this.metricsEnabled = metricsEnabled;
        }

        public String getServiceProviderId() {
            return serviceProviderId;
        }

        public void setServiceProviderId(String serviceProviderId) {
            this.serviceProviderId = serviceProviderId;
        }

        public String getResellerId() {
            return resellerId;
        }

        public void setResellerId(String resellerId) {
            this.resellerId = resellerId;
        }

        public String getCompanyId() {
            return companyId;
        }

        public void setCompanyId(String companyId) {
            this.companyId = companyId;
        }
    }

    /**
     * Maps the attachments-server element; it has the same domain, secure and context layout as
     * the message gateway but no credentials.
     */
    public static class AttachmentConfigDetail {

        @Element(name = "enabled", required = false)
        private boolean enabled;

        @Element(name = "name", required = false)
        @Path("domain")
        private String domainName;

        @Element(name = "dns-method", required = false)
        @Path("domain")
        private String domainDNSMethod;

        @Element(name = "port", required = false)
        @Path("domain")
        private int domainPort;

        @Element(name = "secure", required = false)
        private boolean secure;

        @Element(name = "context", required = false)
        private String context;

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public String getDomainName() {
            return domainName;
        }

        public void setDomainName(String domainName) {
            this.domainName = domainName;
        }

        /**
         * The DNS method has a setter but no getter in this class, so it is written by the JSON
         * parser and the XML binding but cannot be read back here.
         */
        public void setDomainDNSMethod(String domainDNSMethod) {
            this.domainDNSMethod = domainDNSMethod;
        }

        public int getDomainPort() {
            return domainPort;
        }

        public void setDomainPort(int domainPort) {
            this.domainPort = domainPort;
        }

        public boolean isSecure() {
            return secure;
        }

        public void setSecure(boolean secure) {
            this.secure = secure;
        }

        public String getContext() {
            return context;
        }

        public void setContext(String context) {
            this.context = context;
        }
    }

    /**
     * Defaults to true when the password-update enabled attribute is absent.
     */
    public boolean isUpdatePasswordEnabled() {
        return updatePasswordEnabled != null ? updatePasswordEnabled : true;
    }

    /**
     * May return null; there is no fallback number of days.
     */
    public Integer getPasswordExpiryWarnBeforeDays() {
        return passwordExpiryWarnBeforeDays;
    }

    /**
     * Takes the first non-null flag in order: xsi/xsi-call-control first, then
     * extended-call-control, else false. For example, null then true gives true, and false then
     * true gives false.
     */
    public boolean isXSIEnabled() {
        return ucaasXSIEnabled != null ? ucaasXSIEnabled :
                (bwksXSIEnabled != null ? bwksXSIEnabled : false);
    }

    /**
     * Widget support requires XSI itself, so when isXSIEnabled is false this is false even if a
     * widget flag is true; otherwise it uses the same precedence as isXSIEnabled.
     */
    public boolean isXSIWidgetEnabled() {
        return isXSIEnabled() ? (ucaasXSIWidgetEnabled != null ? ucaasXSIWidgetEnabled :
                (bwksXSIWidgetEnabled != null ? bwksXSIWidgetEnabled : false)) : false;
    }

    public Boolean getContactSortOrderEnabled() {
        return contactSortOrderEnabled != null ? contactSortOrderEnabled : false;
    }

    public String getContactSortOrderDefaultValue() {
        return contactSortOrderDefaultValue != null ? contactSortOrderDefaultValue : "first";
    }

    public Boolean getContactDisplayNameOrderEnabled() {
        return contactDisplayNameOrderEnabled != null ? contactDisplayNameOrderEnabled : false;
    }

    public String getContactDisplayNameOrderDefaultValue() {
        return contactDisplayNameOrderDefaultValue != null ? contactDisplayNameOrderDefaultValue : "first";
    }

    public Boolean getContactShortNamesEnabled() {
        return contactShortNamesEnabled != null ? contactShortNamesEnabled : false;
    }

    public String getContactShortNamesDefaultValue() {
        return contactShortNamesDefaultValue != null ? contactShortNamesDefaultValue : "fullname";
    }

    public Boolean isSilentAlertEnabled() {
        return silentAlertEnabled != null ? silentAlertEnabled : true;
    }

    /**
     * Returns 100 when the cacheLimit attribute is absent.
     */
    public Integer getSavedContactCachedLimit() {
        return savedContactCachedLimit != null ? savedContactCachedLimit : 100;
    }

    /**
     * TimeUnit.DAYS.toSeconds(1) is 24 × 60 × 60 = 86400, so the fallback interval is one day in
     * seconds.
     */
    public long getSavedContactCacheInterval() {
        return savedContactCacheInterval != null ? savedContactCacheInterval : TimeUnit.DAYS.toSeconds(1);
    }

    /**
     * Returns the first argument when non-null; otherwise the second, which may itself be null.
     */
    private Integer validateInteger(Integer lUCaaSValue, Integer lBwksValue) {
        return lUCaaSValue != null ? lUCaaSValue : lBwksValue;
    }

    /**
     * Unboxes to a primitive; in mergeConfigDetailBeans the second argument comes from
     * getSavedContactCacheInterval, which returns a primitive, so it is never null there.
     */
    private long validateLong(Long lUCaaSValue, Long lBwksValue) {
        return lUCaaSValue == null ? lBwksValue : lUCaaSValue;
    }

    public boolean isOneTimeVoipEnabled() {
        return oneTimeVoipEnabled != null ? oneTimeVoipEnabled : false;
    }

    public Boolean isAlertMeFirstEnabled() {
        return alertMeFirstEnabled != null ? alertMeFirstEnabled : true;
    }

    /**
     * Returns "digits" when the keyboard-mode attribute is absent.
     */
    public String getDialerKeyboardMode() {
        return dialerKeyboardMode != null ? dialerKeyboardMode : "digits";
    }

    /**
     * A raw JsonDeserializer that builds a ConfigDetailsBean by hand from a JSON tree instead of
     * by reflection, so only the members read in parseConfig reach the bean.
     */
    public static class ConfigDetailsDeserializer implements JsonDeserializer {

        /**
         * Walks the config object section by section, creating nested objects only for sections
         * that are present and calling a setter only for members that exist. Anything not read
         * here, such as contacts, rooms or voicemail, keeps its null or initial value, so the
         * bean's getters report their defaults for it.
         */
        public ConfigDetailsBean parseConfig(JsonElement json, Type typeOfT,
                                             JsonDeserializationContext context) throws JsonParseException {
            ConfigDetailsBean configDetailsBean = null;

            // A null tree yields a null bean rather than an empty one.
            if (json != null) {
                configDetailsBean = new ConfigDetailsBean();
                // Parse JSON
                JsonObject jsonObject = json.getAsJsonObject();
                // The values are expected under a top-level "config" object, with the same nesting
                // as the XML root.
                JsonObject configObj = jsonObject.getAsJsonObject("config");
                JsonElement jsonElement = configObj.get("version");
                // version is read without a presence check, unlike every other member in this
                // method.
                configDetailsBean.setVersion(jsonElement.getAsInt());
                jsonElement = configObj.get("name");
                if (jsonElement != null) {
                    configDetailsBean.setName(jsonElement.getAsString());
                }
                // getAsJsonObject returns null for a missing member, so a config without
                // message-gateway leaves the bean's gateway null and the gateway getters fall back
                // to null, false or 0.
                JsonObject messageGatewayObj = configObj.getAsJsonObject("message-gateway");
                MessageGateway messageGateway = null;
                if (messageGatewayObj != null) {
                    // The gateway object is built completely and attached to the bean only after
                    // all of its members have been read.
                    messageGateway = new MessageGateway();
                    jsonElement = messageGatewayObj.get("enabled");
                    if (jsonElement != null) {
                        messageGateway.setEnabled(jsonElement.getAsBoolean());
                    }
                    JsonObject credentialObj = messageGatewayObj
                            .getAsJsonObject("credentials");
                    if (credentialObj != null) {
                        jsonElement = credentialObj.get("username");
                        if (jsonElement != null) {
                            messageGateway.setUsername(jsonElement.getAsString());
                        }
                        jsonElement = credentialObj.get("password");
                        if (jsonElement != null) {
                            messageGateway.setPassword(jsonElement.getAsString());
                        }
                    }
                    JsonObject domainObj = messageGatewayObj.getAsJsonObject("domain");
                    if (domainObj != null) {
                        jsonElement = domainObj.get("name");
                        if (jsonElement != null) {
                            messageGateway.setDomainName(jsonElement.getAsString());
                        }
                        jsonElement = domainObj.get("dns-method");
                        if (jsonElement != null) {
                            messageGateway.setDomainDNSMethod(jsonElement.getAsString());
                        }
                        jsonElement = domainObj.get("port");
                        if (jsonElement != null) {
                            messageGateway.setDomainPort(jsonElement.getAsInt());
                        }
                        jsonElement = domainObj.get("srv-svc-name");
                        if (jsonElement != null) {
                            messageGateway.setServiceType(jsonElement.getAsString());
                        }
                    }
                    jsonElement = messageGatewayObj.get("secure");
                    if (jsonElement != null) {
                        messageGateway.setSecure(jsonElement.getAsBoolean());
                    }
                    jsonElement = messageGatewayObj.get("context");
                    if (jsonElement != null) {
                        messageGateway.setContext(jsonElement.getAsString());
                    }
                    jsonElement = messageGatewayObj.get("smsDomain");
                    if (jsonElement != null) {
                        messageGateway.setSmsDomain(jsonElement.getAsString());
                    }

                    configDetailsBean.setMessageGateway(messageGateway);
                }

                // Only the dialing sub-object of services is read; the other service sections in
                // the XML mapping have no JSON counterpart here.
                JsonObject servicesObject = configObj.getAsJsonObject("services");
                if (servicesObject != null) {
                    JsonObject dialingObject = servicesObject.getAsJsonObject("dialing");
                    if (dialingObject != null) {
                        jsonElement = dialingObject.get("native");
                        if (jsonElement != null) {
                            configDetailsBean.setNativeCallingEnabled(jsonElement.getAsBoolean());
                        }

                        jsonElement = dialingObject.get("callthrough");
                        if (jsonElement != null) {
                            configDetailsBean.setCallThroughEnabled(jsonElement.getAsBoolean());
                        }

                        jsonElement = dialingObject.get("callback");
                        if (jsonElement != null) {
                            configDetailsBean.setCallBackEnabled(jsonElement.getAsBoolean());
                        }

                        jsonElement = dialingObject.get("default");
                        if (jsonElement != null) {
                            configDetailsBean.setDefaultCallingService(jsonElement.getAsString());
                        }

                        jsonElement = dialingObject.get("defaultUseVoip");
                        if (jsonElement != null) {
                            configDetailsBean.setDefaultUseVoip(jsonElement.getAsBoolean());
                        }

                        jsonElement = dialingObject.get("broadWorksAnywherePortalPhoneNumber");
                        if (jsonElement != null) {
                            configDetailsBean.setBroadWorksAnywherePortalPhoneNumber(jsonElement.getAsString());
                        }

                        // Here persona-management is read as a plain boolean member of dialing,
                        // whereas the XML mapping takes it from an enabled attribute on that
                        // element.
                        jsonElement = dialingObject.get("persona-management");
                        if (jsonElement != null) {
                            configDetailsBean.setDualPersonaEnabled(jsonElement.getAsBoolean());
                        }
                    }
                }

                // Each hub setter goes through getHubConfigDetail, whose lazy creation means the
                // first call creates the detail and later calls reuse it; when uchub is absent
                // nothing is created here, and it is created later on first access.
                JsonObject uchubObject = configObj.getAsJsonObject("uchub");
                if (uchubObject != null) {
                    AppLogger.logDebug("ConfigDetailsBean", "Parsing Config. Hub config found : " + uchubObject.toString());
                    jsonElement = uchubObject.get("enabled");
                    if (jsonElement != null) {
                        configDetailsBean.getHubConfigDetail().setEnabled(jsonElement.getAsBoolean());
                    }

                    JsonObject loginObject = uchubObject.getAsJsonObject("login");
                    if (loginObject != null) {
                        jsonElement = loginObject.get("url");
                        if (jsonElement != null) {
                            configDetailsBean.getHubConfigDetail().setLoginUrl(jsonElement.getAsString());
                        }
                    }

                    JsonObject buttonObject = uchubObject.getAsJsonObject("settings");
                    if (buttonObject != null) {
                        jsonElement = buttonObject.get("url");
                        if (jsonElement != null) {
                            configDetailsBean.getHubConfigDetail().setHubButtonUrl(jsonElement.getAsString());
                        }
                    }

                    JsonObject contextualGadgetObject = uchubObject.getAsJsonObject("contextual-gadget");
                    if (contextualGadgetObject != null) {
                        jsonElement = contextualGadgetObject.get("url");
                        if (jsonElement != null) {
                            configDetailsBean.getHubConfigDetail().setContextualGadgetUrl(jsonElement.getAsString());
                        }
                    }

                    JsonObject heartBeatObject = uchubObject.getAsJsonObject("heartbeat");
                    if (heartBeatObject != null) {
                        jsonElement = heartBeatObject.get("url");
                        if (jsonElement != null) {
                            configDetailsBean.getHubConfigDetail().setHeartbeatUrl(jsonElement.getAsString());
                        }
                    }

                    // When the metrics object or its enabled member is missing, metricsEnabled
                    // keeps its initial true.
                    JsonObject hubMetricsObject = uchubObject.getAsJsonObject("metrics");
                    if (hubMetricsObject != null) {
                        jsonElement = hubMetricsObject.get("enabled");
                        if (jsonElement != null) {
                            configDetailsBean.getHubConfigDetail().setMetricsEnabled(jsonElement.getAsBoolean());
                        }

                        jsonElement = hubMetricsObject.get("serviceProviderId");
                        if (jsonElement != null) {
                            configDetailsBean.getHubConfigDetail().setServiceProviderId(jsonElement.getAsString());
                        }

                        jsonElement = hubMetricsObject.get("resellerId");
                        if (jsonElement != null) {
                            configDetailsBean.getHubConfigDetail().setResellerId(jsonElement.getAsString());
                        }

                        jsonElement = hubMetricsObject.get("companyId");
                        if (jsonElement != null) {
                            configDetailsBean.getHubConfigDetail().setCompanyId(jsonElement.getAsString());
                        }
                    }
                } else {
                    AppLogger.logDebug("ConfigDetailsBean", "Parsing Config. Hub config not found");
                }

                // Like the hub block, each setter goes through getAttachmentDetail, which creates
                // the detail on first use; an absent attachments-server section leaves the field
                // null.
                JsonObject attachmentObject = configObj.getAsJsonObject("attachments-server");
                if (attachmentObject != null) {
                    jsonElement = attachmentObject.get("enabled");
                    if (jsonElement != null) {
                        configDetailsBean.getAttachmentDetail().setEnabled(jsonElement.getAsBoolean());
                    }

                    JsonObject domainObject = attachmentObject.getAsJsonObject("domain");
                    if (domainObject != null) {
                        jsonElement = domainObject.get("name");
                        if (jsonElement != null) {
                            configDetailsBean.getAttachmentDetail().setDomainName(jsonElement.getAsString());
                        }

                        jsonElement = domainObject.get("dns-method");
                        if (jsonElement != null) {
                            configDetailsBean.getAttachmentDetail().setDomainDNSMethod(jsonElement.getAsString());
                        }

                        jsonElement = domainObject.get("port");
                        if (jsonElement != null) {
                            configDetailsBean.getAttachmentDetail().setDomainPort(jsonElement.getAsInt());
                        }
                    }

                    jsonElement = attachmentObject.get("secure");
                    if (jsonElement != null) {
                        configDetailsBean.getAttachmentDetail().setSecure(jsonElement.getAsBoolean());
                    }

                    jsonElement = attachmentObject.get("context");
                    if (jsonElement != null) {
                        configDetailsBean.getAttachmentDetail().setContext(jsonElement.getAsString());
                    }
                }
            }

            // Either null, for a null input, or a bean holding only the values found in the JSON.
            return configDetailsBean;
        }

        /**
         * The Gson entry point; it passes the arguments straight to parseConfig and returns its
         * bean, or null for a null tree.
         */
        @Override
        public Object deserialize(JsonElement json, Type typeOfT,
                                  JsonDeserializationContext context) throws JsonParseException {
            return parseConfig(json, typeOfT, context);
        }
    }
}
