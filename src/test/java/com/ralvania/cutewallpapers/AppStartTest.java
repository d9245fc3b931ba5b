/*
 * Checks startup: the default typeface comes from the font asset, and a listing reaches
 * MainActivity as one Photo per file. It also checks that a failed listing shows its message and
 * retries only while the splash lives. Tests that start DropboxStandIn keep it in dropbox so the
 * @After method stops it.
 */
package com.ralvania.cutewallpapers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;

import com.ralvania.cutewallpapers.util.Photo;
import com.ralvania.dragonwallpapers.R;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;

import standin.DropboxStandIn;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Stays null in tests that start none, hence the check in stopDropbox.
     */
    private DropboxStandIn dropbox;

    @After
    public void stopDropbox() {
        if (dropbox != null)
            dropbox.stop();
    }

    @Test
    public void startPutsTheAssetFontIntoTheDefaultTypeface() {
        // The shadow records the asset path a typeface came from, so this holds only once DEFAULT
        // was replaced from fonts/font.ttf.
        assertEquals("fonts/font.ttf", shadowOf(Typeface.DEFAULT).getFontDescription().getFamilyName());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void launchHandsMainActivityOnePhotoPerFile() throws Exception {
        AppFlow.image(folder.getRoot(), "Blue.jpg", 64, 48);
        // The mixed case shows that getName keeps case while getPath is lowercased.
        AppFlow.image(folder.getRoot(), "red.jpg", 64, 48);
        dropbox = DropboxStandIn.start(folder.getRoot());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        Intent next = AppFlow.nextStarted(splash);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        ArrayList<Photo> photos = (ArrayList<Photo>) next.getSerializableExtra("photos");
        assertEquals(2, photos.size());
        // Files arrive in the order the listing returns them.
        assertEquals("Blue.jpg", photos.get(0).getName());
        assertEquals("/blue.jpg", photos.get(0).getPath());
        assertEquals("red.jpg", photos.get(1).getName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void failedListingShowsTheMessageAndTriesAgain() throws Exception {
        AppFlow.image(folder.getRoot(), "a.jpg", 64, 48);
        // Started and stopped at once, so nothing answers and both splashes' listings fail.
        DropboxStandIn.start(folder.getRoot()).stop();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Kept as a controller so it can be destroyed while its retry waits.
        ActivityController<SplashActivity> closed = Robolectric.buildActivity(SplashActivity.class).setup();
        View noInternet = splash.findViewById(R.id.textViewNoInternet);
        View closedNoInternet = closed.get().findViewById(R.id.textViewNoInternet);
        // Both messages showing means both retries are posted.
        AppFlow.waitFor(() -> noInternet.getVisibility() == View.VISIBLE && closedNoInternet.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, noInternet.getVisibility());
        closed.pause().stop().destroy();

        // Started again on the same folder, so the open splash's next retry succeeds.
        dropbox = DropboxStandIn.start(folder.getRoot());
        assertEquals(1, ((ArrayList<?>) AppFlow.nextStarted(splash).getSerializableExtra("photos")).size());
        // A closed splash tries no more, so only the open one goes on.
        AppFlow.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        // peekNextStartedActivity leaves the intent queued; the full 10 s wait spans two more 5000
        // ms retry periods with no start.
        assertNull(shadowOf(splash).peekNextStartedActivity());
    }
}
