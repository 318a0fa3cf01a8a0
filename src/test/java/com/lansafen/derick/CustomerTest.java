/*
 * Drives the customer tab and the dashboard end to end under Robolectric. Each test seeds
 * customers, orders, visits or users through HTTP calls to the test server, logs in as demo and
 * opens the page it needs. It then clicks views, fills dialogs and checks toasts, list contents
 * and the rows in the server's database. Much of the app state lives in static fields
 * (MainActivity, TabbedMainPager, CustomerBase, GlobalConfig), so tests reach pages through those
 * fields. customerPage resets CustomerBase.customers before each load so that a test reads only
 * freshly loaded data.
 */
package com.lansafen.derick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.lansafen.derick.customer.CustomerBase;
import com.lansafen.derick.domain.Setting;
import com.lansafen.derick.util.DbHelper;
import com.lansafen.derick.tabs.TabbedMainPager;
import com.lansafen.derick.ui.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** The dashboard and the customers. */
public class CustomerTest extends AppTest {

    /**
     * Runs before every test. Location and phone-call permissions are granted on the shadow
     * application up front because tests below take location fixes and start call intents.
     */
    @Before
    public void freshStart() {
        freshLists();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.CALL_PHONE);
    }

    /** A customer added through the server's API by user 1 (demo); returns its id. */
    private int seedCustomer(String name, String phone) throws Exception {
        // Defaults to user 1 and latitude 30. editCustomer later expects latitude 30.0 to survive
        // a relocate that finds no fix.
        return seedCustomer(name, phone, 1, 30);
    }

    /**
     * Adds the row directly through the server's API, bypassing the app's own add dialog and its
     * checks.
     */
    private int seedCustomer(String name, String phone, int user, double lat) throws Exception {
        // Customer type is set to the user id, so a customer seeded for user 2 also gets type 2.
        // Longitude is always 120. Only the name goes through enc.
        String r = get("/customer/add?user_id=" + user + "&customer_name=" + enc(name) + "&address=a&contact=c&phone="
                + phone + "&customer_type=" + user + "&customer_size=1&latitude=" + lat + "&longitude=120");
        // The reply's insert_id is the new row id. A reply without that key makes getInt throw and
        // fails the test.
        return new org.json.JSONObject(r).getInt("insert_id");
    }

    /**
     * Counts literal occurrences of part. Pattern.quote keeps characters such as the '|' in map
     * points from acting as regex syntax.
     */
    private static int count(String text, String part) {
        // Limit -1 keeps trailing empty pieces, so pieces minus one equals matches. For example,
        // "a,b," split on "," gives three pieces and therefore two matches.
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    /**
     * Reads names in adapter order, so the result reflects whatever sort or filter the page has
     * applied.
     */
    private static String names(CustomerBase page) {
        CustomerBase.CustomerAdapter a = (CustomerBase.CustomerAdapter) page.listView.getRefreshableView().getAdapter();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < a.getCount(); i++) {
            sb.append(a.getCustomerAt(i).name).append(' ');
        }
        // Names are joined by single spaces and the trailing space is trimmed, giving strings such
        // as "乙店 丙店".
        return sb.toString().trim();
    }

    /** Opens the customer tab and returns its sub-page at the index, after a pull to refresh has loaded the list. */
    private CustomerBase customerPage(int index) {
        ((RadioButton) MainActivity.tabGroup.findViewById(R.id.rb_customer)).setChecked(true);
        // Selects the sub-page before taking it from pagers, so the refresh below runs on the page
        // that is actually shown.
        TabbedMainPager.viewPager.setCurrentItem(index);
        CustomerBase page = (CustomerBase) TabbedMainPager.pagers.get(index);
        // Clearing the shared static list is what lets the wait below tell a fresh load from an
        // earlier one; otherwise it could return at once with stale data.
        CustomerBase.customers = null;
        page.listView.setRefreshing();
        // Returns only once a load has put a non-null list back into the static field.
        waitFor(() -> CustomerBase.customers != null);
        return page;
    }

    /**
     * Adds a customer through the dialog, including a door photo. A payment method is seeded first
     * so that the payment picker has an entry at index 0.
     */
    @Test
    public void addCustomerWithPhoto() throws Exception {
        get("/paymentmethod/add?fortype=1&name=" + enc("现结"));
        seedCustomer("甲店", "13800000001");
        startMain("demo", "demo");
        customerPage(0);
        MainActivity.pages.get(1).view.findViewById(R.id.iv_add).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        Button submit = d.findViewById(R.id.btn_customer_add_submit);
        // Until a location arrives, the submit button shows the locating text instead of its
        // normal label.
        assertEquals("定位中...", submit.getText().toString());
        locate(30.25, 120.15);
        // Advances simulated main-looper time by three seconds so that the fix from locate can
        // reach the dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(submit.isEnabled());

        type(d.getWindow().getDecorView(), R.id.et_customer_name, "丙店");
        pick(d, R.id.customer_photo_door, 0);
        String photo = takePhoto();
        pick(d, R.id.et_customer_add_payment, 0);
        pick(d, R.id.et_customer_add_type, 2);
        pick(d, R.id.et_customer_add_size, 1);
        type(d.getWindow().getDecorView(), R.id.et_customer_add_address, "杭州西湖路1号");
        type(d.getWindow().getDecorView(), R.id.et_customer_add_contact, "王五");
        type(d.getWindow().getDecorView(), R.id.et_customer_add_phone, "0571-88886666");
        submit.performClick();
        waitForToast("照片上传成功");

        java.util.Map<String, Object> c = server.db.where("customers", "name", "丙店").get(0);
        // Photos are stored as comma-separated slots. The door photo fills the first slot and six
        // empty slots follow, e.g. "x.jpg,,,,,,".
        assertEquals(photo + ",,,,,,", c.get("photo"));
        // Picker indices are saved one higher: type index 2 becomes 3 and size index 1 becomes 2.
        assertEquals(3, ((Number) c.get("type")).intValue());
        assertEquals(2, ((Number) c.get("size")).intValue());
        assertEquals(30.25, ((Number) c.get("gps_latitude")).doubleValue(), 1e-9);
        // The uploaded file is keyed on the server under the customer/ prefix plus the photo name.
        assertTrue(server.db.files.containsKey("customer/" + photo));
        CustomerBase page = (CustomerBase) TabbedMainPager.pagers.get(0);
        CustomerBase.CustomerAdapter a = (CustomerBase.CustomerAdapter) page.listView.getRefreshableView().getAdapter();
        // After the add, the list holds both customers, with the new one at position 0.
        assertEquals(2, a.getCount());
        assertEquals("丙店", a.getCustomerAt(0).name);
    }

    /**
     * Walks the add dialog's validation. Each submit should toast the next problem, and the test
     * then fixes that field before trying again.
     */
    @Test
    public void addCustomerChecks() throws Exception {
        get("/paymentmethod/add?fortype=1&name=" + enc("现结"));
        seedCustomer("甲店", "13800000001");
        startMain("demo", "demo");
        // Saves the door-photo setting as "1" in the local database. The last step in fill sets it
        // back to "0", and that step answers the door-photo message.
        setting("customer_photo_door", "1");
        customerPage(0);
        MainActivity.pages.get(1).view.findViewById(R.id.iv_add).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        View v = d.getWindow().getDecorView();
        Button submit = d.findViewById(R.id.btn_customer_add_submit);
        // Four simulated seconds without any fix still leave submit disabled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(!submit.isEnabled());
        locate(30.25, 120.15);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        d.findViewById(R.id.customer_photo_door).performClick();
        assertEquals("请先输入客户名称", toast());
        EditText name = d.findViewById(R.id.et_customer_name);
        name.setText("甲店");
        // Calls the focus listener directly with hasFocus false to run the duplicate-name check
        // that leaving the field triggers.
        name.getOnFocusChangeListener().onFocusChange(name, false);
        assertEquals("客户名称已经存在", toast());
        name.setText("");
        // expected[i] pairs with fill[i], so both arrays must follow the dialog's check order.
        // fill[6] types "12-3456" to reach the invalid-phone message, and fill[7] replaces it with
        // "123456".
        String[] expected = {"请输入客户名称", "请选择结算方式", "请选择客户类型", "请选择客户规模", "请输入客户地址",
                "请输入客户联系人", "请输入客户电话", "电话号码无效", "请拍门头照片"};
        Runnable[] fill = {() -> name.setText("甲店"), () -> pick(d, R.id.et_customer_add_payment, 0),
                () -> pick(d, R.id.et_customer_add_type, 0), () -> pick(d, R.id.et_customer_add_size, 0),
                () -> type(v, R.id.et_customer_add_address, "路1号"), () -> type(v, R.id.et_customer_add_contact, "王"),
                () -> type(v, R.id.et_customer_add_phone, "12-3456"), () -> type(v, R.id.et_customer_add_phone, "123456"),
                () -> setting("customer_photo_door", "0")};
        // Each pass submits, checks that the toast names the current gap, and then fills only that
        // gap.
        for (int i = 0; i < expected.length; i++) {
            submit.performClick();
            assertEquals(expected[i], toast());
            fill[i].run();
        }
        // Every field is now valid, but the name set by fill[0] already exists. The server refuses
        // it, and the button label returns to "提交".
        submit.performClick();
        waitFor(() -> "提交".equals(submit.getText().toString()));
        assertEquals("客户名称已经存在", toast());
        // The refused submit must leave exactly the one seeded row with that name.
        assertEquals(1, server.db.where("customers", "name", "甲店").size());
    }

    /**
     * Edits row 0 (甲店). It checks the unchanged-submit message, the empty-address check, the
     * duplicate-name refusal and finally a successful save.
     */
    @Test
    public void editCustomer() throws Exception {
        int id = seedCustomer("甲店", "13800000001");
        seedCustomer("乙店", "13800000002");
        startMain("demo", "demo");
        CustomerBase page = customerPage(0);
        row(page, 0).findViewById(R.id.tv_update_customer).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        View v = d.getWindow().getDecorView();
        Button submit = d.findViewById(R.id.btn_submit);
        // Submitting with nothing changed reports that the customer was not modified. The dialog
        // is then opened again for the real edit.
        submit.performClick();
        waitForToast("客户未修改");
        row(page, 0).findViewById(R.id.tv_update_customer).performClick();
        d = ShadowDialog.getLatestDialog();
        v = d.getWindow().getDecorView();
        submit = d.findViewById(R.id.btn_submit);
        // Relocate with no fix available reports that the position is unchanged. The latitude
        // assertions below confirm 30.0 is kept.
        d.findViewById(R.id.tv_customer_update_relocate).performClick();
        assertEquals("未获取到位置信息,  位置未变", toast());
        // Clearing the address makes the address check fire before any request is sent.
        type(v, R.id.et_customer_update_address, "");
        submit.performClick();
        assertEquals("请输入客户地址", toast());
        type(v, R.id.et_customer_update_address, "新址2号");
        // 乙店 belongs to the other seeded customer, so the server rejects the rename.
        type(v, R.id.et_customer_update_name, "乙店");
        submit.performClick();
        waitForToast("修改失败: 客户名称已存在");
        type(v, R.id.et_customer_update_name, "甲店总店");
        pick(d, R.id.et_customer_update_status, 2);
        submit.performClick();
        // d was reassigned above, so it is copied into an effectively final local for the lambda.
        Dialog shownDialog = d;
        waitFor(() -> !shownDialog.isShowing());
        java.util.Map<String, Object> c = server.db.byId("customers", id);
        assertEquals("甲店总店", c.get("name"));
        assertEquals("新址2号", c.get("address"));
        assertEquals(2, ((Number) c.get("status")).intValue());
        // The edit leaves both the stored row and the in-memory current customer at the seeded
        // latitude.
        assertEquals(30.0, ((Number) c.get("gps_latitude")).doubleValue(), 1e-9);
        assertEquals(30.0, MainActivity.currentCustomer.gps_latitude, 1e-9);
        TextView shown = row(page, 0).findViewById(R.id.tv_customer_name);
        assertEquals("甲店总店", shown.getText().toString());
    }

    /**
     * Row 0 is 甲店, which has a seeded visit, so its delete is refused. Row 1 is 乙店, which has no
     * records and is deleted.
     */
    @Test
    public void deleteCustomer() throws Exception {
        int a = seedCustomer("甲店", "13800000001");
        int b = seedCustomer("乙店", "13800000002");
        get("/visit/add?user_id=1&customer_id=" + a + "&result=ok&latitude=30&longitude=120");
        startMain("demo", "demo");
        CustomerBase page = customerPage(0);
        // The confirmation is an AlertDialog, and its positive button carries out the delete.
        row(page, 0).findViewById(R.id.tv_del_customer).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForToast("请先删除此客户的拜访销售等记录");
        row(page, 1).findViewById(R.id.tv_del_customer).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForToast("删除客户成功");
        assertEquals(null, server.db.byId("customers", b));
        // Only 甲店 remains in the list adapter after the delete.
        assertEquals(1, page.listView.getRefreshableView().getAdapter().getCount());
    }

    /**
     * Wraps the checked exception so that the method can run inside the Runnable lambdas in
     * addCustomerChecks.
     */
    private static void setting(String item, String value) {
        try {
            DbHelper.db.save(new Setting(item, value));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Passes the page's inner ListView to the inherited row helper.
     */
    private static View row(CustomerBase page, int position) {
        return row(page.listView.getRefreshableView(), position);
    }

    /**
     * The click opens the field's choice list, and choose then selects the entry at index.
     */
    private static void pick(Dialog d, int id, int index) {
        d.findViewById(id).performClick();
        choose(index);
    }

    /**
     * Seeds two extra users, then customers for users 1, 2 and 2. It checks the map point count,
     * per-user filtering, the empty-map toast and the reset to all users.
     */
    @Test
    public void filterAndMapCustomers() throws Exception {
        get("/user/add?name=" + enc("李四") + "&password=1&group_id=1");
        get("/user/add?name=" + enc("赵六") + "&password=1&group_id=1");
        seedCustomer("甲店", "13800000001", 1, 30);
        seedCustomer("乙店", "13800000002", 2, 30.1);
        seedCustomer("丙店", "13800000003", 2, 30.2);
        startMain("demo", "demo");
        CustomerBase page = customerPage(0);
        loadUsers();
        waitFor(() -> com.lansafen.derick.global.GlobalConfig.salespersonFilterIds != null);
        // With no filter applied, the map page holds one point per customer, three in all.
        page.view.findViewById(R.id.customer_list_map).performClick();
        assertEquals(3, count(mapPage(), "point:"));
        assertTrue(mapPage().contains("乙店"));

        // Index 2 shows exactly the two customers seeded for user 2, with the summary line
        // counting 2.
        filterByUser(page, 2);
        assertEquals("乙店 丙店", names(page));
        assertEquals("客户 2   欠款总额 0", ((TextView) page.view.findViewById(R.id.customer_list_quantity)).getText().toString());
        // Index 3 matches no seeded customer, so the adapter is empty and the map button toasts
        // instead of opening.
        filterByUser(page, 3);
        assertEquals(0, page.listView.getRefreshableView().getAdapter().getCount());
        page.view.findViewById(R.id.customer_list_map).performClick();
        assertEquals("没有客户可以显示", toast());
        // Index 0 restores all three customers and keeps the summary line visible.
        filterByUser(page, 0);
        assertEquals(View.VISIBLE, page.view.findViewById(R.id.customer_list_quantity).getVisibility());
        assertEquals("客户 3   欠款总额 0", text(page.view, R.id.customer_list_quantity));
    }

    /** The user picker lists the init data's users, which the customer tab's pages leave to other screens: the search loads them. */
    private static void loadUsers() {
        // Opening the search and cancelling it is enough to get the users loaded for the pickers.
        MainActivity.pages.get(1).view.findViewById(R.id.iv_search).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    }

    /** Filters the list by the user at the index of the user picker (0 = all users). */
    private static void filterByUser(CustomerBase page, int index) {
        // The user field inside the filter dialog opens the picker. confirm then applies the
        // chosen user to the list.
        page.view.findViewById(R.id.customer_list_filter).performClick();
        AlertDialog filter = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        filter.findViewById(R.id.tv_customer_filter_user).performClick();
        choose(index);
        confirm(filter);
    }

    /**
     * Latitudes 30.0, 30.1 and 30.05 against a fix at (30.0, 120.0) give distances of 0, 0.1 and
     * 0.05 degrees. The first sort puts the farthest first, and a second press reverses the order.
     */
    @Test
    public void sortCustomersByDistance() throws Exception {
        seedCustomer("甲店", "13800000001", 1, 30.0);
        seedCustomer("乙店", "13800000002", 1, 30.1);
        seedCustomer("丙店", "13800000003", 1, 30.05);
        startMain("demo", "demo");
        CustomerBase page = customerPage(0);
        page.view.findViewById(R.id.customer_list_sort).performClick();
        // Option 5 sorts by distance. Without a fix, it toasts instead of sorting.
        choose(5);
        assertEquals("无数据或未获取到当前位置", toast());
        locate(30.0, 120.0);
        page.view.findViewById(R.id.customer_list_sort).performClick();
        choose(5);
        // Farthest first: 乙店 (0.1), 丙店 (0.05), 甲店 (0).
        assertEquals("乙店 丙店 甲店", names(page));
        page.view.findViewById(R.id.customer_list_sort).performClick();
        choose(5);
        assertEquals("甲店 丙店 乙店", names(page));
    }

    /**
     * Sales totals of 0.9 and 0.4 are both below 1, so they are told apart only if the fractional
     * part is kept. 甲店 has no sales at all.
     */
    @Test
    public void sortCustomersBySalesWithFractions() throws Exception {
        seedCustomer("甲店", "13800000001");
        seedOrder(seedCustomer("乙店", "13800000002"), 1, 0.4);
        seedOrder(seedCustomer("丙店", "13800000003"), 1, 0.9);
        startMain("demo", "demo");
        CustomerBase page = customerPage(0);
        // Before sorting, the list follows seeding order.
        assertEquals("甲店 乙店 丙店", names(page));
        page.view.findViewById(R.id.customer_list_sort).performClick();
        // Option 2 orders by sales, highest first: 0.9, then 0.4, then 0.
        choose(2);
        assertEquals("丙店 乙店 甲店", names(page));
    }

    /**
     * Runs three searches: a phone fragment, a search type with no keyword, and a keyword that
     * matches nothing.
     */
    @Test
    public void searchCustomers() throws Exception {
        int a = seedCustomer("甲店", "13800000001", 1, 30);
        seedOrder(a, 3, 5);
        seedCustomer("乙店", "13912345678", 1, 30);
        get("/user/add?name=" + enc("李四") + "&password=1&group_id=1");
        seedCustomer("丙店", "13800000003", 2, 30);
        startMain("demo", "demo");
        customerPage(0);
        View tab = MainActivity.pages.get(1).view;
        tab.findViewById(R.id.iv_search).performClick();
        AlertDialog search = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // "1391234" is a prefix of 乙店's phone only, so one customer matches and becomes the
        // current customer.
        type(search, R.id.keyword, "1391234");
        confirm(search);
        assertEquals("乙店", MainActivity.currentCustomer.name);
        android.widget.ListView lv = ((com.handmark.pulltorefresh.library.PullToRefreshListView)
                ShadowDialog.getLatestDialog().findViewById(R.id.lv_customer_list)).getRefreshableView();
        assertEquals(1, lv.getAdapter().getCount());

        tab.findViewById(R.id.iv_search).performClick();
        search = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // With search type index 1 and no keyword, only 丙店, seeded for user 2, matches. Its
        // summary shows zero sales and zero debt.
        search.findViewById(R.id.et_customer_search_type).performClick();
        choose(1);
        confirm(search);
        assertEquals("丙店", MainActivity.currentCustomer.name);
        Dialog list = ShadowDialog.getLatestDialog();
        assertEquals("客户 1   销售 0   欠款 0", text(list, R.id.customer_list_quantity));

        tab.findViewById(R.id.iv_search).performClick();
        search = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // No seeded name contains this keyword, so the search only toasts.
        type(search, R.id.keyword, "丁");
        search.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForToast("没有符合条件的客户");
    }

    /**
     * 甲店 gets two photo slots filled and two visits. 乙店 gets none, which covers the no-photo
     * toast.
     */
    @Test
    public void customerPhotosVisitsAndMap() throws Exception {
        int a = seedCustomer("甲店", "13800000001");
        get("/customer/update?id=" + a + "&name=" + enc("甲店") + "&address=a&contact=c&phone=13800000001&photo=p1.jpg,p2.jpg,,,,,");
        seedCustomer("乙店", "13800000002");
        get("/visit/add?user_id=1&customer_id=" + a + "&result=ok&latitude=30&longitude=120");
        get("/visit/add?user_id=1&customer_id=" + a + "&result=ok2&latitude=30&longitude=120");
        startMain("demo", "demo");
        CustomerBase page = customerPage(0);
        // Row 1 is 乙店, whose photo field is empty.
        row(page, 1).findViewById(R.id.tv_query_photo).performClick();
        assertEquals("没有照片", toast());
        row(page, 0).findViewById(R.id.tv_query_photo).performClick();
        assertEquals("长按图片保存到本地", toast());
        // The pager has one page per non-empty slot: "p1.jpg,p2.jpg,,,,," gives 2.
        android.support.v4.view.ViewPager photos = ShadowDialog.getLatestDialog().findViewById(R.id.photo_view);
        assertEquals(2, photos.getAdapter().getCount());

        row(page, 0).findViewById(R.id.tv_query_visit).performClick();
        Dialog visits = ShadowDialog.getLatestDialog();
        TextView total = visits.findViewById(R.id.visit_list_user);
        waitFor(() -> "共拜访2次".equals(total.getText().toString()));

        row(page, 0).findViewById(R.id.tv_query_map).performClick();
        android.webkit.WebView web = ShadowDialog.getLatestDialog().findViewById(R.id.wv_content);
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/map.html"));
        com.lansafen.derick.domain.CustomerInfo c = MainActivity.currentCustomer;
        // The map page must hold exactly one point built from the current customer's converted
        // longitude and latitude, joined by '|'.
        assertEquals(1, count(mapPage(), "point:\"" + c.baidu_longitude + "|" + c.baidu_latitude + "\""));
        assertTrue(mapPage().contains("甲店"));
    }

    /**
     * Phones cover an area-code form, two numbers joined by '/', and two invalid values. 丁店 is
     * updated to "1234" so that it reaches a different message from 丙店's "12345".
     */
    @Test
    public void navigateAndCall() throws Exception {
        seedCustomer("甲店", "0571-88886666");
        seedCustomer("乙店", "13800000002/13900000003");
        seedCustomer("丙店", "12345");
        int d = seedCustomer("丁店", "12345");
        get("/customer/update?id=" + d + "&name=" + enc("丁店") + "&address=a&contact=c&phone=1234");
        startMain("demo", "demo");
        CustomerBase page = customerPage(0);
        row(page, 0).findViewById(R.id.tv_query_navi).performClick();
        assertEquals("请先安装百度地图, 高德地图或谷歌地图", toast());
        row(page, 0).findViewById(R.id.tv_query_call).performClick();
        // The call fires an ACTION_CALL intent whose number is the part after the dash:
        // "0571-88886666" dials "tel:88886666".
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:88886666", call.getDataString());
        // A phone holding two numbers opens a choice list, and index 1 dials the second number.
        row(page, 1).findViewById(R.id.tv_query_call).performClick();
        choose(1);
        assertEquals("tel:13900000003", shadowOf(main).getNextStartedActivity().getDataString());
        // "12345" gives the invalid-number toast.
        row(page, 2).findViewById(R.id.tv_query_call).performClick();
        assertEquals("无效的电话号码", toast());
        // "1234" gives the combined no-number-or-invalid toast instead.
        row(page, 3).findViewById(R.id.tv_query_call).performClick();
        assertEquals("无电话号码或电话号码无效", toast());
    }

    /**
     * A refresh with no server changes must keep the very same list object. After a new customer
     * is added, a refresh must load both.
     */
    @Test
    public void refreshReloadsOnlyWhenChanged() throws Exception {
        seedCustomer("甲店", "13800000001");
        startMain("demo", "demo");
        CustomerBase page = customerPage(0);
        java.util.List<?> loaded = CustomerBase.customers;
        page.listView.setRefreshing();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Waits in real time as well as looper time, so that any background load started by the
        // refresh has finished before the check.
        Thread.sleep(500);
        idle();
        // Reference equality shows that the list was not replaced, not just that its contents are
        // equal.
        assertTrue(loaded == CustomerBase.customers);
        seedCustomer("乙店", "13800000002");
        page.listView.setRefreshing();
        waitFor(() -> CustomerBase.customers.size() == 2);
        assertEquals("甲店 乙店", names(page));
    }

    /** An order of the customer through the server's API: qty of a new product at the price; returns the product id. */
    private void seedOrder(int customer, int qty, double price) throws Exception {
        // Each product name embeds the customer and qty, so repeated calls add distinct products;
        // customer 1 with qty 3 gives "啤酒13".
        String p = get("/product/add?name=" + enc("啤酒" + customer + qty) + "&sale_price=" + price
                + "&buy_price=1&stock=0&ratio=1");
        get("/order/add?user_id=1&customer_id=" + customer + "&product_id=" + new org.json.JSONObject(p).getInt("insert_id")
                + "&quantity=" + qty + "&price=" + price);
    }

    /**
     * Orders of 3 × 5 and 2 × 10.5 total 15 + 21 = 36. With no payments, the row shows a debt of
     * 36.0.
     */
    @Test
    public void customerOrderHistory() throws Exception {
        int a = seedCustomer("甲店", "13800000001");
        seedOrder(a, 3, 5);
        seedOrder(a, 2, 10.5);
        startMain("demo", "demo");
        CustomerBase page = customerPage(0);
        // The row text shows the debt as 36.0, while the order dialog below shows sales as 36.
        assertTrue(((TextView) row(page, 0).findViewById(R.id.tv_customer_info)).getText().toString().contains("总欠款36.0元"));
        row(page, 0).findViewById(R.id.tv_query_order).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        TextView total = d.findViewById(R.id.order_total);
        waitFor(() -> total.getText().toString().startsWith("订单数"));
        // The dialog's total line counts 2 orders and 36 in sales.
        assertEquals("订单数 2    销售额 36", total.getText().toString());
        android.widget.ListView lv = ((com.handmark.pulltorefresh.library.PullToRefreshListView)
                d.findViewById(R.id.lv_customer_list)).getRefreshableView();
        assertEquals(2, lv.getAdapter().getCount());
    }

    /**
     * Page 5 of the customer tab charts new customers per user and per day. Filtering by one user
     * narrows the chart to that user's customers.
     */
    @Test
    public void customerCharts() throws Exception {
        get("/user/add?name=" + enc("李四") + "&password=1&group_id=1");
        seedCustomer("甲店", "13800000001", 1, 30);
        seedCustomer("乙店", "13800000002", 2, 30);
        seedCustomer("丙店", "13800000003", 2, 30);
        startMain("demo", "demo");
        ((RadioButton) MainActivity.tabGroup.findViewById(R.id.rb_customer)).setChecked(true);
        // Page 5 is selected directly, without customerPage, because it is a chart page rather
        // than a customer list.
        TabbedMainPager.viewPager.setCurrentItem(5);
        View chart = TabbedMainPager.pagers.get(5).view;
        TextView subtitle = chart.findViewById(R.id.customer_chart_subtitle);
        waitFor(() -> subtitle.getText().toString().startsWith("新开发客户"));
        assertEquals("新开发客户 3, 客户总数 3", subtitle.getText().toString());
        com.github.mikephil.charting.charts.BarChart bars = chart.findViewById(R.id.customer_chart1);
        // One customer was seeded for user 1 and two for user 2, giving bar heights of 1 and 2.
        assertEquals(1f, bars.getData().getDataSets().get(0).getValues().get(0).getY(), 0);
        assertEquals(2f, bars.getData().getDataSets().get(0).getValues().get(1).getY(), 0);
        com.github.mikephil.charting.charts.LineChart daily = chart.findViewById(R.id.customer_chart2);
        float sum = 0;
        // All three customers were added in the same run, so the daily values sum to 3 whichever
        // days they fall on.
        for (com.github.mikephil.charting.data.Entry e : daily.getData().getDataSets().get(0).getValues()) {
            sum += e.getY();
        }
        assertEquals(3f, sum, 0);

        loadUsers();
        waitFor(() -> com.lansafen.derick.global.GlobalConfig.salespersonIds != null);
        chart.findViewById(R.id.chart_filter).performClick();
        AlertDialog filter = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        filter.findViewById(R.id.tv_attendance_user).performClick();
        // Picker index 1 leaves the two customers seeded for user 2 and a single bar.
        choose(1);
        filter.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> subtitle.getText().toString().equals("新开发客户 2, 客户总数 2"));
        assertEquals(1, bars.getData().getDataSets().get(0).getValues().size());
    }

    /**
     * Seeds one active and one frozen customer (status 0), one visit and one order of 3 × 5 = 15.
     * It then checks each dashboard text block and where the dashboard buttons lead.
     */
    @Test
    public void dashboard() throws Exception {
        int a = seedCustomer("甲店", "13800000001");
        int b = seedCustomer("乙店", "13800000002");
        get("/customer/update?id=" + b + "&name=" + enc("乙店") + "&address=a&contact=c&phone=13800000002&status=0");
        get("/visit/add?user_id=1&customer_id=" + a + "&result=ok&latitude=30&longitude=120");
        // The order is unpaid, so sales and debt both show 15.
        seedOrder(a, 3, 5);
        startMain("demo", "demo");
        View v = com.lansafen.derick.tabs.OverviewPage.viewPager;
        TextView customers = v.findViewById(R.id.tv_customer_text);
        waitFor(() -> customers.getText().toString().startsWith("活跃"));
        // 乙店 is frozen by the status=0 update. Both customers count as developed this month.
        assertEquals("活跃 1\n冻结 1\n本月开发 2", customers.getText().toString());
        assertEquals("已访 1\n未访 0\n逾期 0", text(v, R.id.tv_visit_text));
        assertEquals("订单数 1\n销售额 15\n收款额 0\n欠款额 15\n逾期总额 0",
                text(v, R.id.tv_sales_text));
        // Builds today's date as MM-dd to match the date the dashboard shows.
        String md = new java.text.SimpleDateFormat("MM-dd").format(new java.util.Date());
        assertEquals("最新客户\n乙店 demo " + md + "\n甲店 demo " + md,
                text(v, R.id.new_customers));
        // The newest-sales block shows the one order with its 15 total.
        assertEquals("最新销售\n甲店 15元 " + md, text(v, R.id.new_orders));
        assertEquals("0", text(v, R.id.dashboard_task));

        // The task and attendance buttons switch the overview pager to items 2 and 1. The customer
        // block opens main page 1 at its first tab.
        v.findViewById(R.id.dashboard_task).performClick();
        assertEquals(2, com.lansafen.derick.tabs.OverviewPage.viewPager.getCurrentItem());
        v.findViewById(R.id.dashboard_attendance).performClick();
        assertEquals(1, com.lansafen.derick.tabs.OverviewPage.viewPager.getCurrentItem());
        v.findViewById(R.id.rl_customer).performClick();
        idle();
        assertEquals(1, MainActivity.pager.getCurrentItem());
        assertEquals(0, TabbedMainPager.viewPager.getCurrentItem());
    }

    /**
     * Loads the list of two customers and checks the count summary. It also confirms that the
     * first four customer-tab pages have hidden their loading view.
     */
    @Test
    public void browseCustomers() throws Exception {
        seedCustomer("甲店", "13800000001");
        seedCustomer("乙店", "13800000002");
        startMain("demo", "demo");
        CustomerBase page = customerPage(0);
        assertEquals(2, page.listView.getRefreshableView().getAdapter().getCount());
        TextView q = page.view.findViewById(R.id.customer_list_quantity);
        assertEquals("客户数 2   欠款额 0", q.getText().toString());
        // Checks pages 0 to 3 only.
        for (int i = 0; i < 4; i++) {
            assertEquals(View.GONE, TabbedMainPager.pagers.get(i).view.findViewById(R.id.rl_loading).getVisibility());
        }
    }
}
