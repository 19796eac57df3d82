package games.my.mrgs.support.internal.ui;

/**
 * A presenter of the support screens.
 */
public interface BasePresenter {
}
