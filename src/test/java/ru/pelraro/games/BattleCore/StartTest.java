/*
 * Checks what launching the game alone sets up. The activity becomes the game's and the engine's
 * current context, and the SDK is initialized with the configured app id and secret and reports
 * applicationRun. The game also receives the billing's and the local notifications' callbacks.
 */
package ru.pelraro.games.BattleCore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import backend.Backend;
import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGService;
import games.my.mrgs.TestSdk;
import games.my.mrgs.billing.MRGSBilling;
import games.my.mrgs.notifications.MRGSNotificationCenter;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launchingTheGameStartsTheEngineAndTheSdkWithTheGameAsItsDelegates() {
        final BattleCoreActivity activity = Game.launch();
        assertSame(activity, BattleCoreActivity.getActivity());
        assertSame(activity, Cocos2dxActivity.getContext());
        assertTrue(MRGService.getInstance().isInitialized());
        assertEquals(Configuration.MRGS_APP_ID, MRGSApplication.getInstance().getAppId());
        assertEquals(Configuration.MRGS_SECRET, MRGSApplication.getInstance().getAppSecret());

        final Backend.Request run = TestSdk.request("applicationRun");
        // The app id goes in the query string, the bundle id in the posted application object.
        assertEquals(Configuration.MRGS_APP_ID, run.get.get("appId"));
        assertEquals(activity.getPackageName(), run.field("application", "applicationBundleIdentifier"));

        // the billing's answers reach the game
        MRGSBilling.getInstance().buyItem("not_on_sale");
        // A product not on sale fails back to the engine on the main thread, not the GL thread.
        assertTrue(Game.await(() -> Game.printed().contains("[native] onPurchaseFail(\"not_on_sale\") on SDK 35 Main Thread")));
        // and so do the local notifications (MRGS_PUSH_ENABLED)
        MRGSNotificationCenter.getInstance().getLocalDelegate().receivedNotification(3, "local", "Come back", new MRGSMap(), false);
        // The game logs the notification's fields under the StatisticsManager tag.
        assertEquals("receivedNotification 3 local Come back {} false", ShadowLog.getLogsForTag("StatisticsManager").get(0).msg);
    }
}
