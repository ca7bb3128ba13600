/*
 * Static helpers for string checks and JSON. The URL check rejects null or empty input before it
 * applies Android's WEB_URL pattern, and a new Gson instance parses each JSON call.
 */
package com.ralmeria.common;

import android.util.Patterns;

import com.google.gson.Gson;

public class CommFuncs {

	/**
	 * 字符串是否为空（null或长度为0）
	 */
	public static boolean isStringEmpty(String str) {
		return str == null || str.length() == 0;
	}

	/**
	 * 字符串是否为网址
	 */
	public static boolean isUrl(String str) {
		return !isStringEmpty(str) && Patterns.WEB_URL.matcher(str).matches();
	}

	/**
	 * 将json字符串解析为objectClass对应的Java实体类
	 */
	public static Object parseFromJson(String json, Class<?> objectClass) {
		return new Gson().fromJson(json, objectClass);
	}
}
