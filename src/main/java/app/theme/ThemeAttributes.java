/*
 * Reads theme attributes from a Context once into final fields: a compact layout flag, three
 * colors and the display density. Each color attribute either refers to a color resource, which is
 * resolved through ColorResources, or holds the color value directly. An attribute that does not
 * resolve leaves its color at 0.
 */
package app.theme;

import attrs.AttrLookup;
import compat.content.ColorResources;

import android.content.Context;
import android.util.TypedValue;

public final class ThemeAttributes {
    /**
     * 51.0 / 10.0 is 5.1, which rounds to 5.
     */
    public static final int DEFAULT_COLUMNS = (int)Math.round(51.0 / 10.0);

    public final boolean useCompactLayout;

    public final int primaryColor;
    public final int accentColor;
    public final int textColor;

    public final float density;

    public ThemeAttributes(Context context) {
        // False is used when the theme does not define the attribute.
        boolean compactLayout = AttrLookup.getBoolean(context, R.attr.atom_theme_compact_layout, false);

        // A color attribute either points at a color resource or holds the color value itself
        TypedValue primaryValue = AttrLookup.resolve(context, R.attr.atom_theme_primary_color);
        Integer primaryColor = null;
        if (primaryValue != null) {
            int resourceId = primaryValue.resourceId;
            // A nonzero resourceId means the attribute refers to a resource; 0 means data holds
            // the color itself.
            primaryColor = resourceId != 0 ? ColorResources.getColor(context, resourceId) : primaryValue.data;
        }

        TypedValue accentValue = AttrLookup.resolve(context, R.attr.atom_theme_accent_color);
        Integer accentColor = null;
        if (accentValue != null) {
            int resourceId = accentValue.resourceId;
            accentColor = resourceId != 0 ? ColorResources.getColor(context, resourceId) : accentValue.data;
        }

        TypedValue textValue = AttrLookup.resolve(context, R.attr.atom_theme_text_color);
        Integer textColor = null;
        if (textValue != null) {
            int resourceId = textValue.resourceId;
            textColor = resourceId != 0 ? ColorResources.getColor(context, resourceId) : textValue.data;
        }

        this.useCompactLayout = compactLayout;
        // A color that did not resolve becomes 0, which as an ARGB value is fully transparent
        // black.
        this.primaryColor = primaryColor != null ? primaryColor.intValue() : 0;
        this.accentColor = accentColor != null ? accentColor.intValue() : 0;
        this.textColor = textColor != null ? textColor.intValue() : 0;

        // Density is the display's scale factor, for example 2.0 on a screen where 1 dp equals 2
        // pixels.
        this.density = context.getResources().getDisplayMetrics().density;
    }
}
