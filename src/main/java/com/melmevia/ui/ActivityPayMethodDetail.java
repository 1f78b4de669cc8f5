/*
 * Lets the user pick a payment method from a two-level tree read from the serializable
 * "paymentlist" extra, and returns the choice. The ListView shows each child of the root. A child
 * with no children of its own is a row with a check mark; a child with children shows them in a
 * GridView through PaySubMethodAdapter. Both adapters write the shared mSelectedSystem, and a tap
 * on either level ends the activity through back().
 */
package com.melmevia.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.melmevia.R;
import com.melmevia.billing.PayBase.PAY_SYSTEM;
import com.melmevia.billing.PayBase.PaymentSystem;

import java.util.ArrayList;
import java.util.NoSuchElementException;

public class ActivityPayMethodDetail extends ActivityBase {

	protected PaymentSystem mPaymentSystem;
	/**
	 * The current choice, read by both adapters to draw check marks and highlights, and returned
	 * by back().
	 */
	protected PAY_SYSTEM mSelectedSystem;
	/**
	 * Starting choice, taken from the "init" extra or, when that is absent or empty, from the
	 * root's first child.
	 */
	protected PAY_SYSTEM mInitSystem;

	private ListView mPayMethodListView;
	protected PayMethodAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pay_method_detail);
		Intent data = getIntent();
		// The tree is required; without it creation fails with UnknownError.
		if (!data.hasExtra("paymentlist")) {
			throw new UnknownError("paymentlist is null or empty.");
		}
		mPaymentSystem = (PaymentSystem) data.getSerializableExtra("paymentlist");
		String initPaySys = data.getStringExtra("init");
		// PAY_SYSTEM.valueOf throws IllegalArgumentException if "init" does not name an enum
		// constant.
		if (initPaySys== null || initPaySys.isEmpty()) {
			mInitSystem=mPaymentSystem.getFirstChild().system;
		}
		else
			mInitSystem = PAY_SYSTEM.valueOf(initPaySys);
		mSelectedSystem = mInitSystem;
		mPayMethodListView = (ListView)findViewById(R.id.lv_pay_method);
		if (mPayMethodListView == null) {
			throw new NoSuchElementException("cannot find ListView lv_pay_method");
		}
		mAdapter = new PayMethodAdapter();

		mPayMethodListView.setAdapter(mAdapter);
	}

	/**
	 * Lets a grid of third-level methods tell the list adapter that one of its items was picked.
	 */
	public interface OnMethodGridItemClickListener {
		void onMethodGridItemClick(PAY_SYSTEM method, PAY_SYSTEM parent);
	}
	
	/**
	 * One row for each direct child of the root, in list order.
	 */
	class PayMethodAdapter extends BaseAdapter implements OnMethodGridItemClickListener{

		@Override
		public int getCount() {
			return mPaymentSystem.lstSubSystem.size();
		}

		@Override
		public Object getItem(int position) {
			return mPaymentSystem.lstSubSystem.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final PaymentSystem ps = (PaymentSystem) getItem(position);
			ViewHolder holder;
			if(convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.item_second_level_pay_method, parent, false);
				holder = new ViewHolder();
				holder.llMethod = (LinearLayout)convertView.findViewById(R.id.ll_second_level_method);
				holder.tvMethodName = (TextView)convertView.findViewById(R.id.tv_method_name);
				holder.tvMethodDesc = (TextView)convertView.findViewById(R.id.tv_method_desc);
				holder.ivMethodChk = (ImageView)convertView.findViewById(R.id.iv_method_check);
				holder.gvSubMethod = (GridView)convertView.findViewById(R.id.gv_sub_method);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			if(convertView == null)
				throw new UnknownError("convertView is a null object.");
			if(holder.llMethod == null || holder.tvMethodName == null || holder.tvMethodDesc == null
					|| holder.ivMethodChk == null || holder.gvSubMethod == null)
				throw new NoSuchElementException("Element in holder instance is a null object");
			holder.tvMethodName.setText(getString(ps.textId));
			if (ps.descId > 0) {
				holder.tvMethodDesc.setText(getString(ps.descId));
				int colorRes = (ps.highLevelTip) ? R.color.app_main : R.color.app_border_color;
				holder.tvMethodDesc.setTextColor(getResources().getColor(colorRes));
			}

			if(ps.hasChildren()) {
				holder.ivMethodChk.setVisibility(View.GONE);
			} else {
				holder.ivMethodChk.setVisibility(View.VISIBLE);

				// A leaf row shows as checked when it is itself the selected system, or when
				// getChild finds the selected system under it.
				if (mSelectedSystem != ps.system && null == ps.getChild(mSelectedSystem)) {
					holder.ivMethodChk.setImageDrawable(getResources().getDrawable(R.drawable.pay_method_unchecked));
				} else {
					holder.ivMethodChk.setImageDrawable(getResources().getDrawable(R.drawable.pay_method_checked));
				}
			}

			if(ps.hasChildren()) {
				holder.gvSubMethod.setVisibility(View.VISIBLE);
				// A new grid adapter is built on every bind, with this list adapter as its
				// listener.
				PaySubMethodAdapter adapter = new PaySubMethodAdapter(ps.lstSubSystem, this);
				holder.gvSubMethod.setAdapter(adapter);
			} else {
				holder.gvSubMethod.setVisibility(View.GONE);
				// Tapping a leaf row selects it and returns at once.
				holder.llMethod.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mSelectedSystem = ps.system;
						notifyDataSetChanged();
						back();
					}
				});
			}
			return convertView;
		}

		@Override
		public void onMethodGridItemClick(PAY_SYSTEM system, PAY_SYSTEM parentSystem) {
			notifyDataSetChanged();
		}

		class ViewHolder {
			LinearLayout llMethod;
			TextView tvMethodName;
			TextView tvMethodDesc;
			ImageView ivMethodChk;
			GridView gvSubMethod;
		}
	
	}

	/**
	 * Adapter for the grid of methods under one parent. Tapping an item selects it, tells the
	 * listener, and returns.
	 */
	class PaySubMethodAdapter extends BaseAdapter {

		protected ArrayList<PaymentSystem> sub_method_list;
		protected OnMethodGridItemClickListener mListener;

		public PaySubMethodAdapter(ArrayList<PaymentSystem> list, OnMethodGridItemClickListener listener) {
			sub_method_list = list;
			mListener = listener;
		}

		@Override
		public int getCount() {
			return sub_method_list.size();
		}

		@Override
		public Object getItem(int position) {
			return sub_method_list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final PaymentSystem ps = (PaymentSystem) getItem(position);
			ViewHolder holder;
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.item_third_level_pay_method, parent, false);
				holder = new ViewHolder();
				holder.ivSubMethodIcon = (ImageView) convertView.findViewById(R.id.iv_sub_method_icon);
				holder.ivSelectedBk = (ImageView) convertView.findViewById(R.id.iv_selected_bk);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			if (convertView == null)
				throw new UnknownError("convertView is a null object.");
			if (holder.ivSubMethodIcon == null || holder.ivSelectedBk == null)
				throw new NoSuchElementException("Element in holder instance is a null object");
			holder.ivSubMethodIcon.setImageResource(ps.imageId);
			// The highlight background shows only on the selected item; INVISIBLE keeps the space
			// it takes in the layout.
			if (mSelectedSystem == ps.system) {
				holder.ivSelectedBk.setVisibility(View.VISIBLE);
			} else {
				holder.ivSelectedBk.setVisibility(View.INVISIBLE);
			}
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mSelectedSystem = ps.system;
					notifyDataSetChanged();
					if (mListener != null) {
						// Passes the picked system and its parent's system to the listener.
						mListener.onMethodGridItemClick(ps.system, ps.parentSystem.system);
					}
					back();
				}
			});
			return convertView;
		}

		class ViewHolder {
			ImageView ivSubMethodIcon;
			ImageView ivSelectedBk;
		}

	}
	
	/**
	 * Returns the selection as the enum constant's name under "select" with RESULT_OK, then
	 * finishes.
	 */
	void back() {
		Intent data = new Intent();
		data.putExtra("select", mSelectedSystem.toString());
		setResult(RESULT_OK, data);
		finish();
	}
	
}
