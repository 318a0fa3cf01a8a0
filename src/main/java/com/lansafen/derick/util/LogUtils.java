/*
 * Sends info and error logs under one tag if the static LEVEL is high enough. At Log.WARN (5),
 * both methods log.
 */
package com.lansafen.derick.util;

import android.util.Log;

/**
 * 日志的工具类
 * 
 * 
 */
public class LogUtils {

	private static String TAG = "LogUtils";
	private static int LEVEL = Log.WARN;

	public static void info(String req) {
		if (LEVEL >= 3) {
			Log.i(TAG, req);
		}
	}

	public static void error(Throwable t) {
		if (LEVEL >= 1) {
			Log.e(TAG, "", t);
		}
	}

}
