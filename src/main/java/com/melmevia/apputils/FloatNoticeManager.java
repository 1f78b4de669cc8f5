/*
 * Polls the server once a minute for a floating notice and hands each parsed notice to registered
 * observers. initialize creates the single instance and starts its Timer; each tick fetches the
 * notice URL through HttpExUtils, parse turns the response into a FloatNoticeMessage, and
 * onNoticeUpdate stores it and notifies the observers. unInitialize stops polling and clears the
 * instance, after which isAvailable is false and late responses are dropped.
 */
package com.melmevia.apputils;

import android.text.TextUtils;

import com.melmevia.utils.JsonUtil;
import com.melmevia.utils.network.HttpExUtils;

import java.util.Collections;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class FloatNoticeManager {

    /**
     * Poll period in milliseconds: 1000 × 60 = 60,000, one minute.
     */
    private static final int UPDATE_TIME = 1000 * 60;

    private static FloatNoticeManager instance;
    private FloatNoticeMessage currentNoticeMessage;

    private Timer mUpdateTimer = new Timer();
    TimerTask mUpdateTimerTask = new TimerTask() {
        @Override
        public void run() {
            if (FloatNoticeManager.isAvailable()) {
                HttpExUtils.doRequest(HttpExUtils.Method.GET, Index.URL_QUERY_FLOAT_MESSAGE, new HttpExUtils.RequestCallBack() {
                    @Override
                    public void onSuccess(String result) {
                        super.onSuccess(result);
                        // Checked again because unInitialize may have run while the request was in
                        // flight.
                        if (FloatNoticeManager.isAvailable() && !TextUtils.isEmpty(result)) {
                            FloatNoticeMessage floatNoticeMessage = parse(result);
                            if (floatNoticeMessage != null) {
                                onNoticeUpdate(floatNoticeMessage);
                            }
                        }
                    }
                });
            }
        }
    };

    public interface MessageObserver {
        void update(FloatNoticeMessage floatNoticeMessage);
    }

    /**
     * A concurrent key set, so observers can be added or removed while onNoticeUpdate iterates it
     * without a ConcurrentModificationException.
     */
    private final Set<MessageObserver> mCallbacks = Collections.newSetFromMap(new ConcurrentHashMap<MessageObserver, Boolean>());

    private FloatNoticeManager() {
    }

    /**
     * Null until initialize has run, and again after unInitialize.
     */
    public static FloatNoticeManager getInstance() {
        return instance;
    }

    public static boolean isAvailable() {
        return instance != null;
    }

    public static void initialize() {
        if (instance == null) {
            instance = new FloatNoticeManager();
            // Zero delay, so the first fetch starts right away. Scheduled once the instance is set,
            // as the task skips its fetch while none is.
            instance.mUpdateTimer.schedule(instance.mUpdateTimerTask, 0, UPDATE_TIME);
        }
    }

    /**
     * A cancelled Timer cannot be scheduled again, so polling resumes only through initialize,
     * which builds a new instance with its own Timer.
     */
    public void unInitialize() {
        mCallbacks.clear();
        mUpdateTimer.cancel();
        instance = null;
        currentNoticeMessage = null;
    }

    private static FloatNoticeMessage parse(String jsonString) {
        FloatNoticeMessage floatNoticeMessage = null;
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            JSONObject jsonResult = JsonUtil.getJSONObject(jsonObject, "result");
            if (jsonResult != null) {
                // An absent code reads as -1 and, like any non-zero code, yields null, so
                // observers are not called.
                int code = JsonUtil.getInt(jsonResult, "code", -1);
                if (code == 0) {
                    JSONObject jsonMsg = JsonUtil.getJSONObject(jsonResult, "data");
                    floatNoticeMessage = FloatNoticeMessage.parseJson(jsonMsg);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return floatNoticeMessage;
    }

    private void onNoticeUpdate(FloatNoticeMessage floatNoticeMessage) {
        currentNoticeMessage = floatNoticeMessage;
        for (MessageObserver observer : mCallbacks) {
            observer.update(floatNoticeMessage);
        }
    }

    public FloatNoticeMessage getFloatNoticeMessage() {
        return currentNoticeMessage;
    }

    public void registerObserver(MessageObserver observer) {
        mCallbacks.add(observer);
    }

    public void unregisterObserver(MessageObserver observer) {
        mCallbacks.remove(observer);
    }
}
