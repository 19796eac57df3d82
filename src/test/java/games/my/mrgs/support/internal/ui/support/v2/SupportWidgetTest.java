/*
 * Tests the second support widget. MRGSMyGamesSupport.show has the game activity start
 * SupportActivityV2, whose fragment authenticates through a support_auth request and loads the
 * widget page into its WebView. The results list gathers each error or null the widget reports to
 * the game. The tests cover closing via the page's close link, a missing user, a load error with
 * its dialog, how the config reaches the auth request and URL, storage permission for downloads
 * below API 29, the file chooser and the download receiver's lifetime. Asynchronous work is
 * awaited by idling the main looper in 20 ms steps.
 */
package games.my.mrgs.support.internal.ui.support.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Pair;
import android.view.View;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import backend.Backend;
import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.TestSdk;
import games.my.mrgs.metrics.MetricsCenter;
import games.my.mrgs.support.MRGSMyGamesSupport;
import games.my.mrgs.support.MRGSMyGamesSupportLocalization;
import games.my.mrgs.support.MRGSMyGamesSupportWidgetConfig;
import games.my.mrgs.support.MRGSMyGamesSupportWidgetPage;
import games.my.mrgs.support.R;

@RunWith(RobolectricTestRunner.class)
public class SupportWidgetTest {
    private Application app;
    /**
     * Each result the widget reports to the game, in order; null means it closed without an error.
     */
    private final List<MRGSError> results = new ArrayList<>();
    /**
     * Set by show, so every test calls show before touching the widget, the fragment or the
     * WebView.
     */
    private ActivityController<SupportActivityV2> widget;
    private WebView webView;

    @Before
    public void setUp() {
        // Each test starts with an empty backend, no custom id and user 42, which the auth
        // assertions expect as the access token.
        app = TestSdk.start();
        TestSdk.backend().clear();
        MRGSMyGamesSupport.getInstance().setCustomUserId(null);
        MRGSUsers.getInstance().setUserId("42");
    }

    /** Shows the widget from a game activity as the game does, and starts the activity it asks for. */
    private void show(MRGSMyGamesSupportWidgetConfig config) {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        MRGSMyGamesSupport.getInstance().show(game, config, results::add);
        // show does not open the widget itself but has the game activity start it, so the test
        // checks that intent and builds the widget activity from it.
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(SupportActivityV2.class.getName(), intent.getComponent().getClassName());
        widget = Robolectric.buildActivity(SupportActivityV2.class, intent).setup();
        webView = fragment().getView().findViewById(R.id.web_view);
    }

    private SupportFragmentV2 fragment() {
        // The fragment is found by its tag through the framework fragment manager and exists only
        // after the activity's setup.
        return (SupportFragmentV2) widget.get().getFragmentManager().findFragmentByTag(SupportFragmentV2.TAG);
    }

    private String awaitLoadedUrl() {
        // The page URL is known only once the auth answer arrives, so this polls up to 500 rounds
        // of 20 ms and may return null if nothing loads.
        for (int i = 0; i < 500 && shadowOf(webView).getLastLoadedUrl() == null; i++) {
            TestSdk.idle();
            sleep();
        }
        return shadowOf(webView).getLastLoadedUrl();
    }

    private static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * A config with a fixed auth code, which then shows up as the code parameter of the page URL.
     */
    private static MRGSMyGamesSupportWidgetConfig presetCode() {
        MRGSMyGamesSupportWidgetConfig config = MRGSMyGamesSupportWidgetConfig.newInstance();
        config.setAuthCode("preset-code");
        return config;
    }

