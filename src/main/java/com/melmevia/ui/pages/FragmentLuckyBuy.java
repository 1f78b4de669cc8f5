package com.melmevia.ui.pages;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.melmevia.R;
import com.melmevia.apputils.GoodData;
import com.melmevia.apputils.GoodList;
import com.melmevia.apputils.PromoteList;
import com.melmevia.apputils.ServerAction;
import com.melmevia.apputils.ToolbarData;
import com.melmevia.ctrls.BannerLayout;
import com.melmevia.ctrls.ButtonBarLayout;
import com.melmevia.ctrls.SlidingTabLayout;
import com.melmevia.ctrls.ptr.PtrClassicFrameLayout;
import com.melmevia.ctrls.ptr.PtrDefaultHandler;
import com.melmevia.ctrls.ptr.PtrFrameLayout;
import com.melmevia.ctrls.ptr.PtrHandler;
import com.melmevia.ui.ActivityBase;
import com.melmevia.ui.ActivityLuckyBuy;
import com.melmevia.utils.AppUtils;
import com.melmevia.utils.ImageLoadUtil;
import com.melmevia.utils.ReportUtils;

import java.util.NoSuchElementException;

/**
 * The home tab (tab 0) of the main pager. It shows the promote banner and the toolbar from the
 * copies the splash cached, and a grid of all goods in the order picked on the sort tabs, paged
 * by load-more and reloaded from page 1 by pull-to-refresh. The float notice bar in the layout
 * feeds itself from FloatNoticeManager.
 */
