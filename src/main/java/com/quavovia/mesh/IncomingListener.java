/*
 * Callback for JSON messages registered through BGService.addIncomingListener under a key.
 */
package com.quavovia.mesh;

import org.json.JSONObject;

public interface IncomingListener {    
    public void handleIncoming(JSONObject o);
}
