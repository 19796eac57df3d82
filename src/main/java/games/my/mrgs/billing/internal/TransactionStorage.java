/*
 * Keeps transaction records in memory and mirrors them to an encoded JSON file under the
 * pasteboard path, so a transaction id can be checked against earlier ones for a user. A record
 * older than six days counts as absent when checked. The file key is rebuilt from an int table on
 * every read and save.
 */
package games.my.mrgs.billing.internal;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.utils.MRGSFileManager;
import games.my.mrgs.utils.MRGSStringUtils;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TransactionStorage implements Storage<List<TransactionRecord>> {
    /**
     * Six days in seconds, 518400. It is compared with the current time minus a record's
     * transaction time.
     */
    private static final long CACHE_TIME_MAX = TimeUnit.DAYS.toSeconds(6);
    // Obfuscated storage key; each entry is XOR-ed with (index + 39) to build the real key.
    private static final int[] ENCRYPT_KEY = {0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Starts empty; loadData fills it from disk only when isExist finds it empty.
     */
    @NonNull
    private List<TransactionRecord> transactions = new ArrayList();

    public synchronized void write(@NonNull TransactionRecord transactionRecord) {
        // Records without a transaction id are dropped, and each accepted write rewrites the whole
        // file.
        if (MRGSStringUtils.isNotEmpty(transactionRecord.getTransactionId())) {
            this.transactions.add(transactionRecord);
            save(this.transactions);
        }
    }

    public synchronized boolean isExist(String transactionId, String userId) {
        TransactionRecord next;
        // Both ids must be non-empty; otherwise the answer is false without touching storage.
        if (!MRGSStringUtils.isEmpty(transactionId) && !MRGSStringUtils.isEmpty(userId)) {
            if (this.transactions.isEmpty()) {
                loadData();
            }
            Iterator<TransactionRecord> it = this.transactions.iterator();
            while (true) {
                if (it.hasNext()) {
                    next = it.next();
                    // A match needs both the transaction id and the user id, so the same
                    // transaction under another user is not found.
                    if (next.getTransactionId().equals(transactionId) && next.getUserId().equals(userId)) {
                        break;
                    }
                } else {
                    next = null;
                    break;
                }
            }
            // Example: a matching record made 604800 seconds (seven days) ago fails the 518400
            // limit, so the result is false.
            return (next == null || !isNotExpired(next)) ? false : true;
        }
        return false;
    }

    void loadData() {
        this.transactions = read();
    }

    @Override // games.my.mrgs.billing.internal.Storage
    @NonNull
    public List<TransactionRecord> read() {
        byte[] encrypted = MRGSFileManager.readFile(getStorageFile());
        // A missing file yields an empty list, as do a decode failure and malformed JSON below.
        if (encrypted == null) {
            return new ArrayList();
        }
        byte[] decoded = MRGS.decode(encrypted, buildEncryptKey().getBytes());
        if (decoded == null) {
            MRGSLog.d("MRGSBilling couldn't decode transactions");
            return new ArrayList();
        }
        ArrayList records = new ArrayList();
        String json = new String(decoded, Charset.forName("utf-8"));
        try {
            JSONArray jsonArray = new JSONArray(json);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                records.add(new TransactionRecord(jsonObject));
            }
            return records;
        } catch (JSONException e) {
            MRGSLog.error("MRGSBilling couldn't read transaction, cause: " + e);
            return new ArrayList();
        }
    }

    @Override // games.my.mrgs.billing.internal.Storage
    public void save(@NonNull List<TransactionRecord> list) {
        // An empty list returns early, so the file on disk is left as it was rather than cleared.
        if (list.isEmpty()) {
            return;
        }
        JSONArray jsonArray = new JSONArray();
        Iterator<TransactionRecord> it = list.iterator();
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            try {
                jsonArray.put(it.next().toJson());
            } catch (JSONException e) {
                MRGSLog.error("MRGSBilling couldn't save transaction, cause: " + e);
            }
        }
        MRGSFileManager.writeFile(MRGS.encode(jsonArray.toString().getBytes(Charset.forName("utf-8")), buildEncryptKey().getBytes()), getStorageFile());
    }

    @NonNull
    private String getStorageFile() {
        return MRGSFileManager.getPastboardPath() + "transactions.dat";
    }

    @NonNull
    private String buildEncryptKey() {
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (true) {
            int[] iArr = ENCRYPT_KEY;
            if (i >= iArr.length) {
                return sb.toString();
            }
            // Because ^ binds looser than +, each key character is (i + 39) XOR-ed with the table
            // entry at index i.
            sb.append((char) (i + 39 ^ iArr[i]));
            i++;
        }
    }

    private boolean isNotExpired(@NonNull TransactionRecord transactionRecord) {
        // The test is strictly less than the limit, so a record exactly six days old counts as
        // expired.
        return MRGS.timeUnix() - transactionRecord.getTransactionTime() < CACHE_TIME_MAX;
    }
}
