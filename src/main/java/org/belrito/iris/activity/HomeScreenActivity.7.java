package org.belrito.iris.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.belrito.android.common.activity.CallActivityListener;
import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.log.AppLogger;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.ikusicloud.SmartParrot.R;
import org.belrito.iris.adapter.LeftMenuAdapter;
import org.belrito.iris.callback.DataModelCallback;
import org.belrito.iris.core.CallSettingsManager;
import org.belrito.iris.core.PresenceManager;
import org.belrito.iris.core.XsiSessionManager;
import org.belrito.iris.customviews.AvatarDrawable;
import org.belrito.iris.customviews.SlidingLayer;
import org.belrito.iris.customviews.StyledTextFactory;
import org.belrito.iris.datamodel.Notification2;
import org.belrito.iris.fragments.AnywhereFragment;
import org.belrito.iris.fragments.AnywhereLocationFragment;
import org.belrito.iris.fragments.AutoDownloadFragment;
import org.belrito.iris.fragments.DialingServiceFragment;
import org.belrito.iris.fragments.DirectoryFragment;
import org.belrito.iris.fragments.GuestRequestsFragment;
import org.belrito.iris.fragments.MeetingPlatformFragment;
import org.belrito.iris.fragments.MessageHistoryFragment;
import org.belrito.iris.fragments.PhoneNumberConfigFragment;
import org.belrito.iris.fragments.PhoneNumberFragment;
import org.belrito.iris.fragments.SettingsFragment;
import org.belrito.iris.fragments.VoipNetworkFragment;
import org.belrito.iris.fragments.WebCallSettingsFragment;
import org.belrito.iris.util.IrisUtils;
import org.belrito.iris.util.PreferenceUtil;

/**
 * Home screen that routes navigation into R.id.content_frame, forwards toolbar search to the
 * visible fragment and reacts to Google API client callbacks. When a method takes a
 * FragmentManager, a null argument falls back to e().
 */