    @Test
    public void showsTheWidgetOfTheCurrentUserAndClosesOnThePagesCloseLink() {
        show(MRGSMyGamesSupportWidgetConfig.newInstance());

        Backend.Request auth = TestSdk.request("support_auth");
        assertEquals("42", auth.field("accessToken"));
        assertEquals(TestSdk.APP_ID, auth.field("projectId"));
        Uri page = Uri.parse(awaitLoadedUrl());
        // With the query removed, the page is the backend's /support/ path; the query carries the
        // code and the page.
        assertEquals(TestSdk.backend().url() + "/support/", page.buildUpon().clearQuery().toString());
        assertFalse(page.getQueryParameter("code").isEmpty());
        assertEquals("/", page.getQueryParameter("page"));
        assertEquals(View.GONE, fragment().getView().findViewById(R.id.loader_view).getVisibility());

        // A finished page whose URL ends in #/close asks the widget to close; it then finishes and
        // reports a single null result.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, page + "#/close");
        TestSdk.idle();
        assertTrue(widget.get().isFinishing());
        assertEquals(1, results.size());
        assertNull(results.get(0));
    }

    @Test
    public void withoutAUserTheWidgetSendsAMetricReportsTheErrorAndFinishes() {
        MRGSUsers.getInstance().logoutCurrentUser();
        show(MRGSMyGamesSupportWidgetConfig.newInstance());
        // Lets the finish and the callback run, since show returns before the widget reacts to the
        // missing user.
        TestSdk.idle();

        assertTrue(widget.get().isFinishing());
        assertEquals(1, results.size());
        assertEquals("userId cannot be null or empty", results.get(0).getErrorText());
        assertTrue(TestSdk.backend().requests("support_auth").isEmpty());
        // Metrics are buffered, so the loop flushes and polls until a metric with id -18 and
        // object id 2 has reached the backend.
        for (int i = 0; i < 500 && !metricSent(-18, 2); i++) {
            MetricsCenter.getInstance().flush();
            sleep();
        }
        assertTrue("metric -18 / 2 sent", metricSent(-18, 2));
    }

