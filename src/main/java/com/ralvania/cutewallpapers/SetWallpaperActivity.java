/*
 * Decodes the selected photo from the app's private files, scales it to the screen's height and
 * lets the user scroll it sideways. The Set button crops one screen width at the scroll offset and
 * passes it to WallpaperHelper. Only on success does the activity return RESULT_OK and finish;
 * otherwise it stays open.
 */
package com.ralvania.cutewallpapers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;

import com.ralvania.cutewallpapers.util.Photo;
import com.ralvania.cutewallpapers.util.WallpaperHelper;
import com.ralvania.dragonwallpapers.R;

/**
 * Shows the downloaded wallpaper at the screen's height, scrolled sideways, and sets the part in
 * view as the wallpaper.
 */
public class SetWallpaperActivity extends AppCompatActivity
{
    /**
     * Has the same pixels as the scrolled image, so the scroll x maps straight to a crop offset.
     */
    private Bitmap scaledBitmap;
    private HorizontalScrollView scrollView;
    private WallpaperHelper wallpaperHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_wallpaper);
        scrollView = (HorizontalScrollView) findViewById(R.id.scrollView);
        wallpaperHelper = new WallpaperHelper(getApplicationContext());

        Photo photo = (Photo) getIntent().getSerializableExtra("selectedImage");
        Bitmap bitmap = BitmapFactory.decodeFile(getFileStreamPath(photo.getName()).getPath());
        int height = getResources().getDisplayMetrics().heightPixels;
        // Keeps the aspect ratio, multiplying before dividing; a 1600x400 photo on an 800 px high
        // screen becomes 3200x800.
        scaledBitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * height / bitmap.getHeight(), height, true);
        ((ImageView) findViewById(R.id.wallpaperImage)).setImageBitmap(scaledBitmap);

        findViewById(R.id.buttonSet).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                setWallpaper();
            }
        });
    }

    private void setWallpaper()
    {
        // One screen wide from where the view is scrolled; a narrower picture is taken whole.
        int width = Math.min(wallpaperHelper.getScreenWidth(), scaledBitmap.getWidth());
        // Keeps left plus width inside the bitmap: a 3200 px wide bitmap, a 480 px screen and a
        // scroll of 100000 give left 2720.
        int left = Math.min(scrollView.getScrollX(), scaledBitmap.getWidth() - width);
        Bitmap croppedBitmap = Bitmap.createBitmap(scaledBitmap, left, 0, width, scaledBitmap.getHeight());
        // A false result leaves the activity open with no result set.
        if (wallpaperHelper.setWallpaper(croppedBitmap))
        {
            setResult(RESULT_OK);
            finish();
        }
    }
}
