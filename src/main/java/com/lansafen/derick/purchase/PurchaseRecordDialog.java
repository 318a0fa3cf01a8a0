/*
 * Shows the purchase orders of MainActivity.currentSupplier in a full-screen list dialog.
 * onRefreshData fetches the server response, stores the raw text in helper under an md5 key, cuts
 * out the "orders" array by splitting the string, and passes it to onQuery. onQuery parses it with
 * Gson, and onSorted then fills the list. loadData reuses the cached text when there is some, then
 * calls onSuppliersLoaded. That method compares a server fingerprint with the one kept in
 * preferences and fetches again only when they differ. The cache key includes searchQuery, which
 * onBeforeRefresh sets, so the key used when writing matches the one used when reading only while
 * searchQuery holds the same value.
 */
package com.lansafen.derick.purchase;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lansafen.derick.R;
import com.lansafen.derick.domain.PurchaseInfo;
import com.lansafen.derick.domain.SupplierInfo;
import com.lansafen.derick.ui.activity.MainActivity;
import com.lansafen.derick.util.LabelUtils;
import com.lansafen.derick.util.LogUtils;
import com.lansafen.derick.util.Md5Utils;
import com.lansafen.derick.util.PreferenceUtils;

import java.util.ArrayList;
import java.util.List;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * 采购记录列表
 */
public class PurchaseRecordDialog extends PurchasePage {

    /**
     * Written by onQuery and read by onSorted and, at click time, by the sort button listener.
     */
    private ArrayList<PurchaseInfo> orders;
    private SupplierInfo supplier;

    /**
     * The fetch starts as soon as the object is built, before showRecordDialog binds this dialog's
     * views.
     */
    public PurchaseRecordDialog(Activity activity) {
        super(activity);
        onRefreshData();
    }

    @Override
    public View createView() {
        View view = super.createView();
        return view;
    }

    /**
     * 网络请求完成之后的响应方法
     *
     * @param string
     */
    @Override
    protected void onQuery(String string) {
        try {
            // The TypeToken keeps the generic element type for Gson, which builds an ArrayList for
            // a List target, so the assignment to the ArrayList field works.
            orders = new Gson().fromJson(string, new TypeToken<List<PurchaseInfo>>() {
            }.getType());
            onSorted();
        } catch (JsonParseException e) {
            LogUtils.info("JSON解析错误: SupplierOrder解析供应商采购订单数据出错");
            e.printStackTrace();
            // This key must match the one used by getString in loadData and putString in
            // onRefreshData: domain, then user id, then query, then "?client=android".
            helper.remove(Md5Utils.md5(MainActivity.serverDomain + MainActivity.userId + this.searchQuery + "?client=android"));
        }
    }

    /**
     * 解析缓存的JSON数据成为PurchaseInfo对象
     */
    @Override
    public void loadData() {
        super.loadData();
        // The key is the md5 of the domain, user id, searchQuery and "?client=android",
        // concatenated in that order.
        String cache = helper.getString(Md5Utils.md5(MainActivity.serverDomain + MainActivity.userId + this.searchQuery + "?client=android"));
        if (LabelUtils.isBlank(cache)) {
            //没有缓存 则下载数据
            onRefreshData();
        } else {
            // The cached response must hold the key "orders" as the last field of the outer
            // object. Without it, the server is asked again. For {"n":2,"orders":[...]} this
            // yields [...]} and the next line drops the final brace.
            String[] parts = cache.split("\"orders\":");
            if (parts.length < 2) {
                onRefreshData();
                return;
            }
            String orderString = parts[1];
            // The text passed on runs from just after the "orders": key up to, but not including,
            // the final character.
            this.onQuery(orderString.substring(0, orderString.length() - 1));
            // The cached orders are already on screen at this point, and this call only triggers a
            // refetch when the server's fingerprint has changed.
            onSuppliersLoaded();
        }
    }

