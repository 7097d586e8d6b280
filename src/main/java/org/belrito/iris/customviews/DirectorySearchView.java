/*
 * Drives a type-ahead contact search that feeds one merged list with two sections, quick results
 * and directory results, shown in a ListView or an auto-complete dropdown. Once both click
 * listeners are set, attach builds the adapters and section views. search then waits a delay on a
 * Handler and starts up to two requests: a ContactsManager directory search and a local contacts
 * CursorLoader. Each result callback checks that its results belong to the current searchQuery and
 * records its source in loadedSources, so each source is applied once per search. It then updates
 * the shared result lists and section visibility on the UI thread, while loadMore pages further
 * enterprise results and detach cancels pending work and drops references.
 */
package org.belrito.iris.customviews;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import com.belrito.android.log.AppLogger;
import com.belrito.android.xsilibrary.core.DirectoryType;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.android.xsilibrary.contact.Contact;
import com.ikusicloud.SmartParrot.R;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapter.DirectoryAdapter;
import org.belrito.iris.adapter.NoFilterAdapter;
import org.belrito.iris.callback.CallLogCallback;
import org.belrito.iris.callback.CallLogListCallback;
import org.belrito.iris.core.ContactsManager;
import org.belrito.iris.core.PermissionManager;
import org.belrito.iris.datamodel.PhoneNumbers;
import org.belrito.iris.util.IrisUtils;

/**
 * Provides functionality for searching directory services and showing the results in a ListView.
 */
public class DirectorySearchView<T extends View> implements LoaderManager.LoaderCallbacks<Cursor>, CallLogListCallback {
    private static final String TAG = "DirectorySearchView";
    /**
     * Bundle key that carries the query from search into onCreateLoader.
     */
    private static final String DIRECTORY_SEARCH_QUERY = "searchQuery";
    /**
     * Loader id used both to restart the local contacts loader in search and to cancel it in
     * detach.
     */
    private static final int DIRECTORY_SEARCH_LOADER = 9003;

    private Context context;
    private T listView;
    private DirectoryAdapter directoryAdapter, quickResultsAdapter;
    private NoFilterAdapter mergeAdapter;
    /**
     * Backing list of directoryAdapter; filled by showSearchResults and cleared on each new search
     * or on a directory error.
     */
    private ArrayList<Contact> contactResults = new ArrayList<>();
    /**
     * Backing list of quickResultsAdapter, shared by the call-log results and the local contacts
     * loader.
     */
    private ArrayList<Contact> quickResults = new ArrayList<>();
    /**
     * Sources already applied for the current search: 1 for call-log results, 2 for the local
     * contacts loader, 3 for the directory search. A callback whose code is already present is
     * ignored, and clearing the list in search re-arms all three.
     */
    private ArrayList<Integer> loadedSources = new ArrayList<>();
    /**
     * Adapter mode passed to both adapters; value 3 keeps only contacts with a user id and removes
     * three directory types, and value 1 forwards call-log results to searchListener.
     */
    private int type;
    private View directoryHeader, quickResultsHeader, directoryNoMatches, quickResultsNoMatches;
    private String searchQuery;
    private AdapterView.OnItemClickListener itemClickListener;
    private View.OnClickListener clickListener;
    private boolean itemClickListenerSet, clickListenerSet;
    private CallLogCallback searchListener;
    /**
     * Created on the constructing thread, so the delayed search runnable runs on that thread's
     * looper.
     */
    private Handler handler = new Handler();
    private Activity activity;
    private Fragment fragment;
    /**
     * The pending delayed search, kept so a newer search or detach can remove it before it runs.
     */
    private Runnable searchRunnable;
    /**
     * Paging state for enterprise directory results: startIndex is the first record asked for by
     * loadMore, loadedCount how many have arrived, and totalRecords how many the search reports in
     * all.
     */
    private int startIndex = 0;
    private int loadedCount = 0;

    /**
     * Columns requested by the local contacts loader; onLoadFinished reads the contact id, name,
     * number and thumbnail from them.
     */
    private final String[] projection = new String[]{
            ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
            ContactsContract.CommonDataKinds.Phone._ID,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.CommonDataKinds.Phone.TYPE,
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI
    };
    /**
     * A no-matches view with its text hidden and progress bar shown, used as the loading row at
     * the end of the list.
     */
    private View footerView;
    /**
     * URI of the most recently created loader, used by onLoadFinished to drop the results of an
     * older query.
     */
    private String loaderUri;
    private int totalRecords = 0;
    private View.OnTouchListener touchListener;

