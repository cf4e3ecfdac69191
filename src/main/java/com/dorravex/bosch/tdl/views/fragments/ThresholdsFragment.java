/*
 * A setup step for choosing measurement thresholds, either directly or from a stored preset.
 * Presets are loaded by a PresetLoader with id 0, started in onCreateView and force-reloaded in
 * each onResume. Each finished load rebuilds the list items through a ThresholdPresetController
 * and attaches a new adapter, touch guard and swipe manager to the RecyclerView after releasing
 * the previous ones. The chosen preset is reported to InitialSetupActivity when that is the host.
 * The step passes validation unless all six threshold values of the settings equal 255, and it
 * leads to the PIN step.
 */
package com.dorravex.bosch.tdl.views.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.bosch_connectivity.tdl.R;
import com.dorravex.bosch.tdl.ble.FirmwareBleManager;
import com.dorravex.bosch.tdl.model.DeviceSettings;
import com.dorravex.bosch.tdl.database.model.FrequencySetting;
import com.dorravex.bosch.tdl.database.model.Preset;
import com.dorravex.bosch.tdl.loader.PresetLoader;
import com.dorravex.bosch.tdl.adapters.ChangeSetupAdapter;
import com.dorravex.bosch.tdl.settings.presetedit.ThresholdPresetController;
import com.dorravex.bosch.tdl.util.AppUtils;
import com.dorravex.bosch.tdl.views.activities.BaseActivity;
import com.dorravex.bosch.tdl.views.activities.InitialSetupActivity;
import com.h6ah4i.android.widget.advrecyclerview.animator.SwipeDismissItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.RecyclerViewSwipeManager;
import com.h6ah4i.android.widget.advrecyclerview.touchguard.RecyclerViewTouchActionGuardManager;

import java.util.ArrayList;
import java.util.List;

