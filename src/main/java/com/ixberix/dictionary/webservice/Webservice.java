package com.ixberix.dictionary.webservice;

import android.util.Log;

import com.ixberix.dictionary.util.WebUtil;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * webservice
 */
public class Webservice {
	/**
	 * 接口地址
	 */
	private static final String BASEURL = "http://api.dictionary.example/fc/";
	private static final String METHOD_GETPHONE = "getPhone";
	private static final String METHOD_FEEDBACK = "feedback";

	/**
	 * Posts an empty parameter map to the getPhone endpoint and returns the raw response.
	 */
	public static String GetPhone() {
		Map<String, String> params = new LinkedHashMap<String, String>();
		String result = WebUtil.doPost(BASEURL + METHOD_GETPHONE, params);
		Log.d("Webservice", "GetPhone:" + result);
		return result;
	}

	/**
	 * Posts the feedback text to the feedback endpoint and returns the raw response, or null when
	 * sending fails.
	 */
	public static String Feedback(String content) {
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("content", content);
		String result = WebUtil.doPost(BASEURL + METHOD_FEEDBACK, params);
		Log.d("Webservice", "Feedback:" + result);
		return result;
	}
}
