/*
 * Plays one voicemail recording at a time through a single static MediaPlayer and reports its
 * lifecycle to a ContactCallback. play tears down any current player, then on a new thread builds
 * a fresh one and picks the source by the form of the string: an "android.resource:" URI, a local
 * file path, or an http(s) URL. The prepared listener calls onReset then onEntryAdded, completion
 * calls onEntryRemoved then release, and every failure path calls onEntryChanged. The other public
 * methods act on the shared static player and return false or 0, or do nothing, while it is null.
 */
package org.belrito.iris.audio;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

import com.belrito.android.log.AppLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;

import org.belrito.iris.adapter.VoicemailAdapter;
import org.belrito.iris.callback.ContactCallback;
import org.belrito.iris.util.PCMDecoder;

/**
 * Player Class responsible for playing audio. Handles various events of media player.
 */

public class AudioPlayer {

    /**
     * Shared holder returned by getInstance; it is replaced whenever the static player is null, so
     * the paused flag and listener do not outlive a release.
     */
    private static AudioPlayer instance = null;

    // a new instance is created whenever no media player is active
    public static AudioPlayer getInstance() {
        if (mediaPlayer == null) {
            instance = new AudioPlayer();
        }
        return instance;
    }

    /**
     * Target of the lifecycle callbacks; release sets it to null, so later null-checked callbacks
     * from a torn-down player are skipped.
     */
    private ContactCallback mediaStatusListener = null;

    /**
     * Static so that every instance returned by getInstance drives the same player; getInstance
     * uses its nullness to decide whether to build a new instance.
     */
    private static MediaPlayer mediaPlayer = null;

    /**
     * Set only by pause; cleared by resume, stop, completion and error.
     */
    private boolean paused = false;

    /**
     * Plays the audio at the given url or file path on a background thread
     * @param audioUrl url to play
     */
    public void play(final Context context, final String audioUrl, final ContactCallback listener, final VoicemailAdapter.VoicemailViewHolder holder) {
        // A null URL is only logged, and the listener gets no callback for it.
        if (audioUrl == null) {
            AppLogger.logDebug("AudioPlayer", "Audio is not played, Url is null");
            return;
        }
        // Any earlier playback is torn down on the caller's thread before the worker starts, so
        // two players never run together; the earlier listener is replaced below without being
        // told.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // Stored before the thread starts so that callbacks from the new player reach the new
        // listener.
        mediaStatusListener = listener;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Created on the worker thread; until this runs, isPlaying reports false and
                // getDuration returns 0.
                mediaPlayer = new MediaPlayer();
                MediaPlayer player = mediaPlayer;
                try {
                    if (player != null) {
                        // Registered before any prepare call so that the asynchronous http
                        // preparation below still reaches it.
                        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer mp) {
                                if (mediaStatusListener != null) {
                                    mediaStatusListener.onReset();
                                    mediaStatusListener.onEntryAdded(holder);
                                }
                                AppLogger.logDebug("AudioPlayer", "MEDIA PREAPRED LISTER");
                            }
                        });

