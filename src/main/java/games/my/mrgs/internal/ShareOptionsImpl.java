/*
 * Share settings (title, subject, text, file list and email recipients) that are built with
 * BuilderImpl and sent between components as a Parcelable. The builder stores raw values, and
 * build() replaces null lists with empty ones. The constructor copies both lists and the getters
 * return fresh copies, so no caller list is shared with the stored one. writeToParcel and the
 * Parcel constructor must read and write fields in the same order.
 */
package games.my.mrgs.internal;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSShareOptions;

import java.util.ArrayList;
import java.util.List;

public final class ShareOptionsImpl extends MRGSShareOptions {

    /**
     * Android uses this to rebuild instances from a Parcel.
     */
    public static final Parcelable.Creator<ShareOptionsImpl> CREATOR = new Parcelable.Creator<ShareOptionsImpl>() {
        @Override
        public ShareOptionsImpl createFromParcel(Parcel parcel) {
            return new ShareOptionsImpl(parcel);
        }

        @Override
        public ShareOptionsImpl[] newArray(int size) {
            return new ShareOptionsImpl[size];
        }
    };

    private final String title;
    private final String subject;
    private final String text;
    @NonNull
    private final List<String> files;
    @NonNull
    private final List<String> emailRecipients;

    /**
     * Copies both lists. A null list would make new ArrayList throw NullPointerException, which
     * build() prevents.
     */
    ShareOptionsImpl(@NonNull BuilderImpl builder) {
        title = builder.title;
        subject = builder.subject;
        text = builder.text;
        files = new ArrayList<>(builder.files);
        emailRecipients = new ArrayList<>(builder.emailRecipients);
    }

    /**
     * Reads three strings and then two lists, mirroring writeToParcel. Reordering either side
     * shifts values into the wrong fields.
     */
    private ShareOptionsImpl(Parcel parcel) {
        title = parcel.readString();
        subject = parcel.readString();
        text = parcel.readString();
        files = parcel.createStringArrayList();
        emailRecipients = parcel.createStringArrayList();
    }

    @NonNull
    @Override
    public List<String> getEmailRecipients() {
        // A new list on each call, so edits by the caller do not reach the stored recipients.
        return new ArrayList<>(emailRecipients);
    }

    @NonNull
    @Override
    public List<String> getFiles() {
        return new ArrayList<>(files);
    }

    @Override
    public String getSubject() {
        return subject;
    }

    @Override
    public String getText() {
        return text;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @NonNull
    @Override
    public String toString() {
        return "MRGSShareOptions{" +
                "title='" + title + '\'' +
                ", subject='" + subject + '\'' +
                ", text='" + text + '\'' +
                ", files=" + files +
                ", emailRecipients=" + emailRecipients +
                '}';
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(title);
        parcel.writeString(subject);
        parcel.writeString(text);
        parcel.writeStringList(files);
        parcel.writeStringList(emailRecipients);
    }

    @Override
    public int describeContents() {
        // 0: the parcel carries no file descriptors.
        return 0;
    }

    public static final class BuilderImpl implements MRGSShareOptions.Builder {

        private String title;

        private String subject;

        private String text;

        /**
         * Stays null until set; build() substitutes an empty list.
         */
        private List<String> files;

        private List<String> emailRecipients;

        @NonNull
        @Override
        public MRGSShareOptions build() {
            // Replaces the null lists on the builder itself, so a second build() sees the empty
            // lists too.
            if (files == null) {
                files = new ArrayList<>();
            }
            if (emailRecipients == null) {
                emailRecipients = new ArrayList<>();
            }
            return new ShareOptionsImpl(this);
        }

        @NonNull
        @Override
        public MRGSShareOptions.Builder setEmailRecipients(@Nullable List<String> recipients) {
            // Stores the caller's list without copying, so edits made before build() show up in
            // the result.
            this.emailRecipients = recipients;
            return this;
        }

        @NonNull
        @Override
        public MRGSShareOptions.Builder setFiles(@Nullable List<String> files) {
            this.files = files;
            return this;
        }

        @NonNull
        @Override
        public MRGSShareOptions.Builder setSubject(@Nullable String subject) {
            this.subject = subject;
            return this;
        }

        @NonNull
        @Override
        public MRGSShareOptions.Builder setText(@Nullable String text) {
            this.text = text;
            return this;
        }

        @NonNull
        @Override
        public MRGSShareOptions.Builder setTitle(@Nullable String title) {
            this.title = title;
            return this;
        }
    }
}
