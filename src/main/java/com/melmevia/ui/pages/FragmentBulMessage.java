/*
 * Shows the private message list with paging. Its rows live in the shared MessageList held by the
 * PrivateMessageUtils singleton, and the adapter only reads that list. The adapter is registered
 * as the singleton's listener from view creation until view destruction. requestMessage(true)
 * forces a refresh and onLoadMore asks for more, and each result arrives in onMessageUpdate. There
 * the fragment hides the waiting indicator, refreshes the rows, shows the empty view or marks
 * loading complete, and fetches again when the rows do not fill the screen. Tapping a row marks it
 * read, and deleting removes it locally; both then notify the server on a new thread.
 */
package com.melmevia.ui.pages;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melmevia.R;
import com.melmevia.apputils.Index;
import com.melmevia.apputils.MessageItem;
import com.melmevia.apputils.MessageList;
import com.melmevia.ctrls.LoadMoreListView;
import com.melmevia.ctrls.ViewStack;
import com.melmevia.ui.ActivityBase;
import com.melmevia.utils.AppUtils;
import com.melmevia.utils.PrivateMessageHandler;
import com.melmevia.utils.PrivateMessageUtils;
import com.melmevia.utils.StringTools;
import com.melmevia.utils.network.HttpUtils;

import java.util.ArrayList;
import java.util.NoSuchElementException;

public class FragmentBulMessage extends FragmentBase {

    public int getLayoutId(){
        return R.layout.fragment_bul_message;
    }
    private ViewStack mViewStack;
    private LoadMoreListView mListView;
    private MsgListAdapter mAdapter;

    @Override
    public void onInitializeView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Both views must exist in fragment_bul_message; a missing one stops view creation with
        // NoSuchElementException.
        mViewStack = (ViewStack) container.findViewById(R.id.vs_message);
        if (mViewStack == null) {
            throw new NoSuchElementException("cannot find ViewStack vs_message");
        }

        mListView = (LoadMoreListView) container.findViewById(R.id.listview_message);
        if (mListView == null) {
            throw new NoSuchElementException("cannot find ListView listview_message");
        }

        mAdapter = new MsgListAdapter();
        mListView.setAdapter(mAdapter);
        // The adapter also acts as the load-more listener, so the list calls its onLoadMore when
        // more rows are wanted.
        mListView.setOnLoadMoreListener(mAdapter);
        mListView.initFooterView(R.layout.load_more_footer);

        // The list page is shown first; onMessageUpdate switches to ll_no_message when nothing is
        // loaded.
        mViewStack.selectViewById(R.id.listview_message);

        // This waiting indicator is hidden in onMessageUpdate, on its error branch as well.
        ActivityBase activity = (ActivityBase) getActivity();
        if (activity != null) {
            activity.showWaiting(true, "");
        }

        // Registered before the first request, so that request's result reaches onMessageUpdate.
        PrivateMessageUtils.getInstance().addPrivateMessageListener(mAdapter);

