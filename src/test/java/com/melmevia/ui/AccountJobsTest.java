/*
 * Drives the account screens as a user would, with Robolectric activity controllers talking to the
 * shop server from ShopApiTestBase. Covered are registration, login, the splash restoring a
 * session, the personal tab, the profile, the nickname, the avatar, addresses and a disabled
 * account. Screens are chained by hand: open takes the intent just started, pauses the caller and
 * builds the new screen; back hands a finished screen's result to its caller and resumes the
 * caller. Replies arrive on other threads, so idleUntil alternates main-looper idling with real
 * sleeps until a condition holds.
 */
package com.melmevia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melmevia.R;
import com.melmevia.ShopApiTestBase;
import com.melmevia.apputils.AddressInfo;
import com.melmevia.apputils.Index;
import com.melmevia.apputils.LoginInfo;
import com.melmevia.apputils.ShoppingCart;
import com.melmevia.ctrls.NumButton;
import com.melmevia.ctrls.ViewStack;
import com.melmevia.stub.ShopServer;
import com.melmevia.utils.AppUtils;
import com.melmevia.utils.network.HttpUtils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 22-32 and 41: the account screens from the main screen's personal tab, against the shop API stand-in. */
public class AccountJobsTest extends ShopApiTestBase {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The main screen of the current case, set by the page helpers or directly. tab() and badge()
     * read it, and it is the caller that back returns to.
     */
    private ActivityController<ActivityLuckyBuy> main;

    // ------------------------------------------------------------ jobs 22, 23: register, log in

    @Test
    public void registerFromTheLoginPageLogsInAndReturnsToThePersonalTab() {
        ActivityController<ActivityLogin> login = loginPageFromPersonalTab();
        ActivityController<ActivityRegiste> reg = registerPage(login);

        // DEMO is already registered, so the server refuses the e-mail and the message shows on
        // the page itself.
        fillRegistration(reg, DEMO, "secret12", "secret12");   // a used e-mail
        click(reg, R.id.btn_registe);
        // The waiting animation hides once the reply has been handled, which makes the error text
        // safe to read.
        idleUntil(() -> !reg.get().isWaitingAnimVisible());
        assertEquals(str(R.string.uc_reg_mail_used), text(reg, R.id.tv_reg_err_desc));

        // nanoTime makes the address new on every run, so this registration is accepted.
        String email = "reg" + System.nanoTime() + "@melmevia.test";
        fillRegistration(reg, email, "secret12", "secret12");
        click(reg, R.id.btn_registe);
        idleUntil(() -> reg.get().isFinishing());
        assertEquals(str(R.string.uc_registe_success), ShadowToast.getTextOfLatestToast());
        // The register page finishes into the login page, which finishes into the main screen,
        // each result handed back in turn.
        back(login, reg);
        back(main, login);

        assertTrue(account().isLogined());
        assertEquals(email, account().getUserEmail());
        assertEquals(email, account().getLastUserName());
        // Index 3 of the main pager is the personal tab the flow started from.
        assertEquals(3, tab());
    }

    @Test
    public void registrationChecksShowTheirMessagesAndSendNothing() {
        ActivityController<ActivityRegiste> reg = registerPage(loginPageFromPersonalTab());
        // Each row holds the e-mail, the password, the repeat and the expected message. Each row
        // breaks only its own check: no e-mail, a malformed e-mail, no password, the too-weak
        // "abc-12", an empty repeat and a mismatch.
        String[][] cases = {
                {"", "", "", str(R.string.uc_reg_no_email)},
                {"someone@", "secret12", "secret12", str(R.string.uc_reg_invalid_mail)},
                {"someone@melmevia.test", "", "", str(R.string.uc_login_no_password)},
                {"someone@melmevia.test", "abc-12", "", str(R.string.uc_reg_invalid_pw)},
                {"someone@melmevia.test", "secret12", "", str(R.string.uc_login_input_pw_again_hint)},
                {"someone@melmevia.test", "secret12", "secret13", str(R.string.uc_reg_pw_err)},
        };
        for (String[] c : cases) {
            fillRegistration(reg, c[0], c[1], c[2]);
            click(reg, R.id.btn_registe);
            assertEquals(c[0] + "/" + c[1] + "/" + c[2], c[3], text(reg, R.id.tv_reg_err_desc));
            // The hidden waiting animation shows that nothing was sent to the server.
            assertFalse(reg.get().isWaitingAnimVisible());
        }
        assertFalse(account().isLogined());
    }

