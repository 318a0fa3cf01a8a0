/*
 * Robolectric tests of the settings screen's lists (documents, user groups, users, order types,
 * payment methods) and its data management panel, run against the local server that AppTest
 * starts. Each test seeds data with plain requests through get, signs in and opens one settings
 * dialog with open, then finds list rows by the text in one view of each row, taps a row's actions
 * or the add button, fills the dialog and presses OK. It then waits for the toast the answer shows
 * and checks both the server's JSON and the list. open sets list and titleId, which row, text,
 * tap, add, shown and gone all read, so open must come first in every test.
 */
package com.lansafen.derick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lansafen.derick.ui.activity.ChooseLocalFileActivity;
import com.lansafen.derick.ui.activity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** Documents, user groups, users, order types, payment methods and the data management of 设置. */
@Config(qualifiers = "h2000dp") // a tall screen, so that every row of the lists is laid out
public class AdminTest extends AppTest {
    /** The dialog the 设置 row opened: a list, or the data management panel. */
    private Dialog list;
    /**
     * Id of the view in each list row that holds the row's name; row matches against it. The data
     * management panel has no list, so its tests pass 0.
     */
    private int titleId;

    /** Starts the app, taps 设置 → the row and, for a list, waits for the row whose titleId shows text. */
    private void open(int settingRow, int titleId, String text) throws Exception {
        // Set first, because shown below reaches row, which reads this field.
        this.titleId = titleId;
        // Signs in as demo through the login screen and builds MainActivity into main.
        startMain("demo", "demo");
        // Finds the first visible view under the main window that shows exactly 设置, clicks it and
        // runs the looper.
        tap(main.getWindow().getDecorView(), "设置");
        main.findViewById(settingRow).performClick();
        idle();
        // The dialog the settings row just opened; every later lookup of rows, fields and buttons
        // searches it.
        list = ShadowDialog.getLatestDialog();
        // A null text means no list is waited for, as with the data management panel.
        if (text == null) return;
        shown(text);
        // The list comes twice (at once, and when its fingerprint is new); a row tapped before the second holds an
        // item the list then no longer holds.
        settle();
    }

    /**
     * The list id belongs to a pull-to-refresh wrapper; getRefreshableView gives the inner
     * ListView whose children are the rows.
     */
    private ListView lv() {
        return ((PullToRefreshListView) list.findViewById(R.id.lv_common_list)).getRefreshableView();
    }

    /** The list row whose name (view titleId) is text, or null. */
    private View row(String text) {
        ListView lv = lv();
        // Runs posted work first, so rows the adapter has just been given are laid out before they
        // are scanned.
        idle();
        // Only laid-out children are searched; the tall screen in @Config lets every row be one. A
        // child without a titleId view is skipped by the null check.
        for (int i = 0; i < lv.getChildCount(); i++) {
            TextView t = lv.getChildAt(i).findViewById(titleId);
            if (t != null && text.equals(t.getText().toString())) return lv.getChildAt(i);
        }
        return null;
    }

    /** The texts of the row's views with these ids, joined by spaces. */
    private String text(String rowText, int... ids) {
        StringBuilder b = new StringBuilder();
        // The separator is added only once the builder holds text, so texts "用户组: 外勤组" and "状态:
        // 停用" give "用户组: 外勤组 状态: 停用". The row must be shown, or row returns null and this throws.
        for (int id : ids) b.append(b.length() > 0 ? " " : "").append(((TextView) row(rowText).findViewById(id)).getText());
        return b.toString();
    }

    /** Taps an action (查看, 修改, 删除) of a row; returns the dialog it opens. */
    private Dialog tap(String rowText, int action) {
        // The row must be shown. A 删除 tap opens a confirmation AlertDialog, which callers hand to
        // save.
        row(rowText).findViewById(action).performClick();
        idle();
        return ShadowDialog.getLatestDialog();
    }

