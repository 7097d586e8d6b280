package org.belrito.iris.activity;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Delegate class for handling dialogs in Activities. This class maintains a list of pending dialogs,
 * which should be shown in onResume().
 */
public class DialogDelegate {
	/**
	 * Dialogs requested while paused, shown in queue order on the next resume and then dropped.
	 */
	private List<PendingDialog> pendingDialogs;
	private boolean paused;
	private boolean stateSaved;
	private Configuration pendingConfig;
	private boolean updateLandingPage;
	/**
	 * Held weakly so a delegate outliving its activity does not keep it alive; every use must
	 * handle a cleared reference.
	 */
	private WeakReference<Activity> activityRef;

	private DialogDelegate(Activity activity) {
		pendingDialogs = new ArrayList<PendingDialog>();
		this.activityRef = new WeakReference<Activity>(activity);
	}

	public static DialogDelegate attach(Activity activity) {
		return new DialogDelegate(activity);
	}

	/**
	 * This method should be called from Activity.onPause(). Marks this activity as "paused" so that
	 * the dialogs should not be shown.
	 */
	public void pause() {
		paused = true;
	}

	/**
	 * This method should be called from Activity.onResume(). Marks this activity as "resumed" so
	 * that the dialogs can be shown.
	 */
	public void resume() {
		// Only the first resume after a pause drains the queue; a resume without a prior pause
		// leaves pending dialogs untouched.
		if (paused) {
			paused = false;
			Activity activity = this.activityRef.get();
			// Show any queued dialogs
			if (activity != null) {
				PendingDialog pendingDialog;
				for (Iterator<PendingDialog> iter = pendingDialogs.iterator(); iter.hasNext();) {
					pendingDialog = iter.next();
					Fragment fragment = pendingDialog.getFragment();
					FragmentManager fragmentManager;
					if (pendingDialog.getFragmentManager() == null) {
						// Dialogs queued without a fragment manager use the activity's own, which
						// requires the activity to be a BaseFragmentActivity or this cast fails.
						fragmentManager = ((BaseFragmentActivity) activity).getSupportFragmentManager();
					} else {
						fragmentManager = pendingDialog.getFragmentManager();
					}
					// Only entries of type g are shown; any other fragment in the queue is
					// silently dropped.
					if (fragment instanceof DialogFragment) {
						DialogFragment oldFragment = (DialogFragment) fragment;
						oldFragment.show(fragmentManager, pendingDialog.getTag());
					}
				}
				// The stored configuration is replayed after the dialogs are shown, and it is not
				// cleared here, so the same configuration is replayed on every later resume until
				// storeConfiguration runs while resumed.
				if (pendingConfig != null) {
					activity.onConfigurationChanged(pendingConfig);
				}
			}
			// Runs even when the activity is gone, so a queue never survives past one resume.
			pendingDialogs.clear();
		}
	}

	public boolean isResumed() {
		// A fresh delegate reports resumed, since paused starts false before any pause() call.
		return !paused;
	}

	/**
	 * This should be called from Activity.onSaveInstanceState(). Marks that the activity state has
	 * been saved.
	 */
	public void markStateSaved(Bundle outState) {
		stateSaved = true;
	}

	/**
	 * Instead of using DialogFragment's show(), call this to handle pending dialogs during
	 * onResume()
	 */
	public void showDialog(DialogFragment dialogFragment, String tag) {
		Activity activity = this.activityRef.get();
		// If the activity is gone or not of type h, the dialog is neither shown nor queued.
		if (activity instanceof FragmentActivity) {
			if (isResumed()) {
				dialogFragment.show(((FragmentActivity) activity).getSupportFragmentManager(), tag);
			} else {
				pendingDialogs.add(PendingDialog.create(dialogFragment, tag));
			}
		}
	}

	/**
	 * Instead of using DialogFragment's show(), call this version to show the dialog with the given
	 * fragment manager, or queue it until onResume().
	 */
	public void showDialog(DialogFragment dialogFragment, FragmentManager fragmentManager, String tag) {
		Activity activity = this.activityRef.get();
		if (activity instanceof FragmentActivity) {
			if (isResumed()) {
				dialogFragment.show(fragmentManager, tag);
			} else {
				pendingDialogs.add(PendingDialog.create(dialogFragment, fragmentManager, tag));
			}
		}
	}

	/**
	 * Stores the configuration while paused so that it is applied again in resume().
	 */
	public void storeConfiguration(Configuration newConfig) {
		Activity activity = this.activityRef.get();
		if (activity instanceof FragmentActivity) {
			if (!isResumed()) {
				// Only kept while paused; a change arriving while resumed resets it, so resume()
				// does not replay an outdated configuration.
				pendingConfig = newConfig;
			} else {
				pendingConfig = null;
			}
		}
	}

	/**
	 * Class that represents a pending dialog that hasn't been shown yet.
	 */
	public static class PendingDialog {
		private FragmentManager fragmentManager;
		private Fragment fragment;
		private String tag;

		private PendingDialog(Fragment fragment, String tag) {
			this.fragment = fragment;
			this.tag = tag;
		}

		/**
		 * A null fragment manager here makes resume() fall back to the activity's own.
		 */
		private PendingDialog(Fragment fragment, FragmentManager fragmentManager, String tag) {
			this(fragment, tag);
			this.fragmentManager = fragmentManager;
		}

		static PendingDialog create(Fragment dialogFragment, String tag) {
			return new PendingDialog(dialogFragment, tag);
		}

		public String getTag() {
			return tag;
		}

		public Fragment getFragment() {
			return fragment;
		}

		public static PendingDialog create(Fragment dialogFragment, FragmentManager fragmentManager, String tag) {
			return new PendingDialog(dialogFragment, fragmentManager, tag);
		}

		public FragmentManager getFragmentManager() {
			return fragmentManager;
		}
	}

	public boolean getUpdateLandingPage() {
		return updateLandingPage;
	}

	public void setUpdateLandingPage(boolean updateLandingPage) {
		this.updateLandingPage = updateLandingPage;
	}
}
