/*
 * Shows an overflow menu of in-call functions as a frameless popup dialog, anchored to the top or
 * bottom right of the window. onViewCreated takes the current call from CallController and picks
 * an ordered function map by tablet mode, video and the voice-control argument. It turns each
 * command into a MenuItem2 with a title, an enabled flag worked out from call state, and a video
 * or audio id. For calls that are not conferences, call park (15) and transfer to mobile (16) are
 * added when configuration allows. A row click forwards its command to the CallIdListener, and
 * every dismissal sends 100. On resume and on configuration change, applyWindowLayout sizes the
 * list to its rows and positions the window.
 */
package com.belrito.android.common.activity.call;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.belrito.android.common.activity.CallIdListener;
import com.belrito.android.common.activity.MenuItem2;
import com.belrito.android.common.activity.OverflowMenuAdapter;
import com.belrito.android.common.callfunctions.CallFunctionManager;
import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.helper.AppUtils;
import com.ikusicloud.SmartParrot.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

public class CallMenuFragment extends DialogFragment {
    /**
     * topLocation and yOffset come from the LOC_TOP and LOC_OFFSET arguments and pick the window's
     * vertical anchor and its offset from that edge.
     */
    private boolean topLocation;
    private int yOffset;
    ListView callList;
    private boolean voiceControl;

