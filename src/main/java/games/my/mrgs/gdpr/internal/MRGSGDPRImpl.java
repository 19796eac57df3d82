package games.my.mrgs.gdpr.internal;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGService;
import games.my.mrgs.ccpa.MRGSCCPA;
import games.my.mrgs.ccpa.internal.MRGSCCPAImpl;
import games.my.mrgs.coppa.MRGSCOPPA;
import games.my.mrgs.coppa.MRGSCOPPAShowResult;
import games.my.mrgs.coppa.internal.CoppaIml;
import games.my.mrgs.gdpr.MRGSGDPR;
import games.my.mrgs.gdpr.internal.data.Country;
import games.my.mrgs.gdpr.internal.statistics.EventManager;
import games.my.mrgs.gdpr.internal.statistics.GDPREventManager;
import games.my.mrgs.gdpr.internal.ui.web.MRGSWebViewActivity;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSSharedPreferences;
import games.my.mrgs.utils.MRGSStreamUtils;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.Consumer;
import games.my.mrgs.utils.optional.Optional;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

public class MRGSGDPRImpl extends MRGSGDPR implements MRGSGDPR.MRGSGDPRDelegate
{
	/**
	 * Read from the app's assets; if it is missing, unreadable or empty, the dialog reports no
	 * supported languages.
	 */
	private static final String LANGS_FILE = "mrgsgdpr_langs.json";
	// Country codes for which the agreement is shown when only EU is required.
	private static final String[] countryCodes = {
		"BE",
		"FR",
		"DE",
		"IT",
		"LU",
		"NL",
		"DK",
		"GB",
		"GR",
		"PT",
		"ES",
		"AT",
		"FI",
		"SE",
		"CY",
		"CZ",
		"EE",
		"HU",
		"LV",
		"LT",
		"MT",
		"PL",
		"SK",
		"SI",
		"BG",
		"RO",
		"HR",
		"NO",
		"LI",
		"IS"
	};


	public static final String ADVERTISING_ACCEPT_RESULT = "ADVERTISING_ACCEPT_RESULT";

	private int _backgroundColor = Color.WHITE;
	private boolean _advertisingAccepted; // is advertising accepted
	private boolean _onlyEU = true; // show only for devices from EU
	private String _country; // user's country
	@Nullable
	private MRGSGDPRDelegate _delegate;
	private boolean firstStart;
	@Nullable
	private Activity _activity;
	private boolean _askForAdvertising = false;
	private boolean enableAutomaticCOPPAFlow;
	private final VersionHandler versionHandler;
	private final EventManager eventManager;
	private boolean isExternalLinksInWebView = false;
	private String language = "en";
	private String appId;

	public MRGSGDPRImpl()
	{
		versionHandler = new VersionHandler(MRGService.getAppContext());
		eventManager = new GDPREventManager(versionHandler);
	}

	/**
	 * Returns empty when the asset cannot be opened or is blank; exceptions are logged, not
	 * thrown.
	 */
	static Optional<MRGSList> getGDPRTranslation(Context context)
	{
		try
		{
			InputStream inputStream = context.getAssets().open(LANGS_FILE);
			String jsonData = MRGSStreamUtils.streamToString(inputStream);
			if (!MRGSStringUtils.isEmpty(jsonData))
			{
				return Optional.ofNullable(MRGSJson.listWithString(jsonData));
			}
		}
		catch (Exception e)
		{
			MRGSLog.error("Can not open gdpr file", e);
		}

		return Optional.empty();
	}

	private String getLocalCountry()
	{
		return Locale.getDefault().getCountry();
	}

	/**
	 * Returns languages that are supported by GDPR UI dialog.
	 */
	static List<String> getSupportedLanguagesInternal(Context context)
	{
		List<String> ret = new ArrayList<>();
		Optional<MRGSList> list = getGDPRTranslation(context);
		if (list.isPresent())
		{
			Iterator<Object> iterator = list.get().iterator();
			while (iterator.hasNext())
			{
				// Each entry must be a map; entries with no "language" key or an empty value are
				// skipped.
				MRGSMap dictionary = (MRGSMap) iterator.next();
				String lang = (String) dictionary.get("language", "");
				if (!MRGSStringUtils.isEmpty(lang))
				{
					ret.add(lang);
				}
			}
		}
		return ret;
	}

