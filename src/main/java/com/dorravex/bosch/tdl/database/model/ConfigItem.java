/*
 * Plain data holder for one configuration entry: a name, a string value, and optional lower and
 * upper limits. Gson reads and writes these fields by name when Preset stores its item list as a
 * JSON array, so renaming a field changes the stored keys.
 */
package com.dorravex.bosch.tdl.database.model;

public class ConfigItem {

	private String name;
	private String value;
	/**
	 * The limits are boxed Doubles, so an unset limit is null rather than zero.
	 */
	private Double lowerLimit;
	private Double upperLimit;
	

	public void setName(String name) {
		this.name = name;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public Double getLowerLimit() {
		return lowerLimit;
	}

	public Double getUpperLimit() {
		return upperLimit;
	}

	public void setLowerLimit(Double lowerLimit) {
		this.lowerLimit = lowerLimit;
	}

	public void setUpperLimit(Double upperLimit) {
		this.upperLimit = upperLimit;
	}

}
