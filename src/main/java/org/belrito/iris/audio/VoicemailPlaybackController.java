/*
 * Drives voicemail playback inside a list: binds each row's buttons and seek bar, starts or pauses
 * audio on a play-button click, and handles the AudioPlayer callbacks for ready, complete, error,
 * pause and reset by updating the list, the audio mode, audio focus and the screen-on flag on the
 * UI thread. currentVoicemail marks the active row, and playbackProgress holds the percentage,
 * elapsed text and total text that bindViewHolder reads back when rows are redrawn.
 * progressUpdater polls the player every 500 ms through the handler until it is removed on pause,
 * on reset or when a drag starts. A typical run is onVoicemailClick, then AudioPlayer.play, then
 * onEntryAdded, which resumes playback and starts the loop, then onEntryRemoved, which resets one
 * second later.
 */
package org.belrito.iris.audio;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;

import com.belrito.android.log.AppLogger;
import com.belrito.android.xsilibrary.core.CallLogEntry;
import com.ikusicloud.SmartParrot.R;

import org.belrito.iris.adapter.VoicemailAdapter;
import org.belrito.iris.callback.ContactCallback;
import org.belrito.iris.callback.XsiCallback;
import org.belrito.iris.core.AudioRouteManager;
import org.belrito.iris.core.SystemNotificationManager;
import org.belrito.iris.datamodel.Notification2;
import org.belrito.iris.util.IrisUtils;
import org.belrito.iris.util.PlaybackProgress;

/**
 * VoicemailPlaybackController
 *      class that controls the playback within the list of voicemail
 */
public class VoicemailPlaybackController implements Handler.Callback, ContactCallback {
    public static final String TAG = VoicemailPlaybackController.class.getSimpleName();
    /**
     * True while the user drags a seek bar; while it is set, progressUpdater does not reschedule
     * itself.
     */
    protected boolean seeking;
    /**
     * Set only through setAudioController; onVoicemailClick uses it without a null check whenever
     * no wired headset is on and speaker mode is off.
     */
    private AudioRouteManager audioController;

    private Context context;

    private FragmentActivity activity;
    private VoicemailAdapter adapter;
    private View.OnClickListener clickListener;
    private View.OnLongClickListener longClickListener;
    private Handler handler;
    /**
     * Set on each play-button click and cleared by resetPlayer; rows are matched against it by id.
     */
    private CallLogEntry currentVoicemail;
    /**
     * Set from outside; used by setPlayEnabled and by the permanent focus-loss path.
     */
    private VoicemailAdapter.VoicemailViewHolder currentHolder;

    private AudioManager audioManager;
    private XsiCallback playStateListener;

    /**
     * Written by progressUpdater and the callbacks and read by bindViewHolder, so redrawn rows
     * show the current state.
     */
    private PlaybackProgress playbackProgress = null;
    /**
     * Runs only the first progressUpdater pass; later passes run from the handler.
     */
    private Thread playbackThread = null;


    public VoicemailPlaybackController(Context context, VoicemailAdapter adapter, FragmentActivity activity, View.OnClickListener clickListener,
                                       View.OnLongClickListener longClickListener, XsiCallback plstListner,
                                       AudioManager audioManager) {
        AppLogger.logDebug(TAG, "[VM] new instance created");

        this.activity = activity;
        this.context = context;
        this.adapter = adapter;
        this.clickListener = clickListener;
        this.longClickListener = longClickListener;
        this.playStateListener = plstListner;
        playbackProgress = new PlaybackProgress();
        // Bound to the constructing thread's Looper; runnables posted to it run on that thread.
        handler = new Handler(this);
        // The audioManager argument is not stored; the field comes from the application context
        // instead.
        this.audioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        if (activity != null) {
            // The hardware volume keys then adjust the music stream while this activity is in
            // front.
            activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        }
    }

    /**
     * Ids are compared ignoring case, so "ab12" matches "AB12"; false if either entry is null.
     */
    private boolean isSameVoicemail(CallLogEntry callLOg) {
        boolean sVoicemail = false;
        if (currentVoicemail != null && callLOg != null) {
            if (callLOg.getId().equalsIgnoreCase(currentVoicemail.getId())) {
                sVoicemail = true;
            }
        }
        return sVoicemail;
    }


