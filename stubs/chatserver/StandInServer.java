/*
 * Stand-in for the chat and game server, which can't be had here: a plain server on this machine
 * (port 9999) that speaks the app's framing from the server's side and keeps players, messages,
 * groups, media and maps in memory. Every reply is computed from what the clients sent.
 *
 * Client frames: BA BE CA FE, a 2-byte length, a msgpack string. Server frames: an optional
 * CA FE + 2 high length bytes, then BA BE + 2 length bytes, then a msgpack string, zlib-deflated
 * when long. Every server string is {"t": target, "d": {...}}.
 */
package chatserver;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.msgpack.MessagePack;

public class StandInServer {
    public static final int PORT = 9999;
    /** Replies longer than this go out deflated. */
    static final int DEFLATE_OVER = 1024;
    /** Points a message earns; a photo message earns PHOTO_POINTS. */
    static final long MESSAGE_POINTS = 1, PHOTO_POINTS = 10;
    static final int HIT = 25;
    static final long RECOVERY_MS = 10 * 60000L, BUILD_STEP_MS = 200;
    static final Map<String, Long> COST = new LinkedHashMap<>();
    static {
        COST.put("guardian", 10L);
        COST.put("attacker", 5L);
    }

    final MessagePack msgpack = new MessagePack();
    final Map<String, Player> players = new LinkedHashMap<>();
    final Map<String, Group> groups = new LinkedHashMap<>();
    final List<Msg> messages = new ArrayList<>();
    final Map<String, String> media = new HashMap<>();
    /** Map owner to its units by id. */
    final Map<String, Map<String, JSONObject>> maps = new HashMap<>();
    final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
    ServerSocket serverSocket;

    static class Player {
        String pid, name = "", regId = "";
        long points;
        int ppver;
        final Set<Conn> conns = new HashSet<>();
    }

    static class Group {
        String id, name;
        final Set<String> members = new HashSet<>();
    }

    static class Msg {
        String from, to, m;
        long ts;
    }

    class Conn implements Runnable {
        final Socket sock;
        final OutputStream out;
        String pid;
        /** Owner of the map this connection last asked for. */
        String viewing;

        Conn(Socket sock) throws IOException {
            this.sock = sock;
            this.out = sock.getOutputStream();
        }

        public void run() {
            try {
                DataInputStream in = new DataInputStream(sock.getInputStream());
                while (true) {
                    if (in.readUnsignedByte() != 0xBA || in.readUnsignedByte() != 0xBE
                            || in.readUnsignedByte() != 0xCA || in.readUnsignedByte() != 0xFE) {
                        continue;
                    }
                    byte[] ba = new byte[in.readUnsignedShort()];
                    in.readFully(ba);
                    String s = msgpack.read(ba, String.class);
                    synchronized (StandInServer.this) {
                        handle(this, s);
                    }
                }
            } catch (IOException e) {
                // the client went away
            } finally {
                synchronized (StandInServer.this) {
                    if (pid != null) {
                        player(pid).conns.remove(this);
                    }
                }
            }
        }

        synchronized void send(String target, JSONObject d) {
            try {
                byte[] ba = msgpack.write(new JSONObject().put("t", target).put("d", d).toString());
                if (ba.length > DEFLATE_OVER) {
                    ByteArrayOutputStream z = new ByteArrayOutputStream();
                    DeflaterOutputStream dz = new DeflaterOutputStream(z);
                    dz.write(ba);
                    dz.close();
                    ba = z.toByteArray();
                }
                if (ba.length > 0xFFFF) {
                    out.write(new byte[] { (byte)0xCA, (byte)0xFE, (byte)(ba.length >> 24), (byte)(ba.length >> 16) });
                }
                out.write(new byte[] { (byte)0xBA, (byte)0xBE, (byte)(ba.length >> 8), (byte)ba.length });
                out.write(ba);
                out.flush();
            } catch (IOException | JSONException e) {
                // a lost client gets nothing
            }
        }
    }

