/*
 * Parses a goods list through ShoppingCart.initFromOrderString without a server and checks the
 * derived fields and payment. It then checks that a cloned good survives Java serialization inside
 * an OrderData, losing the object attached to it.
 */
package com.melmevia.apputils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GoodListTest {

    @Test
    public void goodsListParsesIntoGoodDataAndCartCopiesTravelInsideAnOrder() throws Exception {
        ShoppingCart cart = new ShoppingCart();
        // The second item has n_stock 0 and no qty.
        cart.initFromOrderString("{\"params\":{\"code\":0,\"totalCnt\":2},\"list\":["
                + "{\"gid\":7,\"gname\":\"Mug\",\"price\":12,\"n_stock\":3,\"qty\":2,\"gpic\":[\"a.png\",\"b.png\"]},"
                + "{\"gid\":9,\"gname\":\"Cap\",\"price\":5,\"n_stock\":0}]}");
        assertEquals(2, cart.getGoodList().size());
        GoodData mug = cart.getGoodList().get(0);
        assertEquals(7, mug.getGid());
        // Index -1 gives "b.png", the second of the Mug's two pictures.
        assertEquals("b.png", mug.getImageUrl(-1));
        // Buyability follows stock: the Mug has 3, the Cap 0.
        assertTrue(mug.isBuyable() && !cart.getGoodList().get(1).isBuyable());
        // 2 Mugs at 12 each make 24; the Cap adds nothing.
        assertEquals(24, cart.getPayment());
        // only buyable goods are written back, in the same format
        assertEquals(1, new JSONObject(cart.getOrderString(true)).getJSONArray("list").length());

        // a cart row still holds its view; the order built from clones must still serialize
        mug.setData(new Object());
        GoodData copy = (GoodData) mug.clone();
        GoodList bought = new GoodList();
        bought.getGoodList().add(copy);
        OrderData order = new OrderData();
        order.setBuyGoodList(bought);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Writing must not fail on the plain Object attached to the original row.
        new ObjectOutputStream(bytes).writeObject(order);
        OrderData read = (OrderData) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        GoodData readGood = read.getBuyGoodList().getGoodList().get(0);
        assertEquals("Mug", readGood.getGName());
        assertEquals(2, readGood.getPics().size());
        // The attached object does not come back after reading, so only the good's own data is
        // carried.
        assertNull(readGood.getData());
    }
}
