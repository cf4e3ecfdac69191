/*
 * Specialises HistoryListFragment: isViolationsOnly returns true, and selection, delete and share
 * requests are passed on to the inherited adapter.
 */
package com.dorravex.bosch.tdl.views.fragments;

import java.util.List;

public class SetupFragment extends HistoryListFragment {

    private static final String TAG = SetupFragment.class.getSimpleName();

    public static String getFragmentTag() {
        return TAG;
    }

    /**
     * Writes the static selectionMode and selectAll before creating the fragment, so the values
     * are shared rather than kept in arguments.
     */
    public static SetupFragment newInstance(boolean isSelected, boolean selectAllItems) {
        selectionMode = isSelected;
        selectAll = selectAllItems;
        return new SetupFragment();
    }

    /**
     * The flag is applied only when isAdded() holds; otherwise the call does nothing.
     */
    void updateSelectionMode(boolean isSelected) {
        if (isAdded()) {
            selectionMode = isSelected;
            refresh();
        }
    }

    public void refreshList() {
        onComplete();
    }

    void deleteSelected() {
        // Does nothing until the adapter exists.
        if (adapter != null) {
            adapter.confirmDeleteSelected();
        }
    }

    void shareSelected() {
        if (adapter != null) {
            adapter.shareSelected();
        }
    }

    public void updateSelectedPositions(List<Integer> selectedPositions) {
        HistoryListFragment.storeSelectedPositions(selectedPositions);
    }

    @Override
    boolean isViolationsOnly() {
        return true;
    }

}
