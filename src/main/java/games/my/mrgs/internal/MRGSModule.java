package games.my.mrgs.internal;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;

import java.util.Map;

import org.json.JSONObject;

/**
 * An optional module, created by reflection (see MRGSModules) and initialised by
 * MRGSModulesManager.
 */
public interface MRGSModule {
    @NonNull
    String getName();

    String getVersion();

    String getBuild();

    @NonNull
    String getVersionString();

    /**
     * @return false if the module couldn't start.
     */
    boolean init(@NonNull MRGService service,
                 @NonNull MRGServiceParams params,
                 @NonNull Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> moduleParams,
                 @NonNull Map<String, JSONObject> xmlExternalSdk);
}
