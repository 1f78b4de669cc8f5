/*
 * Static reporting hooks: events with optional key/value properties are written to the debug log,
 * and payments are reported from a pay system and charge item. The application context is held in
 * a static field between initialize and unInitialize.
 */
package com.melmevia.utils;

import android.content.Context;

import com.melmevia.apputils.ChargeItem;
import com.melmevia.apputils.ShoppingCart;
import com.melmevia.billing.PayBase;

import java.util.HashMap;

public class ReportUtils{

	private static Context mCtxApp = null;

	/**
	 * Collects event properties in a HashMap, so adding the same key twice keeps the last value.
	 */
	public static class ReportParam{
		HashMap<String, String> map = new HashMap<String, String>();

		public void addProperty(String k, String v){
			map.put(k, v);
		}

		private HashMap<String, String> getMap(){
			return map;
		}
	}

	public static void initialize(Context ctx){
		mCtxApp = ctx;
	}

	public static void unInitialize(){
		mCtxApp = null;
	}

	/**
	 * Both the event name and the property map are lowercased; event "Login" with property
	 * Src=Home logs as "login|{src=home}". A null event throws.
	 */
	public static void onEvent(String event, ReportParam param) {
		if(param == null){
			LogUtils.d_Blue(ReportUtils.class ,event.toLowerCase());
		}else{
			LogUtils.d_Blue(ReportUtils.class , event.toLowerCase() + "|" + param.getMap().toString().toLowerCase());
		}
	}

	public static void pay(PayBase.PAY_SYSTEM pay_system, ChargeItem item){
		// Skips reporting when either argument is null; otherwise forwards the item's price and
		// getTaobi value.
		if(item != null && pay_system != null){
			pay(pay_system, item.getPrice(), item.getTaobi());
		}
	}
	
	public static void pay(PayBase.PAY_SYSTEM pay_system , int payment , int coins){
	}

	public static void buy(ShoppingCart sc){
	}

	/**
	 * Maps each pay system to a numeric source code: single systems get their own code, the two
	 * grouped families share 26 and 21, and anything unlisted keeps the initial 99. A null
	 * argument throws, as switching on a null enum does.
	 */
	private static int getPaySource(PayBase.PAY_SYSTEM pay){
		int usage = 99;
		switch (pay) {
			case googleplay:
				usage = 1;
				break;
			case gash_point:
			case gash_point_credit_card:
			case gash_point_mobile:
			case gash_point_member:
			case gash_point_adsl:
			case gash_point_web_atm:
			case gash_point_mobile_dgd:
			case gash_point_mobile_ytdx:
			case gash_point_mobile_zhsh:
			case gash_point_mobile_ycdx:
			case gash_point_mobile_wbdx:
			case gash_point_mobile_zhsj:
			case gash_point_adsl_zhdx:
			case gash_point_web_atm_ysyh:
			case gash_point_web_atm_ysyh_sp:
			case gash_point_web_atm_ysyh_zfb:
				usage = 26;
				break;
			case gash_point_card:
				usage = 27;
				break;
			case paymentwall:
				usage = 22;
				break;
			case paypal:
				usage = 8;
				break;
			case pw_creditcard:
				usage = 28;
				break;
			case mycard_member:
				usage = 25;
				break;
			case mycard_ingame:
				usage = 24;
				break;
			case mycard_billing:
			case mycard_billing_credit_card:
			case mycard_billing_mobile:
			case mycard_billing_web_atm:
			case mycard_billing_mobile_dgd:
			case mycard_billing_mobile_ytdx:
			case mycard_billing_mobile_zhsh:
			case mycard_billing_mobile_ycdx:
			case mycard_billing_mobile_twzx:
			case mycard_billing_mobile_zhsj:
			case mycard_billing_web_atm_ysyh:
			case mycard_billing_web_atm_zhyz:
			case mycard_billing_web_atm_shyh:
			case mycard_billing_web_atm_zfyh:
			case mycard_billing_web_atm_hzjk:
			case mycard_billing_web_atm_tdyh:
			case mycard_billing_web_atm_tbfb:
			case mycard_billing_web_atm_txyh:
			case mycard_billing_web_atm_dyyh:
			case mycard_billing_web_atm_gtsh:
			case mycard_billing_web_atm_hnyh:
			case mycard_billing_web_atm_xgyh:
			case mycard_billing_web_atm_zhyh:
			case mycard_billing_web_atm_zgxt:
			case mycard_billing_web_atm_twyh:
				usage = 21;
				break;
			default:

				break;
		}
		return usage;
	}
}
