/*
 * Shows the pending join requests that MUCManager holds and lets the user answer each one. The
 * list is copied from getPendingInviteList on each resume and after every answer, into a list that
 * GuestParticipantAdapter shares. The adapter's accept and reject buttons call onClick. onClick
 * picks either a guest-room call or a guest-join call from the request type, picks accept or
 * reject from the button id, and subscribes to the Observable that call returns. On success the
 * list and the pending notification refresh on the UI thread, and errors are only logged.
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

import com.belrito.android.log.AppLogger;
import com.ikusicloud.SmartParrot.R;

import java.util.ArrayList;
import java.util.List;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapter.GuestParticipantAdapter;
import org.belrito.iris.core.MUCManager;
import org.belrito.iris.customviews.ListDividerDecoration;
import org.belrito.iris.datamodel.db.MUCInfo;

import rx.Observable;

/**
 * Pending requests to join the user's room (guests, type 2, and subscribers, type 4); each row
 * accepts or rejects its request.
 */
public class GuestRequestsFragment extends ToolbarFragment implements View.OnClickListener {

    public static final String TAG = GuestRequestsFragment.class.getSimpleName();

    private View rootView;
    private GuestParticipantAdapter adapter;
    /**
     * Shared with the adapter, and loadRequests refills it in place.
     */
    private List<MUCInfo> requests = new ArrayList<>();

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
        setHeader(getString(R.string.guest_request_join_title), null, null, null, null);

        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getAppContext()));
        recyclerView.addItemDecoration(new ListDividerDecoration(getContext(), R.drawable.list_divider));
        adapter = new GuestParticipantAdapter(getContext(), requests);
        // The adapter's row buttons report to this fragment's onClick.
        adapter.setClickListener(this);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        loadRequests();
    }

    private void loadRequests() {
        // The manager's entries are copied into the fragment's own list, so a null pending list
        // just leaves the screen empty.
        requests.clear();
        List<MUCInfo> pending = MUCManager.getInstance().getPendingInviteList();
        if (pending != null) {
            requests.addAll(pending);
        }
        // Needs the adapter, which onViewCreated creates before onResume first runs.
        adapter.notifyDataSetChanged();
    }

    /**
     * Accept and reject buttons carry their request as the tag.
     */
    @Override
    public void onClick(View view) {
        if (!(view.getTag() instanceof MUCInfo)) {
            return;
        }
        MUCInfo request = (MUCInfo) view.getTag();
        // Any other tagged button counts as reject.
        boolean accept = view.getId() == R.id.accept;
        Observable<String> response;
        // Type 2 requests are answered with the IQ id, the room id and the nick. Every other type
        // passes the whole request.
        if (request.getMucInfoType() == 2) {
            response = accept
                    ? MUCManager.getInstance().acceptGuestRoom(request.getIqId(), request.getRoomJid(), request.getParticipantNick())
                    : MUCManager.getInstance().rejectGuestRoom(request.getIqId(), request.getRoomJid(), request.getParticipantNick());
        } else {
            response = accept
                    ? MUCManager.getInstance().acceptGuestJoin(request)
                    : MUCManager.getInstance().rejectGuestJoin(request);
        }
        // The refresh is posted to the UI thread because loadRequests notifies the adapter.
        response.subscribe(result -> runOnUi(() -> {
            // The answer can arrive after the screen has closed, and without an activity nothing
            // is reloaded.
            if (getActivity() != null) {
                loadRequests();
                MUCManager.getInstance().updateGuestPendingNotification();
            }
        }), error -> AppLogger.logException(TAG, "Guest request response failed", error));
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