public class FragmentLuckyBuy extends FragmentBase implements View.OnClickListener,
		BannerLayout.BannerListener, ButtonBarLayout.OnItemClickListener {

	private PtrClassicFrameLayout mPtrFrame;
	private GridView mGoodsGridView;
	private BannerLayout mBannerLayout;
	private ButtonBarLayout mToolbarLayout;
	private LuckyBuyAdapter mAdapter;

	public FragmentLuckyBuy() {
		super();
	}

	@Override
	public int getLayoutId() {
		return R.layout.fragment_lucky_buying;
	}

	@Override
	public void onInitializeView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View btnMsg = container.findViewById(R.id.lucky_buying_btn_msg);
		if (btnMsg != null) {
			btnMsg.setOnClickListener(this);
		}

		mBannerLayout = (BannerLayout) container.findViewById(R.id.bl_banner_promote);
		if (mBannerLayout == null) {
			throw new NoSuchElementException("cannot find BannerLayout bl_banner_promote");
		}
		mBannerLayout.initBanner(inflater, R.layout.banner_promote, R.id.vp_banner_image, R.id.ll_banner_indicator);
		mBannerLayout.setIndicatorNormal(R.drawable.ic_page_indicator);
		mBannerLayout.setIndicatorSelected(R.drawable.ic_page_indicator_focused);
		mBannerLayout.setBannerListener(this);

		mToolbarLayout = (ButtonBarLayout) container.findViewById(R.id.bbl_toolbar);
		if (mToolbarLayout == null) {
			throw new NoSuchElementException("cannot find ButtonBarLayout bbl_toolbar");
		}
		mToolbarLayout.setOnItemClickListener(this);

		mAdapter = new LuckyBuyAdapter();

		SlidingTabLayout sortTabs = (SlidingTabLayout) container.findViewById(R.id.psts_good_orders);
		if (sortTabs == null) {
			throw new NoSuchElementException("cannot find SlidingTabLayout psts_good_orders");
		}
		sortTabs.setDividerColors(0);
		sortTabs.setSelectedIndicatorColors(getResources().getColor(R.color.app_main));
		sortTabs.setTabLayoutEven(true);
		sortTabs.setTabColorStateList(R.color.luckybuy_tab_colors);
		sortTabs.setSlidingTabAdapter(mAdapter);

		mGoodsGridView = (GridView) container.findViewById(R.id.gv_lucky_buying);
		if (mGoodsGridView == null) {
			throw new NoSuchElementException("cannot find GridView gv_lucky_buying");
		}
		mGoodsGridView.setAdapter(mAdapter);
		mGoodsGridView.setOnScrollListener(mAdapter);

		mPtrFrame = (PtrClassicFrameLayout) container.findViewById(R.id.ptr_lucky_buying);
		if (mPtrFrame != null) {
			mPtrFrame.setLastUpdateTimeRelateObject(this);
			mPtrFrame.setPtrHandler(new PtrHandler() {
				@Override
				public void onRefreshBegin(PtrFrameLayout frame) {
					mAdapter.forceUpdateGoodList();
				}

				@Override
				public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
					// The content also holds the banner and tabs above the grid, so the grid's own
					// scroll position decides.
					return PtrDefaultHandler.checkContentCanBePulledDown(frame, mGoodsGridView, header);
				}
			});
			// The banner and the toolbar are dragged sideways.
			mPtrFrame.disableWhenHorizontalMove(true);
		}
	}

	/**
	 * Fills the banner and the toolbar from the splash's cached copies and loads the first page of
	 * goods.
	 */
	@Override
	public void prepareData(ActivityBase activity) {
		if (!isInitialized() || activity == null) {
			return;
		}
		PromoteList promoteList = new PromoteList();
		promoteList.parseInitData(activity);
		mBannerLayout.setBannerData(promoteList.getPromoteData());

		ToolbarData toolbarData = new ToolbarData();
		toolbarData.parseInitData(activity);
		mToolbarLayout.initLayout(toolbarData.getListToolbarBtn());

		mAdapter.forceUpdateGoodList();
	}

	@Override
	public void onClick(View v) {
		if (v != null && v.getId() == R.id.lucky_buying_btn_msg) {
			clickReport("msg", null);
			getMainActivity().showNotify();
		}
	}

	@Override
	public void onLoadImage(ImageView iv, Object obj) {
		ImageLoadUtil.getInstance().loadImage(iv, ((PromoteList.PromoteData) obj).getImageUrl());
	}

	@Override
	public void onBannerClicked(int idx, Object obj) {
		PromoteList.PromoteData data = (PromoteList.PromoteData) obj;
		ReportUtils.ReportParam param = new ReportUtils.ReportParam();
		param.addProperty("id", String.valueOf(data.getId()));
		clickReport("banner", param);
		getMainActivity().processServerAction(data.getServerAction());
	}

	@Override
	public void onToolbarItemClick(View view, int toolbarItemId, ServerAction sa) {
		ReportUtils.ReportParam param = new ReportUtils.ReportParam();
		param.addProperty("id", String.valueOf(toolbarItemId));
		clickReport("toolbar", param);
		getMainActivity().processServerAction(sa);
	}

	/**
	 * The good flies to the cart tab while it is added. ActivityLuckyBuy updates the badge when
	 * both the add and the animation have ended.
	 */
	void addToCart(ImageView iv, GoodData good) {
		ActivityLuckyBuy activity = getMainActivity();
		// The cart is read in the activity's onResume; until it arrives the tap does nothing.
		if (activity == null || activity.getCartItems() == null) {
			return;
		}
		ReportUtils.ReportParam param = new ReportUtils.ReportParam();
		param.addProperty("gid", String.valueOf(good.getGid()));
		clickReport("addToCart", param);

		int[] location = new int[2];
		iv.getLocationInWindow(location);
		activity.showBuyAnim(iv.getDrawable(), location);
		activity.getCartItems().add2Cart(good, activity);
	}

	/**
	 * The pager destroys this page when it leaves and adds the same object, with its kept view,
	 * when it comes back; the banner stopped in onDestroy then switches again.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (mBannerLayout != null) {
			mBannerLayout.startAutoSwitch();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mBannerLayout != null) {
			mBannerLayout.stopAutoSwitch();
		}
		if (mAdapter != null && mAdapter.mGetGoodTask != null) {
			mAdapter.mGetGoodTask.cancel(true);
			mAdapter.mGetGoodTask = null;
		}
	}

	class LuckyBuyAdapter extends BaseAdapter implements AbsListView.OnScrollListener, SlidingTabLayout.SlidingTabAdapter {

		class ViewHolder {
			public ImageView ivGoodIcon;
			public TextView tvGoodTitle;
			public TextView tvGoodPrice;
			public Button btnAddCart;
		}

		protected GoodList lucky_buying_list = new GoodList();
		/**
		 * Pages are 1-based. This is the page the next request will fetch.
		 */
		protected int mNextPage = 1;
		/**
		 * The selected sort tab: 0 bar_default, 1 bar_hot, 2 bar_sales.
		 */
		protected int mSort = 0;
		protected GoodListTask mGetGoodTask;

		@Override
		public int getCount() {
			return lucky_buying_list.getGoodList().size();
		}

		@Override
		public Object getItem(int position) {
			return lucky_buying_list.getGoodList().get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_buy_list, parent, false);
				holder = new ViewHolder();
				holder.ivGoodIcon = (ImageView) convertView.findViewById(R.id.iv_buy_list_item);
				holder.tvGoodTitle = (TextView) convertView.findViewById(R.id.tv_buy_list_item_title);
				holder.tvGoodPrice = (TextView) convertView.findViewById(R.id.tv_buy_list_item_price);
				holder.btnAddCart = (Button) convertView.findViewById(R.id.btn_add_to_cart);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final GoodData goodData = (GoodData) getItem(position);
			final ImageView iv = holder.ivGoodIcon;
			ImageLoadUtil.getInstance().loadImage(iv, goodData.getCoverImg());
			holder.tvGoodTitle.setText(goodData.getGName());
			holder.tvGoodPrice.setText(AppUtils.getPlatformInfo().getCurrencyDisp() + " " + goodData.getPrice());

			// Listeners are set on every bind, because a recycled item would keep the previous
			// good's.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ReportUtils.ReportParam param = new ReportUtils.ReportParam();
					param.addProperty("gid", String.valueOf(goodData.getGid()));
					clickReport("gooddetail", param);
					getMainActivity().showGoodDetail(goodData.getGid(), 0, false);
				}
			});
			holder.btnAddCart.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					addToCart(iv, goodData);
				}
			});
			return convertView;
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		/**
		 * The next page is asked for whenever the last good is in view, so a grid whose first page
		 * fits on the screen loads on without a scroll.
		 */
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount) {
				requestGoodList();
			}
		}

		@Override
		public void onTabClicked(int position, View tabStrip) {
			ReportUtils.ReportParam param = new ReportUtils.ReportParam();
			param.addProperty("sort", String.valueOf(position));
			clickReport("sort", param);

			mSort = position;
			showLoading(true);
			forceUpdateGoodList();
		}

		@Override
		public int getTabCount() {
			return 3;
		}

		@Override
		public String GetTabText(int position) {
			switch (position) {
			case 1:
				return getString(R.string.bar_hot);
			case 2:
				return getString(R.string.bar_sales);
			default:
				return getString(R.string.bar_default);
			}
		}

		@Override
		public void getRoundDrawable(int position, TextView view) {
			view.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.lucky_buying_tab_text_size));
		}

		/**
		 * Starts again from page 1 in the current sort. A request still running is cancelled, so
		 * its page (of an older sort) is never shown.
		 */
		public void forceUpdateGoodList() {
			if (mGetGoodTask != null) {
				mGetGoodTask.cancel(true);
				mGetGoodTask = null;
			}
			mNextPage = 1;
			requestGoodList();
		}

		/**
		 * Only one page request runs at a time. Past page 1 nothing is asked for once all the goods
		 * the server counts are loaded; the user is told once.
		 */
		public void requestGoodList() {
			if (mGetGoodTask != null) {
				return;
			}
			if (mNextPage > 1) {
				if (lucky_buying_list.isLoadCompleted()) {
					return;
				}
				if (lucky_buying_list.getTotalCnt() > 0 && getCount() >= lucky_buying_list.getTotalCnt()) {
					String sLoadFull = getString(R.string.net_error_load_good_list_full);
					sLoadFull = sLoadFull.replace("{title}", getString(R.string.good_list));
					Toast.makeText(getContext(), sLoadFull, Toast.LENGTH_SHORT).show();
					lucky_buying_list.setLoadCompleted(true);
					return;
				}
			}
			mGetGoodTask = new GoodListTask();
			mGetGoodTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[]{mSort, mNextPage});
		}

		class GoodListTask extends AsyncTask<Integer, Integer, GoodList> {

			@Override
			protected GoodList doInBackground(Integer... params) {
				GoodList lst = new GoodList();
				// Type 0: the goods of all types.
				lst.requestGoodList(params[0], params[1], 0);
				return lst;
			}

			@Override
			protected void onPostExecute(GoodList glist) {
				super.onPostExecute(glist);
				mGetGoodTask = null;
				showLoading(false);
				if (mPtrFrame != null && mPtrFrame.isRefreshing()) {
					mPtrFrame.refreshComplete();
				}
				if (!isAdded()) {
					return;
				}

				// An empty page leaves mNextPage unchanged, so the next load-more asks for it again.
				if (glist.getGoodList().isEmpty()) {
					if (glist.getErrorCode() != 0) {
						String sLoadFailed = getString(R.string.net_error_load_good_list_failed);
						sLoadFailed = sLoadFailed.replace("{title}", getString(R.string.good_list));
						Toast.makeText(getContext(), sLoadFailed, Toast.LENGTH_SHORT).show();
					}
					return;
				}
				if (mNextPage == 1) {
					// A first page (first load, pull-to-refresh or a new sort) replaces the list.
					lucky_buying_list = glist;
					mGoodsGridView.setSelection(0);
				} else if (lucky_buying_list.isInvalidData(glist)) {
					// The goods changed on the server since the first page: load again from it.
					forceUpdateGoodList();
					return;
				} else {
					lucky_buying_list.append(glist);
				}
				++mNextPage;
				notifyDataSetChanged();
			}
		}
	}
}
