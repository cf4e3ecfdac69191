/*
 * Shows the stored presets, loaded by a PresetLoader through the LoaderManager, in a swipeable
 * RecyclerView sorted by name without regard to case. An empty view appears when there are none,
 * and an optional add-preset row opens PresetDetailsActivity. The fragment switches between a
 * normal mode and an edit mode that turns on selection in the adapter, following MainActivity's
 * edit flag after each view build and each load. Selected row positions are kept in a list passed
 * to and taken from the adapter and saved across instance state. The toolbar is set differently
 * for each of the three host activities it expects.
 */
package com.dorravex.bosch.tdl.views.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.bosch_connectivity.tdl.R;
import com.dorravex.bosch.tdl.ble.FirmwareBleManager;
import com.dorravex.bosch.tdl.database.model.Preset;
import com.dorravex.bosch.tdl.loader.PresetLoader;
import com.dorravex.bosch.tdl.adapters.PresetListAdapter;
import com.dorravex.bosch.tdl.callbacks.Marker;
import com.dorravex.bosch.tdl.stickyheader.StickyHeaderDecoration;
import com.dorravex.bosch.tdl.views.activities.InitialSetupActivity;
import com.dorravex.bosch.tdl.views.activities.MainActivity;
import com.dorravex.bosch.tdl.views.activities.PresetDetailsActivity;
import com.dorravex.bosch.tdl.views.activities.SetupChangeActivity;
import com.h6ah4i.android.widget.advrecyclerview.animator.SwipeDismissItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.RecyclerViewSwipeManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PresetListFragment extends BusFragment implements Marker,
		LoaderManager.LoaderCallbacks<List<Preset>> {
	private static final String TAG = PresetListFragment.class.getSimpleName();
	private PresetListAdapter presetAdapter;
	/**
	 * Positions of the selected rows. This may stay null until it is restored from saved state,
	 * set by restoreSelection, or taken from the adapter in onResume.
	 */
	private ArrayList<Integer> selectedPositions;
	private RelativeLayout addPresetContainer;
	private RelativeLayout emptyView;

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (presetAdapter != null) {
			presetAdapter.setSelectionMode(false);
			selectedPositions.clear();
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		if (selectedPositions == null || selectedPositions.size() == 0){
			selectedPositions = presetAdapter.getSelectedPositions();
		}
	}

	/**
	 * The "EditStatus" flag decides whether the add-preset row is shown in normal mode.
	 */
	public static PresetListFragment newInstance(boolean showAddPreset) {
		Bundle bundle = new Bundle();
		bundle.putBoolean("EditStatus", showAddPreset);
		PresetListFragment fragment = new PresetListFragment();
		fragment.setArguments(bundle);
		return fragment;
	}

	public static String getFragmentTag() {
		return TAG;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Positions are saved only once both the adapter and the list exist. A fragment whose view
		// was never built saves nothing. A copy is saved, as onDestroyView clears the list.
		if (presetAdapter != null && selectedPositions != null) {
			outState.putIntegerArrayList("PositionListKey", new ArrayList<>(selectedPositions));
		}
	}

	/**
	 * Besides the toolbar reset, this leaves selection mode and clears both the held positions and
	 * the adapter's own selection. The add row is only ever made visible here. Hiding it is left
	 * to showEditMode and onCreateView.
	 */
	public void showNormalMode() {
		FragmentActivity activity = getActivity();
		if (activity instanceof MainActivity) {
			MainActivity mainActivity = (MainActivity) activity;
			mainActivity.resetToolbar();

			mainActivity.setToolbar(getString(R.string.preset_button_name), false,
					true, R.drawable.ic_back_blue);
		}
		if (presetAdapter != null && selectedPositions != null) {
			presetAdapter.setSelectionMode(false);
			selectedPositions.clear();
			presetAdapter.clearSelection();
		}
		if (addPresetContainer != null) {
			Bundle bundle = getArguments();
			boolean showAddPreset = bundle.getBoolean("EditStatus");
			if (showAddPreset) {
				addPresetContainer.setVisibility(View.VISIBLE);
			}
		}
	}

	public void showEditMode() {
		FragmentActivity activity = getActivity();
		if (activity instanceof MainActivity) {
			MainActivity mainActivity = (MainActivity) activity;
			// Selection mode is enabled only under MainActivity, but the add row is hidden under
			// any host.
			mainActivity.setToolbar(getString(R.string.edit_menu_title),
					false, true, R.drawable.ic_close_blue);
			if (presetAdapter != null) {
				presetAdapter.setSelectionMode(true);
			}
		}

		if (addPresetContainer != null) {
			addPresetContainer.setVisibility(View.GONE);
		}
	}

	/**
	 * Requires selectedPositions to be set, and leaves the adapter's selection mode as it is.
	 */
	public void clearSelection() {
		selectedPositions.clear();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.preset_main_list_layout,
				container, false);
		RecyclerView presetRecyclerView = rootView
				.findViewById(R.id.presetRecyclerView);
		addPresetContainer = rootView
				.findViewById(R.id.addPresetViewContainer);
		emptyView = rootView.findViewById(R.id.empty_view);
		presetAdapter = new PresetListAdapter(inflater.getContext(), getActivity());
		// When there is saved state, its list replaces any value given by restoreSelection. If the
		// key is absent, getIntegerArrayList returns null and leaves no positions.
		if (savedInstanceState != null) {
			selectedPositions = savedInstanceState
					.getIntegerArrayList("PositionListKey");
		}
		if (selectedPositions != null) {
			presetAdapter.setSelectedPositions(selectedPositions);
		}
		SwipeDismissItemAnimator animator = new SwipeDismissItemAnimator();
		animator.setSupportsChangeAnimations(false);
		Bundle bundle = getArguments();
		boolean showAddPreset = bundle.getBoolean("EditStatus");
		// Any host other than MainActivity or InitialSetupActivity is cast to SetupChangeActivity,
		// so a different host fails with a ClassCastException.
		if (getActivity() instanceof MainActivity) {
			((MainActivity) getActivity()).setToolbar(getString(R.string.preset_button_name), false,
					true, R.drawable.ic_back_blue);
		} else if(getActivity() instanceof InitialSetupActivity){
			((InitialSetupActivity) getActivity()).setToolbarState(getString(R.string.preset_button_name),
					null, R.drawable.ic_back_blue);
		} else{
			((SetupChangeActivity) getActivity()).setToolbar(getString(R.string.preset_button_name),
					null,true, R.drawable.ic_close_blue);
		}
		if (presetRecyclerView != null) {
			presetRecyclerView.setLayoutManager(new LinearLayoutManager(
					inflater.getContext(), LinearLayoutManager.VERTICAL, false));
			RecyclerViewSwipeManager swipeManager = new RecyclerViewSwipeManager();
			// The list shows the swipe manager's wrapping adapter, so swipe handling sits between
			// the RecyclerView and presetAdapter.
			presetRecyclerView.setAdapter(swipeManager.createWrappedAdapter(presetAdapter));
			presetRecyclerView.setItemAnimator(animator);
			swipeManager.attachRecyclerView(presetRecyclerView);
			presetAdapter.setHideChevron(true);
			presetRecyclerView.addItemDecoration(new StickyHeaderDecoration());
			presetRecyclerView.setNestedScrollingEnabled(false);
			if (showAddPreset) {
				addPresetContainer.setVisibility(View.VISIBLE);
			} else {
				addPresetContainer.setVisibility(View.GONE);
			}
		}
		// Before opening the details screen, this clears the frequency setting held by
		// FirmwareBleManager. It passes -1 under IdKey.
		addPresetContainer.setOnClickListener(view -> {
			FirmwareBleManager.getInstance().setFrequencySetting(null);
			Intent intent = new Intent(getActivity(), PresetDetailsActivity.class);
			intent.putExtra("IdKey", -1L);
			getActivity().startActivity(intent);
		});
		// Id 0 matches the only case in onCreateLoader, and the results arrive in onLoadFinished.
		getLoaderManager().initLoader(0, null, this);
		// Under MainActivity the mode follows its edit flag. Other hosts keep the add-row
		// visibility chosen above.
		if (getActivity() instanceof MainActivity) {
			MainActivity activity = (MainActivity) getActivity();
			if (activity.isEditMode()) {
				showEditMode();
			} else {
				showNormalMode();
			}
		}
		return rootView;
	}

	/**
	 * Delegates to the adapter. This does nothing before onCreateView has built one.
	 */
	public void deleteSelected(Activity activity) {
		if (presetAdapter != null) {
			presetAdapter.deleteSelected();
		}
	}

	public void restoreSelection(List<Integer> positions) {
		// Copies the list, so later clears here do not change the caller's list. A null argument
		// throws.
		selectedPositions = new ArrayList<>(positions);
	}

	@Override
	public Loader<List<Preset>> onCreateLoader(int id, Bundle args) {
		// Only id 0 yields a loader. Any other id returns null.
		switch (id) {
		case 0:
			return new PresetLoader(getActivity());
		}
		return null;
	}

	@Override
	public void onLoaderReset(
			Loader<List<Preset>> loader) {
	}

	@Override
	public void onLoadFinished(
			Loader<List<Preset>> loader,
			List<Preset> presets) {
		// A null or empty result shows the empty view, and any other result hides it.
		if (presets != null && presets.size() > 0) {
			Log.d("HistoryFrag", "data :: " + presets.size());
			emptyView.setVisibility(View.GONE);

		} else {
			emptyView.setVisibility(View.VISIBLE);
		}

		if (presetAdapter != null && presets != null) {
			// Sorting works in place on the upper-cased names. For example, "alpha", "Beta" and
			// "gamma" keep that order, whereas plain compareTo would put "Beta" first. A null
			// result leaves the adapter's current presets as they are.
			Collections.sort(presets,
					(p1, p2) -> p1.getPresetName().toUpperCase().compareTo(p2.getPresetName().toUpperCase()));
			presetAdapter.setPresets(presets, selectedPositions);
		}

		if (getActivity() instanceof MainActivity)
			((MainActivity) getActivity()).setEditEnabled(presets != null && presets.size() > 0);

		// Every load ends in the mode MainActivity is in, as onCreateView chooses it; normal mode
		// clears any current selection.
		if (getActivity() instanceof MainActivity && ((MainActivity) getActivity()).isEditMode()) {
			showEditMode();
		} else {
			showNormalMode();
		}
	}

}
