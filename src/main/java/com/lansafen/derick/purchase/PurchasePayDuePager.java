/*
 * Shows purchase orders awaiting payment from the /purchase/due endpoint, with the header total
 * labelled 待付额. searchQuery, rebuilt by onBeforeRefresh at the start of each load, is hashed with
 * the user id into two storage keys: one for the cached response and one for the last server
 * digest. loadData shows cached data, onSuppliersLoaded compares a fresh digest and calls
 * onRefreshData on any change, and that request caches, parses and displays the result. onQuery
 * turns the orders array into orderList and onSorted binds it or shows the empty view.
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
 * 采购管理-待付款单据子界面
 */

public class PurchasePayDuePager extends PurchasePage {


    public PurchasePayDuePager(Activity activity) {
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
            // The text passed in must be a bare JSON array; the TypeToken carries the generic
            // element type to Gson.
            orderList = gson.fromJson(strJson, new TypeToken<List<PurchaseInfo>>(){}.getType());
            onSorted();
        } catch (JsonParseException e) {
            // On a parse error, orderList and the screen are left untouched and the cache entry is
            // deleted, so the same bad text is not read on the next load.
            LogUtils.info("JSON解析错误: PurchasePayDuePager解析订单数据出错");
            e.printStackTrace();
            helper.remove(Md5Utils.md5(MainActivity.userId + searchQuery + "?client=android"));
        }

    }

    @Override
    public void loadData() {
        super.loadData();
        // The URL is rebuilt from the current views before the cache is read, so the key matches
        // the filters on screen.
        onBeforeRefresh();
        //先获取缓存数据
        String strJson = helper.getString(Md5Utils.md5(MainActivity.userId + searchQuery + "?client=android"));
        if (LabelUtils.isBlank(strJson)) {
            // 调用联网请求方法, 联网请求数据加载页面
            onRefreshData();
        } else {
            try {
                JSONObject jsonHeader = new JSONObject(strJson);
                totalView.setText("订单数 " + jsonHeader.getString("orders_quantity") + "    待付额 " + jsonHeader.getString("total"));
                titleLayout1.setVisibility(View.VISIBLE);
                titleLayout2.setVisibility(View.VISIBLE);
            } catch (JSONException e) {
                LogUtils.info("JSON解析错误: PurchasePayDuePager解析页面头部数据出错");
                e.printStackTrace();
                // Only the header failed; the order parsing below still runs on the same text.
                helper.remove(Md5Utils.md5(MainActivity.userId + searchQuery + "?client=android"));
            }

            // 解析订单数据
            String[] jsonOrder = strJson.split("\"orders\":");
            if (jsonOrder.length > 1) {
                String strOrderJson = jsonOrder[1].substring(0, jsonOrder[1].length() - 1);
                // Example: for "orders":[{...}]} at the end of the text, the split keeps [{...}]}
                // and the substring drops the final brace, giving [{...}]. Any other key after
                // orders would break this slice.
                onQuery(strOrderJson);
            } else {
                onRefreshData();
            }

        }
        // Runs after the cached data is drawn, so the check can replace it with newer data.
        onSuppliersLoaded();
        if (supplierList != null &&  supplierList.size() > 0) {
            onSorted();
        }
    }

    //联网获取数据摘要, 与保存的摘要不同时重新请求数据
    @Override
    protected void onSuppliersLoaded() {
        // The digest response is compared with the last one saved under md5(searchQuery + userId);
        // only a change saves the new digest and starts the full request.
        RequestParams request = new RequestParams(searchQuery + "&client=md5");
        x.http().get(request, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                if (!result.equals(PreferenceUtils.getString2(activity, Md5Utils.md5(searchQuery + MainActivity.userId), ""))) {

                    PreferenceUtils.putString2(activity, Md5Utils.md5(searchQuery + MainActivity.userId), result);

                    onRefreshData();
                }
            }

            // Errors and cancellation of the digest call are ignored, keeping the cached view.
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

    //待支付页面数据访问联网请求方法
    @Override
    public void onRefreshData() {

        // Cleared before the request so that onSorted shows the empty state if the response
        // carries no orders.
        orderList = null;
        RequestParams request = new RequestParams(searchQuery + "&client=android");
        x.http().get(request, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                loadingLayout.setVisibility(View.GONE);
                // Stored before parsing; every parse failure below deletes it, so only fully
                // parsed responses remain cached.
                helper.putString(Md5Utils.md5(MainActivity.userId + searchQuery + "?client=android"), result);

                // 解析页面头部数据
                String strJson = result;
                try {
                    JSONObject jsonHeader = new JSONObject(strJson);
                    // The server's date range replaces the date views, so it feeds the next
                    // onBeforeRefresh.
                    fromDateView.setText(jsonHeader.getString("from_date"));
                    toDateView.setText(jsonHeader.getString("to_date"));
                    userView.setText(userView.getText().toString().trim());
                    typeView.setText(typeView.getText().toString().trim());
                    totalView.setText("订单数 " + jsonHeader.getString("orders_quantity") + "    待付额 " + jsonHeader.getString("total"));
                    titleLayout1.setVisibility(View.VISIBLE);
                    titleLayout2.setVisibility(View.VISIBLE);
                    totalView.setVisibility(View.VISIBLE);
                } catch (JSONException e) {
                    LogUtils.info("JSON解析错误: PurchasePayDue解析页面头部数据出错");
                    e.printStackTrace();
                    // The header and order steps are separate, so the list can still be drawn
                    // after this error.
                    helper.remove(Md5Utils.md5(MainActivity.userId + searchQuery + "?client=android"));
                }

                // 解析订单数据
                String[] jsonOrder = strJson.split("\"orders\":");
                if (jsonOrder.length > 1) {
                    String strOrderJson = jsonOrder[1].substring(0, jsonOrder[1].length() - 1);
                    onQuery(strOrderJson);
                } else {
                    // A response without an orders key is not kept; onSorted then shows the empty
                    // state because orderList is null.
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
                // Resetting the stored digest to "" means the next digest check will see a change
                // and reload.
                PreferenceUtils.putString2(activity, Md5Utils.md5(searchQuery + MainActivity.userId), "");
            }

            @Override
            public void onFinished() {

            }
        });
    }

    @Override
    public void onBeforeRefresh() {
        // Example: without 采购管理 in rights and with type filter 2, the result is serverDomain +
        // "/purchase/due?from_date=<from>&to_date=<to>&user_id=" + MainActivity.userId +
        // "&order_type_id=2", whatever the user filter holds.
        String queryUrl = MainActivity.serverDomain + "/purchase/due";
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
        // Every request URL and both storage keys derive from this value, so it must be rebuilt
        // before reading the cache or the digest.
        searchQuery = queryUrl;
    }


    @Override
    protected void onSorted() {
        // A fresh adapter is bound on each call; the sort button's listener reads the orderList
        // field at click time, so it sorts whatever list is current.
        if (orderList != null && orderList.size() > 0) {
            adapter = new PurchaseAdapter(orderList);
            listView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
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
