/*
 * Presents the unfiltered history list and forwards the tab container's selection, delete, share
 * and refresh requests to the base list and its adapter. Its selection flags are static fields of
 * the base class, so setting them here changes the mode seen by every history list.
 */
package com.dorravex.bosch.tdl.views.fragments;

import java.util.List;

/**
 * History list showing all log files.
 */
public class AllLogsFragment extends HistoryListFragment{

    private static final String TAG  = AllLogsFragment.class.getSimpleName();

    public static String getFragmentTag() {return TAG;}

    public static AllLogsFragment newInstance(boolean isSelected, boolean selectAll){
        selectionMode = isSelected;
        AllLogsFragment.selectAll = selectAll;
        return new AllLogsFragment();
    }

    public void updateSelectionMode(boolean isSelected){
        if(isAdded()){
            selectionMode =isSelected;
            refresh();
        }

    }

    /**
     * Runs the base completion step, which asks the main activity to refresh history only while
     * the shared selectAll flag is set.
     */
    public void refreshList() {
        onComplete();
    }
    public void deleteSelected() {
        if(adapter != null) {
            adapter.confirmDeleteSelected();
        }
    }
    public void shareSelected() {
        if(adapter != null) {
            adapter.shareSelected();
        }
    }
    public void updateSelectedPositions(List<Integer> selectedPositions) {
        storeSelectedPositions(selectedPositions);
    }
    @Override
    boolean isViolationsOnly() {
        return false;
    }
}
