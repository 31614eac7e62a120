/*
 * Each lookup obtains a one-element TypedArray for one attribute of the context's theme, reads
 * index 0 with 0 or a given colour as fallback, and recycles the array. The secondary-colour
 * helper then joins the alpha of one colour with the RGB of another.
 */
package com.Miralix.AllSong;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/**
 * Resolves theme attributes and the text colours of a theme.
 */
public class ThemeUtils
{
    /**
     * Resolves a colour attribute of the context's theme.
     * @param context The themed context.
     * @param attr The attribute, e.g. R.attr.colorPrimary.
     * @return The colour (the default colour of a colour state list), or 0 if the theme has none.
     */
    public static int resolveAttrColor(Context context, int attr)
    {
        TypedArray values = context.obtainStyledAttributes(new int[] { attr });
        int color = values.getColor(0, 0);
        // TypedArrays are pooled, so each one is recycled once its value has been read and before
        // returning.
        values.recycle();
        return color;
    }

    /**
     * Resolves a reference attribute of the context's theme.
     * @param context The themed context.
     * @param attr The attribute, e.g. R.attr.toolbar_theme.
     * @return The resource id, or 0 if the theme has none.
     */
    public static int resolveAttrResourceId(Context context, int attr)
    {
        TypedArray values = context.obtainStyledAttributes(new int[] { attr });
        int resId = values.getResourceId(0, 0);
        values.recycle();
        return resId;
    }

    /**
     * Wraps a context in a theme.
     * @param context The base context.
     * @param themeRes The theme or theme overlay.
     * @return A context with that theme.
     */
    public static Context createThemedContext(Context context, int themeRes)
    {
        return new ContextThemeWrapper(context, themeRes);
    }

    /**
     * Gets the primary text colour of a theme.
     * @param context The themed context.
     * @return The colour of android:textColorPrimary.
     */
    public static int getPrimaryTextColor(Context context)
    {
        return resolveAttrColor(context, android.R.attr.textColorPrimary);
    }

    /**
     * Gets a dimmed form of a colour, as dim as the theme's secondary text is.
     * @param context The themed context.
     * @param color The colour to dim.
     * @return The colour with the alpha of android:textColorSecondary; the colour itself if the theme has none.
     */
    public static int getSecondaryTextColor(Context context, int color)
    {
        TypedArray values = context.obtainStyledAttributes(new int[] { android.R.attr.textColorSecondary });
        // The fallback is the colour itself, so a theme without the attribute gives the colour
        // back unchanged.
        int secondary = values.getColor(0, color);
        values.recycle();
        // Keeps the RGB bits of color and the alpha byte of the secondary colour. For example,
        // color 0xFF336699 with a secondary of 0x8AFFFFFF gives 0x8A336699.
        return (color & 0x00FFFFFF) | (secondary & 0xFF000000);
    }
}
