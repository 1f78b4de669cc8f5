/*
 * Keeps a shopping cart of GoodData items in the inherited list_goods, sends add, edit, delete and
 * full-sync operations to the cart server endpoints, and saves the cart as JSON in
 * SharedPreferences. Each server operation has a public entry point that either runs a private do*
 * method on the calling thread or, when a listener is given, runs it in an AsyncTask whose
 * onPostExecute reports to the listener on the main thread. A new item sits in list_add_pending
 * while its add request is in flight, so a repeat add for the same gid is refused until the
 * main-thread step in doAddToCart clears it. Carts loaded from the server or from storage go
 * through initFromOrderString, and mergeCart replaces the local list with a server copy.
 */
package com.melmevia.apputils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.melmevia.utils.AppUtils;
import com.melmevia.utils.network.HttpUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShoppingCart extends GoodList{
	private String TAG = "ShoppingCart";
	/**
	 * Holds clones of items whose add request has not finished. It is guarded by
	 * synchronized(this) because it is filled on the caller's thread and emptied on the main
	 * thread.
	 */
	private ArrayList<GoodData> list_add_pending = new ArrayList<>();

	public ShoppingCart() {
	}
	
	/**
	 * Sums quantity times price as an int over every item; for example, 2 units at 150 plus 1 unit
	 * at 30 gives 330.
	 */
	public int getPayment(){
		int nPayment = 0;
		for(GoodData data : list_goods){
			nPayment += (data.getQuantity()*data.getPrice());
		}
		return nPayment;
	}
	
	/**
	 * Returns -1 when not logged in or when the reply is empty, the checkNetwork code when
	 * offline, and 0 once the reply has been parsed into the cart.
	 */
	public int doLoadCartFromServer(){
		int code;
		if(!AppUtils.getLoginInfo().isLogined()){
			code = -1;
		}else{
			code = checkNetwork();
			if(code == 0){
				String url = Index.URL_SHOPPING_CART_QUERY_GOODS;
				// The user id is appended as a query parameter, giving the query URL followed by
				// ?uid= and the id.
				url += "?uid=";
				String response = HttpUtils.doGet(url+AppUtils.getLoginInfo().getUserId());
				if(response.isEmpty())
					code = -1;
				else {
					initFromOrderString(response);
					code = 0;
				}
			}
		}
		return code;
	}
	
	/**
	 * Runs on a worker thread when called from Add2CartTask. The result is the checkNetwork code,
	 * or for a logged-in user the server code from doSyncToServer; when the user is not logged in,
	 * a live network gives 0 and the item is kept locally only.
	 */
	private int doAddToCart(final GoodData data){
		int code = checkNetwork();
		if(code == 0){
			// A zero quantity means one unit.
			if(data.getQuantity() == 0)
				data.setQuantity(1);
			
			if(AppUtils.getLoginInfo().isLogined()){
				String add_json = getAddGoodsJson(data);
				code = doSyncToServer(add_json);
			}
		}
		// The cart is read on the main thread, so the item is added there; the pending entry goes
		// with it, also when the network check failed.
		final boolean added = code == 0;
		Runnable addToCart = new Runnable() {
			@Override
			public void run() {
				if(added) {
					list_goods.add(data);
				}
				removePending(data.getGid(), 0);
			}
		};
		// Runs the step at once when already on the main thread, so the synchronous path of
		// add2Cart has the item in the list before it returns.
		if(Looper.myLooper() == Looper.getMainLooper())
			addToCart.run();
		else
			new Handler(Looper.getMainLooper()).post(addToCart);
		return code;
	}
	
	/**
	 * For a gid already in the cart, raises its quantity and pushes the whole cart through
	 * doUpdateCart; for a new gid, sends only that item through doAddToCart. With a listener, the
	 * real outcome arrives through onAdd2CartFinished and the return value stays
	 * OPT_ERROR_ADD2CART_PENDING; without one, the return value is the synchronous result code.
	 */
	public int add2Cart(GoodData data, final OnAdd2CartListener listener){
		int ret = Index.OPT_ERROR_ADD2CART_PENDING, newQty;
		// A gid still waiting for its add request is refused at once, so two quick adds of the
		// same good send only one request.
		if(isItemInPending(data.getGid(), 0) != -1){
			Log.d(TAG, "add pending");
			return ret;
		}
		GoodData dataExist = findData(data.getGid());
		if(dataExist != null){
			// A zero quantity adds one unit, otherwise the given amount is added. The sum is
			// capped at the incoming item's stock; for example, 3 in the cart plus 4 with stock 5
			// gives 5.
			if(data.getQuantity() == 0)
				newQty = dataExist.getQuantity() + 1;
			else
				newQty = dataExist.getQuantity() + data.getQuantity();
			
			if(newQty > data.getStock()){
				dataExist.setQuantity(data.getStock());
			}else{
				dataExist.setQuantity(newQty);
			}
			if(listener != null){
				final OnAdd2CartListener addListener = listener;
				updateCartItem(list_goods, new OnUpdateCartItemListener() {
					@Override
					public void onUpdateCartItemFinished(int errorCode) {
						// Only the network and invalid-state codes reach the listener; every other
						// result is reported as 0.
						int retcode = 0;
						if(errorCode == Index.NET_ERROR_NETWORK_NOT_ALIVE || errorCode == Index.OPT_ERROR_ADD2CART_INVALID_GOOD_STATE){
							retcode = errorCode;
						}
						addListener.onAdd2CartFinished(retcode);
					}
				});
			}else {
				ret = doUpdateCart(list_goods, false);
			}
		}else{
			// The clone, with its data cleared, is the object that enters the cart. It is recorded
			// as pending before the request starts, so the pending check above already sees it.
			GoodData newData = (GoodData) data.clone();
			newData.setData(null);
			addPending(newData);
			if(listener != null){
				Add2CartTask task = new Add2CartTask(listener);
				task.execute(newData);
			}else {
				ret = doAddToCart(newData);
			}
		}
		return ret;
	}
	
	/**
	 * Serializes the cart as {"list":[...]} with the full fields and the picture list of each
	 * item; with onlyValid, items that are not buyable are skipped. Returns "" for an empty cart,
	 * when every item was skipped, or on a JSON error.
	 */
	public String getOrderString(boolean onlyValid){
		String ret = "";
		if(list_goods.size()<=0){
			return ret;
		}
		
		try {
			JSONObject json = new JSONObject();
			JSONArray lstJson = new JSONArray();
			
			for(int idx=0;idx<list_goods.size();idx++){
				GoodData _data = list_goods.get(idx);
				if(onlyValid && !_data.isBuyable()){
					continue;
				}
				JSONObject jsonGood = new JSONObject();
				jsonGood.put("gid", _data.getGid());
				jsonGood.put("gname", _data.getGName());
				jsonGood.put("desc", _data.getDesc());
				jsonGood.put("cover", _data.getCoverImg());
				jsonGood.put("price", _data.getPrice());
				jsonGood.put("n_stock", _data.getStock());
				jsonGood.put("qty", _data.getQuantity());
				jsonGood.put("tag_img", _data.getTagImg());
				
				JSONArray jsonPics = new JSONArray();
				ArrayList<String> gpics = _data.getPics();
				for(int idx_pic=0;idx_pic<gpics.size();idx_pic++){
					jsonPics.put(idx_pic, gpics.get(idx_pic));
				}
				jsonGood.putOpt("gpic", jsonPics);
				
				lstJson.put(jsonGood);
			}
			if(lstJson.length() == 0)
				return "";
			json.put("list", lstJson);
			return json.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return "";
	}
	
	/**
	 * Empty input is ignored and malformed JSON is only logged, leaving the cart as it was; the
	 * parsing itself is done by the inherited parseJson.
	 */
	public void initFromOrderString(String sJson){
		if(!"".equals(sJson)){
			try {
				JSONObject obj_json = new JSONObject(sJson);
				parseJson(obj_json);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Writes the cart JSON under "shopping_cart" with commit, which finishes the write before
	 * returning; an empty cart stores "", which readFromFile then ignores.
	 */
	public void save2File(SharedPreferences preference){
		String sJson = getOrderString(false);	// save all items
		SharedPreferences.Editor edit = preference.edit();
		if (edit != null) {
			edit.putString("shopping_cart", sJson);
			edit.commit();
		}
	}
	
	public void readFromFile(SharedPreferences preference){
		String sJson = preference.getString("shopping_cart", "");
		initFromOrderString(sJson);
	}
	
	/**
	 * Clears every key in the given preferences file, not only "shopping_cart".
	 */
	public void clearCartCache(SharedPreferences preference){
		SharedPreferences.Editor edit = preference.edit();
		if (edit != null) {
			edit.clear().commit();
		}
	}
	
	/**
	 * Returns 0 when the network is up and NET_ERROR_NETWORK_NOT_ALIVE otherwise; callers treat 0
	 * as the go-ahead.
	 */
	public int checkNetwork(){
		if(HttpUtils.isNetworkAlive(AppUtils.getContext()))
			return 0;
		else {
			return Index.NET_ERROR_NETWORK_NOT_ALIVE;
		}
	}
	
	/**
	 * Removes the first item with this gid from the local list only; nothing is sent to the
	 * server.
	 */
	public boolean removeData(int gid){
		if(isItemInCart(gid) != -1){
			list_goods.remove(isItemInCart(gid));
			return true;
		}
		return false;
	}
	
	/**
	 * Returns the index of the first item with this gid, skipping null entries, or -1 when there
	 * is none.
	 */
	public int isItemInCart(int gid){
		for(int idx=0; idx<list_goods.size(); idx++){
			GoodData data = list_goods.get(idx);
			if(data != null){
				if(data.getGid() == gid){
					return idx;
				}
			}
		}
		return -1;
	}
	
	public GoodData findData(int gid){
		for(int idx=0; idx<list_goods.size(); idx++){
			GoodData data = list_goods.get(idx);
			if(data != null){
				if(data.getGid() == gid){
					return data;
				}
			}
		}
		return null;
	}
	
	/**
	 * Sends every cart item as its gid and qty. With a listener, it returns 0 at once and the
	 * result arrives through onSyncCartFinished.
	 */
	public int SyncToServer(OnSyncCartListener listener){
		int ret = 0;
		String goods_json = getAddGoodsJson(null);
		if(listener != null){
			SyncCartTask task = new SyncCartTask(listener);
			task.execute(goods_json);
		}else{
			ret = doSyncToServer(goods_json);
		}
		return ret;
	}
	
	/**
	 * Returns -1 for empty JSON or when the request or the reply parsing fails,
	 * NET_ERROR_NETWORK_NOT_ALIVE when offline, and otherwise the code the server put in its
	 * reply.
	 */
	private int doSyncToServer(String json){
		int ret = -1;
		if(json == null || json.isEmpty()){
			return ret;
		}
		
		if(!HttpUtils.isNetworkAlive(AppUtils.getContext())){
			ret = Index.NET_ERROR_NETWORK_NOT_ALIVE;
		}else{
			String url = Index.URL_SHOPPING_CART_ADD_GOODS;
			HashMap<String, String> param = new HashMap<String, String>();
			param.put("order_json", json);
			param.put("uid", AppUtils.getLoginInfo().getUserId());

			try {
				final String response = HttpUtils.doPost(url, param, null);
				try {
					JSONObject jsonObj = new JSONObject(response);
					ResponseParams params = new ResponseParams();
					params.parseJson(jsonObj);
					ret = params.getCode();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}
	
	/**
	 * With an item, builds a one-element array; with null, builds one from the whole cart. Values
	 * stay numeric, for example [{"gid":12,"qty":2}].
	 */
	private String getAddGoodsJson(GoodData data){
		try {
			JSONObject jsonObj;
			JSONArray jsonList = new JSONArray();
			ArrayList<GoodData> list = new ArrayList<GoodData>();
			if(data != null)
				list.add(data);
			else
				list.addAll(0, list_goods);
			for(int i=0; i<list.size(); i++){
				GoodData goodData = list.get(i);
				jsonObj = new JSONObject();
				jsonObj.put("gid", goodData.getGid());
				jsonObj.put("qty", goodData.getQuantity());
				jsonList.put(jsonObj);
			}
			return jsonList.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return "";
	}
	
	/**
	 * With a listener, the update runs in UpdateCartItemTask and 0 is returned at once.
	 */
	public int updateCartItem(ArrayList<GoodData> list, OnUpdateCartItemListener listener){
		int ret = 0;
		if(listener != null){
			UpdateCartItemTask task = new UpdateCartItemTask(listener);
			task.execute(list);
		}else
			ret = doUpdateCart(list, false);
		return ret;
	}
	
	public int updateCartItem(boolean syncQty){	// sync UI list to server
		return doUpdateCart(list_goods, syncQty);
	}
	
	/**
	 * Any non-null, non-empty reply counts as success and returns 0. An empty list, an empty reply
	 * or an IOException gives -1, and being offline gives the network code; the uid is sent only
	 * for a logged-in user.
	 */
	private int doUpdateCart(ArrayList<GoodData> list, boolean syncQty) {
		int ret;
		if(list == null || list.isEmpty()){
			return -1;
		}
		
		ret = checkNetwork();
		if(ret == 0){
			String url = Index.URL_SHOPPING_CART_EDIT_GOOD;
			HashMap<String, String> params = new HashMap<>();
			String json = getUpdateGoodsJson(list);
			params.put("order_json", ""+json);
			if(AppUtils.getLoginInfo().isLogined())
				params.put("uid", AppUtils.getLoginInfo().getUserId());

			try {
				final String response = HttpUtils.doPost(url, params, null);
				if(response == null || response.isEmpty())
					ret = -1;
				else
					return 0;
			} catch (IOException e) {
				e.printStackTrace();
				ret = -1;
			}
		}
		return ret;
	}
	
	/**
	 * Values are written as strings, for example [{"gid":"12","qty":"2"}], unlike the numeric
	 * values of getAddGoodsJson.
	 */
	private String getUpdateGoodsJson(ArrayList<GoodData> list){
		if(list == null || list.isEmpty()){
			return "";
		}
		
		try {
			JSONObject json;
			JSONArray jsonArr = new JSONArray();
			for(int i=0; i<list.size(); i++){
				GoodData data = list.get(i);
				json = new JSONObject();
				json.put("gid", "" + data.getGid());
				json.put("qty", "" + data.getQuantity());
				jsonArr.put(json);
			}
			return jsonArr.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "";
	}
	
	/**
	 * Returns -1 for a null or empty list; with a listener, it returns 0 at once and reports
	 * through onRemoveCartItemFinished. Only the server side is changed here; the local list is
	 * not touched.
	 */
	public int removeCartItem(ArrayList<GoodData> list, OnRemoveCartItemListener listener){
		int result = 0;
		if(list == null || list.isEmpty())
			return -1;
		else {
			if(listener != null){
				RemoveCartItemTask task = new RemoveCartItemTask(listener);
				task.execute(list);
			}else
				result = doRemoveGoods(list);
		}
		return result;
	}
	
	/**
	 * For a user who is not logged in, it returns 0 without contacting the server. Otherwise the
	 * result is the network code, -1 for an empty reply, or the code parsed from the server reply.
	 */
	private int doRemoveGoods(ArrayList<GoodData> list){
		int ret;
		
		String json = getDelGoodsJson(list);
		if(json.isEmpty()){
			ret = -1;
		}else{
			ret = 0;
			if(AppUtils.getLoginInfo().isLogined()){
				ret = checkNetwork();
				if(ret == 0){
					String url = Index.URL_SHOPPING_CART_DEL_GOODS;
					HashMap<String, String> param = new HashMap<>();
					param.put("order_json", json);
					param.put("uid", AppUtils.getLoginInfo().getUserId());

					try {
						final String response = HttpUtils.doPost(url, param, null);
						if(response.isEmpty()){
							ret = -1;
						}else{
							try {
								JSONObject jsonObj = new JSONObject(response);
								ResponseParams params = new ResponseParams();
								params.parseJson(jsonObj);
								ret = params.getCode();
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return ret;
	}
	
	/**
	 * Each gid is written as a string, for example [{"gid":"12"}].
	 */
	private String getDelGoodsJson(ArrayList<GoodData> list){
		String ret = "";
		if(list == null || list.isEmpty()){
			return ret;
		}
		
		try {
			JSONObject json;
			JSONArray jsonArr = new JSONArray();
			for(int i=0; i<list.size(); i++){
				GoodData data = list.get(i);
				json = new JSONObject();
				json.put("gid", ""+data.getGid());
				jsonArr.put(json);
			}
			ret = jsonArr.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * Reads the stored result of the last order, or "" if there is none.
	 */
	private String doReadLastOrder(){
		String ret = "";
		// "last_order" holds the name of a second key, and the stored order result is read from
		// that second key.
		SharedPreferences preferences = AppUtils.getContext().getSharedPreferences("orders", Context.MODE_PRIVATE);
		if(preferences == null)
			return ret;
		
		String order = preferences.getString("last_order", "");
		ret = preferences.getString(order, "");
		return ret;
	}
	
	/**
	 * Removes only the pointer key; the result stored under the key it named stays in the file.
	 */
	private void removeLastOrderKey(){
		SharedPreferences preferences = AppUtils.getContext().getSharedPreferences("orders", Context.MODE_PRIVATE);
		if(preferences != null)
			preferences.edit().remove("last_order").commit();
	}
	
	/**
	 * Because the pointer is removed before parsing, each stored order result is applied at most
	 * once, even if parsing finds nothing. Every gid listed in the billing results is dropped from
	 * the local cart.
	 */
	public void removePaidGoods(){
		String last_order = doReadLastOrder();
		if(last_order.isEmpty())
			return;
		else
			removeLastOrderKey();
		//remove paid items
		BillingResultList billingResultList = new BillingResultList();
		billingResultList.parseResults(last_order);
		for(int i = 0; i<billingResultList.getBillingResult().size(); i++){
			BillingResult data = billingResultList.getBillingResult().get(i);
			if(isItemInCart(data.getGid()) != -1)
				removeData(data.getGid());
		}
	}
	
	/**
	 *
	 * @param newCart
	 * @param syncQty
	 *            sync to server list quantity to UI, set false as default.
	 */
	public void mergeCart(ShoppingCart newCart, boolean syncQty){
		// A missing or empty server cart empties the local cart.
		if(newCart == null){
			list_goods.clear();
		}else if(newCart.getGoodList().isEmpty()){
			list_goods.clear();
		}else{
			// When syncQty is false, the local quantity replaces the server quantity for every
			// item present in both carts, so local quantity changes survive the merge.
			if (!syncQty) {
				for (int i = 0; i < newCart.getGoodList().size(); i++) {
					GoodData dataServer = newCart.getGoodList().get(i);
					GoodData dataLocal = findData(dataServer.getGid());
					if (dataLocal != null) {
						dataServer.setQuantity(dataLocal.getQuantity());
					}
				}
			}
			list_goods.clear();
			// From here on, the cart uses the list returned by newCart.getGoodList().
			list_goods = newCart.getGoodList();
		}
	}
	
	private void addPending(GoodData data){
		synchronized(this){
			if(data != null){
				GoodData dataNew = (GoodData) data.clone();
				list_add_pending.add(dataNew);
			}
		}
	}
	
	private boolean removePending(int gid, int pid){
		synchronized(this){
			int idx = isItemInPending(gid, pid);
			if(idx != -1 && list_add_pending.size() >= idx){
				list_add_pending.remove(idx);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Matches on gid alone and returns the index of the first pending match, or -1.
	 */
	public int isItemInPending(int gid, int pid){
		synchronized(this){
			for(int idx=0; idx<list_add_pending.size(); idx++){
				GoodData data = list_add_pending.get(idx);
				if(data != null){
					if(data.getGid() == gid){
						return idx;
					}
				}
			}
			return -1;
		}
	}
	
	public interface OnSyncCartListener{
		public void onSyncCartFinished(int errcode);
	}
	
	/**
	 * Runs doSyncToServer off the main thread and passes its raw code to the listener on the main
	 * thread.
	 */
	private class SyncCartTask extends AsyncTask<String, Integer, Integer>{
		private OnSyncCartListener mListener;
		
		public SyncCartTask(OnSyncCartListener listener){
			mListener = listener;
		}

		@Override
		protected Integer doInBackground(String... params) {
			return doSyncToServer(params[0]);
		}

		@Override
		protected void onPostExecute(Integer errcode) {
			super.onPostExecute(errcode);
			if(mListener != null){
				mListener.onSyncCartFinished(errcode);
			}
		}
	}
	
	public interface OnAdd2CartListener{
		public void onAdd2CartFinished(int retcode);
	}
	
	private class Add2CartTask extends AsyncTask<GoodData, Integer, Integer>{
		private OnAdd2CartListener mListener;

		public Add2CartTask(OnAdd2CartListener listener){
			mListener = listener;
		}
		@Override
		protected Integer doInBackground(GoodData... params) {
			return doAddToCart(params[0]);
		}
		
		@Override
		protected void onPostExecute(Integer code) {
			super.onPostExecute(code);
			if(mListener != null){
				// Maps the code the same way as the existing-item path in add2Cart: only the
				// network and invalid-state codes pass through, and anything else becomes 0.
				int retcode = 0;
				if(code == Index.NET_ERROR_NETWORK_NOT_ALIVE || code == Index.OPT_ERROR_ADD2CART_INVALID_GOOD_STATE){
					retcode = code;
				}
				mListener.onAdd2CartFinished(retcode);
			}
		}
	}
	
	public interface OnUpdateCartItemListener{
		public void onUpdateCartItemFinished(int errorCode);
	}
	
	private class UpdateCartItemTask extends AsyncTask<ArrayList<GoodData>, Integer, Integer>{
		private OnUpdateCartItemListener mListener;
		
		public UpdateCartItemTask(OnUpdateCartItemListener listener){
			mListener = listener;
		}
		@Override
		@SafeVarargs
		protected final Integer doInBackground(ArrayList<GoodData>... params) {
			return doUpdateCart(params[0], false);
		}

		@Override
		protected void onPostExecute(Integer code) {
			super.onPostExecute(code);
			if(mListener != null){
				// Any non-zero result is reported as OPT_ERROR_ADD2CART_INVALID_GOOD_STATE.
				int retcode = (code==0) ? 0 : Index.OPT_ERROR_ADD2CART_INVALID_GOOD_STATE;
				mListener.onUpdateCartItemFinished(retcode);
			}
		}
	}
	
	public interface OnRemoveCartItemListener{
		public void onRemoveCartItemFinished(int errCode, ArrayList<GoodData> list_delete);
	}
	
	private class RemoveCartItemTask extends AsyncTask<ArrayList<GoodData>, Integer, Integer>{
		private ArrayList<GoodData> list_delete;
		private OnRemoveCartItemListener mListener;
		
		public RemoveCartItemTask(OnRemoveCartItemListener listener){
			mListener = listener;
		}

		@Override
		@SafeVarargs
		protected final Integer doInBackground(ArrayList<GoodData>... param) {
			// The list is kept so the listener gets back exactly the items this request covered.
			list_delete = param[0];
			return doRemoveGoods(param[0]);
		}

		@Override
		protected void onPostExecute(Integer errCode) {
			if(mListener != null){
				mListener.onRemoveCartItemFinished(errCode, list_delete);
			}
		}
	}
}
