/*
 * Holds one wallpaper's display name, its storage path and a favorite flag. It is Serializable, so
 * instances can be put into a Bundle or an Intent.
 */
package com.ralvania.cutewallpapers.util;

import java.io.Serializable;

public class Photo implements Serializable {
    /**
     * Stays false until a caller sets it from Preferences.
     */
    private boolean favorite = false;
    private String name;
    private String path;

    public Photo() {

    }

    public Photo(String name, String path) {
        this.name = name;
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public String getName() {
        return name;
    }

    public boolean isFavorite() {
        return favorite;
    }
}
