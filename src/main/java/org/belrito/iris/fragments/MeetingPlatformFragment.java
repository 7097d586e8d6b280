/*
 * Lets the user choose whether meetings start in My Room ("ucone") or a personal Webex room, and
 * saves that choice into the user's vCard on the server. When the view is created, the choice and
 * Webex URL are read from the vCard stored locally for the current JID, and a list of preference
 * rows is built from them. Tapping a group 3 row changes `platform` and rebuilds the list; nothing
 * is sent until the toolbar view with id toolbar_cancel is clicked. The response callback writes
 * the vCard to the database only on success, then reloads the selection and rebuilds the list.
 * While MUCManager reports My Room as active, the platform rows, URL field, description and that
 * toolbar view are disabled.
 */
package org.belrito.iris.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.belrito.android.log.AppLogger;
import com.belrito.android.umslibrary.model.PreferenceItem;
import com.belrito.android.umslibrary.model.VCardBean;
import com.belrito.android.umslibrary.response.SetVCardResponse;
import com.ikusicloud.SmartParrot.R;

import java.util.ArrayList;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapter.PreferenceAdapter;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.core.ContactsManager;
import org.belrito.iris.core.MUCManager;
import org.belrito.iris.core.NetworkStatus;
import org.belrito.iris.customviews.ListDividerDecoration;
import org.belrito.iris.datamodel.db.DatabaseManager;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.util.IrisUtils;
import org.belrito.iris.util.ItemClickSupport;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MeetingPlatformFragment extends ToolbarFragment implements View.OnClickListener, ItemClickSupport.OnItemClickListener {

	public static final String logTag = MeetingPlatformFragment.class.getSimpleName();

	private View rootView;
	private RecyclerView recyclerView;
	private ListDividerDecoration listDivider;
	private PreferenceAdapter adapter;
	
	/**
	 * Holds "ucone" or "webex", compared case-insensitively; any other non-empty string read from
	 * the vCard leaves both platform rows unselected.
	 */
	private String platform;
	
	/**
	 * Kept as a field so that the Done handler and `onClick` can read the text held in the URL
	 * row.
	 */
	private PreferenceItem webexUrlItem;
	
	/**
	 * `restoreSelection` sets this to "" when the vCard has no URL, but leaves it untouched when
	 * no vCard is found, so it can still be null.
	 */
	private String webexUrl;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The options menu is requested only when the isTablet resource is false.
		setHasOptionsMenu(!getResources().getBoolean(R.bool.isTablet));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.common_recyclerview, null, false);
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// `attachRoot` ignores its argument and only calls `getToolbar`.
		attachRoot(view);
		setupHeader();
		setupExtras();
		setupRecyclerView();
	}

	public void attachRoot(View root) {
		getToolbar();
	}

	public void setupHeader() {
		setHeader(getString(R.string.meeting), null, null, null, getString(R.string.save));
		// `onClick` treats a click on this view (id toolbar_cancel) as the save action.
		getCancelView().setOnClickListener(this);
	}

	public void setupExtras() {

	}

	public void setupRecyclerView() {
		// A detached fragment has no activity, so no list is built.
		if (getActivity() != null) {
			if (listDivider == null) {
				listDivider = new ListDividerDecoration(getContext(), R.drawable.list_divider);
			}
			// Must run before `buildPreferenceItems`, because that method reads `platform` and
			// `webexUrl`.
			restoreSelection();
			adapter = new PreferenceAdapter(getActivity(), buildPreferenceItems());
			recyclerView = (RecyclerView)rootView.findViewById(R.id.recycler_view);
			recyclerView.setScrollContainer(true);
			RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getAppContext());
			recyclerView.setLayoutManager(mLayoutManager);
			recyclerView.setItemAnimator(new DefaultItemAnimator());
			// The divider object is created once and reused, so removing it first stops repeated
			// calls from stacking a second copy on the same RecyclerView.
			recyclerView.removeItemDecoration(listDivider);
			recyclerView.addItemDecoration(listDivider);
			recyclerView.setAdapter(adapter);
			ItemClickSupport itemClickSupport = ItemClickSupport.addTo(recyclerView);
			itemClickSupport.setOnItemClickListener(this);
		}
	}

	@Override
	public void setOnline(boolean online) {

	}

	@Override
	protected void setupToolbar(Toolbar toolbar, BaseDialogFragment baseDialogFragment, Toolbar.OnMenuItemClickListener listener) {
		baseDialogFragment.inflateToolbarMenu(toolbar, R.menu.main_menu, listener);
		// Applies this fragment's menu preparation to the menu just inflated into the toolbar.
		onPrepareOptionsMenu(toolbar.getMenu());
		baseDialogFragment.setToolbarNavigation(toolbar,R.drawable.action_top_nav_arrow,null);
	}

	@Override
	protected boolean handleMenuItem(MenuItem item) {
		return onOptionsItemSelected(item);
	}

	@Override
	protected void setNavigation(boolean handlingMenu, int icon, View.OnClickListener listener) {
		((HomeScreenActivity)getActivity()).configureHomeButton(handlingMenu, listener, R.drawable.action_top_nav_arrow);
	}
	
	private ArrayList<PreferenceItem> buildPreferenceItems() {
		boolean myRoomActive = MUCManager.getInstance().isMyRoomActive();

		if (getCancelView() != null) {
			// The save view stays locked while My Room is active, so the platform cannot be saved
			// during that time.
			getCancelView().setEnabled(!myRoomActive);
			getCancelView().setAlpha(myRoomActive ? 0.5F : 1.0F);
		}

		ArrayList<PreferenceItem> prefItemList = new ArrayList<>();
		
		PreferenceItem typeStartInItem = new PreferenceItem();
		typeStartInItem.setType(1);
		typeStartInItem.setLabel(getString(R.string.start_meeting_in));
		prefItemList.add(typeStartInItem);
		
		PreferenceItem prefItem = new PreferenceItem();
		prefItem.setType(64);
		prefItem.setLabel(getString(R.string.my_room));
		prefItem.setGroupId(3);
		// The comparison ignores case, so a stored "WebEx" selects the second row.
		prefItem.setSelected("ucone".equalsIgnoreCase(platform));
		prefItem.setEnabled(!myRoomActive);

		prefItemList.add(prefItem);
		
		PreferenceItem prefItem2 = new PreferenceItem();
		prefItem2.setType(64);
		prefItem2.setLabel(getString(R.string.webex_my_personal_room));
		prefItem2.setGroupId(3);
		prefItem2.setSelected("webex".equalsIgnoreCase(platform));
		prefItem2.setEnabled(!myRoomActive);

		prefItemList.add(prefItem2);
		
		webexUrlItem = new PreferenceItem();
		webexUrlItem.setType(4);
		webexUrlItem.setLabel(getString(R.string.webex_url_pre_text));
		// The URL field is editable only when Webex is the chosen platform and My Room is not
		// active.
		webexUrlItem.setEnabled(!myRoomActive && "webex".equalsIgnoreCase(platform));
		webexUrlItem.setInputType(1);
		webexUrlItem.setStatus(webexUrl);
		webexUrl = webexUrlItem.getStatus();
		webexUrlItem.setEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                switch(actionId) {
                    case EditorInfo.IME_ACTION_DONE:
                        // On Done, the edited text replaces `webexUrl` only if both values are
                        // non-null and differ ignoring case. For example, "a.com" against "A.COM"
                        // leaves `webexUrl` unchanged.
                        String webexUrlTemp = webexUrlItem.getStatus();

                        if (webexUrlTemp != null && webexUrl != null) {
                            if (!webexUrlTemp.equalsIgnoreCase(webexUrl)) {
                                webexUrl = webexUrlTemp;

                            }
                        }
                        hideKeyboard();
                        handled = true;
                    default:
                        break;
                }
                return handled;
            }
        });
		prefItemList.add(webexUrlItem);

		PreferenceItem prefItemDescription = new PreferenceItem();
		prefItemDescription.setType(1024);
		prefItemDescription.setEnabled(!myRoomActive);
		// Only the description text changes here; both branches add the same row.
		if (myRoomActive) {
			prefItemDescription.setLabel(getString(R.string.webex_room_disabled));
		} else {
			prefItemDescription.setLabel(getString(R.string.webex_room_description));
		}
		prefItemList.add(prefItemDescription);
		
		return prefItemList;
	}
	
	@Override
	public void onStop() {
		super.onStop();
		hideKeyboard();
	}
	
	@Override
	public void onItemClicked(RecyclerView recyclerView, int position, View v) {
		
		PreferenceItem itemClicked = (PreferenceItem)adapter.getItem(position);
		
		if (itemClicked != null) {
			
			final int groupId = itemClicked.getGroupId();
			
			// group 3 holds the platform radio buttons
			if (groupId == 3) {
				// The two platform rows are told apart by their label. Any other group 3 row
				// counts as "ucone".
				if (itemClicked.getLabel().equalsIgnoreCase(v.getResources().getString(R.string.webex_my_personal_room))) {
					platform = "webex";
				} else {
					platform = "ucone";
				}
				// Rebuilding every row keeps the radio state and the URL field's enabled state in
				// step with the new platform. The choice is not stored until save.
				refreshList();
			}
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		HomeScreenActivity homeScreenActivity = (HomeScreenActivity)getActivity();
		// Lets the home screen update its settings view once this screen is gone.
		homeScreenActivity.refreshSettingsFragment();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.toolbar_cancel) {
			boolean networkAvailable = NetworkStatus.getInstance().isNetworkAvailable(getActivity());
			// When offline, a toast is shown and no vCard is read or sent.
			if (!networkAvailable) {
				AppLogger.logDebug(logTag, "No internet connection");
				Toast.makeText(getActivity(), getString(R.string.network_unavailable), Toast.LENGTH_LONG).show();
				return;
			}

			VCardBean vCard = loadVCard();
			// A null vCard here means no database manager or no stored card for the current JID.
			// In that case only an error toast is shown.
			if (vCard != null) {
				if ("webex".equalsIgnoreCase(platform)) {

					if (webexUrlItem != null) {
						// The URL is re-read from the row at save time, so text typed without
						// pressing Done is still saved.
						webexUrl = webexUrlItem.getStatus();
					}

					// An empty URL with Webex chosen stops the save and shows the URL prompt
					// string as a toast.
					if (TextUtils.isEmpty(webexUrl)) {
						Toast.makeText(getActivity(), getString(R.string.webex_url_pre_text), Toast.LENGTH_LONG).show();
						return;
					}

					vCard.setPlatformSelection("webex");
					vCard.setWebexMeetingsUrl(webexUrl);
					AppLogger.logDebug(logTag, "selected Webex url: " + webexUrl);
				} else {
					AppLogger.logDebug(logTag, "selected bwks myRoom");
					vCard.setPlatformSelection("ucone");
				}
				
				if (TextUtils.isEmpty(vCard.getJid())) {
					// An empty JID is filled from the contact id, or from the current JID when the
					// contact id is also empty.
					vCard.setJid(TextUtils.isEmpty(vCard.getContactId()) ? HttpManager.getInstance().getCurrentJid() : vCard.getContactId());
				}
				// The card is kept so that the callback stores exactly what was sent.
				pendingVCard = vCard;
				// The progress indicator is hidden in `onRequestFinished`, which both callback
				// paths call.
				IrisUtils.showProgress(getActivity(), "");
	    		HttpManager.getInstance().setVCard(ContactsManager.getInstance().encodeVCard(pendingVCard), vCardCallback);
			} else {
				AppLogger.logDebug(logTag, "unable to fetch VCard information");
				Toast.makeText(getActivity(), getString(R.string.error), Toast.LENGTH_LONG).show();
			}
		}
	}
	
	private VCardBean loadVCard() {
		DatabaseManager databaseManager = ((IrisApp)getAppContext()).getDatabaseManager();
		
		if (databaseManager != null) {
			VCardBean vCardBean = databaseManager.getVCard(HttpManager.getInstance().getCurrentJid());
			
			if (vCardBean != null){
				return vCardBean;
			}
		}
		
		return null;
	}
	
	private void restoreSelection() {
		VCardBean vCardBean = loadVCard();
		
		if (vCardBean != null) {
			// A missing or empty selection falls back to "ucone".
			platform = !TextUtils.isEmpty(vCardBean.getPlatformSelection()) ? vCardBean.getPlatformSelection() : "ucone";
			webexUrl = !TextUtils.isEmpty(vCardBean.getWebexMeetingsUrl()) ? vCardBean.getWebexMeetingsUrl() : "";
		} else {
			platform = "ucone";
		}
	}
	
	/**
	 * Each save overwrites this, so the callback stores the card from the latest save.
	 */
	private VCardBean pendingVCard;
	
	private Handler handler = new Handler();
	
	private Callback<SetVCardResponse> vCardCallback = new Callback<SetVCardResponse>() {
        @Override
        public void onResponse(Call<SetVCardResponse> call, Response<SetVCardResponse> response) {
        	// On failure the database keeps its old card, so `onRequestFinished` resets the screen
        	// to the last stored choice.
        	if (response != null && response.isSuccessful()) {
        		AppLogger.logDebug(logTag, "VCard updated successfully");
        		// Uses the application context from IrisUtils rather than the fragment's own
        		// context, which the fragment may no longer have when the response arrives.
        		DatabaseManager databaseManager = ((IrisApp)IrisUtils.getContext()).getDatabaseManager();
        		if (databaseManager != null) {
        			databaseManager.saveVCard(pendingVCard);
        		}
        	} else {
        		AppLogger.logDebug(logTag, "Error while updating VCard" + response.code());
        	}
        	onRequestFinished();
        }

        @Override
        public void onFailure(Call<SetVCardResponse> call, Throwable t) {
        	AppLogger.logDebug(logTag, "Set vCardResponse : " + t);
        	onRequestFinished();
        }
    };

	private void hideKeyboard() {
		View view = getView();

		if (view != null) {
			InputMethodManager imm  = (InputMethodManager) getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			// Uses the window token of this fragment's view; with no view there is nothing to
			// hide.
			imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
		}
	}

	public void refreshList() {
		// `adapter` is null until `setupRecyclerView` has run with an activity.
		if (adapter != null) {
			adapter.setItems(buildPreferenceItems());
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Order matters: the selection is reloaded from the database before the list is rebuilt from
	 * it. A screen left while the request ran has no list to rebuild.
	 */
	private void onRequestFinished() {
		IrisUtils.hideProgress();
		if (isAdded()) {
			restoreSelection();
			refreshList();
		}
	}
}
