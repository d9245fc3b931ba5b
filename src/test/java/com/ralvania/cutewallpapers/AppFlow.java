/*
 * Test helpers that drive the app through Robolectric: they write JPEGs, wait for work to finish,
 * launch from the splash, open photos and tap floating buttons. Each wait polls a condition,
 * letting the main looper's clock and a little real time pass each round. Delayed posts and work
 * on other threads both get a chance to land.
 */
package com.ralvania.cutewallpapers;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;

import com.github.clans.fab.FloatingActionButton;
import com.ralvania.dragonwallpapers.R;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

/**
 * Drives the app as a user does.
 */
class AppFlow {
    /** Writes a JPEG, its left half red and its right half blue. */
    static File image(File folder, String name, int width, int height) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.RED);
        graphics.fillRect(0, 0, width / 2, height);
        graphics.setColor(Color.BLUE);
        // Width minus width/2 covers odd widths: a width of 5 gives 2 red columns and 3 blue.
        graphics.fillRect(width / 2, 0, width - width / 2, height);
        File file = new File(folder, name);
        // JPEG is lossy, so colours come back near but not exact, and pixel checks use ranges.
        ImageIO.write(image, "jpg", file);
        return file;
    }

    /** Runs the main thread, and lets time pass, until the condition holds (10 s at most). */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // 500 rounds of 20 ms of looper time make 10 s; on timeout the loop returns quietly, so
        // callers assert afterwards.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            // Advancing the clock runs postDelayed work; a 5000 ms retry, for example, runs after
            // 250 rounds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
    }

    static Intent nextStarted(Activity activity) throws Exception {
        Intent[] next = new Intent[1];
        // The one-element array carries the intent out of the lambda; getNextStartedActivity
        // consumes the intent it returns.
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertNotNull(next[0]);
        return next[0];
    }

    /** Starts the app from its launcher activity and returns the grid it goes on to. */
    static ActivityController<MainActivity> launch() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The splash's intent carries the photos extra that MainActivity reads.
        return Robolectric.buildActivity(MainActivity.class, nextStarted(splash)).setup();
    }

    /** Taps the grid's photo and opens the full-screen view it starts. */
    static ActivityController<FullScreenViewActivity> open(MainActivity main, int position) {
        ((GridView) main.findViewById(R.id.grid_view)).performItemClick(null, position, position);
        // The started intent is only recorded, so the activity is built from it here.
        return Robolectric.buildActivity(FullScreenViewActivity.class, shadowOf(main).getNextStartedActivity()).setup();
    }

    static void waitForImage(FullScreenViewActivity fullScreen) throws Exception {
        ImageView image = (ImageView) fullScreen.findViewById(R.id.imgFullscreen);
        waitFor(() -> image.getDrawable() != null);
        assertNotNull(image.getDrawable());
    }

    static void tapFloatingButton(Activity activity, int labelId) {
        ViewGroup menu = (ViewGroup) activity.findViewById(R.id.floating_menu);
        for (int i = 0; i < menu.getChildCount(); i++) {
            View child = menu.getChildAt(i);
            // Matches by label text, so the string resource must equal the button's label; if
            // nothing matches, nothing is clicked.
            if (child instanceof FloatingActionButton && activity.getString(labelId).equals(((FloatingActionButton) child).getLabelText()))
                child.performClick();
        }
    }
}
