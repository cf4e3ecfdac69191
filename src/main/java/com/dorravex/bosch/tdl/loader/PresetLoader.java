/*
 * Builds the list of saved presets from the preset provider's data path on the loader's background
 * thread, one Preset per row. Update_data registration and cancellation come from ReceiverLoader.
 * A null cursor gives an empty list.
 */
package com.dorravex.bosch.tdl.loader;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.dorravex.bosch.tdl.database.model.Preset;
import com.dorravex.bosch.tdl.provider.PresetContract;

import java.util.ArrayList;
import java.util.List;

public class PresetLoader extends ReceiverLoader<List<Preset>> {

    public PresetLoader(Context context) {
        super(context);
    }

    @Override
    public List<Preset> loadInBackground() {
        super.loadInBackground();
        List<Preset> presets = new ArrayList<>();
        // Appends the segment data to the preset contract's base Uri.
        Uri buildUri = PresetContract.CONTENT_URI.buildUpon().appendPath("data").build();
        Cursor cursor = getContext().getContentResolver().query(
                buildUri, null, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                int columnIndexId = cursor.getColumnIndex("_id");
                int id = cursor.getInt(columnIndexId);

                int columnIndexName = cursor.getColumnIndex("tdl_preset_name");
                String name = cursor.getString(columnIndexName);

                int columnIndexFrequency = cursor.getColumnIndex("frequency");
                // frequency and configuration_items are read as raw strings; nothing here parses
                // them.
                String frequency = cursor.getString(columnIndexFrequency);

                int columnIndexConfigurationItems = cursor.getColumnIndex("configuration_items");
                String configurationItems = cursor.getString(columnIndexConfigurationItems);

                int columnIndexTimestamp = cursor.getColumnIndex("timestamp_create");
                long timeStamp = cursor.getLong(columnIndexTimestamp);

                // Every Preset built here gets false as its last constructor argument.
                presets.add(new Preset(id, name, frequency, configurationItems, timeStamp, false));
            }
            cursor.close();
        }
        return presets;
    }
}
