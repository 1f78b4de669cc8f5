package com.melmevia.ui.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.melmevia.R;
import com.melmevia.ShopApiTestBase;
import com.melmevia.apputils.FloatNoticeManager;
import com.melmevia.apputils.FloatNoticeMessage;
import com.melmevia.apputils.GoodData;
import com.melmevia.apputils.PromoteList;
import com.melmevia.apputils.ShoppingCart;
import com.melmevia.apputils.ToolbarData;
import com.melmevia.ctrls.ButtonBarLayout;
import com.melmevia.ui.ActivityLuckyBuy;
import com.melmevia.utils.AppUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

public class FragmentLuckyBuyTest extends ShopApiTestBase {

    private static List<Integer> gids(GridView grid, int count) {
        List<Integer> gids = new ArrayList<>();
        for (int i = 0; i < count; i++)
            gids.add(((GoodData) grid.getAdapter().getItem(i)).getGid());
        return gids;
    }

    /** The view the grid shows for the good at this position. */
    private static View item(GridView grid, int position) {
        return grid.getChildAt(position - grid.getFirstVisiblePosition());
    }

    /** What the splash does before it opens the main screen (ActivitySplash, showLuckyBuyActivity). */
    private static ActivityController<ActivityLuckyBuy> startMainScreen() {
        Application app = RuntimeEnvironment.getApplication();
        new PromoteList().initPromoteList(app);
        new ToolbarData().initToolbarData(app);
        AppUtils.markMainActivityInitialized();
        Intent intent = new Intent(app, ActivityLuckyBuy.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("page", 0);
        return Robolectric.buildActivity(ActivityLuckyBuy.class, intent).setup();
    }

    /** Shows a tab as backHomepage does: a new intent with the page and no smooth scroll, read on resume. */
    private static void showTab(ActivityController<ActivityLuckyBuy> controller, int page) {
        controller.pause().newIntent(new Intent().putExtra(ActivityLuckyBuy.PARAM_PAGE, page)
                .putExtra(ActivityLuckyBuy.PARAM_SMOOTH_SCROLL, false)).resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void homeTabShowsBannerAndGoodsPagesSortsAndAddsToCart() throws Exception {
        registerNewUser();
        ActivityController<ActivityLuckyBuy> controller = startMainScreen();
        try {
            ActivityLuckyBuy main = controller.get();
            GridView grid = main.findViewById(R.id.gv_lucky_buying);
            TextView notice = main.findViewById(R.id.float_notice_text);
            runLooperUntil(() -> grid.getAdapter().getCount() >= 10 && main.getCartItems() != null
                    && notice.getText().toString().startsWith("Pay from your balance"));
            assertEquals(Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8, 9, 10), gids(grid, 10));
            // three promotions (and the pager's two copies), three toolbar buttons
            assertEquals(5, ((ViewPager) main.findViewById(R.id.vp_banner_image)).getAdapter().getCount());
            assertEquals(3, ((ButtonBarLayout) main.findViewById(R.id.bbl_toolbar)).getChildCount());

            // the end of the grid asks for the next page
            grid.setSelection(grid.getAdapter().getCount() - 1);
            runLooperUntil(() -> grid.getAdapter().getCount() == 13);
            assertEquals(Arrays.asList(11, 12, 13), gids(grid, 13).subList(10, 13));

            // sort tab 2, bar_sales: most sold first, from page 1 again
            ViewGroup tabs = (ViewGroup) ((ViewGroup) main.findViewById(R.id.psts_good_orders)).getChildAt(0);
            assertEquals(main.getString(R.string.bar_sales), ((TextView) tabs.getChildAt(2)).getText().toString());
            tabs.getChildAt(2).performClick();
            runLooperUntil(() -> ((GoodData) grid.getAdapter().getItem(0)).getGid() == 4 && grid.getChildCount() > 1);
            assertEquals(Arrays.asList(4, 8, 13, 1, 12, 2, 11, 10, 6, 3), gids(grid, 10));
            assertFalse(main.isWaitingAnimVisible());

            // add the T-shirt (gid 8) from the grid: it goes to the cart and the cart tab's badge shows 1
            item(grid, 1).findViewById(R.id.btn_add_to_cart).performClick();
            View cartTab = main.findViewById(R.id.rb_shopping_cart);
            runLooperUntil(() -> "1".equals(ReflectionHelpers.getField(cartTab, "mNotifyTxt")) && !main.isShowAnimation());
            assertEquals(1, main.getCartItems().findData(8).getQuantity());
            ShoppingCart stored = new ShoppingCart();
            assertEquals(0, stored.doLoadCartFromServer());
            assertEquals(1, stored.findData(8).getQuantity());

            // a tap on a good opens its detail
            item(grid, 0).performClick();
            assertEquals("4", shadowOf(main).getNextStartedActivity().getStringExtra("gid"));
        } finally {
            // The banner's auto-switch thread ends with the page; left running it would tick on
            // into later tests.
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void shopTabShownAgainAfterCartKeepsFollowingTheFloatNotice() throws Exception {
        ActivityController<ActivityLuckyBuy> controller = startMainScreen();
        try {
            ActivityLuckyBuy main = controller.get();
            TextView notice = main.findViewById(R.id.float_notice_text);
            runLooperUntil(() -> notice.getText().toString().startsWith("Pay from your balance"));
            ViewPager pages = main.findViewById(R.id.vp_main);
            showTab(controller, 2);
            showTab(controller, 0);
            showTab(controller, 2);
            assertEquals(2, pages.getCurrentItem());
            assertTrue(notice.getParent() != null && !notice.isAttachedToWindow());

            // the next poll brings a new notice; the Shop tab shows it once it is back
            FloatNoticeMessage next = FloatNoticeMessage.parseJson(new JSONObject().put("id", 2).put("content", "Second notice"));
            ReflectionHelpers.callInstanceMethod(FloatNoticeManager.getInstance(), "onNoticeUpdate",
                    ReflectionHelpers.ClassParameter.from(FloatNoticeMessage.class, next));
            showTab(controller, 0);
            assertTrue(notice.isAttachedToWindow());
            assertEquals("Second notice", notice.getText().toString());
        } finally {
            controller.pause().stop().destroy();
        }
    }

    /** A cancelled Timer takes no more tasks. */
    private static boolean cancelled(java.util.Timer timer) {
        try {
            timer.schedule(new java.util.TimerTask() { public void run() {} }, 60000);
            return false;
        } catch (IllegalStateException e) {
            return true;
        }
    }

    @Test
    public void toolbarTimerAndBannerSwitchEndWhenTheShopTabLeavesAndRunAgainWhenItIsBack() {
        ActivityController<ActivityLuckyBuy> controller = startMainScreen();
        try {
            ButtonBarLayout bar = controller.get().findViewById(R.id.bbl_toolbar);
            View banner = controller.get().findViewById(R.id.bl_banner_promote);
            java.util.Timer first = ReflectionHelpers.getField(bar, "mLoadDataTimer");
            showTab(controller, 2);
            assertTrue(cancelled(first));
            assertEquals(null, ReflectionHelpers.getField(banner, "mAutoSwitchThread"));
            showTab(controller, 0);
            assertFalse(cancelled(ReflectionHelpers.getField(bar, "mLoadDataTimer")));
            assertTrue(((Thread) ReflectionHelpers.getField(banner, "mAutoSwitchThread")).isAlive());
        } finally {
            controller.pause().stop().destroy();
        }
    }
}
