/*
 * Provides the common setup for support-library activities. A subclass's onCreate calls
 * setupActivity or createActivity, which call super.onCreate themselves. They hide the title, set
 * the layout, create a main-thread Handler and a background HandlerThread with its own Handler,
 * and set FLAG_SECURE when a boolean resource asks for it. Pause, resume, saved-state and
 * configuration callbacks are forwarded to a lazily created DialogDelegate, so dialogs shown while
 * paused are queued and shown on resume. onDestroy quits the background looper.
 */
package org.belrito.iris.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.ikusicloud.SmartParrot.R;

import org.belrito.iris.util.Branding;
import org.belrito.iris.util.IrisUtils;

public abstract class BaseFragmentActivity extends android.support.v7.app.AppCompatActivity {

	private Handler backgroundHandler;
	private Handler mainHandler;
	private DialogDelegate fragmentDelegate;

	/**
	 * Unlike createActivity, this variant neither consults canInitialize nor calls the
	 * getUiControls, setupToolbar and setupListeners hooks.
	 */
	protected void setupActivity(int layout, Bundle savedInstanceState) {
		// Window features must be requested before setContentView adds content, otherwise the
		// framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		// Typically here you would inflate your own layout
		setContentView(layout);

		// A Handler built without a Looper binds to the calling thread, which is the UI thread
		// during onCreate, so posts run there.
		mainHandler = new Handler();
		// Each call starts a new background thread; onDestroy quits it.
		HandlerThread backgroundThread = new HandlerThread("FragmentBaseActivity-BG-Thread", Process.THREAD_PRIORITY_BACKGROUND);
		backgroundThread.start();

		// Tasks posted to this handler run one at a time on the background-priority thread until
		// onDestroy quits its looper.
		backgroundHandler = new Handler(backgroundThread.getLooper());

		if (getResources().getBoolean(R.bool.disable_screenshot)) {
			// Prevents screenshot
			getWindow().setFlags(
			        WindowManager.LayoutParams.FLAG_SECURE,
			        WindowManager.LayoutParams.FLAG_SECURE);
		}
	}

	protected void createActivity(int layout, Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		// Returning early skips the layout, handlers and hooks, so mainHandler stays null and
		// postOnMainHandler, postOnMainHandlerDelayed and removeCallbacks would throw.
		if (!canInitialize()) {
			return;
		}
		setContentView(layout);
		mainHandler = new Handler();
		HandlerThread backgroundThread = new HandlerThread("FragmentBaseActivity-BG-Thread", Process.THREAD_PRIORITY_BACKGROUND);
		backgroundThread.start();

		backgroundHandler = new Handler(backgroundThread.getLooper());

		// The hooks run only after setContentView so overrides can find views, and getUiControls
		// always receives null here.
		getUiControls(null);
		setupToolbar();
		setupListeners();

		if (getResources().getBoolean(R.bool.disable_screenshot)) {
			// Prevents screenshot
			getWindow().setFlags(
			        WindowManager.LayoutParams.FLAG_SECURE,
			        WindowManager.LayoutParams.FLAG_SECURE);
		}
	}

	public void postOnMainHandler(Runnable task) {
		if (task != null)
			mainHandler.post(task);
	}

	/**
	 * The delay is in milliseconds, measured from the time of posting.
	 */
	public void postOnMainHandlerDelayed(Runnable task, long delayed) {
		if (task != null)
			mainHandler.postDelayed(task, delayed);
	}

	/**
	 * This removes only pending posts of this same Runnable instance; a task that is already
	 * running is not stopped.
	 */
	public void removeCallbacks(Runnable task) {
		if (task != null)
			mainHandler.removeCallbacks(task);
	}

	/**
	 * Called in onCreate before the layout is set up
	 * @return true if the activity can be initialized
	 */
	public boolean canInitialize() {
		return true;
	}

	public void getUiControls(View mainParentView) {
		// To be implemented by subclasses.
	}

	public void setupToolbar() {
		// To be implemented by subclasses.
	}

	public void setupListeners() {
		// To be implemented by subclasses.
	}

	/**
	 * The delegate starts unpaused, so a dialog shown before the first onPause is displayed at
	 * once rather than queued.
	 */
	public DialogDelegate getFragmentDelegate() {
		if (fragmentDelegate == null) {
			fragmentDelegate = DialogDelegate.attach(this);
		}
		return fragmentDelegate;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Once the delegate is marked paused, its showDialog methods queue dialogs instead of
		// showing them.
		getFragmentDelegate().pause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		getFragmentDelegate().resume();
	}

	@Override
	protected void onDestroy() {
		// This is still null when createActivity returned early.
		if (backgroundHandler != null) {
			backgroundHandler.getLooper().quit();
		}
		super.onDestroy();
	}

	public Dialog createDialog(String title, String message) {
		return IrisUtils.showAlertDialog(this,
		        title, message,
		        getString(R.string.ok), null, null);
	}

	public Dialog createDialog(String title, String message, String positiveButton, String negativeButton, DialogInterface.OnClickListener callback) {
		return IrisUtils.showAlertDialog(this, title, message, positiveButton, negativeButton, callback);
	}

	public void setStatusBarColor(int color) {
		// Window.setStatusBarColor exists from API 21 on, so on older versions this method does
		// nothing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = getWindow();
			// The colour is only drawn when the status bar is not translucent and the window draws
			// the system bar background.
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(Branding.resolveColor(this, color));
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		getFragmentDelegate().markStateSaved(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		getFragmentDelegate().markStateSaved(savedInstanceState);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Example: a rotation while paused stores newConfig. Later, resume clears paused and calls
		// onConfigurationChanged again, so this call sees the delegate resumed and resets the
		// stored configuration to null.
		getFragmentDelegate().storeConfiguration(newConfig);
	}
}
