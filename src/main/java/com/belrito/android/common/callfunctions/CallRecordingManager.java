package com.belrito.android.common.callfunctions;

import android.text.TextUtils;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.config.ClientSettings;
import com.belrito.android.log.AppLogger;

/**
 * Class for controlling and managing call recording
 *
 */
public class CallRecordingManager {

    /**
     * Tag for logging and debugging
     */
    private static final String TAG = AppLogger.buildCcTag(CallRecordingManager.class);

    /**
     * Created lazily on first use; getInstance is not synchronized, so it expects calls from a
     * single thread.
     */
    private static CallRecordingManager INSTANCE;

    /**
     * Always holds one of the five mode names set below; it starts as never, which makes
     * isRecordingAllowed false.
     */
    private String recordingMode = "never";
    private RecordingListener listener = null;
    private boolean recording = false;
    private boolean paused = false;

    private CallRecordingManager() {
        AppLogger.logMessage(TAG, "CallRecordingManager()#");
    }

    /**
     * Get the singleton instance
     * 
     * @return the singleton instance
     */
    public static CallRecordingManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new CallRecordingManager();
        }

        return INSTANCE;
    }

    /**
     * Clears only the local flags; it does not stop a recording on the platform.
     */
    public void resetState() {
        recording = false;
        paused = false;
    }

    /**
     * Set the name of the recording mode.
     * 
     * @param mode the mode name (e.g. 'always' for always recordings)
     */
    public void setModeName(final String mode) {
        // Null or empty resets to never; an unrecognised non-empty name leaves the current mode
        // unchanged. Matching ignores case, but the stored name is always lower case.
        if (TextUtils.isEmpty(mode) || mode.equalsIgnoreCase("never")) {
            recordingMode = "never";
        } else if (mode.equalsIgnoreCase("always")) {
            recordingMode = "always";
        } else if (mode.equalsIgnoreCase("always-pause-resume")) {
            recordingMode = "always-pause-resume";
        } else if (mode.equalsIgnoreCase("on-demand")) {
            recordingMode = "on-demand";
        } else if (mode.equalsIgnoreCase("on-demand-user-start")) {
            recordingMode = "on-demand-user-start";
        }
    }

    /**
     * Get the currently set recording mode.
     * 
     * @return the name of the mode
     */
    public String getMode() {
        return recordingMode;
    }

    /**
     * Set the recording listener
     * 
     * @param listener the recording listener
     */
    public void setListener(final RecordingListener listener) {
        this.listener = listener;
    }

    /**
     * Checks if the configuration allows call recordings, and that a recording mode is selected
     *
     * @return true if recording is allowed and the recording mode is not 'never'
     */
    public boolean isRecordingAllowed() {
        final ClientSettings cfg = CallController.getInstance().getUCConfiguration();
        // A missing configuration counts as not allowed rather than failing.
        return (cfg != null) &&
                cfg.isCallsRecordingEnabled()
                && !("never".equals(recordingMode));

    }

    /**
     * Start recording
     */
    public void startRecording() {
        AppLogger.logDebug(TAG, "[callRecording] startRecording");
        // Only sends the request; the recording flag changes when the platform event reaches
        // onRecordingStarted.
        CallController.getInstance().startCallRecording();
    }

    /**
     * To be called when an event is received from the platform to indicate that call recording has started.
     * 
     */
    public void onRecordingStarted() {
        AppLogger.logDebug(TAG, "[callRecording] onRecordingStarted");
        recording = true;
        paused = false;

        if (listener != null) {
            listener.onRecordingStarted();
        }
    }

    /**
     * Stop recording
     */
    public void stopRecording() {
        AppLogger.logDebug(TAG, "[callRecording] stopRecording");
        CallController.getInstance().stopCallRecording();
    }

    /**
     * To be called when an event is received from the platform to indicate that call recording has stopped.
     */
    public void onRecordingStopped() {
        AppLogger.logDebug(TAG, "[callRecording] onRecordingStopped");
        resetState();

        if (listener != null) {
            listener.onRecordingStopped();
        }
    }

    /**
     * Pause call recording
     */
    public void pauseRecording() {
        AppLogger.logDebug(TAG, "[callRecording] pauseRecording");
        CallController.getInstance().pauseCallRecording();
    }

    /**
     * Called when call recording is paused. To be called when an event is received to indicate the current call's
     * recording has been paused.
     */
    public void onRecordingPaused() {
        AppLogger.logDebug(TAG, "[callRecording] onRecordingPause");
        // A paused recording still counts as recording, so isRecording stays true while isPaused
        // is true.
        recording = true;
        paused = true;

        if (listener != null) {
            listener.onRecordingPaused();
        }
    }

    /**
     * This re-starts recording of a paused call.
     */
    public void resumeRecording() {
        AppLogger.logDebug(TAG, "[callRecording] resumeRecording");
        // There is no local onRecordingResumed; a resume is expected to arrive through
        // onRecordingStarted, which clears paused.
        CallController.getInstance().resumeCallRecording();
    }

    /**
     * Gets the call recording status.
     * 
     * @return true if recording
     */
    public boolean isRecording() {
        return recording;
    }

    /**
     * Gets the call recording pause status.
     * 
     * @return true if the recording is paused
     */
    public boolean isPaused() {
        return paused;
    }
    
    /**
     * Indexes 0 to 4 map in order to never, always, always-pause-resume, on-demand and
     * on-demand-user-start; any other index leaves the mode unchanged.
     */
    public void setModeIndex(int index) {
        switch (index) {
        case 0:
            recordingMode = "never";
            break;
        case 1:
            recordingMode = "always";
            break;
        case 2:
            recordingMode = "always-pause-resume";
            break;
        case 3:
            recordingMode = "on-demand";
            break;
        case 4:
            recordingMode = "on-demand-user-start";
            break;
        default:
            break;
        }
    }
}