    public void start() throws IOException {
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new java.net.InetSocketAddress(InetAddress.getLoopbackAddress(), PORT));
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    while (true) {
                        Thread c = new Thread(new Conn(serverSocket.accept()));
                        c.setDaemon(true);
                        c.start();
                    }
                } catch (IOException e) {
                    // closed
                }
            }
        });
        t.setDaemon(true);
        t.start();
    }

    public synchronized void stop() throws IOException {
        serverSocket.close();
        timer.shutdownNow();
        for (Player p : players.values()) {
            for (Conn c : p.conns) {
                c.sock.close();
            }
        }
    }

    Player player(String pid) {
        Player p = players.get(pid);
        if (p == null) {
            p = new Player();
            p.pid = pid;
            players.put(pid, p);
        }
        return p;
    }

    void sendTo(String pid, String target, JSONObject d) {
        for (Conn c : player(pid).conns) {
            c.send(target, d);
        }
    }

    void handle(Conn c, String s) {
        if (!s.startsWith("{")) {
            return; // PING
        }
        try {
            JSONObject o = new JSONObject(s);
            if (o.has("pid")) {
                c.pid = o.getString("pid");
                player(c.pid).conns.add(c);
                return;
            }
            if (c.pid == null) {
                return;
            }
            Player me = player(c.pid);
            if (o.has("toplist")) {
                c.send("main", topList(me, null));
            } else if (o.has("search")) {
                c.send("main", topList(me, o.getString("search").toLowerCase()));
            } else if (o.has("name")) {
                me.name = o.getString("name");
                c.send("main", new JSONObject().put("id", "name").put("d", new JSONObject().put("pid", me.pid).put("name", me.name)));
            } else if (o.has("regId")) {
                me.regId = o.getString("regId");
            } else if (o.has("send")) {
                send(c, me, o.getJSONObject("send"));
            } else if (o.has("open")) {
                open(c, me, o.getString("open"), 0);
            } else if (o.has("open_refresh")) {
                String last = o.optString("lastTs");
                open(c, me, o.getString("open_refresh"), last.length() == 0 ? 0 : Long.parseLong(last));
            } else if (o.has("createGroup")) {
                Group g = new Group();
                g.id = "group:" + Long.toString(System.nanoTime(), 36);
                g.name = o.getString("createGroup");
                g.members.add(me.pid);
                groups.put(g.id, g);
                c.send("main", new JSONObject().put("id", "createGroup").put("groupId", g.id));
            } else if (o.has("upload")) {
                upload(c, me, o);
            } else if (o.has("dl")) {
                JSONArray ids = o.getJSONArray("dl");
                JSONObject res = new JSONObject();
                for (int n = 0; n < ids.length(); n++) {
                    String data = media.get(ids.getString(n));
                    if (data != null) {
                        res.put(ids.getString(n), data);
                    }
                }
                c.send("image", new JSONObject().put("id", "data").put("res", res));
            } else if (o.has("game")) {
                game(c, me, o.getJSONObject("game"));
            }
        } catch (JSONException | NumberFormatException e) {
            // malformed requests get no answer
        }
    }

    Msg lastBetween(String a, String b) {
        for (int n = messages.size() - 1; n >= 0; n--) {
            Msg m = messages.get(n);
            if (between(m, a, b)) {
                return m;
            }
        }
        return null;
    }

    /** A group's messages, or those of the two players. */
    boolean between(Msg m, String me, String other) {
        if (groups.containsKey(other)) {
            return m.to.equals(other);
        }
        return (m.from.equals(me) && m.to.equals(other)) || (m.from.equals(other) && m.to.equals(me));
    }

    /** The players by points and the asker's groups; a query keeps only names that contain it. */
    JSONObject topList(Player me, String query) throws JSONException {
        List<Player> ps = new ArrayList<>(players.values());
        ps.sort((a, b) -> Long.compare(b.points, a.points));
        JSONArray arr = new JSONArray();
        for (Player p : ps) {
            if (query == null || p.name.toLowerCase().contains(query)) {
                JSONObject e = new JSONObject().put("pid", p.pid).put("name", p.name)
                        .put("coins", String.valueOf(p.points)).put("ppver", String.valueOf(p.ppver));
                arr.put(withLast(e, me.pid, p.pid));
            }
        }
        for (Group g : groups.values()) {
            if (g.members.contains(me.pid) && (query == null || g.name.toLowerCase().contains(query))) {
                arr.put(withLast(new JSONObject().put("pid", g.id).put("name", g.name), me.pid, g.id));
            }
        }
        String hash = Integer.toHexString((query + arr).hashCode());
        JSONObject d = new JSONObject().put("id", "toplist").put("hash", hash).put("d", arr);
        return query == null ? d : d.put("query", true);
    }

    JSONObject withLast(JSONObject e, String me, String other) throws JSONException {
        Msg last = me.equals(other) ? null : lastBetween(me, other);
        return last == null ? e : e.put("from", last.from).put("m", last.m).put("ts", last.ts);
    }

    void send(Conn c, Player me, JSONObject s) throws JSONException {
        Msg m = new Msg();
        m.from = me.pid;
        m.to = s.getString("pid");
        m.m = s.getString("m");
        m.ts = System.currentTimeMillis();
        messages.add(m);
        c.send("msgs", new JSONObject().put("sent", 1).put("pid", m.to).put("id", s.getString("id")).put("res", "1"));
        JSONObject recv = new JSONObject().put("id", "recv").put("from", m.from).put("m", m.m).put("ts", m.ts);
        Group g = groups.get(m.to);
        if (g == null) {
            sendTo(m.to, "msg", recv);
        } else {
            g.members.add(me.pid);
            recv.put("from", g.id).put("sender", me.pid);
            for (String member : g.members) {
                if (!member.equals(me.pid)) {
                    sendTo(member, "msg", recv);
                }
            }
        }
        addPoints(me, m.m.startsWith("/photo ") ? PHOTO_POINTS : MESSAGE_POINTS);
    }

    /** The history with other, sent when anything in it is newer than since. */
    void open(Conn c, Player me, String other, long since) throws JSONException {
        Group g = groups.get(other);
        if (g != null) {
            g.members.add(me.pid);
        }
        JSONArray res = new JSONArray();
        long newest = 0;
        for (Msg m : messages) {
            if (between(m, me.pid, other)) {
                JSONObject e = new JSONObject().put("ts", String.valueOf(m.ts)).put("from", m.from).put("m", m.m);
                res.put(g == null ? e : e.put("name", player(m.from).name));
                newest = m.ts;
            }
        }
        if (since == 0 || newest > since) {
            c.send("msgs", new JSONObject().put("open", 1).put("pid", other).put("res", res));
        }
    }

    void upload(Conn c, Player me, JSONObject o) throws JSONException {
        String id = o.getString("upload");
        media.put(id, o.getString("b64"));
        if (id.equals(me.pid)) {
            me.ppver++;
        }
        boolean audio = "/audio ".equals(o.optString("typeTag"));
        c.send(audio ? "media" : "image", new JSONObject().put("id", "store").put(audio ? "mediaid" : "imageid", id));
    }

    void addPoints(Player p, long amount) throws JSONException {
        p.points += amount;
        JSONObject d = new JSONObject().put("id", "coins").put("amount", p.points);
        sendTo(p.pid, "main", d);
        sendTo(p.pid, "game", d);
    }

    Map<String, JSONObject> map(String owner) throws JSONException {
        Map<String, JSONObject> m = maps.get(owner);
        if (m == null) {
            m = new LinkedHashMap<>();
            m.put("base_" + owner, new JSONObject().put("id", "base_" + owner).put("t", "base").put("x", 500)
                    .put("y", 600).put("owner", owner).put("h", 100).put("build", 100));
            maps.put(owner, m);
        }
        return m;
    }

    void toViewers(String owner, Conn except, JSONObject d) {
        for (Player p : players.values()) {
            for (Conn c : p.conns) {
                if (owner.equals(c.viewing) && c != except) {
                    c.send("game", d);
                }
            }
        }
    }

    void game(Conn c, Player me, JSONObject g) throws JSONException {
        if (g.has("map")) {
            c.viewing = g.getString("map");
            JSONObject names = new JSONObject().put(c.viewing, player(c.viewing).name);
            JSONArray units = new JSONArray();
            for (JSONObject u : map(c.viewing).values()) {
                units.put(u);
                names.put(u.getString("owner"), player(u.getString("owner")).name);
            }
            c.send("game", new JSONObject().put("id", "map").put("pid", c.viewing).put("names", names)
                    .put("map", new JSONObject().put("units", units)).put("cost", new JSONObject(COST))
                    .put("ts", System.currentTimeMillis()));
        } else if (g.has("create") || g.has("deploy")) {
            boolean create = g.has("create");
            JSONObject u = g.getJSONObject(create ? "create" : "deploy");
            String owner = create ? me.pid : g.getString("mapOwner");
            Long cost = COST.get(u.optString("t"));
            if (cost == null || me.points < cost) {
                return;
            }
            u.put("owner", me.pid).put("h", 100).put("build", create ? 0 : 100);
            map(owner).put(u.getString("id"), u);
            addPoints(me, -cost);
            if (create) {
                build(owner, u, 25);
            } else {
                toViewers(owner, c, new JSONObject().put("id", "newunit").put("unit", u));
            }
        } else if (g.has("move")) {
            String owner = g.getString("mapOwner");
            JSONObject u = map(owner).get(g.getString("move"));
            if (u != null) {
                u.put("x", g.getInt("x")).put("y", g.getInt("y"));
                toViewers(owner, null, new JSONObject().put("id", "move").put("unit", new JSONObject()
                        .put("id", u.getString("id")).put("x", u.getInt("x")).put("y", u.getInt("y"))));
            }
        } else if (g.has("attack")) {
            attack(g.getString("mapOwner"), g.getString("attack"), g.getString("targetId"));
        }
    }

    /** Sends the build progress to the map's viewers, a step at a time, up to 100. */
    void build(final String owner, final JSONObject u, final int progress) {
        timer.schedule(new Runnable() {
            public void run() {
                synchronized (StandInServer.this) {
                    try {
                        u.put("build", progress);
                        toViewers(owner, null, new JSONObject().put("id", "prog").put("unit", new JSONObject()
                                .put("id", u.getString("id")).put("build", progress)));
                    } catch (JSONException e) {
                        return;
                    }
                    if (progress < 100) {
                        build(owner, u, progress + 25);
                    }
                }
            }
        }, BUILD_STEP_MS, TimeUnit.MILLISECONDS);
    }

    /**
     * The target loses HIT health; at 0 a defender on its own map recovers later, and a unit
     * deployed there by another player is removed.
     */
    void attack(String owner, String attackerId, String targetId) throws JSONException {
        Map<String, JSONObject> m = map(owner);
        JSONObject attacker = m.get(attackerId), target = m.get(targetId);
        if (attacker == null || target == null || attacker.getInt("h") == 0 || target.getInt("h") == 0) {
            return;
        }
        int h = Math.max(0, target.getInt("h") - HIT);
        target.put("h", h);
        long rec = 0;
        if (h == 0 && owner.equals(target.getString("owner"))) {
            rec = System.currentTimeMillis() + RECOVERY_MS;
            target.put("recoverAt", rec);
        }
        toViewers(owner, null, new JSONObject().put("id", "health").put("unit", new JSONObject().put("id", targetId)
                .put("h", h).put("attacker", attackerId).put("retrib", 0).put("rec", rec)));
        if (h == 0 && rec == 0) {
            m.remove(targetId);
            toViewers(owner, null, new JSONObject().put("id", "unit").put("action", "remove").put("unitId", targetId));
        }
    }
}
