/*
 * Shows a full-screen list of order types that the user can view, add, edit and delete. Each
 * action is sent to the server as an HTTP GET, and the result is applied to the in-memory list.
 * showOrderTypeDialog builds the window and starts the digest check in onRefreshFinished, which
 * refetches when the server digest differs from the stored one. It then fills the list from a
 * cached response, or fetches the list when there is no cache. Fetched JSON is cached, parsed into
 * orderTypes and bound through OrderTypeAdapter, whose rows open the update and delete dialogs.
 * The fields warehouseOperation and status are shared: each dialog seeds them, the pickers
 * overwrite them, and the save handler reads them.
 */
package com.lansafen.derick.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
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
import com.lansafen.derick.util.ChoiceDialog;
import com.lansafen.derick.util.LabelUtils;
import com.lansafen.derick.util.LogUtils;
import com.lansafen.derick.util.Md5Utils;
import com.lansafen.derick.util.PreferenceUtils;
import com.lansafen.derick.util.ToastUtils;
import com.lansafen.derick.util.ViewUtils;
import com.lansafen.derick.domain.OrderTypeInfo;
import com.lansafen.derick.ui.activity.MainActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * 订单类型管理
 */
public class OrderTypeManager extends SettingsDialog {
    // 订单类型名称
	private String orderTypeName;
	// 0出库 1入库
	private int warehouseOperation;
	// 1启用 0停用
	private int status;
    // 列表请求地址
    private String listUrl;
    /**
     * Recreated by bindList on each parse. Add, update and delete call notifyDataSetChanged on it,
     * so it must have been bound before those replies arrive, except for the first add to an empty
     * list.
     */
    private OrderTypeAdapter adapter;
	// 是否已提交保存
	private Boolean saved = false;

	/**
	 * Only passes the activity to the parent. The list window and data are set up later by
	 * showOrderTypeDialog.
	 */
	public OrderTypeManager(Activity activity) {
        super(activity);
    }

    /**
     * Replaced wholesale by parseOrderTypes, and can become null if Gson yields null. bindList
     * reverses it in place, add inserts at index 0, and delete removes by object identity.
     */
    private ArrayList<OrderTypeInfo> orderTypes = new ArrayList<>();

    /**
     * Caches a row's child views in the row's tag, so a recycled convertView skips the
     * findViewById lookups.
     */
    class ViewHolder {
        public TextView tvName;
        public TextView tvWarehouse;
        public TextView tvStatus;
        public TextView tvSort;
        public LinearLayout llMenu;
        public ImageView ivArrow;
        public TextView tvUpdate;
        public TextView tvDelete;
    }

    /**
     * Shares its list reference with the outer orderTypes at bind time, so in-place changes to
     * that list show up after notifyDataSetChanged.
     */
    class OrderTypeAdapter extends BaseAdapter {
        private List<OrderTypeInfo> orderTypes;

        public OrderTypeAdapter(List<OrderTypeInfo> orderTypes) {
            this.orderTypes = orderTypes;
        }

        /**
         * Throws IndexOutOfBoundsException for a position outside 0 to size minus one, as List.get
         * does.
         */
        public OrderTypeInfo getItemAt(int position) {
            return orderTypes.get(position);
        }

        @Override
        public int getCount() {
            return orderTypes.size();
        }

        @Override
        public Object getItem(int position) {
            return getItemAt(position);
        }

        @Override
        public long getItemId(int position) {
            // Uses the position as the id, so ids are not stable across insertions or removals.
            return position;
        }

