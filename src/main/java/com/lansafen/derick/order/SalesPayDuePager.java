/*
 * Lists the orders from the /order/due endpoint, filtered by date range, user and order type,
 * under a header with the order count and the total labelled 欠款额. A copy of the last response,
 * kept through helper under an MD5 key of server domain, MainActivity.userId and path, is shown
 * first when present. Otherwise onDataChanged issues the GET, stores the body and parses it. Each
 * path sets the header from the top-level JSON, cuts the "orders" array out as text for
 * onQueryChanged and redraws via onSortChanged. Entries that fail to parse are deleted, so the
 * next load goes to the server.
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

public class SalesPayDuePager extends OrderFragment {
    /**
     * Null initially, and again from the start of each fetch until onQueryChanged parses a
     * response.
     */
    private ArrayList<OrderInfo> orders;

    public SalesPayDuePager(Activity activity) {
        super(activity);
    }

    @Override
    public View createView() {
        return super.createView();
    }

    @Override
    protected void onQueryChanged(String jsonText) {
        try {
            orders = new Gson().fromJson(jsonText, new TypeToken<List<OrderInfo>>() { }.getType());
        } catch(JsonParseException e1) {
            e1.printStackTrace();
            LogUtils.info("JSON解析错误: SalesPayDuePager解析订单数据出错");

            helper.remove(Md5Utils.md5(MainActivity.serverDomain + MainActivity.userId + urlPath + "?client=android"));// 删除错误的缓存数据
        }
    }

    @Override
    public void loadData() {
        super.loadData();

        String data = helper.getString(Md5Utils.md5(MainActivity.serverDomain + MainActivity.userId + "/order/due?client=android"));
        // Blank means nothing is stored, or the entry was removed after an earlier failure, so the
        // data is requested instead.
        if(LabelUtils.isBlank(data)) {
            onDataChanged();
        } else {
            try {
                JSONObject json = new JSONObject(data);
                totalView.setText("订单数 " + json.getString("orders_quantity") + "    欠款额 " + json.getString("total"));

                // 显示开始日期、结束日期、订单数量和销售总额
                titleLayout1.setVisibility(View.VISIBLE);
                titleLayout2.setVisibility(View.VISIBLE);
                totalView.setVisibility(View.VISIBLE);
            } catch(JSONException e1) {
                e1.printStackTrace();
                LogUtils.info("JSON解析错误: SalesPayDuePager解析页面头部数据出错");

                helper.remove(Md5Utils.md5(MainActivity.serverDomain + MainActivity.userId + "/order/due?client=android"));// 删除错误的缓存数据
            }
            String[] temp = data.split("\"orders\":");
            if(temp.length > 1) {
                // Drops the closing brace of the outer object: for
                // {"total":"50","orders":[{"id":2}]}, temp[1] is [{"id":2}]}, leaving [{"id":2}].
                data = temp[1].substring(0, temp[1].length() - 1);

                onQueryChanged(data);
            } else {
                helper.remove(Md5Utils.md5(MainActivity.serverDomain + MainActivity.userId + "/order/due?client=android"));// 删除错误的缓存数据
                // The return keeps fetchRemoteHash and onSortChanged from running while the new
                // request is still pending.
                onDataChanged();
                return;
            }
            fetchRemoteHash();
            onSortChanged();
        }
    }

    @Override
    public void onPrepare() {
        urlPath = "/order/due";
    }

    @Override
    protected void onDataChanged() {
        onPrepare();

        orders= null;
        // The separator is "?" for "/order/due", which carries no query yet, so the URL starts
        // <domain>/order/due?client=android&from_date=...
        String fix = urlPath.contains("?") ? "&" : "?";
        String url = MainActivity.serverDomain + urlPath + fix + "client=android";
        url += "&from_date=" + fromDateView.getText().toString().trim();
        url += "&to_date=" + toDateView.getText().toString().trim();

        if(DbHelper.getSettingValue("rights", "").contains("销售管理")) {
            // Users whose rights setting contains 销售管理 send the selected userId, or user_id=all
            // when none is chosen; a blank typeId likewise sends order_type_id=all.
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

                // Stored before any parsing; the later removes in this callback undo this write
                // when the body turns out malformed.
                helper.putString(Md5Utils.md5(MainActivity.serverDomain + MainActivity.userId + urlPath + "?client=android"), data);

                try {
                    JSONObject json = new JSONObject(data);
                    fromDateView.setText(json.getString("from_date"));
                    toDateView.setText(json.getString("to_date"));
                    // userView and typeView are only re-set to their own trimmed text; the
                    // response supplies just the dates and the totals.
                    userView.setText(userView.getText().toString().trim());
                    typeView.setText(typeView.getText().toString().trim());
                    totalView.setText("订单数 " + json.getString("orders_quantity") + "    欠款额 " + json.getString("total"));

                    // 显示开始日期、结束日期、订单数量和销售总额
                    titleLayout1.setVisibility(View.VISIBLE);
                    titleLayout2.setVisibility(View.VISIBLE);
                    totalView.setVisibility(View.VISIBLE);
                } catch(JSONException e1) {
                    LogUtils.info("JSON解析错误: SalesPayDuePager解析页面头部数据出错");
                    e1.printStackTrace();

                    helper.remove(Md5Utils.md5(MainActivity.serverDomain + MainActivity.userId + urlPath + "?client=android"));// 删除错误的缓存数据
                }

                String[] temp = data.split("\"orders\":");

                if(temp.length > 1) {
                    data = temp[1].substring(0, temp[1].length() - 1);
                    onQueryChanged(data);
                } else {
                    // Unlike loadData, a missing marker here triggers no new request; orders stays
                    // null and onSortChanged shows the empty state.
                    helper.remove(Md5Utils.md5(MainActivity.serverDomain + MainActivity.userId + urlPath + "?client=android"));// 删除错误的缓存数据
                }
                onSortChanged();
            }
            @Override
            public void onError(Throwable throwable, boolean b) {
                // Request errors go to onReloadFailed; loadingLayout, shown in onStarted, is not
                // hidden here.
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
        // Builds a fresh OrderAdapter over the current orders each time; with none, the no-data
        // view appears, the totals line hides and the old adapter is detached.
        if(orders != null && orders.size() > 0) {
            adapter = new OrderAdapter(orders);
            listView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            noDataLayout.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.GONE);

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
