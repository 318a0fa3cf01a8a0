/*
 * Overdue purchase orders are listed from a local cache first and then kept current against the
 * server. loadData builds the query URL in onBeforeRefresh and either shows the cached response or
 * fetches a new one through onRefreshData. onSuppliersLoaded asks the server for a digest of the
 * same query and reloads only when it differs from the stored digest. Both paths cut the "orders"
 * array out of the raw response text and pass it to onQuery, which parses it with Gson and calls
 * onSorted to fill the list or show the empty state. The cache key and the stored digest both
 * depend on searchQuery, so onBeforeRefresh must run before any of them.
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

public class PurchaseOverDuePager extends PurchasePage {

    public PurchaseOverDuePager(Activity activity) {
        super(activity);
    }

    @Override
    public View createView() {
        return super.createView();
    }

    @Override
    protected void onQuery(String ordersJSON) {
        try{
            // The TypeToken keeps the generic element type, so Gson builds PurchaseInfo objects
            // rather than maps.
            orderList = new Gson().fromJson(ordersJSON, new TypeToken<List<PurchaseInfo>>(){}.getType());
            onSorted();
        }catch(JsonParseException e){
            LogUtils.info("JSON解析错误: PurchasePayOverDuePager解析订单数据出错");
            e.printStackTrace();
            // Deleting the cached response under the key loadData reads makes the next load fetch
            // from the server instead of failing on the same text again.
            helper.remove(Md5Utils.md5(MainActivity.userId + searchQuery + "?client=android"));
        }
    }

    @Override
	public void loadData() {
        super.loadData();
        // searchQuery must be rebuilt from the current filters first, since the cache key below
        // and every request URL are derived from it.
        onBeforeRefresh();
        String r = helper.getString(Md5Utils.md5(MainActivity.userId + searchQuery + "?client=android"));
        // Nothing is cached for this exact query, so the header and the list both come from the
        // server.
        if(LabelUtils.isBlank(r)){
            onRefreshData();
        }else{
            try{
                JSONObject json = new JSONObject(r);
                // Only the totals line is restored from the cache; the date views keep whatever
                // they already show.
                totalView.setText("订单数 " + json.getString("orders_quantity") + "    逾期总额 " + json.getString("total"));
                titleLayout1.setVisibility(View.VISIBLE);
                titleLayout2.setVisibility(View.VISIBLE);
            }catch(JSONException e){
                LogUtils.info("JSON解析错误: PurchasePayOverDuePager解析页面头部数据出错");
                e.printStackTrace();
                helper.remove(Md5Utils.md5(MainActivity.userId + searchQuery + "?client=android"));
            }
            // Takes the text after the "orders" key and drops the last character, the closing
            // brace of the outer object; this relies on "orders" being the last key and appearing
            // once, otherwise the server is asked again or arr[1] holds the wrong text.
            String[] arr = r.split("\"orders\":");
            if(arr.length > 1){
                onQuery(arr[1].substring(0, arr[1].length() - 1));
            }else{
                onRefreshData();
            }
            onSuppliersLoaded();
        }
        onSuppliersLoaded();
        // If the inherited supplierList holds entries, onSorted runs again over the orderList
        // parsed above.
        if(supplierList != null && supplierList.size() > 0){
            onSorted();
        }
    }

    @Override
	protected void onSuppliersLoaded() {
        // The same query with client=md5 returns a digest rather than the data. It is compared as
        // plain text with the last digest stored in preferences, so a match costs no full reload.
        RequestParams params = new RequestParams(searchQuery + "&client=md5");
        x.http().get(params, new Callback.CommonCallback<String>() {
            @Override
            public void onError(Throwable ex, boolean isOnCallback) { }

            @Override
            public void onSuccess(String result) {
                // 验证MD5是否不同, 不同则刷新数据
                if(!result.equals(PreferenceUtils.getString2(activity, Md5Utils.md5(searchQuery + MainActivity.userId), ""))){
                    // Stored before the reload, so a later check that returns the same digest does
                    // not fetch again; a failed or cancelled reload clears it.
                    PreferenceUtils.putString2(activity, Md5Utils.md5(searchQuery + MainActivity.userId), result);
                    onRefreshData();
                }
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) { }

            @Override
            public void onFinished() { }
        });
    }

    @Override
    public void onRefreshData(){
        // Clearing the list first means that a response without an "orders" key reaches onSorted
        // with null and shows the empty state.
        orderList = null;
        RequestParams params = new RequestParams(searchQuery + "&client=android");
        x.http().get(params, new Callback.CommonCallback<String>() {
            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                onRefreshFailed();
            }

            @Override
            public void onSuccess(String result) {
                loadingLayout.setVisibility(View.GONE);
                // The raw response is cached before it is parsed; if the header parse fails, the
                // catch below removes it again.
                helper.putString(Md5Utils.md5(MainActivity.userId + searchQuery + "?client=android"), result);
                try{
                    JSONObject json = new JSONObject(result);
                    fromDateView.setText(json.getString("from_date"));
                    toDateView.setText(json.getString("to_date"));
                    // Setting the user and type labels again with trimmed text strips any
                    // surrounding whitespace they hold.
                    userView.setText(userView.getText().toString().trim());
                    typeView.setText(typeView.getText().toString().trim());
                    totalView.setText("订单数 " + json.getString("orders_quantity") + "    逾期总额 " + json.getString("total"));
                    titleLayout1.setVisibility(View.VISIBLE);
                    titleLayout2.setVisibility(View.VISIBLE);
                    totalView.setVisibility(View.VISIBLE);
                }catch(JSONException e){
                    LogUtils.info("JSON解析错误: PurchasePayOverDue解析页面头部数据出错");
                    e.printStackTrace();
                    helper.remove(Md5Utils.md5(MainActivity.userId + searchQuery + "?client=android"));
                }
                String[] arr = result.split("\"orders\":");
                if(arr.length > 1){
                    String s = arr[1].substring(0, arr[1].length() - 1);
                    onQuery(s);
                }else{
                    helper.remove(Md5Utils.md5(MainActivity.userId + searchQuery + "?client=android"));
                    onSorted();
                }
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
                // Blanking the stored digest makes the next digest check differ, so that check
                // fetches the data again.
                PreferenceUtils.putString2(activity, Md5Utils.md5(searchQuery + MainActivity.userId), "");
            }

            @Override
            public void onFinished() { }
        });
    }

    @Override
    public void onBeforeRefresh() {
        // Example: with a blank user filter and rights containing 采购管理, the URL ends
        // "&user_id=all&order_type_id=all". Without those rights it always carries the signed-in
        // user's id, whatever the filter says.
        String url = MainActivity.serverDomain + "/purchase/overdue";
        url += "?from_date=" + fromDateView.getText().toString().trim();
        url += "&to_date=" + toDateView.getText().toString().trim();
        // The rights are read from preferences as one string and matched by substring.
        if(PreferenceUtils.getString2(activity, "rights", "").contains("采购管理")){
            if(!LabelUtils.isBlank(userFilter)){
                url += "&user_id=" + userFilter;
            }else{
                url += "&user_id=all";
            }
        }else{
            url += "&user_id=" + MainActivity.userId;
        }
        if(!LabelUtils.isBlank(typeFilter)){
            url += "&order_type_id=" + typeFilter;
        }else{
            url += "&order_type_id=all";
        }
        searchQuery = url;
    }

    @Override
    protected void onSorted() {
        if (orderList != null && orderList.size() > 0) {
            adapter = new PurchaseAdapter(orderList);
            listView.setAdapter(adapter);
            titleLayout2.setVisibility(View.VISIBLE);
            noDataLayout.setVisibility(View.GONE);
            // The listener reads the orderList field when it is clicked, so it sorts the list that
            // is current at that moment.
            sortButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSortMenu(orderList, sortButton);
                }
            });
        } else {
            noDataLayout.setVisibility(View.VISIBLE);
            titleLayout2.setVisibility(View.GONE);
            // Removing the adapter clears rows left from an earlier result.
            listView.setAdapter(null);
        }
    }
}
