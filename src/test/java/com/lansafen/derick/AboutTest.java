/*
 * Robolectric tests of the About tab, driven through the inherited main, server and input helpers.
 * Each test signs in, opens the tab and taps one row, then checks the result against the server's
 * in-memory tables, the dialog that appears, or the intent the activity started. Because the
 * start-up intents are drained when the tab opens, each getNextStartedActivity afterwards sees
 * only what the About page itself launched.
 */
package com.lansafen.derick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshWebView;
import com.lansafen.derick.settings.AboutPager;
import com.lansafen.derick.tabs.OverviewPage;
import com.lansafen.derick.ui.activity.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

/** The About tab. */
public class AboutTest extends AppTest {
    /** Signs in behind the expiry check and taps the 关于 title of the overview tab. */
    private View openAbout() throws Exception {
        startMain("demo", "demo");
        tap(main.getWindow().getDecorView(), "关于");
        View about = OverviewPage.viewPager.findViewById(R.id.rl_agreement);
        assertNotNull(about);
        while (shadowOf(main).getNextStartedActivity() != null) ; // the start's permission requests
        // The parent of the agreement row is the container of all rows, so every later row lookup
        // goes through it.
        return (View) about.getParent();
    }

    /** Taps a row of the About page; checks the web page dialog it opens asks its WebView for url. */
    private void checkWebPage(View about, int row, String title, String url) {
        about.findViewById(row).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(title, text(dialog, R.id.tv_title));
        WebView web = ((PullToRefreshWebView) dialog.findViewById(R.id.wv_content)).getRefreshableView();
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        // a link tapped on the page opens in the same view
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url + "#next"));
        assertEquals(url + "#next", shadowOf(web).getLastLoadedUrl());
        // Tapping the title is what closes the dialog.
        dialog.findViewById(R.id.tv_title).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void agreementIntroAndTutorialPagesOpenInTheirWebView() throws Exception {
        View about = openAbout();
        checkWebPage(about, R.id.rl_agreement, "服务协议", "https://www.app-vendor.example/service-agreement");
        checkWebPage(about, R.id.rl_intro, "软件介绍", "https://www.app-vendor.example/about/");
        checkWebPage(about, R.id.rl_tutorial, "使用教程", "http://www.app-vendor.example/android-app-tutorial");
        assertEquals("提示: 无WiFi连接情况下查看教程将消耗较多流量", toast());
    }

    @Test
    public void feedbackReachesTheCompanyServer() throws Exception {
        View about = openAbout();
        // Coordinates are set before the dialog opens, so the stored row can be checked for them
        // as strings.
        MainActivity.latitude = 31.25;
        MainActivity.longitude = 121.5;
        about.findViewById(R.id.rl_contact).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The padding spaces test that the stored text is trimmed.
        type(dialog, R.id.feedback_content, "  打印小票时希望能加上店铺电话  ");
        dialog.findViewById(R.id.btn_feedback_submit).performClick();
        waitForToast("发送成功,谢谢!");
        assertFalse(dialog.isShowing());
        Map<String, Object> f = server.db.table("feedback").get(0);
        assertEquals("打印小票时希望能加上店铺电话", f.get("feedback"));
        // The sender stored with the feedback is the company name, not the signed-in user.
        assertEquals(server.db.company.get("companyName"), f.get("sender"));
        assertEquals("31.25", f.get("latitude"));
        assertEquals("121.5", f.get("longitude"));
    }

    @Test
    public void shortFeedbackIsRefusedBeforeSending() throws Exception {
        View about = openAbout();
        about.findViewById(R.id.rl_contact).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // This short text, even after trimming, is refused; the button staying enabled and the
        // empty table show that nothing was sent.
        type(dialog, R.id.feedback_content, "   太慢了      ");
        dialog.findViewById(R.id.btn_feedback_submit).performClick();
        assertEquals("请填写意见和建议具体内容", toast());
        assertTrue(dialog.isShowing());
        assertTrue(dialog.findViewById(R.id.btn_feedback_submit).isEnabled());
        assertTrue(server.db.table("feedback").isEmpty());
    }

    @Test
    public void shareOpensTheShareSheet() throws Exception {
        View about = openAbout();
        about.findViewById(R.id.rl_share).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(" http://www.app-vendor.example"));
    }

    @Test
    public void updateCheckAtTheUnreachableVendorEndsInNetworkError() throws Exception {
        View about = openAbout();
        assertEquals(main.getString(R.string.current_version_code) + "1.0",
                text(about, R.id.tv_current_version_code));
        about.findViewById(R.id.rl_update).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("正在获取版本信息...", text(dialog, R.id.sb_title));
        // After the network error the dialog stays open.
        waitForToast("网络错误");
        assertTrue(dialog.isShowing());
    }

    @Test
    public void downloadedArchiveThatIsNoSignedPackageIsDeletedNotInstalled() throws Exception {
        openAbout();
        // Bytes that are not a package, served under the company's data folder.
        server.db.files.put("apk/update.apk", "not a package".getBytes("UTF-8"));
        // Calls the download directly with the company folder path, without going through the
        // update dialog.
        AboutPager.downloadApk(domain + "/data/" + server.db.company.get("companyLetterName") + "/apk/update.apk");
        waitForToast("安装包无效, 请重新下载");
        // A rejected download is deleted, and no install intent is started.
        assertFalse(new File(android.os.Environment.getExternalStorageDirectory(), "derick/update.apk").exists());
        assertEquals(null, shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void editionAndExpiryShowWithTheBuyLink() throws Exception {
        View about = openAbout();
        View version = about.findViewById(R.id.rl_version);
        assertEquals(View.VISIBLE, version.getVisibility());
        version.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String expiry = new SimpleDateFormat("yyyy-MM-dd")
                .format(new Date(Long.parseLong((String) server.db.company.get("expiration")) * 1000));
        TextView content = find(dialog.getWindow().getDecorView(), "当前版本: 免费版\n\n(提示: 免费版最多支持3个用户, "
                + "标准版最多支持15个用户, 专业版不限制用户数量)\n\n有效期至: " + expiry + "\n\n");
        assertNotNull(content);
        // Confirming opens the buy link as a browsable view intent.
        confirm(dialog);
        Intent buy = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, buy.getAction());
        assertTrue(buy.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals("http://www.app-vendor.example/shop", buy.getDataString());
    }
}
