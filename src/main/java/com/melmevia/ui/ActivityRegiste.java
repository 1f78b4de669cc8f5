/*
 * Runs a registration screen that collects an email, a password, a repeated password and a mobile
 * number through four EditHelper wrappers. Fields are checked when they lose focus and again on
 * submit. Focus and icon-click events from every helper go to one shared listener, which sets each
 * field's visual status and the shared mErrDesc text shown in mTvErrDesc. On submit, checkErrState
 * must pass before doRegiste disables the fields, shows the waiting view and starts RegisteTask in
 * the background. Its onPostExecute either finishes the screen with a success result or re-enables
 * the fields and shows the returned error message.
 */
package com.melmevia.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.IdRes;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melmevia.R;
import com.melmevia.apputils.Index;
import com.melmevia.apputils.LoginInfo;
import com.melmevia.utils.AppUtils;

import java.util.NoSuchElementException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Also serves as the click listener for the background layout, the register button and the login
 * link; onClick tells them apart by reference identity.
 */
public class ActivityRegiste extends ActivityBase implements View.OnClickListener{
	
	/**
	 * Set only when the launching intent has a "fromLogin" extra, whatever its value; it decides
	 * whether the login link starts a new login screen or just finishes back to the one already
	 * open.
	 */
	private boolean isFromLoginPage = false;
	private LinearLayout mMainLayout;
	/**
	 * Focus target with no input of its own, so focus can be taken from an edit field; that field
	 * then runs its focus-lost check.
	 */
	private LinearLayout mFocusOnlyLayout;
	private Button mBtnRegiste;
	private TextView mTvGoLogin;
	private TextView mTvErrDesc;
	
	private EditHelper mEmailEdtHelper;
	private EditHelper mPwEdtHelper;
	private EditHelper mPw2EdtHelper;
	private EditHelper mMobileEdtHelper;
	
	/**
	 * Shared message, written by isErrorState and by failed registrations; it reaches the screen
	 * only when updateErrText is called.
	 */
	private String mErrDesc;
	
	/**
	 * This flag and the next record whether each password field shows plain text; icon taps toggle
	 * them, and gaining focus resets them to hidden.
	 */
	private boolean isPwVisible = false;
	private boolean isPw2Visible = false;
	
	/**
	 * At most one task is kept; cancelTask cancels and drops it before a new one starts and when
	 * the activity is destroyed.
	 */
	protected RegisteTask mRegisteTask;
	
