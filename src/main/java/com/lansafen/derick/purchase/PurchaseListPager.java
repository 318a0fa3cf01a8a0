/*
 * Loads the purchase order list for a date range, user and order type, drawing a cached server
 * response first and then checking the server for newer data. onBeforeRefresh builds searchQuery,
 * which keys both the response cache in helper and a stored digest in preferences. loadData draws
 * the cached header and orders, then onSuppliersLoaded fetches a digest and calls onRefreshData
 * when it differs from the stored one. onRefreshData caches the response, fills the header views
 * and passes the orders array to onQuery, which parses it into orderList and calls onSorted to
 * bind the adapter or show the empty state.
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
 * 采购管理-采购单据子界面
 */
public class PurchaseListPager extends PurchasePage {

    public PurchaseListPager(Activity activity) {
        super(activity);
    }

    /*
     * 初始化该子界面布局
     */
    @Override
    public View createView() {
        View view = super.createView();
        return view;
    }

   /*
    * 订单数据解析方法
     */
    @Override
    protected void onQuery(String strJson) {
        try {
            Gson gson = new Gson();
            // The TypeToken keeps the List<PurchaseInfo> element type at run time, so the input
            // must be a JSON array of orders, such as the slice cut out of a full response.
            orderList = gson.fromJson(strJson, new TypeToken<List<PurchaseInfo>>(){}.getType());
            onSorted();
        } catch (JsonParseException e) {
            // On failure orderList keeps its previous value, onSorted is skipped, and the cached
            // response is dropped so the next load requests fresh data instead of parsing the same
            // text again.
            LogUtils.info("JSON解析错误: PurchaseList解析订单数据出错");
            e.printStackTrace();
            helper.remove(Md5Utils.md5(MainActivity.userId + searchQuery + "?client=android"));
        }
    }

    /*
     * 初始化页面布局和页面数据
     */
    @Override
    public void loadData() {
        // This page does not call onBeforeRefresh here, so the cache is read under whatever
        // searchQuery already holds; onRefreshData builds it only when it is blank.
        super.loadData();
        //先获取缓存数据
        String strJson = helper.getString(Md5Utils.md5(MainActivity.userId + searchQuery + "?client=android"));
        // The cache key is md5(userId + searchQuery + "?client=android"). putString, getString and
        // remove must all build it the same way. Each distinct searchQuery (other dates or
        // filters) gets its own entry.
        if (LabelUtils.isBlank(strJson)) {// 没有缓存
            // 调用联网请求方法, 联网请求数据加载页面

            onRefreshData();
        } else { // 有缓存
            // 先解析缓存数据加载页面, 然后再联网请求更新数据
            // 解析头部数据
            try {
                JSONObject jsonHeader = new JSONObject(strJson);
                totalView.setText("订单数 " + jsonHeader.getString("orders_quantity") + "    采购额 " + jsonHeader.getString("total"));
                titleLayout1.setVisibility(View.VISIBLE);
                titleLayout2.setVisibility(View.VISIBLE);

                // 解析订单数据
                String[] jsonOrder = strJson.split("\"orders\":");
                if (jsonOrder.length > 1) {
                    // Worked example: for text ending in "orders":[{...}]}, the piece after the
                    // key is [{...}]}, and removing its last character, the outer closing brace,
                    // leaves [{...}]. This needs the orders array to be the last member of the
                    // object.
                    String strOrderJson = jsonOrder[1].substring(0, jsonOrder[1].length() - 1);
                    onQuery(strOrderJson);
                } else {
                    onRefreshData();
                }
            } catch (JSONException e) {
                LogUtils.info("JSON解析错误: PurchaseList解析页面头部数据出错");
                e.printStackTrace();
                helper.remove(Md5Utils.md5(MainActivity.userId + searchQuery + "?client=android"));
            }
        }
        // Called on both branches, so a page drawn from cache is still compared with the server's
        // current digest.
        onSuppliersLoaded();
        if (supplierList != null && supplierList.size() > 0) {
            onSorted();
        }
    }

