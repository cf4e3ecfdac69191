package com.dorravex.bosch.tdl.settings.presetedit;

import com.dorravex.bosch.tdl.database.model.ConfigItem;
import com.dorravex.bosch.tdl.database.model.StringTriple;
import com.dorravex.bosch.tdl.adapters.ChangeSetupAdapter;
import com.dorravex.bosch.tdl.util.AppUtils;
import com.dorravex.bosch.tdl.util.LogUtils;
import com.dorravex.bosch.tdl.views.activities.BaseActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Holds the selectable sensor options. The Celsius and Fahrenheit arrays are parallel: the same
 * index is the same temperature.
 */
public class SensorConfigOptions {

    private String[] fahrenheitValues = new String[]{};
    private String[] celsiusValues = new String[]{};
    private BaseActivity activity;

    private List<StringTriple> timeIntervals = new ArrayList<>();

    /**
     * Runs before setActivity can be called, so the number locale is looked up with a null
     * activity.
     */
    public SensorConfigOptions() {
        loadFahrenheitValues();
        loadCelsiusValues();
    }

    /**
     *
     * @param values An array of values to lookup.
     * @param key The key that is expected to exist in the array.
     * @param alternativeIsLast This tells the looker upper if the index of the last element in the
     *                          array should be used if key is not found or the first index in the
     *                          array.
     * @return the index of the key, or the alternative index if the key is not found.
     */
    public static int indexOfValue(String[] values, String key, boolean alternativeIsLast) {
        List<String> vals = new ArrayList<>();
        int alternative = 0;
        // A null or empty array returns -1 when the alternative is last (size 0 minus 1), else 0.
        if(values != null && values.length > 0) {
            try {
                vals = Arrays.asList(values);
                int indexOfKey = vals.indexOf(key);
                // Matching uses equals, so the key must match the formatted string exactly,
                // including the locale's decimal separator.
                return indexOfKey != -1 ? indexOfKey : alternativeIsLast ? vals.size() - 1 : alternative;
            } catch (ArrayIndexOutOfBoundsException error) {
                LogUtils.logDebug("Exception: ", error.getMessage());
            }
        }
        return alternativeIsLast ? vals.size() - 1 : alternative;
    }

    private void loadCelsiusValues() {
        celsiusValues = buildCelsiusValues();
    }

    private void loadFahrenheitValues() {
        fahrenheitValues = buildFahrenheitValues();
    }

    /**
     * Builds a String Array of temperature values in celsius, ranging from 30-240 or -25.0 to 80.0
     */
    String[] buildCelsiusValues() {
        int start = 30;
        int end = 240;
        List<String> temperatures = new ArrayList<>();

        for (int i = start; i <= end; i++) {
            // Half-degree steps: 30 gives -25.0 and 240 gives 80.0, for 211 entries.
            float realTemperature = i / 2f - 40f;
            temperatures.add(String.format(AppUtils.getNumberLocale(activity), "%.1f", realTemperature));
        }
        return temperatures.toArray(new String[temperatures.size()]);
    }

    /**
     * Builds a String Array of temperature values in fahrenheit
     */
    String[] buildFahrenheitValues() {
        int start = 30;
        int end = 240;
        float tempF;
        List<String> temperatures = new ArrayList<>();

        for (int i = start; i <= end; i++) {
            // Uses the same index-to-temperature mapping as the Celsius list. For example, index 0
            // is -25.0 °C, which becomes -13.0 °F.
            float tempC = i / 2f - 40f;
            tempF = TemperatureConverter.celsiusToFahrenheit(tempC);
            temperatures.add(String.format(AppUtils.getNumberLocale(activity), "%.1f", tempF));
        }
        return temperatures.toArray(new String[temperatures.size()]);
    }

    public List<StringTriple> getTimeIntervals() {
        return timeIntervals;
    }

    /**
     * Fetches the String representation of the object at index in values
     * @param values An array of values to lookup
     * @param index The key expected to be found in the array
     * @return String representation of the value in the array
     */
    public static String valueAt(String[] values, int index) {
        try {
            // A null or empty array and an out-of-range index all return the same fixed fallback
            // string.
            return values != null && values.length > 0 ? values[index] : "255,0";
        } catch (Exception e) {
            LogUtils.logDebug("Exception: ", e.getMessage());
        }
        return  "255,0";
    }

