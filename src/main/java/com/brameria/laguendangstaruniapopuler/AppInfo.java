/*
 * Answers two questions the screens ask about the app: the theme's accent colour, and the label
 * the package manager reports for the application.
 */
package com.brameria.laguendangstaruniapopuler;

import android.content.Context;

/**
 * What the screens show of the app itself.
 */
public class AppInfo {

    /** The theme's accent colour. */
    public static int getAccentColor(Context context) {
        return ThemeUtils.getAttributeColor(context, R.attr.colorAccent);
    }

    /** The app's name, as the launcher shows it, whatever the colour. */
    public static String getAppName(Context context, int accentColor) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
