/*
 * Shows the notifications held by the SystemNotificationManager singleton in a RecyclerView. A
 * ContentObserver, registered in setupViews and unregistered in onDestroy, refreshes the adapter
 * when the data changes. Row buttons route back to onClick with the notification id in the view
 * tag, which clears, opens, retries or refreshes rows through the manager and the adapter. The
 * toolbar close button finishes the host activity, and a configuration change rebuilds the whole
 * list.
 */
package org.belrito.iris.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.belrito.android.log.AppLogger;
import com.ikusicloud.SmartParrot.R;

import org.belrito.iris.activity.BaseFragmentActivity;
import org.belrito.iris.activity.SystemNotificationsActivity;
import org.belrito.iris.adapter.NotificationAdapter;
import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.core.SystemNotificationManager;
import org.belrito.iris.customviews.ListDividerDecoration;
import org.belrito.iris.datamodel.Notification2;
import org.belrito.iris.util.IrisUtils;

public class NotificationsFragment extends ToolbarFragment implements View.OnClickListener {

    public static final String TAG = NotificationsFragment.class.getSimpleName();

    private View rootView;

    private RecyclerView notificationsList;

    private NotificationAdapter adapter;

    private Toolbar toolbar;
    private ActionBar actionBar;

    /**
     * Created on the thread that builds the fragment. The observer delivers onChange through it,
     * and the configuration-change rebuild is posted to it.
     */
    private Handler handler = new Handler();
    private NotificationObserver observer = new NotificationObserver(handler);

    private ListDividerDecoration dividerDecoration;


    public NotificationsFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_notifications, null, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

		setupViews(view);
		resizeDialog();
		onBindViews();
		onSetupListeners();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();