    public String[] getCelsiusValues() {
        return celsiusValues;
    }

    public String[] getFahrenheitValues() {
        return fahrenheitValues;
    }

    public static List<ConfigItem> toMeasurements(List<ChangeSetupAdapter.SetupItem> setupItems) {
        List<ConfigItem> measurements = new ArrayList<>();
        // Items 4 to 7 are read as temperature, humidity, tilt and shock. Any non-empty list with
        // fewer than 8 items throws IndexOutOfBoundsException.
        if(setupItems != null && setupItems.size() > 0) {
            ConfigItem temperature = new ConfigItem();
            temperature.setLowerLimit(Double.valueOf(setupItems.get(4).getLowerLimit()));
            temperature.setUpperLimit(Double.valueOf(setupItems.get(4).getUpperLimit()));
            temperature.setValue(setupItems.get(4).getValue());
            temperature.setName("TEMPERATURE");

            ConfigItem humidity = new ConfigItem();
            humidity.setLowerLimit(Double.valueOf(setupItems.get(5).getLowerLimit()));
            humidity.setUpperLimit(Double.valueOf(setupItems.get(5).getUpperLimit()));
            humidity.setValue(setupItems.get(5).getValue());
            humidity.setName("HUMIDITY");

            // Tilt and shock carry only a lower limit.
            ConfigItem tilt = new ConfigItem();
            tilt.setLowerLimit(Double.valueOf(setupItems.get(6).getLowerLimit()));
            tilt.setValue(setupItems.get(6).getValue());
            tilt.setName("TILT_ANGLE");

            ConfigItem shock = new ConfigItem();
            shock.setLowerLimit(Double.valueOf(setupItems.get(7).getLowerLimit()));
            shock.setValue(setupItems.get(7).getValue());
            shock.setName("SHOCK_MAX_ACCELERATION");

            // Output order is fixed: temperature, humidity, tilt, shock.
            measurements.add(temperature);
            measurements.add(humidity);
            measurements.add(tilt);
            measurements.add(shock);
        }

        return measurements;
    }

    public void setActivity(BaseActivity activity) {
        this.activity = activity;
    }

    /**
     * Fills the list of StringTriples containing the possible values a user can select in time selection.
     */
    public void buildTimeIntervals() {
        // Appends 240 entries labelled "1 min" to "240 min" on every call, so calling it twice
        // duplicates them. Values rise in bands from 1 month up to 24 months for 15 and above.
        for (int minutes = 1; minutes <= 240; minutes++) {
            StringTriple temp = new StringTriple();
            if (minutes == 1) {
                temp.label = minutes + " min";
                temp.value = minutes + " month";
                temp.unit = minutes + " month";
            } else if (minutes == 2 || minutes == 3) {
                temp.label = minutes + " min";
                temp.value = "3 months";
                temp.unit = "3 months";
            } else if (minutes == 4 || minutes == 5) {
                temp.label = minutes + " min";
                temp.value = "6 months";
                temp.unit = "6 months";
            } else if (minutes == 6) {
                temp.label = minutes + " min";
                temp.value = "9 months";
                temp.unit = "9 months";
            } else if (minutes == 7 || minutes == 8 || minutes == 9) {
                temp.label = minutes + " min";
                temp.value = "12 months";
                temp.unit = "12 months";
            } else if (minutes == 10 || minutes == 11) {
                temp.label = minutes + " min";
                temp.value = "15 months";
                temp.unit = "15 months";
            } else if (minutes == 12) {
                temp.label = minutes + " min";
                temp.value = "18 months";
                temp.unit = "18 months";
            } else if (minutes == 13 || minutes == 14) {
                temp.label = minutes + " min";
                temp.value = "21 months";
                temp.unit = "21 months";
            } else {
                temp.label = minutes + " min";
                temp.value = "24 months";
                temp.unit = "24 months";
            }
            timeIntervals.add(temp);
        }
    }
}
