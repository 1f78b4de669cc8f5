/*
 * Keeps the platform currency code and its display form, both "USD" until changed, and mirrors
 * them in the "app" SharedPreferences file. init restores saved values from a Context. The setters
 * ignore empty input, update the field and write through save.
 */
package com.melmevia.apputils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.melmevia.utils.AppUtils;

/**
 * APP依赖的平台相关的信息
 */
public class AppPlatformInfo {
    /**
     * sharedpreference 相关的key
     */
    public final String CURRENCY_KEY = "currency";
    public final String CURRENCY_DISP_KEY = "currency_disp";
    /**
     *  平台货币符号， 默认为USD
     */
    private String currency = "USD";
    /**
     *  平台货币符号 显示， 默认为USD
     */
    private String currencyDisp = "USD";

    public String getCurrency() {
        return currency;
    }
    public void setCurrency(String currency) {
        if(!TextUtils.isEmpty(currency)){
            this.currency = currency;
            save(CURRENCY_KEY, this.currency);
        }
    }

    public String getCurrencyDisp() {
        return currencyDisp;
    }

    public void setCurrencyDisp(String currencyDisp) {
        if(!TextUtils.isEmpty(currencyDisp)){
            this.currencyDisp = currencyDisp;
            save(CURRENCY_DISP_KEY, this.currencyDisp);
        }
    }

    public void init(Context context){
        SharedPreferences prefs = context.getSharedPreferences("app" , Context.MODE_PRIVATE);
        String currencySave = prefs.getString(CURRENCY_KEY, "");
        // Only non-empty saved values replace the defaults, so a missing key keeps "USD".
        if(!TextUtils.isEmpty(currencySave)){
            currency = currencySave;
        }
        String currencyDispSave = prefs.getString(CURRENCY_DISP_KEY, "");
        if(!TextUtils.isEmpty(currencyDispSave)){
            currencyDisp = currencyDispSave;
        }
    }

    /**
     * Writes with commit, which is synchronous, and skips writing when AppUtils has no Context
     * yet. The same "app" file also holds BaseApplication's "background" time.
     */
    void save(String key, String val){
        Context context = AppUtils.getContext();
        if(context != null){
            SharedPreferences prefs = context.getSharedPreferences("app" , Context.MODE_PRIVATE);
            prefs.edit().putString(key, val).commit();
        }
    }
}
