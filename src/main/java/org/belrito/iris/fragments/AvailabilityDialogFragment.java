/*
 * Shows a dialog listing presence statuses, builds that list from feature flags and resources, and
 * turns a tapped row into a request through PresenceManager. Taps are mapped by list position: the
 * leading rows clear presence, standard rows set it directly, and custom rows fetch assistant
 * settings and open PresenceAdvanceFragment when the assistant applies. applyPresenceArguments
 * takes advanced settings from a Bundle and sends them. Set and clear requests follow one pattern:
 * show progress, send, then refresh the home screen and dismiss on success, or show an error
 * dialog when the body carries the checked status code. The request code sent is chosen from the
 * same two flags everywhere.
 */
package org.belrito.iris.fragments;

import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belrito.android.log.AppLogger;
import com.belrito.android.umslibrary.model.PresenceBean;
import com.belrito.android.umslibrary.request.AlertMeFirst;
import com.belrito.android.umslibrary.response.UMSResponse;
import com.belrito.android.xsilibrary.core.PresenceSettings;
import com.ikusicloud.SmartParrot.R;

import java.util.ArrayList;
import java.util.List;

import org.belrito.iris.activity.BaseFragmentActivity;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapter.PresenceListAdapter;
import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.core.FeatureFlags;
import org.belrito.iris.core.PresenceManager;
import org.belrito.iris.core.SystemNotificationManager;
import org.belrito.iris.customviews.ListDividerDecoration;
import org.belrito.iris.datamodel.Notification2;
import org.belrito.iris.util.IrisUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import rx.Subscriber;

public class AvailabilityDialogFragment extends BaseDialogFragment implements DialogInterface.OnDismissListener, View.OnClickListener {

