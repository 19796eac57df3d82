/*
 * Holds the mutable options for opening the support widget. newInstance starts from defaults: HOME
 * page, LIGHT theme, both flags off, other values null and no credentials. Callers then adjust
 * these through setters, and the non-null setters are checked by Preconditions. The object crosses
 * component boundaries as a Parcelable, so writeToParcel and the Parcel constructor must handle
 * the same fields in the same order.
 */
package games.my.mrgs.support;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.internal.utils.Preconditions;
import games.my.mrgs.support.MRGSMyGamesSupport.Credential;
import games.my.mrgs.support.MRGSMyGamesSupport.WidgetTheme;

import java.util.ArrayList;
import java.util.List;

/**
 * Configuration of the MyGames support widget.
 */
public final class MRGSMyGamesSupportWidgetConfig implements Parcelable {

    public static final Parcelable.Creator<MRGSMyGamesSupportWidgetConfig> CREATOR = new Parcelable
            .Creator<MRGSMyGamesSupportWidgetConfig>() {
        @Override
        public MRGSMyGamesSupportWidgetConfig createFromParcel(Parcel source) {
            return new MRGSMyGamesSupportWidgetConfig(source);
        }

        @Override
        public MRGSMyGamesSupportWidgetConfig[] newArray(int size) {
            return new MRGSMyGamesSupportWidgetConfig[size];
        }
    };

    @NonNull
    public static MRGSMyGamesSupportWidgetConfig newInstance() {
        return new MRGSMyGamesSupportWidgetConfig();
    }

    /**
     * Widget open page
     */
    @NonNull
    private MRGSMyGamesSupportWidgetPage page = MRGSMyGamesSupportWidgetPage.HOME;

    /**
     * An OAuth2 authorization code for the current game.
     */
    @Nullable
    private String authCode = null;

    /**
     * Additional parameters to open the widget
     */
    @Nullable
    private String extraParameters = null;

    @NonNull
    private WidgetTheme theme = WidgetTheme.LIGHT;

    @Nullable
    private String language = null;

    /**
     * Whether to open the widget in full screen
     */
    private boolean isFullscreen = false;

    /**
     * Whether to show a dialog box in case of error
     */
    private boolean isShowErrorDialog = false;

    @Nullable
    private MRGSMyGamesSupportLocalization localization;

    /**
     * Final and created by each constructor. After construction only addAuthentication appends to
     * it, and getCredentials hands out a copy, so callers cannot change this list through the
     * returned one.
     */
    @NonNull
    private final List<MRGSMyGamesSupport.Credential> credentials;

    private MRGSMyGamesSupportWidgetConfig() {
        credentials = new ArrayList<>();
    }

    /**
     * Credentials accumulate. Adding an equal credential twice keeps both entries, since the list
     * does no deduplication.
     */
    public void addAuthentication(@NonNull Credential credential) {
        Preconditions.checkNotNull(credential, "Credential cannot be null.");
        credentials.add(credential);
    }

    @Nullable
    public String getAuthCode() {
        return authCode;
    }

    @NonNull
    public List<Credential> getCredentials() {
        // Returns a copy on each call. Changes to the returned list do not reach the config, and
        // later additions do not show up in an earlier copy.
        return new ArrayList<>(credentials);
    }

    @Nullable
    public String getExtraParameters() {
        return extraParameters;
    }

    @Nullable
    public String getLanguage() {
        return language;
    }

    @Nullable
    public MRGSMyGamesSupportLocalization getLocalization() {
        return localization;
    }

    @NonNull
    public MRGSMyGamesSupportWidgetPage getPage() {
        return page;
    }

    @NonNull
    public WidgetTheme getTheme() {
        return theme;
    }

    public boolean isFullscreen() {
        return isFullscreen;
    }

    public boolean isShowErrorDialog() {
        return isShowErrorDialog;
    }

    public void setAuthCode(@Nullable String authCode) {
        this.authCode = authCode;
    }

    public void setExtraParameters(@Nullable String extraParameters) {
        this.extraParameters = extraParameters;
    }

    public void setFullscreen(boolean fullscreen) {
        this.isFullscreen = fullscreen;
    }

    public void setLanguage(@Nullable String language) {
        this.language = language;
    }

    public void setLocalization(@Nullable MRGSMyGamesSupportLocalization localization) {
        this.localization = localization;
    }

    /**
     * Page and theme are the setters checked against null; the nullable setters take null to clear
     * a value.
     */
    public void setPage(@NonNull MRGSMyGamesSupportWidgetPage page) {
        Preconditions.checkNotNull(page, "Page cannot be null.");
        this.page = page;
    }

    public void setShowErrorDialog(boolean showErrorDialog) {
        this.isShowErrorDialog = showErrorDialog;
    }

    public void setTheme(@NonNull WidgetTheme theme) {
        Preconditions.checkNotNull(theme, "WidgetTheme cannot be null.");
        this.theme = theme;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here is the wire format, and the constructor below reads in exactly this
        // sequence. Inserting or reordering a field on one side without the other shifts every
        // later read.
        dest.writeParcelable(this.page, flags);
        dest.writeString(this.authCode);
        dest.writeString(this.extraParameters);
        // The theme goes as its ordinal, so the reading side must have the same WidgetTheme order.
        dest.writeInt(this.theme.ordinal());
        dest.writeString(this.language);
        // Booleans are written as a byte, 1 for true and 0 for false, and the read side tests !=
        // 0.
        dest.writeByte(this.isFullscreen ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isShowErrorDialog ? (byte) 1 : (byte) 0);
        // localization may be null; writeParcelable records that, and readParcelable then returns
        // null.
        dest.writeParcelable(this.localization, flags);
        // Each Credential is written with its own writeToParcel and rebuilt with
        // Credential.CREATOR on read.
        dest.writeTypedList(this.credentials);
    }

    private MRGSMyGamesSupportWidgetConfig(Parcel in) {
        // Class loaders are passed so the page and localization types can be found when
        // unparcelling.
        this.page = in.readParcelable(MRGSMyGamesSupportWidgetPage.class.getClassLoader());
        this.authCode = in.readString();
        this.extraParameters = in.readString();
        this.theme = WidgetTheme.values()[in.readInt()];
        this.language = in.readString();
        this.isFullscreen = in.readByte() != 0;
        this.isShowErrorDialog = in.readByte() != 0;
        this.localization = in.readParcelable(MRGSMyGamesSupportLocalization.class.getClassLoader());
        // Assigns the final credentials field from the parcel. It gets a fresh ArrayList rather
        // than the empty one that the no-arg constructor creates.
        this.credentials = in.createTypedArrayList(MRGSMyGamesSupport.Credential.CREATOR);
    }

    @NonNull
    @Override
    public String toString() {
        return "MRGSMyGamesSupportWidgetConfig{" +
                "page=" + page +
                ", authCode='" + authCode + '\'' +
                ", extraParameters='" + extraParameters + '\'' +
                ", theme=" + theme +
                ", language='" + language + '\'' +
                ", isFullscreen=" + isFullscreen +
                ", isShowErrorDialog=" + isShowErrorDialog +
                ", localization=" + localization +
                ", credentials=" + credentials +
                '}';
    }
}
