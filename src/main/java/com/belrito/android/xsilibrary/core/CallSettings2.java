/*
 * Keeps an enabled flag, a supported flag and a data payload for each of 24 call features
 * addressed by integer codes 200 to 223, plus the list of service names the subscriber holds.
 * getFeatureState maps each code to its holder, and every is/set feature method goes through it,
 * so all feature access shares that one switch. Marking voice management as supported also marks
 * greetings and messages as supported. Service checks are exact lookups in the service name list,
 * which must be set first.
 */
package com.belrito.android.xsilibrary.core;

import java.io.Serializable;
import java.util.ArrayList;

public class CallSettings2 implements Serializable {

    /**
     * Fixed so that settings serialized earlier still deserialize.
     */
    private static final long serialVersionUID = -1584467854534880323L;
    /**
     * Nested holder with its own serialVersionUID. Because data is a plain Object, serializing the
     * settings throws NotSerializableException if a non-serializable value is stored there.
     */
    static class FeatureState implements Serializable {
        private static final long serialVersionUID = -7190501076599679355L;
        public boolean bEnabled;
        public boolean bSupported;
        public Object data;
    }

    /**
     * Starts null, so hasVoiceMessaging and hasService throw NullPointerException until
     * setServiceNames is called with a list.
     */
    private ArrayList<String> serviceNames;
    /**
     * Each holder is created once here, and only its fields change afterwards. volatile covers the
     * reference, not bEnabled, bSupported or data inside the holder.
     */
    private volatile FeatureState dnd = new FeatureState();
    private volatile FeatureState callFwdAlways = new FeatureState();
    private volatile FeatureState callFwdNoAnswer = new FeatureState();
    private volatile FeatureState callFwdBusy = new FeatureState();
    private volatile FeatureState callFwdNotReachable = new FeatureState();
    private volatile FeatureState remoteOffice = new FeatureState();
    private volatile FeatureState callingIdBlocking = new FeatureState();
    private volatile FeatureState broadworksAnywhere = new FeatureState();
    private volatile FeatureState broadworksMobility = new FeatureState();
    private volatile FeatureState simRinging = new FeatureState();
    private volatile FeatureState callWaiting = new FeatureState();
    private volatile FeatureState voiceManage = new FeatureState();
    private volatile FeatureState voiceGreetings = new FeatureState();
    private volatile FeatureState voiceMessages = new FeatureState();
    private volatile FeatureState voiceThirdParty = new FeatureState();
    private volatile FeatureState callRecording = new FeatureState();
    private volatile FeatureState license19 = new FeatureState();
    private volatile FeatureState seqRing = new FeatureState();
    private volatile FeatureState callCenter = new FeatureState();
    private volatile FeatureState basicCallLogs = new FeatureState();
    private volatile FeatureState enhancedCallLogs = new FeatureState();
    private volatile FeatureState broadworksImrn = new FeatureState();
    private volatile FeatureState personalAssistant = new FeatureState();
    private volatile FeatureState callFromHiddenConfig = new FeatureState();

    public CallSettings2() {

    }

    /**
     * The codes do not follow field declaration order; for example, 209 is broadworksImrn and 210
     * is license19. Any code outside 200 to 223 returns null, and callers that dereference the
     * result then throw.
     */
    public FeatureState getFeatureState(int feature) {

        FeatureState stateColl;

        switch (feature) {
            case 200:
                stateColl = this.dnd;
                break;
            case 201:
                stateColl = this.callFwdAlways;
                break;
            case 202:
                stateColl = this.callFwdNoAnswer;
                break;
            case 203:
                stateColl = this.callFwdBusy;
                break;
            case 204:
                stateColl = this.callFwdNotReachable;
                break;
            case 205:
                stateColl = this.remoteOffice;
                break;
            case 206:
                stateColl = this.callingIdBlocking;
                break;
            case 207:
                stateColl = this.broadworksAnywhere;
                break;
            case 208:
                stateColl = this.broadworksMobility;
                break;
            case 209:
                stateColl = this.broadworksImrn;
                break;
            case 210:
                stateColl = this.license19;
                break;
            case 211:
                stateColl = this.simRinging;
                break;
            case 212:
                stateColl = this.callWaiting;
                break;
            case 213:
                stateColl = this.seqRing;
                break;
            case 214:
                stateColl = this.voiceManage;
                break;
            case 215:
                stateColl = this.voiceThirdParty;
                break;
            case 216:
                stateColl = this.callCenter;
                break;
            case 217:
                stateColl = this.basicCallLogs;
                break;
            case 218:
                stateColl = this.enhancedCallLogs;
                break;
            case 219:
                stateColl = this.callRecording;
                break;
            case 220:
                stateColl = this.voiceGreetings;
                break;
            case 221:
                stateColl = this.voiceMessages;
                break;
            case 222:
                stateColl = this.personalAssistant;
                break;
            case 223:
                stateColl = this.callFromHiddenConfig;
                break;
            default:
                stateColl = null;
                break;
        }

        return stateColl;

    }

