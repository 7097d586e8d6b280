/*
 * Runs an in-call control panel. It inflates a fixed shell layout, puts the subclass layout from
 * getLayoutId inside it, and routes clicks and key presses either to a CallControlListener as
 * actions (0 from the hide timer and back key, 1 from the camera swap button) or to a
 * CallIdListener as function ids. Call state arrives in the fragment arguments and is applied by
 * applyCallState. That method selects and enables grid buttons by index: 0 is mute, 1 is hold when
 * selected and merge when enabled, and 2 is speaker or audio route. A Handler-posted runnable
 * fires action 0 four seconds after the timer was last started. Clock text and quality level are
 * cached in fields, so values set before the views exist are applied in onViewCreated.
 */
package com.belrito.android.common.activity.call;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrito.android.common.activity.CallIdListener;
import com.belrito.android.common.activity.view.CallControlGridBase;
import com.belrito.android.common.activity.view.CallControlGridButton;
import com.belrito.android.helper.CallDrawables;
import com.belrito.android.log.AppLogger;
import com.ikusicloud.SmartParrot.R;

import java.util.List;

public abstract class CallControlFragment extends BaseFragment implements View.OnClickListener, View.OnKeyListener {
    private static final String TAG = AppLogger.buildUiTag(CallControlFragment.class);

    protected RelativeLayout swapCameraButton;

    protected boolean swapCameraShown;
    protected boolean hasMoreThanOneCamera;

    private boolean hasCallSecurity;

    protected CallControlListener listener;

    protected CallControlGridBase controlGrid;

    private View securitySpacer;

    private TextView clockView;

    private ImageView qualityIcon;

    private RelativeLayout controlContainer;

    /**
     * Starts at -1, which setCallQuality maps to a hidden icon. The last level is kept here so
     * onViewCreated can reapply it to the new view.
     */
    private int qualityLevel = -1;

    /**
     * Cached so setClockTime can be called before clockView exists.
     */
    private String clockTime;

    private CallIdListener menuListener;

    /**
     * Defaults to false, so no hide is posted until setHideTimer(true) is called.
     */
    private boolean hideTimerEnabled;

    /**
     * toggleEnabled, buttonEnabled and iconId hold the last state given to button 2, so
     * applyCallState can redraw that button without new input.
     */
    private boolean toggleEnabled = true;

    private boolean buttonEnabled = true;

    private int iconId = R.drawable.call_btn_speaker;

