/*
 * Describes what to share: title, text, subject, file paths and email recipients. It is a
 * Parcelable value, so it can be passed through Android Bundles and Intents. Instances come only
 * through newBuilder, which returns the builder from ShareOptionsImpl. Both list getters are
 * declared non-null.
 */
package games.my.mrgs;

import android.os.Parcelable;

import androidx.annotation.NonNull;

import games.my.mrgs.internal.ShareOptionsImpl;

import java.util.List;

public abstract class MRGSShareOptions implements Parcelable {

    public interface Builder {

        @NonNull MRGSShareOptions build();
        @NonNull Builder setTitle(String value);
        @NonNull Builder setText(String value);
        @NonNull Builder setSubject(String value);
        @NonNull Builder setFiles(List<String> value);
        @NonNull Builder setEmailRecipients(List<String> value);
    }

    /**
     * Create new instance of MRGSShareOptions.Builder Builder
     *
     * @return the new MRGSShareOptions.Builder instance
     */
    public static @NonNull Builder newBuilder() {

        return new ShareOptionsImpl.BuilderImpl();
    }

    public abstract @NonNull List<String> getEmailRecipients();

    public abstract String getText();

    public abstract String getSubject();

    public abstract @NonNull List<String> getFiles();

    public abstract String getTitle();
}
