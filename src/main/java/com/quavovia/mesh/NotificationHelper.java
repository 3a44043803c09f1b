/*
 * Posts a status-bar notification for a message from a pid. The text passes through
 * filterVisibleMessage, and the sender name comes from MeshApplication when it exists. Tapping the
 * notification opens ChatActivity with the pid extra and dismisses the notification.
 */
package com.quavovia.mesh;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.quavovia.chatgods.R;

public class NotificationHelper {
    
    public static void send(Context ctx, String pid, String message) {
        message=MeshApplication.filterVisibleMessage(message);
        NotificationManager mgr = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Creates the shared Store if needed so getName can fall back to stored names.
        if(MeshApplication.store==null) MeshApplication.store=new Store(ctx);
        String name="";
        if(MeshApplication.instance!=null) {
        	name=MeshApplication.instance.getName(pid);
        }
        int icon = R.drawable.ic_launcher;
        Notification note = new Notification(icon, name+": "+message, System.currentTimeMillis());
        Intent ni = new Intent(ctx, ChatActivity.class);
        ni.putExtra(MainActivity.EXTRA_PID, pid);
        // Using pid.hashCode() as the request code gives each pid its own PendingIntent;
        // FLAG_UPDATE_CURRENT refreshes its extras.
        PendingIntent pi = PendingIntent.getActivity(ctx, pid.hashCode(), ni, PendingIntent.FLAG_UPDATE_CURRENT);
        note.setLatestEventInfo(ctx, message, name+" on Chat Gods", pi);
        note.flags|=Notification.FLAG_AUTO_CANCEL;
        // A numeric pid is the notification id, e.g. "12" gives 12, so a new message from that pid
        // replaces the old notification. Other pids use their hashCode.
        int nId=0;
        try {
        	nId = Integer.parseInt(pid);
        } catch (NumberFormatException e) { nId = pid.hashCode(); }
        mgr.notify(nId, note);
    }
}
