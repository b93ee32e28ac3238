package com.solvevik.KimLoaiza;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Test helpers: the host's part of started services, local broadcasts and a small HTTP server. */
final class Host {
    private Host() {
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Creates the service as the host does and hands it the intent. */
    static <T extends Service> T start(Class<T> type, Intent intent) {
        return Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
    }

    /** Starts the next service that the app asked to start; null when there is none. */
    static Service startNext() throws ClassNotFoundException {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (intent == null) return null;
        return start(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent);
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /** Collects the local broadcasts of the given actions. */
    static List<Intent> receive(String... actions) {
        final List<Intent> received = new CopyOnWriteArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /** Waits for a broadcast of the action among those received, and returns it. */
    static Intent awaitAction(final List<Intent> received, final String action) throws InterruptedException {
        await(() -> find(received, action) != null);
        return find(received, action);
    }

    static Intent find(List<Intent> received, String action) {
        for (Intent intent : received) if (action.equals(intent.getAction())) return intent;
        return null;
    }

    /** An HTTP server on 127.0.0.1 that serves the body with the content type, or 404 under /missing. */
    static final class Server implements AutoCloseable {
        final HttpServer http;
        final AtomicInteger requests = new AtomicInteger();
        volatile String lastAccept;

        Server(final byte[] body, final String contentType) throws IOException {
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            http.createContext("/", exchange -> {
                requests.incrementAndGet();
                lastAccept = exchange.getRequestHeaders().getFirst("Accept");
                boolean missing = exchange.getRequestURI().getPath().startsWith("/missing");
                exchange.getResponseHeaders().set("Content-Type", contentType);
                exchange.sendResponseHeaders(missing ? 404 : 200, missing ? -1 : body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    if (!missing) out.write(body);
                }
            });
            http.start();
        }

        String url(String path) {
            return "http://127.0.0.1:" + http.getAddress().getPort() + path;
        }

        @Override
        public void close() {
            http.stop(0);
        }
    }
}
