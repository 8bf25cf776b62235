/*
 * Plays a sound, once or looping, on the alarm stream and stops it after a set number of seconds
 * or once the alarm screen is no longer shown. The constructor fixes the repeat flag and the time
 * limit. Each playSoundOnAlarmStream call creates, runs and releases its own MediaPlayer inside a
 * Runnable posted to a Handler.
 */
package com.jalrenia.amobile.helper;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;

import com.jalrenia.amobile.ui.MainActivity;

import java.io.IOException;

import org.pmw.tinylog.Logger;

public class SoundHelper {
	public static final String TAG = SoundHelper.class.getName();

	private boolean repeat = false;
	private long duration = 1000 * 10;

	public MediaPlayer mMediaPlayer;

	public SoundHelper(boolean repeat, long seconds) {
		this.repeat = repeat;
		// Seconds are stored as milliseconds, so 30 becomes 30000.
		duration = 1000 * seconds;
		Logger.debug(String.format("Repeat [%s] and play for [%s] seconds", repeat, seconds));
	}

	public void playSoundOnAlarmStream(final Uri uriSound, final Context context){
		Logger.info("trying to play alarm: " + uriSound);
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				mMediaPlayer = new MediaPlayer();
				try {
					mMediaPlayer.setDataSource(context, uriSound);
					AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
					// A muted alarm stream skips playback entirely, while the player is still
					// released in finally.
					if(am.getStreamVolume(AudioManager.STREAM_ALARM) != 0) {
						mMediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
						mMediaPlayer.setLooping(repeat);
						mMediaPlayer.prepare();
						mMediaPlayer.start();
						long total = 0;
						// Polls once per second. With a duration of 10000, the tenth tick brings
						// total to 10000 and stops the player, after which isPlaying is false and
						// the loop ends. A non-looping sound that finishes earlier also leaves the
						// loop.
						while (mMediaPlayer.isPlaying()) {
							Thread.sleep(1000);
							total += 1000;

							if(total >= duration || !MainActivity.alarmIsCurrentlyShowing) {
								Logger.debug(String.format("duration limit of [%s] seconds reached or alarm aborted. stopping now",
										duration / 1000));
								mMediaPlayer.stop();
							}
						}
					} else {
						Logger.debug("no audio played: ALARM STREAM is mute!");
					}
				} catch (InterruptedException ignored) {
				} catch (IOException e) {
					Logger.debug("error while playing sound " + e.getMessage());
				} finally {
					mMediaPlayer.release();
					Logger.trace("mediaplayer released");
				}
			}
		});

	}
}
