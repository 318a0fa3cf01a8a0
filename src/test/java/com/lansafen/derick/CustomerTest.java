package com.lansafen.derick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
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
import com.lansafen.derick.ui.activity.PhotoCaptureActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.time.Duration;

/** Jobs B1 (dashboard) and C1–C16 (customers). */
public class CustomerTest extends AppTest {

    /** Stands in for the device's media provider, which the camera intent asks to scan its file:// output. */
    public static class MediaScanProvider extends android.content.ContentProvider {
        public boolean onCreate() { return true; }
        public android.os.Bundle call(String method, String arg, android.os.Bundle extras) { android.os.Bundle b = new android.os.Bundle(); b.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg))); return b; }
        public android.database.Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, android.content.ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, android.content.ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void devices() {
        Robolectric.setupContentProvider(MediaScanProvider.class, MediaStore.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.CALL_PHONE);
        MainActivity.latitude = 0;
        MainActivity.longitude = 0;
    }

    private static String enc(String s) throws Exception {
        return URLEncoder.encode(s, "UTF-8");
    }

    /** Clicks the item at the index of the latest list dialog (ChoiceDialog, photo source). */
    private static void choose(int index) {
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    /** A position fix from the GPS, as the device reports it. */
    private static void locate(Activity main, double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Takes a photo for the PhotoCaptureActivity the app started: the camera writes a picture to the asked file. */
    private static String takePhoto(Activity main) throws Exception {
        Intent i = shadowOf(main).getNextStartedActivityForResult().intent;
        Activity cap = Robolectric.buildActivity(PhotoCaptureActivity.class, i).setup().get();
        ShadowActivity sa = shadowOf(cap);
        Intent cam = sa.getNextStartedActivityForResult().intent;
        File f = new File(((Uri) cam.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        try (FileOutputStream o = new FileOutputStream(f)) {
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, o);
        }
        sa.receiveResult(cam, Activity.RESULT_OK, new Intent());
        shadowOf(Looper.getMainLooper()).idle();
        return f.getName();
    }

    /** A customer added through the server's API by user 1 (demo); returns its id. */
    private int seedCustomer(String name, String phone) throws Exception {
        String r = get("/customer/add?user_id=1&customer_name=" + URLEncoder.encode(name, "UTF-8")
                + "&address=a&contact=c&phone=" + phone + "&customer_type=1&customer_size=1&latitude=30&longitude=120");
        return new org.json.JSONObject(r).getInt("insert_id");
    }

    /** Opens T2 and returns its sub-page at the index, after a pull to refresh has loaded the list. */
    private CustomerBase customerPage(int index) {
        ((RadioButton) MainActivity.tabGroup.findViewById(R.id.rb_customer)).setChecked(true);
        TabbedMainPager.viewPager.setCurrentItem(index);
        CustomerBase page = (CustomerBase) TabbedMainPager.pagers.get(index);
        CustomerBase.customers = null;
        page.listView.setRefreshing();
        waitFor(() -> CustomerBase.customers != null);
        return page;
    }

    @Test
    public void addCustomerWithPhoto() throws Exception {
        get("/paymentmethod/add?fortype=1&name=" + enc("现结"));
        seedCustomer("甲店", "13800000001");
        MainActivity main = startMain("demo", "demo");
        customerPage(0);
        MainActivity.pages.get(1).view.findViewById(R.id.iv_add).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        Button submit = d.findViewById(R.id.btn_customer_add_submit);
        assertEquals("定位中...", submit.getText().toString());
        locate(main, 30.25, 120.15);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(submit.isEnabled());

        type(d.getWindow().getDecorView(), R.id.et_customer_name, "丙店");
        d.findViewById(R.id.customer_photo_door).performClick();
        choose(0);
        String photo = takePhoto(main);
        d.findViewById(R.id.et_customer_add_payment).performClick();
        choose(0);
        d.findViewById(R.id.et_customer_add_type).performClick();
        choose(2);
        d.findViewById(R.id.et_customer_add_size).performClick();
        choose(1);
        type(d.getWindow().getDecorView(), R.id.et_customer_add_address, "杭州西湖路1号");
        type(d.getWindow().getDecorView(), R.id.et_customer_add_contact, "王五");
        type(d.getWindow().getDecorView(), R.id.et_customer_add_phone, "0571-88886666");
        submit.performClick();
        waitForToast("照片上传成功");

        java.util.Map<String, Object> c = server.db.where("customers", "name", "丙店").get(0);
        assertEquals(photo + ",,,,,,", c.get("photo"));
        assertEquals(3, ((Number) c.get("type")).intValue());
        assertEquals(2, ((Number) c.get("size")).intValue());
        assertEquals(30.25, ((Number) c.get("gps_latitude")).doubleValue(), 1e-9);
        assertTrue(server.db.files.containsKey("customer/" + photo));
        CustomerBase page = (CustomerBase) TabbedMainPager.pagers.get(0);
        CustomerBase.CustomerAdapter a = (CustomerBase.CustomerAdapter) page.listView.getRefreshableView().getAdapter();
        assertEquals(2, a.getCount());
        assertEquals("丙店", a.getCustomerAt(0).name);
    }

    @Test
    public void addCustomerChecks() throws Exception {
        get("/paymentmethod/add?fortype=1&name=" + enc("现结"));
        seedCustomer("甲店", "13800000001");
        MainActivity main = startMain("demo", "demo");
        setting("customer_photo_door", "1");
        customerPage(0);
        MainActivity.pages.get(1).view.findViewById(R.id.iv_add).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        View v = d.getWindow().getDecorView();
        Button submit = d.findViewById(R.id.btn_customer_add_submit);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(!submit.isEnabled());
        locate(main, 30.25, 120.15);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        d.findViewById(R.id.customer_photo_door).performClick();
        assertEquals("请先输入客户名称", toast());
        EditText name = d.findViewById(R.id.et_customer_name);
        name.setText("甲店");
        name.getOnFocusChangeListener().onFocusChange(name, false);
        assertEquals("客户名称已经存在", toast());
        name.setText("");
        String[] expected = {"请输入客户名称", "请选择结算方式", "请选择客户类型", "请选择客户规模", "请输入客户地址",
                "请输入客户联系人", "请输入客户电话", "电话号码无效", "请拍门头照片"};
        Runnable[] fill = {() -> name.setText("甲店"), () -> pick(d, R.id.et_customer_add_payment, 0),
                () -> pick(d, R.id.et_customer_add_type, 0), () -> pick(d, R.id.et_customer_add_size, 0),
                () -> type(v, R.id.et_customer_add_address, "路1号"), () -> type(v, R.id.et_customer_add_contact, "王"),
                () -> type(v, R.id.et_customer_add_phone, "12-3456"), () -> type(v, R.id.et_customer_add_phone, "123456"),
                () -> setting("customer_photo_door", "0")};
        for (int i = 0; i < expected.length; i++) {
            submit.performClick();
            assertEquals(expected[i], toast());
            fill[i].run();
        }
        submit.performClick();
        waitFor(() -> "提交".equals(submit.getText().toString()));
        assertEquals("客户名称已经存在", toast());
        assertEquals(1, server.db.where("customers", "name", "甲店").size());
    }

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
        submit.performClick();
        waitForToast("客户未修改");
        row(page, 0).findViewById(R.id.tv_update_customer).performClick();
        d = ShadowDialog.getLatestDialog();
        v = d.getWindow().getDecorView();
        submit = d.findViewById(R.id.btn_submit);
        type(v, R.id.et_customer_update_address, "");
        submit.performClick();
        assertEquals("请输入客户地址", toast());
        type(v, R.id.et_customer_update_address, "新址2号");
        type(v, R.id.et_customer_update_name, "乙店");
        submit.performClick();
        waitForToast("修改失败: 客户名称已存在");
        type(v, R.id.et_customer_update_name, "甲店总店");
        pick(d, R.id.et_customer_update_status, 2);
        submit.performClick();
        Dialog shownDialog = d;
        waitFor(() -> !shownDialog.isShowing());
        java.util.Map<String, Object> c = server.db.byId("customers", id);
        assertEquals("甲店总店", c.get("name"));
        assertEquals("新址2号", c.get("address"));
        assertEquals(2, ((Number) c.get("status")).intValue());
        TextView shown = row(page, 0).findViewById(R.id.tv_customer_name);
        assertEquals("甲店总店", shown.getText().toString());
    }

    @Test
    public void deleteCustomer() throws Exception {
        int a = seedCustomer("甲店", "13800000001");
        int b = seedCustomer("乙店", "13800000002");
        get("/visit/add?user_id=1&customer_id=" + a + "&result=ok&latitude=30&longitude=120");
        startMain("demo", "demo");
        CustomerBase page = customerPage(0);
        row(page, 0).findViewById(R.id.tv_del_customer).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForToast("请先删除此客户的拜访销售等记录");
        row(page, 1).findViewById(R.id.tv_del_customer).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForToast("删除客户成功");
        assertEquals(null, server.db.byId("customers", b));
        assertEquals(1, page.listView.getRefreshableView().getAdapter().getCount());
    }

    private static void setting(String item, String value) {
        try {
            DbHelper.db.save(new Setting(item, value));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static View row(CustomerBase page, int position) {
        android.widget.ListView lv = page.listView.getRefreshableView();
        return lv.getAdapter().getView(position, null, lv);
    }

    private static void pick(Dialog d, int id, int index) {
        d.findViewById(id).performClick();
        choose(index);
    }

    @Test
    public void browseCustomers() throws Exception {
        seedCustomer("甲店", "13800000001");
        seedCustomer("乙店", "13800000002");
        startMain("demo", "demo");
        CustomerBase page = customerPage(0);
        assertEquals(2, page.listView.getRefreshableView().getAdapter().getCount());
        TextView q = page.view.findViewById(R.id.customer_list_quantity);
        assertEquals("客户数 2   欠款额 0", q.getText().toString());
    }
}
