/*
 * Shows a sales dashboard: it fetches one JSON summary from the server, caches the raw reply, and
 * renders counts, coloured indicators and short lists of recent records into the views that
 * createView inflates. loadData draws any cached copy at once and then refetches through
 * RefreshTask. If nothing is cached it calls loadData2 directly, and loadData2 always hands the
 * reply to fillDashboard. The request URL and the cache key both come from dashboardUrl plus
 * MainActivity.userId, so both depend on the rights setting read in createView. Taps on each
 * section check a radio button in MainActivity.tabGroup and move a static viewPager on another
 * page.
 */
package com.lansafen.derick.settings;

import android.app.Activity;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.lansafen.derick.R;
import com.lansafen.derick.app.BasePager;
import com.lansafen.derick.global.GlobalConfig;
import com.lansafen.derick.tabs.OverviewPage;
import com.lansafen.derick.tabs.SalesPage;
import com.lansafen.derick.tabs.TabbedMainPager;
import com.lansafen.derick.tabs.TabbedSecondPager;
import com.lansafen.derick.tabs.VisitPage;
import com.lansafen.derick.customer.CustomerBase;
import com.lansafen.derick.ui.activity.MainActivity;
import com.lansafen.derick.util.DateUtils;
import com.lansafen.derick.util.DbHelper;
import com.lansafen.derick.util.LabelUtils;
import com.lansafen.derick.util.LogUtils;
import com.lansafen.derick.util.Md5Utils;
import com.lansafen.derick.util.PreferenceUtils;
import com.lansafen.derick.util.ToastUtils;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * 工具-销售动态
 */
public class DashboardPager extends BasePager {

    /**
     * Four summary blocks. fillDashboard fills each one with several labelled lines joined by
     * newlines.
     */
    private TextView customerText, visitText, salesText, purchaseText;
    /**
     * Round indicators whose background image is picked from thresholds on the fetched numbers.
     */
    private TextView taskView,dueVisitView,attendanceView;
    PullToRefreshScrollView refreshScrollView;
    ScrollView scrollView;
    /**
     * loadingLayout is an overlay that stays visible until a first result is drawn or a fetch
     * fails. visitLayout is hidden when the reply has no recent visits.
     */
    private RelativeLayout loadingLayout ,
            visitLayout;
    private View visitLineView;
    private TextView newCustomersText, newOrdersText;
    private TextView newPurchasesText, visitCustomersText;
    /**
     * Set in createView as domain + path + a user_id query. It is the base of both the request URL
     * and the cache key.
     */
    private String dashboardUrl;
    public DashboardPager(Activity activity) {
        super(activity);
        // Starts a network fetch as soon as the pager is built, independent of the cache-first
        // path in loadData.
        loadData2();
    }