    @Test
    public void theRedIconClearsAPasswordMarkedWrong() {
        ActivityController<ActivityRegiste> reg = registerPage(loginPageFromPersonalTab());
        type(reg, R.id.edt_reg_pw, "abc-12");
        // Typing into the e-mail field moves the focus away from the password field, and leaving
        // that field is what marks the weak password.
        type(reg, R.id.edt_reg_email, "");   // leaving the field marks it
        click(reg, R.id.iv_pw_state_icon);
        assertEquals("", text(reg, R.id.edt_reg_pw));
    }

    @Test
    public void aMismatchMendedInTheFirstPasswordNoLongerStopsRegistration() {
        ActivityController<ActivityRegiste> reg = registerPage(loginPageFromPersonalTab());
        fillRegistration(reg, "reg" + System.nanoTime() + "@melmevia.test", "secret12", "secret13");
        // The first password is retyped to match the second. The second field was already marked
        // as not matching when focus left it, and the test expects that mark not to block the
        // registration.
        type(reg, R.id.edt_reg_pw, "secret13");   // the second field, left, is marked as not matching
        click(reg, R.id.btn_registe);
        idleUntil(() -> reg.get().isFinishing());
        assertEquals(str(R.string.uc_registe_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loginChecksItsFieldsThenLogsInPushesTheGuestCartAndReturnsToTheTab() {
        String email = registerNewUser();
        account().logout(app);
        ShoppingCart guestCart = new ShoppingCart();
        // Code 0 means good 8 went into the guest cart, which is saved to the same "shoppingCart"
        // preferences the app reads.
        assertEquals(0, guestCart.add2Cart(good(3, 8), null));
        guestCart.save2File(app.getSharedPreferences("shoppingCart", Context.MODE_PRIVATE));

        ActivityController<ActivityLogin> login = loginPageFromPersonalTab();
        assertEquals(email, text(login, R.id.edt_user_name));   // the remembered user name
        String[][] cases = {
                {"", "", str(R.string.uc_login_no_user)},
                {email, "", str(R.string.uc_login_no_password)},
                {"nobody-" + email, "secret12", str(R.string.uc_login_not_exist)},
                {email, "wrong-pw", str(R.string.uc_login_common_err)},
        };
        for (String[] c : cases) {
            // The toast is reset so that idleUntil waits for this case's own toast and is not
            // satisfied by the previous one.
            ShadowToast.reset();
            logIn(login, c[0], c[1]);
            idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
            assertFalse(login.get().isFinishing());
        }

        logIn(login, email, "secret12");
        idleUntil(() -> login.get().isFinishing());
        back(main, login);
        assertTrue(account().isLogined());
        assertEquals(3, tab());
        ShoppingCart serverCart = new ShoppingCart();
        assertEquals(0, serverCart.doLoadCartFromServer());
        // After login the guest cart has been pushed, so the server's cart contains good 8.
        assertNotNull(serverCart.findData(8));
    }

    @Test
    public void theSplashRestoresTheStoredLoginAfterARestart() throws Exception {
        String email = registerNewUser();
        // The restart drops the session from memory, so only the stored login can bring it back.
        restartApp();
        assertFalse(account().isLogined());

        // The splash is given storage permission before it is built.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
        idleUntil(() -> {
            // peekNextStartedActivity leaves the intent queued, so the check can run again on
            // every round.
            Intent next = shadowOf(app).peekNextStartedActivity();
            return next != null && next.getComponent().getClassName().equals(ActivityLuckyBuy.class.getName());
        });
        assertTrue(splash.isFinishing());
        assertTrue(account().isLogined());
        assertEquals(email, account().getUserEmail());
    }

    /** LoginInfo.checkLogin: a stored session counts only until its deadline (seconds). */
    @Test
    public void aStoredSessionIsValidOnlyBeforeItsDeadline() throws Exception {
        registerNewUser();
        SharedPreferences stored = app.getSharedPreferences("user_normal_login", Context.MODE_PRIVATE);
        // The deadline is stored in seconds, so it is compared with the current time in seconds:
        // 60 s ahead is still valid, and 1 s behind has expired.
        long now = System.currentTimeMillis() / 1000;

        // commit writes synchronously, so the value is on disk before restartApp reloads it.
        stored.edit().putLong("expiredtime", now + 60).commit();
        restartApp();
        assertTrue(account().checkLogin());

        stored.edit().putLong("expiredtime", now - 1).commit();
        restartApp();
        assertFalse(account().checkLogin());
        assertFalse(account().isLogined());
    }

    // ------------------------------------------------------------ jobs 24, 25: personal tab, profile, logout

    @Test
    public void personalTabShowsTheProfileBalanceAndBadgesAndRefreshesOnPull() throws Exception {
        String email = registerNewUser();
        AddressInfo address = newAddress("Pat Lee", 10, 101);
        assertEquals(0, address.addAddress());
        HashMap<String, String> order = new HashMap<>();
        // The order is placed with a direct HTTP post, one unit of good 8 to the new address, so
        // exactly one order awaits payment when the tab loads.
        order.put("order_json", "[{\"gid\":8,\"qty\":1}]");
        order.put("address_id", address.getAddressId());
        assertEquals(0, AppUtils.getResultCode(HttpUtils.doPost(Index.URL_SUBMIT_ORDER, order, null)));   // one order to pay

        main = Robolectric.buildActivity(ActivityLuckyBuy.class).setup();
        click(main, R.id.rb_personal);
        assertEquals(3, tab());
        // The badge is read through reflection, and the wait also lasts until the account has
        // finished refreshing.
        idleUntil(() -> "1".equals(badge(R.id.nb_unpay)) && !account().shouldRefresh());
        assertEquals(str(R.string.uc_user_nickname) + ": " + email, text(main, R.id.tv_uc_nickname));
        assertEquals("NT$ 0", text(main, R.id.tv_uc_remain_money));
        // With no orders to ship, the badge text is the empty string.
        assertEquals("", badge(R.id.nb_unship));
        assertNotNull(((ImageView) main.get().findViewById(R.id.iv_uc_avatar)).getDrawable());

        // The nickname is changed by a direct request, so only a pull-to-refresh can bring it onto
        // the tab.
        saveNicknameOnServer("Pat");   // changed elsewhere: a pull shows it
        pullDown(main.get().findViewById(R.id.ptr_user_center));
        idleUntil(() -> text(main, R.id.tv_uc_nickname).endsWith(": Pat"));
    }

    @Test
    public void profileShowsTheAccountAndLogoutClearsSessionAndCart() {
        String email = registerNewUser();
        SharedPreferences cart = app.getSharedPreferences("shoppingCart", Context.MODE_PRIVATE);
        ShoppingCart goods = new ShoppingCart();
        goods.getGoodList().add(good(3, 8));
        // A cart is saved to the preferences before logout so the test can see logout empty it.
        goods.save2File(cart);

        ActivityController<ActivityUserInfo> info = userInfoPage();
        assertEquals(email, text(info, R.id.txt_user_nickname));   // no nickname yet: the e-mail
        assertEquals(account().getUserId(), text(info, R.id.txt_user_id));
        assertEquals(email, text(info, R.id.txt_user_account));

        click(info, R.id.btn_logout);
        back(main, info);
        assertFalse(account().isLogined());
        goods = new ShoppingCart();
        goods.readFromFile(cart);
        assertTrue(goods.getGoodList().isEmpty());
        // Logout keeps the last user name for the next login page.
        assertEquals(email, account().getLastUserName());
        ActivityController<ActivityLogin> login = open(main, ActivityLogin.class);
        // Closing the login page that logout opened sends the main screen to its first tab.
        click(login, R.id.ll_close_page);   // the login page is closed: back to the first tab
        back(main, login);
        assertEquals(0, tab());
    }

    // ------------------------------------------------------------ jobs 26, 27: nickname, avatar

    @Test
    public void editNicknameChecksTheNameThenSavesAndShowsIt() {
        String email = registerNewUser();
        ActivityController<ActivityUserInfo> info = userInfoPage();
        click(info, R.id.ll_edit_nickname);
        ActivityController<ActivityEditName> edit = open(info, ActivityEditName.class);
        assertEquals(email, text(edit, R.id.edit_nickname));

        // The length message's placeholders are filled with 2 and 8, the limits the editor must
        // report.
        String length = str(R.string.uc_user_nickname_length_tip).replace("{min}", "2").replace("{max}", "8");
        // Each row holds a nickname and its expected toast: empty, the same as the e-mail, one
        // character, and ten characters, the last two both outside 2 to 8.
        String[][] cases = {{"", str(R.string.uc_nickname_tip1)}, {email, str(R.string.uc_nickname_tip2)},
                {"P", length}, {"Pat Lee Jr", length}};
        for (String[] c : cases) {
            ((EditText) edit.get().findViewById(R.id.edit_nickname)).setText(c[0]);
            click(edit, R.id.btn_tb_right);
            assertEquals(c[1], ShadowToast.getTextOfLatestToast());
            assertFalse(edit.get().isFinishing());
        }

        ((EditText) edit.get().findViewById(R.id.edit_nickname)).setText("Pat Lee");
        click(edit, R.id.btn_tb_right);
        idleUntil(() -> edit.get().isFinishing());
        assertEquals(str(R.string.uc_save_success), ShadowToast.getTextOfLatestToast());
        back(info, edit);
        assertEquals("Pat Lee", text(info, R.id.txt_user_nickname));
        click(info, R.id.ll_tb_back);
        back(main, info);
        assertEquals(str(R.string.uc_user_nickname) + ": Pat Lee", text(main, R.id.tv_uc_nickname));
        // Reloading from the server shows that the nickname was stored, not just shown.
        assertTrue(account().updateLoginInfo());   // kept by the shop
        assertEquals("Pat Lee", account().getNickName());
    }

    /** The gallery and the crop tool are the system's: their answers are given here as they would give them. */
    @Test
    public void changeAvatarCropsThePickedPictureUploadsAndShowsIt() throws Exception {
        registerNewUser();
        ActivityController<ActivityUserInfo> info = userInfoPage();
        File picked = new File(app.getCacheDir(), "holiday.png");
        // A 900 by 600 picture stands for the gallery's choice. It is written to the cache folder
        // so the app can read it through a file Uri.
        BufferedImage photo = new BufferedImage(900, 600, BufferedImage.TYPE_INT_RGB);
        photo.getGraphics().fillRect(300, 100, 300, 400);
        ImageIO.write(photo, "png", picked);

        click(info, R.id.ll_edit_avatar);
        ShadowActivity.IntentForResult pick = shadowOf(info.get()).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // The gallery's answer is the picked file's Uri, which makes the screen go on to ask for a
        // crop.
        shadowOf(info.get()).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        ShadowActivity.IntentForResult crop = shadowOf(info.get()).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        // The crop request must point at the picked file; the test reads it back as the source.
        BufferedImage source = ImageIO.read(new File(crop.intent.getData().getPath()));
        Uri output = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The crop tool's work is done here: the centred 600 by 600 square is scaled to the
        // requested side and written as JPEG to the output Uri the app chose.
        int side = crop.intent.getIntExtra("outputX", 0);
        BufferedImage cropped = new BufferedImage(side, side, BufferedImage.TYPE_INT_RGB);
        cropped.getGraphics().drawImage(source.getSubimage(150, 0, 600, 600), 0, 0, side, side, null);
        assertTrue(ImageIO.write(cropped, "jpg", new File(output.getPath())));
        shadowOf(info.get()).receiveResult(crop.intent, Activity.RESULT_OK, null);

        // The upload starts as soon as the crop result arrives, so the waiting animation is
        // already showing.
        assertTrue(info.get().isWaitingAnimVisible());
        idleUntil(() -> !info.get().isWaitingAnimVisible());
        assertEquals(output.getPath(), account().getCachedIcon());
        Bitmap shown = ((BitmapDrawable) ((ImageView) info.get().findViewById(R.id.img_user_avatar)).getDrawable()).getBitmap();
        assertEquals(400, shown.getWidth());
        assertTrue(account().updateLoginInfo());
        // The avatar URL must serve the same bytes as the cropped file, which shows the upload was
        // stored unchanged.
        try (InputStream in = new URL(account().getAvatarUrl()).openStream()) {   // the shop has the upload
            assertTrue(Arrays.equals(Files.readAllBytes(new File(output.getPath()).toPath()), in.readAllBytes()));
        }
    }

    @Test
    public void anAvatarTheShopRefusesIsNotKeptAsTheCachedIcon() throws Exception {
        String email = registerNewUser();
        ActivityController<ActivityUserInfo> info = userInfoPage();
        click(info, R.id.ll_edit_avatar);
        ShadowActivity.IntentForResult pick = shadowOf(info.get()).getNextStartedActivityForResult();
        // A content Uri from the gallery must still lead to a crop request.
        shadowOf(info.get()).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        ShadowActivity.IntentForResult crop = shadowOf(info.get()).getNextStartedActivityForResult();
        Uri output = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output is filled before the account is disabled, so it is the upload itself that the
        // server refuses.
        assertTrue(ImageIO.write(new BufferedImage(400, 400, BufferedImage.TYPE_INT_RGB), "jpg", new File(output.getPath())));
        ShopServer.last().disable(email);   // the shop's back office: it refuses the account's requests
        shadowOf(info.get()).receiveResult(crop.intent, Activity.RESULT_OK, null);
        idleUntil(() -> !info.get().isWaitingAnimVisible());
        // After the refusal the cached icon stays the empty string.
        assertEquals("", account().getCachedIcon());
    }

    // ------------------------------------------------------------ jobs 28-32: addresses

    @Test
    public void addAndEditAnAddressFromTheProfile() {
        registerNewUser();
        ActivityController<ActivityAddrManage> manage = addressPage();
        // A new account has no addresses, so the empty-list tip is showing.
        assertEquals(View.VISIBLE, manage.get().findViewById(R.id.tv_no_addr_tip).getVisibility());

        click(manage, R.id.btn_add_new);
        ActivityController<ActivityAddrEdit> edit = open(manage, ActivityAddrEdit.class);
        CheckBox asDefault = edit.get().findViewById(R.id.chkbox_set_default);
        assertTrue(asDefault.isChecked());   // the first address is the default
        // The first address is forced to be the default, so its checkbox is ticked and cannot be
        // changed.
        assertFalse(asDefault.isClickable());
        pick(edit, R.id.spnbtn_addr_city, 1);       // Taipei City
        pick(edit, R.id.spnbtn_addr_district, 2);   // Da'an District
        type(edit, R.id.edit_receiver, "Pat Lee");
        type(edit, R.id.edit_tele, "0911222333");
        type(edit, R.id.edit_detail_addr, "No. 5, Lane 3");
        click(edit, R.id.btn_tb_right);
        idleUntil(() -> edit.get().isFinishing());
        assertEquals(str(R.string.uc_save_success), ShadowToast.getTextOfLatestToast());
        back(manage, edit);
        ListView rows = manage.get().findViewById(R.id.listview_addr);
        idleUntil(() -> rows.getAdapter().getCount() == 1);
        assertEquals("Pat Lee", text(row(rows, 0), R.id.txt_addr_name));
        // The detail line joins country, city and district with no separators, then adds a space
        // and the street.
        assertEquals("TaiwanTaipei CityDa'an District No. 5, Lane 3", text(row(rows, 0), R.id.txt_detail_addr));
        assertEquals(View.GONE, manage.get().findViewById(R.id.tv_no_addr_tip).getVisibility());

        rows.performItemClick(row(rows, 0), 0, 0);   // edit it
        ActivityController<ActivityAddrEdit> change = open(manage, ActivityAddrEdit.class);
        assertEquals("Pat Lee", text(change, R.id.edit_receiver));
        // The district list loads asynchronously, so the wait covers both the restored district
        // and all 4 entries of its list.
        idleUntil(() -> text(change, R.id.spnbtn_addr_district).equals("Da'an District")
                && count(change, R.id.spnbtn_addr_district) == 4);
        pick(change, R.id.spnbtn_addr_district, 3);   // Xinyi District
        type(change, R.id.edit_tele, "0922333444");
        click(change, R.id.btn_tb_right);
        idleUntil(() -> change.get().isFinishing());
        back(manage, change);
        idleUntil(() -> text(row(rows, 0), R.id.txt_addr_tele).equals("0922333444"));
        assertEquals("TaiwanTaipei CityXinyi District No. 5, Lane 3", text(row(rows, 0), R.id.txt_detail_addr));
        // Picking the entry at index 3 must store district id 103 on the server.
        assertEquals(103, addresses().getListAddress().get(0).getDistId());
    }

    @Test
    public void deleteAsksFirstAndSetDefaultMovesTheBadge() {
        registerNewUser();
        assertEquals(0, newAddress("First", 10, 101).addAddress());
        assertEquals(0, newAddress("Second", 12, 121).addAddress());
        assertEquals(0, newAddress("Third", 13, 131).addAddress());
        ActivityController<ActivityAddrManage> manage = addressPage();
        ListView rows = manage.get().findViewById(R.id.listview_addr);
        idleUntil(() -> rows.getAdapter().getCount() == 3);
        // ViewStack index 0 marks the default row and 1 a plain row; setting row 1 as default
        // swaps the two marks.
        assertEquals(0, ((ViewStack) row(rows, 0).findViewById(R.id.vs_default_state)).getSelectedViewIdx());

        row(rows, 1).findViewById(R.id.ll_set_default).performClick();
        idleUntil(() -> !manage.get().isWaitingAnimVisible());
        assertEquals(str(R.string.uc_save_success), ShadowToast.getTextOfLatestToast());
        assertEquals(1, ((ViewStack) row(rows, 0).findViewById(R.id.vs_default_state)).getSelectedViewIdx());
        assertEquals(0, ((ViewStack) row(rows, 1).findViewById(R.id.vs_default_state)).getSelectedViewIdx());
        assertTrue(addresses().getListAddress().get(1).isDefault());

        // The first tap on delete must only open a confirmation dialog.
        row(rows, 0).findViewById(R.id.ll_del_addr).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();   // Cancel: nothing
        idleUntil(() -> !confirm.isShowing());
        assertEquals(3, addresses().getListAddress().size());
        row(rows, 0).findViewById(R.id.ll_del_addr).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> rows.getAdapter().getCount() == 2 && !manage.get().isWaitingAnimVisible());
        assertEquals(str(R.string.uc_delete_success), ShadowToast.getTextOfLatestToast());
        // With the first address deleted, "Second" moves to the top row.
        assertEquals("Second", text(row(rows, 0), R.id.txt_addr_name));
        assertEquals(2, addresses().getListAddress().size());
    }

    /** ActivityAddrEdit.doSave and ActivityAddrManage.OnAddNewAddress: what the editor refuses to send. */
    @Test
    public void addressChecksRefuseIncompleteAddressesAndASixth() {
        registerNewUser();
        ActivityController<ActivityAddrManage> manage = addressPage();
        click(manage, R.id.btn_add_new);
        ActivityController<ActivityAddrEdit> edit = open(manage, ActivityAddrEdit.class);
        type(edit, R.id.edit_receiver, "Pat Lee");
        type(edit, R.id.edit_tele, "0911222333");
        type(edit, R.id.edit_detail_addr, "No. 5, Lane 3");
        // save resets the toast, taps save and requires the refusal toast with no request in
        // flight.
        save(edit, str(R.string.uc_save_addr_tip));   // no city, no district

        pick(edit, R.id.spnbtn_addr_city, 1);
        pick(edit, R.id.spnbtn_addr_district, 2);
        type(edit, R.id.edit_detail_addr, "");
        save(edit, str(R.string.uc_save_addr_tip));   // no detail
        type(edit, R.id.edit_detail_addr, "No. 5, Lane 3");

        // A new city clears the district back to the select prompt. Saving is refused both before
        // and after the city's 3 districts arrive.
        pick(edit, R.id.spnbtn_addr_city, 2);         // another city: its district is to be chosen again
        assertEquals(str(R.string.uc_addr_select), text(edit, R.id.spnbtn_addr_district));
        save(edit, str(R.string.uc_save_addr_tip));   // before its districts arrive
        idleUntil(() -> count(edit, R.id.spnbtn_addr_district) == 3);
        save(edit, str(R.string.uc_save_addr_tip));   // and after
        assertEquals(0, addresses().getListAddress().size());

        // Five addresses, added directly, fill the account up to the limit.
        for (int i = 0; i < 5; i++)
            assertEquals(0, newAddress("Receiver " + i, 10, 101).addAddress());
        // The editor is torn down and the list reloaded, so the manage page shows all five
        // addresses.
        edit.pause().stop().destroy();
        manage.get().requestAddress(account().getUserId(), account().getOptToken());
        ListView rows = manage.get().findViewById(R.id.listview_addr);
        idleUntil(() -> rows.getAdapter().getCount() == 5 && !manage.get().isWaitingAnimVisible());
        click(manage, R.id.btn_add_new);
        assertEquals(str(R.string.uc_addr_max_tip), ShadowToast.getTextOfLatestToast());
        // A null next intent shows that the sixth address never opened an editor.
        assertNull(shadowOf(app).getNextStartedActivity());

        // Saving an address with no changes sends nothing: the editor finishes with
        // RESULT_CANCELED and a tip.
        rows.performItemClick(row(rows, 0), 0, 0);   // opened and saved unchanged: closed with no result
        ActivityController<ActivityAddrEdit> same = open(manage, ActivityAddrEdit.class);
        idleUntil(() -> count(same, R.id.spnbtn_addr_district) == 4);
        click(same, R.id.btn_tb_right);
        assertEquals(str(R.string.uc_save_addr_tip2), ShadowToast.getTextOfLatestToast());
        assertTrue(same.get().isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(same.get()).getResultCode());
    }

    // ------------------------------------------------------------ job 41: account disabled

    @Test
    public void aDisabledAccountIsLoggedOutAndSentToTheLoginPage() {
        String email = registerNewUser();
        account().logout(app);
        ActivityController<ActivityLogin> login = loginPageFromPersonalTab();
        logIn(login, email, "secret12");
        idleUntil(() -> login.get().isFinishing());
        back(main, login);
        assertEquals(3, tab());
        // The wait lets the refresh that follows login settle, so the pull below makes a new
        // request that meets the disabled account.
        idleUntil(() -> !account().shouldRefresh());

        // The shop disables the account; the next reply to it says so.
        ShopServer.last().disable(email);
        pullDown(main.get().findViewById(R.id.ptr_user_center));
        // The reply marks the account disabled: the app logs out, shows the message and starts the
        // login page, which open then requires.
        idleUntil(() -> !account().isLogined());
        idleUntil(() -> str(R.string.net_error_account_disabled).equals(ShadowToast.getTextOfLatestToast()));
        open(main, ActivityLogin.class);
    }

    // ------------------------------------------------------------ the user's and the system's part

    private ActivityController<ActivityLogin> loginPageFromPersonalTab() {
        // Every page helper builds a fresh main screen and stores it in main, so tab() and back
        // read the screen of the current case.
        main = Robolectric.buildActivity(ActivityLuckyBuy.class).setup();
        click(main, R.id.rb_personal);
        return open(main, ActivityLogin.class);
    }

    private ActivityController<ActivityRegiste> registerPage(ActivityController<ActivityLogin> login) {
        click(login, R.id.btn_go_registe);
        return open(login, ActivityRegiste.class);
    }

    private ActivityController<ActivityUserInfo> userInfoPage() {
        main = Robolectric.buildActivity(ActivityLuckyBuy.class).setup();
        click(main, R.id.rb_personal);
        click(main, R.id.ll_uc_userinfo);
        return open(main, ActivityUserInfo.class);
    }

    private ActivityController<ActivityAddrManage> addressPage() {
        ActivityController<ActivityUserInfo> info = userInfoPage();
        click(info, R.id.ll_address_manage);
        return open(info, ActivityAddrManage.class);
    }

    private static void fillRegistration(ActivityController<ActivityRegiste> reg, String email, String pw, String pw2) {
        type(reg, R.id.edt_reg_email, email);
        type(reg, R.id.edt_reg_pw, pw);
        type(reg, R.id.edt_reg_pw2, pw2);
    }

    private static void logIn(ActivityController<ActivityLogin> login, String user, String password) {
        type(login, R.id.edt_user_name, user);
        type(login, R.id.edt_user_password, password);
        click(login, R.id.btn_login);
    }

    /** Taps the spinner and, once its list holds the entry, the entry. */
    private static void pick(ActivityController<?> a, int spinner, int index) {
        click(a, spinner);
        // The spinner's list sits in the latest popup window. Its entries load asynchronously, so
        // the wait lasts until the list holds index + 1 entries.
        ListView list = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.lv_spinner);
        idleUntil(() -> list.getAdapter().getCount() > index);
        // The entry's view is built straight from the adapter, and its click handler does the
        // choosing.
        list.getAdapter().getView(index, null, list).performClick();
    }

    /** The entries a spinner offers, as its list shows them (the popup is opened and closed again). */
    private static int count(ActivityController<?> a, int spinner) {
        click(a, spinner);
        ListView list = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.lv_spinner);
        // count closes the popup again, so the next tap on the spinner opens a new one.
        int n = list.getAdapter().getCount();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().dismiss();
        return n;
    }

