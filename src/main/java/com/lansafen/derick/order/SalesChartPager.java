/*
 * Shows sales charts for a chosen date range and user, built from one JSON response from the
 * server's order endpoint. loadData first draws any cached response, then loadOrders fetches a
 * fresh one, caches the raw text and hands it to renderOrders. renderOrders parses it into label
 * arrays and float series and fills one bar chart, one horizontal bar chart and three line charts,
 * plus the title texts. The filter dialog built in createView writes the dates into fromDateText
 * and toDateText and the user into userId, and loadOrders reads the request parameters back from
 * those same fields. Pull-to-refresh goes through RefreshTask, which waits briefly and then calls
 * loadOrders.
 */
package com.lansafen.derick.order;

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
import com.github.mikephil.charting.charts.HorizontalBarChart;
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
import com.lansafen.derick.util.LabelUtils;
import com.lansafen.derick.util.LogUtils;
import com.lansafen.derick.util.Md5Utils;
import com.lansafen.derick.util.DbHelper;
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

/**
 * A pager whose view is built once by createView; every other method relies on the widget fields
 * that createView assigns.
 */
public class SalesChartPager extends BasePager {

  private BarChart barChart;
  private HorizontalBarChart horizontalBarChart;
  private LineChart salesLineChart, orderLineChart,payLineChart;
  /**
   * X-axis labels shared by all three line charts; renderOrders rebuilds them for each user, so
   * the labels from the last user in the response are the ones drawn.
   */
  private String[] dateLabels;
  /**
   * Line chart series: salesSeries holds the all-user sale and pay totals, while orderSeries and
   * paySeries hold one array per user, in the same order as the user names.
   */
  private ArrayList<float[]> salesSeries, orderSeries,paySeries;
  private RelativeLayout loadingLayout;
  private LinearLayout titleLayout;
  private TextView salesAmountTitle,productCountTitle,dailyTotalTitle,dailySalesTitle,dailyPayTitle,subtitleText;
  private TextView userText, fromDateText, toDateText;
  /**
   * Filter value sent as user_id: "all", the current user's id, or the id picked in the user
   * choice dialog.
   */
  private String userId;
  PullToRefreshScrollView refreshLayout;
  ScrollView scrollView;

	public SalesChartPager(Activity activity) {
		super(activity);
	}

