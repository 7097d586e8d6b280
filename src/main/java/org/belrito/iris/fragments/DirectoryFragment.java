/*
 * Shows a directory list that DirectorySearchController drives. onViewCreated builds the
 * controller over the RecyclerView, hooks row taps to this fragment and runs an empty search so
 * the list fills at once. The toolbar search passes the typed text to search(). updateEmptyViews
 * and updateTopEmptyText share the focus flag and the query, and together these two values decide
 * whether the hint view shows. A tap on a real contact opens a detail screen through
 * HomeScreenActivity, and taps on placeholder rows are ignored. The controller is destroyed and
 * dropped along with the view, and the null checks then turn later calls into no-ops.
 */
package org.belrito.iris.fragments;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.belrito.android.xsilibrary.contact.Contact;
import com.ikusicloud.SmartParrot.R;

import java.util.Arrays;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.customviews.DirectorySearchController;
import org.belrito.iris.util.ItemClickSupport;

/**
 * Drawer directory screen: lists the saved directory and searches the local, native and
 * enterprise directories with the toolbar search; a tap opens the contact.
 */
public class DirectoryFragment extends ToolbarFragment implements ItemClickSupport.OnItemClickListener {

    public static final String TAG = DirectoryFragment.class.getSimpleName();

    /**
     * Ids the search controller gives its no-match and loading rows.
     */
    private static final String[] PLACEHOLDER_IDS = {"-100", "-200", "-300", "-400"};

    private View rootView;
    private View emptyView;
    private DirectorySearchController searchController;
    private boolean searchFocused;
    /**
     * Starts empty and never becomes null, because both setters replace null with an empty string,
     * so TextUtils.isEmpty only tests for typed text.
     */
    private String query = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only non-tablet layouts register an options menu, which carries the search action named
        // in getMenuOptionIds.
        setHasOptionsMenu(!getResources().getBoolean(R.bool.isTablet));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent and kept in rootView for the view lookups in onViewCreated.
        rootView = inflater.inflate(R.layout.directory_fragment, null, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getToolbar();
        setHeader(getString(R.string.directory), null, null, null, null);

        emptyView = rootView.findViewById(R.id.emptyText);
        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.directory_list);
        searchController = new DirectorySearchController(getAppContext(), recyclerView, 0);
        // The controller's own click listener is cleared because taps reach onItemClick through
        // the ItemClickSupport listener attached below.
        searchController.setClickListener(null);
        searchController.setup(this, rootView);
        ItemClickSupport.attachTo(recyclerView).setOnItemClickListener(this);
        // The empty query fills the list before anything has been typed.
        search("");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (searchController != null) {
            // Nulling the field after destroy makes later search() and onItemClick calls do
            // nothing until a new view creates a new controller.
            searchController.destroy();
            searchController = null;
        }
    }

    @Override
    public int[] getMenuOptionIds() {
        return new int[]{R.id.action_search};
    }

    /**
     * Searches every directory source (local 1, native 2, enterprise 4) for the query.
     */
    public void search(String query) {
        // Example: search(null) stores "" and passes "" on. Before the view exists, or after it is
        // destroyed, the query is only stored.
        this.query = query != null ? query : "";
        if (searchController != null) {
            // 7 is 1 + 2 + 4, the three source values listed above added together.
            searchController.search(this.query, 7);
        }
    }

    /**
     * The search hint shows while the toolbar search has focus and nothing is typed.
     */
    public void updateEmptyViews(boolean hasFocus) {
        searchFocused = hasFocus;
        refreshEmptyView();
    }

    public void updateTopEmptyText(String text) {
        query = text != null ? text : "";
        refreshEmptyView();
    }

    private void refreshEmptyView() {
        if (emptyView != null) {
            // Example: with focus and query "", the hint shows. Typing "ab" or losing focus hides
            // it.
            emptyView.setVisibility(searchFocused && TextUtils.isEmpty(query) ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onItemClick(RecyclerView parent, int position, View v) {
        Contact contact = searchController != null ? searchController.getItem(position) : null;
        // Nothing opens for a null contact or for a row whose id equals one of the placeholder
        // ids.
        if (contact != null && !Arrays.asList(PLACEHOLDER_IDS).contains(contact.getId())) {
            Bundle bundle = new Bundle();
            bundle.putSerializable("contactInfo", contact);
            // device (native) contacts, type 2, have their own profile screen
            if (contact.isLocalType()) {
                ((HomeScreenActivity) getActivity()).showNativeContactDetails(bundle);
            } else {
                ((HomeScreenActivity) getActivity()).showContactDetails(bundle);
            }
        }
    }

    @Override
    protected void setupToolbar(Toolbar toolbar, BaseDialogFragment baseFragment, Toolbar.OnMenuItemClickListener listener) {
        baseFragment.inflateToolbarMenu(toolbar, R.menu.main_menu, listener);
        // Runs the fragment's menu preparation on the newly inflated toolbar menu so that it
        // matches the options menu state.
        onPrepareOptionsMenu(toolbar.getMenu());
        baseFragment.setToolbarNavigation(toolbar, R.drawable.action_top_nav_close_icon, (View.OnClickListener) null);
    }

    @Override
    protected boolean handleMenuItem(MenuItem item) {
        return onOptionsItemSelected(item);
    }

    @Override
    protected void setNavigation(boolean isMenu, int icon, View.OnClickListener listener) {
        ((HomeScreenActivity) getActivity()).configureHomeButton(isMenu, listener, icon);
    }
}
