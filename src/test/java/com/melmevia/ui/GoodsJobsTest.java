/*
 * Exercises browsing and buying under Robolectric: the category tab, each category's goods list
 * with load-more and pull-to-refresh, search by typed word or hot chip, the goods detail page, and
 * adding to the cart as a guest or as a logged-in user. Each screen is built from the intent that
 * the previous screen started, and runLooperUntil drives the main looper until asynchronous loads
 * show on screen. goods() leaves out the list's load-more footer, so counts are counts of goods.
 * The guest cart is read from the "shoppingCart" preferences, and the user cart is read fresh from
 * the server through serverCart().
 */
package com.melmevia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.melmevia.R;
import com.melmevia.ShopApiTestBase;
import com.melmevia.apputils.GoodData;
import com.melmevia.apputils.ShoppingCart;
import com.melmevia.ctrls.BannerLayout;
import com.melmevia.ctrls.FlowLayout;
import com.melmevia.ctrls.LoadMoreListView;
import com.melmevia.ctrls.ptr.PtrFrameLayout;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Goods counts here exclude the footer row, and the seeded catalogue fixes the gids and prices
 * asserted.
 */
public class GoodsJobsTest extends ShopApiTestBase {

    /** The main screen on the category tab, with the types loaded. */
    private static ActivityLuckyBuy categoryTab() throws InterruptedException {
        // setup() takes the activity through create, start and resume, so the tab views exist
        // before the tap.
        ActivityLuckyBuy main = Robolectric.buildActivity(ActivityLuckyBuy.class).setup().get();
        ((RadioButton) main.findViewById(R.id.rb_category)).performClick();
        ListView types = main.findViewById(R.id.lst_goods_type_btn);
        // The category buttons load asynchronously; the test waits for all four before any row is
        // tapped.
        runLooperUntil(() -> types.getAdapter().getCount() == 4);
        return main;
    }

    @Test
    public void categoryTapListsThatCategorysGoods() throws Exception {
        ActivityLuckyBuy main = categoryTab();
        ListView types = main.findViewById(R.id.lst_goods_type_btn);
        // Position 2 is passed with a null view, so only the list's item-click listener runs.
        types.performItemClick(null, 2, 2);
        Intent open = shadowOf(main).getNextStartedActivity();
        ActivityGoodsByType list = Robolectric.buildActivity(ActivityGoodsByType.class, open).setup().get();
        LoadMoreListView rows = list.findViewById(R.id.lv_goods_by_type);
        // The first page arrives asynchronously, so the test waits for any goods before counting.
        runLooperUntil(() -> goods(rows) > 0);
        assertEquals(3, goods(rows));
        // The first row of this category is gid 8.
        assertEquals(8, ((GoodData) rows.getAdapter().getItem(0)).getGid());

        // Scrolling to the end asks for another page, and with no more goods to load the list
        // shows the toast.
        scrollToEnd(rows);   // all three are there: the list says so and stops
        assertEquals("All products loaded.", ShadowToast.getTextOfLatestToast());
        PtrFrameLayout ptr = list.findViewById(R.id.ptr_goods_by_type);
        // The pull starts a refresh, which must be running right after and then finish on the
        // looper.
        pullDown(ptr);
        assertTrue(ptr.isRefreshing());
        runLooperUntil(() -> !ptr.isRefreshing());
        // Still 3 after the refresh: reloading replaced the list rather than appending to it.
        assertEquals(3, goods(rows));
    }

