/*
 * Base for pages whose HTML comes from app assets. getContent reads the configured file and falls
 * back to a bundled default, and subclasses may post-process that text. Subclasses can also name a
 * previous page for back navigation and must forward URLs to a UrlProcessor.
 */
package games.my.mrgs.coppa.internal.ui.pages;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import games.my.mrgs.utils.MRGSStreamUtils;
import games.my.mrgs.utils.MRGSStringUtils;

import java.io.InputStream;

public abstract class WebPage {

    private final static String TAG = "MRGSCoppaDialog";

    private final String pageFile;
    private final String defaultPageFile;

    public WebPage(@NonNull String pageFile, @NonNull String defaultPageFile) {
        this.pageFile = pageFile;
        this.defaultPageFile = defaultPageFile;
    }

    /**
     * Any failure to open or read the asset is logged and becomes null, so that getContent can try
     * the fallback file.
     */
    private String readContent(@NonNull Context context, @NonNull String file) {
        try {
            InputStream inputStream = context.getAssets().open(file);
            return MRGSStreamUtils.streamToString(inputStream);
        } catch (Exception e) {
            Log.e(TAG, "Could not open COPPA file: " + file, e);
        }

        return null;
    }

    @NonNull
    public String getContent(@NonNull Context context) throws AssertionError {
        String content = readContent(context, pageFile);
        // A configured file that is missing, unreadable or empty all lead to reading the default
        // file instead.
        if (MRGSStringUtils.isEmpty(content)) {
            content = readContent(context, defaultPageFile);
        }

        return content;
    }

    public boolean hasPreviousPage() {
        return getPreviousPage() != null;
    }

    /**
     * Null means there is no back step; subclasses override this to name the page class that
     * PageRouter goes back to.
     */
    public Class<?> getPreviousPage() {
        return null;
    }

    public abstract void process(@NonNull UrlProcessor processor, @NonNull String url);
}
