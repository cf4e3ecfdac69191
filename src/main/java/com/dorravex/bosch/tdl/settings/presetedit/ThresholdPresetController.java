/*
 * Builds the rows of a device setup screen and keeps them in step with one shared DeviceSettings
 * object. The rows are the measurement interval, the temperature, humidity, tilt and shock
 * thresholds, a preset picker and an advertising switch. Each row carries Runnable callbacks that
 * open an AlertDialog with NumberPickers. On OK the chosen values go into the settings and the
 * ChangeSetupAdapter, and refreshSelection then looks for one of the first ten presets whose
 * values equal the current ones and applies it, so the preset name follows manual edits. The
 * temperature unit and the last preset name are kept in SharedPreferences, and setAdapter must run
 * before any callback or preset method touches the adapter.
 */
package com.dorravex.bosch.tdl.settings.presetedit;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.bosch_connectivity.tdl.R;
import com.dorravex.bosch.tdl.adapters.ChangeSetupAdapter;
import com.dorravex.bosch.tdl.ble.FirmwareBleManager;
import com.dorravex.bosch.tdl.database.model.ConfigItem;
import com.dorravex.bosch.tdl.database.model.FrequencySetting;
import com.dorravex.bosch.tdl.database.model.Preset;
import com.dorravex.bosch.tdl.database.model.StringTriple;
import com.dorravex.bosch.tdl.model.DeviceSettings;
import com.dorravex.bosch.tdl.util.AppUtils;
import com.dorravex.bosch.tdl.util.FeatureFlags;
import com.dorravex.bosch.tdl.views.activities.BaseActivity;
import com.dorravex.bosch.tdl.views.activities.BatteryLifeTimeActivity;
import com.dorravex.bosch.tdl.views.activities.InitialSetupActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import rx.functions.Func1;

public class ThresholdPresetController {

    /**
     * Static, so all controllers share one settings object and each constructor call replaces the
     * one every existing instance edits.
     */
    private static DeviceSettings thresholdSettings;
    /**
     * Unit the temperature row title and the adapter's threshold name are built for; set from the
     * stored unit when the row is built and by the unit icons in the dialog.
     */
    private boolean unitCelsius;
    /**
     * Unit of the value array the temperature pickers currently show; the OK handler reads picker
     * positions against the Celsius or the Fahrenheit array depending on this flag.
     */
    private boolean pickerCelsius;
    private ChangeSetupAdapter adapter;
    private BaseActivity activity;
    /**
     * Holds the Celsius and Fahrenheit temperature strings; a temperature picker value minus 30 is
     * an index into one of these arrays.
     */
    private SensorConfigOptions pickerValues;
    /**
     * Kept in name order by setPresets; only the first ten take part in matching and appear in the
     * preset row.
     */
    private List<Preset> presets;
    /**
     * Supplies the interval labels shown as the subtitle of the time dialog.
     */
    private SensorConfigOptions timeOptions;
    /**
     * Static key for the stored preset name; null makes getPrefKeyName fall back to "PrefKey".
     */
    private static String prefKey;
    /**
     * Preset the user chose or that refreshSelection found to match the current values; null when
     * none matches.
     */
    private Preset selectedPreset;

    /**
     * Fixed key for the temperature unit inside the "TEMPUNIT" preferences file, independent of
     * prefKey.
     */
    private static String getTempUnitKey() {
        return "PrefKey";
    }

    /**
     * The activity serves as Context for strings, preferences and dialogs; a null threshold leaves
     * the unit footer untouched.
     */
    public ThresholdPresetController(BaseActivity activity, DeviceSettings threshold, String key) {
        this.activity = activity;
        thresholdSettings = threshold;
        // Writes the static prefKey, so the static saveSelectedName and clearSelectedName use the
        // key of the most recently built controller.
        this.prefKey = key;

        pickerValues = new SensorConfigOptions();
        pickerValues.setActivity(this.activity);

        presets = new ArrayList<>();

        timeOptions = new SensorConfigOptions();
        timeOptions.setActivity(this.activity);
        // Built up front because findTimeLabel reads these labels each time the time dialog opens
        // or one of its pickers moves.
        timeOptions.buildTimeIntervals();

        setUnitCelsius(false);
        setPickerCelsius(false);
        if (thresholdSettings != null) {
            // A stored unit wins; otherwise Celsius becomes the default and is saved at once, so
            // later getTempUnit calls such as the one in buildTemperatureItem find a value.
            if (getTempUnit(this.activity) != null && !getTempUnit(this.activity).isEmpty()) {
                thresholdSettings.setFooter(getTempUnit(activity));
            } else {
                thresholdSettings.setFooter(activity.getString(R.string.threshold_temperature_unit_celcius));
                saveTempUnit(activity, thresholdSettings.getFooter());
            }
        }

    }

    /**
     * Holds the preset row only while the presets flag is on and limited mode is off; otherwise
     * the list is empty and the screen shows no preset row.
     */
    public ArrayList<ChangeSetupAdapter.SetupItem> getItems() {
        ArrayList<ChangeSetupAdapter.SetupItem> items = new ArrayList<>();
        if(FeatureFlags.presetsEnabled && !AppUtils.isLimitedMode()) {
            items.addAll(buildPresetItems());
        }
        return items;
    }

    private ArrayList<ChangeSetupAdapter.SetupItem> buildPresetItems() {
        ArrayList<ChangeSetupAdapter.SetupItem> items = new ArrayList<>();
        items.add(buildPresetItem());
        return items;
    }

    /**
     * Wraps the single time row in a list so buildSetupItemsFor can append it like the other row
     * groups.
     */
    private ArrayList<ChangeSetupAdapter.SetupItem> buildTimeItems(FrequencySetting frequencySetting) {

        ArrayList<ChangeSetupAdapter.SetupItem> items = new ArrayList<>();
        items.add(buildTimeItem(frequencySetting));
        return items;
    }

    /**
     * Builds the rows in this order: the time row, then a header and the four threshold rows. The
     * preset row comes from getItems.
     */
    public ArrayList<ChangeSetupAdapter.SetupItem> buildSetupItemsFor(Context context, FrequencySetting
            frequencySetting) {

        ArrayList<ChangeSetupAdapter.SetupItem> items = new ArrayList<>();

        items.addAll(buildTimeItems(frequencySetting));

        items.addAll(buildSetupItems(context));

        return items;
    }

    /**
     * With a known name the result is the values label followed by the name in parentheses, e.g.
     * name "A" gives "<label> (A)"; with no name only the label is returned.
     */
    private String buildPresetTitle() {
        String name = getPresetName();
        if (TextUtils.isEmpty(name)) {
            return thresholdSettings.getPresetValuesLabel(activity);
        }
        return thresholdSettings.getPresetValuesLabel(activity) + " (" + name + ")";
    }

    /**
     * Yields 101 strings, "0" to "100"; with picker offset 0 the humidity picker value equals the
     * percentage.
     */
    String[] getHumidityOptions() {
        List<String> ranges = new ArrayList<>();
        for (int i = 0; i <= 100; i++) {
            ranges.add(String.format(AppUtils.getLocale(activity), "%d", i));
        }
        return ranges.toArray(new String[ranges.size()]);
    }

    /**
     * i runs 30, 60, ..., 180 and i-30 is shown, so the six entries read "0", "30", ..., "150" and
     * map to picker values 30 to 35.
     */
    String[] getAngleOptions() {
        List<String> ranges = new ArrayList<>();
        for (int i = 30; i <= 180; i+=30) {
            ranges.add(String.format(AppUtils.getLocale(activity), "%d", i-30));
        }
        return ranges.toArray(new String[ranges.size()]);
    }

