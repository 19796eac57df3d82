/*
 * Turns each service call into a JSON POST against an endpoint that MRGSHost derives from the app
 * id. The request is handed to TransferManager rather than sent directly. config and
 * customPurchaseEvent use addRequestToBuffer, while events and metrics use addRequestFirst.
 * Purchase, event and metric requests are marked persistent; config requests are not. Failures are
 * logged or printed and the call simply ends, with nothing returned to the caller.
 */
package games.my.mrgs.internal.api;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSRevenue;
import games.my.mrgs.internal.MRGSHost;
import games.my.mrgs.internal.TransferManager;
import games.my.mrgs.metrics.MetricEvent;
import games.my.mrgs.utils.MRGSStringUtils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MRGServiceApiImpl implements MRGServiceApi {
    final String appId;
    final MRGSHost host;

    public MRGServiceApiImpl(@NonNull String appId, @NonNull MRGSHost host) {
        super();
        this.appId = appId;
        this.host = host;
    }

    @Override
    public void config(boolean enabled) {
        try {
            final JSONObject dataObj = new JSONObject();
            // The flag goes out as the number 1 or 0, not as a JSON boolean.
            dataObj.put("mobTrackingEnabled", enabled ? 1 : 0);

            HttpRequest request = new HttpRequest.Builder()
                    .url(host.getConfig(appId))
                    .post(HttpRequest.Body.create(MediaType.APPLICATION_JSON, dataObj.toString()))
                    .build();

            TransferManager.addRequestToBuffer(request);

        } catch (Exception e) {
            MRGSLog.error("MRGServiceApi#config, exception: " + e);
        }
    }

    @Override
    public void customPurchaseEvent(@NonNull MRGSRevenue revenue, @NonNull String userId, @NonNull String deviceId,
                                    @NonNull String country, String idfa, String idfv, String appsflyerId) {
        try {
            final JSONObject dataObj = new JSONObject();
            dataObj.put("transactionId", revenue.getTransactionId());

            // Optional identifiers are added only when MRGSStringUtils.isNotEmpty accepts them;
            // otherwise the key is left out instead of being sent blank.
            if (MRGSStringUtils.isNotEmpty(appsflyerId)) {
                dataObj.put("appsflyerId", appsflyerId);
            }

            final JSONObject productParamsObj = new JSONObject();
            productParamsObj.put("sku", revenue.getProductId());
            productParamsObj.put("price", revenue.getPrice());
            productParamsObj.put("currency", revenue.getPriceCurrency());
            productParamsObj.put("title", revenue.getTitle());
            productParamsObj.put("description", revenue.getDescription());
            // The payload nests objects: {"transactionId":…, "productParams":{sku, price,
            // currency, title, description}, "device":{deviceId, country, …},
            // "user":{"userId":…}}.
            dataObj.put("productParams", productParamsObj);

            final JSONObject deviceParamsObj = new JSONObject();
            deviceParamsObj.put("deviceId", deviceId);
            deviceParamsObj.put("country", country);
            if (MRGSStringUtils.isNotEmpty(idfa)) {
                deviceParamsObj.put("idfa", idfa);
            }
            if (MRGSStringUtils.isNotEmpty(idfv)) {
                deviceParamsObj.put("idfv", idfv);
            }
            dataObj.put("device", deviceParamsObj);

            if (MRGSStringUtils.isNotEmpty(userId)) {
                final JSONObject userObj = new JSONObject();
                userObj.put("userId", userId);
                dataObj.put("user", userObj);
            }

            HttpRequest request = new HttpRequest.Builder()
                    .url(host.paymentsNotify(appId))
                    .post(HttpRequest.Body.create(MediaType.APPLICATION_JSON, dataObj.toString()))
                    .persistent(true)
                    .build();

            TransferManager.addRequestToBuffer(request);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void events(@NonNull String name, @NonNull List<JSONObject> eventsParamsList) {
        final JSONArray logs = new JSONArray();
        for (JSONObject info : eventsParamsList) {
            // Null entries are skipped; a list that is empty or holds only nulls is not queued,
            // and an error is logged instead.
            if (info != null) {
                logs.put(info);
            }
        }

        if (logs.length() == 0) {
            MRGSLog.error("MRGServiceApi#customLogs, wasn't sent, because events size is 0: ");
            return;
        }

        HttpRequest request = new HttpRequest.Builder()
                .url(host.makeEndpoint(appId, name))
                .post(HttpRequest.Body.create(MediaType.APPLICATION_JSON, logs.toString()))
                .persistent(true)
                .build();

        TransferManager.addRequestFirst(request);
    }

    @Override
    public void metrics(@NonNull List<MetricEvent> metricEvents) {
        JSONArray array = new JSONArray();
        for (MetricEvent event : metricEvents) {
            // A single event that fails toJson is logged and skipped while the rest are still
            // sent; three events with one failing give an array of two.
            try {
                array.put(event.toJson());
            } catch (JSONException e) {
                MRGSLog.error("MRGServiceApi#metrics, exception: " + e);
            }
        }

        if (array.length() > 0) {
            HttpRequest request = new HttpRequest.Builder()
                    .url(host.getMetrics(appId))
                    .post(HttpRequest.Body.create(MediaType.APPLICATION_JSON, array.toString()))
                    .persistent(true)
                    .build();
            TransferManager.addRequestFirst(request);
        } else {
        MRGSLog.error("MRGServiceApi#metrics, wasn't sent, because events size is 0: ");
        }
    }
}
