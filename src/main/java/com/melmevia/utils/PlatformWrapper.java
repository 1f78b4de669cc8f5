/*
 * Eagerly created singleton whose initialization entry point runs a private platform setup step
 * and reports success; the private constructor forces callers through getInstance.
 */
package com.melmevia.utils;

import android.content.Context;

public class PlatformWrapper {
    private String LOG_TAG = PlatformWrapper.class.getSimpleName();

    private static PlatformWrapper ourInstance = new PlatformWrapper();

    public static PlatformWrapper getInstance() {
        return ourInstance;
    }

    private PlatformWrapper() {
    }

    /**
     * Returns true regardless of what the setup step returns.
     */
    public boolean InitPlatformSDK(Context ctx) {
        // init native facebook
        InitNativeFacebookPlatform(ctx);
        
        return true;
    }

    private boolean InitNativeFacebookPlatform(Context ctx){
        return true;
    }

    public void UnAuthorize(){
    }
}
