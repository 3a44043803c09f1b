package com.quavovia.mesh;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import chatserver.StandInServer;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.Socket;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Runs the app under Robolectric as Android would, against the stand-in server: the system's part
 * of startService (Robolectric starts no services) is played here, and Network.serverHost is set
 * to this machine before the service starts. Shared by the start and the tests.
 */
public class App {
    /**
     * The service's serverHost and the connection probe in ensureServer both use this host.
     */
    public static final String HOST = "localhost";
    static StandInServer server;
    static ServiceController<BGService> service;

    /** Starts the stand-in server unless one is listening already. */
    public static void ensureServer() throws Exception {
        // Installed on every call, before the early return, because each test starts with a fresh
        // Robolectric environment.
        Device.install();
        // A successful connect means a server is already up. In that case server stays null, so
        // reset leaves that server running.
        try (Socket s = new Socket(InetAddress.getByName(HOST), StandInServer.PORT)) {
            return;
        } catch (java.io.IOException e) {
            server = new StandInServer();
            server.start();
        }
    }

    /** Does what Android does with each startService call: creates BGService once, then starts it. */
    public static void deliverServices() {
        Application app = RuntimeEnvironment.getApplication();
        Intent i;
        // Drains every pending start, including any queued while an earlier one was being
        // delivered.
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            if (service == null) {
                service = Robolectric.buildService(BGService.class, i);
                // Set before create() so the service's first connection goes to HOST.
                service.get().net.serverHost = HOST;
                service.create();
            }
            // Every start is delivered with flags 0 and start id 1.
            service.withIntent(i).startCommand(0, 1);
        }
    }

    /**
     * Runs the main looper, its clock moving with the time waited, and the service starts until
     * the condition holds, for 10 s at most.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // The limit is 10 s of wall-clock time. Each round also advances the main looper's clock
        // by 20 ms.
        long until = System.currentTimeMillis() + 10000;
        while (true) {
            deliverServices();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > until) {
                throw new AssertionError("timed out waiting");
            }
            // Sleeping gives the service and server threads time to run between rounds.
            Thread.sleep(20);
        }
    }

    /** True once the main screen's list has come from the server. */
    public static boolean listed() {
        return !MainActivity.list.isEmpty();
    }

    /** Ends the service and the server, and clears the app's static state for the next test. */
    public static void reset() throws Exception {
        // Statics outlive a single test in the same JVM, so each one a test can touch is put back
        // to its starting value here.
        if (service != null) {
            service.destroy();
            service = null;
        }
        if (server != null) {
            server.stop();
            server = null;
        }
        BGService.instance = null;
        BGService.pid = null;
        BGService.name = null;
        BGService.isGCMAvailable = true;
        BGService.setMainActivityVisible(false);
        BGService.setChatActivityVisible(false);
        BGService.setGameActivityVisible(false);
        ((java.util.Map<?, ?>)getStatic(BGService.class, "listeners")).clear();
        ((java.util.List<?>)getStatic(BGService.class, "sendQueue")).clear();
        MeshApplication.store = null;
        MainActivity.list.clear();
        MainActivity.listNewMessages.clear();
        MainActivity.listSearch.clear();
        MainActivity.adapter = MainActivity.adapterNewMessages = MainActivity.adapterSearch = null;
        MainActivity.topListHash = null;
        setStatic(MainActivity.class, "gcmInit", null);
        setStatic(MainActivity.class, "refreshHadNewMessages", false);
    }

    /**
     * Reaches private statics by name. Only fields declared on c itself are found; a missing field
     * throws NoSuchFieldException.
     */
    static Object getStatic(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
