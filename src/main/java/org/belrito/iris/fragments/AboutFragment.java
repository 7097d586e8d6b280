/*
 * Shows an About dialog with three tab buttons, a tutorial button, a privacy-policy link and a
 * license email action. initViews wires all views, fills in the version, build number and package
 * name from the package manager, and then clicks the info button so the info tab is shown first.
 * onClick switches tabs by toggling visibility: the info tab shows a scroll view with a WebView
 * that Branding fills, while the privacy and legal tabs share one WebView and load the raw license
 * and legal HTML into it. Each tab branch also flips the three buttons' selected states, which
 * record the current tab.
 */
package org.belrito.iris.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import com.belrito.android.log.AppLogger;
import com.ikusicloud.SmartParrot.R;

import java.io.InputStream;

import org.belrito.iris.activity.DialogDelegate;
import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.util.Branding;
import org.belrito.iris.util.IrisUtils;
import org.belrito.iris.util.RawResourceWebViewClient;

/**
 * This class handles the functionality of the about screen.
 * Three tabs are present: Info, License, Legal
 * Info tab displays the version, build number and package name.
 * License and Legal tabs display the bundled raw HTML pages.
 */

public class AboutFragment extends BaseDialogFragment implements View.OnClickListener {
    public static final String TAG = AboutFragment.class.getSimpleName();

    private final String infoUrl = "file:///android_res/raw/info.html";
    private final String versionUrl = "file:///android_asset/Version.html";
    private final String licenseUrl = "file:///android_res/raw/license.html";
    private final String legalUrl = "file:///android_res/raw/legal.html";

    private WebView infoWebView, legalWebView;
    private ScrollView infoScrollView;

    private Button infoButton, privacyButton, legalButton, tutorialButton;

    private TextView versionNameText, buildNumberText, packageNameText, copyrightText, sendEmailText,
            privacyPolicyText;

    /**
     * Start empty so the text views show blank values if the package lookup below fails.
     */
    private String versionName = "", buildNumber = "";

