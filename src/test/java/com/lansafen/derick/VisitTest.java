/*
 * Checks the app's visit tab against the local server, running on Robolectric through the shared
 * helpers of AppTest. Each test first creates its users, customers, products and visits over the
 * server's HTTP API with customer, visit, user and products, then signs in with startMain.
 * visitPage then opens one sub-page: 0 lists visits, 1 and 2 list customers not visited this
 * period or overdue, 3 finds nearby customers and opens the add-visit dialog, and 4 charts visits
 * per salesperson. Assertions read list rows, dialogs, toasts, the server's data and static app
 * state such as VisitListPager.visits and GlobalConfig.products.
 */
package com.lansafen.derick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lansafen.derick.app.BasePager;
import com.lansafen.derick.customer.CustomerBase;
import com.lansafen.derick.domain.VisitInfo;
import com.lansafen.derick.global.GlobalConfig;
import com.lansafen.derick.tabs.VisitPage;
import com.lansafen.derick.util.PhotoUtils;
import com.lansafen.derick.util.PreferenceUtils;
import com.lansafen.derick.visit.VisitListPager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import server.CompanyServer;

/** Visits. */
public class VisitTest extends AppTest {
    /** As in a fresh process, the dashboard reloads the customers the visit pages start from; location granted. */
    @Before
    public void freshStart() {
        freshLists();
        // The flag is static and outlives a single test; setting it before each test keeps one
        // test's customer list from carrying into the next.
        GlobalConfig.customerDirty = true;
        // The nearby page and the add-visit dialog read the position that locate feeds, so they
        // need fine location granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    // ---- data set up beforehand through the server's HTTP API ----

    /** A customer of the given user at the given place; returns its id. */
    private int customer(int user, String name, double lat, double lng) throws Exception {
        // Phone, address, contact, payment and type are fixed, so only the owner, name and
        // coordinates vary between customers. A latitude step of 0.001 puts a customer about 111 m
        // north of one at 30.0, and 0.01 puts it about 1.1 km north.
        return new JSONObject(get("/customer/add?client=android&user_id=" + user + "&customer_name=" + enc(name)
                + "&phone=13800001111&address=a&contact=c&payment_method_id=1&customer_type=1&customer_size=1"
                + "&latitude=" + lat + "&longitude=" + lng)).getInt("insert_id");
    }

    /** A visit by the user at the given place, at unix time when (0 = now), with its photo field; returns its id. */
    private int visit(int user, int customerId, String result, double lat, double lng, long when, String photo) throws Exception {
        // With when 0 no visitDate is sent, so the server stamps the visit itself; a null photo
        // sends no photo field at all.
        return new JSONObject(get("/visit/add?client=android&user_id=" + user + "&customer_id=" + customerId
                + "&result=" + enc(result) + "&latitude=" + lat + "&longitude=" + lng
                + (when > 0 ? "&visitDate=" + when : "") + (photo != null ? "&photo=" + enc(photo) : ""))).getInt("insert_id");
    }

    private static long noon(LocalDate d) {
        // Noon in the server's zone keeps a dated visit on the intended calendar day whatever zone
        // the JVM runs in, since the period filters compare days.
        return d.atTime(12, 0).atZone(CompanyServer.ZONE).toEpochSecond();
    }

    private int user(String name) throws Exception {
        // Every added user is in group 1 with password "1"; the id is the server's insert_id.
        return new JSONObject(get("/user/add?client=android&name=" + enc(name) + "&password=1&group_id=1")).getInt("insert_id");
    }

    // ---- the app's screens ----

    /** Opens the visit tab and its sub-page n as a user does; returns that page. */
    private BasePager visitPage(int n) {
        // The visit tab is checked only once customers are loaded and its button is enabled.
        waitFor(() -> CustomerBase.customers != null && main.findViewById(R.id.rb_visit).isEnabled());
        ((RadioButton) main.findViewById(R.id.rb_visit)).setChecked(true);
        // The adapter is static and set only when the tab builds its pager, so it also tells when
        // the tab has opened.
        waitFor(() -> VisitPage.adapter != null);
        // as the pager stands once its scroll has ended (Robolectric draws no frames to run the scroll)
        VisitPage.viewPager.setCurrentItem(n, false);
        idle();
        // subPage, from AppTest, returns the pager object shown at position n.
        return subPage(VisitPage.adapter, n);
    }

    private static ListView list(BasePager page) {
        // The pull-to-refresh view wraps the real ListView; rows and adapter are read from the
        // inner one.
        return ((PullToRefreshListView) page.view.findViewById(R.id.lv_customer_list)).getRefreshableView();
    }

    private static View row(BasePager page, int i) {
        return row(list(page), i);
    }

    /** Waits until the visit list holds the given number of visits. */
    private static void waitForVisits(BasePager page, int n) {
        // The adapter is null until the page's first load, so it is checked before its count; the
        // count must equal n exactly, not merely reach it.
        waitFor(() -> list(page).getAdapter() != null && list(page).getAdapter().getCount() == n);
    }

    // ---- list, filter, map ----

    @Test
    public void listsTheVisitsOfThePeriod() throws Exception {
        // The two shops are 0.01° of latitude apart, about 1.1 km.
        int a = customer(1, "甲店", 30.0, 120.0), b = customer(1, "乙店", 30.01, 120.0);
        long now = CompanyServer.now();
        // Times now-1, now-2 and now-3 fix the order: the list shows the newest first, so row 2 is
        // the oldest, the visit to 乙店.
        visit(1, a, "好", 30.0, 120.0, now - 1, null);
        visit(1, a, "再访", 30.0, 120.0, now - 2, null);
        visit(1, b, "产品A:存1, 销2, 摆3<br />一般", 30.01, 120.0, now - 3, null);
        // The first of this month minus three days always lies in the previous month, so this
        // visit falls outside the current period and the list holds 3, not 4.
        visit(1, b, "上月", 30.01, 120.0, noon(CompanyServer.today().withDayOfMonth(1).minusDays(3)), null);
        startMain("demo", "demo");
        BasePager page = visitPage(0);
        waitForVisits(page, 3);
        // The count is of distinct customers, a and b, though three visits are listed.
        assertEquals("已拜访客户 2", text(page.view, R.id.visit_quantity));
        // The preference holds one id per listed visit, newest first and framed by commas: a, a,
        // then b.
        assertEquals("," + a + "," + a + "," + b + ",", PreferenceUtils.getString2(main, "visitedCustomersId", ""));
        View first = row(page, 2);
        assertEquals("乙店", text(first, R.id.tv_customer_name));
        // The stored "<br />" is shown as a line break.
        assertEquals("产品A:存1, 销2, 摆3\n一般", text(first, R.id.tv_visit_result));
        // The visit was made at the customer's own coordinates, hence 0 m.
        assertEquals("距离: 0米", text(first, R.id.tv_visit_distance));
    }

    @Test
    public void filtersVisitsByStartDateAndUser() throws Exception {
        int wang = user("小王");
        int a = customer(1, "甲店", 30.0, 120.0);
        // The 5th of the month two months back; with today in May that is 5 March, so from+29 is 3
        // April and the later 本期 visit falls outside the filtered window.
        LocalDate from = CompanyServer.today().withDayOfMonth(5).minusMonths(2);
        visit(1, a, "在期内", 30.0, 120.0, noon(from.plusDays(5)), null);
        visit(wang, a, "别人的", 30.0, 120.0, noon(from.plusDays(5)), null);
        visit(1, a, "期前", 30.0, 120.0, noon(from.minusDays(1)), null);
        visit(1, a, "本期", 30.0, 120.0, 0, null);
        startMain("demo", "demo");
        BasePager page = visitPage(0);
        // Before filtering, the default period (this month) shows only the visit made now.
        waitForVisits(page, 1);
        page.view.findViewById(R.id.visit_filter).performClick();
        AlertDialog filter = ShadowAlertDialog.getLatestAlertDialog();
        filter.findViewById(R.id.tv_visit_from_date).performClick();
        pickDate(from);
        pick(filter.findViewById(R.id.tv_visit_user), "demo");
        // Picking the start date fills the end date 29 days later, a 30-day window counted
        // inclusively.
        assertEquals(from.plusDays(29).toString(), text(filter, R.id.tv_visit_to_date));
        filter.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Of the four visits only 在期内 is inside the window and by demo: 别人的 is another user's, 期前
        // is the day before the start, 本期 is after the end.
        waitFor(() -> VisitListPager.visits != null && VisitListPager.visits.size() == 1
                && VisitListPager.visits.get(0).result.equals("在期内"));
        assertEquals(from.toString(), text(page.view, R.id.visit_list_from_date));
        assertEquals("已拜访客户 1", text(page.view, R.id.visit_quantity));
    }

    @Test
    public void mapsTheVisits() throws Exception {
        int a = customer(1, "甲店", 30.0, 120.0);
        visit(1, a, "好", 30.001, 120.001, 0, null);
        startMain("demo", "demo");
        BasePager page = visitPage(0);
        waitForVisits(page, 1);
        page.view.findViewById(R.id.visit_map).performClick();
        // The first dialog the map button opens is dismissed; the assertions work on the dialog
        // from the second click.
        ShadowDialog.getLatestDialog().dismiss();
        page.view.findViewById(R.id.visit_map).performClick();
        Dialog map = ShadowDialog.getLatestDialog();
        assertEquals("客户地图", text(map, R.id.tv_title));
        assertTrue(shadowOf((WebView) map.findViewById(R.id.wv_content)).getLastLoadedUrl().endsWith("/map.html"));
        // The map page holds coordinates converted with wgs84ToBd09 and written second element
        // first, "a|b" as bd[1]|bd[0].
        double[] bd = CompanyServer.wgs84ToBd09(30.001, 120.001);
        String html = mapPage();
        // Counts occurrences as pieces minus one: a single "结果:好" splits the page into two pieces.
        assertEquals(1, html.split("结果:好").length - 1);
        assertTrue(html.contains("甲店"));
        assertTrue(html.contains("point:\"" + bd[1] + "|" + bd[0] + "\""));
    }

    // ---- photos, place, delete ----

    @Test
    public void showsAVisitsPhotos() throws Exception {
        int a = customer(1, "甲店", 30.0, 120.0);
        // The 80×60 JPEG is stored before the visit that names it, so the app can load it when the
        // photo is opened.
        uploadPhoto("visit", "1_100.jpg", jpeg(80, 60));
        long now = CompanyServer.now();
        visit(1, a, "无照片", 30.0, 120.0, now - 2, null);
        // The photo field is comma separated with a slot per photo; here only the first slot is
        // filled.
        visit(1, a, "有照片", 30.0, 120.0, now - 1, "1_100.jpg,,,,,,");
        startMain("demo", "demo");
        BasePager page = visitPage(0);
        waitForVisits(page, 2);
        // Row 1 is the older visit, the one without photos, so its photo link is hidden.
        assertEquals(View.GONE, row(page, 1).findViewById(R.id.tv_visit_photo).getVisibility());
        View withPhoto = row(page, 0);
        assertEquals(View.VISIBLE, withPhoto.findViewById(R.id.tv_visit_photo).getVisibility());
        withPhoto.findViewById(R.id.tv_visit_photo).performClick();
        assertEquals("长按图片保存到本地", toast());
        // PhotoUtils keeps the image views it shows in a private static list, read here by
        // reflection.
        ArrayList<ImageView> photos = ReflectionHelpers.getStaticField(PhotoUtils.class, "photoViews");
        assertEquals(1, photos.size());
        waitFor(() -> photos.get(0).getDrawable() != null);
        // The decoded drawable is 80 wide, the width of the uploaded JPEG.
        assertEquals(80, photos.get(0).getDrawable().getIntrinsicWidth());
    }

    @Test
    public void showsWhereAVisitWasMade() throws Exception {
        int a = customer(1, "甲店", 30.0, 120.0);
        // 0.002° of latitude north of the shop, about 222 m, the distance the map page must show.
        visit(1, a, "好", 30.002, 120.0, 0, null);
        startMain("demo", "demo");
        BasePager page = visitPage(0);
        waitForVisits(page, 1);
        row(page, 0).findViewById(R.id.tv_visit_location).performClick();
        Dialog map = ShadowDialog.getLatestDialog();
        assertEquals("拜访位置", text(map, R.id.tv_title));
        double[] shop = CompanyServer.wgs84ToBd09(30.0, 120.0), seen = CompanyServer.wgs84ToBd09(30.002, 120.0);
        String html = mapPage();
        // The map is centred on the shop's converted point, given with index 1 first as in the
        // point strings.
        assertTrue(html.contains("new BMap.Point(" + shop[1] + "," + shop[0] + ")"));
        assertTrue(html.contains("甲店") && html.contains("point:\"" + shop[1] + "|" + shop[0] + "\""));
        assertTrue(html.contains("拜访位置") && html.contains("拜访距离:222") && html.contains("point:\"" + seen[1] + "|" + seen[0] + "\""));
    }

    @Test
    public void deletesAVisit() throws Exception {
        int a = customer(1, "甲店", 30.0, 120.0);
        long now = CompanyServer.now();
        int keep = visit(1, a, "留下", 30.0, 120.0, now - 2, null);
        visit(1, a, "删掉", 30.0, 120.0, now - 1, null);
        startMain("demo", "demo");
        BasePager page = visitPage(0);
        waitForVisits(page, 2);
        // settle, from AppTest, runs before the delete control is clicked.
        settle();
        // Row 0 is the newer visit, 删掉, since the list is newest first.
        row(page, 0).findViewById(R.id.tv_visit_del).performClick();
        confirm();
        waitForToast("删除拜访记录成功");
        assertEquals(1, list(page).getAdapter().getCount());
        assertEquals("留下", ((VisitInfo) list(page).getAdapter().getItem(0)).result);
        // Checks on the server too: the one remaining visit is the kept one, by id.
        JSONArray left = new JSONObject(get("/visit/list?client=android&user_id=all")).getJSONArray("visits");
        assertEquals(1, left.length());
        assertEquals(keep, left.getJSONObject(0).getInt("id"));
    }

    // ---- not visited, overdue ----

    /** Customers: visited now, never, 70 days ago, and on the last day before this period (month). */
    private void visitHistory() throws Exception {
        // The period is the calendar month, so its start is the first of this month.
        LocalDate periodStart = CompanyServer.today().withDayOfMonth(1);
        int now = customer(1, "今访", 30.0, 120.0), never = customer(1, "未访", 30.0, 120.0);
        int old = customer(1, "久未", 30.0, 120.0), last = customer(1, "上期", 30.0, 120.0);
        visit(1, now, "好", 30.0, 120.0, 0, null);
        visit(1, old, "好", 30.0, 120.0, noon(CompanyServer.today().minusDays(70)), null);
        // The day before the first of the month is the last day of the previous period.
        visit(1, last, "好", 30.0, 120.0, noon(periodStart.minusDays(1)), null);
    }

    private static List<String> names(BasePager page) {
        List<String> out = new ArrayList<>();
        ListAdapter rows = list(page).getAdapter();
        // A null adapter, before the page has loaded, gives an empty list rather than failing.
        for (int i = 0; rows != null && i < rows.getCount(); i++) {
            out.add(text(row(page, i), R.id.tv_customer_name));
        }
        // A null comparator sorts by natural order, so the assertions do not depend on the order
        // the page shows rows in.
        out.sort(null);
        return out;
    }

    @Test
    public void listsCustomersNotVisitedThisPeriod() throws Exception {
        visitHistory();
        startMain("demo", "demo");
        BasePager page = visitPage(1);
        waitFor(() -> names(page).size() == 3);
        // Everyone but 今访: 上期 was visited only before this period started.
        assertEquals(List.of("上期", "久未", "未访"), names(page));
        // The not-visited page starts its range at the first of the current month.
        assertEquals(CompanyServer.today().withDayOfMonth(1).toString(), text(page.view, R.id.customer_list_from_date));
    }

    @Test
    public void listsCustomersWhoseVisitIsOverdue() throws Exception {
        visitHistory();
        startMain("demo", "demo");
        BasePager page = visitPage(2);
        waitFor(() -> names(page).size() == 2);
        // 上期, visited the day before the period, is not overdue, while 久未, visited 70 days ago,
        // and 未访, never visited, are.
        assertEquals(List.of("久未", "未访"), names(page));
    }

    // ---- nearby ----

    @Test
    public void findsNearbyCustomersFromThePosition() throws Exception {
        // Customers about 1.1 km, 333 m and 111 m north of the position fed below; only the two
        // within 500 m are expected.
        customer(1, "远店", 30.01, 120.0);
        customer(1, "三百米", 30.003, 120.0);
        customer(1, "一百米", 30.001, 120.0);
        startMain("demo", "demo");
        BasePager page = visitPage(3);
        // no fix yet: no list, the page's loading text waits for the position
        assertEquals(null, list(page).getAdapter());
        assertEquals("正在获取位置信息...", text(page.view, R.id.progressbar_text));
        locate(30.0, 120.0);
        // Runs the main looper's tasks due within the next 3 seconds of its clock, so work queued
        // after the fix gets to run.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        BasePager nearby = page;
        waitFor(() -> list(nearby).getAdapter() != null);
        // Rows are sorted nearest first.
        assertEquals("一百米", text(row(nearby, 0), R.id.tv_customer_name));
        assertEquals("三百米", text(row(nearby, 1), R.id.tv_customer_name));
        assertEquals(2, list(nearby).getAdapter().getCount());
        // Two customers, and the customers created here carry no debt, hence 0.
        assertEquals("客户数 2   欠款额 0", text(nearby.view, R.id.customer_list_quantity));
    }

    @Test
    public void saysWhenNoCustomerIsNearby() throws Exception {
        customer(1, "远店", 30.01, 120.0);
        startMain("demo", "demo");
        // Here the position is fed before the page opens, unlike the previous test.
        locate(30.0, 120.0);
        BasePager nearby = visitPage(3);
        waitFor(() -> nearby.view.findViewById(R.id.rl_no_data).getVisibility() == View.VISIBLE);
        // The one customer is about 1.1 km away, beyond the 500 m search.
        assertEquals("500米內没有搜索到客户", text(nearby.view, R.id.rl_no_data_text));
    }

    // ---- record a visit ----

    /** A company's base data: n products, plus a prize and an evidence, a sales type, payment methods. */
    private void products(int n) throws Exception {
        // The same zero stock and prices and ratio 1 for every product.
        String numbers = "&stock=0&ratio=1&sale_price=0&buy_price=0";
        // Sort i keeps 产品1 first, so the first row of the add-visit dialog is 产品1.
        for (int i = 1; i <= n; i++) {
            get("/product/add?client=android&name=" + enc("产品" + i) + "&sort=" + i + numbers);
        }
        get("/product/add?client=android&type=3&sort=9&name=" + enc("奖品") + numbers);
        get("/product/add?client=android&type=4&sort=9&name=" + enc("瓶盖") + numbers);
        get("/salestype/add?client=android&sort=1&name=" + enc("销售"));
        get("/paymentmethod/add?client=android&fortype=0&name=" + enc("现金"));
        get("/paymentmethod/add?client=android&fortype=1&name=" + enc("月结"));
    }

    /** Opens the add-visit dialog from the customer's row on the nearby page (CR-menu 新拜访). */
    private Dialog openAddVisit(double lat, double lng) {
        // The position is fed before the nearby page opens, so its list can load without waiting
        // for a fix.
        locate(lat, lng);
        BasePager nearby = visitPage(3);
        waitFor(() -> list(nearby).getAdapter() != null);
        // Row 0 is the nearest customer.
        row(nearby, 0).findViewById(R.id.tv_new_visit).performClick();
        idle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void recordsAVisitWithProductCheckAndPhoto() throws Exception {
        // Four products plus the prize and the evidence make six.
        products(4);
        int shop = customer(1, "甲店", 30.0, 120.0);
        startMain("demo", "demo");
        Dialog d = openAddVisit(30.001, 120.0);
        TextView submit = d.findViewById(R.id.btn_visit_add_submit);
        assertEquals("提交", submit.getText().toString());
        // The position is 0.001° of latitude north of the shop, shown as 110 m.
        assertTrue(text(d, R.id.tv_location).endsWith("110米"));
        android.view.ViewGroup lines = d.findViewById(R.id.rl_visit_add_product);
        // With six products the dialog starts with five product rows;
        // addVisitShowsAtMostOneRowPerProduct shows three rows for three products.
        assertEquals(5, lines.getChildCount());
        // The first row's edit fields in layout order are stock, sales and display, matching 存10,
        // 销5, 摆3 in the stored result.
        List<View> first = views(lines.getChildAt(0), v -> v instanceof EditText);
        ((EditText) first.get(0)).setText("10");
        ((EditText) first.get(1)).setText("5");
        ((EditText) first.get(2)).setText("3");
        type(d, R.id.visit_add_remark, "陈列良好");
        d.findViewById(R.id.customer_photo_door).performClick();
        takePhoto();
        assertEquals(View.VISIBLE, d.findViewById(R.id.customer_photo_door_del).getVisibility());
        submit.performClick();
        // "新增拜访成功", then the upload of the photo replaces that text in the app's one toast
        waitForToast("照片上传成功");
        assertFalse(d.isShowing());
        // After a successful submit the tab returns to the visit list, sub-page 0.
        assertEquals(0, VisitPage.viewPager.getCurrentItem());
        waitFor(() -> VisitListPager.visits != null && VisitListPager.visits.size() == 1);
        VisitInfo v = VisitListPager.visits.get(0);
        assertEquals(shop, v.customer_id);
        // Only the row with numbers entered appears, then the remark after "<br />".
        assertEquals("产品1:存10, 销5, 摆3<br />陈列良好", v.result);
        assertTrue(v.visit_photo.matches("1_\\d+\\.jpg,,,,,,"));
        // The photo, named in the first slot, is stored under the company's visit folder; dropping
        // the commas yields the file name.
        assertTrue(get("/data/demo/visit/" + v.visit_photo.replace(",", "")).length() > 0);
    }

    /** The views under v that match, in layout order. */
    private static List<View> views(View v, java.util.function.Predicate<View> match) {
        List<View> out = new ArrayList<>();
        // A matching view is not searched further, so a match nested inside another match is not
        // returned.
        if (match.test(v)) {
            out.add(v);
        } else if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                out.addAll(views(((android.view.ViewGroup) v).getChildAt(i), match));
            }
        }
        return out;
    }