	private boolean isAdvertisingAccepted(Context context)
	{
		if (context != null)
		{
			SharedPreferences pr = MRGSSharedPreferences.newInstance(context, "mrgsgdpr");
			return pr.getBoolean("advertising", false);
		}
		else
		{
			return false;
		}
	}

	/**
	 * Checks whether user under GDPR or not.
	 */
	private boolean isEU(String country)
	{
		// An empty country code (the locale has no region) is not in the list, so callers fall
		// back to fetching the country.
		MRGSLog.vp("MRGSGDPR isEU: " + country);
		Set<String> countries = new TreeSet<>(Arrays.asList(countryCodes));

		return countries.contains(country);
	}

	// if agreed version less than needed, need to show agreement
	private boolean needToShowAgreementForVersion(Context context)
	{
		VersionHandler versionHandler = new VersionHandler(context);
		int version = getAgreedVersion(context);
		return versionHandler.getAgreementVersion() > version;
	}

	/**
	 * Clears the whole "mrgsgdpr" store, both the advertising flag and the agreed version, so
	 * getAgreedVersion returns -1 afterwards.
	 */
	private void reset(Context context)
	{
		if (context != null)
		{
			SharedPreferences pr = MRGSSharedPreferences.newInstance(context, "mrgsgdpr");
			pr.edit().clear().apply();
		}
	}

	private void saveAdvertisingAccepted(Context context, boolean advertising)
	{
		SharedPreferences pr = MRGSSharedPreferences.newInstance(context, "mrgsgdpr");
		SharedPreferences.Editor editor = pr.edit();
		editor.putBoolean("advertising", advertising);
		editor.apply();
	}

	private void showAgreementAtActivityInternal(final Activity activity, final String appId, final String filename)
	{
		// Stored before the null checks so later accept and open events carry this appId.
		this.appId = appId;
		if (activity == null)
		{
			MRGSLog.error("showDefaultAgreementAtActivity activity is null");
			final MRGSGDPRDelegate delegate = _delegate;
			if (delegate != null)
			{
				delegate.errorShowingAgreement();
			}
			return;
		}
		// Kept before the file check because the accept path persists through this activity when
		// the dialog returns.
		_activity = activity;

		if (filename == null)
		{
			MRGSLog.error("showDefaultAgreementAtActivity filename is null");

			final MRGSGDPRDelegate delegate = _delegate;
			if (delegate != null)
			{
				delegate.errorShowingAgreement();
			}
			return;
		}
		((MRGSCCPAImpl) MRGSCCPA.getInstance(activity)).fetchCountyIfNeeded();

		// Already agreed to the current version: reports the cached advertising flag without
		// showing anything.
		if (!needToShowAgreementForVersion(activity))
		{
			MRGSLog.vp("showAgreementAtActivity no need to show agreement");
			final MRGSGDPRDelegate delegate = _delegate;
			if (delegate != null)
			{
				delegate.userHasAcceptedGDPR(_advertisingAccepted);
			}
			return;
		}

		_country = getLocalCountry();

		// With the EU restriction off, the dialog is shown without any country lookup.
		if (!_onlyEU || hasUserAcceptedAgreementAtLeastOnce(activity))
		{
			showAgreementFromFile(activity, filename);
		}
		else
		{
			// The locale country is checked first; a network lookup runs only when the locale is
			// not in the EU list.
			if (isEU(_country))
			{
				showAgreementFromFile(activity, filename);
			}
			else
			{
				CountryFetcher.fetchCountry(new Consumer<Country>()
				{
					@Override
					public void accept(Country country)
					{
						if (country != null)
						{
							_country = country.getCountry();
							if (isEU(_country))
							{
								showAgreementFromFile(activity, filename);
							}
							else
							{
								// A non-EU user is reported with advertising false, and nothing is
								// saved, so the check runs again next time.
								final MRGSGDPRDelegate delegate = _delegate;
								if (delegate != null)
								{
									delegate.userHasAcceptedGDPR(false);
								}
							}
						}
						else
						{
							// country is unknown, show the dialog anyway
							showAgreementFromFile(activity, filename);
						}
					}
				});
			}
		}
	}

