/*
 * Defines the public entry point for the MyGames support widget: a process-wide singleton whose
 * behaviour comes from MyGamesSupportWrapper. It also carries the error codes, widget themes and a
 * Parcelable social Credential that callers pass in. getInstance lazily creates the single
 * wrapper. The abstract methods show the widget, manage the custom user id and notification
 * listener, and handle account deletion and ticket checks through callbacks.
 */
package games.my.mrgs.support;

import android.app.Activity;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.support.internal.MyGamesSupportWrapper;
import games.my.mrgs.utils.optional.BiConsumer;
import games.my.mrgs.utils.optional.Consumer;

public abstract class MRGSMyGamesSupport {

    /**
     * Error codes reported to callers. They are public constants, so changing a value changes what
     * client code compares against.
     */
    public static final int ERROR_USER_NOT_SET = 1010;
    public static final int ERROR_PROJECT_ID_INVALID = 1011;
    public static final int UNKNOWN_ERROR = 1020;
    public static final int INVALID_PARAMS = 1021;
    public static final int NETWORK_ERROR = 1022;
    public static final int TICKET_NOT_FOUND = 1023;

    /**
     * Volatile, so a thread that sees a non-null reference also sees the fully constructed
     * wrapper, as the double-checked locking in getInstance requires.
     */
    private static volatile MRGSMyGamesSupport instance;

    public enum WidgetTheme {
        /**
         * SYSTEM carries an empty theme name, while the other three name a concrete theme.
         */
        LIGHT("light-default"), DARK("dark-default"), DARK_ORANGE("dark-orange"), SYSTEM("");

        @NonNull
        public final String themeName;

        WidgetTheme(@NonNull String themeName) {
            this.themeName = themeName;
        }
    }

    public static final class Credential implements Parcelable {

        @NonNull
        public static final Parcelable.Creator<Credential> CREATOR = new Parcelable.Creator<Credential>() {
            @Override
            public Credential createFromParcel(Parcel source) {
                return new Credential(source);
            }

            @Override
            public Credential[] newArray(int size) {
                return new Credential[size];
            }
        };

        private static final String J_NETWORK = "network";
        private static final String J_TOKEN = "token";

        /**
         * shortName is the value sent under the network key; for example, FACEBOOK becomes "fb".
         */
        public enum SocialNetwork {
            FACEBOOK("fb"),
            MY_GAMES("mygames");

            @NonNull
            final String shortName;

            SocialNetwork(@NonNull String shortName) {
                this.shortName = shortName;
            }
        }

        @NonNull
        public final SocialNetwork socialNetwork;

        @NonNull
        public final String token;

        public Credential(@NonNull SocialNetwork socialNetwork, @NonNull String token) {
            this.socialNetwork = socialNetwork;
            this.token = token;
        }

        Credential(Parcel source) {
            // Reads the fields in the order writeToParcel writes them. The network is restored
            // from its ordinal, so the writing and reading sides need the same enum order.
            this.socialNetwork = SocialNetwork.values()[source.readInt()];
            this.token = source.readString();
        }

        @NonNull
        public MRGSMap toMRGSMap() {
            // For example, new Credential(MY_GAMES, "abc") yields network=mygames and token=abc.
            final MRGSMap json = new MRGSMap();
            json.put(J_NETWORK, socialNetwork.shortName);
            json.put(J_TOKEN, token);
            return json;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Writes the enum ordinal rather than its name; the Parcel constructor does the
            // matching read.
            dest.writeInt(this.socialNetwork.ordinal());
            dest.writeString(this.token);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (o == null || getClass() != o.getClass())
                return false;
            final Credential that = (Credential) o;
            // Equality covers both network and token, consistent with hashCode, so equal
            // credentials behave as one key in hash-based collections.
            return socialNetwork == that.socialNetwork && token.equals(that.token);
        }

        @Override
        public int hashCode() {
            int result = socialNetwork.hashCode();
            return 31 * result + token.hashCode();
        }
    }

    /**
     * @return instance of MRGSMyGamesSupport.
     */
    @NonNull
    public static MRGSMyGamesSupport getInstance() {
        // Reads the volatile field once into a local, so the common path after creation costs one
        // volatile read and no lock. The second check inside the lock stops two threads from each
        // creating a wrapper.
        MRGSMyGamesSupport localInstance = instance;
        if (localInstance == null) {
            synchronized (MRGSMyGamesSupport.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new MyGamesSupportWrapper();
                }
            }
        }

        return localInstance;
    }

    /**
     * Shows the support widget.
     */
    public abstract void show(@NonNull Activity activity);

    /**
     * Shows the support widget and reports errors to the callback.
     */
    public abstract void show(@NonNull Activity activity, Consumer<MRGSError> callback);

    /**
     * Shows the support widget with the given config.
     */
    public abstract void show(@NonNull Activity activity, MRGSMyGamesSupportWidgetConfig config);

    /**
     * Shows the support widget with the given config and reports errors to the callback.
     */
    public abstract void show(@NonNull Activity activity, MRGSMyGamesSupportWidgetConfig config, Consumer<MRGSError> callback);

    @Nullable
    public abstract String getCustomUserId();

    public abstract void setCustomUserId(@Nullable String customUserId);

    public abstract void setSupportNotificationListener(
            @Nullable MRGSMyGamesSupportNotificationListener supportNotificationListener);

    /**
     * Sends a request to delete the user account.
     */
    public abstract void requestAccountDeletion(@NonNull BiConsumer<MRGSMyGamesSupportTicket, MRGSError> callback);

    /**
     * Cancels the account deletion request with the given ticket id.
     */
    public abstract void cancelAccountDeletionRequest(long ticketId,
            @NonNull Consumer<MRGSError> callback);

    /**
     * Checks the support tickets.
     */
    public abstract void checkTickets(@NonNull BiConsumer<Integer, MRGSError> callback);
}
