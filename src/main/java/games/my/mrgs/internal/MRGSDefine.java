package games.my.mrgs.internal;

import androidx.annotation.NonNull;

/**
 * Keys of the local storage encoding (see MRGS.encode), one per kind of data.
 */
public final class MRGSDefine {
    public static final int[] ENCRIPT_BUFFER = {'m', 'r', 'g', 's', '-', 'b', 'u', 'f', 'f', 'e', 'r'};
    public static final int[] PASTEBOARD_ENCRYPT_APPLICATIONS = {'m', 'r', 'g', 's', '-', 'a', 'p', 'p'};
    public static final int[] PASTEBOARD_ENCRYPT_USERS = {'m', 'r', 'g', 's', '-', 'u', 's', 'e', 'r', 's'};

    private MRGSDefine() {
    }

    @NonNull
    public static String show_encript_string(@NonNull int[] key) {
        return new String(key, 0, key.length);
    }
}
