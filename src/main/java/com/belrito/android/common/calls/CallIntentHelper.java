/*
 * Builds intents aimed at the activity class given at construction and starts them through the
 * stored context. Each send method delegates to a matching create method, which stamps one of the
 * action constants onto the intent so the receiving activity can tell the requests apart. The
 * call, update and selected actions also carry the call id under EXTRA_CALL_ID; the XSI action
 * carries no extras.
 */
package com.belrito.android.common.calls;

import android.content.Context;
import android.content.Intent;

import com.belrito.android.helper.IntentFactory;

/**
 * Helper class to send voip call intent for different actions.
 */
public class CallIntentHelper {

    public static final String EXTRA_CALL_ID = "EXTRA_CALL_ID";
    public static final String ACTION_VOICE_CALL = "action_voice_call";
    public static final String ACTION_XSI_CALL = "action_xsi_call";

    public static final String ACTION_VOICE_CALL_UPDATE = "action_voice_call_update";
    public static final String ACTION_VOICE_CALL_SELECTED = "action_voice_call_selected";

    public static final int NO_CURRENT_CALL_ID = -1;
    private Context context;
    private Class<?> activity;

    /**
     * Both the context and the activity class are kept for the helper's lifetime, and every intent
     * it builds targets that single activity.
     */
    public CallIntentHelper(Context context, Class<?> activity) {
	this.context = context;
	this.activity = activity;
    }

    public void sendCallIntent(int callId) {
	Intent intent = createVoipCallIntent(callId);
	context.startActivity(intent);
    }

    public void sendUpdateCallIntent(int callId) {
	Intent intent = createVoipCallUpdateIntent(callId);
	context.startActivity(intent);
    }

    /**
     * The private factory adds no extras, so the call id is attached here rather than inside
     * createVoipCallSelectedIntent.
     */
    public void sendCallSelectedIntent(int callId) {
	Intent intent = createVoipCallSelectedIntent();
	intent.putExtra(EXTRA_CALL_ID, callId);
	context.startActivity(intent);
    }

    public void sendXsiCallIntent() {
	Intent intent = createXsiCallIntent();
	context.startActivity(intent);
    }

    /**
     * Public so a caller can take the intent without starting it, for example to wrap it in a
     * notification.
     */
    public Intent createVoipCallIntent(int callId) {
	Intent intent = IntentFactory.newIntent(context, activity);
	intent.setAction(ACTION_VOICE_CALL);
	intent.putExtra(EXTRA_CALL_ID, callId);
	return intent;
    }

    public Intent createXsiCallIntent() {
	Intent intent = IntentFactory.newIntent(context, activity);
	intent.setAction(ACTION_XSI_CALL);
	return intent;
    }

    private Intent createVoipCallSelectedIntent() {
	Intent intent = IntentFactory.newIntent(context, activity);
	intent.setAction(ACTION_VOICE_CALL_SELECTED);
	return intent;
    }

    public Intent createVoipCallUpdateIntent(int callId) {
	Intent intent = IntentFactory.newIntent(context, activity);
	intent.setAction(ACTION_VOICE_CALL_UPDATE);
	intent.putExtra(EXTRA_CALL_ID, callId);
	return intent;
    }
}
