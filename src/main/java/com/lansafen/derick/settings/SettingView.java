/*
 * Builds the settings page view: it inflates the tool_setting layout, hides each guarded entry
 * whose right name is missing from the stored "rights" setting, and gives every entry a click
 * handler that opens a dialog. Most entries hand off to a helper tool created on each click. Two
 * dialogs are built inline. The personal dialog loads preferences into its controls and writes
 * them back only on submit. The data dialog uses xUtils http to post import, reset and mail
 * requests and to download a backup, showing progress in views its callbacks share. The sensitive
 * and productQuantity fields carry slider values from slider moves to submit.
 */
package com.lansafen.derick.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lansafen.derick.R;
import com.lansafen.derick.app.BasePager;
import com.lansafen.derick.global.GlobalConfig;
import com.lansafen.derick.ui.activity.ChooseLocalFileActivity;
import com.lansafen.derick.util.DbHelper;
import com.lansafen.derick.util.PreferenceUtils;
import com.lansafen.derick.util.ToastUtils;

import java.io.File;
import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.common.task.PriorityExecutor;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * A pager that adds no state beyond two slider values; all views and listeners are created in
 * createView.
 */
public class SettingView extends BasePager {
    /**
     * Sensitivity chosen in the personal dialog. It is loaded from the string preference
     * "sensitive" each time the dialog opens, and moving the slider changes it to progress +
     * 18000.
     */
    private int sensitive;
    /**
     * Product display count chosen in the personal dialog. It is loaded from "productDisplayQnty"
     * each time the dialog opens and follows the slider after that.
     */
    private int productQuantity;

    /**
     * Hands the activity to BasePager. The activity field used throughout createView is inherited
     * from there.
     */
    public SettingView(Activity activity) {
        super(activity);
    }

