/*
 * Tests the bulletin screen's two pages (bulletins and private messages), the help centre's
 * questions, and sending feedback, under Robolectric. Message counts and read flags are checked
 * against a fresh MessageList requested from the server, so the screen's state and the server's
 * state are compared separately. One test reads the PrivateMessageUtils singleton's listener list
 * by reflection to check that a rotated and then destroyed screen leaves the list as it was.
 */
package com.melmevia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melmevia.R;
import com.melmevia.ShopApiTestBase;
import com.melmevia.apputils.MessageItem;
import com.melmevia.apputils.MessageList;
import com.melmevia.ctrls.LoadMoreListView;
import com.melmevia.stub.ShopServer;
import com.melmevia.ui.pages.FragmentBulMessage;
import com.melmevia.utils.PrivateMessageUtils;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 33-36: bulletins, private messages, the help centre's questions and feedback. */
public class MessageJobsTest extends ShopApiTestBase {

    /**
     * Reads the text of a TextView inside any view, such as a list row or a window's decor view.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)   // real text layout: only the long bulletin is cut off
    public void bulletinsListAndTheLongOneOpensItsDetail() throws Exception {
        ActivityBulletin screen = Robolectric.buildActivity(ActivityBulletin.class).setup().get();
        ListView list = screen.findViewById(R.id.listview_bulletin);
        // The wait is for drawn rows, not for adapter items, since the tests click and measure the
        // rows themselves.
        runLooperUntil(() -> list.getChildCount() == 3);
        assertEquals("Welcome to the shop", text(list.getChildAt(0), R.id.tv_msg_title));
        // A zero time would be formatted as the epoch's start year, so this checks that a real
        // time came through.
        assertFalse(text(list.getChildAt(0), R.id.tv_msg_time).startsWith("1970"));

        list.getChildAt(0).performClick();   // fits in its two lines: nothing opens
        assertEquals(null, shadowOf(screen).getNextStartedActivity());
        // Only the long bulletin shows the expand detail view.
        assertEquals(View.VISIBLE, list.getChildAt(2).findViewById(R.id.tv_msg_detail).getVisibility());
        list.getChildAt(2).performClick();
        // The long bulletin starts the detail screen with its title and text.
        Intent detail = shadowOf(screen).getNextStartedActivity();
        assertEquals(ActivityMsgDetail.class.getName(), detail.getComponent().getClassName());
        ActivityMsgDetail page = Robolectric.buildActivity(ActivityMsgDetail.class, detail).setup().get();
        // The detail screen's views are read through its decor view, because the text helper takes
        // a View.
        assertEquals("Announcement details", text(page.getWindow().getDecorView(), R.id.tv_tb_title));
        assertEquals("Delivery times", text(page.getWindow().getDecorView(), R.id.tv_msg_title));
        assertTrue(text(page.getWindow().getDecorView(), R.id.tv_msg_desc).endsWith("Tap Received once the parcel is with you."));
    }

    @Test
    public void messagesLoadMoreMarkReadAndDelete() throws Exception {
        assertTrue(account().login(DEMO, DEMO_PASSWORD));
        ActivityBulletin screen = Robolectric.buildActivity(ActivityBulletin.class).setup().get();
        screen.findViewById(R.id.btn_message).performClick();
        LoadMoreListView list = screen.findViewById(R.id.listview_message);
        runLooperUntil(() -> list.getAdapter().getCount() == 10 + 1);   // the first page and the footer
        MessageList onServer = new MessageList();
        // Page 1 from the server reports the total number of messages, which sets the target for
        // load-more.
        onServer.requestMessage(1);
        int total = onServer.getTotalCnt();

        scrollToEnd(list);
        // After load-more, every message is in the list, plus the footer.
        runLooperUntil(() -> list.getAdapter().getCount() == total + 1);

        View row = list.getChildAt(0);
        // The title colour before the tap marks an unread message.
        int unread = ((TextView) row.findViewById(R.id.tv_msg_title)).getCurrentTextColor();
        MessageItem first = (MessageItem) list.getAdapter().getItem(0);
        row.findViewById(R.id.ll_msg_body).performClick();
        // Row 0 is looked up again on each poll, because the list may rebuild its rows after
        // marking one read.
        runLooperUntil(() -> list.getChildAt(0) != null
                && ((TextView) list.getChildAt(0).findViewById(R.id.tv_msg_title)).getCurrentTextColor() != unread);
        // The read flag must also reach the server.
        runLooperUntil(() -> readOnServer(first.getMsgId()));

        list.getChildAt(0).findViewById(R.id.ib_delete_msg).performClick();
        // Idling lets the list apply the deletion before the count is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The count drops from total + 1 to total: one message fewer, with the footer still there.
        assertEquals(total, list.getAdapter().getCount());
        assertNotEquals(first.getMsgId(), ((MessageItem) list.getAdapter().getItem(0)).getMsgId());
        // The server's total must fall by one as well.
        runLooperUntil(() -> {
            MessageList now = new MessageList();
            now.requestMessage(1);
            return now.getTotalCnt() == total - 1;
        });
    }

    private static boolean readOnServer(String id) {
        MessageList now = new MessageList();
        now.requestMessage(1);
        // Only page 1 is searched, which holds the first message of the list.
        for (MessageItem m : now.getListMsg())
            if (m.getMsgId().equals(id))
                return m.isRead();
        // Not found counts as unread, so a caller that polls keeps waiting.
        return false;
    }

    @Test
    public void aRotatedBulletinScreenBuildsItsPagesAnewAndAClosedOneLeavesNoMessageListener() {
        // The list is held by reference, so its size can be read again after the screen is
        // destroyed.
        List<?> listeners = ReflectionHelpers.getField(PrivateMessageUtils.getInstance(), "mListeners");
        int before = listeners.size();
        ActivityController<ActivityBulletin> screen = Robolectric.buildActivity(ActivityBulletin.class).setup();
        // recreate() builds a new activity, as rotation does.
        screen.recreate();   // as on rotation
        // The message list's context must be the new activity, which shows the pages were built
        // again for it.
        assertSame(screen.get(), screen.get().findViewById(R.id.listview_message).getContext());
        screen.pause().stop().destroy();
        // Destroying the screen must leave as many listeners as there were before it was built.
        assertEquals(before, listeners.size());
    }

    @Test
    public void helpCentreAnswersAQuestion() throws Exception {
        ActivityHelpCenter help = Robolectric.buildActivity(ActivityHelpCenter.class).setup().get();
        ListView problems = help.findViewById(R.id.lv_problems);
        // The four questions load asynchronously.
        runLooperUntil(() -> problems.getChildCount() == 4);
        problems.getChildAt(1).performClick();
        // Tapping question 1 starts the detail screen with the title and answer as extras.
        Intent detail = shadowOf(help).getNextStartedActivity();
        assertEquals("Question details", detail.getStringExtra("pagetitle"));
        assertEquals("How do I top up my balance?", detail.getStringExtra("msgtitle"));
        assertTrue(detail.getStringExtra("msgdesc").startsWith("Open your user centre and tap Charge"));
    }

    @Test
    public void feedbackIsSentAndClosesTheHelpCentre() throws Exception {
        ActivityHelpCenter help = Robolectric.buildActivity(ActivityHelpCenter.class).setup().get();
        // The right button switches the help centre to its feedback form; idling lets that happen.
        help.findViewById(R.id.ll_right_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        EditText content = help.findViewById(R.id.edt_feedback_content);
        View send = help.findViewById(R.id.ll_commit);

        // An empty send shows a toast and keeps the screen open.
        send.performClick();
        assertEquals("Please enter your feedback.", ShadowToast.getTextOfLatestToast());
        assertFalse(help.isFinishing());

        // The server's feedback list is counted first, so the new entry is at index before.
        int before = ShopServer.last().feedback().size();
        // The text includes quotes and an ampersand, to check they reach the server unchanged.
        content.setText("Search finds 'tea & coffee'?");
        send.performClick();
        // A successful send finishes the help centre, then the thanks toast is checked.
        runLooperUntil(help::isFinishing);
        assertEquals("Thanks for your feedback!", ShadowToast.getTextOfLatestToast());
        assertEquals(before + 1, ShopServer.last().feedback().size());
        assertEquals("Search finds 'tea & coffee'?", ShopServer.last().feedback().get(before).getString("content"));
    }

    @Test
    public void feedbackScreenShowsItsWaitingAnimationWhileSending() throws Exception {
        ActivityMsgDetail host = Robolectric.buildActivity(ActivityMsgDetail.class).setup().get();
        // Any activity can start the feedback screen through showFeedback, and here a bare detail
        // screen does.
        host.showFeedback();
        ActivityFeedback feedback = Robolectric.buildActivity(ActivityFeedback.class, shadowOf(host).getNextStartedActivity()).setup().get();
        ((EditText) feedback.findViewById(R.id.edt_feedback_content)).setText("Faster delivery, please.");
        feedback.findViewById(R.id.btn_feedback_commit).performClick();
        // The waiting animation shows right after the tap, before the looper has run the reply.
        assertTrue(feedback.isWaitingAnimVisible());
        runLooperUntil(feedback::isFinishing);
    }

    @Test
    public void switchingToTheMessagesPageActivatesIt() {
        ActivityBulletin screen = Robolectric.buildActivity(ActivityBulletin.class).setup().get();
        screen.findViewById(R.id.btn_message).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After the switch and an idle, the adapter's selected fragment is the messages page.
        assertTrue(screen.mViewAdapter.mSelectedFragment instanceof FragmentBulMessage);
    }
}
