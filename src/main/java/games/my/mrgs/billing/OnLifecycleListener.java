package games.my.mrgs.billing;

/**
 * A store that hears the host activity start and stop.
 */
interface OnLifecycleListener {
    void onStart();

    void onStop();
}
