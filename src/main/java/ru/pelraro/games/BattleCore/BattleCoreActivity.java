/*
 * Game activity built on Cocos2dxActivity. It keeps a static reference to the most recently
 * created instance and starts MRGS through StatisticsManager in onCreate. It forwards permission
 * results to Permissions and activity results to MRGService, each after the engine's own handling.
 */
package ru.pelraro.games.BattleCore;

import android.content.Intent;
import android.os.Bundle;

import org.cocos2dx.lib.Cocos2dxActivity;

import games.my.mrgs.MRGService;

/**
 * The game's launcher activity: the engine runs in Cocos2dxActivity, this class joins the MRGS SDK
 * and the permission requests of Permissions to it.
 */
public class BattleCoreActivity extends Cocos2dxActivity {
    public static final String TAG = "BattleCore";

    /**
     * Set in onCreate and never cleared. getActivity returns null before the first onCreate and
     * the last created instance after it.
     */
    private static BattleCoreActivity activity;

    public static BattleCoreActivity getActivity() {
        return activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        // Runs after activity is set, so getActivity already returns this instance during MRGS
        // setup.
        new StatisticsManager().initMRGS(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Permissions.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        MRGService.onActivityResult(this, requestCode, resultCode, data);
    }
}
