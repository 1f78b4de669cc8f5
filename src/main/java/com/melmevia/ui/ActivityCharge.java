/*
 * Loads, on a background task, the charge amount table and the list of payment systems that the
 * server reports. It then shows the payment systems in one grid and the charge amounts for the
 * chosen system in another. GetChargeTask fills the ChargeTableHelper and
 * PaymentSystemAdapter.mPSs off the UI thread; onPostExecute then sets up the selection, refreshes
 * the labels and has ChargeAdapter build the amount list for the resolved method. The adapters
 * share selection state: mSelectPos picks the top-level system, mSelMethodMap holds the chosen
 * sub-method per system, and mChaAmount holds the amount the charge button pays. Those per-system
 * choices are stored in SharedPreferences and restored the first time the list loads.
 */
package com.melmevia.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmevia.R;
import com.melmevia.apputils.ChargeItem;
import com.melmevia.apputils.ChargeTable;
import com.melmevia.apputils.ChargeTableHelper;
import com.melmevia.apputils.Index;
import com.melmevia.billing.PayBase;
import com.melmevia.utils.JsonUtil;
import com.melmevia.utils.ReportUtils;
import com.melmevia.utils.network.HttpExUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityCharge extends ActivityBase implements
        View.OnClickListener,
        AdapterView.OnItemClickListener,
        PayBase.OnPayListener {

    static final boolean REQUEST_LOGIN = true;

    /**
     * Assigned only in GetChargeTask.onPostExecute, and switchChargeList reads it, so the amount
     * list can only be built once the load has finished.
     */
    private ChargeTableHelper chargeTableHelper;
    private GridView mPaySystemGridView;
    private GridView mCashGridView;
    private Button mGoDetailLayout;
    private TextView mPayMethodDetailText;
    private Button mChargeBtn;
    PaymentSystemAdapter mPayListAdapter;
    ChargeAdapter mChargeAdapter;
    private GetChargeTask mGetChargeTask;

    /**
     * Non-null only while a payment is in progress; onKeyDown, onActivityResult and cancelBilling
     * branch on that.
     */
    private PayBase mPayment;
    /**
     * Used both as a key in mSelMethodMap, next to the top-level system names, and as a key in the
     * stored JSON, where it records which top-level system was selected.
     */
    private final String KEY_SELECTED_PAYSYS = "last_selected";
    /**
     * Preferences key under which the JSON form of mSelMethodMap is stored, in the "charge"
     * preferences file.
     */
    private final String KEY_PAY_METHOD = "pay_methods";
    /**
     * The amount the charge button pays; it is null when the current table is empty, and then the
     * button does nothing.
     */
    private ChargeItem mChaAmount = null;

    /**
     * Coin count passed in the "coins" extra (default 0); switchChargeList preselects the first
     * amount whose getTaobi is at least this value.
     */
    private int chargeDefault = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_charge);

        chargeDefault = getIntent().getIntExtra("coins",0);
        // Must run before the adapters are attached, because it looks up the grids; it throws
        // NoSuchElementException if any required view is missing from the layout.
        initCtrl();
        mPayListAdapter = new PaymentSystemAdapter();
        mPaySystemGridView.setAdapter(mPayListAdapter);
        mPaySystemGridView.setOnItemClickListener(this);
        mChargeAdapter = new ChargeAdapter();
        mCashGridView.setAdapter(mChargeAdapter);
        // Until the task finishes, mPSs and the charge table are null, so both grids report zero
        // items.
        requestChargeItems();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // saveLastSelect returns at once if the list never loaded, so leaving early stores
        // nothing.
        mPayListAdapter.saveLastSelect();
        cancelTask();
        cancelBilling();
        showWaiting(false,"");
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public int getCusFrameLayoutId() {
        return R.id.cf_charge;
    }

    @Override
    public boolean canShowPop() {
        return false;
    }

    @Override
    public void onClick(View v) {
        // The waiting animation is shown both during the load and during a payment, so all clicks
        // are ignored in those phases.
        if(!isWaitingAnimVisible()){
            if(v == mChargeBtn){
                if(mChaAmount != null){
                    // If PayBase returns no payment for the selected method, the click has no
                    // effect.
                    mPayment = PayBase.getPaymentSystem(this, this, this.mPayListAdapter.getSelectedMethod());
                    if (mPayment != null) {
                        /* report charge click */
                        ReportUtils.ReportParam param = new ReportUtils.ReportParam();
                        param.addProperty("money", String.valueOf(mChaAmount.getPrice()));
                        param.addProperty("paysystem", this.mPayListAdapter.getSelectedMethod().toString());
                        clickReport("charge", param);

                        // The button stays disabled and the waiting view stays up until
                        // onPayCompleted reverses both.
                        v.setEnabled(false);
                        showWaiting(true, "");
                        mPayment.pay(mChaAmount);
                    }
                }
            }else if(v == mGoDetailLayout){
                // The detail screen opens only when the selected top-level system has sub-methods;
                // its answer comes back in onActivityResult under request code 800 with a "select"
                // extra.
                if(mPayListAdapter.hasMoreChoice()){
                    Intent intent = new Intent(this, ActivityPayMethodDetail.class);
                    intent.putExtra("paymentlist", mPayListAdapter.mPSs.get(mPayListAdapter.mSelectPos));
                    intent.putExtra("init", mPayListAdapter.getSelectedMethod().toString());
                    this.startActivityForResult(intent, 800);
                }
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Clicking the already selected system, or any system while waiting, does nothing.
        if(!isWaitingAnimVisible() && mPayListAdapter.mSelectPos != position)
        {
            // The position is updated before getSelectedMethod so that the method is resolved
            // against the newly clicked system.
            mPayListAdapter.mSelectPos = position;
            mPayListAdapter.notifyDataSetChanged();
            PayBase.PAY_SYSTEM sys = mPayListAdapter.getSelectedMethod();
            // getSelectedMethod yields null when the list is empty or mSelMethodMap has no entry
            // for this system; that case is turned into an error here.
            if(sys == null)
                throw new UnknownError("cannot find suitable payment method");
            updateCtrl(false);
            mChargeAdapter.switchChargeList(sys);
        }
    }

    @Override
    public void onPayCompleted(String results) {
        // mPayment is cleared first so that the back key and later activity results are no longer
        // routed to the finished payment.
        mPayment = null;
        showWaiting(false, "");
        if(mChargeBtn != null)
            mChargeBtn.setEnabled(true);
        showChargeResult(results);
    }

    /* 顯示充值結果畫面 (code 405 除外) */
    private void showChargeResult(String results){
        // The default stays 88888 when "result" or "code" is missing or the JSON fails to parse.
        // Because that is not 405, the result screen still opens in those cases.
        int code = 88888;
        try {
            JSONObject jobj = new JSONObject(results);
            JSONObject obj_result = JsonUtil.getJSONObject(jobj, "result");
            if( obj_result != null ){
                code = JsonUtil.getInt(obj_result, "code", 88888);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        if(code != 405){
            Intent intent = new Intent( this, ActivityChargeResult.class );
            intent.putExtra("detail", results);
            intent.putExtra("amount",mChaAmount);
            intent.putExtra("paysystem",getDetailMethodText());
            // Request code 1100 is handled in onActivityResult, where result code 1110 closes this
            // activity as well.
            this.startActivityForResult(intent, 1100);
            overridePendingTransition(R.anim.in_from_right, R.anim.fade_out);
        }
    }

    private void cancelBilling(){
        if(mPayment != null)
        {
            mPayment.cancel();
            mPayment = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Outside a payment the back key behaves normally; during one it only cancels the billing
        // and returns false, leaving the activity open.
        if(keyCode != KeyEvent.KEYCODE_BACK || mPayment == null){
            return super.onKeyDown(keyCode,event);
        }else{
            /* back key during a payment cancels the billing */
            cancelBilling();
            return false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == 800){
            if(data != null) {
                if(data.hasExtra("select")) {
                    // valueOf throws IllegalArgumentException if the returned name is not a
                    // PAY_SYSTEM constant.
                    PayBase.PAY_SYSTEM selectMethod =
                            PayBase.PAY_SYSTEM.valueOf(data.getStringExtra("select"));
                    if (selectMethod != mPayListAdapter.getSelectedMethod()) {
                        // The choice is saved at once, then the label and the amount grid are
                        // rebuilt for the new sub-method.
                        mPayListAdapter.updateSelect(selectMethod);
                        mPayListAdapter.saveLastSelect();
                        updateCtrl(false);
                        mChargeAdapter.switchChargeList(selectMethod);
                    }
                }
            }
        }else {
            // Results other than 800 are first offered to the active payment; only when there is
            // none, or it does not consume the result, does the activity handle them itself.
            if (mPayment == null || false == mPayment.handleActivityResult(requestCode, resultCode, data)) {
                // A 1100 result with any code other than 1110 leaves this activity open; any other
                // unconsumed request finishes it and passes the result code on.
                if(requestCode == 1100){
                    if(resultCode == 1110){
                        setResult(301);
                        finish();
                    }
                }else {
                    setResult(resultCode);
                    finish();
                }
            }
        }
    }

    void requestChargeItems(){
        // Any earlier load is cancelled first, so only one GetChargeTask exists at a time.
        cancelTask();
        showWaiting(true, getString(R.string.app_loading));
        mGetChargeTask = new GetChargeTask();
        mGetChargeTask.execute(0);
    }

    void cancelTask(){
        if(mGetChargeTask != null){
            mGetChargeTask.cancel(true);
            mGetChargeTask = null;
        }
    }

    /**
     * With init true it also fills the two static notice texts; every call refreshes the method
     * label and whether the detail button is shown.
     */
    void updateCtrl(boolean init)
    {
        if(init){
            //更新面額相關描述
            TextView txtNotice = (TextView)findViewById(R.id.txt_charge_notice);
            if( txtNotice != null ){
                String tip = getString(R.string.uc_charge_notice);
                // The notice string carries a {currency} placeholder that is replaced by the
                // currency string resource.
                tip = tip.replace("{currency}", getString(R.string.uc_currency));
                txtNotice.setText(tip);
            }

            TextView txtTip = (TextView)findViewById(R.id.txt_charge_cash);
            if( txtTip != null ){
                String tip = getString(R.string.uc_charge_cash_tip);
                txtTip.setText(tip);
            }
        }

        mPayMethodDetailText.setText( getDetailMethodText() );
        mGoDetailLayout.setVisibility(mPayListAdapter.hasMoreChoice() ? View.VISIBLE : View.GONE);
    }

    void initCtrl()
    {
        //init gridview
        this.mPaySystemGridView = (GridView) findViewById(R.id.gv_payment_method);
        if(mPaySystemGridView == null)
            throw new NoSuchElementException("cannot find GridView gv_payment_method");
        this.mGoDetailLayout = (Button)findViewById(R.id.ll_payment_method_detail);
        if(mGoDetailLayout == null)
            throw new NoSuchElementException("cannot find LinearLayout ll_payment_method_detail");
        this.mGoDetailLayout.setOnClickListener(this);
        this.mPayMethodDetailText = (TextView)findViewById(R.id.ll_payment_method_name);
        if(mPayMethodDetailText == null)
            throw new NoSuchElementException("cannot find TextView tv_payment_method_detail");


        this.mCashGridView = (GridView)findViewById(R.id.gridv_cash);
        if(mCashGridView == null)
            throw new NoSuchElementException("cannot find GridView gridv_cash");
        this.mChargeBtn = (Button)findViewById(R.id.btn_charge_now);
        if(mChargeBtn == null)
            throw new NoSuchElementException("cannot find Button btn_charge_now");
        this.mChargeBtn.setOnClickListener(this);
    }

    /**
     * Builds the label by starting at the resolved system and prepending each ancestor's text,
     * joined by " - ". For a child "B" whose parent is "A" and whose grandparent is null, the
     * result is "A - B". It returns "" when no system resolves.
     */
    String getDetailMethodText(){
        PayBase.PaymentSystem pay_system = mPayListAdapter.findPaymentSystem(mPayListAdapter.getSelectedMethod());
        String text = "";
        if( pay_system == null ) {
            text = "";
        }else if( pay_system.parentSystem == null ){
            text = getString(pay_system.textId);
        }else {
            text = getString(pay_system.textId);
            PayBase.PaymentSystem parentSys = pay_system.parentSystem;
            while ( parentSys != null ){
                text = getString(parentSys.textId) + " - " + text;
                parentSys = parentSys.parentSystem;
            }
        }
        return text;
    }

    class ChargeAdapter extends BaseAdapter
    {
        /**
         * Index of the highlighted amount in chargeTable; getView compares it with each position.
         */
        private int mSelectPos = 0;
        private ChargeTable chargeTable;

        public ChargeAdapter() {
        }

        /**
         * Fetches the pay codes of sys from the current system list and asks chargeTableHelper for
         * the matching table; a null sys leaves the grid untouched.
         */
        public void switchChargeList(PayBase.PAY_SYSTEM sys)
        {
            if(sys != null)
            {
                List<String> payCodeList = PayBase.getPayCodeList(mPayListAdapter.mPSs, sys);
                chargeTable = chargeTableHelper.getChargeTable(payCodeList);

                // A table with a positive ratio is shown as a single line of tip text, so it gets
                // one column; otherwise the amounts are laid out three per row.
                if( chargeTable.getRatio() > 0 ){
                    mCashGridView.setNumColumns(1);
                }else {
                    mCashGridView.setNumColumns(3);
                }

                int itemSize = chargeTable.size();
                /* 選最後一個面額當預設值 */
                if( itemSize > 0 ){
                    // The last item is the fallback when no amount reaches chargeDefault. With
                    // taobi values 100, 500 and 1000: a default of 300 selects index 1 (500),
                    // while 2000 matches nothing and keeps index 2.
                    mChargeAdapter.mSelectPos = itemSize - 1;
                    mChaAmount = chargeTable.get(mChargeAdapter.mSelectPos);
                    /* 如果帶入預設值,找跟預設值相等或更大的面值設定為預設選項 */
                    for(int i = 0 ; i < itemSize ; ++i){
                        ChargeItem chargeItem = chargeTable.get(i);
                        if( chargeItem != null ){
                            if(chargeItem.getTaobi() >= chargeDefault){
                                mChargeAdapter.mSelectPos = i;
                                mChaAmount = chargeItem;
                                break;
                            }
                        }
                    }
                }else{
                    // With an empty table the selection is cleared, which makes the charge button
                    // a no-op.
                    mChargeAdapter.mSelectPos = 0;
                    mChaAmount = null;
                }

                mChargeAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public int getCount() {
           // Stays 0 until switchChargeList has loaded a table.
           return chargeTable == null ? 0 : chargeTable.size();
        }

        @Override
        public Object getItem(int position) {
            return chargeTable == null ? null : chargeTable.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ChargeItem item = (ChargeItem)getItem(position);
            if(item == null)
                return null;

            ChargeItemViewHolder holder;
            if(convertView == null){
                holder = new ChargeItemViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.item_cash, parent, false);
                holder.tvBody = (TextView)convertView.findViewById(R.id.tv_cash_item_body);

                // Recycled views keep their first listener, so the listener reads holder.position
                // at click time rather than capturing the position; it is rewritten on every bind.
                final ChargeItemViewHolder clickHolder = holder;
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if(!isWaitingAnimVisible())
                        {
                            // A click moves both the highlight and the amount to pay; the redraw
                            // then repaints the backgrounds.
                            mSelectPos = clickHolder.position;
                            mChaAmount = (ChargeItem)getItem(clickHolder.position);
                            notifyDataSetChanged();
                        }
                    }
                });

                convertView.setTag(holder);
            }else{
                holder = (ChargeItemViewHolder)convertView.getTag();
            }

            holder.position = position;
            // In ratio mode the body shows the tip with {ratio} filled in and no selection
            // background is set.
            if( chargeTable.getRatio() > 0 ){
                if(holder.tvBody != null) {
                    String tip = getString(R.string.payment_method_mycard_billing_tip);
                    tip = tip.replace("{ratio}",String.valueOf(chargeTable.getRatio()));
                    holder.tvBody.setText(tip);
                }
            }else{
                if(holder.tvBody != null) {
                    // The text is the currency symbol followed by the price; for example, currency
                    // "USD" and price 30 give "$30".
                    String body = getCurrencySymbol(item.getCurrency()) + item.getPrice();
                    holder.tvBody.setText(body);
                    holder.tvBody.setBackgroundResource(mSelectPos == position ? R.color.app_main : R.color.font_gray_light);
                }
            }

            return convertView;
        }

        /**
         * "CNY" maps to ￥ and "USD" to $; every other code falls back to "NT$".
         */
        String getCurrencySymbol(String currency) {
            String symbol = "NT$";
            if (currency.equals("CNY")) {
                symbol = "￥";
            } else if (currency.equals("USD")) {
                symbol = "$";
            }
            return symbol;
        }
    }

    static final class ChargeItemViewHolder
    {
        TextView tvBody;
        /**
         * Rewritten each time getView binds the view, so it always matches the item currently
         * shown.
         */
        int position;
    }

    class PaymentSystemAdapter extends BaseAdapter{

        /**
         * Guards the one-time setup in InitPaymentSystem; saveLastSelect also refuses to write
         * until it is set.
         */
        private boolean mInit = false;
        /**
         * Null until requestPaymentSystem runs in the background. getCount, getItem, getView and
         * hasMoreChoice check for null, but getSelectedMethod, findPaymentSystem and updateSelect
         * assume it is set.
         */
        protected List<PayBase.PaymentSystem> mPSs;
        /**
         * Maps each top-level system name to its chosen sub-method (or to itself if it has none),
         * plus the KEY_SELECTED_PAYSYS entry.
         */
        protected HashMap<String, PayBase.PAY_SYSTEM> mSelMethodMap;
        /**
         * Index into mPSs of the highlighted top-level system; it starts at 0 and initLastSelect
         * may move it.
         */
        protected int mSelectPos;
        public PaymentSystemAdapter() {
            mSelMethodMap = new HashMap<>();
        }

        /**
         * Defaults are written first and stored choices then overwrite them, so a system missing
         * from the saved JSON keeps its default.
         */
        public void InitPaymentSystem()
        {
            if(mInit == false)
            {
                mInit = true;
                //initialize selected method
                resetDefaultPaySystem();
                //restore last selected method
                initLastSelect();
                notifyDataSetChanged();
            }
        }

        /**
         * Called from GetChargeTask.doInBackground. It only collects codes when result.code is 0,
         * and a missing code also counts as 0. The list is built even after a parse failure, from
         * whatever codes were collected.
         */
        public void requestPaymentSystem(){
            Set<String> setPayCodes = new HashSet<>();
            //往 server 請求可用的支付列表
            String detailResult = HttpExUtils.doSyncRequest(HttpExUtils.Method.GET,Index.URL_PAYMENT_DETAIL_REQUEST);
            try {
                JSONObject jsonResult = new JSONObject(detailResult);

                JSONObject result = JsonUtil.getJSONObject(jsonResult, "result");
                if(result != null) {
                    int code = JsonUtil.getInt(result, "code", 0);
                    if (code == 0) {
                        JSONObject jsonData = JsonUtil.getJSONObject(result, "data");
                        if (jsonData != null) {
                            // Each key under "data" holds one pay-system object; only the object
                            // is used, not the key.
                            Iterator<String> payCodes = jsonData.keys();
                            while (payCodes.hasNext()) {
                                JSONObject jsonPaySystem = JsonUtil.getJSONObject(jsonData, payCodes.next());
                                parsePayCode(jsonPaySystem, setPayCodes);
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            mPSs = PayBase.getPaymentSystemList(true, setPayCodes);
        }

        /**
         * Adds pay_code, then walks sub_systems recursively. An entry with an empty or missing
         * pay_code is skipped together with its children, so {pay_code:"A",
         * sub_systems:[{pay_code:"B"},{pay_code:""}]} yields A and B.
         */
        private void parsePayCode(JSONObject jsonPaySystem, Set<String> setPayCodes) {
            if(jsonPaySystem != null){
                String payCode = JsonUtil.getString(jsonPaySystem, "pay_code", "");
                if( !TextUtils.isEmpty(payCode)){
                    setPayCodes.add(payCode);

                    JSONArray jsonSubSystem = JsonUtil.getJSONArray(jsonPaySystem, "sub_systems");
                    if (jsonSubSystem != null) {
                        for(int idx = 0 ; idx < jsonSubSystem.length() ; ++idx){
                            JSONObject child = JsonUtil.getAt(jsonSubSystem, idx);
                            parsePayCode(child, setPayCodes);
                        }
                    }
                }
            }
        }

        /**
         * Each system defaults to its first child, or to itself when it has no children; the first
         * system in the list is recorded as the selected one.
         */
        private void resetDefaultPaySystem(){
            for(int i=0;i< this.mPSs.size();i++){
                PayBase.PaymentSystem paysystem = this.mPSs.get(i);
                if(paysystem != null){
                    if(paysystem.hasChildren()){
                        mSelMethodMap.put(paysystem.system.toString(),paysystem.getFirstChild().system);
                    }else{
                        mSelMethodMap.put(paysystem.system.toString(),paysystem.system);
                    }
                }
            }

            if(this.mPSs.size() > 0 && this.mPSs.get(0) != null)
            {
                mSelMethodMap.put(KEY_SELECTED_PAYSYS, this.mPSs.get(0).system);
            }
        }

        /**
         * Looks for sys among the children of the current top-level system, then falls back to its
         * first child, and finally to the system itself.
         */
        public PayBase.PaymentSystem findPaymentSystem(PayBase.PAY_SYSTEM sys) {
            if(this.mPSs.size() == 0)
                return null;
            PayBase.PaymentSystem pay_system = this.mPSs.get(mSelectPos).getChild(sys);
            if( pay_system == null )
            {
                pay_system = this.mPSs.get(mSelectPos).getFirstChild();
                if( pay_system == null ){
                    pay_system = this.mPSs.get(mSelectPos);
                }
            }
            return pay_system;
        }

        public boolean hasMoreChoice(){

            return this.mPSs != null ? this.mPSs.size() > 0 && this.mPSs.get(mSelectPos).hasChildren() : false;
        }

        /**
         * Reads the stored choice for the current system. If getChild finds no matching child, the
         * result is the first child or, for a childless system, the system itself. It returns null
         * when the list is empty or the system has no entry.
         */
        public PayBase.PAY_SYSTEM getSelectedMethod(){
            PayBase.PAY_SYSTEM result = null;
            if(this.mPSs.size() > 0 && mSelMethodMap.containsKey(this.mPSs.get(mSelectPos).system.toString())){
                result = mSelMethodMap.get(this.mPSs.get(mSelectPos).system.toString());
                PayBase.PaymentSystem pay_system = this.mPSs.get(mSelectPos).getChild(result);
                if( pay_system == null){
                    if(this.mPSs.get(mSelectPos).hasChildren()){
                        result = this.mPSs.get(mSelectPos).getFirstChild().system;
                    }else{
                        result = this.mPSs.get(mSelectPos).system;
                    }
                }
            }
            return result;
        }

        /**
         * Records the sub-method only for the top-level system at mSelectPos.
         */
        public void updateSelect(PayBase.PAY_SYSTEM method)
        {
            mSelMethodMap.put( this.mPSs.get(mSelectPos).system.toString() , method);
        }

        @Override
        public int getCount() {
            return this.mPSs == null ? 0 : this.mPSs.size();
        }

        @Override
        public Object getItem(int position) {
            return this.mPSs == null ? null : this.mPSs.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if(this.mPSs == null)
                return null;
            PayBase.PaymentSystem ps = this.mPSs.get(position);
            if(ps == null)
                return null;

            if(convertView == null)
            {
                ViewHolder holder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.item_payment_method, parent, false);
                holder.tvMethodName = (TextView)convertView.findViewById(R.id.tv_pay_method_name);
                holder.ivMethodIcon = (ImageView)convertView.findViewById(R.id.iv_pay_method_icon);
                convertView.setTag(holder);
            }

            ViewHolder viewHolder = (ViewHolder)convertView.getTag();
            // Both views must exist in item_payment_method; otherwise binding throws instead of
            // showing an incomplete cell.
            if( viewHolder.tvMethodName != null && viewHolder.ivMethodIcon != null)
            {
                viewHolder.tvMethodName.setText(getString(ps.textId));
                viewHolder.ivMethodIcon.setImageDrawable(getResources().getDrawable(ps.imageId));
                // Only the cell at mSelectPos gets the checked background; every other cell gets
                // the unchecked one.
                if(position == this.mSelectPos)
                {
                    convertView.setBackgroundResource(R.drawable.charge_pay_method_bk_check);
                }else
                {
                    convertView.setBackgroundResource(R.drawable.charge_pay_method_bk_uncheck);
                }
            }
            else{
                throw new NoSuchElementException("Element in holder instance is a null object");
            }
            return convertView;
        }

        class ViewHolder{
            TextView tvMethodName;
            ImageView ivMethodIcon;
        }

        /**
         * Copies every stored pair into the map, including the selected-system key, then moves
         * mSelectPos to the system that matches. If the saved system is no longer listed, the
         * position stays where it was.
         */
        public void initLastSelect()
        {
            SharedPreferences sp = getSharedPreferences("charge", MODE_PRIVATE);
            String method = sp.getString(KEY_PAY_METHOD, "");
            // An empty value means nothing has been saved yet, so the defaults stand.
            if(method.isEmpty())
                return;
            try{
                JSONObject json = new JSONObject( method );
                {
                    Iterator keys = json.keys();
                    while(keys.hasNext())
                    {
                        String key = (String)keys.next();
                        String value= json.getString(key);
                        mSelMethodMap.put(key, PayBase.PAY_SYSTEM.valueOf(value));

                    }
                    PayBase.PAY_SYSTEM selectedSys = PayBase.PAY_SYSTEM.valueOf( json.getString(KEY_SELECTED_PAYSYS) );
                    mSelMethodMap.put(KEY_SELECTED_PAYSYS, selectedSys);
                    for(int i=0;i< this.mPSs.size();i++){
                        if(this.mPSs.get(i).system == selectedSys){
                            this.mSelectPos = i;
                        }
                    }
                }


            }catch( JSONException | IllegalArgumentException e ){
                // A malformed JSON, a missing selected key or an unknown enum name rewrites the
                // defaults over the current systems. Entries already copied for other keys stay in
                // the map.
                resetDefaultPaySystem();
            }
        }


        public void saveLastSelect()
        {
            // Skips writing before the first successful load or with an empty list, which would
            // otherwise store an empty selection over the saved one.
            if(this.mInit == false || this.mPSs.size() == 0)
            {
                return;
            }
            SharedPreferences sp = getSharedPreferences("charge", MODE_PRIVATE);
            SharedPreferences.Editor edit = sp.edit();

            try{
                JSONObject json = new JSONObject();

                Iterator it = mSelMethodMap.entrySet().iterator();
                while(it.hasNext())
                {
                    Map.Entry<String, PayBase.PAY_SYSTEM> entry = (Map.Entry<String, PayBase.PAY_SYSTEM>)it.next();
                    json.put( entry.getKey(), entry.getValue().toString() );
                }

                // Written after the loop so that the stored selected system reflects mSelectPos,
                // replacing any older value the map held under the same key.
                json.put( KEY_SELECTED_PAYSYS, this.mPSs.get(mSelectPos).system.toString());
                edit.putString(KEY_PAY_METHOD, json.toString());

                // commit writes synchronously, so the data is stored before onDestroy continues.
                edit.commit();
            }
            catch(JSONException e)
            {
                e.printStackTrace();
            }

        }
    }

    public class GetChargeTask extends AsyncTask<Integer, Integer, ChargeTableHelper>{

        @Override
        protected ChargeTableHelper doInBackground(Integer... params) {
            // Both network loads run here: first the charge table, then the payment system list
            // into mPayListAdapter.
            ChargeTableHelper chargeTableHelper = new ChargeTableHelper();
            chargeTableHelper.requestChargeTable();

            mPayListAdapter.requestPaymentSystem();
            return chargeTableHelper;
        }

        @Override
        protected void onPostExecute(ChargeTableHelper chargeTableHelper) {
            super.onPostExecute(chargeTableHelper);
            // If the activity was destroyed while loading, the result is dropped without touching
            // any views.
            if(isActivityDestroyed())
                return;
            showWaiting(false,"");
            if(chargeTableHelper != null ) {
                // The order matters: InitPaymentSystem needs the mPSs loaded in the background,
                // updateCtrl needs the resolved selection, and the helper must be stored before
                // switchChargeList reads it.
                mPayListAdapter.InitPaymentSystem();
                updateCtrl(true);
                ActivityCharge.this.chargeTableHelper = chargeTableHelper;
                mChargeAdapter.switchChargeList(mPayListAdapter.getSelectedMethod());
            }
        }
    }

}
