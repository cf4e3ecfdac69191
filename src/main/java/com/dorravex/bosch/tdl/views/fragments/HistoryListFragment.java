/*
 * Base for the history lists. It loads history entries through a loader with id 0, keeps only
 * violation entries when a subclass asks for it, and hands the result to a HistoryAdapter inside a
 * swipe-enabled RecyclerView with sticky headers. Selection mode, select-all and the selected
 * positions are static, so every list instance shares them. They are saved to the instance state
 * bundle and restored from it. onComplete asks the main activity to refresh history once work
 * finishes in select-all mode.
 */
package com.dorravex.bosch.tdl.views.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bosch_connectivity.tdl.R;
import com.dorravex.bosch.tdl.adapters.HistoryAdapter;
import com.dorravex.bosch.tdl.database.model.HistoryEntry;
import com.dorravex.bosch.tdl.export.CompletionListener;
import com.dorravex.bosch.tdl.loader.HistoryLoader;
import com.dorravex.bosch.tdl.stickyheader.StickyHeaderDecoration;
import com.dorravex.bosch.tdl.views.activities.MainActivity;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.RecyclerViewSwipeManager;

import java.util.ArrayList;
import java.util.List;

public abstract class HistoryListFragment extends BusFragment implements LoaderManager.LoaderCallbacks<List<HistoryEntry>>, HistoryAdapter.HistoryAdapterListener, CompletionListener {

    /**
     * These flags are static, so a value written by any subclass's newInstance or
     * updateSelectionMode applies to all lists. Both start as false.
     */
    protected static boolean selectionMode =false, selectAll= false;
    /**
     * Starts as null. It is filled by storeSelectedPositions, by restored state, or from the
     * adapter in onResume.
     */
    private static ArrayList<Integer> selectedPositions;
    protected HistoryAdapter adapter;
    private LinearLayout emptyView;

    /**
     * Copies the list, so later changes to the caller's list do not reach the stored positions.
     */
    protected static void storeSelectedPositions(List<Integer> positions) {
        selectedPositions =new ArrayList<>(positions);
    }

    /**
     * Returning true makes onLoadFinished keep only entries whose isViolation is true.
     */
    abstract boolean isViolationsOnly();

