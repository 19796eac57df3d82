package games.my.mrgs.gdpr.internal;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSGeoIpInfo;
import games.my.mrgs.gdpr.internal.data.Country;
import games.my.mrgs.internal.DeviceImpl;
import games.my.mrgs.utils.optional.BiConsumer;
import games.my.mrgs.utils.optional.Consumer;

/**
 * The user's country and region from the geo service, on the main thread.
 */
public final class CountryFetcher {

    private CountryFetcher() {
    }

    /**
     * Gives null when the geo service could not be reached.
     */
    public static void fetchCountry(@NonNull final Consumer<Country> consumer) {
        DeviceImpl.fetchGeoIpInfo(new BiConsumer<MRGSGeoIpInfo, MRGSError>() {
            @Override
            public void accept(MRGSGeoIpInfo info, MRGSError error) {
                consumer.accept(info != null ? new Country(info.getCountry(), info.getRegion()) : null);
            }
        });
    }
}
