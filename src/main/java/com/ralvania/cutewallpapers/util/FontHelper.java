package com.ralvania.cutewallpapers.util;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.lang.reflect.Field;

/**
 * Replaces one of Typeface's static default typefaces, so every view that uses it shows the
 * app's font.
 */
public class FontHelper {
    private static final String TAG = FontHelper.class.getSimpleName();

    public static void overrideFont(Context context, String staticTypefaceFieldName, String fontAssetName) {
        try {
            Typeface typeface = Typeface.createFromAsset(context.getAssets(), fontAssetName);
            Field field = Typeface.class.getDeclaredField(staticTypefaceFieldName);
            field.setAccessible(true);
            field.set(null, typeface);
        } catch (Exception e) {
            Log.e(TAG, "Can't override " + staticTypefaceFieldName, e);
        }
    }
}
