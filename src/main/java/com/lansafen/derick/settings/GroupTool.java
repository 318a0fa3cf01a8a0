/*
 * Lists the server's user groups in a dialog and lets the user add, edit or delete one through
 * small forms that send GET requests to the server's /group addresses. The list is first shown
 * from a string cache in helper, keyed by an MD5 of the list address plus the user id. A separate
 * request fetches a digest of the server's list and compares it with the one saved in preferences
 * under group_md5; only when they differ is the full list fetched, cached and the new digest
 * saved. Parsed groups live in groupList, which GroupAdapter reads directly, so add and delete
 * change that list in place and then notify the adapter. groupUrl and pendingGroupMd5 carry state
 * between the asynchronous callbacks.
 */
package com.lansafen.derick.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lansafen.derick.R;
import com.lansafen.derick.app.BasePager;
import com.lansafen.derick.domain.GroupInfo;
import com.lansafen.derick.ui.activity.MainActivity;
import com.lansafen.derick.util.LabelUtils;
import com.lansafen.derick.util.LogUtils;
import com.lansafen.derick.util.Md5Utils;
import com.lansafen.derick.util.PreferenceUtils;
import com.lansafen.derick.util.ToastUtils;
import com.lansafen.derick.util.ViewUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * showGroupDialog is the entry point; the add form opens from its plus icon, and the delete and
 * edit forms from the buttons on each row.
 */
public class GroupTool extends SettingsDialog {

    /**
     * Built in refreshList the first time a non-empty list is shown. Delete and edit are opened
     * from rows of this adapter, so it is set whenever they run; the add callback calls
     * refreshList instead when the list had been empty.
     */
    private GroupAdapter adapter;
    /**
     * Shared by the digest check and the list fetch: onRefreshFinished points it at the digest
     * address, while fetchGroups and showGroupDialog point it at the plain /group address. The
     * cache key in fetchGroups and loadGroups is built from it, so it matches the key read in
     * showGroupDialog only while it holds the /group address.
     */
    private String groupUrl;
    /**
     * Name of the group being added, kept in a field so the add request's callback can build the
     * new row from it once the server replies.
     */
    private String newGroupName;
    /**
     * Comma-terminated right names in id order, for example "部门管理,用户组管理," when the boxes for ids 3
     * and 16 are ticked; shown as-is in the new row's rights line.
     */
    private String newGroupRights;
    /**
     * Server digest that differs from the saved one. It is written to preferences only after
     * fetchGroups has cached the new list, so a failed fetch leaves the old digest in place and
     * the next check tries again. Null when no new digest is waiting.
     */
    private String pendingGroupMd5;
    /**
     * Set when a name passes validation; the edit form checks it right after sending its request,
     * the add form inside the request's success callback.
     */
    private Boolean shouldDismiss = false;

    /**
     * Only passes the activity up to SettingsDialog; nothing is loaded until showGroupDialog runs.
     */
    public GroupTool(Activity activity) {
        super(activity);
    }

    /**
     * Re-binds the on-screen row for item without rebuilding the list: it scans only the visible
     * positions, matches by reference, and calls the adapter's getView with the existing child so
     * the holder's text views are refilled in place. For example, with positions 5 to 9 visible
     * and item at 7, the child at index 2 is rebound. If item is not on screen nothing happens.
     */
    private void refreshItemView(PullToRefreshListView view, GroupInfo item) {
        int firstPosition = view.getRefreshableView().getFirstVisiblePosition();
        int lastPosition = view.getRefreshableView().getLastVisiblePosition();

        for (int i = firstPosition; i <= lastPosition; i++) {
            Object o = view.getRefreshableView().getItemAtPosition(i);
            // Identity compare; the edit form receives the very object taken from the list by
            // getGroup, so it matches.
            if (item == o) {
                // Child indexes count from the first visible row, hence the offset.
                View v = view.getRefreshableView().getChildAt(i - firstPosition);
                view.getRefreshableView().getAdapter().getView(i, v, view);
                break;
            }
        }
    }

