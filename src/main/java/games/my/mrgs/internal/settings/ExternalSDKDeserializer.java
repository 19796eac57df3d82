/*
 * Reads the children of an ExternalSDK element into a map from each child's tag name to a JSON
 * object holding that child's attributes as trimmed strings. deserialize must be called with the
 * parser on the ExternalSDK start tag and leaves it on the matching end tag, handing each child
 * start tag to readSDK, which consumes exactly that one empty element.
 */
package games.my.mrgs.internal.settings;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class ExternalSDKDeserializer extends XmlDeserializer<Map<String, JSONObject>> {

    private static final String CONFIG_TAG_EXTERNAL_SDK = "ExternalSDK";

    ExternalSDKDeserializer() {
    }

    @NonNull
    public static ExternalSDKDeserializer newInstance() {
        return new ExternalSDKDeserializer();
    }

    /**
     * Returns null only for a null parser. The child must have no text or nested elements, because
     * after nextTag its own end tag is required; e.g. an element with attribute key=" x " and no
     * body yields {"key":"x"}.
     */
    private JSONObject readSDK(XmlPullParser parser, String name) throws XmlPullParserException, IOException, JSONException {
        if (parser == null) return null;

        JSONObject res = new JSONObject();
        parser.require(XmlPullParser.START_TAG, null, name);

        int attributeCount = parser.getAttributeCount();
        for (int i = 0; i < attributeCount; i++) {
            String key = parser.getAttributeName(i);
            String value = parser.getAttributeValue(i);
            res.putOpt(key.trim(), value.trim());
        }

        parser.nextTag();

        parser.require(XmlPullParser.END_TAG, null, name);
        return res;
    }

    @Override
    public Map<String, JSONObject> deserialize(@NonNull XmlPullParser parser) throws IOException, XmlPullParserException, JSONException {
        Map<String, JSONObject> res = new HashMap<>();

        parser.require(XmlPullParser.START_TAG, null, CONFIG_TAG_EXTERNAL_SDK);
        // The loop ends on the first END_TAG event; readSDK already stops on each child's end tag,
        // so the next call to next() moves past it.
        while (parser.next() != XmlPullParser.END_TAG && !CONFIG_TAG_EXTERNAL_SDK.equals(parser.getName()) && parser.getEventType() != XmlPullParser.END_DOCUMENT) {
            if (parser.getEventType() != XmlPullParser.START_TAG) continue;
            // A repeated tag name replaces the earlier entry.
            res.put(parser.getName(), readSDK(parser, parser.getName()));
        }
        parser.require(XmlPullParser.END_TAG, null, CONFIG_TAG_EXTERNAL_SDK);

        return res;
    }
}
