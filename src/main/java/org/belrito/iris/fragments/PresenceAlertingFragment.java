/*
 * Lets the user choose how incoming calls alert them: no alert, ring reminder, or alert me first,
 * plus a number-of-rings setting. The starting mode comes from the current presence. Choices are
 * passed to the parent fragment, which is cast to PresenceAdvanceFragment, so this dialog must be
 * shown as its child. After each row click or rings change, the whole row list is rebuilt from
 * alertMode and numberOfRings. onViewCreated keeps a fixed order: bindViews sets alertMode,
 * loadNumberOfRings depends on that mode, and setupRecyclerView builds the rows from both.
 */
package org.belrito.iris.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import com.belrito.android.common.activity.CustomAlertDialog;
import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.log.AppLogger;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.PreferenceItem;
import com.belrito.android.umslibrary.model.PresenceBean;
import com.belrito.android.umslibrary.request.AlertMeFirst;
import com.ikusicloud.SmartParrot.R;

import java.util.ArrayList;

import org.belrito.iris.adapter.PreferenceAdapter;
import org.belrito.iris.callbacks.CallingModuleManager;
import org.belrito.iris.customviews.ListDividerDecoration;
import org.belrito.iris.core.PresenceManager;
import org.belrito.iris.util.IrisUtils;
import org.belrito.iris.util.ItemClickSupport;

public class PresenceAlertingFragment extends BaseDialogFragment implements View.OnClickListener, ItemClickSupport.OnItemClickListener {

    public static final String TAG = PresenceAlertingFragment.class.getSimpleName();
    private View rootView;

