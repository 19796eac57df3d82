/*
 * Converts an outgoing HttpRequest into one nested MRGSMap. Under params, a GET map holds the
 * action and the URL query pairs, and a POST map holds the request body parsed from JSON. The
 * action is derived from the URL path and also decides how a JSON array body is wrapped. Bodies
 * that are missing, not JSON, empty or unparsable become empty maps.
 */
package games.my.mrgs.internal.utils;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.api.HttpRequest;
import games.my.mrgs.internal.api.MediaType;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSStreamUtils;
import games.my.mrgs.utils.MRGSStringUtils;

import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public final class TransferUtils
{
    private static final String KEY_PARAMS = "params";
    private static final String KEY_GET = "GET";
    private static final String KEY_POST = "POST";
    private static final String KEY_ACTION = "action";

    private TransferUtils() {}

    @NonNull
    private static MRGSMap parseArray(String action, MRGSList body)
    {
        // Only event_metrics_add arrays are kept, placed under a metrics key; an array body for
        // any other action becomes an empty map.
        MRGSMap parsedBody = new MRGSMap();
        if("event_metrics_add".equals(action))
        {
            parsedBody = new MRGSMap("metrics", body);
        }

        return parsedBody;
    }

    @NonNull
    public static MRGSMap toMRGSMap(@NonNull HttpRequest request)
    {
        MRGSMap body = retrieveBody(request);
        MRGSMap query = new MRGSMap();
        String action = retrieveAction(request.url());

        // The action goes in first, so a query parameter named action overwrites it.
        query.put(KEY_ACTION, action);
        query.putAll(retrieveQuery(request.url()));

        MRGSMap paramsMap = new MRGSMap();
        paramsMap.put(KEY_GET, query);
        paramsMap.put(KEY_POST, body);

        return new MRGSMap(KEY_PARAMS, paramsMap);
    }

    private static MRGSMap retrieveBody(@NonNull HttpRequest request)
    {
        final HttpRequest.Body requestBody = request.body();
        if(requestBody == null) return new MRGSMap();
        final MediaType type = requestBody.contentType();

        // Only APPLICATION_JSON bodies are parsed; a body of any other type is reported as an
        // empty POST map.
        if(type != MediaType.APPLICATION_JSON)
        {
            return new MRGSMap();
        }

        ByteArrayOutputStream arrayOutputStream = new ByteArrayOutputStream();

        try
        {
            // writeTo serializes the body into memory so it can be read back as UTF-8 text.
            requestBody.writeTo(arrayOutputStream);
            String bodyStr = arrayOutputStream.toString("utf-8");
            if(MRGSStringUtils.isEmpty(bodyStr))
            {
                return new MRGSMap();
            }

            // The first character picks the parser: an object is used as it is, an array is
            // wrapped by parseArray, and anything else, including a body starting with whitespace,
            // is dropped.
            if(bodyStr.startsWith("{"))
            {
                return MRGSJson.mapWithString(bodyStr);
            }
            else if(bodyStr.startsWith("["))
            {
                return parseArray(retrieveAction(request.url()), MRGSJson.listWithString(bodyStr));
            }
            else
            {
                return new MRGSMap();
            }
        }
        catch(Exception exception)
        {
            MRGSStreamUtils.closeSilently(arrayOutputStream);
        }

        return new MRGSMap();
    }

    @NonNull
    private static Map<Object, Object> retrieveQuery(@NonNull URL url)
    {
        Map<Object, Object> result = new MRGSMap();

        final String query = url.getQuery();
        if(MRGSStringUtils.isNotEmpty(query))
        {
            // Pairs are split on & and then only on the first =, so a=b=c gives key a and value
            // b=c; values are kept as they appear in the URL, without decoding.
            for(String pair : query.split("&"))
            {
                String[] keyValue = pair.split("=", 2);
                // A parameter without a value ("a" or "a=") gets an empty one
                result.put(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
            }
        }

        return result;
    }

    @NonNull
    static String retrieveAction(@NonNull URL url)
    {
        final String path = url.getPath();
        // The leading slash yields an empty first element: /x/y/event/metrics/add splits into "",
        // x, y, event, metrics and add, the first three are dropped, and the action becomes
        // event_metrics_add. Paths with three or fewer elements give an empty action.
        String[] action = path.split("/");
        if(action.length <= 3)
        {
            return "";
        }
        else
        {
            return MRGSStringUtils.join("_", Arrays.copyOfRange(action, 3, action.length));
        }
    }
}
