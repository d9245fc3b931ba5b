package com.ralvania.cutewallpapers.util;

import android.annotation.SuppressLint;
import android.content.Context;

import com.c.b.s;
import com.c.b.t;

/**
 * Holds the single Picasso instance; getInstance returns null until init has run.
 */
public class PicassoManager {
    @SuppressLint({"StaticFieldLeak"})
    private static t instance;

    public static t getInstance() {
        return instance;
    }

    /**
     * Must run before any adapter loads images. Each call replaces the instance with a new one
     * built around the given client.
     */
    public static void init(Context context, com.a.a.e.a_2 dropboxClient) {
        instance = new t.a_2(context)
                .a(new s(context))
                .a(new DropboxRequestHandler(dropboxClient))
                .a();
    }
}
