package org.belrito.iris.activity;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrito.android.common.activity.CallActivityListener;
import com.belrito.android.log.AppLogger;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.DeploymentModel;
import com.belrito.android.umslibrary.model.LinkBean;
import com.google.android.gms.common.api.GoogleApiClient;
import com.ikusicloud.SmartParrot.R;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.belrito.iris.adapter.LeftMenuAdapter;
import org.belrito.iris.callback.DataModelCallback;
import org.belrito.iris.callbacks.CallingModuleManager;
import org.belrito.iris.customviews.SlidingLayer;
import org.belrito.iris.core.MessageHistoryManager;
import org.belrito.iris.core.SystemNotificationManager;
import org.belrito.iris.datamodel.DrawerMenuItem;
import org.belrito.iris.datamodel.SystemNotificationBean;
import org.belrito.iris.fragments.CallLogFragment;
import org.belrito.iris.fragments.ContactProfileFragment;
import org.belrito.iris.fragments.MessageDetailsFragment;
import org.belrito.iris.fragments.WebPageFragment;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.util.Branding;
import org.belrito.iris.util.IrisUtils;
import org.belrito.iris.util.PreferenceUtil;

public class HomeScreenActivity extends BaseFragmentActivity implements SearchView.OnQueryTextListener,
        MenuItem.OnMenuItemClickListener, View.OnClickListener, View.OnLongClickListener, CallActivityListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, DataModelCallback {

    private Handler handler = new Handler();
    private DrawerLayout drawerLayout;
    private RecyclerView recyclerView;
    private LeftMenuAdapter menuAdapter;
    private RecyclerView.LayoutManager layoutManager;
    private SlidingLayer slidingLayer;
    private ImageView avatarImage;
    private TextView titleView;
    private TextView subtitleView;
    private View overlayView;
    private View anchorView;
    private ArrayList<DrawerMenuItem> menuItems;
    private GoogleApiClient googleApiClient;
    private rx.subscriptions.CompositeSubscription subscriptions;
    private Drawable actionBarBackground;

    private Toolbar menuToolbar;
    private View contentView;
    private View.OnClickListener clickListener;
    private ViewGroup contentContainer;
    private VoipSwitchListener currentFragmentHolder;
    private long lastActionTime = 0;
    private boolean isBackgrounded;
    private boolean isActive;
    private Toolbar toolbar;
    private RelativeLayout offlineBanner;

    /**
     * Get UI components for left fragment and content fragment and register
     * all the click listeners.
     *
     * @param root null on a fresh start, in which case the landing page is shown
     */
    @Override
    public void getUiControls(View root) {
        drawerLayout = (DrawerLayout) findViewById(R.id.DrawerLayout);
        menuToolbar = (Toolbar) findViewById(R.id.menu_tool_bar);
        toolbar = (Toolbar) findViewById(R.id.content_tool_bar);
        offlineBanner = (RelativeLayout) findViewById(R.id.network_error_bar);
        overlayView = findViewById(R.id.slider);
        recyclerView = (RecyclerView) findViewById(R.id.RecyclerView);
        contentContainer = (ViewGroup) findViewById(R.id.call_progress_bar);

        // The plain menu icon is kept in this field, so updateHamburgerIcon can restore it after a
        // badge is cleared.
        actionBarBackground = android.support.v4.content.ContextCompat.getDrawable(HomeScreenActivity.this, R.drawable.action_menu);
        IrisUtils.tintDrawable(actionBarBackground, R.color.PrimaryText);

        menuToolbar.setBackgroundColor(Branding.resolveColor(HomeScreenActivity.this, R.color.PrimaryBackground));
        menuToolbar.setNavigationIcon(actionBarBackground);

        toolbar.setBackgroundColor(Branding.resolveColor(HomeScreenActivity.this, R.color.PrimaryBackground));

        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // A null root means a fresh start. In that case the configured landing page is shown, and
        // messages are shown when no other target matches.
        if (root == null) {

            if (getLandingPage() == DeploymentModel.TargetType.WEB_VIEW) {
                showPrimaryWebFragment(false);
            } else if (getLandingPage() == DeploymentModel.TargetType.RECENT_CALLS) {
                showCallsFragment(null, null);
            } else if (getLandingPage() == DeploymentModel.TargetType.DIAL_PAD) {
                showDialPad(null, null);
            } else {
                showMessages();
            }
        }

        // On tablets the slider menu takes a share of the screen width
        if (getResources().getBoolean(R.bool.isTablet)) {
            DisplayMetrics outMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
            ViewGroup.LayoutParams layout = overlayView.getLayoutParams();
            // In tablet landscape the slider always takes a third of the width, so 1200 px gives
            // 400 px.
            if (IrisUtils.isTabletLandscape()) {
                layout.width = outMetrics.widthPixels / 3;
            } else {
                // On a tablet in portrait, the slider width is a share of the screen width that
                // shrinks as the screen widens. For example, 480 px gives 288 px (60%), 720 px
                // gives 360 px (50%) and 1000 px gives 430 px (43%).
                if (outMetrics.widthPixels < 600) {
                    layout.width = (int) (0.6 * outMetrics.widthPixels);
                } else if (outMetrics.widthPixels <= 800) {
                    layout.width = (int) (0.5 * outMetrics.widthPixels);
                } else {
                    layout.width = (int) (0.43 * outMetrics.widthPixels);
                }
            }
            overlayView.setLayoutParams(layout);
        }

        // Posted to the handler, so the menu list is built after this method returns rather than
        // during the current call. By then the views found above are already assigned.
        handler.post(new Runnable() {
            @Override
            public void run() {
                setUpRecyclerView();
            }
        });

    }

    private void setUpRecyclerView() {
        recyclerView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        updateSliderMenu();
        recyclerView.setAdapter(menuAdapter);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        contentContainer.setOnClickListener(this);

        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                try {
                    // 360 seconds, passed as 360 000 ms.
                    CallingModuleManager.getInstance().refreshVoiceMail(TimeUnit.SECONDS.toMillis(360));
                    hideKeyboard();

                    HomeScreenActivity.this.onDrawerOpened();

                    if (SystemNotificationManager.getInstance().getCount() > 0) {
                        menuAdapter.getPresenceHolder().setNotificationVisibility(View.VISIBLE);
                    } else {
                        menuAdapter.getPresenceHolder().setNotificationVisibility(View.GONE);
                    }
                    menuAdapter.getPresenceHolder().refresh(getApplicationContext());
                    // Refresh buddy presence if more than 60 sec expired
                    // since the last update.
                    if (IrisUtils.isPresenceEnabled()) {

                        // Presence is refreshed only when no time has been stored yet or more than
                        // 60 000 ms (60 s) have passed since the stored time.
                        if (lastActionTime == 0 || System.currentTimeMillis() - lastActionTime > 60 * 1000) {
                            handlePushMessage(false);
                            // Reset the last update time for buddy
                            // presence
                            lastActionTime = 0;
                        }
                    }

                    // Refresh server data unless in limited mode
                    if (!IrisUtils.isLimitedMode()) {
                        refreshData();
                    }

                    refreshFeatureCodes();
                    menuAdapter.notifyDataSetChanged();

                } catch (Exception e) {
                    AppLogger.logException("HomeScreenActivity", e.getMessage(), e);
                }
            }


            @Override
            public void onDrawerClosed(View drawerView) {
                // After the drawer closes, a web view landing page refreshes when nothing covers
                // it in the content frame.
                if (isContentFrameEmpty() && getLandingPage() == DeploymentModel.TargetType.WEB_VIEW) {
                    Fragment f = getSupportFragmentManager().findFragmentByTag(WebPageFragment.TAG);
                    if (f != null) {
                        WebPageFragment fragment = (WebPageFragment) f;
                        fragment.refreshOnPageFocus();
                    }
                }
                recyclerView.getLayoutManager().scrollToPosition(0);
            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });

        setNavigationButton(true, null, -1);
        // The toggle listener is created once and reused across later setups.
        if (clickListener == null) {
            clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (drawerLayout.isDrawerOpen(Gravity.START))
                        drawerLayout.closeDrawer(Gravity.START);
                    else
                        drawerLayout.openDrawer(Gravity.START);

                }
            };
        }

        menuToolbar.setNavigationOnClickListener(clickListener);

        // Only a completed single tap is treated as a selection, so scrolls and flings in the menu
        // launch nothing.
        final GestureDetector mGestureDetector = new GestureDetector(HomeScreenActivity.this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }

        });

        recyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
                boolean returnValue = false;

                View child = recyclerView.findChildViewUnder(motionEvent.getX(), motionEvent.getY());

                if (child != null && mGestureDetector.onTouchEvent(motionEvent)) {
                    int position = recyclerView.getChildAdapterPosition(child);

                    // Row 0 is never launched, and the tap is not consumed.
                    if (position == 0) {
                        // The first row takes no taps
                    } else {
                        if (position != -1) {
                            DrawerMenuItem listItem = menuItems.get(position);
                            final DrawerMenuItem item = menuItems.get(position);

                            // For the VoIP row, a registered holder handles the switch and
                            // consumes the tap. Without a holder, returning false lets the touch
                            // reach the slide switch in the row itself.
                            if (item.getId() == getResources().getInteger(R.integer.menu_use_voip)) {
                                if (currentFragmentHolder != null) {
                                    currentFragmentHolder.onVoipSwitchChanged(listItem, !listItem.isSelected());
                                    return true;
                                }
                                View slideSwitch = child.findViewById(R.id.slideswitch);
                                if (slideSwitch != null) {
                                    Rect rect = new Rect();
                                    slideSwitch.getHitRect(rect);
                                    return false;
                                }
                            }
                            // The apps divider row does not react to taps and passes the touch on.
                            if (item.getId() == getResources().getInteger(R.integer.menu_divider_apps_id)) {
                                return false;
                            }

                            // The drawer is closed before the chosen screen is shown.
                            drawerLayout.closeDrawers();

                            if (position < 0 && position >= menuItems.size()) {
                                return false;
                            }
                            int fragmentId = menuItems.get(position).getId();
                            // On tablets, the ids picked by shouldShowInDetailPane open in a
                            // dialog. The dialog receives the id and the row position under the
                            // keys "fragmentId" and "position". All other cases launch the
                            // fragment directly.
                            if(getResources().getBoolean(R.bool.isTablet) && shouldShowInDetailPane(fragmentId)) {
                                Bundle bundle = new Bundle();
                                bundle.putInt("fragmentId", fragmentId);
                                bundle.putInt("position", position);
                                showMainDialog(bundle);
                            } else {
                                launchFragment(position, fragmentId, null, null);
                            }
                        }
                        returnValue = true;
                    }
                }
                return returnValue;
            }

            private boolean shouldShowInDetailPane(int fragmentId) {
                // Returns true for the ids listed here. For 1025 it returns true only while visual
                // voicemail is enabled. For 1018 it returns true only when the config has a link
                // bean whose type is not "direct".
                if((fragmentId != 1005 && fragmentId != 1006 &&
                        fragmentId != 1007 && fragmentId != 1009 &&
                        fragmentId != 1013 && fragmentId != 1014 &&
                        fragmentId != 1015 &&
                        (fragmentId != 1025 || !CallingModuleManager.getInstance().isVisualVoiceMailEnabled()))) {

                    ConfigDetailsBean mConfigData = getConfigDetails();
                    if (mConfigData != null) {
                        LinkBean mLinkBean = mConfigData.getLinkBean();
                        if (fragmentId == 1018 && mLinkBean != null &&
                                !mLinkBean.getType().equals("direct")) {
                            return true;
                        }
                    }
                    return false;
                } else {
                    return true;
                }
            }

            @Override
            public void onTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {

            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean b) {

            }
        });

        setUpSlidingLayer();

    }

    /**
     * Gets updated user data from the server.
     */
    private void refreshData() {
        HttpManager.getInstance().fetchOwnVCard();
    }

    /**
     * Requests presence information of the buddies.
     */
    public void handlePushMessage(boolean pushMessageTriggered) {
        // The flag is not used here. Every call requests presence for all buddies.
        HttpManager.getInstance().getUserPresence(null);
    }

    private void onDrawerOpened() {

    }

    /**
     * Init sliding layer UI component.
     */
    private void setUpSlidingLayer() {
        slidingLayer = (SlidingLayer) findViewById(R.id.slidingLayer);
        slidingLayer.setStickTo(-5);
        RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) slidingLayer
                .getLayoutParams();
        rlp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        rlp.height = getResources().getDimensionPixelSize(R.dimen.layer_height);
        rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        slidingLayer.setLayoutParams(rlp);

        avatarImage = (ImageView) findViewById(R.id.cancel);
        Drawable drawable = avatarImage.getDrawable();
        if (drawable != null) {
            // The drawable is mutated first, so the tint does not change other views that share
            // the same drawable.
            IrisUtils.tintDrawable(drawable.mutate(), R.color.TertiaryContentText);
        }
        avatarImage.setOnClickListener(this);
        anchorView = findViewById(R.id.notificationPanel);
        anchorView.setOnClickListener(this);
        titleView = (TextView) findViewById(R.id.notification);
        subtitleView = (TextView) findViewById(R.id.notificationCount);

        // The notification listener and the voicemail refresh start 500 ms after the sliding layer
        // is set up. This way, any callback that reaches showSystemNotification finds titleView
        // and subtitleView already assigned.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                SystemNotificationManager.getInstance().setListener(HomeScreenActivity.this);
                // One hour, passed as 3 600 000 ms.
                CallingModuleManager.getInstance()
                        .refreshVoiceMail(
                                TimeUnit.HOURS
                                        .toMillis(1));
            }
        }, 500);

    }

    /**
     * Fills the system notification panel and updates the menu icon.
     */
    public void showSystemNotification(SystemNotificationBean systemNotificationBean) {

        titleView.setText(systemNotificationBean.getMessage());

        // The count line is shown only while there are pending notifications, and is hidden at
        // zero.
        if (SystemNotificationManager.getInstance().getCount() > 0) {
            subtitleView.setVisibility(View.VISIBLE);
            subtitleView.setText(String.format(getString(R.string.notification_count), SystemNotificationManager.getInstance().getCount()));
        } else {
            subtitleView.setVisibility(View.GONE);
        }
        // The drawer header receives the same notification, and the menu icon badge is updated
        // afterwards.
        openHubScreen(systemNotificationBean);
        updateHamburgerIcon();
    }

    /**
     * Counts only non-null entries, because the fragment list can hold empty slots. A null list
     * counts as 0.
     */
    private int countFragments() {
        FragmentManager manager = getSupportFragmentManager();
        List<Fragment> list = manager.getFragments();
        int count = 0;
        if (list != null) {
            for (Fragment f : list) {
                if (f != null) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * This method will return true if the current main fragment is the host page.
     */
    private boolean isAtRootScreen() {
        DeploymentModel.TargetType landingPage = getLandingPage();
        Fragment frag = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // Any one of these conditions counts as the root screen. This includes a
        // landing-page-specific detail fragment showing in the content frame.
        return getSupportFragmentManager().getBackStackEntryCount() == 1 || countFragments() == 1 || isContentFrameEmpty() ||
                (frag != null && (
                        (landingPage == DeploymentModel.TargetType.MESSAGING && frag instanceof MessageDetailsFragment)
                                || (landingPage == DeploymentModel.TargetType.RECENT_CALLS && (frag instanceof ContactProfileFragment || frag instanceof CallLogFragment))));

    }

    private void updateHamburgerIcon() {
        // The navigation icon is only changed on the root screen. Elsewhere it is left as it is.
        if (isAtRootScreen()) {
            LayerDrawable layerDrawable = null;

            // Badges are picked in a fixed priority order: system notifications, then voicemail,
            // then unread messages (only with a web view landing page in full mode), then missed
            // calls. Only the first match is used.
            if (SystemNotificationManager.getInstance().getCount() > 0) {
                AppLogger.logVerbose("HomeScreenActivity", "Updating the Hamburger Icon");
                layerDrawable = (LayerDrawable) android.support.v4.content.ContextCompat.getDrawable(HomeScreenActivity.this, R.drawable.drawer_with_notification);
                if (layerDrawable != null) {
                    // Layers 3, 1 and 0 of the notification drawable are tinted separately, so the
                    // badge, the background and the bars each get their own colour.
                    IrisUtils.tintDrawable(layerDrawable.getDrawable(3), R.color.AppNotification);
                    IrisUtils.tintDrawable(layerDrawable.getDrawable(1), R.color.PrimaryBackground);
                    IrisUtils.tintDrawable(layerDrawable.getDrawable(0), R.color.PrimaryText);
                }
            } else if (CallingModuleManager.getInstance().getVoiceMailCount() > 0) {
                AppLogger.logVerbose("HomeScreenActivity", "Updating the VM Hamburger Icon");
                layerDrawable = (LayerDrawable) android.support.v4.content.ContextCompat.getDrawable(HomeScreenActivity.this, R.drawable.drawer_with_vm_count);
                if (layerDrawable != null) {
                    IrisUtils.tintDrawable(layerDrawable.getDrawable(0), R.color.PrimaryText);
                }
            } else if (getLandingPage() == DeploymentModel.TargetType.WEB_VIEW && IrisUtils.isFullMode() && MessageHistoryManager.getInstance().getUnreadConversationCount() > 0) {
                AppLogger.logVerbose("HomeScreenActivity", "Updating the Messages Hamburger Icon");
                layerDrawable = (LayerDrawable) android.support.v4.content.ContextCompat.getDrawable(HomeScreenActivity.this, R.drawable.drawer_with_vm_count);
                if (layerDrawable != null) {
                    IrisUtils.tintDrawable(layerDrawable.getDrawable(0), R.color.PrimaryText);
                }
            } else if (CallingModuleManager.getInstance().getMissedCallCount() > 0) {
                AppLogger.logVerbose("HomeScreenActivity", "Updating the VM Hamburger Icon");
                layerDrawable = (LayerDrawable) android.support.v4.content.ContextCompat.getDrawable(HomeScreenActivity.this, R.drawable.drawer_with_vm_count);
                if (layerDrawable != null) {
                    IrisUtils.tintDrawable(layerDrawable.getDrawable(0), R.color.PrimaryText);
                }
            } else if (actionBarBackground == null) {
                actionBarBackground = android.support.v4.content.ContextCompat.getDrawable(HomeScreenActivity.this, R.drawable.action_menu);
                IrisUtils.tintDrawable(actionBarBackground, R.color.PrimaryText);
            }

            // Falls back to the plain menu icon whenever no badge drawable was loaded.
            menuToolbar.setNavigationIcon(layerDrawable == null ? actionBarBackground : layerDrawable);
            menuToolbar.setNavigationContentDescription(R.string.side_menu_icon);
        }
    }

    public void openHubScreen(SystemNotificationBean systemNotificationBean) {

        // The header holder may not exist yet, so the notification is skipped for it in that case.
        if (menuAdapter.getPresenceHolder() != null) {
            menuAdapter.getPresenceHolder().setSystemNotification(this, systemNotificationBean);
        }

    }

    public void toggleSlidingLayer() {
        // Runs on the UI thread, so the layer can be toggled from any thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (slidingLayer.isOpened()) {
                    slidingLayer.closeLayer(true);
                } else {
                    slidingLayer.openLayer(true);
                }
            }
        });
    }

    @Override
    public void setupToolbar() {
        // A stored user choice for contact display and sorting takes precedence. Without one, the
        // app defaults are applied.
        if (PreferenceUtil.getUserBoolean("contactDisplaySortSettings", false)) {
            IrisUtils.displayFirstNameFirst = PreferenceUtil.getUserBoolean("displayFirstNameFirst", true);
            IrisUtils.sortByFirstName = PreferenceUtil.getUserBoolean("sortByFirstName", true);
        } else {
            IrisUtils.applyContactSortSettings();
        }
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {

            @Override
            public void onBackStackChanged() {

                Fragment f = getSupportFragmentManager().findFragmentById(R.id.content_frame);
                // When the content frame is empty, the toolbar follows the fragment in the menu
                // frame instead.
                if (isContentFrameEmpty()) {
                    Fragment messageFragment = getSupportFragmentManager().findFragmentById(R.id.menu_frame);
                    updateToolbarForFragment(messageFragment);
                }else {
                    updateToolbarForFragment(f);
                    adjustTitleSize((TextView) toolbar.findViewById(R.id.toolbar_subtitle), (TextView) toolbar.findViewById(R.id.toolbar_title));
                }

                AppLogger.logDebug("HomeScreenActivity", "onBackStackChange " + f);
                // The current fragment is refreshed on every back stack change, whichever frame
                // drove the toolbar.
                refreshCurrentFragment();
            }
        });
    }

    @Override
    public void setupListeners() {

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware menu key is consumed so that no options menu opens from it.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        initSearchMenu(menu);
        return true;
    }

}
