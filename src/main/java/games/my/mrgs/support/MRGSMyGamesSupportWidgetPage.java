/*
 * Represents a page of the support widget as a path string, either one of the predefined constants
 * or a path built by a factory method from an id. Each factory method checks its argument through
 * Preconditions.checkStringNotEmpty before using it. The object parcels as just that path.
 */
package games.my.mrgs.support;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import games.my.mrgs.internal.utils.Preconditions;

public final class MRGSMyGamesSupportWidgetPage implements Parcelable {

    /* MyGames Customer Center Home Page */
    public static final MRGSMyGamesSupportWidgetPage HOME = new MRGSMyGamesSupportWidgetPage("/");
    /*  Customer Center Search Results Page */
    public static final MRGSMyGamesSupportWidgetPage SEARCH = new MRGSMyGamesSupportWidgetPage("/" +
            "search/");
    /* Feedback */
    public static final MRGSMyGamesSupportWidgetPage FEEDBACK = new MRGSMyGamesSupportWidgetPage
            ("/feedback/");
    /* Notification page */
    public static final MRGSMyGamesSupportWidgetPage NOTIFICATIONS = new
            MRGSMyGamesSupportWidgetPage("/notifications/");
    /* Ticket List Page */
    public static final MRGSMyGamesSupportWidgetPage TICKETS_LIST = new
            MRGSMyGamesSupportWidgetPage("/ticket/list/");

    @NonNull
    public final static Parcelable.Creator<MRGSMyGamesSupportWidgetPage> CREATOR = new Parcelable
            .Creator<MRGSMyGamesSupportWidgetPage>() {
        @Override
        public MRGSMyGamesSupportWidgetPage createFromParcel(Parcel source) {
            return new MRGSMyGamesSupportWidgetPage(source);
        }

        @Override
        public MRGSMyGamesSupportWidgetPage[] newArray(int size) {
            return new MRGSMyGamesSupportWidgetPage[size];
        }
    };

    /**
     * Single article page
     */
    @NonNull
    public static MRGSMyGamesSupportWidgetPage makeArticlePath(@NonNull String articleId) {
        Preconditions.checkStringNotEmpty(articleId, "Article id cannot be null or empty.");
        // The id is appended without encoding or a trailing slash. For example,
        // makeArticlePath("42") yields "/article/42", whereas the constants end in a slash.
        return new MRGSMyGamesSupportWidgetPage("/article/" + articleId);
    }

    /**
     * Custom Category Page
     */
    @NonNull
    public static MRGSMyGamesSupportWidgetPage makeCategoryPath(@NonNull String categoryId) {
        Preconditions.checkStringNotEmpty(categoryId, "Category id cannot be null or empty.");
        return new MRGSMyGamesSupportWidgetPage("/category/" + categoryId);
    }

    /**
     * Custom Page
     */
    @NonNull
    public static MRGSMyGamesSupportWidgetPage makeCustomPath(@NonNull String path) {
        Preconditions.checkStringNotEmpty(path, "Path cannot be null or empty.");
        // Takes the path as given, with no prefix and no leading slash added.
        return new MRGSMyGamesSupportWidgetPage(path);
    }

    @NonNull
    public static MRGSMyGamesSupportWidgetPage makeTicketPath(@NonNull String ticketId) {
        Preconditions.checkStringNotEmpty(ticketId, "Ticked id cannot be null or empty.");
        // For example, makeTicketPath("7") yields "/ticket/view/7".
        return new MRGSMyGamesSupportWidgetPage("/ticket/view/" + ticketId);
    }

    /**
     * Immutable, and the only state; it is also the only thing written to or read from a Parcel.
     */
    @NonNull
    private final String path;

    /**
     * Private, so pages exist only through the constants, the factory methods or CREATOR.
     */
    private MRGSMyGamesSupportWidgetPage(@NonNull String path) {
        this.path = path;
    }

    private MRGSMyGamesSupportWidgetPage(Parcel source) {
        // Without an equals override, a page rebuilt here is a new object. It compares unequal to
        // the constant it was written from, such as HOME.
        this.path = source.readString();
    }

    @NonNull
    public String getPath() {
        return path;
    }

    @NonNull
    @Override
    public String toString() {
        return "MRGSMyGamesSupportWidgetPage{" +
                "path='" + path + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Counterpart of the Parcel constructor, which reads this single string back.
        dest.writeString(this.path);
    }
}
