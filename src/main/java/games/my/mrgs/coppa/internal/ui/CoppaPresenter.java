/*
 * Drives the COPPA consent dialog: it picks the starting page, reacts to the age answer, sends and
 * re-sends a consent email to a parent, and asks the server whether any stored email token has
 * been approved. Navigation goes through PageRouter, which calls back onPageChanged with the page
 * the view should render, and intercepted URLs are handed to the router as well. Final outcomes
 * reach the ResultReceiver through ResultHandler as a reason or an error, and then the dialog
 * closes. onDetach clears the view, so most paths and the asynchronous network callbacks check it
 * for null first. The email list in CoppaStorage is shared state that sending, checking, accepting
 * and the adult path all read or rewrite.
 */
package games.my.mrgs.coppa.internal.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSError;
import games.my.mrgs.coppa.MRGSCOPPA;
import games.my.mrgs.coppa.MRGSCOPPAException;
import games.my.mrgs.coppa.MRGSCOPPAShowResult;
import games.my.mrgs.coppa.internal.CoppaIml;
import games.my.mrgs.coppa.internal.CoppaStorage;
import games.my.mrgs.coppa.internal.Email;
import games.my.mrgs.coppa.internal.OnResponseCallback;
import games.my.mrgs.coppa.internal.ResultHandler;
import games.my.mrgs.coppa.internal.data.MRGSCheckEmailResult;
import games.my.mrgs.coppa.internal.data.MRGSEmailToken;
import games.my.mrgs.coppa.internal.data.MRGSSendEmailResult;
import games.my.mrgs.coppa.internal.ui.pages.PageRouter;
import games.my.mrgs.coppa.internal.ui.pages.WebPage;
import games.my.mrgs.gdpr.MRGSGDPR;
import games.my.mrgs.utils.MRGSCollections;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.optional.Function;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

class CoppaPresenter implements Contract.Presenter, PageRouter.OnRoteListener {

    private final CoppaOptions coppaOptions;
    @NonNull
    private final CoppaStorage storage;
    private final ResultReceiver resultReceiver;
    private Contract.View view;

    @NonNull
    private final PageRouter pageRouter;

    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Five minutes in seconds (300), compared in sendEmailAgain against differences of
     * MRGS.timeUnix() values.
     */
    private static final long RESEND_EMAIL_COOLDOWN = TimeUnit.MINUTES.toSeconds(5);

    /**
     * Stays zero until a send succeeds in this presenter, so after loadContent restores a stored
     * email the first resend gives 0 + 300 - now, which is negative, and is not throttled.
     */
    private long lastSentEmailTimestamp = 0L;

    @Nullable
    private Email currentActiveEmail = null;

    private static final String TAG = "MRGSCoppaPresenter";

    private static final String EMAIL_REGEX = "^\\S+@\\S+\\.\\S+";

    CoppaPresenter(@NonNull Contract.View view, @NonNull CoppaOptions coppaOptions, @NonNull CoppaStorage storage, ResultReceiver resultReceiver) {
        this.view = view;
        this.coppaOptions = coppaOptions;
        this.storage = storage;
        this.resultReceiver = resultReceiver;
        this.pageRouter = new PageRouter(coppaOptions, this);
    }

    /**
     * Pending emails are dropped once consent is settled, the acceptance is recorded and pushed to
     * GDPR under the configured app id, and AGREEMENT_ACCEPTED is reported; the caller closes the
     * view.
     */
    private void acceptAgreement(@NonNull Context context) {
        storage.clearEmails();
        storage.trackAcceptedEmail();
        MRGSGDPR.getInstance().setUserHasAcceptedAgreement(context, false, true, coppaOptions.getAppId());
        ResultHandler.sendResult(resultReceiver, MRGSCOPPAShowResult.Reason.AGREEMENT_ACCEPTED);
    }

