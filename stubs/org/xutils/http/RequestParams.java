// Replacement for xUtils 3's RequestParams, written from this app's calls: a URL, query-string
// and body parameters kept in the order added (repeated keys such as "product_id[]" stay), and
// the download settings.
package org.xutils.http;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public class RequestParams {

    private final String uri;
    final List<String[]> queryParams = new ArrayList<String[]>();
    /** Each entry is {name, value} with value a String or a java.io.File. */
    final List<Object[]> bodyParams = new ArrayList<Object[]>();
    boolean multipart;
    String saveFilePath;
    boolean autoRename;
    boolean cancelFast;
    Executor executor;

    public RequestParams(String uri) {
        this.uri = uri;
    }

    public String getUri() {
        return uri;
    }

    public void addQueryStringParameter(String name, String value) {
        queryParams.add(new String[]{name, value});
    }

    public void addBodyParameter(String name, String value) {
        bodyParams.add(new Object[]{name, value});
    }

    public void addBodyParameter(String name, java.io.File value) {
        bodyParams.add(new Object[]{name, value});
    }

    public void setMultipart(boolean multipart) {
        this.multipart = multipart;
    }

    /** A folder (ending in "/") or a file path; a folder takes the server's file name. */
    public void setSaveFilePath(String saveFilePath) {
        this.saveFilePath = saveFilePath;
    }

    public void setAutoRename(boolean autoRename) {
        this.autoRename = autoRename;
    }

    public void setCancelFast(boolean cancelFast) {
        this.cancelFast = cancelFast;
    }

    public void setExecutor(Executor executor) {
        this.executor = executor;
    }
}
