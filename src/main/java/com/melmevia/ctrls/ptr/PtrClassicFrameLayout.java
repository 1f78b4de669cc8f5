package com.melmevia.ctrls.ptr;

import android.content.Context;
import android.util.AttributeSet;

/**
 * PtrFrameLayout with the classic header (arrow, status text, last update time) installed. The
 * layout's own child is the content.
 */
public class PtrClassicFrameLayout extends PtrFrameLayout {

    private PtrClassicDefaultHeader mHeader;

    public PtrClassicFrameLayout(Context context) {
        this(context, null);
    }

    public PtrClassicFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PtrClassicFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mHeader = new PtrClassicDefaultHeader(context, attrs);
        setHeaderView(mHeader);
    }

    /**
     * The class name of object keys the stored time of the last refresh, so each screen shows its
     * own "last update".
     */
    public void setLastUpdateTimeRelateObject(Object object) {
        mHeader.setLastUpdateTimeKey(object.getClass().getName());
    }
}
