// Replacement for xUtils 3's entry class org.xutils.x, written from this app's calls.
package org.xutils;

import android.app.Application;

public final class x {

    private static Application app;
    private static final HttpManager HTTP = new HttpManager();
    private static final ImageManager IMAGE = new ImageManager();
    private static final ViewInjector VIEW = new ViewInjector();

    private x() {
    }

    public static Application app() {
        return app;
    }

    public static HttpManager http() {
        return HTTP;
    }

    public static ImageManager image() {
        return IMAGE;
    }

    public static ViewInjector view() {
        return VIEW;
    }

    public static DbManager getDb(DbManager.DaoConfig daoConfig) {
        return org.xutils.db.DbManagerImpl.getInstance(daoConfig);
    }

    public static class Ext {
        private Ext() {
        }

        public static void init(Application application) {
            app = application;
        }
    }
}
