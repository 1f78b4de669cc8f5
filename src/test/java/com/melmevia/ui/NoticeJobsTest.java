/*
 * Covers the splash screen (server notice, permission results, update prompt), UpdateUtils's
 * update modes, the web view's token header and JavaScript bridge, server actions from a
 * notification, the banner and the float notice, and the return to the splash after a long
 * background. next() pops started intents from the application's shadow, so a screen started by
 * any activity is seen. awaitScreen polls next() while it drives the looper. The server's notice
 * URL and update settings are changed per test and reset after each one.
 */
package com.melmevia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.TextView;

import com.melmevia.R;
import com.melmevia.ShopApiTestBase;
import com.melmevia.apputils.BaseApplication;
import com.melmevia.apputils.PromoteList;
import com.melmevia.apputils.ServerAction;
import com.melmevia.apputils.ToolbarData;
import com.melmevia.apputils.UpdateInfo;
import com.melmevia.stub.ShopServer;
import com.melmevia.utils.AppUtils;
import com.melmevia.utils.UpdateUtils;

import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 2, 3 and 37-40: the splash's update prompt and server notice, web pages, server actions and the restart. */
public class NoticeJobsTest extends ShopApiTestBase {

    /**
     * The application under Robolectric, used for its shadow and its shared preferences.
     */
    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The next screen any activity started, popped. */
    private static Intent next() {
        // Each call takes one intent off the queue, so a second call sees the next start or null.
        return shadowOf(app()).getNextStartedActivity();
    }

    private static String screen(Intent i) {
        // Worked name: a component whose short class name is ".ui.ActivitySplash" gives
        // "ActivitySplash"; an intent with no component, such as a browser view intent, gives its
        // action.
        return i.getComponent() == null ? i.getAction() : i.getComponent().getShortClassName().replace(".ui.", "");
    }

    /** Starts the app at the splash, with both permissions already granted. */
    private static ActivitySplash splash(Intent intent) {
        // With the permissions granted before setup, the splash does not stop at the permission
        // prompt.
        shadowOf(app()).grantPermissions(AppUtils.DYNAMIC_PERMISSION_LIST);
        return Robolectric.buildActivity(ActivitySplash.class, intent).setup().get();
    }

    private static Intent awaitScreen() throws InterruptedException {
        Intent[] started = new Intent[1];
        // The single-element array lets the lambda keep the intent; once it is set, the
        // short-circuit stops further calls to next(), which would drop it.
        runLooperUntil(() -> started[0] != null || (started[0] = next()) != null);
        return started[0];
    }

    @After
    public void resetServerConfig() throws Exception {
        // Clearing both settings after each test keeps the notice and update prompt out of later
        // tests.
        ShopServer.last().setConfig("server_url", "");
        ShopServer.last().setConfig("update", null);
    }

    @Test
    public void splashOpensTheServerNoticeInsteadOfTheMainScreen() throws Exception {
        String notice = ShopServer.last().baseUrl() + "/goods/page?gid=1";
        // With a notice URL set, the splash opens that page rather than the main screen.
        ShopServer.last().setConfig("server_url", notice);
        ActivitySplash splash = splash(null);
        Intent web = awaitScreen();
        assertEquals("ActivityWebView", screen(web));
        assertEquals(notice, web.getStringExtra("url"));
        assertEquals("Announcements", web.getStringExtra("title"));
        assertTrue(splash.isFinishing());
        // Real time passes and then queued main-looper work runs, and still no main screen starts.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(next());   // the main screen does not open
    }

