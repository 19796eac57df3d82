/*
 * Drives the game from a text script in place of the native engine. run reads the script and
 * launches the game through Game. It then maps each line's first word to a registered call, runs
 * that call, and waits until the backend's requests plus the printed lines stop growing. After
 * each line that ran, one Seen object prints what appeared on the Android side since its last
 * report. At the end, stored metrics are flushed and the backend gets time to take the last
 * requests.
 */
package ru.pelraro.games.BattleCore;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Button;

import com.android.billingclient.api.BillingClient;
import com.facebook.appevents.AppEventsLogger;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import backend.Backend;
import games.my.mrgs.metrics.MetricsCenter;
import games.my.mrgs.support.internal.ui.support.v2.SupportActivityV2;

/**
 * The game's start: Robolectric is the Android host; the backend stand-in starts, Android launches
 * BattleCoreActivity, and then this plays the native engine's part from a script, one engine call a
 * line (see {@link #Launcher()}), and prints what came back: the native stand-in's lines
 * ("[native]"), the backend's requests ("[backend]"), and after each line the system's permission
 * requests, dialogs, toasts, started activities, Facebook app events and the game's log lines.
 * Run: mvn -B test -Dtest=Launcher [-Dscript=FILE] (default launcher/sample.txt). Its name matches
 * no test pattern, so the test suite leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    /**
     * Usage per name, in registration order. Its word count is the number of words a line must
     * have, and a last word MESSAGE makes the rest of the line one argument.
     */
    private final Map<String, String> usages = new LinkedHashMap<>();
    /**
     * Call per name, given the line's words after the name; run prints a non-null result.
     */
    private final Map<String, Function<String[], Object>> lines = new LinkedHashMap<>();
    private BattleCoreActivity activity;

    /** The script's lines: a usage (name and one word per argument) and what the line calls. */
    public Launcher() {
        line("permission TYPE", a -> {
            // The eight texts go, in order, to the rationale dialog's title, message and buttons,
            // the toast after it is cancelled, the settings dialog's message and button, and the
            // toast after that is declined, as PermissionsTest's texts show.
            Permissions.requestPermission(number(a[0]), "Permission needed", "BattleCore needs this permission.", "OK", "Not now",
                    "The permission was not given.", "Allow it in the app's settings.", "Settings", "You can allow it in the settings later.");
            return null;
        });
        line("has-permission TYPE", a -> Permissions.hasPermission(number(a[0])));
        line("authorize ID", a -> {
            StatisticsManager.authorize(number(a[0]));
            return null;
        });
        // The ids pass as one word, so a list is joined by ';' with no spaces, e.g. products a;b.
        line("products ID;ID;...", a -> {
            StatisticsManager.getProductsInfo(a[0]);
            return null;
        });
        line("buy ID", a -> {
            StatisticsManager.buy(a[0]);
            return null;
        });
        line("billing-available", a -> StatisticsManager.isBillingAvailable());
        line("support", a -> {
            StatisticsManager.openSupport();
            Game.settle();
            // peek reads the intent without taking it off the queue of started activities.
            final Intent widget = shadowOf(activity).peekNextStartedActivity();
            if (widget == null) {
                throw new IllegalStateException("no support widget was started");
            }
            // Building the widget's activity from that intent runs its start-up, which in
            // PlayerTest sends the support_auth request.
            Robolectric.buildActivity(SupportActivityV2.class, widget).setup();
            return null;
        });
        line("metric ID VALUE LEVEL OBJECT", a -> {
            StatisticsManager.sendMetric(number(a[0]), number(a[1]), number(a[2]), number(a[3]));
            return null;
        });
        line("error-metric ID", a -> {
            StatisticsManager.sendGameErrorMetric(number(a[0]));
            return null;
        });
        line("cheater WANT HAVE", a -> {
            StatisticsManager.sendPlayerStatistics(number(a[0]), number(a[1]));
            return null;
        });
        line("log MESSAGE", a -> {
            StatisticsManager.logMessage(a[0]);
            return null;
        });
        line("logout", a -> {
            new StatisticsManager().logout();
            return null;
        });
        // the store's part: a product on sale (in-app, price in dollars)
        line("store-product ID PRICE", a -> {
            // Dollars to micros, rounded: 0.99 gives 990000. A word that is not a number throws
            // NumberFormatException, which run reports as a skipped line.
            final long micros = Math.round(Double.parseDouble(a[1]) * 1e6);
            try {
                // The id doubles as the title, and the price word is copied after a dollar sign
                // into the price text.
                BillingClient.addProduct("{\"productId\":\"" + a[0] + "\",\"type\":\"inapp\",\"title\":\"" + a[0]
                        + "\",\"price\":\"$" + a[1] + "\",\"price_amount_micros\":" + micros + ",\"price_currency_code\":\"USD\"}");
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
            return null;
        });
        // the player's part: the answer to the system's last permission request, a dialog's button
        line("answer allow|deny|never", a -> {
            // allow gives granted; deny and never both give denied, and never marks it for good.
            // Any other word throws before Game.answer runs.
            Game.answer(choice(a[0], "allow", "deny", "never") == 0, a[0].equals("never"));
            return null;
        });
        line("press ok|cancel|back", a -> {
            final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // The word is checked before the dialog, so a wrong word is reported even when no
            // dialog shows.
            final int choice = choice(a[0], "ok", "cancel", "back");
            if (dialog == null || !dialog.isShowing()) {
                throw new IllegalStateException("no dialog is showing");
            }
            if (choice == 2) {
                // back goes through the dialog's own back handling; PermissionsTest shows it ends
                // like cancel.
                dialog.onBackPressed();
            } else {
                dialog.getButton(choice == 0 ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
            }
            return null;
        });
    }

    private void line(String usage, Function<String[], Object> call) {
        // A second usage with the same first word replaces both entries for that name.
        final String name = usage.split(" ")[0];
        usages.put(name, usage);
        lines.put(name, call);
    }

    private static int number(String word) {
        return Integer.parseInt(word);
    }

    private static int choice(String word, String... choices) {
        // Returns the word's position among the choices, e.g. "never" among allow, deny, never
        // gives 2.
        for (int i = 0; i < choices.length; i++) {
            if (choices[i].equals(word)) {
                return i;
            }
        }
        throw new IllegalArgumentException(word);
    }

    @Test
    public void run() throws IOException {
        final Path script = Paths.get(System.getProperty("script", "launcher/sample.txt"));
        final List<String> text = Files.readAllLines(script);
        final Backend backend = Backend.start();
        System.out.println("[launcher] backend stand-in at " + backend.url());
        activity = Game.launch();
        System.out.println("[launcher] launched " + activity.getLocalClassName());
        Game.settle();
        // A missing applicationRun is only printed, so the script still runs.
        if (backend.await("applicationRun", 10_000) == null) {
            System.out.println("[launcher] the backend got no applicationRun");
        }
        // Dialog and toast counters start at zero, so any shown during the launch appear in the
        // first report. Event and log counters start at the current sizes, so the launch's own are
        // not printed.
        final Seen seen = new Seen();
        for (int i = 0; i < text.size(); i++) {
            final String line = text.get(i).trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            // An unknown first word skips the line but keeps the script going.
            final String usage = usages.get(line.split("\\s+")[0]);
            if (usage == null) {
                System.out.println("  skipped: line " + (i + 1) + " is unknown (known: " + String.join(", ", usages.values()) + ")");
                continue;
            }
            // a MESSAGE is the rest of the line
            final String[] words = line.split("\\s+", usage.endsWith(" MESSAGE") ? 2 : 0);
            // "metric 1 2 3" has 4 words against the usage's 5 and is skipped.
            if (words.length != usage.split(" ").length) {
                System.out.println("  skipped: line " + (i + 1) + " is malformed (usage: " + usage + ")");
                continue;
            }
            try {
                // The name is left out, so a[0] in each call is the first argument.
                final Object result = lines.get(words[0]).apply(Arrays.copyOfRange(words, 1, words.length));
                if (result != null) {
                    System.out.println("  = " + result);
                }
            } catch (RuntimeException e) {
                // A failing line gets no settle and no report; what it set going shows after the
                // next line that runs.
                System.out.println("  skipped: line " + (i + 1) + ": " + e + " (usage: " + usage + ")");
                continue;
            }
            settle(backend);
            seen.report();
        }
        // the metrics still stored go out, as they would once five minutes have passed
        MetricsCenter.getInstance().flush();
        waitForTheBackend(backend);
    }

    /**
     * Lets what a line set going come back: runs the loopers until neither the backend nor the
     * native side got anything new for 300 ms (for up to 10 s).
     */
    private static void settle(Backend backend) {
        final long end = System.currentTimeMillis() + 10_000;
        // count starts at -1, so the first round always runs. The loop stops once a settle and a
        // 300 ms sleep left the total unchanged, e.g. totals 5, 7, 7 stop after two rounds.
        for (int count = -1; count != backend.requests().size() + Game.printed().size() && System.currentTimeMillis() < end; ) {
            count = backend.requests().size() + Game.printed().size();
            Game.settle();
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Lets the SDK's last requests reach the backend: waits until none came for a second. */
    private static void waitForTheBackend(Backend backend) {
        int count = -1;
        // At most ten rounds of about a second each; it ends after a round that added no request.
        for (int i = 0; i < 10 && backend.requests().size() != count; i++) {
            count = backend.requests().size();
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                return;
            }
            Game.settle();
        }
    }

    /** What came back on the Android side, printed as it appears. */
    private final class Seen {
        private int dialogs;
        /**
         * Only the latest toast's text can be read, so several toasts after one line print once,
         * with the last text.
         */
        private int toasts;
        private int events = AppEventsLogger.events.size();
        private int logs = ShadowLog.getLogs().size();

        void report() {
            final List<Dialog> shown = ShadowDialog.getShownDialogs();
            for (; dialogs < shown.size(); dialogs++) {
                // Alert dialogs print their title, message and both button texts; other dialogs
                // print their toString.
                if (shown.get(dialogs) instanceof AlertDialog) {
                    final AlertDialog dialog = (AlertDialog) shown.get(dialogs);
                    System.out.println("  [dialog] \"" + shadowOf(dialog).getTitle() + "\": \"" + shadowOf(dialog).getMessage() + "\" ["
                            + text(dialog.getButton(DialogInterface.BUTTON_POSITIVE)) + "] [" + text(dialog.getButton(DialogInterface.BUTTON_NEGATIVE)) + "]");
                } else {
                    System.out.println("  [dialog] " + shown.get(dialogs));
                }
            }
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount();
                System.out.println("  [toast] \"" + ShadowToast.getTextOfLatestToast() + "\"");
            }
            // Drains the queue, so each start prints once: by class when the intent names a
            // component, as a system request for permission requests, otherwise by action and
            // data.
            for (ShadowActivity.IntentForResult started; (started = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
                if (started.intent.getComponent() != null) {
                    System.out.println("  [activity] started " + started.intent.getComponent().getClassName());
                } else if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.intent.getAction())) {
                    final String[] names = started.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
                    System.out.println("  [system] asks for " + String.join(", ", names) + " (request code " + started.requestCode + ")");
                } else {
                    System.out.println("  [activity] started " + started.intent.getAction() + " " + started.intent.getData() + " (request code " + started.requestCode + ")");
                }
            }
            for (; events < AppEventsLogger.events.size(); events++) {
                final Map.Entry<String, Bundle> event = AppEventsLogger.events.get(events);
                final List<String> parameters = new ArrayList<>();
                for (String key : event.getValue().keySet()) {
                    parameters.add(key + "=" + event.getValue().get(key));
                }
                System.out.println("  [facebook] " + event.getKey() + " " + String.join(", ", parameters));
            }
            final List<ShadowLog.LogItem> logList = ShadowLog.getLogs();
            for (; logs < logList.size(); logs++) {
                final ShadowLog.LogItem item = logList.get(logs);
                // Log lines with other tags are counted past but not printed.
                if (item.tag.startsWith("ru.pelraro") || item.tag.equals(BattleCoreActivity.TAG) || item.tag.equals("StatisticsManager")) {
                    System.out.println("  [log] " + item.tag + ": " + item.msg);
                }
            }
        }

        private String text(Button button) {
            // A dialog without that button prints an empty text.
            return button != null ? button.getText().toString() : "";
        }
    }
}
