// Replacement for xUtils 3's LogUtil, written from this app's calls.
package org.xutils.common.util;

import android.util.Log;

public class LogUtil {

    private static final String TAG = "xUtils";

    public static void i(String msg) {
        Log.i(TAG, msg);
    }
}
