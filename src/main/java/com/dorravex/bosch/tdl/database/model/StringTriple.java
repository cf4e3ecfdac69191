/*
 * Mutable holder that groups a label, a value and a unit as three public strings.
 */
package com.dorravex.bosch.tdl.database.model;

public class StringTriple {

	public String label;
	public String value;
	public String unit;

}
