package ru.pelraro.games.BattleCore.modules;

import android.os.Bundle;

import com.facebook.appevents.AppEventsLogger;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * Reports the game's purchases to Facebook as app events.
 */
public class FBTrackingModule {
    private static final String EVENT_NAME_PURCHASED = "fb_mobile_purchase";
    private static final String EVENT_PARAM_CONTENT_ID = "fb_content_id";

    /** Logs a purchase event whose content id is the product's sku. */
    public static void logPurchase(String sku) {
        Bundle parameters = new Bundle();
        parameters.putString(EVENT_PARAM_CONTENT_ID, sku);
        AppEventsLogger.newLogger(Cocos2dxActivity.getContext()).logEvent(EVENT_NAME_PURCHASED, parameters);
    }
}
