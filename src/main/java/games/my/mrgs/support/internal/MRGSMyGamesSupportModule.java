/*
 * Plugs the support feature into the SDK's module lifecycle. init does no setup and accepts any
 * parameters. The foreground hook goes through the MRGSMyGamesSupport singleton.
 */
package games.my.mrgs.support.internal;

import android.app.Activity;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.MRGSLifecycleModule;
import games.my.mrgs.internal.MRGSModules;
import games.my.mrgs.support.MRGSMyGamesSupport;

import java.util.Map;

import org.json.JSONObject;

/**
 * Loaded by MRGSModulesManager: each time the app comes to the foreground, the support
 * notification listener hears of unread tickets.
 */
final class MRGSMyGamesSupportModule extends MRGSLifecycleModule {

    @NonNull
    @Override
    public String getName() {
        return MRGSModules.MY_GAMES_SUPPORT.moduleName;
    }

    @NonNull
    @Override
    public String getVersionString() {
        // Joins version and build with a colon, so a version "x" and a build "y" give "x:y".
        return getVersion() + ":" + getBuild();
    }

    @Override
    public boolean init(@NonNull MRGService service,
                        @NonNull MRGServiceParams params,
                        @NonNull Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> moduleParams,
                        @NonNull Map<String, JSONObject> xmlExternalSdk) {
        // Reports success without reading any of the parameters, so loading the module can't fail
        // here.
        return true;
    }

    /**
     * Casts the singleton to MyGamesSupportWrapper, which must be the installed implementation;
     * any other subclass would throw ClassCastException here.
     */
    @Override
    public void onAppStart(@NonNull Activity activity) {
        ((MyGamesSupportWrapper) MRGSMyGamesSupport.getInstance()).notifyUnreadTickets();
    }
}
