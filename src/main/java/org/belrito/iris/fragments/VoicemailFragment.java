package org.belrito.iris.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.belrito.android.common.bluetooth.BluetoothEventsListener;
import com.belrito.android.common.calls.TelephonyStateListener;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.log.AppLogger;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.xsilibrary.core.CallLogEntry;
import com.belrito.android.xsilibrary.core.DirectoryType;
import com.belrito.android.xsilibrary.contact.ContactCallback;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.ikusicloud.SmartParrot.R;
import com.malinskiy.superrecyclerview.SuperRecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.belrito.iris.adapter.VoicemailAdapter;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.audio.AudioPlayer;
import org.belrito.iris.audio.VoiceMailAudioUtils;
import org.belrito.iris.callback.VoidCallback;
import org.belrito.iris.callback.XsiCallback;
import org.belrito.iris.callbacks.CallingModuleManager;
import org.belrito.iris.core.AudioRouteManager;
import org.belrito.iris.core.ContactCache;
import org.belrito.iris.core.ContactsManager;
import org.belrito.iris.core.DialManager;
import org.belrito.iris.core.PermissionManager;
import org.belrito.iris.core.SystemNotificationManager;
import org.belrito.iris.customviews.ListDividerDecoration;
import org.belrito.iris.datamodel.Notification2;
import org.belrito.iris.datamodel.PhoneNumbers;
import org.belrito.iris.datamodel.db.Contact;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.loader.VoicemailLoader;
import org.belrito.iris.util.IrisUtils;
import org.belrito.iris.util.ItemClickSupport;

