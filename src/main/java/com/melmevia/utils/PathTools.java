/*
 * Static file-system helpers built on java.io.File and the app context: cache directory lookup,
 * existence and directory checks, creating a file or directory when absent, and taking the last
 * path segment of a string.
 */
package com.melmevia.utils;

import java.io.File;
import java.io.IOException;

public class PathTools {
	
	protected static String getAppCacheDir(){
		return AppUtils.getContext().getCacheDir().getAbsolutePath();
	}

	static String getAppDBPath(){
		return "";
	}

	protected static String getAppDir(){
		return "";
	}

	protected static String getLineSeparator(){
		return System.getProperty("line.separator");
	}

	protected static boolean pathFileExist(String strFile){
		File f = new File(strFile);
		return f.exists();
	}
	
	/**
	 * Returns true if the file exists or createNewFile completes without throwing; an IOException,
	 * such as one from a missing parent directory, is printed and yields false.
	 */
	protected static boolean makeSureFileExist(String strFile){
		File f = new File(strFile);
		if(f.exists()){
			return true;
		}else{
			try {
				f.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}
	}
	
	protected static void makeSurDirExist(String strDir){
		File f = new File(strDir);
		if(f.exists() == false){
			// mkdirs also creates missing parent directories; its result is not reported to the
			// caller.
			f.mkdirs();
		}
	}
	
	protected static boolean pathIsDirectory(String strPath){
		File f = new File(strPath);
		if(f.exists()){
			return f.isDirectory();
		}else{
			return false;
		}
	}
	
	/**
	 * For "a/b/c.txt" lastIndexOf gives 3, so the result is "c.txt"; with no slash, -1 + 1 = 0
	 * returns the whole string, and a trailing slash yields an empty string.
	 */
	public static String getFilename(String param){
		return param.substring(param.lastIndexOf("/")+1, param.length());
	}

}