    //联网获取数据摘要, 与保存的摘要不同时重新请求数据
    @Override
    protected void onSuppliersLoaded() {
        RequestParams request = new RequestParams(searchQuery + "&client=md5");
        x.http().get(request, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                // The digest is stored under md5(searchQuery + userId), a different key from the
                // response cache. With nothing stored, the default "" differs from any non-empty
                // digest, so a first load can request the full data here as well as from the
                // empty-cache branch of loadData.
                if (!result.equals(PreferenceUtils.getString2(activity, Md5Utils.md5(searchQuery + MainActivity.userId), ""))) {

                    PreferenceUtils.putString2(activity, Md5Utils.md5(searchQuery + MainActivity.userId), result);

                    onRefreshData();
                }
            }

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

    //采购单据页面数据访问联网请求方法
    @Override
    public void onRefreshData() {
        // A blank searchQuery means no query has been built yet, so it is built from the date,
        // user and type views first.
        if (LabelUtils.isBlank(searchQuery)) {
            onBeforeRefresh();
        }
        loadingLayout.setVisibility(View.VISIBLE);
        // Cleared so that a response without orders leads onSorted to the empty state instead of
        // the old list.
        orderList = null;
        RequestParams request = new RequestParams(searchQuery + "&client=android");
        x.http().get(request, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                loadingLayout.setVisibility(View.GONE);
                // The raw response is cached before parsing; each parse failure below removes it
                // again, so only responses that parse fully stay cached.
                helper.putString(Md5Utils.md5(MainActivity.userId + searchQuery + "?client=android"), result);

                String strJson = result;
                try {
                    JSONObject jsonHeader = new JSONObject(strJson);
                    // The server's dates overwrite the date views, so the next URL built from them
                    // uses the range the server reports.
                    fromDateView.setText(jsonHeader.getString("from_date"));
                    toDateView.setText(jsonHeader.getString("to_date"));
                    userView.setText(userView.getText().toString().trim());
                    typeView.setText(typeView.getText().toString().trim());
                    totalView.setText("订单数 " + jsonHeader.getString("orders_quantity") + "    采购额 " + jsonHeader.getString("total"));
                    titleLayout1.setVisibility(View.VISIBLE);
                    titleLayout2.setVisibility(View.VISIBLE);
                    totalView.setVisibility(View.VISIBLE);

                    // 解析订单数据
                    String[] jsonOrder = strJson.split("\"orders\":");
                    if (jsonOrder.length > 1) {
                        String strOrderJson = jsonOrder[1].substring(0, jsonOrder[1].length() - 1);
                        onQuery(strOrderJson);
                    } else {
                        helper.remove(Md5Utils.md5(MainActivity.userId + searchQuery + "?client=android"));
                        onSorted();
                    }
                } catch (JSONException e) {
                    // Header and orders share this try block, so a header error leaves the list
                    // unchanged.
                    LogUtils.info("JSON解析错误: PurchaseList解析页面头部数据出错");
                    e.printStackTrace();
                    helper.remove(Md5Utils.md5(MainActivity.userId + searchQuery + "?client=android"));
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                onRefreshFailed();
            }

            @Override
            public void onCancelled(CancelledException cex) {
                // Clearing the stored digest makes the next digest check differ, so a cancelled
                // load is requested again the next time loadData runs.
                PreferenceUtils.putString2(activity, Md5Utils.md5(searchQuery + MainActivity.userId), "");
            }

            @Override
            public void onFinished() {

            }
        });
    }

    //拼接查询地址
    @Override
    public void onBeforeRefresh() {
        // Example: with rights containing 采购管理, a blank user filter and type filter 3, the result
        // is serverDomain +
        // "/purchase/list?from_date=<from>&to_date=<to>&user_id=all&order_type_id=3". Without that
        // right, MainActivity.userId is sent in place of any user filter.
        String queryUrl = MainActivity.serverDomain + "/purchase/list";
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


    //显示订单列表
    @Override
    protected void onSorted() {

        // A new adapter is made on each call; the sort listener reads the orderList field when
        // clicked, so it sorts the list that is current at that moment.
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