    /**
     * Parses the whole reply and writes it into the views in a fixed order. A missing key or wrong
     * type throws JSONException and stops at that point, so views already written show new values
     * and later ones keep their old content.
     */
    private void fillDashboard(String result) {
        try {
            JSONObject jsonObject = new JSONObject(result);
            String customerActive = "活跃 " + jsonObject.getString("customer_active");
            String customerSuspend = "冻结 " + jsonObject.getString("customer_suspend");
            String customerThisMonth = "本月开发 " + jsonObject.getString("customer_this_month");
            customerText.setText(customerActive);
            customerText.append("\n" + customerSuspend);
            customerText.append("\n" + customerThisMonth);

            String visitDone = "已访 " + jsonObject.getString("visit_done");
            String visitDue = "未访 " + jsonObject.getString("visit_due");
            String visitOverdue = "逾期 " + jsonObject.getString("visit_overdue");
            visitText.setText(visitDone);
            visitText.append("\n" + visitDue);
            visitText.append("\n" + visitOverdue);

            String orderQuantity = "订单数 " + jsonObject.getString("order_quantity");
            String orderTotal = "销售额 " + jsonObject.getString("order_total");
            String orderPaymentTotal = "收款额 " + jsonObject.getString("order_payment_total");
            String orderDueTotal = "欠款额 " + jsonObject.getString("order_due_total");
            String orderOverdueTotal = "逾期总额 " + jsonObject.getString("order_overdue_total");
            salesText.setText(orderQuantity);
            salesText.append("\n" + orderTotal);
            salesText.append("\n" + orderPaymentTotal);
            salesText.append("\n" + orderDueTotal);
            salesText.append("\n" + orderOverdueTotal);

            String purchaseQuantity = "采购数 " + jsonObject.getString("purchase_quantity");
            String purchaseOrderTotal = "采购额 " + jsonObject.getString("purchase_total");
            String purchasePaymentTotal = "付款额 " + jsonObject.getString("purchase_payment_total");
            String purchaseDueTotal = "待付额 " + jsonObject.getString("purchase_due_total");
            String purchaseOverdueTotal = "逾期总额 " + jsonObject.getString("purchase_overdue_total");
            purchaseText.setText(purchaseQuantity);
            purchaseText.append("\n" + purchaseOrderTotal);
            purchaseText.append("\n" + purchasePaymentTotal);
            purchaseText.append("\n" + purchaseDueTotal);
            purchaseText.append("\n" + purchaseOverdueTotal);

            // getInt is used here rather than getString, because the number drives the indicator
            // image as well as the text.
            int taskToDo = jsonObject.getInt("task_to_do");
            String taskDone = "" + taskToDo;
            taskView.setText(taskDone);
            taskView.setTextColor(Color.WHITE);
            taskView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    OverviewPage.viewPager.setCurrentItem(2);
                }
            });
            // The five ranges cover every value from 0 up; e.g. 5 tasks matches only the 4–6 range
            // and gives percent_25. A negative count matches none and keeps the previous
            // background.
            if (taskToDo > 6){
                taskView.setBackgroundResource(R.mipmap.percent_0);
            }
            if (taskToDo > 4 && taskToDo <= 6){
                taskView.setBackgroundResource(R.mipmap.percent_25);
            }
            if (taskToDo > 2 && taskToDo <= 4){
                taskView.setBackgroundResource(R.mipmap.percent_50);
            }
            if (taskToDo > 0 && taskToDo <= 2){
                taskView.setBackgroundResource(R.mipmap.percent_75);
            }
            if (taskToDo == 0){
                taskView.setBackgroundResource(R.mipmap.percent_100);
            }

            // The indicator tracks the share of visits still due. With done=3 and due=1, percent =
            // 1/4 = 0.25, which gives percent_75. When done+due is 0 the division is skipped and
            // the background stays as it was.
            double percent = 0;
            int duevisit =0;
            if ((jsonObject.getInt("visit_done") + jsonObject.getInt("visit_due")) > 0){
            duevisit = jsonObject.getInt("visit_due");
              percent = (double)duevisit/(jsonObject.getInt("visit_done") + jsonObject.getInt("visit_due"));
                if (percent > 0.75 ){
                    dueVisitView.setBackgroundResource(R.mipmap.percent_0);
                }
                if (percent > 0.5 && percent <= 0.75){
                    dueVisitView.setBackgroundResource(R.mipmap.percent_25);
                }
                if (percent > 0.25 && percent <= 0.5){
                    dueVisitView.setBackgroundResource(R.mipmap.percent_50);
                }
                if (percent > 0 && percent <= 0.25){
                    dueVisitView.setBackgroundResource(R.mipmap.percent_75);
                }
                // A zero due count makes percent exactly 0, which none of the ranges above accept,
                // so this separate check sets percent_100.
                if (duevisit == 0){
                    dueVisitView.setBackgroundResource(R.mipmap.percent_100);
                }
            }

            dueVisitView.setText(jsonObject.getString("visit_due"));
            dueVisitView.setTextColor(Color.WHITE);
            dueVisitView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RadioButton rbVisit = (RadioButton) MainActivity.tabGroup
                            .findViewById(R.id.rb_visit);
                    rbVisit.setChecked(true);
                    VisitPage.viewPager.setCurrentItem(1);
                }
            });

            attendanceView.setTextColor(Color.WHITE);
            // The attendance time is compared with whole seconds, so the server is expected to
            // send it as an int of seconds.
            int lastAttendance = jsonObject.getInt("last_attendance_type");
            int lastAttendanceTime = jsonObject.getInt("last_attendance_time");
            // Odd codes 1, 3 and 5 mean clocked in only when the time falls strictly inside one
            // 86400-second day after the value toUnixSeconds returns for today. A time exactly at
            // that start, or from an earlier day, shows as off duty with percent_0.
            if ((lastAttendance == 1)||(lastAttendance == 3)||(lastAttendance == 5)){
                if ((lastAttendanceTime > Integer.parseInt(DateUtils.toUnixSeconds(DateUtils.today(), "yyyy-MM-dd"))) &&
                        (lastAttendanceTime < Integer.parseInt(DateUtils.toUnixSeconds(DateUtils.today(), "yyyy-MM-dd"))+ 86400)){
                attendanceView.setText("上班");
                attendanceView.setBackgroundResource(R.mipmap.percent_100);
                }else{
                attendanceView.setText("下班");
                    attendanceView.setBackgroundResource(R.mipmap.percent_0);
                }
            }

            // Even codes and 0 show off duty in red. Codes 7, 9 and 11 show sick leave, personal
            // leave and business trip. Any other code leaves the text and background as they were.
            if ((lastAttendance == 2)||(lastAttendance == 4)||(lastAttendance == 6)||(lastAttendance == 8)||(lastAttendance == 10)||(lastAttendance == 12)||(lastAttendance == 0)){
                attendanceView.setText("下班");
               attendanceView.setBackgroundResource(R.drawable.shape_round_red);
            }
            if (lastAttendance == 7){
                attendanceView.setText("病假");
                attendanceView.setBackgroundResource(R.drawable.shape_round_purple);
            }
            if (lastAttendance == 9){
                attendanceView.setText("事假");
                attendanceView.setBackgroundResource(R.drawable.shape_round_yellow);
            }
            if (lastAttendance == 11){
                attendanceView.setText("出差");
                attendanceView.setBackgroundResource(R.drawable.shape_round_blue);
            }
            attendanceView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    OverviewPage.viewPager.setCurrentItem(1);
                }
            });

            // An empty array leaves newCustomersText with its previous content rather than
            // clearing it.
            JSONArray newCustomers = jsonObject.getJSONArray("new_customers");
            if (newCustomers.length() > 0) {

                String customersText = "最新客户\n";
                for (int i = 0; i < newCustomers.length(); i++) {
                    JSONObject newCustomer = (JSONObject) newCustomers.get(i);
                    String name = newCustomer.getString("name");
                    // Users whose rights include customer management see the short name plus the
                    // owning user's name. Others see the full name cut to 9 characters and no
                    // user.
                    if (DbHelper.getSettingValue("rights","").contains("客户管理")){
                        String[] arry0 = name.split("\\(");
                        // Only the part before the first "(" is kept, then cut to 6 characters.
                        // For example "ABCDEFGH(xx)" becomes "ABCDEF". A name starting with "("
                        // yields an empty string.
                        arry0[0] = arry0[0].length() > 6? arry0[0].substring(0,6):arry0[0];
                        // The newline goes after every entry except the last, so the text has no
                        // trailing blank line.
                        if (i != newCustomers.length() - 1){
                        customersText += arry0[0] + " " + newCustomer.getString("user_name") + " "
                                +DateUtils.formatTimestamp(newCustomer.getString("addDate"), "MM-dd") + "\n";
                        }else{
                            customersText += arry0[0] + " " + newCustomer.getString("user_name") + " "
                                    +DateUtils.formatTimestamp(newCustomer.getString("addDate"), "MM-dd");
                        }
                    }else {
                        name = name.length() > 9 ? name.substring(0, 9) : name;
                        if (i != newCustomers.length() - 1) {
                            customersText += name + " "
                                    + DateUtils.formatTimestamp(newCustomer.getString("addDate"), "MM-dd") + "\n";
                        } else {
                            customersText += name + " "
                                    + DateUtils.formatTimestamp(newCustomer.getString("addDate"), "MM-dd");
                        }
                    }
                }
                newCustomersText.setText(customersText);
            }
            // Unlike the other lists, an empty visit list also hides the visit block and its
            // divider line.
            JSONArray newVisitCustomers = jsonObject.getJSONArray("new_visits");
            if (newVisitCustomers.length() > 0) {

                String visits = "最近拜访\n";
                for (int i = 0; i < newVisitCustomers.length(); i++) {
                    JSONObject newVisitCustomer = (JSONObject) newVisitCustomers.get(i);
                    String name = newVisitCustomer.getString("name");
                    String[] arr = name.split("\\(");
                    arr[0] = arr[0].length() > 6? arr[0].substring(0,6):arr[0];
                    // With visit-management rights each line carries the user name and an MM-dd
                    // date. Without them it carries no user and a full yyyy-MM-dd date.
                    if (DbHelper.getSettingValue("rights","").contains("拜访管理")){
                        if (i != newVisitCustomers.length() - 1){
                            visits += arr[0] + " " + newVisitCustomer.getString("user_name") + " "
                                    +DateUtils.formatTimestamp(newVisitCustomer.getString("visitDate"), "MM-dd") + "\n";
                        }else{
                            visits += arr[0] + " " + newVisitCustomer.getString("user_name") + " "
                                    +DateUtils.formatTimestamp(newVisitCustomer.getString("visitDate"), "MM-dd");
                        }
                    }else {
                        if (i != newVisitCustomers.length() - 1) {
                            visits +=  arr[0] + " "
                                    + DateUtils.formatTimestamp(newVisitCustomer.getString("visitDate"), "yyyy-MM-dd") + "\n";
                        } else {
                            visits +=  arr[0] + " "
                                    + DateUtils.formatTimestamp(newVisitCustomer.getString("visitDate"), "yyyy-MM-dd");
                        }
                    }
                }
                visitCustomersText.setText(visits);
                visitLayout.setVisibility(View.VISIBLE);
                visitLineView.setVisibility(View.VISIBLE);
            }else {
                // Hiding here also covers a refresh that returns no visits after an earlier one
                // did, since the block may already be visible.
                visitLayout.setVisibility(View.GONE);
                visitLineView.setVisibility(View.GONE);

            }
            JSONArray newVisitOrders = jsonObject.getJSONArray("new_orders");
            if (newVisitOrders.length() > 0) {

                String orders = "最新销售\n";
                for (int i = 0; i < newVisitOrders.length(); i++) {
                    JSONObject newVisitOrder = (JSONObject) newVisitOrders.get(i);
                    String name = newVisitOrder.getString("name");
                    String[] arr = name.split("\\(");
                    // Order and purchase lines cut the name to 5 characters, not 6, to leave room
                    // for the amount, which is suffixed with 元.
                    arr[0] = arr[0].length() > 5? arr[0].substring(0,5):arr[0];
                    if (i != newVisitOrders.length() - 1) {
                        orders += arr[0] + " " +
                                newVisitOrder.getString("order_total") + "元 "
                                + DateUtils.formatTimestamp(newVisitOrder.getString("orderDate"), "MM-dd") + "\n";
                    } else {
                        orders += arr[0] + " " +
                                newVisitOrder.getString("order_total") + "元 "
                                + DateUtils.formatTimestamp(newVisitOrder.getString("orderDate"), "MM-dd");
                    }
                }
                newOrdersText.setText(orders);
            }
            // Same format as the sales list, read from new_purchases. An empty array keeps the old
            // text.
            JSONArray newVisitPurchases = jsonObject.getJSONArray("new_purchases");
            if (newVisitPurchases.length() > 0) {

                String purchases = "最新采购\n";
                for (int i = 0; i < newVisitPurchases.length(); i++) {
                    JSONObject newVisitPurchase = (JSONObject) newVisitPurchases.get(i);
                    String name = newVisitPurchase.getString("name");
                    String[] arr = name.split("\\(");
                    arr[0] = arr[0].length() > 5? arr[0].substring(0,5):arr[0];
                    if (i != newVisitPurchases.length() - 1) {
                        purchases += arr[0] + " " +
                                newVisitPurchase.getString("order_total") + "元 "
                                + DateUtils.formatTimestamp(newVisitPurchase.getString("orderDate"), "MM-dd") + "\n";
                    } else {
                        purchases += arr[0] + " " +
                                newVisitPurchase.getString("order_total") + "元 "
                                + DateUtils.formatTimestamp(newVisitPurchase.getString("orderDate"), "MM-dd");
                    }
                }
                newPurchasesText.setText(purchases);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // The failure is only logged. The loading overlay is hidden by the callers after this
            // returns, whether or not parsing succeeded.
            LogUtils.info("JSON解析错误: ToolDashboardPager解析数据出错");
        }
    }


    /**
     * Saves the company logo to a fixed file under external storage, skipping the request when
     * that file already exists. The callbacks below are empty, so the saved file is the only
     * result, and each later loadData tries again while the file is still absent.
     */
    private void downloadCompanyLogo() {
        String path = Environment.getExternalStorageDirectory() + "/derick";
        File file = new File(path);
        File file2 = new File(file, "company_logo" + ".jpg");
        if (!file2.exists()) {
            // The server path combines the stored domain and companyLetterName, each with its own
            // default when unset.
            String baseUrl = PreferenceUtils.getString2(activity, "domain", "http://demo.crm.example");
            String companyLogo = PreferenceUtils.getString2(activity, "companyLetterName", "demo");
            String url = baseUrl + "/data/" + companyLogo + "/product/" + "company_logo.jpg";
            RequestParams params = new RequestParams(url);
            params.setAutoRename(true);
            params.setSaveFilePath(file.getAbsolutePath() + "/company_logo.jpg");
            x.http().get(params, new Callback.CommonCallback<File>() {

                @Override
                public void onSuccess(File the_result) {

                }

                @Override
                public void onCancelled(Callback.CancelledException arg0) {
                }

                @Override
                public void onError(Throwable arg0, boolean arg1) {
                }

                @Override
                public void onFinished() {
                }

            });
        }
    }

    /**
     * Fetches the dashboard, stores the raw JSON under the key loadData reads, then fills the
     * views. It reads dashboardUrl and loadingLayout, so createView must have set them first. On
     * error or cancel nothing is written; on error the loading overlay is hidden and a message is
     * shown.
     */
    private void loadData2() {
        RequestParams params = new RequestParams(dashboardUrl + "&client=android");
        x.http().get(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                // The key is the MD5 of the full request URL plus the user id, matching exactly
                // what loadData reads. Each user_id variant of dashboardUrl therefore has its own
                // cache entry.
                helper.putString(Md5Utils.md5(dashboardUrl + "&client=android" + MainActivity.userId), result);
                fillDashboard(result);
                loadingLayout.setVisibility(View.GONE);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                loadingLayout.setVisibility(View.GONE);
                ToastUtils.showToast(activity, "加载失败");
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {

            }

            @Override
            public void onFinished() {
            }
        });
    }

    @Override
    public View createView() {
        // The query string starts here with "?", so loadData2 and loadData can append
        // "&client=android" as a second parameter.
        String domain = PreferenceUtils.getString2(activity, "domain", "http://demo.crm.example");
        dashboardUrl = domain + "/global/dashboard";
        // With customer-management rights the dashboard covers all users; otherwise it is limited
        // to the stored user_id, or empty when none is stored.
        if (DbHelper.getSettingValue("rights","").contains("客户管理")){
            dashboardUrl += "?user_id=all"; //未按用户查看
        }else {
            dashboardUrl += "?user_id=" + PreferenceUtils.getString2(activity, "user_id", "");
        }

        View view = View.inflate(activity, R.layout.tool_dashboard, null);
        visitLayout = (RelativeLayout) view.findViewById(R.id.rl_visit);
        visitLineView = (View) view.findViewById(R.id.rl_visit_line);
        newCustomersText = (TextView) view.findViewById(R.id.new_customers);
        visitCustomersText = (TextView) view.findViewById(R.id.new_visit_customers);
        newOrdersText = (TextView) view.findViewById(R.id.new_orders);
        newPurchasesText = (TextView) view.findViewById(R.id.new_purchases);
        refreshScrollView = (PullToRefreshScrollView) view.findViewById(R.id.pull_refresh_scrollview);
        // A pull starts RefreshTask, which refetches after a short delay instead of calling
        // loadData2 at once.
        refreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
                // 下拉刷新
                new RefreshTask().execute();
            }
        });
        scrollView = refreshScrollView.getRefreshableView();

        customerText = (TextView) view.findViewById(R.id.tv_customer_text);
        visitText = (TextView) view.findViewById(R.id.tv_visit_text);
        salesText = (TextView) view.findViewById(R.id.tv_sales_text);
        purchaseText = (TextView) view.findViewById(R.id.tv_purchase_text);
        loadingLayout = (RelativeLayout) view.findViewById(R.id.rl_loading);

        ((TextView) view.findViewById(R.id.tv_customer_icon)).setTextSize(MainActivity.textSizePx+4);
        ((TextView) view.findViewById(R.id.tv_visit_icon)).setTextSize(MainActivity.textSizePx+4);
        ((TextView) view.findViewById(R.id.tv_sales_icon)).setTextSize(MainActivity.textSizePx+4);
        ((TextView) view.findViewById(R.id.tv_purchase_icon)).setTextSize(MainActivity.textSizePx+4);
        taskView = (TextView)view.findViewById(R.id.dashboard_task);
        // Task and due-visit numbers are drawn 8 larger than the base size; the icons and
        // attendance label are drawn 4 larger.
        taskView.setTextSize(MainActivity.textSizePx+8);
        dueVisitView = (TextView)view.findViewById(R.id.dashboard_duevisit);
        dueVisitView.setTextSize(MainActivity.textSizePx+8);
        attendanceView =(TextView)view.findViewById(R.id.dashboard_attendance);
        attendanceView.setTextSize(MainActivity.textSizePx+4);
        // Each section click first checks its radio button in the main tab group and then selects
        // page 0 of that tab's pager. The visit block is wired the same way below.
        view.findViewById(R.id.rl_customer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RadioButton rbCustomer = (RadioButton) MainActivity.tabGroup
                        .findViewById(R.id.rb_customer);
                rbCustomer.setChecked(true);
                TabbedMainPager.viewPager.setCurrentItem(0);
            }
        });

        visitLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RadioButton rbVisit = (RadioButton) MainActivity.tabGroup
                        .findViewById(R.id.rb_visit);
                rbVisit.setChecked(true);
                VisitPage.viewPager.setCurrentItem(0);
            }
        });

        view.findViewById(R.id.rl_sales).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RadioButton rbSales = (RadioButton) MainActivity.tabGroup
                        .findViewById(R.id.rb_sales);
                rbSales.setChecked(true);
                SalesPage.viewPager.setCurrentItem(0);
            }
        });

        view.findViewById(R.id.rl_purchase).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RadioButton rbPurchase = (RadioButton) MainActivity.tabGroup
                        .findViewById(R.id.rb_purchase);
                rbPurchase.setChecked(true);
                TabbedSecondPager.viewPager.setCurrentItem(0);
            }
        });
        return view;
    }

    @Override
    public void loadData() {
        super.loadData();
        // Reads the reply cached by an earlier loadData2 under the same URL-and-user key.
        String result2 = helper.getString(Md5Utils.md5(dashboardUrl + "&client=android" + MainActivity.userId));
        // With a cached copy the page shows immediately and the overlay is dropped, then a fresh
        // fetch runs. Without one the overlay stays until loadData2 answers.
        if (!LabelUtils.isBlank(result2)) {
            fillDashboard(result2);
            loadingLayout.setVisibility(View.GONE);
            new RefreshTask().execute();
        } else {
            loadData2();
        }
        // Reloads customer data only when another screen has marked it dirty, and clears the flag
        // so it runs once per change.
        if (GlobalConfig.customerDirty) {
            new CustomerBase(activity).loadData();
            GlobalConfig.customerDirty = false;
        }

        downloadCompanyLogo();
    }

    /**
     * Delays a refetch briefly on a background thread and then runs it from the UI thread.
     */
    private class RefreshTask extends AsyncTask<Void, Void, String[]> {

        @Override
        protected String[] doInBackground(Void... params) {
            return refreshInBackground(params);
        }

        protected String[] refreshInBackground(Void... params) {
            try {
                // The result is always null and an interrupted sleep is ignored, so the only
                // effect of this method is the delay before onPostExecute.
                Thread.sleep(300);
            } catch ( InterruptedException e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(String[] result) {
            finishRefresh(result);
            super.onPostExecute(result);
        }

        /**
         * loadData2 only starts an asynchronous request, so onRefreshComplete closes the pull
         * indicator before the new data arrives. The result argument is unused.
         */
        protected void finishRefresh(String[] result) {
            loadData2();
            refreshScrollView.onRefreshComplete();
        }
    }
}
