/*
 * Shows the app tutorial as a dialog holding a WebView that loads tutorial.html from the assets,
 * with JavaScript on and a bridge object exposed to the page as Android. The page pulls its button
 * labels and per-page titles and descriptions from string resources through the bridge, and calls
 * tourCompleted when done. finishTour then either just closes the dialog or, inside
 * IrisTourActivity, starts login or pre-login and finishes that activity.
 */
package org.belrito.iris.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.belrito.android.common.callfunctions.SessionManager;
import com.ikusicloud.SmartParrot.R;
import org.belrito.iris.activity.IrisTourActivity;
import org.belrito.iris.activity.PreLoginActivity;
import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.util.IrisUtils;
import org.belrito.iris.util.PreferenceUtil;

public class IrisTourFragment extends BaseDialogFragment {
	
	public static final String TAG = IrisTourFragment.class.getSimpleName();
	private View contentView;
	private WebView tourWebView;
	private DialogInterface.OnDismissListener dismissListener;

	/**
	 * Setting it before the view is created also attaches it to the dialog; onDismiss forwards to
	 * it whenever it is set.
	 */
	public void setDismissListener(DialogInterface.OnDismissListener dl) {
		this.dismissListener = dl;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Analytics.getInstance().trackScreen("Tutorial");
		setStyle(2, R.style.AppDialogTheme);
	}

	@Override
	public View createContentView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		this.contentView = inflater.inflate(R.layout.fragment_iris_tour, null,
				false);

		if (this.dismissListener != null)
			getDialog().setOnDismissListener(this.dismissListener);

		return this.contentView;
	}

	@Override
	public void onViewCreated(View root, Bundle savedInstanceState) {
		super.onViewCreated(root, savedInstanceState);
		tourWebView = (WebView) root.findViewById(R.id.loadTour);
		tourWebView.addJavascriptInterface(new TourJsBridge(), "Android");
		// Wide viewport with overview mode lays the page out at its own viewport width and scales
		// it to fit the screen; zoom is turned off below.
		tourWebView.getSettings().setUseWideViewPort(true);
		tourWebView.getSettings().setLoadWithOverviewMode(true);
		tourWebView.getSettings().setJavaScriptEnabled(true);
		tourWebView.getSettings().setBuiltInZoomControls(false);
		tourWebView.getSettings().setSupportZoom(false);
		// Transparent so the dialog background shows behind the page.
		tourWebView.setBackgroundColor(Color.TRANSPARENT);
		tourWebView.loadUrl("file:///android_asset/tutorial.html");
		setToolbarVisibility(View.GONE);
	}

	class TourJsBridge {
		// Bridge calls come on the WebView's own thread; the tour ends on the main thread.
		@JavascriptInterface
		public void tourCompleted(final int index) {
			runOnUi(new Runnable() {
				@Override
				public void run() {
					finishTour(index);
				}
			});
		}

		@JavascriptInterface
		public String getSkipText() {
			// Inside the tour activity the button reads skip; over any other screen it reads
			// close.
			return getResources().getString(isInTourActivity() ? R.string.skip : R.string.close);
		}

		@JavascriptInterface
		public String getGetStartedText() {
			return getResources().getString(R.string.get_started);
		}

		@JavascriptInterface
		public String getTourTitle(int index) {
			// The page index is zero-based while resource names start at 1, so index 0 looks up
			// tutorial_page1_title. An index with no such resource gives id 0, and getString then
			// throws Resources.NotFoundException.
			int id = getResources().getIdentifier(
					"tutorial_page" + (index + 1) + "_title", "string",
					getAppContext().getPackageName());
			return getResources().getString(id);
		}

		@JavascriptInterface
		public String getTourDescription(int index) {
			// Same numbering as getTourTitle, with the _description suffix.
			int id = getResources().getIdentifier(
					"tutorial_page" + (index + 1) + "_description", "string",
					getAppContext().getPackageName());
			return getResources().getString(id);
		}
	}

	public void finishTour(int index) {
		// Outside the tour activity only the dialog closes and the host activity stays.
		if (!isInTourActivity()) {
			dismiss();
		} else {
			// Pre-login is shown when it is enabled and available and the global SELF_ACTIVATION
			// flag is unset, which defaults to false; otherwise login starts directly.
			if (IrisUtils.isPreLoginEnabled() && IrisUtils.isPreLoginAvailable()
					&& !PreferenceUtil.getGlobalBoolean("SELF_ACTIVATION", false)) {
				startActivity(new Intent(getActivity(), PreLoginActivity.class));
			} else {
				SessionManager.getInstance().startLogin(getActivity());
			}
			dismiss();
			// Finishing the tour activity takes it off the stack, so back does not return to the
			// tutorial.
			getActivity().finish();
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		if (this.dismissListener != null)
			this.dismissListener.onDismiss(dialog);
	}

	private boolean isInTourActivity() {
		return getActivity() != null
				&& getActivity() instanceof IrisTourActivity;
	}
}