	private void showAgreementFromFile(Activity activity, String filename)
	{
		// A finishing activity cannot host the dialog, so this is reported as an error.
		if ((activity == null) ||
			activity.isFinishing())
		{
			MRGSGDPRDelegate delegate = _delegate;
			if (delegate != null)
			{
				delegate.errorShowingAgreement();
			}
		}
		else
		{
			try
			{
				// Results from the dialog are delivered on the main thread.
				Handler handler = new Handler(Looper.getMainLooper());

				MRGSGDPRDialog.Builder params = new MRGSGDPRDialog.Builder();
				params.setAppId(appId);
				params.setFileName(filename);
				params.setWebViewColor(_backgroundColor);
				params.setResultReceiver(new GDPRResultReceiver(handler));
				params.setLanguage(language);
				params.setWebViewForExternalLinks(isExternalLinksInWebView);
				MRGSGDPRDialog.showGDPR(activity, params);

				// The open event is sent only after the dialog call returned without throwing.
				eventManager.sendOpenAgreementEvent(appId);
			}
			catch (Throwable t)
			{
				MRGSLog.error("showAgreementFromFile can not read input stream");

				final MRGSGDPRDelegate delegate = _delegate;
				if (delegate != null)
				{
					delegate.errorShowingAgreement();
				}
			}
		}
	}

	@Override
	public void checkIfUserGetsUnderGDPR(final Activity activity,
													 final String appId,
													 @Nullable final MRGSGDPRAsyncStatus completion)
	{
		MRGServiceImpl.setAppContext(activity);

		// With a null completion nothing runs at all, not even the CCPA country fetch.
		if (completion != null)
		{
			((MRGSCCPAImpl) MRGSCCPA.getInstance(activity)).fetchCountyIfNeeded();

			_country = getLocalCountry();
			if (isEU(_country))
			{
				completion.onAsyncStatus(true);
			}
			else
			{
				CountryFetcher.fetchCountry(new Consumer<Country>()
				{
					@Override
					public void accept(Country country)
					{
						if (country != null)
						{
							_country = country.getCountry();
							completion.onAsyncStatus(isEU(_country));
						}
						else
						{
							// country is unknown, treat the user as under GDPR
							completion.onAsyncStatus(true);
						}
					}
				});
			}
		}
	}

	/**
	 * Use method to enable automatic COPPA flow, which will be automatically started before showing the GDPR dialog
	 */
	@Override
	public void enableAutomaticCOPPAFlow(@NonNull final String appId, @NonNull final String appKey)
	{
		this.enableAutomaticCOPPAFlow = true;
		MRGSCOPPA.getInstance().setUp(appId, appKey);
	}

	@Override
	public void errorShowingAgreement()
	{
		MRGSLog.error("MRGSGDPR Error showing dialog");
		MRGSGDPRDelegate delegate = _delegate;
		if (delegate != null)
		{
			delegate.errorShowingAgreement();
		}
		else
		{
			MRGSLog.vp("MRGSGDPR userHasAcceptedGDPR delegate is null");
		}
	}

	/**
	 *
	 * It is possible to change gdpr agreement version remotely.
	 * And now you can check if the user has accept particular agreement version.
	 *
	 * @param context Can be {@link Activity} or {@link android.app.Application}.
	 * @return Version that represents what a agreement version user has agreed.
	 * Result -1 means that error occurred or user haven't accepted gdpr yet.
	 */
	@Override
	public int getAgreedVersion(Context context)
	{
		if (context != null)
		{
			SharedPreferences pr = MRGSSharedPreferences.newInstance(context, "mrgsgdpr");
			return pr.getInt("version", -1);
		}
		else
		{
			return -1;
		}
	}

	@Override
	public int getAgreementTime(Context context)
	{
		return new VersionHandler(context).getGDPRTime();
	}

	@Override
	public int getCurrentCCPAUserPreference(@NonNull final Activity activity)
	{
		return MRGSCCPA.getInstance(activity).getCCPAUserPreference();
	}

	/**
	 * Returns languages that are supported by GDPR UI dialog.
	 */
	@Override
	public List<String> getSupportedLocalizations(Context context)
	{
		return getSupportedLanguagesInternal(context);
	}

	/**
	 * Check if user was accepted our gdpr once.
	 *
	 * @return user was accepted gdpr.
	 */
	boolean hasUserAcceptedAgreementAtLeastOnce(@NonNull Context context)
	{
		int version = getAgreedVersion(context);
		return version != -1;
	}

	/**
	 * Check if this application run first time after installing or after reset or just some random start.
	 */
	boolean isFirstStart()
	{
		MRGSLog.vp("GDPRVersionHandler isFirstStart: " + firstStart);
		return firstStart;
	}

