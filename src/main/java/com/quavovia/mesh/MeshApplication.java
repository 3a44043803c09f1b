/*
 * Application singleton that publishes itself and a shared Store through static fields. It owns
 * the image upload and download queues and registers for "image" and "media" messages with
 * BGService. handleIncoming sends "store" confirmations to the upload queue and "data" payloads to
 * the download queue. onAnyResume starts BGService when it is not running. getName looks up
 * display names in memory first and then in the store.
 */
package com.quavovia.mesh;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MeshApplication extends Application implements IncomingListener {

	public static MeshApplication instance;
	public static Store store;
	public Bitmap profileBitmap;
	
    public ImageUploadQueue iuQueue=new ImageUploadQueue();
    public ImageDownloadQueue idQueue=new ImageDownloadQueue();
	private HashMap<String, String> names=new HashMap<String, String>();
    
    public MeshApplication() {
	    // Set in the constructor so static callers such as ImageDownloadQueue.cacheData can reach
	    // the application.
	    instance=this;
	    Log.i("MeshApplication", "constructor()");
	    BGService.addIncomingListener("image", this);
	    BGService.addIncomingListener("media", this);
	}
    
	@Override
	public void handleIncoming(JSONObject o) {
		try {
			String id = o.getString("id");
			if("store".equals(id)) {				
				// optString returns "" for a missing key, so imageid is the fallback. Example:
				// {"id":"store","imageid":"42"} confirms upload "42".
				String mediaid = o.optString("mediaid");
				String imageid = o.optString("imageid");
				if(mediaid.length()<=0)
					mediaid=imageid;
				Log.d("iuQueue", "Upload confirmed. dataId="+mediaid);
			    iuQueue.didReceiveUpload(mediaid);
			} else if ("data".equals(id)) {
				Log.d("idQueue", "Received images/audio.");
				// A "data" message must carry a "res" object that maps ids to Base64; if it is
				// missing, the JSONException is caught below.
				JSONObject res=o.getJSONObject("res");
				idQueue.onImageData(res);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
    
	public void onAnyResume() {
        // Starts the service if either the static instance is null or ActivityManager lists no
        // running BGService.
        if(BGService.instance==null || !isMyServiceRunning(BGService.class)) {
            Log.i("MeshApplication", "Service not running, startService()");
            Intent serviceIntent = new Intent(this, BGService.class);
            serviceIntent.setData(Uri.parse("Launch"));
            startService(serviceIntent);
        }
    }
    
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            // Matches by fully qualified class name.
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public String getName(String pid) {
        String ret=names.get(pid);
        if(ret==null && store!=null) {
            // Store key example: pid "7" reads "pid_7_name". A value found there is not copied
            // into names.
            ret=store.get("pid_"+pid+"_name");
        }
        if(ret==null) ret="";
        return ret;
    }

    public void setName(String pid, String name) {
        // Updates only the in-memory map, not the store.
        names.put(pid, name);
    }

    public static String filterVisibleMessage(String s) {
        // indexOf(...) == 0 is a prefix test, e.g. "/photo x" gives "Photo message"; any other
        // text is returned unchanged.
        if (s.indexOf("/photo") == 0)
            return "Photo message";
        else if (s.indexOf("/audio") == 0)
            return "Audio message";
        else if (s.indexOf("/drawing")==0)
            return "Drawing";
        return s;
    }
}