  // 解析数据
  private void renderOrders(String string) {
		// The series lists are replaced rather than cleared, so a response that fails to parse
		// partway still leaves the charts with their earlier data objects.
		salesSeries = new ArrayList<>();
		orderSeries = new ArrayList<>();
		paySeries = new ArrayList<>();
    try {
      JSONObject orderInfo = new JSONObject(string);
      int from=orderInfo.getInt("from");
      int to=orderInfo.getInt("to");
			// The number of seconds in a day, so range becomes the span in days; for example to -
			// from = 2592000 gives 30.0.
			double range = 60 * 60 * 24;
			range = ((to - from) / range);
      String fromDate=DateUtils.formatTimestamp(from+"","yyyy-MM-dd");
      String toDate=DateUtils.formatTimestamp(to+"","yyyy-MM-dd");
      titleLayout.setVisibility(View.VISIBLE);
			if (range<32){
				salesAmountTitle.setText("销售额及收款额\n" + fromDate + "至" + toDate);
				productCountTitle.setText("产品销售数量\n" + fromDate + "至" + toDate);
				dailyTotalTitle.setText("全部用户每日销售总额及收款总额\n" + fromDate + "至" + toDate);
				dailySalesTitle.setText("每日销售额\n" + fromDate + "至" + toDate);
				dailyPayTitle.setText("每日收款额\n" + fromDate + "至" + toDate);
			}else{
				// Cutting the last three characters from a "yyyy-MM-dd" string leaves "yyyy-MM",
				// so monthly titles show only year and month.
				salesAmountTitle.setText("销售额及收款额\n" + fromDate.substring(0,fromDate.length()-3) + "至" + toDate.substring(0,toDate.length()-3));
				productCountTitle.setText("产品销售数量\n" + fromDate.substring(0,fromDate.length()-3) + "至" + toDate.substring(0,toDate.length()-3));
				dailyTotalTitle.setText("全部用户每月销售总额及收款总额\n" + fromDate.substring(0,fromDate.length()-3) + "至" + toDate.substring(0,toDate.length()-3));
				dailySalesTitle.setText("每月销售额\n" + fromDate.substring(0,fromDate.length()-3) + "至" + toDate.substring(0,toDate.length()-3));
				dailyPayTitle.setText("每月收款额\n" + fromDate.substring(0,fromDate.length()-3) + "至" + toDate.substring(0,toDate.length()-3));


			}
			// The sale total is rounded to a whole number, but the pay total is shown exactly as
			// the server sent it.
			subtitleText.setText("销售总额 " + Math.round(orderInfo.getDouble("totalAmountSale")) + ", 收款总额 " + orderInfo.getString("totalAmountPay"));
      JSONObject pays = orderInfo.getJSONObject("DailyOrderPay");
      JSONObject orders = orderInfo.getJSONObject("DailyOrderSale");
      JSONObject dailyTotal=orderInfo.getJSONObject("dailyTotal");
      JSONArray users;
      // "users" may arrive either as a JSON array or as an object keyed by id; the first character
      // of its string form decides which, and object values are copied into an array in key order.
      if (!orderInfo.getString("users").substring(0,1).contains("[")){
        JSONObject json = orderInfo.getJSONObject("users");
        Iterator it = json.keys();
        users = new JSONArray();
        while (it.hasNext()) {
          String key = (String) it.next();
          users.put(json.get(key));
        }
      }else{
        users=orderInfo.getJSONArray("users");
      }
      JSONArray allUsersData =orderInfo.getJSONArray("totalOrderAmount");
      JSONArray productData =orderInfo.getJSONArray("products");
      // For each user, the name is the key used to find that user's entries in both DailyOrderPay
      // and DailyOrderSale, so every user name must appear in both objects or a JSONException ends
      // the parse.
      String[] userLabels = new String[users.length()];
      ArrayList<String> userNamelist=new ArrayList<>();
      for (int u = 0; u < users.length(); u++) {
        userLabels[u] = users.getJSONObject(u).getString("name");
        userNamelist.add(userLabels[u]);
        JSONObject data = pays.getJSONObject(userLabels[u]);
        JSONObject data2 = orders.getJSONObject(userLabels[u]);
				Iterator it2 = data.keys();
				JSONArray data3 = new JSONArray();
				while (it2.hasNext()) {
					String key = (String) it2.next();
					data3.put(data.get(key));
				}
      	// The sale object's keys are the timestamps used for the date labels, and its values,
      	// taken in key order, are the y values.
      	List<String> dateKey = new ArrayList<String>();
        Iterator it3 = data2.keys();
        JSONArray data4 = new JSONArray();
        while (it3.hasNext()) {
          String key = (String) it3.next();
          data4.put(data2.get(key));
          dateKey.add(key);
        }
        float[] orderAmounts = new float[data4.length()];
        float[] payAmounts = new float[data3.length()];
        dateLabels = new String[data4.length()];
        for (int sd=0;sd<dateKey.size();sd++){
					if (range<32){
						dateLabels[sd]=DateUtils.formatTimestamp(dateKey.get(sd) + "", "MM-dd");
					}else{
						dateLabels[sd]=DateUtils.formatTimestamp(dateKey.get(sd) + "", "yyyy-MM");
					}
				}
        for (int s = 0; s < data4.length(); s++) {
          // Values are converted through their string form, so a numeric JSON value or a numeric
          // string both parse, but any non-numeric value throws and is caught below.
          orderAmounts[s]=Float.parseFloat( data4.get(s)+"");
          payAmounts[s]=Float.parseFloat( data3.get(s)+"");
        }
        orderSeries.add(orderAmounts);
        paySeries.add(payAmounts);
      }
      String[] type={"销售额","收款额"};
      // Per-user totals for the grouped bar chart: index i of allUsersLabels, allUsersAmount and
      // allUsersPayAmount describe the same user.
      String[] allUsersLabels = new String[allUsersData.length()];
      float[] allUsersAmount =new float[allUsersData.length()];
      float[] allUsersPayAmount =new float[allUsersData.length()];
      for (int i =0;i<allUsersData.length();i++){
        allUsersLabels[i] = allUsersData.getJSONObject(i).getString("name");
        allUsersAmount[i] = Float.parseFloat(allUsersData.getJSONObject(i).getString("orderAmount"));
        allUsersPayAmount[i] = Float.parseFloat(allUsersData.getJSONObject(i).getString("payAmount"));
      }
      ArrayList<float[]> dataList= new ArrayList<>();
      dataList.add(allUsersAmount);
      dataList.add(allUsersPayAmount);
      // The bar chart is only styled and filled when at least one user total exists; otherwise it
      // keeps the no-data text set in createView.
      if (allUsersLabels.length > 0) {
        ChartBuilder.styleBarChart(barChart);
        // With more than three users, the x-axis labels are turned vertical so the names do not
        // overlap; with three or fewer they stay level.
        if (allUsersLabels.length>3) {
          barChart.getXAxis().setLabelRotationAngle(-90.0f);
        }else{
          barChart.getXAxis().setLabelRotationAngle(0.0f);
        }
        // dataList order, sales then payments, must match the order of the names in type.
        ChartBuilder.populateBarChart(barChart, dataList, type, allUsersLabels);
        barChart.refreshDrawableState();
      }
      String[] type2={"销售数量","销售金额"};
      String[] productLabels = new String[productData.length()];
      float[] productqty =new float[productData.length()];
      float[] productAmount =new float[productData.length()];
      // Each product adds one quantity and one amount, drawn as two bars per product in the
      // horizontal chart.
      for (int p = 0; p < productData.length(); p++) {
        productLabels[p] = productData.getJSONObject(p).getString("name");
        productqty[p] = Float.parseFloat(productData.getJSONObject(p).getString("quantity"));
        productAmount[p] = Float.parseFloat(productData.getJSONObject(p).getString("amount"));
      }
      ArrayList<float[]> productList= new ArrayList<>();
      productList.add(productqty);
      productList.add(productAmount);
      if (productLabels.length>0){
        ChartBuilder.styleBarChart(horizontalBarChart);
        ChartBuilder.populateBarChart(horizontalBarChart, productList, type2, productLabels);
        horizontalBarChart.refreshDrawableState();
      }
      // dailyTotal values are read in key order, and each one must be an object with numeric
      // "sale" and "pay" fields.
      Iterator it4 = dailyTotal.keys();
      JSONArray data5 = new JSONArray();
      while (it4.hasNext()) {
        String key = (String) it4.next();
        data5.put(dailyTotal.get(key));
      }
      float[] totalSaleAmount =new float[data5.length()];
      float[] totalPayAmount =new float[data5.length()];
      for(int j = 0; j < data5.length(); j++){
        JSONObject amounts=(JSONObject) data5.get(j);
        totalSaleAmount[j] = Float.parseFloat(amounts.getDouble("sale")+"");
        totalPayAmount[j] = Float.parseFloat(amounts.getDouble("pay")+"");
      }
      // Index 0 is the sale line and index 1 the payment line, matching the order of saleLabel.
      salesSeries.add(totalSaleAmount);
      salesSeries.add(totalPayAmount);
      ArrayList<String> saleLabel=new ArrayList<>();
      saleLabel.add("销售");
      saleLabel.add("收款");
      // All three line charts use dateLabels from the per-user loop, so their x positions follow
      // the sale keys of the last user.
      ChartBuilder.styleLineChart(salesLineChart, dateLabels);
      salesLineChart.setData(ChartBuilder.buildLineData(salesSeries, saleLabel));
      salesLineChart.refreshDrawableState();
      salesLineChart.invalidate();
      ChartBuilder.styleLineChart(orderLineChart, dateLabels);
      // orderSeries and paySeries were filled in the same order as userNamelist, so each line is
      // paired with the right user name.
      orderLineChart.setData(ChartBuilder.buildLineData(orderSeries, userNamelist));
      salesLineChart.refreshDrawableState();
      orderLineChart.invalidate();
      ChartBuilder.styleLineChart(payLineChart, dateLabels);
      payLineChart.setData(ChartBuilder.buildLineData(paySeries,userNamelist));
      salesLineChart.refreshDrawableState();
      payLineChart.invalidate();
      // The loading overlay is hidden here only on success; on a parse failure it is hidden by
      // loadOrders' onFinished, or stays visible when the data came from the cache.
      loadingLayout.setVisibility(View.GONE);
    } catch (Exception e) {
      LogUtils.info("JSON解析错误: SalesChartPager解析服务器返回结果出错");
      // Clears the cached response under the same key used in loadData and loadOrders, so a
      // response that cannot be parsed is not drawn again from the cache on the next load.
      helper.putString(Md5Utils.md5(MainActivity.serverDomain + "-" + MainActivity.userId + "-/order"), "");
      e.printStackTrace();
    }
  }

