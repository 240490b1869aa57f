/*
 * CoordinatorLayout behavior that lifts its view above a snackbar while the snackbar is on screen.
 * layoutDependsOn ties the view to any snackbar layout, and onDependentViewChanged shifts the view
 * up by the visible part of the snackbar.
 */
package com.evvador.utility;

import android.os.Build;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.view.View;

public class MoveUpwardBehavior extends CoordinatorLayout.Behavior<View> {

    /**
     * True from API 11 up; below that, the view never tracks a snackbar.
     */
    private static final boolean SNACKBAR_BEHAVIOR_ENABLED = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        return SNACKBAR_BEHAVIOR_ENABLED && dependency instanceof Snackbar.SnackbarLayout;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        // Example: a 100 px snackbar at translation 0 gives -100, lifting the child fully, and at
        // 40 while sliding in gives -60. The min caps the result at 0, so the child never moves
        // down; returning true reports that it moved.
        float translationY = Math.min(0, dependency.getTranslationY() - dependency.getHeight());
        child.setTranslationY(translationY);
        return true;
    }
}
