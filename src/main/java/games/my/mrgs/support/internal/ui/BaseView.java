package games.my.mrgs.support.internal.ui;

import androidx.annotation.NonNull;

/**
 * A view of the support screens, driven by its presenter.
 */
public interface BaseView<P extends BasePresenter> {

    void setPresenter(@NonNull P presenter);
}
