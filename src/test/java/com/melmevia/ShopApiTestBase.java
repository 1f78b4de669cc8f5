package com.melmevia;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;

import com.melmevia.apputils.AddressList;
import com.melmevia.apputils.GoodData;
import com.melmevia.apputils.GoodList;
import com.melmevia.apputils.LoginInfo;
import com.melmevia.ctrls.LoadMoreListView;
import com.melmevia.stub.ShopServer;
import com.melmevia.utils.AppUtils;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the app's data classes against the shop API stand-in: one server per JVM, found again
 * through the melmevia.api.domain property that Index reads when it is first loaded.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ShopApiTestBase {
    protected static final String DEMO = "demo@melmevia.test", DEMO_PASSWORD = "demo1234";

    @BeforeClass
    public static void pointAppAtStandIn() {
        if (System.getProperty("melmevia.api.domain") == null)
            System.setProperty("melmevia.api.domain", ShopServer.start().baseUrl());
    }

    /** As BaseApplication.doUIProcInit, which runs once the phone-state permission is granted. */
    @Before
    public void initApp() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        AppUtils.initialize(app);
    }

    @After
    public void logoutAndReset() {
        AppUtils.getLoginInfo().logout(RuntimeEnvironment.getApplication());
        AppUtils.unInitialize();
    }

    /** Runs the main looper, with real time passing for the background tasks, until done holds (10 s at most). */
    protected static void runLooperUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }

    protected static LoginInfo account() {
        return AppUtils.getLoginInfo();
    }

    /** Registers (and so logs in) a new account; returns its e-mail. */
    protected static String registerNewUser() {
        String email = "user" + System.nanoTime() + "@melmevia.test";
        assertTrue(account().register(email, "secret12", "", ""));
        return email;
    }

    /** The good as the category list shows it. */
    protected static GoodData good(int category, int gid) {
        GoodList list = new GoodList();
        assertTrue(list.requestGoodListByType(category, 1));
        for (GoodData g : list.getGoodList())
            if (g.getGid() == gid)
                return g;
        throw new AssertionError("no good " + gid + " in category " + category);
    }

    protected static AddressList addresses() {
        AddressList list = new AddressList();
        assertTrue(list.requestAddrList(account().getUserId(), account().getOptToken()));
        return list;
    }

    /** What AbsListView tells its scroll listener when the user drags the list to its end. */
    protected static void scrollToEnd(LoadMoreListView rows) {
        rows.onScrollStateChanged(rows, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        int n = rows.getAdapter().getCount();
        rows.onScroll(rows, 0, n, n);
        rows.onScrollStateChanged(rows, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    /** A finger pulling the view down from its top, as for pull-to-refresh. */
    protected static void pullDown(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 20, 0));
        for (int y = 60; y <= 420; y += 60)
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 100, 420, 0));
    }
}
