/*
 * Shows an editable call-forward form for the feature whose id arrives in the "call_fwd_id"
 * argument, with rows built from CallSettingsManager's cached data for that feature.
 * refreshProgress starts a feature load and shows a progress dialog, and CallForwardObserver later
 * rebuilds the list and hides the dialog. The toolbar action runs SaveCallForwardTask. It compares
 * the form with the cached data, skips the remote call when they match, and otherwise saves in the
 * background, then shows an error dialog or resets the feature and reloads. Tapping the
 * number-of-rings row copies the form into the cache before opening the ring-count screen.
 */
package org.belrito.iris.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;

import com.belrito.android.log.AppLogger;
import com.belrito.android.umslibrary.model.PreferenceItem;
import com.belrito.android.xsilibrary.core.CallForwardNoAnswer;
import com.belrito.android.xsilibrary.core.ServiceError;
import com.belrito.android.xsilibrary.exception.MissingCredentialsException;
import com.belrito.android.xsilibrary.exception.NetworkProblemException;
import com.belrito.android.xsilibrary.exception.UnauthorizedXsiException;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.android.xsilibrary.exception.XsiRequestException;
import com.ikusicloud.SmartParrot.R;

import java.util.ArrayList;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapter.PreferenceAdapter;
import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.core.CallSettingsManager;
import org.belrito.iris.core.CallSettingsManager.FeatureData;
import org.belrito.iris.customviews.ListDividerDecoration;
import org.belrito.iris.image.AsyncTaskBase;
import org.belrito.iris.util.IrisUtils;
import org.belrito.iris.util.ItemClickSupport;

/**
 * Listens for clicks on the toolbar action view and for row taps in the list.
 */
