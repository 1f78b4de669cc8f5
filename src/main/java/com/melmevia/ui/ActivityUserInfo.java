/*
 * Shows the signed-in user's profile and lets them edit the nickname, change the avatar, open
 * address management or ask to log out. Edits go through other activities, and onActivityResult
 * dispatches their replies by request code. An avatar change is a chain: gallery pick (or camera)
 * leads to a crop written to one fixed file, then the file is compressed and shown, then
 * UploadIconTask saves and uploads it. After a successful upload the file path is stored as the
 * cached icon in the login info, which initCtrl prefers on the next visit. A visible waiting
 * animation blocks clicks while an upload runs.
 */
package com.melmevia.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melmevia.R;
import com.melmevia.apputils.Index;
import com.melmevia.apputils.LoginInfo;
import com.melmevia.utils.AppUtils;
import com.melmevia.utils.ImageLoadUtil;
import com.melmevia.utils.ImageUtils;
import com.melmevia.utils.network.HttpUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.NoSuchElementException;

public class ActivityUserInfo extends ActivityBase implements View.OnClickListener{
    private ImageView mAvatarImg;
    private TextView mNickNameText;
    private TextView mIdText;
    private TextView mAccountText;
    private LinearLayout mEditAvatarLayout;
    private LinearLayout mEditNickNameLayout;
    private LinearLayout mAddrManageLayout;

    private UploadIconTask mUploadIconTask;
    private String mImageUrl;
    private static final String PICTURE_NAME = "avatar.jpg";
    /**
     * The one avatar file, avatar.jpg under the package's folder on external storage. The camera
     * output, the crop output, the upload source and the cached icon all use this path, so each
     * new avatar overwrites the last.
     */
    private Uri mImgUri;

