/*
 * Lists the signed-in user's saved addresses and lets the user add, edit, delete or make one the
 * default; when started in select mode it hands a chosen address back to the caller instead.
 * Fetch, delete and set-default calls each run in their own AsyncTask. Each task's onPostExecute
 * hides the waiting animation and updates the shared AddrListAdapter on the main thread. A
 * successful delete, or a 401 result from the edit screen, refetches the whole list, while a
 * successful set-default only rewrites the default flags locally. The current task of each kind is
 * kept in a field, so a new request cancels the previous one and onDestroy can cancel all three.
 */
package com.melmevia.ui;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melmevia.R;
import com.melmevia.apputils.AddressInfo;
import com.melmevia.apputils.AddressList;
import com.melmevia.apputils.LoginInfo;
import com.melmevia.ctrls.ViewStack;
import com.melmevia.utils.AppUtils;
import com.melmevia.utils.DialogUtils;

import java.util.NoSuchElementException;

//地址设置
public class ActivityAddrManage extends ActivityBase {
	private final String LOG_TAG = "ActivityAddrManage";	
	static final boolean REQUEST_LOGIN = true;
	protected AddrListAdapter mAdapter;
	protected TextView mNoAddrTipText;
	protected String mUid="";
	protected String mOptToken="";
	/**
	 * Id of the address last acted on. onUpAddrEnd uses it to pick the new default row, so
	 * upAddress must set it before starting its task.
	 */
	protected String mOptAddrId="";
	
