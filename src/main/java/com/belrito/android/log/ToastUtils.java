package com.belrito.android.log;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class ToastUtils {

	/** Shows a short toast; callable from any thread, it is shown on the main thread. */
	public static void showToast(final Context context, final String message) {
		// Always posted, even from the main thread, so the toast appears after the current message
		// finishes.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
