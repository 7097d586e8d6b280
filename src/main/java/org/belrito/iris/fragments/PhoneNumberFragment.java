/*
 * Shows a dialog that asks for the user's own phone number and saves it into the call settings.
 * The field is pre-filled from the stored preference, or else from the device line number.
 * Continue is enabled only once the field holds at least four characters. When the field gains
 * focus, an empty field receives the country calling code, and longer text has its separators
 * stripped. Continue stores the number and then checks on a worker thread whether an anywhere
 * location exists for it. Back on the UI thread, the dialog may open the auto-config screen and
 * then dismisses itself.
 */
package org.belrito.iris.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belrito.android.common.util.DynamicBranding;
import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.common.push.CallSettingsFetcher;
import com.belrito.android.log.AppLogger;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.ikusicloud.SmartParrot.R;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.core.CallSettingsManager;
import org.belrito.iris.core.NetworkStatus;
import org.belrito.iris.util.Branding;
import org.belrito.iris.util.IrisUtils;
import org.belrito.iris.util.PreferenceUtil;

public class PhoneNumberFragment extends DialogFragment implements View.OnClickListener, View.OnFocusChangeListener
{
    private EditText phoneNumberField;


    private Button continueButton;

    private View innerLayout;

    private View progressLayout;

    private View networkErrorBar;

    private String countryCode;
    private View rootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Back presses and outside touches cannot close the dialog, so dismissAndLaunch is its
        // only way out.
        setCancelable(false);
        setStyle(STYLE_NO_FRAME, R.style.CallAppDialogTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
         // The layout is inflated with no parent and kept in rootView, which onViewCreated binds
         // instead of its view argument; both refer to the object returned here.
         rootView = inflater.inflate(R.layout.fragment_phone_number, null, false);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // bindViews must run before init, because init uses the fields that bindViews assigns.
        bindViews(rootView);
        init();
    }

    public void bindViews(View root) {
        LinearLayout.LayoutParams upperLayoutParams;
        // On tablets the inner layout is capped at login_screen_max_width; on phones it fills the
        // width. It is centred in both cases.
        if (getResources().getBoolean(R.bool.isTablet)) {
            upperLayoutParams  = new LinearLayout.LayoutParams(getResources().getDimensionPixelOffset(R.dimen.login_screen_max_width), LinearLayout.LayoutParams.WRAP_CONTENT);
        } else {
            upperLayoutParams  = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        }
        upperLayoutParams.gravity = Gravity.CENTER;

        innerLayout =  root.findViewById(R.id.inner_layout);

        phoneNumberField  = (EditText)root.findViewById(R.id.phone_number);

        continueButton =  (Button)root.findViewById(R.id.continueBtn);
        progressLayout  =  root.findViewById(R.id.progress_layout);
        networkErrorBar =  root.findViewById(R.id.network_error_bar);

        innerLayout.setLayoutParams(upperLayoutParams);

        ProgressBar progressBar = (ProgressBar)progressLayout.findViewById(R.id.progressbar);
        DynamicBranding.applyButtonBranding(getActivity(), continueButton);
        Branding.applyEditTextBranding3(phoneNumberField);
        DynamicBranding.applyTextInputHintBranding(getActivity(), (TextInputLayout)root.findViewById(R.id.phone_number_layout));
        Branding.loadLogo(getActivity(), (ImageView)root.findViewById(R.id.login_logo_top), R.drawable.logo_top);
        DynamicBranding.applyProgressBarBranding(getActivity(), progressBar);
        TextView phoneText = (TextView)root.findViewById(R.id.label);
        phoneText.setTextColor(Branding.resolveColor(getContext(), R.color.SecondaryContentText));
        phoneNumberField.setTypeface(phoneNumberField.getTypeface());
        // This flag stops the full-screen extract editor from covering the dialog while the user
        // types in landscape.
        phoneNumberField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
    }



    public void init()
    {
        // The dialog starts with the form showing and the progress view hidden.
        showProgress(false);
        countryCode = IrisUtils.getCountryCallingCode(getActivity());
        phoneNumberField.addTextChangedListener(phoneNumberWatcher);
        phoneNumberField.setOnFocusChangeListener(this);
        continueButton.setOnClickListener(this);
        // The watcher is attached above, so a prefilled setText already updates the button; the
        // explicit call below covers the case where nothing was prefilled.
        prefillPhoneNumber();
        updateContinueButton();
        // The argument means connected, so the error bar is hidden when connected and shown when
        // offline.
        setNetworkErrorVisible(NetworkStatus.getInstance().isConnected(getActivity()));

    }


    private void updateContinueButton() {
        // Every character counts toward the threshold, including '+' and the country code. For
        // example, a bare "+1" (length 2) leaves the button disabled, while "+1555" (length 5)
        // enables it.
        if (phoneNumberField.length() >= 4) {
            continueButton.setEnabled(true);
        } else {
            continueButton.setEnabled(false);
        }
    }

