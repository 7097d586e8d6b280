/*
 * Shows a dialog list for choosing how the user's presence location is set: automatically from the
 * device, manually from a suggested or stored location, or not at all. buildLocationItems lays out
 * the rows from PresenceManager state. A toggle, row tap, swipe delete or the add dialog calls the
 * server through PresenceManager with a Retrofit callback. On success the handler updates
 * PresenceManager and calls selectLocation, which rebuilds the rows and marks the chosen one.
 * selectedLocationInfo and currentLocationBean carry the selection across rebuilds, so
 * loadCurrentLocation has to run before the first build for the matching row to be marked.
 */
package org.belrito.iris.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.belrito.android.log.AppLogger;
import com.belrito.android.umslibrary.model.PresenceBean;
import com.belrito.android.umslibrary.response.UMSResponse;
import com.ikusicloud.SmartParrot.R;
import com.malinskiy.superrecyclerview.SuperRecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.belrito.iris.activity.BaseFragmentActivity;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapter.LocationAdapter;
import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.callback.BooleanCallback;
import org.belrito.iris.core.PresenceManager;
import org.belrito.iris.customviews.ListDividerDecoration;
import org.belrito.iris.datamodel.ListEntry;
import org.belrito.iris.datamodel.db.Location2;
import org.belrito.iris.util.Branding;
import org.belrito.iris.util.IrisUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import rx.Subscriber;

/**
 * The fragment is passed to LocationAdapter as both the click listener and the checked-change
 * listener, so row taps, swipe deletes and the automatic-location toggle all arrive in onClick and
 * onCheckedChanged below.
 */
