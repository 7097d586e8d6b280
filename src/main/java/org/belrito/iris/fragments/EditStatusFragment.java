/*
 * Shows a frameless dialog with one text field for editing a status, prefilled from the "mood"
 * argument, with the keyboard raised as soon as the view is set up. Done hands the field's text to
 * the optional submit callback, then hides the keyboard and dismisses. Cancel only hides the
 * keyboard and dismisses. Dismissal is forwarded to an optional external listener before the base
 * class handles it, and the keyboard is hidden again when the view is destroyed.
 */
package org.belrito.iris.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.ikusicloud.SmartParrot.R;

import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.callback.StringCallback;

public class EditStatusFragment extends BaseDialogFragment implements DialogInterface.OnDismissListener, View.OnClickListener {

    public static final String TAG = EditStatusFragment.class.getSimpleName();

    private TextView cancelButton;
    private TextView doneButton;

    private EditText moodInput;

    private View rootView;

    private OnDismissListener dismissListener;
    /**
     * Optional; when null, Done closes the dialog without passing the text anywhere.
     */
    private StringCallback textSubmitListener;

    public EditStatusFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set in onCreate so the style and theme are in place before the dialog window is built.
        setStyle(STYLE_NO_FRAME, R.style.AppDialogTheme);
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_edit_profile, null, false);
        Analytics.getInstance().trackScreen("My Status");

        setToolbar((Toolbar) rootView.findViewById(R.id.content_tool_bar));

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // setupViews looks up the views and fills the field; the three calls after it are empty
        // hooks here.
        setupViews(view);
        resizeDialog();
        onBindViews();
        onSetupListeners();
    }

    public void setupViews(View root) {
        doneButton = (TextView) root.findViewById(R.id.done);
        doneButton.setOnClickListener(this);
        cancelButton = (TextView) root.findViewById(R.id.cancel);
        cancelButton.setOnClickListener(this);
        moodInput = (EditText) root.findViewById(R.id.mood);

        Bundle bundle = getArguments();
        if (bundle != null) {
            // The argument is used only when non-empty. The cursor then goes to the end, so a
            // "Busy" status leaves the caret at position 4.
            if (!TextUtils.isEmpty(bundle.getString("mood"))) {
                moodInput.setText(bundle.getString("mood"));
                moodInput.setSelection(moodInput.getText().length());
            }
        }

        showKeyboard();
    }

    public void resizeDialog() {

    }

    public void onBindViews() {

    }

    public void onSetupListeners() {

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.cancel :
                hideKeyboard();
                dismiss();
                break;
            case R.id.done :
                // The text is sent before dismiss(), and may be an empty string if the user
                // cleared the field.
                if (textSubmitListener != null) {
                    textSubmitListener.onTextReceived(moodInput.getText().toString());
                }
                hideKeyboard();
                dismiss();
                break;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The external listener hears of the dismissal first, then the base class runs its own
        // handling.
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
        super.onDismiss(dialog);
    }

    public void setDismissListener(OnDismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    public void setTextSubmitListener(StringCallback textChangedListener) {
        this.textSubmitListener = textChangedListener;
    }

    private void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard whether or not it is shown. It needs the dialog's window still
        // attached, so done and cancel call this before dismiss().
        imm.hideSoftInputFromWindow(moodInput.getWindowToken(), 0);
    }

    @Override
    public void onDestroyView() {
        // Covers any path that tears down the view without going through Done or Cancel, such as
        // back navigation.
        hideKeyboard();
        super.onDestroyView();
    }
}
