/*
 * Reads and writes settings in a private SharedPreferences file: the grid column count, the
 * gallery folder name and a list of favorite image names. Each instance loads the favorites into
 * its own list when it is constructed. Every add or remove rewrites the whole list to storage.
 */
package com.ralvania.cutewallpapers.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralvania.dragonwallpapers.R;

import java.util.ArrayList;

public class Preferences {
    private static final String TAG = Preferences.class.getSimpleName();
    private SharedPreferences.Editor editor;
    private ArrayList<String> favorites;
    private Context context;
    private SharedPreferences prefs;

    public Preferences(Context context) {
        this.context = context;
        prefs = this.context.getSharedPreferences("AwesomeWallpapers", Context.MODE_PRIVATE);
        this.favorites = new ArrayList<>();
        loadFavorites();
    }

    private void saveFavorites() {
        this.editor = prefs.edit();
        String outFavorites = "";
        for (String favName : this.favorites) {
            // Each name gets a trailing separator, so ["a.jpg", "b.jpg"] is stored as
            // "a.jpg;b.jpg;".
            outFavorites = outFavorites + favName + ";";
        }
        this.editor.putString("favorites", outFavorites);
        this.editor.apply();
    }

    public int getColumns() {
        return prefs.getInt("no_of_columns", 2);
    }

    public void addFavorite(String imgName) {
        // Duplicates are not checked, and removeFavorite removes only one occurrence.
        this.favorites.add(imgName);
        saveFavorites();
    }

    public String getGalleryName() {
        return prefs.getString("gallery_name", this.context.getResources().getString(R.string.app_name));
    }

    public void removeFavorite(String imgName) {
        this.favorites.remove(imgName);
        saveFavorites();
    }

    public void loadFavorites() {
        String[] separatedFavorites = prefs.getString("favorites", "").split(";");
        this.favorites.clear();
        if (separatedFavorites.length > 0) {
            for (String favName : separatedFavorites) {
                // An empty stored string splits into a single empty piece, which is skipped here,
                // so the list ends up empty.
                if (!favName.isEmpty()) {
                    this.favorites.add(favName);
                }
            }
        }
    }

    public boolean isFavorite(String imgName) {
        return this.favorites.contains(imgName);
    }

    public ArrayList<String> getFavorites() {
        // Returns the live list, so direct edits to it are saved only when the next add or remove
        // runs.
        return this.favorites;
    }
}
