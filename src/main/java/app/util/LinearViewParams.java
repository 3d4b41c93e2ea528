/*
 * Wraps one view and reads or writes its LinearLayout.LayoutParams; the view must sit in a
 * LinearLayout, or each cast throws ClassCastException. It keeps no values of its own, so several
 * wrappers of one view stay consistent.
 */
package app.util;

import android.view.View;
import android.widget.LinearLayout;

/**
 * Weight and height of a LinearLayout child, as an animation target. Each setter writes the
 * child's LinearLayout.LayoutParams back, which requests a new layout.
 */
public class LinearViewParams {

    private final View view;

    public LinearViewParams(View view) {
        this.view = view;
    }

    public float getWeight() {
        return ((LinearLayout.LayoutParams) view.getLayoutParams()).weight;
    }

    public void setWeight(float weight) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
        params.weight = weight;
        // The same params object is changed and set again; setting it is what makes the parent lay
        // out with the new weight.
        view.setLayoutParams(params);
    }

    /**
     * The laid-out height in pixels, so that an animation also starts from the right value when
     * the layout height is match_parent or wrap_content.
     */
    public int getHeight() {
        return view.getHeight();
    }

    public void setHeight(int height) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
        params.height = height;
        view.setLayoutParams(params);
    }
}
