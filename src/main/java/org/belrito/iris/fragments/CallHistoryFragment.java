/*
 * Shows the user's call log entries in a pull-to-refresh list and, when an entry is tapped, opens
 * the details of the matching contact. onRefresh asks CallHistoryManager for logs without waiting
 * for a result. CallLogObserver then reacts to "calllogs_update" by saving the logs and to
 * "calllogs_update/write" by forcing loader 2001 to load again. onLoadFinished copies the loader's
 * result into callLogs, the list the adapter reads. A tap first checks the local contacts
 * database, then runs a directory search on a worker thread, falling back to the contact cache and
 * finally to an "unavailable" placeholder. Deleting all history runs in an AsyncTask, a swipe
 * deletes one entry on a plain thread, and onStop/onStart refetch the logs once the screen
 * returns.
 */
package org.belrito.iris.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.database.ContentObserver;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.view.ContextThemeWrapper;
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

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.notifications.CallNotificationManager;
import com.belrito.android.log.AppLogger;
import com.belrito.android.umslibrary.model.DeploymentModel;
import com.belrito.android.xsilibrary.core.CallLogEntry;
import com.belrito.android.xsilibrary.core.DirectoryType;
import com.belrito.android.xsilibrary.core.ServiceError;
import com.belrito.android.xsilibrary.contact.Contact;
import com.belrito.android.xsilibrary.contact.ContactCallback;
import com.belrito.android.xsilibrary.exception.MissingCredentialsException;
import com.belrito.android.xsilibrary.exception.UnauthorizedXsiException;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.android.xsilibrary.exception.XsiRequestException;
import com.ikusicloud.SmartParrot.R;
import com.malinskiy.superrecyclerview.SuperRecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapter.CallHistoryAdapter;
import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.core.CallHistoryManager;
import org.belrito.iris.core.CallSettingsManager;
import org.belrito.iris.core.ContactCache;
import org.belrito.iris.core.ContactCache.CacheEntry;
import org.belrito.iris.core.ContactsManager;
import org.belrito.iris.core.NetworkStatus;
import org.belrito.iris.core.SystemNotificationManager;
import org.belrito.iris.core.XsiSessionManager;
import org.belrito.iris.customviews.ListDividerDecoration;
import org.belrito.iris.datamodel.Notification2;
import org.belrito.iris.datamodel.PhoneNumbers;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.loader.CallLogLoader;
import org.belrito.iris.util.ItemClickSupport;
import org.belrito.iris.util.IrisUtils;

/**
 *
 * CallHistoryFragment displays the list of call logs
 * in a list. Displays Call details on selection of a
 * list item.
 *
 */
