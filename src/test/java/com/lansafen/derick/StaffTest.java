/*
 * Robolectric tests of three sub-pages of the main screen's first page: attendance, the task
 * schedule and expense claims. Each test seeds the server with get(...) calls, then runs start(),
 * which writes company parameters and opens the main screen. tab() then selects a sub-page by its
 * title. The test drives that page's buttons and dialogs, waits for the answering toast and checks
 * both the rows shown and the records the server returns as JSON. The helpers at the end read rows
 * out of the pull-to-refresh lists and the attendance list, and format dates in two styles: padded
 * for the attendance headings and queries, unpadded for task deadlines.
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
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lansafen.derick.global.GlobalConfig;
import com.lansafen.derick.ui.activity.MainActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

/** Attendance, tasks and expenses. */
public class StaffTest extends AppTest {
    /** Opens a punch, leave or trip dialog, picks the choice, confirms it and waits for the answer's toast. */
    private AlertDialog submit(View page, int dialogId, int choiceId, String answer) {
        // The dialog must appear synchronously on the click, since open() takes the latest alert
        // dialog.
        AlertDialog dialog = open(page, dialogId);
        dialog.findViewById(choiceId).performClick();
        confirm(dialog);
        waitForToast(answer);
        // Returned so the caller can pick another choice, dismiss it or check whether a refusal
        // kept it open.
        return dialog;
    }

    // ---- Attendance ----

