package com.melmevia.billing;

import android.content.Context;

import com.melmevia.apputils.ChargeItem;
import com.melmevia.apputils.Index;
import com.melmevia.apputils.OrderData;
import com.melmevia.apputils.ShoppingCart;
import com.melmevia.ui.ActivityBase;

/**
 * Stand-in for the PayPal client, whose SDK is not available. It never completes a payment: once
 * the order is requested, every payment ends unpaid with code 409 (PayPal service could not be
 * started), reported through DoPayTask like any other error.
 */
public class PayPal extends PayBase {

	public PayPal(ActivityBase activity, OnPayListener onPayListener) {
		super(activity, onPayListener);
	}

	/**
	 * There is no SDK to set up.
	 */
	public static void initialize(Context appContext) {
	}

	@Override
	public String getPayCode() {
		return PAY_SYSTEM.paypal.name();
	}

	@Override
	protected String thDoPay(String order_sn, ShoppingCart sc) {
		return errorToString(Index.OPT_ERROR_PAYMENT_FAILED_TO_START_PAYPAL_SERVICE, order_sn);
	}

	@Override
	protected String thDoPay(String order_sn, ChargeItem ca) {
		return errorToString(Index.OPT_ERROR_PAYMENT_FAILED_TO_START_PAYPAL_SERVICE, order_sn);
	}

	@Override
	protected String thDoPay(String order_sn, OrderData order) {
		return errorToString(Index.OPT_ERROR_PAYMENT_FAILED_TO_START_PAYPAL_SERVICE, order_sn);
	}
}
