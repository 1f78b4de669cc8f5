/*
 * Shows the goods categories as a list that loads in the background, and sends the user either to
 * search or to the goods of a tapped category. onInitializeView wires the search bar and the list,
 * attaches a GoodsTypeAdapter and starts its load. The adapter's GetGoodsTypeTask builds a
 * GoodsTypeList off the main thread, and onPostExecute swaps that list in and refreshes the rows.
 * Taps go through onClickItem, which reads the same adapter data, reports the click with the type
 * id and asks the main activity to show that type's goods. Until a load succeeds, the adapter
 * reports zero rows.
 */
package com.melmevia.ui.pages;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.melmevia.R;
import com.melmevia.apputils.GoodsTypeInfo;
import com.melmevia.apputils.GoodsTypeList;
import com.melmevia.utils.ImageLoadUtil;
import com.melmevia.utils.ReportUtils;
import com.melmevia.utils.StringTools;

import java.util.NoSuchElementException;

public class FragmentCategory extends FragmentBase implements View.OnClickListener{

	private ListView mTypeListVW;
	private GoodsTypeAdapter mAdapter;
	
	public FragmentCategory() {
		super();
	}

	@Override
	public int getLayoutId() {
		return R.layout.fragment_category;
	}

	@Override
	public void onInitializeView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The search bar is optional in the layout; if it is absent, no search entry point is
		// wired and the page still works.
		LinearLayout llGoSearch = (LinearLayout) container.findViewById(R.id.ll_go_search);
		if (llGoSearch != null) {
			llGoSearch.setOnClickListener(this);
		}
		
		mTypeListVW = (ListView) container.findViewById(R.id.lst_goods_type_btn);
		
		// The list is required: without it the fragment throws, and the adapter and load are never
		// set up.
		if (mTypeListVW == null) {
			throw new NoSuchElementException("cannot find ListView lst_goods_type_btn");
		} else {
			mAdapter = new GoodsTypeAdapter();
			mTypeListVW.setAdapter(mAdapter);
			
			mTypeListVW.setOnItemClickListener(new AdapterView.OnItemClickListener(){

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					onClickItem(position);
				}
				
			});
			
			// The load starts only after the adapter and the click listener are attached, so a
			// finished load refreshes a list that is already bound.
			mAdapter.requestGoodsType();
		}
	}	
	@Override
	public void onFragmentActivated() {
	}

	@Override
	public void onFragmentDeactivated() {
	}
	
	@Override
	public void onClick(View v) {
		if (v != null) {
			switch (v.getId()) {
			case R.id.ll_go_search:
				FragmentCategory.this.clickReport("search", null);
				FragmentCategory.this.getMainActivity().showSearchPage();
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * pos is a list position; getItemId returns the position, so it indexes straight into the
	 * adapter's data. getItem gives null while nothing is loaded, and then the tap does nothing.
	 */
	void onClickItem(int pos) {
		GoodsTypeInfo typeInfo = (GoodsTypeInfo) mAdapter.getItem(pos);
		
		if (typeInfo != null) {
			ReportUtils.ReportParam reportParam = new ReportUtils.ReportParam();
			reportParam.addProperty("id", typeInfo.getTypeId());
			FragmentCategory.this.clickReport("type",reportParam);
			
			// The type id is held as a string in GoodsTypeInfo, so it is converted here before
			// being passed to showGoodsByType along with the display name.
			int typeid = StringTools.string2Int(typeInfo.getTypeId());
			
			getMainActivity().showGoodsByType(typeid ,typeInfo.getTypeName());
		}
	}
	
	class GoodsTypeAdapter extends BaseAdapter {
		
		class ViewHolder {
			public ImageView ivTypeIcon;
			public TextView tvTypeName;
		}
		
		/**
		 * Stays null until the first successful load; getCount and getItem check it so that an
		 * unloaded adapter shows an empty list.
		 */
		GoodsTypeList goods_type_list;
		private GetGoodsTypeTask mGetGoodsTypeTask;
		
		/**
		 * doInBackground runs on a worker thread and onPostExecute on the main thread, so
		 * goods_type_list is only ever assigned on the main thread.
		 */
		class GetGoodsTypeTask extends AsyncTask<Integer, Integer, GoodsTypeList> {

			@Override
			protected
			GoodsTypeList doInBackground(Integer... params) {
				GoodsTypeList goodsTypeList = new GoodsTypeList();
				goodsTypeList.requestGoodsTypeList();
				return goodsTypeList;
			}
			
			@Override
			protected void onPostExecute(GoodsTypeList lst) {
				super.onPostExecute(lst);
				// A result without a type list is ignored and the earlier data stays on screen;
				// because of this, getCount and getItem can call getListTypeInfo without a further
				// null check.
				if( (lst != null) && (lst.getListTypeInfo() != null) ){
					goods_type_list = lst;
					notifyDataSetChanged();
				}				
			}
		}
		
		@Override
		public int getCount() {
			return 	goods_type_list != null ? goods_type_list.getListTypeInfo().size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return 	goods_type_list != null ? goods_type_list.getListTypeInfo().get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A row is inflated and its child views are cached in a ViewHolder tag only when no
			// recycled view is passed in.
			if(convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(getContext());
				convertView = inflater.inflate(R.layout.item_goods_type2, null);
				holder = new ViewHolder();
				holder.ivTypeIcon = (ImageView) convertView.findViewById(R.id.iv_type_icon);
				holder.tvTypeName = (TextView) convertView.findViewById(R.id.iv_type_name);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			String name = ((GoodsTypeInfo)getItem(position)).getTypeName();
			// A missing name clears the text, and a missing icon clears the image, so a recycled
			// row never shows the previous item's name or picture.
			if (name != null && !name.isEmpty()){
				holder.tvTypeName.setText(name);
			} else {
				holder.tvTypeName.setText("");
			}
			String icon = ((GoodsTypeInfo)getItem(position)).getTypeIcon();
			if (icon != null && !icon.isEmpty()){
				ImageLoadUtil.getInstance().loadImage(holder.ivTypeIcon, icon);
			} else {
				holder.ivTypeIcon.setImageDrawable(null);
			}
			return convertView;
			
		}
		
		public void requestGoodsType() {
			// A running load is cancelled first; a cancelled AsyncTask does not reach
			// onPostExecute, so only the newest task's result is applied.
			if (mGetGoodsTypeTask != null) {
				mGetGoodsTypeTask.cancel(true);
			}

			mGetGoodsTypeTask = new GetGoodsTypeTask();
			mGetGoodsTypeTask.execute(0);
		}
	}
	
}
