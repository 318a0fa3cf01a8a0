package com.lansafen.derick;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.lansafen.derick.ui.activity.LoginActivity;
import com.lansafen.derick.util.PreferenceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import server.CompanyServer;

/**
 * The start (README): the server replacement on 127.0.0.1, then the app as Android starts it on Robolectric, its host
 * here: the Application, then the launcher LoginActivity, with the preference domain pointing at the replacement.
 * Writes the login screen to target/start.png, then signs in with the prefilled trial account and prints what the
 * app answers (the service-expiry message: the replacement grants no service time). Not a test: surefire runs it
 * only when named.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {
    @Test
    public void start() throws Exception {
        CompanyServer server = CompanyServer.start(0);
        PreferenceUtils.putString2(RuntimeEnvironment.getApplication(), "domain", "http://127.0.0.1:" + server.getPort());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        View screen = login.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/start.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Login screen written to " + png);
        login.findViewById(R.id.btn_login).performClick();
        for (int i = 0; i < 500 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("Sign-in answer: " + ShadowToast.getTextOfLatestToast());
        server.stop();
    }
}
