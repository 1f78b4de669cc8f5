/*
 * Runs a login form that checks the user name and password are not empty, disables both fields,
 * shows a waiting indicator and starts a LoginTask that calls LoginInfo.login off the UI thread. A
 * login code of 0 ends the activity with RESULT_CODE_LOGIN_SUCCESS; any other code unlocks the
 * fields and toasts the matching error message. Registration is opened for a result, and a
 * successful registration is returned to the caller as a login success. Focus changes move each
 * field's margin and show or hide its icon.
 */
package com.melmevia.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.melmevia.R;
import com.melmevia.apputils.Index;
import com.melmevia.apputils.LoginInfo;
import com.melmevia.utils.AppUtils;

import java.util.NoSuchElementException;

public class ActivityLogin extends ActivityBase implements View.OnClickListener, View.OnFocusChangeListener{

    private LinearLayout llMain,llForFocus;
    private EditText edtUser,edtPassword;
    private ImageView ivAccountIcon,ivPasswordIcon;
    private Button btnLogin,btnGoRegiste;
    private LoginTask mLoginTask;
    /**
     * Set when the starting intent carries a rightclose extra; initCtrl then swaps the back
     * control for a close control.
     */
    private boolean isRightClose = false;

    @Override
    public int getCusFrameLayoutId() {
        return R.id.cf_login;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        Intent intent = getIntent();
        if (null != intent && intent.hasExtra("rightclose")) {
            isRightClose = true;
        }

        initCtrl();
    }

