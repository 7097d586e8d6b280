/*
 * Shows one contact's profile as a refreshable list of rows and lets the user call, chat, email,
 * map, favorite, group, edit or join a room from it. The contact comes from one of three
 * arguments: a stored contact id, a contact-info object, or a database contact. loadContact
 * resolves the contact, either at once or in a background task, and fetches presence and
 * subscriber details. buildProfileItems then refills the shared profileItems list that the adapter
 * renders. Row taps are forwarded to onClick by way of child view ids. Presence callbacks, upload
 * results in onResult and the content observer registered in onStart all rebuild the rows on the
 * UI thread, sharing the contact, subscriberInfo, presence and profileMode fields.
 */
package org.belrito.iris.fragments;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.belrito.android.log.AppLogger;
import com.belrito.android.log.UriFormatter;
import com.belrito.android.umslibrary.model.DeploymentModel;
import com.belrito.android.umslibrary.model.PresenceBean;
import com.belrito.android.umslibrary.model.VCardBean;
import com.belrito.android.umslibrary.response.PresenceInfoResponse;
import com.belrito.android.umslibrary.response.SubscriberDetailsResponse;
import com.belrito.android.xsilibrary.contact.Contact;
import com.belrito.android.xsilibrary.core.CallLogEntry;
import com.ikusicloud.SmartParrot.R;
import com.malinskiy.superrecyclerview.SuperRecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.belrito.iris.activity.BaseFragmentActivity;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapter.ProfileAdapter;
import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.callback.VoidCallback;
import org.belrito.iris.callbacks.CallingModuleManager;
import org.belrito.iris.core.ContactsManager;
import org.belrito.iris.core.DialManager;
import org.belrito.iris.core.HubManager;
import org.belrito.iris.core.MUCManager;
import org.belrito.iris.core.MessageHistoryManager;
import org.belrito.iris.core.PresenceManager;
import org.belrito.iris.core.XsiSessionManager;
import org.belrito.iris.customviews.ListDividerDecoration;
import org.belrito.iris.datamodel.ListRow;
import org.belrito.iris.datamodel.db.ContactDetail;
import org.belrito.iris.datamodel.db.ContactDetail2;
import org.belrito.iris.datamodel.db.Group;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.http.ResultCallback2;
import org.belrito.iris.image.AsyncTaskBase;
import org.belrito.iris.util.IrisUtils;
import org.belrito.iris.util.ItemClickSupport;
import org.belrito.iris.util.PreferenceUtil;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import rx.Observable;

/**
 * The fragment is itself the listener for refresh, menu items, clicks, row clicks, upload results
 * and the presence HTTP call, so `this` is what gets passed to the adapter, the managers and the
 * presence fetch.
 */
