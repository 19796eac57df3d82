package games.my.mrgs.internal.settings;

import androidx.annotation.NonNull;

import java.io.IOException;

import org.json.JSONException;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads a value of type R from an input of type I.
 */
public interface Deserializer<I, R> {
    R deserialize(@NonNull I input) throws IOException, XmlPullParserException, JSONException;
}
