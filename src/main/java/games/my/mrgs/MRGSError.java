package games.my.mrgs;

import androidx.annotation.NonNull;

/**
 * An error reported by the SDK: a domain, a code and a text.
 */
public class MRGSError {
    public static final String MRGS_DOMAIN = "games.my.mrgs";

    private final String domain;
    private final int code;
    private final String text;

    public MRGSError(int code, String text) {
        this(MRGS_DOMAIN, code, text);
    }

    public MRGSError(String domain, int code, String text) {
        this.domain = domain;
        this.code = code;
        this.text = text;
    }

    public String getErrorText() {
        return text;
    }

    @NonNull
    @Override
    public String toString() {
        return "MRGSError{domain=" + domain + ", code=" + code + ", text=" + text + "}";
    }
}
