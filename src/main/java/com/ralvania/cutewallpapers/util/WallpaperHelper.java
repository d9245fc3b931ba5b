/*
 * Provides wallpaper actions: measuring the screen width, copying a file from app-private storage
 * into a named folder under the public Pictures directory, sharing a file through a FileProvider
 * chooser, and setting a bitmap as the device wallpaper with a toast for the outcome. The gallery
 * folder name comes from a Preferences instance created once with the helper.
 */
package com.ralvania.cutewallpapers.util;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Environment;
import android.support.v4.app.ShareCompat;
import android.support.v4.content.FileProvider;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import com.ralvania.dragonwallpapers.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class WallpaperHelper {
    private String TAG = WallpaperHelper.class.getSimpleName();
    private Context context;
    private Preferences prefs;

    public WallpaperHelper(Context context) {
        this.context = context;
        this.prefs = new Preferences(this.context);
    }

    public int getScreenWidth() {
        Display display = ((WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        try {
            display.getSize(size);
        } catch (NoSuchMethodError e) {
            size.x = display.getWidth();
            size.y = display.getHeight();
        }
        return size.x;
    }

    public File copyToGallery(String fileName) throws IOException {
        File gallery;
        // The source is a file in the app's private files directory; if it does not exist, the
        // method returns null.
        File sourceFile = this.context.getFileStreamPath(fileName);
        File newFile = null;
        if (sourceFile.exists()) {
            gallery = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), this.prefs.getGalleryName());
            // mkdirs also creates the Pictures directory when it doesn't exist yet.
            if (!gallery.exists() && !gallery.mkdirs()) {
                return null;
            }
            // Any existing file with the same name in the gallery folder is overwritten.
            File targetFile = new File(gallery.getPath() + File.separator + fileName);
            FileChannel inChannel = null;
            FileChannel outChannel;
            try {
                inChannel = new FileInputStream(sourceFile).getChannel();
                // If this open fails, the input channel opened on the line above is closed below.
                outChannel = new FileOutputStream(targetFile).getChannel();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                if (inChannel != null) {
                    inChannel.close();
                }
                return null;
            }
            try {
                if (inChannel != null) {
                    // Copies the whole file, from position 0 through its size, in one channel
                    // transfer.
                    inChannel.transferTo(0, inChannel.size(), outChannel);
                }
            } catch (Throwable th) {
                if (inChannel != null) {
                    inChannel.close();
                }
                outChannel.close();
                throw th;
            }
            if (inChannel != null) {
                inChannel.close();
            }
            outChannel.close();
            newFile = targetFile;
        }
        return newFile;
    }

    /**
     * getUriForFile throws IllegalArgumentException if the file lies outside the paths configured
     * for that provider authority.
     */
    public void shareImage(Activity activity, File imgPath) {
        // Shares through a FileProvider URI that the receiving app is granted to read.
        activity.startActivity(ShareCompat.IntentBuilder.from(activity).setType("image/jpeg").setStream(FileProvider.getUriForFile(activity, "com.ralvania.dragonwallpapers", imgPath)).setChooserTitle("Share with").createChooserIntent().addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
    }

    public boolean setWallpaper(Bitmap croppedBitmap) {
        try {
            // Toasts need a thread with a Looper, so call this from the main thread.
            WallpaperManager.getInstance(this.context).setBitmap(croppedBitmap);
            Toast.makeText(this.context, this.context.getString(R.string.toast_wallpaper_set), Toast.LENGTH_LONG).show();
            return true;
        } catch (Exception e) {
            // Any failure, including an IOException from setBitmap, shows the failure toast and
            // returns false.
            e.printStackTrace();
            Toast.makeText(this.context, this.context.getString(R.string.toast_wallpaper_set_failed), Toast.LENGTH_LONG).show();
            return false;
        }
    }
}
