/*
 * Presents a list of presence durations and reports the chosen end time to a parent
 * PresenceAdvanceFragment. Tapping a fixed option computes an end Date right away through
 * TimeFormatter and passes it, with a localized label, to applyDuration. The custom option opens a
 * date and time picker. Its confirmed value is kept in calendar, selectedDate and
 * selectedDateText, and the list is rebuilt with an extra row showing that text. priority decides
 * whether one option ends at end of day or end of week, and initialValue fills the label above the
 * list. Closing through the toolbar re-applies a confirmed custom date and then dismisses.
 */
package org.belrito.iris.fragments;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.belrito.android.common.activity.CustomAlertDialog;
import com.belrito.android.log.AppLogger;
import com.belrito.android.umslibrary.model.PreferenceItem;
import com.ikusicloud.SmartParrot.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapter.PreferenceAdapter;
import org.belrito.iris.util.ItemClickSupport;
import org.belrito.iris.util.TimeFormatter;

public class PresenceDurationDialog extends BaseDialogFragment implements DialogInterface.OnDismissListener, View.OnClickListener, ItemClickSupport.OnItemClickListener {
    public static final String TAG = PresenceDurationDialog.class.getSimpleName();
    /**
     * Set only when a custom date is confirmed; until then the picker works on its own local
     * Calendar.
     */
    Calendar calendar;
    /**
     * Localized text of the confirmed custom date. It stays null until OK succeeds, and onClick
     * checks it before re-applying.
     */
    String selectedDateText;
    Date selectedDate;
    private View rootView;
    private RecyclerView recyclerView;
    private PreferenceAdapter adapter;
    private ArrayList<PreferenceItem> durations;
    private TextView durationLabel;
    /**
     * Label text shown when the view is created; empty or null hides the label.
     */
    private String initialValue;
    /**
     * Read in onItemClick: 101, 102 and 107 make the end-of-period option end today, and any other
     * value ends it at the end of the week.
     */
    private int priority;

    public void setInitialValue(String currentValue) {
        initialValue = currentValue;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 2 = no-frame dialog style
        setStyle(2, R.style.AppDialogTheme);
    }

    public void setupToolbar(View root) {
        setTitle(getString(R.string.presence_nordic_duration));
        setActionVisibility(View.GONE);
        setButtonListener(1, this);
        setCloseIcon(R.drawable.action_top_nav_arrow);
        setCloseVisibility(View.VISIBLE);
    }

    public void resizeDialog() {
    }

    public void onSetupSecond() {
    }

