/*
 * Shows one wallpaper full screen. The Photo in the "selectedImage" extra is downloaded by
 * ImageLoadTask into app-private files, or reused if a non-empty copy is already there, and then
 * displayed with Picasso. Loading starts in onCreate and restarts in onStart after onStop has
 * cancelled the task and any pending retry. A floating menu offers set as wallpaper, save to
 * gallery after a storage permission check, and zoom. The toolbar offers share and a favorite
 * toggle, both ignored until the image has loaded. On exit the result is RESULT_OK only when the
 * favorite state differs from the one seen when the menu was created.
 */
package com.ralvania.cutewallpapers;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.gms.ads.AdRequest;
import com.ralvania.cutewallpapers.util.Photo;
import com.ralvania.cutewallpapers.util.Preferences;
import com.ralvania.cutewallpapers.util.WallpaperHelper;
import com.ralvania.dragonwallpapers.R;

import java.io.File;
import java.io.FileOutputStream;

public class FullScreenViewActivity extends AppCompatActivity
{
    private static final String TAG = FullScreenViewActivity.class.getSimpleName();

    /**
     * Favorites store, keyed by the wallpaper's name.
     */
    private Preferences favorites;
    private Menu optionsMenu;
    private Photo wallpaper;
    private ImageView fullscreenImage;
    private ProgressBar progressBar;
    private TextView noInternetText;
    private WallpaperHelper imageStorage;
    private ImageLoadTask loadTask;
    /**
     * Created on the main thread, so the retry Runnables run there, which is where a new AsyncTask
     * is executed.
     */
    private final Handler retryHandler = new Handler();
    /**
     * Favorite state captured in onCreateOptionsMenu; finishWithResult compares the current state
     * against it.
     */
    private boolean wasFavorite = false;
    /**
     * Set only by a successful onPostExecute; share and favorite do nothing while it is false.
     */
    private boolean imageLoaded = false;


    /**
     * Downloads the wallpaper into app-private storage unless a non-empty copy is already there,
     * then shows it. A failed download's file is deleted, and every failure ends in a retry.
     */
    private class ImageLoadTask extends AsyncTask<Void, Void, Void>
    {
        /**
         * Written on the background thread and read in onPostExecute; a non-null value means this
         * attempt failed.
         */
        private Exception lastError;

        protected Void doInBackground(Void... voids)
        {
            try
            {
                // Checked only once, at the start; cancel(false) from onStop does not stop a
                // download already running.
                if (!isCancelled())
                {
                    if (!isCachedFile(wallpaper.getName()))
                    {
                        // The file takes the wallpaper's name in the app's private files
                        // directory, the same path that isCachedFile and Picasso read through
                        // getFileStreamPath.
                        FileOutputStream fos = openFileOutput(wallpaper.getName(), Context.MODE_PRIVATE);
                        try
                        {
                            // Writes the remote file at wallpaper.getPath() into fos.
                            SplashActivity.imageDownloader.files().download(wallpaper.getPath()).download(fos);
                        }
                        catch (Exception e)
                        {
                            // A download broken off leaves a partial file that would count as cached.
                            deleteFile(wallpaper.getName());
                            throw e;
                        }
                        finally
                        {
                            // The stream is closed whether the download succeeded or threw.
                            fos.close();
                        }
                        // A download that returns normally but leaves no data still counts as a
                        // failure. isCachedFile treats the empty file as absent, so the next
                        // attempt downloads it again.
                        if (!isCachedFile(wallpaper.getName()))
                            throw new Exception();
                    }
                }
            }
            catch (Exception ex)
            {
                // Every exception, including one from openFileOutput, is stored rather than
                // thrown, so onPostExecute on the UI thread chooses between showing the image and
                // retrying.
                lastError = ex;
            }
            return null;
        }

        /**
         * AsyncTask skips this for a cancelled task, so a task cancelled in onStop neither touches
         * the views nor schedules a retry.
         */
        protected void onPostExecute(Void result)
        {
            if (lastError != null)
            {
                Log.d(TAG, "failed");
                retryLoad();
            }
            else
            {
                Log.d(TAG, "done");
                // Picasso reads the local file here, not the network.
                Picasso.with(FullScreenViewActivity.this).load(getBaseContext().getFileStreamPath(wallpaper.getName())).into(fullscreenImage);
                progressBar.setVisibility(View.GONE);
                noInternetText.setVisibility(View.GONE);
                imageLoaded = true;
            }
        }

