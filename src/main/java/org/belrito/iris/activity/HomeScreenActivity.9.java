package org.belrito.iris.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrito.android.common.activity.CallActivityListener;
import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.log.AppLogger;
import com.belrito.android.umslibrary.model.DeploymentModel;
import com.belrito.android.umslibrary.model.LinkBean.Link;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.google.android.gms.common.api.GoogleApiClient;
import com.ikusicloud.SmartParrot.R;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.belrito.iris.adapter.LeftMenuAdapter;
import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.callback.BooleanCallback;
import org.belrito.iris.callback.DataModelCallback;
import org.belrito.iris.callback.DialogCallback;
import org.belrito.iris.callbacks.CallingModuleManager;
import org.belrito.iris.callbacks.dialog.CallDialogFragment;
import org.belrito.iris.core.ContactsManager;
import org.belrito.iris.core.XsiSessionManager;
import org.belrito.iris.datamodel.MenuItem2;
import org.belrito.iris.datamodel.db.Contact;
import org.belrito.iris.datamodel.db.DatabaseManager;
import org.belrito.iris.fragments.BaseDialogFragment;
import org.belrito.iris.fragments.ContactDetailDialogFragment;
import org.belrito.iris.fragments.DialPadDialogFragment;
import org.belrito.iris.fragments.DialerFragment;
import org.belrito.iris.fragments.MessageHistoryFragment;
import org.belrito.iris.fragments.NewCallFragment;
import org.belrito.iris.fragments.VoicemailFragment;
import org.belrito.iris.fragments.WebLinkDialog;
import org.belrito.iris.fragments.WebPageFragment;
import org.belrito.iris.util.IrisUtils;
import org.belrito.iris.util.PreferenceUtil;

import rx.Observable;

