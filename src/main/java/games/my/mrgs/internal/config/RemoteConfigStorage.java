/*
 * Saves a config's original JSON text to a file under the writable app path, first passing it
 * through MRGS.encode with a key from MRGSDefine and then through Base64; read undoes these steps
 * in reverse order. Both methods lock on the instance, so a read and a write on the same object
 * never overlap.
 */
package games.my.mrgs.internal.config;

import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.internal.MRGSDefine;
import games.my.mrgs.utils.MRGSFileManager;

import org.json.JSONObject;

final class RemoteConfigStorage {
    private static final String FILE_NAME = "mrgs.remote_config.ini";

    @Nullable
    public MRGSConfig read() {
        synchronized (this) {
            byte[] data = MRGSFileManager.readFile(MRGSFileManager.getWritableAppPath() + FILE_NAME);
            if (data == null) {
                // Returns null when readFile returns null, which RemoteConfigImpl treats as having
                // no stored config.
                return null;
            }
            try {
                // Base64 is removed first because write applies it last.
                data = Base64.decode(data, Base64.DEFAULT);
                data = MRGS.decode(data, MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_APPLICATIONS).getBytes());
                return MRGSConfig.from(new JSONObject(new String(data)));
            } catch (Exception e) {
                // Any decoding or JSON failure is logged and ends in null instead of being thrown.
                MRGSLog.error("MRGSRemoveConfigStorage failed: " + e);
            }
            return null;
        }
    }

    public void write(@NonNull MRGSConfig config) {
        synchronized (this) {
            // getBytes here and new String in read both use the platform default charset, so the
            // two sides must agree.
            final String state = config.getOriginalJson();
            byte[] encoded = MRGS.encode(state.getBytes(), MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_APPLICATIONS).getBytes());
            encoded = Base64.encodeToString(encoded, Base64.DEFAULT).getBytes();
            MRGSFileManager.writeFile(encoded, MRGSFileManager.getWritableAppPath() + FILE_NAME);
        }
    }
}
