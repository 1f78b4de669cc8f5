/*
 * Gathers the app's fixed values as static fields: server endpoint templates, screen request and
 * result codes, error and outcome codes, item status values, handler message ids and permission
 * request codes. A static initializer first picks the base API hosts from a fixed selector and an
 * optional JVM system property. The endpoint strings below it are then built by joining that host
 * with a path during class initialization. Because those joins read non-final fields, they are
 * computed once at class load and not inlined into callers, so the property must be set before the
 * class is first touched.
 */
package com.melmevia.apputils;

public class Index {


	//        URL
	private final static int API_DOMAIN_NUM	= 0;	//	0:Release	1:Test	2:LAN  3:Localhost 
	/**
	 * These candidate hosts are compile-time constants, so another class that reads one directly
	 * gets the literal copied into its own code and never sees the property override applied to
	 * API_DOMAIN.
	 */
	public static final String API_DOMAIN_WAN	= "https://api.shop.example";
	public static final String API_DOMAIN_WAN_S	= "https://api.shop.example";
	public static final String API_DOMAIN_WAN_T	= "http://api-test.shop.example";
	public static final String API_DOMAIN_LAN	= "http://10.1.3.100:8091";
	public static final String API_DOMAIN_LOCAL = "http://192.168.99.100:8091";
	/**
	 * This is the host for most endpoints and stays empty until the static block assigns it. It is
	 * not final, which keeps every URL built from it out of compile-time constant folding, so each
	 * URL picks up whatever the block chose.
	 */
	private static String API_DOMAIN			= "";
	/**
	 * This second host is used by the login, registration, card and order-payment endpoints. Every
	 * non-default branch and the property override set it together with API_DOMAIN.
	 */
	private static String API_DOMAINS			= "";
	static{
		switch(API_DOMAIN_NUM){
			case 0:
				API_DOMAIN 	= API_DOMAIN_WAN;
				API_DOMAINS = API_DOMAIN_WAN_S;
				break;
			case 1:
				API_DOMAIN 	= API_DOMAIN_WAN_T;
				API_DOMAINS = API_DOMAIN_WAN_T;
				break;
			case 2:
				API_DOMAIN	= API_DOMAIN_LAN;
				API_DOMAINS = API_DOMAIN_LAN;
				break;
			case 3:
				API_DOMAIN	= API_DOMAIN_LOCAL;
				API_DOMAINS	= API_DOMAIN_LOCAL;
				break;
			// With API_DOMAIN_NUM set to 4, for example, execution lands here and both hosts stay
			// empty. Without the property, every derived URL then becomes a bare path such as
			// /User/login.
			default:
				break;
		}
		// JVM property melmevia.api.domain (e.g. http://127.0.0.1:PORT of the API stand-in) replaces both hosts
		String apiDomain = System.getProperty("melmevia.api.domain");
		// This check runs after the switch, so a non-empty property replaces the selector's
		// choice, while an absent or empty one leaves it in place. The value is used exactly as
		// given, so one ending in a slash yields a doubled slash before every joined path.
		if(apiDomain != null && !apiDomain.isEmpty()){ API_DOMAIN = apiDomain; API_DOMAINS = apiDomain; }
	}
	/**
	 * Fully literal URLs like this one ignore both the selector and the property, so they stay the
	 * same in every configuration.
	 */
	public final static String URL_ANALYSIS 	 			= "http://10.1.3.59:8080/message";
	/**
	 * This and the other hard-coded payment URLs carry their own host, unlike the
	 * API_DOMAINS-based payment endpoints further down.
	 */
	public final static String URL_REQUEST_POST_BALANCE_PAY	= "https://pay.shop.example/Invest/payMoney?order_sn={order_sn}&uid={uid}&token={token}";
	public final static String URL_REQUEST_USER_ACCOUNT_INFO	= "https://accounts.example/one/v2/user/userInfo.do?token=YOUR_TOKEN";
	public final static String URL_REQUEST_ALIPAY_PAY_CALLBACK	= "https://pay.shop.example/Invest/alipayRecharge";
	/**
	 * This is the first field to use API_DOMAINS. Java initializes static fields and blocks in
	 * textual order, so the host is already set when this join runs; moving any URL field above
	 * the static block would bake in the empty string.
	 */
	public final static String URL_REQUEST_PAYMENTWALL_CALLBACK = API_DOMAINS + "/Invest/paymentwall";
	/**
	 * Placeholder names here differ from the query parameters they fill, for example {mode} fills
	 * code and {sc} fills sub_code, so substitution must go by placeholder name.
	 */
	public final static String URL_REQUEST_MYCARD_PAY 			= API_DOMAINS + "/Invest/getChargeUrl?code={mode}&order_sn={order}&sub_code={sc}&type={type_code}";
	public final static String URL_REQUEST_ALIPAY_CHARGE_CALLBACK 		= "https://pay.shop.example/Invest/alipayOrder";
	public final static String URL_REQUEST_VALIDATE_CART 		= API_DOMAIN + "/Invest/checkCart?order={order}";
	public final static String URL_REQUEST_VALIDATE_GOOD_ITEM 	= API_DOMAIN + "/Goods/checkGoods?gid={gid}&pid={pid}";
	public final static String URL_REQUEST_SERVER_TIMESTAMP 	= API_DOMAIN + "/Goods/returnServerTime";
	public final static String URL_REQUEST_PROMOTE_LIST		= API_DOMAIN + "/Goods/cariouselImg";
	public final static String URL_REQUEST_TYPE_LIST			= API_DOMAIN + "/Goods/getCategoryList";
	/**
	 * pageSize is fixed at 10 inside each list URL, so changing the page size means editing every
	 * list template separately.
	 */
	public final static String URL_REQUEST_GOOD_LIST			= API_DOMAIN + "/goods/list?pageNum={pageNum}&pageSize=10&sortId={sortId}&cateId={typeId}";
	public final static String URL_REQUEST_REVEALED_LIST   		= API_DOMAIN + "/Goods/revealList?pageNum={pageNum}&pageSize=10";
	public final static String URL_REQUEST_PRODUCT_DETAIL  		= API_DOMAIN + "/goods/detail?gid={gid}";
	/**
	 * {period} fills the pid parameter here, while other templates use {pid} for that same
	 * parameter.
	 */
	public final static String URL_REQUEST_PERIOD_WINNER  		= API_DOMAIN + "/Invest/searchGoodsPrize?gid={gid}&pid={period}";
	public final static String URL_REQUEST_PRODUCT_JOIN_USERS	= API_DOMAIN + "/Invest/jsonUserList?gid={gid}&pid={period}&pageNum={pageNum}&pageSize=10";
	public final static String URL_REQUEST_PRODUCT_WINNER_LIST = API_DOMAIN + "/Invest/periodDrawList?gid={gid}&pageNum={pageNum}&pageSize=10";
	public final static String URL_REQUEST_PURCHASE_RECORD_LIST= API_DOMAIN + "/User/returnBuyList?uid={uid}&pageNum={pageNum}&pageSize=10";
	public final static String URL_REQUEST_WIN_RECORD_LIST 	= API_DOMAIN + "/User/returnWinList?uid={uid}&pageNum={pageNum}&pageSize=10";
	public final static String URL_REQUEST_POST_BILLING_ORDER 	= API_DOMAINS + "/Invest/PayMoney?uid={uid}&token={token}";
	public final static String URL_REQUEST_VERIFY_PAYPAL_BILLING_ORDER 	= API_DOMAINS + "/Invest/paypalVerify?paymentId={paymentId}&token={token}";
	/**
	 * Purchase data and a signature travel as query values, so any value substituted here must be
	 * URL-encoded, or an & or = inside it would split into extra parameters.
	 */
	public final static String URL_REQUEST_VERIFY_GOOGLE_PLAY_BILLING_ORDER 	= API_DOMAINS + "/Invest/googleplayVerify?order_sn={order_sn}&purchaseData={purchaseData}&signature={signature}&uid={uid}&token={token}";
	/**
	 * {sku} fills recharge_id, and pay_code selects the payment channel for the order being
	 * created.
	 */
	public final static String URL_REQUEST_POST_CHARGING_ORDER  = API_DOMAINS + "/Invest/getOrderCode?recharge_id={sku}&pay_code={pay_code}&uid={uid}&token={token}";
	public final static String URL_REQUEST_QUERY_BILLING_RESULT = API_DOMAIN + "/User/returnPayOrderList?order_sn={order_sn}&uid={uid}&token={token}";
	public final static String URL_REQUEST_SHARE_PLATFORM_IMAGE = API_DOMAIN + "/goods/shareImg?gid={gid}";
	public final static String URL_REQUEST_SHARE_ORDER_LIST 	= API_DOMAIN + "/share/getList?pageNum={pageNum}";
    public final static String URL_REQUEST_POP_LIST             = API_DOMAIN + "/alert/getList?token={token}";
    public final static String URL_REPORT_POP_ID                = API_DOMAIN + "/alert/mark?token={token}&id={id}";

