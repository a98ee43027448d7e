package app.screens;

public class BaseFragment extends androidx.fragment.app.k_2 {
    /**
     * The delay is always 250 ms, whatever n is.
     */
    public final void hideProgress(final int n) {
        if (this.k() != null) {
            ((BaseActivity)this.k()).dismissProgressDelayed(250);
        }
    }

    /**
     * When k() returns null, nothing is shown.
     */
    public final void showAlert(int titleResId, int messageResId, String alertId) {
        if (this.k() != null) {
            ((BaseActivity)this.k()).showAlert(titleResId, messageResId, alertId);
        }
    }
}