public class CallHistoryFragment extends ToolbarFragment implements
        LoaderManager.LoaderCallbacks<List<CallLogEntry>>, SwipeRefreshLayout.OnRefreshListener, View.OnClickListener,
        ContactCallback, ItemClickSupport.OnItemClickListener {
    /**
     * Log tag for every AppLogger call here; it has the same value as the key used to register and
     * unregister the contacts observer.
     */
    public static final String TAG = CallHistoryFragment.class.getSimpleName();

    // Toolbar
    private Toolbar toolbar;

    // Adapter item selected position
    private int selectedPosition = -1;

    // views
    private SuperRecyclerView callList;

    /**
     * Root view inflated in onCreateView; setupRecyclerView looks the list up inside this view
     * rather than the view passed to onViewCreated.
     */
    private View callHistoryView;
    /**
     * Empty-state placeholder, shown whenever callLogs is empty; setupRecyclerView and
     * refreshAdapter both toggle it.
     */
    private View nothingView;
    /**
     * Created lazily once per fragment instance and added to the list each time setupRecyclerView
     * runs.
     */
    private ListDividerDecoration divider;

    // Call History operations
    private ArrayList<CallLogEntry> callLogs = new ArrayList<CallLogEntry>();
    /**
     * Built over the callLogs list itself, so the visible rows change by clearing or refilling
     * callLogs in place and then calling refreshAdapter.
     */
    private CallHistoryAdapter adapter;
    /**
     * Entry last tapped or restored by onLoadFinished; the directory callbacks and onError read it
     * later to build the details bundle, so it must still be set when they run.
     */
    private CallLogEntry selectedCallLog;

    /**
     * Created and registered with CallSettingsManager only while it is null in initViews, and
     * unregistered in onDestroy, so it outlives view recreation.
     */
    private CallLogObserver callLogObserver;
    /**
     * Registered with the database manager in onCreateView and unregistered in onDestroyView,
     * except while the activity is signing out.
     */
    private org.belrito.iris.fragments.CallHistoryFragment.ContactsObserver contactsObserver;

    /**
     * Passed to both ContentObservers as their dispatch Handler; it is bound to the thread that
     * constructs the fragment.
     */
    private Handler handler = new Handler();
    /**
     * Set in onStop and cleared in onStart, so the logs are fetched again exactly once each time
     * the screen comes back after being stopped.
     */
    private boolean needsReload;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The options menu is enabled only when shouldShowDetails is true, which needs the host
        // HomeScreenActivity to be attached already at onCreate.
        setHasOptionsMenu(shouldShowDetails());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The inflater is cloned with a themed context so the layout is styled with
        // CallHistoryTheme without changing the activity's theme.
        ContextThemeWrapper contextWrapper = new ContextThemeWrapper(inflater.getContext(), R.style.CallHistoryTheme);
        LayoutInflater localInflater = inflater.cloneInContext(contextWrapper);
        callHistoryView = localInflater.inflate(R.layout.fragment_calls, null, false);

        Analytics.getInstance().trackScreen("Call History");

        // Inner-class instance bound to this fragment, so its onChange can reach adapter and
        // getActivity.
        contactsObserver = this.new ContactsObserver(handler);

        IrisApp app = (IrisApp) getAppContext();
        // The key passed here is the one onDestroyView passes to unregisterObserver.
        app.getDatabaseManager().registerObserver(
                CallHistoryFragment.class.getSimpleName(), contactsObserver);

        return callHistoryView;
    }

    @Override
    public void onDestroyView() {
        // The cast assumes the host is HomeScreenActivity; during sign-out the observer is left
        // registered.
        if (getActivity() != null
                && !((HomeScreenActivity) getActivity()).isSigningOut()) {
            IrisApp app = (IrisApp) getAppContext();
            app.getDatabaseManager().unregisterObserver(
                    CallHistoryFragment.class.getSimpleName());
        }
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Order matters: initViews sets toolbar and nothingView, which setupRecyclerView uses; the
        // loader must exist before loadData starts a fetch whose observer calls reloadLoader,
        // which looks up loader 2001.
        initViews(view);
        setupRecyclerView();
        initLoader();
        setupHook();
        loadData();
    }

    /**
     * Initialize view components and register the call log observer
     *
     * @param root the fragment's root view
     */
    public void initViews(View root) {
        getArguments();
        Bundle toolBundle = new Bundle();
        // Tells configureToolbar which deployment target this screen belongs to and to show the
        // left menu.
        toolBundle.putSerializable("target", DeploymentModel.TargetType.RECENT_CALLS);
        toolBundle.putBoolean("leftMenu", true);
        toolbar = configureToolbar(toolBundle);
        setHeader(getString(R.string.call_history), null, null, null, null);
        updateTitle();
        nothingView = root.findViewById(R.id.nothingView);

        IrisUtils.tintImageView((ImageView) root.findViewById(R.id.calls_big), R.color.ControlBackground);
        // The null guard keeps a recreated view from registering a second call log observer with
        // CallSettingsManager.
        if (callLogObserver == null) {
            callLogObserver = new CallLogObserver(handler);
            CallSettingsManager.getInstance().registerObserver(callLogObserver);
        }
    }

    public void updateTitle() {
        // The header is reset only when the fragment is not hosted inside a CommonDialogFragment;
        // any expanded action view is collapsed first.
        if (!(getParentFragment() instanceof CommonDialogFragment)) {
            toolbar.collapseActionView();
            setHeader(getString(R.string.call_history), null, null, null, null);
        }
    }

    private void updateOptionsMenu() {
        if (getActivity() != null) {
            // With no activity options menu (see onCreate) the toolbar menu is re-prepared
            // directly; otherwise the activity menu is invalidated so the framework calls
            // onPrepareOptionsMenu.
            if (!shouldShowDetails()) {
                onPrepareOptionsMenu(toolbar.getMenu());
            } else {
                getActivity().invalidateOptionsMenu();
            }
        }
    }

    public void setupRecyclerView() {
        if (divider == null) {
            divider = new ListDividerDecoration(getContext(), R.drawable.list_divider);
        }

        callList = (SuperRecyclerView) callHistoryView.findViewById(R.id.call_list);
        updateOptionsMenu();
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getAppContext());
        callList.setLayoutManager(mLayoutManager);
        callList.addItemDecoration(divider);

        callList.setRefreshListener(this);

        adapter = new CallHistoryAdapter(getActivity(), callLogs, this);
        // Stable ids let the list keep row identity across adapter refreshes; the adapter must
        // return consistent ids for each entry.
        adapter.setHasStableIds(true);
        callList.setAdapter(adapter);

        // Taps on the inner RecyclerView go through ItemClickSupport to onItemClick.
        ItemClickSupport itemClickSupport = ItemClickSupport.of(callList.getRecyclerView());
        itemClickSupport.setOnItemClickListener(this);

        // callLogs survives onDestroyView, so a recreated view can already have rows and must hide
        // the placeholder straight away.
        if (callLogs != null && callLogs.size() > 0) {
            nothingView.setVisibility(View.GONE);
        } else {
            nothingView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called from onViewCreated after the loader is set up and before the first load; it does
     * nothing here.
     */
    public void setupHook() {

    }

    public void loadData() {
        // A progress indicator appears only when there is nothing to show yet; it is hidden by the
        // "dismissprogress" notification, reloadLoader or onLoadFinished.
        if(callLogs == null || callLogs.size() <= 0) {
            IrisUtils.showProgress(getActivity(), "");
        }
        onRefresh();
    }

    @Override
    public void setOnline(boolean online) {
        // Network availability decides whether the delete item is enabled, so the menu is
        // re-prepared on every change.
        updateOptionsMenu();
    }

    @Override
    public void onStart() {
        super.onStart();
        // On the first start needsReload is still false, so this does not repeat the fetch that
        // onViewCreated already made.
        if (needsReload) {
            needsReload = false;
            onRefresh();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        needsReload = true;
    }

    // Requests the call logs again and clears the missed calls notification
    @Override
    public void onRefresh() {
        // Nothing is returned or awaited here; the list only changes when CallLogObserver later
        // triggers a reload of the loader.
        CallHistoryManager.getInstance().requestCallLogs();
        CallNotificationManager notificationManager = CallController.getInstance().getAppNotificationManager();
        // The call controller may not supply a notification manager, in which case only the fetch
        // is requested.
        if (notificationManager != null) {
            notificationManager.cancelMissedCallsNotification();
        }
    }

    /**
     * Listener called when selecting a list item
     * <p/>
     * Selects CallLogEntry from list and ensures there is a
     * valid entry
     * <p/>
     * If the user selects new item from the list, the
     * selectedPosition is updated accordingly.
     *
     */
    @Override
    public void onItemClick(RecyclerView recyclerView, int position, View view) {
        selectCallLog(position);
    }

    private void selectCallLog(int position) {
        // Without login credentials the tap is ignored: no progress is shown and the selection
        // stays unchanged.
        if (XsiSessionManager.getInstance().getLoginCredentials() != null) {
            selectedCallLog = (CallLogEntry) adapter.getItem(position);
            if (selectedCallLog != null) {
                // On the directory-search path this progress is hidden by onContactsLoaded or
                // onError.
                IrisUtils.showProgress(getActivity(), "");
                // An entry without a display number goes straight to onError, which looks up the
                // formatted number and otherwise shows an "unavailable" details screen.
                if (!TextUtils.isEmpty(selectedCallLog.getCallerDisplayNumber())) {
                    // The old row is un-highlighted only when a different row is tapped; passing
                    // false skips an adapter refresh, and deselectPosition resets selectedPosition
                    // just before it is reassigned.
                    if (selectedPosition != position) {
                        deselectPosition(false);
                    }
                    selectedPosition = position;
                    // Check if the call log is associated with a contact
                    org.belrito.iris.datamodel.db.Contact contact = ContactsManager.getInstance().getContactByNumber(selectedCallLog.getCallerDisplayNumber());
                    if (contact == null) {
                        // Resolve the number through a directory search
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // The number is passed through IrisUtils.stripPhoneSeparators
                                // before the search; results or failures come back through this
                                // fragment's ContactCallback methods.
                                ContactsManager.getInstance().searchDirectory(IrisUtils.stripPhoneSeparators(selectedCallLog.getCallerDisplayNumber()), null, CallHistoryFragment.this, -1, true);
                            }
                        }).start();
                    } else {
                        // Show the details of the matching contact
                        Bundle bundle = new Bundle();
                        // The resolved IMP id is preferred when present; otherwise the contact's
                        // user id identifies the contact.
                        bundle.putString("contactId", !TextUtils.isEmpty(contact.getResolvedImpId()) ? contact.getResolvedImpId() : contact.getUserId());
                        // contentView is the inverse of shouldShowDetails: true on tablets or when
                        // call history is the landing page.
                        bundle.putBoolean("contentView", !shouldShowDetails());
                        bundle.putSerializable("callLog", selectedCallLog);
                        ((HomeScreenActivity) getActivity()).showContactDetails(bundle);
                    }
                } else {
                    // onError never reads its argument; it works from selectedCallLog's formatted
                    // number instead.
                    onError((XsiException) null);
                }
            }
        }
    }

    public void clearSelectedCallLog() {
        selectedCallLog = null;
    }

    @Override
    public int[] getMenuOptionIds() {
        // Delete is offered only when there are logs, for example three entries give
        // {action_delete} and an empty list gives an empty array.
        return (callLogs != null && callLogs.size() != 0) ? new int[]{R.id.action_delete} : new int[]{};
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Relies on the menu having been inflated from R.menu.main_menu in setupToolbar, so the
        // delete item is present.
        MenuItem item = menu.findItem(R.id.action_delete);
        MenuItemCompat.setContentDescription(item, getString(R.string.delete_call_history_message));

        // Online, the item is enabled at full icon alpha 255; offline, it is disabled and dimmed
        // to alpha 130 of 255, about half opacity.
        if (NetworkStatus.getInstance().isAvailable(getActivity())) {
            item.setEnabled(true);
            Drawable iconDrawable = item.getIcon();
            iconDrawable.setAlpha(255);
        } else {
            item.setEnabled(false);
            Drawable iconDrawable = item.getIcon();
            iconDrawable.setAlpha(130);
        }
    }

    @Override
    protected void setupToolbar(Toolbar toolbar, BaseDialogFragment dialogFragment,
                                Toolbar.OnMenuItemClickListener listener) {
        // Inside a dialog, the dialog fragment inflates the menu and sets a close icon; otherwise
        // the existing menu is cleared first so repeated calls do not duplicate items.
        if (dialogFragment != null) {
            dialogFragment.inflateToolbarMenu(toolbar, R.menu.main_menu, listener);
            onPrepareOptionsMenu(toolbar.getMenu());
            dialogFragment.setToolbarNavigation(toolbar,
                    R.drawable.action_top_nav_close_icon, null);
        } else {
            if (toolbar.getMenu() != null) {
                toolbar.getMenu().clear();
            }
            toolbar.inflateMenu(R.menu.main_menu);
            toolbar.setOnMenuItemClickListener(listener);
            onPrepareOptionsMenu(toolbar.getMenu());
            ((HomeScreenActivity) getActivity()).configureHomeButton(false,
                    null, -1);
        }
    }

    @Override
    protected boolean handleMenuItem(MenuItem item) {
        // Toolbar item clicks go through the same switch as activity menu items.
        return onOptionsItemSelected(item);
    }

    @Override
    protected void setNavigation(boolean handlingMenu, int icon, android.view.View.OnClickListener listener) {
        ((HomeScreenActivity) getActivity()).configureHomeButton(true, listener, icon);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.search_menu:
                // Tablets open the directory inside the main dialog, selected by fragment id 2007;
                // phones open the full directory screen.
                if (getResources().getBoolean(R.bool.isTablet)) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("fragmentId", 2007);
                    ((HomeScreenActivity) getActivity()).showMainDialog(bundle);
                } else {
                    ((HomeScreenActivity) getActivity()).showDirectoryScreen(null);
                }
                return true;
            case R.id.action_delete:
                IrisUtils.showAlertDialog(getActivity(), getString(R.string.call_history),
                        getString(R.string.delete_call_history_message),
                        getString(R.string.cancel),
                        getString(R.string.delete_history),
                        new android.content.DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Deletion starts only when the dialog reports BUTTON_NEGATIVE;
                                // any other button just closes it, and the progress shown here is
                                // hidden in DeleteCallHistoryTask.onPostExecute.
                                if (which == android.content.DialogInterface.BUTTON_NEGATIVE) {
                                    IrisUtils.showProgress(getActivity(), "");
                                    // A new task is created for each request because an AsyncTask
                                    // instance can execute only once.
                                    DeleteCallHistoryTask task = new DeleteCallHistoryTask();
                                    task.execute();
                                }
                            }
                        });
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Common UI sync after callLogs changes: redraws rows, toggles the placeholder and updates the
     * menu, since getMenuOptionIds depends on the list size.
     */
    private void refreshAdapter() {
        if (adapter != null) {
            adapter.refresh();
        }
        if (callLogs != null && callLogs.size() > 0) {
            nothingView.setVisibility(View.GONE);
        } else {
            nothingView.setVisibility(View.VISIBLE);
        }
        updateOptionsMenu();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ((HomeScreenActivity) getActivity()).configureHomeButton(false, null, -1);
        if (callLogObserver != null) {
            // The call log observer is removed here rather than in onDestroyView, matching its
            // one-time registration in initViews.
            CallSettingsManager.getInstance().unregisterObserver(callLogObserver);
        }
        // The singleton CallHistoryManager is reset when this fragment is destroyed, after the
        // observer has been removed.
        CallHistoryManager.getInstance().reset();
        ((HomeScreenActivity) getActivity()).enableMessagesAccessibility();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.swipeDelete:
                AppLogger.logDebug(TAG, "Onclick of swipe delete button for call log entry");
                IrisUtils.showProgress(getActivity(), "");
                // The entry to delete is read from the clicked button's tag.
                final CallLogEntry callLogInfo = (CallLogEntry) view.getTag();
                if (callLogInfo != null) {
                    // Delete the call log using Thread
                    Thread deleteCallLogThread = new Thread(new Runnable() {
                        public void run() {
                            try {
                                XsiSessionManager.getInstance().createRequestManager(HttpManager.getInstance().getCredentials()).deleteCallLog(callLogInfo);
                            } catch (Exception e) {
                                // A failed delete is only logged; the user gets no notification
                                // from this path.
                                AppLogger.logException(TAG, e.getMessage(), e);
                            }
                        }
                    });
                    deleteCallLogThread.start();
                    loadData();
                    refreshAdapter();
                    IrisUtils.hideProgress();
                }
                break;
        }
    }

    @Override
    public void onContactsLoaded(ArrayList<Contact> searchResult, final String searchString) {
        AppLogger.logDebug(TAG, "onSearchCompleted " + searchString);
        final HomeScreenActivity activity = (HomeScreenActivity) getActivity();

        // With the fragment detached, the progress is hidden and nothing is shown.
        if (activity == null) {
            AppLogger.logDebug(TAG, "HomeScreenActivity.getActivity is Null in CallsFragment.onSearchCompleted ");
            IrisUtils.hideProgress();
            return;
        }

        if (activity.isActive())
            return;

        // One-element array so the anonymous Runnables can write the flag, because captured locals
        // must be effectively final.
        final boolean[] bFound = {false};

        if (searchResult != null && searchResult.size() > 0) {
            // Only the first result is used; it is cached under searchString before its details
            // are shown.
            final Contact info = searchResult.get(0);
            if (info != null && info.getId() != null) {
                ContactsManager.getInstance().cacheContactInfo(info, searchString);
                // The flag is set before the Runnable is posted, so the fallback block below is
                // skipped even though the details open later.
                bFound[0] = true;
                runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        if (!TextUtils.isEmpty(info.getId())) {
                            adapter.setSelected(selectedCallLog);
                            Bundle bundle = new Bundle();
                            bundle.putString("contactId", info.getId());
                            bundle.putBoolean("contentView", !shouldShowDetails());
                            bundle.putSerializable("callLog", selectedCallLog);
                            activity.showContactDetails(bundle);
                        }
                    }
                });
            }
        }

        if (!bFound[0]) {
            // Fallback order: the contact cache through searchLocalEntry, then a placeholder
            // Contact named with the adapter's display name for the entry and numbered with
            // searchString.
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    bFound[0] = searchLocalEntry(searchString);
                    if (!bFound[0]) {
                        adapter.setSelected(selectedCallLog);
                        Contact info = new Contact();
                        CallHistoryManager.getInstance().getDisplayInfo(selectedCallLog);
                        info.setFirstName(adapter.getDisplayName(selectedCallLog));
                        info.setNumber(searchString);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("contactInfo", info);
                        bundle.putBoolean("unavailableContact", true);
                        // Same value as !shouldShowDetails(): true on tablets or when call history
                        // is the landing page.
                        bundle.putBoolean("contentView", shouldShowDetails() ? false : true);
                        bundle.putSerializable("callLog", selectedCallLog);
                        activity.showContactDetails(bundle);
                    }
                }
            });
        }
        IrisUtils.hideProgress();
        // The adapter is refreshed on the UI thread so the highlight set through setSelected is
        // redrawn.
        runOnUi(new Runnable() {
            @Override
            public void run() {
                if (adapter != null) {
                    adapter.refresh();
                }
            }
        });
    }

    @Override
    public void onContactsLoadedWithPayload(ArrayList<Contact> searchResult,
                                            String searchString, DirectoryType directoryTypes, int totalRecords) {
        // Only logs; selection handling depends entirely on onContactsLoaded.
        AppLogger.logDebug(TAG, "onSearchUpdated " + searchString);
    }

    /**
     * Look up the contact in local
     *
     * @param searchString number to look up
     * @return true if a local contact was found and shown
     */
    private boolean searchLocalEntry(String searchString) {
        // Must run on the UI thread because a hit opens the native contact details screen; it does
        // not hide progress itself.
        boolean bFound = false;

        // Lookup in contacts cache
        CacheEntry entry = ContactCache.getInstance().resolveContact(searchString);
        if (entry != null
                && entry.getContactId() != null) {
            adapter.setSelected(selectedCallLog);
            PhoneNumbers info = new PhoneNumbers();
            info.setNumber(searchString);
            // String concatenation turns the cache's contact id into the String id that
            // PhoneNumbers stores.
            info.setId("" + entry.getContactId());
            info.setDisplayName(entry.getName());
            info.setType(2);
            info.setPhotoUri(entry.getPhotoUri());
            bFound = true;
            Bundle bundle = new Bundle();
            bundle.putSerializable("contactInfo", info);
            bundle.putBoolean("contentView", !shouldShowDetails());
            ((HomeScreenActivity) getActivity()).showNativeContactDetails(bundle);
        }
        return bFound;
    }

    // On service error, try to resolve from local directory
    @Override
    public void onError(XsiException exception) {
        AppLogger.logDebug(TAG, "Search failed");
        IrisUtils.hideProgress();
        final boolean[] bFound = {false};
        if (!bFound[0]) {
            // The formatted number is used, not the display number, because this path is also
            // taken when the display number is empty.
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    // Relies on selectedCallLog still being the entry set in selectCallLog.
                    bFound[0] = searchLocalEntry(selectedCallLog.getFormattedNumber());
                    if (!bFound[0]) {
                        PhoneNumbers info = new PhoneNumbers();
                        // The placeholder is named with the localized "unavailable" string and
                        // carries the formatted number.
                        info.setFirstName(getString(R.string.unavailable));
                        info.setNumber(selectedCallLog.getFormattedNumber());
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("contactInfo", info);
                        bundle.putBoolean("unavailableContact", true);
                        bundle.putBoolean("contentView", shouldShowDetails() ? false : true);
                        ((HomeScreenActivity) getActivity()).showNativeContactDetails(bundle);
                    }
                }
            });
        }
    }

    /**
     * Receives call-log status URIs from CallSettingsManager; only three exact strings, compared
     * case-insensitively, cause any action.
     */
    class CallLogObserver extends ContentObserver {
        public CallLogObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            try {
                if (callList != null) {
                }
                super.onChange(selfChange, uri);
                Activity activity = getActivity();
                // Notifications that arrive after the fragment detaches or while the activity is
                // finishing are ignored.
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                if (uri.toString().equalsIgnoreCase("observer:dismissprogress")) {
                    IrisUtils.hideProgress();
                } else if (uri.toString().equalsIgnoreCase("observer:calllogs_update")) {
                    // A plain update only saves the logs; the list is reloaded only on the
                    // separate ".../write" notification.
                    CallHistoryManager.getInstance().saveCallLogs();
                } else if (uri.toString().equalsIgnoreCase("observer:calllogs_update/write")) {
                    // reloadLoader forces loader 2001 to load again, which ends in onLoadFinished.
                    reloadLoader();
                }
            } catch (Exception e) {
                // Any exception, including one from a null uri, is logged and swallowed so the
                // observer keeps working.
                AppLogger.logException(TAG, e.getMessage(), e);
            }
        }
    }

    /**
     * AsyncTask to delete all call logs
     * <p/>
     * If the task succeeds the list view is cleared,
     * otherwise the error is sent to the Notification
     * Manager
     *
     */
    class DeleteCallHistoryTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Written in doInBackground and read in onPostExecute; code 0 means no error.
         */
        public String errorMessage = null;
        public int errorCode = 0;
        int unusedCount = 0;

        /**
         * Initialize the error message and error code
         */
        @Override
        protected void onPreExecute() {
            // Reset before each run, so values from an earlier failure cannot leak into this
            // result.
            errorMessage = null;
            errorCode = 0;
        }

        // Delete call log entries
        @Override
        protected Boolean doInBackground(Void... arg) {
            try {
                // Feature 218 is checked first and uses deleteCallLogsOfType(0); otherwise feature
                // 217 uses deleteAllCallLogs; if neither is supported no request is sent and the
                // task still reports success.
                CallSettingsManager.FeatureData<?> feature = CallSettingsManager.getInstance().getFeature(218);
                if (feature != null && feature.isSupported()) {
                    // Delete all enhanced call logs
                    XsiSessionManager.getInstance().createRequestManager(HttpManager.getInstance().getCredentials()).deleteCallLogsOfType(0);
                } else {
                    feature = CallSettingsManager.getInstance().getFeature(217);
                    // Delete all basic call logs
                    if (feature != null && feature.isSupported()) {
                        XsiSessionManager.getInstance().createRequestManager(HttpManager.getInstance().getCredentials()).deleteAllCallLogs();
                    }
                }
            } catch (XsiRequestException de) {
                // The specific exceptions are caught before XsiException so each gets its own
                // code: the service's code for request errors, -2 for credential problems and -3
                // for other failures.
                ServiceError error = de.getServiceError();
                errorMessage = error.getErrorMessage();
                errorCode = error.getErrorCode();
            } catch (UnauthorizedXsiException ue) {
                errorMessage = ue.getMessage();
                errorCode = -2;
            } catch (MissingCredentialsException me) {
                errorMessage = me.getMessage();
                errorCode = -2;
            } catch (XsiException ie) {
                errorMessage = ie.getMessage();
                errorCode = -3;
            }

            // Success when no error occurred or the service returned 1113; for example -3 returns
            // false, while 1113 returns true and clears the list without a notification.
            return (errorCode == 0 || errorCode == 1113);
        }

        /**
         * Deletes the call history file and clears the list.
         * If the delete failed, the error is posted to the
         * Notification Manager.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            IrisUtils.hideProgress();
            // On failure a notification with the code, message and current time is raised; every
            // failure except -2 still falls through and clears the local file and list.
            if (!result) {
                Notification2 bean = new Notification2(errorCode, errorMessage, System.currentTimeMillis());
                SystemNotificationManager.getInstance().raise(bean);
                // -2 marks missing or rejected credentials
                if (errorCode == -2) {
                    return;
                }
            }

            CallHistoryManager.getInstance().deleteCallLogFile();
            callLogs.clear();
            HomeScreenActivity activity = (HomeScreenActivity) getActivity();
            // The selection is dropped because the list it indexed is gone.
            selectedPosition = -1;
            boolean isLanding = activity.getLandingPage() == DeploymentModel.TargetType.RECENT_CALLS;
            // On a tablet in landscape with call history as the landing page, the details pane is
            // popped when it still shows something.
            if (IrisUtils.isTabletLandscape() && isLanding && !((HomeScreenActivity) getActivity()).isContentFrameEmpty()) {
                ((HomeScreenActivity) getActivity()).popFragment(false);
            }
            refreshAdapter();
        }
    }

    /**
     * Observer for DB contacts update notifications
     */
    class ContactsObserver extends ContentObserver {

        public ContactsObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {

            try {
                super.onChange(selfChange, uri);
                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }

                // Refreshes when the first path segment matches the contactsupdate string,
                // ignoring case.
                if (uri != null) {
                    List<String> segments = uri.getPathSegments();
                    if (segments != null && segments.size() > 0
                            && segments.get(0).equalsIgnoreCase(getString(R.string.contactsupdate))) {
                        adapter.refresh();
                    }
                }

                String path = uri.toString();
                AppLogger.logVerbose(TAG, "Updating the Contacts screen " + path);

                // The whole URI string must equal the vcardupdate string exactly; this match is
                // case-sensitive, unlike the segment check above.
                if (path.equals(getString(R.string.vcardupdate))) {
                    adapter.refresh();
                }
            } catch (Exception e) {
                AppLogger.logException(TAG, e.getMessage(), e);
            }
        }
    }

    @Override
    public Loader<List<CallLogEntry>> onCreateLoader(int id,
                                                     Bundle args) {
        // A new loader is built for the host activity; id and args are not used.
        CallLogLoader loader = new CallLogLoader(getActivity());
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<List<CallLogEntry>> loader,
                               List<CallLogEntry> data) {
        HomeScreenActivity activity = (HomeScreenActivity) getActivity();
        boolean isLandingPage = activity.getLandingPage() == DeploymentModel.TargetType.RECENT_CALLS;
        // The progress is hidden here only on the landing page and only for a non-null result.
        if (data != null && isLandingPage) {
            IrisUtils.hideProgress();
        }

        activity = (HomeScreenActivity) getActivity();
        // Results that arrive while the fragment is being removed or the activity is finishing are
        // dropped without touching the list.
        if (isRemoving() || activity == null || activity.isFinishing()) {
            return;
        }

        // Reset the selection if the selected entry is no longer at its position
        validateSelection(data);

        // callLogs is cleared and refilled in place because the adapter holds this same list
        // instance; a null or empty result leaves it empty.
        callLogs.clear();
        if (data != null && data.size() > 0) {
            callLogs.addAll(data);

            if (adapter != null) {
                // Ensure selected position item is refreshed
                if (selectedPosition != -1 && callLogs.size() > selectedPosition) {
                    selectedCallLog = (CallLogEntry) callLogs.get(selectedPosition);
                    adapter.setSelected(selectedCallLog);
                }
            }
        }
        refreshAdapter();
        if (isLandingPage && IrisUtils.isTabletLandscape()) {
            // Posted to the list so the first entry is selected only after this callback and the
            // adapter refresh have finished.
            callList.post(new Runnable() {
                @Override
                public void run() {
                    selectFirstIfLanding();
                }
            });
        }
    }

    public void selectFirstIfLanding() {
        boolean isLanding = ((HomeScreenActivity) getActivity()).getLandingPage() == DeploymentModel.TargetType.RECENT_CALLS;
        // The first entry is auto-selected only when nothing is selected, the list is not empty
        // and a tablet in landscape shows call history as its landing page.
        if (adapter != null && callLogs != null && callLogs.size() > 0
                && selectedPosition == -1 && isLanding && IrisUtils.isTabletLandscape()) {
            selectCallLog(0);
        }
    }

    @Override
    public void onLoaderReset(Loader<List<CallLogEntry>> loader) {
        try {
            // Clears rows and selection when the loader's data is released; errors are logged, not
            // thrown.
            callLogs.clear();
            selectedPosition = -1;
            refreshAdapter();
        } catch (Exception e) {
            AppLogger.logException(TAG, e.getMessage(), e);
        }

    }

    private void initLoader() {
        // Id 2001 is shared with reloadLoader; initLoader reuses an existing loader with that id
        // when the view is recreated.
        getLoaderManager().initLoader(2001, null, this);
    }

    private void reloadLoader() {
        Loader<Object> loader =
                getLoaderManager().getLoader(2001);
        if (loader != null) {
            AppLogger.logVerbose(TAG, "Force load in reload");
            // forceLoad starts a new load; the progress is hidden now instead of when
            // onLoadFinished runs.
            loader.forceLoad();
            IrisUtils.hideProgress();
        }
    }

    public void deselectPosition(boolean notify) {
        // The adapter highlight is cleared only when the stored position is within the adapter and
        // has an item; selectedPosition becomes -1 in every case.
        if (selectedPosition != -1 && adapter != null && adapter.getItemCount() > selectedPosition) {
            CallLogEntry detail = (CallLogEntry) adapter.getItem(selectedPosition);
            if (detail != null) {
                adapter.setSelected((CallLogEntry) null);
                if (notify) {
                    adapter.refresh();
                }
            }
        }
        selectedPosition = -1;
    }
    public void validateSelection(List<CallLogEntry> data) {
        // The selection is kept only if the entry now at the same index has the same formatted
        // number; for example, a new call added at the top shifts number A away from index 1, so
        // the position resets to -1.
        if (selectedCallLog != null && selectedPosition != -1 && data != null && data.size() > selectedPosition && !TextUtils.isEmpty(selectedCallLog.getFormattedNumber())) {
            CallLogEntry callLogInfo = data.get(selectedPosition);
            if (callLogInfo != null && selectedCallLog.getFormattedNumber().equals(callLogInfo.getFormattedNumber())) {
                return;
            }
        }
        selectedPosition = -1;
    }
    private boolean shouldShowDetails() {
        // True only on a phone whose landing page is not recent calls; it requires an attached
        // HomeScreenActivity.
        boolean isLandingPage = ((HomeScreenActivity) getActivity()).getLandingPage() == DeploymentModel.TargetType.RECENT_CALLS;
        return (!isLandingPage && !getResources().getBoolean(R.bool.isTablet));
    }
}
