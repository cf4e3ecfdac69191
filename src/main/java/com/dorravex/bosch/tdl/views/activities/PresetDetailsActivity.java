/*
 * Creates or edits a threshold preset, where a presetId of -1 means a new one. Rows and the
 * PresetEditor are parked in FirmwareBleManager on each state save and reused by onCreate when
 * non-empty. A PresetLoader loads every preset; onLoadFinished copies the editor's name, frequency
 * and config items into the matching preset, refreshes row 2 and the interval text, or builds the
 * rows from scratch through buildRows, which also sets PresetEditor's static current preset.
 * Continue validates and then inserts or updates through PresetDao, delete removes the preset's
 * Uri in the background, and each exit path clears the parked rows.
 */
package com.dorravex.bosch.tdl.views.activities;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.bosch_connectivity.tdl.R;
import com.dorravex.bosch.tdl.ble.FirmwareBleManager;
import com.dorravex.bosch.tdl.database.PresetDao;
import com.dorravex.bosch.tdl.database.model.ConfigItem;
import com.dorravex.bosch.tdl.database.model.FrequencySetting;
import com.dorravex.bosch.tdl.database.model.Preset;
import com.dorravex.bosch.tdl.export.UriDeleteTask;
import com.dorravex.bosch.tdl.loader.PresetLoader;
import com.dorravex.bosch.tdl.adapters.ChangeSetupAdapter;
import com.dorravex.bosch.tdl.settings.presetedit.PresetEditor;
import com.dorravex.bosch.tdl.settings.presetedit.SensorConfigOptions;
import com.dorravex.bosch.tdl.settings.presetedit.ThresholdPresetController;
import com.h6ah4i.android.widget.advrecyclerview.animator.SwipeDismissItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.RecyclerViewSwipeManager;
import com.h6ah4i.android.widget.advrecyclerview.touchguard.RecyclerViewTouchActionGuardManager;

import java.util.ArrayList;
import java.util.List;

