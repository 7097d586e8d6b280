/*
 * Shows the calling preferences as a RecyclerView of PreferenceItem rows: a VoIP switch with its
 * network row, a dialing service choice, the Anywhere status and an editable own phone number.
 * buildPreferenceItems reads the current settings into a fresh list each time, and
 * setupRecyclerView wraps that list in a new adapter. The list is rebuilt when the
 * CallSettingsManager observer fires, when a dialing option is clicked and after a VoIP switch
 * change. Switch changes run on worker threads that change the outgoing call option and reconnect
 * SIP, then rebuild on the UI thread. The observer lives from setupView or onStart until onStop or
 * onDestroy.
 */
package org.belrito.iris.fragments;

import android.app.Activity;
import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.config.AppPreferences;
import com.belrito.android.common.config.ClientSettings;
import com.belrito.android.common.push.CallSettingsFetcher;
import com.belrito.android.log.AppLogger;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.PreferenceItem;
import com.belrito.android.xsilibrary.core.AnywhereLocation;
import com.belrito.android.xsilibrary.core.AnywhereSettings;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.ikusicloud.SmartParrot.R;

import java.util.ArrayList;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapter.PreferenceAdapter;
import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.callbacks.CallingModuleManager;
import org.belrito.iris.core.CallSettingsManager;
import org.belrito.iris.core.XsiSessionManager;
import org.belrito.iris.customviews.ListDividerDecoration;
import org.belrito.iris.util.Branding;
import org.belrito.iris.util.IrisUtils;
import org.belrito.iris.util.ItemClickSupport;
import org.belrito.iris.util.PreferenceUtil;

/**
 * Fragment showing the calling preferences: the VoIP switch, the dialing
 * service options, the BroadWorks Anywhere status and this phone's number.
 */
public class DialingServiceFragment extends ToolbarFragment implements View.OnClickListener, ItemClickSupport.OnItemClickListener {

	/** The log cat TAG */
	public static final String TAG = DialingServiceFragment.class.getSimpleName();
	/** The root view. */
	private View rootView;

	/**
	 * Replaced by a new instance on every setupRecyclerView call; click and switch handlers look
	 * rows up in it by position.
	 */
	private PreferenceAdapter adapter;

	/**
	 * Created once and reused, so setupRecyclerView can remove it before adding it again.
	 */
	private ListDividerDecoration divider;

	private RecyclerView recyclerView;

	/**
	 * Set in onPause and cleared in onResume.
	 */
	private boolean paused;

	/**
	 * The number read from the "uPhoneNo" user string when the list was last built; an edited
	 * number is saved only when it differs from this value, ignoring case.
	 */
	private String savedPhoneNumber;

	/**
	 * The phone number row of the latest build; its status is read as the number the user typed.
	 */
	private PreferenceItem ownPhoneNumberItem;

	/**
	 * Registered in setupView, or again in onStart after a stop, and unregistered in onStop or
	 * onDestroy, whichever runs first. It is set to null afterwards so it is unregistered only once.
	 */
	private PreferenceObserver observer;

