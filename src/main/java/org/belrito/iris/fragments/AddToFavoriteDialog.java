/*
 * Shows a searchable contact list in a dialog and adds a chosen contact to the favorites. Each
 * change to the search box starts a new search through DirectorySearchController, and view setup
 * first searches with an empty query. Choosing a contact either loads its phone numbers on a
 * background thread and then syncs it, or syncs it straight away. The sync result arrives in
 * onResult, which hides the progress indicator and, on an accepted status, dismisses the dialog. A
 * dismiss is passed on to an optional outside listener.
 */
package org.belrito.iris.fragments;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrito.android.log.AppLogger;
import com.belrito.android.xsilibrary.contact.Contact;
import com.ikusicloud.SmartParrot.R;

import java.util.ArrayList;

import org.belrito.iris.callback.CallLogCallback;
import org.belrito.iris.core.ContactCache;
import org.belrito.iris.core.ContactsManager;
import org.belrito.iris.customviews.DirectorySearchController;
import org.belrito.iris.datamodel.PhoneNumbers;
import org.belrito.iris.http.ResultCallback2;
import org.belrito.iris.util.IrisUtils;
import org.belrito.iris.util.ItemClickSupport;

/**
 * This dialog is to display favorite list and allow to add new contact to favorite list.
 *
 */