	public final static String URL_SHARE_ORDER_STATE			= API_DOMAIN + "/share/hasShare?gid={gid}&pid={pid}&token={token}";
	public final static String URL_SHARE_ORDER_NOTICE			= API_DOMAIN + "/page/sharenotesMobile?gid={gid}&pid={pid}";
	public final static String URL_CALC_DETAIL					= API_DOMAIN + "/page/calculateMobile?gid={gid}&pid={pid}";

	/**
	 * This URL has no placeholders, so any parameters it needs have to come from outside this
	 * string.
	 */
	public final static String URL_ADD_SHARE_ORDER 				= API_DOMAIN + "/share/add";
	public final static String URL_REQUEST_GOOD_DETAIL_PIC 		= API_DOMAIN + "/goods/page?gid={gid}";
	/**
	 * {platform} is substituted into the path rather than the query string, and ismob=1 is fixed.
	 */
	public final static String URL_USER_PLATFORM_LOGIN 			= API_DOMAIN + "/member/oauth/{platform}?ismob=1";
	public final static String URL_RED_ENVELOPE_REQUEST 		= API_DOMAIN + "/user/allBonus?token={token}";
	public final static String URL_CART_RED_ENVELOPE_REQUEST 	= API_DOMAIN + "/cart/bonuses?token={token}";
	public final static String URL_PAYMENT_CHARGE_MYCARD_CARD	= API_DOMAINS + "/payment/charge_by_mycard";
	public final static String URL_PAYMENT_DETAIL_REQUEST		= API_DOMAIN + "/payment/getPaymentDetail";

