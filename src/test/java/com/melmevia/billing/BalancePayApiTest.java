/*
 * Runs the balance payment end to end. An order is built from one good and the account's first
 * address. It is submitted with PayBase.requestOrder, which must leave it waiting for payment, and
 * then paid with BalancePay.thDoPay. After each payment the account is reloaded from the server to
 * see whether the balance moved. A cheap order must be paid in full, and one dearer than the
 * balance must be refused without charging anything.
 */
package com.melmevia.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melmevia.ShopApiTestBase;
import com.melmevia.apputils.GoodData;
import com.melmevia.apputils.GoodList;
import com.melmevia.apputils.OrderData;

import org.json.JSONObject;
import org.junit.Test;

/** The checkout's balance payment (ActivityPayment): the order is submitted, then paid, as DoPayTask does. */
public class BalancePayApiTest extends ShopApiTestBase {

    /**
     * The quantity is set on the passed good itself before it is wrapped. The address is the first
     * one addresses() lists, so the logged-in account needs at least one stored address.
     */
    private static OrderData order(GoodData good, int qty) {
        good.setQuantity(qty);
        GoodList goods = new GoodList();
        goods.getGoodList().add(good);
        OrderData order = new OrderData();
        order.setBuyGoodList(goods);
        order.setAddressInfo(addresses().getListAddress().get(0));
        return order;
    }

    /**
     * requestOrder must return the order number as the string form of the id it stores on the
     * order. The pay reply's "result" object echoes that number and carries the code, which is 0
     * on success.
     */
    private static int pay(PayBase pay, OrderData order) throws Exception {
        String orderSn = pay.requestOrder(order);
        assertEquals(String.valueOf(order.getOrderId()), orderSn);
        assertEquals(OrderData.ORDER_STATUS_WAITING_PAY, order.getOrderStatus());
        JSONObject result = new JSONObject(((BalancePay) pay).thDoPay(orderSn, order)).getJSONObject("result");
        assertEquals(orderSn, result.getString("order_sn"));
        return result.getInt("code");
    }

    @Test
    public void balancePaysAnOrderOnlyWhenItSuffices() throws Exception {
        assertTrue(account().login(DEMO, DEMO_PASSWORD));
        int balance = account().getRemainMoney();
        PayBase pay = PayBase.getPaymentSystem(null, null, PayBase.PAY_SYSTEM.balance);

        OrderData shirts = order(good(3, 8), 2);
        assertEquals(0, pay(pay, shirts));
        // Two shirts give a sum of 900, and exactly 900 must leave the balance.
        assertEquals(900, shirts.getSumPrice());
        assertTrue(account().updateLoginInfo());
        assertEquals(balance - 900, account().getRemainMoney());

        OrderData espresso = order(good(2, 5), 1);   // 26970, more than the balance
        // The refused payment returns code 120001, and the reload shows the balance still at its
        // earlier value minus 900.
        assertEquals(120001, pay(pay, espresso));
        assertTrue(account().updateLoginInfo());
        assertEquals(balance - 900, account().getRemainMoney());
    }
}
