/*
 * Tests BGService against a socket server that the test runs itself on loopback port 9999, so that
 * each frame the service writes can be checked and hand-made frames can be fed back to it. listen
 * must run before startService, because startService waits until the listener thread has accepted
 * the connection and set toApp. Frames from the app are read as a 4-byte field that is skipped, a
 * 16-bit length and a MessagePack string. Frames to the app are built by hand in each test.
 * tearDown clears the app's static state through App.reset and closes the socket.
 */
package com.quavovia.mesh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.msgpack.MessagePack;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BGServiceTest {
    final MessagePack msgpack = new MessagePack();
    /**
     * Filled by the listener thread and drained by the test thread; the blocking queue carries the
     * hand-off between the two threads.
     */
    final LinkedBlockingQueue<String> fromApp = new LinkedBlockingQueue<>();
    final Application app = RuntimeEnvironment.getApplication();
    ServerSocket server;
    DataOutputStream toApp;
    /**
     * Set by next once a PING has gone by, so tests can tell that a ping was seen even though next
     * never returns one.
     */
    boolean pinged;

    @After
    public void tearDown() throws Exception {
        App.reset();
        // Closing the server socket ends a listener thread that is still blocked in accept.
        if (server != null) {
            server.close();
        }
    }

    /** A server of the test's own that records what the app sends, frame by frame. */
    void listen() throws Exception {
        server = new ServerSocket();
        // Lets a test bind port 9999 again right after the previous test closed it.
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 9999));
        new Thread(() -> {
            try {
                // Only the first connection the service makes is served.
                Socket s = server.accept();
                toApp = new DataOutputStream(s.getOutputStream());
                DataInputStream in = new DataInputStream(s.getInputStream());
                while (true) {
                    // Each app frame starts with four bytes that are read and dropped; the next
                    // two give the body length, 0 to 65535.
                    in.readInt();
                    byte[] ba = new byte[in.readUnsignedShort()];
                    in.readFully(ba);
                    fromApp.add(msgpack.read(ba, String.class));
                }
            } catch (Exception e) {
                // closed
            }
        }).start();
    }

    String next() throws Exception {
        // Waits up to 10 s. Every PING, the first one included, is skipped by recursing, but the
        // first one also sets pinged.
        String s = fromApp.poll(10, TimeUnit.SECONDS);
        pinged |= s.equals("PING");
        return pinged && s.equals("PING") ? next() : s;
    }

    String nextRegId() throws Exception {
        String[] id = new String[1];
        App.waitFor(() -> {
            String s = fromApp.poll();
            // Messages without a regId are taken off the queue and dropped, so later next calls
            // never see anything that was sent before the id.
            id[0] = s == null || !s.contains("regId") ? null : new JSONObject(s).getString("regId");
            return id[0] != null;
        });
        return id[0];
    }

    void startService() throws Exception {
        // Robolectric only records startService; deliverServices then creates and starts BGService
        // as the system would.
        app.startService(new Intent(app, BGService.class));
        App.deliverServices();
        // toApp is set once the listener has accepted the service's connection, so frames can be
        // written to the app from here on.
        App.waitFor(() -> toApp != null);
    }

    @Test
    public void serviceSendsPidThenQueuedAndRoutesByTarget() throws Exception {
        listen();
        // Sent before the service exists, so it has to wait in the send queue and go out after the
        // pid.
        BGService.send("{\"queued\": 1}");
        startService();
        String pid = "{\"pid\": \"" + BGService.pid + "\"}", s;
        assertEquals(pid, next());
        while ((s = next()).equals(pid)) {
            // the receive thread says the pid again once connected
        }
        assertEquals("{\"queued\": 1}", s);
        // Needed only when no PING has passed through next yet; in that case the PING is read
        // straight off the queue.
        while (!pinged && pid.equals(s = fromApp.poll(10, TimeUnit.SECONDS))) {
            // the pid said again once connected may come after the queued message
        }
        assertTrue(pinged || "PING".equals(s));

        LinkedBlockingQueue<JSONObject> got = new LinkedBlockingQueue<>();
        BGService.addIncomingListener("test", got::add);
        // A frame to the app is two fixed header bytes, a 16-bit length and then the MessagePack
        // text. The t field picks the listener and d is what that listener receives.
        byte[] ba = msgpack.write("{\"t\": \"test\", \"d\": {\"x\": 1}}");
        toApp.write(new byte[] { (byte)0xBA, (byte)0xBE });
        toApp.writeShort(ba.length);
        toApp.write(ba);
        assertEquals(1, got.poll(10, TimeUnit.SECONDS).getInt("x"));
    }

    @Test
    public void longAndDeflatedServerFramesArriveAsText() throws Exception {
        listen();
        startService();
        LinkedBlockingQueue<JSONObject> got = new LinkedBlockingQueue<>();
        BGService.addIncomingListener("test", got::add);
        StringBuilder big = new StringBuilder();
        while (big.length() < 70000) {
            big.append("0123456789");
        }
        byte[] ba = msgpack.write("{\"t\": \"test\", \"d\": {\"big\": \"" + big + "\"}}");
        // A body over 65535 bytes needs a prefix before the ordinary header that carries the
        // length's upper bits. The 70000-character text makes a body of about 70 KB, so ba.length
        // >> 16 is 1 and the short below holds the rest.
        toApp.write(new byte[] { (byte)0xCA, (byte)0xFE, 0, (byte)(ba.length >> 16), (byte)0xBA, (byte)0xBE });
        toApp.writeShort(ba.length & 0xFFFF);
        toApp.write(ba);
        assertEquals(big.toString(), got.poll(10, TimeUnit.SECONDS).getString("big"));

        ByteArrayOutputStream z = new ByteArrayOutputStream();
        // The second frame keeps the ordinary header, but its body is zlib-deflated MessagePack,
        // which the app has to inflate before the listener can see zipped.
        try (DeflaterOutputStream dz = new DeflaterOutputStream(z)) {
            dz.write(msgpack.write("{\"t\": \"test\", \"d\": {\"zipped\": true}}"));
        }
        toApp.write(new byte[] { (byte)0xBA, (byte)0xBE });
        toApp.writeShort(z.size());
        toApp.write(z.toByteArray());
        assertTrue(got.poll(10, TimeUnit.SECONDS).getBoolean("zipped"));
    }

    @Test
    public void gcmRegistersOnceStoresAndSendsTheId() throws Exception {
        listen();
        // Building MainActivity starts registration and, through startService, the connection;
        // waitFor runs deliverServices on each round.
        Robolectric.buildActivity(MainActivity.class).setup();
        App.waitFor(() -> toApp != null);
        String regId = nextRegId();
        SharedPreferences gcm = app.getSharedPreferences("GCMStore", 0);
        assertEquals(regId, gcm.getString(GcmInit.PROPERTY_REG_ID, ""));
        // The stored record carries app version 1 and an expiry still in the future.
        assertEquals(1, gcm.getInt("appVersion", 0));
        assertTrue(gcm.getLong("onServerExpirationTimeMs", 0) > System.currentTimeMillis());

        // Clearing gcmInit makes the next activity run registration again. The id it sends must be
        // the stored one, not a new one.
        App.setStatic(MainActivity.class, "gcmInit", null);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(regId, nextRegId());
    }
}
