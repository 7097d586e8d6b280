/*
 * Keeps an ongoing foreground notification with move-call, transfer-call and settings buttons, and
 * mirrors each state change to the call-feature widget through explicit broadcasts. Commands
 * arrive as intent actions (notification_* and widget_* names) in onStartCommand, and actions that
 * need the network start a WidgetCallRequest whose result comes back through onStatus. Before a
 * request, the notification is redrawn with disabled buttons and the widget is told it is loading;
 * the onStatus handlers normally redraw the notification and report the outcome. Every redraw
 * rebuilds the notification from stored preferences, including the move-call availability flag
 * that refreshFeatureAccess writes and updateCallButtons reads.
 */
package org.belrito.iris.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentProviderOperation;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.belrito.android.log.AppLogger;
import com.belrito.android.xsilibrary.core.FeatureAccessCodes;
import com.ikusicloud.SmartParrot.R;

import java.util.ArrayList;
import java.util.Locale;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.activity.SplashActivity;
import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.callback.StatusCallback;
import org.belrito.iris.core.NetworkStatus;
import org.belrito.iris.core.WidgetCallRequest;
import org.belrito.iris.core.XsiSessionManager;
import org.belrito.iris.util.Branding;
import org.belrito.iris.util.IrisUtils;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.widget.CallFeatureWidgetProvider;
import org.belrito.iris.widget.CallFeatureWidgetProvider.PENDING_INTENT_MODE;

import rx.Subscriber;

/**
 * StatusCallback lets each WidgetCallRequest started here hand its result back to onStatus, along
 * with the request type and whether the tap came from the notification.
 */
public class ForegroundNotificationService extends Service implements StatusCallback {

    private static final String TAG = ForegroundNotificationService.class.getSimpleName();
    /**
     * Created in onCreate, which runs on the service's main thread, so showToast can post toasts
     * there from whatever thread calls it.
     */
    private Handler handler;

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler();

