/*
 * Holds one shipping address and syncs it with the server. Fields are filled from a server JSON
 * object by parseJson or through the setters. addAddress, upAddress and delAddress substitute them
 * into the Index URL templates and send a GET through HttpUtils, reading the login token from
 * AppUtils at call time. Every reply is judged by the code inside its "result" object, with -1
 * when that code can't be read. formatDispAddress and getFullAddress build display text from the
 * stored parts, and clone gives an independent copy.
 */
package com.melmevia.apputils;

import android.util.Log;

import com.melmevia.utils.AppUtils;
import com.melmevia.utils.JsonUtil;
import com.melmevia.utils.StringTools;
import com.melmevia.utils.network.HttpUtils;

import java.io.Serializable;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class AddressInfo implements Cloneable, Serializable {
    /**
     * Tag that getResultCode uses when it logs a reply it cannot parse.
     */
    private final String LOG_TAG = "AddressInfo";
    //收货地址标识
    private String sAddressId = "";
    //用户ID
    private String sUid = "";
    //收货人
    private String sReceiver = "";
    //收货人手机号
    private String sTele = "";
    //收货人详细地址
    private String sDetailAddr = "";
    //是否为默认收货地址
    private boolean bDefault = false;
    //收货人所在省
    private int provId = 0;
    //收货人所在市级
    private int cityId = 0;
    //收货人所在区县
    private int distId = 0;
    //收货人所在省名字
    private String provText = "";
    //收货人所在市名字
    private String cityText = "";
    //收货人所在区县名字
    private String distText = "";
    //收货人所在邮编
    private int postCode;


    /**
     * 设置收货地址标识
     * @param v {收货地址标识， 用在删除这些操作}
     */
    public void setAddressId(String v){
        sAddressId = v;
    }

    /**
     * 获取收货地址标识
     * @return {收货地址标识}
     */
    public String getAddressId(){
        return sAddressId;
    }

    /**
     * 设置用户ID
     * @param v {用户ID}
     */
    public void setUid(String v){
        this.sUid = v;
    }

    /**
     * 获取用户ID
     * @return {用户ID}
     */
    public String getUid(){
        return sUid;
    }

    /**
     * 设置收货人姓名
     * @param v {收货人姓名}
     */
    public void setReceiver(String v){
        sReceiver = v;
    }

    /**
     * 获取收货人姓名
     * @return {收货人姓名}
     */
    public String getReceiver(){
        return sReceiver;
    }

    /**
     * 设置收货人电话
     * @param v {收货人电话}
     */
    public void setTele(String v){
        sTele = v;
    }

    /**
     * 获取收货人电话
     * @return {收货人电话}
     */
    public String getTele(){
        return sTele;
    }

    /**
     * 设置详细地址
     * @param v {详细地址}
     */
    public void setDetailAddr(String v){
        sDetailAddr = v;
    }

    /**
     * 获取详细地址
     * @return {详细地址}
     */
    public String getDetailAddr(){
        return sDetailAddr;
    }

    /**
     * 设置是否为默认地址
     * @param v
     */
    public void setDefault(boolean v){
        bDefault = v;
    }

    /**
     * 获取是否为默认地址
     * @return
     */
    public boolean isDefault(){
        return bDefault;
    }

    public int getProvId() {
        return provId;
    }

    public void setProvId(int provId) {
        this.provId = provId;
    }

    public int getCityId() {
        return cityId;
    }

    public void setCityId(int cityId) {
        this.cityId = cityId;
    }

    public int getDistId() {
        return distId;
    }

    public void setDistId(int distId) {
        this.distId = distId;
    }

    public String getProvText() {
        return provText;
    }

    public void setProvText(String provText) {
        this.provText = provText;
    }

    public String getCityText() {
        return cityText;
    }

    public void setCityText(String cityText) {
        this.cityText = cityText;
    }

    public String getDistText() {
        return distText;
    }

    public void setDistText(String distText) {
        this.distText = distText;
    }

    public int getPostCode() {
        return postCode;
    }

    public void setPostCode(int postCode) {
        this.postCode = postCode;
    }

    /**
     * Overwrites every field from the object, falling back to an empty string or 0 for missing
     * keys. It returns true for any non-null object, and returns false for null without touching
     * the fields.
     */
    public boolean parseJson(JSONObject obj_json){
        boolean bResult = false;
        if(obj_json != null){
            sUid = JsonUtil.getString(obj_json, "uid", "");
            sAddressId = JsonUtil.getString(obj_json, "address_id", "");
            sReceiver = JsonUtil.getString(obj_json, "receiver", "");
            sTele = JsonUtil.getString(obj_json, "telephone", "");
            sDetailAddr = JsonUtil.getString(obj_json, "address", "");
            // The flag arrives as a string: any value other than "0" means default. A missing key
            // falls back to "0", so "1" gives true and an absent key gives false.
            bDefault = !JsonUtil.getString(obj_json, "default", "0").equals("0");
            provId = 2;
            // The server's "pid" is kept in cityId and "cid" in distId, and addAddress and
            // upAddress send them back under those same keys.
            cityId = JsonUtil.getInt(obj_json, "pid", 0);
            distId = JsonUtil.getInt(obj_json, "cid", 0);
            provText = JsonUtil.getString(obj_json, "", "");
            cityText = JsonUtil.getString(obj_json, "city", "");
            distText = JsonUtil.getString(obj_json, "province", "");
            postCode = JsonUtil.getInt(obj_json, "post_code", 0);
            bResult = true;
        }

        return bResult;
    }

    /**
     * 增加收货地址
     * @return {0为成功，其它为失败码}
     */
    public int addAddress(){
        // Starts at -1 so that a reply which can't be parsed reports failure.
        int iStatus = -1;
        String sUrl = Index.URL_USER_ADD_ADDRESS;
        sUrl = sUrl.replace("{uid}", sUid);
        // The free-text fields are URL-encoded so spaces and other special characters can't break
        // the query string, e.g. "Room 5" becomes "Room+5"; uid and token go in as they are.
        String sReceiverEnc = URLEncoder.encode(sReceiver);
        sUrl = sUrl.replace("{receiver}", sReceiverEnc);
        String sTeleEnc = URLEncoder.encode(sTele);
        sUrl = sUrl.replace("{tele}", sTeleEnc);
        String sDetailEnc = URLEncoder.encode(sDetailAddr);
        sUrl = sUrl.replace("{addr}", sDetailEnc);
        sUrl = sUrl.replace("{token}", AppUtils.getLoginInfo().getOptToken());
        // The default flag goes out as 1 or 0, the form that parseJson reads back.
        int nValue = bDefault?1:0;
        sUrl = sUrl.replace("{def}", StringTools.int2String(nValue));
        sUrl = sUrl.replace("{pid}", "" + cityId);
        sUrl = sUrl.replace("{cid}", "" + distId);
        // doGet hands back the reply text itself, so this call waits for the network.
        String sRet = HttpUtils.doGet(sUrl);
        JSONObject jsonResult;
        try {
            jsonResult = new JSONObject(sRet);
            // getJSONObject throws when "result" is missing, which lands in the catch with iStatus
            // still -1.
            jsonResult = jsonResult.getJSONObject("result");
            if(jsonResult != null){
                iStatus = JsonUtil.getInt(jsonResult, "code", -1);
                // The id the server assigns is stored (empty if absent), so later delAddress or
                // upAddress calls refer to this new record.
                sAddressId = JsonUtil.getString(jsonResult, "address_id", "");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return iStatus;
    }

    /**
     * 删除收货地址
     * @return {0为成功，其它为失败码}
     */
    public int delAddress(){
        // Needs sAddressId from parseJson or a prior addAddress; with an empty id the placeholder
        // is replaced by an empty string.
        String sUrl = Index.URL_USER_DEL_ADDRESS;
        sUrl = sUrl.replace("{uid}", sUid);
        sUrl = sUrl.replace("{addrid}", sAddressId);
        sUrl = sUrl.replace("{token}", AppUtils.getLoginInfo().getOptToken());
        String sRet = HttpUtils.doGet(sUrl);
        return getResultCode(sRet);
    }

    /**
     * 修改收货地址
     * @return {0为成功，其它为失败码}
     */
    public int upAddress(){
        // Sends the same fields as addAddress plus the record id, so the id must already be known.
        String sUrl = Index.URL_USER_UP_ADDRESS;
        sUrl = sUrl.replace("{uid}", sUid);
        sUrl = sUrl.replace("{addrid}", sAddressId);
        String sReceiverEnc = URLEncoder.encode(sReceiver);
        sUrl = sUrl.replace("{receiver}", sReceiverEnc);
        String sTeleEnc = URLEncoder.encode(sTele);
        sUrl = sUrl.replace("{tele}", sTeleEnc);
        String sAddrEnc = URLEncoder.encode(sDetailAddr);
        sUrl = sUrl.replace("{addr}", sAddrEnc);
        sUrl = sUrl.replace("{def}", isDefault() ? "1" : "0");

        sUrl = sUrl.replace("{token}", AppUtils.getLoginInfo().getOptToken());
        sUrl = sUrl.replace("{pid}", "" + cityId);
        sUrl = sUrl.replace("{cid}", "" + distId);
        String sRet = HttpUtils.doGet(sUrl);
        return getResultCode(sRet);
    }


    /**
     * Shared reply reader: for {"result":{"code":0}} it returns 0. Malformed JSON or a missing
     * "result" returns -1 and logs the message.
     */
    public int getResultCode(String sRet){
        int iStatus = -1;
        JSONObject jsonResult;
        try {
            jsonResult = new JSONObject(sRet);
            jsonResult = jsonResult.getJSONObject("result");
            if(jsonResult != null){
                iStatus = JsonUtil.getInt(jsonResult, "code", -1);
            }
        } catch (JSONException e) {
            String sMsg = LOG_TAG + ".GetResultCode --- " + e.getMessage();
            Log.e(LOG_TAG, sMsg);
        }
        return iStatus;
    }

    /**
     * 格式化地址
     * @return 格式化地址
     */
    public String formatDispAddress(){
        // Joins every part with a trailing space even when the part is empty, then appends
        // receiver and phone after commas; e.g. "P","C","D","St 1","R","123" gives "P C D St 1 ,
        // R, 123".
        String text = provText + " ";
        text += cityText + " ";
        text += distText + " ";
        text += sDetailAddr + " ";
        text += ", ";
        text += sReceiver;
        text += ", ";
        text += sTele;
        return  text;
    }

    /**
     * Unlike formatDispAddress, skips empty region names so no extra spaces appear, and always
     * ends with the detail address; e.g. "", "C", "D", "St 1" gives "C D St 1".
     */
    public String getFullAddress(){
        String text = "";
        if(!provText.isEmpty()){
            text += provText + " ";
        }
        if(!cityText.isEmpty()){
            text += cityText + " ";
        }
        if(!distText.isEmpty()){
            text += distText + " ";
        }
        text +=sDetailAddr;
        return  text;
    }

    /**
     * The class implements Cloneable, so super.clone copies every field. Since they are primitives
     * or Strings, changing the copy through its setters leaves the original untouched.
     */
    @Override
    public Object clone(){
        AddressInfo obj = null;
        try{
            obj = (AddressInfo)super.clone();
        }
        catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return obj;
    }
}