        /**
         * Builds or recycles a row, fills its four text lines and rebinds the delete and update
         * click listeners to this row's item on every call, so a recycled view never acts on its
         * old item.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new view is inflated and tagged only when none is offered for reuse; otherwise the
            // holder is read back from the tag.
            if (convertView == null) {
                convertView = View.inflate(activity, R.layout.order_type_item, null);
                holder = new ViewHolder();
                holder.tvName = (TextView) convertView.findViewById(R.id.soi_name);
                // Applied only when the view is first inflated, so recycled rows keep the size
                // they already have.
                holder.tvName.setTextSize(MainActivity.textSizePx + 2);
                holder.tvWarehouse = (TextView) convertView.findViewById(R.id.soi_warehouse);
                holder.tvStatus = (TextView) convertView.findViewById(R.id.soi_status);
                holder.tvSort = (TextView) convertView.findViewById(R.id.soi_sort);
                holder.tvDelete = (TextView) convertView.findViewById(R.id.soi_del);
                holder.tvUpdate = (TextView) convertView.findViewById(R.id.soi_update);
                holder.llMenu = (LinearLayout) convertView.findViewById(R.id.order_type_menu);
                holder.ivArrow = (ImageView) convertView.findViewById(R.id.iv_arrow);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final OrderTypeInfo info = getItemAt(position);
            holder.tvName.setText("名称: " + info.name);
            // Any value other than 0 shows as inbound, e.g. a warehouse_operation of 2 prints
            // "入库".
            holder.tvWarehouse.setText("仓库操作: " + (info.warehouse_operation == 0 ? "出库" : "入库"));
            holder.tvStatus.setText("状态: " + (info.status == 1 ? "启用" : "停用"));
            holder.tvSort.setText("排序: " + info.sort);

            if (info.status == 0) {
                holder.tvName.setTextColor(Color.RED);
            } else {
                holder.tvName.setTextColor(Color.BLACK);
            }
            // The listener captures this row's info as a final local, so the dialog acts on the
            // item that was drawn, not on the position.
            holder.tvDelete.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    showDeleteDialog(info);
                }
            });
            holder.tvUpdate.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    showUpdateDialog(info, position);
                }
            });
            // Binds the collapsible menu to the row and arrow on each call, including for recycled
            // views.
            ViewUtils.bindCollapsibleWithCount(holder.llMenu, convertView, holder.ivArrow);
            return convertView;

        }
    }

    /**
     * 更新单条数据
     *
     * @param rf  刷新列表
     * @param it  实体对象
     */
    private void refreshItemView(PullToRefreshListView rf, OrderTypeInfo it) {
        // Only visible rows are checked. An item that is scrolled off screen is left to be redrawn
        // when it next comes into view.
        int start = rf.getRefreshableView().getFirstVisiblePosition();
        int end = rf.getRefreshableView().getLastVisiblePosition();
        for (int i = start; i <= end; i++) {
            // Compares by reference, so the OrderTypeInfo instance must be the one held in the
            // list, as it is for the update path.
            if (it == rf.getRefreshableView().getItemAtPosition(i)) {
                // Child indexes are relative to the first visible row, e.g. if the first visible
                // position is 3 and the match is at 5, child 2 is rebound.
                View view = rf.getRefreshableView().getChildAt(i - start);
                // Passes the existing child as convertView so the adapter rewrites that view in
                // place instead of inflating a new one.
                rf.getRefreshableView().getAdapter().getView(i, view, rf);
                break;
            }
        }
    }

