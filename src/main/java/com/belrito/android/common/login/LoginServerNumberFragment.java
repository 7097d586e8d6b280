/*
 * Builds the login form. It has a region selector that opens a bottom-sheet list, server and XSI
 * path fields that appear only for manual regions, and an email field that is shown when the
 * session is connected. Picking a region stores its ServerConfig as the server field's tag, and
 * the continue handler reads it from there. Text watchers enable the continue button only when the
 * required fields are filled. They also record in serverChanged whether the server or email
 * differs from the session's starting values. On continue, a valid URL and the other values are
 * written into SessionManager, and the host activity, which must implement ServerChangeListener,
 * is told whether anything changed.
 */
package com.belrito.android.common.login;

import android.app.Activity;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ikusicloud.SmartParrot.R;
import com.belrito.android.log.AppLogger;
import com.belrito.android.common.callfunctions.SessionManager;
import com.belrito.android.common.util.DynamicBranding;
import com.belrito.android.common.util.LoginUtils;
import com.belrito.android.common.view.TintableImageView;
import com.belrito.android.xsilibrary.XsiClient;

import java.util.List;

public class LoginServerNumberFragment extends Fragment {

    private static final String TAG =
            LoginServerNumberFragment.class.getSimpleName();
    private BottomSheetDialog regionSheet;

    /**
     * Set to true by either text watcher when the server or email text differs, ignoring case,
     * from the starting value. It is passed to the host on continue.
     */
    private boolean serverChanged;

    /**
     * Implemented by the host activity, since the continue handler casts getActivity() to this
     * type.
     */
    public interface ServerChangeListener {
        void onServerChanged(boolean serverChanged);
    }

