package org.belrito.iris.fragments;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.belrito.android.log.AppLogger;
import com.ikusicloud.SmartParrot.R;

import org.belrito.iris.callbacks.CallingModuleManager;
import org.belrito.iris.customviews.Dialpad;
import org.belrito.iris.util.Branding;

/**
 * The {@link DialPadDialogFragment} class extends {@link DialogFragment} and
 * implements the {@link Dialpad.DialKeyListener} interface to define this
 * {@link DialPadDialogFragment} to be the key listener to the {@link Dialpad}
 * buttons.
 * <p/>
 * This class plays the proper tone for each pressed dial pad key and sends
 * the key as DTMF by using {@link CallingModuleManager}’s
 * {@code sendDtmf()} method.
 */
public class DialPadDialogFragment extends DialogFragment implements Dialpad.DialKeyListener {
	/**
	 * The dial pad custom view.
	 */
	private Dialpad dialPad;
	/**
	 * The digits display in dial pad.
	 */
	private EditText digitsText;
	/**
	 * Create tone generator to play dial pad tones.
	 */
	private ToneGenerator toneGenerator;
	/**
	 * The root layout of this dialer pad.
	 */
	private FrameLayout rootLayout;
	/**
	 * Dial pad resource view.
	 */
	private View dialpadView;

	/**
	 * Only logs the launch; all view setup happens in onCreateView and onViewCreated.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppLogger.logDebug("DialPadDialogFragment", "Launching DialPadDialogFragment");
	}


	/**
	 * The inflated dial pad is wrapped in a plain FrameLayout so recreateDialpad can later empty
	 * that container and add a fresh layout without replacing the fragment's root view.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Creating the layout which is having the dialpad.
		rootLayout = new FrameLayout(getActivity());

		// Inflating the root dialpad container.
		dialpadView = inflater.inflate(R.layout.dialpad_dialog_layout, null, false);

		// As this dialog is with custom view , so this is no need to have any
		// title bar for this dialog , so hide the title bar.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		// The title feature is requested on the dialog window before this view is returned,
		// because a window feature can only be requested before its content is set.
		rootLayout.addView(dialpadView);

		// Set the input mode for activity.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
		return rootLayout;
	}

	/**
	 * Called immediately after onCreateView(LayoutInflater, ViewGroup, Bundle)
	 * has returned, but before any saved state has been restored in to the
	 * view. This method that will occur after the dialog has been created
	 * {@link #onCreate}, but before {@link #onStart}.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Also called by recreateDialpad with a null savedInstanceState, so every call rebinds the
		// fields and creates a new ToneGenerator for the freshly inflated layout.
		super.onViewCreated(view, savedInstanceState);

		// Initialize the objects for the layout.
		dialPad = (Dialpad) view.findViewById(R.id.dialPad);
		digitsText = (EditText) view.findViewById(R.id.digitsText);
		digitsText.setBackgroundColor(Branding.resolveColor(getContext(), R.color.PrimaryBackground));
		// Initialize the ToneGenerator with STREAM_DTMF.
		if (toneGenerator != null) {
			toneGenerator.release();
		}
		toneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, 50);

		// Set the key listener for the dial pad buttons.
		dialPad.setOnDialKeyListener(this);
		digitsText.setBackgroundColor(Branding.resolveColor(getContext(), R.color.PrimaryBackground));
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
	}

	/**
	 * Key codes map to text as follows: dialTone 10 becomes "*", 11 becomes "#", and any other
	 * value is inserted as its decimal digits (5 becomes "5"). The text is inserted at the current
	 * cursor position.
	 */
	@Override
	public void onDialKey(int keyCode, int dialTone) {
		AppLogger.logDebug("DialPadDialogFragment", "onTrigger : " + String.valueOf(dialTone));
		// When the digits view is not bound yet, no DTMF is sent, but the tone below is still
		// played.
		if (digitsText != null) {
			// Enter the dial tone key in the central text view.
			final int digitsCursor = digitsText.getSelectionStart();
			if (dialTone == 10) {
				digitsText.getText().insert(digitsCursor, "*");
			} else if (dialTone == 11) {
				digitsText.getText().insert(digitsCursor, "#");
			} else {
				digitsText.getText().insert(digitsCursor, String.valueOf(dialTone));
			}
			// Getting the character just inserted in dial pad text view.
			final String digits = digitsText.getText().toString();
			// The character sent is the one just inserted at the cursor. The text cannot be empty
			// here because a character was inserted just above.
			final char lastchar = digits.charAt(digitsCursor);

			// Send the Dtmf .
			CallingModuleManager.getInstance().sendDtmf(lastchar);
		}

		// Play the Dtmf tone.
		playTone(dialTone);

	}

	/**
	 * Play the appropriate tone for the corresponding dialer pad button.
	 *
	 * @param tone the integer type value to play the corresponding tone of the
	 *             pressed button of the dialer pad.
	 */
	private void playTone(int tone) {
		// Each key press plays its tone for 128 ms.
		toneGenerator.startTone(tone, 128);
	}

	/**
	 * Undoes the SOFT_INPUT_ADJUST_NOTHING mode set in onCreateView.
	 */
	@Override
	public void onDestroy() {
		// Let the activity window resize itself for the soft keyboard again.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		if (toneGenerator != null) {
			toneGenerator.release();
			toneGenerator = null;
		}
		super.onDestroy();
	}

	/**
	 * Method to recreate the dialpad from the inflater and root view container.
	 *
	 * @param inflater the inflater to inflate the resource.
	 * @param rootView the root view container to load the inflated resource
	 *                 into,
	 */
	public void recreateDialpad(LayoutInflater inflater, View rootView) {
		// The rootView must be a ViewGroup. All of its children are removed before the new layout
		// is added, so the old dial pad and the digits typed into it are discarded.
		if (rootView != null) {
			AppLogger.logDebug("DialPadDialogFragment", "recreate dial-pad view");
			((ViewGroup) rootView).removeAllViews();
			final View dialpad = inflater.inflate(R.layout.dialpad_dialog_layout, null);
			if (dialpad != null) {
				((ViewGroup) rootView).addView(dialpad);
				onViewCreated(dialpad, null);
			}
		}
	}

	/**
	 * Reinflating the layout lets the resources for the new configuration, such as orientation,
	 * take effect. getView() is the FrameLayout built in onCreateView.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		AppLogger.logDebug("DialPadDialogFragment", "on configuration changed");
		//Refreshing the dialer pad.
		final LayoutInflater inflater = LayoutInflater.from(getActivity());
		recreateDialpad(inflater, (ViewGroup) getView());
	}

}
