/*
 * Drives the COPPA page flow. It builds one instance of each page class, using the configured
 * files with bundled assets as fallbacks, tracks which page is shown, and reports each switch to
 * the listener. URLs from the web view go through processUrl to the current page, which calls back
 * into the onProcess overload for its own class. Web URLs are ignored there; any other URL either
 * switches pages or becomes a listener event such as the age result or an entered email. One of
 * the show methods must run first, because until a page is current, URLs and goBack do nothing.
 */
package games.my.mrgs.coppa.internal.ui.pages;

import android.net.UrlQuerySanitizer;
import android.util.Log;
import android.util.Patterns;

import androidx.annotation.NonNull;

import games.my.mrgs.coppa.internal.ui.CoppaOptions;
import games.my.mrgs.utils.MRGSStringUtils;

import java.util.HashMap;
import java.util.Map;

public final class PageRouter implements UrlProcessor {

    private final CoppaOptions coppaOptions;
    private final OnRoteListener listener;
    /**
     * Keyed by page class so that getPreviousPage results can be looked up directly; it is filled
     * once in the constructor.
     */
    private final Map<Class<?>, WebPage> pages = new HashMap<>();
    /**
     * Null until the first successful changePage, which is the only place that assigns it.
     */
    private WebPage currentPage;

    public PageRouter(@NonNull CoppaOptions coppaOptions, @NonNull OnRoteListener listener) {
        this.coppaOptions = coppaOptions;
        this.listener = listener;
        prepareRoutes();
    }

    /**
     * A null page, as returned by a lookup with no entry, is ignored, so neither the current page
     * nor the listener changes.
     */
    private void changePage(WebPage page) {
        if (page != null) {
            currentPage = page;
            listener.onPageChanged(page);
        }
    }

    private boolean handleRealUrl(String url) {
        // True for strings matching the platform's web URL pattern; each onProcess then returns
        // without acting on them.
        if (Patterns.WEB_URL.matcher(url).matches()) {
            return true;
        }

        return false;
    }

    /**
     * The second argument of each page is the bundled asset that is read when the configured file
     * can't be read or is empty.
     */
    private void prepareRoutes() {
        pages.put(BirthdayPage.class, new BirthdayPage(coppaOptions.getBirthdayFile(), "coppa/mrgscoppa_birthday.html"));
        pages.put(EmailPage.class, new EmailPage(coppaOptions.getEmailFile(), "coppa/mrgscoppa_email.html"));
        pages.put(CheckResultPage.class, new CheckResultPage(coppaOptions.getCheckFile(), "coppa/mrgscoppa_check.html"));
        pages.put(RestrictPage.class, new RestrictPage(coppaOptions.getRestrictFile(), "coppa/mrgscoppa_restrict.html"));
    }

    public boolean canGoBack() {
        return currentPage != null && currentPage.hasPreviousPage();
    }

    /**
     * Goes to the page class named by getPreviousPage. For a page with none, looking up null finds
     * no entry, and changePage ignores the result.
     */
    public void goBack() {
        if (currentPage != null) {
            changePage(pages.get(currentPage.getPreviousPage()));
        }
    }

    @Override
    public void onProcess(@NonNull BirthdayPage page, String url) {
        if (handleRealUrl(url)) {
            return;
        }

        if (MRGSStringUtils.isNotEmpty(url)) {
            // Any other non-empty URL counts as an age answer: a URL containing overAged anywhere
            // gives true, and anything else gives false.
            boolean overAged = url.contains("overAged");
            listener.onBirthdayChanged(overAged);
        }
    }

    /**
     * Double dispatch: the page's own process method chooses the onProcess overload for its class.
     */
    public void processUrl(String url) {
        if (currentPage != null) {
            currentPage.process(this, url);
        }
    }

    /**
     * The email is stored before changePage notifies the listener, so it is already in place for
     * any getContent call made from onPageChanged.
     */
    public void shouCheckResult(@NonNull String email) {
        CheckResultPage checkResultPage = (CheckResultPage) pages.get(CheckResultPage.class);
        checkResultPage.setEmail(email);
        Log.d("MRGSCOPPA.Navigation", "show page: check result");

        changePage(checkResultPage);
    }

    public void showBirthday() {
        WebPage birthdayPage = pages.get(BirthdayPage.class);
        Log.d("MRGSCOPPA.Navigation", "show page: birthday");

        changePage(birthdayPage);
    }

    public void showEmail() {
        WebPage emailPage = pages.get(EmailPage.class);
        Log.d("MRGSCOPPA.Navigation", "show page: email");

        changePage(emailPage);
    }

    public void showRestrict() {
        WebPage restrictPage = pages.get(RestrictPage.class);
        Log.d("MRGSCOPPA.Navigation", "show page: restrict result");

        changePage(restrictPage);
    }

    @Override
    public void onProcess(@NonNull EmailPage page, String url) {
        if (handleRealUrl(url)) {
            return;
        }

        if (MRGSStringUtils.isNotEmpty(url)) {
            UrlQuerySanitizer sanitizer = new UrlQuerySanitizer();
            sanitizer.setAllowUnregisteredParamaters(true);
            sanitizer.parseUrl(url);

            // A URL with a parentEmail query parameter is treated as the form submit, and its
            // value goes to the listener. Any other non-web URL, such as the rewritten back link,
            // returns to the birthday page.
            if (sanitizer.hasParameter("parentEmail")) {
                String email = sanitizer.getValue("parentEmail");

                listener.onHandleEmail(email);
            } else {
                WebPage birthdayPage = pages.get(page.getPreviousPage());
                Log.d("MRGSCOPPA.Navigation", "show page: birthday");

                changePage(birthdayPage);
            }
        }
    }

    @Override
    public void onProcess(@NonNull CheckResultPage page, String url) {
        if (handleRealUrl(url)) {
            return;
        }

        if (MRGSStringUtils.isNotEmpty(url)) {
            // Checked in this order by substring, so a URL containing both changeEmail and
            // sendEmailAgain opens the email page. A URL with none of the three words does
            // nothing.
            if (url.contains("changeEmail")) {
                changePage(pages.get(EmailPage.class));
            } else if (url.contains("sendEmailAgain")) {
                listener.sendEmailAgain();
            } else if (url.contains("checkConfirm")) {
                listener.onCheckResult();
            }
        }
    }

    @Override
    public void onProcess(@NonNull RestrictPage page, String url) {
        // Unlike the other pages, this one has no empty-URL check, so an empty URL also restarts
        // the birthday form.
        if (handleRealUrl(url)) {
            return;
        }

        // Repeat birthday form if there is no predefined URLs at this page
        changePage(pages.get(BirthdayPage.class));
    }

    // Events

    public interface OnRoteListener {

        void onBirthdayChanged(boolean overAged);

        void onHandleEmail(String email);

        void sendEmailAgain();

        void onCheckResult();

        /**
         * Called only after an actual switch, with the page already set as current.
         */
        void onPageChanged(@NonNull WebPage page);
    }
}