    /**
     * Tenths from 1.0 to 8.0, 71 entries; with picker offset 10 the picker value i shows i/10,
     * e.g. value 15 shows "1.5", written with the locale's decimal separator.
     */
    String[] getShockOptions() {
        List<String> options = new ArrayList<>();
        for (int i = 10; i <= 80; i++) {
            float v = i / 10.0f;
            options.add(String.format(AppUtils.getLocale(activity), "%.1f", v));
        }
        return options.toArray(new String[options.size()]);
    }

    /**
     * Collections.sort reorders the given list in place, so the caller's list changes too;
     * String.compareTo is case-sensitive, so "Zeta" sorts before "alpha". Null or empty lists are
     * stored as given.
     */
    public void setPresets(List<Preset> presetList){
        presets = presetList;
        if (presets != null && presets.size() > 0) {
            Collections.sort(presets, (p1, p2) -> p1.getPresetName().compareTo(p2.getPresetName()));
        }
    }

    /**
     * A preset matches only when its interval, formatted like the current one, is the same text
     * and every threshold item it carries equals the stored value; the first differing item
     * returns false. Lower limits are compared with the settings' high or max fields and upper
     * limits with low or min, the same pairing applyPreset stores them with, so both methods must
     * change together.
     */
    private boolean matchesCurrentSettings(Preset preset) {
        String currentSettingsTime=thresholdSettings.formatDuration(activity);
        // The FrequencySetting name holds hours and its value holds minutes as digit strings: name
        // "1" and value "30" give 90; text that is not a number throws NumberFormatException out
        // of this method.
        int currentMinutes = (Integer.parseInt(preset.getFrequencySetting().getName())* 60 + Integer.parseInt(preset.getFrequencySetting().getValue()));
        String minutesString = formatMinutes(activity,currentMinutes);
        // The comparison is on formatted text, so 90 minutes on both sides match through the same
        // mti_hour_min string.
        if (currentSettingsTime.equalsIgnoreCase(minutesString)) {
            boolean retValue = false;
            // With no config items the loop never runs and retValue stays false, so such a preset
            // never matches even when its interval does.
            for (ConfigItem item : preset.getConfigItems()) {
                float temp_converted=255.0f;
                if (item.getName().equalsIgnoreCase("TEMPERATURE")) {
                    float upper;
                    float lower;
                    // In Celsius the preset limits are used as stored; otherwise they are
                    // converted to Fahrenheit, like the settings values they are compared with.
                    if (thresholdSettings.getFooter().equalsIgnoreCase(activity.getString(R.string.threshold_temperature_unit_celcius))){
                        upper =  item.getUpperLimit().floatValue();
                        lower =  item.getLowerLimit().floatValue();
                    } else {
                        upper = convertTemperature(item.getUpperLimit().floatValue());
                        lower = convertToUnit(item.getLowerLimit().floatValue());
                    }
                    temp_converted = convertTemperature(thresholdSettings.getLowTemperature());
                    // Float comparison is exact, so any rounding difference after conversion means
                    // no match.
                    if (lower == convertToUnit(thresholdSettings.getHighTemperature()) && upper == temp_converted) {
                        retValue = true;
                    } else {
                        return false;
                    }
                }
                if (item.getName().equalsIgnoreCase("HUMIDITY") &&
                        (item.getLowerLimit().floatValue() != thresholdSettings.getMaxValue() || item.getUpperLimit().floatValue() != thresholdSettings.getMinValue())) {
                    return false;
                }
                if (item.getName().equalsIgnoreCase("TILT_ANGLE")
                        && item.getLowerLimit().floatValue() != thresholdSettings.getLevel()) {
                    return false;
                }
                if (item.getName().equalsIgnoreCase("SHOCK_MAX_ACCELERATION")
                        && item.getLowerLimit().floatValue() != thresholdSettings.getScale()) {
                    return false;
                }
                // Items with any other name pass without a check and still mark the preset as
                // matching.
                retValue = true;
            }
            return retValue;
        }
        return false;
    }

    /**
     * Returns the first match in name order among the top ten, or null when none matches.
     */
    private Preset findActivePreset() {
        List<Preset> topPresets = getTopPresets();

        for (Preset preset : topPresets) {
            if (matchesCurrentSettings(preset)) {
                return preset;
            }
        }

        return null;
    }

    /**
     * Splits the minutes into hours and a remainder and picks one of three formats: 45 gives
     * mti_min with 45, 120 gives mti_hour with 2, and 75 gives mti_hour_min with 1 and 15.
     */
    public static String formatMinutes(Context context, int minutesSet) {
        String minuteString = "";
        int hours = (minutesSet) / 60;
        int minutes = minutesSet - (hours * 60);
        if (hours == 0) {
            minuteString = context.getString(R.string.mti_min, minutes);
        } else if (minutes == 0) {
            minuteString = context.getString(R.string.mti_hour, hours);
        } else {
            minuteString = context.getString(R.string.mti_hour_min, hours, minutes);
        }
        return minuteString;
    }

    /**
     * Looks for the interval whose label equals the total minutes plus " min", e.g. 1 hour 15
     * minutes gives "75 min". The triple's unit field is returned while the advertising switch is
     * on and its value field while it is off; null when nothing matches leaves the subtitle as it
     * was.
     */
    private String findTimeLabel(int hours, int minutes) {

        List<StringTriple> timeIntervals = timeOptions.getTimeIntervals();
        String currentMinutes = ((hours * 60) + minutes) + " min";

        if (timeIntervals != null && timeIntervals.size() > 0) {

            for (StringTriple timeIntervalPair : timeIntervals) {
                if (timeIntervalPair.label.equals(currentMinutes)) {
                    if (thresholdSettings.isEnabled()) {
                        return timeIntervalPair.unit;
                    } else {
                        return timeIntervalPair.value;
                    }
                }
            }
        }

        return null;
    }

    /**
     * The header comes first, then the four threshold rows; later updates reach a row through
     * updateThreshold with its title string and slot 0 for the lower or 1 for the upper value, and
     * single-value rows use slot 1 only.
     */
    private ArrayList<ChangeSetupAdapter.SetupItem> buildSetupItems(Context context) {
        ArrayList<ChangeSetupAdapter.SetupItem> items = new ArrayList<>();
        items.add(new ChangeSetupAdapter.SetupItem(context.getString(R.string.change_setup_header_3),
                false, ""));
        items.add(buildTemperatureItem());
        items.add(buildHumidityItem());
        items.add(buildTiltItem());
        items.add(buildShockItem());
        return items;
    }

    /**
     * Returns a subList view of exactly the first ten presets when there are at least ten,
     * otherwise the list itself.
     */
    private List<Preset> getTopPresets() {
        if (presets != null && presets.size() >= 10) {
            return presets.subList(0, 10);
        } else {
            return presets;
        }
    }

