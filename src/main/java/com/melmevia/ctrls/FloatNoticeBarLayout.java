/*
 * Shows a single scrolling notice line fed by FloatNoticeManager, whose observer is registered
 * while the view is attached and pushes each new message into updateMessage. updateMessage picks
 * visibility through isMessageCanShow, which compares the message id against the one id stored
 * under "close" in the "float_notice" preferences. Tapping the close image, or a close-after-click
 * action, writes the current id there, so that message stays hidden on later attaches while a
 * message with another id can show again. Tapping the bar itself hands the message's ServerAction
 * to the hosting ActivityBase.
 */
package com.melmevia.ctrls;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melmevia.R;
import com.melmevia.apputils.FloatNoticeManager;
import com.melmevia.apputils.FloatNoticeMessage;
import com.melmevia.apputils.ServerAction;
import com.melmevia.ui.ActivityBase;
import com.melmevia.utils.AppUtils;

/**
 * Float notice bar layout to show notice message
 */

public class FloatNoticeBarLayout extends RelativeLayout
{
    private TextView noticeText;
    private ImageView noticeClose;
    private FloatNoticeMessage currentNoticeMessage;
    FloatNoticeManager.MessageObserver messageObserver;

    public FloatNoticeBarLayout(Context context)
    {
        this(context, null);
    }

    public FloatNoticeBarLayout(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public FloatNoticeBarLayout(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The layout must supply the close image, since its listener is set below without a check;
        // the text view may be absent and is checked before each use.
        noticeClose = (ImageView) findViewById(R.id.float_notice_close);
        noticeText = (TextView) findViewById(R.id.float_notice_text);

        if (noticeText != null) {
            // Marquee ellipsizing scrolls only on a single-line view that is selected, so all
            // three settings are needed for a long notice to run across the bar.
            noticeText.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            noticeText.setSingleLine(true);
            noticeText.setSelected(true);
        }

        noticeClose.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The bar hides even before any message was shown; the id is recorded only when a
                // message has been displayed.
                setVisibility(GONE);
                if (currentNoticeMessage != null) {
                    setMessageClose(currentNoticeMessage);
                }
            }
        });

        // A tap anywhere on the bar outside the close image runs the message's action; before any
        // message has been shown the tap does nothing.
        setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (currentNoticeMessage != null)
                {
                    processMessageAction(currentNoticeMessage);
                }
            }
        });
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        // The observer is registered on every attach, only when the manager is available, and
        // onDetachedFromWindow mirrors that check when unregistering.
        if (FloatNoticeManager.isAvailable())
        {
            FloatNoticeManager floatNoticeManager = FloatNoticeManager.getInstance();
            // A fresh observer is created on each attach and kept in the field so
            // onDetachedFromWindow can unregister that same instance.
            messageObserver = new FloatNoticeManager.MessageObserver() {
                @Override
                public void update(FloatNoticeMessage floatNoticeMessage)
                {
                    updateMessage(floatNoticeMessage);
                }
            };
            floatNoticeManager.registerObserver(messageObserver);
            // The current message is applied at once so the bar reflects state that existed before
            // registration, not only later updates.
            updateMessage(floatNoticeManager.getFloatNoticeMessage());
        }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();

        if (FloatNoticeManager.isAvailable())
        {
            FloatNoticeManager.getInstance().unregisterObserver(messageObserver);
        }
        messageObserver = null;
    }

    private void updateMessage(FloatNoticeMessage floatNoticeMessage)
    {
        // A rejected message hides the bar but leaves currentNoticeMessage as it was.
        if (!isMessageCanShow(floatNoticeMessage))
        {
            if (GONE != getVisibility())
            {
                setVisibility(GONE);
            }
        }
        else
        {
            currentNoticeMessage = floatNoticeMessage;
            if (getVisibility() != VISIBLE) setVisibility(VISIBLE);

            if (noticeText != null) {
                // Content is parsed as HTML, so markup in the message is rendered as styled text.
                noticeText.setText(Html.fromHtml(currentNoticeMessage.getMessageContent()));
            }

            if (noticeClose != null) {
                noticeClose.setVisibility(currentNoticeMessage.isEnableClose() ? VISIBLE : GONE);
            }
        }
    }

    private boolean isMessageCanShow(FloatNoticeMessage floatNoticeMessage)
    {
        boolean bCanShow = false;
        if (floatNoticeMessage != null)
        {
            SharedPreferences sharedPreferences = AppUtils.getContext().getSharedPreferences("float_notice", Context.MODE_PRIVATE);
            if (sharedPreferences != null)
            {
                // -1 is the default when nothing has been closed yet. Only one id is kept: closing
                // message 7 and later message 8 overwrites 7, so message 7 could show again.
                int close = sharedPreferences.getInt("close", -1);
                if(floatNoticeMessage.getId() != close && !TextUtils.isEmpty(floatNoticeMessage.getMessageContent()))
                    bCanShow = true;
            }
        }
        return bCanShow;
    }

    private void setMessageClose(FloatNoticeMessage floatNoticeMessage)
    {
        SharedPreferences sharedPreferences = AppUtils.getContext().getSharedPreferences("float_notice", Context.MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // apply writes to disk in the background, but the in-memory preferences return the new
            // id to the next isMessageCanShow call at once.
            editor.putInt("close", floatNoticeMessage.getId());
            editor.apply();
        }
    }

    private void processMessageAction(FloatNoticeMessage floatNoticeMessage)
    {
        // A message without an action does nothing on tap, and the close-after-click step is
        // skipped too.
        ServerAction serverAction = floatNoticeMessage.getServerAction();
        if (serverAction != null)
        {
            Context context = getContext();
            // The action runs only when the view's context is an ActivityBase; the
            // close-after-click step below runs either way.
            if (context != null && context instanceof ActivityBase)
            {
                ActivityBase activityBase = (ActivityBase) context;
                activityBase.processServerAction(serverAction);
            }

            if (floatNoticeMessage.isCloseAfterClick()) {
                setVisibility(GONE);
                setMessageClose(floatNoticeMessage);
            }
        }
    }
}
