/*
 * Splits the COPPA dialog into a view, which only draws pages, the loader, errors and the
 * keyboard, and a presenter. The view drives the presenter on content load, back press and detach,
 * and the presenter also receives the web page events.
 */
package games.my.mrgs.coppa.internal.ui;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

interface Contract {

    interface View {
        Context getContext();

        Activity getActivity();

        void showPage(@NonNull String url);

        void closeDialog();

        void showLoader(@NonNull String text);

        void hideLoader();

        void showError(@NonNull String title, @NonNull String message);

        void hideKeyboard();
    }

    interface Presenter extends WebClient.WebClientHandler {

        void loadContent();

        void onDetach();

        void onBackPressed();
    }
}