    private static void save(ActivityController<ActivityAddrEdit> edit, String refusal) {
        ShadowToast.reset();
        click(edit, R.id.btn_tb_right);
        assertEquals(refusal, ShadowToast.getTextOfLatestToast());
        assertFalse(edit.get().isWaitingAnimVisible());
    }

    private AddressInfo newAddress(String receiver, int city, int district) {
        AddressInfo a = new AddressInfo();
        // The address is owned by the logged-in account; the phone and street are fixed or derived
        // from the receiver, so only city, district and receiver differ between calls.
        a.setUid(account().getUserId());
        a.setReceiver(receiver);
        a.setTele("0911000111");
        a.setDetailAddr("No. 1, Road " + receiver);
        a.setCityId(city);
        a.setDistId(district);
        return a;
    }

    private static void saveNicknameOnServer(String name) {
        // The nickname, token and user id fill the URL template, and code 0 in the reply means the
        // server saved the name.
        String url = Index.URL_SAVE_NICKNAME.replace("{nickname}", name).replace("{token}", account().getOptToken())
                .replace("{uid}", account().getUserId());
        assertEquals(0, AppUtils.getResultCode(HttpUtils.doGet(url)));
    }

    /** An app restart: a new process has a new LoginInfo, which loads the stored login. */
    private void restartApp() throws Exception {
        // unInitialize is followed by replacing the static mLoginInfo through reflection, so no
        // session survives in memory. initialize then loads only what was stored.
        AppUtils.unInitialize();
        Field loginInfo = AppUtils.class.getDeclaredField("mLoginInfo");
        loginInfo.setAccessible(true);
        loginInfo.set(null, new LoginInfo());
        AppUtils.initialize(app);
    }

