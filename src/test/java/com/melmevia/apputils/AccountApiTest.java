package com.melmevia.apputils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melmevia.ShopApiTestBase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class AccountApiTest extends ShopApiTestBase {

    @Test
    public void registerRejectsAUsedMailAndLoginTellsWrongPasswordFromUnknownUser() {
        // Registering also logs in, which the next asserts rely on.
        String email = registerNewUser();
        LoginInfo info = account();
        assertEquals(0, info.getRegCode());
        assertTrue(info.isLogined());
        assertEquals(email, info.getUserEmail());
        assertFalse(info.getOptToken().isEmpty());
        // Logging out lets the same LoginInfo be used to try registering and logging in again.
        info.logout(RuntimeEnvironment.getApplication());

        assertFalse(info.register(email, "other123", "", ""));
        assertEquals(10030, info.getRegCode());   // the mail is used

        // A wrong password and an unknown mail give different login codes, 10003 and 10006.
        assertFalse(info.login(email, "wrong-password"));
        assertEquals(10003, info.getLoginCode());
        assertFalse(info.login("nobody" + email, "secret12"));
        assertEquals(10006, info.getLoginCode());
        assertFalse(info.isLogined());

        // The right password still succeeds after the failures.
        assertTrue(info.login(email, "secret12"));
        assertEquals(0, info.getLoginCode());
        assertEquals(email, info.getLastUserName());
    }
}
