/*
 * Holds device and app details (ids, country, language, OS version and device name) in fields set
 * through setters that return this, so several values can be set in one chained expression. Only
 * setCountryCode and setLocalLang change their input; the other setters store the value as given,
 * null included.
 */
package com.melmevia.apputils;

public class SystemInfo{
	private String app_uuid;
	private String imei;
	private String imsi;
	private String countryCode;
	private String langCode;
	private String lang;
	private String osVersion;
	private String deviceName;
	
	public SystemInfo(){}
	
	public String getAppUUID(){
		return app_uuid;
	}
	
	public String getIMEI(){
		return imei;
	}
	
	public String getIMSI(){
		return imsi;
	}
	
	public String getCountryCode(){
		return countryCode;
	}
	
	public String getLocalLang(){
		return lang;
	}
	
	public String getLangCode(){
		return langCode;
	}
	
	public String getOsVersion(){
		return osVersion;
	}
	
	public String getDeviceName(){
		return deviceName;
	}
	
	public SystemInfo setAppUUID(String app_uuid){
		this.app_uuid = app_uuid;
		return this;
	}
	
	public SystemInfo setIMEI(String imei){
		this.imei = imei;
		return this;
	}
	
	public SystemInfo setIMSI(String imsi){
		this.imsi = imsi;
		return this;
	}
	
	public SystemInfo setCountryCode(String countryCode){
		// A null country code becomes "TWD"; any other value is stored unchanged.
		if(countryCode == null)
			countryCode = "TWD";
		this.countryCode = countryCode;
		return this;
	}
	
	public SystemInfo setLangCode(String langCode){
		this.langCode = langCode;
		return this;
	}
	
	public SystemInfo setLocalLang(String lang){
		// Only zh_TW, zh_CN, en_US and zh_HK are kept as given; null or any other value, such as
		// fr_FR, becomes en_US.
		if(lang == null)
			this.lang = "en_US";
		else if(lang.equals("zh_TW") || lang.equals("zh_CN") || lang.equals("en_US") || lang.equals("zh_HK")) {
			this.lang = lang;
		}else
			this.lang = "en_US";
		return this;
	}
	
	public SystemInfo setOsVersion(String version){
		this.osVersion = version;
		return this;
	}
	
	public SystemInfo setDeviceName(String name){
		this.deviceName = name;
		return this;
	}
}
