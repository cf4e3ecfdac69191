/*
 * Hosts the history screen: a ViewPager with an all-logs page and a violations page under a
 * TabLayout, plus an edit mode that hides both and pushes a separate list fragment into the
 * activity's fragment_container. The activity drives the edit list through the SubFragment
 * methods, which find it by tag in the activity's fragment manager and forward clear, delete,
 * refresh, share and position updates to it. Tab changes are reported to MainActivity together
 * with the current selection mode and are also applied to the page list.
 */
package com.dorravex.bosch.tdl.views.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.bosch_connectivity.tdl.R;
import com.dorravex.bosch.tdl.adapters.PresetPagerAdapter;
import com.dorravex.bosch.tdl.callbacks.Marker;
import com.dorravex.bosch.tdl.views.activities.MainActivity;
import com.google.android.material.tabs.TabLayout;

import java.util.List;

public class HistoryTabsFragment extends BusFragment implements Marker, TabLayout.OnTabSelectedListener {

    private static final String TAG = HistoryTabsFragment.class.getSimpleName();
    /**
     * This fragment's own copy of selection mode. It is passed to lists when they are created, on
     * tab change and in applySelectionModeToPage.
     */
    private boolean selectionMode;
    /**
     * Page index: 0 is all logs, and any other value means the violations list.
     */
    private int selectedTab;
    /**
     * Two titles, filled in onCreateView and applied to the tabs by index in setupTabs.
     */
    private String[] tabTitles;

    private TabLayout tabLayout;
    private ViewPager viewPager;

    /**
     * Null until the first view is set up, then kept for the life of this instance.
     */
    private PresetPagerAdapter pagerAdapter;

