/*
 * Runs the grid, the full-screen view and setting a wallpaper against three photos written to a
 * temporary folder and served by DropboxStandIn. Before each test it starts DropboxStandIn and
 * launches the app to the grid; after each test it stops DropboxStandIn. Native graphics mode
 * gives bitmaps real pixels, which the wallpaper test reads. Each activity is built from the
 * intent the previous one started, and results are passed back by hand through receiveResult.
 */
package com.ralvania.cutewallpapers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ListView;

import com.ralvania.cutewallpapers.util.Photo;
import com.ralvania.cutewallpapers.util.Preferences;
import com.ralvania.dragonwallpapers.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import standin.DropboxStandIn;

/**
 * The grid, the full-screen view and setting a wallpaper, on three photos the stand-in serves.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainFlowTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private DropboxStandIn dropbox;
    private MainActivity main;
    private GridView grid;
    /**
     * The a.jpg file, which one test renames to make its download fail.
     */
    private File photo;

    @Before
    public void launch() throws Exception {
        // 1600x400, red on the left and blue on the right: much wider than the screen.
        photo = AppFlow.image(folder.getRoot(), "a.jpg", 1600, 400);
        AppFlow.image(folder.getRoot(), "b.jpg", 800, 600);
        AppFlow.image(folder.getRoot(), "c.jpg", 800, 600);
        dropbox = DropboxStandIn.start(folder.getRoot());
        main = AppFlow.launch().get();
        grid = (GridView) main.findViewById(R.id.grid_view);
    }

    @After
    public void stopDropbox() {
        dropbox.stop();
    }

    private ImageView thumbnail(int position) {
        // The child index equals the adapter position only while all three cells fit unscrolled.
        return (ImageView) grid.getChildAt(position).findViewById(R.id.thumbnail);
    }

    @Test
    public void gridShowsEachThumbnailAtScreenWidthOverColumns() throws Exception {
        // Waits until all three thumbnails have loaded images.
        AppFlow.waitFor(() -> grid.getChildCount() == 3 && thumbnail(0).getDrawable() != null
                && thumbnail(1).getDrawable() != null && thumbnail(2).getDrawable() != null);
        for (int i = 0; i < 3; i++)
            assertEquals(main.getResources().getDisplayMetrics().widthPixels / 2, thumbnail(i).getLayoutParams().width);
        // The stand-in's 640x480 thumbnail of an 800x600 photo, through DropboxRequestHandler.
        assertEquals(640, thumbnail(1).getDrawable().getIntrinsicWidth());
        // No photo starts as a favorite.
        assertFalse(((Photo) grid.getAdapter().getItem(0)).isFavorite());
    }

    @Test
    public void fullScreenDownloadsIntoPrivateStorageAndRetriesAFailure() throws Exception {
        File hidden = new File(folder.getRoot(), "hidden");
        // With a.jpg gone from the served folder, the first download fails.
        assertTrue(photo.renameTo(hidden));
        ActivityController<FullScreenViewActivity> controller = AppFlow.open(main, 0);
        FullScreenViewActivity fullScreen = controller.get();
        View noInternet = fullScreen.findViewById(R.id.textViewNoInternet);
        AppFlow.waitFor(() -> noInternet.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, noInternet.getVisibility());

        // Stopped, the screen drops its pending retry; started again, it loads again.
        controller.pause().stop();
        assertTrue(hidden.renameTo(photo));
        // The download's target in the app's private files, named after the photo.
        File cached = fullScreen.getFileStreamPath("a.jpg");
        // The 10 s wait spans a 5000 ms retry, which would now find the file; a length that stays
        // 0 shows that no retry ran while stopped.
        AppFlow.waitFor(() -> cached.length() > 0);
        assertEquals(0, cached.length());

        // A download broken off halfway is not taken for a cached file on the retry.
        dropbox.breakNextDownload = true;
        controller.restart().resume();
        AppFlow.waitForImage(fullScreen);
        // The flag going back to false shows the broken download happened before the good one.
        assertFalse(dropbox.breakNextDownload);
        assertEquals(View.GONE, noInternet.getVisibility());
        // Identical bytes show the cached copy is whole, not the broken-off part.
        assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(cached.toPath()));
    }

    @Test
    public void favoriteChangesReachTheDrawersFavoritesView() throws Exception {
        // Position 1 is b.jpg in the all-photos grid; one toggle changes a favorite, hence
        // RESULT_OK.
        assertEquals(Activity.RESULT_OK, toggleFavoriteAndGoBack(1, 1));
        ((ListView) main.findViewById(R.id.drawerList)).performItemClick(null, 1, 1);
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals("b.jpg", ((Photo) grid.getAdapter().getItem(0)).getName());

        // Toggled twice is no change.
        assertEquals(Activity.RESULT_CANCELED, toggleFavoriteAndGoBack(0, 2));
        // Position 0 is now b.jpg, the only favorite; one more toggle removes it, and
        // onActivityResult refilters the favorites view to empty.
        assertEquals(Activity.RESULT_OK, toggleFavoriteAndGoBack(0, 1));
        assertFalse(new Preferences(main).isFavorite("b.jpg"));
        assertEquals(0, grid.getAdapter().getCount());
    }

    /**
     * Opens the photo and toggles favorite the given number of times. It then goes back and hands
     * the result code to MainActivity's onActivityResult as the system would, and returns that
     * code.
     */
    private int toggleFavoriteAndGoBack(int position, int times) throws Exception {
        FullScreenViewActivity fullScreen = AppFlow.open(main, position).get();
        AppFlow.waitForImage(fullScreen);
        for (int i = 0; i < times; i++)
            shadowOf(fullScreen).clickMenuItem(R.id.action_favorite);
        fullScreen.onBackPressed();
        shadowOf(main).receiveResult(fullScreen.getIntent(), shadowOf(fullScreen).getResultCode(), shadowOf(fullScreen).getResultIntent());
        return shadowOf(fullScreen).getResultCode();
    }

    @Test
    public void shareStartsAChooserWithAFileProviderUri() throws Exception {
        FullScreenViewActivity fullScreen = AppFlow.open(main, 0).get();
        AppFlow.waitForImage(fullScreen);
        shadowOf(fullScreen).clickMenuItem(R.id.action_share);

        Intent chooser = shadowOf(fullScreen).getNextStartedActivity();
        // The chooser wraps the send intent, whose stream is a content URI under the app's
        // authority rather than a file path.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri stream = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.ralvania.dragonwallpapers/wallpapers/a.jpg", stream.toString());
    }

    @Test
    public void saveCopiesToTheGalleryAndToastsItsPath() throws Exception {
        // Granted up front, so the save goes through without a permission request.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        FullScreenViewActivity fullScreen = AppFlow.open(main, 0).get();
        AppFlow.waitForImage(fullScreen);
        AppFlow.tapFloatingButton(fullScreen, R.string.action_save);

        // Expected in a "Dragon Wallpapers" folder under the public Pictures folder, named as
        // served.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Dragon Wallpapers/a.jpg");
        assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(copy.toPath()));
        assertEquals("Saved to \"" + copy.getAbsolutePath() + "\"", ShadowToast.getTextOfLatestToast());

        // A refused set-wallpaper grant only tells so: it saves nothing and toasts once.
        int toasts = ShadowToast.shownToastCount();
        // Request code 1, with the permission denied.
        fullScreen.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
    }

    @Test
    public void adIsShownWhenLoadedElseLoaded() {
        // Loaded by the time the grid is set up; the first open shows the ad, leaving it unloaded,
        // and the second open finds it unloaded and loads another.
        assertTrue(MainActivity.interstitialAd.isLoaded());
        AppFlow.open(main, 0);
        assertFalse(MainActivity.interstitialAd.isLoaded());
        AppFlow.open(main, 0);
        assertTrue(MainActivity.interstitialAd.isLoaded());
    }

    @Test
    public void setCutsOneScreenWhereScrolledAndFullScreenFinishes() throws Exception {
        FullScreenViewActivity fullScreen = AppFlow.open(main, 0).get();
        AppFlow.waitForImage(fullScreen);
        AppFlow.tapFloatingButton(fullScreen, R.string.action_set_as_wallpaper);
        Intent request = shadowOf(fullScreen).getNextStartedActivityForResult().intent;
        SetWallpaperActivity setWallpaper = Robolectric.buildActivity(SetWallpaperActivity.class, request).setup().get();
        // Runs pending main-thread work, such as layout, before the scroll.
        shadowOf(Looper.getMainLooper()).idle();

        ((HorizontalScrollView) setWallpaper.findViewById(R.id.scrollView)).scrollTo(100000, 0);
        setWallpaper.findViewById(R.id.buttonSet).performClick();

        Bitmap wallpaper = shadowOf(WallpaperManager.getInstance(setWallpaper)).getBitmap(WallpaperManager.FLAG_SYSTEM);
        // Exactly one screen wide.
        assertEquals(main.getResources().getDisplayMetrics().widthPixels, wallpaper.getWidth());
        int pixel = wallpaper.getPixel(0, wallpaper.getHeight() / 2);
        // The crop's left edge is blue, showing the slice came from the scrolled-to right end; the
        // ranges allow for JPEG loss.
        assertTrue(Color.blue(pixel) > 200 && Color.red(pixel) < 60);
        assertEquals(Activity.RESULT_OK, shadowOf(setWallpaper).getResultCode());
        assertTrue(setWallpaper.isFinishing());

        // Delivering RESULT_OK to the full-screen view makes it finish too.
        shadowOf(fullScreen).receiveResult(request, Activity.RESULT_OK, null);
        assertTrue(fullScreen.isFinishing());
    }
}