	/**
	 * Login, registration and the registration SMS code all go through API_DOMAINS, not
	 * API_DOMAIN.
	 */
	public final static String URL_USER_NORM_LOGIN				= API_DOMAINS + "/User/login";
	public final static String URL_USER_NORM_REGISTER			= API_DOMAINS + "/User/register";
	public final static String URL_USER_NORM_REGISTE_VERIFY		= API_DOMAINS + "/user/sendRegisterSMSCode";
	public final static String URL_UPDATE_UMENG_ID				= API_DOMAIN  + "/user/updateUmeng";

	public final static String URL_USER_NORM_SEND_MAIL			= API_DOMAIN + "/User/sendMail";
	/**
	 * {outhid} fills loginStatus and {uid} fills tokenId, so the placeholder names do not match
	 * the parameter names they feed.
	 */
	public final static String URL_USER_THRD_LOGIN				= API_DOMAIN + "/User/outhLogin?loginStatus={outhid}&tokenId={uid}&nickname={nickname}&faceUrl={avatarurl}&app_uuid={app_uuid}&imei={imei}&imsi={imsi}";
	public final static String URL_USER_GET_ADDRESS				= API_DOMAIN + "/User/searchAddress?uid={uid}&token={token}";
	/**
	 * This template shares its address fields with URL_USER_UP_ADDRESS, which adds address_id, so
	 * a field change has to be made in both.
	 */
	public final static String URL_USER_ADD_ADDRESS				= API_DOMAIN + "/User/addAddress?uid={uid}&address={addr}&receiver={receiver}&telephone={tele}&default={def}&token={token}&cid={cid}&pid={pid}";
	public final static String URL_USER_DEL_ADDRESS				= API_DOMAIN + "/User/delAddress?uid={uid}&address_id={addrid}&token={token}";
	public final static String URL_USER_UP_ADDRESS				= API_DOMAIN + "/User/upAddress?uid={uid}&address_id={addrid}&address={addr}&receiver={receiver}&telephone={tele}&default={def}&token={token}&cid={cid}&pid={pid}";
	public final static String URL_QUERY_ADDR					= API_DOMAIN + "/app/area?id={areaid}";
	public final static String URL_USER_REALTIME_INFO			= API_DOMAIN + "/User/searchUserList?uid={uid}";
	public final static String URL_GET_BULLETIN					= API_DOMAIN + "/Message/UserNotice";
	public final static String URL_GET_GOODS_TYPELIST			= API_DOMAIN + "/goods/category";
	public final static String URL_GET_CHARGE_RECORD			= API_DOMAIN + "/User/rechargeLog?uid={uid}&token={token}&pageNum={pageNum}&pageSize=10";
	public final static String URL_SAVE_NICKNAME				= API_DOMAIN + "/User/upUsername?nickname={nickname}&token={token}&uid={uid}";
	public final static String URL_UPLOAD_USER_AVATAR			= API_DOMAIN + "/User/upIcon";
	public final static String URL_GET_MESSAGE					= API_DOMAIN + "/User/getUserMessageList?uid={uid}&token={token}&pageNum={pageNum}&pageSize=10";
	public final static String URL_MESSAGE_READ					= API_DOMAIN + "/User/getMessageContent?uid={uid}&token={token}&message_id={msgid}";
	public final static String URL_MESSAGE_DELETE				= API_DOMAIN + "/User/delMessage?uid={uid}&token={token}&message_id={msgid}";
	public final static String URL_QUERY_AWARD_PARAM			= API_DOMAIN + "/Message/getMessageGoods?message_id={msgid}&uid={uid}&token={token}";
	/**
	 * The three award templates that follow are all keyed by gid, pid and yundb_id together with
	 * uid and token.
	 */
	public final static String URL_QUERY_AWARD_STATUS			= API_DOMAIN + "/Invest/getDrawDetial?uid={uid}&token={token}&gid={gid}&pid={pid}&yundb_id={yundb_id}";
	public final static String URL_CONFIRM_AWARD_ADDRESS		= API_DOMAIN + "/Invest/confirmOrder?uid={uid}&token={token}&gid={gid}&pid={pid}&address_id={addressid}&yundb_id={yundb_id}";
	public final static String URL_CONFIRM_AWARD_RECEIVED		= API_DOMAIN + "/Invest/userConfirmGoods?uid={uid}&token={token}&gid={gid}&pid={pid}&yundb_id={yundb_id}";

