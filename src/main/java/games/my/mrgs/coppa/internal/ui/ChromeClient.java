package games.my.mrgs.coppa.internal.ui;

import android.webkit.WebChromeClient;

/**
 * The dialog's chrome client; the pages need nothing beyond the defaults.
 */
class ChromeClient extends WebChromeClient {
}