    /**
     * Binds the holder to the voicemail item
     *
     * @param forReuse - view holder
     * @param index    - index for the current view holder
     */
    public void bindViewHolder(VoicemailAdapter.VoicemailViewHolder forReuse, int index) {
        CallLogEntry call = forReuse.getCallLogInfo();

        //if this is the voicemail currently selected, restore its play state in the UI
        if (isSameVoicemail(call)) {
            //set button selected accoridng to state
            if (AudioPlayer.getInstance().isPlaying()) {
                // The active row's button mirrors whether the player is currently playing.
                forReuse.getPlayPauseButton().setSelected(true);
            } else {
                forReuse.getPlayPauseButton().setSelected(false);
            }
            //set seekbar time if voicemail
            adapter.setSeekbarTime(playbackProgress.getSeekTime());
            //update the seek bar progress if updated
            forReuse.getSeekBar().setProgress(playbackProgress.getProgressPercentage());
        } else {
            //else reset
            forReuse.getSeekBar().setProgress(0);
            // Other rows show 0 progress, and the shared time text is reset to "0:00" only when
            // nothing is playing or paused, so redrawing an idle row does not wipe the active
            // row's elapsed time.
            boolean isPausedCase = AudioPlayer.getInstance().isPaused();
            if (!(AudioPlayer.getInstance().isPlaying()) && !isPausedCase) {
                adapter.setSeekbarTime("0:00");
            }

            //and the selected state of the button
            forReuse.getPlayPauseButton().setSelected(false);
        }
        // Covers the gap after a click while the source is still being prepared: neither playing
        // nor paused, so the active row's button stays selected, overriding the false set above.
        if (isSameVoicemail(call)) {
            if (!AudioPlayer.getInstance().isPlaying() && !AudioPlayer.getInstance().isPaused()) {
                forReuse.getPlayPauseButton().setSelected(true);
            }
        }


        // The label offers the opposite of the current read state.
        if (call != null) {
            if (call.isRead()) {
                forReuse.getMarkNewText().setText(context.getString(R.string.voicemail_action_button_mark_new));
            } else {
                forReuse.getMarkNewText().setText(context.getString(R.string.voicemail_action_button_mark_read));
            }
        }
        forReuse.getPlayPauseButton().setOnClickListener(clickListener);

        // A fresh listener is attached on every bind, replacing the one from the row's previous
        // item.
        forReuse.getSeekBar().setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                // Restarts the progress loop; with no playback it resets everything, otherwise it
                // seeks to duration × progress / 100, e.g. 40000 ms at 25 gives 10000 ms, and
                // resumes, so dragging also unpauses.
                seeking = false;
                handler.post(progressUpdater);
                if (!(AudioPlayer.getInstance().isPlaying()) && !(AudioPlayer.getInstance().isPaused())) {
                    resetPlayer();
                } else {
                    playbackProgress.setProgressPercentage(seekBar.getProgress());
                    int duration = AudioPlayer.getInstance().getDuration();
                    if (duration != 0) {
                        AudioPlayer.getInstance().seekTo(AudioPlayer.getInstance().getDuration() * seekBar.getProgress() / 100);
                        AudioPlayer.getInstance().resume();
                    }

                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Stops the loop so polling does not move the thumb while the user holds it.
                seeking = true;
                handler.removeCallbacks(progressUpdater);
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }
        });

        forReuse.getCallbackLayout().setOnClickListener(clickListener);
        forReuse.getCallbackLayout().setOnLongClickListener(longClickListener);

        // The click handlers recover the holder from these tags; onVoicemailClick casts the play
        // button's tag.
        forReuse.getCallbackLayout().setTag(forReuse);
        forReuse.getDeleteLayout().setTag(forReuse);
        forReuse.getDeleteLayout().setOnClickListener(clickListener);
        forReuse.getMarkNewLayout().setOnClickListener(clickListener);
        forReuse.getMarkNewLayout().setTag(forReuse);
        forReuse.getPlayPauseButton().setTag(forReuse);
        forReuse.getDeleteButton().setOnClickListener(clickListener);
        forReuse.getDeleteButton().setTag(forReuse);
    }

    /**
     * Called when the media is prepared and ready to play.
     * @param holder
     */
    @Override
    public void onEntryAdded(final VoicemailAdapter.VoicemailViewHolder holder) {
        // Called on AudioPlayer's worker thread from the prepared listener, hence the hop to the
        // UI thread.
        AppLogger.logDebug(TAG, "[VM] Media Ready");

        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AppLogger.logVerbose(TAG, "[VM] onMediaReadyListner");
                    // The first progress pass runs on a new thread; it reschedules later passes
                    // through the handler.
                    playbackThread = new Thread(progressUpdater);
                    playbackThread.start();
                    // Starts playback; for file sources nothing else calls start.
                    AudioPlayer.getInstance().resume();
                    if (playStateListener != null) {
                        CallLogEntry voicemail = holder.getCallLogInfo();
                        // Unread voicemails are reported to playStateListener once playback
                        // begins.
                        if (voicemail != null && !voicemail.isRead()) {
                            playStateListener.onXsiEvent(voicemail);
                        }
                    }
                    if (audioController != null) {
                        audioController.updateProximityState();
                    }
                }
            });
        }
    }

    /**
     * Called when playback of the voicemail has completed.
     * @param holder
     */
    @Override
    public void onEntryRemoved(final VoicemailAdapter.VoicemailViewHolder holder) {
        AppLogger.logDebug(TAG, "[VM] Media Complete");

        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Shows a full bar before the delayed reset below brings it back to 0.
                    playbackProgress.setProgressPercentage(100);
                    adapter.notifyDataSetChanged();
                    updateSpeakerUi(VoiceMailAudioUtils.isVoiceMailMode());
                    //rather than resetting immediately, post the resetPlayer with a one second delay.  this makes it look
                    //like the playback bar is maximized for just a moment, before it flickers to 0
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            resetPlayer();
                        }
                    }, 1000L);
                    // resetAudioFocus runs right after, so the mode set here ends as NORMAL when
                    // no phone call is active.
                    audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                    resetAudioFocus();

                    // Remove the FLAG_KEEP_SCREEN_ON
                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    if (audioController != null) {
                        audioController.updateProximityState();
                    }
                }
            });
        }
    }

    /**
     * Called when the voicemail could not be played.
     * @param mHolder
     */
    @Override
    public void onEntryChanged(final VoicemailAdapter.VoicemailViewHolder mHolder) {
        // Error path: resets at once with no delay and raises a user notification.
        AppLogger.logDebug(TAG, "[VM] Media Error");

        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateSpeakerUi(VoiceMailAudioUtils.isVoiceMailMode());
                    resetPlayer();
                    resetAudioFocus();
                    // Notification with id 1013, the "unable to play" text and the current time.
                    Notification2 raiseNotification = new Notification2(1013, context.getString(R.string.unable_to_play_voicemail), System.currentTimeMillis());
                    SystemNotificationManager.getInstance().raise(raiseNotification);

                    // Remove the FLAG_KEEP_SCREEN_ON
                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    if (audioController != null) {
                        audioController.updateProximityState();
                    }
                }
            });
        }
    }

    /**
     * Releases the player, resets the playbar to 0 seconds and restores the normal audio mode.
     *
     */
    public void resetPlayer() {
        // Does nothing when activity is null; otherwise the whole reset runs on the UI thread.
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    currentVoicemail = null;
                    playbackProgress.setProgressPercentage(0);
                    playbackProgress.setSeekTime("0:00");
                    playbackProgress.setMediaTotalTime(null);
                    adapter.notifyDataSetChanged();
                    // The loop is stopped before the player is released, so no later pass polls a
                    // released player.
                    handler.removeCallbacks(progressUpdater);

                    // release also clears the listener, so the torn-down player sends no more
                    // callbacks here, and the next getInstance returns a fresh instance with
                    // paused false.
                    AudioPlayer.getInstance().release();
                    if (audioManager != null) {
                        audioManager.setMode(AudioManager.MODE_NORMAL);
                    }
                }
            });
        }
    }

    /**
     * Enables or dims the speaker icon of the current view holder.
     * @param enabled
     */
    public void setPlayEnabled(final boolean enabled) {
        // activity is used without a null check; the icon is dimmed to alpha 0.5 when disabled and
        // shown at 1.0 when enabled.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (currentHolder != null) {
                    currentHolder.getSpeakerIcon().setEnabled(enabled);
                    float alpha = (float) (enabled ? 1.0 : 0.5);
                    currentHolder.getSpeakerIcon().setAlpha(alpha);
                }
                adapter.notifyDataSetChanged();
            }
        });
    }


    @Override
    public boolean handleMessage(Message msg) {
        // Only runnables are posted to this handler; returning false leaves any message to
        // Handler's own handleMessage.
        return false;
    }

    /**
     * Called when playback of the voicemail is paused.
     * @param holder
     */
    @Override
    public void onEntryMoved(final VoicemailAdapter.VoicemailViewHolder holder) {
        // Called from AudioPlayer.pause on the caller's thread; the UI work is posted to the UI
        // thread.
        AppLogger.logDebug(TAG, "[VM] Media Paused");

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (holder == null) {
                    // With no holder, onSpeakerStateChanged is used, which always passes false to
                    // updateSpeakerUi.
                    onSpeakerStateChanged(VoiceMailAudioUtils.isVoiceMailMode());
                } else {
                    updateSpeakerUi(VoiceMailAudioUtils.isVoiceMailMode());
                }
                resetAudioFocus();
                // Stops the loop so the paused position stays on screen.
                handler.removeCallbacks(progressUpdater);

                if (holder != null) {
                    holder.getPlayPauseButton().setSelected(false);
                }
                if (audioController != null) {
                    audioController.updateProximityState();
                }
            }
        });
    }

    /**
     * Runnable responsible for updating the seekbar to get to the next state.  Will loop and update the UI with the current
     * progress during play.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            // Position is read every pass, but duration only while playing or paused; otherwise it
            // stays 0 and the total time is left unchanged.
            long currentDuration = AudioPlayer.getInstance().getCurrentPosition();
            int duration = 0;
            if (AudioPlayer.getInstance().isPlaying() || (AudioPlayer.getInstance().isPaused())) {
                duration = AudioPlayer.getInstance().getDuration();
            }

            if (duration != 0) {

                String seekTimeFormat = VoiceMailAudioUtils.formatDuration(duration);
                playbackProgress.setMediaTotalTime(seekTimeFormat);
            }
            //set the time played of the audio for this currently playing voicemail
            if (currentVoicemail != null && currentDuration <= currentVoicemail.getVmDuration()) {
                // E.g. 15000 ms played of 60000 ms shows "0:15", and calculatePercent gives 15 /
                // 60 × 100 = 25.
                String currentSeekTimeFormat = VoiceMailAudioUtils.formatDuration(currentDuration);
                playbackProgress.setSeekTime(currentSeekTimeFormat);
                //seconds play / total seconds
                int percent = VoiceMailAudioUtils.calculatePercent(currentDuration, duration);
                //update seekbar precentage
                playbackProgress.setProgressPercentage(percent);
            } else {
                //no voicemail selected or it has played through the end
                //reset to 0
                playbackProgress.setProgressPercentage(1);
                // With no active voicemail, or a position beyond its stored duration, the bar
                // shows 1 and the text "0:00".
                playbackProgress.setSeekTime("0:00");
            }
            //update the current voicemail timestamp while it's playing
            adapter.setSeekbarTime(playbackProgress.getSeekTime());
            // Reschedules every 500 ms until removeCallbacks is called; the list refresh is posted
            // to the UI thread because the first pass runs on playbackThread.
            if (!seeking) {
                handler.postDelayed(this, 500);
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        }
    };

    /**
     * Requested in onVoicemailClick; transient loss and regain are ignored.
     */
    AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        public void onAudioFocusChange(int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                // ignored
            } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                // ignored
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                // On permanent loss, focus is given up, the mode is set to normal, and the current
                // row's play button is clicked in code so the click listener handles it like a
                // tap.
                audioManager.abandonAudioFocus(audioFocusListener);
                audioManager.setMode(AudioManager.MODE_NORMAL);
                // other app took the audio focus after use playing something in our app
                if (currentHolder != null) {
                    currentHolder.getPlayPauseButton().performClick();
                }
            }
        }
    };


    /**
     * The speaker state has changed; resets the speaker UI.
     *
     * @param isSpeakerOn True if the speaker route is getting activated.
     */
    public void onSpeakerStateChanged(boolean isSpeakerOn) {
        // The argument is ignored; the UI is always reset to the non-speaker state.
        updateSpeakerUi(false);
    }

    /**
     * The audio focus state has changed.
     *
     * @param hasFocus True if focus has been gained.
     */
    public void onFocusStateChanged(boolean hasFocus) {
        // Redraws rows only; the flag is not used.
        adapter.notifyDataSetChanged();
    }

    /**
     * Gives up audio focus and puts the audio mode back, without touching the player.
     */
    public void resetAudioRoute() {
        resetAudioFocus();
    }

    /**
     * Gives up focus and steps the mode through NORMAL to IN_COMMUNICATION; if the phone has no
     * call (idle), it ends on NORMAL, otherwise it stays IN_COMMUNICATION.
     */
    protected void resetAudioFocus() {
        if (audioManager == null) {
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        }
        if (audioManager != null) {
            audioManager.abandonAudioFocus(audioFocusListener);
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        }
        TelephonyManager mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // The TelephonyManager lookup is used without a null check.
        if (mTelephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
            if (audioManager == null) {
                audioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
            }
            audioManager.setMode(AudioManager.MODE_NORMAL);
        }
    }

    /**
     * Indicates whether a wired headset is connected.
     *
     * @return True if the wired headset is currently being used to route audio.
     */
    private boolean isWiredHeadsetOn() {
        return audioManager != null ? audioManager.isWiredHeadsetOn() : false;
    }

    @Override
    public void onReset() {
        AppLogger.logDebug(TAG, "[VM] Media Reset");

        // Runs 100 ms later on the handler; when there is no wired headset and speaker mode is
        // off, the mode becomes IN_COMMUNICATION before playback.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                if (isWiredHeadsetOn()) {
                    updateSpeakerUi(VoiceMailAudioUtils.isVoiceMailMode());
                } else {

                    updateSpeakerUi(VoiceMailAudioUtils.isVoiceMailMode());
                    if (!VoiceMailAudioUtils.isVoiceMailMode()) {
                        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                        updateSpeakerUi(false);
                    }
                }
            }
        }, 100);
    }

    /**
     * Empty here, so every updateSpeakerUi call in this class does nothing unless a subclass
     * overrides it.
     */
    public void updateSpeakerUi(boolean isSpeaker) {
    }

    public boolean isSpeakerphoneOn() {
        return audioManager != null ? audioManager.isSpeakerphoneOn() : false;
    }

    public void onVoicemailClick(View v) {
        // v must be the play button, whose tag bindViewHolder sets to the holder; currentVoicemail
        // is replaced even when this click pauses.
        VoicemailAdapter.VoicemailViewHolder vmViewHolder = (VoicemailAdapter.VoicemailViewHolder) v.getTag();
        currentVoicemail = vmViewHolder.getCallLogInfo();

        // Routing is left alone with a wired headset or in speaker mode; otherwise audio goes to
        // Bluetooth when connected and to the handset if not, and both clear speaker mode.
        if (isWiredHeadsetOn()) {
            updateSpeakerUi(VoiceMailAudioUtils.isVoiceMailMode());
        } else {

            updateSpeakerUi(VoiceMailAudioUtils.isVoiceMailMode());
            if (!VoiceMailAudioUtils.isVoiceMailMode()) {
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                updateSpeakerUi(false);
                if (audioController.isBluetoothConnected()) {
                    VoiceMailAudioUtils.routeToBluetooth(audioManager, audioController);
                } else {
                    VoiceMailAudioUtils.routeToHandset(audioManager, audioController);
                }
            }
        }
        // An unselected button means start or resume; a selected one means pause.
        if (!v.isSelected()) {

            // Make sure the activity does not go into sleep appmode
            if (activity != null) {
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
            v.setSelected(true);
            // Transient focus on the music stream; losing it for good triggers audioFocusListener.
            audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            // The speakerphone follows the speaker-mode flag.
            audioManager.setSpeakerphoneOn(VoiceMailAudioUtils.isVoiceMailMode());
            // A paused player is resumed and the loop restarted; otherwise a new file is played
            // from the path built from the voicemail's id and type.
            if (AudioPlayer.getInstance().isPaused()) {
                if (VoiceMailAudioUtils.isVoiceMailMode()) {
                    AppLogger.logInfo(TAG, "[VM] Speaker mode : " + VoiceMailAudioUtils.isVoiceMailMode());
                    audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                }
                AudioPlayer.getInstance().resume();
                handler.post(progressUpdater);
                if (audioController != null) {
                    audioController.updateProximityState();
                }
            } else {
                String vmAttachmentURL = IrisUtils.getConvertedFilePath(context,
                        currentVoicemail.getId(), currentVoicemail.getType());
                // With an empty path, nothing plays, yet the button stays selected and the
                // screen-on flag stays set.
                if (!TextUtils.isEmpty(vmAttachmentURL)) {
                    AudioPlayer.getInstance().play(context, vmAttachmentURL, this, vmViewHolder);
                }
                AppLogger.logDebug(TAG, "[VM] voicemailPlaying:" + currentVoicemail.getId());
            }
        } else {

            // Pause path: clears the screen-on flag and deselects the button; AudioPlayer.pause
            // then calls back onEntryMoved.
            if (activity != null) {
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
            v.setSelected(false);


            AudioPlayer.getInstance().pause(vmViewHolder);
            if (audioManager != null) {
                audioManager.setMode(AudioManager.MODE_NORMAL);
            }
        }
    }

    public VoicemailAdapter.VoicemailViewHolder getCurrentHolder() {
        return currentHolder;
    }

    /**
     * Must be set for setPlayEnabled and the focus-loss click to have any effect.
     */
    public void setCurrentHolder(VoicemailAdapter.VoicemailViewHolder currentHolder) {
        this.currentHolder = currentHolder;
    }

    /**
     * Needed before onVoicemailClick routes audio; the other uses check it for null.
     */
    public void setAudioController(AudioRouteManager belritoAudioManager) {
        this.audioController = belritoAudioManager;
    }

}
