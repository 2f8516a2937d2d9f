/*
 * Drives the app under Robolectric for the media tests. start() opens a loopback HTTP server on a
 * free port, launches the main activity, and keeps the media service, React host and React context
 * that the launch leaves behind. serve() registers response bodies on that server and records
 * every path requested, url() builds addresses on its port, and createSurface() makes the player
 * view through the host. start() must come first because every other member uses the server or
 * context it sets, and stop() closes the server afterwards. The static await() runs the main
 * looper until a condition holds or time runs out.
 */
package com.torlelor.android.plus.mediaplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.AsyncTask;
import android.os.Looper;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.standin.EngineReactHost;
import com.facebook.react.standin.JsEventLog;
import com.facebook.react.uimanager.ThemedReactContext;
import com.sun.net.httpserver.HttpServer;
import com.torlelor.android.plus.AppStart;

import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Starts the app with its media service bound, and serves media files on loopback. */
public final class MediaTestSupport {
    public final Application app = RuntimeEnvironment.getApplication();
    public MediaPlayerService service;
    /**
     * The server's handler threads write this list while the test thread reads it. It keeps
     * requests in arrival order, so a test can check which files were fetched and in what
     * sequence.
     */
    final List<String> requests = new CopyOnWriteArrayList<>();
    HttpServer server;
    public EngineReactHost host;
    public ReactContext context;

    /** Starts a loopback file server and launches the app, which binds the media service. */
    public MediaTestSupport start() throws Exception {
        // Port 0 lets the system choose a free port, and url() reads the chosen port back from the
        // bound address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        AppStart.startMainActivity();
        service = AppStart.sMediaPlayerService;
        host = (EngineReactHost) ((ReactApplication) app).getReactHost();
        context = host.getCurrentReactContext();
        // The tests look at what reaches JS after the app has started, including the push token that the
        // app sends from a background task once its context exists.
        CountDownLatch started = new CountDownLatch(1);
        // AsyncTask.execute uses the serial default executor, so this countdown runs only after
        // the tasks queued before it. The result of the wait is ignored, so after 5 s setup
        // carries on regardless.
        AsyncTask.execute(started::countDown);
        started.await(5, TimeUnit.SECONDS);
        // Clearing after that wait means every event a test sees comes from its own calls and not
        // from the app's launch.
        JsEventLog.clear();
        return this;
    }

    /** Serves a body (bytes or text) at the path and returns its URL. */
    public String serve(String path, Object body) {
        // A String is encoded with the platform charset. Any body that is neither a String nor a
        // byte[] fails here with a ClassCastException.
        byte[] bytes = body instanceof String ? ((String) body).getBytes() : (byte[]) body;
        // A path can be served once per server; serving the same path again makes createContext
        // throw.
        server.createContext(path, exchange -> {
            requests.add(exchange.getRequestURI().getPath());
            // Paths ending in .pls get the playlist type, and everything else is sent as WAV.
            exchange.getResponseHeaders().add("Content-Type", path.endsWith(".pls") ? "audio/x-scpls" : "audio/wav");
            // The length is declared before the body is sent. An empty body gives 0, which
            // HttpServer treats as a chunked response carrying no data.
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        return url(path);
    }

    /** Makes an RNMediaPlayerSurface view as React Native's UI manager does, and runs what that starts. */
    public MediaPlayerSurface createSurface() {
        ThemedReactContext themed = new ThemedReactContext((ReactApplicationContext) context, context);
        MediaPlayerSurface surface = (MediaPlayerSurface) host.getViewManager("RNMediaPlayerSurface")
                .createView(2, themed, null, null, null);
        // Idling runs the work the view posted while it was created, such as binding the media
        // service, before the caller inspects the view.
        shadowOf(Looper.getMainLooper()).idle();
        return surface;
    }

    public String url(String path) {
        // The path is appended as given, so it needs its leading slash. It does not have to be
        // served, which is how tests request missing files.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Runs the main looper (the player's application thread) until the condition holds, for up to 10 s. */
    public static boolean await(BooleanSupplier condition) {
        return await(condition, 10_000);
    }

    public static boolean await(BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        // Each round advances the looper's clock by 50 ms and sleeps 5 ms of real time so the
        // server and player threads can progress. The deadline is in real time, so looper time can
        // run well past ms.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // The condition is checked once more after the loop, so a timeout returns false instead of
        // throwing. Callers assert on the result, or pass a condition that never holds to get a
        // fixed wait.
        return condition.getAsBoolean();
    }

    public void stop() {
        server.stop(0);
    }

}
