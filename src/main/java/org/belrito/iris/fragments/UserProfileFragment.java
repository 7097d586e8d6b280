/*
 * Shows a profile screen as a dialog for the contact id passed in the arguments, built from a
 * database contact record, its vCard and the presence held by PresenceManager. onViewCreated wires
 * the list and adapter, then loadContact shows any cached contact at once and starts a background
 * task that fetches the vCard, fills gaps with fallbacks and requests presence. The task result
 * and the presence callback both rebuild the shared profileItems list through buildProfileItems
 * and then refresh the adapter. Row taps, long presses, context menus and child dialogs lead to
 * editing, dialing, copying, room joining and avatar changes. The avatar path runs from the camera
 * or gallery result through cropping, scaling and saving a PNG, and ends by pushing the vCard.
 */
package org.belrito.iris.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.belrito.android.log.AppLogger;
import com.belrito.android.log.UriFormatter;
import com.belrito.android.umslibrary.model.PresenceBean;
import com.belrito.android.umslibrary.model.VCardBean;
import com.belrito.android.umslibrary.response.PresenceInfoResponse;
import com.belrito.android.umslibrary.response.UMSResponse;
import com.google.android.gms.location.LocationSettingsStates;
import com.ikusicloud.SmartParrot.R;
import com.malinskiy.superrecyclerview.SuperRecyclerView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.belrito.iris.activity.BaseFragmentActivity;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapter.ProfileAdapter2;
import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.callback.StringCallback;
import org.belrito.iris.core.ContactsManager;
import org.belrito.iris.core.DialManager;
import org.belrito.iris.core.FeatureFlags;
import org.belrito.iris.core.MUCManager;
import org.belrito.iris.core.MessageHistoryManager;
import org.belrito.iris.core.NetworkStatus;
import org.belrito.iris.core.PresenceManager;
import org.belrito.iris.core.XsiSessionManager;
import org.belrito.iris.image.BitmapDecoder;
import org.belrito.iris.crop.ImageCropper;
import org.belrito.iris.customviews.ListDividerDecoration;
import org.belrito.iris.datamodel.ListRow;
import org.belrito.iris.datamodel.db.Contact;
import org.belrito.iris.datamodel.db.ContactAddress;
import org.belrito.iris.datamodel.db.ContactDetail;
import org.belrito.iris.datamodel.db.ContactDetail2;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.http.ResultCallback2;
import org.belrito.iris.image.AsyncTaskBase;
import org.belrito.iris.image.ImageLoadManager;
import org.belrito.iris.util.MediaPaths;
import org.belrito.iris.util.IrisUtils;
import org.belrito.iris.util.ItemClickSupport;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.Branding;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * One instance acts as the callback target for list clicks, swipe refresh, menu items, child
 * dialog dismissals, submitted status text and contact upload results, so child dialogs and
 * managers are handed this fragment itself.
 */
