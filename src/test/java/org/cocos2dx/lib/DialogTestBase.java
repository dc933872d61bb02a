/*
 * Base class for the dialog tests. It stands in for the outside world on the loopback interface.
 * Before each test it fills files from the test resources, starts an HttpServer that serves them,
 * points bucket at it, and makes FirebaseAnalytics.getInstance return one mock. Tests can change
 * files or bucket before they call launch or initFirebase, because only these read them. After
 * each test the server is stopped, the static mock is closed and the FirebaseApp instances are
 * cleared, so the next test can set them up again.
 */
package org.cocos2dx.lib;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * What the host app and the outside world give the dialog in the tests: a server on this machine
 * for the JSON files (the default FirebaseApp's storage bucket), and an observed FirebaseAnalytics.
 */
public abstract class DialogTestBase {
    /**
     * Names of the two files that are served. They are keys of files and also the request paths
     * below the bucket URL.
     */
    static final String MORE_APPS = "itn_nutbolt_android_more_apps.json";
    static final String ALL_APPS = "itn_android_all_apps.json";

    /** File name to body; a name that is missing answers 404. */
    final Map<String, String> files = new HashMap<>();
    HttpServer server;
    /** The storage bucket that the host app's Firebase options give; null for none. */
    String bucket;
    FirebaseAnalytics analytics;
    private MockedStatic<FirebaseAnalytics> analyticsStatic;

    @Before
    public void startServer() throws IOException {
        files.put(MORE_APPS, resource(MORE_APPS));
        files.put(ALL_APPS, resource(ALL_APPS));
        // Port 0 lets the system pick a free port. A backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // Drops the leading slash so the path matches a map key. For example,
            // "/itn_android_all_apps.json" becomes "itn_android_all_apps.json".
            String body = files.get(exchange.getRequestURI().getPath().substring(1));
            byte[] bytes = body == null ? new byte[0] : body.getBytes("UTF-8");
            // A length of -1 tells HttpServer that no body follows. A missing file gives 404 with
            // no body, and an empty body gives 200 with none.
            exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        // The trailing slash lets StorageReference append a file name straight after the port.
        bucket = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        analytics = mock(FirebaseAnalytics.class);
        analyticsStatic = mockStatic(FirebaseAnalytics.class);
        // Any context gets the same mock, so tests can verify what the dialog logged.
        analyticsStatic.when(() -> FirebaseAnalytics.getInstance(any())).thenReturn(analytics);
    }

    @After
    public void stopServer() {
        server.stop(0);
        // Releases the static mock for this thread, because Mockito refuses a second open static
        // mock of the same class.
        analyticsStatic.close();
        // Drops the default app so the next test's initializeApp, with its own bucket, does not
        // clash with an existing default.
        FirebaseApp.clearInstancesForTest();
    }

    /** The host app's Firebase configuration. */
    void initFirebase() {
        // A null bucket gives options with no storage bucket, which the fallback test relies on.
        FirebaseApp.initializeApp(RuntimeEnvironment.getApplication(), new FirebaseOptions.Builder()
                .setApplicationId("1:1234567890:android:0123456789abcdef")
                .setApiKey("test-api-key")
                .setStorageBucket(bucket)
                .build());
    }

    /** Starts the example on a device where, of the listed apps, com.example.installed is installed. */
    ExampleGameActivity launch(boolean kids) {
        // Installing this package lets tests check that a listed app that is already installed is
        // left out.
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.installed";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(installed);
        initFirebase();
        // setup() runs onCreate, which shows the dialog with the "kids" extra read there.
        return Robolectric.buildActivity(ExampleGameActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ExampleGameActivity.class).putExtra("kids", kids))
                .setup().get();
    }

    /** Runs the main looper, where Tasks and Volley deliver, until done holds or ten seconds pass. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        // Each round advances the looper's clock by 20 ms and sleeps 10 ms of real time, so the
        // server and network threads can answer. A timeout does not fail the test by itself; the
        // caller's assertions do.
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        // One last idle delivers callbacks that were posted just as the condition came true.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    static boolean dialogShown(ExampleGameActivity activity) {
        // The dialog field stays null until the dialog has been built, so null counts as not
        // shown.
        return activity.moreApps.dialog != null && activity.moreApps.dialog.isShowing();
    }

    private static String resource(String name) throws IOException {
        // Reads the whole resource from the test classpath as UTF-8 text.
        try (InputStream in = DialogTestBase.class.getClassLoader().getResourceAsStream(name)) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }
}
