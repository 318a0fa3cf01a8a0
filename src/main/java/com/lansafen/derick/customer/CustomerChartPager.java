/*
 * Shows customer statistics from the server's /customer JSON reply as one bar chart of
 * per-salesperson counts and two line charts of customers gained per day or per month. createView
 * builds the views and a filter dialog that edits the date range and selectedUserId. loadData
 * shows the cached reply if one exists; otherwise it calls loadFromServer. loadFromServer reads
 * the range from fromDateText and toDateText, caches the reply under an MD5 key and hands it to
 * applyChartData, which fills all three charts and their titles. Pull-to-refresh runs RefreshTask,
 * which pauses briefly and then calls loadFromServer again.
 */
package com.lansafen.derick.customer;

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

/**
 * 功能：客户统计功能
 *
 */
public class CustomerChartPager extends BasePager {
    /**
     * Pull-to-refresh wrapper: its listener starts RefreshTask, and RefreshTask ends the refresh
     * with onRefreshComplete.
     */
    PullToRefreshScrollView refreshScrollView;
    ScrollView scrollView;
    private LinearLayout titleLayout;
    private RelativeLayout loadingLayout;

    /**
     * chartTitle1, chartTitle2 and chartTitle3 head barChart, dailyTotalChart and
     * dailySalespersonChart in that order; applyChartData sets their text from the reply's range.
     */
    private TextView chartTitle1, chartTitle2, chartTitle3, subtitleView;
    private BarChart barChart;
    /**
     * dailyTotalChart and chartTitle2 are shown only to users whose rights contain 客户管理, so only
     * those users see the all-users series.
     */
    private LineChart dailyTotalChart, dailySalespersonChart;
    /**
     * X-axis labels built from the keys of dailyTotalCustomers; both line charts use this same
     * array, so each per-salesperson series lines up with the dates by position only.
     */
    private String[] dateLabels;
    /**
     * Holds "all", the current user's id, or an id chosen from GlobalConfig.salespersonIds, and is sent
     * as user_id.
     */
    private String selectedUserId;
    /**
     * Pager-level filter labels; loadFromServer reads the range straight from fromDateText and
     * toDateText, so their text decides what the request asks for.
     */
    private TextView fromDateText, toDateText, userText;

    public CustomerChartPager(Activity activity) {
        super(activity);
    }

