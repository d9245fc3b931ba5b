package com.ralvania.cutewallpapers.util;

import android.net.Uri;

import com.a.a.e.f.ad;
import com.a.a.e.f.ae;
import com.a.a.h;
import com.c.b.t;
import com.c.b.w;
import com.c.b.y;

import java.io.IOException;

public class DropboxRequestHandler extends y {
    private final com.a.a.e.a_2 client;

    public DropboxRequestHandler(com.a.a.e.a_2 client) {
        this.client = client;
    }

    public static Uri buildUri(String filePath) {
        return new Uri.Builder().scheme("dropbox").authority("dropbox").path(filePath).build();
    }

    @Override
    public boolean a(w data) {
        // Both scheme and host must be "dropbox" to match what buildUri produces.
        return "dropbox".equals(data.d.getScheme()) && "dropbox".equals(data.d.getHost());
    }

    @Override
    public y.a_2 a(w data, int networkPolicy) throws IOException {
        try {
            // Fetches a 640x480 JPEG thumbnail of the file instead of the full image
            return new y.a_2(this.client.a().b(data.d.getPath()).a(ad.JPEG).a(ae.W640H480).b().a(), t.d.NETWORK);
        } catch (h e) {
            // The client exception is wrapped because this method may throw only IOException.
            throw new IOException(e);
        }
    }
}