public class HomeScreenActivity extends BaseFragmentActivity implements SearchView.OnQueryTextListener, MenuItem.OnMenuItemClickListener,
		View.OnClickListener, View.OnLongClickListener, CallActivityListener,
		GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, DataModelCallback {
	private View.OnClickListener clickListener;
	private LeftMenuAdapter menuAdapter;
	private TextView subtitleView;
	private Status locationSettingsStatus;
	private boolean locationSettingsChecked;
	private String pendingTag = null;
    private boolean fragmentHandlingMenus = false;

	private ConnectivityReceiver connectivityReceiver = new ConnectivityReceiver();

	public void showDialingServiceScreen(FragmentManager fragmentManager) {
		AppLogger.logVerbose("HomeScreenActivity", "Launching Dialing Service Screen");
		DialingServiceFragment phFragment = new DialingServiceFragment();
		final FragmentManager fragMgr = (fragmentManager == null) ? getSupportFragmentManager() : fragmentManager;
		FragmentTransaction ft = fragMgr.beginTransaction();
		ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left,
				R.anim.slide_out_right);
		// Each show* method replaces content_frame and adds a back-stack entry under the same tag.
		// Back then reverses the slide animation using the last two animation ids.
		ft.replace(R.id.content_frame, phFragment, DialingServiceFragment.TAG);
		ft.addToBackStack(DialingServiceFragment.TAG);
		ft.commitAllowingStateLoss();
	}

	public void showMeetingScreen(FragmentManager fragmentManager) {
		AppLogger.logVerbose("HomeScreenActivity", "Launching Meeting Screen");
		MeetingPlatformFragment meetingFragment = new MeetingPlatformFragment();
		final FragmentManager fragMgr = (fragmentManager == null) ? getSupportFragmentManager() : fragmentManager;
		FragmentTransaction ft = fragMgr.beginTransaction();
		ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left,
				R.anim.slide_out_right);
		ft.replace(R.id.content_frame, meetingFragment, MeetingPlatformFragment.logTag);
		ft.addToBackStack(MeetingPlatformFragment.logTag);
		ft.commitAllowingStateLoss();
	}

	public void showCallFromScreen(FragmentManager fragmentManager) {
		AppLogger.logVerbose("HomeScreenActivity", "Launching CallFrom Screen");
		org.belrito.iris.fragments.CallFromFragment callFromFragment = new org.belrito.iris.fragments.CallFromFragment();
		final FragmentManager fragMgr = (fragmentManager == null) ? getSupportFragmentManager() : fragmentManager;
		FragmentTransaction ft = fragMgr.beginTransaction();
		ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left,
				R.anim.slide_out_right);
		ft.replace(R.id.content_frame, callFromFragment, "CallFromFragment");
		ft.addToBackStack("CallFromFragment");
		ft.commitAllowingStateLoss();
	}

	public void showVoipNetworkScreen(FragmentManager fragmentManager) {
		AppLogger.logVerbose("HomeScreenActivity", "Launching AnyWhere Screen");
		VoipNetworkFragment voipNetworkSelectionFragment = new VoipNetworkFragment();
		final FragmentManager fragMgr = fragmentManager == null ? getSupportFragmentManager() : fragmentManager;
		FragmentTransaction ft = fragMgr.beginTransaction();
		ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left,
				R.anim.slide_out_right);
		ft.replace(R.id.content_frame, voipNetworkSelectionFragment, VoipNetworkFragment.TAG);
		ft.addToBackStack(VoipNetworkFragment.TAG);
		ft.commitAllowingStateLoss();
	}

	public void showDefaultScreen() {
		Bundle bundle = new Bundle();
		// Tablets show the default content through showMainDialog with fragmentId 2005. Phones
		// push the guest requests screen onto the activity's own manager with an empty bundle.
		if (getResources().getBoolean(R.bool.isTablet)) {
			bundle.putInt("fragmentId", 2005);
			showMainDialog(bundle);
		} else {
			showGuestParticipantScreen(bundle, null);
		}

	}

	public void showGuestParticipantScreen(Bundle bundle, FragmentManager fragmentManager) {
		AppLogger.logVerbose("HomeScreenActivity", "Launching AnyWhere Screen");
		GuestRequestsFragment guestParticipantFragment = new GuestRequestsFragment();
		FragmentTransaction ft;
		if (fragmentManager == null) {
			ft = getSupportFragmentManager().beginTransaction();
		} else {
			ft = fragmentManager.beginTransaction();
		}

		guestParticipantFragment.setArguments(bundle);
		ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left,
				R.anim.slide_out_right);
		ft.replace(R.id.content_frame, guestParticipantFragment, GuestRequestsFragment.TAG);
		ft.addToBackStack(GuestRequestsFragment.TAG);
		ft.commitAllowingStateLoss();
	}

	public void showAnyWhereScreen(FragmentManager fragmentManager) {
		AppLogger.logVerbose("HomeScreenActivity", "Launching AnyWhere Screen");
		AnywhereFragment anywhereFragment = new AnywhereFragment();
		final FragmentManager fragMgr = (fragmentManager == null) ? getSupportFragmentManager() : fragmentManager;
		FragmentTransaction ft = fragMgr.beginTransaction();
		ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left,
				R.anim.slide_out_right);
		ft.replace(R.id.content_frame, anywhereFragment, AnywhereFragment.TAG);
		ft.addToBackStack(AnywhereFragment.TAG);
		ft.commitAllowingStateLoss();
	}


	public void showAutoDownloadScreen(FragmentManager fragmentManager) {
		AppLogger.logVerbose("HomeScreenActivity", "Launching Auto Download Screen");
		AutoDownloadFragment autoDownloadFragment = new AutoDownloadFragment();
		final FragmentManager fragMgr = (fragmentManager == null) ? getSupportFragmentManager() : fragmentManager;
		FragmentTransaction ft = fragMgr.beginTransaction();
		ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left,
				R.anim.slide_out_right);
		ft.replace(R.id.content_frame, autoDownloadFragment, AutoDownloadFragment.TAG);
		ft.addToBackStack(AutoDownloadFragment.TAG);
		ft.commitAllowingStateLoss();
	}

	public void showDirectoryScreen(FragmentManager fragmentManager) {
		DirectoryFragment directoryFragment = new DirectoryFragment();
		FragmentTransaction ft;
		if (fragmentManager == null) {
			ft = getSupportFragmentManager().beginTransaction();
		} else {
			ft = fragmentManager.beginTransaction();
		}

		ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left,
				R.anim.slide_out_right);
		ft.replace(R.id.content_frame, directoryFragment, DirectoryFragment.TAG);
		ft.addToBackStack(DirectoryFragment.TAG);
		ft.commitAllowingStateLoss();
	}


	public void showPreferenceScreen(Bundle bundle, FragmentManager fragmentManager) {
		SettingsFragment preferenceFragnment = new SettingsFragment();
		preferenceFragnment.setArguments(bundle);
		FragmentTransaction ft;
		if (fragmentManager == null) {
			ft = getSupportFragmentManager().beginTransaction();
		} else {
			ft = fragmentManager.beginTransaction();
		}
		ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
		ft.replace(R.id.content_frame, preferenceFragnment, SettingsFragment.TAG);
		ft.addToBackStack(SettingsFragment.TAG);
		ft.commitAllowingStateLoss();
	}

	public void showCallForwardSettingsScreen(int callfwdId, FragmentManager fragmentManager) {
		AppLogger.logVerbose("HomeScreenActivity", "Launching Call Forward Settings Screen");
		org.belrito.iris.fragments.CallForwardFragment2 callForwardSettingsFragment = new org.belrito.iris.fragments.CallForwardFragment2();
		Bundle bundle = new Bundle();
		// The target fragment reads its forward id from the "call_fwd_id" argument. The same key
		// is used in showCallForwardRingScreen.
		bundle.putInt("call_fwd_id", callfwdId);
		callForwardSettingsFragment.setArguments(bundle);
		final FragmentManager fragMgr = (fragmentManager == null) ? getSupportFragmentManager() : fragmentManager;
		FragmentTransaction ft = fragMgr.beginTransaction();
		ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left,
				R.anim.slide_out_right);
		ft.replace(R.id.content_frame, callForwardSettingsFragment, org.belrito.iris.fragments.CallForwardFragment2.TAG);
		ft.addToBackStack(org.belrito.iris.fragments.CallForwardFragment2.TAG);
		ft.commitAllowingStateLoss();
		// Only the call forward settings screen also calls disableMessagesAccessibility after
		// committing.
		disableMessagesAccessibility();
	}

	public void showCallForwardRingScreen(int callfwdId, FragmentManager fragmentManager) {
		AppLogger.logVerbose("HomeScreenActivity", "Launching Call Forward Ring Screen");
		org.belrito.iris.fragments.RingCountFragment callForwardRingCountFragment = new org.belrito.iris.fragments.RingCountFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("call_fwd_id", callfwdId);
		callForwardRingCountFragment.setArguments(bundle);
		final FragmentManager fragMgr = (fragmentManager == null) ? getSupportFragmentManager() : fragmentManager;
		FragmentTransaction ft = fragMgr.beginTransaction();
		ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left,
				R.anim.slide_out_right);
		ft.replace(R.id.content_frame, callForwardRingCountFragment, org.belrito.iris.fragments.RingCountFragment.TAG);
		ft.addToBackStack(org.belrito.iris.fragments.RingCountFragment.TAG);
		ft.commitAllowingStateLoss();
	}

	public void showAddLocationScreen(String telno, FragmentManager fragmentManager) {
		AppLogger.logVerbose("HomeScreenActivity", "Launching Add Location Screen");
		AnywhereLocationFragment BWKSAnyWhereLocationFragment = new AnywhereLocationFragment();
		Bundle bundle = new Bundle();
		// telno is passed through unchanged and may be null.
		bundle.putString("telephonenumber", telno);
		BWKSAnyWhereLocationFragment.setArguments(bundle);
		final FragmentManager fragMgr = (fragmentManager == null) ? getSupportFragmentManager() : fragmentManager;
		FragmentTransaction ft = fragMgr.beginTransaction();
		ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left,
				R.anim.slide_out_right);
		ft.replace(R.id.content_frame, BWKSAnyWhereLocationFragment, AnywhereLocationFragment.logTag);
		ft.addToBackStack(AnywhereLocationFragment.logTag);
		ft.commitAllowingStateLoss();
	}

	public void showCallSettingsScreen(FragmentManager fragmentManager) {
		AppLogger.logVerbose("HomeScreenActivity", "Launching CallSettings Fragment");
		WebCallSettingsFragment callSettingsFragment = new WebCallSettingsFragment();
		final FragmentManager fragMgr = (fragmentManager == null) ? getSupportFragmentManager() : fragmentManager;
		FragmentTransaction ft = fragMgr.beginTransaction();
		ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left,
				R.anim.slide_out_right);
		ft.replace(R.id.content_frame, callSettingsFragment, WebCallSettingsFragment.TAG);
		ft.addToBackStack(WebCallSettingsFragment.TAG);
		ft.commitAllowingStateLoss();
	}

	public void showAutoConfigBwksScreen() {
		AppLogger.logVerbose("HomeScreenActivity", "Launching Auto config bwks Screen");
		PhoneNumberConfigFragment autoConfigBwkSFragment = new PhoneNumberConfigFragment();
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// For auto config screen we dont need replace and add to back stack
		ft.add(autoConfigBwkSFragment, "AutoConfigBwkSFragment");
		ft.commitAllowingStateLoss();
	}

	public void showPhoneNumberScreen() {
		AppLogger.logVerbose("HomeScreenActivity", "Launching phone number screen");
		PhoneNumberFragment phoneNumberFragment = new PhoneNumberFragment();
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// Added the same way as the auto config screen: no container and no back-stack entry.
		ft.add(phoneNumberFragment, "PhoneNumberFragment");
		ft.commitAllowingStateLoss();
	}

	private void promptForPhoneNumberIfMissing() {
		String uNumber = PreferenceUtil.getUserString("uPhoneNo", null);
		// Only prompts when no number is stored (null or empty) and the device is not a tablet
		// without phone. The config must also be present and enable the phone number; a null
		// config skips the prompt.
		if (TextUtils.isEmpty(uNumber) && !IrisUtils.isTabletWithoutPhone()) {
			// App does not have an uPhoneNo; ask for one if the config enables it
			ConfigDetailsBean configDetailsBean = IrisUtils.getConfigDetails();
			if (configDetailsBean != null && configDetailsBean.isPhoneNumberEnabled()) {
				showPhoneNumberScreen();
			}
		}
	}

	/**
	 * Runs the phone-number prompt when the intent lacks "launch_login". With "launch_login" set,
	 * "launch_bwks" is acted on only on a fresh start, because savedInstanceState is non-null
	 * after recreation and the screen must not be shown twice.
	 */
	private void handleLaunchBwksExtra(Bundle savedInstanceState) {
		if (!getIntent().getBooleanExtra("launch_login", false)) {
			promptForPhoneNumberIfMissing();
		} else if (savedInstanceState == null && getIntent().hasExtra("launch_bwks")) {
			String value = getIntent().getStringExtra("launch_bwks");
			if ("auto_config_bwks_number".equals(value)) {
				showAutoConfigBwksScreen();
			} else if ("phone_number".equals(value)) {
				showPhoneNumberScreen();
			} else {
				String uNumber = PreferenceUtil.getUserString("uPhoneNo", null);
				CallSettings.getInstance().setOwnPhoneNumber(uNumber);
				CallSettingsManager.getInstance().updateCallOptions();
				CallSettingsManager.getInstance().notifyDialingServiceChanged();
			}
			// The extra is removed once it has been handled, so a later pass with a null
			// savedInstanceState and this same intent finds nothing and does not repeat the
			// branch.
			getIntent().removeExtra("launch_bwks");
		}
	}

	private GoogleApiClient googleApiClient;
	private LocationRequest locationRequest = null;

	@Override
	public void onConnected(Bundle bundle) {
		AppLogger.logVerbose("HomeScreenActivity", "Google API Client On Connected");
		// The location fetch only starts once the client reports it is connected. Suspension only
		// logs and does not retry.
		PresenceManager.getInstance().fetchLocation(googleApiClient);
	}

	@Override
	public void onConnectionSuspended(int cause) {
		AppLogger.logVerbose("HomeScreenActivity", "Google API Client On Suspended");
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		AppLogger.logVerbose("HomeScreenActivity", "Google API Client On Failed");
		// A dialog cannot be shown on a finishing activity, so the resolution dialog is skipped
		// then. The request code passed is 0.
		if (!isFinishing()) {
			GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
			apiAvailability.getErrorDialog(this, connectionResult.getErrorCode(), 0).show();
		}
	}

	/**
	 * Returns true whenever profile data exists, even if building the header threw, because the
	 * exception is caught and only logged.
	 */
	public boolean refreshProfileHeader() {
		UserProfileData userDetails = XsiSessionManager.getInstance().getUserProfileData();
		try {
			if (userDetails != null) {
				String initials = IrisUtils.getInitialsFromNames(
						userDetails.getFirstName(), userDetails.getLastName());
				StyledTextFactory factory = new StyledTextFactory(this);
				// set the User name
				if (!TextUtils.isEmpty(userDetails.getFirstName()) && !TextUtils.isEmpty(userDetails.getLastName())) {
					// CJK names are joined last-then-first with no separator. Other names use
					// either "First Last" or "Last, First", depending on
					// IrisUtils.displayFirstNameFirst.
					if (IrisUtils.isCjkName(userDetails.getFirstName(), userDetails.getLastName())) {
						menuAdapter.getPresenceHolder().setDisplayName(userDetails.getLastName() + userDetails.getFirstName());
					} else {
						if (IrisUtils.displayFirstNameFirst) {
							menuAdapter.getPresenceHolder().setDisplayName(userDetails.getFirstName() + " " + userDetails.getLastName());
						} else {
							menuAdapter.getPresenceHolder().setDisplayName(userDetails.getLastName() + ", " + userDetails.getFirstName());
						}
					}
				}
				// set the Initials of the User
				AvatarDrawable drawable = factory.createStyledText(getResources().getDimensionPixelSize(R.dimen.FixedXLargeStyle), initials, Color.WHITE, 2);
				menuAdapter.getPresenceHolder().setAvatar(getApplicationContext(),drawable);
			}
		} catch (Exception e) {
			AppLogger.logException("HomeScreenActivity", e.getMessage(), e);
		}
		return userDetails != null;
	}

	/* SEARCH */
	private String currentQuery;

	@Override
	public boolean onQueryTextSubmit(String query) {
		AppLogger.logDebug("HomeScreenActivity", "[onQueryTextSubmit]Searching from the Toolbar search "
				+ "[SearchQuery:" + query + "]");
		// Submit and change both route through applySearchQuery, which stores the query in
		// currentQuery before filtering.
		applySearchQuery(query);
		return true;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		AppLogger.logDebug("HomeScreenActivity", "[onQueryTextChange]Searching from the Toolbar search "
				+ "[SearchQuery:" + newText + "]");
		applySearchQuery(newText);

		// The main dialog's child manager takes precedence when it exists, so on tablets the
		// search reaches the fragment shown inside the dialog. Only if it is null does the search
		// use the activity's manager.
		FragmentManager fragMgr = getMainDialogChildFragmentManager();
		if (fragMgr == null) {
			fragMgr = getSupportFragmentManager();
		}
		Fragment currentFragment = fragMgr.findFragmentById(R.id.content_frame);
		if(currentFragment instanceof DirectoryFragment){
			DirectoryFragment directoryFragment = (DirectoryFragment) currentFragment;
			// Only the directory updates its empty-state text, and only on text changes, not on
			// submit.
			directoryFragment.updateTopEmptyText(newText);
		}

		return true;
	}

	private void applySearchQuery(String query) {
		currentQuery = query;
		FragmentManager fragMgr = getMainDialogChildFragmentManager();
		if (fragMgr == null) {
			fragMgr = getSupportFragmentManager();
		}
		Fragment currentFragment = fragMgr.findFragmentById(R.id.content_frame);
		if (currentFragment != null && currentFragment instanceof DirectoryFragment) {
			DirectoryFragment directoryFragment = (DirectoryFragment) currentFragment;
			directoryFragment.search(query);
		} else if (currentFragment != null && currentFragment instanceof MessageHistoryFragment) {
			((MessageHistoryFragment) currentFragment).filterMessages(query);
		} else {
			// When content_frame holds neither a directory nor a message history, the query falls
			// back to a message history in menu_frame. If that is absent too, the query is stored
			// but nothing is filtered.
			currentFragment = fragMgr.findFragmentById(R.id.menu_frame);
			if (currentFragment != null && currentFragment instanceof MessageHistoryFragment) {
				((MessageHistoryFragment) currentFragment).filterMessages(query);
			}
		}
	}


	public void resetAppState() {
		IrisUtils.hideProgress();
	}

    @Override
    public void onItemSelected(final Notification2 bean) {
        // The callback may arrive off the UI thread, and the sliding layer must be touched on the
        // UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AppLogger.logVerbose("HomeScreenActivity", "Opening the Notification in the Snackbar");
                // A non-null bean opens the layer and shows that notification. A null bean closes
                // the layer if it is open and refreshes the hamburger icon.
                if (bean != null) {
                    if (!slidingLayer.isOpened()) {
                        toggleSlidingLayer();
                    }
                    showSystemNotification(bean);
                } else {
                    if (slidingLayer.isOpened()) {
                        toggleSlidingLayer();
                    }
                    updateHamburgerIcon();
                }
            }
        });
    }

    public void refreshPresence() {
        // Refresh the presence shown in the menu on the UI thread
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
				// menuAdapter may not be set yet when a refresh is requested, so the update is
				// skipped then.
				if (menuAdapter != null) {
					AppLogger.logVerbose("HomeScreenActivity", "Updating the presence");
					menuAdapter.updatePresence();
				}
            }
        });
    }

    public void requestPresenceRefresh() {
        refreshPresence();
    }

    private SlidingLayer slidingLayer;

    /**
     * When a fragment handles menus, the navigation button is set with its flag cleared. The given
     * listener and resource id are passed on either way.
     */
    public void configureHomeButton(boolean isFragmentHandlingMenus, View.OnClickListener newHomeButtonListener, int resId) {
        fragmentHandlingMenus = isFragmentHandlingMenus;
        setNavigationButton(!isFragmentHandlingMenus, newHomeButtonListener, resId);
    }

}