    /**
     * Asks for confirmation, then sends /group/del with the group id. Only code 200 changes local
     * state: the item is removed from the shared list and the app's initial data is reloaded. Code
     * 300 means the group still has users and 400 a failure, both only reported by toast; other
     * codes and an unparsable reply change nothing.
     */
    private void showDeleteDialog(final GroupInfo item) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // 标题
        builder.setCustomTitle(ViewUtils.createBoldTextView(activity, "删除用户组"));
        // 内容
        TextView tv = new TextView(activity);
        tv.setPadding(50, 50, 50, 50);
        tv.setText("确定要删除用户组\"" + item.name + "\"吗?");
        builder.setView(tv);
        // 确定按钮
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The id is the only group parameter; client=android goes with every request in
                // this class except the digest check, which sends client=md5.
                String url = MainActivity.serverDomain + "/group/del?id=" + item.id
                        + "&client=android";
                RequestParams params = new RequestParams(url);
                x.http().get(params, new Callback.CommonCallback<String>() {
                    @Override
                    public void onSuccess(String result) {
                        try {
                            JSONObject o = new JSONObject(result);
                            // getInt throws JSONException when the key is missing or not a number,
                            // which the catch below turns into a log line.
                            int rc = o.getInt("response_code");
                            switch (rc) {
                                case 200:
                                    ToastUtils.showToast(BasePager.activity, "删除用户组成功");
                                    // Removes the object captured when this row was bound; the
                                    // adapter holds this same list, so notifying it is enough to
                                    // drop the row.
                                    groupList.remove(item);
                                    adapter.notifyDataSetChanged();
                                    // Called after every successful add, edit or delete in this
                                    // class.
                                    MainActivity.loadInitData();
                                    break;
                                case 300:
                                    ToastUtils.showToast(BasePager.activity, "该用户组內有用户, 请先删除用户");
                                    break;
                                case 400:
                                    ToastUtils.showToast(BasePager.activity, "删除用户组失败");
                                    break;
                                default:
                                    break;
                            }
                        } catch (JSONException e) {
                            LogUtils.info("JSON解析错误: ToolGroup解析删除用户组数据出错");
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(Throwable arg0, boolean arg1) {
                        ToastUtils.showToast(BasePager.activity, "删除用户组失败");
                    }

                    @Override
                    public void onCancelled(Callback.CancelledException e) {
                    }

                    @Override
                    public void onFinished() {
                    }
                });
            }
        });
        // 取消按钮
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    /**
     * Opens an edit form filled from item: the name field gets item.name and each right box is
     * ticked when item.rights contains that right's name. Saving sends /group/update with the id,
     * the URL-encoded name and one right[] per ticked box, then closes the form without waiting
     * for the reply. Only on code 200 are the new name and rights written into item and its row
     * refreshed.
     */
    private void showEditDialog(final GroupInfo item, final int pos) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // 标题
        builder.setCustomTitle(ViewUtils.createBoldTextView(activity, "修改用户组"));
        // 内容
        View content = View.inflate(activity, R.layout.group_update, null);
        // The save listener below reads this field and the checkboxes; none of them is reassigned,
        // so the anonymous class can capture them.
        final EditText et_name = (EditText) content.findViewById(R.id.group_name);
        et_name.setText(item.name);
        CheckBox cb_system = (CheckBox) content.findViewById(R.id.group_right_system);
        // Substring test on the comma-joined rights string; for example rights "系统管理,产品管理," ticks
        // only this box and the next one.
        if (item.rights.contains("系统管理")) {
            cb_system.setChecked(true);
        }
        CheckBox cb_product = (CheckBox) content.findViewById(R.id.group_right_product);
        if (item.rights.contains("产品管理")) {
            cb_product.setChecked(true);
        }
        CheckBox cb_dept = (CheckBox) content.findViewById(R.id.group_right_dept);
        if (item.rights.contains("部门管理")) {
            cb_dept.setChecked(true);
        }
        CheckBox cb_user = (CheckBox) content.findViewById(R.id.group_right_user);
        if (item.rights.contains("用户管理")) {
            cb_user.setChecked(true);
        }
        CheckBox cb_order_type = (CheckBox) content.findViewById(R.id.group_right_order_type);
        if (item.rights.contains("订单类型管理")) {
            cb_order_type.setChecked(true);
        }
        CheckBox cb_sale = (CheckBox) content.findViewById(R.id.group_right_sales);
        if (item.rights.contains("销售管理")) {
            cb_sale.setChecked(true);
        }
        CheckBox cb_database = (CheckBox) content.findViewById(R.id.group_right_database);
        if (item.rights.contains("数据库管理")) {
            cb_database.setChecked(true);
        }
        CheckBox cb_visit = (CheckBox) content.findViewById(R.id.group_right_visit);
        if (item.rights.contains("拜访管理")) {
            cb_visit.setChecked(true);
        }
        // The boxes are looked up here in layout order, but the ids sent on save follow their own
        // numbering: this payment box maps to right[]=6, while the sales box found earlier maps to
        // 9.
        CheckBox cb_payment = (CheckBox) content.findViewById(R.id.group_right_payment);
        if (item.rights.contains("结算方式管理")) {
            cb_payment.setChecked(true);
        }
        CheckBox cb_customer = (CheckBox) content.findViewById(R.id.group_right_customer);
        if (item.rights.contains("客户管理")) {
            cb_customer.setChecked(true);
        }
        CheckBox cb_purchase = (CheckBox) content.findViewById(R.id.group_right_purchase);
        if (item.rights.contains("采购管理")) {
            cb_purchase.setChecked(true);
        }
        CheckBox cb_attendance = (CheckBox) content.findViewById(R.id.group_right_attendance);
        if (item.rights.contains("考勤管理")) {
            cb_attendance.setChecked(true);
        }
        CheckBox cb_group = (CheckBox) content.findViewById(R.id.group_right_group);
        if (item.rights.contains("用户组管理")) {
            cb_group.setChecked(true);
        }
        CheckBox cb_off = (CheckBox) content.findViewById(R.id.group_right_off);
        if (item.rights.contains("请假管理")) {
            cb_off.setChecked(true);
        }
        CheckBox cb_document = (CheckBox) content.findViewById(R.id.group_right_document);
        if (item.rights.contains("文档管理")) {
            cb_document.setChecked(true);
        }
        CheckBox cb_expense = (CheckBox) content.findViewById(R.id.group_right_expense);
        if (item.rights.contains("报销管理")) {
            cb_expense.setChecked(true);
        }
        CheckBox cb_supplier = (CheckBox) content.findViewById(R.id.group_right_supplier);
        if (item.rights.contains("供应商管理")) {
            cb_supplier.setChecked(true);
        }
        CheckBox cb_payin_add = (CheckBox) content.findViewById(R.id.group_right_payin_add);
        if (item.rights.contains("登记收款")) {
            cb_payin_add.setChecked(true);
        }
        CheckBox cb_payout_add = (CheckBox) content.findViewById(R.id.group_right_payout_add);
        if (item.rights.contains("登记付款")) {
            cb_payout_add.setChecked(true);
        }
        CheckBox cb_lottery_add = (CheckBox) content.findViewById(R.id.group_right_lottery_add);
        if (item.rights.contains("登记兑奖")) {
            cb_lottery_add.setChecked(true);
        }
        builder.setView(content);
        // 确定按钮
        builder.setPositiveButton("保存", new DialogInterface.OnClickListener() {
            // Left empty on purpose of the flow below: a builder button closes the dialog after
            // its listener runs, and the listener set after show replaces that behaviour.
            public void onClick(DialogInterface dialog, int which) {
                // 实际处理在对话框显示后重新设置
            }
        });
        // 取消按钮
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        // AlertDialog creates its buttons only when shown, so show must run before getButton,
        // which would otherwise return null.
        AlertDialog dialog = builder.create();
        dialog.show();
        // 对话框不会立刻关闭的处理
        Button btn_positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // Replacing the button's own click listener skips the automatic dismissal, so a blank name
        // keeps the form open with a toast.
        btn_positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String name = et_name.getText().toString().trim();
                if (LabelUtils.isBlank(name)) {
                    ToastUtils.showToast(BasePager.activity, "用户组名称不能为空");
                } else {
                    // From here the form is always closed at the end of this branch, right after
                    // the request is queued and before any reply.
                    shouldDismiss = true;
                    String url = MainActivity.serverDomain + "/group/update?id=" + item.id
                            + "&client=android";
                    // Uri.encode percent-escapes the name so Chinese text, spaces or an ampersand
                    // cannot break the query string.
                    url += "&name=" + Uri.encode(et_name.getText().toString().trim());
                    // item.rights is rebuilt here to collect the new rights, then restored until
                    // the server accepts them. Each right name is followed by a comma.
                    // For example, ticking only 系统管理 and 产品管理 gives "系统管理,产品管理," and adds
                    // "&right[]=1&right[]=2" to the URL.
                    final String oldRights = item.rights;
                    item.rights = "";
                    if (cb_system.isChecked()) {
                        url += "&right[]=1";
                        item.rights += "系统管理,";
                    }
                    if (cb_product.isChecked()) {
                        url += "&right[]=2";
                        item.rights += "产品管理,";
                    }
                    if (cb_dept.isChecked()) {
                        url += "&right[]=3";
                        item.rights += "部门管理,";
                    }
                    if (cb_user.isChecked()) {
                        url += "&right[]=4";
                        item.rights += "用户管理,";
                    }
                    if (cb_order_type.isChecked()) {
                        url += "&right[]=5";
                        item.rights += "订单类型管理,";
                    }
                    // The payment box is tested before database, visit and sales because the URL
                    // and the rights string follow id order 6, 7, 8, 9, not the order the boxes
                    // were found.
                    if (cb_payment.isChecked()) {
                        url += "&right[]=6";
                        item.rights += "结算方式管理,";
                    }
                    if (cb_database.isChecked()) {
                        url += "&right[]=7";
                        item.rights += "数据库管理,";
                    }
                    if (cb_visit.isChecked()) {
                        url += "&right[]=8";
                        item.rights += "拜访管理,";
                    }
                    if (cb_sale.isChecked()) {
                        url += "&right[]=9";
                        item.rights += "销售管理,";
                    }
                    if (cb_customer.isChecked()) {
                        url += "&right[]=10";
                        item.rights += "客户管理,";
                    }
                    if (cb_purchase.isChecked()) {
                        url += "&right[]=11";
                        item.rights += "采购管理,";
                    }
                    if (cb_attendance.isChecked()) {
                        url += "&right[]=12";
                        item.rights += "考勤管理,";
                    }
                    if (cb_document.isChecked()) {
                        url += "&right[]=13";
                        item.rights += "文档管理,";
                    }
                    if (cb_off.isChecked()) {
                        url += "&right[]=14";
                        item.rights += "请假管理,";
                    }
                    if (cb_expense.isChecked()) {
                        url += "&right[]=15";
                        item.rights += "报销管理,";
                    }
                    if (cb_group.isChecked()) {
                        url += "&right[]=16";
                        item.rights += "用户组管理,";
                    }
                    if (cb_supplier.isChecked()) {
                        url += "&right[]=17";
                        item.rights += "供应商管理,";
                    }
                    if (cb_payin_add.isChecked()) {
                        url += "&right[]=18";
                        item.rights += "登记收款,";
                    }
                    if (cb_payout_add.isChecked()) {
                        url += "&right[]=19";
                        item.rights += "登记付款,";
                    }
                    if (cb_lottery_add.isChecked()) {
                        url += "&right[]=20";
                        item.rights += "登记兑奖,";
                    }
                    final String newRights = item.rights;
                    item.rights = oldRights;
                    // Everything travels in the URL of a GET; rights are repeated right[]
                    // parameters, so ticking no box sends only id, client and name.
                    RequestParams params = new RequestParams(url);
                    x.http().get(params, new Callback.CommonCallback<String>() {
                        @Override
                        public void onSuccess(String result) {
                            try {
                                JSONObject o = new JSONObject(result);
                                int rc = o.getInt("response_code");
                                switch (rc) {
                                    case 200:
                                        ToastUtils.showToast(BasePager.activity, "修改用户组成功");
                                        // The name is read from the text field again at reply time
                                        // rather than from a copy taken when save was pressed.
                                        item.name = et_name.getText().toString().trim();
                                        item.rights = newRights;
                                        // item.rights now holds the saved rights, so
                                        // re-binding the visible row shows the new name and rights.
                                        refreshItemView(refreshList, item);
                                        // Covers the case where the row was off screen and
                                        // refreshItemView found nothing to rebind.
                                        adapter.notifyDataSetChanged();
                                        MainActivity.loadInitData();
                                        break;
                                    // For updates 300 means the name is taken; the add form gets
                                    // the same meaning from code 400.
                                    case 300:
                                        ToastUtils.showToast(BasePager.activity, "名称" + et_name.getText().toString().trim()
                                                + "已经存在了,请使用其它名称");
                                        break;
                                    default:
                                        break;
                                }
                            } catch (JSONException e) {
                                LogUtils.info("JSON解析错误: ToolGroup解析修改用户组数据出错");
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onError(Throwable arg0, boolean arg1) {
                            ToastUtils.showToast(BasePager.activity, "修改用户组失败");
                        }

                        @Override
                        public void onCancelled(Callback.CancelledException e) {
                        }

                        @Override
                        public void onFinished() {
                        }
                    });
                    // Always true at this point, so the form closes as soon as the request is
                    // queued; the outcome arrives later as a toast.
                    if (shouldDismiss) {
                        dialog.dismiss();
                    }
                }
            }
        });
    }

    /**
     * Parses a JSON array of groups with Gson into groupList and hands it to refreshList, which
     * builds a new adapter around it when it is non-empty. On malformed JSON the current list is
     * left unchanged and the cached copy is dropped from helper, using the same MD5 key as the
     * cache read, so the next opening fetches from the server instead of failing on the same text
     * again.
     */
    protected void loadGroups(String json) {
        try {
            groupList = new Gson().fromJson(json,
                    new TypeToken<List<GroupInfo>>() {}.getType());
            refreshList();
        } catch (JsonParseException e) {
            LogUtils.info("JSON解析错误: ToolGroup解析用户组数据出错");
            e.printStackTrace();
            // Key is the MD5 of the list address, "?client=android" and the user id, the same
            // recipe used when the cache is read and written, so each user has a separate entry.
            String md5 = Md5Utils.md5(groupUrl + "?client=android" + MainActivity.userId);
            helper.remove(md5);
        }
    }

    /**
     * 用户组设置的入口.
     */
    public void showGroupDialog() {
        //弹出对话框初始化
        final Dialog dialog = new Dialog(activity, android.R.style.Theme_DeviceDefault_Light);
        //请求无标题
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        //加载布局
        dialog.setContentView(R.layout.setting_common_listview);
        //获取dialog的window
        Window window = dialog.getWindow();
        // 改为左边划出
        window.setGravity(Gravity.LEFT);
        //窗口弹出动画
        window.setWindowAnimations(R.style.dialog_animation);

        // Tapping the title closes the dialog.
        TextView tv_title = (TextView) dialog.findViewById(R.id.tv_title);
        tv_title.setText("用户组");
        tv_title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        // 设置下拉刷新/上拉加载
        refreshList = (PullToRefreshListView) dialog.findViewById(R.id.lv_common_list);
        // Both pull directions run the same RefreshTask on the pulled view.
        refreshList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                new RefreshTask(refreshView).execute();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                new RefreshTask(refreshView).execute();
            }
        });
        // 正在加载进度条
        loadingLayout = (RelativeLayout) dialog.findViewById(R.id.rl_loading);
        // The loading bar stays visible until refreshList, the cache path or a failed fetch hides it.
        loadingLayout.setVisibility(View.VISIBLE);
        // 没有数据提示红叉
        noDataLayout = (RelativeLayout) dialog.findViewById(R.id.rl_no_data);
        // 加号"+"
        ImageView iv_add = (ImageView) dialog.findViewById(R.id.iv_add);
        // Made visible for this screen; tapping it opens the add form.
        iv_add.setVisibility(View.VISIBLE);
        iv_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAddDialog();
            }
        });
        // Starts the digest check before the cache is read. The check is asynchronous and the
        // cache read below does not wait for it, so a cached list is shown first and replaced only
        // if the server digest differs from the saved one; with no cache the list is requested
        // below and may be requested again by that check.
        onRefreshFinished();
        // 显示本地数据
        groupUrl = MainActivity.serverDomain + "/group";
        String md5 = Md5Utils.md5(groupUrl + "?client=android" + MainActivity.userId);
        String cached = helper.getString(md5);
        // A cached copy is shown at once and the loading bar hidden; only a blank entry leads to a
        // direct fetch.
        if (!LabelUtils.isBlank(cached)) {
            loadGroups(cached);
            loadingLayout.setVisibility(View.GONE);
        } else {
            fetchGroups();
        }
        //设置dialog显示
        dialog.show();
    }

    /**
     * 重写父类方法, 获取最新数据.
     */
    @Override
    public void onRefreshFinished() {
        // Requests a digest of the group list instead of the list itself; the address is put into
        // groupUrl, which showGroupDialog overwrites right after this call.
        groupUrl = MainActivity.serverDomain + "/group?client=md5";
        RequestParams md5Params = new RequestParams(groupUrl);
        x.http().get(md5Params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                // Compares with the digest saved after the last successful fetch; equal means the
                // cached list is current and nothing more is requested. A differing digest is
                // parked in pendingGroupMd5 rather than saved at once, so it is stored only after
                // the list itself has been fetched.
                if (!result.equals(PreferenceUtils.
                        getString2(ViewUtils.getContext(), "group_md5", ""))) {
                    pendingGroupMd5 = result;
                    fetchGroups();
                }
            }

            @Override
            public void onError(Throwable arg0, boolean arg1) {
            }

            @Override
            public void onCancelled(Callback.CancelledException e) {
            }

            @Override
            public void onFinished() {
            }
        });
    }

    /**
     * Downloads the full group list, caches the raw reply in helper under the user's MD5 key,
     * saves any pending digest, then parses and shows it. On failure it hides the loading bar and
     * shows a toast, leaving the list as it was.
     */
    public void fetchGroups() {
        groupUrl = MainActivity.serverDomain + "/group";
        RequestParams params = new RequestParams(groupUrl + "?client=android");
        x.http().get(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                // groupUrl is read when the reply arrives, not when the request was made.
                String md5key = Md5Utils.md5(groupUrl + "?client=android" + MainActivity.userId);
                helper.putString(md5key, result);
                // Clearing after saving means a later fetch that did not come from a changed
                // digest leaves the stored digest alone.
                if (pendingGroupMd5 != null) {
                    PreferenceUtils.putString2(ViewUtils.getContext(), "group_md5", pendingGroupMd5);
                    pendingGroupMd5 = null;
                }
                // The raw text is cached before parsing; if parsing fails, loadGroups removes that
                // entry again.
                loadGroups(result);
            }

            @Override
            public void onError(Throwable arg0, boolean arg1) {
                loadingLayout.setVisibility(View.GONE);
                ToastUtils.showToast(BasePager.activity, "获取用户组失败");
            }

            @Override
            public void onCancelled(Callback.CancelledException e) {
            }

            @Override
            public void onFinished() {
            }
        });
    }

    /**
     * Shows either the no-data marker or the list. For a non-empty list it reverses groupList in
     * place, so server order A, B, C is shown as C, B, A, and wraps that same list object in a new
     * adapter. Each call reverses again, so two calls on one list restore the original order;
     * callers run it once per freshly parsed list, and the add path only when the list holds one
     * item, where reversing has no effect.
     */
    protected void refreshList() {
        // Null and empty both count as no data.
        if (groupList == null || groupList.size() <= 0) {
            // "没有数据", 不用显示滚动条
            loadingLayout.setVisibility(View.GONE);
            // 显示"没有数据"
            noDataLayout.setVisibility(View.VISIBLE);
        } else {
            Collections.reverse(groupList);
            adapter = new GroupAdapter(groupList);
            refreshList.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            // 因为已经有数据了, 所以 loadingLayout 要隐藏掉
            loadingLayout.setVisibility(View.GONE);
            // 没有数据的提示要隐藏掉
            noDataLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Adapter over the shared group list. It keeps the list reference it was given rather than a
     * copy, so removals and inserts on groupList show up after notifyDataSetChanged.
     */
    class GroupAdapter extends BaseAdapter {

        private List<GroupInfo> groups;

        public GroupAdapter(List<GroupInfo> list) {
            groups = list;
        }

        public GroupInfo getGroup(int position) {
            return groups.get(position);
        }

        @Override
        public int getCount() {
            return groups.size();
        }

        @Override
        public Object getItem(int i) {
            return getGroup(i);
        }

        @Override
        public long getItemId(int i) {
            // The id is the position, so ids shift when a group is added at the top or removed.
            return i;
        }

        /**
         * Recycles rows with a holder stored as the view's tag; the text size is set only when a
         * row is first inflated. Listeners are set on every bind because a recycled row may now
         * show a different group, and each captures the object and position of the group it shows
         * now.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup viewGroup) {
            GroupViewHolder holder;
            if(convertView==null){
                convertView= View.inflate(BasePager.activity, R.layout.group_item,null);
                holder=new GroupViewHolder();

                holder.nameView =(TextView) convertView.findViewById(R.id.sgi_name);
                // The one-argument setTextSize treats this number as sp.
                holder.nameView.setTextSize(MainActivity.textSizePx + 2);
                holder.usersView=(TextView)convertView.findViewById(R.id.sgi_users);
                holder.rightsView=(TextView)convertView.findViewById(R.id.sgi_rights);
                holder.deleteView=(TextView) convertView.findViewById(R.id.sgi_del);
                holder.updateView=(TextView) convertView.findViewById(R.id.sgi_update);
                holder.menuLayout = (LinearLayout)convertView.findViewById(R.id.group_menu);
                holder.arrowView=(ImageView)convertView.findViewById(R.id.iv_arrow);
                convertView.setTag(holder);
            }else{
                holder=(GroupViewHolder) convertView.getTag();
            }

            final GroupInfo item = getGroup(position);
            holder.nameView.setText("名称: " + item.name);
            holder.usersView.setText("用户: " + item.users);
            holder.rightsView.setText("权限: " + item.rights);
            // 删除
            holder.deleteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showDeleteDialog(item);
                }
            });
            // 修改
            holder.updateView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showEditDialog(item, position);
                }
            });

            // Called on every bind, recycled rows included, with the row's menu, the row view and
            // its arrow.
            ViewUtils.bindCollapsibleWithCount(holder.menuLayout, convertView, holder.arrowView);

            return convertView;
        }
    }

    /**
     * Holds a row's views so getView does not look them up again; one instance per inflated row,
     * kept as its tag.
     */
    class GroupViewHolder {
        public TextView nameView;
        public TextView usersView;
        public TextView rightsView;
        public TextView deleteView;
        public TextView updateView;
        public LinearLayout menuLayout;
        public ImageView arrowView;
    }

    /**
     * Opens an empty form for a new group and, once the name is non-blank, sends /group/add with
     * the encoded name and one right[] per ticked box. On code 200 a GroupInfo is built from the
     * returned insert_id, the stored name and rights and an empty user string, and inserted at the
     * top of groupList. Unlike the edit form, this one closes in the success callback after any
     * reply, parsed or not, and stays open when the request fails.
     */
    public void showAddDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // 标题
        builder.setCustomTitle(ViewUtils.createBoldTextView(activity, "新增用户组"));
        // 内容
        View content = View.inflate(activity, R.layout.group_update, null);
        final EditText et_name = (EditText) content.findViewById(R.id.group_name);
        CheckBox cb_system = (CheckBox) content.findViewById(R.id.group_right_system);
        CheckBox cb_product = (CheckBox) content.findViewById(R.id.group_right_product);
        CheckBox cb_dept = (CheckBox) content.findViewById(R.id.group_right_dept);
        CheckBox cb_user = (CheckBox) content.findViewById(R.id.group_right_user);
        CheckBox cb_order_type = (CheckBox) content.findViewById(R.id.group_right_order_type);
        CheckBox cb_sale = (CheckBox) content.findViewById(R.id.group_right_sales);
        CheckBox cb_database = (CheckBox) content.findViewById(R.id.group_right_database);
        CheckBox cb_visit = (CheckBox) content.findViewById(R.id.group_right_visit);
        CheckBox cb_payment = (CheckBox) content.findViewById(R.id.group_right_payment);
        CheckBox cb_customer = (CheckBox) content.findViewById(R.id.group_right_customer);
        CheckBox cb_purchase = (CheckBox) content.findViewById(R.id.group_right_purchase);
        CheckBox cb_attendance = (CheckBox) content.findViewById(R.id.group_right_attendance);
        CheckBox cb_group = (CheckBox) content.findViewById(R.id.group_right_group);
        CheckBox cb_off = (CheckBox) content.findViewById(R.id.group_right_off);
        CheckBox cb_document = (CheckBox) content.findViewById(R.id.group_right_document);
        CheckBox cb_expense = (CheckBox) content.findViewById(R.id.group_right_expense);
        CheckBox cb_supplier = (CheckBox) content.findViewById(R.id.group_right_supplier);
        CheckBox cb_payin_add = (CheckBox) content.findViewById(R.id.group_right_payin_add);
        CheckBox cb_payout_add = (CheckBox) content.findViewById(R.id.group_right_payout_add);
        CheckBox cb_lottery_add = (CheckBox) content.findViewById(R.id.group_right_lottery_add);
        builder.setView(content);
        // 确定按钮
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // 实际处理在对话框显示后重新设置
            }
        });
        // 取消按钮
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        // As in the edit form, the save listener is replaced after show so a blank name keeps the
        // form open.
        AlertDialog dialog = builder.create();
        dialog.show();
        // 对话框不会立刻关闭的处理
        Button btn_positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        btn_positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String name = et_name.getText().toString().trim();
                if (LabelUtils.isBlank(name)) {
                    ToastUtils.showToast(BasePager.activity, "用户组名称不能为空");
                } else {
                    // Set here but read only after the server replies, so the form stays open
                    // while the request is in flight.
                    shouldDismiss = true;
                    // The callback reads this field when the reply arrives, not a copy taken now.
                    newGroupName = et_name.getText().toString().trim();
                    String url = MainActivity.serverDomain + "/group/add?client=android";
                    url += "&name=" + Uri.encode(newGroupName);
                    // Reset for each submit, then built in id order with a comma after each name,
                    // the format the edit form's contains checks read.
                    newGroupRights = "";
                    if (cb_system.isChecked()) {
                        url += "&right[]=1";
                        newGroupRights += "系统管理,";
                    }
                    if (cb_product.isChecked()) {
                        url += "&right[]=2";
                        newGroupRights += "产品管理,";
                    }
                    if (cb_dept.isChecked()) {
                        url += "&right[]=3";
                        newGroupRights += "部门管理,";
                    }
                    if (cb_user.isChecked()) {
                        url += "&right[]=4";
                        newGroupRights += "用户管理,";
                    }
                    if (cb_order_type.isChecked()) {
                        url += "&right[]=5";
                        newGroupRights += "订单类型管理,";
                    }
                    if (cb_payment.isChecked()) {
                        url += "&right[]=6";
                        newGroupRights += "结算方式管理,";
                    }
                    if (cb_database.isChecked()) {
                        url += "&right[]=7";
                        newGroupRights += "数据库管理,";
                    }
                    if (cb_visit.isChecked()) {
                        url += "&right[]=8";
                        newGroupRights += "拜访管理,";
                    }
                    if (cb_sale.isChecked()) {
                        url += "&right[]=9";
                        newGroupRights += "销售管理,";
                    }
                    if (cb_customer.isChecked()) {
                        url += "&right[]=10";
                        newGroupRights += "客户管理,";
                    }
                    if (cb_purchase.isChecked()) {
                        url += "&right[]=11";
                        newGroupRights += "采购管理,";
                    }
                    if (cb_attendance.isChecked()) {
                        url += "&right[]=12";
                        newGroupRights += "考勤管理,";
                    }
                    if (cb_document.isChecked()) {
                        url += "&right[]=13";
                        newGroupRights += "文档管理,";
                    }
                    if (cb_off.isChecked()) {
                        url += "&right[]=14";
                        newGroupRights += "请假管理,";
                    }
                    if (cb_expense.isChecked()) {
                        url += "&right[]=15";
                        newGroupRights += "报销管理,";
                    }
                    if (cb_group.isChecked()) {
                        url += "&right[]=16";
                        newGroupRights += "用户组管理,";
                    }
                    if (cb_supplier.isChecked()) {
                        url += "&right[]=17";
                        newGroupRights += "供应商管理,";
                    }
                    if (cb_payin_add.isChecked()) {
                        url += "&right[]=18";
                        newGroupRights += "登记收款,";
                    }
                    if (cb_payout_add.isChecked()) {
                        url += "&right[]=19";
                        newGroupRights += "登记付款,";
                    }
                    if (cb_lottery_add.isChecked()) {
                        url += "&right[]=20";
                        newGroupRights += "登记兑奖,";
                    }
                    RequestParams params = new RequestParams(url);
                    x.http().get(params, new Callback.CommonCallback<String>() {
                        @Override
                        public void onSuccess(String result) {
                            try {
                                JSONObject o = new JSONObject(result);
                                int rc = o.getInt("response_code");
                                switch (rc) {
                                    case 200:
                                        // The new id comes from insert_id; a missing key throws,
                                        // which skips the toast and the row insert, but the form
                                        // still closes below.
                                        int id = o.getInt("insert_id");
                                        ToastUtils.showToast(BasePager.activity, "添加用户组成功");
                                        GroupInfo groupForAdded = new GroupInfo();
                                        groupForAdded.id = id;
                                        groupForAdded.name = newGroupName;
                                        // A new group has no users yet, so its row shows an empty
                                        // users line.
                                        groupForAdded.users = "";
                                        groupForAdded.rights = newGroupRights;
                                        // May be null when no list has been parsed yet.
                                        if (groupList == null) {
                                            groupList = new ArrayList<GroupInfo>();
                                        }
                                        // Index 0 puts the new group at the top of the shown list.
                                        groupList.add(0, groupForAdded);
                                        // Size 1 means the list was empty before, so the no-data
                                        // marker is showing and there may be no adapter yet;
                                        // refreshList builds one and swaps the markers. Otherwise
                                        // the existing adapter already wraps this list and only
                                        // needs notifying.
                                        if (groupList.size() == 1) {
                                            refreshList();
                                        } else {
                                            adapter.notifyDataSetChanged();
                                        }
                                        MainActivity.loadInitData();
                                        break;
                                    // For adds 300 is a general failure and 400 a duplicate name.
                                    case 300:
                                        ToastUtils.showToast(BasePager.activity, "添加用户组失败");
                                        break;
                                    case 400:
                                        ToastUtils.showToast(BasePager.activity, "用户组名称"
                                                + newGroupName + "已经存在了,请使用其它名称");
                                        break;
                                    default:
                                        break;
                                }
                            } catch (JSONException e) {
                                LogUtils.info("JSON解析错误: ToolGroup解析新增用户组数据出错");
                                e.printStackTrace();
                            }
                            // Runs after every reply that reaches onSuccess, whatever its code, so
                            // a duplicate-name toast comes together with the form closing.
                            if (shouldDismiss) {
                                dialog.dismiss();
                            }
                        }

                        @Override
                        public void onError(Throwable arg0, boolean arg1) {
                        }

                        @Override
                        public void onCancelled(Callback.CancelledException e) {
                        }

                        @Override
                        public void onFinished() {
                        }
                    });
                }
            }
        });
    }

}
