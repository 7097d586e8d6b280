package org.belrito.iris.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.belrito.android.common.activity.CallActivityListener;
import com.belrito.android.log.AppLogger;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.DeploymentModel;
import com.belrito.android.umslibrary.model.LinkBean;
import com.belrito.android.umslibrary.model.VCardBean;
import com.belrito.android.xsilibrary.core.FeatureAccessCode;
import com.belrito.android.xsilibrary.core.FeatureAccessCodes;
import com.belrito.android.xsilibrary.contact.Contact;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.ikusicloud.SmartParrot.R;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.belrito.iris.adapter.LeftMenuAdapter;
import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.callback.BooleanCallback;
import org.belrito.iris.callback.DataModelCallback;
import org.belrito.iris.callbacks.CallingModuleManager;
import org.belrito.iris.core.CallSettingsManager;
import org.belrito.iris.core.ContactsManager;
import org.belrito.iris.core.DialManager;
import org.belrito.iris.core.MUCManager;
import org.belrito.iris.core.XsiSessionManager;
import org.belrito.iris.datamodel.MenuItem2;
import org.belrito.iris.datamodel.db.DatabaseManager;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.fragments.DialerFragment;
import org.belrito.iris.fragments.MessageDetailsFragment;
import org.belrito.iris.fragments.SettingsFragment;
import org.belrito.iris.fragments.UserProfileFragment;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.util.IrisUtils;

