/*
 * Static entry points to the advert instances held by the advertising module. getDefault returns
 * the advert at index 0. newInstance creates an advert whose index is the current count and
 * appends it, so the index equals its list position. Both log an error when the module is not
 * initialized, then still go on to call the module.
 */
package games.my.mrgs.advertising.internal;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;
import games.my.mrgs.advertising.MRGSAdvert;

public class MRGSAdverts {

    /**
     * No instances; only the static methods are used.
     */
    private MRGSAdverts() {

    }

    @NonNull
    public static MRGSAdvert getDefault() {
        if (!MRGSAdvertisingModule.isInitialized()) {
            MRGSLog.error("MRGSAdvertisingFactory.getMRGSAdvertising called before init!!!");
        }

        return MRGSAdvertisingModule.getInstance().getAdvertising(0);
    }

    @NonNull
    public static MRGSAdvert newInstance(boolean isStats) {
        if (!MRGSAdvertisingModule.isInitialized()) {
            MRGSLog.error("MRGSAdvertisingFactory.createMRGSAdvertising called before init!!!");
        }

        MRGSAdvertImpl mrgsAdvert = new MRGSAdvertImpl(MRGService.getAppContext(), isStats, MRGSAdvertisingModule.getInstance().getAdvertisingCount());
        MRGSAdvertisingModule.getInstance().addAdvertising(mrgsAdvert);
        return mrgsAdvert;
    }
}