public class AddToFavoriteDialog extends BaseDialogFragment implements DialogInterface.OnDismissListener,
        TextWatcher, View.OnClickListener, ResultCallback2, CallLogCallback, ItemClickSupport.OnItemClickListener {


    /**
     * Tag for this dialog.
     */
    public static final String TAG = AddToFavoriteDialog.class.getSimpleName();

    /**
     * {@link EditText} to enter the search term.
     */
    private EditText searchBox;

    /**
     * Cancel button on search view.
     */
    private TextView cancelButton;

    /**
     * Clear button on search view.
     */
    private ImageView clearButton;

    /**
     * Contact list view
     */
    private RecyclerView directoryList;

    /**
     * Controller that searches and loads contacts into {@link #directoryList}
     */
    private DirectorySearchController contactList;

    /**
     * Root view of the dialog
     */
    private View rootView;

    /**
     * This listener will be called when dialog dismissed.
     */
    private DialogInterface.OnDismissListener dismissListener;

    /**
     * Current search term
     */
    private String currentQuery;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.AppDialogTheme);
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Adjust-resize shrinks the dialog window when the soft keyboard opens, so the list stays
        // above the keyboard while the user types.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Registering this fragment as the dialog's dismiss listener lets onDismiss pass the event
        // on to dismissListener.
        getDialog().setOnDismissListener(this);
        // With a null parent, the root's own layout parameters from the XML are not applied.
        rootView = inflater.inflate(R.layout.fragment_add_to_favorite, null, false);
        return rootView;
    }

    public void initViews(View root) {
        setTitle(R.string.add_to_favorite);
        setActionTextAppearance(R.style.addToFavoriteActionStyle);
        setCloseVisibility(View.VISIBLE);
        setActionVisibility(View.GONE);
        cancelButton = (TextView) root.findViewById(R.id.search_cancel);
        cancelButton.setOnClickListener(this);

        clearButton = (ImageView) root.findViewById(R.id.search_clear_img);
        IrisUtils.tintImageView(clearButton, R.color.SymbolicGray);
        clearButton.setOnClickListener(this);

        searchBox = (EditText) root.findViewById(R.id.search_box);
        searchBox.addTextChangedListener(this);

        directoryList = (RecyclerView) root.findViewById(R.id.directory_list);
        contactList = new DirectorySearchController(getAppContext(), directoryList, 4);
        contactList.setClickListener(this);
        contactList.setSearchListener(this);
        contactList.setup(this, root);
        // Row taps reach onItemClick through ItemClickSupport. onClick separately handles a
        // contact_favorite view whose tag holds the Contact.
        ItemClickSupport itemClickSupport = ItemClickSupport.addTo(directoryList);
        itemClickSupport.setOnItemClickListener(this);
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The guard covers a view that is destroyed before initViews has created the controller.
        if (null != contactList)
            contactList.destroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initViews must run first, because showAllContacts calls search, which uses contactList.
        // In the other order it would throw a NullPointerException.
        initViews(view);
        showAllContacts();
        setupUi();
        setupData();
    }

    public void showAllContacts() {
        // The empty query also resets currentQuery to an empty string.
        search("");
    }

    public void setupUi() {
    }

    public void setupData() {

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.contact_favorite:
                Contact info = (Contact) v.getTag();
                // addFavorite ignores a null tag, so a view with no Contact attached does nothing.
                addFavorite(info);
                break;
            case R.id.search_clear_img:
                //Clear search box.
                searchBox.setText("");
                break;
            case R.id.search_cancel:
                //Cancel dialog.
                dismiss();
                break;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Every change starts a new search, including ones made in code such as the clear button.
        search(s.toString());
    }


    @Override
    public void afterTextChanged(Editable s) {

    }

    /**
     * Searches contacts matching the query.
     *
     * @param query search keyword
     */
    public void search(String query) {
        currentQuery = query;
        contactList.search(query, 7);
    }

    /**
     * Set dismiss listener for this dialog.
     *
     * @param dismissListener this listener will be called when dialog dismissed.
     */
    public void setDismissListener(DialogInterface.OnDismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The outside listener is called before the fragment's own dismiss handling in super.
        if (dismissListener != null)
            dismissListener.onDismiss(dialog);

        super.onDismiss(dialog);
    }

    @Override
    public void onResult(final int status) {
        // Only 200, 300 and 400 close the dialog. For example, a 500 hides the progress indicator
        // but leaves the dialog open. Both branches run through runOnUi because dismiss and the
        // progress indicator act on the UI.
        if (status == 200 || status == 300 || status == 400) {
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    AppLogger.logVerbose(TAG, "Updating the favorites with status code as " + status);
                    dismiss();
                    IrisUtils.hideProgress();
                }
            });
        } else {
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    AppLogger.logVerbose(TAG, "Updating the favorites failed with status code as " + status);
                    IrisUtils.hideProgress();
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

    @Override
    public void onItemsAdded(ArrayList<Contact> searchResult) {

    }

    @Override
    public void onItemAdded(Contact contactInfo) {

    }

    @Override
    public void onItemClick(RecyclerView recyclerView, int position, View v) {
        Contact info = contactList.getItem(position);

        // Only a contact that the controller's hasContact does not report is added. A tap on one
        // it reports does nothing.
        if (contactList != null && !contactList.hasContact(info)) {
            addFavorite(info);
        }
    }

    /**
     * Add new contact to favorite list
     *
     * @param info contact to add
     */
    private void addFavorite(Contact info) {
        if (info != null) {
            // A local contact of type PhoneNumbers has its numbers loaded from ContactCache in
            // doInBackground before syncFavorite runs in onPostExecute on the UI thread. Any other
            // contact goes straight to the sync in the else branch.
            if (info.isLocalType() && info instanceof PhoneNumbers) {
                // The display name is copied into the first name before the contact is synced.
                info.setFirstName(info.getDisplayName());
                // The progress indicator is shown before the task starts and is hidden in
                // onResult, whatever the status.
                IrisUtils.showProgress(getActivity(), "");
                AsyncTask<PhoneNumbers, Void, PhoneNumbers> searchProfileTask = new AsyncTask<PhoneNumbers, Void, PhoneNumbers>() {
                    @Override
                    protected PhoneNumbers doInBackground(PhoneNumbers... params) {
                        return loadPhoneNumbers(params);
                    }

                    @Override
                    protected void onPostExecute(PhoneNumbers contactInfo) {
                        syncPhoneNumber(contactInfo);
                    }

                    protected PhoneNumbers loadPhoneNumbers(PhoneNumbers... params) {
                        ContactCache.getInstance().loadPhoneNumbers(params[0]);
                        // The method returns the same object it handed to the cache, so the
                        // contact that is synced is the one the user picked.
                        return params[0];
                    }

                    protected void syncPhoneNumber(PhoneNumbers contactInfo) {
                        // Passing this dialog as the callback sends the sync status to onResult.
                        ContactsManager.getInstance().syncFavorite(contactInfo, true, AddToFavoriteDialog.this);
                    }
                };
                searchProfileTask.execute((PhoneNumbers) info);
            } else {
                // A contact already marked favorite by its id is not synced again, and the dialog
                // just closes.
                if (!ContactsManager.getInstance().isFavorite(info.getId())) {
                    ContactsManager.getInstance().syncFavorite(info, true, AddToFavoriteDialog.this);
                    IrisUtils.showProgress(getActivity(), "");
                } else {
                    //Already in the list
                    dismiss();
                }
            }
        }
    }

}
