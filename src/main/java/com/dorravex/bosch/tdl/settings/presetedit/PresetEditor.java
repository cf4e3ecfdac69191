/*
 * Builds the rows of a preset-editing screen for a ChangeSetupAdapter and wires each row to a
 * dialog that edits the shared static currentPreset. getItems assembles a fixed order: a spacer,
 * the name row, the time-interval row from batteryLifeItem, a second spacer, then temperature,
 * humidity, tilt and shock threshold rows and a creation-date row. Each dialog's OK handler
 * updates the adapter's displayed values, writes the chosen limits into the matching ConfigItem,
 * puts it back at a fixed index of the preset's config list and re-serializes that list into the
 * preset. Reset runnables follow the same path but write 255. setCurrentPreset must be called
 * before getItems, and setAdapter before any row callback or setNameError runs.
 */
package com.dorravex.bosch.tdl.settings.presetedit;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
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
import com.dorravex.bosch.tdl.database.PresetDao;
import com.dorravex.bosch.tdl.database.model.ConfigItem;
import com.dorravex.bosch.tdl.database.model.FrequencySetting;
import com.dorravex.bosch.tdl.database.model.Preset;
import com.dorravex.bosch.tdl.database.model.StringTriple;
import com.dorravex.bosch.tdl.model.DeviceSettings;
import com.dorravex.bosch.tdl.textwatchers.UtilTextWatcher;
import com.dorravex.bosch.tdl.util.AppUtils;
import com.dorravex.bosch.tdl.views.activities.BaseActivity;
import com.dorravex.bosch.tdl.views.activities.BatteryLifeTimeActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * The edited preset lives in a static field, so every PresetEditor instance and the static setters
 * read and write the same object.
 */
public class PresetEditor {

    /**
     * Shared by all instances and null until setCurrentPreset is called. batteryLifeMinutes,
     * formatCreatedDate and isPresetActive handle null, but the threshold builders, hasThresholds
     * and setPresetName dereference it directly.
     */
    private static Preset currentPreset;
    /**
     * Holds the editable name row from the latest getItems call; setNameError changes this same
     * object and swaps it back into the adapter.
     */
    private ChangeSetupAdapter.SetupItem nameItem;
    private BaseActivity activity;
    private ChangeSetupAdapter adapter;
    /**
     * Builds the picker views and holds the two Celsius flags (unit and picker) that the
     * temperature dialog sets and its OK handler reads.
     */
    private ThresholdPresetController pickerBuilder;
    /**
     * Supplies the Celsius and Fahrenheit value arrays and the time-interval table that
     * findTimeLabel searches; the table is built once in the constructor.
     */
    private SensorConfigOptions sensorOptions;
    /**
     * Its footer holds the current temperature unit string, and the temperature dialog compares it
     * with the Fahrenheit string to choose its starting unit.
     */
    private DeviceSettings unitSettings;

    /**
     * sensorOptions receives the activity before buildTimeIntervals runs. The footer starts as the
     * unit returned by ThresholdPresetController.getTempUnit, or as the Celsius string when that
     * is null or empty.
     */
    public PresetEditor(BaseActivity activity){
        this.activity = activity;
        unitSettings = new DeviceSettings();
        sensorOptions = new SensorConfigOptions();
        sensorOptions.setActivity(this.activity);
        sensorOptions.buildTimeIntervals();
        pickerBuilder = new ThresholdPresetController(this.activity,unitSettings,null);

        if (unitSettings != null) {
            if (ThresholdPresetController.getTempUnit(this.activity) != null &&
                    !ThresholdPresetController.getTempUnit(this.activity).isEmpty()) {
                unitSettings.setFooter(ThresholdPresetController.getTempUnit(this.activity));
            } else {
                unitSettings.setFooter(this.activity.getString(R.string.threshold_temperature_unit_celcius));
            }
        }
    }

    public static Preset getCurrentPreset() {
        return currentPreset;
    }

    public static void setCurrentPreset(Preset preset) {
        currentPreset = preset;
    }

    /**
     * Builds the interval row. Its text is batteryLifeMinutes formatted by
     * ThresholdPresetController.formatMinutes, and its callback opens an hours/minutes dialog. The
     * preset's frequency is a FrequencySetting whose name holds the hours and whose value holds
     * the minutes.
     */
    private ChangeSetupAdapter.SetupItem batteryLifeItem() {
        Runnable actionCallback = () -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);

            LayoutInflater inflater = LayoutInflater.from(activity);
            View title = inflater.inflate(R.layout.custom_alert_title_layout, null);
            TextView headerText = title.findViewById(R.id.customTitle);
            TextView subTitleText = title.findViewById(R.id.customSubTitle);
            headerText.setText(activity.getString(R.string.config_mti));
            builder.setCustomTitle(title);

            // Splits the stored total into picker values. For example, 90 minutes gives hours 1
            // and minutes 90 - 60 = 30. With no preset the total is 10, giving 0 and 10.
            int hours = batteryLifeMinutes() / 60;
            int minutes = batteryLifeMinutes() - (hours * 60);
            View borderlessPicker = pickerBuilder.createTimePicker(hours, minutes);
            NumberPicker hourPicker = borderlessPicker.findViewById(R.id.picker_hour);
            NumberPicker minutesPicker = borderlessPicker.findViewById(R.id.picker_minutes);
            builder.setView(borderlessPicker);

