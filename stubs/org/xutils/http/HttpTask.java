// Replacement for xUtils 3's request task, written from this app's calls (see org.xutils.HttpManager).
package org.xutils.http;

import android.os.Handler;
import android.os.Looper;

import org.xutils.common.Callback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

public class HttpTask<T> implements Callback.Cancelable, Runnable {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /** The one cookie store of the process. */
    private static final CookieManager COOKIES = new CookieManager(null, CookiePolicy.ACCEPT_ALL);

    private final String method;
    private final RequestParams params;
    private final Callback.CommonCallback<T> callback;
    private volatile boolean cancelled;

    public HttpTask(String method, RequestParams params, Callback.CommonCallback<T> callback) {
        this.method = method;
        this.params = params;
        this.callback = callback;
    }

    public void start(ExecutorService defaultPool) {
        Executor executor = params.executor != null ? params.executor : defaultPool;
        executor.execute(this);
    }

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void run() {
        if (callback instanceof Callback.ProgressCallback) {
            MAIN.post(new Runnable() {
                @Override
                public void run() {
                    ((Callback.ProgressCallback<T>) callback).onStarted();
                }
            });
        }
        try {
            final Object result = execute();
            MAIN.post(new Runnable() {
                @Override
                @SuppressWarnings("unchecked")
                public void run() {
                    if (cancelled) {
                        callback.onCancelled(new Callback.CancelledException("cancelled"));
                    } else {
                        try {
                            callback.onSuccess((T) result);
                        } catch (Throwable ex) {
                            callback.onError(ex, true);
                        }
                    }
                    callback.onFinished();
                }
            });
        } catch (final Throwable ex) {
            MAIN.post(new Runnable() {
                @Override
                public void run() {
                    if (cancelled) {
                        callback.onCancelled(new Callback.CancelledException("cancelled"));
                    } else {
                        callback.onError(ex, false);
                    }
                    callback.onFinished();
                }
            });
        }
    }

    /** Opens a connection with the stored cookies; used by the image loader too. */
    public static HttpURLConnection open(String url) throws IOException {
        url = encode(url);
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(15000);
        try {
            Map<String, List<String>> cookies = COOKIES.get(new URI(url), conn.getRequestProperties());
            for (Map.Entry<String, List<String>> entry : cookies.entrySet()) {
                for (String value : entry.getValue()) {
                    conn.addRequestProperty(entry.getKey(), value);
                }
            }
        } catch (java.net.URISyntaxException e) {
            throw new IOException(e);
        }
        return conn;
    }

    /** Connects, keeps the response's cookies and fails on a status of 300 or more. */
    public static InputStream connect(HttpURLConnection conn) throws IOException {
        int code = conn.getResponseCode();
        try {
            COOKIES.put(conn.getURL().toURI(), conn.getHeaderFields());
        } catch (java.net.URISyntaxException e) {
            throw new IOException(e);
        }
        if (code >= 300) {
            throw new IOException("HTTP " + code + " " + conn.getURL());
        }
        return conn.getInputStream();
    }

