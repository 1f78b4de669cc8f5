/*
 * Drives the main screen's cart tab under Robolectric against a shop API, checking what it shows
 * and what reaches the server. Helpers build the activity, wait for the cart to load, find goods'
 * row views, tick them and read the server's cart through a fresh ShoppingCart. The last
 * controller built is kept in a shared static field so that returnFrom can hand a child screen's
 * result back to it. Each test registers a user or prepares a device cart itself before opening
 * the screen, because openCart waits for an exact number of entries.
 */
package com.melmevia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.melmevia.R;
import com.melmevia.ShopApiTestBase;
import com.melmevia.apputils.GoodData;
import com.melmevia.apputils.OrderData;
import com.melmevia.apputils.ShoppingCart;
import com.melmevia.ctrls.NumberPicker;
import com.melmevia.utils.AppUtils;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 9-13: the cart tab of the main screen against the shop API stand-in. */
public class CartJobsTest extends ShopApiTestBase {

    /**
     * Polls until cond holds, for at most 150 rounds. Each round advances the paused main looper
     * by 100 ms of simulated time and then sleeps 40 ms of real time, so work off the main thread
     * can finish and post back. That allows about 6 s of real time and 15 s of looper time. The
     * last check fails the test with "timed out" if the condition still does not hold.
     */
    static void waitFor(BooleanSupplier cond) {
        for (int i = 0; i < 150 && !cond.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(40);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out", cond.getAsBoolean());
    }

    /**
     * The controller from the latest openCart call, overwritten on each call; returnFrom needs it
     * to pause, resume and deliver results to the screen the test is driving.
     */
    static ActivityController<ActivityLuckyBuy> ctl;

    /** The main screen on its cart tab, once the cart has loaded with n entries. */
    static ActivityLuckyBuy openCart(int n) {
        // setup() takes the activity through create, start and resume before the cart tab is
        // tapped.
        ctl = Robolectric.buildActivity(ActivityLuckyBuy.class).setup();
        ActivityLuckyBuy main = ctl.get();
        main.findViewById(R.id.rb_shopping_cart).performClick();
        // The cart loads asynchronously. The count must match n exactly, so a stale or merged cart
        // with a different size times out.
        waitFor(() -> main.getCartItems() != null && main.getCartItems().getGoodList().size() == n);
        // The entry list can fill before the rows are built. This also waits for the last good to
        // get its row view. For n == 0 it returns at once, which also avoids get(-1).
        waitFor(() -> n == 0 || row(main, main.getCartItems().getGoodList().get(n - 1).getGid()) != null);
        return main;
    }

    /**
     * The row view is stored as the good's data object. A gid that is not in the cart gives null.
     */
    static View row(ActivityLuckyBuy main, int gid) {
        GoodData g = main.getCartItems().findData(gid);
        return g == null ? null : (View) g.getData();
    }

    /**
     * Assumes the row exists, because row() returns null for an unknown gid and this call would
     * then throw.
     */
    static void tick(ActivityLuckyBuy main, int gid) {
        row(main, gid).findViewById(R.id.ll_item_check).performClick();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Peeks first so waiting does not consume the intent, then takes it off the queue, so a later
     * call sees the next start and not this one.
     */
    static Intent nextStarted(Activity from, Class<?> what) {
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(what.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * A new ShoppingCart loaded directly from the server, independent of the screen. 0 is the only
     * result accepted as a successful load.
     */
    static ShoppingCart serverCart() {
        ShoppingCart cart = new ShoppingCart();
        assertEquals(0, cart.doLoadCartFromServer());
        return cart;
    }

    /**
     * Takes the good from the base class, sets its quantity and adds it through a throwaway cart
     * with a null second argument.
     */
    static void addToServerCart(int category, int gid, int qty) {
        GoodData g = good(category, gid);
        g.setQuantity(qty);
        assertEquals(0, new ShoppingCart().add2Cart(g, null));
    }

    /** A guest's cart, kept on the device. */
    static void guestCart(int category, int... gids) {
        // The goods go in with whatever quantity good() gives them. The cart is then written to
        // the "shoppingCart" preferences, which the main screen reads while no user is logged in.
        ShoppingCart local = new ShoppingCart();
        for (int gid : gids)
            assertEquals(0, local.add2Cart(good(category, gid), null));
        local.save2File(RuntimeEnvironment.getApplication().getSharedPreferences("shoppingCart", Context.MODE_PRIVATE));
    }

    /**
     * Reads the badge text from the tab button's private mNotifyTxt field by reflection, because
     * the shown code has no accessor for it.
     */
    static String badge(View v) {
        return ReflectionHelpers.getField(v, "mNotifyTxt");
    }

    @Test
    public void cartTabShowsServerOrGuestCartWithBadgeAndRefreshAndBuyNow() {
        // The device cart holds good 8, so the guest's cart tab should open with one entry and a
        // badge of "1".
        guestCart(3, 8);
        ActivityLuckyBuy guest = openCart(1);
        assertEquals("1", badge(guest.findViewById(R.id.rb_shopping_cart)));
        assertTrue(guest.findViewById(R.id.rl_cart_has_items).isShown());

        // Logged in (the guest's cart goes with the login), the server's cart shows; a pull reloads it.
        registerNewUser();
        // Server cart: good 8, carried over at login, plus good 12, which gives the 2 entries
        // openCart waits for.
        addToServerCart(4, 12, 2);
        ActivityLuckyBuy main = openCart(2);
        assertEquals("2", badge(main.findViewById(R.id.rb_shopping_cart)));
        // Added behind the screen's back, so only the pull-to-refresh below can bring the count to
        // 3.
        addToServerCart(4, 11, 1);
        View ptr = main.findViewById(R.id.ptr_shopping_cart);
        pullDown(ptr);
        waitFor(() -> main.getCartItems().getGoodList().size() == 3);
        assertEquals("3", badge(main.findViewById(R.id.rb_shopping_cart)));

        // Emptied, the cart offers "buy now", which goes back to the home tab.
        new ShoppingCart().removeCartItem(serverCart().getGoodList(), null);
        ActivityLuckyBuy empty = openCart(0);
        assertTrue(empty.findViewById(R.id.ll_cart_no_item).isShown());
        empty.findViewById(R.id.bt_buy_now).performClick();
        // "Buy now" switches the main screen to the lucky-buying tab; it does not start a new
        // activity.
        assertTrue(((android.widget.RadioButton) empty.findViewById(R.id.rb_lucky_buying)).isChecked());
    }

    @Test
    public void selectingItemsSumsPriceTimesQuantityAndCountsThemOnThePayButton() {
        registerNewUser();
        // The totals below follow from these prices: 120 × 3 = 360, 450 × 2 = 900, 180 × 1 = 180.
        addToServerCart(4, 12, 3);   // 120 x 3
        addToServerCart(3, 8, 2);    // 450 x 2
        addToServerCart(4, 11, 1);   // 180
        ActivityLuckyBuy main = openCart(3);
        String pay = main.getString(R.string.cart_item_pay), cur = AppUtils.getPlatformInfo().getCurrencyDisp();
        // Nothing is ticked yet, so the total is the currency label followed by 0.
        assertEquals(cur + " 0", text(main, R.id.tv_total_pay));

        tick(main, 12);
        tick(main, 8);
        // Goods 12 and 8 are ticked: 360 + 900 = 1260. The pay button counts the 2 ticked goods.
        assertEquals(cur + " 1260", text(main, R.id.tv_total_pay));
        assertEquals(pay + "(2)", text(main, R.id.bt_cart_pay));
        assertFalse(((CheckBox) main.findViewById(R.id.chk_all_cart_item)).isChecked());

        // Select-all while only some goods are ticked ticks them all: 1260 + 180 = 1440.
        main.findViewById(R.id.ll_chk_all).performClick();
        assertEquals(cur + " 1440", text(main, R.id.tv_total_pay));
        assertEquals(pay + "(3)", text(main, R.id.bt_cart_pay));
        tick(main, 12);
        // Unticking good 12 removes its 360: 1440 − 360 = 1080. The select-all box is now clear
        // again.
        assertEquals(cur + " 1080", text(main, R.id.tv_total_pay));
        main.findViewById(R.id.ll_chk_all).performClick();
        // The first click ticks all goods and the second clears them all, so the total goes back
        // to 0 and the button drops its count.
        main.findViewById(R.id.ll_chk_all).performClick();
        assertEquals(cur + " 0", text(main, R.id.tv_total_pay));
        assertEquals(pay, text(main, R.id.bt_cart_pay));
    }

    @Test
    public void quantityStepsAndTypedDigitsStayWithinOneToStockAndReachTheServer() {
        registerNewUser();
        addToServerCart(2, 5, 4);    // stock 5
        ActivityLuckyBuy main = openCart(1);
        NumberPicker np = row(main, 5).findViewById(R.id.np_cart_count);
        tick(main, 5);
        View plus = np.getChildAt(1), minus = np.getChildAt(0);
        // Starts at quantity 4 with stock 5. The first plus gives 5 and the second is capped at
        // the stock, so the picker stays at 5.
        plus.performClick();
        plus.performClick();
        assertEquals(5, np.getCurrent());
        assertEquals(5, main.getCartItems().findData(5).getQuantity());
        assertEquals(AppUtils.getPlatformInfo().getCurrencyDisp() + " " + 5 * 26970, text(main, R.id.tv_total_pay));
        // The picker, the screen's cart entry and the total change at once, but the server's
        // quantity only follows later.
        waitFor(() -> serverCart().findData(5).getQuantity() == 5);

        // Typed values are clamped when the field loses focus: 0 becomes 1, and 9 becomes 5, the
        // stock.
        type(np, "0");
        assertEquals(1, np.getCurrent());
        type(np, "9");
        assertEquals(5, np.getCurrent());
        type(np, "3");
        // Typed 3, then minus, gives 2 on the screen while the server still holds 5. The server
        // update waits for a delay, so the next assertion must run before that delay passes.
        minus.performClick();
        assertEquals(2, main.getCartItems().findData(5).getQuantity());
        assertEquals(5, serverCart().findData(5).getQuantity());   // not before the delay
        waitFor(() -> serverCart().findData(5).getQuantity() == 2);

        // a number typed while the field keeps its focus, then plus: it steps from the typed number
        np.getNumberEdit().requestFocus();
        // The text changes while the field still has focus, so the picker has not yet committed
        // it. Plus must read 3 from the field and step to 4, not step from the earlier 2.
        np.getNumberEdit().setText("3");
        plus.performClick();
        assertEquals(4, np.getCurrent());
        assertEquals("4", np.getNumberEdit().getText().toString());
        waitFor(() -> serverCart().findData(5).getQuantity() == 4);
    }

    /**
     * Focus in, text, focus out: the focus loss is what makes the picker apply and clamp the typed
     * value.
     */
    static void type(NumberPicker np, String digits) {
        EditText edit = np.getNumberEdit();
        edit.requestFocus();
        edit.setText(digits);
        edit.clearFocus();
    }

    /** Edit, tick the good, delete: the confirm dialog. */
    static AlertDialog deleteInEditMode(ActivityLuckyBuy main, int gid) {
        // Switches to edit mode; the delete button must be visible before the tick. It returns the
        // confirm dialog that Robolectric recorded last.
        main.findViewById(R.id.tv_edit_cart).performClick();
        assertTrue(main.findViewById(R.id.bt_cart_delete).isShown());
        tick(main, gid);
        main.findViewById(R.id.bt_cart_delete).performClick();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void editModeDeletesTheSelectedItemsAfterTheConfirmDialog() {
        // A guest's cart with goods 12 and 11, kept only on the device, so deleting must rewrite
        // the stored preferences.
        guestCart(4, 12, 11);   // a guest's, on the device
        ActivityLuckyBuy guest = openCart(2);
        deleteInEditMode(guest, 12).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> guest.getCartItems().getGoodList().size() == 1);
        ShoppingCart stored = new ShoppingCart();
        // Reads the saved cart back from the same preferences to check that the deletion was
        // persisted, not just removed from the screen.
        stored.readFromFile(RuntimeEnvironment.getApplication().getSharedPreferences("shoppingCart", Context.MODE_PRIVATE));
        assertEquals(1, stored.getGoodList().size());
        assertEquals(11, stored.getGoodList().get(0).getGid());
        // Good 11's row still opens its detail page after 12 is gone. The gid travels as a string
        // extra.
        row(guest, 11).findViewById(R.id.tv_cart_title).performClick();   // the row after the deleted one
        assertEquals("11", nextStarted(guest, ActivityGoodDetail.class).getStringExtra("gid"));

        registerNewUser();   // a user's (the guest's went with the login), on the server
        addToServerCart(4, 12, 1);
        // Good 11 came over from the device cart at login and 12 was added, so the cart holds 2
        // entries.
        ActivityLuckyBuy main = openCart(2);
        deleteInEditMode(main, 12).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(2, serverCart().getGoodList().size());   // Cancel keeps it
        // After Cancel the screen stays in edit mode with good 12 still ticked, so tapping delete
        // again opens a new dialog without ticking again.
        main.findViewById(R.id.bt_cart_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> main.getCartItems().getGoodList().size() == 1);
        assertEquals(11, serverCart().getGoodList().get(0).getGid());
        assertEquals("1", badge(main.findViewById(R.id.rb_shopping_cart)));
        // A confirmed delete leaves edit mode, which brings back the pay button.
        assertTrue(main.findViewById(R.id.bt_cart_pay).isShown());   // edit mode ended
    }

    /** Starts what `from` started, runs it through `steps`, and hands its result back to `from`. */
    static <T extends Activity> void returnFrom(ActivityController<? extends Activity> from, Class<T> what, java.util.function.Consumer<T> steps) {
        // Consumes the start request from the parent, then builds and resumes the child activity
        // with that very intent.
        Intent intent = nextStarted(from.get(), what);
        ActivityController<T> child = Robolectric.buildActivity(what, intent).setup();
        steps.accept(child.get());
        // Waits until the child calls finish; its result code and data are read from the child's
        // shadow afterwards.
        waitFor(child.get()::isFinishing);
        // The result is delivered between pause and resume, in the order Android calls
        // onActivityResult on a returning screen.
        from.pause();
        shadowOf(from.get()).receiveResult(intent, shadowOf(child.get()).getResultCode(), shadowOf(child.get()).getResultIntent());
        from.resume();
    }

    @Test
    public void payWithNothingSelectedToastsAndAGuestLogsInFirstThenGoesToCheckout() {
        // Registers to create the account and then logs out, so the cart is a guest's, but the
        // login screen later has valid credentials.
        String email = registerNewUser();
        account().logout(RuntimeEnvironment.getApplication());
        guestCart(3, 8);
        ActivityLuckyBuy main = openCart(1);
        // Pay with nothing ticked shows a toast and starts nothing, so the next nextStarted below
        // sees the login screen.
        main.findViewById(R.id.bt_cart_pay).performClick();
        assertEquals(main.getString(R.string.cart_no_goods_selected_tip), ShadowToast.getTextOfLatestToast());

        tick(main, 8);
        main.findViewById(R.id.bt_cart_pay).performClick();
        // Pay as a guest opens the login screen. Logging in there and returning makes the cart
        // continue straight to the payment screen.
        returnFrom(ctl, ActivityLogin.class, login -> {
            ((EditText) login.findViewById(R.id.edt_user_name)).setText(email);
            ((EditText) login.findViewById(R.id.edt_user_password)).setText("secret12");
            login.findViewById(R.id.btn_login).performClick();
        });
        Intent pay = nextStarted(main, ActivityPayment.class);
        OrderData order = (OrderData) pay.getSerializableExtra("order");
        // The order sent to payment holds only the ticked good 8.
        assertEquals(8, order.getBuyGoodList().getGoodList().get(0).getGid());
        assertEquals(1, order.getBuyGoodList().getGoodList().size());
    }

    @Test
    public void payStillWorksAfterLeavingTheCartWhileAPaymentWasBeingPrepared() {
        registerNewUser();
        addToServerCart(3, 8, 1);
        ActivityLuckyBuy main = openCart(1);
        tick(main, 8);
        main.findViewById(R.id.bt_cart_pay).performClick();
        // Switching tabs before the payment screen is ready must not leave the waiting animation
        // up or block a later pay.
        main.findViewById(R.id.rb_lucky_buying).performClick();   // left before the payment is ready
        main.findViewById(R.id.rb_shopping_cart).performClick();
        assertFalse(main.isWaitingAnimVisible());
        main.findViewById(R.id.bt_cart_pay).performClick();
        // The second pay still starts the payment screen.
        nextStarted(main, ActivityPayment.class);
    }
}
