/*
 * Shows one contact's profile as a list of rows and reacts to taps and long presses on those rows.
 * onViewCreated reads the contact and an "unavailableContact" flag from the arguments and builds
 * rows at once from that contact. For an available contact it also shows a progress indicator
 * while a background task loads phone numbers through ContactCache, then rebuilds the rows.
 * buildProfileItems refills the profileItems list that the adapter holds, so each rebuild is
 * followed by notifyDataSetChanged. onItemClick forwards phone, favorite and group rows to
 * onClick, and favorite changes come back through onResult, which rebuilds the rows again.
 */
package org.belrito.iris.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.belrito.android.log.AppLogger;
import com.belrito.android.umslibrary.model.DeploymentModel;
import com.ikusicloud.SmartParrot.R;
import com.malinskiy.superrecyclerview.SuperRecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.belrito.iris.activity.BaseFragmentActivity;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapter.ProfileAdapter;
import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.callback.VoidCallback;
import org.belrito.iris.core.ContactCache;
import org.belrito.iris.core.ContactsManager;
import org.belrito.iris.core.DialManager;
import org.belrito.iris.core.MessageHistoryManager;
import org.belrito.iris.customviews.ListDividerDecoration;
import org.belrito.iris.datamodel.ListRow;
import org.belrito.iris.datamodel.PhoneNumbers;
import org.belrito.iris.datamodel.db.Contact;
import org.belrito.iris.datamodel.db.Group;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.image.AsyncTaskBase;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.http.ResultCallback2;
import org.belrito.iris.util.IrisUtils;
import org.belrito.iris.util.ItemClickSupport;

/**
 * This fragment will be used to showing the contact details
 */
