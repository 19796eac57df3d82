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

/**
 * Keeps a developer payload and user id per SKU in an encoded file. The file is loaded lazily on
 * first access.
 */
public final class PayloadStorage {
    private Optional<MRGSMap> payloads = Optional.empty();

    /**
     * Only the latest payload per SKU is kept, since a second put for the same SKU overwrites the
     * first. A missing user or a null payload is stored as "".
     */
    public void putPayload(String str, String str2) {
        Optional<String> currentUserIdOptional = MRGSUsers.getInstance().getCurrentUserIdOptional();
        if (str == null) {
            MRGSLog.d("MRGSBilling putDeveloperPayload sku is null");
            return;
        }
        MRGSMap mRGSMap = new MRGSMap();
        mRGSMap.setObject("userId", currentUserIdOptional.orElse(""));
        mRGSMap.setObject("developerPayload", str2 != null ? str2 : "");
        String asJsonString = mRGSMap.asJsonString();
        // Loads any saved entries before adding, so the write that follows keeps earlier SKUs.
        if (!this.payloads.isPresent()) {
            this.payloads = Optional.of((MRGSMap) loadSkuDeveloperPayload().orElse(new MRGSMap()));
        }
        this.payloads.get().put(str, asJsonString);
        MRGSLog.d("MRGSBilling putDeveloperPayload: " + str2 + " for sku: " + str);
        saveSkuDeveloperPayloads();
    }

    /**
     * If the stored value does not parse as a map, the raw stored string comes back instead of the
     * payload field.
     */
    @NonNull
    public Optional<String> getPayload(String str) {
        MRGSLog.function();
        Optional<String> developerPayload = getDeveloperPayload(str);
        if (developerPayload.isPresent()) {
            MRGSMap mRGSMapWithString = MRGSJson.mapWithString(developerPayload.get());
            if (mRGSMapWithString != null) {
                MRGSLog.d("MRGSBilling getOriginalDeveloperPayload: " + mRGSMapWithString.get("developerPayload"));
                return Optional.ofNullable((String) mRGSMapWithString.get("developerPayload"));
            }
        } else {
            MRGSLog.d("MRGSBilling getOriginalDeveloperPayload no payload found for sku: " + str);
        }
        return developerPayload;
    }

    /**
     * If no user was logged in at put time, the result is a present "" rather than empty. An
     * unparseable value is returned raw.
     */
    @NonNull
    public Optional<String> retrieveUserFromPayload(String str) {
        Optional<String> developerPayload = getDeveloperPayload(str);
        if (developerPayload.isPresent()) {
            MRGSMap mRGSMapWithString = MRGSJson.mapWithString(developerPayload.get());
            if (mRGSMapWithString != null) {
                developerPayload = Optional.ofNullable((String) mRGSMapWithString.get("userId"));
            } else {
                return developerPayload;
            }
        }
        return developerPayload;
    }

    /**
     * A null SKU always yields empty, but the file is still loaded first.
     */
    @NonNull
    private Optional<String> getDeveloperPayload(String str) {
        if (!this.payloads.isPresent()) {
            this.payloads = Optional.of((MRGSMap) loadSkuDeveloperPayload().orElse(new MRGSMap()));
        }
        MRGSLog.d("MRGSBilling getDeveloperPayload " + this.payloads.get());
        if (str != null) {
            return Optional.ofNullable((String) this.payloads.get().get(str));
        }
        return Optional.empty();
    }

    private void saveSkuDeveloperPayloads() {
        Optional<MRGSMap> optional = this.payloads;
        if (optional != null && optional.isPresent()) {
            MRGSFileManager.writeFile(MRGS.encode(this.payloads.get().asJsonString().getBytes(Charset.forName("utf-8")), MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_USERS).getBytes()), getPayloadPath());
        }
    }

    /**
     * Empty if the file is missing, cannot be decoded, or does not parse.
     */
    @NonNull
    private Optional<MRGSMap> loadSkuDeveloperPayload() {
        MRGSLog.function();
        byte[] bArrReadFile = MRGSFileManager.readFile(getPayloadPath());
        if (bArrReadFile == null) {
            return Optional.empty();
        }
        byte[] bArrDecode = MRGS.decode(bArrReadFile, MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_USERS).getBytes());
        if (bArrDecode == null) {
            MRGSLog.error("loadSkuDeveloperPayload can not decode payload");
            return Optional.empty();
        }
        return Optional.ofNullable(MRGSJson.mapWithString(new String(bArrDecode, Charset.forName("utf-8"))));
    }

    private String getPayloadPath() {
        return MRGSFileManager.getPastboardPath() + "developerPayload.dat";
    }
}