	public final static String URL_TOOLBAR						= API_DOMAIN + "/app/indexTools";
    public final static String URL_TOOLBAR_NOTICE               = API_DOMAIN + "/app/winners";
	public final static String URL_SHOPPING_CART_ADD_GOODS		= API_DOMAIN + "/cart/add";
	public final static String URL_SHOPPING_CART_QUERY_GOODS	= API_DOMAIN + "/cart/list";
	public final static String URL_SHOPPING_CART_EDIT_GOOD		= API_DOMAIN + "/cart/update";
	public final static String URL_SHOPPING_CART_DEL_GOODS		= API_DOMAIN + "/cart/delete";
	public final static String URL_SEARCH_HOTKEYS				= API_DOMAIN + "/Goods/hotkeywords";
	public final static String URL_COMMON_PROBLEM				= API_DOMAIN + "/app/faq";
	/**
	 * title and content are free text placed in the query string, so they need encoding before
	 * substitution.
	 */
	public final static String URL_FEEDBACK_SUBMIT				= API_DOMAIN + "/message/feedback?token={token}&title={title}&content={content}";
	public final static String URL_CHECK_APP_UPDATE				= API_DOMAIN + "/update";
	public final static String URL_QUERY_NEW_BONUS				= API_DOMAIN + "/app/subject";
	/**
	 * The ver=v2 parameter is fixed in the string itself, not filled by a caller.
	 */
	public final static String URL_QUERY_CHARGE_ITEMS			= API_DOMAIN + "/app/rechargeItem?ver=v2";
	public final static String URL_QUERY_SERVER_STATUS			= API_DOMAIN + "/app/error";
	public final static String URL_LIST_ORDER					= API_DOMAIN + "/order/list?status={status}&pageNum={pageNum}&pageSize=10";
	public final static String URL_SUBMIT_ORDER					= API_DOMAIN + "/order/submit";
	public final static String URL_PAY_ORDER					= API_DOMAIN + "/order/pay";
	public final static String URL_DELETE_ORDER					= API_DOMAIN + "/order/delete";
	public final static String URL_RECEIVED_GOOD				= API_DOMAIN + "/order/receive";

