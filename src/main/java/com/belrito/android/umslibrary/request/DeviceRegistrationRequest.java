/*
 * Builds the body of a push-notification device registration. Three boolean options, fixed at
 * construction, decide which notification types are listed, and setters then fill in the device
 * and app identifiers. The constructor stores the options before it creates the nested
 * Registration, whose own constructor reads them once to build the pn-types list. Each list entry
 * is a PNType with one attribute block set, keyed by the notification type's name.
 */
package com.belrito.android.umslibrary.request;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;


public class DeviceRegistrationRequest {
public static final String TAG = "DeviceRegistrationRequest";
    
    /**
     * Registration, a non-static inner class, reads these three flags from its enclosing instance
     * while it is being constructed.
     */
    private boolean doMucRegistration = false;
    private boolean isChatMessagingSupported = true;
    private boolean isLockRoomEnabled = false;
    
    
    /**
     * Created in the constructor, so it is non-null once construction finishes; every setter below
     * writes into it.
     */
    @SerializedName("registration")
    private Registration registration = null;
    
    /**
     * Field initializers run first, so registration starts null; then the flags are assigned, and
     * only after that is Registration created. Creating it earlier would build pn-types from the
     * default flag values (chat on, MUC and lock room off), giving 7 entries whatever the
     * arguments were.
     */
    public DeviceRegistrationRequest(boolean mucPushRegistration, boolean isChatMessagingSupported, boolean isLockRoomEnabled){
        doMucRegistration = mucPushRegistration;
        this.isChatMessagingSupported = isChatMessagingSupported;
        this.isLockRoomEnabled = isLockRoomEnabled;
        registration = new Registration();
    }
    
    /**
     * Each setter writes straight into the single Registration made by the constructor; calling
     * one again overwrites the earlier value.
     */
    public void setDeviceVersion(String deviceVersion){
        registration.deviceVersion = deviceVersion;
    }
    
    public void setAppId(String appId){
        registration.appId = appId;
    }
    public void setDeviceType(String deviceType){
        registration.deviceType = deviceType;
    }
    
    public void setClientVersion(String clientVersion){
        registration.clientVersion = clientVersion;
    }
    
    /**
     * The same value is written to both token and resource, so the JSON carries it under both
     * keys.
     */
    public void setToken(String token){
        registration.token = registration.resource = token;
    }
    
    /**
     * Holds the registration fields and the pn-types list; everything except that list stays null
     * until the outer setters are called.
     */
    class Registration{
        @SerializedName("device-type")
        private String deviceType;
        
        @SerializedName("device-version")
        private String deviceVersion;
        
        @SerializedName("client-version")
        private String clientVersion;
        
        @SerializedName("app-id")
        private String appId;
        
        @SerializedName("token")
        private String token;
        
        @SerializedName("resource")
        private String resource;
        
        /**
         * Filled only by the constructor below, and entries keep the order of its add calls.
         */
        @SerializedName("pn-types")
        private List<PNType> pnTypes = new ArrayList<PNType>();
       
