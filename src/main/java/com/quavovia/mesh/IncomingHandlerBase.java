/*
 * Buffers incoming JSON objects. run() passes each one, in arrival order, to handleOne and then
 * empties the buffer. handleOne does nothing here and is meant for subclasses.
 */
package com.quavovia.mesh;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class IncomingHandlerBase implements Runnable {
    
    private ArrayList<JSONObject> arr = new ArrayList<JSONObject>();
    
    public void addIncoming(JSONObject o) {
        synchronized (arr) {
            arr.add(o);
        }
    }
    
    protected void handleOne(JSONObject o) throws JSONException { }

    @Override
    public void run() {
        // The lock is held for the whole pass, so addIncoming blocks until handling finishes; a
        // JSONException skips only that object.
        synchronized (arr) {
            for(JSONObject o:arr) {
                try {
                    handleOne(o);
                } catch (JSONException e) { e.printStackTrace(); }
            }
            arr.clear();
        }
    }

}