            // The subtitle shows the label that findTimeLabel matches for the starting total; when
            // nothing matches, the layout's own text stays.
            String subtitle = findTimeLabel(hourPicker.getValue(), minutesPicker.getValue());
            if (subtitle != null) subTitleText.setText(subtitle);

            //Setup hour picker callback
            hourPicker.setOnValueChangedListener((picker, oldVal, newVal) -> {
                // Keeps the total above zero: moving hours to 0 while minutes are 0 bumps minutes
                // to 1, so 0:00 can't be chosen.
                if (newVal == 0 && minutesPicker.getValue() == 0)
                    minutesPicker.setValue(1);
                // Four hours is the top setting. Minutes are forced to 0 and locked, so 4:00 (240
                // minutes) is the largest total; any other hour re-enables the minute picker.
                if (newVal == 4) {
                    if (minutesPicker.getValue() != 0)
                        minutesPicker.setValue(0);
                    minutesPicker.setEnabled(false);
                } else {
                    minutesPicker.setEnabled(true);
                }
                updateMinutesText(hourPicker, minutesPicker, subTitleText);
            });

            //Setup minute picker callback
            minutesPicker.setOnValueChangedListener((picker, oldVal, newVal) -> {
                // Applies the same limits from the minute side: 0:00 becomes 0:01, and any
                // non-zero minute at 4 hours snaps back to 0.
                if (newVal == 0 && hourPicker.getValue() == 0)
                    minutesPicker.setValue(1);
                if (newVal != 0 && hourPicker.getValue() == 4)
                    minutesPicker.setValue(0);
                updateMinutesText(hourPicker, minutesPicker, subTitleText);
            });

            // Only OK writes anything. The adapter gets the formatted total, e.g. 1 h 30 min gives
            // 90. The preset's frequency is re-serialized with hours in name and minutes in value,
            // the same split that batteryLifeMinutes reads back.
            builder.setPositiveButton(R.string.ok, (dialogInterface, i) -> {
                int mins = hourPicker.getValue() * 60 + minutesPicker.getValue();
                String formattedTime = ThresholdPresetController.formatMinutes(activity, mins);
                adapter.setConfigValue(formattedTime);

                FrequencySetting frequencySetting = new FrequencySetting();
                frequencySetting.setName(String.valueOf(hourPicker.getValue()));
                frequencySetting.setValue(String.valueOf(minutesPicker.getValue()));
                currentPreset.setFrequency(PresetDao.serializeFrequency(frequencySetting));
            });

            // Cancel passes null, so the dialog just closes and the preset is left untouched.
            builder.setNegativeButton(R.string.cancel, null);

            // The neutral button opens BatteryLifeTimeActivity; picker values are not saved on
            // this path.
            builder.setNeutralButton(activity.getString(R.string.battery_life_guide_text_title),
                    (dialog, which) -> {
                        Intent intent = new Intent(borderlessPicker.getContext(), BatteryLifeTimeActivity.class);
                        activity.startActivity(intent);
                    });

            AlertDialog dialog = builder.create();
            dialog.show();

