package org.belrito.iris.activity;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.belrito.android.common.activity.CallActivityListener;
import com.belrito.android.log.AppLogger;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.DeploymentModel;
import com.belrito.android.umslibrary.response.MessageResponse;
import com.belrito.android.xsilibrary.contact.Contact;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.ikusicloud.SmartParrot.R;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.belrito.iris.adapter.LeftMenuAdapter;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.callback.BooleanCallback;
import org.belrito.iris.callback.DataModelCallback;
import org.belrito.iris.callbacks.CallingModuleManager;
import org.belrito.iris.callbacks.dialog.CallDialogFragment;
import org.belrito.iris.core.MUCManager;
import org.belrito.iris.core.NetworkStatus;
import org.belrito.iris.core.PermissionManager;
import org.belrito.iris.core.PresenceManager;
import org.belrito.iris.core.XsiSessionManager;
import org.belrito.iris.datamodel.MenuItem2;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.fragments.AnywhereFragment;
import org.belrito.iris.fragments.AnywhereLocationEditFragment;
import org.belrito.iris.fragments.AnywhereLocationFragment;
import org.belrito.iris.fragments.CallForwardFragment2;
import org.belrito.iris.fragments.CallHistoryFragment;
import org.belrito.iris.fragments.ChatFragment;
import org.belrito.iris.fragments.DialerFragment;
import org.belrito.iris.fragments.MeetingPlatformFragment;
import org.belrito.iris.fragments.MessageDetailsFragment;
import org.belrito.iris.fragments.MessageHistoryFragment;
import org.belrito.iris.fragments.NewCallFragment;
import org.belrito.iris.fragments.SettingsFragment;
import org.belrito.iris.fragments.UserProfileFragment;
import org.belrito.iris.fragments.WebPageFragment;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.push.IMHeadService;
import org.belrito.iris.util.IrisUtils;
import org.belrito.iris.util.LoginHelper;
import org.belrito.iris.util.PreferenceUtil;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class HomeScreenActivity extends BaseFragmentActivity implements SearchView.OnQueryTextListener,
		MenuItem.OnMenuItemClickListener, View.OnClickListener, View.OnLongClickListener, CallActivityListener,
		GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, DataModelCallback
{
	private static final String TAG = "HomeScreenActivity";
	private String currentQuery;

	private LeftMenuAdapter menuAdapter;
	private ArrayList<MenuItem2> menuItems;
	private Drawable actionBarBackground;

	private GoogleApiClient googleApiClient;
	private BooleanCallback locationListener;
	private Status locationStatus;
	private LocationRequest locationRequest = null;
	private boolean isActive;
	private boolean stateFlag;
	private Handler handler = new Handler();
	private rx.subscriptions.CompositeSubscription subscriptions;
	private ConnectivityReceiver connectivityReceiver = new ConnectivityReceiver();
	private View overlayView;
	private View anchorView;
	private VoipSwitchListener currentFragmentHolder;
	private View contentView;
	private Toolbar toolbar;
	// Call progress view container
	private ViewGroup contentContainer;

	@Override
	public boolean canInitialize()
	{
		boolean canInitialize = true;
		String action = getIntent().getAction();
		if (Intent.ACTION_SEND.equals(action))
		{
			AppLogger.logVerbose(TAG, "canLaunchActivity(): Called this activity via Share Intent");
		}
		return canInitialize;
	}

	private boolean handleShareIntent(Intent intent)
	{
		String action = getIntent().getAction();
		String type = getIntent().getType();
		if (IrisUtils.isFullMode() && Intent.ACTION_SEND.equals(action) && type != null && "text/plain".equals(type))
		{
			String sharedText = getIntent().getStringExtra(Intent.EXTRA_TEXT);
			openNewChatWithText(true, null, 2, sharedText);
			return true;
		}
		return false;
	}

	private void openMessageById(final String msgId)
	{
		(new Thread(new Runnable() {
			public void run()
			{
				final IrisApp app = (IrisApp) getApplication();
				final MessageBean messageBean = app.getDatabaseManager().getMessageById(msgId);
				if (messageBean != null)
				{
					HomeScreenActivity.this.runOnUiThread(new Runnable() {
						public void run()
						{
							HomeScreenActivity.this.openMessage(messageBean);
						}
					});
				}
			}
		})).start();
	}

	private void openChatThread(final String threadId, final List<String> recipients, final String type)
	{
		(new Thread(() -> {
			final IrisApp app = (IrisApp) getApplication();
			// This loads at most one message of the thread on a background thread so the database
			// is not read on the UI thread.
			ArrayList<MessageBean> msgList = app.getDatabaseManager().getMessagesByThread(threadId, 1, type);
			if (msgList == null || msgList.size() == 0)
			{
				// With no stored messages and no recipients, nothing opens.
				if (recipients != null && recipients.size() != 0)
				{
					List<Contact> contactList = new ArrayList<>();
					// Placeholder contacts carry only the JID, used as both IMP id and id, with
					// every other field empty.
					for (String jid : recipients)
					{
						Contact contactInfo = new Contact();
						contactInfo.setImpId(jid);
						contactInfo.setId(jid);
						contactInfo.setMobile("");
						contactInfo.setNumber("");
						contactInfo.setEmailAddress("");
						contactInfo.setDisplayName("");
						contactInfo.setExtension("");
						contactInfo.setPersonalNumber("");
						contactList.add(contactInfo);
					}
					HomeScreenActivity.this.runOnUiThread(() -> {
						HomeScreenActivity.this.openNewChat(false, contactList,
								"chat".equalsIgnoreCase(type) ? 2 : 4);
						IrisUtils.hideProgress();
					});
				}
			}
			else
			{
				HomeScreenActivity.this.runOnUiThread(() ->
						HomeScreenActivity.this.openMessage(msgList.get(0))
				);
			}
		})).start();
	}

	private int getPasswordExpiryWarnDays()
	{
		try
		{
			ConfigDetailsBean configDetailsBean = IrisUtils.getConfigDetails();
			// A configured value takes precedence. Otherwise the resource default is used.
			if (configDetailsBean != null && configDetailsBean.getPasswordExpiryWarnBeforeDays() != null)
				return configDetailsBean.getPasswordExpiryWarnBeforeDays();
		}
		catch (Resources.NotFoundException e)
		{
			AppLogger.logException(TAG, "Error in get PasswordExpiryWarnBeforeDays", e);
		}
		return getResources().getInteger(R.integer.passwordExpiryWarnBeforeDays);
	}

	private void checkPasswordExpiry()
	{
		boolean updatePasswordMenuEnabled = IrisUtils.isUpdatePasswordEnabled();
		if (updatePasswordMenuEnabled)
		{
			UserProfileData userProfileData = XsiSessionManager.getInstance().getUserProfileData();
			if (userProfileData != null)
			{
				String expiryDays = userProfileData.getPasswordExpiresDays();
				if (!TextUtils.isEmpty(expiryDays))
				{
					long days = IrisUtils.parseMillis(expiryDays);
					long minimum_expiry_day = getPasswordExpiryWarnDays();
					AppLogger.logDebug(TAG, "Checking the Password expiry to show the dialog asking the user to update the password. [ExpiryDays:" + expiryDays + "]");
					// A warning shows only while expiry is strictly positive and no more than the
					// warn threshold. For example, with a threshold of 7, values 1 to 7 show the
					// dialog and 8 or more show nothing. A value of exactly 0 matches neither
					// branch.
					if (days > 0 && days <= minimum_expiry_day)
					{
						long lastPasswordUpdateTimeShown = PreferenceUtil.getInstance().getPasswordDialogTime(HttpManager.getInstance().getCurrentJid());
						long currentTime = System.currentTimeMillis();
						//reminding to update the password for every 24 hours.
						if (currentTime >= 86400000L + lastPasswordUpdateTimeShown)
						{
							AppLogger.logDebug(TAG, "Displaying Password Expiry dialog");
							IrisUtils.handlePasswordExpiry(HomeScreenActivity.this, days);
						}
					}
					else if (days < 0 && days <= 0)
					{
						AppLogger.logDebug(TAG, "Launching the Update Password page since the password was already expired.[ExpiryDays:" + expiryDays + "]");
						LoginHelper.storeUserName(HomeScreenActivity.this);
					}
				}
			}
			else
				AppLogger.logDebug(TAG, "User profile Data is null, skipping expiry check");
		}
	}

	private void checkTokenExpiration()
	{
		Long tokenExpiration = PreferenceUtil.getTokenExpiration();
		if (tokenExpiration != -1)
		{
			// The stored expiration is in seconds and is converted to milliseconds before it is
			// compared with the current time.
			tokenExpiration = tokenExpiration * 1000;
			// Hours are truncated toward zero, so 95.9 hours counts as 95. A token that has
			// already expired gives a negative value.
			long hours = TimeUnit.MILLISECONDS.toHours(tokenExpiration - System.currentTimeMillis());
			AppLogger.logDebug(TAG, "Checking the token expiration to show the dialog asking the user to relogin. [ExpiryDays:" + tokenExpiration + "]");
			// Integer.MAX_VALUE marks "too far off to warn", so more than 96 hours left produces
			// no dialog.
			int days = Integer.MAX_VALUE;
			// Each day bucket covers 24 hours, upper bound inclusive. For example, 80 hours gives
			// 3, 72 hours gives 2, and 24 hours or less, including an expired token, gives 0.
			if (hours > 72 && hours <= 96)
			{
				days = 3;
			} else if (hours > 48 && hours <= 72)
			{
				days = 2;
			} else if (hours > 24 && hours <= 48)
			{
				days = 1;
			} else if (hours <= 24)
			{
				days = 0;
			}
			if (days <= 3)
				IrisUtils.handleTokenExpiry(HomeScreenActivity.this, days);
		}
	}

	public void refreshCurrentFragment2()
	{

		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
		if (fragment != null && !(fragment instanceof AnywhereLocationFragment))
		{
			updateToolbarForFragment(fragment);
		}
	}

	public void updateToolbarForFragment(Fragment fragment)
	{
		post(new Runnable()
		{
			@Override
			public void run()
			{
				invalidateOptionsMenu();
			}
		});
		if (fragment instanceof CallDialogFragment)
		{
			toolbar.setVisibility(View.GONE);
		}
		else
		{
			updateToolbarVisibility();
		}

		if (fragment instanceof AnywhereLocationEditFragment //
				|| fragment instanceof AnywhereFragment //
				|| fragment instanceof UserProfileFragment //
				|| fragment instanceof CallForwardFragment2 //
				|| fragment instanceof MeetingPlatformFragment)
		{
			TextView mSave = (TextView) toolbar.findViewById(R.id.toolbar_cancel);
			mSave.setText(R.string.save);
			mSave.setVisibility(View.VISIBLE);
			mSave.measure(0, 0);
			WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			Point p = new Point();
			wm.getDefaultDisplay().getSize(p);
			int width = mSave.getMeasuredWidth();

			// The title area gets the screen width minus the Save button, the navigation icon and
			// a fixed 100 px margin. For example, 1080 - 150 - 168 - 100 = 662 px.
			int w = p.x - width - getResources().getDimensionPixelSize(R.dimen.toolbar_nav_icon_width) - 100;

			View toolbarRootView = toolbar.findViewById(R.id.customToolbarRoot);
			if (toolbarRootView != null)
			{
				ViewGroup.LayoutParams params = toolbarRootView.getLayoutParams();
				params.width = w;
				toolbarRootView.setLayoutParams(params);
			}
		}
		else
		{
			TextView mSave = (TextView) toolbar.findViewById(R.id.toolbar_cancel);
			if (mSave != null)
			{
				mSave.setText(R.string.cancel);
				mSave.setVisibility(View.GONE);
			}
			{
				View toolbarRootView = toolbar.findViewById(R.id.customToolbarRoot);
				if (toolbarRootView != null)
				{
					ViewGroup.LayoutParams params = toolbarRootView.getLayoutParams();
					// Screens without a Save button restore wrap_content, undoing any fixed width
					// set by the branch above.
					params.width = WindowManager.LayoutParams.WRAP_CONTENT;
					toolbarRootView.setLayoutParams(params);
				}
			}

		}
		if ((getLandingPage() == DeploymentModel.TargetType.MESSAGING && fragment instanceof MessageHistoryFragment) //
				|| (getLandingPage() == DeploymentModel.TargetType.WEB_VIEW && fragment instanceof WebPageFragment)
				|| (getLandingPage() == DeploymentModel.TargetType.RECENT_CALLS && fragment instanceof CallHistoryFragment) //
				|| (getLandingPage() == DeploymentModel.TargetType.DIAL_PAD && fragment instanceof DialerFragment))
		{
			setNavigationButton(true, null, -1);
		}

		// Only a web landing page sitting alone on the back stack is refreshed here. The code 101
		// distinguishes this refresh from the foreground refresh in resumeConnectivity, which
		// passes 100.
		if (getSupportFragmentManager().getBackStackEntryCount() == 1 && getLandingPage() == DeploymentModel.TargetType.WEB_VIEW && fragment != null && fragment instanceof WebPageFragment)
		{
			((WebPageFragment) fragment).refreshOnFocusOrForeground(101);
		}
		// Only the message details and chat screens keep the presence indicator in the toolbar.
		if (!(fragment instanceof MessageDetailsFragment) && !(fragment instanceof ChatFragment))
		{
			anchorView = toolbar.findViewById(R.id.toolbar_presence);
			if (anchorView != null)
				anchorView.setVisibility(View.GONE);
		}
		updateSystemUi();
	}


	public void updateSystemUi()
	{
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
		// Fullscreen is used only while the call screen itself is showing during a call.
		if (CallingModuleManager.getInstance().isCallInProgress() && fragment instanceof CallDialogFragment)
		{
			enterFullscreen();
		}
		else
		{
			exitFullscreen();
		}

		// The red call-progress bar shows during a call on tablets always. On phones it shows when
		// the content frame is empty or another screen covers the call, dialer and new-call
		// screens.
		if (CallingModuleManager.getInstance().isCallInProgress() && (getResources().getBoolean(R.bool.isTablet) || //
				(isContentFrameEmpty() || //
						(!(fragment instanceof CallDialogFragment) //
								&& !(fragment instanceof NewCallFragment) //
								&& !(fragment instanceof DialerFragment)))))
		{
			setStatusBarColor(R.color.SymbolicRed);
			contentContainer.setVisibility(View.VISIBLE);
		}
		else
		{
			((TextView) contentContainer.findViewById(R.id.callProgressText)).setText("");
			setStatusBarColor(R.color.PrimaryBackground);
			contentContainer.setVisibility(View.GONE);

			// The hamburger icon is refreshed 200 ms later, after the bar has been hidden.
			new Handler().postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					updateHamburgerIcon();
				}
			}, 200L);
		}
	}

	public void updateCallDuration(String callDuration)
	{
		// Duration updates are dropped while the call-progress bar is hidden.
		if (contentContainer.getVisibility() == View.VISIBLE)
		{
			TextView textView = (TextView) contentContainer.findViewById(R.id.callProgressText);
			textView.setText(callDuration);
		}
	}

	private void enterFullscreen()
	{
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().getDecorView().setSystemUiVisibility(View.INVISIBLE);
	}

	private void exitFullscreen()
	{
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().getDecorView().setSystemUiVisibility(View.VISIBLE);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// After a stop the work runs immediately. Otherwise it is posted so that it runs after the
		// current startup pass finishes.
		if (isActive)
		{
			resumeConnectivity(true);
		}
		else
		{
			handler.post(new Runnable() {
				@Override
				public void run()
				{
					resumeConnectivity(false);
				}
			});
		}
	}

	private void resumeConnectivity(boolean afterStop)
	{
		if (googleApiClient != null)
		{
			// A connected client fetches location now. Otherwise connecting starts asynchronously
			// and the connection callbacks take over.
			if (googleApiClient.isConnected())
			{
				// update location
				PresenceManager.getInstance().fetchLocation(googleApiClient);
			}
			else
				googleApiClient.connect();
		}
		// Registration happens on every start, and any failure, such as an already registered
		// receiver, is only logged.
		try
		{
			registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		}
		catch (Exception e)
		{
			AppLogger.logException(TAG, e.getMessage(), e);
		}
		if (NetworkStatus.getInstance().isNetworkAvailable(this))
		{
			boolean shouldForceMH = PreferenceUtil.getGlobalBoolean("FORCE_MH", false);
			// A forced refresh is one-shot: the flag is cleared before the fetch is sent, so a
			// failed fetch does not retry it.
			if (shouldForceMH || IrisUtils.isBackgroundSyncStale() || IrisUtils.isPresenceEnabled())
			{
				PreferenceUtil.putGlobalBoolean("FORCE_MH", false);

				AppLogger.logDebug(TAG, "Request for get messages");
				HttpManager.getInstance().fetchMessages(
						PreferenceUtil.getLastMhSyncTime(), new Callback<MessageResponse>()
						{
							@Override
							public void onResponse(Call<MessageResponse> call, Response<MessageResponse> response)
							{

								// Presence handling runs only after a successful response.
								// Failures are ignored.
								if (IrisUtils.isPresenceEnabled())
								{
									AppLogger.logDebug(TAG, "Get Presence");
									handlePushMessage(false);
									runOnUiThread(new Runnable()
									{
										@Override
										public void run()
										{
											updateWebViewOnDismiss(false);
										}
									});
								}
							}

							@Override
							public void onFailure(Call<MessageResponse> call, Throwable t)
							{

							}
						});
			}
		}
		PreferenceUtil.getInstance();
		// Zero clears the recorded background start time now that the activity is in the
		// foreground again.
		PreferenceUtil.putUserLong("BACKGROUND_START_TIME", 0L);
		post(new Runnable() {
			@Override
			public void run()
			{
				checkPasswordExpiry();
			}
		});
		// The floating message head service is not needed while this activity is visible.
		stopService(new Intent(this, IMHeadService.class));
		// Refreshing the web page on return to the foreground happens only when resuming after a
		// stop.
		if (afterStop && getLandingPage() == DeploymentModel.TargetType.WEB_VIEW)
		{
			Fragment fragment = getSupportFragmentManager().findFragmentByTag(WebPageFragment.TAG);
			if (fragment != null)
			{
				((WebPageFragment) fragment).refreshOnFocusOrForeground(100);
			}
		}
	}

	public void requestLocationUpdates(BooleanCallback locationListener)
	{
		// All setup runs only once location permission is granted. The listener is stored for the
		// later settings result.
		PermissionManager.requestLocationPermission(this, () -> {
			this.locationListener = locationListener;
			locationRequest = new LocationRequest();
			locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
			// Intervals are in milliseconds: 60000 is one minute and 3600000 is one hour.
			locationRequest.setInterval(60000L);
			locationRequest.setFastestInterval(3600000L);
			final LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
			// Always-show makes the settings dialog appear even if the user declined it before.
			builder.setAlwaysShow(true);

			final PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build());
			result.setResultCallback(new ResultCallback()
			{
				@Override
				public void onResult(Result result)
				{
					handleLocationSettings((LocationSettingsResult) result);
				}

				public void handleLocationSettings(LocationSettingsResult result)
				{
					locationStatus = result.getStatus();
					switch (locationStatus.getStatusCode())
					{
						case LocationSettingsStatusCodes.SUCCESS:
							// All location settings are satisfied.
							AppLogger.logDebug(TAG, "Location::log Device Location service is already enabled.");
							result.getLocationSettingsStates();
							if (HomeScreenActivity.this.locationListener != null)
							{
								HomeScreenActivity.this.locationListener.onToggled(locationStatus.getStatusCode() == LocationSettingsStatusCodes.SUCCESS);
							}
							break;
						case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
							// Location settings are not satisfied, but this can be fixed
							// by showing the user a dialog.
							try
							{
								AppLogger.logDebug(TAG, "Location::log Requesting for user action to enabled the Device Location service for balanced power accuracy.");
								// The user's answer to the settings dialog comes back to this
								// activity under request code 10010.
								locationStatus.startResolutionForResult(HomeScreenActivity.this, 10010);
							}
							catch (IntentSender.SendIntentException e)
							{
								AppLogger.logException(TAG, e.getMessage(), e);
							}
							break;
						// Other status codes, such as settings that cannot be changed, leave the
						// listener uncalled.
						default:
							break;
					}
				}
			});
		});
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		AppLogger.logDebug(TAG, "onNewIntent called");
		handleLaunchIntent(intent);
		MUCManager.getInstance().handleLaunchIntent(this, intent);
		handleModuleIntent(intent);
	}

	private void handleModuleIntent(Intent intent)
	{
		AppLogger.logDebug(TAG, "Handel calling module intent");
		if (intent != null)
		{
			// Voicemail opens only when visual voicemail is enabled and login credentials exist.
			// It is posted so it runs after intent handling returns.
			if ("action_voicemail".equalsIgnoreCase(intent.getAction()) && CallingModuleManager.getInstance().isVisualVoiceMailEnabled())
			{
				if (XsiSessionManager.getInstance().getLoginCredentials() != null)
					post(() -> showVoiceMail());
			}
			else if (CallingModuleManager.isConfigured())
			{
				CallingModuleManager.getInstance().broadcastIntent(intent);
			}
		}
		handleSettingsIntent(intent);
	}

	/**
	 * This is synchronized and null-checked so that only one client is ever built.
	 */
	protected synchronized void buildGoogleApiClient()
	{
		if (googleApiClient == null)
		{
			AppLogger.logVerbose(TAG, "Building Google API Client for GCM");
			googleApiClient = new GoogleApiClient.Builder(this)
					.addConnectionCallbacks(this)
					.addOnConnectionFailedListener(this)
					.addApi(LocationServices.API)
					.build();
		}
	}

	public void updateSliderMenu()
	{
		AppLogger.logDebug(TAG, "update slider menu");
		// The existing list is refilled in place so that an adapter already holding it sees the
		// new items through notifyDataSetChanged.
		if (menuItems == null)
			menuItems = new ArrayList<>();
		else
			menuItems.clear();
		menuItems.addAll(loadSliderItems(this, R.array.leftslidemenu));
		createWebLinks();
		addVoicemailMenu(false);

		// Listeners are attached only when the adapter is first created. Long-click is skipped in
		// UCaaS mode.
		if (menuAdapter == null)
		{

			menuAdapter = new LeftMenuAdapter(this, menuItems);
			menuAdapter.setOnItemClickListener(this);
			if (!IrisUtils.isUcaasMode())
			{
				menuAdapter.setOnItemLongClickListener(this);
			}
			currentFragmentHolder = new VoipSwitchListener();
			menuAdapter.setCheckedChangeListener(currentFragmentHolder);

		}
		else
		{
			menuAdapter.notifyDataSetChanged();
		}
	}

	public void updateDialpadMenu()
	{
		if (isDialpadEnabled())
		{
			if (menuAdapter != null)
			{
				// When the dial pad is the landing page its menu entry is left alone. Otherwise it
				// is hidden during a call and restored before the third divider afterward.
				if (getLandingPage() != DeploymentModel.TargetType.DIAL_PAD)
				{
					if (CallingModuleManager.getInstance().isCallInProgress())
					{
						removeSliderItem(R.array.menu_dialpad, true);
					}
					else
					{
						insertSliderItem(R.array.menu_dialpad, R.array.menu_divider_3, false);
					}
				}
			}
		}
	}

	public boolean isDialpadEnabled()
	{
		ConfigDetailsBean mConfig = getConfigDetails();
		// A missing configuration counts as enabled.
		return mConfig != null ? mConfig.isDialpadDisplayEnabled() : true; // if null value return true
	}

	private void removeSliderItem(int itemId, boolean redraw)
	{
		MenuItem2 sliderListItem = createSliderItem(this, itemId);
		if (menuItems != null)
		{
			// Lookup relies on MenuItem2 equality, so a freshly created item matches the one
			// already in the list.
			if (menuItems.contains(sliderListItem))
			{
				int index = menuItems.indexOf(sliderListItem);
				menuItems.remove(index);
				if (menuAdapter != null)
				{
					menuAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void insertSliderItem(int itemId, int portionToDetect, boolean isHighLighted)
	{
		MenuItem2 sliderListItem = createSliderItem(this, itemId);
		// Duplicates are skipped. The new item goes at the divider's position, which puts it just
		// above that divider.
		if (!menuItems.contains(sliderListItem))
		{
			if (itemId == R.array.menu_usevoip)
			{
				sliderListItem.setSelected(isHighLighted);
			}
			MenuItem2 aboveItem = createSliderItem(this, portionToDetect);
			int portion = menuItems.indexOf(aboveItem);
			menuItems.add(portion, sliderListItem);
			if (menuAdapter != null)
			{
				menuAdapter.notifyDataSetChanged();
			}
		}
	}

	public void refreshSettingsFragment()
	{
		SettingsFragment fragment = (SettingsFragment) getSupportFragmentManager().findFragmentByTag(SettingsFragment.TAG);
		if (fragment != null)
			fragment.refreshPasswordPreference();
	}

}