    public static final String TAG = AvailabilityDialogFragment.class.getSimpleName();
    /**
     * Optional listener told of a dismissal before the base class handles it; set through
     * setDismissCallback.
     */
    private DialogInterface.OnDismissListener dismissCallback;
    /**
     * Rows in display order. onClick and setPresence index into this list with the tapped
     * position, so it must match the list the adapter shows.
     */
    private List<PresenceBean> presenceList;
    private PresenceListAdapter adapter;
    private RecyclerView recyclerView;
    private View rootView;
    public AvailabilityDialogFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        // Frameless dialog in the app dialog theme. The style has to be set here, before the
        // dialog itself is created.
        setStyle(STYLE_NO_FRAME, R.style.AppDialogTheme);
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        rootView = inflater.inflate(R.layout.fragment_set_my_availability, null, false);
        // Records a screen view each time the content view is created, so a recreated dialog is
        // counted again.
        Analytics.getInstance().trackScreen("Set My Availability");
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Order matters: initViews finds the RecyclerView that setupPresenceList then configures.
        initViews(view);
        setupPresenceList();
        setupListeners();
        setupObservers();
    }

    public void initViews(View view) {
        setTitle(R.string.availability_header);
        setCloseIcon(R.drawable.action_top_nav_arrow);
        setActionVisibility(View.GONE);

        recyclerView = view.findViewById(R.id.recycler_view);
    }

    public void setupPresenceList() {
        presenceList = buildPresenceOptions();
        adapter = new PresenceListAdapter(getActivity(), presenceList);
        // The fragment itself is the row click listener, so taps arrive in onClick.
        adapter.setClickListener(this);

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getAppContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new ListDividerDecoration(this.getContext(), R.drawable.list_divider));
        recyclerView.setAdapter(adapter);
    }

    public void setupListeners() {
    }

    public void setupObservers() {
    }

    /**
     * Builds rows in display order; type 2 rows are the headers named in the log messages and type
     * 1 rows are statuses. With all three checks true the layout is header 0, Automatic 1, Online
     * 2, Away 3, Busy 4, assistant header 5, then resource pairs from 6. With the personal
     * assistant off, only Automatic 0, Online 1, Away 2 and Busy 3 are built. onClick relies on
     * these positions.
     */
    private List<PresenceBean> buildPresenceOptions() {
        // Replaces the field as well as returning the new list.
        presenceList = new ArrayList<>();
        if(isNordicEnabled() && isPaEnabled() && IrisUtils.isPersonalAssistantEnabled()) {
            // Standard Presence options
            AppLogger.logDebug(TAG, "Nordic Presence Supported and Personal Assistant enabled showing Standard Options Header");
            PresenceBean presence = new PresenceBean();
            presence.setShow(getString(R.string.status_default_presence_label));
            presence.setType(2);
            presenceList.add(presence);
        }

        // Automatic presence
        PresenceBean presence = new PresenceBean();
        // Automatic gets no priority, unlike the status rows below it.
        String automaticText = getString(R.string.status_automatic);
        presence.setShow(automaticText);
        presence.setType(1);
        presenceList.add(presence);

        presence = new PresenceBean();
        presence.setShow(getString(R.string.status_online));
        presence.setType(1);
        presence.setPriority(PresenceBean.PRIORITY_AVAILABLE);
        presenceList.add(presence);

        presence = new PresenceBean();
        presence.setShow(getString(R.string.status_away));
        presence.setType(1);
        presence.setPriority(PresenceBean.PRIORITY_AWAY);
        presenceList.add(presence);

        presence = new PresenceBean();
        presence.setShow(getString(R.string.status_busy));
        presence.setType(1);
        presence.setPriority(PresenceBean.PRIORITY_DND);
        presenceList.add(presence);

        // If personal assistant is disabled, don't show it at all
        if (IrisUtils.isPersonalAssistantEnabled())
        {
            // The second header sits inside the personal assistant check, so it never appears when
            // that check is false.
            if(isNordicEnabled() && isPaEnabled()) {
                // Personal Assistant NordicPresence options
                AppLogger.logDebug(TAG, "Nordic Presence Supported and Personal Assistant enabled showing Configurable Options and Header");
                PresenceBean rcPresence = new PresenceBean();
                rcPresence.setShow(getString(R.string.status_nordic_presence_label));
                rcPresence.setType(2);
                presenceList.add(rcPresence);
            }
            // The array holds pairs of status label and priority
            TypedArray presenceStatus = getResources().obtainTypedArray(R.array.nordicPresence);
            // Pairs are read at even indexes: entry i is the label and i+1 the priority, with -1
            // when that entry holds no integer. For a six-entry array the loop runs at i = 0, 2, 4
            // and adds three rows.
            final int numPresenceStatus = presenceStatus.length();
            for (int i = 0; i < numPresenceStatus; i = i + 2) {
                PresenceBean nordicPresence = new PresenceBean();
                nordicPresence.setShow(presenceStatus.getString(i));
                nordicPresence.setPriority(presenceStatus.getInt(i + 1, -1));
                nordicPresence.setType(1);
                presenceList.add(nordicPresence);
            }
            // A TypedArray must be recycled once read; nothing reads it after this.
            presenceStatus.recycle();
        }
        return presenceList;
    }

    @Override
    public void onClick(View view) {
        // Only taps on a row's parent view are handled; other ids do nothing.
        switch (view.getId()) {
            case R.id.presence_list_parent: {
                // The row's title view carries its list position as a tag, and that position
                // indexes presenceList.
                int position = (int) view.findViewById(R.id.title).getTag();
                // Position 0 clears presence whether it holds Automatic or the standard header.
                if (position == 0) {// Clear presence
                    if (isNordicEnabled()) {
                        if (IrisUtils.isAlertMeFirstEnabled()) {
                            // Request code is 4 with aggregation V3 and alert-me-first on, 3 with
                            // V3 alone, and 2 otherwise; each branch below makes the same choice.
                            clearPresence(4);
                        } else {
                            clearPresence(3);
                        }
                    } else {
                        clearPresence(2);
                    }
                } else if (isNordicEnabled() && isPaEnabled() && IrisUtils.isPersonalAssistantEnabled() && position == 1) {
                    // With the standard options header shown, position 1 is Automatic
                    if (isNordicEnabled()) {
                        // With the header at position 0, Automatic sits at 1 and clears presence
                        // too. isNordicEnabled is already true here, so only 4 or 3 can be sent.
                        if (IrisUtils.isAlertMeFirstEnabled()) {
                            clearPresence(4);
                        } else {
                            clearPresence(3);
                        }
                    } else {
                        clearPresence(2);
                    }
                } else {
                    // Any other position is a status row. A custom one takes a separate path when
                    // the assistant applies.
                    PresenceBean mPresenceBean = presenceList.get(position);
                    if (PresenceManager.getInstance().isCustomPresence(mPresenceBean)) {
                        if (isNordicEnabled() && isPaEnabled()) {

                            // The current presence decides between editing, which fetches
                            // assistant settings first, and opening the advanced screen straight
                            // away.
                            PresenceBean mUserPresence = PresenceManager.getInstance().getPresence();
                            String mUserPresenceString = null;
                            if (mUserPresence != null) {
                                mUserPresenceString = PresenceManager.getStatusText(mUserPresence);
                            }

                            if (!TextUtils.isEmpty(mUserPresenceString)) {
                                // When the tapped row has the same non-zero priority as the
                                // current presence, the current expiry is copied onto the row
                                // bean. Both branches then call editNordicPresence.
                                if (mUserPresence.getPriority() != 0 && mPresenceBean.getPriority() == mUserPresence.getPriority()) {
                                    if (!TextUtils.isEmpty(mUserPresence.getExpTime())) {
                                        mPresenceBean.setExpTime(mUserPresence.getExpTime());
                                    }
                                    editNordicPresence(mPresenceBean);
                                } else {
                                    editNordicPresence(mPresenceBean);
                                }
                            } else {
                                // No current status: open the advanced presence screen
                                showAdvancedPresence(mPresenceBean);
                            }
                        } else {
                            // Custom rows without assistant support are set like standard ones.
                            if (isNordicEnabled()) {
                                if (IrisUtils.isAlertMeFirstEnabled()) {
                                    setPresence(4, position);
                                } else {
                                    setPresence(3, position);
                                }
                            } else {
                                setPresence(2, position);
                            }
                        }
                    } else {
                        if (isNordicEnabled()) {
                            if (IrisUtils.isAlertMeFirstEnabled()) {
                                setPresence(4, position);
                            } else {
                                setPresence(3, position);
                            }
                        } else {
                            setPresence(2, position);
                        }
                    }
                }
                break;
            }
        }
    }

    // Clears the presence on the server and closes the dialog on success
    private void clearPresence(int requestCode) {
        // Progress stays up until one of the callbacks hides it.
        IrisUtils.showProgress(getActivity(), "");
        Analytics.getInstance().trackEvent("Presence", "Availability", "clear");
        // The callback may run off the UI thread, so view and dialog changes go through runOnUi.
        PresenceManager.getInstance().deletePresenceAndRefresh(requestCode, new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                // Both arguments null is accepted as success; in that case no HTTP code is read.
                if ((call == null && response == null) || (response != null && response.isSuccessful())) {
                    // Starts as the HTTP code and is replaced by the body's status code when the
                    // body reads as a UMSResponse. If reading fails, the exception is logged and
                    // the HTTP code is kept.
                    String message = response != null ? String.valueOf(response.code()) : "";
                    try {
                        UMSResponse umsresponse = (UMSResponse) response.body();
                        message = umsresponse.getStatus().getCode();
                    } catch (Exception e) {
                        AppLogger.logException(TAG, e.getMessage(), e);
                    }
                    // A status code equal to 1000013 shows the compatibility error dialog and
                    // leaves this dialog open; any other code closes it.
                    if(message.equalsIgnoreCase("1000013")) {
                        runOnUi(() -> {
                            IrisUtils.hideProgress();
                            AppLogger.logDebug(TAG, "Error in set presence (V3 and V4 compatability error) : " + response.code() + "::" + response.message());
                            ((BaseFragmentActivity) getActivity()).createDialog(getString(R.string.error), getString(R.string.presence_v3_v4_compatability_issue),
                                    getString(R.string.ok), null, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                        });
                    } else {
                        closeAndRefresh();
                    }
                } else {
                    // On failure a system notification is raised and the progress indicator is
                    // hidden.
                    raiseFailureNotification();
                }
            }

            @Override
            public void onFailure(Call call, Throwable t) {
                raiseFailureNotification();
            }

            private void closeAndRefresh() {
                runOnUi(() -> {
                    // Only a HomeScreenActivity host is asked to refresh, but the dialog is
                    // dismissed for any host.
                    if (getActivity() != null && getActivity() instanceof HomeScreenActivity) {
                        ((HomeScreenActivity) getActivity()).requestPresenceRefresh();
                    }
                    IrisUtils.hideProgress();
                    AvailabilityDialogFragment.this.dismiss();
                });
            }

            private void raiseFailureNotification() {
                runOnUi(() -> IrisUtils.hideProgress());
                // The notification is raised on the callback's thread; only hiding progress is
                // posted to the UI thread.
                Notification2 bean = new Notification2(1017,
                        getString(R.string.nordic_set_presence_fails), System.currentTimeMillis());
                SystemNotificationManager.getInstance().raise(bean);
            }
        });

    }

    // Sets the presence chosen from the list
    private void setPresence(final int requestCode, int position) {
        IrisUtils.showProgress(getActivity(), "");
        Analytics.getInstance().trackEvent("Presence", "Availability", "set");
        // The tapped row supplies only status and priority. Other fields come from a clone of the
        // current presence.
        PresenceBean newPresence = presenceList.get(position);

        PresenceBean presenceBean;
        PresenceBean presence = PresenceManager.getInstance().getPresence();
        try {
            // A null current presence or a failed clone lands in the catch block, which builds a
            // fresh bean.
            presenceBean = (PresenceBean) presence.clone();
            // A standard status drops the assistant extras: the assistant flag is off, and expiry,
            // ring splash and attendant number are reset.
            presenceBean.setPaEnabled(false);
            presenceBean.setShow(PresenceManager.getInternalStatus(newPresence));
            presenceBean.setPriority(newPresence.getPriority());
            presenceBean.setExpTime(null);
            presenceBean.setRingSplash(false);
            presenceBean.setAttendantNumber(null);
        }catch(Exception e){
            // Without a current presence to copy, a new one carries the chosen status and
            // priority; the list row itself holds the status's display label.
            presenceBean = new PresenceBean();
            presenceBean.setShow(PresenceManager.getInternalStatus(newPresence));
            presenceBean.setPriority(newPresence.getPriority());
        }
        sendPresence(requestCode, presenceBean, false);
    }

    /**
     * Sends an assistant presence built from the Bundle keys read below. A missing int reads as 0,
     * a missing boolean as false and a missing string as null.
     */
    public void applyPresenceArguments(Bundle arguments) {
        IrisUtils.showProgress(getActivity(), "");

        PresenceBean newPresence = new PresenceBean();
        newPresence.setPriority(arguments.getInt("key_priority"));
        // The status is derived while the bean holds only the priority, so it follows
        // key_priority.
        newPresence.setShow(PresenceManager.getInternalStatus(newPresence));
        newPresence.setExpTime(arguments.getString("key_expiration_time"));
        newPresence.setAttendantNumber(arguments.getString("key_call_transfer_number"));
        newPresence.setRingSplash(arguments.getBoolean("key_ring_splash"));
        newPresence.setPaEnabled(true);

        PresenceBean presenceBean;
        PresenceBean presence = PresenceManager.getInstance().getPresence();

        try {
            // The clone keeps the current presence's other fields. A null presence or failed clone
            // falls back to newPresence, which then has no alert-me-first settings.
            presenceBean = (PresenceBean) presence.clone();
            presenceBean.setShow(newPresence.getShowValue());
            presenceBean.setPriority(newPresence.getPriority());
            presenceBean.setExpTime(arguments.getString("key_expiration_time"));
            presenceBean.setAttendantNumber(arguments.getString("key_call_transfer_number"));
            presenceBean.setRingSplash(arguments.getBoolean("key_ring_splash"));
            presenceBean.setPaEnabled(true);

            // Alert-me-first settings
            if (IrisUtils.isAlertMeFirstEnabled()) {
                AlertMeFirst alertMeFirst = new AlertMeFirst();
                alertMeFirst.setActive(arguments.getBoolean("key_alert_me_first_is_active", false));
                alertMeFirst.setNumberOfRings(arguments.getInt("key_alert_me_first_number_of_rings", 0));
                presenceBean.setAlertMeFirst(alertMeFirst);
            }
        } catch (Exception e) {
            presenceBean = newPresence;
        }

        // Only codes 4 or 3 are sent here, whatever the aggregation flag says.
        if (IrisUtils.isAlertMeFirstEnabled()) {
            sendPresence(4, presenceBean, true);
        } else {
            sendPresence(3, presenceBean, true);
        }
    }

    /**
     * Sends the bean. Success closes the dialog in the same way clearPresence does. An
     * unsuccessful response or a failure offers a retry that resends the same code and bean.
     */
    private void sendPresence(final int requestCode, final PresenceBean presenceBean, final boolean isNordicPresence) {
        PresenceManager.getInstance().setNewPresence(requestCode, presenceBean, new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                if (response.isSuccessful()) {
                    String message = String.valueOf(response.code());
                    try {
                        UMSResponse umsresponse = (UMSResponse) response.body();
                        message = umsresponse.getStatus().getCode();
                    } catch (Exception e) {
                        AppLogger.logException(TAG, e.getMessage(), e);
                    }
                    // Same status-code check as in clearPresence: a match shows the compatibility
                    // dialog instead of closing.
                    if(message.equalsIgnoreCase("1000013")) {
                        runOnUi(() -> {
                            IrisUtils.hideProgress();
                            AppLogger.logDebug(TAG, "Error in set presence (V3 and V4 compatability error) : " + response.code() + "::" + response.message());
                            ((BaseFragmentActivity) getActivity()).createDialog(getString(R.string.error), getString(R.string.presence_v3_v4_compatability_issue),
                                    getString(R.string.ok), null, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                        });
                    } else {
                        closeAndRefresh();
                    }
                } else {
                    showRetryDialog();
                }
            }

            @Override
            public void onFailure(Call call, Throwable t) {
                showRetryDialog();
            }

            private void closeAndRefresh() {
                runOnUi(() -> {
                    if (getActivity() != null && getActivity() instanceof HomeScreenActivity) {
                        ((HomeScreenActivity) getActivity()).requestPresenceRefresh();
                    }
                    IrisUtils.hideProgress();
                    AvailabilityDialogFragment.this.dismiss();
                });
            }

            // The retry dialog appears only when the host is a HomeScreenActivity. Otherwise
            // progress is hidden and nothing more happens.
            private void showRetryDialog() {
                runOnUi(() -> {
                    IrisUtils.hideProgress();
                    if (getActivity() != null && getActivity() instanceof HomeScreenActivity) {
                        ((HomeScreenActivity) getActivity()).createDialog(getString(R.string.error), getString(R.string.nordic_set_presence_fails),
                                getString(R.string.retry), getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (which == DialogInterface.BUTTON_POSITIVE) {
                                            // Retry calls this method again with the same
                                            // arguments, so every failure can offer another retry.
                                            sendPresence(requestCode, presenceBean, isNordicPresence);
                                        }
                                        dialog.dismiss();
                                    }
                                });
                    }
                });
            }
        });
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The external listener hears of the dismissal before the base class handles it.
        if (dismissCallback != null) {
            dismissCallback.onDismiss(dialog);
        }
        super.onDismiss(dialog);
    }

    public void setDismissCallback(DialogInterface.OnDismissListener dismissCallback) {
        this.dismissCallback = dismissCallback;
    }

    private boolean isNordicEnabled() {
        // Reads the presence aggregation V3 feature flag used in all the branches above.
        return FeatureFlags.getInstance().isPresenceAggregationV3();
    }

    private boolean isPaEnabled() {
        return PresenceManager.getInstance().isAssistantEnabled();
    }

    private void showAdvancedPresence(PresenceBean mPresenceBean) {
        // The bean is handed over before showing. Nothing is shown if there is no host activity.
        PresenceAdvanceFragment presenceAdvanceFragment = new PresenceAdvanceFragment();
        presenceAdvanceFragment.applyPresence(mPresenceBean);
        BaseFragmentActivity activity = getHostActivity();
        if (activity != null) {
            // Uses the child fragment manager, so the advanced screen is owned by this dialog.
            activity.getFragmentDelegate().showDialog(presenceAdvanceFragment, getChildFragmentManager(), PresenceAdvanceFragment.TAG);
        }
    }

    private void editNordicPresence(final PresenceBean mPresenceInfo){
        IrisUtils.showProgress(getActivity(),"");

        // Fetches assistant settings before opening the advanced screen. Progress is hidden in
        // onNext or onError; onCompleted does nothing.
        PresenceManager.getInstance().requestPersonalAssistant(new Subscriber() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                IrisUtils.hideProgress();
                // Retry repeats the whole fetch with the same bean. The dialog appears only on a
                // HomeScreenActivity host.
                if (getActivity() != null && getActivity() instanceof HomeScreenActivity) {
                    ((HomeScreenActivity) getActivity()).createDialog(getString(R.string.error), getString(R.string.nordic_presence_edit_fails),
                            getString(R.string.retry), getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (which == DialogInterface.BUTTON_POSITIVE) {
                                        editNordicPresence(mPresenceInfo);
                                    }
                                    dialog.dismiss();
                                }
                            });
                }
            }

            @Override
            public void onNext(Object data) {
                IrisUtils.hideProgress();
                // With settings present, their number and ring splash are copied into the bean so
                // the advanced screen shows them. With null, the bean is shown unchanged.
                PresenceSettings mPaData = (PresenceSettings) data;
                if(mPaData != null){
                    mPresenceInfo.setAttendantNumber(mPaData.getNumber());
                    mPresenceInfo.setRingSplash(mPaData.isRingSplashEnabled());
                    showAdvancedPresence(mPresenceInfo);
                } else {
                    showAdvancedPresence(mPresenceInfo);
                }
            }
        });
    }
}
