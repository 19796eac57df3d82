package ru.pelraro.games.BattleCore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.Backend;
import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGService;
import games.my.mrgs.TestSdk;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launchingTheGameStartsTheEngineAndTheSdk() {
        final BattleCoreActivity activity = Game.launch();
        assertSame(activity, BattleCoreActivity.getActivity());
        assertSame(activity, Cocos2dxActivity.getContext());
        assertTrue(MRGService.getInstance().isInitialized());
        assertEquals(Configuration.MRGS_APP_ID, MRGSApplication.getInstance().getAppId());

        final Backend.Request run = TestSdk.request("applicationRun");
        assertEquals(Configuration.MRGS_APP_ID, run.get.get("appId"));
        assertEquals(activity.getPackageName(), run.field("application", "applicationBundleIdentifier"));
    }
}
