package com.melmevia.ui;

import static com.melmevia.ui.CartJobsTest.badge;
import static com.melmevia.ui.CartJobsTest.nextStarted;
import static com.melmevia.ui.CartJobsTest.waitFor;
import static com.melmevia.ui.CheckoutJobsTest.pay;
import static com.melmevia.ui.CartJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.melmevia.R;
import com.melmevia.ShopApiTestBase;
import com.melmevia.apputils.AddressInfo;
import com.melmevia.apputils.Index;
import com.melmevia.apputils.OrderData;
import com.melmevia.utils.AppUtils;
import com.melmevia.utils.network.HttpUtils;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Jobs 16-19: the order list from the personal tab, against the shop API stand-in. */
public class OrderJobsTest extends ShopApiTestBase {

    /** An unpaid order of one good, submitted as checkout does; its order_sn. */
    static String submitOrder(int gid, String addressId) throws Exception {
        HashMap<String, String> order = new HashMap<>();
        order.put("order_json", "[{\"gid\":\"" + gid + "\",\"qty\":\"1\"}]");
        order.put("address_id", addressId);
        JSONObject reply = new JSONObject(HttpUtils.doPost(Index.URL_SUBMIT_ORDER, order, null));
        assertEquals(0, AppUtils.getResultCode(reply.toString()));
        return reply.getJSONObject("info").getString("order_sn");
    }

    /** The personal tab of the main screen, once its badges have come; then the order list its row opens. */
    static ActivityFullBuyRecord orderList(int row, String unpaid) {
        ActivityLuckyBuy main = Robolectric.buildActivity(ActivityLuckyBuy.class).setup().get();
        main.findViewById(R.id.rb_personal).performClick();
        waitFor(() -> unpaid.equals(badge(main.findViewById(R.id.nb_unpay))));
        main.findViewById(row).performClick();
        ActivityController<ActivityFullBuyRecord> list = Robolectric.buildActivity(ActivityFullBuyRecord.class,
                nextStarted(main, ActivityFullBuyRecord.class)).setup();
        listCtl = list;
        return list.get();
    }

    static ActivityController<ActivityFullBuyRecord> listCtl;

    static ListView rows(ActivityFullBuyRecord list) {
        return list.findViewById(R.id.lv_good_orders);
    }

    static int count(ActivityFullBuyRecord list) {
        ListView rows = rows(list);
        return rows.getAdapter() == null ? 0 : rows.getAdapter().getCount() - rows.getFooterViewsCount();
    }

    /** The row of the order, as the list binds it; null when the list does not hold it. */
    static View row(ActivityFullBuyRecord list, String orderSn) {
        ListView rows = rows(list);
        for (int i = 0; i < count(list); i++)
            if (((OrderData) rows.getAdapter().getItem(i)).getOrderSn().equals(orderSn))
                return rows.getAdapter().getView(i, null, rows);
        return null;
    }

    static void tab(ActivityFullBuyRecord list, int position) {
        ((ViewGroup) ((ViewGroup) list.findViewById(R.id.psts_good_record)).getChildAt(0)).getChildAt(position).performClick();
    }

