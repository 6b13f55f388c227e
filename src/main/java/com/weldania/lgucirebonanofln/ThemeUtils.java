/*
 * Colour helpers. Two of them read theme attributes and one reads colorPrimary from a given style.
 * Two pure functions pick a readable text colour and average two colours. The lookups return 0
 * when an attribute is absent, which is also fully transparent black.
 */
package com.weldania.lgucirebonanofln;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/** Colours read from the theme, and the contrast and blend of two colours. */
final class ThemeUtils
{
    private ThemeUtils()
    {
    }

    /** The resource that a theme attribute points at, or 0. */
    static int resolveThemeResId(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        // Resolves references all the way through; a literal value with no resource gives 0.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The colour that a theme attribute gives, or 0. */
    static int resolveColor(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true))
            return 0;
        // A reference resolves to a colour resource read through Resources; a literal colour comes
        // back directly in data.
        return value.resourceId != 0 ? context.getResources().getColor(value.resourceId) : value.data;
    }

    /** The background colour (colorPrimary) of a style such as the toolbar theme. */
    static int getThemeStyle(Context context, int styleResId)
    {
        TypedArray a = context.obtainStyledAttributes(styleResId, new int[]{R.attr.colorPrimary});
        try
        {
            // When the style does not set colorPrimary, the theme's own colorPrimary is the
            // fallback.
            return a.getColor(0, resolveColor(context, R.attr.colorPrimary));
        }
        finally
        {
            a.recycle();
        }
    }

    /** Black or white, whichever reads better on the given colour. */
    static int contrastColor(int color)
    {
        // Weighted brightness from 0 to 1. For example, pure red gives 0.299, so white is chosen;
        // pure yellow gives 0.886, so black.
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return luminance > 0.5 ? Color.BLACK : Color.WHITE;
    }

    /** The colour half way between the two. */
    static int blend(int a, int b)
    {
        // Every channel, alpha included, is averaged with integer division that rounds down;
        // opaque black and white give 127 in each colour channel.
        return Color.argb((Color.alpha(a) + Color.alpha(b)) / 2, (Color.red(a) + Color.red(b)) / 2,
                          (Color.green(a) + Color.green(b)) / 2, (Color.blue(a) + Color.blue(b)) / 2);
    }
}
