/*
 * Carries the COPPA dialog settings (the app id, the four HTML page paths and whether the restrict
 * page is enabled) in a form that can be put into a Bundle. The Builder collects the values, and
 * build() replaces any empty page path with the default under the coppa folder. The Parcel
 * constructor and writeToParcel rebuild the same object when CoppaDialog reads its arguments.
 */
package games.my.mrgs.coppa.internal.ui;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import games.my.mrgs.utils.MRGSStringUtils;

public class CoppaOptions implements Parcelable {

    public static final String DEFAULT_CHECK_FILE = "coppa/mrgscoppa_check.html";
    public static final String DEFAULT_BIRTHDAY_FILE = "coppa/mrgscoppa_birthday.html";
    public static final String DEFAULT_RESTRICT_FILE = "coppa/mrgscoppa_restrict.html";
    public static final String DEFAULT_EMAIL_FILE = "coppa/mrgscoppa_email.html";

    /**
     * Required by Parcelable; Bundle.getParcelable uses it to rebuild the options from the dialog
     * arguments.
     */
    public static final Creator<CoppaOptions> CREATOR = new Creator<CoppaOptions>() {
        @Override
        public CoppaOptions createFromParcel(Parcel parcel) {
            return new CoppaOptions(parcel);
        }

        @Override
        public CoppaOptions[] newArray(int size) {
            return new CoppaOptions[size];
        }
    };

    private final String appId;
    private final String birthdayFile;
    private final String checkFile;
    private final String emailFile;
    private final String restrictFile;
    private final boolean isRestrictEnabled;

    @NonNull
    public static Builder builder() {
        return new Builder();
    }

    @NonNull
    public String getAppId() {
        return appId;
    }

    @NonNull
    public String getBirthdayFile() {
        return birthdayFile;
    }

    @NonNull
    public String getCheckFile() {
        return checkFile;
    }

    @NonNull
    public String getEmailFile() {
        return emailFile;
    }

    @NonNull
    public String getRestrictFile() {
        return restrictFile;
    }

    public boolean isRestrictEnabled() {
        return isRestrictEnabled;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order must match the read order in the Parcel constructor field for field;
     * swapping two lines would silently swap their values.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(appId);
        parcel.writeString(birthdayFile);
        parcel.writeString(checkFile);
        parcel.writeString(emailFile);
        parcel.writeString(restrictFile);
        // Parcel here has no boolean write, so the flag travels as 1 or 0 and reads back true only
        // for 1.
        parcel.writeInt(isRestrictEnabled ? 1 : 0);
    }

    /**
     * Used only by build(), so the file paths are already filled with defaults where they were
     * empty.
     */
    private CoppaOptions(@NonNull Builder builder) {
        appId = builder.appId;
        birthdayFile = builder.birthdayFile;
        checkFile = builder.checkFile;
        emailFile = builder.emailFile;
        restrictFile = builder.restrictFile;
        isRestrictEnabled = builder.isRestrictEnabled;
    }

    protected CoppaOptions(Parcel in) {
        appId = in.readString();
        birthdayFile = in.readString();
        checkFile = in.readString();
        emailFile = in.readString();
        restrictFile = in.readString();
        isRestrictEnabled = in.readInt() == 1;
    }

    /**
     * Each setter returns the builder for chaining. The values are only checked in build(), so
     * setting an empty or null path here is allowed.
     */
    public static class Builder {

        private String appId;
        private String birthdayFile;
        private String checkFile;
        private String emailFile;
        private String restrictFile;
        private boolean isRestrictEnabled;

        @NonNull
        public Builder setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        @NonNull
        public Builder setBirthdayFile(String birthdayFile) {
            this.birthdayFile = birthdayFile;
            return this;
        }

        @NonNull
        public Builder setCheckFile(String checkFile) {
            this.checkFile = checkFile;
            return this;
        }

        @NonNull
        public Builder setEmailFile(String emailFile) {
            this.emailFile = emailFile;
            return this;
        }

        @NonNull
        public Builder setRestrictEnabled(boolean restrictEnabled) {
            isRestrictEnabled = restrictEnabled;
            return this;
        }

        @NonNull
        public Builder setRestrictFile(String restrictFile) {
            this.restrictFile = restrictFile;
            return this;
        }

        /**
         * Fills empty paths with defaults by overwriting the builder's own fields:
         * setCheckFile("") yields "coppa/mrgscoppa_check.html". The app id gets no default and is
         * passed through as set.
         */
        @NonNull
        public CoppaOptions build() {
            if (MRGSStringUtils.isEmpty(birthdayFile)) birthdayFile = DEFAULT_BIRTHDAY_FILE;
            if (MRGSStringUtils.isEmpty(checkFile)) checkFile = DEFAULT_CHECK_FILE;
            if (MRGSStringUtils.isEmpty(emailFile)) emailFile = DEFAULT_EMAIL_FILE;
            if (MRGSStringUtils.isEmpty(restrictFile)) restrictFile = DEFAULT_RESTRICT_FILE;

            return new CoppaOptions(this);
        }
    }
}