	/**
	 * For how devices gdpr will be shown.
	 *
	 * @param onlyEU <code>true</code> if gdpr should be shown only from EU countries; otherwise - from all.
	 */
	@Override
	public void onlyEU(boolean onlyEU)
	{
		_onlyEU = onlyEU;
	}

	/**
	 * Open external agreement link in web view inside activity.
	 */
	@Override
	public void openLinkInWebView(@NonNull Context context, String title, @NonNull String link)
	{
		MRGSWebViewActivity.start(context, title, link);
	}

	/**
	 * Resend all unsent gdpr events
	 * Internal use only
	 */
	public void resendUnsetEvents()
	{
		eventManager.resendUnsentEvents();
	}

	/**
	 * Reset data about advertising etc.
	 */
	@Override
	public void resetModule(@NonNull Context context)
	{
		MRGSCCPA ccpa = MRGSCCPA.getInstance();
		if (ccpa instanceof MRGSCCPAImpl)
		{
			((MRGSCCPAImpl) ccpa).reset();
		}
		MRGSCOPPA coppa = MRGSCOPPA.getInstance();
		if (coppa instanceof CoppaIml)
		{
			((CoppaIml) coppa).reset();
		}
		reset(context);
	}

	void saveAgreedVersion(Context context, int version)
	{
		SharedPreferences pr = MRGSSharedPreferences.newInstance(context, "mrgsgdpr");
		SharedPreferences.Editor editor = pr.edit();
		// Read before the write, so the first-start flag is raised only when no version was stored
		// (fresh install or after reset). It is cleared on app stop.
		if (pr.getInt("version", -1) == -1)
		{
			setFirstStart(true);
		}
		editor.putInt("version", version);
		editor.apply();
	}

	/**
	 * Set background color when showing by [showDefaultAgreementAtActivity:(UIActivity *)parent].
	 *
	 * @param red   red.
	 * @param green green.
	 * @param blue  blue.
	 */
	@Override
	public void setBackgroundColor(int red, int green, int blue) {
		// Color.rgb gives a fully opaque color.
		_backgroundColor = Color.rgb(red, green, blue);
	}

	/**
	 * Set delegate to report about success or failure.
	 */
	@Override
	public void setDelegate(@Nullable MRGSGDPRDelegate delegate) {
		_delegate = delegate;
	}

	/**
	 * Set this application run first time after installing or after reset or just some random start.
	 *
	 * @param firstStart this application run first time after installing or after reset or just some random start.
	 */
	public void setFirstStart(boolean firstStart) {
		MRGSLog.vp("GDPRVersionHandler setFirstStart: " + firstStart);
		this.firstStart = firstStart;
	}

	@Override
	public void setLocalizationLanguage(String language)
	{
		this.language = language;
	}

	/**
	 * Whether to open link in web view or not when clicking on external link in dialog
	 */
	@Override
	public void setUseWebViewForExternalLinks(boolean useWebView)
	{
		this.isExternalLinksInWebView = useWebView;
	}
	/**
	 * Use this method for CCPA flow only.
	 * 1 - opt out or under CCPA(sale my data)
	 * 2 - opt in not under CCPA(sale my data)
	 */
	@Override
	public void setUserChangedCCPAPreferences(@NonNull final Activity activity, final int ccpaStatus)
	{
		MRGSCCPA.getInstance(activity).setCCPAUserPreference(ccpaStatus);
	}

	@Override
	public void setUserHasAcceptedAgreement(Context context,
													 boolean advertising,
													 boolean withCCPA,
													 String appId)
	{
		this.appId = appId;

		// Once advertising was accepted it stays accepted; a false argument cannot revoke it.
		advertising = _advertisingAccepted || advertising;
		// Saves only when the current version is not yet agreed; otherwise the call has no effect.
		// The delegate is not notified here.
		if (needToShowAgreementForVersion(context))
		{
			saveAdvertisingAccepted(context, advertising);
			saveAgreedVersion(context, versionHandler.getAgreementVersion());
			eventManager.sendAcceptAgreementEvent(appId, withCCPA,
												  (_country == null) ? getLocalCountry() : _country, advertising);
		}
	}