    public DirectorySearchView (Context context, T listView, int type)
    {
        this.context = context;
        this.listView = listView;
        this.type = type;
    }

    /**
     * Attaches the adapters to the provided ListView.
     */
    public void attach(Fragment fragment, View emptyView)
    {
        // Both setOnClickListener and setOnItemClickListener must be called first, because the
        // adapters built below take clickListener in their constructors.
        if (!(clickListenerSet && itemClickListenerSet))
            throw new IllegalStateException("Set the click listener and onItemClickListener");
        this.fragment = fragment;
        activity = this.fragment.getActivity();

        // Mobile-link mode applies only when the host is HomeScreenActivity and
        // IrisUtils.isMlMode() is true.
        boolean lMobileLink = activity != null && activity instanceof HomeScreenActivity && IrisUtils.isMlMode();

        directoryAdapter = new DirectoryAdapter(context, 0, contactResults, clickListener, touchListener, this);
        directoryAdapter.setAdapterType(type);
        directoryAdapter.setMobileLink(lMobileLink);
        directoryAdapter.setListType(2);
        quickResultsAdapter = new DirectoryAdapter(context, 0, quickResults, clickListener, touchListener, this);
        quickResultsAdapter.setAdapterType(type);
        quickResultsAdapter.setMobileLink(lMobileLink);
        quickResultsAdapter.setListType(1);
        mergeAdapter = new NoFilterAdapter();
        directoryHeader = createHeaderView(R.string.directory);
        quickResultsHeader = createHeaderView(R.string.quick_results);
        quickResultsNoMatches = createNoMatchesView();
        directoryNoMatches = createNoMatchesView();
        footerView = createNoMatchesView(); // Same view used for no matches is also used here.
        // Text hidden and progress shown make the footer a loading row; setLoadingVisible below
        // hides it again until loadMore asks for it.
        updateSectionVisibility(footerView, false, true);

        directoryNoMatches.setVisibility(View.GONE);
        quickResultsNoMatches.setVisibility(View.GONE);
        directoryHeader.setVisibility(View.GONE);
        quickResultsHeader.setVisibility(View.GONE);

        // Order of rows in the merged list: quick results header, its no-matches row, its results,
        // then the same three for the directory, then the footer. The headers and no-matches rows
        // start hidden until a search or result sets their state.
        mergeAdapter.addView(quickResultsHeader);
        mergeAdapter.addView(quickResultsNoMatches);
        mergeAdapter.addAdapter(quickResultsAdapter);
        mergeAdapter.addView(directoryHeader);
        mergeAdapter.addView(directoryNoMatches);
        mergeAdapter.addAdapter(directoryAdapter);
        mergeAdapter.addView(footerView);

        setLoadingVisible(false);
        // A MultiAutoCompleteTextView only gets the adapter; a ListView also gets an empty footer
        // view and the item click listener.
        if (listView instanceof MultiAutoCompleteTextView)
            ((MultiAutoCompleteTextView) listView).setAdapter(mergeAdapter);
        else if (listView instanceof ListView)
        {
            ((ListView) listView).setAdapter(mergeAdapter);
            ((ListView) listView).addFooterView(new View(activity));
            ((ListView) listView).setOnItemClickListener(itemClickListener);
        }
    }

    /**
     * Creates and returns a header view.
     */
    private View createHeaderView(int id)
    {
        // Inflated without a parent so the view can be added to the merge adapter as a standalone
        // row; the title is set only if the layout has the directory_header TextView.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View headerView = inflater.inflate(R.layout.directory_header, null);
        TextView textView = (TextView) headerView.findViewById(R.id.directory_header);
        if (textView != null)
        {
            textView.setText(id);
        }
        return headerView;
    }

    /**
     * Creates and returns a view containing the text "No Matches".
     */
    private View createNoMatchesView()
    {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The same layout serves as a no-matches row and as the loading footer, told apart only by
        // what updateSectionVisibility shows in it.
        View noMatchesView = inflater.inflate(R.layout.directory_results_nomatches, null);
        return noMatchesView;
    }

