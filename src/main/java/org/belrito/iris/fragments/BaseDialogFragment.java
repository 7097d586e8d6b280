package org.belrito.iris.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ikusicloud.SmartParrot.R;

import org.belrito.iris.activity.BaseFragmentActivity;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.callbacks.CallingModuleManager;
import org.belrito.iris.core.NetworkStatus;
import org.belrito.iris.util.Branding;
import org.belrito.iris.util.IrisUtils;

/**
 * Common class for providing the common look and feel for tablet fragments.
 * This class is used in all fragements which is shown as Popup/Dialog
 */
public abstract class BaseDialogFragment extends DialogFragment {

        /**
         * Holder of the in-call bar at the top of the dialog; it is clickable and returns to the
         * active call.
         */
        private ViewGroup progressBar;
        private TextView titleView;
        private TextView actionButton;
        private ImageView closeButton;
        private ViewGroup toolbarRoot;
        private ViewGroup dialogContainer;
        private DialogInterface.OnKeyListener keyListener;
        private RelativeLayout networkErrorBar;
        /**
         * Shared handler for the in-call bar and the default close button; any other view id is
         * ignored.
         */
        private View.OnClickListener clickListener = new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                        int id = view.getId();
                        if(id == R.id.call_progress_bar) {
                            // The cast assumes the host is a HomeScreenActivity whenever a call is
                            // active and the bar is tapped.
                            if(CallingModuleManager.getInstance().isCallInProgress()) {
                                ((HomeScreenActivity)getActivity()).showActiveCallScreen(getActivity().getSupportFragmentManager());
                                CallingModuleManager.getInstance().onReturnToCall();
                            }
                        } else if(id == R.id.toolbar_close) {
                                dismiss();
                        }
                }
        };

        /**
         * Default navigation handler used by setToolbarNavigation when no listener is given; it
         * passes true to the home screen.
         */
        private View.OnClickListener navigationClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                        ((HomeScreenActivity) getActivity()).popFragment(true);
                }
        };

        @Override
        public void setStyle(int style, int theme) {
            // Tablets show these fragments as floating dialogs without a title; split views and
            // phones keep the style they asked for.
            if(getResources().getBoolean(R.bool.isTablet) && !(this instanceof SplitViewFragment)) {
                // Only the new chat dialog keeps the requested theme
                int dialogStyle = this instanceof NewChatDialogFragment ? theme : 0;
                super.setStyle(DialogFragment.STYLE_NO_TITLE, dialogStyle);
            } else {
                    super.setStyle(style, theme);
            }
        }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent so the layout is not attached twice; the common frame holds the
        // toolbar, in-call bar, network bar and content.
        View view = inflater.inflate(R.layout.fragment_common_dialog, null, false);

        progressBar = (ViewGroup)view.findViewById(R.id.call_progress_bar);
        progressBar.setOnClickListener(clickListener);

        toolbarRoot = (ViewGroup)view.findViewById(R.id.tool_bar_root);
        titleView = (TextView)view.findViewById(R.id.toolbar_title);
        actionButton = (TextView)view.findViewById(R.id.toolbar_action_btn);
        closeButton = (ImageView)view.findViewById(R.id.toolbar_close);


        //Tint the close button to content icon color
        IrisUtils.tintImageView(closeButton, R.color.ContentBackground);

        networkErrorBar = (RelativeLayout) view.findViewById(R.id.network_error_bar);
        // The network bar only reflects the state at creation time; setOnline is the hook
        // subclasses use for later changes.
        if(NetworkStatus.getInstance().isConnected(getActivity()))
        {
                networkErrorBar.setVisibility(View.GONE);
        }
        else {
                networkErrorBar.setVisibility(View.VISIBLE);
        }

        closeButton.setOnClickListener(clickListener);
        // The default look is applied before createContentView runs, so subclasses that style the
        // toolbar there override these values.
        setActionTextAppearance(R.style.commonActionStyle);
        setToolbarColor(R.color.PrimaryBackground);

        dialogContainer = (ViewGroup)view.findViewById(R.id.dialogContainerId);
        // Subclasses provide their content here; a null result leaves the container empty.
        View containerView = createContentView(inflater, container, savedInstanceState);
            //Add the new view to the parent container.
        if (containerView != null) {
            dialogContainer.addView(containerView );
        }


        // On tablets, the keyListener check ensures the back-key handler and dialog settings are
        // installed only once per fragment instance.
        if(getResources().getBoolean(R.bool.isTablet) && keyListener == null) {

                // Touching outside must not close the tablet dialog; it is closed only with back,
                // the close button or a cancel.
                getDialog().setCanceledOnTouchOutside(false);
                getDialog().getWindow().setSoftInputMode(
                                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

                keyListener = new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                                boolean handled = false;
                                if (keyCode == KeyEvent.KEYCODE_BACK) {
                                        // A null event is treated like key-up; acting only on
                                        // ACTION_UP keeps one back press from being handled twice.
                                        if(event == null || event.getAction() == KeyEvent.ACTION_UP) {
                                                // A split view goes back one level inside itself
                                                // instead of closing the whole dialog.
                                                if(BaseDialogFragment.this instanceof SplitViewFragment) {
                                                        ((SplitViewFragment)BaseDialogFragment.this).navigateBack();
                                                } else {
                                                        // The state-loss variant allows the back key to
                                                        // close the dialog even after state has been saved.
                                                        dismissAllowingStateLoss();
                                                }
                                                handled = true;
                                        }
                                }
                                return handled;
                        }
                };
                getDialog().setOnKeyListener(keyListener);
        }

        return view;
    }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // This runs after onCreateView so progressBar is set, and the dialog window exists for
            // the status bar color.
            updateProgressBar();
            // Turn the screen on for the dialog, but do not show it over the lock screen
            Dialog dialog = getDialog();
            if (dialog != null) {
                dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES);
                // SHOW_WHEN_LOCKED is added and then cleared right away, so only screen-on and
                // cheek-press flags stay in effect.
                dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            }
        }

        @Override
        public void onResume() {
                super.onResume();
                // Size is recalculated on every resume and on each configuration change so
                // rotation updates the 70% by 80% tablet window.
                resizeDialog();
        }

        @Override
        public void onPause() {
                super.onPause();
        }

        @Override
        public void onConfigurationChanged(Configuration newConfig) {
                super.onConfigurationChanged(newConfig);
                resizeDialog();
        }

        // Virtual method to handle updates when this fragment is online/offline
        public void setOnline(boolean online) {}

        /**
         * Run on ui thread
         * @param runnable the runnable to execute
         */
        protected void runOnUi(Runnable runnable){
                if(getActivity() != null && runnable != null) {
                        getActivity().runOnUiThread(runnable);
                }
        }

        /**
         * Creates the view for the content area. Inheriting fragments should
         * implement this method instead of onCreateView() to show a new view.
         * Inheriting fragments should also use this method if any custom
         * toolbar buttons or menus should exist.
         * @param inflater the layout inflater to use
         * @param container the container view for the content
         * @param savedInstanceState previous state if one exists
         * @return created view
         */
        public abstract View createContentView(LayoutInflater inflater, ViewGroup container,               Bundle savedInstanceState);

        /**
         * Get the application context, or null when not attached to an activity
         */
        protected Context getAppContext() {
                return getActivity() != null ? getActivity().getApplicationContext() : null;
        }

        /**
         * Set the status bar color.  Only affects Lollipop and higher
         * @param colorId Color to set
         */
        public void setStatusBarColor(int colorId) {
                // Before the dialog exists this method does nothing, so neither the color nor
                // FLAG_SECURE is applied.
                Dialog dialog = getDialog();
                if(dialog != null) {
                        Window window = getDialog().getWindow();

                        if(Build.VERSION.SDK_INT >= 21) {
                                // Draw the status bar background in the given color
                                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                                // The status bar color API needs API 21; on older systems only the
                                // screenshot flag can be set.
                                window.setStatusBarColor(Branding.resolveColor(getContext(), colorId));
                        }

                        // Block screenshots when they are disabled by configuration
                        if(getResources().getBoolean(R.bool.disable_screenshot)) {
                                // FLAG_SECURE is only ever added here, never removed, so it stays
                                // on for the lifetime of the window.
                                window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
                        }
                }
        }

        public void updateProgressBar() {
            // Only show the red in-call bar at the top on phones
            if(!getResources().getBoolean(R.bool.isTablet)) {
                // The second tablet check is redundant, since this branch only runs on phones.
                if(CallingModuleManager.getInstance().isCallInProgress() && !getResources().getBoolean(R.bool.isTablet)) {
                    setStatusBarColor(R.color.SymbolicRed);
                    progressBar.setVisibility(View.VISIBLE);
                } else {
                    setStatusBarColor(R.color.PrimaryBackground);
                    TextView progressText = (TextView)progressBar.findViewById(R.id.callProgressText);
                    // The old call duration is cleared so stale text does not show up when the bar
                    // appears for the next call.
                    progressText.setText("");
                    progressBar.setVisibility(View.GONE);
                }
            } else {
                progressBar.setVisibility(View.GONE);
            }
        }

        /**
         * Update the call progress text with the active call's duration/progress
         * @param callDuration String The currently active call's duration
         */
        public void setProgressText(String callDuration) {
                // Updates made while the bar is hidden are dropped, so the text only changes
                // during an active call on phones.
                if(progressBar.getVisibility() == View.VISIBLE) {
                        TextView progressText = (TextView)progressBar.findViewById(R.id.callProgressText);
                        progressText.setText(callDuration);
                }
        }

        /**
         * Sets the title text to the passed resource id.
         * @param id the resource id
         */
    public void setTitle(int id) {
        // The title setters do nothing before onCreateView has found the views.
        if (titleView != null) { titleView.setText(id); }
    }
        /**
         * Sets the title text to a custom string
         * @param text the title text
         */
    public void setTitle(String text) {
        if (titleView != null) { titleView.setText(text); }
    }

        /**
         * Sets the toolbar's action text to the passed resource id.
         * @param id the resource id
         */
    public void setActionText(int id) {
            if (actionButton != null) { actionButton.setText(id); }
    }

    /**
     * Set the appearance style of the action button (set text color, etc)
     * @param id The resource id for the style to set
     */
    public void setActionTextAppearance(int id) {
        if (actionButton != null) {
            // TextView.setTextAppearance(int) exists only from API 23; earlier versions need the
            // Context overload.
            if (Build.VERSION.SDK_INT < 23) {
                actionButton.setTextAppearance(getContext(), id);
            }
            else {
                actionButton.setTextAppearance(id);
            }
        }
    }

        /**
         * Set the listener for the action and close buttons
         * @param view the proper button: 2 for the action button, 1 for the close button
         * @param listener The listener to use.
         */
        public void setButtonListener(int view, View.OnClickListener listener) {
                // Only 2 (action) and 1 (close) are recognized; any other value does nothing.
                // Replacing the close listener drops the default dismiss.
                if (view == 2) {
                        if (actionButton != null) { actionButton.setOnClickListener(listener); }
                } else if (view == 1) {
                        if (closeButton != null) { closeButton.setOnClickListener(listener); }
                }
        }

        /**
         * Toggle the visibility of the action button.
         * @param visibility The value to set (View.VISIBLE, View.INVISIBLE, View.GONE)
         */
        public void setActionVisibility(int visibility) {
                if (actionButton != null) { actionButton.setVisibility(visibility); }
        }

        /**
         * Toggle the visibility of the close button.
         * @param visibility The value to set (View.VISIBLE, View.INVISIBLE, View.GONE)
         */
        public void setCloseVisibility(int visibility) {
                if (closeButton != null) { closeButton.setVisibility(visibility); }
        }

        /**
         * Set the icon for the close button.
         * @param iconResId The resource id of the icon
         */
        public void setCloseIcon(int iconResId) {
                // Unlike the other setters there is no null check, so this must be called after
                // onCreateView.
                closeButton.setImageResource(iconResId);
                IrisUtils.tintImageView(closeButton, R.color.ContentBackground);
        }

        /**
         * Releases the previous inflated view and replaces it with a new one.
         * @return the newly inflated view
         */
        public View reinflateContent() {
                if (dialogContainer.getChildCount() > 0) {
                        dialogContainer.removeAllViews();
                }
                // Content created again receives no container and no saved state, unlike the first
                // inflation.
                View view = createContentView(LayoutInflater.from(getContext()), null, null);
                if (view != null) {
                        dialogContainer.addView(view);
                }
                return view;
        }

        /**
         * Replaces the default toolbar view with a stylized Android toolbar.
         * @param toolbar the new toolbar
         */
        public void setToolbar(Toolbar toolbar) {
                toolbarRoot.removeAllViews();
                ((ViewGroup)toolbar.getParent()).removeView(toolbar);
                toolbarRoot.addView(toolbar);
                setToolbarColor(R.color.PrimaryBackground);
        }

        /**
         * Turns the default toolbar's visibility on/off.
         * @param visibility the visibility state (visible, gone)
         */
        public void setToolbarVisibility(int visibility) {
                toolbarRoot.setVisibility(visibility);
        }

        /**
         * Set the color for the toolbar.
         * @param color The resource id of the color to set.
         */
        public void setToolbarColor(int color) {
            toolbarRoot.setBackgroundColor(Branding.resolveColor(getContext(), color));
        }

        /**
         * Hides the default toolbar and removes any toolbar views set on it.
         */
        public void clearToolbar() {
                setToolbarVisibility(View.GONE);
                if (toolbarRoot.getChildCount() > 0) { toolbarRoot.removeAllViews(); }
        }

        /**
         * Handles inflating an Android toolbar menu and setting up custom variables.
         * @param toolbar Toolbar to operate on.
         * @param menuResId Menu resources to inflate.
         * @param menuItemListener Listener to capture menu clicks.
         */
        public void inflateToolbarMenu(Toolbar toolbar, int menuResId, Toolbar.OnMenuItemClickListener menuItemListener) {
                if(toolbar.getMenu() != null) {
                        // Clear the menu first so that duplicate menu items aren't shown
                        toolbar.getMenu().clear();
                }

                // Old menu items are cleared before the menu resource is inflated, so repeated
                // calls do not add duplicate items.
                toolbar.inflateMenu(menuResId);
                toolbar.setOnMenuItemClickListener(menuItemListener);
        }

        /**
         * Sets the navigation icon and its click listener on the toolbar.
         * @param toolbar Toolbar to operate on.
         */
        public void setToolbarNavigation(Toolbar toolbar, int resourceId, View.OnClickListener listener) {
                toolbar.setNavigationIcon(IrisUtils.getTintedDrawable(resourceId, R.color.ContentBackground));
                // With a null listener the default one is used, which passes true to the home
                // screen.
                toolbar.setNavigationOnClickListener(listener == null ? navigationClickListener : listener);
        }

        /**
         * Obtain a reference to the parent activity
         * @return The parent activity
         */
        public BaseFragmentActivity getHostActivity() {
                return (BaseFragmentActivity)getActivity();
        }

        /**
     * Resize the dialog window on tablets
     */
        private void resizeDialog() {
                if(getResources().getBoolean(R.bool.isTablet) && !(this instanceof SplitViewFragment)) {
                        Window window = getDialog().getWindow();
                        if (window != null) {
                                DisplayMetrics metrics = getResources().getDisplayMetrics();
                                int width = metrics.widthPixels;
                                int height = metrics.heightPixels;
                                WindowManager.LayoutParams params = window.getAttributes();
                                // Integer division runs first and then the multiply, so widths are
                                // rounded down to 100 px steps: 1280 gives 12*70 = 840, not 896.
                                params.width =  (width / 100) * 70;
                                params.height = (height / 100) * 80;
                                window.setAttributes(params);
                        }
                }
        }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        super.onCancel(dialogInterface);
        // A cancel also goes through dismiss, so the home screen still receives its post-dismiss
        // update.
        dismiss();
    }

    @Override
    public void dismiss() {
        // The state-loss variant is always used, so dismissing after onSaveInstanceState does not
        // throw.
        dismissAllowingStateLoss();

        // Let the home screen update once the dialog is dismissed.
        if (getActivity() != null) {
                if (getActivity() instanceof HomeScreenActivity) {
                        ((HomeScreenActivity) getActivity()).updateWebViewOnDismiss(true);
                }
        }
    }

}
