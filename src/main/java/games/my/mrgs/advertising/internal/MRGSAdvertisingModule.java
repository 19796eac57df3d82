/*
 * Advertising module run by the core service: init stores the singleton, asks
 * MRGSAdvertisingFactory for an advert, and registers transfer delegates for the two campaign
 * actions and for "online". Cross-promo upload results are routed to one advert in _mrgsAdverts,
 * chosen by the index sent under "advertisingid", and fall back to the first advert. Ad price
 * events are passed to MRGSPriceKeeper, and app start and stop events to AdTrackingLinkManager.
 */
package games.my.mrgs.advertising.internal;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.advertising.MRGSAdvertisingFactory;
import games.my.mrgs.internal.MRGSLifecycleModule;
import games.my.mrgs.internal.MRGSModules;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.advertising.MRGSAdvertisingProvider;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.utils.MRGSJson;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

class MRGSAdvertisingModule extends MRGSLifecycleModule implements
        MRGSTransferManager.MRGSTransferManagerDelegate,
        MRGSAdvertisingProvider {

    /**
     * Null until init runs, so getInstance returns null and isInitialized false before then.
     */
    private static MRGSAdvertisingModule self;
    /**
     * Position in this list matches the index each advert was created with, and that index is what
     * requests send back as "advertisingid".
     */
    private final ArrayList<MRGSAdvertImpl> _mrgsAdverts = new ArrayList<>();

    static MRGSAdvertisingModule getInstance() {
        return self;
    }

    /**
     * A request counts as cross-promo only when its SENDING_PARAMS hold a non-null "cross_promo"
     * value.
     */
    private boolean isCrossPromoRequest(MRGSMap requestParams) {
        return requestParams != null
                && requestParams.getFromPath("SENDING_PARAMS", "cross_promo") != null;
    }

    static boolean isInitialized() {
        return self != null;
    }


    synchronized void addAdvertising(MRGSAdvertImpl advert) {
        _mrgsAdverts.add(advert);
    }


    synchronized MRGSAdvertImpl getAdvertising(int index) {
        return _mrgsAdverts.get(index);
    }


    synchronized int getAdvertisingCount() {
        return _mrgsAdverts.size();
    }

    @Override
    public String getBuild() {
        return String.valueOf(11381);
    }


    @Override
    public String getName() {
        return MRGSModules.ADVERTISING.moduleName;
    }


    @Override
    public String getVersionString() {
        // Joins version and build, giving "6.8.1:11381".
        return getVersion() + ":" + getBuild();
    }

    @Override
    public boolean init(@NonNull MRGService service, @NonNull MRGServiceParams serviceParams, @NonNull Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> params, @NonNull Map<String, JSONObject> extra) {
        // Assigned before anything else, so isInitialized and getInstance already report this
        // module during the calls below.
        self = this;
        MRGSIntegrationCheck.getDiagnosticInfo(AdsDiagnostic.class);

        MRGSAdvertisingFactory.createMRGSAdvertising(false);
        MRGServiceImpl coreService = (MRGServiceImpl) service;
        coreService.registerTransferManagerDelegate("iuas_check_campaign", this);
        coreService.registerTransferManagerDelegate("iuas_test_campaign", this);

        // The offline-cache flag is ignored; tracking links are refreshed only when the core
        // service has a context.
        final OnlineActionHandler.OnlineAction onlineAction = isFromOfflineCache -> {
            final Context context = ((MRGServiceImpl) service).getContext();
            if (context != null) {
                AdTrackingLinkManager.INSTANCE.update(context);
            }
        };
        // Online events reach OnlineActionHandler, which is given the action above.
        coreService.registerTransferManagerDelegate("online", new OnlineActionHandler(onlineAction));

        return true;
    }

    @Override
    public void onAdLoaded(double price, @NonNull String currency, @NonNull String adUnit) {
        MRGSPriceKeeper.getInstance().addPrice(price, currency, adUnit);
    }

    @Override
    public void onAdOpen(@NonNull String adUnit) {
        MRGSPriceKeeper.getInstance().removePrice(adUnit);
    }

    @Override
    public void onAppStart(@NonNull Activity activity) {
        if (activity != null) {
            AdTrackingLinkManager.INSTANCE.onStart(activity);
        }
    }

    @Override
    public void onAppStop(@NonNull Activity activity) {
        if (activity != null) {
            AdTrackingLinkManager.INSTANCE.onStop(activity);
        }
    }


    /**
     * Ignores requests that are not cross-promo. The target defaults to the first advert; an
     * Integer "advertisingid" below the list size picks that advert instead. For example, index 2
     * with two adverts stays with the first. With no adverts, only the error is logged.
     */
    @Override
    public void uploadFailed(MRGSMap response, String error, MRGSMap requestParams) {
        if (isCrossPromoRequest(requestParams)) {
            MRGSLog.error("MRGSAdvertisingModule: " + error);
            if (_mrgsAdverts.size() > 0) {
                MRGSAdvertImpl advert = _mrgsAdverts.get(0);
                Object advertId = requestParams.getFromPath("SENDING_PARAMS", "advertisingid");
                if (advertId instanceof Integer) {
                    int index = (Integer) advertId;
                    if (index < _mrgsAdverts.size()) {
                        advert = _mrgsAdverts.get(index);
                    }
                }

                if (advert != null) {
                    advert.onLoadingError();
                }
            }
        }
    }


    /**
     * Invalid JSON or a missing "response" key is sent down the failure path, as is a "roller"
     * response type. A "response" that is not a map produces no callback at all.
     */
    @Override
    public void uploadFinished(String jsonString, MRGSMap requestParams) {

        if (!isCrossPromoRequest(requestParams)) {
            return;
        }

        MRGSMap map = MRGSJson.mapWithString(jsonString);
        if (map == null) {
            // The parsed map is null here, so uploadFailed receives a null response.
            uploadFailed(null, "invalid loadData: " + (jsonString == null ? "null" : jsonString), requestParams);
            return;
        }

        if (!map.containsKey("response")) {
            uploadFailed(map, "response is null", requestParams);
            return;
        }


        if (_mrgsAdverts.size() > 0) {
            boolean isRoller = false;
            MRGSAdvertImpl advert = _mrgsAdverts.get(0);
            Object advertId = requestParams.getFromPath("SENDING_PARAMS", "advertisingid");
            if (advertId instanceof Integer) {
                int index = (Integer) advertId;
                if (index < _mrgsAdverts.size()) {
                    advert = _mrgsAdverts.get(index);
                }
            }


            if (map.containsKey("response_type") && "roller".equals(map.get("response_type"))) {
                isRoller = true;
            }

            if (isRoller) {
                uploadFailed(map, "roller not supported anymore", requestParams);
                return;
            }

            if (map.get("response") instanceof MRGSMap) {
                MRGSMap data = (MRGSMap) map.get("response");
                advert.processContentCheck(data);
            }
        }
    }

    @Override
    public String getVersion() {
        return "6.8.1";
    }
}
