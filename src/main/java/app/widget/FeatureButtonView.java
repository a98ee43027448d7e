/*
 * Wraps one view looked up in an activity's layout and passes child lookups and click listeners on
 * to it.
 */
package app.widget;

import android.app.Activity;
import android.view.View;

/**
 * One home feature button: the view with the given id in the activity's layout (feature_button1,
 * feature_button2 ...). A layout without that button gives no view, and using it then throws.
 */
public final class FeatureButtonView {
    public final View view;

    public FeatureButtonView(Activity activity, int viewId) {
        // The lookup happens once, at construction, so the activity's layout must already be set.
        this.view = activity.findViewById(viewId);
    }

    public final View findViewById(int id) {
        return view.findViewById(id);
    }

    public final void setOnClickListener(View.OnClickListener listener) {
        view.setOnClickListener(listener);
    }
}
