/*
 * Obtains a GCM registration id for the device and passes it to NetOps.sendGcmRegId. init() does
 * nothing when Google Play services are unavailable. Otherwise it reuses an id cached in the
 * GCMStore preferences if that id was saved under the current app version and has not expired. If
 * not, it registers on an AsyncTask, caches the new id with a fresh expiry, and then reports it.
 */
package com.quavovia.mesh;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

public class GcmInit {
   public static final String PROPERTY_REG_ID = "registration_id";
   private static final String PROPERTY_APP_VERSION = "appVersion";
   private static final String PROPERTY_ON_SERVER_EXPIRATION_TIME = "onServerExpirationTimeMs";
   /**
    * Seven days: 7 × 24 × 3600 × 1000 = 604800000 ms.
    */
   public static final long REGISTRATION_EXPIRY_TIME_MS = 604800000L;
   private static final String TAG = "GcmStart";
   String SENDER_ID = "YOUR_GCM_SENDER_ID";
   SharedPreferences prefs;
   GoogleCloudMessaging gcm;
   /**
    * Empty means no usable id.
    */
   String regId = "";

   public void init(final Activity a) {
      try {
         int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(a.getBaseContext());
         // Any code but SUCCESS skips GCM entirely.
         if(result != ConnectionResult.SUCCESS) {
            Log.i(TAG, "GCM unavailable, result " + result);
            return;
         }

         // An id that is missing, saved under another app version, or expired comes back empty and
         // forces a new registration.
         this.regId = this.getRegistrationId(a);
         if(this.regId.length() == 0) {
            this.registerBackground(a);
         } else {
            this.onRegId(this.regId);
         }

         // Kept for later use; the background task creates its own instance when this is still
         // null.
         this.gcm = GoogleCloudMessaging.getInstance(a);
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   private void onRegId(String regId) {
      NetOps.sendGcmRegId(regId);
   }

   /**
    * Returns the cached id only when its stored versionCode equals the current one and its expiry
    * has not passed. For example, an id saved under version 3 is discarded after an update to
    * version 4.
    */
   private String getRegistrationId(Activity a) {
      SharedPreferences prefs = this.getGCMPreferences(a);
      String stored = prefs.getString(PROPERTY_REG_ID, "");
      String registrationId;
      if(stored.length() == 0) {
         Log.v(TAG, "Registration not found.");
         registrationId = "";
      } else {
         int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
         int currentVersion = this.getAppVersion(a.getApplicationContext());
         registrationId = stored;
         if(registeredVersion != currentVersion || this.isRegistrationExpired(a)) {
            Log.v(TAG, "App version changed or registration expired.");
            registrationId = "";
         }
      }

      return registrationId;
   }

   private SharedPreferences getGCMPreferences(Activity a) {
      return a.getSharedPreferences("GCMStore", Context.MODE_PRIVATE);
   }

   /**
    * NameNotFoundException is rethrown as a RuntimeException, so callers need no catch.
    */
   private static int getAppVersion(Context ctx) {
      try {
         PackageInfo packageInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
         return packageInfo.versionCode;
      } catch (PackageManager.NameNotFoundException e) {
         throw new RuntimeException("Could not get package name: " + e);
      }
   }

   private boolean isRegistrationExpired(Activity a) {
      long expirationTime = this.getGCMPreferences(a).getLong(PROPERTY_ON_SERVER_EXPIRATION_TIME, -1L);
      // A missing expiry reads as -1, so it always counts as expired.
      return System.currentTimeMillis() > expirationTime;
   }

   /**
    * register() blocks on the network, so it runs in doInBackground. onPostExecute runs on the UI
    * thread and reports regId even after an IOException, when regId is still empty.
    */
   private void registerBackground(final Activity a) {
      (new AsyncTask<Void, Void, String>() {
         protected String doInBackground(Void... params) {
            String msg;
            try {
               if(GcmInit.this.gcm == null) {
                  GcmInit.this.gcm = GoogleCloudMessaging.getInstance(a);
               }

               GcmInit.this.regId = GcmInit.this.gcm.register(GcmInit.this.SENDER_ID);
               msg = "Device registered, registration id=" + GcmInit.this.regId;
               GcmInit.this.setRegistrationId(a, GcmInit.this.regId);
            } catch (IOException ex) {
               msg = "Error :" + ex.getMessage();
            }

            return msg;
         }

         protected void onPostExecute(String msg) {
            GcmInit.this.onRegId(GcmInit.this.regId);
         }
      }).execute(null, null, null);
   }

   /**
    * Stores the id, the versionCode and an expiry seven days from now in one commit, which writes
    * synchronously on the background thread.
    */
   private void setRegistrationId(Activity a, String regId) {
      SharedPreferences prefs = this.getGCMPreferences(a);
      int appVersion = this.getAppVersion(a.getApplicationContext());
      Log.v(TAG, "Saving regId on app version " + appVersion);
      SharedPreferences.Editor editor = prefs.edit();
      editor.putString(PROPERTY_REG_ID, regId);
      editor.putInt(PROPERTY_APP_VERSION, appVersion);
      long expirationTime = System.currentTimeMillis() + REGISTRATION_EXPIRY_TIME_MS;
      editor.putLong(PROPERTY_ON_SERVER_EXPIRATION_TIME, expirationTime);
      editor.commit();
   }
}
