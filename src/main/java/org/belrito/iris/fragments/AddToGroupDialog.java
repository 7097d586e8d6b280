/*
 * Lets the user choose which contacts belong to a group, starting from its current members, and
 * syncs the final choice when Done is pressed. onViewCreated fills selectedContactMap from the
 * group's members, keyed by IMP id or else contact id. setupViews then wires the search box,
 * buttons and DirectorySearchController, and an empty search lists all contacts. Each row click
 * toggles a contact in selectedContactMap and in the selectedContacts label, and local phone-book
 * entries also go into selectedInfoMap. saveGroup records additions and removals with Analytics,
 * converts local entries on a background thread, then passes the map's values to
 * ContactsManager.syncGroupMembers, whose onResult callback closes the dialog.
 */
package org.belrito.iris.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrito.android.log.AppLogger;
import com.ikusicloud.SmartParrot.R;

import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.callback.CallLogCallback;
import org.belrito.iris.core.ContactCache;
import org.belrito.iris.core.ContactsManager;
import org.belrito.iris.customviews.DirectorySearchController;
import org.belrito.iris.datamodel.PhoneNumbers;
import org.belrito.iris.datamodel.db.Contact;
import org.belrito.iris.datamodel.db.Group;
import org.belrito.iris.datamodel.db.GroupMember;
import org.belrito.iris.http.ResultCallback2;
import org.belrito.iris.util.Branding;
import org.belrito.iris.util.IrisUtils;
import org.belrito.iris.util.ItemClickSupport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Acts as its own text watcher for the search box, click listener for the buttons, item-click
 * listener for the list, and callback target for the search controller and for ContactsManager's
 * group sync.
 */
