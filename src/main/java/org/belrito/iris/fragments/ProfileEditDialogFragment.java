package org.belrito.iris.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.ikusicloud.SmartParrot.R;

/**
 * Editor for a contact's display name and personal phone number, prefilled from the "displayName"
 * and "personalPhoneNumber" arguments. "done" keeps the edited values, "cancel" or back keeps
 * none; the dismiss listener then reads them through the getters.
 */
public class ProfileEditDialogFragment extends BaseDialogFragment implements View.OnClickListener {

    public static final String TAG = ProfileEditDialogFragment.class.getSimpleName();

    private EditText nameInput;
    private EditText phoneInput;
    private DialogInterface.OnDismissListener dismissListener;
    /**
     * Starts true, so closing by back or by "cancel" reports cancelled; only "done" clears it.
     */
    private boolean cancelled = true;
    private String displayName;
    private String personalPhone;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.AppDialogTheme);
        Bundle bundle = getArguments();
        // Read here rather than with the views, so getPersonalPhone returns the original number
        // even when the editor is cancelled. A missing argument gives an empty string, never null.
        personalPhone = bundle != null ? bundle.getString("personalPhoneNumber", "") : "";
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_profile_edit, null, false);
        setToolbar((Toolbar) rootView.findViewById(R.id.content_tool_bar));

        rootView.findViewById(R.id.cancel).setOnClickListener(this);
        rootView.findViewById(R.id.done).setOnClickListener(this);
        nameInput = (EditText) rootView.findViewById(R.id.full_name);
        phoneInput = (EditText) rootView.findViewById(R.id.personal_phone);

        Bundle bundle = getArguments();
        if (bundle != null) {
            // Only the field is prefilled; displayName stays null until "done" stores a non-empty
            // name.
            nameInput.setText(bundle.getString("displayName"));
        }
        phoneInput.setText(personalPhone);
        return rootView;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.done) {
            cancelled = false;
            String name = nameInput.getText().toString().trim();
            // An emptied name field keeps the current name.
            displayName = TextUtils.isEmpty(name) ? null : name;
            personalPhone = phoneInput.getText().toString().trim();
        }
        // Both buttons end here. The results are set before dismiss, so the dismiss listener reads
        // the final values.
        dismiss();
    }

    public void setOnDismissListener2(DialogInterface.OnDismissListener listener) {
        this.dismissListener = listener;
    }

    /**
     * True when the editor closed without "done", so there is nothing to apply.
     */
    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * The edited name, or null for no change.
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * The edited personal number; the original one when nothing was saved.
     */
    public String getPersonalPhone() {
        return personalPhone;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The listener runs before the base class handles the dismiss.
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
        super.onDismiss(dialog);
    }
}