public class VoicemailFragment extends ToolbarFragment implements
        LoaderManager.LoaderCallbacks<VoicemailLoader.VoicemailResult>, SwipeRefreshLayout.OnRefreshListener,
        MenuItem.OnMenuItemClickListener, View.OnClickListener, View.OnLongClickListener, BluetoothEventsListener,
        ContactCallback, VoidCallback, AudioRouteManager.SpeakerphoneListener, ItemClickSupport.OnItemClickListener {
    public static final String TAG = VoicemailFragment.class.getSimpleName();

    private AudioManager audioManager;

    private CallStateListener telephonyListener;

    private View rootView;

    private Toolbar toolbar;

    private ImageView closeButton;

    private SuperRecyclerView recyclerView;

    private VoicemailAdapter adapter;

    private View emptyView;

    private LinearLayout loadingView;

    private List<CallLogEntry> voiceMessages = new ArrayList<>();

    private XsiCallback voiceMessageListener;

    private AudioRouteManager player;

    private ListDividerDecoration divider;

    private VoicemailFragment.ContactsObserver contactsObserver;
    private View pendingPlayView;

    private boolean hidden;

    private Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Phones use the activity options menu. Tablets build their own toolbar in initViews and
        // fill it through setupToolbar.
        setHasOptionsMenu(!getResources().getBoolean(R.bool.isTablet));
        IrisUtils.cleanVoicemailDirectory(getActivity());

        contactsObserver = new VoicemailFragment.ContactsObserver(new Handler());
        ContactsManager.getInstance().registerObserver(contactsObserver);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(inflater.getContext(), R.style.CallHistoryTheme);
        rootView = inflater.cloneInContext(contextThemeWrapper).inflate(R.layout.fragment_voicemail, null,
                false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
        initData();
        setupPlayback();
        initListeners();
    }

    public void initViews(View root) {
        if (getResources().getBoolean(R.bool.isTablet)) {
            // On tablets the toolbar is inflated here and handed to the base class. getToolbar
            // then returns it, while phones get the base class's own toolbar.
            toolbar = (Toolbar) LayoutInflater.from(root.getContext()).inflate(R.layout.tool_bar, (ViewGroup) root, false);
            setToolbar(toolbar);
        }
        toolbar = getToolbar();
        setHeader(getString(R.string.voicemail), null, null, null, null);
        emptyView = root.findViewById(R.id.nothingView);
        ImageView imageView = root.findViewById(R.id.calls_big);
        IrisUtils.tintImageView(imageView, R.color.ControlBackground);
        closeButton = root.findViewById(R.id.close_btn);
        IrisUtils.tintImageView(closeButton, R.color.ContentBackground);
        audioManager = (AudioManager) getAppContext().getSystemService(Context.AUDIO_SERVICE);
        recyclerView = root.findViewById(R.id.voice_mail_list);
        loadingView = root.findViewById(R.id.vmloadingprogressbarwidget);

        if (divider == null) {
            divider = new ListDividerDecoration(getContext(), R.drawable.list_divider);
        }
        // The adapter is given the current list instance. Later replacements of voiceMessages must
        // be pushed in with setVoicemailList.
        adapter = new VoicemailAdapter(getAppContext(), voiceMessages, getActivity(), this, this);
        adapter.setHasStableIds(true);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getAppContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.addItemDecoration(divider);
        recyclerView.setRefreshListener(this);
        recyclerView.setAdapter(adapter);
        ItemClickSupport itemClickSupport = ItemClickSupport.addTo(recyclerView.getRecyclerView());
        itemClickSupport.setOnItemClickListener(this);

        // The progress indicator shown here is hidden by the first loader callback.
        IrisUtils.showProgress(getActivity(), "");
    }

    public void setupPlayback() {
        player = new AudioRouteManager(getAppContext(), audioManager, this);
        player.addBluetoothListener(this);
        adapter.setAudioController(player);
        telephonyListener = new CallStateListener();
        CallController.getInstance().getPhoneCallStateHandler().addListener(telephonyListener);
        // When the adapter reports a message as played, a mark-as-read request (1013) is sent for
        // it. This listener is attached to the adapter only in displayVoiceMails.
        voiceMessageListener = new XsiCallback() {
            @Override
            public void onXsiEvent(final CallLogEntry voiceMessage) {
                // 1013: mark as read
                getLoaderManager().restartLoader(1013,
                        buildVoiceMessageArgs(voiceMessage),
                        VoicemailFragment.this);
            }
        };
        loadingView.setVisibility(View.GONE);
        loadVoiceMails();
    }

    public void initData() {
    }

    public void initListeners() {
        closeButton.setOnClickListener(this);
    }

    @Override
    public int[] getMenuOptionIds() {
        // The menu ids are collected in order: settings, call voicemail, mark all. Each appears
        // only when its condition holds. For example, with no unread messages "mark" is left out.
        List<Integer> list = new ArrayList<>();
        ConfigDetailsBean configDetailsBean = HttpManager.getInstance().getConfigDetails();
        if (configDetailsBean != null) {
            if (configDetailsBean.isWebCallSettingsEnabled() && !TextUtils.isEmpty(configDetailsBean.getWebCallSettingsUrl())) {
                list.add(R.id.voicemail_settings);
            }
        }

        if (!getResources().getBoolean(R.bool.callvoicemaildisabled) &&
                !TextUtils.isEmpty(CallingModuleManager.getInstance().getVoiceMailNumber())) {
            list.add(R.id.action_call_vm);
        }
        // countUnreadVoiceMail receives the current list, which may be null after an empty load.
        if (CallingModuleManager.getInstance().countUnreadVoiceMail(voiceMessages) > 0) {
            list.add(R.id.action_mark);
        }
        int[] meniItems = new int[list.size()];
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i) != null) {
                meniItems[i] = list.get(i);
            }
        }
        return meniItems;
    }

    @Override
    protected void setupToolbar(Toolbar toolbar, BaseDialogFragment baseDialogFragment, Toolbar.OnMenuItemClickListener listener) {
        baseDialogFragment.inflateToolbarMenu(toolbar, R.menu.main_menu, listener);
        onPrepareOptionsMenu(toolbar.getMenu());
        baseDialogFragment.setToolbarNavigation(toolbar, R.drawable.action_top_nav_close_icon, (View.OnClickListener) null);
    }

    @Override
    protected boolean handleMenuItem(MenuItem item) {
        return onOptionsItemSelected(item);
    }

    @Override
    protected void setNavigation(boolean handlingMenu, int icon, View.OnClickListener listener) {
        ((HomeScreenActivity)getActivity()).configureHomeButton(handlingMenu, listener, icon);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean behaved;

        switch (item.getItemId()) {
            case R.id.action_mark:
                AppLogger.logDebug(TAG, "Mark all voicemails as read");
                // The server request is skipped for an empty list, but the local refresh and badge
                // update below still run.
                if (voiceMessages != null && voiceMessages.size() > 0) {
                    // 1015: mark all as read
                    getLoaderManager().restartLoader(1015, null, this);
                }
                adapter.notifyDataSetChanged();
                updateUnreadCount(CallingModuleManager.getInstance().countUnreadVoiceMail(voiceMessages));
                behaved = true;
                break;
            case R.id.action_call_vm:
                AppLogger.logDebug(TAG, "make voice call");
                // If VoIP dialing is possible, the user picks voice or video from the context
                // menu, and onMenuItemClick then calls placeCall. Otherwise a voice call (1) is
                // placed directly.
                if (DialManager.getInstance().canDialWithVoip()) {
                    // Show action sheet
                    IrisUtils.openContextMenu(this, rootView);
                } else {
                    placeCall(1);
                }
                behaved = true;
                break;
            case R.id.voicemail_settings:
                AppLogger.logDebug(TAG, "Voicemail settings");
                ((HomeScreenActivity) getActivity()).showCallSettingsScreen(getFragmentManager());
                behaved = true;
                break;
            default:
                behaved = super.onOptionsItemSelected(item);
        }
        return behaved;
    }

    private void loadVoiceMails() {
        // 1010: voicemail list
        getLoaderManager().restartLoader(1010, null, this);
    }

    private Bundle buildVoiceMessageArgs(CallLogEntry callLogInfo) {
        Bundle bundle = new Bundle();
        bundle.putString("voicemessageId", callLogInfo.getId());
        bundle.putInt("voicemessageType", callLogInfo.getType());
        return bundle;
    }

    @Override
    public void onClick(View view) {
        Contact lContact;
        CallLogEntry voicemailData;
        VoicemailAdapter.VoicemailViewHolder vmViewHolder;

        switch (view.getId()) {
            case R.id.swipeDelete:
            case R.id.voicemail_delete_layout:
                vmViewHolder = (VoicemailAdapter.VoicemailViewHolder) view.getTag();
                voicemailData = vmViewHolder.getCallLogInfo();
                // Deleting needs a non-empty id, since the id is the only thing sent to the delete
                // loader and matched afterwards.
                if (voicemailData != null && !TextUtils.isEmpty(voicemailData.getId())) {
                    deleteVoiceMessage(voicemailData);
                } else {
                    AppLogger.logDebug(TAG, "Delete VM, VM or ID is null " + voicemailData);
                }
                break;

            case R.id.close_btn:
                getActivity().onBackPressed();
                break;

            case R.id.swipeProfile:
            {
                Contact contact = null;
                vmViewHolder = (VoicemailAdapter.VoicemailViewHolder) view.getTag();
                voicemailData = vmViewHolder.getCallLogInfo();
                if (adapter != null) {
                    contact = adapter.lookupContact(voicemailData);
                }
                if (contact != null) {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("contactData", contact);
                    ((HomeScreenActivity) getHostActivity()).showContactDetails(bundle);
                } else {
                    // If the adapter has no directory contact, the local contact cache is tried.
                    // If that also fails, details open under the caller name, or "unavailable"
                    // when there is none.
                    boolean bFound = findContactAndOpen(voicemailData.getNumber());
                    if (!bFound) {
                        String name = IrisUtils.getCallerName(voicemailData, null);
                        if (TextUtils.isEmpty(name)) name = getString(R.string.unavailable);
                        Bundle bundle = new Bundle();
                        bundle.putString("contactId", name);
                        ((HomeScreenActivity) getActivity()).showContactDetails(bundle);
                    }
                }
            }
                break;

            case R.id.voicemail_play_pause_button:
                // A selected button means audio is already prepared for this row, so the adapter
                // just toggles it and no permission or download step is needed.
                if (view.isSelected()) {
                    // Let the adapter do the logic
                    if (adapter != null) {
                        adapter.attachView(view);
                    }
                } else {
                PermissionManager.requestStoragePermission(getActivity(), () -> {
                    // The message to play is taken from the expanded row, not from the tapped
                    // view. Nothing plays unless a row is expanded (-1 means none).
                    int selectedPosition = adapter.getExpandedPosition();
                    if (selectedPosition != -1) {
                        CallLogEntry callLogInfo = voiceMessages.get(selectedPosition);
                        playVoiceMessage(callLogInfo, view);
                    }
                }, null);
                }
                break;

            case R.id.voicemail_speaker_layout:
                if (audioManager == null) {
                    audioManager = (AudioManager) getAppContext().getSystemService(Context.AUDIO_SERVICE);
                }
                if (adapter != null) {
                    /* disabling the proximity when user pressed on the speaker button */
                    adapter.setProximityMode(false);
                }
                // The current speakerphone state is passed as routeToSpeaker. routeAudio then
                // treats true as "move off the speaker", so the button toggles.
                boolean isSpeakerphoneOn = audioManager.isSpeakerphoneOn();
                routeAudio(getAppContext(), isSpeakerphoneOn, view);
                break;

            case R.id.voicemail_callback_layout:
                vmViewHolder = (VoicemailAdapter.VoicemailViewHolder) view.getTag();
                voicemailData = vmViewHolder.getCallLogInfo();
                lContact = adapter.lookupContact(voicemailData);
                if (lContact != null) {
                    DialManager.getInstance().dialDirectoryContact(getActivity(), lContact, 1);
                } else if (voicemailData != null && !TextUtils.isEmpty(voicemailData.getNumber()) &&
                        (voicemailData.getNumber().startsWith("+") || voicemailData.getNumber().matches("[0-9]+") && voicemailData.getNumber().length() > 2)) {
                    DialManager.getInstance().dialNumber(getActivity(), voicemailData.getNumber(), 1);
                } else {
                    Toast.makeText(getActivity(), getResources().getString(
                            R.string.number_not_available), Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.voicemail_mark_new_layout:
                vmViewHolder = (VoicemailAdapter.VoicemailViewHolder) view.getTag();
                voicemailData = vmViewHolder.getCallLogInfo();
                if (voicemailData != null && !TextUtils.isEmpty(voicemailData.getId())) {
                    AppLogger.logDebug(TAG, "Marking as read " + voicemailData.getId());
                    // 1012: mark as unread, 1013: mark as read
                    getLoaderManager().restartLoader(voicemailData.isRead() ?
                                    1012 :
                                    1013,
                            buildVoiceMessageArgs(voicemailData),
                            this);
                } else {
                    AppLogger.logDebug(TAG, "Mark as read VM, VM or ID is null " + voicemailData);
                }
                break;

            default:
                break;
        }
    }

    private boolean findContactAndOpen(String searchString) {
        boolean bFound = false;
        ContactCache.CacheEntry entry = ContactCache.getInstance().resolveContact(searchString);
        if (entry != null && entry.getContactId() != null) {
            PhoneNumbers info = new PhoneNumbers();
            info.setNumber(searchString);
            info.setId(entry.getContactId() + "");
            info.setDisplayName(entry.getName());
            info.setPhotoUri(entry.getPhotoUri());
            bFound = true;
            Bundle bundle = new Bundle();
            bundle.putSerializable("contactInfo", info);
            ((HomeScreenActivity) getActivity()).showNativeContactDetails(bundle);
        }
        return bFound;
    }

    public void displayVoiceMails(List<CallLogEntry> voiceMailList) {
        AppLogger.logDebug(TAG, "Displaying VM ");
        recyclerView.setVisibility(View.VISIBLE);
        // The empty view is driven only by list size. The list itself stays visible so
        // pull-to-refresh keeps working.
        if (voiceMailList.size() > 0) {
            emptyView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }
        // This branch builds a replacement adapter if none exists and gives it the audio manager
        // and controller. The else branch reuses the existing one and refreshes its data.
        if (adapter == null) {
            adapter = new VoicemailAdapter(getAppContext(), voiceMailList, getActivity(), this, this);
            adapter.setListener(voiceMessageListener);
            recyclerView.setAdapter(adapter);
            adapter.setAudioManager(audioManager);
            adapter.setAudioController(player);
        } else {
            adapter.setListener(voiceMessageListener);
            recyclerView.setAdapter(adapter);
            refreshList();
        }
    }

    private void refreshList() {
        AppLogger.logVerbose(TAG, "refreshVoiceMailList");
        if (adapter != null) {
            adapter.setVoicemailList(voiceMessages);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onResume() {
        AppLogger.logDebug(TAG, "onResume()");
        super.onResume();
    }

    @Override
    public void onPause() {
        AppLogger.logDebug(TAG, "onPause()");
        super.onPause();
    }

    private void cancelLoader(int id) {
        if (getLoaderManager().getLoader(id) != null) {
            // Only loaders that pass this check are acted on, and loaders with no instance are
            // skipped. This lets onStop call it for every id without tracking which ones were
            // started.
            if (!getLoaderManager().getLoader(id).cancelLoad()) {
                getLoaderManager().destroyLoader(id);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!hidden && player != null) player.onForegroundChanged(true);
    }

    @Override
    public void onStop() {
        super.onStop();

        // The list loader 1010 is not in this set, unlike all the action loaders.
        cancelLoader(1011);
        cancelLoader(1012);
        cancelLoader(1013);
        cancelLoader(1014);
        cancelLoader(1015);
        // The observer registered in onCreate is released here, not in onDestroy. A stop and
        // restart without a new onCreate leaves it unregistered.
        ContactsManager.getInstance().unregisterObserver(contactsObserver);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        this.hidden = hidden;
        if (player != null) player.onForegroundChanged(!hidden);
        super.onHiddenChanged(hidden);
    }

    private void updateOptionsMenu() {
        if (getResources().getBoolean(R.bool.isTablet)) {
            onPrepareOptionsMenu(toolbar.getMenu());
        } else {
            Activity activity = getActivity();
            if (activity != null) {
                activity.invalidateOptionsMenu();
            }
        }
    }

    private void reloadVoiceMails() {
        // This null check matters because an empty load stores null in voiceMessages.
        if (voiceMessages != null) {
            displayVoiceMails(voiceMessages);
        }
        // The menu is refreshed because the "mark all" entry depends on whether any unread
        // messages remain.
        updateOptionsMenu();
    }

    private void deleteVoiceMessage(CallLogEntry voicemessage) {
        IrisUtils.showProgress(getActivity(), "");
        // 1011: delete
        getLoaderManager().restartLoader(1011, buildVoiceMessageArgs(voicemessage), this);
    }

    private void showNotification(final String message, final int id) {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                Notification2 notification = new Notification2(id, message,
                        System.currentTimeMillis());
                SystemNotificationManager systemNotifier = SystemNotificationManager.getInstance();
                systemNotifier.raise(notification);
            }
        });
    }

    private void playVoiceMessage(CallLogEntry voicemailInfo, View v) {
        if (voiceMessages != null) {

            // 512: video voicemail
            if (voicemailInfo.getType() == 512) {
                String errorMessage = getString(R.string.unable_to_play_video_voicemail);
                // Notification ids 1013 to 1016 are local notification ids and are unrelated to
                // the loader ids that share the same numbers.
                showNotification(errorMessage, 1013);
            } else {
                String messageId = voicemailInfo.getId();
                AppLogger.logDebug(TAG, "getVoiceMessageDetailRequest id = " + messageId);

                if (!TextUtils.isEmpty(messageId)) {
                    File convertedWaveFile = new File(IrisUtils.getConvertedFilePath(getActivity(), messageId,
                            voicemailInfo.getType()));
                    // The cached file path depends on both id and type, so the same id with
                    // another type is downloaded separately.
                    if (convertedWaveFile.exists()) {
                        //If file exists: then play directly
                        if (adapter != null) {
                            adapter.attachView(v);
                        }
                    } else {
                        //need to download the file first: the view is attached once the loader finishes
                        AppLogger.logDebug(TAG, "VM not found in cache, requesting...");
                        // Only one pending view is kept. Starting a second download before the
                        // first returns rebinds the result to the newer view.
                        pendingPlayView = v;
                        // 1014: voicemail detail
                        getLoaderManager().restartLoader(1014, buildVoiceMessageArgs(voicemailInfo), this);
                    }
                } else {
                    AppLogger.logDebug(TAG, "getVoiceMessageDetailRequest id is NULL");
                }
            }
        }
    }

    @Override
    public void onRefresh() {
        AppLogger.logVerbose(TAG, "onRefresh");
        getLoaderManager().restartLoader(1010, null, this);
    }

    @Override
    public void onItemClick(RecyclerView recyclerView, int position, View v) {
        AppLogger.logDebug(TAG, "onItemClicked, stopping audio play");

        // Stop playing audio on clicking
        AudioPlayer.getInstance().stop();
        adapter.pauseAudio();
        adapter.updateSpeakerState(false);
        if (audioManager != null) {
            audioManager.setSpeakerphoneOn(false);
        }

        clearVoiceNotifications();

        // Next, show the selected item as selected
        AppLogger.logDebug(TAG, "onItemClicked, setSelectedItemPosition " + position);
        // The adapter tracks which row is expanded. The same index is then used by the play
        // handler above.
        adapter.toggleExpanded(position);
        recyclerView.smoothScrollToPosition(position);
        adapter.notifyDataSetChanged();

        // The keep-screen-on flag is cleared here because playback has just been stopped.
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams
                .FLAG_KEEP_SCREEN_ON);

        if (player != null) player.updateProximityState();
    }

    @Override
    public Loader<VoicemailLoader.VoicemailResult> onCreateLoader(int id, Bundle args) {
        VoicemailLoader loader = new VoicemailLoader(getActivity());
        if (args != null) {
            String voicemessageId = args.getString("voicemessageId");
            int voicemessageType = args.getInt("voicemessageType");

            loader.setVoiceMessageId(voicemessageId);
            loader.setVoiceMessageType(voicemessageType);

            // Only the detail download shows progress here. Delete shows it before the call in
            // deleteVoiceMessage, and the list load shows it in initViews.
            if (id == 1014) {
                IrisUtils.showProgress(getActivity(), "");
            }
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<VoicemailLoader.VoicemailResult> loader, VoicemailLoader.VoicemailResult resultData) {
        // Handles every loader id this fragment starts: 1010 list, 1011 delete, 1012/1013
        // unread/read, 1014 detail download, 1015 mark all read. The adapter and the unread badge
        // are refreshed only from here, after the server answers.
        boolean readParam;

        Activity activity = getActivity();

        // Loader results can arrive after the user has left the screen. Touching views or
        // getString() on a detached fragment would throw, so late results are dropped.
        if (isRemoving() || activity == null || activity.isFinishing()) {
            // Already the hosting activity is destroyed, no call back should be processed.
            return;
        }

        // Several requests show the shared progress indicator before loading, and this is the
        // single place that hides it, whatever the outcome.
        IrisUtils.hideProgress();

        int id = loader.getId();

        if (id == 1010) {
            // Voicemail list
            loadingView.setVisibility(View.GONE);
            clearVoiceNotifications();
            String errorMessage;
            if (resultData.isSuccess()) {
                // The loader's list replaces the field, so the adapter must be handed the new
                // reference. reloadVoiceMails and refreshList both do that through
                // setVoicemailList.
                voiceMessages = resultData.getVoicemails();
                // Cached audio is wiped only on a pull-to-refresh, so a plain reload still reuses
                // files already downloaded.
                if (recyclerView.getSwipeToRefresh().isRefreshing()) {
                    IrisUtils.cleanVoicemailDirectory(getActivity());
                }

                if (voiceMessages != null && voiceMessages.size() > 0) {
                    updateUnreadCount(CallingModuleManager.getInstance().countUnreadVoiceMail(voiceMessages));
                    reloadVoiceMails();
                } else {
                    // Clear voiceMessages in case it has old messages
                    voiceMessages = null;
                    refreshList();
                }
            } else {
                errorMessage = getString(R.string.unable_to_download_voicemails);
                showNotification(errorMessage, 1014);
            }

            // This also covers the failure branch: if the download fails and nothing was shown
            // before, the empty view still appears.
            if (voiceMessages == null || voiceMessages.size() <= 0) {
                emptyView.setVisibility(View.VISIBLE);
            }

        } else if (id == 1011) {
            // Delete
            if (resultData.isSuccess()) {
                // The id comes back from the loader instance, not from a field. This lets several
                // delete requests run without one overwriting another's target.
                String voiceMessageId = ((VoicemailLoader) loader).getVoiceMessageId();
                AudioPlayer.getInstance().stop();
                removeVoiceMessage(voiceMessageId);
            } else {
                String errorMessage = getString(R.string.unable_to_delete_voicemail);
                showNotification(errorMessage, 1015);
            }
        } else if (id == 1013 || id == 1012) {
            // Mark as read (1013) or unread (1012)

            if (resultData.isSuccess()) {
                String voiceMessageId = ((VoicemailLoader) loader).getVoiceMessageId();

                // A message going back to unread has its playback stopped first, so audio is not
                // left running for a message shown as new.
                if (id == 1012) {
                    adapter.stopAudio();
                }
                // Only 1013 means read. This branch is reached only for 1012 or 1013, so false
                // here always means unread.
                readParam = id == 1013 ? true : false;
                markVoiceMessageRead(voiceMessageId, readParam);

                adapter.notifyDataSetChanged();
                updateUnreadCount(CallingModuleManager.getInstance().countUnreadVoiceMail(voiceMessages));

            } else {
                String errorMessage;
                if (id == 1012) {
                    errorMessage = getString(R.string.unable_to_voicemail_new);
                } else {
                    errorMessage = getString(R.string.unable_to_voicemail_read);
                }
                showNotification(errorMessage, 1016);
            }

        } else if (id == 1014) {
            // Voicemail detail
            if (resultData.isSuccess()) {
                if (adapter != null) {
                    // pendingPlayView was saved when the download started. The play control is
                    // bound to it only now, once the converted file should exist on disk.
                    adapter.attachView(pendingPlayView);
                }
            } else {
                String errorMessage = getString(R.string.unable_to_download_voicemail);
                showNotification(errorMessage, 1014);
            }
        } else if (id == 1015) {
            // Mark all as read
            if (resultData.isSuccess()) {
                markAllAsRead();
                adapter.notifyDataSetChanged();
                updateUnreadCount(CallingModuleManager.getInstance().countUnreadVoiceMail(voiceMessages));
            } else {
                showNotification(getString(R.string.unable_to_voicemail_read), 1016);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<VoicemailLoader.VoicemailResult> loader) {
        int id = loader.getId();
        // Only the list loader clears adapter data on reset. Action loaders leave the displayed
        // list as it is.
        if (id == 1010) {
            try {
                if (adapter != null) {
                    adapter.clearVoicemails();
                    adapter.notifyDataSetChanged();
                }
            } catch (Exception e) {
                AppLogger.logException(TAG, e.getMessage(), e);
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        getActivity().getMenuInflater().inflate(R.menu.dialing_service_menu, menu);
        int n1 = menu.size();
        for (int i = 0; i < n1; i++) {
            Intent intent = new Intent();
            // Each item carries the id of the view that opened the menu, so a click can be traced
            // to its source.
            intent.putExtra("menuItemView", v.getId());
            menu.getItem(i).setIntent(intent);
            menu.getItem(i).setOnMenuItemClickListener(this);
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.voice_call:
                AppLogger.logDebug(TAG, "Establishing voice call for VM");
                placeCall(1);
                break;

            case R.id.video_call:
                AppLogger.logDebug(TAG, "Establishing video call for VM");
                placeCall(2);
                break;
            default:
                break;
        }

        // This returns the base class result even for handled items.
        return super.onOptionsItemSelected(item);
    }

    public void stopPlayer() {
        AppLogger.logDebug(TAG, "[VM] stopPlayer()");

        // The speaker is switched off only while in voicemail audio mode, so another audio user's
        // speaker setting is not touched.
        if (audioManager != null && VoiceMailAudioUtils.isVoiceMailMode()) {
            audioManager.setSpeakerphoneOn(false);
        }

        // Stop playing current audio
        if (adapter.getActiveViewHolder() != null) {
            AudioPlayer.getInstance().pause(adapter.getActiveViewHolder());
        } else {
            AudioPlayer.getInstance().pause(null);
        }
    }

    @Override
    public void onDestroyView() {
        CallController.getInstance().getPhoneCallStateHandler().removeListener(telephonyListener);
        getUnreadCountView().setVisibility(View.GONE);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        AppLogger.logDebug(TAG, "[VM] onDestroy()");
        // Playback and Bluetooth routing are released before leaving, so audio does not continue
        // after the screen is gone.
        stopPlayer();
        if (player != null) {
            player.removeBluetoothListener(this);
            player.resetBluetooth();
            player.onForegroundChanged(false);
        }

        // Clear keep screen on flag.
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams
                .FLAG_KEEP_SCREEN_ON);
        ((HomeScreenActivity) getActivity()).enableMessagesAccessibility();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    private void updateUnreadCount(int unreadCount) {
        AppLogger.logVerbose(TAG, "[VM] Setting unread count " + unreadCount);

        if (unreadCount > 0) {
            getUnreadCountView().setVisibility(View.VISIBLE);
            // Counts above 99 are capped in the badge. For example 150 shows "99+" in a smaller
            // text size so it fits. The true count is still stored below.
            if (unreadCount > 99) {
                getUnreadCountView().setTextSize(10);
                getUnreadCountView().setText(String.valueOf(99) + "+");
            } else {
                getUnreadCountView().setText(String.valueOf(unreadCount));
            }
        } else {
            getUnreadCountView().setVisibility(View.GONE);
        }
        // The module-wide count always receives the real value, not the capped text.
        CallingModuleManager.getInstance().setVoiceMailCount(unreadCount);
    }

    public void routeAudio(Context context, boolean routeToSpeaker, View v) {
        if (context != null) {
            AudioManager audioManager = (AudioManager)context.getSystemService
                ( Context.AUDIO_SERVICE);
            // While the shared player is active, the route flips: off the speaker goes to
            // Bluetooth if connected, else the handset. If only the adapter is playing, the same
            // off-speaker choice is made. With nothing playing, the speaker is chosen.
            if (AudioPlayer.getInstance().isPlaying()) {
                if (audioManager != null) {
                    if (routeToSpeaker) {
                        if (player.isBluetoothConnected()) {
                            VoiceMailAudioUtils.routeToBluetooth(audioManager, player);
                        } else {
                            VoiceMailAudioUtils.routeToHandset(audioManager, player);
                        }
                    } else {
                        VoiceMailAudioUtils.routeToSpeaker(audioManager, player);
                    }
                }
            } else if (adapter.isPlaying()) {
                if (player.isBluetoothConnected()) {
                    VoiceMailAudioUtils.routeToBluetooth(audioManager, player);
                } else {
                    VoiceMailAudioUtils.routeToHandset(audioManager, player);
                }
            } else {
                VoiceMailAudioUtils.routeToSpeaker(audioManager, player);
            }
            // The adapter is redrawn so the speaker icon matches the new route.
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onSpeakerphoneChanged(boolean isOn) {
        AppLogger.logDebug(TAG, "[VM] onSpeakerPhoneSwitched ");
        if (adapter != null) {
            adapter.setSpeakerphone(isOn);
            // Proximity mode is turned back on unless the speaker was just switched off while a
            // Bluetooth device is connected.
            if (isOn || !player.isBluetoothConnected()) {
                adapter.setProximityMode(true);
            }
        }


        if (player != null) {
            player.updateProximityState();
        }
    }

    private void markVoiceMessageRead(String voiceMessageId, boolean read) {
        if (voiceMessageId != null && voiceMessages != null && voiceMessages.size() > 0) {
            for (CallLogEntry voiceMessage : voiceMessages) {
                // The id match ignores case and updates every entry with that id. Each entry must
                // have a non-null id.
                if (voiceMessage.getId().equalsIgnoreCase(voiceMessageId)) {
                    voiceMessage.setRead(read);
                }
            }
        }
    }

    private void removeVoiceMessage(String voiceMessageId) {
        AppLogger.logDebug(TAG, "[VM] removeVoiceMessageFromList " + voiceMessageId);
        // The cached audio file is deleted even if the message is no longer in the list.
        IrisUtils.deleteVoicemail(IrisUtils.getContext(), voiceMessageId);

        if (voiceMessageId != null && voiceMessages != null && voiceMessages.size() > 0) {
            // Only the first match is removed. The return after it avoids iterating a list that
            // has just been shortened.
            for (int i = 0; i < voiceMessages.size(); i++) {
                if (voiceMessages.get(i).getId().equalsIgnoreCase(voiceMessageId)) {
                    voiceMessages.remove(i);
                    adapter.notifyDataSetChanged();
                    updateUnreadCount(CallingModuleManager.getInstance().countUnreadVoiceMail(voiceMessages));
                    displayVoiceMails(voiceMessages);
                    return;
                }
            }
        }
    }

    @Override
    public void onDismissed() {
    }

    @Override
    public void onContactsLoaded(final ArrayList<com.belrito.android.xsilibrary.contact.Contact>
                                         searchResult, final String searchString) {
        final HomeScreenActivity activity;
        activity = (HomeScreenActivity) getActivity();
        if (activity == null) {
            AppLogger.logDebug(TAG, "[VM] HomeScreenActivity.getActivity is Null in CallsFragment.onSearchCompleted ");
            IrisUtils.hideProgress();
            return;
        }
        // When the activity reports active, the result is ignored and the progress indicator is
        // left as it is.
        if (activity.isActive()) {
            return;
        }

        // A null result means the lookup failed and shows a toast. An empty list does nothing
        // besides hiding progress.
        if ( searchResult != null ){
            if (searchResult.size() > 0) {
                final com.belrito.android.xsilibrary.contact.Contact info = searchResult.get(0);
                if (info != null) {
                    runOnUi(new Runnable() {
                        @Override
                        public void run() {
                            DialManager.getInstance().dialContactInfo(getActivity(), info, 1);
                        }
                    });
                }
            }
        } else {
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getActivity(), getString(R.string.number_not_available), Toast.LENGTH_LONG).show();
                }
            });
        }
        IrisUtils.hideProgress();
    }

    @Override
    public void onContactsLoadedWithPayload(ArrayList<com.belrito.android.xsilibrary.contact.Contact> arrayListContact, String searchString, DirectoryType directoryTypes, int requestID) {
    }

    @Override
    public void onError(XsiException xsiException) {
        AppLogger.logException(TAG, xsiException.getMessage(), xsiException);
        runOnUi(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getActivity(), getString(R.string.number_not_available), Toast.LENGTH_LONG).show();
            }
        });
    }

    public void clearVoiceNotifications() {
        SystemNotificationManager systemNotifier = SystemNotificationManager.getInstance();
        systemNotifier.clearNotification(1013, true);
        systemNotifier.clearNotification(1014, true);
    }

    private void markAllAsRead() {
        if (voiceMessages != null && voiceMessages.size() > 0) {
            for (CallLogEntry voiceMessage : voiceMessages) {
                voiceMessage.setRead(true);
            }
        }
    }

    @Override
    public void onBluetoothCallButtonPressed() {
        AppLogger.logDebug(TAG, "[VM] onBluetoothCallButtonPressed");
    }

    @Override
    public void onBluetoothCallButtonLongPressed() {
        AppLogger.logDebug(TAG, "[VM] onBluetoothCallButtonLongPressed");
    }

    @Override
    public void onBluetoothHeadsetConnected() {
        AppLogger.logDebug(TAG, "[VM] onBluetoothHeadsetConnected");
    }

    @Override
    public void onBluetoothHeadsetDisconnected() {
        AppLogger.logDebug(TAG, "[VM] onBluetoothHeadsetDisconnected");
    }

    @Override
    public void onAudioStateChanged(int state) {
        AppLogger.logDebug(TAG, "[VM] onAudioStateChanged");
        if (adapter != null) {
            adapter.setProximityMode(true);
        }
    }

    private class CallStateListener implements TelephonyStateListener {

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            AppLogger.logDebug(TAG, "[VM] onCallStateChanged()");
            // Ringing or an answered call pauses voicemail playback, so it never plays over a
            // phone call.
            if (state == TelephonyManager.CALL_STATE_RINGING ||
                    state == TelephonyManager.CALL_STATE_OFFHOOK) {
                stopPlayer();
            }
        }
    }

    public void pausePlayer() {
        if (player != null) {
            player.onForegroundChanged(false);
        }
    }

    class ContactsObserver extends ContentObserver {
        public ContactsObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // Exceptions are caught because this runs on a handler after the fragment may have
            // lost its view or list.
            try {
                super.onChange(selfChange, uri);
                Activity activity = getActivity();
                if (activity != null && uri != null) {
                    List<String> pathSegments = uri.getPathSegments();
                    if (pathSegments != null && pathSegments.size() > 0) {
                        // Only change URIs whose first path segment equals the contactsupdate
                        // string are handled. The contact id is read from the "contactId" query
                        // parameter.
                        if (pathSegments.get(0).equalsIgnoreCase(getString(R.string
                                .contactsupdate))) {

                            String contactId = uri.getQueryParameter("contactId");
                            if (!TextUtils.isEmpty(contactId)) {
                                int i = 0;
                                // The row index i must match the adapter positions, so this relies
                                // on the adapter showing voiceMessages in the same order. The
                                // catch below also absorbs a null list.
                                for (CallLogEntry callLogInfo : voiceMessages) {
                                    if (contactId.equalsIgnoreCase(callLogInfo.getUserId())) {
                                        adapter.notifyItemChanged(i);
                                    }
                                    i++;
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                AppLogger.logException(TAG, e.getMessage(), e);
            }
        }
    }

    @Override
    public boolean onLongClick(View v) {
        Contact lContact;
        VoicemailAdapter.VoicemailViewHolder vmViewHolder = (VoicemailAdapter.VoicemailViewHolder) v.getTag();
        CallLogEntry voicemailData = vmViewHolder.getCallLogInfo();
        lContact = adapter.lookupContact(voicemailData);
        if (lContact != null) {
            DialManager.getInstance().dialDirectoryContact(getActivity(), lContact, 4097);
        } else if (voicemailData != null && !TextUtils.isEmpty(voicemailData.getNumber()) &&
                (voicemailData.getNumber().startsWith("+") || voicemailData.getNumber().matches("[0-9]+") && voicemailData.getNumber().length() > 2)) {
            DialManager.getInstance().dialNumber(getActivity(), voicemailData.getNumber(), 4097);
        } else {
            Toast.makeText(getActivity(), getResources().getString(
                    R.string.number_not_available), Toast.LENGTH_LONG).show();
        }
        return true;
    }

    public void placeCall(int callId) {
        boolean oneTimeVoip = IrisUtils.isOneTimeVoipCallable();
        if(oneTimeVoip) {
            // OR-ing 0x1000 into the call type keeps the low bits as the type: 1 for voice or 2
            // for video, giving 0x1001 or 0x1002.
            DialManager.getInstance().dialNumberWithOptionAndAccess(getContext(), CallingModuleManager.getInstance().getVoiceMailNumber(),(0x1000 | callId),8);
        }else{
            CallingModuleManager.getInstance().makeVoiceMailCall(callId);
        }
    }
}
