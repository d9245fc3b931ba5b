/*
 * Shows a grid of square photo thumbnails backed by a list of Photo objects. Each cell loads its
 * image through the shared Picasso instance using a dropbox URI, which DropboxRequestHandler
 * serves. After a successful load, the photo's favorite flag is refreshed from Preferences.
 */
package com.ralvania.cutewallpapers.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.squareup.picasso.Callback;
import com.ralvania.cutewallpapers.util.DropboxRequestHandler;
import com.ralvania.cutewallpapers.util.PicassoManager;
import com.ralvania.cutewallpapers.util.Photo;
import com.ralvania.cutewallpapers.util.Preferences;
import com.ralvania.dragonwallpapers.R;

import java.util.ArrayList;
import java.util.List;

public class PhotoGridAdapter extends BaseAdapter {
    private Activity activity;
    private LayoutInflater inflater;
    /**
     * Side length in pixels of each square thumbnail, applied to every newly inflated cell.
     */
    private int itemSize;
    private List<Photo> photos = new ArrayList<>();

    public PhotoGridAdapter(Activity activity, List<Photo> photos, int itemSize) {
        this.activity = activity;
        // The given list is kept by reference, so changes to it appear once the adapter is told
        // its data changed.
        this.photos = photos;
        this.itemSize = itemSize;
    }

    @Override
    public int getCount() {
        return this.photos.size();
    }

    @Override
    public Object getItem(int location) {
        return this.photos.get(location);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    @SuppressLint({"InflateParams"})
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // The inflater is fetched lazily from the activity on the first getView call.
        if (this.inflater == null) {
            this.inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.grid_item_photo, null);
            holder = new ViewHolder();
            holder.thumbnail = (ImageView) convertView.findViewById(R.id.thumbnail);
            // CENTER_CROP fills the itemSize square and crops whatever overflows it; this setup
            // runs only for newly inflated cells.
            holder.thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
            holder.thumbnail.setLayoutParams(new RelativeLayout.LayoutParams(this.itemSize, this.itemSize));
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final Photo photo = this.photos.get(position);
        PicassoManager.getInstance().load(DropboxRequestHandler.buildUri(photo.getPath())).into(holder.thumbnail, new Callback() {
            @Override
            public void onSuccess() {
                // Runs when the thumbnail loads; the photo takes its stored favorite state.
                photo.setFavorite(new Preferences(activity).isFavorite(photo.getName()));
            }

            @Override
            public void onError() {
            }
        });
        return convertView;
    }

    private class ViewHolder {
        ImageView thumbnail;
    }
}
