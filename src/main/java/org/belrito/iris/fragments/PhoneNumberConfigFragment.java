/*
 * Shows a non-cancellable dialog that asks the user to confirm or edit their own phone number and,
 * on confirmation, registers it as a new Anywhere location. The saved number is read from the
 * "uPhoneNo" preference and shown formatted in a field that starts read-only; the edit icon
 * unlocks the field. A text watcher keeps the Yes button enabled only while the field holds at
 * least four characters. Yes stores a changed number, builds an AnywhereLocation from the digits
 * and the device model, and adds it on a background task: success appends it to the cached
 * settings and closes the dialog, while failure shows an alert and leaves the dialog open.
 * dismiss() also asks a DialingServiceFragment, if one is found, to refresh its preferences.
 */
package org.belrito.iris.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.log.AppLogger;
import com.belrito.android.xsilibrary.core.AnywhereLocation;
import com.belrito.android.xsilibrary.core.AnywhereSettings;
import com.ikusicloud.SmartParrot.R;

import java.util.ArrayList;

import org.belrito.iris.core.CallSettingsManager;
import org.belrito.iris.image.AsyncTaskBase;
import org.belrito.iris.util.Branding;
import org.belrito.iris.util.IrisUtils;
import org.belrito.iris.util.PreferenceUtil;

public class PhoneNumberConfigFragment extends DialogFragment implements View.OnClickListener {

