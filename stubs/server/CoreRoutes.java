// Replacement of the app's company server (login, session, init data, photos, dashboard, customers, visits),
// written from the client's calls (scope/server-api.md).
package server;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import static server.CompanyServer.code;
import static server.CompanyServer.num;
import static server.CompanyServer.row;

public class CoreRoutes {
    static final String[] PHOTO_TYPES = {"customer", "visit", "order", "purchase", "attendance", "product"};

    public static void register(final CompanyServer s) {
        s.route("/index/login", r -> login(s, r));
        s.route("/user/duplicatelogin", r -> duplicateLogin(s, r));
        s.route("/global/initdata", r -> initData(s));
        s.route("/global/photoupload", r -> photoUpload(s, r));
        s.route("/global/dashboard", r -> dashboard(s, r));
        s.route("/customer/list", r -> customerList(s, r));
        s.route("/customer/add", r -> customerAdd(s, r));
        s.route("/customer/update", r -> customerUpdate(s, r));
        s.route("/customer/del", r -> customerDel(s, r));
        s.route("/customer/visits", r -> customerVisits(s, r));
        s.route("/customer/orders", r -> customerOrders(s, r));
        s.route("/customer", r -> customerChart(s, r));
        s.route("/visit/list", r -> visitList(s, r));
        s.route("/visit/add", r -> visitAdd(s, r));
        s.route("/visit/del", r -> visitDel(s, r));
        s.route("/visit", r -> visitChart(s, r));
    }

    // ---- session ----

