// Replacement of the app's company server (its data store), written from the client's calls (scope/server-api.md):
// every table held in memory as rows of key/value pairs, with the company's settings and the uploaded files.
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Db {
    public static final String[] TABLES = {"users", "groups", "customers", "visits", "orders", "order_products",
            "order_payments", "order_lotteries", "suppliers", "purchases", "purchase_products", "purchase_payments",
            "products", "salestype", "paymentmethod", "tasks", "expenses", "attendance", "documents", "feedback"};

    private final Map<String, List<Map<String, Object>>> tables = new LinkedHashMap<>();
    private final Map<String, Integer> nextIds = new LinkedHashMap<>();
    public Map<String, Object> company = new LinkedHashMap<>();
    /** uploaded files: "{type}/{file}" -> bytes (served as /data/{company}/{type}/{file}) */
    public Map<String, byte[]> files = new LinkedHashMap<>();
    public long version;

    public Db() {
        clear();
    }

    public synchronized List<Map<String, Object>> table(String name) {
        List<Map<String, Object>> t = tables.get(name);
        if (t == null) {
            t = new ArrayList<>();
            tables.put(name, t);
        }
        return t;
    }

    public synchronized Map<String, Object> insert(String table, Map<String, Object> row) {
        Integer next = nextIds.get(table);
        int id = next == null ? 1 : next;
        if (row.get("id") == null) {
            row.put("id", id);
        } else {
            id = Math.max(id, i(row.get("id")));
        }
        nextIds.put(table, Math.max(id, i(row.get("id"))) + 1);
        table(table).add(row);
        version++;
        return row;
    }

    public synchronized Map<String, Object> byId(String table, int id) {
        for (Map<String, Object> row : table(table)) {
            if (i(row.get("id")) == id) {
                return row;
            }
        }
        return null;
    }

    public synchronized List<Map<String, Object>> where(String table, String col, Object value) {
        List<Map<String, Object>> out = new ArrayList<>();
        String v = String.valueOf(value);
        for (Map<String, Object> row : table(table)) {
            if (v.equals(s(row.get(col)))) {
                out.add(row);
            }
        }
        return out;
    }

    public synchronized boolean delete(String table, int id) {
        Map<String, Object> row = byId(table, id);
        if (row == null) {
            return false;
        }
        table(table).remove(row);
        version++;
        return true;
    }

    public synchronized String toJson() {
        JsonObject o = new JsonObject();
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        o.add("company", gson.toJsonTree(company));
        o.add("tables", gson.toJsonTree(tables));
        o.add("nextIds", gson.toJsonTree(nextIds));
        JsonObject f = new JsonObject();
        for (Map.Entry<String, byte[]> e : files.entrySet()) {
            f.addProperty(e.getKey(), Base64.getEncoder().encodeToString(e.getValue()));
        }
        o.add("files", f);
        return gson.toJson(o);
    }

    /** Restores what toJson wrote; throws if the text is not such a backup. */
    @SuppressWarnings("unchecked")
    public synchronized void fromJson(String json) {
        JsonObject o = JsonParser.parseString(json).getAsJsonObject();
        JsonObject t = o.getAsJsonObject("tables");
        JsonObject c = o.getAsJsonObject("company");
        if (t == null || c == null) {
            throw new IllegalArgumentException("not a backup");
        }
        tables.clear();
        nextIds.clear();
        company = (Map<String, Object>) plain(c);
        for (Map.Entry<String, JsonElement> e : t.entrySet()) {
            List<Map<String, Object>> rows = new ArrayList<>();
            for (JsonElement r : e.getValue().getAsJsonArray()) {
                rows.add((Map<String, Object>) plain(r));
            }
            tables.put(e.getKey(), rows);
        }
        JsonObject n = o.getAsJsonObject("nextIds");
        if (n != null) {
            for (Map.Entry<String, JsonElement> e : n.entrySet()) {
                nextIds.put(e.getKey(), e.getValue().getAsInt());
            }
        }
        files = new LinkedHashMap<>();
        JsonObject f = o.getAsJsonObject("files");
        if (f != null) {
            for (Map.Entry<String, JsonElement> e : f.entrySet()) {
                files.put(e.getKey(), Base64.getDecoder().decode(e.getValue().getAsString()));
            }
        }
        version++;
    }

    /** Empties every table and the company settings (the caller seeds again). */
    public synchronized void reset() {
        clear();
        version++;
    }

    private void clear() {
        tables.clear();
        nextIds.clear();
        company = new LinkedHashMap<>();
        files = new LinkedHashMap<>();
        for (String name : TABLES) {
            tables.put(name, new ArrayList<>());
        }
    }

    /** JSON tree to plain maps, lists, strings, Integer/Long (whole numbers) and Double. */
    private static Object plain(JsonElement e) {
        if (e == null || e.isJsonNull()) {
            return null;
        }
        if (e.isJsonObject()) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> x : e.getAsJsonObject().entrySet()) {
                m.put(x.getKey(), plain(x.getValue()));
            }
            return m;
        }
        if (e.isJsonArray()) {
            List<Object> l = new ArrayList<>();
            for (JsonElement x : (JsonArray) e) {
                l.add(plain(x));
            }
            return l;
        }
        JsonPrimitive p = e.getAsJsonPrimitive();
        if (p.isBoolean()) {
            return p.getAsBoolean();
        }
        if (p.isNumber()) {
            BigDecimal b = p.getAsBigDecimal();
            if (b.stripTrailingZeros().scale() <= 0 && !p.getAsString().contains(".")) {
                long l = b.longValue();
                return l == (int) l ? (Object) (int) l : (Object) l;
            }
            return b.doubleValue();
        }
        return p.getAsString();
    }

    // value helpers: rows may hold numbers or numeric strings
    public static int i(Object o) {
        return (int) l(o);
    }

    public static long l(Object o) {
        if (o instanceof Number) {
            return ((Number) o).longValue();
        }
        try {
            return o == null ? 0 : (long) Double.parseDouble(o.toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static double d(Object o) {
        if (o instanceof Number) {
            return ((Number) o).doubleValue();
        }
        try {
            return o == null ? 0 : Double.parseDouble(o.toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static String s(Object o) {
        return o == null ? "" : o.toString();
    }
}
