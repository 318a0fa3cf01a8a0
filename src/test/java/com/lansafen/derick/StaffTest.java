package com.lansafen.derick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lansafen.derick.global.GlobalConfig;
import com.lansafen.derick.ui.activity.MainActivity;
import com.lansafen.derick.ui.activity.PhotoCaptureActivity;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

/** Jobs G1–G5 (attendance), H1–H6 (tasks), I1–I4 (expenses). */
public class StaffTest extends AppTest {
    private MainActivity main;

    /** Stands in for the device's media provider, which a camera intent asks to scan its file:// output. */
    public static class MediaScanProvider extends ContentProvider {
        public boolean onCreate() { return true; }
        public Bundle call(String method, String arg, Bundle extras) { Bundle b = new Bundle(); b.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg))); return b; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void devices() {
        Robolectric.setupContentProvider(MediaScanProvider.class, MediaStore.AUTHORITY);
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Environment.getExternalStorageDirectory().mkdirs();
    }

    // ---- G. Attendance ----

    @Test
    public void attendanceRecordsShowPerDayWithMapPhotoAndUserFilter() throws Exception {
        get("/user/add?client=android&name=li&password=li&group_id=1");
        get("/attendance/add?client=android&user_id=1&attendancetype=1&latitude=30.5&longitude=114.3&photo=p1.jpg,,,&remark=%E6%97%A9%E5%88%B0");
        get("/attendance/traveladd?client=android&user_id=2&attendancetype=11&latitude=30.5&longitude=114.3");
        start("attendanceTime1", "00:00", "attendanceTime2", "24:00");
        View page = tab("考勤", R.id.ll_attendance);
        ViewGroup records = page.findViewById(R.id.ll_attendance);
        waitFor(() -> row(records, today()) != null);
        View row = row(records, today());
        assertEquals("早班上班", text(row, R.id.attendance_type));
        assertEquals("演示公司", text(row, R.id.attendance_location));
        assertEquals(0xFFFF0000, ((TextView) row.findViewById(R.id.attendance_time)).getCurrentTextColor());
        row.findViewById(R.id.attendance_remark).performClick();
        assertEquals("备注内容: 早到", toast());

        row.findViewById(R.id.attendance_photo).performClick();
        assertEquals("长按图片保存到本地", toast());
        Dialog photos = ShadowDialog.getLatestDialog();
        assertEquals(1, ((android.support.v4.view.ViewPager) photos.findViewById(R.id.photo_view)).getAdapter().getCount());

        row.findViewById(R.id.attendance_location).performClick();
        Dialog map = ShadowDialog.getLatestDialog();
        assertEquals("考勤位置", ((TextView) map.findViewById(R.id.tv_title)).getText().toString());
        assertTrue(shadowOf((WebView) map.findViewById(R.id.wv_content)).getLastLoadedUrl().endsWith("/map.html"));
        String html = new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "map.html").toPath()), "UTF-8");
        JSONArray days = new JSONArray(get("/attendance?client=android&user_id=1&from_date=" + today() + "&to_date=" + today()));
        assertTrue(html.contains(days.getJSONArray(0).getJSONObject(0).getDouble("baidu_longitude") + "|"));
        assertTrue(html.contains("考勤位置: 演示公司"));

        page.findViewById(R.id.attendance_filter).performClick();
        AlertDialog filter = ShadowAlertDialog.getLatestAlertDialog();
        filter.findViewById(R.id.tv_attendance_user).performClick();
        choose("li");
        filter.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "出差出发".equals(text(row(records, today()), R.id.attendance_type)));
        assertEquals("li", text(page.findViewById(R.id.attendance_users)));
    }

    @Test
    public void punchWithPhotoAndPosition() throws Exception {
        start("attendanceTime2", "24:00", "attendance_photo_door", "1");
        View page = tab("考勤", R.id.ll_attendance);
        locate(30.5, 114.3);
        page.findViewById(R.id.attendance_add).performClick();
        AlertDialog punch = ShadowAlertDialog.getLatestAlertDialog();
        punch.findViewById(R.id.attendanceTime1).performClick();
        punch.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("请拍门头照片", toast());
        punch.findViewById(R.id.attendance_photo_door).performClick();
        String photo = takePhoto();
        punch.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForToast("照片上传成功");
        JSONArray days = new JSONArray(get("/attendance?client=android&user_id=1&from_date=" + today() + "&to_date=" + today()));
        assertEquals(1, days.getJSONArray(0).getJSONObject(0).getInt("type"));
        assertEquals(30.5, days.getJSONArray(0).getJSONObject(0).getDouble("gps_latitude"), 1e-9);
        assertEquals(photo + ",,,", days.getJSONArray(0).getJSONObject(0).getString("photo"));
        assertTrue(get("/data/demo/attendance/" + photo).length() > 100);
        ViewGroup records = page.findViewById(R.id.ll_attendance);
        waitFor(() -> row(records, today()) != null);
        assertEquals("早班上班", text(row(records, today()), R.id.attendance_type));
        assertFalse(punch.isShowing());
    }

    @Test
    public void punchRulesGiveTheirMessages() throws Exception {
        start("attendanceTime2", "24:00", "attendanceTime4", "00:00", "attendanceTime6", "24:00", "checkInRequest", "1");
        View page = tab("考勤", R.id.ll_attendance);
        AlertDialog punch = open(page, R.id.attendance_add);
        save(punch);
        assertEquals("请选择班次和上下班", toast());
        punch.findViewById(R.id.attendance_photo_door).performClick();
        assertEquals("请先选择上班还是下班", toast());
        punch.findViewById(R.id.attendanceTime1).performClick();
        save(punch);
        assertEquals("未获取到当前位置信息,请稍后再提交", toast());
        locate(30.5, 114.3);
        save(punch);
        waitForToast("打卡成功");
        punch = open(page, R.id.attendance_add);
        punch.findViewById(R.id.attendanceTime1).performClick();
        save(punch);
        waitForToast("已经打过卡了");
        punch.findViewById(R.id.attendanceTime4).performClick();
        save(punch);
        waitForToast("请先打上班卡");
        punch.findViewById(R.id.attendanceTime3).performClick();
        save(punch);
        waitForToast("该班次已经结束，无法再打上班卡");
        get("/global/parameters?client=android&companyLatitude=39.9&companyLongitude=116.4");
        punch.findViewById(R.id.attendanceTime5).performClick();
        save(punch);
        waitForToast("距离公司太远");
        assertTrue(punch.isShowing());
    }

    @Test
    public void sickLeaveRequestedAndCancelled() throws Exception {
        start("attendanceTime2", "24:00");
        View page = tab("考勤", R.id.ll_attendance);
        AlertDialog leave = open(page, R.id.attendance_off);
        leave.findViewById(R.id.attendanceTime7).performClick();
        save(leave);
        assertEquals("未获取到当前位置信息,请稍后再提交", toast());
        locate(30.5, 114.3);
        leave = open(page, R.id.attendance_off);
        save(leave);
        assertEquals("请选择请假或者销假", toast());
        leave.findViewById(R.id.attendanceTime7).performClick();
        save(leave);
        waitForToast("请假成功");
        assertFalse(leave.isShowing());
        ViewGroup records = page.findViewById(R.id.ll_attendance);
        waitFor(() -> "请病假".equals(text(row(records, today()), R.id.attendance_type)));
        assertEquals(0xFF9C27B0, ((TextView) row(records, today()).findViewById(R.id.attendance_type)).getCurrentTextColor());

        AlertDialog punch = open(page, R.id.attendance_add);
        punch.findViewById(R.id.attendanceTime1).performClick();
        save(punch);
        waitForToast("有未销病假,请先销假");
        punch.dismiss();

        leave = open(page, R.id.attendance_off);
        leave.findViewById(R.id.attendanceTime8).performClick();
        save(leave);
        waitForToast("销假成功");
        leave = open(page, R.id.attendance_off);
        leave.findViewById(R.id.attendanceTime8).performClick();
        save(leave);
        waitForToast("没有未销假的病假");
        assertEquals("[7, 8]", types());
    }

    @Test
    public void personalLeaveRequestedAndCancelled() throws Exception {
        start();
        View page = tab("考勤", R.id.ll_attendance);
        locate(30.5, 114.3);
        AlertDialog leave = open(page, R.id.attendance_off2);
        leave.findViewById(R.id.attendanceTime9).performClick();
        save(leave);
        waitForToast("请假成功");
        AlertDialog trip = open(page, R.id.attendance_travel);
        trip.findViewById(R.id.attendanceTime11).performClick();
        save(trip);
        waitForToast("有未销事假,请先销假");
        trip.dismiss();
        leave = open(page, R.id.attendance_off2);
        leave.findViewById(R.id.attendanceTime10).performClick();
        save(leave);
        waitForToast("销假成功");
        assertEquals("[9, 10]", types());
    }

    @Test
    public void businessTripDepartureAndReturn() throws Exception {
        start();
        View page = tab("考勤", R.id.ll_attendance);
        locate(30.5, 114.3);
        AlertDialog trip = open(page, R.id.attendance_travel);
        save(trip);
        assertEquals("请选择出发或者返回", toast());
        trip.findViewById(R.id.attendanceTime11).performClick();
        save(trip);
        waitForToast("出差出发登记成功");
        trip = open(page, R.id.attendance_travel);
        trip.findViewById(R.id.attendanceTime12).performClick();
        save(trip);
        waitForToast("出差返回登记成功");
        ViewGroup records = page.findViewById(R.id.ll_attendance);
        waitFor(() -> row(records, today()) != null && records.indexOfChild(row(records, today())) + 1 < records.getChildCount()
                && "出差返回".equals(text(records.getChildAt(records.indexOfChild(row(records, today())) + 1), R.id.attendance_type)));
        assertEquals("出差出发", text(row(records, today()), R.id.attendance_type));
        trip = open(page, R.id.attendance_travel);
        trip.findViewById(R.id.attendanceTime12).performClick();
        save(trip);
        waitForToast("没有未登记返回的出差");
        assertEquals("[11, 12]", types());
    }

    // ---- H. Tasks ----

    @Test
    public void tasksListedByBoxWithDayCounts() throws Exception {
        get("/user/add?client=android&name=li&password=li&group_id=1");
        get("/task/add?client=android&sender=2&receiver=1&content=A&deadline=" + day(3));
        get("/task/add?client=android&sender=2&receiver=1&content=B&deadline=" + day(-1));
        get("/task/add?client=android&sender=1&receiver=2&content=C&deadline=" + day(3));
        get("/task/finish?client=android&id=3&u=2");
        start();
        View page = tab("日程", R.id.task_to_do);
        waitFor(() -> texts(page, R.id.lv_list, R.id.task_content).equals(java.util.Arrays.asList("B", "A")));
        View overdue = rows(page, R.id.lv_list).get(0), open = rows(page, R.id.lv_list).get(1);
        assertEquals("超期1天", text(overdue, R.id.task_info));
        assertTrue(text(open, R.id.task_info).startsWith("期限"));
        assertEquals("li", text(open, R.id.task_sender));
        assertEquals("demo", text(open, R.id.task_receiver));
        page.findViewById(R.id.task_to_confirm).performClick();
        waitFor(() -> texts(page, R.id.lv_list, R.id.task_content).equals(java.util.Arrays.asList("C")));
        assertEquals("li", text(rows(page, R.id.lv_list).get(0), R.id.task_receiver));
        page.findViewById(R.id.task_for_other).performClick();
        waitFor(() -> texts(page, R.id.lv_list, R.id.task_content).isEmpty());
        assertEquals(View.VISIBLE, page.findViewById(R.id.rl_no_data).getVisibility());
    }

    @Test
    public void assignTask() throws Exception {
        get("/user/add?client=android&name=li&password=li&group_id=1");
        start();
        View page = tab("日程", R.id.task_to_do);
        MainActivity.pages.get(0).view.findViewById(R.id.iv_add).performClick();
        AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
        save(add);
        assertEquals("请选择办理人员", toast());
        add.findViewById(R.id.task_add_receiver).performClick();
        choose("li");
        save(add);
        assertEquals("请选择办理期限", toast());
        add.findViewById(R.id.task_add_deadline).performClick();
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.add(java.util.Calendar.DAY_OF_MONTH, 5);
        android.app.DatePickerDialog picker = (android.app.DatePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
        picker.updateDate(c.get(java.util.Calendar.YEAR), c.get(java.util.Calendar.MONTH), c.get(java.util.Calendar.DAY_OF_MONTH));
        save(picker);
        save(add);
        assertEquals("请填写事项内容", toast());
        ((EditText) add.findViewById(R.id.task_add_content)).setText("送货");
        save(add);
        waitForToast("新增事项成功, 请下拉刷新");
        assertFalse(add.isShowing());
        page.findViewById(R.id.task_for_other).performClick();
        waitFor(() -> texts(page, R.id.lv_list, R.id.task_content).equals(java.util.Arrays.asList("送货")));
        assertEquals("li", text(rows(page, R.id.lv_list).get(0), R.id.task_receiver));
        assertTrue(text(rows(page, R.id.lv_list).get(0), R.id.task_info).startsWith("期限"));
        assertEquals(5, new JSONArray(get("/task/index?client=android&t=4&u=1")).getJSONObject(0).getInt("remindDay"));
    }

    @Test
    public void finishTask() throws Exception {
        get("/user/add?client=android&name=li&password=li&group_id=1");
        get("/task/add?client=android&sender=2&receiver=1&content=A&deadline=" + day(3));
        start();
        View page = tab("日程", R.id.task_to_do);
        waitFor(() -> texts(page, R.id.lv_list, R.id.task_content).equals(java.util.Arrays.asList("A")));
        rows(page, R.id.lv_list).get(0).findViewById(R.id.btn_task_finish).performClick();
        waitForToast("已提交,等待指派人确认完成");
        waitFor(() -> texts(page, R.id.lv_list, R.id.task_content).isEmpty());
        page.findViewById(R.id.task_for_confirm).performClick();
        waitFor(() -> texts(page, R.id.lv_list, R.id.task_content).equals(java.util.Arrays.asList("A")));
        assertTrue(text(rows(page, R.id.lv_list).get(0), R.id.task_info).startsWith("提前"));
    }

    @Test
    public void confirmTask() throws Exception {
        get("/user/add?client=android&name=li&password=li&group_id=1");
        get("/task/add?client=android&sender=1&receiver=2&content=C&deadline=" + day(3));
        get("/task/finish?client=android&id=1&u=2");
        start();
        View page = tab("日程", R.id.task_to_do);
        page.findViewById(R.id.task_to_confirm).performClick();
        waitFor(() -> texts(page, R.id.lv_list, R.id.task_content).equals(java.util.Arrays.asList("C")));
        rows(page, R.id.lv_list).get(0).findViewById(R.id.btn_task_confirm).performClick();
        waitForToast("确认成功");
        page.findViewById(R.id.task_confirmed).performClick();
        waitFor(() -> texts(page, R.id.lv_list, R.id.task_content).equals(java.util.Arrays.asList("C")));
    }

    @Test
    public void restoreTask() throws Exception {
        get("/user/add?client=android&name=li&password=li&group_id=1");
        get("/task/add?client=android&sender=1&receiver=2&content=C&deadline=" + day(3));
        get("/task/finish?client=android&id=1&u=2");
        get("/task/confirmation?client=android&id=1&u=1");
        start();
        View page = tab("日程", R.id.task_to_do);
        page.findViewById(R.id.task_confirmed).performClick();
        waitFor(() -> texts(page, R.id.lv_list, R.id.task_content).equals(java.util.Arrays.asList("C")));
        rows(page, R.id.lv_list).get(0).findViewById(R.id.btn_task_restore).performClick();
        waitForToast("恢复成功");
        waitFor(() -> texts(page, R.id.lv_list, R.id.task_content).isEmpty());
        page.findViewById(R.id.task_for_other).performClick();
        waitFor(() -> texts(page, R.id.lv_list, R.id.task_content).equals(java.util.Arrays.asList("C")));
        assertTrue(text(rows(page, R.id.lv_list).get(0), R.id.task_info).startsWith("期限"));
    }

    @Test
    public void deleteTask() throws Exception {
        get("/user/add?client=android&name=li&password=li&group_id=1");
        get("/task/add?client=android&sender=1&receiver=2&content=C&deadline=" + day(3));
        start();
        View page = tab("日程", R.id.task_to_do);
        page.findViewById(R.id.task_for_other).performClick();
        waitFor(() -> texts(page, R.id.lv_list, R.id.task_content).equals(java.util.Arrays.asList("C")));
        rows(page, R.id.lv_list).get(0).findViewById(R.id.btn_task_del).performClick();
        waitForToast("删除成功");
        waitFor(() -> texts(page, R.id.lv_list, R.id.task_content).isEmpty());
        assertEquals("[]", get("/task/index?client=android&t=4&u=1"));
    }

    @Test
    public void tasksOfOthersAreRefused() throws Exception {
        get("/user/add?client=android&name=li&password=li&group_id=1");
        get("/task/add?client=android&sender=2&receiver=1&content=A&deadline=" + day(3));
        get("/task/add?client=android&sender=2&receiver=1&content=B&deadline=" + day(3));
        get("/task/finish?client=android&id=2&u=1");
        start();
        View page = tab("日程", R.id.task_to_do);
        waitFor(() -> texts(page, R.id.lv_list, R.id.task_content).equals(java.util.Arrays.asList("A")));
        rows(page, R.id.lv_list).get(0).findViewById(R.id.btn_task_del).performClick();
        waitForToast("只能删除自己指派的事项");
        page.findViewById(R.id.task_for_confirm).performClick();
        waitFor(() -> texts(page, R.id.lv_list, R.id.task_content).equals(java.util.Arrays.asList("B")));
        rows(page, R.id.lv_list).get(0).findViewById(R.id.btn_task_confirm).performClick();
        waitForToast("只能确认自己指派的事项");
        rows(page, R.id.lv_list).get(0).findViewById(R.id.btn_task_restore).performClick();
        waitForToast("只能恢复自己指派的事项");
        assertEquals(2, new JSONArray(get("/task/index?client=android&t=4&u=2")).length()
                + new JSONArray(get("/task/index?client=android&t=5&u=2")).length());
    }

    // ---- I. Expenses ----

    @Test
    public void expensesListedFilteredAndSorted() throws Exception {
        get("/user/add?client=android&name=li&password=li&group_id=1");
        expense(1, "交通费", "30", "打车");
        expense(1, "招待费", "200", "午餐");
        expense(2, "交通费", "50", "地铁");
        start();
        View page = tab("报销", R.id.expense_list_sort);
        waitFor(() -> texts(page, R.id.lv_common_list, R.id.expense_reason).size() == 3);
        settle();
        assertEquals("总金额280元", text(page.findViewById(R.id.expense_list_amount)));
        page.findViewById(R.id.expense_list_sort).performClick();
        choose("金额");
        assertEquals(java.util.Arrays.asList("金额: 200.0", "金额: 50.0", "金额: 30.0"), texts(page, R.id.lv_common_list, R.id.expense_amount));
        page.findViewById(R.id.expense_list_sort).performClick();
        choose("金额");
        assertEquals(java.util.Arrays.asList("金额: 30.0", "金额: 50.0", "金额: 200.0"), texts(page, R.id.lv_common_list, R.id.expense_amount));

        page.findViewById(R.id.expense_list_filter).performClick();
        AlertDialog filter = ShadowAlertDialog.getLatestAlertDialog();
        filter.findViewById(R.id.tv_expense_filter_type).performClick();
        choose("交通费");
        filter.findViewById(R.id.tv_expense_filter_user).performClick();
        choose("demo");
        save(filter);
        waitFor(() -> texts(page, R.id.lv_common_list, R.id.expense_reason).equals(java.util.Arrays.asList("事由: 打车")));
        assertEquals("总金额30元", text(page.findViewById(R.id.expense_list_amount)));
    }

    @Test
    public void claimExpense() throws Exception {
        get("/user/add?client=android&name=li&password=li&group_id=1");
        start();
        View page = tab("报销", R.id.expense_list_sort);
        MainActivity.pages.get(0).view.findViewById(R.id.iv_add).performClick();
        AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
        save(add);
        assertEquals("请选择用户", toast());
        add.findViewById(R.id.expense_update_user).performClick();
        choose("li");
        save(add);
        assertEquals("请选择类别", toast());
        add.findViewById(R.id.expense_update_type).performClick();
        choose("汽油费");
        save(add);
        assertEquals("请填写事由", toast());
        ((EditText) add.findViewById(R.id.expense_update_reason)).setText("加油");
        save(add);
        assertEquals("请填写金额", toast());
        ((EditText) add.findViewById(R.id.expense_update_amount)).setText("120.5");
        ((EditText) add.findViewById(R.id.expense_update_invoice)).setText("NO1");
        save(add);
        waitForToast("新增报销成功");
        assertFalse(add.isShowing());
        ((PullToRefreshListView) page.findViewById(R.id.lv_common_list)).setRefreshing();
        waitFor(() -> texts(page, R.id.lv_common_list, R.id.expense_reason).equals(java.util.Arrays.asList("事由: 加油")));
        View row = rows(page, R.id.lv_common_list).get(0);
        assertEquals("用户: li", text(row, R.id.expense_user));
        assertEquals("类别: 汽油费", text(row, R.id.expense_type));
        assertEquals("票据号: NO1", text(row, R.id.expense_invoice));
        assertEquals("日期: " + today(), text(row, R.id.expense_pay_date));
        assertEquals("总金额120.5元", text(page.findViewById(R.id.expense_list_amount)));
    }

    @Test
    public void editExpense() throws Exception {
        expense(1, "交通费", "30", "打车");
        start();
        View page = tab("报销", R.id.expense_list_sort);
        waitFor(() -> texts(page, R.id.lv_common_list, R.id.expense_amount).equals(java.util.Arrays.asList("金额: 30.0")));
        rows(page, R.id.lv_common_list).get(0).findViewById(R.id.expense_update).performClick();
        AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
        save(edit);
        waitForToast("无修改或修改失败");
        rows(page, R.id.lv_common_list).get(0).findViewById(R.id.expense_update).performClick();
        edit = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) edit.findViewById(R.id.expense_update_amount)).setText("45");
        save(edit);
        waitForToast("修改报销成功");
        assertEquals(java.util.Arrays.asList("金额: 45.0"), texts(page, R.id.lv_common_list, R.id.expense_amount));
        assertTrue(get("/expense?client=android&user_id=all&type=all").contains("\"amount\":45"));
    }

    @Test
    public void deleteExpense() throws Exception {
        expense(1, "交通费", "30", "打车");
        start();
        View page = tab("报销", R.id.expense_list_sort);
        waitFor(() -> texts(page, R.id.lv_common_list, R.id.expense_amount).size() == 1);
        rows(page, R.id.lv_common_list).get(0).findViewById(R.id.expense_del).performClick();
        save(ShadowAlertDialog.getLatestAlertDialog());
        waitForToast("删除报销成功");
        assertTrue(texts(page, R.id.lv_common_list, R.id.expense_amount).isEmpty());
        assertTrue(get("/expense?client=android&user_id=all&type=all").endsWith("\"expenses\":[]}"));
    }

    // ---- helpers ----

    /** Sets company settings on the server, then starts behind the expiry check with the position allowed. */
    private void start(String... settings) throws Exception {
        StringBuilder q = new StringBuilder("/global/parameters?client=android");
        for (int i = 0; i < settings.length; i += 2) {
            q.append('&').append(settings[i]).append('=').append(settings[i + 1]);
        }
        get(q.toString());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity.latitude = 0;
        MainActivity.longitude = 0;
        GlobalConfig.salespersonIds = null;
        main = startMain("demo", "demo");
        // the user lists of the pickers come with the first load of the visit tab's customer lists
        ((RadioButton) main.findViewById(R.id.rb_visit)).setChecked(true);
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            return GlobalConfig.salespersonIds != null;
        });
        ((RadioButton) main.findViewById(R.id.rb_tool)).setChecked(true);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a title of the overview tab's strip; returns that sub-page's view, found by a view id on it. */
    private View tab(String title, int anchor) {
        View overview = MainActivity.pages.get(0).view;
        find(overview.findViewById(R.id.magic_indicator), title).performClick();
        ViewGroup pager = overview.findViewById(R.id.viewpager);
        View[] page = new View[1];
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            for (int i = 0; i < pager.getChildCount(); i++) {
                if (pager.getChildAt(i).findViewById(anchor) != null) page[0] = pager.getChildAt(i);
            }
            return page[0] != null;
        });
        return page[0];
    }

    private void locate(double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(5);
        l.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the camera that PhotoCaptureActivity calls with a picture; returns the photo's file name. */
    private String takePhoto() throws Exception {
        Intent capture = shadowOf(main).getNextStartedActivityForResult().intent;
        Activity a = Robolectric.buildActivity(PhotoCaptureActivity.class, capture).setup().get();
        ShadowActivity sa = shadowOf(a);
        Intent camera = sa.getNextStartedActivityForResult().intent;
        File f = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        Bitmap b = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        try (FileOutputStream o = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, o);
        }
        sa.receiveResult(camera, Activity.RESULT_OK, new Intent());
        return f.getName();
    }

    private static AlertDialog open(View page, int button) {
        page.findViewById(button).performClick();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void save(AlertDialog d) {
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The types of today's records of user 1 on the server, in order. */
    private String types() throws Exception {
        JSONArray day = new JSONArray(get("/attendance?client=android&user_id=1&from_date=" + today() + "&to_date=" + today())).getJSONArray(0);
        java.util.List<Integer> out = new java.util.ArrayList<>();
        for (int i = 0; i < day.length(); i++) out.add(day.getJSONObject(i).getInt("type"));
        return out.toString();
    }

    private void expense(int user, String type, String amount, String reason) throws Exception {
        get("/expense/add?client=android&user_id=" + user + "&type=" + java.net.URLEncoder.encode(type, "UTF-8") + "&payDate=" + today()
                + "&amount=" + amount + "&invoiceNo=&reason=" + java.net.URLEncoder.encode(reason, "UTF-8"));
    }

    /** The rows a pull-to-refresh list shows, laid out. */
    private static java.util.List<View> rows(View page, int list) {
        ListView lv = ((PullToRefreshListView) page.findViewById(list)).getRefreshableView();
        java.util.List<View> out = new java.util.ArrayList<>();
        if (lv.getAdapter() != null) {
            shadowOf(lv).populateItems();
            for (int i = 0; i < lv.getChildCount(); i++) out.add(lv.getChildAt(i));
        }
        return out;
    }

    private static java.util.List<String> texts(View page, int list, int field) {
        java.util.List<String> out = new java.util.ArrayList<>();
        for (View row : rows(page, list)) out.add(text(row, field));
        return out;
    }

    private static String day(int fromToday) {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.add(java.util.Calendar.DAY_OF_MONTH, fromToday);
        return new SimpleDateFormat("yyyy-M-d").format(c.getTime());
    }

    /** Picks the entry with this label in the latest choice dialog. */
    private static void choose(String label) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence[] items = shadowOf(d).getItems();
        for (int i = 0; i < items.length; i++) {
            if (label.equals(items[i].toString())) {
                shadowOf(d).clickOnItem(i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no choice " + label);
    }

    /** The first record row under the heading of this day in the attendance list. */
    private static View row(ViewGroup records, String day) {
        for (int i = 0; i + 1 < records.getChildCount(); i++) {
            if (text(records.getChildAt(i)).startsWith(day)) {
                View next = records.getChildAt(i + 1);
                return next.findViewById(R.id.attendance_type) != null ? next : null;
            }
        }
        return null;
    }

    private static String today() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    private static String text(View v, int id) {
        return v == null ? null : text(v.findViewById(id));
    }

    private static String text(View v) {
        return v instanceof TextView ? ((TextView) v).getText().toString() : "";
    }

    private static View find(View v, String text) {
        if (v instanceof TextView && text.equals(text(v))) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }
}
