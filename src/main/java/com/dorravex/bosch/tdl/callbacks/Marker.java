/*
 * Declares an empty interface; implementing it adds no methods to a type.
 */
package com.dorravex.bosch.tdl.callbacks;

public interface Marker {
}