    /**
     * Created with no looper argument, so it binds to the looper of the thread that constructs the
     * fragment, and hideRunnable runs on that thread.
     */
    private Handler handler = new Handler();
    /**
     * Auto-hide reports the same action 0 that the back and escape keys send in onKey.
     */
    private Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            if (listener != null) {
                listener.onAction(0);
            }
        }
    };

    public interface CallControlListener {
        void onViewClicked(View view);

        void onAction(int action);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.call_control_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated without a parent, so its root layout_* attributes are not turned into layout
        // params; addView then gives it default ones.
        View contentFrame = inflater.inflate(getLayoutId(), null, false);

        controlContainer = (RelativeLayout) view.findViewById(R.id.control_container);
        // Clears anything the shell layout put in the container, so the subclass layout becomes
        // its only child.
        controlContainer.removeAllViews();
        controlContainer.addView(contentFrame);

        // Looked up after the content frame is added, so the grid and the swap button may come
        // from the subclass layout.
        controlGrid = (CallControlGridBase) view.findViewById(R.id.callControlGrid);
        controlGrid.setOnClickListener(this);

        swapCameraButton = (RelativeLayout) view.findViewById(R.id.btn_swap_camera);
        swapCameraButton.setBackground(CallDrawables.getRoundedButtonDrawable(getContext()));
        swapCameraButton.setOnClickListener(this);

        // Without arguments, both flags fall back to false, so camera swap is never shown and the
        // security spacer is hidden.
        Bundle arg = getArguments();
        if (arg != null) {
            hasMoreThanOneCamera = getArguments().getBoolean("EXTRA_HAS_MORE_THAN_ONE_CAMERA");
            hasCallSecurity = getArguments().getBoolean("EXTRA_HAS_CALL_SECURITY");
        }

        else {
            hasMoreThanOneCamera = false;
            hasCallSecurity = false;
        }

        securitySpacer = view.findViewById(R.id.securitySpacer);
        // Must run after hasCallSecurity is read, because the spacer visibility is taken from that
        // flag.
        updateSecuritySpacer();

        // Only posts a hide if setHideTimer(true) was called before the view was created.
        startHideTimer();

        view.setOnKeyListener(this);

        clockView = (TextView) view.findViewById(R.id.call_clock);
        clockView.setText(clockTime);

        qualityIcon = (ImageView) view.findViewById(R.id.call_quality);
        // Reapplies the cached level, so a level set before the view existed still sets the icon
        // and its description.
        setCallQuality(qualityLevel);
    }

    /**
     * Requires onViewCreated to have run, because it uses controlGrid. With no arguments nothing
     * changes. Example: hasBluetooth=true, isBluetooth=false, isSpeakerOn=true gives speaker not
     * selected and the speaker icon; with hasBluetooth=false the icon is always the speaker and
     * selection follows isSpeakerOn.
     */
    public void applyCallState() {
        Bundle args = getArguments();
        if (args != null) {
            boolean isSpeakerOn = args.getBoolean("isSpeakerOn");

            boolean hasBluetooth = args.getBoolean("hasBluetooth");

            // While Bluetooth is present the speaker button is never shown as selected; the icon
            // alone shows the route.
            setSpeakerOn(hasBluetooth ? false : isSpeakerOn);

            boolean isBluetooth = args.getBoolean("isBluetooth");

            if (hasBluetooth) {
                if (isBluetooth) {
                    iconId = R.drawable.call_btn_bluetooth;
                }

                else {
                    iconId = (isSpeakerOn ? R.drawable.call_btn_speaker : R.drawable.call_btn_handset);
                }
            }

            else {
                iconId = R.drawable.call_btn_speaker;
            }

            // Reuses the enabled and toggle state from the last setButtonState call. Passing -1
            // for the title and description leaves those unset here.
            controlGrid.setButtonEnabled(2, buttonEnabled);
            controlGrid.updateButton(2, iconId, -1, -1, toggleEnabled);

            boolean isTestCall = args.getBoolean("isTestCall");
            boolean isEarlyMedia = args.getBoolean("isEarlyMEdia");

            // In early media, mute and hold are cleared and disabled, and merge, camera swap and
            // transfer-talk-first are switched off, regardless of the other flags.
            if (isEarlyMedia) {
                setMuted(false);
                setHold(false);
                setTransferTalkFirst2(false);
                setMergeEnabled(false);
                setMuteEnabled(false);
                setSwapCameraEnabled(false);
                setHoldEnabled(false);
            }

            else {
                boolean isMuted = args.getBoolean("isMuted");
                setMuted(isMuted);

                boolean hasTransferTalkFirst = args.getBoolean("hasTransferTalkFirst");
                setTransferTalkFirst2(hasTransferTalkFirst);

                boolean isOnHold = args.getBoolean("isOnHold");
                setHold(isOnHold);
                // Local hold disables mute, speaker and camera swap.
                setMuteEnabled(!isOnHold);
                setSpeakerEnabled(!isOnHold);
                setSwapCameraEnabled(!isOnHold);

                // For a test call only merge is disabled; the hold button's enabled state is left
                // as it was.
                if (isTestCall) {
                    setMergeEnabled(false);
                }

                else {
                    boolean isRemoteHold = args.getBoolean("isRemoteHold");
                    setMergeEnabled(!isRemoteHold);

                    // Hold is enabled only when neither side has put the call on hold.
                    setHoldEnabled(!isOnHold && !isRemoteHold);
                }
            }

            // Reattaches this fragment as key listener after the enable changes above.
            controlGrid.setKeyListenerForEachVisibleButton(this);
        }
    }

    /**
     * Stores the values first so a later applyCallState redraws button 2 the same way. Needs
     * controlGrid, so it must come after onViewCreated.
     */
    public void setButtonState(int iconId, boolean isToggleButton, boolean enabled, int titleId, int descriptionId) {

        this.iconId = iconId;
        toggleEnabled = isToggleButton;
        buttonEnabled = enabled;

        controlGrid.setButtonEnabled(2, enabled);
        controlGrid.updateButton(2, iconId, titleId, descriptionId, isToggleButton);
    }

    protected void updateClock() {
        if (clockView != null) {
            clockView.setText(clockTime);
        }
    }

    @Override
    public void onDetach() {
        // Removes any pending hide so hideRunnable cannot fire after the fragment leaves its
        // activity.
        cancelHideTimer();
        super.onDetach();
    }

    @Override
    public void onClick(View v) {
        if (v == swapCameraButton) {
            startHideTimer();

            if (listener != null) {
                listener.onAction(1);
            }
        }

        else if (v instanceof CallControlGridButton) {

            int id = ((CallControlGridButton) v).getFunction();

            // Functions 0 and 1 restart the four-second hide, 2 and 13 cancel it, and any other id
            // leaves the timer as it is. Every id is then passed to menuListener.
            switch (id) {
                case 0:
                case 1:
                    startHideTimer();
                    break;

                case 2:
                case 13:
                    cancelHideTimer();
                    break;
            }

            if (menuListener != null) {
                menuListener.onCallIdSelected(id);
            }
        }

        else {
            // Other views count only when their tag is an Integer. Tag 14 also stops the
            // auto-hide.
            Object tag = v.getTag();
            if (tag != null && tag instanceof Integer) {
                int id = (Integer) tag;

                if (id == 14) {
                    cancelHideTimer();
                }

                if (menuListener != null) {
                    menuListener.onCallIdSelected(id);
                }
            }
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        boolean rc = false;

        // Any key event cancels the pending hide, including keys this method does not consume, and
        // the timer is not restarted here.
        cancelHideTimer();

        // Only the release of Back or Escape is consumed; ACTION_DOWN returns false and passes on.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE) {
                rc = true;

                if (listener != null) {
                    listener.onAction(0);
                }
            }
        }

        return rc;
    }

    /**
     * Uses getString, so the fragment must be attached. Example: level 1 shows call_quality_2,
     * visible, with the base description plus a space and the medium text; level -1 or any value
     * outside 0–2 hides the icon and keeps only the base text.
     */
    public void setCallQuality(int level) {
        qualityLevel = level;

        String description = getString(R.string.accessibility_callquality);
        int visibility;
        int resId = -1;

        switch (level) {
            case 0:
                resId = R.drawable.call_quality_1;
                visibility = View.VISIBLE;
                description += (" " + getString(R.string.accessibility_callquality_low));
                break;

            case 1:
                resId = R.drawable.call_quality_2;
                visibility = View.VISIBLE;
                description += (" " + getString(R.string.accessibility_callquality_med));
                break;

            case 2:
                resId = R.drawable.call_quality_3;
                visibility = View.VISIBLE;
                description += (" " + getString(R.string.accessibility_callquality_hi));
                break;

            default:
                visibility = View.GONE;
                break;
        }

        updateQualityIcon(resId, visibility, description);
    }

    /**
     * The value is cached first, so a call before the view exists is applied later in
     * onViewCreated.
     */
    public void setClockTime(String timeStr) {
        clockTime = timeStr;

        updateClock();
    }

    /**
     * startHideTimer cancels any pending hide first, so passing false also stops a running
     * countdown.
     */
    public void setHideTimer(boolean enabled) {
        hideTimerEnabled = enabled;

        startHideTimer();
    }

    /**
     * hasMoreThanOneCamera is read in onViewCreated, so a call made before that always stores
     * false.
     */
    public void setSwapCameraShown(boolean shown) {
        swapCameraShown = (shown && hasMoreThanOneCamera);

        updateSwapCamera();
    }

    public void setListener(CallControlListener listener) {
        this.listener = listener;
    }

    public void setMenuListener(CallIdListener listener) {
        menuListener = listener;
    }

    /**
     * Index 1 is selected for hold here, while setMergeEnabled toggles the enabled state of the
     * same index.
     */
    public void setHold(boolean state) {
        controlGrid.setButtonSelected(1, state);
    }

    public void setMergeEnabled(boolean state) {
        controlGrid.setButtonEnabled(1, state);
    }

    public void setMuted(boolean state) {
        controlGrid.setButtonSelected(0, state);
    }

    public void setMuteEnabled(boolean state) {
        controlGrid.setButtonEnabled(0, state);
    }

    public void setSpeakerOn(boolean state) {
        controlGrid.setButtonSelected(2, state);
    }

    public void setSpeakerEnabled(boolean state) {
        controlGrid.setButtonEnabled(2, state);
    }

    public void setSwapCameraEnabled(boolean enabled) {
        setViewEnabled(swapCameraButton, enabled);
    }

    /**
     * Does nothing before the view exists. For -1 the previous image is left in place, but the
     * icon is hidden.
     */
    private void updateQualityIcon(int resId, int visibility, String description) {
        if (qualityIcon == null) {
            return;
        }

        if (resId != -1) {
            qualityIcon.setImageResource(resId);
        }

        qualityIcon.setVisibility(visibility);
        qualityIcon.setContentDescription(description);
    }

    /**
     * Only the hold control is affected, through the subclass's setHoldEnabled.
     */
    public void setControlsEnabled(boolean enabled) {
        setHoldEnabled(enabled);
    }

    public abstract void setLayoutMode(int mode);

    public abstract void setVideoMode(boolean selfVideo);

    public abstract void setMuteMode(boolean muted);

    public abstract void hideControls();

    protected abstract void setHoldEnabled(boolean enabled);

    protected abstract void updateSwapCamera();

    protected abstract void setTransferTalkFirst2(boolean talkFirstEnabled);

    @Override
    protected View getDefaultFocusView() {
        return null;
    }

    protected abstract int getLayoutId();

    /**
     * Cancels first, so at most one hide is ever pending. Nothing is posted without an activity or
     * while any spoken-feedback accessibility service is enabled.
     */
    private void startHideTimer() {
        cancelHideTimer();

        if (getActivity() != null) {
            AccessibilityManager mgr = (AccessibilityManager) getActivity().getSystemService(
                    Context.ACCESSIBILITY_SERVICE);

            List<AccessibilityServiceInfo> spokenEnabled = mgr
                    .getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_SPOKEN);

            // Controls are not auto-hidden while a spoken-feedback service is running
            if (hideTimerEnabled && spokenEnabled.isEmpty()) {
                handler.postDelayed(hideRunnable, 4000L);
            }
        }
    }

    private void cancelHideTimer() {
        handler.removeCallbacks(hideRunnable);
    }

    /**
     * Needs securitySpacer and hasCallSecurity, which onViewCreated sets in that order.
     */
    private void updateSecuritySpacer() {
        securitySpacer.setVisibility(hasCallSecurity ? View.VISIBLE : View.GONE);
    }

    /**
     * Besides the enabled and focusable state, this reattaches this fragment as click and key
     * listener. Direct children get the same enabled and focusable state and a key listener, but
     * no click listener. A null view is ignored.
     */
    private void setViewEnabled(View view, boolean enabled) {
        if (view != null) {
            view.setEnabled(enabled);
            view.setFocusable(enabled);
            view.setOnClickListener(this);
            view.setOnKeyListener(this);

            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;

                for (int i = 0; i < group.getChildCount(); i++) {
                    View v = group.getChildAt(i);

                    if (enabled != v.isEnabled()) {
                        v.setEnabled(enabled);
                    }

                    if (enabled != v.isFocusable()) {
                        v.setFocusable(enabled);
                    }

                    v.setOnKeyListener(this);
                }
            }
        }
    }
}