    @Test
    public void addVisitShowsAtMostOneRowPerProduct() throws Exception {
        products(1);
        customer(1, "甲店", 30.0, 120.0);
        startMain("demo", "demo");
        // Waits for the three products to be loaded before the dialog builds its rows from them.
        waitFor(() -> GlobalConfig.products != null && GlobalConfig.products.length == 3);
        Dialog d = openAddVisit(30.0, 120.0);
        // One ordinary product plus prize and evidence give three rows, as many as products.
        assertEquals(3, ((android.view.ViewGroup) d.findViewById(R.id.rl_visit_add_product)).getChildCount());
        d.findViewById(R.id.visit_product_add).performClick();
        assertEquals("已足够显示全部产品种类了", toast());
    }

    @Test
    public void addVisitChecksItsInput() throws Exception {
        // The parameter makes the door photo required, which gives the 请拍门头照片 check below.
        products(4);
        get("/global/parameters?client=android&visit_photo_door=1");
        customer(1, "甲店", 30.0, 120.0);
        startMain("demo", "demo");
        Dialog d = openAddVisit(30.0, 120.0);
        View submit = d.findViewById(R.id.btn_visit_add_submit);
        // Checks run in a fixed order: empty visit first, then an unnamed product row, then the
        // door photo, then distance.
        submit.performClick();
        assertEquals("请填写拜访情况", toast());
        d.findViewById(R.id.visit_product_add).performClick();
        submit.performClick();
        // The added sixth row has no product chosen yet.
        assertEquals("请选择第6项产品名称", toast());
        d.findViewById(R.id.visit_product_add).performClick();
        assertEquals("已足够显示全部产品种类了", toast());
        type(d, R.id.visit_add_remark, "路过");
        // the picked product fills row 6; then the required door photo is missing
        views(((android.view.ViewGroup) d.findViewById(R.id.rl_visit_add_product)).getChildAt(5),
                v -> v instanceof TextView && !(v instanceof EditText)).get(0).performClick();
        // Chooses the evidence product for that row.
        choose("瓶盖");
        submit.performClick();
        assertEquals("请拍门头照片", toast());
        d.findViewById(R.id.customer_photo_door).performClick();
        takePhoto();
        // Moving the position about 1.1 km away after opening the dialog still trips the distance
        // check, so the check uses the position at submit time.
        locate(30.01, 120.0);
        submit.performClick();
        assertEquals("距离客户太远", toast());
    }

