/*
 * Static string joining, and tinting of menu icons for activities.
 */
package helpers;

import android.app.Activity;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuItem;

import androidx.core.graphics.drawable.DrawableCompat;

/**
 * Joined texts (labels, keys) and the look of the toolbar menus.
 */
public final class MenuHelper {

    private MenuHelper() {
    }

    /** The parts' texts joined: ("a", " - ", 3) gives "a - 3". */
    public static String concat(Object... parts) {
        StringBuilder sb = new StringBuilder();
        for (Object part : parts) {
            // append(Object) writes a null part as "null".
            sb.append(part);
        }
        return sb.toString();
    }

    /** Tints the menu's icons with the toolbar's control colour (colorControlNormal of the theme). */
    public static void setupMenu(Activity activity, Menu menu) {
        TypedArray a = activity.obtainStyledAttributes(new int[]{androidx.appcompat.R.attr.colorControlNormal});
        int color = a.getColor(0, 0);
        a.recycle();
        // A colour of 0, as when the theme lacks the attribute, leaves the icons untouched.
        if (color == 0) {
            return;
        }
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            Drawable icon = item.getIcon();
            if (icon != null) {
                // wrap and mutate give this item its own drawable, so the tint does not spread to
                // other users of the same icon resource.
                icon = DrawableCompat.wrap(icon).mutate();
                DrawableCompat.setTint(icon, color);
                item.setIcon(icon);
            }
        }
    }
}