        mAdapter.requestMessage(true);

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregistering stops the singleton from calling into an adapter whose views are
        // destroyed.
        PrivateMessageUtils.getInstance().removePrivateMessageListener(mAdapter);
    }

    class MsgListAdapter extends BaseAdapter implements LoadMoreListView.OnLoadMoreListener, PrivateMessageUtils.PrivateMessageCallback {

        private LayoutInflater inflater;
        public MsgListAdapter() {

            inflater = getActivity().getLayoutInflater();
        }

        @Override
        public int getCount() {

            // Reads the singleton's list on every call, so changes made elsewhere appear at the
            // next notifyDataSetChanged.
            return PrivateMessageUtils.getInstance().getMessageList().getListMsg() != null ? PrivateMessageUtils.getInstance().getMessageList().getListMsg().size() : 0;
        }

        @Override
        public Object getItem(int position) {

            return PrivateMessageUtils.getInstance().getMessageList().getListMsg() != null ? PrivateMessageUtils.getInstance().getMessageList().getListMsg().get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            MessageItem item = (MessageItem) getItem(position);
            if (item != null) {
                ViewHolder holder;
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.item_message, null);
                    holder = new ViewHolder();
                    holder.tvMsgTitle = (TextView) convertView.findViewById(R.id.tv_msg_title);
                    holder.tvMsgDesc = (TextView) convertView.findViewById(R.id.tv_msg_desc);
                    holder.tvMsgTime = (TextView) convertView.findViewById(R.id.tv_msg_time);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                // A clicked message counts as read, so the row dims as soon as it is tapped,
                // before the server hears of it. Read rows shift one step lighter: the title goes
                // from dark to medium gray and the text from medium to light.
                boolean read = item.isRead() || item.isClicked();
                holder.tvMsgTitle.setText(item.getMsgTitle());
                holder.tvMsgTitle.setTextColor(convertView.getResources().getColor(read ? R.color.font_gray_medium : R.color.font_gray_dark));
                holder.tvMsgDesc.setText(item.getMsgContent());
                holder.tvMsgDesc.setTextColor(convertView.getResources().getColor(read ? R.color.font_gray_light : R.color.font_gray_medium));
                Long bultime = item.getMsgTimestamp();
                String timeformated = formatTime(bultime);
                holder.tvMsgTime.setText(timeformated);

                LinearLayout llMsgBody = (LinearLayout) convertView.findViewById(R.id.ll_msg_body);
                if (llMsgBody != null) {
                    // Both listeners are replaced on each bind, so a recycled row acts on its
                    // current position.
                    llMsgBody.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onClickItem(v, position);
                        }
                    });
                }

                ImageButton btnDelete = (ImageButton) convertView.findViewById(R.id.ib_delete_msg);
                if (btnDelete != null) {
                    btnDelete.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            deleteMsg(position);
                        }
                    });
                }
            }

            return convertView;
        }

        void onClickItem(View v, int pos) {
            ArrayList<MessageItem> listmsg = PrivateMessageUtils.getInstance().getMessageList().getListMsg();
            // Nothing happens for a null view or an empty or null list.
            if (v != null && listmsg != null && !listmsg.isEmpty()) {
                final MessageItem info = listmsg.get(pos);
                if (info != null) {
                    // Only the first tap sends the read notice; later taps just refresh the rows.
                    if (!info.isClicked()){
                        info.setClicked(true);
                        info.setRead(true);

                        final String msgId = info.getMsgId();
                        // The HTTP call runs on its own thread, keeping network work off the UI
                        // thread; its result is not checked.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                notifyServerReadMsg(msgId);
                            }
                        }).start();
                    }
                    notifyDataSetChanged();
                }
            }
        }

        void deleteMsg(int pos) {
            MessageItem item = (MessageItem) getItem(pos);
            if (item != null) {
                final String msgId = item.getMsgId();
                // The id is read before removal. The row leaves the shared list and the display
                // refreshes before the server call starts, so the row disappears whatever that
                // call returns.
                PrivateMessageUtils.getInstance().getMessageList().getListMsg().remove(pos);
                notifyDataSetChanged();

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        notifyServerDeleteMsg(msgId);
                    }
                }).start();
            }
        }

        void notifyServerReadMsg(String msgId) {
            String urlReadMsg = Index.URL_MESSAGE_READ;
            // Fills the {uid}, {token} and {msgid} placeholders of the read URL template from the
            // login info and the message id, then issues a GET.
            urlReadMsg = urlReadMsg.replace("{uid}", AppUtils.getLoginInfo().getUserId());
            String url = urlReadMsg.replace("{token}", AppUtils.getLoginInfo().getOptToken());
            url = url.replace("{msgid}", msgId);
            HttpUtils.doGet(url);
        }

        void notifyServerDeleteMsg(String msgId) {
            // Same placeholder filling as notifyServerReadMsg, applied to the delete URL template.
            String urlDeleteMsg = Index.URL_MESSAGE_DELETE;
            urlDeleteMsg = urlDeleteMsg.replace("{uid}", AppUtils.getLoginInfo().getUserId());
            String url = urlDeleteMsg.replace("{token}", AppUtils.getLoginInfo().getOptToken());
            url = url.replace("{msgid}", msgId);
            HttpUtils.doGet(url);
        }

        class ViewHolder {
            TextView tvMsgTitle;
            TextView tvMsgDesc;
            TextView tvMsgTime;
        }

        /**
         * Same formatting as the bulletin page: the time_format2 pattern, or an empty string when
         * there is no application context.
         */
        public String formatTime(Long time) {
            String timeFormatted = "";
            Context context = AppUtils.getContext();
            if (context != null) {
                String time_format = context.getString(R.string.time_format2);
                timeFormatted = StringTools.timestamp2String(time, time_format);
            }

            return timeFormatted;
        }

        @Override
        public void onLoadMore() {
            // Later loads use the non-forced update; only the first request forces one.
            requestMessage(false);
        }

        @Override
        public void onMessageUpdate(PrivateMessageHandler bmHandler, MessageList resultList) {

            if (!isAdded() || getContext() == null) {
                ///没加到界面上，跳过吧
                return;
            }

            // A result counts as an error only when it is empty and carries a nonzero code; a
            // non-empty result with an error code still takes the success path.
            if ((resultList.getListMsg().size() <= 0) && resultList.getErrorCode() != 0) {
                String sLoadFailed = getString(R.string.net_error_load_good_list_failed);
                sLoadFailed = sLoadFailed.replace("{title}", getString(R.string.bulletin_message));
                Toast.makeText(getActivity(), sLoadFailed, Toast.LENGTH_SHORT).show();
                // Ends the footer's loading state so that another load-more can start.
                mListView.onLoadMoreComplete();
                ((ActivityBase) getActivity()).showWaiting(false, "");
            } else {
                mListView.onLoadMoreComplete();
                notifyDataSetChanged();

                ActivityBase activity = (ActivityBase) getActivity();
                if (activity != null) {
                    activity.showWaiting(false, "");
                }

                // These checks use the handler's accumulated list, not just the rows of this
                // result.
                MessageList listAll = bmHandler.getMessageList();
                if (listAll.getListMsg().size() == 0) {
                    mViewStack.selectViewById(R.id.ll_no_message);
                } else {
                    // When the loaded count equals the server's total, loading is marked complete
                    // and no further pages are pulled.
                    if (listAll.getTotalCnt() == listAll.getListMsg().size()) {
                        listAll.setLoadCompleted(true);
                    }else {
                        int lastVisiblePos = mListView.getLastVisiblePosition();
                        int lastPos = mListView.getChildCount() - 1;
                        // Assumes 10 rows per page. Example: getPage() returns 3, so maxPos =
                        // (3-1)*10-1 = 19. If position 19 is the last visible one and also the
                        // last child, which holds when the first row is at the top, every row fits
                        // on screen and another load is started. A last visible position of -1
                        // means no rows are laid out yet.
                        int maxPos = ((PrivateMessageUtils.getInstance().getPage() - 1) * 10 - 1);
                        if (lastVisiblePos == -1 || (lastVisiblePos == maxPos && lastVisiblePos == lastPos)) {
                            //数据低于一个屏幕，自动加载
                            onLoadMore();
                        }
                    }

                }
            }
        }

        public void requestMessage(boolean firstRequest) {

            // The first request uses forceUpdatePrivateMessage; later ones, coming from
            // onLoadMore, use updatePrivateMessage.
            if (firstRequest) {
                PrivateMessageUtils.getInstance().forceUpdatePrivateMessage();
            } else {
                PrivateMessageUtils.getInstance().updatePrivateMessage();
            }
        }
    }
}