    private Object execute() throws IOException {
        StringBuilder query = new StringBuilder();
        for (String[] p : params.queryParams) {
            appendEncoded(query, p[0], p[1]);
        }
        boolean hasFile = false;
        for (Object[] p : params.bodyParams) {
            hasFile |= p[1] instanceof File;
        }
        boolean get = "GET".equals(method);
        if (get) {
            for (Object[] p : params.bodyParams) {
                appendEncoded(query, (String) p[0], p[1] == null ? null : String.valueOf(p[1]));
            }
        }
        String url = params.getUri();
        if (query.length() > 0) {
            url += (url.indexOf('?') < 0 ? "?" : "&") + query;
        }
        HttpURLConnection conn = open(url);
        conn.setRequestMethod(method);
        if (!get) {
            conn.setDoOutput(true);
            if (hasFile || params.multipart) {
                String boundary = "----xu" + System.nanoTime();
                conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                OutputStream out = conn.getOutputStream();
                writeMultipart(out, boundary);
                out.close();
            } else {
                StringBuilder form = new StringBuilder();
                for (Object[] p : params.bodyParams) {
                    appendEncoded(form, (String) p[0], p[1] == null ? null : String.valueOf(p[1]));
                }
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                OutputStream out = conn.getOutputStream();
                out.write(form.toString().getBytes("UTF-8"));
                out.close();
            }
        }
        InputStream in = connect(conn);
        try {
            if (params.saveFilePath != null) {
                return download(conn, in);
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            copy(in, bytes, -1);
            return bytes.toString("UTF-8");
        } finally {
            in.close();
            conn.disconnect();
        }
    }

    private File download(HttpURLConnection conn, InputStream in) throws IOException {
        File target = new File(params.saveFilePath);
        if (params.saveFilePath.endsWith("/") || target.isDirectory()) {
            String name = null;
            String disposition = conn.getHeaderField("Content-Disposition");
            if (disposition != null && disposition.contains("filename=")) {
                name = disposition.substring(disposition.indexOf("filename=") + 9).replace("\"", "").trim();
            }
            if (name == null || name.length() == 0) {
                String path = conn.getURL().getPath();
                name = path.substring(path.lastIndexOf('/') + 1);
            }
            target = new File(target, name.length() == 0 ? "download" : name);
        }
        File parent = target.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        OutputStream out = new FileOutputStream(target);
        try {
            copy(in, out, conn.getContentLength());
        } finally {
            out.close();
        }
        return target;
    }

    private void copy(InputStream in, OutputStream out, final long total) throws IOException {
        byte[] buffer = new byte[8192];
        long current = 0;
        int n;
        while ((n = in.read(buffer)) > 0) {
            if (cancelled && params.cancelFast) {
                throw new IOException("cancelled");
            }
            out.write(buffer, 0, n);
            current += n;
            if (total >= 0 && callback instanceof Callback.ProgressCallback) {
                final long done = current;
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        ((Callback.ProgressCallback<T>) callback).onLoading(total, done, true);
                    }
                });
            }
        }
    }

    private void writeMultipart(OutputStream out, String boundary) throws IOException {
        for (Object[] p : params.bodyParams) {
            StringBuilder head = new StringBuilder("--").append(boundary).append("\r\n")
                    .append("Content-Disposition: form-data; name=\"").append(p[0]).append('"');
            if (p[1] instanceof File) {
                File file = (File) p[1];
                head.append("; filename=\"").append(file.getName()).append("\"\r\n")
                        .append("Content-Type: application/octet-stream\r\n\r\n");
                out.write(head.toString().getBytes("UTF-8"));
                InputStream in = new FileInputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
            } else {
                head.append("\r\n\r\n").append(p[1] == null ? "" : p[1]);
                out.write(head.toString().getBytes("UTF-8"));
            }
            out.write("\r\n".getBytes("UTF-8"));
        }
        out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
    }

    private static void appendEncoded(StringBuilder sb, String name, String value) throws IOException {
        if (sb.length() > 0) {
            sb.append('&');
        }
        sb.append(URLEncoder.encode(name, "UTF-8")).append('=')
                .append(URLEncoder.encode(value == null ? "" : value, "UTF-8"));
    }

    /** Percent-encodes spaces, controls and non-ASCII characters as UTF-8, as the platform's connection does. */
    static String encode(String url) {
        StringBuilder sb = new StringBuilder();
        for (byte b : url.getBytes(java.nio.charset.StandardCharsets.UTF_8)) {
            int c = b & 0xff;
            if (c <= 0x20 || c >= 0x7f) {
                sb.append(String.format("%%%02X", c));
            } else {
                sb.append((char) c);
            }
        }
        return sb.toString();
    }
}
