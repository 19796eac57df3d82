/*
 * Keeps the current config in memory. updateConfig sends a config request through the service API,
 * and this class handles the results in its transfer-manager delegate methods. A valid response is
 * parsed into MRGSConfig, and setConfig stores it, writes it through RemoteConfigStorage and
 * passes it to each registered listener. getLatestConfig falls back to the stored copy when no
 * config has been set yet.
 */
package games.my.mrgs.internal.config;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.TransferManager;
import games.my.mrgs.utils.MRGSJson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
public final class RemoteConfigImpl extends MRGSRemoteConfig implements MRGSTransferManager.MRGSTransferManagerDelegate {
    private final RemoteConfigStorage storage = new RemoteConfigStorage();
    /**
     * Guarded by locking on the list itself, a separate lock from the one on this that guards
     * config updates.
     */
    private final List<OnUpdateConfigListener> listeners = new ArrayList<>();
    private MRGSConfig config = null;
    private boolean isMobTrackingEnabled = false;

    RemoteConfigImpl() {
    }

    private void notifyUpdate() {
        if (config == null) {
            return;
        }
        List<OnUpdateConfigListener> snapshot;
        synchronized (listeners) {
            // Listeners run on a copy taken under the lock, so a listener can add or remove
            // listeners without disturbing the loop.
            snapshot = new ArrayList<>(listeners);
        }
        for (OnUpdateConfigListener listener : snapshot) {
            listener.onConfigUpdated(config);
        }
    }

    private void saveConfig() {
        if (config != null) {
            storage.write(config);
        }
    }

    private void setConfig(@NonNull MRGSConfig config) {
        // The steps run in order: assign, persist, then notify, so listeners run after the new
        // config is written. Listener calls happen while the lock on this is still held.
        synchronized (this) {
            this.config = config;
            saveConfig();

            notifyUpdate();
        }
    }

    @Override
    public void addOnUpdateConfigListener(OnUpdateConfigListener listener) {
        // Null is ignored. The same listener added twice is kept twice and is notified twice.
        if (listener != null) {
            synchronized (listeners) {
                listeners.add(listener);
            }
        }
    }

    @Nullable
    @Override
    public MRGSConfig getConfig() {
        return config;
    }

    @Nullable
    @Override
    public MRGSConfig getLatestConfig() {
        MRGSConfig result = this.config;
        if (result == null) {
            synchronized (this) {
                result = this.config;
                if (result == null) {
                    // Loads from disk only while nothing is in memory. If the read returns null,
                    // the next call tries the file again.
                    result = this.config = storage.read();
                }
            }
        }
        return result;
    }

    @Override
    public boolean hasConfig() {
        return config != null;
    }

    @Override
    public boolean removeOnUpdateConfigListener(@NonNull OnUpdateConfigListener listener) {
        synchronized (listeners) {
            // Removes one occurrence and returns false if the listener was not registered.
            return listeners.remove(listener);
        }
    }

    public void setMobTrackingEnabled(boolean enabled) {
        isMobTrackingEnabled = enabled;
    }

    @Override
    public void updateConfig() {
        // The flag is read when the request is made, so setMobTrackingEnabled has to be called
        // before this to take effect.
        TransferManager.serviceApi().config(isMobTrackingEnabled);
    }

    @Override
    public void uploadFailed(MRGSMap request, String error, MRGSMap result) {
        MRGSLog.vp(TAG + " update config, failed: " + error);
    }

    @Override
    public void uploadFinished(String responseBody, MRGSMap request) {
        // Obtaining response as BaseDictionary object
        MRGSMap response = MRGSJson.mapWithString(responseBody);
        // Validation
        if (response == null || response.valueForKey("action") == null) {
            return;
        }

        // Checking for presence of 'response' key
        if (!response.containsKey("response")) {
            // uploadFailed only logs, so the current config stays in place.
            uploadFailed(null, "response is null", request);
            return;
        }

        MRGSMap restMrgsMap = (MRGSMap) response.get("response");

        if (restMrgsMap == null || restMrgsMap.isEmpty()) {
            uploadFailed(null, "response is null", request);
            return;
        }

        try {
            // Malformed JSON goes to uploadFailed, and the previous config is kept.
            MRGSConfig config = MRGSConfig.from(new JSONObject(restMrgsMap.asJsonString()));
            setConfig(config);
            MRGSLog.vp(TAG + " update config, successful: " + config.getOriginalJson());
        } catch (JSONException e) {
            uploadFailed(null, e.getMessage(), request);
        }
    }
}
