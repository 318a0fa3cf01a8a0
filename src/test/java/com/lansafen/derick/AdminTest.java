package com.lansafen.derick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** Jobs K10–K34: documents, user groups, users, order types, payment methods and the data management of 设置. */
@Config(qualifiers = "h2000dp") // a tall screen, so that every row of the lists is laid out
public class AdminTest extends AppTest {

    /** Opens 设置 on the overview tab and taps one of its rows; returns the dialog that opens. */
    private Dialog openSetting(MainActivity main, int rowId) {
        click(main.getWindow().getDecorView(), "设置");
        View row = main.findViewById(rowId);
        row.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    /** The first view under root showing exactly this text. */
    private static TextView find(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView t = find(((ViewGroup) root).getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }

    private static void click(View root, String text) {
        TextView t = find(root, text);
        assertNotNull("no view shows " + text, t);
        t.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The list row (of a common list dialog) whose view with titleId shows text, or null. */
    private static View row(Dialog list, int titleId, String text) {
        ListView lv = ((PullToRefreshListView) list.findViewById(R.id.lv_common_list)).getRefreshableView();
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < lv.getChildCount(); i++) {
            TextView t = lv.getChildAt(i).findViewById(titleId);
            if (t != null && text.equals(t.getText().toString())) return lv.getChildAt(i);
        }
        return null;
    }

    /** Taps the positive button of the confirmation that was shown last. */
    private static void confirm() {
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Waits for a toast that a later one (MainActivity.loadInitData's) covers at once: runs the main looper task by task. */
    private static void waitForShown(String text) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        waitFor(() -> {
            while (!looper.isIdle()) {
                looper.runOneTask();
                if (text.equals(ShadowToast.getTextOfLatestToast())) return true;
            }
            return false;
        });
    }

    /** Picks the item showing label in the choice list that was shown last (ChoiceDialog). */
    private static void choose(String label) {
        shadowOf(Looper.getMainLooper()).idle();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (label.equals(items.getAdapter().getItem(i).toString())) items.performItemClick(null, i, i);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void type(Dialog d, int id, String text) {
        ((EditText) d.findViewById(id)).setText(text);
    }

    /** K10–K14: documents are listed, added, read, edited and deleted through their list dialog. */
    @Test
    public void documents() throws Exception {
        get("/document/add?client=android&title=Old&content=Body&date=2017-01-05");
        MainActivity main = startMain("demo", "demo");
        Dialog list = openSetting(main, R.id.setting_document);
        waitFor(() -> row(list, R.id.sdi_title, "Old") != null);
        assertEquals("已阅: demo", ((TextView) row(list, R.id.sdi_title, "Old").findViewById(R.id.sdi_viewed)).getText().toString());

        list.findViewById(R.id.iv_add).performClick();
        Dialog add = ShadowDialog.getLatestDialog();
        type(add, R.id.sdi_update_title, "Memo");
        add.findViewById(R.id.btn_doc_submit).performClick();
        assertEquals("内容不能为空", toast());
        type(add, R.id.sdi_update_content, "<b>Hello</b>");
        add.findViewById(R.id.btn_doc_submit).performClick();
        waitForToast("新增文档成功");
        assertTrue(get("/document?client=android").contains("\"title\":\"Memo\""));
        waitFor(() -> row(list, R.id.sdi_title, "Memo") != null);

        row(list, R.id.sdi_title, "Memo").findViewById(R.id.sdi_view).performClick();
        Dialog detail = ShadowDialog.getLatestDialog();
        assertEquals("Hello", ((TextView) detail.findViewById(R.id.doc_content)).getText().toString());
        detail.dismiss();

        row(list, R.id.sdi_title, "Memo").findViewById(R.id.sdi_update).performClick();
        Dialog edit = ShadowDialog.getLatestDialog();
        type(edit, R.id.sdi_update_title, "  ");
        edit.findViewById(R.id.btn_doc_submit).performClick();
        assertEquals("标题不能为空", toast());
        type(edit, R.id.sdi_update_title, "New");
        edit.findViewById(R.id.btn_doc_submit).performClick();
        waitForToast("修改文档成功");
        waitFor(() -> row(list, R.id.sdi_title, "New") != null);
        assertEquals("修改文档成功", toast());
        assertTrue(get("/document?client=android").contains("\"title\":\"New\",\"content\":\"<b>Hello</b>\""));

        row(list, R.id.sdi_title, "New").findViewById(R.id.sdi_del).performClick();
        confirm();
        waitForToast("删除文档成功");
        assertFalse(get("/document?client=android").contains("\"title\":\"New\""));
        waitFor(() -> row(list, R.id.sdi_title, "New") == null);
    }

    /** K15–K18: user groups with their rights are listed, added, edited and deleted; names taken and groups in use are refused. */
    @Test
    public void userGroups() throws Exception {
        MainActivity main = startMain("demo", "demo");
        Dialog list = openSetting(main, R.id.setting_usergroup);
        waitFor(() -> row(list, R.id.sgi_name, "名称: 管理员") != null);
        assertEquals("用户: demo", ((TextView) row(list, R.id.sgi_name, "名称: 管理员").findViewById(R.id.sgi_users)).getText().toString());

        list.findViewById(R.id.iv_add).performClick();
        AlertDialog add = (AlertDialog) ShadowDialog.getLatestDialog();
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("用户组名称不能为空", toast());
        type(add, R.id.group_name, "销售组");
        add.findViewById(R.id.group_right_sales).performClick();
        add.findViewById(R.id.group_right_customer).performClick();
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForShown("添加用户组成功");
        assertTrue(get("/group?client=android").contains("\"name\":\"销售组\",\"remark\":\"\",\"users\":\"\",\"rights\":\"销售管理,客户管理,\""));
        waitFor(() -> row(list, R.id.sgi_name, "名称: 销售组") != null);

        list.findViewById(R.id.iv_add).performClick();
        add = (AlertDialog) ShadowDialog.getLatestDialog();
        type(add, R.id.group_name, "销售组");
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForToast("用户组名称销售组已经存在了,请使用其它名称");

        row(list, R.id.sgi_name, "名称: 销售组").findViewById(R.id.sgi_update).performClick();
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        type(edit, R.id.group_name, "管理员");
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForToast("名称管理员已经存在了,请使用其它名称");
        row(list, R.id.sgi_name, "名称: 销售组").findViewById(R.id.sgi_update).performClick();
        edit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((android.widget.CheckBox) edit.findViewById(R.id.group_right_customer)).isChecked());
        type(edit, R.id.group_name, "外勤组");
        edit.findViewById(R.id.group_right_visit).performClick();
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForShown("修改用户组成功");
        assertTrue(get("/group?client=android").contains("\"name\":\"外勤组\",\"remark\":\"\",\"users\":\"\",\"rights\":\"拜访管理,销售管理,客户管理,\""));
        waitFor(() -> row(list, R.id.sgi_name, "名称: 外勤组") != null);
        assertEquals("权限: 拜访管理,销售管理,客户管理,", ((TextView) row(list, R.id.sgi_name, "名称: 外勤组").findViewById(R.id.sgi_rights)).getText().toString());

        row(list, R.id.sgi_name, "名称: 管理员").findViewById(R.id.sgi_del).performClick();
        confirm();
        waitForToast("该用户组內有用户, 请先删除用户");
        row(list, R.id.sgi_name, "名称: 外勤组").findViewById(R.id.sgi_del).performClick();
        confirm();
        waitForShown("删除用户组成功");
        assertFalse(get("/group?client=android").contains("外勤组"));
        waitFor(() -> row(list, R.id.sgi_name, "名称: 外勤组") == null);
    }

    /** Fills the user dialog that opens from the list's "+" and saves it. */
    private static void addUser(Dialog list, String name, String group) {
        list.findViewById(R.id.iv_add).performClick();
        AlertDialog add = (AlertDialog) ShadowDialog.getLatestDialog();
        type(add, R.id.sui_update_name, name);
        type(add, R.id.sui_update_password, "pw");
        add.findViewById(R.id.sui_update_group).performClick();
        choose(group);
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** K19–K22: users are listed, added (up to the version's cap), edited and deleted, with the input checks and refusals. */
    @Test
    public void users() throws Exception {
        get("/group/add?client=android&right[]=8&name=" + java.net.URLEncoder.encode("外勤组", "UTF-8"));
        MainActivity main = startMain("demo", "demo");
        Dialog list = openSetting(main, R.id.setting_user);
        waitFor(() -> row(list, R.id.sui_name, "名称: demo") != null);

        list.findViewById(R.id.iv_add).performClick();
        AlertDialog add = (AlertDialog) ShadowDialog.getLatestDialog();
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("用户名称不能为空", toast());
        type(add, R.id.sui_update_name, "张三");
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("密码不能为空", toast());
        type(add, R.id.sui_update_password, "pw");
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("请选择用户组", toast());
        add.dismiss();
        addUser(list, "张三", "管理员");
        waitForShown("新增用户成功");
        waitFor(() -> row(list, R.id.sui_name, "名称: 张三") != null);
        assertEquals("用户组: 管理员", text(row(list, R.id.sui_name, "名称: 张三"), R.id.sui_group));
        addUser(list, "张三", "管理员");
        waitForToast("用户已存在");
        addUser(list, "李四", "外勤组");
        waitForShown("新增用户成功");
        addUser(list, "王五", "外勤组");
        waitForToast("已达到该版本用户数量上限，请登录www.crm-vendor.example升级到更高版本。");
        String users = get("/user?client=android");
        assertTrue(users.contains("\"name\":\"张三\",\"password\":\"pw\"") && users.contains("\"name\":\"李四\"") && !users.contains("王五"));

        row(list, R.id.sui_name, "名称: demo").findViewById(R.id.sui_update).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("试用模式不允许修改demo帐户内容", toast());
        row(list, R.id.sui_name, "名称: 张三").findViewById(R.id.sui_update).performClick();
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        type(edit, R.id.sui_update_name, "李四");
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForToast("该用户名已经被使用，请使用其它名称");
        row(list, R.id.sui_name, "名称: 张三").findViewById(R.id.sui_update).performClick();
        edit = (AlertDialog) ShadowDialog.getLatestDialog();
        type(edit, R.id.sui_update_name, "张三丰");
        edit.findViewById(R.id.sui_update_group).performClick();
        choose("外勤组");
        edit.findViewById(R.id.sui_update_status).performClick();
        choose("停用");
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForShown("修改用户成功");
        waitFor(() -> row(list, R.id.sui_name, "名称: 张三丰") != null);
        View changed = row(list, R.id.sui_name, "名称: 张三丰");
        assertEquals("用户组: 外勤组 状态: 停用", text(changed, R.id.sui_group) + " " + text(changed, R.id.sui_status));
        assertTrue(get("/user?client=android").contains("\"name\":\"张三丰\",\"password\":\"pw\""));

        String id = text(changed, R.id.sui_id).replace("编号: ", "");
        get("/customer/add?client=android&customer_name=C1&phone=13800138000&address=A&contact=B&user_id=" + id);
        changed.findViewById(R.id.sui_del).performClick();
        confirm();
        waitForToast("该用户有客户拜访销售等记录, 请先删除相关记录");
        row(list, R.id.sui_name, "名称: 李四").findViewById(R.id.sui_del).performClick();
        confirm();
        waitForShown("删除用户成功");
        waitFor(() -> row(list, R.id.sui_name, "名称: 李四") == null);
        assertFalse(get("/user?client=android").contains("李四"));
        row(list, R.id.sui_name, "名称: demo").findViewById(R.id.sui_del).performClick();
        confirm();
        waitFor(main::isFinishing);
    }

    private static String enc(String s) throws Exception {
        return java.net.URLEncoder.encode(s, "UTF-8");
    }

    /** K23–K26: order types are listed, added, edited and deleted; names taken and types in use are refused. */
    @Test
    public void orderTypes() throws Exception {
        get("/salestype/add?client=android&warehouse_operation=0&status=1&sort=2&name=" + enc("批发"));
        get("/product/add?client=android&name=P1");
        get("/customer/add?client=android&customer_name=C1&phone=13800138000&address=A&contact=B");
        get("/order/add?client=android&customer_id=1&order_type_id=1&product_id[]=1&sales_type_id[]=1&quantity[]=1&price[]=5");
        MainActivity main = startMain("demo", "demo");
        Dialog list = openSetting(main, R.id.setting_order_type);
        waitFor(() -> row(list, R.id.soi_name, "名称: 批发") != null);

        list.findViewById(R.id.iv_add).performClick();
        AlertDialog add = (AlertDialog) ShadowDialog.getLatestDialog();
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("订单类型名称不能为空", toast());
        type(add, R.id.soi_update_name, "批发");
        type(add, R.id.soi_update_sort, "3");
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForToast("名称已经存在了");
        type(add, R.id.soi_update_name, "零售");
        add.findViewById(R.id.soi_update_warehouse).performClick();
        choose("入库");
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForShown("新增订单类型成功");
        assertTrue(get("/salestype?client=android").contains("\"name\":\"零售\",\"warehouse_operation\":1,\"status\":1,\"sort\":3"));
        waitFor(() -> row(list, R.id.soi_name, "名称: 零售") != null);
        assertEquals("仓库操作: 入库", text(row(list, R.id.soi_name, "名称: 零售"), R.id.soi_warehouse));

        row(list, R.id.soi_name, "名称: 零售").findViewById(R.id.soi_update).performClick();
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        type(edit, R.id.soi_update_name, " ");
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("名称不能为空", toast());
        type(edit, R.id.soi_update_name, "批发");
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForToast("订单类型名称已经存在了");
        type(edit, R.id.soi_update_name, "团购");
        edit.findViewById(R.id.soi_update_status).performClick();
        choose("停用");
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForShown("修改成功");
        assertTrue(get("/salestype?client=android").contains("\"name\":\"团购\",\"warehouse_operation\":1,\"status\":0,\"sort\":3"));
        waitFor(() -> row(list, R.id.soi_name, "名称: 团购") != null);
        assertEquals("状态: 停用", text(row(list, R.id.soi_name, "名称: 团购"), R.id.soi_status));

        row(list, R.id.soi_name, "名称: 批发").findViewById(R.id.soi_del).performClick();
        confirm();
        waitForToast("有订单使用了该类型, 请先删除相关订单");
        row(list, R.id.soi_name, "名称: 团购").findViewById(R.id.soi_del).performClick();
        confirm();
        waitForShown("删除成功");
        waitFor(() -> row(list, R.id.soi_name, "名称: 团购") == null);
        assertFalse(get("/salestype?client=android").contains("团购"));
    }

    /** K27–K30: payment methods are listed, added, edited and deleted; names taken and methods in use are refused. */
    @Test
    public void paymentMethods() throws Exception {
        get("/paymentmethod/add?client=android&fortype=1&status=1&remark=r&name=" + enc("月结"));
        get("/customer/add?client=android&customer_name=C1&phone=13800138000&address=A&contact=B&payment_method_id=1");
        MainActivity main = startMain("demo", "demo");
        Dialog list = openSetting(main, R.id.setting_payment);
        waitFor(() -> row(list, R.id.spi_name, "名称: 月结") != null);
        assertEquals("类型: 客户", text(row(list, R.id.spi_name, "名称: 月结"), R.id.spi_for));

        list.findViewById(R.id.iv_add).performClick();
        AlertDialog add = (AlertDialog) ShadowDialog.getLatestDialog();
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("名称不能为空", toast());
        type(add, R.id.spi_update_name, "月结");
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForToast("该结算方式已经存在了,请使用其它名称");
        type(add, R.id.spi_update_name, "现金 支付");
        type(add, R.id.spi_update_remark, "当场&付清");
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForShown("新增结算方式成功");
        assertTrue(get("/paymentmethod?client=android").contains("\"name\":\"现金 支付\",\"remark\":\"当场&付清\",\"fortype\":0,\"status\":1"));
        waitFor(() -> row(list, R.id.spi_name, "名称: 现金 支付") != null);

        row(list, R.id.spi_name, "名称: 现金 支付").findViewById(R.id.spi_update).performClick();
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        type(edit, R.id.spi_update_name, "月结");
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForToast("名词已经被使用了");
        type(edit, R.id.spi_update_name, "转账");
        type(edit, R.id.spi_update_remark, "银行");
        edit.findViewById(R.id.spi_update_for).performClick();
        choose("客户");
        edit.findViewById(R.id.spi_update_status).performClick();
        choose("停用");
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForShown("修改成功");
        assertTrue(get("/paymentmethod?client=android").contains("\"name\":\"转账\",\"remark\":\"银行\",\"fortype\":1,\"status\":0"));
        waitFor(() -> row(list, R.id.spi_name, "名称: 转账") != null);
        View changed = row(list, R.id.spi_name, "名称: 转账");
        assertEquals("类型: 客户 状态: 停用 备注: 银行", text(changed, R.id.spi_for) + " " + text(changed, R.id.spi_status) + " " + text(changed, R.id.spi_remark));

        row(list, R.id.spi_name, "名称: 月结").findViewById(R.id.spi_del).performClick();
        confirm();
        waitForToast("该结算方式被使用过, 请先删除相关订单或客户");
        changed.findViewById(R.id.spi_del).performClick();
        confirm();
        waitForShown("删除成功");
        waitFor(() -> row(list, R.id.spi_name, "名称: 转账") == null);
        assertFalse(get("/paymentmethod?client=android").contains("转账"));
    }

    /** Taps 导入, picks the file at path (relative to the card) in ChooseLocalFileActivity and confirms the restore. */
    private static void restore(Dialog data, String... path) {
        data.findViewById(R.id.db_import).performClick();
        android.content.Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        android.app.Activity files = Robolectric.buildActivity(ChooseLocalFileActivity.class, chooser).setup().get();
        ListView lv = (ListView) ((ViewGroup) files.findViewById(android.R.id.content)).getChildAt(0);
        for (String name : path) {
            for (int i = 0; i < lv.getAdapter().getCount(); i++) {
                if (lv.getAdapter().getItem(i).toString().startsWith(name)) {
                    lv.performItemClick(null, i, i);
                    break;
                }
            }
        }
        assertTrue(files.isFinishing());
        confirm();
    }

    /** K31–K34: a backup is downloaded to the card and mailed, the data wiped, then restored from the downloaded file. */
    @Test
    public void dataManagement() throws Exception {
        get("/document/add?client=android&title=Keep&content=Body");
        get("/global/parameters?client=android&mailbox=boss@example.com");
        MainActivity main = startMain("demo", "demo");
        Dialog data = openSetting(main, R.id.setting_database);

        data.findViewById(R.id.db_download).performClick();
        waitForToast("数据下载完成,存放在记忆卡的derick文件夹中");
        File[] backups = new File(Environment.getExternalStorageDirectory(), "derick").listFiles();
        assertEquals(1, backups.length);
        assertTrue(new String(Files.readAllBytes(backups[0].toPath()), "UTF-8").contains("Keep"));

        File mail = new File(System.getProperty("java.io.tmpdir"), "company-server-mail/boss@example.com");
        int mailed = mail.isDirectory() ? mail.list().length : 0;
        data.findViewById(R.id.db_mail).performClick();
        waitForToast("数据备份已发送至boss@example.com, 请查收");
        assertEquals(mailed + 1, mail.list().length);
        get("/global/parameters?client=android&mailbox=");
        data.findViewById(R.id.db_mail).performClick();
        waitForToast("未设置企业邮箱, 无法邮递数据备份");

        data.findViewById(R.id.db_reset).performClick();
        confirm();
        waitForToast("完成数据初始化");
        assertEquals("[]", get("/document?client=android"));
        assertTrue(get("/user?client=android").matches("\\[\\{\"id\":\\d+,\"name\":\"admin\",\"password\":\"admin\".*\\}\\]"));

        Files.write(new File(Environment.getExternalStorageDirectory(), "empty.json").toPath(), new byte[0]);
        Files.write(new File(Environment.getExternalStorageDirectory(), "notes.txt").toPath(), "hello".getBytes());
        restore(data, "empty.json");
        waitForToast("未上传任何文件");
        restore(data, "notes.txt");
        waitForToast("文件类型错误");
        restore(data, "derick/", backups[0].getName());
        waitForToast("数据备份恢复成功");
        assertTrue(get("/document?client=android").contains("\"title\":\"Keep\""));
        assertTrue(get("/user?client=android").contains("\"name\":\"demo\""));
    }
}
