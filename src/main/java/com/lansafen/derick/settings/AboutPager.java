/*
 * Builds the about screen of a settings pager and wires each row to an action. Three rows open
 * full-screen dialogs that load a web page, one posts a feedback form to the configured server,
 * one opens a share sheet, and a version row reports the licence tier and expiry. createView must
 * run before loadData, which reads the installed versionName into the static currentVersion and
 * hooks up the update row. checkUpdate fetches the latest version as JSON, showUpdateDialog offers
 * the download, and downloadApk saves the file, drives the static progress views and starts the
 * installer only when isSignedLikeInstalledApp accepts it. Because these methods and fields are
 * static, they can run without a pager instance and share the views from the most recent
 * createView.
 */
package com.lansafen.derick.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.handmark.pulltorefresh.library.PullToRefreshWebView;
import com.lansafen.derick.R;
import com.lansafen.derick.app.BasePager;
import com.lansafen.derick.ui.activity.MainActivity;
import com.lansafen.derick.util.DateUtils;
import com.lansafen.derick.util.DbHelper;
import com.lansafen.derick.util.LogUtils;
import com.lansafen.derick.util.PhotoUploader;
import com.lansafen.derick.util.PreferenceUtils;
import com.lansafen.derick.util.ToastUtils;
import com.lansafen.derick.util.ViewUtils;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * Static methods below use the inherited activity, which the language only allows because that
 * field is static in the base class.
 */
public class AboutPager extends BasePager {

    private View rootView;
    /**
     * Installed versionName parsed as a number; written by loadLocalVersion and compared with the
     * server's versionCode in checkUpdate, so it is still null until loadData has run.
     */
    private static Double currentVersion;
    private TextView currentVersionText;
    /**
     * Progress views are static so the static downloadApk callbacks can reach them; each
     * createView call replaces them with the newly inflated ones.
     */
    private static RelativeLayout progressContainer;
    private static ProgressBar progressBar;
    private static TextView progressText;

    public AboutPager(Activity activity) {
        super(activity);
    }

