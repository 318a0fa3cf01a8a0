/*
 * Shows purchase statistics as two bar charts and three line charts inside a pull-to-refresh
 * scroll view, with a filter dialog for a date range and, when the stored rights include purchase
 * management, a choice of user. The filter state lives in the from/to text views and the userId
 * field, and fetchData reads them to build a GET request to the server's /purchase path. A
 * successful response is cached under an MD5 key of server domain and logged-in user, then handed
 * to renderData, which parses the JSON and fills every chart. loadData renders the cached response
 * first when there is one and then fetches again through RefreshTask, which also serves
 * pull-to-refresh. createView must run before loadData or fetchData, since both use the views it
 * looks up.
 */
package com.lansafen.derick.purchase;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.lansafen.derick.R;
import com.lansafen.derick.app.BasePager;
import com.lansafen.derick.global.GlobalConfig;
import com.lansafen.derick.ui.activity.MainActivity;
import com.lansafen.derick.util.ChartBuilder;
import com.lansafen.derick.util.ChoiceDialog;
import com.lansafen.derick.util.DateUtils;
import com.lansafen.derick.util.DbHelper;
import com.lansafen.derick.util.LabelUtils;
import com.lansafen.derick.util.LogUtils;
import com.lansafen.derick.util.Md5Utils;
import com.lansafen.derick.util.ToastUtils;
import com.lansafen.derick.util.ViewUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class PurchaseChartPager extends BasePager {

    // 刷新组件
    private PullToRefreshScrollView refreshScroll;
    private ScrollView scrollView;

    private RelativeLayout loadingLayout;
    private LinearLayout titleLayout;
    private TextView titleAmount, titleQuantity, titleUserTotal, titleDailyPurchase, titleDailyPay, subtitleView;
    /**
     * Date axis labels shared by all three line charts; renderData rebuilds this for each user, so
     * it ends with the last user's sale dates, and it keeps its previous value (null on first
     * render) when there are no users.
     */
    private String[] dateLabels;
    /**
     * dailySaleValues gets two series, sale totals then pay totals; userSaleValues and
     * userPayValues get one array per user, in the same order as the user names passed as line
     * labels.
     */
    private ArrayList<float[]> dailySaleValues, userSaleValues, userPayValues;
    private BarChart purchaseBarChart, quantityBarChart;
    private LineChart dailyLineChart, userSaleLineChart, userPayLineChart;
    private TextView fromDateView, toDateView, userView;
    /**
     * Server-side user filter sent as user_id: "all" for purchase managers by default, the
     * logged-in user's id otherwise, or the id picked in the filter dialog.
     */
    private String userId;

    public PurchaseChartPager(Activity activity) {
        super(activity);
    }

    /**
     * Parses one server response and fills titles, subtitle and all five charts; any missing key,
     * wrong type or unparsable number throws, and the catch below drops the cached copy, while
     * charts updated before the failing step keep their new data.
     */
    private void renderData(String resultString) {
        // 图表数据收集
        dailySaleValues = new ArrayList<>();
        userSaleValues = new ArrayList<>();
        userPayValues = new ArrayList<>();

        JSONObject resultObject;
        try {
            resultObject = new JSONObject(resultString);

            // 判定按月还是按日
            int from = resultObject.getInt("from");
            int to = resultObject.getInt("to");
            // Whole days between from and to, treating both as seconds; the division is on ints
            // before widening, so a gap of 2,591,999 seconds gives 29 and a gap of 2,592,000 gives
            // 30, both below 32 and therefore charted by day, while a 60-day gap switches to the
            // monthly layout.
            double span = (to - from) / 86400;

            String fromDate = DateUtils.formatTimestamp(from+"", "yyyy-MM-dd");
            String toDate = DateUtils.formatTimestamp(to+"", "yyyy-MM-dd");
            titleLayout.setVisibility(View.VISIBLE);
            if (span < 32) {
                // 按日显示图表
                titleAmount.setText("采购额及付款额\n" + fromDate + "至" + toDate);
                titleQuantity.setText("产品采购数量\n" + fromDate + "至" + toDate);
                titleUserTotal.setText("全部用户每日采购总额及付款总额\n" + fromDate + "至" + toDate);
                titleDailyPurchase.setText("每日采购额\n" + fromDate + "至" + toDate);
                titleDailyPay.setText("每日付款额\n" + fromDate + "至" + toDate);
            } else {
                // 按月显示图表
                titleAmount.setText("采购额及付款额\n" + fromDate.substring(0, fromDate.length() - 3) + "至" + toDate.substring(0, toDate.length() - 3));
                titleQuantity.setText("产品采购数量\n" + fromDate.substring(0, fromDate.length() - 3) + "至" + toDate.substring(0, toDate.length() - 3));
                titleUserTotal.setText("全部用户每月采购总额及付款总额\n" + fromDate.substring(0, fromDate.length() - 3) + "至" + toDate.substring(0, toDate.length() - 3));
                titleDailyPurchase.setText("每月采购额\n" + fromDate.substring(0, fromDate.length() - 3) + "至" + toDate.substring(0, toDate.length() - 3));
                titleDailyPay.setText("每月付款额\n" + fromDate.substring(0, fromDate.length() - 3) + "至" + toDate.substring(0, toDate.length() - 3));
            }
            // The sale total is rounded to a whole number, while the pay total is shown exactly as
            // the server's string.
            String totalAmount = "采购总额 " + Math.round(resultObject.getDouble("totalAmountSale")) + ", " +  "付款总额 " + resultObject.getString("totalAmountPay");
            subtitleView.setText(totalAmount);

            JSONObject dailyOrdersPay = resultObject.getJSONObject("DailyOrdersPay");
            JSONObject dailyOrdersSale = resultObject.getJSONObject("DailyOrdersSale");
            JSONObject dailyTotal = resultObject.getJSONObject("dailyTotal");
            JSONArray orderTotal = resultObject.getJSONArray("totalOrderAmount");
            JSONArray dailyUsers;
            String strUsers = resultObject.getString("users");
            // The server may send users either as an array or as an object; the first character
            // decides, and in the object case its values are copied into an array in keys() order.
            // An empty users string makes substring throw, which ends in the catch.
            if (!strUsers.substring(0, 1).contains("[")) {
                final JSONObject jsonUsers = resultObject.getJSONObject("users");
                Iterator<String> iterator = jsonUsers.keys();
                dailyUsers = new JSONArray();
                while(iterator.hasNext()) {
                    String key = iterator.next();
                    dailyUsers.put(jsonUsers.get(key));
                }
            } else {
                dailyUsers = resultObject.getJSONArray("users");
            }
            JSONArray productTotal = resultObject.getJSONArray("products");

            // 创建各用户采购明细图表
            String[] dailyUserName = new String[dailyUsers.length()];
            ArrayList<String> xlabel = new ArrayList<>();
            for (int i = 0; i < dailyUsers.length(); i++) {
                dailyUserName[i] = dailyUsers.getJSONObject(i).getString("name");
                xlabel.add(dailyUserName[i]);
                // Each user's name is the key into DailyOrdersPay and DailyOrdersSale; a user
                // missing from either makes getJSONObject throw and aborts the whole render.
                JSONObject userPayData = dailyOrdersPay.getJSONObject(dailyUserName[i]);
                JSONObject userSaleData = dailyOrdersSale.getJSONObject(dailyUserName[i]);
                Iterator<String> payIterator = userPayData.keys();
                JSONArray pays = new JSONArray();
                while(payIterator.hasNext()) {
                    String key = payIterator.next();
                    pays.put(userPayData.get(key));
                }
                // Sale keys double as the x-axis values: they are formatted as timestamps, so the
                // date labels come from the sale map only, never from the pay map.
                List dateList = new ArrayList<String>();
                Iterator<String> saleIterator = userSaleData.keys();
                JSONArray sales = new JSONArray();
                while(saleIterator.hasNext()) {
                    String key = saleIterator.next();
                    sales.put(userSaleData.get(key));
                    dateList.add(key);
                }

                // 采购额及付款额走势折线图
                float[] userValues = new float[sales.length()];
                float[] payValues = new float[pays.length()];
                dateLabels = new String[sales.length()];

                for (int j = 0; j < dateList.size(); j++) {
                    // Same threshold as the titles: day ranges label points MM-dd, longer ranges
                    // yyyy-MM.
                    if (span < 32) {
                        // 按日显示图表
                        dateLabels[j] = DateUtils.formatTimestamp(dateList.get(j)+"", "MM-dd");
                    } else {
                        // 按月显示图表
                        dateLabels[j] = DateUtils.formatTimestamp(dateList.get(j)+"", "yyyy-MM");
                    }
                }

                // Sales and pays are paired by position, with j counting over sales only: if pays
                // is shorter, pays.get throws and the render aborts; if it is longer, its extra
                // entries stay 0 in payValues. Values pass through their string form, so numbers
                // and numeric strings both parse.
                for (int j = 0; j < sales.length(); j++) {
                    userValues[j] = Float.parseFloat(sales.get(j) + "");
                    payValues[j] = Float.parseFloat(pays.get(j) + "");
                }
                userSaleValues.add(userValues);
                userPayValues.add(payValues);
            }

            // 创建采购业绩图表（采购额及付款额）
            String[] orderLegends = new String[] {"采购额", "付款额"};
            String[] orderXdata = new String[orderTotal.length()];
            float[] orderValues1 = new float[orderTotal.length()];
            float[] orderValues2 = new float[orderTotal.length()];
            for (int i = 0; i < orderTotal.length(); i++) {
                orderXdata[i] = orderTotal.getJSONObject(i).getString("name");
                orderValues1[i] = Float.parseFloat(orderTotal.getJSONObject(i).getString("purchaseAmount"));
                orderValues2[i] = Float.parseFloat(orderTotal.getJSONObject(i).getString("payAmount"));
            }
            ArrayList<float[]> orderYsets = new ArrayList<>();
            orderYsets.add(orderValues1);
            orderYsets.add(orderValues2);
            // With no entries the bar chart is left untouched, so it keeps the previous render's
            // data or its no-data text.
            if (orderXdata.length > 0) {
                ChartBuilder.styleBarChart(purchaseBarChart);
                // More than three group names get their x labels turned -90 degrees; three or
                // fewer stay horizontal.
                if (orderXdata.length > 3) {
                    purchaseBarChart.getXAxis().setLabelRotationAngle(-90F);
                } else {
                    purchaseBarChart.getXAxis().setLabelRotationAngle(0F);
                }
                ChartBuilder.populateBarChart(purchaseBarChart, orderYsets, orderLegends, orderXdata);
                purchaseBarChart.refreshDrawableState();
            }

            // 创建产品采购图表（采购数量和采购金额）
            String[] productLegends = new String[] {"采购数量", "采购金额"};
            String[] productXdata = new String[productTotal.length()];
            float[] productValues1 = new float[productTotal.length()];
            float[] productValues2 = new float[productTotal.length()];
            for (int i = 0; i < productTotal.length(); i++) {
                productXdata[i] = productTotal.getJSONObject(i).getString("name");
                productValues1[i] = Float.parseFloat(productTotal.getJSONObject(i).getString("quantity"));
                productValues2[i] = Float.parseFloat(productTotal.getJSONObject(i).getString("amount"));
            }
            ArrayList<float[]> productYsets = new ArrayList<>();
            productYsets.add(productValues1);
            productYsets.add(productValues2);
            // Same empty-case rule as the purchase chart: only a non-empty products array restyles
            // and repopulates this chart.
            if (productXdata.length > 0) {
                ChartBuilder.styleBarChart(quantityBarChart);
                ChartBuilder.populateBarChart(quantityBarChart, productYsets, productLegends, productXdata);
                quantityBarChart.refreshDrawableState();
            }

            // 创建全部用户每日采购总额及付款总额折线图
            Iterator<String> dailyUserIterator = dailyTotal.keys();
            JSONArray dailyArray = new JSONArray();
            while(dailyUserIterator.hasNext()) {
                String key = dailyUserIterator.next();
                dailyArray.put(dailyTotal.get(key));
            }

            // 采购总额及付款总额展示走势折线图
            float[] dailySaleValues1 = new float[dailyArray.length()];
            float[] dailyPayValues1 = new float[dailyArray.length()];

            for (int j = 0; j < dailyArray.length(); j++) {
                JSONObject dailyData = (JSONObject) dailyArray.get(j);
                // getDouble, then its string form, then parseFloat narrows each double to float.
                dailySaleValues1[j] = Float.parseFloat(dailyData.getDouble("sale")+"");
                dailyPayValues1[j] = Float.parseFloat(dailyData.getDouble("pay")+"");
            }
            dailySaleValues.add(dailySaleValues1);
            dailySaleValues.add(dailyPayValues1);

            ArrayList<String> labels = new ArrayList<>();
            labels.add("采购");
            labels.add("付款");
            // All three line charts use the shared dateLabels, so their x axis follows the last
            // user's sale dates, even for the all-user totals.
            ChartBuilder.styleLineChart(dailyLineChart, dateLabels);
            dailyLineChart.setData(ChartBuilder.buildLineData(dailySaleValues, labels));
            dailyLineChart.refreshDrawableState();
            dailyLineChart.invalidate();

            ChartBuilder.styleLineChart(userSaleLineChart, dateLabels);
            userSaleLineChart.setData(ChartBuilder.buildLineData(userSaleValues, xlabel));
            userSaleLineChart.refreshDrawableState();
            userSaleLineChart.invalidate();

            ChartBuilder.styleLineChart(userPayLineChart, dateLabels);
            userPayLineChart.setData(ChartBuilder.buildLineData(userPayValues, xlabel));
            userPayLineChart.refreshDrawableState();
            userPayLineChart.invalidate();

            loadingLayout.setVisibility(View.GONE);
        } catch (Exception e) {
            // The response that failed to parse is cleared from the cache, so the next loadData
            // asks the server again.
            LogUtils.info("JSON解析错误: PurchaseChartPager解析服务器返回结果出错");
            // The key must be built exactly as in loadData and onSuccess; it uses the logged-in
            // user id, not the filter's userId, so one cache entry serves every filter choice.
            helper.putString(Md5Utils.md5(MainActivity.serverDomain + "-" + MainActivity.userId + "-/purchase"), "");
            e.printStackTrace();
        }
    }

    /**
     * Inflates the layout, wires pull-to-refresh, looks up every view, applies the rights-based
     * visibility, sets the default range and installs the filter dialog; the fields set here are
     * used by every later call.
     */
    @Override
    public View createView() {
        View rootView = View.inflate(activity, R.layout.order_chart, null);
        refreshScroll = (PullToRefreshScrollView) rootView.findViewById(R.id.pull_refresh_scrollview);
        refreshScroll
                .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
                    @Override
                    public void onRefresh(
                            PullToRefreshBase<ScrollView> refreshView) {

                        // Pull-to-refresh goes through RefreshTask, which refetches after a short
                        // pause and then stops the refresh indicator.
                        new RefreshTask().execute();
                    }
                });
        scrollView = refreshScroll.getRefreshableView();

        loadingLayout = (RelativeLayout) rootView.findViewById(R.id.rl_loading);
        titleLayout = (LinearLayout) rootView.findViewById(R.id.chart_title);
        titleAmount = (TextView) rootView.findViewById(R.id.tv_sales_chart_title1);
        titleQuantity = (TextView) rootView.findViewById(R.id.tv_sales_chart_title2);
        titleUserTotal = (TextView) rootView.findViewById(R.id.tv_sales_chart_title3);
        titleDailyPurchase = (TextView) rootView.findViewById(R.id.tv_sales_chart_title4);
        titleDailyPay = (TextView) rootView.findViewById(R.id.tv_sales_chart_title5);

        subtitleView = (TextView) rootView.findViewById(R.id.tv_sales_chart_subtitle);
        // Secondary labels are drawn two units smaller than the app-wide text size.
        subtitleView.setTextSize(MainActivity.textSizePx - 2);

        // 图表配置
        purchaseBarChart = (BarChart) rootView.findViewById(R.id.sales_chart1);
        // Until renderData fills them, each chart shows this text.
        purchaseBarChart.setNoDataText("没有可供显示的数据");
        purchaseBarChart.invalidate();

        quantityBarChart = (BarChart) rootView.findViewById(R.id.sales_chart2);
        quantityBarChart.setNoDataText("没有可供显示的数据");
        quantityBarChart.invalidate();

        dailyLineChart = (LineChart) rootView.findViewById(R.id.sales_chart3);
        dailyLineChart.setNoDataText("没有可供显示的数据");
        dailyLineChart.invalidate();

        userSaleLineChart = (LineChart) rootView.findViewById(R.id.sales_chart4);
        userSaleLineChart.setNoDataText("没有可供显示的数据");
        userSaleLineChart.invalidate();

        userPayLineChart = (LineChart) rootView.findViewById(R.id.sales_chart5);
        userPayLineChart.setNoDataText("没有可供显示的数据");
        userPayLineChart.invalidate();

        fromDateView = (TextView) rootView.findViewById(R.id.chart_from_date);
        fromDateView.setTextSize(MainActivity.textSizePx - 2);
        toDateView = (TextView) rootView.findViewById(R.id.chart_to_date);
        toDateView.setTextSize(MainActivity.textSizePx - 2);
        userView = (TextView) rootView.findViewById(R.id.chart_user);
        userView.setTextSize(MainActivity.textSizePx - 2);

        // Rights decide the initial scope: with purchase management the user label is shown and
        // all users are requested; without it, the all-user total title and line chart are hidden
        // and only the logged-in user's data is requested.
        String user = DbHelper.getSettingValue("rights", "");
        if (user.contains("采购管理")) {
            userView.setVisibility(View.VISIBLE);
            userId = "all";
        } else {
            titleUserTotal.setVisibility(View.GONE);
            dailyLineChart.setVisibility(View.GONE);
            userView.setText(DbHelper.getSettingValue("username", ""));
            userId = MainActivity.userId;
        }
        ((TextView) rootView.findViewById(R.id.chart_between)).setTextSize(MainActivity.textSizePx - 2);
        final TextView filterView = (TextView) rootView.findViewById(R.id.chart_filter);
        filterView.setTextSize(MainActivity.textSizePx - 2);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

        // 默认日期范围为本月第一天至最后一天
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MONTH, 0);
        // Day 1 of the current month, then below the month's actual last day, so the default range
        // covers the whole current month, 28 to 31 days.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        String from = sdf.format(calendar.getTime());
        fromDateView.setText(from);

        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        String to = sdf.format(calendar.getTime());
        toDateView.setText(to);

        filterView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                TextView tv = ViewUtils.createBoldTextView(activity, "筛选");
                builder.setCustomTitle(tv);

                View dlgView = View.inflate(activity, R.layout.attendance_filter, null);
                // Rights are read again each time the dialog opens, hiding the user row for users
                // without purchase management.
                String user = DbHelper.getSettingValue("rights", "");
                if (!user.contains("采购管理")) {
                    dlgView.findViewById(R.id.ll_user).setVisibility(View.GONE);
                } else {
                    dlgView.findViewById(R.id.ll_user).setVisibility(View.VISIBLE);
                }

                final TextView dlgFrom = (TextView) dlgView.findViewById(R.id.tv_attendance_from_date);
                dlgFrom.setText(fromDateView.getText().toString().trim());
                final TextView dlgTo = (TextView) dlgView.findViewById(R.id.tv_attendance_to_date);
                dlgTo.setText(toDateView.getText().toString().trim());
                final TextView dlgUser = (TextView) dlgView.findViewById(R.id.tv_attendance_user);
                // If userId is blank, it is re-derived from rights the same way as in createView;
                // otherwise the dialog shows the page's current user label.
                if (LabelUtils.isBlank(userId)) {
                    if (DbHelper.getSettingValue("rights", "").contains("采购管理")) {
                        dlgUser.setText("全部用户");
                        userId = "all";
                    } else {
                        dlgUser.setText(DbHelper.getSettingValue("username", ""));
                        userId = MainActivity.userId;
                    }
                } else {
                    dlgUser.setText(userView.getText().toString().trim());
                }
                dlgFrom.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Calendar c = Calendar.getInstance();

                        // The picker opens on today's date rather than on the date already shown.
                        DatePickerDialog dpd = new DatePickerDialog(activity,
                                new DatePickerDialog.OnDateSetListener() {

                                    @Override
                                    public void onDateSet(DatePicker view,
                                                          int year, int monthOfYear,
                                                          int dayOfMonth) {
                                        // The picker's month is zero-based, so it is shifted
                                        // before padding; for example, month index 1 becomes 2 and
                                        // then "02".
                                        monthOfYear += 1;
                                        String monthStr = monthOfYear < 10 ? "0" + monthOfYear : monthOfYear + "";

                                        String startDate = year + "-" + monthStr
                                                + "-"
                                                + (dayOfMonth < 10 ? "0" + dayOfMonth : "" + dayOfMonth);
                                        // Picking a start day also moves the end to the last day
                                        // of that month, so a start pick yields a range inside one
                                        // month unless the end is changed afterwards. Page labels
                                        // and dialog labels are written together, so the choice
                                        // stays even if the dialog is cancelled.
                                        String endDate = year + "-"
                                                + monthStr
                                                + "-"
                                                + DateUtils.daysInMonth(year, monthOfYear);

                                        fromDateView.setText(startDate);
                                        dlgFrom.setText(startDate);
                                        toDateView.setText(endDate);
                                        dlgTo.setText(endDate);
                                    }
                                }, c.get(Calendar.YEAR),
                                c.get(Calendar.MONTH),
                                c.get(Calendar.DAY_OF_MONTH));
                        dpd.show();
                    }
                });

                dlgTo.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Calendar c = Calendar.getInstance();
                        // Like the start picker, this opens on today's date.
                        DatePickerDialog dpd = new DatePickerDialog(activity,
                                new DatePickerDialog.OnDateSetListener() {

                                    @Override
                                    public void onDateSet(DatePicker view,
                                                          int year, int monthOfYear,
                                                          int dayOfMonth) {
                                        // Only year and month matter here: the chosen day is
                                        // ignored and the end date becomes the last day of that
                                        // month, built with the same zero-based shift as the start
                                        // picker.
                                        String monthStr = (monthOfYear + 1) < 10 ? "0" + (monthOfYear + 1) : (monthOfYear + 1) + "";
                                        String endDate = year
                                                + "-"
                                                + monthStr
                                                + "-"
                                                + DateUtils.daysInMonth(year, monthOfYear + 1);
                                        toDateView.setText(endDate);
                                        dlgTo.setText(endDate);
                                    }
                                }, c.get(Calendar.YEAR),
                                c.get(Calendar.MONTH),
                                c.get(Calendar.DAY_OF_MONTH));
                        dpd.show();
                    }
                });

                dlgUser.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ChoiceDialog choiceDialog = new ChoiceDialog(activity, "选择用户");
                        // The chosen id becomes the page's userId at once, before the filter is
                        // confirmed; cancelling this choice changes nothing.
                        choiceDialog.showChoices(GlobalConfig.salespersonIds, GlobalConfig.salespersonNames, new ChoiceDialog.OnChoiceListener() {

                            @Override
                            public void onChoose(String id, String name) {
                                dlgUser.setText(name);
                                userView.setText(name);
                                userId = id;
                            }

                            @Override
                            public void onCancel() {

                            }
                        });
                    }
                });

                builder.setView(dlgView);

                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // fetchData reads the range from fromDateView and toDateView and the user
                        // from userId, all already updated by the pickers; the request is
                        // asynchronous, so the refresh calls below run before new data arrives,
                        // and renderData redraws the charts later.
                        fetchData();

                        rootView.refreshDrawableState();
                        purchaseBarChart.refreshDrawableState();
                        quantityBarChart.refreshDrawableState();
                        dailyLineChart.refreshDrawableState();
                        userSaleLineChart.refreshDrawableState();
                        userPayLineChart.refreshDrawableState();
                    }
                });
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancelling only closes the dialog; dates and user picked inside it
                        // remain in effect for the next fetch.
                        dialog.cancel();
                    }
                });
                builder.show();
            }
        });

        return rootView;
    }

    /**
     * With a cached response the page renders it at once and then refetches through RefreshTask;
     * without one it fetches directly, showing the loading overlay meanwhile.
     */
    @Override
    public void loadData() {
        super.loadData();
        String url = Md5Utils.md5(MainActivity.serverDomain + "-" + MainActivity.userId + "-/purchase");
        String hisJson = helper.getString(url);

        if (LabelUtils.isBlank(hisJson)) {
            fetchData();
        } else {
            renderData(hisJson);
            new RefreshTask().execute();
        }
    }

    /**
     * Sends the current filter to the server; the loading overlay is shown here and hidden by
     * onError or onFinished. It must run after createView, because it reads the date views and
     * loadingLayout.
     */
    public void fetchData() {
        loadingLayout.setVisibility(View.VISIBLE);

        String url = MainActivity.serverDomain + "/purchase";
        RequestParams params = new RequestParams(url);
        params.addBodyParameter("from_date", fromDateView.getText().toString().trim());
        params.addBodyParameter("to_date", toDateView.getText().toString().trim());
        params.addBodyParameter("user_id", userId);
        params.addBodyParameter("client", "android");

        x.http().get(params, new Callback.ProgressCallback<String>() {

            @Override
            public void onCancelled(Callback.CancelledException arg0) {}

            @Override
            public void onError(Throwable arg0, boolean arg1) {
                loadingLayout.setVisibility(View.GONE);
            }

            @Override
            public void onFinished() {
                loadingLayout.setVisibility(View.GONE);
            }

            @Override
            public void onLoading(long total, long current, boolean isDownloading) {
                // A toast is shown on each progress callback while bytes remain.
                if (total > current) {
                    ToastUtils.showToast(activity, "正在获取数据...");
                }
            }

            @Override
            public void onStarted() {
            }

            @Override
            public void onSuccess(String result) {
                // The response is cached before parsing; if renderData then fails, it clears this
                // entry again.
                String key = Md5Utils.md5(MainActivity.serverDomain + "-" + MainActivity.userId + "-/purchase");
                helper.putString(key, result);
                renderData(result);
            }

            @Override
            public void onWaiting() {
            }
        });
    }

    /**
     * Delays fetchData by about 300 ms on a background thread; the fetch itself starts on the UI
     * thread in onPostExecute.
     */
    private class RefreshTask extends AsyncTask<Void, Void, String[]> {

        @Override
        protected void onPostExecute(String[] result) {
            finishRefresh(result);
        }

        @Override
        protected String[] doInBackground(Void... params) {
            return delayLoad(params);
        }

        protected String[] delayLoad(Void... params) {
            String[] result = null;

            try {
                // An interruption just ends the wait early; the result is always null and nothing
                // reads it.
                Thread.sleep(300);

            } catch (InterruptedException e) {

            }

            return result;
        }

        protected void finishRefresh(String[] result) {
            // onRefreshComplete runs right after the request starts, so the pull indicator stops
            // before the response arrives, and the loading overlay shown by fetchData covers the
            // wait.
            fetchData();

            refreshScroll.onRefreshComplete();

            super.onPostExecute(result);
        }

    }
}
