/*
 * Shows paid purchase orders from the /purchase/pay endpoint, drawing a cached response first and
 * then checking the server for changes. loadData rebuilds searchQuery from the views, reads the
 * response cached under a hash of it, and draws its header and orders. onSuppliersLoaded then asks
 * the server for a digest and calls onRefreshData when it differs from the stored one;
 * onRefreshData caches the new response and feeds its orders array through onQuery into orderList
 * and onSorted. Header and orders are parsed in separate steps, so a bad header does not stop the
 * list from being drawn.
 */
package com.lansafen.derick.purchase;

import android.app.Activity;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.lansafen.derick.domain.PurchaseInfo;
import com.lansafen.derick.ui.activity.MainActivity;
import com.lansafen.derick.util.LabelUtils;
import com.lansafen.derick.util.LogUtils;
import com.lansafen.derick.util.Md5Utils;
import com.lansafen.derick.util.PreferenceUtils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * 采购管理-已付款单据子界面
 */

public class PurchasePayDonePager extends PurchasePage {

    public PurchasePayDonePager(Activity activity) {
        super(activity);
    }

    @Override
    public View createView() {
        View view = super.createView();
        return view;
    }

    @Override
    protected void onQuery(String strJson) {
        try {
            Gson gson = new Gson();
            // Gson needs the TypeToken to build a List of PurchaseInfo; the input is the orders
            // array alone, not the whole response.
            orderList = gson.fromJson(strJson, new TypeToken<List<PurchaseInfo>>(){}.getType());
            onSorted();
        } catch (JsonParseException e) {
            // When the array does not parse, the list on screen stays as it was and the cache
            // entry is removed, so the next loadData goes to the network.
            LogUtils.info("JSON解析错误: PurchasePayDone解析订单数据出错");
            e.printStackTrace();
            helper.remove(Md5Utils.md5(MainActivity.userId + searchQuery + "?client=android"));
        }
    }

    @Override
    public void loadData() {
        super.loadData();
        // Building searchQuery before the lookup makes the cache key follow the dates and filters
        // now in the views, so changing a filter reads a different entry.
        onBeforeRefresh();
        //先获取缓存数据
        String strJson = helper.getString(Md5Utils.md5(MainActivity.userId + searchQuery + "?client=android"));
        if (LabelUtils.isBlank(strJson)) {
            // 调用联网请求方法, 联网请求数据加载页面
            onRefreshData();
        } else {
            try {
                JSONObject jsonHeader = new JSONObject(strJson);
                totalView.setText("订单数 " + jsonHeader.getString("orders_quantity") + "    已付额 " + jsonHeader.getString("total"));
                titleLayout1.setVisibility(View.VISIBLE);
                titleLayout2.setVisibility(View.VISIBLE);
            } catch (JSONException e) {
                LogUtils.info("JSON解析错误: PurchasePayDonePager解析页面头部数据出错");
                e.printStackTrace();
                // The entry is dropped, but the orders below are still parsed from the same text.
                helper.remove(Md5Utils.md5(MainActivity.userId + searchQuery + "?client=android"));
            }

            // 解析订单数据
            String[] jsonOrder = strJson.split("\"orders\":");
            if (jsonOrder.length > 1) {
                // Example: a response ending in "orders":[{"a":1}]} leaves the piece [{"a":1}]};
                // cutting its last character gives [{"a":1}]. The orders array must close the
                // outer object for this to yield a valid array.
                String strOrderJson = jsonOrder[1].substring(0, jsonOrder[1].length() - 1);
                onQuery(strOrderJson);
            } else {
                // Cached text with no orders key is replaced by a network request.
                onRefreshData();
            }
        }
        onSuppliersLoaded();
        if (supplierList != null && supplierList.size() > 0) {
            onSorted();
        }
    }

