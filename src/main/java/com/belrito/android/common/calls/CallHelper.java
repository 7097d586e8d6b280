/*
 * Routes outgoing call requests from an activity to one of several dialing paths: VoIP or video
 * over SIP, a native cellular call, call-through, or server-initiated call-back. Public entry
 * points wrap the target in a PhoneNumber and pass an integer option to makeVoiceCall, taken from
 * the caller or from CallSettings (0 call-through, 1 call-back, 2 mobile, 3 VoIP, 4 ask, 5 video,
 * as the dispatch switch and ask menu map them). Before dispatching, makeVoiceCall checks the FAC
 * redirect, then the dual-persona prompt, then shouldMakeCall, which validates the number and
 * screens emergency numbers. Network work runs in AsyncTasks that share one progress-dialog field:
 * each task shows it in onPreExecute and dismisses it in onPostExecute. The ask and persona menus
 * continue the call from their click handlers once the user picks an entry.
 */
package com.belrito.android.common.calls;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.LocaleList;
import android.support.v4.content.ContextCompat;
import android.telephony.PhoneNumberUtils;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.belrito.android.common.activity.MenuItem2;
import com.belrito.android.common.activity.CustomAlertDialog;
import com.belrito.android.common.activity.DialogActivity;
import com.belrito.android.common.activity.MenuItemAdapter;
import com.belrito.android.common.activity.view.CallEditText;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.config.AppPreferences;
import com.belrito.android.common.config.LocalizedNumber;
import com.belrito.android.common.connection.Call911Manager;
import com.belrito.android.common.util.DeviceUtils;
import com.belrito.android.common.sip.SipCallManager;
import com.belrito.android.helper.AppUtils;
import com.belrito.android.helper.IntentFactory;
import com.belrito.android.helper.JidUtils;
import com.belrito.android.log.AppLogger;
import com.belrito.android.log.ToastUtils;
import com.belrito.android.xsilibrary.conference.ConferenceNumber;
import com.belrito.android.xsilibrary.core.CallForwardNoAnswer;
import com.belrito.android.xsilibrary.core.CallSettings2;
import com.belrito.android.xsilibrary.core.MobilityNumber;
import com.belrito.android.xsilibrary.XsiClient;
import com.belrito.android.xsilibrary.exception.XsiException;

import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Pattern;

import com.ikusicloud.SmartParrot.R;

/**
 * Holds one host activity, which supplies every string, dialog, toast and dialer intent used here,
 * plus the progress dialog that the background tasks share.
 */
public class CallHelper {

    public static final String TAG = CallHelper.class.getSimpleName();

    /**
     * Menu command ids used only by the test-call chooser; its click handler switches on these,
     * not on the 0–5 option codes that the other menus carry.
     */
    public static final int CONTACT_COMMAND_CALL = 1000;
    public static final int CONTACT_COMMAND_VIDEO_CALL = 1012;

    /**
     * Used directly by most methods; the dialog builders first call isActivityFinishing, which
     * also treats a null activity as finishing.
     */
    private Activity activity;
    /**
     * One field serves every task; each showProgressDialog call replaces the reference, so
     * dismissProgressDialog closes only the most recently shown dialog.
     */
    private ProgressDialog dialog;

    public CallHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * Leaves the option to the user's configured outgoing setting, which the private two-argument
     * overload reads at call time.
     */
    public void makeVoiceCall(String number) {
        makeVoiceCall(new PhoneNumber(number, null /* conferenceNumber */, false), false);
    }

    /**
     * Forces option 4, so the ask menu opens whatever the configured default is.
     */
    public void makeVoiceCallAsk(String number) {
        makeVoiceCall(new PhoneNumber(number, null /* conferenceNumber */, false), 4, false);
    }

    /**
     * Keeps the conference data so the call-through, mobile and call-back paths can swap the
     * dialed number for the conference's vCard or call-back number.
     */
    public void makeVoiceCall(String number, ConferenceNumber conferenceData) {
        makeVoiceCall(new PhoneNumber(number, conferenceData, false), false);
    }

    /**
     * Option 3 with the bypass flag set, so shouldMakeCall returns true for an emergency number
     * instead of sending it down the emergency handling chain.
     */
    public void makeVoIPCallBypassEmergencyCheck(String number) {
        makeVoiceCall(new PhoneNumber(number, null /* conferenceNumber */, false), 3, true);
    }

    /**
     * VoIP with emergency screening still applied by shouldMakeCall.
     */
    public void makeVoIPCall(String number) {
        makeVoiceCall(new PhoneNumber(number, null /* conferenceNumber */, false), 3, false);
    }

    public void makeVoIPCall(String number, ConferenceNumber conferenceData) {
        makeVoiceCall(new PhoneNumber(number, conferenceData, false), 3, false);

    }

    /**
     * Goes straight to the ask menu and skips the FAC redirect and shouldMakeCall; forcing the
     * video entry only adds it when VoIP is available and video is enabled.
     */
    public void makeAudioOrVideoCall(String number, ConferenceNumber conferenceData) {
        handleAsk(new PhoneNumber(number, conferenceData, false), true);
    }

    /**
     * URL entry point: isURL is true, so the ask menu never offers call-through or mobile. The
     * switch handles only options 1, 3 and 5 directly; any other default, including 0, 2 and 4,
     * falls to the ask menu, which is how URLs avoid the native paths.
     */
    public void makeVoiceCallToURL(String url, ConferenceNumber conferenceData) {
        PhoneNumber phoneNumber = new PhoneNumber(url, conferenceData, true);
        // Computed before the FAC check, so a FAC URL dialed during a native call is started as
        // video when video is the configured default.
        boolean isVideo = CallSettings.getInstance().getOutgoingCallOption() == 5;
        if (handleFACWhileInMobileCall(phoneNumber, isVideo)) {
            // do nothing.
            // Code in handleFACWhileInMobileCall will handle case.
            return;
        }
        if (shouldMakeCall(phoneNumber, false /* bypassEmergencyCheck */)) {
            int optionType = CallSettings.getInstance().getOutgoingCallOption();
            switch (optionType) {
                default:
                    handleAsk(phoneNumber, false);
                    break;
                case 1:
                    handleCallBack(phoneNumber);
                    break;
                case 3:
                    handleVoIP(phoneNumber);
                    break;
                case 5:
                    makeVideoCall(phoneNumber);
                    break;
            }
        }
    }

    /**
     * Honours the requested option only when getAvalableCallOptions lists it for this number. For
     * example, option 2 on a device without phone capability is not listed, so the ask menu (4)
     * opens instead. Option 4 is never in that list, so passing 4 also lands in the else branch
     * with the same result.
     */
    public void makeUrlSchemeCall(String phoneNumber, int option)
    {
        PhoneNumber phoneNo = new PhoneNumber(phoneNumber, null /* conferenceNumber */, false);
        ArrayList<Integer> callOptions = getAvalableCallOptions(phoneNo);
        if (callOptions.contains(option)) {
            if (option == 5) {
                makeVideoCall(phoneNo);
            } else {
                makeVoiceCall(phoneNo, option, false);
            }
        } else {
            makeVoiceCall(phoneNo, 4, false);
        }
    }