        SystemNotificationManager manager = SystemNotificationManager.getInstance();
        // Undoes the registration made in setupViews.
        manager.unregisterObserver(observer);
	}

	public void setupViews(View root) {
		notificationsList = (RecyclerView) root.findViewById(R.id.notifications_list);

		SystemNotificationManager manager = SystemNotificationManager.getInstance();
        manager.registerObserver(observer);

        manager.resetIds();

        // The divider object is created once and reused across rebuilds; each setupViews call
        // removes it before adding it, so the list holds it only once.
        if (dividerDecoration == null) {
            dividerDecoration = new ListDividerDecoration(getContext(), R.drawable.list_divider);
        }

		// The adapter reads the manager's notification list and sends row clicks to this
		// fragment's onClick.
		adapter = new NotificationAdapter(getActivity(), manager.getNotifications(), this);
        adapter.setHasStableIds(true); //this will enable stable ids
		RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getAppContext());
		notificationsList.setLayoutManager(mLayoutManager);
        notificationsList.removeItemDecoration(dividerDecoration);
        notificationsList.addItemDecoration(dividerDecoration);
		notificationsList.setAdapter(adapter);

        // The toolbar is looked up in the activity, not in this fragment's view, and the cast
        // below requires the host to be SystemNotificationsActivity.
        toolbar = (Toolbar) getActivity().findViewById(R.id.content_tool_bar);
        // The navigation icon finishes the activity; this is skipped when the fragment is already
        // detached.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = getActivity();
                if (activity != null){
                    activity.finish();
                }
            }
        });

        actionBar = ((SystemNotificationsActivity) getActivity()).getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        Drawable dr = ContextCompat.getDrawable(getContext(), R.drawable.action_top_nav_close_icon);
        if (dr != null) {
            // mutate gives this drawable its own state, so tinting does not change other places
            // that use the same icon resource.
            dr = dr.mutate();
            IrisUtils.tintDrawable(dr, R.color.SecondaryBackground);
            actionBar.setHomeAsUpIndicator(dr);
        }
        // Gives the close action a content description for accessibility services.
        actionBar.setHomeActionContentDescription(R.string.ctd_close);
	}

	public void resizeDialog() {
		
	}

	public void onBindViews() {
		
	}

	public void onSetupListeners() {
		
	}

    @Override
    protected void setupToolbar(Toolbar toolbar, BaseDialogFragment baseDialogFragment, Toolbar.OnMenuItemClickListener listener) {

    }

    @Override
    protected boolean handleMenuItem(MenuItem item) {
        return false;
    }

    @Override
    protected void setNavigation(boolean justHideDirect, int iconId, View.OnClickListener listener) {

    }

	@Override
	public void onClick(View view) {
        SystemNotificationManager manager = null;
        int id = 0;
		switch (view.getId()) {
            case R.id.cancel:
            	// Cancel finishes the activity without setting a result.
            	getActivity().finish();
            	break;
            case R.id.more:
                AppLogger.logDebug(TAG, "Onclick of SystemNotification More");
                manager = SystemNotificationManager.getInstance();
                // Each row button's tag must hold the notification id as an Integer; the cast
                // fails on any other tag.
                id = (Integer)view.getTag();
                Notification2 more = new Notification2(id);
                // A Notification2 built from the id serves as the lookup key for indexOf, so the
                // match depends on Notification2's equals. The list itself is not changed here;
                // when the id is found, the adapter re-reads its rows from the manager's current
                // list.
                int position = manager.getNotifications().indexOf(more);
                if (position != -1){
                    adapter.notifyItemRemoved(position);
                    adapter.notifyDataSetChanged();
                }
                break;
        case R.id.view:
                AppLogger.logDebug(TAG, "Onclick of SystemNotification View");
				manager = SystemNotificationManager.getInstance();
				id = (Integer)view.getTag();
                // Only id 1012 returns to the calling activity, as the "id" extra with RESULT_OK,
                // and closes this screen; other ids only log.
                if(id == 1012) {
                    Intent intent = new Intent();
                    intent.putExtra("id", id);
                    getActivity().setResult(Activity.RESULT_OK, intent);
                    getActivity().finish();
                }
			break;	
        case R.id.clear:
                AppLogger.logDebug(TAG, "Onclick of SystemNotification Clear");
				manager = SystemNotificationManager.getInstance();
				id = (Integer)view.getTag();
				// After the manager clears the notification, every row is redrawn from its list.
				manager.clearNotification(id, true);
				adapter.notifyDataSetChanged();
				break;
        case R.id.retry:
            AppLogger.logDebug(TAG, "Onclick of SystemNotification Retry");
            manager = SystemNotificationManager.getInstance();
            id = (Integer)view.getTag();
            // Id 1008 opens the password dialog. For other ids, a found notification is only
            // logged to analytics with a try-again label, and an unknown id does nothing.
            if (id == 1008){
                showChangePasswordDialog();
            } else {
                Notification2 notification = manager.getNotification(id);
                if (notification != null){
                    Analytics.getInstance().getInternalEvents().logNotification(notification.getMessage(), "try again");
                }
            }
            break;
        default:
            break;
		}
	}

    private void showChangePasswordDialog() {
        UpdatePasswordFragment fragment = new UpdatePasswordFragment();

        // With no host activity the dialog is not shown.
        BaseFragmentActivity activity = getHostActivity();
        if (activity != null) {
            activity.getFragmentDelegate().showDialog(fragment, getChildFragmentManager(), UpdatePasswordFragment.TAG);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Posted to the handler so the rebuild runs after the configuration change is handled,
        // against the current view.
        handler.post(new Runnable() {
            @Override
            public void run() {
                SystemNotificationManager.getInstance().resetIds();
                // Rebuilding reruns setupViews in full: it registers the observer again, creates a
                // new adapter and replaces the divider.
                setupViews(getView());
            }
        });
    }

    /**
     * Observer that redraws the list when the notification data reports a change.
     */
    class NotificationObserver extends ContentObserver {

        public NotificationObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // The adapter is refreshed only while the fragment is attached to an activity.
            super.onChange(selfChange, uri);
            Activity activity = getActivity();
            if (activity != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
