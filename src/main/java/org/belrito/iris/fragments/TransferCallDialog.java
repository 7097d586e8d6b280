/*
 * Lets the user turn call transfer on or off and choose the transfer number by typing it, looking
 * it up in the directory, or tapping one of the recent numbers stored under the
 * "NoRecentTransferCall" key. Two lists share the content area: the preference rows in
 * recyclerView and the directory search panel in chooseDirectoryLayout. Taps, the back key and the
 * toolbar close button switch between these two lists. A typed number or a picked contact goes
 * through selectNumber, which records it in the stored list and rebuilds the rows from that list.
 * The current choice is kept in selectedTCBean and number, and the toolbar close hands it to a
 * parent PresenceAdvanceFragment through finishWithNumber.
 */
package org.belrito.iris.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrito.android.common.activity.CustomAlertDialog;
import com.belrito.android.umslibrary.model.PreferenceItem;
import com.belrito.android.xsilibrary.contact.Contact;
import com.ikusicloud.SmartParrot.R;

import java.util.ArrayList;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapter.PreferenceAdapter;
import org.belrito.iris.callback.CallLogCallback;
import org.belrito.iris.core.ContactCache;
import org.belrito.iris.customviews.DirectorySearchController;
import org.belrito.iris.datamodel.PhoneNumbers;
import org.belrito.iris.datamodel.UserEntry;
import org.belrito.iris.util.IrisUtils;
import org.belrito.iris.util.ItemClickSupport;
import org.belrito.iris.util.PreferenceUtil;

/**
 * Callers use the setters before the view is created, because buildItems reads transferCallEnabled
 * and selectedTCBean when onViewCreated first builds the rows.
 */
