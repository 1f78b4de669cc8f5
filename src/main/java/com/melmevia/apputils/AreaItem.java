/*
 * One node of a region tree, made of an id and a name, that can load its child regions from the
 * server. requestChildren() fills the area-query URL template with the id and passes it to the
 * inherited request. parseJson reads a reply's result.data array into child items on listNext. The
 * listener overload does the same work in an AsyncTask on a fresh AreaItem, then copies the
 * children into this item's list in onPostExecute and calls the listener.
 */
package com.melmevia.apputils;

import android.os.AsyncTask;

import com.melmevia.utils.JsonUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 地址结构
 */
public class AreaItem extends HttpRequest {
    //地区名字
    private String name = "";
    //地区ID
    private int id = 0;
    //下一级别
    private ArrayList<AreaItem> listNext = new ArrayList<AreaItem>();

    /**
     * 获取地址名字
     * @return {地址名字}
     */
    public String getName() {
        return name;
    }

    /**
     * 设置地址名字
     * @param name {地址名字}
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * 获取地址ID
     * @return {地址ID}
     */
    public int getId() {
        return id;
    }

    /**
     * 设置地址ID
     * @param id {地址ID}
     */
    public void setId(int id) {
        this.id = id;
    }

    /**
     * 获取子地址
     * @return {子地址的地址列表}
     */
    public ArrayList<AreaItem> getListNext() {
        return listNext;
    }

    /** 请求 AreaId下的子地址*/
    public ArrayList<AreaItem> requestChildren(){
        // Clearing first means an id of 0 or below returns an empty list without a request.
        listNext.clear();
        if(id > 0){
            String url = Index.URL_QUERY_ADDR + "";
            url = url.replace("{areaid}", "" + id);
            request(url);
        }
        return listNext;
    }

    /** 子地址请求完成的回调*/
    public interface OnReqChildrenListener
    {
        void onRequestFinished();
    }
    /** 异步请求 AreaId下的子地址*/
    public void requestChildren(OnReqChildrenListener listener){
        // A null listener falls back to the synchronous version on the calling thread.
        if(listener != null){
            ReqChildrenTask task = new ReqChildrenTask(listener);
            // The id is captured when the task starts, so a later setId doesn't change this
            // request.
            task.execute(id);
        }
        else{
            requestChildren();
        }
    }

    private class ReqChildrenTask extends AsyncTask<Integer, Integer, ArrayList<AreaItem>> {
        private OnReqChildrenListener mListener;
        public ReqChildrenTask(OnReqChildrenListener listener){
            mListener = listener;
        }

        @Override
        protected ArrayList<AreaItem> doInBackground(Integer... integers) {
            // A separate AreaItem receives the reply, so this item's listNext is only changed in
            // onPostExecute, not from the background thread.
            AreaItem areaItem = new AreaItem();
            areaItem.setId(integers[0]);
            areaItem.requestChildren();
            return areaItem.getListNext();
        }

        @Override
        protected void onPostExecute(ArrayList<AreaItem> areaItems) {
            super.onPostExecute(areaItems);
            // Replaces the contents in place, so a list already obtained from getListNext sees the
            // new children.
            listNext.clear();
            listNext.addAll(listNext.size(), areaItems);
            if(mListener != null){
                mListener.onRequestFinished();
            }
        }
    }


    @Override
    public boolean parseJson(JSONObject jsonObj) {
        boolean bResult = false;
        if(jsonObj != null){
            JSONObject objResult = JsonUtil.getJSONObject(jsonObj, "result");
            if(objResult != null){
                // A missing code reads as 0 here, so a result without a code counts as success.
                int code = JsonUtil.getInt(objResult, "code", 0);
                if(code == 0){
                    JSONArray arrData = JsonUtil.getJSONArray(objResult, "data");
                    if(arrData != null){
                        for(int idx = 0; idx < JsonUtil.getArraySize(arrData); idx++){
                            JSONObject objItem = JsonUtil.getAt(arrData, idx);
                            if(objItem != null){
                                AreaItem areaItem = new AreaItem();
                                areaItem.setId(JsonUtil.getInt(objItem, "id", 0));
                                areaItem.setName(JsonUtil.getString(objItem, "name", ""));
                                // Children are kept only when this item's id is positive. Parsing
                                // on an item with id 0 still returns true but adds nothing.
                                if(id > 0){
                                    listNext.add(areaItem);
                                }
                            }
                        }
                        bResult = true;
                    }
                }
            }
        }
        return bResult;
    }
}