    /**
     * Request codes that tell onActivityResult which step of the flow returned.
     */
    private static final int REQCODE_EDIT_NAME = 1;
    private static final int REQCODE_ACTION_PICTURE = 2;
    private static final int REQCODE_ACTION_CAREMA = 3;
    private static final int REQCODE_ACTION_CROP = 4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_info);

        initCtrl();

        String dir = Environment.getExternalStorageDirectory()+"/"+getPackageName()+"/avatar/";
        File dirFile = new File(dir);
        // The result of mkdirs is ignored; it is also false when the folder already exists.
        dirFile.mkdirs();

        mImgUri = Uri.fromFile(new File(dir, PICTURE_NAME));
    }

    @Override
    public int getCusFrameLayoutId(){
        return R.id.cf_user_info;
    }

    @Override
    public void onClick(View v) {
        // Clicks are dropped while the waiting animation shows, which doUpload turns on for the
        // length of an upload.
        if ((v != null) && !isWaitingAnimVisible()) {
            switch (v.getId()) {
                case R.id.ll_edit_avatar:
                    openGallery();
                    break;
                case R.id.ll_edit_nickname:
                    editNickName();
                    break;
                case R.id.ll_address_manage:
                    showAddressManage();
                    break;
                case R.id.btn_logout:
                    // Only a result code goes back to the caller; no logout is done here.
                    setResult(Index.RESULT_CODE_LOGOUT);
                    finish();
                    break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQCODE_EDIT_NAME){
            if (resultCode == RESULT_OK){
                // The new name comes back in the same "nickname" extra that editNickName sends,
                // and it goes both to the screen and to the login info.
                String sNewName = data.getStringExtra("nickname");
                TextView txtNickName = (TextView)findViewById(R.id.txt_user_nickname);
                if (txtNickName != null){
                    txtNickName.setText(sNewName);
                }
                AppUtils.getLoginInfo().setNickName(sNewName);
            }
        }
        else if (requestCode == REQCODE_ACTION_PICTURE){
            if (resultCode == RESULT_OK){
                if (data != null) {
                    Uri uridata = data.getData();
                    if (uridata != null) {
                        // The picked image is the crop source, and the crop output goes to the
                        // fixed avatar file.
                        openCrop(uridata, mImgUri);
                    }
                }
            }
        }else if (requestCode == REQCODE_ACTION_CAREMA){
            if (resultCode == RESULT_OK){
                // After a camera shot the file is cropped in place, but only if the camera really
                // wrote it.
                if (mImgUri != null){
                    String picPath = mImgUri.getPath();
                    File picFile = new File(picPath);
                    if (picFile.exists()){
                        openCrop(mImgUri, mImgUri);
                    }
                }
            }
        }else if (requestCode == REQCODE_ACTION_CROP){
            if (resultCode == RESULT_OK){
                // The crop was asked not to return data, so the result is read back from the file
                // it wrote.
                Bitmap bmpAvatar = ImageUtils.compressImageFromFile(mImgUri.getPath());
                if (bmpAvatar != null) {
                    mAvatarImg.setImageBitmap(bmpAvatar);
                    // The upload re-saves the compressed bitmap over that same path before sending
                    // it.
                    doUpload(bmpAvatar, mImgUri.getPath());
                }
            }
        }
    }

    void openGallery(){
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        intent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, REQCODE_ACTION_PICTURE);
    }

    void openCamera(){
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        //when do cropping, the targetpath file must has the same file path like mImgUri.
        intent.putExtra(MediaStore.EXTRA_OUTPUT,mImgUri);
        startActivityForResult(intent, REQCODE_ACTION_CAREMA);
    }

    void openCrop(Uri uriSrc,Uri uriOut){
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uriSrc, "image/*");
        intent.putExtra("crop","true");
        // A square 1:1 crop scaled to 400 by 400 pixels.
        intent.putExtra("aspectX",1);
        intent.putExtra("aspectY",1);
        intent.putExtra("outputX",400);
        intent.putExtra("outputY",400);
        //设置裁剪框在获取数据在大图中按比例缩放
        intent.putExtra("scale",true);
        //设置是否直接将数据返回
        intent.putExtra("return-data",false);
        //设置输出到目的Uri
        intent.putExtra(MediaStore.EXTRA_OUTPUT,uriOut);
        //设置输出格式
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true); // no face detection
        startActivityForResult(intent,REQCODE_ACTION_CROP);
    }

    void editNickName(){
        Intent intent = new Intent(this,ActivityEditName.class);
        // The current name is passed in so the editor can start from it.
        intent.putExtra("nickname",mNickNameText.getText().toString());
        startActivityForResult(intent,REQCODE_EDIT_NAME);
    }

    void doUpload(Bitmap bmp,String iconpath){
        // Any earlier upload is cancelled first, so only one upload runs and only its result
        // updates the screen.
        if (mUploadIconTask != null){
            mUploadIconTask.cancel(true);
            mUploadIconTask = null;
        }
        showWaiting(true,"");
        mUploadIconTask = new UploadIconTask();
        mUploadIconTask.startTask(bmp, iconpath);
    }

    void initCtrl(){
        LoginInfo logininfo = AppUtils.getLoginInfo();
        mImageUrl = logininfo.getAvatarUrl();
        String sCachedIcon = logininfo.getCachedIcon();
        String sNickName = logininfo.getNickName();
        String sId = logininfo.getUserId();
        String sAccount = logininfo.getUserAccount();
        // An empty account name falls back to the user id, so the account row is not blank.
        if (sAccount.isEmpty()){
            sAccount = sId;
        }

        mEditAvatarLayout = (LinearLayout)findViewById(R.id.ll_edit_avatar);
        if (mEditAvatarLayout == null){
            throw new NoSuchElementException("cannot find LinearLayout ll_edit_avatar");
        }
        mEditAvatarLayout.setOnClickListener(this);

        mEditNickNameLayout = (LinearLayout)findViewById(R.id.ll_edit_nickname);
        if (mEditNickNameLayout == null){
            throw new NoSuchElementException("cannot find LinearLayout ll_edit_nickname");
        }
        mEditNickNameLayout.setOnClickListener(this);

        mAvatarImg = (ImageView)findViewById(R.id.img_user_avatar);
        if (mAvatarImg == null){
            throw new NoSuchElementException("cannot find ImageView img_user_avatar");
        }

        // A cached local file comes before the network URL. If the cached path is set but the file
        // is gone, the URL is used; if both are empty, the layout's default image stays.
        if ((!sCachedIcon.isEmpty()) && (new File(sCachedIcon).exists())){
            Bitmap bmpAvatar = BitmapFactory.decodeFile(sCachedIcon);
            mAvatarImg.setImageBitmap(bmpAvatar);
        } else if (!mImageUrl.isEmpty()){
            ImageLoadUtil.getInstance().loadUserHead(mAvatarImg, mImageUrl);
        }

        mNickNameText = (TextView)findViewById(R.id.txt_user_nickname);
        if (mNickNameText == null){
            throw new NoSuchElementException("cannot find TextView txt_user_nickname");
        }
        mNickNameText.setText(sNickName);

        mIdText = (TextView)findViewById(R.id.txt_user_id);
        if (mIdText == null){
            throw new NoSuchElementException("cannot find TextView txt_user_id");
        }
        mIdText.setText(sId);

        mAccountText = (TextView)findViewById(R.id.txt_user_account);
        if (mAccountText == null){
            throw new NoSuchElementException("cannot find TextView txt_user_account");
        }
        mAccountText.setText(sAccount);

        mAddrManageLayout = (LinearLayout)findViewById(R.id.ll_address_manage);
        if (mAddrManageLayout == null){
            throw new NoSuchElementException("cannot find LinearLayout ll_address_manage");
        }
        mAddrManageLayout.setOnClickListener(this);

        Button btnLoginOut = (Button)findViewById(R.id.btn_logout);
        // The logout button is optional, unlike the other views, which throw when missing.
        if (btnLoginOut != null){
            btnLoginOut.setOnClickListener(this);
        }
    }

    class UploadIconTask extends AsyncTask<String, Integer,Integer>{
        private String mPath;
        private Bitmap mBitmap;

        void startTask(Bitmap bmp,String iconpath){
            mBitmap = bmp;
            mPath = iconpath;
            // The fields are set before execute, so doInBackground sees them; the string argument
            // is not read.
            execute("");
        }

        @Override
        protected Integer doInBackground(String... params) {
            // Returns -1 if saving fails or the upload throws IOException, otherwise the reply's
            // result code, or 0 when the file is missing after saving and no request is made.
            boolean bOk = ImageUtils.saveBitmap(mBitmap,mPath);

            if (!bOk){
                return -1;
            } else {

                File iconfile = new File(mPath);
                if (iconfile.exists()) {
                    try {
                        HashMap<String, String> postparams = new HashMap<>();
                        postparams.put("uid", AppUtils.getLoginInfo().getUserId());
                        postparams.put("token", AppUtils.getLoginInfo().getOptToken());

                        HashMap<String, File> files = new HashMap<>();
                        File icon = new File(mPath);
                        // The file map is keyed by the file's own path.
                        files.put(mPath, icon);


                        // A non-zero result code in the reply counts as failure, as does an IOException.
                        return AppUtils.getResultCode(HttpUtils.doPost(
                                Index.URL_UPLOAD_USER_AVATAR,
                                postparams,
                                files));
                    } catch (IOException e) {
                        return -1;
                    }
                }
                return 0;
            }
        }

        @Override
        protected void onPostExecute(Integer iCode){
            super.onPostExecute(iCode);
            // Cleared first so a new doUpload does not try to cancel a finished task.
            mUploadIconTask = null;
            showWaiting(false,"");
            // Only 0 counts as success, which includes the case where the file was missing and
            // nothing was sent; -1 or a server code shows the matching error message.
            if (iCode != 0){
                Toast.makeText(ActivityUserInfo.this,AppUtils.getErrMsg(iCode),Toast.LENGTH_SHORT).show();
            } else {
                // Stores the fixed avatar path, so initCtrl loads this file instead of the URL
                // next time.
                AppUtils.getLoginInfo().setCachedIcon(mImgUri.getPath());
            }
        }
    }
}