    /**
     * Updates the visibility of a no matches view.
     */
    public void updateSectionVisibility(View noMatchesView, boolean showNoMatches, boolean showProgress)
    {
        // The container is always made visible and only its text and progress bar are toggled, so
        // callers hide a whole section by setting the view's visibility themselves. A missing
        // child view is skipped.
        noMatchesView.setVisibility(View.VISIBLE);
        View noMatchesTextView = noMatchesView.findViewById(R.id.directory_header);
        View progressBar = noMatchesView.findViewById(R.id.progressBar);

        if (noMatchesTextView != null)
        {
            noMatchesTextView.setVisibility(showNoMatches ? View.VISIBLE : View.GONE);
        }
        if (progressBar != null)
        {
            progressBar.setVisibility(showProgress ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Performs a directory and quick results search with the provided query and search types.
     *
     * @param inputQuery string to query with.
     * @param searchType bit flags selecting the sources to search
     */
    public void search(String inputQuery, int searchType)
    {
        // Input shorter than two characters stores an empty searchQuery, so results still arriving
        // for an earlier query fail their match check.
        searchQuery = !TextUtils.isEmpty(inputQuery) && inputQuery.length() >= 2 ? inputQuery.trim() : "";
        final String query = inputQuery;
        ContactsManager.getInstance().refreshDirectory();
        // Cancels a search still waiting on its delay, so only the last call within the delay
        // runs.
        if (searchRunnable != null)
            handler.removeCallbacks(searchRunnable);

        // Delay by input length: 2 characters waits 2000 ms, 3 waits 1000 ms, 4 or more waits 500
        // ms, and shorter input runs at once. For example typing "jo" with directory results on
        // screen waits 2000 ms, while with an empty directory list the override below cuts it to
        // 100 ms.
        long delayTime = 0;
        if (inputQuery.length() == 2)
        {
            delayTime = 2000;
        }
        else if (inputQuery.length() == 3)
        {
            delayTime = 1000;
        }
        else if (inputQuery.length() > 3)
        {
            delayTime = 500;
        }

        if (contactResults.size() == 0)
            delayTime = 100;

        // Works on the untrimmed input captured as query; the trimmed form is written back to
        // searchQuery only when the directory is searched.
        searchRunnable = () -> {
            if (!TextUtils.isEmpty(query) && query.length() >= 2)
            {
                int index = query.indexOf(' ', 0);
                quickResultsAdapter.setSearchQuery(query);
                directoryAdapter.setSearchQuery(query);
                // Resets every source and the paging counters so the new query starts from empty;
                // both no-matches rows show their text and spinner until results arrive.
                loadedSources.clear();
                quickResults.clear();
                contactResults.clear();
                quickResultsAdapter.notifyDataSetChanged();
                directoryAdapter.notifyDataSetChanged();
                startIndex = 0;
                totalRecords = 0;
                loadedCount = 0;
                updateSectionVisibility(directoryNoMatches, true, true);
                updateSectionVisibility(quickResultsNoMatches, true, true);
                setLoadingVisible(false);

                // Bit 1 or bit 4 starts the directory search from record 0; bit 2 starts the local
                // contacts loader.
                if ((searchType & 1) == 1 || (searchType & 4) == 4)
                {
                    searchQuery = query.trim();
                    ContactsManager.getInstance().startSearch(searchQuery, getDirectoryTypes(), this, true, startIndex);
                }

                if (listView instanceof AutoCompleteTextView && !((AutoCompleteTextView) listView).isPopupShowing())
                    ((AutoCompleteTextView) listView).showDropDown();

                if ((searchType & 2) == 2)
                {
                    // The loader starts only from the permission callback; restartLoader replaces
                    // any earlier loader with this id, so onCreateLoader builds a new one for this
                    // query.
                    PermissionManager.requestContactsPermission(activity, (ViewGroup) fragment.getView(), () -> {
                        Bundle bundle = new Bundle();
                        bundle.putString(DIRECTORY_SEARCH_QUERY, query);
                        fragment.getLoaderManager().restartLoader(DIRECTORY_SEARCH_LOADER, bundle, this);
                    });
                }
            }
            else
            {
                // Input under two characters clears both lists and all paging state, hides the
                // empty sections and tells searchListener the results were cleared.
                quickResultsAdapter.setSearchQuery(query);
                directoryAdapter.setSearchQuery(query);
                quickResults.clear();
                contactResults.clear();
                loadedSources.clear();
                startIndex = 0;
                totalRecords = 0;
                loadedCount = 0;
                updateContactsVisibility();
                updateQuickResultsVisibility();
                setLoadingVisible(false);
                if (searchListener != null)
                    searchListener.onCleared();
                quickResultsAdapter.notifyDataSetChanged();
                directoryAdapter.notifyDataSetChanged();
                mergeAdapter.notifyDataSetChanged();
            }
        };

        handler.postDelayed(searchRunnable, delayTime);
    }

    /**
     * Provides a callback for when the directory search has completed.
     */
    @Override
    public void onContactsLoaded(ArrayList<Contact> contacts, String searchString)
    {
        // Only logs; directory results are applied through onContactsLoadedWithPayload.
        AppLogger.logDebug(TAG, "onSearchCompleted " + searchString);
    }

    /**
     * Provides a callback for when the directory search has been updated.
     */
    @Override
    public void onContactsLoadedWithPayload(ArrayList<Contact> contacts, String searchString,
                         DirectoryType directoryTypes, int totalRecords)
    {
        AppLogger.logDebug(TAG, "onSearchUpdated " + searchString);
        showSearchResults(contacts, searchString, directoryTypes, totalRecords);
    }

    /**
     * Show the search results.
     */
    private void showSearchResults(ArrayList<Contact> contacts,
                                   String searchString, DirectoryType directoryTypes, int totalRecords)
    {
        // Drops results if the view is detached or they belong to a query other than the current
        // one, compared ignoring case.
        if (fragment == null || fragment.getActivity() == null || !searchString.equalsIgnoreCase(searchQuery))
            return;

        // Resetting startIndex lets the next loadMore ask for a page again; loadMore refuses while
        // startIndex still equals loadedCount + 1.
        startIndex = 0;

        // Marks the directory source as delivered, so a later onError for this search does not
        // clear these results.
        if (!loadedSources.contains(3))
            loadedSources.add(3);

        // Only enterprise results move the paging counters. For example if the search reports 120
        // records and 50 arrive per call, loadedCount goes to 50, then 100, and loadMore stops
        // once it reaches 120.
        if (directoryTypes != null && directoryTypes == DirectoryType.ENTERPRISE)
        {
            this.totalRecords = totalRecords;
            if (contacts != null)
                loadedCount += contacts.size();
            AppLogger.logDebug(TAG, "Total records fetched " + loadedCount);
            AppLogger.logDebug(TAG, "Remaining records to fetch is " + (this.totalRecords - loadedCount));
        }

        // The lists are changed on the UI thread because the adapters read them there.
        activity.runOnUiThread(() -> {
            if (activity == null)
                return;
            // Leave the user's own entry out of the results
            if (contacts != null && !IrisUtils.showSelfInSearch)
            {
                if (activity != null)
                {
                    Contact selfContact = ContactsManager.getInstance().getOwnContactInfo();
                    if (selfContact != null)
                        contacts.remove(selfContact);
                }
            }

            // A query with a space is matched locally against "first last": "ann le" keeps a
            // contact whose names give "ann lee". Every contact that passes the user-id check
            // reaches searchListener.onItemAdded, even if the name test then drops it.
            if (contacts != null && searchQuery.indexOf(' ', 0) != -1)
            {
                for (Contact contact : contacts)
                {
                    // For type 3 a contact needs a user id; other types accept any contact.
                    if (!TextUtils.isEmpty(contact.getUserId()) || type != 3)
                    {
                        if (searchListener != null)
                            searchListener.onItemAdded(contact);
                        StringBuilder builder = new StringBuilder();
                        if (!TextUtils.isEmpty(contact.getFirstName()))
                            builder.append(contact.getFirstName() + " ");
                        if (!TextUtils.isEmpty(contact.getLastName()))
                            builder.append(contact.getLastName());
                        if (builder.toString().toLowerCase().contains(searchQuery.toLowerCase()))
                            contactResults.add(contact);
                    }
                }
            }
            else if (type == 3)
            {
                // Type 3 without a space in the query keeps only contacts that have a user id.
                ArrayList<Contact> tempArray = new ArrayList<Contact>();
                if (contacts != null)
                {
                    for (Contact contact : contacts)
                    {
                        if (!TextUtils.isEmpty(contact.getUserId()))
                            tempArray.add(contact);
                    }
                }
                contactResults.addAll(tempArray);
            }
            else if (contacts != null)
            {
                // A null list adds nothing in this branch.
                contactResults.addAll(contacts);
            }

            // Refreshes the adapter, section and listener, then posts the dropdown opening to the
            // list view so it runs after the data change is handled.
            if (activity != null)
            {
                activity.runOnUiThread(() -> {
                    setLoadingVisible(false);
                    directoryAdapter.notifyDataSetChanged();
                    updateContactsVisibility();
                    if (searchListener != null)
                        searchListener.onFinished();
                });

                listView.post(() -> {
                    if (listView instanceof AutoCompleteTextView && !((AutoCompleteTextView) listView).isPopupShowing())
                        ((AutoCompleteTextView) listView).showDropDown();
                });
            }
        });
    }

    /**
     * Handles a failed directory search by clearing the directory results.
     */
    @Override
    public void onError(XsiException ex)
    {
        // Ignored once any directory result has arrived for this search or when there is no query,
        // so a late error cannot wipe results already shown; otherwise it marks the directory
        // source done.
        if (fragment == null || fragment.getActivity() == null || activity == null || TextUtils.isEmpty(searchQuery) || loadedSources.contains(3))
            return;

        loadedSources.add(3);
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (activity == null)
                    return;
                contactResults.clear();
                setLoadingVisible(false);
                directoryAdapter.notifyDataSetChanged();
                updateContactsVisibility();

                // With both lists empty, listeners get onCleared if the query was emptied
                // meanwhile, and onFinished otherwise.
                if (contactResults.size() == 0 && quickResults.size() == 0)
                {
                    if (TextUtils.isEmpty(searchQuery))
                    {
                        quickResults.clear();
                        updateQuickResultsVisibility();
                        if (searchListener != null)
                            searchListener.onCleared();
                    }
                    else
                    {
                        if (searchListener != null)
                            searchListener.onFinished();
                    }
                }
            }
        });
    }

