/*
 * Shows the members of one group as a list with a presence status for each, and lets the user add
 * or remove members or start a chat or broadcast with them. Data arrives either through setGroup,
 * which turns the group's member records into contacts, or through setContacts, which switches the
 * fragment into a participant mode with no menu actions. Both fill the shared contacts and
 * presences lists that the ContactAdapter reads. Presence entries start as pending placeholders
 * and are then replaced by PresenceManager results and later by the network callbacks. Removing a
 * member syncs the list through ContactsManager; a finished sync, a dismissed add dialog or a
 * content change reloads the group through loadGroup, whose result comes back to onItemsLoaded and
 * re-enters setGroup.
 */
package org.belrito.iris.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.belrito.android.log.AppLogger;
import com.belrito.android.umslibrary.model.PresenceBean;
import com.belrito.android.umslibrary.response.PresenceInfoResponse;
import com.ikusicloud.SmartParrot.R;
import com.malinskiy.superrecyclerview.SuperRecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.belrito.iris.activity.BaseFragmentActivity;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapter.ContactAdapter;
import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.callback.ListCallback;
import org.belrito.iris.callback.VoidCallback;
import org.belrito.iris.core.ContactsManager;
import org.belrito.iris.core.NetworkStatus;
import org.belrito.iris.core.PresenceManager;
import org.belrito.iris.customviews.ListDividerDecoration;
import org.belrito.iris.datamodel.db.Contact;
import org.belrito.iris.datamodel.db.Group;
import org.belrito.iris.datamodel.db.GroupMember;
import org.belrito.iris.http.ResultCallback2;
import org.belrito.iris.util.ContactComparator;
import org.belrito.iris.util.IrisUtils;
import org.belrito.iris.util.ItemClickSupport;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GroupMembersFragment extends ToolbarFragment implements DialogInterface.OnDismissListener,
        SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, ResultCallback2, ListCallback<Group>,
        VoidCallback, ItemClickSupport.ItemClickListener, Callback<PresenceInfoResponse> {

    public static final String TAG = GroupMembersFragment.class.getSimpleName();
    private View rootView;
    private SuperRecyclerView membersList;
    /**
     * Becomes true once setContacts runs and is never reset here; it switches the title, the
     * adapter's participant mode and the menu options, and makes onPrepareOptionsMenu skip all
     * item changes.
     */
    private boolean loaded;
    /**
     * Copied from the group in setGroup; saveGroup, onDismiss, onResult and the observer all use
     * it to sync or reload that same group.
     */
    private String groupId;
    private ContactAdapter adapter;
    private View emptyView;
    private GroupChangeObserver observer;
    private Group group;
    private List<GroupMember> members;
    private Toolbar toolbar;
    private ListDividerDecoration divider;
    /**
     * The adapter is handed this same list object, so its contents are changed in place with clear
     * and addAll rather than replaced, followed by refreshItems.
     */
    private List<Contact> contacts = new ArrayList<>();
    /**
     * Also shared with the adapter; holds one entry per contact ID, first as pending placeholders
     * and later as fetched or returned presence data.
     */
    private ArrayList<PresenceBean> presences = new ArrayList<>();


    @Override
    public void onCreate( Bundle savedInstanceState) {
        super.onCreate( savedInstanceState );
        // Only phones use the activity options menu; on tablets the toolbar menu is prepared
        // directly through setupToolbar and refreshOptionsMenu.
        setHasOptionsMenu( !getResources().getBoolean( R.bool.isTablet ));
    }

    @Override
    public View onCreateView( LayoutInflater inflater,  ViewGroup container,  Bundle savedInstanceState) {
        rootView = inflater.inflate( R.layout.fragment_group_members, null, false );
        Analytics.getInstance().trackScreen( "Group Members" );
        return rootView;
    }

    @Override
    public void onViewCreated( View view,  Bundle savedInstanceState) {
        super.onViewCreated( view, savedInstanceState );
        initViews( view );
        initBehavior();
        initData();
        initListeners();
    }

    public void initViews( View root ) {
        initToolbar();
        emptyView = root.findViewById( R.id.nothingView );
        IrisUtils.tintImageView( ( ImageView ) root.findViewById( R.id.groups_big ), R.color.ControlBackground );
        membersList = ( SuperRecyclerView ) root.findViewById( R.id.group_members_list );
        // When already in participant mode, any refresh spinner is turned off as the view is
        // rebuilt.
        if( loaded ) {
            membersList.setRefreshing( false );
        }
        // The divider is created once and reused if the view is created again for the same
        // fragment instance.
        if( divider == null ) {
            divider = new ListDividerDecoration( getContext(), R.drawable.list_divider );
        }
        // The fragment is passed as the adapter's click listener, so swipeDelete clicks on rows
        // arrive in onClick.
        adapter = new ContactAdapter( getActivity(), contacts, presences, this );
        adapter.setHasStableIds( true );
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager( getAppContext() );
        membersList.setLayoutManager( mLayoutManager );
        membersList.addItemDecoration( divider );
        membersList.setRefreshListener( this );
        adapter.setParticipantMode( loaded );
        membersList.setAdapter( adapter );
        ItemClickSupport itemClickSupport = ItemClickSupport.addTo( membersList.getRecyclerView() );
        itemClickSupport.setOnItemClickListener( this );
        String title;
        if( group != null && ! TextUtils.isEmpty( group.getName() )) {
            title = group.getName();
        } else {
            title = getString( R.string.groups );
        }
        // Participant mode replaces any group name with the fixed participant title.
        if( loaded ) {
            title = getString( R.string.participant );
        }
        setHeader( title, null, null, null, null );
        // The handler is created here on the UI thread, so observer callbacks run there;
        // registration is paired with the unregister in onDestroy.
        observer = new GroupChangeObserver( new Handler() );
        ContactsManager.getInstance().registerObserver( observer );
        // Because && binds tighter than ||, the empty view is hidden when loaded is set (contacts
        // is never null) or when the group has at least one member; when not loaded, group must
        // already be set because its members are read.
        if( loaded && contacts != null || group.getGroupMembers() != null &&
                group.getGroupMembers().size() > 0 ) {
            emptyView.setVisibility( View.GONE );
        } else {
            emptyView.setVisibility( View.VISIBLE );
        }
    }

    private void initToolbar() {
        toolbar = getToolbar();
    }

    public void initBehavior() {

    }

    public void initData() {

    }

    public void initListeners() {

    }

    /**
     * The add-member enabled state and the chat and broadcast visibility depend on the network, so
     * a connectivity change re-runs menu preparation.
     */
    @Override
    public void setOnline( boolean online ) {
        refreshOptionsMenu();
    }

    /**
     * A null list only sets participant mode; otherwise the list is copied, sorted with
     * ContactComparator, pushed to the adapter, and presence lookups start.
     */
    public void setContacts(ArrayList<Contact> contactList) {
        loaded = true;
        if( contactList != null ) {
            if( emptyView != null ) {

                emptyView.setVisibility( View.GONE );
            }
            contacts.clear();
            if( contactList != null ) {
                contacts.addAll( contactList );
            }
            if( contacts.size() > 0 ) {
                Collections.sort( contacts, new ContactComparator() );
            }
            if( adapter != null ) {
                adapter.refreshItems();
            }
            if( contacts.size() > 0 ) {
                // Each contact contributes its resolved IMP ID and a placeholder bean with the
                // pending label, so rows can show a pending state until real presence arrives.
                List<String> jids = new ArrayList<>();
                for( Contact contact : contacts ) {
                    jids.add( contact.getResolvedImpId() );
                    PresenceManager.getInstance();
                    String statusText = PresenceManager.getPresenceLabel(PresenceBean.PresenceState.PRESENCE_PENDING);
                    PresenceBean presenceBean = new PresenceBean( statusText );
                    presenceBean.setJid( contact.getResolvedImpId() );
                    presences.add( presenceBean );
                }
                // With presence enabled, the list returned by fetchPresences replaces the
                // placeholders; the fragment is passed as the Retrofit callback, so onResponse or
                // onFailure later replace it again.
                if (IrisUtils.isPresenceEnabled()) {
                    List<PresenceBean> presenceBeanList = PresenceManager.getInstance().fetchPresences(jids, this);
                    presences.clear();
                    presences.addAll( presenceBeanList );
                }
            }
            refreshOptionsMenu();
        }
    }

    /**
     * Does nothing while detached; on tablets the toolbar menu is prepared directly, while on
     * phones the invalidation makes the system call onPrepareOptionsMenu.
     */
    private void refreshOptionsMenu() {
        if( getActivity() != null ) {
            if( getResources().getBoolean( R.bool.isTablet )) {
                onPrepareOptionsMenu( toolbar.getMenu() );
            } else {
                getActivity().invalidateOptionsMenu();
            }
        }
    }

    /**
     * The group must not be null. Members without a contact are skipped: with three members where
     * one has no contact, two contacts are listed and two presence IDs are requested. A group with
     * no members clears the list and shows the empty view.
     */
    public void setGroup( Group group ) {
        groupId = group.getGroupId();
        this.group = group;
        if( group.getGroupMembers() != null && group.getGroupMembers().size() > 0 ) {
            if( emptyView != null ) {
                emptyView.setVisibility( View.GONE );
            }
            members = group.getGroupMembers();
            contacts.clear();
            for( GroupMember member : members ) {
                Contact contact = member.getContact();
                if( contact != null ) {
                    contacts.add( contact );
                }
            }
            if( contacts.size() > 0 ) {
                Collections.sort( contacts, new ContactComparator() );
            }
            if( adapter != null ) {
                adapter.refreshItems();
            }
            if( contacts.size() > 0 ) {
                // Old presence entries are dropped before new placeholders are built, so the list
                // matches the new contacts one-to-one.
                presences.clear();
                List<String> jids = new ArrayList<>();
                for( Contact contact : contacts ) {
                    jids.add(contact.getResolvedImpId());
                    PresenceManager.getInstance();
                    String statusText = PresenceManager.getPresenceLabel(PresenceBean.PresenceState.PRESENCE_PENDING);
                    PresenceBean presenceBean = new PresenceBean( statusText );
                    presenceBean.setJid( contact.getResolvedImpId() );
                    presences.add( presenceBean );
                }
                if (IrisUtils.isPresenceEnabled()) {
                    List<PresenceBean> presenceBeanList = PresenceManager.getInstance().fetchPresences(jids, this);
                    presences.clear();
                    presences.addAll( presenceBeanList );
                }
            }
        } else {
            contacts.clear();
            if( adapter != null ) {
                adapter.refreshItems();
            }
            if( emptyView != null ) {
                emptyView.setVisibility( View.VISIBLE );
            }
        }
        refreshOptionsMenu();
    }

    @Override
    public int[] getMenuOptionIds() {
        // Participant mode exposes no actions; otherwise the broadcast and add-member actions are
        // offered.
        return loaded ? new int[]{} : new int[]{ R.id.action_mark, R.id.action_user };
    }

    @Override
    public void onPrepareOptionsMenu( Menu menu ) {
        super.onPrepareOptionsMenu( menu );
        // The items looked up here come from main_menu, which setupToolbar inflates; in
        // participant mode the menu is left untouched.
        if( !loaded )  {
            MenuItem addMemberItem = menu.findItem( R.id.action_user );
            MenuItem broadcastItem = menu.findItem( R.id.action_mark );
            MenuItem chatItem = menu.findItem( R.id.action_settings );
            addMemberItem.setIcon( R.drawable.action_menu_add_member );
            IrisUtils.tintDrawable( addMemberItem.getIcon(), R.color.ContentBackground );
            addMemberItem.setVisible( true );
            android.support.v4.view.MenuItemCompat.setContentDescription( addMemberItem, getString( R.string.add_to_groups ));
            // When offline, add member stays visible but is disabled and its icon is dimmed from
            // full alpha 255 to 130.
            if (NetworkStatus.getInstance().isNetworkAvailable( getActivity() )) {
                addMemberItem.setEnabled( true );
                addMemberItem.getIcon().setAlpha( 255 );
            } else {
                addMemberItem.setEnabled( false );
                addMemberItem.getIcon().setAlpha( 130 );
            }
            // Chat and broadcast appear only with at least one contact and a network connection;
            // broadcast is also hidden when the disableBroadcast resource is true.
            if( contacts != null && contacts.size() > 0 &&
                    NetworkStatus.getInstance().isNetworkAvailable( getActivity() )) {
                chatItem.setVisible( true );
                if( getResources().getBoolean( R.bool.disableBroadcast )) {
                    broadcastItem.setVisible( false );
                } else {
                    broadcastItem.setVisible( true );
                    broadcastItem.setTitle( R.string.new_broadcast );
                }
                chatItem.setVisible( true );
                chatItem.setTitle( R.string.new_chat );
            } else {
                chatItem.setVisible( false );
                broadcastItem.setVisible( false );
            }
        }
    }

    @Override
    protected void setupToolbar(Toolbar toolbar, BaseDialogFragment getBaseFragment, Toolbar.OnMenuItemClickListener handler) {
        // The menu is inflated and prepared at once, so item visibility matches the current
        // contacts and network state from the start.
        getBaseFragment.inflateToolbarMenu( toolbar, R.menu.main_menu, handler );
        onPrepareOptionsMenu( toolbar.getMenu() );
        getBaseFragment.setToolbarNavigation( toolbar, R.drawable.action_top_nav_close_icon, ( View.OnClickListener ) null );
    }

    @Override
    protected boolean handleMenuItem( MenuItem item ) {
        return onOptionsItemSelected( item );
    }

    @Override
    protected void setNavigation( boolean close,  int icon,  View.OnClickListener listener ) {
        ( ( HomeScreenActivity ) getActivity() ).configureHomeButton( close, listener, icon );
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        boolean result;
        switch( item.getItemId() ) {
            case R.id.action_settings:
                // A chat opens only when the member count is within the configured limit: with a
                // limit of 10, 11 contacts show the limit dialog, while 10 open the chat.
                if( contacts != null && contacts.size() > getMaxGroupSize() ){
                    ( ( BaseFragmentActivity ) getActivity() ).createDialog(getString(R.string.max_limit_group_title),
                            String.format(getString(R.string.max_limit_group_body), String.valueOf(getMaxGroupSize())));
                } else {
                    ( ( HomeScreenActivity ) getActivity() ).openNewChat( false, contacts, 2 );
                }
                result = true;
                break;
            case R.id.action_mark:
                ( ( HomeScreenActivity ) getActivity() ).openNewChat( false, contacts, 4 );
                result = true;
                break;
            case R.id.action_user:
                // The dialog reports its dismissal to onDismiss, which reloads the group so newly
                // added members appear.
                AddToGroupDialog addToGroupFragment = new AddToGroupDialog();
                addToGroupFragment.setGroup( group );
                addToGroupFragment.setOnDismissListener3( this );
                BaseFragmentActivity activity = getHostActivity();
                if( activity != null ) {
                    activity.getFragmentDelegate().showDialog( addToGroupFragment, AddToGroupDialog.TAG );
                }
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected( item );
                break;
        }
        return result;
    }

    @Override
    public void onDismiss( DialogInterface dialog ) {
        // The reload result arrives in onItemsLoaded, which feeds setGroup.
        ContactsManager.getInstance().loadGroup( groupId, ( ListCallback ) this );
    }

    @Override
    public void onClick( View v ) {
        switch(  v.getId() ) {
            case R.id.swipeDelete:
                // The row view carries its contact as a tag; it is removed only if it has an IMP
                // ID or a private ID, and the remaining list is then sent as the group's new
                // membership.
                Contact contact = ( Contact ) v.getTag();
                if( contact != null && ( ! TextUtils.isEmpty( contact.getResolvedImpId() ) ||
                        ! TextUtils.isEmpty( contact.getPrivateId() ))) {
                    contacts.remove( contact );
                    Analytics.getInstance().trackGroupRemoved();
                    saveGroup();
                }
                break;
        }
    }

    @Override
    public void onResponse( Call<PresenceInfoResponse> call, Response<PresenceInfoResponse> response) {
        presences.clear();
        PresenceInfoResponse presenceInfoResponse = response.body();
        if( presenceInfoResponse != null && presenceInfoResponse.getUsers() != null &&
                presenceInfoResponse.getUsers().size() > 0 ) {
            presences.addAll( presenceInfoResponse.getUsers() );
        }
        runOnUi(new Runnable() {
            @Override
            public void run() {
                adapter.refreshItems();
            }
        });
    }

    @Override
    public void onFailure(Call<PresenceInfoResponse> call, Throwable t) {
        // On failure, both placeholders and earlier results are dropped, so rows show no presence
        // data.
        presences.clear();
        runOnUi(new Runnable() {
            @Override
            public void run() {
                adapter.refreshItems();
            }
        });
    }

    @Override
    public void onItemsLoaded( final List<Group> results ) {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                if( results != null && results.size() > 0 && results.get( 0 ) != null ) {
                    setGroup( results.get( 0 ));
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the group reloads that the observer registered in initViews would otherwise
        // trigger.
        ContactsManager.getInstance().unregisterObserver( observer );
    }

    /**
     * Repeats the placeholder-then-fetch presence sequence for the current contacts, and refreshes
     * the adapter even when there are no contacts.
     */
    public void refreshPresence() {
        AppLogger.logDebug(TAG, "SyncIssue::getContactStorage in the GroupMembersFragment");
        if( contacts.size() > 0 ) {
            List<String> jids = new ArrayList<>();
            for( Contact contact : contacts ) {
                jids.add( contact.getResolvedImpId() );
                PresenceManager.getInstance();
                String statusText = PresenceManager.getPresenceLabel(PresenceBean.PresenceState.PRESENCE_PENDING);
                PresenceBean presenceBean = new PresenceBean( statusText );
                presenceBean.setJid( contact.getResolvedImpId() );
                presences.add( presenceBean );
            }
            if (IrisUtils.isPresenceEnabled()) {
                List<PresenceBean> presenceBeanList = PresenceManager.getInstance().fetchPresences(jids, this);
                presences.clear();
                presences.addAll( presenceBeanList );
            }
        }
        if( adapter != null ) {
            adapter.refreshItems();
        }
    }

    @Override
    public void onItemClick( RecyclerView parent,  int position, View v ) {
        // Details open only for contacts with a non-empty contact ID, which is passed under the
        // key "contactId".
        Contact contact = ( Contact ) adapter.getItem( position );
        if( contact != null && ! TextUtils.isEmpty( contact.getContactId())) {
            Bundle bundle = new Bundle();
            bundle.putString( "contactId", contact.getContactId() );
            ( ( HomeScreenActivity ) getHostActivity()).showContactDetails( bundle );
        }
    }

    @Override
    public void onRefresh() {}

    @Override
    public void onDismissed() {
    }

    private void saveGroup() {
        // The progress indicator opened here is hidden in onResult once the sync reports a handled
        // status.
        IrisUtils.showProgress( getActivity(), "" );
        ContactsManager.getInstance().syncGroupMembers( groupId, contacts, this );
    }

    @Override
    public void onResult( int status ) {
        // Reload the group once the member sync has finished
        if( status == 200 || status == 300 || status == 400 ) {
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    IrisUtils.hideProgress();
                    ContactsManager.getInstance().loadGroup( groupId, ( ListCallback ) GroupMembersFragment.this );
                }
            });
        }
    }

    private int getMaxGroupSize() {
        // Reads the limit from an integer resource through the activity, so it needs the fragment
        // to be attached.
        return getActivity().getResources().getInteger(R.integer.max_limit__group_messaging );
    }

    /**
     * Receives content-change notifications from ContactsManager; the two-argument form reloads
     * the group, while the one-argument form only calls the superclass.
     */
    class GroupChangeObserver extends ContentObserver {

        public GroupChangeObserver( Handler handler ) {
            super( handler );
        }

        @Override
        public void onChange( boolean selfChange ) {
            super.onChange( selfChange );
        }

        @Override
        public void onChange( boolean selfChange,  Uri uri ) {
            super.onChange( selfChange, uri );
            Activity activity = getActivity();
            // A detached fragment skips the reload, since its callback would update views that are
            // gone.
            if( activity != null ) {
                ContactsManager.getInstance().loadGroup( groupId, ( ListCallback ) GroupMembersFragment.this );
            }
        }
    }
}
