package com.melmevia.apputils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.melmevia.ShopApiTestBase;
import com.melmevia.utils.AppUtils;

import java.util.ArrayList;

import org.junit.Test;

public class CartApiTest extends ShopApiTestBase {

    /**
     * Loads a fresh cart from the server, so the asserts see what was stored rather than the local
     * cart.
     */
    private static ShoppingCart serverCart() {
        ShoppingCart cart = new ShoppingCart();
        assertEquals(0, cart.doLoadCartFromServer());
        return cart;
    }

    @Test
    public void loggedInUsersCartIsAddedUpdatedAndDeletedOnTheServer() {
        registerNewUser();
        ShoppingCart cart = new ShoppingCart();
        // With a null callback, add2Cart returns its result code directly.
        assertEquals(0, cart.add2Cart(good(3, 8), null));
        assertEquals(0, cart.add2Cart(good(4, 12), null));
        ShoppingCart stored = serverCart();
        assertEquals(2, stored.getGoodList().size());
        assertEquals(1, stored.findData(8).getQuantity());

        cart.findData(8).setQuantity(3);
        assertEquals(0, cart.updateCartItem(false));
        // Three of good 8 at 450 plus one of good 12 at 120 gives 1470.
        assertEquals(3 * 450 + 120, serverCart().getPayment());

        ArrayList<GoodData> gone = new ArrayList<>();
        gone.add(cart.findData(12));
        assertEquals(0, cart.removeCartItem(gone, null));
        stored = serverCart();
        assertEquals(1, stored.getGoodList().size());
        assertEquals(3, stored.findData(8).getQuantity());
    }

    @Test
    public void goodAddedWhileOfflineCanBeAddedOnceOnline() throws InterruptedException {
        registerNewUser();
        ConnectivityManager cm = (ConnectivityManager) AppUtils.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the online state can be restored after the offline attempt.
        NetworkInfo online = cm.getActiveNetworkInfo();
        ShoppingCart cart = new ShoppingCart();
        int[] code = {-1};
        // With no active network, the app sees the device as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        // With a callback, the code arrives only after the main looper has run, hence
        // runLooperUntil.
        cart.add2Cart(good(3, 8), c -> code[0] = c);
        runLooperUntil(() -> code[0] != -1);
        // 600001 is the code reported for the offline attempt, and nothing was added to the local
        // cart.
        assertEquals(600001, code[0]);
        assertEquals(0, cart.getGoodList().size());

        shadowOf(cm).setActiveNetworkInfo(online);
        code[0] = -1;
        cart.add2Cart(good(3, 8), c -> code[0] = c);
        runLooperUntil(() -> code[0] != -1);
        assertEquals(0, code[0]);
        assertEquals(1, cart.getGoodList().size());
        // The server holds exactly one row, so the offline attempt left nothing behind.
        assertEquals(1, serverCart().getGoodList().size());
    }
}
