/*
 * Turns phone numbers, contacts and conference rooms into outgoing calls, choosing among an in-app
 * voice or video call, a server callback, a server-routed native call and the phone's own dialer.
 * Most dial entry points build a DialInfo (number, stripped number, room id, call option, flags,
 * emergency flag), may strip a sip: prefix, and pass it to placeCall, which can first show a
 * network, availability, call-option or dual persona dialog. CallTask does the dialing: its
 * background step builds the dial string or sends server requests, and its main-thread step starts
 * the call through the calling module or the native dialer. The lazily created instance holds the
 * application context, the activity context last stored by placeCall, one progress dialog and a
 * phone-state listener that closes that dialog when the phone rings.
 */
package org.belrito.iris.core;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.telephony.PhoneNumberUtils;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.belrito.android.common.activity.CustomAlertDialog;
import com.belrito.android.common.activity.DialogActivity;
import com.belrito.android.common.activity.MenuItem2;
import com.belrito.android.common.activity.MenuItemAdapter;
import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.config.AppPreferences;
import com.belrito.android.common.connection.Call911Manager;
import com.belrito.android.log.AppLogger;
import com.belrito.android.xsilibrary.XsiClient;
import com.belrito.android.xsilibrary.conference.ConferenceRoomData;
import com.belrito.android.xsilibrary.core.Bridge;
import com.belrito.android.xsilibrary.core.CallForwardNoAnswer;
import com.belrito.android.xsilibrary.core.Room;
import com.belrito.android.xsilibrary.core.ServiceError;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.android.xsilibrary.exception.HttpXsiException;
import com.belrito.android.xsilibrary.exception.MissingCredentialsException;
import com.belrito.android.xsilibrary.exception.NetworkProblemException;
import com.belrito.android.xsilibrary.exception.UnauthorizedXsiException;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.android.xsilibrary.exception.XsiRequestException;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.ikusicloud.SmartParrot.R;

import java.util.ArrayList;
import java.util.Locale;

import org.belrito.iris.activity.BaseFragmentActivity;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.callbacks.CallingModuleManager;
import org.belrito.iris.dialog.ProgressMessageDialog;
import org.belrito.iris.datamodel.Notification2;
import org.belrito.iris.datamodel.db.Contact;
import org.belrito.iris.fragments.CallOptionDialogFragment;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.util.Branding;
import org.belrito.iris.util.ContactHelper;
import org.belrito.iris.util.FeatureFlags;
import org.belrito.iris.util.IrisUtils;
import org.belrito.iris.util.PreferenceUtil;

/**
 * Singleton. placeCall stores the caller's context in activityContext before it starts any
 * CallTask, and the task later casts that context to Activity and BaseFragmentActivity, so dialing
 * must start from an activity.
 */
public class DialManager {

    private static final String TAG = "DialManager";
    /**
     * Created on the first getInstance call. reset sets it back to null, so the next getInstance
     * builds a new manager with a new listener.
     */
    private static DialManager instance;
    private final Context appContext;
    /**
     * The activity that last got through the first checks in placeCall. CallTask uses it for its
     * progress dialog, the native dialer launch and the emergency dialogs, so a task started later
     * uses whichever activity was stored last.
     */
    private Context activityContext;
    /**
     * At most one progress dialog is tracked. showProgressDialog creates a new one only when none
     * is showing, and dismissProgressDialog clears the reference after dismissing it.
     */
    private ProgressMessageDialog progressDialog;

    private TelephonyManager telephonyManager;
    /**
     * One shared listener. It is registered when the native dialer starts or a callback is
     * requested, and it unregisters itself after it sees off-hook followed by idle.
     */
    PhoneStateListener callStateListener;

    /**
     * getInstance passes the context from IrisUtils.getContext(). It is kept as appContext for
     * strings, views and the telephony service.
     */
    private DialManager(Context context) {
        appContext = context;
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        callStateListener = new CallStateListener();
    }

    public static DialManager getInstance() {
        if (instance == null) {
            instance = new DialManager(IrisUtils.getContext());
        }

        return instance;
    }

    /**
     * Assuming the US country code, normalizeNumber prepends + to the
     * number when its first digit is 1. Otherwise the number is not modified.
     *
     * @param mobileNumber Phone number
     * @return The normalized phone number.
     */
    static String normalizeNumber(String mobileNumber) {
        String srcData;
        if (mobileNumber == null) {
            return mobileNumber;
        }

        if (mobileNumber.startsWith("+")) {
            // no need to process this type of numbers.
            return mobileNumber;
        }

        int country_code = 0;
        Phonenumber.PhoneNumber phoneNumberTmp;
        try {
            // Parsing with the US region only has to succeed; a NumberParseException is logged and
            // the input comes back unchanged. Example: "15551234567" starts with 1 and parses with
            // a positive country code, so it becomes "+15551234567". "5551234567" parses too but
            // does not start with 1, so it is returned as is.
            phoneNumberTmp = PhoneNumberUtil.getInstance().parse(mobileNumber, Locale.US.getCountry());
            if (mobileNumber.startsWith("1")) {
                country_code = phoneNumberTmp.getCountryCode();
                if (country_code > 0) {
                    srcData = "+" + mobileNumber;
                    mobileNumber = srcData;
                }
            }

        } catch (NumberParseException e) {
            AppLogger.logException(TAG, e.getMessage(), e);
        }

        return mobileNumber;
    }

    /**
     * Builds a DialInfo from the outgoing call option stored in CallSettings. Only option 3 gets
     * extra handling. Outside non-ML mode, the calling options are re-applied and the option is
     * read again, so the DialInfo carries whatever value CallSettings holds after that refresh.
     */
    private DialInfo createDialInfo(final Context context, String contactAddress, String roomId, int callType) {
        int defaultCallOption = CallSettings.getInstance().getOutgoingCallOption();
        DialInfo dialInfo = new DialInfo(contactAddress, roomId, defaultCallOption, callType);

        if (defaultCallOption == 3) {
            if (IrisUtils.isNotMlMode()) {
                dialInfo.callOption = defaultCallOption;
            } else {
                XsiSessionManager.getInstance().applyCallingOptions(true);
                // The option is read again after applyCallingOptions, so the DialInfo gets the
                // value stored after the refresh and not the one read before it.
                defaultCallOption = CallSettings.getInstance().getOutgoingCallOption();
                dialInfo.callOption = defaultCallOption;
            }
        }

        return dialInfo;
    }

