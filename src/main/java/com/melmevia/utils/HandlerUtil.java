/*
 * Lets a Handler deliver messages to a callback it holds only weakly, so queued messages do not
 * keep that callback reachable.
 */
package com.melmevia.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

public class HandlerUtil {

	public interface Callback {
		public void handleMessage(Message msg);
	}

	public static class WeakReferenceHandler extends Handler 
	{
		/**
		 * Once the callback is collected, handleMessage drops messages silently; callers must keep
		 * their own strong reference for delivery to continue.
		 */
		WeakReference<HandlerUtil.Callback> callbackWeakReference;

		/**
		 * Binds to the looper of the constructing thread.
		 */
		public WeakReferenceHandler(HandlerUtil.Callback callback) {
			super();
			callbackWeakReference = new WeakReference<HandlerUtil.Callback>(callback);
		}

		public WeakReferenceHandler(HandlerUtil.Callback callback, Looper mainLooper) {
			super(mainLooper);
			callbackWeakReference = new WeakReference<HandlerUtil.Callback>(callback);
		}

		@Override
		public void handleMessage(Message msg) {
			HandlerUtil.Callback callback = callbackWeakReference.get();
			if (callback != null) {
				callback.handleMessage(msg);
			}
		}
	}
}