                        // The prefix picks the source: "android.resource:" is a packaged resource,
                        // anything not starting with "http" is a file path, and the rest (https
                        // included) is a network URL.
                        if (audioUrl.startsWith("android.resource:")) {
                            mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                            mediaPlayer.setDataSource(context, Uri.parse(audioUrl));
                            try {
                                // Synchronous prepare on this worker thread; a failure here is
                                // reported with onEntryChanged.
                                mediaPlayer.prepare();
                            } catch (Exception e) {
                                AppLogger.logException("AudioPlayer",e.getMessage(),e);
                                mediaStatusListener.onEntryChanged(holder);
                            }
                            // Playback starts right away in this branch, because prepare has
                            // already returned.
                            mediaPlayer.start();
                        } else if (!audioUrl.startsWith("http")) {
                            try {
                                // No start call is made in this branch; the player is only left
                                // prepared.
                                prepareFromFile(audioUrl);
                            } catch (IOException mpe) {
                                // On an IOException (a missing file throws FileNotFoundException,
                                // which counts), the file is decoded once with PCMDecoder and
                                // prepared again; a second failure is only reported.
                                try {
                                    PCMDecoder pcmDecoder = new PCMDecoder();
                                    pcmDecoder.decode(audioUrl, null, null);
                                    // The failed attempt left a data source set, and setDataSource
                                    // is only accepted again after reset returns the player to
                                    // idle.
                                    mediaPlayer.reset();
                                    prepareFromFile(audioUrl);
                                } catch (Exception exp) {
                                    AppLogger.logException("AudioPlayer",exp.getMessage(),exp);
                                    mediaStatusListener.onEntryChanged(holder);
                                }
                            } catch (Exception exp) {
                                AppLogger.logException("AudioPlayer",exp.getMessage(),exp);
                                mediaStatusListener.onEntryChanged(holder);
                            }
                        }
                        else {
                            // Returns the player to idle before the data source is set, and the
                            // request carries the single Content-Type header built below.
                            mediaPlayer.reset();
                            Uri audioURI = Uri.parse(audioUrl);
                            HashMap<String, String> headers = new HashMap<String, String>();
                            headers.put("Content-Type", "application/json");
                            mediaPlayer.setDataSource(context.getApplicationContext(), audioURI, headers);
                            mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                            // Returns at once; the prepared listener fires later, when the stream
                            // is ready.
                            mediaPlayer.prepareAsync();
                        }
                        // Registered after the source is set; on completion it clears paused,
                        // reports onEntryRemoved, then releases the player.
                        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                AppLogger.logDebug("AudioPlayer", "AUDIO PLAYING COMPLETED");
                                if (mediaStatusListener != null) {
                                    AppLogger.logDebug("AudioPlayer", "onCompletion");
                                    paused = false;
                                    if (mediaStatusListener != null)
                                        mediaStatusListener.onEntryRemoved(holder);
                                }
                                release();
                            }
                        });

                        // Returning true marks the error as handled, which per MediaPlayer's
                        // contract keeps the completion listener from also firing.
                        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                            @Override
                            public boolean onError(final MediaPlayer mp, int what, int extra) {
                                paused = false;
                                mediaStatusListener.onEntryChanged(holder);
                                return true;
                            }
                        });

                    }
                } catch (IllegalArgumentException iae) {
                    if (mediaStatusListener != null) {
                        mediaStatusListener.onEntryChanged(holder);
                    }
                    AppLogger.logException("AudioPlayer",iae.getMessage(),iae);
                } catch (SecurityException se) {
                    if (mediaStatusListener != null) {
                        mediaStatusListener.onEntryChanged(holder);
                    }
                    AppLogger.logException("AudioPlayer",se.getMessage(),se);
                } catch (IllegalStateException ise) {
                    if (mediaStatusListener != null) {
                        mediaStatusListener.onEntryChanged(holder);
                    }
                    AppLogger.logException("AudioPlayer",ise.getMessage(),ise);
                } catch (IOException e) {
                    if (mediaStatusListener != null) {
                        AppLogger.logDebug("AudioPlayer", "4");
                        mediaStatusListener.onEntryChanged(holder);
                    }
                    AppLogger.logException("AudioPlayer",e.getMessage(),e);
                } catch (Exception e) {
                    if (mediaStatusListener != null) {
                        AppLogger.logDebug("AudioPlayer", "5");
                        mediaStatusListener.onEntryChanged(holder);
                    }
                    AppLogger.logException("AudioPlayer",e.getMessage(),e);
                }
            }
        });
        // play returns before any preparation happens; all results arrive through the listener.
        thread.start();
    }

    /**
     * Method is responsible for preparing mediaplayer object with the desired file
     */
    private void prepareFromFile(String path) throws Exception {
        // The stream is closed in finally once prepare returns or throws; any IOException from
        // opening or preparing reaches play's retry path.
        File file = new File(path);
        FileInputStream fis = new FileInputStream(file);
        try {
            mediaPlayer.setDataSource(fis.getFD());
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
            AppLogger.logDebug("AudioPlayer", "mPlayer calling prepare ");
            mediaPlayer.prepare();
        } finally {
            fis.close();
        }
    }

    /**
     * Returns true if playing
     */
    public boolean isPlaying() {
        // False while no player exists, including the moment between play returning and the worker
        // creating the player.
        return mediaPlayer != null ? mediaPlayer.isPlaying() : false;
    }

    /**
     * Return true if it is paused
     */
    public boolean isPaused() {
        return paused;
    }

    /**
     * Returns the current playback position
     */
    public int getCurrentPosition() {
        // Position in milliseconds, or 0 with no player.
        return mediaPlayer != null ? mediaPlayer.getCurrentPosition() : 0;
    }

    /**
     * Used to resume playing
     */
    public void resume() {
        // Clears paused and calls start without checking the player's state.
        if (mediaPlayer != null) {
            paused = false;
            mediaPlayer.start();
        }
    }

    /**
     * Used to pause playing
     */
    public void pause(VoicemailAdapter.VoicemailViewHolder holder) {
        // Acts only while audio is actually playing, so pausing during preparation or a second
        // time sends no onEntryMoved.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            paused = true;
            mediaPlayer.pause();
            if (mediaStatusListener != null)
                mediaStatusListener.onEntryMoved(holder);
        }
    }

    /**
     * Used to stop playing
     */
    public void stop() {
        // Stops but keeps the player; only release clears the static field.
        if (mediaPlayer != null) {
            paused = false;
            mediaPlayer.stop();
        }
    }

    /**
     * Returns the duration of the media
     */
    public int getDuration() {
        // Duration in milliseconds, or 0 with no player.
        return mediaPlayer != null ? mediaPlayer.getDuration() : 0;
    }

    /**
     * Seeks the player to the given position
     */
    public void seekTo(int position) {
        if (mediaPlayer != null) {
            // Position is in milliseconds, matching getDuration.
            mediaPlayer.seekTo(position);
        }
    }


    /**
     * Used to release play, also cleaning up the assets
     */
    public void release() {
        // The listener is cleared first so that callbacks after teardown skip their null-checked
        // notifications; the player is then stopped, reset, released and nulled, and the next
        // getInstance builds a new instance.
        if (mediaStatusListener != null) {
            AppLogger.logDebug("AudioPlayer", "releasePlayer");
            mediaStatusListener = null;
        }

        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
