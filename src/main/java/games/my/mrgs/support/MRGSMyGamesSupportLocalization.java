/*
 * Holds eleven optional texts for the support widget's dialogs: three for the error dialog, four
 * for the write-permission rationale dialog and four for the write-permission settings dialog. An
 * instance comes from newInstance with every text null and is filled through the setters. Because
 * the class is Parcelable, it can be put in an Intent or Bundle and rebuilt on the other side:
 * writeToParcel writes the eleven strings and CREATOR hands the Parcel to the private constructor,
 * which reads them back. MyGamesSupportWrapper reads the error-dialog texts through
 * LocalizationUtils.
 */
package games.my.mrgs.support;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Texts of the widget's dialogs. A text left null or empty falls back to the bundled string
 * resource (see LocalizationUtils).
 */
public final class MRGSMyGamesSupportLocalization implements Parcelable {

    /**
     * Android looks up this public static field by name to rebuild instances. A field added to the
     * class must be written in writeToParcel and read in the Parcel constructor, or it is lost
     * after the trip.
     */
    public static final Parcelable.Creator<MRGSMyGamesSupportLocalization> CREATOR = new Parcelable
            .Creator<MRGSMyGamesSupportLocalization>() {
        @Override
        public MRGSMyGamesSupportLocalization createFromParcel(Parcel source) {
            return new MRGSMyGamesSupportLocalization(source);
        }

        @Override
        public MRGSMyGamesSupportLocalization[] newArray(int size) {
            // The platform fills this array itself, so its slots start as null.
            return new MRGSMyGamesSupportLocalization[size];
        }
    };

    /**
     * The error dialog's title, message and only button, which
     * MyGamesSupportWrapper.showErrorDialog passes through LocalizationUtils.
     */
    @Nullable
    private String errorDialogTitle;
    @Nullable
    private String errorDialogMessage;
    @Nullable
    private String errorDialogButton;
    /**
     * The first of four rationale texts: title, message, then the OK and Cancel buttons.
     */
    @Nullable
    private String writePermissionRationaleTitle;
    @Nullable
    private String writePermissionRationaleMessage;
    @Nullable
    private String writePermissionRationaleOkButton;
    @Nullable
    private String writePermissionRationaleCancelButton;
    /**
     * The first of four settings-dialog texts: title, message, then the Settings and Cancel
     * buttons.
     */
    @Nullable
    private String writePermissionSettingsTitle;
    @Nullable
    private String writePermissionSettingsMessage;
    @Nullable
    private String writePermissionSettingsSettingsButton;
    @Nullable
    private String writePermissionSettingsCancelButton;

    /**
     * Every text starts as null, so each dialog uses its bundled strings until a setter supplies
     * something else.
     */
    @NonNull
    public static MRGSMyGamesSupportLocalization newInstance() {
        return new MRGSMyGamesSupportLocalization();
    }

    /**
     * The constructor is private, so the only ways to get an instance are newInstance and CREATOR.
     */
    private MRGSMyGamesSupportLocalization() {
    }

    @Nullable
    public String getErrorDialogTitle() {
        return errorDialogTitle;
    }

    /**
     * Passing null clears a text set earlier, so the dialog falls back to the bundled string
     * again.
     */
    public void setErrorDialogTitle(@Nullable String errorDialogTitle) {
        this.errorDialogTitle = errorDialogTitle;
    }

    @Nullable
    public String getErrorDialogMessage() {
        return errorDialogMessage;
    }

    public void setErrorDialogMessage(@Nullable String errorDialogMessage) {
        this.errorDialogMessage = errorDialogMessage;
    }

    @Nullable
    public String getErrorDialogButton() {
        return errorDialogButton;
    }

    public void setErrorDialogButton(@Nullable String errorDialogButton) {
        this.errorDialogButton = errorDialogButton;
    }

    @Nullable
    public String getWritePermissionRationaleTitle() {
        return writePermissionRationaleTitle;
    }