    @Override
    protected void onSuppliersLoaded() {
        // The md5 variant of the query returns a digest, compared with the value under
        // md5(searchQuery + userId); that value defaults to "", so a first check that returns a
        // non-empty digest triggers a refresh.
        RequestParams request = new RequestParams(searchQuery + "&client=md5");
        x.http().get(request, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                if (!result.equals(PreferenceUtils.getString2(activity, Md5Utils.md5(searchQuery + MainActivity.userId), ""))) {

                    PreferenceUtils.putString2(activity, Md5Utils.md5(searchQuery + MainActivity.userId), result);

                    onRefreshData();
                }
            }

            // A failed or cancelled digest request leaves the cached page on screen.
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

    @Override
    public void onRefreshData() {

        // loadingLayout is not shown here, only hidden on success; orderList is cleared so a
        // response without orders shows the empty state.
        orderList = null;
        RequestParams request = new RequestParams(searchQuery + "&client=android");
        x.http().get(request, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                loadingLayout.setVisibility(View.GONE);
                // Cached before parsing; the removals below take back any response that fails to
                // parse.
                helper.putString(Md5Utils.md5(MainActivity.userId + searchQuery + "?client=android"), result);

                // 解析页面头部数据
                String strJson = result;
                try {
                    JSONObject jsonHeader = new JSONObject(strJson);
                    // The server's dates overwrite the views, so the next URL uses the reported
                    // range.
                    fromDateView.setText(jsonHeader.getString("from_date"));
                    toDateView.setText(jsonHeader.getString("to_date"));
                    userView.setText(userView.getText().toString().trim());
                    typeView.setText(typeView.getText().toString().trim());
                    totalView.setText("订单数 " + jsonHeader.getString("orders_quantity") + "    已付额 " + jsonHeader.getString("total"));
                    titleLayout1.setVisibility(View.VISIBLE);
                    titleLayout2.setVisibility(View.VISIBLE);
                    totalView.setVisibility(View.VISIBLE);
                } catch (JSONException e) {
                    LogUtils.info("JSON解析错误: PurchasePayDone解析页面头部数据出错");
                    e.printStackTrace();
                    helper.remove(Md5Utils.md5(MainActivity.userId + searchQuery + "?client=android"));
                }

                // 解析订单数据
                String[] jsonOrder = strJson.split("\"orders\":");
                if (jsonOrder.length > 1) {
                    String strOrderJson = jsonOrder[1].substring(0, jsonOrder[1].length() - 1);
                    onQuery(strOrderJson);
                } else {
                    // With no orders key, the entry is removed and onSorted, finding orderList
                    // null, shows the empty state.
                    helper.remove(Md5Utils.md5(MainActivity.userId + searchQuery + "?client=android"));
                    onSorted();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                onRefreshFailed();
            }

            @Override
            public void onCancelled(CancelledException cex) {
                // Emptying the stored digest makes the next digest check differ, which reloads the
                // data.
                PreferenceUtils.putString2(activity, Md5Utils.md5(searchQuery + MainActivity.userId), "");
            }

            @Override
            public void onFinished() {

            }
        });
    }

    @Override
    public void onBeforeRefresh() {
        // Example: rights containing 采购管理, user filter 7 and no type filter give serverDomain +
        // "/purchase/pay?from_date=<from>&to_date=<to>&user_id=7&order_type_id=all".
        String queryUrl = MainActivity.serverDomain + "/purchase/pay";
        // 日期范围
        queryUrl += ("?from_date=" + fromDateView.getText().toString().trim());
        queryUrl += ("&to_date=" + toDateView.getText().toString().trim());

        // 用户选择
        if (PreferenceUtils.getString2(activity, "rights", "").contains("采购管理")) {
            if (!LabelUtils.isBlank(userFilter)) {
                queryUrl += ("&user_id=" + userFilter);
            } else {
                queryUrl += "&user_id=all";
            }
        } else {
            queryUrl += ("&user_id=" + MainActivity.userId);
        }

        // 订单类型选择
        if (!LabelUtils.isBlank(typeFilter)) {
            queryUrl += ("&order_type_id=" + typeFilter);
        } else {
            queryUrl += "&order_type_id=all";
        }
        searchQuery = queryUrl;
    }

    @Override
    protected void onSorted() {
        // Null and empty lists both reach the else branch, which hides the sort header and
        // detaches the adapter.
        if (orderList != null && orderList.size() > 0) {
            adapter = new PurchaseAdapter(orderList);
            listView.setAdapter(adapter);
            titleLayout2.setVisibility(View.VISIBLE);
            noDataLayout.setVisibility(View.GONE);
            sortButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSortMenu(orderList, sortButton);
                }
            });
        } else {
            noDataLayout.setVisibility(View.VISIBLE);
            titleLayout2.setVisibility(View.GONE);
            listView.setAdapter(null);
        }
    }

}
