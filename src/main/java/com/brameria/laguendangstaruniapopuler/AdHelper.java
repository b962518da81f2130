/*
 * Gives every screen two static ad calls, loadAd with its activity and container, and refresh;
 * both return at once and change nothing.
 */
package com.brameria.laguendangstaruniapopuler;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad service, which is not part of this project: it loads and shows no ad, and
 * leaves the screens' ad container empty.
 */
public class AdHelper {

    public static void loadAd(Activity activity, LinearLayout container) {
    }

    public static void refresh() {
    }
}
