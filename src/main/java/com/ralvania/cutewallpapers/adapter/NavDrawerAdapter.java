/*
 * Builds navigation drawer rows from two parallel arrays, an icon resource id and a title for each
 * position. The row count comes from the titles array alone. Each row view is inflated once, its
 * child views are cached in a holder tag, and the row is rebound when the list reuses it.
 */
package com.ralvania.cutewallpapers.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvania.dragonwallpapers.R;

public class NavDrawerAdapter extends BaseAdapter {
    /**
     * Indexed by the same position as titles, so it needs at least as many entries as titles has.
     */
    private int[] icons;
    private LayoutInflater inflater;
    private String[] titles;

    public NavDrawerAdapter(Context context, int[] icons, String[] titles) {
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.icons = icons;
        this.titles = titles;
    }

    @Override
    public int getCount() {
        return this.titles.length;
    }

    @Override
    public Object getItem(int location) {
        // Returns the position itself, boxed as an Integer, rather than a stored item.
        return location;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    @SuppressLint({"InflateParams"})
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = this.inflater.inflate(R.layout.nav_drawer_row, null);
            holder.icon = (ImageView) convertView.findViewById(R.id.navbarImage);
            holder.title = (TextView) convertView.findViewById(R.id.navbarText);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // If either array is too short for this position, the exception is printed and the reused
        // row keeps what it showed before.
        try {
            holder.icon.setImageResource(this.icons[position]);
            holder.title.setText(this.titles[position]);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return convertView;
    }

    private class ViewHolder {
        ImageView icon;
        TextView title;
    }
}