	/**
	 * Use this method for CCPA flow only.
	 * 1 - opt out or under CCPA(sale my data)
	 * 2 - opt in not under CCPA(sale my data)
	 */
	@Override
	public boolean shouldShowCCPAButton(@NonNull final Activity activity)
	{
		final MRGSCCPA ccpa = MRGSCCPA.getInstance(activity);
		// Preference 1 means the user opted out, so the button stays visible even when not under
		// CCPA.
		return ccpa.getCCPAUserPreference() == 1 || ccpa.isUnderCCPA();

	}

	/**
	 * Checks if gdpr agreement should be shown.
	 *
	 * @param checkUserAccepted do check if user have accepted agreement at least once. Call with true value if you don't provide your custom gdpr dialog.
	 * @apiNote If client provides their own UI set this param to false to show UI every time after it was changed.
	 */
	@Override
	public void shouldShowGDPR(final Activity activity,
										final String appId,
										final boolean checkUserAccepted,
										final MRGSGDPRAsyncStatus completion)
	{
		// A null completion makes the whole call a no-op.
		if (completion != null)
		{
			MRGServiceImpl.setAppContext(activity);

			((MRGSCCPAImpl) MRGSCCPA.getInstance(activity)).fetchCountyIfNeeded();

			if (needToShowAgreementForVersion(activity))
			{
				// With checkUserAccepted false, any pending version is shown everywhere without a
				// country check.
				if (!checkUserAccepted || hasUserAcceptedAgreementAtLeastOnce(activity))
				{
					// The open event is sent whenever true is reported, because the caller is
					// expected to show its own UI.
					eventManager.sendOpenAgreementEvent(appId);
					completion.onAsyncStatus(true);
				}
				else
				{
					checkIfUserGetsUnderGDPR(activity, appId, new MRGSGDPRAsyncStatus()
					{
						@Override
						public void onAsyncStatus(boolean status)
						{
							if (status)
							{
								eventManager.sendOpenAgreementEvent(appId);
							}
							completion.onAsyncStatus(status);
						}
					});
				}
			}
			else
			{
				completion.onAsyncStatus(false);
			}
		}
	}

