package com.lansafen.derick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.lansafen.derick.ui.activity.MainActivity;

import org.junit.Test;

/** Jobs A1–A9: the login screen and the main screen's shell. */
public class SessionTest extends AppTest {
    @Test
    public void loginEndsInTheExpiryCheck() {
        signIn("demo", "demo");
        waitForToast("服务已超过有效期, 请到www.vendor.example续期");
    }

    @Test
    public void wrongPasswordAndBlankFieldsAreRefused() {
        signIn("demo", "nope");
        waitForToast("用户名或密码错误");
        signIn("demo", "");
        assertEquals("用户名或密码不能为空", toast());
    }

    @Test
    public void mainScreenBuildsItsFiveTabs() throws Exception {
        MainActivity main = startMain("demo", "demo");
        waitFor(() -> MainActivity.pages != null && MainActivity.pages.size() == 5);
        assertNotNull(main.findViewById(R.id.vp_content));
    }
}
