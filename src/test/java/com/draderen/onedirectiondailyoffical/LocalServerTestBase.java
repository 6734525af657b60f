package com.draderen.onedirectiondailyoffical;

import static org.junit.Assert.assertEquals;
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
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Serves the download tests' files from 127.0.0.1, records the app's local broadcasts and runs
 * the services that the code starts, as Robolectric does not.
 */
public abstract class LocalServerTestBase {

    /**
     * Prefix for the audio cache's broadcast actions; startServer appends AudioCache.broadcast.
     * and a name to it.
     */
    static final String P = "com.example.onedirectiondailyoffical.";
    /**
     * 1,048,576 bytes; /slow.mp3 declares 3 of these and sends them as 2 then 1.
     */
    static final int MIB = 1024 * 1024;

    Application app;
    /**
     * Body of /song.mp3, refilled from a Random seeded with 1 before each test, so every run
     * serves the same 10,000 bytes and a test can compare a saved file with this array.
     */
    final byte[] song = new byte[10000];
    /**
     * Accept header of the latest /song.mp3 request, null until one arrives; set on a server
     * thread.
     */
    String accepted;
    // /slow.mp3 sends 2 of its 3 MiB, then waits for this.
    final CountDownLatch release = new CountDownLatch(1);
    /**
     * Filled by recorder in arrival order and never cleared within a test.
     */
    final List<Intent> received = new ArrayList<>();
    /**
     * Controllers made by start; stopServer destroys each one still listed, and destroy removes
     * one first so it is not destroyed twice.
     */
    final List<ServiceController<?>> services = new ArrayList<>();
    private HttpServer server;
    /**
     * A cached pool lets a /slow.mp3 handler blocked on release run beside other requests.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    @Before
    public void startServer() throws IOException {
        app = RuntimeEnvironment.getApplication();
        new Random(1).nextBytes(song);
        // Port 0 lets the system choose a free port; url reads it back from the bound address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> {
            accepted = exchange.getRequestHeaders().getFirst("Accept");
            respond(exchange, "audio/mpeg", song);
        });
        server.createContext("/page.html", exchange -> respond(exchange, "text/html; charset=utf-8", new byte[100]));
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // The declared length is 3 MiB, so while release is held a client has read 2 MiB of a
            // body it knows is unfinished.
            exchange.sendResponseHeaders(200, 3 * MIB);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[2 * MIB]);
                out.flush();
                // Waits at most 20 seconds; on timeout await returns and the last MiB is sent
                // anyway.
                release.await(20, TimeUnit.SECONDS);
                out.write(new byte[MIB]);
            } catch (InterruptedException e) {
                // An interrupt, as from shutdownNow, ends the handler before the last MiB is sent.
                throw new IOException(e);
            }
        });
        server.setExecutor(executor);
        server.start();

        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {FileDownloader.ACTION_DOWNLOADING, FileDownloader.ACTION_PROGRESS,
                FileDownloader.ACTION_DOWNLOADED, FileDownloader.ACTION_ERROR, FileDownloader.ACTION_CANCELLED}) {
            filter.addAction(action);
        }
        for (String name : new String[] {"STATUS_CHANGE", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED", "LOADED"}) {
            filter.addAction(P + "AudioCache.broadcast." + name);
        }
        // An intent that carries the default category matches only if the filter lists it too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void stopServer() {
        for (ServiceController<?> service : services) {
            service.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        // Releases a /slow.mp3 handler still waiting, so it does not stay blocked for up to 20
        // seconds after the test.
        release.countDown();
        // Delay 0 stops the server at once without waiting for exchanges in progress.
        server.stop(0);
        executor.shutdownNow();
    }

    private static void respond(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", type);
        // Sends body.length as the exact length, so a client reading to the end gets the whole
        // body and then end of stream.
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    List<Intent> got(String action) {
        // A new list on each call, in arrival order, so broadcasts recorded later do not change a
        // list already returned.
        List<Intent> intents = new ArrayList<>();
        for (Intent intent : received) {
            if (intent.getAction().equals(action))
                intents.add(intent);
        }
        return intents;
    }

    // Broadcasts and AsyncTask results reach the main thread only while its looper is idled.
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms for up to 20 seconds. Each round runs what the main looper has queued
        // before testing the condition, and the assertion fails the test once the deadline has
        // passed.
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
    }

    <T extends Service> ServiceController<T> start(Class<T> cls, Intent intent) {
        ServiceController<T> service = Robolectric.buildService(cls, intent).create();
        // Listed before startCommand, so stopServer destroys it even if onStartCommand throws.
        services.add(service);
        // Flags 0 and start id 1 reach onStartCommand.
        return service.startCommand(0, 1);
    }

    <T extends Service> ServiceController<T> runNext(Class<T> cls) {
        // Takes the oldest intent passed to startService and fails if it names another service;
        // with none started the intent is null and getComponent throws.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return start(cls, intent);
    }

    void destroy(ServiceController<?> service) {
        services.remove(service);
        service.destroy();
    }
}