public class ContactProfileFragment2 extends ToolbarFragment implements
        SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, View.OnLongClickListener, ResultCallback2,
        ItemClickSupport.OnItemClickListener, ItemClickSupport.OnItemLongClickListener {

    public static final String TAG = ContactProfileFragment2.class.getSimpleName();

    /**
     * The same list instance is handed to the adapter in setupList, and buildProfileItems clears
     * and refills it in place, so the adapter sees new rows without being replaced.
     */
    ArrayList<ListRow> profileItems;

    private View rootView;
    /**
     * Created lazily on the first setNavigation call and then reused for every later call.
     */
    private View.OnClickListener navigationClickListener3;

    private SuperRecyclerView profileList;

    private ProfileAdapter adapter;
    /**
     * Starts as the same object as initialContact, and is the one used for dialing, favorites, the
     * groups dialog and the rebuild in onResult.
     */
    private PhoneNumbers contact;
    /**
     * Gates loadContactInfo (nothing loads when it is null) and is the input handed to the
     * background task.
     */
    private PhoneNumbers initialContact;
    private AsyncTaskBase<PhoneNumbers, Void, PhoneNumbers> contactTask = null;
    /**
     * Read from the arguments. When true, the adapter uses mode 3 and the add-to-contacts rows can
     * appear, while the background load, the progress indicator, the view-in-contacts row and the
     * favorite and groups rows are skipped.
     */
    private boolean unavailableContact;
    private ListDividerDecoration divider;
    /**
     * Derived once in onViewCreated from the initial contact, and not refreshed when the
     * background task reloads the phone numbers.
     */
    private Contact contactRecord;
    /**
     * Stays 1 in this class. With 1, the favorite and groups rows carry real values and respond to
     * taps; any other value shows "unavailable" placeholders, and onItemClick ignores those rows.
     */
    private int profileMode = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // track analytics
        Analytics.getInstance().trackScreen("Contact Profile");

        // setup action bar
        setHasOptionsMenu(!isDialogMode());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without a parent, so layout parameters from the container are not applied to
        // the root view.
        rootView = inflater.inflate(R.layout.fragment_contact_profile, null, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = getArguments();
        // getArguments must not be null here, because getBoolean is called on it directly.
        unavailableContact = args.getBoolean("unavailableContact");
        initialContact = (PhoneNumbers) args.getSerializable("contactInfo");
        contact = initialContact;

        // cached contact record
        contactRecord = ContactsManager.getInstance().convertInfoToContact(contact);
        // setupList must run first so the adapter and profileItems exist before loadContactInfo
        // fills them. The progress indicator is shown only for available contacts, because only
        // they start the task whose onPostExecute hides it.
        setupList(view);
        onPreLoad();
        onPostLoad();
        if (!unavailableContact) {
            IrisUtils.showProgress(getActivity(), "");
        }
        loadContactInfo();

    }

    /**
     * Creates a fresh row list and adapter on each call. The divider object is kept across calls
     * and removed before it is added, so repeated calls do not stack it twice.
     */
    public void setupList(View root) {
        setupToolbarArgs();

        if (divider == null) {
            divider = new ListDividerDecoration(getContext(), R.drawable.list_divider);
        }
        profileList = (SuperRecyclerView) root.findViewById(R.id.profile_list);
        profileItems = new ArrayList<ListRow>();
        adapter = new ProfileAdapter(getActivity(), profileItems,
                5, this, this);
        adapter.setHasStableIds(true);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getAppContext());
        profileList.setLayoutManager(mLayoutManager);
        profileList.addItemDecoration(new ListDividerDecoration(getActivity(), R.color.transparent, R.dimen.left_right_margin));
        adapter.setMode(unavailableContact ? 3 : 1);
        profileList.setAdapter(adapter);
        profileList.removeItemDecoration(divider);
        profileList.addItemDecoration(divider);

        // Row-level taps on the inner RecyclerView go to onItemClick and onItemLongClick. Clicks
        // on the adapter's own child views go to onClick and onLongClick, because this fragment is
        // passed to the adapter as both listeners.
        ItemClickSupport itemClickSupport = ItemClickSupport.attach(profileList
                .getRecyclerView());
        itemClickSupport.setOnItemClickListener(this);
        itemClickSupport.setOnItemLongClickListener(this);
    }

    private void setupToolbarArgs() {
        Bundle lToolBundle = new Bundle();
        lToolBundle.putSerializable("target", DeploymentModel.TargetType.RECENT_CALLS);
        lToolBundle.putBoolean("profileDialog", isDialogMode());
        configureToolbar(lToolBundle);
        setHeader(getString(R.string.profile), null, null, null, null);
    }


    /**
     * Empty hook that subclasses may override. It runs after setupList and before any loading.
     */
    public void onPreLoad() {
        //do nothing by default
    }

    public void onPostLoad() {
        //do nothing by default
    }

    /**
     * Does nothing when initialContact is null. Otherwise it rebuilds the rows from contact
     * immediately and, for an available contact, starts a new background load. It runs again on
     * pull-to-refresh and when the groups dialog is dismissed.
     */
    public void loadContactInfo() {
        if (initialContact != null) {
            buildProfileItems(contact);
            if (!unavailableContact) {
                contactTask = new AsyncTaskBase<PhoneNumbers, Void, PhoneNumbers>() {
                    @Override
                    protected PhoneNumbers doInBackground(
                            PhoneNumbers... params) {
                        // The task returns the object it was given, so the rebuild in
                        // onPostExecute shows only the changes loadPhoneNumbers makes to that same
                        // object.
                        ContactCache.getInstance().loadPhoneNumbers(
                                params[0]);
                        return params[0];
                    }

                    @Override
                    protected void onPostExecute(PhoneNumbers contactInfo) {
                        // Hides the progress indicator before the activity check, so it closes
                        // even when the fragment has already been detached.
                        IrisUtils.hideProgress();
                        Activity act = getActivity();
                        // getActivity returns null once the fragment is detached, and in that case
                        // the rows are not rebuilt.
                        if ((act != null) && (contactInfo != null)) {
                            buildProfileItems(contactInfo);
                            adapter.notifyDataSetChanged();
                        }
                    }

                };
                contactTask.execute(initialContact);
            }

        }
    }

    @Override
    protected void setupToolbar(Toolbar toolbar, BaseDialogFragment baseDialogFragment, Toolbar.OnMenuItemClickListener menuItemClickListener) {
        // Inflates the main menu into the dialog toolbar, then runs onPrepareOptionsMenu on it so
        // item state is set before the menu is shown.
        baseDialogFragment.inflateToolbarMenu(toolbar, R.menu.main_menu, menuItemClickListener);
        onPrepareOptionsMenu(toolbar.getMenu());

        // A ContactDetailDialogFragment host gets a tinted close icon through its own setter; any
        // other dialog gets the plain close icon.
        if (baseDialogFragment instanceof ContactDetailDialogFragment) {
            ((ContactDetailDialogFragment) baseDialogFragment).setNavigationButton(IrisUtils.getTintedDrawable(R.drawable.action_top_nav_close_icon, R.color.ContentBackground), null);
        } else {
            baseDialogFragment.setToolbarNavigation(toolbar, R.drawable.action_top_nav_close_icon, null);
        }
    }

    @Override
    protected boolean handleMenuItem(MenuItem item) {
        // Toolbar menu clicks reuse the standard options-menu handling.
        return onOptionsItemSelected(item);
    }


    @Override
    protected void setNavigation(boolean handlingMenu, int icon, View.OnClickListener toolbarNavListener) {

        // The listener clears any selection in CallHistoryFragment, if that fragment is present,
        // and then pops this fragment. Both here and below, the host activity must be a
        // HomeScreenActivity for the casts to succeed.
        if (navigationClickListener3 == null) {
            navigationClickListener3 = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CallHistoryFragment callsFragment = (CallHistoryFragment) getActivity().getSupportFragmentManager().findFragmentByTag(CallHistoryFragment.TAG);
                    if (callsFragment != null) {
                        callsFragment.clearSelectedCallLog();
                        callsFragment.deselectPosition(true);
                    }
                    ((HomeScreenActivity) getActivity()).popFragment(false);

                }
            };
        }
        // In dialog mode, or when not on a tablet in landscape, the caller's menu flag and icon
        // are used. Otherwise the menu flag is forced to true and -1 is passed as the icon.
        if (isDialogMode() || !IrisUtils.isTabletLandscape()) {
            // Set the home button to menu
            ((HomeScreenActivity) getActivity()).configureHomeButton(handlingMenu, navigationClickListener3, icon);
        } else {
            ((HomeScreenActivity) getActivity()).configureHomeButton(true, navigationClickListener3, -1);
        }
    }


    /**
     * Returns null and leaves the rows untouched when info is null. Otherwise it refills
     * profileItems and returns it. For example, an available contact in mode 1 with only a mobile
     * number, a contact id and a resolved IMP id yields six rows: the header, the type-4 row,
     * mobile, view-in-contacts, favorite and groups.
     */
    private ArrayList<ListRow> buildProfileItems(PhoneNumbers info) {
        ArrayList<ListRow> list = null;
        ContactsManager contactsManager = ContactsManager.getInstance();
        if (info != null) {
            if (profileItems != null) {
                profileItems.clear();
            }
            profileItems.add(new ListRow(0, info, null));
            profileItems.add(new ListRow(4));
            // The two add-to-contacts rows appear only when SMS is enabled and the contact is
            // unavailable.
            if (IrisUtils.isSmsEnabled() && unavailableContact) {
                profileItems.add(new ListRow(3, R.string.add_to_phone_contacts, null));
                profileItems.add(new ListRow(3, R.string.add_to_existing_contact, null));
            }
            // Each number row is added only when its value is non-empty, always in the order work,
            // extension, mobile, home.
            if (!TextUtils.isEmpty(info.getWork())) {
                profileItems.add(new ListRow(3, R.string.profile_work_phone,
                        info.getWork()));
            }
            if (!TextUtils.isEmpty(info.getExtension())) {
                profileItems.add(new ListRow(3, R.string.profile_extension,
                        info.getExtension()));
            }
            if (!TextUtils.isEmpty(info.getMobile())) {
                profileItems.add(new ListRow(3, R.string.profile_mobile,
                        info.getMobile()));
            }
            if (!TextUtils.isEmpty(info.getHome())) {
                profileItems.add(new ListRow(3, R.string.profile_personal_phone,
                        info.getHome()));
            }
            if (!unavailableContact) {
                profileItems.add(new ListRow(3, R.string.view_in_android_contacts,
                        null));
            }
            // This section checks the id of the contact field, not of info, and requires
            // non-limited mode and an available contact.
            if (!IrisUtils.isLimitedMode() && !TextUtils.isEmpty(contact.getId())
                    && !unavailableContact) {
                if (profileMode == 1) {
                    //Add to favorites can either be checked by resolved Impid or contactId
                    if (TextUtils.isEmpty(contactRecord.getResolvedImpId())) {
                        if (!TextUtils.isEmpty(contactRecord.getContactId())) {
                            boolean isfavorite = contactsManager.isContactFavorite(contactRecord.getContactId());
                            if (isfavorite) {

                                profileItems.add(new ListRow(3, R.string.add_to_favorite,
                                        true));
                            } else {
                                profileItems.add(new ListRow(3, R.string.remove_favorite,
                                        false));
                            }
                        }

                    } else {
                        boolean isfavorite = contactsManager.isFavorite(contactRecord.getResolvedImpId());
                        if (isfavorite) {

                            profileItems.add(new ListRow(3, R.string.add_to_favorite,
                                    true));
                        } else {
                            profileItems.add(new ListRow(3, R.string.remove_favorite,
                                    false));
                        }
                    }
                    // Group names are joined with ", ". For example, groups "Team" and "Family"
                    // give "Team, Family". With no private id or no groups, the row is still added
                    // with an empty string.
                    String groupNames = new String();
                    if (contactRecord != null && !TextUtils.isEmpty(contactRecord.getPrivateId())) {
                        List<Group> existGroups = ContactsManager.getInstance().getGroupsForContact(contactRecord.getPrivateId());
                        if (existGroups != null && existGroups.size() > 0) {
                            for (Group item : existGroups) {
                                if (groupNames.length() != 0) {
                                    groupNames = groupNames + ", ";
                                }
                                groupNames = groupNames + item.getGroupName();
                            }
                        }
                    }
                    profileItems.add(new ListRow(3, R.string.groups,
                            groupNames));
                } else {
                    // Any profileMode other than 1 shows "unavailable" text in both rows instead
                    // of real values.
                    profileItems.add(new ListRow(
                            3, R.string.groups, getString(R.string.unavailable)
                    ));
                    profileItems.add(new ListRow(3, R.string.add_to_favorite, getString(R.string.unavailable)));
                }
            }
            list = profileItems;
        }
        return list;
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.call:
            case R.id.shortcut_call_layout:
                // Tracks the call with a null argument, then dials using the whole contact rather
                // than one chosen number.
                Analytics.getInstance().trackCallContactNumber(null);
                // initiate the call to the contact
                DialManager.getInstance().dialContactInfo(
                        getActivity(),
                        contact,
                        1);
                break;
            case R.id.shortcut_sms_root_layout:
                // The view's tag must be the ListRow whose value is the number. An empty value
                // opens nothing, and a non-empty one opens a message with the SMS string as its
                // custom type.
                ListRow profileInfo = (ListRow) view.getTag();
                String smsNumber = profileInfo.getValue();
                if (!TextUtils.isEmpty(smsNumber)) {
                    sendMessage(smsNumber, getString(R.string.sms));
                }
                break;
            case R.id.profile_call:
                // Reached either from the adapter's call button or from onItemClick for a phone
                // row. Either way, the tag's ListRow value is the number dialed.
                profileInfo = (ListRow) view.getTag();
                profileInfo.getTitleRes();
                String number = profileInfo.getValue();
                DialManager.getInstance().dialNumber(getActivity(), number, 1);

                break;
            // favorite row view
            case 16:
                if (view.getTag() != null && view.getTag() instanceof ListRow) {
                    ListRow rowData = (ListRow) view.getTag();
                    if (rowData.isSelected()) {
                        rowData.setSelected(false);
                    } else {
                        rowData.setSelected(true);
                    }
                    setFavorite(rowData.isSelected());
                    adapter.notifyDataSetChanged();
                }
                break;
            // groups row view
            case 15:
                // Opens the group picker for this contact. Its dismissal reloads the contact info
                // so the groups row shows the new names. The dialog is shown only when a host
                // activity is present.
                ContactGroupsDialog selectGroupFragment = new ContactGroupsDialog();
                Bundle bundle = new Bundle();
                bundle.putSerializable("contact", contact);
                selectGroupFragment.setArguments(bundle);
                selectGroupFragment.setDismissListener(new VoidCallback() {
                    @Override
                    public void onDismissed() {
                        loadContactInfo();
                    }
                });
                BaseFragmentActivity activity = getHostActivity();
                if (activity != null) {
                    activity.getFragmentDelegate().showDialog(selectGroupFragment,
                            getFragmentManager(), ContactGroupsDialog.TAG);
                }
                break;
        }
    }

    /**
     * Shows progress and starts the sync with this fragment as the callback; onResult later hides
     * the progress and rebuilds the rows.
     */
    private void setFavorite(boolean favoriteResolved) {
        IrisUtils.showProgress(getActivity(), "");
        if (favoriteResolved) {
            Analytics.getInstance().trackFavoriteAdded();
        } else {
            Analytics.getInstance().trackFavoriteRemoved();
        }

        ContactsManager.getInstance().syncFavorite(contact, favoriteResolved, this);
    }


    /**
     * Builds an empty-body chat message from the current user's JID to the given number. The
     * window id is resolved before the profile closes and the message opens, so the opened message
     * already carries it.
     */
    private void sendMessage(String impId, String customType) {

        // create the messages bean
        MessageBean msgBean = new MessageBean();
        msgBean.setBody("");
        msgBean.setFrom(HttpManager.getInstance().getCurrentJid());
        msgBean.setTo(impId);
        msgBean.setType("chat");
        msgBean.setCustomType(customType);
        msgBean.setLang(IrisUtils.getLanguageCode());
        msgBean.setCreatedTs(System.currentTimeMillis());
        msgBean.setIsSender(true);
        //resolve window id
        MessageHistoryManager.getInstance().resolveWindowId(msgBean);
        dismissOrClose();
        ((HomeScreenActivity) getActivity()).openMessage(msgBean);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onLongClick(View v) {
        // Mirrors onClick for the two call targets but passes 4097 as the dial mode instead of 1.
        // It returns true only for those ids, so any other long press is left unhandled.
        boolean result = false;
        if (v != null) {
            switch (v.getId()) {
                case R.id.shortcut_call_layout:
                    DialManager.getInstance().dialContactInfo(
                            getActivity(),
                            contact,
                            4097);
                    result = true;
                    break;
                case R.id.profile_call:
                    ListRow profileInfo = (ListRow) v.getTag();
                    String number = profileInfo.getValue();
                    DialManager.getInstance().dialNumber(getActivity(), number, 4097);
                    result = true;
                default:
                    break;
            }
        }
        return result;
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh simply reruns the load.
        loadContactInfo();
    }

    @Override
    public void onItemClick(RecyclerView recyclerView, int position, View view) {
        // Only type-3 rows act, matched by their title resource. Phone rows forward to onClick
        // through their profile_call child, so dialing logic lives in one place.
        ListRow info = (ListRow) adapter.getItem(position);
        if (info != null) {
            if ((info.getType() == 3)
                    && (info.getTitleRes() == R.string.view_in_android_contacts)) {
                Intent contactIntent = new Intent(
                        Intent.ACTION_VIEW);
                Uri uri = Uri.withAppendedPath(
                        ContactsContract.Contacts.CONTENT_URI,
                        String.valueOf(contact.getId()));
                contactIntent.setData(uri);
                startActivity(contactIntent);
            } else if ((info.getType() == 3)
                    && (info.getTitleRes() == R.string.profile_send_sms)) {
                // Acts only for values that pass isGlobalPhoneNumber. It prefers the launch intent
                // of the configured SMS package, with the number in the "address" extra. Otherwise
                // it falls back to ACTION_SENDTO with an encoded smsto: URI, where "+1 555"
                // becomes "smsto:%2B1%20555".
                if ((info.getValue() != null)
                        && (PhoneNumberUtils
                        .isGlobalPhoneNumber(info.getValue()))) {
                    Intent sendIntent = view.getContext()
                            .getPackageManager()
                            .getLaunchIntentForPackage(
                                    getString(R.string.packagename_sms));
                    if (sendIntent == null) {
                        sendIntent = new Intent(
                                Intent.ACTION_SENDTO);
                        sendIntent.setData(Uri.parse("smsto:"
                                + Uri.encode(info.getValue())));
                    } else {
                        sendIntent.putExtra("address",
                                info.getValue());
                        sendIntent.setType("vnd.android-dir/mms-sms");
                    }
                    // A missing handler activity is logged instead of crashing the fragment.
                    try {
                        startActivity(sendIntent);
                    } catch (ActivityNotFoundException e) {
                        AppLogger
                                .logException(
                                        TAG,
                                        e.getMessage(), e);
                    }
                }
            } else if ((info.getType() == 3) && (info.getTitleRes() == R.string.profile_work_phone)) {
                View tempView = view.findViewById(R.id.profile_call);
                onClick(tempView);
            } else if ((info.getType() == 3) && (info.getTitleRes() == R.string.profile_mobile)) {
                View tempView = view.findViewById(R.id.profile_call);
                onClick(tempView);
            } else if ((info.getType() == 3) && (info.getTitleRes() == R.string.profile_personal_phone)) {
                View tempView = view.findViewById(R.id.profile_call);
                onClick(tempView);
            } else if ((info.getType() == 3) && (info.getTitleRes() == R.string.profile_extension)) {
                View tempView = view.findViewById(R.id.profile_call);
                onClick(tempView);
            } else if ((info.getType() == 3) && (info.getTitleRes() == R.string.add_to_phone_contacts)) {
                // Both add-to-contacts rows only log the click.
                AppLogger.logDebug(TAG, "Onclick of Add to Phone Contacts.");
            } else if ((info.getType() == 3) && (info.getTitleRes() == R.string.add_to_existing_contact)) {
                AppLogger.logDebug(TAG, "Onclick of Add to Existing Contact.");
            } else if ((info.getType() == 3) && (info.getTitleRes() == R.string.remove_favorite || info.getTitleRes() == R.string.add_to_favorite)) {
                // The favorite and groups rows forward to onClick, using the view ids 16 and 15
                // that onClick switches on, only in mode 1.
                if (profileMode == 1) {
                    View tempView = view.findViewById(16);
                    onClick(tempView);
                }
            } else if ((info.getType() == 3) && (info.getTitleRes() == R.string.groups)) {
                if (profileMode == 1) {
                    View tempView = view.findViewById(15);
                    onClick(tempView);
                }
            }
        }
    }

    @Override
    public boolean onItemLongClick(RecyclerView recyclerView, int position, View v) {
        // Copies a type-3 row's value to the clipboard as plain text labeled "ProfileData". It
        // reports handled for every type-3 row, even when the context is null, and unhandled for
        // any other row type.
        ListRow info = (ListRow) adapter.getItem(position);
        boolean handled = true;
        if ((info != null) && (info.getType() == 3)) {

            // Copy the data to clip board
            Context context = v.getContext();
            if (context != null) {
                ClipboardManager clipboardManager = (ClipboardManager) context
                        .getSystemService(Context.CLIPBOARD_SERVICE);
                clipboardManager.setPrimaryClip(new ClipData("ProfileData",
                        new String[]{ClipDescription.MIMETYPE_TEXT_PLAIN},
                        new ClipData.Item(info.getValue())));
            }
        } else {
            handled = false;
        }
        return handled;
    }


    /**
     * Returns true when there are no arguments or "contentView" is false or missing, and false
     * only when "contentView" is true. The menu, the toolbar bundle and the navigation setup all
     * depend on this value.
     */
    private boolean isDialogMode() {
        boolean result = false;
        Bundle args = getArguments();
        if (args != null) {
            result = args.getBoolean("contentView", false);
        }
        return !result;
    }

    /**
     * When nested in a ContactDetailDialogFragment, the whole dialog is dismissed; otherwise this
     * fragment is popped from the HomeScreenActivity stack.
     */
    private void dismissOrClose() {
        // evaluate the parent fragment
        if (getParentFragment() instanceof ContactDetailDialogFragment) {
            ((ContactDetailDialogFragment) getParentFragment()).dismiss();
        } else {
            ((HomeScreenActivity) getActivity()).popFragment(false);
        }
    }

    @Override
    public void onResult(final int status) {
        // Only statuses 200, 300 and 400 update the UI, and the update runs on the UI thread. On
        // tablets, status 200 also refreshes the messages list and the message details fragment
        // when they are present. The rows are then rebuilt from contact, the progress indicator is
        // hidden and the adapter is notified.
        if (status == 200 || status == 300 || status == 400) {
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    if (ContactProfileFragment2.this.getResources().getBoolean(R.bool.isTablet)) {
                        if (status == 200) {
                            MessagesFragment messagesFragment = (MessagesFragment)
                                    ContactProfileFragment2.this.getActivity().getSupportFragmentManager().findFragmentByTag(MessagesFragment.TAG);
                            if (messagesFragment != null) {
                                messagesFragment.notifyDataChanged();
                            }
                            MessageDetailsFragment messageDetailsFragment = (MessageDetailsFragment)
                                    getActivity().getSupportFragmentManager().findFragmentByTag(MessageDetailsFragment.LOG_TAG);
                            if (messageDetailsFragment != null) {
                                messageDetailsFragment.reloadMessage();
                            }
                        }
                    }
                    buildProfileItems(contact);
                    IrisUtils.hideProgress();
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }
}
