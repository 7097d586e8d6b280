/*
 * Runs a contact search and shows its results in a RecyclerView. It merges three sources: local
 * database hits from the callback to ContactsManager.search, native phone contacts from a
 * CursorLoader, and paged enterprise results from the payload callbacks. setClickListener must
 * come before setup, and setup must come before search, since setup builds the adapter and header
 * that search uses. search debounces each keystroke with a Handler. Each source's callback stores
 * its list in resultsByType, marks itself in completedSources and calls refreshResults, which
 * rebuilds the shared displayList. Scrolling to the end calls loadMore for the next page, and
 * destroy cancels pending work and drops every reference.
 */
package org.belrito.iris.customviews;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belrito.android.log.AppLogger;
import com.belrito.android.xsilibrary.contact.Contact;
import com.belrito.android.xsilibrary.core.DirectoryType;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.ikusicloud.SmartParrot.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import org.belrito.iris.adapter.ContactListAdapter;
import org.belrito.iris.adapter.SearchHeaderAdapter;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.callback.CallLogCallback;
import org.belrito.iris.callback.CallLogListCallback;
import org.belrito.iris.core.ContactsManager;
import org.belrito.iris.core.PermissionManager;
import org.belrito.iris.datamodel.PhoneNumbers;
import org.belrito.iris.util.IrisUtils;

/**
 * Drives directory search results shown in a RecyclerView, merging local database,
 * native contacts and enterprise directory results.
 * Result lists are keyed by source: 1 local database, 2 native contacts, 4 enterprise.
 * Completed sources are tracked as 1 local database, 2 native contacts, 3 enterprise.
 */
public class DirectorySearchController implements LoaderManager.LoaderCallbacks<Cursor>, CallLogListCallback {

    private static final String TAG = "DirectorySearchRecyclerView";

    private Activity activity;
    private Fragment fragment;
    /**
     * Directory contacts collected for the default listing or the current query
     */
    private ArrayList<Contact> contacts = new ArrayList<>();
    private Runnable searchRunnable;
    private int resultMode;
    private View noResultsView;

    /* Search Result List */
    private ArrayList<Contact> dbResults = new ArrayList<>();
    private ArrayList<Contact> nativeResults = new ArrayList<>();
    private ArrayList<Contact> displayList = new ArrayList<>();

    private Hashtable<Integer, List<Contact>> resultsByType = new Hashtable<>();
    private CallLogCallback searchListener;
    private ArrayList<Integer> completedSources = new ArrayList<>();

    private View noMatchesView;

    private ContactListAdapter adapter;

    private Context context;
    private Contact dbEmptyPlaceholder = new Contact();
    private Contact searchEmptyPlaceholder = new Contact();
    private Contact nativeEmptyPlaceholder = new Contact();
    private Contact loadingPlaceholder = new Contact();
    private String loaderUri;
    private String currentQuery;
    private StickyHeaderDecoration concatAdapter;
    private SearchHeaderAdapter searchHeader;
    private int startIndex = 0;
    private int enterpriseCount = 0;
    private int totalRecords = 0;
    private Handler handler = new Handler();
    private ListDividerDecoration dividerDecoration;
    private RecyclerView recyclerView;
    private View.OnClickListener clickListener;



    /**
     * The four placeholder contacts get fixed, distinct ids so each empty or loading row can be
     * told apart from the others and from real contacts.
     */
    public DirectorySearchController(Context context, RecyclerView listView, int type) {
        this.context = context;
        this.recyclerView = listView;
        this.resultMode = type;
        dbEmptyPlaceholder.setId("-100");
        searchEmptyPlaceholder.setId("-200");
        nativeEmptyPlaceholder.setId("-300");
        loadingPlaceholder.setId("-400");
    }


