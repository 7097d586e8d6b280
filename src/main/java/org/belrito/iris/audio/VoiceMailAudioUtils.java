package org.belrito.iris.audio;

import android.media.AudioManager;

import com.belrito.android.log.AppLogger;

import org.belrito.iris.core.AudioRouteManager;

/**
 * Utilities to handle voicemail playback
 */
public class VoiceMailAudioUtils {

    /**
     * Static, so the route choice survives across controllers and is read when each playback
     * starts.
     */
    private static boolean voiceMailMode = false;

    /**
     * Formats a duration in milliseconds as [hours:]minutes:seconds
     * @param durationMillis millis
     * @return string formatted
     */
    public static String formatDuration(long durationMillis) {
        String time = "";
        // Example: 3725000 ms gives hour 1, minute 2, second 5, formatted as "1:02:05" only when
        // minutes reach ten; otherwise "1:2:05".
        int hour = (int) (durationMillis / (60 * 60 * 1000));
        int minute = (int) (durationMillis % (60 * 60 * 1000) / (60 * 1000));
        int second = (int) (durationMillis % (60 * 60 * 1000) % (60 * 1000) / 1000);
        if (hour > 0) {
            time = time + hour + ":";
        }
        // Both branches append the same text, so minutes are never zero-padded.
        if (minute < 10) {
            time = time + minute + ":";
        } else {
            time = time + minute + ":";
        }
        if (second < 10) {
            time = time + "0" + second;
        } else {
            time = time + second;
        }
        return time;
    }

    /**
     * Truncates both times to whole seconds first, so 2999 of 10000 ms reads as 2 of 10 seconds,
     * giving 20.
     */
    public static int calculatePercent(long currentTime, long totalTime) {
        long currentSeconds = (int) (currentTime / 1000);
        long totalSeconds = (int) (totalTime / 1000);
        // With totalTime under one second the divisor is 0; the double division gives NaN or
        // infinity, which casts to 0 or Integer.MAX_VALUE.
        return (int) ((((double) currentSeconds) / totalSeconds) * 100);

    }

    /**
     * Returns true when voicemail playback is routed to the speaker.
     */
    public static boolean isVoiceMailMode() {
        return voiceMailMode;
    }

    /**
     * Sets whether voicemail playback is routed to the speaker.
     * @param mode
     */
    public static void setVoiceMailMode(boolean mode) {
        voiceMailMode = mode;
    }



    /**
     * Route audio to handset
     */
    public static void routeToHandset(AudioManager audioManager, AudioRouteManager audioController) {
        AppLogger.logDebug("[VM]", "audioThroughHandset");
        // Each route first switches the device to communication mode so the chosen route applies
        // to voice-call stream playback.
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        setVoiceMailMode(false);
        audioController.routeAudioToHandset();
    }

    /**
     * Route audio to speaker
     */
    public static void routeToSpeaker(AudioManager audioManager, AudioRouteManager audioController) {
        AppLogger.logDebug("[VM]", "audioThroughSpeaker");
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        // Only the speaker route sets voicemail mode; handset and Bluetooth both clear it.
        setVoiceMailMode(true);
        audioController.routeAudioToSpeaker();
    }

    /**
     * Route audio to bluetooth device
     */
    public static void routeToBluetooth(AudioManager audioManager, AudioRouteManager audioController) {
        AppLogger.logDebug("[VM]", "audioThroughBluetooth");
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        setVoiceMailMode(false);
        audioController.routeAudioToBluetooth();
    }

}
