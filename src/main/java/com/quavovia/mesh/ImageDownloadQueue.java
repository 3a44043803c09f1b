/*
 * Tracks image ids through the states queued, pending and done in a map keyed by id. Ids are
 * batched into a single {"dl": [...]} message sent through BGService. Returned Base64 payloads are
 * written into the app cache directory with the id as the file name. addDownload only queues an
 * id, so requestDownloads must follow before anything is sent; addDownloads does both. onImageData
 * decodes and caches each entry, marks it done, and then notifies the listeners once.
 */
package com.quavovia.mesh;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImageDownloadQueue {
        
	/**
	 * state starts as queued; requestDownloads moves it to pending and markDownloaded moves it to
	 * done.
	 */
	class DownloadItem {
	    public String id;
	    public DownloadState state;
	    public DownloadItem(String id) {
	        this.id=id;
	        state=DownloadState.queued;
		}
	}
	
	private final ArrayList<OnImagesDownloadedListener> listeners = new ArrayList<OnImagesDownloadedListener>();
	/**
	 * Entries are never removed, so the map also remembers ids that are already done.
	 */
	private HashMap<String, DownloadItem> map=new HashMap<String, DownloadItem>();
	
	interface OnImagesDownloadedListener {
	    public void onImagesDownloaded(); 
    }
	
	enum DownloadState {
		queued, pending, done 
    };
    
    /** 
     * Queue new ids, if not already in cache or queue.
     * Call requestDownloads() to issue into network layer if something was queued.
     */
    public void addDownload(String id) {
        // An existing entry is left untouched in any state, so a done id cannot be queued again
        // through this method.
        DownloadItem i = map.get(id);
        if(i==null) {
            DownloadItem d=new DownloadItem(id);
            map.put(id, d);
            return;
        }
    }
    
    public void addDownloads(ArrayList<String> arr) {
		for (String id : arr) {
			addDownload(id);
		}
		requestDownloads();
    }
    
    public void addListener(OnImagesDownloadedListener listener) {
        if(!listeners.contains(listener)) {
            listeners.add(listener);
        }    
    }
    
    public void removeListener(OnImagesDownloadedListener listener) {
        // Removes every occurrence, although addListener already keeps each listener at most once.
        while(listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }
    
    /**
     * Issue queued downloads to network layer.
     */
    public void requestDownloads() {
    	JSONArray dl=new JSONArray();
    	// Example: a queued, b pending, c queued gives dl = ["a","c"], and a and c become pending.
    	// HashMap order makes the array order unspecified.
    	for(DownloadItem d:map.values()) {
    		if(d.state==DownloadState.queued) {
    			dl.put(d.id);
				d.state=DownloadState.pending;
    		}
    	}
    	// Nothing is sent when no item was queued. Items are marked pending before the send, so if
    	// building the JSON fails they stay pending and later calls leave them out.
    	if(dl.length()>0) {
    		JSONObject j=new JSONObject();
    		try {
				j.put("dl", dl);
				BGService.send(j.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
    	}
    }
    
    private void markDownloaded(String id) {
        DownloadItem d = map.get(id);
        // Ids missing from the map are still cached by onImageData but have no state to update.
        if(d!=null)
        	d.state=DownloadState.done;
    }
    
    public void onImageData(JSONObject o) {    	
    	// Listeners fire once per call, not once per image, and only if at least one entry was
    	// read.
    	boolean got=false;
    	Iterator<?> iter = o.keys();
        while(iter.hasNext()){
            String id = (String)iter.next();
            try {
				String b64 = o.getString(id);
				Log.d("idQueue", "Got image length "+b64.length());
				byte[] ba = Base64.decode(b64.getBytes(), Base64.DEFAULT);
				cacheData(id, ba);
				// Marked done even when cacheData could not write, because cacheData only logs its
				// failures.
				markDownloaded(id);
				got=true;
			} catch (JSONException e) {
				e.printStackTrace();
			}
        }
        if(got) {
            for(OnImagesDownloadedListener l:listeners)
                l.onImagesDownloaded();
        }
    }
    
    public static String getImageCacheFile(Context ctx, String id) {
    	// Example: id "abc" gives "<cacheDir>/abc"; the id is not checked here, which is why
    	// cacheData calls isInCacheDir.
    	return ctx.getCacheDir().getAbsolutePath()+"/"+id;
    }
    
    /**
     * Save byte[] to internal cache with given id for filename.
     */
    public void cacheData(String id, byte[] ba) {
    	// Depends on MeshApplication.instance being set, which happens in the application
    	// constructor.
    	String s=getImageCacheFile(MeshApplication.instance, id);
    	File file = new File(s);
    	try {
    		// Skips any id whose resolved path leaves the cache directory, such as "../x".
    		if(!isInCacheDir(file)) {
    			Log.e("cacheImage", "Failed writing to "+s);
    			return;
    		}
    		// Deleting first lets createNewFile return true when the file already existed, because
    		// createNewFile returns false for an existing file.
    		file.delete();
    		boolean created = file.createNewFile(); 
    		if(created) {
    			try (FileOutputStream o = new FileOutputStream(file)) {
    				o.write(ba);
    			}
    		} else {
    			Log.e("cacheImage", "Failed writing to "+s);
    		}
	    } catch(IOException ioe) {
	    	ioe.printStackTrace();
	   	}
    }

    private static boolean isInCacheDir(File file) throws IOException {
    	String base = MeshApplication.instance.getCacheDir().getCanonicalPath();
    	String path = file.getCanonicalPath();
    	// The trailing separator stops a sibling such as "cache2" from matching the prefix
    	// "cache", and it also rules out the cache directory itself.
    	return path.startsWith(base + File.separator);
    }
}
