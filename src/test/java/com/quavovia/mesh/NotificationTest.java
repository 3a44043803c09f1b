/*
 * Checks, under Robolectric, how incoming messages turn into notifications. One test sends chat
 * messages from Peer clients while MainActivity is stopped, then fires a notification's tap
 * intent; the other feeds push broadcasts straight to the app. setUp makes the server available
 * and connects a player named Hermes before each test, and tearDown closes that player and resets
 * App. The notification manager is read through Robolectric's shadow, which records every posted
 * notification.
 */
package com.quavovia.mesh;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    final Application app = RuntimeEnvironment.getApplication();
    final NotificationManager nm = (NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE);
    Peer peer;

    @Before
    public void setUp() throws Exception {
        App.ensureServer();
        peer = new Peer("Hermes");
    }

    @After
    public void tearDown() throws Exception {
        peer.close();
        App.reset();
    }

    /**
     * Returns the first notification in the shadow's list; at each call site only one has been
     * posted when it is called.
     */
    Notification latest() {
        return shadowOf(nm).getAllNotifications().get(0);
    }

    @Test
    public void messageToHiddenAppIsNotifiedAndTapOpensTheChat() throws Exception {
        // setup() runs create, start and resume; pause and stop then put the app in the background
        // before any message arrives.
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop();
        App.waitFor(() -> !MainActivity.list.isEmpty());
        peer.say(BGService.pid, "/photo pic");
        App.waitFor(() -> shadowOf(nm).size() == 1);
        assertEquals("Photo message", shadowOf(latest()).getContentTitle());
        assertEquals("Hermes on Chat Gods", shadowOf(latest()).getContentText());
        // Kept before the second sender's notification is posted, so the tap below uses the intent
        // of Hermes's notification.
        Notification first = latest();
        try (Peer other = new Peer("Ares")) {
            other.say(BGService.pid, "hi");
            App.waitFor(() -> shadowOf(nm).getAllNotifications().stream().anyMatch(n -> "hi".equals(shadowOf(n).getContentTitle())));
        }
        // Robolectric records the activity that the PendingIntent starts instead of launching it.
        // The assertions that follow prove the first notification still points at Hermes after the
        // one from Ares arrived.
        first.contentIntent.send();
        Intent chat = shadowOf(app).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(peer.pid, chat.getStringExtra(MainActivity.EXTRA_PID));
    }

    @Test
    public void pushBecomesANotificationButErrorTypesDoNot() throws Exception {
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("key1", peer.pid);
        // Each broadcast copies the base intent, so one broadcast's message_type does not carry
        // into the next. Idling the main looper lets the receiver run before the count is read.
        app.sendOrderedBroadcast(new Intent(push).putExtra("message_type", "send_error").putExtra("key2", "x"), null);
        shadowOf(Looper.getMainLooper()).idle();
        app.sendOrderedBroadcast(new Intent(push).putExtra("message_type", "deleted_messages").putExtra("key2", "x"), null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(nm).size());
        app.sendOrderedBroadcast(new Intent(push).putExtra("key2", "/audio clip"), null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Audio message", shadowOf(latest()).getContentTitle());
    }
}