            // Dialog buttons exist only after show(), so styling must come after it. getButton
            // returns null when no such button was added.
            Button helpButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
            if (helpButton != null) {
                helpButton.setTextColor(ContextCompat.getColor(activity, R.color.black));
                helpButton.setTextSize(10);
            }
        };

        // The row text is computed here from the stored frequency. Later changes reach the row
        // through adapter.setConfigValue, not by rebuilding this item.
        return new ChangeSetupAdapter.SetupItem(ThresholdPresetController.formatMinutes(activity, batteryLifeMinutes()),
                actionCallback, activity.getString(R.string.change_setup_header_2));
    }

    /**
     * Builds the temperature row from the TEMPERATURE config item, which must exist in the preset.
     * It picks the row's unit label by comparing the saved unit with the Celsius string and sets
     * pickerBuilder's unit flag to match.
     */
    private ChangeSetupAdapter.SetupItem temperatureItem() {
        // currentItem is captured by the reset and dialog lambdas, so their edits change this same
        // object before it is stored back at index 0.
        ConfigItem currentItem = findTemperatureSetting(currentPreset);
        float maxTemperature = pickerBuilder.convertTemperature(currentItem.getUpperLimit().floatValue());
        float minTemperature = pickerBuilder.convertToUnit(currentItem.getLowerLimit().floatValue());
        String thresholdName;
        if (ThresholdPresetController.getTempUnit(activity).equalsIgnoreCase(activity.getString(R.string.threshold_temperature_unit_celcius))) {
            pickerBuilder.setUnitCelsius(true);
            thresholdName = activity.getString(R.string.threshold_unit_prefix, activity.getString(R.string.threshold_temperature_unit_celcius));
        } else {
            pickerBuilder.setUnitCelsius(false);
            thresholdName = activity.getString(R.string.threshold_unit_prefix, activity.getString(R.string.threshold_temperature_unit_farenheit));
        }

        // Writes 255 to both displayed values (indices 0 and 1) and to both limits; 255 is the
        // value hasThresholds treats as unset. It then re-serializes the list with this item at
        // index 0, so temperature must be first in the config list. Both Celsius flags on
        // pickerBuilder are cleared.
        Runnable resetTemperature = (() -> {
            adapter.updateThreshold(activity.getString(R.string.threshold_temperature), 0, 255f);
            adapter.updateThreshold(activity.getString(R.string.threshold_temperature), 1, 255f);
            currentItem.setUpperLimit(255d);
            currentItem.setLowerLimit(255d);

            List<ConfigItem> configItems = currentPreset.getConfigItems();
            configItems.set(0, currentItem);
            currentPreset.setConfigurationItems(PresetDao.serializeConfigItems(configItems));
            pickerBuilder.setUnitCelsius(false);
            pickerBuilder.setPickerCelsius(false);
        });

        Runnable actionCallback = () -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);

            View title = View.inflate(this.activity, R.layout.custom_picker_title_layout, null);
            TextView pickerTitle = title.findViewById(R.id.pickerTitle);
            ImageView currentCelsiusIcon = title.findViewById(R.id.celciusView);
            ImageView currentFahrenheitIcon = title.findViewById(R.id.farenheitView);
            // The dialog opens in the unit held by the unitSettings footer, which
            // setTemperatureUnit and the OK handler keep current. The title, the highlighted icon
            // and both Celsius flags are set to match.
            if (unitSettings.getFooter().equalsIgnoreCase(this.activity.getString(R.string.threshold_temperature_unit_farenheit))) {
                pickerTitle.setText(String.format("%s (%s)", this.activity.getString(R.string.threshold_temperature), this.activity.getString(R.string.threshold_unit_prefix, this.activity.getString(R.string.threshold_temperature_unit_farenheit))));
                Drawable icon = this.activity.getResources().getDrawable(R.drawable.ic_farenheit_blue);
                int filterColor = this.activity.getResources().getColor(R.color.bosch_blue);
                icon.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
                currentFahrenheitIcon.setImageDrawable(icon);
                currentCelsiusIcon.setImageResource(R.drawable.ic_celcius_grey);
                pickerBuilder.setUnitCelsius(false);
                pickerBuilder.setPickerCelsius(false);
            } else {
                pickerTitle.setText(String.format("%s (%s)", this.activity.getString(R.string.threshold_temperature), this.activity.getString(R.string.threshold_unit_prefix, this.activity.getString(R.string.threshold_temperature_unit_celcius))));
                Drawable icon = this.activity.getResources().getDrawable(R.drawable.ic_celcius_blue);
                int filterColor = this.activity.getResources().getColor(R.color.bosch_blue);
                icon.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
                currentCelsiusIcon.setImageDrawable(icon);
                currentFahrenheitIcon.setImageResource(R.drawable.ic_farenheit_grey);
                pickerBuilder.setUnitCelsius(true);
                pickerBuilder.setPickerCelsius(true);
            }
            builder.setCustomTitle(title);

            View minMaxPicker;
            // The picker is filled from the value array for the current unit, with offset 30
            // passed to the builder. The OK handler subtracts the same 30 to turn a picker value
            // into an array index.
            if (!unitSettings.getFooter().equalsIgnoreCase(this.activity.getString(R.string.threshold_temperature_unit_farenheit))) {
                String[] tempValues = this.sensorOptions.getCelsiusValues();
                float maxTemp = pickerBuilder.convertTemperature(currentItem.getUpperLimit().floatValue());
                float minTemp = pickerBuilder.convertTemperature(currentItem.getLowerLimit().floatValue());

                minMaxPicker = pickerBuilder.createMinMaxPicker(tempValues, 30, maxTemp, minTemp, "%.1f");

            } else {
                String[] fahrenheitValues = this.sensorOptions.getFahrenheitValues();
                float maxTemp = pickerBuilder.convertTemperature(currentItem.getUpperLimit().floatValue());
                float minTemp = pickerBuilder.convertTemperature(currentItem.getLowerLimit().floatValue());
                minMaxPicker = pickerBuilder.createMinMaxPicker(fahrenheitValues, 30, maxTemp, minTemp, "%.1f");
            }
            NumberPicker minPicker = minMaxPicker.findViewById(R.id.picker_min);
            NumberPicker maxPicker = minMaxPicker.findViewById(R.id.picker_max);
            builder.setView(minMaxPicker);

            // Tapping a unit icon switches the open pickers' range and both flags.
            // setTemperatureUnit then saves the unit and relabels the adapter row at once, before
            // OK or Cancel is pressed.
            currentCelsiusIcon.setOnClickListener(v -> {
                Drawable icon = this.activity.getResources().getDrawable(R.drawable.ic_celcius_blue);
                int filterColor = this.activity.getResources().getColor(R.color.bosch_blue);
                icon.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
                currentCelsiusIcon.setImageDrawable(icon);
                currentFahrenheitIcon.setImageResource(R.drawable.ic_farenheit_grey);
                pickerTitle.setText(String.format("%s (%s)", this.activity.getString(R.string.threshold_temperature), this.activity.getString(R.string.threshold_unit_prefix, this.activity.getString(R.string.threshold_temperature_unit_celcius))));
                pickerBuilder.updatePickerRange(true, minPicker, maxPicker);
                pickerBuilder.setUnitCelsius(true);
                pickerBuilder.setPickerCelsius(true);
                setTemperatureUnit(true);
            });

            currentFahrenheitIcon.setOnClickListener(v -> {
                Drawable icon = this.activity.getResources().getDrawable(R.drawable.ic_farenheit_blue);
                int filterColor = this.activity.getResources().getColor(R.color.bosch_blue);
                icon.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
                currentFahrenheitIcon.setImageDrawable(icon);
                currentCelsiusIcon.setImageResource(R.drawable.ic_celcius_grey);
                pickerTitle.setText(String.format("%s (%s)", this.activity.getString(R.string.threshold_temperature), this.activity.getString(R.string.threshold_unit_prefix, this.activity.getString(R.string.threshold_temperature_unit_farenheit))));
                pickerBuilder.updatePickerRange(false, minPicker, maxPicker);
                pickerBuilder.setUnitCelsius(false);
                pickerBuilder.setPickerCelsius(false);
                setTemperatureUnit(false);
            });

            // Reads the chosen entries from the array that matches isPickerCelsius; a picker value
            // of 30 maps to index 0 through valueAt. Commas become dots so that locale-formatted
            // decimals in the arrays can be parsed by Float.valueOf.
            builder.setPositiveButton(R.string.ok, (dialogInterface, i) -> {
                float minTemp = 0, maxTemp = 0;

                if (pickerBuilder.isPickerCelsius() == true) {
                    minTemp = Float.valueOf(SensorConfigOptions.valueAt(sensorOptions.getCelsiusValues(), minPicker.getValue() - 30).replaceAll(",", "."));
                    maxTemp = Float.valueOf(SensorConfigOptions.valueAt(sensorOptions.getCelsiusValues(), maxPicker.getValue() - 30).replaceAll(",", "."));
                } else {
                    minTemp = Float.valueOf(SensorConfigOptions.valueAt(sensorOptions.getFahrenheitValues(), minPicker.getValue() - 30).replaceAll(",", "."));
                    maxTemp = Float.valueOf(SensorConfigOptions.valueAt(sensorOptions.getFahrenheitValues(), maxPicker.getValue() - 30).replaceAll(",", "."));
                }

                // The adapter shows the values in the unit that was picked; conversion for storage
                // happens only after this.
                adapter.updateThreshold(activity.getString(R.string.threshold_temperature), 0, minTemp);
                adapter.updateThreshold(activity.getString(R.string.threshold_temperature), 1, maxTemp);

                String temperatureUnit;
                if (pickerBuilder.isUnitCelsius()) {
                    adapter.setThresholdName(this.activity.getString(R.string.threshold_temperature), this.activity.getString(R.string.threshold_unit_prefix, this.activity.getString(R.string.threshold_temperature_unit_celcius)));
                    temperatureUnit = this.activity.getString(R.string.threshold_temperature_unit_celcius);
                } else {
                    adapter.setThresholdName(this.activity.getString(R.string.threshold_temperature), this.activity.getString(R.string.threshold_unit_prefix, this.activity.getString(R.string.threshold_temperature_unit_farenheit)));
                    temperatureUnit = this.activity.getString(R.string.threshold_temperature_unit_farenheit);
                }

                // Limits saved by this handler are in Celsius, so a Fahrenheit choice is first
                // converted with TemperatureConverter.
                if (temperatureUnit.equalsIgnoreCase(this.activity.getString(R.string.threshold_temperature_unit_farenheit))) {
                    minTemp = TemperatureConverter.fahrenheitToCelsius(minTemp);
                    maxTemp = TemperatureConverter.fahrenheitToCelsius(maxTemp);
                }
                // Rounds to one decimal by formatting in the app locale and parsing back. For
                // example, 21.46 formats as "21.5", or as "21,5" which becomes "21.5", before
                // Double.valueOf parses it.
                currentItem.setUpperLimit(Double.valueOf(String.format(AppUtils.getLocale(this.activity), "%.1f", minTemp).replaceAll(",", ".")));
                currentItem.setLowerLimit(Double.valueOf(String.format(AppUtils.getLocale(this.activity), "%.1f", maxTemp).replaceAll(",", ".")));
                // The chosen unit is stored on the item, copied into the footer and passed to
                // ThresholdPresetController.saveTempUnit, so the next dialog opens in it.
                currentItem.setValue(temperatureUnit);
                unitSettings.setFooter(currentItem.getValue());
                ThresholdPresetController.saveTempUnit(this.activity, temperatureUnit);

                // The preset changes only through setConfigurationItems, so the item is placed at
                // index 0 and the whole list is serialized again.
                List<ConfigItem> configItems = currentPreset.getConfigItems();
                configItems.set(0, currentItem);
                currentPreset.setConfigurationItems(PresetDao.serializeConfigItems(configItems));
            });

            builder.setNegativeButton(R.string.cancel, null);

            // The deactivate button appears only when the converted limits are not both 255, so an
            // already deactivated threshold offers only OK and Cancel.
            float maxTemp = pickerBuilder.convertTemperature(currentItem.getUpperLimit().floatValue());
            float minTemp = pickerBuilder.convertTemperature(currentItem.getLowerLimit().floatValue());
            if (maxTemp != 255 || minTemp != 255) {
                builder.setNeutralButton(this.activity.getString(R.string.temperature_deactivate_title),
                        (dialog, which) -> {
                            resetTemperature.run();
                        });
            }

            AlertDialog dialog = builder.create();
            dialog.show();

            Button neutralButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
            if (neutralButton != null) {
                neutralButton.setTextColor(ContextCompat.getColor(this.activity, R.color.bosch_red));
                neutralButton.setTextSize(12);
            }
        };

        // The row carries the converted limits computed at the top of this method, the "%.1f"
        // display format and both runnables.
        String title = activity.getString(R.string.threshold_temperature);
        int icon = R.drawable.ic_threshold_temperature_48dp;
        return new ChangeSetupAdapter.SetupItem(title, thresholdName, icon, maxTemperature, minTemperature, "%.1f", actionCallback, resetTemperature);
    }

    /**
     * Builds the humidity row from the HUMIDITY item. Reset and OK store it back at index 1 of the
     * config list, so humidity must be second there.
     */
    private ChangeSetupAdapter.SetupItem humidityItem() {
        ConfigItem humidity = findHumiditySetting(currentPreset);

        Runnable resetHumidity = (() -> {
            adapter.updateThreshold(activity.getString(R.string.threshold_humidity), 0, 255f);
            adapter.updateThreshold(activity.getString(R.string.threshold_humidity), 1, 255f);
            humidity.setUpperLimit(255d);
            humidity.setLowerLimit(255d);

            List<ConfigItem> configItems = currentPreset.getConfigItems();
            configItems.set(1, humidity);
            currentPreset.setConfigurationItems(PresetDao.serializeConfigItems(configItems));
        });

        Runnable actionCallback = (() -> {
            activity.hideProgress();

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(activity.getString(R.string.threshold_humidity) + " (" + activity.getString(R.string.threshold_unit_prefix, activity.getString(R.string.threshold_humidity_unit)) + ")");

            View minmaxPicker;
            // If either stored limit is 255, both pickers open at 255 rather than at the one real
            // value. Offset 0 means picker values are the percentages themselves.
            if (humidity.getUpperLimit() != 255 && humidity.getLowerLimit() != 255) {
                minmaxPicker = pickerBuilder.createMinMaxPicker(pickerBuilder.getHumidityOptions(), 0,
                        humidity.getUpperLimit().floatValue(), humidity.getLowerLimit().floatValue(), "%.0f");
            } else {
                minmaxPicker = pickerBuilder.createMinMaxPicker(pickerBuilder.getHumidityOptions(), 0,
                        255, 255, "%.0f");
            }

            NumberPicker minPicker = minmaxPicker.findViewById(R.id.picker_min);
            NumberPicker maxPicker = minmaxPicker.findViewById(R.id.picker_max);
            builder.setView(minmaxPicker);

            // Picker values are whole numbers used directly. Formatting with "%.1f" only turns
            // them into doubles, e.g. 45 gives "45.0" and then 45.0.
            builder.setPositiveButton(R.string.ok, (dialogInterface, i) -> {
                adapter.updateThreshold(activity.getString(R.string.threshold_humidity), 0, minPicker.getValue());
                adapter.updateThreshold(activity.getString(R.string.threshold_humidity), 1, maxPicker.getValue());
                humidity.setUpperLimit(Double.valueOf(String.format(AppUtils.getLocale(activity), "%.1f", (float) minPicker.getValue()).replaceAll(",", ".")));
                humidity.setLowerLimit(Double.valueOf(String.format(AppUtils.getLocale(activity), "%.1f", (float) maxPicker.getValue()).replaceAll(",", ".")));

                List<ConfigItem> configItems = currentPreset.getConfigItems();
                configItems.set(1, humidity);
                currentPreset.setConfigurationItems(PresetDao.serializeConfigItems(configItems));
            });

            builder.setNegativeButton(R.string.cancel, null);

            // Deactivate is offered unless both limits are already 255.
            if (humidity.getUpperLimit().floatValue() != 255f || humidity.getLowerLimit().floatValue() != 255f) {
                builder.setNeutralButton(activity.getString(R.string.temperature_deactivate_title),
                        (dialog, which) -> {
                            resetHumidity.run();
                        });
            }

            AlertDialog dialog = builder.create();
            dialog.show();

            Button neutralButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
            if (neutralButton != null) {
                neutralButton.setTextColor(ContextCompat.getColor(activity, R.color.bosch_red));
                neutralButton.setTextSize(12);
            }

        });

        String title = activity.getString(R.string.threshold_humidity);
        String thresholdName = activity.getString(R.string.threshold_unit_prefix, activity.getString(R.string.threshold_humidity_unit));
        int icon = R.drawable.ic_threshold_humidity_48dp;
        return new ChangeSetupAdapter.SetupItem(title, thresholdName, icon, humidity.getUpperLimit().floatValue(),
                humidity.getLowerLimit().floatValue(), "%.0f", actionCallback, resetHumidity);
    }

    /**
     * Builds the tilt row, which has a single limit. lowerLimit holds the value shown in the
     * adapter's row index 1, and the item lives at index 2 of the config list.
     */
    private ChangeSetupAdapter.SetupItem tiltItem() {
        ConfigItem tilt = findTiltSetting(currentPreset);

        Runnable resetTilt = (() -> {
            adapter.updateThreshold(activity.getString(R.string.threshold_tilt), 1, 255f);
            tilt.setLowerLimit(255d);

            List<ConfigItem> configItems = currentPreset.getConfigItems();
            configItems.set(2, tilt);
            currentPreset.setConfigurationItems(PresetDao.serializeConfigItems(configItems));
        });

        Runnable actionCallback = (() -> {
            activity.hideProgress();

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(activity.getString(R.string.threshold_tilt) + " (" + activity.getString(R.string.threshold_unit_prefix, activity.getString(R.string.threshold_tilt_unit)) + ")");

            View maxPicker;
            // When the limit is 255, 255 is passed as the starting value; otherwise the stored
            // angle is used. In both cases the picker builder gets offset 30.
            if (tilt.getLowerLimit() == 255) {
                maxPicker = pickerBuilder.createMaxPicker(pickerBuilder.getAngleOptions(), 30, 255f, "%.0f");
            } else {
                maxPicker = pickerBuilder.createMaxPicker(pickerBuilder.getAngleOptions(), 30, tilt.getLowerLimit().floatValue(), "%.0f");
            }

            NumberPicker maxTilt = maxPicker.findViewById(R.id.picker_max);
            builder.setView(maxPicker);

            builder.setPositiveButton(R.string.ok, (dialogInterface, i) -> {
                // Turns the picker position back into an angle in steps of 30: picker value 33
                // gives (33 - 30) * 30 = 90, and 30 gives 0.
                float maxVal = (maxTilt.getValue() - 30) * 30;
                adapter.updateThreshold(activity.getString(R.string.threshold_tilt), 1, maxVal);
                tilt.setLowerLimit(Double.valueOf(String.format(AppUtils.getLocale(activity), "%.1f", maxVal).replaceAll(",", ".")));

                List<ConfigItem> configItems = currentPreset.getConfigItems();
                configItems.set(2, tilt);
                currentPreset.setConfigurationItems(PresetDao.serializeConfigItems(configItems));
            });
            builder.setNegativeButton(R.string.cancel, null);

            if (tilt.getLowerLimit().floatValue() != 255f) {
                builder.setNeutralButton(activity.getString(R.string.temperature_deactivate_title),
                        (dialog, which) -> {
                            resetTilt.run();
                        });
            }

            AlertDialog dialog = builder.create();
            dialog.show();

            Button neutralButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
            if (neutralButton != null) {
                neutralButton.setTextColor(ContextCompat.getColor(activity, R.color.bosch_red));
                neutralButton.setTextSize(12);
            }

        });

        String title = activity.getString(R.string.threshold_tilt);
        String thresholdName = activity.getString(R.string.threshold_unit_prefix, activity.getString(R.string.threshold_tilt_unit));
        int icon = R.drawable.ic_threshold_tilt_48dp;
        return new ChangeSetupAdapter.SetupItem(title, thresholdName, icon, tilt.getLowerLimit().floatValue(), "%.0f", actionCallback, resetTilt);
    }

    /**
     * Builds the shock row with the same single-limit layout as tilt. It is stored at index 3 and
     * uses a picker offset of 10 and one-decimal display.
     */
    private ChangeSetupAdapter.SetupItem shockItem() {
        ConfigItem shock = findShockSetting(currentPreset);

        Runnable resetShock = (() -> {
            adapter.updateThreshold(activity.getString(R.string.threshold_shock), 1, 255f);
            shock.setLowerLimit(255d);

            List<ConfigItem> configItems = currentPreset.getConfigItems();
            configItems.set(3, shock);
            currentPreset.setConfigurationItems(PresetDao.serializeConfigItems(configItems));
        });

        Runnable actionCallback = (() -> {
            activity.hideProgress();

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(activity.getString(R.string.threshold_shock) + " (" + activity.getString(R.string.threshold_unit_prefix, activity.getString(R.string.threshold_shock_unit)) + ")");

            View maxPicker;
            if (shock.getLowerLimit() == 255) {
                maxPicker = pickerBuilder.createMaxPicker(pickerBuilder.getShockOptions(), 10, 255f, "%.1f");

            } else {
                maxPicker = pickerBuilder.createMaxPicker(pickerBuilder.getShockOptions(), 10, shock.getLowerLimit().floatValue(), "%.1f");
            }

            NumberPicker max = maxPicker.findViewById(R.id.picker_max);
            builder.setView(maxPicker);

            builder.setPositiveButton(R.string.ok, (dialogInterface, i) -> {
                // Picker positions are tenths, so value 25 gives 25 / 10f = 2.5. Float division
                // keeps the fraction that integer division would drop.
                float maxVal = max.getValue() / 10f;
                adapter.updateThreshold(activity.getString(R.string.threshold_shock), 1, maxVal);
                // Formatting with "%.1f" strips float noise: 0.3f widened to double is
                // 0.30000001192092896, but it formats as "0.3" and parses back as 0.3.
                shock.setLowerLimit(Double.valueOf(String.format(AppUtils.getLocale(activity), "%.1f", maxVal).replaceAll(",", ".")));

                List<ConfigItem> configItems = currentPreset.getConfigItems();
                configItems.set(3, shock);
                currentPreset.setConfigurationItems(PresetDao.serializeConfigItems(configItems));
            });
            builder.setNegativeButton(R.string.cancel, null);

            if (shock.getLowerLimit().floatValue() != 255f) {
                builder.setNeutralButton(activity.getString(R.string.temperature_deactivate_title),
                        (dialog, which) -> {
                            resetShock.run();
                        });
            }

            AlertDialog dialog = builder.create();
            dialog.show();

            Button neutralButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
            if (neutralButton != null) {
                neutralButton.setTextColor(ContextCompat.getColor(activity, R.color.bosch_red));
                neutralButton.setTextSize(12);
            }
        });

        String title = activity.getString(R.string.threshold_shock);
        String thresholdName = activity.getString(R.string.threshold_unit_prefix, activity.getString(R.string.threshold_shock_unit));
        int icon = R.drawable.ic_threshold_shock_48dp;
        return new ChangeSetupAdapter.SetupItem(title, thresholdName, icon, shock.getLowerLimit().floatValue(), "%.1f", actionCallback, resetShock);
    }

    /**
     * Adds the four threshold rows in the same order as their config list indices 0 to 3, then a
     * row with the creation date from formatCreatedDate.
     */
    private ArrayList<ChangeSetupAdapter.SetupItem> createDefaultItems() {
        ArrayList<ChangeSetupAdapter.SetupItem> defaultItems = new ArrayList<>();
        defaultItems.add(temperatureItem());
        defaultItems.add(humidityItem());
        defaultItems.add(tiltItem());
        defaultItems.add(shockItem());
        ChangeSetupAdapter.SetupItem itemCreateDate = new ChangeSetupAdapter.SetupItem(String.format(activity.getString(R.string.preset_created_date), formatCreatedDate()), true);
        defaultItems.add(itemCreateDate);

        return defaultItems;

    }

    /**
     * Computes total minutes as the hours in name times 60 plus the minutes in value; "2" and "15"
     * give 135. Without a preset the result is 10. Non-numeric strings make parseInt throw
     * NumberFormatException.
     */
    private int batteryLifeMinutes() {
        if (currentPreset != null) {
            return Integer.parseInt(currentPreset.getFrequencySetting().getName()) * 60 + Integer.parseInt(currentPreset.getFrequencySetting().getValue());
        }
        return 10;
    }

    /**
     * Must be called before any row callback or setNameError runs, because all of them use the
     * adapter.
     */
    public void setAdapter(ChangeSetupAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * True only when the preset name is a valid name; with no preset it is false.
     */
    public boolean isPresetActive() {
        return currentPreset != null ? AppUtils.isValidName(currentPreset.getPresetName(), true) : false;
    }

    /**
     * Returns true when any of the six limits differs from 255, that is, when at least one
     * threshold is set. The preset must exist and hold all four settings, since each lookup result
     * is dereferenced.
     */
    public boolean hasThresholds() {
        return findTemperatureSetting(currentPreset).getLowerLimit() != 255 ||
                findTemperatureSetting(currentPreset).getUpperLimit() != 255 ||
                findHumiditySetting(currentPreset).getUpperLimit() != 255 ||
                findHumiditySetting(currentPreset).getLowerLimit() != 255 ||
                findTiltSetting(currentPreset).getLowerLimit() != 255 ||
                findShockSetting(currentPreset).getLowerLimit() != 255;
    }

    /**
     * Uses the preset's timestamp when there is a preset, otherwise the current time. Formatting
     * uses the date_format resource with Locale.ENGLISH, so text such as month names does not
     * follow the device language.
     */
    private String formatCreatedDate() {
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat formatter = new SimpleDateFormat(activity.getString(R.string.date_format), Locale.ENGLISH);
        if (currentPreset == null) {
            return formatter.format(cal.getTime());
        } else {
            return formatter.format(currentPreset.getTimestampCalendar().getTime());
        }
    }

    /**
     * Sets or clears the name row's error text and puts the same item back as the adapter's second
     * row, which is where getItems places it after the leading spacer. Does nothing until getItems
     * has created nameItem.
     */
    public void setNameError(boolean isValidInput) {
        if (activity != null && nameItem != null) {
            if (!isValidInput) {
                nameItem.setErrorText(activity.getString(R.string.setup_error_name_invalid));
            } else {
                nameItem.setErrorText(null);
            }
            adapter.replaceSecondItem(nameItem);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Writes straight to the shared preset, which must already be set or this throws
     * NullPointerException.
     */
    public static void setPresetName(String presetName) {
        currentPreset.setPresetName(presetName);
    }

    /**
     * Creates a new nameItem on each call, so setNameError always works on the row of the latest
     * list.
     */
    public ArrayList<ChangeSetupAdapter.SetupItem> getItems() {
        ArrayList<ChangeSetupAdapter.SetupItem> items = new ArrayList<>();
        items.add(new ChangeSetupAdapter.SetupItem("", false, ""));

        if (currentPreset != null && activity != null) {
            // MAX_NAME_LENGTH is passed as the row's length limit. Without an activity or a preset the row is
            // built empty.
            nameItem = new ChangeSetupAdapter.SetupItem(currentPreset.getPresetName(), activity.getString(R.string.preset_name_edit_Text_hint), AppUtils.MAX_NAME_LENGTH, activity.getString(R.string.setup_display_name_title), true);
        } else {
            nameItem = new ChangeSetupAdapter.SetupItem("", "", AppUtils.MAX_NAME_LENGTH, "", true);
        }

        // The text watcher is bound to this row object, so it must be attached before the row is
        // added to the list.
        nameItem.setTextWatcher(new UtilTextWatcher(nameItem));
        items.add(nameItem);
        items.add(batteryLifeItem());

        items.add(new ChangeSetupAdapter.SetupItem("", false, ""));
        items.addAll(createDefaultItems());

        return items;
    }

    /**
     * Refreshes the dialog subtitle after a picker change; a null label leaves the previous text
     * in place.
     */
    private void updateMinutesText(NumberPicker hourPicker, NumberPicker minutesPicker, TextView titleText) {
        String timeLabel = findTimeLabel(hourPicker.getValue(), minutesPicker.getValue());
        if (timeLabel != null) {
            titleText.setText(timeLabel);
        }
    }

    /**
     * Finds the display label for a total in the interval table. The total is capped at the table
     * size and turned into "N min", and the first entry whose label equals that string supplies
     * its unit field. With 240 entries, 2:30 gives "150 min", while 300 would be capped to "240
     * min". Returns null when nothing matches.
     */
    private String findTimeLabel(int hourPickerValue, int minutesPickerValue) {
        List<StringTriple> timeIntervals = sensorOptions.getTimeIntervals();

        int totalMinutes = hourPickerValue * 60 + minutesPickerValue;
        String minute;

        if (totalMinutes > timeIntervals.size()) {
            minute = timeIntervals.size() + " min";
        } else {
            minute = totalMinutes + " min";
        }

        if (timeIntervals != null && timeIntervals.size() > 0) {
            for (StringTriple item : timeIntervals) {
                if (item.label.equals(minute)) {
                    return item.unit;
                }
            }
        }
        return null;
    }

    /**
     * Applies a unit switch at once: saves it, updates the footer that the next dialog reads, and
     * relabels the adapter's temperature row with the unit string.
     */
    private void setTemperatureUnit(boolean isCelsius) {
        String currentUnit;
        if (isCelsius) {
            currentUnit = activity.getString(R.string.threshold_temperature_unit_celcius);
        } else {
            currentUnit = activity.getString(R.string.threshold_temperature_unit_farenheit);
        }

        ThresholdPresetController.saveTempUnit(activity, currentUnit);
        unitSettings.setFooter(currentUnit);
        adapter.setThresholdName(activity.getString(R.string.threshold_temperature), currentUnit);
    }

    /**
     * Linear search ignoring case; returns the first item named TILT_ANGLE or null. Callers
     * dereference the result, so the preset must contain this setting.
     */
    private ConfigItem findTiltSetting(Preset item) {
        List<ConfigItem> settings = item.getConfigItems();
        for (ConfigItem setting : settings) {
            if (setting.getName().equalsIgnoreCase("TILT_ANGLE")) {
                return setting;
            }
        }
        return null;
    }

    /**
     * Returns the first item named TEMPERATURE, ignoring case, or null when none exists.
     * temperatureItem and hasThresholds use the result without a null check.
     */
    private ConfigItem findTemperatureSetting(Preset item) {
        List<ConfigItem> settings = item.getConfigItems();
        for (ConfigItem setting : settings) {
            if (setting.getName().equalsIgnoreCase("TEMPERATURE")) {
                return setting;
            }
        }
        return null;
    }

    /**
     * Returns the first item named SHOCK_MAX_ACCELERATION, ignoring case, or null when none
     * exists. The preset passed in must be non-null, because getConfigItems is called on it.
     */
    private ConfigItem findShockSetting(Preset item) {
        List<ConfigItem> settings = item.getConfigItems();
        for (ConfigItem setting : settings) {
            if (setting.getName().equalsIgnoreCase("SHOCK_MAX_ACCELERATION")) {
                return setting;
            }
        }
        return null;
    }

    /**
     * Returns the first item named HUMIDITY, ignoring case, or null when none exists. Lookup is by
     * name, while storing back uses index 1, so the two must agree.
     */
    private ConfigItem findHumiditySetting(Preset item) {
        List<ConfigItem> settings = item.getConfigItems();
        for (ConfigItem setting : settings) {
            if (setting.getName().equalsIgnoreCase("HUMIDITY")) {
                return setting;
            }
        }
        return null;
    }
}
