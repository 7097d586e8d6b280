/*
 * Drives a call-control home-screen widget that redraws every instance of itself on each broadcast
 * it receives. buildWidgetView picks one of three states from the broadcast action and the stored
 * sign-in data: a message panel, the transfer, pull and settings buttons, or a progress state on
 * one of those buttons. Each state attaches click PendingIntents from createPendingIntent that
 * open SplashActivity or HomeScreenActivity or send an action to ForegroundNotificationService.
 * The KEY_MOVE_CALL_FEATURE_AVAILABILITY preference decides which of two button rows the button
 * and progress states show. onEnabled and onDisabled keep a global flag for whether an instance
 * exists.
 */
package org.belrito.iris.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.belrito.android.log.AppLogger;
import com.ikusicloud.SmartParrot.R;

import java.util.Locale;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.activity.SplashActivity;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.service.ForegroundNotificationService;
import org.belrito.iris.util.Branding;
import org.belrito.iris.util.PreferenceUtil;

/**
 * Implementation of App Widget functionality.
 */
public class CallFeatureWidgetProvider extends AppWidgetProvider {

    /**
     * Log tag for onReceive's debug message.
     */
    public static final String tag = CallFeatureWidgetProvider.class.getSimpleName();

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        // The ids passed in are ignored; every instance of this provider is looked up and redrawn,
        // with a null intent so buildWidgetView uses only the login check.
        ComponentName thisWidget = new ComponentName(context,
                CallFeatureWidgetProvider.class);
        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        for (int widgetId : allWidgetIds) {
            RemoteViews remoteViews = buildWidgetView(context, null);
            appWidgetManager.updateAppWidget(widgetId, remoteViews);
        }
    }


    @Override
    public void onEnabled(Context context) {
        // Called when the first instance is added; records in the global preference
        // call_control_widget that a widget exists.
        setWidgetEnabled(true);
    }

    @Override
    public void onDisabled(Context context) {
        // Called after the last instance is removed; clears that same preference.
        setWidgetEnabled(false);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // super.onReceive first dispatches standard widget broadcasts to onUpdate, onEnabled and
        // the like. An update broadcast that reaches onUpdate therefore redraws every instance
        // twice: once there with a null intent, and again below, where its action falls through to
        // the same login check.
        super.onReceive(context, intent);
        AppLogger.logDebug(tag, "onReceiveCalled");
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        ComponentName thisWidget = new ComponentName(context,
                CallFeatureWidgetProvider.class);
        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

        // Any broadcast, including the custom connect.widget actions, rebuilds all instances with
        // identical views.
        for (int widgetId : allWidgetIds) {
            RemoteViews remoteViews = buildWidgetView(context, intent);
            appWidgetManager.updateAppWidget(widgetId, remoteViews);
        }
    }


    @Override
    public void onRestored(Context context, int[] oldWidgetIds, int[] newWidgetIds) {
        super.onRestored(context, oldWidgetIds, newWidgetIds);
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
    }

    /**
     * Build widget view based on state
     */
    private RemoteViews buildWidgetView(Context context, Intent intent) {
        // A fresh RemoteViews from the layout is built on every call and updateAppWidget replaces
        // the shown views with it, so each state must set everything it depends on.
        RemoteViews mView = new RemoteViews(context.getPackageName(), R.layout.widget_call_feature_layout);

        boolean isUserLoggedIn = ((IrisApp) context.getApplicationContext()).isLoggedIn();
        String mUserName = PreferenceUtil.getGlobalString("uName", null);
        // A stored user name and password, both non-empty, count as signed in for display even
        // when isLoggedIn is false.
        String mPassword = PreferenceUtil.getSavedPassword();

        if (intent == null) {
            /**
             * Widget is null first time or when rebooted.
             * Condition checks to find if user is already logged in the
             * application and set view depending on session.
             */
            if (isUserLoggedIn || (!TextUtils.isEmpty(mUserName) && !TextUtils.isEmpty(mPassword))) {
                mView = showActionButtons(context, mView);
            } else {
                mView = showMessageView(context, mView, true, context.getString(R.string.widget_login_text));
            }
        } else {
            /**
             *
             * Handle sign in and refresh widgets, to check if user is logged in and set view depending on user action
             */
            if (!TextUtils.isEmpty(intent.getAction()) && (intent.getAction().equalsIgnoreCase("connect.widget.SIGNIN") || intent.getAction().equalsIgnoreCase("connect.widget.REFRESH_VIEW"))) {
                // Actions are compared ignoring case; SIGNIN and REFRESH_VIEW show the buttons
                // without checking the login state.
                mView = showActionButtons(context, mView);
            }

            /**
             * Signout widget. This is widget is view when logged out of the application
             */
            else if (!TextUtils.isEmpty(intent.getAction()) && intent.getAction().equalsIgnoreCase("connect.widget.SIGNOUT")) {
                mView = showMessageView(context, mView, true, context.getString(R.string.widget_login_text));
            }

            /**
             *
             * Handle the loading based on user action
             */
            else if (!TextUtils.isEmpty(intent.getAction()) && intent.getAction().equalsIgnoreCase("connect.widget.UPDATE_LOADING")) {
                // A missing type defaults to -1, which matches neither progress branch, so only
                // the shared visibility and persona updates apply.
                int type = intent.getIntExtra("connect.widget.REQUEST_TYPE", -1);
                mView = showProgressState(context,mView,type);
            }

            /**
             * Handle widget message state based on system state
             */
            else if (!TextUtils.isEmpty(intent.getAction()) && intent.getAction().equalsIgnoreCase("connect.widget.UPDATE_MESSAGE")) {

                // The message is read from an extra whose key equals the action name; an empty or
                // missing message falls back to the action buttons.
                String message = intent.getStringExtra("connect.widget.UPDATE_MESSAGE");
                if (!TextUtils.isEmpty(message)) {
                    mView = showMessageView(context, mView, false, intent.getStringExtra("connect.widget.UPDATE_MESSAGE"));
                } else {
                    mView = showActionButtons(context, mView);
                }

            } else {
                // Any other action, including the standard update broadcast, gets the same login
                // check as a null intent.
                if (isUserLoggedIn || (!TextUtils.isEmpty(mUserName) && !TextUtils.isEmpty(mPassword))) {
                    mView = showActionButtons(context, mView);
                } else {
                    mView = showMessageView(context, mView, true, context.getString(R.string.widget_login_text));
                }
            }

        }

        //Set branding color
        mView.setInt(R.id.iv_call_transfer, "setColorFilter", Branding.resolveColor(context, R.color.PrimaryBackground));
        mView.setInt(R.id.iv_call_pull, "setColorFilter", Branding.resolveColor(context, R.color.PrimaryBackground));
        mView.setInt(R.id.iv_call_setting, "setColorFilter", Branding.resolveColor(context, R.color.PrimaryBackground));

        // Colors are applied after the state is chosen, so every state carries them, including the
        // message state with the icons hidden.
        mView.setTextColor(R.id.app_name, Branding.resolveColor(context, R.color.AccentText));

        return mView;

    }


    /**
     * Show a message to the user
     */
    private RemoteViews showMessageView(Context context, RemoteViews mView, boolean isSignInWidget, String message) {

        // The main row becomes INVISIBLE rather than GONE, so it keeps its space in the layout
        // while the message is shown; the alternate row and the progress container are removed.
        mView.setViewVisibility(R.id.action_button_container, View.INVISIBLE);
        mView.setViewVisibility(R.id.action_button_container_move_disable, View.GONE);
        mView.setViewVisibility(R.id.progress_container, View.GONE);
        mView.setViewVisibility(R.id.container_text, View.VISIBLE);

        // A status message taps through to the service with REFRESH_VIEW; the sign-in prompt taps
        // through to the app launch instead.
        if (!isSignInWidget) {
            //Register onclick listener and set the value to text view
            mView.setOnClickPendingIntent(R.id.container_text, createPendingIntent(PENDING_INTENT_MODE.REFRESH_VIEW, context));

            // Every message except the transfer-success text, compared ignoring case, gets a space
            // and widget_tap_to_continue_text appended; the success text is shown as is.
            if (TextUtils.isEmpty(message) || !message.equalsIgnoreCase(context.getString(R.string.widget_call_transfer_success)))
                message = message + " " + context.getString(R.string.widget_tap_to_continue_text);

            //Set the persona text
            String personaText = getPersonaText(context);
            if (!TextUtils.isEmpty(personaText)) {
                mView.setViewVisibility(R.id.persona_container, View.VISIBLE);

                // The persona line fills persona_widget_default_text with the persona label and
                // the formatted number, or with an empty string when no number is stored.
                String number = PreferenceUtil.getUserString("KEY_PERSONA_NUMBER", null);
                if (!TextUtils.isEmpty(number))
                    mView.setTextViewText(R.id.tv_persona, String.format(context.getString(R.string.persona_widget_default_text), personaText, formatPhoneNumber(number)));
                else
                    mView.setTextViewText(R.id.tv_persona, String.format(context.getString(R.string.persona_widget_default_text), personaText, ""));
            } else
                mView.setViewVisibility(R.id.persona_container, View.INVISIBLE);
        } else {
            // The sign-in prompt hides the persona line whatever persona is stored.
            mView.setViewVisibility(R.id.persona_container, View.INVISIBLE);

            //Register listener to sign in
            mView.setOnClickPendingIntent(R.id.container_text, createPendingIntent(PENDING_INTENT_MODE.LAUNCH, context));
        }

        //Set in application message
        mView.setTextViewText(R.id.tv_msg_text, message);

        //set the listener on the complete parent view
        mView.setOnClickPendingIntent(R.id.widget_top_layout_container, createPendingIntent(PENDING_INTENT_MODE.LAUNCH, context));

        return mView;
    }

    /**
     * Show the action buttons on the widget
     */
    private RemoteViews showActionButtons(Context context, RemoteViews mView) {

        // Shows the main row and hides message and progress. applyMoveFeatureState below may then
        // swap the main row for the alternate one, so it must run after these visibility calls.
        mView.setViewVisibility(R.id.action_button_container, View.VISIBLE);
        mView.setViewVisibility(R.id.progress_container, View.GONE);
        mView.setViewVisibility(R.id.container_text, View.GONE);

        //Enable the containers
        mView.setBoolean(R.id.call_pull_container, "setEnabled", true);
        // Turned on explicitly because showProgressState turns these containers off while a
        // request runs.
        mView.setBoolean(R.id.call_transfer_container, "setEnabled", true);
        mView.setBoolean(R.id.call_transfer_container_move_disable, "setEnabled", true);

        //set on click listener
        mView.setOnClickPendingIntent(R.id.call_transfer_container, createPendingIntent(PENDING_INTENT_MODE.CALL_TRANSFER, context));
        // Each main-row container gets its own service or activity intent; the alternate row gets
        // its intents in applyMoveDisableState.
        mView.setOnClickPendingIntent(R.id.call_pull_container, createPendingIntent(PENDING_INTENT_MODE.CALL_MOVE, context));
        mView.setOnClickPendingIntent(R.id.call_setting_container, createPendingIntent(PENDING_INTENT_MODE.SETTING, context));
        mView.setOnClickPendingIntent(R.id.widget_top_layout_container, createPendingIntent(PENDING_INTENT_MODE.LAUNCH, context));

        //Enable or disable based on the move call feature state
        applyMoveFeatureState(context, mView);

        //Set the persona text
        String personaText = getPersonaText(context);
        if (!TextUtils.isEmpty(personaText)) {
            mView.setViewVisibility(R.id.persona_container, View.VISIBLE);

            String number = PreferenceUtil.getUserString("KEY_PERSONA_NUMBER", null);
            if (!TextUtils.isEmpty(number))
                mView.setTextViewText(R.id.tv_persona, String.format(context.getString(R.string.persona_widget_default_text), personaText, formatPhoneNumber(number)));
            else
                mView.setTextViewText(R.id.tv_persona, String.format(context.getString(R.string.persona_widget_default_text), personaText, ""));
        } else
            mView.setViewVisibility(R.id.persona_container, View.INVISIBLE);

        //Remove the loaders
        mView.setViewVisibility(R.id.progress_bar_call_pull, View.GONE);
        // Alpha 255 is fully opaque, undoing the dimming that marks a running request.
        mView.setInt(R.id.iv_call_pull, "setAlpha", 255);

        mView.setViewVisibility(R.id.progress_bar_call_transfer, View.GONE);
        mView.setInt(R.id.iv_call_transfer, "setAlpha", 255);
        mView.setInt(R.id.iv_call_transfer_move_disable, "setAlpha", 255);
        mView.setViewVisibility(R.id.progress_bar_call_transfer_move_disable, View.GONE);

        return mView;
    }


    /**
     * show progress state
     */
    private RemoteViews showProgressState(Context context, RemoteViews mView, int type) {


        // Keeps the buttons on screen and marks one request as running. Type 10001 dims the pull
        // icon and shows its spinner. Type 10002 does the same for transfer, in the main row when
        // the move feature preference is true or in the alternate row when it is false. Both
        // main-row containers are turned off for 10001 and for 10002 in the main row, and any
        // other type changes only visibility and the persona line.
        mView.setViewVisibility(R.id.action_button_container, View.VISIBLE);
        mView.setViewVisibility(R.id.progress_container, View.GONE);
        mView.setViewVisibility(R.id.container_text, View.GONE);
        if (type == 10001) {
            mView.setViewVisibility(R.id.progress_bar_call_pull, View.VISIBLE);
            mView.setViewVisibility(R.id.progress_bar_call_transfer, View.GONE);

            // The dimmed alpha comes from the widget_progress_alpha integer resource.
            mView.setInt(R.id.iv_call_pull, "setAlpha", context.getResources().getInteger(R.integer.widget_progress_alpha));
            mView.setInt(R.id.iv_call_transfer, "setAlpha", 255);

            //disable the controls
            mView.setBoolean(R.id.call_pull_container, "setEnabled", false);
            mView.setBoolean(R.id.call_transfer_container, "setEnabled", false);
        } else if (type == 10002) {
            //depending on the enabled state show either of the two button full transparent
            boolean state = PreferenceUtil.getUserBoolean("KEY_MOVE_CALL_FEATURE_AVAILABILITY", true);
            // Read with the same default of true as applyMoveFeatureState, so the spinner lands in
            // whichever row that method makes visible below.
            if (state) {
                mView.setViewVisibility(R.id.progress_bar_call_transfer, View.VISIBLE);
                mView.setViewVisibility(R.id.progress_bar_call_pull, View.GONE);

                mView.setInt(R.id.iv_call_pull, "setAlpha", 255);
                mView.setInt(R.id.iv_call_transfer, "setAlpha", context.getResources().getInteger(R.integer.widget_progress_alpha));

                //disable controls
                mView.setBoolean(R.id.call_pull_container, "setEnabled", false);
                mView.setBoolean(R.id.call_transfer_container, "setEnabled", false);
            } else {
                // In the alternate row only its transfer container is dimmed and turned off.
                mView.setViewVisibility(R.id.progress_bar_call_transfer_move_disable, View.VISIBLE);
                mView.setInt(R.id.iv_call_transfer_move_disable, "setAlpha", context.getResources().getInteger(R.integer.widget_progress_alpha));
                mView.setBoolean(R.id.call_transfer_container_move_disable, "setEnabled", false);
            }

        }

        //Enable or disable based on the move call feature state
        applyMoveFeatureState(context, mView);

        //Set the persona text
        String personaText = getPersonaText(context);
        if (!TextUtils.isEmpty(personaText)) {
            mView.setViewVisibility(R.id.persona_container, View.VISIBLE);
            String number = PreferenceUtil.getUserString("KEY_PERSONA_NUMBER", null);
            if (!TextUtils.isEmpty(number))
                mView.setTextViewText(R.id.tv_persona, String.format(context.getString(R.string.persona_widget_default_text), personaText, formatPhoneNumber(number)));
            else
                mView.setTextViewText(R.id.tv_persona, String.format(context.getString(R.string.persona_widget_default_text), personaText, ""));
        } else
            mView.setViewVisibility(R.id.persona_container, View.INVISIBLE);

        //set the listener on the complete parent view
        mView.setOnClickPendingIntent(R.id.widget_top_layout_container, createPendingIntent(PENDING_INTENT_MODE.LAUNCH, context));

        return mView;

    }

    /**
     * Change the visibility based on move state on system
     */
    private void applyMoveDisableState(Context context, boolean isDisable, RemoteViews mView) {
        // Switches between the two action rows. The alternate row gets click intents for transfer
        // and settings; the main row gets only the pull intent here, with its other intents set by
        // showActionButtons.
        if (isDisable) {
            mView.setViewVisibility(R.id.action_button_container_move_disable, View.VISIBLE);
            mView.setViewVisibility(R.id.action_button_container, View.GONE);
            mView.setOnClickPendingIntent(R.id.call_transfer_container_move_disable, createPendingIntent(PENDING_INTENT_MODE.CALL_TRANSFER, context));
            mView.setOnClickPendingIntent(R.id.call_setting_container_move_disable, createPendingIntent(PENDING_INTENT_MODE.SETTING, context));
        } else {
            mView.setViewVisibility(R.id.action_button_container_move_disable, View.GONE);
            mView.setViewVisibility(R.id.action_button_container, View.VISIBLE);
            mView.setOnClickPendingIntent(R.id.call_pull_container, createPendingIntent(PENDING_INTENT_MODE.CALL_MOVE, context));
        }
    }

    /**
     * Creates the pending intent.
     *
     * @param mode    the pending intent mode
     * @param context the context
     * @return the pending intent
     */
    private PendingIntent createPendingIntent(int mode, Context context) {

        // Maps a PENDING_INTENT_MODE value to a PendingIntent, or null for an unknown mode. All
        // use request code 0 and no flags. They stay separate because each intent differs from the
        // others in target component or action, so creating one does not replace another.
        PendingIntent pendingIntent = null;

        switch (mode) {

            case PENDING_INTENT_MODE.LAUNCH: //Widget gets clicked for front application launch
                Intent launchIntent = new Intent(context, SplashActivity.class);
                // NEW_TASK is required to start an activity from a non-activity context, and
                // CLEAR_TASK, which works only together with it, clears any existing task of that
                // activity before it starts.
                launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                pendingIntent = PendingIntent.getActivity(context, 0, launchIntent, 0);
                break;

            case PENDING_INTENT_MODE.REFRESH_VIEW: //Widget gets clicked for sending query to foreground service
                Intent mIntent = new Intent(context, ForegroundNotificationService.class);
                // The service tells the taps apart only by these action strings.
                mIntent.setAction("notification_signin");
                pendingIntent = PendingIntent.getService(context, 0, mIntent, 0);
                break;

            case PENDING_INTENT_MODE.SETTING: //Widget gets clicked for settings
                Intent settingIntent = new Intent(context, HomeScreenActivity.class);
                settingIntent.setAction("widget_settings");
                settingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                pendingIntent = PendingIntent.getActivity(context, 0, settingIntent, 0);
                break;

            case PENDING_INTENT_MODE.CALL_TRANSFER: //Widget gets clicked for transfer
                Intent callTransferIntent = new Intent(context, ForegroundNotificationService.class);
                callTransferIntent.setAction("widget_call_transfer");
                pendingIntent = PendingIntent.getService(context, 0, callTransferIntent, 0);
                break;

            case PENDING_INTENT_MODE.CALL_MOVE: //Widget gets clicked for pulling call
                Intent moveCallIntent = new Intent(context, ForegroundNotificationService.class);
                moveCallIntent.setAction("widget_call_move");
                pendingIntent = PendingIntent.getService(context, 0, moveCallIntent, 0);
                break;
        }

        return pendingIntent;

    }

    /**
     * control the enable and disable state of the move feature
     */
    private void applyMoveFeatureState(Context context, RemoteViews mView) {
        //Find the move call feature state
        boolean state = PreferenceUtil.getUserBoolean("KEY_MOVE_CALL_FEATURE_AVAILABILITY", true);
        // A missing preference counts as available, giving the main row with the pull button;
        // false switches to the alternate row.
        if (state) {
            applyMoveDisableState(context, false, mView);
        } else {
            applyMoveDisableState(context, true, mView);
        }
    }

    /**
     * Method to get persona text
     */
    private String getPersonaText(Context context) {
        // Returns null for an unset value (-1) or any value other than 1001, 1002 and 1003, and
        // every caller hides the persona line on null.
        String personaText = null;

        //Get set value for persona information of user
        int value = PreferenceUtil.getUserInt("KEY_PERSONA_INFORMATION", -1);
        if (value != -1) {
            switch (value) {
                case 1001:
                    personaText = context.getString(R.string.persona_hidden_text);
                    break;
                case 1002:
                    personaText = context.getString(R.string.persona_business_text);
                    break;
                case 1003:
                    personaText = context.getString(R.string.persona_personal_text);
                    break;
            }
        }
        return personaText;
    }

    /**
     * Method to format the phone number
     */
    private String formatPhoneNumber(String number) {
        // From Lollipop on, the number is formatted for the country of the device's default
        // locale; older releases use the single-argument overload.
        String formattedNumber;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            formattedNumber = PhoneNumberUtils.formatNumber(number, Locale.getDefault().getCountry());
        } else {
            formattedNumber = PhoneNumberUtils.formatNumber(number);
        }

        return formattedNumber;
    }


    /**
     * Method to set the widget active status on the system
     */
    private void setWidgetEnabled(boolean state) {
        // Written to a global preference, unlike the per-user persona and move-feature settings
        // read above.
        PreferenceUtil.putGlobalBoolean("call_control_widget", state);
    }


    /**
     * Pending intent modes
     */
    public static class PENDING_INTENT_MODE {
        /**
         * Selectors for createPendingIntent only; the system never sees them, since every
         * PendingIntent uses request code 0.
         */
        public static final int LAUNCH = 100;
        public static final int CALL_MOVE = 101;
        public static final int CALL_TRANSFER = 102;
        public static final int SETTING = 103;
        public static final int REFRESH_VIEW = 104;

    }
}