	public final static String PARAM_SELECT_MODE="selectmode";
	public final static String PARAM_SELECT_ADDRESS_ID="addressId";
	public final static String RESULT_ADDRESS="address";
	protected boolean mSelectMode;
	/**
	 * Preferred id from the caller, read only when select mode is left without tapping a row; may
	 * be null.
	 */
	private String mSelectAddressId;	
	protected GetAddrTask mGetAddrTask;
	protected DelAddrTask mDelAddrTask;
	protected UpAddrTask mUpAddrTask;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_addr_manage);
		
		Intent intent=this.getIntent();
		// A missing intent or extra leaves select mode off, so row taps open the editor.
		mSelectMode=intent!=null&&intent.getBooleanExtra(PARAM_SELECT_MODE, false);			
		mSelectAddressId=intent!=null?intent.getStringExtra(PARAM_SELECT_ADDRESS_ID):null;
		
		// The user id and token are read once here and reused for every later refetch.
		LoginInfo info=AppUtils.getLoginInfo();
		mUid=info.getUserId();
		mOptToken=info.getOptToken();
		
		ListView listview=(ListView)findViewById(R.id.listview_addr);
		if(listview!=null){
			mAdapter=new AddrListAdapter(this);
			listview.setAdapter(mAdapter);
			listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {			
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					AddressInfo info=(AddressInfo)mAdapter.getItem(position);
					editAddress(info, mSelectMode);
				}
			});
			// The fetch result is delivered on the main thread after onCreate returns, so
			// mNoAddrTipText, looked up below, is already set when GetAddrTask uses it.
			requestAddress(mUid, mOptToken);
		}
		
		Button btnAddNew=(Button)findViewById(R.id.btn_add_new);
		if(btnAddNew!=null){
			btnAddNew.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					OnAddNewAddress(v);
				}
			});
		}
		
		mNoAddrTipText=(TextView)findViewById(R.id.tv_no_addr_tip);
		// Fails at startup because every fetch result dereferences this view.
		if(mNoAddrTipText==null)
			throw new NoSuchElementException(
					"cannot find TextView tv_no_addr_tip"
					);
	}	
	
	@Override
	public int getCusFrameLayoutId(){
		return R.id.cf_address_manager;
	}
	
	public void editAddress(AddressInfo info, boolean selectMode){
		if(info!=null){
			mOptAddrId=info.getAddressId();
			// In select mode the tapped address becomes the activity result and the screen closes;
			// otherwise it opens the editor with request code 400.
			if(selectMode){
				returnSelectResult(info);
				finish();
			}else{
				Intent intent=new Intent(this, ActivityAddrEdit.class);
				intent.putExtra(ActivityAddrEdit.PARAM_ADDRESS, info);			
				startActivityForResult(intent, 400);
			}
		}
	}
	
	@Override
	public void onTitleBarClick(View v) {
		if(v.getId()==R.id.btn_tb_right)
			OnAddNewAddress(v);
		else
			super.onTitleBarClick(v);
	}
	
	public void OnAddNewAddress(View v){
		clickReport("addaddress", null);
		// At most five addresses: with five rows the button only shows a toast. With zero rows the
		// new address is flagged default, so the first address saved becomes the default.
		if(mAdapter.getCount()>=5){
			Toast.makeText(this, R.string.uc_addr_max_tip, Toast.LENGTH_SHORT).show();
		}else{		
			Intent intent=new Intent(this, ActivityAddrEdit.class);
			boolean isDefault=mAdapter.getCount()==0;
			intent.putExtra("default", isDefault);
			startActivityForResult(intent, 400);
		}
	}
	
	public void requestAddress(String sUid, String sToken){
		// A cancelled AsyncTask calls onCancelled instead of onPostExecute, so an older fetch
		// cannot overwrite the list after a newer one starts.
		if(mGetAddrTask!=null){
			mGetAddrTask.cancel(true);
		}
		
		showWaiting(true, "");
		mGetAddrTask=new GetAddrTask();
		mGetAddrTask.execute(sUid, sToken);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Refetches only when an editor opened with 400 reports 401; other results leave the list
		// as it is.
		if(requestCode==400
				&&resultCode==401){
			//地址变更后刷新列表
			requestAddress(mUid, mOptToken);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops a pending fetch, delete or update from touching views after the activity is gone.
		if(mGetAddrTask!=null){
			mGetAddrTask.cancel(true);
			mGetAddrTask=null;
		}
		if(mDelAddrTask!=null)
			mDelAddrTask.cancel(true);
		if(mUpAddrTask!=null)
			mUpAddrTask.cancel(true);
	}
	
	class AddrListAdapter extends BaseAdapter{
		private Context mContext;
		private LayoutInflater inflater;
		public AddressList mAddrList;
		
		/**
		 * 
		 * @return 返回指定地址，找不到时返回默认地址
		 */
		public AddressInfo findAddressInfo(final String selectId){
			// Two passes: an exact id match wins. Failing that, the first row flagged default is
			// used, and null is returned if neither exists or the list is absent.
			if(mAddrList!=null&&mAddrList.getListAddress()!=null){
				for(AddressInfo info:mAddrList.getListAddress())
					if(info.getAddressId().equals(selectId))
						return info;
				
				for(AddressInfo info:mAddrList.getListAddress())
					if(info.isDefault())
						return info;
			}
			return null;
		}
				
		public void removeItem(final String addrId){
			int count=mAddrList.getListAddress().size();
			for(int i=0;i<count;i++){
				AddressInfo tmp=mAddrList.getListAddress().get(i);
				if(tmp.getAddressId().equals(addrId)){
					mAddrList.getListAddress().remove(i);
					break;
				}
			}
		}
		
		/**
		 * Makes exactly one row default. For example, with A as default and B passed, A becomes
		 * false and B becomes true; an unknown id clears every flag.
		 */
		public void updateNewDefault(final String newDefAddrId){
			int count=mAddrList.getListAddress().size();
			for(int i=0;i<count;i++){
				AddressInfo tmp=mAddrList.getListAddress().get(i);
				if(tmp.getAddressId().equals(newDefAddrId)){
					tmp.setDefault(true);
				}else{
					tmp.setDefault(false);
				}
			}
		}
		
		public AddrListAdapter(Context context){
			mContext=context;
			inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mAddrList=new AddressList();
		}

		@Override
		public int getCount() {
			return mAddrList.getListAddress()!=null?mAddrList.getListAddress().size():0;
		}

		@Override
		public Object getItem(int position) {
			return mAddrList.getListAddress()!=null?mAddrList.getListAddress().get(position):null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}			
		
		class ViewHolder{
			TextView tvReceiver;
			TextView tvTele;
			TextView tvPostCode;
			TextView tvDetailAddr;
			ViewStack vsDefaultState;
			LinearLayout llSetDefault;
			LinearLayout llEditAddr;
			LinearLayout llDelAddr;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A position with no backing address returns the given view unchanged.
			final AddressInfo info=(AddressInfo)getItem(position);
			if(info==null)
				return convertView;
			
			ViewHolder vh=null;
			// Child views are looked up once per inflated row and kept in the tag, so recycled
			// rows skip findViewById.
			if(convertView==null){
				convertView=inflater.inflate(R.layout.item_address, null);				
				vh=new ViewHolder();				
				vh.tvReceiver=(TextView)convertView.findViewById(R.id.txt_addr_name);
				vh.tvTele=(TextView)convertView.findViewById(R.id.txt_addr_tele);
				vh.tvPostCode=(TextView)convertView.findViewById(R.id.txt_addr_postcode);
				vh.tvDetailAddr=(TextView)convertView.findViewById(R.id.txt_detail_addr);
				vh.vsDefaultState=(ViewStack)convertView.findViewById(R.id.vs_default_state); 
				vh.llSetDefault=(LinearLayout)convertView.findViewById(R.id.ll_set_default);
				vh.llEditAddr=(LinearLayout)convertView.findViewById(R.id.ll_edit_addr);
				vh.llDelAddr=(LinearLayout)convertView.findViewById(R.id.ll_del_addr);
				convertView.setTag(vh);
			}else{
				vh=(ViewHolder)convertView.getTag();
			}
			
			String sAddr=getFullAddress(info);
			boolean bDefault=info.isDefault();
			
			vh.tvReceiver.setText(info.getReceiver());
			vh.tvTele.setText(info.getTele());
			vh.tvPostCode.setText(""+info.getPostCode());
			vh.tvDetailAddr.setText(sAddr);
			// Index 0 is used for the default address and 1 for all others.
			vh.vsDefaultState.selectView(bDefault?0:1);
			
			// Listeners are reattached on every bind because a recycled row must act on the
			// address now at this position, captured in info.
			vh.llSetDefault.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					// Taps are ignored while the waiting animation shows. The clone keeps the list
					// entry's old flag until the server confirms; onUpAddrEnd then moves the
					// default locally.
					if(!isWaitingAnimVisible()){
						AddressInfo addrNew=(AddressInfo)info.clone();
						addrNew.setDefault(true);
						upAddress(addrNew);
					}
				}
			});
			
			vh.llEditAddr.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					if(!isWaitingAnimVisible())
						editAddress(info, false);
				}
			});
			
			vh.llDelAddr.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					if(!isWaitingAnimVisible()){
						clickReport("delete", null);
						DialogUtils.showMessageBox( ActivityAddrManage.this,
								"", //标题暂时用不上
								getString(R.string.uc_query_del_address),
								getString(R.string.uc_confirm),
								getString(R.string.uc_cancel),
								true,
								new DialogUtils.OnMessageBoxListener() {									
								@Override
								public void onClickOK() {
									clickReport("delete_ok", null);
									// The current login's user id is stamped onto the address
									// before deleting it.
									info.setUid(AppUtils.getLoginInfo().getUserId());
									delAddress(info);								
								}
								
								@Override
								public void onClickCancel() {
									clickReport("delete_cancel", null);
								}
							});
					}
				}
			});
			
			return convertView;
		}
		
		String getFullAddress(AddressInfo info){
			if(info==null){
				return "";
			}
			
			// Builds the province label, then city and district with no separator, then a space
			// and the detail. For example, city C, district D and detail E give the label followed
			// by "CD E".
			return getString(R.string.uc_addr_taiwan_province)+info.getCityText()+info.getDistText()+" "+info.getDetailAddr();
		}
	}
			
	class GetAddrTask extends AsyncTask<String, Integer, AddressList>{
		@Override
		protected AddressList doInBackground(String... params) {
			AddressList lst=new AddressList();
			lst.requestAddrList(params[0], params[1]);
			return lst;
		}

		@Override
		protected void onPostExecute(AddressList lst) {
			super.onPostExecute(lst);
			showWaiting(false, "");
			// The list is emptied and redrawn before the new rows are appended, so stale rows
			// never mix with fetched ones.
			mAdapter.mAddrList.getListAddress().clear();
			mAdapter.notifyDataSetChanged();
			
			int code=lst.getCode();
			mAdapter.mAddrList.setCode(code);
			mAdapter.mAddrList.append(lst);
			mAdapter.notifyDataSetChanged();
			// Shows the tip whenever the fetch returned no rows; a nonzero code also shows its
			// error toast afterwards.
			if(lst.getListAddress().size()==0)
				mNoAddrTipText.setVisibility(View.VISIBLE);
			else
				mNoAddrTipText.setVisibility(View.GONE);
			// Marks that no fetch is in flight.
			mGetAddrTask=null;
			
			if(code!=0){
				String msg=AppUtils.getErrMsg(code);
				Toast.makeText(ActivityAddrManage.this, msg, Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	public void delAddress(AddressInfo info){
		if(mDelAddrTask!=null)
			mDelAddrTask.cancel(true);
		mOptAddrId=info.getAddressId();
		showWaiting(true, getString(R.string.uc_addr_deleting));
		mDelAddrTask=new DelAddrTask();
		mDelAddrTask.execute(info);
	}
	class DelAddrTask extends AsyncTask<AddressInfo, Integer, Integer>{
		@Override
		protected Integer doInBackground(AddressInfo... params) {
			// A code of 0 means success; any other value is turned into a message by onDelAddrEnd.
			return Integer.valueOf(params[0].delAddress());
		}
		@Override
		protected void onPostExecute(Integer intCode) {
			super.onPostExecute(intCode);
			mDelAddrTask=null;
			onDelAddrEnd(intCode);
		}		
	}//end of DelAddrTask
	
	public void onDelAddrEnd(Integer intCode){
		showWaiting(false, "");
		int code=intCode.intValue();
		// After a successful delete the whole list is refetched rather than the row being removed
		// locally.
		if(code==0){
			requestAddress(mUid, mOptToken);
			Toast.makeText(this, getString(R.string.uc_delete_success), Toast.LENGTH_SHORT).show();
		}else{
			String msg=AppUtils.getErrMsg(code);
			Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
		}
	}
	
	public void upAddress(AddressInfo info){
		if(mUpAddrTask!=null){
			mUpAddrTask.cancel(true);
		}		
		mOptAddrId=info.getAddressId();
		showWaiting(true, getString(R.string.uc_addr_saving));
		mUpAddrTask=new UpAddrTask();
		mUpAddrTask.execute(info);
	}
	
	class UpAddrTask extends AsyncTask<AddressInfo, Integer, Integer>{
		@Override
		protected Integer doInBackground(AddressInfo... params) {			
			return params[0].upAddress();
		}
		@Override
		protected void onPostExecute(Integer iCode) {					
			super.onPostExecute(iCode);
			mUpAddrTask=null;
			onUpAddrEnd(iCode);
		}
	}
	
	public void onUpAddrEnd(Integer iCode){
		showWaiting(false, "");		
		// A code of 0 means the update succeeded. Only the default flags change, using the id
		// recorded in upAddress.
		if(iCode==0){
			Toast.makeText(this, getString(R.string.uc_save_success), Toast.LENGTH_SHORT).show();
			mAdapter.updateNewDefault(mOptAddrId);
			mAdapter.notifyDataSetChanged();
		}else{
			String msg=AppUtils.getErrMsg(iCode);
			Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
		}
	}

	private void returnSelectResult(AddressInfo addressInfo) {
		Intent intent=new Intent();
		// A null argument means the user left without tapping a row, so the caller's preferred id,
		// or else the default address, is returned.
		if(addressInfo==null){
			 addressInfo=mAdapter!=null?mAdapter.findAddressInfo(mSelectAddressId):null;
		}
		intent.putExtra(RESULT_ADDRESS, addressInfo);
		// Returns result code 411 with the address extra. The extra is null when nothing matched.
		setResult(411, intent);		
	}
	
	@Override
	public void onBackPressed() {
		if(mSelectMode)
			returnSelectResult(null);
		// The result is set before super finishes the activity, because a result set after
		// finishing is not delivered.
		super.onBackPressed();
	}
	
	@Override
	protected void onPressTitleBarBack() {
		if(mSelectMode)
			returnSelectResult(null);
		super.onPressTitleBarBack();
	}
}
