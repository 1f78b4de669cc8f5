/*
 * Shows the bulletin list. onInitializeView binds the ViewStack and ListView, installs
 * BulListAdapter and starts a load. The adapter's GetBulTask fills a fresh BulletinList off the UI
 * thread. onPostExecute swaps it into the adapter, and onGetBulEnd hides the waiting indicator,
 * refreshes the rows and picks the ViewStack page. Tapping a row opens the host ActivityBulletin's
 * detail view only when its description is cut off, and onDestroyView cancels a load still in
 * flight.
 */
package com.melmevia.ui.pages;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melmevia.R;
import com.melmevia.apputils.BulletinItem;
import com.melmevia.apputils.BulletinList;
import com.melmevia.ctrls.ViewStack;
import com.melmevia.ui.ActivityBase;
import com.melmevia.ui.ActivityBulletin;
import com.melmevia.utils.AppUtils;
import com.melmevia.utils.StringTools;

import java.util.ArrayList;
import java.util.NoSuchElementException;

public class FragmentBulBulletin extends FragmentBase {

    public int getLayoutId() {
        return R.layout.fragment_bul_bulletin;
    }

    private ViewStack mViewStack;
    private ListView mListView;

    @Override
    public void onInitializeView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Both views must exist in fragment_bul_bulletin; a missing one stops view creation with
        // NoSuchElementException.
        mViewStack = (ViewStack) container.findViewById(R.id.vs_bulletin);
        if (mViewStack == null) {
            throw new NoSuchElementException("cannot find ViewStack vs_bulletin");
        }

        mListView = (ListView) container.findViewById(R.id.listview_bulletin);
        if (mListView == null) {
            throw new NoSuchElementException("cannot find ListView listview_bulletin");
        }

        mAdapter = new BulListAdapter();
        mListView.setAdapter(mAdapter);

