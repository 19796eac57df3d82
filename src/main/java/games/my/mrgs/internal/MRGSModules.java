/*
 * Catalogue of optional SDK modules, each given as a package path plus a class name. fullName
 * joins the two into the fully qualified class name that MRGSModulesManager checks and
 * instantiates by reflection, so a module is used only if that exact class is present. Declaration
 * order matters: modules are created and initialised in the order the constants appear, since the
 * manager iterates values(). For example, BILLING yields
 * "games.my.mrgs.billing.MRGSBillingModule". Renaming or moving a module class requires updating
 * its entry here, or it will silently stop loading.
 */
package games.my.mrgs.internal;

import androidx.annotation.NonNull;

public enum MRGSModules {
    /**
     * Constants are processed in this order during module creation and init.
     */
    MOB_TRACKING("games.my.mrgs.mobtracking", "MRGSMobTrackingModuleProxy"),
    BILLING("games.my.mrgs.billing", "MRGSBillingModule"),
    IN_TOUCH_PAY("games.my.mrgs.billing.intouchpay", "MRGSInTouchPayModuleProxy"),
    STORE_BILLING("games.my.mrgs.billing.store", "MRGSBillingStoreModuleProxy"),
    NOTIFICATIONS("games.my.mrgs.notifications.internal", "MRGSNotificationsModule"),
    STORE_NOTIFICATIONS("games.my.mrgs.notifications.store", "MRGSNotificationsStoreModuleProxy"),
    GDPR("games.my.mrgs.gdpr.internal", "MRGSGDPRModule"),
    MY_GAMES_SUPPORT("games.my.mrgs.support.internal", "MRGSMyGamesSupportModule"),
    ANALYTICS("games.my.mrgs.analytics.internal", "MRGSAnalyticsModule"),
    FIREBASE("games.my.mrgs.firebase.internal", "MRGSFirebaseModule"),
    ADVERTISING("games.my.mrgs.advertising.internal", "MRGSAdvertisingModule"),
    IRON_SOURCE("games.my.mrgs.ironsource.internal", "MRGSIronSourceModule"),
    GAME_CENTER("games.my.mrgs.gc", "MRGSGameCenterModule"),
    AUTHENTICATION("games.my.mrgs.authentication.internal", "MRGSAuthenticationModule"),
    AUTHENTICATION_AMAZON("games.my.mrgs.authentication.amazon.internal", "MRGSAuthenticationAmazonModule"),
    AUTHENTICATION_FB("games.my.mrgs.authentication.facebook.internal", "MRGSFacebookAuthenticationModule"),
    AUTHENTICATION_GOOGLE_SIGN_IN("games.my.mrgs.authentication.google.signin.internal", "MRGSGoogleSignInModule"),
    AUTHENTICATION_GOOGLE_PLAY_GAMES("games.my.mrgs.authentication.google.play.internal", "MRGSGooglePlayGameModule"),
    IN_TOUCH("games.my.mrgs.authentication.intouch", "MRGSInTouchModuleProxy"),
    IN_TOUCH_ID("games.my.mrgs.authentication.intouchid", "MRGSInTouchIdModuleProxy"),
    REC_SYS("games.my.mrgs.recsys.internal", "MRGSRecommendationsModule"),
    SHOWCASE("games.my.mrgs.showcase.internal", "MRGSShowcaseModule");

    /**
     * Package name of the module class, without a trailing dot.
     */
    @NonNull
    public final String path;
    @NonNull
    public final String moduleName;

    MRGSModules(@NonNull String path, @NonNull String moduleName) {
        this.path = path;
        this.moduleName = moduleName;
    }

    /**
     * Example: GDPR gives "games.my.mrgs.gdpr.internal" + "." + "MRGSGDPRModule" =
     * "games.my.mrgs.gdpr.internal.MRGSGDPRModule".
     */
    @NonNull
    public String fullName() {
        return this.path + "." + this.moduleName;
    }
}
