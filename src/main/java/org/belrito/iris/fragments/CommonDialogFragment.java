/*
 * Hosts a child screen inside a no-title dialog with a branded toolbar whose close icon pops the
 * fragment through HomeScreenActivity by default. Once the view exists, onViewCreated runs the
 * overridable hooks onViewReady, resizeDialog, onLoadData and onBindData in that order. It then
 * posts handleFragmentArgs to the handler, which reads the integer "fragmentId" from the arguments
 * and opens the matching screen in the child fragment manager. The fragmentId field and a 500 ms
 * reset task together make a repeat of the same id within that window be logged and skipped.
 */
package org.belrito.iris.fragments;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ikusicloud.SmartParrot.R;
import com.belrito.android.log.AppLogger;

import java.util.ArrayList;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.datamodel.db.Contact;
import org.belrito.iris.util.Branding;
import org.belrito.iris.util.IrisUtils;

/**
 * Common Container Dialog Fragment for showing Fragments that don't load their own dialog.
 */
public class CommonDialogFragment extends BaseDialogFragment {
    private View rootView;
    private Toolbar toolbar;
    /**
     * Created with no looper argument, so it posts to the looper of the thread that constructs the
     * fragment; both the reset task and the deferred argument handling run there.
     */
    private Handler handler = new Handler();
    private RelativeLayout toolbarRoot;
    /**
     * Last processed id, with 0 meaning none. A bundle with no "fragmentId" key reads as 0,
     * matches this reset value and opens nothing.
     */
    public int fragmentId = 0;
    /**
     * Clearing the id lets the same id be processed again once the window has passed.
     */
    private Runnable resetFragmentIdTask = new Runnable() {
        @Override
        public void run() {
            AppLogger.logDebug("CommonDialogFragment", "Processed fragmentId " + fragmentId);
            fragmentId = 0;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLogger.logDebug("CommonDialogFragment", "Launching CommonDialogFragment");
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_main_dialog, null, false);
        toolbarRoot = (RelativeLayout) rootView.findViewById(R.id.tool_bar_root);
        toolbar = (Toolbar) rootView.findViewById(R.id.content_tool_bar);
        toolbar.setBackgroundColor(Branding.resolveColor(getContext(), R.color.PrimaryBackground));
        setToolbar(toolbar);
        // Outside touches cannot dismiss the dialog, so the navigation icon is the way out.
        getDialog().setCanceledOnTouchOutside(false);
        // Passing a null listener selects the default close behaviour in setToolbarNavigation.
        this.setToolbarNavigation(IrisUtils.getTintedDrawable(R.drawable.action_top_nav_close_icon, R.color.ContentBackground), null);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewReady(view);
        resizeDialog();
        onLoadData();
        onBindData();
        // The first reset is scheduled here; handleFragmentArgs cancels it and schedules it again
        // whenever a new id arrives.
        handler.postDelayed(resetFragmentIdTask, 500);
        // Posting defers argument handling until after the four hooks above have returned.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Bundle bundle = getArguments();
                if (bundle != null) {
                    handleFragmentArgs(bundle);
                }
            }
        });
    }

    public void onViewReady(View view) {

    }

    public void resizeDialog() {

    }

    public void onLoadData() {
    }

    public void onBindData() {

    }
    
    public void replaceToolbar(Toolbar toolbar) {
        // replace the toolbar
        toolbarRoot.removeAllViews();
        // All children of the container are removed first, so only the new toolbar remains in it.
        // Later calls such as hideCancelButton and setToolbarNavigation act on the new toolbar.
        toolbarRoot.addView(toolbar);
        this.toolbar = toolbar;
        this.toolbar.setBackgroundColor(Branding.resolveColor(getContext(), R.color.PrimaryBackground));

        // set up the new toolbar
        this.setToolbar(toolbar);
    }
    
    public Toolbar hideCancelButton() {
        // The toolbar is returned even when it has no cancel view.
        TextView lCancel = (TextView) toolbar.findViewById(R.id.toolbar_cancel);
        if (lCancel != null) {
            lCancel.setVisibility(View.GONE);
        }
        return toolbar;
    }
    
    /**Sets the toolbar navigation drawable and click listener*/
    public void setToolbarNavigation(Drawable drawable, android.view.View.OnClickListener listener) {
        // default the close listener
        if(listener == null) {
            // The default close action casts the host activity, so it requires the host to be a
            // HomeScreenActivity.
            listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((HomeScreenActivity) getActivity()).popFragment(true);
                }
            };
        }

        // set the navigation data
        toolbar.setNavigationIcon(drawable);
        toolbar.setNavigationOnClickListener(listener);
    }

    public void handleFragmentArgs(Bundle bundle) {
        int newFragmentId = bundle.getInt("fragmentId");
        // For example, if 2002 arrives twice within 500 ms, the first call opens the dial pad and
        // the second only logs.
        if(fragmentId == newFragmentId) {
            AppLogger.logDebug("CommonDialogFragment", "Processing fragmentId " + fragmentId);

        } else {
            fragmentId = newFragmentId;
            AppLogger.logDebug("CommonDialogFragment", "Process fragmentId " + fragmentId);
            // Removing and then posting restarts the 500 ms window from now rather than keeping
            // the earlier deadline.
            handler.removeCallbacks(resetFragmentIdTask);
            handler.postDelayed(resetFragmentIdTask, 500);

            switch (newFragmentId) {

                case 2001:
                    // Unchecked cast: the "participantList" value must have been stored as an
                    // ArrayList of Contact.
                    ArrayList<Contact> groupMembers = (ArrayList<Contact>) bundle.getSerializable("participantList");
                    ((HomeScreenActivity)getActivity()).openGroupMembersFromList(groupMembers, getChildFragmentManager());
                    break;

                case 2002:
                    ((HomeScreenActivity)getActivity()).showDialPad(bundle, getChildFragmentManager());
                    break;

                case 2003:
                    ((HomeScreenActivity)getActivity()).showNewCallFragment(bundle, getChildFragmentManager());
                    break;

                case 2004:
                    ((HomeScreenActivity)getActivity()).showCallsFragment(bundle, getChildFragmentManager());
                    break;

                case 2005:
                    ((HomeScreenActivity)getActivity()).showGuestParticipantScreen(bundle, getChildFragmentManager());
                    break;

                case 2006:
                    ((HomeScreenActivity)getActivity()).showPreferenceScreen(bundle, getChildFragmentManager());
                    break;

                case 2007:
                    ((HomeScreenActivity)getActivity()).showDirectoryScreen(getChildFragmentManager());
                    break;

                case 2010:
                    ((HomeScreenActivity)getActivity()).showContactProfileScreen(bundle, getChildFragmentManager());
                    break;

                case 2011:
                    ((HomeScreenActivity)getActivity()).showNativeContactDetailScreen(bundle, getChildFragmentManager());
                    break;

                default:
                    // Any other id goes to launchFragment with the "position" extra, or -1 when it
                    // is absent.
                    int position = bundle.getInt("position", -1);
                    ((HomeScreenActivity)getActivity()).launchFragment(position,newFragmentId, getChildFragmentManager(), null);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Cancels a pending reset so it cannot run after the fragment is destroyed.
        handler.removeCallbacks(resetFragmentIdTask);
        super.onDestroy();
    }


}