public class UserProfileFragment extends BaseDialogFragment
        implements DialogInterface.OnDismissListener,
        SwipeRefreshLayout.OnRefreshListener,
        MenuItem.OnMenuItemClickListener,
        View.OnClickListener,
        ResultCallback2,
        StringCallback,
        ItemClickSupport.OnItemClickListener,
        ItemClickSupport.OnItemLongClickListener {

    public static final String TAG = UserProfileFragment.class.getSimpleName();
    private View profileView;
    private ProfileAdapter2 profileAdapter;
    private ArrayList<ListRow> profileItems;
    private boolean paused;
    /**
     * Library-side contact form of the profile, kept apart from the database Contact in the next
     * field; the background task writes it and the UI thread reads it for rows and dialing.
     */
    private com.belrito.android.xsilibrary.contact.Contact vCard;
    private AsyncTaskBase<String, Void, Contact> contactTask;
    /**
     * Database form of the profile; null until loadContact or the placeholder branches in the task
     * or buildProfileItems set it.
     */
    private Contact contact;
    private String contactId;
    /**
     * Created with the fragment, so VCardObserver callbacks are posted to the thread that built
     * the fragment.
     */
    private Handler handler = new Handler();

    private MessageHistoryManager observerRegistry;

    private VCardObserver contentObserver;

    private Callback<PresenceInfoResponse> presenceCallback;

    private ListDividerDecoration divider;

    private SuperRecyclerView profileList;

    /**
     * Reacts only when the broadcast's "message" bundle has type "SelfPresence"; it refreshes the
     * adapter without rebuilding rows, so existing rows are redrawn with current presence.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle message = intent.getBundleExtra("message");
            String type = message.getString("type");
            if ("SelfPresence".equals(type)) {
                AppLogger.logVerbose(TAG, "Updating the presence once app receives the GCM presence update message");
                profileAdapter.refresh();
            }
        }
    };
    /**
     * Set on each rebuild to the latest publish-location row, so a location-settings result
     * enables the row that is currently shown.
     */
    private ListRow publishLocationItem = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Analytics.getInstance().trackScreen("My Profile");
        setStyle(STYLE_NO_FRAME, R.style.AppDialogTheme);
        // Registered here and unregistered in onDestroy, so the receiver lives for the whole
        // fragment lifetime, not only while the view exists.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(updateReceiver, new IntentFilter(getString(R.string.gcm_broadcast_event_name)));
    }

    @Override
    public void onStart() {
        super.onStart();
        // The registry is only assigned in initViews, so registration needs a view to have been
        // created first; onStart runs after onViewCreated.
        if (observerRegistry != null) {

            observerRegistry.registerObserver(UserProfileFragment.class.getSimpleName(), contentObserver);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (observerRegistry != null) {
            observerRegistry.removeMessage(UserProfileFragment.class.getSimpleName());
        }
    }


    /**
     * Built lazily once and reused, so both fetchPresence calls in the background task share one
     * callback; only the first user in the response is applied.
     */
    public Callback<PresenceInfoResponse> getPresenceCallback() {
        if (presenceCallback == null) {
            presenceCallback = new Callback<PresenceInfoResponse>() {
                @Override
                public void onResponse(Call<PresenceInfoResponse> call, Response<PresenceInfoResponse> response) {
                    PresenceInfoResponse presenceInfoResponse = response.body();
                    if (presenceInfoResponse != null && presenceInfoResponse.getUsers() != null && presenceInfoResponse.getUsers().size() > 0) {
                        final PresenceBean userPresence = presenceInfoResponse.getUsers().get(0);
                        if (userPresence != null) {
                            PresenceManager.getInstance().setPresence(userPresence);

                            // buildProfileItems changes the adapter's backing list, so the rebuild
                            // and refresh are posted to the UI thread.
                            runOnUi(new Runnable() {
                                @Override
                                public void run() {
                                    buildProfileItems();
                                    if (profileAdapter != null) {
                                        profileAdapter.refresh();
                                    }
                                }
                            });
                        }
                    }
                }

                @Override
                public void onFailure(Call<PresenceInfoResponse> call, Throwable t) {
                    // do nothing
                }
            };
        }
        return presenceCallback;
    }

    @Override
    public void onRefresh() {
        loadContact();
    }

    @Override
    public void onItemClick(RecyclerView recyclerView, int position, View v) {
        try {
            ListRow info = (ListRow) profileAdapter.getItem(position);
            // For a tapped presence row that isn't selected, every other type 2 row whose presence
            // show differs is deselected. For example, with rows showing "available" and "busy",
            // tapping "busy" clears "available"; the tapped row's own flag isn't changed by this
            // loop.
            if (info.getType() == 2 && info.getPresence() != null && !info.isSelected()) { //Not already clicked
                for (ListRow bean : profileItems) {
                    if (bean.getPresence() != null && bean.getType() == 2) {
                        String show = bean.getPresence().getShow();
                        if (!show.equalsIgnoreCase(info.getPresence().getShow())) {
                            bean.setSelected(false);
                        }
                    }
                }
                profileAdapter.refresh();
            } else if (info.getType() == 5) {
                openLocationPublishing();
            } else if (info.getType() == 3 && info.getTitleRes() == R.string.profile_address) {
                // The address row is handled by looking up the view with id 11 and sending it to
                // onClick, where case 11 opens it in maps.
                View tempView = recyclerView.findViewById(11);
                onClick(tempView);
            } else if (info.getLabel().equals(getString(R.string.availability))) {
                if (NetworkStatus.getInstance().isNetworkReady(getActivity())) {
                    openAvailabilityEditor();
                }
            } else if (info.getLabel().equals(getString(R.string.publish_location))) {
                if (NetworkStatus.getInstance().isNetworkReady(getActivity())) {
                    openLocationPublishing();
                }
            }
        } catch (Exception e) {
            AppLogger.logException(TAG, e.getMessage(), e);
        }
    }

    @Override
    public boolean onItemLongClick(RecyclerView recyclerView, int position, View v) {
        // Returning false for every other row leaves the long press unconsumed.
        boolean consumed = false;
        ListRow info = (ListRow) profileAdapter.getItem(position);
        // Only the dial-in row copies its value to the clipboard. Each copy's clip listener removes
        // itself once it has shown its toast.
        if (info != null && info.getType() == 3 && info.getTitleRes() == R.string.profile_dial_in) {
            Context context = recyclerView.getContext();
            if (context != null) {
                final ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.addPrimaryClipChangedListener(new ClipboardManager.OnPrimaryClipChangedListener() {
                    @Override
                    public void onPrimaryClipChanged() {
                        clipboard.removePrimaryClipChangedListener(this);
                        Toast.makeText(getActivity(), getString(R.string.content_copied), Toast.LENGTH_SHORT).show();
                    }
                });
                // The copied text is the row's value, for example a dial string such as
                // "5551234,42#" built in buildProfileItems.
                ClipData clip = ClipData.newPlainText("UserProfileData", info.getValue());
                clipboard.setPrimaryClip(clip);
            }
            consumed = true;
        }
        return consumed;
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; createContentView hands the view back to the base dialog
        // class, which places it.
        this.profileView = inflater.inflate(R.layout.fragment_user_profile, (ViewGroup)
                null, false);
        return profileView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initViews(view);

        // The arguments must carry "contactId"; an empty id makes loadContact skip the contact
        // lookup and only fetch the own vCard.
        this.contactId = getArguments().getString("contactId");

        initArguments();

        initListeners();

        // Hidden again by the background task's onPostExecute or by VCardObserver when a matching
        // update arrives.
        IrisUtils.showProgress(getActivity(), "");
        loadContact();

    }

    public void initViews(View root) {

        // The registry and observer are created here, so onStart can only register the observer
        // once a view has been built.
        observerRegistry = MessageHistoryManager.getInstance();
        contentObserver = new VCardObserver(handler);

        setTitle(R.string.my_profile);
        setCloseIcon(R.drawable.action_top_nav_close_icon);

        setActionVisibility(View.GONE);

        if (divider == null) {
            divider = new ListDividerDecoration(getContext(), R.drawable.list_divider);
        }

        PublishLocationSwitchListener mPublishLocSwitchListener = new PublishLocationSwitchListener();
        profileList = (SuperRecyclerView) root.findViewById(R.id.profile_list);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getAppContext());
        profileList.setLayoutManager(mLayoutManager);
        // Adds a transparent spacing decoration; the line divider is handled separately below.
        profileList.addItemDecoration(new ListDividerDecoration(getActivity(), R.color.transparent, R.dimen.left_right_margin));

        profileList.setRefreshListener(this);

        // buildProfileItems clears and refills this same list instance rather than replacing it,
        // so the adapter built next keeps working on it.
        profileItems = new ArrayList<>();

        PresenceBean userPresence = PresenceManager.getInstance().getPresence();
        // An empty status is used until presence has been loaded.
        String s = userPresence == null ? "" : userPresence.getStatus();
        profileAdapter = new ProfileAdapter2(getActivity(), profileItems, 6, this, s);
        profileAdapter.setHasStableIds(true);
        profileAdapter.setSlideListener(mPublishLocSwitchListener);

        // Removing before adding keeps the lazily created divider from being attached twice to the
        // same list.
        profileList.removeItemDecoration(divider);
        profileList.addItemDecoration(divider);
        profileList.setAdapter(profileAdapter);

        // Click handling is attached to the inner RecyclerView of the SuperRecyclerView, and both
        // tap and long-press go to this fragment.
        ItemClickSupport itemClickSupport = ItemClickSupport.attachTo(profileList.getRecyclerView());
        itemClickSupport.setOnItemClickListener(this);
        itemClickSupport.setOnItemLongClickListener(this);


    }


    public void initArguments() {

    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getActivity().getMenuInflater();
        // The photo views get the change-photo menu and the room view gets the dialing menu; the
        // items of either are then routed to onMenuItemClick.
        if (v.getId() == R.id.userPhoto || v.getId() == R.id.editPhoto) {
            menu.setHeaderTitle(getString(R.string.change_photo));
            inflater.inflate(R.menu.user_profile_menu, menu);
        }
        if(v.getId() == R.id.callRoomId){
            inflater.inflate(R.menu.dialing_service_menu,menu);
        }
        // Menu items are inflated fresh each time, so the click listener is set on every item
        // after inflation.
        int n = menu.size();
        for (int i = 0; i < n; i++) {
            menu.getItem(i).setOnMenuItemClickListener(this);
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.camera:
                ImageCropper.openCamera(getActivity());
                break;

            case R.id.gallery:
                ImageCropper.openGallery(getActivity());
                break;

            case R.id.clear:
                String destDirPath = PreferenceUtil.getUserString("VCARD_LOC", null);
                String jid = HttpManager.getInstance().getCurrentJid();
                File file = new File(destDirPath, jid + ".png");
                if (file.exists()) {
                    file.delete();
                    Analytics.getInstance().trackAvatarEdited();
                    HttpManager.getInstance().pushOwnVCard();
                }
                ImageLoadManager.getInstance(getAppContext()).removeImage(jid, true);
                profileAdapter.refresh();
                break;

            case R.id.voice_call:
                AppLogger.logDebug(TAG, "Establishing voice call");
                // The voice item passes 1 and the video item passes 2 to the same dial call, along
                // with the loaded vCard.
                DialManager.getInstance().dialContactWithUvs(getActivity(), vCard, 1);
                break;

            case R.id.video_call:
                AppLogger.logDebug(TAG, "Establishing video call");
                DialManager.getInstance().dialContactWithUvs(getActivity(), vCard, 2);
                break;

        }
        return super.onOptionsItemSelected(item);
    }

    public void initListeners() {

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



    public void loadContact() {
        // With no contact id, only the own vCard fetch at the end runs.
        if (!TextUtils.isEmpty(contactId)) {
            // A cached contact is shown at once, before the background fetch completes.
            contact = ContactsManager.getInstance().getContactByImpId(contactId);

            if (contact != null) {
                buildProfileItems();
                profileAdapter.refresh();
            }

            contactTask = new AsyncTaskBase<String, Void, Contact>() {

                @Override
                protected Contact doInBackground(String... params) {
                    // Tracks whether presence was already requested, so fetchPresence runs exactly
                    // once per task: early when a cached contact existed, otherwise after the
                    // fallbacks.
                    boolean presenceRequest = false;

                    if (contact != null) {
                        presenceRequest = true;
                        PresenceManager.getInstance().fetchPresence(params[0], getPresenceCallback());
                    }

                    // vCard and contact are written from the background thread and later read on
                    // the UI thread in buildProfileItems.
                    vCard = ContactsManager.getInstance()
                            .getContactInfo(params[0]);
                    if (vCard != null) {
                        contact = ContactsManager.getInstance()
                                .convertInfoToContact(vCard);
                    }

                    // Falls back to a lookup by jid when neither the cache nor the vCard gave a
                    // contact.
                    if (contact == null) {
                        contact = ContactsManager.getInstance()
                                .getFirstContactByJid(contactId);
                    }

                    // With no data at all, a placeholder uses the id as display name and IMP id,
                    // with empty address, detail and number list, so later code can dereference
                    // them.
                    if (contact == null && vCard == null) {
                        contact = new Contact();
                        contact.setContactId(params[0]);
                        contact.setDisplayName(params[0]);
                        contact.setImpId(params[0]);

                        ContactAddress address = new ContactAddress();
                        address.setContactId(params[0]);
                        contact.setContactAddress(address);

                        ContactDetail contactDetail = new ContactDetail();
                        contactDetail.setContactId(params[0]);
                        contact.setContactDetail(contactDetail);

                        ArrayList<ContactDetail2> contactNumberList = new ArrayList<>();
                        contact.setContactNumberList(contactNumberList);

                    }

                    // Guarantees vCard is non-null on return; otherwise buildProfileItems would
                    // return early and show nothing.
                    if (vCard == null) {
                        vCard = ContactsManager.getInstance().convertContactToInfo(contact);
                    }

                    if (!presenceRequest) {
                        PresenceManager.getInstance().fetchPresence(params[0], getPresenceCallback());
                    }

                    return contact;
                }

                @Override
                protected void onPostExecute(Contact contactInfo) {
                    // Progress is hidden even when the fragment has detached; the rows are only
                    // rebuilt while an activity is attached, since buildProfileItems reads
                    // resources.
                    IrisUtils.hideProgress();
                    Activity act = getActivity();
                    if (act != null && contactInfo != null) {
                        buildProfileItems();
                        profileAdapter.refresh();
                    }
                }

            };

            AppLogger.logVerbose(TAG, "Get Updated Profile Information from the server");
            contactTask.execute(contactId);
        }
        // Runs on every load, including refreshes and empty ids.
        HttpManager.getInstance().fetchOwnVCard();
    }

    @Override
    public void setOnline(boolean reachable) {
        if (getActivity() != null) {
            // Only redraws existing rows; it doesn't rebuild the list.
            profileAdapter.refresh();
        }
    }

    /**
     * Returns null and leaves the list untouched while vCard is unset; otherwise clears and
     * refills profileItems in a fixed order: header, availability and location rows, number row,
     * names, job details, phones, dial-in, mobile, personal, pager, email, address and IM. Callers
     * in this class ignore the returned list.
     */
    private ArrayList<ListRow> buildProfileItems() {

        if (vCard == null) {
            // User profile information not retrieved yet
            return null;
        }

        // A missing contact is replaced by a placeholder built from contactId, and vCard is
        // regenerated from it so both describe the same profile.
        if (contact == null) {

            contact = new Contact();
            contact.setContactId(contactId);
            contact.setDisplayName(contactId);
            contact.setImpId(contactId);

            ContactAddress address = new ContactAddress();
            address.setContactId(contactId);
            contact.setContactAddress(address);

            ContactDetail contactDetail = new ContactDetail();
            contactDetail.setContactId(contactId);
            contact.setContactDetail(contactDetail);

            ArrayList<ContactDetail2> contactNumberList = new ArrayList<>();
            contact.setContactNumberList(contactNumberList);

            vCard = ContactsManager.getInstance().convertContactToInfo(contact);

        }

        if (profileItems != null) {
            profileItems.clear();
        }
            // With no presence yet, the header row shows a pending presence label.
            PresenceBean userPresence = PresenceManager.getInstance().getPresence();
            if (userPresence == null) {
                userPresence = new PresenceBean(PresenceManager.getPresenceLabel(PresenceBean.PresenceState.PRESENCE_PENDING));
            }

        profileItems.add(new ListRow(0, vCard, userPresence));

        // The availability and location rows need both presence enabled and the aggregation flag;
        // the location row also needs the locationdisabled resource to be false.
        if (IrisUtils.isPresenceEnabled()) {

            if(FeatureFlags.getInstance() != null && FeatureFlags.getInstance().isPresenceAggregation()) {

                ListRow item = new ListRow(1, getString(R.string.availability),
                        Branding.resolveColor(getContext(), R.color.PrimaryButton));
                profileItems.add(item);

                AppLogger.logDebug(TAG,"Location::log Location Publishing is enabled");
                boolean isLocDisabled = getResources().getBoolean(R.bool.locationdisabled);

                if (!isLocDisabled) {

                    item = new ListRow(1, getString(R.string.publish_location),
                            Branding.resolveColor(getContext(), R.color.PrimaryButton));
                    publishLocationItem = item;
                    profileItems.add(item);
                }
            }
        }

        // The type 4 row is added only when the contact has at least one number.
        if (contact.getContactNumberList() != null && contact.getContactNumberList().size() > 0) {
            profileItems.add(new ListRow(4, vCard));
        }

        if (!TextUtils.isEmpty(contact.getFirstname())) {
            String mValue = contact.getFirstname();
            profileItems.add(new ListRow(3, R.string.profile_first_name, mValue));
        }

        if (!TextUtils.isEmpty(contact.getLastname())) {
            String MValue = contact.getLastname();
            profileItems.add(new ListRow(3, R.string.profile_last_name, MValue));
        }

        if (contact.getContactDetail() != null) {
            if(!TextUtils.isEmpty(contact.getContactDetail().getTitle())) {
                String mValue = contact.getContactDetail().getTitle();
                profileItems.add(new ListRow(3, R.string.profile_title, mValue));
            }
            if(!TextUtils.isEmpty(contact.getContactDetail().getDepartment())) {
                String mValue = contact.getContactDetail().getDepartment();
                profileItems.add(new ListRow(3, R.string.profile_department, mValue));
            }
            if(!TextUtils.isEmpty(contact.getContactDetail().getLocation())) {
                String mValue = contact.getContactDetail().getLocation();
                profileItems.add(new ListRow(3, R.string.profile_location, mValue));
            }
        }

        ContactDetail2 item;
        String value;
        ContactsManager contactsManager = ContactsManager.getInstance();

        // Number type 2 is shown as work phone and formatted through UriFormatter; the extension,
        // personal and pager numbers below are shown as stored.
        item = contactsManager.findNumberByType(contact, 2);
        if (item != null && !TextUtils.isEmpty(item.getAddress())) {
            value = UriFormatter.formatUri(item.getAddress());
            profileItems.add(new ListRow(3, R.string.profile_work_phone, value));

        }

        item = contactsManager.findNumberByType(contact, 4);
        if (item != null && !TextUtils.isEmpty(item.getAddress())) {
            value = item.getAddress();
            profileItems.add(new ListRow(3, R.string.profile_extension, value));

        }
        // A dial-in row needs a mode other than UCaaS, a visible room, and both a bridge id and a
        // room id on the vCard.
        if(!IrisUtils.isUcaasMode() && IrisUtils.isMyRoomVisible()) {

            if (!TextUtils.isEmpty(vCard.getBridgeId()) && !TextUtils.isEmpty(vCard.getRoomId())) {
                String bridgeId = XsiSessionManager.resolveBridgeId(vCard.getBridgeId());
                // If resolving leaves the bridge id unchanged (ignoring case), the row shows the
                // "unavailable" text; otherwise it is bridge, comma, room and "#", e.g. resolved
                // "5551234" and room "42" give "5551234,42#".
                if(bridgeId.equalsIgnoreCase(vCard.getBridgeId())){
                    value = getString(R.string.unavailable);
                    profileItems.add(new ListRow(3, R.string.profile_dial_in, value));
                }
                else {
                    value = bridgeId + "," + vCard.getRoomId() + "#";
                    profileItems.add(new ListRow(3, R.string.profile_dial_in, value));
                }

            }



        }

        if (!TextUtils.isEmpty(vCard.getMobile())) {
            value = vCard.getMobile();
            profileItems.add(new ListRow(3, R.string.profile_mobile, value));

        }

        item = contactsManager.findNumberByType(contact, 0);
        if (item != null && !TextUtils.isEmpty(item.getAddress())) {

            value = item.getAddress();
            profileItems.add(new ListRow(3, R.string.profile_personal_phone, value));

        }

        item = contactsManager.findNumberByType(contact, 9);
        if (item != null && !TextUtils.isEmpty(item.getAddress())) {

            value = item.getAddress();
            profileItems.add(new ListRow(3, R.string.pager_number, value));
        }

        if (!TextUtils.isEmpty(contact.getEmailId())) {
            value = contact.getEmailId();
            profileItems.add(new ListRow(3, R.string.profile_email, value));

        }

        // The formatted address becomes the row that onItemClick and onClick case 11 open in maps.
        value = ContactsManager.getInstance().formatInfoAddress(vCard);
        if (!TextUtils.isEmpty(value)) {
            profileItems.add(new ListRow(3, R.string.profile_address, value));
        }

        // The IM row appears only in full mode and while an activity is attached.
        if (this.getActivity() != null && IrisUtils.isFullMode()) {
            if (!TextUtils.isEmpty(vCard.getImpId())) {
                value = vCard.getImpId();
                profileItems.add(new ListRow(3, R.string.profile_im, value));

            }
        }

        return this.profileItems;
    }

    @Override
    public void onClick(View v) {

        int id = v.getId();

        switch (id) {

            case R.id.editPhoto:
            case R.id.userPhoto:
                // The photo menu opens only when the network is ready, since its actions lead to
                // vCard pushes.
                if (NetworkStatus.getInstance().isNetworkReady(getActivity())) {
                    IrisUtils.openContextMenu(this, v);
                }
                break;

            case R.id.mood:
                openStatusEditor();
                break;

            case R.id.toolbar_action_btn:
                openContactEditor();
                break;

            case R.id.profile_call:
                // The button's tag carries its row; empty values and the "unavailable" text are
                // not dialed, and the dial-in row dials through the vCard instead of its text.
                ListRow info = (ListRow) v.getTag();
                int title = info.getTitleRes();
                String number = info.getValue();
                if (!TextUtils.isEmpty(number) && !number.equalsIgnoreCase(getString(R.string.unavailable))) {
                    if (title == R.string.profile_dial_in) {
                        DialManager.getInstance().dialContactWithUvs(getActivity(), vCard,
                                1);
                    } else {
                        DialManager.getInstance().dialNumber(getActivity(), number, 1);
                    }
                }
                break;

            case R.id.callRoomId:
                // With VoIP enabled the voice/video menu is offered; otherwise a voice call starts
                // directly.
                if (DialManager.getInstance().isVoipCallEnabled()) {
                    IrisUtils.openContextMenu(this, v);
                } else {
                    DialManager.getInstance().dialContactWithUvs(getActivity(), vCard, 1);
                }
                break;

            case R.id.joinRoomId:
                if (vCard != null) {
                    // The platform defaults to "ucone" and is replaced only when cross-launch is
                    // enabled and the own vCard has a platform selection; the Webex branch opens
                    // the URL or shows a toast, and its break leaves the switch.
                    String platforminfo = "ucone";
                    String webexMeetingsUrl = null;
                    if (IrisUtils.isWebexCrossLaunchEnabled()) {
                        VCardBean vCardInfo = ContactsManager.getInstance().getVCard(HttpManager.getInstance().getCurrentJid());
                        if (vCardInfo != null && !TextUtils.isEmpty(vCardInfo.getPlatformSelection())) {
                            platforminfo = vCardInfo.getPlatformSelection();
                            webexMeetingsUrl = vCardInfo.getWebexMeetingsUrl();
                        }
                    }
                    if ("webex".equalsIgnoreCase(platforminfo)) {
                        if (!TextUtils.isEmpty(webexMeetingsUrl)) {
                            IrisUtils.openUrl(webexMeetingsUrl);
                        } else {
                            AppLogger.logDebug(TAG, "Webex url is empty");
                            Toast.makeText(getActivity(), getString(R.string.room_info_not_available), Toast.LENGTH_LONG).show();
                        }
                        break;
                    }
                    // If the room is already joined it is left and progress is shown, to be hidden
                    // by VCardObserver on a room-list update; otherwise the host, which must be a
                    // HomeScreenActivity, joins and this dialog closes.
                    String roomId = IrisUtils.getRoomId((String) null, vCard.getImpId());
                    if (roomId != null) {
                        if (MUCManager.getInstance().containsRoom(roomId)) {
                            MUCManager.getInstance().leaveRoom(roomId, false);
                            IrisUtils.showProgress(getActivity(), "");
                        } else {
                            ((HomeScreenActivity) getActivity()).joinRoom2(roomId, vCard.getImpId());
                            dismiss();
                        }

                    } else {
                        AppLogger.logDebug(TAG, "RoomId is null failed to Join Room");
                        Toast.makeText(getActivity(), getString(R.string.room_info_not_available), Toast.LENGTH_LONG).show();

                    }
                }
                break;

            // Matches the literal id 11 that onItemClick looks up for the address row.
            case 11: {
                ListRow profileInfo = (ListRow) v.getTag();
                profileInfo.getTitleRes();
                String addressValue = profileInfo.getValue();
                if (!TextUtils.isEmpty(addressValue)) {
                    // A geo URI at 0,0 with the address as query, limited to the Maps app package.
                    Uri gmmIntentUri = Uri.parse("geo:0,0?q=" + addressValue);
                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                    mapIntent.setPackage("com.google.android.apps.maps");
                    startActivity(mapIntent);
                }
                break;
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Runs before the view is destroyed because hideKeyboard needs the list's window token.
        hideKeyboard();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(updateReceiver);
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes above 65536 are reduced modulo 65536 before matching; for example 66736
        // becomes 1200.
        if (requestCode > 65536) {
            requestCode = requestCode % 65536;
        }
        // Only successful results are handled; cancellations fall through without action.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 10010:
                    // When location is usable after the settings request, the remembered
                    // publish-location row is enabled.
                    final LocationSettingsStates states = LocationSettingsStates.fromIntent(data);
                    if (states.isLocationUsable()) {
                        publishLocationItem.setEnabled(true);
                        profileAdapter.refresh();
                    }

                    break;
                case 1200:
                    // The camera stores its picture at the path ImageCropper provides, and
                    // cropping starts from that file.
                    File imageFile = new File(ImageCropper.getCameraPath());
                    Uri imageUri = Uri.fromFile(imageFile);
                    startCrop(imageUri);
                    break;

                case 9162:
                case 9163:
                    // Gallery results carry the picked image's URI in the intent data.
                    startCrop(data.getData());
                    break;

                case 6709:
                    handleCropResult(resultCode, data);
                    break;

                default:

            }
        }
    }

    private void startCrop(Uri sourceUri) {
        // Crop output always goes to the same "cropped" file in the cache directory, overwriting
        // earlier crops.
        Uri destinationUri = Uri
                .fromFile(new File(getAppContext().getCacheDir(), "cropped"));
        new ImageCropper(sourceUri).setOutput(destinationUri).build()
                .start(getActivity());
    }

    private void handleCropResult(int resultCode, Intent result) {
        if (resultCode == Activity.RESULT_OK) {
            try {
                // Decodes the crop, scales it to a square of the thumbnail size without filtering
                // (aspect ratio is not kept), recycles the source and encodes PNG; PNG is
                // lossless, so the 90 quality hint has no effect.
                Bitmap sourceImage = BitmapDecoder.decode(getActivity(), ImageCropper.getResultUri(result));
                Bitmap newAvatar = Bitmap.createScaledBitmap(sourceImage, MediaPaths.getThumbnailSize(), MediaPaths.getThumbnailSize(), false);
                sourceImage.recycle();
                BitmapDrawable drawable = new BitmapDrawable(getResources(), newAvatar);
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                newAvatar.compress(Bitmap.CompressFormat.PNG, 90, bos);
                byte[] bArray = bos.toByteArray();
                saveAvatar(bArray, drawable);

            } catch (IOException e) {
                AppLogger.logException(TAG, e.getMessage(), e);
            }
        } else if (resultCode == 404) {
            // On result code 404 the cropper's error message is shown as a toast.
            Toast.makeText(getActivity(), ImageCropper.getResultError(result).getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    private void saveAvatar(byte[] bArray, BitmapDrawable drawable) throws IOException {
        FileOutputStream fo = null;
        try {
            AppLogger.logVerbose(TAG, "Saving the Avatar image in the device memory");
            // Writes to "<resolved IMP id>.png" in the "VCARD_LOC" directory; createNewFile leaves
            // an existing file in place and the stream truncates it.
            String destDirPath = PreferenceUtil.getUserString("VCARD_LOC", null);
            File file = new File(destDirPath, contact.getResolvedImpId() + ".png");
            file.createNewFile();
            fo = new FileOutputStream(file);
            // FileOutputStream writes straight to the file, so file.length() below already counts
            // these bytes when the image is added to the cache.
            fo.write(bArray);

            if (profileAdapter != null) {
                profileAdapter.refresh();
            }
            // The vCard is pushed after the file is written, then the new drawable is cached under
            // the same id with its path and size.
            HttpManager.getInstance().pushOwnVCard();
            ImageLoadManager.getInstance(IrisUtils.getContext()).addImage(contact.getResolvedImpId(), drawable, file.getAbsolutePath(), "png", file.length());
        } finally {
            try {
                fo.close();
            } catch (Exception e) {
                AppLogger.logException(TAG, e.getLocalizedMessage(), e);
            }
        }
    }

    private void hideKeyboard() {
        Context ctx = getAppContext();
        InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(profileList.getApplicationWindowToken(), 0);
    }

    @Override
    public void onTextReceived(final String text) {
        // Called when status text is submitted; text equal to the current status sends nothing.
        // Empty text deletes the free text and anything else sends it.
        if (!text.equals(PresenceManager.getInstance().getPresence().getStatus())) {
            Callback<UMSResponse> callback = new Callback<UMSResponse>() {
                @Override
                public void onResponse(Call<UMSResponse> call, Response<UMSResponse> response) {
                    UMSResponse umsResponse = response.body();
                    // The local status changes only on a non-error response, while the progress is
                    // hidden and the list refreshed either way.
                    if (umsResponse != null && !umsResponse.isErrorResponse()) {
                        PresenceManager.getInstance().getPresence().setStatus(text);
                    }

                    runOnUi(new Runnable() {
                        @Override
                        public void run() {
                            IrisUtils.hideProgress();
                            profileAdapter.refresh();
                        }
                    });
                }

                @Override
                public void onFailure(Call<UMSResponse> call, Throwable t) {
                    runOnUi(new Runnable() {
                        @Override
                        public void run() {
                            IrisUtils.hideProgress();
                        }
                    });
                }
            };

            if (TextUtils.isEmpty(text)) {
                Analytics.getInstance().trackEvent("Presence", "Message", "clear");
                PresenceManager.getInstance().deleteFreeText(callback);
            } else {
                Analytics.getInstance().trackEvent("Presence", "Message", "set");
                PresenceManager.getInstance().sendFreeText(text, callback);
            }

        }
    }

    @Override
    public void onResult(final int phoneNumberAction) {

    }

    private void openStatusEditor() {
        EditStatusFragment statusEditProfileFragment = new EditStatusFragment();
        statusEditProfileFragment.setDismissListener(this);
        statusEditProfileFragment.setTextSubmitListener(this);

        PresenceBean userPresence = PresenceManager.getInstance().getPresence();
        // The current status is passed as "mood" only when it is non-empty; the editor's dismissal
        // refreshes rows through onDismiss.
        if (userPresence != null && !TextUtils.isEmpty(userPresence.getStatus())) {
            Bundle bundle = new Bundle();
            bundle.putString("mood",
                    userPresence.getStatus());
            statusEditProfileFragment.setArguments(bundle);
        }
        BaseFragmentActivity activity = getHostActivity();
        if (activity != null) {
            activity.getFragmentDelegate().showDialog(statusEditProfileFragment,
                    getChildFragmentManager(), EditStatusFragment.TAG);
        }
    }

    /**
     * Opens the profile editor; when it closes, changed values are written into contact and
     * uploaded with this fragment as the result callback.
     */
    private void openContactEditor() {
        AppLogger.logVerbose(TAG, "Launching the Edit Contact profile screen");
        final ProfileEditDialogFragment editProfileFragment = new ProfileEditDialogFragment();
        editProfileFragment.setOnDismissListener2(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                boolean changed = false;

                String newDisplayName = editProfileFragment.getDisplayName();
                if (newDisplayName != null && !newDisplayName.equals(contact.getDisplayName())) {
                    changed = true;
                    contact.setDisplayName(newDisplayName);
                }

                String newPersonalPhone = editProfileFragment.getPersonalPhone();
                List<ContactDetail2> numberList = contact.getContactNumberList();
                ContactDetail2 homeItem = null;
                if (numberList != null) {
                    // Only the first number of type 0 is treated as the personal phone.
                    for (ContactDetail2 item : numberList) {
                        if (item.getType() == 0) {
                            homeItem = item;
                            break;
                        }
                    }
                    if (homeItem != null && !newPersonalPhone.equalsIgnoreCase(homeItem.getAddress())) {
                        changed = true;
                        homeItem.setAddress(newPersonalPhone);
                    }
                } else {
                    numberList = new ArrayList<>();
                    contact.setContactNumberList(numberList);

                }

                // With no type 0 entry, one is created and counted as a change even if the new
                // phone is empty, so the upload runs.
                if (homeItem == null) {
                    changed = true;
                    homeItem = new ContactDetail2();
                    homeItem.setType(0);
                    homeItem.setContactId(contact.getContactId());
                    homeItem.setAddress(newPersonalPhone);
                    numberList.add(homeItem);

                }

                if (changed) {
                    IrisUtils.showProgress(getActivity(), "");
                    ContactsManager.getInstance().uploadContactStorage(contact, newPersonalPhone, null, UserProfileFragment.this);
                }

            }

        });

        // The editor gets arguments only when a contact is loaded, with the personal phone as ""
        // when none is stored.
        if (contact != null) {
            // Pass displayName
            Bundle bundle = new Bundle();
            bundle.putString("displayName", contact.getDisplayName());
            // Pass personal phone value (if any)
            String personalPhone = "";
            ContactDetail2 contactDetail = ContactsManager.getInstance().findNumberByType(contact, 0);
            if (contactDetail != null && contactDetail.getAddress() != null) {
                personalPhone = contactDetail.getAddress();
            }
            bundle.putString("personalPhoneNumber", personalPhone);
            editProfileFragment.setArguments(bundle);
        }
        BaseFragmentActivity activity = getHostActivity();
        if (activity != null) {
            activity.getFragmentDelegate().showDialog(editProfileFragment, getChildFragmentManager(),
                    ProfileEditDialogFragment.TAG);
        }
    }

    private void openAvailabilityEditor(){

        AvailabilityDialogFragment setMyAvailability = new AvailabilityDialogFragment();
        // This fragment is the dismiss callback, so closing the dialog refreshes the rows.
        setMyAvailability.setDismissCallback(this);
        BaseFragmentActivity activity = getHostActivity();
        if(activity != null) {
            activity.getFragmentDelegate().showDialog(setMyAvailability,getChildFragmentManager(),AvailabilityDialogFragment.TAG);
        }
    }

    private void openLocationPublishing(){
        PresenceLocationFragment presenceLocationFragment = new PresenceLocationFragment();
        presenceLocationFragment.setDismissListener(this);
        BaseFragmentActivity activity = getHostActivity();
        if(activity != null) {
            activity.getFragmentDelegate().showDialog(presenceLocationFragment,getChildFragmentManager(),PresenceLocationFragment.logTag);
        }

    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Each child dialog that reports dismissal here triggers a redraw of the current rows
        // without rebuilding them.
        profileAdapter.refresh();
    }

    /**
     * Runs on the handler passed in; it reacts to the vcardupdate URI exactly and the room-list
     * URI ignoring case, hiding progress and redrawing the rows.
     */
    class VCardObserver extends ContentObserver {

        public VCardObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            try {
                super.onChange(selfChange, uri);
                Activity act = getActivity();
                if (act != null && (uri.toString()
                        .equals(getString(R.string.vcardupdate)) || uri.toString()
                        .equalsIgnoreCase(getString(R.string.mucroomlistupdate)))) {
                    IrisUtils.hideProgress();
                    profileAdapter.refresh();
                }
            } catch (Exception e) {
                // Any failure, including a detached fragment, is logged instead of thrown.
                AppLogger.logException(TAG, e.getMessage(), e);
            }

        }
    }

    /**
     * Given to the adapter as the slide listener; the switch view carries the row position under
     * the publish_location_slideswitch tag.
     */
    public class PublishLocationSwitchListener implements CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                setPublishLocationOn(buttonView);
            } else {
                setPublishLocationOff(buttonView);
            }
        }

        public void setPublishLocationOn(View view) {
            int pos = (Integer) view.getTag(R.id.publish_location_slideswitch);
            ListRow bean = (ListRow) profileAdapter.getItem(pos);
            if (bean != null && bean.getType() == 5) {
                // The choice is stored per user and mirrored on the row, but only when the row at
                // that position has type 5.
                PreferenceUtil.putUserBoolean("publish_location", true);
                bean.setSelected(true);
            }

            // With aggregation on, the location is uploaded with a null callback, so no result is
            // handled here.
            if(FeatureFlags.getInstance().isPresenceAggregation()){
                retrofit2.Callback stub = null;
                PresenceManager.getInstance().uploadLocation(stub);
            }
        }

        public void setPublishLocationOff(View view) {
            int pos = (Integer) view.getTag(R.id.publish_location_slideswitch);
            ListRow bean = (ListRow) profileAdapter.getItem(pos);
            if (bean != null && bean.getType() == 5) {
                // Turning off only clears the stored flag and the row; nothing is uploaded.
                PreferenceUtil.putUserBoolean("publish_location", false);
                bean.setSelected(false);
            }

        }
    }
}
