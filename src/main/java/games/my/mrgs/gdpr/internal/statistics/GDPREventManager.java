/*
 * Builds accept and open agreement events, sends them through EventSender and tracks failures in
 * EventStorage. A successful send removes the stored event with that action, and a failed send
 * stores it so resendUnsentEvents can replay it. Accept events sent before MRGS is initialized are
 * stored instead. When sent, they are rebuilt with the device's open UDID. Version numbers come
 * from the shared VersionHandler.
 */
package games.my.mrgs.gdpr.internal.statistics;

import android.util.Log;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGService;
import games.my.mrgs.gdpr.internal.VersionHandler;
import games.my.mrgs.gdpr.internal.statistics.events.AcceptedAgreementEvent;
import games.my.mrgs.gdpr.internal.statistics.events.Event;
import games.my.mrgs.gdpr.internal.statistics.events.OpenAgreementEvent;
import games.my.mrgs.internal.MRGSIDCache;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.optional.Consumer;

import java.util.Locale;

public class GDPREventManager implements EventManager {

    private static final String TAG = "MRGSGDPR.EventManager";
    private static final String UNKNOWN_APPLICATION = "Unknown MRGS Application";

    private final EventStorage storage;
    private final EventSender eventSender;
    private final VersionHandler versionHandler;

    /**
     * Uses the application context from MRGService; the package-private constructor lets a sender
     * and storage be supplied directly.
     */
    public GDPREventManager(@NonNull VersionHandler versionHandler) {
        this(new EventSender(), new EventStorage(MRGService.getAppContext()), versionHandler);
    }

    GDPREventManager(@NonNull EventSender eventSender, @NonNull EventStorage storage, @NonNull VersionHandler versionHandler) {
        this.eventSender = eventSender;
        this.storage = storage;
        this.versionHandler = versionHandler;
    }

    private void sendEvent(@NonNull final Event event) {
        // The callback runs on the UI thread, so storage changes happen there.
        eventSender.sendEvent(event, new Consumer<Boolean>() {
            @Override
            public void accept(Boolean success) {
                // Success removes any stored event with this action, so a retried event is not
                // resent later.
                if (success) {
                    storage.remove(event);
                } else {
                    storage.write(event);
                }
            }
        });
    }

    /**
     * The same path serves new and replayed accept events, so replays also wait for initialization
     * and get a fresh UDID.
     */
    private void sendAcceptAgreementEvent(@NonNull Event event) {
        if (!MRGService.getInstance().isInitialized()) {
            Log.v(TAG, "sendUserAcceptedAgreement failed, cause MRGS is not initialized so we send the event later.");
            storage.write(event);
            return;
        }

        final Event finalEvent = event;
        // The returned UDID fills both the idfa and the openUdid fields.
        MRGSDevice.getInstance().getOpenUDID(new MRGSDevice.CallbackOpenUDID() {
            @Override
            public void result(String openUDID) {
                Event newEvent = AcceptedAgreementEvent.builder(finalEvent)
                        .withIdfa(openUDID)
                        .withOpenUdid(openUDID)
                        .build();

                Log.v(TAG, "sendUserAcceptedAgreement: " + finalEvent);
                sendEvent(newEvent);
            }
        });
    }

    @Override
    public void sendAcceptAgreementEvent(@NonNull String type, boolean isDefaultPolicy, @NonNull String country, boolean showForm) {
        String applicationId = MRGSApplication.getInstance().getApplicationBundleName();
        // Only the user agent falls back to the unknown-application name when the bundle name is
        // empty; the app name below takes the raw value.
        String userAgent = MRGSStringUtils.isEmpty(applicationId) ? UNKNOWN_APPLICATION : applicationId;

        // The type goes into the app id. The dialog flag is 1 for the default policy and the
        // send-email flag is 1 when showForm is true. The stored GDPR hash is used when there is
        // one, otherwise a generated one.
        Event event = AcceptedAgreementEvent.builder()
                .withAppId(type)
                .withAppName(MRGSApplication.getInstance().getApplicationBundleName())
                .withAppVersion(MRGSApplication.getInstance().getApplicationVersion())
                .withAgreementVersion(versionHandler.getAgreementVersion())
                .withCounty(country)
                .withDialog(isDefaultPolicy ? 1 : 0)
                .withHash(MRGSIDCache.getGDPRHash().orElse(MRGSIDCache.generateGDRPHash()))
                .withLanguage(Locale.getDefault().getLanguage())
                .withSendEmail(showForm ? 1 : 0)
                .withTime(MRGS.timeUnix())
                .withUserAgent(userAgent)
                .build();

        sendAcceptAgreementEvent(event);
    }

    @Override
    public void sendOpenAgreementEvent(@NonNull String type) {
        Event event = OpenAgreementEvent.builder()
                .withAppId(type)
                .withAgreementVersion(versionHandler.getAgreementVersion())
                .withHash(MRGSIDCache.getGDPRHash().orElse(MRGSIDCache.generateGDRPHash()))
                .build();

        Log.v(TAG, "sendOpenAgreement: " + event);
        sendEvent(event);
    }

    @Override
    public void resendUnsentEvents() {
        for (Event event : storage.read()) {
            // Accept events are recognised by the "mrgsgdpr" action and go through the
            // initialization and UDID step again; all other events are sent as stored.
            if ("mrgsgdpr".equals(event.getAction())) {
                sendAcceptAgreementEvent(event);
            } else {
                sendEvent(event);
            }
        }
    }
}
