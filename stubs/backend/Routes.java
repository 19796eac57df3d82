// Stand-in for the SDK's backend server: the answers per action (see Backend).
package backend;

/**
 * Installs the handler of every action the backend stand-in answers beyond a plain "OK". Each
 * area keeps its handlers in a class of its own and is installed here.
 */
final class Routes {
    private Routes() {
    }

    static void install(Backend backend) {
        CoreRoutes.install(backend);
        IntegrationRoutes.install(backend);
        SupportRoutes.install(backend);
        NotificationRoutes.install(backend);
        BillingRoutes.install(backend);
        PrivacyRoutes.install(backend);
        AdvertisingRoutes.install(backend);
    }
}