    /**
     * Returns the inflated settings view with its listeners attached. No dialog is built until its
     * entry is clicked, so every click builds a fresh dialog with freshly read preferences.
     */
    @Override
    public View createView() {

        View view = View.inflate(activity, R.layout.tool_setting, null);

        // hide entries the current user has no rights for
        if (!DbHelper.getSettingValue("rights", "").contains("系统管理")) {
            view.findViewById(R.id.setting_parameters).setVisibility(View.GONE);
            view.findViewById(R.id.setting_parameters_line).setVisibility(View.GONE);
        }
        if (!DbHelper.getSettingValue("rights", "").contains("用户组管理")) {
            view.findViewById(R.id.setting_usergroup).setVisibility(View.GONE);
            view.findViewById(R.id.setting_usergroup_line).setVisibility(View.GONE);
        }
        if (!DbHelper.getSettingValue("rights", "").contains("用户管理")) {
            view.findViewById(R.id.setting_user).setVisibility(View.GONE);
            view.findViewById(R.id.setting_user_line).setVisibility(View.GONE);
        }
        if (!DbHelper.getSettingValue("rights", "").contains("订单类型管理")) {
            view.findViewById(R.id.setting_order_type).setVisibility(View.GONE);
            view.findViewById(R.id.setting_order_type_line).setVisibility(View.GONE);
        }
        if (!DbHelper.getSettingValue("rights", "").contains("结算方式管理")) {
            view.findViewById(R.id.setting_payment).setVisibility(View.GONE);
            view.findViewById(R.id.setting_payment_line).setVisibility(View.GONE);
        }
        if (!DbHelper.getSettingValue("rights", "").contains("数据库管理")) {
            view.findViewById(R.id.setting_database).setVisibility(View.GONE);
            view.findViewById(R.id.setting_database_line).setVisibility(View.GONE);
        }

        // Opens the parameters dialog through a static call; no instance is kept here.
        view.findViewById(R.id.setting_parameters).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SettingsDialog.showSettingsDialog();
            }
        });

        // A new DocumentTool is built on each click, so no state is carried between openings.
        view.findViewById(R.id.setting_document).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DocumentTool documentTool = new DocumentTool(activity);
                documentTool.showDocumentDialog();
            }
        });

        view.findViewById(R.id.setting_personal).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A full-screen light-themed dialog without a title bar. It is built anew on every
                // click, so its controls always start from the saved preferences.
                final Dialog dialog = new Dialog(activity, android.R.style.Theme_DeviceDefault_Light);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.setting_personal);

                Window window = dialog.getWindow();
                // Left gravity together with the custom animation makes the dialog slide in as a
                // side panel.
                window.setGravity(Gravity.LEFT);
                window.setWindowAnimations(R.style.dialog_animation);

                TextView tvTitle = (TextView) dialog.findViewById(R.id.tv_title);
                tvTitle.setText("个性化设置");
                // Tapping the title closes the dialog without saving, the same as the cancel
                // button.
                tvTitle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                final RadioButton personal_show_all_customer = (RadioButton) dialog.findViewById(R.id.personal_show_all_customer);
                final RadioButton personal_show_active_customer = (RadioButton) dialog.findViewById(R.id.personal_show_active_customer);

                final RadioButton font_15 = (RadioButton) dialog.findViewById(R.id.font_15);
                final RadioButton font_16 = (RadioButton) dialog.findViewById(R.id.font_16);
                final RadioButton font_17 = (RadioButton) dialog.findViewById(R.id.font_17);
                final RadioButton font_18 = (RadioButton) dialog.findViewById(R.id.font_18);

                // The font size defaults to 16 and is matched exactly against 15 to 18. Any other
                // stored value leaves all four buttons unchecked, and then submit writes no font
                // size.
                int fontSize = PreferenceUtils.getInt2(activity, "font_size", 16);
                if (fontSize == 15) font_15.setChecked(true);
                if (fontSize == 16) font_16.setChecked(true);
                if (fontSize == 17) font_17.setChecked(true);
                if (fontSize == 18) font_18.setChecked(true);

                // Sensitivity is stored as a string and parsed here, with a default of 19000.
                sensitive = Integer.parseInt(PreferenceUtils.getString2(activity, "sensitive", "19000"));
                final TextView my_sensitive = (TextView) dialog.findViewById(R.id.my_sensitive);
                my_sensitive.setText("" + sensitive);
                final SeekBar sb_sensitive = (SeekBar) dialog.findViewById(R.id.sb_sensitive);
                // The slider covers 0 to 2000 and maps onto sensitivity 18000 to 20000. For
                // example, a stored 18500 puts the thumb at 500. A stored value outside the range
                // is clamped by the SeekBar, but the field keeps the stored value until the user
                // moves the thumb.
                sb_sensitive.setMax(2000);
                sb_sensitive.setProgress(sensitive - 18000);
                // The listener is attached after setProgress, so the initial setProgress call does
                // not change the field or the label.
                sb_sensitive.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        sensitive = progress + 18000;
                        my_sensitive.setText("" + sensitive);
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                final EditText near_by_search_distance = (EditText) dialog.findViewById(R.id.near_by_search_distance);
                // The search distance is shown as editable text, with a default of 50000. It is
                // parsed again only on submit.
                near_by_search_distance.setText("" + PreferenceUtils.getInt2(activity, "nearBySearchDistance", 50000));
                final TextView visit_product_quantity = (TextView) dialog.findViewById(R.id.visit_product_quantity);
                visit_product_quantity.setText("" + PreferenceUtils.getInt2(activity, "productDisplayQnty", 5));

                // Seeds productQuantity from the preference so that submitting without moving the
                // slider writes the same value back.
                productQuantity = PreferenceUtils.getInt2(activity, "productDisplayQnty", 5);
                final SeekBar sb_product_quantity = (SeekBar) dialog.findViewById(R.id.sb_product_quantity);
                // The slider maximum becomes the number of loaded products when that array exists.
                // Otherwise the layout's maximum stays in place.
                if (GlobalConfig.products != null) sb_product_quantity.setMax(GlobalConfig.products.length);
                // As with the sensitivity slider, progress is set before the listener exists, so
                // clamping against a smaller maximum does not change productQuantity.
                sb_product_quantity.setProgress(PreferenceUtils.getInt2(activity, "productDisplayQnty", 5));
                sb_product_quantity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        productQuantity = progress;
                        visit_product_quantity.setText("" + progress);
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // A stored 1 selects all customers. Any other value, including the default 0,
                // selects active customers only.
                if (PreferenceUtils.getInt2(activity, "nearByShowAllCustomers", 0) == 1) {
                    personal_show_all_customer.setChecked(true);
                    personal_show_active_customer.setChecked(false);
                } else {
                    personal_show_all_customer.setChecked(false);
                    personal_show_active_customer.setChecked(true);
                }

                final RadioButton unit_big_small = (RadioButton) dialog.findViewById(R.id.unit_big_small);
                final RadioButton unit_small = (RadioButton) dialog.findViewById(R.id.unit_small);
                // multiUnits is stored as the text "true" or "false". Anything other than "true"
                // selects the small-unit option.
                if (PreferenceUtils.getString2(activity, "multiUnits", "false").equals("true")) {
                    unit_big_small.setChecked(true);
                } else {
                    unit_small.setChecked(true);
                }

                // Submit writes every preference from the dialog's controls, then dismisses.
                // Nothing is saved before this point.
                dialog.findViewById(R.id.btn_personal_submit).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Each radio branch writes only when its own button is checked. If neither
                        // button is checked, the stored value stays as it was.
                        if (personal_show_all_customer.isChecked()) {
                            PreferenceUtils.putInt2(activity, "nearByShowAllCustomers", 1);
                        }

                        if (personal_show_active_customer.isChecked()) {
                            PreferenceUtils.putInt2(activity, "nearByShowAllCustomers", 0);
                        }

                        // Each checked font size is saved and then the activity is asked to
                        // recreate, so its screens are rebuilt. The activity is recreated whenever
                        // any size is checked, even if the size did not change.
                        if (font_15.isChecked()) {
                            PreferenceUtils.putInt2(activity, "font_size", 15);
                            activity.recreate();
                        }
                        if (font_16.isChecked()) {
                            PreferenceUtils.putInt2(activity, "font_size", 16);
                            activity.recreate();
                        }
                        if (font_17.isChecked()) {
                            PreferenceUtils.putInt2(activity, "font_size", 17);
                            activity.recreate();
                        }
                        if (font_18.isChecked()) {
                            PreferenceUtils.putInt2(activity, "font_size", 18);
                            activity.recreate();
                        }

                        // Sensitivity is written back as a string, matching how it is parsed when
                        // the dialog opens.
                        PreferenceUtils.putString2(activity, "sensitive", "" + sensitive);
                        // The distance text is trimmed and parsed, so " 3000 " saves 3000. Empty
                        // or non-numeric text throws NumberFormatException, which is only logged,
                        // so the previously stored distance stays in place.
                        try {
                            PreferenceUtils.putInt2(activity, "nearBySearchDistance", Integer.parseInt(near_by_search_distance.getText().toString().trim()));
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                        // Saves the slider's last value, or the value loaded when the dialog
                        // opened if the slider never moved.
                        PreferenceUtils.putInt2(activity, "productDisplayQnty", productQuantity);

                        // The unit choice is saved as text, followed by the same activity
                        // recreation used for font changes.
                        if (unit_big_small.isChecked()) {
                            PreferenceUtils.putString2(activity, "multiUnits", "true");
                            activity.recreate();
                        }
                        if (unit_small.isChecked()) {
                            PreferenceUtils.putString2(activity, "multiUnits", "false");
                            activity.recreate();
                        }
                        dialog.dismiss();
                    }
                });

                // Cancel discards the edits. The two fields may still hold slider values, but the
                // next opening reloads them from preferences.
                dialog.findViewById(R.id.btn_personal_cancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                dialog.show();
            }
        });

        // A new GroupTool is built on each click to show the user group dialog.
        view.findViewById(R.id.setting_usergroup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GroupTool groupTool = new GroupTool(activity);
                groupTool.showGroupDialog();
            }
        });

        // A new UserManagePage is built on each click to show the user dialog.
        view.findViewById(R.id.setting_user).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UserManagePage page = new UserManagePage(activity);
                page.showUserDialog();
            }
        });

        // A new OrderTypeManager is built on each click to show its dialog.
        view.findViewById(R.id.setting_order_type).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                OrderTypeManager orderTypeManager = new OrderTypeManager(activity);
                orderTypeManager.showOrderTypeDialog();
            }
        });

        // A new PaymentMethodListPage is built on each click to show the payment method dialog.
        view.findViewById(R.id.setting_payment).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PaymentMethodListPage paymentMethodListPage = new PaymentMethodListPage(activity);
                paymentMethodListPage.showPaymentMethodDialog();
            }
        });

        view.findViewById(R.id.setting_database).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The data management dialog uses the same full-screen, left-sliding setup as the
                // personal dialog.
                final Dialog dialog = new Dialog(activity, android.R.style.Theme_DeviceDefault_Light);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.setting_database);

                Window window = dialog.getWindow();
                window.setGravity(Gravity.LEFT);
                window.setWindowAnimations(R.style.dialog_animation);

                TextView tvTitle = (TextView) dialog.findViewById(R.id.tv_title);
                tvTitle.setText("数据管理");
                tvTitle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                // These views are shared by the request callbacks. progressLayout, with its bar
                // and text, tracks upload and download percentages. loadingLayout is shown during
                // reset and mail, which report no progress.
                final ProgressBar progressBar = (ProgressBar) dialog.findViewById(R.id.db_progress_bar_line);
                final RelativeLayout progressLayout = (RelativeLayout) dialog.findViewById(R.id.db_progress_bar);
                final TextView progressText = (TextView) dialog.findViewById(R.id.db_progress_bar_text);
                final RelativeLayout loadingLayout = (RelativeLayout) dialog.findViewById(R.id.rl_loading);

                dialog.findViewById(R.id.db_import).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The fileForUpload preference is cleared before the file chooser starts.
                        // The upload reads that preference only when Yes is pressed, so a path
                        // from an earlier pick is not reused.
                        PreferenceUtils.putString2(activity, "fileForUpload", "");
                        activity.startActivity(new Intent(activity, ChooseLocalFileActivity.class));

                        // The confirmation is shown right after the chooser activity is started.
                        // The upload path is read only inside the positive branch.
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The endpoint is the stored domain plus the import path.
                                        // The request is multipart, with a client field and the
                                        // chosen file.
                                        RequestParams params = new RequestParams(PreferenceUtils.getString2(activity, "domain", "http://demo.vendor.example") + "/global/dbimport");
                                        params.addBodyParameter("client", "android");
                                        params.setMultipart(true);
                                        params.addBodyParameter("file", new File(PreferenceUtils.getString2(activity, "fileForUpload", "")));

                                        // A ProgressCallback is used so that onLoading can report
                                        // upload progress.
                                        x.http().post(params, new Callback.ProgressCallback<String>() {
                                            @Override
                                            public void onSuccess(String result) {
                                                // progressLayout is hidden in every terminal
                                                // callback, so the panel is gone however the request
                                                // ends. Hiding it twice does no harm.
                                                progressLayout.setVisibility(View.GONE);
                                                try {
                                                    JSONObject jsonObject = new JSONObject(result);
                                                    // Each server response code maps to its own toast,
                                                    // and unknown codes fall to the default message.
                                                    // Malformed JSON or a missing response_code throws
                                                    // JSONException, which is only logged, so no toast
                                                    // appears.
                                                    switch (jsonObject.getInt("response_code")) {
                                                        case 200:
                                                            ToastUtils.showToast(activity, "数据备份恢复成功");
                                                            break;
                                                        case 300:
                                                            ToastUtils.showToast(activity, "未上传任何文件");
                                                            break;
                                                        case 400:
                                                            ToastUtils.showToast(activity, "文件类型错误");
                                                            break;
                                                        default:
                                                            ToastUtils.showToast(activity, "服务器错误");
                                                    }
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            }

                                            @Override
                                            public void onError(Throwable ex, boolean isOnCallback) {
                                                progressLayout.setVisibility(View.GONE);
                                            }

                                            @Override
                                            public void onCancelled(Callback.CancelledException cex) {
                                                progressLayout.setVisibility(View.GONE);
                                            }

                                            @Override
                                            public void onFinished() {
                                                progressLayout.setVisibility(View.GONE);
                                            }

                                            @Override
                                            public void onWaiting() {
                                            }

                                            @Override
                                            public void onStarted() {
                                                // The upload and the download share one progress
                                                // panel, so onStarted switches its icon to the
                                                // upload image.
                                                progressLayout.setVisibility(View.VISIBLE);
                                                ImageView ivDownload = (ImageView) progressLayout.findViewById(R.id.db_download_upload);
                                                ivDownload.setImageResource(R.mipmap.icon_upload);
                                            }

                                            @Override
                                            public void onLoading(long total, long current, boolean isDownloading) {
                                                // Updates run only while total exceeds current, so
                                                // the final call where the two are equal is skipped.
                                                // The text is rounded while the bar is truncated.
                                                // For example, current 2 of total 3 gives 66.67,
                                                // which shows as "67%" while the bar is set to 66.
                                                if (total > current) {
                                                    DecimalFormat df = new DecimalFormat("0");
                                                    String percent = df.format(new Double((double) current / (double) total) * 100);
                                                    progressText.setText("已上传" + percent + "%");
                                                    progressBar.setProgress((int) ((float) current / (float) total * 100));
                                                }
                                            }
                                        });
                                        break;
                                    // The dialog parameter here shadows the data dialog, so No
                                    // dismisses only the confirmation alert.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        dialog.dismiss();
                                        break;
                                }
                            }
                        };

                        new AlertDialog.Builder(activity).setMessage("确定要用备份数据覆盖当前数据吗?").setPositiveButton("Yes", listener).setNegativeButton("No", listener).show();
                    }
                });

                dialog.findViewById(R.id.db_reset).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The reset request is posted only after the warning is confirmed with
                        // Yes.
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The loading overlay is shown before the post and hidden
                                        // in every terminal callback.
                                        loadingLayout.setVisibility(View.VISIBLE);
                                        RequestParams params = new RequestParams(PreferenceUtils.getString2(activity, "domain", "http://demo.vendor.example") + "/global/dbreset");
                                        params.addBodyParameter("client", "android");
                                        x.http().post(params, new Callback.CommonCallback<String>() {
                                            @Override
                                            public void onSuccess(String result) {
                                                try {
                                                    JSONObject jsonObject = new JSONObject(result);
                                                    // Only code 200 counts as success. Every other code
                                                    // shows the server error toast.
                                                    switch (jsonObject.getInt("response_code")) {
                                                        case 200:
                                                            ToastUtils.showToast(activity, "完成数据初始化");
                                                            break;
                                                        default:
                                                            ToastUtils.showToast(activity, "服务器错误");
                                                    }
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                                loadingLayout.setVisibility(View.GONE);
                                            }

                                            @Override
                                            public void onError(Throwable ex, boolean isOnCallback) {
                                                loadingLayout.setVisibility(View.GONE);
                                            }

                                            @Override
                                            public void onCancelled(Callback.CancelledException cex) {
                                                loadingLayout.setVisibility(View.GONE);
                                            }

                                            @Override
                                            public void onFinished() {
                                                loadingLayout.setVisibility(View.GONE);
                                            }
                                        });
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        dialog.dismiss();
                                        break;
                                }
                            }
                        };

                        // The warning states that clearing data without a backup cannot be undone.
                        // Its Yes and No buttons share the listener above.
                        new AlertDialog.Builder(activity).setMessage("警告！！！\n\n 1.没有数据备份就进行清空操作将导致数据无法恢复。请先下载数据备份再进行清空操作。\n\n 2. 数据清空将删除所有数据记录。管理员用户名和密码将被设置为admin和admin。\n\n 确定要进行数据清空操作？").setPositiveButton("Yes", listener).setNegativeButton("No", listener).show();
                    }
                });

                dialog.findViewById(R.id.db_mail).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The mail request has no confirmation step. The overlay is shown at once
                        // and the post is sent on click.
                        loadingLayout.setVisibility(View.VISIBLE);
                        RequestParams params = new RequestParams(PreferenceUtils.getString2(activity, "domain", "http://demo.vendor.example") + "/global/dbmail");
                        params.addBodyParameter("client", "android");

                        x.http().post(params, new Callback.CommonCallback<String>() {
                            @Override
                            public void onSuccess(String result) {
                                try {
                                    JSONObject jsonObject = new JSONObject(result);
                                    // The 200 toast includes the mailbox taken from the settings
                                    // store. Code 300 means no company mailbox is configured.
                                    switch (jsonObject.getInt("response_code")) {
                                        case 200:
                                            ToastUtils.showToast(activity, "数据备份已发送至" + DbHelper.getSettingValue("mailbox", "") + ", 请查收");
                                            break;
                                        case 300:
                                            ToastUtils.showToast(activity, "未设置企业邮箱, 无法邮递数据备份");
                                            break;
                                        default:
                                            ToastUtils.showToast(activity, "服务器错误");
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                loadingLayout.setVisibility(View.GONE);
                            }

                            @Override
                            public void onError(Throwable ex, boolean isOnCallback) {
                                loadingLayout.setVisibility(View.GONE);
                            }

                            @Override
                            public void onCancelled(Callback.CancelledException cex) {
                                loadingLayout.setVisibility(View.GONE);
                            }

                            @Override
                            public void onFinished() {
                                loadingLayout.setVisibility(View.GONE);
                            }
                        });
                    }
                });

                dialog.findViewById(R.id.db_download).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Downloads the backup with a GET to the stored domain plus the download
                        // path. Unlike the posts, it sends no client field.
                        RequestParams params = new RequestParams(PreferenceUtils.getString2(activity, "domain", "http://demo.vendor.example") + "/global/dbdownload");
                        // The file is saved under a derick folder in external storage.
                        // setAutoRename lets xUtils rename the saved file, and setCancelFast lets
                        // a cancellation stop the transfer quickly.
                        params.setSaveFilePath(Environment.getExternalStorageDirectory() + "/derick/");
                        params.setAutoRename(true);
                        // Runs on its own PriorityExecutor with two threads in first-in, first-out
                        // order instead of the default executor.
                        params.setExecutor(new PriorityExecutor(2, true));
                        params.setCancelFast(true);

                        x.http().get(params, new Callback.ProgressCallback<File>() {
                            @Override
                            public void onSuccess(File file) {
                                // Success tells the user where the file was saved and hides the
                                // progress panel.
                                ToastUtils.showToast(activity, "数据下载完成,存放在记忆卡的derick文件夹中");
                                progressLayout.setVisibility(View.GONE);
                            }

                            @Override
                            public void onError(Throwable ex, boolean isOnCallback) {
                                ToastUtils.showToast(activity, "错误:" + ex.getMessage());
                                progressLayout.setVisibility(View.GONE);
                            }

                            @Override
                            public void onCancelled(Callback.CancelledException cex) {
                                progressLayout.setVisibility(View.GONE);
                            }

                            @Override
                            public void onFinished() {
                                progressLayout.setVisibility(View.GONE);
                            }

                            @Override
                            public void onWaiting() {
                            }

                            @Override
                            public void onStarted() {
                                // The icon is switched to the download image before the shared
                                // panel is shown.
                                ImageView ivDownload = (ImageView) progressLayout.findViewById(R.id.db_download_upload);
                                ivDownload.setImageResource(R.mipmap.icon_download);
                                progressLayout.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onLoading(long total, long current, boolean isDownloading) {
                                // Uses the same percentage arithmetic as the upload, labelled as
                                // downloaded. The final update where current reaches total is
                                // skipped here as well.
                                if (total > current) {
                                    DecimalFormat df = new DecimalFormat("0");
                                    String percent = df.format(new Double((double) current / (double) total) * 100);
                                    progressText.setText("已下载" + percent + "%");
                                    progressBar.setProgress((int) ((float) current / (float) total * 100));
                                }
                            }
                        });
                    }
                });

                dialog.show();
            }
        });

        // Returns the view with the entries hidden according to the user's rights and all click
        // handlers attached.
        return view;
    }
}
