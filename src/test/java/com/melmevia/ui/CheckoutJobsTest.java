/*
 * Drives the checkout path end to end under Robolectric: goods are ticked on the main screen's
 * cart tab, the payment screen is built from the intent that the pay button started, and paying
 * builds the result screen from the intent that the payment screen started. checkout must run
 * before pay, because pay works on the controller that checkout returns. The tests share state
 * with the server through the account from ShopApiTestBase and the server cart, filled with
 * CartJobsTest's helpers. Each test sets up its own user or login and its own cart lines.
 */
package com.melmevia.ui;

import static com.melmevia.ui.CartJobsTest.addToServerCart;
import static com.melmevia.ui.CartJobsTest.nextStarted;
import static com.melmevia.ui.CartJobsTest.openCart;
import static com.melmevia.ui.CartJobsTest.returnFrom;
import static com.melmevia.ui.CartJobsTest.serverCart;
import static com.melmevia.ui.CartJobsTest.text;
import static com.melmevia.ui.CartJobsTest.tick;
import static com.melmevia.ui.CartJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.melmevia.R;
import com.melmevia.ShopApiTestBase;
import com.melmevia.apputils.AddressInfo;
import com.melmevia.utils.AppUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Jobs 13-15: from the cart's pay button through checkout to the pay result, against the shop API stand-in. */
public class CheckoutJobsTest extends ShopApiTestBase {

    /** Ticks the goods on the cart tab and pays: the checkout screen that opens. */
    static ActivityController<ActivityPayment> checkout(ActivityLuckyBuy main, int... gids) {
        // Each gid is ticked on the cart tab first, so only those lines go into the order the pay
        // button builds.
        for (int gid : gids)
            tick(main, gid);
        main.findViewById(R.id.bt_cart_pay).performClick();
        Intent intent = nextStarted(main, ActivityPayment.class);
        // Writing the intent out and reading it back forces every extra through real marshalling,
        // so an extra that cannot be parcelled fails here and not later on a device.
        android.os.Parcel parcel = android.os.Parcel.obtain();   // the order crosses to the new screen as a device would send it
        intent.writeToParcel(parcel, 0);
        // The parcel must be rewound before reading; otherwise createFromParcel would start
        // reading at the end of what was just written.
        parcel.setDataPosition(0);
        return Robolectric.buildActivity(ActivityPayment.class, Intent.CREATOR.createFromParcel(parcel)).setup();
    }

    /** Pays on the checkout screen, by balance unless PayPal is wanted: the result page that opens. */
    static ActivityPayResult pay(ActivityController<ActivityPayment> payment, boolean byBalance) {
        // Without this tap, the payment method already selected on the screen is used, which is
        // how the false case reaches the other method.
        if (byBalance)
            payment.get().findViewById(R.id.ll_pay_balance).performClick();
        payment.get().findViewById(R.id.btn_real_pay).performClick();
        // The result screen is built from the intent that nextStarted returns for
        // ActivityPayResult, so the assertions read what the payment screen actually passed on.
        return Robolectric.buildActivity(ActivityPayResult.class, nextStarted(payment.get(), ActivityPayResult.class)).setup().get();
    }

