/*
 * Builds a one-field dialog and sends a trimmed, non-empty name to ContactsManager.addGroup. When
 * the result code comes back, it is handled on the main looper: a success reaches the listener and
 * a failure is logged and shown as a toast. The listener and application context are captured when
 * save is pressed, not when the result arrives.
 */
package org.belrito.iris.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import com.belrito.android.log.AppLogger;
import com.ikusicloud.SmartParrot.R;

import org.belrito.iris.core.ContactsManager;
import org.belrito.iris.http.ResultCallback2;

/**
 * Asks for the name of a new contact group and creates it through ContactsManager. Once the
 * group is stored, the listener is given its name.
 */
public class AddGroupFragment extends DialogFragment {

    public static final String TAG = AddGroupFragment.class.getSimpleName();
    /**
     * May stay null, in which case a successful add is simply not reported.
     */
    private ContactGroupsDialog.GroupNameListener groupCreatedListener;

    public void setOnGroupCreatedListener(ContactGroupsDialog.GroupNameListener listener) {
        this.groupCreatedListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final EditText nameInput = new EditText(getActivity());
        // CAP_WORDS capitalises each word as it is typed, and single-line mode keeps the enter key
        // from adding newlines.
        nameInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        nameInput.setHint(R.string.group_name_hint);
        nameInput.setSingleLine(true);

        return new AlertDialog.Builder(getActivity(), R.style.AppAlertDialogTheme)
                .setTitle(R.string.new_group)
                .setView(nameInput)
                .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The name is trimmed, so input made only of spaces counts as empty:
                        // nothing is sent, and the dialog still closes.
                        String groupName = nameInput.getText().toString().trim();
                        if (!TextUtils.isEmpty(groupName)) {
                            addGroup(groupName);
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }

    private void addGroup(final String groupName) {
        // The application context is taken now, while the fragment is attached, so the toast can
        // still be shown if the dialog has gone when the result arrives.
        final Context appContext = getActivity().getApplicationContext();
        // Copied into a final local, so the callback uses the listener that was set when save was
        // pressed.
        final ContactGroupsDialog.GroupNameListener listener = groupCreatedListener;
        ContactsManager.getInstance().addGroup(groupName, new ResultCallback2() {
            @Override
            public void onResult(final int result) {
                // The group is stored on a worker thread; the answer is handed to the UI thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Only 200 counts as success; any other code, for example 409, is logged
                        // and shown as a generic error.
                        if (result == 200) {
                            if (listener != null) {
                                listener.onGroupNameChosen(groupName);
                            }
                        } else {
                            AppLogger.logDebug(TAG, "Adding group failed: " + result);
                            Toast.makeText(appContext, R.string.error, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }
}
