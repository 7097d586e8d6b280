/*
 * Shows the support links from the config details held by HttpManager as a list, and hands a
 * tapped link to the host HomeScreenActivity. onViewCreated sets the toolbar title, then loadLinks
 * builds the adapter, layout manager and divider on the weblink_list view. loadLinks runs again on
 * each configuration change, so the list is rebuilt in place. A tapped row opens either in the
 * app's web link view or through openWebLink, depending on the link's target. The toolbar gets the
 * main menu and a close icon.
 */
package org.belrito.iris.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.belrito.android.umslibrary.model.LinkBean;
import com.ikusicloud.SmartParrot.R;

import java.util.List;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapter.LinkAdapter;
import org.belrito.iris.customviews.ListDividerDecoration;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.util.ItemClickSupport;

public class SupportLinksFragment extends ToolbarFragment implements ItemClickSupport.OnItemClickListener {

    public static final String TAG = SupportLinksFragment.class.getSimpleName();

    private View rootView;
    private RecyclerView recyclerView;
    private LinkAdapter adapter;
    private LinkBean linkBean;
    private ListDividerDecoration divider;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An options menu is requested only when the isTablet resource is false.
        setHasOptionsMenu(!getResources().getBoolean(R.bool.isTablet));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.common_expandable_listview, null, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
        loadLinks();
        setupFooter();
        setupHeader();
    }

    public void initViews(View rootView) {
        getToolbar();
        setHeader(getString(R.string.support_links), null, null, null, null);
    }

    public void loadLinks() {
        // If the bean is null or holds no links, nothing below runs: the list keeps whatever
        // adapter it had before, and adapter stays null if no earlier call set it.
        linkBean = HttpManager.getInstance().getConfigDetails().getLinkBean();

        List<LinkBean.Link> linkList;
        if ((linkBean != null) && ((linkList = linkBean.getLinks()) != null && linkList.size() > 0)) {
            // The divider is made once and reused, so the same instance can be removed and
            // re-added on every reload.
            if (divider == null)
                divider = new ListDividerDecoration(getContext(), R.drawable.list_divider);

            adapter = new LinkAdapter(getContext(), linkList);
            adapter.setHasStableIds(true);

            recyclerView = (RecyclerView) rootView.findViewById(R.id.weblink_list);
            RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getAppContext());
            recyclerView.setLayoutManager(mLayoutManager);
            // Removing before adding stops repeated calls, such as the one from
            // onConfigurationChanged, from stacking a second copy of the divider.
            recyclerView.removeItemDecoration(divider);
            recyclerView.addItemDecoration(divider);
            recyclerView.setAdapter(adapter);

            ItemClickSupport itemClickSupport = ItemClickSupport.attachTo(recyclerView);
            itemClickSupport.setOnItemClickListener(this);
        }
    }

    public void setupFooter() {

    }

    public void setupHeader() {
    }

    @Override
    protected void setupToolbar(Toolbar toolbar, BaseDialogFragment baseFragment, Toolbar.OnMenuItemClickListener listener) {
        baseFragment.inflateToolbarMenu(toolbar, R.menu.main_menu, listener);
        onPrepareOptionsMenu(toolbar.getMenu());
        baseFragment.setToolbarNavigation(toolbar, R.drawable.action_top_nav_close_icon, (View.OnClickListener) null);
    }

    @Override
    protected boolean handleMenuItem(MenuItem item) {
        return onOptionsItemSelected(item);
    }


    /**
     * The icon and listener are passed straight to the host, so getActivity must be a
     * HomeScreenActivity or the cast fails.
     */
    @Override
    protected void setNavigation(boolean isMenu, int icon, View.OnClickListener listener) {
        ((HomeScreenActivity) getActivity()).configureHomeButton(isMenu, listener, icon);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuilds the adapter from the current config details after a rotation or other
        // configuration change.
        loadLinks();
    }

    @Override
    public void onItemClick(RecyclerView parent, int position, View v) {
        LinkBean.Link item = (LinkBean.Link) adapter.getItem(position);

        // Links without a URL are ignored. A target of "main", in any case, shows the link inside
        // the app through showWebLinkView; any other or missing target goes to openWebLink with
        // both flags true.
        if (item != null && item.getUrl() != null) {
            if (item.getTarget() != null && item.getTarget().equalsIgnoreCase("main")) {
                ((HomeScreenActivity) getActivity()).showWebLinkView(item);
            } else {
                ((HomeScreenActivity) getActivity()).openWebLink(item, true, true);
            }
        }
    }
}