    public void setup(Fragment fragment, View view) {
        this.fragment = fragment;
        this.activity = this.fragment.getActivity();
        // Mobile-link display is enabled only when the host activity is HomeScreenActivity; any
        // other host leaves it false.
        boolean lMobileLink = false;

        if (this.activity != null && this.activity instanceof HomeScreenActivity) {
            lMobileLink = IrisUtils.isMlMode();
        }



        if (dividerDecoration == null)
            dividerDecoration = new ListDividerDecoration(context, R.drawable.list_divider);

        // Creates an empty slot for each result key (1 local, 2 native, 4 enterprise), so
        // refreshResults always finds a list for each key.
        resultsByType.put(1, new ArrayList<>());
        resultsByType.put(2, new ArrayList<>());
        resultsByType.put(4, new ArrayList<>());


        // The adapter takes clickListener as it stands now, so a listener set after setup never
        // reaches it.
        adapter = new ContactListAdapter(context, 0, displayList, this.clickListener);
        adapter.setAdapterType(resultMode);
        adapter.setHasStableIds(true);
        adapter.setMobileLink(lMobileLink);
        adapter.setListType(1);

        recyclerView.setAdapter(adapter);

        final RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(mLayoutManager);

        ConcatAdapterBuilder cBuilder = new ConcatAdapterBuilder();
        cBuilder.setAdapter(adapter);
        cBuilder.setRecyclerView(recyclerView);

        // The header adapter and the contact adapter share the same displayList, so each rebuild
        // of that list is seen by both.
        searchHeader = new SearchHeaderAdapter(displayList);
        cBuilder.setHeaderAdapter(searchHeader);

        this.concatAdapter = cBuilder.build();

        recyclerView.addItemDecoration(concatAdapter);

        recyclerView.addItemDecoration(new ListDividerDecoration(context, R.color.transparent, R.dimen.left_right_margin, this.concatAdapter.getHeaderStore()));
        recyclerView.addItemDecoration(dividerDecoration);

        // Both views are inflated from the same layout and start hidden.
        noMatchesView = createNoMatchesView();
        noResultsView = createNoMatchesView();
        noResultsView.setVisibility(View.GONE);
        noMatchesView.setVisibility(View.GONE);

        final LinearLayoutManager linearLayoutManager = ((LinearLayoutManager) mLayoutManager);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // The last item is on screen when itemCount <= childCount + firstVisible; for
                // example, 51 items with the first visible at 40 and 11 children gives 51 <= 51.
                // This check passes on every scroll event at the bottom, so loadMore must guard
                // against repeat requests itself.
                if ((linearLayoutManager.getItemCount() <= (linearLayoutManager.getChildCount() + (linearLayoutManager.findFirstVisibleItemPosition())))) {
                    loadMore();
                }
            }
        });
    }

    private View createNoMatchesView() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.directory_results_nomatches, null);
        return view;
    }


    /**
     * Called when a search query is typed; the search runs after a delay that depends on the query length.
     *
     * @param query    - Query to search
     * @param typesBit - bit mask of the sources to search (1 local database, 2 native, 4 enterprise)
     */
    public void search(final String query, final int typesBit) {
        // Queries shorter than two characters count as no query. currentQuery changes at once,
        // before the debounced search runs, so callbacks for the previous query fail their match
        // check from this point on.
        if (TextUtils.isEmpty(query) || query.length() < 2)
            currentQuery = "";
        else
            currentQuery = query.trim();

        ContactsManager.getInstance().refreshDirectory();

        // Cancels the search still waiting from the previous keystroke, so only the latest query
        // within the delay window runs.
        if (searchRunnable != null)
            handler.removeCallbacks(searchRunnable);

        searchHeader.setSearchString(query);

        // An empty query shows the saved directory listing, starting from page offset 0, instead
        // of running a search.
        if (query.length() == 0)
        {
            if (contacts != null) {

                contacts.clear();
                startIndex = 0;
                totalRecords = ContactsManager.getInstance().getContactCount();
                if (totalRecords > 0) {
                    contacts = ContactsManager.getInstance().loadSavedDirectoryContacts(startIndex);

                }

                IrisUtils.hideProgress();
                // The listing is shown only when more than one saved contact loaded; otherwise the
                // listener is told the list was cleared.
                if (contacts != null && contacts.size() > 1) {
                    displayList.clear();
                    completedSources.clear();
                    displayList.addAll(contacts);
                    // Marking key 3 done means no enterprise loading row is waited for in the
                    // default listing.
                    completedSources.add(3);


                    ContactsManager.getInstance().sortContacts(displayList);

                    //Clearing own contact info
                    Contact ownContactInfoinfo = ContactsManager.getInstance().getOwnContactInfo();
                    if (!TextUtils.isEmpty(ownContactInfoinfo.getImpId())) {
                        ownContactInfoinfo.setId(ownContactInfoinfo.getImpId());
                    }
                    displayList.remove(ownContactInfoinfo);

                    if (searchListener != null)
                        searchListener.onFinished();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    if (searchListener != null)
                        searchListener.onCleared();
                    IrisUtils.hideProgress();
                }
            }
            return;
        }

        // Shorter queries wait longer: 2 characters wait 2000 ms, 3 wait 1000 ms, 4 or more wait
        // 500 ms, and a 1-character query keeps 0.
        long delay = 0;
        if (query.length() == 2)
            delay = 2000;
        else if (query.length() == 3)
            delay = 1000;
        else if (query.length() > 3)
            delay = 500;


        // When the list is empty, every delay above is replaced by 100 ms.
        if (displayList.size() == 0) //if nothing is shown yet, search almost immediately.
            delay = 100;
        // Paging state is reset right away, so a scroll before the delayed search runs cannot page
        // through the old results.
        contacts.clear();
        completedSources.clear();
        startIndex = 0;
        totalRecords = 0;
        searchRunnable = new Runnable() {
            @Override
            public void run() {
                // The query is checked again inside the runnable, because a 1-character query also
                // gets scheduled and must take the clearing branch.
                if (!TextUtils.isEmpty(query) && query.length() >= 2) {
                    AppLogger.logDebug(TAG, "query" + query);
                    currentQuery = query.trim();
                    adapter.setSearchQuery(query);
                    List<Contact> currentList = new ArrayList<>(displayList);

                    completedSources.clear();
                    nativeResults.clear();
                    dbResults.clear();
                    contacts.clear();
                    startIndex = 0;
                    totalRecords = 0;
                    enterpriseCount = 0;

                    // When enterprise is not in the mask, it is marked done at once, so
                    // refreshResults shows the empty row instead of a loading row at the end.
                    if ((typesBit & 4) != 4)
                        completedSources.add(3);

                    // With a null list, nothing is stored; the list is only redrawn with
                    // placeholders so the user sees loading rows before any source answers.
                    refreshResults(null, -1);

                    // One call covers both the local database and enterprise sources, and their
                    // results come back through onCallLogsFound and onContactsLoadedWithPayload.
                    if (((typesBit & 1) == 1) || ((typesBit & 4) == 4))
                        ContactsManager.getInstance().search(currentQuery, DirectorySearchController.this);

                    if ((typesBit & 2) == 2) {
                        // The native query starts only after contacts permission is granted. Any
                        // load still running on loader 9003 is cancelled, and the loader is
                        // restarted with the query in the bundle that onCreateLoader reads.
                        PermissionManager.requestContactsPermission(activity, (ViewGroup) fragment.getView(), () -> {
                            Bundle b = new Bundle();
                            b.putString("searchQuery", query);
                            Loader<Cursor> loader = fragment.getLoaderManager().getLoader(9003);
                            if (loader != null) {
                                loader.cancelLoad();
                            }
                            fragment.getLoaderManager().restartLoader(9003, b, DirectorySearchController.this);
                        });
                    }
                    AppLogger.logDebug(TAG, "search COMPLETED");
                } else {
                    // The query became too short by the time the runnable ran, so all results and
                    // paging counters are cleared and the list is emptied.
                    currentQuery = "";

                    if (adapter != null) {
                        adapter.setSearchQuery(query);
                        dbResults.clear();
                        contacts.clear();
                        displayList.clear();
                        completedSources.clear();
                        startIndex = 0;
                        totalRecords = 0;
                        enterpriseCount = 0;

                        if (searchListener != null)
                            searchListener.onCleared();

                        /* Clear the recycler view pool when query has been cleared */
                        recyclerView.getRecycledViewPool().clear();

                        adapter.notifyDataSetChanged();
                    }
                }
            }
        };

        handler.postDelayed(searchRunnable, delay);
    }

    /**
     * Pages further results. With no query, it steps the saved-directory offset by 51 each time.
     * With a query, it asks the enterprise source for the rows after those already fetched.
     */
    private void loadMore() {

        if (currentQuery.length() == 0) //do this only for default directory
        {
            // For example, after the first page startIndex becomes 51, and that page loads only
            // while 51 is less than totalRecords.
            startIndex = startIndex + 51;
            if (startIndex < totalRecords) {
                List<Contact> contacts;
                contacts = new ArrayList<>();
                contacts = ContactsManager.getInstance().loadSavedDirectoryContacts(startIndex);
                this.contacts.addAll(contacts);
                displayList.addAll(contacts);
                adapter.notifyDataSetChanged();

            }
        } else if (startIndex != (enterpriseCount + 1) && (enterpriseCount > 0 && enterpriseCount < totalRecords)) {
            // A loading row is appended at once. The insert notice is posted to the RecyclerView
            // because this runs inside a scroll callback.
            displayList.add(loadingPlaceholder);

            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyItemInserted(displayList.size() - 1);
                }
            });

            // With 50 enterprise rows fetched out of 120, the request starts at 51. startIndex
            // then equals enterpriseCount + 1, which blocks the same request on later scroll
            // events until results arrive.
            startIndex = enterpriseCount + 1;
            AppLogger.logDebug(TAG, "Load more contacts, StartIndex = " + startIndex);
            ContactsManager.getInstance().startSearch(currentQuery, null, this, false, startIndex);
        }
    }

    /**
     * Removes the trailing loading row, and adds the no-results row when nothing has been
     * collected; the adapter is not notified here.
     */
    @Override
    public void onContactsLoaded(ArrayList<Contact> searchResult, String searchString) {
        AppLogger.logDebug(TAG, "onSearchCompleted " + searchString);
        if (displayList != null && displayList.size() > 0)
            displayList.remove(loadingPlaceholder);

        if (contacts == null || contacts.size() == 0) {
            displayList.add(searchEmptyPlaceholder);
        }
    }

    @Override
    public void onContactsLoadedWithPayload(final ArrayList<Contact> searchResult, final String searchString, DirectoryType directoryTypes, int totalAvailableRecords) {
        // Results for any query other than the current one (ignoring case) are dropped, as are
        // results that arrive after the fragment has detached.
        if (fragment != null && fragment.getActivity() != null && searchString.equalsIgnoreCase(currentQuery)) {
            AppLogger.logDebug(TAG, "onSearchUpdated " + searchString);
            // Resetting startIndex lets loadMore send the next offset, which is based on the new
            // enterpriseCount.
            startIndex = 0;
            if (directoryTypes != null && directoryTypes == DirectoryType.ENTERPRISE) {
                // Enterprise pages add up across calls. totalRecords is the server's total, and
                // enterpriseCount counts rows received so far, which is the test loadMore uses to
                // see if rows remain.
                totalRecords = totalAvailableRecords;
                if (searchResult != null) {
                    enterpriseCount += searchResult.size();
                }
                AppLogger.logDebug(TAG, "Total records fetched " + enterpriseCount);
                AppLogger.logDebug(TAG, "Remaining records to fetch is " + (totalRecords - enterpriseCount));
            }

            if (!completedSources.contains(3))
                completedSources.add(3);

            activity.runOnUiThread(() -> {
                if (searchResult != null) {
                    // The own contact is removed from the results only when logging is disabled.
                    if (IrisUtils.isLoggingEnabled == false) {
                        if (activity != null) {
                            Contact info = ContactsManager.getInstance().getOwnContactInfo();
                            if (info != null)
                                searchResult.remove(info);
                        }
                    }
                }

                // When the query contains a space and resultMode is 3, only enterprise contacts
                // with a non-empty ImpId are kept; otherwise all are appended.
                if (searchResult != null && currentQuery.indexOf(' ', 0) != -1) {
                    if (resultMode == 3) {
                        for (Contact info : searchResult) {
                            if ((!TextUtils.isEmpty(info.getImpId())))
                                contacts.add(info);
                        }
                    } else {
                        contacts.addAll(searchResult);
                    }
                } else if (searchResult != null)
                    contacts.addAll(searchResult);

                // contacts holds every enterprise page received so far, so the enterprise section
                // is rebuilt from the full total each time.
                refreshResults(contacts, 4);
            });
        }
    }


    /**
     * Runs only while a query is active. A failed enterprise search is marked done once, and its
     * collected results are emptied, so the list ends with the no-results row instead of a loading
     * row.
     */
    @Override
    public void onError(XsiException exception) {
        if (fragment != null && fragment.getActivity() != null && activity != null && !TextUtils.isEmpty(currentQuery)) {
            displayList.remove(loadingPlaceholder);
            AppLogger.logDebug(TAG, "onSearchFailed");
            if (!completedSources.contains(3)) {
                completedSources.add(3);
                if (contacts != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            enterpriseCount = 0;
                            contacts.clear();
                            refreshResults(contacts, 4);

                        }
                    });

                }
            }
        }
    }

    @Override
    public void onCallLogsFound(final ArrayList<Contact> searchResult, final String searchString) {

        // Local results are used only if they match the current query. Only the first answer per
        // search is used, since key 1 stays in completedSources until the next search clears it.
        if (activity != null && searchString.equalsIgnoreCase(currentQuery)) {
            AppLogger.logDebug(TAG, "onDBSearchCompleted " + searchString);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if (!completedSources.contains(1)) {
                        completedSources.add(1);
                        dbResults.clear();
                        if (searchResult != null)
                            dbResults.addAll(searchResult);
                        refreshResults(dbResults, 1);
                    }
                }
            });
        }
    }

    /**
     * Rebuilds displayList in a fixed order: local results, then native results or a single
     * placeholder if both are empty, then sorted enterprise results or a trailing placeholder. A
     * non-null list is copied into its key first, so later changes to the caller's list do not
     * affect what is stored.
     */
    private void refreshResults(ArrayList<Contact> resultList, int searchType) {

        if (resultList != null)
            resultsByType.put(searchType, new ArrayList<>(resultList));

        final ArrayList<Contact> tempFinalList = new ArrayList<>();

        List<Contact> dbSearchList = resultsByType.get(1);
        List<Contact> nativeSearchList = resultsByType.get(2);
        List<Contact> enterpriseSearchList = resultsByType.get(4);

        if (dbSearchList != null && !dbSearchList.isEmpty()) {
            tempFinalList.addAll(dbSearchList);
        }

        if (nativeSearchList != null && !nativeSearchList.isEmpty()) {
            tempFinalList.addAll(nativeSearchList);
        }

        // The local section counts as finished once local results are in, and native results are
        // also in or this mode does not wait for them (resultMode other than 2). Until then, an
        // empty section shows the native placeholder.
        if (completedSources.contains(1) //when local and native searches are completed.
                && (completedSources.contains(2) || resultMode != 2)) {

            if (tempFinalList.size() == 0)
                tempFinalList.add(dbEmptyPlaceholder);
        } else {
            if (tempFinalList.size() == 0)
                tempFinalList.add(nativeEmptyPlaceholder);
        }

        //until enterprise results arrive a loading item is shown at the end of the list
        if (enterpriseSearchList != null && !enterpriseSearchList.isEmpty()) {
            // Sorting changes the stored copy in place, so enterprise rows stay sorted even when
            // later rebuilds pass a null list.
            ContactsManager.getInstance().sortContacts(enterpriseSearchList);
            tempFinalList.addAll(enterpriseSearchList);
        } else if (completedSources.contains(3)) {
            tempFinalList.add(searchEmptyPlaceholder);
        } else {
            tempFinalList.add(loadingPlaceholder);
        }

        // Because the whole list is replaced, a loading row added by loadMore disappears as soon
        // as any source refreshes.
        displayList.clear();

        displayList.addAll(tempFinalList);
        adapter.notifyDataSetChanged();

        if (searchListener != null)
            searchListener.onFinished();

    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Only the first native load per search is used. A load whose URI differs from the last
        // URI built in onCreateLoader belongs to an older query and is skipped before native is
        // marked done.
        if (this.completedSources != null && !this.completedSources.contains(2)) {
            if (this.loaderUri != null && loader != null && loader instanceof CursorLoader) {
                Uri uri = ((CursorLoader) loader).getUri();
                if (uri != null && !this.loaderUri.equalsIgnoreCase(uri.toString())) {
                    return;
                }
            }

            // Native is marked done even when the cursor is null or closed; in that case no
            // refresh follows.
            this.completedSources.add(Integer.valueOf(2));
            ArrayList<PhoneNumbers> tempList = new ArrayList<>();
            Hashtable<String, PhoneNumbers> tempHashTable = new Hashtable<>();


            if (cursor != null && !cursor.isClosed()) {

                try {
                    while (cursor.moveToNext()) {
                        // These literal names match Phone.CONTACT_ID, Phone.DISPLAY_NAME and
                        // Phone.NUMBER in the projection.
                        String id = cursor.getString(cursor.getColumnIndex("contact_id"));
                        String name = cursor.getString(cursor.getColumnIndex("display_name"));
                        String tn = cursor.getString(cursor.getColumnIndex("data1"));
                        // Keeps one entry per contact id, taken from the first row whose number is
                        // a valid global phone number once separators are stripped; later numbers
                        // for the same contact are skipped.
                        if (PhoneNumberUtils.isGlobalPhoneNumber(PhoneNumberUtils.stripSeparators(tn))) {
                            if (tempHashTable.get(id) == null) {
                                PhoneNumbers temp = new PhoneNumbers();
                                temp.setId(id);
                                temp.setDisplayName(name);
                                temp.setType(2);
                                temp.setPhotoUri(getPhotoUri(cursor));
                                tempList.add(temp);
                                tempHashTable.put(id, temp);
                            }
                        }
                    }
                    nativeResults.clear();

                    nativeResults.addAll(tempList);
                    refreshResults(nativeResults, 2);
                } finally {
                    // The cursor is closed here even if reading a row fails.
                    cursor.close();
                }
            }

        }
    }

    /**
     * Returns null when the cursor has no thumbnail column.
     */
    private String getPhotoUri(Cursor cur) {

        int idx = cur.getColumnIndex(Phone.PHOTO_THUMBNAIL_URI);

        if (idx != -1) {
            return cur.getString(idx);
        }

        return null;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * Builds a phone filter URI from the encoded query. loaderUri is saved only when a query was
     * given, and onLoadFinished matches later loads against it.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        String constraint = null;
        if (bundle != null) constraint = bundle.getString("searchQuery");

        Uri uri = Uri.withAppendedPath(Phone.CONTENT_FILTER_URI,
                Uri.encode(constraint));

        if (constraint != null) this.loaderUri = uri.toString();

        CursorLoader cursorLoader = new CursorLoader(context, uri, contactProjection, null, null, null);

        return cursorLoader;
    }

    /**
     * These columns are read by name in onLoadFinished and getPhotoUri, not by the index notes
     * beside them.
     */
    private final String contactProjection[] =
            {
                    Phone.CONTACT_ID,    //0
                    Phone._ID,        //1
                    Phone.NUMBER,    //2
                    Phone.TYPE,        //3
                    Phone.DISPLAY_NAME,//4
                    Phone.PHOTO_THUMBNAIL_URI//5
            };

    /**
     * TRIGGERS ADAPTER TO REFRESH AND UPDATES THE LIST AFTER THE ITEM INSERTIONS
     */

    public void refreshAdapter() {
        adapter.notifyDataSetChanged();
    }

    /**
     * CLEARING ALL THE NEEDFUL AND NECESSARY THINGS.
     */

    public void destroy() {

        // Cancels the native loader and any pending debounced search before references are
        // dropped. Callbacks that arrive afterwards fail their fragment or activity checks and do
        // nothing.
        ContactsManager.getInstance().refreshDirectory();

        if (fragment.getLoaderManager() != null) {
            Loader<Cursor> loader = fragment.getLoaderManager().getLoader(9003);
            if (loader != null) {
                loader.cancelLoad();
            }
        }

        if (searchRunnable != null)
            handler.removeCallbacks(searchRunnable);

        recyclerView = null;
        adapter = null;
        contacts = null;
        dbResults = null;
        completedSources = null;
        noResultsView = null;
        noMatchesView = null;
        context = null;
        activity = null;
        currentQuery = null;
        fragment = null;
    }


    public void setSearchListener(CallLogCallback searchListener) {
        this.searchListener = searchListener;
    }

    /**
     * Returns null before setup or after destroy, when there is no adapter.
     */
    public Contact getItem(int position) {

        return adapter != null ? (Contact) adapter.getItem(position) : null;
    }

    public void setClickListener(View.OnClickListener onClickListener) {
        clickListener = onClickListener;
    }

    public void updateGroupMembers(String groupKey, HashMap<String, org.belrito.iris.datamodel.db.Contact> contactsToAdd) {
        if (adapter != null)
            adapter.setGroupMembers(groupKey, contactsToAdd);
    }

    /**
     * Like hasContact below, this returns false when there is no adapter.
     */
    public boolean isContactSelected(Contact contact) {
        return adapter != null ? adapter.isInGroup(contact) : false;
    }

    public boolean hasContact(Contact contact) {
        return adapter != null ? adapter.hasContact(contact) : false;
    }
}
