package games.my.mrgs;

import androidx.annotation.NonNull;

import games.my.mrgs.internal.MRGSUsersImpl;
import games.my.mrgs.utils.optional.Optional;

/**
 * Manager for User data
 *
 */
public abstract class MRGSUsers {

    /**
     * Volatile, so a thread that sees a non-null instance also sees it fully constructed.
     */
    private static volatile MRGSUsers instance;

    /**
     * Returns common User manager
     *
     * @return common User manager
     */
    public @NonNull static MRGSUsers getInstance() {
        // Double-checked locking takes the lock only while no instance exists. The inner check
        // stops two threads from both creating one.
        if (instance == null) {
            synchronized (MRGSUsers.class) {
                if (instance == null) {
                    instance = new MRGSUsersImpl();
                }
            }
        }
        return instance;
    }

    /**
     * Returns user identifier
     *
     * @return user identifier
     */
    public abstract String getCurrentUserId();

    public abstract String generateUserIdentifier();

    /**
     * Returns user identifier
     *
     * @return optional user identifier
     */
    public abstract @NonNull Optional<String> getCurrentUserIdOptional();

    /**
     * Returns current User data
     *
     * @return the current User data.
     */
    public abstract MRGSUser getCurrentUser();

    /**
     * Sets user identifier
     *
     * @param userId user identifier
     */
    public abstract void setUserId(String userId);

    /**
     * This method send user data to the server.
     * @param json json string with user data
     */
    public abstract void sendUserJsonData(String json);

    /**
     * Marks user as cheater
     *
     * @param type the cheater type
     * @param reason the cheater reason
     */
    public abstract void markUserAsCheater(int type, int reason);

    /**
     * Marks user as cheater
     *
     * @param type the cheater type
     * @param reason the cheater reason
     * @param details the cheater details
     */
    public abstract void markUserAsCheater(int type, int reason, String details);

    public abstract void logoutCurrentUser();
}
