/*
 * Extends the inherited setupLayout with a drawer syncState whenever useDrawer is set.
 */
package app.screens;

public class ThemedActivity extends RightDrawerActivity {
    @Override
    public final void setupLayout(int layoutId) {
        super.setupLayout(layoutId);
        if (this.useDrawer) {
            getDrawer().syncState();
        }
    }
}
