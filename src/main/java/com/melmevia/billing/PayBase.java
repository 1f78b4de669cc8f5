/*
 * Provides the base for payment clients and the helpers around them. pay() starts a DoPayTask on
 * the thread pool. The task runs a pre-pay hook, gets an order number from the server, hands that
 * number to the subclass's thDoPay, and reports the outcome to OnPayListener on the UI thread.
 * Outcomes travel as JSON strings: either server replies or {"result":{...}} objects built by
 * errorToString. The sentinels "pending" and "post_pay" decide whether the listener is called or
 * postPay runs first. mAsyTask tracks the task in flight so cancel can stop it, and static helpers
 * build the PaymentSystem tree and turn it into pay-code lists.
 */
package com.melmevia.billing;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.melmevia.R;
import com.melmevia.apputils.BillingResultList;
import com.melmevia.apputils.ChargeItem;
import com.melmevia.apputils.GoodData;
import com.melmevia.apputils.Index;
import com.melmevia.apputils.OrderData;
import com.melmevia.apputils.ResponseParams;
import com.melmevia.apputils.ShoppingCart;
import com.melmevia.ui.ActivityBase;
import com.melmevia.utils.AppUtils;
import com.melmevia.utils.JsonUtil;
import com.melmevia.utils.network.HttpUtils;

