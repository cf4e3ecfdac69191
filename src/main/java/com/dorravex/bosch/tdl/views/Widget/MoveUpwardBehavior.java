/*
 * Moves a ProgressBar inside a CoordinatorLayout upward while a Snackbar is on screen, so the
 * Snackbar does not cover it.
 */
package com.dorravex.bosch.tdl.views.Widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.snackbar.Snackbar;

public class MoveUpwardBehavior extends CoordinatorLayout.Behavior<ProgressBar> {

    /**
     * The (Context, AttributeSet) constructor lets the behavior be attached from XML through
     * layout_behavior.
     */
    public MoveUpwardBehavior(Context context, AttributeSet attrs) {
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, ProgressBar child, View dependency) {
        return dependency instanceof Snackbar.SnackbarLayout;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, ProgressBar child, View dependency) {
        // The offset is the Snackbar's translation minus its height, capped at 0. For example, a
        // fully shown 48px Snackbar gives -48, and at a slide-in translation of 48 the bar stays
        // at 0.
        float translationY = Math.min(0, dependency.getTranslationY() - dependency.getHeight());
        child.setTranslationY(translationY);
        // Returning true tells the layout that the child's position changed.
        return true;
    }
}
