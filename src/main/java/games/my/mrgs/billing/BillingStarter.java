package games.my.mrgs.billing;

/**
 * A store that connects to its service when asked.
 */
interface BillingStarter {
    void startConnection();
}