    /**
     * Produces a header row and a switch row; switching off takes effect at once, while switching
     * on first asks for confirmation and only OK flips the row and the setting.
     */
    public List<ChangeSetupAdapter.SetupItem> buildActionItems() {
        ArrayList<ChangeSetupAdapter.SetupItem> items = new ArrayList<>();
        items.add(new ChangeSetupAdapter.SetupItem(activity.getString(R.string.continue_ble_advertise),
                false, ""));

        Runnable toggleCallback = () -> {
            if (thresholdSettings.isEnabled()) {
                adapter.toggleSwitchItem();
                thresholdSettings.setEnabled(false);
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(R.string.continue_ble_advertise);
                builder.setMessage(R.string.tdl_ble_on_alert_msg);
                builder.setPositiveButton(R.string.ok, (dialog, which) -> {
                    adapter.toggleSwitchItem();
                    thresholdSettings.setEnabled(true);
                });
                builder.setNegativeButton(R.string.cancel, null);
                builder.show();
            }
        };
        // The switch can be used only when AppUtils.isVersionAtLeast reports firmware 1.4.0 or
        // newer; this needs FirmwareBleManager to already hold a device.
        boolean isSwitchEnabled =  AppUtils.isVersionAtLeast(FirmwareBleManager.getInstance().getDevice().getFirmwareVersion(),"1.4.0");
        items.add(new ChangeSetupAdapter.SetupItem(
                thresholdSettings.isEnabled(),
                toggleCallback,isSwitchEnabled));
        return items;
    }

    /**
     * With at least one preset the row lists the top ten and routes a choice to selectPreset,
     * returning null to satisfy Func1's Void result; with none, a plain text row says no preset is
     * available.
     */
    private ChangeSetupAdapter.SetupItem buildPresetItem() {
        Func1<Preset, Void> presetSelectionCallback = preset -> {
            selectPreset(preset);
            return null;
        };
        if (getTopPresets().size() > 0) {
            return new ChangeSetupAdapter.SetupItem(buildPresetTitle(), presetSelectionCallback, getTopPresets());
        }
        return new ChangeSetupAdapter.SetupItem(activity.getString(R.string.no_preset_available_string), false);
    }

    /**
     * Hands the choice to InitialSetupActivity first when that is the host, then applies the
     * preset under its own name.
     */
    public void selectPreset(Preset preset) {
        selectedPreset = preset;
        if (activity instanceof InitialSetupActivity) {
            ((InitialSetupActivity) activity).passResultToController(selectedPreset);
        }
        applyPreset(preset, preset.getPresetName());
    }

    /**
     * Writes each config item into the settings and the adapter, then the interval, the row title
     * and the name; a preset with no items changes nothing, not even the interval. Exceptions are
     * caught and logged, so one bad item, such as a frequency that is not a number, stops the rest
     * of the update without notice. setAdapter must have run before.
     */
    public void applyPreset(Preset preset, String name) {
        try {
            if (!preset.getConfigItems().isEmpty()) {
                int pSize = preset.getConfigItems().size();
                for (int i = 0; i < pSize; i++) {
                    ConfigItem item = preset.getConfigItems().get(i);
                    if (item.getName().equalsIgnoreCase("TEMPERATURE")) {
                        String upper = String.format(AppUtils.getLocale(activity), "%.1f", item.getUpperLimit());
                        String lower = String.format(AppUtils.getLocale(activity), "%.1f", item.getLowerLimit());
                        int lowerRawInt = 0;
                        int upperRawInt = 0;
                        float lower_temperature, upper_temperature;

                        if (thresholdSettings.getFooter().equalsIgnoreCase(activity.getString(R.string.threshold_temperature_unit_celcius))) {
                            // Indices are looked up by the "%.1f" text in the Celsius array; the
                            // upper limit's index becomes the low raw value and the lower limit's
                            // index the high one, the pairing matchesCurrentSettings relies on.
                            lowerRawInt = SensorConfigOptions.indexOfValue(pickerValues.getCelsiusValues(), upper,Boolean.FALSE);
                            upperRawInt = SensorConfigOptions.indexOfValue(pickerValues.getCelsiusValues(), lower,Boolean.FALSE);
                            lower_temperature = item.getUpperLimit().floatValue();
                            upper_temperature = item.getLowerLimit().floatValue();
                        } else {
                            // In Fahrenheit the limits are converted first and the Fahrenheit text
                            // is looked up, so the raw values are positions in the Fahrenheit
                            // array.
                            lower_temperature = convertTemperature(item.getUpperLimit().floatValue());
                            upper_temperature = convertToUnit(item.getLowerLimit().floatValue());
                            upper = String.format(AppUtils.getLocale(activity), "%.1f", lower_temperature);
                            lower = String.format(AppUtils.getLocale(activity), "%.1f", upper_temperature);
                            lowerRawInt = SensorConfigOptions.indexOfValue(pickerValues.getFahrenheitValues(), upper, Boolean.FALSE);
                            upperRawInt = SensorConfigOptions.indexOfValue(pickerValues.getFahrenheitValues(), lower, Boolean.FALSE);
                        }

                        // 255 in both limits marks the temperature threshold as off; it is stored
                        // as is instead of as a picker position.
                        if (item.getUpperLimit() == 255.0 && item.getLowerLimit() == 255.0) {
                            //To check if we are deleting both the values
                            thresholdSettings.setLowTemperatureRaw(255.0f);
                            thresholdSettings.setHighTemperature(255.0f);
                        } else {
                            // temperature pickers start at an offset of 30
                            thresholdSettings.setLowTemperatureRaw(lowerRawInt + 30);
                            thresholdSettings.setHighTemperature(upperRawInt + 30);
                        }
                        // The adapter receives degrees in the current unit, while the settings
                        // keep picker positions.
                        adapter.updateThreshold(activity.getString(R.string.threshold_temperature), 0, lower_temperature);
                        adapter.updateThreshold(activity.getString(R.string.threshold_temperature), 1, upper_temperature);
                    } else if (item.getName().equalsIgnoreCase("HUMIDITY")) {
                        // Both limits at 255 switch humidity off; otherwise the limits are
                        // truncated to whole percent, e.g. 45.7 becomes 45.
                        if (item.getUpperLimit() == 255.0 && item.getLowerLimit() == 255.0) {
                            thresholdSettings.setMinValue(255);
                            thresholdSettings.setMaxValue(255);
                        } else {
                            thresholdSettings.setMinValue(item.getUpperLimit().intValue());
                            thresholdSettings.setMaxValue(item.getLowerLimit().intValue());
                        }
                        adapter.updateThreshold(activity.getString(R.string.threshold_humidity), 0, thresholdSettings.getMinValue());
                        adapter.updateThreshold(activity.getString(R.string.threshold_humidity), 1, thresholdSettings.getMaxValue());
                    } else if (item.getName().equalsIgnoreCase("TILT_ANGLE")) {
                        // 255 switches tilt off; otherwise the lower limit is truncated to a whole
                        // angle.
                        if (item.getLowerLimit() != 255.0) {
                            thresholdSettings.setLevel(item.getLowerLimit().intValue());
                        } else {
                            thresholdSettings.setLevel(255);
                        }

                        adapter.updateThreshold(activity.getString(R.string.threshold_tilt), 1, thresholdSettings.getLevel());
                    } else if (item.getName().equalsIgnoreCase("SHOCK_MAX_ACCELERATION")) {
                        if (item.getLowerLimit() != 255.0) {
                            // The scale is kept in tenths, e.g. a limit of 1.5 becomes 15, the
                            // same unit the shock picker value uses.
                            thresholdSettings.setScale(item.getLowerLimit().floatValue() * 10);
                        } else {
                            thresholdSettings.setScale(255.0f);
                        }

                        adapter.updateThreshold(activity.getString(R.string.threshold_shock), 1, thresholdSettings.getScale());
                    }
                    else {
                        //Setting tilt to default settings
                        thresholdSettings.setLevel(0);
                        adapter.updateThreshold(activity.getString(R.string.threshold_tilt), 1, thresholdSettings.getLevel());
                    }
                }
                //This is time
                thresholdSettings.setTotalMinutes( (Integer.parseInt(preset.getFrequencySetting().getName())* 60 + Integer.parseInt(preset.getFrequencySetting().getValue())));
                // Shows the new interval on the time row in the text formatDuration builds.
                adapter.setConfigValue(thresholdSettings.formatDuration(activity));
                String titleString = thresholdSettings.getPresetValuesLabel(activity) + " (" + preset.getPresetName() + ")";
                adapter.setPresetListTitle(titleString);
                adapter.setPresetName(name);
                // Set again here because refreshSelection also calls this method and must leave
                // the matched preset selected.
                selectedPreset = preset;
                // Passes null to FirmwareBleManager once a preset has set the interval.
                FirmwareBleManager.getInstance().setFrequencySetting(null);
            }
        } catch (IndexOutOfBoundsException e) {
            Log.d("ARVItemMoveAnimMgr", e.getMessage());
        } catch (Exception e) {
            Log.d("ARVItemMoveAnimMgr", e.getMessage());
        }
    }

