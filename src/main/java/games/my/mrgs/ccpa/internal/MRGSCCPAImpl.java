/*
 * Implements the CCPA settings by combining persisted flags in MRGSCCPAState with a
 * PrivacyMediator that pushes the sharing choice to external SDKs. Every preference change and
 * every reset goes through updateMediator. updateMediator prevents sharing when the preference is
 * not-sharing, and allows sharing again only if it had been disabled before. The under-CCPA flag
 * comes from a fetched country, which is matched against a fixed list of country and region pairs.
 */
package games.my.mrgs.ccpa.internal;

import android.app.Activity;
import android.util.Log;

import androidx.annotation.NonNull;

import games.my.mrgs.ccpa.MRGSCCPA;
import games.my.mrgs.ccpa.internal.privacy.PrivacyMediator;
import games.my.mrgs.gdpr.internal.CountryFetcher;
import games.my.mrgs.gdpr.internal.data.Country;

import java.util.Arrays;
import java.util.List;

public class MRGSCCPAImpl extends MRGSCCPA {
    /**
     * The match goes through List.contains, so it depends on Country's equals comparing both
     * country and region against these pairs.
     */
    private static final List<Country> COUNTRIES = Arrays.asList(new Country("US", "CA"),
                                                                 new Country("US", "VA"),
                                                                 new Country("US", "CT"),
                                                                 new Country("US", "CO"));
    @NonNull
    private final PrivacyMediator mediator;
    @NonNull
    private final MRGSCCPAState state;

    public MRGSCCPAImpl(@NonNull Activity activity) {
        state = new MRGSCCPAState(activity);
        mediator = new PrivacyMediator(activity);
        // Runs at construction, so a not-sharing preference stored in an earlier session is
        // applied to the SDKs right away.
        updateMediator();
    }

    private boolean isRequiredCountry(@NonNull Country country) {
        return COUNTRIES.contains(country);
    }

    private void updateMediator() {
        // The stored disabled flag makes the allow branch fire only on a change back. Example:
        // NOT_SHARING sets the flag and prevents sharing; a later SHARE finds the flag, clears it
        // and allows sharing; a second SHARE makes no mediator call.
        if (getCCPAUserPreference() == USER_PREFERENCE_NOT_SHARING) {
            Log.d("MRGSGDPR", "Disabling all external SDKs CCPA settings");
            state.setDisabledExternalSDKs(true);

            mediator.preventShareData();
        } else if (state.hasDisabledExternalSDKs()) {
            Log.d("MRGSGDPR", "Enabling all external SDKs CCPA settings");
            state.setDisabledExternalSDKs(false);

            mediator.allowShareData();
        }
    }

    public void fetchCountyIfNeeded() {
        // The fetch is skipped once the user is under CCPA; otherwise the result arrives through
        // onCountryChanged.
        if (!isUnderCCPA()) {
            CountryFetcher.fetchCountry(this::onCountryChanged);
        } else {
            Log.d("MRGSGDPR", "Skip fetch a country cause: User already under CCPA");
        }
    }

    @Override
    public void setCCPAUserPreference(@CCPAPreference int preference) {
        state.setCCPAPreference(preference);
        updateMediator();
    }

    @Override
    public int getCCPAUserPreference() {
        return state.getCCPAPreference();
    }

    @Override
    public boolean isUnderCCPA() {
        return state.isUnderCCPA();
    }

    public void onCountryChanged(Country country) {
        // A null country leaves the stored flag as it is. Any other country overwrites the flag,
        // so it can also go back to false.
        if (country != null) {
            Log.d("MRGSGDPR", String.format("Received country and region info for CCPA - country: %s, region: %s", country.getCountry(), country.getRegion()));
            state.setUnderCCPA(isRequiredCountry(country));
        }
    }

    public void reset() {
        // Every stored value is cleared before updateMediator reads the preference again.
        state.clear();
        updateMediator();
    }
}