import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class PayBase {

    public static String[] PS = {"gateway", "mobiamo", "pinhall", "mycardcard", "mycardwallet", "clickandbuy", "mint"};

    /**
     * Enum names double as pay codes. getPaymentSystem matches some of them by substring, so every
     * name containing "mycard", including pm_mycard_card and pm_mycardwallet, takes the mycard
     * branch.
     */
    public enum PAY_SYSTEM {
        pm_credit_card,
        pm_mobiamo,
        pm_pinhall,
	    pm_mycard_card,
	    pm_mycardwallet,
	    pm_clickandbuy,
        pm_mimt,
        balance, alipay, googleplay, paymentwall, paypal, pw_creditcard, mycard,
	    mycard_billing, mycard_ingame, mycard_member, mycard_billing_credit_card,
	    mycard_billing_mobile, mycard_billing_web_atm, mycard_billing_test,
	    mycard_billing_mobile_dgd, mycard_billing_mobile_ytdx, mycard_billing_mobile_zhsh,
	    mycard_billing_mobile_ycdx, mycard_billing_mobile_twzx, mycard_billing_mobile_zhsj,
	    mycard_billing_web_atm_ysyh, mycard_billing_web_atm_zhyz, mycard_billing_web_atm_shyh,
	    mycard_billing_web_atm_zfyh, mycard_billing_web_atm_hzjk, mycard_billing_web_atm_tdyh,
	    mycard_billing_web_atm_tbfb, mycard_billing_web_atm_txyh, mycard_billing_web_atm_dyyh,
	    mycard_billing_web_atm_gtsh, mycard_billing_web_atm_hnyh, mycard_billing_web_atm_xgyh,
	    mycard_billing_web_atm_zhyh, mycard_billing_web_atm_zgxt, mycard_billing_web_atm_twyh,
	    mycard_billing_test_svc,
	    gash_point, gash_point_credit_card, gash_point_mobile, gash_point_card, gash_point_member, gash_point_adsl,
	    gash_point_web_atm, gash_point_mobile_dgd, gash_point_mobile_ytdx, gash_point_mobile_zhsh,
	    gash_point_mobile_ycdx, gash_point_mobile_wbdx, gash_point_mobile_zhsj, gash_point_adsl_zhdx,
	    gash_point_web_atm_ysyh, gash_point_web_atm_ysyh_sp, gash_point_web_atm_ysyh_zfb
    }

	protected static String TAG = PayBase.class.getSimpleName();
	/**
	 * A thDoPay or postPay result equal to "pending" suppresses the listener callback. "post_pay"
	 * makes onPostExecute call postPay with the saved order number.
	 */
	protected static String ERROR_PENDING = "pending";
	protected static String ERROR_POST_PAY = "post_pay";
	protected OnPayListener mListener;
    protected boolean mCancel = false;
	protected ActivityBase mActivity;
    /**
     * Holds the most recent task started by pay or requestOrderDetailAndNotify. cancel uses it,
     * and each task's onPostExecute clears it.
     */
    protected AsyncTask mAsyTask = null;
    /**
     * A query-string suffix added to the next cart order request only, then reset to null.
     */
    protected String mDiscount = null;

	public PayBase(final ActivityBase activity, OnPayListener onPayListener) {
		mListener = onPayListener;
		mActivity = activity;
	}

	public static PayBase getPaymentSystem(ActivityBase activity, OnPayListener onPayListener, PAY_SYSTEM paySystem) {
		PayBase payBase = null;
		// only balance and PayPal have a client here; the other systems yield null
		if (paySystem.name().contains(PAY_SYSTEM.mycard.name())) {
		} else if (paySystem == PAY_SYSTEM.googleplay) {
		} else if (paySystem == PAY_SYSTEM.alipay) {
		} else if (paySystem == PAY_SYSTEM.balance) {
			payBase = new BalancePay(activity, onPayListener);
		} else if (paySystem == PAY_SYSTEM.paypal) {
			payBase = new PayPal(activity, onPayListener);
		} else if (paySystem.name().contains(PAY_SYSTEM.gash_point.name())) {
		} else if (paySystem.name().contains(PAY_SYSTEM.pw_creditcard.name())) {
        }
		return payBase;
	}

    public void setDiscount(String discount) {
        mDiscount = discount;
    }

	/**
	 * Runs first, on the background thread. Returning 0 lets the payment go on. Any other value
	 * ends the task with errorToString(value) before an order is requested.
	 */
	protected int thPrePay(ShoppingCart sc) {
		return 0;
	}

    protected int thPrePay(ChargeItem ca) {
        return 0;
    }

    protected int thPrePay(OrderData order) {
        return 0;
    }

	abstract public String getPayCode();

	/**
	 * The default returns "pending", so a subclass that does not override it never reaches the
	 * listener through DoPayTask.
	 */
	protected String thDoPay(String order_sn, ShoppingCart sc) {
		return ERROR_PENDING;
	}

	protected String thDoPay(String order_sn, ChargeItem ca) {
		return ERROR_PENDING;
	}

    protected String thDoPay(String order_sn, OrderData order) {
        return ERROR_PENDING;
    }

    /**
     * Called on the UI thread from onPostExecute when thDoPay returned "post_pay". Its result goes
     * to the listener unless it is "pending".
     */
    protected String postPay(String order_sn, ShoppingCart sc) {
        return ERROR_PENDING;
    }

    protected String postPay(String order_sn, ChargeItem ca) {
        return ERROR_PENDING;
    }

    protected String postPay(String order_sn, OrderData order) {
        return ERROR_PENDING;
    }

	protected void onPaymentComplete(String result) {
		if (mListener != null)
			mListener.onPayCompleted(result);
	}

    /**
     * Each constructor sets exactly one of the three inputs. Every dispatch checks them in the
     * same order: cart, then order, then charge item, so a task built from a null cart or order
     * falls through to the charge-item overloads with null.
     */
    protected class DoPayTask extends AsyncTask<String, Integer, String> {
	    private ShoppingCart mCart = null;
	    private OrderData mOrder = null;
	    private ChargeItem mChargeAmount = null;
	    private String mOrderSN = "";

	    public DoPayTask(ShoppingCart sc) {
		    super();
		    mCart = sc;
	    }

	    public DoPayTask(ChargeItem ca) {
		    super();
		    mChargeAmount = ca;
	    }

        public DoPayTask(OrderData order) {
            super();
            mOrder = order;
        }

        @Override
	    protected String doInBackground(String... params) {
		    String result = "";
		    int error;
		    String order_sn;

		    // pre execute
		    if (mCart != null)
			    error = thPrePay(mCart);
            else if (mOrder != null)
                error = thPrePay(mOrder);
		    else
                error = thPrePay(mChargeAmount);

		    // For example, a hook returning 3 ends the task with {"result":{"code":"3"}}.
		    if (error != 0) {
			    result = PayBase.errorToString(error);
			    return result;
		    }

		    if (mCart != null)
			    order_sn = requestOrder(mCart);
            else if (mOrder != null)
                order_sn = requestOrder(mOrder);
            else
                order_sn = requestOrder(mChargeAmount);

		    // Order numbers are plain ids, while the errors built by errorToString and parseOrder
		    // always contain the key "result". Such an error string is therefore passed straight
		    // to onPostExecute, and only a real number reaches thDoPay.
		    if (order_sn == null) {
			    result = PayBase.errorToString(400);
			    return result;
		    } else if (!order_sn.contains("result")) {
			    // Kept for postPay, which runs later on the UI thread.
			    mOrderSN = order_sn;
			    if (mCart != null)
				    result = thDoPay(order_sn, mCart);
			    else if (mOrder != null)
                    result = thDoPay(order_sn, mOrder);
                else
                    result = thDoPay(order_sn, mChargeAmount);

			    // Login info is refreshed only when a final result came back, not when the outcome
			    // is still pending or waiting for postPay.
			    if (!result.equals(ERROR_PENDING) && (!result.equals(ERROR_POST_PAY)))
				    AppUtils.getLoginInfo().updateLoginInfo();

			    return result;
		    } else
			    return order_sn;
	    }

	    @Override
        protected void onPostExecute(String aVoid) {
		    super.onPostExecute(aVoid);
		    Log.d(TAG, "pay result = " + aVoid);
		    String result = aVoid;
		    if (aVoid.equals(ERROR_POST_PAY)) {
			    if (mCart != null)
				    result = postPay(mOrderSN, mCart);
                else if (mOrder != null)
                    result = postPay(mOrderSN, mOrder);
                else
                    result = postPay(mOrderSN, mChargeAmount);
		    }

		    // The empty string is not "pending", so an empty result still reaches the listener.
		    if (!result.equals(ERROR_PENDING))
			    PayBase.this.onPaymentComplete(result);

            // Cleared only if no newer task has replaced it, so a later pay call keeps its
            // reference.
            if (mAsyTask == this)
                mAsyTask = null;
	    }
    }

	public void pay(final OrderData order) {
		DoPayTask task = new DoPayTask(order);
		// The task starts before mAsyTask is set, and a second pay call overwrites the field
		// without cancelling the first task.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
        mAsyTask = task;
	}

	public void pay(final ShoppingCart sc) {
		DoPayTask task = new DoPayTask(sc);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
        mAsyTask = task;
	}

	public void pay(final ChargeItem ca) {
		DoPayTask task = new DoPayTask(ca);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
        mAsyTask = task;
	}

	/**
	 * AsyncTask.cancel(true) interrupts the background thread, and a cancelled task never calls
	 * onPostExecute. The listener is told code 405 immediately, whether or not a task was running.
	 */
	public void cancel() {
        mCancel = true;
        if (mAsyTask != null) {
            mAsyTask.cancel(true);
            mAsyTask = null;
        }
        if (mListener != null)
		    mListener.onPayCompleted(errorToString(405));
	}

	protected String requestOrder(final ShoppingCart sc) {
		// The URL must contain exactly one "?": "base?uid={uid}" splits into the post target
		// "base" and the body "uid={uid}". Anything else throws UnknownError.
		String[] urls = Index.URL_REQUEST_POST_BILLING_ORDER.split("\\?");
		if (urls.length != 2)
			throw new UnknownError("Error when parse the order url");

		urls[1] = urls[1].replace("{uid}", AppUtils.getLoginInfo().getUserId());
		urls[1] = urls[1].replace("{token}", AppUtils.getLoginInfo().getOptToken());
        if (mDiscount != null) {
            // The discount is consumed here, so it applies to a single order request.
            urls[1] += mDiscount;
            mDiscount = null;
        }
		String json_string = HttpUtils.doPost(urls[0], urls[1]);
		// An empty reply gives code 1. A non-empty reply is read for result.order_sn.
		return TextUtils.isEmpty(json_string) ? errorToString(1)
				: parseOrder(json_string, false);
	}

	protected String requestOrder(final ChargeItem ca) {
		String[] urls = Index.URL_REQUEST_POST_CHARGING_ORDER.split("\\?");
		if (urls.length != 2)
			throw new UnknownError("Error when parse the order url");
		urls[1] = urls[1].replace("{sku}", ca.getSKU());
		// The subclass's pay code is sent with the charge order so the server records the payment
		// system.
		urls[1] = urls[1].replace("{pay_code}", getPayCode());
		urls[1] = urls[1].replace("{uid}", AppUtils.getLoginInfo().getUserId());
		urls[1] = urls[1].replace("{token}", AppUtils.getLoginInfo().getOptToken());

		String json_string = HttpUtils.doPost(urls[0], urls[1]);
		return TextUtils.isEmpty(json_string) ? errorToString(1)
				: parseOrder(json_string, true);
	}

    /**
     * An order id greater than zero is reused without contacting the server. Otherwise the goods
     * and address are submitted and the returned "info" is parsed into order. A missing "info"
     * or unparsable reply gives code 2, and a network error gives code 1.
     */
    protected String requestOrder(final OrderData order) {
        String result = "";
        if (order.getOrderId() > 0)
            result = "" + order.getOrderId();
        else {
            String url = Index.URL_SUBMIT_ORDER;
            HashMap<String, String> params = new HashMap<>();
            params.put("order_json", getOrderJson(order));
            params.put("address_id", order.getAddressInfo().getAddressId());

            try {
                String response = HttpUtils.doPost(url, params, null);
                if (TextUtils.isEmpty(response))
                    result = errorToString(1);
                else {
                    try {
                        JSONObject json = new JSONObject(response);
                        ResponseParams rp = new ResponseParams();
                        rp.parseJson(json);

                        if (rp.getCode() != 0) {
                            result = errorToString(rp.getCode(), "", rp.getMsg());
                        } else {
                            JSONObject jsonObj = JsonUtil.getJSONObject(json, "info");
                            if (jsonObj == null)
                                result = errorToString(2, "", rp.getMsg());
                            else {
                                // Filling the order in place gives it a positive id, so a retry
                                // with the same object skips submission.
                                order.parseJson(jsonObj);
                                result = "" + order.getOrderId();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        result = errorToString(2);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                result = errorToString(1);
            }
        }

        return result;
    }

    /**
     * Produces a JSON array such as [{"gid":"12","qty":"2"}], with both values written as strings.
     * A null order or an empty or null goods list gives the empty string.
     */
    private String getOrderJson(OrderData order) {
        if (order == null)
            return "";

        JSONObject json = new JSONObject();
        ArrayList<GoodData> goodList = order.getBuyGoodList().getGoodList();
        if (goodList == null || goodList.isEmpty())
            return "";

        try {
            JSONArray orderItems = new JSONArray();
            JSONObject item;
            for (int i = 0; i < goodList.size(); i++) {
                GoodData gd = goodList.get(i);
                item = new JSONObject();
                item.put("gid", "" + gd.getGid());
                item.put("qty", "" + gd.getQuantity());
                orderItems.put(item);
            }
            return orderItems.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

	/**
	 * Returns the order number or an error JSON. A missing result.code defaults to -1 and is
	 * reported as error -1. An empty order number and unparsable JSON give code 2.
	 */
	private String parseOrder(final String json_string, boolean is_deposit) {
		String order_no;
		try {
			JSONObject obj_json = new JSONObject(json_string);
			JSONObject obj_json_result = JsonUtil.getJSONObject(obj_json, "result");
			if (obj_json_result == null) {
				Log.e(TAG, "request order no failed, failed to get result section");
				return errorToString(2);
			}

			// A server code of 7 returns {"result":{"code":"7"}}. A reply with no code reads as -1
			// and is reported as error -1.
			int result = JsonUtil.getInt(obj_json_result, "code", -1);
			if (result != 0) {
				Log.e(TAG,"request order no failed, code = " + result);
				return errorToString(result);
			}

			if (is_deposit) {
				JSONObject obj_json_data = JsonUtil.getJSONObject(obj_json_result, "data");
				if (obj_json_data == null) {
					Log.e(TAG, "request order no failed, failed to find order data");
					return errorToString(2);
				}
				order_no = JsonUtil.getString(obj_json_data, "log_id", "");
				if (TextUtils.equals(order_no, "")) {
					Log.e(TAG, "request order no failed, failed to find order_sn section");
					return errorToString(2);
				}
			} else {
				order_no = JsonUtil.getString(obj_json_result, "order_sn", "");
				if (TextUtils.equals(order_no, "")) {
					Log.e(TAG, "request order no failed, failed to find order_sn section");
					return errorToString(2);
				}
			}

			return order_no;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return errorToString(2);
	}

    /**
     * Uses the current user id and token. Its reply string is what thDoPay(cart) and
     * RequestOrderDetailTask pass on.
     */
    public String requestOrderDetail(final String order_sn) {
	    return BillingResultList.requestResults(order_sn, AppUtils.getLoginInfo().getUserId(),
			    AppUtils.getLoginInfo().getOptToken());
    }

    /**
     * Takes params[0] as the order number and params[1] as "true" or "false" for whether to query
     * the server.
     */
    protected class RequestOrderDetailTask extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... params) {
            String order_sn = params[0];
	        boolean request = Boolean.valueOf(params[1]);
            // With request false, the listener gets code 0 with the order number and no server
            // call is made.
            String result = PayBase.errorToString(0, order_sn);
	        if (request) {
		        int tryTimes = 0;
		        // At most three queries. If all three match the waiting reply, the thread has
		        // slept 9 seconds and that last reply is returned.
		        while (tryTimes < 3) {
			        result = requestOrderDetail(params[0]);
			        // retry while the server reports the payment as not yet confirmed
			        if (result.equals("{\"result\":{\"code\":50000}}")) {
				        try {
					        Thread.sleep(3000L);
				        } catch (InterruptedException e) {
					        e.printStackTrace();
				        }
				        tryTimes++;
			        } else
				        break;
		        }
	        }
            // Login info is refreshed on every outcome, including the no-request case.
            AppUtils.getLoginInfo().updateLoginInfo();
            return result;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            PayBase.this.onPaymentComplete(s);

            // Unlike DoPayTask, this clears mAsyTask even if a newer task has replaced it.
            mAsyTask = null;
        }
    }

    protected void requestOrderDetailAndNotify(final String order_sn, boolean request) {
        RequestOrderDetailTask task = new RequestOrderDetailTask();
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, order_sn, String.valueOf(request));

        mAsyTask = task;
    }

	/**
	 * Wraps the map under "result": {code=402} becomes {"result":{"code":"402"}}. Key order inside
	 * follows the HashMap iteration, not insertion.
	 */
	public static String normalizeResult(Map<String, String> result) {
		JSONObject retJson = new JSONObject();

		try {
			JSONObject json = new JSONObject();
			Set<String> keys = result.keySet();
			Iterator it = keys.iterator();
			while (it.hasNext()) {
				String key = (String) it.next();
				json.put(key, result.get(key));
			}
			retJson.put("result", json);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return retJson.toString();
	}

	/**
	 * Codes are stored as strings, so errorToString output has "code":"402" rather than a number.
	 */
	public static String errorToString(int code) {
		Map<String, String> result = new HashMap<>();
		result.put("code", String.valueOf(code));

		return normalizeResult(result);
	}

	public static String errorToString(int code, String order_sn) {
		Map<String, String> result = new HashMap<>();
		result.put("code", String.valueOf(code));
		result.put("order_sn", order_sn);

		return normalizeResult(result);
	}

	public static String errorToString(int code, String order_sn, String msg) {
		Map<String, String> result = new HashMap<>();
		result.put("code", String.valueOf(code));
		result.put("order_sn", order_sn);
		result.put("msg", msg);

		return normalizeResult(result);
	}

	/**
	 * The base returns false, meaning the activity result was not handled; subclasses that launch
	 * activities override it.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	/**
	 * Only PayPal is set up at start.
	 */
	public static void initialize(Context appContext) {
		PayPal.initialize(appContext);
	}

	public static void unInitialize() {
	}

	@NonNull
	public static List<String> getPayCodeList(@Nullable List<PaymentSystem> psList, PAY_SYSTEM paySystem) {
		ArrayList<String> codeList = new ArrayList<>();
		codeList.add(paySystem.name());
		if (psList != null) {
			PaymentSystem parent = null;
			for (PaymentSystem ps : psList) {
				// getChild searches only below each top-level entry, so a paySystem that is itself
				// a top-level entry is not found and gets no parents.
				parent = ps.getChild(paySystem);
				if (parent != null) {
					parent = parent.parentSystem;
					break;
				}
			}// for

			while (parent != null) {
				codeList.add(0, parent.system.name());
				parent = parent.parentSystem;
			}
			return codeList;
		}// if
		return codeList;
	}

    /**
     * A null set means no filter, so every system counts as enabled.
     */
    private static boolean isPaymentSystemEnable(PAY_SYSTEM ps, @Nullable Set<String> paySystems) {
        return paySystems == null ? true : paySystems.contains(ps.name());
    }

    /**
     * The list holds at most the PayPal entry, and only when the filter allows it.
     */
    public static List<PaymentSystem> getPaymentSystemList(boolean isCurrencyCorrect, @Nullable Set<String> paySystems) {
        ArrayList<PaymentSystem> pss = new ArrayList<>();

        if (isPaymentSystemEnable(PAY_SYSTEM.paypal, paySystems))
            pss.add(new PaymentSystem(PAY_SYSTEM.paypal, R.drawable.pay_icon_paypal, R.string.payment_system_paypal, null));

        return pss;
    }

    public static List<PaymentSystem> getFPBuyPaymentSystemList(@Nullable Set<String> paySystems) {
        ArrayList<PaymentSystem> pss = new ArrayList<>();

        if (isPaymentSystemEnable(PAY_SYSTEM.paypal, paySystems))
            pss.add(new PaymentSystem(PAY_SYSTEM.paypal, R.drawable.pay_icon_paypal, R.string.payment_system_paypal, null));

        return pss;
    }

	/**
	 * A node in the payment-system tree: parentSystem points up and lstSubSystem holds the
	 * children.
	 */
	public static class PaymentSystem implements Serializable {
		public PAY_SYSTEM system;
		public int imageId;
		public int textId;
		public PaymentSystem parentSystem;
		public ArrayList<PaymentSystem> lstSubSystem;
        public int descId;
        public boolean highLevelTip;
        // view references which are not serialized
        public transient View view;
        public transient ImageView ivCheck;

		public PaymentSystem(PAY_SYSTEM system, int imageId, int textId, PaymentSystem parent) {
			this.system = system;
			this.imageId = imageId;
			this.textId = textId;
			this.parentSystem = parent;
			lstSubSystem = new ArrayList<PaymentSystem>();
		}

        public void setDescId(int descId, boolean highLevel) {
            this.descId = descId;
            highLevelTip = highLevel;
        }

		public boolean hasChildren() {
			return lstSubSystem.size() > 0;
		}
		
		/**
		 * Follows first children down to a leaf. It returns null only when this node has no
		 * children.
		 */
		public PaymentSystem getFirstChild() {
			PaymentSystem firstChild = null;
			if (hasChildren()) {
				firstChild = lstSubSystem.get(0);
				if (firstChild.hasChildren()) {
					return firstChild.getFirstChild();
				} else {
					return lstSubSystem.get(0);
				}
			}
    		return firstChild;
    	}

		/**
		 * Depth-first search of the descendants, skipping null entries and returning the first
		 * node whose system matches. The node itself is never compared.
		 */
		public PaymentSystem getChild(PAY_SYSTEM system) {
			if (hasChildren()) {
				for (PaymentSystem ps: lstSubSystem) {
					if (ps != null) {
						if (ps.system == system) {
							return ps;
						}
						
						ps = ps.getChild(system);
						if (ps != null) {
							return ps;
						}
					}
				}
				
				return null;
			}
			
			return null;
		}
	}

    /**
     * The result is a JSON string: either a server reply or one built by errorToString.
     */
    public interface OnPayListener {
        public void onPayCompleted(String result);
    }

	/**
	 * Ten timestamp digits (MMddHHmmss) are joined to nine random digits and cut to 15 characters, for
	 * example "0315142530" + "123456789" gives "031514253012345".
	 */
	public String getOutTradeNo() {
		SimpleDateFormat format = new SimpleDateFormat("MMddHHmmss", Locale.getDefault());
		Date date = new Date();
		String key = format.format(date);

		Random r = new Random();
		// %09d pads to nine digits, so 42 becomes "000000042". The cut to 15 characters keeps only
		// the first five random digits.
		key = key + String.format(Locale.US, "%09d", r.nextInt(1000000000));
		key = key.substring(0, 15);
		return key;
	}
}
