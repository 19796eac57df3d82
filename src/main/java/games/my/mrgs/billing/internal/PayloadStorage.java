/*
 * Stores, for each product SKU, a small JSON string holding the developer payload and the current
 * user id. All entries live in one map, which is encoded and written to a file under the
 * pasteboard path. The map is loaded lazily from that file on first use and kept in memory, and
 * every put rewrites the whole file. The readers parse the stored JSON for a SKU and return either
 * its payload field or its user id field.
 */
package games.my.mrgs.billing.internal;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.internal.MRGSDefine;
import games.my.mrgs.utils.MRGSFileManager;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.optional.Optional;

import java.nio.charset.Charset;

public final class PayloadStorage {
    /**
     * Empty until first access; after that it holds the loaded map, or a new empty map when the
     * file is absent or unreadable.
     */
    private Optional<MRGSMap> payloads = Optional.empty();

    public void putPayload(String sku, String developerPayload) {
        Optional<String> currentUserIdOptional = MRGSUsers.getInstance().getCurrentUserIdOptional();
        if (sku == null) {
            MRGSLog.d("MRGSBilling putDeveloperPayload sku is null");
            return;
        }
        MRGSMap entry = new MRGSMap();
        // A missing user id or payload is stored as an empty string, so each entry always has both
        // keys.
        entry.setObject("userId", currentUserIdOptional.orElse(""));
        entry.setObject("developerPayload", developerPayload != null ? developerPayload : "");
        String asJsonString = entry.asJsonString();
        // Loading before the put keeps the entries already on disk. Otherwise the save below would
        // overwrite the file with a map holding only this SKU.
        if (!this.payloads.isPresent()) {
            this.payloads = Optional.of(loadSkuDeveloperPayload().orElse(new MRGSMap()));
        }
        // A later put for the same SKU replaces the earlier entry.
        this.payloads.get().put(sku, asJsonString);
        MRGSLog.d("MRGSBilling putDeveloperPayload: " + developerPayload + " for sku: " + sku);
        saveSkuDeveloperPayloads();
    }

    @NonNull
    public Optional<String> getPayload(String sku) {
        MRGSLog.function();
        Optional<String> developerPayload = getDeveloperPayload(sku);
        if (developerPayload.isPresent()) {
            MRGSMap payloadMap = MRGSJson.mapWithString(developerPayload.get());
            if (payloadMap != null) {
                MRGSLog.d("MRGSBilling getOriginalDeveloperPayload: " + payloadMap.get("developerPayload"));
                // Empty if the stored JSON has no developerPayload field.
                return Optional.ofNullable((String) payloadMap.get("developerPayload"));
            }
        } else {
            MRGSLog.d("MRGSBilling getOriginalDeveloperPayload no payload found for sku: " + sku);
        }
        return developerPayload;
    }

    @NonNull
    public Optional<String> retrieveUserFromPayload(String sku) {
        Optional<String> developerPayload = getDeveloperPayload(sku);
        if (developerPayload.isPresent()) {
            MRGSMap payloadMap = MRGSJson.mapWithString(developerPayload.get());
            if (payloadMap != null) {
                // Same lookup as getPayload, but this yields the userId field instead; a SKU with
                // no entry gives an empty result.
                developerPayload = Optional.ofNullable((String) payloadMap.get("userId"));
            } else {
                return developerPayload;
            }
        }
        return developerPayload;
    }

    @NonNull
    private Optional<String> getDeveloperPayload(String sku) {
        if (!this.payloads.isPresent()) {
            this.payloads = Optional.of(loadSkuDeveloperPayload().orElse(new MRGSMap()));
        }
        MRGSLog.d("MRGSBilling getDeveloperPayload " + this.payloads.get());
        if (sku != null) {
            // A null SKU gives an empty result without a map lookup.
            return Optional.ofNullable((String) this.payloads.get().get(sku));
        }
        return Optional.empty();
    }

    private void saveSkuDeveloperPayloads() {
        if (this.payloads != null && this.payloads.isPresent()) {
            // The whole map is serialized to UTF-8 JSON and encoded with the same key bytes that
            // loading decodes with.
            MRGSFileManager.writeFile(MRGS.encode(this.payloads.get().asJsonString().getBytes(Charset.forName("utf-8")), MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_USERS).getBytes()), getPayloadPath());
        }
    }

    @NonNull
    private Optional<MRGSMap> loadSkuDeveloperPayload() {
        MRGSLog.function();
        byte[] encrypted = MRGSFileManager.readFile(getPayloadPath());
        // No file yet means no saved payloads, not an error.
        if (encrypted == null) {
            return Optional.empty();
        }
        byte[] decoded = MRGS.decode(encrypted, MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_USERS).getBytes());
        if (decoded == null) {
            MRGSLog.error("loadSkuDeveloperPayload can not decode payload");
            return Optional.empty();
        }
        return Optional.ofNullable(MRGSJson.mapWithString(new String(decoded, Charset.forName("utf-8"))));
    }

    private String getPayloadPath() {
        return MRGSFileManager.getPastboardPath() + "developerPayload.dat";
    }
}
