package com.lansafen.derick.global;

import android.app.Application;
import android.content.Context;

import org.xutils.x;

/**
 * The application named in the manifest. Android creates it before any activity, so the context
 * is set before BasePager and DbHelper load their statics.
 */
public class MyApplication extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        x.Ext.init(this);
    }

    /**
     * 获得应用的Context
     */
    public static Context getAppContext() {
        return context;
    }
}