public class CallForwardFragment2 extends ToolbarFragment implements View.OnClickListener, ItemClickSupport.OnItemClickListener {
    public static final String TAG = CallForwardFragment2.class.getSimpleName();
    private View rootView;
    private RecyclerView recyclerView;
    private PreferenceAdapter adapter;
    /**
     * Handler() binds to the looper of the thread that constructs the fragment, and onChange of
     * the observer runs on that handler.
     */
    private Handler handler = new Handler();
    private ListDividerDecoration itemDecoration;
    /**
     * Set in initView from the arguments; it picks the extra rows in createItems and the feature
     * that is read, saved and reset.
     */
    private int callForwardId;
    private ContentObserver contentObserver;
    private PreferenceItem forwardItem;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The options menu is only enabled on non-tablet layouts.
        setHasOptionsMenu(! getResources().getBoolean(R.bool.isTablet));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.common_recyclerview, null, false);

        Analytics.getInstance().trackScreen("Call Forwarding");

        return rootView;
    }

    @Override
    public void onStart() {
        // A new observer is made and registered on every start and unregistered in onStop, so no
        // change callback reaches this fragment while it is stopped.
        super.onStart();

        //init content observer
        contentObserver = new CallForwardObserver(handler);

        //register observer
        CallSettingsManager.getInstance().registerObserver(contentObserver);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Runs while getView() still returns the view, so the window token for hiding the keyboard
        // is available.
        hideKeyboard();

        //unregister observer
        if (contentObserver != null)
            CallSettingsManager.getInstance().unregisterObserver(contentObserver);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initView has to run first because createItems, called from setupRecyclerView, reads
        // callForwardId.
        initView(view);
        setupRecyclerView();
        setupOptions();
        refreshProgress();
    }

    public void initView(View root) {
        getToolbar();

        // Bundle.getInt returns 0 when the key is absent, which matches neither 201 nor 202, so
        // only the common rows are built.
        callForwardId = getArguments().getInt("call_fwd_id");

        setHeader(getString(R.string.call_forward), null, null, null, getString(R.string.save));
        // onClick treats the toolbar_cancel id as the save action.
        getCancelView().setOnClickListener(this);
    }

    public void setupRecyclerView() {
        // The decoration is created once and removed before it is added, so repeated rebuilds from
        // the observer do not stack dividers.
        if (itemDecoration == null) {
            itemDecoration = new ListDividerDecoration(getContext(), R.drawable.list_divider);
        }
        PreferenceSwitchListener preferenceListener = new PreferenceSwitchListener();
        // Each call builds fresh items from the cached feature data, so after a rebuild the rows
        // show the cache rather than earlier on-screen edits.
        adapter = new PreferenceAdapter(getActivity(), createItems());
        adapter.setSwitchListener(preferenceListener);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getAppContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.removeItemDecoration(itemDecoration);
        recyclerView.addItemDecoration(itemDecoration);
        recyclerView.setAdapter(adapter);

        //Item click listener
        ItemClickSupport itemClickSupport = ItemClickSupport.attachTo(recyclerView);
        itemClickSupport.setOnItemClickListener(this);
    }

    public ArrayList<PreferenceItem> createItems() {
        ArrayList<PreferenceItem> items = new ArrayList<PreferenceItem>();
        // Null when the feature is missing, unsupported or not yet loaded, in which case the rows
        // keep their default values.
        CallForwardNoAnswer callForwardData = getCallForwardData(callForwardId);


        //starts with padding view
        PreferenceItem paddingView = new PreferenceItem();
        paddingView.setType(128);
        // Rows: padding, Active switch, forward-to number, then a ring-splash switch for id 201 or
        // a number-of-rings row for id 202. For example, id 202 gives four rows.
        items.add(paddingView);

        //Switch
        forwardItem = new PreferenceItem();
        forwardItem.setType(8);
        forwardItem.setLabel(getString(R.string.active));
        if (callForwardData != null) {
            forwardItem.setSelected(callForwardData.isActive());
        }

        items.add(forwardItem);

        //forward to
        PreferenceItem forwardToItem = new PreferenceItem();
        forwardToItem.setType(4);
        // The forward-to row accepts phone-number input.
        forwardToItem.setInputType(android.text.InputType.TYPE_CLASS_PHONE);
        forwardToItem.setLabel(getString(R.string.forward_to));
        if (callForwardData != null)
            forwardToItem.setStatus(callForwardData.getForwardNumber());

        items.add(forwardToItem);

        if (callForwardId == 201) {
            //Switch
            forwardItem = new PreferenceItem();
            forwardItem.setType(8);
            forwardItem.setLabel(getString(R.string.ring_splash));
            if (callForwardData != null) {
                forwardItem.setSelected(callForwardData.isRingSplashEnabled());
            }

            items.add(forwardItem);

        }

        if (callForwardId == 202) {
            //Number of Rings
            PreferenceItem numberOfRingsItem = new PreferenceItem();
            numberOfRingsItem.setType(2);
            numberOfRingsItem.setLabel(getString(R.string.number_of_rings));
            if (callForwardData != null) {
                // The ring count is stored as text, and buildFormData parses it back with
                // parseIntOrDefault.
                numberOfRingsItem.setStatus("" + callForwardData.getNbRings());
            }

            items.add(numberOfRingsItem);
        }

        return items;
    }


    public void setupOptions() {
    }

    /**
     * Reads the form by matching each row's label against the string resources rather than by
     * position. Rows absent for the current id keep the defaults false, "", false and 0. For
     * example, for id 201 there is no rings row, so noOfRings stays 0.
     */
    private CallForwardNoAnswer buildFormData() {
        boolean activeFlag = false;
        String forwardNumber = "";
        boolean ringSplashFlag = false;
        int noOfRings = 0;

        int itemCount = adapter.getItemCount();
        for (int index = 0; index <itemCount; index++) {
            PreferenceItem item = (PreferenceItem) adapter.getItem(index);
            if (item != null) {
                if (getString(R.string.active).equals(item.getLabel())) {
                    activeFlag = item.isSelected();
                } else if (getString(R.string.forward_to).equals(item.getLabel())) {
                    forwardNumber = item.getStatus();
                } else if (getString(R.string.number_of_rings).equals(item.getLabel())) {
                    // A status that does not parse gives 0.
                    noOfRings = IrisUtils.parseIntOrDefault(item.getStatus(), 0);
                } else if (getString(R.string.ring_splash).equals(item.getLabel())) {
                    ringSplashFlag = item.isSelected();
                }
            }
        }

        CallForwardNoAnswer cfna = new CallForwardNoAnswer(activeFlag,
                forwardNumber, ringSplashFlag, noOfRings);

        return cfna;
    }

    /**
     * Returns the cached data only when the feature exists, is supported and is loaded, and casts
     * it to CallForwardNoAnswer.
     */
    private CallForwardNoAnswer getCallForwardData(int featureId) {
        FeatureData<?> featureData = CallSettingsManager.getInstance().getFeature(featureId);
        if (featureData != null && featureData.isSupported() && featureData.isLoaded()) {
            return (CallForwardNoAnswer) featureData.getData();
        }

        return null;
    }

    /**
     * Bring up progress bar if necessary.
     */
    public void refreshProgress() {
        boolean showProgress = false;

        //Check if feature is under update
        int featureId = 201;

        // Uses feature 201 here. When it is supported, a load starts and the progress dialog is
        // shown; the observer's onChange hides the dialog.
        FeatureData<?> featureData = CallSettingsManager.getInstance().getFeature(featureId);
        if (featureData != null && featureData.isSupported()) {
            CallSettingsManager.getInstance().startFeatureLoad(featureData);
            showProgress = true;
        }

        if (showProgress) {
            IrisUtils.showProgress(getActivity(), "");
        }
    }

    @Override
    protected void setupToolbar(Toolbar toolbar, BaseDialogFragment fragment, Toolbar.OnMenuItemClickListener menuListener) {
        // Inflates main_menu and uses the close icon for toolbar navigation.
        fragment.inflateToolbarMenu(toolbar, R.menu.main_menu, menuListener);
        onPrepareOptionsMenu(toolbar.getMenu());
        fragment.setToolbarNavigation(toolbar, R.drawable.action_top_nav_close_icon, null);
    }

    @Override
    protected boolean handleMenuItem(MenuItem menuItem) {
        return onOptionsItemSelected(menuItem);
    }

    @Override
    protected void setNavigation(boolean navigation, int navigationIcon, View.OnClickListener listener) {
        // The host must be a HomeScreenActivity, or this cast throws ClassCastException.
        HomeScreenActivity activity = (HomeScreenActivity) getActivity();
        activity.configureHomeButton(navigation, listener, navigationIcon);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        ((HomeScreenActivity) getActivity()).enableMessagesAccessibility();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.toolbar_cancel:
                //Save preference data
                SaveCallForwardTask callForwardOperation = new SaveCallForwardTask();
                callForwardOperation.execute();

                break;

            default:
                break;
        }
    }

    /**
     * onPreExecute runs on the UI thread and reads the cached data and the form. doInBackground
     * performs the save, and onPostExecute either reports the error or triggers a reload.
     */
    class SaveCallForwardTask extends AsyncTaskBase<Void, Void, Boolean> {
        // Variable for logging out the error message
        private String errorMessage;
        /**
         * Stays 0 on success. A non-zero value marks failure: -1 for network problems, -2 for
         * unauthorized or missing credentials, -3 for other XSI errors, or the service's own error
         * code.
         */
        private int errorCode;

        private CallForwardNoAnswer newData;
        private CallForwardNoAnswer currentData;
        /**
         * Set when the form matches the cached data, so doInBackground returns success without
         * contacting the server.
         */
        private boolean unchanged;

        @Override
        protected void onPreExecute() {
            AppLogger.logDebug(TAG, "Updating the call forward ");

            FeatureData<?> featureData = CallSettingsManager.getInstance().getFeature(callForwardId);

            if (featureData != null && featureData.isSupported() && featureData.isLoaded()) {
                currentData = (CallForwardNoAnswer) featureData.getData();

                // newData is built only when cached data exists.
                if (currentData != null) {
                    //Get changed data from form
                    newData = buildFormData();

                    //If the two are the same
                    if (CallSettingsManager.getInstance().isSameCallForward(currentData, newData)) {
                        //Do nothing and return success
                        unchanged = true;

                        // Returning here means no progress dialog is shown for an unchanged form.
                        return;
                    }
                }
            }

            //Show the progress dialog
            IrisUtils.showProgress(getActivity(), "");
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            if (unchanged) {
                return true;
            }
            try {
                // Sends the form data together with the previous cached data.
                CallSettingsManager.getInstance().saveRemoteOffice(callForwardId, newData, currentData);
            } catch (XsiRequestException e) {
                ServiceError xsiError = e.getServiceError();
                errorCode = xsiError.getErrorCode();
                // Error code 4624 gets a localized message that includes the forward number; other
                // request errors use the service's message.
                if (errorCode == 4624) {
                    errorMessage = String.format(getString(R.string.international_number_rejected), newData.getForwardNumber());
                } else {
                    errorMessage = xsiError.getErrorMessage();
                }
            } catch (UnauthorizedXsiException e) {
                errorMessage = e.getMessage();
                errorCode = -2;
            } catch (MissingCredentialsException e) {
                errorMessage = e.getMessage();
                errorCode = -2;
            } catch (NetworkProblemException e) {
                errorMessage = e.getMessage();
                errorCode = -1;
            } catch (XsiException e) {
                errorMessage = e.getMessage();
                errorCode = -3;
            }

            //If it failed
            if (errorCode != 0) {

                return false;

            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            //If something wrong happened
            if (! success) {
                // Shows the error message with a single close button that dismisses the dialog.
                IrisUtils.showAlertDialog(getActivity(),
                        getString(R.string.error),
                        errorMessage,
                        getString(R.string.ctd_close),
                        "",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // if this button is clicked, just close
                                // the dialog box and do nothing
                                if (id == DialogInterface.BUTTON_POSITIVE) {
                                    dialog.dismiss();
                                }
                            }
                        });

                //Dismiss progress dialog
                IrisUtils.hideProgress();
            } else {
                //Destroy progress dialog in observer

                //Reset the data and reload
                FeatureData<?> featureData =
                        CallSettingsManager.getInstance().getFeature(callForwardId);

                // Resetting the cached feature lets refreshProgress load fresh data. The progress
                // dialog stays up until the observer's onChange hides it.
                if (featureData != null && featureData.isSupported() && featureData.isLoaded()) {
                    featureData.reset();
                }

                //Reload the data
                refreshProgress();
            }
        }

    }

    /**
     * Monitors the call settings data and refreshes the call forward list when it changes.
     */
    class CallForwardObserver extends ContentObserver {

        /**
         * Creates an instance of this call forward observer.
         *
         * @param handler The handler that this update will be processed in.
         */
        public CallForwardObserver(Handler handler) {
            super(handler);
        }

        /**
         * Rebuilds the list when the call settings data is updated and dismisses the progress dialog.
         *
         * @param selfChange The selfChange boolean.
         * @param uri        The uri describing the change.
         */
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            try {
                super.onChange(selfChange, uri);


                // The "observer:dismissprogress" URI only hides the progress dialog; any other URI
                // rebuilds the list and then hides it.
                if (uri.toString().equalsIgnoreCase("observer:dismissprogress")) {
                    IrisUtils.hideProgress();
                } else {
                    //refresh
                    Activity activity = getActivity();
                    // getActivity() returns null once the fragment is detached, and then the
                    // rebuild is skipped.
                    if (activity != null) {
                        setupRecyclerView();
                    }

                    //Dismiss progress dialog
                    IrisUtils.hideProgress();
                }
            } catch (Exception e) {
                // Any exception here is logged instead of propagating, including a null uri.
                AppLogger.logException(TAG, e.getMessage(), e);
            }
        }
    }

    @Override
    public void onItemClick(RecyclerView recyclerView, int position, View v) {
        PreferenceItem item = (PreferenceItem) adapter.getItem(position);

        // Only the number-of-rings row reacts to a tap, and createItems adds that row only for id
        // 202, so saving under 202 stores the form under the current feature before the ring-count
        // screen opens.
        if (item != null && getString(R.string.number_of_rings).equals(item.getLabel())) {
            CallForwardNoAnswer cfna = buildFormData();

            saveCallForwardData(202, cfna);

            ((HomeScreenActivity) getActivity()).showCallForwardRingScreen(callForwardId, getFragmentManager());
        }
    }

    /**
     * The data is written only when the feature exists, is supported and is loaded; otherwise the
     * call has no effect.
     */
    private void saveCallForwardData(int featureId, CallForwardNoAnswer callForwardData ) {
        FeatureData<CallForwardNoAnswer> featureData =
                (FeatureData<CallForwardNoAnswer>) CallSettingsManager.getInstance().getFeature(featureId);
        if (featureData != null && featureData.isSupported() && featureData.isLoaded()) {
            featureData.setData(callForwardData);
        }
    }

    //hide keyboard
    private void hideKeyboard() {
        View view = getView();

        // getView() returns null after the view is destroyed, and then there is nothing to hide.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
        }
    }

    /**
     * The row position is read from the switch's view tag. Turning a switch on sets, and turning
     * one off clears, whichever row it belongs to.
     */
    public class PreferenceSwitchListener implements CompoundButton.OnCheckedChangeListener {

        public void onSwitchOn(View buttonView) {
            // The adapter must have stored an Integer under this tag; a missing tag throws on
            // unboxing. The item is changed in place, and buildFormData later reads its selected
            // flag.
            int position = (Integer)buttonView.getTag(R.id.preference_slideswitch);

            PreferenceItem item = (PreferenceItem) adapter.getItem(position);
            if (item != null) {
                item.setSelected(true);
            }
        }

        public void onSwitchOff(View buttonView) {
            int position = (Integer)buttonView.getTag(R.id.preference_slideswitch);

            PreferenceItem item = (PreferenceItem) adapter.getItem(position);
            if (item != null) {
                item.setSelected(false);
            }
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                onSwitchOn(buttonView);
            } else {
                onSwitchOff(buttonView);
            }
        }
    }

}
