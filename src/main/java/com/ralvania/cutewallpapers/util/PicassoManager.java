/*
 * Keeps one app-wide Picasso instance that fetches network images with OkHttp and serves dropbox
 * URIs through DropboxRequestHandler.
 */
package com.ralvania.cutewallpapers.util;

import android.annotation.SuppressLint;
import android.content.Context;

import com.dropbox.core.v2.DbxClientV2;
import com.squareup.picasso.OkHttpDownloader;
import com.squareup.picasso.Picasso;

public class PicassoManager {
    @SuppressLint({"StaticFieldLeak"})
    private static Picasso instance;

    /**
     * Returns null until init has run, and each call to init replaces the previous instance.
     */
    public static Picasso getInstance() {
        return instance;
    }

    public static void init(Context context, DbxClientV2 dropboxClient) {
        instance = new Picasso.Builder(context)
                .downloader(new OkHttpDownloader(context))
                .addRequestHandler(new DropboxRequestHandler(dropboxClient))
                .build();
    }
}
