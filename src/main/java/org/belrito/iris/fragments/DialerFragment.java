/*
 * Collects digits from the Dialpad into a text field and places the call when the call button is
 * pressed or the auto-dial argument is set. placeCall chooses the route: with sipType 0 it dials
 * through DialManager. Otherwise it hands the number to the current ICallController and pops this
 * screen off the back stack. The toolbar overrides tie the base class's toolbar to this fragment's
 * options menu and to the home button of HomeScreenActivity.
 */
package org.belrito.iris.fragments;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.belrito.android.common.calls.controller.ICallController;
import com.ikusicloud.SmartParrot.R;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.callbacks.CallingModuleManager;
import org.belrito.iris.core.DialManager;
import org.belrito.iris.customviews.Dialpad;

/**
 * Dial pad screen (drawer, landing page, deep links, and the keypad of the new call, transfer and
 * conference screens). Arguments: NUMBER_TO_DIAL prefills the digits, AUTO_DIAL dials them at once;
 * sip_type (1 new call, 2 transfer, 3 conference) and type (1 voice, 2 video, 3 add participant)
 * pass the number to the call in progress instead of dialing it.
 */
public class DialerFragment extends ToolbarFragment implements Dialpad.DialKeyListener, View.OnClickListener {

    public static final String TAG = DialerFragment.class.getSimpleName();

    private View rootView;
    private EditText digitsText;
    private int sipType;
    private int callMode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Tablets get no options menu from this fragment.
        setHasOptionsMenu(!getResources().getBoolean(R.bool.isTablet));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.dialer_fragment, null, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getToolbar();
        setHeader(getString(R.string.drawer_dialpad), null, null, null, null);

        digitsText = (EditText) rootView.findViewById(R.id.digitsText);
        ((Dialpad) rootView.findViewById(R.id.dialPad)).setOnDialKeyListener(this);
        rootView.findViewById(R.id.dialer_call).setOnClickListener(this);

        Bundle args = getArguments();
        if (args != null) {
            // sip_type defaults to 0, a plain dial, and type defaults to 1; without arguments both
            // fields stay 0, which also gives the plain dial route.
            sipType = args.getInt("sip_type", 0);
            callMode = args.getInt("type", 1);
            String number = args.getString("NUMBER_TO_DIAL");
            if (!TextUtils.isEmpty(number)) {
                digitsText.setText(number);
                if (args.getBoolean("AUTO_DIAL", false)) {
                    // The flag is removed before dialing so that arguments kept with the fragment
                    // do not dial again when the view is recreated, for example on return from the
                    // back stack.
                    args.remove("AUTO_DIAL");
                    placeCall();
                }
            }
        }
    }

    /**
     * 10 is the star key and 11 the hash key; other tones are the digit itself.
     */
    @Override
    public void onDialKey(int keyCode, int dialTone) {
        // Tone 10 gives "*", 11 gives "#", and 7 gives "7".
        String key = dialTone == 10 ? "*" : dialTone == 11 ? "#" : String.valueOf(dialTone);
        // Inserts at the cursor; with no cursor getSelectionStart is -1, so Math.max puts the key
        // at position 0.
        digitsText.getText().insert(Math.max(digitsText.getSelectionStart(), 0), key);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.dialer_call) {
            placeCall();
        }
    }

    private void placeCall() {
        String number = digitsText.getText().toString().trim();
        // An empty or blank field does nothing.
        if (TextUtils.isEmpty(number)) {
            return;
        }
        if (sipType == 0) {
            // sipType 0 dials the number directly and leaves this screen in place.
            DialManager.getInstance().dialNumber(getActivity(), number, 1);
            return;
        }
        ICallController callController = CallingModuleManager.getInstance().getCallController();
        if (callController != null) {
            // sip_type 1 with type 2 starts a video call, and sip_type 1 with type 1 starts a
            // voice call. type 3, or sip_type 2 or 3, passes the number to onNumberChosen as both
            // of its arguments.
            if (sipType == 1 && callMode != 3) {
                if (callMode == 2) {
                    callController.onNumberChosenNewVideoCall(getActivity(), number);
                } else {
                    callController.onNumberChosenNewVoiceCall(getActivity(), number);
                }
            } else {
                callController.onNumberChosen(getActivity(), number, number);
            }
        }
        // Runs for every non-zero sipType, even when there is no controller. It removes the back
        // stack entry named TAG and all entries above it, so the fragment must have been added
        // under that name for this to close it.
        getFragmentManager().popBackStack(TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /**
     * Clears the digits, used when the dial pad is shown again as the landing page.
     */
    public void resetDialer() {
        // digitsText is null until onViewCreated runs, so a call before then does nothing.
        if (digitsText != null) {
            digitsText.setText("");
        }
    }

    @Override
    protected void setupToolbar(Toolbar toolbar, BaseDialogFragment baseFragment, Toolbar.OnMenuItemClickListener listener) {
        baseFragment.inflateToolbarMenu(toolbar, R.menu.main_menu, listener);
        // Applies the same menu preparation as the options menu to the toolbar's menu.
        onPrepareOptionsMenu(toolbar.getMenu());
        baseFragment.setToolbarNavigation(toolbar, R.drawable.action_top_nav_close_icon, (View.OnClickListener) null);
    }

    @Override
    protected boolean handleMenuItem(MenuItem item) {
        // Toolbar item clicks go through the usual options-menu handling.
        return onOptionsItemSelected(item);
    }

    /**
     * The cast needs the host activity to be a HomeScreenActivity, or a ClassCastException is
     * thrown.
     */
    @Override
    protected void setNavigation(boolean isMenu, int icon, View.OnClickListener listener) {
        ((HomeScreenActivity) getActivity()).configureHomeButton(isMenu, listener, icon);
    }
}
