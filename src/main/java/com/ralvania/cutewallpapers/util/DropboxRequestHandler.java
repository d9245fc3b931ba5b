package com.ralvania.cutewallpapers.util;

import android.net.Uri;

import com.dropbox.core.v2.files.ThumbnailFormat;
import com.dropbox.core.v2.files.ThumbnailSize;
import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import java.io.IOException;

public class DropboxRequestHandler extends RequestHandler {
    private final DbxClientV2 client;

    public DropboxRequestHandler(DbxClientV2 client) {
        this.client = client;
    }

    public static Uri buildUri(String filePath) {
        return new Uri.Builder().scheme("dropbox").authority("dropbox").path(filePath).build();
    }

    @Override
    public boolean canHandleRequest(Request data) {
        return "dropbox".equals(data.uri.getScheme()) && "dropbox".equals(data.uri.getHost());
    }

    @Override
    public Result load(Request data, int networkPolicy) throws IOException {
        try {
            // Fetches a 640x480 JPEG thumbnail of the file instead of the full image
            return new Result(this.client.files().getThumbnailBuilder(data.uri.getPath()).withFormat(ThumbnailFormat.JPEG).withSize(ThumbnailSize.W640H480).start().getInputStream(), Picasso.LoadedFrom.NETWORK);
        } catch (DbxException e) {
            // Dropbox errors are wrapped because load may only throw IOException, and Picasso then
            // reports the request as failed.
            throw new IOException(e);
        }
    }
}
