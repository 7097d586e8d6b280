/*
 * Lists the favorite contacts with their presence. Each onResume asks ContactsManager to load the
 * favorites with this fragment as the ListCallback. onItemsLoaded collects their ids, asks
 * PresenceManager for presence and shows the favorites at once with the presence list
 * fetchPresences returns. When the server answer arrives, the callback replaces only the presence
 * list. The favorites and presences lists belong to the fragment and are shared with
 * FavoritesAdapter, so every change refills them in place on the UI thread and then notifies the
 * adapter. A tap opens the contact by its id.
 */
package org.belrito.iris.fragments;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.belrito.android.umslibrary.model.PresenceBean;
import com.belrito.android.umslibrary.response.PresenceInfoResponse;
import com.ikusicloud.SmartParrot.R;

import java.util.ArrayList;
import java.util.List;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapter.FavoritesAdapter;
import org.belrito.iris.callback.ListCallback;
import org.belrito.iris.core.ContactsManager;
import org.belrito.iris.core.PresenceManager;
import org.belrito.iris.customviews.ListDividerDecoration;
import org.belrito.iris.datamodel.db.Contact;
import org.belrito.iris.util.ItemClickSupport;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Drawer screen listing the favorite contacts with their presence; a tap opens the contact.
 */
public class FavoritesFragment extends ToolbarFragment implements ItemClickSupport.OnItemClickListener, ListCallback<Contact> {

    public static final String TAG = FavoritesFragment.class.getSimpleName();

    private View rootView;
    private RecyclerView recyclerView;
    private FavoritesAdapter adapter;
    /**
     * Both lists are the instances the adapter holds. They are only cleared and refilled, never
     * reassigned, because a new list would leave the adapter showing the old one.
     */
    private List<Contact> favorites = new ArrayList<>();
    private List<PresenceBean> presences = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(!getResources().getBoolean(R.bool.isTablet));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.common_recyclerview, null, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getToolbar();
        setHeader(getString(R.string.drawer_favorites), null, null, null, null);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getAppContext()));
        recyclerView.addItemDecoration(new ListDividerDecoration(getContext(), R.drawable.list_divider));
        adapter = new FavoritesAdapter(getContext(), favorites, presences);
        recyclerView.setAdapter(adapter);
        ItemClickSupport.attachTo(recyclerView).setOnItemClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume so that favorites changed on other screens show when the user
        // returns.
        ContactsManager.getInstance().loadFavorites(this);
    }

    /**
     * Called on the loader thread with the favorites from the database; their presence is asked
     * for and the list redrawn when it arrives.
     */
    @Override
    public void onItemsLoaded(List<Contact> items) {
        // Each favorite adds its contact id as a presence key, and a null item list gives an empty
        // request.
        List<String> jids = new ArrayList<>();
        if (items != null) {
            for (Contact contact : items) {
                jids.add(contact.getContactId());
            }
        }
        // The returned list is shown right away, and the callback later delivers the server's
        // presence for the same ids.
        List<PresenceBean> cached = PresenceManager.getInstance().fetchPresences(jids, new Callback<PresenceInfoResponse>() {
            @Override
            public void onResponse(Call<PresenceInfoResponse> call, Response<PresenceInfoResponse> response) {
                PresenceInfoResponse body = response.body();
                if (body != null && body.getUsers() != null) {
                    // Passing null items keeps the favorites on screen and replaces only the
                    // presence list.
                    showFavorites(null, body.getUsers());
                }
            }

            @Override
            public void onFailure(Call<PresenceInfoResponse> call, Throwable throwable) {
            }
        });
        // A null list from fetchPresences leaves the current presence list as it is.
        showFavorites(items, cached);
    }

    private void showFavorites(final List<Contact> items, final List<PresenceBean> users) {
        // Both callers run off the UI thread (the loader and the HTTP callback), so the list
        // changes and the notify are posted there together.
        runOnUi(new Runnable() {
            @Override
            public void run() {
                // Either argument may be null, which leaves that list unchanged.
                if (items != null) {
                    favorites.clear();
                    favorites.addAll(items);
                }
                if (users != null) {
                    presences.clear();
                    presences.addAll(users);
                }
                // adapter stays null until onViewCreated has run.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public void onItemClick(RecyclerView parent, int position, View v) {
        Contact contact = (Contact) adapter.getItem(position);
        if (contact != null) {
            Bundle bundle = new Bundle();
            // Only the contact id travels in the bundle to the detail screen.
            bundle.putString("contactId", contact.getContactId());
            ((HomeScreenActivity) getActivity()).showContactDetails(bundle);
        }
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

    @Override
    protected void setNavigation(boolean isMenu, int icon, View.OnClickListener listener) {
        ((HomeScreenActivity) getActivity()).configureHomeButton(isMenu, listener, icon);
    }
}