    private TextWatcher phoneNumberWatcher = new TextWatcher() {

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        public void afterTextChanged(Editable s) {
            updateContinueButton();
        }
    };


    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        switch (v.getId()) {
            case R.id.phone_number:
                AppLogger.logDebug("PhoneNumberFragment", "hasFocus " + hasFocus);
                AppLogger.logDebug("PhoneNumberFragment", "country " + countryCode);
                if (phoneNumberField != null) {
                    if (!hasFocus && phoneNumberField.length()>0) {
                        // Formats the field's Editable in place in NANP style when focus leaves a
                        // non-empty field.
                        PhoneNumberUtils.formatNumber(phoneNumberField.getText(), PhoneNumberUtils.FORMAT_NANP);
                    }
                    // For example, with countryCode "+1" and an empty field, gaining focus fills
                    // in "+1" so the user only has to type the rest.
                    if (hasFocus && !TextUtils.isEmpty(countryCode) && phoneNumberField.length() == 0)
                    {
                        phoneNumberField.setText(countryCode);
                    }
                    else if(hasFocus && !TextUtils.isEmpty(countryCode) && phoneNumberField.length() > countryCode.length() || (TextUtils.isEmpty(countryCode) && phoneNumberField.length() > 0))
                    {
                        // Because && binds tighter than ||, this branch runs in two cases. The
                        // first is a focused field longer than the country code. The second is no
                        // country code with non-empty text, and that case ignores hasFocus.
                        phoneNumberField.setText(PhoneNumberUtils.stripSeparators(phoneNumberField.getText().toString()));
                    }
                }
                break;
            default:
                break;
        }

    }




    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.continueBtn:
                // The text is taken exactly as shown, including any separators that formatting
                // added.
                final String number = phoneNumberField.getText().toString();
                // The progress view is never hidden again here; the dialog is dismissed instead.
                showProgress(true);

                PreferenceUtil.putUserString("uPhoneNo", number);
                CallSettings.getInstance().setOwnPhoneNumber(number);
                CallSettingsManager.getInstance().updateCallOptions();
                CallSettingsManager.getInstance().notifyDialingServiceChanged();
                ((HomeScreenActivity)getActivity()).hideKeyboard();

                // fetchAnywhereLocation runs on a plain thread so the network lookup stays off the
                // UI thread.
                new Thread()
                {
                    @Override
                    public void run() {
                        boolean launchBwkSConfig = false;
                        // The lookup is skipped when the number is empty or is only the country
                        // code. The auto-config screen is launched only when the fetch returns
                        // null. After an XsiException the flag stays false.
                        if(IrisUtils.isBwksAutoConfigEnabled() && IrisUtils.isXsiEnabled() && !TextUtils.isEmpty(number) && !number.equals(countryCode))
                        {
                            try {
                                if(CallSettingsFetcher.fetchAnywhereLocation(number) == null)
                                    launchBwkSConfig = true;
                                else
                                    launchBwkSConfig = false;
                            } catch (XsiException e) {
                                e.printStackTrace();
                            }
                        }
                        // This is reached on every path, so the dialog always tries to dismiss,
                        // with or without the launch.
                        dismissAndLaunch(launchBwkSConfig);
                    }
                }.start();
                break;
            default:
                break;
        }
    }

    private void dismissAndLaunch(final boolean launch)
    {
        // The worker thread may finish after the activity is gone. If the activity is null or
        // finishing, nothing is posted and the dialog stays open.
        if(getActivity() !=null && !getActivity().isFinishing())
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(launch)
                    {
                        ((HomeScreenActivity)getActivity()).showAutoConfigBwksScreen();
                    }
                    // The state-loss variant is used because this may run after the activity has
                    // saved its instance state.
                    dismissAllowingStateLoss();
                }
            });
    }

    public void prefillPhoneNumber()
    {
        // A stored number takes precedence; the device line number is only read when none was
        // saved.
        String number = PreferenceUtil.getUserString("uPhoneNo", null);

        if(TextUtils.isEmpty(number))
        {
            try {
                TelephonyManager tm = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
                if(tm != null)
                {
                    number = tm.getLine1Number();
                    // A line number whose first character is '1' gets a '+' prefix, so
                    // "15551234567" becomes "+15551234567". Any other number is left unchanged.
                    if(number != null && number.length() >0 && number.charAt(0) == '1')
                    {
                        number = "+" + number;
                    }
                }
                AppLogger.logDebug("PhoneNumberFragment", "LoginActivity Device phone number " + number);

            } catch (Exception e) {
                // Any exception, such as a SecurityException when phone-state access is denied, is
                // logged and the field is left as it was.
                AppLogger.logException("PhoneNumberFragment", "Error in seting my phone number", e);
            }
        }
        if(!TextUtils.isEmpty(number))
        {
            phoneNumberField.setText(number);
        }

    }


    public void showProgress(boolean show)
    {
        // The progress view and the form are always shown exclusively; exactly one of them is
        // visible.
        progressLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        innerLayout.setVisibility(show ? View.GONE : View.VISIBLE);
    }
    public void setNetworkErrorVisible(boolean online) {
        // The bar is optional in the layout, so a missing view is simply ignored.
        if(networkErrorBar != null) {
            networkErrorBar.setVisibility(online ? View.GONE : View.VISIBLE);
        }
    }
}
