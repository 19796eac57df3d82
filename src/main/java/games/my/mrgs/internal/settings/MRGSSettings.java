/*
 * Keeps one shared configuration: the service parameters, copies of module parameters, and per-SDK
 * attribute maps read from the bundled MRGService.xml asset. readXmlConfig opens the asset and
 * parse fills serviceParams and xmlParams from the Options and ExternalSDK sections. saveSettings
 * stores serviceParams in SharedPreferences as JSON, passed through MRGS.encode and then Base64.
 * latestOptions restores them from there when nothing is set in memory. getDefault returns the
 * instance created when the class loads.
 */
package games.my.mrgs.internal.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.MRGSDefine;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.utils.MRGSStringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public final class MRGSSettings {

    private static final MRGSSettings DEFAULT = new MRGSSettings();
    private static final String TAG = MRGSSettings.class.getSimpleName();

    private static final String CONFIG_FILE_NAME = "MRGService.xml";
    private static final String CONFIG_TAG_ROOT = "MRGService";

    private static final String SERVICE_PREF_NAME = "MRGService";
    private static final String SERVICE_PARAMS_KEY = "service_params";

    /**
     * volatile so that the unlocked first read in latestOptions sees a fully published value
     * written by another thread.
     */
    private volatile MRGServiceParams serviceParams;
    @NonNull
    private final Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> modulesParams = new HashMap<>();
    @NonNull
    private Map<String, JSONObject> xmlParams = new HashMap<>();

    MRGSSettings() {
    }

    @NonNull
    public static MRGSSettings getDefault() {
        return DEFAULT;
    }

    /**
     * The root MRGService element must hold Options first and ExternalSDK next, in that order. Any
     * failure is logged, reported to the integration check and turns into false, but serviceParams
     * keeps its new value if only the ExternalSDK step failed. The stream is closed on every path.
     */
    private boolean parse(@NonNull InputStream is, @NonNull String appId, @NonNull String appToken) throws XmlPullParserException, IOException {
        XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory.newInstance();
        xmlFactoryObject.setNamespaceAware(true);
        XmlPullParser parser = xmlFactoryObject.newPullParser();
        parser.setInput(new InputStreamReader(is));

        boolean res = true;
        try {
            parser.nextTag();
            parser.require(XmlPullParser.START_TAG, null, CONFIG_TAG_ROOT);
            parser.nextTag();

            // parse the MRGService parameters
            serviceParams = OptionsXmlDeserializer.newInstance(appId, appToken).deserialize(parser);
            // Moves from the Options end tag to the ExternalSDK start tag, skipping only
            // whitespace.
            parser.nextTag();

            // parse the ExternalSDK parameters
            xmlParams = ExternalSDKDeserializer.newInstance().deserialize(parser);
        } catch (Exception e) {
            MRGSLog.error(e);
            MRGSIntegrationCheck.getInstance().addProblems(CONFIG_FILE_NAME, e.getLocalizedMessage());
            res = false;
        } finally {
            is.close();
        }

        return res;
    }

    /**
     * Reverses saveSettings: Base64-decodes, then calls MRGS.decode with the same key. Returns
     * null when nothing is stored or the result is not valid JSON.
     */
    private MRGServiceParams readLatestOptions(@NonNull Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SERVICE_PREF_NAME, Context.MODE_PRIVATE);
        String serviceParamsJson = sharedPreferences.getString(SERVICE_PARAMS_KEY, null);
        if (MRGSStringUtils.isEmpty(serviceParamsJson)) {
            return null;
        }

        MRGServiceParams result = null;
        byte[] data = Base64.decode(serviceParamsJson, Base64.DEFAULT);
        data = MRGS.decode(data, MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_APPLICATIONS).getBytes());
        try {
            // new String uses the default charset, as getBytes does in saveSettings.
            result = MRGServiceParams.from(new JSONObject(new String(data)));
        } catch (JSONException e) {
            MRGSLog.d("MRGService#readLatestOptions: " + e);
        }

        return result;
    }

    /**
     * Returns the live map, so later setExtSdkOptions calls show through it.
     */
    @NonNull
    public Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> getExtSdkOptions() {
        return modulesParams;
    }

    @Nullable
    public MRGServiceParams getOptions() {
        return serviceParams;
    }

    @NonNull
    public Map<String, JSONObject> getXmlParams() {
        return xmlParams;
    }

    /**
     * Looks only at the root of the assets directory.
     */
    public boolean isXmlConfigExist(@NonNull Context context) {
        try {
            return Arrays.asList(context.getAssets().list("")).contains(CONFIG_FILE_NAME);
        } catch (IOException e) {
            MRGSLog.d(TAG + " couldn't check the " + CONFIG_FILE_NAME + " - " + e.getMessage());
        } catch (Throwable e) {
            MRGSLog.error(TAG + " " + CONFIG_FILE_NAME + " other error - " + e.getMessage());
        }

        return false;
    }

    /**
     * Reads SharedPreferences at most once under the lock and caches the result. A null result is
     * not cached, so each later call tries the read again.
     */
    @Nullable
    public MRGServiceParams latestOptions(@NonNull Context context) {
        MRGServiceParams result = serviceParams;
        if (result == null) { // Double-checked locking idiom
            synchronized (this) {
                result = serviceParams;
                if (result == null) {
                    serviceParams = result = readLatestOptions(context);
                }
            }
        }

        return result;
    }

    /**
     * Returns false when the asset cannot be opened. parse reports its own parse errors.
     */
    public boolean readXmlConfig(@NonNull Context context, @NonNull String appId, @NonNull String appToken) {
        try {
            return parse(context.getAssets().open(CONFIG_FILE_NAME), appId, appToken);
        } catch (IOException e) {
            MRGSLog.d(TAG + " couldn't check the " + CONFIG_FILE_NAME + " - " + e.getMessage());
        } catch (Throwable e) {
            MRGSLog.error(TAG + " " + CONFIG_FILE_NAME + " other error - " + e.getMessage());
        }

        return false;
    }

    /**
     * Does nothing while serviceParams is null; apply writes asynchronously.
     */
    public void saveSettings(@NonNull Context context) {
        if (serviceParams != null) {
            try {
                String key = MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_APPLICATIONS);
                byte[] encryptedData = MRGS.encode(serviceParams.toJson().toString().getBytes(), key.getBytes());
                String serviceParamsJson = Base64.encodeToString(encryptedData, Base64.DEFAULT);

                SharedPreferences sharedPreferences = context.getSharedPreferences(SERVICE_PREF_NAME, Context.MODE_PRIVATE);
                sharedPreferences.edit().putString(SERVICE_PARAMS_KEY, serviceParamsJson).apply();
            } catch (JSONException e) {
                MRGSLog.d("MRGService#saveSettings: " + e);
            }
        }
    }

    /**
     * Entries are keyed by runtime class, so a later params object of the same class replaces the
     * earlier one. Null lists and null elements are skipped.
     */
    public void setExtSdkOptions(List<MRGSModuleParams> modulesParams) {
        if (modulesParams != null && !modulesParams.isEmpty()) {
            for (MRGSModuleParams params : modulesParams) {
                if (params != null) {
                    this.modulesParams.put(params.getClass(), params.copy());
                }
            }
        }
    }

    /**
     * Uses the same monitor as the lazy load in latestOptions, so a set made during that load
     * takes effect after it rather than being overwritten.
     */
    public synchronized void setOptions(@NonNull MRGServiceParams params) {
        this.serviceParams = params;
    }
}
