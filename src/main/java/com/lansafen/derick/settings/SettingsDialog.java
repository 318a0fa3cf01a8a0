/*
 * Builds and shows a full-screen settings panel that slides in from the left, filling each row
 * from locally stored settings through DbHelper.getSettingValue with a fallback default. Each row
 * opens its own editor (text form, slider, checkbox sheet or ChoiceDialog). The editor hands a
 * key-to-string map to saveParameters, which sends it as a GET query to the server and writes the
 * same pairs to the local database only when the reply carries response_code 200. The company-info
 * editor also shares static state with saveCompanyLogo and uploadCompanyLogo: companyLogoView is
 * the preview that saveCompanyLogo draws into, and logoSaved decides whether a company save also
 * uploads the logo file. RefreshTask is a short delayed callback that ends a pull-to-refresh
 * gesture.
 */
package com.lansafen.derick.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.design.widget.TextInputLayout;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lansafen.derick.R;
import com.lansafen.derick.app.BasePager;
import com.lansafen.derick.util.ChoiceDialog;
import com.lansafen.derick.util.DbHelper;
import com.lansafen.derick.util.LabelUtils;
import com.lansafen.derick.util.LogUtils;
import com.lansafen.derick.util.PhotoUploader;
import com.lansafen.derick.util.ToastUtils;
import com.lansafen.derick.util.ViewUtils;
import com.lansafen.derick.domain.GroupInfo;
import com.lansafen.derick.domain.Setting;
import com.lansafen.derick.ui.activity.LogoActivity;
import com.lansafen.derick.ui.activity.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.ex.DbException;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * 设置参数悬浮窗口
 *
 */
public class SettingsDialog extends BasePager {
    /**
     * Set to true by saveCompanyLogo once the JPEG has been written and closed, and read by the
     * company editor's save button to decide whether to upload the logo. Only ever set to true, so
     * after one successful write every later company save uploads again.
     */
    private static boolean logoSaved = false;

    protected static RelativeLayout loadingLayout;

    public static PullToRefreshListView refreshList;           /*下拉刷新*/

    protected static RelativeLayout noDataLayout;

    /**
     * Preview image in the company-info editor. It is reassigned each time that editor opens, so
     * saveCompanyLogo always draws into the preview of the most recently opened editor.
     */
    private static ImageView companyLogoView;

    /**
     * Scratch value shared by the three slider editors (temporary rights, visit distance, photo
     * size). Each editor reloads it from storage when it opens, and its listener rewrites it, so
     * only one slider editor's value lives here at a time.
     */
    private static int sliderValue;

    protected static ArrayList<GroupInfo> groupList = new ArrayList<GroupInfo>();

    public SettingsDialog(Activity activity) {
        super(activity);
    }

    /**
     * 保存logo图片
     */
    public static void saveCompanyLogo(Bitmap bitmap) {
        // companyLogoView must already hold a view, which means the company editor has been opened
        // at least once, or this call fails before anything is written. The preview is updated
        // before the file write, so it shows the new bitmap even if saving fails.
        companyLogoView.setImageBitmap(bitmap);
        // The same external-storage path under /derick is read by the company editor and checked
        // by uploadCompanyLogo, so all three must change together.
        File f = new File(Environment.getExternalStorageDirectory() + "/derick", "company_logo.jpg");
        // Any earlier logo is removed first, so a failed write below leaves no file rather than
        // the old one.
        if (f.exists()) {
            f.delete();
        }
        try {
            // If the /derick directory does not exist, this constructor throws an IOException
            // subclass. That lands in the catch below and leaves logoSaved unchanged.
            FileOutputStream out = new FileOutputStream(f);
            try {
                // JPEG quality runs from 0 to 100, and 90 keeps most detail at a smaller file
                // size.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out); // 把位图输出到指定的文件中
                out.flush();
            } finally {
                // The stream is closed in finally, so a flush failure still releases the file
                // handle before the exception reaches the outer catch.
                out.close();
            }
            String companyLogo = DbHelper.getSettingValue("domain", "http://demo.example") + "/data/" + DbHelper.getSettingValue("companyLetterName", "demo") + "/product/company_logo.jpg";
            // Reached only after compress, flush and close have all returned, so logoSaved means a
            // complete file is on disk.
            logoSaved = true;
        } catch (IOException e) {
            // A write failure is only logged. The preview already shows the new bitmap, but no
            // file backs it, and no upload is triggered by this attempt.
            LogUtils.info("本地文件读写错误: ToolParameters读写本地文件出错");
            e.printStackTrace();
        }
    }

