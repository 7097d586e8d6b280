/*
 * Shows a hub settings screen with one switch row that turns the hub on or off, and hosts a child
 * HubFragment while the hub is enabled. The choice is stored as the user boolean HUB_ENABLED,
 * which defaults to true and is read both to build the row and to decide what the screen shows.
 * onViewCreated sets the header and the disabled-hub notice, then builds the list. Toggling the
 * switch or tapping the row writes the preference, sends a hub heartbeat when turning it on, and
 * calls refreshHubVisibility to swap between the embedded hub content and the notice.
 */
package org.belrito.iris.fragments;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.belrito.android.log.AppLogger;
import com.belrito.android.umslibrary.model.PreferenceItem;
import com.ikusicloud.SmartParrot.R;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapter.PreferenceAdapter;
import org.belrito.iris.core.HubManager;
import org.belrito.iris.customviews.ListDividerDecoration;
import org.belrito.iris.util.ItemClickSupport;
import org.belrito.iris.util.PreferenceUtil;

import java.util.ArrayList;

/**
 * Fragment to display the UC one Hub settings.
 */
public class HubSettingsFragment extends ToolbarFragment implements ItemClickSupport.OnItemClickListener{

    public static final String TAG = HubFragment.class.getSimpleName();
    /**
     * Kept so the refresh and setup methods can find child views after onCreateView returns.
     */
    private View rootView;
    private RecyclerView recyclerView;
    private PreferenceAdapter settingsAdapter;
    private ListDividerDecoration dividerDecoration;
    /**
     * Built anew on each setupRecyclerView call and handed to the adapter; row taps in onItemClick
     * are routed through it too.
     */
    private HubSettingsSwitchListener switchListener;
    private TextView disabledHubView;

    /**
     * The options menu is used only when the isTablet resource is false, that is on phones.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Change options menu
        setHasOptionsMenu(!getResources().getBoolean(R.bool.isTablet));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflated with no parent and not attached; the fragment manager adds the returned view to
        // the container.
        rootView = inflater.inflate(R.layout.fragment_hub_settings, null, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initViews(view);
        setupRecyclerView();
        loadSettings();
        refreshContent();
    }

    /**
     * The parameter shadows the field, but from onViewCreated both are the same view returned by
     * onCreateView.
     */
    public void initViews(View rootView){
        // Populate the main toolbar
        getToolbar();
        setHeader(getString(R.string.UC_One_Hub), null, null, null, null);

        // The format receives the hub name and the app name as its two arguments, and the result
        // is parsed as HTML so markup in the resource shows styled.
        String disabledHubText = String.format(getString(R.string.hub_disabled_info),
                getString(R.string.UC_One_Hub), getString(R.string.app_name));
        disabledHubView = (TextView)rootView.findViewById(R.id.hubDisabled);

        disabledHubView.setText(Html.fromHtml(disabledHubText));

        // Must come after disabledHubView is assigned, because refreshHubVisibility changes its
        // visibility.
        refreshHubVisibility();
    }

    public void refreshHubVisibility(){
        // A missing value counts as enabled: a user with nothing stored sees the hub content, not
        // the notice.
        boolean ucOneHubEnabled = PreferenceUtil.getUserBoolean("HUB_ENABLED", true);
        if(ucOneHubEnabled) {
            disabledHubView.setVisibility(View.GONE);
            // If the hub config or its button URL is absent, launchHubFragment does nothing, so
            // content_frame keeps whatever visibility it had before.
            launchHubFragment();
        } else {
            rootView.findViewById(R.id.content_frame).setVisibility(View.GONE);
            disabledHubView.setVisibility(View.VISIBLE);
        }
    }

    public void launchHubFragment() {

        if(HubManager.getInstance().getHubConfigDetail() != null) {
            String hubButtonUrl = HubManager.getInstance().getHubConfigDetail().getHubButtonUrl();
            if(!TextUtils.isEmpty(hubButtonUrl)) {
                rootView.findViewById(R.id.content_frame).setVisibility(View.VISIBLE);
                AppLogger.logVerbose(TAG, "Launching UC One HubSettings Fragment");
                HubFragment ucOneHubFragment = new HubFragment();
                Bundle args = new Bundle();
                args.putInt("mode", 15);
                ucOneHubFragment.setArguments(args);
                FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
                // replace swaps out any hub fragment already in content_frame, so repeated
                // refreshes leave one child, though each call adds another back-stack entry;
                // commitAllowingStateLoss lets the commit run even after state is saved.
                fragmentTransaction.replace(R.id.content_frame, ucOneHubFragment,DialingServiceFragment.TAG);
                fragmentTransaction.addToBackStack(DialingServiceFragment.TAG).commitAllowingStateLoss();
            }
        }
    }

    public void setupRecyclerView() {

        // Created once and reused across calls, so the remove below can find the same instance.
        if (dividerDecoration == null)
            dividerDecoration = new ListDividerDecoration(getContext(),
                    R.drawable.list_divider);
        switchListener = new HubSettingsSwitchListener();
        // A new adapter is built each call from the current preference, which is how
        // updateHubSetting redraws the switch.
        settingsAdapter = new PreferenceAdapter(getActivity(), buildSettingsItems());
        settingsAdapter.setHasStableIds(true);
        settingsAdapter.setSwitchListener(switchListener);

        // Setup RecyclerView
        recyclerView = (RecyclerView) rootView.findViewById(R.id.hubSettingsRecyclerView);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getAppContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Removing before adding keeps a single copy of the divider when this method runs again
        // from updateHubSetting.
        recyclerView.removeItemDecoration(dividerDecoration);
        recyclerView.addItemDecoration(dividerDecoration);
        recyclerView.setAdapter(settingsAdapter);

        // Row taps go to this fragment's onItemClick.
        ItemClickSupport itemClickSupport = ItemClickSupport.addTo(recyclerView);
        itemClickSupport.setOnItemClickListener(this);
    }