	/**
	 * The card endpoints below use API_DOMAINS; {id} fills card_id in both the delete and the
	 * charge templates.
	 */
	public final static String URL_GET_CARDLIST					= API_DOMAINS + "/payment/get_cards";

	public final static String URL_ADD_CARD						= API_DOMAINS + "/payment/save_card?data={data}";
	public final static String URL_DEL_CARD						= API_DOMAINS + "/payment/del_card?card_id={id}";

	public final static String URL_CHARGE_BY_CARD				= API_DOMAINS + "/payment/charge_by_card?card_id={id}&order_sn={order_sn}";
	public final static String URL_QUERY_FLOAT_MESSAGE	        = API_DOMAIN + "/app/float_message";

    ////           Shared Preference Keys
    public final static String SP_SHOPPING_CART     = "shoppingCart";


    ////           REQUEST CODE
    public final static int REQUEST_CODE_LOGIN                = 100;
	/**
	 * Request codes mostly step by hundreds, and many result codes further down are their request
	 * code plus one. For example, 200 pairs with RESULT_CODE_LOGOUT 201, and 600 pairs with
	 * RESULT_CODE_WEBVIEW_CLOSE 601.
	 */
	public final static int REQUEST_CODE_USER_INFO 			  = 200;
    public final static int REQUEST_CODE_CHARGE               = 300;
	/**
	 * This is the base for the three derived codes below and also for RESULT_CODE_CHARGE_SUCCESS,
	 * so changing it moves all four.
	 */
	public final static int REQUEST_CODE_PAYPAL_BASE		  = 300;
	public final static int REQUEST_CODE_PAYPAL_PAYMENT		  = REQUEST_CODE_PAYPAL_BASE + 1;	//	301
	public final static int REQUEST_CODE_PAYPAL_PAYMENT_CHARGE= REQUEST_CODE_PAYPAL_BASE + 2;	//	302
	public final static int REQUEST_CODE_PAYPAL_PAYMENT_DIRECT_BUY= REQUEST_CODE_PAYPAL_BASE + 3;	//	303
	/**
	 * This is the base for REQUEST_CODE_CHARGE_RESULT and, through it, for the two charge-result
	 * result codes. Setting it to 3000, for instance, would give 3100, 3110 and 3111.
	 */
	public final static int REQUEST_CODE_GOOGLE_PLAY		  = 1000;
	public final static int REQUEST_CODE_CHARGE_RESULT		  = REQUEST_CODE_GOOGLE_PLAY + 100;	// 1100
	public final static int REQUEST_CODE_ALI_PAY			  = 2000;
	public final static int REQUEST_CODE_CREDIT_CARD_PAYMENT  = 5000;
	public final static int REQUEST_CODE_PAYMENT_WALL         = 400;
    public final static int REQUEST_CODE_ADDRESS_EDIT         = 400;
    public final static int REQUEST_CODE_REGISTE              = 500;
    public final static int REQUEST_CODE_WEBVIEW              = 600;
    public final static int REQUEST_CODE_ORDER_DETAIL         = 700;
    public final static int REQUEST_CODE_PAY_METHOD_DETAIL    = 800;
	public final static int REQUEST_CODE_PAY_CARD			  = 900;

