package com.lansafen.derick.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.lansafen.derick.R;
import com.lansafen.derick.settings.SettingsDialog;
import com.lansafen.derick.util.DateUtils;
import com.lansafen.derick.util.DbHelper;
import com.lansafen.derick.util.LabelUtils;
import com.lansafen.derick.util.LogUtils;
import com.lansafen.derick.util.Md5Utils;
import com.lansafen.derick.util.PreferenceUtils;
import com.lansafen.derick.util.ToastUtils;
import com.lansafen.derick.domain.Setting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.ex.DbException;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class LoginActivity extends Activity {

    private EditText usernameInput;
    private EditText passwordInput;
    private Button loginButton;
    /**
     * Read once from preferences in initViews and only used there to decide whether to refill the
     * saved credentials.
     */
    private boolean rememberUser;
    /**
     * Set by login() on each attempt and read later by the asynchronous onError callback, so both
     * fields always hold the values of the most recent submission.
     */
    private String password;
    private String username;
    private CheckBox rememberCheckBox;
    private TextView settingView;
    private TextView companyNameView;
    private TextView copyrightView;
    /**
     * Parsed from the package versionName in onCreate. It stays 0.0 if the package lookup fails,
     * and then any positive versionCode from the server counts as newer in checkUpdate.
     */
    private double currentVersion;

    /**
     * Must run after setContentView because every view is looked up with findViewById. It wires
     * the links and buttons and prefills the form.
     */
    public void initViews() {
        TextInputLayout usernameWrapper = (TextInputLayout) findViewById(R.id.usernameWrapper);
        TextInputLayout passwordWrapper = (TextInputLayout) findViewById(R.id.passwordWrapper);
        // Opens the signup page in the browser through a VIEW intent with the BROWSABLE category,
        // the same as the register link in the settings dialog.
        findViewById(R.id.tv_register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setAction("android.intent.action.VIEW");
                intent.addCategory("android.intent.category.BROWSABLE");
                intent.setData(Uri.parse("https://www.vendor.example/my-account/?action=signup"));
                startActivity(intent);
            }
        });
        // Builds the web login URL from the stored domain and the stored credentials, each passed
        // through Uri.encode. When credentials were not remembered, both parameters are empty
        // strings.
        findViewById(R.id.tv_webversion).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setAction("android.intent.action.VIEW");
                intent.addCategory("android.intent.category.BROWSABLE");
                // This default matches the domain that onCreate seeds when none is stored.
                String domain = PreferenceUtils.getString2(getApplicationContext(), "domain", "http://demo.vendor.example");
                String username = PreferenceUtils.getString2(getApplicationContext(), "username", "");
                String password = PreferenceUtils.getString2(getApplicationContext(), "password", "");
                intent.setData(Uri.parse(domain + "/index/login?name=" + Uri.encode(username) + "&password=" + Uri.encode(password)));
                startActivity(intent);
            }
        });
        usernameWrapper.setHint("用户名");
        passwordWrapper.setHint("密码");
        usernameInput = (EditText) findViewById(R.id.et_username);
        passwordInput = (EditText) findViewById(R.id.et_password);
        loginButton = (Button) findViewById(R.id.btn_login);
        rememberCheckBox = (CheckBox) findViewById(R.id.cb_rember_user_pwd);
        // companyLetterName defaults to "demo" when nothing is stored, so a fresh install shows
        // demo credentials, a checked remember box and the trial label on the button.
        if (PreferenceUtils.getString2(getApplicationContext(), "companyLetterName", "demo").equals("demo")) {
            usernameInput.setText("demo");
            passwordInput.setText("demo");
            rememberCheckBox.setChecked(true);
            loginButton.setText("试用");
        } else {
            loginButton.setText("登录");
        }

        settingView = (TextView) findViewById(R.id.tv_setting);
        companyNameView = (TextView) findViewById(R.id.et_company_name);
        // This branch runs after the demo branch, so saved credentials replace the demo prefill
        // when both apply.
        rememberUser = PreferenceUtils.getBoolean2(getApplicationContext(), "rember_user", false);
        if (rememberUser) {
            usernameInput.setText(PreferenceUtils.getString2(getApplicationContext(), "username", ""));
            passwordInput.setText(PreferenceUtils.getString2(getApplicationContext(), "password", ""));
            rememberCheckBox.setChecked(true);
        }
        // briefName is written to preferences by a successful login, so this label shows the
        // company's short name from the next launch onward and the built-in name before that.
        companyNameView.setText(PreferenceUtils.getString2(getApplicationContext(), "briefName", "快销易"));
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The progress label is set before the request. Each failure path in login() sets
                // the button back to the login label, and the success path leaves it as is.
                loginButton.setText("登录中...");
                login();
            }
        });
        settingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSettingDialog();
            }
        });
        // Tapping the version line runs the same update check that onCreate starts automatically.
        copyrightView = (TextView) findViewById(R.id.copyright);
        copyrightView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkUpdate();
            }
        });
    }

    /**
     * Fetches a JSON document with a numeric versionCode and compares it against currentVersion.
     * Only the newVersion flag, the saved versionCode and a toast come out of this. Network errors
     * and cancellation are silently ignored.
     */
    public void checkUpdate() {
        RequestParams params = new RequestParams("http://www.vendor.example/download/androidversion");
        x.http().get(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // getDouble throws JSONException when the key is missing or not numeric. That
                    // case is only logged and leaves the newVersion flag unchanged. Example:
                    // current 1.5 and server 1.6 sets the flag true and shows a toast; server 1.5
                    // sets it false.
                    double versionCode = jsonObject.getDouble("versionCode");
                    if (versionCode > currentVersion) {
                        Map<String, String> map = new HashMap <>();
                        // Concatenating with an empty string turns the double into text, so 1.6 is
                        // stored as "1.6".
                        map.put("versionCode", "" + versionCode);
                        SettingsDialog.saveParameters(map);
                        PreferenceUtils.putBoolean2(getApplicationContext(), "newVersion", true);
                        ToastUtils.showToast(LoginActivity.this, "有新版本啦! " + "最新版本:" + versionCode);
                    } else {
                        PreferenceUtils.putBoolean2(getApplicationContext(), "newVersion", false);
                    }
                } catch (JSONException e) {
                    LogUtils.info("JSON解析错误: LoginActivity解析服务器下载大新版本数据出错");
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
            }

            @Override
            public void onCancelled(CancelledException cex) {
            }

            @Override
            public void onFinished() {
            }
        });
    }

    /**
     * Lets the user change the company account. Saving derives the server domain from it and
     * resets the login form to match the chosen account.
     */
    protected void showSettingDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("企业主帐号设置");
        View view = View.inflate(getApplicationContext(), R.layout.setting_main_account, null);
        final EditText accountInput = (EditText) view.findViewById(R.id.main_account);
        // Shows the current account, or "demo" when none has been saved.
        accountInput.setText(PreferenceUtils.getString2(getApplicationContext(), "companyLetterName", "demo"));

        view.findViewById(R.id.register_account).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setAction("android.intent.action.VIEW");
                intent.addCategory("android.intent.category.BROWSABLE");
                intent.setData(Uri.parse("https://www.vendor.example/my-account/?action=signup"));
                startActivity(intent);
            }
        });

        dialog.setView(view);
        dialog.setPositiveButton("保存", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String account = accountInput.getText().toString().trim();
                // A blank account changes nothing in preferences. The dialog still closes, because
                // AlertDialog buttons dismiss it after their listener returns.
                if (LabelUtils.isBlank(account)) {
                    ToastUtils.showToast(getApplicationContext(), "企业主帐号不能为空,否则无法使用");
                    return;
                }
                String domain = "http://" + account + ".vendor.example";
                PreferenceUtils.putString2(getApplicationContext(), "domain", domain);
                PreferenceUtils.putString2(getApplicationContext(), "companyLetterName", account);
                // Moving to a real company clears the stored credentials and the remember flag, so
                // a login saved for another account is not prefilled or matched offline. Choosing
                // "demo" refills the demo credentials. The remember checkbox is not changed in
                // either case.
                if (!account.equals("demo")) {
                    PreferenceUtils.putString2(getApplicationContext(), "username", "");
                    PreferenceUtils.putString2(getApplicationContext(), "password", "");
                    PreferenceUtils.putBoolean2(getApplicationContext(), "rember_user", false);
                    usernameInput.setText("");
                    passwordInput.setText("");
                    loginButton.setText("登录");
                } else {
                    usernameInput.setText("demo");
                    passwordInput.setText("demo");
                    loginButton.setText("试用");
                }
            }
        });
        dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        dialog.show();
    }

    /**
     * Validates the form, then posts name, password, the device ANDROID_ID and a fixed client tag
     * to the stored domain. The result is handled asynchronously in the callback below.
     */
    public void login() {
        final String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // 登陆
        username = usernameInput.getText().toString().trim();
        password = passwordInput.getText().toString().trim();

        // Blank input never reaches the network. The label is reset here because the click handler
        // already switched it to the progress text.
        if (LabelUtils.isBlank(username) || LabelUtils.isBlank(password)) {
            ToastUtils.showToast(getApplicationContext(), "用户名或密码不能为空");
            loginButton.setText("登录");
            return;
        }
        RequestParams params = new RequestParams(
                PreferenceUtils.getString2(getApplicationContext(), "domain", "http://demo.vendor.example")+"/index/login");
        params.addBodyParameter("name", username);
        params.addBodyParameter("password", password);
        params.addBodyParameter("id", androidId);
        params.addBodyParameter("client", "android");
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                // A reply that starts with "<" is taken to be an HTML page rather than JSON and is
                // reported as a server error.
                if (result.substring(0, 1).equals("<")) {
					ToastUtils.showToast(getApplicationContext(), "服务器错误");
					loginButton.setText("登录");
			    } else {
					try {
						JSONObject json = new JSONObject(result);
						// 200 means success, 300 a disabled account, 400 wrong credentials, and
						// anything else unknown. A missing response_code throws JSONException and
						// ends in the server-error toast at the bottom.
						int response_code = json.getInt("response_code");

						if (response_code == 200) {
							JSONObject jsonObject = json.getJSONObject("params");
							// 检查用户服务期限是否过期
							int expiration = Integer.parseInt(jsonObject.getString("expiration"));
							// Dividing by 1000 turns milliseconds into Unix seconds so they can be
							// compared with expiration. An expiration of 0 skips both date checks.
							long today = System.currentTimeMillis() / 1000;
							if ((expiration != 0) && (expiration < today)) {
								ToastUtils.showToast(getApplicationContext(), "服务已超过有效期, 请到www.vendor.example续期");
								loginButton.setText("登录");
							} else {
                                String rights = jsonObject.getString("rights");
								if (rights.contains("系统管理")) {
									// Only users whose rights contain the system-administration
									// label get this warning. The window is 60*60*24*30 =
									// 2,592,000 seconds (the L keeps it a long). Example: with an
									// expiration at today plus 1,000,000 seconds, the warning
									// shows and login still proceeds.
									if ((expiration != 0) && (expiration < today + 60 * 60 * 24 * 30L)) {
										ToastUtils.showToast(getApplicationContext(),
										      "服务将于" + DateUtils.formatTimestamp("" + expiration,
											"yyyy-MM-dd") + "到期, 请到www.vendor.example续期");
									}
								}
								// 在本地缓存中保存密码和用户名
								if (rememberCheckBox.isChecked()) {
									PreferenceUtils.putString2(getApplicationContext(), "username", username);
									PreferenceUtils.putString2(getApplicationContext(), "password", password);
									PreferenceUtils.putBoolean2(getApplicationContext(), "rember_user", true);
								} else {
									// When remember is unchecked, the stored credentials are
									// blanked, which also leaves the offline fallback in onError
									// and the web-version link with nothing to match.
									PreferenceUtils.putString2(getApplicationContext(), "username", "");
									PreferenceUtils.putString2(getApplicationContext(), "password", "");
									PreferenceUtils.putBoolean2(getApplicationContext(), "rember_user", false);
								}
								// 在本地缓存中保存用户的id
								PreferenceUtils.putString2(getApplicationContext(), "user_id", jsonObject.getString("id"));
								// Overwrites the account chosen in the dialog with the server's
								// value, which drives the demo check in initViews on the next
								// launch.
								PreferenceUtils.putString2(getApplicationContext(), "companyLetterName", jsonObject.getString("companyLetterName"));
								// 如果系统参数没有成功保存到本地db
								if (!PreferenceUtils.getBoolean2(getApplicationContext(), "settingDb", false)) {
									// Guarded by the settingDb flag. The flag is written as false
									// again after the save, so this block runs on every successful
									// login.
									List<Setting> settings = new ArrayList <Setting>();
									// getString throws JSONException if any of these keys is
									// missing. That aborts the login with the server-error toast
									// after the preference writes above have already happened and
									// before anything reaches the database.
									settings.add(new Setting("user_id", jsonObject.getString("id")));
									settings.add(new Setting("username", username));
									String rights2 = jsonObject.getString("rights");
									// Rights are cached in preferences as well as in the settings
									// table.
									PreferenceUtils.putString2(getApplicationContext(), "rights", rights2);
									settings.add(new Setting("rights", rights2));
                                    // The MD5 of the rights text joined with a fixed suffix is
                                    // stored next to the plain rights value.
                                    settings.add(new Setting("md5rights", Md5Utils.md5(rights2 + "hahanibuzhidao")));
									settings.add(new Setting("department_id", jsonObject.getString("department_id")));
									settings.add(new Setting("desktop_font", jsonObject.getString("desktop_font")));
									settings.add(new Setting("group_id", jsonObject.getString("group_id")));
									settings.add(new Setting("homepage", jsonObject.getString("homepage")));
									settings.add(new Setting("job", jsonObject.getString("job")));
									settings.add(new Setting("joinDate", jsonObject.getString("joinDate")));
									settings.add(new Setting("list_number", jsonObject.getString("list_number")));
									settings.add(new Setting("menu", jsonObject.getString("menu")));
									settings.add(new Setting("mobile_font", jsonObject.getString("mobile_font")));
									settings.add(new Setting("remark", jsonObject.getString("remark")));
									settings.add(new Setting("status", jsonObject.getString("status")));
									settings.add(new Setting("welcome", jsonObject.getString("welcome")));
									settings.add(new Setting("attendanceDistance", jsonObject.getString("attendanceDistance")));
									settings.add(new Setting("attendancePhoto", jsonObject.getString("attendancePhoto")));
									settings.add(new Setting("attendancePhotoQnty", jsonObject.getString("attendancePhotoQnty")));
									settings.add(new Setting("attendanceTime1", jsonObject.getString("attendanceTime1")));
									settings.add(new Setting("attendanceTime2", jsonObject.getString("attendanceTime2")));
									settings.add(new Setting("attendanceTime3", jsonObject.getString("attendanceTime3")));
									settings.add(new Setting("attendanceTime4", jsonObject.getString("attendanceTime4")));
									settings.add(new Setting("attendanceTime5", jsonObject.getString("attendanceTime5")));
									settings.add(new Setting("attendanceTime6", jsonObject.getString("attendanceTime6")));
									settings.add(new Setting("attendance_photo_door", jsonObject.getString("attendance_photo_door")));
									settings.add(new Setting("attendance_photo_self", jsonObject.getString("attendance_photo_self")));
									settings.add(new Setting("attendance_photo_other", jsonObject.getString("attendance_photo_other")));
									settings.add(new Setting("beginningDate", jsonObject.getString("beginningDate")));
									settings.add(new Setting("beginningDate2", jsonObject.getString("beginningDate2")));
									// briefName also goes to preferences, where initViews reads it
									// for the company label.
									PreferenceUtils.putString2(getApplicationContext(), "briefName", jsonObject.getString("briefName"));
									settings.add(new Setting("briefName", jsonObject.getString("briefName")));
									settings.add(new Setting("checkInPosition", jsonObject.getString("checkInPosition")));
									settings.add(new Setting("checkInRequest", jsonObject.getString("checkInRequest")));
									settings.add(new Setting("checkOutPosition", jsonObject.getString("checkOutPosition")));
									settings.add(new Setting("companyAddress", jsonObject.getString("companyAddress")));
									settings.add(new Setting("companySlogan", jsonObject.getString("companySlogan")));
									settings.add(new Setting("companyLatitude", jsonObject.getString("companyLatitude")));
									settings.add(new Setting("companyLetterName", jsonObject.getString("companyLetterName")));
									settings.add(new Setting("companyLongitude", jsonObject.getString("companyLongitude")));
									settings.add(new Setting("companyName", jsonObject.getString("companyName")));
									settings.add(new Setting("companyPhone", jsonObject.getString("companyPhone")));
									settings.add(new Setting("customerFilter", jsonObject.getString("customerFilter")));
									settings.add(new Setting("customerPhoto", jsonObject.getString("customerPhoto")));
									settings.add(new Setting("customerPhotoQnty", jsonObject.getString("customerPhotoQnty")));
									settings.add(new Setting("customer_photo_door", jsonObject.getString("customer_photo_door")));
									settings.add(new Setting("customer_photo_product", jsonObject.getString("customer_photo_product")));
									settings.add(new Setting("customer_photo_display", jsonObject.getString("customer_photo_display")));
									settings.add(new Setting("customer_photo_poster", jsonObject.getString("customer_photo_poster")));
									settings.add(new Setting("customer_photo_competitive", jsonObject.getString("customer_photo_competitive")));
									settings.add(new Setting("customer_photo_other", jsonObject.getString("customer_photo_other")));
									settings.add(new Setting("dbmail", jsonObject.getString("dbmail")));
									settings.add(new Setting("mailbox", jsonObject.getString("mailbox")));
									settings.add(new Setting("photoExpires", jsonObject.getString("photoExpires")));
									settings.add(new Setting("photoMaxSize", jsonObject.getString("photoMaxSize")));
									settings.add(new Setting("positionMethod", jsonObject.getString("positionMethod")));
									settings.add(new Setting("positionOnDemond", jsonObject.getString("positionOnDemond")));
									settings.add(new Setting("salesAmount", jsonObject.getString("salesAmount")));
									settings.add(new Setting("tempRightsTime", jsonObject.getString("tempRightsTime")));
									settings.add(new Setting("userFilter", jsonObject.getString("userFilter")));
									settings.add(new Setting("userQuantity", jsonObject.getString("userQuantity")));
									settings.add(new Setting("expiration", jsonObject.getString("expiration")));
									settings.add(new Setting("visitDistance", jsonObject.getString("visitDistance")));
									// visitPeroid is likewise mirrored into preferences in
									// addition to the table.
									PreferenceUtils.putString2(getApplicationContext(), "visitPeroid", jsonObject.getString("visitPeroid"));
									settings.add(new Setting("visitPeroid", jsonObject.getString("visitPeroid")));
									settings.add(new Setting("visitPhoto", jsonObject.getString("visitPhoto")));
									settings.add(new Setting("visitPhotoQnty", jsonObject.getString("visitPhotoQnty")));
									settings.add(new Setting("visit_photo_competitive", jsonObject.getString("visit_photo_competitive")));
									settings.add(new Setting("visit_photo_display", jsonObject.getString("visit_photo_display")));
									settings.add(new Setting("visit_photo_product", jsonObject.getString("visit_photo_product")));
									settings.add(new Setting("visit_photo_door", jsonObject.getString("visit_photo_door")));
									settings.add(new Setting("visit_photo_other", jsonObject.getString("visit_photo_other")));
									settings.add(new Setting("visit_photo_poster", jsonObject.getString("visit_photo_poster")));
									try {
										// Saves the whole list in one call. A DbException is only
										// logged, and the login continues to the main screen.
										DbHelper.db.save(settings);
									} catch (DbException e) {
										LogUtils.info("数据库保存错误: LoginActivity保存系统参数到本地数据库出错");
										e.printStackTrace();
									}
									PreferenceUtils.putBoolean2(getApplicationContext(), "settingDb", false);
								}

								// The main screen is started without finishing this activity, so
								// it remains in the back stack.
								Intent intent = new Intent(LoginActivity.this, MainActivity.class);
								startActivity(intent);
							}
						} else if (response_code == 300) {
							ToastUtils.showToast(getApplicationContext(), "帐户已停用");
							loginButton.setText("登录");
						} else if (response_code == 400) {
							ToastUtils.showToast(getApplicationContext(), "用户名或密码错误");
							loginButton.setText("登录");
						} else {
							ToastUtils.showToast(getApplicationContext(), "未知错误");
							loginButton.setText("登录");
						}

					} catch (JSONException e) {
                        LogUtils.info("JSON解析错误: LoginActivity解析登录数据出错");
						ToastUtils.showToast(getApplicationContext(), "服务器错误");
						loginButton.setText("登录");
						e.printStackTrace();
					}
				}
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // Offline fallback: when the request fails, the typed credentials are compared
                // with the cached ones, which exist only if remember was checked on an earlier
                // successful login. Example: cache "a"/"b" and typed "a"/"b" opens the main screen
                // without the server.
                String usernameCache = PreferenceUtils.getString2(getApplicationContext(), "username", "");
                String passwordCache = PreferenceUtils.getString2(getApplicationContext(), "password", "");
                if (username.equals(usernameCache) && password.equals(passwordCache)) {
                    Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                    startActivity(intent);
                } else if (LabelUtils.isBlank(usernameCache) && LabelUtils.isBlank(passwordCache)) {
                    ToastUtils.showToast(getApplicationContext(), "请检查网络是否连接");
                    loginButton.setText("登录");
                } else {
                    ToastUtils.showToast(getApplicationContext(), "用户名或密码错误");
                    loginButton.setText("登录");
                }
            }

            // Cancellation and completion need no handling. The label reset is done inside the
            // success and error branches.
            @Override
            public void onCancelled(CancelledException cex) {
            }

            @Override
            public void onFinished() {
            }
        });

    }

    /**
     * Returns true only when there is an active network that reports both connected and available.
     * A null from getActiveNetworkInfo, meaning no active network, returns false.
     */
    public boolean isNetworkAvailable() {
        Context context = getApplicationContext();
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetworkInfo != null && activeNetworkInfo.isConnected() && activeNetworkInfo.isAvailable()) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The crash reporter is started first so that failures in the rest of onCreate can be
        // reported to its endpoint.
        com.crash.report.CrashReporter.init(this, "http://www.vendor.example/androidcrash/report.php");
        // requestWindowFeature has to come before setContentView; Android rejects it once content
        // has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // xUtils view injection runs before the layout is set, while initViews does all of its
        // view lookups by hand afterwards.
        x.view().inject(this);
        setContentView(R.layout.activity_login);
        initViews();
        // This is only a warning. Login can still be attempted, and onError then falls back to the
        // cached credentials.
        if (!isNetworkAvailable()) {
            ToastUtils.showToast(getApplicationContext(), "无网络连接, 功能受限");
        }
        // Seeds the default domain so later reads, such as in login(), find a value even before
        // the settings dialog has been used.
        if (LabelUtils.isBlank(PreferenceUtils.getString2(getApplicationContext(), "domain", ""))) {
            PreferenceUtils.putString2(getApplicationContext(), "domain", "http://demo.vendor.example");
        }
        PackageManager manager = getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
            currentVersion = Double.parseDouble(info.versionName);
            copyrightView.setText("快销易 版本" + currentVersion);
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.info("获取本地本版号错误: LoginActivity获取本地版本号出错");
            e.printStackTrace();
        }
        // Runs the update check on every creation of this screen, after currentVersion has been
        // set above.
        checkUpdate();
    }

}
