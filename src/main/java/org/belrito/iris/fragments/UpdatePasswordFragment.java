/*
 * A full-screen dialog that lets the signed-in user change their password, shows how long the
 * current one has left, and signs them out afterwards. initViews wires the three EditTexts, an
 * expiry notice and a show/hide toggle, and a text watcher keeps the update button enabled only
 * while all three fields hold text. Tapping update validates the new entries and runs
 * XsiSessionManager.changePassword on a worker thread. A Handler then posts the result back to
 * onPasswordUpdated or showError. Success clears session data, stores the new password and shows a
 * dialog whose dismissal sends the user back to login.
 */
package org.belrito.iris.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.belrito.android.log.AppLogger;
import com.belrito.android.xsilibrary.core.ServiceError;
import com.belrito.android.xsilibrary.exception.MissingCredentialsException;
import com.belrito.android.xsilibrary.exception.NetworkProblemException;
import com.belrito.android.xsilibrary.exception.UnauthorizedXsiException;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.android.xsilibrary.exception.XsiRequestException;
import com.ikusicloud.SmartParrot.R;

import org.belrito.iris.activity.BaseFragmentActivity;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.activity.LoginActivity;
import org.belrito.iris.activity.SystemNotificationsActivity;
import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.callbacks.CallingModuleManager;
import org.belrito.iris.core.NetworkStatus;
import org.belrito.iris.core.SystemNotificationManager;
import org.belrito.iris.core.XsiSessionManager;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.util.Branding;
import org.belrito.iris.util.IrisUtils;
import org.belrito.iris.util.PreferenceUtil;

/**
 * Full screen dialog fragment for changing account password.
 */
public class UpdatePasswordFragment extends BaseDialogFragment implements TextWatcher, View.OnClickListener {

	public static final String TAG = UpdatePasswordFragment.class.getSimpleName();

	/**
	 * Boolean argument key. When the arguments hold true for it, initViews shows the expired
	 * notice in errorText and hides the expiry line.
	 */
	public static String passwordExpiredKey = "isPWDExpired";
	private View rootView;

	EditText oldPasswordField;
	EditText newPasswordField;
	EditText verifyPasswordField;
	TextView errorText;
	TextView showPasswordsToggle;
	TextView expiryTimeText;
	ImageView passwordMatchIcon;
	Button updateButton;
	String passwordExpiresDays;
	private TextView currentPasswordLabel;
	private TextView newPasswordLabel;
	/**
	 * Written by the worker thread started in onClick and read by the runnable it posts to the UI
	 * thread, which passes both values to showError.
	 */
	int errorCode = 0;
	String errorMessage = "";
	
