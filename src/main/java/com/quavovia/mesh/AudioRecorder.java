/*
 * Records microphone audio to timestamped 3GP files and plays audio files on five MediaPlayer
 * slots that are reused round-robin. A player, its listener and its file name sit at the same
 * index of three parallel arrays, and every access locks the players array. One shared Timer runs
 * two tasks: PlaybackCounter reports playback progress every 125 ms, and TimeCounter reports
 * elapsed recording time and stops the recording at the limit. click() alternates between record()
 * and stopRecording(), and onPause() releases all players and ends any recording.
 */
package com.quavovia.mesh;

import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class AudioRecorder implements MediaPlayer.OnCompletionListener {
   private static final String LOG_TAG = "AudioRecorder";
   /**
    * Limit checked by TimeCounter; once 15 seconds have passed, the stop is posted to the UI
    * thread.
    */
   private static float MAX_RECTIME_SECS = 15.0F;
   /**
    * Static, so getFilePath() returns the path from the latest record() call on any instance.
    */
   private static String tmpFileName = "";
   AudioRecorderListener listener;
   private MediaRecorder mRecorder = null;
   /**
    * Size of the three parallel arrays: slot n holds a player, the listener told of its progress,
    * and the file it plays.
    */
   private int maxPlayers = 5;
   private MediaPlayer[] players;
   private AudioPlayerListener[] playerListeners;
   private String[] playingFiles;
   /**
    * Next slot to fill; it advances 0, 1, 2, 3, 4 and then wraps back to 0.
    */
   private int currPlayer;
   /**
    * Non-null only while a progress task is scheduled: playAudio() creates one when this is null,
    * and the task clears it once nothing is playing.
    */
   PlaybackCounter playCounter;
   String fileDir;
   /**
    * Lets TimeCounter, which runs on the Timer thread, post stopRecording() to the UI thread.
    */
   Runnable stopRecordingOnUIThread;
   TimeCounter counter;
   Timer timer;
   boolean isRecording;

   public AudioRecorder(AudioRecorderListener l) {
      this.players = new MediaPlayer[this.maxPlayers];
      this.playerListeners = new AudioPlayerListener[this.maxPlayers];
      this.playingFiles = new String[this.maxPlayers];
      this.currPlayer = 0;
      this.playCounter = null;
      this.stopRecordingOnUIThread = new Runnable() {
         public void run() {
            AudioRecorder.this.stopRecording();
         }
      };
      this.timer = new Timer();
      this.isRecording = false;
      this.listener = l;
      File dataDir = new File(Environment.getDataDirectory().getAbsolutePath() + "/audio");
      if(!dataDir.exists()) {
         dataDir.mkdirs();
      }

      // Recordings are written to a ChatGods/audio folder under the public Pictures directory,
      // which is kept as fileDir.
      File storageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() + File.separator + "ChatGods" + File.separator + "audio");
      if(!storageDir.exists()) {
         storageDir.mkdirs();
      }

      this.fileDir = storageDir.getAbsolutePath();
   }

   /**
    * Toggles playback of a file. If a slot is already playing the same path, that player is
    * stopped and its listener gets 1.0. Otherwise the loop runs past all five slots and the file
    * starts in slot currPlayer.
    */
   public void playAudio(String file, AudioPlayerListener l) {
      synchronized(this.players) {
         int n = 0;

         while(true) {
            if(n >= this.maxPlayers) {
               // Not playing yet: reuse the next slot in round-robin order
               if(this.players[this.currPlayer] != null) {
                  // The slot's old player is released even if it is still playing. For example,
                  // after starts in slots 0 to 4, the sixth start cuts off slot 0.
                  this.players[this.currPlayer].release();
               }

               this.players[this.currPlayer] = new MediaPlayer();

               try {
                  this.players[this.currPlayer].setDataSource(file);
                  this.players[this.currPlayer].prepare();
                  this.players[this.currPlayer].start();
                  this.players[this.currPlayer].setOnCompletionListener(this);
                  this.playerListeners[this.currPlayer] = l;
                  if(this.playCounter == null) {
                     this.playCounter = new PlaybackCounter();
                     // Polling starts at once and repeats every 125 ms; one task serves all slots.
                     this.timer.scheduleAtFixedRate(this.playCounter, 0L, 125L);
                  }

                  this.playingFiles[this.currPlayer] = file;
                  // Advanced only after a successful start, so after a failed prepare the same
                  // slot is released and retried on the next call.
                  this.currPlayer = (this.currPlayer + 1) % this.maxPlayers;
               } catch (IOException e) {
                  Log.e(LOG_TAG, "playAudio/prepare() failed");
               }
               break;
            }

            // The same file is already playing: stop it instead
            if(this.players[n] != null && this.playerListeners[n] != null && this.playingFiles[n].equals(file) && this.players[n].isPlaying()) {
               this.players[n].stop();
               this.players[n].release();
               this.players[n] = null;
               // Reports completion so the caller sees the stopped file as finished.
               this.playerListeners[n].onPositionUpdate(1.0F);
               this.playerListeners[n] = null;
               break;
            }

            ++n;
         }
      }

   }

   /**
    * Releases every player without notifying any listener; listeners and file names stay in their
    * arrays.
    */
   public void stopPlaying() {
      synchronized(this.players) {
         for(int n = 0; n < this.maxPlayers; ++n) {
            if(this.players[n] != null) {
               this.players[n].release();
               this.players[n] = null;
            }
         }

      }
   }

   /**
    * Output file is named rec_<millis>.3gp and holds AMR narrowband audio in a 3GP container.
    */
   public void record() {
      tmpFileName = this.fileDir + String.format("/rec_%d.3gp", System.currentTimeMillis());
      this.mRecorder = new MediaRecorder();
      this.mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
      // MediaRecorder needs the output format set after the audio source and before the encoder,
      // so these setters must keep this order.
      this.mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
      this.mRecorder.setOutputFile(tmpFileName);
      this.mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

      try {
         this.mRecorder.prepare();
         this.mRecorder.start();
         this.counter = new TimeCounter();
         // The elapsed-time task first runs 125 ms after recording starts, then every 125 ms.
         this.timer.scheduleAtFixedRate(this.counter, 125L, 125L);
      } catch (IOException e) {
         // On failure no counter is scheduled and mRecorder is null, so a later stopRecording()
         // does nothing.
         Log.e(LOG_TAG, "record/prepare() failed");
         this.mRecorder.release();
         this.mRecorder = null;
      }

   }

   /**
    * Each step has its own null check, so a second call, for example from onPause() after the time
    * limit, has no effect; the listener hears onRecordingStopped only when a recorder existed.
    */
   public void stopRecording() {
      if(this.mRecorder != null) {
         this.mRecorder.stop();
         this.mRecorder.release();
         this.mRecorder = null;
         this.listener.onRecordingStopped();
      }

      if(this.counter != null) {
         this.counter.cancel();
         this.counter = null;
      }

   }

   /**
    * Path chosen by the latest record() call, even if prepare failed; empty before any call.
    */
   public String getFilePath() {
      return tmpFileName;
   }

   public void onPause() {
      this.stopPlaying();
      this.stopRecording();
   }

   /**
    * The first call records and the next one stops; isRecording flips after every call.
    */
   public void click() {
      if(!this.isRecording) {
         this.record();
      } else {
         this.stopRecording();
      }

      if(this.isRecording) {
         this.isRecording = false;
      } else {
         this.isRecording = true;
      }
   }

   public boolean isRecording() {
      return this.isRecording;
   }

   /**
    * Finds the finished player by identity, sends its listener 1.0 and clears the listener, which
    * also makes PlaybackCounter skip that slot. The player stays in its slot until it is reused or
    * released.
    */
   public void onCompletion(MediaPlayer mp) {
      synchronized(this.players) {
         for(int n = 0; n < this.maxPlayers; ++n) {
            if(this.players[n] == mp && this.playerListeners[n] != null) {
               this.playerListeners[n].onPositionUpdate(1.0F);
               this.playerListeners[n] = null;
               break;
            }
         }
      }

   }

   /**
    * Clears the listeners so progress updates stop; the players are not released here.
    */
   public void dispose() {
      this.listener = null;
      synchronized(this.players) {
         for(int n = 0; n < this.maxPlayers; ++n) {
            this.playerListeners[n] = null;
         }
      }

   }

   /**
    * Runs on the Timer thread. On each tick it sends position divided by duration to every slot
    * that is playing and has a listener; for example, 3000 of 12000 ms gives 0.25.
    */
   class PlaybackCounter extends TimerTask {
      public void run() {
         synchronized(AudioRecorder.this.players) {
            boolean somePlaying = false;

            for(int n = 0; n < AudioRecorder.this.maxPlayers; ++n) {
               if(AudioRecorder.this.players[n] != null && AudioRecorder.this.playerListeners[n] != null && AudioRecorder.this.players[n].isPlaying()) {
                  float position = AudioRecorder.this.players[n].getCurrentPosition();
                  float duration = AudioRecorder.this.players[n].getDuration();
                  AudioRecorder.this.playerListeners[n].onPositionUpdate(position / duration);
                  somePlaying = true;
               }
            }

            // Cancels itself after a tick in which nothing played, so the next playAudio()
            // schedules a new task.
            if(!somePlaying) {
               this.cancel();
               AudioRecorder.this.playCounter = null;
            }

         }
      }
   }

   class TimeCounter extends TimerTask {
      /**
       * Set when record() creates the task, so the first report, 125 ms later, is about 0.125
       * seconds.
       */
      long startTs = System.currentTimeMillis();

      public void run() {
         long now = System.currentTimeMillis();
         float secs = (now - this.startTs) / 1000.0F;
         AudioRecorder.this.listener.onTimeCounter(secs);
         // Stop automatically once the maximum recording time is reached
         if(secs >= AudioRecorder.MAX_RECTIME_SECS) {
            // The cast requires the recorder's listener to be a ChatActivity, whose runOnUiThread
            // moves stopRecording() off the Timer thread.
            ChatActivity activity = (ChatActivity)AudioRecorder.this.listener;
            activity.runOnUiThread(AudioRecorder.this.stopRecordingOnUIThread);
         }

      }
   }

   /**
    * Receives playback progress as a fraction from 0 to 1; 1.0 is sent when playback completes or
    * is stopped by a second playAudio() call.
    */
   interface AudioPlayerListener {
      void onPositionUpdate(float position);
   }

   /**
    * onTimeCounter is called on the Timer thread; onRecordingStopped is called from
    * stopRecording().
    */
   interface AudioRecorderListener {
      void onRecordingStopped();

      void onTimeCounter(float secs);
   }
}