    @SuppressWarnings("unchecked")
    private static boolean metricSent(int id, int objectId) {
        for (Backend.Request request : TestSdk.backend().requests("event_metrics_add")) {
            for (Object metric : (List<Object>) request.post) {
                Map<String, Object> fields = (Map<String, Object>) metric;
                // Integer.valueOf(...).equals is false for null or for a value of another boxed
                // type, so a Long field never matches.
                if (Integer.valueOf(id).equals(fields.get("metricId")) && Integer.valueOf(objectId).equals(fields.get("objectId"))) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void aLoadErrorReachesTheCallbackOnceAndTheErrorDialogWhenAsked() {
        MRGSMyGamesSupportWidgetConfig config = presetCode();
        config.setShowErrorDialog(true);
        show(config);
        assertTrue(awaitLoadedUrl().contains("code=preset-code"));

        // Simulates a failed page load; the widget reports the description and code together as
        // "description (code)".
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "net::ERR_NAME_NOT_RESOLVED", shadowOf(webView).getLastLoadedUrl());
        TestSdk.idle();

        assertTrue(widget.get().isFinishing());
        assertEquals(1, results.size());
        assertEquals("net::ERR_NAME_NOT_RESOLVED (-2)", results.get(0).getErrorText());
        // The dialog shows the default strings because this config sets no localization.
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(app.getString(R.string.mrgs_support_error_dialog_title), dialog.getTitle().toString());
        assertEquals(app.getString(R.string.mrgs_support_error_dialog_message), dialog.getMessage().toString());
        assertEquals(app.getString(R.string.mrgs_support_error_dialog_button),
                ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void theConfigReachesTheAuthRequestAndTheWidgetUrl() {
        // The night qualifier together with the SYSTEM theme is expected to arrive at the server
        // as the theme "dark-default".
        RuntimeEnvironment.setQualifiers("+night");
        // The custom id takes the place of logged-in user 42 as the access token.
        MRGSMyGamesSupport.getInstance().setCustomUserId("custom-9");
        MRGSMyGamesSupportWidgetConfig config = MRGSMyGamesSupportWidgetConfig.newInstance();
        config.setPage(MRGSMyGamesSupportWidgetPage.makeTicketPath("7"));
        config.setTheme(MRGSMyGamesSupport.WidgetTheme.SYSTEM);
        config.setLanguage("de");
        config.setExtraParameters("from=shop");
        config.addAuthentication(new MRGSMyGamesSupport.Credential(MRGSMyGamesSupport.Credential.SocialNetwork.FACEBOOK, "fb-token"));
        show(config);

        Backend.Request auth = TestSdk.request("support_auth");
        assertEquals("custom-9", auth.field("accessToken"));
        assertEquals("dark-default", auth.field("theme"));
        assertEquals("de", auth.field("language"));
        assertEquals("from=shop", auth.field("extraParams"));
        assertNotNull(auth.field("locale"));
        // The Facebook credential is sent as network "fb" with its token.
        assertEquals(List.of(Map.of("network", "fb", "token", "fb-token")), auth.field("socialCredentials"));
        // makeTicketPath("7") becomes the page parameter "/ticket/view/7".
        assertEquals("/ticket/view/7", Uri.parse(awaitLoadedUrl()).getQueryParameter("page"));
    }

    private ActivityController<FileDownloaderActivity> downloadFromThePage(boolean rationale) {
        // Simulates the WebView starting a download of attachment 17, whose content disposition
        // names the file; the fragment answers by starting FileDownloaderActivity.
        fragment().onDownloadStart(TestSdk.backend().url() + "/support/files/17", "test-agent",
                "attachment; filename=\"attachment-17.txt\"", "text/plain", 14);
        Intent intent = shadowOf(widget.get()).getNextStartedActivity();
        // The rationale flag is set before setup, so the permission check made while the
        // downloader activity is set up already sees it.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, rationale);
        return Robolectric.buildActivity(FileDownloaderActivity.class, intent).setup();
    }

    private static String button(int which) {
        return ShadowAlertDialog.getLatestAlertDialog().getButton(which).getText().toString();
    }

    /**
     * Clicks a button of the newest dialog and idles, so the click handler's work is done before
     * the next assertion.
     */
    private static void click(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        TestSdk.idle();
    }

    @Test
    public void aDownloadAsksForStorageBelowApi29ThenQueuesTheFileAndTellsThePage() {
        MRGSMyGamesSupportLocalization texts = MRGSMyGamesSupportLocalization.newInstance();
        texts.setWritePermissionRationaleTitle("Need storage");
        texts.setWritePermissionRationaleOkButton("Go on");
        MRGSMyGamesSupportWidgetConfig config = presetCode();
        config.setLocalization(texts);
        show(config);
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced down to P because storage permission is asked only below API 29;
        // finally restores it, so later tests see the real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            ActivityController<FileDownloaderActivity> downloader = downloadFromThePage(true);
            ShadowAlertDialog rationale = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
            assertEquals("Need storage", rationale.getTitle().toString());
            assertEquals(app.getString(R.string.mrgs_support_write_permission_rationale_message), rationale.getMessage().toString());
            assertEquals(app.getString(R.string.mrgs_support_cancel), button(AlertDialog.BUTTON_NEGATIVE));
            assertEquals("Go on", button(AlertDialog.BUTTON_POSITIVE));
            click(AlertDialog.BUTTON_POSITIVE);
            ShadowActivity.PermissionsRequest asked = shadowOf(downloader.get()).getLastRequestedPermission();
            assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);

            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // With the permission granted and the result delivered, the downloader queues the file
            // and finishes.
            downloader.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
            assertTrue(downloader.get().isFinishing());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        Cursor queued = downloads.query(new DownloadManager.Query());
        assertTrue(queued.moveToFirst());
        // The queued request is looked up by the id from the query cursor, to check its URL, title
        // and headers.
        DownloadManager.Request request = shadowOf(downloads).getRequest(queued.getLong(queued.getColumnIndex(DownloadManager.COLUMN_ID)));
        assertEquals(Uri.parse(TestSdk.backend().url() + "/support/files/17"), shadowOf(request).getUri());
        // The title is the filename from the content disposition, not the last segment of the URL.
        assertEquals("attachment-17.txt", shadowOf(request).getTitle().toString());
        assertTrue(shadowOf(request).getRequestHeaders().contains(Pair.create("User-Agent", "test-agent")));
        TestSdk.idle();
        // The widget then tells the page through a javascript URL that the download of attachment
        // 17 has started.
        assertEquals("javascript:dispatchMrgsEvent('file_download', {\"type\": \"start\", \"attachment_id\": 17})",
                shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void storageIsAskedDirectlyFirstAndThroughTheSettingsOnceTheUserRefusedAfterTheRationale() {
        MRGSMyGamesSupportLocalization texts = MRGSMyGamesSupportLocalization.newInstance();
        texts.setWritePermissionSettingsTitle("Storage is off");
        texts.setWritePermissionSettingsSettingsButton("Open settings");
        texts.setWritePermissionSettingsCancelButton("Not now");
        MRGSMyGamesSupportWidgetConfig config = presetCode();
        config.setLocalization(texts);
        show(config);
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            // First attempt with no rationale flag: the permission is requested directly, without
            // any dialog.
            ActivityController<FileDownloaderActivity> first = downloadFromThePage(false);
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
            assertNotNull(shadowOf(first.get()).getLastRequestedPermission());

            // Second attempt shows the rationale dialog, and the user refuses with its negative
            // button.
            downloadFromThePage(true);
            click(AlertDialog.BUTTON_NEGATIVE);

            // After that refusal, an attempt with no rationale flag leads to the settings dialog
            // instead of a direct request.
            ActivityController<FileDownloaderActivity> refused = downloadFromThePage(false);
            ShadowAlertDialog settings = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
            assertEquals("Storage is off", settings.getTitle().toString());
            assertEquals(app.getString(R.string.mrgs_support_write_permission_settings_message), settings.getMessage().toString());
            assertEquals("Not now", button(AlertDialog.BUTTON_NEGATIVE));
            assertEquals("Open settings", button(AlertDialog.BUTTON_POSITIVE));
            click(AlertDialog.BUTTON_POSITIVE);
            // The settings screen is opened for a result with the app's package URI, so the
            // downloader can react when the user returns.
            ShadowActivity.IntentForResult opened = shadowOf(refused.get()).getNextStartedActivityForResult();
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened.intent.getAction());
            assertEquals("package:" + app.getPackageName(), opened.intent.getDataString());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // No download is queued, because the permission was never granted.
        assertEquals(0, shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
    }

    @Test
    public void theFileChooserOfThePageGetsThePickedFile() {
        show(presetCode());
        List<Uri[]> picked = new ArrayList<>();
        // picked collects each Uri array passed to the page's callback; the chooser parameters are
        // null here.
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, picked::add, null);

        ShadowActivity.IntentForResult chooser = shadowOf(widget.get()).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        // The chooser wraps a GET_CONTENT intent passed as EXTRA_INTENT.
        Intent content = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, content.getAction());
        // The picked URI, returned to the widget activity as its result, reaches the page's
        // callback as a one-element array.
        shadowOf(widget.get()).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/5")));

        assertEquals(1, picked.size());
        assertEquals(Uri.parse("content://media/external/images/5"), picked.get(0)[0]);
    }

    @Test
    public void theDownloadCompleteReceiverIsRegisteredOnlyWhileTheWidgetIsStarted() {
        show(presetCode());
        Intent complete = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // After a full stop and restart exactly one receiver is registered, so restarting does not
        // register a second one.
        widget.pause().stop().restart().resume();
        assertEquals(1, shadowOf(app).getReceiversForIntent(complete).size());

        widget.pause().stop();
        // Stopping the widget unregisters the receiver.
        assertEquals(0, shadowOf(app).getReceiversForIntent(complete).size());
    }
}