  @Override
	public View createView() {
		View view = View.inflate(activity, R.layout.order_chart, null);
		refreshLayout = (PullToRefreshScrollView) view.findViewById(R.id.pull_refresh_scrollview);
		// Pulling the scroll view down starts a RefreshTask, which reloads the data and then ends
		// the refresh state.
		refreshLayout.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
				RefreshTask asyncTask = new RefreshTask();
				asyncTask.execute();
			}
		});
		scrollView = refreshLayout.getRefreshableView();
		loadingLayout = (RelativeLayout) view.findViewById(R.id.rl_loading);
		titleLayout = (LinearLayout) view.findViewById(R.id.chart_title);
		salesAmountTitle = (TextView) view.findViewById(R.id.tv_sales_chart_title1);
		productCountTitle = (TextView) view.findViewById(R.id.tv_sales_chart_title2);
		dailyTotalTitle = (TextView) view.findViewById(R.id.tv_sales_chart_title3);
		dailySalesTitle = (TextView) view.findViewById(R.id.tv_sales_chart_title4);
		dailyPayTitle = (TextView) view.findViewById(R.id.tv_sales_chart_title5);
		subtitleText = (TextView) view.findViewById(R.id.tv_sales_chart_subtitle);
		// Text sizes across the filter bar are set two units below the app-wide size held in
		// MainActivity.
		subtitleText.setTextSize(MainActivity.textSizePx - 2);
    barChart = (BarChart) view.findViewById(R.id.sales_chart1);
    // Each chart shows this text until renderOrders gives it data.
    barChart.setNoDataText("没有可供显示的数据");
    barChart.invalidate();
    horizontalBarChart = (HorizontalBarChart) view.findViewById(R.id.sales_chart2);
    horizontalBarChart.setNoDataText("没有可供显示的数据");
    horizontalBarChart.invalidate();
    salesLineChart = (LineChart) view.findViewById(R.id.sales_chart3);
		salesLineChart.setNoDataText("没有可供显示的数据");
		salesLineChart.invalidate();
    orderLineChart = (LineChart) view.findViewById(R.id.sales_chart4);
    orderLineChart.setNoDataText("没有可供显示的数据");
    orderLineChart.invalidate();
    payLineChart = (LineChart) view.findViewById(R.id.sales_chart5);
    payLineChart.setNoDataText("没有可供显示的数据");
    payLineChart.invalidate();

