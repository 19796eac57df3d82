/*
 * The three shorter show overloads fill in a default config or a null callback and pass to the
 * full show. The full show starts SupportActivityV2 with a ResultReceiver, which turns the
 * activity's result into at most one callback. requestAccountDeletion,
 * cancelAccountDeletionRequest and checkTickets all go through send. send resolves the user with
 * userId, adds it to the request body, posts it with MyGamesSupportApi and turns the Callback into
 * a BiConsumer of either data or an error. The two volatile fields are set from the public API and
 * read when requests start and when the module's foreground hook calls notifyUnreadTickets.
 */
package games.my.mrgs.support.internal;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.support.MRGSMyGamesSupport;
import games.my.mrgs.support.MRGSMyGamesSupportLocalization;
import games.my.mrgs.support.MRGSMyGamesSupportNotificationListener;
import games.my.mrgs.support.MRGSMyGamesSupportTicket;
import games.my.mrgs.support.MRGSMyGamesSupportWidgetConfig;
import games.my.mrgs.support.internal.api.Callback;
import games.my.mrgs.support.internal.api.MyGamesSupportApi;
import games.my.mrgs.support.internal.api.Response;
import games.my.mrgs.support.internal.ui.support.v2.SupportActivityV2;
import games.my.mrgs.support.internal.utils.ActivityUtils;
import games.my.mrgs.support.internal.utils.LocalizationUtils;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.BiConsumer;
import games.my.mrgs.utils.optional.Consumer;
import games.my.mrgs.utils.optional.Function;

import org.json.JSONObject;

/**
 * Opens the widget in SupportActivityV2 and asks the support server about the user's tickets.
 * Every callback runs on the main thread.
 */
public final class MyGamesSupportWrapper extends MRGSMyGamesSupport {

    /**
     * volatile, because the setter may run on any thread while userId reads the field when a
     * request starts.
     */
    @Nullable
    private volatile String customUserId;

    /**
     * volatile for the same reason; notifyUnreadTickets reads it once before the request and again
     * when the answer arrives.
     */
    @Nullable
    private volatile MRGSMyGamesSupportNotificationListener supportNotificationListener;

    public MyGamesSupportWrapper() {
    }

    @Override
    public void show(@NonNull Activity activity) {
        show(activity, MRGSMyGamesSupportWidgetConfig.newInstance(), null);
    }

    @Override
    public void show(@NonNull Activity activity, Consumer<MRGSError> callback) {
        show(activity, MRGSMyGamesSupportWidgetConfig.newInstance(), callback);
    }

    @Override
    public void show(@NonNull Activity activity, MRGSMyGamesSupportWidgetConfig config) {
        show(activity, config, null);
    }

