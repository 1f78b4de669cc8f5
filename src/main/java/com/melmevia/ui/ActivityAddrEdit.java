/*
 * Lets the user create a new delivery address or edit or delete an existing one, then reports the
 * outcome to the calling screen through the activity result. onCreate reads the intent, binds the
 * views and fills three cascading area pickers; choosing a province or city loads the next level's
 * list asynchronously through AreaItem.requestChildren. Saving validates the form and builds a
 * fresh AddressInfo, then starts an add or update task depending on whether an address came in the
 * intent. Each of the three AsyncTask subclasses runs one AddressInfo call off the main thread and
 * hands the integer result to its matching on…End method, which finishes the screen on code 0 or
 * shows the mapped error text otherwise.
 */
package com.melmevia.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.melmevia.R;
import com.melmevia.apputils.AddressInfo;
import com.melmevia.apputils.AreaItem;
import com.melmevia.ctrls.SpinnerButton;
import com.melmevia.utils.AppUtils;
import com.melmevia.utils.DialogUtils;

import java.util.ArrayList;
import java.util.NoSuchElementException;

public class ActivityAddrEdit extends ActivityBase implements View.OnClickListener, SpinnerButton.OnSpinnerItemSelectedListener {
    public static final String PARAM_DEFAULT = "default";
    /**
     * Shares its key string with RESULT_ADDRESS, so the same extra name is used for the address
     * passed in and the one returned.
     */
    public static final String PARAM_ADDRESS = "address";
    public static final String RESULT_ADDRESS = "address";

    /**
     * Each task field holds the running task of its kind, or null; a new request cancels the old
     * one first, and onPostExecute resets the field to null.
     */
    protected AddAddrTask mAddAddrTask;
    protected DelAddrTask mDelAddrTask;
    protected UpAddrTask mUpAddrTask;

    private final String LOG_TAG = "ActivityAddrEdit";
    private TextView tvReceiverTitle;
    private TextView tvTeleTitle;
    private TextView tvCityTitle;
    private TextView tvDistTitle;
    private TextView tvDetailAddrTitle;
    private TextView tvSetDefaultTitle;

    private EditText edtReceiver;
    private EditText edtTele;
    private EditText edtDetail;
    private CheckBox chkDefault;
    private Button btnClearReceiver;
    private Button btnClearTele;
    private Button btnClearDetail;
    private Button btnDelete;

    private SpinnerButton mProvSpn;
    private SpinnerButton mCitySpn;
    private SpinnerButton mDistSpn;

