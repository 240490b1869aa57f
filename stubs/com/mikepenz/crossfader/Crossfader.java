// Stand-in for the Crossfader library (com.mikepenz:crossfader, not served by the registry), as
// HomeActivity uses it beside MaterialDrawer's MiniDrawer: build() puts a side panel holding
// the first (full drawer) and second (mini drawer) views left of the content view, in the
// content's place; crossFade() swaps which of the two is shown and resizes the panel to its
// width. Crossfaded means the first (wide) view is shown.
package com.mikepenz.crossfader;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class Crossfader {
    private static final String BUNDLE_CROSS_FADED = "bundle_crossfader_cross_faded";

    private View content;
    private View first;
    private int firstWidth;
    private View second;
    private int secondWidth;
    private Bundle savedInstance;
    private FrameLayout panel;
    private boolean crossFaded;

    public Crossfader withContent(View content) {
        this.content = content;
        return this;
    }

    public Crossfader withFirst(View first, int width) {
        this.first = first;
        this.firstWidth = width;
        return this;
    }

    public Crossfader withSecond(View second, int width) {
        this.second = second;
        this.secondWidth = width;
        return this;
    }

    public Crossfader withSavedInstance(Bundle savedInstance) {
        this.savedInstance = savedInstance;
        return this;
    }

    public Crossfader build() {
        ViewGroup parent = (ViewGroup) content.getParent();
        int index = parent.indexOfChild(content);
        ViewGroup.LayoutParams params = content.getLayoutParams();
        parent.removeView(content);

        LinearLayout root = new LinearLayout(content.getContext());
        root.setOrientation(LinearLayout.HORIZONTAL);
        panel = new FrameLayout(content.getContext());
        panel.addView(detach(first), new FrameLayout.LayoutParams(firstWidth, ViewGroup.LayoutParams.MATCH_PARENT));
        panel.addView(detach(second), new FrameLayout.LayoutParams(secondWidth, ViewGroup.LayoutParams.MATCH_PARENT));
        root.addView(panel, new LinearLayout.LayoutParams(secondWidth, ViewGroup.LayoutParams.MATCH_PARENT));
        root.addView(content, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        parent.addView(root, index, params);

        crossFaded = savedInstance != null && savedInstance.getBoolean(BUNDLE_CROSS_FADED, false);
        show();
        return this;
    }

    public void crossFade() {
        crossFaded = !crossFaded;
        show();
    }

    public boolean isCrossFaded() {
        return crossFaded;
    }

    private void show() {
        first.setVisibility(crossFaded ? View.VISIBLE : View.GONE);
        second.setVisibility(crossFaded ? View.GONE : View.VISIBLE);
        panel.getLayoutParams().width = crossFaded ? firstWidth : secondWidth;
        panel.requestLayout();
    }

    private static View detach(View view) {
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        return view;
    }
}
