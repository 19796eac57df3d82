/*
 * Resolves one device identifier per process and saves it for later use. retrieveOpenUDID answers
 * at once when the value is already in memory. Otherwise it queues a lookup on a single-thread
 * executor, which tries these sources in order: storage, advertising id, vendor id, a random UUID
 * when anonymization is on, and finally a device id. The result goes to the UI thread if the
 * caller was on the main thread, and otherwise runs on the executor thread. setPlatform and
 * setAnonymizationEnabled affect only lookups that have not resolved yet.
 */
package games.my.mrgs.internal.identifier;

import android.content.Context;
import android.provider.Settings;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.Consumer;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class OpenUDID {
    private static final String LOG_TAG = "OpenUDID";

    private static OpenUDID instance = null;
    /**
     * volatile so the fast-path read on the caller's thread sees a value written by the executor
     * thread.
     */
    private volatile String openUDID;
    /**
     * With a single thread, lookups run one at a time. A request queued behind a successful lookup
     * finds openUDID already set and returns it without fetching again.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * 3 seconds converted to 3000 ms.
     */
    private static final long RETRY_DELAY = TimeUnit.SECONDS.toMillis(3);
    private static final int MAX_TRIES = 3;

    private final OpenUDIDStorage storage;
    boolean isAnonymizationEnabled = false;
    private MRGSPlatform platform;

    private static final String FACEBOOK_ID_KEY = "fbid";

    private OpenUDID() {
        storage = new OpenUDIDStorage();
    }

    @NonNull
    public static OpenUDID getInstance() {
        if (instance == null) {
            synchronized (OpenUDID.class) {
                if (instance == null) {
                    instance = new OpenUDID();
                }
            }
        }
        return instance;
    }

    private void delegateResult(@NonNull Consumer<String> consumer, String data, boolean isMainThread) {
        if (isMainThread) {
            MRGSThreadUtil.invokeInUiThread(() -> consumer.accept(data));
        } else {
            consumer.accept(data);
        }
    }


    private void retrieveOpenUDIDInternal(@NonNull final Context context, @NonNull final Consumer<String> consumer) {
        // Captured on the calling thread before submitting, because inside the task the code
        // always runs on the executor thread.
        final boolean isMainThread = MRGSThreadUtil.isMainThread();
        executor.submit(() -> {
            if (openUDID != null) {
                delegateResult(consumer, openUDID, isMainThread);
                return;
            }
            String storedOpenUDID = storage.getOpenUDID();
            // A stored value counts as missing when it is null or appears in INVALID_IDS.
            if ((storedOpenUDID == null) || IdClient.INVALID_IDS.contains(storedOpenUDID)) {
                // Both wrappers must have had init called. Otherwise the consumer gets null and
                // openUDID stays null, so a later call tries again.
                if (!AdvertisingIdClientWrapper.isInitialized() || !VendorIdClientWrapper.isInitialized()) {
                    MRGSLog.error(LOG_TAG + "#retrieveOpenUDID, return null, because MRGService wasn't initialized");
                    delegateResult(consumer, null, isMainThread);
                    return;
                }
                // Starting at tries = 0 allows up to MAX_TRIES retries after timeouts.
                String advertisementId = tryRetrieveInfo(context,
                        AdvertisingIdClientWrapper.getClient(), 0);
                if (MRGSStringUtils.isNotEmpty(advertisementId)
                        && !IdClient.INVALID_IDS.contains(advertisementId)) {
                    openUDID = advertisementId;
                    MRGSLog.vp(LOG_TAG + "#retrieveOpenUDID, was set from advertising id: " + openUDID);
                    storage.setOpenUDID(openUDID);
                    delegateResult(consumer, openUDID, isMainThread);
                    return;
                }

                String vendorId = tryRetrieveInfo(context, VendorIdClientWrapper.getClient(), 0);
                if (MRGSStringUtils.isNotEmpty(vendorId)
                        && !IdClient.INVALID_IDS.contains(vendorId)) {
                    openUDID = vendorId;
                    MRGSLog.vp(LOG_TAG + "#retrieveOpenUDID, was set from vendor id: " + openUDID);
                    storage.setOpenUDID(openUDID);
                    delegateResult(consumer, openUDID, isMainThread);
                    return;
                }

                // When anonymization is on, a random UUID replaces the device id. Like the other
                // branches above, it is written to storage.
                if (isAnonymizationEnabled) {
                    openUDID = UUID.randomUUID().toString();
                    MRGSLog.vp(LOG_TAG + "#retrieveOpenUDID, was set as anonymized: " + openUDID);
                    storage.setOpenUDID(openUDID);
                    delegateResult(consumer, openUDID, isMainThread);
                    return;
                }

                // This value is not written to OpenUDIDStorage; generateDeviceId saves it in user
                // defaults instead. As a result, a later process repeats the advertising and
                // vendor lookups before it reaches this step.
                openUDID = generateDeviceId(context);
                MRGSLog.vp(LOG_TAG + "#retrieveOpenUDID, was set from device id: " + openUDID);
                delegateResult(consumer, openUDID, isMainThread);

            } else {
                // A valid stored value is used ahead of any fresh advertising or vendor id.
                openUDID = storedOpenUDID;
                MRGSLog.vp(LOG_TAG + "#retrieveOpenUDID, was restored from storage: " + openUDID);
                delegateResult(consumer, openUDID, isMainThread);
            }
        });
    }

    @NonNull
    public String generateDeviceId(@NonNull Context context) {
        if (platform == MRGSPlatform.FACEBOOK_CLOUD) {
            return generateDeviceIdFacebookCloud();
        } else {
            return generateDeviceIdDefault(context);
        }
    }

    @NonNull
    private String generateDeviceIdFacebookCloud() {
        // The first call creates a UUID and saves it under the "fbid" key. Later calls return that
        // saved value.
        String fbId = MRGS.getUserDefaults(FACEBOOK_ID_KEY, null);
        if (fbId == null) {
            fbId = UUID.randomUUID().toString();
            MRGS.setUserDefaults(FACEBOOK_ID_KEY, fbId);
        }
        return fbId;
    }

    @NonNull
    public String generateDeviceIdDefault(@NonNull Context context) {
        String openUdidKey = "OpenUdid";
        String deviceId = MRGS.getUserDefaults(openUdidKey, null);
        // Any non-empty saved value is reused, so a later change to the anonymization setting does
        // not alter it.
        if (!MRGSStringUtils.isNotEmpty(deviceId)) {
            if (isAnonymizationEnabled) {
                deviceId = UUID.randomUUID().toString();
            } else {
                deviceId = getAndroidId(context);
                // The Android id is rejected if it equals one specific fixed value or is shorter
                // than 15 characters. For example, a missing id becomes "" through getAndroidId,
                // has length 0, and is replaced with a random UUID.
                if (deviceId.equals("9774d56d682e549c") || deviceId.length() < 15) {
                    deviceId = UUID.randomUUID().toString();
                }
            }
            MRGS.setUserDefaults(openUdidKey, deviceId);
        }

        return deviceId;
    }

    public void retrieveOpenUDID(@NonNull final Context context, @NonNull final Consumer<String> consumer) {
        // On this fast path the consumer runs synchronously on the caller's thread, unlike the
        // queued path.
        if (openUDID != null) {
            consumer.accept(openUDID);
        } else {
            retrieveOpenUDIDInternal(context, consumer);
        }
    }

    /**
     * Sets the value in memory only; storage is not touched.
     */
    void setUDID(String udid) {
        openUDID = udid;
    }

    /**
     * Only TimeoutException triggers a retry. tries counts the retries made so far, and each delay
     * grows with it: a timeout at 0 sleeps 3000 ms, at 1 sleeps 6000 ms, at 2 sleeps 9000 ms, and
     * a timeout at 3 returns null. That is four attempts and 18 s of sleeping, during which the
     * executor thread is blocked. Any other exception, or a missing dependency class, returns null
     * immediately.
     */
    String tryRetrieveInfo(@NonNull Context context, @NonNull IdClient idClient, int tries) {
        String name = idClient.getClass().getSimpleName();
        try {
            IdClient.Info info = idClient.getInfo(context);
            // info.getId() may itself be null; the caller treats null as empty.
            return info.getId();
        } catch (TimeoutException e) {
            if (tries < MAX_TRIES) {
                // RETRY_DELAY is already in milliseconds
                MRGSThreadUtil.sleepSilently(RETRY_DELAY * ++tries);
                return tryRetrieveInfo(context, idClient, tries);
            } else {
                MRGSLog.error(name + " Couldn't retrieve id, because of timeout", e);
                return null;
            }
        } catch (Exception e) {
            MRGSLog.error(name + " Couldn't retrieve id", e);
            return null;
        } catch (NoClassDefFoundError e) {
            MRGSLog.error(name + " don't have dependencies", e);
            return null;
        }
    }

    /**
     * Sets enabling of identifier anonymization
     * The anonymization is off by default
     * The value should be set before the first id retrieving, otherwise, the identifier always will be non-anonymized
     *
     * @param enabled is anonymization enabled
     */
    public void setAnonymizationEnabled(boolean enabled) {
        isAnonymizationEnabled = enabled;
    }

    public void setPlatform(MRGSPlatform platform) {
        this.platform = platform;
    }

    @NonNull
    private String getAndroidId(@NonNull Context context) {
        String value = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        // A null from Settings becomes "", so the caller's equals and length checks cannot throw.
        return value != null ? value : "";
    }


    @SuppressWarnings("unused")
    OpenUDID(@NonNull OpenUDIDStorage openUDIDStorage) {
        storage = openUDIDStorage;
    }
}