    /**
     * Uses the address from IrisUtils.getContactAddress when it is non-empty, otherwise the
     * contact's number. If neither exists, or the contact is null, a toast reports that no number
     * is available. The chosen value goes through applySipPrefix before placeCall, so a sip:
     * address loses its prefix and its room id.
     */
    public void dialContactInfo(final Context context, com.belrito.android.xsilibrary.contact.Contact contactInfo, int callType) {
        // make a call to the contact.
        // check if the contact has a known phone number.
        if (contactInfo == null) {
            Toast.makeText(context, context.getString(R.string.number_not_available),
                    Toast.LENGTH_LONG).show();
            return;
        }

        DialInfo dialInfo = null;
        if (contactInfo != null) {
            if (!TextUtils.isEmpty(IrisUtils.getContactAddress(contactInfo))) {
                dialInfo = createDialInfo(context, IrisUtils.getContactAddress(contactInfo), null, callType);
            } else if (!TextUtils.isEmpty(contactInfo.getNumber())) {
                dialInfo = createDialInfo(context, contactInfo.getNumber(), null, callType);
            }
        }
        if (dialInfo != null) {
            Analytics.getInstance().trackCallContactNumber(null);
            dialInfo = applySipPrefix(dialInfo);
            placeCall(context, dialInfo);

        } else {
            // if this is still not found, then show a message to user.
            Toast.makeText(context, context.getString(R.string.number_not_available),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Same as isVoipAvailable(true), so the cellular VoIP rule of isCellularVoipEnabled also
     * applies.
     */
    public boolean canDialWithVoip() {
        return isVoipAvailable(true);
    }

    /**
     * True only when the device is connected, the calling module is in VoIP mode, the outgoing
     * option is 3 and video is available. When checkForNetwork is true, isCellularVoipEnabled must
     * also pass. Example: on cellular with VoIP over cellular turned off, and every other
     * condition met, the result is false for true and true for false.
     */
    public boolean isVoipAvailable(boolean checkForNetwork) {
        boolean isVoipActive = false;
        boolean voipStatus = false;
        if (NetworkStatus.getInstance().isConnected(appContext)) {
            if (CallingModuleManager.getInstance().isVoipMode() && CallSettings.getInstance().getOutgoingCallOption()
                    == 3) {
                isVoipActive = true;
            }

            if (checkForNetwork) {
                if (isVoipActive && CallingModuleManager.getInstance().isVideoAvailable()) {
                    if (isCellularVoipEnabled()) {
                        voipStatus = true;
                    }
                }
            } else {
                if (isVoipActive && CallingModuleManager.getInstance().isVideoAvailable()) {
                    voipStatus = true;
                }
            }
        } else {
            voipStatus = false;
        }
        return voipStatus;
    }

    /**
     * Uses the same conditions as isVoipAvailable(true), but tests isVideoCallAvailable instead of
     * isVideoAvailable.
     */
    public boolean isVoipCallEnabled() {
        boolean videoStatus = false;
        if (NetworkStatus.getInstance().isConnected(appContext) &&
                CallingModuleManager.getInstance().isVoipMode() && CallSettings.getInstance().getOutgoingCallOption()
                        == 3) {
            if (CallingModuleManager.getInstance().isVideoCallAvailable()) {
                if (isCellularVoipEnabled()) {
                    videoStatus = true;
                }
            }
        }
        return videoStatus;
    }

    /**
     * True when VoIP over cellular is enabled in the preferences, or when the device does not
     * report a cellular connection.
     */
    public boolean isCellularVoipEnabled() {
        boolean isCellularEnabled = AppPreferences.isVoipOverCellularEnabled();
        // Example: with the preference off, a device on Wi-Fi and not on cellular gets true, while
        // a device on cellular gets false.
        return isCellularEnabled || !NetworkStatus.getInstance().isCellularConnected(IrisUtils.getContext());
    }

    /**
     * Dials a number with the given call option.
     *
     * @param context
     * @param number  Number to use.
     * @param callFlags  call flags.
     * @param callOption  type of call option.
     */
    public void dialNumberWithOption(final Context context, final String number, int callFlags, int callOption) {
        // Unlike dialNumber, this path does not split the number at a comma or pass it through
        // applySipPrefix, and the caller's option replaces the stored default.
        if (TextUtils.isEmpty(number)) {
            Toast.makeText(context, context.getString(R.string.number_not_available),
                    Toast.LENGTH_LONG).show();
            return;
        }

        Analytics.getInstance().trackCallContactNumber(null);
        // callFlags is passed as the call type, so the DialInfo constructor adds 0x100 unless bit
        // 0x1000 is set.
        DialInfo dialInfo = new DialInfo(number, null, callOption, callFlags);
        placeCall(context, dialInfo);
    }
    /**
     * Dials a number using the default outgoing call option.
     *
     * @param context
     * @param number  Number to use.
     * @param callType  Call Type.
     */
    public void dialNumber(final Context context, final String number, int callType) {
        if (TextUtils.isEmpty(number)) {
            Toast.makeText(context, context.getString(R.string.number_not_available),
                    Toast.LENGTH_LONG).show();
            return;

        }
        // parseDialInfo splits a "bridge,room" string and takes the outgoing option from
        // CallSettings. applySipPrefix then handles SIP addresses.
        DialInfo dialInfo = parseDialInfo(context, number, callType);
        if (dialInfo != null) {
            Analytics.getInstance().trackCallContactNumber(null);
            dialInfo = applySipPrefix(dialInfo);
            placeCall(context, dialInfo);
        }
    }

    /**
     * Dials a number with the given call option.
     *
     * @param context
     * @param number  Number to use.
     * @param callType  Call Type.
     * @param callOption  Call Option.
     */
    public void dialNumberWithOptionAndAccess(final Context context, final String number, int callType, int callOption) {
        if (TextUtils.isEmpty(number)) {
            Toast.makeText(context, context.getString(R.string.number_not_available), Toast.LENGTH_LONG).show();
            return;
        }
        DialInfo dialInfo = parseDialInfo(context, number, callType);
        if (dialInfo != null) {
            Analytics.getInstance().trackCallContactNumber(null);
            dialInfo = applySipPrefix(dialInfo);
            // Set after createDialInfo, so the caller's option overrides whatever option
            // createDialInfo read or refreshed.
            dialInfo.callOption = callOption;
            placeCall(context, dialInfo);
        }
    }

    public DialInfo parseDialInfo(final Context context, final String number, int callType) {
        // The number must not be null; the public callers reject empty numbers before calling
        // this.
        int commaIndex = number.indexOf(',');
        DialInfo dialInfo = null;

        // Check if it is a SIP URI and if this is a bridge identifier
        if ((commaIndex != -1) && !number.startsWith("sip")) {
            String roomId = number.substring(commaIndex + 1);
            dialInfo = createDialInfo(context, number.substring(0, commaIndex), roomId, callType);
        } else {
            dialInfo = createDialInfo(context, number, null, callType);
        }

        return dialInfo;
    }

    private DialInfo applySipPrefix(DialInfo dialInfo) {
        String dialNumber = dialInfo.number;

        // Use the raw number when no dial number is set or it is not a phone number,
        // and strip a sip: prefix from it.
        if (TextUtils.isEmpty(dialInfo.dialNumber) || !PhoneNumberUtils.isGlobalPhoneNumber(dialNumber)) {
            dialInfo.dialNumber = dialNumber;

            if (dialInfo.dialNumber.toString().toLowerCase().startsWith("sip:")) {
                dialInfo.number = dialInfo.number.replace("sip:", "");
                dialInfo.dialNumber = dialInfo.dialNumber.replace("sip:", "");
                dialInfo.roomId = "";
            }
        }

        return dialInfo;
    }

    /**
     * Places a call using the given dial information.
     * <p>
     * Check if the call has to be made using a mobile provider, or using a
     * BroadWorks provider.
     *
     * @param context
     * @param dialInfo
     */
    private void placeCall(final Context context, final DialInfo dialInfo) {
        // Stays true for emergency calls and in ML mode, where ensureCallAvailable is not
        // consulted.
        boolean showCallOption = true;
        final DialInfo finalDialInfo = dialInfo;

        // without network connectivity only native dialer calls (option 2) go ahead,
        // otherwise the user is asked how to proceed
        if (!NetworkStatus.getInstance().isConnected(context) && dialInfo.callOption != 2) {
            // context is cast to HomeScreenActivity here. showDialConfirmation receives the raw
            // number, not dialNumber, and can start the native dialer itself.
            showDialConfirmation(((HomeScreenActivity) context), dialInfo.number);
        } else if (!PhoneNumberUtils.isGlobalPhoneNumber(finalDialInfo.dialNumber) && IrisUtils.isVoipOptionsEnabled() &&
                !CallingModuleManager.getInstance().isVoipMode()){
            ((HomeScreenActivity) context).createDialog(context.getString(R.string.voip_is_off),
                    context.getString(R.string.voip_off_make_call));
        } else if ((dialInfo.callOption != -1 && (dialInfo.callOption != 4 || IrisUtils.isOneTimeVoipCallable()))
                || !showCallOptionsIfNeeded(context, dialInfo)) {
            // Reached when the option is neither -1 nor 4 (4 passes only when one-time VoIP is
            // callable), or when showCallOptionsIfNeeded returns false. That happens when the
            // context is not the home screen or the call is an emergency. showCallOptionsIfNeeded
            // both tests and shows its dialog, so a -1 option on the home screen stops with the
            // unavailable dialog.
            activityContext = context;

            // For ordinary calls outside ML mode, ensureCallAvailable's result decides whether the
            // block below runs. Its click listener reads the user's last outgoing option
            // (defaulting to CallSettingsManager's default), writes it into the DialInfo and
            // dials, through the dual persona dialog when that applies. When the result is false,
            // only that listener can start the call.
            if(!dialInfo.isEmergency && !IrisUtils.isMlMode()) {
                showCallOption = CallOptionDialogFragment.ensureCallAvailable(appContext,
                        (BaseFragmentActivity) context, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                int callOption = PreferenceUtil.getUserInt("lastOutgoingCallOption",
                                        CallSettingsManager.getInstance().getDefaultCallingOption());

                                finalDialInfo.callOption = callOption;

                                // 0x1000 equals 4096, so this tests whether bit 0x1000 of the
                                // flags is set.
                                if (IrisUtils.isDualPersonaEnabled() && ((finalDialInfo.callFlags & 0x1000) == 4096)
                                        && (finalDialInfo.callOption != 2)) {
                                    showDualPersonaDialog(context, finalDialInfo);
                                } else {
                                    CallTask callTask = new CallTask();
                                    callTask.execute(finalDialInfo);
                                }
                            }
                });
            }

            if (showCallOption) {
                // The first branch requires dual persona to be enabled and the call not native.
                // The second shows the same dialog for any non-emergency 0x1000 call when dual
                // persona or one-time VoIP can fill it; otherwise the call goes ahead.
                if (IrisUtils.isDualPersonaEnabled() && !dialInfo.isEmergency
                        && ((dialInfo.callFlags & 0x1000) == 4096)
                        && (dialInfo.callOption != 2)) {
                    showDualPersonaDialog(context, dialInfo);
                } else if (!dialInfo.isEmergency && ((dialInfo.callFlags & 0x1000) == 4096)
                        && (IrisUtils.isDualPersonaEnabled() || IrisUtils.isOneTimeVoipCallable())) {
                    showDualPersonaDialog(context, dialInfo);
                } else if ((dialInfo.callOption != -1 && dialInfo.callOption != 4)
                        || !showCallOptionsIfNeeded(context, dialInfo)) {
                    // finalDialInfo is the same object as dialInfo. The third branch repeats the
                    // option test without the one-time VoIP exception, so option 4 can land in
                    // showCallOptionsIfNeeded here.
                    CallTask callTask = new CallTask();
                    callTask.execute(finalDialInfo);
                }
            }
        }
    }

    /**
     * Shows the dialing unavailable dialog on the home screen for non-emergency calls.
     *
     * @param context
     * @param dialInfo
     * @return true if the dialog was shown
     */
    public Boolean showCallOptionsIfNeeded(final Context context, final DialInfo dialInfo) {
        // Returns a boxed Boolean. Callers use it on the right of ||, so true means the
        // unavailable dialog took over and no call is placed.
        Boolean result = false;
        if (context instanceof HomeScreenActivity && !dialInfo.isEmergency) {
            CallOptionDialogFragment.showDialingUnavailableDialog(context,
                    (BaseFragmentActivity) context, null);
            result = true;
        }

        return result;
    }

    /**
     * Converts the database contact and always goes through dialContactWithUvs, so the call
     * targets a room or bridge and not the contact's own number.
     */
    public void dialContact(final Context context, Contact contact, int type) {
        // make a call to the contact.
        // check if the contact has a known phone number.
        if (contact == null) {
            Toast.makeText(context, context.getString(R.string.number_not_available),
                    Toast.LENGTH_LONG).show();
            return;
        }

        com.belrito.android.xsilibrary.contact.Contact contactInfo =
                ContactsManager.getInstance().convertContactToInfo(contact);

        // In UCaaS mode the contact is identified by its user id
        if(IrisUtils.isUcaasMode()) {
            // convertContactToInfo must return a non-null contact here, because setId is called on
            // it directly.
            contactInfo.setId(contact.getUserId());
        }

        dialContactWithUvs(context, contactInfo, type);
    }

    /**
     * This API will be called to dial a contact from directory.
     *
     * @param context
     * @param contact
     * @param type
     */
    public void dialDirectoryContact(final Context context, final Contact contact, int type) {
        // make a call to the contact.
        // check if the contact has a known phone number.
        if (contact == null) {
            Toast.makeText(context, context.getString(R.string.number_not_available),
                    Toast.LENGTH_LONG).show();
            return;
        }

        com.belrito.android.xsilibrary.contact.Contact contactInfo =
                ContactsManager.getInstance().convertContactToInfo(contact);
        dialContactInfo(context, contactInfo, type);
    }

    /**
     * This API will be called to dial a contact and uvs
     *
     * @param contactInfo contact
     */
    public void dialContactWithUvs(final Context context, final com.belrito.android.xsilibrary.contact.Contact contactInfo, int type) {
        if (IrisUtils.isUcaasMode()) {
            //  make a room call for the contact.
            //  do not call the contact- only the room connection
            com.belrito.android.xsilibrary.contact.Contact finalContactInfo = ContactsManager.getInstance().resolveContactInfo(contactInfo);

            Analytics.getInstance().trackCallMyRoom(null);
            // Shows a progress indicator with an empty message. context is cast to
            // HomeScreenActivity, which provides the observer passed to callRoom.
            IrisUtils.showProgress(context, "");
            HttpManager.getInstance().callRoom(finalContactInfo, ((HomeScreenActivity) context).createTokenRefreshObserver(true, finalContactInfo));
        } else {
            DialInfo dialInfo = null;

            // In UVS or ML mode, a non-null contact is dialed through a bridge. Otherwise, in
            // meet-me or ML mode, the user's meet-me bridge is used. ML mode passes the first test
            // for any non-null contact, so in ML mode the meet-me branch runs only for a null
            // contact.
            if ((CallingModuleManager.getInstance().isRoomType("uvs") || IrisUtils.isMlMode()) && (contactInfo != null)) {
                // Use the contact's bridge when it has one.
                if (!TextUtils.isEmpty(XsiSessionManager.resolveBridgeId(contactInfo.getBridgeId()))) {
                    dialInfo = createDialInfo(context, XsiSessionManager
                            .resolveBridgeId(contactInfo.getBridgeId()), contactInfo
                            .getRoomId(), type);
                } else {
                    // If the contact is the user, dial the user's own UVS bridge.
                    if (contactInfo.getId().equalsIgnoreCase(ContactsManager
                            .getInstance().getOwnContactInfo().getId())) {
                        // Only the user's own contact falls back to the UVS config. Any other
                        // contact without a bridge leaves dialInfo null and gets the toast.
                        Bridge ownUVSData = CallingModuleManager.getInstance().getUvsConfig();
                        if (ownUVSData != null) {
                            String ownBridgeId = XsiSessionManager
                                    .resolveBridgeId(ownUVSData
                                            .getBridgeId());

                            // If the resolved bridge id differs from the configured one, the
                            // resolved id is dialed. If they match, the bridge address is used
                            // when it is non-empty. Both cases take the room id from the first
                            // user room. Any exception here, such as from an empty room list, is
                            // logged and leaves dialInfo null.
                            try {
                                if (!ownBridgeId.equalsIgnoreCase(ownUVSData
                                        .getBridgeId())) {
                                    dialInfo = createDialInfo(context, XsiSessionManager
                                            .resolveBridgeId(ownUVSData.getBridgeId()),
                                            ((Room) ownUVSData.getUserRooms().get(0))
                                                    .getRoomId(), type);
                                } else if (!TextUtils.isEmpty(ownUVSData.getBridgeAddress())) {
                                    dialInfo = createDialInfo(context, ownUVSData.getBridgeAddress(),
                                            ((Room) ownUVSData.getUserRooms().get(0)).getRoomId(), type);
                                }
                            } catch (Exception ex) {
                                AppLogger.logException(TAG, ex.getMessage(), ex);
                                AppLogger.logError(TAG, "Error in ownUvsData");
                            }
                        }
                    }
                }
            } else if (CallingModuleManager.getInstance().isRoomType("meet-me") || IrisUtils.isMlMode()) {
                ConferenceRoomData conferenceRoomData = CallingModuleManager.getInstance().getMeetMeBridge();

                // A meet-me call dials the bridge's display number with the conference room id. It
                // is skipped when no meet-me data or no bridge is configured.
                if (conferenceRoomData != null && conferenceRoomData.getBridge() != null) {
                    // MeetMe based bridge.
                    dialInfo = createDialInfo(context, conferenceRoomData.getBridge().getDisplayNumber(),
                            conferenceRoomData.getRoomId(), type);
                }
            }

            // Room calls made here skip applySipPrefix, so dialNumber is whatever the DialInfo
            // constructor set.
            if (dialInfo != null) {
                Analytics.getInstance().trackCallMyRoom(null);
                placeCall(context, dialInfo);
            } else {
                Toast.makeText(context, context.getString(R.string.number_not_available),
                        Toast.LENGTH_LONG).show();
            }
        }
    }


    /**
     * Call using the Android call dialer.
     *
     * @param context
     * @param phoneNumberToDial phone number to call using Android call dialer
     */
    public void callNativeDialer(final Context context, final String phoneNumberToDial) {
        // Does nothing when the context is not an Activity. Inside the callback given to
        // requestCallPermission, the state listener is registered before ACTION_CALL starts, so
        // ringing closes the progress dialog and the listener can remove itself after the call.
        if (context instanceof Activity) {
            PermissionManager.requestCallPermission((Activity) context, () -> {

                telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);

                final Intent intent = new Intent(Intent.ACTION_CALL);
                // Uri.encode escapes characters such as ',', ';' and '#', so room suffixes reach
                // the dialer as part of the number and are not read as URI syntax.
                intent.setData(Uri.parse("tel:" + Uri.encode(phoneNumberToDial)));

                context.startActivity(intent);
                AppLogger.logVerbose(TAG, "Launching Native Dialer with Intent option" + intent.toString());


            });

        }

    }


