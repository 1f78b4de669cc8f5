package com.melmevia.apputils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parsed instances hold their params in a HashMap, which keeps them serializable.
 */
public class ServerAction implements Serializable {

	public static final String KEY_SERVER_ACTION_NOTIFICATION = "server_action_notification";
	
	public static final String ACTION_TYPE_WEB   = "go_web";
	public static final String ACTION_TYPE_APP   = "go_app";
	public static final String ACTION_TYPE_STORE = "go_store";
	
	public ServerAction() {
		super();							// 생성자
	}
	
	// 서버액션분기타입 (go_web, go_app, go_store)
	String actionType;
	public String getActionType() {
		return this.actionType;
	}
	public void setActionType(String actionType) {
		this.actionType = actionType;
	}
	
	// 서버액션분기대상
	String actionTarget;
	public String getActionTarget() {
		return this.actionTarget;
	}
	public void setActionTarget(String actionTarget) {
		this.actionTarget = actionTarget;
	}
	
	// 서버액션분기파라메터 (옵션)
	Map<String, String> actionParams;
	public boolean hasParams() {
		if(this.actionParams != null && !this.actionParams.isEmpty()) {
			return true;
		}
		return false;
	}
	/**
	 * The default is returned only when the key is absent or no params exist at all.
	 */
	public String getActionParam(String key, String defaultValue) {
		if(this.actionParams != null && this.actionParams.containsKey(key)) {
			return this.actionParams.get(key);
		}
		return defaultValue;
	}
	public String getActionParam(String key) {
		return this.getActionParam(key, "");
	}
	/**
	 * Returns null rather than an empty iterator when there are no params, so check hasParams
	 * first.
	 */
	public Iterator<String> keys() {
		if(this.actionParams == null) {
			return null;
		}
		return this.actionParams.keySet().iterator();
	}
	public void setActionParams(Map<String, String> params) {
		this.actionParams = params;
	}
	
	@Override
	public String toString() {
		return super.toString();
	}
	
	/**
	 * 파라메터로 받은 JSON데이터를 parsing해서 ServerAction객체를 얻는다.<br>
	 *  - type은 액션타입 (go_app, go_web, go_store)
	 *  - target은 분기대상이다.
	 *  - param은 분기처리에 필요한 파라메터들이다. (옵션)
	 * <pre>
	 * 실례:
	 * 	{
	 *    "type": "go_app",
	 *    "target": "ShowEvent",
	 *    "param": {"eventId":"teset"}
	 *  }
	 * </pre>
	 *  
	 * @param jsonString parsing할 JSON형식의 문자열
	 * @return 해석된 ServerAction객체, 실패하면 null
	 */
	public static ServerAction parse(String jsonString) {
		// A string that is not a JSON object is caught here and yields null instead of an
		// exception.
		ServerAction serverAction = null;
		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(jsonString);
			serverAction = ServerAction.parse(jsonObject);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return serverAction;
	}

	/**
	 * 파라메터로 받은 JSONObject를 parsing해서 ServerAction객체를 얻는다.<br>
	 *  - type은 액션타입 (go_app, go_web, go_store)
	 *  - target은 분기대상이다.
	 *  - param은 분기처리에 필요한 파라메터들이다. (옵션)
	 * <pre>
	 * 실례:
	 * 	{
	 *    "type": "go_app",
	 *    "target": "ShowEvent",
	 *    "param": {"eventId":"teset"}
	 *  }
	 * </pre>
	 *  
	 * @param jsonObject serverAction의 정보가 들어있는 JSONObject
	 * @return 해석된 ServerAction객체, 실패하면 null
	 */
	public static ServerAction parse(JSONObject jsonObject) {
		ServerAction serverAction = null;
		try {
			serverAction = new ServerAction();
			// Both "type" and "target" are required. getString throws when either is missing, and
			// the whole action becomes null.
			serverAction.setActionType(jsonObject.getString("type"));
			serverAction.setActionTarget(jsonObject.getString("target"));
			// "param" is optional. When it is absent or not an object, actionParams stays null.
			JSONObject params = jsonObject.optJSONObject("param");
			
			if(params != null) {
				Iterator<String> keys = params.keys();
				Map<String, String> map = new HashMap<String, String>();
				while(keys.hasNext()) {
					String key = keys.next();
					// A JSONException on any single value discards the whole action, not just that
					// key.
					map.put(key, params.getString(key));
				}
				serverAction.setActionParams(map);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// Reset because the object was already created; a half-filled action is never
			// returned.
			serverAction = null;
		}
		return serverAction;
	}
	
}
