/*
 * Serves a ViewPager from fragments added through addPage, in the order they were added;
 * FragmentStatePagerAdapter creates and saves them by index.
 */
package com.dorravex.bosch.tdl.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class PresetPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Each adapter keeps its own pages.
     */
    private List<PageEntry> pages = new ArrayList<PresetPagerAdapter.PageEntry>();

    public PresetPagerAdapter(FragmentManager fm) {
        super(fm);
        pages.clear();
    }

    /**
     * The position argument is ignored, so the page index is the order of the calls.
     */
    public void addPage(Fragment fragment, Integer position) {
        PageEntry entry = new PageEntry();
        entry.fragment = fragment;
        pages.add(entry);

    }

    @Override
    public Fragment getItem(int position) {
        // The index must be below getCount, or List.get throws.
        return pages.get(position).fragment;
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    private class PageEntry {
        Fragment fragment;
    }

}
