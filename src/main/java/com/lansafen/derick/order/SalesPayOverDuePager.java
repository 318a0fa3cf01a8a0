/*
 * Lists the orders from the /order/overdue endpoint for the chosen dates, user and order type,
 * under a header with the order count and the total labelled 逾期总额. loadData shows the response
 * last stored through helper, keyed by an MD5 of server domain, MainActivity.userId and path. It
 * falls back to a network request in onDataChanged when none is stored. Either way the header
 * comes from the top-level JSON, and the "orders" array is cut out as text and parsed by
 * onQueryChanged into the orders field. onSortChanged then redraws the list, and stored bodies
 * that fail to parse are removed so the next load refetches.
 */
package com.lansafen.derick.order;

import android.app.Activity;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.lansafen.derick.domain.OrderInfo;
import com.lansafen.derick.ui.activity.MainActivity;
import com.lansafen.derick.util.DbHelper;
import com.lansafen.derick.util.LabelUtils;
import com.lansafen.derick.util.LogUtils;
import com.lansafen.derick.util.Md5Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class SalesPayOverDuePager extends OrderFragment {
    /**
     * Read by onSortChanged and, at click time, by the sort button handler; onDataChanged nulls it
     * before each request.
     */
    private ArrayList<OrderInfo> orders;

    public SalesPayOverDuePager(Activity activity) {
        super(activity);
    }

    @Override
    public View createView() {
        return super.createView();
    }

    @Override
    protected void onQueryChanged(String jsonOrders) {
        try {
            orders = new Gson().fromJson(jsonOrders, new TypeToken<List<OrderInfo>>() { }.getType());
        } catch(JsonParseException e) {
            e.printStackTrace();
            LogUtils.info("JSON解析错误: SalesPayOverDuePager解析订单数据出错");

            // Same key as putString in onSuccess, so the failing stored response is what gets
            // deleted.
            helper.remove(Md5Utils.md5(MainActivity.serverDomain + MainActivity.userId + urlPath + "?client=android"));// 删除错误的缓存数据
        }
    }

    @Override
    public void loadData() {
        super.loadData();

        // Same key that onSuccess writes once urlPath is "/order/overdue"; changing either side
        // alone makes the stored data unreachable.
        String data = helper.getString(Md5Utils.md5(MainActivity.serverDomain + MainActivity.userId + "/order/overdue?client=android"));
        if(LabelUtils.isBlank(data)) {
            onDataChanged();
        } else {
            try {
                // Header parsing is separate from the list: if orders_quantity or total is
                // missing, the entry is removed, but the orders below are still extracted and
                // shown.
                JSONObject json = new JSONObject(data);
                totalView.setText("订单数 " + json.getString("orders_quantity") + "    逾期总额 " + json.getString("total"));

                // 显示开始日期、结束日期、订单数量和销售总额
                titleLayout1.setVisibility(View.VISIBLE);
                titleLayout2.setVisibility(View.VISIBLE);
                totalView.setVisibility(View.VISIBLE);
            } catch(JSONException e) {
                LogUtils.info("JSON解析错误: SalesPayOverDuePager解析页面头部数据出错");
                e.printStackTrace();

                helper.remove(Md5Utils.md5(MainActivity.serverDomain + MainActivity.userId + "/order/overdue?client=android"));// 删除错误的缓存数据
            }
            String[] temp = data.split("\"orders\":");
            if(temp.length < 2) {
                helper.remove(Md5Utils.md5(MainActivity.serverDomain + MainActivity.userId + "/order/overdue?client=android"));// 删除错误的缓存数据
                onDataChanged();
                return;
            }
            // With {"total":"80","orders":[{"id":3}]}, temp[1] is [{"id":3}]}, and cutting one
            // character gives the array [{"id":3}].
            data = temp[1].substring(0, temp[1].length() - 1);

            onQueryChanged(data);
            // System.gc only asks the runtime for a collection; nothing after it depends on one
            // having run.
            System.gc();
            fetchRemoteHash();
            onSortChanged();
        }
    }

    @Override
    public void onPrepare() {
        // Must run before urlPath is read for the URL or the storage key; onDataChanged calls it
        // first.
        urlPath = "/order/overdue";
    }

    @Override
    protected void onDataChanged() {
        onPrepare();

        orders= null;
        String fix = urlPath.contains("?") ? "&" : "?";
        String url = MainActivity.serverDomain + urlPath + fix + "client=android";
        url += "&from_date=" + fromDateView.getText().toString().trim();
        url += "&to_date=" + toDateView.getText().toString().trim();

        // The 销售管理 right decides whose orders are requested: with it, the chosen userId or all;
        // without it, the user_id stored in settings.
        if(DbHelper.getSettingValue("rights", "").contains("销售管理")) {
            url += LabelUtils.isBlank(userId) ? "&user_id=all" : "&user_id=" + userId;
        } else {
            url += "&user_id=" + DbHelper.getSettingValue("user_id", "");
        }
        url += LabelUtils.isBlank(typeId) ? "&order_type_id=all" : "&order_type_id=" + typeId;

        RequestParams params = new RequestParams(url);
        x.http().get(params, new Callback.ProgressCallback<String>() {
            @Override
            public void onSuccess(String data) {
                loadingLayout.setVisibility(View.GONE);

                // Written before parsing and keyed without dates or filters, so a later loadData
                // shows this response even if the filter views have changed since.
                helper.putString(Md5Utils.md5(MainActivity.serverDomain + MainActivity.userId + urlPath + "?client=android"), data);

                try {
                    JSONObject json = new JSONObject(data);
                    // The date views take the from_date and to_date sent back in the response,
                    // replacing what the user typed.
                    fromDateView.setText(json.getString("from_date"));
                    toDateView.setText(json.getString("to_date"));
                    userView.setText(userView.getText().toString().trim());
                    typeView.setText(typeView.getText().toString().trim());
                    totalView.setText("订单数 " + json.getString("orders_quantity") + "    逾期总额 " + json.getString("total"));

                    // 显示开始日期、结束日期、订单数量和销售总额
                    titleLayout1.setVisibility(View.VISIBLE);
                    titleLayout2.setVisibility(View.VISIBLE);
                    totalView.setVisibility(View.VISIBLE);
                } catch(JSONException e) {
                    LogUtils.info("JSON解析错误: SalesPayOverDuePager解析页面头部数据出错");
                    e.printStackTrace();

                    helper.remove(Md5Utils.md5(MainActivity.serverDomain + MainActivity.userId + urlPath + "?client=android"));// 删除错误的缓存数据
                }

                String[] temp = data.split("\"orders\":");

                if(temp.length > 1) {
                    data = temp[1].substring(0, temp[1].length() - 1);
                    onQueryChanged(data);
                } else {
                    // A body without the marker is removed but not requested again; orders is
                    // still null from onDataChanged, so onSortChanged shows the empty state.
                    helper.remove(Md5Utils.md5(MainActivity.serverDomain + MainActivity.userId + urlPath + "?client=android"));// 删除错误的缓存数据
                }
                onSortChanged();
            }
            @Override
            public void onError(Throwable throwable, boolean b) {
                // Request errors are handed to onReloadFailed; nothing is logged or stored here.
                onReloadFailed();
            }
            @Override
            public void onCancelled(CancelledException throwable) {}
            @Override
            public void onFinished() {}
            @Override
            public void onWaiting() {}

            @Override
            public void onStarted() {
                loadingLayout.setVisibility(View.VISIBLE);
            }
            @Override
            public void onLoading(long total, long upload, boolean fromCache) {}
        });
    }

    @Override
    protected void onSortChanged() {
        // Each call wraps the current orders in a new OrderAdapter; a null or empty list shows
        // noDataLayout, hides totalView and detaches the adapter.
        if(orders != null && orders.size() > 0) {
            adapter = new OrderAdapter(orders);
            listView.setAdapter(adapter);
            noDataLayout.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.GONE);
            adapter.notifyDataSetChanged();

            // 调用排序菜单
            sortButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showSortMenu(orders, sortButton);
                }
            });
        } else {
            noDataLayout.setVisibility(View.VISIBLE);
            totalView.setVisibility(View.GONE);
            listView.setAdapter(null);
        }
    }
}
