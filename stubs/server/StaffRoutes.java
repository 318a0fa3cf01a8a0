// Replacement of the app's company server (users, groups, tasks, expenses, attendance, documents, company settings,
// feedback and the data backups), written from the client's calls (scope/server-api.md).
package server;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static server.CompanyServer.code;
import static server.CompanyServer.num;
import static server.CompanyServer.row;

/**
 * Maps each staff path to a handler on the given CompanyServer through register, and each handler
 * reads its parameters from Req, reads or changes rows of s.db and returns either a code(...)
 * result (with the new row's id after an insert) or the list or map to send. Handlers that change
 * a fetched row in place then increment s.db.version themselves. Shift punches and leave records
 * first check the user's earlier attendance rows through open and openOf, then pick the nearest
 * company or customer position with place before record inserts the new row.
 */
public class StaffRoutes {
    /** Company settings that /global/parameters may not change: the service terms and the company's name in paths. */
    static final List<String> FIXED = Arrays.asList("companyLetterName", "expiration", "userQuantity");

    public static void register(final CompanyServer s) {
        s.route("/user", r -> users(s));
        s.route("/user/add", r -> userAdd(s, r));
        s.route("/user/update", r -> userUpdate(s, r));
        s.route("/user/del", r -> userDel(s, r));
        s.route("/group", r -> groups(s));
        s.route("/group/add", r -> groupSave(s, r, true));
        s.route("/group/update", r -> groupSave(s, r, false));
        s.route("/group/del", r -> groupDel(s, r));
        s.route("/task/index", r -> tasks(s, r));
        s.route("/task/add", r -> taskAdd(s, r));
        s.route("/task/finish", r -> taskSet(s, r, "finish"));
        s.route("/task/confirmation", r -> taskSet(s, r, "confirmation"));
        s.route("/task/restore", r -> taskSet(s, r, "restore"));
        s.route("/task/del", r -> taskSet(s, r, "del"));
        s.route("/expense", r -> expenses(s, r));
        s.route("/expense/add", r -> expenseSave(s, r, true));
        s.route("/expense/update", r -> expenseSave(s, r, false));
        s.route("/expense/del", r -> code(s.db.delete("expenses", r.getInt("id", 0)) ? 200 : 300));
        s.route("/attendance", r -> attendance(s, r));
        s.route("/attendance/add", r -> punch(s, r));
        s.route("/attendance/offadd", r -> leave(s, r, 7));
        s.route("/attendance/off2add", r -> leave(s, r, 9));
        s.route("/attendance/traveladd", r -> leave(s, r, 11));
        s.route("/document", r -> documents(s, r));
        s.route("/document/add", r -> documentSave(s, r, true));
        s.route("/document/update", r -> documentSave(s, r, false));
        s.route("/document/del", r -> code(s.db.delete("documents", r.getInt("id", 0)) ? 200 : 300));
        s.route("/global/parameters", r -> parameters(s, r));
        s.route("/global/feedback", r -> feedback(s, r));
        s.route("/global/dbdownload", r -> new CompanyServer.FileBody(backupName(s), s.db.toJson().getBytes(StandardCharsets.UTF_8), true));
        s.route("/global/dbimport", r -> dbImport(s, r));
        s.route("/global/dbreset", r -> dbReset(s));
        s.route("/global/dbmail", r -> dbMail(s));
    }

    /** The acting user: "u" or "user_id" if numeric, else the session's. */
    static int me(Req r) {
        int u = r.getInt("u", 0);
        return u > 0 ? u : r.userId();
    }

    // ---- users ----

