package com.dorravex.bosch.tdl.views.fragments;

import java.util.List;

public class SetupFragment extends HistoryListFragment {

    private static final String TAG = SetupFragment.class.getSimpleName();

    public static String getFragmentTag() {
        return TAG;
    }

    /**
     * These flags are assigned from a static method, so they are shared by all HistoryListFragment
     * instances rather than set per fragment. They must be set before the instance is created.
     */
    public static SetupFragment newInstance(boolean setFlag, boolean selectAllItems) {
        selectionMode = setFlag;
        selectAll = selectAllItems;
        SetupFragment fragment = new SetupFragment();
        return fragment;
    }

    /**
     * The flag is applied only when isAdded() holds; otherwise the call does nothing.
     */
    void updateFlag(boolean setFlag) {
        if (isAdded()) {
            selectionMode = setFlag;
            refresh();
        }
    }

    public void refreshList() {
        onComplete();
    }

    void startSession() {
        if (adapter != null) {
            adapter.confirmDeleteSelected();
        }
    }

    void stopSession() {
        if (adapter != null) {
            adapter.shareSelected();
        }
    }

    public void updateMainActivityState(List<Integer> position) {
        HistoryListFragment.storeSelectedPositions(position);
    }

    @Override
    boolean isViolationsOnly() {
        return true;
    }

}
