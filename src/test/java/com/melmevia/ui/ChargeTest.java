/*
 * Drives balance charging and the charge-record list under Robolectric, starting from the main
 * screen's personal tab. Helpers open that tab, take the intent it started, build ActivityCharge
 * or ActivityChargeRecord from it, and poll the main looper until the waiting animation ends or
 * the list reaches an expected row count. Payments through PayPal never succeed here, so tests
 * check the failure page, the request and result codes passed between screens, and that the
 * records do not change. The record tests log in with the base class's DEMO account, which has 11
 * paid charges.
 */
package com.melmevia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.melmevia.R;
import com.melmevia.ShopApiTestBase;
import com.melmevia.apputils.ChargeItem;
import com.melmevia.ctrls.LoadMoreListView;
import com.melmevia.utils.AppUtils;
import com.melmevia.utils.StringTools;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

/** Charging the balance (ActivityCharge, PayPal stand-in: never paid) and the charge records, from the personal tab. */
public class ChargeTest extends ShopApiTestBase {

    /**
     * Polls for up to 200 rounds of about 50 ms, roughly 10 s.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        waitFor(done, 200);
    }

    /**
     * Each round runs the main looper's pending tasks, then sleeps so other threads get real time.
     * It does not fail on timeout; callers assert afterwards. Passing a condition that is always
     * false gives a fixed pause of rounds × 50 ms with the looper kept drained.
     */
    private static void waitFor(BooleanSupplier done, int rounds) throws InterruptedException {
        for (int i = 0; i < rounds && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the activity started last, for a result (Robolectric keeps it in two lists). */
    private static ShadowActivity.IntentForResult started(Activity activity) {
        // Discards the plain started-activity entry so a later getNextStartedActivity call does
        // not return this same start.
        shadowOf(activity).getNextStartedActivity();
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /** The main screen on the personal tab, with the given row or button tapped; returns what it started. */
    private static Intent fromPersonalTab(int id) {
        // A new main screen for each call, so earlier tests' screens do not affect it.
        ActivityLuckyBuy main = Robolectric.buildActivity(ActivityLuckyBuy.class).setup().get();
        main.findViewById(R.id.rb_personal).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(id).performClick();
        // Both lists are consumed, so the returned plain intent is this tap's start and the
        // for-result entry does not linger.
        shadowOf(main).getNextStartedActivityForResult();   // the charge page is started for a result
        return shadowOf(main).getNextStartedActivity();
    }

    private static ActivityController<ActivityCharge> chargeScreen(Intent intent) throws InterruptedException {
        ActivityController<ActivityCharge> controller = Robolectric.buildActivity(ActivityCharge.class, intent).setup();
        ActivityCharge charge = controller.get();
        // The charge screen loads its amounts and payment methods from the server behind the
        // waiting animation; the screen is ready once the animation hides.
        waitFor(() -> !charge.isWaitingAnimVisible());
        return controller;
    }

    /** Taps "charge now" and waits for the payment to end; returns the result page it opened, if any. */
    private static ShadowActivity.IntentForResult chargeNow(ActivityCharge charge) throws InterruptedException {
        charge.findViewById(R.id.btn_charge_now).performClick();
        waitFor(() -> !charge.isWaitingAnimVisible());
        return started(charge);
    }

    @Test
    public void chargeLoadsFromTheServerAndEndsUnpaidOrCancelled() throws Exception {
        registerNewUser();
        Intent intent = fromPersonalTab(R.id.btn_charge);
        assertEquals(ActivityCharge.class.getName(), intent.getComponent().getClassName());
        // The personal tab starts charging with 0 coins requested, which the -1 default would
        // expose if the extra were missing.
        assertEquals(0, intent.getIntExtra("coins", -1));

        // the pay-failed page leads here too
        ActivityPayResult payFailed = Robolectric.buildActivity(ActivityPayResult.class, new Intent()).setup().get();
        payFailed.findViewById(R.id.btn_goto_charge).performClick();
        assertEquals(ActivityCharge.class.getName(), started(payFailed).intent.getComponent().getClassName());

        // The coins extra picks the smallest amount worth at least that many coins. Of the 3
        // amounts, the second (index 1) is NT$3000.
        intent.putExtra("coins", 2500);   // the first amount worth 2500 coins or more: 3000
        ActivityController<ActivityCharge> controller = chargeScreen(intent);
        ActivityCharge charge = controller.get();
        assertEquals(1, ((GridView) charge.findViewById(R.id.gv_payment_method)).getAdapter().getCount());
        assertEquals("PayPal", ((TextView) charge.findViewById(R.id.ll_payment_method_name)).getText().toString());
        GridView amounts = charge.findViewById(R.id.gridv_cash);
        assertEquals(3, amounts.getAdapter().getCount());
        assertEquals("NT$3000", ((TextView) amounts.getChildAt(1).findViewById(R.id.tv_cash_item_body)).getText().toString());
        assertEquals("Amounts are in NT$.", ((TextView) charge.findViewById(R.id.txt_charge_notice)).getText().toString());

        ShadowActivity.IntentForResult result = chargeNow(charge);
        // The result page is started for a result with request code 1100 and carries the chosen
        // amount, the pay system and the server's reply as JSON.
        assertEquals(1100, result.requestCode);
        assertEquals(ActivityChargeResult.class.getName(), result.intent.getComponent().getClassName());
        assertEquals(3000, ((ChargeItem) result.intent.getSerializableExtra("amount")).getPrice());
        assertEquals("PayPal", result.intent.getStringExtra("paysystem"));
        JSONObject detail = new JSONObject(result.intent.getStringExtra("detail")).getJSONObject("result");
        assertEquals(409, detail.getInt("code"));            // PayPal stand-in: never paid
        assertFalse(detail.getString("order_sn").isEmpty()); // the charge order the server created

        // Back while paying cancels: no result page, the charge screen stays
        charge.findViewById(R.id.btn_charge_now).performClick();
        // The animation shows at once on tap, so the back key below arrives while the payment is
        // still in progress.
        assertTrue(charge.isWaitingAnimVisible());
        charge.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // A fixed 20-round pause, about 1 s, lets a cancelled payment finish unwinding before the
        // checks.
        waitFor(() -> false, 20);
        assertFalse(charge.isWaitingAnimVisible());
        assertNull(shadowOf(charge).getNextStartedActivityForResult());
        assertFalse(charge.isFinishing());

        // The last selected payment method is saved as JSON under "pay_methods" by the time the
        // screen is destroyed, stored in lower case as "paypal".
        controller.pause().stop().destroy();
        String saved = charge.getSharedPreferences("charge", 0).getString("pay_methods", "");
        assertEquals("paypal", new JSONObject(saved).getString("last_selected"));
    }

    @Test
    public void unpaidChargeShowsTheFailurePageAndLeadsBackToCharging() throws Exception {
        registerNewUser();
        ActivityCharge charge = chargeScreen(new Intent()).get();
        ShadowActivity.IntentForResult result = chargeNow(charge);

        ActivityChargeResult page = Robolectric.buildActivity(ActivityChargeResult.class, result.intent).setup().get();
        // The success layout's amount view is absent, which shows the failure page was chosen from
        // code 409.
        assertNull(page.findViewById(R.id.tv_charge_amount));   // not the success page
        assertEquals(AppUtils.getErrMsg(409), ((TextView) page.findViewById(R.id.tv_error_detail)).getText().toString());
        page.findViewById(R.id.btn_goto_charge).performClick();
        assertTrue(page.isFinishing());
        // Going back to charging finishes the page with result code 1111.
        assertEquals(1111, shadowOf(page).getResultCode());

        // On result 1111 the charge screen stays open for another try. The balance checked after
        // refreshing the login info is still 0.
        shadowOf(charge).receiveResult(result.intent, 1111, null);
        assertFalse(charge.isFinishing());   // back on the charge screen
        assertTrue(account().updateLoginInfo());
        assertEquals(0, account().getRemainMoney());
    }

    @Test
    public void chargeRecordsListOnlyPaidChargesAndLoadMore() throws Exception {
        registerNewUser();
        ActivityChargeRecord empty = Robolectric.buildActivity(ActivityChargeRecord.class, fromPersonalTab(R.id.ll_uc_charge_records)).setup().get();
        // A new user has no records, so the empty view appears once the first page load returns.
        waitFor(() -> empty.findViewById(R.id.ll_no_charge_record).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, empty.findViewById(R.id.ll_no_charge_record).getVisibility());
        // the empty state's button goes home
        empty.findViewById(R.id.btn_charge_record_buy_now).performClick();
        Intent home = shadowOf(empty).getNextStartedActivity();
        assertEquals(ActivityLuckyBuy.class.getName(), home.getComponent().getClassName());
        // "Buy now" from the empty state restarts the main screen with page 0 and finishes the
        // records screen.
        assertEquals(0, home.getIntExtra("page", -1));
        assertTrue(empty.isFinishing());

        // the demo account's 11 paid charges, newest first: a page of 10, then one more
        assertTrue(account().login(DEMO, DEMO_PASSWORD));
        ActivityChargeRecord records = openRecords();
        LoadMoreListView list = records.findViewById(R.id.lmv_charge_record);
        View row = list.getChildAt(0);
        assertEquals("PayPal", ((TextView) row.findViewById(R.id.tv_charge_method)).getText().toString());
        assertEquals("NT$ 3000", ((TextView) row.findViewById(R.id.tv_charge_count)).getText().toString());
        String time = ((TextView) row.findViewById(R.id.tv_charge_time)).getText().toString();
        // The demo data's newest charge is 200 hours before the server started. The loop accepts
        // the shown time for each minute 0 to 30 before now − 200 h, which covers a server started
        // up to 30 minutes before this line.
        long seeded = System.currentTimeMillis() - 200 * 3_600_000L;   // ago_hours 200, counted from the server's start
        boolean shown = false;
        for (int m = 0; m <= 30 && !shown; m++)
            shown = time.equals(StringTools.timestamp2String(seeded - m * 60_000L, AppUtils.getTimeFormat2()));
        assertTrue(time, shown);
        // a top-up made another way than the app offers: the shop's name for it
        assertEquals("ATM transfer", ((TextView) list.getChildAt(1).findViewById(R.id.tv_charge_method)).getText().toString());
        // All 11 records are already loaded, so another load-more gets nothing new. It shows the
        // "list full" toast with {title} replaced by the records title.
        scrollToEnd(list);
        waitFor(() -> false, 20);
        assertEquals(records.getString(R.string.net_error_load_good_list_full)
                .replace("{title}", records.getString(R.string.charge_record_title)), ShadowToast.getTextOfLatestToast());

        // the title button charges; PayPal never pays, so the records stay as they were
        records.findViewById(R.id.btn_tb_right).performClick();
        ShadowActivity.IntentForResult toCharge = started(records);
        // The title button starts charging with request code 300. The charge fails as always, so
        // reopening the records still shows NT$ 3000 at the top.
        assertEquals(300, toCharge.requestCode);
        ActivityController<ActivityCharge> controller = chargeScreen(toCharge.intent);
        assertEquals(1100, chargeNow(controller.get()).requestCode);
        controller.pause().stop().destroy();
        LoadMoreListView again = openRecords().findViewById(R.id.lmv_charge_record);
        assertEquals("NT$ 3000", ((TextView) again.getChildAt(0).findViewById(R.id.tv_charge_count)).getText().toString());
    }

    @Test
    public void chargeRecordsReloadFromTheFirstPageAfterACharge() throws Exception {
        assertTrue(account().login(DEMO, DEMO_PASSWORD));
        ActivityChargeRecord records = openRecords();   // all 11 in
        records.findViewById(R.id.btn_tb_right).performClick();
        // Result 301 makes the screen drop its rows and load again from the first page, so the
        // count goes from 11 back to the 10 of a single page.
        shadowOf(records).receiveResult(started(records).intent, 301, null);   // the charge page closed on a paid charge
        LoadMoreListView list = records.findViewById(R.id.lmv_charge_record);
        waitFor(() -> rows(list) == 10);
        assertEquals(10, rows(list));
    }

    /** The charge records from the personal tab, once the first page and the second (11 rows) are in. */
    private static ActivityChargeRecord openRecords() throws InterruptedException {
        ActivityChargeRecord records = Robolectric.buildActivity(ActivityChargeRecord.class, fromPersonalTab(R.id.ll_uc_charge_records)).setup().get();
        LoadMoreListView list = records.findViewById(R.id.lmv_charge_record);
        // The first page holds 10 rows. Scrolling to the end triggers load-more, which brings the
        // 11th.
        waitFor(() -> rows(list) == 10);
        assertEquals(10, rows(list));
        scrollToEnd(list);
        waitFor(() -> rows(list) == 11);
        assertEquals(11, rows(list));
        return records;
    }

    /**
     * The adapter count includes the load-more footer. With 11 records and 1 footer the adapter
     * reports 12, and this gives 11.
     */
    private static int rows(ListView list) {
        return list.getAdapter().getCount() - list.getFooterViewsCount();
    }
}