    static Object login(CompanyServer s, Req r) {
        Map<String, Object> user = null;
        for (Map<String, Object> u : s.db.where("users", "name", r.get("name", "").trim())) {
            user = u;
        }
        if (user == null || !Db.s(user.get("password")).equals(r.get("password", "").trim())) {
            return code(400);
        }
        if (Db.i(user.get("status")) == 0) {
            return code(300);
        }
        user.put("device", r.get("id", ""));
        r.newSession = UUID.randomUUID().toString().replace("-", "");
        s.sessions.put(r.newSession, Db.i(user.get("id")));
        Map<String, Object> params = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : s.db.company.entrySet()) {
            params.put(e.getKey(), Db.s(e.getValue()));
        }
        for (String k : new String[]{"id", "department_id", "desktop_font", "group_id", "homepage", "job", "joinDate",
                "list_number", "menu", "mobile_font", "remark", "status", "welcome"}) {
            params.put(k, Db.s(user.get(k)));
        }
        params.put("rights", s.rightsOf(Db.i(user.get("id"))));
        Map<String, Object> out = code(200);
        out.put("params", params);
        return out;
    }

    static Object duplicateLogin(CompanyServer s, Req r) {
        Integer me = r.sessionUserId();
        Map<String, Object> u = me == null ? null : s.db.byId("users", me);
        return code(u != null && !Db.s(u.get("device")).equals(r.get("id", "")) ? 777 : 200);
    }

    // ---- global ----

    static Object initData(CompanyServer s) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("productsalestype", idNames(sorted(s.db.table("salestype")), null, null));
        out.put("customerpaytypes", idNames(s.db.table("paymentmethod"), "fortype", "1"));
        out.put("orderpaytypes", idNames(s.db.table("paymentmethod"), "fortype", "0"));
        out.put("salespersons", idNames(s.db.table("users"), null, null));
        out.put("lotteryevidence", idNames(s.db.table("products"), "type", "4"));
        out.put("lotterypay", idNames(s.db.table("products"), "type", "3"));
        List<Map<String, Object>> products = new ArrayList<>();
        for (Map<String, Object> p : sorted(s.db.table("products"))) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", Db.i(p.get("id")));
            for (String k : new String[]{"name", "big_unit", "barcode", "carton_barcode", "longpinyin", "model",
                    "shortpinyin", "small_unit", "remark", "description"}) {
                m.put(k, Db.s(p.get(k)));
            }
            for (String k : new String[]{"ratio", "sort", "status", "type", "stock"}) {
                m.put(k, Db.i(p.get(k)));
            }
            m.put("buy_price", Db.d(p.get("buy_price")));
            m.put("sale_price", Db.d(p.get("sale_price")));
            products.add(m);
        }
        out.put("products", products);
        return out;
    }

    /** {id, name} of the enabled rows (status 1 or none), optionally only those whose col equals value. */
    static List<Map<String, Object>> idNames(List<Map<String, Object>> rows, String col, String value) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> t : rows) {
            if ((t.get("status") == null || Db.i(t.get("status")) == 1) && (col == null || Db.s(t.get(col)).equals(value))) {
                out.add(row("id", Db.i(t.get("id")), "name", Db.s(t.get("name"))));
            }
        }
        return out;
    }

    static List<Map<String, Object>> sorted(List<Map<String, Object>> rows) {
        List<Map<String, Object>> out = new ArrayList<>(rows);
        out.sort(Comparator.comparingInt(t -> Db.i(t.get("sort"))));
        return out;
    }

    static Object photoUpload(CompanyServer s, Req r) {
        String type = r.get("type", "");
        if (!java.util.Arrays.asList(PHOTO_TYPES).contains(type) || r.files.isEmpty()) {
            return code(300);
        }
        for (Map.Entry<String, byte[]> f : r.files.entrySet()) {
            String name = f.getKey().substring(f.getKey().lastIndexOf('/') + 1);
            s.db.files.put(type + "/" + name, f.getValue());
        }
        s.db.version++;
        return code(200);
    }

    /** The visit period holding today, as the client's visit pages compute it from visitPeroid: {first, last day}. */
    static LocalDate[] visitPeriod(CompanyServer s) {
        LocalDate t = CompanyServer.today();
        int day = t.getDayOfMonth();
        switch (Db.i(s.setting("visitPeroid", "7"))) {
            case 10:
                return day <= 10 ? new LocalDate[]{t.withDayOfMonth(1), t.withDayOfMonth(10)}
                        : day <= 20 ? new LocalDate[]{t.withDayOfMonth(11), t.withDayOfMonth(20)}
                        : new LocalDate[]{t.withDayOfMonth(21), t.withDayOfMonth(t.lengthOfMonth())};
            case 15:
                return day <= 15 ? new LocalDate[]{t.withDayOfMonth(1), t.withDayOfMonth(15)}
                        : new LocalDate[]{t.withDayOfMonth(16), t.withDayOfMonth(t.lengthOfMonth())};
            case 30:
                return new LocalDate[]{t.withDayOfMonth(1), t.withDayOfMonth(t.lengthOfMonth())};
            default:
                int dayWeek = t.getDayOfWeek().getValue() % 7 + 1; // Sunday 1 .. Saturday 7
                return new LocalDate[]{t.plusDays(1 - dayWeek - 6), t.plusDays(7 - dayWeek - 6)};
        }
    }

    /** Start of the statistics period the beginningDate setting names (week, month, season or year). */
    static LocalDate beginning(CompanyServer s) {
        LocalDate t = CompanyServer.today();
        switch (s.setting("beginningDate", "monthFirstDay")) {
            case "weekFirstDay":
                return t.with(DayOfWeek.MONDAY);
            case "seasonFirstDay":
                return t.withMonth((t.getMonthValue() - 1) / 3 * 3 + 1).withDayOfMonth(1);
            case "yearFirstDay":
                return t.withDayOfYear(1);
            default:
                return t.withDayOfMonth(1);
        }
    }

    static Object dashboard(CompanyServer s, Req r) {
        Integer user = s.userFilter(r, "客户管理");
        Db db = s.db;
        long now = CompanyServer.now();
        long monthStart = CompanyServer.start(CompanyServer.today().withDayOfMonth(1));
        long begin = CompanyServer.start(beginning(s));
        LocalDate[] period = visitPeriod(s);
        long pFrom = CompanyServer.start(period[0]), pTo = CompanyServer.start(period[1].plusDays(1)) - 1;
        int periodDays = Db.i(s.setting("visitPeroid", "7"));
        Map<String, Object> out = new LinkedHashMap<>();

        List<Map<String, Object>> customers = mine(db.table("customers"), user);
        int active = 0, suspend = 0, thisMonth = 0, done = 0, due = 0, overdue = 0;
        for (Map<String, Object> c : customers) {
            int status = Db.i(c.get("status"));
            active += status == 1 ? 1 : 0;
            suspend += status == 0 ? 1 : 0;
            thisMonth += Db.l(c.get("addDate")) >= monthStart ? 1 : 0;
            if (status == 1) {
                long last = lastVisit(db, c.get("id"));
                if (last >= pFrom && last <= pTo) {
                    done++;
                } else {
                    due++;
                    overdue += last < pFrom - periodDays * 86400L ? 1 : 0;
                }
            }
        }
        out.put("customer_active", active);
        out.put("customer_suspend", suspend);
        out.put("customer_this_month", thisMonth);
        out.put("visit_done", done);
        out.put("visit_due", due);
        out.put("visit_overdue", overdue);

        figures(s, out, "order", mine(db.table("orders"), user), begin, now);
        figures(s, out, "purchase", mine(db.table("purchases"), user), begin, now);

        Integer me = r.sessionUserId() != null ? r.sessionUserId() : Integer.valueOf(r.userId());
        int todo = 0;
        for (Map<String, Object> t : db.where("tasks", "receiver_id", me)) {
            todo += Db.i(t.get("finish")) == 0 ? 1 : 0;
        }
        out.put("task_to_do", todo);
        Map<String, Object> last = null;
        for (Map<String, Object> a : db.where("attendance", "user_id", me)) {
            if (last == null || Db.l(a.get("date_time")) >= Db.l(last.get("date_time"))) {
                last = a;
            }
        }
        out.put("last_attendance_type", last == null ? 0 : Db.i(last.get("type")));
        out.put("last_attendance_time", last == null ? 0 : Db.l(last.get("date_time")));

        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> c : latest(customers, "addDate")) {
            list.add(row("name", Db.s(c.get("name")), "user_name", s.userName(c.get("user_id")), "addDate", Db.l(c.get("addDate"))));
        }
        out.put("new_customers", list);
        list = new ArrayList<>();
        for (Map<String, Object> v : latest(mine(db.table("visits"), user), "visitDate")) {
            Map<String, Object> c = db.byId("customers", Db.i(v.get("customer_id")));
            list.add(row("name", c == null ? "" : Db.s(c.get("name")), "user_name", s.userName(v.get("user_id")),
                    "visitDate", Db.l(v.get("visitDate"))));
        }
        out.put("new_visits", list);
        list = new ArrayList<>();
        for (Map<String, Object> o : latest(mine(db.table("orders"), user), "orderDate")) {
            Map<String, Object> c = db.byId("customers", Db.i(o.get("customer_id")));
            list.add(row("name", c == null ? "" : Db.s(c.get("name")), "order_total", num(s.orderAmount(o.get("id"))),
                    "orderDate", Db.l(o.get("orderDate"))));
        }
        out.put("new_orders", list);
        list = new ArrayList<>();
        for (Map<String, Object> p : latest(mine(db.table("purchases"), user), "orderDate")) {
            Map<String, Object> c = db.byId("suppliers", Db.i(p.get("supplier_id")));
            list.add(row("name", c == null ? "" : Db.s(c.get("name")), "order_total", num(s.purchaseAmount(p.get("id"))),
                    "orderDate", Db.l(p.get("orderDate"))));
        }
        out.put("new_purchases", list);
        return out;
    }

    /** Orders or purchases: count and amount since begin, payments since begin, open and overdue balances. */
    static void figures(CompanyServer s, Map<String, Object> out, String kind, List<Map<String, Object>> rows, long begin, long now) {
        boolean order = kind.equals("order");
        int quantity = 0;
        double total = 0, paid = 0, due = 0, overdue = 0;
        for (Map<String, Object> o : rows) {
            double amount = order ? s.orderAmount(o.get("id")) : s.purchaseAmount(o.get("id"));
            double pay = order ? s.orderPaid(o.get("id")) : s.purchasePaid(o.get("id"));
            if (Db.l(o.get("orderDate")) >= begin) {
                quantity++;
                total += amount;
            }
            for (Map<String, Object> p : s.db.where(order ? "order_payments" : "purchase_payments", order ? "order_id" : "purchase_id", o.get("id"))) {
                paid += Db.l(p.get("payDate")) >= begin ? Db.d(p.get("payAmount")) : 0;
            }
            double balance = amount - pay;
            if (balance > 0.005) {
                due += balance;
                long dueDate = Db.l(o.get("dueDate"));
                overdue += dueDate > 0 && dueDate < CompanyServer.start(CompanyServer.today()) ? balance : 0;
            }
        }
        out.put(kind + "_quantity", quantity);
        out.put(kind + "_total", num(total));
        out.put(kind + "_payment_total", num(paid));
        out.put(kind + "_due_total", num(due));
        out.put(kind + "_overdue_total", num(overdue));
    }

    /** Rows of the given user (all rows when user is null). */
    static List<Map<String, Object>> mine(List<Map<String, Object>> rows, Integer user) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> x : rows) {
            if (user == null || Db.i(x.get("user_id")) == user) {
                out.add(x);
            }
        }
        return out;
    }

    /** The five newest rows by the given date. */
    static List<Map<String, Object>> latest(List<Map<String, Object>> rows, String dateKey) {
        List<Map<String, Object>> out = new ArrayList<>(rows);
        out.sort((a, b) -> Db.l(b.get(dateKey)) != Db.l(a.get(dateKey)) ? Long.compare(Db.l(b.get(dateKey)), Db.l(a.get(dateKey)))
                : Integer.compare(Db.i(b.get("id")), Db.i(a.get("id"))));
        return out.subList(0, Math.min(5, out.size()));
    }

    static long lastVisit(Db db, Object customerId) {
        long last = 0;
        for (Map<String, Object> v : db.where("visits", "customer_id", customerId)) {
            last = Math.max(last, Db.l(v.get("visitDate")));
        }
        return last;
    }

    // ---- customers ----

    static Object customerList(CompanyServer s, Req r) {
        Integer user = s.userFilter(r, "客户管理");
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> c : mine(s.db.table("customers"), user)) {
            list.add(customerInfo(s, c));
        }
        LocalDate t = CompanyServer.today();
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("from_date", CompanyServer.ymd(t.withDayOfMonth(1)));
        out.put("to_date", CompanyServer.ymd(t.withDayOfMonth(t.lengthOfMonth())));
        out.put("customers", list);
        return out;
    }

    static Map<String, Object> customerInfo(CompanyServer s, Map<String, Object> c) {
        Map<String, Object> m = new LinkedHashMap<>();
        Object id = c.get("id");
        m.put("id", Db.i(id));
        m.put("customer_id", Db.i(id));
        for (String k : new String[]{"name", "contact", "phone", "address", "remark", "photo"}) {
            m.put(k, Db.s(c.get(k)));
        }
        for (String k : new String[]{"status", "type", "size", "payment_method_id", "user_id"}) {
            m.put(k, Db.i(c.get(k)));
        }
        Map<String, Object> pm = s.db.byId("paymentmethod", Db.i(c.get("payment_method_id")));
        m.put("payment_method", pm == null ? "" : Db.s(pm.get("name")));
        String userName = s.userName(c.get("user_id"));
        m.put("user_name", userName);
        m.put("salesperson", userName);
        m.put("addDate", Db.l(c.get("addDate")));
        m.put("last_visit", lastVisit(s.db, id));
        List<Map<String, Object>> orders = s.db.where("orders", "customer_id", id);
        double sale = 0, pay = 0;
        for (Map<String, Object> o : orders) {
            sale += s.orderAmount(o.get("id"));
            pay += s.orderPaid(o.get("id"));
        }
        m.put("orderNum", orders.size());
        m.put("saleAmt", num(sale));
        m.put("payAmt", num(pay));
        m.put("due", num(sale - pay));
        m.put("distance", 0);
        for (String k : new String[]{"gps_latitude", "gps_longitude", "baidu_latitude", "baidu_longitude"}) {
            m.put(k, Db.d(c.get(k)));
        }
        return m;
    }

    static boolean nameTaken(Db db, String table, String name, Object exceptId) {
        for (Map<String, Object> x : db.where(table, "name", name)) {
            if (exceptId == null || Db.i(x.get("id")) != Db.i(exceptId)) {
                return true;
            }
        }
        return false;
    }

    static boolean validPhone(String phone) {
        return java.util.regex.Pattern.compile("\\d{5,}").matcher(phone).find();
    }

    static Object customerAdd(CompanyServer s, Req r) {
        String name = r.get("customer_name", "").trim();
        String phone = r.get("phone", "").trim();
        if (name.isEmpty() || phone.isEmpty() || r.get("address", "").trim().isEmpty() || r.get("contact", "").trim().isEmpty()) {
            return code(500);
        }
        if (nameTaken(s.db, "customers", name, null)) {
            return code(400);
        }
        if (!validPhone(phone)) {
            return code(600);
        }
        double lat = r.getDouble("latitude", 0), lng = r.getDouble("longitude", 0);
        double[] bd = CompanyServer.wgs84ToBd09(lat, lng);
        Map<String, Object> c = row("name", name, "contact", r.get("contact", "").trim(), "phone", phone,
                "address", r.get("address", "").trim(), "remark", r.get("remark", ""), "photo", r.get("photo", ",,,,,,"),
                "status", 1, "type", r.getInt("customer_type", 0), "size", r.getInt("customer_size", 0),
                "payment_method_id", r.getInt("payment_method_id", 0), "user_id", r.userId(), "addDate", CompanyServer.now(),
                "gps_latitude", lat, "gps_longitude", lng, "baidu_latitude", bd[0], "baidu_longitude", bd[1]);
        s.db.insert("customers", c);
        return code(200, Db.i(c.get("id")));
    }

    static Object customerUpdate(CompanyServer s, Req r) {
        Map<String, Object> c = s.db.byId("customers", r.getInt("id", 0));
        if (c == null) {
            return code(300);
        }
        String name = r.get("name", "").trim();
        if (name.isEmpty() || r.get("phone", "").trim().isEmpty() || r.get("address", "").trim().isEmpty()
                || r.get("contact", "").trim().isEmpty()) {
            return code(400);
        }
        if (nameTaken(s.db, "customers", name, c.get("id"))) {
            return code(500);
        }
        Map<String, Object> n = new LinkedHashMap<>(c);
        n.put("name", name);
        for (String k : new String[]{"address", "phone", "contact"}) {
            n.put(k, r.get(k, "").trim());
        }
        for (String k : new String[]{"remark", "photo"}) {
            if (r.get(k) != null) {
                n.put(k, r.get(k));
            }
        }
        for (String k : new String[]{"status", "payment_method_id", "type", "size", "user_id"}) {
            if (r.get(k) != null) {
                n.put(k, r.getInt(k, Db.i(c.get(k))));
            }
        }
        if (r.get("gps_latitude") != null && r.get("gps_longitude") != null) {
            double lat = r.getDouble("gps_latitude", 0), lng = r.getDouble("gps_longitude", 0);
            double[] bd = CompanyServer.wgs84ToBd09(lat, lng);
            n.put("gps_latitude", lat);
            n.put("gps_longitude", lng);
            n.put("baidu_latitude", bd[0]);
            n.put("baidu_longitude", bd[1]);
        }
        if (CompanyServer.GSON.toJson(n).equals(CompanyServer.GSON.toJson(c))) {
            return code(300);
        }
        c.putAll(n);
        s.db.version++;
        return code(200);
    }

    static Object customerDel(CompanyServer s, Req r) {
        int id = r.getInt("id", 0);
        if (!s.db.where("visits", "customer_id", id).isEmpty() || !s.db.where("orders", "customer_id", id).isEmpty()) {
            return code(300);
        }
        return code(s.db.delete("customers", id) ? 200 : 400);
    }

    static Object customerVisits(CompanyServer s, Req r) {
        List<Map<String, Object>> visits = new ArrayList<>();
        for (Map<String, Object> v : s.db.where("visits", "customer_id", r.getInt("id", 0))) {
            visits.add(visitInfo(s, v));
        }
        visits.sort((a, b) -> Long.compare(Db.l(b.get("visitDate")), Db.l(a.get("visitDate"))));
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("total", visits.size());
        out.put("visits", visits);
        return out;
    }

    static Object customerOrders(CompanyServer s, Req r) {
        long[] range = CompanyServer.range(r);
        Integer user = s.userFilter(r, "销售管理");
        String type = r.get("order_type_id", "all");
        List<Map<String, Object>> orders = new ArrayList<>();
        double total = 0;
        for (Map<String, Object> o : s.db.where("orders", "customer_id", r.getInt("id", 0))) {
            if (CompanyServer.in(Db.l(o.get("orderDate")), range) && (user == null || Db.i(o.get("user_id")) == user)
                    && (!type.matches("\\d+") || Db.i(o.get("sales_type_id")) == Integer.parseInt(type))) {
                orders.add(o);
                total += s.orderAmount(o.get("id"));
            }
        }
        orders.sort((a, b) -> Long.compare(Db.l(b.get("orderDate")), Db.l(a.get("orderDate"))));
        List<Object> infos = new ArrayList<>();
        for (Map<String, Object> o : orders) {
            infos.add(SalesRoutes.orderInfo(s, o));
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("orders_quantity", orders.size());
        out.put("total", num(total));
        out.put("orders", infos);
        return out;
    }

    /** Customer figures: customers before the period, new ones in it, per salesperson and per day (or month). */
    static Object customerChart(CompanyServer s, Req r) {
        Integer user = s.userFilter(r, "客户管理");
        long[] range = chartRange(r);
        List<Long> buckets = buckets(range);
        List<Map<String, Object>> customers = mine(s.db.table("customers"), user);
        int before = 0, fresh = 0;
        Map<String, Object> daily = emptyBuckets(buckets);
        for (Map<String, Object> c : customers) {
            long t = Db.l(c.get("addDate"));
            before += t < range[0] ? 1 : 0;
            if (CompanyServer.in(t, range)) {
                fresh++;
                count(daily, buckets, t);
            }
        }
        List<Map<String, Object>> perUser = new ArrayList<>();
        Map<String, Object> perUserDaily = new LinkedHashMap<>();
        for (Map<String, Object> u : s.db.table("users")) {
            if (user != null && Db.i(u.get("id")) != user) {
                continue;
            }
            int newCount = 0, total = 0;
            Map<String, Object> days = emptyBuckets(buckets);
            for (Map<String, Object> c : mine(customers, Db.i(u.get("id")))) {
                long t = Db.l(c.get("addDate"));
                total += t <= range[1] ? 1 : 0;
                if (CompanyServer.in(t, range)) {
                    newCount++;
                    count(days, buckets, t);
                }
            }
            String name = Db.s(u.get("name"));
            perUser.add(row("name", name, "newCustomer", newCount, "totalCustomer", total));
            perUserDaily.put(name, days);
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("from_date", range[0]);
        out.put("to_date", range[2]);
        out.put("totalCustomerQnty", before);
        out.put("totalNewCustomerQnty", fresh);
        out.put("salespersonCustomerQnty", perUser);
        out.put("dailyTotalCustomers", daily);
        out.put("dailySalespersonCustomers", perUserDaily);
        return out;
    }

    /** {from, to (last second), start of the to-day}; dates default to the current month. */
    static long[] chartRange(Req r) {
        LocalDate t = CompanyServer.today();
        LocalDate f = CompanyServer.day(r.get("from_date"));
        LocalDate e = CompanyServer.day(r.get("to_date"));
        f = f == null ? t.withDayOfMonth(1) : f;
        e = e == null || e.isBefore(f) ? (e == null ? t.withDayOfMonth(t.lengthOfMonth()) : f) : e;
        return new long[]{CompanyServer.start(f), CompanyServer.start(e.plusDays(1)) - 1, CompanyServer.start(e)};
    }

    /** Bucket starts: one per day, or one per month when the range spans 32 days or more (as the client draws). */
    static List<Long> buckets(long[] range) {
        List<Long> out = new ArrayList<>();
        LocalDate f = CompanyServer.dayOf(range[0]), e = CompanyServer.dayOf(range[2]);
        boolean monthly = (range[2] - range[0]) / 86400 >= 32;
        for (LocalDate d = monthly ? f.withDayOfMonth(1) : f; !d.isAfter(e); d = monthly ? d.plusMonths(1) : d.plusDays(1)) {
            out.add(CompanyServer.start(d.isBefore(f) ? f : d));
        }
        return out;
    }

    static Map<String, Object> emptyBuckets(List<Long> buckets) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (Long b : buckets) {
            m.put(String.valueOf(b), 0);
        }
        return m;
    }

    static void count(Map<String, Object> daily, List<Long> buckets, long t) {
        String key = null;
        for (Long b : buckets) {
            if (t >= b) {
                key = String.valueOf(b);
            }
        }
        if (key != null) {
            daily.put(key, Db.i(daily.get(key)) + 1);
        }
    }

    // ---- visits ----

    static Map<String, Object> visitInfo(CompanyServer s, Map<String, Object> v) {
        Map<String, Object> c = s.db.byId("customers", Db.i(v.get("customer_id")));
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", Db.i(v.get("id")));
        m.put("customer_id", Db.i(v.get("customer_id")));
        m.put("name", c == null ? "" : Db.s(c.get("name")));
        m.put("user_id", Db.i(v.get("user_id")));
        m.put("salesperson", s.userName(v.get("user_id")));
        m.put("distance", Db.s(v.get("distance")));
        m.put("result", Db.s(v.get("result")));
        m.put("photo", c == null ? "" : Db.s(c.get("photo")));
        m.put("visit_photo", Db.s(v.get("visit_photo")));
        for (String k : new String[]{"gps_latitude", "gps_longitude", "baidu_latitude", "baidu_longitude"}) {
            m.put(k, c == null ? "0" : Db.s(c.get(k)));
        }
        for (String k : new String[]{"visit_gps_latitude", "visit_gps_longitude", "visit_baidu_latitude", "visit_baidu_longitude"}) {
            m.put(k, Db.s(v.get(k)));
        }
        m.put("status", Db.i(v.get("status")));
        m.put("addDate", Db.l(v.get("addDate")));
        m.put("visitDate", Db.l(v.get("visitDate")));
        for (String k : new String[]{"contact", "address", "remark"}) {
            m.put(k, c == null ? "" : Db.s(c.get(k)));
        }
        m.put("orderNum", s.db.where("orders", "customer_id", v.get("customer_id")).size());
        return m;
    }

    static Object visitList(CompanyServer s, Req r) {
        Integer user = s.userFilter(r, "拜访管理");
        LocalDate[] period = visitPeriod(s);
        LocalDate f = CompanyServer.day(r.get("from_date")), t = CompanyServer.day(r.get("to_date"));
        f = f == null ? period[0] : f;
        t = t == null ? period[1] : t;
        long from = CompanyServer.start(f), to = CompanyServer.start(t.plusDays(1)) - 1;
        List<Map<String, Object>> visits = new ArrayList<>();
        Set<Integer> customers = new HashSet<>();
        for (Map<String, Object> v : mine(s.db.table("visits"), user)) {
            long d = Db.l(v.get("visitDate"));
            if (d >= from && d <= to) {
                visits.add(visitInfo(s, v));
                customers.add(Db.i(v.get("customer_id")));
            }
        }
        visits.sort((a, b) -> Long.compare(Db.l(b.get("visitDate")), Db.l(a.get("visitDate"))));
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("from_date", CompanyServer.ymd(f));
        out.put("to_date", CompanyServer.ymd(t));
        out.put("total", customers.size());
        out.put("visits", visits);
        return out;
    }

    static Object visitAdd(CompanyServer s, Req r) {
        Map<String, Object> c = s.db.byId("customers", r.getInt("customer_id", 0));
        String result = r.get("result", "").trim();
        if (c == null || result.isEmpty() || r.get("latitude") == null || r.get("longitude") == null) {
            return code(500);
        }
        double lat = r.getDouble("latitude", 0), lng = r.getDouble("longitude", 0);
        int distance = CompanyServer.distance(Db.d(c.get("gps_latitude")), Db.d(c.get("gps_longitude")), lat, lng);
        int allowed = Db.i(s.setting("visitDistance", "500"));
        if (allowed > 0 && distance > allowed) {
            return code(400);
        }
        double[] bd = CompanyServer.wgs84ToBd09(lat, lng);
        long visitDate = r.getInt("visitDate", 0) > 0 ? r.getInt("visitDate", 0) : CompanyServer.now();
        Map<String, Object> v = row("customer_id", Db.i(c.get("id")), "user_id", r.userId(), "visitDate", visitDate,
                "addDate", CompanyServer.now(), "result", result, "distance", distance, "visit_photo", r.get("photo", ",,,,,,"),
                "visit_gps_latitude", lat, "visit_gps_longitude", lng,
                "visit_baidu_latitude", r.getDouble("baidu_latitude", bd[0]), "visit_baidu_longitude", r.getDouble("baidu_longitude", bd[1]),
                "status", 1);
        s.db.insert("visits", v);
        return code(200, Db.i(v.get("id")));
    }

    static Object visitDel(CompanyServer s, Req r) {
        Map<String, Object> v = s.db.byId("visits", r.getInt("id", 0));
        if (v == null) {
            return code(300);
        }
        Integer me = r.sessionUserId();
        if ((me == null || Db.i(v.get("user_id")) != me) && !s.hasRight(r, "拜访管理")) {
            return code(500);
        }
        return code(s.db.delete("visits", Db.i(v.get("id"))) ? 200 : 300);
    }

    /** Visit figures: visits and customers per salesperson, visits per day (or month) in total and per salesperson. */
    static Object visitChart(CompanyServer s, Req r) {
        Integer user = s.userFilter(r, "拜访管理");
        long[] range = chartRange(r);
        List<Long> buckets = buckets(range);
        Map<String, Object> daily = emptyBuckets(buckets);
        List<Map<String, Object>> perUser = new ArrayList<>();
        Map<String, Object> perUserDaily = new LinkedHashMap<>();
        for (Map<String, Object> u : s.db.table("users")) {
            int id = Db.i(u.get("id"));
            if (user != null && id != user) {
                continue;
            }
            int visits = 0;
            Map<String, Object> days = emptyBuckets(buckets);
            for (Map<String, Object> v : s.db.where("visits", "user_id", id)) {
                long t = Db.l(v.get("visitDate"));
                if (CompanyServer.in(t, range)) {
                    visits++;
                    count(days, buckets, t);
                    count(daily, buckets, t);
                }
            }
            int customers = 0;
            for (Map<String, Object> c : s.db.where("customers", "user_id", id)) {
                customers += Db.l(c.get("addDate")) <= range[1] ? 1 : 0;
            }
            String name = Db.s(u.get("name"));
            perUser.add(row("name", name, "totalVisit", visits, "totalCustomer", customers));
            perUserDaily.put(name, days);
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("from", range[0]);
        out.put("to", range[2]);
        out.put("customerVisitCount", perUser);
        out.put("totalDailyVisits", daily);
        out.put("salespersonDailyVisits", perUserDaily);
        return out;
    }
}
