package com.dorravex.bosch.tdl.views.fragments;

/**
 * One screen of the setup flow. The last step returns null from getNextFragment.
 */
public interface SetupStep {

    /**
     * Checks whether the input of this step of the setup is valid.
     *
     * @return true if the step is valid
     */
    boolean validate();

    /**
     * @return String value for this setup screen.
     */
    String getStepTag();

    /**
     * @return A fragment instance for the next step of setup.
     */
    BusFragment getNextFragment();

    boolean hasTitle();

    boolean hasBackButton();
}