    /**
     * 比较服务器数据的md5与本地记录，有变化则重新下载
     */
    @Override
    protected void onSuppliersLoaded() {
        onBeforeRefresh();
        RequestParams params = new RequestParams(this.searchQuery + "&client=md5");
        x.http().get(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                // This preference key joins domain, searchQuery and userId in a different order
                // from the helper cache key, so it names a separate entry that holds the last
                // fingerprint.
                String localCache = PreferenceUtils.getString2(activity, Md5Utils.md5(MainActivity.serverDomain + searchQuery + MainActivity.userId), "");
                // A differing fingerprint is stored and the orders are fetched again, while an
                // equal one leaves everything as it is. Request errors are ignored.
                if (!result.equals(localCache)) {
                    PreferenceUtils.putString2(activity, Md5Utils.md5(MainActivity.serverDomain + searchQuery + MainActivity.userId), result);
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

    /**
     * 使用XUtils异步下载数据
     */
    @Override
    public void onRefreshData() {
        // The spinner stays visible until one of the callbacks hides it.
        loadingLayout.setVisibility(View.VISIBLE);
        RequestParams params = new RequestParams(PreferenceUtils.getString2(activity, "domain", "http://demo.shop.example") + "/supplier/purchase");
        params.addBodyParameter("id", MainActivity.currentSupplier.id + "");
        params.addBodyParameter("client", "android");
        x.http().get(params, new Callback.CommonCallback<String>() {

            @Override
            public void onSuccess(String string) {
                //1.解析JSON对象 并构建对象列表
                loadingLayout.setVisibility(View.GONE);
                //2. 把结果存到缓存
                helper.putString(Md5Utils.md5(MainActivity.serverDomain + MainActivity.userId + searchQuery + "?client=android"), string);
                // The whole response is cached before it is split. If it has no "orders" key, the
                // entry is removed so that loadData will fetch again instead of reusing it.
                String[] parts = string.split("\"orders\":");
                if (parts.length < 2) {
                    helper.remove(Md5Utils.md5(MainActivity.serverDomain + MainActivity.userId + searchQuery + "?client=android"));
                    return;
                }
                String orderString = parts[1];
                // Removing the last character drops the closing brace of the outer object and
                // leaves only the array.
                String jsonString = orderString.substring(0, orderString.length() - 1);
                PurchaseRecordDialog.this.onQuery(jsonString);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // Clearing the stored fingerprint makes the next md5 check see a difference for
                // any non-empty server value, so that check refetches the orders.
                PreferenceUtils.putString2(activity, Md5Utils.md5(MainActivity.serverDomain + searchQuery + MainActivity.userId), "");
                loadingLayout.setVisibility(View.GONE);
            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }

        });
    }

    /**
     * 动态传递URL参数
     */
    @Override
    public void onBeforeRefresh() {
        this.searchQuery = PreferenceUtils.getString2(activity, "domain", "http://demo.shop.example") + "/supplier/purchase?"
                + "id=" + MainActivity.currentSupplier.id;
    }

    /**
     * 网络请求成功之后 填充listview
     */
    @Override
    protected void onSorted() {
        // A null or empty order list shows the no-data layout and hides the header.
        if (orders != null && orders.size() > 0) {
            adapter = new PurchaseAdapter(orders);
            listView.setAdapter(adapter);
            titleLayout2.setVisibility(View.VISIBLE);
            noDataLayout.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.GONE);

            // Inside the listener, orders refers to the field, so the menu sorts whatever list is
            // current when the button is clicked.
            sortButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSortMenu(orders, sortButton);
                }
            });

        } else {
            noDataLayout.setVisibility(View.VISIBLE);
            titleLayout2.setVisibility(View.GONE);
        }
    }

    /**
     * 显示历史采购记录
     */
    public void showRecordDialog(){
        // The light device theme fills the screen, and the window is anchored to the left with its
        // own animation.
        final Dialog dialog = new Dialog(activity, android.R.style.Theme_DeviceDefault_Light);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.purchase_list);
        Window window = dialog.getWindow();
        window.setGravity(Gravity.LEFT);
        window.setWindowAnimations(R.style.dialog_animation);
        TextView title = ((TextView) dialog.findViewById(R.id.tv_title));
        title.setText("采购记录");
        // Tapping the title closes the dialog.
        title.setOnClickListener(new View.OnClickListener() {
            public void onClick(View paramView) {
                dialog.dismiss();
            }
        });
        supplier = MainActivity.currentSupplier;
        dialog.findViewById(R.id.dialog_header).setVisibility(View.VISIBLE);
        // These assignments point the inherited view fields at this dialog, so later calls to
        // onSorted and onRefreshData update what it shows.
        listView = (PullToRefreshListView) dialog.findViewById(R.id.lv_order_list);
        totalView =  (TextView) dialog.findViewById(R.id.purchase_order_total);
        // The total line is drawn two units smaller than MainActivity.textSizePx.
        totalView.setTextSize(MainActivity.textSizePx - 2);
        totalView.setText("订单数 " + supplier.orderNum + "    采购额 " + supplier.saleAmt + "    待付 " + supplier.due);

        loadingLayout = (RelativeLayout) dialog.findViewById(R.id.rl_loading);
        noDataLayout = (RelativeLayout) dialog.findViewById(R.id.rl_no_data);
        titleLayout2 = (LinearLayout) dialog.findViewById(R.id.order_list_title2);
        titleLayout2.setPadding(0, 20, 0, 0);
        titleLayout2.setVisibility(View.VISIBLE);
        dialog.show();
    }
}
