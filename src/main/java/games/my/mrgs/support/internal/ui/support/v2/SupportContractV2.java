/*
 * Contract between the web support screen's presenter and view: the presenter authenticates and
 * supplies the widget config, while the view loads the resulting login URL, reports errors, closes
 * itself and sends results through a ResultReceiver.
 */
package games.my.mrgs.support.internal.ui.support.v2;

import android.os.ResultReceiver;

import androidx.annotation.NonNull;

import games.my.mrgs.support.MRGSMyGamesSupportWidgetConfig;
import games.my.mrgs.support.internal.ui.BasePresenter;
import games.my.mrgs.support.internal.ui.BaseView;

/**
 * Class provide the contract within view and presenter.
 */
public interface SupportContractV2 {

    interface Presenter extends BasePresenter {

        void detach();

        void auth();

        @NonNull
        MRGSMyGamesSupportWidgetConfig getWidgetConfig();
    }

    interface View extends BaseView<Presenter> {

        void finish();

        /**
         * Receives the URL that the view should load once authentication succeeds.
         */
        void onLogin(@NonNull String url);

        void onError(@NonNull String error);

        void setResultReceiver(@NonNull ResultReceiver callback);
    }
}