    @Override
    public View onCreateView(
            final LayoutInflater inflater,
            final ViewGroup container,
            final Bundle savedInstanceState) {
        return inflater.inflate(
                R.layout.login_server_email_layout, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final boolean hasNoEmail = !SessionManager.getInstance().isConnected();
        final List<ServerConfig> loginMenuItems = LoginUtils.getLoginItems();
        final View regionSelector = view.findViewById(R.id.region_selector);
        ((TintableImageView) regionSelector.findViewById(R.id.region_arrow)).
                setSingleColorFilter(SessionManager.getInstance().getColorProvider().getLoginIconColor(getActivity()));
        final TextView regionSelectorText = (TextView) regionSelector.findViewById(R.id.region_selector_text);
        regionSelectorText.setBackground(DynamicBranding.createButtonStrokeBackground(getActivity()));
        final LoginRegionAdapter loginInfoAdapter = new LoginRegionAdapter(getActivity(), loginMenuItems);

        // A ServerConfig built from the session's current values. It is matched by equals below to
        // find and preselect the current region.
        final String url = SessionManager.getInstance().getCallId();
        final String xsiPath = SessionManager.getInstance().getSessionId();
        final ServerConfig info = new ServerConfig();
        info.setLoginUrl(url);
        info.setXsiPath(xsiPath);

        final EditText serverEdit = (EditText) view.findViewById(R.id.login_server_address);
        DynamicBranding.applyEditTextBranding2(serverEdit);

        final TextInputLayout serverEditLayout = (TextInputLayout) view.findViewById(R.id.login_server_layout);
        DynamicBranding.applyTextInputHintBranding(getActivity(), serverEditLayout);

        final EditText xsiPathEdit = (EditText) view.findViewById(R.id.login_xsi_actions_path);
        DynamicBranding.applyEditTextBranding2(xsiPathEdit);

        final TextInputLayout xsiPathEditLayout = (TextInputLayout) view.findViewById(R.id.login_xsi_layout);
        DynamicBranding.applyTextInputHintBranding(getActivity(), xsiPathEditLayout);

        final EditText emailEdit = (EditText) view.findViewById(R.id.login_enterprise_email);
        DynamicBranding.applyEditTextBranding2(emailEdit);

        final TextInputLayout emailLayout = (TextInputLayout) view.findViewById(R.id.login_enterprise_email_layout);
        DynamicBranding.applyTextInputHintBranding(getActivity(), emailLayout);

        final Button continueButton = (Button) view.findViewById(R.id.login_continue);
        DynamicBranding.applyButtonBranding(getActivity(), continueButton);

        final View sheet = getActivity().getLayoutInflater().inflate(R.layout.bottom_sheet_layout, null);

        final ListView regionListView = (ListView) sheet.findViewById(R.id.sheetListView);
        final TextView sheetTitle = (TextView) sheet.findViewById(R.id.sheetTitle);
        DynamicBranding.applyViewBranding(getActivity(), sheetTitle);
        sheetTitle.setTextColor(SessionManager.getInstance().getColorProvider().getSecondaryContentTextColor(getActivity()));
        sheetTitle.setText(R.string.select_region);

        regionListView.setAdapter(loginInfoAdapter);
        regionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> arg0, final View arg1, final int pos, final long arg3) {
                regionSelector.findViewById(R.id.region_label).setVisibility(View.VISIBLE);
                final TextView regionSelectorText = (TextView) regionSelector.findViewById(R.id.region_selector_text);
                // The chosen config is kept as serverEdit's tag so the continue handler knows
                // which region is active. Manual regions show the server and XSI fields for
                // typing. Fixed regions keep them hidden but still fill them in, so the enable
                // checks see a non-empty server. This handler runs both for taps and for the
                // programmatic preselection below.
                final ServerConfig loginServerInfo = loginInfoAdapter.getRegion(pos);
                serverEdit.setTag(loginServerInfo);
                serverEdit.setText(loginServerInfo.getLoginUrl());
                xsiPathEdit.setText(loginServerInfo.getXsiPath());
                regionSelectorText.setText(loginServerInfo.getRegionName());
                if (loginServerInfo.isManual()) {
                    serverEditLayout.setVisibility(View.VISIBLE);
                    xsiPathEditLayout.setVisibility(View.VISIBLE);
                } else {
                    serverEditLayout.setVisibility(View.GONE);
                    xsiPathEditLayout.setVisibility(View.GONE);
                }

                regionSheet.dismiss();
            }
        });

        regionSheet = new BottomSheetDialog(getActivity());
        final LayoutParams params = new LayoutParams(-1, -1);
        params.gravity = Gravity.CENTER;
        regionSheet.setContentView(sheet);
        regionSheet.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                // Once the dialog shows, the sheet container is measured and laid out at the
                // content's own size against the bottom of its parent. The peek height is then set
                // to that full height so the sheet opens completely rather than partly. For
                // example, a 1920 px parent and 800 px content give a sheet from top 1120 to 1920.
                final BottomSheetDialog sheetDialog = (BottomSheetDialog)dialog;
                final View bottomSheetLayout = sheetDialog.findViewById(android.support.design.R.id.design_bottom_sheet);
                final int maxWidth = sheet.getMeasuredWidth();
                final int maxHeight = sheet.getMeasuredHeight();
                bottomSheetLayout.measure(View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(maxHeight, View.MeasureSpec.EXACTLY));

                int parentHeight = ((View)bottomSheetLayout.getParent()).getMeasuredHeight();
                final int top = parentHeight - maxHeight;
                bottomSheetLayout.layout(0, top, maxWidth, top + maxHeight);
                final BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheetLayout);
                behavior.setPeekHeight(maxHeight);
            }
        });

        regionSelector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                regionSheet.show();
            }
        });

        // With a single login item there is nothing to choose, so the selector is hidden and that
        // item is selected at once. Otherwise the region that matches the session is preselected
        // when it is found.
        if (loginMenuItems.size() == 1) {
            regionSelector.setVisibility(View.GONE);
            regionListView.performItemClick(regionListView.getChildAt(0), 0, 0);
        } else {
            regionSelector.setVisibility(View.VISIBLE);
            final int selection = loginInfoAdapter.indexOfRegion(info);
            if (selection >= 0) {
                regionListView.performItemClick(regionListView.getChildAt(selection), selection, selection);
            } else {
                // No match means the region label is hidden and no region is tagged, so the server
                // field stays empty and continue starts disabled.
                regionSelector.findViewById(R.id.region_label).setVisibility(View.INVISIBLE);
                serverEditLayout.setVisibility(View.GONE);
                xsiPathEditLayout.setVisibility(View.GONE);
            }
        }

        final boolean emailHidden = hasNoEmail;

        serverEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                // Continue needs a non-empty server and, when the email field is in use, a
                // non-empty trimmed email. For example, server "x" with the email hidden enables
                // it, but server "x" with a blank email does not.
                if (s.length() != 0) {
                    if (emailHidden) {
                        continueButton.setEnabled(true);
                    } else {
                        final String mail = emailEdit.getText().toString().trim();
                        continueButton.setEnabled(!TextUtils.isEmpty(mail));
                    }
                } else {
                    continueButton.setEnabled(false);
                }
            }

            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
                //do nothing
            }

            @Override
            public void afterTextChanged(final Editable s) {
                //check if a different server was entered
                if (!url.equalsIgnoreCase(serverEdit.getText().toString())) {
                    // The comparison is against the session value captured before editing, and
                    // nothing here resets the flag. So typing a different server and then changing
                    // it back still leaves it true.
                    serverChanged = true;
                }
            }
        });

        if (hasNoEmail) {
            emailEdit.setVisibility(View.GONE);
        } else {
            // The email starts with the session's getRemoteParty value, which is the baseline its
            // watcher compares against.
            final String email = SessionManager.getInstance().getRemoteParty();
            emailEdit.setText(email);
            emailEdit.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {

                    if (s.length() != 0) {
                        // A single fixed region needs no server text, so any non-empty email
                        // enables continue. Otherwise the trimmed server field must also be
                        // non-empty.
                        if (loginMenuItems.size() == 1 && loginMenuItems.get(0).isManual() == false) {
                            continueButton.setEnabled(true);
                        } else {
                            final String url = serverEdit.getText().toString().trim();
                            if (!TextUtils.isEmpty(url)) {
                                continueButton.setEnabled(true);
                            } else {
                                continueButton.setEnabled(false);
                            }
                        }
                    } else {
                        continueButton.setEnabled(false);
                    }
                }

                @Override
                public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
                    //do nothing
                }

                @Override
                public void afterTextChanged(final Editable s) {
                    //check if a different email was entered
                    if (!email.equalsIgnoreCase(emailEdit.getText().toString())) {
                        serverChanged = true;
                    }
                }
            });
        }

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                String url;
                String xsiPath;
                // The URL and XSI path come from the tagged region unless it is manual, in which
                // case the typed fields are used. Only the URL is trimmed before the validity
                // check.
                final ServerConfig info = (ServerConfig) serverEdit.getTag();
                url = info.getLoginUrl();
                xsiPath = info.getXsiPath();
                if (info.isManual()) {
                    url = serverEdit.getText().toString();
                    xsiPath = xsiPathEdit.getText().toString();
                }

                url = url.trim();
                if (!XsiClient.isValidUrl(url)) {
                    // An invalid URL only shows a toast and leaves the form as it is, without
                    // notifying the host.
                    Toast.makeText(getActivity(), R.string.invalid_contact_name, Toast.LENGTH_SHORT).show();
                } else {

                    // The session setters receive the URL, the XSI path, the region's domain and
                    // the email before the host is notified, so they are in place when the host
                    // starts loading.
                    SessionManager.getInstance().setTitle(url);
                    SessionManager.getInstance().setSubtitle(xsiPath);
                    SessionManager.getInstance().setNumber(info.getDomain());
                    final String email = emailEdit.getText().toString().trim();
                    SessionManager.getInstance().showMessage(email);

                    LoginUtils.hideKeyboard(getActivity(), continueButton);
                    final Activity activity = getActivity();
                    AppLogger.logDebug(TAG, "Calling onServerChanged(" + serverChanged + ")");
                    ((ServerChangeListener) activity).onServerChanged(serverChanged);

                }
            }
        });

        // Sets the initial state with the same rule the watchers use. It runs after any
        // preselection has filled the server field.
        continueButton.setEnabled((hasNoEmail || !TextUtils.isEmpty(emailEdit.getText().toString().trim())) && !TextUtils.isEmpty(serverEdit.getText().toString().trim()));
    }

    @Override
    public void onResume() {
        super.onResume();
        LoginUtils.applyPreferredUrl();
    }

}
