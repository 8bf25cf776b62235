/*
 * Plays one sound on an AsyncTask background thread and blocks that thread until playback ends.
 * Callers set the URI and the audio stream type before executing the task; if the stream is never
 * set, it stays 0. A null or blank URI ends the task without playing, and the player is released
 * on every path.
 */
package com.jalrenia.amobile.helper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.pmw.tinylog.Logger;

public class AsyncSoundPlayer extends AsyncTask<Void, Void, Void> {

    public static final String TAG = "com.jalrenia.amobile.helper.AsyncSoundPlayer";

    @SuppressLint("StaticFieldLeak")
    private Context context;
    private Uri soundUri;
    private int soundStream;

    public AsyncSoundPlayer(Context context) {
        this.context = context;
    }

    public void setSoundUri(Uri soundUri) {
        this.soundUri = soundUri;
    }

    public void setSoundStream(int soundStream) {
        this.soundStream = soundStream;
    }

    @Override
    protected Void doInBackground(Void... params) {

        MediaPlayer mediaPlayer = new MediaPlayer();

        // The player already exists at this point, so it must be released on this early return as
        // well.
        if(soundUri == null || StringUtils.isBlank(soundUri.toString())){
            Logger.debug("Cannot play empty sound. Nothing to do.");
            mediaPlayer.release();
            return null;
        }

        try {
            mediaPlayer.setDataSource(context, soundUri);
            mediaPlayer.setAudioStreamType(soundStream);
            mediaPlayer.prepare();
            mediaPlayer.start();

            // Keep the task alive until playback has finished
            while (mediaPlayer.isPlaying()) {
                // Polls every 100 ms. The task returns only once isPlaying turns false, or when an
                // interrupted sleep is caught and logged by the generic catch.
                Thread.sleep(100);
            }
        } catch (IOException e) {
            Logger.error( "Failed setting Sound Source", e );
        }catch (Exception e){
            Logger.error(e.getMessage(), e);
            CrashlyticsWrapper.logException(e);
        } finally {
            mediaPlayer.release();
        }

        return null;
    }
}
