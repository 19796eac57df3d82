/*
 * Builds statistics events tagged with the action "mrgsgdprOpen", filled through the shared Event
 * builder like other events.
 */
package games.my.mrgs.gdpr.internal.statistics.events;

import androidx.annotation.NonNull;

public class OpenAgreementEvent extends Event {
    private static final String ACTION = "mrgsgdprOpen";

    @NonNull
    public static Builder builder() {
        return new Builder(new OpenAgreementEvent());
    }

    private OpenAgreementEvent() {
        super(ACTION);
    }
}
