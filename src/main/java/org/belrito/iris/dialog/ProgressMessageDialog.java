/*
 * Shows a progress dialog with a custom layout, keeping the message itself and applying it once,
 * when the dialog is created.
 */
package org.belrito.iris.dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.ikusicloud.SmartParrot.R;

public class ProgressMessageDialog extends ProgressDialog {

	private Context context;
	private String message;
	private TextView messageView;

	public ProgressMessageDialog(Context context) {
		super(context);
		this.context = context;
	}

	/**
	 * Stores the text instead of passing it to ProgressDialog, so the message must be set before
	 * the dialog is first created. Later calls don't change the visible view.
	 */
	@Override
	public void setMessage(CharSequence message) {
		this.message = message.toString();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initViews();
	}

	private void initViews() {
		setContentView(R.layout.dialogprogress);
		messageView = (TextView) findViewById(R.id.progressMessage);
		// An empty or unset message hides the text view instead of showing a blank line.
		if (!TextUtils.isEmpty(message)) {
			messageView.setText(message);
		} else {
			messageView.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void dismiss() {
		super.dismiss();
	}
}