        /**
         * Entry counts by flag: chat off gives 2 (PS_MOD, MSG_READ), chat on without MUC gives 7,
         * chat with MUC gives 14, and all three on gives 18. MUC and lock-room entries also
         * require chat support, so doMucRegistration on its own adds nothing.
         */
        public Registration(){
            // PS_MOD is always the first entry, with silent and badge-apns on.
            PNType psModType = new PNType();
            Attributes psModAttributes = new Attributes();
            psModAttributes.silent = "on";
            psModAttributes.badge_apns = "on";
            psModType.psMod = psModAttributes;
            pnTypes.add(psModType);
            
            // Adds five NEW_TEXT_MSG entries, one per msgtype value, all with silent set to auto
            // and the same sound file; only the chat entry sets badge-bsft.
            if(isChatMessagingSupported){
                PNType newTextType = new PNType();
                Attributes newTextAttributes = new Attributes();
                newTextAttributes.msgtype = "chat";
                newTextAttributes.silent = "auto";
                newTextAttributes.badge_bsft = "on";
                newTextAttributes.sound = "newtext.mp4";
                newTextType.newTextMsg = newTextAttributes;
                pnTypes.add(newTextType);
                
                // The locals are pointed at fresh objects rather than edited in place, so each
                // list entry gets its own PNType and Attributes; editing the earlier objects would
                // change entries already added.
                newTextType = new PNType();
                newTextAttributes = new Attributes();
                newTextAttributes.msgtype = "groupchat";
                newTextAttributes.silent = "auto";
                newTextAttributes.sound = "newtext.mp4";
                newTextType.newTextMsg = newTextAttributes;
                pnTypes.add(newTextType);
                
                newTextType = new PNType();
                newTextAttributes = new Attributes();
                newTextAttributes.msgtype = "groupAlias";
                newTextAttributes.silent = "auto";
                newTextAttributes.sound = "newtext.mp4";
                newTextType.newTextMsg = newTextAttributes;
                pnTypes.add(newTextType);
                
                newTextType = new PNType();
                newTextAttributes = new Attributes();
                newTextAttributes.msgtype = "groupalert";
                newTextAttributes.silent = "auto";
                newTextAttributes.sound = "newtext.mp4";
                newTextType.newTextMsg = newTextAttributes;
                pnTypes.add(newTextType);
                
                newTextType = new PNType();
                newTextAttributes = new Attributes();
                newTextAttributes.msgtype = "groupbroadcast";
                newTextAttributes.silent = "auto";
                newTextAttributes.sound = "newtext.mp4";
                newTextType.newTextMsg = newTextAttributes;
                pnTypes.add(newTextType);
            }
            
            // MSG_READ is added whatever the flags, after any chat entries, with badge-apns
            // explicitly off and content-available on.
            PNType msgReadType = new PNType();
            Attributes msgReadAttributes = new Attributes();
            msgReadAttributes.silent = "auto";
            msgReadAttributes.badge_apns = "off";
            msgReadAttributes.badge_bsft = "on";
            msgReadAttributes.content_available = "on";
            msgReadType.MsgRead = msgReadAttributes;
            pnTypes.add(msgReadType);
            
            
            // Both flags must be true, so MUC entries are registered only when chat messaging is
            // supported.
            if(isChatMessagingSupported && doMucRegistration){
                
                // GC_JOIN gets an Attributes object with no fields set, which Gson with default
                // settings writes as an empty object rather than dropping it.
                PNType gcJoinType = new PNType();
                Attributes gcJoinAttributes = new Attributes();
                gcJoinType.gcJoin = gcJoinAttributes;
                pnTypes.add(gcJoinType);
                
                
                // Each of the remaining MUC entries sets only silent, to auto.
                PNType mucSelfJoinType = new PNType();
                Attributes mucSelfJoinAttributes = new Attributes();
                mucSelfJoinAttributes.silent = "auto";
                mucSelfJoinType.mucSelfJoin = mucSelfJoinAttributes;
                pnTypes.add(mucSelfJoinType);
                
                PNType mucSelfLeaveType = new PNType();
                Attributes mucSelfLeaveAttributes = new Attributes();
                mucSelfLeaveAttributes.silent = "auto";
                mucSelfLeaveType.mucSelfLeave = mucSelfLeaveAttributes;
                pnTypes.add(mucSelfLeaveType);
                
                PNType mucSelfKickType = new PNType();
                Attributes mucSelfKickAttributes = new Attributes();
                mucSelfKickAttributes.silent = "auto";
                mucSelfKickType.mucSelfKick = mucSelfKickAttributes;
                pnTypes.add(mucSelfKickType);
                
                
                PNType mucParticipantJoinType = new PNType();
                Attributes mucParticipantJoinAttributes = new Attributes();
                mucParticipantJoinAttributes.silent = "auto";
                mucParticipantJoinType.mucParticipantJoin = mucParticipantJoinAttributes;
                pnTypes.add(mucParticipantJoinType);
                
                PNType mucParticipantLeaveType = new PNType();
                Attributes mucParticipantLeaveAttributes = new Attributes();
                mucParticipantLeaveAttributes.silent = "auto";
                mucParticipantLeaveType.mucParticipantLeave = mucParticipantLeaveAttributes;
                pnTypes.add(mucParticipantLeaveType);
                
                PNType mucParticipantKickType = new PNType();
                Attributes mucParticipantKickAttributes = new Attributes();
                mucParticipantKickAttributes.silent = "auto";
                mucParticipantKickType.mucParticipantKick = mucParticipantKickAttributes;
                pnTypes.add(mucParticipantKickType);
                
                PNType mucInviteType = new PNType();
                Attributes mucInviteAttributes = new Attributes();
                mucInviteAttributes.silent = "auto";
                mucInviteType.mucInvite = mucInviteAttributes;
                pnTypes.add(mucInviteType);
                
                // Add the lock room types to the notification type list, if lock room is enabled.
                if(isLockRoomEnabled)
                {
                    // Lock-room entries are appended last, after MUC_INVITE, and each sets only
                    // silent to auto.
                    PNType mucJoinRequestType = new PNType();
                    Attributes mucJoinRequestAttributes = new Attributes();
                    mucJoinRequestAttributes.silent = "auto";
                    mucJoinRequestType.mucJoinRequest = mucJoinRequestAttributes;
                    pnTypes.add(mucJoinRequestType);
                    
                    PNType mucJoinAcceptedType = new PNType();
                    Attributes mucJoinAcceptedAttributes = new Attributes();
                    mucJoinAcceptedAttributes.silent = "auto";
                    mucJoinAcceptedType.mucJoinAccepted = mucJoinAcceptedAttributes;
                    pnTypes.add(mucJoinAcceptedType);
                    
                    PNType mucJoinRejectedType = new PNType();
                    Attributes mucJoinRejectedAttributes = new Attributes();
                    mucJoinRejectedAttributes.silent = "auto";
                    mucJoinRejectedType.mucJoinRejected = mucJoinRejectedAttributes;
                    pnTypes.add(mucJoinRejectedType);
                    
                    PNType mucCreatedType = new PNType();
                    Attributes mucCreatedAttributes = new Attributes();
                    mucCreatedAttributes.silent = "auto";
                    mucCreatedType.mucCreated = mucCreatedAttributes;
                    pnTypes.add(mucCreatedType);
                }
                
            }
            
        }
        
    }
    
