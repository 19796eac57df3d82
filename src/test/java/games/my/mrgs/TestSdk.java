package games.my.mrgs;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import backend.Backend;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.lifecycle.ActivityLifecycleWatcher;
import games.my.mrgs.internal.lifecycle.LifecycleWatcher;

/**
 * Test helper: the backend stand-in and one SDK start-up per test JVM (the SDK is a process-wide
 * singleton; surefire gives each test class its own JVM, whose tests share it).
 */
public final class TestSdk {
    public static final String APP_ID = "1234";
    public static final String APP_SECRET = "test-secret";

    private TestSdk() {
    }

    /** The backend stand-in, started once; the SDK is pointed at it. */
    public static Backend backend() {
        return Backend.start();
    }

    /** Starts the SDK from assets/MRGService.xml on the test's application, once. */
    public static Application start() {
        backend();
        final Application app = RuntimeEnvironment.getApplication();
        if (!MRGService.getInstance().isInitialized()) {
            MRGService.service(app, APP_ID, APP_SECRET);
        } else if (MRGService.getAppContext() != app) {
            // Robolectric makes a new application for each test: the SDK moves to it as it would
            // after a restart of the process.
            MRGServiceImpl.setAppContext(app);
            ((ActivityLifecycleWatcher) LifecycleWatcher.getInstance()).registerActivityLifecycle(app);
        }
        return app;
    }

    /** Runs what waits on the main looper. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The n-th request of the action at the backend, waiting up to 10 s for it. */
    public static Backend.Request request(String action, int n) {
        final Backend.Request request = backend().await(action, n, 10_000);
        assertNotNull("no request " + action + " #" + n + " at the backend", request);
        return request;
    }

    public static Backend.Request request(String action) {
        return request(action, 1);
    }
}
