/*
 * Lets the user change their nickname, starting from the one passed in the nickname extra.
 * Pressing the title bar's right button checks the input. SaveNameTask then sends the name to the
 * server on a background thread, and onSaveComplete either returns the new name with RESULT_OK or
 * shows the server's error. Clicks are ignored while the waiting animation shows, so a save cannot
 * be restarted mid-request.
 */
package com.melmevia.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.melmevia.R;
import com.melmevia.apputils.Index;
import com.melmevia.utils.AppUtils;
import com.melmevia.utils.JsonUtil;
import com.melmevia.utils.network.HttpUtils;

import java.net.URLEncoder;
import java.util.NoSuchElementException;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityEditName extends ActivityBase implements View.OnClickListener {
	private final int NICKNAME_MIN_LENGTH = 2;
	/**
	 * Both bounds count Java chars: "ab" passes, while "a" and any nine-character name fail.
	 */
	private final int NICKNAME_MAX_LENGTH = 8;
	
	private String mOrgNickName = "";
	private String mNewNickName = "";
	private EditText edtName;
	private SaveNameTask mSaveNameTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_name);
		
		edtName = (EditText)findViewById(R.id.edit_nickname);
		if(edtName == null)	throw new NoSuchElementException("cannot find EditText edit_nickname");
		
		String sNickName = getIntent().getStringExtra("nickname");
		if(!sNickName.isEmpty()){
			mOrgNickName = sNickName;
			edtName.setText(sNickName);
			// Puts the cursor after the existing name.
			edtName.setSelection(sNickName.length());
		}
		
		Button btnClear = (Button) findViewById(R.id.btn_clear_text);
		if(btnClear != null){
			btnClear.setOnClickListener(this);
		}
	}

	@Override
	public int getCusFrameLayoutId() {
		// 用作弹出菜单和等待动画的容器ID
		return R.id.cf_nickname_edit;
	}

	public void onClick(View v) {
		// While a save is running, the clear button cannot empty the field.
		if(v == null || isWaitingAnimVisible()) return;
		switch(v.getId()){
		case R.id.btn_clear_text:
			clearEdit();
            break;
		}
	}
	
	@Override
	public void onTitleBarClick(View v) {
		if(!isWaitingAnimVisible()){
			if(v.getId() == R.id.ll_tb_back){
				// The caller gets no new name.
				setResult(Activity.RESULT_CANCELED);
			}else if(v.getId() == R.id.btn_tb_right){
				saveName();
				// Returns before super, so the right button is handled only as a save.
				return;
			}
			super.onTitleBarClick(v);
		}
	}
	
	public void saveName(){
		if(edtName != null){
			String sInput = edtName.getText().toString();
			if(sInput.isEmpty()){
				toast(R.string.uc_nickname_tip1);
				return;
			}
			// An exact, case-sensitive match with the original name is rejected as unchanged.
			if(sInput.compareTo(mOrgNickName) == 0){
				toast(R.string.uc_nickname_tip2);
				return;
			}
			//昵称的长度控制在这个范围之内
			if(sInput.length()<NICKNAME_MIN_LENGTH || sInput.length()>NICKNAME_MAX_LENGTH){
		        String tip = getString(R.string.uc_user_nickname_length_tip);
				tip = tip.replace("{min}", NICKNAME_MIN_LENGTH+"");
				tip = tip.replace("{max}", NICKNAME_MAX_LENGTH+"");
		        Toast.makeText(this, tip, Toast.LENGTH_SHORT).show();
			}else{
				// Kept so onSaveComplete can return the name that was actually sent.
				mNewNickName = sInput;
				doSave(sInput);
			}
		}
	}
	
	void clearEdit(){
		if(edtName != null){
			edtName.setText("");
		}
	}
	
	void doSave(String nickname){
		// Drops any earlier save, so only the newest task reports back.
		if(mSaveNameTask != null) {
			mSaveNameTask.cancel(true);
			mSaveNameTask = null;
		}
		showWaiting(true, "");
		mSaveNameTask = new SaveNameTask();
		mSaveNameTask.execute(nickname);
	}
	
	/**
	 * Code 0 means success; any other value, including -1, keeps the screen open and shows an
	 * error toast.
	 */
	void onSaveComplete(int iCode){
		showWaiting(false, "");
		
		if(iCode == 0){
			toast(R.string.uc_save_success);
			
			Intent intent = new Intent();  
	        intent.putExtra("nickname", mNewNickName);  
	        setResult(Activity.RESULT_OK, intent);
	        
			finish();
		}else{
			toast(AppUtils.getErrMsg(iCode));
		}
	}
	
	void toast(int strId){
		Toast toast = Toast.makeText(this, getString(strId), Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
	
	void toast(String text){
		Toast toast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
	
	class SaveNameTask extends AsyncTask<String, Integer, Integer> {

		@Override
		protected Integer doInBackground(String... params) {
			
			String url = Index.URL_SAVE_NICKNAME;
			// Percent-encodes the name for the query; for example, a space becomes +.
			String nickNameEnc = URLEncoder.encode(params[0]);
			url = url.replace("{nickname}", nickNameEnc);
			url = url.replace("{token}", AppUtils.getLoginInfo().getOptToken());
			url = url.replace("{uid}", AppUtils.getLoginInfo().getUserId());
			
			String ret = HttpUtils.doGet(url);
			// -1 covers every failure here: no response, no result object, or unparseable JSON.
			// onSaveComplete turns it into getErrMsg text.
			if(ret == null || ret.equals("")) 
				return -1;
			
			try {
				JSONObject json = new JSONObject(ret);
				JSONObject jsonResult = JsonUtil.getJSONObject(json, "result");
				if(jsonResult != null){
					return JsonUtil.getInt(jsonResult, "code", -1);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return -1;
		}
		
		@Override
		protected void onPostExecute(Integer iCode) {
			super.onPostExecute(iCode);
			
			// Cleared before onSaveComplete so that a later save starts fresh.
			mSaveNameTask = null;
			onSaveComplete(iCode);
		}
	}
}