public class HomeScreenActivity extends BaseFragmentActivity implements android.support.v7.widget.SearchView.OnQueryTextListener,
        MenuItem.OnMenuItemClickListener, View.OnClickListener,
        View.OnLongClickListener, CallActivityListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, DataModelCallback {

    public void openWebLink(Link link, final boolean showProgressBar, final boolean isExternalLink) {

        AppLogger.logDebug("HomeScreenActivity", "Fetch contact details ");

        if (showProgressBar) {
            IrisUtils.showProgress(this, "");
        }

        // The own contact comes from ContactsManager first. Only if that yields null is the
        // database searched.
        Contact currentUserContact = ContactsManager.getInstance().convertInfoToContact
                (ContactsManager.getInstance().getOwnContactInfo());

        if (currentUserContact == null) {
            IrisApp irisApp = (IrisApp) getApplicationContext();
            DatabaseManager dbManager = irisApp.getDatabaseManager();
            if (dbManager != null) {
                UserProfileData userProfileData = XsiSessionManager.getInstance().getUserProfileData();
                if (userProfileData != null) {
                    String jid = userProfileData.getImpId();
                    // The lookup tries the IMP id first and the user id second. Each is tried only
                    // when it is non-empty, and the second only when the first found nothing. The
                    // contact may still be null; openLinkWithContact then leaves the phone
                    // placeholders empty.
                    if (!TextUtils.isEmpty(jid)) {
                        currentUserContact = dbManager.findContact(jid);
                    }
                    jid = userProfileData.getUserId();
                    if (currentUserContact == null && !TextUtils.isEmpty(jid)) {
                        currentUserContact = dbManager.findContact(jid);
                    }
                }
            }
        }

        openLinkWithContact(currentUserContact, link, isExternalLink);
    }

    private void openLinkWithContact(Contact currentUserContact, Link link, boolean isExternalLink) {
        AppLogger.logDebug("HomeScreenActivity", "web link replace tag with value");
        String encodedUrl;

        String username = null;

        // Credentials are restored before they are checked. Without login credentials, nothing is
        // opened and the method returns early.
        XsiSessionManager.getInstance().restoreCredentials();
        if (XsiSessionManager.getInstance().getLoginCredentials() == null) {
            return;
        }

        if(link == null || TextUtils.isEmpty(link.getUrl()))
            return;

        AppLogger.logDebug("HomeScreenActivity", "login Details available");

        encodedUrl = link.getUrl();


        // This runs before the placeholder pass below because that pass turns %(OptionalBWToken)
        // into "0". For "ext" targets the rename keeps the placeholder as %(BWToken), so a real
        // login token is fetched instead. The match on "OptionalBWToken" is case-sensitive, and
        // the target check is not.
        encodedUrl = encodedUrl.contains("OptionalBWToken") && "ext".equalsIgnoreCase(link.getTarget()) ? encodedUrl.replaceAll("OptionalBWToken", "BWToken") : encodedUrl;


        if (getConfigDetails() != null) {
            username = getConfigDetails().getSipUsername();
        }
        String workPhone = null;
        String mobilePhone = null;
        String extension = null;
        if (currentUserContact != null) {
            workPhone = IrisUtils.getNumberOfType(currentUserContact, 2, false);
            mobilePhone = IrisUtils.getNumberOfType(currentUserContact, 8, false);
            extension = IrisUtils.getNumberOfType(currentUserContact, 4, false);
        }

        boolean isEncode = link.isEncode();
       // The masking pattern hides BWToken or token values in the debug logs. It only masks a
       // value that is followed by another character and an "&".
       String pattern = "(?i)(\\s*BWToken|token\\s*)(\\s*=\\s*)(.*?)(.&)";
        AppLogger.logDebug("HomeScreenActivity", "Before replace url " + encodedUrl.replaceAll(pattern, "******&"));
        // Each placeholder is the literal "%(" and ")" around a name, and the name matches in any
        // case. Values the user profile lacks (null) become an empty string through
        // encodeUrlValue. %(OptionalBWToken) is always replaced with "0".
        encodedUrl = encodedUrl.replaceAll("%(\\((?i)BWUserID\\))", encodeUrlValue(XsiSessionManager.getInstance().getFullUserId(), isEncode))
                .replaceAll("%(\\((?i)FirstName\\))", encodeUrlValue(XsiSessionManager.getInstance().getUserProfileData().getFirstName(), isEncode))
                .replaceAll("%(\\((?i)LastName\\))", encodeUrlValue(XsiSessionManager.getInstance().getUserProfileData().getLastName(), isEncode))
                .replaceAll("%(\\((?i)Username\\))", encodeUrlValue(username, isEncode))
                .replaceAll("%(\\((?i)JID\\))", encodeUrlValue(XsiSessionManager.getInstance().getUserProfileData().getImpId(), isEncode))
                .replaceAll("%(\\((?i)EMailAddress\\))", encodeUrlValue(XsiSessionManager.getInstance().getUserProfileData().getEmailAddress(), isEncode))
                .replaceAll("%(\\((?i)WorkPhone\\))", encodeUrlValue(workPhone, isEncode))
                .replaceAll("%(\\((?i)MobilePhone\\))", encodeUrlValue(mobilePhone, isEncode))
                .replaceAll("%(\\((?i)Extension\\))", encodeUrlValue(extension, isEncode))
                .replaceAll("%(\\((?i)Language\\))", encodeUrlValue(Locale.getDefault().getLanguage(), isEncode))
                .replaceAll("%(\\((?i)XSP\\))", encodeUrlValue(XsiSessionManager.getInstance().getLoginCredentials().getXspAddress(), isEncode))
                .replaceAll("%(\\((?i)OptionalBWToken\\))", "0");


        AppLogger.logDebug("HomeScreenActivity", "After replace url " + encodedUrl.replaceAll(pattern, "******&"));

        // Only the exact-case "%(BWToken)" starts a token fetch, although the substitution inside
        // the callback matches the name case-insensitively. Without the placeholder, the url opens
        // at once.
        if (encodedUrl.contains("%(BWToken)")) {
            final String finalEncodedUrl = encodedUrl;

            // Only one token fetch may be pending at a time. While the 20 s wait timer is set, a
            // further request only logs and is dropped; it is not queued. After a result, an error
            // or the timeout, the next request can start a new fetch.
            if (beginAwaitLoginToken()) {
                AppLogger.logDebug("HomeScreenActivity", "Fetch LoginToken");
                final Observable<String> observable = XsiSessionManager.getInstance().authenticateHub();

             observable.subscribe(authenticateToken -> {
            AppLogger.logDebug("HomeScreenActivity", "After replace LoginToken " + finalEncodedUrl.replaceAll(pattern, "******&"));

            String localEncodedUrl = finalEncodedUrl;
            // The token goes into the url as it is. It is not passed through encodeUrlValue, so
            // the link's encode flag does not apply to it.
            localEncodedUrl = localEncodedUrl.replaceAll("%(\\((?i)BWToken\\))", authenticateToken);
            openUrl(link, localEncodedUrl, isExternalLink);
            cancelAwaitLoginToken();
        },

     error -> {
                // Only the error path hides the progress here. On success, openUrl hides it.
                IrisUtils.hideProgress();
            AppLogger.logException("HomeScreenActivity", error.getMessage(), error);
            cancelAwaitLoginToken();
        }
    );
            } else {
                AppLogger.logDebug("HomeScreenActivity", "Fetching LoginToken in progress");
            }
        } else {
            openUrl(link, encodedUrl, isExternalLink);
        }
    }

    private Timer timer;

    /**
     * Returns true only when no wait was pending, and in that case it also starts the wait. The
     * caller must then clear it with cancelAwaitLoginToken on both success and error.
     */
    private boolean beginAwaitLoginToken() {
        boolean awaiting = false;
        if (timer == null) {
            this.awaitLoginToken();
            awaiting = true;
        }

        return awaiting;
    }

    /**
     * Any earlier timer is cancelled first, so at most one timer is ever live. It expires after
     * 20000 ms, which is 20 s.
     */
    public void awaitLoginToken() {
        AppLogger.logDebug("HomeScreenActivity", "awaitLoginToken...");
        cancelAwaitLoginToken();
        this.timer = new Timer();
        this.timer.schedule(new TimerTask() {
            @Override
            public void run() {
                AppLogger.logDebug("HomeScreenActivity", "LoginToken wait time out");
                // This runs on the Timer's own thread, not the UI thread. Clearing the field is
                // what lets beginAwaitLoginToken return true again after a timeout.
                timer = null;
            }
        }, 20000L);
    }

    public void cancelAwaitLoginToken() {
        if (this.timer != null) {
            AppLogger.logDebug("HomeScreenActivity", "cancelAwaitLoginToken...");
            this.timer.cancel();
            this.timer = null;
        }
    }

    /**
     * A null value gives "". With isEncode set, the value is percent-encoded by Uri.encode, with
     * the second argument passed as its allowed characters. If encoding throws, the unencoded
     * value is returned.
     */
    private String encodeUrlValue(String url, boolean isEncode) {
        try {
            url = url == null ? "" : (isEncode ? Uri.encode(url, "UTF-8") : url);
        } catch (Exception e) {
            AppLogger.logException("HomeScreenActivity", e.getMessage(), e);
        }
        return url;
    }

    private void openUrl(Link link, final String encodedUrl, final boolean isExternalLink) {
        try {
            // While isProcessingLink is true, no url is opened and the progress indicator is left
            // as it is.
            if (!isProcessingLink) {
                IrisUtils.hideProgress();
                // Masks every token value up to the next parameter or the end of the url.
                String pattern = "(?i)(token\\s*=\\s*)[^&]*";
                AppLogger.logDebug("HomeScreenActivity", "encoded url: " + encodedUrl.replaceAll(pattern,"$1******"));
                if (encodedUrl != null) {
                    final WebPageFragment webFragment = (WebPageFragment) getSupportFragmentManager().findFragmentByTag(WebPageFragment.TAG);
                    // External links, or the absence of a WebPageFragment, lead to one of two
                    // outcomes. A "main" target loads into an open WebLinkDialog, if there is one.
                    // Any other target goes to an ACTION_VIEW intent.
                    if (isExternalLink || webFragment == null) {
                        if (link.getTarget() != null && link.getTarget().equalsIgnoreCase("main")) {
                            // openUrl can be reached from the login-token callback, so fragment
                            // loading is posted to the UI thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    WebLinkDialog webLinkDialog = (WebLinkDialog) getSupportFragmentManager().findFragmentByTag(WebLinkDialog.TAG);
                                    if (webLinkDialog != null) {
                                        webLinkDialog.loadUrl(encodedUrl);
                                    }
                                }
                            });
                        } else {
                            Analytics.getInstance().trackScreen("Web Link");
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(encodedUrl));
                            startActivity(intent);
                        }
                    } else {
                        // When the link is the fragment's landing page, the expanded url is stored
                        // so the landing page can be reloaded with these parameters.
                        if (link.getUrl().equalsIgnoreCase(webFragment.getLandingUrl())) {
                            PreferenceUtil.putUserString("landing_page_url_params", encodedUrl);
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                webFragment.loadUrl(encodedUrl);
                            }
                        });

                    }
                }
            }
        } catch (Exception e) {
            AppLogger.logException("HomeScreenActivity", e.getMessage(), e);
        }
    }

    public void showWebLinkView(Link link) {
        AppLogger.logVerbose("HomeScreenActivity", "Launching Web Link View Fragment");

        WebLinkDialog fragment = new WebLinkDialog();
        fragment.setLink(link);
        fragment.setDialogCallback((DialogCallback) null);

        getFragmentDelegate().showDialogFragment(fragment, WebLinkDialog.TAG);
    }

    public void dismissWebLinkView() {
        // Without a WebLinkDialog, the top fragment is popped instead.
        WebLinkDialog webLinkViewDialogFragment = (WebLinkDialog) getSupportFragmentManager().findFragmentByTag(WebLinkDialog.TAG);
        if (webLinkViewDialogFragment != null) {
            webLinkViewDialogFragment.dismiss();
            updateWebViewOnDismiss(false);
        } else {
            popFragment(false);
        }
    }

    public void showSipAction(int actionType) {
        Bundle args = new Bundle();
        args.putInt("type", actionType);
        // Tablets show the action inside the main dialog, and phones push a NewCallFragment.
        if (getResources().getBoolean(R.bool.isTablet)) {
            args.putInt("fragmentId", 2003);
            showMainDialog(args);
        } else {
            showNewCallFragment(args, null);
        }
    }

    public void showNewCallFragment(Bundle data, FragmentManager manager) {
        // An open contact detail dialog is dismissed so the new call screen is not hidden behind
        // it.
        Fragment detailsDialog = getSupportFragmentManager().findFragmentByTag("ContactDetailDialogFragment");
        if (detailsDialog != null) {
            ((ContactDetailDialogFragment) detailsDialog).dismiss();
        }

        AppLogger.logVerbose("HomeScreenActivity", "Launching New Call Fragment");
        NewCallFragment fragment = new NewCallFragment();
        fragment.setArguments(data);

        FragmentTransaction ft;
        // A null manager means the activity's own fragment manager. A child manager can be given
        // so the fragment opens inside a dialog.
        if (manager == null) {
            ft = getSupportFragmentManager().beginTransaction();
        } else {
            ft = manager.beginTransaction();
        }
        ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        ft.replace(R.id.content_frame, fragment, NewCallFragment.TAG);
        // The fragment is added to the back stack, so Back returns to the previous screen.
        ft.addToBackStack(NewCallFragment.TAG);
        ft.commitAllowingStateLoss();
    }

    public void showDialpadFragment(final int sipActionType, final int type, FragmentManager manager) {
        AppLogger.logVerbose("HomeScreenActivity", "Launching Dialpad Fragment");

        DialerFragment fragment = new DialerFragment();
        Bundle data = new Bundle();
        data.putInt("sip_type", sipActionType);
        data.putInt("type", type);
        fragment.setArguments(data);

        FragmentTransaction ft;
        if (manager == null) {
            ft = getSupportFragmentManager().beginTransaction();
        } else {
            ft = manager.beginTransaction();
        }
        ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        ft.replace(R.id.content_frame, fragment, DialerFragment.TAG);
        ft.addToBackStack(DialerFragment.TAG);
        ft.commitAllowingStateLoss();
    }

    public void showVoiceMail() {
        AppLogger.logDebug("HomeScreenActivity", "Voice mail action");
        drawerLayout.closeDrawers();
        FragmentManager fragmentManager;
        // On tablets, content lives in the main dialog's child fragment manager, so that is where
        // the check for a foreground voicemail screen is made.
        if (getResources().getBoolean(R.bool.isTablet)) {
            fragmentManager = getMainDialogChildFragmentManager();
        } else {
            fragmentManager = getSupportFragmentManager();
        }

        // If voicemail is already in front, nothing is dismissed or relaunched.
        if (null != fragmentManager) {
            Fragment mainFragment = fragmentManager.findFragmentById(R.id.content_frame);
            if (mainFragment != null && mainFragment instanceof VoicemailFragment) {
                AppLogger.logDebug("HomeScreenActivity", "Voice mail fragment is already in foreground");
                return;
            }
        }
        // The contact detail and call dialogs are dismissed with state loss allowed, so this works
        // even after the state has been saved.
        Fragment detailsDialog = getSupportFragmentManager().findFragmentByTag("ContactDetailDialogFragment");
        if (detailsDialog instanceof ContactDetailDialogFragment) {
            ((ContactDetailDialogFragment) detailsDialog).dismissAllowingStateLoss();
        }
        Fragment callDialog = getSupportFragmentManager().findFragmentByTag("calldialogfragment");
        if (callDialog instanceof CallDialogFragment) {
            ((CallDialogFragment) callDialog).dismissAllowingStateLoss();
        }
        if (getResources().getBoolean(R.bool.isTablet)) {
            Bundle bundle = new Bundle();
            bundle.putInt("fragmentId", 1025);
            bundle.putInt("position", 0);
            showMainDialog(bundle);
        } else {
            launchFragment(0, 1025, null, null);
        }
    }

    public void requestNewSipCall() {
        AppLogger.logVerbose("HomeScreenActivity", "Request New Sip Call");
        // Call dialogs are closed before the new call, transfer or conference screen opens over
        // them.
        CallingModuleManager.getInstance().dismissCallDialogs();
        showSipAction(1);
    }

    public void requestSipTransfer() {
        AppLogger.logVerbose("HomeScreenActivity", "Request Sip Transfer ");
        CallingModuleManager.getInstance().dismissCallDialogs();
        showSipAction(2);
    }

    public void requestSipConference() {
        AppLogger.logVerbose("HomeScreenActivity", "Request Sip Conference ");
        CallingModuleManager.getInstance().dismissCallDialogs();
        showSipAction(3);
    }

    @Override
    public void showCall(Call call, boolean withVideo) {
        if (CallingModuleManager.getInstance().isCallInProgress()) {
            CallingModuleManager.getInstance().showVideoCallDialog();
        }
    }

    @Override
    public void showXsiCall() {
        AppLogger.logVerbose("HomeScreenActivity", "Show Xsi Call");
        // Posting defers showing the audio call dialog until the current message has been handled.
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                CallingModuleManager.getInstance().showAudioCallDialog();
            }
        });
    }

    @Override
    public void showChatTab() {
        AppLogger.logVerbose("HomeScreenActivity", "Show Chat Tab");
        CallingModuleManager.getInstance().dismissCallDialogs();
        dismissAllDialogs(getSupportFragmentManager());
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(MessageHistoryFragment.TAG);
        if (fragment == null) {
            showMessages();
        } else {
            // When messaging is not the landing page, everything above the landing entry is
            // cleared. Otherwise the back stack is popped until one entry remains.
            if (getLandingPage() != DeploymentModel.TargetType.MESSAGING) {
                clearBackStackExceptLanding();
            } else {
                FragmentManager fragmentManager = getSupportFragmentManager();
                while (fragmentManager.getBackStackEntryCount() > 1) {
                    fragmentManager.popBackStack();
                }
            }
            updateSystemUi();
        }
    }

    @Override
    public void hideDialpad() {
    }

    /**
     * This method is responsible for show dialpad dialog
     * if it is not visible and add that in UI
     *
     */
    @Override
    public void showDialpad() {
        AppLogger.logVerbose("HomeScreenActivity", "Show Dialpad Tab");
        DialPadDialogFragment fragment = (DialPadDialogFragment) getSupportFragmentManager().findFragmentByTag("DialPadDialogFragment");
        if (fragment == null) {
            fragment = new DialPadDialogFragment();
        }
        // The dialpad is shown only when it is not already added, so repeated calls do not stack a
        // second copy.
        if (!fragment.isAdded()) {
            getFragmentDelegate().showDialogFragment(fragment, "DialPadDialogFragment");
            getSupportFragmentManager().executePendingTransactions();
        }
    }

    @Override
    public void showMissedCalls() {
        AppLogger.logVerbose("HomeScreenActivity", "Show call log Tab");
        CallingModuleManager.getInstance().dismissCallDialogs();
        showCallsFragment((Bundle) null, (FragmentManager) null);
    }

    @Override
    public void refreshCalls() {
        AppLogger.logVerbose("HomeScreenActivity", "update current calls");
    }

    private Toolbar toolbar;
    private TextView subtitleView;
    private Handler handler = new Handler();
    private GoogleApiClient googleApiClient;
    private boolean isProcessingLink;
    private LeftMenuAdapter menuAdapter;
    private long lastActionTime = 0;
    private View overlayView;
    private BooleanCallback locationListener;
    private boolean isBackgrounded;
    private boolean isActive;
    private rx.subscriptions.CompositeSubscription subscriptions;
    private Dialog dialog;
    private ContactsObserver contentObserver;
    private Drawable actionBarBackground;
    private RelativeLayout offlineBanner;
    private DrawerLayout drawerLayout;
    private ViewGroup contentContainer;

    /**
     * Dialogs nested in child fragment managers are dismissed too, by recursing into every
     * fragment. Only BaseDialogFragment instances are dismissed.
     */
    public void dismissAllDialogs(FragmentManager fragmentManager) {

        AppLogger.logVerbose("HomeScreenActivity", "dismiss all dialogs");
        List<Fragment> fragmentList = fragmentManager.getFragments();
        if (fragmentList != null) {
            for (Fragment fragment : fragmentList) {
                if (fragment != null) {
                    if (fragment instanceof BaseDialogFragment) {
                        ((DialogFragment) fragment).dismissAllowingStateLoss();
                    }
                    FragmentManager childFragmentManager = fragment.getChildFragmentManager();
                    if (childFragmentManager != null) {
                        dismissAllDialogs(childFragmentManager);
                    }
                }
            }
        }
    }

    public void onVoiceMailUpdated() {
        AppLogger.logDebug("HomeScreenActivity", "update vm count");
        if (menuAdapter != null) {
            menuAdapter.refreshItems();
        }
        updateHamburgerIcon();
    }

    public void onVoiceMailCountChanged() {
        AppLogger.logDebug("HomeScreenActivity", "update vm count");
        if (menuAdapter != null) {
            menuAdapter.refreshItems();
        }
        updateHamburgerIcon();
    }

    public void updateOutgoingCallOption() {
        // menuAdapter must already be set here, because there is no null check, unlike the
        // voicemail callbacks.
        MenuItem2 item = menuAdapter.findItemById(getResources().getInteger(R.integer.menu_use_voip));
        if (item != null) {
            // The VoIP item is selected only in VoIP mode with outgoing call option 3.
            boolean isSelected = CallingModuleManager.getInstance().isVoipMode() && CallSettings.getInstance().getOutgoingCallOption() == 3;
            AppLogger.logDebug("HomeScreenActivity", "Outgoing Call Option :" + isSelected);
            item.setSelected(isSelected);
            menuAdapter.refreshItems();
        }
    }

    public void adjustTitleSize(TextView subTitelTv, TextView titleTv) {
        if (subTitelTv != null && titleTv != null) {
            // A visible subtitle gets the navigation title size. No subtitle, or a subtitle that
            // is not visible, gets the default title size.
            if (subTitelTv.getVisibility() == View.VISIBLE) {
                titleTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.FixedNavigationStyle));
            } else {
                titleTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.android_default_titleStyle));

            }
        } else if (titleTv != null) {
            titleTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.android_default_titleStyle));
        }
    }

    public boolean isActive() {
        return isActive;
    }

}
