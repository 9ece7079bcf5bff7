/*
 * Supplies the seven main UHF pages to a ViewPager2. The PAGE_ constants fix each page's position,
 * createFragment builds a new fragment for a position, and getFragment finds a fragment the
 * adapter has already added.
 */
package com.calvevia.hcpda.uhf.ui.main;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;

/**
 * Major UHF function pages inside the viewpager2
 */
public class MainPagerAdapter extends FragmentStateAdapter {

    /**
     * Positions run contiguously from 0, so PAGE_COUNT must stay one more than the highest page
     * constant.
     */
    public static final int PAGE_INVENTORY = 0;
    public static final int PAGE_CONFIG = 1;
    public static final int PAGE_READ = 2;
    public static final int PAGE_WRITE = 3;
    public static final int PAGE_LOCK = 4;
    public static final int PAGE_LOCATION = 5;
    public static final int PAGE_KILL = 6;
    public static final int PAGE_COUNT = 7;

    public MainPagerAdapter(FragmentManager fragmentManager,
                            Lifecycle lifecycle) {
        super(fragmentManager, lifecycle);
    }

    @Override
    public Fragment createFragment(int position) {
        return newInstance(position);
    }

    @Override
    public int getItemCount() {
        return PAGE_COUNT;
    }

    /**
     * Get the fragment for a position
     */
    public static Fragment getFragment(FragmentManager fm, int position) {
        // Looks the page up by the "f" plus item id tag that FragmentStateAdapter gives its
        // fragments. The item id equals the position here because getItemId is not overridden, and
        // null comes back for pages not yet created.
        if (position < 0 || position >= PAGE_COUNT) return null;
        return fm.findFragmentByTag("f" + position);
    }

    private static Fragment newInstance(int position) {
        switch (position) {
            case PAGE_CONFIG:
                return new ConfigFragment();
            case PAGE_READ:
                return new ReadFragment();
            case PAGE_WRITE:
                return new WriteFragment();
            case PAGE_LOCK:
                return new LockFragment();
            case PAGE_LOCATION:
                return new LocationFragment();
            case PAGE_KILL:
                return new KillFragment();
            // Any position without its own case, including out-of-range ones, falls through to the
            // inventory page.
            case PAGE_INVENTORY:
            default:
                return new InventoryFragment();
        }
    }
}
