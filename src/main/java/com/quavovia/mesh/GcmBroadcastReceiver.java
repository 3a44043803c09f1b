/*
 * Receives GCM push intents and shows a notification for each one that is neither a send error nor
 * a deleted-messages notice. The sender and text are taken from the extras key1 and key2 and
 * passed to NotificationHelper.
 */
package com.quavovia.mesh;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GcmBroadcastReceiver extends BroadcastReceiver {
   public static final int NOTIFICATION_ID = 1;
   static final String TAG = GcmBroadcastReceiver.class.getSimpleName();
   Context ctx;

   public void onReceive(Context context, Intent intent) {
      GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
      String messageType = gcm.getMessageType(intent);
      Log.i("GcmReceiver", "onReceive()");
      this.ctx = context;
      if(!GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType) && !GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
         this.sendNotification(context, intent.getExtras());
      }

      // The result is set to OK for every intent, including the skipped error types.
      this.setResultCode(Activity.RESULT_OK);
   }

   private void sendNotification(Context c, Bundle data) {
      Log.i("GcmReceiver", "sendNotification()");
      String from = data.getString("key1");
      String m = data.getString("key2");
      NotificationHelper.send(c, from, m);
   }
}
