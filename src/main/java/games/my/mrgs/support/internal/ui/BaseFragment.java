package games.my.mrgs.support.internal.ui;

import android.app.Fragment;

/**
 * A fragment of the support screens; its activity hands it the back press first.
 */
public abstract class BaseFragment extends Fragment {

    /**
     * @return true if the fragment handled the back press.
     */
    public boolean onBackPressed() {
        return false;
    }
}