public class PresetDetailsActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<List<Preset>> {
    private static final int PRESET_LOADER_ID = 0;
    /**
     * -1 marks a new preset; it selects insert versus update, whether the delete menu appears, and
     * the title.
     */
    private long presetId;
    private ChangeSetupAdapter adapter;
    /**
     * Rows shown by the adapter; an empty list tells onLoadFinished to build them with buildRows.
     */
    private List<ChangeSetupAdapter.SetupItem> presetRows;
    private PresetEditor presetManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.preset_details_layout);

        // A saved instance state overrides the intent extra, so the id survives recreation.
        presetId = getIntent().getLongExtra("IdKey", -1);
        if (savedInstanceState != null) {
            presetId = savedInstanceState.getLong("IdKey");
        }

        Toolbar toolbar = findViewById(R.id.toolbar);

        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);

            Drawable upArrow = getResources().getDrawable(R.drawable.ic_back_blue);
            upArrow.setColorFilter(getResources().getColor(R.color.bosch_blue), PorterDuff.Mode.SRC_IN);
            getSupportActionBar().setHomeAsUpIndicator(upArrow);
        }

        // Parked rows are reused only when non-empty, and the editor parked with them is taken too
        // so rows and editor stay paired.
        if ((FirmwareBleManager.getInstance().getPresetRows() != null) && (FirmwareBleManager.getInstance().getPresetRows().size() > 0)) {
            presetRows = FirmwareBleManager.getInstance().getPresetRows();
            presetManager = FirmwareBleManager.getInstance().getPresetEditor();
        } else {
            presetManager = new PresetEditor(this);
            presetRows = new ArrayList<>();
        }

        findViewById(R.id.continueButton).setOnClickListener(v -> {

            // Parked rows are cleared before the checks, so they are cleared even when validation
            // fails; the next state save parks them again.
            FirmwareBleManager.getInstance().setPresetRows(null, null);
            if (presetManager != null) {
                if (!presetManager.hasThresholds()) {
                    showMessage(getString(R.string.no_threshold_set));
                } else {
                    // Checks run in order: at least one threshold, a non-empty name, then
                    // isPresetActive, whose false result is passed to setNameError and blocks
                    // saving.
                    if (PresetEditor.getCurrentPreset().getPresetName().isEmpty()) {
                        showMessage(getString(R.string.preset_details_preset_empty_error_message));
                    } else {
                        boolean isNameValid = presetManager.isPresetActive();
                        if (!isNameValid) {
                            presetManager.setNameError(isNameValid);
                        } else {
                            Preset preset = PresetEditor.getCurrentPreset();
                            // A new preset is inserted, an existing one updated; either way the
                            // activity closes only after a passing check.
                            if (presetId == -1) {
                                PresetDao.insertPreset(PresetDetailsActivity.this, preset);
                            } else {
                                PresetDao.updatePreset(PresetDetailsActivity.this, preset);
                            }
                            finish();
                        }
                    }
                }

            }
        });


        getSupportLoaderManager().initLoader(PRESET_LOADER_ID, null, this);

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only an existing preset can be deleted, so a new one gets no menu.
        if (presetId != -1) {
            getMenuInflater().inflate(R.menu.menu_delete, menu);
            Drawable deleteIcon = getResources().getDrawable(R.drawable.ic_delete_blue);
            deleteIcon.setColorFilter(getResources().getColor(R.color.bosch_blue), PorterDuff.Mode.SRC_IN);
            menu.getItem(0).setIcon(deleteIcon);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.action_delete:
                confirmDelete();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void confirmDelete() {
        // The confirmation message is formatted with a count of 1, as a single preset is deleted.
        String content = getString(R.string.delete_alert_confirmation_message, String.valueOf(1));

        ThresholdPresetController.showConfirmDialog(this, getString(R.string.delete_alert_title), content,
                () -> {
                    Preset preset = PresetEditor.getCurrentPreset();
                    if (null != preset) {
                        // Destroying the loader first stops further load callbacks for a preset
                        // being removed.
                        getSupportLoaderManager().destroyLoader(PRESET_LOADER_ID);
                        new UriDeleteTask(PresetDetailsActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, preset.getUri());
                    }
                    FirmwareBleManager.getInstance().setPresetRows(null, null);
                    finish();
                });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // initLoader returns the existing loader, so forceLoad is what reloads the presets on
        // every resume.
        getSupportLoaderManager().initLoader(PRESET_LOADER_ID, null, this).forceLoad();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("IdKey", presetId);
        // This runs on every state save, not only before recreation. Continue, back and delete
        // clear the parked rows again.
        FirmwareBleManager.getInstance().setPresetRows(presetRows, presetManager);
    }

    @Override
    public Loader<List<Preset>> onCreateLoader(int id, Bundle args) {
        if (id != PRESET_LOADER_ID) {
            return null;
        }

        return new PresetLoader(this);
    }

    @Override
    public void onLoadFinished(Loader<List<Preset>> loader, List<Preset> result) {
        // A null result leaves the screen as it is.
        if (null == result) {
            return;
        }
        // Without a frequency the merge and interval update are skipped, and buildRows falls back
        // to its defaults.
        FrequencySetting frequency = FirmwareBleManager.getInstance().getConfiguration();
        if (frequency != null) {
            Preset currentPreset = PresetEditor.getCurrentPreset();

            for (int i = 0; i < result.size(); i++) {
                Preset p = result.get(i);
                // The loaded preset with the current id takes the editor's values, so unsaved
                // edits are not lost when the list reloads.
                if (p.getId() == presetId) {
                    p.setPresetName(currentPreset.getPresetName());
                    p.setFrequency(PresetDao.serializeFrequency(frequency));
                    p.setConfigurationItems(PresetDao.serializeConfigItems(currentPreset.getConfigItems()));
                    break;
                }
            }

            if ((presetRows != null) && (presetRows.size() > 0)) {
                // Assumes at least three rows: row 1's text is used as the name and row 2 is
                // replaced by the freshly built one; buildRows also replaces the static current
                // preset.
                List<ChangeSetupAdapter.SetupItem> rows = buildRows(result, frequency, presetRows.get(1).getText(), SensorConfigOptions.toMeasurements(presetRows));
                if (rows != null) {
                    presetRows.remove(2);
                    presetRows.add(2, rows.get(2));
                }
            }

            if (adapter != null) {
                // Interval is name times 60 plus value, for example name "1" and value "30" give
                // 90, which formatMinutes renders.
                int interval = (Integer.valueOf(frequency.getName()) * 60) + Integer.valueOf(frequency.getValue());
                adapter.setConfigValue(ThresholdPresetController.formatMinutes(this, interval));
            }
        }

        if ((presetRows != null) && (presetRows.size() == 0)) {
            // Builds first-time rows with an empty name and the default thresholds.
            presetRows = buildRows(result, frequency, "", null);
        }

        // The guard blocks vertical scrolling while an item animation runs, so swipes and scrolls
        // do not overlap.
        RecyclerViewTouchActionGuardManager guardMgr = new RecyclerViewTouchActionGuardManager();
        guardMgr.setInterceptVerticalScrollingWhileAnimationRunning(true);
        guardMgr.setEnabled(true);

        RecyclerViewSwipeManager swipeMgr = new RecyclerViewSwipeManager();

        final SimpleItemAnimator animator = new SwipeDismissItemAnimator();
        animator.setSupportsChangeAnimations(false);

        RecyclerView recyclerView = findViewById(R.id.recylcerView);
        if (presetRows != null) {
            // A new adapter is created on each load and handed to the editor, so the editor
            // updates the rows that are shown.
            adapter = new ChangeSetupAdapter(this, presetRows, null);
            presetManager.setAdapter(adapter);

            final RecyclerView.Adapter wrappedAdapter = swipeMgr.createWrappedAdapter(adapter);    // Wrap for swiping

            recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
            recyclerView.setAdapter(wrappedAdapter);  // Wrap for swiping
            recyclerView.setItemAnimator(animator);

            guardMgr.attachRecyclerView(recyclerView);
            swipeMgr.attachRecyclerView(recyclerView);
        }
        // An existing preset is titled from the current preset set by buildRows; it is null, and
        // the title stays, when the preset is no longer in the loaded list.
        if (presetId != -1) {
            if (PresetEditor.getCurrentPreset() != null) {
                setTitle(PresetEditor.getCurrentPreset().getPresetName());
            }
        } else {
            setTitle(getString(R.string.new_preset_title));
        }
    }

    @Override
    public void onLoaderReset(Loader<List<Preset>> loader) {

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The loader is destroyed and the parked rows cleared so a later launch does not reuse
        // this screen's state.
        getSupportLoaderManager().destroyLoader(PRESET_LOADER_ID);
        FirmwareBleManager.getInstance().setPresetRows(null, null);
        finish();
    }

    /**
     * Sets PresetEditor's current preset, either the loaded one with presetId or a new unsaved
     * one, and returns the editor's items, or null without an editor.
     */
    private List<ChangeSetupAdapter.SetupItem> buildRows(List<Preset> result, FrequencySetting frequency, String presetName, List<ConfigItem> thresholds) {
        FrequencySetting measureSetup = new FrequencySetting();
        // Without a frequency the defaults "0" and "10" are used, which the interval formula above
        // reads as 0 * 60 + 10 = 10.
        if (frequency != null) {
            measureSetup.setName(frequency.getName());
            measureSetup.setValue(frequency.getValue());
        } else {
            measureSetup.setName("0");
            measureSetup.setValue("10");
        }

        List<ConfigItem> configItems = new ArrayList<>();
        //In case where only new preset launched
        if (thresholds == null) {
            ConfigItem temperature = new ConfigItem();
            temperature.setLowerLimit(255.0);
            temperature.setUpperLimit(255.0);
            temperature.setValue(getString(R.string.threshold_temperature_unit_celcius));
            temperature.setName("TEMPERATURE");

            ConfigItem humidity = new ConfigItem();
            humidity.setLowerLimit(255.0);
            humidity.setUpperLimit(255.0);
            humidity.setValue(getString(R.string.threshold_humidity_unit));
            humidity.setName("HUMIDITY");

            ConfigItem tilt = new ConfigItem();
            tilt.setLowerLimit(255.0);
            tilt.setValue(getString(R.string.threshold_tilt_unit));
            tilt.setName("TILT_ANGLE");

            ConfigItem shock = new ConfigItem();
            shock.setLowerLimit(255.0);
            shock.setValue(getString(R.string.threshold_shock_unit));
            shock.setName("SHOCK_MAX_ACCELERATION");

            configItems.add(temperature);
            configItems.add(humidity);
            configItems.add(tilt);
            configItems.add(shock);
        } else {
            configItems = thresholds;
        }

        Preset currentPreset = null;
        // An existing id not in the loaded list leaves the current preset null.
        if (presetId != -1) {
            for (Preset p : result) {
                if (p.getId() == presetId) {
                    currentPreset = p;
                    break;
                }
            }
        } else { //Means new preset
            // A new preset gets id 0, the current time in milliseconds and false for its final
            // flag until it is inserted.
            currentPreset = new Preset(0, presetName, PresetDao.serializeFrequency(measureSetup), PresetDao.serializeConfigItems(configItems), System.currentTimeMillis(), false);
        }
        PresetEditor.setCurrentPreset(currentPreset);
        if (null != presetManager) {
            return presetManager.getItems();
        } else {
            return null;
        }
    }
}
