package com.lansafen.derick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lansafen.derick.ui.activity.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Jobs K10–K34: documents, user groups, users, order types, payment methods and the data management of 设置. */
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

        row(list, R.id.sdi_title, "Old").findViewById(R.id.sdi_update).performClick();
        Dialog edit = ShadowDialog.getLatestDialog();
        type(edit, R.id.sdi_update_title, "  ");
        edit.findViewById(R.id.btn_doc_submit).performClick();
        assertEquals("标题不能为空", toast());
        type(edit, R.id.sdi_update_title, "New");
        edit.findViewById(R.id.btn_doc_submit).performClick();
        waitForToast("修改文档成功");
        waitFor(() -> row(list, R.id.sdi_title, "New") != null);
        assertTrue(get("/document?client=android").contains("\"title\":\"New\""));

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
}