    /**
     * Nothing happens when the controller has no call-pull FAC; otherwise the option comes from
     * getCallOptionForCallPullRetrieve.
     */
    public void handleCallPull()
    {
        String callPullFac = CallController.getInstance().getFacCallPull();
        if (!TextUtils.isEmpty(callPullFac)) {
            makeVoiceCall(new PhoneNumber(callPullFac, null /* conferenceData */, false), getCallOptionForCallPullRetrieve(), false);
        }
    }

    /**
     * Call park always uses VoIP (option 3), whatever the configured default.
     */
    public void handleCallPark()
    {
        String callParkFac = CallController.getInstance().getFacCallPark();
        if (!TextUtils.isEmpty(callParkFac)) {
            makeVoiceCall(new PhoneNumber(callParkFac, null /* conferenceData */, false), 3, false);
        }
    }

    /**
     * Same option rule as call pull: a mobile default is turned into the ask menu.
     */
    public void handleCallParkRetrieve()
    {
        String callParkRetrieveFac = CallController.getInstance().getFacCallRetrieve();
        if (!TextUtils.isEmpty(callParkRetrieveFac)) {
            makeVoiceCall(new PhoneNumber(callParkRetrieveFac, null /* conferenceData */, false), getCallOptionForCallPullRetrieve(), false);
        }
    }

    /**
     * Silently does nothing when mobile capabilities are missing; no toast is shown.
     */
    public void makeMobileCall(String phoneNo) {
        if (hasMobileCapabilities()) {
            makeVoiceCall(new PhoneNumber(phoneNo, null /* conferenceData */, false), 2, false);
        }
    }

    /**
     * With video enabled the user picks voice or video from a chooser; otherwise a voice test call
     * starts at once.
     */
    public void handleTestCall() {
        if (CallController.getInstance().isVideoEnabled()) {
            showTestCallTypeChooser();
        } else {
            handleTestCall(false);
        }
    }

    /**
     * A null activity counts as finishing, so the dialog builders return early instead of building
     * on it.
     */
    private boolean isActivityFinishing() {
        return activity == null || activity.isFinishing();
    }

