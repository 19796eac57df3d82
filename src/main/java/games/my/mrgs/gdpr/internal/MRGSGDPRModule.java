/*
 * Plugs the GDPR feature into the service's module lifecycle. init builds the module's own
 * VersionHandler from the app context and resends pending GDPR events, and the first onAppStart
 * resends them again. Every start also asks CCPA to fetch the country if needed. onAppStop clears
 * the first-start flag on the GDPR singleton, and remote config updates reach the version handler
 * only once init has run.
 */
package games.my.mrgs.gdpr.internal;

import android.app.Activity;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.ccpa.MRGSCCPA;
import games.my.mrgs.ccpa.internal.MRGSCCPAImpl;
import games.my.mrgs.gdpr.MRGSGDPR;
import games.my.mrgs.internal.MRGSLifecycleModule;
import games.my.mrgs.internal.MRGSModules;
import games.my.mrgs.internal.config.MRGSConfig;
import games.my.mrgs.internal.config.MRGSRemoteConfig;

import java.util.Map;

import org.json.JSONObject;

final class MRGSGDPRModule extends MRGSLifecycleModule implements MRGSRemoteConfig.OnUpdateConfigListener
{
	private VersionHandler versionHandler;
	/**
	 * Makes the resend in onAppStart run once per module instance instead of on each return to the
	 * foreground.
	 */
	private boolean isGDPREventSent = false;

	@Override
	public String getBuild()
	{
		return String.valueOf(11381);
	}

	@Override
	public String getName()
	{
		return MRGSModules.GDPR.moduleName;
	}

	@Override
	public String getVersion()
	{
		return "6.8.1";
	}

	@Override
	public String getVersionString()
	{
		// Joins version and build with a colon, giving "6.8.1:11381".
		return getVersion() + ":" + getBuild();
	}

	@Override
	public boolean init(@NonNull MRGService service,
				@NonNull MRGServiceParams params,
				@NonNull Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> moduleParams,
				@NonNull Map<String, JSONObject> configs)
	{
		versionHandler = new VersionHandler(MRGService.getAppContext());
		((MRGSGDPRImpl) MRGSGDPR.getInstance()).resendUnsetEvents();
		return true;
	}

	@Override
	public void onAppStart(@NonNull Activity activity)
	{
		if (!isGDPREventSent)
		{
			isGDPREventSent = true;
			((MRGSGDPRImpl) MRGSGDPR.getInstance()).resendUnsetEvents();
		}
		((MRGSCCPAImpl) MRGSCCPA.getInstance(activity)).fetchCountyIfNeeded();
	}

	@Override
	public void onAppStop(@NonNull Activity activity)
	{
		MRGSLog.vp("GDPRVersionHandler reset first run");
		((MRGSGDPRImpl) MRGSGDPR.getInstance()).setFirstStart(false);
	}

	@Override
	public void onConfigUpdated(@NonNull MRGSConfig config)
	{
		// versionHandler stays null until init runs, so any config update that arrives earlier is
		// dropped.
		if (versionHandler != null)
		{
			versionHandler.onConfigUpdated(config);
		}
	}
}