public class ContactProfileFragment extends ToolbarFragment implements SwipeRefreshLayout.OnRefreshListener, MenuItem.OnMenuItemClickListener,
    View.OnClickListener, View.OnLongClickListener, ResultCallback2, ItemClickSupport.OnItemClickListener, ItemClickSupport.OnItemLongClickListener, Callback<PresenceInfoResponse>
{
  public static final String TAG = ContactProfileFragment.class.getSimpleName();
  /**
   * A non-empty value from the arguments sends loadContact down the background-task path;
   * showEditProfileDialog fills it from the contact's id when it is empty.
   */
  String contactId;

  private SuperRecyclerView recyclerView;
  /**
   * The same list instance is handed to ProfileAdapter in setupViews and refilled in place by
   * buildProfileItems, so the adapter only needs notifyDataSetChanged after a rebuild.
   */
  ArrayList<ListRow> profileItems;
  /**
   * May be null until a fetch answers; buildProfileItems swaps null for a pending-state bean, and
   * the failure paths swap in an offline-state bean.
   */
  private PresenceBean presence;
  private ProfileAdapter adapter;
  private Toolbar toolbar;
  private TextView editButton;
  private View.OnClickListener closeListener;

  private ListDividerDecoration dividerDecoration;

  /**
   * The profile is held twice, as this contact-info object and as the database contact below; the
   * ContactsManager convert methods keep one derived from the other at each load.
   */
  private Contact subscriberInfo;
  private org.belrito.iris.datamodel.db.Contact contact;
  /**
   * Created on the thread that constructs the fragment and given to ProfileObserver, so observer
   * callbacks are delivered through this handler.
   */
  private Handler handler = new Handler();

  /**
   * Kept in a field so that onDestroy can cancel a load that is still running.
   */
  private AsyncTaskBase<String, Void, org.belrito.iris.datamodel.db.Contact> contactLoadTask;
  private MessageHistoryManager observerRegistry;
  private ProfileObserver observer;
  private boolean meetAppEnabled;
  
  /**
   * Set from the access-number dial string when the subscriber-details request in
   * loadSubscriberDetails returns a non-null response.
   */
  private String subscriberStatus;
  /**
   * When present it replaces the name of a temporary guest contact, and it suppresses the
   * add-to-phone-contacts rows.
   */
  private String guestDisplayName;
  /**
   * Read from the "callLog" argument and passed to the adapter.
   */
  private CallLogEntry callLog;
  
  private View rootView;

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    Analytics.getInstance().trackScreen("Contact Profile");

    // The activity options menu is used only outside dialog mode; in dialog mode the toolbar's own
    // menu is prepared in setupToolbar(Toolbar, ...).
    this.setHasOptionsMenu(!isDialogMode());
  }

  @Override
  public void onStart()
  {
    super.onStart();
    // Registers under the class's simple name; onStop removes by the same key, so the two strings
    // must stay identical. The registry is assigned in setupViews, so nothing is registered before
    // a view has been created.
    if (observerRegistry != null)
      observerRegistry.registerObserver(ContactProfileFragment.class.getSimpleName(), observer);
  }

  @Override
  public void onStop()
  {
    super.onStop();
    if (observerRegistry != null)
      observerRegistry.removeMessage(ContactProfileFragment.class.getSimpleName());
  }

  @Override
  public void onRefresh()
  {
    // Asks ContactsManager for a fresh lookup, preferring the resolved IMP id over the user id and
    // passing true as the third argument; loadContact then rebuilds from whatever is currently
    // stored.
    if (contact != null)
    {
      if (!TextUtils.isEmpty(contact.getResolvedImpId()))
      {
        ContactsManager.getInstance().requestContact(contact.getResolvedImpId(), ContactsManager.ContactLookupType.IMP_ID, true);
      }
      else if (!TextUtils.isEmpty(contact.getUserId()))
      {
        ContactsManager.getInstance().requestContact(contact.getUserId(), ContactsManager.ContactLookupType.USER_ID, true);
      }
    }
    loadContact();
  }

  @Override
  public void onItemClicked(RecyclerView recyclerView, int position, View view)
  {
    // Each recognised row title is mapped to the child view id that onClick switches on, and that
    // child view is passed to onClick, so tapping a row acts like tapping its button. A row
    // without that child gives a null view, which onClick ignores.
    ListRow info = (ListRow) adapter.getItem(position);
    if (info != null)
    {
      if (info.getType() == 3 && (info.getTitleRes() == R.string.remove_favorite || info.getTitleRes() == R.string.add_to_favorite))
      {
        // Favorite and group rows only react in profileMode 2; in mode 3 they show an unavailable
        // text instead.
        if (profileMode == 2)
        {
          View tempView = view.findViewById(16);
          onClick(tempView);
        }
      }
      else if (info.getType() == 3 &&
          (info.getTitleRes() == R.string.profile_work_phone || info.getTitleRes() == R.string.profile_extension || info.getTitleRes() == R.string.profile_personal_phone || info.getTitleRes() == R.string.profile_mobile))
      {
        View tempView = view.findViewById(R.id.profile_call);
        onClick(tempView);
      }
      else if (info.getType() == 3 &&
          (info.getTitleRes() == R.string.profile_dial_in ))
      {
        View tempView = view.findViewById(R.id.profile_call);
        onClick(tempView);
      }
      else if (info.getType() == 3 && info.getTitleRes() == R.string.profile_email)
      {
        View tempView = view.findViewById(13);
        onClick(tempView);
      }
      else if (info.getType() == 3 && info.getTitleRes() == R.string.profile_im)
      {
        View tempView = view.findViewById(12);
        onClick(tempView);
      }
      else if (info.getType() == 3 && info.getTitleRes() == R.string.groups)
      {
        if (profileMode == 2)
        {
          View tempView = view.findViewById(15);
          onClick(tempView);
        }
      }
      else if (info.getType() == 3 && info.getTitleRes() == R.string.profile_address)
      {
        View tempView = view.findViewById(11);
        onClick(tempView);
      }
      else if (info.getType() == 3 && info.getTitleRes() == R.string.add_to_phone_contacts)
      {
        // These two rows are only logged on tap.
        AppLogger.logDebug(TAG, "Onclick of Add to Phone Contacts.");
      }
      else if (info.getType() == 3 && info.getTitleRes() == R.string.add_to_existing_contact)
      {
        AppLogger.logDebug(TAG, "Onclick of Add to Existing Contact.");
      }
      else if (info.getType() == 3 && info.getTitleRes() == R.string.view_shared_content)
      {
        View tempView = view.findViewById(14);
        onClick(tempView);
      }
    }
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
  {
    super.onCreateContextMenu(menu, v, menuInfo);
    // Every item of the dialing menu gets an intent carrying the id of the view that opened the
    // menu, so onMenuItemClick can tell which shortcut opened it.
    getActivity().getMenuInflater().inflate(R.menu.dialing_service_menu, menu);
    int menuSize = menu.size();
    for (int i = 0; i < menuSize; i++)
    {
      Intent intent = new Intent();
      intent.putExtra("menuItemView", v.getId());
      menu.getItem(i).setIntent(intent);
      menu.getItem(i).setOnMenuItemClickListener(this);
    }
  }

  @Override
  public boolean onMenuItemClick(MenuItem item)
  {
    boolean dialToCallRoom = false;
    int callType;
    Intent intent = item.getIntent();
    if (intent != null)
    {
      // True whenever the opening view was anything but shortcut_call_layout, including a missing
      // extra (-1). For example, a menu opened from shortcut_callroom_layout makes this true, and
      // the call is placed with dialContactWithUvs instead of dialContactInfo.
      dialToCallRoom = intent.getIntExtra("menuItemView", -1) != R.id.shortcut_call_layout;
    }

    // The voice_call item gives call type 1; every other item, video_call included, gives 2.
    if (item.getItemId() == R.id.voice_call)
    {
      callType = 1;
    }
    else
    {
      callType = 2;
    }

    if (dialToCallRoom)
    {
      switch (item.getItemId())
      {
        case R.id.voice_call:
        case R.id.video_call:
          AppLogger.logDebug(TAG, "Establishing voice or video call for Room");
          DialManager.getInstance().dialContactWithUvs(getActivity(), subscriberInfo, callType);
          break;
        default:
          break;
      }
    }
    else
    {
      switch (item.getItemId())
      {
        case R.id.voice_call:
        case R.id.video_call:
          AppLogger.logDebug(TAG, "Establishing voice/video call");
          DialManager.getInstance().dialContactInfo(getActivity(), subscriberInfo, callType);
          break;
        default:
          break;
      }
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  public boolean onItemLongClicked(RecyclerView recyclerView, int position, View view)
  {
    // Only rows of type 3 are copied. Any other row returns false, so the long click is not
    // consumed.
    boolean handled = true;

    ListRow info = (ListRow) adapter.getItem(position);
    if (info!=null && info.getType() == 3)
    {
      Context context = view.getContext();
      if (context != null)
      {
        final ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The listener is attached before the clip is set, so the copy itself fires the toast, and
        // then removes itself. The activity check avoids a toast once the fragment is detached.
        clipboardManager.addPrimaryClipChangedListener(new ClipboardManager.OnPrimaryClipChangedListener()
        {
          @Override
          public void onPrimaryClipChanged()
          {
            clipboardManager.removePrimaryClipChangedListener(this);
            Activity activity = getActivity();
            if (activity != null)
              Toast.makeText(activity, getString(R.string.content_copied), Toast.LENGTH_SHORT).show();
          }
        });
        // Copies the row's value as plain text under the label "ProfileData"; setting the clip
        // fires the listener registered just above.
        clipboardManager.setPrimaryClip(new ClipData("ProfileData", new String[] { "text/plain" },
            new ClipData.Item(info.getValue())));
      }
    }
    else
    {
      handled = false;
    }
    return handled;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    // Inflated with no parent and attachToRoot false; the host attaches the returned view. The
    // launchable check for the meet app is done once here, per view creation.
    rootView =  inflater.inflate(R.layout.fragment_contact_profile, null, false);
    meetAppEnabled = IrisUtils.isPackageLaunchable(getActivity(), getString(R.string.meet_app));
    return rootView;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);
    // Must run before the arguments are read, because the argument handling below uses editButton
    // and adapter, which are created here.
    setupViews(view);

    Bundle arguments = getArguments();

    if (arguments != null)
    {
      // setupViews handed the adapter the callLog field before it was read from the arguments, so
      // the entry is given to the adapter again here.
      if (arguments.containsKey("callLog"))
      {
        callLog = (CallLogEntry) arguments.getSerializable("callLog");
        if (callLog != null)
        {
          adapter.setCallLogInfo(callLog);
        }
      }

      contactId = arguments.getString("contactId");
      guestDisplayName = arguments.getString("guestDisplayName");

      // With no contact id, a "contactInfo" object takes priority; only when it is absent is the
      // "contactData" database contact used, and each is converted into the other form.
      if (TextUtils.isEmpty(contactId))
      {
        subscriberInfo = (Contact) arguments.getSerializable("contactInfo");
        if (subscriberInfo == null)
        {
          contact = (org.belrito.iris.datamodel.db.Contact) arguments.getSerializable("contactData");
          // A contact with no contact id, resolved IMP id or user id gets a random contact id, so
          // the later lookups and the edit flow have a key to use.
          if (contact != null && TextUtils.isEmpty(contact.getContactId()) && TextUtils.isEmpty(contact.getResolvedImpId()) && TextUtils.isEmpty(contact.getUserId()))
          {
            contact.setContactId(String.valueOf(IrisUtils.generateRandomId()));
          }
          if (contact != null)
          {
            subscriberInfo = ContactsManager.getInstance().convertContactToInfo(contact);
          }
        }
        else
        {
          // The same fallback for the contact-info form: a random id is set only when both the id
          // and the IMP id are empty.
          if (TextUtils.isEmpty(subscriberInfo.getId()) && TextUtils.isEmpty(subscriberInfo.getImpId()))
          {
            subscriberInfo.setId(String.valueOf(IrisUtils.generateRandomId()));
          }
          contact = ContactsManager.getInstance().convertInfoToContact(subscriberInfo);
          String tempContactId = contact.getContactId();
          // If the converted contact is already stored, the edit button is shown (except in
          // limited mode) and the stored private id and non-empty user id are copied over. The
          // favorite and group lookups in buildProfileItems depend on the private id.
          org.belrito.iris.datamodel.db.Contact dbContact = ContactsManager.getInstance().getContactByJid(tempContactId);
          if (dbContact != null)
          {
            editButton.setVisibility(IrisUtils.isLimitedMode()? View.GONE : View.VISIBLE);
            contact.setPrivateId(dbContact.getPrivateId());
            if(!TextUtils.isEmpty(dbContact.getUserId()))
            {
              contact.setUserId(dbContact.getUserId());
            }
          }
          else
          {
            editButton.setVisibility(View.GONE);
          }
        }
      }
    }

    // Both hooks are empty here and run before loadContact.
    onPreInit();
    onPostInit();
    loadContact();
  }

  public void setupViews(View root)
  {
    setupToolbar();

    // The observer is created here but only registered in onStart.
    observerRegistry = MessageHistoryManager.getInstance();
    observer = new ProfileObserver(handler);

    // Created once and removed before being added, so recreating the view does not stack two
    // copies of this decoration.
    if(dividerDecoration == null)
    {
      dividerDecoration = new ListDividerDecoration(getContext(), R.drawable.list_divider);
    }

    // bind recycler view
    recyclerView = (SuperRecyclerView) root.findViewById(R.id.profile_list);

    // init layout manager
    RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getAppContext());
    recyclerView.setLayoutManager(mLayoutManager);
    recyclerView.addItemDecoration(new ListDividerDecoration(getActivity(), R.color.transparent, R.dimen.left_right_margin));
    recyclerView.setRefreshListener(this);

    profileItems = new ArrayList<ListRow>();
    // The adapter receives the shared profileItems list and this fragment twice as listener; its
    // mode is updated later through setMode(profileMode).
    adapter = new ProfileAdapter(getActivity(), profileItems, 5, this, this);
    adapter.setCallLogInfo(callLog);
    adapter.setHasStableIds(true);
    recyclerView.setAdapter(adapter);
    recyclerView.removeItemDecoration(dividerDecoration);
    recyclerView.addItemDecoration(dividerDecoration);

    // Row click and long-click handling is attached to the inner RecyclerView of the
    // SuperRecyclerView, not to the wrapper.
    ItemClickSupport itemClickSupport = ItemClickSupport.attachTo(recyclerView.getRecyclerView());
    itemClickSupport.setOnItemClickListener(this);
    itemClickSupport.setOnItemLongClickListener(this);
  }

  private void setupToolbar()
  {
    // The "profileDialog" flag passes dialog mode to configureToolbar, which decides the toolbar
    // setup.
    Bundle lToolBundle = new Bundle();
    lToolBundle.putSerializable("target", DeploymentModel.TargetType.RECENT_CALLS);
    lToolBundle.putBoolean("profileDialog", isDialogMode());

    toolbar = configureToolbar(lToolBundle);
    setHeader(getString(R.string.profile), null, null, null, getString(R.string.edit));
    // The header's cancel slot is used as the Edit button: its clicks reach onClick as
    // R.id.toolbar_cancel, which opens showEditProfileDialog.
    editButton = getCancelView();
    editButton.setOnClickListener(this);
    editButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
  }

  @Override
  public void onPrepareOptionsMenu(Menu menu)
  {
    // The label is reset to Edit on each preparation of the menu.
    if (editButton != null)
      editButton.setText(R.string.edit);

    super.onPrepareOptionsMenu(menu);
  }

  @Override
  protected void setupToolbar(Toolbar toolbar, BaseDialogFragment baseDialogFragment, Toolbar.OnMenuItemClickListener listener)
  {
    // In dialog mode there is no activity options menu, so the main menu is inflated onto the
    // dialog's toolbar and prepared directly.
    baseDialogFragment.inflateToolbarMenu(toolbar, R.menu.main_menu, listener);
    onPrepareOptionsMenu(toolbar.getMenu());
    if (baseDialogFragment instanceof ContactDetailDialogFragment)
    {
      ((ContactDetailDialogFragment)baseDialogFragment).setNavigationButton(IrisUtils.getTintedDrawable(R.drawable.action_top_nav_close_icon, R.color.ContentBackground), null);
    }
    else
    {
      baseDialogFragment.setToolbarNavigation(toolbar, R.drawable.action_top_nav_close_icon, (View.OnClickListener)null);
    }
  }

  @Override
  protected boolean handleMenuItem(MenuItem item)
  {
    // Toolbar menu items from the dialog path are routed through the normal options-item handling.
    return onOptionsItemSelected(item);
  }

  @Override
  protected void setNavigation(boolean handlingMenu, int icon, View.OnClickListener listener)
  {
      // Created once and reused; it clears the selected entry in the call history fragment, if one
      // exists, before popping this fragment.
      if (closeListener == null)
        closeListener = new View.OnClickListener()
        {
          @Override
          public void onClick(View v)
          {
            CallHistoryFragment callsFragment = (CallHistoryFragment) getActivity().getSupportFragmentManager().findFragmentByTag(CallHistoryFragment.TAG);
            if(callsFragment != null)
            {
              callsFragment.clearSelectedCallLog();
              callsFragment.deselectPosition(true);
            }
            ((HomeScreenActivity) getActivity()).popFragment(false);
          }
        };

    // Outside dialog mode in tablet landscape the caller's values are overridden: handlingMenu is
    // forced to true and the icon to -1.
    if (isDialogMode() || !IrisUtils.isTabletLandscape())
    {
      ((HomeScreenActivity) getActivity()).configureHomeButton(handlingMenu, closeListener, icon);
    }
    else
    {
      ((HomeScreenActivity) getActivity()).configureHomeButton(true, closeListener, -1);
    }
  }

  private void refreshOptionsMenu()
  {
    // The dialog toolbar's menu is re-prepared by hand. Otherwise the activity menu is
    // invalidated, which is skipped once the fragment is detached.
    if (isDialogMode())
    {
      if (toolbar != null)
        onPrepareOptionsMenu(toolbar.getMenu());
    }
    else
    {
      Activity activity = getActivity();
      if (activity != null)
        activity.invalidateOptionsMenu();
    }
  }

  public void onPreInit()
  {
  }

  public void onPostInit()
  {
  }

  /**
   * Starts at 2 and is only ever changed to 3, by the background load when no contact can be found
   * and a guest contact is created; nothing in this class sets it back.
   */
  private int profileMode = 2;

  public void loadContact()
  {
    // A vCard fetch is requested whenever a resolved IMP id is known, on both load paths.
    if (contact != null &&
        !TextUtils.isEmpty(contact.getResolvedImpId()))
    {
      HttpManager.getInstance().fetchVCard(contact.getResolvedImpId());
    }

    // With no contact id the contact is already in memory and is refreshed synchronously;
    // otherwise it is shown from storage and then reloaded in a background task.
    if (TextUtils.isEmpty(contactId))
    {
      // Process single contact
      if (contact != null && contact.getContactId() != null)
      {
        // Update the contact if possible
        org.belrito.iris.datamodel.db.Contact existingContact = ContactsManager.getInstance().getContactByImpId(contact.getContactId());
        if (existingContact != null)
        {
          contact = existingContact;
        }
      }

      if (contact != null && contact.getResolvedImpId() != null)
      {
        // Passes this fragment as the callback. The value returned may be null, and
        // buildProfileItems then shows a pending state until onResponse or onFailure replaces it.
        presence = PresenceManager.getInstance().fetchPresence(contact.getResolvedImpId(), this);
        loadSubscriberDetails(contact);
      }
      else
      {
        // Without a resolved IMP id there is no presence to fetch, so the contact is shown
        // offline.
        String offlineLabel = PresenceManager.getInstance().getPresenceLabel(PresenceBean.PresenceState.PRESENCE_OFFLINE);
        presence = new PresenceBean(offlineLabel);
      }

      buildProfileItems();
      recyclerView.post(new Runnable() {
        @Override
        public void run() {
        }
      });
    }
    else
    {
      // The stored contact, if any, is drawn at once so the list is not empty while the background
      // task runs.
      contact = ContactsManager.getInstance().getContactByJid(contactId);
      if (contact != null)
      {
        if (subscriberInfo == null)
        {
          subscriberInfo = ContactsManager.getInstance().convertContactToInfo(contact);
        }

        if (TextUtils.isEmpty(subscriberInfo.getDisplayName()))
        {
          subscriberInfo.setDisplayName(contact.getDisplayName());
        }

        buildProfileItems();
        adapter.notifyDataSetChanged();
      }

      // doInBackground writes the contact, subscriberInfo, presence and profileMode fields off the
      // UI thread; view changes are posted through runOnUi, and the rows are rebuilt in
      // onPostExecute.
      contactLoadTask = new AsyncTaskBase<String, Void, org.belrito.iris.datamodel.db.Contact>()
      {
        @Override
        protected void onPreExecute()
        {
          IrisUtils.showProgress(getActivity(), "");
        }

        @Override
        protected org.belrito.iris.datamodel.db.Contact doInBackground(String... params)
        {
          // A task cancelled before it starts returns null, and onPostExecute then skips the UI
          // update.
          if (isCancelled())
            return null;

          // Load the contact
          contact = ContactsManager.getInstance().getContact(params[0]);

          // Load the current contact info
          if (contact == null)
          {
            subscriberInfo = ContactsManager.getInstance().getContactInfo(params[0]);
          }

          if (contact == null && subscriberInfo != null)
          {
            contact = ContactsManager.getInstance().convertInfoToContact(subscriberInfo);
          }

          if (contact == null)
          {
            contact = ContactsManager.getInstance().getFirstContactByJid(contactId);
          }

          if (contact != null && contact.getResolvedImpId() != null)
          {
            // The fetch is keyed by the task parameter, not by the resolved id; a null result
            // falls back to offline here, unlike the synchronous path, which leaves it pending.
            presence = PresenceManager.getInstance().fetchPresence(params[0], ContactProfileFragment.this);
            if(presence == null) {
              String offlineLabel = PresenceManager.getInstance().getPresenceLabel(PresenceBean.PresenceState.PRESENCE_OFFLINE);
              presence = new PresenceBean(offlineLabel);
            }
          }

          if (contact == null)
          {
            // There is no contact, so use the init info to display a guest profile.
            profileMode = 3;
            runOnUi(new Runnable() {
              @Override
              public void run() {
                editButton.setVisibility(View.GONE);
              }
            });

            // Create a temp contact
            contact = ContactsManager.getInstance().createContactFromId(params[0]);
            // The passed guest name replaces the generated name, and the first and last names are
            // cleared so they are not shown alongside it.
            if (!TextUtils.isEmpty(guestDisplayName)) {
              contact.setDisplayName(guestDisplayName);
              contact.setFirstname("");
              contact.setLastname("");
            }
          }
          else
          {
            runOnUi(new Runnable() {
              @Override
              public void run() {
                editButton.setVisibility(IrisUtils.isLimitedMode()? View.GONE:View.VISIBLE);
              }
            });

            // A vCard is requested for the task parameter only when a real contact was found.
            if (!TextUtils.isEmpty(params[0]))
            {
              HttpManager.getInstance().fetchVCard(params[0]);
            }
          }

          // After the lookups, subscriberInfo is derived from the contact if it is still missing,
          // and it takes the contact's display name when one exists.
          if (subscriberInfo == null)
          {
            // Create a temp subscriberInfo
            subscriberInfo = ContactsManager.getInstance().convertContactToInfo(contact);
          }

          if (!TextUtils.isEmpty(contact.getDisplayName()))
          {
            subscriberInfo.setDisplayName(contact.getDisplayName());
          }

          // Refresh the contact
          loadSubscriberDetails(contact);

          // Return the contact
          return contact;
        }

        @Override
        protected void onPostExecute(final org.belrito.iris.datamodel.db.Contact contact)
        {
          // Always hides the progress shown in onPreExecute; the rows are rebuilt and the menu
          // refreshed only while the fragment is still attached and a contact was returned.
          IrisUtils.hideProgress();
          Activity act = getActivity();
          if (act != null && contact != null)
          {
            buildProfileItems();
            refreshOptionsMenu();
            adapter.setMode(profileMode);
            adapter.notifyDataSetChanged();
          }
        }
      };
      // The contact id becomes params[0] for each lookup in doInBackground.
      contactLoadTask.execute(contactId);
    }
  }

  @Override
  public void setOnline(boolean online)
  {
    // A change in online state can change which menu items and row actions apply, so both the menu
    // and the list are refreshed.
    refreshOptionsMenu();
    if (adapter != null)
    {
      adapter.notifyDataSetChanged();
    }
  }

  /**
   * Fetches subscriber details and updates the adapter's visibility level.
   */
  private void loadSubscriberDetails(final org.belrito.iris.datamodel.db.Contact contact)
  {
    // Visibility is GONE when audio calls are unavailable or the app is in neither full nor
    // softphone mode. UCaaS mode sets VISIBLE but also starts a subscriber-details request whose
    // error handler later forces GONE, so a failed request overrides the VISIBLE posted at the end
    // of this method.
    final int visibility;
    if (!CallingModuleManager.getInstance().isAudioCallAvailable() || !(IrisUtils.isFullMode() || IrisUtils.isSoftPhoneMode()))
    {
      visibility = View.GONE;
    }
    else if (IrisUtils.isUcaasMode())
    {
        // The request uses the contact's user id, runs on the io scheduler and delivers on the
        // main thread; the handlers still go through runOnUi.
        Observable<SubscriberDetailsResponse> subscriberDetailsCall = HttpManager.getInstance().getSubscriberDetailsObservable(contact.getUserId(), false);
        subscriberDetailsCall = subscriberDetailsCall.subscribeOn(rx.schedulers.Schedulers.io());
        subscriberDetailsCall = subscriberDetailsCall.observeOn(rx.android.schedulers.AndroidSchedulers.mainThread());
        subscriberDetailsCall.subscribe(status -> {
          runOnUi(() -> {
            if (status != null)
            {
              // A successful response stores the dial string and triggers a full rebuild and menu
              // refresh; a null response changes nothing.
              subscriberStatus = IrisUtils.getAccessNumberDialString(status);

              buildProfileItems();
              refreshOptionsMenu();
              adapter.setMode(profileMode);
              adapter.notifyDataSetChanged();
            }
          });
        }, error -> { runOnUi(() -> {
            adapter.setVisibilityLevel(View.GONE);
            adapter.notifyDataSetChanged();
        });
      });

      visibility = View.VISIBLE;
    }
    else
    {
      visibility = View.VISIBLE;
    }

    // Posted to the UI thread because this method is also called from the background load.
    runOnUi(() -> {
      adapter.setVisibilityLevel(visibility);
      adapter.notifyDataSetChanged();
    });
  }

  /**
   * Rows are added in a fixed order: header, actions, names, extended details, phone-contact
   * actions, numbers, dial-in, email, address, IM, then favorite, groups and shared content. Any
   * exception is logged and the partly built list is returned.
   */
  private ArrayList<ListRow> buildProfileItems()
  {
    try
    {
      // Without subscriberInfo the list is left as it was, and null is returned.
      if (subscriberInfo == null)
        return null;

      if (profileItems != null)
        profileItems.clear();

      if(presence == null)
      {
        String pendingLabel = PresenceManager.getInstance().getPresenceLabel(PresenceBean.PresenceState.PRESENCE_PENDING);
        presence = new PresenceBean(pendingLabel);
      }

      ContactsManager contactsManager = ContactsManager.getInstance();
      ContactDetail2 contactNumber;

      // The type 0 header carries the presence state; the type 4 action row is added only when the
      // contact has an IMP id or a formatted number to act on.
      profileItems.add(new ListRow(0, subscriberInfo, presence));

      // Profile call to action buttons.
      if (subscriberInfo != null && (!TextUtils.isEmpty(subscriberInfo.getImpId()) || !TextUtils.isEmpty(subscriberInfo.getFormattedNumber())))
      {
        profileItems.add(new ListRow(4, subscriberInfo));
      }

      // Add Contact section
      if (profileMode != 3)
      {
        // Name rows are skipped in guest mode. A first name equal to the display name is not
        // repeated: for a display name "Ana" and a first name "Ana", only the display-name row
        // appears.
        if (!TextUtils.isEmpty(contact.getDisplayName()))
        {
          profileItems.add(new ListRow(3, R.string.profile_display_name, contact.getDisplayName()));
        }

        if (!TextUtils.isEmpty(contact.getFirstname()) && !contact.getFirstname().equals(contact.getDisplayName()))
        {
          profileItems.add(new ListRow(3, R.string.profile_first_name, contact.getFirstname()));
        }

        if (!TextUtils.isEmpty(contact.getLastname()))
        {
          profileItems.add(new ListRow(3, R.string.profile_last_name, contact.getLastname()));
        }
      }

      // Since profileMode is only ever 2 or 3, title, department and location appear only for
      // guest profiles.
      if (profileMode != 2)
      {
        // Extended contact data
        ContactDetail details = contact.getContactDetail();
        if (!TextUtils.isEmpty(details.getTitle()))
        {
          profileItems.add(new ListRow(3, R.string.profile_title, details.getTitle()));
        }
        if (!TextUtils.isEmpty(details.getDepartment()))
        {
          profileItems.add(new ListRow(3, R.string.profile_department, details.getDepartment()));
        }
        if (!TextUtils.isEmpty(details.getLocation()))
        {
          profileItems.add(new ListRow(3, R.string.profile_location, details.getLocation()));
        }
      }
      // Guest profiles without a passed guest name, on devices with SMS enabled, get the two
      // add-to-phone-contacts rows.
      if (IrisUtils.isSmsEnabled() && (profileMode != 2)
              && TextUtils.isEmpty(guestDisplayName))
      {
        profileItems.add(new ListRow(3, R.string.add_to_phone_contacts, null));
        profileItems.add(new ListRow(3, R.string.add_to_existing_contact, null));
      }

      // Contact phone numbers
      contactNumber = contactsManager.findNumberByType(contact, 2);
      if (contactNumber != null && !TextUtils.isEmpty(contactNumber.getAddress()))
      {
        profileItems.add(new ListRow(3, R.string.profile_work_phone, UriFormatter.formatUri(contactNumber.getAddress())));
      }
      contactNumber = contactsManager.findNumberByType(contact, 4);
      if (contactNumber != null && !TextUtils.isEmpty(contactNumber.getAddress()))
      {
        profileItems.add(new ListRow(3, R.string.profile_extension, contactNumber.getAddress()));
      }
      if (!IrisUtils.isUcaasMode() && !TextUtils.isEmpty(subscriberInfo.getBridgeId()) && !TextUtils.isEmpty(subscriberInfo.getRoomId()) && IrisUtils.isMyRoomVisible())
      {
        // The bridge id is resolved first statically and then through the session manager; if both
        // return it unchanged the row reads unavailable. Otherwise the row value is the result, a
        // comma, the room id and '#': a bridge resolving to "5550100" with room "42" gives
        // "5550100,42#".
        String result = XsiSessionManager.resolveBridgeId(subscriberInfo.getBridgeId());
        if(result.equalsIgnoreCase(subscriberInfo.getBridgeId()))
        {
          result = XsiSessionManager.getInstance().getBridgeId(subscriberInfo.getBridgeId());
          if(result.equalsIgnoreCase(subscriberInfo.getBridgeId()))
          {
            profileItems.add(new ListRow(3, R.string.profile_dial_in, getString(R.string.unavailable)));
          }
          else
          {
            profileItems.add(new ListRow(3, R.string.profile_dial_in, result + "," + subscriberInfo.getRoomId() + "#"));
          }
        }
        else
        {
          profileItems.add(new ListRow(3, R.string.profile_dial_in, result + "," + subscriberInfo.getRoomId() + "#"));
        }
      }
      contactNumber = contactsManager.findNumberByType(contact, 8);
      if (contactNumber != null && !TextUtils.isEmpty(contactNumber.getAddress()))
      {
        profileItems.add(new ListRow(3, R.string.profile_mobile, contactNumber.getAddress()));
      }
      contactNumber = contactsManager.findNumberByType(contact, 0);
      if (contactNumber != null && !TextUtils.isEmpty(contactNumber.getAddress()))
      {
        profileItems.add(new ListRow(3, R.string.profile_personal_phone, contactNumber.getAddress()));
      }
      contactNumber = contactsManager.findNumberByType(contact, 9);
      if (contactNumber != null && !TextUtils.isEmpty(contactNumber.getAddress()))
      {
        profileItems.add(new ListRow(3, R.string.pager_number, contactNumber.getAddress()));
      }

      // Contact email and address
      if (!TextUtils.isEmpty(contact.getEmailId()))
      {
        profileItems.add(new ListRow(3, R.string.profile_email, contact.getEmailId()));
      }

      // The address row uses the manager's single formatted string for the contact.
      String address = ContactsManager.getInstance().formatContactAddress(contact);
      if (!TextUtils.isEmpty(address))
      {
        profileItems.add(new ListRow(3, R.string.profile_address, address));
      }

      // Contact IM
      if (getActivity() != null && (IrisUtils.isFullMode()) && !TextUtils.isEmpty(contact.getResolvedImpId()) && profileMode == 2)
      {
        profileItems.add(new ListRow(3, R.string.profile_im, contact.getResolvedImpId()));
      }

      if (!IrisUtils.isLimitedMode())
      {
        if (profileMode == 2)
        {
          // Favorite
          boolean isFavorite = false;
          // Favorite status is checked by private id, then resolved IMP id, then contact id; each
          // check runs only while no earlier one has returned true.
          if (!isFavorite && !TextUtils.isEmpty(contact.getPrivateId()))
          {
            isFavorite = contactsManager.isPrivateFavorite(contact.getPrivateId());
          }
          if (!isFavorite && !TextUtils.isEmpty(contact.getResolvedImpId()))
          {
            isFavorite = contactsManager.isFavorite(contact.getResolvedImpId());
          }
          if (!isFavorite && !TextUtils.isEmpty(contact.getContactId()))
          {
            isFavorite = contactsManager.isContactFavorite(contact.getContactId());
          }

          if(isFavorite)
            profileItems.add(new ListRow(3, R.string.remove_favorite, true));
          else
            profileItems.add(new ListRow(3, R.string.add_to_favorite, false));

          // Groups
          String groupNames = new String();
          if(contact != null && !TextUtils.isEmpty(contact.getPrivateId()))
          {
            List<Group> existGroups = ContactsManager.getInstance().getGroupsForContact(contact.getPrivateId());
            if (existGroups != null && existGroups.size() > 0) {
              for (Group item : existGroups) {
                if(groupNames.length() != 0) {
                  groupNames += ", ";
                }
                groupNames += item.getGroupName();
              }
            }
          }
          profileItems.add(new ListRow(3, R.string.groups, groupNames));

          // Shared content
          if (null != contact && (!TextUtils.isEmpty(contact.getResolvedImpId()) || !TextUtils.isEmpty(contact.getUserId())) && IrisUtils.isFullMode())
          {
            if(HubManager.getInstance().isHubSettingsEnabled())
            {
              // The shared-content row needs hub settings enabled and the user's "HUB_ENABLED"
              // preference, which defaults to true.
              boolean ucOneHubEnabled = PreferenceUtil.getUserBoolean("HUB_ENABLED", true);
              if(ucOneHubEnabled)
              {
                profileItems.add(new ListRow(3, R.string.view_shared_content, true));
              }
            }
          }
        }
        else
        {
          // Guest profiles show both actions as unavailable.
          profileItems.add(new ListRow(3, R.string.groups, getString(R.string.unavailable)));
          profileItems.add(new ListRow(3, R.string.add_to_favorite, getString(R.string.unavailable)));
        }
      }
    }
    catch (Exception exception)
    {
      AppLogger.logException(TAG, exception.getMessage(), exception);
    }

    return profileItems;
  }

  @Override
  public void onClick(View view)
  {
    if (view != null)
    {
      // The integer literals 11 to 16 are the same child view ids that onItemClicked looks up for
      // each row title.
      switch (view.getId())
      {
        case R.id.toolbar_cancel:
          showEditProfileDialog();
          break;

        case 16:
          // The row's selected flag is flipped before syncing, so the list shows the new state at
          // once while setFavorite's request completes.
          if (view.getTag() != null && view.getTag() instanceof ListRow)
          {
            ListRow profileInfo = (ListRow) view.getTag();
            if (profileInfo.isSelected())
              profileInfo.setSelected(false);
            else
              profileInfo.setSelected(true);

            setFavorite(profileInfo.isSelected());
            adapter.notifyDataSetChanged();
          }
          break;

        case 15:
          ListRow tag = (ListRow) view.getTag();
          // The group dialog receives the contact in its info form; dismissing it reloads the
          // contact, so group changes show in the groups row.
          ContactGroupsDialog selectGroupFragment = new ContactGroupsDialog();
          Bundle bundle = new Bundle();
          Contact info = ContactsManager.getInstance().convertContactToInfo(contact);
          bundle.putSerializable("contact", info);
          selectGroupFragment.setArguments(bundle);
          selectGroupFragment.setDismissListener(new VoidCallback(){

            @Override
            public void onDismissed()
            {
              loadContact();
            }
          });
          BaseFragmentActivity activity = getHostActivity();
          if (activity != null)
          {
            activity.getFragmentDelegate().showDialog(selectGroupFragment, getFragmentManager(), ContactGroupsDialog.TAG);
          }
          break;

        case R.id.profile_call:
        case R.id.profile_video_call:
          // The row stored in the view's tag supplies both the title that picks the dial method
          // and the number; profile_call gives call type 1 and profile_video_call gives 2.
          ListRow profileInfo = (ListRow) view.getTag();
          int title = profileInfo.getTitleRes();
          String number = profileInfo.getValue();
          int callType;
          if (view.getId() == R.id.profile_call)
          {
            callType = 1;
          }
          else
          {
            callType = 2;
          }

          // Empty values and the localised unavailable text are both rejected with a toast, which
          // covers a dial-in row whose bridge could not be resolved.
          if (!TextUtils.isEmpty(number) && !number.equalsIgnoreCase(getString(R.string.unavailable)))
          {
            if (title == R.string.profile_dial_in)
            {
              // Dial-in rows dial the contact's room through dialContactWithUvs, not the shown
              // string.
              DialManager.getInstance().dialContactWithUvs(getActivity(), subscriberInfo, callType);
            }
            else if (title == R.string.profile_extension)
            {
              // Extension rows dial subscriberInfo's extension rather than the row value, and
              // nothing happens when it is empty.
              if (!TextUtils.isEmpty(subscriberInfo.getExtension()))
              {
                DialManager.getInstance().dialNumber(getActivity(), subscriberInfo.getExtension(), callType);
              }
            }
            else
            {
              DialManager.getInstance().dialNumber(getActivity(), number, callType);
            }
          }
          else
          {
            Toast.makeText(ContactProfileFragment.this.getActivity(), getString(R.string.number_not_available), Toast.LENGTH_LONG).show();
          }
          break;

        case 12:
          ListRow profileInfo1 = (ListRow) view.getTag();
          String im = profileInfo1.getValue();
          if (!TextUtils.isEmpty(im))
          {
            // Chats opened from the IM row get the SMS custom type whenever SMS is enabled.
            openChat(im, IrisUtils.isSmsEnabled() ? getString(R.string.sms) : null);
          }
          break;

        case 14:
          // Opens the chat with launch mode 1, addressed to the resolved IMP id or, without one,
          // to the contact's display name.
          if (TextUtils.isEmpty(contact.getResolvedImpId()))
          {
            openChatWithLaunchMode(IrisUtils.getDisplayNameForDbContact(contact), null, 1);
          }
          else
          {
            openChatWithLaunchMode(contact.getResolvedImpId(), null, 1);
          }
          break;

        case 13:
          ListRow profileInfo2 = (ListRow) view.getTag();
          String mail = profileInfo2.getValue();
          if (!TextUtils.isEmpty(mail))
          {
            IrisUtils.composeEmail(getActivity(), mail);
          }
          break;

        case 11:
          ListRow profileInfo3 = (ListRow) view.getTag();
          int title1 = profileInfo3.getTitleRes();
          String value = profileInfo3.getValue();
          if (!TextUtils.isEmpty(value))
          {
            // The address is put into a geo URI query, and the intent is limited to the maps app
            // package.
            Uri gmmIntentUri = Uri.parse("geo:0,0?q=" + value);
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
            mapIntent.setPackage("com.google.android.apps.maps");
            startActivity(mapIntent);
          }
          break;

        case R.id.shortcut_chat_layout:
          // Without a resolved IMP id the chat is addressed to the display name instead.
          if (TextUtils.isEmpty(contact.getResolvedImpId()))
          {
            openChat(IrisUtils.getDisplayNameForDbContact(contact), null);
          }
          else
            openChat(contact.getResolvedImpId(), null);
          break;

        case R.id.shortcut_call_layout:
          // When VoIP dialing is possible the voice/video context menu is shown; otherwise call
          // type 1 is placed at once.
          if (DialManager.getInstance().canDialWithVoip())
          {
            IrisUtils.openContextMenu(this, view);
          }
          else
          {
            DialManager.getInstance().dialContactInfo(getActivity(), subscriberInfo, 1);
          }
          break;

        case R.id.shortcut_callroom_layout:
            if (DialManager.getInstance().isVoipCallEnabled())
            {
              IrisUtils.openContextMenu(this, view);
            }
            else
            {
              // The user id is copied into subscriberInfo's id before dialing the room, so the
              // room dial uses the user id when there is one.
              if (!TextUtils.isEmpty(contact.getUserId()))
              {
                subscriberInfo.setId(contact.getUserId());
              }
              DialManager.getInstance().dialContactWithUvs(getActivity(), subscriberInfo, 1);
            }
          break;

        case R.id.shortcut_joinroom_layout:
          AppLogger.logDebug(TAG, "Onclick of Join Contact's Room");
          // Defaults to the built-in room. With cross-launch enabled, a vCard holding a non-empty
          // platform selection replaces both the selection and the meeting URL.
          String roomSelection = "ucone";
          String webexUrl = null;

          if (IrisUtils.isWebexCrossLaunchEnabled())
          {
            String identifier = !TextUtils.isEmpty(contact.getResolvedImpId()) ? contact.getResolvedImpId() : contact.getUserId();
            VCardBean vCardBean = ContactsManager.getInstance().getVCard(identifier);
            if (vCardBean != null && !TextUtils.isEmpty(vCardBean.getPlatformSelection()))
            {
              roomSelection = vCardBean.getPlatformSelection();
              webexUrl = vCardBean.getWebexMeetingsUrl();
            }
          }

          // The external platform needs a URL; without one only a toast is shown.
          if ("webex".equalsIgnoreCase(roomSelection))
          {
            if (!TextUtils.isEmpty(webexUrl))
            {
              IrisUtils.openUrl(webexUrl);
            }
            else
            {
              AppLogger.logDebug(TAG, "Webex url is empty");
              Toast.makeText(ContactProfileFragment.this.getActivity(), getString(R.string.room_info_not_available), Toast.LENGTH_LONG).show();
            }
          }
          else
          {
            // Join Contacts UCONE Room
            if (!TextUtils.isEmpty(contact.getResolvedImpId()))
            {
              String roomId = IrisUtils.getRoomId(contact.getUserId(), contact.getResolvedImpId());
              if (roomId != null)
              {
                if (MUCManager.getInstance().containsRoom(roomId))
                {
                  // Leave a room.
                  MUCManager.getInstance().leaveRoom(roomId, false);
                  IrisUtils.showProgress(getActivity(), "");
                }
                else
                {
                  // Join a room.
                  ((HomeScreenActivity) getActivity()).joinRoom2(roomId, contact.getResolvedImpId());
                  dismissProfile();
                }
              }
              else
              {
                // Edge case: Contact doesn't have RoomId
                AppLogger.logDebug(TAG, "RoomId is null failed to Join Room");
                Toast.makeText(ContactProfileFragment.this.getActivity(), getString(R.string.room_info_not_available), Toast.LENGTH_LONG).show();
              }
            }
          }
          break;

        case R.id.shortcut_sms_root_layout:
          // SMS goes to the type 8 number first and falls back to type 2; the boolean argument
          // differs between the two lookups. With neither number, nothing happens.
          String smsNumber = IrisUtils.getNumberOfType(contact, 8, true);
          if (TextUtils.isEmpty(smsNumber))
            smsNumber = IrisUtils.getNumberOfType(contact, 2, false);
          if (!TextUtils.isEmpty(smsNumber))
            openChat(smsNumber, getString(R.string.sms));
          break;
      }
    }
  }

  @Override
  public boolean onLongClick(View v)
  {
    // Only these three views are handled, and each of them reports handled even when nothing was
    // dialed.
    boolean handled = false;
    if (v != null)
    {
      switch (v.getId())
      {
        case R.id.profile_call:
          ListRow profileInfo = (ListRow) v.getTag();
          int title = profileInfo.getTitleRes();
          String number = profileInfo.getValue();
          if (!TextUtils.isEmpty(number) && !number.equalsIgnoreCase(getString(R.string.unavailable)))
          {
            // Long-press dialing uses type 4097; dial-in rows do nothing on long press but still
            // consume the event.
            if (title != R.string.profile_dial_in)
            {
              DialManager.getInstance().dialNumber(getActivity(), number, 4097);
            }
          }
          else
          {
            Toast.makeText(ContactProfileFragment.this.getActivity(), getString(R.string.number_not_available), Toast.LENGTH_LONG).show();
          }
          handled = true;
          break;

        case R.id.shortcut_call_layout:
          // Dials subscriberInfo's formatted number directly, bypassing the context menu that a
          // short click may open.
          DialManager.getInstance().dialNumber(getActivity(), subscriberInfo.getFormattedNumber(), 4097);
          handled = true;
          break;

        case R.id.shortcut_callroom_layout:
          if (!TextUtils.isEmpty(contact.getUserId()))
          {
            subscriberInfo.setId(contact.getUserId());
          }
          DialManager.getInstance().dialContactWithUvs(getActivity(), subscriberInfo, 4097);
          handled = true;
          break;
      }
    }
    return handled;
  }

  private void showEditProfileDialog()
  {
    // The dismiss listener is set before the dialog is shown; a cancelled dialog returns before
    // any field is compared.
    final ProfileEditDialogFragment editProfileFragment = new ProfileEditDialogFragment();
    editProfileFragment.setOnDismissListener2(new DialogInterface.OnDismissListener()
    {
      @Override
      public void onDismiss(DialogInterface dialog)
      {
        if (editProfileFragment.isCancelled())
            return;
        String displayName = editProfileFragment.getDisplayName();
        String phoneNumber = editProfileFragment.getPersonalPhone();
        boolean isChanged = false;

        // A changed display name is written to both forms of the contact, so the header and the
        // stored contact match.
        if (displayName != null && !displayName.equals(contact.getDisplayName()))
        {
          isChanged = true;

          if (subscriberInfo != null)
          {
            subscriberInfo.setDisplayName(displayName);
          }
          contact.setDisplayName(displayName);
        }

        // Check personal phone number.
        List<ContactDetail2> contactNumberList = contact.getContactNumberList();
        ContactDetail2 contactNumber = null;
        // Only the first type 0 number is compared and updated. A null number list is replaced by
        // a new empty list attached to the contact, so the add below has a list to fill.
        if (contactNumberList != null)
        {
          for (ContactDetail2 number : contactNumberList)
          {
            if (number.getType().intValue() == 0)
            {
              contactNumber = number;

              // phoneNumber is dereferenced here without a null check.
              if (!phoneNumber.equalsIgnoreCase(contactNumber.getAddress()))
              {
                isChanged = true;
                contactNumber.setAddress(phoneNumber);
              }
              break;
            }
          }
        }
        else
        {
          contactNumberList = new ArrayList<ContactDetail2>();
          contact.setContactNumberList(contactNumberList);
        }

        // With no existing type 0 number a new one is always added and the contact marked changed,
        // even if the entered phone number is empty.
        if (contactNumber == null)
        {
          isChanged = true;

          ContactDetail2 newContactNumber = new ContactDetail2();
          newContactNumber.setType(0);
          newContactNumber.setContactId(contact.getContactId());
          newContactNumber.setAddress(phoneNumber);
          contactNumberList.add(newContactNumber);
        }

        if (isChanged)
        {
          Analytics.getInstance().trackContactEdited();
          IrisUtils.showProgress(getActivity(), "");

          // Update contact Id.
          String tempContactId = contactId;

          if (TextUtils.isEmpty(tempContactId) && contact != null)
          {
            contactId = contact.getContactId();
          }

          // A contact not yet in storage is uploaded with a contacts XML built from a one-element
          // list; a stored one takes its private id and is uploaded without XML. Both report back
          // to onResult, which rebuilds the rows and hides the progress shown above.
          org.belrito.iris.datamodel.db.Contact tempContact = ContactsManager.getInstance().getContactByJid(contactId);
          if (tempContact == null)
          {
            ArrayList<org.belrito.iris.datamodel.db.Contact> contacts = new ArrayList<org.belrito.iris.datamodel.db.Contact>();
            contacts.add(contact);

            String contactXML = ContactsManager.getInstance().buildContactsXml(contacts);
            ContactsManager.getInstance().uploadContactStorage(ContactProfileFragment.this.contact, phoneNumber, contactXML, ContactProfileFragment.this);
          }
          else
          {
            ContactProfileFragment.this.contact.setPrivateId(tempContact.getPrivateId());
            ContactsManager.getInstance().uploadContactStorage(ContactProfileFragment.this.contact, phoneNumber, null, ContactProfileFragment.this);
          }

        }
      }
    });

    // The edit dialog is prefilled with the display name and the personal number, or an empty
    // string when there is none.
    if (contact != null)
    {
      Bundle bundle = new Bundle();
      bundle.putString("displayName", contact.getDisplayName());

      ContactDetail2 contactNumber = ContactsManager.getInstance().findNumberByType(contact, 0);
      bundle.putString("personalPhoneNumber", contactNumber != null && contactNumber.getAddress() != null ? contactNumber.getAddress() : "");
      editProfileFragment.setArguments(bundle);
    }

    BaseFragmentActivity activity = getHostActivity();
    if (activity != null)
    {
      // Shown through the child fragment manager, unlike the group dialog, which uses
      // getFragmentManager.
      activity.getFragmentDelegate().showDialog(editProfileFragment, getChildFragmentManager(), ProfileEditDialogFragment.TAG);
    }
  }

  /**
   * Opens chat for the given recipient with the given launch mode.
   * @param impId the recipient.
   * @param customType custom type (ie: SMS)
   * @param launchMode the launch mode
   */
  private void openChatWithLaunchMode(String impId, String customType, int launchMode)
  {
    // The window id is resolved before the profile closes and the message screen opens; the same
    // order as openChat, with the launch mode passed through.
    MessageBean messageBean = createMessage(impId, customType);

    // Resolve window id.
    MessageHistoryManager.getInstance().resolveWindowId(messageBean);
    dismissProfile();
    ((HomeScreenActivity) getActivity()).openMessageWithLaunchMode(messageBean, launchMode);
  }

  /**
   * Opens chat for the given recipient.
   * @param impId the recipient.
   * @param customType custom type (ie: SMS)
   */
  private void openChat(String impId, String customType)
  {
    MessageBean messageBean = createMessage(impId, customType);

    // Resolve window id.
    MessageHistoryManager.getInstance().resolveWindowId(messageBean);
    dismissProfile();
    ((HomeScreenActivity) getActivity()).openMessage(messageBean);
  }

  /**
   * Creates a message bean for the given recipient.
   * @param impId the recipient
   * @param customType the custom type (ie: sms)
   * @return the message bean
   */
  private MessageBean createMessage(String impId, String customType)
  {
    // An empty outgoing message is used only to address the chat: the type is the custom type, or
    // "chat" when that is empty, while the custom type is stored as passed, null included.
    MessageBean messageBean = new MessageBean();
    messageBean.setBody("");
    messageBean.setFrom(HttpManager.getInstance().getCurrentJid());
    messageBean.setTo(impId);
    if (!TextUtils.isEmpty(customType))
    {
      messageBean.setType(customType);
    }
    else
    {
      messageBean.setType("chat");
    }

    messageBean.setCustomType(customType);
    messageBean.setLang(IrisUtils.getLanguageCode());
    messageBean.setCreatedTs(System.currentTimeMillis());
    messageBean.setIsSender(true);

    return messageBean;
  }

  @Override
  public void onResponse(Call<PresenceInfoResponse> call, Response<PresenceInfoResponse> response)
  {
    // Only the first user in the response is used; a missing body or an empty user list shows
    // offline.
    PresenceInfoResponse presenceInfoResponse = response.body();

    if(presenceInfoResponse != null && presenceInfoResponse.getUsers() != null &&  presenceInfoResponse.getUsers().size() > 0)
    {
      presence = (PresenceBean) presenceInfoResponse.getUsers().get(0);
      applyPresence();
    } else
    {
      setOfflinePresence();
    }
  }

  private void applyPresence()
  {
    // The rebuild is posted to the UI thread because this callback may not arrive on it.
    if (presence != null)
    {
      runOnUi(new Runnable()
      {
        @Override
        public void run()
        {
          buildProfileItems();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
      });
    }
    else
    {
      setOfflinePresence();
    }
  }

  @Override
  public void onFailure(Call<PresenceInfoResponse> call, Throwable t)
  {
    // A failed presence request shows the contact as offline.
    setOfflinePresence();
  }

  private void setOfflinePresence()
  {
    runOnUi(new Runnable(){
      @Override
      public void run()
      {
        // The offline bean is created inside the UI runnable, so presence is replaced on the same
        // thread that rebuilds the rows.
        String offlineLabel = PresenceManager.getInstance().getPresenceLabel(PresenceBean.PresenceState.PRESENCE_OFFLINE);
        presence = new PresenceBean(offlineLabel);
        buildProfileItems();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }});
  }

  private void setFavorite(boolean isSelected)
  {
    // The progress shown here is hidden in onResult for the statuses it handles; the analytics
    // event matches the new state.
    IrisUtils.showProgress(getActivity(), "");

    if (isSelected)
      Analytics.getInstance().trackFavoriteAdded();
    else
      Analytics.getInstance().trackFavoriteRemoved();

    // subscriberInfo is sent as the contact to sync, and this fragment receives the status through
    // onResult.
    ContactsManager.getInstance().syncFavorite(subscriberInfo, isSelected, this);
  }

  @Override
  public void onDestroy()
  {
    // A running load is cancelled with interruption and the progress it showed is hidden here,
    // because a cancelled task never reaches onPostExecute.
    if (contactLoadTask != null && !contactLoadTask.isCancelled())
    {
      IrisUtils.hideProgress();
      contactLoadTask.cancel(true);
    }
    // Cleared so a reused instance does not apply a stale guest name.
    guestDisplayName = null;
    super.onDestroy();
  }

  /**
   * Receives update notifications from MessageHistoryManager while the fragment is started and
   * refreshes the list for vCard, room-list and contact updates.
   */
  class ProfileObserver extends ContentObserver
  {
    public ProfileObserver(Handler handler)
    {
      super(handler);
    }

    @Override
    public void onChange(final boolean selfChange, final Uri uri)
    {
      try
      {
        super.onChange(selfChange, uri);
        Activity activity = getActivity();
        if (activity != null)
        {
          // vCard updates must match exactly, room-list updates match ignoring case, and contact
          // updates only need to contain their marker, so suffixed contact URIs also match.
          if (uri.toString().equals(ContactProfileFragment.this.getString(R.string.vcardupdate)) ||
              uri.toString().equalsIgnoreCase(ContactProfileFragment.this.getString(R.string.mucroomlistupdate)) ||
              uri.toString().contains(ContactProfileFragment.this.getString(R.string.contactsupdate)))
          {

            if (uri.toString().contains(ContactProfileFragment.this.getString(R.string.contactsupdate)) && contact != null)
            {
              // The contact is looked up again by resolved IMP id or user id, then by contact id.
              // Both forms are replaced only when a stored copy is found; otherwise the list is
              // just redrawn.
              org.belrito.iris.datamodel.db.Contact lookupContact = ContactsManager.getInstance().getContact(!TextUtils.isEmpty(contact.getResolvedImpId()) ? contact.getResolvedImpId() : contact.getUserId());
              if (lookupContact == null)
              {
                lookupContact = ContactsManager.getInstance().getContact(contact.getContactId());
              }

              if (lookupContact != null)
              {
                contact = lookupContact;
                subscriberInfo = ContactsManager.getInstance().convertContactToInfo(contact);
                buildProfileItems();
              }
            }
            // Any matching update hides progress, which ends the wait started by a room leave or
            // an edit.
            IrisUtils.hideProgress();
            adapter.notifyDataSetChanged();
          }
        }
      }
      catch (Exception exception)
      {
        // Any exception, including a null URI, is logged, so the observer never throws into its
        // dispatcher.
        AppLogger.logException(TAG, exception.getMessage(), exception);
      }
    }
  }

  @Override
  public void onResult(int status)
  {
    // Only statuses 200, 300 and 400 rebuild the rows and hide progress; any other status leaves
    // the progress shown.
    if (status == 200 || status == 300 || status == 400)
    {
      runOnUi(new Runnable() {
        @Override
        public void run()
        {
          // On tablets a 200 status also refreshes the message list and message details fragments,
          // when they exist.
          if (getResources().getBoolean(R.bool.isTablet) && status == 200)
          {
            // Reload tablet list.
            MessagesFragment messagesFragment = (MessagesFragment) getActivity().getSupportFragmentManager().findFragmentByTag(MessagesFragment.TAG);
            if (messagesFragment != null)
            {
              messagesFragment.notifyDataChanged();
            }

            // Reload tablet message details.
            MessageDetailsFragment messageDetailsFragment = (MessageDetailsFragment) getActivity().getSupportFragmentManager().findFragmentByTag(MessageDetailsFragment.LOG_TAG);
            if (messageDetailsFragment != null)
            {
              messageDetailsFragment.reloadMessage();
            }
          }

          buildProfileItems();
          IrisUtils.hideProgress();
          adapter.notifyDataSetChanged();
        }
      });
    }
  }


  /**
   * Returns true unless the arguments carry "contentView" set to true; with no arguments at all
   * the fragment runs in dialog mode.
   */
  private boolean isDialogMode()
  {
    boolean result = false;
    Bundle args = getArguments();
    boolean contentView = false;
    if (args != null)
    {
      contentView = args.getBoolean("contentView", false);
    }
    return !contentView ? true : result;
  }

  private void dismissProfile() {

    // Inside the contact detail dialog the whole dialog is dismissed; otherwise this fragment is
    // popped from the home screen stack.
    if (getParentFragment() instanceof ContactDetailDialogFragment) {
      ((ContactDetailDialogFragment) getParentFragment()).dismiss();
    }
    else {
      ((HomeScreenActivity) getActivity()).popFragment(false);
    }
  }
}
