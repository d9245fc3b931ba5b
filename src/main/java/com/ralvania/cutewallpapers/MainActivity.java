/*
 * Shows the photos handed over in the launching intent as a grid, and lets the drawer switch
 * between all of them and the favorites only. The grid adapter is built around shownPhotos.
 * showPhotos clears and refills that list from photos and then notifies the adapter, so the
 * adapter must exist before the showPhotos call that ends onCreate. A tapped photo opens
 * FullScreenViewActivity for a result; a RESULT_OK reloads favorites from Preferences and
 * refilters the grid if the favorites view is up. Each onCreate also starts loading an
 * interstitial ad into a static field.
 */
package com.ralvania.cutewallpapers;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.ralvania.cutewallpapers.adapter.NavDrawerAdapter;
import com.ralvania.cutewallpapers.adapter.PhotoGridAdapter;
import com.ralvania.cutewallpapers.util.Photo;
import com.ralvania.cutewallpapers.util.Preferences;
import com.ralvania.cutewallpapers.util.WallpaperHelper;
import com.ralvania.dragonwallpapers.R;

import java.util.ArrayList;

/**
 * The wallpaper grid with the navigation drawer: drawer row 0 shows all wallpapers, row 1 the
 * favorites.
 */
public class MainActivity extends AppCompatActivity
{
    /**
     * Public and static, so it is reached through the class; each onCreate replaces it with a
     * fresh ad whose load starts at once.
     */
    public static InterstitialAd interstitialAd;

    private ArrayList<Photo> photos;
    /**
     * Final because showPhotos only clears and refills it; it is the list handed to the grid
     * adapter, so grid positions index into it.
     */
    private final ArrayList<Photo> shownPhotos = new ArrayList<>();
    /**
     * Set by every showPhotos call and read by onActivityResult.
     */
    private boolean showingFavorites = false;
    private Preferences preferences;
    private PhotoGridAdapter gridAdapter;
    private DrawerLayout drawerLayout;

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.ad_unit_id));
        interstitialAd.loadAd(new AdRequest.Builder().build());

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        FragmentDrawer drawer = (FragmentDrawer) getSupportFragmentManager().findFragmentById(R.id.fragment_navigation_drawer);
        drawer.setUp(drawerLayout, toolbar);

        // Same order as nav_drawer_titles: row 0 shows all photos, row 1 the favorites.
        int[] icons = {R.drawable.nav_all, R.drawable.nav_favorites};
        ListView drawerList = (ListView) findViewById(R.id.drawerList);
        drawerList.setAdapter(new NavDrawerAdapter(this, icons, getResources().getStringArray(R.array.nav_drawer_titles)));
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Any row other than 1 shows everything.
                showPhotos(position == 1);
                drawerLayout.closeDrawers();
            }
        });

        preferences = new Preferences(this);
        // The unchecked cast relies on SplashActivity putting an ArrayList of Photo under
        // "photos".
        photos = (ArrayList<Photo>) getIntent().getSerializableExtra("photos");
        int columns = preferences.getColumns();
        GridView gridView = (GridView) findViewById(R.id.grid_view);
        gridView.setNumColumns(columns);
        // Each cell is the screen width over the column count, in integer pixels; for example,
        // 1080 px and 2 columns give 540.
        gridAdapter = new PhotoGridAdapter(this, shownPhotos, new WallpaperHelper(this).getScreenWidth() / columns);
        gridView.setAdapter(gridAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                Intent i = new Intent(MainActivity.this, FullScreenViewActivity.class);
                // In the favorites view the position picks from the filtered list, which is the
                // list the grid shows.
                i.putExtra("selectedImage", shownPhotos.get(position));
                startActivityForResult(i, 1);
            }
        });
        // Must follow the adapter's creation, since showPhotos notifies it.
        showPhotos(false);
    }

    /**
     * Keeps the order of photos; with favoritesOnly set, only names that Preferences marks as
     * favorite stay, so a, b, c with b a favorite gives [b].
     */
    private void showPhotos(boolean favoritesOnly)
    {
        showingFavorites = favoritesOnly;
        shownPhotos.clear();
        for (Photo photo : photos)
        {
            if (!favoritesOnly || preferences.isFavorite(photo.getName()))
                shownPhotos.add(photo);
        }
        gridAdapter.notifyDataSetChanged();
    }

    /**
     * FullScreenViewActivity returns RESULT_OK when a favorite changed.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code is not checked, so any RESULT_OK counts.
        if (resultCode == RESULT_OK)
        {
            // Reread so the filter sees the favorites the full-screen view changed.
            preferences.loadFavorites();
            // The all-photos view does not depend on favorites, so only the favorites view is
            // rebuilt.
            if (showingFavorites)
                showPhotos(true);
        }
    }
}
