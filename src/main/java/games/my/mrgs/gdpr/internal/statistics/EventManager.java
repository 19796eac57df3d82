/*
 * Sends agreement-accept and agreement-open statistics events and replays events whose earlier
 * sending failed.
 */
package games.my.mrgs.gdpr.internal.statistics;

import androidx.annotation.NonNull;

public interface EventManager {

    void sendAcceptAgreementEvent(@NonNull String type, boolean isDefaultPolicy, @NonNull String country, boolean showForm);

    void sendOpenAgreementEvent(@NonNull String type);

    void resendUnsentEvents();
}
