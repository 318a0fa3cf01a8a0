package com.lansafen.derick;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import com.lansafen.derick.domain.Setting;
import com.lansafen.derick.ui.activity.LoginActivity;
import com.lansafen.derick.ui.activity.MainActivity;
import com.lansafen.derick.util.DbHelper;
import com.lansafen.derick.util.Md5Utils;
import com.lansafen.derick.util.PreferenceUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import server.CompanyServer;

/** Shared start of the tests: the server replacement on 127.0.0.1 and the app's own login screen. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class AppTest {
    protected CompanyServer server;
    protected String domain;

    @Before
    public void startServer() throws Exception {
        server = CompanyServer.start(0);
        domain = "http://127.0.0.1:" + server.getPort();
        PreferenceUtils.putString2(RuntimeEnvironment.getApplication(), "domain", domain);
    }

    @After
    public void stopServer() {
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

    /** Lets the pages' background requests finish: runs the main looper, its clock too, for about half a second. */
    protected static void settle() {
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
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
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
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