    /**
     * The close is posted to the main looper, and view is checked again when the runnable runs
     * because onDetach may clear it in between.
     */
    private void closeDialog() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (view != null) {
                    view.closeDialog();
                }
            }
        });
    }

    /**
     * Returns the stored email with the greatest timestamp, or null when storage is empty; with
     * the strict comparison, timestamps 10, 30, 30 yield the first 30.
     */
    private Email findLastUsedEmail() {
        Email last = null;
        for (Email email : storage.readEmails()) {
            if (last == null || email.getTimestamp() > last.getTimestamp()) {
                last = email;
            }
        }
        return last;
    }

    /**
     * True if any token is proceeded; an empty list gives false.
     */
    private boolean hasProceedEmail(@NonNull List<MRGSEmailToken> tokens) {
        for (MRGSEmailToken token : tokens) {
            if (token.isProceeded()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adult path: pending emails are dropped, the adult answer is recorded, USER_OVERAGED is
     * reported, and the view closes directly instead of through the posted closeDialog.
     */
    private void openGdpr() {
        if (view != null) {
            storage.clearEmails();
            storage.trackAcceptedAdultUser();
            ResultHandler.sendResult(resultReceiver, MRGSCOPPAShowResult.Reason.USER_OVERAGED);
            view.closeDialog();
        }
    }

    /**
     * On success the active email is replaced and appended to storage before the caller's callback
     * runs, so each successful send, including a resend of the same address, adds one stored
     * entry.
     */
    private void sendEmail(@NonNull String email, @NonNull final OnResponseCallback<MRGSSendEmailResult> callback) {
        ((CoppaIml)MRGSCOPPA.getInstance()).sendEmail(email, new OnResponseCallback<MRGSSendEmailResult>() {
            @Override
            public void onFailure(@NonNull MRGSError e) {
                // propagate to listener
                callback.onFailure(e);
            }

            @Override
            public void onSuccess(MRGSSendEmailResult result) {
                // Built from the address and token the server returned, not from the string passed
                // in.
                currentActiveEmail = Email.create(result.getEmail(), result.getToken());
                // fetch stored email ...
                List<Email> emails = storage.readEmails();
                // ... add recently sent email to storage ...
                emails.add(currentActiveEmail);
                // ... and save an email list after all
                storage.writeEmails(emails);
                // propagate to listener
                callback.onSuccess(result);
            }
        });

    }

    private void showAllEmailsExpiredAlert() {
        if (view != null) {
            view.showError("Timeout", "The approval timeout has expired, you need to re-enter email.");
        }
    }

    private void showEmailCheckErrorAlert() {
        if (view != null) {
            view.showError("Error", "Failed to check parent/guardian consent. Try again later.");
        }
    }

    private void showEmailSendErrorAlert() {
        if (view != null) {
            view.showError("Error", "Failed to send email. Try again later.");
        }
    }

    private void showInvalidEmailAlert() {
        if (view != null) {
            view.showError("Error", "Invalid email format.");
        }
    }

    /**
     * remainTimestamp is in seconds; 299 gives 4 minutes, 119 gives 1 minute, and 59 gives the
     * "less than a minute" text.
     */
    private void showResendCoolDownEmailExceededAlert(long remainTimestamp) {
        long minutes = (remainTimestamp / 60) % 60;
        String minutesMessage;
        if (minutes > 1) {
            minutesMessage = "Request limit exceeded. The next request can be made in " + minutes + " minutes";
        } else if (minutes == 1) {
            minutesMessage = "Request limit exceeded. The next request can be made in " + " 1 minute";
        } else {
            minutesMessage = "Request limit exceeded. The next request can be made in " + " less than a minute";
        }
        if (view != null) {
            view.showError("Error", minutesMessage);
        }
    }

    /**
     * Each invalid token removes the first stored email with an equal token; valid tokens and
     * tokens with no stored match change nothing. Stored [A, B] with A invalid and B valid leaves
     * [B], which is persisted and returned.
     */
    @NonNull
    private List<Email> updateStoredEmails(@NonNull final List<MRGSEmailToken> tokens) {
        List<Email> unavailableEmails = new ArrayList<>();
        List<Email> emails = storage.readEmails();
        for (MRGSEmailToken resultToken : tokens) {
            if (!resultToken.isValid()) {
                for (Email email : emails) {
                    if (email.getToken().equals(resultToken.getToken())) {
                        unavailableEmails.add(email);
                        break;
                    }
                }
            }
        }
        // remove emails with invalid tokens ...
        emails.removeAll(unavailableEmails);
        // ... and save filtered emails
        storage.writeEmails(emails);

        return emails;
    }

    /**
     * A stored email leads to the check-result page for the newest one, otherwise to the birthday
     * page; the loader stays up until onPageChanged hides it.
     */
    @Override
    public void loadContent() {
        if (view != null) {
            view.showLoader("Loading...");

            // choose a page
            currentActiveEmail = findLastUsedEmail();
            if (currentActiveEmail != null) {
                pageRouter.shouCheckResult(currentActiveEmail.getEmail());
            } else {
                pageRouter.showBirthday();
            }
        }
    }

    /**
     * Router history is unwound first; only at the first page is a userClosed error reported and
     * the dialog closed.
     */
    @Override
    public void onBackPressed() {
        if (pageRouter.canGoBack()) {
            pageRouter.goBack();
        } else {
            ResultHandler.sendError(resultReceiver, MRGSCOPPAException.userClosed());
            closeDialog();
        }
    }

    /**
     * A checked box takes the adult path; an unchecked one opens the restrict page when
     * restriction is enabled, otherwise the email page.
     */
    @Override
    public void onBirthdayChanged(boolean isChecked) {
        if (view == null) {
            return;
        }

        if (coppaOptions.isRestrictEnabled() && !isChecked) {
            pageRouter.showRestrict();
        } else if (isChecked) {
            openGdpr();
        } else {
            pageRouter.showEmail();
        }
    }

    @Override
    public void onCheckResult() {
        if (view == null) {
            return;
        }

        view.showLoader("Checking...");

        // The list holds tokens, not addresses, and covers every stored email at once.
        final List<String> emails = MRGSCollections.map(storage.readEmails(), new Function<Email, String>() {
            @Override
            public String apply(Email email) {
                return email.getToken();
            }
        });
        ((CoppaIml) MRGSCOPPA.getInstance()).checkEmails(emails, new OnResponseCallback<MRGSCheckEmailResult>() {
            @Override
            public void onFailure(@NonNull MRGSError e) {
                if (view != null) {
                    view.hideLoader();
                    showEmailCheckErrorAlert();
                }
            }

            @Override
            public void onSuccess(MRGSCheckEmailResult result) {
                if (view == null) {
                    return;
                }

                Context context = view.getContext();
                if (context == null) {
                    return;
                }

                List<MRGSEmailToken> resultTokens = result.getTokens();

                // One approved token is enough to accept the agreement, even if others are
                // invalid.
                if (hasProceedEmail(resultTokens)) {
                    acceptAgreement(context);
                    view.closeDialog();
                } else {
                    // With no approval, only invalid tokens are pruned; if nothing is left the
                    // user goes back to the email page with an expiry alert, otherwise the
                    // check-result page stays.
                    List<Email> updatedEmails = updateStoredEmails(resultTokens);
                    if (updatedEmails.isEmpty()) {
                        currentActiveEmail = null;
                        pageRouter.showEmail();
                        showAllEmailsExpiredAlert();
                    }
                    view.hideLoader();
                }
            }
        });
    }

    @Override
    public void onDetach() {
        view = null;
    }

    /**
     * Null or empty input is ignored without a message; the address is trimmed before validation.
     */
    @Override
    public void onHandleEmail(String email) {
        if (view != null && !MRGSStringUtils.isEmpty(email)) {
            view.hideKeyboard();

            email = email.trim();
            if (!Pattern.compile(EMAIL_REGEX).matcher(email).matches()) {
                showInvalidEmailAlert();
                return;
            }

            view.showLoader("Sending...");
            sendEmail(email, new OnResponseCallback<MRGSSendEmailResult>() {
                @Override
                public void onFailure(@NonNull MRGSError e) {
                    if (view != null) {
                        view.hideLoader();
                        showEmailSendErrorAlert();
                    }
                }

                @Override
                public void onSuccess(MRGSSendEmailResult result) {
                    // Stamped even if the view has detached, so the cooldown still applies to a
                    // later resend.
                    lastSentEmailTimestamp = MRGS.timeUnix();
                    if (view != null) {
                        view.hideLoader();
                        // Shows the check-result page for the address the server returned.
                        pageRouter.shouCheckResult(result.getEmail());
                    }
                }
            });
        }
    }

    @Override
    public void onPageChanged(@NonNull WebPage page) {
        if (view == null) {
            return;
        }
        Context context = view.getContext();
        if (context == null) {
            return;
        }

        // Building page content may throw; any Throwable is reported as unknownError and the
        // dialog closes.
        try {
            view.hideLoader();
            view.showPage(page.getContent(context));
        } catch (Throwable e) {
            Log.e(TAG, "Could not get a content page", e);
            ResultHandler.sendError(resultReceiver, MRGSCOPPAException.unknownError());
            closeDialog();
        }
    }

    @Override
    public void onReceivedError(@NonNull IOException e) {
        Log.e(TAG, "WebView has exception, so we close dialog", e);
        ResultHandler.sendError(resultReceiver, MRGSCOPPAException.unknownError());
        closeDialog();
    }

    @Override
    public void onShouldOverrideUrlLoading(String url) {
        pageRouter.processUrl(url);
    }


    @Override
    public void sendEmailAgain() {
        if (view == null || currentActiveEmail == null) {
            return;
        }

        // Seconds left in the cooldown: with the last send at 1000 and now 1100, 1000 + 300 - 1100
        // = 200, which is positive, so the alert says 3 minutes; at 1300 it is 0 and the resend
        // proceeds.
        long timestamp = lastSentEmailTimestamp + RESEND_EMAIL_COOLDOWN - MRGS.timeUnix();
        if (timestamp > 0) {
            showResendCoolDownEmailExceededAlert(timestamp);
            return;
        }

        view.showLoader("Sending...");
        final String sendingEmail = currentActiveEmail.getEmail();
        // A resend goes through sendEmail, so it replaces currentActiveEmail and adds another
        // stored entry, but the page does not change.
        sendEmail(sendingEmail, new OnResponseCallback<MRGSSendEmailResult>() {
            @Override
            public void onFailure(@NonNull MRGSError e) {
                if (view != null) {
                    view.hideLoader();
                    showEmailSendErrorAlert();
                }
            }

            @Override
            public void onSuccess(MRGSSendEmailResult result) {
                lastSentEmailTimestamp = MRGS.timeUnix();
                if (view != null) {
                    view.hideLoader();
                }
            }
        });
    }
}