	/**
	 * Attached to all three fields at the end of initViews, so every edit rechecks whether the
	 * update button can be enabled.
	 */
	TextWatcher passwordTextWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			updateButtonState();
		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_FRAME, R.style.AppDialogTheme);
	}

	@Override
	public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.update_password, null, false);
		Analytics.getInstance().trackScreen("Update Password");
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initViews(view);
		setupFooter();
		setupHeader();
		setupAdditional();
	}

	/***
	 * Method where all the views are initialized
	 * @param rootView to find views
	 */
	public void initViews(View rootView) {
		Bundle b = getArguments();
		// The days value is read from the cached user profile; when it is empty, the expiry line
		// is left unset.
		passwordExpiresDays = XsiSessionManager.getInstance().getUserProfileData().getPasswordExpiresDays();
		setTitle(R.string.update_password);
		setButtonListener(2, this);
		setCloseIcon(R.drawable.action_top_nav_arrow);
		setActionVisibility(View.GONE);
		
		oldPasswordField = (EditText) rootView.findViewById(R.id.oldPasswordET);
		newPasswordField = (EditText) rootView.findViewById(R.id.newPasswordET);
		verifyPasswordField = (EditText) rootView.findViewById(R.id.verifyPasswordET);
		errorText = (TextView) rootView.findViewById(R.id.errorTF);
		passwordMatchIcon = (ImageView) rootView.findViewById(R.id.passwdMatchCheck);
		IrisUtils.tintImageView(passwordMatchIcon, R.color.PrimaryBackground);
		updateButton = (Button) rootView.findViewById(R.id.updatePasswordBtn);
		updateButton.setOnClickListener(this);
		Branding.applyButtonReverseBackground(getContext(), updateButton);
		
		showPasswordsToggle = (TextView) rootView.findViewById(R.id.showPasswords);
		showPasswordsToggle.setOnClickListener(this);
		showPasswordsToggle.setTextColor(Branding.resolveColor(getContext(), R.color.PrimaryButton));

		expiryTimeText = (TextView) rootView.findViewById(R.id.expiryTime);
		currentPasswordLabel = (TextView)rootView.findViewById(R.id.currentPasswordTv);
		currentPasswordLabel.setTextColor(Branding.resolveColor(getContext(), R.color.AccentText));
		newPasswordLabel = (TextView)rootView.findViewById(R.id.newPasswordTv);
		newPasswordLabel.setTextColor(Branding.resolveColor(getContext(), R.color.AccentText));
		
		if (!TextUtils.isEmpty(passwordExpiresDays)) {
			String text = null;
			// A positive value picks a remaining-time text; zero or below is negated and picks an
			// expired text.
			long numDays = IrisUtils.parseMillis(passwordExpiresDays);
			if (numDays > 0) {
				// Show when not expired
					if (numDays == Integer.MAX_VALUE) {
						text = getString(R.string.password_no_expiry);
					} else if (numDays == 1) {
						text = String.format(getString(R.string.password_expires_in_day), numDays);
					} else {
						text = String.format(getString(R.string.password_expires_in_days), numDays);
					}
			} else {
				// Show when expired
					long newNumDays = numDays * -1;
					if (newNumDays == 1) {
						text = String.format(getString(R.string.error_password_expired_in_day), newNumDays);
					} else {
						text = String.format(getString(R.string.error_password_expired_in_days), newNumDays);
					}
					// The expired strings go through Html.fromHtml and back to plain text, so any
					// markup in them is dropped before display.
					text = Html.fromHtml(text).toString();
				}

				expiryTimeText.setText(text);

		}

		// When the old-password field loses focus while empty, the error line appears; leaving it
		// again with text in it hides the error.
		oldPasswordField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					if (TextUtils.isEmpty(oldPasswordField.getText())) {
						errorText.setText(getString(R.string.old_password_incorrect));
						errorText.setVisibility(View.VISIBLE);
						// The keyboard is hidden from a runnable posted 200 ms later on the
						// field's queue rather than directly; the same pattern follows every error
						// shown in this class.
						oldPasswordField.postDelayed(new Runnable() {
							
							@Override
							public void run() {
								hideKeyboard();
							}
						}, 200);
					} else {
						errorText.setText("");
						errorText.setVisibility(View.GONE);
					}
				}
			}
		});

		
		oldPasswordField.setOnClickListener(this);
		oldPasswordField.addTextChangedListener(this);
		newPasswordField.setOnClickListener(this);
		newPasswordField.addTextChangedListener(this);
		verifyPasswordField.setOnClickListener(this);
		verifyPasswordField.addTextChangedListener(this);
		updateButton.setOnClickListener(this);
		/**
		 * Show the expired notice when opened for an expired password
		 */
		
		if (b != null && b.getBoolean(passwordExpiredKey, false)) {
			errorText.setText(getString(R.string.password_expired_update_now));
			errorText.setVisibility(View.VISIBLE);
			expiryTimeText.setVisibility(View.GONE);
			oldPasswordField.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					hideKeyboard();
				}
			}, 200);
		}
		
		oldPasswordField.addTextChangedListener(this.passwordTextWatcher);
		newPasswordField.addTextChangedListener(this.passwordTextWatcher);
		verifyPasswordField.addTextChangedListener(this.passwordTextWatcher);

	}

	/**
	 * Example: with old and new filled and verify empty, the button is disabled at half alpha;
	 * typing one character into verify enables it at full alpha.
	 */
	public void updateButtonState() {
		if ((oldPasswordField.getText().toString().length() > 0) && (newPasswordField.getText().toString().length() > 0)
				&& (verifyPasswordField.getText().toString().length() > 0)) {
			updateButton.setEnabled(true);
			updateButton.setAlpha(1f);
		} else {
			updateButton.setEnabled(false);
			updateButton.setAlpha(0.5f);
		}
	}

	public void setupFooter() {
	}

	public void setupHeader() {
	}

	public void setupAdditional() {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	/**
	 * Validates the new password fields
	 * 
	 * @return true if the new password was entered in both fields and both entries match
	 */
	private boolean validateNewPassword() {
		// Both new fields must be non-empty and equal as strings. A mismatch shows the
		// new_password_match text, an empty new or verify field shows the old_password_incorrect
		// text, and a match clears the error line.
		boolean valid = false;
		AppLogger.logVerbose(TAG, "Validating the newly entered password");
		if (verifyPasswordField.getText().length() > 0 && newPasswordField.getText().length() > 0) {

			if (verifyPasswordField.getText().toString().equals(newPasswordField.getText().toString())) {
				errorText.setText("");
				errorText.setVisibility(View.GONE);
				valid = true;
			} else {

				errorText.setText(getString(R.string.new_password_match));
				errorText.setVisibility(View.VISIBLE);
				oldPasswordField.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						hideKeyboard();
					}
				}, 200);

			}

		} else {

			errorText.setText(getString(R.string.old_password_incorrect));
			errorText.setVisibility(View.VISIBLE);
			oldPasswordField.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					hideKeyboard();
				}
			}, 200);

		}
		return valid;
	}

	/**
	 * Called after the password change succeeded
	 */

	private void onPasswordUpdated() {

		/**
		 * Log the user out
		 */

		XsiSessionManager.getInstance().logout();

		/**
		 * remove old preferences
		 */

		PreferenceUtil.putUserString("RAW_CONFIG_DATA", null);
		// Runs on the UI thread, posted from onClick: the session is logged out and the cached raw
		// config, config and profile strings are cleared before the new password is saved.
		PreferenceUtil.putUserString("CONFIG_DATA", null);
		PreferenceUtil.putUserString("PROFILE_DATA", null);
		IrisUtils.hideProgress();
		// The new password is stored and the passwdUpdated global flag set before the fields are
		// cleared below, because both this line and showSuccessDialog read it from
		// newPasswordField.
		PreferenceUtil.getInstance().savePassword(newPasswordField.getText().toString());
		PreferenceUtil.putGlobalBoolean("passwdUpdated", true);
		// showSuccessDialog gets the password as a String taken now, so clearing the fields
		// afterwards does not change the login it later performs.
		showSuccessDialog(newPasswordField.getText().toString());

		oldPasswordField.setText("");
		newPasswordField.setText("");
		verifyPasswordField.setText("");
		errorText.setText("");
		passwordMatchIcon.setVisibility(View.INVISIBLE);
		errorText.setVisibility(View.GONE);
		// Records the current time against the current jid through savePasswordDialogTime.
		PreferenceUtil.getInstance().savePasswordDialogTime(HttpManager.getInstance().getCurrentJid(),
				System.currentTimeMillis());

		/**
		 * Clear the previous system notifications
		 */
		SystemNotificationManager.getInstance().clearAll();

		// A failure while refreshing the managers is only logged, so the rest of the success path
		// has already completed.
		try {
			CallingModuleManager.getInstance().refreshXsiManagers();
		} catch (Exception ex) {
			AppLogger.logException(TAG, ex.getMessage(), ex);
		}

	}

	/**
	 * Shows the error of a failed password change
	 */
	private void showError(String errorCode, String errorMessage) {
		// Server code 4018 replaces the message with the incorrect-old-password text. Any other
		// code keeps the given message, trimmed, or shows an empty line if it is blank.
		if ("4018".equalsIgnoreCase(errorCode)) {
			errorMessage = getString(R.string.old_password_incorrect);
		}

		// Hides the progress indicator started in onClick before the error is displayed.
		IrisUtils.hideProgress();
		errorText.setText(TextUtils.isEmpty(errorMessage) ? "" : errorMessage.trim());
		errorText.setVisibility(View.VISIBLE);
		oldPasswordField.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				hideKeyboard();
			}
		}, 200);
	}

	/**
	 * On dismiss, a LoginActivity host logs in again with the new password. A HomeScreenActivity
	 * or SystemNotificationsActivity host starts LoginActivity and finishes itself, and any other
	 * host does nothing further.
	 */
	private void showSuccessDialog(final String newPassword) {

		((BaseFragmentActivity) getActivity()).createDialog(getString(R.string.password_success_title),
				getString(R.string.password_success_message)).setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {

				Activity activity = getActivity();
				if (activity instanceof LoginActivity) {
					((LoginActivity) activity).loginWithNewPassword(newPassword);
				} else if (activity instanceof HomeScreenActivity || activity instanceof SystemNotificationsActivity) {
					Intent intent = new Intent(activity, LoginActivity.class);
					startActivity(intent);
					activity.finish();
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

			case R.id.updatePasswordBtn:

				// Nothing is sent unless validateNewPassword passes. Without a network, a long
				// toast is shown instead and no progress indicator is started.
				if (validateNewPassword()) {

					if (NetworkStatus.getInstance().isAvailable(getActivity())) {
						IrisUtils.showProgress(getActivity(), "");
						// Created here on the UI thread, so its posts run the success and error
						// handlers back on that thread, where the views can be changed.
						final Handler handler = new Handler();
						new Thread(new Runnable() {


							@Override
							public void run() {
								try {
									// Blocking call on the worker thread. On success, the return
									// skips the error handling below.
									XsiSessionManager.getInstance().changePassword(oldPasswordField.getText().toString(),
											newPasswordField.getText().toString());
									handler.post(new Runnable() {

										@Override
										public void run() {
											onPasswordUpdated();

										}
									});
									return;
								} catch (XsiRequestException e) {
									// Each failure sets errorCode and errorMessage. A request
									// error takes the server's code and message, unauthorized and
									// missing credentials give -2, network problems give -1, and
									// any other XsiException gives -3.
									ServiceError serviceError = e.getServiceError();
									errorMessage = serviceError.getErrorMessage();
									errorCode = serviceError.getErrorCode();
								} catch (UnauthorizedXsiException e) {
									errorMessage = e.getMessage();
									errorCode = -2;
								}

								catch (MissingCredentialsException e) {
									errorMessage = e.getMessage();
									errorCode = -2;
								} catch (NetworkProblemException e) {
									errorMessage = e.getMessage();
									errorCode = -1;
								} catch (XsiException e) {
									errorMessage = e.getMessage();
									errorCode = -3;
								}

								// For -2 the exception text is replaced by the xsi_no_auth_error
								// string, so showError receives "-2" with that text.
								if (errorCode == -2) {
									errorCode = -2;
									errorMessage = getString(R.string.xsi_no_auth_error);
								}

								handler.post(new Runnable() {

									@Override
									public void run() {
										// errorCode is an int here and is turned into a string for
										// showError's comparison with 4018.
										showError(String.valueOf(errorCode), errorMessage);
									}
								});
							}
						}).start();
					} else {
						Toast.makeText(getActivity(), getString(R.string.network_unavailable), Toast.LENGTH_LONG).show();
					}
				}

				break;
			case R.id.showPasswords:
				// The toggle's selected state records whether the passwords are currently shown;
				// each tap flips that state, the label and the masking together.
				if (showPasswordsToggle.isSelected()) {
					showPasswordsToggle.setSelected(false);
					showPasswordsToggle.setText(R.string.show_passwords);
					setPasswordsMasked(true);
				} else {
					showPasswordsToggle.setSelected(true);
					showPasswordsToggle.setText(R.string.hide_passwords);
					setPasswordsMasked(false);
				}

				break;
			default:
				break;
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Uses the old-password field's window token; any exception thrown while hiding the keyboard
	 * is logged and otherwise ignored.
	 */
	private void hideKeyboard() {
		try {
			InputMethodManager imm = (InputMethodManager) getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(oldPasswordField.getApplicationWindowToken(), 0);

		} catch (Exception ex) {
			AppLogger.logException(TAG, ex.getMessage(), ex);
		}

	}

	/***
	 * Switches the password fields between masked and plain text
	 * @param masked true masks the fields, false shows them as plain text
	 */
	private void setPasswordsMasked(boolean masked) {
		// PasswordTransformationMethod masks all three fields; HideReturnsTransformationMethod
		// shows them as plain text.
		if (masked) {
			oldPasswordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
			newPasswordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
			verifyPasswordField.setTransformationMethod(PasswordTransformationMethod.getInstance());

		} else {
			oldPasswordField.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
			newPasswordField.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
			verifyPasswordField.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
		}
	}
}
