package com.lansafen.derick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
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
import android.widget.RadioButton;
import android.widget.TextView;

import com.lansafen.derick.global.GlobalConfig;
import com.lansafen.derick.ui.activity.MainActivity;
import com.lansafen.derick.ui.activity.PhotoCaptureActivity;

import org.json.JSONArray;
import org.junit.After;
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
import java.util.TimeZone;

/** Jobs G1–G5 (attendance), H1–H6 (tasks), I1–I4 (expenses). */
public class StaffTest extends AppTest {
    private TimeZone zone;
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

    /** The company's devices keep China time, as its server does. */
    @Before
    public void chinaTime() {
        zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        Robolectric.setupContentProvider(MediaScanProvider.class, MediaStore.AUTHORITY);
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Environment.getExternalStorageDirectory().mkdirs();
    }

    @After
    public void zoneBack() {
        TimeZone.setDefault(zone);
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
