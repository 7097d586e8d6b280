/*
 * Keeps a single progress dialog reference in a static field; showing a new dialog first dismisses
 * the previous one, and both methods lock on the class.
 */
package com.belrito.android.helper;

import android.app.Activity;
import android.app.ProgressDialog;

public class ProgressDialogHelper {

  private static ProgressDialog progressDialog;

  public synchronized static void showProgressDialog(Activity activity, int message, boolean cancellable) {
    // A null activity leaves any current dialog untouched.
    if (activity != null) {
      if (progressDialog != null) {
        dismissProgressDialog();
      }
      progressDialog = new ProgressDialog(activity);
      progressDialog.setMessage(activity.getString(message));
      progressDialog.setCancelable(cancellable);
      progressDialog.show();
    }
  }

  public synchronized static void dismissProgressDialog() {
    if (progressDialog != null && progressDialog.isShowing()) {
      progressDialog.dismiss();
      // The reference is cleared only if the dialog was showing.
      progressDialog = null;
    }
  }
}
