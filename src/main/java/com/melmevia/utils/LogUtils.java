/*
 * Level-specific wrappers around android.util.Log that tag each message with the fully qualified
 * class name, writing only when AppUtils.isDebugMode returns true; that method returns the
 * constant false.
 */
package com.melmevia.utils;

import android.util.Log;

public class LogUtils {
	
	
	/**
	 * Black Log
	 */
	public static void v_Black(Class<?> cls, String msg){
		if(AppUtils.isDebugMode()){
			Log.v(cls.getName(), msg);
		}
	}
	
	
	
	/**
	 * Blue Log 
	 */
	public static void d_Blue(Class cls, String msg){
		if(AppUtils.isDebugMode()){
			Log.d(cls.getName(), msg);
		}
	}
	
	
	
	/**
	 * Green Log
	 */
	public static void i_Green(Class cls, String msg){
		if(AppUtils.isDebugMode()){
			Log.i(cls.getName(), msg);
		}
	}
	
	/**
	 * Orange Log
	 */
	public static void w_Orange(Class cls, String msg){
			if(AppUtils.isDebugMode()){
			Log.w(cls.getName(), msg);
		}
	}
	
	/**
	 * Red Log
	 */
	public static void e_Red(Class cls, String msg){
		if(AppUtils.isDebugMode()){
			Log.e(cls.getName(), msg);
		}
	}

	
}