    /**
     * Two-entry menu whose commands map to handleTestCall(false) for voice and
     * handleTestCall(true) for video.
     */
    private void showTestCallTypeChooser() {
        if (isActivityFinishing()) {
            return;
        }

        final ArrayList<MenuItem2> menuItems = new ArrayList<MenuItem2>();
        menuItems.add(new MenuItem2(activity.getString(R.string.contextmenu_voicecall), CONTACT_COMMAND_CALL));
        menuItems.add(new MenuItem2(activity.getString(R.string.contextmenu_videocall), CONTACT_COMMAND_VIDEO_CALL, true));
        final MenuItemAdapter adapter = new MenuItemAdapter(activity, menuItems);

        final ListView list = new ListView(activity);
        list.setDivider(ContextCompat.getDrawable(activity, R.color.CallSeparators));
        list.setDividerHeight(1);
        list.setCacheColorHint(ContextCompat.getColor(activity, R.color.CallContentBackground));
        list.setAdapter(adapter);

        final CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(activity);
        builder.setCustomView(list).setCancelable(true).setCanceledOnTouchOutside(true);

        final CustomAlertDialog dialog = builder.create();
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(@SuppressWarnings("rawtypes") AdapterView parent, View v, int position, long id) {
                // The adapter entry carries the command, so the switch does not depend on the
                // position of the items in the list.
                int action = adapter.getEntry(position).getCommand();
                switch (action) {
                    case CONTACT_COMMAND_CALL:
                        handleTestCall(false);
                        break;
                    case CONTACT_COMMAND_VIDEO_CALL:
                        handleTestCall(true);
                        break;
                }
                // Dismisses after dispatching; a command outside the two cases still closes the
                // dialog.
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Requires SIP to be connected at tap time. The echo call then goes through makeEchoCall,
     * which skips shouldMakeCall, the FAC redirect and the dual-persona prompt.
     */
    private void handleTestCall(boolean videoCall) {
        if (CallController.getInstance().isSipConnected()) {
            String number = getTestNumber();
            int optionType = videoCall ? 5 : 3;
            makeEchoCall(number, optionType);
        } else {
            Toast.makeText(this.activity, R.string.connectionlost, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns the first configured test number whose language matches the device locales, in
     * locale priority order. For example, with locales [fr-FR, en-US] and numbers tagged [en, fr],
     * the fr number wins because the outer loop runs over locales. With no match it falls back to
     * the first number, or to "" when the list is empty.
     */
    private String getTestNumber() {
        ArrayList<LocalizedNumber> numbers = CallController.getInstance().getUCConfiguration().getTestNumbers();
        // LocaleList and getLocales need API 24 (N); older releases expose only the single locale
        // field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            LocaleList localeList = CallController.getInstance().getContext().getResources().getConfiguration().getLocales();
            for (int i = 0; i < localeList.size(); i++) {
                Locale locale = localeList.get(i);
                for (LocalizedNumber localizedNumber : numbers) {
                    if (isLocaleMatch(localizedNumber, locale)) {
                        return localizedNumber.getNumber();
                    }
                }
            }
        } else {
            Locale locale = CallController.getInstance().getContext().getResources().getConfiguration().locale;
            for (LocalizedNumber localizedNumber : numbers) {
                if (isLocaleMatch(localizedNumber, locale)) {
                    return localizedNumber.getNumber();
                }
            }
        }

        return numbers.isEmpty() ? "" : numbers.get(0).getNumber();
    }

    /**
     * Compares language codes only, so a number tagged "en" matches both en-GB and en-US. Passing
     * the tag through new Locale applies the same normalisation that Locale.getLanguage gives the
     * device locale. Any exception, such as a null tag making the Locale constructor throw, counts
     * as no match.
     */
    private boolean isLocaleMatch(LocalizedNumber localizedNumber, Locale locale) {
        boolean match = false;
        try {
            match = new Locale(localizedNumber.getLanguage()).getLanguage().equals(locale.getLanguage());
        } catch (Exception ex) {}
        return match;
    }

    /**
     * Reads the configured outgoing option at call time, so a settings change applies to the next
     * call.
     */
    private void makeVoiceCall(final PhoneNumber phoneNumber, boolean bypassEmergencyCheck) {
        int optionType = CallSettings.getInstance().getOutgoingCallOption();
        makeVoiceCall(phoneNumber, optionType, bypassEmergencyCheck);
    }

    /**
     * Central dispatcher. The order matters: the FAC redirect during a native call comes first,
     * then the dual-persona prompt for options 0 and 2, then shouldMakeCall, and only then the
     * switch on the option.
     */
    private void makeVoiceCall(final PhoneNumber phoneNumber, int optionType, boolean bypassEmergencyCheck) {
        // Only option 5 makes the FAC redirect start a video call.
        boolean isVideo = optionType == 5;
        if (handleFACWhileInMobileCall(phoneNumber, isVideo)) {
            // do nothing.
            // Code in handleFACWhileInMobileCall will handle case.
            return;
        }

        final CallController callController = CallController.getInstance();
        // Dual persona applies only to mobile (2) and call-through (0), and only when the
        // configuration enables persona management.
        final boolean canPerformDualPersona = callController.getUCConfiguration().isBroadworksMobilityPersonaManagementEnabled() &&
                (optionType == 2 || optionType == 0);
        if (canPerformDualPersona) {
            // Check if Personal device is configured in Settings first
            String ownNumber = CallSettings.getInstance().getOwnPhoneNumber();
            // A missing own number shows a toast but does not return, so the call continues
            // without the persona prompt.
            if (TextUtils.isEmpty(ownNumber)) {
                Toast.makeText(activity, activity.getString(R.string.please_configure_my_telephone_number_to_use), Toast.LENGTH_LONG).show();
            } else if (AppPreferences.getPersonaManagement() == 3) {
                showDualPersonaAskDialog(phoneNumber, optionType);
                return;
            }
        }

        if (shouldMakeCall(phoneNumber, bypassEmergencyCheck)) {
            // An option outside 0–5 passes shouldMakeCall but places no call.
            switch (optionType) {
                case 4:
                    handleAsk(phoneNumber, false);
                    break;
                case 0:
                    handleCallThrough(phoneNumber);
                    break;
                case 1:
                    handleCallBack(phoneNumber);
                    break;
                case 2:
                    handleMobile(phoneNumber);
                    break;
                case 3:
                    handleVoIP(phoneNumber);
                    break;
                case 5:
                    makeVideoCall(phoneNumber);
                    break;
            }
        }
    }

    /**
     * Flags the next VoIP call as an echo call before starting it; only options 3 and 5 dial, and
     * any other option does nothing.
     */
    private void makeEchoCall(String testNumber, int optionType) {
        PhoneNumber phoneNumber = new PhoneNumber(testNumber, null, false);
        switch (optionType) {
            case 3:
                CallController.getInstance().getVoipManager().setNextCallIsEcho();
                handleVoIP(phoneNumber);
                break;
            case 5:
                CallController.getInstance().getVoipManager().setNextCallIsEcho();
                makeVideoCall(phoneNumber);
                break;
        }
    }

    /**
     * Returns true when it has taken over the call: SIP is active and connected, VoIP is shown, a
     * native call is in progress and the number is a FAC. Callers must stop on true. A voice FAC
     * goes through handleVoIP and its permission and network checks, while a video FAC starts
     * VoIPCallStartTask directly.
     */
    private boolean handleFACWhileInMobileCall(PhoneNumber phoneNumber, boolean isVideo) {
        CallController callController = CallController.getInstance();
        boolean conferenceOnCall = callController.isSipActive() && callController.isSipConnected() &&
                callController.getUCConfiguration().isVoipShown();
        if (conferenceOnCall && callController.isNativeCallInProgress() && isFACNumber(phoneNumber.number)) {
            // A FAC number dialed during a native call is sent over VoIP.
            if (isVideo) {
                new VoIPCallStartTask(true, phoneNumber, isFACNumber(phoneNumber.number)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                handleVoIP(phoneNumber);
            }
            return true;
        }
        return false;
    }

    /**
     * For example "*72" and "#31#" are FACs, while "5551000", "+15551000", "" and null are not.
     */
    public static boolean isFACNumber(String number) {
        return !TextUtils.isEmpty(number) && (number.startsWith("#") || number.startsWith("*"));
    }

    /**
     * Goes through the public makeVoiceCall, so the configured default option applies; an empty
     * voicemail number does nothing.
     */
    public void makeVoicemailCall() {
        String voicemailNumber = CallController.getInstance().getUCConfiguration().getVoicemailCenterNumber();
        if (!TextUtils.isEmpty(voicemailNumber)) {
            makeVoiceCall(voicemailNumber);
        }
    }

    public void makeVideoCall(String number) {
        makeVideoCall(new PhoneNumber(number, null /* conferenceData */, false));
    }

    public void makeVideoCall(String number, ConferenceNumber conferenceData) {
        makeVideoCall(new PhoneNumber(number, conferenceData, false));
    }

    /**
     * Three outcomes: a toast when video permissions are missing, a toast when the current network
     * does not allow VoIP, or, once the FAC redirect and shouldMakeCall pass, a video
     * VoIPCallStartTask.
     */
    private void makeVideoCall(final PhoneNumber phoneNumber) {
        if (!DeviceUtils.hasVideoPermissions()) {
            String permissions = activity.getString(R.string.permission_group_camera) +
                    ", " + activity.getString(R.string.permission_group_audio);
            ToastUtils.showToast(activity, String.format(activity.getString(R.string.permission_error), permissions));
        } else if (CallController.getInstance().isVoipOnCellularAndEnabledOrOnWiFI()) {
            // The FAC check runs here too because the public video entry points reach this method
            // without going through makeVoiceCall.
            if (!handleFACWhileInMobileCall(phoneNumber, true /* isVideo */) && shouldMakeCall(phoneNumber, false /* bypassEmergencyCheck */)) {
                new VoIPCallStartTask(true, phoneNumber, isFACNumber(phoneNumber.number)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } else {
            ToastUtils.showToast(activity, activity.getString(R.string.voip_over_celluar_disabled));
        }
    }

    /**
     * A mobile default (2) becomes ask (4) for pull and retrieve; for example, a default of 3
     * stays 3 and a default of 2 opens the menu.
     */
    private int getCallOptionForCallPullRetrieve()
    {
        int optionForCallPull = CallSettings.getInstance().getOutgoingCallOption();
        if (optionForCallPull == 2) {
            optionForCallPull = 4;
        }
        return optionForCallPull;
    }

    /**
     * Returns true only when the caller may dial now. In every other branch it has already shown a
     * toast, started another path or opened the emergency dialog itself, and it returns false, so
     * the caller must not dial.
     */
    private boolean shouldMakeCall(PhoneNumber phoneNumber, boolean bypassEmergencyCheck) {
        CallController callController = CallController.getInstance();
        String number = phoneNumber.number;
        // Rejects both an empty number and the localized "unknown" label, matched without regard
        // to case.
        if (TextUtils.isEmpty(number) || number.equalsIgnoreCase(activity.getString(R.string.call_unknown))) {
            ToastUtils.showToast(activity, activity.getString(R.string.please_enter_number));
            return false;
        } else {
            // During a native call it proceeds only when the Xsi call manager reports a call, and
            // emergency screening is not applied in this branch.
            if (callController.isNativeCallInProgress()) {
                if (callController.getXsiCallManager().hasCall()) {
                    return true;
                } else {
                    ToastUtils.showToast(activity, activity.getString(R.string.maximum_number_of_calls_reached));
                }
            } else if (!callController.getSipCallManager().hasAtLeastTwoCalls()) {
                // Emergency numbers are tried in this order: the VoIP-only sequence, native
                // emergency capability, the CS-first sequence, and finally the configured dialing
                // behaviour.
                if (!callController.getUCConfiguration().isEmergencyNumber(number) || bypassEmergencyCheck) {
                    // Number is not an emergency number.
                    return true;
                } else if(callController.getUCConfiguration().isVoipOnlyEmergencyDialSequence()) {
                    // Emergency number placed as a regular VoIP call.
                    tryToMakeVoIPCall(phoneNumber);
                } else if(callController.canCallEmergencyNumbers()) {
                    // Calling emergency call with native call; set it in a dialer
                    Call911Manager.prepopulateNativeDialer(activity, number);
                } else if (callController.getUCConfiguration().isCsFirstEmergencyDialSequence()) {
                    // if call emergency number using sip call
                    tryToMakeVoIPCall(phoneNumber);
                } else {
                    // Determining what to do with an emergency number.
                    final String DIALING_BEHAVIOR = callController.getUCConfiguration().getDialingBehavior();
                    // Only the exact value "native-dialer" pre-fills the system dialer; any other
                    // value, including null, opens the emergency warning dialog.
                    if ("native-dialer".equals(DIALING_BEHAVIOR)) {
                        // Native dialer should be opened
                        Call911Manager.prepopulateNativeDialer(activity, number);
                    } else {
                        // Displaying emergency call warning dialog.
                        Intent intent = new Intent(activity, DialogActivity.class);
                        // The dialog type and action are passed to DialogActivity as plain string
                        // literals.
                        intent.putExtra("com.belrito.android.common.activity.EXTRA_DIALOG_TYPE", "EMERGENCY_DIALOG");
                        intent.setAction("com.belrito.android.common.activity.ACTION_SHOW_ALERT_DIALOG");
                        activity.startActivity(intent);
                    }
                }
            } else {
                ToastUtils.showToast(activity, activity.getString(R.string.maximum_number_of_calls_reached));
            }
            // Reached by every branch that did not return true, including those that started an
            // emergency path themselves.
            return false;
        }
    }

    /**
     * Used for emergency numbers; it needs a connected SIP registration now and does not run
     * shouldMakeCall again.
     */
    private void tryToMakeVoIPCall(final PhoneNumber phoneNumber) {
        CallController callController = CallController.getInstance();
        if (callController.isSipConnected()) {
            handleVoIP(phoneNumber);
        } else {
            Toast.makeText(this.activity, R.string.connectionlost, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Does not dismiss an earlier dialog before replacing the field; when the activity is
     * finishing nothing is shown and the field keeps its previous value.
     */
    private void showProgressDialog(int resourceId) {
        if (isActivityFinishing()) {
            return;
        }
        dialog = new ProgressDialog(activity);
        dialog.setMessage(activity.getString(resourceId));
        dialog.show();
    }

    /**
     * Does nothing when no dialog was created or it is already gone.
     */
    private void dismissProgressDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Collects the caller's own number for call-through when none is stored, then starts
     * CallThroughTask with it.
     */
    private void createOwnNumberDialog(final String calledParty) {
        if (isActivityFinishing()) {
            return;
        }

        final CallEditText input = new CallEditText(activity);
        input.setInputType(InputType.TYPE_CLASS_PHONE);
        input.setHint(R.string.phonenumber);

        final LinearLayout content = new LinearLayout(activity);
        LinearLayout.LayoutParams inputParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        final int VIEW_OFFSET = AppUtils.getDimensionOffset(activity, R.dimen.viewOffsetMedium);
        content.setPadding(0, VIEW_OFFSET, 0, VIEW_OFFSET);
        content.addView(input, inputParams);

        final CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(activity);
        builder.setTitle(R.string.text_please_input_number).setCustomView(content)
                .setCancelable(true)
                .setPositiveButton(R.string.text_call, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String callingParty = input.getText().toString();
                        if (!TextUtils.isEmpty(callingParty)) {
                            // A leading 1 gets a plus, so "15551234567" becomes "+15551234567";
                            // numbers that start with any other character are left as typed.
                            // handleCallThrough applies the same rule.
                            if (callingParty.charAt(0) == '1') {
                                callingParty = '+' + callingParty;
                            }

                            // The typed number is saved as the own number only when the
                            // configuration shows that setting; otherwise it is used for this call
                            // only.
                            if (CallController.getInstance().getUCConfiguration().isMyTelephoneNumberShown()) {
                                // Use as personal number only when setting is enabled
                                CallSettings.getInstance().setOwnPhoneNumber(callingParty);
                            }

                            // With empty input no task starts, but the keyboard is still hidden.
                            new CallThroughTask(callingParty, calledParty).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }

                        AppUtils.hideKeyboard(activity, input);
                    }
                });
        builder.create().show();
    }

    /**
     * Builds the menu from the same availability predicates as getAvalableCallOptions. A selection
     * re-enters makeVoiceCall with the chosen option, so the FAC redirect, the dual-persona prompt
     * and shouldMakeCall all run again for that choice.
     */
    private void handleAsk(final PhoneNumber phoneNumber, boolean forceVideoCallOption) {
        if (isActivityFinishing()) {
            return;
        }

        final ArrayList<MenuItem2> menuItems = new ArrayList<MenuItem2>();
        CallSettings callSettings = CallSettings.getInstance();
        if (isVoIPCallOptionAvailable()) {
            menuItems.add(new MenuItem2(activity.getString(R.string.callsettings_broadworks_option_voip), 3));
            if (CallController.getInstance().isVideoEnabled()) {
                String voicemailNumber = CallController.getInstance().getUCConfiguration().getVoicemailCenterNumber();
                // Because && binds tighter than ||, the video entry appears when the number equals
                // the voicemail number or when video is forced. For example, with voicemail
                // "8000", dialing "8000" shows it, while "5551000" shows it only when forced.
                if (!TextUtils.isEmpty(voicemailNumber) && voicemailNumber.equals(phoneNumber.number) || forceVideoCallOption) {
                    menuItems.add(new MenuItem2(activity.getString(R.string.contextmenu_videocall), 5));
                }
            }
        }

        if (isCallBackCallOptionAvailable(callSettings)) {
            menuItems.add(new MenuItem2(activity.getString(R.string.callsettings_broadworks_option_call_back), 1));
        }

        if (isCallThroughCallOptionAvailable(phoneNumber, callSettings)) {
            menuItems.add(new MenuItem2(activity.getString(R.string.callsettings_broadworks_option_call_through), 0));
        }

        if (isMobileCallOptionAvailable(phoneNumber)) {
            menuItems.add(new MenuItem2(activity.getString(R.string.callsettings_broadworks_option_mobile), 2));
        }

        // With no option available the user gets a toast and no dialog is shown.
        if (menuItems.isEmpty()) {
            ToastUtils.showToast(activity, activity.getString(R.string.no_calling_options_available));
            return;
        }

        final MenuItemAdapter adapter = new MenuItemAdapter(activity, menuItems);

        final ListView list = new ListView(activity);
        list.setDivider(ContextCompat.getDrawable(activity, R.color.CallSeparators));
        list.setDividerHeight(1);
        list.setCacheColorHint(ContextCompat.getColor(activity, R.color.CallContentBackground));
        list.setAdapter(adapter);

        final CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(activity);
        builder.setTitle(R.string.callsettings_broadworks_dialing_service_title).setCustomView(list).setCancelable(true).setCanceledOnTouchOutside(true);

        final CustomAlertDialog dialog = builder.create();
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(@SuppressWarnings("rawtypes") AdapterView parent, View v, int position, long id) {
                // Dismisses through the controller to match showDialogWithProximityChange below,
                // before the chosen call starts.
                CallController.getInstance().dismissDialogWithProximityChange(dialog);
                int optionType = adapter.getEntry(position).getCommand();
                makeVoiceCall(phoneNumber, optionType, false);
            }
        });

        // Cancelling uses the same controller dismissal as a selection, so every show through the
        // controller is paired with a dismiss.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                CallController.getInstance().dismissDialogWithProximityChange(dialogInterface);
            }
        });

        CallController.getInstance().showDialogWithProximityChange(dialog);
    }

    /**
     * Mirrors handleAsk, except that video (5) is listed whenever video is enabled, with no
     * voicemail condition. Option 4 is never included.
     */
    private ArrayList<Integer> getAvalableCallOptions(final PhoneNumber phoneNumber)
    {
        ArrayList<Integer> availableCallOption = new ArrayList<Integer>();
        CallSettings callSettings = CallSettings.getInstance();
        if (isVoIPCallOptionAvailable()) {
            availableCallOption.add(3);
            if (CallController.getInstance().isVideoEnabled()) {
                availableCallOption.add(5);
            }
        }

        if (isCallBackCallOptionAvailable(callSettings)) {
            availableCallOption.add(1);
        }

        if (isCallThroughCallOptionAvailable(phoneNumber, callSettings)) {
            availableCallOption.add(0);
        }

        if (isMobileCallOptionAvailable(phoneNumber)) {
            availableCallOption.add(2);
        }

        return availableCallOption;
    }

    /**
     * VoIP needs permissions, an active SIP stack, no native call, no call on the Xsi call
     * manager, and the configuration showing VoIP.
     */
    private boolean isVoIPCallOptionAvailable() {
        CallController callController = CallController.getInstance();
        return DeviceUtils.hasVoipPermissions() && callController.isSipActive() &&
                !callController.isNativeCallInProgress() && !callController.getXsiCallManager().hasCall() && callController.getUCConfiguration().isVoipShown();
    }

    /**
     * Call-through is never offered for URL targets, and it also needs call permissions, settings
     * support and configuration visibility.
     */
    private boolean isCallThroughCallOptionAvailable(PhoneNumber phoneNumber, CallSettings callSettings) {
        CallController callController = CallController.getInstance();
        return DeviceUtils.hasCallPermissions() && callSettings.canCallThrough() && callController.getUCConfiguration().isCallThroughShown() && !phoneNumber.isURL;
    }

    /**
     * Call-back checks only settings and configuration visibility; no device permission is needed,
     * because the call is requested from the server.
     */
    private boolean isCallBackCallOptionAvailable(CallSettings callSettings) {
        CallController callController = CallController.getInstance();
        return callSettings.canCallBack() && callController.getUCConfiguration().isCallBackShown();
    }

    /**
     * Excluded for FACs, URLs and while the Xsi call manager holds a call, on top of the basic
     * mobile capability checks.
     */
    private boolean isMobileCallOptionAvailable(PhoneNumber phoneNumber) {
        CallController callController = CallController.getInstance();
        return hasMobileCapabilities() &&
                !callController.getXsiCallManager().hasCall() &&
                !isFACNumber(phoneNumber.number) && callController.getUCConfiguration().isMobileShown() && !phoneNumber.isURL;
    }

    /**
     * All three conditions are required; the same check also gates makeMobileCall.
     */
    private boolean hasMobileCapabilities() {
        CallController callController = CallController.getInstance();
        return DeviceUtils.hasCallPermissions() && AppUtils.isPhoneCapable(activity) && callController.getUCConfiguration().isCallsCircuitSwitchedEnabled();
    }

    /**
     * Resolves the called party, including any conference substitution, then either starts
     * CallThroughTask with the stored own number or asks the user for one.
     */
    private void handleCallThrough(final PhoneNumber phoneNumber) {
        if (!DeviceUtils.hasCallPermissions()) {
            ToastUtils.showToast(activity, String.format(activity.getString(R.string.permission_error), activity.getString(R.string.permission_group_calls)));
            return;
        }

        String ownPhoneNumber = CallSettings.getInstance().getOwnPhoneNumber();
        String calledParty = phoneNumber.number;
        if (TextUtils.isEmpty(calledParty)) {
            ToastUtils.showToast(activity, activity.getString(R.string.call_establish_failure));
            return;
        }

        ConferenceNumber conferenceData = phoneNumber.conferenceData;
        // A number that matches its conference is replaced by the conference vCard number, which
        // is built once if it is still empty, and then ends with #. For example "5551000,123"
        // becomes "5551000,123#"; a # anywhere in it leaves the string unchanged.
        if (null != conferenceData && conferenceData.matchesConferenceNumber(calledParty)) {
            // Fetching a phone number associated with conference.
            calledParty = conferenceData.getVCardNumber();
            if (TextUtils.isEmpty(calledParty)) {
                conferenceData.buildVCardNumber();
                calledParty = conferenceData.getVCardNumber();
            }

            if (!calledParty.contains("#")) {
                // Terminating with #
                calledParty += "#";
            }
        }

        // stripSeparators keeps only dialable characters (digits, +, *, #, N and the pause/wait
        // marks , and ;), so "(555) 123-4567" becomes "5551234567".
        calledParty = PhoneNumberUtils.stripSeparators(AppUtils.getUserPart(calledParty));
        if (!TextUtils.isEmpty(ownPhoneNumber)) {
            ownPhoneNumber = PhoneNumberUtils.stripSeparators(ownPhoneNumber);
            // Same leading-1 rule as the own-number dialog: "15551234567" becomes "+15551234567".
            if (ownPhoneNumber.charAt(0) == '1') {
                ownPhoneNumber = '+' + ownPhoneNumber;
            }

            new CallThroughTask(ownPhoneNumber, calledParty).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            createOwnNumberDialog(calledParty);
        }
    }

    /**
     * Three outcomes: a permission toast that names the camera and audio groups, a network-policy
     * toast followed by the ask menu so the user can pick another method, or a voice
     * VoIPCallStartTask.
     */
    private void handleVoIP(final PhoneNumber phoneNumber) {
        if (!DeviceUtils.hasVoipPermissions()) {
            String permissions = activity.getString(R.string.permission_group_camera) +
                    ", " + activity.getString(R.string.permission_group_audio);
            ToastUtils.showToast(activity, String.format(activity.getString(R.string.permission_error), permissions));
        } else if (CallController.getInstance().isVoipOnCellularAndEnabledOrOnWiFI()) {
            new VoIPCallStartTask(false, phoneNumber, isFACNumber(phoneNumber.number)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            ToastUtils.showToast(activity, activity.getString(R.string.voip_over_celluar_disabled));
            handleAsk(phoneNumber, false);
        }
    }

    /**
     * Shows progress, checks SIP readiness in the background, and hands the actual dialing to a
     * separate thread. The result reflects readiness only, so the progress dialog closes before
     * makeCall has necessarily run.
     */
    private class VoIPCallStartTask extends AsyncTask<Void, Void, Boolean> {
        private PhoneNumber phoneNumber;
        private boolean isVideo;
        private boolean isFAC;

        public VoIPCallStartTask(boolean isVideo, PhoneNumber phoneNumber, boolean isFAC) {
            this.phoneNumber = phoneNumber;
            this.isVideo = isVideo;
            this.isFAC = isFAC;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            AppLogger.logDebug(TAG, "VoIPCallStartTask::onPreExecute");

            showProgressDialog(R.string.please_wait);
        }

        @Override
        protected Boolean doInBackground(Void... arg0) {
            AppLogger.logDebug(TAG, "VoIPCallStartTask::doInBackground");

            // Either a connected SIP registration or registration-less readiness is enough to
            // attempt the call.
            boolean isSipConnected = CallController.getInstance().isSipConnected();
            boolean isRegLessReady = CallController.getInstance().isRegLessReady();

            if (isSipConnected || isRegLessReady) {
                // The plain thread does the parsing, the conference lookup and makeCall;
                // doInBackground returns without waiting for it.
                Thread outgoingCallThread = new Thread("OnOutgoingCallThread") {
                    public void run() {
                        AppLogger.logDebug(TAG, "VoIPCallStartTask in OnOutgoingCallThread");
                        SipCallManager sipCallManager = CallController.getInstance().getSipCallManager();
                        String originalNumber = phoneNumber.number;
                        // Test-number detection uses the original string, before any separator
                        // rewriting.
                        boolean testCall = sipCallManager.isTestNumber(originalNumber);
                        String remote = originalNumber;
                        ConferenceNumber conferenceData = phoneNumber.conferenceData;
                        // A number that matches its own conference data is dialed unchanged with
                        // an empty DTMF list.
                        if (null != conferenceData && conferenceData.matchesConferenceNumber(remote)) {
                            sipCallManager.makeCall(isVideo, remote, isFAC, new ArrayList<String>(), testCall, originalNumber);
                            return;
                        } else {
                            // Commas and semicolons both separate the parts. For example
                            // "5551000,123#;4567#" splits into ["5551000", "123#", "4567#"],
                            // giving number "5551000", confid "123" and pin "4567".
                            remote = remote.replace(",", ";");
                            String[] numberWaitingParts = remote.split(";");
                            // split drops trailing empty strings, so input made only of
                            // separators, such as ";;", yields an empty array and ends here with a
                            // failure toast.
                            if (numberWaitingParts.length < 1) {
                                ToastUtils.showToast(activity, activity.getString(R.string.call_establish_failure));
                                return;
                            }

                            String number = numberWaitingParts[0];
                            String confid = null;
                            if (numberWaitingParts.length > 1) {
                                // Extracting conference id
                                confid = numberWaitingParts[1];
                                if (!TextUtils.isEmpty(confid) && confid.endsWith("#")) {
                                    // Removing # to avoid sending it to BW,
                                    // Will be sent within DTMF sequence.
                                    confid = confid.substring(0, confid.length() - 1);
                                }
                            }

                            String pin = null;
                            if (numberWaitingParts.length > 2) {
                                // Extracting conference pin
                                pin = numberWaitingParts[2];
                                if (!TextUtils.isEmpty(pin) && pin.endsWith("#")) {
                                    // Removing # to avoid sending it to BW,
                                    // Will be sent within DTMF sequence.
                                    pin = pin.substring(0, pin.length() - 1);
                                }
                            }

                            // The lookup runs only when no conference data came in and a
                            // conference id was parsed. Non-"Other" conferences are dialed by
                            // their conference number with no DTMF.
                            if (null == conferenceData && !TextUtils.isEmpty(confid)) {
                                // This runs on a plain thread, not the AsyncTask worker, so the
                                // lookup blocks only this thread. A null result is dialed like
                                // "Other".
                                conferenceData = CallController.getInstance().getConferenceData(number, confid, pin);
                                if (null != conferenceData && !"Other".equalsIgnoreCase(conferenceData.getConfType())) {
                                    sipCallManager.makeCall(isVideo, conferenceData.getConferenceNumber(), isFAC, new ArrayList<String>(), testCall, conferenceData.getConferenceNumber());
                                    return;
                                }
                            }
                            ArrayList<String> waitingDtmfList = new ArrayList<String>();
                            // A second part containing "roomid=" makes the whole original string
                            // the dial target, with no DTMF queued; for example
                            // "5551000;roomid=42" is dialed as given.
                            if (numberWaitingParts.length > 1 && numberWaitingParts[1].contains("roomid=")) {
                                number = originalNumber;
                            } else {
                                // Otherwise every part after the first is queued as DTMF ending in
                                // #. In the example above that gives ["123#", "4567#"], and a part
                                // "99" becomes "99#".
                                for (int i = 1; i < numberWaitingParts.length; i++) {
                                    String dtmf = numberWaitingParts[i];
                                    if (!dtmf.endsWith("#")) {
                                        dtmf += "#";
                                    }

                                    waitingDtmfList.add(dtmf);
                                }
                            }

                            // An empty SIP URI conversion ends with a failure toast and no call.
                            String targetUri = AppUtils.toSipUri(number);
                            if (TextUtils.isEmpty(targetUri)) {
                                ToastUtils.showToast(activity, activity.getString(R.string.call_establish_failure));
                            } else {
                                sipCallManager.makeCall(isVideo, targetUri, isFAC, waitingDtmfList, testCall, originalNumber);
                            }
                        }
                    }
                };
                outgoingCallThread.start();
            }

            // Reports readiness only; whether the thread's makeCall succeeds does not affect this
            // value.
            return isSipConnected || isRegLessReady;
        }

        @Override
        protected void onPostExecute(Boolean isSipConnected) {
            AppLogger.logDebug(TAG, "VoIPCallStartTask::onPostExecute");

            dismissProgressDialog();
            if (!isSipConnected) {
                Toast.makeText(activity, R.string.connectionlost, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Persona menu commands: 0 business, 1 personal and, when the cached settings support feature
     * 206 and the configuration shows blocking, 2 hidden. A selection starts DualPersonaCallTask,
     * which applies the identity and then dials with the original callOption.
     */
    private void showDualPersonaAskDialog(final PhoneNumber phoneNumber, final int callOption) {
        if (isActivityFinishing()) {
            return;
        }

        final CallSettings callSettings = CallSettings.getInstance();
        final ArrayList<MenuItem2> menuItems = new ArrayList<MenuItem2>();
        menuItems.add(new MenuItem2(String.format(activity.getString(R.string.dual_persona_business),
                CallController.getInstance().getBusinessPhoneNumber()), 0));
        menuItems.add(new MenuItem2(String.format(activity.getString(R.string.dual_persona_personal),
                callSettings.getOwnPhoneNumber()), 1));

        // May be null when no settings are cached; the hidden-number entry is then left out.
        final CallSettings2 callSettingsData = CallController.getInstance().getCachedCallSettingsData();

        final boolean canShowHiddenNumber = null != callSettingsData && callSettingsData.isFeatureSupported(206) &&
                CallController.getInstance().getUCConfiguration().isCallingLineIdDeliveryBlockingShown();
        if (canShowHiddenNumber) {
            menuItems.add(new MenuItem2(activity.getString(R.string.dual_persona_hidden_number),
                    2));
        }

        final MenuItemAdapter adapter = new MenuItemAdapter(activity, menuItems);
        final ListView list = new ListView(activity);
        list.setDivider(ContextCompat.getDrawable(activity, R.color.CallSeparators));
        list.setDividerHeight(1);
        list.setCacheColorHint(ContextCompat.getColor(activity, R.color.CallContentBackground));
        list.setAdapter(adapter);

        final CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(activity);
        builder.setTitle(R.string.callsettings_dual_persona_dialog_title).setCustomView(list).setCancelable(true).setCanceledOnTouchOutside(true);
        final CustomAlertDialog dialog = builder.create();

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(@SuppressWarnings("rawtypes") AdapterView parent, View v, int position, long id) {
                int dualPersonaCallOption = adapter.getEntry(position).getCommand();
                // Uses execute(), the default serial executor, unlike the other tasks here, which
                // use the thread pool.
                new DualPersonaCallTask(phoneNumber, callOption, dualPersonaCallOption).execute();
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Applies the chosen calling identity through the Xsi client in the background, then dials on
     * the UI thread with the option that triggered the persona prompt.
     */
    private class DualPersonaCallTask extends AsyncTask<Void, Void, Boolean> {
        private PhoneNumber phoneNumber;
        private int callOption;
        private int dualPersonaCallOption;
        private XsiClient xsiRequestManager;

        private DualPersonaCallTask(PhoneNumber phoneNumber, int callOption, int dualPersonaCallOption) {
            super();
            this.phoneNumber = phoneNumber;
            this.callOption = callOption;
            this.dualPersonaCallOption = dualPersonaCallOption;
            // The Xsi client is captured once, on the constructing thread, and reused by every
            // background request in this task.
            this.xsiRequestManager = CallController.getInstance().getXsiRequestManager();
        }

        @Override
        protected void onPreExecute() {
            showProgressDialog(R.string.please_wait);
        }

        @Override
        protected Boolean doInBackground(Void... arg0) {
            // true means dial without a warning; false only adds the incorrect-number toast, and
            // the call is placed either way in onPostExecute.
            boolean hasMobileIdentityMatched = false;
            try {
                // Hidden number: only enables blocking for service 206 and leaves the calling
                // identity as it is.
                if (2 == dualPersonaCallOption) {
                    setEnabledCallingIdBlocking(true);
                    hasMobileIdentityMatched = true;
                } else {
                    String ownPhoneNumber = CallSettings.getInstance().getOwnPhoneNumber();
                    String mobileIdentityUri = getMobileIdentityUrl(ownPhoneNumber);
                    // Business or personal: blocking is turned off and then the identity is set,
                    // with true for the personal choice. If the own number matches no remote
                    // number, nothing is changed and the result stays false.
                    if (!TextUtils.isEmpty(mobileIdentityUri)) {
                        setEnabledCallingIdBlocking(false);
                        xsiRequestManager.setCallingLineIdentity(mobileIdentityUri, 1 == dualPersonaCallOption);
                        hasMobileIdentityMatched = true;
                    }
                }
            } catch (XsiException ex) {
                AppLogger.logError(TAG, "Error while trying to configure dual persona call options.");
                hasMobileIdentityMatched = true;
            }

            return hasMobileIdentityMatched;
        }

        /**
         * Writes the blocking flag for service 206 by sending a CallForwardNoAnswer settings
         * object whose other arguments are fixed.
         */
        private void setEnabledCallingIdBlocking(boolean enabledCallingIdBlocking) throws XsiException {
            xsiRequestManager.setServiceSettings(206,
                    new CallForwardNoAnswer(enabledCallingIdBlocking, null, false, -1));
        }

        @Override
        protected void onPostExecute(Boolean hasMobileIdentityMatched) {
            dismissProgressDialog();

            if (!hasMobileIdentityMatched) {
                Toast.makeText(activity, R.string.incorrect_my_telephone_number, Toast.LENGTH_LONG).show();
            }

            // Only options 0–3 dial; from makeVoiceCall this task receives 0 or 2. These handlers
            // are called directly, so shouldMakeCall does not run on this path.
            switch (callOption) {
                case 0:
                    handleCallThrough(phoneNumber);
                    break;
                case 1:
                    handleCallBack(phoneNumber);
                    break;
                case 2:
                    handleMobile(phoneNumber);
                    break;
                case 3:
                    handleVoIP(phoneNumber);
                    break;
            }
        }

        /**
         * Returns the identity URI of the first remote number that JidUtils.matchesJid pairs with
         * the own number, or "" when none does, which doInBackground treats as no match.
         */
        private String getMobileIdentityUrl(String originalPhoneNo) throws XsiException {
            ArrayList<MobilityNumber> mobileNumberList = xsiRequestManager.getRemoteNumbers();
            for (MobilityNumber mobileNumber : mobileNumberList) {
                if (JidUtils.matchesJid(mobileNumber.getMobileNumber(), originalPhoneNo)) {
                    return mobileNumber.getIdentityUri();
                }
            }
            return "";
        }
    }

    /**
     * Native dial path: same conference substitution as call-through, then the number is
     * normalised and handed to the system dialer; a missing dialer activity gives a toast.
     */
    private void handleMobile(final PhoneNumber phoneNumber) {
        if (!DeviceUtils.hasCallPermissions()) {
            ToastUtils.showToast(activity, String.format(activity.getString(R.string.permission_error), activity.getString(R.string.permission_group_calls)));
            return;
        }

        String remote = phoneNumber.number;
        ConferenceNumber conferenceData = phoneNumber.conferenceData;
        if (null != conferenceData && conferenceData.matchesConferenceNumber(remote)) {
            // Fetching a phone number associated with conference.
            remote = conferenceData.getVCardNumber();
            if (TextUtils.isEmpty(remote)) {
                conferenceData.buildVCardNumber();
                remote = conferenceData.getVCardNumber();
            }

            if (!remote.contains("#")) {
                // Terminating with #
                remote += "#";
            }
        }

        // It is possible that the numbers have separators in it e.g. if
        // the number was read from the Contacts list - so remove the separators.
        remote = remote.replace(";", ",");
        // The semicolons were turned into commas just above, so every wait becomes a pause before
        // stripping; for example "5551000;123#" is dialed as "5551000,123#".
        remote = PhoneNumberUtils.stripSeparators(AppUtils.getUserPart(remote));
        try {
            activity.startActivity(IntentFactory.createCallIntent(remote));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(activity, R.string.callsettings_broadworks_mobility_mobile_error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Has no permission or availability checks of its own; all the work happens in CallBackTask.
     */
    private void handleCallBack(final PhoneNumber phoneNumber)
    {
        new CallBackTask(phoneNumber).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Asks the server for a route for the first segment of the called party, swaps it into the
     * full string, and launches the dialer with the result.
     */
    private class CallThroughTask extends AsyncTask<Void, Void, Void> {

        private String callingParty;
        private String calledParty;

        public CallThroughTask(String callingParty, String calledParty) {
            this.callingParty = callingParty;
            this.calledParty = calledParty;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            showProgressDialog(R.string.callsettings_broadworks_mobility_callthrough_performing);
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                // Only the first part is resolved; the rest is dialed as extension digits.
                CallController callController = CallController.getInstance();
                // For example "5551000;42#" becomes "5551000,42#"; only "5551000" is routed, and a
                // route "R" yields "R,42#". Pattern.quote keeps characters such as + or * in the
                // number literal in the regex.
                calledParty = calledParty.replace(";", ",");
                String[] numbers = calledParty.split(",");
                if (numbers.length < 1) {
                    ToastUtils.showToast(activity, activity.getString(R.string.call_establish_failure));
                    return null;
                }

                String number = numbers[0];
                String routedNumber = callController.getXsiRequestManager().resolveCallRoute(callingParty, number);
                calledParty = calledParty.replaceFirst(Pattern.quote(number), routedNumber);
                try {
                    activity.startActivity(IntentFactory.createCallIntent(calledParty));
                } catch (ActivityNotFoundException ex) {
                    ToastUtils.showToast(activity, activity.getString(R.string.feature_not_supported));
                }
            } catch(XsiException ex)
            {
                // Any Xsi failure, in routing or elsewhere, gives the call-through error toast and
                // no dialer launch.
                ToastUtils.showToast(activity, activity.getString(R.string.callsettings_broadworks_mobility_callthrough_error));
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            dismissProgressDialog();
        }
    }

    /**
     * Requests a server call-back, choosing between a plain user call-back and a conference
     * call-back service from the parsed conference id and type.
     */
    private class CallBackTask extends AsyncTask<Void, Void, Void> {

        private PhoneNumber phoneNumber;

        public CallBackTask(PhoneNumber phoneNumber) {
            this.phoneNumber = phoneNumber;
        }

        @Override
        protected void onPreExecute() {
            showProgressDialog(R.string.callsettings_broadworks_mobility_callback_performing);

        }

        @Override
        protected Void doInBackground(Void... arg0) {
            CallController callController = CallController.getInstance();
            ConferenceNumber conferenceData = phoneNumber.conferenceData;
            String remote = phoneNumber.number;
            // A matching conference supplies its call-back number, falling back to the vCard
            // number built from the conference data.
            if (null != conferenceData && conferenceData.matchesConferenceNumber(remote)) {
                // Fetching a phone number associated with conference.
                remote = conferenceData.getCallBackNumber();
                if (TextUtils.isEmpty(remote)) {
                    conferenceData.buildVCardNumber();
                    remote = conferenceData.getVCardNumber();
                }
            }

            // Same splitting rule as VoIPCallStartTask: "5551000,123#,4567#" gives number
            // "5551000", confid "123" and pin "4567".
            remote = remote.replace(",", ";");
            String[] numberWaitingParts = remote.split(";");
            if (numberWaitingParts.length < 1) {
                ToastUtils.showToast(activity, activity.getString(R.string.call_establish_failure));
                return null;
            }

            String number = numberWaitingParts[0];
            String confid = null;
            if (numberWaitingParts.length > 1) {
                // Extracting conference id
                confid = numberWaitingParts[1];
                if (!TextUtils.isEmpty(confid) && confid.endsWith("#")) {
                    // Removing # to avoid sending it to BW
                    confid = confid.substring(0, confid.length() - 1);
                }
            }

            String pin = null;
            if (numberWaitingParts.length > 2) {
                // Extracting conference pin
                pin = numberWaitingParts[2];
                if (!TextUtils.isEmpty(pin) && pin.endsWith("#")) {
                    // Removing # to avoid sending it to BW
                    pin = pin.substring(0, pin.length() - 1);
                }
            }

            // SIP addresses are kept as they are.
            String phoneNumber = number;
            // SIP addresses are detected by "@"; for example "user@host" is kept, while "555-1000"
            // becomes "5551000".
            if (!phoneNumber.contains("@")) {
                phoneNumber = PhoneNumberUtils.stripSeparators(AppUtils.getUserPart(number));
            }

            try {
                // Stays "Other" when there is no conference data or its type is empty.
                String conferenceType = "Other";
                if (null == conferenceData && !TextUtils.isEmpty(confid)) {
                    // The lookup runs only when no conference data came in and a conference id was
                    // parsed; a null result leaves the type as "Other".
                    conferenceData = CallController.getInstance().getConferenceData(phoneNumber, confid, pin);
                }

                if (null != conferenceData && !TextUtils.isEmpty(conferenceData.getConfType())) {
                    conferenceType = conferenceData.getConfType();
                }

                // Three branches: no conference id gives a plain call-back; an "Other" type or a
                // server not above version 20 gives a plain call-back with a notice; otherwise the
                // call-back service gets the id, the pin and a flag set when the type is "UVS".
                if (TextUtils.isEmpty(confid)) {
                    // Regular BW user to user callback.
                    callController.getXsiRequestManager().requestCallback(phoneNumber);
                    ToastUtils.showToast(activity, activity.getString(R.string.callsettings_broadworks_mobility_callback_success));
                } else if ("Other".equalsIgnoreCase(conferenceType) || !CallSettings.getInstance().isBroadWorksVersionAbove20()) {
                        // Falling back to the user to user callback for "Other"
                        // conferences or older server versions.
                        callController.getXsiRequestManager().requestCallback(phoneNumber);
                        ToastUtils.showToast(activity, activity.getString(R.string.callsettings_broadworks_mobility_callback_conference_on_old_server_version));
                } else {
                    callController.getXsiRequestManager().requestCallbackService(phoneNumber, confid, pin, "UVS".equalsIgnoreCase(conferenceType));
                    ToastUtils.showToast(activity, activity.getString(R.string.callsettings_broadworks_mobility_callback_success));
                }
            } catch (XsiException ex) {
                ToastUtils.showToast(activity, activity.getString(R.string.callsettings_broadworks_mobility_callback_error));
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            dismissProgressDialog();
        }
    }

    /**
     * Immutable holder for the dial target; the outer class reads its private fields directly, and
     * isURL is true only for makeVoiceCallToURL.
     */
    private static class PhoneNumber {

        private boolean isURL;
        private String number;
        private ConferenceNumber conferenceData;

        public PhoneNumber(String number, ConferenceNumber conferenceData, boolean isURL) {
            this.number = number;
            this.conferenceData = conferenceData;
            this.isURL = isURL;
        }
    }
}