	/**
	 * Shows the agreement from the given file on the UI thread,
	 * running the COPPA flow first if it is enabled.
	 */
	@Override
	public void showAgreementAtActivity(@NonNull final Activity activity, @NonNull final String appId, @NonNull final String filePath)
	{
		MRGServiceImpl.setAppContext(activity);

		MRGSThreadUtil.invokeInUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// The COPPA flow must finish first; a COPPA error aborts the GDPR dialog and
				// reports an error.
				if (enableAutomaticCOPPAFlow)
				{
					MRGSCOPPA.getInstance().showCoppaFlowIfNeed(activity, new MRGSCOPPA.OnShowResultCallback()
					{
						@Override
						public void onShowResult(MRGSCOPPAShowResult result, MRGSError error)
						{
							if (error == null)
							{
								Log.d("MRGSGDPR", "Received COPPA result - " + result);
								showAgreementAtActivityInternal(activity, appId, filePath);
							}
							else
							{
								Log.d("MRGSGDPR", "Received COPPA error - " + error);
								final MRGSGDPRDelegate delegate = _delegate;
								if (delegate != null)
								{
									delegate.errorShowingAgreement();
								}
							}
						}
					});
				}
				else
				{
					showAgreementAtActivityInternal(activity, appId, filePath);
				}
			}
		});
	}

	/**
	 * Use method to show default gdpr dialog.
	 */
	@Override
	public void showDefaultAgreementAtActivity(Activity activity, String appId)
	{
		if (activity == null)
		{
			final MRGSGDPRDelegate delegate = _delegate;
			if (delegate != null)
			{
				// Logged only when a delegate is set; with none, the call returns silently.
				MRGSLog.error("showDefaultAgreementAtActivity activity is null");
				delegate.errorShowingAgreement();
			}
			return;
		}
		MRGServiceImpl.setAppContext(activity);
		_activity = activity;
		int agreedVersion = getAgreedVersion(activity);
		// The cached advertising flag is loaded from storage only here; the accept paths OR new
		// answers into it.
		_advertisingAccepted = isAdvertisingAccepted(activity);
		VersionHandler versionHandler = new VersionHandler(activity.getApplicationContext());
		// A first-time user (-1) never counts as updated. Example: agreed 2, current 3 gives true.
		boolean isGdprUpdated = (agreedVersion != -1) && versionHandler.getAgreementVersion() > agreedVersion;

		String file;
		// Chooses the page: update pages for returning users, advertising pages when asking for
		// advertising. An updated user who already accepted advertising gets the plain update
		// page.
		if (_askForAdvertising)
		{
			if (isGdprUpdated)
			{
				file = _advertisingAccepted ? "mrgsgdpr_update.html" : "mrgsgdpr_update_advertising.html";
			}
			else
			{
				file = "mrgsgdpr_advertising.html";
			}
		}
		else
		{
			file = isGdprUpdated ? "mrgsgdpr_update.html" : "mrgsgdpr.html";
		}
		showAgreementAtActivity(activity, appId, file);
	}

	@Override
	public void userHasAcceptedGDPR(boolean advertising)
	{
		MRGSLog.vp("MRGSGDPR userHasAcceptedGDPR advertising: " + advertising);
		// The dialog's own accept always counts as agreed with CCPA.
		userHasAcceptedGDPR(advertising, true);
	}

	@Override
	public void withAdvertising(boolean ask)
	{
		_askForAdvertising = ask;
	}

	/**
	 * Set background color when showing by [showDefaultAgreementAtActivity:(UIActivity *)parent].
	 *
	 * @param red   red.
	 * @param green green.
	 * @param blue  blue.
	 */
	@Override
	public void setBackgroundColor(float red, float green, float blue)
	{
		// Alpha 1.0 makes the color fully opaque (255).
		setBackgroundColor(red, green, blue, 1.0f);
	}

	private void userHasAcceptedGDPR(boolean advertising, boolean agreedWithCCPA)
	{
		advertising = _advertisingAccepted || advertising;

		// Persisted through the stored activity; if none was stored, nothing is saved, but the
		// event and the delegate still fire.
		saveAdvertisingAccepted(advertising);
		saveAgreedVersion(versionHandler.getAgreementVersion());

		eventManager.sendAcceptAgreementEvent(appId, agreedWithCCPA,
											  (_country == null) ? getLocalCountry() : _country, advertising);

		MRGSGDPRDelegate delegate = _delegate;
		if (delegate != null)
		{
			// Called after saving, so the delegate sees the stored version and advertising flag.
			delegate.userHasAcceptedGDPR(advertising);
		}
		else
		{
			MRGSLog.vp("MRGSGDPR userHasAcceptedGDPR delegate is null");
		}
	}

	@Override
	public void setBackgroundColor(float red, float green, float blue, float alpha)
	{
		// Channels are expected in 0.0 to 1.0 and rounded to 0 to 255. Example: 0.5 gives 127.5
		// plus 0.5, which is 128.
		int r = (int) (red * 255.0f + 0.5f);
		int g = (int) (green * 255.0f + 0.5f);
		int b = (int) (blue * 255.0f + 0.5f);
		int a = (int) (alpha * 255.0f + 0.5f);

		// ARGB packing with alpha in the top byte. Example: (1, 0, 0, 1) gives 0xFFFF0000, a
		// negative int as Android colors are.
		_backgroundColor = ((a << 24) | (r << 16) | (g << 8) | b);
	}

	// Save advertising accepted in activity
	private void saveAdvertisingAccepted(boolean advertising)
	{
		if (_activity != null)
		{
			saveAdvertisingAccepted(_activity, advertising);
		}
	}

	// Save gdpr agreed version in activity
	private void saveAgreedVersion(int version)
	{
		if (_activity != null)
		{
			saveAgreedVersion(_activity, version);
		}
	}

	private final class GDPRResultReceiver extends ResultReceiver
	{
		/**
		 * Create a new ResultReceive to receive results.  Your
		 * {@link #onReceiveResult} method will be called from the thread running
		 * <var>handler</var> if given, or from an arbitrary thread if null.
		 *
		 * @param handler handler to receive results on.
		 */
		public GDPRResultReceiver(Handler handler)
		{
			super(handler);
		}

		@Override
		protected void onReceiveResult(int resultCode, Bundle resultData)
		{
			// Any code other than RESULT_OK, including a cancel, is reported as an error.
			if (resultCode == Activity.RESULT_OK)
			{
				boolean advertising = false;
				// A missing bundle or key means advertising was not accepted.
				if (resultData != null)
				{
					advertising = resultData.getBoolean(ADVERTISING_ACCEPT_RESULT, false);
				}

				userHasAcceptedGDPR(advertising);
			}
			else
			{
				errorShowingAgreement();
			}
		}
	}
}
