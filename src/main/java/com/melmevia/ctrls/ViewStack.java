/*
 * A FrameLayout that shows one child at a time by setting all other children to GONE. A child can
 * be picked by id, by index or by reference. The query methods count the first VISIBLE child in
 * child order as the selected one.
 */
package com.melmevia.ctrls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class ViewStack extends FrameLayout {
    public ViewStack(Context context) {
        super(context);
    }

    public ViewStack(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ViewStack(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * If several children share the id, all of them are shown; if none matches, every child is
     * hidden.
     */
    public void selectViewById(int id){
        for (int vIdx = 0; vIdx < getChildCount(); ++vIdx) {
            View view = getChildAt(vIdx);
            if (view != null) {
                if (view.getId() == id) {
                    if (view.getVisibility() != VISIBLE) {
                        view.setVisibility(VISIBLE);
                    }
                } else {
                    if (view.getVisibility() != GONE) {
                        view.setVisibility(GONE);
                    }
                }
            }
        }
    }

    /**
     * An index outside 0 to getChildCount() minus 1 hides every child.
     */
    public void selectView(int idx) {
        for (int vIdx = 0; vIdx < getChildCount(); ++vIdx) {
            View view = getChildAt(vIdx);
            if (view != null) {
                if (idx == vIdx) {
                    if (view.getVisibility() != VISIBLE) {
                        view.setVisibility(VISIBLE);
                    }
                } else {
                    if (view.getVisibility() != GONE) {
                        view.setVisibility(GONE);
                    }
                }
            }
        }
    }

    public void selectView(View vwVisible) {
        for (int vIdx = 0; vIdx < getChildCount(); ++vIdx) {
            View view = getChildAt(vIdx);
            if (view != null) {
                if (view == vwVisible) {
                    if (view.getVisibility() != VISIBLE) {
                        view.setVisibility(VISIBLE);
                    }
                } else {
                    if (view.getVisibility() != GONE) {
                        view.setVisibility(GONE);
                    }
                }
            }
        }
    }

    /**
     * An INVISIBLE child never counts as selected; null means no child is VISIBLE.
     */
    public View getSelectedView() {
        View childAt;
        for (int vIdx = 0; vIdx < getChildCount(); ++vIdx) {
            childAt = getChildAt(vIdx);
            if (childAt != null) {
                if (childAt.getVisibility() == VISIBLE) {
                    return childAt;
                }
            }
        }

        return null;
    }

    /**
     * Returns -1 when no child is VISIBLE.
     */
    public int getSelectedViewIdx() {
        for (int vIdx = 0; vIdx < getChildCount(); ++vIdx) {
            View view = getChildAt(vIdx);
            if (view != null) {
                if (view.getVisibility() == VISIBLE) {
                    return vIdx;
                }
            }
        }

        return -1;
    }

    public int getSelectedViewId() {
        View view = getSelectedView();
        // View.NO_ID is also -1, so a visible child without an id gives the same result as no
        // visible child.
        return view != null ? view.getId() : -1;
    }

    public boolean isViewSelectedByIdx(int idx) {
        // Passing -1 gives true when no child is visible.
        return idx == getSelectedViewIdx();
    }

    public boolean isViewSelectedById(int id){
        return id == getSelectedViewId();
    }

    public boolean isViewSelected(View view){
        // Passing null gives true when no child is visible.
        return view == getSelectedView();
    }
}
