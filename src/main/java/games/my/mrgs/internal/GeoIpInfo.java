/*
 * Holds the country, region and city read from a JSON object string, as an immutable
 * MRGSGeoIpInfo. The string constructor parses with org.json, so malformed input throws
 * JSONException. The copy constructor and copy return a separate instance with the same three
 * values.
 */
package games.my.mrgs.internal;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSGeoIpInfo;
import games.my.mrgs.utils.MRGSJson;

import org.json.JSONException;
import org.json.JSONObject;

final class GeoIpInfo implements MRGSGeoIpInfo {
    private static final String J_COUNTRY = "country";
    private static final String J_REGION = "region";
    private static final String J_CITY = "city";

    private final String country;
    private final String region;
    private final String city;

    /**
     * Only the three keys are read, and any other fields in the JSON are ignored.
     */
    GeoIpInfo(@NonNull String json) throws JSONException {
        JSONObject jsonObject = new JSONObject(json);
        this.country = MRGSJson.optString(jsonObject, J_COUNTRY);
        this.region = MRGSJson.optString(jsonObject, J_REGION);
        this.city = MRGSJson.optString(jsonObject, J_CITY);
    }

    GeoIpInfo(@NonNull GeoIpInfo source) {
        this.country = source.country;
        this.region = source.region;
        this.city = source.city;
    }

    @Override
    @NonNull
    public String getCity() {
        return city;
    }

    @Override
    @NonNull
    public String getCountry() {
        return country;
    }

    @Override
    @NonNull
    public String getRegion() {
        return region;
    }

    @Override
    @NonNull
    public String toString() {
        return "MRGSGeoIpInfo{" + "country='" + country + '\'' + ", region='" + region + '\'' + ", city='" + city + '\'' + '}';
    }

    @NonNull
    MRGSGeoIpInfo copy() {
        // GeoIpInfoFetcher uses this to give callbacks a copy instead of its cached instance.
        return new GeoIpInfo(this);
    }
}
