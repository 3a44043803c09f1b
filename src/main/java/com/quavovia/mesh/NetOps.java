/*
 * Builds small JSON commands by string concatenation and sends each through BGService.send.
 * Message text, names, search queries and group names go through JSONObject.quote. Pids, hashes,
 * timestamps, message ids and regId are placed between quotes without escaping, so they must not
 * contain quotes or backslashes.
 */
package com.quavovia.mesh;

import org.json.JSONObject;

public class NetOps {

    public static void topList(String hash) {
        // Example: topList(null) sends {"toplist": "0"}.
        if(hash==null || hash.length()<=0) hash="0";
        BGService.send("{ \"toplist\": \""+hash+"\"}");
    }
    
    public static void messagesWith(String pid) {
        BGService.send("{\"open\": \""+pid+"\"}");
    }
    
    public static void messagesWithRefresh(String pid, String lastMessageTs) {
        BGService.send("{\"open_refresh\": \""+pid+"\", \"lastTs\": \""+lastMessageTs+"\"}");
    }
    
    public static void sendTo(String pid, String s, String messageId) {
        // Example: sendTo("5","hi","m1") sends {"send": {"pid": "5", "m": "hi", "id": "m1"}}.
        BGService.send("{\"send\": {\"pid\": \""+pid+"\", \"m\": "+JSONObject.quote(s)+", \"id\": \""+messageId+"\"}}");
    }
    
    public static void nameChange(String name) {
        BGService.send("{\"name\": "+JSONObject.quote(name)+"}");
    }
    
    public static void sendGcmRegId(String regId) {
        BGService.send("{ \"regId\": \""+regId+"\"}");
    }
    
    public static void sendNameSearch(String query) {
        BGService.send("{ \"search\": "+JSONObject.quote(query)+"}");
    }

    public static void createGroup(String groupName) {
        BGService.send("{ \"createGroup\": "+JSONObject.quote(groupName)+"}");
    }
}
