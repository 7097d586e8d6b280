package com.belrito.android.common.activity.call;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import com.belrito.android.common.activity.MenuItem2;
import com.belrito.android.common.activity.OverflowMenuAdapter;
import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.helper.AppUtils;
import com.ikusicloud.SmartParrot.R;

import java.util.ArrayList;
import java.util.List;

/**
 * DialogFragment for displaying audio source menu list
 * 
 */
public class AudioSourceMenuFragment extends DialogFragment {
	
	/**
	 * Filled in onCreateView, then used in onViewCreated.
	 */
	private ListView listView;
	private boolean topAligned;
	private int yOffset;
	/**
	 * Set only through newInstance; it is not kept in arguments, so a fragment recreated by the
	 * system has a null listener and the item click handler then notifies nobody.
	 */
	private Listener listener = null;

/**
 * Interface definition for a listener to be notified of closing
 * the menu and command selection
 * 
 *
 */
	public interface Listener {
	
		/**
		 * Called when a command is selected from the menu.
		 * Also called when the menu is dismissed.
		 * @param cmdId the command id: 3 when the menu is dismissed, otherwise the command id of the selected menu entry
		 */
		void onCommandSelected(int cmdId);
	}

	/**
	 * Returns a new AudioSourceMenuFragment notifying the given listener.
	 */
	public static AudioSourceMenuFragment newInstance(Listener listener) {
		
		AudioSourceMenuFragment fragment = new AudioSourceMenuFragment();
		fragment.setListener(listener);
		return fragment;
	}

	private void setListener(Listener listener) {
		
		this.listener = listener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setStyle(STYLE_NO_FRAME, R.style.Panel_PopupMenu_Dark);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Must run before the view is inflated and attached to the dialog window, or
		// requestFeature throws.
		this.getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		this.getDialog().setCanceledOnTouchOutside(true);

		// Get params passed in
		Bundle args = getArguments();
		if (args != null) {
			// Read from optional arguments; with none, the menu sits at the bottom with no offset.
			topAligned = args.getBoolean("LOC_TOP", false);
			yOffset = args.getInt("LOC_OFFSET");
		}
		View view = inflater.inflate(R.layout.menu_popup_dialog, container);
		listView = (ListView) view.findViewById(android.R.id.list);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		FragmentActivity activity = getActivity();
		List<MenuItem2> items = new ArrayList<MenuItem2>();
		
		final Call call = CallController.getInstance().getCurrentCall();
		// With no current call the list is empty and only an outside tap can close the menu.
		if (call != null) {
			// The second argument (0, 1, 2) is passed to MenuItem2 next to each audio source id.
			items.add(new MenuItem2(getString(R.string.btn_call_phone_speaker_value), 
					0, true, 
					R.id.call_control_audio_source_speaker));
			items.add(new MenuItem2(getString(R.string.btn_call_handset), 
					1, true, 
					R.id.call_control_audio_source_handset));
			items.add(new MenuItem2(getString(R.string.btn_call_bluetooth), 
					2, true, 
					R.id.call_control_audio_source_bluetooth));
		}
		final OverflowMenuAdapter adapter = new OverflowMenuAdapter(activity, items, true);
		listView.setDividerHeight(0);
		
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,	long id) {
				// The command sent is the view id of the entry, not its position.
				int command = adapter.getEntry(position).getCommand();
				if (listener != null) {
					listener.onCommandSelected(command);
				}
			}
		});
		adapter.notifyDataSetChanged();

		super.onViewCreated(view, savedInstanceState);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		updateWindow();
	}

	private void updateWindow() {
		Window window = getDialog().getWindow();
		WindowManager.LayoutParams layoutParams = window.getAttributes();
		// Zero keeps the screen behind the popup undimmed.
		layoutParams.dimAmount = 0;

		// Measure the decor view; the popup width itself is fixed at 250dp
		getDialog().getWindow().getDecorView().measure(
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		layoutParams.width = AppUtils.dpToPx(getActivity(), 250.0);
		layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

		if (topAligned) {
			window.setGravity(Gravity.END | Gravity.TOP);
		} else {
			window.setGravity(Gravity.END | Gravity.BOTTOM);
		}
		// With END gravity, y is measured from the top or bottom edge chosen above.
		layoutParams.y = yOffset;
		
		window.setAttributes(layoutParams);
	}

	/**
	 * Notifies the listener with the cancel command (3) when the dialog is dismissed.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		if (listener != null) {
			// 3 is sent on every dismissal, also after a command was picked, so listeners see two
			// calls for one selection.
			listener.onCommandSelected(3);
		}
	}

	
}
