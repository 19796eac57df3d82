package ru.pelraro.games.BattleCore;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import backend.Backend;
import games.my.mrgs.MRGService;
import games.my.mrgs.TestSdk;
import games.my.mrgs.metrics.MetricsCenter;

/**
 * The host's side of the game, for the launcher and the tests: the game launched as Android
 * launches it, the loopers run, and the player's answer to the system's permission request.
 */
final class Game {
    private static final List<String> printed = Collections.synchronizedList(new ArrayList<>());

    private Game() {
    }

    /**
     * Starts the backend stand-in and launches the manifest's launcher activity. A later launch in
     * the same JVM (Robolectric's next test, with an application of its own) first moves the
     * started SDK to that application, as a restart of the process would.
     */
    static BattleCoreActivity launch() {
        if (!(System.out instanceof Recorder)) {
            System.setOut(new Recorder(System.out));
        }
        printed.clear();
        Backend.start();
        if (MRGService.getInstance().isInitialized()) {
            TestSdk.start();
        }
        final Context app = RuntimeEnvironment.getApplication();
        final Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        try {
            final Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return (BattleCoreActivity) Robolectric.buildActivity(launcher, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs what waits on the main looper and on the GL thread, twice, so what one posts to the other runs too. */
    static void settle() {
        for (int round = 0; round < 2; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            final CountDownLatch gl = new CountDownLatch(1);
            BattleCoreActivity.getActivity().runOnGLThread(gl::countDown);
            try {
                gl.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The player answers the system's last permission request. After a denial the system shows a
     * rationale next time, unless the player denied for good; then the system's permission screen
     * returns the result.
     */
    static void answer(boolean granted, boolean forGood) {
        final BattleCoreActivity activity = BattleCoreActivity.getActivity();
        final ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null) {
            throw new IllegalStateException("the system was asked for no permission");
        }
        final int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            final String permission = request.requestedPermissions[i];
            if (granted) {
                shadowOf(activity.getApplication()).grantPermissions(permission);
            } else {
                shadowOf(activity.getApplication()).denyPermissions(permission);
            }
            shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(permission, !granted && !forGood);
            results[i] = granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        final Intent result = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        shadowOf(activity).receiveResult(activity.getPackageManager().buildRequestPermissionsIntent(request.requestedPermissions), Activity.RESULT_OK, result);
        settle();
    }

    /** Runs the loopers until the condition holds, for up to 10 s. */
    static boolean await(BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + 10_000; !condition.getAsBoolean(); ) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            settle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }

    /**
     * Whether the backend got the metric with this id and object id; the metrics that the SDK
     * stores are sent first, as they would be once five are stored or five minutes have passed.
     */
    @SuppressWarnings("unchecked")
    static boolean metricSent(int metricId, int objectId) {
        return await(() -> {
            MetricsCenter.getInstance().flush();
            for (Backend.Request request : Backend.start().requests("event_metrics_add")) {
                for (Object metric : (List<Object>) request.post) {
                    final Map<String, Object> fields = (Map<String, Object>) metric;
                    if (Integer.valueOf(metricId).equals(fields.get("metricId")) && Integer.valueOf(objectId).equals(fields.get("objectId"))) {
                        return true;
                    }
                }
            }
            return false;
        });
    }

    /** The lines printed through System.out since the last launch (the native stand-in prints there). */
    static List<String> printed() {
        return printed;
    }

    private static final class Recorder extends PrintStream {
        Recorder(PrintStream out) {
            super(out, true);
        }

        @Override
        public void println(String line) {
            printed.add(line);
            super.println(line);
        }
    }
}
