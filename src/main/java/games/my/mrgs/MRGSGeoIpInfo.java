package games.my.mrgs;

import androidx.annotation.NonNull;

/**
 * Where the device's IP address is, as the geo service reports it.
 */
public interface MRGSGeoIpInfo {

    @NonNull String getCountry();

    @NonNull String getRegion();

    @NonNull String getCity();
}