    @Override
    public View createView() {

        // view is final because the dialog's confirm handler refreshes it.
        final View view = View.inflate(activity, R.layout.customer_chart, null);

        // 设置刷新的svScrollView
        refreshScrollView = (PullToRefreshScrollView) view.findViewById(R.id.pull_refresh_scrollview);

        refreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
                new RefreshTask().execute();
            }
        });

        scrollView = refreshScrollView.getRefreshableView();

        // 加载中等待框
        loadingLayout = (RelativeLayout) view.findViewById(R.id.rl_loading);

        titleLayout = (LinearLayout) view.findViewById(R.id.chart_title);
        subtitleView = (TextView) view.findViewById(R.id.customer_chart_subtitle);
        subtitleView.setTextSize(MainActivity.textSizePx - 2);

        barChart = (BarChart) view.findViewById(R.id.customer_chart1);
        // The no-data text shows until applyChartData supplies data; invalidate makes the
        // placeholder draw at once.
        barChart.setNoDataText("没有可供显示的数据");
        barChart.invalidate();

        dailyTotalChart = (LineChart) view.findViewById(R.id.customer_chart2);
        dailyTotalChart.setNoDataText("没有可供显示的数据");
        dailyTotalChart.invalidate();

        dailySalespersonChart = (LineChart) view.findViewById(R.id.customer_chart3);
        dailySalespersonChart.setNoDataText("没有可供显示的数据");
        dailySalespersonChart.invalidate();

        chartTitle1 = (TextView) view.findViewById(R.id.customer_chart_title1);
        chartTitle2 = (TextView) view.findViewById(R.id.customer_chart_title2);
        chartTitle3 = (TextView) view.findViewById(R.id.customer_chart_title3);

        // 日期条件筛选
        fromDateText = (TextView) view.findViewById(R.id.chart_from_date);
        fromDateText.setTextSize(MainActivity.textSizePx - 2);
        toDateText = (TextView) view.findViewById(R.id.chart_to_date);
        toDateText.setTextSize(MainActivity.textSizePx - 2);
        userText = (TextView) view.findViewById(R.id.chart_user);
        userText.setTextSize(MainActivity.textSizePx - 2);

        // 是否显示用户选择
        if (DbHelper.getSettingValue("rights", "").contains("客户管理")) {
            userText.setVisibility(View.VISIBLE);
            dailyTotalChart.setVisibility(View.VISIBLE);
            chartTitle2.setVisibility(View.VISIBLE);
        } else {
            userText.setText(DbHelper.getSettingValue("username", ""));
            dailyTotalChart.setVisibility(View.GONE);
            chartTitle2.setVisibility(View.GONE);
        }
        TextView toText = (TextView) view.findViewById(R.id.chart_between);
        toText.setTextSize(MainActivity.textSizePx - 2);
        TextView filterText = (TextView) view.findViewById(R.id.chart_filter);
        filterText.setTextSize(MainActivity.textSizePx - 2);

        // Default range runs from day 1 of the current month, padded by DateUtils.padDate, to
        // DateUtils.today().
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MONTH, 0);
        c.set(Calendar.DAY_OF_MONTH, 1);
        String fistDate = DateUtils.padDate(df.format(c.getTime()));
        fromDateText.setText(fistDate);
        c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
        DateUtils.padDate(df.format(c.getTime()));
        toDateText.setText(DateUtils.today());

        // The dialog starts from the pager's current values, but each pick is written back to the
        // pager's views and selectedUserId straight away, so 取消 only closes the dialog and does
        // not undo a pick.
        filterText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
                dialog.setCustomTitle(ViewUtils.createBoldTextView(activity, "筛选"));

                View dialogView = View.inflate(activity, R.layout.attendance_filter, null);

                // 是否显示用户选择
                if (!DbHelper.getSettingValue("rights", "").contains("客户管理")) {
                    dialogView.findViewById(R.id.ll_user).setVisibility(View.GONE);
                } else {
                    dialogView.findViewById(R.id.ll_user).setVisibility(View.VISIBLE);
                }

                final TextView fromDate = (TextView) dialogView.findViewById(R.id.tv_attendance_from_date);
                fromDate.setText(fromDateText.getText().toString().trim());
                final TextView toDate = (TextView) dialogView.findViewById(R.id.tv_attendance_to_date);
                toDate.setText(toDateText.getText().toString().trim());
                // This local userText shadows the field; the pager's own label is reached through
                // CustomerChartPager.this.userText.
                final TextView userText = (TextView) dialogView.findViewById(R.id.tv_attendance_user);

                // On first open selectedUserId is still blank, so it defaults to "all" with the
                // 客户管理 right or to MainActivity.userId without it; later opens copy the pager's
                // label instead.
                if (LabelUtils.isBlank(selectedUserId)) {
                    // 检测是否有客户管理权限
                    if ((DbHelper.getSettingValue("rights", "")).contains("客户管理")) {
                        userText.setText("全部用户");
                        selectedUserId = "all";
                    } else {
                        userText.setText(DbHelper.getSettingValue("username", ""));
                        selectedUserId = MainActivity.userId;
                    }
                } else {
                    userText.setText(CustomerChartPager.this.userText.getText().toString().trim());
                }

                // 选择开始日期
                fromDate.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final Calendar t = Calendar.getInstance();

                        new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int month, int day) {
                                // DatePicker months are 0-based, so month + 1 is padded to two
                                // digits, e.g. month 2 gives "03"; day 5 gives "05".
                                String m = "";

                                if ((month + 1) < 10) {
                                    m = "0" + (month + 1);
                                } else {
                                    m = "" + (month + 1);
                                }

                                String d = "";

                                if (day < 10) {
                                    d = "0" + day;
                                } else {
                                    d = "" + day;
                                }

                                String from = year + "-" + m + "-" + d;

                                // Picking a start date also moves the end to the last day of that
                                // same month, so one pick selects from that day to month end.
                                String to = year + "-" + m + "-" + DateUtils.daysInMonth(year, month + 1);

                                fromDateText.setText(from);
                                fromDate.setText(from);
                                toDateText.setText(to);
                                toDate.setText(to);
                            }
                        }, t.get(Calendar.YEAR), t.get(Calendar.MONTH), t.get(Calendar.DAY_OF_MONTH))
                                .show();
                    }
                });

                // 选择结束日期
                toDate.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final Calendar t = Calendar.getInstance();

                        new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int month, int day) {
                                String m = "";

                                if ((month + 1) < 10) {
                                    m = "0" + (month + 1);
                                } else {
                                    m = "" + (month + 1);
                                }

                                // The end date always snaps to the last day of the chosen month,
                                // whatever day was tapped; DateUtils.daysInMonth is given the
                                // 1-based month.
                                String date = year + "-" + m + "-" + DateUtils.daysInMonth(year, month + 1);

                                toDateText.setText(date);
                                toDate.setText(date);
                            }
                        }, t.get(Calendar.YEAR), t.get(Calendar.MONTH), t.get(Calendar.DAY_OF_MONTH))
                                .show();
                    }
                });

                // 选择用户
                userText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Choices come from GlobalConfig.salespersonIds and salespersonNames; the
                        // chosen id becomes selectedUserId, and the name updates both the dialog
                        // label and the pager label.
                        new ChoiceDialog(activity, "选择用户").showChoices(GlobalConfig.salespersonIds, GlobalConfig.salespersonNames, new ChoiceDialog.OnChoiceListener() {
                            @Override
                            public void onCancel() {

                            }

                            @Override
                            public void onChoose(String choiceId, String choiceValue) {
                                userText.setText(choiceValue);
                                CustomerChartPager.this.userText.setText(choiceValue);
                                selectedUserId = choiceId;
                            }
                        });
                    }
                });

                dialog.setView(dialogView);

                // loadFromServer reads the pager views and selectedUserId, which the pickers above
                // have already updated.
                dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 加载客户图表
                        loadFromServer();
                        view.refreshDrawableState();
                        barChart.refreshDrawableState();
                        dailyTotalChart.refreshDrawableState();
                        dailySalespersonChart.refreshDrawableState();
                    }
                });

                dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                dialog.show();
            }
        });

        return view;
    }

    @Override
    public void loadData() {
        super.loadData();

        // The cache key is the MD5 of server domain, user id and "/customer". It holds neither the
        // date range nor the selected user, so the last stored reply is shown first whatever
        // filter produced it.
        String responseText = helper.getString(Md5Utils.md5(MainActivity.serverDomain + "-" + MainActivity.userId + "-/customer"));

        if (LabelUtils.isBlank(responseText)) {
            // 连接网络加载数据
            loadFromServer();
        } else {
            // 展示本地缓存数据
            applyChartData(responseText);
        }
    }

    /**
     * 加载数据
     */
    public void loadFromServer() {

        loadingLayout.setVisibility(View.VISIBLE);

        // The query sends the current range texts and selectedUserId; client=android is always
        // sent.
        String url = MainActivity.serverDomain + "/customer?client=android" + "&from_date=" + fromDateText.getText().toString().trim() + "&to_date=" + toDateText.getText()
                .toString().trim() + "&user_id=" + selectedUserId;

        RequestParams param = new RequestParams(url);

        // The GET runs asynchronously, so this method returns before any callback; the loading
        // overlay stays up until a callback hides it.
        x.http().get(param, new Callback.CommonCallback<String>() {

            @Override
            public void onCancelled(Callback.CancelledException cex) {

            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                loadingLayout.setVisibility(View.GONE);
            }

            @Override
            public void onFinished() {
                // onFinished runs after the other callbacks, so the overlay is hidden whatever the
                // outcome.
                loadingLayout.setVisibility(View.GONE);
            }

            @Override
            public void onSuccess(String result) {

                String responseText = result;
                // The raw reply is cached before it is parsed; if applyChartData then fails, its
                // catch block overwrites this entry.
                helper.putString(Md5Utils.md5(MainActivity.serverDomain + "-" + MainActivity.userId + "-/customer"), responseText);

                applyChartData(responseText);
            }
        });
    }

    private void applyChartData(String responseText) {

        // 展示客户统计数据
        try {
            JSONObject jsonObject = new JSONObject(responseText);

            // from_date and to_date are treated as timestamps in seconds: their difference divided
            // by 86400 gives whole days, e.g. a 30-day span gives 30 and a 45-day span gives 45.
            int fromDate = jsonObject.getInt("from_date");
            int toDate = jsonObject.getInt("to_date");
            int gapDate = (int) ((toDate - fromDate) / (60 * 60 * 24));

            String totalCustomer = jsonObject.getString("totalCustomerQnty");
            String newCustomer = jsonObject.getString("totalNewCustomerQnty");
            String startDate = DateUtils.formatTimestamp("" + fromDate, "yyyy-MM-dd");
            String endDate = DateUtils.formatTimestamp("" + toDate, "yyyy-MM-dd");

            // Spans under 32 days get daily titles with full dates. Longer spans get monthly
            // titles, with the last three characters ("-dd") cut from each yyyy-MM-dd date.
            if (gapDate < 32) {
                chartTitle1.setText("客户数量\n" + startDate + "至" + endDate);
                chartTitle2.setText("全部用户每日客户开发总数\n" + startDate + "至" + endDate);
                chartTitle3.setText("每日客户开发数量\n" + startDate + "至" + endDate);
            } else {
                chartTitle1.setText("客户数量\n" + startDate.substring(0, startDate.length() - 3) + "至" + endDate.substring(0, endDate.length() - 3));
                chartTitle2.setText("全部用户每月客户开发总数\n" + startDate.substring(0, startDate.length() - 3) + "至" + endDate.substring(0, endDate.length() - 3));
                chartTitle3.setText("每月客户开发数量\n" + startDate.substring(0, startDate.length() - 3) + "至" + endDate.substring(0, endDate.length() - 3));
            }

            // The shown total adds the new count to totalCustomerQnty, e.g. 120 and 15 show 客户总数
            // 135; both must parse as integers or the catch block runs.
            subtitleView.setText("新开发客户 " + newCustomer + ", 客户总数 " + (Integer.parseInt(totalCustomer) + Integer.parseInt(newCustomer)));
            titleLayout.setVisibility(View.VISIBLE);

            // create data sets
            ArrayList<float[]> dataSet1 = new ArrayList<float[]>();

            JSONArray salespersonCustomerJsonArray = jsonObject.getJSONArray("salespersonCustomerQnty");

            // One bar group per salesperson: labelX1 holds names, dataY1 new customers and dataY2
            // totals, all indexed alike in reply order.
            String[] labelX1 = new String[salespersonCustomerJsonArray.length()];
            String[] labelY1 = {"新开发数", "客户总数"};
            float[] dataY1 = new float[labelX1.length];
            float[] dataY2 = new float[labelX1.length];

            for (int i = 0; i < salespersonCustomerJsonArray.length(); i++) {
                JSONObject salespersonJsonObject = salespersonCustomerJsonArray.getJSONObject(i);
                labelX1[i] = salespersonJsonObject.getString("name");

                dataY1[i] = Float.parseFloat(salespersonJsonObject.getString("newCustomer"));
                dataY2[i] = Float.parseFloat(salespersonJsonObject.getString("totalCustomer"));

            }

            dataSet1.add(dataY1);
            dataSet1.add(dataY2);

            // With no salespersons the bar chart is left untouched and keeps its earlier data or
            // its no-data text.
            if (labelX1.length > 0) {
                ChartBuilder.styleBarChart(barChart);

                // More than three names, e.g. four, are drawn vertically at -90 so they don't
                // overlap; three or fewer stay horizontal.
                if (labelX1.length > 3) {
                    barChart.getXAxis().setLabelRotationAngle(-90);
                } else {
                    barChart.getXAxis().setLabelRotationAngle(0);
                }

                ChartBuilder.populateBarChart(barChart, dataSet1, labelY1, labelX1);
                barChart.refreshDrawableState();
                barChart.invalidate();
            }

            // create data sets
            ArrayList<float[]> dataSet2 = new ArrayList<float[]>();
            ArrayList<String> labelY2 = new ArrayList<String>();

            if (gapDate < 32) {
                labelY2.add("每日开发客户总数");
            } else {
                labelY2.add("每月开发客户总数");
            }

            List<String> dateList = new ArrayList<String>();

            JSONObject customerPerDayJsonObject = jsonObject.getJSONObject("dailyTotalCustomers");
            // Keys of dailyTotalCustomers are timestamps. Values go to dailyNumJsonArray and keys
            // to dateList in the same pass, so dataY3[i] and dateLabels[i] refer to the same key.
            Iterator<String> keys = customerPerDayJsonObject.keys();
            JSONArray dailyNumJsonArray = new JSONArray();

            while (keys.hasNext()) {
                String date = keys.next();
                dailyNumJsonArray.put(customerPerDayJsonObject.get(date));
                dateList.add(date);
            }

            float[] dataY3 = new float[dailyNumJsonArray.length()];
            dateLabels = new String[dailyNumJsonArray.length()];

            for (int i = 0; i < dateList.size(); i++) {

                // Labels use MM-dd for daily spans and yyyy-MM for monthly ones, matching the
                // titles chosen above.
                if (gapDate < 32) {
                    dateLabels[i] = DateUtils.formatTimestamp("" + dateList.get(i), "MM-dd");
                } else {
                    dateLabels[i] = DateUtils.formatTimestamp("" + dateList.get(i), "yyyy-MM");
                }
            }

            for (int i = 0; i < dailyNumJsonArray.length(); i++) {
                dataY3[i] = Float.parseFloat("" + dailyNumJsonArray.get(i));
            }

            dataSet2.add(dataY3);

            ChartBuilder.styleLineChart(dailyTotalChart, dateLabels);
            dailyTotalChart.setData(ChartBuilder.buildLineData(dataSet2, labelY2));
            dailyTotalChart.refreshDrawableState();
            dailyTotalChart.invalidate();

            // createdata sets
            ArrayList<float[]> dataSet3 = new ArrayList<float[]>();
            ArrayList<String> labelY3 = new ArrayList<String>();

            JSONObject customerPerDaySalespersonJsonObject = jsonObject.getJSONObject("dailySalespersonCustomers");

            // A series is built only for names found in both salespersonCustomerQnty and
            // dailySalespersonCustomers; labelY3 and dataSet3 grow together, so each legend entry
            // matches its series.
            for (int i = 0; i < labelX1.length; i++) {
                if (customerPerDaySalespersonJsonObject.has(labelX1[i])) {
                    labelY3.add(labelX1[i]);
                    JSONObject dailyJsonObject = customerPerDaySalespersonJsonObject.getJSONObject(labelX1[i]);
                    Iterator<String> keys3 = dailyJsonObject.keys();
                    JSONArray dailyJsonArray = new JSONArray();

                    // Values are taken in key-iteration order and their keys are dropped, so they
                    // match dateLabels only by position.
                    while (keys3.hasNext()) {
                        String date = keys3.next();
                        dailyJsonArray.put(dailyJsonObject.get(date));
                    }

                    float[] dataY = new float[dailyJsonArray.length()];

                    for (int j = 0; j < dailyJsonArray.length(); j++) {
                        dataY[j] = Float.parseFloat("" + dailyJsonArray.get(j));
                    }

                    dataSet3.add(dataY);
                }
            }

            // Shares dateLabels with dailyTotalChart, so both line charts have the same x-axis.
            ChartBuilder.styleLineChart(dailySalespersonChart, dateLabels);
            dailySalespersonChart.setData(ChartBuilder.buildLineData(dataSet3, labelY3));
            dailySalespersonChart.refreshDrawableState();
            dailySalespersonChart.invalidate();

            loadingLayout.setVisibility(View.GONE);
        } catch (Exception e) {
            // Parsing errors are logged, and the reply is cleared from the cache.
            LogUtils.info("JSON解析错误: CustomerChartPager解析数据出错");

            helper.putString(Md5Utils.md5(MainActivity.serverDomain + "-" + MainActivity.userId + "-/customer"), "");
            e.printStackTrace();
        }
    }

    /**
     * 刷新任务
     *
     */
    private class RefreshTask extends AsyncTask<Void, Void, String[]> {

        @Override
        protected String[] doInBackground(Void... params) {

            // Runs off the UI thread: sleeps 300 ms and returns null, a result that onRefreshDone
            // passes on but never reads.
            return simulateLoad(params);
        }

        /**
         * 模拟业务加载
         */
        protected String[] simulateLoad(Void... params) {

            // An interrupt ends the pause early and is otherwise ignored.
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {

            }

            return null;
        }

        @Override
        protected void onPostExecute(String[] result) {

            // onPostExecute runs on the UI thread, where loadFromServer may touch views.
            onRefreshDone(result);
        }

        protected void onRefreshDone(String[] result) {

            // loadFromServer only starts the request, so the pull indicator closes right away,
            // before the reply arrives; the loading overlay covers the wait.
            loadFromServer();

            refreshScrollView.onRefreshComplete();

            super.onPostExecute(result);
        }
    }
}
