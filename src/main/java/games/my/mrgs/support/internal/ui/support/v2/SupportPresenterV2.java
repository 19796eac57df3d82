/*
 * Drives the support widget login and hands the resulting support page address to the view. auth()
 * takes one of two paths. If the config carries an auth code, it opens the page at once. Otherwise
 * it resolves a user id, a theme and merged credentials, fetches the OpenUDID asynchronously and
 * asks the repository to authenticate, with this presenter as the callback. onResponse and
 * onFailure then either build the category Uri for the view or log the error and close the view.
 * detach() clears the view and disposes any pending request. After construction, each use of the
 * view checks it for null first.
 */
package games.my.mrgs.support.internal.ui.support.v2;

import android.net.Uri;
import android.os.ResultReceiver;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSMetrics;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.functions.Provider;
import games.my.mrgs.support.MRGSMyGamesSupport;
import games.my.mrgs.support.MRGSMyGamesSupportWidgetConfig;
import games.my.mrgs.support.internal.api.Callback;
import games.my.mrgs.support.internal.api.Disposable;
import games.my.mrgs.support.internal.api.MyGamesSupportApi;
import games.my.mrgs.support.internal.api.Response;
import games.my.mrgs.support.internal.data.Auth;
import games.my.mrgs.support.internal.ui.support.Repository;
import games.my.mrgs.support.internal.utils.ThemeUtils;
import games.my.mrgs.utils.MRGSStringUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SupportPresenterV2 implements SupportContractV2.Presenter, Callback<Auth> {

    private static final String TAG = SupportPresenterV2.class.getSimpleName();

    @NonNull
    private final Provider<List<MRGSMap>> credentialsProvider;

    @NonNull
    private final MRGSMyGamesSupportWidgetConfig config;

    @NonNull
    private final Repository repository;

    @Nullable
    private SupportContractV2.View view;

    @Nullable
    private Disposable disposable;

    @NonNull
    private final MRGSDevice device;

    private SupportPresenterV2(@NonNull SupportContractV2.View view, @NonNull Repository repository, @NonNull MRGSMyGamesSupportWidgetConfig config,
                               @NonNull MRGSDevice device, @NonNull Provider<List<MRGSMap>> credentialsProvider, @NonNull ResultReceiver resultReceiver) {
        this.view = view;
        this.repository = repository;
        this.config = config;
        this.device = device;
        this.credentialsProvider = credentialsProvider;

        // The view gets this presenter and the result receiver during construction, before any
        // auth() call can run.
        view.setPresenter(this);
        this.view.setResultReceiver(resultReceiver);
    }

    /**
     * Logs the message and, only if a view is still attached, shows the error and closes the view;
     * after detach() only the log remains.
     */
    private void finishWithLog(@NonNull String message) {
        MRGSLog.error(TAG + " " + message);

        if (this.view != null) {
            this.view.onError(message);
            this.view.finish();
        }
    }

    @NonNull
    private List<MRGSMap> getSocialCredentials() {
        // Starts from the provider's credentials and adds each non-null configured credential; the
        // HashSet drops duplicates by MRGSMap equality, and the list's order is unspecified.
        Set<MRGSMap> socialCredentialsList = new HashSet<>(this.credentialsProvider.get());
        for (MRGSMyGamesSupport.Credential credential : config.getCredentials()) {
            if (credential != null) {
                socialCredentialsList.add(credential.toMRGSMap());
            }
        }

        return new ArrayList<>(socialCredentialsList);
    }

    @NonNull
    private MRGSMyGamesSupport.WidgetTheme getWidgetTheme() {
        MRGSMyGamesSupport.WidgetTheme theme = config.getTheme();
        // An explicit theme is passed on unchanged; only SYSTEM is replaced by what ThemeUtils
        // reports for the OS, using the application context.
        if (theme != MRGSMyGamesSupport.WidgetTheme.SYSTEM) {
            return theme;
        }

        return ThemeUtils.getCurrentOsTheme(MRGService.getAppContext());
    }

    @NonNull
    public static SupportContractV2.Presenter newInstance(@NonNull SupportContractV2.View view, @NonNull Repository repository, @NonNull MRGSMyGamesSupportWidgetConfig config,
                                        @NonNull MRGSDevice device, @NonNull Provider<List<MRGSMap>> credentialsProvider, @NonNull ResultReceiver resultReceiver) {
        return new SupportPresenterV2(view, repository, config, device, credentialsProvider, resultReceiver);
    }

    /**
     * Builds the category Uri from the login code, the configured page path and the device system
     * name and version, then gives its string form to the view.
     */
    private void onAuth(@NonNull String login) {
        String systemName = this.device.getSystemName();
        String systemVersion = this.device.getSystemVersion();
        Uri siteCategory = MyGamesSupportApi.category(login, config.getPage().getPath(), systemName, systemVersion);
        if (this.view != null) {
            this.view.onLogin(siteCategory.toString());
        }
    }

    @Override
    public void auth() {
        MRGSLog.function();
        // A non-empty configured auth code skips the repository request entirely.
        if (MRGSStringUtils.isNotEmpty(config.getAuthCode())) {
            onAuth(config.getAuthCode());
            return;
        }

        final String gameId = MRGSApplication.getInstance().getAppId();

        MRGSMyGamesSupport instance = MRGSMyGamesSupport.getInstance();
        // A custom user id set on the support instance takes precedence over the current MRGS user
        // id.
        final String userId = MRGSStringUtils.isNotEmpty(instance.getCustomUserId())
                ? instance.getCustomUserId()
                : MRGSUsers.getInstance().getCurrentUserId();
        if (MRGSStringUtils.isEmpty(userId)) {
            // A missing user id is recorded as a metric and closes the widget with an error; no
            // request is made.
            MRGSMetrics.addMetric(-18, 0, 0, 2);
            String error;
            error = "userId cannot be null or empty";
            finishWithLog(error);
            return;
        }

        // Theme and credentials are resolved before the asynchronous UDID lookup, so the callback
        // captures only final values.
        final MRGSMyGamesSupport.WidgetTheme widgetTheme = getWidgetTheme();
        final List<MRGSMap> socialCredentialsList = getSocialCredentials();

        MRGSDevice.getInstance().getOpenUDID(openUDID -> {
            // No request is started once detach() has cleared the view.
            if (view == null) {
                return;
            }
            // The Disposable is kept so detach() can cancel the request; its result arrives in
            // onResponse or onFailure.
            disposable = repository.auth(gameId, userId, openUDID,
                    widgetTheme, socialCredentialsList, SupportPresenterV2.this);
        });
    }

    @Override
    public void detach() {
        // Once the view is cleared, late callbacks reach finishWithLog and onAuth, which both skip
        // the view when it is null.
        this.view = null;

        if (disposable != null) {
            disposable.dispose();
            disposable = null;
        }
    }

    @NonNull
    @Override
    public MRGSMyGamesSupportWidgetConfig getWidgetConfig() {
        return config;
    }

    @Override
    public void onFailure(@NonNull Throwable t) {
        String message = t.getMessage();
        // A Throwable without a message is reported as "unknown".
        finishWithLog(message != null ? message : "unknown");
    }

    @Override
    public void onResponse(@NonNull Response<Auth> response) {
        Auth auth = response.getData();
        // A missing Auth or an empty code closes the widget with an error; only a non-empty code
        // reaches onAuth.
        if (auth == null) {
            finishWithLog("Login is null");
            return;
        }

        if (MRGSStringUtils.isEmpty(auth.code)) {
            finishWithLog("Login code is empty");
            return;
        }

        onAuth(auth.code);
    }
}
