/*
 * Resolves attributes of a Context's theme, or of a copy with a style laid over it, into resource
 * ids and colour ints. Every colour lookup goes through getColor, which reads one attribute from a
 * TypedArray and falls back when it holds no colour.
 */
package com.normerio.AlanWalkerBestSOng;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads styles and colours from the current theme for the toolbar and the player controls.
 */
public final class ThemeUtils {

    /**
     * Returns the resource id a theme attribute points to, or 0 when the theme does not set it.
     */
    public static int getAttrResourceId(Context context, int attrId) {
        TypedValue value = new TypedValue();
        // resolveRefs true follows references to the final value. A fresh TypedValue's resourceId
        // is 0, which is what an unset attribute or a literal value leaves.
        context.getTheme().resolveAttribute(attrId, value, true);
        return value.resourceId;
    }

    /**
     * Returns the context's theme with the style (e.g. the toolbar theme) applied over it.
     */
    public static Resources.Theme getToolbarTheme(Context context, int styleResId) {
        Resources.Theme theme = context.getResources().newTheme();
        // setTo copies the context theme, so the forced applyStyle changes only this new theme.
        theme.setTo(context.getTheme());
        theme.applyStyle(styleResId, true);
        return theme;
    }

    /**
     * Returns the primary text colour of the theme, or white when it sets none.
     */
    public static int getTextColor(Resources.Theme theme) {
        return getColor(theme, android.R.attr.textColorPrimary, Color.WHITE);
    }

    /**
     * Returns the secondary text colour of the theme, or the fallback when it sets none.
     */
    public static int getSecondaryColor(Resources.Theme theme, int fallbackColor) {
        return getColor(theme, android.R.attr.textColorSecondary, fallbackColor);
    }

    /**
     * Returns the colour a theme attribute names, or -1 (the callers' "no colour") when it names none.
     */
    public static int getAttrColor(Context context, int attrId) {
        // -1 is also opaque white as a colour int, so a white attribute and a missing one return
        // the same value.
        return getColor(context.getTheme(), attrId, -1);
    }

    private static int getColor(Resources.Theme theme, int attrId, int fallbackColor) {
        TypedArray a = theme.obtainStyledAttributes(new int[] {attrId});
        try {
            // A colour state list gives its default colour.
            return a.getColor(0, fallbackColor);
        } finally {
            // recycle returns the array to the pool, and finally runs it even when getColor
            // throws.
            a.recycle();
        }
    }
}
