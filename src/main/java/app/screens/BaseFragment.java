/*
 * Fragment base that forwards progress dismissal, with a fixed 250 ms delay, and alerts to its
 * host activity, cast to BaseActivity; while no activity is attached it does nothing.
 */
package app.screens;

public class BaseFragment extends androidx.fragment.app.Fragment {
    public final void hideProgress(final int n) {
        if (this.getActivity() != null) {
            ((BaseActivity)this.getActivity()).dismissProgressDelayed(250);
        }
    }

    /**
     * When getActivity() returns null, nothing is shown.
     */
    public final void showAlert(int titleResId, int messageResId, String alertId) {
        if (this.getActivity() != null) {
            ((BaseActivity)this.getActivity()).showAlert(titleResId, messageResId, alertId);
        }
    }
}
