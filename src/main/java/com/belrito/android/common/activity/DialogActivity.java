package com.belrito.android.common.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrito.android.common.calls.CallHelper;
import com.belrito.android.common.connection.Call911Manager;
import com.belrito.android.helper.AppUtils;
import com.ikusicloud.SmartParrot.R;

/**
 * Alert shown in its own dialog-styled window, chosen by EXTRA_DIALOG_TYPE:
 * EMERGENCY_DIALOG says the emergency number cannot be called over VoIP; WIFI_DIALOG offers to call
 * the emergency number last handed to the phone dialer over Wi-Fi (VoIP) instead.
 */
public class DialogActivity extends Activity {
	public static final String EXTRA_DIALOG_TYPE = "com.belrito.android.common.activity.EXTRA_DIALOG_TYPE";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A touch outside the window does not close the dialog. Only the buttons call finish.
		setFinishOnTouchOutside(false);
		String dialogType = getIntent().getStringExtra(EXTRA_DIALOG_TYPE);
		// The shared number is cleared below, so the click handler keeps this final copy and still
		// calls the number it showed.
		final String emergencyNumber = Call911Manager.getLastEmergencyNumber();

		// A WIFI_DIALOG with no stored number matches neither branch and closes at once through
		// the last one.
		if ("WIFI_DIALOG".equals(dialogType) && !TextUtils.isEmpty(emergencyNumber)) {
			// Asked once per number handed to the dialer.
			Call911Manager.setLastEmergencyNumber(null);
			setContentView(buildDialogView(getString(R.string.emergency_call_over_wifi, emergencyNumber), R.string.call,
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// the emergency check would hand the number to the phone dialer again
							new CallHelper(DialogActivity.this).makeVoIPCallBypassEmergencyCheck(emergencyNumber);
						}
					}, R.string.call_cancel));
		} else if ("EMERGENCY_DIALOG".equals(dialogType)) {
			// A negative id of 0 gives a single OK button that only closes the dialog.
			setContentView(buildDialogView(getString(R.string.voip_unavailable_emergency_number), R.string.call_ok, null, 0));
		} else {
			// A missing or unknown dialog type closes the activity without showing anything.
			finish();
		}
	}

	/**
	 * A message with a positive button and, when negativeId is not 0, a negative button. Both
	 * close the dialog; the positive one runs positiveAction first when given.
	 */
	private View buildDialogView(String message, int positiveId, final View.OnClickListener positiveAction, int negativeId) {
		// 24 dp on three sides. The bottom gets half of that, 12 dp, so the buttons sit nearer the
		// edge.
		int padding = AppUtils.dpToPx(this, 24.0);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(padding, padding, padding, padding / 2);

		TextView messageView = new TextView(this);
		messageView.setText(message);
		layout.addView(messageView);

		LinearLayout buttons = new LinearLayout(this);
		buttons.setGravity(Gravity.END);
		if (negativeId != 0) {
			// Added before the positive button, so with END gravity it sits to the left of it.
			buttons.addView(createButton(negativeId, null));
		}
		buttons.addView(createButton(positiveId, positiveAction));
		layout.addView(buttons);
		return layout;
	}

	private Button createButton(int textId, final View.OnClickListener action) {
		// The third argument is a style attribute, so the button is drawn borderless like standard
		// dialog buttons.
		Button button = new Button(this, null, android.R.attr.borderlessButtonStyle);
		button.setText(textId);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (action != null) {
					action.onClick(v);
				}
				// Runs after the action, so the action runs while the activity is still open.
				finish();
			}
		});
		return button;
	}
}