public class TransferCallDialog extends BaseDialogFragment
        implements DialogInterface.OnDismissListener, TextWatcher, View.OnClickListener, CallLogCallback, ItemClickSupport.ItemClickListener {
    public static final String TAG = TransferCallDialog.class.getSimpleName();
    private RecyclerView recyclerView;
    private View rootView;

    private DirectorySearchController directoryAdapter;

    private RecyclerView directoryList;
    private RelativeLayout chooseDirectoryLayout;
    private EditText searchBox;
    private String query;
    private ImageView searchClearImage;
    private TextView searchCancel;

    private PreferenceAdapter adapter;
    private ArrayList<PreferenceItem> items;
    SwitchListener switchListener;
    /**
     * Holds the switch state; buildItems uses it to decide whether the note, option and recent
     * rows appear below the switch.
     */
    private boolean transferCallEnabled;
    /**
     * Holds the chosen transfer target. It is cleared when the switch is turned off or when its
     * stored entry is swiped away, and the toolbar close reads its number before the fallback
     * number.
     */
    private UserEntry selectedTCBean;
    private DialogInterface.OnDismissListener dismissListener;
    /**
     * Fallback number, used by the toolbar close only when selectedTCBean has no number.
     */
    private String number;
    /**
     * Kept so that a second tap does not open another prompt while one is still showing.
     */
    private AlertDialog numberDialog;
    private CustomAlertDialog contactDialog;

    public void setTransferCallEnabled(boolean tCallStatus) {
        this.transferCallEnabled = tCallStatus;
    }

    public void setCurrentNumber(UserEntry currentTCNumber) {
        this.selectedTCBean = currentTCNumber;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(2, R.style.AppDialogTheme);
    }

    /**
     * Must run before any search, since search goes through the directoryAdapter created here. The
     * fragment is the text watcher for searchBox, so each change to its text starts a directory
     * search.
     */
    public void initViews(View root) {
        setTitle(getString(R.string.presence_nordic_transfer_call));
        setActionVisibility(View.GONE);
        setCloseIcon(R.drawable.action_top_nav_arrow);
        setCloseVisibility(View.VISIBLE);
        setButtonListener(1, this);

        searchClearImage = (ImageView) root.findViewById(R.id.search_clear_img);
        IrisUtils.tintImageView(searchClearImage, R.color.SymbolicGray);
        searchClearImage.setOnClickListener(this);

        searchCancel = (TextView) root.findViewById(R.id.search_cancel);
        searchCancel.setOnClickListener(this);

        searchBox = (EditText) root.findViewById(R.id.search_box);
        searchBox.clearFocus();
        searchBox.addTextChangedListener(this);

        if (searchBox.getVisibility() != View.VISIBLE) {
            searchBox.clearFocus();
        }
        chooseDirectoryLayout = (RelativeLayout) root.findViewById(R.id.chooseDirectory);
        directoryList = (RecyclerView) root.findViewById(R.id.directory_list);
        directoryAdapter = new DirectorySearchController(getAppContext(), directoryList, 2);

        // Directory taps reach onItemClick, which tells them apart from preference taps by the id
        // of the RecyclerView.
        ItemClickSupport itemClickSupport = ItemClickSupport.attach(directoryList);
        itemClickSupport.setOnItemClickListener(this);
        directoryAdapter.setClickListener(null);
        directoryAdapter.setSearchListener(this);
        directoryAdapter.setup(this, root);
    }

    /**
     * An empty query fills the directory panel before the user types anything.
     */
    public void showAllContacts() {
        search("");
    }

    public void onPreDisplay() {

    }

    public void onPostDisplay() {

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initViews has to come before showAllContacts, which searches through the controller that
        // initViews creates.
        initViews(view);
        showAllContacts();
        onPreDisplay();
        onPostDisplay();

        items = buildItems();
        adapter = new PreferenceAdapter(getActivity(), items);
        switchListener = new SwitchListener();
        // rootView was inflated in createContentView, which runs before this callback.
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        adapter.setSwitchListener(switchListener);
        adapter.setItemClickListener(this);

        LinearLayoutManager manager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(manager);
        recyclerView.addItemDecoration(new DividerItemDecoration(getResources()));

        recyclerView.setAdapter(adapter);

        // Taps on preference rows reach onItemClick through this helper; the adapter is also given
        // the fragment as its item click listener.
        ItemClickSupport itemClickSupport = ItemClickSupport.attach(recyclerView);
        itemClickSupport.setOnItemClickListener(this);
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // onDismiss passes the event on to dismissListener before the base class handles it.
        getDialog().setOnDismissListener(this);
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                boolean consumed = false;
                // Back only leaves the directory panel: on key-up with the panel visible, it shows
                // the preference list again and consumes the event. In every other case it returns
                // false, so the dialog handles the key in its usual way.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && chooseDirectoryLayout.getVisibility() == View.VISIBLE) {
                    chooseDirectoryLayout.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                    consumed = true;
                }
                return consumed;
            }
        });
        rootView = inflater.inflate(R.layout.fragment_presence_advance_transfer, null, false);

        return rootView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The swiped row carries its PreferenceItem in the view tag. A sub-label such as
            // "Work: 12345" is split on the colon and trimmed to give "12345"; a row without a
            // sub-label uses its label as the number.
            case R.id.swipeDelete: {

                PreferenceItem mClickedItem = (PreferenceItem) v.getTag();
                if (mClickedItem != null) {
                    String number = null;
                    if (!TextUtils.isEmpty(mClickedItem.getSubLabel())) {
                        number = mClickedItem.getSubLabel().split(":")[1].trim();
                    } else {
                        if (!TextUtils.isEmpty(mClickedItem.getLabel())) {
                            number = mClickedItem.getLabel().trim();
                        }
                    }
                    if (!TextUtils.isEmpty(number)) {
                        boolean isRemoved = false;
                        // Only the first stored entry with that number (case ignored) is removed.
                        // If that entry was the selected one, the current choice and the fallback
                        // number are cleared so that closing does not report a deleted number.
                        ArrayList<UserEntry> storedRNList = PreferenceUtil.loadNordicPresence("NoRecentTransferCall");
                        if (storedRNList != null && storedRNList.size() > 0) {
                            for (int index = 0; index < storedRNList.size(); index++) {
                                if (number.equalsIgnoreCase(storedRNList.get(index).getNumber())) {
                                    if (storedRNList.get(index).isSelected()) {
                                        selectedTCBean = null;
                                        this.number = null;
                                    }
                                    storedRNList.remove(index);
                                    isRemoved = true;
                                    break;
                                }
                            }
                            // Storage is rewritten and the rows rebuilt only when an entry was
                            // actually removed.
                            if (isRemoved) {
                                PreferenceUtil.saveNordicPresence("NoRecentTransferCall", storedRNList);
                                rebuildAdapter();
                            }
                        }

                    }
                }
                break;
            }
            // With the preference list showing, closing reports selectedTCBean's number first,
            // then the fallback number, else null; a disabled switch always reports null. With the
            // directory panel showing, the close icon instead steps back to the preference list.
            case R.id.toolbar_close:
                if (recyclerView.getVisibility() == View.VISIBLE) {
                    if (transferCallEnabled) {
                        if (selectedTCBean != null && selectedTCBean.getNumber() != null) {
                            finishWithNumber(selectedTCBean.getNumber());
                        } else if (!TextUtils.isEmpty(number)) {
                            finishWithNumber(number);
                        } else {
                            finishWithNumber(null);
                        }
                    } else {
                        finishWithNumber(null);
                    }
                } else {
                    searchBox.setText("");
                    hideKeyboard();
                    recyclerView.setVisibility(View.VISIBLE);
                    chooseDirectoryLayout.setVisibility(View.GONE);
                }
                break;
            // Clearing the text fires onTextChanged, which runs the search again with an empty
            // query.
            case R.id.search_clear_img:
                searchBox.setText("");
                break;
            case R.id.search_cancel:
                searchBox.setText("");
                hideKeyboard();
                recyclerView.setVisibility(View.VISIBLE);
                chooseDirectoryLayout.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Keeps the stored recent list in step with a new choice. A null entry only clears every
     * stored selected flag. Otherwise the entry goes first, one older duplicate is dropped, and
     * only entries with an equal number are flagged selected. A non-null entry must carry a
     * number, because the flagging loop calls equalsIgnoreCase on it. Example: stored [111, 222]
     * and picking 222 gives [222, 111, 222]; the match at index 2 is removed, leaving [222, 111]
     * with 222 selected.
     */
    public void recordRecentCall(UserEntry rcBean) {

        ArrayList<UserEntry> oldlist = PreferenceUtil.loadNordicPresence("NoRecentTransferCall");
        if (rcBean == null) {
            if (oldlist != null) {
                for (int index = 0; index < oldlist.size(); index++) {
                    oldlist.get(index).setSelected(false);
                }
                PreferenceUtil.saveNordicPresence("NoRecentTransferCall", oldlist);
            }
        } else {
            if (oldlist != null) {
                oldlist.add(0, rcBean);
                // The scan starts at 1 to skip the entry just added. The match is by substring, so
                // a stored 5551234 is dropped when 1234 is picked, and the loop stops after the
                // first removal.
                for (int index = 1; index < oldlist.size(); index++) {
                    {
                        if (rcBean.getNumber() != null && oldlist.get(index).getNumber().toString().contains(rcBean.getNumber())) {
                            oldlist.remove(index);
                            break;
                        }
                    }
                }
            } else {
                // No stored list yet, so a new one is started with just this entry.
                oldlist = new ArrayList<UserEntry>();
                oldlist.add(0, rcBean);
            }

            if (oldlist.size() > 5) {
                for (int index = 5; index < oldlist.size(); index++) {
                    oldlist.remove(index);
                }
            }

            for (int k = 0; k < oldlist.size(); k++) {
                if (rcBean.getNumber().equalsIgnoreCase(oldlist.get(k).getNumber())) {
                    oldlist.get(k).setSelected(true);
                } else {
                    oldlist.get(k).setSelected(false);
                }
            }

            PreferenceUtil.saveNordicPresence("NoRecentTransferCall", oldlist);
        }
    }

    /**
     * Rebuilds every row from transferCallEnabled, the stored recents and selectedTCBean. The
     * switch row always comes first; finishWithNumber later finds it by its label. When the switch
     * is on, the rows that follow are the enabled note, a header and the two option rows that
     * onItemClick matches by label. Only if recents exist do a second header and one row per
     * stored entry come after that. When the switch is off, only the disabled note follows the
     * switch row.
     */
    private ArrayList<PreferenceItem> buildItems() {
        ArrayList<PreferenceItem> list = new ArrayList<>();
        PreferenceItem bean = new PreferenceItem();
        bean.setLabel(getResources().getString(R.string.presence_nordic_transfer_call));
        bean.setType(8);
        bean.setSelected(transferCallEnabled);
        list.add(bean);

        // One drawable is shared as the background icon of both header rows.
        Drawable drawableBackground = ContextCompat.getDrawable(getActivity(), R.color.ControlBackground);
        if (bean.isSelected()) {
            PreferenceItem bean1 = new PreferenceItem();
            bean1.setLabel(getResources().getString(R.string.presence_nordic_transfer_call_enabled_note));
            bean1.setType(1024);
            list.add(bean1);

            PreferenceItem bean2 = new PreferenceItem();
            bean2.setLabel(getResources().getString(R.string.presence_nordic_transfer_call_number_title1));
            bean2.setType(1280);
            bean2.setIcon(drawableBackground);
            list.add(bean2);


            PreferenceItem bean3 = new PreferenceItem();
            bean3.setLabel(getResources().getString(R.string.presence_nordic_transfer_call_option_1));
            bean3.setType(2);
            list.add(bean3);


            PreferenceItem bean4 = new PreferenceItem();
            bean4.setLabel(getResources().getString(R.string.presence_nordic_transfer_call_option_2));
            bean4.setType(2);
            list.add(bean4);
            ArrayList<UserEntry> recentList = PreferenceUtil.loadNordicPresence("NoRecentTransferCall");
            if (recentList != null && recentList.size() > 0) {
                PreferenceItem bean5 = new PreferenceItem();
                bean5.setLabel(getResources().getString(R.string.presence_nordic_transfer_call_number_title2));
                bean5.setType(1280);
                bean5.setIcon(drawableBackground);
                list.add(bean5);

                for (int index = 0; index < recentList.size(); index++) {
                    PreferenceItem bean6 = new PreferenceItem();
                    // An entry with a display name shows that name as its label and "callType:
                    // number" as its sub-label; the click and swipe handlers split this sub-label
                    // on the colon to get the number back. An entry typed in by hand has no name
                    // and shows the bare number.
                    if (recentList.get(index).getDisplayName() != null) {
                        bean6.setLabel(recentList.get(index).getDisplayName());
                        bean6.setSubLabel(recentList.get(index).getCallType() + ": " + recentList.get(index).getNumber());
                    } else {
                        bean6.setLabel(recentList.get(index).getNumber());
                    }
                    // 1536 marks a selectable recent number row
                    bean6.setType(1536);
                    // Row selection comes from selectedTCBean, not from the stored selected flags,
                    // and is compared by number with case ignored.
                    if (selectedTCBean != null) {
                        if (selectedTCBean.getNumber().equalsIgnoreCase(recentList.get(index).getNumber())) {
                            bean6.setSelected(true);
                        } else {
                            bean6.setSelected(false);
                        }
                    } else {
                        bean6.setSelected(false);
                    }
                    list.add(bean6);
                }
            }
        } else {
            PreferenceItem bean1 = new PreferenceItem();
            bean1.setLabel(getResources().getString(R.string.presence_nordic_transfer_call_disabled_note));
            bean1.setType(1024);
            list.add(bean1);
        }

        return list;
    }

    @Override
    public void onItemClick(RecyclerView recyclerView, int position, View v) {
        if (recyclerView.getId() == R.id.directory_list) {
            Contact info = directoryAdapter.getItem(position);
            if (info != null) {
                // Directory results of this type first get their numbers from ContactCache, then
                // use the work number as the primary number.
                if (info instanceof PhoneNumbers) {
                    ContactCache.getInstance().loadPhoneNumbers((PhoneNumbers) info);
                    info.setNumber(((PhoneNumbers) info).getWork());
                }
                // When a contact has both a number and a mobile, the user picks one in
                // showContactChooser. Otherwise the one number that exists is used directly, with
                // its matching call type.
                if (info.getNumber() != null && info.getMobile() != null) {
                    hideKeyboard();
                    showContactChooser(info.getDisplayName(), info.getNumber(), info.getMobile());
                } else {
                    UserEntry recentTCBean = new UserEntry();
                    if (!TextUtils.isEmpty(info.getDisplayName())) {
                        recentTCBean.setDisplayName(info.getDisplayName());
                    } else {
                        recentTCBean.setDisplayName(info.getFirstName() + " " + info.getLastName());
                    }
                    if (info.getNumber() != null) {
                        recentTCBean.setNumber(info.getNumber());
                        recentTCBean.setCallType(getResources().getString(R.string.presence_nordic_work));
                        selectedTCBean = recentTCBean;
                    } else if (info.getMobile() != null) {
                        recentTCBean.setNumber(info.getMobile());
                        recentTCBean.setCallType(getResources().getString(R.string.presence_nordic_mobile));
                        selectedTCBean = recentTCBean;
                    } else {
                        // When neither number is present, an error dialog is shown if the host is
                        // HomeScreenActivity; selectedTCBean stays unchanged, and the panel still
                        // closes.
                        if (getActivity() != null && getActivity() instanceof HomeScreenActivity) {
                            ((HomeScreenActivity) getActivity()).createDialog(getString(R.string.error), getString(R.string.nordic_presence_directory_lookup_fails));
                        }
                    }
                    chooseDirectoryLayout.setVisibility(View.GONE);
                    searchBox.setText("");
                    hideKeyboard();
                    this.recyclerView.setVisibility(View.VISIBLE);

                    // Only a contact that gave a number is recorded and the rows rebuilt.
                    if (recentTCBean.getNumber() != null)
                        selectNumber(selectedTCBean);
                }
            }
        } else {
            // Option rows are recognised by comparing the row label with the option strings, so
            // the labels set in buildItems must stay identical.
            if (items.get(position).getLabel().equalsIgnoreCase(getResources().getString(R.string.presence_nordic_transfer_call_option_2))) {
                // Option 2 switches to the directory panel with an empty query and shows the
                // keyboard for typing.
                recyclerView.setVisibility(View.GONE);
                searchBox.setText("");
                chooseDirectoryLayout.setVisibility(View.VISIBLE);
                searchBox.setFocusable(true);
                searchBox.requestFocus();
                showKeyboard();
            } else if (items.get(position).getLabel().equalsIgnoreCase(getResources().getString(R.string.presence_nordic_transfer_call_option_1))) {
                showNumberEntryDialog();
            } else if (items.get(position).getType() == 1536) {
                for (int index = 0; index < items.size(); index++) {
                    if (items.get(index).getType() == 1536) {

                        if (position == index) {
                            String number = null;
                            if (!TextUtils.isEmpty(items.get(index).getSubLabel())) {
                                number = items.get(index).getSubLabel().split(":")[1].trim();
                            } else {
                                if (!TextUtils.isEmpty(items.get(index).getLabel())) {
                                    number = items.get(index).getLabel().trim();
                                }
                            }
                            if (!TextUtils.isEmpty(number)) {
                                ArrayList<UserEntry> recentList = PreferenceUtil.loadNordicPresence("NoRecentTransferCall");
                                for (int k = 0; k < recentList.size(); k++) {
                                    if (number.equalsIgnoreCase(recentList.get(k).getNumber())) {
                                        recentList.get(k).setSelected(true);
                                        selectedTCBean = recentList.get(k);
                                        items.get(index).setSelected(true);
                                    } else {
                                        recentList.get(k).setSelected(false);
                                    }
                                }
                                PreferenceUtil.saveNordicPresence("NoRecentTransferCall", recentList);
                            }
                        } else {
                            items.get(index).setSelected(false);
                        }
                    }
                }
            }
            // Rows were changed in place and their count is the same, so refreshing the existing
            // adapter is enough.
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onFinished() {

    }

    @Override
    public void onCleared() {

    }

    @Override
    public void onItemsAdded(ArrayList<Contact> searchResult) {

    }

    @Override
    public void onItemAdded(Contact contactInfo) {

    }

    /**
     * Common end point for a new choice: it stores the entry (or, for null, clears the stored
     * selection) and rebuilds the rows so the new entry appears first among the recents.
     */
    public void selectNumber(UserEntry number) {
        recordRecentCall(number);
        rebuildAdapter();
    }

    /**
     * A fresh adapter and switch listener are installed because the number of rows changes with
     * the switch state and the recent list. items is replaced too, so onItemClick and
     * finishWithNumber see the new rows.
     */
    private void rebuildAdapter() {
        items = buildItems();
        adapter = new PreferenceAdapter(getActivity(), items);
        switchListener = new SwitchListener();
        adapter.setSwitchListener(switchListener);
        adapter.setItemClickListener(this);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Reacts to the switch row. The row position is read from the tag stored under
     * preference_slideswitch, and both that item and transferCallEnabled are set to the new state.
     */
    public class SwitchListener implements CompoundButton.OnCheckedChangeListener {

        public void onSwitchOn(View view) {
            int position = (int) view.getTag(R.id.preference_slideswitch);
            PreferenceItem preferenceItem = (PreferenceItem) adapter.getItem(position);
            if (preferenceItem != null) {
                preferenceItem.setSelected(true);
                transferCallEnabled = true;
            }
        }

        public void onSwitchOff(View view) {
            int position = (int) view.getTag(R.id.preference_slideswitch);
            PreferenceItem preferenceItem = (PreferenceItem) adapter.getItem(position);
            if (preferenceItem != null) {
                preferenceItem.setSelected(false);
                transferCallEnabled = false;
                // Turning transfer off drops the chosen entry, so a later close does not report
                // it.
                selectedTCBean = null;

            }
        }


        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                onSwitchOn(buttonView);
            } else {
                onSwitchOff(buttonView);
            }
            // Runs for both states: it clears the stored selection flags and rebuilds the rows,
            // which adds or removes the note, option and recent rows for the new state.
            selectNumber(null);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the directory controller created in initViews.
        if (directoryAdapter != null) {
            directoryAdapter.destroy();
        }
    }

    // TextWatcher --------------------------------------------------------------------------------

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Each change runs the directory search again, including the setText("") calls that clear
        // the box elsewhere in this class.
        search(s.toString());
    }

    @Override
    public void afterTextChanged(Editable editable) {
    }

    public void search(String query) {
        this.query = query;
        directoryAdapter.search(query, 5);
    }


    private void showKeyboard() {
        InputMethodManager im = (InputMethodManager) getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Called right after searchBox requests focus, since the keyboard is shown for that view.
        im.showSoftInput(searchBox, 0);
    }

    /**
     * Hide keyboard
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses searchBox's window token, so it works while either panel is showing.
        imm.hideSoftInputFromWindow(searchBox.getApplicationWindowToken(), 0);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
        super.onDismiss(dialog);
    }

    /**
     * Draws a divider under each visible row of the list it decorates.
     */
    public class DividerItemDecoration extends RecyclerView.ItemDecoration {

        private Drawable divider;

        public DividerItemDecoration(Resources resources) {
            divider = resources.getDrawable(R.drawable.list_divider);
        }

        @Override
        public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
            int left = parent.getPaddingLeft();
            int right = parent.getWidth() - parent.getPaddingRight();

            int childCount = parent.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = parent.getChildAt(i);

                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

                // Each divider starts just below the child, after its bottom margin. For example,
                // a child ending at 120 px with a 4 px margin and a 2 px divider gets bounds 124
                // to 126, spanning the list width inside its padding.
                int top = child.getBottom() + params.bottomMargin;
                int bottom = top + divider.getIntrinsicHeight();

                divider.setBounds(left, top, right, bottom);
                divider.draw(canvas);
            }
        }
    }


    /**
     * Opens a prompt for typing a number by hand; the guard stops a second prompt from opening
     * while one is showing.
     */
    private void showNumberEntryDialog() {
        if (numberDialog == null || !numberDialog.isShowing()) {
            LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(getActivity().LAYOUT_INFLATER_SERVICE);
            LinearLayout content = (LinearLayout) layoutInflater.inflate(R.layout.personal_assistant_transfer_dialog, null);
            EditText phoneNumberField = (EditText) content.findViewById(R.id.configdialogedit);

            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // A typed number becomes an entry with no display name or call type, so its
                    // recent row shows the bare number.
                    if (!TextUtils.isEmpty(phoneNumberField.getText().toString())) {
                        UserEntry rcBean = new UserEntry();
                        rcBean.setNumber(phoneNumberField.getText().toString());
                        selectedTCBean = rcBean;
                        selectNumber(selectedTCBean);
                    }
                    dialog.dismiss();
                }
            };

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity(), R.style.AppAlertDialogTheme)
                    .setTitle(getString(R.string.transfer))
                    .setView(content)
                    .setCancelable(false)
                    .setPositiveButton(R.string.ok, listener)
                    .setNegativeButton(R.string.cancel, null);

            numberDialog = alertDialog.create();
            numberDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            numberDialog.show();
            // The positive button exists only after show(), so it is fetched and disabled here,
            // then enabled again by the watcher below.
            final Button mPositiveButton = numberDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            mPositiveButton.setEnabled(false);

            phoneNumberField.addTextChangedListener(new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // OK needs at least two characters: "5" keeps it disabled, while "55" enables
                    // it.
                    if (s.length() > 1) {
                        mPositiveButton.setEnabled(true);
                    } else {
                        mPositiveButton.setEnabled(false);
                    }
                }
            });
        }
    }

    /**
     * Reports the result to a parent PresenceAdvanceFragment and closes. The enabled flag comes
     * from the switch row's selected state in items, found by its label, not from the field. A
     * non-null number is passed along with selectedTCBean, which may be null when the number came
     * from the fallback field. A null number reports transfer as off with no entry. Without that
     * parent, the dialog just dismisses.
     */
    public void finishWithNumber(String transfercallNumber) {
        boolean transferCallEnabled = false;
        for (int index = 0; index < items.size(); index++) {
            if (items.get(index).getLabel().equalsIgnoreCase(getString(R.string.presence_nordic_transfer_call)) && items.get(index).isSelected()) {
                transferCallEnabled = true;
                break;
            }
        }
        if (getParentFragment() != null && getParentFragment() instanceof PresenceAdvanceFragment) {
            if (transfercallNumber != null) {
                ((PresenceAdvanceFragment) getParentFragment()).setTransferCall(selectedTCBean, transferCallEnabled, transfercallNumber);
            } else {
                ((PresenceAdvanceFragment) getParentFragment()).setTransferCall(null, false, null);
            }
        }
        dismiss();
    }

    /**
     * Lets the user pick either the work or the mobile number of a contact. Both rows share one
     * UserEntry, which is filled with the chosen call type and number when tapped. Either choice
     * records the entry through selectNumber, returns to the preference list and closes the
     * chooser. Cancel only closes the chooser and leaves the directory panel open.
     */
    private void showContactChooser(final String contactName, final String workNumber, final String phoneNumber) {
        if (contactDialog == null || !contactDialog.isShowing()) {
            LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(getActivity().LAYOUT_INFLATER_SERVICE);
            LinearLayout content = (LinearLayout) layoutInflater.inflate(R.layout.personal_assistant_transfer_contact_number_dialog, null);
            final UserEntry rcBean = new UserEntry();
            rcBean.setDisplayName(contactName);

            TextView contactWorkNumber = (TextView) content.findViewById(R.id.work_number);
            contactWorkNumber.setText(getResources().getString(R.string.presence_nordic_work) + ": " + workNumber);
            contactWorkNumber.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    rcBean.setCallType(getResources().getString(R.string.presence_nordic_work));
                    rcBean.setNumber(workNumber);
                    selectedTCBean = rcBean;
                    selectNumber(selectedTCBean);
                    chooseDirectoryLayout.setVisibility(View.GONE);
                    searchBox.setText("");
                    recyclerView.setVisibility(View.VISIBLE);
                    contactDialog.dismiss();
                }
            });

            TextView contactPhoneNumber = (TextView) content.findViewById(R.id.phone_number);
            contactPhoneNumber.setText(getResources().getString(R.string.presence_nordic_mobile) + ": " + phoneNumber);
            contactPhoneNumber.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    rcBean.setCallType(getResources().getString(R.string.presence_nordic_mobile));
                    rcBean.setNumber(phoneNumber);
                    selectedTCBean = rcBean;
                    chooseDirectoryLayout.setVisibility(View.GONE);
                    searchBox.setText("");
                    recyclerView.setVisibility(View.VISIBLE);
                    selectNumber(selectedTCBean);
                    contactDialog.dismiss();
                }
            });

            CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(getActivity());
            builder.setCustomView(content)
                    .setTitle((CharSequence) (getString(R.string.presence_nordic_choose_contact) + " " + contactName))
                    .setCancelable(true)
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });

            contactDialog = builder.create();
            contactDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            contactDialog.show();
        }
    }
}