    private int tab() {
        return ((ViewPager) main.get().findViewById(R.id.vp_main)).getCurrentItem();
    }

    private String badge(int id) {
        try {
            // Reflection is needed because mNotifyTxt is private; a reflection failure becomes an
            // assertion error so the case fails clearly.
            Field text = NumButton.class.getDeclaredField("mNotifyTxt");
            text.setAccessible(true);
            return (String) text.get(main.get().findViewById(id));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static View row(ListView rows, int i) {
        // The short idle lets the list lay out its rows first. getChildAt counts visible rows, so
        // index 0 is the top row on screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return rows.getChildAt(i);
    }

    private static void click(ActivityController<?> a, int id) {
        View v = a.get().findViewById(id);
        assertNotNull(v);
        v.performClick();
    }

    private static void type(ActivityController<?> a, int id, String s) {
        EditText e = a.get().findViewById(id);
        // Taking focus first means that typing into another field later moves the focus away from
        // this one, and leaving a field is what runs its checks.
        e.requestFocus();
        e.setText(s);
    }

    private static String text(ActivityController<?> a, int id) {
        return text(a.get().findViewById(id), id);
    }

    private static String text(View parent, int id) {
        // A row view that itself has the wanted id is used directly, because findViewById would
        // not search below it.
        return ((TextView) (parent.getId() == id ? parent : parent.findViewById(id))).getText().toString();
    }

    private static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static void idleUntil(BooleanSupplier done) {
        // At most 200 rounds, each 50 ms of looper time plus 50 ms of real sleep for the network
        // threads, so about 10 s before the final check gives "timed out".
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Starts the screen just asked for, as the system does: the asking one goes to the background. */
    private static <T extends Activity> ActivityController<T> open(ActivityController<?> from, Class<T> cls) {
        // getNextStartedActivity removes the intent from the queue, so each started screen can be
        // opened only once.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(cls.getSimpleName() + " was not started", intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // The caller is paused before the new screen is built and stopped after it is set up, the
        // order the system uses.
        from.pause();
        ActivityController<T> to = Robolectric.buildActivity(cls, intent).setup();
        from.stop();
        return to;
    }

    /** The finished screen's result goes to the one that asked for it, which comes back to the front. */
    private static void back(ActivityController<?> to, ActivityController<?> from) {
        assertTrue(from.get().isFinishing());
        from.pause();
        // The finished screen's own intent goes in as the request, with its result code and data.
        // The caller is then restarted and resumed, and the finished screen is stopped and
        // destroyed.
        shadowOf(to.get()).receiveResult(from.getIntent(), shadowOf(from.get()).getResultCode(), shadowOf(from.get()).getResultIntent());
        to.restart().resume();
        from.stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