    private View contentView, copyrightFooter;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style is set in onCreate because a DialogFragment applies it when the dialog is
        // built, which happens after onCreate.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.AppDialogTheme);
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // Inflated without a parent and not attached; the returned view is also kept in
        // contentView.
        contentView = inflater.inflate(R.layout.fragment_about, null, false);
        return contentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view,savedInstanceState);
        initViews(view);
    }

    /**
     * Load the UI components onto their respective views
     * Initialize info tab to be selected by default
     */
    public void initViews(View aboutView) {
        infoScrollView = (ScrollView) aboutView.findViewById(R.id.infoView);
        infoWebView = (WebView) aboutView.findViewById(R.id.aboutWebView);
        infoWebView.getSettings().setUseWideViewPort(true);
        infoWebView.getSettings().setLoadWithOverviewMode(true);
        // JavaScript and zoom are off, the background is transparent so the dialog background
        // shows through, and drawing uses a software layer.
        infoWebView.getSettings().setJavaScriptEnabled(false);
        infoWebView.getSettings().setBuiltInZoomControls(false);
        infoWebView.getSettings().setSupportZoom(false);
        infoWebView.setBackgroundColor(Color.TRANSPARENT);
        infoWebView.setWebViewClient(new RawResourceWebViewClient(getContext()));
        infoWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        infoButton = (Button) aboutView.findViewById(R.id.info);
        infoButton.setOnClickListener(this);
        Branding.applyButtonBackground(getContext(), infoButton);

        privacyButton = (Button) aboutView.findViewById(R.id.privacy);
        privacyButton.setOnClickListener(this);
        Branding.applyButtonBackground(getContext(), privacyButton);

        legalButton = (Button) aboutView.findViewById(R.id.legal);
        legalButton.setOnClickListener(this);
        Branding.applyButtonBackground(getContext(), legalButton);

        setCloseIcon(R.drawable.action_top_nav_arrow);

        // about_header is a format string that receives the app name.
        String title = String.format(getResources().getString(R.string.about_header),getResources().getString(R.string.app_name));
        setTitle(title);
        setActionVisibility(View.GONE);

        copyrightFooter = aboutView.findViewById(R.id.copyright_footer);

        // Any failure here is logged and leaves versionName and buildNumber empty instead of
        // aborting view setup.
        try {
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            versionName = String.format(getString(R.string.version_number), pInfo.versionName);
            // versionCode is an int, so it is converted to a string before formatting.
            buildNumber = String.format(getString(R.string.build_number), String.valueOf(pInfo.versionCode));
        } catch (Exception e) {
            AppLogger.logException(TAG, e.getMessage(), e);
        }

        versionNameText = (TextView) aboutView.findViewById(R.id.version_name);
        buildNumberText = (TextView) aboutView.findViewById(R.id.build_number);
        packageNameText = (TextView) aboutView.findViewById(R.id.packageName);

        copyrightText = (TextView) aboutView.findViewById(R.id.copyright);
        versionNameText.setText(versionName);
        buildNumberText.setText(buildNumber);
        copyrightText.setText(Html.fromHtml(String.format(getString(R.string.copyright),getString(R.string.app_full_name))));

        // The trailing space separates the label from the package name.
        String appId = getString(R.string.app_id) + " ";
        packageNameText.setText(appId + getContext().getPackageName());

        tutorialButton = (Button) aboutView.findViewById(R.id.tutorial);
        // When disableWelcomeScreen is true the button is hidden and gets no click listener, so
        // its onClick branch cannot run.
        if (getResources().getBoolean(R.bool.disableWelcomeScreen)) {
            tutorialButton.setVisibility(View.GONE);
        } else {
            tutorialButton.setVisibility(View.VISIBLE);
            Branding.applyButtonColor(getAppContext(),tutorialButton);
            tutorialButton.setOnClickListener(this);
        }

        legalWebView = (WebView) aboutView.findViewById(R.id.legalWebView);
        legalWebView.getSettings().setUseWideViewPort(true);
        legalWebView.getSettings().setLoadWithOverviewMode(true);
        legalWebView.getSettings().setJavaScriptEnabled(false);
        legalWebView.getSettings().setBuiltInZoomControls(false);
        legalWebView.getSettings().setSupportZoom(false);
        legalWebView.setWebViewClient(new RawResourceWebViewClient(getContext()));
        legalWebView.setBackgroundColor(Color.TRANSPARENT);
        legalWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        sendEmailText = (TextView) aboutView.findViewById(R.id.sendEmail);
        sendEmailText.setTextColor(Branding.resolveColor(getContext(), R.color.PrimaryBackground));
        sendEmailText.setOnClickListener(this);

        infoButton.performClick();

        privacyPolicyText = (TextView) aboutView.findViewById(R.id.privacyPolicyTxtview);
        // The link appears only when privacy_policy_url is non-empty; otherwise it keeps its
        // layout visibility and has no listener.
        if (!TextUtils.isEmpty(getString(R.string.privacy_policy_url))) {
            privacyPolicyText.setVisibility(View.VISIBLE);
            privacyPolicyText.setTextColor(Branding.resolveColor(getContext(), R.color.PrimaryButton));
            privacyPolicyText.setOnClickListener(this);
        }
    }

    /**
     * Reads the whole raw resource into a String using the platform default charset; returns null
     * only if no stream is obtained.
     */
    public String readRawResource(int resId) {
        String resString = null;
        InputStream inputStream = getContext().getResources().openRawResource(resId);
        if(inputStream != null) {
            resString = new String(IrisUtils.readAllBytes(inputStream));
        }
        return resString;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tutorial) {
            AppLogger.logVerbose(TAG,"Launching the Tutorial Screen");
            Activity activity = getActivity();
            if (activity != null) {
                // The tour is shown only while the fragment is attached to an activity, using this
                // fragment's child fragment manager.
                DialogDelegate activityDelegate = DialogDelegate.attach(activity);
                activityDelegate.showDialog(new IrisTourFragment(), getChildFragmentManager(), IrisTourFragment.TAG);
            }
        } else if (v.getId() == R.id.privacyPolicyTxtview) {
            String url = getString(R.string.privacy_policy_url);
            // Substitutes the language code for the %(Language) placeholder; for example a URL
            // ending in /%(Language)/policy with code en becomes one ending in /en/policy.
            url = url.replace("%(Language)", getString(R.string.language_code));
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(i);
        } else if (v.getId() == R.id.info) {
            // Re-clicking the selected tab does nothing, so the page is not reloaded and the
            // analytics screen is not tracked twice.
            if (!infoButton.isSelected()) {
                AppLogger.logVerbose(TAG,"Launching the Info Tab inside the About Screen");
                infoScrollView.setVisibility(View.VISIBLE);
                Analytics.getInstance().trackScreen("About Info");
                legalWebView.setVisibility(View.GONE);
                Branding.loadInfoPage(infoWebView, getContext());
                infoButton.setSelected(true);
                privacyButton.setSelected(false);
                legalButton.setSelected(false);
                copyrightFooter.setVisibility(View.VISIBLE);
                sendEmailText.setVisibility(View.GONE);
            }
        } else if (v.getId() == R.id.privacy) {
            if (!privacyButton.isSelected()) {
                AppLogger.logVerbose(TAG,"Launching the Privacy Tab inside the About Screen");
                Analytics.getInstance().trackScreen("About License");
                infoScrollView.setVisibility(View.GONE);
                legalWebView.setVisibility(View.VISIBLE);
                // Scrolls the shared legalWebView back to the top about 100 ms later; the license
                // and legal pages reuse this view and could otherwise keep the previous page's
                // scroll position.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        legalWebView.scrollTo(0, 0);
                    }
                }, 100);
                // The raw directory base URL lets relative links inside the license HTML resolve
                // against other raw resources.
                legalWebView.loadDataWithBaseURL("file:///android_res/raw/", readRawResource(R.raw.license), "text/html", null, null);
                infoButton.setSelected(false);
                privacyButton.setSelected(true);
                legalButton.setSelected(false);
                copyrightFooter.setVisibility(View.GONE);
                // Only this tab offers the email action; the info and legal branches hide it.
                sendEmailText.setVisibility(View.VISIBLE);
            }
        } else if (v.getId() == R.id.legal) {
            if (!legalButton.isSelected()) {
                AppLogger.logVerbose(TAG,"Launching the License Tab inside the About Screen");
                infoScrollView.setVisibility(View.GONE);
                legalWebView.setVisibility(View.VISIBLE);
                Analytics.getInstance().trackScreen("About Legal");
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        legalWebView.scrollTo(0, 0);
                    }
                }, 100);
                legalWebView.loadDataWithBaseURL("file:///android_res/raw/", readRawResource(R.raw.legal), "text/html", null, null);
                infoButton.setSelected(false);
                privacyButton.setSelected(false);
                legalButton.setSelected(true);
                copyrightFooter.setVisibility(View.GONE);
                sendEmailText.setVisibility(View.GONE);
            }
        } else if(v.getId() == R.id.sendEmail) {
            // No recipients are passed. The subject wraps the app name in dashes: for example, app
            // name App and license_agreement License Agreement give -App- License Agreement. The
            // HTML license text is reduced to plain text for the body.
            String[] mailTo = null;
            String htmlText = IrisUtils.readLicenseText();
            String subject = "-" +getResources().getString(R.string.app_name) + "- " +
                    getResources().getString(R.string.license_agreement);
            IrisUtils.sendEmailWithAttachment(getContext(), subject, Html.fromHtml(htmlText).toString(), mailTo, null);
        }
    }
}