	/**
	 * Created with the fragment and handed to each PreferenceObserver, so observer callbacks are
	 * delivered through this handler.
	 */
	private Handler handler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The options menu is used only when the isTablet resource is false.
		setHasOptionsMenu(!getResources().getBoolean(R.bool.isTablet));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without a parent and kept so setupRecyclerView can find the recycler view in
		// it.
		rootView = inflater.inflate(R.layout.common_recyclerview, null, false);
		Analytics.getInstance().trackScreen("Dialing Service");
		return rootView;
	}

	@Override
	public void onViewCreated(final View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// setupView registers the observer and sets the header before setupRecyclerView builds the
		// list; onViewReady and onDataReady have empty bodies here.
		setupView(view);
		onViewReady();
		onDataReady();
		setupRecyclerView();
	}

	@Override
	public void onPause() {
		super.onPause();
		paused = true;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (paused) {
			paused = false;
		}
	}

	public void setupView(View root) {
		Toolbar toolbar = getToolbar();
		// Each call creates and registers a new observer, while onStart registers one only when
		// the field is null.
		observer = new PreferenceObserver(handler);
		CallSettingsManager.getInstance().registerObserver(observer);

		setHeader(getString(R.string.calling), null, null, null, null);
		getCancelView().setOnClickListener(this);
	}

	public void onViewReady() {
	}

	public void onDataReady() {
	}

	/**
	 * Builds the preference items and attaches them to the recycler view.
	 */
	public void setupRecyclerView() {
		// This can be reached from observer callbacks and worker-thread results, when the fragment
		// may no longer be attached.
		if (getActivity() != null) {
			if (divider == null) {
				divider = new ListDividerDecoration(getContext(), R.drawable.list_divider);
			}

			// Every call builds the items from the current settings, so a rebuild always shows the
			// latest state.
			adapter = new PreferenceAdapter(getActivity(), buildPreferenceItems());
			adapter.setSwitchListener(new PreferenceSwitchListener());
			recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
			recyclerView.setScrollContainer(true);

			RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getAppContext());
			recyclerView.setLayoutManager(mLayoutManager);
			recyclerView.setItemAnimator(new DefaultItemAnimator());
			// Removing before adding keeps one divider when this method runs again on the same
			// recycler view.
			recyclerView.removeItemDecoration(divider);
			recyclerView.addItemDecoration(divider);
			recyclerView.setAdapter(adapter);
			// Click listener is reattached after every rebuild and routes taps to onItemClicked.
			ItemClickSupport itemClickSupport = ItemClickSupport.attachTo(recyclerView);
			itemClickSupport.setOnItemClickListener(this);
		}

	}

	@Override
	public void setOnline(boolean showOnline) {

	}

	@Override
	protected void setupToolbar(Toolbar toolbar, BaseDialogFragment fragment, Toolbar.OnMenuItemClickListener listener) {
		fragment.inflateToolbarMenu(toolbar, R.menu.main_menu, listener);
		onPrepareOptionsMenu(toolbar.getMenu());
		fragment.setToolbarNavigation(toolbar, R.drawable.action_top_nav_arrow, null);
	}

	@Override
	protected boolean handleMenuItem(MenuItem item) {
		return onOptionsItemSelected(item);
	}

	/**
	 * The icon argument is not used; the arrow drawable is always passed, and the activity must be
	 * a HomeScreenActivity.
	 */
	@Override
	protected void setNavigation(boolean visible, int icon, View.OnClickListener onArrowClickListener) {
		((HomeScreenActivity) getActivity()).configureHomeButton(visible, onArrowClickListener, R.drawable.action_top_nav_arrow);
	}

	/**
	 * Builds the list of preference items to be displayed.
	 *
	 * @return the array list of PreferenceItem.
	 */

	private ArrayList<PreferenceItem> buildPreferenceItems() {
		//rebuild list of items, to update the second text
		ArrayList<PreferenceItem> preferenceItems = new ArrayList<>();
		PreferenceItem subcribeFeatures;
		// May be null; each read of it below checks for null first.
		ClientSettings config = CallController.getInstance().getUCConfiguration();
		// Separator row at the start of the list; the same type is added again after the dialing
		// sections.
		PreferenceItem devider = new PreferenceItem();
		devider.setType(128);
		preferenceItems.add(devider);

		// The dialing service section is left out only when the VoIP section is shown and VoIP is
		// selected.
		boolean isAddDialTypeSection = true;
		PreferenceItem header;
		if (IrisUtils.isVoipOptionsEnabled()) {
			// Outgoing call option 3 is VoIP.
			boolean isVoipSelected = CallingModuleManager.getInstance().isVoipMode() && CallSettings.getInstance().getOutgoingCallOption() == 3;
			header = new PreferenceItem();
			header.setType(8);
			header.setLabel(getString(R.string.use_voip));
			// The switch state shows VoIP as on only when the calling module is in VoIP mode and
			// the outgoing option is 3.
			header.setSelected(isVoipSelected);
			preferenceItems.add(header);
			if (isVoipSelected) {
				PreferenceItem item = new PreferenceItem();
				item.setType(2);
				item.setLabel(getString(R.string.voip_network));
				// A server state of "always-on" or "always-off" overrides the user's choice and
				// writes it to both AppPreferences and CallSettings; any other state shows the
				// stored user choice.
				if (config != null && config.getVoipOverCellularState().equals("always-on")) {
					AppPreferences.setVoipOverCellularEnabled(true);
					CallSettings.getInstance().setVOIPOverCellularState(true);
					item.setStatus(getString(R.string.all_network));
				} else if (config != null && config.getVoipOverCellularState().equals("always-off")) {
					AppPreferences.setVoipOverCellularEnabled(false);
					CallSettings.getInstance().setVOIPOverCellularState(false);
					item.setStatus(getString(R.string.wifi_only));
				} else {
					item.setStatus(AppPreferences.isVoipOverCellularEnabled() ? getString(R.string.all_network) : getString(R.string.wifi_only));
				}
				preferenceItems.add(item);
				// When the server forces the state, the network row is removed again, so the user
				// can choose only when the server allows it; the forced preference has still been
				// written.
				if (config != null && (config.getVoipOverCellularState().equals("always-on") || config.getVoipOverCellularState().equals("always-off"))) {
					preferenceItems.remove(item);
				}
			}
			// The description row is added whenever VoIP options are enabled, whether VoIP is
			// selected or not.
			PreferenceItem info = new PreferenceItem();
			info.setType(1024);
			info.setLabel(getString(R.string.voip_description));

			preferenceItems.add(info);
			if (isVoipSelected) {
				isAddDialTypeSection = false;
			}
		}
		if (isAddDialTypeSection) {
			header = new PreferenceItem();
			header.setType(1);
			header.setLabel(getString(R.string.dialing_service));
			preferenceItems.add(header);

			int callingOption = CallSettings.getInstance().getOutgoingCallOption();
			// Re-apply the calling options and re-read the outgoing option.
			if (callingOption == 3 && !IrisUtils.isNotMlMode()) {
				// When the option is 3 and isNotMlMode is false, the calling options are reapplied
				// and the option is read again before the radio rows are marked.
				XsiSessionManager.getInstance().applyCallingOptions(true);
				callingOption = CallSettings.getInstance().getOutgoingCallOption();
			}
			boolean option0 = PreferenceUtil.getUserBoolean("callthrough_options", false);
			// Call-through is shown only when its user flag is set, and never on a device that
			// both has the isTablet resource set and reports a tablet without phone.
			if ((option0) && !((IrisUtils.getContext().getResources().getBoolean(R.bool.isTablet) && IrisUtils.isTabletWithoutPhone()))) {
				PreferenceItem item = new PreferenceItem();
				item.setType(64);
				item.setLabel(getString(R.string.call_through));
				item.setEnabled(CallSettingsManager.getInstance().isCallThroughEnabled());
				// Group 4 is what onItemClicked uses to treat a row as a dialing service choice.
				item.setGroupId(4);
				// Exactly the row whose option number equals callingOption is marked, so option 3
				// marks none of these rows.
				item.setSelected(callingOption == 0);
				preferenceItems.add(item);
			}

			boolean option1 = PreferenceUtil.getUserBoolean("callback_options", false);
			if (option1) {
				PreferenceItem item1 = new PreferenceItem();
				item1.setType(64);
				item1.setLabel(getString(R.string.call_back));
				item1.setEnabled(CallSettingsManager.getInstance().isCallbackEnabled());
				item1.setGroupId(4);
				item1.setSelected(callingOption == 1);
				preferenceItems.add(item1);
			}

			boolean option2 = PreferenceUtil.getUserBoolean("native_calling_options", false);
			if (option2) {
				PreferenceItem item3 = new PreferenceItem();
				item3.setType(64);
				item3.setLabel(getString(R.string.this_phone));
				item3.setGroupId(4);
				item3.setSelected(callingOption == 2);
				preferenceItems.add(item3);
			}

			// With none of the three flags set, a disabled placeholder row is shown; it has no
			// group 4, so clicks on it take the non-dialing branch and match neither label there.
			if (!option2 && !option1 && !option0) {
				PreferenceItem item = new PreferenceItem();
				item.setEnabled(false);
				item.setType(64);
				item.setLabel(getString(R.string.dialing_unavailable));
				item.setSelected(false);
				preferenceItems.add(item);
			}
		}

		devider = new PreferenceItem();
		devider.setType(128);
		preferenceItems.add(devider);

		// Same feature id is looked up again when the phone number is confirmed and in the switch
		// threads.
		CallSettingsManager.FeatureData<?> data = CallSettingsManager.getInstance().getFeature(207);
		if (data != null && data.isSupported()) {
			String value = getString(R.string.off);
			header = new PreferenceItem();
			header.setType(2);
			header.setLabel(Branding.getBrandedString(getContext(),R.string.broadworks_anywhere));
			// Status stays off unless the data is loaded, non-null and has an active location.
			if (data.isLoaded()) {
				AnywhereSettings mAnyWhereData = (AnywhereSettings) data.getData();
				if (null != mAnyWhereData) {
					if (CallSettingsManager.getInstance().hasAnyActiveLocation(mAnyWhereData)) {
						value = getString(R.string.on);
					} else {
						value = getString(R.string.off);
					}

				}
			}
			header.setStatus(value);

			preferenceItems.add(header);
		}
		// Hide phone number if Phone Number service is not activated
		boolean isPhoneNumberNotEnabled = IrisUtils.isTabletWithoutPhone();
		// On a tablet without phone the number is always hidden; otherwise the config details
		// decide, and a null config leaves the row shown.
		if (!isPhoneNumberNotEnabled) {
			ConfigDetailsBean configDetailsBean = IrisUtils.getConfigDetails();
			if (configDetailsBean != null) {
				if (!configDetailsBean.isPhoneNumberEnabled()) {
					isPhoneNumberNotEnabled = true;
				} else {
					isPhoneNumberNotEnabled = false;
				}
			}
		}
		if (!isPhoneNumberNotEnabled) {
			subcribeFeatures = new PreferenceItem();
			subcribeFeatures.setType(4);
			subcribeFeatures.setLabel(getString(R.string.this_phone_number));

			this.ownPhoneNumberItem = subcribeFeatures;
			subcribeFeatures.setInputType(InputType.TYPE_CLASS_PHONE);
			this.savedPhoneNumber = PreferenceUtil.getUserString("uPhoneNo", "");
			// savedPhoneNumber is read back from the row after setStatus, so later comparisons use
			// the row's own status value.
			subcribeFeatures.setStatus(this.savedPhoneNumber);
			this.savedPhoneNumber = subcribeFeatures.getStatus();
			subcribeFeatures.setEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					boolean handled = false;
					// Only the Done action is handled; for any other action the listener returns
					// false.
					if (EditorInfo.IME_ACTION_DONE == actionId) {
						//Check the phone number for validation.
						String phoneNum = ownPhoneNumberItem
								.getStatus();
						// A number that is empty or shorter than 4 characters is consumed without
						// saving: "123" returns true, and the keyboard stays open.
						if (TextUtils.isEmpty(phoneNum)
								|| (phoneNum.length() < 4)) {
							handled = true;
							return handled;
						}

						// A changed number is written to preferences and CallSettings, and then
						// call options are updated and listeners are notified.
						if (phoneNum != null && savedPhoneNumber != null && !phoneNum
								.equalsIgnoreCase(savedPhoneNumber)) {
							String phoneNumber = phoneNum;

							PreferenceUtil.putUserString("uPhoneNo", phoneNumber);

							CallSettings.getInstance().setOwnPhoneNumber(
									phoneNum);
							CallSettingsManager.getInstance()
									.updateCallOptions();
							CallSettingsManager.getInstance()
									.notifyDialingServiceChanged();
						}

						// hide keypad.
						hideKeyboard();

					/*
					 * In mobility mode of an OTT deployment, when the number
					 * has no BroadWorks Anywhere location yet, show the
					 * Anywhere auto configuration screen.
					 */
					new Thread(new Runnable() {
						@Override
						public void run() {
					// Runs on every valid Done, changed or not, and reads the number back from
					// preferences with a null default.
					try {
						String thisPhoneNumber = PreferenceUtil
								.getUserString(
										"uPhoneNo",
										null);
						if (IrisUtils.isMobilityMode()
								&& !TextUtils.isEmpty(thisPhoneNumber)) {
							// Skipped in non-mobility or non-OTT setups and when the stored number
							// is only the country calling code.
							if (!TextUtils.isEmpty(thisPhoneNumber)
									&& IrisUtils.isOttDeployment() &&
									!thisPhoneNumber.equals(IrisUtils.getCountryCallingCode(getContext()))) {
								// if the bwks anywhere feature is supported
								CallSettingsManager
										.FeatureData<?> data = CallSettingsManager.getInstance().getFeature(207);
								boolean anyWhereCallFeatureSupport = data != null && data.isSupported();
								if (anyWhereCallFeatureSupport) {
									AnywhereLocation anywhereLocation = CallSettingsFetcher
											.fetchAnywhereLocation(thisPhoneNumber);
									final Activity activity = getActivity();
									// A missing Anywhere location opens the auto-configuration
									// screen on the UI thread, but only if the fragment still has
									// an activity.
									if (anywhereLocation == null && activity != null) {
										activity.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												((HomeScreenActivity) activity).showAutoConfigBwksScreen();
											}
										});
									}
								}
							}
						}
					} catch (XsiException e) {
						// Fetch failures are logged, and the thread ends without showing any
						// screen.
						AppLogger.logException(TAG, e.getMessage(), e);
					}
						}
					}).start();
						// Done is reported as handled whether or not the number was saved.
						handled = true;
					}
					return handled;
				}
			});
			preferenceItems.add(subcribeFeatures);
		}

		return preferenceItems;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Re-registers after onStop cleared the field; on first start setupView has already set
		// it, so nothing is registered twice.
		if (observer == null) {
			observer = new PreferenceObserver(handler);
			CallSettingsManager.getInstance().registerObserver(observer);
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		if (ownPhoneNumberItem != null) {

			String phoneNum = ownPhoneNumberItem.getStatus();

			// Saves a changed number on stop; unlike the Done path it does not call
			// setOwnPhoneNumber or notifyDialingServiceChanged.
			if (phoneNum != null && savedPhoneNumber != null && !phoneNum.equalsIgnoreCase(savedPhoneNumber)) {
				PreferenceUtil.putUserString("uPhoneNo", phoneNum);
				CallSettingsManager.getInstance().updateCallOptions();
			}
		}

		if (observer != null) {
			CallSettingsManager.getInstance().unregisterObserver(observer);
			// Cleared so that onDestroy does not unregister it a second time.
			observer = null;
		}

		hideKeyboard();
	}

	@Override
	public void onItemClicked(final RecyclerView recyclerView, final int position, View v) {
		PreferenceItem preferenceItem = (PreferenceItem) adapter.getItem(position);
		if (preferenceItem != null) {
			if (preferenceItem.getGroupId() == 4) {

				// 0 = call through, 1 = call back, 2 = this phone, 3 = VoIP
				int selection = -1;// new option
				if (preferenceItem.getLabel().equalsIgnoreCase(v.getResources().getString(R.string.call_back))) {
					selection = 1;
				} else if (preferenceItem.getLabel().equalsIgnoreCase(v.getResources().getString(R.string.call_through))) {
					selection = 0;
				} else if (preferenceItem.getLabel().equalsIgnoreCase(v.getResources().getString(R.string.this_phone))) {
					selection = 2;
				} else if (preferenceItem.getLabel().equalsIgnoreCase(IrisUtils.getVoipLabel())) {
					selection = 3;
				}

				int preOption = CallSettings.getInstance().getOutgoingCallOption(); //old option
				
				boolean isNeedReconnectSip = false;
				// SIP is reconnected only when the choice moves into or out of VoIP (3); otherwise
				// the option is set directly, for example from 2 to 0.
				if (CallSettings.getInstance().getOutgoingCallOption() == 3 && selection != 3) {
					isNeedReconnectSip = true;
				} else if (CallSettings.getInstance().getOutgoingCallOption() != 3 && selection == 3) {
					isNeedReconnectSip = true;
				}
				
				if (isNeedReconnectSip) {
					CallingModuleManager.getInstance().reconnectSip();
				} else {
					IrisUtils.setOutgoingCallOption(selection);
				}
				// Moving from VoIP to call back takes the reconnect branch, so the option is set
				// here: 3 to 1 reconnects and then sets 1.
				if (selection == 1 && preOption == 3) {
					IrisUtils.setOutgoingCallOption(selection);
				}
				setupRecyclerView();
			} else {
				PreferenceItem clickedItem = preferenceItem;
				// Rows outside group 4 are matched by label to open the VoIP network or Anywhere
				// screen; any other label does nothing.
				if (getString(R.string.voip_network).equals(clickedItem.getLabel())) {
					((HomeScreenActivity) getActivity()).showVoipNetworkScreen(getFragmentManager());

				} else if (Branding.getBrandedString(getContext(), R.string.broadworks_anywhere).equals(clickedItem.getLabel())) {
					((HomeScreenActivity) getActivity()).showAnyWhereScreen(getFragmentManager());
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Only unregisters when onStop has not already done so.
		if (observer != null) {
			CallSettingsManager.getInstance().unregisterObserver(observer);
			observer = null;
		}

		((HomeScreenActivity) getActivity()).enableMessagesAccessibility();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.toolbar_cancel:
			break;
		default:
			break;
		}
	}

	/**
	 * Closes keypad for Own phone number edit box
	 */
	private void hideKeyboard() {
		View view = getView();
		// No view means there is no window to close the keyboard in.
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getApplicationWindowToken(),
					0);
		}
	}

	/**
	 * The On/Off switch for the {@link PreferenceItem}.
	 */

	public class PreferenceSwitchListener implements CompoundButton.OnCheckedChangeListener {
		public void onSwitchOn(View view) {
			// The row position is stored in the switch view's tag under the preference_slideswitch
			// id.
			int position = (Integer) view.getTag(R.id.preference_slideswitch);
			PreferenceItem preference = (PreferenceItem) adapter.getItem(position);

			if (preference != null) {
					/*
					 * If the VoIP option is not set save the latest outgoing
					 * option.
					 */
				if (getString(R.string.use_voip).equals(preference.getLabel())) {
					IrisUtils.showProgress(getActivity(), "");
					new Thread(new Runnable() {
						@Override
						public void run() {
							// The current option is stored before switching to 3, so switching off
							// can restore it.
							PreferenceUtil.putUserInt("lastOutgoingCallOption", CallSettings.getInstance().getOutgoingCallOption());
							IrisUtils.setOutgoingCallOption(3);
							CallingModuleManager.getInstance().reconnectSip();
							CallSettingsManager.FeatureData<?> data = CallSettingsManager.getInstance().getFeature(207);
							// Restarts the load of feature 207 after the reconnect, and then
							// rebuilds the list and hides the progress on the UI thread.
							CallSettingsManager.getInstance().startFeatureLoad(data);

							if (getActivity() != null) {
								getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										setupRecyclerView();
										((HomeScreenActivity)getActivity()).updateOutgoingCallOption();
										IrisUtils.hideProgress();
									}
								});
							}
						}
					}).start();
				}
				// The row is marked at once, before the worker thread finishes.
				preference.setSelected(true);
			}
		}

		public void onSwitchOff(View view) {
			int position = (Integer) view.getTag(R.id.preference_slideswitch);
			PreferenceItem preference = (PreferenceItem) adapter.getItem(position);
			if(null!=preference){
			/*
			 * If user switch off VOIP ,outgoing option goes back to the
			 * previous or default outgoing option.
			 */
				if (getString(R.string.use_voip).equals(preference.getLabel())) {
					IrisUtils.showProgress(getActivity(), "");
					new Thread(new Runnable() {
						@Override
						public void run() {
							// Restores the option saved when VoIP was switched on, or the default
							// calling option if none was saved: storing 1 on switch-on brings back
							// 1 here.
							int lastOutgoingOption = PreferenceUtil.getUserInt("lastOutgoingCallOption", CallSettingsManager.getInstance().getDefaultCallingOption());
							IrisUtils.setOutgoingCallOption(lastOutgoingOption);
							CallingModuleManager.getInstance().reconnectSip();
							CallSettingsManager.FeatureData<?> data = CallSettingsManager.getInstance().getFeature(207);
							CallSettingsManager.getInstance().startFeatureLoad(data);
							CallSettingsManager.getInstance().restoreOutgoingOption(3);
							if (getActivity() != null) {
								getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										setupRecyclerView();
										((HomeScreenActivity)getActivity()).updateOutgoingCallOption();
										IrisUtils.hideProgress();
									}
								});
							}
						}
					}).start();
				}
				preference.setSelected(false);
			}

		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Checked goes to onSwitchOn and unchecked goes to onSwitchOff.
			if(isChecked){
				onSwitchOn(buttonView);
			} else {
				onSwitchOff(buttonView);
			}
		}
	}

	/**
	 * To handle the events of update of Anywhere.
	 */
	class PreferenceObserver extends ContentObserver {

		public PreferenceObserver(Handler handler) {
			super(handler);

		}

		@Override
		public void onChange(boolean selfChange, Uri uri) {
			// Each change rebuilds the whole list while the fragment has an activity; any
			// exception is logged and does not leave the callback.
			try {
				super.onChange(selfChange, uri);
				Activity activity = getActivity();
				if (activity != null) {
					//Refreshing the adapter list
					setupRecyclerView();
				}
			} catch (Exception e) {
				AppLogger.logException(TAG, e.getMessage(), e);
			}

		}
	}

	public void refreshPreferences() {
		// Keeps the existing adapter and swaps in a fresh list; it does nothing before
		// setupRecyclerView has created the adapter, and unlike setupRecyclerView it also updates
		// call options.
		if (null != adapter) {
			adapter.setItems(buildPreferenceItems());
			adapter.notifyDataSetChanged();
			CallSettingsManager.getInstance().updateCallOptions();
		}
	}
}
