/*
 * Contract with a single query, hasChanges, answered as a boolean by implementers.
 */
package com.dorravex.bosch.tdl.views.fragments;

public interface ChangeTracker {

    boolean hasChanges();

}
