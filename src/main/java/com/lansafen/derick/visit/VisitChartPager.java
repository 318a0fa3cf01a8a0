/*
 * Shows visit statistics for a date range and a user as three charts: a bar chart of visits
 * against customers per salesperson, a line of daily or monthly visit totals, and one line per
 * salesperson. createView must run first, because it finds the views, fills the date fields from
 * the stored period preference, and wires the filter dialog and pull-to-refresh. loadData draws a
 * cached JSON reply when one exists and then refetches; otherwise it fetches directly.
 * fetchVisitData sends the from, to and user fields, caches the reply under a key built from the
 * server and the logged-in account, and passes it to renderData, which parses it, rewrites the
 * date fields from the reply and fills the charts.
 */
package com.lansafen.derick.visit;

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
import com.lansafen.derick.util.PreferenceUtils;
import com.lansafen.derick.util.ViewUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class VisitChartPager extends BasePager {
    private RelativeLayout loadingLayout;
    ScrollView scrollView;
    PullToRefreshScrollView refreshView;
    private LineChart dailyVisitChart, salesChart;
    private BarChart barChart;
    private LinearLayout titleLayout;
    private TextView userText, fromDateText, toDateText, totalTitleText, dailyTotalTitleText, dailyCountTitleText;
    /**
     * Sent as user_id. It is "all" for holders of the 拜访管理 right and the logged-in user's id
     * otherwise, until a choice in the filter dialog replaces it.
     */
    private String userId = "";
    /**
     * X-axis labels built from the keys of totalDailyVisits. renderData reuses them for the
     * per-salesperson chart, so both line charts share one label set.
     */
    private String[] dateLabels;

    public VisitChartPager(Activity activity) {
        super(activity);
    }

    /**
     * Posts the current range and user to the visit endpoint. The loading overlay shown here stays
     * up until onError or onFinished hides it.
     */
    public void fetchVisitData() {
        loadingLayout.setVisibility(View.VISIBLE);
        // The query reads the pager's own date fields and userId, so the filter dialog and
        // renderData both change what the next call asks for.
        String url = MainActivity.serverDomain + "/visit?client=android";
        url += "&from_date=" + fromDateText.getText().toString().trim();
        url += "&to_date=" + toDateText.getText().toString().trim();
        url += "&user_id=" + userId;
        RequestParams params = new RequestParams(url);
        x.http().post(params, new Callback.CommonCallback<String>() {

            @Override
            public void onSuccess(String result) {
                // Caches the raw reply before parsing it. The key uses the server and the
                // logged-in account, not the chosen user or range, so loadData later shows the
                // latest reply whatever filter produced it.
                helper.putString(Md5Utils.md5(MainActivity.serverDomain + "-" + MainActivity.userId + "-" + "/visit"), result);
                renderData(result);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // A failed request leaves the charts and the cache as they were.
                loadingLayout.setVisibility(View.GONE);
            }

            @Override
            public void onCancelled(CancelledException cex) {
            }

            @Override
            public void onFinished() {
                // xUtils calls this when the request ends, so the overlay is hidden here even when
                // renderData's parse fails in onSuccess.
                loadingLayout.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public View createView() {
        View root = View.inflate(activity,
                R.layout.visit_chart, null);
        refreshView = (PullToRefreshScrollView) root.findViewById(R.id.pull_refresh_scrollview);
        // A pull waits briefly in RefreshTask and then refetches with the current filter.
        refreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
                new RefreshTask().execute();
            }
        });
        scrollView = refreshView.getRefreshableView();

        loadingLayout = (RelativeLayout) root.findViewById(R.id.rl_loading);
        barChart = (BarChart) root.findViewById(R.id.visit_chart1);
        // Each chart shows this no-data text until renderData gives it data.
        barChart.setNoDataText("没有可供显示的数据");
        barChart.invalidate();
        dailyVisitChart = (LineChart) root.findViewById(R.id.visit_chart2);
        dailyVisitChart.setNoDataText("没有可供显示的数据");
        dailyVisitChart.invalidate();
        salesChart = (LineChart) root.findViewById(R.id.visit_chart3);
        salesChart.setNoDataText("没有可供显示的数据");
        salesChart.invalidate();
        totalTitleText = ((TextView) root.findViewById(R.id.visit_chart_title1));
        dailyTotalTitleText = ((TextView) root.findViewById(R.id.visit_chart_title2));
        dailyCountTitleText = ((TextView) root.findViewById(R.id.visit_chart_title3));
        fromDateText = (TextView) root.findViewById(R.id.chart_from_date);
        fromDateText.setTextSize(MainActivity.textSizePx-2);
        toDateText = (TextView) root.findViewById(R.id.chart_to_date);
        toDateText.setTextSize(MainActivity.textSizePx-2);
        userText = (TextView) root.findViewById(R.id.chart_user);
        userText.setTextSize(MainActivity.textSizePx-2);
        // With the 拜访管理 right, the user selector is shown and userId starts as "all". Without it,
        // the daily-total chart and its title are hidden and userId is the logged-in user's id.
        if (DbHelper.getSettingValue("rights", "").contains("拜访管理")) {
            userText.setVisibility(View.VISIBLE);
            userId = "all";
        } else {
            dailyVisitChart.setVisibility(View.GONE);
            dailyTotalTitleText.setVisibility(View.GONE);
            userText.setText(DbHelper.getSettingValue("username", ""));
            userId = MainActivity.userId;
        }
        TextView between = (TextView) root.findViewById(R.id.chart_between);
        between.setTextSize(MainActivity.textSizePx-2);
        titleLayout = (LinearLayout) root.findViewById(R.id.chart_title);
        TextView filter = (TextView) root.findViewById(R.id.chart_filter);
        filter.setTextSize(MainActivity.textSizePx-2);
        String fromDate = "";
        String toDate = "";
        // The stored period (default 7) picks the initial range. A value of 10 splits the month
        // into thirds, 15 into halves, and 30 covers the whole month; any other value takes the
        // week path. A non-numeric preference makes parseInt throw here.
        int days = Integer.parseInt(PreferenceUtils.getString2(activity, "visitPeroid", "7"));
        String todayStr = DateUtils.today();
        // The third part of today's string is read as the day of month, so DateUtils.today() is
        // expected in yyyy-MM-dd form.
        String[] dateArr = todayStr.split("-");
        int dayOfMonth = Integer.parseInt(dateArr[2]);
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        switch (days) {
            case 10:
                if (dayOfMonth > 0 && dayOfMonth <= 10) {
                    fromDate = dateArr[0] + "-" + dateArr[1] + "-01";
                    toDate = dateArr[0] + "-" + dateArr[1] + "-10";
                }
                if (dayOfMonth > 10 && dayOfMonth <= 21) {
                    fromDate = dateArr[0] + "-" + dateArr[1] + "-11";
                    toDate = dateArr[0] + "-" + dateArr[1] + "-20";
                }
                // For example, on day 25 the range runs from day 21 to the month's last day. cal
                // still holds today, so setting DAY_OF_MONTH to its actual maximum gives the last
                // day of the current month.
                if (dayOfMonth > 20) {
                    fromDate = dateArr[0] + "-" + dateArr[1] + "-21";
                    cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
                    toDate = sdf.format(cal.getTime());
                }
                break;
            case 15:
                if (dayOfMonth > 0 && dayOfMonth <= 15) {
                    fromDate = dateArr[0] + "-" + dateArr[1] + "-01";
                    toDate = dateArr[0] + "-" + dateArr[1] + "-15";
                }
                // Day 16 onward gives day 16 to the month's last day, found the same way as in the
                // 10-day case.
                if (dayOfMonth > 15) {
                    fromDate = dateArr[0] + "-" + dateArr[1] + "-16";
                    cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
                    toDate = sdf.format(cal.getTime());
                }
                break;
            case 30:
                fromDate = dateArr[0] + "-" + dateArr[1] + "-01";
                cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
                toDate = sdf.format(cal.getTime());
                break;
            case 7:
            default:
                Calendar monday = Calendar.getInstance();
                Calendar sunday = Calendar.getInstance();
                // DAY_OF_WEEK runs from Sunday as 1 to Saturday as 7, so the offsets select the
                // Monday-to-Sunday week before the current one. On a Wednesday (4), monday moves
                // back 9 days and sunday back 3. On a Sunday (1), the offsets are -6 and 0, so the
                // range is the week ending today.
                int dayNum = monday.get(Calendar.DAY_OF_WEEK);
                monday.add(Calendar.DATE, 1 - dayNum - 6);
                sunday.add(Calendar.DATE, 7 - dayNum - 6);
                SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd");
                fromDate = sdf1.format(monday.getTime());
                toDate = sdf1.format(sunday.getTime());
                break;
        }
        // These fields are what fetchVisitData sends; renderData later overwrites them with the
        // range the server reports.
        fromDateText.setText(fromDate);
        toDateText.setText(toDate);

        filter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click builds a fresh dialog that starts from the pager's current range and
                // user.
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setCustomTitle(ViewUtils.createBoldTextView(activity, "筛选"));

                View view = View.inflate(activity,
                        R.layout.attendance_filter, null);
                if (DbHelper.getSettingValue("rights", "").contains("拜访管理")) {
                    view.findViewById(R.id.ll_user).setVisibility(View.VISIBLE);
                }
                // These locals shadow the pager's fields. Every picker below writes to both, so
                // the pager's values change as soon as something is picked, even if the dialog is
                // then cancelled.
                final TextView fromDateText = ((TextView) view.findViewById(R.id.tv_attendance_from_date));
                fromDateText.setText(VisitChartPager.this.fromDateText.getText().toString().trim());
                final TextView toDateText = ((TextView) view.findViewById(R.id.tv_attendance_to_date));
                toDateText.setText(VisitChartPager.this.toDateText.getText().toString().trim());
                final TextView userText = ((TextView) view.findViewById(R.id.tv_attendance_user));
                // An empty userId is reset by the same rule as in createView, with the selector
                // reading 全部用户 in the 拜访管理 case.
                if (LabelUtils.isBlank(VisitChartPager.this.userId)) {
                    if (DbHelper.getSettingValue("rights", "").contains("拜访管理")) {
                        userText.setText("全部用户");
                        VisitChartPager.this.userId = "all";
                    } else {
                        userText.setText(DbHelper.getSettingValue("username", ""));
                        VisitChartPager.this.userId = MainActivity.userId;
                    }
                } else {
                    userText.setText(VisitChartPager.this.userText.getText().toString().trim());
                }
                fromDateText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The picker opens on today's date, not on the range already shown; the
                        // to-date picker below does the same.
                        Calendar now = Calendar.getInstance();
                        new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker arg0, int year, int month, int day) {
                                // DatePicker months are 0-based. After adding 1, month and day are
                                // zero-padded to two digits so the text matches yyyy-MM-dd.
                                month += 1;
                                String monthStr = "";
                                if (month < 10) {
                                    monthStr = "0" + month;
                                } else {
                                    monthStr += month;
                                }
                                String dayStr = "";
                                if (day < 10) {
                                    dayStr = "0" + day;
                                } else {
                                    dayStr += day;
                                }
                                String dateStr = year + "-" + monthStr + "-" + dayStr;
                                VisitChartPager.this.fromDateText.setText(dateStr);
                                fromDateText.setText(dateStr);

                                // Late in the month the range runs to the month's last day,
                                // otherwise it spans the configured number of days.
                                int toDay;
                                // With a period of 7 and day 3 picked, the else branch adds 6 days
                                // of seconds and the to-date becomes day 9. Picking day 24 instead
                                // gives the month's last day. The seconds pass through int, and
                                // formatTimestamp turns them back into yyyy-MM-dd.
                                int dayOfMonth = Integer.parseInt(dayStr);
                                if (dayOfMonth > 20) {
                                    int lastDay = DateUtils.daysInMonth(year, month);
                                    String lastDayStr = "" + lastDay;
                                    String lastDate = year + "-" + month + "-" + lastDayStr;
                                    String unixTime = DateUtils.toUnixSeconds(lastDate, "yyyy-MM-dd");
                                    toDay = Integer.parseInt(unixTime);
                                } else {
                                    String unixTime = DateUtils.toUnixSeconds(dateStr, "yyyy-MM-dd");
                                    toDay = Integer.parseInt(unixTime) + days * 24 * 60 * 60 - 24 * 60 * 60;
                                }
                                String todateStr = "" + toDay;
                                todateStr = DateUtils.formatTimestamp(todateStr, "yyyy-MM-dd");
                                VisitChartPager.this.toDateText.setText(todateStr);
                                toDateText.setText(todateStr);
                            }
                        }, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH)).show();
                    }
                });
                toDateText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Calendar now = Calendar.getInstance();
                        new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker arg0, int year, int month, int day) {
                                month += 1;
                                String monthStr = "";
                                if (month < 10) {
                                    monthStr = "0" + month;
                                } else {
                                    monthStr += month;
                                }
                                // The picked day is discarded: the to-date becomes the last day of
                                // the chosen month, so any day picked in a 30-day month yields day
                                // 30.
                                day = DateUtils.daysInMonth(year, month);
                                String dayStr = "" + day;
                                String dateStr = year + "-" + monthStr + "-" + dayStr;
                                VisitChartPager.this.toDateText.setText(dateStr);
                                toDateText.setText(dateStr);
                            }
                        }, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH)).show();
                    }
                });
                userText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The choices come from GlobalConfig's parallel id and name arrays. The
                        // chosen id replaces userId, and the name is shown in both the dialog and
                        // the pager.
                        new ChoiceDialog(activity, "选择用户")
                                .showChoices(GlobalConfig.salespersonIds, GlobalConfig.salespersonNames, new ChoiceDialog.OnChoiceListener() {
                                    @Override
                                    public void onCancel() {
                                    }

                                    @Override
                                    public void onChoose(String userId, String userName) {
                                        userText.setText(userName);
                                        VisitChartPager.this.userText.setText(userName);
                                        VisitChartPager.this.userId = userId;
                                    }
                                });
                    }
                });
                builder.setView(view);
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {
                        // Confirming only refetches, because the pickers have already stored their
                        // values. renderData runs when the reply arrives.
                        fetchVisitData();
                        root.refreshDrawableState();
                        barChart.refreshDrawableState();
                        dailyVisitChart.refreshDrawableState();
                        salesChart.refreshDrawableState();
                    }
                });
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                builder.show();
            }
        });

        return root;
    }
    /**
     * Parses a visit reply and fills the titles and charts. Expected keys are from and to as Unix
     * seconds, customerVisitCount as an array of per-person objects, totalDailyVisits as an object
     * keyed by timestamps, and salespersonDailyVisits as an object keyed by person name.
     */
    private void renderData(String result) {
        try {
            JSONObject obj = new JSONObject(result);
            int from = obj.getInt("from");
            int to = obj.getInt("to");
            // The difference is divided as ints before widening, so partial days are dropped. For
            // example, 2,678,400 seconds gives 31 and keeps daily titles; 32 or more switches
            // titles and axis labels to months.
            double days = (to - from) / (24 * 60 * 60);
            String fromDate = DateUtils.formatTimestamp("" + from, "yyyy-MM-dd");
            String toDate = DateUtils.formatTimestamp("" + to, "yyyy-MM-dd");
            fromDateText.setText(fromDate);
            toDateText.setText(toDate);
            if (days < 32) {
                totalTitleText.setText("客户总数及拜访数量\n" + fromDate + "至" + toDate);
                dailyTotalTitleText.setText("每日拜访总数\n" + fromDate + "至" + toDate);
                dailyCountTitleText.setText("每日拜访数量\n" + fromDate + "至" + toDate);
            } else {
                // Dropping the last three characters turns yyyy-MM-dd into yyyy-MM.
                totalTitleText.setText("客户总数及拜访数量\n" + fromDate.substring(0, fromDate.length() - 3) + "至" + toDate.substring(0, toDate.length() - 3));
                dailyTotalTitleText.setText("每月拜访总数\n" + fromDate.substring(0, fromDate.length() - 3) + "至" + toDate.substring(0, toDate.length() - 3));
                dailyCountTitleText.setText("每月拜访数量\n" + fromDate.substring(0, fromDate.length() - 3) + "至" + toDate.substring(0, toDate.length() - 3));
            }

            // data1 holds two series aligned by index with salespersonNames: visit counts first
            // and customer totals second, in the same order as legend1.
            ArrayList<float[]> data1 = new ArrayList<float[]>();
            JSONArray perCount = obj.getJSONArray("customerVisitCount");
            String[] salespersonNames = new String[perCount.length()];
            String[] legend1 = new String[]{"拜访数量", "客户总数"};
            float[] data12 = new float[salespersonNames.length];
            float[] data13 = new float[salespersonNames.length];
            for (int i = 0; i < perCount.length(); i++) {
                JSONObject per = perCount.getJSONObject(i);
                salespersonNames[i] = per.getString("name");
                // getString also returns the text of numeric JSON values, so the counts may arrive
                // as numbers or strings before parseFloat.
                data12[i] = Float.parseFloat(per.getString("totalVisit"));
                data13[i] = Float.parseFloat(per.getString("totalCustomer"));
            }
            data1.add(data12);
            data1.add(data13);
            // With no salespeople the bar chart is left untouched: it keeps its no-data text on
            // first load, or whatever an earlier render drew.
            if (salespersonNames.length > 0) {
                ChartBuilder.styleBarChart(barChart);
                // More than three names rotate the x labels to vertical. Otherwise the angle is
                // reset to 0, since the same chart is restyled on every render.
                if (salespersonNames.length > 3) {
                    barChart.getXAxis().setLabelRotationAngle(-90f);
                } else {
                    barChart.getXAxis().setLabelRotationAngle(0f);
                }
                ChartBuilder.populateBarChart(barChart, data1, legend1, salespersonNames);
                barChart.refreshDrawableState();
            }
            ArrayList<float[]> data2 = new ArrayList<float[]>();
            JSONObject perDaily = obj.getJSONObject("totalDailyVisits");
            ArrayList<String> dailyLegend = new ArrayList<String>();
            dailyLegend.add("每日拜访总数");
            List<String> dates = new ArrayList<String>();
            // Keys and values are copied together in the order keys() yields them, so dates and
            // dailyArr stay index-aligned. Nothing is sorted, so the x order is that iteration
            // order.
            Iterator<String> iter = perDaily.keys();
            JSONArray dailyArr = new JSONArray();
            while (iter.hasNext()) {
                String each_key = iter.next();
                dailyArr.put(perDaily.get(each_key));
                dates.add(each_key);
            }
            float[] data22 = new float[dailyArr.length()];
            dateLabels = new String[dailyArr.length()];
            // Each key is read as a Unix timestamp and shown as MM-dd for spans under 32 days, or
            // as yyyy-MM for longer ones, matching the titles.
            for (int i = 0; i < dates.size(); i++) {
                if (days < 32) {
                    dateLabels[i] = DateUtils.formatTimestamp("" + dates.get(i), "MM-dd");
                } else {
                    dateLabels[i] = DateUtils.formatTimestamp("" + dates.get(i), "yyyy-MM");
                }
            }
            for (int i = 0; i < dailyArr.length(); i++) {
                data22[i] = Float.parseFloat(dailyArr.get(i) + "");
            }
            data2.add(data22);
            // The total line gets one point per key of totalDailyVisits, labelled by dateLabels.
            ChartBuilder.styleLineChart(dailyVisitChart, dateLabels);
            dailyVisitChart.setData(ChartBuilder.buildLineData(data2, dailyLegend));
            dailyVisitChart.refreshDrawableState();
            dailyVisitChart.invalidate();

            ArrayList<float[]> data3 = new ArrayList<float[]>();
            // salespersonDailyVisits needs an object for every name from customerVisitCount; a
            // missing name makes getJSONObject throw, which abandons the rest of the render.
            JSONObject perSales = obj.getJSONObject("salespersonDailyVisits");
            ArrayList<String> salespersonLegend = new ArrayList<String>();
            for (int i = 0; i < salespersonNames.length; i++) {
                salespersonLegend.add(salespersonNames[i]);
                JSONObject perSale = perSales.getJSONObject(salespersonNames[i]);
                iter = perSale.keys();
                JSONArray saleCount = new JSONArray();
                // Only the values are kept, and their positions are matched to dateLabels, so each
                // person's object has to list the same dates in the same order as
                // totalDailyVisits.
                while (iter.hasNext()) {
                    String each_key = iter.next();
                    saleCount.put(perSale.get(each_key));
                }
                float[] data32 = new float[saleCount.length()];
                for (int j = 0; j < saleCount.length(); j++) {
                    data32[j] = Float.parseFloat(saleCount.get(j) + "");
                }
                data3.add(data32);
            }

            // This chart reuses the daily chart's dateLabels, and its legend lists names in the
            // bar chart's order.
            ChartBuilder.styleLineChart(salesChart, dateLabels);
            salesChart.setData(ChartBuilder.buildLineData(data3, salespersonLegend));
            salesChart.refreshDrawableState();
            salesChart.invalidate();
            // The overlay is hidden here only after a successful parse; on the fetch path,
            // onFinished hides it anyway.
            loadingLayout.setVisibility(View.GONE);
        } catch (JSONException e) {
            LogUtils.info("JSON解析错误: VisitChartPager解析图表数据出错");
            // Removing the cached reply means the next loadData fetches from the server instead of
            // trying the same unparseable text again.
            helper.remove(Md5Utils.md5(MainActivity.serverDomain + "-" + MainActivity.userId + "-" + "/visit"));
            e.printStackTrace();
        }
    }

    @Override
    public void loadData() {
        super.loadData();
        // Uses the same key as fetchVisitData, so the last reply cached for this server and
        // account is found here.
        String local = helper.getString(Md5Utils.md5(MainActivity.serverDomain + "-" + MainActivity.userId + "-" + "/visit"));
        if (LabelUtils.isBlank(local)) {
            fetchVisitData();
        } else {
            // Cached data is drawn at once, then RefreshTask refetches and the new reply replaces
            // it when it arrives.
            renderData(local);
            new RefreshTask().execute();
        }
    }

    /**
     * doInBackground only sleeps. The fetch starts from onPostExecute, which runs on the main
     * thread where the views it touches may be changed.
     */
    private class RefreshTask extends AsyncTask<Void, Void, String[]> {
        @Override
        protected String[] doInBackground(Void... params) {
            // Short delay before the refresh request.
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(String[] result) {
            fetchVisitData();
            // The pull indicator is completed as soon as the request is sent, not when its reply
            // arrives; the loading overlay covers the wait.
            refreshView.onRefreshComplete();

            super.onPostExecute(result);
        }
    }
}