    @Test
    public void serverRefusesBadVisits() throws Exception {
        // A group with right 10 and a user in it who is not user 1.
        int clerks = new JSONObject(get("/group/add?client=android&name=" + enc("业务员") + "&right[]=10")).getInt("insert_id");
        int clerk = new JSONObject(get("/user/add?client=android&name=xw&password=1&group_id=" + clerks)).getInt("insert_id");
        int a = customer(1, "甲店", 30.0, 120.0);
        // A position about 1.1 km from the customer is answered with 400.
        assertEquals(400, new JSONObject(get("/visit/add?client=android&user_id=1&customer_id=" + a
                + "&result=x&latitude=30.01&longitude=120.0")).getInt("response_code"));
        // An empty result is answered with 500.
        assertEquals(500, new JSONObject(get("/visit/add?client=android&user_id=1&customer_id=" + a
                + "&result=&latitude=30.0&longitude=120.0")).getInt("response_code"));
        int v = visit(1, a, "好", 30.0, 120.0, 0, null);
        // The clerk may not delete user 1's visit: 500.
        assertEquals(500, new JSONObject(get("/visit/del?client=android&user_id=" + clerk + "&id=" + v)).getInt("response_code"));
        // No user and an unknown id give 300.
        assertEquals(300, new JSONObject(get("/visit/del?client=android&id=999")).getInt("response_code"));
        // The visit's own user deletes it: 200.
        assertEquals(200, new JSONObject(get("/visit/del?client=android&user_id=1&id=" + v)).getInt("response_code"));
    }

