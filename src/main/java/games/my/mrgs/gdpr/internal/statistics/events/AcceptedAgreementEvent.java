/*
 * Builds statistics events whose "action" GET parameter is "mrgsgdpr". The event-taking builder
 * starts from that action and then copies every GET, POST and header parameter of the given event
 * into the new one.
 */
package games.my.mrgs.gdpr.internal.statistics.events;

import androidx.annotation.NonNull;

public class AcceptedAgreementEvent extends Event {
    public static final String ACTION = "mrgsgdpr";

    @NonNull
    public static Builder builder() {
        return new Builder(new AcceptedAgreementEvent());
    }

    @NonNull
    public static Builder builder(@NonNull Event event) {
        return new Builder(new AcceptedAgreementEvent(event));
    }

    private AcceptedAgreementEvent() {
        super(ACTION);
    }

    private AcceptedAgreementEvent(@NonNull Event event) {
        this();
        // putAll runs after the constructor sets the action, so an "action" key in the source
        // event replaces "mrgsgdpr".
        getGetParams().putAll(event.getGetParams());
        getPostParams().putAll(event.getPostParams());
        getHeaderParams().putAll(event.getHeaderParams());
    }
}
