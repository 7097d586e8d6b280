/*
 * Answers the calling module's ICallCallbacks requests with app-side data and UI reactions: the
 * push token, conference room data, unread message count, stored call settings, line ports and
 * names, and screen updates when a call starts or ends. Most methods forward to
 * CallingModuleManager, ContactsManager, XsiSessionManager, AppPrefs or PreferenceUtil. Avatar
 * display first searches contacts for the number. When no image is cached it may fetch a vCard
 * over HTTP, and it always binds the image view through a Handler on the main looper. The context
 * given at construction supplies resources, the main looper and the database manager.
 */
package org.belrito.iris.callbacks;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.widget.ImageView;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.controller.ICallCallbacks;
import com.belrito.android.log.AppLogger;
import com.belrito.android.umslibrary.response.VCardResponse;
import com.belrito.android.xsilibrary.conference.ConferenceNumber;
import com.belrito.android.xsilibrary.core.CallSettings2;
import com.belrito.android.xsilibrary.core.DirectoryType;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.ikusicloud.SmartParrot.R;

import java.util.ArrayList;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.core.ContactsManager;
import org.belrito.iris.core.XsiSessionManager;
import org.belrito.iris.customviews.AvatarDrawable;
import org.belrito.iris.customviews.StyledTextFactory;
import org.belrito.iris.datamodel.db.Contact;
import org.belrito.iris.datamodel.db.DatabaseManager;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.image.ImageLoadManager;
import org.belrito.iris.util.AppPrefs;
import org.belrito.iris.util.IrisUtils;
import org.belrito.iris.util.PreferenceUtil;

import retrofit2.Callback;
import retrofit2.Response;

public class CallCallbacksImpl implements ICallCallbacks {

    /**
     * Kept for the object's lifetime; getMessageCount casts its application context to IrisApp, so
     * it must come from that application.
     */
    private Context context;
    private final String logTag = "ICallCallbacksImpl";

    public CallCallbacksImpl(Context context) {
        this.context = context;
    }

    @Override
    public String getCallPushToken() {
        // The default passed is null, so callers get null when no token has been stored under
        // KEY_GCM_TOKEN.
        return PreferenceUtil.getUserString("KEY_GCM_TOKEN", null);
    }

    @Override
    public void requestNumber(int type) {
        CallingModuleManager.getInstance().openHomeScreenPage(type);
    }

    /**
     * Both profile and ordinary images go through displayAvatar, so they use the same lookup and
     * fallbacks.
     */
    @Override
    public void displayProfileImage(String name, String number, ImageView imageView) {
        displayAvatar(name, number, imageView);
    }

    @Override
    public void displayImage(String name, String number, ImageView imageView) {
        displayAvatar(name, number, imageView);
    }

    @Override
    public Bitmap getCallNotificationDisplayImage(Call call) {
        // The cache is keyed by the call's display name; when nothing is cached this returns null
        // rather than a placeholder bitmap.
        BitmapDrawable drawable = ImageLoadManager.getInstance(IrisUtils.getContext()).getImage(call.getDisplayName());
        if(drawable != null)
            return drawable.getBitmap();
        else
            return null;
    }

