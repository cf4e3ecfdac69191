/*
 * Writes Preset objects through the preset content provider rather than straight to SQLite.
 * Inserts turn the frequency and config item objects into JSON with Gson, while updates copy the
 * JSON strings already held by the Preset. Both target CONTENT_URI with a "data" segment appended,
 * and both do nothing when the preset is null.
 */
package com.dorravex.bosch.tdl.database;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.google.gson.Gson;

import com.bosch_connectivity.tdl.R;
import com.dorravex.bosch.tdl.database.model.ConfigItem;
import com.dorravex.bosch.tdl.database.model.FrequencySetting;
import com.dorravex.bosch.tdl.database.model.Preset;
import com.dorravex.bosch.tdl.provider.PresetContract;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class PresetDao {

	public static void insertPreset(Context context, Preset p) {
		if (p != null) {
			ContentResolver cr = context.getContentResolver();
			ContentValues values = new ContentValues();

			values.put("tdl_preset_name", p.getPresetName());
			values.put("frequency", serializeFrequency(p.getFrequencySetting()));
			values.put("configuration_items", serializeConfigItems(p.getConfigItems()));
			// An insert always stamps the current time in epoch milliseconds; an update stamps it
			// only conditionally.
			values.put("timestamp_create", System.currentTimeMillis());

			// Writes go to CONTENT_URI/data, not to the per-row URI that Preset.getUri builds with
			// the id appended.
			Uri destinationUri = PresetContract.CONTENT_URI.buildUpon().appendPath("data").build();

			cr.insert(destinationUri, values);
		}
	}

	public static void updatePreset(Context context, Preset p) {
		if (p != null) {

			ContentResolver cr = context.getContentResolver();
			ContentValues values = new ContentValues();

			values.put("tdl_preset_name", p.getPresetName());
			// Unlike insert, these strings are stored unchanged. They must already be in the JSON
			// form that serializeFrequency and serializeConfigItems produce, because Preset parses
			// them that way on read.
			values.put("frequency", p.getFrequency());
			values.put("configuration_items", p.getConfigurationItems());

			// update timestamp only when preset has not been updated today
			SimpleDateFormat sdf = new SimpleDateFormat(context.getString(R.string.date_format), Locale.ENGLISH);
			// Both instants are formatted with the same pattern and compared as text. The
			// timestamp is refreshed only when the two strings differ, so a pattern with no time
			// fields keeps the stored time for a preset already saved today.
			String today = sdf.format(System.currentTimeMillis());
			String tsUpdated = sdf.format(p.getTimestampCalendar().getTime());
			
			if (!tsUpdated.equalsIgnoreCase(today)) {
				values.put("timestamp_create", System.currentTimeMillis());
			}

			Uri destinationUri = PresetContract.CONTENT_URI.buildUpon().appendPath("data")
					.build();

			// The target row is chosen by a where clause built from the preset id, with no
			// selection arguments.
			cr.update(destinationUri, values, "_id="
					+ p.getId(), null);
		}
	}

	public static String serializeConfigItems(List<ConfigItem> items) {
		// Copying into an array makes Gson write a JSON array, which Preset.getConfigItems reads
		// back as ConfigItem[].
		ConfigItem[] array = items.toArray(new ConfigItem[items.size()]);
		Gson gson = new Gson();
		return gson.toJson(array);
	}

	public static String serializeFrequency(FrequencySetting freq) {
		Gson gson = new Gson();
		return gson.toJson(freq);
	}

}
