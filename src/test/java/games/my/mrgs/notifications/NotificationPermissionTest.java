/*
 * Drives the notification permission flow end to end under Robolectric. After the SDK starts, the
 * first game activity launches PostPermissionActivity, and the answer helper replies to its system
 * request. The test then checks that the reply reaches both the permission listener and the
 * authorization status. A later game activity is not prompted again, while an explicit
 * requestNotificationsPermissions call opens the prompt once more.
 */
package games.my.mrgs.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import games.my.mrgs.TestSdk;
import games.my.mrgs.notifications.internal.MRGSNotificationSettings.AuthorizationStatus;
import games.my.mrgs.notifications.internal.PostPermissionActivity;

@RunWith(RobolectricTestRunner.class)
public class NotificationPermissionTest {
    /**
     * Collects each Boolean the permission listener receives, in arrival order; as an instance
     * field it starts empty for every test run.
     */
    private final List<Boolean> answers = new ArrayList<>();

    @Test
    public void theUserIsAskedOnceOnStartAndAgainOnRequest() {
        final Application app = TestSdk.start();
        final MRGSNotificationCenter center = MRGSNotificationCenter.getInstance();
        // The listener is set before any activity exists, so the answer to the very first prompt
        // is recorded too.
        center.setNotificationPermissionListener(answers::add);
        assertEquals(AuthorizationStatus.NOT_DETERMINED, center.getNotificationSettings().getAuthorizationStatus());
        assertTrue(center.getNotificationSettings().canRequestPermission());

        final ActivityController<Activity> game = Robolectric.buildActivity(Activity.class).setup();
        answer(game.get(), PackageManager.PERMISSION_DENIED);
        assertEquals(List.of(false), answers);
        assertEquals(AuthorizationStatus.DENIED, center.getNotificationSettings().getAuthorizationStatus());

        game.pause().stop();
        final Activity again = Robolectric.buildActivity(Activity.class).setup().get();
        // After the denial a new game activity starts nothing, so only the explicit request below
        // brings the prompt back.
        assertNull(shadowOf(again).getNextStartedActivity());

        center.requestNotificationsPermissions();
        // The permission is granted on the application before the granted result is delivered, so
        // the application's permission state and the dialog result agree.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        answer(again, PackageManager.PERMISSION_GRANTED);
        assertEquals(List.of(false, true), answers);
        assertEquals(AuthorizationStatus.AUTHORIZED, center.getNotificationSettings().getAuthorizationStatus());
    }

    /** The user answers the system dialog that PostPermissionActivity, started from the activity, shows. */
    private static void answer(Activity from, int result) {
        // Robolectric records started activities without launching them, so the prompt is built by
        // hand from the intent the game activity started.
        final Intent started = shadowOf(from).getNextStartedActivity();
        final PostPermissionActivity prompt = Robolectric.buildActivity(PostPermissionActivity.class, started).setup().get();
        final ShadowActivity.PermissionsRequest request = shadowOf(prompt).getLastRequestedPermission();
        assertEquals(List.of(Manifest.permission.POST_NOTIFICATIONS), List.of(request.requestedPermissions));
        // Replays the system answer with the request code and permissions the prompt itself asked
        // with, so the activity can match it to its request.
        prompt.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{result});
        // Runs the main-looper work queued by the result, so the listener and the status are
        // updated before the caller asserts.
        TestSdk.idle();
        // Drops whatever the prompt started, so nothing is left queued on its shadow.
        shadowOf(prompt).clearNextStartedActivities();
    }
}
