/*
 * Builds a Dropbox client from the bundled access token, hands it to PicassoManager and lists the
 * folder's files on a background ListFolderTask. A successful listing becomes a list of Photo
 * passed to MainActivity, after which the splash finishes. A failed listing shows the no-internet
 * text and posts a new task 5000 ms later on retryHandler. This repeats until a listing succeeds
 * or onDestroy clears the handler. imageDownloader is static and is replaced on each onCreate.
 */
package com.ralvania.cutewallpapers;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.ralvania.cutewallpapers.util.Photo;
import com.ralvania.cutewallpapers.util.PicassoManager;
import com.ralvania.dragonwallpapers.R;

import java.util.ArrayList;

/**
 * Launcher: makes the Dropbox client, lists the app folder and hands the photos to MainActivity.
 */
public class SplashActivity extends AppCompatActivity
{
    /**
     * Read by ListFolderTask on its background thread; onCreate sets it before the first task
     * starts.
     */
    public static DbxClientV2 imageDownloader;

    private TextView noInternetText;
    /**
     * Made along with the activity on the main thread, so posted retries run there.
     */
    private final Handler retryHandler = new Handler();

    /**
     * Lists every file of the app folder; the result is null when the listing fails.
     */
    private class ListFolderTask extends AsyncTask<Void, Void, ArrayList<Photo>>
    {
        /**
         * Pages through the listing: listFolder first, then listFolderContinue with each cursor
         * while getHasMore is true.
         */
        protected ArrayList<Photo> doInBackground(Void... voids)
        {
            ArrayList<Photo> photos = new ArrayList<>();
            try
            {
                ListFolderResult result = imageDownloader.files().listFolder("");
                while (true)
                {
                    for (Metadata entry : result.getEntries())
                    {
                        // Only FileMetadata entries are kept, so subfolders are skipped and not
                        // entered; each Photo keeps the name's case and the lowercased path, such
                        // as Blue.jpg and /blue.jpg.
                        if (entry instanceof FileMetadata)
                            photos.add(new Photo(entry.getName(), entry.getPathLower()));
                    }
                    if (!result.getHasMore())
                        return photos;
                    result = imageDownloader.files().listFolderContinue(result.getCursor());
                }
            }
            catch (DbxException ex)
            {
                // A DbxException on any page drops everything gathered so far.
                return null;
            }
        }

        /**
         * Runs on the main thread with doInBackground's result.
         */
        protected void onPostExecute(ArrayList<Photo> photos)
        {
            if (photos == null)
            {
                // Retries 5000 ms later, as FullScreenViewActivity does; onDestroy drops a waiting retry.
                noInternetText.setVisibility(View.VISIBLE);
                retryHandler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // A new task each time, as an AsyncTask instance can run only once.
                        new ListFolderTask().execute();
                    }
                }, 5000);
                return;
            }
            Intent i = new Intent(SplashActivity.this, MainActivity.class);
            i.putExtra("photos", photos);
            startActivity(i);
            // Finished so that Back from the grid does not return here.
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        noInternetText = (TextView) findViewById(R.id.textViewNoInternet);

        DbxRequestConfig config = DbxRequestConfig.newBuilder(getString(R.string.app_name)).build();
        imageDownloader = new DbxClientV2(config, getString(R.string.dropbox_access_token));
        PicassoManager.init(getApplicationContext(), imageDownloader);

        new ListFolderTask().execute();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // A null token removes every pending post, so no retry starts after destruction.
        retryHandler.removeCallbacksAndMessages(null);
    }
}