    public void setWritePermissionRationaleTitle(@Nullable String writePermissionRationaleTitle) {
        this.writePermissionRationaleTitle = writePermissionRationaleTitle;
    }

    @Nullable
    public String getWritePermissionRationaleMessage() {
        return writePermissionRationaleMessage;
    }

    public void setWritePermissionRationaleMessage(@Nullable String writePermissionRationaleMessage) {
        this.writePermissionRationaleMessage = writePermissionRationaleMessage;
    }

    @Nullable
    public String getWritePermissionRationaleOkButton() {
        return writePermissionRationaleOkButton;
    }

    public void setWritePermissionRationaleOkButton(@Nullable String writePermissionRationaleOkButton) {
        this.writePermissionRationaleOkButton = writePermissionRationaleOkButton;
    }

    @Nullable
    public String getWritePermissionRationaleCancelButton() {
        return writePermissionRationaleCancelButton;
    }

    public void setWritePermissionRationaleCancelButton(@Nullable String writePermissionRationaleCancelButton) {
        this.writePermissionRationaleCancelButton = writePermissionRationaleCancelButton;
    }

    @Nullable
    public String getWritePermissionSettingsTitle() {
        return writePermissionSettingsTitle;
    }

    public void setWritePermissionSettingsTitle(@Nullable String writePermissionSettingsTitle) {
        this.writePermissionSettingsTitle = writePermissionSettingsTitle;
    }

    @Nullable
    public String getWritePermissionSettingsMessage() {
        return writePermissionSettingsMessage;
    }

    public void setWritePermissionSettingsMessage(@Nullable String writePermissionSettingsMessage) {
        this.writePermissionSettingsMessage = writePermissionSettingsMessage;
    }

    @Nullable
    public String getWritePermissionSettingsSettingsButton() {
        return writePermissionSettingsSettingsButton;
    }

    public void setWritePermissionSettingsSettingsButton(@Nullable String writePermissionSettingsSettingsButton) {
        this.writePermissionSettingsSettingsButton = writePermissionSettingsSettingsButton;
    }

    @Nullable
    public String getWritePermissionSettingsCancelButton() {
        return writePermissionSettingsCancelButton;
    }

    public void setWritePermissionSettingsCancelButton(@Nullable String writePermissionSettingsCancelButton) {
        this.writePermissionSettingsCancelButton = writePermissionSettingsCancelButton;
    }

    @Override
    public int describeContents() {
        // The contents are only strings and no file descriptors, so no flag is needed.
        return 0;
    }

    /**
     * Parcel.writeString accepts null and readString returns it as null, so texts that were never
     * set stay unset after the trip. The flags are not used.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Parcel constructor reads the texts back in this order.
        dest.writeString(errorDialogTitle);
        dest.writeString(errorDialogMessage);
        dest.writeString(errorDialogButton);
        dest.writeString(writePermissionRationaleTitle);
        dest.writeString(writePermissionRationaleMessage);
        dest.writeString(writePermissionRationaleOkButton);
        dest.writeString(writePermissionRationaleCancelButton);
        dest.writeString(writePermissionSettingsTitle);
        dest.writeString(writePermissionSettingsMessage);
        dest.writeString(writePermissionSettingsSettingsButton);
        dest.writeString(writePermissionSettingsCancelButton);
    }

    /**
     * Reads go by position, not by name, so a mismatch with writeToParcel raises no error. For
     * example, swapping the first two reads would show the error message as the title and the
     * title as the message.
     */
    private MRGSMyGamesSupportLocalization(Parcel in) {
        errorDialogTitle = in.readString();
        errorDialogMessage = in.readString();
        errorDialogButton = in.readString();
        writePermissionRationaleTitle = in.readString();
        writePermissionRationaleMessage = in.readString();
        writePermissionRationaleOkButton = in.readString();
        writePermissionRationaleCancelButton = in.readString();
        writePermissionSettingsTitle = in.readString();
        writePermissionSettingsMessage = in.readString();
        writePermissionSettingsSettingsButton = in.readString();
        writePermissionSettingsCancelButton = in.readString();
    }
}