        /**
         * A file that exists but has length 0 returns false, so it is downloaded again.
         */
        private boolean isCachedFile(String photoName)
        {
            File file = getBaseContext().getFileStreamPath(photoName);
            boolean exists = file.exists();
            if (exists && file.length() == 0)
                exists = false;
            return exists;
        }

        /**
         * Retries 5000 ms later and keeps retrying while downloads fail. loadTask is replaced so
         * onStop cancels the newest attempt; onStop also drops a retry still waiting.
         */
        private void retryLoad()
        {
            // The progress bar stays visible; both views are hidden only after a successful load.
            noInternetText.setVisibility(View.VISIBLE);
            retryHandler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    loadTask = new ImageLoadTask();
                    loadTask.execute();
                }
            }, 5000);
        }

    }


    /**
     * Back goes through finishWithResult so the caller still learns about favorite changes.
     */
    public void onBackPressed()
    {
        finishWithResult();
    }

    /**
     * The favorite action must be item 0 of fullscreen_menu, and optionsMenu is only set once
     * onCreateOptionsMenu has run.
     */
    private void updateFavoriteIcon()
    {
        if (favorites.isFavorite(wallpaper.getName()))
            optionsMenu.getItem(0).setIcon(ContextCompat.getDrawable(this, R.drawable.favorite_on));
        else
            optionsMenu.getItem(0).setIcon(ContextCompat.getDrawable(this, R.drawable.favorite_off));
    }

    private void finishWithResult()
    {
        Intent data = new Intent();
        // Example: not a favorite on entry, toggled on, gives RESULT_OK; toggled on and then off
        // matches wasFavorite again and gives RESULT_CANCELED.
        if (favorites.isFavorite(wallpaper.getName()) != wasFavorite)
            setResult(RESULT_OK, data);
        else
            setResult(RESULT_CANCELED, data);
        finish();
    }

    private void startLoading()
    {
        // Hidden again only in onPostExecute after a successful load.
        progressBar.setVisibility(View.VISIBLE);
        loadTask = new ImageLoadTask();
        loadTask.execute();
    }

    private boolean hasStoragePermission()
    {
        // Before API 23, permissions are granted at install, so no runtime check is needed.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    private void openSetWallpaper()
    {
        Intent i = new Intent(this, SetWallpaperActivity.class);
        // Passes the Photo as a Serializable extra under the same key this activity reads in
        // onCreate.
        i.putExtra("selectedImage", wallpaper);
        // Request code 0 is what onActivityResult checks for.
        startActivityForResult(i, 0);
    }

    private void saveImage()
    {
        try
        {
            // Success needs a non-null file that exists; a null result, a missing file or any
            // exception falls through to the failure toast.
            File copyFile = imageStorage.copyToGallery(wallpaper.getName());
            if (copyFile != null && copyFile.exists())
            {
                // Each "#" in the toast text is replaced by the copy's quoted absolute path.
                Toast.makeText(this, getString(R.string.toast_saved).replace("#", "\"" + copyFile.getAbsolutePath() + "\""), Toast.LENGTH_LONG).show();
                return;
            }
        }
        catch (Exception e)
        {
        }
        Toast.makeText(this, getString(R.string.toast_saved_failed), Toast.LENGTH_LONG).show();
    }

    private void openZoom()
    {
        Intent i = new Intent(this, ZoomActivity.class);
        i.putExtra("selectedImage", wallpaper);
        startActivity(i);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // finish when SetWallpaperActivity returns RESULT_OK
        if (requestCode == 0 && resultCode == RESULT_OK)
        {
            // Closing through finishWithResult keeps the favorite-change result for this
            // activity's caller.
            finishWithResult();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Window features must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fullscreen_image);

        fullscreenImage = (ImageView) findViewById(R.id.imgFullscreen);
        progressBar = (ProgressBar) findViewById(R.id.pbLoader);
        progressBar.setIndeterminate(true);
        progressBar.setMax(100);
        noInternetText = (TextView) findViewById(R.id.textViewNoInternet);
        noInternetText.setVisibility(View.GONE);
        favorites = new Preferences(this);
        imageStorage = new WallpaperHelper(getApplicationContext());

        // Null when the extra is missing, which shows the error toast and finishes.
        wallpaper = (Photo) getIntent().getSerializableExtra("selectedImage");

        if (wallpaper != null)
            startLoading();
        else
        {
            Toast.makeText(getApplicationContext(), getString(R.string.no_image_error), Toast.LENGTH_SHORT).show();
            finish();
        }


        // Floating Buttons
        int[] icons = {R.drawable.set, R.drawable.save, R.drawable.zoom};
        String[] iconTexts = {getResources().getString(R.string.action_set_as_wallpaper), getResources().getString(R.string.action_save), getResources().getString(R.string.action_zoom)};
        final FloatingActionMenu floatingMenu = (FloatingActionMenu) this.findViewById(R.id.floating_menu);
        floatingMenu.setClosedOnTouchOutside(true);

        for (int i = 0; i < icons.length; i++)
        {
            FloatingActionButton button = new FloatingActionButton(this);
            button.setButtonSize(FloatingActionButton.SIZE_MINI);
            button.setLabelText(iconTexts[i]);
            button.setImageResource(icons[i]);

            button.setColorNormalResId(R.color.action_bar);
            button.setColorPressedResId(R.color.colorAccent);
            button.setColorRippleResId(R.color.white);


            floatingMenu.addMenuButton(button);


            switch (i)
            {
                case 0:
                    button.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            openSetWallpaper();
                            floatingMenu.close(false);
                        }
                    });
                    break;
                case 1:
                    button.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            if (!hasStoragePermission())
                                ActivityCompat.requestPermissions(FullScreenViewActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
                            else
                                saveImage();
                            floatingMenu.close(true);
                        }
                    });
                    break;
                case 2:
                    button.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            openZoom();
                            floatingMenu.close(false);
                        }
                    });
                    break;
            }
        }

        // The interstitial is shared through MainActivity. It is shown now if one is ready;
        // otherwise a new one is requested for a later visit.
        if (MainActivity.interstitialAd.isLoaded()) {
            MainActivity.interstitialAd.show();
        } else {
            MainActivity.interstitialAd.loadAd(new AdRequest.Builder().build());
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        TextView toolbarText = (TextView) toolbar.findViewById(R.id.toolbar_title);
        Typeface myCustomFont = Typeface.createFromAsset(getAssets(), "fonts/font.ttf");
        toolbarText.setTypeface(myCustomFont);

        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null)
        {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setDisplayShowTitleEnabled(false);
            supportActionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.action_bar)));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.fullscreen_menu, menu);
        optionsMenu = menu;
        // The baseline is taken each time the menu is created, from the stored favorite state.
        wasFavorite = favorites.isFavorite(wallpaper.getName());
        updateFavoriteIcon();
        return true;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle action bar item clicks here.
        switch (item.getItemId())
        {
            case android.R.id.home:
                finishWithResult();
                break;

            case R.id.action_share:
                // Sharing reads the local file, so it waits until the download has finished.
                if (imageLoaded)
                    imageStorage.shareImage(this, this.getBaseContext().getFileStreamPath(wallpaper.getName()));
                break;

            case R.id.action_favorite:
                if (imageLoaded)
                {
                    if (favorites.isFavorite(wallpaper.getName()))
                    {
                        favorites.removeFavorite(wallpaper.getName());
                        Toast.makeText(this, getString(R.string.favorites_remove), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        favorites.addFavorite(wallpaper.getName());
                        Toast.makeText(this, getString(R.string.favorites_add), Toast.LENGTH_LONG).show();
                    }
                    updateFavoriteIcon();
                }
                break;
        }
        // True is returned for every item, including ones not handled here.
        return true;
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1: // set wallpaper
                // An empty grantResults array means the request was interrupted, and it counts as
                // a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    openSetWallpaper();
                else
                    Toast.makeText(this, getString(R.string.external_storage_permission), Toast.LENGTH_SHORT).show();
                break;

            case 2: // save wallpaper
                // Matches request code 2 from the save button.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    saveImage();
                else
                    Toast.makeText(this, getString(R.string.external_storage_permission), Toast.LENGTH_SHORT).show();
                break;
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // onCreate has already started a task, so this runs only after onStop cleared loadTask,
        // which restarts loading when the activity returns.
        if (loadTask == null)
            startLoading();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        if (loadTask != null)
        {
            // cancel(false) does not interrupt a running download, but it suppresses onPostExecute
            // and therefore any further retry.
            loadTask.cancel(false);
            loadTask = null;
        }
        // A null token removes every pending retry Runnable from the handler.
        retryHandler.removeCallbacksAndMessages(null);
    }
}
