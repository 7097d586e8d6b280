/*
 * Shows a dialog for editing advanced presence settings: duration, call transfer and alerting. The
 * working values live in fields, and Save hands them back as a Bundle to a parent
 * AvailabilityDialogFragment. applyPresence seeds the fields from a PresenceBean. It has to run
 * before the views are bound for the presence text to appear. The list rows are rebuilt from the
 * fields by buildPresenceItems, both at view creation and whenever a setter changes state after
 * the adapter exists. Tapping a row opens a child dialog through the host activity's fragment
 * delegate and the child fragment manager.
 */
package org.belrito.iris.fragments;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrito.android.umslibrary.model.PresenceBean;
import com.belrito.android.umslibrary.model.PreferenceItem;
import com.belrito.android.umslibrary.request.AlertMeFirst;
import com.ikusicloud.SmartParrot.R;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

import org.belrito.iris.activity.BaseFragmentActivity;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapter.PreferenceAdapter;
import org.belrito.iris.core.PresenceManager;
import org.belrito.iris.datamodel.UserEntry;
import org.belrito.iris.util.ItemClickSupport;
import org.belrito.iris.util.IrisUtils;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.TimeFormatter;

/**
 * Serves as its own listener for the Cancel and Save toolbar buttons and for taps on the option
 * rows.
 */