    /**
     * Each instance sets one of these fields, so with Gson leaving out nulls by default, the
     * notification type name becomes the only key of its JSON object.
     */
    class PNType{
        @SerializedName("PS_MOD")
        private Attributes psMod;
        @SerializedName("NEW_TEXT_MSG")
        private Attributes newTextMsg;
        @SerializedName("MSG_READ")
        private Attributes MsgRead;
        @SerializedName("GC_JOIN")
        private Attributes gcJoin;
        @SerializedName("MUC_SELF_JOIN")
        private Attributes mucSelfJoin;
        @SerializedName("MUC_SELF_LEAVE")
        private Attributes mucSelfLeave;
        @SerializedName("MUC_SELF_KICK")
        private Attributes mucSelfKick;
        @SerializedName("MUC_PARTICIPANT_JOIN")
        private Attributes mucParticipantJoin;
        @SerializedName("MUC_PARTICIPANT_LEAVE")
        private Attributes mucParticipantLeave;
        @SerializedName("MUC_PARTICIPANT_KICK")
        private Attributes mucParticipantKick;
        @SerializedName("MUC_INVITE")
        private Attributes mucInvite;
        @SerializedName("MUC_JOIN_REQUEST")
        private Attributes mucJoinRequest;
        @SerializedName("MUC_JOIN_ACCEPTED")
        private Attributes mucJoinAccepted;
        @SerializedName("MUC_JOIN_REJECTED")
        private Attributes mucJoinRejected;
        @SerializedName("MUC_CREATED")        
        private Attributes mucCreated;
    }
    
    /**
     * Values are strings such as on, off or auto, not booleans. Nothing in this class sets
     * mutable-content, so it stays null.
     */
    class Attributes{
        @SerializedName("silent")
        private String silent;
        @SerializedName("badge-apns")
        private String badge_apns;
        @SerializedName("badge-bsft")
        private String badge_bsft;
        @SerializedName("content-available")
        private String content_available;
        @SerializedName("sound")
        private String sound;
        @SerializedName("msgtype")
        private String msgtype;
        @SerializedName("mutable-content")
        private String mutable_content;
    }
    
    
}
