/*
 * Static conversions between strings and numbers, timestamps and durations, plus a digits-only
 * check; each method works on its arguments alone and keeps no state.
 */
package com.melmevia.utils;

import android.text.TextUtils;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringTools {

	public static ArrayList<String> array2List(String[] str_array){
		ArrayList<String> list_str = new ArrayList<String>();
		// A null array throws; element order is kept.
		Collections.addAll(list_str, str_array);
		return list_str;
	}

	public static boolean isNumber(String str){
		boolean isNum = false;
		if(str != null && str.equals("") == false) {
			// With matches() the pattern must cover the whole string, so "123" passes while "-1"
			// or "1.5" fail; the empty string is excluded above because * would match it.
			Pattern p = Pattern.compile("[0-9]*");
			Matcher m = p.matcher(str);
			if (m.matches()) {
				isNum = true;
			}
		}
		return isNum;
	}
	
	public static boolean isURL(String strURL){
		return true;
	}
	
	public static String int2String(int iParam){
		return String.valueOf(iParam);
	}

	public static int string2Int(String sParam){
		if(TextUtils.isEmpty(sParam) == false){
			// Non-numeric or out-of-range text such as "12a" throws NumberFormatException; only
			// null or empty yields 0.
			return Integer.valueOf(sParam);
		}else{
			return 0;
		}
	}
	
	public static String float2String(float f){
		return Float.toString(f);
	}

	public static float string2Float(String s){
		return Float.valueOf(s);
	}
	
	public static String timestamp2String(Timestamp tm , String sFormat){
		// A new formatter per call uses the default locale and time zone.
		DateFormat fmt = new SimpleDateFormat(sFormat);
		
		return fmt.format(tm);
	}
	
	public static String timestamp2String(long tm , String sFormat){
		DateFormat fmt = new SimpleDateFormat(sFormat);
		Date d = new Date(tm);
		return fmt.format(d);
	}
	
	public static String timespan2String(long timespan , String sFormat){
		// split all units
		long tmModuMS = timespan % 1000;
		long tmSeconds = timespan / 1000;
		long tmMins = tmSeconds / 60;
		long tmHours = tmMins / 60;
		
		// Example: 3723456 ms gives 456 ms -> "45", 3723 s -> "03", 62 min -> "02", 1 h -> "01",
		// so "hh:mm:ss.ii" becomes "01:02:03.45"; hours wrap at 24.
		String milis = String.format("%02d", tmModuMS/10);
		String second = String.format("%02d", tmSeconds % 60);
		String minute = String.format("%02d", tmMins % 60);
		String hour  = String.format("%02d", tmHours % 24);
		
		String sTime = sFormat;
		sTime = sTime.replace("hh", hour);
		sTime = sTime.replace("mm", minute);
		sTime = sTime.replace("ss", second);
		sTime = sTime.replace("ii", milis);
		
		return sTime;
	}
}