    public void onSetupThird() {
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setupToolbar(view);
        this.resizeDialog();
        this.onSetupSecond();
        this.onSetupThird();

        // Built without the custom-date extras, so no row starts selected and there is no date
        // row.
        this.durations = this.buildDurationList(false);
        this.adapter = new PreferenceAdapter(getActivity(), durations);

        // Views are found through rootView from createContentView, not through the view parameter.
        durationLabel = (TextView) rootView.findViewById(R.id.duration_label);
        updateDurationLabel(initialValue);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.addItemDecoration(new DividerItemDecoration(getResources()));
        recyclerView.setAdapter(adapter);
        ItemClickSupport itemClickSupport = ItemClickSupport.addTo(recyclerView);
        itemClickSupport.setOnItemClickListener(this);
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_presence_advance_duration, null, false);
        return rootView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.toolbar_close:
                // Only the first selected row is checked. Fixed options were already applied when
                // they were tapped, so only the custom option with a confirmed date is re-applied
                // here before closing.
                for (int i = 0; i < durations.size(); i++) {
                    if (durations.get(i).isSelected()) {
                        if (durations.get(i).getLabel().equalsIgnoreCase(getString(R.string.presence_nordic_duration_option_9))) {
                            if (!TextUtils.isEmpty(selectedDateText)) {
                                applyDuration(selectedDateText, selectedDate);
                            }
                        }
                        break;
                    }
                }
                dismiss();
                break;
            default:
        }
    }

    private ArrayList<PreferenceItem> buildDurationList(boolean updateBean) {
        Resources resources = getResources();

        // Minutes for the fixed rows; 24 * 60 = 1440 gives the one-day row.
        int[] tagValues = new int[]{30, 45, 60, 120, 240, 24 * 60};

        ArrayList<PreferenceItem> list = new ArrayList<>();

        // The resulting order is option_1 at index 0, the six fixed durations at 1 to 6, option_8
        // at 7 and option_9 at 8, plus an extra row at 9 when updateBean is true. The -1 tag marks
        // rows that onItemClick handles by label instead of by adding minutes.
        list.add(createDurationItem(resources.getString(R.string.presence_nordic_duration_option_1), -1));
        for (int value : tagValues) {
            list.add(createDurationItem(formatDuration(value), value));
        }
        list.add(createDurationItem(resources.getString(R.string.presence_nordic_duration_option_8), -1));

        // After a custom date is confirmed, option_9 comes back selected and a disabled row shows
        // selectedDateText as its status. Every other row is new, so any earlier selection is
        // lost.
        if (updateBean) {
            PreferenceItem bean = new PreferenceItem();
            bean.setLabel(getResources().getString(R.string.presence_nordic_duration_option_9));
            bean.setType(64);
            bean.setSelected(true);
            list.add(bean);

            PreferenceItem bean1 = new PreferenceItem();
            bean1.setLabel(getResources().getString(R.string.presence_nordic_duration_option_10));
            bean1.setType(2);
            bean1.setStatus(selectedDateText);
            bean1.setEnabled(false);
            list.add(bean1);
        } else {
            PreferenceItem bean = new PreferenceItem();
            bean.setLabel(getResources().getString(R.string.presence_nordic_duration_option_9));
            bean.setType(64);
            list.add(bean);
        }
        return list;
    }

    private PreferenceItem createDurationItem(String label, int tagValue) {
        PreferenceItem bean = new PreferenceItem();
        bean.setLabel(label);
        bean.setTagValue(tagValue);
        bean.setType(64);
        return bean;
    }

    private String formatDuration(int minutes) {
        // Integer division gives the hour count: 60 uses the singular string with 1, 120 gives 2
        // and 1440 gives 24, while 30 and 45 use the minutes string.
        return minutes == 1 ?
                getResources().getString(R.string.nordic_presence_one_minute) :
                (minutes < 60 ?
                        getResources().getString(R.string.nordic_presence_minutes, minutes) :
                        (minutes == 60 ?
                                getResources().getString(R.string.nordic_presence_hour, minutes / 60) :
                                getResources().getString(R.string.nordic_presence_hours, minutes / 60)));
    }

    @Override
    public void onItemClick(RecyclerView recyclerView, int position, View v) {
        // Afterwards exactly one row is selected, the tapped one.
        if (position != RecyclerView.NO_POSITION) {
            for (int i = 0; i < durations.size(); i++) {
                if (position == i) {
                    durations.get(i).setSelected(true);
                } else {
                    durations.get(i).setSelected(false);
                }
            }
            // Rows are told apart by their localized labels, compared ignoring case, not by
            // position or tag.
            if (durations.get(position).getLabel().equalsIgnoreCase(getString(R.string.presence_nordic_duration_option_9))) {
                showDatePickerDialog();
            } else {
                Date currentDate = new Date();
                if (durations.get(position).getLabel().equalsIgnoreCase(getString(R.string.presence_nordic_duration_option_1))) {
                    // option_1 sends its own label with a null date.
                    applyDuration(durations.get(position).getLabel(), null);
                } else {
                    if (durations.get(position).getLabel().equalsIgnoreCase(getString(R.string.presence_nordic_duration_option_8))) {
                        switch (priority) {
                            case 101:
                            case 102:
                            case 107:
                                // TimeFormatter supplies the end of the day or week, chosen by
                                // priority.
                                currentDate = TimeFormatter.getEndOfDay();
                                break;
                            default:
                                currentDate = TimeFormatter.getEndOfWeek();
                        }
                    } else {
                        // For example, tapping the 45 row at 10:00 gives 10:45 today.
                        currentDate = TimeFormatter.addMinutes(durations.get(position).getTagValue(), currentDate);
                    }
                    String tempString = TimeFormatter.formatDate(currentDate);
                    tempString = TimeFormatter.localize(getActivity(), tempString);
                    applyDuration(tempString, currentDate);
                }
            }
            // Redraws the rows so the new selection shows.
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Updates the label, then forwards the text and date only when the parent is a
     * PresenceAdvanceFragment; a null date is passed on unchanged.
     */
    public void applyDuration(String inputText, Date date) {
        this.updateDurationLabel(inputText);
        if (getParentFragment() != null && getParentFragment() instanceof PresenceAdvanceFragment) {
            ((PresenceAdvanceFragment) getParentFragment()).applyExpiration(inputText, date);
        }
    }

    private void showDatePickerDialog() {
        // Starts one minute ahead of now. The picker listeners below write into this local
        // calendar, which becomes the field only when OK passes validation.
        final Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MINUTE, 1);

        CustomAlertDialog.Builder dialogBuilder = new CustomAlertDialog.Builder(
                getActivity());
        // Without an attached activity, nothing is built or shown.
        if (null != getActivity() && !isDetached()) {
            final View dialogView = getActivity().getLayoutInflater()
                    .inflate(R.layout.datepicker_dialog_layout, null);
            dialogBuilder.setCustomView(dialogView);
            dialogBuilder.setTitle(getString(R.string.presence_nordic_choose_date));
            dialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // TimeFormatter.isValidDate decides. An invalid pick shows an error through
                    // the host HomeScreenActivity and leaves the fields unchanged.
                    if (!TimeFormatter.isValidDate(calendar.getTime())) {
                        ((HomeScreenActivity) getActivity()).createDialog(
                                getString(R.string.presence_wrong_date_title),
                                getString(R.string.presence_wrong_date_message));
                    } else {
                        PresenceDurationDialog.this.calendar = calendar;
                        selectedDate = new Date(PresenceDurationDialog.this.calendar.getTimeInMillis());
                        selectedDateText = TimeFormatter.formatDate(PresenceDurationDialog.this.calendar.getTime());
                        selectedDateText = TimeFormatter.localize(getActivity(), selectedDateText);
                        // Rebuilding with updateBean true replaces the list so the confirmed date
                        // appears as its own row.
                        durations = buildDurationList(true);
                        adapter.updateItems(durations);

                        if (!TextUtils.isEmpty(selectedDateText)) {
                            applyDuration(selectedDateText, selectedDate);
                        }
                        dialog.dismiss();
                    }
                }
            });
            dialogBuilder.setNegativeButton(R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });

            TimePicker.OnTimeChangedListener onTimeSetListener = new TimePicker.OnTimeChangedListener() {
                @Override
                public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                    calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                    calendar.set(Calendar.MINUTE, minute);
                }
            };

            TimePicker tp = (TimePicker) dialogView.findViewById(R.id.timePicker);
            tp.setOnTimeChangedListener(onTimeSetListener);
            // Follows the device's 12/24-hour setting.
            if (DateFormat.is24HourFormat(getAppContext())) {
                tp.setIs24HourView(true);
            } else {
                tp.setIs24HourView(false);
            }
            // setHour and setMinute exist from API 23; older releases use setCurrentHour and
            // setCurrentMinute.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                tp.setHour(calendar.get(Calendar.HOUR_OF_DAY));
                tp.setMinute(calendar.get(Calendar.MINUTE));
            } else {
                tp.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
                tp.setCurrentMinute(calendar.get(Calendar.MINUTE));
            }
            try {
                // Any exception from styling is swallowed, so the dialog still appears with the
                // default dividers.
                this.styleTimePicker(tp);
            } catch (Exception exception) {
            }

            DatePicker.OnDateChangedListener onDateChangeListener = new DatePicker.OnDateChangedListener() {
                @Override
                public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    // Only year, month and day change; the hour and minute set by the time picker
                    // are kept.
                    calendar.set(year, monthOfYear, dayOfMonth);
                }
            };

            DatePicker datePicker = (DatePicker) dialogView.findViewById(R.id.datePicker);
            // The selectable range runs from now to one year ahead.
            final Calendar calendarMax = Calendar.getInstance();
            calendarMax.add(Calendar.YEAR, 1);
            long minDate = Calendar.getInstance().getTimeInMillis();
            if (Build.VERSION.SDK_INT < 23) {
                // Below API 23 the minimum is moved 10000 ms (ten seconds) earlier.
                minDate = minDate - 10000;
            }
            datePicker.setMaxDate(calendarMax.getTimeInMillis());
            datePicker.setMinDate(minDate);
            // init sets the shown date from the calendar and attaches the date listener in one
            // call.
            datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH), onDateChangeListener);
            try {
                this.styleDatePicker(datePicker);
            } catch (Exception exception) {
            }

            dialogBuilder.create().show();
        }
    }

    public static void styleDatePicker(DatePicker datePicker) {
        Resources system = Resources.getSystem();
        // Looks up the framework's internal spinner ids by name; setDividerColor skips any picker
        // that comes back null.
        int dayId = system.getIdentifier("day", "id", "android");
        int monthId = system.getIdentifier("month", "id", "android");
        int yearId = system.getIdentifier("year", "id", "android");
        NumberPicker dayPicker = (NumberPicker) datePicker.findViewById(dayId);
        NumberPicker monthPicker = (NumberPicker) datePicker.findViewById(monthId);
        NumberPicker yearPicker = (NumberPicker) datePicker.findViewById(yearId);
        setDividerColor(dayPicker);
        setDividerColor(monthPicker);
        setDividerColor(yearPicker);
    }

    private void styleTimePicker(TimePicker timePicker) {
        Resources system = Resources.getSystem();
        int hourNumberPickerId = system.getIdentifier("hour", "id", "android");
        int minuteNumberPickerId = system.getIdentifier("minute", "id", "android");
        // When the amPm spinner, or any other spinner, is not found, setDividerColor skips it.
        int ampmNumberPickerId = system.getIdentifier("amPm", "id", "android");
        NumberPicker hourNumberPicker = (NumberPicker) timePicker.findViewById(hourNumberPickerId);
        NumberPicker minuteNumberPicker = (NumberPicker) timePicker.findViewById(minuteNumberPickerId);
        NumberPicker ampmNumberPicker = (NumberPicker) timePicker.findViewById(ampmNumberPickerId);

        setDividerColor(hourNumberPicker);
        setDividerColor(minuteNumberPicker);
        setDividerColor(ampmNumberPicker);
    }

    // Recolours the picker's private selection divider through reflection
    private static void setDividerColor(NumberPicker picker) {
        if (picker == null) {
            return;
        }
        // The field is set once per child, so a picker with no children is left unchanged.
        final int count = picker.getChildCount();
        for (int i = 0; i < count; i++) {
            try {
                // The field is looked up on the runtime class. If that class does not declare
                // mSelectionDivider, the exception is logged and the divider keeps its colour.
                Field dividerField = picker.getClass().getDeclaredField("mSelectionDivider");
                dividerField.setAccessible(true);
                ColorDrawable colorDrawable;
                // getColor with a theme argument exists from API 23; earlier releases use the
                // one-argument overload.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    colorDrawable = new ColorDrawable(picker.getResources().getColor(R.color.PrimaryBackground, null));
                } else {
                    colorDrawable = new ColorDrawable(picker.getResources().getColor(R.color.PrimaryBackground));
                }
                dividerField.set(picker, colorDrawable);
                // invalidate redraws the picker with the new divider.
                picker.invalidate();
            } catch (NoSuchFieldException | IllegalAccessException e) {
                AppLogger.logException(TAG, "Exception in setDividerColor", e);
            }
        }
    }

    private void updateDurationLabel(String value) {
        // Empty or null text hides the label instead of showing a blank line.
        if (!TextUtils.isEmpty(value)) {
            durationLabel.setText(value);
            durationLabel.setVisibility(View.VISIBLE);
        } else {
            durationLabel.setVisibility(View.GONE);
        }
    }

    /**
     * Draws a divider under each visible row, across the list width inside its padding.
     */
    public class DividerItemDecoration extends RecyclerView.ItemDecoration {

        private Drawable divider;

        public DividerItemDecoration(Resources resources) {
            // The drawable is loaded once and reused for every row.
            divider = resources.getDrawable(R.drawable.list_divider);
        }

        @Override
        public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
            int left = parent.getPaddingLeft();
            int right = parent.getWidth() - parent.getPaddingRight();

            int childCount = parent.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = parent.getChildAt(i);

                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

                // For example, a row whose bottom is 120 px, with a 0 margin and a 2 px divider,
                // gets bounds from 120 to 122.
                int top = child.getBottom() + params.bottomMargin;
                int bottom = top + divider.getIntrinsicHeight();

                divider.setBounds(left, top, right, bottom);
                divider.draw(c);
            }
        }
    }
}