public class AddToGroupDialog extends BaseDialogFragment
        implements DialogInterface.OnDismissListener,
        TextWatcher, View.OnClickListener, ResultCallback2, CallLogCallback, ItemClickSupport.OnItemClickListener {


    public static final String TAG = AddToGroupDialog.class.getSimpleName();

    private RecyclerView recyclerView;
    private EditText searchBox;
    private TextView doneButton, cancelButton;
    private DialogInterface.OnDismissListener dismissListener;
    private DirectorySearchController contactAdapter;
    private ImageView clearButton;

    /**
     * originalContacts holds the group's members as they were when the view was created;
     * selectedContacts holds only contacts toggled during this session and is what the label text
     * is built from.
     */
    private ArrayList<Contact> originalContacts, selectedContacts;

    /**
     * The key set is the membership that saveGroup syncs. Keys are the IMP id, else the contact
     * id, and for clicked rows the number as a last resort.
     */
    private HashMap<String, Contact> selectedContactMap = new HashMap<>();

    /**
     * Local phone-book entries picked in this session, under the same keys as selectedContactMap;
     * saveGroup converts them into Contacts before syncing.
     */
    private HashMap<String, PhoneNumbers> selectedInfoMap = new HashMap<>();

    private String query, groupId;
    private Group group;

    private View rootView;
    private TextView selectedContactsView;
    private ImageView closeButton2;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.AppDialogTheme);
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // With ADJUST_RESIZE the dialog shrinks when the keyboard opens for the search box, so the
        // list is not covered.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // Applied only if setOnDismissListener3 ran before the content view was created.
        if (dismissListener != null) {
            getDialog().setOnDismissListener(dismissListener);
        }
        rootView = inflater.inflate(R.layout.fragment_add_to_group, null, false);

        Toolbar tBar = (Toolbar) rootView.findViewById(R.id.content_tool_bar);
        setToolbar(tBar);
        return rootView;
    }



    public void setupViews(View root) {

        cancelButton = (TextView) root.findViewById(R.id.search_cancel);
        cancelButton.setOnClickListener(this);

        doneButton = (TextView) root.findViewById(R.id.done);
        doneButton.setOnClickListener(this);

        clearButton = (ImageView) root.findViewById(R.id.search_clear_img);
        IrisUtils.tintImageView(clearButton, R.color.SymbolicGray);
        clearButton.setOnClickListener(this);

        searchBox = (EditText) root.findViewById(R.id.search_box);
        searchBox.addTextChangedListener(this);

        closeButton2 = (ImageView) root.findViewById(R.id.toolbar_close);
        closeButton2.setOnClickListener(this);

        selectedContactsView = (TextView) root.findViewById(R.id.selectedContacts);
        selectedContactsView.setTextColor(Branding.resolveColor(getContext(), R.color.PrimaryButton));

        recyclerView = (RecyclerView) root.findViewById(R.id.directory_list);
        contactAdapter = new DirectorySearchController(getAppContext(), recyclerView, 1);
        ItemClickSupport itemClickSupport = ItemClickSupport.attach(recyclerView);
        itemClickSupport.setOnItemClickListener(this);
        // Row clicks reach onItemClick through ItemClickSupport, so the adapter's own click
        // listener is cleared.
        contactAdapter.setClickListener((View.OnClickListener) null);
        contactAdapter.setSearchListener(this);
        contactAdapter.setup(this, root);
        // If we have a valid group, be sure to load the group members
        if(!TextUtils.isEmpty(groupId)) {
            // Receives the map that onViewCreated filled before calling setupViews, so existing
            // members can be shown as already selected.
            contactAdapter.updateGroupMembers(groupId, selectedContactMap);
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (contactAdapter != null) {
            contactAdapter.destroy();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // group must have been supplied through setGroup before the view is created; there is no
        // null check here.
        groupId = group.getGroupId();
        selectedContacts = new ArrayList<Contact>();

        originalContacts = new ArrayList<>();
        // Members without a contact are skipped. The key rule here (IMP id, else id) matches the
        // one onItemsAdded and onItemAdded use to mark rows.
        for (GroupMember member : group.getMembers()) {
            Contact contact = member.getContact();
            if (contact != null) {
                // Add the selected contact to the map
                if(!TextUtils.isEmpty(contact.getImpId())){
                    selectedContactMap.put(contact.getImpId(), contact);
                } else {
                    selectedContactMap.put(contact.getId(), contact);
                }
                originalContacts.add(contact);
            }
        }
        // The map must be filled before setupViews hands it to the controller, and showAllContacts
        // needs the contactAdapter that setupViews creates.
        setupViews(view);
        showAllContacts();
        onContactsLoaded();
        onViewsReady();
    }

    /**
     * Shows the unfiltered contact list.
     */
    public void showAllContacts() {
        filterContacts("");
    }

    /**
     * Empty hook run at the end of onViewCreated; a subclass can override it, as it can
     * onViewsReady.
     */
    public void onContactsLoaded() {
        //nothing to do here
    }

    public void onViewsReady() {
        //nothing to do here
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.search_clear_img:
                searchBox.setText("");
                break;
            case R.id.done:
                // The keyboard is hidden before the progress indicator appears and the sync
                // starts.
                hideKeyboard();
                saveGroup();
                break;
            case R.id.search_cancel:
            // Cancel and the toolbar close button both dismiss without saving, so the selection
            // changes are discarded.
            case R.id.toolbar_close:
                dismiss();
                break;
            default:
                break;

        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        //Do nothing
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Each edit starts a new search; the clear button sets the text to "", which lands here
        // and lists all contacts again.
        filterContacts(s.toString());
    }

    @Override
    public void afterTextChanged(Editable s) {
        //Do nothing

    }

    public void filterContacts(String query) {
        this.query = query;
        contactAdapter.search(query, 7);
    }


    /**
     * Joins the display names of session-toggled contacts with " , " and strips the trailing
     * separator; for Ann and Bob the label reads "Ann , Bob". With no names the label is hidden.
     * It runs only after a row click.
     */
    private void updateSelectedText() {
        StringBuilder builder = new StringBuilder();
        String temp = null;

        if (selectedContacts != null && selectedContacts.size() > 0) {
            for(Contact contact : selectedContacts){
                if(contact != null) {
                    builder.append(IrisUtils.getDisplayNameForDbContact(contact));
                    builder.append(" , ");
                }
            }
            temp = builder.toString();
            if(temp.endsWith(" , ")){
                temp = temp.substring(0, temp.length() - 3);
            }

        }

        if(!TextUtils.isEmpty(temp)) {
            selectedContactsView.setText(temp);
            selectedContactsView.setVisibility(View.VISIBLE);
        } else {
            selectedContactsView.setVisibility(View.GONE);
        }
    }


    private void saveGroup() {
        IrisUtils.showProgress(getActivity(), "");
        if (group != null) {
            List<GroupMember> groupMemberList = group.getMembers();
            if (groupMemberList != null) {
                for (GroupMember member : groupMemberList) {
                    Contact contact = member.getContact();
                    if (contact != null) {

                        // Key for an original member: IMP id, else contact id, else the first
                        // phone number.
                        String tempId = contact.getImpId();
                        if (TextUtils.isEmpty(tempId)) {

                            tempId = contact.getId();
                            if (TextUtils.isEmpty(tempId)) {
                                tempId = IrisUtils.getFirstNumber(contact);
                            }
                        }

                        // One removal event per original member whose key is no longer in the map;
                        // with members A and B, deselecting B sends exactly one.
                        if (selectedContactMap != null && selectedContactMap.get(tempId) == null) {
                            Analytics.getInstance().trackGroupRemoved();
                        }
                    }
                }

                // For each selected key, count tallies original members whose key differs,
                // compared ignoring case. An addition is tracked only when count equals the member
                // list size. With members A and B, key C gives 2 of 2 and is tracked, while key A
                // gives 1 and is not.
                Set<String> memberSet = selectedContactMap.keySet();
                for (String impId : memberSet) {

                    // With an empty group, every selected key counts as an addition.
                    if (groupMemberList.size() == 0) {
                        Analytics.getInstance().trackGroupAdded();
                    } else {
                        int count = 0;
                        for (GroupMember member : groupMemberList) {
                            Contact contact = member.getContact();
                            if (contact != null) {
                                String tempId = contact.getImpId();
                                if (TextUtils.isEmpty(tempId)) {
                                    tempId = contact.getId();
                                }

                                if (tempId == null || !tempId.equalsIgnoreCase(impId)) {
                                    count++;
                                }
                            }
                        }

                        if (count == groupMemberList.size()) {
                            Analytics.getInstance().trackGroupAdded();
                        }
                    }
                }
            }
        }
        AppLogger.logVerbose(TAG, "Updating the group");
        // Local entries are turned into Contacts on a background thread, and the sync runs in
        // onPostExecute, after every map value has been replaced.
        if (selectedInfoMap.size() > 0) {
            new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {
                    for (Map.Entry<String, PhoneNumbers> entry : selectedInfoMap.entrySet()) {
                        PhoneNumbers info = entry.getValue();

                        if (info != null) {
                            // The first name is taken from the display name before conversion, as
                            // onItemClick does for local entries.
                            info.setFirstName(info.getDisplayName());
                            ContactCache.getInstance().loadPhoneNumbers(info);
                            Contact contact = ContactsManager.getInstance().convertInfoToContact(info);
                            ContactsManager.getInstance().clearBwUserId(contact);
                            // The map entry is overwritten with the converted contact, whose user
                            // id was cleared, so the sync sends that version.
                            selectedContactMap.put(entry.getKey(), contact);

                        }
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void voids) {
                    ContactsManager.getInstance().syncGroupMembers(groupId, selectedContactMap.values(), AddToGroupDialog.this);
                }
            }.execute();
        } else {
            ContactsManager.getInstance().syncGroupMembers(groupId, selectedContactMap.values(), (ResultCallback2) this);
        }

    }

    /**
     * Must be called before the view is created, because onViewCreated reads the group's id and
     * members.
     */
    public void setGroup(Group group) {
        this.group = group;

    }

    /**
     * Sets the OnDismissListener
     *
     * @param d the OnDismissListener
     */
    public void setOnDismissListener3(DialogInterface.OnDismissListener d) {
        this.dismissListener = d;
    }

    @Override
    public void onDismiss(DialogInterface d) {
        // The stored listener runs before the base class handles the dismissal.
        if (dismissListener != null) {
            dismissListener.onDismiss(d);
        }
        super.onDismiss(d);
    }

    @Override
    public void onResult(final int status) {
        // Only statuses 200, 300 and 400 hide the progress indicator and close the dialog.
        if (status == 200 || status == 300 || status == 400) {
            // Posted to the UI thread because hiding progress and dismissing touch the view
            // hierarchy.
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    AppLogger.logVerbose(TAG,
                            "Updating the group with status code as " + status);
                    IrisUtils.hideProgress();
                    dismiss();
                }
            });
        }
    }

    @Override
    public void onFinished() {

    }

    @Override
    public void onCleared() {
    }

    private void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(searchBox.getApplicationWindowToken(), 0);
    }

    @Override
    public void onItemsAdded(ArrayList<com.belrito.android.xsilibrary.contact.Contact> searchResult) {
        // Marks search results that are already selected by setting their group id, using the same
        // IMP-id-else-id key; other rows are left unchanged.
        if (searchResult != null) {
            for (com.belrito.android.xsilibrary.contact.Contact contact : searchResult) {
                String tempId = contact.getImpId();
                if (TextUtils.isEmpty(tempId)) {
                    tempId = contact.getId();
                }
                if (selectedContactMap.containsKey(tempId)) {
                    contact.setGroupId(groupId);
                }
            }
        }
    }

    @Override
    public void onItemAdded(com.belrito.android.xsilibrary.contact.Contact contact) {
        // Same marking as onItemsAdded, for a single result.
        String tempId = contact.getImpId();
        if (TextUtils.isEmpty(tempId)) {
            tempId = contact.getId();
        }
        if (contact != null && selectedContactMap.containsKey(tempId)) {
            contact.setGroupId(groupId);
        }
    }

    @Override
    public void onItemClick(RecyclerView recyclerView, int position, View v) {
        com.belrito.android.xsilibrary.contact.Contact contact = contactAdapter.getItem(position);

        if (contact != null) {
            // Rows for which the adapter's hasContact returns true are ignored, and the label is
            // not refreshed.
            if (contactAdapter.hasContact(contact)) {
                return;
            }

            // Key rule for clicked rows: IMP id, else id, else number.
            String tempId = contact.getImpId();
            if (TextUtils.isEmpty(tempId)) {
                tempId = contact.getId();
                if (TextUtils.isEmpty(tempId)) {
                    tempId = contact.getNumber();
                }
            }

            // A local phone-book entry gets its first name from its display name, so the converted
            // Contact carries a name.
            if (contact.isLocalType() && contact instanceof PhoneNumbers) {
                contact.setFirstName(contact.getDisplayName());
            }
            Contact contacto = ContactsManager.getInstance().convertInfoToContact(contact);

            // contains and remove depend on Contact equality. A contact that was not an original
            // member simply toggles in and out of the label. An original member is added to the
            // label only when its key is already gone from the map. For example, the first click
            // on member A drops A from the map without labelling it, and a second click re-adds A
            // and shows it.
            if (!originalContacts.contains(contacto)) {
                if (!selectedContacts.contains(contacto)) {
                    selectedContacts.add(contacto);
                } else {
                    selectedContacts.remove(contacto);
                }
            } else {
                if (!selectedContacts.contains(contacto)) {
                    if (!selectedContactMap.containsKey(tempId)) {
                        selectedContacts.add(contacto);
                    }
                } else {
                    selectedContacts.remove(contacto);
                }
            }

            // Toggles membership. A present key is removed along with the row's group id and any
            // pending local entry. An absent key is stored with the converted contact and the row
            // is marked with groupId, and local entries are also queued for conversion in
            // saveGroup.
            if (selectedContactMap.containsKey(tempId)) {
                contact.setGroupId(null);
                selectedContactMap.remove(tempId);
                if (selectedInfoMap.containsKey(tempId)) {
                    selectedInfoMap.remove(tempId);
                }
            } else {
                contact.setGroupId(groupId);
                selectedContactMap.put(tempId, contacto);
                if (contact.isLocalType() && contact instanceof PhoneNumbers) {
                    selectedInfoMap.put(tempId, (PhoneNumbers) contact);
                }
            }

            // Need to force a redraw of the data
            contactAdapter.refreshAdapter();
        }
        updateSelectedText();
    }


}
