/*
 * Shows the orders from the /order/list endpoint for the chosen dates, user and order type, under
 * a header with the order count and the total labelled 销售额. loadData first looks for the last
 * response stored through helper, under an MD5 key of server domain, MainActivity.userId and path.
 * It calls onDataChanged for a GET only when nothing is stored. Both paths read the header from
 * the top-level JSON, cut the "orders" array out as text, parse it into the orders field in
 * onQueryChanged and redraw the list in onSortChanged. A stored response that fails to parse is
 * removed, so the next load fetches again.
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

/**
 * 销售金额
 */
public class SalesListPager extends OrderFragment {
    /**
     * A successful parse replaces this field, and onDataChanged nulls it before each request; the
     * sort button handler reads the field at click time, not a copy.
     */
    private ArrayList<OrderInfo> orders;

    public SalesListPager(Activity activity) {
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
            LogUtils.info("JSON解析错误: SalesListPager解析订单数据出错");

            // This key must match the one putString uses (serverDomain + userId + urlPath +
            // "?client=android") so the bad entry is removed and the next load fetches again.
            helper.remove(Md5Utils.md5(MainActivity.serverDomain + MainActivity.userId + urlPath + "?client=android"));// 删除错误的缓存数据
        }
    }

    @Override
    public void loadData() {
        super.loadData();

        // "/order/list?client=android" equals urlPath + "?client=android" once onPrepare has run,
        // so this reads the entry that onSuccess writes.
        String data = helper.getString(Md5Utils.md5(MainActivity.serverDomain + MainActivity.userId + "/order/list?client=android"));
        if(LabelUtils.isBlank(data)) {
            onDataChanged();
        } else {
            try {
                // A missing orders_quantity or total throws and removes the stored entry, yet the
                // steps below still extract the orders from the same text.
                JSONObject json = new JSONObject(data);
                totalView.setText("订单数 " + json.getString("orders_quantity") + "    销售额 " + json.getString("total"));

                // 显示开始日期、结束日期、订单数量和销售总额
                titleLayout1.setVisibility(View.VISIBLE);
                titleLayout2.setVisibility(View.VISIBLE);
                totalView.setVisibility(View.VISIBLE);
            } catch(JSONException e) {
                e.printStackTrace();
                LogUtils.info("JSON解析错误: SalesListPager解析页面头部数据出错");

                helper.remove(Md5Utils.md5(MainActivity.serverDomain + MainActivity.userId + "/order/list?client=android"));// 删除错误的缓存数据
            }
            String[] temp = data.split("\"orders\":");
            if(temp.length < 2) {
                helper.remove(Md5Utils.md5(MainActivity.serverDomain + MainActivity.userId + "/order/list?client=android"));// 删除错误的缓存数据
                onDataChanged();
                return;
            }
            // Assumes "orders" is the last top-level key: {"total":"9","orders":[{"id":1}]} splits
            // to [{"id":1}]}, and dropping the final character leaves [{"id":1}].
            data = temp[1].substring(0, temp[1].length() - 1);

            onQueryChanged(data);
            fetchRemoteHash();
            onSortChanged();
        }
    }

    @Override
    public void onPrepare() {
        // Both the request URL and the storage key are built from urlPath, so it has to be set
        // before either is used.
        urlPath = "/order/list";
    }

    @Override
    protected void onDataChanged() {
        onPrepare();

        // Clearing first means that if the new response cannot be parsed, onSortChanged shows the
        // empty state instead of the previous orders.
        orders= null;
        String fix = urlPath.contains("?") ? "&" : "?";
        String url = MainActivity.serverDomain + urlPath + fix + "client=android";
        url += "&from_date=" + fromDateView.getText().toString().trim();
        url += "&to_date=" + toDateView.getText().toString().trim();

        // Only a user whose stored rights contain 销售管理 can pick another user or everyone (a blank
        // userId sends user_id=all); others are limited to their own stored user_id.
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

                // The raw body is stored before parsing, and the key has no dates or filters, so
                // each fetch overwrites the single entry for this path and MainActivity.userId.
                helper.putString(Md5Utils.md5(MainActivity.serverDomain + MainActivity.userId + urlPath + "?client=android"), data);

                try {
                    JSONObject json = new JSONObject(data);
                    fromDateView.setText(json.getString("from_date"));
                    toDateView.setText(json.getString("to_date"));
                    userView.setText(userView.getText().toString().trim());
                    typeView.setText(typeView.getText().toString().trim());
                    totalView.setText("订单数 " + json.getString("orders_quantity") + "    销售额 " + json.getString("total"));

                    // 显示开始日期、结束日期、订单数量和销售总额
                    titleLayout1.setVisibility(View.VISIBLE);
                    titleLayout2.setVisibility(View.VISIBLE);
                    totalView.setVisibility(View.VISIBLE);
                } catch(JSONException e) {
                    LogUtils.info("JSON解析错误: SalesListPager解析页面头部数据出错");
                    e.printStackTrace();

                    helper.remove(Md5Utils.md5(MainActivity.serverDomain + MainActivity.userId + urlPath + "?client=android"));// 删除错误的缓存数据
                }

                // When the marker is missing, this path removes the entry but does not refetch;
                // onSortChanged then finds orders null and shows the empty state.
                String[] temp = data.split("\"orders\":");
                if(temp.length < 2) {
                    helper.remove(Md5Utils.md5(MainActivity.serverDomain + MainActivity.userId + urlPath + "?client=android"));// 删除错误的缓存数据
                    onSortChanged();
                    return;
                }

                data = temp[1].substring(0, temp[1].length() - 1);
                onQueryChanged(data);
                onSortChanged();
            }
            @Override
            public void onError(Throwable throwable, boolean b) {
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
        // Rebuilds the list with a new OrderAdapter on each call rather than sorting; a null or
        // empty list shows the no-data view, hides the totals line and detaches the adapter.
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