    /**
     * 显示提示框
     */
    private void showDeleteDialog(final OrderTypeInfo info) {
        // Confirms the delete. The request is sent only from the positive button, and the dialog
        // closes on either button.
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
        dialog.setCustomTitle(ViewUtils.createBoldTextView(activity, "删除订单类型"));
        TextView tv = new TextView(activity);
        tv.setPadding(50, 50, 50, 50);
        tv.setText("确定要删除订单类型\"" + info.name + "\"吗?");
        dialog.setView(tv);
        dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The id goes straight into the query string. The reply is expected to be JSON
                // holding response_code.
                String url = MainActivity.serverDomain + "/salestype/del?id="
                        + info.id + "&client=android";
                RequestParams params = new RequestParams(url);
                x.http().get(params, new Callback.CommonCallback<String>() {
                    @Override
                    public void onSuccess(String result) {
                        try {
                            JSONObject object = new JSONObject(result);
                            // Throws JSONException, caught below, if the body is not JSON or lacks
                            // response_code. Codes other than 200 and 300 are ignored silently.
                            int status = object.getInt("response_code");
                            switch (status) {
                                case 200:
                                    ToastUtils.showToast(activity, "删除成功");
                                    // Removes by identity from the shared list and then redraws,
                                    // so the row disappears without a refetch. The cached response
                                    // is left unchanged.
                                    orderTypes.remove(info);
                                    adapter.notifyDataSetChanged();
                                    // Also asks MainActivity to reload its initial data, so other
                                    // screens see the removed type.
                                    MainActivity.loadInitData();
                                    break;
                                case 300:
                                    ToastUtils.showToast(activity, "有订单使用了该类型, 请先删除相关订单");
                                    break;
                            }
                        } catch (JSONException e) {
                            LogUtils.info("JSON解析错误: ToolOrderType解析删除订单类型数据出错");
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onCancelled(CancelledException cex) {
                    }

                    @Override
                    public void onError(Throwable ex, boolean isOnCallback) {
                        // Network or HTTP failures only show a toast, and the list is left as it
                        // was.
                        ToastUtils.showToast(activity, "删除失败");
                    }

                    @Override
                    public void onFinished() {
                    }
                });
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
     * 更新对话框
     */
    private void showUpdateDialog(final OrderTypeInfo info, final int pos) {
        // Reuses the add layout, prefilled from info. The picker fields are seeded from info so
        // that an unchanged choice is sent back as it was.
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
        dialog.setCustomTitle(ViewUtils.createBoldTextView(activity, "修改订单类型"));
        View view = View.inflate(activity, R.layout.order_type_update, null);
        final EditText et_name = (EditText) view.findViewById(R.id.soi_update_name);
        et_name.setText(info.name);
        // 仓库操作选择器
        final TextView tv_warehouse = (TextView) view.findViewById(R.id.soi_update_warehouse);
        tv_warehouse.setText(info.warehouse_operation == 0 ? "出库" : "入库");
        // Seeds the shared field. showWarehousePicker overwrites it, and the save handler reads
        // it, so opening another dialog resets it.
        warehouseOperation = info.warehouse_operation;
        tv_warehouse.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                showWarehousePicker(tv_warehouse);
            }
        });
        // 状态选择器
        final TextView tv_status = (TextView) view.findViewById(R.id.soi_update_status);
        tv_status.setText(info.status == 1 ? "启用" : "停用");
        // Same pattern as warehouseOperation, with showStatusPicker writing to it.
        status = info.status;
        tv_status.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                showStatusPicker(tv_status);
            }
        });
        final EditText et_sort = (EditText) view.findViewById(R.id.soi_update_sort);
        // String concatenation shows the int sort, e.g. 0 as "0".
        et_sort.setText(info.sort + "");
        dialog.setView(view);
		// 空实现, 显示后再替换按钮点击监听, 使对话框不会自动关闭
        dialog.setPositiveButton("保存",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        // The dialog is created and shown before the positive button is looked up, because
        // getButton returns null until the dialog has been shown.
        final AlertDialog alertDialog = dialog.create();
        alertDialog.show();
        // This listener replaces the builder's empty one, so a click with a blank name shows a
        // toast and leaves the dialog open.
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A name made only of spaces counts as blank, since it is trimmed before
                        // the check.
                        if (LabelUtils.isBlank(et_name.getText().toString()
                                .trim())) {
                            ToastUtils.showToast(activity, "名称不能为空");
                        } else {
							saved = true;
                            // Copies the shared picker fields now, so the callback writes back the
                            // values that were sent even if another dialog changes the fields
                            // meanwhile.
                            final int sentWarehouse = warehouseOperation;
                            final int sentStatus = status;
                            // Only the name is URL-encoded. The sort text is appended exactly as
                            // typed, e.g. "...&status=1&sort=5".
                            String url1 = MainActivity.serverDomain
                                    + "/salestype/update?id=" + info.id + "&client=android";
                            String url2 = url1 + "&name="
                                    + Uri.encode(et_name.getText().toString().trim());
                            String url3 = url2 + "&warehouse_operation=" + warehouseOperation;
                            String url4 = url3 + "&status=" + status;
                            String url5 = url4 + "&sort="
                                    + et_sort.getText().toString().trim();
                            RequestParams params = new RequestParams(url5);
                            x.http().get(params, new Callback.CommonCallback<String>() {
                                @Override
                                public void onSuccess(String result) {
                                    try {
                                        JSONObject object = new JSONObject(result);
                                        // This local status hides the field that holds the picked
                                        // status. The picked values are copied before the request
                                        // as sentWarehouse and sentStatus.
                                        int status = object.getInt("response_code");
                                        switch (status) {
                                            case 200:
                                                ToastUtils.showToast(activity, "修改成功");
                                                // The name and sort are read again from the views
                                                // when the reply comes in. The dialog is gone by
                                                // then, but its views still hold the text that was
                                                // sent.
                                                info.name = et_name.getText().toString()
                                                        .trim();
                                                info.warehouse_operation = sentWarehouse;
                                                info.status = sentStatus;
                                                try {
                                                    // Left as before if the text is not an integer, e.g.
                                                    // an empty field.
                                                    info.sort = Integer.parseInt(et_sort.getText().toString().trim());
                                                } catch (NumberFormatException e) {
                                                    // Keeps the previous sort when the field is not a number.
                                                }
                                                adapter.notifyDataSetChanged();
                                                // Redraws the matching visible row in place, after
                                                // notifyDataSetChanged has already refreshed the
                                                // adapter.
                                                refreshItemView(refreshList, info);
                                                MainActivity.loadInitData();
                                                break;
                                            case 300:
                                                ToastUtils.showToast(activity, "修改失败或无修改");
                                                break;
                                            case 400:
                                                ToastUtils.showToast(activity, "订单类型名称已经存在了");
                                                break;
                                        }
                                    } catch (JSONException e) {
                                        LogUtils.info("JSON解析错误: ToolOrderType解析修改订单类型数据出错");
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onCancelled(CancelledException cex) {
                                }

                                @Override
                                public void onError(Throwable ex, boolean isOnCallback) {
                                    ToastUtils.showToast(activity, "修改失败");
                                }

                                @Override
                                public void onFinished() {
                                }
                            });
                            if (saved) {
                                alertDialog.dismiss();
                            }
                        }
                    }
                });
    }

    /**
     * 订单类型状态选择
     *
     * @param tv TextView对象
     */
    private void showStatusPicker(final TextView tv) {
        // Tags are the status codes and contents are their labels, matched by index, so 1 is "启用"
        // and 0 is "停用".
        String[] tags = new String[]{"1", "0"};
        String[] contents = new String[]{"启用", "停用"};
        new ChoiceDialog(activity, "选择状态").showChoices(tags, contents,
                new ChoiceDialog.OnChoiceListener() {
                    @Override
                    public void onCancel() {
                    }
                    @Override
                    public void onChoose(String tag, String value) {
                        tv.setText(value);
                        // Writes the shared status field that the open update dialog reads when
                        // saving. A cancelled choice leaves both the field and the text unchanged.
                        status = Integer.parseInt(tag);
                    }
                });
    }


    /**
     * 仓库操作选择
     *
     * @param tv TextView对象
     */
    private void showWarehousePicker(final TextView tv) {
        // Tags and labels are matched by index: 0 is outbound and 1 is inbound.
        String[] tags = new String[]{"0", "1"};
        String[] contents = new String[]{"出库", "入库"};
        new ChoiceDialog(activity, "选择仓库操作").showChoices(tags, contents,
                new ChoiceDialog.OnChoiceListener() {

                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onChoose(String tag, String value) {
                        tv.setText(value);
                        // Writes the shared field read by whichever add or update dialog is open.
                        // Cancelling keeps the previous value.
                        warehouseOperation = Integer.parseInt(tag);
                    }
                });
    }

    /**
     * 将订单类型数据绑定到列表中
     * @param res 订单类型数据
     */
    protected void parseOrderTypes(String res) {
        // Parses a JSON array into a list of OrderTypeInfo and binds it. On a parse failure the
        // list is not rebound and the cached entry is removed so it is not parsed again.
        Gson gson = new Gson();
        try {
            // Replaces the list reference. The old adapter still points at the previous list until
            // bindList creates a new one.
            orderTypes = gson.fromJson(res, new TypeToken<List<OrderTypeInfo>>() {}.getType());
            bindList();
        } catch (JsonParseException e) {
            LogUtils.info("JSON解析错误: ToolOrderType解析订单类型数据出错");
            e.printStackTrace();
            // Uses the same key formula as the cache read and write: the MD5 of the list address,
            // "?client=android" and the user id.
            helper.remove(Md5Utils.md5(listUrl + "?client=android" + MainActivity.userId));
        }
    }

    /**
     * 列表弹出窗口
     */
    public void showOrderTypeDialog() {
        // A full-screen light dialog placed on the left with a custom animation. Tapping the title
        // closes it.
        final Dialog dialog = new Dialog(activity,
                android.R.style.Theme_DeviceDefault_Light);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.setting_common_listview);
        Window window = dialog.getWindow();
        window.setGravity(Gravity.LEFT);
        window.setWindowAnimations(R.style.dialog_animation);
        TextView tv_title = (TextView) dialog.findViewById(R.id.tv_title);
        tv_title.setText("订单类型");
        tv_title.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        // Stored in the shared refreshList field, which bindList and refreshItemView use later, so
        // this must be set before any parse.
        refreshList = ((PullToRefreshListView) dialog
                .findViewById(R.id.lv_common_list));
        // A pull down runs RefreshTask. A pull up only shows a toast, because all types come in
        // one response.
        refreshList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                new RefreshTask(refreshView).execute();
            }

            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                ToastUtils.showToast(activity, "没有更多了");
            }
        });
        // 设置加载中和无数据布局
        loadingLayout = (RelativeLayout) dialog.findViewById(R.id.rl_loading);
        // The loading view is shown until bindList or the cache path hides it.
        loadingLayout.setVisibility(View.VISIBLE);
        noDataLayout = (RelativeLayout) dialog.findViewById(R.id.rl_no_data);
        // 设置右上角按钮
        ImageView iv_add = (ImageView) dialog.findViewById(R.id.iv_add);
        iv_add.setVisibility(View.VISIBLE);
        iv_add.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                showAddDialog();
            }
        });
        // 刷新数据
        onRefreshFinished();
        // 拉取数据
        listUrl = MainActivity.serverDomain + "/salestype";
        // The cache key is the MD5 of the list address, "?client=android" and the user id, so each
        // user has a separate cached list.
        String cache = helper.getString(Md5Utils.md5(listUrl + "?client=android" + MainActivity.userId));
        // A cached list is shown at once. The digest check started just above can still refetch
        // and replace it.
        if (!LabelUtils.isBlank(cache)) {
            parseOrderTypes(cache);
            loadingLayout.setVisibility(View.GONE);
        } else {
            // Without a cache the list is fetched straight away, and the loading view stays
            // visible until bindList runs.
            fetchOrderTypes();
        }
        dialog.show();
    }

    /**
     * 加载订单类型前OnRefreshFinished检查更新列表
     */
    @Override
    public void onRefreshFinished() {
        // The server returns a digest of the list. If it differs from the stored "order_type_md5",
        // the new digest is saved and the full list is fetched. The digest is stored before that
        // fetch completes; a failed fetch clears it so the next check fetches again.
        listUrl = MainActivity.serverDomain + "/salestype?client=md5";
        // Requests only the digest. The whole reply body is compared as a string with the stored
        // value.
        RequestParams params = new RequestParams(listUrl);
        x.http().get(params, new Callback.CommonCallback<String>() {

            @Override
            public void onSuccess(String result) {
                // A missing stored value yields "", so the first check on a device always differs
                // from any non-empty digest and triggers a fetch.
                String lastMD5 = PreferenceUtils.getString2(ViewUtils.getContext(),
                        "order_type_md5", "");
                // 如果订单类型列表内容更新了
                if (!result.equals(lastMD5)) {
                    // 记录MD5值, 并更新列表数据
                    PreferenceUtils.putString2(ViewUtils.getContext(),
                            "order_type_md5", result);
                    // The new digest is already stored at this point. If the fetch fails, its
                    // onError clears it again.
                    fetchOrderTypes();
                }
            }

            @Override
            public void onCancelled(CancelledException arg0) {
            }

            @Override
            public void onError(Throwable ex, boolean arg1) {
            }

            @Override
            public void onFinished() {
            }
        });
    }

    /**
     * Downloads the full list, caches the raw body under the per-user key and then parses it.
     * Resetting listUrl here keeps the cache key consistent with the one showOrderTypeDialog
     * reads.
     */
    public void fetchOrderTypes() {
        listUrl = MainActivity.serverDomain + "/salestype";
        // The server is expected to return a JSON array of order types for this request.
        RequestParams params = new RequestParams(listUrl + "?client=android");
        x.http().get(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                // The body is cached before parsing, and parseOrderTypes removes it again if it
                // turns out not to parse.
                helper.putString(Md5Utils.md5(listUrl + "?client=android" + MainActivity.userId), result);
                parseOrderTypes(result);
            }

            @Override
            public void onCancelled(CancelledException cex) {
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // Clears the stored digest so the next onRefreshFinished sees a difference and
                // fetches again.
                PreferenceUtils.putString2(ViewUtils.getContext(), "order_type_md5", "");
            }

            @Override
            public void onFinished() {
            }
        });
    }

    /**
     * 绑定数据到listview列表中
     */
    protected void bindList() {
        // A null or empty list shows the no-data view and does not touch the adapter.
        if (orderTypes != null && orderTypes.size() > 0) {
            // Reverses the list in place, so the order shown is the opposite of the server's, e.g.
            // a reply of [A, B, C] is shown as C, B, A.
            Collections.reverse(orderTypes);
            // Each bind creates a new adapter wrapping the same list object held in orderTypes.
            adapter = new OrderTypeAdapter(orderTypes);
            refreshList.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            loadingLayout.setVisibility(View.GONE);
            noDataLayout.setVisibility(View.GONE);
        } else {
            loadingLayout.setVisibility(View.GONE);
            noDataLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 新增订单类型对话框
     */
    public void showAddDialog() {
        // Shares the update layout but hides the status row, because new types are always sent
        // with status 1.
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
        dialog.setCustomTitle(ViewUtils.createBoldTextView(activity, "新增订单类型"));
        View view = View.inflate(activity, R.layout.order_type_update, null);
        final EditText et_name = (EditText) view
                .findViewById(R.id.soi_update_name);
        final TextView tv_warehouse = (TextView) view
                .findViewById(R.id.soi_update_warehouse);
        tv_warehouse.setText("出库");
        // Resets the shared field to the default shown in the text view, so a value left over from
        // an earlier dialog is not sent.
        warehouseOperation = 0;
        tv_warehouse.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                showWarehousePicker(tv_warehouse);
            }
        });
        view.findViewById(R.id.ll_order_type_status).setVisibility(View.GONE);
        final EditText et_sort = (EditText) view
                .findViewById(R.id.soi_update_sort);
        dialog.setView(view);
		// 空实现, 显示后再替换按钮点击监听, 使对话框不会自动关闭
        dialog.setPositiveButton("保存",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        // Shown before the button is fetched, because getButton returns null until the dialog is
        // visible.
        final AlertDialog alertDialog = dialog.create();
        alertDialog.show();
        // This listener replaces the builder's no-op one, so a blank name keeps the dialog open
        // with a toast.
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        if (LabelUtils.isBlank(et_name.getText().toString().trim())) {
                            ToastUtils.showToast(activity, "订单类型名称不能为空");
                        } else {
							saved = true;
                            // The callback uses the name and warehouse operation sent. The sort, by
                            // contrast, is read from the view when the reply arrives.
                            orderTypeName = et_name.getText().toString().trim();
                            final String sentName = orderTypeName;
                            final int sentWarehouse = warehouseOperation;
                            String url1 = MainActivity.serverDomain
                                    + "/salestype/add?client=android";
                            // Parameters are appended as typed, the name URL-encoded, e.g.
                            // ".../salestype/add?client=android&name=X&warehouse_operation=0&status=1&sort=3".
                            String url2 = url1 + "&name=" + Uri.encode(orderTypeName);
                            String url3 = url2 + "&warehouse_operation=" + warehouseOperation;
                            // Each new type is created as enabled, matching info.status = 1 below.
                            String url4 = url3 + "&status=1";
                            String url5 = url4 + "&sort="
                                    + et_sort.getText().toString().trim();
                            RequestParams params = new RequestParams(url5);
                            x.http().get(params, new Callback.CommonCallback<String>() {
                                @Override
                                public void onSuccess(String result) {
                                    try {
                                        JSONObject object = new JSONObject(result);
                                        int status = object.getInt("response_code");
                                        switch (status) {
                                            case 200:
                                                ToastUtils.showToast(activity, "新增订单类型成功");
                                                // Throws JSONException, which is caught below, if a
                                                // 200 reply has no insert_id, and in that case
                                                // nothing is added to the list.
                                                int insertId = object.getInt("insert_id");
                                                OrderTypeInfo info = new OrderTypeInfo();
                                                info.id = insertId;
                                                info.name = sentName;
                                                info.warehouse_operation = sentWarehouse;
                                                info.status = 1;
                                                try {
                                                    info.sort = Integer.parseInt(et_sort.getText().toString().trim());
                                                } catch (NumberFormatException e) {
                                                    // Keeps sort 0 when the field is not a number.
                                                }
                                                // The list can be null when the last parse produced
                                                // nothing, so a new one is created before inserting.
                                                if (orderTypes == null) {
                                                    orderTypes = new ArrayList<>();
                                                }
                                                // Inserted at the front, so the new type appears at
                                                // the top of the list.
                                                orderTypes.add(0, info);
                                                // The first item of an empty list has no adapter yet.
                                                if (orderTypes.size() == 1) {
                                                    bindList();
                                                } else {
                                                    adapter.notifyDataSetChanged();
                                                }
                                                // Reloads the app's initial data so the new type is
                                                // available elsewhere. The cached list response is
                                                // not updated here.
                                                MainActivity.loadInitData();
                                                break;
                                            case 300:
                                                ToastUtils.showToast(activity, "填写不完整");
                                                break;
                                            case 400:
                                                ToastUtils.showToast(activity, "名称已经存在了");
                                                break;
                                        }
                                    } catch (JSONException e) {
                                        LogUtils.info("JSON解析错误: ToolOrderType解析新增订单类型数据出错");
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onCancelled(CancelledException cex) {
                                }

                                @Override
                                public void onError(Throwable ex, boolean isOnCallback) {
                                    ToastUtils.showToast(activity, "新增失败");
                                }

                                @Override
                                public void onFinished() {
                                }
                            });
                            if (saved) {
                                alertDialog.dismiss();
                            }
                        }
                    }
                });
    }



}
