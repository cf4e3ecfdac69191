/*
 * Holds one preset row: its id, name and creation timestamp, plus the frequency and configuration
 * items as raw JSON strings. Plain getters return those strings as stored, which
 * PresetDao.updatePreset writes back. getFrequencySetting and getConfigItems parse the strings
 * with Gson on every call. The enabled and dirty flags live only in memory, since the presets
 * table has no columns for them.
 */
package com.dorravex.bosch.tdl.database.model;

import android.net.Uri;

import com.google.gson.Gson;

import com.dorravex.bosch.tdl.provider.PresetContract;

import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;

public class Preset {

	private long id;
	private String presetName;
	private String frequency;
	private String configurationItems;
	/**
	 * Epoch milliseconds, fixed at construction. The short constructor sets it to 0.
	 */
	private final long timestamp;
	private boolean enabled;
	private boolean dirty = false;

	public Preset(int id, String tdlPresetName) {
		// The short form has no frequency or items, timestamp 0, and is enabled.
		this(id, tdlPresetName, null, null, 0, true);
	}

	public void setFrequency(String frequency) {
		this.frequency = frequency;
	}

	public FrequencySetting getFrequencySetting() {
		// A null string returns null instead of being parsed, so callers must check for null.
		if (frequency == null)
			return null;
		Gson gson = new Gson();
		return gson.fromJson(
				frequency, FrequencySetting.class);
	}

	public long getId() {
		return id;
	}

	public String getConfigurationItems() {
		return configurationItems;
	}

	public String getFrequency() {
		return frequency;
	}

	public String getPresetName() {
		return presetName;
	}

	public GregorianCalendar getTimestampCalendar() {
		GregorianCalendar g = (GregorianCalendar) GregorianCalendar.getInstance();
		g.setTimeInMillis(timestamp);
		return g;
	}

	public Uri getUri() {
		return PresetContract.CONTENT_URI.buildUpon()
				.appendPath("data").appendPath(String.valueOf(id)).build();
	}

	public boolean isEnabled() {
		return enabled;
	}

	public boolean isDirty() {
		return dirty;
	}

	public Preset(int id, String tdlPresetName, String frequency,
			String configurationItems, long timestamp, boolean enabled) {
		// The int id is widened into the long field.
		this.id = id;
		this.presetName = tdlPresetName;
		this.frequency = frequency;
		this.configurationItems = configurationItems;
		this.timestamp = timestamp;
		this.enabled = enabled;
	}

	public List<ConfigItem> getConfigItems() {
		if (configurationItems == null)
			return null;
		Gson gson = new Gson();
		ConfigItem[] arrayItems = gson.fromJson(configurationItems, ConfigItem[].class);
		// Arrays.asList returns a fixed-size list backed by the parsed array. set works, but add
		// and remove throw UnsupportedOperationException.
		return Arrays.asList(arrayItems);
	}

	public void setPresetName(String presetName) {
		this.presetName = presetName;
	}

	public void setConfigurationItems(String configurationItems) {
		this.configurationItems = configurationItems;
	}

	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
		
	}
}
