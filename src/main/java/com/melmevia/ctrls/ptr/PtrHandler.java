/*
 * Callback that decides whether a pull may start a refresh and is told when a refresh begins.
 */
package com.melmevia.ctrls.ptr;

import android.view.View;

/**
 * Callback
 */
public interface PtrHandler {

    boolean checkCanDoRefresh(final PtrFrameLayout frame, final View content, final View header);

    void onRefreshBegin(final PtrFrameLayout frame);
}
