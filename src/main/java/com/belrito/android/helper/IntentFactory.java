/*
 * Builds Intents for opening an app screen and for placing a phone call.
 */
package com.belrito.android.helper;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class IntentFactory {

	public static Intent newIntent(Context a_Context, Class<?> a_Receiver) {
		Intent intent = new Intent(a_Context, a_Receiver);
		// CLEAR_TOP with SINGLE_TOP reuses a running instance of the target through onNewIntent;
		// NEW_TASK lets a non-Activity context start it.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}

	public static Intent createCallIntent(String aDestination) {
		Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.fromParts("tel",
				aDestination, null));
		return callIntent;
	}
}