public class PresenceAdvanceFragment extends BaseDialogFragment implements DialogInterface.OnDismissListener, View.OnClickListener,
        ItemClickSupport.OnItemClickListener {
    public static final String TAG = PresenceAdvanceFragment.class.getSimpleName();

    private RecyclerView optionsList;

    private PreferenceAdapter adapter;

    /**
     * Holds either a formatted date, when applyExpiration sets it, or the raw duration text from
     * PresenceManager, when resolvePriorityLabel sets it; it is null once cleared.
     */
    private String expirationTime;
    /**
     * Text shown in the duration row; when empty or null, buildPresenceItems derives it from
     * priority.
     */
    private String presenceDuration = "";

    private String presenceValue;
    private UserEntry transferCallBean;
    /**
     * Presence priority copied from the PresenceBean; 0 means no duration lookup is made.
     */
    private int priority;

    private TextView cancelButton;
    private TextView doneButton;
    private TextView presenceView;

    private ArrayList<PreferenceItem> items;

    private View rootView;

    private boolean transferCallEnabled = false;
    private String transferCallNumber;
    /**
     * A new bundle is built on each Save press, and the field is package-visible rather than
     * private.
     */
    Bundle resultBundle;

    /**
     * Only ever set to true in this class, by a parsed expiration or a non-default duration;
     * nothing here resets it to false.
     */
    private boolean expirationEnabled = false;
    private boolean ringSplash = false;
    private boolean alertMeFirstActive = false;
    private int alertMeFirstRings = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 2 = STYLE_NO_FRAME
        setStyle(2, R.style.AppDialogTheme);
    }

    /**
     * Runs twice, first from createContentView with the toolbar and again from onViewCreated with
     * the whole view, so these ids must be found under both roots.
     */
    public void bindViews(View root) {
        cancelButton = (TextView) root.findViewById(R.id.cancel);
        cancelButton.setOnClickListener(this);

        doneButton = (TextView) root.findViewById(R.id.done);
        doneButton.setText(R.string.save);
        doneButton.setOnClickListener(this);

        presenceView = (TextView) root.findViewById(R.id.presence);
        presenceView.setText(presenceValue);
    }

    public void resizeDialog() {
    }

    public void setupButtons() {
    }

    public void setupState() {
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        bindViews(view);
        resizeDialog();
        setupButtons();
        setupState();

        // The list is built once here. Later refreshes give the adapter new lists but leave items
        // unchanged, which still works for onItemClick because the row labels never change.
        items = buildPresenceItems();
        adapter = new PreferenceAdapter(getActivity(), items);

        // Relies on rootView having been inflated by createContentView before this callback.
        optionsList = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        optionsList.setLayoutManager(new LinearLayoutManager(getActivity()));

        optionsList.addItemDecoration(new ListDividerDecoration(getResources()));
        optionsList.setAdapter(adapter);

        // Row taps are routed to onItemClick.
        ItemClickSupport itemClickSupport = ItemClickSupport.addTo(optionsList);
        itemClickSupport.setOnItemClickListener(this);
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_presence_advance, null, false);

        final Toolbar toolbar = (Toolbar)rootView.findViewById(R.id.content_tool_bar);
        bindViews(toolbar);
        return rootView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel:
                // The activity is asked to pop its fragment only when this dialog sits inside an
                // AvailabilityDialogFragment, and the cast assumes that activity is a
                // HomeScreenActivity.
                if (getParentFragment() != null && getParentFragment() instanceof AvailabilityDialogFragment) {
                    ((HomeScreenActivity)getActivity()).popFragment(false);
                }
                dismiss();
                break;
            case R.id.done:
                // Every working value goes in, including null for an unset number or time. Without
                // an AvailabilityDialogFragment parent the bundle is dropped and the dialog simply
                // closes.
                resultBundle = new Bundle();
                resultBundle.putString("key_presence", presenceValue);
                resultBundle.putInt("key_priority", priority);
                resultBundle.putBoolean("key_call_transfer_enabled", transferCallEnabled);
                resultBundle.putBoolean("key_expiration_enabled", expirationEnabled);
                resultBundle.putBoolean("key_ring_splash", ringSplash);
                resultBundle.putString("key_call_transfer_number", transferCallNumber);
                resultBundle.putString("key_expiration_time", expirationTime);
                resultBundle.putBoolean("key_alert_me_first_is_active", alertMeFirstActive);
                resultBundle.putInt("key_alert_me_first_number_of_rings", alertMeFirstRings);
                if (getParentFragment() != null && getParentFragment() instanceof AvailabilityDialogFragment) {
                    ((AvailabilityDialogFragment)getParentFragment()).applyPresenceArguments(resultBundle);
                }
                dismiss();
                break;
            default:
                break;
        }
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Builds three rows in a fixed order (duration, transfer call, alerting). Each row's status
     * text comes from the current fields, so calling this again after a change gives up-to-date
     * rows.
     */
    private ArrayList<PreferenceItem> buildPresenceItems() {
        ArrayList<PreferenceItem> adapterList = new ArrayList<>();

        PreferenceItem bean = new PreferenceItem();
        bean.setLabel(getResources().getString(R.string.presence_nordic_duration));

        if (!TextUtils.isEmpty(presenceDuration)) {
            bean.setStatus(presenceDuration);
        } else {
            // resolvePriorityLabel can also set expirationEnabled and expirationTime as a side
            // effect. A null result is stored, so the next rebuild tries the lookup again.
            presenceDuration = resolvePriorityLabel();
            bean.setStatus(presenceDuration);
        }

        bean.setType(2);
        adapterList.add(bean);

        bean = new PreferenceItem();
        bean.setLabel(getResources().getString(R.string.presence_nordic_transfer_call));
        // Status falls back from name plus call type, to the name alone, to the raw number, to the
        // do-not-transfer text. For example, enabled with no bean and a number set shows just the
        // number; disabled always shows the do-not-transfer text.
        if (transferCallEnabled) {
            if (transferCallBean != null && !TextUtils.isEmpty(transferCallBean.getDisplayName())) {
                if (!TextUtils.isEmpty(transferCallBean.getCallType())) {
                    bean.setStatus(transferCallBean.getDisplayName() + ", "
                            + transferCallBean.getCallType());
                } else {
                    bean.setStatus(transferCallBean.getDisplayName());
                }
            } else if (!TextUtils.isEmpty(transferCallNumber)) {
                bean.setStatus(transferCallNumber);
            } else {
                bean.setStatus(getResources().getString(R.string.presence_nordic_dnt));
            }
        } else {
            bean.setStatus(getResources().getString(R.string.presence_nordic_dnt));
        }
        bean.setType(1792);
        adapterList.add(bean);

        bean = new PreferenceItem();
        bean.setLabel(getResources().getString(R.string.alerting));
        bean.setType(2);
        // Unlike the other rows, this status comes from the presence held by PresenceManager, not
        // from this fragment's ringSplash or alert-me-first fields.
        bean.setStatus(getAlertLabel());
        adapterList.add(bean);

        return adapterList;
    }

    @Override
    public void onItemClick(RecyclerView recyclerView, int position, View v) {
        // Rows are matched by their label text, ignoring case, rather than by position.
        if (items.get(position).getLabel().equalsIgnoreCase(getString(R.string.presence_nordic_duration))) {

            PresenceDurationDialog presenceAdvanceDurationFragment = new PresenceDurationDialog();
            presenceAdvanceDurationFragment.setInitialValue(presenceDuration);
            presenceAdvanceDurationFragment.setPriority(priority);

            // When getHostActivity returns null, the tap does nothing.
            BaseFragmentActivity activity = getHostActivity();
            if (activity != null) {
                activity.getFragmentDelegate().showDialog(presenceAdvanceDurationFragment, getChildFragmentManager(),
                        PresenceDurationDialog.TAG);
            }
        } else if (items.get(position).getLabel()
                .equalsIgnoreCase(getString(R.string.presence_nordic_transfer_call))) {

            TransferCallDialog presenceAdvanceTransferCallFragment = new TransferCallDialog();
            // The transfer dialog is seeded with the current enabled flag, matched entry and raw
            // number.
            presenceAdvanceTransferCallFragment.setTransferCallEnabled(transferCallEnabled);
            presenceAdvanceTransferCallFragment.setCurrentNumber(transferCallBean);
            presenceAdvanceTransferCallFragment.setNumber(transferCallNumber);

            BaseFragmentActivity activity = getHostActivity();
            if (activity != null) {
                activity.getFragmentDelegate().showDialog(presenceAdvanceTransferCallFragment, getChildFragmentManager(),
                        TransferCallDialog.TAG);
            }
        } else if (items.get(position).getLabel()
                .equalsIgnoreCase(getString(R.string.alerting))) {
            PresenceAlertingFragment presenceAdavanceAlertingFragment = new PresenceAlertingFragment();

            BaseFragmentActivity activity = getHostActivity();
            if (activity != null) {
                activity.getFragmentDelegate().showDialog(presenceAdavanceAlertingFragment, getChildFragmentManager(),
                        PresenceAlertingFragment.TAG);
            }

        }
    }

    /**
     * A non-null date is stored formatted and turns expiration on, while null clears the time but
     * leaves expirationEnabled as it was. The label always replaces the duration text. Rows
     * refresh only when the adapter exists, so a call made before the view is created only updates
     * fields.
     */
    public void applyExpiration(String label, Date expirationTime) {
        if (expirationTime != null) {
            this.expirationTime = TimeFormatter.formatDate(expirationTime);
            expirationEnabled = true;
        } else {
            this.expirationTime = null;
        }
        presenceDuration = label;
        if (adapter != null) {
            adapter.updateItems(buildPresenceItems());
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Stores the call transfer settings; they are passed to the parent in the
     * result bundle when done is clicked.
     * 
     * @param transferCallBean
     * @param transferCallEnabled
     * @param transferCallNumber
     */
    public void setTransferCall(UserEntry transferCallBean, boolean transferCallEnabled,
            String transferCallNumber) {
        this.transferCallBean = transferCallBean;
        this.transferCallEnabled = transferCallEnabled;
        this.transferCallNumber = transferCallNumber;
        // Refreshes the rows so the transfer call row shows the new values.
        refreshPresenceList();
    }

    private void refreshPresenceList() {
        // adapter is null until onViewCreated, so calls made earlier only change the fields.
        if (adapter != null) {
            adapter.updateItems(buildPresenceItems());
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Looks up the recent transfer call entry whose number equals the given
     * number, so that its name can be displayed instead of the bare number.
     * 
     * @param number
     * @return UserEntry object that contains the name and number, or null if
     *         none matches.
     */
    private UserEntry findRecentCall(String number) {
        // The first entry whose number equals the given number wins.
        ArrayList<UserEntry> recentList = PreferenceUtil.loadNordicPresence("NoRecentTransferCall");
        // A null or empty list gives null without a search. number must be non-null, since equals
        // is called on it.
        if (recentList != null && recentList.size() > 0) {

            for (int i = 0; i < recentList.size(); i++) {
                if (number.equals(recentList.get(i).getNumber())) {
                    return recentList.get(i);
                }
            }
        }
        return null;
    }

    /**
     * Returns null when priority is 0 or no text is found. Example: if priority 3 maps to text
     * other than option 1, that text is stored as expirationTime, expiration is turned on, and its
     * display form is returned. Text equal to option 1, ignoring case, comes back unchanged with
     * no expiration.
     */
    private String resolvePriorityLabel() {
        String label = null;
        if (priority != 0) {
            label = PresenceManager.getInstance().getPresenceDuration(priority);
            if (!TextUtils.isEmpty(label)
                    && !label.equalsIgnoreCase(getString(R.string.presence_nordic_duration_option_1))) {
                expirationEnabled = true;
                expirationTime = label;
                label = TimeFormatter.formatForDisplay(getActivity(), expirationTime);
            }
        }

        return label;
    }

    public void applyPresence(PresenceBean mBean) {
        presenceValue = mBean.getShowValue();
        priority = mBean.getPriority();

        ringSplash = mBean.isRingSplash();

        // An unparsable time is logged and date stays null, so applyExpiration clears
        // expirationTime but still sets the display label.
        if (!TextUtils.isEmpty(mBean.getExpTime())) {
            Date date = null;
            try {
                date = TimeFormatter.parseDate(mBean.getExpTime());
            } catch (ParseException e) {
                e.printStackTrace();
            }

            applyExpiration(TimeFormatter.formatForDisplay(IrisUtils.getContext(), mBean.getExpTime()), date);
        }

        // A matching recent entry supplies both the display name and its own stored number, which
        // is the same as the attendant number that matched it.
        if (!TextUtils.isEmpty(mBean.getAttendantNumber())) {
            final UserEntry rcBean = findRecentCall(mBean.getAttendantNumber());

            // Transfer is turned on whenever an attendant number exists, whether or not a recent
            // entry names it.
            if (rcBean != null) {
                setTransferCall(rcBean, true, rcBean.getNumber());
            } else {
                setTransferCall(null, true, mBean.getAttendantNumber());
            }
        }

        // Alert-me-first state is read from PresenceManager, not from mBean.
        loadAlertMeFirst();
    }

    public String getAlertLabel() {
        String label;
        PresenceBean presenceBean = PresenceManager.getInstance().getPresence();
        // 0 = no alert, 1 = ring reminder, 2 = alert me first
        int preference = 0;

        // Ring splash takes precedence over alert-me-first when both are set.
        if (presenceBean.isRingSplash()) {
            preference = 1;
        } else if (presenceBean.getAlertMeFirst() != null && presenceBean.getAlertMeFirst().isActive()) {
            preference = 2;
        }

        switch (preference) {
            case 0:
                label = getString(R.string.no_alert); break;
            case 1:
                label = getString(R.string.ring_reminder); break;
            case 2:
                label = getString(R.string.alert_me_first); break;
            default:
                label = getString(R.string.no_alert);
        }

        return label;
    }

    /**
     * Ring reminder and alert-me-first are kept mutually exclusive, so choosing one clears the
     * other.
     */
    public void setRingSplash(boolean ringSplash) {
        this.ringSplash = ringSplash;
        alertMeFirstActive = false;
        alertMeFirstRings = 0;
    }

    public void setAlertMeFirst(AlertMeFirst alertMeFirst) {
        // alertMeFirst must be non-null.
        this.alertMeFirstActive = alertMeFirst.isActive();
        this.alertMeFirstRings = alertMeFirst.getNumberOfRings();
        ringSplash = false;
    }

    /**
     * Returns all alert fields to the no-alert state.
     */
    public void clearAlertSettings() {
        ringSplash = false;
        alertMeFirstActive = false;
        alertMeFirstRings = 0;
    }

    /**
     * Only ever switches alert-me-first on; an inactive or missing setting leaves the current
     * fields unchanged. The presence from PresenceManager must be non-null.
     */
    public void loadAlertMeFirst() {
        PresenceBean presenceBean = PresenceManager.getInstance().getPresence();
        if (presenceBean.getAlertMeFirst() != null && presenceBean.getAlertMeFirst().isActive()) {
            alertMeFirstActive = true;
            alertMeFirstRings = presenceBean.getAlertMeFirst().getNumberOfRings();
        }
    }

    /**
     * Draws a divider under each visible row. It does this in onDraw, so the divider is painted
     * beneath the item views.
     */
    public class ListDividerDecoration extends RecyclerView.ItemDecoration {
        private Drawable divider;

        public ListDividerDecoration(Resources resources) {
            // The drawable is loaded once and reused, with new bounds for every row.
            divider = resources.getDrawable(R.drawable.list_divider);
        }

        @Override
        public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
            // Each divider spans the list width inside its left and right padding.
            int left = parent.getPaddingLeft();
            int right = parent.getWidth() - parent.getPaddingRight();

            int childCount = parent.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = parent.getChildAt(i);

                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

                // Example: a child bottom of 120 px, a bottom margin of 4 and a 2 px divider give
                // a band from 124 to 126.
                int top = child.getBottom() + params.bottomMargin;
                int bottom = top + divider.getIntrinsicHeight();

                divider.setBounds(left, top, right, bottom);
                divider.draw(c);
            }
        }
    }
}
