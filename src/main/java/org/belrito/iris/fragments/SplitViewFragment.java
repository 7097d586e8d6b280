/*
 * Hosts a two-pane dialog, a menu pane and a content pane each with its own toolbar, and fills the
 * panes with message fragments through the child fragment manager. Once the view exists, a posted
 * task reads fragmentId from the arguments and asks HomeScreenActivity to show the messages list
 * or a message's details. Back navigation walks the child back stack and dismisses the dialog when
 * one entry is left. On tablets, a configuration change detaches both pane fragments, reinflates
 * and rebinds the layout, then reattaches them. Dismissal pops the child back stack.
 */
package org.belrito.iris.fragments;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.belrito.android.log.AppLogger;
import com.ikusicloud.SmartParrot.R;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.util.Branding;
import org.belrito.iris.util.IrisUtils;

public class SplitViewFragment extends BaseDialogFragment {
    private View rootView;
    private FrameLayout menuFrame;
    private FrameLayout contentFrame;
    /**
     * Used only to post the first showFragment call so it runs after onViewCreated returns.
     */
    private Handler handler = new Handler();
    private Toolbar menuToolbar;
    private Toolbar contentToolbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLogger.logDebug("SplitViewFragment", "Launching SplitViewFragment");
        setStyle(STYLE_NO_FRAME, R.style.AppDialogTheme);
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_split_view, null, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        AppLogger.logDebug("SplitViewFragment", "onViewCreated");
        initViews(view);
        resizeDialog();
        setupListeners();
        setupObservers();
        // Posting defers showing until the current message finishes. With no arguments, nothing is
        // shown.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Bundle bundle = SplitViewFragment.this.getArguments();
                if (bundle != null) {
                    showFragment(bundle);
                }
            }
        });
    }


    /**
     * Looks views up in rootView rather than the argument, so rootView must be set first, as
     * createContentView and onConfigurationChanged do.
     */
    public void initViews(View view) {
        clearToolbar();
        menuToolbar = rootView.findViewById(R.id.menu_tool_bar);
        menuFrame = rootView.findViewById(R.id.menu_frame);
        contentToolbar = rootView.findViewById(R.id.content_tool_bar);
        contentFrame = rootView.findViewById(R.id.content_frame);
        menuToolbar.setBackgroundColor(Branding.resolveColor(getContext(), R.color.PrimaryBackground));
        contentToolbar.setBackgroundColor(Branding.resolveColor(getContext(), R.color.PrimaryBackground));
    }

    public void resizeDialog() {

    }

    public void setupListeners() {

    }

    public void setupObservers() {

    }

    /**
     * Only the content toolbar and content frame change; the menu pane keeps its visibility.
     */
    public void setToolbarsVisibility(int visibilty) {
        contentToolbar.setVisibility(visibilty);
        contentFrame.setVisibility(visibilty);
    }

    /**
     * Default navigation for the content toolbar: step back through the child back stack.
     */
    View.OnClickListener contentNavListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            navigateBack();
        }
    };
    /**
     * Default navigation for the menu toolbar: close the dialog.
     */
    View.OnClickListener closeListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            dismiss();
        }
    };

    /**
     * With one entry left, the whole dialog is dismissed rather than popping to an empty pane;
     * with none, nothing happens. Otherwise the top entry is popped. If a menu fragment is
     * present, the content toolbar is reset and any message selection is cleared.
     */
    public void navigateBack() {
        FragmentManager fragmentManager = getChildFragmentManager();
        if (fragmentManager != null && fragmentManager.getBackStackEntryCount() > 0) {
            if (fragmentManager.getBackStackEntryCount() == 1) {
                dismiss();
            } else {
                fragmentManager.popBackStack();
                Fragment menuFragment = getChildFragmentManager().findFragmentById(R.id.menu_frame);
                if (menuFragment != null) {
                    resetToolbarViews();
                    if (menuFragment instanceof MessagesFragment) {
                        ((MessagesFragment)menuFragment).clearSelection(true);
                    }
                }
            }
        }
    }

    /**
     * A null listener picks the default for the chosen toolbar. The content description is the
     * close text in every case.
     */
    public void setNavigation(Drawable navIcon, View.OnClickListener listener, boolean isContentToolbar) {
        if (listener == null) {
            if (isContentToolbar) {
                listener = contentNavListener;
            } else {
                listener = closeListener;
            }
        }
        Toolbar toolbar = isContentToolbar ? contentToolbar : menuToolbar;
        toolbar.setNavigationIcon(navIcon);
        toolbar.setNavigationOnClickListener(listener);
        toolbar.setNavigationContentDescription(getString(R.string.ctd_close));
    }

    public Toolbar getContentToolbar() {
        return contentToolbar;
    }

    public Toolbar getMenuToolbar() {
        return menuToolbar;
    }

    /**
     * fragmentId 2008 shows the messages list, with the content pane visible only in tablet
     * landscape. 2009 shows message details with the content pane visible. Other ids do nothing,
     * and the host must be a HomeScreenActivity.
     */
    public void showFragment(Bundle bundle) {
        switch (bundle.getInt("fragmentId")) {
            case 2008:
                setToolbarsVisibility(!IrisUtils.isTabletLandscape() ? View.GONE : View.VISIBLE);
                ((HomeScreenActivity) getActivity()).showMessagesFragment(bundle, getChildFragmentManager());
                break;
            case 2009: {
                setToolbarsVisibility(View.VISIBLE);
                ((HomeScreenActivity) getActivity()).showMessageDetails(bundle, getChildFragmentManager());
                break;
            }
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Clear the back stack on dismiss.
        for (int i = 0; i < getChildFragmentManager().getBackStackEntryCount(); i++) {
            FragmentManager.BackStackEntry backStackEntry = getChildFragmentManager().getBackStackEntryAt(i);
            // Each entry is popped by its id, inclusive, before the base class handles the
            // dismissal.
            getChildFragmentManager().popBackStack(backStackEntry.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        super.onDismiss(dialog);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only tablets rebuild the panes; on other devices only the base class reacts.
        if (getResources().getBoolean(R.bool.isTablet)) {
            FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
            Fragment menuFragment = getChildFragmentManager().findFragmentById(R.id.menu_frame);
            Fragment contentFragment = getChildFragmentManager().findFragmentById(R.id.content_frame);
            if (menuFragment != null) {
                fragmentTransaction.detach(menuFragment);
            }
            if (contentFragment != null) {
                fragmentTransaction.detach(contentFragment);
            }
            // State loss is allowed because this can run after state is saved. Pending
            // transactions run at once so both fragments are detached before the views are
            // replaced.
            fragmentTransaction.commitAllowingStateLoss();
            getChildFragmentManager().executePendingTransactions();
            rootView = reinflateContent();
            initViews(rootView);
            fragmentTransaction = getChildFragmentManager().beginTransaction();
            if (menuFragment != null) {
                // A menu fragment makes content visibility depend on orientation, but a content
                // fragment then forces it visible. For example, in tablet portrait with both
                // fragments present it ends VISIBLE.
                setToolbarsVisibility(IrisUtils.isTabletLandscape() ? View.VISIBLE : View.GONE);
                fragmentTransaction.attach(menuFragment);
            }
            if (contentFragment != null) {
                setToolbarsVisibility(View.VISIBLE);
                fragmentTransaction.attach(contentFragment);
            }
            fragmentTransaction.commitAllowingStateLoss();
            getChildFragmentManager().executePendingTransactions();
        }
    }

    public boolean isFragmentAbsent(String tag) {
        // True when no child fragment has the given tag.
        return getChildFragmentManager().findFragmentByTag(tag) == null;
    }

    private void resetToolbarViews() {
        // Clears the menu items and hides the title, subtitle, unread count, presence and cancel
        // views, skipping any the layout lacks. Content visibility is then set by orientation.
        contentToolbar.getMenu().clear();
        //Get the views and hide them.
        int[] views = {R.id.toolbar_title, R.id.toolbar_subtitle, R.id.unreadcount, R.id.toolbar_presence, R.id.toolbar_cancel};
        for (int i = 0; i < views.length; i++) {
            View view = contentToolbar.findViewById(views[i]);
            if (view != null) {
                view.setVisibility(View.GONE);
            }
        }
        setToolbarsVisibility(IrisUtils.isTabletLandscape() ? View.VISIBLE : View.GONE);
    }
}