    /**
     * Address received for editing; its presence in the intent is what switches the screen into
     * modify mode.
     */
    private AddressInfo addressInfo;
    /**
     * Address built by doSave and sent to the server; after a successful add it is also put into
     * the result intent.
     */
    private AddressInfo addressInfoNew;
    private boolean mDefaultAddr;
    private boolean m_bModifyAddr = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addr_edit);

        // Order matters: initCtrl reads m_bModifyAddr set by initData to hide the delete button,
        // and the spinner fields used below exist only after initAddrSpinner.
        initData();
        initCtrl();
        initAddrSpinner();

        if (m_bModifyAddr) {
            edtReceiver.setText(addressInfo.getReceiver());
            edtTele.setText(addressInfo.getTele());
            edtDetail.setText(addressInfo.getDetailAddr());
            chkDefault.setChecked(addressInfo.isDefault());
            // An address that is already the default cannot be unchecked here, so the box is
            // locked when it starts checked.
            chkDefault.setClickable(addressInfo.isDefault()?false:true);

            // Position 1 is the second entry of the province list built in initAddrSpinner, the
            // item with id 2, since index 0 holds the placeholder.
            mProvSpn.setSelectPos(1);
            mCitySpn.setText(addressInfo.getCityText());
            mDistSpn.setText(addressInfo.getDistText());

            int provid = addressInfo.getProvId();
            int cityid = addressInfo.getCityId();
            int distid = addressInfo.getDistId();

            // Both child lists are requested in parallel from the saved ids rather than through
            // onSpinnerItemSelected, so the callbacks restore the stored city and district
            // selections once each list arrives; until then the spinners show the saved texts.
            final AreaItem itemProv = new AreaItem();
            itemProv.setId(provid);
            itemProv.requestChildren(new AreaItem.OnReqChildrenListener() {
                @Override
                public void onRequestFinished() {
                    mCitySpn.setList(itemProv.getListNext());
                    mCitySpn.setSelectPosById(cityid);
                }
            });

            final AreaItem itemCity = new AreaItem();
            itemCity.setId(cityid);
            itemCity.requestChildren(new AreaItem.OnReqChildrenListener() {
                @Override
                public void onRequestFinished() {
                    mDistSpn.setList(itemCity.getListNext());
                    mDistSpn.setSelectPosById(distid);
                }
            });
        }
        else {
            chkDefault.setChecked(mDefaultAddr);
            chkDefault.setClickable(mDefaultAddr?false:true);

            mProvSpn.setSelectPos(1);
            // For a new address only the city list is loaded now; the district list loads after
            // the user picks a city.
            requestSpinnerData(mProvSpn, mCitySpn);
        }
    }

    @Override
    public int getCusFrameLayoutId() {
        return R.id.cf_address_edit;
    }

    @Override
    public void onTitleBarClick(View view) {
        if (view.getId() == R.id.btn_tb_right) {
            doSave();
        }
        else {
            super.onTitleBarClick(view);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == btnClearReceiver) {
            edtReceiver.setText("");
        }
        else if (v == btnClearTele) {
            edtTele.setText("");
        }
        else if (v == btnClearDetail) {
            edtDetail.setText("");
        }
        else if (v == btnDelete) {
            clickReport("delete", null);

            DialogUtils.showMessageBox(this, "",
                    getString(R.string.uc_query_del_address),
                    getString(R.string.uc_confirm), getString(R.string.uc_cancel),
                    true, new DialogUtils.OnMessageBoxListener() {
                @Override
                public void onClickOK() {
                    clickReport("delete_ok", null);
                    AddressInfo info = new AddressInfo();
                    info.setUid(AppUtils.getLoginInfo().getUserId());
                    info.setAddressId(addressInfo.getAddressId());
                    delAddress(info);
                }

                @Override
                public void onClickCancel() {
                    clickReport("delete_cancel", null);
                }
            });
        }
    }

    /**
     * Checks run in order: any area id of 0 or 1 (for example the placeholder with id 0) stops
     * with a tip, then any empty text field stops with the same tip, then an unchanged edit just
     * closes the screen.
     */
    public void doSave() {
        clickReport("save", null);
        String sReceiver = edtReceiver.getText().toString();
        String sTele = edtTele.getText().toString();
        String sDetail = edtDetail.getText().toString();
        boolean bChecked = chkDefault.isChecked();

        int provId = mProvSpn.getSelectItem().getId();
        int cityId = mCitySpn.getSelectItem().getId();
        int distId = mDistSpn.getSelectItem().getId();

        if (provId <= 1 || cityId <= 1 || distId <= 1) {
            Toast.makeText(this, getString(R.string.uc_save_addr_tip), Toast.LENGTH_SHORT).show();
            return;
        }

        if (sReceiver.isEmpty() || sTele.isEmpty() || sDetail.isEmpty()) {
            Toast.makeText(this, getString(R.string.uc_save_addr_tip), Toast.LENGTH_SHORT).show();
            return;
        }

        if (m_bModifyAddr) {
            // Every field is compared, including the default flag and all three area ids; only
            // when all seven match is the save skipped.
            if ((addressInfo.getReceiver().equals(sReceiver))
                    && (addressInfo.getTele().equals(sTele))
                    && (addressInfo.getDetailAddr().equals(sDetail))
                    && (addressInfo.isDefault() == bChecked)
                    && (addressInfo.getProvId() == provId)
                    && (addressInfo.getCityId() == cityId)
                    && (addressInfo.getDistId() == distId)) {
                Toast.makeText(this, getString(R.string.uc_save_addr_tip2), Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
        }

        // A new object is built rather than changing addressInfo, so the original stays intact if
        // the request fails and the user tries again.
        addressInfoNew = new AddressInfo();
        addressInfoNew.setUid(AppUtils.getLoginInfo().getUserId());
        if (m_bModifyAddr) {
            // Only an update carries the existing address id; an add leaves it unset for the
            // server to assign.
            addressInfoNew.setAddressId(addressInfo.getAddressId());
        }
        addressInfoNew.setReceiver(sReceiver);
        addressInfoNew.setTele(sTele);
        addressInfoNew.setDetailAddr(sDetail);
        addressInfoNew.setDefault(bChecked);
        addressInfoNew.setProvId(provId);
        addressInfoNew.setCityId(cityId);
        addressInfoNew.setDistId(distId);

        // The province text is always the fixed string resource, matching the single selectable
        // province entry in the province list.
        addressInfoNew.setProvText(getString(R.string.uc_addr_taiwan_province));
        addressInfoNew.setCityText(mCitySpn.getText().toString());
        addressInfoNew.setDistText(mDistSpn.getText().toString());

        if (m_bModifyAddr) {
            upAddress(addressInfoNew);
        }
        else {
            addAddress(addressInfoNew);
        }
    }

    /**
     * Cancelling before starting keeps only one add in flight; a cancelled AsyncTask gets
     * onCancelled instead of onPostExecute, so its result never reaches onAddAddrEnd.
     */
    public void addAddress(AddressInfo info) {
        if (mAddAddrTask != null) {
            mAddAddrTask.cancel(true);
        }
        showWaiting(true, getString(R.string.uc_addr_saving));

        mAddAddrTask = new AddAddrTask();
        mAddAddrTask.execute(new AddressInfo[]{info});
    }

    /**
     * Code 0 means success; any other code is turned into a message by AppUtils.getErrMsg and the
     * screen stays open so the user can retry.
     */
    public void onAddAddrEnd(Integer intCode) {
        showWaiting(false, "");
        int iCode = intCode;
        if (iCode == 0) {
            Toast.makeText(this, getString(R.string.uc_save_success), Toast.LENGTH_SHORT).show();
            Intent data = new Intent();
            data.putExtra(RESULT_ADDRESS, addressInfoNew);
            // Only the add path attaches the new address to the result; delete and update set the
            // same result code with no data.
            setResult(401, data);
            finish();
        }
        else {
            String msg = AppUtils.getErrMsg(iCode);
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same cancel-then-start pattern as addAddress, with a deleting message in the waiting dialog.
     */
    public void delAddress(AddressInfo info) {
        if (mDelAddrTask != null) {
            mDelAddrTask.cancel(true);
        }

        showWaiting(true, getString(R.string.uc_addr_deleting));
        mDelAddrTask = new DelAddrTask();
        mDelAddrTask.execute(new AddressInfo[]{info});
    }

    public void onDelAddrEnd(Integer intCode) {
        showWaiting(false, "");
        int iCode = intCode;
        if (iCode == 0) {
            Toast.makeText(this, getString(R.string.uc_delete_success), Toast.LENGTH_SHORT).show();
            setResult(401);
            finish();
        }
        else {
            String msg = AppUtils.getErrMsg(iCode);
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
        }
    }

    public void upAddress(AddressInfo info) {
        if (mUpAddrTask != null) {
            mUpAddrTask.cancel(true);
        }

        showWaiting(true, getString(R.string.uc_addr_saving));
        mUpAddrTask = new UpAddrTask();
        mUpAddrTask.execute(new AddressInfo[]{info});
    }

    /**
     * Same handling as onAddAddrEnd except that no address is returned to the caller.
     */
    public void onUpAddrEnd(Integer iCode) {
        showWaiting(false, "");
        int iValue = iCode;
        if (iValue == 0) {
            Toast.makeText(this, getString(R.string.uc_save_success), Toast.LENGTH_SHORT).show();
            setResult(401);
            finish();
        }
        else {
            String msg = AppUtils.getErrMsg(iCode);
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Each missing spinner throws at once, so a layout without these ids fails during onCreate
     * rather than on first use.
     */
    void initAddrSpinner() {
        mProvSpn = (SpinnerButton)findViewById(R.id.spnbtn_addr_province);
        if (mProvSpn == null) {
            throw new NoSuchElementException("cannot find SpinnerButton spnbtn_addr_province");
        }
        mProvSpn.setPopTitle(getString(R.string.uc_addr_sel_province));

        mCitySpn = (SpinnerButton)findViewById(R.id.spnbtn_addr_city);
        if (mCitySpn == null) {
            throw new NoSuchElementException("cannot find SpinnerButton spnbtn_addr_city");
        }
        mCitySpn.setPopTitle(getString(R.string.uc_addr_sel_city));

        mDistSpn = (SpinnerButton)findViewById(R.id.spnbtn_addr_district);
        if (mDistSpn == null) {
            throw new NoSuchElementException("cannot find SpinnerButton spnbtn_addr_district");
        }
        mDistSpn.setPopTitle(getString(R.string.uc_addr_sel_district));

        // City and district start with just a placeholder item with id 0; the province list gets
        // the placeholder plus the id-2 entry added afterward.
        ArrayList<AreaItem> list = new ArrayList<AreaItem>();
        AreaItem item = new AreaItem();
        item.setId(0);
        item.setName(getString(R.string.uc_addr_select));
        list.add(item);
        mCitySpn.setList(list);
        mDistSpn.setList(list);

        item = new AreaItem();
        item.setId(2);
        item.setName(getString(R.string.uc_addr_taiwan_province));
        list.add(item);
        mProvSpn.setList(list);

        // All three spinners report to onSpinnerItemSelected, which tells them apart by view
        // identity.
        mProvSpn.setListener(this);
        mCitySpn.setListener(this);
        mDistSpn.setListener(this);
    }

    /**
     * Loads the children of the parent's current selection and fills the child spinner when they
     * arrive; a missing spinner or an empty selection does nothing.
     */
    void requestSpinnerData(SpinnerButton buttonParent, final SpinnerButton buttonChild) {
        if (buttonParent == null || buttonChild == null) {
            return;
        }

        final AreaItem item = buttonParent.getSelectItem();
        if (item == null) {
            return;
        }

        // The callback reads item.getListNext() only after the request finishes, so the child list
        // is never set from a partly loaded item.
        item.requestChildren(new AreaItem.OnReqChildrenListener() {
            @Override
            public void onRequestFinished() {
                buttonChild.setList(item.getListNext());
            }
        });
    }

    /**
     * A higher-level change clears every level below it before reloading, so a stale city or
     * district from the old parent cannot remain selected; a district selection needs no
     * follow-up.
     */
    @Override
    public void onSpinnerItemSelected(View v, int position) {
        if (v == mProvSpn) {
            mCitySpn.clearData(1);
            mDistSpn.clearData(1);
            requestSpinnerData(mProvSpn, mCitySpn);
        }
        else if (v == mCitySpn) {
            mDistSpn.clearData(1);
            requestSpinnerData(mCitySpn, mDistSpn);
        }
        else if (v == mDistSpn){
        }
    }

    /**
     * With no intent both flags keep their defaults, giving an empty new-address form; the default
     * flag is read whether or not an address was passed.
     */
    void initData() {
        Intent intent = getIntent();
        if (intent == null) {
            return;
        }

        if (intent.hasExtra(PARAM_ADDRESS)) {
            addressInfo = (AddressInfo) intent.getSerializableExtra(PARAM_ADDRESS);
            m_bModifyAddr = true;
        }

        mDefaultAddr = intent.getBooleanExtra(PARAM_DEFAULT, false);
    }

    void initCtrl() {
        tvReceiverTitle = (TextView)findViewById(R.id.tv_receiver_title);
        tvTeleTitle = (TextView)findViewById(R.id.tv_tele_title);
        tvCityTitle = (TextView)findViewById(R.id.tv_city_title);
        tvDistTitle = (TextView)findViewById(R.id.tv_dist_title);
        tvDetailAddrTitle = (TextView)findViewById(R.id.tv_detail_addr_title);
        tvSetDefaultTitle = (TextView)findViewById(R.id.tv_set_default_title);
        if (tvReceiverTitle == null ||
                tvTeleTitle == null ||
                tvCityTitle == null ||
                tvDistTitle == null ||
                tvDetailAddrTitle == null ||
                tvSetDefaultTitle == null) {
            throw new NoSuchElementException("cannot find child TextView");
        }

        // Layout widths are only known after the first layout pass, so the labels are aligned to
        // the widest one there; for widths 120, 96 and 140 all six become 140.
        tvReceiverTitle.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int mw = getMaxWidth();
                // A zero result means nothing has been measured yet; widths are left alone, but
                // the listener is still removed below.
                if (mw > 0) {
                    tvReceiverTitle.setWidth(mw);
                    tvTeleTitle.setWidth(mw);
                    tvCityTitle.setWidth(mw);
                    tvDistTitle.setWidth(mw);
                    tvDetailAddrTitle.setWidth(mw);
                    tvSetDefaultTitle.setWidth(mw);
                }

                // API levels below 16 only have the older removeGlobalOnLayoutListener name;
                // removing the listener makes the alignment run once instead of on every layout.
                if (Build.VERSION.SDK_INT < 16) {
                    tvReceiverTitle.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
                else {
                    tvReceiverTitle.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });

        edtReceiver = (EditText)findViewById(R.id.edit_receiver);
        edtTele = (EditText)findViewById(R.id.edit_tele);
        edtDetail = (EditText)findViewById(R.id.edit_detail_addr);
        chkDefault = (CheckBox)findViewById(R.id.chkbox_set_default);
        if (edtReceiver == null ||
                edtTele == null ||
                edtDetail == null ||
                chkDefault == null) {
            throw new NoSuchElementException("cannot find child EditText");
        }

        btnClearReceiver = (Button)findViewById(R.id.btn_clear_receiver);
        btnClearTele = (Button)findViewById(R.id.btn_clear_tele);
        btnClearDetail = (Button)findViewById(R.id.btn_clear_detail_addr);
        btnDelete = (Button)findViewById(R.id.btn_delete);
        if (btnClearReceiver == null ||
                btnClearTele == null ||
                btnClearDetail == null ||
                btnDelete == null) {
            throw new NoSuchElementException("cannot find child Button");
        }

        btnClearReceiver.setOnClickListener(this);
        btnClearTele.setOnClickListener(this);
        btnClearDetail.setOnClickListener(this);
        btnDelete.setOnClickListener(this);

        // Delete makes sense only for an existing address, so a new-address form hides the button
        // entirely.
        if (!m_bModifyAddr) {
            btnDelete.setVisibility(View.GONE);
        }
    }

    /**
     * Returns the largest current width among the six title labels, or 0 when none has been laid
     * out.
     */
    int getMaxWidth() {
        ArrayList<TextView> array = new ArrayList<TextView>() {{
            add(tvReceiverTitle);
            add(tvTeleTitle);
            add(tvCityTitle);
            add(tvDistTitle);
            add(tvDetailAddrTitle);
            add(tvSetDefaultTitle);
        }};

        int maxWidth = 0;
        for (int i = 0; i < array.size(); ++i) {
            int textWidth = array.get(i).getWidth();
            if (maxWidth < textWidth) {
                maxWidth = textWidth;
            }
        }
        return maxWidth;
    }

    /**
     * doInBackground runs the network call off the main thread; onPostExecute runs on the main
     * thread, so the field reset and UI update there are safe to do.
     */
    class AddAddrTask extends AsyncTask<AddressInfo, Integer, Integer> {
        @Override
        protected Integer doInBackground(AddressInfo... params) {
            // Exactly one address is passed by addAddress, so only params[0] is read.
            AddressInfo addr = params[0];
            return addr.addAddress();
        }

        @Override
        protected void onPostExecute(Integer iCode) {
            super.onPostExecute(iCode);
            // The field is cleared before the handler runs so a later addAddress does not try to
            // cancel a finished task.
            mAddAddrTask = null;
            onAddAddrEnd(iCode);
        }
    }

    /**
     * Mirrors AddAddrTask but calls delAddress on the address built in the delete confirmation,
     * which carries only the user id and address id.
     */
    class DelAddrTask extends AsyncTask<AddressInfo, Integer, Integer> {
        @Override
        protected Integer doInBackground(AddressInfo... params) {
            AddressInfo addr = params[0];
            return addr.delAddress();
        }

        @Override
        protected void onPostExecute(Integer intCode) {
            super.onPostExecute(intCode);
            mDelAddrTask = null;
            onDelAddrEnd(intCode);
        }
    }

    /**
     * Mirrors AddAddrTask but calls upAddress, sending the edited address together with its
     * existing address id.
     */
    class UpAddrTask extends AsyncTask<AddressInfo, Integer, Integer> {
        @Override
        protected Integer doInBackground(AddressInfo... params) {
            AddressInfo addr = params[0];
            return addr.upAddress();
        }

        @Override
        protected void onPostExecute(Integer iCode) {
            super.onPostExecute(iCode);
            mUpAddrTask = null;
            onUpAddrEnd(iCode);
        }
    }
}
