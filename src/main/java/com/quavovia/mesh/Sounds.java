/*
 * Loads one short sound into a SoundPool when constructed. tock plays it at the current
 * music-stream volume and at double speed. dispose unloads the sound and releases the pool, after
 * which tock must not be called.
 */
package com.quavovia.mesh;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.quavovia.chatgods.R;

public class Sounds {
  AudioManager audioManager;
  SoundPool soundPool;
  int tock;

  public Sounds(Context context) {
    audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
    soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 100);
    tock = soundPool.load(context, R.raw.tock, 1);
  }

  public void tock() {
    float curVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    float maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

    // Volume is the fraction of the music stream's maximum; for example, 6 out of 15 gives 0.4 on
    // both channels.
    float leftVolume = curVolume / maxVolume;
    float rightVolume = curVolume / maxVolume;
    int priority = 1;
    int no_loop = 0;
    float playbackRate = 2f;

    soundPool.play(tock, leftVolume, rightVolume, priority, no_loop, playbackRate);
  }

  public void dispose() {
    soundPool.unload(tock);
    soundPool.release();
  }
}
