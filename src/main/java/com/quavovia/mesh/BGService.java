/*
 * Long-running service that owns the Network connection, routes incoming JSON messages by their
 * target field to registered listeners, and stops itself once no activity has been visible for a
 * set time. Activities report their visibility through static setters. A ping thread started in
 * onStartCommand sends PING every minute and checks how long the app has been hidden. Strings sent
 * before the network starts wait in a static queue that is flushed when it starts. Chat messages
 * reach this service's own handleIncoming(JSONObject), which either broadcasts them or posts a
 * notification.
 */
package com.quavovia.mesh;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class BGService extends IntentService implements NetworkListener, IncomingListener {
   public static final boolean DEBUG = false;
   /**
    * One minute between pings, and so between checks of the hidden time.
    */
   protected static final long PING_INTERVAL = 60000L;
   /**
    * 15 minutes hidden before the service stops; the 45-minute limit below applies when
    * isGCMAvailable is false.
    */
   private static final long STOP_AFTER_TIME = 900000L;
   private static final long STOP_AFTER_TIME_NO_GCM = 2700000L;
   /**
    * Set by the constructor; static methods such as send() and checkHiddenTime() reach the running
    * service through it.
    */
   public static BGService instance;
   public static boolean isGCMAvailable = true;
   private static boolean mainActivityVisible;
   private static boolean chatActivityVisible;
   private static boolean gameActivityVisible;
   /**
    * Zero while any activity is visible; otherwise the time at which all of them became hidden.
    */
   private static long becameHiddenAt;
   public static String pid;
   public static String name;
   /**
    * Keyed by the t field of incoming messages. Each target has one listener, and a later add
    * replaces an earlier one.
    */
   private static HashMap<String, IncomingListener> listeners = new HashMap<>();
   /**
    * Holds strings sent before the network started; onStartCommand flushes them in order.
    */
   private static ArrayList<String> sendQueue = new ArrayList<>();
   public Network net;

   public BGService() {
      super(null);
      this.net = new Network(this);
      instance = this;
      this.log("constructor()");
   }

   /**
    * The body is empty, so log() calls have no effect.
    */
   public void log(String s) {
   }

   public static boolean isChatActivityVisible() {
      return chatActivityVisible;
   }

   public static boolean isMainActivityVisible() {
      return mainActivityVisible;
   }

   public static boolean isGameActivityVisible() {
      return gameActivityVisible;
   }

   public static void setMainActivityVisible(boolean b) {
      mainActivityVisible = b;
      visibilityChange();
   }

   public static void setChatActivityVisible(boolean b) {
      chatActivityVisible = b;
      visibilityChange();
   }

   public static void setGameActivityVisible(boolean b) {
      gameActivityVisible = b;
      visibilityChange();
   }

   /**
    * Called by every setter. Any call that leaves all three hidden resets the clock to now, even
    * if the app was already hidden.
    */
   private static void visibilityChange() {
      if(!mainActivityVisible && !chatActivityVisible && !gameActivityVisible) {
         becameHiddenAt = System.currentTimeMillis();
      } else {
         becameHiddenAt = 0L;
      }
   }

   // Stops the service once no activity has been visible for long enough
   private static void checkHiddenTime() {
      // Starts the clock at the first check when no setter has run yet.
      if(!mainActivityVisible && !chatActivityVisible && !gameActivityVisible && becameHiddenAt == 0L) {
         becameHiddenAt = System.currentTimeMillis();
      }

      // For example, with GCM available and all activities hidden, a check about 16 minutes later
      // finds more than 900000 ms and stops the service.
      long hiddenFor = becameHiddenAt;
      if(hiddenFor > 0L) {
         hiddenFor = System.currentTimeMillis() - becameHiddenAt;
         long limit;
         if(isGCMAvailable) {
            limit = STOP_AFTER_TIME;
         } else {
            limit = STOP_AFTER_TIME_NO_GCM;
         }

         if(hiddenFor > limit) {
            Log.d("BGService", "Hidden for some time, killing service.");
            Intent i = new Intent(instance, BGService.class);
            instance.stopService(i);
         }
      }

   }

   protected void onHandleIntent(Intent intent) {
      this.handleIntent(intent);
   }

   private void handleIntent(Intent intent) {
      if(intent != null) {
         String dataString = intent.getDataString();
         this.log("handleIntent: " + dataString);
      }

   }

   /**
    * Synchronized, so start commands run one at a time. The msg target is registered on every
    * call. The network start, ping thread, pid send and queue flush happen only while the network
    * is not yet started.
    */
   public synchronized int onStartCommand(Intent intent, int flags, int startId) {
      Log.d("BGService", "onStartCommand()");
      this.handleIntent(intent);
      if(pid == null) {
         pid = Installation.id(this);
      }

      addIncomingListener("msg", this);
      if(!this.net.isStarted) {
         this.net.start();
         (new Thread(new Runnable() {
            public void run() {
               // Loops while net.isStarted is true, sleeping 60 seconds between pings; an
               // interrupt only cuts one sleep short.
               while(BGService.this.net.isStarted) {
                  BGService.this.net.send("PING");
                  BGService.checkHiddenTime();

                  try {
                     Thread.sleep(PING_INTERVAL);
                  } catch (InterruptedException e) {
                  }
               }

            }
         })).start();
         // The pid is sent before any queued string.
         this.net.sendPid();
         // Locked so that send() cannot add to the queue while it is being flushed and cleared.
         synchronized(sendQueue) {
            Iterator<String> it = sendQueue.iterator();

            while(it.hasNext()) {
               String s = it.next();
               this.net.send(s);
            }

            sendQueue.clear();
         }
      }

      // The system recreates the service if it is killed.
      return START_STICKY;
   }

   public void onDestroy() {
      Log.d("BGService", "onDestroy()");
      this.net.stop();
      super.onDestroy();
   }

   /**
    * Accepts only strings longer than one character that start with '{'. The object's t names the
    * target and its d payload goes to that target's listener. A missing listener is logged, except
    * for the game target. The lookup is locked, but the listener is called outside the lock.
    */
   public void handleIncoming(String s) {
      this.log("handleIncoming: " + s);
      if(s != null && s.length() > 1 && s.charAt(0) == '{') {
         try {
            JSONObject o = (JSONObject)(new JSONTokener(s)).nextValue();
            String target = o.getString("t");
            JSONObject data = o.getJSONObject("d");
            IncomingListener l;
            synchronized(listeners) {
               l = listeners.get(target);
            }
            if(l != null) {
               l.handleIncoming(data);
            } else if(!"game".equals(target)) {
               Log.e("BGService", "No listener for target: " + s);
            }
         } catch (JSONException e) {
            Log.e("BGService", "Bad incoming: " + s);
         } catch (ClassCastException e) {
         }
      }

   }

   /**
    * Acts only on payloads with id recv. It reads from, m, ts and the optional sender. It posts a
    * notification when neither the chat nor the main activity is visible, so a visible game alone
    * still notifies; otherwise it broadcasts to this package, with ts as a string.
    */
   public void handleIncoming(JSONObject o) {
      try {
         String id = o.getString("id");
         if("recv".equals(id)) {
            String from = o.getString("from");
            String m = o.getString("m");
            long ts = o.getLong("ts");
            String sender = null;
            if(o.has("sender")) {
               sender = o.getString("sender");
            }

            if(!chatActivityVisible && !mainActivityVisible) {
               NotificationHelper.send(MeshApplication.instance, from, m);
            } else {
               Intent i = new Intent(MainActivity.BROADCAST_MSG);
               i.putExtra(MainActivity.EXTRA_PID, from);
               i.putExtra(MainActivity.EXTRA_SENDER, sender);
               i.putExtra(MainActivity.EXTRA_MESSAGE, m);
               i.putExtra(MainActivity.EXTRA_TIME, String.valueOf(ts));
               i.setPackage(this.getPackageName());
               this.sendBroadcast(i);
            }
         }
      } catch (JSONException e) {
         e.printStackTrace();
      }

   }

   public static void addIncomingListener(String target, IncomingListener l) {
      synchronized(listeners) {
         listeners.put(target, l);
      }
   }

   /**
    * Removes every target mapped to this exact instance. Keys are collected first because removing
    * entries while iterating the map would break the iterator.
    */
   public static void removeIncomingListener(IncomingListener l) {
      synchronized(listeners) {
         if(listeners.containsValue(l)) {
            ArrayList<String> toRemove = new ArrayList<>();
            Iterator it = listeners.entrySet().iterator();

            while(it.hasNext()) {
               Map.Entry e = (Map.Entry)it.next();
               if(e.getValue() == l) {
                  toRemove.add((String)e.getKey());
               }
            }

            it = toRemove.iterator();

            while(it.hasNext()) {
               String key = (String)it.next();
               listeners.remove(key);
            }
         }

      }
   }

   /**
    * Queues the string when there is no instance or its network is not started; the queue is
    * flushed only when onStartCommand starts the network.
    */
   public static void send(String str) {
      if(instance != null && instance.net.isStarted) {
         instance.net.send(str);
      } else {
         synchronized(sendQueue) {
            sendQueue.add(str);
         }
      }

   }

   public String getPid() {
      return pid;
   }
}
