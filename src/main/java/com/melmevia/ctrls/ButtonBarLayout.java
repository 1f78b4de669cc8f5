/*
 * Shows toolbar buttons in a horizontal list and refreshes them on a timer. A TimerTask builds a
 * ToolbarData, requests its items on the timer's own thread and posts the resulting list to the
 * handler with arg1 set to MSG_RELOAD_DATA. handleMessage then rebuilds the adapter when the list
 * is not empty. The first run comes five minutes after inflation and then every 30 minutes;
 * detaching cancels the timer and attaching again starts a new one.
 */
package com.melmevia.ctrls;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.melmevia.R;
import com.melmevia.apputils.ServerAction;
import com.melmevia.apputils.ToolbarData;
import com.melmevia.apputils.ToolbarItem;
import com.melmevia.ctrls.ptr.HorizontalListView;
import com.melmevia.utils.HandlerUtil;
import com.melmevia.utils.ImageLoadUtil;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class ButtonBarLayout extends HorizontalListView implements HandlerUtil.Callback  {

    //data
    private final int MSG_RELOAD_DATA = 1000;

    private Timer mLoadDataTimer;
    private TimerTask mLoadDataTimerTask;
    /**
     * 1000 * 60 * 30 = 1,800,000 ms between runs.
     */
    private static final int UPDATE_TIME = 1000 * 60 * 30;  // 30 min
    ButtonBarAdapter mAdapter;

    public interface OnItemClickListener {
        void onToolbarItemClick(View view, int toolbarItemId, ServerAction sa);
    }

    private OnItemClickListener mClickListener;

    public void setOnItemClickListener(OnItemClickListener click) {
        mClickListener = click;
    }

    // handler
    protected Handler mHandler;

    public ButtonBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        //init
        mLoadDataTimer = new Timer();
        // Runs on the Timer's background thread; the buttons are only changed later, in
        // handleMessage.
        mLoadDataTimerTask = new TimerTask() {
            @Override
            public void run() {
                ToolbarData toolbarData = new ToolbarData();
                toolbarData.requestToolbarItemData();
                Message msg = new Message();
                msg.obj = toolbarData.getListToolbarBtn();
                msg.arg1 = MSG_RELOAD_DATA;
                mHandler.sendMessage(msg);
            }
        };

        //set handle message
        mHandler = new HandlerUtil.WeakReferenceHandler(this);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void handleMessage(Message msg) {
        // Messages without this arg1 value are ignored, and an empty result keeps the current
        // buttons.
        if (msg.arg1 == MSG_RELOAD_DATA) {
            ArrayList<ToolbarItem> list= (ArrayList<ToolbarItem>)msg.obj;
            if (!list.isEmpty()) {
                initLayout(list);
            }
        }

    }

    public void initLayout(ArrayList<ToolbarItem> list ){
        // A new adapter is made on each call. For a null or empty list it is never set on the
        // view, so the shown buttons stay while mAdapter refers to the new, empty adapter.
        mAdapter = new ButtonBarAdapter();
        if(list==null || list.isEmpty())
            return;

        // Appending at the end of the fresh, empty list amounts to copying the items.
        mAdapter.mButtonList.addAll(mAdapter.mButtonList.size(), list);
        this.setAdapter(mAdapter);
    }

    @Override
    protected void onFinishInflate() {
        // The task goes onto the timer created in the constructor; onAttachedToWindow schedules
        // nothing while that timer is still set.
        super.onFinishInflate();

        // 延迟五分钟启动定时拉取菜单栏任务
        mLoadDataTimer.schedule(mLoadDataTimerTask, 1000 * 60 * 5, UPDATE_TIME);
    }

    /**
     * The timer thread holds this view, so it ends when the view leaves its window. A view shown
     * again gets a new timer with the same delays.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mLoadDataTimer.cancel();
        // A null field is what tells onAttachedToWindow to build a new timer.
        mLoadDataTimer = null;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mLoadDataTimer == null) {
            mLoadDataTimer = new Timer();
            // A TimerTask that has been scheduled once cannot be scheduled again, so a new wrapper
            // task calls the original task's run.
            mLoadDataTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    mLoadDataTimerTask.run();
                }
            }, 1000 * 60 * 5, UPDATE_TIME);
        }
    }

    public class ButtonBarAdapter extends BaseAdapter {
        /**
         * Filled only by initLayout; the list position equals the row position.
         */
        private ArrayList<ToolbarItem> mButtonList = new ArrayList<>();

        @Override
        public int getCount() {
            return mButtonList.size();
        }

        @Override
        public Object getItem(int index) {
            return mButtonList.get(index);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View itemView, ViewGroup viewGroup) {
            // A new row is inflated on every call, and the recycled itemView is not reused.
            View view = LayoutInflater.from(getContext()).inflate(R.layout.item_toolbar_button, viewGroup, false);

            if (view != null) {
                final ToolbarItem info = (ToolbarItem) getItem(position);
                // A null entry yields a null row view.
                if (info == null) {
                    return null;
                }
                ImageView ivIcon= (ImageView)view.findViewById(R.id.iv_toolbar_icon);
                if(null!=ivIcon){
                    // The icon loads from the item's URL through the shared ImageLoadUtil
                    // instance.
                    ImageLoadUtil.getInstance().loadImage(ivIcon,info.getIconUrl());
                }

                final ServerAction sa = info.getServerAction();

                View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Clicks are dropped while no listener is set. The listener receives the
                        // item id and the server action captured when the row was built.
                        if(mClickListener != null){
                            mClickListener.onToolbarItemClick(view, info.getId(), sa);
                        }
                    }
                };
                view.setOnClickListener(listener);
            }
            return view;
        }
    }
}