	/**
	 * This code is 410, and it pairs with RESULT_CODE_MANAGE_ADDRESS at 411.
	 */
	public final static int REQUEST_CODE_MANAGE_ADDRESS       = 410;

    ////            RESULT CODE
	public final static int RESULT_CODE_LOGOUT                = 201;
	public final static int RESULT_CODE_LOGIN_SUCCESS         = 101;
	public final static int RESULT_CODE_SHOW_LUCKY_BUYING	  = 2;
	public final static int RESULT_CODE_SHOW_SHOPPING_CART	  = 3;
	public final static int RESULT_CODE_CHARGE_SUCCESS        = REQUEST_CODE_PAYPAL_BASE + 1; // 301
	/**
	 * Success and failure of the charge-result screen are derived from REQUEST_CODE_CHARGE_RESULT,
	 * so they follow REQUEST_CODE_GOOGLE_PLAY through two additions.
	 */
	public final static int RESULT_CODE_CHARGE_RESULT_SUCCESS = REQUEST_CODE_CHARGE_RESULT + 10;		// 1110
	public final static int RESULT_CODE_CHARGE_RESULT_FAILED  = REQUEST_CODE_CHARGE_RESULT + 11;	 	// 1111
	public final static int RESULT_CODE_ADDRESS_EDIT      	  = 401;
	public final static int RESULT_CODE_REGISTE_SUCCESS		  = 501;
	public final static int RESULT_CODE_REGISTE_LOGIN		  = 502;
    public final static int RESULT_CODE_WEBVIEW_CLOSE         = 601;
    public final static int RESULT_CODE_ORDERLIST_REFRESH     = 701;
	public final static int RESULT_CODE_MANAGE_ADDRESS        	= 411;
	public final static int RESULT_CODE_CCP_CANCELLED			= -1;
	public final static int RESULT_CODE_CCP_SUCCESS				= 0;
	public final static int RESULT_CODE_PAY_CARD_CHARGE			= 901;		//	刷卡充值成功