public class HomeScreenActivity extends BaseFragmentActivity implements
        SearchView.OnQueryTextListener,
        MenuItem.OnMenuItemClickListener, View.OnClickListener,
        View.OnLongClickListener,
        CallActivityListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        DataModelCallback {

    private static final String CLASSNAME = "HomeScreenActivity";

    private LeftMenuAdapter menuAdapter;

    private Toolbar toolbar;

    private View contentView;

    private View anchorView;
    private View overlayView;

    private VoipSwitchListener currentFragmentHolder;

    private String currentFragmentTag = null;

    private LocationRequest locationRequest = null;

    private boolean isBackgrounded;

    private TextView titleView;

    private TextView subtitleView;

    private Handler handler = new Handler();

    private ArrayList<MenuItem2> menuItems;

    private BooleanCallback locationListener;


    private GoogleApiClient googleApiClient;

    private ConnectivityReceiver connectivityReceiver = new ConnectivityReceiver();

    public void setNavigationButton(boolean useDrawer, View.OnClickListener listener, int resId) {
        if (useDrawer) {
            this.updateHamburgerIcon();
        } else {
            // A resId of -1 removes the navigation icon but still sets the click listener.
            if (resId != -1) {
                Drawable upArrow = IrisUtils.getTintedDrawable(resId, R.color.ContentBackground);
                this.toolbar.setNavigationIcon(upArrow);
            } else {
                this.toolbar.setNavigationIcon(null);
            }
            this.toolbar.setNavigationOnClickListener(listener);
        }
        this.updateToolbarVisibility();
    }

    private void updateToolbarVisibility() {
        // A tablet with a web view landing page never shows this toolbar, whatever the content
        // frame holds.
        if (this.getResources().getBoolean(R.bool.isTablet) && this.getLandingPage() == DeploymentModel.TargetType.WEB_VIEW) {
            this.toolbar.setVisibility(View.GONE);
        } else
            // Dual pane. Hide the toolbar unless the content frame needs it
            if (this.isContentFrameEmpty()) {
                // Remove the hamburger/up icon
                this.toolbar.setNavigationIcon(null);

                // On a tablet in landscape, keep the toolbar but hide its children.
                // Otherwise hide the whole toolbar.

                if (this.getResources().getBoolean(R.bool.isTablet) && (this.getResources().getConfiguration().orientation == 2)) {
                    // Hide toolbar children and keep the toolbar itself visible
                    this.setToolbarChildVisibility(R.id.unreadcount, View.GONE);
                    this.setToolbarChildVisibility(R.id.toolbar_title, View.GONE);
                    this.setToolbarChildVisibility(R.id.toolbar_subtitle, View.GONE);
                    this.setToolbarChildVisibility(R.id.toolbar_presence, View.GONE);
                    this.setToolbarChildVisibility(R.id.toolbar_cancel, View.GONE);
                    this.toolbar.setVisibility(View.VISIBLE);
                } else {
                    this.toolbar.setVisibility(View.GONE);
                }
            } else {
                // Show the toolbar
                this.toolbar.setVisibility(View.VISIBLE);
            }
    }

    private void setToolbarChildVisibility(int childId, int visibility) {
        if (this.toolbar != null) {
            View child = this.toolbar.findViewById(childId);
            if (child != null) {
                child.setVisibility(visibility);
            }
        }
    }

    public void popFragment(boolean removeChild) {
        if (removeChild) {
            FragmentManager fragmentManager = this.getMainDialogChildFragmentManager();

            if (fragmentManager != null && fragmentManager.getBackStackEntryCount() > 0) {
                // With one entry left, popping would leave the dialog empty, so the dialog is
                // dismissed instead.
                if (fragmentManager.getBackStackEntryCount() == 1) {
                    this.dismissMainDialog();
                } else {
                    fragmentManager.popBackStack();
                }
            }

        } else {
            FragmentManager fragmentManager = this.getSupportFragmentManager();
            // The bottom back stack entry is kept so the main frame never ends up empty.
            if (fragmentManager.getBackStackEntryCount() > 1) {
                fragmentManager.popBackStack();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        AppLogger.logVerbose(CLASSNAME, "[onActivityResult] requestCode:" + requestCode + ",resultCode:" + resultCode + ",data:" + ((data != null) ? data.toString() : ""));
        super.onActivityResult(requestCode, resultCode, data);

        // 1020 refreshes the chat-heads setting, 10010 is the location-settings prompt, and 10020
        // with extra id 1012 returns to the default screen.
        if (requestCode == 1020) {
            SettingsFragment settingsFragment = (SettingsFragment) this.getSupportFragmentManager()
                    .findFragmentByTag(SettingsFragment.TAG);
            if (settingsFragment != null) {
                settingsFragment.refreshChatHeadsPreference();
            }

        } else if (requestCode == 10010) {
            if (resultCode == RESULT_OK) {
                if (this.locationListener != null) {
                    AppLogger.logDebug(CLASSNAME, "Location::log Device Location service is accepted");
                    this.locationListener.onToggled(true);
                }
            } else if (resultCode == RESULT_CANCELED) {
                AppLogger.logDebug(CLASSNAME, "Location::log Device Location service is rejected");
            }
        } else if (requestCode == 10020 && data != null && data.getIntExtra("id", -1) == 1012) {
            this.showDefaultScreen();
        }

        android.support.v4.app.DialogFragment userProfileFragment = (android.support.v4.app.DialogFragment) this.getSupportFragmentManager().findFragmentByTag(UserProfileFragment.TAG);

        // The result is always forwarded to a visible profile fragment too, whatever the request
        // code.
        if (userProfileFragment != null && userProfileFragment.isVisible() && userProfileFragment instanceof UserProfileFragment) {
            userProfileFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void refreshFeatureCodes() {
        CallSettingsManager.FeatureData<?> feature = CallSettingsManager.getInstance().getFeature(200);

        if (feature != null) {
            CallSettingsManager.getInstance().startFeatureLoad(feature);
        }
    }

    public rx.Subscriber createTokenRefreshObserver(final boolean retry, final Contact contactInfo) {
        return new rx.Subscriber() {
            @Override
            public void onCompleted() {
                IrisUtils.hideProgress();
            }

            @Override
            public void onError(Throwable throwable) {
                AppLogger.logException(CLASSNAME, throwable.getMessage(), throwable);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(HomeScreenActivity.this, getString(R.string.room_info_not_available), Toast.LENGTH_LONG).show();
                        IrisUtils.hideProgress();
                    }
                });
            }

            @Override
            public void onNext(Object token) {
                // Only the first call retries: the retry observer is built with retry=false, so a
                // second "refresh token" is not retried again.
                if (retry) {
                    if (token instanceof String) {
                        if (((String) token).equalsIgnoreCase("refresh token")) {
                            HttpManager.getInstance().callRoom(contactInfo, createTokenRefreshObserver(false, contactInfo));
                        }
                    }
                }
            }
        };
    }

    private void toggleRoom() {
        AppLogger.logDebug(CLASSNAME, "Joing room from side menu");
        String platform = "ucone";
        String webexURL = null;
        if (IrisUtils.isWebexCrossLaunchEnabled()) {
            VCardBean vCardBean = ContactsManager.getInstance().getVCard(HttpManager.getInstance().getCurrentJid());
            // Platform and web URL are taken from the vCard only when a platform is set; otherwise
            // the in-app room is used.
            if (vCardBean != null && !TextUtils.isEmpty(vCardBean.getPlatformSelection())) {
                platform = vCardBean.getPlatformSelection();
                webexURL = vCardBean.getWebexMeetingsUrl();
            }
        }

        if ("webex".equalsIgnoreCase(platform)) {
            if (!TextUtils.isEmpty(webexURL)) {
                IrisUtils.openUrl(webexURL);
            } else {
                AppLogger.logDebug(CLASSNAME, "Webex url is empty");
                Toast.makeText(this, getString(R.string.room_info_not_available), Toast.LENGTH_LONG).show();
            }
        } else {
                Contact own = ContactsManager.getInstance().getOwnContactInfo();
                if (own == null) {
                    AppLogger.logDebug(CLASSNAME, "ownContactInfo is null");
                } else {
                    String roomId = IrisUtils.getRoomId(own.getId(), own.getImpId());
                    if (roomId != null) {
                        // Works as a toggle: an active room is left, otherwise it is joined.
                        if (MUCManager.getInstance().containsRoom(roomId)) {
                            AppLogger.logDebug(CLASSNAME, "Room is active called leaveRoom");
                            MUCManager.getInstance().leaveRoom(roomId, false);
                        } else {
                            AppLogger.logDebug(CLASSNAME, "Room is not active called joinRoom");
                            this.joinRoom2(roomId, own.getImpId());
                        }
                    } else {
                        AppLogger.logDebug(CLASSNAME, "joinRoom --- roomId is null");
                    }
                    menuAdapter.notifyDataSetChanged();
                }

        }
    }



    public void joinRoom2(String roomId, String ownerImpId) {

        if (TextUtils.isEmpty(roomId)) {
            AppLogger.logDebug(CLASSNAME, "joinRoom() - roomId is null");
        } else {
            Fragment fragment = this.getSupportFragmentManager().findFragmentById(R.id.content_frame);

            // Check if already in the chat with the room
            if (fragment instanceof MessageDetailsFragment) {
                MessageBean messageBean = ((MessageDetailsFragment) fragment).getMessage();

                // If the room's chat is already on screen it is refreshed rather than opened a
                // second time.
                if (!TextUtils.isEmpty(messageBean.getWindowId())
                        && (messageBean.getWindowId().startsWith(roomId)
                        || messageBean.getWindowId().equalsIgnoreCase(roomId))) {
                    ((MessageDetailsFragment) fragment).refreshPagerContent();
                    return;
                }
            }

            DatabaseManager databaseManager = ((IrisApp) getApplicationContext()).getDatabaseManager();

            // Only the latest message (limit 1) is needed to open the conversation.
            ArrayList<MessageBean> messageBeanArrayList = databaseManager.getConversationMessages(roomId, ownerImpId, 1);

            if (messageBeanArrayList != null && messageBeanArrayList.size() > 0) {
                MessageBean messageBean = messageBeanArrayList.get(0);
                openMessageToJoin(messageBean, true, 0);
            }

        }

    }


    private void pullCall(final boolean check) {
        if (XsiSessionManager.getInstance().getRequestManager() != null) {
            XsiSessionManager.getInstance().requestFacCode().subscribe(new rx.Subscriber() {
                @Override
                public void onNext(Object object) {
                    handleFeatureAccessCodes((FeatureAccessCodes) object);
                }

                @Override
                public void onCompleted() {

                }

                @Override
                public void onError(Throwable e) {

                }

                public void handleFeatureAccessCodes(FeatureAccessCodes facCodes) {
                    if (facCodes != null) {
                        try {
                            FeatureAccessCode fac = facCodes.getCallRetrieveCode();
                            // With check true this only enables or disables the pull-call menu
                            // entry; with check false it dials the retrieve code. The adapter is
                            // updated on the UI thread because the callback may not run there.
                            if (check) {
                                if (fac == null) {
                                    runOnUiThread(() -> {
                                        if (menuAdapter != null) {
                                            menuAdapter.setCallPullDisabled(true);
                                            menuAdapter.notifyDataSetChanged();
                                        }
                                    });

                                } else {
                                    runOnUiThread(() -> {
                                        if (menuAdapter != null) {
                                            menuAdapter.setCallPullDisabled(false);
                                            menuAdapter.notifyDataSetChanged();
                                        }
                                    });
                                }
                            } else {
                                String code = fac.getCode();
                                if (TextUtils.isEmpty(code)) {
                                    if (!check) {
                                        runOnUiThread(() -> createDialog(getString(R.string.error), getString(R.string.pull_call_error)));
                                    }
                                } else {
                                    Analytics.getInstance().trackCallPull(null);
                                    DialManager.getInstance().dialNumber(HomeScreenActivity.this, PhoneNumberUtils.stripSeparators(code), 1);
                                }
                            }
                        } catch (Exception e) {
                            AppLogger.logException(CLASSNAME, e.getMessage(), e);
                            // This runs on the subscription's thread, unlike the other dialogs,
                            // which are posted to the UI thread.
                            createDialog(getString(R.string.error), getString(R.string.pull_call_error));
                        }
                    }

                }
            });
        }

    }

    private void callNumber(final String number) {
        AppLogger.logDebug("DeepLink", "Calling Number " + number);
        ConfigDetailsBean configDetailsBean = IrisUtils.loadConfigDetails();
        if (configDetailsBean != null && configDetailsBean.getPreviewUrlSchemeNumberToDialInDialPad()) {
            // Only prefill the dial pad, the user starts the call
            Bundle bundle = new Bundle();
            bundle.putString("NUMBER_TO_DIAL", number);
            bundle.putBoolean("AUTO_DIAL", false);
            this.showDialPad(bundle, null);
        } else if (DialManager.getInstance().hasMultipleCallOptions()) {
            // The context menu is opened on the anchor after posting, and it is registered only
            // for that moment, so long-presses on the anchor show nothing afterward.
            this.anchorView.post(new Runnable() {
                @Override
                public void run() {
                    // The number travels in the view tag so the context menu handler can read it.
                    anchorView.setTag(R.id.data, number);
                    registerForContextMenu(anchorView);
                    openContextMenu(anchorView);
                    unregisterForContextMenu(anchorView);
                }
            });
        } else {
            DialManager.getInstance().dialNumber(this, number, 1);
        }
    }

    public void showDialPad(Bundle bundle, FragmentManager manager) {
        this.removeFragmentByTag(DialerFragment.TAG);
        this.closeDrawer();
        if (bundle == null) {
            bundle = new Bundle();
        }
        // On a tablet the dial pad opens in the main dialog unless it is the landing page or the
        // caller already set a fragmentId; 2002 marks that dialog content.
        if (this.getLandingPage() != DeploymentModel.TargetType.DIAL_PAD
                && this.getResources().getBoolean(R.bool.isTablet)
                && bundle.getInt("fragmentId", -1) == -1) {
            bundle.putInt("fragmentId", 2002);
            this.showMainDialog(bundle);
        } else {
            if (manager == null) {
                manager = this.getSupportFragmentManager();
            }
            FragmentTransaction fragmentTransaction = manager.beginTransaction();
            this.currentFragmentTag = "DialPad";
            Analytics.getInstance().trackScreen(this.currentFragmentTag);
            int frameId;
            // As landing page the dial pad lives in the menu frame
            if (this.getLandingPage() == DeploymentModel.TargetType.DIAL_PAD) {
                this.closeDrawer();
                // As landing page it replaces the menu pane without a transition animation.
                fragmentTransaction.setTransition(0);
                frameId = R.id.menu_frame;
            } else {
                fragmentTransaction.setCustomAnimations(R.anim.slide_in_right,
                        R.anim.slide_out_left,
                        R.anim.slide_in_left,
                        R.anim.slide_out_right);
                frameId = R.id.content_frame;
            }
            // An existing DialerFragment keeps its old arguments, so this bundle only reaches a
            // newly created one.
            Fragment fragment = manager.findFragmentByTag(DialerFragment.TAG);
            if (fragment == null) {
                AppLogger.logDebug(CLASSNAME, "DialpadFragment not found");
                fragment = new DialerFragment();
                fragment.setArguments(bundle);
            } else {
                AppLogger.logDebug(CLASSNAME, "DialpadFragment found");
            }
            fragmentTransaction.addToBackStack(DialerFragment.TAG);
            fragmentTransaction.replace(frameId, fragment, DialerFragment.TAG);
            fragmentTransaction.commitAllowingStateLoss();
            invalidateOptionsMenu();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (this.getFragmentDelegate().isResumed()) {
            AppLogger.logDebug(CLASSNAME, "{=} on configuration changed");

            if (this.getResources().getBoolean(R.bool.isTablet)) {
                if (this.getFragmentDelegate().getUpdateLandingPage()) {
                    AppLogger.logDebug(CLASSNAME, "configuration changed & updating landing page");
                    // Pops the whole back stack before the layout is re-inflated, so no entry
                    // points into views that are about to be replaced.
                    while (this.getSupportFragmentManager().getBackStackEntryCount() > 0) {
                        this.getSupportFragmentManager().popBackStack();
                    }
                    this.getFragmentDelegate().setUpdateLandingPage(false);
                    this.setContentView(R.layout.activity_home);
                    this.getUiControls(this.getWindow().getDecorView().getRootView());
                    this.setupToolbar();
                    return;
                }

                FragmentTransaction fragmentTransaction = this.getSupportFragmentManager().beginTransaction();

                Fragment menuFragment = this.getSupportFragmentManager().findFragmentById(R.id.menu_frame);
                Fragment contentFragment = this.getSupportFragmentManager().findFragmentById(R.id.content_frame);

                // Detach, execute, then re-attach after setContentView so that the same fragment
                // instances rebuild their views inside the newly inflated frames.
                fragmentTransaction.detach(menuFragment);
                if (contentFragment != null) {
                    fragmentTransaction.detach(contentFragment);
                }

                fragmentTransaction.commitAllowingStateLoss();
                // Runs the pending detach right away; it must finish before setContentView swaps
                // the layout.
                this.getSupportFragmentManager().executePendingTransactions();

                this.setContentView(R.layout.activity_home);

                this.getUiControls(this.getWindow().getDecorView().getRootView());
                this.setupToolbar();

                fragmentTransaction = this.getSupportFragmentManager().beginTransaction();

                if (menuFragment != null) {
                    fragmentTransaction.attach(menuFragment);
                }
                if (contentFragment != null) {
                    fragmentTransaction.attach(contentFragment);
                }

                fragmentTransaction.commitAllowingStateLoss();

                // Runs the attach right away so the frames have content before the toolbar and
                // system UI are updated below.
                this.getSupportFragmentManager().executePendingTransactions();

                if (CallingModuleManager.getInstance().isCallInProgress()) {
                    this.updateSystemUi();
                }
                // On a tablet in landscape with a web view landing page, the content pane and its
                // toolbar stay hidden.
                if (this.getLandingPage() == DeploymentModel.TargetType.WEB_VIEW && IrisUtils.isTabletLandscape()) {
                    findViewById(R.id.content_frame).setVisibility(View.GONE);
                    findViewById(R.id.content_tool_bar).setVisibility(View.GONE);
                }
            } else {
                this.post2(new Runnable() {
                    @Override
                    public void run() {
                        refreshCurrentFragment2();
                    }
                });
            }
            if (CallingModuleManager.isConfigured()) {
                CallingModuleManager.getInstance().getCallUiHelper().handleConfigurationChange(newConfig);
            }
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        boolean eventHandled = false;

        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                this.toolbar.showOverflowMenu();

                eventHandled = true;
                break;

            default:
                eventHandled = super.onKeyUp(keyCode, event);
                break;
        }

        return eventHandled;
    }

    public void hideKeyboard() {

        try {
            InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            // getCurrentFocus can be null when nothing has focus; the catch swallows that case.
            inputManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);

        } catch (Exception e) {
            AppLogger.logException(CLASSNAME, e.getMessage(), e);
        }
    }

    private void addVoicemailMenu(boolean updateMenuItem) {
        if (!CallingModuleManager.getInstance().isVisualVoiceMailEnabled()) {
            // The voicemail entry stays when visual voicemail is on; otherwise it is removed if
            // disabled by resource or no voicemail number is set.
            if (this.getResources().getBoolean(R.bool.callvoicemaildisabled) || TextUtils.isEmpty(CallingModuleManager.getInstance().getVoiceMailNumber())) {
                this.removeSliderItem(R.array.menu_voicemail, updateMenuItem);
            }
        }
    }

    private void createWebLinks() {
        AppLogger.logDebug(CLASSNAME, "create Web link");
        // Only the first divider with menu_divider_id_3 survives this pass, so every call rebuilds
        // from one divider instead of piling new ones up.
        int dividerCount = 0;
        // Drop existing support links and every divider after the first one
        Iterator<MenuItem2> iterator = this.menuItems.iterator();
        while (iterator.hasNext()) {
            MenuItem2 menuItem = iterator.next();

            // Support links are removed on every call so that a rebuild with fewer or disabled
            // links leaves none behind.
            if (menuItem.getId() == getResources().getInteger(R.integer.menu_support_link_id)) {
                iterator.remove();
            }
            if (menuItem.getId() == getResources().getInteger(R.integer.menu_divider_id_3)) {
                if (dividerCount != 0) {
                    iterator.remove();
                }
                dividerCount++;
            }
        }

        if (getConfigDetails() != null) {
            LinkBean mLinkBean = getConfigDetails().getLinkBean();
            if (mLinkBean != null && mLinkBean.isEnabled() && mLinkBean.getLinkSize() > 0) {
                int divId;
                ArrayList<MenuItem2> webLinks = null;
                List<LinkBean.Link> linksList = mLinkBean.getLinks();
                AppLogger.logDebug(CLASSNAME, "Link type: " + mLinkBean.getType());
                // "direct" shows each enabled link as its own menu row; any other type collapses
                // them into a single "support links" entry.
                if (mLinkBean.getType().equals("direct")) {
                    if (linksList != null && linksList.size() > 0) {
                        webLinks = new ArrayList<>();

                        int i = 0;
                        int icons[] = {R.drawable.weblink_1, R.drawable.weblink_2, R.drawable.weblink_3};
                        for (LinkBean.Link link : linksList) {
                            if (link.isEnabled()) {
                                MenuItem2 item;
                                // The icons cycle because the index advances for disabled links as
                                // well, so with 4 links where the second is disabled the items get
                                // weblink_1, weblink_3 and weblink_1.
                                int icon = icons[i % 3];
                                item = new MenuItem2(getResources().getInteger(R.integer.menu_support_link_id), 0, icon);
                                item.setLink(link);
                                webLinks.add(item);
                            }
                            i++;
                        }
                    }
                } else {
                    if (linksList != null && linksList.size() > 0) {
                        webLinks = new ArrayList<>();
                        MenuItem2 item = new MenuItem2(getResources().getInteger(R.integer.menu_support_link_id), R.string.support_links, R.drawable.link);
                        webLinks.add(item);
                    }
                }
                if (webLinks != null && webLinks.size() > 0) {
                    AppLogger.logDebug(CLASSNAME, "web button links size: " + webLinks.size());
                    if (IrisUtils.isVoipOptionsEnabled()) {
                        MenuItem2 divider = new MenuItem2(getResources().getInteger(R.integer.menu_divider_id_3), 0, 0);
                        // The lookup relies on MenuItem2 equality to find the surviving divider;
                        // if none is present, indexOf gives -1 and no links are inserted.
                        divId = this.menuItems.indexOf(divider);
                        // The new divider goes first, so the inserted block sits in front of the
                        // existing divider and the links are fenced on both sides.
                        webLinks.add(0, divider);
                    } else {
                        MenuItem2 divider = new MenuItem2(getResources().getInteger(R.integer.menu_divider_id_3), 0, 0);
                        divId = this.menuItems.indexOf(divider);
                        webLinks.add(0, divider);
                    }

                    // addAll at divId puts the links before the existing divider, pushing it down
                    // the list.
                    if (divId != -1) {
                        this.menuItems.addAll(divId, webLinks);
                    }
                }
            }
        }
    }
}
