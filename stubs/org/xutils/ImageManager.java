// Replacement for xUtils 3's image manager (x.image()), written from this app's calls: bind
// downloads the image on a background thread and sets it on the view on the main thread.
package org.xutils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import org.xutils.common.Callback;
import org.xutils.http.HttpTask;
import org.xutils.image.ImageOptions;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageManager {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final ExecutorService POOL = Executors.newFixedThreadPool(3);

    public void bind(ImageView view, String url) {
        bind(view, url, null, null);
    }

    public void bind(ImageView view, String url, ImageOptions options) {
        bind(view, url, options, null);
    }

    public void bind(final ImageView view, final String url, final ImageOptions options,
                     final Callback.CommonCallback<Drawable> callback) {
        POOL.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                Throwable error = null;
                try {
                    HttpURLConnection conn = HttpTask.open(url);
                    InputStream in = HttpTask.connect(conn);
                    try {
                        bitmap = BitmapFactory.decodeStream(in);
                    } finally {
                        in.close();
                        conn.disconnect();
                    }
                    if (bitmap == null) {
                        error = new IOException("not an image: " + url);
                    }
                } catch (Throwable ex) {
                    error = ex;
                }
                final Bitmap result = bitmap;
                final Throwable failure = error;
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result != null) {
                            if (options != null && options.getImageScaleType() != null) {
                                view.setScaleType(options.getImageScaleType());
                            }
                            view.setImageBitmap(result);
                        }
                        if (callback == null) {
                            return;
                        }
                        if (result != null) {
                            callback.onSuccess(new BitmapDrawable(view.getResources(), result));
                        } else {
                            callback.onError(failure, false);
                        }
                        callback.onFinished();
                    }
                });
            }
        });
    }
}