    ////           ERROR CODE
    public final static int NET_ERROR_SUCCESS                    = 0;
    /**
     * Comparisons use these raw values, so a new code must differ from every other code that is
     * tested in the same check.
     */
    public final static int NET_ERROR_CONNECT_FAILED             = 1;
    public final static int NET_ERROR_INVALID_SERVER_DATA        = 2;
    public final static int NET_ERROR_FAILED_TO_ADD_SHOPPING_CART= 8;
    public final static int NET_ERROR_FAILED_GET_ORDER_NUMBER    = 11;
    public final static int NET_ERROR_FAILED_GET_ORDER_NUMBER_IN_RESULT = 12;
    public final static int NET_ERROR_ACCOUNT_DISABLED           = 10051;
    public final static int NET_ERROR_ADDRESS_HAS_DEFAULT        = 10042;
    public final static int NET_ERROR_ADDRESS_IS_FULL            = 10041;
    public final static int NET_ERROR_ORDER_STATUS_ERROR         = 10080;
	public final static int NET_ERROR_AWARD_NEED_CHARGE_BEFORE   = 190001;
    public final static int NET_ERROR_MONEY_INSUFFICIENT         = 40000;
    public final static int NET_ERROR_INSUFFICIENT_BALANCE       = 120001;
    public final static int NET_ERROR_ORDER_GOOD_NOT_ENOUGH      = 50001;
    public final static int NET_ERROR_ORDER_SN_ERROR             = 50000;
    public final static int NET_ERROR_GOODS_INFORMATION          = 60001;
    public final static int NET_ERROR_GOODS_STATUS_ERROR         = 60010;
    public final static int NET_ERROR_GOODS_MONEY_FULL           = 60030;
	public final static int NET_ERROR_NETWORK_BUSY           	 = 88888;
    public final static int NET_ERROR_NETWORK_NOT_ALIVE         = 600001;
    public final static int NET_ERROR_REG_FREQUENCY             = 10004;
    public final static int NET_ERROR_REG_USER_EXISTS           = 10030;
    public final static int NET_ERROR_REG_USER_INVALID_EMAIL    = 10010;
    public final static int NET_ERROR_LOGIN_USER_NOT_EXISTS     = 10006;
    public final static int NET_ERROR_LOGIN_PW_ERR              = 10003;
    public final static int NET_ERROR_LOGIN_USER_NOT_ACTIVATE   = 10049;
    public final static int NET_ERROR_TOKEN_ERROR               = 11000;
    public final static int NET_ERROR_TOKEN_EMPTY               = 11001;
    public final static int NET_ERROR_SHOPPING_CART_EMPTY       = 10040;
	public final static int NET_ERROR_FAILED_TO_GEN_RECHARGE_ORDER = 120000;
	public final static int NET_ERROR_CHARGE_ORDER_HAS_CHARGED		= 130006;		//订单号充值过了！
	/**
	 * The credit-card codes run contiguously from 160001 to 160010, so a range test on that span
	 * covers the whole family.
	 */
	public final static int NET_ERROR_CREDIT_CARD_FAILED_GET_TOKEN	= 160001;
	public final static int NET_ERROR_CREDIT_CARD_PAY_UNDER_REVIEW	= 160002;
	public final static int NET_ERROR_CREDIT_CARD_NUMBER_EMPTY	  	= 160003;
	public final static int NET_ERROR_CREDIT_CARD_EXP_MON_EMPTY	  	= 160004;
	public final static int NET_ERROR_CREDIT_CARD_EXP_YEAR_EMPTY	= 160005;
	public final static int NET_ERROR_CREDIT_CARD_CVV_EMPTY	 	  	= 160006;
	public final static int NET_ERROR_CREDIT_CARD_ID_EMPTY	 	  	= 160007;
	public final static int NET_ERROR_CREDIT_CARD_TEST_CARD			= 160008;	//	测试卡号，不能刷卡
	public final static int NET_ERROR_CREDIT_CARD_NOT_ACTIVED		= 160009;
	public final static int NET_ERROR_CREDIT_CARD_CHARGE_FAILED		= 160010;	//	刷卡充值失败
	/**
	 * The verification codes run contiguously from 1100001 to 1100008, which is still well within
	 * the int range.
	 */
	public final static int NET_ERROR_VERIFY_MOBILE_EXIST			= 1100001;
	public final static int NET_ERROR_VERIFY_MOBILE_INVALID			= 1100002;
	public final static int NET_ERROR_VERIFY_CODE_INVALID			= 1100003;
	public final static int NET_ERROR_VERIFY_MALICIOUS_REQUEST		= 1100004;
	public final static int NET_ERROR_VERIFY_REQUEST_INTERVAL_LIMIT	= 1100005;
	public final static int NET_ERROR_VERIFY_SEND_FAILED			= 1100006;
	public final static int NET_ERROR_VERIFY_EMAIL_INVALID			= 1100007;
	public final static int NET_ERROR_VERIFY_EMAIL_EXIST			= 1100008;


