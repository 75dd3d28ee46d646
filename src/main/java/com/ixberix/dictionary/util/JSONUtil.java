/*
 * Turns a list of maps into the text of a JSON array, with one object per map in list order and
 * each key becoming a property; an empty list gives [].
 */
package com.ixberix.dictionary.util;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * JSON工具
 */
public class JSONUtil {

	/** 列表转为JSON数组字符串，每个map为一个JSON对象 */
	public static String list2json(ArrayList<HashMap<String, Object>> list) {
		JSONArray jsonArray = new JSONArray();
		for (HashMap<String, Object> map : list) {
			jsonArray.put(new JSONObject(map));
		}
		return jsonArray.toString();
	}
}
