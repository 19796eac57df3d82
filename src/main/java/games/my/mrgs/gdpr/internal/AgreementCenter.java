package games.my.mrgs.gdpr.internal;

import android.content.Context;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGService;
import games.my.mrgs.gdpr.MRGSGDPR;

/**
 * The user's GDPR agreement as other modules see it, read from the stored versions at each call.
 */
public final class AgreementCenter {
    private static final AgreementCenter INSTANCE = new AgreementCenter();

    private AgreementCenter() {
    }

    @NonNull
    public static AgreementCenter getInstance() {
        return INSTANCE;
    }

    /**
     * True when the user accepted some version and the current one is newer.
     */
    public boolean hasNewAgreementVersion() {
        Context context = MRGService.getAppContext();
        int agreed = MRGSGDPR.getInstance().getAgreedVersion(context);
        return agreed != -1 && new VersionHandler(context).getAgreementVersion() > agreed;
    }

    public boolean isAgreementAcceptedAtLeastOnce() {
        return MRGSGDPR.getInstance().getAgreedVersion(MRGService.getAppContext()) != -1;
    }
}
