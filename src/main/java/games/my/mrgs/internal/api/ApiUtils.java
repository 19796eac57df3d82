/*
 * Stateless helpers: a bounds check for byte ranges, rules on which HTTP methods may or must carry
 * a body, timeout conversion to int milliseconds, checks on whether a body can be shown as text,
 * and the JSON round trip of a request. toJson and fromJson must stay in step, because each key
 * written by one is read by the other. The body travels as Base64 together with the name of its
 * media type.
 */
package games.my.mrgs.internal.api;

import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.utils.MRGSPair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Checks shared by the HTTP classes, and the JSON form in which RequestStorage keeps requests.
 */
public final class ApiUtils {
    private static final String J_URL = "url";
    private static final String J_METHOD = "method";
    private static final String J_MEDIA_TYPE = "mediaType";
    private static final String J_PERSISTENT = "persistent";
    private static final String J_HEADERS = "headers";
    private static final String J_BODY = "body";
    private static final String J_BODY_TYPE = "bodyType";

    public static final HttpRequest.Body EMPTY_REQUEST = HttpRequest.Body.create(MediaType.APPLICATION_FORM, new byte[0]);

    private ApiUtils() {
    }

    public static void checkOffsetAndCount(long arrayLength, long offset, long count) {
        // offset | count is negative exactly when either one is, because the OR keeps the sign
        // bit. Comparing arrayLength - offset avoids the overflow that offset + count could hit.
        // Example: length 10, offset 8, count 3 fails, since 10 - 8 = 2 < 3.
        if ((offset | count) < 0 || offset > arrayLength || arrayLength - offset < count) {
            throw new ArrayIndexOutOfBoundsException("length=" + arrayLength + ", offset=" + offset + ", count=" + count);
        }
    }

    public static boolean permitsRequestBody(@NonNull String method) {
        // Any method but GET and HEAD may carry a body, DELETE included.
        return !(method.equals("GET") || method.equals("HEAD"));
    }

    public static boolean requiresRequestBody(@NonNull String method) {
        // Only POST must carry one.
        return method.equals("POST");
    }

    /**
     * Returns the timeout in milliseconds; a negative one, or one that isn't 0 but rounds to 0 or
     * overflows an int, is refused.
     */
    public static int checkTimeout(@NonNull String name, long timeout, @NonNull TimeUnit unit) {
        if (timeout < 0) throw new IllegalArgumentException(name + " < 0");
        // Example: 1500 microseconds convert to 1 ms, but 500 microseconds convert to 0 ms and are
        // refused below; a timeout of exactly 0 stays 0.
        long millis = unit.toMillis(timeout);
        if (millis > Integer.MAX_VALUE) throw new IllegalArgumentException(name + " too large.");
        if (millis == 0 && timeout > 0) throw new IllegalArgumentException(name + " too small.");
        return (int) millis;
    }

    /**
     * Bodies are kept as decoded Strings, so any Content-Encoding other than identity can't be
     * shown as text.
     */
    public static boolean bodyHasUnknownEncoding(@NonNull List<MRGSPair<String, String>> headers) {
        for (MRGSPair<String, String> header : headers) {
            if ("Content-Encoding".equalsIgnoreCase(header.first)) {
                // Only the first Content-Encoding header decides; with no such header the encoding
                // counts as known.
                return !"identity".equalsIgnoreCase(header.second);
            }
        }
        return false;
    }

    /**
     * True when the first 64 code points hold no control character other than white space.
     */
    public static boolean isPlaintext(@Nullable String text) {
        if (text == null) {
            return true;
        }
        // i counts chars and count counts code points, so a surrogate pair counts once and both of
        // its chars are skipped.
        for (int i = 0, count = 0; i < text.length() && count < 64; count++) {
            int codePoint = text.codePointAt(i);
            if (Character.isISOControl(codePoint) && !Character.isWhitespace(codePoint)) {
                return false;
            }
            i += Character.charCount(codePoint);
        }
        return true;
    }

    @NonNull
    public static JSONObject toJson(@NonNull HttpRequest request) throws JSONException {
        JSONObject json = new JSONObject();
        // Enums are stored by name() so that valueOf in fromJson can read them back; a stored name
        // with no matching constant makes valueOf throw.
        json.put(J_URL, request.url.toString());
        json.put(J_METHOD, request.method.name());
        json.put(J_MEDIA_TYPE, request.mediaType.name());
        json.put(J_PERSISTENT, request.persistent);

        JSONArray headers = new JSONArray();
        for (MRGSPair<String, String> header : request.headers) {
            // Each header is kept as a [name, value] array, which preserves order and repeated
            // names, unlike a JSON object.
            headers.put(new JSONArray().put(header.first).put(header.second));
        }
        json.put(J_HEADERS, headers);

        if (request.body != null) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            try {
                request.body.writeTo(buffer);
            } catch (IOException e) {
                // Wrapped so that callers handle a single checked exception type.
                throw new JSONException("body not written: " + e);
            }
            // NO_WRAP keeps the Base64 on one line; fromJson decodes it with the same flag.
            json.put(J_BODY, Base64.encodeToString(buffer.toByteArray(), Base64.NO_WRAP));
            json.put(J_BODY_TYPE, request.body.contentType().name());
        }
        return json;
    }

    @NonNull
    public static HttpRequest fromJson(@NonNull JSONObject json) throws JSONException {
        HttpRequest.Body body = null;
        // A body is rebuilt only when one was stored; bodyType is then required, and getString
        // throws if it is missing.
        if (json.has(J_BODY)) {
            body = HttpRequest.Body.create(MediaType.valueOf(json.getString(J_BODY_TYPE)),
                    Base64.decode(json.getString(J_BODY), Base64.NO_WRAP));
        }

        HttpRequest.Builder builder = new HttpRequest.Builder()
                .url(json.getString(J_URL))
                .method(Method.valueOf(json.getString(J_METHOD)), body)
                .mediaType(MediaType.valueOf(json.getString(J_MEDIA_TYPE)))
                .persistent(json.getBoolean(J_PERSISTENT));

        JSONArray headers = json.getJSONArray(J_HEADERS);
        for (int i = 0; i < headers.length(); i++) {
            JSONArray header = headers.getJSONArray(i);
            // Headers are added back in their stored order.
            builder.addHeader(header.getString(0), header.getString(1));
        }
        return builder.build();
    }
}
