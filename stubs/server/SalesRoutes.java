// Replacement of the app's company server (sales part: orders, purchases, suppliers, products, order types and
// payment methods), written from the client's calls (scope/server-api.md §2.7-2.12). Amounts, payments, dues,
// stock and the summaries are computed from the lines and payments held in Db.
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static server.Db.d;
import static server.Db.i;
import static server.Db.l;
import static server.Db.s;

public class SalesRoutes {
    static final ZoneId TZ = CompanyServer.ZONE;
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /** What sales orders and purchases have in common: their tables and the keys that differ. */
    static class Kind {
        String table, lines, pays, fk, party, partyTable, amount, lineId, payId, photo;
        int manageRight, payRight, sign;

        Kind(String table, String lines, String pays, String fk, String party, String partyTable, String amount,
             String lineId, String payId, String photo, int manageRight, int payRight, int sign) {
            this.table = table; this.lines = lines; this.pays = pays; this.fk = fk; this.party = party;
            this.partyTable = partyTable; this.amount = amount; this.lineId = lineId; this.payId = payId;
            this.photo = photo; this.manageRight = manageRight; this.payRight = payRight; this.sign = sign;
        }
    }

    static final Kind ORDER = new Kind("orders", "order_products", "order_payments", "order_id", "customer_id",
            "customers", "orderAmount", "orders_product_id", "orders_payment_id", "order_photo", 9, 18, -1);
    static final Kind PURCHASE = new Kind("purchases", "purchase_products", "purchase_payments", "purchase_id",
            "supplier_id", "suppliers", "purchaseAmount", "purchase_product_id", "purchase_payment_id", "photo", 11, 19, 1);

    final Db db;

    SalesRoutes(CompanyServer s) {
        db = s.db;
    }

    public static void register(CompanyServer s) {
        final SalesRoutes x = new SalesRoutes(s);
        for (final Kind k : new Kind[]{ORDER, PURCHASE}) {
            final String base = k == ORDER ? "/order" : "/purchase";
            for (final String mode : new String[]{"list", "pay", "due", "overdue"}) {
                s.route(base + "/" + mode, r -> x.list(k, mode, r));
            }
            s.route(base + "/add", r -> x.add(k, r));
            s.route(base + "/update", r -> x.update(k, r));
            s.route(base + "/del", r -> x.del(k, r));
            s.route(base + "/productadd", r -> x.productAdd(k, r));
            s.route(base + "/productdel", r -> x.productDel(k, r));
            s.route(base + "/payadd", r -> x.payAdd(k, r));
            s.route(base + "/paymentdel", r -> x.paymentDel(k, r));
            s.route(base + "/products", r -> x.products(k, r));
            s.route(base, r -> x.chart(k, r));
        }
        s.route("/order/lotteryadd", x::lotteryAdd);
        s.route("/order/lotterydel", x::lotteryDel);
        s.route("/supplier/list", x::supplierList);
        s.route("/supplier/add", r -> x.supplierSave(r, null));
        s.route("/supplier/update", r -> x.supplierSave(r, x.db.byId("suppliers", r.getInt("id", 0))));
        s.route("/supplier/del", x::supplierDel);
        s.route("/supplier/purchase", x::supplierPurchases);
        s.route("/product", r -> x.plain(r, x.db.table("products")));
        s.route("/product/add", r -> x.productSave(r, null));
        s.route("/product/update", r -> x.productSave(r, x.db.byId("products", r.getInt("id", 0))));
        s.route("/product/del", x::productDel);
        s.route("/salestype", r -> x.plain(r, x.db.table("salestype")));
        s.route("/salestype/add", r -> x.salesTypeSave(r, null));
        s.route("/salestype/update", r -> x.salesTypeSave(r, x.db.byId("salestype", r.getInt("id", 0))));
        s.route("/salestype/del", x::salesTypeDel);
        s.route("/paymentmethod", r -> x.plain(r, x.db.table("paymentmethod")));
        s.route("/paymentmethod/add", r -> x.paymentMethodSave(r, null));
        s.route("/paymentmethod/update", r -> x.paymentMethodSave(r, x.db.byId("paymentmethod", r.getInt("id", 0))));
        s.route("/paymentmethod/del", x::paymentMethodDel);
    }

    // ---------------------------------------------------------------- helpers

    static Map<String, Object> code(int c) {
        return CompanyServer.code(c);
    }

    static Map<String, Object> inserted(Map<String, Object> row) {
        return CompanyServer.code(200, i(row.get("id")));
    }