    @Test
    public void splashOpensTheMainScreenOnceWhenOnlyStorageIsDenied() throws Exception {
        // Nothing is granted here, so the splash asks for permissions.
        ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
        // The permission request intent is taken off the queue, so awaitScreen sees only what
        // follows.
        next();   // the permission prompt
        // The request code passed must be the one the splash checks, and the results grant the
        // first permission and deny the second.
        splash.onRequestPermissionsResult(101, AppUtils.DYNAMIC_PERMISSION_LIST,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals("ActivityLuckyBuy", screen(awaitScreen()));
        // A delay and an idle, then an empty queue: the main screen was started just once.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(next());   // not a second time
    }

    @Test
    public void splashUpdatePromptCancelGoesOnToTheMainScreen() throws Exception {
        // Version 27 in mode 1 is a newer version whose update may be cancelled, so the splash
        // shows the prompt.
        ShopServer.last().setConfig("update", new JSONObject().put("version_code", 27).put("version_name", "1.0.27")
                .put("description", "Faster checkout.").put("update_mode", 1));
        splash(null);
        runLooperUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("New version 1.0.27 available", ((TextView) dialog.findViewById(R.id.dialog_common_title)).getText().toString());
        assertNull(next());   // the main screen waits for the answer
        // The negative button declines, and the splash goes on to the main screen.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals("ActivityLuckyBuy", screen(awaitScreen()));
    }

    /** UpdateUtils.progressUpdateInfo's branches: no prompt at or below 26 or in another mode; 1 may be cancelled; 2 may not. */
    @Test
    public void updateModes() throws Exception {
        ActivityMsgDetail host = Robolectric.buildActivity(ActivityMsgDetail.class).setup().get();
        // The counter lives in an array so the anonymous listener can change it.
        int[] finished = new int[1];
        UpdateUtils.UpdateUtilsListener done = new UpdateUtils.UpdateUtilsListener() {
            public void onFinish() { finished[0]++; }
            public void onResult(UpdateInfo info) { }
        };
        // Three cases show no dialog: version 26, and version 27 in modes 0 and 3. Each still
        // calls onFinish, giving 3.
        for (int[] versionMode : new int[][]{{26, 1}, {27, 0}, {27, 3}}) {
            UpdateUtils.progressUpdateInfo(host, update(versionMode[0], versionMode[1]), done);
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
        }
        assertEquals(3, finished[0]);

        UpdateUtils.progressUpdateInfo(host, update(27, 1), done);
        AlertDialog optional = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Cancel", optional.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        // Cancelling the optional prompt calls onFinish once more, giving 4.
        optional.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, finished[0]);

        UpdateUtils.progressUpdateInfo(host, update(28, 2), done);
        AlertDialog forced = ShadowAlertDialog.getLatestAlertDialog();
        // Mode 2 shows a new dialog rather than reusing the old one.
        assertTrue(forced != optional && forced.isShowing());
        assertEquals("Update", forced.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // The forced prompt hides its negative button and cannot be cancelled, and onFinish is not
        // called.
        assertEquals(View.GONE, forced.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        assertFalse(shadowOf(forced).isCancelable());
        assertEquals(4, finished[0]);   // Update alone would go on (to the store, and the app ends)
    }

    private static UpdateInfo update(int version, int mode) throws Exception {
        // The JSON is shaped as a server reply, with code 0 inside "result".
        return UpdateInfo.parse(new JSONObject().put("result", new JSONObject().put("code", 0)
                .put("version_code", version).put("version_name", "1.0." + version).put("update_mode", mode)));
    }

    @Test
    public void webPageSendsTheTokenAndItsBridgeReachesTheApp() throws Exception {
        assertTrue(account().login(DEMO, DEMO_PASSWORD));
        String page = ShopServer.last().baseUrl() + "/goods/page?gid=3";
        ActivityMsgDetail host = Robolectric.buildActivity(ActivityMsgDetail.class).setup().get();
        // A go_app action with a url, a title and enable_js is expected to open the web view
        // screen with those extras.
        host.processServerAction(ServerAction.parse("{\"type\":\"go_app\",\"target\":\"ActivityWebView\","
                + "\"param\":{\"url\":\"" + page + "\",\"title\":\"Smart Watch\",\"enable_js\":\"true\"}}"));
        ActivityWebView web = Robolectric.buildActivity(ActivityWebView.class, next()).setup().get();
        WebView view = web.findViewById(R.id.webvw_bulletin);
        assertEquals("Smart Watch", ((TextView) web.findViewById(R.id.tv_tb_title)).getText().toString());
        assertEquals(page, shadowOf(view).getLastLoadedUrl());
        // The page load carries the logged-in token in the X-Client-Token header.
        assertEquals(account().getOptToken(), shadowOf(view).getLastAdditionalHttpHeaders().get("X-Client-Token"));
        // A link on the same site is loaded inside the view and sends the header again.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, page + "&more=1");   // a link stays inside
        assertEquals(page + "&more=1", shadowOf(view).getLastLoadedUrl());
        assertEquals(account().getOptToken(), shadowOf(view).getLastAdditionalHttpHeaders().get("X-Client-Token"));

        // The page reaches the app through the interface named "bonus", and each call below starts
        // a screen that is checked at once.
        Object bonus = shadowOf(view).getJavascriptInterface("bonus");
        js(bonus, "goGoodDetailPage", 1, 3);
        Intent detail = next();
        assertEquals("ActivityGoodDetail", screen(detail));
        assertEquals("3", detail.getStringExtra("gid"));
        js(bonus, "goGoodTypePage", 3, "Clothing");
        assertEquals("3", next().getStringExtra("typeid"));
        js(bonus, "goSearchResultPage", "tea");
        assertEquals("tea", next().getStringExtra("keyword"));
        js(bonus, "goChargePage");
        assertEquals("ActivityCharge", screen(next()));
        js(bonus, "processAction", "{\"type\":\"go_app\",\"target\":\"ActivitySearch\"}");
        assertEquals("ActivitySearch", screen(next()));
        js(bonus, "processAction", "{\"type\":\"go_store\",\"target\":\"com.example.app\"}");
        // A go_store action becomes a store view intent for the given package.
        assertEquals("market://details?id=com.example.app", next().getDataString());
        js(bonus, "goHomePage", 1);
        Intent home = next();
        assertEquals("ActivityLuckyBuy", screen(home));
        // goHomePage passes its argument on as the main screen's "page" extra.
        assertEquals(1, home.getIntExtra("page", -1));
        // The value set here is expected in the result intent once the page closes.
        js(bonus, "setJSResult", "answer", "yes");
        js(bonus, "Close");
        assertTrue(web.isFinishing());
        // Close finishes the screen with this result code and the stored extra.
        assertEquals(601, shadowOf(web).getResultCode());
        assertEquals("yes", shadowOf(web).getResultIntent().getStringExtra("answer"));
    }

    @Test
    public void aLinkToAnotherSiteOpensInTheBrowserNotWithTheTokenAndBridge() throws Exception {
        assertTrue(account().login(DEMO, DEMO_PASSWORD));
        String page = ShopServer.last().baseUrl() + "/goods/page?gid=3";
        ActivityMsgDetail host = Robolectric.buildActivity(ActivityMsgDetail.class).setup().get();
        // The bridge and the token are enabled here, so the test checks that neither follows a
        // link off the site.
        host.showWebView("Smart Watch", page, true, true);
        WebView view = Robolectric.buildActivity(ActivityWebView.class, next()).setup().get().findViewById(R.id.webvw_bulletin);
        // A link to another site leaves the view on the first page.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "https://other.example/offer");
        assertEquals(page, shadowOf(view).getLastLoadedUrl());
        // That link goes to an outside view intent instead.
        Intent browser = next();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://other.example/offer", browser.getDataString());
    }

    /** Calls a method the page's JavaScript can reach. */
    private static void js(Object bridge, String name, Object... args) throws Exception {
        // Methods are matched by name and the JavascriptInterface annotation alone; the first
        // match is invoked with args as given, so mismatched argument types make invoke throw.
        for (Method m : bridge.getClass().getDeclaredMethods())
            if (m.getName().equals(name) && m.isAnnotationPresent(JavascriptInterface.class)) {
                m.setAccessible(true);
                m.invoke(bridge, args);
                return;
            }
        // A name the page cannot reach fails the test.
        throw new AssertionError("the page cannot call " + name);
    }

    @Test
    public void notificationActionOpensItsScreenThroughTheSplash() throws Exception {
        // The notification's action JSON rides on the launch intent as an extra.
        Intent launch = new Intent(app(), ActivitySplash.class)
                .putExtra(ServerAction.KEY_SERVER_ACTION_NOTIFICATION, "{\"type\":\"go_app\",\"target\":\"ActivitySearch\"}");
        splash(launch);
        Intent main = awaitScreen();
        // The splash opens the main screen first.
        assertEquals("ActivityLuckyBuy", screen(main));
        Robolectric.buildActivity(ActivityLuckyBuy.class, main).setup();
        // The main screen, built from that intent, then runs the action and opens the search.
        assertEquals("ActivitySearch", screen(next()));
    }

    @Test
    public void floatNoticeAndBannerRunTheirActionsLoginFirst() throws Exception {
        // The banner and toolbar data are loaded up front, and the main screen is marked as
        // initialized, to match what the main screen expects after the splash.
        new PromoteList().initPromoteList(app());   // as the splash does before the main screen
        new ToolbarData().initToolbarData(app());
        AppUtils.markMainActivityInitialized();
        ActivityLuckyBuy main = Robolectric.buildActivity(ActivityLuckyBuy.class).setup().get();
        View bar = main.findViewById(R.id.float_notice_bar);
        TextView text = main.findViewById(R.id.float_notice_text);
        ViewPager banner = main.findViewById(R.id.vp_banner_image);
        // The test waits until the float notice is visible and the banner has pages.
        runLooperUntil(() -> bar.getVisibility() == View.VISIBLE && banner.getChildCount() > 0);
        assertEquals("Pay from your balance in one tap: top up in the user centre.", text.getText().toString());
        while (next() != null) ;

        // banner 2 opens the search; the float notice opens the charge page, which asks for login first
        for (int i = 0; i < banner.getChildCount(); i++)
            if (((PromoteList.PromoteData) banner.getChildAt(i).getTag()).getId() == 2) {
                // The banner page is found by its tag's id and not by its position.
                banner.getChildAt(i).performClick();
                break;
            }
        assertEquals("ActivitySearch", screen(next()));
        bar.performClick();
        // The charge page needs a login, so the login screen comes first.
        Intent login = next();
        assertEquals("ActivityLogin", screen(login));
        assertTrue(account().login(DEMO, DEMO_PASSWORD));
        // Logging in and returning the login result lets the main screen carry on to the charge
        // page.
        shadowOf(main).receiveResult(login, 101, null);
        assertEquals("ActivityCharge", screen(next()));

        main.findViewById(R.id.float_notice_close).performClick();
        assertEquals(View.GONE, bar.getVisibility());
        // Closing the notice hides it and stores 1 under "close" in the "float_notice"
        // preferences.
        assertEquals(1, app().getSharedPreferences("float_notice", Context.MODE_PRIVATE).getInt("close", -1));
    }

    @Test
    public void backAfterHalfAnHourRestartsAtTheSplash() throws Exception {
        // The started-screen count is reset, so this screen's stop is seen as the app going to the
        // background.
        ReflectionHelpers.setStaticField(BaseApplication.class, "startedActivityCount", 0);   // other tests' screens never stopped
        ActivityController<ActivityMsgDetail> screen = Robolectric.buildActivity(ActivityMsgDetail.class).setup();
        screen.pause().stop();
        screen.restart().resume();   // back soon: stays
        // A quick return starts nothing.
        assertNull(next());

        screen.pause().stop();
        // Stopping the last screen records when the app went to the background.
        long background = app().getSharedPreferences("app", Context.MODE_PRIVATE).getLong("background", 0);
        assertTrue(background > 0);
        // Worked time: 31 minutes is 1,860,000 ms, so the stored moment moves past the half-hour
        // limit.
        app().getSharedPreferences("app", Context.MODE_PRIVATE).edit().putLong("background", background - 31 * 60 * 1000).commit();
        screen.restart().resume();
        // Coming back after that restarts at the splash.
        assertEquals("ActivitySplash", screen(next()));
    }
}