    @Test
    public void searchByTypedWordOrHotChipListsMatchingGoods() throws Exception {
        ActivityLuckyBuy main = categoryTab();
        main.findViewById(R.id.ll_go_search).performClick();
        ActivitySearch search = Robolectric.buildActivity(ActivitySearch.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        FlowLayout chips = search.findViewById(R.id.lv_hot_search_key);
        // The five hot-search chips load from the server.
        runLooperUntil(() -> chips.getChildCount() == 5);

        EditText box = search.findViewById(R.id.edt_search_goods);
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);   // empty box: nothing
        assertNull(shadowOf(search).getNextStartedActivity());
        search.findViewById(R.id.btn_clear_search).performClick();   // nor from the button
        assertNull(shadowOf(search).getNextStartedActivity());

        // The word is sent through the editor's search action, and the started intent carries it
        // as "keyword".
        box.setText("e");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Intent typed = shadowOf(search).getNextStartedActivity();
        assertEquals("e", typed.getStringExtra("keyword"));
        LoadMoreListView rows = goodsList(typed);
        assertEquals(10, goods(rows));            // first page of the 13 matches
        scrollToEnd(rows);
        // Scrolling loads the second page, and 10 + 3 = 13 matches in all.
        runLooperUntil(() -> goods(rows) == 13);

        // Chip 1 is expected to be the "coffee" chip.
        View coffee = chips.getChildAt(1);
        assertEquals("coffee", ((TextView) coffee.findViewById(R.id.tv_hot_search_key)).getText().toString());
        coffee.performClick();
        LoadMoreListView hits = goodsList(shadowOf(search).getNextStartedActivity());
        // The chip search finds exactly one good, gid 13.
        assertEquals(1, goods(hits));
        assertEquals(13, ((GoodData) hits.getAdapter().getItem(0)).getGid());
    }

