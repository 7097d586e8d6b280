/*
 * Shows an editable form for one Anywhere location. The form is filled from the cached Anywhere
 * feature data when the "telephonenumber" argument matches a stored location, and left blank for a
 * new one. The rows are PreferenceItems; SwitchListener writes switch changes back into them, and
 * the save action reads them back by label into a fresh AnywhereLocation. SaveLocationTask sends
 * the add, modify or delete through CallSettingsManager in doInBackground. On success it patches
 * the cached location list, refreshes call options and pops the fragment; on failure it raises a
 * notification. existingLocData decides between add and modify, and it is the target of a delete.
 */
package org.belrito.iris.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.PhoneNumberUtils;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;

import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.log.AppLogger;
import com.belrito.android.umslibrary.model.PreferenceItem;
import com.belrito.android.xsilibrary.core.AnywhereLocation;
import com.belrito.android.xsilibrary.core.AnywhereSettings;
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
import org.belrito.iris.callbacks.CallingModuleManager;
import org.belrito.iris.core.CallSettingsManager;
import org.belrito.iris.core.SystemNotificationManager;
import org.belrito.iris.core.XsiSessionManager;
import org.belrito.iris.customviews.ListDividerDecoration;
import org.belrito.iris.datamodel.Notification2;
import org.belrito.iris.image.AsyncTaskBase;
import org.belrito.iris.util.IrisUtils;
import org.belrito.iris.util.ItemClickSupport;

/**
 * Allows users to manage the Anywhere location settings
 */