    private void updateAdapter(List<HistoryEntry> entries) {
        if(adapter != null) {
            // An empty list clears the adapter contents and shows the empty view.
            if(entries.size() > 0) {
                adapter.sortAndUpdate(selectionMode,entries,selectAll,selectedPositions);
            } else {
                adapter.updateItems(null, new ArrayList<>(), false);
                if(emptyView != null) {
                    emptyView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Because the position list is static, clearing it here also clears the selection seen by
        // every other list.
        if(adapter != null) {
            adapter.clearSelection();
            selectedPositions.clear();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
       // Fills a missing or empty shared list from the adapter, so the positions chosen there are
       // what onSaveInstanceState writes.
       if((selectedPositions == null) || (selectedPositions.size() == 0)) {
            selectedPositions = adapter.getSelectedPositions();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys are read back in onCreateView. Positions are written only when both the
        // adapter and the list exist, so a missing key restores the positions as null.
        outState.putBoolean("Selection_Key",selectionMode);
        outState.putBoolean("SelectAll_Key",selectAll);

        if(adapter!=null&&selectedPositions!=null){
            outState.putIntegerArrayList("PositionListKey",selectedPositions);
        }


    }

    @Override
    public void refresh() {
        Log.d("HistoryFrag", "in refreshList");
        // initLoader returns the existing loader with id 0 if there is one, and forceLoad makes it
        // load again so fresh data arrives in onLoadFinished.
        LoaderManager.getInstance(this).initLoader(0, null, this).forceLoad();
    }

    protected void clearSelectedPositions() {
        if ( selectedPositions!= null) {
            selectedPositions.clear();
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        View fragView = inflater.inflate(R.layout.fragment_history_all, container, false);
        // Restoring overwrites the static flags for all lists. getBoolean gives false for a
        // missing key.
        if (savedInstanceState != null) {
            selectionMode = savedInstanceState.getBoolean("Selection_Key");
            selectAll = savedInstanceState.getBoolean("SelectAll_Key");
            selectedPositions =savedInstanceState.getIntegerArrayList("PositionListKey");
        }

        adapter = new HistoryAdapter(inflater.getContext(), this, getActivity(),this);

        if(selectedPositions!=null){
            adapter.setSelectedPositions(selectedPositions);
        }
        emptyView =  fragView.findViewById(R.id.empty_view);
        RecyclerView recyclerView = fragView.findViewById(R.id.log_files);
        if (recyclerView != null) {
            // The swipe manager wraps the adapter before it is set and is then attached to the
            // same RecyclerView. Sticky headers are drawn by an item decoration.
            recyclerView.setLayoutManager(new LinearLayoutManager(inflater.getContext(), RecyclerView.VERTICAL, false));
            RecyclerViewSwipeManager swipeManager = new RecyclerViewSwipeManager();
            recyclerView.setAdapter(swipeManager.createWrappedAdapter(adapter));
            swipeManager.attachRecyclerView(recyclerView);
            recyclerView.addItemDecoration(new StickyHeaderDecoration());
        }
        // Starts loader 0, or reconnects to it, without forcing a reload; refresh is the path that
        // forces one.
        LoaderManager.getInstance(this).initLoader(0, null, this);
        return fragView;
    }

    @Override
    public void onComplete() {
        // Acts only in select-all mode. A background thread looks up the activity and posts
        // MainActivity.refreshHistory back to the UI thread; it does nothing for other hosts.
        if (selectAll) {
            new Thread(() -> {
                Activity activity = getActivity();
                if (activity instanceof MainActivity) {
                    activity.runOnUiThread(((MainActivity) activity)::refreshHistory);
                }
            }).start();
        }
    }

    @Override
    public void showMessage(String text) {
        super.showMessage(text);
    }

    @Override
    public Loader<List<HistoryEntry>> onCreateLoader(int id, @Nullable Bundle args) {
        Log.d("HistoryFrag", "id :: " + id);
        // Only id 0 is served, matching the id used in onCreateView and refresh. Any other id gets
        // no loader.
        if (id == 0) {
            return new HistoryLoader(getActivity());
        } else {
            return null;
        }
    }

    @Override
    public void onLoadFinished(@NonNull Loader<List<HistoryEntry>> loader, List<HistoryEntry> data) {
        // Example: five loaded entries with two violations leave two entries for a violations-only
        // list and all five otherwise. The main activity is told whether the list actually shown
        // is non-empty.
        if(data != null && data.size() > 0) {
            Log.d("HistoryFrag", "data :: " + data.size());
            emptyView.setVisibility(View.GONE);
            if(isViolationsOnly()) {
                List<HistoryEntry> newList = new ArrayList<>();
                for(HistoryEntry historyEntry : data) {
                    if (historyEntry.isViolation()) {
                        newList.add(historyEntry);
                    }
                }
                updateMainActivityState(newList);
                updateAdapter(newList);
            } else {
                updateAdapter(data);
                updateMainActivityState(data);
            }
        } else {
            // With no data the empty view is shown, and updateAdapter then takes its empty-list
            // path to clear the adapter.
            emptyView.setVisibility(View.VISIBLE);
            updateAdapter(data);
            updateMainActivityState(data);
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<List<HistoryEntry>> loader) {
        adapter.updateItems(null, new ArrayList<>(),false);
    }

    /**
     * Reports whether the list passed in, which is the one after filtering, has any entries.
     */
    private void updateMainActivityState(List<HistoryEntry> data) {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity)getActivity()).setHasEntries(data.size() > 0);
        }
    }
}
