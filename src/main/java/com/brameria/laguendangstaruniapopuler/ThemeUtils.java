/*
 * Derives control colours from a theme. getPrimaryColor overlays a style and reads colorPrimary
 * through getAttributeColor. getContrastColor and getMutedColor then build foreground and
 * off-state colours from that base.
 */
package com.brameria.laguendangstaruniapopuler;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours for the music controls, taken from the theme's toolbar_theme style.
 */
public class ThemeUtils {

    /** The resource id that a theme attribute names, or 0 when the theme does not set it. */
    public static int findAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references, so an attribute that points at another attribute still
        // yields the final resource id.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** The colorPrimary of the app theme with the given style laid over it. */
    public static int getPrimaryColor(Context context, int themeResId) {
        return getAttributeColor(new ContextThemeWrapper(context, themeResId), R.attr.colorPrimary);
    }

    /** White on a dark colour, black on a light one. */
    public static int getContrastColor(int color) {
        // This is a weighted brightness from 0 to 1, e.g. red (255,0,0) gives 0.299 and so white
        // text, while yellow (255,255,0) gives 0.886 and so black text.
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color)
                + 0.114 * Color.blue(color)) / 255;
        return luminance < 0.5 ? Color.WHITE : Color.BLACK;
    }

    /** Halfway between the base colour and the foreground: for indicators that are off. */
    public static int getMutedColor(int base, int foreground) {
        // The alpha is dropped and the result is opaque; e.g. black with white gives (127,127,127)
        // because of integer division.
        return Color.rgb((Color.red(base) + Color.red(foreground)) / 2,
                (Color.green(base) + Color.green(foreground)) / 2,
                (Color.blue(base) + Color.blue(foreground)) / 2);
    }

    /** The colour a theme attribute gives, or 0 when the theme does not set it. */
    public static int getAttributeColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        // The default 0 is returned when the attribute is unset.
        int color = a.getColor(0, 0);
        // The TypedArray is recycled only after the colour has been read out.
        a.recycle();
        return color;
    }
}
