/*
 * Holds shared constants: remote config and resource URLs, storage paths under external storage,
 * and the preference file name and keys that screens use to store search and collection data,
 * screen size and resource status.
 */
package com.ixberix.dictionary.constant;

/**
 * @description:常量
 * 
 */
public class Constant {
	/** 更新检测Url */
	public static final String UPDATE_URL="http://api.dict-provider.example/AppConfig/dictionary_version.xml";
	
	/** 获得网校config xml文件路径 */
	public static final String DOWN_GDWX="http://api.dict-provider.example/AppConfig/Version.xml";
	
	/** 获得cfa的config xml文件路径 */
	public static final String DOWN_CFA="http://api.dict-provider.example/AppConfig/tiku_version.xml";
	
	/**
	 * 辞典资源路径
	 */
	public static final String RESOURCE_URL = "http://api.dict-provider.example/AppConfig/dictionary_resource.xml";
	public static final String DOWNLOAD_PATH = "/Android/data/com.ixberix.dictionary/";
	public static final String DB_PATH = "/Android/data/com.ixberix.dictionary/dictionaryresource/dict.db";
	
	/**
	 * Name of the private SharedPreferences file; the key constants below are looked up in it.
	 */
	public static final String MY_SP="dictionary";
	public static final String GUIDE_EXIST="guide_exist";
	public static final String HOTLINE="hotline";
	/**
	 * Fallback value used when no hotline value has been stored under the hotline key.
	 */
	public final static String DEFAULT_HOTLINE="4000000000";
	public static final String DATA_SEARCH="data_search";
	public static final String DATA_COLLECTION="data_collection";
	public static final String WIDTH="width";
	public static final String HEIGHT="height";
	
	public static final boolean FLAG=true;
	public static final String RESOURCE_EXIST="resource_exist";
	public static final String RESOURCE_CODE="resource_code";
}