    /**
     * 保存参数设置
     */
    public static void saveParameters(Map parameters) {
        // client=android is placed first, so every parameter in the loop can simply be appended
        // with a leading "&". For example, {visitDistance=350} gives
        // ".../global/parameters?client=android&visitDistance=350".
        String url = MainActivity.serverDomain + "/global/parameters?client=android";
        // The map is raw, so keys and values are read back as Strings through an unchecked view.
        // Each value must be non-null, because replace is called on it below. Every caller in this
        // class builds a HashMap<String, String>.
        Set<Map.Entry<String, String>> entrys = parameters.entrySet();
        // HashMap iteration order is unspecified, so the query parameters may come out in any
        // order. The server reads them by name, so the order does not matter.
        for (Map.Entry<String, String> entry : entrys) {
            String key = entry.getKey();
            String value = entry.getValue();
            // Keys go into the query string as they are; each value is encoded, and a %20 that
            // the company dialog puts in for a space is sent as an encoded space. An empty map
            // sends only client=android.
            url += "&" + key + "=" + Uri.encode(value.replace("%20", " "));
        }
        // The whole payload travels in the URL of a GET request. Long values such as a long
        // customer filter make the URL longer in step.
        RequestParams params = new RequestParams(url);
        x.http().get(params, new Callback.CommonCallback<String>() {
            // Cancellation, errors and completion are ignored. When a request fails, the user gets
            // no message and local storage keeps its previous values.
            @Override
            public void onCancelled(Callback.CancelledException arg0) {
            }

            @Override
            public void onError(Throwable arg0, boolean arg1) {
            }

            @Override
            public void onFinished() {
            }

            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // getInt throws JSONException when response_code is missing or not a number;
                    // that is handled by the outer catch and nothing is stored.
                    int responseCode = jsonObject.getInt("response_code");
                    // Only code 200 is acted on. Any other code leaves the local database
                    // untouched, although labels updated before the request already show the new
                    // value.
                    switch (responseCode) {
                        case 200:
                            ArrayList<Setting> settingList = new ArrayList<Setting>();
                            // Rebuilds the rows from the same map the request was built from, so
                            // the stored keys match the sent keys one for one; the spaces the company
                            // dialog sent as %20 are stored as spaces.
                            Set<Map.Entry<String, String>> entrys = parameters.entrySet();
                            for (Map.Entry<String, String> entry : entrys) {
                                // Each pair becomes one Setting row. For example, companyName
                                // "A%20B" is stored as "A B", the text getSettingValue later
                                // returns for the form.
                                settingList.add(new Setting(entry.getKey(), entry.getValue().replace("%20", " ")));
                            }
                            try {
                                // All rows go to the database in one saveOrUpdate call. A
                                // DbException is only logged, so the server may hold values the
                                // device does not.
                                db.saveOrUpdate(settingList);
                            } catch (DbException e) {
                                LogUtils.info("写数据库错误: ToolParameters相数据库保存参数出错");
                                e.printStackTrace();
                            }
                            break;
                    }
                } catch (JSONException e) {
                    // A reply body that is not valid JSON is logged and otherwise ignored, leaving
                    // local storage unchanged.
                    LogUtils.info("JSON解析错误: ToolParameters解析保存结果数据出错");
                    e.printStackTrace();
                }

            }

        });

    }

    /**
     * 上传Logo图片
     */
    private static void uploadCompanyLogo() {
        // Same path that saveCompanyLogo writes. The file is checked again here because it may
        // have been removed since logoSaved was set.
        File f = new File(Environment.getExternalStorageDirectory() + "/derick", "company_logo.jpg");

        if (f.exists()) {
            // Hands the upload to PhotoUploader with the category "product" and the file-name list
            // string exactly as written.
            PhotoUploader.uploadPhotos(activity, "product", "company_logo.jpg,");
        } else {
            // With no file on disk, the user only sees a toast and nothing is sent.
            ToastUtils.showToast(activity, "文件不存在,无法上传");
        }
    }

    /**
     * 弹出参数设置对话框
     */
    public static void showSettingsDialog() {
        /*
         * 弹出菜单浮层
         */
        final Dialog dialog = new Dialog(activity, android.R.style.Theme_DeviceDefault_Light);
        // The settings window is created once per call. Every listener below captures this final
        // dialog, so editors can update its summary labels after they save.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        //设置对话框布局
        dialog.setContentView(R.layout.setting_parameters);
        //获取对话框所在的窗体  
        Window dialogWindow = dialog.getWindow();
        //设置Dialog从窗体左侧弹出  
        dialogWindow.setGravity(Gravity.LEFT);
        // Gravity LEFT together with this animation style makes the full-screen panel appear to
        // slide in from the left edge.
        dialogWindow.setWindowAnimations(R.style.dialog_animation);//设置窗口弹出动画

        // 标题
        TextView titleTv = (TextView) dialog.findViewById(R.id.tv_title);
        // The title text also works as the close control: tapping it dismisses the panel, and
        // nothing else in this method closes it.
        titleTv.setText("系统参数");
        titleTv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        // 设置简称
        TextView parameterBriefName = (TextView) dialog.findViewById(R.id.para_company_name_display);
        // Summary rows show stored values, or the given default when nothing is stored. They are
        // filled once at open time and afterwards changed only by the editors below.
        parameterBriefName.setText(DbHelper.getSettingValue("briefName", "快销易"));

        // 临时权限
        TextView parameterTempRight = (TextView) dialog.findViewById(R.id.para_tempright_value);
        // The unit is appended after the number, so the default reads "24小时". The temporary-rights
        // editor writes the same format when it saves.
        parameterTempRight.setText(DbHelper.getSettingValue("tempRightsTime", "24"));
        parameterTempRight.append("小时");

        // 拜访周期
        TextView visitPeriodDisplay = (TextView) dialog.findViewById(R.id.para_visit_period_display);
        // The key is spelled "visitPeroid" here and in the visit-period save, and the two
        // spellings must stay identical for the label to find the saved value.
        visitPeriodDisplay.setText(DbHelper.getSettingValue("visitPeroid", "10"));
        visitPeriodDisplay.append("天");

        // 拜访距离
        TextView visitDistance = (TextView) dialog.findViewById(R.id.para_visit_distance_value);
        visitDistance.setText(DbHelper.getSettingValue("visitDistance", "100"));
        visitDistance.append("米");

        // 排除的客户
        RelativeLayout excludedCustomer = (RelativeLayout) dialog.findViewById(R.id.para_visit_exclude);
        // This row has no summary label. Its editor reads the current filter from storage each
        // time it opens.
        excludedCustomer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle("不需要拜访的客户");
                View settingView = View.inflate(activity, R.layout.setting_customer_filter, null);
                final EditText filterEdit = (EditText) settingView.findViewById(R.id.customer_filter);
                // An empty string is shown when no filter has been stored yet.
                filterEdit.setText(DbHelper.getSettingValue("customerFilter", ""));
                builder.setView(settingView);
                builder.setPositiveButton("保存", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Map<String, String> parameters = new HashMap<String, String>();
                        // The text is trimmed and sent even when empty, which stores an empty
                        // filter.
                        parameters.put("customerFilter", filterEdit.getText().toString().trim());
                        saveParameters(parameters);
                    }
                });
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                builder.show();
            }
        });

        // 照片尺寸
        TextView photoMaxSize = (TextView) dialog.findViewById(R.id.para_photo_size_value);
        // Default 640, shown as "640像素". This matches the base of the photo-size slider further
        // down.
        photoMaxSize.setText(DbHelper.getSettingValue("photoMaxSize", "640"));
        photoMaxSize.append("像素");

        // 默认时间区间
        String defaultPeriod = DbHelper.getSettingValue("beginningDate", "monthFirstDay");
        // Only these four stored values set a caption. Any other stored value leaves the text from
        // the layout in place.
        if (defaultPeriod.equals("weekFirstDay")) {
            ((TextView) dialog.findViewById(R.id.para_period_begin_value)).setText("本周第一天");
        } else if (defaultPeriod.equals("monthFirstDay")) {
            ((TextView) dialog.findViewById(R.id.para_period_begin_value)).setText("本月第一天");
        } else if (defaultPeriod.equals("seasonFirstDay")) {
            ((TextView) dialog.findViewById(R.id.para_period_begin_value)).setText("本季度第一天");
        } else if (defaultPeriod.equals("yearFirstDay")) {
            ((TextView) dialog.findViewById(R.id.para_period_begin_value)).setText("本年度第一天");
        }

        // 销量统计方式
        String salesFigureStatic = DbHelper.getSettingValue("salesAmount", "monthFirstDay");
        // Only "orderDate" and "warehouseDate" set a caption. The fallback "monthFirstDay" matches
        // neither, so with nothing stored the label keeps its layout text.
        if (salesFigureStatic.equals("orderDate")) {
            ((TextView) dialog.findViewById(R.id.para_sales_static_value)).setText("按订单日期统计");
        } else if (salesFigureStatic.equals("warehouseDate")) {
            ((TextView) dialog.findViewById(R.id.para_sales_static_value)).setText("按出入库日期统计");
        }

        // 数据库邮件备份
        String dbmail = DbHelper.getSettingValue("dbmail", "false");
        // The switch is set only for "1" or "0". With nothing stored the fallback "false" matches
        // neither, so the switch keeps its layout state.
        if (dbmail.equals("1")) {
            ((Switch) dialog.findViewById(R.id.para_database_backup_switcher)).setChecked(true);
        } else if (dbmail.equals("0")) {
            ((Switch) dialog.findViewById(R.id.para_database_backup_switcher)).setChecked(false);
        }

        // 设置企业信息
        dialog.findViewById(R.id.para_company).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The builder is final so the inner listeners can reach it. The form is rebuilt
                // from storage on every tap, so unsaved edits from an earlier opening are not
                // kept.
                final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setCustomTitle(ViewUtils.createBoldTextView(activity, "设置企业信息"));
                View settingView = View.inflate(activity, R.layout.setting_company_info, null);
                // Rebinding the shared static preview here is what lets saveCompanyLogo show a new
                // logo in the editor that is open.
                companyLogoView = (ImageView) settingView.findViewById(R.id.company_logo);
                String logoPath = Environment.getExternalStorageDirectory() + "/derick/company_logo.jpg";
                File f = new File(logoPath);
                // A saved logo file is decoded into the image. Without one, the bundled picture is
                // set as the background instead, so a later setImageBitmap draws on top of it.
                if (f.exists()) {
                    Bitmap bitmap = BitmapFactory.decodeFile(logoPath);
                    companyLogoView.setImageBitmap(bitmap);
                } else {
                    companyLogoView.setBackgroundResource(R.mipmap.company_logo);
                }
                companyLogoView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping the preview starts LogoActivity with operator "logo". This
                        // editor stays open behind it, so the preview can be redrawn by
                        // saveCompanyLogo.
                        Intent intent = new Intent(activity, LogoActivity.class);
                        intent.putExtra("operator", "logo");
                        activity.startActivity(intent);
                    }
                });
                ((TextInputLayout) settingView.findViewById(R.id.setting_company_name_hint)).setHint("企业名称");
                ((TextInputLayout) settingView.findViewById(R.id.setting_brief_name_hint)).setHint("企业简称");
                ((TextInputLayout) settingView.findViewById(R.id.setting_company_address_hint)).setHint("地址");
                ((TextInputLayout) settingView.findViewById(R.id.setting_company_phone_hint)).setHint("电话");
                ((TextInputLayout) settingView.findViewById(R.id.setting_company_mailbox_hint)).setHint("邮箱");
                ((TextInputLayout) settingView.findViewById(R.id.setting_company_slogan_hint)).setHint("宣传语,口号");

                // 企业信息输入框
                final EditText companyNameEdit = (EditText) settingView.findViewById(R.id.setting_company_name);
                // Both the full name and the brief name fall back to the same default text when
                // nothing is stored.
                companyNameEdit.setText(DbHelper.getSettingValue("companyName", "快销易"));
                final EditText briefNameEdit = (EditText) settingView.findViewById(R.id.setting_brief_name);
                briefNameEdit.setText(DbHelper.getSettingValue("briefName", "快销易"));
                final EditText addressEdit = (EditText) settingView.findViewById(R.id.setting_company_address);
                addressEdit.setText(DbHelper.getSettingValue("companyAddress", ""));
                final EditText phoneEdit = (EditText) settingView.findViewById(R.id.setting_company_phone);
                phoneEdit.setText(DbHelper.getSettingValue("companyPhone", ""));
                final EditText mailboxEdit = (EditText) settingView.findViewById(R.id.setting_company_mailbox);
                mailboxEdit.setText(DbHelper.getSettingValue("mailbox", ""));
                final EditText sloganEdit = (EditText) settingView.findViewById(R.id.setting_company_slogan);
                sloganEdit.setText(DbHelper.getSettingValue("companySlogan", ""));
                builder.setView(settingView);
                builder.setPositiveButton("保存", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog1, int which) {
                        // The summary label is set only after every check below has passed, so a
                        // rejected field leaves the old brief name shown.
                        String newCompanyName = companyNameEdit.getText().toString().trim().replace(" ", "%20");
                        String newBriefName = briefNameEdit.getText().toString().trim().replace(" ", "%20");
                        String newAddress = addressEdit.getText().toString().trim().replace(" ", "%20");
                        String newPhone = phoneEdit.getText().toString().trim().replace(" ", "%20");
                        String newMailbox = mailboxEdit.getText().toString().trim().replace(" ", "%20");
                        // Checks run in this order and stop at the first failure, so only one
                        // toast appears per tap. The builder's button closes the editor whether or
                        // not a check passes.
                        if (LabelUtils.isBlank(newCompanyName)) {
                            ToastUtils.showToast(activity, "企业名称不能为空");
                        } else if (LabelUtils.isBlank(newBriefName)) {
                            ToastUtils.showToast(activity, "企业简称不能为空");
                        } else if (briefNameEdit.getText().toString().trim().length() > 5) {
                            ToastUtils.showToast(activity, "企业简称不能超过5个字");
                        } else if (LabelUtils.isBlank(newAddress)) {
                            ToastUtils.showToast(activity, "企业地址不能为空");
                        } else if (LabelUtils.isBlank(newPhone)) {
                            ToastUtils.showToast(activity, "企业电话不能为空");
                        } else if (LabelUtils.isBlank(newMailbox)) {
                            ToastUtils.showToast(activity, "企业邮箱不能为空");
                        } else {
                            ((TextView) dialog.findViewById(R.id.para_company_name_display)).setText(briefNameEdit.getText().toString().trim());
                            // All six company fields are sent in one request, so they are saved or
                            // rejected together.
                            Map<String, String> parameters = new HashMap<String, String>();
                            parameters.put("companyName", newCompanyName);
                            parameters.put("briefName", newBriefName);
                            parameters.put("companyAddress", newAddress);
                            parameters.put("companyPhone", newPhone);
                            parameters.put("mailbox", newMailbox);
                            // The slogan is the one field with no blank check, so an empty slogan
                            // is sent and stored as an empty string.
                            parameters.put("companySlogan", sloganEdit.getText().toString().trim().replace(" ", "%20"));
                            saveParameters(parameters);
                            // The upload follows the settings request without waiting for its
                            // reply, so the two can finish in either order.
                            if (logoSaved) {
                                uploadCompanyLogo();
                            }
                        }
                    }
                });
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel only closes the editor. Nothing is sent and the summary labels
                        // are unchanged.
                        dialog.cancel();
                    }
                });
                builder.show();
            }
        });

        // 设置企业位置信息
        dialog.findViewById(R.id.para_company_location).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setCustomTitle(ViewUtils.createBoldTextView(activity, "设置企业位置信息"));
                TextView messageTextView = new TextView(activity);
                // Padding is given in raw pixels, so it looks larger or smaller depending on
                // screen density.
                messageTextView.setPadding(50, 50, 50, 50);
                messageTextView.setText("设置当前位置为企业位置?");
                builder.setView(messageTextView);
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // A zero latitude or longitude means no position is known, and the tap
                        // then does nothing, with no message to the user.
                        if (MainActivity.latitude != 0 && MainActivity.longitude != 0) {
                            Map<String, String> parameters = new HashMap<String, String>();
                            // Coordinates are stored as their Java string form, for example 31.23
                            // becomes "31.23".
                            parameters.put("companyLatitude", MainActivity.latitude + "");
                            parameters.put("companyLongitude", MainActivity.longitude + "");
                            saveParameters(parameters);
                        }
                    }
                });
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                builder.show();
            }
        });

        // 临时权限
        dialog.findViewById(R.id.para_tempright).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setCustomTitle(ViewUtils.createBoldTextView(activity, "设置临时权限"));
                View promptView = View.inflate(activity, R.layout.setting_common_prompt, null);
                ((TextView) promptView.findViewById(R.id.sb_title)).setText("临时权限时间范围内允许用户修改和删除自己新增的记录.");
                final TextView valueShowText = (TextView) promptView.findViewById(R.id.sb_value);
                // The stored value must be a plain decimal integer, otherwise parseInt throws
                // while the editor is being built.
                sliderValue = Integer.parseInt(DbHelper.getSettingValue("tempRightsTime", "24"));
                valueShowText.setText(sliderValue + "");
                SeekBar slideBar = (SeekBar) promptView.findViewById(R.id.seekbar);
                // With the offset of 24 below, a max of 744 gives a range of 24 to 768 hours.
                slideBar.setMax(744);
                // The bar holds the value minus 24, e.g. a stored 48 hours puts progress at 24.
                // The listener is attached after this call, so setting the start position does not
                // rewrite the label.
                slideBar.setProgress(sliderValue - 24);
                slideBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Converts back from progress to hours, e.g. progress 0 shows 24 and
                        // progress 744 shows 768.
                        sliderValue = progress + 24;
                        valueShowText.setText(sliderValue + "");
                    }
                });
                ((TextView) promptView.findViewById(R.id.sb_unit)).setText("小时");
                builder.setView(promptView);
                builder.setPositiveButton("保存", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog1, int which) {
                        ((TextView) dialog.findViewById(R.id.para_tempright_value)).setText(valueShowText.getText().toString().trim() + "小时");
                        // The saved value is read from the visible label, not from sliderValue, so
                        // the number shown is the number stored. The panel label is updated before
                        // the request is sent.
                        Map<String, String> parameters = new HashMap<String, String>();
                        parameters.put("tempRightsTime", valueShowText.getText().toString().trim());
                        saveParameters(parameters);
                    }
                });
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                builder.show();
            }
        });

        // 拜访周期
        dialog.findViewById(R.id.para_visit_period).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // names and values are parallel arrays, so index 2 pairs "半月" with "15".
                // ChoiceDialog gives onChoose the matching pair.
                final String[] names = {"每周", "10天", "半月", "每月"};
                final String[] values = {"7", "10", "15", "30"};
                ChoiceDialog choiceDialog = new ChoiceDialog(activity, "选择拜访周期");
                choiceDialog.showChoices(values, names, new ChoiceDialog.OnChoiceListener() {

                    @Override
                    public void onCancel() {

                    }

                    @Override
                    public void onChoose(String value, String name) {
                        ((TextView) dialog.findViewById(R.id.para_visit_period_display)).setText(value);
                        ((TextView) dialog.findViewById(R.id.para_visit_period_display)).append("天");
                        // The panel label shows the raw day count plus "天", e.g. "15天", not the
                        // chosen name.
                        Map<String, String> parameters = new HashMap<String, String>();
                        parameters.put("visitPeroid", value);
                        saveParameters(parameters);
                    }
                });
            }
        });

        // 拜访距离
        dialog.findViewById(R.id.para_visit_distance).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setCustomTitle(ViewUtils.createBoldTextView(activity, "设置最远拜访距离"));
                View promptView = View.inflate(activity, R.layout.setting_common_prompt, null);
                ((TextView) promptView.findViewById(R.id.sb_title)).setText("拜访客户时允许离客户最远的距离.");
                final TextView valueShowText = (TextView) promptView.findViewById(R.id.sb_value);
                // Same parseInt rule as the temporary-rights editor: a non-integer stored distance
                // makes opening this editor throw.
                sliderValue = Integer.parseInt(DbHelper.getSettingValue("visitDistance", "100"));
                valueShowText.setText(sliderValue + "");
                SeekBar slideBar = (SeekBar) promptView.findViewById(R.id.seekbar);
                // With the offset of 100 below, the distance ranges from 100 to 5100 metres.
                slideBar.setMax(5000);
                // A stored 350 metres gives progress 250. As before, the listener is attached
                // after this call, so the initial position leaves the label alone.
                slideBar.setProgress(sliderValue - 100);
                slideBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Progress 0 maps to the 100-metre minimum, so a distance below 100 cannot
                        // be chosen here.
                        sliderValue = progress + 100;
                        valueShowText.setText(sliderValue + "");
                    }
                });
                ((TextView) promptView.findViewById(R.id.sb_unit)).setText("米");
                builder.setView(promptView);
                builder.setPositiveButton("保存", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog1, int which) {
                        ((TextView) dialog.findViewById(R.id.para_visit_distance_value)).setText(valueShowText.getText().toString().trim() + "米");
                        Map<String, String> parameters = new HashMap<String, String>();
                        // The label text is saved, matching what the panel row was just set to
                        // show.
                        parameters.put("visitDistance", valueShowText.getText().toString().trim());
                        saveParameters(parameters);
                    }
                });
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                builder.show();
            }
        });

        // 拍照设置
        dialog.findViewById(R.id.para_photo).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setCustomTitle(ViewUtils.createBoldTextView(activity, "拍照设置"));
                View settingView = View.inflate(activity, R.layout.setting_photo, null);
                // Fifteen boxes in three groups (customer, visit, attendance). Each box's stored
                // key is the same as its view id name.
                final CheckBox customer_photo_door = (CheckBox) settingView.findViewById(R.id.customer_photo_door);
                final CheckBox customer_photo_display = (CheckBox) settingView.findViewById(R.id.customer_photo_display);
                final CheckBox customer_photo_product = (CheckBox) settingView.findViewById(R.id.customer_photo_product);
                final CheckBox customer_photo_poster = (CheckBox) settingView.findViewById(R.id.customer_photo_poster);
                final CheckBox customer_photo_competitive = (CheckBox) settingView.findViewById(R.id.customer_photo_competitive);
                final CheckBox customer_photo_other = (CheckBox) settingView.findViewById(R.id.customer_photo_other);

                final CheckBox visit_photo_door = (CheckBox) settingView.findViewById(R.id.visit_photo_door);
                final CheckBox visit_photo_display = (CheckBox) settingView.findViewById(R.id.visit_photo_display);
                final CheckBox visit_photo_product = (CheckBox) settingView.findViewById(R.id.visit_photo_product);
                final CheckBox visit_photo_poster = (CheckBox) settingView.findViewById(R.id.visit_photo_poster);
                final CheckBox visit_photo_competitive = (CheckBox) settingView.findViewById(R.id.visit_photo_competitive);
                final CheckBox visit_photo_other = (CheckBox) settingView.findViewById(R.id.visit_photo_other);

                final CheckBox attendance_photo_door = (CheckBox) settingView.findViewById(R.id.attendance_photo_door);
                final CheckBox attendance_photo_self = (CheckBox) settingView.findViewById(R.id.attendance_photo_self);
                // Boxes are only ever switched on below, for a stored "1". A box whose key is
                // missing or holds another value keeps its layout state.
                final CheckBox attendance_photo_other = (CheckBox) settingView.findViewById(R.id.attendance_photo_other);

                /*
                 * 初始化配置
                 */
                if (DbHelper.getSettingValue("customer_photo_door", "0").equals("1")) {
                    customer_photo_door.setChecked(true);
                }
                if (DbHelper.getSettingValue("customer_photo_display", "0").equals("1")) {
                    customer_photo_display.setChecked(true);
                }
                if (DbHelper.getSettingValue("customer_photo_product", "0").equals("1")) {
                    customer_photo_product.setChecked(true);
                }
                if (DbHelper.getSettingValue("customer_photo_poster", "0").equals("1")) {
                    customer_photo_poster.setChecked(true);
                }
                if (DbHelper.getSettingValue("customer_photo_competitive", "0").equals("1")) {
                    customer_photo_competitive.setChecked(true);
                }
                if (DbHelper.getSettingValue("customer_photo_other", "0").equals("1")) {
                    customer_photo_other.setChecked(true);
                }

                if (DbHelper.getSettingValue("visit_photo_door", "0").equals("1")) {
                    visit_photo_door.setChecked(true);
                }
                if (DbHelper.getSettingValue("visit_photo_display", "0").equals("1")) {
                    visit_photo_display.setChecked(true);
                }
                if (DbHelper.getSettingValue("visit_photo_product", "0").equals("1")) {
                    visit_photo_product.setChecked(true);
                }
                if (DbHelper.getSettingValue("visit_photo_poster", "0").equals("1")) {
                    visit_photo_poster.setChecked(true);
                }
                if (DbHelper.getSettingValue("visit_photo_competitive", "0").equals("1")) {
                    visit_photo_competitive.setChecked(true);
                }
                if (DbHelper.getSettingValue("visit_photo_other", "0").equals("1")) {
                    visit_photo_other.setChecked(true);
                }

                if (DbHelper.getSettingValue("attendance_photo_door", "0").equals("1")) {
                    attendance_photo_door.setChecked(true);
                }
                if (DbHelper.getSettingValue("attendance_photo_self", "0").equals("1")) {
                    attendance_photo_self.setChecked(true);
                }
                if (DbHelper.getSettingValue("attendance_photo_other", "0").equals("1")) {
                    attendance_photo_other.setChecked(true);
                }
                builder.setView(settingView);
                builder.setPositiveButton("保存", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Every one of the fifteen keys is sent on each save, unchecked boxes as
                        // "0", so the stored set is always complete after a successful reply.
                        Map<String, String> parameters = new HashMap<String, String>();
                        if (customer_photo_door.isChecked()) {
                            parameters.put("customer_photo_door", "1");
                        } else {
                            parameters.put("customer_photo_door", "0");
                        }
                        if (customer_photo_display.isChecked()) {
                            parameters.put("customer_photo_display", "1");
                        } else {
                            parameters.put("customer_photo_display", "0");
                        }
                        if (customer_photo_product.isChecked()) {
                            parameters.put("customer_photo_product", "1");
                        } else {
                            parameters.put("customer_photo_product", "0");
                        }
                        if (customer_photo_poster.isChecked()) {
                            parameters.put("customer_photo_poster", "1");
                        } else {
                            parameters.put("customer_photo_poster", "0");
                        }
                        if (customer_photo_competitive.isChecked()) {
                            parameters.put("customer_photo_competitive", "1");
                        } else {
                            parameters.put("customer_photo_competitive", "0");
                        }
                        if (customer_photo_other.isChecked()) {
                            parameters.put("customer_photo_other", "1");
                        } else {
                            parameters.put("customer_photo_other", "0");
                        }

                        if (visit_photo_door.isChecked()) {
                            parameters.put("visit_photo_door", "1");
                        } else {
                            parameters.put("visit_photo_door", "0");
                        }
                        if (visit_photo_display.isChecked()) {
                            parameters.put("visit_photo_display", "1");
                        } else {
                            parameters.put("visit_photo_display", "0");
                        }
                        if (visit_photo_product.isChecked()) {
                            parameters.put("visit_photo_product", "1");
                        } else {
                            parameters.put("visit_photo_product", "0");
                        }
                        if (visit_photo_poster.isChecked()) {
                            parameters.put("visit_photo_poster", "1");
                        } else {
                            parameters.put("visit_photo_poster", "0");
                        }
                        if (visit_photo_competitive.isChecked()) {
                            parameters.put("visit_photo_competitive", "1");
                        } else {
                            parameters.put("visit_photo_competitive", "0");
                        }
                        if (visit_photo_other.isChecked()) {
                            parameters.put("visit_photo_other", "1");
                        } else {
                            parameters.put("visit_photo_other", "0");
                        }

                        if (attendance_photo_door.isChecked()) {
                            parameters.put("attendance_photo_door", "1");
                        } else {
                            parameters.put("attendance_photo_door", "0");
                        }
                        if (attendance_photo_self.isChecked()) {
                            parameters.put("attendance_photo_self", "1");
                        } else {
                            parameters.put("attendance_photo_self", "0");
                        }
                        if (attendance_photo_other.isChecked()) {
                            parameters.put("attendance_photo_other", "1");
                        } else {
                            parameters.put("attendance_photo_other", "0");
                        }
                        // A single request carries all fifteen flags, so they are stored together
                        // or not at all.
                        saveParameters(parameters);
                    }
                });
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                builder.show();
            }
        });

        // 照片尺寸
        dialog.findViewById(R.id.para_photo_size).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setCustomTitle(ViewUtils.createBoldTextView(activity, "设置照片最大边尺寸"));
                View promptView = View.inflate(activity, R.layout.setting_common_prompt, null);
                ((TextView) promptView.findViewById(R.id.sb_title)).setText("新增客户,新增拜访和新增考勤时对照片缩小后再上传,以减少数据流量的消耗.");
                final TextView valueShowText = (TextView) promptView.findViewById(R.id.sb_value);
                // The same parseInt rule applies: the stored size must be an integer.
                sliderValue = Integer.parseInt(DbHelper.getSettingValue("photoMaxSize", "640"));
                // The trailing space here is removed by the trim on save. Once the bar moves, the
                // listener writes the value without it.
                valueShowText.setText(sliderValue + " ");
                SeekBar slideBar = (SeekBar) promptView.findViewById(R.id.seekbar);
                // With the offset of 640 below, the longest photo edge ranges from 640 to 4640
                // pixels.
                slideBar.setMax(4000);
                // A stored 1280 pixels puts progress at 640. Values below 640 cannot be chosen
                // with this bar.
                slideBar.setProgress(sliderValue - 640);
                slideBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Progress 360 gives 1000, which is shown and, on save, stored as "1000".
                        sliderValue = progress + 640;
                        valueShowText.setText(sliderValue + "");
                    }
                });
                ((TextView) promptView.findViewById(R.id.sb_unit)).setText("像素");
                builder.setView(promptView);
                builder.setPositiveButton("保存", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog1, int which) {
                        ((TextView) dialog.findViewById(R.id.para_photo_size_value)).setText(valueShowText.getText().toString().trim() + "像素");
                        Map<String, String> parameters = new HashMap<String, String>();
                        // Trimming here is what removes the trailing space from the initial label
                        // text.
                        parameters.put("photoMaxSize", valueShowText.getText().toString().trim());
                        saveParameters(parameters);
                    }
                });
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                builder.show();
            }
        });

        // 考勤时间
        dialog.findViewById(R.id.para_attendance_time).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setCustomTitle(ViewUtils.createBoldTextView(activity, "考勤设置"));
                View settingView = View.inflate(activity, R.layout.setting_attendance, null);
                // The six boxes map in order to attendanceTime1 through attendanceTime6: 1a→1,
                // 1b→2, 2a→3, 2b→4, 3a→5, 3b→6. The save handler must keep the same order.
                EditText time1aEdit = (EditText) settingView.findViewById(R.id.attendance_time1a);
                EditText time1bEdit = (EditText) settingView.findViewById(R.id.attendance_time1b);
                EditText time2aEdit = (EditText) settingView.findViewById(R.id.attendance_time2a);
                EditText time2bEdit = (EditText) settingView.findViewById(R.id.attendance_time2b);
                EditText time3aEdit = (EditText) settingView.findViewById(R.id.attendance_time3a);
                EditText time3bEdit = (EditText) settingView.findViewById(R.id.attendance_time3b);
                time1aEdit.setText(DbHelper.getSettingValue("attendanceTime1", ""));
                time1bEdit.setText(DbHelper.getSettingValue("attendanceTime2", ""));
                time2aEdit.setText(DbHelper.getSettingValue("attendanceTime3", ""));
                time2bEdit.setText(DbHelper.getSettingValue("attendanceTime4", ""));
                time3aEdit.setText(DbHelper.getSettingValue("attendanceTime5", ""));
                time3bEdit.setText(DbHelper.getSettingValue("attendanceTime6", ""));
                final EditText attendanceDistance = (EditText) settingView.findViewById(R.id.attendance_distance);
                // The distance field defaults to 100 and is later sent as typed, with no numeric
                // check.
                attendanceDistance.setText(DbHelper.getSettingValue("attendanceDistance", "100"));
                final CheckBox checkInRequest = (CheckBox) settingView.findViewById(R.id.checkInRequest);
                final CheckBox checkInPosition = (CheckBox) settingView.findViewById(R.id.checkInPosition);
                final CheckBox checkOutPosition = (CheckBox) settingView.findViewById(R.id.checkOutPosition);
                // checkInRequest is stored as "1"/"0". The two position keys use the words
                // "companyOrCustomer" and "company" instead.
                String checkInRequestStr = DbHelper.getSettingValue("checkInRequest", "0");
                String checkInPositionStr = DbHelper.getSettingValue("checkInPosition", "0");
                String checkOutPositionStr = DbHelper.getSettingValue("checkOutPosition", "0");
                if (checkInRequestStr.equals("1")) {
                    checkInRequest.setChecked(true);
                }
                // Only "companyOrCustomer" ticks the box. The fallback "0" or a stored "company"
                // leaves it in its layout state.
                if (checkInPositionStr.equals("companyOrCustomer")) {
                    checkInPosition.setChecked(true);
                }
                if (checkOutPositionStr.equals("companyOrCustomer")) {
                    checkOutPosition.setChecked(true);
                }
                // Final copies let the anonymous save listener read the six time boxes, which the
                // inner class cannot reach through the non-final locals.
                final EditText time1a = time1aEdit;
                final EditText time1b = time1bEdit;
                final EditText time2a = time2aEdit;
                final EditText time2b = time2bEdit;
                final EditText time3a = time3aEdit;
                final EditText time3b = time3bEdit;
                builder.setView(settingView);
                builder.setPositiveButton("保存", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Map<String, String> parameters = new HashMap<String, String>();
                        // Times are sent as trimmed free text; empty boxes send empty strings,
                        // which are stored as such.
                        parameters.put("attendanceTime1", time1a.getText().toString().trim());
                        parameters.put("attendanceTime2", time1b.getText().toString().trim());
                        parameters.put("attendanceTime3", time2a.getText().toString().trim());
                        parameters.put("attendanceTime4", time2b.getText().toString().trim());
                        parameters.put("attendanceTime5", time3a.getText().toString().trim());
                        parameters.put("attendanceTime6", time3b.getText().toString().trim());
                        parameters.put("attendanceDistance", attendanceDistance.getText().toString().trim());
                        if (checkInRequest.isChecked()) {
                            parameters.put("checkInRequest", "1");
                        } else {
                            parameters.put("checkInRequest", "0");
                        }
                        // An unticked box is saved as "company", so after one save this key never
                        // falls back to the "0" default again.
                        if (checkInPosition.isChecked()) {
                            parameters.put("checkInPosition", "companyOrCustomer");
                        } else {
                            parameters.put("checkInPosition", "company");
                        }
                        if (checkOutPosition.isChecked()) {
                            parameters.put("checkOutPosition", "companyOrCustomer");
                        } else {
                            parameters.put("checkOutPosition", "company");
                        }
                        // All ten attendance settings go in one request.
                        saveParameters(parameters);
                    }
                });
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                builder.show();
            }
        });

        // 默认起始时间
        dialog.findViewById(R.id.para_period_begin).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Parallel arrays again: the stored value is the English token and the label shows
                // the matching name.
                final String[] values = {"weekFirstDay", "monthFirstDay", "seasonFirstDay", "yearFirstDay"};
                final String[] names = {"本周第一天", "本月第一天", "本季度第一天", "本年度第一天"};
                ChoiceDialog choiceDialog = new ChoiceDialog(activity, "默认起始日期");
                choiceDialog.showChoices(values, names, new ChoiceDialog.OnChoiceListener() {

                    @Override
                    public void onCancel() {

                    }

                    @Override
                    public void onChoose(String value, String name) {
                        ((TextView) dialog.findViewById(R.id.para_period_begin_value)).setText(name);
                        // Unlike the visit-period row, this label shows the chosen name rather
                        // than the stored token, matching the mapping used when the panel opens.
                        Map<String, String> parameters = new HashMap<String, String>();
                        parameters.put("beginningDate", value);
                        saveParameters(parameters);
                    }
                });
            }
        });

        // 销量统计方式
        dialog.findViewById(R.id.para_sales_static).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only these two tokens can be chosen, and they are the two the opening code knows
                // how to caption.
                final String[] values = {"orderDate", "warehouseDate"};
                final String[] names = {"按订单日期统计", "按出入库日期统计"};
                ChoiceDialog choiceDialog = new ChoiceDialog(activity, "销量统计方式");
                choiceDialog.showChoices(values, names, new ChoiceDialog.OnChoiceListener() {

                    @Override
                    public void onCancel() {

                    }

                    @Override
                    public void onChoose(String value, String name) {
                        ((TextView) dialog.findViewById(R.id.para_sales_static_value)).setText(name);
                        Map<String, String> parameters = new HashMap<String, String>();
                        // The key "salesAmount" must match the one read when the panel opens.
                        parameters.put("salesAmount", value);
                        saveParameters(parameters);
                    }
                });
            }
        });

        // 数据库备份至邮箱
        final Switch databaseBackupSwitcher = (Switch) dialog.findViewById(R.id.para_database_backup_switcher);

        // The whole row acts as the toggle. The switch is flipped in code here and the new state
        // is sent at once, with no confirmation step.
        dialog.findViewById(R.id.rl_database_backup).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Map<String, String> parameters = new HashMap<String, String>();
                // The new state is the opposite of what the switch shows now, e.g. a checked
                // switch becomes unchecked and sends dbmail "0".
                if (databaseBackupSwitcher.isChecked()) {
                    databaseBackupSwitcher.setChecked(false);
                    parameters.put("dbmail", "0");
                } else {
                    databaseBackupSwitcher.setChecked(true);
                    parameters.put("dbmail", "1");
                }
                // The switch already shows the new state. If the server does not answer 200, local
                // storage keeps the old value and the next opening of the panel shows that.
                saveParameters(parameters);
            }
        });

        // Every listener is attached before the panel is shown, so every row is live as soon as it
        // appears.
        dialog.show();
    }

    /**
     * 用于刷新的异步操作
     */
    protected class RefreshTask extends AsyncTask<Void, Void, Void> {

        /**
         * The pull-to-refresh view to be told that refreshing has ended. It is held until
         * onPostExecute runs.
         */
        PullToRefreshBase<?> refreshView;

        /**
         * The task is an inner class, so it can call this pager's onRefreshFinished when it ends.
         */
        public RefreshTask(PullToRefreshBase<?> refreshView) {
            this.refreshView = refreshView;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // A fixed 300 ms wait on a background thread gives the refresh indicator time to show.
            // An interruption just ends the wait early.
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
            }

            // No result is produced; the task exists only for its delay and its completion
            // callback.
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The hook runs first, so subclass work is done before the pull-to-refresh view hides
            // its indicator.
            onRefreshFinished();
            refreshView.onRefreshComplete();
            // The superclass call comes last and adds nothing before the two steps above.
            super.onPostExecute(result);
        }
    }

    /**
     * Empty hook that RefreshTask calls on the UI thread once the delay ends. Subclasses override
     * it to reload data.
     */
    protected void onRefreshFinished() {
    }

}