    private void setupTabs() {
        tabLayout.addOnTabSelectedListener(this);
        // The pager adapter is built once per fragment instance and handed to the new pager when
        // the view is recreated.
        if (pagerAdapter == null) {
            setupViewPager(viewPager);
        } else {
            viewPager.setAdapter(pagerAdapter);
        }
        // setupWithViewPager builds the tabs from the pager, so the titles are set afterwards,
        // indexed by tab position; null tabs are skipped.
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(getContext(), R.color.bosch_red));
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab != null) {
                tab.setText(tabTitles[i]);
            }
        }
    }

    public static HistoryTabsFragment newInstance(boolean selectionMode, int index) {

        // The arguments bundle stays empty. Selection mode and tab are held only in fields of this
        // instance.
        Bundle bundle = new Bundle();
        HistoryTabsFragment historyTabsFragment = new HistoryTabsFragment();
        historyTabsFragment.selectionMode = selectionMode;
        historyTabsFragment.selectedTab = index;
        historyTabsFragment.setArguments(bundle);
        return historyTabsFragment;
    }

    public static String getFragmentTag() {
        return TAG;
    }

    private void showListFragment() {
        String tag;
        HistoryListFragment fragment;
        // Tab 0 opens the all-logs list and any other value opens the violations list. Both are created
        // with selectAll true, which sets the shared static flags of HistoryListFragment.
        if (selectedTab == 0) {
            // Example: with selectedTab 1 and selection mode on, a violations list in selection
            // mode is added under SetupFragment's tag.
            fragment = AllLogsFragment.newInstance(selectionMode,true);
            tag = AllLogsFragment.getFragmentTag();
        } else {
            fragment = SetupFragment.newInstance(selectionMode,true);
            tag = SetupFragment.getFragmentTag();
        }
        // The list is added on top of this fragment rather than replacing it, and the back stack
        // entry lets a back press remove it again.
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.fragment_container, fragment, tag);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() instanceof MainActivity) {
            ((MainActivity)getActivity()).resetToolbar();
            ((MainActivity)getActivity()).setTabsVisible(false);
        }
    }

    public void clearSubFragmentSelections(Activity activity) {
        if(activity instanceof MainActivity) {
            // Looks up the edit list in the activity's manager, not the pager pages in the child
            // manager. The all-logs list wins; the violations list is used only when no all-logs list
            // is found.
            Fragment allLogsFrag = ((MainActivity) activity).getSupportFragmentManager().findFragmentByTag(AllLogsFragment.getFragmentTag());
            Fragment violationsFrag = ((MainActivity) activity).getSupportFragmentManager().findFragmentByTag(SetupFragment.getFragmentTag());
            if (allLogsFrag instanceof AllLogsFragment) {
                ((AllLogsFragment) allLogsFrag).clearSelectedPositions();
            }else if (violationsFrag instanceof SetupFragment) {
                ((SetupFragment) violationsFrag).clearSelectedPositions();
            }
        }

    }
    public void deleteSubFragmentSelection(Activity activity) {
        if(activity instanceof MainActivity) {
            Fragment allLogsFrag = ((MainActivity) activity).getSupportFragmentManager().findFragmentByTag(AllLogsFragment.getFragmentTag());
            Fragment violationsFrag = ((MainActivity) activity).getSupportFragmentManager().findFragmentByTag(SetupFragment.getFragmentTag());
                // Either list asks to confirm the deletion of its selected entries.
                if (allLogsFrag instanceof AllLogsFragment) {
                ((AllLogsFragment) allLogsFrag).deleteSelected();
            }else if (violationsFrag instanceof SetupFragment) {
                ((SetupFragment) violationsFrag).deleteSelected();
            }
        }
    }

    public void refreshSubFragment(Activity activity) {
        if(activity instanceof MainActivity) {
            // For the all-logs list, refreshList runs onComplete, which refreshes history through
            // MainActivity only while the shared selectAll flag is true.
            Fragment allLogsFrag = ((MainActivity) activity).getSupportFragmentManager().findFragmentByTag(AllLogsFragment.getFragmentTag());
            Fragment violationsFrag = ((MainActivity) activity).getSupportFragmentManager().findFragmentByTag(SetupFragment.getFragmentTag());
                if (allLogsFrag instanceof AllLogsFragment) {
                ((AllLogsFragment) allLogsFrag).refreshList();
            }else if (violationsFrag instanceof SetupFragment) {
                ((SetupFragment) violationsFrag).refreshList();
            }
        }

    }
    public void shareSubFragmentSelection(Activity activity) {
        if(activity instanceof MainActivity) {
            Fragment allLogsFrag = ((MainActivity) activity).getSupportFragmentManager().findFragmentByTag(AllLogsFragment.getFragmentTag());
            Fragment violationsFrag = ((MainActivity) activity).getSupportFragmentManager().findFragmentByTag(SetupFragment.getFragmentTag());
                // Either list shares its selected entries.
                if (allLogsFrag instanceof AllLogsFragment) {
                ((AllLogsFragment) allLogsFrag).shareSelected();
            }else if (violationsFrag instanceof SetupFragment) {
                ((SetupFragment) violationsFrag).shareSelected();
            }
        }
    }

    public void setSelectionMode(boolean isSelected) {
        // Changes only the stored mode. Unlike applySelectionModeToPage, it leaves the visible
        // page untouched.
        this.selectionMode = isSelected;
    }
    public void applySelectionModeToPage(boolean isSelected) {
        this.selectionMode = isSelected;
        // Acts on the page at the pager's current item. An all-logs page applies the mode only if
        // it is added, and it writes the static flag shared by the lists.
        if (pagerAdapter != null && viewPager != null) {
            Fragment fragment = pagerAdapter.getItem(viewPager.getCurrentItem());
            if (fragment instanceof AllLogsFragment) {
                ((AllLogsFragment) fragment).updateSelectionMode(isSelected);

            }else if (fragment instanceof SetupFragment) {
                ((SetupFragment) fragment).updateSelectionMode(isSelected);
            }

        }

    }

    public void showDefaultToolbar() {
        // Plain toolbar with an empty title and icon id 0, the counterpart of showEditToolbar.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).setToolbar("", true, false, 0);
        }
    }

    public void showEditToolbar() {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).setToolbar(getString(R.string.edit_menu_title), false, true, R.drawable.ic_close_blue);
        }
        // The pager and tabs are hidden before the edit list is added. Each call adds a new list
        // fragment and a new back stack entry.
        viewPager.setVisibility(View.GONE);
        tabLayout.setVisibility(View.GONE);
        showListFragment();
    }
    public boolean getSelectionMode() {
        return selectionMode;
    }

    public int getSelectedTab() {
        return selectedTab;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_history, container, false);
        viewPager = view.findViewById(R.id.viewpager);
        tabLayout = view.findViewById(R.id.tabs);
        // Titles are read from resources here and used by setupTabs, which onViewCreated calls
        // after this method returns.
        tabTitles = new String[]{getString(R.string.tab_title_first_all), (getString(R.string.tab_title_second_violations))};
        return view;
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        selectedTab = tab.getPosition();
        if (getActivity() instanceof  MainActivity) {
            ((MainActivity) getActivity()).setSelectedTab(selectedTab);
            ((MainActivity) getActivity()).setSelectionMode(selectionMode);
        }
        // Uses the adapter's fragment for this position. An all-logs page updates only if it is
        // added, and then it reloads with the shared mode.
        Fragment pageFragment = pagerAdapter.getItem(tab.getPosition());
        if (pageFragment instanceof AllLogsFragment) {
            ((AllLogsFragment) pageFragment).updateSelectionMode(selectionMode);

        }else if (pageFragment instanceof SetupFragment) {
            ((SetupFragment) pageFragment).updateSelectionMode(selectionMode);
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // setupTabs relies on viewPager, tabLayout and tabTitles, all set in onCreateView.
        setupTabs();
    }
    private void setupViewPager(ViewPager viewPager) {
        pagerAdapter = new PresetPagerAdapter(getChildFragmentManager());
        // Page 0 is all logs and page 1 is violations, matching the selectedTab convention.
        // AllLogsFragment.newInstance here sets the shared select-all flag to false until an edit
        // list sets it again.
        pagerAdapter.addPage(AllLogsFragment.newInstance(selectionMode,false), 0);
        pagerAdapter.addPage(SetupFragment.newInstance(selectionMode,false), 1);
        viewPager.setAdapter(pagerAdapter);
        // The pager opens on the stored tab without animation.
        viewPager.setCurrentItem(selectedTab, false);
    }

    public void setSelectedPositions(Activity activity,List<Integer> selectedPositions) {
        if(activity instanceof MainActivity) {
            // Uses the same lookup as the other SubFragment methods: the all-logs edit list takes
            // precedence over the violations one.
            Fragment allLogsFrag = ((MainActivity) activity).getSupportFragmentManager().findFragmentByTag(AllLogsFragment.getFragmentTag());
            Fragment violationsFrag = ((MainActivity) activity).getSupportFragmentManager().findFragmentByTag(SetupFragment.getFragmentTag());
            // Either list stores a copy of the positions.
            if (allLogsFrag instanceof AllLogsFragment) {
                ((AllLogsFragment) allLogsFrag).updateSelectedPositions(selectedPositions);
            }else if (violationsFrag instanceof SetupFragment) {
                ((SetupFragment) violationsFrag).updateSelectedPositions(selectedPositions);
            }
        }

    }



}
