/*
 * Wraps android.util.Log with a process-wide level filter and appends a tag, a millisecond
 * timestamp and the thread ID to each message. Nothing is printed unless Configs.DEBUG is true;
 * when it is, a message prints if the current level's value is at least its own level's value.
 */
package com.ralmeria.common;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

public class YDLog {

	/**
	 * The values rise with verbosity, so a level also enables every level below it. For example,
	 * with WARN (2) set, e and w print while i (3) and d (4) are dropped. OFF prints nothing, and
	 * the default ON prints all four.
	 */
	public enum LogLevel {
		LOG_LEVEL_OFF(0x00),
		LOG_LEVEL_ERROR(0x01),
		LOG_LEVEL_WARN(0x02),
		LOG_LEVEL_INFO(0x03),
		LOG_LEVEL_DEBUG(0x04),
		LOG_LEVEL_ON(0x05);
		

		private int logLevel;

		private LogLevel(int value) {
			logLevel = value;
		}

		public int getValue() {
			return logLevel;
		}
	}

	/**
	 * Static, so setLogLevel changes the filtering for every caller in the process.
	 */
	private static LogLevel mCurrentLogLevel = LogLevel.LOG_LEVEL_ON;

	private static final String YUEDONG_LOG_TAG = " com.ralmeria.storyengine.common.log ";

	// 设置日志打印等级
	public static void setLogLevel(LogLevel logLevel) {
		mCurrentLogLevel = logLevel;
	}

	// 读取日志打印等级
	public static LogLevel getLogLevel() {
		return mCurrentLogLevel;
	}

	private static SimpleDateFormat format = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss.SSS");

	/**
	 * 日志输出
	 *@param tag
	 *@param msg
	 */
	public static void w(String tag, String msg) {

		if (Configs.DEBUG && (mCurrentLogLevel.getValue() >= LogLevel.LOG_LEVEL_WARN.getValue())) {
			Log.w(tag, formatMessage(msg));
		}
	}

	/**
	 * 日志输出
	 *@param tag
	 *@param msg
	 */
	public static void d(String tag, String msg) {

		if (Configs.DEBUG && (mCurrentLogLevel.getValue() >= LogLevel.LOG_LEVEL_DEBUG.getValue())) {
			Log.d(tag, formatMessage(msg));
		}
	}

	/**
	 * 日志输出
	 *@param tag
	 *@param msg
	 */
	public static void e(String tag, String msg) {

		if (Configs.DEBUG && (mCurrentLogLevel.getValue() >= LogLevel.LOG_LEVEL_ERROR.getValue())) {
			Log.e(tag, formatMessage(msg));
		}
	}

	/**
	 * 日志输出
	 *@param tag
	 *@param msg
	 */
	public static void i(String tag, String msg) {

		if (Configs.DEBUG && (mCurrentLogLevel.getValue() >= LogLevel.LOG_LEVEL_INFO.getValue())) {
			Log.i(tag, formatMessage(msg));
		}
	}

	/**
	 * 重新格式化日志消息
	 *@param msg
	 */
	private static String formatMessage(String msg) {
		String extraMsg = " [ ";
		extraMsg += YUEDONG_LOG_TAG;
		extraMsg += getMillisTime();

		extraMsg += " thread_id = ";
		extraMsg += Thread.currentThread().getId();
		extraMsg += " ] ";

		// Result: the message, three spaces, then the bracketed tag, timestamp and thread ID.
		return msg + "   " + extraMsg;
	}

	/**
	 * 获取毫秒级时间戳
	 */
	public static synchronized String getMillisTime() {
		// SimpleDateFormat is not thread-safe, so the shared formatter is used only under the
		// class lock.
		return format.format(new Date());
	}
}
