/*
 * Shows toasts from any thread by posting to the main looper and reusing one static Toast, so a
 * new message replaces the one on screen instead of queuing behind it.
 */
package com.lansafen.derick.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

public class ToastUtils {

    private static Toast toast = null;

    private static volatile ToastUtils instance = null;
    protected static Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void showToast(final Context context, final String message){
        showToastWithDuration(context, message, Toast.LENGTH_SHORT);
    }

    public static void showMessage(final Context context, final String message){
        showToast(context, message);
    }

    public static void showToastWithDuration(final Context context, final String message, final int duration){
        // Null or empty messages are dropped before anything is posted.
        if (TextUtils.isEmpty(message)) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {

                // The toast keeps the context it was first created with; later calls change only
                // its text and duration.
                if(toast == null) {
                    toast = Toast.makeText(context,message,duration);
                    toast.show();

                } else {
                    toast.setText(message);
                    toast.setDuration(duration);
                    toast.show();
                }
            }
        });;
    }
}