    @Test
    public void attendanceRecordsShowPerDayWithMapPhotoAndUserFilter() throws Exception {
        get("/user/add?client=android&name=li&password=li&group_id=1");
        // the shift must still be open when the punch is seeded, at any hour
        get("/global/parameters?client=android&attendanceTime1=00:00&attendanceTime2=24:00");
        get("/attendance/add?client=android&user_id=1&attendancetype=1&latitude=30.5&longitude=114.3&photo=p1.jpg,,,&remark=%E6%97%A9%E5%88%B0");
        get("/attendance/traveladd?client=android&user_id=2&attendancetype=11&latitude=30.5&longitude=114.3");
        // The client receives the same whole-day shift as the server, so it accepts the seeded
        // punch.
        start("attendanceTime1", "00:00", "attendanceTime2", "24:00");
        View page = tab("考勤", R.id.ll_attendance);
        ViewGroup records = page.findViewById(R.id.ll_attendance);
        // Records load asynchronously; row() returns null until a record row follows today's
        // heading.
        waitFor(() -> row(records, today()) != null);
        View row = row(records, today());
        // Type 1 seeded for user 1 renders as the early-shift clock-in label, and the location
        // shows the company name.
        assertEquals("早班上班", text(row, R.id.attendance_type));
        assertEquals("演示公司", text(row, R.id.attendance_location));
        assertEquals(0xFFFF0000, ((TextView) row.findViewById(R.id.attendance_time)).getCurrentTextColor());
        row.findViewById(R.id.attendance_remark).performClick();
        // The remark, sent URL-encoded at seeding, comes back decoded in the toast.
        assertEquals("备注内容: 早到", toast());

        row.findViewById(R.id.attendance_photo).performClick();
        assertEquals("长按图片保存到本地", toast());
        Dialog photos = ShadowDialog.getLatestDialog();
        // The seeded photo field p1.jpg,,, has one name and three empty slots, and the viewer
        // builds exactly 1 page from it.
        assertEquals(1, ((android.support.v4.view.ViewPager) photos.findViewById(R.id.photo_view)).getAdapter().getCount());

        row.findViewById(R.id.attendance_location).performClick();
        Dialog map = ShadowDialog.getLatestDialog();
        assertEquals("考勤位置", text(map, R.id.tv_title));
        // The position opens in a WebView loading map.html; mapPage() returns its HTML so the
        // marker data can be checked.
        assertTrue(shadowOf((WebView) map.findViewById(R.id.wv_content)).getLastLoadedUrl().endsWith("/map.html"));
        String html = mapPage();
        JSONArray days = new JSONArray(get("/attendance?client=android&user_id=1&from_date=" + today() + "&to_date=" + today()));
        // The marker uses the baidu_longitude the server stores for the record, followed by a |
        // separator.
        assertTrue(html.contains(days.getJSONArray(0).getJSONObject(0).getDouble("baidu_longitude") + "|"));
        assertTrue(html.contains("考勤位置: 演示公司"));

        page.findViewById(R.id.attendance_filter).performClick();
        AlertDialog filter = ShadowAlertDialog.getLatestAlertDialog();
        // li is the second user, so filtering on li shows the trip record seeded for user_id=2
        // (type 11, departure).
        pick(filter.findViewById(R.id.tv_attendance_user), "li");
        filter.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "出差出发".equals(text(row(records, today()), R.id.attendance_type)));
        assertEquals("li", text(page.findViewById(R.id.attendance_users)));
    }

    @Test
    public void punchWithPhotoAndPosition() throws Exception {
        // attendance_photo_door=1 makes a door photo required before the punch may be sent.
        start("attendanceTime2", "24:00", "attendance_photo_door", "1");
        View page = tab("考勤", R.id.ll_attendance);
        locate(30.5, 114.3);
        page.findViewById(R.id.attendance_add).performClick();
        AlertDialog punch = ShadowAlertDialog.getLatestAlertDialog();
        punch.findViewById(R.id.attendanceTime1).performClick();
        punch.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming with a shift chosen but no photo is refused before any upload.
        assertEquals("请拍门头照片", toast());
        punch.findViewById(R.id.attendance_photo_door).performClick();
        String photo = takePhoto();
        punch.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForToast("照片上传成功");
        JSONArray days = new JSONArray(get("/attendance?client=android&user_id=1&from_date=" + today() + "&to_date=" + today()));
        assertEquals(1, days.getJSONArray(0).getJSONObject(0).getInt("type"));
        assertEquals(30.5, days.getJSONArray(0).getJSONObject(0).getDouble("gps_latitude"), 1e-9);
        // The uploaded file's name fills the first of the four comma-separated photo slots.
        assertEquals(photo + ",,,", days.getJSONArray(0).getJSONObject(0).getString("photo"));
        // The image is stored under the demo company's attendance folder; more than 100 bytes
        // shows real content arrived.
        assertTrue(get("/data/demo/attendance/" + photo).length() > 100);
        ViewGroup records = page.findViewById(R.id.ll_attendance);
        waitFor(() -> row(records, today()) != null);
        assertEquals("早班上班", text(row(records, today()), R.id.attendance_type));
        // The dialog closes only after a successful punch.
        assertFalse(punch.isShowing());
    }

    @Test
    public void punchRulesGiveTheirMessages() throws Exception {
        // Shift 2 ends at 00:00 and shift 3 runs all day; checkInRequest=1 demands a clock-in
        // before a clock-out.
        start("attendanceTime2", "24:00", "attendanceTime4", "00:00", "attendanceTime6", "24:00", "checkInRequest", "1");
        View page = tab("考勤", R.id.ll_attendance);
        AlertDialog punch = open(page, R.id.attendance_add);
        confirm(punch);
        // Checks come in this order: a choice, then a position, then the server's rules.
        assertEquals("请选择班次和上下班", toast());
        punch.findViewById(R.id.attendance_photo_door).performClick();
        // The door-photo button refuses to open the camera until clock-in or clock-out is chosen.
        assertEquals("请先选择上班还是下班", toast());
        punch.findViewById(R.id.attendanceTime1).performClick();
        confirm(punch);
        assertEquals("未获取到当前位置信息,请稍后再提交", toast());
        locate(30.5, 114.3);
        confirm(punch);
        waitForToast("打卡成功");
        // A second clock-in for the same shift on the same day is refused by the server.
        punch = submit(page, R.id.attendance_add, R.id.attendanceTime1, "已经打过卡了");
        punch.findViewById(R.id.attendanceTime4).performClick();
        confirm(punch);
        // Clocking out of a shift without its clock-in is refused, as checkInRequest requires.
        waitForToast("请先打上班卡");
        punch.findViewById(R.id.attendanceTime3).performClick();
        confirm(punch);
        // Shift 2 ended at 00:00, so its clock-in is refused.
        waitForToast("该班次已经结束，无法再打上班卡");
        get("/global/parameters?client=android&companyLatitude=39.9&companyLongitude=116.4");
        punch.findViewById(R.id.attendanceTime5).performClick();
        confirm(punch);
        // With the company moved to 39.9, 116.4, the fix at 30.5, 114.3 is too far away.
        waitForToast("距离公司太远");
        // A refused punch keeps the dialog open for another try.
        assertTrue(punch.isShowing());
    }

    @Test
    public void sickLeaveRequestedAndCancelled() throws Exception {
        start("attendanceTime2", "24:00");
        View page = tab("考勤", R.id.ll_attendance);
        AlertDialog leave = open(page, R.id.attendance_off);
        leave.findViewById(R.id.attendanceTime7).performClick();
        confirm(leave);
        // With a choice made but no fix yet, the leave is refused for the missing position.
        assertEquals("未获取到当前位置信息,请稍后再提交", toast());
        locate(30.5, 114.3);
        leave = open(page, R.id.attendance_off);
        confirm(leave);
        // A reopened dialog starts with nothing selected.
        assertEquals("请选择请假或者销假", toast());
        leave.findViewById(R.id.attendanceTime7).performClick();
        confirm(leave);
        waitForToast("请假成功");
        assertFalse(leave.isShowing());
        ViewGroup records = page.findViewById(R.id.ll_attendance);
        waitFor(() -> "请病假".equals(text(row(records, today()), R.id.attendance_type)));
        // Sick-leave records are drawn in opaque purple 0xFF9C27B0.
        assertEquals(0xFF9C27B0, ((TextView) row(records, today()).findViewById(R.id.attendance_type)).getCurrentTextColor());

        // Clocking in is refused while a sick leave is still open.
        AlertDialog punch = submit(page, R.id.attendance_add, R.id.attendanceTime1, "有未销病假,请先销假");
        punch.dismiss();

        leave = submit(page, R.id.attendance_off, R.id.attendanceTime8, "销假成功");
        // A second cancellation finds no open sick leave and adds no record, so only types 7 and 8
        // remain.
        leave = submit(page, R.id.attendance_off, R.id.attendanceTime8, "没有未销假的病假");
        assertEquals("[7, 8]", types());
    }

    @Test
    public void personalLeaveRequestedAndCancelled() throws Exception {
        start();
        View page = tab("考勤", R.id.ll_attendance);
        locate(30.5, 114.3);
        AlertDialog leave = submit(page, R.id.attendance_off2, R.id.attendanceTime9, "请假成功");
        // A trip departure is also refused while a personal leave is open.
        AlertDialog trip = submit(page, R.id.attendance_travel, R.id.attendanceTime11, "有未销事假,请先销假");
        trip.dismiss();
        leave = submit(page, R.id.attendance_off2, R.id.attendanceTime10, "销假成功");
        // Only the leave (9) and its cancellation (10) are stored; the refused trip left nothing.
        assertEquals("[9, 10]", types());
    }

    @Test
    public void businessTripDepartureAndReturn() throws Exception {
        start();
        View page = tab("考勤", R.id.ll_attendance);
        locate(30.5, 114.3);
        AlertDialog trip = open(page, R.id.attendance_travel);
        confirm(trip);
        // Confirming without choosing departure or return is refused locally.
        assertEquals("请选择出发或者返回", toast());
        trip.findViewById(R.id.attendanceTime11).performClick();
        confirm(trip);
        waitForToast("出差出发登记成功");
        // the records this punch reloads arrive before the next punch reloads them again
        settle();
        trip = submit(page, R.id.attendance_travel, R.id.attendanceTime12, "出差返回登记成功");
        ViewGroup records = page.findViewById(R.id.ll_attendance);
        // Waits until the row right after today's first record shows the return, so both records
        // are rendered.
        waitFor(() -> row(records, today()) != null && records.indexOfChild(row(records, today())) + 1 < records.getChildCount()
                && "出差返回".equals(text(records.getChildAt(records.indexOfChild(row(records, today())) + 1), R.id.attendance_type)));
        assertEquals("出差出发", text(row(records, today()), R.id.attendance_type));
        // A second return with no open trip is refused and adds nothing, leaving types 11 and 12.
        trip = submit(page, R.id.attendance_travel, R.id.attendanceTime12, "没有未登记返回的出差");
        assertEquals("[11, 12]", types());
    }

    // ---- Tasks ----

    @Test
    public void tasksListedByBoxWithDayCounts() throws Exception {
        get("/user/add?client=android&name=li&password=li&group_id=1");
        get("/task/add?client=android&sender=2&receiver=1&content=A&deadline=" + day(3));
        get("/task/add?client=android&sender=2&receiver=1&content=B&deadline=" + day(-1));
        get("/task/add?client=android&sender=1&receiver=2&content=C&deadline=" + day(3));
        get("/task/finish?client=android&id=3&u=2");
        // Seeded: A and B from li to demo, with B one day overdue; C from demo to li, already
        // finished by li.
        start();
        View page = tab("日程", R.id.task_to_do);
        // The to-do box shows only tasks received by demo and not finished, with overdue B listed
        // before A.
        waitFor(() -> texts(page, R.id.lv_list, R.id.task_content).equals(Arrays.asList("B", "A")));
        View overdue = rows(page, R.id.lv_list).get(0), open = rows(page, R.id.lv_list).get(1);
        // A deadline of day(-1) shows as overdue by one day; a future deadline gets the deadline
        // label.
        assertEquals("超期1天", text(overdue, R.id.task_info));
        assertTrue(text(open, R.id.task_info).startsWith("期限"));
        assertEquals("li", text(open, R.id.task_sender));
        assertEquals("demo", text(open, R.id.task_receiver));
        // Lets pending loads finish before switching boxes.
        settle();
        page.findViewById(R.id.task_to_confirm).performClick();
        // The to-confirm box holds C, which demo assigned and li has finished.
        waitFor(() -> texts(page, R.id.lv_list, R.id.task_content).equals(Arrays.asList("C")));
        assertEquals("li", text(rows(page, R.id.lv_list).get(0), R.id.task_receiver));
        settle();
        page.findViewById(R.id.task_for_other).performClick();
        // Demo's only assigned task is finished, so the for-other box is empty and the no-data
        // view shows.
        waitFor(() -> texts(page, R.id.lv_list, R.id.task_content).isEmpty());
        assertEquals(View.VISIBLE, page.findViewById(R.id.rl_no_data).getVisibility());
    }

    @Test
    public void assignTask() throws Exception {
        get("/user/add?client=android&name=li&password=li&group_id=1");
        start();
        View page = tab("日程", R.id.task_to_do);
        // The add button sits on the overview page, not on the schedule sub-page.
        MainActivity.pages.get(0).view.findViewById(R.id.iv_add).performClick();
        AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
        confirm(add);
        // Validation runs in this order: assignee, deadline, then content.
        assertEquals("请选择办理人员", toast());
        pick(add.findViewById(R.id.task_add_receiver), "li");
        confirm(add);
        assertEquals("请选择办理期限", toast());
        add.findViewById(R.id.task_add_deadline).performClick();
        pickDate(java.time.LocalDate.now().plusDays(5));
        confirm(add);
        assertEquals("请填写事项内容", toast());
        type(add, R.id.task_add_content, "送货");
        confirm(add);
        waitForToast("新增事项成功, 请下拉刷新");
        assertFalse(add.isShowing());
        settle();
        page.findViewById(R.id.task_for_other).performClick();
        waitFor(() -> texts(page, R.id.lv_list, R.id.task_content).equals(Arrays.asList("送货")));
        assertEquals("li", text(rows(page, R.id.lv_list).get(0), R.id.task_receiver));
        assertTrue(text(rows(page, R.id.lv_list).get(0), R.id.task_info).startsWith("期限"));
        // Box t=4 for user 1 holds the tasks demo assigned; a deadline five days out gives
        // remindDay 5.
        assertEquals(5, new JSONArray(get("/task/index?client=android&t=4&u=1")).getJSONObject(0).getInt("remindDay"));
    }

    @Test
    public void finishTask() throws Exception {
        get("/user/add?client=android&name=li&password=li&group_id=1");
        get("/task/add?client=android&sender=2&receiver=1&content=A&deadline=" + day(3));
        start();
        View page = tab("日程", R.id.task_to_do);
        waitFor(() -> texts(page, R.id.lv_list, R.id.task_content).equals(Arrays.asList("A")));
        rows(page, R.id.lv_list).get(0).findViewById(R.id.btn_task_finish).performClick();
        // Finishing moves A out of to-do and into demo's waiting-for-confirmation box.
        waitForToast("已提交,等待指派人确认完成");
        waitFor(() -> texts(page, R.id.lv_list, R.id.task_content).isEmpty());
        settle();
        page.findViewById(R.id.task_for_confirm).performClick();
        waitFor(() -> texts(page, R.id.lv_list, R.id.task_content).equals(Arrays.asList("A")));
        // Finished three days before its deadline, A shows the early label.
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
        waitFor(() -> texts(page, R.id.lv_list, R.id.task_content).equals(Arrays.asList("C")));
        rows(page, R.id.lv_list).get(0).findViewById(R.id.btn_task_confirm).performClick();
        // Confirming moves C from to-confirm into the confirmed box.
        waitForToast("确认成功");
        settle();
        page.findViewById(R.id.task_confirmed).performClick();
        waitFor(() -> texts(page, R.id.lv_list, R.id.task_content).equals(Arrays.asList("C")));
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
        waitFor(() -> texts(page, R.id.lv_list, R.id.task_content).equals(Arrays.asList("C")));
        rows(page, R.id.lv_list).get(0).findViewById(R.id.btn_task_restore).performClick();
        // Restoring sends C back to assigned and unfinished, so it shows again with a deadline
        // label.
        waitForToast("恢复成功");
        waitFor(() -> texts(page, R.id.lv_list, R.id.task_content).isEmpty());
        settle();
        page.findViewById(R.id.task_for_other).performClick();
        waitFor(() -> texts(page, R.id.lv_list, R.id.task_content).equals(Arrays.asList("C")));
        assertTrue(text(rows(page, R.id.lv_list).get(0), R.id.task_info).startsWith("期限"));
    }

    @Test
    public void deleteTask() throws Exception {
        get("/user/add?client=android&name=li&password=li&group_id=1");
        get("/task/add?client=android&sender=1&receiver=2&content=C&deadline=" + day(3));
        start();
        View page = tab("日程", R.id.task_to_do);
        page.findViewById(R.id.task_for_other).performClick();
        waitFor(() -> texts(page, R.id.lv_list, R.id.task_content).equals(Arrays.asList("C")));
        rows(page, R.id.lv_list).get(0).findViewById(R.id.btn_task_del).performClick();
        waitForToast("删除成功");
        waitFor(() -> texts(page, R.id.lv_list, R.id.task_content).isEmpty());
        // Deletion removes the task on the server too, leaving demo's assigned box empty.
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
        waitFor(() -> texts(page, R.id.lv_list, R.id.task_content).equals(Arrays.asList("A")));
        rows(page, R.id.lv_list).get(0).findViewById(R.id.btn_task_del).performClick();
        // Only the assigner may delete, confirm or restore; demo is A's and B's receiver.
        waitForToast("只能删除自己指派的事项");
        settle();
        page.findViewById(R.id.task_for_confirm).performClick();
        waitFor(() -> texts(page, R.id.lv_list, R.id.task_content).equals(Arrays.asList("B")));
        rows(page, R.id.lv_list).get(0).findViewById(R.id.btn_task_confirm).performClick();
        waitForToast("只能确认自己指派的事项");
        rows(page, R.id.lv_list).get(0).findViewById(R.id.btn_task_restore).performClick();
        waitForToast("只能恢复自己指派的事项");
        // Li's two boxes t=4 and t=5 still hold both tasks, so none of the refusals changed the
        // server.
        assertEquals(2, new JSONArray(get("/task/index?client=android&t=4&u=2")).length()
                + new JSONArray(get("/task/index?client=android&t=5&u=2")).length());
    }

    // ---- Expenses ----

    @Test
    public void expensesListedFilteredAndSorted() throws Exception {
        get("/user/add?client=android&name=li&password=li&group_id=1");
        // Three seeded claims across two users; the unfiltered total is 30 + 200 + 50 = 280.
        expense(1, "交通费", "30", "打车");
        expense(1, "招待费", "200", "午餐");
        expense(2, "交通费", "50", "地铁");
        start();
        View page = tab("报销", R.id.expense_list_sort);
        waitFor(() -> texts(page, R.id.lv_common_list, R.id.expense_reason).size() == 3);
        assertEquals("总金额280元", text(page.findViewById(R.id.expense_list_amount)));
        // The first pick of the amount sort orders descending; picking it again reverses to
        // ascending.
        pick(page.findViewById(R.id.expense_list_sort), "金额");
        assertEquals(Arrays.asList("金额: 200.0", "金额: 50.0", "金额: 30.0"), texts(page, R.id.lv_common_list, R.id.expense_amount));
        pick(page.findViewById(R.id.expense_list_sort), "金额");
        assertEquals(Arrays.asList("金额: 30.0", "金额: 50.0", "金额: 200.0"), texts(page, R.id.lv_common_list, R.id.expense_amount));

        page.findViewById(R.id.expense_list_filter).performClick();
        AlertDialog filter = ShadowAlertDialog.getLatestAlertDialog();
        pick(filter.findViewById(R.id.tv_expense_filter_type), "交通费");
        pick(filter.findViewById(R.id.tv_expense_filter_user), "demo");
        confirm(filter);
        // Type transport plus user demo leaves only demo's 30 taxi claim; li's 50 claim of the
        // same type drops out.
        waitFor(() -> texts(page, R.id.lv_common_list, R.id.expense_reason).equals(Arrays.asList("事由: 打车")));
        // Whole totals show without decimals, while 120.5 at 571 keeps its fraction.
        assertEquals("总金额30元", text(page.findViewById(R.id.expense_list_amount)));
    }

    @Test
    public void claimExpense() throws Exception {
        get("/user/add?client=android&name=li&password=li&group_id=1");
        start();
        View page = tab("报销", R.id.expense_list_sort);
        MainActivity.pages.get(0).view.findViewById(R.id.iv_add).performClick();
        AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
        confirm(add);
        // Required fields are checked in this order: user, category, reason, amount.
        assertEquals("请选择用户", toast());
        pick(add.findViewById(R.id.expense_update_user), "li");
        confirm(add);
        assertEquals("请选择类别", toast());
        pick(add.findViewById(R.id.expense_update_type), "汽油费");
        confirm(add);
        assertEquals("请填写事由", toast());
        type(add, R.id.expense_update_reason, "加油");
        confirm(add);
        assertEquals("请填写金额", toast());
        type(add, R.id.expense_update_amount, "120.5");
        type(add, R.id.expense_update_invoice, "NO1");
        confirm(add);
        waitForToast("新增报销成功");
        assertFalse(add.isShowing());
        ((PullToRefreshListView) page.findViewById(R.id.lv_common_list)).setRefreshing();
        waitFor(() -> texts(page, R.id.lv_common_list, R.id.expense_reason).equals(Arrays.asList("事由: 加油")));
        View row = rows(page, R.id.lv_common_list).get(0);
        assertEquals("用户: li", text(row, R.id.expense_user));
        assertEquals("类别: 汽油费", text(row, R.id.expense_type));
        assertEquals("票据号: NO1", text(row, R.id.expense_invoice));
        // The pay date is today, in the padded yyyy-MM-dd form.
        assertEquals("日期: " + today(), text(row, R.id.expense_pay_date));
        assertEquals("总金额120.5元", text(page.findViewById(R.id.expense_list_amount)));
    }

    @Test
    public void editExpense() throws Exception {
        expense(1, "交通费", "30", "打车");
        start();
        View page = tab("报销", R.id.expense_list_sort);
        waitFor(() -> texts(page, R.id.lv_common_list, R.id.expense_amount).equals(Arrays.asList("金额: 30.0")));
        rows(page, R.id.lv_common_list).get(0).findViewById(R.id.expense_update).performClick();
        AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
        confirm(edit);
        // Confirming the edit dialog unchanged yields the no-change message.
        waitForToast("无修改或修改失败");
        rows(page, R.id.lv_common_list).get(0).findViewById(R.id.expense_update).performClick();
        edit = ShadowAlertDialog.getLatestAlertDialog();
        type(edit, R.id.expense_update_amount, "45");
        confirm(edit);
        waitForToast("修改报销成功");
        // A successful edit updates the row without a refresh, and the server stores 45.
        assertEquals(Arrays.asList("金额: 45.0"), texts(page, R.id.lv_common_list, R.id.expense_amount));
        assertTrue(get("/expense?client=android&user_id=all&type=all").contains("\"amount\":45"));
    }

    @Test
    public void deleteExpense() throws Exception {
        expense(1, "交通费", "30", "打车");
        start();
        View page = tab("报销", R.id.expense_list_sort);
        waitFor(() -> texts(page, R.id.lv_common_list, R.id.expense_amount).size() == 1);
        rows(page, R.id.lv_common_list).get(0).findViewById(R.id.expense_del).performClick();
        // Deletion asks for confirmation in a separate dialog first.
        confirm(ShadowAlertDialog.getLatestAlertDialog());
        waitForToast("删除报销成功");
        assertTrue(texts(page, R.id.lv_common_list, R.id.expense_amount).isEmpty());
        assertTrue(get("/expense?client=android&user_id=all&type=all").endsWith("\"expenses\":[]}"));
    }

    // ---- helpers ----

    /** Sets company settings on the server, then starts behind the expiry check with the position allowed. */
    private void start(String... settings) throws Exception {
        // Settings come as key, value pairs; an odd count throws at settings[i + 1]. With no
        // arguments the bare parameters call is still sent.
        StringBuilder q = new StringBuilder("/global/parameters?client=android");
        for (int i = 0; i < settings.length; i += 2) {
            q.append('&').append(settings[i]).append('=').append(settings[i + 1]);
        }
        get(q.toString());
        // Granted up front so a location permission prompt does not start the permission chain.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        freshLists();
        startMain("demo", "demo");
        // the user lists of the pickers come with the first load of the visit tab's customer lists
        ((RadioButton) main.findViewById(R.id.rb_visit)).setChecked(true);
        // Waits until the salesperson ids are filled before the test continues.
        settle(() -> GlobalConfig.salespersonIds != null);
        ((RadioButton) main.findViewById(R.id.rb_tool)).setChecked(true);
        idle();
    }

    /** Taps a title of the overview tab's strip; returns that sub-page's view, found by a view id on it. */
    private View tab(String title, int anchor) {
        // Page 0 is the overview whose indicator strip holds the attendance, schedule and expense
        // titles.
        View overview = MainActivity.pages.get(0).view;
        tap(overview.findViewById(R.id.magic_indicator), title);
        ViewGroup pager = overview.findViewById(R.id.viewpager);
        // A one-element array, because the lambda cannot assign a captured local; the loop keeps
        // the last child that holds the anchor.
        View[] page = new View[1];
        settle(() -> {
            for (int i = 0; i < pager.getChildCount(); i++) {
                if (pager.getChildAt(i).findViewById(anchor) != null) page[0] = pager.getChildAt(i);
            }
            return page[0] != null;
        });
        // A further settle before returning, since the page found may still be loading.
        settle();
        return page[0];
    }

    /**
     * Returns the latest alert dialog, which is an older one if the click showed none.
     */
    private static AlertDialog open(View page, int button) {
        page.findViewById(button).performClick();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The types of today's records of user 1 on the server, in order. */
    private String types() throws Exception {
        // from_date equals to_date, so the answer holds one day, taken with getJSONArray(0).
        JSONArray day = new JSONArray(get("/attendance?client=android&user_id=1&from_date=" + today() + "&to_date=" + today())).getJSONArray(0);
        java.util.List<Integer> out = new java.util.ArrayList<>();
        for (int i = 0; i < day.length(); i++) out.add(day.getJSONObject(i).getInt("type"));
        return out.toString();
    }

    /**
     * Type and reason are URL-encoded because they carry Chinese text; invoiceNo is sent empty.
     */
    private void expense(int user, String type, String amount, String reason) throws Exception {
        get("/expense/add?client=android&user_id=" + user + "&type=" + enc(type) + "&payDate=" + today()
                + "&amount=" + amount + "&invoiceNo=&reason=" + enc(reason));
    }

    /** The rows a pull-to-refresh list shows, laid out. */
    private static java.util.List<View> rows(View page, int list) {
        // getRefreshableView yields the inner ListView whose laid-out rows are read.
        return shownRows(((PullToRefreshListView) page.findViewById(list)).getRefreshableView());
    }

    private static java.util.List<String> texts(View page, int list, int field) {
        java.util.List<String> out = new java.util.ArrayList<>();
        // Rows lacking the field still add an entry, so the list length equals the row count.
        for (View row : rows(page, list)) out.add(text(row, field));
        return out;
    }

    private static String day(int fromToday) {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.add(java.util.Calendar.DAY_OF_MONTH, fromToday);
        // Unpadded yyyy-M-d for task deadlines; Calendar.add carries over month and year ends, so
        // -1 on the first of a month gives the previous month's last day.
        return new SimpleDateFormat("yyyy-M-d").format(c.getTime());
    }

    /** The first record row under the heading of this day in the attendance list. */
    private static View row(ViewGroup records, String day) {
        // Stops one short of the end so the child after a heading always exists.
        for (int i = 0; i + 1 < records.getChildCount(); i++) {
            if (text(records.getChildAt(i)).startsWith(day)) {
                View next = records.getChildAt(i + 1);
                // Returns null when the child after the heading is not a record row, for example
                // another heading.
                return next.findViewById(R.id.attendance_type) != null ? next : null;
            }
        }
        return null;
    }

    private static String today() {
        // Zero-padded yyyy-MM-dd, the form the attendance headings start with and the server
        // queries take.
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }
}
