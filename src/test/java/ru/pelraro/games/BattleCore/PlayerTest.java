/*
 * Tests that the engine's player calls in StatisticsManager reach the SDK, checked through
 * TestSdk's recorded backend requests, the SDK's current user and the dispatcher's log lines.
 */
package ru.pelraro.games.BattleCore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import backend.Backend;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.TestSdk;
import games.my.mrgs.support.internal.ui.support.v2.SupportActivityV2;
import ru.pelraro.games.BattleCore.messages.SharedMessageDispatcher;

/**
 * The engine's calls about the player: signing in, the support widget, metrics, the cheater mark
 * and signing out.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private BattleCoreActivity activity;

    @Before
    public void launch() {
        activity = Game.launch();
        // Clears what the launch left in TestSdk's backend, so the lookups below see this test's
        // requests.
        TestSdk.backend().clear();
    }

    @Test
    public void authorizeSignsTheUserInAndTellsTheGame() {
        StatisticsManager.authorize(42);
        Game.settle();
        assertEquals("42", MRGSUsers.getInstance().getCurrentUserId());
        // The user id is sent as a string under user.userId.
        assertEquals("42", TestSdk.request("userLogin").field("user", "userId"));
        final List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(SharedMessageDispatcher.class.getName())) {
            messages.add(item.msg);
        }
        // Order matters: the registration message comes before the authorization message.
        assertEquals(List.of("dispatch CoreMessageType.USER_REGISTERED", "dispatchCustomMessage AuthorizationMessage(userId=42)"), messages);
    }

    @Test
    public void openSupportShowsTheWidgetForTheUserOverTheGame() {
        StatisticsManager.authorize(42);
        // No settle between the calls, yet the widget below still gets user 42.
        StatisticsManager.openSupport();
        Game.settle();
        final Intent widget = shadowOf(activity).getNextStartedActivity();
        assertEquals(SupportActivityV2.class.getName(), widget.getComponent().getClassName());
        Robolectric.buildActivity(SupportActivityV2.class, widget).setup();
        final Backend.Request auth = TestSdk.request("support_auth");
        // The user id serves as the support widget's access token.
        assertEquals("42", auth.field("accessToken"));
        assertEquals(Configuration.MRGS_APP_ID, auth.field("projectId"));
    }

    @Test
    public void metricsTheCheaterMarkAndLogoutReachTheSdk() {
        StatisticsManager.authorize(42);
        Game.settle();
        StatisticsManager.sendMetric(10, 1, 1, 7);
        // Error 600 goes out as metric 204 with 600 as its object id.
        StatisticsManager.sendGameErrorMetric(600);
        StatisticsManager.sendPlayerStatistics(5, 9);
        new StatisticsManager().logout();

        // metricSent flushes the stored metrics first, so the calls above need no settle.
        assertTrue(Game.metricSent(10, 7));
        assertTrue(Game.metricSent(204, 600));
        final Backend.Request cheater = TestSdk.request("userCheater");
        assertEquals("5", cheater.field("params", "want"));
        assertEquals("9", cheater.field("params", "have"));
        assertNull(MRGSUsers.getInstance().getCurrentUserId());
    }
}