    static void swipeUp(View v) {
        long t = SystemClock.uptimeMillis();
        int x = v.getWidth() / 2, from = v.getHeight() - 10;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, from, 0));
        for (int i = 1; i <= 10; i++)
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, from - i * (from - 10) / 10f, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, 10, 0));
    }

    @Test
    public void orderListShowsEachStatusTabLoadsMoreAndMatchesTheBadges() throws Exception {
        registerNewUser();
        AddressInfo address = new AddressInfo();
        address.setUid(account().getUserId());
        address.setReceiver("Pat Lee");
        address.setTele("0911000111");
        address.setDetailAddr("No. 1, Road 1");
        address.setCityId(10);
        address.setDistId(101);
        assertEquals(0, address.addAddress());
        for (int i = 0; i < 11; i++)
            submitOrder(11, address.getAddressId());

        ActivityFullBuyRecord list = orderList(R.id.ll_records_waiting_pay, "11");
        waitFor(() -> count(list) == 10);   // a page
        for (int i = 0; i < count(list); i++)
            assertEquals(OrderData.ORDER_STATUS_WAITING_PAY, ((OrderData) rows(list).getAdapter().getItem(i)).getOrderStatus());
        for (int i = 0; i < 5 && count(list) < 11; i++) {
            swipeUp(rows(list));
            waitFor(() -> !list.isWaitingAnimVisible());
        }
        waitFor(() -> count(list) == 11);   // and the next page

        tab(list, 2);   // waiting for shipping: none
        waitFor(() -> count(list) == 0 && !list.isWaitingAnimVisible());
        tab(list, 3);
        waitFor(() -> count(list) == 0 && !list.isWaitingAnimVisible());
        tab(list, 0);
        waitFor(() -> count(list) == 10);
    }

    @Test
    public void payAWaitingOrderConfirmReceiptAndDeleteTheFinishedOrder() throws Exception {
        assertTrue(account().login(DEMO, DEMO_PASSWORD));
        String waiting = submitOrder(12, addresses().getListAddress().get(0).getAddressId());
        ActivityFullBuyRecord list = orderList(R.id.ll_records_waiting_pay, "");
        waitFor(() -> row(list, waiting) != null);

        // Pay it: checkout opens on the order as it is (its address can't change), paid by balance.
        row(list, waiting).findViewById(R.id.btn_opt_record).performClick();
        ActivityController<ActivityPayment> payment = Robolectric.buildActivity(ActivityPayment.class,
                nextStarted(list, ActivityPayment.class)).setup();
        payment.get().findViewById(R.id.ll_go_addr_manage).performClick();
        assertNull(org.robolectric.Shadows.shadowOf(payment.get()).peekNextStartedActivity());
        ActivityPayResult result = pay(payment, true);
        assertEquals("120", text(result, R.id.tv_pay_amount));
        listCtl.pause().resume();
        waitFor(() -> row(list, waiting) == null && !list.isWaitingAnimVisible());   // paid: no longer waiting

        // Confirm receipt of the order on its way: it leaves the "waiting for receipt" tab ...
        tab(list, 3);
        waitFor(() -> count(list) > 0 && ((OrderData) rows(list).getAdapter().getItem(0)).getOrderStatus() == 5);
        String shipped = ((OrderData) rows(list).getAdapter().getItem(0)).getOrderSn();
        row(list, shipped).findViewById(R.id.btn_opt_record).performClick();
        waitFor(() -> row(list, shipped) == null);

        // ... and, finished, can be deleted from the list of all orders.
        tab(list, 0);
        waitFor(() -> row(list, shipped) != null);
        // Confirmed there, the older order on its way stays in that list, finished.
        String older = ((OrderData) rows(list).getAdapter().getItem(count(list) - 1)).getOrderSn();
        assertEquals(5, ((OrderData) rows(list).getAdapter().getItem(count(list) - 1)).getOrderStatus());
        row(list, older).findViewById(R.id.btn_opt_record).performClick();
        waitFor(() -> row(list, older) == null || rowText(row(list, older), R.id.tv_order_status).equals(list.getString(R.string.buyall_order_status_finished)));
        assertNotNull(row(list, older));
        View finished = row(list, shipped);
        assertEquals(list.getString(R.string.buyall_order_status_finished), rowText(finished, R.id.tv_order_status));
        finished.findViewById(R.id.btn_opt_record).performClick();
        waitFor(() -> row(list, shipped) == null);
        listCtl.pause().resume();
        waitFor(() -> count(list) > 0 && !list.isWaitingAnimVisible());
        assertNull(row(list, shipped));
    }

    static String rowText(View v, int id) {
        return ((android.widget.TextView) v.findViewById(id)).getText().toString();
    }
}