    @Override
    public View createView() {
        // loadData later looks up the update row in this same view, so createView has to run
        // first.
        rootView = View.inflate(activity, R.layout.tool_about, null);
        currentVersionText = (TextView) rootView.findViewById(R.id.tv_current_version_code);
        progressBar = (ProgressBar) rootView.findViewById(R.id.tool_about_progress_bar);
        progressContainer = (RelativeLayout) rootView.findViewById(R.id.progress_bar_container);
        progressText = (TextView) rootView.findViewById(R.id.tool_about_progress_text);

        //使用协议
        rootView.findViewById(R.id.rl_agreement).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAgreement();
            }
        });

        //软件介绍
        rootView.findViewById(R.id.rl_intro).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showIntro();
            }
        });

        //联系我们
        rootView.findViewById(R.id.rl_contact).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showContactUs();
            }
        });

        //软件分享
        rootView.findViewById(R.id.rl_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showShareDialog();
            }
        });

        //使用教程
        rootView.findViewById(R.id.rl_tutorial).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The warning is only advisory: the tutorial still opens on mobile data.
                if (!PhotoUploader.isWifiConnected(activity)) {
                    ToastUtils.showToast(activity, "提示: 无WiFi连接情况下查看教程将消耗较多流量");
                }
                showTutorial();
            }
        });

        //版本信息
        RelativeLayout versionLayout = (RelativeLayout) rootView.findViewById(R.id.rl_version);
        View versionSplitter = rootView.findViewById(R.id.rl_version_line);
        // Rights come from local settings with an empty default, so without a stored value the row
        // keeps whatever visibility the layout gives it; the click listener below is attached
        // either way.
        String admin = DbHelper.getSettingValue("rights", "");
        if (admin.contains("系统管理")) {
            versionLayout.setVisibility(View.VISIBLE);
            versionSplitter.setVisibility(View.VISIBLE);
        }
        versionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder versionInfoDialog = new AlertDialog.Builder(activity);
                versionInfoDialog.setCustomTitle(ViewUtils.createBoldTextView(activity, "版本信息"));
                TextView contentView = new TextView(activity);
                contentView.setPadding(50, 50, 50, 50);
                // The tier comes from the allowed user count: the default 3, or anything below 4,
                // is the free tier, 4 to 15 is standard, and 16 or more is professional; for
                // example 15 takes the middle branch and 16 the last.
                int userQuantity = Integer.parseInt(DbHelper.getSettingValue("userQuantity", "3"));
                if (userQuantity < 4) {
                    contentView.setText("当前版本: 免费版\n\n(提示: 免费版最多支持3个用户, 标准版最多支持15个用户, 专业版不限制用户数量)\n\n");
                } else if (userQuantity > 3 && userQuantity < 16) {
                    contentView.setText("当前版本: 标准版\n\n(提示: 标准版最多支持15个用户, 专业版不限制用户数量)\n\n");
                } else {
                    contentView.setText("当前版本: 专业版 (不限制用户数量)\n\n");
                }
                // Expiry is read as seconds; a missing value defaults to the current time, so the
                // dialog then shows today's date, while a stored 0 means no expiry.
                int expiration = Integer.parseInt(DbHelper.getSettingValue("expiration", "" + (int) (System.currentTimeMillis() / 1000)));
                if (expiration == 0) {
                    contentView.append("有效期至: 长期\n\n");
                } else {
                    contentView.append("有效期至: " + DateUtils.formatTimestamp("" + expiration, "yyyy-MM-dd") + "\n\n");
                }
                versionInfoDialog.setView(contentView);
                // The shop page opens in whichever app handles VIEW with the browsable category,
                // and pressing the button also closes the dialog.
                versionInfoDialog.setPositiveButton("购买服务", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent intent = new Intent();
                        intent.setAction("android.intent.action.VIEW");
                        intent.addCategory("android.intent.category.BROWSABLE");
                        intent.setData(Uri.parse("http://www.app-vendor.example/shop"));
                        activity.startActivity(intent);
                    }
                });
                versionInfoDialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                    }
                });
                versionInfoDialog.show();
            }
        });

        return rootView;
    }

    @Override
    public void loadData() {
        // Must come before the label is set, because the label concatenates currentVersion; if the
        // package lookup failed, the text shows null.
        loadLocalVersion();
        currentVersionText.setText(activity.getResources().getString(R.string.current_version_code) + currentVersion);

        // Update checks are wired only here, so the row does nothing until loadData runs.
        rootView.findViewById(R.id.rl_update).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkUpdate();
            }
        });
    }

    //获取版本信息
    public void loadLocalVersion() {
        // Uses versionName rather than versionCode and parses it as a double, so a name of 2.5
        // becomes 2.5 for the numeric comparison in checkUpdate.
        PackageManager pManager = activity.getPackageManager();
        try {
            PackageInfo packageInfo = pManager.getPackageInfo(activity.getPackageName(), 0);
            currentVersion = Double.parseDouble(packageInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.info("错误: ToolAboutPager获取本地版本信息数据出错");
            e.printStackTrace();
        }
    }

    /**
     * Builds a prompt dialog with a loading message, then fetches the version JSON asynchronously;
     * the show call at the end queues the dialog, so the callback later rewrites or dismisses an
     * already visible dialog.
     */
    public static void checkUpdate() {
        final Dialog versionDialog = new Dialog(activity);
        versionDialog.setContentView(R.layout.setting_common_prompt);
        versionDialog.setTitle("版本更新");
        final TextView messageView = (TextView) versionDialog.findViewById(R.id.sb_title);
        messageView.setPadding(50, 50, 50, 50);
        messageView.setText("正在获取版本信息...");
        // The version endpoint is fixed and does not follow the server domain taken from
        // preferences for feedback.
        RequestParams params = new RequestParams("https://www.app-vendor.example/download/androidversion");
        x.http().get(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject versionObject = new JSONObject(result);
                    // All three keys are required; a missing one throws JSONException, and the
                    // dialog then shows the retry message.
                    double versionCode = versionObject.getDouble("versionCode");
                    String versionDesc = versionObject.getString("versionDesc");
                    String downloadUrl = versionObject.getString("downloadUrl");
                    // Plain numeric comparison: a server value of 2.1 against an installed 2.0
                    // opens the update dialog and closes this one, while an equal or lower value
                    // keeps this dialog open with the server's description.
                    if (versionCode > currentVersion) {
                        showUpdateDialog(versionDesc, downloadUrl);
                        versionDialog.dismiss();
                    } else {
                        messageView.setText("当前已是最新版本!\n\n" + versionDesc);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    LogUtils.info("JSON解析错误: ToolAboutPager解析服务器返回版本数据出错");
                    messageView.setText("获取版本信息失败, 请稍后重试");
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                ToastUtils.showToast(activity, "网络错误");
            }

            @Override
            public void onCancelled(CancelledException cex) {}

            @Override
            public void onFinished() {}
        });
        versionDialog.show();
    }
    /**
     * Only the update button does anything beyond closing: it passes the URL to downloadApk.
     * Nothing is stored, so the next check prompts again.
     */
    public static void showUpdateDialog(String message, final String downloadUrl) {
        AlertDialog.Builder updateDialog = new AlertDialog.Builder(activity);
        updateDialog.setCustomTitle(ViewUtils.createBoldTextView(activity, "发现新版本"));
        updateDialog.setMessage(message);
        updateDialog.setPositiveButton(R.string.update_now, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                downloadApk(downloadUrl);
            }
        });
        updateDialog.setNegativeButton(R.string.update_later, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        updateDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                dialogInterface.dismiss();
            }
        });
        updateDialog.show();
    }

    public static void downloadApk(String downloadUrl) {
        RequestParams params = new RequestParams(downloadUrl);
        params.setSaveFilePath(Environment.getExternalStorageDirectory() + "/derick/");
        params.setAutoRename(true);
        // The download is sent as a POST with a progress callback, and the file is saved under a
        // folder on external storage.
        x.http().post(params, new Callback.ProgressCallback<File>() {
            @Override
            public void onSuccess(File result) {
                // The downloaded file is deleted and never offered for install unless its package
                // name and signatures match the running app.
                if (!isSignedLikeInstalledApp(result)) {
                    result.delete();
                    ToastUtils.showToast(activity, "安装包无效, 请重新下载");
                    return;
                }
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // Hands the saved archive to the system installer through a file URI with the
                // package-archive MIME type.
                intent.setDataAndType(Uri.fromFile(result), "application/vnd.android.package-archive");
                activity.startActivity(intent);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                ToastUtils.showToast(activity, "新版本下载失败, 请重试");
            }

            @Override
            public void onCancelled(CancelledException cex) {}

            @Override
            public void onFinished() {
                // Runs after success and error alike, hiding the bar that onStarted made visible.
                progressContainer.setVisibility(View.GONE);
            }

            @Override
            public void onWaiting() {}

            @Override
            public void onStarted() {
                ToastUtils.showToast(activity, "新版本下载中...");
                progressContainer.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLoading(long total, long current, boolean isDownloading) {
                // Updates only while total exceeds current: at 512 of 2048 bytes the ratio is
                // 0.25, shown as 25% and set as bar progress 25; once current reaches total, or
                // when total is 0 or negative, nothing changes here and onFinished hides the bar.
                if (total > current) {
                    DecimalFormat df = new DecimalFormat("0");
                    double progress = new Double((double) current / total);
                    String progressInPercent = df.format(progress * 100);
                    progressText.setText("已下载" + progressInPercent + "%");
                    progressBar.setProgress((int) (((float) current / (float) total) * 100));
                }
            }
        });
    }

    /**
     * The archive must parse, carry this app's package name and at least one signature, and its
     * signature array must equal the installed one element by element in the same order; any
     * failure, including the installed package not being found, returns false.
     */
    private static boolean isSignedLikeInstalledApp(File apk) {
        PackageManager pm = activity.getPackageManager();
        PackageInfo archiveInfo = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if (archiveInfo == null || !activity.getPackageName().equals(archiveInfo.packageName)
                || archiveInfo.signatures == null || archiveInfo.signatures.length == 0) {
            return false;
        }
        try {
            PackageInfo installedInfo = pm.getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES);
            return Arrays.equals(archiveInfo.signatures, installedInfo.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Loading the URL in the same view and returning true keeps link navigation inside the dialog
     * instead of handing it to another app.
     */
    private static class SelfLoadWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    }
    /**
     * Full-screen light dialog anchored left with the shared animation; besides back, tapping the
     * title closes it. showAgreement and showIntro repeat these steps with a different title and
     * page.
     */
    private void showTutorial() {
        final Dialog dialog = new Dialog(activity, android.R.style.Theme_DeviceDefault_Light);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.common_webview);
        Window dialogWindow = dialog.getWindow();
        dialogWindow.setGravity(Gravity.LEFT);
        dialogWindow.setWindowAnimations(R.style.dialog_animation);     // 设置窗口动画
        TextView title = (TextView) dialog.findViewById(R.id.tv_title);
        title.setText("使用教程");
        title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        PullToRefreshWebView webView = (PullToRefreshWebView) dialog.findViewById(R.id.wv_content);
        WebView tutorialView = webView.getRefreshableView();
        // JavaScript is turned on so the remote page's scripts run inside the dialog.
        tutorialView.getSettings().setJavaScriptEnabled(true);
            tutorialView.setWebViewClient(new SelfLoadWebViewClient());

        tutorialView.loadUrl("http://www.app-vendor.example/android-app-tutorial");
        dialog.show();
    }

    private void showAgreement() {
        final Dialog dialog = new Dialog(activity, android.R.style.Theme_DeviceDefault_Light);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.common_webview);
        Window dialogWindow = dialog.getWindow();
        dialogWindow.setGravity(Gravity.LEFT);
        dialogWindow.setWindowAnimations(R.style.dialog_animation);     // 设置窗口动画
        TextView title = (TextView) dialog.findViewById(R.id.tv_title);
        title.setText("服务协议");
        title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        PullToRefreshWebView webView = (PullToRefreshWebView) dialog.findViewById(R.id.wv_content);
        WebView agreementView = webView.getRefreshableView();
        // Same setup as the tutorial: scripts enabled and navigation kept in this view.
        agreementView.getSettings().setJavaScriptEnabled(true);
        agreementView.setWebViewClient(new SelfLoadWebViewClient());

        agreementView.loadUrl("https://www.app-vendor.example/service-agreement");
        dialog.show();
    }

    private void showIntro() {
        final Dialog dialog = new Dialog(activity, android.R.style.Theme_DeviceDefault_Light);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.common_webview);
        Window dialogWindow = dialog.getWindow();
        dialogWindow.setGravity(Gravity.LEFT);
        dialogWindow.setWindowAnimations(R.style.dialog_animation);     // 设置窗口动画
        TextView title = (TextView) dialog.findViewById(R.id.tv_title);
        title.setText("软件介绍");
        title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        PullToRefreshWebView webView = (PullToRefreshWebView) dialog.findViewById(R.id.wv_content);
        WebView introView = webView.getRefreshableView();
        // Same setup as the tutorial: scripts enabled and navigation kept in this view.
        introView.getSettings().setJavaScriptEnabled(true);
        introView.setWebViewClient(new SelfLoadWebViewClient());

        introView.loadUrl("https://www.app-vendor.example/about/");
        dialog.show();
    }

    //联系我们
    private void showContactUs() {
        // Unlike the web dialogs, this one inflates the feedback form layout with its own submit
        // and cancel buttons.
        final Dialog contactDialog = new Dialog(activity, android.R.style.Theme_DeviceDefault_Light);
        contactDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        contactDialog.setContentView(R.layout.tool_aoubt_contact_us);
        Window window = contactDialog.getWindow();
        window.setGravity(Gravity.LEFT);		//设置对话框靠左显示
        window.setWindowAnimations(R.style.dialog_animation); 		//添加动画
        TextView title = (TextView) contactDialog.findViewById(R.id.tv_title);
        title.setText("联系我们");
        title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                contactDialog.dismiss();
            }
        });
        final EditText text = (EditText) contactDialog.findViewById(R.id.feedback_content);
        ((InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(text.getWindowToken(), 0);
        final Button submitButton = (Button) contactDialog.findViewById(R.id.btn_feedback_submit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Feedback under 10 characters after trimming is rejected locally, so padding with
                // spaces cannot pass the check.
                if (text.getText().toString().trim().length() < 10) {
                    ToastUtils.showToast(activity, "请填写意见和建议具体内容");
                } else {
                    // The button stays disabled while the request is in flight, which prevents
                    // duplicate submissions; the success, parse-error and network-error paths
                    // below all re-enable it.
                    submitButton.setText("提交中...");
                    submitButton.setEnabled(false);
                    // The server base comes from preferences with a demo fallback, and the body
                    // adds sender details from local settings plus the coordinates held by
                    // MainActivity.
                    String server = PreferenceUtils.getString2(activity, "domain", "http://demo.app-vendor.example");
                    RequestParams feedbackParams = new RequestParams(server + "/global/feedback");
                    feedbackParams.addBodyParameter("client", "android");
                    feedbackParams.addBodyParameter("sender", DbHelper.getSettingValue("companyName", "demo"));
                    feedbackParams.addBodyParameter("mailbox", DbHelper.getSettingValue("mailbox", "demo@app-vendor.example"));
                    feedbackParams.addBodyParameter("phone", DbHelper.getSettingValue("companyPhone", "vendor demo user"));
                    feedbackParams.addBodyParameter("address", DbHelper.getSettingValue("companyAddress", "vendor demo user"));
                    feedbackParams.addBodyParameter("latitude", "" + MainActivity.latitude);
                    feedbackParams.addBodyParameter("longitude", "" + MainActivity.longitude);
                    feedbackParams.addBodyParameter("feedback", text.getText().toString().trim());
                    x.http().post(feedbackParams, new Callback.CommonCallback<String>() {
                        @Override
                        public void onSuccess(String response) {
                            submitButton.setText("提交");
                            submitButton.setEnabled(true);
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                int code = jsonObject.getInt("response_code");
                                // Only 200 closes the form; 300 shows a failure toast, and any
                                // other code is ignored, which leaves the form open with its text
                                // kept.
                                switch (code) {
                                    case 200:	//反馈成功
                                        ToastUtils.showToast(activity, "发送成功,谢谢!");
                                        contactDialog.dismiss();
                                        break;
                                    case 300:	//反馈失败
                                        ToastUtils.showToast(activity, "发送失败, 请重试");
                                        break;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                LogUtils.info("JSON解析错误: ToolAboutPager解析意见建议返回数据出错");
                                submitButton.setText("提交");
                                submitButton.setEnabled(true);
                            }
                        }
                        @Override
                        public void onError(Throwable ex, boolean isOnCallback) {
                            submitButton.setText("提交");
                            submitButton.setEnabled(true);
                        }
                        @Override
                        public void onCancelled(CancelledException cex) {}
                        @Override
                        public void onFinished() {}
                    });
                }
            }
        });
        // Cancel only dismisses the dialog; any text typed is lost because each call builds a new
        // dialog.
        View cancelButton = contactDialog.findViewById(R.id.btn_feedback_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                contactDialog.dismiss();
            }
        });
        contactDialog.show();
    }

    private void showShareDialog() {
        // The SDK is initialised on every share tap, before the one-key share sheet is built.
        ShareSDK.initSDK(activity);
        OnekeyShare oks = new OnekeyShare();
        oks.disableSSOWhenAuthorize();

        // Title, text, links, comment and site name are fixed strings and do not depend on the
        // current user or settings.
        oks.setTitle("快销易");
        oks.setTitleUrl("http://www.app-vendor.example");
        oks.setText("快销易帮助快消品经销商有效解决员工管理和业务管理问题. 免费下载www.app-vendor.example");
        oks.setUrl("http://www.app-vendor.example");
        oks.setComment("快销易确实管用又好用");
        oks.setSite("示例销售平台");
        oks.setSiteUrl("http://www.app-vendor.example");

        oks.show(activity);
    }
}
