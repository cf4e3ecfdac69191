/*
 * Lists time intervals that are loaded off the UI thread and stores the one picked as a frequency
 * setting on the shared BLE manager. onResume starts a LoadLifeTimesTask. Its onPreExecute shows
 * the progress bar and creates a SensorConfigOptions, doInBackground builds and returns that
 * object's intervals, and onPostExecute hides the bar and fills the adapter. applyLifeTime splits
 * a chosen label into minutes and seconds and then closes the screen. Leaving with back clears the
 * setting instead.
 */
package com.dorravex.bosch.tdl.views.activities;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bosch_connectivity.tdl.R;
import com.dorravex.bosch.tdl.ble.FirmwareBleManager;
import com.dorravex.bosch.tdl.database.model.FrequencySetting;
import com.dorravex.bosch.tdl.database.model.StringTriple;
import com.dorravex.bosch.tdl.adapters.BatteryLifeTimeAdapter;
import com.dorravex.bosch.tdl.settings.presetedit.SensorConfigOptions;

import java.util.List;

public class BatteryLifeTimeActivity extends BaseActivity {

    private BatteryLifeTimeAdapter adapter;
    private ProgressBar progressBar;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Clearing the singleton's setting means leaving without a choice leaves no frequency
        // setting behind.
        FirmwareBleManager.getInstance().setFrequencySetting(null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_battery_life_info);

        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            toolbar.setNavigationIcon(R.drawable.ic_close_24dp);
            toolbar.setNavigationOnClickListener(v -> onBackPressed());
            setTitle(R.string.battery_life_time_title);
        }

        progressBar = findViewById(R.id.progressBar);
        RecyclerView container = findViewById(R.id.recylcerView);
        adapter = new BatteryLifeTimeAdapter(this);
        container.setLayoutManager(new LinearLayoutManager(this));
        container.setNestedScrollingEnabled(false);
        container.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // THREAD_POOL_EXECUTOR lets this load run in parallel rather than queue behind other
        // AsyncTasks. A fresh load runs on every resume, not only the first.
        new LoadLifeTimesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * A null selection does nothing. The label must begin with a whole number and a space,
     * otherwise substring or Integer.valueOf throws.
     */
    public void applyLifeTime(StringTriple selected) {
        if (selected != null) {
            // The label starts with the numeric value, followed by a space.
            String timeS = selected.label.substring(0, selected.label.indexOf(" "));
            // The number is split by 60: for example, 150 gives minutes 2 and seconds 30.
            int minutes = Integer.valueOf(timeS) / 60;
            int seconds = Integer.valueOf(timeS) % 60;

            FrequencySetting setting = new FrequencySetting();
            // Minutes go into the setting's name field and seconds into its value field.
            setting.setName(String.valueOf(minutes));
            setting.setValue(String.valueOf(seconds));

            FirmwareBleManager.getInstance().setFrequencySetting(setting);
            finish();
        }
    }

    private class LoadLifeTimesTask extends AsyncTask<Void, Void, List<StringTriple>> {

        /**
         * A new loader is created in onPreExecute on the UI thread for each run, so doInBackground
         * never reuses one from an earlier resume.
         */
        private SensorConfigOptions loader;

        @Override
        protected List<StringTriple> doInBackground(Void... voids) {
            loader.buildTimeIntervals();
            return loader.getTimeIntervals();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
            loader = new SensorConfigOptions();
        }

        @Override
        protected void onPostExecute(List<StringTriple> result) {
            super.onPostExecute(result);
            progressBar.setVisibility(View.GONE);
            adapter.setItems(result);
        }
    }
}