    @Test
    public void goodDetailShowsPicturesTagNamePricePageAndCartBadge() throws Exception {
        ActivityGoodDetail detail = detailFromCategoryList(2, 0);   // Cotton T-Shirt, gid 8
        assertEquals("Cotton T-Shirt", ((TextView) detail.findViewById(R.id.tv_good_title)).getText().toString());
        assertEquals("NT$ 450", ((TextView) detail.findViewById(R.id.tv_good_price)).getText().toString());
        ViewGroup pictureDots = detail.findViewById(R.id.ll_banner_indicator);
        // Each picture of gid 8 adds one indicator dot, so two dots mean two pictures.
        assertEquals(2, pictureDots.getChildCount());
        ImageView tag = detail.findViewById(R.id.iv_good_detail_tag);
        // The tag image loads asynchronously, so the test waits for a drawable.
        runLooperUntil(() -> tag.getDrawable() != null);
        WebView page = detail.findViewById(R.id.wv_good_detail);
        // The description page is loaded by URL for this gid.
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("/goods/page?gid=8"));
        // An empty badge string means the cart is empty.
        assertEquals("", badge(detail.findViewById(R.id.btn_good_detail_shopping_cart)));
    }

    /** Guest from the detail page (kept on the device); logged in from the list, then "buy now". */
    @Test
    public void addToCartAsGuestAndLoggedInThenBuyNowOpensTheCartTab() throws Exception {
        // Nobody is logged in, so these adds go to the cart kept on the device.
        ActivityGoodDetail detail = detailFromCategoryList(2, 0);
        View add = detail.findViewById(R.id.btn_good_detail_add_cart);
        add.performClick();
        // Each add is followed by a wait for the badge, because the count updates asynchronously.
        runLooperUntil(() -> "1".equals(badge(detail.findViewById(R.id.btn_good_detail_shopping_cart))));
        add.performClick();
        runLooperUntil(() -> "2".equals(badge(detail.findViewById(R.id.btn_good_detail_shopping_cart))));
        ShoppingCart kept = new ShoppingCart();
        // The guest cart is read back from the same preferences file the app writes, and two adds
        // of gid 8 give quantity 2.
        kept.readFromFile(detail.getSharedPreferences("shoppingCart", 0));
        assertEquals(2, kept.findData(8).getQuantity());

        // Registering here also sends the guest's kept T-shirt to the new account, which the last
        // assertion relies on.
        registerNewUser();
        ActivityController<ActivityLuckyBuy> mainCtl = Robolectric.buildActivity(ActivityLuckyBuy.class).setup();
        ActivityLuckyBuy main = mainCtl.get();
        ((RadioButton) main.findViewById(R.id.rb_category)).performClick();
        ListView types = main.findViewById(R.id.lst_goods_type_btn);
        runLooperUntil(() -> types.getAdapter().getCount() == 4);
        types.performItemClick(null, 3, 3);                  // Snacks & Drinks
        ActivityGoodsByType list = Robolectric.buildActivity(ActivityGoodsByType.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // The main screen is paused and stopped as it would be behind the list, so backToMain can
        // restart it.
        mainCtl.pause().stop();
        LoadMoreListView rows = list.findViewById(R.id.lv_goods_by_type);
        runLooperUntil(() -> goods(rows) == 3);
        // The add button is pressed only once the list's cart object is loaded.
        runLooperUntil(() -> list.mShoppingCart != null);
        rows.getAdapter().getView(1, null, rows).findViewById(R.id.btn_add_to_cart).performClick();   // gid 12
        // After the add, the list screen finishes itself and starts the main screen.
        runLooperUntil(list::isFinishing);
        backToMain(mainCtl, shadowOf(list).getNextStartedActivity());
        // Page index 2 of the main view pager is the cart tab.
        assertEquals(2, main.mMainViewPages.getCurrentItem());
        // The server cart now holds one piece of gid 12.
        assertEquals(1, serverCart().findData(12).getQuantity());

        ActivityGoodDetail buy = Robolectric.buildActivity(ActivityGoodDetail.class,
                new Intent().putExtra("gid", "12")).setup().get();
        // The main screen goes back to stopped before the detail screen is used.
        mainCtl.pause().stop();
        loaded(buy);
        // Moving the main screen to page 0 first proves that "buy now" is what switches it to the
        // cart tab.
        main.switchFragment(0, false);
        buy.findViewById(R.id.btn_good_detail_buy_now).performClick();
        runLooperUntil(buy::isFinishing);
        backToMain(mainCtl, shadowOf(buy).getNextStartedActivity());
        assertEquals(2, main.mMainViewPages.getCurrentItem());
        // Buy now added one more, so gid 12 is at 2.
        assertEquals(2, serverCart().findData(12).getQuantity());
        assertEquals("2", badge(main.findViewById(R.id.rb_shopping_cart)));   // with the guest's T-shirt, sent up at sign-up
    }

    /** add2Cart: a guest's add stays on the device, a user's goes to the server; adding more stops at the stock. */
    @Test
    public void add2CartSplitsGuestFromUserAndCapsTheQuantityAtStock() {
        // A cart with a null second argument and no login keeps its adds on the device.
        ShoppingCart guest = new ShoppingCart();
        GoodData espresso = good(2, 5);
        int stock = espresso.getStock();                   // 5 in the seed
        assertEquals(0, guest.add2Cart(espresso, null));
        // Worked cap: stock 5 plus 4 asks for 9, and the cart keeps 5.
        espresso.setQuantity(stock + 4);
        assertEquals(0, guest.add2Cart(espresso, null));
        assertEquals(stock, guest.findData(5).getQuantity());
        // Adding the same good again changes its quantity and adds no second line.
        assertEquals(1, guest.getGoodList().size());

        registerNewUser();
        assertEquals(0, serverCart().getGoodList().size()); // the new account starts empty: the guest kept its adds
        ShoppingCart user = new ShoppingCart();
        // A quantity of 0 is sent, and the server records 1, so an add with no quantity counts as
        // one piece.
        espresso.setQuantity(0);
        assertEquals(0, user.add2Cart(espresso, null));
        assertEquals(1, serverCart().findData(5).getQuantity());
        espresso.setQuantity(stock + 4);
        // Logged in, the same over-stock add is capped at 5 both in the local object and on the
        // server.
        assertEquals(0, user.add2Cart(espresso, null));
        assertEquals(stock, user.findData(5).getQuantity());
        assertEquals(stock, serverCart().findData(5).getQuantity());
    }

    /**
     * Each call loads a new cart from the server and fails the test unless the load returns 0.
     */
    private static ShoppingCart serverCart() {
        ShoppingCart cart = new ShoppingCart();
        assertEquals(0, cart.doLoadCartFromServer());
        return cart;
    }

    /** The main screen, brought back by a finished screen's backHomepage(): singleTask, so onNewIntent. */
    private static void backToMain(ActivityController<ActivityLuckyBuy> mainCtl, Intent back) throws InterruptedException {
        // The intent the screen started must be aimed at the main screen.
        assertEquals(ActivityLuckyBuy.class.getName(), back.getComponent().getClassName());
        // The main screen gets the new intent, then restart and resume bring it back to the front.
        mainCtl.newIntent(back).restart().resume();
        // Idling runs any work the main screen posted while coming back, before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * category is the type row to tap and row is the goods row whose detail is opened.
     */
    private static ActivityGoodDetail detailFromCategoryList(int category, int row) throws InterruptedException {
        ActivityLuckyBuy main = categoryTab();
        ((ListView) main.findViewById(R.id.lst_goods_type_btn)).performItemClick(null, category, category);
        ActivityGoodsByType list = Robolectric.buildActivity(ActivityGoodsByType.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        LoadMoreListView rows = list.findViewById(R.id.lv_goods_by_type);
        // The wait is for more than row goods, so the requested row exists.
        runLooperUntil(() -> goods(rows) > row);
        // The row's detail area is clicked on a fresh row view from the adapter.
        rows.getAdapter().getView(row, null, rows).findViewById(R.id.ll_good_detail).performClick();
        Intent open = shadowOf(list).getNextStartedActivity();
        ActivityGoodDetail detail = Robolectric.buildActivity(ActivityGoodDetail.class, open).setup().get();
        loaded(detail);
        return detail;
    }

    /**
     * Waits for the page, then stops the banner's auto-switch thread: it ticks with
     * SystemClock.sleep, which Robolectric's clock answers at once, and would flood the main looper.
     */
    private static void loaded(ActivityGoodDetail detail) throws InterruptedException {
        // Both the detail and the cart must be loaded before the page's buttons and badge are
        // used.
        runLooperUntil(() -> detail.mGoodDetail != null && detail.mShoppingCart != null);
        ((BannerLayout) detail.findViewById(R.id.bl_good_detail_images)).stopAutoSwitch();
    }

    /**
     * The intent must open the goods list; the returned list has its first goods loaded.
     */
    private static LoadMoreListView goodsList(Intent open) throws InterruptedException {
        assertEquals(ActivityGoodsByType.class.getName(), open.getComponent().getClassName());
        ActivityGoodsByType list = Robolectric.buildActivity(ActivityGoodsByType.class, open).setup().get();
        LoadMoreListView rows = list.findViewById(R.id.lv_goods_by_type);
        runLooperUntil(() -> goods(rows) > 0);
        return rows;
    }

    private static int goods(ListView rows) {
        // Worked count: a page of 10 goods plus the load-more footer gives an adapter count of 11,
        // and this returns 10.
        return rows.getAdapter().getCount() - rows.getFooterViewsCount();
    }

    /** The number a NumButton / ImageRadioButton draws on itself. */
    private static String badge(View button) {
        try {
            // The badge text is held in the private field mNotifyTxt and is read by reflection.
            java.lang.reflect.Field f = button.getClass().getDeclaredField("mNotifyTxt");
            f.setAccessible(true);
            return (String) f.get(button);
        } catch (ReflectiveOperationException e) {
            // A missing field turns into a test failure rather than a checked exception.
            throw new AssertionError(e);
        }
    }
}