	////           CUSTOM DEFINE CODE
	public final static int OPT_SUCCESS                      = 0;
	/**
	 * Zero means no error in this group, matching OPT_SUCCESS and OPT_CHECK_VALID_IS_VALID, so a
	 * zero outcome reads as success whichever check produced it.
	 */
	public final static int OPT_ERROR_ADD2CART_NO_ERROR      = 0;
	public final static int OPT_ERROR_ADD2CART_PENDING 		 = 100;
	public final static int OPT_ERROR_ADD2CART_ALREADY_EXIST = 101;
	public final static int OPT_ERROR_ADD2CART_PERIOD_FINISHED= 102;
	public final static int OPT_ERROR_ADD2CART_INVALID_GOOD_STATE = 103;
	/**
	 * The payment outcome codes occupy 400 to 410, apart from the add-to-cart codes at 100 to 103.
	 */
	public final static int OPT_ERROR_PAYMENT_FAILED_GET_ORDER = 400;
	public final static int OPT_ERROR_PAYMENT_SERVER_NO_RESPOND= 401;
	public final static int OPT_ERROR_PAYMENT_SERVER_ERROR	   = 402;
	public final static int OPT_ERROR_PAYMENT_FAILED_TO_SETUP_GOOGLE_PLAY	= 403;
	public final static int OPT_ERROR_PAYMENT_FAILED_TO_GET_INVENTORY	  	= 404;
	public final static int OPT_ERROR_PAYMENT_INVALID_GOOD_STATE			= 405;
	public final static int OPT_ERROR_PAYMENT_USER_CANCELED					= 405;
	public final static int OPT_ERROR_PAYMENT_GOOGLE_PLAY_SETUP_NOT_COMPLETE= 406;
	public final static int OPT_ERROR_PAY_SUCCEED_CHARGE_FAILED				= 407;
	public final static int OPT_ERROR_PAYMENT_PAYPAL_SETUP_NOT_COMPLETE		= 408;
	public final static int OPT_ERROR_PAYMENT_FAILED_TO_START_PAYPAL_SERVICE= 409;
	public final static int OPT_ERROR_PAYMENT_GOOGLE_PLAY_NEED_RESTART_SERVICE= 410;

	/**
	 * The cart check returns 0 when everything is valid, 201 when some goods are invalid and 202
	 * when a good is invalid.
	 */
	public final static int OPT_CHECK_VALID_IS_VALID         = 0;
	public final static int OPT_CHECK_VALID_HAS_INVALID_GOOD = 201;
	public final static int OPT_CHECK_VALID_INVALID_GOOD     = 202;

	/**
	 * These lifecycle states are numbered in order 1 to 3. A comparison such as status >=
	 * STATUS_COUNTING therefore covers both the counting and the revealed states.
	 */
	public final static int STATUS_IN_PROGRESS = 1;
	public final static int STATUS_COUNTING    = 2;
	public final static int STATUS_REVEALED    = 3;

	/**
	 * This single tag value is available to every log call that wants to share it.
	 */
	public final static String LOG_TAG = "PINKO";

    ////           Mycard Pay
	public static final int MYCARD_FAIL_GET_TOKEN = 170000;
	/**
	 * The MyCard failure codes run contiguously from 170000 to 170003, separate from the
	 * NET_ERROR_ numbering.
	 */
	public static final int MYCARD_TOKEN_NOT_SUPPORT = 170001;
	public static final int MYCARD_APP_CHARGE_CONFIRM_INFO_FAILED = 170002;
	public static final int MYCARD_APP_CHARGE_FAILED = 170003;


	////           HANDLER MESSAGE
    public final static int MSG_SHAREORDER_DATA_CHANGE = 1;
    /**
     * Handler message ids take the values 0 to 5, with MSG_UPDATE_COUNTING_TEXT (2) declared
     * further down, so a new id must avoid all six.
     */
    public final static int MSG_UPDATE_SHARE_NUMBER    = 3;
    public final static int MSG_UPDATE_COUNTING_TIME   = 4;
    public final static int MSG_FATAL_EXCEPTION        = 5;
    public final static int MSG_CLEAN_ANIMATION        = 0;

    /**
     * This value has its own numbering starting at 0, separate from the MSG_ ids above.
     */
    public final static int FATAL_EXCEPTION_ACCOUNT_DISABLED = 0;
	public final static int MSG_UPDATE_COUNTING_TEXT = 2;

	////           PERMISSION REQUEST CODE
	public final static int REQUEST_PERMISSION_INIT = 101;
	/**
	 * The permission request codes run from 101 to 103, starting with REQUEST_PERMISSION_INIT.
	 */
	public final static int REQUEST_PERMISSION_CAMERA = 102;
	public final static int REQUEST_PERMISSION_RECORD_AUDIO = 103;



}