        initForegroundNotification();
    }

    /**
     * On API 26 and up, the service is put in the foreground at once with a plain notification
     * that has only an icon and a launch tap. updateNotification later replaces it under the same
     * ID 1001 with the full layout. Below API 26 nothing is shown until updateNotification runs.
     */
    private void initForegroundNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationCompat.Builder mBuilder;

            mBuilder = new NotificationCompat.Builder(this, "WIDGET_NOTIFICATIONS_ONGOING");

            mBuilder.setSmallIcon(R.drawable.ic_launcher_white);
            Bitmap icon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
            // decodeResource returns null when the mipmap is not a decodable bitmap, for example
            // an XML drawable; the helper loader is then tried before scaling.
            if (icon == null) {
                icon = IrisUtils.loadBitmapFromResource(getApplicationContext(), R.mipmap.ic_launcher);
            }
            mBuilder.setLargeIcon(Bitmap.createScaledBitmap(icon, 128, 128, false));
            mBuilder.setContentIntent((PendingIntent) null);
            mBuilder.setOngoing(true);
            mBuilder.setShowWhen(false);
            mBuilder.setContentIntent(createPendingIntent(PENDING_INTENT_MODE.LAUNCH));

            startForeground(1001, mBuilder.build());
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flag, int startId) {

        if (intent != null) {
            if (!TextUtils.isEmpty(intent.getAction())) {
                AppLogger.logDebug(TAG, "Action Called : " + intent.getAction());

                NetworkInfo networkInfo = NetworkStatus.getActiveNetworkInfo(this);

                // Sign-in with refresh: the widget is shown signed in first. With a connection, a
                // refresh request (type 10003) and a feature-access check both run, and each
                // redraws the notification. Without a connection, the notification is simply drawn
                // signed in with its buttons enabled.
                if (intent.getAction().equalsIgnoreCase("notification_signin_call_from")) {
                    broadcastWidgetUpdate("connect.widget.SIGNIN", -1, null);
                    if (networkInfo != null && networkInfo.isConnected()) {
                        startCallRequest(10003, false);
                        refreshFeatureAccess();
                    } else {
                        updateNotification(false, false);
                    }
                } else if (intent.getAction().equalsIgnoreCase("notification_signin")) {
                    updateNotification(false, false);
                    broadcastWidgetUpdate("connect.widget.SIGNIN", -1, null);
                } else if (intent.getAction().equalsIgnoreCase("notification_signout")) {
                    // updateNotification(true, false) stops the service when the call-control
                    // notification is enabled and does nothing otherwise; the widget still gets
                    // the sign-out broadcast afterwards.
                    updateNotification(true, false);
                    broadcastWidgetUpdate("connect.widget.SIGNOUT", -1, null);
                } else if (intent.getAction().equalsIgnoreCase("notification_update_call_from")) {
                    // Without a connection this action does nothing, leaving the notification and
                    // the widget as they are.
                    if (networkInfo != null && networkInfo.isConnected()) {
                        startCallRequest(10003, false);
                        refreshFeatureAccess();
                    }
                } else {

                    // Move and transfer have two sources: notification_* actions from the
                    // notification buttons and widget_* actions from the widget. This flag decides
                    // where failures go later: a toast for the notification, a message broadcast
                    // for the widget.
                    boolean isClickedFromNotification = false;

                    if (intent.getAction().equalsIgnoreCase("notification_call_move") || (intent.getAction().equalsIgnoreCase("notification_call_transfer"))) {
                        isClickedFromNotification = true;

                        // Asks the system to collapse the notification shade after a
                        // notification-button tap, so the toast and the result are not hidden
                        // behind it.
                        Intent closePanelIntent = new Intent("android.intent.action.CLOSE_SYSTEM_DIALOGS");
                        this.sendBroadcast(closePanelIntent);
                    }

                    if (networkInfo != null && networkInfo.isConnected()) {
                        // Type 10001 is call move and 10002 is call transfer, matching the
                        // branches in startCallRequest and onStatus. Only a move first makes sure
                        // a contact for the callback number exists, and hasCallbackContact keeps
                        // repeated moves from inserting it again.
                        if (intent.getAction().equalsIgnoreCase("notification_call_move") || (intent.getAction().equalsIgnoreCase("widget_call_move"))) {
                            if (!hasCallbackContact()) {
                                createCallbackContact();
                            }
                            startCallRequest(10001, isClickedFromNotification);
                        } else if (intent.getAction().equalsIgnoreCase("notification_call_transfer") || (intent.getAction().equalsIgnoreCase("widget_call_transfer"))) {
                            startCallRequest(10002, isClickedFromNotification);
                        }
                    } else {
                        // With no connection, a notification tap gets a toast, while a widget tap
                        // gets the text shown on the widget.
                        String nwMsg = getString(R.string.widget_network_unavailable);
                        if (isClickedFromNotification) {
                            showToast(nwMsg);
                        } else {
                            broadcastWidgetUpdate("connect.widget.UPDATE_MESSAGE", -1, nwMsg);
                        }
                    }
                }
            }
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Rebuilds the whole notification from preferences and reposts it; nothing is drawn when the
     * call-control notification preference is off. isButtonDisabled is true only when called from
     * showLoadingState, where it greys out move and transfer while a request runs. Every layout ID
     * used below must belong to the layout chosen by API level: tv_* on Nougat and up, iv_*
     * before.
     */
    private void updateNotification(boolean isUserSignout, boolean isButtonDisabled) {

        boolean isNotificationAlive = IrisUtils.isCallControlNotificationEnabled();
        if (isNotificationAlive) {
            if (isUserSignout && isNotificationAlive) {
                stopSelf();
            } else {

                Bitmap icon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
                if (icon == null) {
                    icon = IrisUtils.loadBitmapFromResource(getApplicationContext(), R.mipmap.ic_launcher);
                }

                ((IrisApp) getApplication()).getNotificationManager();
                NotificationCompat.Builder mBuilder;

                mBuilder = new NotificationCompat.Builder(this, "WIDGET_NOTIFICATIONS_ONGOING");

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    mBuilder.setSmallIcon(R.drawable.ic_launcher_white);
                } else {
                    mBuilder.setSmallIcon(R.mipmap.ic_launcher);
                }
                mBuilder.setPriority(1);
                mBuilder.setLargeIcon(Bitmap.createScaledBitmap(icon, 128, 128, false));
                mBuilder.setContentIntent((PendingIntent) null);
                mBuilder.setOngoing(true);
                mBuilder.setShowWhen(false);
                mBuilder.setContentIntent(createPendingIntent(PENDING_INTENT_MODE.LAUNCH));

                RemoteViews mCustomView = null;
                String personaDefaultText = null;
                // Nougat and up use the custom-content layout with text buttons; older versions
                // use the full content layout with image buttons. The matching persona format
                // string later receives two arguments: the persona label, then a formatted number
                // or an empty string.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    mCustomView = new RemoteViews(this.getPackageName(), R.layout.custom_notification_nougat_view);
                    mBuilder.setCustomContentView(mCustomView);
                    personaDefaultText = getString(R.string.persona_default_text_nougat);
                } else {
                    mCustomView = new RemoteViews(this.getPackageName(), R.layout.custom_notification_view);
                    mBuilder.setContent(mCustomView);
                    personaDefaultText = getString(R.string.persona_default_text);
                }

                // On Nougat and up the text buttons take the accent text colour; older layouts
                // tint the image buttons with the primary background colour through
                // setColorFilter.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // Update the colors.
                    mCustomView.setTextColor(R.id.tv_signin, Branding.resolveColor(this, R.color.AccentText));
                    mCustomView.setTextColor(R.id.tv_call_transfer, Branding.resolveColor(this, R.color.AccentText));
                    mCustomView.setTextColor(R.id.tv_call_pull, Branding.resolveColor(this, R.color.AccentText));
                    mCustomView.setTextColor(R.id.iv_setting_menu, Branding.resolveColor(this, R.color.AccentText));
                    mCustomView.setTextColor(R.id.tv_app_name, Branding.resolveColor(this, R.color.AccentText));

                } else {
                    // Update the colors.
                    mCustomView.setInt(R.id.iv_small_icon, "setColorFilter", Branding.resolveColor(this, R.color.PrimaryBackground));
                    mCustomView.setInt(R.id.iv_call_transfer, "setColorFilter", Branding.resolveColor(this, R.color.PrimaryBackground));
                    mCustomView.setInt(R.id.iv_call_pull, "setColorFilter", Branding.resolveColor(this, R.color.PrimaryBackground));
                    mCustomView.setInt(R.id.iv_setting_menu, "setColorFilter", Branding.resolveColor(this, R.color.PrimaryBackground));
                }

                if (isUserSignout) {
                    mCustomView.setViewVisibility(R.id.action_button_container, View.GONE);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        mCustomView.setViewVisibility(R.id.tv_persona, View.INVISIBLE);
                        mCustomView.setViewVisibility(R.id.action_button_singin_container, View.VISIBLE);
                        mCustomView.setOnClickPendingIntent(R.id.sigin_in_container, createPendingIntent(PENDING_INTENT_MODE.LAUNCH));
                    } else {
                        mCustomView.setViewVisibility(R.id.action_button_container_move_disable, View.GONE);
                        mBuilder.setContentIntent(createPendingIntent(PENDING_INTENT_MODE.LAUNCH));
                        mCustomView.setViewVisibility(R.id.tv_persona, View.VISIBLE);
                        mCustomView.setTextViewText(R.id.tv_persona, getString(R.string.foreground_notification_signin));
                    }
                } else {
                    mCustomView.setOnClickPendingIntent(R.id.iv_setting_menu, createPendingIntent(PENDING_INTENT_MODE.SETTING));
                    
                    // Update the persona state.
                    String personaText = getPersonaText();
                    // The move and transfer buttons send their actions back to this service;
                    // updateCallButtons below sets the move button again and may hide it.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        mCustomView.setOnClickPendingIntent(R.id.tv_call_pull, createPendingIntent(PENDING_INTENT_MODE.CALL_MOVE));
                        mCustomView.setOnClickPendingIntent(R.id.tv_call_transfer, createPendingIntent(PENDING_INTENT_MODE.CALL_TRANSFER));
                    } else {
                        mCustomView.setOnClickPendingIntent(R.id.iv_call_pull, createPendingIntent(PENDING_INTENT_MODE.CALL_MOVE));
                        mCustomView.setOnClickPendingIntent(R.id.iv_call_transfer, createPendingIntent(PENDING_INTENT_MODE.CALL_TRANSFER));
                    }
                    // With no persona label (no stored mode, or an unknown one), the persona line
                    // becomes INVISIBLE, which keeps its space in the layout instead of collapsing
                    // it.
                    if (!TextUtils.isEmpty(personaText)) {
                        mCustomView.setViewVisibility(R.id.tv_persona, View.VISIBLE);
                        String phoneNumber = null;
                        // The number appears only on Nougat and up, when the
                        // is_display_number_on_widget resource is true and a non-empty
                        // KEY_PERSONA_NUMBER is stored. Every other case passes an empty string as
                        // the second format argument.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && getResources().getBoolean(R.bool.is_display_number_on_widget)) {
                            phoneNumber = PreferenceUtil.getUserString("KEY_PERSONA_NUMBER", null);
                            if (!TextUtils.isEmpty(phoneNumber)) {
                                mCustomView.setTextViewText(R.id.tv_persona, String.format(personaDefaultText, personaText, formatPhoneNumber(phoneNumber)));
                            } else {
                                mCustomView.setTextViewText(R.id.tv_persona, String.format(personaDefaultText, personaText, ""));
                            }
                        } else {
                            mCustomView.setTextViewText(R.id.tv_persona, String.format(personaDefaultText, personaText, ""));
                        }
                    } else {
                        mCustomView.setViewVisibility(R.id.tv_persona, View.INVISIBLE);
                    }
                    mCustomView.setViewVisibility(R.id.action_button_container, View.VISIBLE);
                    mCustomView.setViewVisibility(R.id.action_button_singin_container, View.GONE);

                    // Update call controls
                    updateCallButtons(mCustomView);

                    // Enable/Disable buttons.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        // During a pending request isButtonDisabled is true, so both buttons are
                        // disabled; the next updateNotification(false, false) enables them again.
                        // Older layouts also toggle the transfer button in the row without move.
                        mCustomView.setBoolean(R.id.tv_call_pull, "setEnabled", !isButtonDisabled);
                        mCustomView.setBoolean(R.id.tv_call_transfer, "setEnabled", !isButtonDisabled);
                    } else {
                        mCustomView.setBoolean(R.id.iv_call_pull, "setEnabled", !isButtonDisabled);
                        mCustomView.setBoolean(R.id.iv_call_transfer, "setEnabled", !isButtonDisabled);
                        mCustomView.setBoolean(R.id.iv_call_transfer_move_disable, "setEnabled", !isButtonDisabled);
                    }
                }

                // Uses the same ID as at creation, so this replaces the posted notification. It
                // also puts the service in the foreground below API 26, where onCreate did not.
                startForeground(1001, mBuilder.build());
            }
        }
    }

    /**
     * Loading state: the notification is redrawn with move and transfer disabled, and the widget
     * gets UPDATE_LOADING carrying the running request type.
     */
    private void showLoadingState(int requestType, boolean isClickedFromNotification) {

        updateNotification(false, true);
        broadcastWidgetUpdate("connect.widget.UPDATE_LOADING", requestType, null);
    }

    private void showToast(final String msg) {
        handler.post(new Runnable() {
            public void run() {
                Toast mToastMsg = Toast.makeText(ForegroundNotificationService.this.getApplicationContext(), msg, Toast.LENGTH_SHORT);
                // getView can return null, in which case centring the text is skipped and the
                // toast shows with default alignment.
                if (mToastMsg.getView() != null) {
                    final TextView mToastTV = (TextView) mToastMsg.getView().findViewById(android.R.id.message);
                    if (mToastTV != null) {
                        mToastTV.setGravity(Gravity.CENTER);
                    }
                }
                mToastMsg.show();
            }
        });
    }

    @Override
    public void onStatus(int requestType, boolean isClickedFromNotification, Object response) {
        AppLogger.logDebug(TAG, "onResponseCallback Called : " + response);

        if (requestType == 10003) {
            handleRefreshResponse(response);
        } else if (requestType == 10001) {
            // For a move, a non-null response is taken as an error text and a null response as
            // success. Success just restores the notification and sends UPDATE_MESSAGE with no
            // message extra.
            if (response != null) {
                handleCallMoveResponse(isClickedFromNotification, (String) response);
            } else {
                updateNotification(false, false);
                broadcastWidgetUpdate("connect.widget.UPDATE_MESSAGE", -1, null);
            }

        } else if (requestType == 10002) {

            // The response must be a String or null here, or the cast throws. Success is
            // recognised only by a case-insensitive match with the localized
            // widget_call_transfer_success text; on success the widget gets that text and a
            // REFRESH_VIEW.
            String tempMsg = (String) response;
            updateNotification(false, false);
            if (!TextUtils.isEmpty(tempMsg) && tempMsg.equalsIgnoreCase(getString(R.string.widget_call_transfer_success))) {
                broadcastWidgetUpdate("connect.widget.UPDATE_MESSAGE", -1, (String) response);
                broadcastWidgetUpdate("connect.widget.REFRESH_VIEW", -1, null);
            } else {
                // A failed transfer from the notification gets a generic error toast, and the
                // widget message is cleared by an UPDATE_MESSAGE without text. A failed transfer
                // from the widget shows the response text there.
                if (isClickedFromNotification) {
                    showToast(getString(R.string.widget_call_transfer_error));
                    broadcastWidgetUpdate("connect.widget.UPDATE_MESSAGE", -1, null);
                } else {
                    broadcastWidgetUpdate("connect.widget.UPDATE_MESSAGE", -1, (String) response);
                }
            }
        }

    }

    /**
     * Each response reaching this method is handled as a failure: a notification tap gets the
     * generic move-error toast, while a widget tap shows the text from the request.
     */
    private void handleCallMoveResponse(boolean isClickedFromNotification, String response) {
        updateNotification(false, false);
        if (isClickedFromNotification) {
            showToast(getString(R.string.widget_call_move_error));
            broadcastWidgetUpdate("connect.widget.UPDATE_MESSAGE", -1, null);
        } else {
            broadcastWidgetUpdate("connect.widget.UPDATE_MESSAGE", -1, response);
        }
    }

    /**
     * Records an analytics event for move (10001) and transfer (10002), split by tap source; the
     * refresh type 10003 is not tracked. It then enters the loading state before executing the
     * request, so the buttons are already disabled when the result reaches onStatus.
     */
    private void startCallRequest(int requestType, boolean isClickFromNotification) {
        if (requestType == 10001) {
            if (isClickFromNotification) {
                Analytics.getInstance().trackCall("Move Call - Notification", "xsi-callretrieve");
            } else {
                Analytics.getInstance().trackCall("Move Call - Widget", "xsi-callretrieve");
            }
        } else if (requestType == 10002) {
            if (isClickFromNotification) {
                Analytics.getInstance().trackCall("Transfer Call - Notification", "xsi-consulttransfer");
            } else {
                Analytics.getInstance().trackCall("Transfer Call - Widget", "xsi-consulttransfer");
            }
        }
        showLoadingState(requestType, isClickFromNotification);
        WidgetCallRequest manager = new WidgetCallRequest(this, requestType, this, isClickFromNotification);
        manager.execute();
    }

    /**
     * Sends an explicit broadcast to CallFeatureWidgetProvider only when the call-control widget
     * preference is on. The message travels in an extra whose key is the action string itself, and
     * only if it is non-empty; requestType -1 means no request. If the notification preference is
     * off, the service stops itself after every call here.
     */
    private void broadcastWidgetUpdate(String action, int requestType, String message) {
        if (IrisUtils.isCallControlWidgetEnabled()) {
            Intent i = new Intent(this, CallFeatureWidgetProvider.class);
            i.setAction(action);
            i.putExtra("connect.widget.REQUEST_TYPE", requestType);
            if (!TextUtils.isEmpty(message)) {
                i.putExtra(action, message);
            }
            this.sendBroadcast(i);
        }
        if (!IrisUtils.isCallControlNotificationEnabled()) {
            this.stopSelf();
        }
    }

    /**
     * Inserts one contact in a single batch: a raw contact with null account type and name, a
     * structured name set to the app name, and a mobile phone entry holding the callback number
     * string. contactIndex is 0, the list size before the first add, so both data rows
     * back-reference the ID produced by the raw-contact insert.
     */
    public void createCallbackContact() {
        ArrayList<ContentProviderOperation> cntProOper = new ArrayList<>();
        int contactIndex = cntProOper.size();//ContactSize

        //Newly Inserted contact
        //A raw contact will be inserted ContactsContract.RawContacts table in contacts database.
        cntProOper.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)//Step1
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null).build());

        //Display name will be inserted in ContactsContract.Data table
        cntProOper.add(ContentProviderOperation.newInsert(android.provider.ContactsContract.Data.CONTENT_URI)//Step2
                .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, contactIndex)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, getString(R.string.app_name)).build());

        //Phone number will be inserted in ContactsContract.Data table
        cntProOper.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(android.provider.ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, contactIndex)//Step3
                .withValue(ContactsContract.Data.MIMETYPE, android.provider.ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.Data.DATA1, getString(R.string.callback_number_string))
                .withValue(ContactsContract.Data.DATA2, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE).build());
        try {
            getApplicationContext().getContentResolver().applyBatch(ContactsContract.AUTHORITY, cntProOper);
        } catch (RemoteException | android.content.OperationApplicationException e1) {
        }
    }

    /**
     * Returns true when the contacts phone lookup finds any row for the callback number string,
     * whatever its name; this lets the callback contact be inserted only once.
     */
    public boolean hasCallbackContact() {
        Uri lookupUri = Uri.withAppendedPath(
                ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(getString(R.string.callback_number_string)));
        final String[] mPhoneNumberProjection = new String[]{
                ContactsContract.PhoneLookup._ID, //0
                ContactsContract.PhoneLookup.NUMBER, //1
                ContactsContract.PhoneLookup.DISPLAY_NAME //2
        };
        Cursor cur = getApplicationContext().getContentResolver().query(lookupUri, mPhoneNumberProjection, null, null, null);

        // The finally block closes the cursor on both the true and the false return paths.
        try {
            if (cur.moveToFirst()) {
                return true;
            }
        } finally {
            if (cur != null)
                cur.close();
        }
        return false;
    }

    /**
     * Sets the stored move-call availability flag in one of three ways. The
     * widget_callmovedisabled resource forces false; the widget_ischeckfacavailable resource asks
     * the server asynchronously for feature access codes; otherwise the flag is true. Each path
     * that completes then redraws the notification only if the user is logged in or has a saved
     * user name and password, and then asks the widget to refresh.
     */
    private void refreshFeatureAccess() {
        boolean callmoveDisabled = getResources().getBoolean(R.bool.widget_callmovedisabled);
        if (callmoveDisabled) {
            PreferenceUtil.putUserBoolean("KEY_MOVE_CALL_FEATURE_AVAILABILITY", false);
            boolean isUserLoggedIn = ((IrisApp) getApplicationContext()).isLoggedIn();
            String userName = PreferenceUtil.getGlobalString("uName", null);
            String password = PreferenceUtil.getSavedPassword();
            if (isUserLoggedIn || (!TextUtils.isEmpty(userName) && !TextUtils.isEmpty(password))) {
                updateNotification(false, false);
            }
            broadcastWidgetUpdate("connect.widget.REFRESH_VIEW", -1, null);
        } else {
            boolean isFACAvailable = getResources().getBoolean(R.bool.widget_ischeckfacavailable);
            if (isFACAvailable) {
                // The result arrives later in onNext. On error nothing is stored and neither the
                // notification nor the widget is refreshed, so the flag keeps its earlier value.
                XsiSessionManager.getInstance().requestFacCode()
                        .subscribe(new Subscriber() {

                            @Override
                            public void onCompleted() {

                            }

                            @Override
                            public void onError(Throwable e) {
                            }

                            @Override
                            public void onNext(Object o) {
                                onFeatureAccessCodes((FeatureAccessCodes) o);
                            }

                            public void onFeatureAccessCodes(FeatureAccessCodes featureAccessCodes) {
                                // Null codes leave the flag unchanged but still lead to the
                                // refresh below; an exception from hasCallRetrieveCode stores
                                // false.
                                if (featureAccessCodes != null) {

                                    try {
                                        PreferenceUtil.putUserBoolean("KEY_MOVE_CALL_FEATURE_AVAILABILITY", featureAccessCodes.hasCallRetrieveCode());
                                    } catch (Exception e) {
                                        PreferenceUtil.putUserBoolean("KEY_MOVE_CALL_FEATURE_AVAILABILITY", false);
                                    }
                                }
                                String userName = PreferenceUtil.getGlobalString("uName", null);
                                String password = PreferenceUtil.getSavedPassword();
                                boolean isUserLoggedIn = ((IrisApp) getApplicationContext()).isLoggedIn();
                                if (isUserLoggedIn || (!TextUtils.isEmpty(userName) && !TextUtils.isEmpty(password))) {
                                    updateNotification(false, false);
                                }
                                broadcastWidgetUpdate("connect.widget.REFRESH_VIEW", -1, null);

                            }
                        });
            } else {
                PreferenceUtil.putUserBoolean("KEY_MOVE_CALL_FEATURE_AVAILABILITY", true);
                String userName = PreferenceUtil.getGlobalString("uName", null);
                String password = PreferenceUtil.getSavedPassword();
                boolean isUserLoggedIn = ((IrisApp) getApplicationContext()).isLoggedIn();
                if (isUserLoggedIn || (!TextUtils.isEmpty(userName) && !TextUtils.isEmpty(password))) {
                    updateNotification(false, false);
                }
                broadcastWidgetUpdate("connect.widget.REFRESH_VIEW", -1, null);
            }
        }
    }

    /**
     * Modes LAUNCH open the app, CALL_MOVE move, CALL_TRANSFER transfer, SETTING settings; any other mode returns null.
     */
    private PendingIntent createPendingIntent(int mode) {
        // Every PendingIntent uses request code 0, so they are told apart only by their intents:
        // CALL_MOVE and CALL_TRANSFER differ by action, and LAUNCH and SETTING by target activity.
        PendingIntent contentIntent = null;
        switch (mode) {
            case PENDING_INTENT_MODE.LAUNCH:
                Intent notificationIntent = new Intent(this, SplashActivity.class);
                // NEW_TASK with CLEAR_TASK starts the splash screen in a fresh task, finishing any
                // activities already in that task.
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
                break;
            case PENDING_INTENT_MODE.CALL_MOVE:
                Intent callMoveIntent = new Intent(this, ForegroundNotificationService.class);
                callMoveIntent.setAction("notification_call_move");
                // Tapping sends notification_call_move back to onStartCommand, where it is handled
                // as a notification click.
                contentIntent = PendingIntent.getService(this, 0, callMoveIntent, 0);
                break;
            case PENDING_INTENT_MODE.CALL_TRANSFER:
                Intent moveCallIntent = new Intent(this, ForegroundNotificationService.class);
                moveCallIntent.setAction("notification_call_transfer");
                contentIntent = PendingIntent.getService(this, 0, moveCallIntent, 0);
                break;
            case PENDING_INTENT_MODE.SETTING:
                Intent settingIntent = new Intent(this, HomeScreenActivity.class);
                settingIntent.setAction("notification_settings");
                settingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                contentIntent = PendingIntent.getActivity(this, 0, settingIntent, 0);
                break;
        }
        return contentIntent;
    }

    /**
     * Any non-String response, including null, counts as a completed refresh: the notification is
     * redrawn if the user is logged in or has saved credentials, then the widget is refreshed. A
     * String response changes nothing, so the loading state set by startCallRequest stays on the
     * notification.
     */
    private void handleRefreshResponse(Object response) {
        if (!(response instanceof String)) {
            boolean isUserLoggedIn = ((IrisApp) getApplicationContext()).isLoggedIn();
            String userName = PreferenceUtil.getGlobalString("uName", null);
            String password = PreferenceUtil.getSavedPassword();
            if (isUserLoggedIn || (!TextUtils.isEmpty(userName) && !TextUtils.isEmpty(password))) {
                updateNotification(false, false);
            }
            broadcastWidgetUpdate("connect.widget.REFRESH_VIEW", -1, null);
        }
    }

    /**
     * Maps the stored KEY_PERSONA_INFORMATION code to its label: 1001 is hidden, 1002 is business,
     * 1003 is personal. No stored value (-1) or any other code gives null, which hides the persona
     * line.
     */
    private String getPersonaText() {
        String s = null;
        int personaMode = PreferenceUtil.getUserInt("KEY_PERSONA_INFORMATION", -1);
        if (personaMode != -1) {
            switch (personaMode) {
                case 1001:
                    s = getString(R.string.persona_hidden_text);
                    break;
                case 1002:
                    s = getString(R.string.persona_business_text);
                    break;
                case 1003:
                    s = getString(R.string.persona_personal_text);
                    break;
            }
        }
        return s;
    }

    /**
     * Reads the move-call availability flag, defaulting to true when it was never stored. On
     * Nougat and up, only the move text button is shown or hidden, and its click is cleared when
     * hidden. Before Nougat two alternative rows are swapped: one with move, transfer and
     * settings, and one without move that gets its own transfer and settings clicks.
     */
    private void updateCallButtons(RemoteViews mView) {
        boolean state = PreferenceUtil.getUserBoolean("KEY_MOVE_CALL_FEATURE_AVAILABILITY", true);
        if (state) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                mView.setViewVisibility(R.id.tv_call_pull, View.VISIBLE);
                mView.setOnClickPendingIntent(R.id.tv_call_pull, createPendingIntent(PENDING_INTENT_MODE.CALL_MOVE));
            } else {
                mView.setOnClickPendingIntent(R.id.iv_call_pull, createPendingIntent(PENDING_INTENT_MODE.CALL_MOVE));
                mView.setViewVisibility(R.id.action_button_container, View.VISIBLE);
                mView.setViewVisibility(R.id.action_button_container_move_disable, View.GONE);
                mView.setOnClickPendingIntent(R.id.iv_setting_menu, createPendingIntent(PENDING_INTENT_MODE.SETTING));
                mView.setOnClickPendingIntent(R.id.iv_call_transfer, createPendingIntent(PENDING_INTENT_MODE.CALL_TRANSFER));
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                mView.setViewVisibility(R.id.tv_call_pull, View.GONE);
                // Remove the listener.
                mView.setOnClickPendingIntent(R.id.tv_call_pull, null);
            } else {
                mView.setViewVisibility(R.id.action_button_container, View.GONE);
                mView.setViewVisibility(R.id.action_button_container_move_disable, View.VISIBLE);
                mView.setOnClickPendingIntent(R.id.iv_setting_menu_move_disable, createPendingIntent(PENDING_INTENT_MODE.SETTING));
                mView.setOnClickPendingIntent(R.id.iv_call_transfer_move_disable, createPendingIntent(PENDING_INTENT_MODE.CALL_TRANSFER));
            }
        }
    }

    /**
     * Lollipop and up format the number with the default locale's country code as the region;
     * older versions use the single-argument formatter.
     */
    private String formatPhoneNumber(String number) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            return PhoneNumberUtils.formatNumber(number, Locale.getDefault().getCountry());
        } else {
            return PhoneNumberUtils.formatNumber(number);
        }
    }
}
