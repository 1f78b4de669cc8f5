package com.melmevia.apputils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melmevia.ShopApiTestBase;

import org.junit.Test;

public class AddressApiTest extends ShopApiTestBase {

    /**
     * Builds an unsaved address for the logged-in user; only the receiver and the city and
     * district ids vary between calls.
     */
    private static AddressInfo newAddress(String receiver, int cityId, int distId) {
        AddressInfo a = new AddressInfo();
        a.setUid(account().getUserId());
        a.setReceiver(receiver);
        a.setTele("0911222333");
        a.setDetailAddr("No. 5, Lane 8");
        a.setCityId(cityId);
        a.setDistId(distId);
        return a;
    }

    @Test
    public void addressesAreAddedUpdatedAndDeleted() {
        registerNewUser();
        AddressInfo home = newAddress("Amy Lin", 10, 102);
        // A code of 0 means success, and the saved address gets the id the server assigned to it.
        assertEquals(0, home.addAddress());
        assertFalse(home.getAddressId().isEmpty());
        assertEquals(0, newAddress("Bob Lin", 12, 121).addAddress());
        assertEquals(10042, newAddress("Nowhere", 10, 121).addAddress());   // district not in that city

        // The list is expected in the order the addresses were added, so home comes first.
        AddressInfo first = addresses().getListAddress().get(0);
        assertEquals(home.getAddressId(), first.getAddressId());
        assertTrue(first.isDefault());   // the first address is the default
        // The city text and the post code are not set locally; they come back from the server for
        // city 10 and district 102.
        assertEquals("Taipei City", first.getCityText());
        assertEquals(106, first.getPostCode());

        first.setReceiver("Amy Chen");
        first.setCityId(13);
        first.setDistId(131);
        // The update sends the new receiver and the ids 13 and 131, and the full address is read
        // back from a fresh list.
        assertEquals(0, first.upAddress());
        AddressInfo changed = addresses().getListAddress().get(0);
        assertEquals("Amy Chen", changed.getReceiver());
        assertEquals("Kaohsiung City Lingya District No. 5, Lane 8", changed.getFullAddress());

        // Deleting the first address leaves only Bob Lin's.
        assertEquals(0, changed.delAddress());
        AddressList left = addresses();
        assertEquals(1, left.getListAddress().size());
        assertEquals("Bob Lin", left.getListAddress().get(0).getReceiver());
    }
}
