/*
 * Test harness shared by the cache tests. The constructor clears the LocalBroadcastManager
 * singleton, registers one receiver for every AudioCache broadcast action, and starts
 * AudioCacheService, so each Host stands for a new process with the service running. Started
 * service intents build up in the shadow application until run feeds them one at a time to
 * controllers kept per class name, idling the live loopers between them. bind returns the service
 * object as a bound client sees it, and serve opens one HTTP server on first use and shares it
 * across all paths.
 */
package com.solvira.arrahman.beserta.artinya;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

// The host's part under Robolectric: runs each service intent the code starts, as Android would,
// serves files on 127.0.0.1 and records the service's broadcasts.
class Host {

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every AudioCache broadcast received since construction or the last clear, in arrival order;
     * actions and last read it.
     */
    final List<Intent> broadcasts = new ArrayList<>();
    /**
     * One controller per service class name, so starting the same service again reuses its
     * instance, as with a running Android service.
     */
    final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    final AudioCacheService service;
    private HttpServer server;
    /**
     * Start id passed to each startCommand; it increases from 1.
     */
    private int startId;

    Host() {
        // A new process: the support library's singleton does not outlive a test
        try {
            // mInstance is a private field of the support library, reached by reflection; if it
            // cannot be set, the constructor fails with AssertionError.
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }

        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
                "DELETED", "ERROR", "LOADED", "SAVED", "CANCELLED"}) {
            filter.addAction("com.solvira.arrahman.beserta.artinya.AudioCache.broadcast." + name);
        }
        // An intent matches only if the filter contains every category the intent carries, so this
        // lets through broadcasts sent with CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);

        // START is run at once, so service is set before any test uses the host.
        app.startService(new Intent("com.solvira.arrahman.beserta.artinya.AudioCache.action.START", null, app, AudioCacheService.class));
        run();
        service = (AudioCacheService)services.get(AudioCacheService.class.getName()).get();
    }

    // What a bound client gets from the service's binder
    AudioCacheService bind() {
        // The cast is unchecked because onBind returns a plain IBinder.
        @SuppressWarnings("unchecked")
        LocalBinder<AudioCacheService> binder = (LocalBinder<AudioCacheService>)service.onBind(new Intent(app, AudioCacheService.class));
        return binder.getService();
    }

    void send(String action, String... extras) {
        Intent intent = new Intent("com.solvira.arrahman.beserta.artinya.AudioCache.action." + action, null, app, AudioCacheService.class);
        // Extras come as name and value pairs; an odd count throws ArrayIndexOutOfBoundsException
        // at the last name.
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra("com.solvira.arrahman.beserta.artinya.extra." + extras[i], extras[i + 1]);
        }
        app.startService(intent);
        run();
    }

    static void idle() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // Skips the main looper, which is idled last, and any looper whose thread has ended.
            if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
        // The main looper goes last, so work the background loopers posted to it is delivered in
        // the same call.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Runs each started service intent, a running service keeping its instance, until none is left
    void run() {
        idle();
        // Idles after each start, so intents a service starts while handling one are picked up in
        // the same loop; the loop ends when the queue is empty.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
            start(intent);
        }
    }

    ServiceController<? extends Service> start(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = services.get(name);
        if (controller == null) {
            try {
                // onCreate runs only when the class is first seen; the class name comes from the
                // intent's component, so the intent must name one.
                controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            services.put(name, controller);
        }
        // Each call delivers the intent with flags 0 and the next start id.
        return controller.withIntent(intent).startCommand(0, ++startId);
    }

    // For work off the loopers, such as FileDeleteTask
    static void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 500 times at 10 ms, about 5 seconds, idling the loopers each round so that
        // results posted from other threads are delivered.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // Keeps the part after the last dot; for example, an action ending in
            // AudioCache.broadcast.SAVED becomes SAVED.
            actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return actions;
    }

    Intent last(String action) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            // Matches on the suffix and keeps scanning, so the latest match wins; returns null if
            // there is none.
            if (intent.getAction().endsWith("." + action)) {
                found = intent;
            }
        }
        return found;
    }

    String serve(String path, int code, String type, byte[] body) throws IOException {
        return serve(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            // An empty body is sent with length -1, which HttpServer treats as no body; any other
            // body declares its exact length.
            exchange.sendResponseHeaders(code, body.length > 0 ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    String serve(String path, HttpHandler handler) throws IOException {
        if (server == null) {
            // Port 0 lets the system pick a free port, which is read back when the uri is built.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            // A cached thread pool lets one handler block, as the slow one does, without holding
            // up other requests.
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }
        // createContext throws if the path is already registered, so each path can be served only
        // once per host.
        server.createContext(path, handler);
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    void close() {
        if (server != null) {
            // A delay of 0 stops the server without waiting for exchanges still in progress.
            server.stop(0);
        }
    }
}
