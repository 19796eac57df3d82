package games.my.mrgs.ccpa.internal.privacy;

/**
 * One third-party SDK that takes the user's CCPA choice.
 */
interface PrivacyLibrary {
    boolean isLibraryExists();

    void allowShareData();

    void preventShareData();
}