        // Loads once per fragment instance, because FragmentBase runs onInitializeView only when
        // it first inflates the view.
        mAdapter.requestBulletin();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancelling keeps a late result from touching views that are gone; a cancelled AsyncTask
        // runs onCancelled instead of onPostExecute.
        if(mAdapter.mGetBulTask != null) {
            mAdapter.mGetBulTask.cancel(true);
            mAdapter.mGetBulTask = null;
        }
    }

    private BulListAdapter mAdapter;

    class BulListAdapter extends BaseAdapter {

        private int mSelectedPos = -1;
        private LayoutInflater inflater;
        protected GetBulTask mGetBulTask;

        public BulListAdapter() {

            // getActivity() is dereferenced here, so the adapter must be built while the fragment
            // is attached.
            inflater = getActivity().getLayoutInflater();
        }

        /**
         * The adapter owns this list. The background task fills a new list, which onPostExecute
         * puts here on the UI thread, so getCount/getItem never read a list being filled.
         */
        protected BulletinList bulletinlist = new BulletinList();

        @Override
        public int getCount() {

            // A null inner list counts as empty, so the list shows no rows instead of throwing.
            return bulletinlist.getListBul() != null ? bulletinlist.getListBul().size() : 0;
        }

        @Override
        public Object getItem(int position) {

            return bulletinlist.getListBul() != null ? bulletinlist.getListBul().get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the id, so ids are not stable across reloads.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            BulletinItem bulItem = (BulletinItem) getItem(position);
            if (bulItem != null) {
                ViewHolder holder;
                // Holder pattern: a new row is inflated and its TextViews are cached in the tag,
                // while a recycled row reuses the cached ones.
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.item_bulletin, null);
                    holder = new ViewHolder();
                    holder.tvBulTitle = (TextView) convertView.findViewById(R.id.tv_msg_title);
                    holder.tvBulDesc = (TextView) convertView.findViewById(R.id.tv_msg_desc);
                    holder.tvBulTime = (TextView) convertView.findViewById(R.id.tv_msg_time);
                    holder.tvBulDetail = (TextView) convertView.findViewById(R.id.tv_msg_detail);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                holder.tvBulTitle.setText(bulItem.getBulTitle());
                holder.tvBulDesc.setText(bulItem.getBulDesc());
                Long bultime = bulItem.getBulTimestamp();
                String timeformated = formatTime(bultime);
                holder.tvBulTime.setText(timeformated);

                // Show the "detail" hint only when the description is truncated
                final TextView tvDesc = holder.tvBulDesc;
                final TextView tvDetail = holder.tvBulDetail;
                tvDesc.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The layout's text differs from the text that was set when the
                        // description is cut short. INVISIBLE rather than GONE keeps the row
                        // height the same in both cases.
                        String layoutText = tvDesc.getLayout().getText().toString();
                        if (layoutText.equals(tvDesc.getText())) {
                            tvDetail.setVisibility(View.INVISIBLE);
                        } else {
                            tvDetail.setVisibility(View.VISIBLE);
                        }

                        // The listener removes itself after its first pass, so each bind checks
                        // once and recycled rows do not pile up listeners.
                        tvDesc.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });

                convertView.setClickable(true);
                // The listener is replaced on each bind, so a recycled row reports its current
                // position.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onClickItem(position);
                    }
                });
            }

            return convertView;
        }

        public void requestBulletin() {
            // Only the latest request should deliver a result, so the previous task is cancelled
            // before a new one starts.
            if (mGetBulTask != null) {
                mGetBulTask.cancel(true);
            }

            ActivityBase activity = (ActivityBase) getActivity();
            if (activity != null) {
                activity.showWaiting(true, "");
            }
            mGetBulTask = new GetBulTask();
            // Passing a new BulletinList leaves bulletinlist untouched until onPostExecute swaps
            // it in.
            mGetBulTask.execute(new BulletinList());
        }

        class GetBulTask extends AsyncTask<BulletinList, Integer, Boolean> {
            private BulletinList mList;

            @Override
            protected Boolean doInBackground(BulletinList... params) {
                mList = params[0];
                // Returns false without a request when the list is null. onPostExecute decides by
                // the list's return code rather than by this Boolean.
                return params[0] != null && params[0].requestBulletin();
            }

            @Override
            protected void onPostExecute(Boolean success) {
                super.onPostExecute(success);
                // -1 stands for "no list"; onGetBulEnd treats only a return code of 0 as success.
                int code = -1;
                if (mList != null) {
                    bulletinlist = mList;
                    code = bulletinlist.getRetCode();
                }
                onGetBulEnd(code);
            }
        }

        void onGetBulEnd(int code) {
            ActivityBase activity = (ActivityBase) getActivity();
            if (activity != null) {
                activity.showWaiting(false, "");
            }

            // Only a zero code with at least one item triggers a refresh of the rows.
            if (code == 0) {
                ArrayList<BulletinItem> listbul = bulletinlist.getListBul();
                if (!listbul.isEmpty()) {
                    notifyDataSetChanged();
                }
            }

            // The page is chosen from the list size whatever the code: child 0 for an empty list,
            // child 1 when there are rows.
            if (bulletinlist.getListBul().size() == 0) {
                mViewStack.selectView(0);
            } else {
                mViewStack.selectView(1);
            }
        }

        void onClickItem(int pos) {

            // Child views are indexed relative to the first visible row
            View itemView = mListView.getChildAt(pos - mListView.getFirstVisiblePosition());
            // A row that is not on screen skips the check and opens the detail. Example: with
            // first visible position 5, pos 7 maps to child index 2.
            if (itemView != null) {
                TextView tvDesc = (TextView) itemView.findViewById(R.id.tv_msg_desc);
                if (tvDesc != null) {
                    String desc = tvDesc.getLayout().getText().toString();
                    // An untruncated description is already fully readable in the row, so the tap
                    // does nothing.
                    if (desc.equals(tvDesc.getText())) {
                        return;
                    }
                }
            }

            ArrayList<BulletinItem> listbul = bulletinlist.getListBul();
            BulletinItem info = listbul.get(pos);
            if (info != null) {
                String title = info.getBulTitle();
                String desc = info.getBulDesc();
                Long time = info.getBulTimestamp();

                // Expects the host to be ActivityBulletin; the cast throws ClassCastException
                // otherwise.
                ActivityBulletin activity = (ActivityBulletin) getActivity();
                if (activity != null) {
                    activity.showMsgDetail(getString(R.string.bul_bul_detail), title, desc, time);
                }
            }
        }

        class ViewHolder {
            TextView tvBulTitle;
            TextView tvBulDesc;
            TextView tvBulTime;
            TextView tvBulDetail;
        }

        /**
         * Formats the timestamp with the time_format2 pattern, and returns an empty string when no
         * application context is available.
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


    }

}
