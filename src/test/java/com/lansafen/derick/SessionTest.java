/*
 * Robolectric tests that drive the login screen and the main screen's shell against the server the
 * AppTest base reaches through get(...). Tests first seed server rows or stored preferences, then
 * start a screen. They then check the toasts, started intents, preferences and static fields that
 * the app code writes, such as MainActivity.pages, pager, latitude and the GlobalConfig name
 * arrays. Server answers arrive asynchronously, so most checks wait with waitFor or waitForToast
 * instead of asserting at once.
 */
package com.lansafen.derick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;

import com.lansafen.derick.global.GlobalConfig;
import com.lansafen.derick.tabs.VisitPage;
import com.lansafen.derick.ui.activity.LoginActivity;
import com.lansafen.derick.ui.activity.MainActivity;
import com.lansafen.derick.util.PreferenceUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.util.Arrays;
import java.util.List;

/** The login screen and the main screen's shell. */
public class SessionTest extends AppTest {
    /**
     * The same application context the activities use, so preferences written here are the ones
     * LoginActivity and MainActivity read back.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void loginEndsInTheExpiryCheck() {
        // Taken before signIn, since the asserts below expect the login request made afterwards to
        // show up in this list.
        List<String> urls = sentUrls();
        signIn("demo", "demo");
        // Correct demo credentials pass the credential check and stop at the service-expiry toast
        // instead of reaching the main screen.
        waitForToast("服务已超过有效期, 请到www.vendor.example续期");
        // the password goes in the request's body, not in its URL
        assertTrue(urls.toString().contains("/index/login"));
        assertFalse(urls.toString().contains("password"));
    }

    @Test
    public void loginRefusals() throws Exception {
        signIn("demo", "nope");
        waitForToast("用户名或密码错误");
        get("/user/add?name=bob&password=pw&group_id=1&status=0&user_id=1");
        signIn("bob", "pw");
        waitForToast("帐户已停用");
        // An empty password is refused without any request: the toast is read right away, not
        // waited for.
        signIn("demo", "");
        assertEquals("用户名或密码不能为空", toast());
    }

    @Test
    public void offlineLoginWithTheRememberedUser() {
        // Points the domain at a closed local port so the online login fails, while the stored
        // username and password match the typed ones.
        PreferenceUtils.putString2(app, "domain", "http://127.0.0.1:1");
        PreferenceUtils.putString2(app, "username", "demo");
        PreferenceUtils.putString2(app, "password", "demo");
        LoginActivity login = signIn("demo", "demo");
        // MainActivity starts only after the failed request returns, hence the wait; a different
        // password at 73 is refused by the same offline comparison.
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        signIn("demo", "other");
        waitForToast("用户名或密码错误");
    }

    @Test
    public void trialPrefillAndCompanyAccount() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // With no stored account the form comes prefilled with the demo user and the button shows
        // the trial label.
        assertEquals("demo", ((EditText) login.findViewById(R.id.et_username)).getText().toString());
        assertEquals("试用", ((Button) login.findViewById(R.id.btn_login)).getText().toString());
        login.findViewById(R.id.tv_setting).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        type(dialog, R.id.main_account, "acme");
        confirm(dialog);
        // The company account typed into the settings dialog becomes a subdomain of the vendor
        // host, and the button then switches to the regular login label.
        assertEquals("http://acme.vendor.example", PreferenceUtils.getString2(app, "domain", ""));
        assertEquals("登录", ((Button) login.findViewById(R.id.btn_login)).getText().toString());
    }

    @Test
    public void registerAndWebVersionOpenTheBrowser() {
        PreferenceUtils.putString2(app, "username", "demo");
        // A password holding & and # checks the query encoding: getQueryParameter at 102 decodes
        // it back to the same value, whereas a raw & would split the parameter and a raw # would
        // start a fragment.
        PreferenceUtils.putString2(app, "password", "p&w#1");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.tv_register).performClick();
        Intent register = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, register.getAction());
        assertEquals("https://www.vendor.example/my-account/?action=signup", register.getDataString());
        login.findViewById(R.id.tv_webversion).performClick();
        Uri web = shadowOf(login).getNextStartedActivity().getData();
        assertTrue(web.toString().startsWith(domain + "/index/login?name=demo"));
        assertEquals("p&w#1", web.getQueryParameter("password"));
        // The update check at the vendor's fixed host fails here, quietly.
        login.findViewById(R.id.copyright).performClick();
        // null means no toast was shown at all.
        assertEquals(null, toast());
    }

    @Test
    public void mainScreenBuildsItsFiveTabsAndLoadsTheInitData() throws Exception {
        get("/salestype/add?name=批发&warehouse_operation=0&status=1&sort=1");
        startMain("demo", "demo");
        assertEquals(5, MainActivity.pages.size());
        // loadInitData is static and fills GlobalConfig asynchronously, so the arrays are polled
        // until the seeded name shows up.
        MainActivity.loadInitData();
        waitFor(() -> GlobalConfig.productSalesTypeNames != null
                && Arrays.asList(GlobalConfig.productSalesTypeNames).contains("批发"));
        assertEquals("demo", GlobalConfig.salespersonNames[0]);
        // Cached now: the next load parses the cache and refreshes when the server's fingerprint changed.
        get("/salestype/add?name=零售&warehouse_operation=0&status=1&sort=2");
        // The second load must reach the server again; otherwise the sales type added at 118 would
        // never appear.
        MainActivity.loadInitData();
        waitFor(() -> Arrays.asList(GlobalConfig.productSalesTypeNames).contains("零售"));
    }

    @Test
    public void startAsksForPermissionsAndFollowsTheLocation() throws Exception {
        // Fine location is granted beforehand, so the first runtime request the activity makes is
        // CAMERA.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = startMain("demo", "demo");
        // One request at a time: each answer asks for the next permission.
        assertEquals(Manifest.permission.CAMERA, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        // A denied answer still moves the chain on to CALL_PHONE.
        main.onRequestPermissionsResult(shadowOf(main).getLastRequestedPermission().requestCode, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        locate(31.23, 121.47);
        assertEquals(31.23, MainActivity.latitude, 1e-9);
        assertEquals(121.47, MainActivity.longitude, 1e-9);
        // a far less accurate fix right after does not replace it
        Location coarse = new Location(LocationManager.GPS_PROVIDER);
        coarse.setLatitude(31.30);
        coarse.setLongitude(121.50);
        // 1500 m accuracy stamped 1 ms after the first fix; latitude stays at 31.23, so this worse
        // fix does not displace the earlier one.
        coarse.setAccuracy(1500);
        coarse.setTime(System.currentTimeMillis() + 1);
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(coarse);
        idle();
        assertEquals(31.23, MainActivity.latitude, 1e-9);
    }

    @Test
    public void backMovesOneTabLeft() throws Exception {
        MainActivity main = startMain("demo", "demo");
        ((RadioButton) main.findViewById(R.id.rb_visit)).setChecked(true);
        // Checking rb_visit moves the shared static pager to index 2.
        assertEquals(2, MainActivity.pager.getCurrentItem());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Back steps the pager from 2 to 1 and also re-checks the matching radio button, keeping
        // tab bar and pager in step.
        assertEquals(1, MainActivity.pager.getCurrentItem());
        assertTrue(((RadioButton) main.findViewById(R.id.rb_customer)).isChecked());
        Thread.sleep(600);
        MainActivity.pager.setCurrentItem(0);
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // On page 0 there is no tab to the left, so back shows the press-again-to-log-out toast
        // instead.
        assertEquals("双击返回键退出登录", toast());
    }

    @Test
    public void shakeOpensNearbyCustomersWhileShakingIsOn() throws Exception {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // The accelerometer is added before startMain, because sendSensorEventToListeners only
        // reaches listeners already registered on this manager.
        shadowOf(sensors).addSensor(accelerometer);
        MainActivity main = startMain("demo", "demo");
        // Set after the activity has started, so the shake flag is read when the event arrives,
        // not at start.
        PreferenceUtils.putBoolean2(app, "shakeAble", true);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{25f, 0f, 0f}).build());
        assertTrue(((RadioButton) main.findViewById(R.id.rb_visit)).isChecked());
        // The shake selects the visit tab and moves its inner pager to page 3.
        assertEquals(3, VisitPage.viewPager.getCurrentItem());
    }
}
