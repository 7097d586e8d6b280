package com.belrito.android.common.activity.call;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.belrito.android.helper.AppUtils;

/**
 * Fragment base that skips UI work once the fragment has no activity or is detached.
 */
public abstract class BaseFragment extends Fragment {
	
	/**
	 * Runs on the thread that created the fragment; checks the activity again because the message
	 * arrives 200 ms after it was posted.
	 */
	private Handler keyboardHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			Activity activity = getActivity();
			if (activity != null && !isDetached()) {
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
				imm.showSoftInput((View) msg.obj, InputMethodManager.SHOW_FORCED);
			}
		}
	};

	/**
	 * Runs the given Runnable on the UI thread.
	 */
	protected void runOnUiThread(Runnable runnable) {
		// When the fragment has no activity or is detached, the runnable is dropped without
		// running.
		Activity activity = getActivity(); 
		if (activity != null && !isDetached()) {
			activity.runOnUiThread(runnable);
		}
	}
	
	/**
	 * Queues the Runnable on the UI thread, behind the work already waiting there. It is dropped
	 * when the fragment has no view.
	 */
	protected void post(Runnable runnable) {
		View view = getView();
		if (view != null) {
			view.post(runnable);
		}
	}
	
	/**
	 * Sets the focus to the controls specified by  
	 * {@link #getDefaultFocusView()}. If none are returned, the focus is 
	 * retained from previous view, or none.
	 * 
	 * If a view is found to set the focus, then the soft keyboard is hidden.
	 */
	protected void focusDefaultView() {
		final Activity activity = getActivity();
		final View defaultFocusView = getDefaultFocusView();
		// The runnable reads the activity captured here, which may be null if the fragment was not
		// attached.
		if (defaultFocusView != null) {
			this.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					defaultFocusView.requestFocus();
					AppUtils.hideKeyboard(activity, defaultFocusView);
				}
			});
		} else if (activity != null) {
			View currentFocusedView = activity.getCurrentFocus();
			if (currentFocusedView != null) {
				AppUtils.hideKeyboard(activity, currentFocusedView);
			}
		}
	}
	
	/**
	 * Focus the view and hide the keyboard for the {@link View} provided.
	 */
	protected void focusAndHideKeyboard(View view) {
		if (view != null) {
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					view.requestFocus();
					AppUtils.hideKeyboard(getActivity(), view);
				}
			});
		}
	}
	
	/**
	 * Request focus, then show keyboard for the provided {@link View}.
	 * <p>Focus and keyboard display occur after 200 msec to allow the UI to settle. 
	 */
	protected void showKeyboardDelayed(View view) {
		if (view != null) {
			view.requestFocus();
			
			// give the UI time to settle
			Message viewMessage = new Message();
			viewMessage.obj = view;
			// A message still pending when the fragment detaches is ignored by the activity check
			// in handleMessage.
			keyboardHandler.sendMessageDelayed(viewMessage, 200);
		}
	}
	
	/**
	 * Return the first {@link View} for this fragment that should receive focus.
	 * <p>Use {@link #focusAndHideKeyboard(View)} to focus it and hide the keyboard,
	 * or {@link #showKeyboardDelayed(View)} to focus it and show the keyboard once
	 * the screen has settled.
	 * 
	 * @return {@link View} representing the control to be focused on, or null.
	 */
	protected abstract View getDefaultFocusView();
	
}