public class AnywhereLocationFragment extends ToolbarFragment implements
        View.OnClickListener, ItemClickSupport.OnItemClickListener
{

    /**
     * Tag passed to every AppLogger call in this class, including those made from
     * SaveLocationTask.
     */
    public static final String logTag = AnywhereLocationFragment.class
            .getSimpleName();
    /**
     * Location being edited, found in setupList; null means the screen adds a new location. Delete
     * removes it, and modify uses it as the old value.
     */
    private AnywhereLocation existingLocData;
    /**
     * Built from the form on each save; sent to add or modify and inserted into the cached list
     * after success.
     */
    private AnywhereLocation newLocData;
    private SwitchListener switchListener;
    private PreferenceAdapter adapter;
    private RecyclerView recyclerView;
    /**
     * onItemClick starts a delete only while this is null, so repeated taps on the delete row do
     * not queue a second task.
     */
    private SaveLocationTask saveTask;
    private View rootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Options menu is used only on phones; tablets get no menu from this fragment.
        setHasOptionsMenu(!getResources().getBoolean(R.bool.isTablet));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Kept in a field because setupList looks up the RecyclerView through it and the task uses
        // its context for the progress indicator.
        rootView = inflater.inflate(R.layout.common_recyclerview,
                null, false);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Pan instead of resize while the form is open; onDestroy puts ADJUST_RESIZE back.
        getActivity().getWindow()
                .setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        // setupList must run after inflation because it reads rootView; the two hooks after it run
        // once the list is in place.
        initViews(view);
        setupList();
        onPostSetup();
        onDataReady();
    }
    public void initViews(View root)
    {
        getToolbar();
    }

    /**
     * Looks up feature 207 in CallSettingsManager and returns the first stored location whose
     * number matches, ignoring case. It returns null when the feature is missing, unsupported or
     * not loaded, or when it has no data or an empty list. The argument must be non-null because
     * equalsIgnoreCase is called on it.
     */
    private AnywhereLocation findLocation(String telephoneNumber) {
        CallSettingsManager.FeatureData<?> featureData = CallSettingsManager.getInstance()
                .getFeature(207);
        if (featureData != null && featureData.isSupported() && featureData.isLoaded()) {
            AnywhereSettings mAnyWhereData = (AnywhereSettings) featureData.getData();
            if (mAnyWhereData != null) {
                ArrayList<AnywhereLocation> locDataArrayList = mAnyWhereData
                        .getAnywhereLocations();
                if (locDataArrayList != null && locDataArrayList.size() > 0) {
                    for (AnywhereLocation loc : locDataArrayList) {
                        if (telephoneNumber.equalsIgnoreCase(loc.getPhoneNumber())) {
                            return loc;
                        }
                    }
                }
            }
        }
        return null;
    }

    public void setupList()
    {

        // getArguments() must be non-null. When the key is absent the number is null, no lookup
        // happens and the screen runs in add mode.
        String telephoneNumber = getArguments().getString("telephonenumber");
        existingLocData = null;

        String title = getString(R.string.add_location);
        if (telephoneNumber != null) {
            existingLocData = findLocation(telephoneNumber);
        }

        // A number that is not in the cache also leaves add mode, with the add_location title.
        if (existingLocData != null) {
            title = existingLocData.getDescription();
        }

        // The view from getCancelView carries the save label; onClick treats its id,
        // toolbar_cancel, as the save action.
        setHeader(title, null, null, null,
                getString(R.string.save));
        getCancelView()
                .setOnClickListener(this);

        switchListener = new SwitchListener();

        adapter = new PreferenceAdapter(getActivity(),buildPreferenceItems(existingLocData));
        adapter.setSwitchListener(switchListener);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(
                getAppContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new ListDividerDecoration(
                 getContext(), R.drawable.list_divider));
        recyclerView.setAdapter(adapter);
        // Routes taps on rows to onItemClick below.
        ItemClickSupport itemClickSupport = ItemClickSupport.addTo(recyclerView);
        itemClickSupport.setOnItemClickListener(this);
    }

    /**
     * Empty hook run at the end of onViewCreated, after the list is built; it can be overridden.
     */
    public void onPostSetup() {

    }

    public void onDataReady() {

    }

    @Override
    protected void setupToolbar(Toolbar toolbar, BaseDialogFragment baseDialogFragment, Toolbar.OnMenuItemClickListener listener) {
        // Called directly so the freshly inflated toolbar menu is prepared at once.
        baseDialogFragment.inflateToolbarMenu(toolbar, R.menu.main_menu, listener);
        onPrepareOptionsMenu(toolbar.getMenu());
        baseDialogFragment.setToolbarNavigation(toolbar, R.drawable.action_top_nav_arrow, (View.OnClickListener) null);
    }
    @Override
    protected boolean handleMenuItem(MenuItem item) {
        return onOptionsItemSelected(item);
    }
    /**
     * The icon argument is ignored and the arrow drawable is always used; the host activity must
     * be a HomeScreenActivity or the cast fails.
     */
    @Override
    protected void setNavigation(boolean handlingMenu, int icon, View.OnClickListener listener) {
        ((HomeScreenActivity) getActivity()).configureHomeButton(handlingMenu,listener,R.drawable.action_top_nav_arrow);
    }

    /**
     * Builds seven items for a new location: a type-128 item, two text fields and four switches.
     * Editing adds two more, another type-128 item and the delete row, for nine.
     * applyPreferenceValues and onItemClick find rows by label text, so each label must stay
     * unique and match the strings used there.
     */
    private ArrayList<PreferenceItem> buildPreferenceItems(AnywhereLocation locData) {

        ArrayList<PreferenceItem> items = new ArrayList<>();

        PreferenceItem item = new PreferenceItem();
        item.setType(128);
        items.add(item);

        item = new PreferenceItem();
        item.setType(4);
        item.setInputType(InputType.TYPE_CLASS_PHONE);
        item.setLabel(getString(R.string.telephone_no));
        // With no location, status and selection stay at PreferenceItem's defaults, giving an
        // empty form.
        if (locData != null) {
            item.setStatus(locData.getPhoneNumber());
        }
        items.add(item);

        item = new PreferenceItem();
        item.setType(4);
        item.setInputType(InputType.TYPE_CLASS_TEXT);
        item.setLabel(getString(R.string.description));
        if (locData != null) {
            item.setStatus(locData.getDescription());
        }
        items.add(item);

        item = new PreferenceItem();
        item.setType(8);
        item.setLabel(getString(R.string.active));
        if (locData != null) {
            item.setSelected(locData.isActive());
        }
        items.add(item);

        item = new PreferenceItem();
        item.setType(8);
        item.setLabel(getString(R.string.call_control));
        if (locData != null) {
            item.setSelected(locData.hasCallControl());
        }
        items.add(item);

        item = new PreferenceItem();
        item.setType(8);
        item.setLabel(getString(R.string.prevent_diverting_calls));
        if (locData != null) {
            item.setSelected(locData.isUsingDiversionInhibitor());
        }
        items.add(item);

        item = new PreferenceItem();
        item.setType(8);
        item.setLabel(getString(R.string.answer_confirmation));
        if (locData != null) {
            item.setSelected(locData.hasAnswerConfirmation());
        }
        items.add(item);

        // The delete row exists only when editing, so onItemClick can delete only in that mode.
        if (locData != null) {
            item = new PreferenceItem();
            item.setType(128);
            items.add(item);

            item = new PreferenceItem();
            item.setType(32);
            item.setLabel(getString(R.string.delete_location));
            items.add(item);
        }

        return items;
    }

    @Override
    public void onItemClick(RecyclerView recyclerView, int position, View v) {
        PreferenceItem item = (PreferenceItem) adapter.getItem(position);
        if (item != null) {
            // Matched by label, not position, so inserting rows does not break this check.
            if (getString(R.string.delete_location).equals(item.getLabel())) {
                if (saveTask == null) {
                    AppLogger
                            .logVerbose(logTag, "Deleting the selected location");

                    saveTask = new SaveLocationTask();
                    saveTask.execute("delete");
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().getWindow()
                .setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    public void onStop() {
        super.onStop();
        hideKeyboard();
    }

    /**
     * Runs one change given by params[0]: "add", "modify" or "delete", compared ignoring case.
     * Error details are stored in fields for onPostExecute to read.
     */
    class SaveLocationTask extends AsyncTaskBase<String, Void, Boolean> {

        private String opCode;
        private String errorMessage;
        private int errorCode;

        @Override
        protected void onPreExecute() {
            // Progress is shown before the background step and hidden at the start of
            // onPostExecute, whatever the result.
            IrisUtils.showProgress(rootView.getContext(),"");
        }

        @Override
        protected Boolean doInBackground(String... params) {

            opCode = params[0];
            boolean bRet = false;
            // Only delete uses the call's return value. Add and modify count as successful when no
            // exception is thrown, hence bRet = true before the call.
            try {
                if (opCode.equalsIgnoreCase("delete")) {
                    AppLogger.logDebug(logTag, "Deleting the existing location");
                    bRet = CallSettingsManager.getInstance()
                            .deleteLocation(existingLocData);
                } else if (opCode.equalsIgnoreCase("add")) {
                    AppLogger.logDebug(logTag, "Adding the new location");
                    bRet = true;
                    CallSettingsManager.getInstance().addLocation(newLocData);
                } else if (opCode.equalsIgnoreCase("modify")) {
                    AppLogger.logDebug(logTag, "Modifying the existing location");
                    bRet = true;
                    CallSettingsManager.getInstance().saveLocation(
                            existingLocData, newLocData);
                }
            } catch (XsiRequestException ex) {
                ServiceError xsiError = ex.getServiceError();
                errorMessage = xsiError.getErrorMessage();
                errorCode = xsiError.getErrorCode();
            } catch (UnauthorizedXsiException ex) {
                errorMessage = ex.getMessage();
                errorCode = -2;
            } catch (MissingCredentialsException ex) {
                errorMessage = ex.getMessage();
                errorCode = -2;
            } catch (NetworkProblemException ex) {
                errorMessage = ex.getMessage();
                errorCode = -1;
            } catch (XsiException ex) {
                errorMessage = ex.getMessage();
                errorCode = -3;
            }
            // Any non-zero errorCode forces a false result. For example, a network failure sets
            // -1, so a notification is raised and the screen stays open. An op code other than the
            // three gives false with errorCode 0.
            if(errorCode != 0){
                return false;
            }
            return bRet;
        }

        @Override
        protected void onPostExecute(Boolean val) {
            IrisUtils.hideProgress();
            if (val == false){
                // The notification carries the code and message captured in doInBackground,
                // stamped with the current time.
                Notification2 bean = new Notification2(errorCode, errorMessage, System.currentTimeMillis());
                SystemNotificationManager.getInstance().raise(bean);
            }else{
                // The cached list is edited in place so findLocation and other readers of the
                // feature data see the change without a reload.
                CallSettingsManager.FeatureData<?> featureData = CallSettingsManager.getInstance()
                        .getFeature(207);
                if (featureData != null && featureData.isSupported()
                        && featureData.isLoaded()) {
                    AnywhereSettings mAnyWhereData = (AnywhereSettings) featureData
                            .getData();

                    if (opCode.equalsIgnoreCase("delete")) {
                        // The location is looked up again in the cache by its number, and that
                        // instance is removed.
                        AnywhereLocation data = findLocation(existingLocData
                                .getPhoneNumber());
                        ArrayList<AnywhereLocation> list = mAnyWhereData.getAnywhereLocations();
                        if (list != null && data != null) {
                            list.remove(data);
                        }
                    } else if (opCode.equalsIgnoreCase("add")) {
                        ArrayList<AnywhereLocation> list = mAnyWhereData.getAnywhereLocations();
                        if (list != null) {
                            list.add(newLocData);
                        }
                    } else if (opCode.equalsIgnoreCase("modify")) {
                        AnywhereLocation data = findLocation(existingLocData
                                .getPhoneNumber());
                        ArrayList<AnywhereLocation> list = mAnyWhereData.getAnywhereLocations();
                        if (list != null && data != null) {
                            // Inserting the new entry at the old index before removing the old one
                            // keeps the position. For [A, B, C] with B changed to B2: add at 1
                            // gives [A, B2, B, C], and removing B gives [A, B2, C].
                            int idx = list.indexOf(data);
                            if(idx != -1){
                                list.add(idx, newLocData);
                                list.remove(data);
                            }
                        }
                    }
                }
                if (opCode.equalsIgnoreCase("delete")
                        || opCode.equalsIgnoreCase("add")
                        || opCode.equalsIgnoreCase("modify")) {
                    // The call options are refreshed and the screen is closed only after a
                    // successful operation; on failure the screen stays open and a notification is
                    // raised. A screen that the user has already left is not closed again.
                    CallSettingsManager.getInstance().updateCallOptions();
                    if (isAdded()) {
                        ((HomeScreenActivity) getActivity()).popFragment(getResources().getBoolean(R.bool.isTablet));
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.toolbar_cancel:
                // Add when no existing location was found, otherwise modify.
                final String opCode = (existingLocData == null) ? "add"
                        : "modify";

                // A new object is built from the form on each save, replacing any earlier
                // newLocData.
                newLocData = new AnywhereLocation();
                applyPreferenceValues(newLocData);

                // With an empty number nothing is sent and the screen just closes, so saving an
                // empty new form acts like leaving it.
                final Runnable runnable = () -> {
                    if (!TextUtils.isEmpty(newLocData.getPhoneNumber())) {

                        saveTask = new SaveLocationTask();
                        saveTask.execute(opCode);
                    } else {
                        ((HomeScreenActivity) getActivity()).popFragment(getResources().getBoolean(R.bool.isTablet));
                    }
                };

                boolean isVoipActive = false;

                // The warning applies only in VoIP mode with outgoing call option 3.
                if (CallingModuleManager.getInstance().isVoipMode()
                        && CallSettings.getInstance().getOutgoingCallOption() == 3) {
                    isVoipActive = true;
                }

                // Separators are stripped from both numbers before comparing, so "555-1234" and
                // "5551234" count as the same number.
                String thisMobileNumber = PhoneNumberUtils
                        .stripSeparators(XsiSessionManager.getInstance().getStoredPhoneNumber());
                String locationNumber = PhoneNumberUtils
                        .stripSeparators(newLocData.getPhoneNumber());

                // The dialog appears only when the active new location uses this device's stored
                // number. The positive button continues the save; any other choice does nothing
                // and the form stays open.
                if (newLocData.isActive() && isVoipActive && !TextUtils.isEmpty(thisMobileNumber) && thisMobileNumber.equals(locationNumber)) {
                    IrisUtils.showAlertDialog(getActivity(), getString(R.string.voip_mode), getString(R.string.bwks_voip_services_enabled),
                            getString(R.string.ok), null, (dialog, which) -> {
                                if(which == DialogInterface.BUTTON_POSITIVE){
                                    runnable.run();
                                }
                            });
                } else {
                    runnable.run();
                }

                break;
        }
    }

    /**
     * Walks every adapter item and copies each labelled value into the location. Items with other
     * labels, such as the type-128 items and the delete row, are skipped. The phone number is
     * copied as typed, with separators kept.
     */
    private void applyPreferenceValues(AnywhereLocation mNewLocData) {

        int count = adapter.getItemCount();

        for (int i = 0; i < count; i++) {
            PreferenceItem item = (PreferenceItem) adapter.getItem(i);
            if (item != null) {
                if (getString(R.string.telephone_no).equals(item.getLabel())) {
                    mNewLocData.setPhoneNumber(item.getStatus());
                } else if (getString(R.string.description).equals(item.getLabel())) {
                    mNewLocData.setDescription(item.getStatus());
                } else if (getString(R.string.active).equals(item.getLabel())) {
                    mNewLocData.setActive(item.isSelected());
                } else if (getString(R.string.call_control).equals(item.getLabel())) {
                    mNewLocData.setHasCallControl(item.isSelected());
                } else if (getString(R.string.prevent_diverting_calls).equals(item.getLabel())) {
                    mNewLocData.setUsingDiversionInhibitor(item
                            .isSelected());
                } else if (getString(R.string.answer_confirmation).equals(item.getLabel())) {
                    mNewLocData.setHasAnswerConfirmation(item
                            .isSelected());
                }
            }
        }
    }

    private void hideKeyboard() {

        View view = getView();
        // After the view is gone there is no window token, so nothing is done.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getAppContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
        }
    }

    /**
     * Attached to the adapter's switches. It writes each toggle into the matching PreferenceItem
     * so applyPreferenceValues reads the current state on save.
     */
    public class SwitchListener implements
            CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton buttonView,
                                     boolean isChecked) {
            if (isChecked) {
                enableItem(buttonView);
            } else {
                disableItem(buttonView);
            }
        }

        public void enableItem(View v) {

            // The switch's position must be stored as an Integer tag under preference_slideswitch;
            // a missing tag fails on unboxing.
            int position = (Integer) v.getTag(R.id.preference_slideswitch);
            PreferenceItem item = (PreferenceItem) adapter.getItem(position);
            if (item != null) {
                item.setSelected(true);
            }
        }

        public void disableItem(View v) {

            int position = (Integer) v.getTag(R.id.preference_slideswitch);
            PreferenceItem item = (PreferenceItem) adapter.getItem(position);
            if (item != null) {
                item.setSelected(false);
            }
        }
    }
}