    @Override
    public void notifyInCall() {
        Activity activity = CallingModuleManager.getInstance().getActivity();
        // The update waits 200 ms only when the current activity is a HomeScreenActivity reporting
        // isActive(); any other activity, or an inactive home screen, gets no delay.
        int delay = 0;
        if(activity instanceof HomeScreenActivity){
            delay = ((HomeScreenActivity) activity).isActive() ? 200 : 0;
        }
        // Copied into a variable that is never reassigned because the anonymous Runnable below can
        // only capture effectively final locals, and delay is assigned twice.
        int finalDelay = delay;
        // The no-argument Handler binds to the looper of the thread that creates it, so creating
        // it inside runOnUiThread makes the delayed work run on the main thread.
        CallingModuleManager.getInstance().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        CallingModuleManager.getInstance().setCallInProgress(true);
                        CallingModuleManager.getInstance().showVideoCallDialog();
                        CallingModuleManager.getInstance().refreshFragments();
                    }
                }, finalDelay);
            }
        });
    }

    @Override
    public void notifyNoCall() {
        // Same delay rule as notifyInCall, but the posted work clears the in-progress flag and
        // dismisses the call dialogs instead of showing the video call dialog.
        Activity activity = CallingModuleManager.getInstance().getActivity();
        int delay = 0;
        if(activity instanceof HomeScreenActivity){
            delay = ((HomeScreenActivity) activity).isActive() ? 200 : 0;
        }
        int finalDelay = delay;
        CallingModuleManager.getInstance().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        CallingModuleManager.getInstance().setCallInProgress(false);
                        CallingModuleManager.getInstance().dismissCallDialogs();
                        CallingModuleManager.getInstance().refreshFragments();
                    }
                }, finalDelay);
            }
        });
    }

    @Override
    public ConferenceNumber getConferenceData(String number, String roomID, String roomPin) {
        // The trailing argument to buildCallData is always null here, and roomPin may itself be
        // null, as getMyRoomInfoData passes.
        return CallingModuleManager.getInstance().buildCallData(number, roomID, roomPin, null);
    }

    @Override
    public String getRoomCallName(Call call) {
        String name = null;
        // The dialed number is split on ';' and the second segment is taken as the room number
        // with every '#' removed; for example "1234;5678#" gives "5678". A number with no ';'
        // leaves the name null.
        String[] tempString = call.getOriginalDialedNumber().split(";");
        if (tempString.length > 1) {
            String number = tempString[1];
            number = number.replaceAll("#", "");
            Contact contact = ContactsManager.getInstance().getContactByRawNumber(number);
            // A name is produced only when a contact matches the raw number and has a non-empty
            // resolved IMP id.
            if (contact != null && !TextUtils.isEmpty(contact.getResolvedImpId())){
                // Compared without regard to case against the signed-in user's IMP id: a match
                // yields the my_room string, otherwise others_room formatted with the contact's
                // first name.
                if (contact.getResolvedImpId().equalsIgnoreCase(XsiSessionManager.getInstance().getUserProfileData().getImpId())) {
                    name = context.getString(R.string.my_room);
                } else {
                    name = String.format(context.getString(R.string.others_room), contact.getFirstname());
                }
            }
        }
        return name;
    }

    @Override
    public ConferenceNumber getMyRoomInfoData() {
        // Starts from an empty ConferenceNumber so callers get a non-null object even when the
        // profile or the user's own contact is missing.
        ConferenceNumber data = new ConferenceNumber();

        UserProfileData userProfileData = CallingModuleManager.getInstance().getUserProfile();
        if (userProfileData == null) {
            AppLogger.logDebug(logTag,
                    "UserProfileData is Null in ICallCallbacksImpl.getMyRoomInfoData");
            return data;
        }

        // Finds the user's own contact by IMP id and converts it to the library's contact type to
        // read its number and room id.
        Contact contact = ContactsManager.getInstance().getContactByImpId(userProfileData.getImpId());
        com.belrito.android.xsilibrary.contact.Contact contactInfo = null;
        if (contact != null)
            contactInfo = ContactsManager.getInstance().convertContactToInfo(contact);
        if (contactInfo != null) {
            // The bridge id is derived from the contact's number and passed with the room id and a
            // null pin.
            String bridgeId = XsiSessionManager.resolveBridgeId(contactInfo.getNumber());
            data = getConferenceData(bridgeId, contactInfo.getRoomId(), null);
        }

        return data;
    }

    @Override
    public void refreshChatInfoForCall(Call call) {
    }

    @Override
    public boolean hasFunctionChat() {
        return IrisUtils.isFullMode();
    }

    @Override
    public int getMessageCount() {
        // Returns 0 when the application has no database manager yet.
        DatabaseManager databaseManager= ((IrisApp) context.getApplicationContext()).getDatabaseManager();
        if (databaseManager != null) {
            return databaseManager.getUnreadMessageCount();
        }
        return 0;
    }

    /**
     * Assumes the current activity is a HomeScreenActivity; both this and onPNForceLogout call
     * signOut(false) the same way.
     */
    @Override
    public void onForceLogout() {
        ((HomeScreenActivity) CallingModuleManager.getInstance().getActivity()).signOut(false);
    }

    @Override
    public void onPNForceLogout(){
        ((HomeScreenActivity) CallingModuleManager.getInstance().getActivity()).signOut(false);
    }

    @Override
    public boolean isOldLoginProcedure() {
        return false;
    }

    public void displayAvatar(final String name, String number, final ImageView imageView){
        AppLogger.logDebug(logTag, "phone number " + number);
        String numberToSearch = number;
        // Numbers recognised as global phone numbers lose their separators before the search, for
        // example "+1 555-0100" becomes "+15550100"; other strings are searched unchanged.
        if(PhoneNumberUtils.isGlobalPhoneNumber(number))
        {
            numberToSearch = PhoneNumberUtils.stripSeparators(number);
        }

        // An empty number starts no search, and the image view is left as it is.
        if(!TextUtils.isEmpty(numberToSearch)){
            CallingModuleManager.getInstance().searchContactInfo(numberToSearch, new com.belrito.android.xsilibrary.contact.ContactCallback() {
                @Override
                public void onContactsLoaded(ArrayList<com.belrito.android.xsilibrary.contact.Contact> searchResult, String searchString) {
                    if (searchResult != null && searchResult.size() > 0) {
                        // Only the first search result is used.
                        com.belrito.android.xsilibrary.contact.Contact info = searchResult.get(0);
                        if (info != null) {
                            // Records whether the vCard callback will bind the avatar later, so
                            // the immediate bind below does not also run.
                            boolean toSendRequest = false;
                            if (!info.isLocalType()) {
                                // The image key is chosen in the same order bindAvatar uses for
                                // non-local contacts (IMP id, then email, then user id), so the
                                // cache lookup and the later display use the same key.
                                String imageUuid = null;
                                if (info.getImpId() != null) {
                                    imageUuid = info.getImpId();
                                } else if (info.getEmailAddress() != null) {
                                    imageUuid = info.getEmailAddress();
                                } else {
                                    imageUuid = info.getUserId();
                                }

                                if (imageUuid != null) {
                                    BitmapDrawable imageDrawable = ImageLoadManager.getInstance(context).getImage(imageUuid);
                                    // A vCard is requested only when the cache holds no bitmap for
                                    // the key; local contacts never trigger a request.
                                    if (imageDrawable == null || imageDrawable.getBitmap() == null) {
                                        toSendRequest = true;
                                        AppLogger.logDebug(logTag, "Request VCard " + imageUuid);
                                        HttpManager.getInstance().getVCard(imageUuid, new Callback<VCardResponse>() {
                                            @Override
                                            public void onResponse(retrofit2.Call<VCardResponse> call, Response<VCardResponse> response) {
                                                if (response != null && response.body() != null) {
                                                    VCardResponse vCardResponse = response.body();
                                                    ContactsManager.getInstance().initVCards(vCardResponse.getVcards(), false);
                                                }
                                                // The success path (even with an empty body) and the
                                                // failure path both end in bindAvatar, so the view
                                                // is bound whether or not the request succeeds.
                                                bindAvatar(info, imageView);
                                            }

                                            @Override
                                            public void onFailure(retrofit2.Call<VCardResponse> call, Throwable t) {
                                                AppLogger.logDebug(logTag, "onFailure: set default image");
                                                bindAvatar(info, imageView);
                                            }
                                        });
                                    }
                                }
                            }
                            if(!toSendRequest){
                                bindAvatar(info, imageView);
                            }
                        } else {
                            AppLogger.logDebug(logTag, "contact Info is null for number : " + searchString);
                        }
                    } else {
                        AppLogger.logDebug(logTag, "Unable to find Contact Info for search string : " + searchString);
                        // With no match, the view gets an initials drawable built from the name
                        // passed in, posted to the main looper because this callback may not run
                        // on it.
                        new Handler(context.getMainLooper()).post(() -> {
                            StyledTextFactory styledTextFactory = new StyledTextFactory(context);
                            AvatarDrawable drawable = styledTextFactory.createStyledText(context.getResources()
                                            .getDimensionPixelSize(R.dimen.FixedMediumStyle),
                                    IrisUtils.getInitialsFromNames(name, null),
                                    Color.WHITE,
                                    2);
                            imageView.setImageDrawable(drawable);
                        });
                    }
                }

                @Override
                public void onContactsLoadedWithPayload(ArrayList<com.belrito.android.xsilibrary.contact.Contact> searchResult, String searchString, DirectoryType directoryType, int totalRecords) {

                }

                @Override
                public void onError(XsiException error) {
                    // Search errors are only logged; the image view is not touched.
                    AppLogger.logException(logTag, error.getMessage(), error);
                }

                // Builds the initials drawable first so every branch below has a default to show.
                private void bindAvatar(com.belrito.android.xsilibrary.contact.Contact info, final ImageView imageView){
                    new Handler(context.getMainLooper()).post(() -> {
                        StyledTextFactory styledTextFactory = new StyledTextFactory(context);
                        AvatarDrawable drawable = styledTextFactory.createStyledText(context.getResources()
                                        .getDimensionPixelSize(R.dimen.FixedMediumStyle),
                                IrisUtils.getInitialsFromContact(info),
                                Color.WHITE,
                                2);
                        String uuid = null;
                        // Local contacts are keyed by photo URI; remote ones by IMP id, falling
                        // back to email and then user id.
                        if (info.isLocalType()) {
                            uuid = info.getPhotoUri();
                        } else {
                            uuid = info.getImpId();
                        }

                        if (uuid == null && !info.isLocalType()) {
                            if (info.getEmailAddress() != null) {
                                uuid = info.getEmailAddress();
                            } else {
                                uuid = info.getUserId();
                            }
                        }

                        // Both loaders receive the initials drawable; local contacts use
                        // displayImageWithDefault, remote ones displayImage.
                        if (uuid != null) {
                            if (info.isLocalType()) {
                                ImageLoadManager.getInstance(context).displayImageWithDefault(uuid, drawable, imageView);
                            } else {
                                ImageLoadManager.getInstance(context).displayImage(uuid, drawable, imageView);
                            }
                        } else {
                            // Without any key, remote contacts show the initials drawable while
                            // local ones get the generic user icon tinted with PrimaryBackground.
                            if (!info.isLocalType()) {
                                imageView.setImageDrawable(drawable);
                            } else {
                                imageView.setImageResource(R.drawable.native_user_icon);
                                IrisUtils.tintImageView(imageView, R.color.PrimaryBackground);
                            }
                        }
                    });
                }
            }, false);
        }
    }

    @Override
    public void onCurrentCallDurationChanged(Call call, String callDuration) {
        // Forwards the formatted duration string unchanged to the call bar.
        CallingModuleManager.getInstance().updateCallBar(callDuration);
    }

    @Override
    public void onNewCallPushNotification() {
        // Each incoming call push is recorded as a Calling/Incoming/voip event; Analytics sends it
        // only when tracking is enabled.
        Analytics.getInstance().trackEvent("Calling", "Incoming", "voip");
    }

    @Override
    public String getBusinessPhoneNumber() {
        // Returns null when no user profile has been loaded.
        UserProfileData userProfileData = XsiSessionManager.getInstance().getUserProfileData();
        if (userProfileData != null)
            return XsiSessionManager.getInstance().getUserProfileData().getOwnPhoneNumber();
        else
            return null;
    }

    /**
     * This flag and the certificate, form factor and login number answers below are fixed values
     * here rather than read from configuration.
     */
    @Override
    public boolean isFipsEnabled() {
        return false;
    }

    @Override
    public String getFormFactor() {
        return null;
    }

    @Override
    public boolean areLogsDisabled() {
        // Read from the disable_logging boolean resource on every call.
        return IrisUtils.getContext().getResources().getBoolean(R.bool.disable_logging);
    }

    @Override
    public boolean areAllHTTPCertificatesAllowed(){
        return false;
    }

    @Override
    public boolean toShowNumberOnLogin() {
        return false;
    }

    @Override
    public void clearRestoreInfo() {
        AppPrefs.clearRestoreInfo();
    }

    @Override
    public void storeCallSettings(CallSettings2 callSettings) {
        AppPrefs.storeCallSettings(callSettings);
    }

    @Override
    public void storeRestoreInfo(String configuration, CallSettings2 callSettings) {
        AppPrefs.storeRestoreInfo(configuration, callSettings);
    }

    @Override
    public String getScaIncomingLinePort() {
        return AppPrefs.getScaIncomingLinePort();
    }

    @Override
    public String getScaOutgoingLinePort() {
        return AppPrefs.getScaOutgoingLinePort();
    }

    @Override
    public String getOwnLinePort() {
        return AppPrefs.getOwnLinePort();
    }

    @Override
    public String getShortNameOrder() {
        return AppPrefs.getShortName();
    }

    @Override
    public String getNameDisplayOrder() {
        return AppPrefs.getDisplayNameOrder();
    }

    @Override
    public String getApplicationName() {
        // Taken from the app_name string resource.
        return IrisUtils.getContext().getString(R.string.app_name);
    }
}
