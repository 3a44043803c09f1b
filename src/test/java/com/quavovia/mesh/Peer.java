/*
 * Connects a test player to the server at App.HOST, port 9999, and speaks the app's framing in
 * both directions. A background thread decodes every incoming frame into a JSON object on a queue.
 * next() takes from that queue until it finds a reply with the wanted target and id, discarding
 * the rest. The constructor registers a random pid and a name and returns only after the name
 * reply; close() ends the socket and with it the reader.
 */
package com.quavovia.mesh;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.InflaterInputStream;

import org.json.JSONObject;
import org.msgpack.MessagePack;

/**
 * Another player: a plain client of the stand-in server, framing as the app does.
 */
public class Peer implements AutoCloseable {
    public final String pid = UUID.randomUUID().toString();
    final MessagePack msgpack = new MessagePack();
    final Socket sock;
    final DataOutputStream out;
    final LinkedBlockingQueue<JSONObject> received = new LinkedBlockingQueue<>();

    public Peer(String name) throws Exception {
        sock = new Socket(InetAddress.getByName(App.HOST), 9999);
        out = new DataOutputStream(sock.getOutputStream());
        new Thread(this::read).start();
        send("{\"pid\": \"" + pid + "\"}");
        send(new JSONObject().put("name", name).toString());
        next("main", "name");
    }

    /**
     * Synchronized so frames sent from different threads do not interleave. Each frame is four
     * marker bytes, a big-endian two-byte length, then the msgpack bytes.
     */
    public synchronized void send(String s) throws Exception {
        byte[] ba = msgpack.write(s);
        out.write(new byte[] { (byte)0xBA, (byte)0xBE, (byte)0xCA, (byte)0xFE });
        out.writeShort(ba.length);
        out.write(ba);
        out.flush();
    }

    /**
     * Every call uses the id p1, then waits for the next msgs reply of any id.
     */
    public void say(String to, String m) throws Exception {
        send(new JSONObject().put("send", new JSONObject().put("pid", to).put("m", m).put("id", "p1")).toString());
        next("msgs", null);
    }

    /** The next "d" for the target whose "id" is id (any when null), skipping others. */
    public JSONObject next(String target, String id) throws Exception {
        // Each poll waits up to ten seconds afresh, so skipped replies stretch the total wait, and
        // skipped replies are lost to later calls. A d without an id reads as an empty string and
        // so never matches a non-null id.
        while (true) {
            JSONObject o = received.poll(10, TimeUnit.SECONDS);
            if (o == null) {
                throw new AssertionError("nothing for " + target + "/" + id);
            }
            JSONObject d = o.getJSONObject("d");
            if (o.getString("t").equals(target) && (id == null || id.equals(d.optString("id")))) {
                return d;
            }
        }
    }

    private void read() {
        // Any exception, including the one from closing the socket, ends this loop quietly.
        try {
            DataInputStream in = new DataInputStream(sock.getInputStream());
            // Holds the upper 16 length bits from a CA FE header and applies them to the next
            // frame only. For example, CA FE 00 01 followed by a header with length 0x0010 gives a
            // 65552-byte payload.
            int high = 0;
            while (true) {
                int a = in.readUnsignedByte(), b = in.readUnsignedByte(), len = in.readUnsignedShort();
                if (a == 0xCA && b == 0xFE) {
                    high = len << 16;
                    continue;
                }
                byte[] ba = new byte[high | len];
                high = 0;
                in.readFully(ba);
                // 78 9C is the zlib header of a default-level deflate stream, so such payloads are
                // inflated before msgpack decoding.
                if (ba[0] == 0x78 && ba[1] == (byte)0x9C) {
                    ba = new InflaterInputStream(new ByteArrayInputStream(ba)).readAllBytes();
                }
                received.add(new JSONObject(msgpack.read(ba, String.class)));
            }
        } catch (Exception e) {
            // closed
        }
    }

    @Override
    public void close() throws Exception {
        sock.close();
    }
}