    static Object users(CompanyServer s) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> u : s.db.table("users")) {
            Map<String, Object> g = s.db.byId("groups", Db.i(u.get("group_id")));
            out.add(row("id", Db.i(u.get("id")), "name", Db.s(u.get("name")), "password", Db.s(u.get("password")),
                    "welcome", Db.i(u.get("welcome")), "job", Db.i(u.get("job")), "department_id", Db.i(u.get("department_id")),
                    "joinDate", Db.s(u.get("joinDate")), "group_id", Db.i(u.get("group_id")),
                    "group_name", g == null ? "" : Db.s(g.get("name")), "status", Db.i(u.get("status")),
                    "remark", Db.s(u.get("remark")), "homepage", Db.s(u.get("homepage")),
                    "desktop_font", Db.s(u.get("desktop_font")), "mobile_font", Db.s(u.get("mobile_font")),
                    "list_number", Db.i(u.get("list_number")), "menu", Db.i(u.get("menu"))));
        }
        return out;
    }

    static Object userAdd(CompanyServer s, Req r) {
        String name = r.get("name", "").trim();
        String password = r.get("password", "").trim();
        int group = r.getInt("group_id", 0);
        if (name.isEmpty() || password.isEmpty() || group == 0) {
            return code(400);
        }
        if (!s.db.where("users", "name", name).isEmpty()) {
            return code(300);
        }
        if (s.db.table("users").size() >= Db.i(s.setting("userQuantity", "0"))) {
            return code(600);
        }
        if (s.db.byId("groups", group) == null) {
            return code(500);
        }
        Map<String, Object> u = row("name", name, "password", password, "group_id", group, "status", r.getInt("status", 1),
                "joinDate", CompanyServer.unix(r.get("joinDate"), CompanyServer.now()), "remark", r.get("remark", ""),
                "job", 3, "department_id", 3, "welcome", 1, "homepage", "/global/dashboard", "desktop_font", "100%",
                "mobile_font", "100%", "list_number", 20, "menu", 0, "device", "");
        s.db.insert("users", u);
        return code(200, Db.i(u.get("id")));
    }

    static Object userUpdate(CompanyServer s, Req r) {
        Map<String, Object> u = s.db.byId("users", r.getInt("id", 0));
        String name = r.get("name", "").trim();
        int group = r.getInt("group_id", 0);
        if (u == null) {
            return code(400);
        }
        if (name.isEmpty() || group == 0 || CompanyServer.day(r.get("joinDate")) == null) {
            return code(300);
        }
        if (CoreRoutes.nameTaken(s.db, "users", name, u.get("id"))) {
            return code(500);
        }
        Map<String, Object> n = new LinkedHashMap<>(u);
        n.put("name", name);
        if (!r.get("password", "").trim().isEmpty()) {
            n.put("password", r.get("password").trim());
        }
        n.put("joinDate", CompanyServer.unix(r.get("joinDate"), Db.l(u.get("joinDate"))));
        n.put("status", r.getInt("status", Db.i(u.get("status"))));
        n.put("remark", r.get("remark", Db.s(u.get("remark"))));
        n.put("group_id", group);
        if (CompanyServer.GSON.toJson(n).equals(CompanyServer.GSON.toJson(u)) || s.db.byId("groups", group) == null) {
            return code(400);
        }
        u.putAll(n);
        s.db.version++;
        return code(200);
    }

    static Object userDel(CompanyServer s, Req r) {
        int id = r.getInt("id", 0);
        for (String t : new String[]{"customers", "visits", "orders", "purchases"}) {
            if (!s.db.where(t, "user_id", id).isEmpty()) {
                return code(300);
            }
        }
        return code(s.db.delete("users", id) ? 200 : 400);
    }

    // ---- groups ----

    static Object groups(CompanyServer s) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> g : s.db.table("groups")) {
            StringBuilder users = new StringBuilder();
            for (Map<String, Object> u : s.db.where("users", "group_id", g.get("id"))) {
                users.append(users.length() > 0 ? "," : "").append(Db.s(u.get("name")));
            }
            out.add(row("id", Db.i(g.get("id")), "name", Db.s(g.get("name")), "remark", Db.s(g.get("remark")),
                    "users", users.toString(), "rights", s.groupRights(g)));
        }
        return out;
    }

    /** /group/add and /group/update: the name and the right[] ids 1..20. */
    static Object groupSave(CompanyServer s, Req r, boolean add) {
        String name = r.get("name", "").trim();
        Map<String, Object> group = add ? null : s.db.byId("groups", r.getInt("id", 0));
        if (name.isEmpty() || (!add && group == null)) {
            return code(add ? 300 : 400);
        }
        if (CoreRoutes.nameTaken(s.db, "groups", name, add ? null : group.get("id"))) {
            return code(add ? 400 : 300);
        }
        List<Integer> rights = new ArrayList<>();
        for (String id : r.list("right")) {
            int i = Db.i(id);
            if (i >= 1 && i <= CompanyServer.RIGHTS.length && !rights.contains(i)) {
                rights.add(i);
            }
        }
        rights.sort(null);
        if (add) {
            group = s.db.insert("groups", row("name", name, "remark", r.get("remark", ""), "rights", rights));
            return code(200, Db.i(group.get("id")));
        }
        group.put("name", name);
        group.put("rights", rights);
        s.db.version++;
        return code(200);
    }

    static Object groupDel(CompanyServer s, Req r) {
        int id = r.getInt("id", 0);
        if (!s.db.where("users", "group_id", id).isEmpty()) {
            return code(300);
        }
        return code(s.db.delete("groups", id) ? 200 : 400);
    }

    // ---- tasks ----

    /** Tabs: 1 to do (mine, open), 2 done awaiting confirmation, 3 confirmed; 4-6 the same for tasks I assigned. */
    static Object tasks(CompanyServer s, Req r) {
        int t = r.getInt("t", 1);
        int me = me(r);
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> task : s.db.table("tasks")) {
            int who = Db.i(task.get(t <= 3 ? "receiver_id" : "sender_id"));
            int finish = Db.i(task.get("finish")), confirmation = Db.i(task.get("confirmation"));
            int state = finish == 0 ? 1 : confirmation == 0 ? 2 : 3;
            if (who == me && state == (t - 1) % 3 + 1) {
                out.add(0, row("id", Db.i(task.get("id")), "parent_id", Db.i(task.get("parent_id")),
                        "sender", s.userName(task.get("sender_id")), "receiver", s.userName(task.get("receiver_id")),
                        "addDate", Db.l(task.get("addDate")), "deadline", Db.l(task.get("deadline")),
                        "finishDate", Db.l(task.get("finishDate")), "remindDay", Db.i(task.get("remindDay")),
                        "content", Db.s(task.get("content")), "finish", finish, "confirmation", confirmation));
            }
        }
        return out;
    }

    static Object taskAdd(CompanyServer s, Req r) {
        int receiver = r.getInt("receiver", 0);
        String content = r.get("content", "").trim();
        LocalDate deadline = CompanyServer.day(r.get("deadline"));
        if (receiver == 0 || content.isEmpty() || deadline == null) {
            return code(300);
        }
        int sender = r.getInt("sender", 0) > 0 ? r.getInt("sender", 0) : me(r);
        if (s.db.byId("users", receiver) == null || s.db.byId("users", sender) == null) {
            return code(400);
        }
        Map<String, Object> t = row("parent_id", 0, "sender_id", sender, "receiver_id", receiver, "content", content,
                "addDate", CompanyServer.now(), "deadline", CompanyServer.start(deadline),
                "remindDay", (int) ChronoUnit.DAYS.between(CompanyServer.today(), deadline), "finish", 0, "finishDate", 0,
                "confirmation", 0);
        s.db.insert("tasks", t);
        return code(200, Db.i(t.get("id")));
    }

    /** finish: by the task's receiver; confirmation, restore and del: by the user who assigned it. */
    static Object taskSet(CompanyServer s, Req r, String action) {
        Map<String, Object> t = s.db.byId("tasks", r.getInt("id", 0));
        if (t == null) {
            return code(400);
        }
        int me = me(r);
        if (Db.i(t.get(action.equals("finish") ? "receiver_id" : "sender_id")) != me) {
            return code(300);
        }
        switch (action) {
            case "finish":
                t.put("finish", 1);
                t.put("finishDate", CompanyServer.now());
                break;
            case "confirmation":
                if (Db.i(t.get("finish")) == 0) {
                    return code(400);
                }
                t.put("confirmation", 1);
                break;
            case "restore":
                t.put("finish", 0);
                t.put("finishDate", 0);
                t.put("confirmation", 0);
                break;
            default:
                return code(s.db.delete("tasks", Db.i(t.get("id"))) ? 200 : 400);
        }
        s.db.version++;
        return code(200);
    }

    // ---- expenses ----

    static Object expenses(CompanyServer s, Req r) {
        Integer user = s.userFilter(r, "报销管理");
        String type = r.get("type", "all");
        long[] range = CompanyServer.range(r);
        List<Map<String, Object>> list = new ArrayList<>();
        double total = 0;
        for (Map<String, Object> e : s.db.table("expenses")) {
            if ((user == null || Db.i(e.get("user_id")) == user) && CompanyServer.in(Db.l(e.get("payDate")), range)
                    && (type.isEmpty() || type.equals("all") || type.equals("全部报销") || type.equals(Db.s(e.get("type"))))) {
                list.add(row("id", Db.i(e.get("id")), "user_id", Db.i(e.get("user_id")), "name", s.userName(e.get("user_id")),
                        "amount", Db.d(e.get("amount")), "payDate", Db.l(e.get("payDate")), "invoiceNo", Db.s(e.get("invoiceNo")),
                        "type", Db.s(e.get("type")), "reason", Db.s(e.get("reason"))));
                total += Db.d(e.get("amount"));
            }
        }
        list.sort((a, b) -> Long.compare(Db.l(b.get("payDate")), Db.l(a.get("payDate"))));
        LocalDate t = CompanyServer.today();
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("from_date", r.get("from_date") != null ? r.get("from_date") : CompanyServer.ymd(t.withDayOfMonth(1)));
        out.put("to_date", r.get("to_date") != null ? r.get("to_date") : CompanyServer.ymd(t.withDayOfMonth(t.lengthOfMonth())));
        out.put("total", num(total));
        out.put("expenses", list);
        return out;
    }

    static Object expenseSave(CompanyServer s, Req r, boolean add) {
        Map<String, Object> e = add ? null : s.db.byId("expenses", r.getInt("id", 0));
        int user = r.getInt("user_id", 0);
        String type = r.get("type", "").trim(), reason = r.get("reason", "").trim();
        double amount = r.getDouble("amount", Double.NaN);
        if (user == 0 || type.isEmpty() || reason.isEmpty() || Double.isNaN(amount)) {
            return code(300);
        }
        Map<String, Object> n = row("user_id", user, "type", type, "reason", reason, "amount", amount,
                "payDate", CompanyServer.unix(r.get("payDate"), CompanyServer.start(CompanyServer.today())),
                "invoiceNo", r.get("invoiceNo", "").trim());
        if (add) {
            s.db.insert("expenses", n);
            return code(200, Db.i(n.get("id")));
        }
        if (e == null) {
            return code(400);
        }
        n.put("id", e.get("id"));
        if (CompanyServer.GSON.toJson(n).equals(CompanyServer.GSON.toJson(e))) {
            return code(400);
        }
        e.putAll(n);
        s.db.version++;
        return code(200);
    }

    // ---- attendance ----

    /** One array per day from from_date to to_date (without dates: from the first record to today), records flat. */
    static Object attendance(CompanyServer s, Req r) {
        Integer user = s.userFilter(r, "考勤管理");
        List<Map<String, Object>> rows = CoreRoutes.mine(s.db.table("attendance"), user);
        LocalDate from = CompanyServer.day(r.get("from_date")), to = CompanyServer.day(r.get("to_date"));
        if (from == null || to == null) {
            LocalDate first = CompanyServer.today(), last = first;
            for (Map<String, Object> a : rows) {
                LocalDate d = CompanyServer.dayOf(Db.l(a.get("date_time")));
                first = d.isBefore(first) ? d : first;
                last = d.isAfter(last) ? d : last;
            }
            from = from == null ? first : from;
            to = to == null ? last : to;
        }
        rows = new ArrayList<>(rows);
        rows.sort((a, b) -> Long.compare(Db.l(a.get("date_time")), Db.l(b.get("date_time"))));
        List<List<Map<String, Object>>> days = new ArrayList<>();
        for (LocalDate d = from; !d.isAfter(to); d = d.plusDays(1)) {
            List<Map<String, Object>> day = new ArrayList<>();
            for (Map<String, Object> a : rows) {
                if (CompanyServer.dayOf(Db.l(a.get("date_time"))).equals(d)) {
                    day.add(row("gps_latitude", Db.d(a.get("gps_latitude")), "gps_longitude", Db.d(a.get("gps_longitude")),
                            "baidu_latitude", Db.d(a.get("baidu_latitude")), "baidu_longitude", Db.d(a.get("baidu_longitude")),
                            "photo", flat(a.get("photo")), "name", flat(a.get("name")), "remark", flat(a.get("remark")),
                            "type", Db.i(a.get("type")), "date_time", Db.l(a.get("date_time"))));
                }
            }
            days.add(day);
        }
        return days;
    }

    /** The client cuts the attendance list at "{" and ",[": text keeps neither. */
    static String flat(Object o) {
        return Db.s(o).replace("{", "(").replace("}", ")").replace(",[", ", [");
    }

    /** The user's open leave or trip: 620 sick leave, 630 personal leave, 640 trip, 0 none. */
    static int open(CompanyServer s, int user) {
        int[] last = new int[13];
        long[] when = new long[13];
        for (Map<String, Object> a : s.db.where("attendance", "user_id", user)) {
            int type = Db.i(a.get("type"));
            if (type >= 7 && type <= 12) {
                int start = type % 2 == 1 ? type : type - 1;
                if (Db.l(a.get("date_time")) >= when[start]) {
                    when[start] = Db.l(a.get("date_time"));
                    last[start] = type;
                }
            }
        }
        return last[7] == 7 ? 620 : last[9] == 9 ? 630 : last[11] == 11 ? 640 : 0;
    }

    /** Shift punch: types 1/2, 3/4, 5/6 = on/off duty of shifts 1-3 (times attendanceTime1..6). */
    static Object punch(CompanyServer s, Req r) {
        int type = r.getInt("attendancetype", 0);
        if (type < 1 || type > 6) {
            return code(530);
        }
        int user = r.userId();
        if (s.db.byId("users", user) == null || r.get("latitude") == null || r.get("longitude") == null) {
            return code(400);
        }
        int open = open(s, user);
        if (open != 0) {
            return code(open);
        }
        int shift = (type + 1) / 2;
        boolean onDuty = type % 2 == 1;
        long now = CompanyServer.now();
        LocalDate today = CompanyServer.today();
        long shiftEnd = time(today, s.setting("attendanceTime" + (shift * 2), ""));
        if (onDuty && shiftEnd > 0 && now > shiftEnd) {
            return code(530 + shift * 10);
        }
        boolean checkedIn = false;
        for (Map<String, Object> a : s.db.where("attendance", "user_id", user)) {
            if (CompanyServer.dayOf(Db.l(a.get("date_time"))).equals(today)) {
                if (Db.i(a.get("type")) == type) {
                    return code(570);
                }
                checkedIn |= Db.i(a.get("type")) == type - 1;
            }
        }
        if (!onDuty && !checkedIn && s.setting("checkInRequest", "0").equals("1")) {
            return code(580);
        }
        double lat = r.getDouble("latitude", 0), lng = r.getDouble("longitude", 0);
        boolean orCustomer = s.setting(onDuty ? "checkInPosition" : "checkOutPosition", "company").equals("companyOrCustomer");
        Map<String, Object> place = place(s, lat, lng, orCustomer);
        int allowed = Db.i(s.setting("attendanceDistance", "0"));
        if (allowed > 0 && Db.i(place.get("distance")) > allowed) {
            return code(orCustomer ? 600 : 590);
        }
        if (place.get("cid") != null) {
            long monthStart = CompanyServer.start(today.withDayOfMonth(1));
            for (Map<String, Object> a : s.db.where("attendance", "user_id", user)) {
                if (Db.i(a.get("type")) == type && Db.l(a.get("date_time")) >= monthStart
                        && Db.s(a.get("cid")).equals(Db.s(place.get("cid")))) {
                    return code(610);
                }
            }
        }
        return record(s, user, type, lat, lng, r.get("photo", ",,,"), r.get("remark", ""), place);
    }

    /** Leave and trips: start type 7/9/11 opens, start + 1 closes. */
    static Object leave(CompanyServer s, Req r, int start) {
        int type = r.getInt("attendancetype", 0);
        int user = r.userId();
        double lat = r.getDouble("latitude", 0), lng = r.getDouble("longitude", 0);
        if (type != start && type != start + 1 || s.db.byId("users", user) == null) {
            return code(400);
        }
        if (lat == 0 && lng == 0) {
            return code(600);
        }
        int open = open(s, user);
        if (type == start && open != 0) {
            return code(open);
        }
        if (type == start + 1 && !openOf(s, user, start)) {
            return code(650);
        }
        return record(s, user, type, lat, lng, "", r.get("remark", ""), place(s, lat, lng, true));
    }

    static boolean openOf(CompanyServer s, int user, int start) {
        Map<String, Object> last = null;
        for (Map<String, Object> a : s.db.where("attendance", "user_id", user)) {
            int t = Db.i(a.get("type"));
            if ((t == start || t == start + 1) && (last == null || Db.l(a.get("date_time")) >= Db.l(last.get("date_time")))) {
                last = a;
            }
        }
        return last != null && Db.i(last.get("type")) == start;
    }

    static Object record(CompanyServer s, int user, int type, double lat, double lng, String photo, String remark,
                         Map<String, Object> place) {
        double[] bd = CompanyServer.wgs84ToBd09(lat, lng);
        Map<String, Object> a = row("user_id", user, "type", type, "date_time", CompanyServer.now(), "gps_latitude", lat,
                "gps_longitude", lng, "baidu_latitude", bd[0], "baidu_longitude", bd[1], "photo", photo, "remark", remark,
                "name", place.get("name"), "distance", place.get("distance"), "cid", place.get("cid") == null ? 0 : place.get("cid"));
        s.db.insert("attendance", a);
        return code(200, Db.i(a.get("id")));
    }

    static boolean companyUnset(CompanyServer s) {
        return Db.d(s.setting("companyLatitude", "0")) == 0 && Db.d(s.setting("companyLongitude", "0")) == 0;
    }

    /**
     * The nearest of the company and (if asked) the customers: name, distance (m) and cid (none for the company). A
     * company whose position is not set counts as here.
     */
    static Map<String, Object> place(CompanyServer s, double lat, double lng, boolean customers) {
        Map<String, Object> best = row("name", s.setting("companyName", ""), "distance", companyUnset(s) ? 0
                : CompanyServer.distance(lat, lng, Db.d(s.setting("companyLatitude", "0")), Db.d(s.setting("companyLongitude", "0"))));
        for (Map<String, Object> c : customers ? s.db.table("customers") : new ArrayList<Map<String, Object>>()) {
            int d = CompanyServer.distance(lat, lng, Db.d(c.get("gps_latitude")), Db.d(c.get("gps_longitude")));
            if (d < Db.i(best.get("distance"))) {
                best = row("name", Db.s(c.get("name")), "distance", d, "cid", Db.i(c.get("id")));
            }
        }
        return best;
    }

    /** Today's "HH:mm" as unix seconds, 0 if not set. */
    static long time(LocalDate day, String hhmm) {
        String[] p = hhmm.trim().split(":");
        try {
            return CompanyServer.start(day) + Integer.parseInt(p[0].trim()) * 3600L + (p.length > 1 ? Integer.parseInt(p[1].trim()) * 60L : 0);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // ---- documents ----

    /** Documents, newest first; the reader's name joins each one's "viewed". */
    static Object documents(CompanyServer s, Req r) {
        Integer me = r.sessionUserId();
        String reader = me == null ? "" : s.userName(me);
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> d : s.db.table("documents")) {
            String viewed = Db.s(d.get("viewed"));
            if (!reader.isEmpty() && !Arrays.asList(viewed.split(",")).contains(reader)) {
                viewed = viewed.isEmpty() ? reader : viewed + "," + reader;
                d.put("viewed", viewed);
                s.db.version++;
            }
            out.add(0, row("id", Db.i(d.get("id")), "type", Db.s(d.get("type")), "title", Db.s(d.get("title")),
                    "content", Db.s(d.get("content")), "viewed", viewed, "date", Db.l(d.get("date"))));
        }
        return out;
    }

    static Object documentSave(CompanyServer s, Req r, boolean add) {
        Map<String, Object> d = add ? null : s.db.byId("documents", r.getInt("id", 0));
        String title = r.get("title", "").trim(), content = r.get("content", "").trim();
        if (title.isEmpty() || content.isEmpty()) {
            return code(400);
        }
        long date = CompanyServer.unix(r.get("date"), CompanyServer.now());
        if (add) {
            Map<String, Object> n = s.db.insert("documents", row("type", "", "title", title, "content", content, "date", date, "viewed", ""));
            return code(200, Db.i(n.get("id")));
        }
        if (d == null || (title.equals(Db.s(d.get("title"))) && content.equals(Db.s(d.get("content"))))) {
            return code(300);
        }
        d.put("title", title);
        d.put("content", content);
        d.put("date", date);
        s.db.version++;
        return code(200);
    }

    // ---- company settings, feedback, data ----

    static Object parameters(CompanyServer s, Req r) {
        for (Map.Entry<String, List<String>> e : r.params.entrySet()) {
            if (!e.getKey().equals("client") && !FIXED.contains(e.getKey()) && s.db.company.containsKey(e.getKey())) {
                s.db.company.put(e.getKey(), e.getValue().get(0));
            }
        }
        s.db.version++;
        return code(200);
    }

    static Object feedback(CompanyServer s, Req r) {
        if (r.get("feedback", "").trim().isEmpty()) {
            return code(300);
        }
        Map<String, Object> f = row("date", CompanyServer.now());
        for (String k : new String[]{"sender", "mailbox", "phone", "address", "latitude", "longitude", "feedback"}) {
            f.put(k, r.get(k, ""));
        }
        s.db.insert("feedback", f);
        return code(200);
    }

    static String backupName(CompanyServer s) {
        return s.setting("companyLetterName", CompanyServer.COMPANY) + "-backup-"
                + java.time.LocalDateTime.now(CompanyServer.ZONE).format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")) + ".json";
    }

    /** Restores a backup file; the company's service terms stay those held. */
    static Object dbImport(CompanyServer s, Req r) {
        byte[] file = r.files.get(r.get("file", ""));
        if (file == null && !r.files.isEmpty()) {
            file = r.files.values().iterator().next();
        }
        if (file == null || file.length == 0) {
            return code(300);
        }
        Map<String, Object> kept = new LinkedHashMap<>();
        for (String k : FIXED) {
            kept.put(k, s.db.company.get(k));
        }
        String backup = s.db.toJson();
        try {
            s.db.fromJson(new String(file, StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            s.db.fromJson(backup);
            return code(400);
        }
        s.db.company.putAll(kept);
        return code(200);
    }

    /** Deletes every record and photo; the settings stay, and one administrator admin/admin holds every right. */
    static Object dbReset(CompanyServer s) {
        Map<String, Object> company = s.db.company;
        s.db.reset();
        s.db.company.putAll(company);
        s.seedAdmin("admin", "admin");
        return code(200);
    }

    /** No mail leaves here: the backup is written to the mail folder (java.io.tmpdir/company-server-mail/{mailbox}/). */
    static Object dbMail(CompanyServer s) throws Exception {
        String mailbox = s.setting("mailbox", "").trim();
        if (mailbox.isEmpty()) {
            return code(300);
        }
        File dir = new File(new File(System.getProperty("java.io.tmpdir"), "company-server-mail"), mailbox.replaceAll("[^\\w@.-]", "_"));
        dir.mkdirs();
        Files.write(new File(dir, backupName(s)).toPath(), s.db.toJson().getBytes(StandardCharsets.UTF_8));
        return code(200);
    }
}