    /**
     * The row shows the current thresholds in the stored unit, and the stored unit also decides
     * the title and sets unitCelsius.
     */
    private ChangeSetupAdapter.SetupItem buildTemperatureItem() {
        float lowValue = convertTemperature(thresholdSettings.getLowTemperature());
        float highValue = convertToUnit(thresholdSettings.getHighTemperature());

        String title;
        if(getTempUnit(activity).equalsIgnoreCase(activity.getString(R.string.threshold_temperature_unit_celcius))) {
            setUnitCelsius(true);
            title = activity.getString(R.string.threshold_unit_prefix,
                activity.getString(R.string.threshold_temperature_unit_celcius));
        } else {
            setUnitCelsius(false);
            title=activity.getString(R.string.threshold_unit_prefix,
                    activity.getString(R.string.threshold_temperature_unit_farenheit));
        }

        // Deactivation resets the temperatures in the settings, shows 255 in both slots as the off
        // marker, then checks the presets again.
        Runnable resetCallback = () -> {
            activity.hideProgress();
            thresholdSettings.resetTemperatures();
            adapter.updateThreshold(activity.getString(R.string.threshold_temperature), 0, 255f);
            adapter.updateThreshold(activity.getString(R.string.threshold_temperature), 1, 255f);
            refreshSelection();
        };
        // Opens a dialog with a custom title holding Celsius and Fahrenheit icons, two linked
        // pickers, OK, Cancel and, while a threshold is set, a red deactivate button.
        Runnable callback = () -> {
            activity.hideProgress();
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);

            View titleView = View.inflate(activity, R.layout.custom_picker_title_layout, null);
            TextView titleText = titleView.findViewById(R.id.pickerTitle);
            ImageView celciusImageView = titleView.findViewById(R.id.celciusView);
            ImageView farenheitImageView = titleView.findViewById(R.id.farenheitView);

            // The footer decides which icon is highlighted and which value array the pickers start
            // with; both unit flags are set to match it.
            if (thresholdSettings.getFooter().equalsIgnoreCase(activity.getString(R.string.threshold_temperature_unit_farenheit))) {
                titleText.setText(activity.getString(R.string.threshold_temperature) + " (" + activity.getString(R.string.threshold_unit_prefix, activity.getString(R.string.threshold_temperature_unit_farenheit)) + ")");
                Drawable drawable = activity.getResources().getDrawable(R.drawable.ic_farenheit_blue);
                drawable.setColorFilter(activity.getResources().getColor(R.color.bosch_blue), PorterDuff.Mode.SRC_IN);
                farenheitImageView.setImageDrawable(drawable);
                celciusImageView.setImageResource(R.drawable.ic_celcius_grey);
                setUnitCelsius(false);
                setPickerCelsius(false);
            } else {
                titleText.setText(activity.getString(R.string.threshold_temperature) + " (" + activity.getString(R.string.threshold_unit_prefix, activity.getString(R.string.threshold_temperature_unit_celcius)) + ")");
                Drawable drawable = activity.getResources().getDrawable(R.drawable.ic_celcius_blue);
                drawable.setColorFilter(activity.getResources().getColor(R.color.bosch_blue), PorterDuff.Mode.SRC_IN);
                celciusImageView.setImageDrawable(drawable);
                farenheitImageView.setImageResource(R.drawable.ic_farenheit_grey);
                setUnitCelsius(true);
                setPickerCelsius(true);
            }

            View pickerView;
            if (!thresholdSettings.getFooter().equalsIgnoreCase(activity.getString(R.string.threshold_temperature_unit_farenheit))) {
                // Offset 30 makes a picker value equal to array index plus 30, so index 0 sits at
                // 30; the OK handler and updatePickerRange subtract 30 again.
                pickerView = createMinMaxPicker(pickerValues.buildCelsiusValues(),30,convertTemperature(thresholdSettings.getLowTemperature()),convertToUnit(thresholdSettings.getHighTemperature()),"%.1f");
            } else {
                pickerView = createMinMaxPicker(pickerValues.buildFahrenheitValues(),30,convertTemperature(thresholdSettings.getLowTemperature()),convertToUnit(thresholdSettings.getHighTemperature()),"%.1f");
            }

            NumberPicker minPicker = pickerView.findViewById(R.id.picker_min);
            NumberPicker maxPicker = pickerView.findViewById(R.id.picker_max);

            builder.setCustomTitle(titleView);
            builder.setView(pickerView);

            // Tapping a unit icon moves both pickers to the other array and saves the new unit at
            // once through applyUnit, so the unit stays changed even if the dialog is cancelled.
            celciusImageView.setOnClickListener(view -> {
                celciusImageView.setImageResource(R.drawable.ic_celcius_blue);
                farenheitImageView.setImageResource(R.drawable.ic_farenheit_grey);
                titleText.setText(activity.getString(R.string.threshold_temperature) + " (" + activity.getString(R.string.threshold_unit_prefix, activity.getString(R.string.threshold_temperature_unit_celcius)) + ")");
                updatePickerRange(true,minPicker,maxPicker);
                setUnitCelsius(true);
                setPickerCelsius(true);
                applyUnit(true);
            });

            farenheitImageView.setOnClickListener(view -> {
                farenheitImageView.setImageResource(R.drawable.ic_farenheit_blue);
                celciusImageView.setImageResource(R.drawable.ic_celcius_grey);
                titleText.setText(activity.getString(R.string.threshold_temperature) + " (" + activity.getString(R.string.threshold_unit_prefix, activity.getString(R.string.threshold_temperature_unit_farenheit)) + ")");
                updatePickerRange(false,minPicker,maxPicker);
                setUnitCelsius(false);
                setPickerCelsius(false);
                applyUnit(false);
            });

            builder.setPositiveButton(R.string.ok, (dialog, which) -> {
                float lowRawValue;
                float highRawValue;
                float lowTemperature;
                float highTemperature;

                // Displayed strings may use a decimal comma, e.g. "21,5"; it becomes a dot before
                // Float.valueOf, which only accepts a dot.
                if (isPickerCelsius()) {
                    lowTemperature = Float.valueOf(SensorConfigOptions
                            .valueAt(pickerValues.getCelsiusValues(),minPicker.getValue() - 30).replaceAll(",", "."));
                    highTemperature = Float.valueOf(SensorConfigOptions
                            .valueAt(pickerValues.getCelsiusValues(),maxPicker.getValue() - 30).replaceAll(",", "."));
                } else {
                    lowTemperature = Float.valueOf(SensorConfigOptions
                            .valueAt(pickerValues.getFahrenheitValues(),minPicker.getValue() - 30).replaceAll(",", "."));
                    highTemperature = Float.valueOf(SensorConfigOptions
                            .valueAt(pickerValues.getFahrenheitValues(),maxPicker.getValue() - 30).replaceAll(",", "."));
                }

                String unit;

                if (isUnitCelsius()) {
                    adapter.setThresholdName(activity.getString(R.string.threshold_temperature), activity.getString(R.string.threshold_unit_prefix, activity.getString(R.string.threshold_temperature_unit_celcius)));
                    unit = activity.getString(R.string.threshold_temperature_unit_celcius);
                } else {
                    adapter.setThresholdName(activity.getString(R.string.threshold_temperature), activity.getString(R.string.threshold_unit_prefix, activity.getString(R.string.threshold_temperature_unit_farenheit)));
                    unit = activity.getString(R.string.threshold_temperature_unit_farenheit);
                }
                // The settings keep the raw picker positions, 30 and up, while the adapter gets
                // the degrees read from the array.
                lowRawValue  = minPicker.getValue();
                highRawValue = maxPicker.getValue();
                // The unit is saved and set as footer before the raw values, so later conversions
                // read the new unit.
                saveTempUnit(activity,unit);
                thresholdSettings.setFooter(unit);
                thresholdSettings.setLowTemperature(lowRawValue);
                thresholdSettings.setHighTemperatureRaw(highRawValue);
                adapter.updateThreshold(activity.getString(R.string.threshold_temperature), 0, lowTemperature);
                adapter.updateThreshold(activity.getString(R.string.threshold_temperature), 1, highTemperature);
                Log.d("ARVItemMoveAnimMgr","TemperatureInfo: "+minPicker.getValue() + " "+
                        maxPicker .getValue()+ " " + highTemperature + " "+ lowTemperature);

                refreshSelection();

            });

            builder.setNegativeButton(R.string.cancel, null);
			// show deactivate only while a threshold is set
            float currentHigh = convertTemperature(thresholdSettings.getHighTemperature());
            float currentLow = convertTemperature(thresholdSettings.getLowTemperature());
            if (!(currentHigh == 255.0f && currentLow == 255f)) {
                builder.setNeutralButton(activity.getString(R.string.temperature_deactivate_title), (dialog, which) -> {
                    resetCallback.run();
                    refreshSelection();
                });
            }

            // Dialog buttons exist only after show(), so the neutral button is styled after it;
            // getButton returns null when no deactivate button was added.
            AlertDialog dialog = builder.create();
            dialog.show();
            Button neutralButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
            if (neutralButton != null) {
                neutralButton.setTextColor(ContextCompat.getColor(activity, R.color.bosch_red));
                neutralButton.setTextSize(12);
            }
        };
        return new ChangeSetupAdapter.SetupItem(activity.getString(R.string.threshold_temperature), title, R.drawable.ic_threshold_temperature_48dp, lowValue, highValue,
                "%.1f", callback, resetCallback);
    }

    /**
     * Same dialog pattern as the temperature row, with one value array and no unit switch; offset
     * 0 means picker values are percentages and are stored directly.
     */
    private ChangeSetupAdapter.SetupItem buildHumidityItem() {

        Runnable resetCallback = () -> {
            activity.hideProgress();
            // Whatever values resetRange leaves are shown in both slots.
            thresholdSettings.resetRange();
            adapter.updateThreshold(activity.getString(R.string.threshold_humidity), 0, thresholdSettings.getMinValue());
            adapter.updateThreshold(activity.getString(R.string.threshold_humidity), 1, thresholdSettings.getMaxValue());
            refreshSelection();
        };
        Runnable callback = () -> {
            activity.hideProgress();
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(activity.getString(R.string.threshold_humidity) + " (" + activity.getString(R.string.threshold_unit_prefix, activity.getString(R.string.threshold_humidity_unit)) + ")");
            // The current minimum and maximum pick the start positions by their "%.0f" text, e.g.
            // 40 finds "40" at index 40.
            View pickerView = createMinMaxPicker(getHumidityOptions() ,0,thresholdSettings.getMinValue(),thresholdSettings.getMaxValue(),"%.0f");
            NumberPicker minPicker = pickerView.findViewById(R.id.picker_min);
            NumberPicker maxPicker = pickerView.findViewById(R.id.picker_max);
            builder.setView(pickerView);
            builder.setPositiveButton(R.string.ok, (dialog, which) -> {
                // The linked pickers keep min at or below max, so OK always stores an ordered
                // pair.
                thresholdSettings.setMinValue(minPicker.getValue());
                thresholdSettings.setMaxValue(maxPicker.getValue());
                adapter.updateThreshold(activity.getString(R.string.threshold_humidity), 0, thresholdSettings.getMinValue());
                adapter.updateThreshold(activity.getString(R.string.threshold_humidity), 1, thresholdSettings.getMaxValue());
                refreshSelection();
            });

            builder.setNegativeButton(R.string.cancel, null);
            // show deactivate only while a threshold is set
            float min = thresholdSettings.getMinValue();
            float max = thresholdSettings.getMaxValue();
            // Both values at 255 mean humidity is off, so deactivate is offered only otherwise.
            if (!(min == 255f && max == 255f)) {
                builder.setNeutralButton(activity.getString(R.string.temperature_deactivate_title), (dialog, which) -> {
                    resetCallback.run();
                    refreshSelection();
                });
            }

            AlertDialog dialog = builder.create();
            dialog.show();
            Button neutralButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
            if (neutralButton != null) {
                neutralButton.setTextColor(ContextCompat.getColor(activity, R.color.bosch_red));
                neutralButton.setTextSize(12);
            }
        };
        return new ChangeSetupAdapter.SetupItem(activity.getString(R.string.threshold_humidity), activity.getString(R.string.threshold_unit_prefix, activity.getString(R.string.threshold_humidity_unit)), R.drawable.ic_threshold_humidity_48dp,
                thresholdSettings.getMinValue(), thresholdSettings.getMaxValue(), "%.0f", callback, resetCallback);
    }

    /**
     * Builds the tilt row: one picker over the six angle strings, with a deactivate button while
     * tilt is set.
     */
    private ChangeSetupAdapter.SetupItem buildTiltItem() {

        Runnable resetCallback = () -> {
            activity.hideProgress();
            thresholdSettings.resetLevel();
            // The off marker 255 is shown in the upper slot after the reset.
            adapter.updateThreshold(activity.getString(R.string.threshold_tilt), 1, 255f);
            refreshSelection();
        };
        Runnable callback = () -> {
            activity.hideProgress();
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(activity.getString(R.string.threshold_tilt) + " (" + activity.getString(R.string.threshold_unit_prefix, activity.getString(R.string.threshold_tilt_unit)) + ")");
            // The picker value, 30 to 35, is handed to setLevelScaled and not stored directly.
            View pickerView = createMaxPicker(getAngleOptions(),30,thresholdSettings.getLevel(),"%.0f");
            NumberPicker maxPicker = pickerView.findViewById(R.id.picker_max);
            builder.setView(pickerView);
            builder.setPositiveButton(R.string.ok, (dialog, which) -> {
                thresholdSettings.setLevelScaled(maxPicker.getValue());
                adapter.updateThreshold(activity.getString(R.string.threshold_tilt), 1, thresholdSettings.getLevel());
                refreshSelection();
            });

            builder.setNegativeButton(R.string.cancel, null);

            // 255 marks tilt as off, so deactivate is offered only while another level is stored.
            if (thresholdSettings.getLevel() != 255.0f) {
                builder.setNeutralButton(activity.getString(R.string.temperature_deactivate_title), (dialog, which) -> {
                    resetCallback.run();
                    refreshSelection();
                });
            }

            AlertDialog dialog = builder.create();
            dialog.show();
            Button neutralButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
            if (neutralButton != null) {
                neutralButton.setTextColor(ContextCompat.getColor(activity, R.color.bosch_red));
                neutralButton.setTextSize(12);
            }
        };
        return new ChangeSetupAdapter.SetupItem(activity.getString(R.string.threshold_tilt), activity.getString(R.string.threshold_unit_prefix, activity.getString(R.string.threshold_tilt_unit)), R.drawable.ic_threshold_tilt_48dp,
                thresholdSettings.getLevel(), "%.0f", callback, resetCallback);
    }

    /**
     * Builds the shock row: one picker over the tenths 1.0 to 8.0, with a deactivate button while
     * shock is set.
     */
    private ChangeSetupAdapter.SetupItem buildShockItem() {

        Runnable resetCallback = () -> {
            activity.hideProgress();
            thresholdSettings.resetScale();
            adapter.updateThreshold(activity.getString(R.string.threshold_shock), 1, 255f);
            refreshSelection();
        };
        Runnable callback = () -> {
            activity.hideProgress();
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(activity.getString(R.string.threshold_shock) + " (" + activity.getString(R.string.threshold_unit_prefix, activity.getString(R.string.threshold_shock_unit)) + ")");
            // Offset 10 with 71 entries gives picker values 10 to 80, each showing value/10.
            View pickerView = createMaxPicker(getShockOptions(),10, thresholdSettings.getScale(),"%.1f");
            NumberPicker maxPicker = pickerView.findViewById(R.id.picker_max);
            // While shock is off (255) the picker starts at 15, which shows "1.5".
            if (thresholdSettings.getScale() == 255f) {
                maxPicker.setValue(15);
            }
            builder.setView(pickerView);

            builder.setPositiveButton(R.string.ok, (dialog, which) -> {
                // Stores the picker value as is, in tenths, e.g. 25 for 2.5.
                thresholdSettings.setScale(maxPicker.getValue());
                adapter.updateThreshold(activity.getString(R.string.threshold_shock), 1, thresholdSettings.getScale());
                refreshSelection();
            });

            builder.setNegativeButton(R.string.cancel, null);

            if (thresholdSettings.getScale() != 255.0f) {
                builder.setNeutralButton(activity.getString(R.string.temperature_deactivate_title), (dialog, which) -> {
                    resetCallback.run();
                    refreshSelection();
                });
            }

            AlertDialog dialog = builder.create();
            dialog.show();
            Button neutralButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
            if (neutralButton != null) {
                neutralButton.setTextColor(ContextCompat.getColor(activity, R.color.bosch_red));
                neutralButton.setTextSize(12);
            }
        };
        return new ChangeSetupAdapter.SetupItem(activity.getString(R.string.threshold_shock), activity.getString(R.string.threshold_unit_prefix, activity.getString(R.string.threshold_shock_unit)), R.drawable.ic_threshold_shock_48dp,
                thresholdSettings.getScale(), "%.1f", callback, resetCallback);
    }

    /**
     * A given FrequencySetting sets the interval before the row is built, with its name as hours
     * and its value as minutes; null keeps the current interval.
     */
    private ChangeSetupAdapter.SetupItem buildTimeItem(FrequencySetting setting) {
        if (setting != null) {
            thresholdSettings.setTotalMinutes(Integer.valueOf(setting.getName()) * 60 + Integer.valueOf(setting.getValue()));
        }
        Runnable callback = () -> {
            activity.hideProgress();
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            View headerView = LayoutInflater.from(activity).inflate(R.layout.custom_alert_title_layout, null);
            TextView title = headerView.findViewById(R.id.customTitle);
            TextView subTitle = headerView.findViewById(R.id.customSubTitle);
            title.setText(R.string.config_mti);
            builder.setCustomTitle(headerView);

            // The current interval, split into hours and minutes of the hour, gives the start
            // positions.
            View pickerView = createTimePicker(thresholdSettings.getHours(),thresholdSettings.getMinutesOfHour());
            NumberPicker hourPicker = pickerView.findViewById(R.id.picker_hour);
            NumberPicker minutePicker = pickerView.findViewById(R.id.picker_minutes);
            builder.setView(pickerView);

            // The subtitle is set once for the start values and again by updateTimeLabel on each
            // picker change.
            String timeInterValMapping = findTimeLabel(hourPicker.getValue(), minutePicker.getValue());
            if (timeInterValMapping != null) {
                subTitle.setText(timeInterValMapping);
            }

            // Keeps the interval between 1 minute and 4 hours: 0 hours with 0 minutes forces 1
            // minute, and 4 hours forces 0 minutes and locks the minute picker until the hour
            // changes.
            hourPicker.setOnValueChangedListener((picker, oldVal, newVal) -> {
                if (newVal == 0 && minutePicker.getValue() == 0) {
                    minutePicker.setValue(1);
                }
                if (newVal == 4) {
                    if (minutePicker.getValue() != 0){
                        minutePicker.setValue(0);
                    }
                    minutePicker.setEnabled(false);
                } else {
                    minutePicker.setEnabled(true);
                }
                updateTimeLabel(hourPicker, minutePicker, subTitle);
            });

            // NumberPicker.setValue does not fire the change listener, so resetting the minute
            // here does not call this listener again.
            minutePicker.setOnValueChangedListener((picker, oldVal, newVal) -> {
                if (newVal == 0 && hourPicker.getValue() == 0) {
                    minutePicker.setValue(1);
                }
                if (newVal != 0 && hourPicker.getValue() == 4) {
                    minutePicker.setValue(0);
                }
                updateTimeLabel(hourPicker, minutePicker, subTitle);
            });
            // Total minutes are hours times 60 plus minutes, e.g. 2 and 30 give 150.
            builder.setPositiveButton(R.string.ok, (dialog, which) -> {
                thresholdSettings.setTotalMinutes((hourPicker.getValue() * 60) + minutePicker.getValue());
                adapter.setConfigValue(thresholdSettings.formatDuration(activity));
                refreshSelection();
            });
            builder.setNegativeButton(R.string.cancel, null);
            // Opens the battery lifetime screen and closes the dialog without saving the pickers.
            builder.setNeutralButton(activity.getString(R.string.battery_life_guide_text_title), (dialog, which) -> {
                Intent intent = new Intent(pickerView.getContext(), BatteryLifeTimeActivity.class);
                activity.startActivity(intent);
                if (dialog != null) {
                    dialog.dismiss();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
            Button neutralButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
            if (neutralButton != null) {
                neutralButton.setTextColor(ContextCompat.getColor(activity, R.color.black));
                neutralButton.setTextSize(10);
            }
        };
        return new ChangeSetupAdapter.SetupItem(thresholdSettings.formatDuration(activity), callback, activity.getString(R.string.change_setup_header_2));
    }

    /**
     * Same lookup as at dialog start, run after each picker move; no matching label leaves the old
     * text.
     */
    private void updateTimeLabel(NumberPicker hourPicker, NumberPicker  minutePicker, TextView label) {
        String timeInterValMapping = findTimeLabel(hourPicker.getValue(), minutePicker.getValue());
        if (timeInterValMapping != null) {
            label.setText(timeInterValMapping);
        }
    }

    /**
     * Returns the value as is when the footer is Celsius and converted to Fahrenheit otherwise,
     * e.g. 20 becomes 68; 255 passes through unchanged as the off marker.
     */
    float convertToUnit(float value) {
        if (value != 255.0f && value != Float.NaN) {
            if (thresholdSettings.getFooter().equalsIgnoreCase(activity.getString(R.string.threshold_temperature_unit_celcius))) {
                return value;
            } else {
                return TemperatureConverter.celsiusToFahrenheit(value);
            }
        }
        return 255.0f;
    }

    /**
     * Same rule as convertToUnit; the two are used side by side for the low and high values.
     */
    float convertTemperature(float value) {
        if (value != 255.0f && value != Float.NaN) {
            if (thresholdSettings.getFooter().equalsIgnoreCase(activity.getString(R.string.threshold_temperature_unit_celcius))) {
                return value;
            } else {
                return TemperatureConverter.celsiusToFahrenheit(value);
            }
        }
        return 255.0f;
    }

    /**
     * Both pickers span offset to offset+length-1 over the same array and start at the index of
     * the current value formatted with format. The listeners push the other picker so min never
     * passes max, e.g. moving min to 40 while max is 35 also sets max to 40, and wrapping is off
     * so the ends do not jump around.
     */
    View createMinMaxPicker(String[] values, int offset, float minCurrentValue, float maxCurrentValue, String format) {
        View pickerView = LayoutInflater.from(activity).inflate(R.layout.picker_min_max, null);
        NumberPicker minPicker = pickerView.findViewById(R.id.picker_min);
        NumberPicker maxPicker = pickerView.findViewById(R.id.picker_max);
        if (minPicker != null) {
            minPicker.setMinValue(offset);
            minPicker.setMaxValue(offset + values.length - 1);
            minPicker.setDisplayedValues(values);

            int currentIndex = SensorConfigOptions.indexOfValue(values, String.format(AppUtils.getLocale(activity), format, minCurrentValue), Boolean.FALSE);

            minPicker.setValue(currentIndex + offset);
            minPicker.setWrapSelectorWheel(false);
            minPicker.setOnValueChangedListener((picker, oldVal, newVal) -> {
                if (maxPicker != null && maxPicker.getValue() < newVal) {
                    maxPicker.setValue(newVal);
                }
            });
        }
        if (maxPicker != null) {
            maxPicker.setMinValue(offset);
            maxPicker.setMaxValue(offset + values.length - 1);
            maxPicker.setDisplayedValues(values);

            int currentIndex = SensorConfigOptions.indexOfValue(values, String.format(AppUtils.getLocale(activity), format, maxCurrentValue), Boolean.TRUE);

            maxPicker.setValue(currentIndex + offset);
            maxPicker.setWrapSelectorWheel(false);
            maxPicker.setOnValueChangedListener((picker, oldVal, newVal) -> {
                if (minPicker != null && minPicker.getValue() > newVal) {
                    minPicker.setValue(newVal);
                }
            });
        }
        return pickerView;
    }

    /**
     * One picker over values offset to offset+length-1, starting at the index of the current value
     * formatted with format.
     */
    View createMaxPicker(String[] values, int offset, float nCurrentValue, String format) {
        View pickerView = LayoutInflater.from(activity).inflate(R.layout.picker_max, null);
        NumberPicker maxPicker = pickerView.findViewById(R.id.picker_max);
        if (maxPicker != null) {
            maxPicker.setMinValue(offset);
            maxPicker.setMaxValue(offset + values.length - 1);
            maxPicker.setDisplayedValues(values);

            int currentIndex = SensorConfigOptions.indexOfValue(values, String.format(AppUtils.getLocale(activity), format, nCurrentValue),Boolean.FALSE);

            maxPicker.setValue(currentIndex + offset);
            maxPicker.setWrapSelectorWheel(false);
        }
        return pickerView;
    }


    /**
     * Hours run 0 to 4 and minutes 0 to 59, matching the limits the time dialog listeners keep.
     */
    View createTimePicker(int hours, int minutes) {
        View pickerView = LayoutInflater.from(activity).inflate(R.layout.picker_hour_minutes, null);
        NumberPicker pickerHour = pickerView.findViewById(R.id.picker_hour);
        NumberPicker pickerMinutes = pickerView.findViewById(R.id.picker_minutes);
        if (pickerHour != null) {
            pickerHour.setMinValue(0);
            pickerHour.setMaxValue(4);
            pickerHour.setValue(hours);
            pickerHour.setWrapSelectorWheel(false);
        }
        if (pickerMinutes != null) {
            pickerMinutes.setMinValue(0);
            pickerMinutes.setMaxValue(59);
            pickerMinutes.setValue(minutes);
            pickerMinutes.setWrapSelectorWheel(false);
        }
        return pickerView;
    }

    /**
     * Sets a 10-minute interval and marks every threshold as off with 255; does nothing when there
     * are no settings and does not update the adapter.
     */
    public void resetThresholds(){
        if (thresholdSettings != null) {
            thresholdSettings.setTotalMinutes(10);
            thresholdSettings.setLowTemperatureRaw(255.0f);
            thresholdSettings.setHighTemperature(255.0f);
            thresholdSettings.setMinValue(255);
            thresholdSettings.setMaxValue(255);
            thresholdSettings.setLevel(255);
            thresholdSettings.setScale(255.0f);
        }

    }

    /**
     * Saves the current preset name before dropping the selection, so getPresetName can find it
     * again while the values still match.
     */
    public void clearSelection(Context context) {
        if (selectedPreset != null) {
            saveSelectedName(context,selectedPreset.getPresetName());
        }
        selectedPreset = null;
    }

    /**
     * Shows a confirm dialog with a red positive button; a null context does nothing and any
     * exception is logged.
     */
    public static void showConfirmDialog(Context context, String title, String message, Runnable submitCallBack) {
        if (context != null) {
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(title);
                builder.setMessage(message);
                builder.setPositiveButton(R.string.delete_alert_positive_button, (dialog, which) -> {
                    if (submitCallBack != null) {
                        submitCallBack.run();
                    }
                });
                builder.setNegativeButton(R.string.delete_alert_negative_button, null);
                AlertDialog dialog = builder.create();
                dialog.show();
                // Only valid after show(), when the dialog has created its buttons.
                Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                positiveButton.setTextColor(ContextCompat.getColor(context, R.color.bosch_red));
            } catch (Exception e) {
                Log.e("TDL", e.getMessage());
            }
        }
    }

    /**
     * Runs after every edit; applying the match writes the preset's own values, title and name
     * again, while no match clears the shown name and the selection.
     */
    public void refreshSelection() {
        Preset activePreset = findActivePreset();
        if (activePreset != null) {
            applyPreset(activePreset, activePreset.getPresetName());
        } else {
            adapter.setPresetName("");
            selectedPreset = null;
        }
    }

    public Preset getSelectedPreset() {
        return selectedPreset;
    }

    /**
     * Falls back to the name the adapter shows, or "" when no adapter is set.
     */
    public String getSelectedName() {
        if (selectedPreset != null) {
            return selectedPreset.getPresetName();
        } else {
            return adapter != null ? adapter.getPresetName() : "";
        }
    }

    /**
     * Uses the selected preset first, then the stored name if that preset exists and still
     * matches, then the first matching preset.
     */
    public String getPresetName() {
        if (selectedPreset != null) {
            return selectedPreset.getPresetName();
        } else {
            SharedPreferences pref = activity.getSharedPreferences("TDL", Context.MODE_PRIVATE);
            // Without a stored name the default "" only finds a preset whose name is empty.
            String preferedName = pref.getString(getPrefKeyName(), "");
            Preset prefPreset = findPresetByName(preferedName);
            if (prefPreset != null) {
                if (matchesCurrentSettings(prefPreset)) {
                    return preferedName;
                }
                // A stored preset that no longer matches yields "" at once, without looking for
                // another match.
                return "";
            }

            Preset activePreset = findActivePreset();
            if (activePreset != null) {
                return activePreset.getPresetName();
            }
            return "";
        }
    }


    /**
     * Returns the first preset whose name matches ignoring case, or null when none does or the
     * list is null or empty.
     */
    public Preset findPresetByName(String presetName) {
        if (presets != null && presets.size()> 0) {
            for(Preset preset:presets){
                if (preset.getPresetName().equalsIgnoreCase(presetName)) {
                    return preset;
                }
            }
        }
        return null;
    }

    void setUnitCelsius(boolean unitCelsius) {
        this.unitCelsius = unitCelsius;
    }

    boolean isUnitCelsius() {
        return unitCelsius;
    }

    void setPickerCelsius(boolean pickerCelsius) {
        this.pickerCelsius = pickerCelsius;
    }

    boolean isPickerCelsius() {
        return pickerCelsius;
    }

    /**
     * Saves the unit, sets it as footer and renames the adapter row; the stored raw temperature
     * values are left as they are.
     */
    private void applyUnit(boolean isCelsius) {
        String unit;
        if (isCelsius) {
            unit = activity.getString(R.string.threshold_temperature_unit_celcius);
        } else {
            unit = activity.getString(R.string.threshold_temperature_unit_farenheit);
        }
        saveTempUnit(activity,unit);
        thresholdSettings.setFooter(unit);
        adapter.setThresholdName(activity.getString(R.string.threshold_temperature), unit);
    }

    /**
     * Reads the text at each picker's position in the target unit's array, finds that text again
     * and installs the same range, 30 to 30+length-1, with the target array.
     */
    void updatePickerRange(boolean isCelsius, NumberPicker minPicker, NumberPicker maxPicker) {
        String[] celsiusValues = pickerValues.getCelsiusValues();
        String[] farenheightValues = pickerValues.getFahrenheitValues();

        if (isCelsius) {
            float lowerTemp;
            float upperTemp;
            lowerTemp = Float.valueOf(SensorConfigOptions
                    .valueAt(celsiusValues,minPicker.getValue() - 30).replaceAll(",", "."));
            upperTemp = Float.valueOf(SensorConfigOptions
                    .valueAt(celsiusValues,maxPicker.getValue() - 30).replaceAll(",", "."));
            int lowerIndex = SensorConfigOptions.indexOfValue(celsiusValues,
                    String.format(AppUtils.getLocale(activity), "%.1f",
                    lowerTemp),Boolean.FALSE) + 30;
            // Displayed values are cleared before the range changes so the picker never pairs the
            // old array with the new range.
            minPicker.setDisplayedValues(null);
            minPicker.setMinValue(30);
            minPicker.setMaxValue(30 + celsiusValues.length - 1);
            minPicker.setDisplayedValues(celsiusValues);
            minPicker.setValue(lowerIndex);
            int upperIndex = SensorConfigOptions.indexOfValue(celsiusValues, String.format(AppUtils.getLocale(activity), "%.1f", upperTemp),Boolean.TRUE) + 30;
            maxPicker.setDisplayedValues(null);
            maxPicker.setMinValue(30);
            maxPicker.setMaxValue(30 + celsiusValues.length - 1);
            maxPicker.setDisplayedValues(celsiusValues);
            maxPicker.setValue(upperIndex);
        } else {
            float lowerTemp;
            float upperTemp;
            lowerTemp = Float.valueOf(SensorConfigOptions.
                    valueAt(farenheightValues,minPicker.getValue() - 30).replaceAll(",", "."));
            upperTemp = Float.valueOf(SensorConfigOptions.
                    valueAt(farenheightValues,maxPicker.getValue() - 30).replaceAll(",", "."));
            int lowerIndex = SensorConfigOptions.indexOfValue(farenheightValues, String.format(AppUtils.getLocale(activity), "%.1f", lowerTemp), Boolean.FALSE) + 30;
            minPicker.setDisplayedValues(null);
            minPicker.setMinValue(30);
            minPicker.setMaxValue(30 + farenheightValues.length - 1);
            minPicker.setDisplayedValues(farenheightValues);
            minPicker.setValue(lowerIndex);
            minPicker.setWrapSelectorWheel(false);
            int upperIndex = SensorConfigOptions.indexOfValue(farenheightValues, String.format(AppUtils.getLocale(activity), "%.1f", upperTemp), Boolean.TRUE) + 30;
            maxPicker.setDisplayedValues(null);
            maxPicker.setMinValue(30);
            maxPicker.setMaxValue(30 + farenheightValues.length - 1);
            maxPicker.setDisplayedValues(farenheightValues);
            maxPicker.setValue(upperIndex);
            maxPicker.setWrapSelectorWheel(false);
        }
    }

    /**
     * Stores the name in the same preferences file getPresetName reads, under getPrefKeyName;
     * apply() writes in the background.
     */
    public static void saveSelectedName(Context context,String presetName){
        String keyName = getPrefKeyName();
        SharedPreferences.Editor editorSettings =
                context.getSharedPreferences("TDL", Context.MODE_PRIVATE).edit();
        editorSettings.putString(keyName, presetName);
        editorSettings.apply();
    }

    /**
     * Kept apart from preset names in the "TEMPUNIT" file under a fixed key; apply() writes in the
     * background.
     */
    public static void saveTempUnit(Context context,String unit){
        String tempUnitKey = getTempUnitKey();
        SharedPreferences.Editor editorTempUnit =
                context.getSharedPreferences("TEMPUNIT", Context.MODE_PRIVATE).edit();
        editorTempUnit.putString(tempUnitKey, unit);
        editorTempUnit.apply();
    }

    /**
     * Removes the stored name under the current key, so getPresetName then falls back to searching
     * for a match.
     */
    public static void clearSelectedName(Context context){
        String keyName = getPrefKeyName();
        SharedPreferences.Editor editorSettings =
                context.getSharedPreferences("TDL", Context.MODE_PRIVATE).edit();
        editorSettings.remove(keyName);
        editorSettings.apply();
    }

    /**
     * Returns null until a unit has been saved, which the constructor uses to choose the Celsius
     * default.
     */
    public static String getTempUnit(Context context) {
        SharedPreferences pref =
                context.getSharedPreferences("TEMPUNIT", Context.MODE_PRIVATE);
        return pref.getString(getTempUnitKey(), null);
    }

    /**
     * Reads the static prefKey set by the last constructor call.
     */
    private static String getPrefKeyName(){
        return prefKey != null? prefKey:"PrefKey";
    }


    /**
     * Sets the selection only; settings and adapter stay as they are.
     */
    public void setSelectedPreset(Preset preset) {
        selectedPreset = preset;
    }

    /**
     * Must be called before any row callback, applyPreset or refreshSelection, since they all
     * write to the adapter.
     */
    public void setAdapter(ChangeSetupAdapter adapter) {
        this.adapter = adapter;
    }
}
