// Stand-in for the xUtils3 library (org.xutils), written for this project from its callers' needs (own code).
package org.xutils.common.util;

import org.xutils.x;

/**
 * Screen size in pixels of the Application given to x.Ext.init.
 */
public final class DensityUtil {

    private DensityUtil() {
    }

    public static int getScreenWidth() {
        return x.app().getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return x.app().getResources().getDisplayMetrics().heightPixels;
    }
}