    /**
     * The callback is called once, when the widget closes: with null, or with the error that closed
     * it (which the widget follows with a close of its own).
     */
    @Override
    public void show(@NonNull final Activity activity, final MRGSMyGamesSupportWidgetConfig config, final Consumer<MRGSError> callback) {
        MRGSLog.function();
        // A main-looper Handler makes onReceiveResult run on the main thread, where the dialog can
        // be built and isClosed needs no locking.
        SupportActivityV2.start(activity, config, new ResultReceiver(new Handler(Looper.getMainLooper())) {
            // Only the first result counts. The class doc says an error is followed by a close,
            // and that close must not call the callback a second time.
            private boolean isClosed = false;

            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                if (isClosed) {
                    return;
                }
                isClosed = true;
                MRGSError error = null;
                // Only RESULT_CANCELED counts as a failure. Any other code, such as RESULT_OK,
                // leaves error null, and the callback receives null.
                if (resultCode == Activity.RESULT_CANCELED) {
                    // getString returns null when the "ERROR_MESSAGE" extra is absent, so the
                    // error may carry no message.
                    error = new MRGSError(UNKNOWN_ERROR, resultData.getString("ERROR_MESSAGE"));
                    // Skips the dialog when the activity is finishing or destroyed, because an
                    // AlertDialog needs a live window. The callback still receives the error.
                    if (config.isShowErrorDialog() && !ActivityUtils.isDestroyedOrFinished(activity)) {
                        showErrorDialog(activity, config.getLocalization());
                    }
                }
                if (callback != null) {
                    callback.accept(error);
                }
            }
        });
    }

    /**
     * Each text is the localization's text, or the bundled fallback when that text is missing. A
     * null button listener makes the button simply dismiss the dialog.
     */
    private static void showErrorDialog(@NonNull Activity activity, @Nullable MRGSMyGamesSupportLocalization localization) {
        new AlertDialog.Builder(activity)
                .setTitle(LocalizationUtils.getErrorDialogTitle(activity, localization))
                .setMessage(LocalizationUtils.getErrorDialogMessage(activity, localization))
                .setPositiveButton(LocalizationUtils.getErrorDialogButton(activity, localization), null)
                .show();
    }

    @Nullable
    @Override
    public String getCustomUserId() {
        return customUserId;
    }

    @Override
    public void setCustomUserId(@Nullable String customUserId) {
        this.customUserId = customUserId;
    }

    @Override
    public void setSupportNotificationListener(@Nullable MRGSMyGamesSupportNotificationListener supportNotificationListener) {
        this.supportNotificationListener = supportNotificationListener;
    }

    /**
     * Asks for the unread tickets and tells the listener of them, if one is set.
     */
    void notifyUnreadTickets() {
        // With no listener or no user, no request is sent, so the server is never asked and
        // ERROR_USER_NOT_SET never arises.
        if (supportNotificationListener != null && MRGSStringUtils.isNotEmpty(userId())) {
            checkTickets((count, error) -> {
                // Reads the listener again, because it may have been cleared or replaced while the
                // request ran. The error is ignored, and a count of null or 0 reports nothing.
                MRGSMyGamesSupportNotificationListener listener = supportNotificationListener;
                if (listener != null && count != null && count > 0) {
                    listener.onReceiveUnreadTickets(count);
                }
            });
        }
    }

    @Override
    public void requestAccountDeletion(@NonNull BiConsumer<MRGSMyGamesSupportTicket, MRGSError> callback) {
        // optLong gives 0 when "ticketId" is missing. If the answer has no "response" object, the
        // parser is skipped, and the callback receives a null ticket with a null error.
        send("support/account/delete", new MRGSMap(),
                response -> new MRGSMyGamesSupportTicket(response.optLong("ticketId")), callback);
    }

    @Override
    public void cancelAccountDeletionRequest(long ticketId, @NonNull Consumer<MRGSError> callback) {
        // The ticket id goes in the body. The parsed result is dropped, so the callback receives
        // only the error, which is null on success.
        send("support/account/cancel", new MRGSMap("ticketId", ticketId),
                response -> null, (ignored, error) -> callback.accept(error));
    }

    @Override
    public void checkTickets(@NonNull BiConsumer<Integer, MRGSError> callback) {
        // optInt gives 0 when "unread" is absent, which notifyUnreadTickets treats as nothing to
        // report.
        send("support/tickets", new MRGSMap(), response -> response.optInt("unread"), callback);
    }

    /**
     * The user is the custom user id, else the current MRGS user, as for the widget.
     */
    @Nullable
    private String userId() {
        // Reads the volatile field once, so the check and the returned value see the same string.
        String custom = customUserId;
        // An empty custom id falls back as well. For example, after setCustomUserId(""), the
        // current MRGS user is used.
        return MRGSStringUtils.isNotEmpty(custom) ? custom : MRGSUsers.getInstance().getCurrentUserId();
    }

    private <T> void send(@NonNull String endpoint, @NonNull MRGSMap body, @NonNull Function<JSONObject, T> parser,
                          @NonNull BiConsumer<T, MRGSError> callback) {
        String userId = userId();
        // The error is posted to the UI thread rather than delivered directly, so every outcome
        // reaches the callback on the same thread as a network answer.
        if (MRGSStringUtils.isEmpty(userId)) {
            MRGSThreadUtil.runOnUiThread(() -> callback.accept(null, new MRGSError(ERROR_USER_NOT_SET, "userId cannot be null or empty")));
            return;
        }
        // This changes the caller's map. Each public method passes a new MRGSMap, so no userId is
        // left over between calls.
        body.put("userId", userId);
        // The null check keeps the parser from ever receiving null. A missing "response" object
        // therefore becomes null data.
        MyGamesSupportApi.post(endpoint, body, response -> response != null ? parser.apply(response) : null, new Callback<T>() {
            @Override
            public void onResponse(@NonNull Response<T> response) {
                // A success can still carry null data, so callers must handle data and error both
                // being null.
                callback.accept(response.getData(), null);
            }

            @Override
            public void onFailure(@NonNull Throwable t) {
                // Keeps the server's or MyGamesSupportApi's error code when there is one; any
                // other Throwable becomes UNKNOWN_ERROR.
                int code = t instanceof MyGamesSupportApi.ApiError ? ((MyGamesSupportApi.ApiError) t).code : UNKNOWN_ERROR;
                callback.accept(null, new MRGSError(code, t.getMessage()));
            }
        });
    }
}
