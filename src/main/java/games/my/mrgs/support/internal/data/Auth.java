package games.my.mrgs.support.internal.data;

import androidx.annotation.Nullable;

/**
 * The support server's answer to the auth request: the code that opens the widget.
 */
public final class Auth {

    @Nullable
    public final String code;

    public Auth(@Nullable String code) {
        this.code = code;
    }
}
