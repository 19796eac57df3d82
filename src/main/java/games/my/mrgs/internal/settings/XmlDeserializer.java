/*
 * Base for the pull-parser deserializers, with helpers that read one text-only element and coerce
 * a value to boolean.
 */
package games.my.mrgs.internal.settings;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;

import org.json.JSONException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class XmlDeserializer<R> implements Deserializer<XmlPullParser, R> {

    @NonNull
    private String readText(@NonNull XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = "";
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }

    /**
     * A Boolean passes through and a String goes through parseBoolean; null or any other type
     * gives the default.
     */
    protected boolean readBoolean(@Nullable Object value, boolean defaultValue) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        } else if (value instanceof String) {
            return Boolean.parseBoolean((String) value);
        }

        return defaultValue;
    }

    @NonNull
    protected String readString(@NonNull XmlPullParser parser, String key) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, key);
        String text = readText(parser);
        parser.require(XmlPullParser.END_TAG, null, key);

        return text.trim();
    }

    @Override
    public abstract R deserialize(@NonNull XmlPullParser parser) throws IOException, XmlPullParserException, JSONException;
}