    /**
     * Updates the list for directory quick results.
     */
    @Override
    public void onCallLogsFound(ArrayList<Contact> contacts, String searchString)
    {
        // Results for a search string other than searchQuery, compared ignoring case, are dropped
        // before any UI work.
        if (activity == null || !searchString.equalsIgnoreCase(searchQuery))
            return;

        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (activity == null)
                    return;
                // Applied once per search. Whichever of the call-log and local contacts sources
                // arrives first clears quickResults and the other appends, so the two sets are
                // merged. For example if local contacts arrive first, code 2 is set and these call
                // logs are added after them.
                if (!loadedSources.contains(1))
                {
                    loadedSources.add(1);
                    if (!loadedSources.contains(2))
                        quickResults.clear();

                    // Type 1 forwards the unfiltered list to searchListener.
                    if (type == 1 && searchListener != null)
                        searchListener.onItemsAdded(contacts);

                    if (type == 3)
                    {
                        ArrayList<Contact> tempArray = new ArrayList<Contact>();
                        if (contacts != null)
                        {
                            for (Contact contact : contacts)
                            {
                                if (!TextUtils.isEmpty(contact.getUserId()))
                                    tempArray.add(contact);
                            }
                        }

                        quickResults.addAll(tempArray);
                    }
                    else if (contacts != null)
                        quickResults.addAll(contacts);

                    updateQuickResultsVisibility();
                    quickResultsAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Updates the list for local quick results.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
    {
        // loadedSources is null after detach; code 2 means this search already has its local
        // results.
        if (loadedSources == null || loadedSources.contains(2))
            return;

        // A loader whose URI differs from the last one built in onCreateLoader belongs to an older
        // query and is ignored.
        if (loaderUri != null && loader != null && loader instanceof CursorLoader)
        {
            Uri currentLoaderUri = ((CursorLoader)loader).getUri();
            if (currentLoaderUri != null)
            {
                String currentUri = currentLoaderUri.toString();
                if (!loaderUri.equalsIgnoreCase(currentUri))
                    return;
            }
        }

        loadedSources.add(2);

        // Create a list of private contacts from the data
        ArrayList<PhoneNumbers> tempResults = new ArrayList<>();
        // Keyed by contact id so each contact appears once: the first row whose number passes
        // isGlobalPhoneNumber after separators are stripped is kept, and later rows for the same
        // contact are skipped.
        Hashtable<String, PhoneNumbers> tempHashtable = new Hashtable<String, PhoneNumbers>();
        if (cursor != null && !cursor.isClosed())
        {
            try
            {
                while (cursor.moveToNext())
                {
                    String id = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
                    String name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                    String number = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    String trimmedNumber = PhoneNumberUtils.stripSeparators(number);
                    if (PhoneNumberUtils.isGlobalPhoneNumber(trimmedNumber) && tempHashtable.get(id) == null)
                    {
                        PhoneNumbers privateContact = new PhoneNumbers();
                        privateContact.setId(id);
                        privateContact.setDisplayName(name);
                        privateContact.setType(2);
                        privateContact.setPhotoUri(getPhotoThumbUri(cursor));
                        tempResults.add(privateContact);
                        tempHashtable.put(id, privateContact);
                    }
                }

                // Clears only when call-log results have not arrived yet, so results from both
                // sources stay together.
                if (!loadedSources.contains(1))
                    quickResults.clear();

                quickResults.addAll(tempResults);
                updateQuickResultsVisibility();
                quickResultsAdapter.notifyDataSetChanged();
                if (searchListener != null)
                    searchListener.onFinished();
            }
            finally
            {
                // The cursor is closed after reading even if a step above throws.
                cursor.close();
            }
        }
    }

    /**
     * Updates the visibility of the quick results views based on the search query and size of the quick results data.
     */
    private void updateQuickResultsVisibility()
    {
        // Three states: no results and no query hide the section, no results with a query show the
        // header and the no-matches text, and any results show the header and hide the no-matches
        // row. setAdapterEnabled keeps the merged list's rows in step with the views' visibility.
        if (quickResults.size() == 0)
        {
            if (TextUtils.isEmpty(searchQuery))
            {
                mergeAdapter.setAdapterEnabled(quickResultsHeader, false);
                mergeAdapter.setAdapterEnabled(quickResultsNoMatches, false);
                quickResultsHeader.setVisibility(View.GONE);
                quickResultsNoMatches.setVisibility(View.GONE);
            }
            else
            {
                mergeAdapter.setAdapterEnabled(quickResultsHeader, true);
                mergeAdapter.setAdapterEnabled(quickResultsNoMatches, true);
                quickResultsHeader.setVisibility(View.VISIBLE);
                updateSectionVisibility(quickResultsNoMatches, true, false);
            }
        }
        else
        {
            mergeAdapter.setAdapterEnabled(quickResultsHeader, true);
            quickResultsHeader.setVisibility(View.VISIBLE);
            mergeAdapter.setAdapterEnabled(quickResultsNoMatches, false);
            quickResultsNoMatches.setVisibility(View.GONE);
        }
    }

    /**
     * Updates the visibility of the contact views based on the search query and size of the contact data.
     */
    private void updateContactsVisibility()
    {
        // Same three states as updateQuickResultsVisibility, applied to the directory section.
        if (contactResults.size() == 0)
        {
            if (TextUtils.isEmpty(searchQuery))
            {
                mergeAdapter.setAdapterEnabled(directoryHeader, false);
                mergeAdapter.setAdapterEnabled(directoryNoMatches, false);
                directoryHeader.setVisibility(View.GONE);
                directoryNoMatches.setVisibility(View.GONE);
            }
            else
            {
                mergeAdapter.setAdapterEnabled(directoryHeader, true);
                mergeAdapter.setAdapterEnabled(directoryNoMatches, true);
                directoryHeader.setVisibility(View.VISIBLE);
                updateSectionVisibility(directoryNoMatches, true, false);
            }
        }
        else
        {
            mergeAdapter.setAdapterEnabled(directoryHeader, true);
            directoryHeader.setVisibility(View.VISIBLE);
            mergeAdapter.setAdapterEnabled(directoryNoMatches, false);
            directoryNoMatches.setVisibility(View.GONE);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {
    }

    /**
     * Creates the SearchLoader for local quick results.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle b)
    {
        // loaderUri is updated only when the bundle carries a query, so onLoadFinished compares
        // against the newest real query.
        String tempSearchQuery = null;
        if (b != null)
            tempSearchQuery = b.getString(DIRECTORY_SEARCH_QUERY);

        Uri uri = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI, Uri.encode(tempSearchQuery));
        if (tempSearchQuery != null)
            loaderUri = uri.toString();

        // No selection or sort order is given; CONTENT_FILTER_URI matches against the query
        // appended to its path.
        CursorLoader cursorLoader = new CursorLoader(context, uri, projection,
                null, null, null);
        return cursorLoader;
    }

    public void detach()
    {
        // Cancels the running loader and any pending delayed search, then drops references;
        // callbacks arriving later see a null fragment, activity or loadedSources and return
        // early.
        ContactsManager.getInstance().refreshDirectory();
        if (fragment.getLoaderManager() != null)
        {
            Loader<Cursor> loader = fragment.getLoaderManager().getLoader(
                    DIRECTORY_SEARCH_LOADER);
            if (loader != null)
                loader.cancelLoad();
        }
        if (searchRunnable != null)
            handler.removeCallbacks(searchRunnable);
        listView = null;
        directoryAdapter = null;
        quickResultsAdapter = null;
        contactResults = null;
        quickResults = null;
        loadedSources = null;
        mergeAdapter = null;
        directoryHeader = null;
        quickResultsHeader = null;
        directoryNoMatches = null;
        quickResultsNoMatches = null;
        context = null;
        activity = null;
        searchQuery = null;
        fragment = null;
    }

    public void setSearchListener(CallLogCallback listener)
    {
        searchListener = listener;
    }

    public void setOnClickListener(View.OnClickListener listener)
    {
        clickListenerSet = true;
        clickListener = listener;
    }

    public void setOnTouchListener(View.OnTouchListener listener)
    {
        touchListener = listener;
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener)
    {
        itemClickListenerSet = true;
        itemClickListener = listener;
    }

    public ArrayList<Contact> getContactResults()
    {
        // Returns the list the directory adapter shows, not a copy; it is null after detach.
        return contactResults;
    }

    private String getPhotoThumbUri(Cursor cur)
    {
        // Returns null when the cursor lacks the thumbnail column, instead of passing -1 to
        // getString.
        int index = cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI);
        return index != -1 ? cur.getString(index) : null;
    }

    public void loadMore()
    {
        // Asks for the next page only when a query of two or more characters is active, some but
        // not all enterprise records have arrived, and this page was not already asked for. For
        // example with loadedCount 50 and totalRecords 120 it asks from index 51; a second call
        // before results arrive sees startIndex 51 and does nothing.
        if (!TextUtils.isEmpty(searchQuery) && searchQuery.length() >= 2 && startIndex != loadedCount + 1 && loadedCount > 0 && loadedCount < totalRecords)
        {
            setLoadingVisible(true);
            startIndex = loadedCount + 1;
            AppLogger.logDebug(TAG, "Load more contacts, StartIndex = " + startIndex);
            ContactsManager.getInstance().startSearch(searchQuery, getDirectoryTypes(), this, false, startIndex);
        }
    }

    private List<DirectoryType> getDirectoryTypes()
    {
        // For type 3 the enterprise-common, personal and group-common types are removed from the
        // list ContactsManager returns before it is used for the search.
        List<DirectoryType> directoryTypes = ContactsManager.getInstance().getDirectoryTypes();
        if (type == 3 && directoryTypes != null)
        {
            directoryTypes.remove(DirectoryType.ENTERPRISE_COMMON);
            directoryTypes.remove(DirectoryType.PERSONAL);
            directoryTypes.remove(DirectoryType.GROUP_COMMON);
        }
        return directoryTypes;
    }

    private void setLoadingVisible(boolean isVisible)
    {
        // The footer spinner is never shown while the directory list is empty; a new search shows
        // progress in the no-matches rows instead.
        if (contactResults.size() == 0)
            isVisible = false;
        mergeAdapter.setAdapterEnabled(footerView, isVisible);
        footerView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }
}
