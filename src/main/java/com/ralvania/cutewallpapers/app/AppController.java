/*
 * Applies the custom font asset at application start, before any activity is created, by passing
 * the same file to FontHelper.overrideFont for each of the four default typeface names.
 */
package com.ralvania.cutewallpapers.app;

import android.app.Application;

import com.ralvania.cutewallpapers.util.FontHelper;

public class AppController extends Application {
    public static final String TAG = AppController.class.getSimpleName();

    @Override
    public void onCreate() {
        super.onCreate();
        FontHelper.overrideFont(this, "DEFAULT", "fonts/font.ttf");
        FontHelper.overrideFont(this, "MONOSPACE", "fonts/font.ttf");
        FontHelper.overrideFont(this, "SERIF", "fonts/font.ttf");
        FontHelper.overrideFont(this, "SANS_SERIF", "fonts/font.ttf");
    }
}
