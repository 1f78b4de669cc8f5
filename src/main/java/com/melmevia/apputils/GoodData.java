package com.melmevia.apputils;

/**
 * A goods item of the catalogue, cart or order. ProductData holds the parsed fields; data holds
 * the cart row View that FragmentShoppingCart caches for the item. It is transient, so cloned
 * items that still hold their View can be sent through an Intent.
 */
public class GoodData extends ProductData {
	protected transient Object data;

	public Object getData() { return data; }
	public void setData(Object data) { this.data = data; }
}
