package com.lansafen.derick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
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
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.lansafen.derick.customer.CustomerBase;
import com.lansafen.derick.domain.Setting;
import com.lansafen.derick.global.GlobalConfig;
import com.lansafen.derick.tabs.VisitPage;
import com.lansafen.derick.ui.activity.LoginActivity;
import com.lansafen.derick.ui.activity.MainActivity;
import com.lansafen.derick.ui.activity.PhotoCaptureActivity;
import com.lansafen.derick.ui.activity.PrintBuffer;
import com.lansafen.derick.util.DbHelper;
import com.lansafen.derick.util.Md5Utils;
import com.lansafen.derick.util.PreferenceUtils;
import com.lansafen.derick.visit.VisitListPager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.xutils.HttpManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Scanner;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import server.CompanyServer;

/** Shared start of the tests: the server replacement on 127.0.0.1 and the app's own login screen. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class AppTest {
    protected CompanyServer server;
    protected String domain;
    /** The main screen startMain began. */
    protected MainActivity main;

    /** Stands in for the device's media provider, which the camera intent asks to scan its file:// output. */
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
    public void startServer() throws Exception {
        server = CompanyServer.start(0);
        domain = "http://127.0.0.1:" + server.getPort();
        PreferenceUtils.putString2(RuntimeEnvironment.getApplication(), "domain", domain);
    }

    /** The devices: no position yet (statics outlive a test), a mounted card, a media provider for the camera. */
    @Before
    public void devices() {
        MainActivity.latitude = 0;
        MainActivity.longitude = 0;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Environment.getExternalStorageDirectory().mkdirs();
        Robolectric.setupContentProvider(MediaScanProvider.class, MediaStore.AUTHORITY);
    }

    /** What a fresh process starts with (statics outlive a test): no init data lists, no customer or visit lists. */
    protected static void freshLists() {
        CustomerBase.customers = null;
        VisitListPager.visits = null;
        VisitPage.adapter = null;
        VisitPage.selectedPage = 0;
        GlobalConfig.customerPayTypeNames = null;
        GlobalConfig.salespersonIds = null;
        GlobalConfig.salespersonFilterIds = null;
    }

    /**
     * Lets the screens' requests and background tasks (the dashboard's delayed refresh) end against this test's
     * server, so no answer of theirs lands in the next test.
     */
    @After
    public void stopServer() {
        ProxySelector.setDefault(PROXIES);
        ThreadPoolExecutor pool = ReflectionHelpers.getStaticField(HttpManager.class, "POOL");
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        waitFor(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty() && tasks.getActiveCount() == 0
                && tasks.getQueue().isEmpty() && shadowOf(Looper.getMainLooper()).isIdle());
        server.stop();
    }

    /** Runs the main looper until the condition holds (background HTTP posts its results there). */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The latest toast, after the main looper has run what was posted to it. */
    protected static String toast() {
        idle();
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Waits for a toast text. The app shows one shared toast and changes its text, so a later message can replace
     * this one at once: the main looper is run one task at a time and each text is looked at.
     */
    protected static void waitForToast(String text) {
        long end = System.currentTimeMillis() + 60000;
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        while (!text.equals(ShadowToast.getTextOfLatestToast())) {
            if (System.currentTimeMillis() > end) throw new AssertionError("no toast " + text);
            if (looper.isIdle()) {
                try { Thread.sleep(5); } catch (InterruptedException e) { throw new RuntimeException(e); }
            } else {
                looper.runOneTask();
            }
        }
    }

    /**
     * Lets the pages' background requests finish: runs the main looper, its clock too, for about half a second, then
     * until no request of the app's HTTP pool runs and the looper has nothing left, still so 100 ms later (a list
     * comes twice when its fingerprint is new, and the second request starts from the answer to the first).
     */
    protected static void settle() {
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        ThreadPoolExecutor pool = ReflectionHelpers.getStaticField(HttpManager.class, "POOL");
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        waitFor(() -> {
            if (pool.getActiveCount() > 0 || !looper.isIdle()) return false;
            try { Thread.sleep(100); } catch (InterruptedException e) { throw new RuntimeException(e); }
            return pool.getActiveCount() == 0 && looper.isIdle();
        });
    }

    /** Runs the main looper with its clock moving on (frames, layout, timers) until the condition holds. */
    protected static void settle(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    // ---- views, lists and dialogs ----

    /** The text of the view with this id under root ("" when it is none; null when root is null). */
    protected static String text(View root, int id) {
        return root == null ? null : text(root.findViewById(id));
    }

    protected static String text(View v) {
        return v instanceof TextView ? ((TextView) v).getText().toString() : "";
    }

    protected static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    protected static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    protected static void type(Dialog d, int id, String text) {
        ((TextView) d.findViewById(id)).setText(text);
    }

    /** The first shown text view under root whose text is the given one, or null. */
    protected static TextView find(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return (TextView) root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            TextView t = find(((ViewGroup) root).getChildAt(i), text);
            if (t != null) return t;
        }
        return null;
    }

    /** Taps the first shown view under root that shows exactly this text, as a finger would. */
    protected static void tap(View root, String text) {
        View v = find(root, text);
        assertNotNull(text, v);
        v.performClick();
        idle();
    }

    /** Row i of a list as its adapter builds it (with its buttons bound). */
    protected static View row(ListView lv, int i) {
        return lv.getAdapter().getView(i, null, lv);
    }

    /** The rows a list shows, laid out on a tall screen (again once the list has asked for a layout). */
    protected static List<View> shownRows(ListView lv) {
        idle();
        List<View> out = new ArrayList<>();
        if (lv.getAdapter() == null) return out;
        if (lv.getChildCount() < lv.getAdapter().getCount() || lv.isLayoutRequested()) {
            lv.requestLayout();
            lv.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
            lv.layout(0, 0, 720, 20000);
        }
        for (int i = 0; i < lv.getChildCount(); i++) out.add(lv.getChildAt(i));
        return out;
    }

    /** Row i of a list as laid out on the screen. */
    protected static View shownRow(ListView lv, int i) {
        return shownRows(lv).get(i);
    }

    /** Sub-page n of a tab's pager adapter. */
    @SuppressWarnings("unchecked")
    protected static <T> T subPage(Object adapter, int n) {
        return ((List<T>) ReflectionHelpers.getField(adapter, "pages")).get(n);
    }

    /** Taps the item at the index of the latest list dialog (ChoiceDialog, photo source). */
    protected static void choose(int index) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        idle();
    }

    /** Taps the item with this label in the latest list dialog (ChoiceDialog). */
    protected static void choose(String label) {
        ListAdapter items = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (label.equals(String.valueOf(items.getItem(i)))) {
                choose(i);
                return;
            }
        }
        throw new AssertionError("no choice " + label);
    }

    /** Opens a ChoiceDialog from its field and picks the item with this label. */
    protected static void pick(View field, String label) {
        field.performClick();
        idle();
        choose(label);
    }

    /** Presses the positive button of the dialog (an AlertDialog) and runs what it posted. */
    protected static void confirm(Dialog d) {
        ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Presses the positive button of the latest AlertDialog. */
    protected static void confirm() {
        idle();
        confirm(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** Picks a day in the latest DatePickerDialog and confirms it. */
    protected static void pickDate(LocalDate d) {
        DatePickerDialog picker = (DatePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
        picker.updateDate(d.getYear(), d.getMonthValue() - 1, d.getDayOfMonth());
        confirm(picker);
    }

    /** Taps an item of the latest PopupMenu. */
    protected static void menu(int itemId) {
        PopupMenu p = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(p).getOnMenuItemClickListener().onMenuItemClick(p.getMenu().findItem(itemId));
        idle();
    }

    // ---- devices ----

    /** A position fix from the GPS, as the device reports it. */
    protected void locate(double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(5);
        l.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        idle();
    }

    /** A JPEG picture of the given size. */
    protected static byte[] jpeg(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** Takes a photo for the PhotoCaptureActivity the app started: the camera writes a picture to the asked file. */
    protected String takePhoto() throws Exception {
        Intent capture = shadowOf(main).getNextStartedActivityForResult().intent;
        ShadowActivity sa = shadowOf(Robolectric.buildActivity(PhotoCaptureActivity.class, capture).setup().get());
        Intent camera = sa.getNextStartedActivityForResult().intent;
        File f = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        Files.write(f.toPath(), jpeg(800, 600));
        sa.receiveResult(camera, Activity.RESULT_OK, new Intent());
        idle();
        return f.getName();
    }

    /** Builds the picture screen the app started (PhotoChooseActivity, LogoActivity) and hands a picture from the gallery back. */
    protected Activity choosePhoto(Class<? extends Activity> screen) throws Exception {
        Activity a = Robolectric.buildActivity(screen, shadowOf(main).getNextStartedActivity()).setup().get();
        ShadowActivity sa = shadowOf(a);
        File src = new File(Environment.getExternalStorageDirectory(), "pic.jpg");
        Files.write(src.toPath(), jpeg(800, 600));
        sa.receiveResult(sa.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(src)));
        idle();
        return a;
    }

    /** A bonded Bluetooth printer, the adapter switched on; returns the socket the app will print on. */
    protected static BluetoothSocket printer() throws Exception {
        BluetoothAdapter ad = BluetoothAdapter.getDefaultAdapter();
        shadowOf(ad).setEnabled(true);
        BluetoothDevice dev = ad.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(ad).setBondedDevices(new HashSet<>(Collections.singletonList(dev)));
        return dev.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
    }

    /** Picks the one bonded printer the latest dialog lists; returns what the app sent it (all of PrintBuffer) as text. */
    protected static String print(BluetoothSocket socket) throws Exception {
        ListView bonded = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.bondDevices);
        assertEquals(1, bonded.getAdapter().getCount());
        shadowOf(bonded).performItemClick(0);
        byte[] got = new byte[PrintBuffer.data.length];
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        for (int n = 0, r; n < got.length && (r = sink.read(got, n, got.length - n)) > 0; n += r) { }
        assertTrue(Arrays.equals(PrintBuffer.data, got));
        return new String(got, "GBK");
    }

    /** The map page the app writes to the card for its WebView. */
    protected static String mapPage() throws Exception {
        return new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "map.html").toPath()), StandardCharsets.UTF_8);
    }

    /** Signs in on the login screen as a user does; the server's answer ends in the code's expiry check. */
    protected LoginActivity signIn(String name, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_username)).setText(name);
        ((EditText) login.findViewById(R.id.et_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        return login;
    }

    /**
     * Begins behind the expiry check: after the login request has opened the server's session, stores what a
     * successful LoginActivity.login stores (preferences and Setting rows) and starts MainActivity.
     */
    protected MainActivity startMain(String name, String password) throws Exception {
        signIn(name, password);
        waitForToast("服务已超过有效期, 请到www.vendor.example续期");
        JSONObject params = new JSONObject(get("/index/login?client=android&name=" + name + "&password=" + password))
                .getJSONObject("params");
        android.content.Context c = RuntimeEnvironment.getApplication();
        PreferenceUtils.putString2(c, "username", name);
        PreferenceUtils.putString2(c, "password", password);
        PreferenceUtils.putBoolean2(c, "rember_user", true);
        PreferenceUtils.putString2(c, "user_id", params.getString("id"));
        PreferenceUtils.putString2(c, "companyLetterName", params.getString("companyLetterName"));
        PreferenceUtils.putString2(c, "rights", params.getString("rights"));
        PreferenceUtils.putString2(c, "briefName", params.getString("briefName"));
        PreferenceUtils.putString2(c, "visitPeroid", params.getString("visitPeroid"));
        DbHelper.db.save(new Setting("user_id", params.getString("id")));
        DbHelper.db.save(new Setting("username", name));
        DbHelper.db.save(new Setting("md5rights", Md5Utils.md5(params.getString("rights") + "hahanibuzhidao")));
        for (Iterator<String> keys = params.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!key.equals("id")) DbHelper.db.save(new Setting(key, params.getString(key)));
        }
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    protected static String enc(String s) throws Exception {
        return URLEncoder.encode(s, "UTF-8");
    }

    /** Puts a picture on the server as the app's PhotoUploader does (multipart POST /global/photoupload). */
    protected void uploadPhoto(String type, String name, byte[] jpeg) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(domain + "/global/photoupload").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
        try (OutputStream o = c.getOutputStream()) {
            o.write(("--XyZ\r\nContent-Disposition: form-data; name=\"type\"\r\n\r\n" + type + "\r\n--XyZ\r\n"
                    + "Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + name + "\"\r\n"
                    + "Content-Type: image/jpeg\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            o.write(jpeg);
            o.write("\r\n--XyZ--\r\n".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());
        assertEquals(200, new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getInt("response_code"));
    }

    private static final ProxySelector PROXIES = ProxySelector.getDefault();

    /** The URLs of the HTTP requests sent from now on to the test's end (the JVM asks its proxy selector for each). */
    protected static List<String> sentUrls() {
        List<String> urls = new CopyOnWriteArrayList<>();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                urls.add(uri.toString());
                return Collections.singletonList(Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        return urls;
    }

    /** A plain request to the server replacement, outside the app (the test's own reads). */
    protected String get(String pathAndQuery) throws Exception {
        StringBuilder url = new StringBuilder(domain);
        for (byte b : pathAndQuery.getBytes("UTF-8")) {
            url.append(b < 0 || b == ' ' ? String.format("%%%02X", b & 0xff) : String.valueOf((char) b));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(url.toString()).openConnection();
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
            return s.useDelimiter("\\A").hasNext() ? s.next() : "";
        }
    }
}