public class PresenceLocationFragment extends BaseDialogFragment implements DialogInterface.OnDismissListener, View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    public static final String logTag = PresenceLocationFragment.class.getSimpleName();

    private View rootView;
    private RecyclerView recyclerView;

    /**
     * Rows shown by the adapter. buildLocationItems refills this same instance rather than
     * replacing it, so the list handed to the adapter in onViewCreated stays the one being
     * changed.
     */
    private List<ListEntry> locationInfoList;
    private LocationAdapter locationAdapter;
    private DialogInterface.OnDismissListener dismissListener;
    /**
     * Row currently marked as the chosen manual location, or null when none is chosen or the
     * status is automatic. onClick compares it by reference to decide how a swipe delete is
     * handled.
     */
    private ListEntry selectedLocationInfo;
    private ListEntry suggestedLocationInfo;
    /**
     * The "clear location" row, recreated on every build. updateSelectionState reads it, so a
     * build must have run before that method is called.
     */
    private ListEntry clearLocationInfo;
    /**
     * Location the presence is set to, used by createLocationInfo to mark the matching stored row.
     * That match is by object identity, not by value.
     */
    private Location2 currentLocationBean;

    private Paint dividerPaint = new Paint();
    /**
     * Rebuilds the rows whenever the location provider changes, for example after the user turns
     * device location on or off. It is registered in onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver locationChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            //Location broadcast
            String action = intent.getAction();
            // The action is checked again, ignoring case, even though the receiver is only
            // registered for this one action.
            if (!TextUtils.isEmpty(action) && action.equalsIgnoreCase("location_provider_changed")) {
                refreshLocationList();
            }
        }
    };

    /**
     * Android recreates fragments through a public no-argument constructor, so this one has to
     * stay.
     */
    public PresenceLocationFragment() {
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style has to be set here, before the dialog is created, for the frameless theme to
        // take effect.
        setStyle(STYLE_NO_FRAME, R.style.AppDialogTheme);
        IntentFilter filter = new IntentFilter("location_provider_changed");
        // A LocalBroadcastManager receiver only gets broadcasts sent through LocalBroadcastManager
        // within this app process.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(locationChangeReceiver, filter);
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_location, null, false);

        Analytics.getInstance().trackScreen("Set My Location");
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
        initToolbar();
        initListeners();
        initStatus();
        // The current location has to be resolved before the rows are built. createLocationInfo
        // and addSuggestedLocation mark a row as selected by comparing it against
        // currentLocationBean.
        loadCurrentLocation();
        locationInfoList = buildLocationItems();
        // Passing this twice makes the fragment the adapter's click listener and its
        // checked-change listener.
        locationAdapter = new LocationAdapter(getActivity(), locationInfoList, this, this);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getAppContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new ListDividerDecoration(getContext(), R.drawable.list_divider, locationAdapter));
        recyclerView.setAdapter(locationAdapter);
        // Runs after the adapter is set, because it reads clearLocationInfo from the build above
        // and then notifies the adapter.
        updateSelectionState();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate. Without it the receiver would outlive the
        // fragment.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(locationChangeReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    }


    /**
     * Returns the position of the first row with the given type, or -1 if there is none. For
     * example, with location service on, the rows start [header, automatic(4), header, add(2),
     * ...], so indexOfType(2) returns 3.
     */
    private int indexOfType(int type) {
        int index = 0;
        for (ListEntry info : locationInfoList) {
            if (info.getType() == type) {
                return index;
            }
            index++;
        }
        return -1;
    }


    /**
     * Asks the host activity to turn on device location, then fetches a fix. With
     * turnOnAutoLocation true, it goes on to apply the automatic location. Otherwise it only
     * refreshes the rows. Every outcome hides the progress: directly, through onError, or through
     * applyAutomaticLocation.
     */
    private void enableDeviceLocation(final boolean turnOnAutoLocation) {
        ((HomeScreenActivity) getActivity()).requestLocationUpdates(new BooleanCallback() {
            @Override
            public void onToggled(boolean flag) {
                if (flag) {
                    IrisUtils.showProgress(getActivity(), "");
                    // The flag alone does not confirm that the service is on, so it is read again
                    // before fetching.
                    boolean serviceEnabled = PresenceManager.getInstance().isLocationServiceEnabled();
                    if (serviceEnabled) {
                        AppLogger.logDebug(logTag, "Location::log Setting the Location immediately after the device location service is enabled.");
                        PresenceManager.getInstance().fetchLatestLocation().subscribe(new Subscriber() {
                            @Override
                            public void onCompleted() {
                                // The progress stays visible on this branch because
                                // applyAutomaticLocation hides it on each of its own exits.
                                if (turnOnAutoLocation) {
                                    applyAutomaticLocation();
                                } else {
                                    IrisUtils.hideProgress();
                                    Location2 currentLocation = PresenceManager.getInstance().getSuggestedLocation();
                                    // The rows are rebuilt only when a fix produced a suggested
                                    // location. Otherwise the list stays as it is.
                                    if (currentLocation != null) {
                                        refreshLocationList();
                                    }
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                AppLogger.logException(logTag, "Error while fetching location " + e.getLocalizedMessage(), e);
                                IrisUtils.hideProgress();
                            }

                            @Override
                            public void onNext(Object o) {
                                AppLogger.logDebug(logTag, "Location fetch successful");
                            }
                        });
                    } else {
                        IrisUtils.hideProgress();
                    }

                } else {
                    IrisUtils.hideProgress();
                }
            }
        });
    }

    /**
     * Appends all rows to locationInfoList in a fixed order. First an optional "service off"
     * notice, then the automatic header and toggle row, then the manual header and add row, then
     * the suggested row and the stored locations, and last the clear header and clear row. Callers
     * clear the list first when rebuilding.
     */
    private List<ListEntry> buildLocationItems() {
        if (locationInfoList == null)
            locationInfoList = new ArrayList<>();

        Location2 currentLocation = PresenceManager.getInstance().getSuggestedLocation();
        String subTitle;

        // The automatic row's subtitle is the suggested location's label, or the "unavailable"
        // text when there is no fix yet.
        if (currentLocation != null) {
            subTitle = currentLocation.getLabel();
        } else {
            subTitle = getString(R.string.unavailable);
        }

        boolean locationEnabled = PresenceManager.getInstance().isLocationServiceEnabled();
        if (!locationEnabled) {
            // The notice text is HTML with a link filled in from the settings string. That link is
            // turned into an in-app action below instead of being opened as a URL.
            String title = String.format(getString(R.string.location_service_off), getString(R.string.settings));
            SpannableString spannableString;
            // API 24 added the flags parameter to Html.fromHtml. Older devices use the
            // single-argument form.
            if (Build.VERSION.SDK_INT >= 24) {
                spannableString = new SpannableString(Html.fromHtml(title, Html.FROM_HTML_MODE_LEGACY));
            } else {
                spannableString = new SpannableString(Html.fromHtml(title));
            }

            Object[] spans = spannableString.getSpans(0, title.length(), Object.class);
            if (spans != null) {
                for (Object o : spans) {
                    if (o instanceof URLSpan) {
                        final URLSpan span = (URLSpan) o;
                        int start = spannableString.getSpanStart(span);
                        int end = spannableString.getSpanEnd(span);

                        ClickableSpan clickableSpan = new ClickableSpan() {
                            @Override
                            public void onClick(View view) {
                                AppLogger.logDebug(logTag, "Location::log Request for device Location service.");
                                enableDeviceLocation(false);
                            }

                            @Override
                            public void updateDrawState(TextPaint ds) {// override updateDrawState
                                ds.setUnderlineText(false); // set to false to remove underline
                            }
                        };

                        // The URLSpan is swapped for a ClickableSpan over the same start and end.
                        // A tap then calls enableDeviceLocation(false) instead of opening a URL,
                        // and the text is drawn in the accent color without an underline.
                        spannableString.removeSpan(span);
                        spannableString.setSpan(clickableSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        spannableString.setSpan(new ForegroundColorSpan(Branding.resolveColor(getContext(), R.color.AccentText)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    }
                }
            }
            // This notice is a header row (type 0) that holds the styled span instead of plain
            // text.
            locationInfoList.add(new ListEntry(0, spannableString));

        }
        // type 0: header, 4: automatic location status, 2: add entry, 3: no location
        locationInfoList.add(new ListEntry(0, getString(R.string.location_set_automatically).toUpperCase()));
        ListEntry publishLocationInfo = new ListEntry(4, getString(R.string.automatic_location), subTitle);
        publishLocationInfo.setLocation(currentLocation);
        // The automatic row is marked enabled only while the device location service is on.
        publishLocationInfo.setEnabled(locationEnabled);
        locationInfoList.add(publishLocationInfo);
        locationInfoList.add(new ListEntry(0, getString(R.string.location_set_manually).toUpperCase()));
        locationInfoList.add(new ListEntry(2, getString(R.string.add_label), R.color.PrimaryButton));

        // Adds the suggested row at the end of the list, after the add row. insert is false here
        // because nothing follows it yet.
        addSuggestedLocation(locationInfoList, false);
        addRecentLocations(locationInfoList);

        // The clear row is kept in a field so updateSelectionState can mark it when nothing else
        // is selected.
        locationInfoList.add(new ListEntry(0, getString(R.string.clear_location_and_timezone).toUpperCase()));
        clearLocationInfo = new ListEntry(3, getString(R.string.clear_location));
        locationInfoList.add(clearLocationInfo);

        return locationInfoList;
    }


    /**
     * Builds the suggested-location row from PresenceManager's suggestion, if there is one. If a
     * stored location is the same place, that stored entry is removed from PresenceManager, so the
     * place appears only once, as the suggested row, and that row is marked selected. Otherwise
     * the row shows the "suggested" status and is selected when it matches currentLocationBean.
     */
    private void addSuggestedLocation(List<ListEntry> locationInfoList, boolean insert) {
        Location2 currentLocation = PresenceManager.getInstance().getSuggestedLocation();
        if (currentLocation != null) {
            ArrayList<Location2> deleteBeanList = new ArrayList<>();
            for (Location2 bean : PresenceManager.getInstance().getLocations()) {
                if (bean.isSameLocation(currentLocation)) {
                    AppLogger.logDebug(logTag, "Current Location is already available in recent list. Not adding suggested.");
                    deleteBeanList.add(bean);
                }
            }
            // Removal runs after the loop, so the list being iterated is not changed mid-loop.
            if (deleteBeanList.size() > 0) {
                for (Location2 bean : deleteBeanList) {
                    PresenceManager.getInstance().removeLocation(bean);
                }
            }

            // type -1: suggested location
            suggestedLocationInfo = new ListEntry(-1, currentLocation.getLabel());
            // The id -1 and type -1 set this row apart from stored locations, which carry their
            // own ids.
            suggestedLocationInfo.setId(-1L);
            suggestedLocationInfo.setSubTitle(currentLocation.getFormattedTime());
            if (deleteBeanList.size() == 0) {
                suggestedLocationInfo.setStatus(getString(R.string.suggested));
                boolean selected = currentLocation.isSameLocation(currentLocationBean);
                suggestedLocationInfo.setSelected(selected);
                if (selected) {
                    selectedLocationInfo = suggestedLocationInfo;
                    // A selected suggested row drops its "suggested" status text.
                    suggestedLocationInfo.setStatus((String) null);
                }
            } else {
                // When the place matched stored entries, the row is marked selected but gets no
                // status text and selectedLocationInfo is left as it was.
                suggestedLocationInfo.setSelected(true);
            }
            suggestedLocationInfo.setLocation(currentLocation);
            // With insert true, the row goes right after the add row. If there is no add row, the
            // index is -1 and the row goes to position 0.
            if (insert) {
                int index = indexOfType(2);
                locationInfoList.add(index + 1, suggestedLocationInfo);
            } else {
                locationInfoList.add(suggestedLocationInfo);
            }
        }
    }

    /**
     * Wraps a stored location as a type 6 row. It becomes selectedLocationInfo only if the same
     * object is currentLocationBean, so a copy with equal values is not selected.
     */
    private ListEntry createLocationInfo(Location2 locationBean) {
        // type 6: existing location
        ListEntry info = new ListEntry(6, locationBean.getLabel(), locationBean.getFormattedTime());
        info.setLocation(locationBean);
        boolean selected = locationBean == currentLocationBean;
        info.setSelected(selected);
        if (selected)
            selectedLocationInfo = info;
        // The row takes the stored location's id, unlike the suggested row's -1.
        info.setId(locationBean.getId());
        return info;
    }

    /**
     * Resolves currentLocationBean from the presence's location text and timezone. It first looks
     * in the stored locations, then checks the suggestion. If neither matches, it builds a
     * Location2 from the text and timezone and records it as the selection, even though no row
     * holds it. When the text is empty, nothing is changed.
     */
    private void loadCurrentLocation() {
        String locationText = null;
        String timezone = null;

        PresenceBean userPresence = PresenceManager.getInstance().getPresence();
        if (userPresence != null && userPresence.getLocation() != null) {
            locationText = userPresence.getLocation().getLocText();
            timezone = userPresence.getLocation().getTimezone();
        }

        if (!TextUtils.isEmpty(locationText)) {
            Location2 locationBean = PresenceManager.getInstance().findLocation(locationText, timezone);
            if (locationBean == null) {
                locationBean = PresenceManager.getInstance().findSuggestedLocation(locationText, timezone);
            }
            // When no match is found, currentLocationBean keeps its earlier value, so the fallback
            // below runs only when it was already null.
            if (locationBean != null) {
                currentLocationBean = locationBean;
            }
            if (currentLocationBean == null) {
                Location2 location2 = new Location2();
                location2.setLabel(locationText);
                // The offset string is appended to GMT. For example, "+05:30" gives the ID
                // "GMT+05:30" with an offset of 19800000 ms. Java's TimeZone.getTimeZone falls
                // back to GMT for an ID it cannot parse, such as "GMTnull" when the timezone is
                // missing, giving an offset of 0.
                TimeZone timeZone = TimeZone.getTimeZone("GMT" + timezone);
                location2.setTimezoneId(timeZone.getID());
                location2.setOffset(timeZone.getOffset(System.currentTimeMillis()));
                currentLocationBean = location2;
                // This entry exists only as the selection and is never added to locationInfoList,
                // so updateSelectionState leaves the clear row unselected.
                ListEntry locationInfo = new ListEntry();
                locationInfo.setLocation(location2);
                selectedLocationInfo = locationInfo;
            }
        }
    }

    /**
     * Appends one type 6 row for each stored location, in PresenceManager's order. A null list
     * adds nothing.
     */
    private void addRecentLocations(List<ListEntry> locationInfoList) {
        List<Location2> locationList = PresenceManager.getInstance().getLocations();
        if (locationList != null) {
            for (Location2 bean : locationList) {
                ListEntry info = createLocationInfo(bean);
                locationInfoList.add(info);
            }
        }
    }

    private void applyAutomaticLocation() {
        // There is nothing to upload without an address. The progress shown by the caller is
        // hidden on this return.
        if (PresenceManager.getInstance().getAddress() == null) {
            AppLogger.logDebug(logTag, "current location is null");
            IrisUtils.hideProgress();
            return;
        }

        PresenceManager.getInstance().uploadLocation(new Callback<UMSResponse>() {
            @Override
            public void onResponse(Call<UMSResponse> call, Response<UMSResponse> response) {
                final UMSResponse umsResponse = response.body();
                // A missing body and a body flagged as an error both take the failure path.
                // onFailure is called with a null Throwable, which it does not read.
                if (umsResponse != null && umsResponse.isErrorResponse() || umsResponse == null) {
                    onFailure(call, null);
                } else {
                    runOnUi(new Runnable() {
                        @Override
                        public void run() {
                            IrisUtils.hideProgress();
                            // The pending location is restored and the status set to automatic
                            // before the selection is cleared. selectLocation then rebuilds the
                            // rows against that new state.
                            PresenceManager.getInstance().restorePendingLocation();
                            PresenceManager.getInstance().setLocationStatus(PresenceManager.LocationStatus.AUTOMATIC_LOCATION);
                            // Passing null clears both selectedLocationInfo and
                            // currentLocationBean, then rebuilds. In automatic mode
                            // updateSelectionState also keeps the clear row unselected.
                            selectLocation(null); //force unselect
                            if (suggestedLocationInfo != null) {
                                // The rebuild above creates a new suggested row, and this clears
                                // its selected mark.
                                suggestedLocationInfo.setSelected(false);
                            }

                        }
                    });
                }
            }

            @Override
            public void onFailure(Call<UMSResponse> call, Throwable t) {
                runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        IrisUtils.hideProgress();
                        ((BaseFragmentActivity)getActivity()).createDialog(getString(R.string.error), getString(R.string.unable_to_process));
                    }
                });
            }
        });
    }

    /**
     * Handles the automatic-location toggle. Checking it turns on device location first when there
     * is no address yet, then uploads the automatic location. Unchecking it deletes the server
     * location. Progress is shown first and hidden by every outcome.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, final boolean isChecked) {
        // Changes made while the button is disabled are ignored, and no progress is shown for
        // them.
        if (compoundButton.isEnabled()) {
            IrisUtils.showProgress(getActivity(), "");
            if (isChecked) {//automatic
                AppLogger.logDebug(logTag, "Location::log selected Automatic Location changes");
                Analytics.getInstance().trackEvent("Presence", "Location", "automatic");
                // With no address, applyAutomaticLocation would have nothing to upload, so the
                // device location is requested first and the upload follows once a fix arrives.
                if (PresenceManager.getInstance().getAddress() == null) {
                    enableDeviceLocation(true);
                } else {
                    applyAutomaticLocation();
                }
            } else {//clear auto location
                AppLogger.logDebug(logTag, "Location::log cleared Automatic Location changes");
                Analytics.getInstance().trackEvent("Presence", "Location", "clear");
                PresenceManager.getInstance().deleteServerLocation(new Callback<UMSResponse>() {
                    @Override
                    public void onResponse(Call<UMSResponse> call, Response<UMSResponse> response) {
                        final UMSResponse umsResponse = response.body();
                        if (umsResponse != null && umsResponse.isErrorResponse() || umsResponse == null) {
                            onFailure(call, null);
                        } else {
                            runOnUi(new Runnable() {
                                @Override
                                public void run() {
                                    IrisUtils.hideProgress();
                                    PresenceManager.getInstance().clearLocation();
                                    // On this branch isChecked is false, so the status set here is
                                    // NO_LOCATION.
                                    PresenceManager.getInstance().setLocationStatus(isChecked ? PresenceManager.LocationStatus.AUTOMATIC_LOCATION : PresenceManager.LocationStatus.NO_LOCATION);

                                    // No rebuild happens here. The toggle row keeps its current
                                    // data, and only the selection state and the adapter are
                                    // refreshed.
                                    updateSelectionState();
                                    locationAdapter.notifyDataSetChanged();
                                }
                            });
                        }
                    }

                    @Override
                    public void onFailure(Call<UMSResponse> call, Throwable t) {
                        runOnUi(new Runnable() {
                            @Override
                            public void run() {
                                IrisUtils.hideProgress();
                                ((BaseFragmentActivity)getActivity()).createDialog(getString(R.string.error), getString(R.string.unable_to_process));
                            }
                        });
                    }
                });
            }
        }
    }


    /**
     * Rows carry their ListEntry as the view tag, and the clicked view's id picks the action: a
     * swipe delete or a row tap.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.swipeDelete:
                final ListEntry locationInfo = (ListEntry) view.getTag();
                // Deleting the selected row also deletes the location on the server through
                // deleteSelectedLocation. Any other row is removed only locally, with no server
                // call.
                if (locationInfo == selectedLocationInfo) {
                    AppLogger.logDebug(logTag, "Location::log Deleting the selected Location.");
                    deleteSelectedLocation(locationInfo);
                } else {
                    AppLogger.logDebug(logTag, "Location::log Deleting the unselected Location.");
                    PresenceManager.getInstance().removeLocation(locationInfo.getLocation());
                    locationInfoList.remove(locationInfo);
                    locationAdapter.notifyDataSetChanged();
                }
                break;
            case R.id.location_layout:
                boolean isAuto = PresenceManager.getInstance().isLocationStatus(PresenceManager.LocationStatus.AUTOMATIC_LOCATION);
                // Manual rows ignore taps while the status is automatic, and the toggle has to be
                // turned off first.
                if (isAuto) {
                    return;
                }
                ListEntry selectedInfo = (ListEntry) view.getTag();
                switch (selectedInfo.getType()) {
                    case -1: // suggested location
                        applySuggestedLocation(selectedInfo);
                        break;
                    case 2: // add entry
                        showAddLocationDialog();
                        break;
                    case 3: // no location
                        AppLogger.logDebug(logTag, "Location::log Clearing the Location by selecting No Location.");
                        // null means only the server location is cleared. No stored location is
                        // removed, and nothing happens if no row is selected.
                        deleteSelectedLocation(null);
                        break;
                    case 6: // existing location
                        applyRecentLocation(selectedInfo);
                        break;
                }
                break;
        }
    }

    /**
     * Uploads the suggested location as the manual location. On success it selects it in
     * PresenceManager, swaps the suggested row for a stored-location row placed after the add row,
     * and selects that row.
     */
    private void applySuggestedLocation(final ListEntry selectedInfo) {//suggested location
        IrisUtils.showProgress(getActivity(), "");

        final Location2 locationBean = selectedInfo.getLocation();
        AppLogger.logDebug(logTag, "Location::log Setting the suggested Location.");
        Analytics.getInstance().trackEvent("Presence", "Location", "manual");
        PresenceManager.getInstance().uploadLocationText(locationBean, new Callback<UMSResponse>() {
            @Override
            public void onResponse(Call<UMSResponse> call, Response<UMSResponse> response) {
                final UMSResponse umsResponse = response.body();
                if (umsResponse != null && umsResponse.isErrorResponse() || umsResponse == null) {
                    onFailure(call, null);
                } else {
                    runOnUi(new Runnable() {
                        @Override
                        public void run() {
                            IrisUtils.hideProgress();
                            PresenceManager.getInstance().selectManualLocation(locationBean);

                            // The suggested row is removed before the new row is inserted. If it
                            // were still present, indexOfType(2) would not change, but the list
                            // would show the place twice.
                            removeSuggestedLocation();
                            ListEntry locationInfo = createLocationInfo(locationBean);
                            int index = indexOfType(2);
                            locationInfoList.add(index + 1, locationInfo);
                            // selectLocation sets currentLocationBean to this location before
                            // rebuilding. A stored row holding the same object is then reselected
                            // by createLocationInfo during the rebuild.
                            selectLocation(locationInfo);
                        }
                    });

                }
            }

            @Override
            public void onFailure(Call<UMSResponse> call, Throwable t) {
                runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        IrisUtils.hideProgress();
                        ((BaseFragmentActivity)getActivity()).createDialog(getString(R.string.error), getString(R.string.unable_to_process));
                    }
                });
            }
        });
    }

    private void removeSuggestedLocation() {
        int index = indexOfType(-1);
        if (index != -1) {
            locationInfoList.remove(index);
        }
    }

    /**
     * Uploads a stored location as the manual location. On success it selects it in
     * PresenceManager, drops the suggested row, reloads currentLocationBean from the presence, and
     * selects the tapped row.
     */
    private void applyRecentLocation(final ListEntry selectedInfo) {//existing location
        IrisUtils.showProgress(getActivity(), "");
        final Location2 locationBean = selectedInfo.getLocation();
        Analytics.getInstance().trackEvent("Presence", "Location", "manual");
        PresenceManager.getInstance().uploadLocationText(locationBean, new Callback<UMSResponse>() {
            @Override
            public void onResponse(Call<UMSResponse> call, Response<UMSResponse> response) {
                final UMSResponse umsResponse = response.body();
                if (umsResponse != null && umsResponse.isErrorResponse() || umsResponse == null) {
                    onFailure(call, null);
                } else {
                    runOnUi(new Runnable() {
                        @Override
                        public void run() {
                            IrisUtils.hideProgress();
                            PresenceManager.getInstance().selectManualLocation(locationBean);
                            removeSuggestedLocation();
                            // Runs before selectLocation, which then overwrites
                            // currentLocationBean with the tapped row's location before
                            // rebuilding.
                            loadCurrentLocation();
                            selectLocation(selectedInfo);
                        }
                    });
                }
            }

            @Override
            public void onFailure(Call<UMSResponse> call, Throwable t) {
                runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        IrisUtils.hideProgress();
                        ((BaseFragmentActivity)getActivity()).createDialog(getString(R.string.error), getString(R.string.unable_to_process));
                    }
                });
            }
        });
    }

    /**
     * Deletes the server location, but only when a row is selected. With nothing selected there is
     * no call and no progress. On success it optionally removes the stored location, sets the
     * status to NO_LOCATION, clears the presence location, and clears the selection.
     */
    private void deleteSelectedLocation(final ListEntry deleteLocation) {
        if (selectedLocationInfo != null) {
            IrisUtils.showProgress(getActivity(), "");
            Analytics.getInstance().trackEvent("Presence", "Location", "clear");
            PresenceManager.getInstance().deleteServerLocation(new Callback<UMSResponse>() {
                @Override
                public void onResponse(Call<UMSResponse> call, final Response<UMSResponse> response) {
                    runOnUi(new Runnable() {
                        @Override
                        public void run() {
                            IrisUtils.hideProgress();
                            // Success here depends only on the HTTP status. The body is not
                            // checked, unlike the other callbacks.
                            if (response != null && response.isSuccessful()) {
                                if (deleteLocation != null) {//selected location
                                    PresenceManager.getInstance().removeLocation(deleteLocation.getLocation());
                                    // The row removed is selectedLocationInfo. onClick passes that
                                    // same row when deleting the selected entry.
                                    locationInfoList.remove(selectedLocationInfo);
                                }
                                PresenceManager.getInstance().setLocationStatus(PresenceManager.LocationStatus.NO_LOCATION);
                                PresenceManager.getInstance().getPresence().setLocation(null);
                                // Clearing the selection rebuilds the rows and, since nothing is
                                // selected, marks the clear row.
                                selectLocation(null);
                                currentLocationBean = null;
                            } else {//unable to delete
                                showError();

                            }
                        }
                    });
                }

                @Override
                public void onFailure(Call<UMSResponse> call, Throwable t) {
                    showError();
                }

                // Shared by both the failure path and an unsuccessful response, so each hides the
                // progress and shows the same delete error.
                private void showError() {
                    runOnUi(new Runnable() {
                        @Override
                        public void run() {
                            IrisUtils.hideProgress();
                            ((BaseFragmentActivity)getActivity()).createDialog(getString(R.string.error), getString(R.string.error_deleting_location));
                        }
                    });
                }
            });
        }
    }

    /**
     * Opens the add-location dialog as a child of this fragment. When it closes, the listener may
     * select the newly stored location.
     */
    private void showAddLocationDialog() {
        AddLocationDialog addLocationFragment = new AddLocationDialog();
        addLocationFragment.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                List<Location2> locationBeanList = PresenceManager.getInstance().getLocations();
                if (locationBeanList == null || locationBeanList.size() == 0)
                    return;
                // Takes the first stored location after the add dialog closes. It is selected only
                // if the presence now names it, as after an upload (a cancelled dialog leaves the
                // server's location), and if it is not already the selected one. An empty list
                // leaves the selection unchanged.
                Location2 locationBean = locationBeanList.get(0);
                PresenceBean presence = PresenceManager.getInstance().getPresence();
                if (presence == null || presence.getLocation() == null
                        || !locationBean.getLabel().equalsIgnoreCase(presence.getLocation().getLocText()))
                    return;
                // The reference comparison means a different object with the same label is still
                // treated as a new selection.
                if (selectedLocationInfo == null || selectedLocationInfo.getLocation() != locationBean) {
                    currentLocationBean = locationBean;
                    selectLocation(createLocationInfo(locationBean));
                }
            }
        });
        BaseFragmentActivity activity = getHostActivity();
        // The dialog is shown only when the host activity is available. If getHostActivity returns
        // null, nothing is shown.
        if (activity != null) {
            activity.getFragmentDelegate().showDialog(addLocationFragment, getChildFragmentManager(), AddLocationDialog.TAG);
        }
    }

    /**
     * Clears and refills the same list instance, then tells the adapter that all rows changed.
     * Selected marks come from currentLocationBean and the state in PresenceManager.
     */
    public void refreshLocationList() {
        locationInfoList.clear();
        locationInfoList = buildLocationItems();
        locationAdapter.notifyDataSetChanged();
    }

    /**
     * Sets the selection and its location first, because the rebuild that follows uses
     * currentLocationBean to decide which new row is selected and may replace selectedLocationInfo
     * with that row.
     */
    private void selectLocation(ListEntry locationInfo) {
        this.selectedLocationInfo = locationInfo;
        if (selectedLocationInfo != null) {
            currentLocationBean = selectedLocationInfo.getLocation();
        } else {
            currentLocationBean = null;
        }
        refreshLocationList();
        updateSelectionState();
    }

    /**
     * Marks the clear row. It is unselected in automatic mode, where the manual selection is also
     * dropped. Otherwise it is selected only when no manual row is selected.
     */
    private void updateSelectionState() {
        boolean isPresenceAutomatic = (PresenceManager.getInstance().getLocationStatus() == PresenceManager.LocationStatus.AUTOMATIC_LOCATION);
        if (isPresenceAutomatic) {
            selectedLocationInfo = null;
            clearLocationInfo.setSelected(false);
        } else {
            if (selectedLocationInfo != null) {
                clearLocationInfo.setSelected(false);
            } else {
                clearLocationInfo.setSelected(true);
            }
        }
        locationAdapter.notifyDataSetChanged();
    }


    /**
     * The recycler's own loading indicator is hidden, since the rows are built locally without
     * waiting.
     */
    public void bindViews(View root) {

        setTitle(R.string.publish_location_header);
        setActionVisibility(View.GONE);
        setCloseIcon(R.drawable.action_top_nav_arrow);
        ((SuperRecyclerView) root.findViewById(R.id.recycler_view)).hideProgress();
        // LocationAdapter is attached to the inner RecyclerView rather than to the
        // SuperRecyclerView wrapper.
        recyclerView = ((SuperRecyclerView) root.findViewById(R.id.recycler_view)).getRecyclerView();
    }

    public void initToolbar() {

    }

    public void initListeners() {

    }


    public void initStatus() {

    }


    /**
     * The listener set through setDismissListener is told about the dismiss before the base class
     * handles it.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
        super.onDismiss(dialog);
    }

    public void setDismissListener(DialogInterface.OnDismissListener mDismissListener) {
        this.dismissListener = mDismissListener;
    }
}
