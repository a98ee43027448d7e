package app.screens;

public class ThemedActivity extends RightDrawerActivity {
    @Override
    public final void setupLayout(int i) {
        super.setupLayout(i);
        // The drawer toggle is synced only when this activity uses the drawer.
        if (this.useDrawer) {
            getDrawer().syncState();
        }
    }
}
