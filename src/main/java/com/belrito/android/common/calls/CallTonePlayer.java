/*
 * Plays call-progress tones from bundled raw audio on the voice-call stream and builds ring-tone
 * players for incoming calls. Each play call first releases any current player, so an instance
 * holds at most one MediaPlayer, and toneType records which tone it belongs to so stopTone can
 * stop selectively. The static helper returns a looping but unprepared player, preferring the
 * user's default ringtone and falling back to the bundled one.
 */
package com.belrito.android.common.calls;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;

import com.belrito.android.log.AppLogger;

import java.io.IOException;

import com.ikusicloud.SmartParrot.R;

public class CallTonePlayer {

    public static final int BUSY = 0;
    public static final int OUTGOING = 2;
    public static final int WAITING = 3;
    public static final int HANDOVER = 4;
    /**
     * Stored in toneType before anything plays; passed to stopTone it matches any tone.
     */
    public static final int NO_TONE = -1;

    private static final String TAG = CallTonePlayer.class.getSimpleName();

    private Context context;
    private MediaPlayer mediaPlayer = null;
    private int toneType = NO_TONE;


    public CallTonePlayer(Context context) {
        this.context = context;
    }



    public void playBusyTone() {
        playTone(BUSY, false);
    }

    public void playOutgoingTone() {
        playTone(OUTGOING, true);
    }

    public void playWaitingTone() {
        playTone(WAITING, true);
    }
    
    public void playHandoverTone() {
        playTone(HANDOVER, true);
    }

    /**
     * prepare() runs synchronously before start(). Failures are only logged and leave mediaPlayer
     * set, so a later stopTone still resets and releases it. Only the busy tone plays once; the
     * others loop until stopped.
     */
    private void playTone(int type, boolean looping) {
        stopTone(NO_TONE);
        toneType = type;

        AppLogger.logDebug(TAG, "playTone " + type + " " + this);

        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
            setDataSource(type);
            mediaPlayer.setLooping(looping);
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (Exception ex) {
            AppLogger.logException(AppLogger.buildCcTag(getClass()),"", ex);
        }
    }

    /**
     * A type without a case sets no source, so prepare() then fails and playTone logs it.
     */
    private void setDataSource(int type) throws IOException {
        switch (type) {
            case BUSY:
                setDataSourceFromResource(mediaPlayer,  R.raw.busy);
                break;
            case OUTGOING:
                setDataSourceFromResource(mediaPlayer, R.raw.outgoing);
                break;
            case WAITING:
                setDataSourceFromResource(mediaPlayer, R.raw.waiting);
                break;
            case HANDOVER:
                setDataSourceFromResource(mediaPlayer, R.raw.reconnecting);
                break;           
        }
    }

    /**
     * Try-with-resources closes the descriptor once the player has its offset and length; IO and
     * runtime errors go back to playTone, which logs them.
     */
    private void setDataSourceFromResource(MediaPlayer player, int res) throws IOException {
        try (AssetFileDescriptor afd = context.getResources().openRawResourceFd(res)) {
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        } catch (RuntimeException | IOException ex) {
            throw ex;
        } catch (Exception ex) {
            AppLogger.logException(TAG,"Exception in setDataSourceFromResource", ex);
        }
    }

    /**
     * NO_TONE stops whatever is playing, while a given type stops only that tone. The matching
     * player is stopped if still playing and then released, whether it loops or not.
     */
    public void stopTone(int type) {
        AppLogger.logDebug(TAG, "stopTone " + type + " " + this);
        if ((this.toneType == type || NO_TONE == type) && mediaPlayer != null) {
            try {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                // reset() runs before release(); an exception anywhere in this block leaves
                // mediaPlayer non-null.
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
            } catch (Exception ex) {
                AppLogger.logException(TAG,"Exception in stopTone", ex);
            }
        }
    }


    /**
     * The caller must prepare and start the returned player. The user's ringtone is tried first
     * unless none is set or the device reports the Chromebook ARC feature; if that source fails,
     * the bundled phone tone is used instead.
     */
    public static MediaPlayer getRingToneTypePhone(Context context) {
        //		first, check for user phone ring tone
        String uriString = getPhoneRingToneStr(context);
        MediaPlayer mp = new MediaPlayer();
        // on Chromebooks the bundled ring tone is always played
        boolean isChromebook = context.getPackageManager().hasSystemFeature("org.chromium.arc.device_management");
        if ( !TextUtils.isEmpty(uriString) && !isChromebook) {
            Uri ringToneUri = Uri.parse(uriString);
            try {
                mp.setDataSource(context, ringToneUri);
                mp.setLooping(true);
                return mp;
            } catch (Exception e) {
                AppLogger.logDebug(TAG, "no ringtone"); 
            }
        }
        //use standard custom phone ring tone
        try (AssetFileDescriptor afd = context.getResources().openRawResourceFd(R.raw.phone)) {
            mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            mp.setLooping(true);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception ex) {
           AppLogger.logException(TAG,"Exception in setDataSourceFromResource", ex);
        }
        return mp;
    }

    /**
     * Prefers the ringtone chosen in system settings, then the generic default URI. Errors reading
     * either are ignored, and null is returned when neither yields a non-empty string.
     */
    public static String getPhoneRingToneStr(Context context) {
        Uri ringToneUri = null;
        try {
            ringToneUri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
        } catch (Exception e) {  }
        if (ringToneUri == null) {
            try {
                ringToneUri = Settings.System.DEFAULT_RINGTONE_URI;
            } catch (Exception e) {
            }
            if (ringToneUri == null) {
                return null;
            }
        }
        // If found an user ringtone
        String uriString = ringToneUri.toString();
        if (TextUtils.isEmpty(uriString)) {
            uriString = null;
        }
        return uriString;
    }

}