    static Map<String, Object> row(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int n = 0; n < kv.length; n += 2) {
            m.put((String) kv[n], kv[n + 1]);
        }
        return m;
    }

    static double round2(double v) {
        return Math.round(v * 100) / 100.0;
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    static LocalDate date(long t) {
        return Instant.ofEpochSecond(t).atZone(TZ).toLocalDate();
    }

    static long start(LocalDate d) {
        return d.atStartOfDay(TZ).toEpochSecond();
    }

    /** "yyyy-M-d" or "yyyy-MM-dd" to the unix second the day starts, -1 if it is no date. */
    static long day(String v) {
        try {
            String[] p = v.trim().split("-");
            return start(LocalDate.of(Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2].trim())));
        } catch (Exception e) {
            return -1;
        }
    }

    static long dayOr(String v, long def) {
        long t = day(v);
        return t < 0 ? def : t;
    }

    /** from_date / to_date (start of each day); this month when missing. */
    static long[] period(Req r) {
        LocalDate today = date(now());
        long from = day(r.get("from_date")), to = day(r.get("to_date"));
        if (from < 0) {
            from = start(today.withDayOfMonth(1));
        }
        if (to < 0) {
            to = start(date(from).withDayOfMonth(date(from).lengthOfMonth()));
        }
        return new long[]{from, to};
    }

    static String ymd(long t) {
        return date(t).toString();
    }

    String name(String table, Object id) {
        Map<String, Object> row = db.byId(table, i(id));
        return row == null ? "" : s(row.get("name"));
    }

    boolean hasRight(int userId, int right) {
        Map<String, Object> u = db.byId("users", userId);
        Map<String, Object> g = u == null ? null : db.byId("groups", i(u.get("group_id")));
        Object rights = g == null ? null : g.get("rights");
        Collection<?> list = rights instanceof Collection ? (Collection<?>) rights
                : Arrays.asList(s(rights).split(","));
        for (Object o : list) {
            String v = s(o).trim();
            if (v.equals(CompanyServer.RIGHTS[right - 1]) || v.equals(String.valueOf(right))
                    || (o instanceof Number && i(o) == right)) {
                return true;
            }
        }
        return false;
    }

    /** user_id filter: an id, or null for all ("all", "0"; "null"/missing = all for managers, else self). */
    Integer who(Req r, int manageRight) {
        String v = r.get("user_id", "").trim();
        if (v.matches("\\d+")) {
            return v.equals("0") ? null : Integer.valueOf(v);
        }
        if (v.equals("all")) {
            return null;
        }
        Integer me = r.sessionUserId();
        return me == null || hasRight(me, manageRight) ? null : me;
    }

    /** A product given by id or by its displayed name. */
    Map<String, Object> product(String v) {
        v = v == null ? "" : v.trim();
        Map<String, Object> p = v.matches("\\d+") ? db.byId("products", Integer.parseInt(v)) : null;
        if (p == null) {
            for (Map<String, Object> row : db.table("products")) {
                if (s(row.get("name")).trim().equals(v)) {
                    return row;
                }
            }
        }
        return p;
    }

    String plain(Req r, List<Map<String, Object>> rows) {
        return GSON.toJson(rows);
    }

    boolean taken(String table, String name, Map<String, Object> self) {
        for (Map<String, Object> row : db.table(table)) {
            if (row != self && s(row.get("name")).equals(name)) {
                return true;
            }
        }
        return false;
    }

    /** Writes the values into the row; true when something differed. */
    boolean apply(Map<String, Object> row, Map<String, Object> values) {
        boolean changed = false;
        for (Map.Entry<String, Object> e : values.entrySet()) {
            if (!s(row.get(e.getKey())).equals(s(e.getValue()))) {
                changed = true;
            }
            row.put(e.getKey(), e.getValue());
        }
        if (changed) {
            db.version++;
        }
        return changed;
    }

    // ---------------------------------------------------------------- orders and purchases

    List<Map<String, Object>> lines(Kind k, Map<String, Object> doc) {
        return db.where(k.lines, k.fk, doc.get("id"));
    }

    List<Map<String, Object>> pays(Kind k, Map<String, Object> doc) {
        return db.where(k.pays, k.fk, doc.get("id"));
    }

    static double lineAmount(Map<String, Object> line) {
        return i(line.get("quantity")) * d(line.get("price"));
    }

    /** {amount, paid} from the lines and payments held. */
    double[] totals(Kind k, Map<String, Object> doc) {
        double amount = 0, paid = 0;
        for (Map<String, Object> line : lines(k, doc)) {
            amount += lineAmount(line);
        }
        for (Map<String, Object> pay : pays(k, doc)) {
            paid += d(pay.get("payAmount"));
        }
        return new double[]{round2(amount), round2(paid)};
    }

    /** Keeps the derived figures in the row (read by dashboard and customer figures) and touches modified. */
    void refresh(Kind k, Map<String, Object> doc) {
        double[] t = totals(k, doc);
        long payDate = 0;
        for (Map<String, Object> pay : pays(k, doc)) {
            payDate = Math.max(payDate, l(pay.get("payDate")));
        }
        doc.put(k.amount, t[0]);
        doc.put("payAmount", t[1]);
        doc.put("dueAmount", round2(t[0] - t[1]));
        doc.put("payDate", payDate);
        doc.put("modified", now());
        db.version++;
    }

    /** Stock moves by the line's order type: warehouse_operation 1 入库 adds, 0 出库 takes. */
    void stock(Kind k, Map<String, Object> line, int direction) {
        Map<String, Object> p = db.byId("products", i(line.get("product_id")));
        Map<String, Object> type = db.byId("salestype", i(line.get("sales_type_id")));
        int sign = type == null ? k.sign : i(type.get("warehouse_operation")) == 1 ? 1 : -1;
        if (p != null) {
            p.put("stock", i(p.get("stock")) + direction * sign * i(line.get("quantity")));
            db.version++;
        }
    }

    Map<String, Object> view(Kind k, Map<String, Object> o) {
        Map<String, Object> party = db.byId(k.partyTable, i(o.get(k.party)));
        double[] t = totals(k, o);
        Map<String, Object> v = row("id", i(o.get("id")), k.party, i(o.get(k.party)), "user_id", i(o.get("user_id")),
                "payment_method_id", i(o.get("payment_method_id")), "sales_type_id", i(o.get("sales_type_id")),
                "orderDate", l(o.get("orderDate")), "dueDate", l(o.get("dueDate")), "addDate", l(o.get("addDate")),
                "modified", l(o.get("modified")), "cname", party == null ? "" : s(party.get("name")),
                "sname", name("users", o.get("user_id")), "payment_method", name("paymentmethod", o.get("payment_method_id")),
                "sales_type_name", name("salestype", o.get("sales_type_id")), "deliveryNo", s(o.get("deliveryNo")),
                "deliveryImg", s(o.get("deliveryImg")), k.photo, s(o.get(k.photo)), "remark", s(o.get("remark")),
                "contact", party == null ? "" : s(party.get("contact")), "phone", party == null ? "" : s(party.get("phone")),
                "address", party == null ? "" : s(party.get("address")),
                k.amount, t[0], "payAmount", t[1], "dueAmount", round2(t[0] - t[1]));
        List<Map<String, Object>> products = new ArrayList<>();
        for (Map<String, Object> line : lines(k, o)) {
            Map<String, Object> p = db.byId("products", i(line.get("product_id")));
            products.add(row(k.lineId, i(line.get("id")), k.fk, i(o.get("id")), "product_id", i(line.get("product_id")),
                    "sales_type_id", i(line.get("sales_type_id")), "saleType", name("salestype", line.get("sales_type_id")),
                    "quantity", i(line.get("quantity")), "price", d(line.get("price")), "addTime", l(line.get("addTime")),
                    "name", p == null ? "" : s(p.get("name")), "ratio", p == null ? 1 : Math.max(1, i(p.get("ratio"))),
                    "barcode", p == null ? "" : s(p.get("barcode")), "carton_barcode", p == null ? "" : s(p.get("carton_barcode")),
                    "small_unit", p == null ? "" : s(p.get("small_unit")), "big_unit", p == null ? "" : s(p.get("big_unit"))));
        }
        List<Map<String, Object>> pays = new ArrayList<>();
        long payDate = 0;
        for (Map<String, Object> pay : pays(k, o)) {
            payDate = Math.max(payDate, l(pay.get("payDate")));
            pays.add(row("id", i(pay.get("id")), k.fk, i(o.get("id")), "payDate", l(pay.get("payDate")),
                    "payMethod", s(pay.get("payMethod")), "payAmount", d(pay.get("payAmount")), "remark", s(pay.get("remark"))));
        }
        v.put("product", products);
        v.put("pay", pays);
        if (k == ORDER) {
            List<Map<String, Object>> lotteries = new ArrayList<>();
            for (Map<String, Object> lo : db.where("order_lotteries", "order_id", o.get("id"))) {
                lotteries.add(row("id", i(lo.get("id")), "order_id", i(o.get("id")), "product_id", i(lo.get("product_id")),
                        "name", name("products", lo.get("product_id")), "quantity", i(lo.get("quantity")),
                        "price", d(lo.get("price")), "lottery_evidence_id", i(lo.get("lottery_evidence_id")),
                        "lottery_evidence_name", name("products", lo.get("lottery_evidence_id")),
                        "lottery_pay_id", i(lo.get("lottery_pay_id")), "lottery_pay_name", name("products", lo.get("lottery_pay_id")),
                        "remark", s(lo.get("remark")), "date", l(lo.get("date"))));
            }
            v.put("lottery", lotteries);
            v.put("info", new ArrayList<>());
            v.put("payDate", payDate);
            v.put("payMethod", i(o.get("payment_method_id")));
            v.put("lotterya", i(o.get("lotterya")));
            for (String c : new String[]{"gps_latitude", "gps_longitude", "baidu_latitude", "baidu_longitude"}) {
                v.put(c, party == null ? 0.0 : d(party.get(c)));
            }
        }
        return v;
    }

    /** OrderInfo of one order, for other routes (e.g. /customer/orders). */
    public static Map<String, Object> orderInfo(CompanyServer s, Map<String, Object> order) {
        return new SalesRoutes(s).view(ORDER, order);
    }

    /** Envelope list: the array is the last member, written compact with nothing after the closing brace. */
    static String envelope(long from, long to, List<Map<String, Object>> docs, double total) {
        Map<String, Object> m = row("from_date", ymd(from), "to_date", ymd(to), "orders_quantity", docs.size(),
                "total", round2(total), "orders", docs);
        return GSON.toJson(m);
    }

    static void newestFirst(List<Map<String, Object>> docs) {
        docs.sort(Comparator.comparingLong((Map<String, Object> m) -> l(m.get("orderDate")))
                .thenComparingInt(m -> i(m.get("id"))).reversed());
    }

    Object list(Kind k, String mode, Req r) {
        if (k == ORDER && r.get("from_date") == null && r.get("to_date") == null && r.get("user_id") == null
                && r.get("order_type_id") == null) {
            // the order lists' fingerprint request (client=md5) comes without filters, while the lists always send
            // them: it covers everything the lists are built from (CompanyServer answers the md5 of this)
            List<Object> state = new ArrayList<>();
            for (String t : new String[]{"orders", "order_products", "order_payments", "order_lotteries", "customers",
                    "users", "salestype", "paymentmethod", "products"}) {
                state.add(db.table(t));
            }
            return r.md5() ? CompanyServer.md5(GSON.toJson(state)) : GSON.toJson(state);
        }
        long[] p = period(r);
        long from = p[0], end = p[1] + 86399, today = start(date(now()));
        Integer user = who(r, k.manageRight);
        int type = r.getInt("order_type_id", 0);
        List<Map<String, Object>> docs = new ArrayList<>();
        double total = 0;
        for (Map<String, Object> o : db.table(k.table)) {
            if ((user != null && i(o.get("user_id")) != user) || (type != 0 && i(o.get("sales_type_id")) != type)) {
                continue;
            }
            double[] t = totals(k, o);
            double due = round2(t[0] - t[1]);
            boolean inPeriod = l(o.get("orderDate")) >= from && l(o.get("orderDate")) <= end;
            if (mode.equals("pay")) {
                double paid = 0;
                boolean any = false;
                for (Map<String, Object> pay : pays(k, o)) {
                    if (l(pay.get("payDate")) >= from && l(pay.get("payDate")) <= end) {
                        paid += d(pay.get("payAmount"));
                        any = true;
                    }
                }
                if (any) {
                    docs.add(o);
                    total += paid;
                }
            } else if (inPeriod && (mode.equals("list") || (due > 0.005
                    && (mode.equals("due") || l(o.get("dueDate")) < today)))) {
                docs.add(o);
                total += mode.equals("list") ? t[0] : due;
            }
        }
        newestFirst(docs);
        List<Map<String, Object>> views = new ArrayList<>();
        for (Map<String, Object> o : docs) {
            views.add(view(k, o));
        }
        return envelope(from, p[1], views, total);
    }

    boolean mayEdit(Kind k, Req r, Map<String, Object> doc) {
        int me = r.userId();
        return hasRight(me, k.manageRight) || i(doc.get("user_id")) == me;
    }

    /** Lines from parallel product (id or name) / sales_type_id / quantity / price lists; null if a product is unknown. */
    List<Map<String, Object>> newLines(Kind k, Req r, String productKey) {
        List<String> products = r.list(productKey), types = r.list("sales_type_id"), qs = r.list("quantity"),
                prices = r.list("price");
        List<Map<String, Object>> out = new ArrayList<>();
        for (int n = 0; n < products.size(); n++) {
            Map<String, Object> p = product(products.get(n));
            if (p == null) {
                return null;
            }
            out.add(row("product_id", i(p.get("id")), "sales_type_id", n < types.size() ? i(types.get(n)) : 0,
                    "quantity", n < qs.size() ? (int) Math.round(d(qs.get(n))) : 0,
                    "price", n < prices.size() ? d(prices.get(n)) : 0.0, "addTime", now()));
        }
        return out;
    }

    int addLines(Kind k, Map<String, Object> doc, List<Map<String, Object>> lines) {
        int id = 0;
        for (Map<String, Object> line : lines) {
            line.put(k.fk, i(doc.get("id")));
            id = i(db.insert(k.lines, line).get("id"));
            stock(k, line, 1);
        }
        refresh(k, doc);
        return id;
    }

    Object add(Kind k, Req r) {
        List<Map<String, Object>> lines = newLines(k, r, k == ORDER ? "product_id" : "product");
        if (db.byId(k.partyTable, r.getInt(k.party, 0)) == null || lines == null || lines.isEmpty()) {
            return code(300);
        }
        long t = now();
        Map<String, Object> doc = row(k.party, r.getInt(k.party, 0), "user_id", r.userId(),
                "sales_type_id", r.getInt("order_type_id", 0), "payment_method_id", r.getInt("payment_method_id", 0),
                "orderDate", dayOr(r.get("orderDate"), start(date(t))), "dueDate", dayOr(r.get("dueDate"), start(date(t))),
                "deliveryNo", r.get("deliveryNo", ""), "deliveryImg", "", k.photo, r.get("photo", ",,,,,,"),
                "remark", r.get("remark", ""), "addDate", t, "modified", t);
        if (k == ORDER) {
            doc.put("lotterya", r.getInt("lottery", 0));
        }
        db.insert(k.table, doc);
        addLines(k, doc, lines);
        return inserted(doc);
    }

    Object update(Kind k, Req r) {
        Map<String, Object> doc = db.byId(k.table, r.getInt("id", 0));
        if (doc == null) {
            return code(300);
        }
        if (!mayEdit(k, r, doc)) {
            return code(500);
        }
        Map<String, Object> values = row("sales_type_id", r.getInt("order_type_id", i(doc.get("sales_type_id"))),
                "payment_method_id", r.getInt("payment_method_id", i(doc.get("payment_method_id"))),
                "orderDate", dayOr(r.get("orderDate"), l(doc.get("orderDate"))),
                "dueDate", dayOr(r.get("dueDate"), l(doc.get("dueDate"))),
                "deliveryNo", r.get("deliveryNo", s(doc.get("deliveryNo"))), k.photo, r.get("photo", s(doc.get(k.photo))),
                "remark", r.get("remark", s(doc.get("remark"))));
        if (k == ORDER) {
            values.put("lotterya", r.getInt("lottery", i(doc.get("lotterya"))));
        }
        if (!apply(doc, values)) {
            return code(300);
        }
        doc.put("modified", now());
        return code(200);
    }

    Object del(Kind k, Req r) {
        Map<String, Object> doc = db.byId(k.table, r.getInt("id", 0));
        if (doc == null) {
            return code(300);
        }
        if (!mayEdit(k, r, doc)) {
            return code(500);
        }
        for (Map<String, Object> line : lines(k, doc)) {
            stock(k, line, -1);
            db.delete(k.lines, i(line.get("id")));
        }
        for (Map<String, Object> pay : pays(k, doc)) {
            db.delete(k.pays, i(pay.get("id")));
        }
        if (k == ORDER) {
            for (Map<String, Object> lo : db.where("order_lotteries", "order_id", doc.get("id"))) {
                db.delete("order_lotteries", i(lo.get("id")));
            }
        }
        db.delete(k.table, i(doc.get("id")));
        return code(200);
    }

    Object productAdd(Kind k, Req r) {
        Map<String, Object> doc = db.byId(k.table, r.getInt("id", 0));
        List<Map<String, Object>> lines = newLines(k, r, "product");
        if (doc == null || lines == null || lines.isEmpty()) {
            return code(300);
        }
        if (!mayEdit(k, r, doc)) {
            return code(500);
        }
        return CompanyServer.code(200, addLines(k, doc, lines));
    }

    /** The child row named by idKey, if it belongs to the order/purchase named by fk; null otherwise. */
    Map<String, Object> child(String table, String fk, Req r, String idKey) {
        Map<String, Object> row = db.byId(table, r.getInt(idKey, 0));
        return row == null || i(row.get(fk)) != r.getInt(fk, 0) ? null : row;
    }

    Object productDel(Kind k, Req r) {
        Map<String, Object> doc = db.byId(k.table, r.getInt(k.fk, 0));
        Map<String, Object> line = child(k.lines, k.fk, r, k.lineId);
        if (doc == null || line == null) {
            return code(300);
        }
        if (!mayEdit(k, r, doc)) {
            return code(500);
        }
        stock(k, line, -1);
        db.delete(k.lines, i(line.get("id")));
        refresh(k, doc);
        return code(200);
    }

    Object payAdd(Kind k, Req r) {
        Map<String, Object> doc = db.byId(k.table, r.getInt(k.fk, r.getInt("id", 0)));
        double amount = r.getDouble("payAmount", Double.NaN);
        if (doc == null || Double.isNaN(amount)) {
            return code(300);
        }
        if (!hasRight(r.userId(), k.payRight)) {
            return code(500);
        }
        Map<String, Object> pay = db.insert(k.pays, row(k.fk, i(doc.get("id")), "payDate", dayOr(r.get("payDate"), start(date(now()))),
                "payMethod", r.get("payMethod", ""), "payAmount", amount, "remark", r.get("remark", "")));
        refresh(k, doc);
        return inserted(pay);
    }

    Object paymentDel(Kind k, Req r) {
        Map<String, Object> doc = db.byId(k.table, r.getInt(k.fk, 0));
        Map<String, Object> pay = child(k.pays, k.fk, r, k.payId);
        if (doc == null || pay == null) {
            return code(300);
        }
        if (!hasRight(r.userId(), k.payRight)) {
            return code(500);
        }
        db.delete(k.pays, i(pay.get("id")));
        refresh(k, doc);
        return code(200);
    }

    Object lotteryAdd(Req r) {
        Map<String, Object> order = db.byId("orders", r.getInt("order_id", 0));
        List<String> products = r.list("product_id"), qs = r.list("quantity"), prices = r.list("price"),
                pays = r.list("lottery_pay_id"), evidences = r.list("lottery_evidence_id"), remarks = r.list("remark"),
                dates = r.list("addTime");
        if (order == null || products.isEmpty()) {
            return code(300);
        }
        if (!hasRight(r.userId(), 20)) {
            return code(500);
        }
        Map<String, Object> last = null;
        for (int n = 0; n < products.size(); n++) {
            last = db.insert("order_lotteries", row("order_id", i(order.get("id")), "product_id", i(products.get(n)),
                    "quantity", n < qs.size() ? i(qs.get(n)) : 0, "price", n < prices.size() ? d(prices.get(n)) : 0.0,
                    "lottery_evidence_id", n < evidences.size() ? i(evidences.get(n)) : 0,
                    "lottery_pay_id", n < pays.size() ? i(pays.get(n)) : 0, "remark", n < remarks.size() ? remarks.get(n) : "",
                    "date", n < dates.size() ? dayOr(dates.get(n), start(date(now()))) : start(date(now()))));
        }
        refresh(ORDER, order);
        return inserted(last);
    }

    Object lotteryDel(Req r) {
        Map<String, Object> order = db.byId("orders", r.getInt("order_id", 0));
        Map<String, Object> lo = child("order_lotteries", "order_id", r, "orders_lottery_id");
        if (order == null || lo == null) {
            return code(300);
        }
        if (!hasRight(r.userId(), 20)) {
            return code(500);
        }
        db.delete("order_lotteries", i(lo.get("id")));
        refresh(ORDER, order);
        return code(200);
    }

    /** Orders/purchases of the period (by order date) and user. */
    List<Map<String, Object>> docs(Kind k, Integer user, long from, long end) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> o : db.table(k.table)) {
            long t = l(o.get("orderDate"));
            if (t >= from && t <= end && (user == null || i(o.get("user_id")) == user)) {
                out.add(o);
            }
        }
        return out;
    }

    /** {product: {sales type: {name, type, quantity, amount, ratio, big_unit, small_unit}}} */
    Object products(Kind k, Req r) {
        long[] p = period(r);
        Map<String, Map<String, Map<String, Object>>> out = new LinkedHashMap<>();
        for (Map<String, Object> o : docs(k, who(r, k.manageRight), p[0], p[1] + 86399)) {
            for (Map<String, Object> line : lines(k, o)) {
                Map<String, Object> pr = db.byId("products", i(line.get("product_id")));
                Map<String, Object> item = out.computeIfAbsent(s(line.get("product_id")), x -> new LinkedHashMap<>())
                        .computeIfAbsent(s(line.get("sales_type_id")), x -> row("name", pr == null ? "" : s(pr.get("name")),
                                "type", name("salestype", line.get("sales_type_id")), "quantity", 0, "amount", 0.0,
                                "ratio", pr == null ? 1 : Math.max(1, i(pr.get("ratio"))),
                                "big_unit", pr == null ? "" : s(pr.get("big_unit")),
                                "small_unit", pr == null ? "" : s(pr.get("small_unit"))));
                item.put("quantity", i(item.get("quantity")) + i(line.get("quantity")));
                item.put("amount", round2(d(item.get("amount")) + lineAmount(line)));
            }
        }
        return GSON.toJson(out);
    }

    /** Sales / purchase chart: per user and per day (per month from 32 days on) amounts and payments. */
    Object chart(Kind k, Req r) {
        long[] p = period(r);
        long from = p[0], end = p[1] + 86399;
        boolean monthly = (p[1] - from) / 86400.0 >= 32;
        List<String> buckets = new ArrayList<>();
        for (LocalDate d = monthly ? date(from).withDayOfMonth(1) : date(from); !d.isAfter(date(p[1]));
             d = monthly ? d.plusMonths(1) : d.plusDays(1)) {
            buckets.add(String.valueOf(start(d)));
        }
        Integer user = who(r, k.manageRight);
        List<Map<String, Object>> users = new ArrayList<>();
        for (Map<String, Object> u : db.table("users")) {
            if (user == null || i(u.get("id")) == user) {
                users.add(u);
            }
        }
        Map<String, Map<String, Double>> sale = new LinkedHashMap<>(), pay = new LinkedHashMap<>();
        Map<String, Map<String, Object>> daily = new LinkedHashMap<>();
        for (String b : buckets) {
            daily.put(b, row("sale", 0.0, "pay", 0.0));
        }
        List<Map<String, Object>> userNames = new ArrayList<>(), perUser = new ArrayList<>();
        double totalSale = 0, totalPay = 0;
        Map<String, Map<String, Object>> products = new LinkedHashMap<>();
        for (Map<String, Object> u : users) {
            String un = s(u.get("name"));
            Map<String, Double> us = new LinkedHashMap<>(), up = new LinkedHashMap<>();
            for (String b : buckets) {
                us.put(b, 0.0);
                up.put(b, 0.0);
            }
            double userSale = 0, userPay = 0;
            for (Map<String, Object> o : db.table(k.table)) {
                if (i(o.get("user_id")) != i(u.get("id"))) {
                    continue;
                }
                long t = l(o.get("orderDate"));
                if (t >= from && t <= end) {
                    double amount = totals(k, o)[0];
                    String b = bucket(t, monthly);
                    us.put(b, round2(us.get(b) + amount));
                    daily.get(b).put("sale", round2(d(daily.get(b).get("sale")) + amount));
                    userSale += amount;
                    for (Map<String, Object> line : lines(k, o)) {
                        Map<String, Object> item = products.computeIfAbsent(s(line.get("product_id")),
                                x -> row("name", name("products", line.get("product_id")), "quantity", 0, "amount", 0.0));
                        item.put("quantity", i(item.get("quantity")) + i(line.get("quantity")));
                        item.put("amount", round2(d(item.get("amount")) + lineAmount(line)));
                    }
                }
                for (Map<String, Object> py : pays(k, o)) {
                    long pt = l(py.get("payDate"));
                    if (pt >= from && pt <= end) {
                        double amount = d(py.get("payAmount"));
                        String b = bucket(pt, monthly);
                        up.put(b, round2(up.get(b) + amount));
                        daily.get(b).put("pay", round2(d(daily.get(b).get("pay")) + amount));
                        userPay += amount;
                    }
                }
            }
            sale.put(un, us);
            pay.put(un, up);
            userNames.add(row("name", un));
            perUser.add(row("name", un, k == ORDER ? "orderAmount" : "purchaseAmount", round2(userSale), "payAmount", round2(userPay)));
            totalSale += userSale;
            totalPay += userPay;
        }
        String suffix = k == ORDER ? "Order" : "Orders";
        Map<String, Object> m = row("from", from, "to", p[1], "totalAmountSale", round2(totalSale),
                "totalAmountPay", round2(totalPay), "users", userNames, "totalOrderAmount", perUser,
                "products", new ArrayList<>(products.values()), "Daily" + suffix + "Pay", pay, "Daily" + suffix + "Sale", sale,
                "dailyTotal", daily);
        return GSON.toJson(m);
    }

    static String bucket(long t, boolean monthly) {
        LocalDate d = date(t);
        return String.valueOf(start(monthly ? d.withDayOfMonth(1) : d));
    }

    // ---------------------------------------------------------------- suppliers

    Object supplierList(Req r) {
        Integer user = who(r, 11);
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> sp : db.table("suppliers")) {
            if (user != null && i(sp.get("user_id")) != user) {
                continue;
            }
            double amount = 0, paid = 0;
            List<Map<String, Object>> purchases = db.where("purchases", "supplier_id", sp.get("id"));
            for (Map<String, Object> pu : purchases) {
                double[] t = totals(PURCHASE, pu);
                amount += t[0];
                paid += t[1];
            }
            Map<String, Object> v = new LinkedHashMap<>(sp);
            v.putAll(row("payment_method", name("paymentmethod", sp.get("payment_method_id")),
                    "salesperson", name("users", sp.get("user_id")), "orderNum", purchases.size(),
                    "saleAmt", round2(amount), "payAmt", round2(paid), "due", round2(amount - paid)));
            out.add(v);
        }
        return plain(r, out);
    }

    Object supplierSave(Req r, Map<String, Object> sp) {
        String name = r.get("name", "").trim();
        if (r.get("id") != null && sp == null || name.isEmpty()) {
            return code(300);
        }
        if (taken("suppliers", name, sp)) {
            return code(400);
        }
        Map<String, Object> values = row("name", name, "contact", r.get("contact", ""), "phone", r.get("phone", ""),
                "address", r.get("address", ""), "remark", r.get("remark", ""),
                "payment_method_id", r.getInt("payment_method_id", 0), "user_id", r.getInt("user_id", r.userId()),
                "status", r.getInt("status", 1));
        if (sp == null) {
            values.put("addDate", now());
            return inserted(db.insert("suppliers", values));
        }
        return code(apply(sp, values) ? 200 : 300);
    }

    Object supplierDel(Req r) {
        Map<String, Object> sp = db.byId("suppliers", r.getInt("id", 0));
        if (sp == null) {
            return code(300);
        }
        if (!db.where("purchases", "supplier_id", sp.get("id")).isEmpty()) {
            return code(400);
        }
        return code(db.delete("suppliers", i(sp.get("id"))) ? 200 : 300);
    }

    Object supplierPurchases(Req r) {
        List<Map<String, Object>> docs = db.where("purchases", "supplier_id", r.getInt("id", 0));
        newestFirst(docs);
        List<Map<String, Object>> views = new ArrayList<>();
        double total = 0, min = now(), max = 0;
        for (Map<String, Object> o : docs) {
            views.add(view(PURCHASE, o));
            total += totals(PURCHASE, o)[0];
            min = Math.min(min, l(o.get("orderDate")));
            max = Math.max(max, l(o.get("orderDate")));
        }
        return envelope((long) min, (long) Math.max(max, min), views, total);
    }

    // ---------------------------------------------------------------- products, order types, payment methods

    Object productSave(Req r, Map<String, Object> p) {
        String name = r.get("name", "").trim();
        if (r.get("id") != null && p == null) {
            return code(300);
        }
        boolean sortParsed = p != null || !r.get("sort", "").trim().isEmpty();
        if (name.isEmpty() || !numeric(r, false, "stock", "ratio") || !numeric(r, true, "sale_price", "buy_price")
                || sortParsed && !numeric(r, false, "sort")) {
            return code(500);
        }
        if (taken("products", name, p)) {
            return code(400);
        }
        Map<String, Object> values = row("name", name, "status", r.getInt("status", 1), "type", r.getInt("type", 1),
                "sort", r.getInt("sort", 0), "barcode", r.get("barcode", ""), "carton_barcode", r.get("carton_barcode", ""),
                "small_unit", r.get("small_unit", ""), "big_unit", r.get("big_unit", ""),
                "sale_price", r.getDouble("sale_price", 0), "buy_price", r.getDouble("buy_price", 0),
                "description", r.get("description", ""), "model", r.get("model", ""), "stock", r.getInt("stock", 0),
                "remark", r.get("remark", ""), "ratio", r.getInt("ratio", 1), "photo", r.get("photo", ",,,"));
        if (p == null) {
            values.put("shortpinyin", "");
            values.put("longpinyin", "");
            return inserted(db.insert("products", values));
        }
        return code(apply(p, values) ? 200 : 300);
    }

    /** Whether each parameter is a number as the client parses it back after a 200: an int, or a double. */
    static boolean numeric(Req r, boolean decimal, String... keys) {
        for (String key : keys) {
            String v = r.get(key, "").trim();
            try {
                if (decimal) {
                    Double.parseDouble(v);
                } else {
                    Integer.parseInt(v);
                }
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return true;
    }

    Object productDel(Req r) {
        Map<String, Object> p = db.byId("products", r.getInt("id", 0));
        if (p == null) {
            return code(300);
        }
        Object id = p.get("id");
        boolean used = !db.where("order_products", "product_id", id).isEmpty()
                || !db.where("purchase_products", "product_id", id).isEmpty()
                || !db.where("order_lotteries", "product_id", id).isEmpty();
        for (Map<String, Object> v : db.table("visits")) {
            used |= s(v.get("result")).contains(s(p.get("name")) + ":");
        }
        if (used) {
            return code(400);
        }
        return code(db.delete("products", i(id)) ? 200 : 300);
    }

    Object salesTypeSave(Req r, Map<String, Object> t) {
        String name = r.get("name", "").trim();
        if (r.get("id") != null && t == null || name.isEmpty() || !numeric(r, false, "sort")) {
            return code(300);
        }
        if (taken("salestype", name, t)) {
            return code(400);
        }
        Map<String, Object> values = row("name", name, "warehouse_operation", r.getInt("warehouse_operation", 0),
                "status", r.getInt("status", 1), "sort", r.getInt("sort", 0));
        if (t == null) {
            return inserted(db.insert("salestype", values));
        }
        return code(apply(t, values) ? 200 : 300);
    }

    Object salesTypeDel(Req r) {
        int id = r.getInt("id", 0);
        for (String table : new String[]{"orders", "purchases", "order_products", "purchase_products"}) {
            if (!db.where(table, "sales_type_id", id).isEmpty()) {
                return code(300);
            }
        }
        return code(db.delete("salestype", id) ? 200 : 300);
    }

    Object paymentMethodSave(Req r, Map<String, Object> m) {
        String name = r.get("name", "").trim();
        if (r.get("id") != null && m == null || name.isEmpty()) {
            return code(300);
        }
        if (taken("paymentmethod", name, m)) {
            return code(400);
        }
        // the update sends the remark under "sort"
        Map<String, Object> values = row("name", name, "remark", r.get("remark", r.get("sort", "")),
                "fortype", r.getInt("fortype", 0), "status", r.getInt("status", 1));
        if (m == null) {
            return inserted(db.insert("paymentmethod", values));
        }
        return code(apply(m, values) ? 200 : 300);
    }

    Object paymentMethodDel(Req r) {
        int id = r.getInt("id", 0);
        for (String table : new String[]{"orders", "purchases", "customers", "suppliers"}) {
            if (!db.where(table, "payment_method_id", id).isEmpty()) {
                return code(300);
            }
        }
        return code(db.delete("paymentmethod", id) ? 200 : 400);
    }
}
