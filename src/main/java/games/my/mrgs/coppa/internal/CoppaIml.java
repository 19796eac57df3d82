/*
 * Implements the COPPA entry points: setUp stores the credentials, the first context-bearing call
 * creates a shared CoppaStorage, email send and check calls go through CoppaApi, and
 * shouldShowCoppaInternal decides whether the consent dialog is needed. Network calls start on a
 * background thread, and their results come back on the UI thread either as a parsed result or as
 * an MRGSError with code 4. showCoppaFlowIfNeed gathers the registered listener and the optional
 * callback into one ResultHandler and checks the activity and the credentials. It then either
 * opens CoppaDialog with options built from the parameters or sends the decision's reason straight
 * to that handler. Until shouldShowCoppa or showCoppaFlowIfNeed has run once, getEmailStorage
 * returns null and reset does nothing.
 */
package games.my.mrgs.coppa.internal;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGService;
import games.my.mrgs.coppa.MRGSCOPPA;
import games.my.mrgs.coppa.MRGSCOPPAException;
import games.my.mrgs.coppa.MRGSCOPPAParameters;
import games.my.mrgs.coppa.MRGSCOPPAShowResult;
import games.my.mrgs.coppa.internal.api.Callback;
import games.my.mrgs.coppa.internal.api.CoppaApi;
import games.my.mrgs.coppa.internal.api.CoppaApiImpl;
import games.my.mrgs.coppa.internal.data.MRGSCheckEmailResult;
import games.my.mrgs.coppa.internal.data.MRGSSendEmailResult;
import games.my.mrgs.coppa.internal.ui.CoppaDialog;
import games.my.mrgs.coppa.internal.ui.CoppaOptions;
import games.my.mrgs.gdpr.internal.AgreementCenter;
import games.my.mrgs.gdpr.internal.CountryFetcher;
import games.my.mrgs.gdpr.internal.data.Country;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.BiConsumer;
import games.my.mrgs.utils.optional.Consumer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CoppaIml extends MRGSCOPPA {
    /**
     * isUK matches a code against exactly these strings with String comparison, so it is
     * case-sensitive: "gb" or "Gb" would not match.
     */
    private static final String[] countryCodes = new String[] {"GB", "US"};
    /**
     * Used as the error code for every failed API call in both checkEmails and sendEmail; the
     * error text is the exception's message, which may be null.
     */
    private static final int ERROR_NETWORK_REQUEST = 4;
    /**
     * Assigned only inside the synchronized initStorageOnce but read without a lock elsewhere;
     * volatile makes the new instance visible to other threads once it is assigned.
     */
    private volatile CoppaStorage storage;
    /**
     * Null until setUp is called; showCoppaFlowIfNeed ends with an appIdNotSet error while either
     * this or appSecret is empty.
     */
    private String appId;
    private String appSecret;
    /**
     * A single instance for the object's whole life; the dialog options copy its files and
     * restrict flag only at the moment the flow decides to show.
     */
    private final MRGSCOPPAParameters parameters = new COPPAParameters();
    /**
     * Captured by each showCoppaFlowIfNeed call when that call starts, so replacing it later does
     * not affect a flow that is already running.
     */
    private OnShowResultListener listener;
    @NonNull
    private final CoppaApi api;

    /**
     * The API client is built here, before setUp, with providers that are handed this instance;
     * the cast throws ClassCastException if the service singleton is not an MRGServiceImpl.
     */
    public CoppaIml() {
        AppIdProvider appIdProvider = new AppIdProvider(this);
        AppSecretProvider secretProvider = new AppSecretProvider(this);
        MRGServiceImpl mrgService = (MRGServiceImpl) MRGService.getInstance();
        api = new CoppaApiImpl(appIdProvider, secretProvider, mrgService.getHost());
    }

    /**
     * Moves the request off the caller's thread; the callback is later called back on the UI
     * thread.
     */
    public void checkEmails(
            @NonNull final List<String> tokens,
            @NonNull final OnResponseCallback<MRGSCheckEmailResult> callback
    ) {
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                checkResultInternal(tokens, callback);
            }
        });
    }

    /**
     * The JSON is parsed on whatever thread the API callback uses, and only the finished result is
     * posted to the UI thread; with a null callback the response is simply dropped.
     */
    private void checkResultInternal(
            @NonNull List<String> tokens,
            final OnResponseCallback<MRGSCheckEmailResult> callback
    ) {
        api.checkEmail(tokens, new Callback<JSONArray>() {
            @Override
            public void onSuccess(JSONArray json) {
                if (callback != null) {
                    final MRGSCheckEmailResult result = MRGSCheckEmailResult.from(json);
                    MRGSThreadUtil.invokeInUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(result);
                        }
                    });
                }
            }

            @Override
            public void onFailure(Exception e) {
                if (callback != null) {
                    final MRGSError error = new MRGSError(ERROR_NETWORK_REQUEST, e.getMessage());
                    MRGSThreadUtil.invokeInUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailure(error);
                        }
                    });
                }
            }
        });
    }

    public String getAppId() {
        return appId;
    }

    public String getAppSecret() {
        return appSecret;
    }

    @NonNull
    @Override
    public MRGSCOPPAParameters getParameters() {
        return parameters;
    }

    public CoppaStorage getEmailStorage() {
        return storage;
    }

    /**
     * Asynchronous: the answer is false when the fetched country or its code is null, and true
     * only for the codes in countryCodes. A null consumer means no fetch is started.
     */
    public void isUnderUk(@NonNull final Consumer<Boolean> consumer) {
        if (consumer != null) {
            CountryFetcher.fetchCountry(new Consumer<Country>() {
                @Override
                public void accept(Country country) {
                    consumer.accept(country != null && country.getCountry() != null && isUK(country.getCountry()));
                }
            });
        }
    }

    /**
     * Copies the volatile field into a local so the null check and the clear act on the same
     * reference; clearing removes the adult flag, the accepted-email flag and the pending emails,
     * so the next decision starts from scratch.
     */
    public void reset() {
        CoppaStorage storage = this.storage;
        if (storage != null) {
            storage.clear();
        }
    }

    /**
     * Same thread hand-off as checkEmails: the request runs in the background and the outcome is
     * posted to the UI thread.
     */
    public void sendEmail(
            @NonNull final String email,
            @NonNull final OnResponseCallback<MRGSSendEmailResult> callback
    ) {
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                sendEmailInternal(email, callback);
            }
        });
    }

    private void sendEmailInternal(
            @NonNull final String email,
            final OnResponseCallback<MRGSSendEmailResult> callback
    ) {
        api.createEmail(email, new Callback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject json) {
                if (callback != null) {
                    final MRGSSendEmailResult result = MRGSSendEmailResult.from(json);
                    MRGSThreadUtil.invokeInUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(result);
                        }
                    });
                }
            }
            @Override
            public void onFailure(Exception e) {
                if (callback != null) {
                    final MRGSError error = new MRGSError(ERROR_NETWORK_REQUEST, e.getMessage());
                    MRGSThreadUtil.invokeInUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailure(error);
                        }
                    });
                }
            }
        });
    }

    @Override
    public void setOnShowResultListener(OnShowResultListener listener) {
        this.listener = listener;
    }

    /**
     * Stores both values as given; nothing is checked here, and the empty check happens only when
     * the flow is shown.
     */
    @Override
    public void setUp(@NonNull String appId, @NonNull String appSecret) {
        this.appId = appId;
        this.appSecret = appSecret;
    }

    /**
     * Synchronized so that two concurrent first calls create only one CoppaStorage; setAppContext
     * is also called only on that first creation.
     */
    private synchronized void initStorageOnce(@NonNull Context context) {
        if (storage == null) {
            MRGServiceImpl.setAppContext(context);
            storage = new CoppaStorage(context);
        }
    }

    public void shouldShowCoppa(@NonNull Context context, @NonNull final Consumer<Boolean> consumer) {
        // Passes the application context so that the long-lived storage does not keep a caller's
        // Activity.
        initStorageOnce(context.getApplicationContext());
        // The reason is dropped here; public callers get only the yes or no answer.
        shouldShowCoppaInternal(new BiConsumer<Boolean, MRGSCOPPAShowResult.Reason>() {
            @Override
            public void accept(Boolean aBoolean, MRGSCOPPAShowResult.Reason reason) {
                if (consumer != null) {
                    consumer.accept(aBoolean);
                }
            }
        });
    }

    /**
     * The first matching rule wins: no storage gives false with UNKNOWN; an accepted adult gives
     * false with USER_OVERAGED; saved pending emails give true; an accepted email gives true only
     * when a new agreement version exists, and otherwise NO_AGREEMENT_UPDATES. An agreement
     * accepted once gives false with AGREEMENT_ACCEPTED, and otherwise the country decides.
     * Example: on a fresh install with country US the answer is true with UNKNOWN, and with DE it
     * is false with OUTSIDE_SCOPE_COPPA. Only that last branch answers asynchronously; every other
     * branch calls the consumer before this method returns.
     */
    private void shouldShowCoppaInternal(@NonNull final BiConsumer<Boolean, MRGSCOPPAShowResult.Reason> consumer) {
        if (storage == null) {
            Log.d(TAG, " shouldShowCoppaInternal: WARNING!!! Storage is null");
            consumer.accept(false, MRGSCOPPAShowResult.Reason.UNKNOWN);
        } else if (storage.wasAcceptedAdultUser()) {
            consumer.accept(false, MRGSCOPPAShowResult.Reason.USER_OVERAGED);
        } else if (storage.hasSavedPendingEmails()) {
            consumer.accept(true, MRGSCOPPAShowResult.Reason.UNKNOWN);
        } else {
            AgreementCenter gdpr = AgreementCenter.getInstance();
            if (storage.hasAtLeastOneAcceptedEmail()) {
                if (gdpr.hasNewAgreementVersion()) {
                    consumer.accept(true, MRGSCOPPAShowResult.Reason.UNKNOWN);
                } else {
                    consumer.accept(false, MRGSCOPPAShowResult.Reason.NO_AGREEMENT_UPDATES);
                }
            } else {
                if (gdpr.isAgreementAcceptedAtLeastOnce()) {
                    consumer.accept(false, MRGSCOPPAShowResult.Reason.AGREEMENT_ACCEPTED);
                } else {
                    // The consumer runs whenever CountryFetcher delivers, which can be after this
                    // method has returned.
                    isUnderUk(new Consumer<Boolean>() {
                        @Override
                        public void accept(Boolean ukUser) {
                            consumer.accept(ukUser, ukUser ? MRGSCOPPAShowResult.Reason.UNKNOWN : MRGSCOPPAShowResult.Reason.OUTSIDE_SCOPE_COPPA);
                        }
                    });
                }
            }
        }
    }

    /**
     * Builds a fresh set from countryCodes on each call and tests for exact membership.
     */
    private boolean isUK(String code) {
        Log.d(TAG, "isUK: " + code);
        TreeSet<String> set = new TreeSet<>(Arrays.asList(countryCodes));
        return set.contains(code);
    }

    @Override
    public void showCoppaFlowIfNeed(@NonNull final Activity activity) {
         // The overload without a callback notifies only the listener that was registered through
         // setOnShowResultListener.
         showCoppaFlowIfNeed(activity, null);
    }

    @Override
    public void showCoppaFlowIfNeed(@NonNull final Activity activity, final OnShowResultCallback callback) {
        // The registered listener goes first and the callback adapter second, and ResultHandler
        // notifies them in that order; if both are absent the list is empty and the outcome
        // reaches nobody.
        final List<OnShowResultListener> listeners = new ArrayList<>();
        if (listener != null) {
            listeners.add(listener);
        }
        if (callback != null) {
            listeners.add(new OnShowResultListenerAdapter(callback));
        }
        final ResultHandler resultHandler = new ResultHandler(listeners);
        // Checked after the handler exists so that the error still reaches the listeners, and
        // before initStorageOnce, which would throw when called on a null activity.
        if (activity == null) {
            Log.d("COPPA", "showCoppaFlowIfNeed, failed: activity cannot be null");
            ResultHandler.sendError(resultHandler, MRGSCOPPAException.activityNotFound());
            return;
        }
        // Storage is created even when the credential check below fails.
        initStorageOnce(activity.getApplicationContext());
        if (MRGSStringUtils.isEmpty(appId) || MRGSStringUtils.isEmpty(appSecret)) {
            Log.d("COPPA", "showCoppaFlowIfNeed, failed: appId and secret cannot be null or empty");
            ResultHandler.sendError(resultHandler, MRGSCOPPAException.appIdNotSet());
            return;
        }
        shouldShowCoppaInternal(new BiConsumer<Boolean, MRGSCOPPAShowResult.Reason>() {
            @Override
            public void accept(Boolean should, MRGSCOPPAShowResult.Reason reason) {
                // When the dialog is shown it gets the same resultHandler, so its outcome reaches
                // the same listeners as the early error and reason paths.
                if (should) {
                    CoppaOptions options = CoppaOptions.builder()
                            .setAppId(appId)
                            .setBirthdayFile(parameters.getBirthdayFile())
                            .setEmailFile(parameters.getEmailFile())
                            .setCheckFile(parameters.getCheckFile())
                            .setRestrictFile(parameters.getRestrictFile())
                            .setRestrictEnabled(parameters.isRestrictEnabled())
                            .build();
                    CoppaDialog.show(activity, options, resultHandler);
                } else {
                    // Routed through the handler rather than calling the listeners directly, so
                    // that delivery happens on the main looper like every other outcome.
                    ResultHandler.sendResult(resultHandler, reason);
                }
            }
        });
    }
}
