/*
 * Holds one product's data as read from JSON: id, name, description, cover, picture list, price,
 * stock, quantity, sum and tag image. Missing fields fall back to 0 or an empty string, and clone
 * copies the picture list so the copy can change its pictures independently.
 */
package com.melmevia.apputils;

import com.melmevia.utils.JsonUtil;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProductData implements Cloneable, Serializable {
	protected int gid;
	protected String gname;
	protected String desc;
	protected String coverImg;
	protected ArrayList<String> gpic;
	protected int price;
	protected int stock;
    
    protected int quantity;
    protected int sum;
    
    protected String tagImg;
    
	public int getGid() { return gid; }
	/**
	 * For a gid of 42 this yields sku-42.
	 */
	public String getSku() { return "sku-" + getGid(); }
	public String getGName() { return gname; }
	public String getDesc() { return desc; }
    public String getCoverImg() { return coverImg; }
	public ArrayList<String> getPics() { return gpic; }
    public String getImageUrl(int idx)
    {
    	// Stays empty when there is no picture list or it has no entries.
    	String imgUrl = "";
    	if (null != gpic && 0 != gpic.size())
    	{
    		// -1 or an index past the end selects the last picture
    		int i = (idx != -1 && idx < gpic.size()) ? idx : gpic.size() - 1;
    		imgUrl = gpic.get(i);
    	}
    	return imgUrl;
    }
	public int getPrice() { return price; }
	public int getStock() { return stock; }
	/**
	 * Only a positive stock counts as buyable, so 0 or a negative value is not.
	 */
	public boolean isBuyable() { return getStock() > 0; }
	public int getQuantity() { return quantity; }
	public void setQuantity(int val) { quantity = val; }
	public int getSum() {
		return sum;
	}
    public String getTagImg() { return tagImg; }

	/**
	 * Always returns true, and rebuilds gpic from scratch on each call, so re-parsing never
	 * accumulates pictures.
	 */
	public boolean parseJson(JSONObject obj_json)
    {
		gid = JsonUtil.getInt(obj_json, "gid", 0);
		gname = JsonUtil.getString(obj_json, "gname", "");
		desc = JsonUtil.getString(obj_json, "desc", "");
		coverImg = JsonUtil.getString(obj_json, "cover", "");
		
		gpic = new ArrayList<String>();
		JSONArray arr_urls = JsonUtil.getJSONArray(obj_json, "gpic");
		if (null != arr_urls)
		{
			for (int nIdx = 0; nIdx < arr_urls.length(); ++nIdx)
			{
				// A picture entry that cannot be read as a string is kept as an empty string,
				// which keeps indexes aligned with the JSON array.
				gpic.add(JsonUtil.getString(arr_urls, nIdx, ""));
			}
		}
		
		price = JsonUtil.getInt(obj_json, "price", 0);
		stock = JsonUtil.getInt(obj_json, "n_stock", 0);
		quantity = JsonUtil.getInt(obj_json, "qty", 0);
		sum = JsonUtil.getInt(obj_json, "sum", 0);
        tagImg = JsonUtil.getString(obj_json, "tag_img", "");
		return true;
    }
    
	@Override
	public Object clone() 
	{
		ProductData other = null;
        try
        {
            // Apart from gpic the copy is shallow; the other fields are primitives or strings.
            other = (ProductData)super.clone();
            if (null != gpic)
            {
            	// Giving the copy its own list means adding or removing pictures on one object
            	// does not affect the other.
            	other.gpic = (ArrayList<String>)gpic.clone();
            }
        }
        catch (CloneNotSupportedException e)
        {
        	e.printStackTrace();
	    }
        return other;
	}
}