    public boolean isFeatureEnabled(int feature) {

        // Throws NullPointerException for a code outside 200 to 223, because getFeatureState
        // returns null for it; the other is/set methods behave the same way.
        return getFeatureState(feature).bEnabled;

    }

    public void setFeatureEnabled(int feature, boolean featureEnabled) {

        getFeatureState(feature).bEnabled = featureEnabled;
    }

    public boolean isFeatureSupported(int feature) {

        return getFeatureState(feature).bSupported;

    }

    public void setFeatureSupported(int feature, boolean featureSupported) {

        // The requested feature is set first, and the cascade below runs afterwards.
        getFeatureState(feature).bSupported = featureSupported;

        // voice management support also covers greetings and messages
        if (feature == 214) {
            // Runs after any direct setting, so calling setFeatureSupported(220, true) and then
            // setFeatureSupported(214, false) leaves greetings unsupported. Enabled flags are not
            // cascaded.
            getFeatureState(220).bSupported = featureSupported;
            getFeatureState(221).bSupported = featureSupported;
        }
    }

    public void setServiceNames(ArrayList<String> serviceNames) {
        this.serviceNames = serviceNames;
    }

    public boolean hasVoiceMessaging() {
        // Either of two exact, case-sensitive names is enough, since List.contains uses
        // String.equals.
        boolean hasVoiceMessaging = serviceNames.contains("Voice Messaging User") || serviceNames.contains("Third-Party Voice Mail Support");
        return hasVoiceMessaging;
    }

    public boolean hasService(String licence) {
        return serviceNames.contains(licence);
    }

    @Override
    public String toString() {
        // Lists only a subset of the features: enabled flags for most of them, plus the data
        // payload for the forwarding and remote office entries, where null payloads print as
        // "null".
        return "CallSettingsData [dndEnable=" + dnd.bEnabled + ", callFwdAlwaysEnable=" + callFwdAlways.bEnabled + ", callFwdAlwaysTn="
                + callFwdAlways.data + ", callFwdNoAnswerEnable=" + callFwdNoAnswer.bEnabled + ", callFwdNoAnswerTn=" + callFwdNoAnswer.data
                + ", callFwdBusyEnable=" + callFwdBusy.bEnabled + ", callFwdBusyTn=" + callFwdBusy.data + ", callFwdNotReachableEnable="
                + callFwdNotReachable.bEnabled + ", callFwdNotReachableTn=" + callFwdNotReachable.data + ", remoteOfficeEnable="
                + remoteOffice.bEnabled + ", remoteOffice-Tn=" + remoteOffice.data + ", hideNumber=" + callingIdBlocking.bEnabled
                + ", voiceManageEnable=" + voiceManage.bEnabled + ", voiceThirdPartyEnable=" + voiceThirdParty.bEnabled + ", broadworksAnywhere="
                + broadworksAnywhere.bEnabled + ", broadworksMobility=" + broadworksMobility.bEnabled + ", broadworksImrn="
                + broadworksImrn.bEnabled + ", license19=" + license19.bEnabled + " , " + "personalAssistant=" + personalAssistant.bEnabled + "]";

    }

}