    private CallIdListener listener = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.Panel_PopupMenu_Dark);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The title feature is removed here, before the fragment's view becomes the dialog
        // content.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(true);

        // Without arguments the fields keep their defaults: bottom anchor, zero offset, no voice
        // control.
        Bundle args = getArguments();
        if (args != null) {
            topLocation = args.getBoolean("LOC_TOP", false);
            yOffset = args.getInt("LOC_OFFSET");
            voiceControl = args.getBoolean("SHOW_VOICE_CONTROL", false);
        }

        View view = inflater.inflate(R.layout.menu_popup_dialog, container);
        callList = (ListView) view.findViewById(android.R.id.list);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        final CallController callControllerBusinessLogic = CallController.getInstance();

        List<MenuItem2> menuItemList = new ArrayList<MenuItem2>();
        Call call = callControllerBusinessLogic.getCurrentCall();

        // With no current call the list gets no adapter, so sizeListToContent returns early and
        // the popup stays empty.
        if (call != null) {
            boolean isTestCall = call.isTestCall();
            boolean isVideo = call.isVideo();

            TreeMap<Integer, Integer> overflowList;

            // On tablets, video calls and sessions without voice control use the tablet list, and
            // only voice calls with voice control use the voice list. On phones only the video
            // flag decides.
            if (callControllerBusinessLogic.isTabletSpecific()) {
                if (call.isVideo() || !voiceControl) {
                    overflowList = CallFunctionManager.getInstance()
                            .getTabletFunctionsOverflow();
                }

                else {
                    overflowList = CallFunctionManager.getInstance().getVoiceFunctionsOverflow();
                }
            }

            else {
                if (call.isVideo()) {
                    overflowList = CallFunctionManager.getInstance()
                            .getVideoFunctionsOverflow();
                }

                else {
                    overflowList = CallFunctionManager.getInstance().getVoiceFunctionsOverflow();
                }

            }

            // A TreeMap iterates in ascending key order, so the keys fix the menu order and the
            // values are the commands.
            Iterator<Entry<Integer, Integer>> it = overflowList.entrySet().iterator();

            while (it.hasNext()) {
                Map.Entry<Integer, Integer> pairs = (Entry<Integer, Integer>) it.next();
                // Base rule: accepted and not on hold. Some cases narrow it with &&, and others
                // replace it outright.
                boolean isEnabled = !call.isOnHold() && call.isAccepted();
                int titleId = -1;
                int drawableId = -1;

                Integer command = pairs.getValue();

                switch (command) {

                    case 0:
                        titleId = R.string.btn_call_mute_value;

                        if (isVideo) {
                            drawableId = R.id.video_call_control_mute;
                        } else {
                            drawableId = R.id.audio_call_control_mute;
                        }

                        break;

                    case 1:
                        titleId = R.string.btn_call_hold_value;
                        // Hold is never enabled for a test call.
                        isEnabled = isEnabled && !isTestCall;

                        if (isVideo) {
                            drawableId = R.id.video_call_control_hold;
                        } else {
                            drawableId = R.id.audio_call_control_hold;
                        }
                        break;

                    case 2:
                        titleId = R.string.btn_call_speaker_value;

                        if (isVideo) {
                            drawableId = R.id.video_call_control_speaker;
                        } else {
                            drawableId = R.id.audio_call_control_speaker;
                        }
                        break;

                    case 3:
                        titleId = R.string.btn_call_add_video;

                        // For a test call only a configuration flag decides. Otherwise the item is
                        // disabled only for an outgoing call to the user's own conference room
                        // number while UVS video is off; example: outgoing, dialed number equals
                        // the room number, UVS off gives false.
                        if (isTestCall) {
                            isEnabled = isEnabled && callControllerBusinessLogic.getUCConfiguration().isTestCallsAddRemoveVideoEnabled();
                        } else {
                            final String roomNumber = callControllerBusinessLogic.getMyRoomInfoData().getConferenceNumber();
                            isEnabled = isEnabled && (!call.isOutgoing()
                                    || !call.getOriginalDialedNumber().equals(roomNumber)
                                    || callControllerBusinessLogic.isUvsVideoEnabled());
                        }

                        if (isVideo) {
                            drawableId = R.id.video_call_control_addvideo;
                        } else {
                            drawableId = R.id.audio_call_control_addvideo;
                        }
                        break;

                    case 4:
                        titleId = R.string.btn_call_keypad_value;

                        if (isVideo) {
                            drawableId = R.id.video_call_control_dialpad;
                        } else {
                            drawableId = R.id.audio_call_control_dialpad;
                        }
                        // Replaces the base rule, so the keypad is also enabled during early
                        // media.
                        isEnabled = !call.isOnHold() && call.isAcceptedOrEarlyMedia();
                        break;

                    case 5:
                        // continue skips the add at the end of the loop, so no New Call row
                        // appears during transfer-talk-first or while background calls exist.
                        if (!call.isTransferTalkFirst() && !callControllerBusinessLogic.hasBackgroundCalls()) {

                            titleId = R.string.new_call;

                            isEnabled = call.isAccepted() && !isTestCall;

                            if (isVideo) {
                                drawableId = R.id.video_call_control_newcall;
                            } else {
                                drawableId = R.id.audio_call_control_newcall;
                            }
                        } else {
                            continue;
                        }
                        break;

                    case 6:
                        // The swap row appears only when background calls exist, and it is
                        // disabled for FAC and test calls.
                        if (callControllerBusinessLogic.hasBackgroundCalls()) {
                            titleId = R.string.btn_call_swap_value;

                            isEnabled = call.isAccepted() && !isTestCall && !call.isFAC();

                            if (isVideo) {
                                drawableId = R.id.video_call_control_swapcall;
                            } else {
                                drawableId = R.id.audio_call_control_swapcall;
                            }
                        }

                        else {
                            continue;
                        }
                        break;

                    case 7:
                        titleId = R.string.btn_call_merge_value;

                        // Replaces the base rule: local hold does not disable merge, but remote
                        // hold does.
                        isEnabled = call.isAccepted() && !call.isRemoteHold();

                        if (isVideo) {
                            drawableId = R.id.video_call_control_merge;
                        } else {
                            drawableId = R.id.audio_call_control_merge;
                        }
                        break;

                    case 8:
                        titleId = R.string.btn_call_add_participant;

                        if (isVideo) {
                            drawableId = R.id.video_call_control_add_participant;
                        } else {
                            drawableId = R.id.audio_call_control_add_participant;
                        }
                        break;

                    case 9:
                        titleId = R.string.transfer;

                        isEnabled = call.isAccepted() && !call.isRemoteHold() && !isTestCall;

                        if (isVideo) {
                            drawableId = R.id.video_call_control_transfer;
                        } else {
                            drawableId = R.id.audio_call_control_transfer;
                        }
                        break;

                    case 10:
                        titleId = R.string.conference;

                        isEnabled = call.isAccepted() && !call.isRemoteHold() && !isTestCall;

                        if (isVideo) {
                            drawableId = R.id.video_call_control_conference;
                        } else {
                            drawableId = R.id.audio_call_control_conference;
                        }
                        break;

                    case 11:
                        titleId = R.string.btn_manage_conference_value;

                        // Manage conference needs only an accepted call and ignores hold.
                        isEnabled = call.isAccepted();

                        if (isVideo) {
                            drawableId = R.id.video_call_control_participants;
                        } else {
                            drawableId = R.id.audio_call_control_participants;
                        }
                        break;

                    case 12:
                        titleId = R.string.video_menu_title_voiceonly;

                        // For non-test calls, voice-only keeps the base rule.
                        if (isTestCall) {
                            isEnabled = isEnabled && callControllerBusinessLogic.getUCConfiguration().isTestCallsAddRemoveVideoEnabled();
                        }

                        if (isVideo) {
                            drawableId = R.id.video_call_control_voiceonly;
                        } else {
                            drawableId = R.id.audio_call_control_voiceonly;
                        }
                        break;
                }

                menuItemList.add(new MenuItem2(getString(titleId), command, isEnabled, drawableId));
            }

            // Commands 15 and 16 are added after the mapped items, so they always come last. Park
            // also requires no background calls and a call that is not FAC.
            if (!call.isConference()) {
                boolean isEnabled = !call.isOnHold() && call.isAccepted();
                if (callControllerBusinessLogic.isCallParkEnabled()) {
                    MenuItem2 item = new MenuItem2(getString(R.string.btn_call_park_call_value),
                            15,
                            !callControllerBusinessLogic.hasBackgroundCalls()
                                    && !call.isFAC()
                                    && isEnabled
                                    && !isTestCall,
                            isVideo ?
                                    R.id.video_call_control_park_call
                                    :
                                    R.id.audio_call_control_park_call);
                    menuItemList.add(item);
                }
                if (callControllerBusinessLogic.getUCConfiguration().isCircuitSwitchEnabled()) {
                    MenuItem2 item = new MenuItem2(getString(R.string.text_transfer_to_mobile),
                            16,
                            isEnabled && !isTestCall,
                            isVideo ?
                                    R.id.video_call_control_circuit_switch
                                    :
                                    R.id.audio_call_control_circuit_switch);
                    menuItemList.add(item);
                }
            }

            final OverflowMenuAdapter adapter = new OverflowMenuAdapter(getActivity(), menuItemList, true);

            // With zero divider height, sizeListToContent adds nothing for dividers.
            callList.setDividerHeight(0);

            callList.setAdapter(adapter);

            callList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The click sends the command, not the row position, because skipped commands
                    // leave gaps between positions and command numbers.
                    final int command = adapter.getEntry(position).getCommand();

                    if (listener != null) {
                        listener.onCallIdSelected(command);
                    }
                }
            });

            adapter.notifyDataSetChanged();
        }

        // The superclass is called only after the list is populated.
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        applyWindowLayout();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        applyWindowLayout();
    }

    /**
     * Removes the background dim and fixes the width at 250 dp converted to pixels. With TOP
     * gravity, layout.y is measured down from the top edge; with BOTTOM, up from the bottom edge.
     */
    private void applyWindowLayout() {
        final Dialog dialog = getDialog();
        if (dialog != null) {

            final Window window = dialog.getWindow();

            // Runs before the attributes are set, so the wrap-content height is based on the list
            // height fixed here.
            sizeListToContent(callList);

            final WindowManager.LayoutParams layout = window.getAttributes();
            layout.dimAmount = 0;

            window.getDecorView().measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            final int width = AppUtils.dpToPx(getActivity(), 250);

            layout.width = width;
            layout.height = ViewGroup.LayoutParams.WRAP_CONTENT;

            if (topLocation) {
                window.setGravity(Gravity.TOP | Gravity.RIGHT);
            } else {
                window.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
            }

            layout.y = yOffset;
            window.setAttributes(layout);
        }
    }

    /**
     * Sums the measured heights of the rows plus the dividers between them. On a phone in
     * landscape only the first five rows count; example: 7 rows of 48 px with divider 0 give a
     * height of 240 px, and the rest scroll.
     */
    private void sizeListToContent(ListView lv) {

        ListAdapter la = lv.getAdapter();
        if (la == null) {
            return;
        }

        final CallController callControllerBusinessLogic = CallController.getInstance();
        int count = la.getCount();
        if (!callControllerBusinessLogic.isTabletSpecific() &&
                getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE &&
                count > 5) {
            count = 5;
        }

        int height = (count - 1) * lv.getDividerHeight();

        for (int i = 0; i < count; ++i) {

            int unbounded = View.MeasureSpec.makeMeasureSpec(0,
                    View.MeasureSpec.UNSPECIFIED);

            // Each row is built fresh with no convertView. It is given explicit params because a
            // view built without a parent has none before measure.
            View lvi = la.getView(i, null, lv);

            lvi.setLayoutParams(new ViewGroup.LayoutParams(0, 0));

            lvi.measure(unbounded, unbounded);

            height += lvi.getMeasuredHeight();
        }

        ViewGroup.LayoutParams layoutParams = lv.getLayoutParams();

        layoutParams.height = height;

        lv.setLayoutParams(layoutParams);
        lv.requestLayout();
    }

    public void setListener(CallIdListener listener) {
        this.listener = listener;
    }

    /**
     * Runs on every dismissal, including an outside touch, and sends command 100 so the listener
     * learns that the menu closed.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        if (listener != null) {
            listener.onCallIdSelected(100);
        }
    }
}
