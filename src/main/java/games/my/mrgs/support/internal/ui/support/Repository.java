/*
 * Declares the single request the support widget uses to log in: the project, access token,
 * player, widget theme and extra credentials go out, and an Auth comes back.
 */
package games.my.mrgs.support.internal.ui.support;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.support.MRGSMyGamesSupport;
import games.my.mrgs.support.internal.api.Callback;
import games.my.mrgs.support.internal.api.Disposable;
import games.my.mrgs.support.internal.data.Auth;

import java.util.List;

/**
 * Where the support widget gets its login code.
 */
public interface Repository {

    /**
     * The Auth is delivered through the callback rather than returned; the caller keeps the
     * returned Disposable for the pending request.
     */
    Disposable auth(@NonNull String projectId,
                    @NonNull String accessToken,
                    @NonNull String playerId,
                    @NonNull MRGSMyGamesSupport.WidgetTheme theme,
                    @NonNull List<MRGSMap> credentials,
                    @NonNull Callback<Auth> callback);
}
