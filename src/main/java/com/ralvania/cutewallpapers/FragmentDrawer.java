/*
 * Inflates the navigation drawer's layout and, once setUp is called with the host's DrawerLayout
 * and Toolbar, builds an ActionBarDrawerToggle that links the toolbar's navigation icon to the
 * drawer. The toggle rebuilds the activity's options menu on every open and close and fades the
 * toolbar as the drawer slides. setUp must run while the fragment is attached, because it calls
 * getActivity when building the toggle and again in the open and close callbacks.
 */
package com.ralvania.cutewallpapers;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralvania.dragonwallpapers.R;

public class FragmentDrawer extends Fragment
{
    private static String TAG = FragmentDrawer.class.getSimpleName();

    private ActionBarDrawerToggle drawerToggle;
    private DrawerLayout drawerLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    public void setUp(DrawerLayout drawerLayout, final Toolbar toolbar)
    {
        this.drawerLayout = drawerLayout;

        drawerToggle = new ActionBarDrawerToggle(getActivity(), drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close)
        {
            @Override
            public void onDrawerOpened(View drawerView)
            {
                super.onDrawerOpened(drawerView);
                // Invalidating makes the activity call onCreateOptionsMenu again, so menu items
                // can change with the drawer state.
                FragmentDrawer.this.getActivity().invalidateOptionsMenu();
            }

            @Override
            public void onDrawerClosed(View drawerView)
            {
                super.onDrawerClosed(drawerView);
                FragmentDrawer.this.getActivity().invalidateOptionsMenu();
            }

            // fade the toolbar while the drawer slides
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset)
            {
                super.onDrawerSlide(drawerView, slideOffset);
                // slideOffset runs from 0 (closed) to 1 (open), so alpha goes from 1 down to 0.5;
                // halfway open, 1 - 0.5 / 2 gives 0.75.
                toolbar.setAlpha(1 - slideOffset / 2);
            }


        };

        // Registering the toggle as a listener is what delivers the slide, open and close
        // callbacks above.
        this.drawerLayout.addDrawerListener(drawerToggle);

        // syncState is posted so it runs after layout, when the drawer's restored open or closed
        // state is known and the icon can match it.
        this.drawerLayout.post(new Runnable()
        {
            @Override
            public void run()
            {
                drawerToggle.syncState();
            }
        });
    }

}