    private EditText mPhoneNumberEditText;
    private Button mNotNowButton;
    private Button mYesButton;
    /**
     * Rebuilt by createLocation on each Yes tap, then read by the background task and its
     * completion step.
     */
    private AnywhereLocation mNewLocation;
    /**
     * Loaded once when the views are bound and compared with the stripped input to decide whether
     * call settings need updating.
     */
    private String mSavedPhoneNumber;
    private ImageView mEditIconImg;
    private TextView mPhoneNumberTextView;
    private ImageView mDivider;
    private static final String TAG = "AutoConfigBwkSFragment";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dialog can close only through Not Now or a successful save; back presses and outside
        // touches do not close it.
        setCancelable(false);
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.CallAppDialogTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_phone_num_config, null, false);
        bindViews(view);
        return view;
    }

    private void bindViews(View view) {
        mEditIconImg = (ImageView) view.findViewById(R.id.editIcon);
        mEditIconImg.setOnClickListener(this);
        IrisUtils.tintImageView(mEditIconImg, R.color.PrimaryBackground);
        mDivider = (ImageView) view.findViewById(R.id.phno_divider);
        mDivider.setBackgroundColor(Branding.resolveColor(getContext(), R.color.PrimaryBackground));
        mYesButton = (Button) view.findViewById(R.id.yesBtn);
        mYesButton.setOnClickListener(this);
        mNotNowButton = (Button) view.findViewById(R.id.notNowBtn);
        mNotNowButton.setOnClickListener(this);
        mNotNowButton.setTextColor(Branding.resolveColor(getContext(), R.color.PrimaryButton));
        mPhoneNumberEditText = (EditText) view.findViewById(R.id.phoneNumberEdtTxt);
        // The field starts non-focusable, so the number can only be edited after the edit icon is
        // tapped.
        mPhoneNumberEditText.setFocusable(false);
        mPhoneNumberTextView = (TextView) view.findViewById(R.id.phNumTxtview);
        mPhoneNumberTextView.setTextColor(Branding.resolveColor(getContext(), R.color.PrimaryBackground));

        mPhoneNumberEditText.addTextChangedListener(phoneNumberWatcher);

        int normal = Branding.resolveColor(getContext(), R.color.PrimaryButton);
        // The pressed colour is the branded button colour darkened by 15.
        int pressed = Branding.darken(normal, 15.0f);

        mYesButton.setBackground(IrisUtils.createStateDrawable(getResources(), R.drawable.roundcorner_light_blue, normal, pressed));
        ((GradientDrawable) mNotNowButton.getBackground()).setStroke(4, Branding.resolveColor(getContext(), R.color.PrimaryButton));

        mSavedPhoneNumber = PreferenceUtil.getUserString("uPhoneNo", null);
        if (!TextUtils.isEmpty(mSavedPhoneNumber)) {
            // Formatting adds separators for display only, and Yes strips them again before
            // comparing. So an untouched number, such as a saved "5551234567", compares equal and
            // triggers no settings update.
            mPhoneNumberEditText.setText(PhoneNumberUtils.formatNumber(mSavedPhoneNumber));
        }
        updateYesButtonState();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.editIcon:
                AppLogger.logDebug(TAG, "Onclick of Edit Icon");
                // Editing widens the field to full width, shows the divider and label, hides the
                // icon, puts the cursor at the end and opens the keyboard.
                RelativeLayout.LayoutParams layoutparams = (RelativeLayout.LayoutParams) mPhoneNumberEditText.getLayoutParams();
                layoutparams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
                layoutparams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
                mPhoneNumberEditText.setLayoutParams(layoutparams);
                mDivider.setVisibility(View.VISIBLE);
                mPhoneNumberEditText.requestFocus();
                // Focus in touch mode is what actually lets the user type into the field that
                // started non-focusable.
                mPhoneNumberEditText.setFocusableInTouchMode(true);
                mPhoneNumberEditText.setCursorVisible(true);
                mPhoneNumberEditText.setSelection(mPhoneNumberEditText.getText().length());
                mEditIconImg.setVisibility(View.GONE);
                mPhoneNumberTextView.setVisibility(View.VISIBLE);
                showKeyboard();
                break;
            case R.id.yesBtn:
                AppLogger.logDebug(TAG, "Onclick of Yes Button");
                hideKeyboard();
                String phNumber = PhoneNumberUtils.stripSeparators(mPhoneNumberEditText.getText().toString());
                // Only a changed number rewrites the preference and notifies the call settings
                // manager. The location below is created either way.
                if (!TextUtils.equals(mSavedPhoneNumber, phNumber)) {
                    PreferenceUtil.putUserString("uPhoneNo", phNumber);
                    CallSettings.getInstance().setOwnPhoneNumber(phNumber);
                    CallSettingsManager.getInstance().updateCallOptions();
                    CallSettingsManager.getInstance().notifyDialingServiceChanged();
                }
                createLocation();
                // The save task starts only when the stripped number is non-empty; otherwise the
                // dialog stays open and nothing is saved.
                if (!TextUtils.isEmpty(mNewLocation.getPhoneNumber())) {
                    SaveLocationTask actionTask = new SaveLocationTask();
                    actionTask.execute();
                }
                break;
            case R.id.notNowBtn:
                AppLogger.logDebug(TAG, "Onclick of Not Now Button");
                hideKeyboard();
                dismiss();
                break;
            default:
                break;
        }
    }

    /**
     * Shows a progress indicator on the UI thread, adds the location off it, and uses the Boolean
     * result to choose between closing the dialog and showing an alert.
     */
    private class SaveLocationTask extends AsyncTaskBase<String, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            IrisUtils.showProgress(getContext(), "");
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            AppLogger.logDebug(TAG, "Adding the new location");
            try {
                // Any exception from addLocation is logged and reported as a false result.
                CallSettingsManager.getInstance().addLocation(mNewLocation);
            } catch (Exception e) {
                AppLogger.logException(TAG, e.getMessage(), e);
                return Boolean.valueOf(false);
            }
            return Boolean.valueOf(true);
        }

        @Override
        protected void onPostExecute(Boolean bool) {
            IrisUtils.hideProgress();
            if (bool.booleanValue()) {
                AppLogger.logDebug(TAG, "Added new location successfully");
                // 207 is the feature holding the Anywhere settings
                CallSettingsManager.FeatureData<?> featureData = CallSettingsManager.getInstance().getFeature(207);
                // The cached location list is extended only when the feature exists, is supported
                // and is already loaded. This way the in-memory settings include the new location
                // without reloading them.
                if ((featureData != null) && featureData.isSupported() && featureData.isLoaded()) {
                    AnywhereSettings mAnyWhereData = (AnywhereSettings) featureData.getData();
                    ArrayList<AnywhereLocation> locations = mAnyWhereData.getAnywhereLocations();
                    if (locations != null) {
                        locations.add(mNewLocation);
                    }
                }
                CallSettingsManager.getInstance().updateCallOptions();
                dismiss();
            } else {
                AppLogger.logDebug(TAG, "Failed to add new location");
                // On failure the dialog stays open, so the user can tap Yes again or choose Not
                // Now. The alert offers only an OK button, and the empty label leaves no second
                // button.
                IrisUtils.showAlertDialog(getActivity(), getString(R.string.unable_to_setup), getString(R.string.unable_to_setup_msg), getString(R.string.ok), "", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {

                            dialog.dismiss();
                        }
                    }
                });
            }
        }

    }

    private void createLocation() {
        // The device model becomes the location description, with a fallback string when the model
        // is empty.
        String description = Build.MODEL;
        mNewLocation = new AnywhereLocation();
        String phNumber = PhoneNumberUtils.stripSeparators(mPhoneNumberEditText.getText().toString());
        mNewLocation.setPhoneNumber(phNumber);
        if (TextUtils.isEmpty(description)) {
            description = getString(R.string.android);
        }
        mNewLocation.setDescription(description);
        // The new location is active, with diversion inhibitor, answer confirmation and call
        // control all turned off.
        mNewLocation.setActive(true);
        mNewLocation.setUsingDiversionInhibitor(false);
        mNewLocation.setHasAnswerConfirmation(false);
        mNewLocation.setHasCallControl(false);
    }

    private void showKeyboard() {
        InputMethodManager mgr = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden using the phone field's window token.
        imm.hideSoftInputFromWindow(mPhoneNumberEditText.getApplicationWindowToken(), 0);
    }

    private void updateYesButtonState() {

        // The length counts formatting separators too. For example, "555" disables the button at
        // half opacity, while "5551" enables it at full opacity.
        boolean signInCheck = mPhoneNumberEditText.length() >= 4 ? true : false;
        if (signInCheck) {
            mYesButton.setEnabled(true);
            mYesButton.setAlpha(1f);
        } else {
            mYesButton.setEnabled(false);
            mYesButton.setAlpha(0.5f);
        }
    }

    /**
     * Only afterTextChanged does work: it re-checks the Yes button after every edit, including the
     * setText during view binding.
     */
    TextWatcher phoneNumberWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            //NA
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            //NA
        }

        @Override
        public void afterTextChanged(Editable editable) {
            updateYesButtonState();
        }
    };
    
    @Override
    public void dismiss() {
        // Progress is hidden before closing so a spinner from the save task doesn't outlive the
        // dialog. The dialing-service fragment is then refreshed so it reflects the new number or
        // location.
        IrisUtils.hideProgress();
        super.dismiss();
        DialingServiceFragment dialingServiceFragment = (DialingServiceFragment) getFragmentManager().findFragmentByTag(DialingServiceFragment.TAG);
        if (dialingServiceFragment != null) {
            dialingServiceFragment.refreshPreferences();
        }
    }

}