    @Test
    public void checkoutShowsTheChosenGoodsAndTotalAndTakesANewOrAChosenAddress() {
        // A brand-new user has no saved address, so the address area starts in its "add" state and
        // its first tap opens the editor and not the list.
        registerNewUser();
        // Three lines go into the server cart, and openCart is passed 3 to match. Only gids 12 and
        // 8 are then ticked, so the third line stays out of the order.
        addToServerCart(4, 12, 3);
        addToServerCart(3, 8, 1);
        addToServerCart(4, 11, 1);
        ActivityLuckyBuy main = openCart(3);
        ActivityController<ActivityPayment> payment = checkout(main, 12, 8);
        // Two ticked goods give two order rows.
        assertEquals(2, ((ListView) payment.get().findViewById(R.id.lv_order_goods)).getAdapter().getCount());
        // Worked total: gid 8 costs 450 (shown on its detail page), so the three pieces of gid 12
        // account for the remaining 360, and 450 + 360 = 810.
        assertEquals(AppUtils.getPlatformInfo().getCurrencyDisp() + " 810", text(payment.get(), R.id.tv_total_pay));
        assertFalse(payment.get().findViewById(R.id.tv_order_receiver).isShown());   // "add an address"

        // No address yet: the editor opens, and the new address comes back.
        payment.get().findViewById(R.id.ll_go_addr_manage).performClick();
        // The lambda fills in and saves the address editor. The assertions after it read the
        // receiver that the payment screen shows once the editor's result is back.
        returnFrom(payment, ActivityAddrEdit.class, edit -> {
            pick(edit, R.id.spnbtn_addr_city, 1);
            pick(edit, R.id.spnbtn_addr_district, 2);
            ((EditText) edit.findViewById(R.id.edit_receiver)).setText("Pat Lee");
            ((EditText) edit.findViewById(R.id.edit_tele)).setText("0911222333");
            ((EditText) edit.findViewById(R.id.edit_detail_addr)).setText("No. 5, Lane 3");
            // The toolbar's right button saves the new address.
            edit.findViewById(R.id.btn_tb_right).performClick();
        });
        // The receiver row appears only once an address has come back.
        assertTrue(payment.get().findViewById(R.id.tv_order_receiver).isShown());
        assertEquals("Pat Lee", text(payment.get(), R.id.tv_order_receiver));

        // With addresses: the address list opens to choose from, and the chosen one comes back.
        AddressInfo other = new AddressInfo();
        // The second address is written straight through AddressInfo for the same user, so the
        // next tap finds two addresses and opens the list in place of the editor.
        other.setUid(account().getUserId());
        other.setReceiver("Sam Wu");
        other.setTele("0922000111");
        other.setDetailAddr("No. 9, Road 2");
        other.setCityId(10);
        other.setDistId(101);
        // addAddress must return 0 for the test to go on.
        assertEquals(0, other.addAddress());
        payment.get().findViewById(R.id.ll_go_addr_manage).performClick();
        returnFrom(payment, ActivityAddrManage.class, manage -> {
            // The list is opened in select mode, so a row tap returns that address and does not
            // edit it.
            assertTrue(manage.getIntent().getBooleanExtra("selectmode", false));
            ListView rows = manage.findViewById(R.id.listview_addr);
            // Two rows are awaited: the address saved through the editor and the one added
            // directly.
            waitFor(() -> rows.getAdapter().getCount() == 2);
            // Row 1 is expected to be the address added directly, and the next assertion checks
            // that its receiver is the one shown.
            rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, 1);
        });
        assertEquals("Sam Wu", text(payment.get(), R.id.tv_order_receiver));
    }

    @Test
    public void balancePaysTheOrderShowsTheReceiptAndTheGoodsLeaveTheCart() {
        // The DEMO account already has a default address, so checkout fills the receiver without a
        // detour to the editor.
        assertTrue(account().login(DEMO, DEMO_PASSWORD));
        // Two pieces of gid 8 at 450 each give the 900 that the receipt shows.
        addToServerCart(3, 8, 2);
        addToServerCart(4, 12, 1);
        ActivityLuckyBuy main = openCart(2);
        // Only gid 8 is ticked, so gid 12 must still be in the cart after payment.
        ActivityController<ActivityPayment> payment = checkout(main, 8);
        assertTrue(payment.get().findViewById(R.id.tv_order_receiver).isShown());   // the default address
        ActivityPayResult result = pay(payment, true);
        assertEquals("900", text(result, R.id.tv_pay_amount));
        assertEquals(result.getString(R.string.pay_balance_pay), text(result, R.id.tv_pay_way));
        assertFalse(text(result, R.id.tv_pay_time).isEmpty());
        // The trade number shown on the receipt must parse as a positive integer order id.
        int orderId = Integer.parseInt(text(result, R.id.tv_pay_trade_number));
        assertTrue(orderId > 0);

        // CartJobsTest's controller is paused and resumed so the cart tab reloads from the server.
        CartJobsTest.ctl.pause().resume();   // back on the cart tab
        // One line left: gid 8 was paid for and removed, and gid 12 stays.
        waitFor(() -> main.getCartItems().getGoodList().size() == 1);
        assertNull(main.getCartItems().findData(8));
        // The server cart agrees with the screen.
        assertEquals(1, serverCart().getGoodList().size());
        // Removes what is left in the server cart, so the DEMO account's cart is empty for later
        // tests.
        new com.melmevia.apputils.ShoppingCart().removeCartItem(serverCart().getGoodList(), null);
    }

    @Test
    public void shortBalanceAndPayPalEndOnTheFailurePageWithAWayToCharge() {
        assertTrue(account().login(DEMO, DEMO_PASSWORD));
        addToServerCart(2, 5, 1);   // 26970, more than the balance
        addToServerCart(3, 8, 1);
        ActivityLuckyBuy main = openCart(2);
        // Only gid 5 is ordered, and paying by balance ends on the failure page with the balance
        // message.
        ActivityPayResult result = pay(checkout(main, 5), true);
        assertEquals("Insufficient balance.", text(result, R.id.tv_error_detail));
        result.findViewById(R.id.btn_goto_charge).performClick();
        // The charge button on the failure page must open the charge screen.
        nextStarted(result, ActivityCharge.class);

        ActivityLuckyBuy again = openCart(1);
        // Here byBalance is false, so the payment method that was already selected is kept.
        result = pay(checkout(again, 8), false);   // PayPal, the first method, never pays
        assertEquals(AppUtils.getErrMsg(com.melmevia.apputils.Index.OPT_ERROR_PAYMENT_FAILED_TO_START_PAYPAL_SERVICE),
                text(result, R.id.tv_error_detail));
        // Backing out of a failed new order goes to the order list and not back to checkout.
        result.onBackPressed();   // a new order that failed: the order list shows it
        nextStarted(result, ActivityFullBuyRecord.class);
    }

    /** Taps the spinner and, once its list holds the entry, the entry. */
    static void pick(Activity a, int spinner, int index) {
        // Tapping the spinner opens its list in a popup window, which is then found through the
        // application's shadow.
        a.findViewById(spinner).performClick();
        ListView list = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.lv_spinner);
        // Entries may arrive after the popup opens, so the test waits until the index exists
        // before using it.
        waitFor(() -> list.getAdapter().getCount() > index);
        // A fresh row view from the adapter is clicked. This relies on the row carrying its own
        // click listener and not on the ListView's item click.
        list.getAdapter().getView(index, null, list).performClick();
    }
}
