// Replacement of the app's company server (one request), written from the client's calls (scope/server-api.md):
// parameters from the query string and the form or multipart body merged (PHP $_REQUEST style), `k[]` repeats kept
// in order, uploaded files, and the session that /index/login opened.
package server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Req {
    public String path;
    public String method = "GET";
    public final Map<String, List<String>> params = new LinkedHashMap<>();
    public Map<String, byte[]> files = new LinkedHashMap<>();
    /** session id from the cookie (null if none) */
    public String session;
    /** the session opened by this request (set by /index/login) */
    public String newSession;
    CompanyServer server;

    public String get(String key) {
        List<String> v = params.get(key);
        return v == null || v.isEmpty() ? null : v.get(0);
    }

    public String get(String key, String def) {
        String v = get(key);
        return v == null ? def : v;
    }

    public int getInt(String key, int def) {
        String v = get(key);
        try {
            return v == null ? def : (int) Double.parseDouble(v.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public double getDouble(String key, double def) {
        String v = get(key);
        try {
            return v == null ? def : Double.parseDouble(v.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public List<String> list(String key) {
        List<String> out = new ArrayList<>();
        for (Map.Entry<String, List<String>> e : params.entrySet()) {
            if (e.getKey().equals(key) || e.getKey().equals(key + "[]")) {
                out.addAll(e.getValue());
            }
        }
        return out;
    }

    public Integer sessionUserId() {
        return session == null ? null : server.sessions.get(session);
    }

    public int userId() {
        int id = getInt("user_id", -1);
        if (id >= 0 && get("user_id").trim().matches("\\d+")) {
            return id;
        }
        Integer s = sessionUserId();
        return s == null ? 0 : s;
    }

    public boolean md5() {
        return "md5".equals(get("client"));
    }

    void add(String key, String value) {
        List<String> v = params.get(key);
        if (v == null) {
            v = new ArrayList<>();
            params.put(key, v);
        }
        v.add(value);
    }

    void parseUrlencoded(String s) {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            add(decode(k), decode(v));
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            // a lone '%' in unencoded text: keep the text as sent
            return s.replace('+', ' ');
        }
    }

    void parseBody(String contentType, InputStream in) throws IOException {
        byte[] body = readAll(in);
        if (body.length == 0) {
            return;
        }
        String ct = contentType == null ? "" : contentType.toLowerCase();
        if (ct.startsWith("multipart/")) {
            int b = contentType.toLowerCase().indexOf("boundary=");
            if (b >= 0) {
                String boundary = contentType.substring(b + 9).split(";")[0].trim().replace("\"", "");
                parseMultipart(body, boundary);
            }
        } else if (ct.isEmpty() || ct.startsWith("application/x-www-form-urlencoded")) {
            parseUrlencoded(new String(body, StandardCharsets.UTF_8).trim());
        }
    }

    private void parseMultipart(byte[] body, String boundary) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            start += 2; // CRLF after the delimiter
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headEnd < 0) {
                break;
            }
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            int next = indexOf(body, delim, headEnd + 4);
            if (next < 0) {
                break;
            }
            int end = next - 2; // CRLF before the next delimiter
            byte[] content = new byte[Math.max(0, end - headEnd - 4)];
            System.arraycopy(body, headEnd + 4, content, 0, content.length);
            String name = attr(head, "name");
            String filename = attr(head, "filename");
            if (filename != null) {
                files.put(filename.isEmpty() ? name : filename, content);
                if (name != null && !name.equals(filename)) {
                    add(name, filename);
                }
            } else if (name != null) {
                add(name, new String(content, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static String attr(String head, String key) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?i)[; ]" + key + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] pat, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pat.length; i++) {
            for (int j = 0; j < pat.length; j++) {
                if (data[i + j] != pat[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
