/*
 * Keeps uploads in insertion order. Each item is sent as a JSON message with its id, typeTag and
 * Base64 data through BGService. Each checkUploads call sends only the first item still inQueue.
 * didReceiveUpload marks the confirmed item done, calls its listener, removes it and then sends
 * the next waiting item.
 */
package com.quavovia.mesh;

import android.util.Base64;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageUploadQueue {
	
	class UploadItem {
		private static final String errStr = "<UploadItem toString() exception>";

		public UploadItem(String id, String pidRef, String typeTag, byte[] ba, OnUploadCompleteListener listener) {
			this.id = id;
			this.pidRef = pidRef;
			this.typeTag=typeTag;
			this.ba=ba;
            this.listener = listener;
		    state=UploadState.inQueue;
		}
		
		public void send() {
		    BGService.send(toString());
		    // Moving to pending makes checkUploads skip this item from now on.
		    state=UploadState.pending;
            sentTs=System.currentTimeMillis();
		}
		
	 	public String id;
	 	String pidRef;
	 	String typeTag;
	 	private byte[] ba;
	 	private long sentTs;
	 	private UploadState state;
        private OnUploadCompleteListener listener;
        
        @Override
        public String toString() {
        	// Builds the wire message {"upload": id, "typeTag": ..., "b64": ...}; pidRef is not
        	// included.
        	JSONObject o=new JSONObject();
        	String ret;
            String b64 = Base64.encodeToString(ba, Base64.DEFAULT);
        	try {
        		o.put("upload", id);
        		o.put("typeTag", typeTag);
                o.put("b64", b64);
            	ret=o.toString();
			} catch (JSONException e) {
				e.printStackTrace();
				// On a JSON error this placeholder text is what send() transmits.
				ret=errStr;
			}
        	return ret;
        }
    }
	
	interface OnUploadCompleteListener {
		public void onUploadComplete(UploadItem i);
    }
	
	enum UploadState {
	    inQueue, pending, done 
	}
	
	private ArrayList<UploadItem> queue=new ArrayList<UploadItem>();
	
	public void addUpload(String id, String pidRef, String typeTag, byte[] ba, OnUploadCompleteListener listener) {
		queue.add(new UploadItem(id, pidRef, typeTag, ba, listener));
		checkUploads();
	}
	
	public void didReceiveUpload(String id) {
		// Removing inside the for-each is only possible because the break follows at once. An
		// unknown id changes nothing, but checkUploads still runs.
		for(UploadItem i:queue)
			if(i.id.equals(id)) {
			    i.state=UploadState.done;
		        if(i.listener!=null)
		            i.listener.onUploadComplete(i);
		        queue.remove(i);
				break;
			}
		checkUploads();
	}
	
	public void checkUploads() {
		for(UploadItem i:queue)
			if(i.state==UploadState.inQueue) {
			    i.send();
				// Stops after one item, so each call sends at most one upload.
				break;
			}
	}
}
