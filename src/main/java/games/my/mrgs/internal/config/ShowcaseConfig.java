/*
 * Parses the showcase JSON object into a flag for hiding the header and an image URL. Instances
 * are created only through the package-private from.
 */
package games.my.mrgs.internal.config;

import androidx.annotation.NonNull;

import org.json.JSONObject;

public final class ShowcaseConfig {
    @NonNull
    static ShowcaseConfig from(@NonNull JSONObject jsonObject) {
        return new ShowcaseConfig(jsonObject);
    }

    private static final String J_HIDE_HEADER = "hideHeader";
    private static final String J_IMAGE_URL = "imageUrl";

    private final boolean hideHeader;
    private final String imgUrl;

    private ShowcaseConfig(@NonNull JSONObject jsonObject) {
        // Only the integer 1 hides the header; a missing key defaults to 0.
        hideHeader = jsonObject.optInt(J_HIDE_HEADER, 0) == 1;
        // A missing imageUrl gives an empty string, not null.
        imgUrl = jsonObject.optString(J_IMAGE_URL);
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public boolean shouldHideHeader() {
        return hideHeader;
    }

    @NonNull
    @Override
    public String toString() {
        return "ShowcaseConfig{" +
                "hideHeader=" + hideHeader +
                " imgUrl=" + imgUrl +
                '}';
    }
}
