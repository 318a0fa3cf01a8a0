/*
 * Lists the orders from the /order/pay endpoint, filtered by dates, user and order type, under a
 * header with the order count and the total labelled 收款额. loadData shows the last response stored
 * through helper, under an MD5 key of server domain, MainActivity.userId and path. If none is
 * stored, it calls onDataChanged to request one. The stored path cuts the "orders" array out of
 * the raw text, while onSuccess finds it by parsing the body as a JSON tree. Both hand the array
 * text to onQueryChanged, onSortChanged redraws the list, and bodies that fail to parse are
 * removed from storage.
 */
package com.lansafen.derick.order;

import android.app.Activity;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.lansafen.derick.domain.OrderInfo;
import com.lansafen.derick.ui.activity.MainActivity;
import com.lansafen.derick.util.DbHelper;
import com.lansafen.derick.util.LabelUtils;
import com.lansafen.derick.util.LogUtils;
import com.lansafen.derick.util.Md5Utils;
import com.lansafen.derick.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class SalesPayPager extends OrderFragment {
    /**
     * Nulled before each request and replaced by each successful parse; onSortChanged and the sort
     * button handler read it.
     */
    private ArrayList<OrderInfo> orders;

    public SalesPayPager(Activity activity) {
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
            LogUtils.info("JSON解析错误: SalesPayPager解析订单数据出错");

            // This key matches the one putString writes in onSuccess, so the stored bad response
            // is the one deleted.
            helper.remove(Md5Utils.md5(MainActivity.serverDomain + MainActivity.userId + urlPath + "?client=android"));// 删除错误的缓存数据
        }
    }

    @Override
    public void loadData() {
        super.loadData();

        // The key text matches urlPath + "?client=android" as written in onSuccess, once onPrepare
        // has set "/order/pay".
        String data = helper.getString(Md5Utils.md5(MainActivity.serverDomain + MainActivity.userId + "/order/pay?client=android"));
        if(LabelUtils.isBlank(data)) {
            onDataChanged();
        } else {
            try {
                JSONObject json = new JSONObject(data);
                totalView.setText("订单数 " + json.getString("orders_quantity") + "    收款额 " + json.getString("total"));

                // 显示开始日期、结束日期、订单数量和销售总额
                titleLayout1.setVisibility(View.VISIBLE);
                titleLayout2.setVisibility(View.VISIBLE);
                totalView.setVisibility(View.VISIBLE);
            } catch(JSONException e) {
                LogUtils.info("JSON解析错误: SalesPayPager解析页面头部缓存数据出错");
                e.printStackTrace();

                helper.remove(Md5Utils.md5(MainActivity.serverDomain + MainActivity.userId + "/order/pay?client=android"));// 删除错误的缓存数据
            }
            String[] temp = data.split("\"orders\":");
            // Without the "orders" marker there is nothing to list, so the stored body is removed
            // and a new request is made; the return skips the hash check and the redraw.
            if(temp.length < 2) {
                helper.remove(Md5Utils.md5(MainActivity.serverDomain + MainActivity.userId + "/order/pay?client=android"));// 删除错误的缓存数据
                onDataChanged();
                return;
            }
            // The cut assumes "orders" closes the object: {"total":"7","orders":[{"id":4}]} leaves
            // [{"id":4}]} after the split and [{"id":4}] after dropping the last character.
            data = temp[1].substring(0, temp[1].length() - 1);

            onQueryChanged(data);
            fetchRemoteHash();
            onSortChanged();
        }
    }

    @Override
    public void onPrepare() {
        // urlPath feeds both the URL and the storage key, so it is set before either is built.
        urlPath = "/order/pay";
    }

    @Override
    protected void onDataChanged() {
        onPrepare();

        orders= null;
        String fix = urlPath.contains("?") ? "&" : "?";
        String url = MainActivity.serverDomain + urlPath + fix + "client=android";
        url += "&from_date=" + fromDateView.getText().toString().trim();
        url += "&to_date=" + toDateView.getText().toString().trim();

        // With the 销售管理 right the chosen userId is sent, or user_id=all if it is blank; otherwise
        // only the user_id stored in settings.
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

                // The body is stored first; any failed parse below removes it again with the same
                // key.
                helper.putString(Md5Utils.md5(MainActivity.serverDomain + MainActivity.userId + urlPath + "?client=android"), data);

                try {
                    JSONObject json = new JSONObject(data);
                    // The dates shown afterwards are those returned in the response, not
                    // necessarily what was typed.
                    fromDateView.setText(json.getString("from_date"));
                    toDateView.setText(json.getString("to_date"));
                    userView.setText(userView.getText().toString().trim());
                    typeView.setText(typeView.getText().toString().trim());
                    totalView.setText("订单数 " + json.getString("orders_quantity") + "    收款额 " + json.getString("total"));

                    // 显示开始日期、结束日期、订单数量和销售总额
                    titleLayout1.setVisibility(View.VISIBLE);
                    titleLayout2.setVisibility(View.VISIBLE);
                    totalView.setVisibility(View.VISIBLE);
                } catch(JSONException e) {
                    e.printStackTrace();
                    LogUtils.info("JSON解析错误: SalesPayPager解析页面头部服务器返回数据出错");

                    helper.remove(Md5Utils.md5(MainActivity.serverDomain + MainActivity.userId + urlPath + "?client=android"));// 删除错误的缓存数据
                }

                String list = null;
                try {
                    // Parsing the whole body as a tree and re-serializing the "orders" member
                    // gives onQueryChanged the array text wherever that key sits among the
                    // top-level keys.
                    JsonElement root = new JsonParser().parse(data);
                    // A body that is not an object or has no "orders" leaves list null; malformed
                    // text throws JsonParseException, which also leaves list null.
                    if(root.isJsonObject() && root.getAsJsonObject().has("orders")) {
                        list = root.getAsJsonObject().get("orders").toString();
                    }
                } catch(JsonParseException e) {
                    e.printStackTrace();
                }
                if(list != null) {
                    onQueryChanged(list);
                } else {
                    // No orders array means the stored body is dropped; orders is still null from
                    // the start of the fetch, so onSortChanged shows the empty state.
                    helper.remove(Md5Utils.md5(MainActivity.serverDomain + MainActivity.userId + urlPath + "?client=android"));// 删除错误的缓存数据
                }
                onSortChanged();
            }
            @Override
            public void onError(Throwable throwable, boolean b) {
                // Logs the failure, shows a 网络请求失败 toast on the activity, then passes control to
                // onReloadFailed.
                LogUtils.info("网络请求错误: SalesPayPager获取订单数据失败");
                ToastUtils.showToast(activity, "网络请求失败");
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
        // Rebuilds with a new OrderAdapter on each call and wires the sort button only when orders
        // exist; otherwise it shows noDataLayout, hides totalView and clears the list.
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
