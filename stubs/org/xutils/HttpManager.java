// Replacement for xUtils 3's HTTP manager (x.http()), written from this app's calls: each request
// runs through HttpURLConnection on a background thread and its callbacks run on the main thread.
// GET sends every parameter in the query string; POST sends the body parameters as a form, or as
// multipart/form-data when a File is among them (or setMultipart(true)). One cookie store is kept
// for the whole process, so the server's session cookie goes with later calls. A request with a
// save file path is a download and hands a File to onSuccess; any other hands over the body text.
package org.xutils;


import org.xutils.common.Callback;
import org.xutils.http.HttpTask;
import org.xutils.http.RequestParams;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HttpManager {

    private static final ExecutorService POOL = Executors.newCachedThreadPool();

    public <T> Callback.Cancelable get(RequestParams params, Callback.CommonCallback<T> callback) {
        return request("GET", params, callback);
    }

    public <T> Callback.Cancelable post(RequestParams params, Callback.CommonCallback<T> callback) {
        return request("POST", params, callback);
    }

    private <T> Callback.Cancelable request(String method, RequestParams params, Callback.CommonCallback<T> callback) {
        HttpTask<T> task = new HttpTask<T>(method, params, callback);
        if (callback instanceof Callback.ProgressCallback) {
            ((Callback.ProgressCallback<T>) callback).onWaiting();
        }
        task.start(POOL);
        return task;
    }
}