//设置筛选内容
		fromDateText = (TextView) view.findViewById(R.id.chart_from_date);
		fromDateText.setTextSize(MainActivity.textSizePx - 2);
		toDateText = (TextView) view.findViewById(R.id.chart_to_date);
    toDateText.setTextSize(MainActivity.textSizePx - 2);
		userText = (TextView) view.findViewById(R.id.chart_user);
		userText.setTextSize(MainActivity.textSizePx - 2);
		// Only users whose stored rights include 销售管理 see the user filter; others are shown their
		// own name, and the all-user total title and chart are hidden.
		if (DbHelper.getSettingValue("rights", "").contains("销售管理")) {
			userText.setVisibility(View.VISIBLE);
		} else {
			userText.setText(DbHelper.getSettingValue("username", ""));
			dailyTotalTitle.setVisibility(View.GONE);
			salesLineChart.setVisibility(View.GONE);
		}
    TextView between = (TextView) view.findViewById(R.id.chart_between);
    between.setTextSize(MainActivity.textSizePx - 2);
    TextView statusText = (TextView) view.findViewById(R.id.chart_filter);
		statusText.setTextSize(MainActivity.textSizePx - 2);
		SimpleDateFormat sdf_item = new SimpleDateFormat("yyyy-MM-dd");
		// The default range runs from the first day of the current month to today.
		Calendar c = Calendar.getInstance();
		c.add(Calendar.MONTH, 0);
		c.set(Calendar.DAY_OF_MONTH, 1);

		String firstday = sdf_item.format(c.getTime());
    fromDateText.setText(firstday);
		c.set(Calendar.DATE, c.getActualMaximum(Calendar.DATE));
		String lastday = sdf_item.format(c.getTime());
    toDateText.setText(DateUtils.today());
		statusText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setCustomTitle(ViewUtils.createBoldTextView(activity, "筛选"));
				View filterView = View.inflate(activity, R.layout.attendance_filter, null);
				if (!DbHelper.getSettingValue("rights", "").contains("销售管理")) {
					filterView.findViewById(R.id.ll_user).setVisibility(View.GONE);
				} else {
					filterView.findViewById(R.id.ll_user).setVisibility(View.VISIBLE);
				}
				final TextView fromDatev = (TextView) filterView.findViewById(R.id.tv_attendance_from_date);
				fromDatev.setText(fromDateText.getText().toString().trim());
				final TextView toDatev = (TextView) filterView.findViewById(R.id.tv_attendance_to_date);
				toDatev.setText(toDateText.getText().toString().trim());
				final TextView userv = (TextView) filterView.findViewById(R.id.tv_attendance_user);
				// userId is first set when the dialog opens: "all" for users with those rights, or
				// the logged-in user's own id for everyone else; after that, the name from the
				// filter bar is shown.
				if (LabelUtils.isBlank(userId)) {
					if (DbHelper.getSettingValue("rights", "").contains("销售管理")) {
						userv.setText("全部用户");
						userId = "all";
					} else {
						userv.setText(DbHelper.getSettingValue("username", ""));
						userId = MainActivity.userId;
					}
				} else {
					userv.setText(userText.getText().toString().trim());
				}

				// Picking a start date also moves the end date to the last day of that month, in
				// both the dialog and the filter bar.
				fromDatev.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Calendar calendar = Calendar.getInstance();
						DatePickerDialog fromDatePickerDialog = new DatePickerDialog(activity,
								new DatePickerDialog.OnDateSetListener() {
									public void onDateSet(DatePicker views, int year, int month, int day) {
										String monthReal, dayReal;
										// DatePicker months start at 0, so month + 1 gives the
										// calendar month, padded to two digits; for example month
										// 2 becomes "03".
										if ((month + 1) < 10) {
											monthReal = "0" + (month + 1);
										} else {
											monthReal = "" + (month + 1);
										}
										if (day < 10) {
											dayReal = "0" + day;
										} else {
											dayReal = "" + day;
										}
										String fromDateValue = year + "-" + monthReal + "-" + dayReal;
										String lastday = year + "-" + monthReal + "-"
												+ DateUtils.daysInMonth(year, month + 1);
                    fromDateText.setText(fromDateValue);
										fromDatev.setText(fromDateValue);
                    toDateText.setText(lastday);
										toDatev.setText(lastday);
									}
								}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
								calendar.get(Calendar.DAY_OF_MONTH));
						fromDatePickerDialog.show();
					}
				});
				// The end date always becomes the last day of the chosen month, so the picked day
				// itself is not used.
				toDatev.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Calendar calendar = Calendar.getInstance();
						DatePickerDialog toDatePickerDialog = new DatePickerDialog(activity,
								new DatePickerDialog.OnDateSetListener() {
									public void onDateSet(DatePicker views, int year, int month, int day) {
										String monthReal;
										if ((month + 1) < 10) {
											monthReal = "0" + (month + 1);
										} else {
											monthReal = "" + (month + 1);
										}
										String toDateValue = year + "-" + monthReal + "-"
												+ DateUtils.daysInMonth(year, month + 1);
										toDateText.setText(toDateValue);
										toDatev.setText(toDateValue);
									}
								}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
								calendar.get(Calendar.DAY_OF_MONTH));
						toDatePickerDialog.show();
					}
				});

				// The choice lists come from the GlobalConfig salesperson arrays; choiceString is
				// kept as the id to send and choiceValue is the shown name.
				userv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ChoiceDialog choiceDialog = new ChoiceDialog(activity, "选择用户");
						choiceDialog.showChoices(GlobalConfig.salespersonIds, GlobalConfig.salespersonNames,
								new ChoiceDialog.OnChoiceListener() {

									@Override
									public void onCancel() {
									}

                  @Override
                  public void onChoose(String choiceString, String choiceValue) {
                    userv.setText(choiceValue);
                    // The filter bar is updated at once, so its name is what the dialog shows the
                    // next time it opens.
                    userText.setText(choiceValue);
                    userId = choiceString;
                  }
                });
					}
				});
				builder.setView(filterView);

				// Confirming sends a new request with the current dates and userId; the dates were
				// already written to the filter bar as they were picked, so cancelling does not
				// undo them.
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						loadOrders();
						view.refreshDrawableState();
            barChart.refreshDrawableState();
            horizontalBarChart.refreshDrawableState();
            salesLineChart.refreshDrawableState();
            orderLineChart.refreshDrawableState();
            payLineChart.refreshDrawableState();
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

		return view;
	}

  @Override
	public void loadData() {
		super.loadData();
    // The cache key is an MD5 of the server domain, the logged-in user id and "/order"; the filter
    // values are not part of it, so one cached response is kept per account whatever range was
    // last loaded.
    String jsonString =helper.getString(Md5Utils.md5(MainActivity.serverDomain + "-" + MainActivity.userId + "-/order"));
		if (LabelUtils.isBlank(jsonString)) {
			loadOrders();
		} else {
			// Cached data is drawn at once and a RefreshTask then replaces it with a fresh
			// response from the server.
			renderOrders(jsonString);
			RefreshTask asyncTask = new RefreshTask();
			asyncTask.execute();
		}
	}

	/**
	 * Wraps the reload in an AsyncTask so that loadOrders and onRefreshComplete run on the UI
	 * thread after a short background pause.
	 */
	private class RefreshTask extends AsyncTask<Void, Void, String[]> {
		// 后台处理部分
		@Override
		protected String[] doInBackground(Void... params) {
			// Short pause before reloading.
			try {
				// An interrupt only ends the pause early; the reload still happens.
				Thread.sleep(200);
			} catch (InterruptedException e) {
			}
			return null;
		}

		@Override
		protected void onPostExecute(String[] result) {
			finishRefresh(result);
		}

		// Reloads the data and ends the pull-to-refresh state.
		protected void finishRefresh(String[] result) {
			loadOrders();
			// Ends the pull-to-refresh animation as soon as the request is sent, not when its
			// response arrives.
			refreshLayout.onRefreshComplete();
			super.onPostExecute(result);
		}
	}


	// 开始抓数据
  public void loadOrders() {
    // The loading overlay covers the charts until onFinished, onError or a successful renderOrders
    // hides it.
    loadingLayout.setVisibility(View.VISIBLE);
    String url = MainActivity.serverDomain + "/order";
    RequestParams params = new RequestParams(url);
    params.addBodyParameter("from_date", fromDateText.getText().toString().trim());
    params.addBodyParameter("to_date", toDateText.getText().toString().trim());
    params.addBodyParameter("user_id", userId);
    params.addBodyParameter("client", "android");
    x.http().get(params, new Callback.ProgressCallback<String>() {
      @Override
      public void onSuccess(String result) {
        // The raw response is cached before it is parsed, and renderOrders clears that cache entry
        // again if parsing fails.
        helper.putString(Md5Utils.md5(MainActivity.serverDomain + "-" + MainActivity.userId + "-/order"), result);
        renderOrders(result);
      }

      @Override
      public void onError(Throwable arg0, boolean arg1) {
        // On a network error the charts keep whatever they showed before.
        loadingLayout.setVisibility(View.GONE);
      }

      @Override
      public void onCancelled(CancelledException arg0) {
      }

      @Override
      public void onFinished() {
        loadingLayout.setVisibility(View.GONE);
      }

      @Override
      public void onLoading(long current, long total, boolean arg2) {
        // The toast is only shown when the reported progress is greater than the reported total.
        if (current>total){
          ToastUtils.showToast(activity, "正在获取数据...");
        }
      }

      @Override
      public void onStarted() {
      }

      @Override
      public void onWaiting() {
      }
    });
  }
}