    @Override
    public void onClick(View v) {
        // Clicks are ignored while isWaitingAnimVisible() is true, so no second login or
        // registration starts during a pending request.
        if (isWaitingAnimVisible()) {
            return;
        }

        if (v == llMain) {
            requestEmptyFocus();
            return;
        }

        if (v == btnLogin) {
            requestEmptyFocus();
            clickReport("login", null);
            doLogin();
            return;
        }

        if (v == btnGoRegiste) {
            clickReport("goRegiste", null);
            Intent intent = new Intent(this, ActivityRegiste.class);
            intent.putExtra("fromLogin", 1);
            startActivityForResult(intent, Index.REQUEST_CODE_REGISTE);
            overridePendingTransition(R.anim.in_from_right, R.anim.fade_out);
            return;
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        updateEdtState(edtUser, ivAccountIcon);
        updateEdtState(edtPassword, ivPasswordIcon);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a registration that reports success closes this screen, returning the same result
        // code and code extra 0 that a successful login returns.
        if (requestCode == Index.REQUEST_CODE_REGISTE && resultCode == Index.RESULT_CODE_REGISTE_SUCCESS) {
            Intent intent = new Intent();
            intent.putExtra("code", 0);
            setResult(Index.RESULT_CODE_LOGIN_SUCCESS, intent);
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        LoginInfo info = AppUtils.getLoginInfo();
        String sLastUser = info.getLastUserName();
        // Prefills the user box with the last user name on each resume, leaving the field
        // untouched when that name is empty.
        if (!sLastUser.isEmpty()) {
            edtUser.setText(sLastUser);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling here means AsyncTask will not deliver onPostExecute for a login still
        // running, so it cannot call setResult or touch the fields of a destroyed activity.
        showWaiting(false, "");
        cancelTask();
    }

    void doLogin() {
        String user = edtUser.getText().toString();
        if (user.isEmpty()) {
            toast(getString(R.string.uc_login_no_user));
            return;
        }

        String password = edtPassword.getText().toString();
        if (password.isEmpty()) {
            toast(getString(R.string.uc_login_no_password));
            return;
        }

        // The fields stay disabled until the task reports a failure; any earlier task is cancelled
        // first, so only one task is referenced and can deliver a result.
        edtUser.setEnabled(false);
        edtPassword.setEnabled(false);
        showWaiting(true, "");
        cancelTask();
        mLoginTask = new LoginTask();
        mLoginTask.execute(user, password);
    }

    void cancelTask() {
        if (null != mLoginTask) {
            // cancel(true) may interrupt the worker thread if it is running; the reference is
            // cleared so a repeated call does nothing.
            mLoginTask.cancel(true);
            mLoginTask = null;
        }
    }

    void toast(String sMsg) {
        Toast t = Toast.makeText(this, sMsg, Toast.LENGTH_SHORT);
        t.setGravity(Gravity.CENTER, 0 , 0);
        t.show();
    }

    void requestEmptyFocus() {
        // Posted to the activity handler so the change runs after the current event; focus is
        // cleared and handed to llForFocus, whose listener then refreshes both fields.
        getActivityHandler().post(new Runnable() {
            @Override
            public void run() {
                View vFocus = getCurrentFocus();
                if(null != vFocus){
                    vFocus.clearFocus();
                }
                llForFocus.requestFocus();
            }
        });
    }

    void updateEdtState(EditText edtCtrl, ImageView ivIcon) {
        // A field is active when it has focus or holds text: an empty, unfocused field gets a left
        // margin of dp2px(20) and a visible icon, while a focused or filled one gets margin 0 and
        // a hidden icon.
        boolean bActive = getCurrentFocus() == edtCtrl || !TextUtils.isEmpty(edtCtrl.getText());
        // The new params keep the field's current width and height, and setMargins then overwrites
        // all four margins.
        FrameLayout.LayoutParams lparam = new FrameLayout.LayoutParams(edtCtrl.getLayoutParams());
        int nLeftMarginPix = bActive ? 0 : AppUtils.dp2px(20.0F);
        lparam.setMargins(nLeftMarginPix, 0, 0, 0);
        edtCtrl.setLayoutParams(lparam);

        ivIcon.setVisibility(bActive ? View.GONE : View.VISIBLE);
    }

    void initCtrl() {
        llMain = (LinearLayout) findViewById(R.id.ll_login_main);
        if (null == llMain) {
            throw new NoSuchElementException("cannot find LinearLayout ll_login_main");
        }
        llMain.setOnClickListener(this);

        llForFocus = (LinearLayout) findViewById(R.id.ll_only_for_focus);
        if (null == llForFocus) {
            throw new NoSuchElementException("cannot find LinearLayout ll_only_for_focus");
        }
        llForFocus.setOnFocusChangeListener(this);

        edtUser = (EditText) findViewById(R.id.edt_user_name);
        if (null == edtUser) {
            throw new NoSuchElementException("cannot find EditText edt_user_name");
        }
        edtUser.setOnFocusChangeListener(this);

        edtPassword = (EditText) findViewById(R.id.edt_user_password);
        if (null == edtPassword) {
            throw new NoSuchElementException("cannot find EditText edt_user_password");
        }
        edtPassword.setOnFocusChangeListener(this);

        ivAccountIcon = (ImageView) findViewById(R.id.iv_account_icon);
        if (null == ivAccountIcon) {
            throw new NoSuchElementException("cannot find ImageView iv_account_icon");
        }

        ivPasswordIcon = (ImageView) findViewById(R.id.iv_password_icon);
        if (null == ivPasswordIcon) {
            throw new NoSuchElementException("cannot find ImageView iv_password_icon");
        }

        btnLogin = (Button) findViewById(R.id.btn_login);
        if (null == btnLogin) {
            throw new NoSuchElementException("cannot find Button btn_login");
        }
        btnLogin.setOnClickListener(this);

        btnGoRegiste = (Button) findViewById(R.id.btn_go_registe);
        if (null == btnGoRegiste) {
            throw new NoSuchElementException("cannot find Button btn_go_registe");
        }
        btnGoRegiste.setOnClickListener(this);

        // In rightclose mode the back control is hidden and the close control finishes without
        // setting a result; a layout lacking either control is tolerated.
        if (isRightClose) {
            LinearLayout llBack = (LinearLayout) findViewById(R.id.ll_tb_back);
            if (null != llBack) {
                llBack.setVisibility(View.GONE);
            }

            LinearLayout llClose = (LinearLayout) findViewById(R.id.ll_close_page);
            if (null != llClose) {
                llClose.setVisibility(View.VISIBLE);
                llClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
            }
        }
    }

    class LoginTask extends AsyncTask<String, Integer, Integer> {

        @Override
        protected Integer doInBackground(String... params) {
            LoginInfo info = AppUtils.getLoginInfo();
            info.login(params[0], params[1]);
            return info.getLoginCode();
        }

        @Override
        protected void onPostExecute(Integer nLoginCode) {
            super.onPostExecute(nLoginCode);
            showWaiting(false, "");

            // A code of 0 means success; any other code is turned into a message by
            // AppUtils.getErrMsg, and the fields are unlocked for another try.
            if (nLoginCode == 0) {
                eventReport("login_success", null);
                Intent intent = new Intent();
                intent.putExtra("code", nLoginCode);
                setResult(Index.RESULT_CODE_LOGIN_SUCCESS, intent);
                finish();

            } else {
                edtUser.setEnabled(true);
                edtPassword.setEnabled(true);
                String sErrMsg = AppUtils.getErrMsg(nLoginCode);
                toast(sErrMsg);
            }
        }
    }
}
