/*
 * Shows a list of voicemail call-log entries as swipeable rows and expands at most one row into a
 * playback panel. Each bind fills a holder from its CallLogEntry and resolves the caller through
 * ContactsManager. It then hands the holder to a single VoicemailPlaybackController. That
 * controller is created on the first bind from the audio manager, listener and click handlers set
 * at that time. The expanded index, the last expanded index, the saved seek-bar time and the one
 * open swipe layout live in the adapter. Public methods forward playback, speaker and proximity
 * changes to the controller, and do nothing until it exists.
 */
package org.belrito.iris.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belrito.android.log.UriFormatter;
import com.belrito.android.xsilibrary.core.CallLogEntry;
import com.ikusicloud.SmartParrot.R;
import com.malinskiy.superrecyclerview.swipe.SwipeLayout;

import org.belrito.iris.callback.XsiCallback;
import org.belrito.iris.datamodel.db.Contact;
import org.belrito.iris.core.AudioRouteManager;
import org.belrito.iris.core.ContactsManager;
import org.belrito.iris.util.Branding;
import org.belrito.iris.util.IrisUtils;
import org.belrito.iris.audio.VoicemailPlaybackController;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class VoicemailAdapter extends RecyclerView.Adapter<VoicemailAdapter.VoicemailViewHolder> {
    public static final String CLASS_NAME = VoicemailAdapter.class.getSimpleName();
    /**
     * The only view type this adapter reports, and the only one onCreateViewHolder inflates.
     */
    private final int defaultViewType = 1;

    /**
     * Held by reference, so clearing it here also empties the list the caller passed in.
     */
    private List<CallLogEntry> voicemailList = null;
    private VoicemailPlaybackController voicemailPlayer = null;
    private Context context = null;
    private FragmentActivity activity = null;
    /**
     * The row currently swiped open, shared by the listeners of every holder so that opening one
     * row closes another.
     */
    private SwipeLayout openSwipeLayout = null;
    private View.OnClickListener clickListener =null;
    private View.OnLongClickListener longClickListener = null;
    private AudioManager audioManager = null;
    /**
     * Playback position text shown as the start time of the expanded row; it is dropped when a
     * different row gets expanded.
     */
    private String seekbarTime=null;
    /**
     * Index of the row that was expanded at the previous bind of an expanded row, -1 before any,
     * used to notice a switch of rows.
     */
    private int lastExpandedPosition = -1;
    /**
     * Index of the row showing the playback panel, or -1 when all rows are collapsed.
     */
    private int expandedPosition = -1;
    private XsiCallback listener = null;
    private AudioRouteManager audioController = null;

    public VoicemailAdapter(Context context, List<CallLogEntry> voiceMailList, FragmentActivity fragmentActivity,
                            View.OnClickListener onClickListener, View.OnLongClickListener onLongClickListener) {

        this.context = context;
        this.voicemailList = voiceMailList;
        this.activity = fragmentActivity;
        this.clickListener = onClickListener;
        this.longClickListener = onLongClickListener;
    }


    /**
     * Row positions double as ids, so an id follows the position rather than the voicemail when
     * the list changes.
     */
    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * Only viewType 1 is handled; any other type leaves holder null. The selector drawable is
     * mutated before branding colors are applied, so the tint does not change the shared drawable
     * state of other users.
     */
    @Override
    public VoicemailViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        VoicemailViewHolder holder = null;
        View iView;

        switch (viewType) {
            case 1:

                iView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.voicemail_item, viewGroup, false);
                Drawable drawable = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    drawable = context.getDrawable(R.drawable.list_selector);
                } else {
                    drawable = ContextCompat.getDrawable(context, R.drawable.list_selector);
                }
                drawable = drawable.mutate();
                Branding.applyColorDrawableStates(context, drawable, R.color.PrimaryButton, R.color.PrimaryButtonReverse);

                holder = new VoicemailViewHolder(iView);

                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(VoicemailViewHolder voicemailViewHolder, final int position) {

        if (voicemailViewHolder != null) {
            SwipeLayout swipeLayout = voicemailViewHolder.getSwipeLayout();

            // The expanded row is closed without animation and cannot be swiped, so its action
            // buttons stay hidden while the panel is open.
            if (expandedPosition == position) {
                swipeLayout.close(false);
                swipeLayout.setSwipeEnabled(false);
            } else {
                swipeLayout.setSwipeEnabled(true);
            }

            // The listener is attached once per holder. It does not depend on the bound row, so a
            // recycled holder keeps using it.
            if (!voicemailViewHolder.swipeListenerAdded) {
            voicemailViewHolder.swipeListenerAdded = true;
            swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {
                @Override
                public void onStartOpen(SwipeLayout layout) {
                    // Only one row may be swiped open at a time
                    if (openSwipeLayout != null) {
                        openSwipeLayout.close(true);
                    }
                    openSwipeLayout = layout;
                }

                @Override
                public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {

                }

                @Override
                public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {
                }

                @Override
                public void onStartClose(SwipeLayout layout) {
                }

                @Override
                public void onOpen(SwipeLayout layout) {
                }

                @Override
                public void onClose(SwipeLayout layout) {
                }
            });
            }
        }

        // Position must lie within voicemailList; get throws otherwise.
        CallLogEntry voicemailData = voicemailList.get(position);

        // The controller follows the holder now showing the expanded row, which may change as
        // holders are recycled.
        if (position == expandedPosition) {
            voicemailPlayer.setCurrentHolder(voicemailViewHolder);
        }

        // The contact is looked up here and again for the number; either result can be null. A
        // blank name falls back to the unknown-caller string.
        String logName = IrisUtils.getDisplayName(voicemailData, lookupContact(voicemailData));
        if (TextUtils.isEmpty(logName)) {
            logName = context.getString(R.string.unknown_caller);
        }
        voicemailViewHolder.getUsernameView().setText(logName);

        // Read entries use the normal text color and unread ones the unread accent.
        if (voicemailData.isRead()) {
            voicemailViewHolder.getUsernameView().setTextColor(ContextCompat.getColor(context, R.color.PrimaryContentText));
        } else {
            voicemailViewHolder.getUsernameView().setTextColor(ContextCompat.getColor(context, R.color.AccentUnread));
        }

        // The redirect target is appended before the emptiness check. An entry with number 100
        // redirected to 200 shows "100 > 200" after formatting.
        String logNumber = IrisUtils.getDisplayNumber(voicemailData, lookupContact(voicemailData));
        if (voicemailData.hasRedirect()) {
            logNumber += " > " + voicemailData.getRedirectTarget();
        }

        if (TextUtils.isEmpty(logNumber)) {
            voicemailViewHolder.getNumberView().setText("");
            voicemailViewHolder.getNumberView().setVisibility(View.GONE);
        } else {
            voicemailViewHolder.getNumberView().setText(UriFormatter.formatUri(logNumber));
            voicemailViewHolder.getNumberView().setVisibility(View.VISIBLE);
        }

        // Only the timestamp in milliseconds is passed on for formatting.
        long onlyDate = voicemailData.getTime().getTime();
        voicemailViewHolder.getDateView().setText(IrisUtils.formatDate(onlyDate));

        String tempDuration = null;
        // Minutes come from the whole duration and seconds are what remain after whole minutes.
        // For 125000 ms this gives 2 minutes and 125 - 120 = 5 seconds, shown as "2:05". If this
        // block throws, all three duration views become invisible but keep their layout space.
        try {
            // Duration as m:ss
            tempDuration = String.format(Locale.ENGLISH, "%01d:%02d",
                    TimeUnit.MILLISECONDS.toMinutes(voicemailData.getVmDuration()),
                    TimeUnit.MILLISECONDS.toSeconds(
                            voicemailData.getVmDuration()) - TimeUnit.MINUTES.toSeconds(
                            TimeUnit.MILLISECONDS.toMinutes(voicemailData.getVmDuration())));
            voicemailViewHolder.getDurationView().setVisibility(View.VISIBLE);
            voicemailViewHolder.getStartDuration().setVisibility(View.VISIBLE);
            voicemailViewHolder.getEndDuration().setVisibility(View.VISIBLE);
        } catch (Exception e) {
            voicemailViewHolder.getDurationView().setVisibility(View.INVISIBLE);
            voicemailViewHolder.getStartDuration().setVisibility(View.INVISIBLE);
            voicemailViewHolder.getEndDuration().setVisibility(View.INVISIBLE);
        }

        // The small flag icons show on collapsed rows only. The expanded branch below hides them
        // again in favour of text labels.
        if (voicemailData.isConfidential()) {
            voicemailViewHolder.confidentialIcon.setVisibility(View.VISIBLE);
            IrisUtils.tintImage(voicemailViewHolder.confidentialIcon, R.color.TertiaryContentText);
        } else {
            voicemailViewHolder.confidentialIcon.setVisibility(View.GONE);
        }

        if (voicemailData.isUrgent()) {
            voicemailViewHolder.urgentIcon.setVisibility(View.VISIBLE);
            IrisUtils.tintImage(voicemailViewHolder.urgentIcon, R.color.AccentMissedCalls);
        } else {
            voicemailViewHolder.urgentIcon.setVisibility(View.GONE);
        }


        // On the expanded row the seek-bar time is cleared when expansion moved from another row.
        // For example, last expanded 2 and now 5 shows "0:00"; re-binding row 5 keeps the saved
        // time.
        if (expandedPosition == position) {

            if (lastExpandedPosition != -1 && lastExpandedPosition != expandedPosition) {
                seekbarTime = null;
            }


            lastExpandedPosition = expandedPosition;


            if (!TextUtils.isEmpty(seekbarTime)) {
                voicemailViewHolder.getStartDuration().setText(seekbarTime);
            } else {
                voicemailViewHolder.getStartDuration().setText("0:00");
            }
            // Confidential rows restore the label's original text and colors captured in the
            // holder, because the urgent-only case below overwrites them in a reused holder. The
            // urgent label appears beside it only when both flags are set.
            if(voicemailData.isConfidential()) {
                voicemailViewHolder.confidentialText.setVisibility(View.VISIBLE);
                voicemailViewHolder.confidentialText.setText(voicemailViewHolder.confidentialDefaultText);
                voicemailViewHolder.confidentialText.setTextColor(voicemailViewHolder.confidentialDefaultColors);

                if(voicemailData.isUrgent()) {
                    voicemailViewHolder.urgentText.setVisibility(View.VISIBLE);
                } else {
                    voicemailViewHolder.urgentText.setVisibility(View.GONE);
                }
            } else {

                // Urgent-only rows reuse the confidential label slot with the urgent text and
                // color, and keep the separate urgent label hidden.
                if(voicemailData.isUrgent()) {
                    voicemailViewHolder.confidentialText.setVisibility(View.VISIBLE);
                    voicemailViewHolder.confidentialText.setText(R.string.voicemail_urgent);
                    voicemailViewHolder.confidentialText.setTextColor(ContextCompat.getColor(context, R.color.AccentMissedCalls));
                    voicemailViewHolder.urgentText.setVisibility(View.GONE);
                } else {
                    voicemailViewHolder.confidentialText.setVisibility(View.GONE);
                    voicemailViewHolder.urgentText.setVisibility(View.GONE);
                }
            }

            voicemailViewHolder.urgentIcon.setVisibility(View.GONE);
            voicemailViewHolder.confidentialIcon.setVisibility(View.GONE);

        } else {
            voicemailViewHolder.getStartDuration().setText("0:00");
            voicemailViewHolder.confidentialText.setVisibility(View.GONE);
            voicemailViewHolder.urgentText.setVisibility(View.GONE);
        }
        // The total duration appears twice, as the panel end time and after a middle dot in the
        // collapsed row.
        voicemailViewHolder.getEndDuration().setText(tempDuration);
        voicemailViewHolder.getDurationView().setText("\u00B7 " + tempDuration);

        // Both swipe buttons carry the holder as their tag, so the one shared click listener can
        // tell which row was tapped.
        voicemailViewHolder.getDeleteButton().setTag(voicemailViewHolder);
        voicemailViewHolder.getDeleteButton().setOnClickListener(clickListener);

        voicemailViewHolder.getProfileButton().setTag(voicemailViewHolder);
        voicemailViewHolder.getProfileButton().setOnClickListener(clickListener);


        if ((expandedPosition == position) == true) {
            voicemailViewHolder.getExpandView().setVisibility(View.VISIBLE);
        } else {
            voicemailViewHolder.getExpandView().setVisibility(View.GONE);
        }


        // The controller is built once with the listener, click handlers and audio manager current
        // at the first bind. Setting any of these later does not reach it, while the audio
        // controller is re-applied on every bind.
        if(voicemailPlayer == null) {
            voicemailPlayer = new VoicemailPlaybackController(context, this, activity, clickListener,
                    longClickListener,listener,getAudioManager());
        }
        voicemailPlayer.setAudioController(audioController);
        // The icon resource follows the controller's speakerphone state; the tint is applied in
        // both cases because setting a new image resource can replace the earlier tint.
        if (voicemailPlayer.isSpeakerphoneOn()) {
            voicemailViewHolder.getSpeakerIcon().setImageResource(R.drawable.speaker_voicemail_active);
            IrisUtils.tintImage(voicemailViewHolder.getSpeakerIcon(), R.color.PrimaryBackground);

        } else {
            voicemailViewHolder.getSpeakerIcon().setImageResource(R.drawable.speaker_voicemail);
            IrisUtils.tintImage(voicemailViewHolder.getSpeakerIcon(), R.color.PrimaryBackground);
        }


        // The entry is stored on the holder before the controller binds it, so the controller and
        // click handlers can read it from the holder.
        voicemailViewHolder.setCallLogInfo(voicemailData);
        voicemailPlayer.bindViewHolder(voicemailViewHolder, position);
    }

    @Override
    public int getItemCount() {
        int retVal = 0;
        if (voicemailList != null) {
            retVal = voicemailList.size();
        }
        return retVal;
    }

    @Override
    public int getItemViewType(int position) {
        return defaultViewType;
    }

    /**
     * Caches the row's child views once per inflated layout so binding avoids repeated lookups.
     * The swipe-listener flag makes sure each holder gets only one swipe listener across
     * recycling.
     */
    public static class VoicemailViewHolder extends RecyclerView.ViewHolder {
        private TextView usernameLabel;
        private TextView numberView;
        private TextView dateView;
        private TextView durationView;
        private Button deleteButton;
        private Button profileButton;
        private ImageView playPauseButton;
        private SeekBar seekBar;
        private RelativeLayout deleteLayout;
        private ImageView speakerIcon;
        private RelativeLayout callbackLayout;
        private RelativeLayout markNewLayout;
        private TextView markNewText;
        private TextView startDurationView;
        private TextView endDurationView;
        private CallLogEntry callLogInfo;
        private ImageView callIcon;
        private ImageView markNewIcon;
        private ImageView deleteIcon;
        private RelativeLayout speakerLayout;
        private View itemView;
        private TextView usernameView;
        private TextView confidentialText;
        private TextView urgentText;
        private SwipeLayout swipeLayout;
        private View expandView;
        private ImageView confidentialIcon;

        private ImageView urgentIcon;
        private boolean swipeListenerAdded = false;
        /**
         * Text and colors as set in the layout, saved at creation so the confidential label can be
         * restored after showing the urgent text.
         */
        private CharSequence confidentialDefaultText;
        private ColorStateList confidentialDefaultColors;
        public SwipeLayout getSwipeLayout() {
            return swipeLayout;
        }

        public View getExpandView() {
            return expandView;
        }

        public VoicemailViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;

            usernameLabel = (TextView) itemView.findViewById(R.id.voicemail_username_textView);
            numberView = (TextView) itemView.findViewById(R.id.voicemail_number_text_view);
            dateView = (TextView) itemView.findViewById(R.id.voicemail_date_text_view);
            durationView = (TextView) itemView.findViewById(R.id.voicemail_duration);
            deleteButton = (Button) itemView.findViewById(R.id.swipeDelete);
            profileButton = (Button) itemView.findViewById(R.id.swipeProfile);
            expandView = (View) itemView.findViewById(R.id.expandItem);
            swipeLayout = (SwipeLayout) itemView.findViewById(R.id.swipe);
            confidentialIcon = (ImageView) itemView.findViewById(R.id.confidential);
            urgentIcon = (ImageView) itemView.findViewById(R.id.urgent);
            bindViews(itemView);
        }

        /**
         * Looks up the playback-panel views and applies their initial tints. It expects the
         * confidential_text view to exist, because its text and colors are read right away.
         */
        public void bindViews(View view) {
            usernameView = (TextView) view.findViewById(R.id.voicemail_username_textView);
            playPauseButton = (ImageView) view.findViewById(R.id.voicemail_play_pause_button);
            // Play and speaker start unselected, so their selector states begin at the idle
            // appearance.
            playPauseButton.setSelected(false);
            seekBar = (SeekBar) view.findViewById(R.id.voicemail_seekBar);
            speakerIcon = (ImageView) view.findViewById(R.id.voicemail_speaker);
            speakerIcon.setSelected(false);
            deleteLayout = (RelativeLayout) view.findViewById(R.id.voicemail_delete_layout);
            callbackLayout = (RelativeLayout) view.findViewById(R.id.voicemail_callback_layout);
            markNewLayout = (RelativeLayout) view.findViewById(R.id.voicemail_mark_new_layout);
            markNewText = (TextView) view.findViewById(R.id.voicemail_mark_new_text);
            startDurationView = (TextView) view.findViewById(R.id.start_duration);
            endDurationView = (TextView) view.findViewById(R.id.end_duration);
            callIcon = (ImageView) view.findViewById(R.id.voicemail_call);
            markNewIcon = (ImageView) view.findViewById(R.id.voicemail_mark_new);
            deleteIcon = (ImageView) view.findViewById(R.id.voicemail_delete);
            speakerLayout = (RelativeLayout) view.findViewById(R.id.voicemail_speaker_layout);
            confidentialText = (TextView) view.findViewById(R.id.confidential_text);
            urgentText = (TextView) view.findViewById(R.id.urgent_text);
            confidentialDefaultText = confidentialText.getText();
            confidentialDefaultColors = confidentialText.getTextColors();

            IrisUtils.tintImage(speakerIcon, R.color.PrimaryBackground);
            IrisUtils.tintImage(callIcon, R.color.PrimaryBackground);
            IrisUtils.tintImage(markNewIcon, R.color.PrimaryBackground);
            IrisUtils.tintImage(deleteIcon, R.color.PrimaryBackground);

            Branding.tintImage(playPauseButton, R.color.PrimaryBackground);
        }

        public TextView getUsernameView() {
            return usernameLabel;
        }

        public TextView getNumberView() {
            return numberView;
        }

        public TextView getDateView() {
            return dateView;
        }

        public TextView getDurationView() {
            return durationView;
        }

        public Button getDeleteButton() {
            return deleteButton;
        }

        public Button getProfileButton() {
            return profileButton;
        }

        public ImageView getPlayPauseButton() {
            return playPauseButton;
        }

        public SeekBar getSeekBar() {
            return seekBar;
        }

        public RelativeLayout getDeleteLayout() {
            return deleteLayout;
        }

        public ImageView getSpeakerIcon() {
            return speakerIcon;
        }

        public RelativeLayout getCallbackLayout() {
            return callbackLayout;
        }

        public RelativeLayout getMarkNewLayout() {
            return markNewLayout;
        }

        public TextView getMarkNewText() {
            return markNewText;
        }

        public CallLogEntry getCallLogInfo() {
            return callLogInfo;
        }

        public TextView getStartDuration() {
            return startDurationView;
        }

        public TextView getEndDuration() {
            return endDurationView;
        }

        public void setCallLogInfo(CallLogEntry mCurrentCallLogInfo) {
            this.callLogInfo = mCurrentCallLogInfo;
        }

        public RelativeLayout getSpeakerLayout() {
            return speakerLayout;
        }
    }

    /**
     * Null until the first bind has created the controller.
     */
    public VoicemailViewHolder getActiveViewHolder() {
        return (voicemailPlayer != null ? voicemailPlayer.getCurrentHolder() : null);
    }

    /**
     * Passes a tapped view to the controller; the tap is ignored before the first bind.
     */
    public void attachView(View v) {
        if (voicemailPlayer != null) {
            voicemailPlayer.onVoicemailClick(v);
        }
    }

    /**
     * Resets the controller's audio route; pauseAudio resets the player instead.
     */
    public void stopAudio() {
        if (voicemailPlayer != null) {
            voicemailPlayer.resetAudioRoute();
        }
    }

    public void pauseAudio() {
        if (voicemailPlayer != null) {
            voicemailPlayer.resetPlayer();
        }
    }


    /**
     * Passes the same flag to the controller as both a speaker change and a focus change.
     */
    public void updateSpeakerState(boolean speakerState) {
        if (voicemailPlayer != null) {
            voicemailPlayer.onSpeakerStateChanged(speakerState);

            voicemailPlayer.onFocusStateChanged(speakerState);
        }
    }


    /**
     * Must be set before the first bind for the playback controller to receive it.
     */
    public AudioManager getAudioManager() {
        return audioManager;
    }

    public void setAudioManager(AudioManager audioManager) {
        this.audioManager = audioManager;
    }


    /**
     * Controller updates are posted to the UI thread, so this may be called from another thread.
     * The system speakerphone is switched only when an audio manager was set, and nothing happens
     * before the controller exists.
     */
    public void setSpeakerphone(final boolean speakerState) {
        if (voicemailPlayer != null) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    voicemailPlayer.onFocusStateChanged(speakerState);
                }
            });

            if (audioManager != null) {
                audioManager.setSpeakerphoneOn(speakerState);
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        voicemailPlayer.onFocusStateChanged(speakerState);
                    }
                });
            }
        }
    }

    /**
     * Playback enabling is posted to the UI thread, and the call has no effect before the first
     * bind.
     */
    public void setProximityMode(final boolean enable) {
        if (voicemailPlayer != null) {
            //Execute on ui thread.
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    voicemailPlayer.setPlayEnabled(enable);
                }

            });
        }
    }

    /**
     * A null argument empties the current list in place, which is also the caller's list; a
     * non-null argument replaces the reference. The adapter is not notified here, so the caller
     * must refresh it.
     */
    public void setVoicemailList(List<CallLogEntry> voiceMailList) {

        if (voiceMailList == null) {
            this.voicemailList.clear();
        } else {
            this.voicemailList = voiceMailList;
        }
    }

    public void setSeekbarTime(String seekbarTime) {
        this.seekbarTime = seekbarTime;
    }

    /**
     * Tapping the expanded row collapses it (-1), and tapping another row moves the expansion
     * there. For example, with 3 expanded, toggle(3) gives -1 and toggle(4) gives 4. Rows only
     * show the change when they are rebound.
     */
    public void toggleExpanded(int pos) {

        if (expandedPosition == pos) {
            expandedPosition = -1;
        } else {
            expandedPosition = pos;
        }
    }

    public int getExpandedPosition() {
        return expandedPosition;
    }

    public void setListener(XsiCallback listener) {
        this.listener = listener;
    }

    public void clearVoicemails() {
        if (voicemailList != null) {
            voicemailList.clear();
        }
    }

    /**
     * A contact id wins when present. Otherwise the number is used, with separators stripped when
     * it is a phone number and as-is for other addresses such as SIP URIs. Both empty gives null.
     */
    public Contact lookupContact(CallLogEntry callLogInfo) {
        Contact contact = null;
        if (!TextUtils.isEmpty(callLogInfo.getContactId())) {
            contact = ContactsManager.getInstance().getContact(callLogInfo.getContactId());
        } else {
            String number = callLogInfo.getNumber();
            if (!TextUtils.isEmpty(number)) {
                if (IrisUtils.isPhoneNumber(number)) {
                    contact = ContactsManager.getInstance().getContact(PhoneNumberUtils.stripSeparators(number));
                } else {
                    contact = ContactsManager.getInstance().getContact(number);
                }
            }
        }
        return contact;
    }

    /**
     * Returns the controller's speakerphone state, and false before the controller exists.
     */
    public boolean isPlaying() {
        return (voicemailPlayer != null ? voicemailPlayer.isSpeakerphoneOn() : false);
    }

    /**
     * Stored for later binds, which hand it to the controller each time, and passed on now if the
     * controller already exists.
     */
    public void setAudioController(AudioRouteManager mAudioController) {
        audioController = mAudioController;

        if (voicemailPlayer != null) {
            voicemailPlayer.setAudioController(mAudioController);
        }
    }


}