    @Override  
    public int getCusFrameLayoutId() {
        return R.id.cf_registe;
    }   
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registe);
		Intent data = getIntent();
		if ( data != null && data.hasExtra("fromLogin") ) {
			isFromLoginPage = true;
		}
        initCtrl();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// A cancelled AsyncTask does not run onPostExecute, so a late result cannot call finish or
		// touch the views of a destroyed activity.
		cancelTask();
	}

	class RegisteTask extends AsyncTask<String, Integer, Integer>{

		@Override
		protected Integer doInBackground(String... params) {
			LoginInfo loginInfo = AppUtils.getLoginInfo();
			loginInfo.register(params[0], params[1], params[2], params[3]);
			return loginInfo.getRegCode();
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			showWaiting(false, "");
			if ( result == 0 ) {
				eventReport("register_success",null);
				Toast.makeText(ActivityRegiste.this,getString(R.string.uc_registe_success), Toast.LENGTH_SHORT).show();
				setResult(Index.RESULT_CODE_REGISTE_SUCCESS, null);
				finish();
			}
			else {
				// doRegiste disabled these inputs before starting the task, so a failure must turn
				// them back on for the user to correct them.
				mEmailEdtHelper.setEnabled(true);
				mPwEdtHelper.setEnabled(true);
				mPw2EdtHelper.setEnabled(true);
				mMobileEdtHelper.setEnabled(true);
				// That one result code also marks the mobile field as in error; every other
				// failure only sets the message text.
				if ( result == 1100002)
					mMobileEdtHelper.updateEdtStatus(EditHelper.ESTATUS_ERROR);
				mErrDesc = AppUtils.getErrMsg(result);
				updateErrText();
			}
		}
		
	}
	
	@Override
	public void onClick(View v) {
		// Taps are ignored while the waiting animation shows, so a second registration cannot
		// start during the first.
		if (isWaitingAnimVisible())
			return;
		
		if ( v == mMainLayout ) {
			// Tapping the background clears focus, which makes the focused field check itself.
			requestEmptyFocus();
		} 
		else if ( v == mBtnRegiste ) {
			// The posted focus change runs after doRegiste; checkErrState clears focus from a
			// focused field on its own, synchronously.
			requestEmptyFocus();
			clickReport("register",null);
			doRegiste();
		}
		else if ( v == mTvGoLogin ) {
			// When this screen was opened from login, finishing alone returns there; otherwise a
			// login screen is started first.
			if ( isFromLoginPage == false ) {
				Intent intent = new Intent(this,ActivityLogin.class);
				startActivity(intent);
				overridePendingTransition(R.anim.in_from_right, R.anim.fade_out);
			}
			finish();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A screen started for a result from here that reports registration success is passed up
		// as a login success with code 0, and this screen closes.
		if ( resultCode == Index.RESULT_CODE_REGISTE_SUCCESS ) {
			Intent intent = new Intent();
			intent.putExtra("code", 0);
			setResult(Index.RESULT_CODE_LOGIN_SUCCESS, intent);
			finish();
		}
	}
	
	void doRegiste() {
		// Values are read before validation; checkErrState only moves focus and statuses and never
		// edits text.
		String email = mEmailEdtHelper.getText();
		String password = mPwEdtHelper.getText();
		String mobile = mMobileEdtHelper.getText();
		
		// Stops at the first field in error, whose message checkErrState has already displayed.
		if ( checkErrState() ) {
			return;
		}
		
		mErrDesc = "";
		updateErrText();
		
		mEmailEdtHelper.setEnabled(false);
		mPwEdtHelper.setEnabled(false);
		mPw2EdtHelper.setEnabled(false);
		mMobileEdtHelper.setEnabled(false);
		showWaiting(true,"");
		// Drops any earlier task, so only one registration runs at a time.
		cancelTask();
		mRegisteTask = new RegisteTask();
		mRegisteTask.execute(email,password,mobile,"");
	}
	
	void cancelTask() {
		if ( mRegisteTask != null ) {
			mRegisteTask.cancel(true);
			mRegisteTask = null;
		}
	}
	
	void toast(String text) {
		// Short toast placed at the screen centre instead of the default bottom position.
		Toast toast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
	
	boolean checkEmailValid(String email) {
		Pattern pattern = Pattern.compile("\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*");
		Matcher mc = pattern.matcher(email);
		return mc.matches();
	}
	
	boolean checkPasswordValid(String password) {
		// Whole string must be 6 to 16 word characters (letters, digits, underscore): "abc12"
		// fails on length, "abc!123" fails on the "!", "abc_123" passes.
		String regex = "(\\w){6,16}";
		return password.matches(regex);
	}
	
	void requestEmptyFocus() {
		// Posted, so it runs after the current event; clearing the old focus fires that field's
		// focus-lost check before focus lands on the focus-only layout.
		getActivityHandler ().post(new Runnable() {
			@Override
			public void run() {
				View vFocus = getCurrentFocus();
				if (vFocus != null) {
					vFocus.clearFocus();
				}
				mFocusOnlyLayout.requestFocus();
			}
		});
	}
	
	/**
	 * Must run after setContentView; each lookup throws NoSuchElementException when the layout
	 * lacks the id, so the screen fails at once.
	 */
	void initCtrl() {
		mMainLayout = (LinearLayout) findViewById(R.id.ll_registe_main);
		if ( mMainLayout == null )
			throw new NoSuchElementException("cannot find LinearLayout ll_registe_main");
		mMainLayout.setOnClickListener(this);
		mFocusOnlyLayout = (LinearLayout) findViewById(R.id.ll_only_for_focus);
		if ( mFocusOnlyLayout == null )
			throw new NoSuchElementException("cannot find LinearLayout ll_only_for_focus");
		
		mBtnRegiste = (Button) findViewById(R.id.btn_registe);
		if (mBtnRegiste == null)
			throw new NoSuchElementException("cannot find Button btn_registe");

		mBtnRegiste.setOnClickListener(this);

		mTvGoLogin = (TextView) findViewById(R.id.tv_go_login);
		if (mTvGoLogin == null)
			throw new NoSuchElementException("cannot find TextView tv_go_login");

		mTvGoLogin.setOnClickListener(this);
		
		mTvErrDesc= (TextView) findViewById(R.id.tv_reg_err_desc);
		if ( mTvErrDesc == null )
			throw new NoSuchElementException("cannot find TextView tv_reg_err_desc");
		
		// Email and mobile pass 0 for the default icon, so when focused they show the clear icon;
		// the password fields show the visibility icon.
		mEmailEdtHelper = new EditHelper(R.id.ll_reg_email,R.id.edt_reg_email,R.id.iv_email_state_icon,0);
		mEmailEdtHelper.setOnEditFocusChangeListener(mEditFocusChangeListener);
		mPwEdtHelper = new EditHelper(R.id.ll_reg_pw,R.id.edt_reg_pw,R.id.iv_pw_state_icon,R.drawable.icon_pw_invisible);
		mPwEdtHelper.setOnEditFocusChangeListener(mEditFocusChangeListener);
		mPw2EdtHelper = new EditHelper(R.id.ll_reg_pw2,R.id.edt_reg_pw2,R.id.iv_pw2_state_icon,R.drawable.icon_pw_invisible);
		mPw2EdtHelper.setOnEditFocusChangeListener(mEditFocusChangeListener);
		mMobileEdtHelper = new EditHelper(R.id.ll_reg_mobile,R.id.edt_reg_mobile,R.id.iv_mobile_state_icon,0);
		mMobileEdtHelper.setOnEditFocusChangeListener(mEditFocusChangeListener);
	}

	void updateErrText() {
		mTvErrDesc.setText(mErrDesc);
	}	
	
	/**
	 * Wraps a field's container, edit text and state icon, keeps a status of NORMAL, FOCUSED or
	 * ERROR that drives background and icon, and forwards focus changes and icon clicks to one
	 * listener.
	 */
	class EditHelper implements View.OnFocusChangeListener,View.OnClickListener {
		public static final int ESTATUS_NORMAL = 0;
		public static final int ESTATUS_FOCUSED = 1;
		public static final int ESTATUS_ERROR = 2;
		
		private OnEditHelperEventListener mListener;
		
		private View mContainer;
		private EditText mEdt;
		private ImageView mStateIcon;
		private View mClickView;
		private int mStatus;
		/**
		 * A value of 0 or less means no default icon.
		 */
		@DrawableRes private int mDefIconResId;
		
		/**
		 * Applies the new icon at once, or hides the icon when none is given; used to swap the
		 * password visibility icon.
		 */
		public void setDefIconResId(int defIconResId) {
			this.mDefIconResId = defIconResId;
			if ( mDefIconResId > 0 ) {
				mStateIcon.setVisibility(View.VISIBLE);
				mStateIcon.setImageResource(mDefIconResId);
			}
			else {
				mStateIcon.setVisibility(View.GONE);
			}
		}
		
		public int getStatus() {
			return mStatus;
		}
		
		public void setOnEditFocusChangeListener(OnEditHelperEventListener listener) {
			mListener = listener;
		}
		
		public EditHelper(@IdRes int containerId,@IdRes int edtId,@IdRes int iconId,@DrawableRes int defIconResId) {
			this.mContainer = findViewById(containerId);
			if ( mContainer == null )
				throw new NoSuchElementException("cannot find mContainer in EditHelper constructor");
			
			mEdt = (EditText) findViewById(edtId);
			if ( mEdt == null )
				throw new NoSuchElementException("cannot find mEdt in EditHelper constructor");
			
			mEdt.setOnFocusChangeListener(this);
			
			mStateIcon = (ImageView) findViewById(iconId);
			if ( mStateIcon == null )
				throw new NoSuchElementException("cannot find mStateIcon in EditHelper constructor");
			
			// Clicks go to the icon's parent when that parent is clickable, otherwise to the icon;
			// mClickView keeps the chosen view so onClick can match it. The cast requires the
			// parent to be a LinearLayout.
			LinearLayout parent = (LinearLayout) mStateIcon.getParent();
			if ( parent != null && parent.isClickable() ) {
				parent.setOnClickListener(this);
				mClickView = parent;
			}
			else {
				mStateIcon.setOnClickListener(this);
				mClickView = mStateIcon;
			}
			
			// Stored without being shown; the icon only changes once updateEdtStatus or
			// setDefIconResId runs.
			this.mDefIconResId = defIconResId;
		}
		
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if ( v == mEdt && mListener != null )
				mListener.onEditFocusChangeListener(this, hasFocus);
		}

		@Override
		public void onClick(View v) {
			if ( v == mClickView && mListener != null )
				mListener.onIconClick(this);
		}
		
		/**
		 * A status other than the three constants is stored, but no view changes.
		 */
		void updateEdtStatus(int status) {
			this.mStatus = status;
			switch (status) {
			case ESTATUS_NORMAL:
				mContainer.setBackgroundResource(R.drawable.reg_edit_normal_bk);
				mStateIcon.setVisibility(View.GONE);
				break;
			case ESTATUS_FOCUSED:
				mContainer.setBackgroundResource(R.drawable.reg_edit_focus_bk);
				mStateIcon.setVisibility(View.VISIBLE);
				if ( mDefIconResId > 0 )
					mStateIcon.setImageResource(mDefIconResId);
				else
					mStateIcon.setImageResource(R.drawable.icon_clear_edt_normal);
				break;
			case	ESTATUS_ERROR:
				mContainer.setBackgroundResource(R.drawable.reg_edit_err_bk);
				mStateIcon.setVisibility(View.VISIBLE);
				mStateIcon.setImageResource(R.drawable.icon_clear_edt_red);
				break;
			}
		}
		
		String getText() {
			return mEdt.getText().toString();
		}
		
		void setText(String text) {
			mEdt.setText(text);
		}
		
		EditText getEditText() {
			return mEdt;
		}

		public void setEnabled(boolean enabled) {
			mEdt.setEnabled(enabled);
		}
	}
	
	public interface OnEditHelperEventListener {
		public void onEditFocusChangeListener(EditHelper helper,boolean hasFocus);
		public void onIconClick(EditHelper helper);
	}
	
	/**
	 * One listener shared by all four helpers; each branch picks the field by comparing
	 * references.
	 */
	private OnEditHelperEventListener mEditFocusChangeListener = new OnEditHelperEventListener() {
		@Override
		public void onIconClick(EditHelper helper) {
			// An icon click on a field in error clears the message and resets the field before the
			// field-specific action, which still sees the error state it had.
			boolean isError = helper.getStatus() == EditHelper.ESTATUS_ERROR;
			if ( isError ) {
				mErrDesc = "";
				updateErrText();
				helper.updateEdtStatus(EditHelper.ESTATUS_NORMAL);
			}
			// For email and mobile, the icon is a clear button in every state.
			if ( helper == mEmailEdtHelper ) {
				mEmailEdtHelper.setText("");
			}
			else if ( helper == mPwEdtHelper ) {
				// In error the password icon clears the text; otherwise it toggles visibility.
				if ( isError ) {
					mPwEdtHelper.setText("");
				}
				else {
					EditText edt = mPwEdtHelper.getEditText();
					isPwVisible = !isPwVisible;
					if ( isPwVisible ) {
						mPwEdtHelper.setDefIconResId(R.drawable.icon_pw_visible);
						edt.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
					}
					else {
						mPwEdtHelper.setDefIconResId(R.drawable.icon_pw_invisible);
						edt.setTransformationMethod(PasswordTransformationMethod.getInstance());
					}
					// Moving focus away runs the focus-lost check, so the field is checked again
					// right after the toggle.
					if ( edt.hasFocus() ) {
						edt.clearFocus();
						mFocusOnlyLayout.requestFocus();
					}
				}
			}
			else if ( helper == mPw2EdtHelper ) {
				if ( isError ) {
					mPw2EdtHelper.setText("");
				}
				else {
					EditText edt = mPw2EdtHelper.getEditText();
					isPw2Visible = !isPw2Visible;
					if ( isPw2Visible ) {
						mPw2EdtHelper.setDefIconResId(R.drawable.icon_pw_visible);
						edt.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
					}
					else {
						mPw2EdtHelper.setDefIconResId(R.drawable.icon_pw_invisible);
						edt.setTransformationMethod(PasswordTransformationMethod.getInstance());
					}
					if ( edt.hasFocus() ) {
						edt.clearFocus();
						mFocusOnlyLayout.requestFocus();
					}
				}
			}
			else if ( helper == mMobileEdtHelper ) {
				mMobileEdtHelper.setText("");
			}
		}
		
		@Override
		public void onEditFocusChangeListener(EditHelper helper, boolean hasFocus) {
			if ( helper != null ) {
				if ( hasFocus ) {
					// Focusing a field that was in error wipes the shared message, and the FOCUSED
					// status replaces ERROR.
					if ( helper.getStatus() == EditHelper.ESTATUS_ERROR ) {
						mErrDesc = "";
						updateErrText();
					}
					helper.updateEdtStatus(EditHelper.ESTATUS_FOCUSED);
					if ( helper == mPwEdtHelper || helper == mPw2EdtHelper ) {
						// Focus always masks the password again, and the flag is reset so the next
						// icon tap reveals it.
						if ( helper == mPwEdtHelper )
							isPwVisible = false;
						else if ( helper == mPw2EdtHelper )
							isPw2Visible = false;
						helper.getEditText().setTransformationMethod(PasswordTransformationMethod.getInstance());
					}
				}
				else {
					// On focus loss empty fields are not errors; when no rule fails, mErrDesc
					// keeps its earlier text and is shown again.
					boolean hasErr = isErrorState(helper,false);
					helper.updateEdtStatus(hasErr ? EditHelper.ESTATUS_ERROR : EditHelper.ESTATUS_NORMAL);
					updateErrText();
				}					
			}
		}
	};

	/**
	 * Returns true at the first failed rule and leaves its message in mErrDesc; the mobile field
	 * has no rules. A mismatch counts only when the other password is non-empty, so typing the
	 * first one alone raises no mismatch.
	 */
	boolean isErrorState(EditHelper helper,boolean checkEmpty) {
		if ( helper == null )
			return false;
		
		String curText = helper.getText();
		if ( helper == mEmailEdtHelper ){
			if ( checkEmpty && TextUtils.isEmpty(curText) ) {
				mErrDesc = getString(R.string.uc_reg_no_email);
				return true;
			}
			if ( TextUtils.isEmpty(curText) == false ) {
				boolean err = !checkEmailValid(curText);
				if ( err ) {
					mErrDesc = getString(R.string.uc_reg_invalid_mail);
					return true;
				}
			}
		}
		else if ( helper == mPwEdtHelper ) {
			if ( checkEmpty && TextUtils.isEmpty(curText) ) {
				mErrDesc = getString(R.string.uc_login_no_password);
				return true;
			}
			if ( TextUtils.isEmpty(curText) == false ) {
				boolean err = !checkPasswordValid(curText);
				if ( err ) {
					mErrDesc = getString(R.string.uc_reg_invalid_pw);
					return true;
				}
				String pw2 = mPw2EdtHelper.getText();
				// Example: password "abc123" with repeat "abc124" passes the format check and then
				// fails here with the mismatch message.
				if ( !curText.equals(pw2) && !TextUtils.isEmpty(pw2)) {
					mErrDesc = getString(R.string.uc_reg_pw_err);
					return true;
				}
			}
		}
		else if ( helper == mPw2EdtHelper ) {
			if ( checkEmpty && TextUtils.isEmpty(curText) ) {
				mErrDesc = getString(R.string.uc_login_input_pw_again_hint);
				return true;
			}
			if ( TextUtils.isEmpty(curText) == false ) {
				String pw = mPwEdtHelper.getText();
				// The repeat field checks for a mismatch before its format: password "abc123" with
				// repeat "ab" reports a mismatch, not a short password.
				if ( !curText.equals(pw) && !TextUtils.isEmpty(pw) ) {
					mErrDesc = getString(R.string.uc_reg_pw_err);
					return true;
				}
				boolean err = !checkPasswordValid(curText);
				if ( err ) {
					mErrDesc = getString(R.string.uc_reg_invalid_pw);
					return true;
				}
			}
		}
		else if ( helper == mMobileEdtHelper ) {
		}		
		
		return false;
	}
	
	boolean checkErrState() {
		// Clearing focus from a focused field fires its focus-lost check before the loops, so its
		// status is current.
		View v = getCurrentFocus();
		if ( v == mEmailEdtHelper.getEditText() ||
				v == mPwEdtHelper.getEditText() ||
				v == mPw2EdtHelper.getEditText() ) {
			v.clearFocus();
		}
		
		// Checked in this order; the mobile field is not part of submit checks.
		EditHelper[] helperArr = {mEmailEdtHelper,mPwEdtHelper,mPw2EdtHelper};
		
		//first,check error flag
		for (EditHelper editHelper : helperArr) {
			if ( editHelper.getStatus() != EditHelper.ESTATUS_ERROR )
				continue;
			
			// The flag can be stale (the other password was since changed to match) and mErrDesc
			// can be empty, since focusing another field clears it; the field is checked again with
			// the empty check on, which rebuilds the message.
			if ( !isErrorState(editHelper,true) ) {
				// Clearing the stale flag lets the second pass judge this field again.
				editHelper.updateEdtStatus(EditHelper.ESTATUS_NORMAL);
				continue;
			}
			updateErrText();
			
			return true;
		}
		
		for (EditHelper editHelper : helperArr) {
			// Empty now counts as an error, so with every field empty the email field is marked
			// first with the missing-email message.
			boolean error = isErrorState(editHelper,true);
			if ( error ) {
				editHelper.updateEdtStatus(EditHelper.ESTATUS_ERROR);
				updateErrText();
				return true;
			}
		}

		return false;
	}
}