    public void loadSettings() {

    }

    public void refreshContent() {

    }

    @Override
    protected void setupToolbar(Toolbar toolBar, BaseDialogFragment fragment, Toolbar.OnMenuItemClickListener listener) {
        // Toolbar menu taps reach onOptionsItemSelected through handleMenuItem; the navigation
        // arrow gets no click listener here.
        fragment.inflateToolbarMenu(toolBar, R.menu.dialpad, listener);
        this.onPrepareOptionsMenu(toolBar.getMenu());
        fragment.setToolbarNavigation(toolBar, R.drawable.action_top_nav_arrow, (View.OnClickListener) null);
    }

    @Override
    protected boolean handleMenuItem(MenuItem item) {
        return this.onOptionsItemSelected(item);
    }

    @Override
    protected void setNavigation(boolean handlingMenu, int resourceId, View.OnClickListener listener) {
        // Assumes the host is a HomeScreenActivity; any other host makes this cast throw
        // ClassCastException.
        HomeScreenActivity activity = ((HomeScreenActivity)getActivity());
        activity.configureHomeButton(handlingMenu, listener, R.drawable.action_top_nav_arrow);
    }

    /**
     * Builds a one-row list: the enable switch, labelled from enable_hub with the hub name and
     * checked from HUB_ENABLED, default true.
     */
    private ArrayList<PreferenceItem> buildSettingsItems() {
        ArrayList<PreferenceItem> list = new ArrayList<PreferenceItem>();


        PreferenceItem bean = new PreferenceItem();

        boolean ucOneHubEnabled = PreferenceUtil.getUserBoolean("HUB_ENABLED", true);
        bean.setType(8);
        String enableHubSettings = String.format(getString(R.string.enable_hub),
                getString(R.string.UC_One_Hub));
        bean.setLabel(enableHubSettings);
        bean.setSelected(ucOneHubEnabled);
        list.add(bean);

        return list;

    }

    @Override
    public void onItemClick(RecyclerView recyclerView, int position, View v) {
        // Rows are matched by their formatted label, so only the enable row reacts to a tap.
        PreferenceItem preferenceItem = (PreferenceItem) settingsAdapter.getItem(position);
        String enableHubSettings = String.format(getString(R.string.enable_hub),getString(R.string.UC_One_Hub));

        if (preferenceItem != null
                && preferenceItem.getLabel().equals(enableHubSettings)) {
            if (null != switchListener) {
                // Passes the inverted state, so a row showing on becomes off. updateHubSetting
                // replaces settingsAdapter, so the notify goes to the new adapter.
                switchListener.updateHubSetting(preferenceItem,!preferenceItem.isSelected());
                settingsAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Listener on setting switch.
     */
    public class HubSettingsSwitchListener implements CompoundButton.OnCheckedChangeListener {

        /**
         * OnSwitchOn will respond to a switch on action.
         */
        public void onSwitchOn(View v) {
            setHubEnabled(v,true);
        }

        /**
         * OnSwitchOff will respond to a switch off action.
         */
        public void onSwitchOff(View v) {
           setHubEnabled(v,false);
        }

        /**
         * The switch finds its row through the position stored in the view's tag under
         * preference_slideswitch.
         */
        private void setHubEnabled(View v,boolean enabled) {
            int position = (Integer) v
                    .getTag(R.id.preference_slideswitch);
            PreferenceItem item = (PreferenceItem) settingsAdapter
                    .getItem(position);
            if (item != null) {
                // The preference is written first, so later reads of HUB_ENABLED, such as in
                // refreshHubVisibility, see the new value.
                PreferenceUtil.putUserBoolean("HUB_ENABLED", enabled);
                item.setSelected(enabled);
                String enableHubSettings = String.format(getString(R.string.enable_hub),
                        getString(R.string.UC_One_Hub));
                // A heartbeat is sent only when the enable row is turned on.
                if(enabled && item.getLabel()!= null && item.getLabel().equals(enableHubSettings))
                       HubManager.getInstance().sendHeartbeat();
            }
        }

        public void updateHubSetting(PreferenceItem preferenceItem, boolean isSwitchOn) {

            String enableHubSettings = String.format(getString(R.string.enable_hub),
                    getString(R.string.UC_One_Hub));
            if (preferenceItem.getLabel().equals(enableHubSettings)) {
                PreferenceUtil.putUserBoolean("HUB_ENABLED", isSwitchOn);
                // Reads the stored value back so the row reflects what was saved, then rebuilds
                // the list and refreshes the hub area.
                boolean ucOneHubEnabled = PreferenceUtil.getUserBoolean("HUB_ENABLED", true);
                preferenceItem.setSelected(ucOneHubEnabled);
                setupRecyclerView();
                refreshHubVisibility();
                if(isSwitchOn)
                    HubManager.getInstance().sendHeartbeat();
            }
        }

        @Override
        public void onCheckedChanged(CompoundButton button, boolean isChecked) {
            if (isChecked)
                onSwitchOn(button);
            else
                onSwitchOff(button);
            // Runs after the switch handler has written the preference, so it acts on the new
            // value.
            refreshHubVisibility();
        }

    }
}
