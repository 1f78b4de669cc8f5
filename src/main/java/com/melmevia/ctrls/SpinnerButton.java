/*
 * Button that shows the name of a selected AreaItem and, when clicked, opens a PopupWindow the
 * size of the content area listing the items held by SpinnerAdapter. Tapping a row closes the
 * popup and, if a different row was chosen, updates mSelectPos and the text and calls the
 * listener; setSelectPos and setSelectPosById change the selection without calling it. setList
 * appends items and clearData cuts the list back to its first entry.
 */
package com.melmevia.ctrls;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melmevia.R;
import com.melmevia.apputils.AreaItem;
import com.melmevia.utils.AppUtils;

import java.util.ArrayList;

/**
 * 属性选择按钮
 *
 */
public class SpinnerButton extends Button implements View.OnClickListener {

    public interface OnSpinnerItemSelectedListener {
        void onSpinnerItemSelected(View v, int position);
    }

    private OnSpinnerItemSelectedListener mListener;
    protected PopupWindow mPopupWnd;
    /**
     * An index into mAdapter.listText; it is not checked against the list size when set.
     */
    private int mSelectPos = 0;


    /**
     * pop window title。
     */
    private String mPopTitle = "";
    private SpinnerAdapter mAdapter = new SpinnerAdapter();

    public void setPopTitle(String title) {
        mPopTitle = title;
    }

    public void setListener(OnSpinnerItemSelectedListener listener) {
        this.mListener = listener;
    }

    public int getSelectPos() {
        return mSelectPos;
    }

    /**
     * An index outside the list makes ArrayList.get throw inside getSelectItem, after mSelectPos
     * is already stored; a null element leaves the text unchanged.
     */
    public void setSelectPos(int pos) {
        mSelectPos = pos;
        AreaItem item = getSelectItem();
        if (item != null) {
            setText(item.getName());
        }
    }

    public void setSelectPosById(int id) {
        ArrayList<AreaItem> list = mAdapter.listText;
        // The loop does not stop at a match, so with duplicate ids the last matching row is
        // selected; no match leaves the selection as it was.
        for (int i = 0; i < list.size(); i++) {
            AreaItem item = list.get(i);
            if (item != null && item.getId() == id) {
                setSelectPos(i);

            }
        }
    }

    /**
     * Throws while the list is empty, since the default position 0 does not exist.
     */
    public AreaItem getSelectItem() {
        return (AreaItem) mAdapter.getItem(mSelectPos);
    }

    public SpinnerButton(Context context) {
        this(context, null);
    }

    public SpinnerButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SpinnerButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setOnClickListener(this);
        //set the drawable button.
        Resources res = context.getResources();
        Drawable drawableDown = res.getDrawable(R.drawable.icon_arr_down);
        assert drawableDown != null;
        // setCompoundDrawables uses the drawable's own bounds, so they are set first, to 16 by 8
        // dp; the arrow sits to the right of the text.
        drawableDown.setBounds(0, 0, AppUtils.dp2px(16), AppUtils.dp2px(8));
        setCompoundDrawables(null, null, drawableDown, null);
    }


    public void onClick(View v) {

        if (v == this) {
            showItemPop();
        }
    }

    /**
     * pop window and item adapter
     */
    public class SpinnerAdapter extends BaseAdapter {

        private ArrayList<AreaItem> listText = new ArrayList<AreaItem>();

        @Override
        public int getCount() {
            return listText.size();
        }

        @Override
        public Object getItem(int position) {
            return listText.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public View getView(final int i, View view, ViewGroup viewGroup) {

            // A new row is inflated on every call, and the recycled view passed in is not reused.
            view = LayoutInflater.from(getContext()).inflate(R.layout.item_location, null);
            if (view == null) return null;

            AreaItem item = (AreaItem) getItem(i);

            if (item == null) return null;

            final TextView tvLocation = (TextView) view.findViewById(R.id.tv_location);
            if (tvLocation != null)
                tvLocation.setText(item.getName());

            view.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {

                    // The popup closes on any row tap; picking the already selected position does
                    // not call the listener.
                    hide();
                    if (mSelectPos != i) {
                        mSelectPos = i;
                        setText(((AreaItem) getItem(i)).getName());
                        if (mListener != null)
                            mListener.onSpinnerItemSelected(SpinnerButton.this, i);
                    }
                }
            });

            return view;
        }
    }

    void showItemPop() {
        // The popup is built once and reused until hide() clears it, so its title and size are
        // fixed when it is created. A popup dismissed by the window itself rather than through
        // hide() stays cached and is shown again as it was.
        if (mPopupWnd == null) {

            View contentView = LayoutInflater.from(getContext()).inflate(R.layout.popup_spinner_button, null);
            if (contentView == null) return;
            TextView title = (TextView) contentView.findViewById(R.id.tv_popup_title);

            View lineView = contentView.findViewById(R.id.v_popup_line);
            ListView lv = (ListView) contentView.findViewById(R.id.lv_spinner);
            // If the layout lacks any of these views nothing is shown, and mPopupWnd stays null,
            // so the next click tries again.
            if (title == null || lineView == null || lv == null)
                return;

            if (mPopTitle.isEmpty()) {
                title.setVisibility(View.GONE);
                lineView.setVisibility(View.GONE);
            } else {
                title.setText(mPopTitle);
            }
            lv.setAdapter(mAdapter);

            // Width and height come from the activity's content view, so the popup covers that
            // area.
            Rect rect = new Rect();
            getRootView().findViewById(
                    android.R.id.content).getDrawingRect(rect);
            // init popup
            int nWidth = rect.width();
            int nHeight = rect.height();
            mPopupWnd = new PopupWindow(contentView, nWidth, nHeight, true);

            ColorDrawable dw = new ColorDrawable(0x7f333333);
            mPopupWnd.setBackgroundDrawable(dw);
            mPopupWnd.setClippingEnabled(true);
        }

        // display
        mPopupWnd.showAtLocation(SpinnerButton.this, Gravity.BOTTOM, 0, 0);
    }

    /**
     * Clearing mPopupWnd makes the next showItemPop build a fresh popup with the current title.
     */
    void hide() {
        if (mPopupWnd != null) {
            mPopupWnd.dismiss();
            mPopupWnd = null;
        }
    }

    /**
     * add new source.
     */
    public void setList(ArrayList<AreaItem> list) {
        // Null or empty input is ignored; items are appended after the existing ones, and the
        // selection index is left as it was.
        if (list == null || list.isEmpty()) return;
        mAdapter.listText.addAll(mAdapter.listText.size(), list);
        mAdapter.notifyDataSetChanged();

    }

    /**
     * clear the old city
     */
    public void clearData(int start) {
        // Keeps only the first entry and shows its name. Throws when the list is empty. mSelectPos
        // goes back to that entry, so no index into the old list is kept.
        AreaItem item = mAdapter.listText.get(0);
        mAdapter.listText.clear();
        mAdapter.listText.add(item);
        mAdapter.notifyDataSetChanged();
        mSelectPos = 0;
        setText(item.getName());
    }
}
