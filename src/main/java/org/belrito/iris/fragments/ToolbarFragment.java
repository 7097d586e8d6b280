package org.belrito.iris.fragments;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.TextView;

import com.belrito.android.umslibrary.model.DeploymentModel;
import com.ikusicloud.SmartParrot.R;

import java.util.Arrays;

import org.belrito.iris.activity.BaseFragmentActivity;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.util.Branding;
import org.belrito.iris.util.IrisUtils;

/**
 * Common class for providing the full screen fragments with common look and feel.
 * This class is used in all full screen fragements
 */
public abstract class ToolbarFragment extends Fragment {

        //This is the default tool bar
        public Toolbar storedToolbar;

        //This is the currently operating toolbar
        private Toolbar activeToolbar;

        /**
         * These views are filled by configureToolbar and stay null until it runs.
         */
        private TextView titleView;
        private TextView subtitleView;
        private TextView unreadCountView;
        private View presenceView;
        private TextView cancelView;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
                return super.onCreateView(inflater, container, savedInstanceState);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
                super.onViewCreated(view, savedInstanceState);
                // The activity's content toolbar is assumed to exist; its unread count is reset to
                // hidden for each new fragment view.
                Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.content_tool_bar);

                View unreadcount = toolbar.findViewById(R.id.unreadcount);
                if(unreadcount != null) {
                        unreadcount.setVisibility(View.GONE);
                }

                // The dialer is full screen on phones in landscape mode, so the
                // toolbar is hidden
                if(!getResources().getBoolean(R.bool.isTablet) &&
                        getClass().getSimpleName()
                                .equalsIgnoreCase(DialerFragment.class.getSimpleName())
                        && getResources().getConfiguration().orientation
                        == Configuration.ORIENTATION_LANDSCAPE) {
                        // toolbar has already been dereferenced above, so this null check cannot
                        // take effect.
                        if(toolbar != null) {
                                toolbar.setVisibility(View.GONE);
                        }
                } else {
                        // Other screens remove the show-when-locked flag from the activity window,
                        // so only the landscape phone dialer keeps it.
                        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
                }
        }


        /**
         * Sets the toolbar to use for this fragment
         * @param toolbar Toolbar to show
         */
        public void setToolbar(Toolbar toolbar) {
                storedToolbar = toolbar;
        }

        /**
         * Return the TextView for the title.
         * @return the view or null
         */
        public TextView getTitleView() {
                return titleView;
        }

        /**
         * Return the TextView for the subtitle.
         * @return the view or null
         */
        public TextView getSubtitleView() {
                return subtitleView;
        }

        /**
         * Return the TextView for the unread message count.
         * @return the view or null
         */
        public TextView getUnreadCountView() {
                return unreadCountView;
        }

        /**
         * Return the View for presence.
         * @return the view or null
         */
        public View getPresenceView() {
                return presenceView;
        }

        /**
         * Return the TextView for the cancel button.
         * @return the view or null
         */
        public TextView getCancelView() {
                return cancelView;
        }

        /**
         * Run on ui thread
         * @param runnable the runnable to execute
         */
        protected void runOnUi(Runnable runnable){
                // This goes through the host's postOnMainHandler rather than runOnUiThread and assumes the
                // host is a BaseFragmentActivity.
                if(getActivity() != null)  {
                        ((BaseFragmentActivity) getActivity()).postOnMainHandler(runnable);
                }
        }

        /**
         * Get the application context, or null when not attached to an activity
         */
        protected Context getAppContext() {
                return getActivity() != null ? getActivity().getApplicationContext() : null;
        }


        protected BaseFragmentActivity getHostActivity() {
                return (BaseFragmentActivity)getActivity();
        }

        // Virtual method for returning option menu ids
        public int[] getMenuOptionIds() { return new int[] { }; }

        @Override
        public void onPrepareOptionsMenu(Menu menu) {
                if(menu == null) return;
                int size = menu.size();
                int[] optionList = getMenuOptionIds();
                // binarySearch below is only valid on a sorted array; subclasses may return their
                // ids in any order.
                Arrays.sort(optionList);
                for (int i = 0; i < size; i++) {
                        MenuItem item = menu.getItem(i);

                        // Colorize the text in the action bar's search input
                        if(item.getItemId() == R.id.action_search) {
                                SearchView searchView = (SearchView)item.getActionView();
                                if(searchView != null) {
                                        // The search text field is looked up by its resource name,
                                        // searched in the app package.
                                        int id = searchView.getContext().getResources().getIdentifier("search_src_text", "id", getContext().getPackageName());
                                        TextView searchText = (TextView)searchView.findViewById(id);
                                        if(searchText != null) {
                                                searchText.setHintTextColor(Branding.resolveColor(searchView.getContext(), R.color.DimmedText));
                                        }
                                }
                        }

                        //Overriding the icon color with the toolbar content color from theme
                        Drawable d = item.getIcon();
                        if(d != null) {
                                int color = Branding.resolveColor(getContext(), R.color.ContentBackground);
                                // The filter is set before mutate, so it may act on the shared
                                // drawable too; the icon is then tinted again below.
                                d.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                                d = d.mutate();
                                item.setIcon(d);
                        }

                        IrisUtils.tintDrawable(item.getIcon(), R.color.ContentBackground);

                        // Only menu items whose id is found in optionList are shown
                        int foundIndex = -1;
                        // With the default empty list every menu item is hidden; subclasses must
                        // list the ids they want shown.
                        if(optionList != null && optionList.length > 0) {
                                foundIndex = Arrays.binarySearch(optionList, item.getItemId());
                        }
                        if(foundIndex >= 0) {
                                item.setVisible(true);
                        } else {
                                item.setVisible(false);
                        }
                }
        }

        private View.OnClickListener navigationClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                        ((HomeScreenActivity) getActivity()).popFragment(false);
                }
        };

        private Toolbar.OnMenuItemClickListener menuItemListener = new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) { return handleMenuItem(item); }
        };

        /**
         * Checks to see if the keyboard is shown on the screen by comparing the root view
         * height with the visible display frame.
         * This listener will call onKeyboardShown and onKeyboardHidden.
         */
        public ViewTreeObserver.OnGlobalLayoutListener keyboardListener = new ViewTreeObserver.OnGlobalLayoutListener()
        {
                @Override
                public void onGlobalLayout() {
                        // A visible-frame height at least 100 px shorter than the root view counts
                        // as the keyboard showing.
                        final int TABLET_MIN_SIZE = 100;
                        View view = getView();
                        if(view != null) {
                                Rect r = new Rect();
                                view.getWindowVisibleDisplayFrame(r);

                                int screenHeight = view.getRootView().getHeight();
                                // The space hidden below the visible frame, for example 1920 -
                                // 1100 = 820 px while the keyboard is open.
                                int keypadHeight = screenHeight - (r.bottom - r.top);

                                if(keypadHeight > TABLET_MIN_SIZE) {
                                        onKeyboardShown();
                                } else {
                                        onKeyboardHidden();
                                }
                        }
                }
        };

        /**
         * Called when the keyboard is shown on the screen. Can be overridden if
         * callback editing of menu is needed.
         */
        protected void onKeyboardShown() { }

        /**
         * Called when the keyboard is hidden on the screen. Can be overridden if
         * callback editing of menu is needed.
         */
        protected void onKeyboardHidden() { }

        /**
         * Returns a usable Toolbar object that this Fragment can place it's right
         * side menu options.
         * @return Toolbar or null if none was found
         */
        public Toolbar getToolbar() {
                return configureToolbar(null);
        }

        /**
         * Returns a usable Toolbar object that this Fragment can place it's right
         * side menu options.
         * @param args Any arguments that might have been passed into the Fragment.
         * @return Toolbar or null if none was found
         */
        public Toolbar configureToolbar(Bundle args) {
                // Bundle keys: target is compared with the landing page to decide home; leftMenu,
                // split and profileDialog choose the source of the toolbar.
                if(args != null) {
                boolean home = false;
                        if(args.containsKey("target")) {
                                DeploymentModel.TargetType target = (DeploymentModel.TargetType)args.getSerializable("target");
                                home = ((HomeScreenActivity)getActivity()).getLandingPage() == target;
                        }

                        boolean leftMenu = args.getBoolean("leftMenu", false);
                        boolean split = args.getBoolean("split", false);
                        boolean profileDialog = args.getBoolean("profileDialog", false);

                        if(split) {
                                SplitViewFragment parent = (SplitViewFragment)getParentFragment();
                                // In a split view the parent fragment must be a SplitViewFragment,
                                // or the cast fails.
                                activeToolbar = leftMenu ? parent.getMenuToolbar() : parent.getContentToolbar();
                                setupToolbar(activeToolbar, parent, menuItemListener);
                        } else if(profileDialog) {
                                // ContactDetail dialog not a split view so needs special handling
                                ContactDetailDialogFragment parent = (ContactDetailDialogFragment)getParentFragment();
                                activeToolbar = parent.getToolbar();
                                setupToolbar(activeToolbar, parent, menuItemListener);
                        } else if(home && leftMenu) {
                                activeToolbar = (Toolbar) getActivity().findViewById(R.id.menu_tool_bar);
                                setupToolbar(activeToolbar, null, menuItemListener);
                        } else if(home && !leftMenu) {
                                activeToolbar = (Toolbar) getActivity().findViewById(R.id.content_tool_bar);
                                // The home content toolbar only gets the close icon for
                                // navigation; setupToolbar is not called, so no menu is inflated.
                                setNavigation(true, R.drawable.action_top_nav_close_icon, navigationClickListener);
                        } else {
                                // If here, we need to show a back button on the toolbar so that
                                // the fragment can properly be dismissed
                                activeToolbar = createDefaultToolbar();
                        }
                } else {
                        // With no arguments the default toolbar is always used.
                        activeToolbar = createDefaultToolbar();
                }

                // Each view can be null if the chosen toolbar's layout lacks it; callers of the
                // getters must check.
                titleView = (TextView)activeToolbar.findViewById(R.id.toolbar_title);
                subtitleView = (TextView)activeToolbar.findViewById(R.id.toolbar_subtitle);
                unreadCountView = (TextView)activeToolbar.findViewById(R.id.unreadcount);
                presenceView = activeToolbar.findViewById(R.id.toolbar_presence);
                cancelView = (TextView)activeToolbar.findViewById(R.id.toolbar_cancel);

                return activeToolbar;
        }

        /**
         * Creates and configures a default Toolbar for this fragment. On tablets the
         * parent dialog fragment provides the toolbar, on phones the activity's
         * content toolbar is used.
         * @return A valid Toolbar object
         */
        public Toolbar createDefaultToolbar() {
                if(getResources().getBoolean(R.bool.isTablet)) {
                        // On tablets the parent fragment must be a CommonDialogFragment, or the
                        // cast fails.
                        CommonDialogFragment parent = (CommonDialogFragment) getParentFragment();
                        if(storedToolbar != null) {
                                // A toolbar stored with setToolbar replaces the parent's default
                                // before it is configured.
                                parent.replaceToolbar(storedToolbar);
                        }

                        activeToolbar = parent.hideCancelButton();
                        setupToolbar(activeToolbar, parent, menuItemListener);
                } else {
                        activeToolbar = (Toolbar) getActivity().findViewById(R.id.content_tool_bar);
                        setNavigation(true, R.drawable.action_top_nav_close_icon, navigationClickListener);
                        activeToolbar.setNavigationContentDescription(getString(R.string.close));
                }
                return activeToolbar;
        }

        /**
         * Set the header for this fragment.
         * @param title Title text to show
         * @param subTitle Subtitle text to show
         * @param count Unread messages to show
         * @param presence Presence to show
         * @param action Action text to show
         */
        public void setHeader(String title, String subTitle, String count, String presence, String action) {
                setTextOrHide(titleView, title);
                setTextOrHide(subtitleView, subTitle);
                setTextOrHide(unreadCountView, count);
                setTextOrHide(cancelView, action);

                // Presence is only ever hidden here and never shown again; showing it again is
                // left to the caller.
                if(presenceView != null && TextUtils.isEmpty(presence)) {
                        presenceView.setVisibility(View.GONE);
                }
        }

        /**
         * Sets a textview with text or hides if it doesn't exist. Helper method for setHeader.
         * @param view TextView
         * @param text Text
         */
        public void setTextOrHide(TextView view, String text) {
                if(view != null) {
                        if(!TextUtils.isEmpty(text)) {
                                view.setText(text);
                                view.setVisibility(View.VISIBLE);
                        } else {
                                view.setVisibility(View.GONE);
                        }
                }
        }

        /**
         * Virtual method to handle updates when this fragment is online/offline.
         * @param online Whether we are online or offline
         */
        public void setOnline(boolean online) { }

        /**
         * Main method to set the Toolbar and any required listeners.
         * @param toolbar Toolbar to configure
         * @param baseInstance Instance of the parent BaseDialogFragment calling this
         * @param menuListener Menu listener for options
         */
        protected abstract void setupToolbar(Toolbar toolbar, BaseDialogFragment baseInstance, Toolbar.OnMenuItemClickListener menuListener);

        /**
         * Handles showing the navigation UI controls. This can either be the sliding
         * drawer hamburger icon or the back arrow.
         * @param handlingMenu Whether we're dealing with the left menu or not
         * @param icon Icon to show
         * @param listener Custom listener for when the icon is clicked
         */
        protected abstract void setNavigation(boolean handlingMenu, int icon, View.OnClickListener listener);

        /**
         * Handle menu item clicks
         * @param item Menu item clicked.
         * @return True on success
         */
        protected abstract boolean handleMenuItem(MenuItem item);
}
