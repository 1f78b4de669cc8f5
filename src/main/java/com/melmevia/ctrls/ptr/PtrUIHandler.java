/*
 * Callbacks that let a refresh view follow reset, prepare, begin and complete stages, and each
 * position change during a pull.
 */
package com.melmevia.ctrls.ptr;

import com.melmevia.ctrls.ptr.indicator.PtrIndicator;

/**
 * UI Handler of Refresh
 */
public interface PtrUIHandler {

    void onUIReset(PtrFrameLayout frame);

    void onUIRefreshPrepare(PtrFrameLayout frame);

    void onUIRefreshBegin(PtrFrameLayout frame);

    void onUIRefreshComplete(PtrFrameLayout frame);

    void onUIPositionChange(PtrFrameLayout frame, boolean isUnderTouch, byte status, PtrIndicator ptrIndicator);
}
