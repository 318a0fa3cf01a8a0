/*
 * A pull-to-refresh page lists purchased products for a date range and an optional chosen user.
 * They are grouped into sections, each with quantity and amount per type and a total row.
 * createView sets the range to the current month and wires a filter dialog that writes choices
 * straight into fromDate, toDate, userId and userName. loadData shows any cached response at once,
 * then requests fresh data. requestProducts caches each successful response and passes it to
 * loadProducts, which rebuilds the content layout. The cache key ignores the filters, so the last
 * response for any range is shown first.
 */
package com.lansafen.derick.purchase;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.lansafen.derick.R;
import com.lansafen.derick.app.BasePager;
import com.lansafen.derick.global.GlobalConfig;
import com.lansafen.derick.ui.activity.MainActivity;
import com.lansafen.derick.util.ChoiceDialog;
import com.lansafen.derick.util.DateUtils;
import com.lansafen.derick.util.DbHelper;
import com.lansafen.derick.util.LabelUtils;
import com.lansafen.derick.util.LogUtils;
import com.lansafen.derick.util.Md5Utils;
import com.lansafen.derick.util.PreferenceUtils;
import com.lansafen.derick.util.ViewUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class PurchaseProductsPager extends BasePager {
    private View rootView;
    private ScrollView scrollView;
    private PullToRefreshScrollView refreshView;
    private RelativeLayout loadingLayout, noDataLayout;
	private TextView fromDateView, betweenView, toDateView, userView, filterView;

    /**
     * These filter values are sent by requestProducts; userId and userName stay null until a user
     * is picked in the dialog.
     */
    private String fromDate, toDate, userId, userName;

    private LinearLayout contentLayout;

    public PurchaseProductsPager(Activity activity) {
        super(activity);
    }

    @Override
	public View createView() {
        rootView = View.inflate(activity, R.layout.order_products, null);
        refreshView = (PullToRefreshScrollView) rootView.findViewById(R.id.pull_refresh_scrollview);
        // Pulling down runs RefreshTask, which only hands control back to the UI thread to request
        // the data again.
        refreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
                new RefreshTask().execute();
            }
        });
        scrollView = refreshView.getRefreshableView();
        loadingLayout = (RelativeLayout) rootView.findViewById(R.id.rl_loading);
        // The loading view stays visible until loadProducts or a request error hides it.
        loadingLayout.setVisibility(View.VISIBLE);
        noDataLayout = (RelativeLayout) rootView.findViewById(R.id.rl_no_data);
        contentLayout = (LinearLayout) rootView.findViewById(R.id.order_products_content);
        fromDateView = (TextView) rootView.findViewById(R.id.order_products_from_date);
        fromDateView.setTextSize(MainActivity.textSizePx - 2);
        betweenView = (TextView) rootView.findViewById(R.id.order_products_between);
        betweenView.setTextSize(MainActivity.textSizePx - 2);
        toDateView = (TextView) rootView.findViewById(R.id.order_products_to_date);
        toDateView.setTextSize(MainActivity.textSizePx - 2);
        userView = (TextView) rootView.findViewById(R.id.order_products_user);
        userView.setTextSize(MainActivity.textSizePx - 2);
        filterView = (TextView) rootView.findViewById(R.id.order_products_filter);
        filterView.setTextSize(MainActivity.textSizePx - 2);
        // 权限控制
        if(!DbHelper.getSettingValue("rights", "").contains("销售管理")){
            userView.setVisibility(View.GONE);
        }else{
            userView.setVisibility(View.VISIBLE);
        }
        // 本月第一天和最后一天
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MONTH, 0);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        // These are kept final so that the dialog below can fall back to them when fromDate or
        // toDate is blank.
        final String dateFrom = dateFormat.format(calendar.getTime());
        fromDateView.setText(dateFrom);
        fromDate = dateFrom;
        // getActualMaximum gives 28 to 31 depending on the month and leap year, so the default
        // range ends on the month's last day.
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        final String dateTo = dateFormat.format(calendar.getTime());
        toDateView.setText(dateTo);
        toDate = dateTo;
        filterView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
                TextView titleView = ViewUtils.createBoldTextView(activity, "筛选");
                dialog.setCustomTitle(titleView);
                // The filter reuses the attendance filter layout and its view ids.
                View v2 = View.inflate(activity, R.layout.attendance_filter, null);
                if(!DbHelper.getSettingValue("rights", "").contains("销售管理")){
                    v2.findViewById(R.id.ll_user).setVisibility(View.GONE);
                }else{
                    v2.findViewById(R.id.ll_user).setVisibility(View.VISIBLE);
                }
                final TextView fromDateText = (TextView) v2.findViewById(R.id.tv_attendance_from_date);
                if(LabelUtils.isBlank(fromDate)){
                    fromDateText.setText(dateFrom);
                }else{
                    fromDateText.setText(fromDate);
                }
                final TextView toDateText = (TextView) v2.findViewById(R.id.tv_attendance_to_date);
                if(LabelUtils.isBlank(toDate)){
                    toDateText.setText(dateTo);
                }else{
                    toDateText.setText(toDate);
                }
                final TextView userText = (TextView) v2.findViewById(R.id.tv_attendance_user);
                // Without the 销售管理 rights, the user text shows the stored username instead of a
                // chosen one.
                if(DbHelper.getSettingValue("rights", "").contains("销售管理")){
                    if(!LabelUtils.isBlank(userName)){
                        userText.setText(userName);
                    }
                }else{
                    userText.setText(DbHelper.getSettingValue("username", ""));
                }
                fromDateText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 打开时间选择对话框
                        Calendar c = Calendar.getInstance();
                        // The picker opens on today's date, not on the range already chosen.
                        new DatePickerDialog(activity,
                                new DatePickerDialog.OnDateSetListener() {
                                    @Override
                                    public void onDateSet(DatePicker view, int year, int monthOfYear,
                                                          int dayOfMonth) {
                                        // monthOfYear is zero-based, hence the +1. The text is not
                                        // zero-padded, so day 5 of month 3 gives year-3-5, unlike
                                        // the yyyy-MM-dd defaults. Picking a start date also moves
                                        // the end to that month's last day, year-3-31.
                                        final String date1 = year + "-" + (monthOfYear + 1) + "-" + dayOfMonth;
                                        final String date2 = year + "-" + (monthOfYear + 1) + "-"
                                                + DateUtils.daysInMonth(year, monthOfYear + 1);
                                        // The page labels, the dialog labels and the fields are
                                        // updated together, so the choice holds even if the dialog
                                        // is then cancelled.
                                        fromDateView.setText(date1);
                                        fromDateText.setText(date1);
                                        fromDate = date1;
                                        toDateView.setText(date2);
                                        toDateText.setText(date2);
                                        toDate = date2;
                                    }
                                }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c
                                .get(Calendar.DAY_OF_MONTH)).show();
                    }
                });
                toDateText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 打开时间选择对话框
                        Calendar c = Calendar.getInstance();
                        new DatePickerDialog(activity,
                                new DatePickerDialog.OnDateSetListener() {
                                    @Override
                                    public void onDateSet(DatePicker view, int year, int monthOfYear,
                                                          int dayOfMonth) {
                                        // Only the end of the range moves here; the start stays as
                                        // it was.
                                        final String date2 = year + "-" + (monthOfYear + 1) + "-" + dayOfMonth;
                                        toDateView.setText(date2);
                                        toDateText.setText(date2);
                                        toDate = date2;
                                    }
                                }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c
                                .get(Calendar.DAY_OF_MONTH)).show();
                    }
                });
                userText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The chosen value becomes userId for the next request, and its label is
                        // shown both in the dialog and on the page.
                        new ChoiceDialog(activity, "选择用户").showChoices(GlobalConfig.salespersonIds,
                                GlobalConfig.salespersonNames, new ChoiceDialog.OnChoiceListener() {
                                    @Override
                                    public void onCancel() { }

                                    @Override
                                    public void onChoose(String chosenValue, String chosenLabel) {
                                        userText.setText(chosenLabel);
                                        userView.setText(chosenLabel);
                                        userName = chosenLabel;
                                        userId = chosenValue;
                                    }
                                });
                    }
                });
                dialog.setView(v2);
                dialog.setPositiveButton("确定", new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Confirming sends a new request with the fields as they now stand.
                        // Cancelling only closes the dialog and keeps any values already picked.
                        requestProducts();
                    }
                });
                dialog.setNegativeButton("取消", new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                dialog.show();
            }
        });
        return rootView;
	}

    @Override
    public void loadData() {
        super.loadData();
        // The key is built from the server domain and user id only, so one cached response serves
        // every date range and selected user.
        String r = helper.getString(Md5Utils.md5(MainActivity.serverDomain + "-" + MainActivity.userId + "-/purchase/products"));
        if (LabelUtils.isBlank(r)) {
            requestProducts();
        } else {
            // The cached copy is drawn first so the page is not empty. RefreshTask then requests
            // fresh data, which redraws the page when it succeeds.
            loadProducts(r);
            new RefreshTask().execute();
        }
    }

    private class RefreshTask extends AsyncTask<Void, Void, String[]> {
        @Override
        protected String[] doInBackground(Void... params) {
            try {
                // Sleeping for zero milliseconds does no real work; the task exists only so that
                // onPostExecute runs on the UI thread.
                Thread.sleep(0);
            } catch (InterruptedException e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(String[] result) {
            requestProducts();
            // The refresh indicator is stopped as soon as the asynchronous request is started, not
            // when its response arrives.
            refreshView.onRefreshComplete();
            super.onPostExecute(result);
        }
    }

    private void requestProducts() {
        // The domain comes from preferences with a fallback URL, while the cache key uses
        // MainActivity.serverDomain.
        String url = PreferenceUtils.getString2(activity, "domain", "http://demo.example") + "/purchase/products";
        RequestParams params = new RequestParams(url);
        params.addBodyParameter("client", "android");
        params.addBodyParameter("from_date", fromDate);
        params.addBodyParameter("to_date", toDate);
        params.addBodyParameter("user_id", userId + "");
        x.http().get(params, new Callback.CommonCallback<String>() {
            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // On a failed request the no-data view replaces the loading view and shows an
                // error text; content drawn earlier is not removed.
                loadingLayout.setVisibility(View.GONE);
                noDataLayout.setVisibility(View.VISIBLE);
                ((TextView) noDataLayout.findViewById(R.id.rl_no_data_text)).setText("有错误发生...");
            }

            @Override
            public void onSuccess(String result) {
                // The response is cached before it is parsed; loadProducts removes it again if
                // parsing throws.
                helper.putString(Md5Utils.md5(MainActivity.serverDomain + "-" + MainActivity.userId + "-/purchase/products"), result);
                loadProducts(result);
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) { }

            @Override
            public void onFinished() { }
        });
    }

    private void loadProducts(String s){
        // A body of two characters or fewer, such as {} or [], counts as no data and clears the
        // content without parsing.
        if(s.length() > 2){
            try {
                // 先清空
                contentLayout.removeAllViews();
                // Each top-level value is one group: an object whose values are that group's
                // product-type rows. The group keys themselves are never shown.
                JSONObject json = new JSONObject(s);
                Iterator<?> it = json.keys();
                JSONObject jsonPurchaseUnits = null;
                JSONArray array = new JSONArray();
                JSONArray subArray = null;
                int sum = 0;
                while(it.hasNext()){
                    String key = (String) it.next();
                    jsonPurchaseUnits = (JSONObject) json.get(key);
                    array.put(jsonPurchaseUnits);
                    Iterator<String> itSub = jsonPurchaseUnits.keys();
                    // Copying the row values into an array lets them be indexed, so the first row
                    // can supply the title and the units for the total.
                    subArray = new JSONArray();
                    while(itSub.hasNext()){
                        String keySub = itSub.next();
                        subArray.put(jsonPurchaseUnits.get(keySub));
                    }
                    // The sums count only rows with a non-zero quantity, and productCount tells
                    // whether the group has any row to show at all.
                    int quantitySum = 0;
                    double amountSum = 0;
                    int productCount = 0;
                    for(int i = 0; i < subArray.length(); i++){
                        JSONObject subJson = (JSONObject) subArray.get(i);
                        if(subJson.getInt("quantity") != 0){
                            productCount++;
                            quantitySum += subJson.getInt("quantity");
                            amountSum += subJson.getDouble("amount");
                        }
                    }
                    for(int i = 0; i < subArray.length(); i++){
                        JSONObject object = (JSONObject) subArray.get(i);
                        // The title and column header are added at the first row, and only if some
                        // row in the group has a quantity, so a group of all-zero rows adds
                        // nothing. The title is the first row's name even when that row is itself
                        // skipped.
                        if(i == 0 && productCount != 0){
                            // 填数据之前先创建一个标题
                            TextView titleView = new TextView(activity);
                            titleView.setText(object.getString("name"));
                            titleView.setTextSize(MainActivity.textSizePx + 1);
                            titleView.setTypeface(Typeface.DEFAULT_BOLD);
                            titleView.setPadding(0, 40, 0, 10);
                            contentLayout.addView(titleView);
                            // 填充表头
                            View v1 = View.inflate(activity, R.layout.order_products_line, null);
                            ((TextView)v1.findViewById(R.id.opl_type)).setText("类型");
                            v1.findViewById(R.id.opl_type).setBackgroundColor(0xfff1f1f1);
                            ((TextView)v1.findViewById(R.id.opl_quantity)).setText("数量");
                            v1.findViewById(R.id.opl_quantity).setBackgroundColor(0xfff1f1f1);
                            ((TextView)v1.findViewById(R.id.opl_amount)).setText("金额");
                            v1.findViewById(R.id.opl_amount).setBackgroundColor(0xfff1f1f1);
                            contentLayout.addView(v1);
                        }
                        // Rows with zero quantity are left out, matching the sums above.
                        if(object.getInt("quantity") != 0){
                            View v = View.inflate(activity, R.layout.order_products_line, null);
                            // 填入项
                            ((TextView)v.findViewById(R.id.opl_type)).setText(object.getString("type"));
                            // 数量处理
                            int q = object.getInt("quantity");
                            int r = object.getInt("ratio");
                            // With multiUnits on, the quantity is split by ratio into big and
                            // small units. With ratio 12, q 25 shows 2 big and 1 small, q 24 shows
                            // 2 big, and q 5 shows only 5 small. A ratio of zero shows the whole
                            // quantity in small units.
                            if(PreferenceUtils.getString2(activity, "multiUnits", "false").equals("true") && r != 0){
                                if(q % r == 0){
                                    ((TextView)v.findViewById(R.id.opl_quantity)).setText((q/r) + object.getString("big_unit"));
                                }else{
                                    if(q/r > 0){
                                        ((TextView)v.findViewById(R.id.opl_quantity)).setText((q/r) + object.getString("big_unit"));
                                    }
                                    ((TextView)v.findViewById(R.id.opl_quantity)).append((q%r) + object.getString("small_unit"));
                                }
                            }else{
                                ((TextView)v.findViewById(R.id.opl_quantity))
                                        .setText(object.getInt("quantity") + object.getString("small_unit"));
                            }
                            ((TextView)v.findViewById(R.id.opl_amount))
                                    .setText(Math.round(object.getDouble("amount")) + "元");
                            // The amount cell was rounded to a whole number by Math.round, so 12.5
                            // shows 13 and 12.49 shows 12; the total row rounds its sum the same
                            // way.
                            contentLayout.addView(v);
                        }
                    }
                    // A total row is drawn only for groups that showed at least one row.
                    if(productCount > 0){
                        View v = View.inflate(activity, R.layout.order_products_line, null);
                        ((TextView)v.findViewById(R.id.opl_type)).setText("合计");
                        v.findViewById(R.id.opl_type).setBackgroundColor(0xfff1f1f1);
                        // 数量处理
                        JSONObject o = (JSONObject) subArray.get(0);
                        // The total applies the first row's ratio and units to the whole group's
                        // quantity. With ratio 10, a sum of 37 shows 3 big and 7 small units, 40
                        // shows 4 big units only, and 7 shows 7 small units only.
                        if(PreferenceUtils.getString2(activity, "multiUnits", "false").equals("true") && o.getInt("ratio") != 0){
                            int ratio = o.getInt("ratio");
                            if(quantitySum % ratio == 0){
                                ((TextView)v.findViewById(R.id.opl_quantity)).setText((quantitySum / ratio) + o.getString("big_unit"));
                            }else{
                                if(quantitySum / ratio > 0){
                                    ((TextView)v.findViewById(R.id.opl_quantity)).setText((quantitySum / ratio)
                                            + o.getString("big_unit"));
                                }
                                ((TextView)v.findViewById(R.id.opl_quantity)).append((quantitySum % ratio)
                                        + o.getString("small_unit"));
                            }
                        }else{
                            ((TextView)v.findViewById(R.id.opl_quantity)).setText(quantitySum + o.getString("small_unit"));
                        }
                        v.findViewById(R.id.opl_quantity).setBackgroundColor(0xfff1f1f1);
                        ((TextView)v.findViewById(R.id.opl_amount)).setText(Math.round(amountSum) + "元");
                        v.findViewById(R.id.opl_amount).setBackgroundColor(0xfff1f1f1);
                        contentLayout.addView(v);
                    }
                    // sum adds up the quantities across all groups and decides the empty state
                    // after the loop.
                    sum += quantitySum;
                    refreshView.refreshDrawableState();
                    scrollView.refreshDrawableState();
                    rootView.refreshDrawableState();
                }
                loadingLayout.setVisibility(View.GONE);
                // A total quantity of zero across every group shows the no-data view.
                if(sum == 0){
                    noDataLayout.setVisibility(View.VISIBLE);
                }else{
                    noDataLayout.setVisibility(View.GONE);
                }
            } catch (JSONException e) {
                LogUtils.info("JSON解析错误: PurchaseProductsPager解析数据出错");
                // The cached copy is removed so that the next loadData asks the server instead of
                // parsing the same text again. Sections added before the failing entry stay in the
                // layout.
                helper.remove(Md5Utils.md5(MainActivity.serverDomain + "-" + MainActivity.userId + "-/purchase/products"));
                loadingLayout.setVisibility(View.GONE);
                noDataLayout.setVisibility(View.VISIBLE);
                e.printStackTrace();
            }
        }else{
            // Clearing here drops the sections of any earlier response, so the no-data view is not
            // shown above stale rows.
            contentLayout.removeAllViews();
            loadingLayout.setVisibility(View.GONE);
            noDataLayout.setVisibility(View.VISIBLE);
        }
    }
}