    // ---- charts ----

    @Test
    public void chartsVisitsPerSalesperson() throws Exception {
        int wang = user("小王");
        // User 1 owns two customers and wang one, which the 客户总数 bars count.
        int a = customer(1, "甲店", 30.0, 120.0), b = customer(1, "乙店", 30.0, 120.0), c = customer(wang, "丙店", 30.0, 120.0);
        visit(1, a, "好", 30.0, 120.0, 0, null);
        visit(1, b, "好", 30.0, 120.0, 0, null);
        visit(1, b, "好", 30.0, 120.0, 0, null);
        // Visits per salesperson: user 1 has three (a once, b twice), wang one.
        visit(wang, c, "好", 30.0, 120.0, 0, null);
        startMain("demo", "demo");
        BasePager page = visitPage(4);
        BarChart bars = page.view.findViewById(R.id.visit_chart1);
        waitFor(() -> bars.getData() != null);
        List<IBarDataSet> sets = bars.getData().getDataSets();
        assertEquals("拜访数量", sets.get(0).getLabel());
        // Bar 0 is user 1 and bar 1 is 小王, as the x-axis formatter confirms below.
        assertEquals(3f, sets.get(0).getValues().get(0).getY(), 0);
        assertEquals(1f, sets.get(0).getValues().get(1).getY(), 0);
        assertEquals("客户总数", sets.get(1).getLabel());
        assertEquals(2f, sets.get(1).getValues().get(0).getY(), 0);
        assertEquals("小王", bars.getXAxis().getValueFormatter().getFormattedValue(1, bars.getXAxis()));
        page.view.findViewById(R.id.chart_filter).performClick();
        AlertDialog filter = ShadowAlertDialog.getLatestAlertDialog();
        // Filtering on 小王 leaves a single bar, his one visit, labelled at index 0.
        pick(filter.findViewById(R.id.tv_attendance_user), "小王");
        filter.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> bars.getData().getDataSets().get(0).getValues().size() == 1);
        assertEquals(1f, bars.getData().getDataSets().get(0).getValues().get(0).getY(), 0);
        assertEquals("小王", bars.getXAxis().getValueFormatter().getFormattedValue(0, bars.getXAxis()));
    }
}