    public void showProgress(Activity activity, String progressString) {
        // Always shows a cancellable dialog, and only if no dialog is already showing.
        showProgressDialog(activity, true, false, progressString);
    }

    private void showProgressDialog(Activity activity, boolean isCancellable, boolean background, String progressString) {
        // A dialog that is still showing is kept, together with its message. Callers that need a
        // new message dismiss first, as onCallResult does before it shows the callback message.
        if (progressDialog == null || (progressDialog != null && !progressDialog.isShowing())) {
            dismissProgressDialog();

            String msg = "";
            if (progressString != null) {
                msg = progressString;
            }

            progressDialog = new ProgressMessageDialog(activity);
            progressDialog.setTitle(null);
            // The transparent window background leaves only the dialog's own content visible.
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            progressDialog.setMessage(msg);
            progressDialog.setIndeterminate(false);
            // Cancellation follows isCancellable, but touches outside the dialog never close it.
            progressDialog.setCancelable(isCancellable);
            progressDialog.setCanceledOnTouchOutside(false);


            progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                }
            });

            progressDialog.show();
        }
    }

    private void dismissProgressDialog() {
        // dismiss progress dialog
        try {
            // The reference is cleared only when the dialog was showing. Any exception from
            // dismiss is logged and not thrown.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (Exception ex) {
            AppLogger.logException(TAG, ex.getMessage(), ex);
        }
    }

    public void dismissProgress() {
        dismissProgressDialog();
    }

    public void reset() {
        // Clears only the static reference. An existing dialog or listener registration is left as
        // it is.
        instance = null;
    }

    /**
     * Handles one DialInfo. onPreExecute shows the please-wait dialog on activityContext, the
     * background step builds the dial string or calls the server, and onPostExecute dismisses the
     * dialog and starts the call. Results are 1 for success, 2 when emergency handling took over
     * and 3 for an error. errorCode and errorMessage carry a failure into onCallResult.
     */
    class CallTask extends AsyncTask<DialInfo, Integer, Integer> {
        /**
         * Reset in onPreExecute, written on the background thread and read in onPostExecute.
         * AsyncTask runs these steps in that order.
         */
        public String errorMessage = null;
        public int errorCode = 0;
        /**
         * Set by placeCallTask and read again in onCallResult. The DialInfo is changed in place,
         * so the caller's object also sees the new dialNumber and callOption.
         */
        DialInfo dialInfo = null;

        // Constants for return value.
        int successResult = 1;
        /**
         * For result 2, onCallResult only dismisses the progress dialog, because
         * handleSpecialDialing has already started the native dialer or the emergency dialog.
         */
        int callbackResult = 2;
        int errorResult = 3;

        @Override
        protected void onPreExecute() {
            errorMessage = null;
            errorCode = 0;
            // activityContext was stored by placeCall and must be an Activity for this cast.
            showProgress((Activity) activityContext, appContext.getString(R.string.pleasewait));
        }

        @Override
        protected Integer doInBackground(DialInfo... params) {
            return placeCallTask(params);
        }

        @Override
        protected void onPostExecute(Integer param) {
            onCallResult(param);
        }

        protected Integer placeCallTask(DialInfo... params) {

            // Only the first parameter is used.
            dialInfo = params[0];
            if (dialInfo.isEmergency) {
                // Emergency calls make no server requests. handleSpecialDialing either switches
                // the DialInfo to option 3 and returns false, which leads to success and a
                // calling-module call, or hands the call elsewhere and returns true.
                return dialInfo.handleSpecialDialing(activityContext) ? callbackResult : successResult;
            }

            try {
                AppLogger.logVerbose(TAG, "Initiating the call with arguments::[type:" + dialInfo.callOption + "],[number:"
                        + dialInfo.dialNumber + "],[roomId:" + dialInfo.roomId + "]");
                // Options 8 and 3 append the room as ";room#". Options 0 and 2 append the pause
                // character from IrisUtils and then "room#". Example: option 2 with dialNumber
                // "5551000" and room "1234" gives "5551000", the pause character, then "1234#".
                if(dialInfo.callOption == 8) {
                    if (!TextUtils.isEmpty(dialInfo.roomId)) {
                        dialInfo.dialNumber = dialInfo.dialNumber + ";" + dialInfo.roomId + "#";
                    }
                } else if (dialInfo.callOption == 1) {
                    if (!TextUtils.isEmpty(dialInfo.roomId)) {
                        XsiSessionManager.getInstance().createRequestManager(HttpManager.getInstance()
                                .getCredentials())
                                .requestCallbackService(dialInfo.dialNumber, dialInfo.roomId, null, true);
                    } else {
                        XsiSessionManager.getInstance().createRequestManager(HttpManager.getInstance()
                                .getCredentials())
                                .requestCallback(dialInfo.dialNumber);
                    }
                } else if (dialInfo.callOption == 0) {
                    // Option 0 reads the user's stored phone number, adds + when it starts with 1,
                    // and asks the server to resolve a route from that number to the target. The
                    // resolved number replaces dialNumber before any room suffix is added. If no
                    // number is stored, null is passed.
                    String thisMobileNumber = PreferenceUtil.getUserString("uPhoneNo", null);
                    thisMobileNumber = normalizeNumber(thisMobileNumber);
                    if (!TextUtils.isEmpty(dialInfo.roomId)) {
                        dialInfo.dialNumber = XsiSessionManager.getInstance().createRequestManager(HttpManager
                                .getInstance().getCredentials()).resolveCallRoute(thisMobileNumber,
                                    dialInfo.dialNumber);
                        dialInfo.dialNumber = dialInfo.dialNumber + IrisUtils.getConferencePauseChar() + dialInfo.roomId + "#";
                    } else {
                        dialInfo.dialNumber = XsiSessionManager.getInstance().createRequestManager(HttpManager
                                .getInstance().getCredentials()).resolveCallRoute(thisMobileNumber,
                                dialInfo.dialNumber);
                    }
                } else if (dialInfo.callOption == 3) {
                    if (!TextUtils.isEmpty(dialInfo.roomId)) {
                        dialInfo.dialNumber = dialInfo.dialNumber + ";" + dialInfo.roomId + "#";
                    } else {
                        dialInfo.dialNumber = dialInfo.dialNumber;
                    }
                } else if (dialInfo.callOption == 2) {
                    if (!TextUtils.isEmpty(dialInfo.roomId)) {
                        dialInfo.dialNumber = dialInfo.dialNumber + IrisUtils.getConferencePauseChar() + dialInfo.roomId + "#";
                    } else {
                        dialInfo.dialNumber = dialInfo.dialNumber;
                    }
                }
            } catch (XsiRequestException ex) {
                // Server errors keep the service error's own code. Unauthorized and missing
                // credentials map to -2, network problems to -1, and other XSI failures to -3.
                ServiceError xsiError = ex.getServiceError();
                errorMessage = xsiError.getErrorMessage();
                errorCode = xsiError.getErrorCode();
            } catch (UnauthorizedXsiException ex) {
                errorMessage = ex.getMessage();
                errorCode = -2;
            } catch (MissingCredentialsException ex) {
                errorMessage = ex.getMessage();
                errorCode = -2;
            } catch (NetworkProblemException ex) {
                errorMessage = ex.getMessage();
                errorCode = -1;
            } catch (XsiException ex) {
                errorMessage = ex.getMessage();
                errorCode = -3;
            }

            // Any nonzero code, including a server code, gives the error result. A service error
            // that reports code 0 counts as success.
            return (errorCode != 0) ? errorResult : successResult;
        }

        protected void onCallResult(Integer result) {

            // The please-wait dialog is dismissed first, so a later showProgress can show a new
            // message.
            dismissProgress();
            AppLogger.logVerbose(TAG, "Initiating Call Results +" + result + "\t Error code" +
                    errorCode + "\t Error Message " + errorMessage);

            if (result == errorResult) {
                // show error
                SystemNotificationManager.getInstance().raise(new Notification2(errorCode, errorMessage, System
                        .currentTimeMillis()));

                if (errorCode == -2) {
                }
            } else if (result == successResult) {
                // Option 8, which the dual persona VoIP entries set, uses the VoIP methods.
                // Conference calls pass strippedNumber and the room, and direct calls pass
                // dialNumber. Bit 1 of the flags selects voice and bit 2 video; flags with neither
                // bit start no call.
                if (dialInfo.callOption == 8) {
                    if (!TextUtils.isEmpty(dialInfo.roomId)) {
                        if ((dialInfo.callFlags & 1) == 1) {
                            CallingModuleManager.getInstance().makeConferenceVoipCall(dialInfo.strippedNumber, dialInfo.roomId, null);
                        } else if ((dialInfo.callFlags & 2) == 2) {
                            CallingModuleManager.getInstance().makeConferenceVideoCall(dialInfo.strippedNumber, dialInfo.roomId, null);
                        }
                    } else {
                        if ((dialInfo.callFlags & 1) == 1) {
                            CallingModuleManager.getInstance().makeVoipCall(dialInfo.dialNumber);
                        } else if ((dialInfo.callFlags & 2) == 2) {
                            CallingModuleManager.getInstance().makeVideoCall(dialInfo.dialNumber);
                        }
                    }
                } else if (dialInfo.callOption == 1) {
                    // Option 1 replaces please-wait with the waiting-for-callback message. It
                    // schedules a dismissal after 25 * 1000 ms unless the activity is finishing,
                    // and listens for call state so that ringing closes the dialog earlier.
                    StringBuilder statusMessage = new StringBuilder();
                    statusMessage.append(appContext.getString(R.string.waitingforcallback));

                    final Activity activity = (Activity) activityContext;
                    // The delayed dismissal is scheduled only for a BaseFragmentActivity. Other
                    // activities keep the dialog until ringing or another dismissal.
                    if (activity instanceof BaseFragmentActivity) {
                        ((BaseFragmentActivity) activity).postOnMainHandlerDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (activity != null && !activity.isFinishing()) {
                                    dismissProgress();
                                }
                            }
                        }, 25 * 1000L);
                    }

                    appContext.getString(R.string.callback_on_primarynumber);

                    showProgress(activity, statusMessage.toString());

                    telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
                } else if (dialInfo.callOption == 0) {
                    if(dialInfo.dialNumber != null) {
                        // Before the routed native call, a cached contact matching the resolved
                        // number passes its name and photo to ContactHelper.updatePhone.
                        ContactCache.CacheEntry entry = ContactCache.getInstance().resolveContact(dialInfo.dialNumber);

                        if(entry != null) {
                            ContactHelper.updatePhone(XsiSessionManager.getInstance(), entry.getName(), dialInfo.dialNumber, entry.getPhoto());
                        }
                    }
                    callNativeDialer(activityContext, dialInfo.dialNumber);
                } else if (dialInfo.callOption == 2) {
                    callNativeDialer(activityContext, dialInfo.dialNumber);
                } else if (dialInfo.callOption == 3) {

                    // Option 3 goes through the calling module. The exception is an emergency call
                    // while SIP is disconnected under the VoIP-only emergency sequence: then the
                    // emergency dialog appears, and its button pre-fills the native dialer with
                    // the number.
                    CallController callController = (CallController) CallingModuleManager.getInstance().getCallController();
                    if(dialInfo.isEmergency && !callController.isSipConnected() &&
                    callController.getUCConfiguration().isVoipOnlyEmergencyDialSequence()) {
                        CallOptionDialogFragment.showEmergencyDialog(activityContext, (BaseFragmentActivity) activityContext, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                    Call911Manager.prepopulateNativeDialer(activityContext, dialInfo.dialNumber);
                            }
                        });
                    }else if(!TextUtils.isEmpty(dialInfo.roomId)) {
                        // Conference calls pass strippedNumber and the room. Direct calls pass
                        // dialNumber, which has no room suffix in this branch.
                        if ((dialInfo.callFlags & 1) == 1) {
                            CallingModuleManager.getInstance().makeConferenceVoiceCall(dialInfo.strippedNumber, dialInfo.roomId, null);
                        } else if ((dialInfo.callFlags & 2) == 2) {
                            CallingModuleManager.getInstance().makeConferenceVideoCall(dialInfo.strippedNumber, dialInfo.roomId, null);
                        }
                    } else {
                        if ((dialInfo.callFlags & 1) == 1) {
                            CallingModuleManager.getInstance().makeVoiceCall(dialInfo.dialNumber);
                        } else if ((dialInfo.callFlags & 2) == 2) {
                            CallingModuleManager.getInstance().makeVideoCall(dialInfo.dialNumber);
                        }
                    }
                }
            }
        }
    }

    /**
     * Describes one outgoing call. number is the target as given, and strippedNumber and
     * dialNumber are derived from it; CallTask later rewrites dialNumber with room suffixes or a
     * resolved route. callFlags starts at 257, which has bits 0x100 and 0x1 set.
     */
    public static class DialInfo {
        private String number;
        private String strippedNumber;
        private int callOption;
        private String roomId;
        private String dialNumber;
        private int callFlags = 257;
        private boolean isEmergency;

        /**
         * A number that PhoneNumberUtils accepts as global loses its separators and dashes. For
         * example, "555-100-2000" becomes "5551002000" in both strippedNumber and dialNumber.
         * Other strings, such as SIP addresses, are used as is and leave strippedNumber null. A
         * null or empty number leaves every derived field unset and isEmergency false.
         */
        public DialInfo(String number) {

            this.number = number;
            if (!TextUtils.isEmpty(number)) {
                if (PhoneNumberUtils.isGlobalPhoneNumber(number)) {
                    strippedNumber = PhoneNumberUtils.stripSeparators(number);
                    strippedNumber = strippedNumber.replaceAll("-", "");
                    dialNumber = strippedNumber;
                } else {
                    dialNumber = number;
                }
                CallController callController = (CallController) CallingModuleManager.getInstance().getCallController();
                // The emergency test checks dialNumber against the UC configuration.
                // getCallController and its configuration must not be null here.
                isEmergency = callController.getUCConfiguration().isEmergencyNumber(dialNumber);
            }
        }

        public DialInfo(String number, String roomId) {
            this(number);
            this.roomId = roomId;
        }

        public DialInfo(String number, String roomId, int option) {
            this(number, roomId);
            this.callOption = option;
        }

        public DialInfo(String number, String roomId, int option, int callType) {
            this(number,roomId, option);
            // callFlags keeps callType when bit 0x1000 is set and otherwise ORs in 0x100. Example:
            // callType 1 becomes 0x101 (257), and callType 0x1002 stays 0x1002.
            this.callFlags = ((callType & 0x1000) == 4096) ? callType :
                    (callType | 0x100);
        }

        /**
         * Acts only on emergency calls whose option is not yet 3. Returns false when the call
         * should go on as option 3, and true when another path took over. The checks run in order:
         * the VoIP-only sequence rebuilds dialNumber from number plus ";room#". Otherwise, if
         * emergency numbers can be called, the native dialer is pre-filled. Otherwise the CS-first
         * sequence keeps dialNumber. Otherwise the dialing behavior chooses the native dialer or
         * the alert activity.
         */
        public boolean handleSpecialDialing(Context context) {
            CallController callController = (CallController) CallingModuleManager.getInstance().getCallController();
            if (callOption != 3 && isEmergency) {
                if(callController.getUCConfiguration().isVoipOnlyEmergencyDialSequence()) {
                    // Place the emergency call over VoIP
                    callOption = 3;

                    if (!TextUtils.isEmpty(roomId)) {
                        dialNumber = (number + ";" + roomId + "#");
                    } else {
                        dialNumber = number;
                    }
                    return false;
                } else if (callController.canCallEmergencyNumbers()) {
                    Call911Manager.prepopulateNativeDialer(context, number);
                } else if (callController.getUCConfiguration().isCsFirstEmergencyDialSequence()) {
                    // Place the emergency call over VoIP without changing the dial number
                    callOption = 3;
                    return false;
                } else {
                    String dialingBehavior = callController.getUCConfiguration().getDialingBehavior();
                    if ("native-dialer".equals(dialingBehavior)) {
                        Call911Manager.prepopulateNativeDialer(context, number);
                    } else {
                        // Opens the shared dialog activity with the emergency dialog type extra
                        // and the show-alert action.
                        Intent intent = new Intent(context, DialogActivity.class);
                        intent.putExtra("com.belrito.android.common.activity.EXTRA_DIALOG_TYPE", "EMERGENCY_DIALOG");
                        intent.setAction("com.belrito.android.common.activity.ACTION_SHOW_ALERT_DIALOG");
                        context.startActivity(intent);
                    }
                }
                return true;
            }
            return false;
        }
    }

    class CallStateListener extends PhoneStateListener {
        // Set once the phone goes off hook, so that the following idle state stops listening.
        boolean offHookSeen = false;

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            // When the listener is registered, Android reports the current state at once. An
            // initial idle state is ignored because offHookSeen is still false.
            super.onCallStateChanged(state, incomingNumber);
            if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                AppLogger.logDebug(TAG, "TelephonyManager.CALL_STATE_OFFHOOK Now");
                offHookSeen = true;
            }

            if (state == TelephonyManager.CALL_STATE_RINGING) {
                // dismiss progress once the call rings
                AppLogger.logDebug(TAG, "TelephonyManager.CALL_STATE_RINGING Now");
                dismissProgress();
            }


            if (offHookSeen && (state == TelephonyManager.CALL_STATE_IDLE)) {
                AppLogger.logDebug(TAG, "TelephonyManager.CALL_STATE_OFFHOOK Idle");
                offHookSeen = false;
                // offHookSeen is reset before LISTEN_NONE unregisters this shared instance, so the
                // next registration starts fresh.
                telephonyManager.listen(this, PhoneStateListener.LISTEN_NONE);
            }
        } // end of onCallStateChanged

    }


    /**
     * Class for configuring dual persona call options.
     * Methods are overridden to update call forward option and calling id
     * as a background task.
     */
    class DualPersonaTask extends AsyncTask<Boolean, Void, String> {
        /**
         * Null when the task is started from configureDualPersona; then only settings change and
         * no call follows.
         */
        private DialInfo dialInfo = null;
        private int dualPersonaCallOption;
        private Context context;

        public DualPersonaTask(Context context, DialInfo dialInfo, int dualPersonaCallOption) {
            this.dialInfo = dialInfo;
            this.dualPersonaCallOption = dualPersonaCallOption;
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
        }
        @Override
        protected String doInBackground(Boolean... params) {

            return configureCallOptions(params);
        }
        @Override
        protected void onPostExecute(String result) {
            showResult(result);
        }

        protected String configureCallOptions(Boolean... params) {
            // Configure the dual persona call options
            String callSettingsUpdateError = null;
            try {
                XsiClient xsiRequestManager = CallController.getInstance().getXsiRequestManager();
                // Without a request manager, the task returns the unable-to-process message, so
                // showResult shows a toast and does not dial.
                if (xsiRequestManager == null) {
                    AppLogger.logDebug(TAG, "xsiRequestManager is null");
                    callSettingsUpdateError = context.getResources().getString(R.string.unable_to_process);
                } else {
                    // Option 2 sets service setting 206 with a CallForwardNoAnswer whose first
                    // flag is true. Options 0 and 1 first set the calling line identity from the
                    // mobile identity name of the user's own number, passing true only for 1, and
                    // then set 206 with that flag false. Option 1 stops with an error when there
                    // is no name; option 0 goes on without one. Other values change nothing.
                    switch (dualPersonaCallOption) {
                        case 2:
                            xsiRequestManager.setServiceSettings(206, new CallForwardNoAnswer(true, null, false, -1));
                            AppLogger.logDebug(TAG, "Enable CallingBlockingId");
                            break;

                        case 1:
                        case 0:
                                String aliasNumber = CallingModuleManager.getInstance().getMobileIdentityName(CallSettings.getInstance().getOwnPhoneNumber());

                            if (!TextUtils.isEmpty(aliasNumber)) {
                                xsiRequestManager.setCallingLineIdentity(aliasNumber, (dualPersonaCallOption == 1));
                            } else if (dualPersonaCallOption == 1) {
                                callSettingsUpdateError = context.getResources().getString(R.string.incorrect_my_telephone_number);
                                break;
                            }
                            xsiRequestManager.setServiceSettings(206, new CallForwardNoAnswer(false, null, false, -1));
                            AppLogger.logDebug(TAG, "Enable MobilityCallingId");
                            break;

                        default:
                            break;
                    }
                }
            } catch (XsiException e) {
                AppLogger.logError(TAG, "Error while trying to configure dual persona call options.");
                // The error text is chosen in this order: the exception message, then the HTTP
                // error message, then the generic network error string. A null return means every
                // request succeeded.
                if (!TextUtils.isEmpty(e.getMessage())) {
                    callSettingsUpdateError = e.getMessage();
                } else if ((e instanceof HttpXsiException)  && !TextUtils.isEmpty(((HttpXsiException)e).getErrorMessage())){
                    callSettingsUpdateError = ((HttpXsiException)e).getErrorMessage();
                } else {
                    callSettingsUpdateError = context.getResources().getString(R.string.networkerror);
                }
            }
            return callSettingsUpdateError;
        }
        protected void showResult(String result) {
            // Runs on the main thread. An error is shown as a toast and the call is not placed. On
            // success, a pending DialInfo is dialed through CallTask. checkDualPersona runs in
            // both cases.
            if (!TextUtils.isEmpty(result)) {
                AppLogger.logError(TAG, "error message :: " + result);
                Toast.makeText(context, result, Toast.LENGTH_LONG).show();
            } else if (dialInfo != null) {
                CallTask callTask = new CallTask();
                callTask.execute(dialInfo);
            }

            CallingModuleManager.getInstance().checkDualPersona();
        }
    }

    /**
     * Will open a selection with Dual Persona options for voip, mobile, or
     * native dialer
     *
     * @param context
     * @param dialInfo
     */
    public void showDualPersonaDialog(final Context context, final DialInfo dialInfo) {
        // Menu commands are 1001 and 1000 for the VoIP video and audio entries, and 0, 1 and 2 for
        // the entries labelled by the outgoing option label or the dual_persona_business,
        // dual_persona_personal and dual_persona_hidden_number strings.
        AppLogger.logDebug(TAG, "showDualPersonaAskDialog called : " + dialInfo.number);
        final ArrayList<MenuItem2> menuItemList = new ArrayList<MenuItem2>();

        if (IrisUtils.isOneTimeVoipCallable()) {
            menuItemList.add(new MenuItem2(context.getString(R.string.voip_video_call), 1001));
            menuItemList.add(new MenuItem2(context.getString(R.string.voip_audio_call), 1000));

            if(!IrisUtils.isDualPersonaEnabled() && IrisUtils.getOutgoingCallOptionLabel() != null) {
                menuItemList.add(new MenuItem2(IrisUtils.getOutgoingCallOptionLabel(), 0));
            }
        }

        if (IrisUtils.isDualPersonaEnabled()) {
            if (!FeatureFlags.getInstance().isEnabled()) {
                // With dual persona enabled and the feature flag off, the method returns without
                // showing a dialog or dialing, even if one-time VoIP entries were already added.
                return;
            }

            CallSettings callSettings = CallSettings.getInstance();
            String businessAlias = null, mobilityAlias = null;

            UserProfileData userProfile = CallingModuleManager.getInstance().getUserProfile();
            if (userProfile != null) {
                businessAlias = userProfile.getOwnPhoneNumber();
            }

            if (!TextUtils.isEmpty(businessAlias)) {
                menuItemList.add(new MenuItem2(String.format(appContext.getString(R.string.dual_persona_business),
                        businessAlias), 0));
            }

            mobilityAlias = callSettings.getOwnPhoneNumber();
            // The personal entry needs the user's own number, mobility, and a mobile identity name
            // for that number, the same name DualPersonaTask reads for command 1.
            if (!TextUtils.isEmpty(mobilityAlias) && callSettings.hasMobility() &&
                    !TextUtils.isEmpty(CallingModuleManager.getInstance().getMobileIdentityName(mobilityAlias))) {
                menuItemList.add(new MenuItem2(String.format(appContext.getString(R.string.dual_persona_personal),
                        mobilityAlias), 1));
            }

            menuItemList.add(new MenuItem2(appContext.getString(R.string.dual_persona_hidden_number), 2));
        }

        // The list and its adapter use the application context, while the dialog itself uses the
        // caller's context.
        MenuItemAdapter adapter = new MenuItemAdapter(appContext, menuItemList);
        ListView listView = new ListView(appContext);
        listView.setDivider(ContextCompat.getDrawable(appContext, R.color.Separators));
        listView.setDividerHeight(1);
        listView.setCacheColorHint(Branding.resolveColor(appContext, R.color.PrimaryBackground));
        listView.setAdapter(adapter);

        CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(context);
        builder.setCustomView(listView).setCancelable(true)
                .setCanceledOnTouchOutside(true);

        final CustomAlertDialog dialog = builder.create();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                // The VoIP entries switch the call to option 8 and replace all flags with 1
                // (voice) or 2 (video), clearing bit 0x1000. They then run DualPersonaTask with
                // command 0, so the line identity is set as for command 0 before dialing.
                int execute = adapter.getEntry(position).getCommand();
                if (execute == 1000) {
                    dialInfo.callOption = 8;
                    execute = 0;
                    dialInfo.callFlags = 1;
                } else if (execute == 1001) {
                    dialInfo.callOption = 8;
                    execute = 0;
                    dialInfo.callFlags = 2;
                }

                // Repeats placeCall's option test. With option -1 or 4 on the home screen, the
                // unavailable dialog appears and this menu closes without a call.
                if ((dialInfo.callOption != -1 && dialInfo.callOption != 4)
                        || !showCallOptionsIfNeeded(context, dialInfo)) {
                    new DualPersonaTask(context, dialInfo, execute).execute();
                    dialog.dismiss();
                } else {
                    dialog.dismiss();
                }
            }
        });
        dialog.show();
    }


        /**
         * Function will update based on configuration selected.
         * @param selectedConfig selected configuration
         */
    public void configureDualPersona(Context context, int selectedConfig) {
        // Applies a dual persona setting without dialing, because the task gets no DialInfo.
        new DualPersonaTask(context,null, selectedConfig).execute();
    }

    /**
     * Display a dialog for allowing user whether to call using service provider or not.
     */
    private void showDialConfirmation(final Activity activity, final String dialedNumber) {
        // Called from placeCall when NetworkStatus reports no connection. If isNetworkAvailable
        // also fails, only an alert is shown and nothing is dialed.
        if (!NetworkStatus.isNetworkAvailable(activity)) {
            IrisUtils.showAlertDialog(activity, activity.getString(R.string.cannot_call),
                    activity.getString(R.string.call_no_network),
                    activity.getString(R.string.ok), null, null);
        } else if (IrisUtils.isOttDeployment() &&
                !TextUtils.isEmpty(PreferenceUtil.getUserString("BroadworksPortalNumber", null))) {
            AppLogger.logDebug(TAG, "OTT Deployment");
            IrisUtils.showAlertDialog(activity, activity.getString(R.string.cellular_call),
                    activity.getString(R.string.ott_with_broadworks),
                    activity.getString(R.string.call),
                    activity.getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                AppLogger.logDebug(TAG, "OTT - Onclick of Call");
                                String phoneNumber = PreferenceUtil.getUserString("BroadworksPortalNumber", null);
                                if (!TextUtils.isEmpty(phoneNumber)) {
                                    DialManager.getInstance().callNativeDialer(activity, phoneNumber);
                                }
                            } else {
                                AppLogger.logDebug(TAG, "OTT - Onclick of Cancel");
                                // Cancelling only closes the alert; nothing is dialed.
                                dialog.dismiss();
                            }
                        }
                    });
        } else {
            // Without a portal number, or outside OTT deployments, confirming dials the target
            // number through the native dialer when it is non-empty.
            AppLogger.logDebug(TAG, "MNO Deployment");
            IrisUtils.showAlertDialog(activity, activity.getString(R.string.personal_cellular_call),
                    activity.getString(R.string.ott_with_out_broadworks),
                    activity.getString(R.string.call),
                    activity.getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                AppLogger.logDebug(TAG, "MNO-Onclick of Call");
                                if (!TextUtils.isEmpty(dialedNumber)) {
                                    DialManager.getInstance().callNativeDialer(activity, dialedNumber);
                                }
                            } else {
                                AppLogger.logDebug(TAG, "MNO-Onclick of Cancel");
                                dialog.dismiss();
                            }
                        }
                    });
        }
    }
}