    private RecyclerView  recyclerView;
    private PreferenceAdapter adapter;
    /**
     * onItemClick reads this list by adapter position, so it must be the same list the current
     * adapter shows. setupRecyclerView replaces both together.
     */
    private ArrayList<PreferenceItem> alertOptions;
    // 0 = no alert, 1 = ring reminder, 2 = alert me first
    private int alertMode;
    /**
     * Default ring count, replaced by the server value in loadNumberOfRings when alert me first is
     * active.
     */
    private int numberOfRings = 2;
    private boolean ringReminderOn = false;





    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.AppDialogTheme);
    }

    public void bindViews(View root)
    {
        setTitle(getString(R.string.alerting));
        setActionVisibility(View.GONE);
        setButtonListener(1, this);
        setCloseIcon(R.drawable.action_top_nav_arrow);
        setCloseVisibility(View.VISIBLE);
        PresenceBean presenceBean = PresenceManager.getInstance().getPresence();
        // Ring splash is checked first, so if the presence reports both ring splash and an active
        // alert me first, mode 1 wins.
        alertMode = 0;
        if(presenceBean.isRingSplash())
        {
            alertMode = 1;
        }
        else if(presenceBean.getAlertMeFirst() !=null && presenceBean.getAlertMeFirst().isActive())
            alertMode = 2;
    }

    public void loadNumberOfRings()
    {
        // numberOfRings keeps its default of 2 unless alert me first is enabled and is the current
        // mode.
        if(IrisUtils.isAlertMeFirstEnabled())
        {
            if(alertMode == 2)
            {
                PresenceBean presenceBean = PresenceManager.getInstance().getPresence();
                numberOfRings =  presenceBean.getAlertMeFirst().getNumberOfRings();
            }
        }
    }
    public void refreshOptions()
    {

    }


    /**
     * This runs again after every row click and after OK in the rings picker, building a fresh
     * list and adapter for the same RecyclerView.
     */
    public void setupRecyclerView() {

        alertOptions =  buildAlertOptions(false);
        adapter =  new PreferenceAdapter(getActivity(), alertOptions);
        recyclerView  =  (RecyclerView)rootView.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.addItemDecoration(new ListDividerDecoration(getContext(), R.drawable.list_divider));
        recyclerView.setAdapter(adapter);
        ItemClickSupport itemClickSupport = ItemClickSupport.addTo(recyclerView);
        itemClickSupport.setOnItemClickListener(this);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
        loadNumberOfRings();
        refreshOptions();
        setupRecyclerView();
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_presence_advance_alerting, null, false);

        return rootView;
    }
    private ArrayList<PreferenceItem> buildAlertOptions(boolean updateBean) {
        {
            ArrayList<PreferenceItem> list = new ArrayList<PreferenceItem>();

            PreferenceItem bean = new PreferenceItem();
            bean.setLabel(getResources().getString(R.string.no_alert));
            // Here type 64 marks the selectable choice rows, type 2 marks rows that show a status
            // text, and type 1024 marks the note row.
            bean.setType(64);
            bean.setSelected(alertMode == 0);
            list.add(bean);
            ConfigDetailsBean configDetailsBean = IrisUtils.getConfigDetails();
            if(configDetailsBean !=null && configDetailsBean.isSilentAlertEnabled())
            {
                bean = new PreferenceItem();
                bean.setLabel(getResources().getString(R.string.ring_reminder));
                boolean isVoipActive = false;
                // Ring reminder is selectable only in VoIP mode with outgoing call option 3.
                // Otherwise it is shown as disabled and followed by a note row.
                if(CallingModuleManager.getInstance().isVoipMode() && CallSettings.getInstance().getOutgoingCallOption() == 3)
                {
                    isVoipActive = true;
                }
                AppLogger.logDebug(TAG,"Outgoing Call Option :"+isVoipActive);


                if(isVoipActive)
                {
                    bean.setType(64);
                    bean.setSelected(alertMode == 1);
                }
                else
                {
                    ringReminderOn = false;
                    bean.setType(2);
                    bean.setStatus(getResources().getString(R.string.disabled));
                }

                list.add(bean);
                if(!isVoipActive)
                {
                    bean = new PreferenceItem();
                    bean.setLabel(getResources().getString(R.string.presence_nordic_silent_note));
                    bean.setType(1024);
                    list.add(bean);
                }
            }

            if(IrisUtils.isAlertMeFirstEnabled())
            {
                bean = new PreferenceItem();
                bean.setLabel(getResources().getString(R.string.alert_me_first));
                bean.setSelected(alertMode == 2);
                bean.setType(64);
                list.add(bean);
                // The rings row appears only in alert-me-first mode and shows the current count.
                // With the default count it shows "2".
                if(alertMode == 2)
                {
                    bean = new PreferenceItem();
                    bean.setLabel(getResources().getString(R.string.number_of_rings));
                    bean.setType(2);
                    bean.setStatus(String.valueOf(numberOfRings));
                    list.add(bean);
                }
            }
            return list;
        }

    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId()) {
            case R.id.toolbar_close:
                dismiss();
                break;
            default:
                break;

        }
    }

    @Override
    public void onItemClick( RecyclerView recyclerView,   int position,   View v) {

        // Rows are identified by comparing their label with the localized strings, ignoring case,
        // rather than by position. The note row matches none of these labels and only triggers the
        // refresh below.
        if(alertOptions.get(position).getLabel().equalsIgnoreCase(getString(R.string.no_alert)))
        {
            alertMode = 0;
            ((PresenceAdvanceFragment)getParentFragment()).clearAlertSettings();

        }
        else if(alertOptions.get(position).getLabel().equalsIgnoreCase(getString(R.string.ring_reminder)))
        {
            // This repeats the selectability check from buildAlertOptions. A disabled ring
            // reminder row returns here without any change or refresh.
            if(!(CallingModuleManager.getInstance().isVoipMode() && CallSettings.getInstance().getOutgoingCallOption() == 3))
                return;
            alertMode = 1;
            ((PresenceAdvanceFragment)getParentFragment()).setRingSplash(true);
        }
        else if(alertOptions.get(position).getLabel().equalsIgnoreCase(getString(R.string.alert_me_first)))
        {
            // Choosing alert me first only changes the local mode; the parent is told only when OK
            // is pressed in the rings picker. The rebuild below then adds the number-of-rings row.
            alertMode = 2;
        }

        else if(alertOptions.get(position).getLabel().equalsIgnoreCase(getString(R.string.number_of_rings)))
        {
            showNumberOfRingsDialog();
        }

        // The old adapter is notified before setupRecyclerView replaces it with a new one built
        // from the updated mode.
        if(adapter !=null)
            adapter.notifyDataSetChanged();
        setupRecyclerView();
    }


    private void showNumberOfRingsDialog()
    {
        // A one-element array lets the anonymous listeners change the count. It starts as a copy
        // of the field, so Cancel leaves the field untouched.
        final int numberOfRings[]= {this.numberOfRings};
        CustomAlertDialog.Builder dialogBuilder  =   new CustomAlertDialog.Builder(getActivity());
        // The builder is created first, but the dialog is only inflated and shown while an
        // activity is available and the fragment is attached.
        if(getActivity()!=null && !isDetached()) {
            View dialogView  =  getActivity().getLayoutInflater().inflate(R.layout.numberpicker_dialog_layout,null);
            dialogBuilder.setCustomView(dialogView);
            dialogBuilder.setTitle(getString(R.string.select_number_of_rings));


            dialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    AlertMeFirst alertMeFirst =  new AlertMeFirst();
                    alertMeFirst.setActive(true);
                    alertMeFirst.setNumberOfRings(numberOfRings[0]);
                    // The field is updated before the rebuild below, so the rings row shows the
                    // new count.
                    PresenceAlertingFragment.this.setNumberOfRings(numberOfRings[0]);
                    ((PresenceAdvanceFragment)getParentFragment()).setAlertMeFirst(alertMeFirst);
                    AppLogger.logDebug(TAG, "");
                    dialog.dismiss();
                    adapter.notifyDataSetChanged();
                    setupRecyclerView();
                }
            });

            dialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            NumberPicker numberPicker = (NumberPicker)dialogView.findViewById(R.id.numberPicker);

            // Only the maximum of 15 is set, and the picker starts at the current count. A
            // value reaches numberOfRings[0] only when the picker is moved, so pressing OK at once
            // keeps the current count.
            numberPicker.setMaxValue(15);
            numberPicker.setValue(numberOfRings[0]);
            numberPicker.setOnValueChangedListener(
                    new NumberPicker.OnValueChangeListener()
                    {
                        @Override
                        public void onValueChange(NumberPicker picker, int oldVal, int newVal)
                        {
                            numberOfRings[0] = newVal;
                        }
                    }
            );


            dialogBuilder.create().show();
        }

    }

    /**
     * Only stores the count; it does not rebuild the rows, so callers refresh them separately, as
     * the OK handler does.
     */
    public void  setNumberOfRings(int num)
    {
        numberOfRings= num;
    }



}
