/*
 * Tests the permission flow between Permissions, BattleCoreActivity and the system: which
 * permission a type asks for, when a rationale dialog comes first, and when a denial leads to the
 * settings dialog. Each test launches a fresh game and calls Permissions.requestPermission. It
 * plays the system's or the player's part through Game and Robolectric shadows, then reads the
 * latest dialog, toast, requested permission or printed line.
 */
package ru.pelraro.games.BattleCore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PermissionsTest {
    /**
     * Both Permissions' and the activity's messages for unknown types are logged under this tag.
     */
    private static final String TAG = "ru.pelraro.games.BattleCore.Permissions";

    private BattleCoreActivity activity;

    @Before
    public void launch() {
        activity = Game.launch();
    }

    private static void request(int type) {
        // The texts are distinct, so each assertion shows which slot a dialog or toast took.
        Permissions.requestPermission(type, "Header", "Description", "OK", "Cancel", "Canceled toast",
                "Settings description", "Settings", "Settings toast");
        Game.settle();
    }

    private ShadowActivity.PermissionsRequest systemRequest() {
        return shadowOf(activity).getLastRequestedPermission();
    }

    private void denyForGood() {
        // Turning the rationale off before the request sends it straight to the system; answering
        // for good then leads to the settings offer.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.GET_ACCOUNTS, false);
        request(1);
        Game.answer(false, true);
    }

    private static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        Game.settle();
    }

    @Test
    public void aGrantReachesTheNativeSideOnTheGlThread() {
        request(1);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Without a rationale, no dialog shows and the system is asked at once, with request code
        // 2156342.
        assertEquals(2156342, systemRequest().requestCode);
        assertEquals(Manifest.permission.GET_ACCOUNTS, systemRequest().requestedPermissions[0]);

        Game.answer(true, false);
        assertTrue(Game.printed().contains("[native] permissionGranted(1) on GLThread"));
    }

    @Test
    public void theRationaleDialogAsksTheSystemOnOkAndToastsOnCancelAndBack() {
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.GET_ACCOUNTS, true);
        request(1);
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Header", shadowOf(dialog).getTitle().toString());
        assertEquals("Description", shadowOf(dialog).getMessage().toString());
        // The system is not asked while the rationale dialog shows; only OK asks it.
        assertNull(systemRequest());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(2156342, systemRequest().requestCode);

        request(1);
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Canceled toast", ShadowToast.getTextOfLatestToast());

        request(1);
        ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
        Game.settle();
        // Back is handled as cancel: the toast count reaches two with the same text.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("Canceled toast", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aDenialAfterTheRationaleOffersNoSettings() {
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.GET_ACCOUNTS, true);
        request(1);
        press(DialogInterface.BUTTON_POSITIVE);
        Game.answer(false, true);
        // The latest dialog still shows the rationale text, so no settings dialog followed this
        // denial.
        assertEquals("Description", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void aDenialForGoodOffersTheAppSettings() {
        denyForGood();
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Header", shadowOf(dialog).getTitle().toString());
        assertEquals("Settings description", shadowOf(dialog).getMessage().toString());
        assertEquals("Settings", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        final ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        // The settings screen is started for a result, with code 124452, on this package's details
        // page.
        assertEquals(124452, settings.requestCode);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        assertEquals(Uri.fromParts("package", activity.getPackageName(), null), settings.intent.getData());

        // A second round, declining the settings dialog this time, gets the settings toast.
        denyForGood();
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Settings toast", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aDenialNotForGoodOrOfAnotherRequestOffersNoSettings() {
        request(1);
        Game.answer(false, false);
        // A plain denial keeps the rationale for next time and shows no dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.GET_ACCOUNTS, false);
        // A result with request code 1 in place of 2156342 shows no dialog even with the rationale
        // off.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.GET_ACCOUNTS}, new int[]{PackageManager.PERMISSION_DENIED});
        Game.settle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void hasPermissionAsksTheSystemAndUnknownTypesAreRefused() {
        // Type 2 maps to WRITE_EXTERNAL_STORAGE and follows the system's current grant.
        assertFalse(Permissions.hasPermission(2));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(Permissions.hasPermission(2));

        assertFalse(Permissions.hasPermission(7));
        // Unknown type 7 is refused, asks the system nothing and shows nothing; each call logs one
        // line, in call order.
        request(7);
        assertNull(systemRequest());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("BattleCoreActivity.hasPermission unknown permissionType 7", ShadowLog.getLogsForTag(TAG).get(0).msg);
        assertEquals("Permissions.requestPermission unknown permissionType 7", ShadowLog.getLogsForTag(TAG).get(1).msg);
    }
}
