/*
 * Collects a user's shipping addresses from the server. requestAddrList fills the address-list URL
 * template and passes it to the inherited request. parseJson turns a reply's result.data array
 * into AddressInfo entries, and append merges another list's entries into this one.
 */
package com.melmevia.apputils;

import com.melmevia.utils.JsonUtil;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/*
收货地址列表
*/
public class AddressList extends HttpRequest implements Serializable{
    //错误码
    protected int code = 0;
    //地址列表
    protected ArrayList<AddressInfo> listAddress = new ArrayList<AddressInfo>();

    //获取错误码
    public int getCode(){
        return code;
    }

    public void setCode(int v){
        code = v;
    }

    //获取收货地址列表
    public ArrayList<AddressInfo> getListAddress(){
        return listAddress;
    }

    public void append(AddressList obj_addr_list){
        // Adds references to the other list's entries, not copies; obj_addr_list itself must not
        // be null.
        if(obj_addr_list.listAddress != null){
            listAddress.addAll(listAddress.size(), obj_addr_list.getListAddress());
        }
    }

    /**
     * 请求收货地址列表
     * @param sUid {用户ID}
     * @return {布尔值，表示是否请求成功}
     */
    public boolean requestAddrList(String sUid, String sToken){
        boolean bRet = false;
        String sUrl = Index.URL_USER_GET_ADDRESS;
        // A null or empty uid skips the request and returns false; the token is not checked.
        if((sUid != null) && !sUid.isEmpty()){
            sUrl = sUrl.replace("{uid}", sUid).replace("{token}", sToken);
            bRet = request(sUrl);
        }

        return bRet;
    }

    @Override
    public boolean parseJson(JSONObject obj_json) {
        boolean bRet = false;
        if(super.parseJson(obj_json)){
            JSONObject objResult = JsonUtil.getJSONObject(obj_json, "result");
            if(objResult != null){
                // A missing code reads as -1, so only an explicit 0 is success, even when "data"
                // is absent. Entries are appended and never cleared here, so parsing twice doubles
                // the list.
                code = JsonUtil.getInt(objResult, "code", -1);
                if(code == 0)
                {
                    JSONArray arrData = JsonUtil.getJSONArray(objResult, "data");
                    if(arrData != null){
                        for(int idx = 0; idx < JsonUtil.getArraySize(arrData); idx++){
                            AddressInfo obj_addr = new AddressInfo();
                            // A null array element still adds an AddressInfo with its empty
                            // defaults, since parseJson then leaves the fields unset.
                            obj_addr.parseJson(JsonUtil.getAt(arrData, idx));
                            listAddress.add(obj_addr);
                        }
                    }
                    bRet = true;
                }
            }

        }
        return bRet;
    }
}
