/*
 * Converts temperatures between Celsius and Fahrenheit and rounds each result to one decimal
 * place. For example, 25.0 °C becomes 77.0 °F.
 */
package com.dorravex.bosch.tdl.settings.presetedit;

public class TemperatureConverter {

    public static float celsiusToFahrenheit(float celsius) {
        return (float) (celsius != Float.NaN ? ((double) Math.round((celsius * 9f / 5f + 32f) * 10f)) / 10 : 0);
    }

    public static float fahrenheitToCelsius(float fahrenheit) {
        return (float) (fahrenheit != Float.NaN ? ((double) Math.round((fahrenheit - 32f) * 5f / 9f * 10f)) / 10 : 0);
    }
}
