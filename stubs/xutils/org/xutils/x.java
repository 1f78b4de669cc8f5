// Stand-in for the xUtils3 library (org.xutils), written for this project from its callers' needs (own code).
package org.xutils;

import android.app.Application;

/**
 * Entry point: holds the Application and hands out the shared HTTP and image managers.
 */
public final class x {

    private static Application app;
    private static boolean debug;
    private static HttpManager httpManager;
    private static ImageManager imageManager;

    private x() {
    }

    public static Application app() {
        return app;
    }

    static boolean isDebug() {
        return debug;
    }

    public static synchronized HttpManager http() {
        if (httpManager == null) httpManager = new HttpManagerImpl();
        return httpManager;
    }

    public static synchronized ImageManager image() {
        if (imageManager == null) imageManager = new ImageManagerImpl();
        return imageManager;
    }

    public static class Ext {
        private Ext() {
        }

        public static void init(Application application) {
            app = application;
        }

        public static void setDebug(boolean isDebug) {
            debug = isDebug;
        }
    }
}