public class ThresholdsFragment extends BusFragment implements SetupStep,
        LoaderManager.LoaderCallbacks<List<Preset>> {
    private DeviceSettings deviceConfig;
    private RecyclerView thresholdList;
    private String macAddress;
    /**
     * Set through setSelectedPreset and re-applied to the helper on every load, so a reload keeps
     * the choice.
     */
    private Preset selectedPreset;
    private ThresholdPresetController thresholdHelper;
    /**
     * Inflated once in onCreateView and given to each new adapter that a load builds.
     */
    private View headerView;
    /**
     * Both managers are recreated on every load and released together by releaseManagers.
     */
    private RecyclerViewSwipeManager swipeManager;
    private RecyclerViewTouchActionGuardManager touchGuardManager;

    /**
     * This action runs from the "see all presets" button. It opens the preset list and hides the
     * header, but only inside InitialSetupActivity.
     */
    private Runnable presetListAction() {
        return () -> {
            FragmentActivity activity = getActivity();
            if (activity instanceof InitialSetupActivity) {
                ((InitialSetupActivity) activity).showPresetList();
                ((InitialSetupActivity) activity).showHeaderState(false);
            }
        };
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getLoaderManager().destroyLoader(0);
        releaseManagers();
    }

    /**
     * Nulls each field after releasing it, so a second call does nothing.
     */
    private void releaseManagers() {
        if (swipeManager != null) {
            swipeManager.release();
            swipeManager = null;
        }
        if (touchGuardManager != null) {
            touchGuardManager.release();
            touchGuardManager = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // initLoader reuses an existing loader with this id, so forceLoad is what makes each
        // resume start a new load.
        getLoaderManager().initLoader(0, null, this).forceLoad();
    }

    @Override
    public boolean validate() {
        // Fails only when all six values equal 255. If any one differs, for example only the high
        // temperature, the step passes.
        if(deviceConfig.getLowTemperature() == 255 && deviceConfig.getHighTemperature() == 255
                && deviceConfig.getMinValue() == 255 && deviceConfig.getMaxValue() == 255
                && deviceConfig.getLevel() == 255 && deviceConfig.getScale() == 255){
            showMessage(getString(R.string.no_threshold_set));
            return false;
        }
        return true;
    }

    @Override
    public BusFragment getNextFragment() {
        // The PIN step gets the same settings, with its title shown.
        return PinSetupFragment.newInstance(deviceConfig, true);
    }

    public void refreshHelper(){
        // Does nothing before onCreateView has created the helper.
        if (thresholdHelper != null){
            thresholdHelper.resetThresholds();
        }
    }

    /**
     * The keys here are "mConfig" and "mMacAddress", not the "config" key used by the other setup
     * fragments.
     */
    public static ThresholdsFragment newInstance(DeviceSettings deviceConfig, String macAddress) {
        Bundle args = new Bundle();
        ThresholdsFragment fragment = new ThresholdsFragment();
        args.putParcelable("mConfig", deviceConfig);
        args.putString("mMacAddress", macAddress);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setup_thresholds,
                container, false);

        // Without arguments, deviceConfig and macAddress stay null, and the helper is still built
        // with them.
        if (getArguments() != null) {
            deviceConfig = getArguments().getParcelable("mConfig");
            macAddress = getArguments().getString("mMacAddress");
        }

        thresholdList = view
                .findViewById(R.id.threshold_limits);

        // The header is inflated against the container for layout parameters, but not attached to
        // it.
        headerView = inflater.inflate(R.layout.fragment_setup_thresholds_header, container, false);

        // The host activity must be a BaseActivity for this cast to succeed.
        thresholdHelper = new ThresholdPresetController((BaseActivity) getActivity(),
                deviceConfig, macAddress);

        // The results come to onLoadFinished, which builds nothing until thresholdList is set.
        getLoaderManager().initLoader(0, null, this);
        return view;
    }

    /**
     * Builds the rows in a fixed order: an item made with no arguments, the title row, the
     * helper's items, the name edit row, the action items, then the threshold rows for the current
     * configuration. When both the settings and a configuration exist, total minutes are the
     * configuration's name times 60 plus its value. For example, "1" and "30" give 90. Non-numeric
     * text there throws a NumberFormatException.
     */
    private ArrayList<ChangeSetupAdapter.SetupItem> buildItems(ThresholdPresetController helper,
                                                               List<Preset> presets) {
        ArrayList<ChangeSetupAdapter.SetupItem> items = new ArrayList<>();
        FrequencySetting configuration = FirmwareBleManager
                .getInstance().getConfiguration();
        if(deviceConfig!=null && configuration!=null)
        deviceConfig.setTotalMinutes((Integer.valueOf(configuration.getName()) * 60)
                + Integer.valueOf(configuration.getValue()));

        items.add(new ChangeSetupAdapter.SetupItem());
        // The "see all" button and its action appear only when at least one preset was loaded.
        if (presets.size() > 0) {
            // Title with Preset button
            items.add(new ChangeSetupAdapter.SetupItem(getString(R.string.config_mti_pre), true,
                    getString(R.string.preset_see_all_string), presetListAction()));
        } else {
            items.add(new ChangeSetupAdapter.SetupItem(getString(R.string.config_mti_pre), false, "", null));
        }
        items.addAll(thresholdHelper.getItems());
        // Name edit box
        items.add(new ChangeSetupAdapter.SetupItem(thresholdHelper.getPresetName(),
                getString(R.string.preset_name_edit_Text_hint_disabled), AppUtils.MAX_NAME_LENGTH,
                getString(R.string.setup_display_name_title), false));
        items.addAll(helper.buildActionItems());
        // Thresholds
        items.addAll(helper.buildSetupItemsFor(getActivity(), configuration));

        return items;
    }

    @Override
    public String getStepTag() {
        return "SetupThresholds";
    }

    @Override
    public boolean hasTitle() {
        return true;
    }

    @Override
    public boolean hasBackButton() {
        return true;
    }

    @Override
    public Loader<List<Preset>> onCreateLoader(int id,
                                                                              Bundle args) {
        // Only id 0 yields a loader, built on getContext(). Any other id returns null.
        switch (id) {
            case 0:
                return new PresetLoader(getContext());
        }
        return null;
    }

    @Override
    public void onLoaderReset(
            Loader<List<Preset>> loader) {

    }

    @Override
    public void onLoadFinished(Loader<List<Preset>> loader, List<Preset> presets) {

        // Nothing is built until the view has its RecyclerView. The managers of an earlier load
        // are released before new ones are attached.
        if (thresholdList != null) {
            releaseManagers();
            touchGuardManager = new RecyclerViewTouchActionGuardManager();
            // While item animations run, the guard intercepts vertical scrolling.
            touchGuardManager.setInterceptVerticalScrollingWhileAnimationRunning(true);
            touchGuardManager.setEnabled(true);
            // swipe manager
            swipeManager = new RecyclerViewSwipeManager();

            SimpleItemAnimator animator = new SwipeDismissItemAnimator();
            animator.setSupportsChangeAnimations(false);


            // Presets are given to the helper first and the earlier choice is re-applied after
            // them. Only then are the items built from the helper.
            thresholdHelper.setPresets(presets);
            if (selectedPreset != null)
                thresholdHelper.selectPreset(selectedPreset);

            ChangeSetupAdapter adapter = new ChangeSetupAdapter(
                    getActivity(), buildItems(
                    thresholdHelper, presets), headerView);
            thresholdHelper.setAdapter(adapter);
            // Only when FirmwareBleManager holds a configuration does the helper refresh its
            // selection. The result, a preset or null, is then reported to InitialSetupActivity.
            if (FirmwareBleManager.getInstance().getConfiguration() != null) {

                thresholdHelper.refreshSelection();

                FragmentActivity activity = getActivity();
                if(thresholdHelper.getSelectedPreset() == null) {
                    if (activity instanceof InitialSetupActivity) {
                        ((InitialSetupActivity) activity).passResultToController(null);
                    }
                }else{
                    if (activity instanceof InitialSetupActivity) {
                        ((InitialSetupActivity) activity).passResultToController(thresholdHelper.getSelectedPreset());
                    }
                }

            }

            // The list shows the swipe manager's wrapping adapter rather than the
            // ChangeSetupAdapter itself.
            RecyclerView.Adapter wrappedAdapter = swipeManager.createWrappedAdapter(adapter);


            thresholdList.setLayoutManager(new LinearLayoutManager(getActivity(),
                    LinearLayoutManager.VERTICAL, false));
            thresholdList.setAdapter(wrappedAdapter);
            thresholdList.setItemAnimator(animator);
            // The touch guard is attached before the swipe manager, and both are attached only
            // after the adapter and item animator are set.
            touchGuardManager.attachRecyclerView(thresholdList);

            // attach recycler view to swipe manager

            swipeManager.attachRecyclerView(thresholdList);

        }

    }
    /**
     * Ignored completely, and not even stored, until onCreateView has created the helper. The
     * preset must be non-null, because its name is read.
     */
    public void setSelectedPreset(Preset selectedPreset) {
        if(thresholdHelper != null) {
            this.selectedPreset = selectedPreset;
            FragmentActivity activity = getActivity();
            if (activity instanceof InitialSetupActivity) {
                ((InitialSetupActivity)activity).passResultToController(selectedPreset);
            }
            thresholdHelper.applyPreset(selectedPreset, selectedPreset.getPresetName());
        }
    }
}
