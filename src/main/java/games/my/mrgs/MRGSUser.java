package games.my.mrgs;

/**
 * The current user of the application.
 */
public interface MRGSUser {
    String getUserId();

    int getLoginTime();

    int getRegisterTime();
}