    /** Presses OK without running the looper, so that waitForToast sees each toast the answer shows. */
    private static void save(Dialog d) {
        ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private Dialog add() {
        // No idle here: the dialog is taken as soon as the click has created it.
        list.findViewById(R.id.iv_add).performClick();
        return ShadowDialog.getLatestDialog();
    }

    private void shown(String text) {
        // waitFor runs the main looper until the list's answer has added the row, or fails after a
        // minute.
        waitFor(() -> row(text) != null);
    }

    private void gone(String text) {
        // Same wait, until no laid-out row shows the text.
        waitFor(() -> row(text) == null);
    }

    /** The server's list at /what, read outside the app. */
    private String server(String what) throws Exception {
        // Returns the server's JSON array as text; an empty list reads "[]".
        return get("/" + what + "?client=android");
    }

    // ---- documents ----

    private void document(String title, String content) throws Exception {
        get("/document/add?client=android&date=2017-01-05&title=" + enc(title) + "&content=" + enc(content));
    }

    @Test
    public void listDocuments() throws Exception {
        document("Old", "Body");
        open(R.id.setting_document, R.id.sdi_title, "Old");
        // The viewed field of the row lists the users who have read the document, here the
        // signed-in demo.
        assertEquals("已阅: demo", text("Old", R.id.sdi_viewed));
    }

    @Test
    public void readDocument() throws Exception {
        document("Memo", "<b>Hello</b>");
        open(R.id.setting_document, R.id.sdi_title, "Memo");
        Dialog detail = tap("Memo", R.id.sdi_view);
        // The content is HTML and the detail view shows it rendered, so the tags drop out and only
        // Hello remains.
        assertEquals("Hello", text(detail, R.id.doc_content));
    }

    @Test
    public void addDocument() throws Exception {
        document("Old", "Body");
        open(R.id.setting_document, R.id.sdi_title, "Old");
        Dialog add = add();
        type(add, R.id.sdi_update_title, "Memo");
        type(add, R.id.sdi_update_content, "<b>Hello</b>");
        // The document dialog has its own submit button rather than an AlertDialog OK, so save
        // does not apply.
        add.findViewById(R.id.btn_doc_submit).performClick();
        waitForToast("新增文档成功");
        // The server keeps the content with its tags, as typed.
        assertTrue(server("document").contains("\"title\":\"Memo\",\"content\":\"<b>Hello</b>\""));
        shown("Memo");
    }

    @Test
    public void editDocument() throws Exception {
        document("Old", "Body");
        open(R.id.setting_document, R.id.sdi_title, "Old");
        Dialog edit = tap("Old", R.id.sdi_update);
        type(edit, R.id.sdi_update_title, "New");
        edit.findViewById(R.id.btn_doc_submit).performClick();
        waitForToast("修改文档成功");
        shown("New");
        assertTrue(server("document").contains("\"title\":\"New\",\"content\":\"Body\""));
    }

    @Test
    public void deleteDocument() throws Exception {
        document("Old", "Body");
        open(R.id.setting_document, R.id.sdi_title, "Old");
        save(tap("Old", R.id.sdi_del));
        waitForToast("删除文档成功");
        assertEquals("[]", server("document"));
        gone("Old");
    }

    @Test
    public void documentInputChecks() throws Exception {
        document("Old", "Body");
        open(R.id.setting_document, R.id.sdi_title, "Old");
        Dialog add = add();
        type(add, R.id.sdi_update_title, "Memo");
        add.findViewById(R.id.btn_doc_submit).performClick();
        // No request is made: the check is in the app, so toast, which runs the looper once,
        // already sees the message.
        assertEquals("内容不能为空", toast());
        add.dismiss();
        Dialog edit = tap("Old", R.id.sdi_update);
        // A title of spaces alone counts as empty.
        type(edit, R.id.sdi_update_title, "  ");
        edit.findViewById(R.id.btn_doc_submit).performClick();
        assertEquals("标题不能为空", toast());
    }

    // ---- user groups; rights 8 拜访管理, 9 销售管理, 10 客户管理 ----

    private void group(String name, int... rights) throws Exception {
        StringBuilder q = new StringBuilder("/group/add?client=android&name=" + enc(name));
        // One right[] parameter per right, so group("销售组", 9, 10) sends
        // name=…&right[]=9&right[]=10.
        for (int r : rights) q.append("&right[]=").append(r);
        get(q.toString());
    }

    @Test
    public void listGroups() throws Exception {
        open(R.id.setting_usergroup, R.id.sgi_name, "名称: 管理员");
        // demo belongs to the 管理员 group.
        assertEquals("用户: demo", text("名称: 管理员", R.id.sgi_users));
    }

    @Test
    public void addGroup() throws Exception {
        open(R.id.setting_usergroup, R.id.sgi_name, "名称: 管理员");
        Dialog add = add();
        type(add, R.id.group_name, "销售组");
        // Each click toggles a right checkbox from unchecked to checked.
        add.findViewById(R.id.group_right_sales).performClick();
        add.findViewById(R.id.group_right_customer).performClick();
        save(add);
        waitForToast("添加用户组成功");
        // The server stores the rights as names, each followed by a comma, in the order 拜访, 销售,
        // 客户.
        assertTrue(server("group").contains("\"name\":\"销售组\",\"remark\":\"\",\"users\":\"\",\"rights\":\"销售管理,客户管理,\""));
        shown("名称: 销售组");
    }

    @Test
    public void editGroup() throws Exception {
        group("销售组", 9, 10);
        open(R.id.setting_usergroup, R.id.sgi_name, "名称: 销售组");
        Dialog edit = tap("名称: 销售组", R.id.sgi_update);
        // The edit dialog pre-checks the group's rights, so right 10 shows as a checked 客户 box.
        assertTrue(((CheckBox) edit.findViewById(R.id.group_right_customer)).isChecked());
        type(edit, R.id.group_name, "外勤组");
        edit.findViewById(R.id.group_right_visit).performClick();
        save(edit);
        waitForToast("修改用户组成功");
        // Adding 拜访 to 销售 and 客户 gives all three rights, still in their fixed order.
        assertTrue(server("group").contains("\"name\":\"外勤组\",\"remark\":\"\",\"users\":\"\",\"rights\":\"拜访管理,销售管理,客户管理,\""));
        shown("名称: 外勤组");
        assertEquals("权限: 拜访管理,销售管理,客户管理,", text("名称: 外勤组", R.id.sgi_rights));
    }

    @Test
    public void deleteGroup() throws Exception {
        group("外勤组", 8);
        open(R.id.setting_usergroup, R.id.sgi_name, "名称: 外勤组");
        save(tap("名称: 外勤组", R.id.sgi_del));
        waitForToast("删除用户组成功");
        assertFalse(server("group").contains("外勤组"));
        gone("名称: 外勤组");
    }

    @Test
    public void groupChecksAndRefusals() throws Exception {
        group("销售组", 9);
        open(R.id.setting_usergroup, R.id.sgi_name, "名称: 销售组");
        Dialog add = add();
        // A save with an empty name leaves the dialog open, so the same dialog is filled and saved
        // again.
        save(add);
        assertEquals("用户组名称不能为空", toast());
        type(add, R.id.group_name, "销售组");
        save(add);
        // A duplicate name is refused by the server, so the toast arrives later and is waited for.
        waitForToast("用户组名称销售组已经存在了,请使用其它名称");
        Dialog edit = tap("名称: 销售组", R.id.sgi_update);
        type(edit, R.id.group_name, "管理员");
        save(edit);
        waitForToast("名称管理员已经存在了,请使用其它名称");
        // 管理员 cannot be deleted while demo belongs to it.
        save(tap("名称: 管理员", R.id.sgi_del));
        waitForToast("该用户组內有用户, 请先删除用户");
        // a network failure is reported, as the dialog has closed
        MainActivity.serverDomain = "http://127.0.0.1:1";
        save(tap("名称: 销售组", R.id.sgi_update));
        waitForToast("修改用户组失败");
        MainActivity.serverDomain = domain;
    }

    // ---- users; group 1 is 管理员, the version allows 3 users ----

    private void user(String name) throws Exception {
        get("/user/add?client=android&password=pw&group_id=1&status=1&name=" + enc(name));
    }

    private void addUser(String name, String group) {
        // Fills name and password, picks the group by its label in a ChoiceDialog and saves;
        // callers wait for the toast.
        Dialog add = add();
        type(add, R.id.sui_update_name, name);
        type(add, R.id.sui_update_password, "pw");
        pick(add.findViewById(R.id.sui_update_group), group);
        save(add);
    }

    @Test
    public void listUsers() throws Exception {
        open(R.id.setting_user, R.id.sui_name, "名称: demo");
        assertEquals("用户组: 管理员", text("名称: demo", R.id.sui_group));
    }

    @Test
    public void addUser() throws Exception {
        open(R.id.setting_user, R.id.sui_name, "名称: demo");
        // Recording starts before the dialog is filled, so it covers the save's request.
        List<String> urls = sentUrls();
        addUser("张三", "管理员");
        waitForToast("新增用户成功");
        shown("名称: 张三");
        assertEquals("用户组: 管理员", text("名称: 张三", R.id.sui_group));
        assertTrue(server("user").contains("\"name\":\"张三\",\"password\":\"pw\""));
        // the password goes in the request's body, not in its URL
        assertTrue(urls.toString().contains("/user/add"));
        // No recorded URL carries the password.
        assertFalse(urls.toString().contains("password"));
    }

    @Test
    public void editUser() throws Exception {
        group("外勤组", 8);
        user("张三");
        open(R.id.setting_user, R.id.sui_name, "名称: 张三");
        Dialog edit = tap("名称: 张三", R.id.sui_update);
        type(edit, R.id.sui_update_name, "张三丰");
        type(edit, R.id.sui_update_password, "pw2");
        // Recording starts after the fields are typed, but before the picks and the save.
        List<String> urls = sentUrls();
        pick(edit.findViewById(R.id.sui_update_group), "外勤组");
        pick(edit.findViewById(R.id.sui_update_status), "停用");
        save(edit);
        waitForToast("修改用户成功");
        shown("名称: 张三丰");
        assertEquals("用户组: 外勤组 状态: 停用", text("名称: 张三丰", R.id.sui_group, R.id.sui_status));
        assertTrue(server("user").contains("\"name\":\"张三丰\",\"password\":\"pw2\""));
        assertTrue(urls.toString().contains("/user/update"));
        assertFalse(urls.toString().contains("password"));
    }

    /** Deleting another user removes the row; deleting yourself ends the main screen. */
    @Test
    public void deleteUser() throws Exception {
        user("李四");
        open(R.id.setting_user, R.id.sui_name, "名称: 李四");
        // Deleting another user: the row goes and the server forgets the name.
        save(tap("名称: 李四", R.id.sui_del));
        waitForToast("删除用户成功");
        gone("名称: 李四");
        assertFalse(server("user").contains("李四"));
        // demo deletes its own account; the app then finishes the main screen.
        save(tap("名称: demo", R.id.sui_del));
        waitFor(main::isFinishing);
    }

    @Test
    public void userChecksAndRefusals() throws Exception {
        user("张三");
        open(R.id.setting_user, R.id.sui_name, "名称: 张三");
        Dialog add = add();
        // The app checks in a fixed order (name, then password, then group), each before any
        // request is sent.
        save(add);
        assertEquals("用户名称不能为空", toast());
        type(add, R.id.sui_update_name, "李四");
        save(add);
        assertEquals("密码不能为空", toast());
        type(add, R.id.sui_update_password, "pw");
        save(add);
        assertEquals("请选择用户组", toast());
        add.dismiss();
        // 张三 was added by the server call above, so the server refuses the name.
        addUser("张三", "管理员");
        waitForToast("用户已存在");
        // With demo, 张三 and 李四 the three users the version allows are used up, so 王五 is refused
        // and never stored.
        user("李四");
        addUser("王五", "管理员");
        waitForToast("已达到该版本用户数量上限，请登录www.crm-vendor.example升级到更高版本。");
        assertFalse(server("user").contains("王五"));

        // demo's own account may not be changed in trial mode; the app refuses at once, without a
        // request.
        save(tap("名称: demo", R.id.sui_update));
        assertEquals("试用模式不允许修改demo帐户内容", toast());
        Dialog edit = tap("名称: 张三", R.id.sui_update);
        type(edit, R.id.sui_update_name, "李四");
        save(edit);
        waitForToast("该用户名已经被使用，请使用其它名称");
        // The id view reads "编号: N"; N becomes the user_id of a customer, whose record then ties
        // the user down.
        String id = text("名称: 张三", R.id.sui_id).replace("编号: ", "");
        get("/customer/add?client=android&customer_name=C1&phone=13800138000&address=A&contact=B&user_id=" + id);
        save(tap("名称: 张三", R.id.sui_del));
        waitForToast("该用户有客户拜访销售等记录, 请先删除相关记录");
    }

    // ---- order types ----

    private void orderType(String name, int warehouse, int status) throws Exception {
        get("/salestype/add?client=android&warehouse_operation=" + warehouse + "&status=" + status + "&sort=3&name=" + enc(name));
    }

    @Test
    public void listOrderTypes() throws Exception {
        orderType("批发", 1, 1);
        open(R.id.setting_order_type, R.id.soi_name, "名称: 批发");
        // warehouse_operation 1 is shown as 入库.
        assertEquals("仓库操作: 入库", text("名称: 批发", R.id.soi_warehouse));
    }

    @Test
    public void addOrderType() throws Exception {
        orderType("批发", 0, 1);
        open(R.id.setting_order_type, R.id.soi_name, "名称: 批发");
        Dialog add = add();
        type(add, R.id.soi_update_name, "零售");
        // sort is typed; status is not picked, and the server JSON shows it stored as 1.
        type(add, R.id.soi_update_sort, "3");
        pick(add.findViewById(R.id.soi_update_warehouse), "入库");
        save(add);
        waitForToast("新增订单类型成功");
        // Picking 入库 stores warehouse_operation 1.
        assertTrue(server("salestype").contains("\"name\":\"零售\",\"warehouse_operation\":1,\"status\":1,\"sort\":3"));
        shown("名称: 零售");
        assertEquals("仓库操作: 入库", text("名称: 零售", R.id.soi_warehouse));
    }

    @Test
    public void editOrderType() throws Exception {
        orderType("零售", 1, 1);
        open(R.id.setting_order_type, R.id.soi_name, "名称: 零售");
        Dialog edit = tap("名称: 零售", R.id.soi_update);
        type(edit, R.id.soi_update_name, "团购");
        pick(edit.findViewById(R.id.soi_update_status), "停用");
        save(edit);
        waitForToast("修改成功");
        // 停用 stores status 0; warehouse operation and sort keep their seeded values.
        assertTrue(server("salestype").contains("\"name\":\"团购\",\"warehouse_operation\":1,\"status\":0,\"sort\":3"));
        shown("名称: 团购");
        assertEquals("状态: 停用", text("名称: 团购", R.id.soi_status));
    }

    @Test
    public void deleteOrderType() throws Exception {
        orderType("团购", 0, 0);
        open(R.id.setting_order_type, R.id.soi_name, "名称: 团购");
        save(tap("名称: 团购", R.id.soi_del));
        waitForToast("删除成功");
        gone("名称: 团购");
        assertEquals("[]", server("salestype"));
    }

    @Test
    public void orderTypeChecksAndRefusals() throws Exception {
        orderType("批发", 0, 1);
        orderType("零售", 0, 1);
        get("/product/add?client=android&name=P1&stock=0&ratio=1&sale_price=1&buy_price=1");
        get("/customer/add?client=android&customer_name=C1&phone=13800138000&address=A&contact=B");
        get("/order/add?client=android&customer_id=1&order_type_id=1&product_id[]=1&sales_type_id[]=1&quantity[]=1&price[]=5");
        // The orders seeded above refer to order type id 1; the refusal at the end shows that this
        // is 批发, which was added first.
        open(R.id.setting_order_type, R.id.soi_name, "名称: 零售");
        Dialog add = add();
        save(add);
        assertEquals("订单类型名称不能为空", toast());
        type(add, R.id.soi_update_name, "团购");
        save(add);
        // A name without a sort value is refused by the server.
        waitForToast("填写不完整");
        type(add, R.id.soi_update_name, "批发");
        type(add, R.id.soi_update_sort, "3");
        save(add);
        // 批发 already exists.
        waitForToast("名称已经存在了");
        Dialog edit = tap("名称: 零售", R.id.soi_update);
        // A name of one space counts as empty, and the app refuses it itself.
        type(edit, R.id.soi_update_name, " ");
        save(edit);
        assertEquals("名称不能为空", toast());
        type(edit, R.id.soi_update_name, "团购");
        type(edit, R.id.soi_update_sort, "");
        save(edit);
        // An empty sort makes the server refuse the update; the check below confirms 零售 kept its
        // name and sort.
        waitForToast("修改失败或无修改");
        assertTrue(server("salestype").contains("\"name\":\"零售\",\"warehouse_operation\":0,\"status\":1,\"sort\":3"));
        type(edit, R.id.soi_update_name, "批发");
        type(edit, R.id.soi_update_sort, "3");
        save(edit);
        // Renaming to an existing name is refused.
        waitForToast("订单类型名称已经存在了");
        save(tap("名称: 批发", R.id.soi_del));
        // 批发 is in use by the seeded order, so it cannot be deleted.
        waitForToast("有订单使用了该类型, 请先删除相关订单");
    }

    // ---- payment methods; fortype 1 客户, 0 订单 ----

    private void paymentMethod(String name, int fortype) throws Exception {
        get("/paymentmethod/add?client=android&status=1&remark=r&fortype=" + fortype + "&name=" + enc(name));
    }

    @Test
    public void listPaymentMethods() throws Exception {
        paymentMethod("月结", 1);
        open(R.id.setting_payment, R.id.spi_name, "名称: 月结");
        // fortype 1 is shown as 客户.
        assertEquals("类型: 客户", text("名称: 月结", R.id.spi_for));
    }

    @Test
    public void addPaymentMethod() throws Exception {
        paymentMethod("月结", 1);
        open(R.id.setting_payment, R.id.spi_name, "名称: 月结");
        Dialog add = add();
        // A space in the name and an ampersand in the remark must survive the request; the server
        // stores both as typed.
        type(add, R.id.spi_update_name, "现金 支付");
        type(add, R.id.spi_update_remark, "当场&付清");
        save(add);
        waitForToast("新增结算方式成功");
        // Without a pick, the server stores fortype 0 and status 1.
        assertTrue(server("paymentmethod").contains("\"name\":\"现金 支付\",\"remark\":\"当场&付清\",\"fortype\":0,\"status\":1"));
        shown("名称: 现金 支付");
    }

    @Test
    public void editPaymentMethod() throws Exception {
        paymentMethod("现金", 0);
        open(R.id.setting_payment, R.id.spi_name, "名称: 现金");
        Dialog edit = tap("名称: 现金", R.id.spi_update);
        // The edit dialog is filled with the seeded remark r.
        assertEquals("r", text(edit, R.id.spi_update_remark));
        type(edit, R.id.spi_update_name, "转账");
        pick(edit.findViewById(R.id.spi_update_for), "客户");
        pick(edit.findViewById(R.id.spi_update_status), "停用");
        save(edit);
        waitForToast("修改成功");
        // 客户 stores fortype 1 and 停用 stores status 0.
        assertTrue(server("paymentmethod").contains("\"name\":\"转账\",\"remark\":\"r\",\"fortype\":1,\"status\":0"));
        shown("名称: 转账");
        assertEquals("类型: 客户 状态: 停用 备注: r", text("名称: 转账", R.id.spi_for, R.id.spi_status, R.id.spi_remark));
    }

    @Test
    public void deletePaymentMethod() throws Exception {
        paymentMethod("转账", 0);
        open(R.id.setting_payment, R.id.spi_name, "名称: 转账");
        save(tap("名称: 转账", R.id.spi_del));
        waitForToast("删除成功");
        gone("名称: 转账");
        assertEquals("[]", server("paymentmethod"));
    }

    @Test
    public void paymentMethodChecksAndRefusals() throws Exception {
        paymentMethod("月结", 1);
        paymentMethod("现金", 0);
        get("/customer/add?client=android&customer_name=C1&phone=13800138000&address=A&contact=B&payment_method_id=1");
        open(R.id.setting_payment, R.id.spi_name, "名称: 现金");
        Dialog add = add();
        save(add);
        assertEquals("名称不能为空", toast());
        type(add, R.id.spi_update_name, "月结");
        save(add);
        // An existing name is refused on add.
        waitForToast("该结算方式已经存在了,请使用其它名称");
        Dialog edit = tap("名称: 现金", R.id.spi_update);
        type(edit, R.id.spi_update_name, "月结");
        save(edit);
        // The same name is refused on edit, with this text.
        waitForToast("名词已经被使用了");
        save(tap("名称: 月结", R.id.spi_del));
        // The seeded customer refers to payment method id 1, 月结, which was added first.
        waitForToast("该结算方式被使用过, 请先删除相关订单或客户");
    }

    // ---- data management ----

    /** Taps 导入, picks the file (path relative to the card) in ChooseLocalFileActivity and confirms the restore. */
    private void restore(String... path) {
        // 导入 starts ChooseLocalFileActivity for a result; the intent is taken from the
        // application's started activities.
        list.findViewById(R.id.db_import).performClick();
        Activity files = Robolectric.buildActivity(ChooseLocalFileActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        // The file list is the first child of the activity's content view.
        ListView lv = (ListView) ((ViewGroup) files.findViewById(android.R.id.content)).getChildAt(0);
        // Each path part picks the first item whose label starts with it: a folder opens, and the
        // file ends the activity with its choice.
        for (String name : path) {
            for (int i = 0; i < lv.getAdapter().getCount(); i++) {
                if (lv.getAdapter().getItem(i).toString().startsWith(name)) {
                    lv.performItemClick(null, i, i);
                    break;
                }
            }
        }
        // The activity finishing shows a file was chosen and handed back.
        assertTrue(files.isFinishing());
        // Running the looper shows the app's confirmation dialog, which save accepts.
        idle();
        save(ShadowDialog.getLatestDialog());
    }

    private static File card(String name) {
        // The card directory is mounted and created by AppTest.devices before each test.
        return new File(Environment.getExternalStorageDirectory(), name);
    }

    @Test
    public void restoreBackup() throws Exception {
        document("Keep", "Body");
        // titleId 0 and no row text, since the panel has no list to wait for.
        open(R.id.setting_database, 0, null);
        card("derick").mkdirs();
        // The server's backup is written to derick/backup.json on the card; the reset that follows
        // empties the server, so only the restore can bring Keep and demo back.
        Files.write(card("derick/backup.json").toPath(), get("/global/dbdownload").getBytes("UTF-8"));
        get("/global/dbreset");
        // Opens the derick folder, then chooses backup.json.
        restore("derick/", "backup.json");
        waitForToast("数据备份恢复成功");
        assertTrue(server("document").contains("\"title\":\"Keep\""));
        assertTrue(server("user").contains("\"name\":\"demo\""));
    }

    @Test
    public void wipeData() throws Exception {
        document("Keep", "Body");
        open(R.id.setting_database, 0, null);
        list.findViewById(R.id.db_reset).performClick();
        idle();
        save(ShadowDialog.getLatestDialog());
        waitForToast("完成数据初始化");
        assertEquals("[]", server("document"));
        // After the wipe the server holds exactly one user, admin with password admin; the pattern
        // covers the whole array.
        assertTrue(server("user").matches("\\[\\{\"id\":\\d+,\"name\":\"admin\",\"password\":\"admin\".*\\}\\]"));
    }

    @Test
    public void mailBackup() throws Exception {
        get("/global/parameters?client=android&mailbox=boss@example.com");
        open(R.id.setting_database, 0, null);
        // The server writes each mail it sends as a file in a per-address folder under the temp
        // directory.
        File mail = new File(System.getProperty("java.io.tmpdir"), "company-server-mail/boss@example.com");
        // The folder exists only once a mail has been sent, so an absent folder counts as zero
        // mails.
        int mailed = mail.isDirectory() ? mail.list().length : 0;
        list.findViewById(R.id.db_mail).performClick();
        waitForToast("数据备份已发送至boss@example.com, 请查收");
        // One more file means one more mail.
        assertEquals(mailed + 1, mail.list().length);
    }

    @Test
    public void downloadBackup() throws Exception {
        document("Keep", "Body");
        open(R.id.setting_database, 0, null);
        list.findViewById(R.id.db_download).performClick();
        waitForToast("数据下载完成,存放在记忆卡的derick文件夹中");
        File[] backups = card("derick").listFiles();
        // The card starts without a derick folder, so the download is the only file in it.
        assertEquals(1, backups.length);
        assertTrue(new String(Files.readAllBytes(backups[0].toPath()), "UTF-8").contains("Keep"));
    }

    @Test
    public void dataRefusals() throws Exception {
        open(R.id.setting_database, 0, null);
        list.findViewById(R.id.db_mail).performClick();
        // No company mailbox is set in this test, so the mail is refused.
        waitForToast("未设置企业邮箱, 无法邮递数据备份");
        Files.write(card("empty.json").toPath(), new byte[0]);
        Files.write(card("notes.txt").toPath(), "hello".getBytes());
        // An empty file is refused as no upload at all.
        restore("empty.json");
        waitForToast("未上传任何文件");
        // A file that is not .json is refused as the wrong type.
        restore("notes.txt");
        waitForToast("文件类型错误");
    }
}
