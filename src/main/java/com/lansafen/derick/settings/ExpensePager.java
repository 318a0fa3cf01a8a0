/*
 * Shows the user's expense claims in a pull-to-refresh list. It can filter them by date range,
 * user and type, sort them, and add, edit or delete entries through dialogs. loadData first shows
 * a cached reply, keyed by an MD5 of the list URL plus the user id, and then asks
 * checkRemoteChange whether the server's digest changed; fetchExpenses builds its query from the
 * header views and caches the raw reply. Both paths cut the expenses array out of the reply text,
 * pass it to loadFromJson, and refreshList binds a fresh ExpenseAdapter. The header views and
 * selectedUserId hold the filter state that the dialogs write and fetchExpenses reads. createView
 * must run before loadData or fetchExpenses, because both write into the views it assigns.
 */
package com.lansafen.derick.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lansafen.derick.R;
import com.lansafen.derick.app.BasePager;
import com.lansafen.derick.domain.ExpenseInfo;
import com.lansafen.derick.global.GlobalConfig;
import com.lansafen.derick.ui.activity.MainActivity;
import com.lansafen.derick.util.ChoiceDialog;
import com.lansafen.derick.util.DateUtils;
import com.lansafen.derick.util.DbHelper;
import com.lansafen.derick.util.LabelUtils;
import com.lansafen.derick.util.LogUtils;
import com.lansafen.derick.util.Md5Utils;
import com.lansafen.derick.util.PreferenceUtils;
import com.lansafen.derick.util.ToastUtils;
import com.lansafen.derick.util.ViewUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * Filter state lives mostly in the header views (from and to dates, type, user) plus
 * selectedUserId rather than in separate fields. fetchExpenses therefore rebuilds its query from
 * whatever those views show at the moment it is called, including picks made in a filter dialog
 * that was later cancelled.
 */
public class ExpensePager extends BasePager {
    private TextView typeView;
    private TextView sortView;
    private TextView userView;
    private TextView fromDateView;
    private TextView toDateView;
    /**
     * Shows the server's total for the current filter as 总金额…元. Only loadData and fetchExpenses
     * write it, so sorting, editing or deleting a row leaves it unchanged until the next fetch.
     */
    private TextView totalAmountView;
    private RelativeLayout noDataLayout;
    private RelativeLayout loadingLayout;
    private LinearLayout titleLayout;
    private LinearLayout menuLayout;
    private PullToRefreshListView listView;
    /**
     * Set true by the add and update Save handlers once validation passes; each handler then
     * checks it to decide whether to close its dialog. Nothing in this class sets it back to
     * false.
     */
    private Boolean dirty = false;
    /**
     * The list the adapter currently shows. loadFromJson replaces the whole object, possibly with
     * null, so anything still holding the old reference, such as an existing adapter, keeps the
     * old list until refreshList rebinds.
     */
    private ArrayList<ExpenseInfo> expenses = new ArrayList<>();
    private ArrayList<ExpenseInfo> pendingExpenses = new ArrayList<>();
    private ExpenseAdapter adapter;
    /**
     * Direction for the next amount sort, flipped after each sort so repeated taps alternate. It
     * starts false, so the first amount sort puts the largest amount first.
     */
    private boolean amountAscending;
    /**
     * Direction for the next date sort, flipped after each sort. It starts false, so the first
     * date sort puts the largest payDate first, that is newest first.
     */
    private boolean dateAscending;
    /**
     * Shared by the filter, add and update dialogs, and read by fetchExpenses. 0 means no user
     * chosen: the filter sends "all", and add/update are blocked. The update dialog sets it to
     * that expense's user while it is open.
     */
    private int selectedUserId;
    /**
     * Reassigned by loadData and fetchExpenses. Cache keys are built from its
     * value at the time of use.
     */
    private String url;

    public ExpensePager(Activity activity) {
        super(activity);
    }

    //在可见范围内找到expense对应的item并刷新
    private void refreshItem(PullToRefreshListView pullToRefreshListView, ExpenseInfo expense) {
        // Scans only the rows now on screen; getChildAt counts from the first visible row, hence
        // the index i - visiblePos. Passing that existing child as convertView makes
        // ExpenseAdapter.getView rewrite its texts and listeners in place, so one row updates
        // without rebuilding the list. Matching uses ==, so only the very object that was edited
        // is found; a row scrolled off screen is simply not touched.
        int visiblePos = pullToRefreshListView.getRefreshableView().getFirstVisiblePosition();
        int lastVisiblePos = pullToRefreshListView.getRefreshableView().getLastVisiblePosition();
        for (int i = visiblePos; i <= lastVisiblePos; i++) {
            Object obj = pullToRefreshListView.getRefreshableView().getItemAtPosition(i);
            if (expense == obj) {
                View view = pullToRefreshListView.getRefreshableView().getChildAt(i - visiblePos);
                pullToRefreshListView.getRefreshableView().getAdapter().getView(i, view, pullToRefreshListView);
                break;
            }
        }
    }

    /**
     * Asks for confirmation, then sends GET /expense/del with the id and the client flag.
     * response_code 200 removes the object and rebinds the list, 300 shows a retry toast, and any
     * other code falls through the switch with no message. A reply that is not JSON or lacks
     * response_code is only logged.
     */
    private void confirmDelete(final ExpenseInfo expense) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCustomTitle(ViewUtils.createBoldTextView(activity, "删除报销"));
        TextView message = new TextView(activity);
        message.setText("确定要删除报销吗?");
        message.setPadding(50, 50, 50, 50);
        builder.setView(message);
        builder.setPositiveButton("确定",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // A local url, so the url field, which loadFromJson and the cache key use,
                        // keeps pointing at the list URL.
                        String url = MainActivity.serverDomain;
                        url = url + "/expense/del?id=" + expense.id + "&client=android";
                        RequestParams params = new RequestParams(url);
                        x.http().get(params, new Callback.CommonCallback<String>() {
                            @Override
                            public void onSuccess(String result) {
                                try {
                                    JSONObject jsonObject = new JSONObject(result);
                                    int responseCode = jsonObject.getInt("response_code");
                                    switch (responseCode) {
                                        case 200:
                                            ToastUtils.showToast(activity, "删除报销成功");
                                            // Removal goes through ArrayList.remove, which uses
                                            // equals on ExpenseInfo. notifyDataSetChanged updates
                                            // the current adapter, and refreshList then binds a
                                            // new one and shows the empty view if this was the
                                            // last row.
                                            expenses.remove(expense);
                                            adapter.notifyDataSetChanged();
                                            refreshList();
                                            break;
                                        case 300:
                                            ToastUtils.showToast(activity, "删除报销失败, 请重试");
                                            break;
                                    }
                                } catch (JSONException e) {
                                    LogUtils.info("JSON解析错误: ToolExpensePager解析删除报销数据出错");
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onError(Throwable ex, boolean isOnCallback) {
                                ToastUtils.showToast(activity, "删除报销失败");
                            }

                            @Override
                            public void onCancelled(CancelledException cex) {
                            }

                            @Override
                            public void onFinished() {
                            }
                        });
                    }
                });
        builder.setNegativeButton("取消",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        builder.show();
    }

    /**
     * Fills the shared expense_update form from the given expense and, on Save, sends the edited
     * fields to /expense/update. The expense object in the list changes only after a 200 reply.
     * While open, the dialog borrows selectedUserId for its user picker and puts the earlier value
     * back when dismissed.
     */
    private void showUpdateDialog(final ExpenseInfo expense, final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCustomTitle(ViewUtils.createBoldTextView(activity, "修改报销"));

        //填充修改表单
        View entryForm = View.inflate(activity, R.layout.expense_update, null);
        final TextView payDateText = (TextView) entryForm.findViewById(R.id.expense_update_pay_date);
        payDateText.setText(expense.payDateString());
        String rights = DbHelper.getSettingValue("rights", "");
        // The user row appears only when the stored rights string contains 报销管理; otherwise the
        // layout's default visibility applies and the owner shown cannot be changed here.
        if (rights.contains("报销管理")) {
            entryForm.findViewById(R.id.ll_choose_user).setVisibility(View.VISIBLE);
        }
        final TextView userText = (TextView) entryForm.findViewById(R.id.expense_update_user);
        userText.setText(expense.name);
        // Remembers the filter's user so the dismiss listener can restore it. selectedUserId is
        // then set to this expense's owner, so the Save check passes unless a picker changes it.
        final int previousUserId = selectedUserId;
        selectedUserId = expense.user_id;
        final TextView typeText = (TextView) entryForm.findViewById(R.id.expense_update_type);
        typeText.setText(expense.type);
        final EditText reasonInput = (EditText) entryForm.findViewById(R.id.expense_update_reason);
        reasonInput.setText(expense.reason);
        final EditText amountInput = (EditText) entryForm.findViewById(R.id.expense_update_amount);
        amountInput.setText(expense.amount + "");
        final EditText invoiceInput = (EditText) entryForm.findViewById(R.id.expense_update_invoice);
        invoiceInput.setText(expense.invoiceNo);

        payDateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar calendar = Calendar.getInstance();
                DatePickerDialog datePickerDialog = new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // DatePicker months are zero-based, hence the +1. Parts are not
                        // zero-padded, so the fifth of March becomes yyyy-3-5, and that text
                        // reaches ExpenseInfo.setPayDate after a 200 reply.
                        payDateText.setText(year + "-" + (monthOfYear + 1) + "-" + dayOfMonth);
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                datePickerDialog.show();
            }
        });

        typeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Keys 1 to 16 pair by index with the 16 names. Only the chosen name is kept and
                // later sent as type; the key is not used.
                String[] keys = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "15", "16"};
                String[] values = {"开瓶费", "兑奖券", "宣传费", "招待费", "汽油费", "交通费", "维修费", "交通罚款", "办公费", "生活费", "运输费", "路桥费", "电话费", "仓储费", "工资", "其它"};
                ChoiceDialog dialog = new ChoiceDialog(activity, "选择费用类别");
                dialog.showChoices(keys, values, new ChoiceDialog.OnChoiceListener() {
                    @Override
                    public void onChoose(String key, String value) {
                        typeText.setText(value);
                    }

                    @Override
                    public void onCancel() {
                    }
                });
            }
        });

        userText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChoiceDialog dialog = new ChoiceDialog(activity, "选择用户");
                // Choices come from GlobalConfig's salesperson lists. The key is parsed as an int
                // user id, so every key there must be numeric or parseInt throws.
                dialog.showChoices(GlobalConfig.salespersonIds, GlobalConfig.salespersonNames, new ChoiceDialog.OnChoiceListener() {
                    @Override
                    public void onChoose(String key, String value) {
                        userText.setText(value);
                        selectedUserId = Integer.parseInt(key);
                    }

                    @Override
                    public void onCancel() {
                    }
                });
            }
        });

        builder.setView(entryForm);
        // The empty listener only makes the button exist. The real handler is attached after
        // show() below, so a failed check can return while the dialog stays open.
        builder.setPositiveButton("保存",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        builder.setNegativeButton("取消",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

        // Runs on Save, cancel and back alike, restoring the user the filter had before this
        // dialog opened.
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                selectedUserId = previousUserId;
            }
        });

        final AlertDialog alertDialog = builder.create();
        alertDialog.show();
        // getButton returns the button only after show(), which is why create and show come first.
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in the order user, type, reason, amount; the first blank one shows a
                // toast and returns with the dialog still open. The invoice number may be blank.
                // The amount text is not checked as a number here; it is parsed with
                // Double.parseDouble only after a 200 reply.
                if (selectedUserId == 0) {
                    ToastUtils.showToast(activity, "请选择用户");
                    return;
                }
                if (LabelUtils.isBlank(typeText.getText().toString().trim())) {
                    ToastUtils.showToast(activity, "请选择类型");
                    return;
                }
                if (LabelUtils.isBlank(reasonInput.getText().toString().trim())) {
                    ToastUtils.showToast(activity, "请填写事由");
                    return;
                }
                if (LabelUtils.isBlank(amountInput.getText().toString().trim())) {
                    ToastUtils.showToast(activity, "请填写金额");
                    return;
                }
                dirty = true;
                // Copied before the request because the dialog is dismissed just below. Its
                // dismiss listener resets selectedUserId before the reply can arrive, so the
                // callback must use this copy.
                final int chosenUserId = selectedUserId;
                // A local url, so the url field used for the cache key is not changed by this
                // request.
                String url = MainActivity.serverDomain;
                url += "/expense/update";
                RequestParams params = new RequestParams(url);
                params.addBodyParameter("id", expense.id + "");
                params.addBodyParameter("user_id", chosenUserId + "");
                params.addBodyParameter("amount", amountInput.getText().toString().trim());
                params.addBodyParameter("type", typeText.getText().toString().trim());
                params.addBodyParameter("payDate", payDateText.getText().toString().trim());
                params.addBodyParameter("reason", reasonInput.getText().toString().trim());
                params.addBodyParameter("invoiceNo", invoiceInput.getText().toString().trim());
                params.addBodyParameter("client", "android");
                // Replies handled are 200, which applies the edits to the local object, 300 for
                // incomplete input and 400 for no change or failure; other codes show nothing.
                x.http().get(params, new Callback.CommonCallback<String>() {
                    @Override
                    public void onSuccess(String result) {
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            int responseCode = jsonObject.getInt("response_code");
                            switch (responseCode) {
                                case 200:
                                    ToastUtils.showToast(activity, "修改报销成功");
                                    // Writes the form back into the same object the adapter holds,
                                    // so no list lookup is needed. The form views remain readable
                                    // here even though the dialog was already dismissed.
                                    expense.name = userText.getText().toString().trim();
                                    expense.user_id = chosenUserId;
                                    expense.setPayDate(payDateText.getText().toString().trim());
                                    expense.type = typeText.getText().toString().trim();
                                    expense.amount = Double.parseDouble(amountInput.getText().toString().trim());
                                    expense.reason = reasonInput.getText().toString().trim();
                                    expense.invoiceNo = invoiceInput.getText().toString().trim();
                                    adapter.notifyDataSetChanged();
                                    // notifyDataSetChanged asks the list to redraw; refreshItem
                                    // also rebinds the visible row that holds this object right
                                    // away.
                                    refreshItem(listView, expense);
                                    break;
                                case 300:
                                    ToastUtils.showToast(activity, "填写不完整");
                                    break;
                                case 400:
                                    ToastUtils.showToast(activity, "无修改或修改失败");
                                    break;
                            }
                        } catch (JSONException e) {
                            LogUtils.info("JSON解析错误: ToolUser解析修改报销数据出错");
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(Throwable ex, boolean isOnCallback) {
                        ToastUtils.showToast(activity, "修改报销失败");
                    }

                    @Override
                    public void onCancelled(CancelledException cex) {
                    }

                    @Override
                    public void onFinished() {
                    }
                });
                // dirty was just set to true, so the dialog closes as soon as the request is sent
                // rather than when the reply arrives. Success or failure is then reported only by
                // a toast.
                if (dirty) {
                    alertDialog.dismiss();
                }
            }
        });
    }

    /**
     * Sorts the given list in place; the caller passes the expenses field, the same object the
     * current adapter wraps. It then notifies the adapter and rebinds through refreshList. Each
     * option flips its own direction flag after sorting, so tapping 日期 twice gives newest first,
     * then oldest first.
     */
    private void showSortDialog(final ArrayList<ExpenseInfo> expenses) {
        String[] sortValues = {"日期", "金额"};
        String[] sortKeys = {"0", "1"};
        ChoiceDialog dialog = new ChoiceDialog(activity, "报销排序");
        dialog.showChoices(sortKeys, sortValues, new ChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoose(String key, String value) {
                int option = Integer.parseInt(key);
                switch (option) {
                    case 0:
                        // Orders by payDate using subtraction. With dateAscending false, s2 minus
                        // s1 is positive when s2 is later, which moves later dates to the front.
                        Collections.sort(expenses, new Comparator() {
                            public int compare(Object o1, Object o2) {
                                ExpenseInfo s1 = (ExpenseInfo) o1;
                                ExpenseInfo s2 = (ExpenseInfo) o2;

                                int result = 0;
                                if (dateAscending) {
                                    ToastUtils.showToast(activity, "日期从远到近排列");
                                    result = s1.payDate - s2.payDate;
                                } else {
                                    ToastUtils.showToast(activity, "日期从近到远排列");
                                    result = s2.payDate - s1.payDate;
                                }
                                return result;
                            }
                        });
                        adapter.notifyDataSetChanged();
                        refreshList();
                        dateAscending = !dateAscending;
                        break;
                    case 1:
                        // Double.compare keeps fractional amounts apart: 12.5 against 12.3
                        // compares as greater, never equal.
                        Collections.sort(expenses, new Comparator() {
                            public int compare(Object o1, Object o2) {
                                ExpenseInfo s1 = (ExpenseInfo) o1;
                                ExpenseInfo s2 = (ExpenseInfo) o2;

                                int result = 0;
                                if (amountAscending) {
                                    ToastUtils.showToast(activity, "金额从小到大排列");
                                    result = Double.compare(s1.amount, s2.amount);
                                } else {
                                    ToastUtils.showToast(activity, "金额从大到小排列");
                                    result = Double.compare(s2.amount, s1.amount);
                                }
                                return result;
                            }
                        });
                        adapter.notifyDataSetChanged();
                        refreshList();
                        amountAscending = !amountAscending;
                        break;
                }
            }

            @Override
            public void onCancel() {
            }
        });
    }

    /**
     * Inflates expense_list, wires pull-to-refresh, filter and sort, and sets the default range to
     * the current month. It fetches nothing itself; loadData does that afterwards.
     */
    @Override
    public View createView() {
        View view = View.inflate(activity, R.layout.expense_list, null);

        listView = (PullToRefreshListView) view.findViewById(R.id.lv_common_list);
        // Both pull directions run the same RefreshTask, which reloads only when the server digest
        // has changed.
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                new RefreshTask(refreshView).execute();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                new RefreshTask(refreshView).execute();
            }
        });
        loadingLayout = (RelativeLayout) view.findViewById(R.id.rl_loading);
        // Visible until refreshList or a fetch callback hides it.
        loadingLayout.setVisibility(View.VISIBLE);
        noDataLayout = (RelativeLayout) view.findViewById(R.id.rl_no_data);
        titleLayout = (LinearLayout) view.findViewById(R.id.expense_list_title);
        menuLayout = (LinearLayout) view.findViewById(R.id.expense_list_menu);

        // userHeader and userView below are looked up with the same id, expense_list_user, so they
        // are the same TextView. Rights decide whether it is visible, and the filter dialog writes
        // the chosen user's name into it.
        TextView userHeader = (TextView) view.findViewById(R.id.expense_list_user);
        userHeader.setTextSize(MainActivity.textSizePx - 2);
        String rights = DbHelper.getSettingValue("rights", "");
        if (rights.contains("报销管理")) {
            userHeader.setVisibility(View.VISIBLE);
        }

        totalAmountView = (TextView) view.findViewById(R.id.expense_list_amount);
        totalAmountView.setTextSize(MainActivity.textSizePx - 2);

        typeView = (TextView) view.findViewById(R.id.expense_list_type);
        typeView.setTextSize(MainActivity.textSizePx - 2);

        userView = (TextView) view.findViewById(R.id.expense_list_user);
        userView.setTextSize(MainActivity.textSizePx - 2);

        sortView = (TextView) view.findViewById(R.id.expense_list_sort);
        sortView.setTextSize(MainActivity.textSizePx - 2);
        sortView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showSortDialog(expenses);
            }
        });

        TextView filterView = (TextView) view.findViewById(R.id.expense_list_filter);
        filterView.setTextSize(MainActivity.textSizePx - 2);

        TextView betweenView = (TextView) view.findViewById(R.id.expense_list_between);
        betweenView.setTextSize(MainActivity.textSizePx - 2);

        // Holders of 客户管理 also see the user header, even without the expense right.
        if (rights.contains("客户管理")) {
            userHeader.setVisibility(View.VISIBLE);
        }

        fromDateView = (TextView) view.findViewById(R.id.expense_list_from_date);
        fromDateView.setTextSize(MainActivity.textSizePx - 2);
        toDateView = (TextView) view.findViewById(R.id.expense_list_to_date);
        toDateView.setTextSize(MainActivity.textSizePx - 2);

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        // Setting day 1 gives the first day of the current month; getActualMaximum then moves to
        // its last day, for example 28 in a non-leap February. These two texts form the default
        // range that fetchExpenses sends.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MONTH, 0);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        String thisMonthStart = format.format(calendar.getTime());
        fromDateView.setText(thisMonthStart);
        calendar.set(Calendar.DATE, calendar.getActualMaximum(Calendar.DATE));
        String thisMonthEnd = format.format(calendar.getTime());
        toDateView.setText(thisMonthEnd);

        filterView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Every pick inside this dialog writes straight into the pager's header views and
                // selectedUserId, so a choice stays in effect even if 取消 is pressed. 确定 only calls
                // fetchExpenses, which reads those views.
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setCustomTitle(ViewUtils.createBoldTextView(activity, "筛选报销"));
                View entryForm = View.inflate(activity, R.layout.expense_filter, null);
                final TextView filterFromText = (TextView) entryForm.findViewById(R.id.tv_expense_filter_from_date);
                filterFromText.setText(fromDateView.getText().toString().trim());
                final TextView filterToText = (TextView) entryForm.findViewById(R.id.tv_expense_filter_to_date);
                filterToText.setText(toDateView.getText().toString().trim());

                String rights = DbHelper.getSettingValue("rights", "");
                if (rights.contains("报销管理")) {
                    entryForm.findViewById(R.id.ll_user).setVisibility(View.VISIBLE);
                }
                final TextView filterUserText = (TextView) entryForm.findViewById(R.id.tv_expense_filter_user);
                // Sets the user row's label. With no user chosen, managers see 全部用户 only if the
                // header already has text, and other users see their stored username. With a user
                // chosen, the header's text is copied.
                if (selectedUserId == 0) {
                    if (rights.contains("报销管理")) {
                        if (!LabelUtils.isBlank(userView.getText().toString().trim())) {
                            filterUserText.setText("全部用户");
                        }
                    } else {
                        filterUserText.setText(DbHelper.getSettingValue("username", ""));
                    }
                } else {
                    filterUserText.setText(userView.getText().toString().trim());
                }
                final TextView filterTypeText = (TextView) entryForm.findViewById(R.id.tv_expense_filter_type);
                if (!LabelUtils.isBlank(typeView.getText().toString().trim())) {
                    filterTypeText.setText(typeView.getText().toString().trim());
                }

                filterFromText.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Calendar calendar = Calendar.getInstance();
                        DatePickerDialog datePickerDialog = new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                String fromDate;
                                String toDate;
                                // Months arrive zero-based, so after ++ March is 3. Month and day
                                // are zero-padded to yyyy-MM-dd, and the end date jumps to the end
                                // of the same month: the fifth of March gives yyyy-03-05, and the
                                // end becomes yyyy-03- followed by DateUtils.daysInMonth(year, 3).
                                monthOfYear++;
                                if (monthOfYear < 10) {
                                    fromDate = year + "-0" + monthOfYear + "-";
                                    toDate = year + "-0" + monthOfYear + "-";
                                } else {
                                    fromDate = year + "-" + monthOfYear + "-";
                                    toDate = year + "-" + monthOfYear + "-";
                                }
                                if (dayOfMonth < 10) {
                                    fromDate += "0" + dayOfMonth;
                                } else {
                                    fromDate += dayOfMonth;
                                }
                                toDate += DateUtils.daysInMonth(year, monthOfYear);
                                fromDateView.setText(fromDate);
                                filterFromText.setText(fromDate);
                                toDateView.setText(toDate);
                                filterToText.setText(toDate);
                            }
                        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                        datePickerDialog.show();
                    }
                });

                filterToText.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Calendar calendar = Calendar.getInstance();
                        DatePickerDialog datePickerDialog = new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                // Whichever day is picked, only its year and month are used and
                                // the end date becomes the last day of that month, so the range
                                // always ends on a month boundary. The from date is left as it
                                // was.
                                monthOfYear++;
                                String toDate = null;
                                if (monthOfYear < 10) {
                                    toDate = year + "-0" + monthOfYear + "-";
                                } else {
                                    toDate = year + "-" + monthOfYear + "-";
                                }
                                toDate += DateUtils.daysInMonth(year, monthOfYear);
                                toDateView.setText(toDate);
                                filterToText.setText(toDate);
                            }
                        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                        datePickerDialog.show();
                    }
                });

                filterUserText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ChoiceDialog dialog = new ChoiceDialog(activity, "选择用户");
                        // Uses the filter id list, which is separate from the one the add and
                        // update pickers use. The parsed key becomes selectedUserId, and
                        // fetchExpenses sends it as user_id for managers.
                        dialog.showChoices(GlobalConfig.salespersonFilterIds, GlobalConfig.salespersonFilterNames, new ChoiceDialog.OnChoiceListener() {
                            @Override
                            public void onChoose(String key, String value) {
                                userView.setText(value);
                                filterUserText.setText(value);
                                selectedUserId = Integer.parseInt(key);
                            }

                            @Override
                            public void onCancel() {
                            }
                        });
                    }
                });

                filterTypeText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Key 0 adds 全部报销 in front of the 16 types. Only the name is stored in
                        // typeView, and fetchExpenses sends that text as type, substituting all
                        // only when typeView is blank.
                        String[] keys = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "15", "16"};
                        String[] values = {"全部报销", "开瓶费", "兑奖券", "宣传费", "招待费", "汽油费", "交通费", "维修费", "交通罚款", "办公费", "生活费", "运输费", "路桥费", "电话费", "仓储费", "工资", "其它"};
                        ChoiceDialog dialog = new ChoiceDialog(activity, "选择费用类别");
                        dialog.showChoices(keys, values, new ChoiceDialog.OnChoiceListener() {
                            @Override
                            public void onChoose(String key, String value) {
                                typeView.setText(value);
                                filterTypeText.setText(value);
                            }

                            @Override
                            public void onCancel() {
                            }
                        });
                    }
                });

                builder.setView(entryForm);
                builder.setPositiveButton("确定",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                fetchExpenses();
                            }
                        });
                builder.setNegativeButton("取消",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                builder.show();
            }
        });
        return view;
    }

    /**
     * Parses a JSON array of ExpenseInfo with Gson, replaces expenses with the result and rebinds
     * the list; refreshList turns a null result into an empty list. On a parse error, the cached
     * reply for the list URL is dropped so the next loadData goes to the server. url must already
     * hold serverDomain plus /expense for that key to match.
     */
    protected void loadFromJson(String json) {
        Gson gson = new Gson();
        try {
            expenses = gson.fromJson(json, new TypeToken<List<ExpenseInfo>>() {
            }.getType());
            refreshList();
        } catch (JsonParseException e) {
            LogUtils.info("JSON解析错误: ToolExpensePager解析报销列表数据出错");
            e.printStackTrace();
            helper.remove(Md5Utils.md5(url + "?client=android" + MainActivity.userId));
        }
    }

    @Override
    public void loadData() {
        super.loadData();
        url = MainActivity.serverDomain;
        url += "/expense";
        // The cache key is the MD5 of the list URL, ?client=android and the user id, so each user
        // on the device has separate cached text. fetchExpenses writes under the same key.
        String bufferedResponse = helper.getString(Md5Utils.md5(url + "?client=android" + MainActivity.userId));
        if (LabelUtils.isBlank(bufferedResponse)) {
            // Starts the request and shows the spinner; fetchExpenses or refreshList hides it once
            // the reply is handled.
            fetchExpenses();
            loadingLayout.setVisibility(View.VISIBLE);
        } else {
            try {
                JSONObject jsonObject = new JSONObject(bufferedResponse);
                fromDateView.setText(jsonObject.getString("from_date"));
                toDateView.setText(jsonObject.getString("to_date"));
                totalAmountView.setText("总金额" + jsonObject.getString("total") + "元");
                titleLayout.setVisibility(View.VISIBLE);
                menuLayout.setVisibility(View.VISIBLE);
                //用字符串的方法去掉"expenses"之前的部分, 然后去掉多一个‘}’字符
                String flag = "\"expenses\":";
                // Worked through: for {"from_date":…,"total":"9","expenses":[{…}]}, aArray[1] is
                // [{…}]}, and dropping the last character leaves [{…}]. This relies on expenses
                // being the last key and the marker appearing exactly once in the text.
                String[] aArray = bufferedResponse.split(flag);
                String newStr = aArray[1].substring(0, aArray[1].length() - 1);
                loadFromJson(newStr);
                // Cached data is shown first; checkRemoteChange then asks the server whether
                // anything changed and refetches only in that case.
                checkRemoteChange();
                System.gc();
            } catch (JSONException e) {
                e.printStackTrace();
                LogUtils.info("JSON解析错误: ToolExpensePager解析页面头部缓存数据出错");
                ToastUtils.showMessage(activity, e.toString());
                // A cached header that fails to parse is removed, so the next loadData falls back
                // to fetchExpenses.
                helper.remove(Md5Utils.md5(url + "?client=android" + MainActivity.userId));
            }
        }
    }

    /**
     * GETs /expense?client=md5 and compares the whole reply with the user_md5 preference. If they
     * differ, the new value is stored before fetchExpenses runs, so a later pull with the same
     * digest skips the reload. Errors are ignored and leave the shown list as it is.
     */
    public void checkRemoteChange() {
        String url = MainActivity.serverDomain;
        url += "/expense?client=md5";
        RequestParams params = new RequestParams(url);
        x.http().get(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                String userMd5 = PreferenceUtils.getString2(ViewUtils.getContext(), "user_md5", "");
                if (!result.equals(userMd5)) {
                    PreferenceUtils.putString2(ViewUtils.getContext(), "user_md5", result);
                    fetchExpenses();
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
     * Builds the query from what the header views show when called, and sets url, on which the
     * cache key below depends. On success, the raw reply is cached before parsing so a later
     * loadData can show it without the network. The header fields and the expenses array are then
     * extracted the same way loadData does.
     */
    public void fetchExpenses() {
        url = MainActivity.serverDomain;
        url += "/expense";
        RequestParams params = new RequestParams(url);
        params.addBodyParameter("client", "android");
        params.addBodyParameter("from_date", fromDateView.getText().toString().trim());
        params.addBodyParameter("to_date", toDateView.getText().toString().trim());
        String rights = DbHelper.getSettingValue("rights", "");
        // Managers send the selected id, or all when selectedUserId is 0. Everyone else always
        // sends their own stored user_id, whatever selectedUserId holds.
        if (rights.contains("报销管理")) {
            if (selectedUserId != 0) {
                params.addBodyParameter("user_id", selectedUserId + "");
            } else {
                params.addBodyParameter("user_id", "all");
            }
        } else {
            params.addBodyParameter("user_id", DbHelper.getSettingValue("user_id", ""));
        }
        if (!LabelUtils.isBlank(typeView.getText().toString().trim())) {
            params.addBodyParameter("type", typeView.getText().toString().trim());
        } else {
            params.addBodyParameter("type", "all");
        }
        x.http().get(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                loadingLayout.setVisibility(View.GONE);
                // Stored before the JSON check, so a reply that fails to parse is first cached and
                // then removed again in the catch block below.
                helper.putString(Md5Utils.md5(url + "?client=android" + MainActivity.userId), result);
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    fromDateView.setText(jsonObject.getString("from_date"));
                    toDateView.setText(jsonObject.getString("to_date"));
                    totalAmountView.setText("总金额" + jsonObject.getString("total") + "元");
                    titleLayout.setVisibility(View.VISIBLE);
                    menuLayout.setVisibility(View.VISIBLE);
                    //用字符串的方法去掉"expenses"之前的部分, 然后去掉多一个‘}’字符
                    String flag = "\"expenses\":";
                    String[] aArray = result.split(flag);
                    String newStr = aArray[1].substring(0, aArray[1].length() - 1);
                    loadFromJson(newStr);
                    System.gc();
                } catch (JSONException e) {
                    e.printStackTrace();
                    LogUtils.info("JSON解析错误: ToolExpensePager解析页面头部缓存数据出错");
                    ToastUtils.showMessage(activity, e.toString());
                    helper.remove(Md5Utils.md5(url + "?client=android" + MainActivity.userId));
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // Clears the stored digest, so the next checkRemoteChange compares against a
                // cleared value rather than the digest from before this failed fetch.
                PreferenceUtils.putString2(ViewUtils.getContext(), "user_md5", "");
                loadingLayout.setVisibility(View.GONE);
                ToastUtils.showToast(activity, "加载报销失败");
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
     * Every call builds a new adapter over the current list, an empty one when there is none, and
     * hides the spinner. The empty view shows only when the list is empty.
     */
    protected void refreshList() {
        if (expenses == null) {
            expenses = new ArrayList<ExpenseInfo>();
        }
        // A new adapter around the current expenses object is how a list replaced by loadFromJson
        // reaches the ListView; the old adapter still wraps the previous list.
        adapter = new ExpenseAdapter(expenses);
        listView.setAdapter(adapter);
        loadingLayout.setVisibility(View.GONE);
        noDataLayout.setVisibility(expenses.size() > 0 ? View.GONE : View.VISIBLE);
    }

    //弹出新增报销输入框
    public void showAddDialog() {
        // Uses the same expense_update layout as editing, with empty fields and today as the pay
        // date. Unlike the update dialog, it does not restore selectedUserId afterwards, so a user
        // picked here remains the one fetchExpenses sends for managers.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCustomTitle(ViewUtils.createBoldTextView(activity, "新增报销"));

        View entryForm = View.inflate(activity, R.layout.expense_update, null);
        String rights = DbHelper.getSettingValue("rights", "");
        if (rights.contains("报销管理")) {
            entryForm.findViewById(R.id.ll_choose_user).setVisibility(View.VISIBLE);
        }
        final TextView userText = (TextView) entryForm.findViewById(R.id.expense_update_user);
        if (!rights.contains("报销管理")) {
            // Non-managers always claim for themselves: MainActivity.userId is parsed to an int
            // and overwrites selectedUserId. Managers keep whatever selectedUserId already holds,
            // such as a filter choice, until they pick here; a value of 0 blocks saving.
            selectedUserId = Integer.parseInt(MainActivity.userId);
        }
        final TextView typeText = (TextView) entryForm.findViewById(R.id.expense_update_type);
        final EditText reasonInput = (EditText) entryForm.findViewById(R.id.expense_update_reason);
        final EditText amountInput = (EditText) entryForm.findViewById(R.id.expense_update_amount);
        final EditText invoiceInput = (EditText) entryForm.findViewById(R.id.expense_update_invoice);
        final TextView payDateText = (TextView) entryForm.findViewById(R.id.expense_update_pay_date);
        String today = DateUtils.today();
        payDateText.setText(today);
        payDateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar calendar = Calendar.getInstance();
                DatePickerDialog datePickerDialog = new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        payDateText.setText(year + "-" + (monthOfYear + 1) + "-" + dayOfMonth);
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                datePickerDialog.show();
            }
        });

        userText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChoiceDialog dialog = new ChoiceDialog(activity, "选择用户");
                dialog.showChoices(GlobalConfig.salespersonIds, GlobalConfig.salespersonNames, new ChoiceDialog.OnChoiceListener() {
                    @Override
                    public void onChoose(String key, String value) {
                        userText.setText(value);
                        selectedUserId = Integer.parseInt(key);
                    }

                    @Override
                    public void onCancel() {
                    }
                });
            }
        });

        typeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String[] keys = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "15", "16"};
                String[] values = {"开瓶费", "兑奖券", "宣传费", "招待费", "汽油费", "交通费", "维修费", "交通罚款", "办公费", "生活费", "运输费", "路桥费", "电话费", "仓储费", "工资", "其它"};
                ChoiceDialog dialog = new ChoiceDialog(activity, "选择费用类别");
                dialog.showChoices(keys, values, new ChoiceDialog.OnChoiceListener() {
                    @Override
                    public void onChoose(String key, String value) {
                        typeText.setText(value);
                    }

                    @Override
                    public void onCancel() {
                    }
                });
            }
        });

        builder.setView(entryForm);
        builder.setPositiveButton("确定",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        builder.setNegativeButton("取消",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

        final AlertDialog alertDialog = builder.create();
        alertDialog.show();
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedUserId == 0) {
                    ToastUtils.showToast(activity, "请选择用户");
                    return;
                }
                if (LabelUtils.isBlank(typeText.getText().toString().trim())) {
                    ToastUtils.showToast(activity, "请选择类别");
                    return;
                }
                if (LabelUtils.isBlank(reasonInput.getText().toString().trim())) {
                    ToastUtils.showToast(activity, "请填写事由");
                    return;
                }
                if (LabelUtils.isBlank(amountInput.getText().toString().trim())) {
                    ToastUtils.showToast(activity, "请填写金额");
                    return;
                }
                dirty = true;
                // A local url, separate from the field used for the cache key.
                String url = MainActivity.serverDomain;
                url += "/expense/add?client=android";
                // Everything goes in the query string. Each text field passes through Uri.encode
                // so spaces, & and Chinese text keep the URL intact, while user_id is a plain int.
                url += "&user_id=" + selectedUserId;
                url += "&type=" + Uri.encode(typeText.getText().toString().trim());
                url += "&payDate=" + Uri.encode(payDateText.getText().toString().trim());
                url += "&amount=" + Uri.encode(amountInput.getText().toString().trim());
                url += "&invoiceNo=" + Uri.encode(invoiceInput.getText().toString().trim());
                url += "&reason=" + Uri.encode(reasonInput.getText().toString().trim());
                RequestParams params = new RequestParams(url);
                x.http().get(params, new Callback.CommonCallback<String>() {
                    @Override
                    public void onSuccess(String result) {
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            int responseCode = jsonObject.getInt("response_code");
                            switch (responseCode) {
                                case 200:
                                    // The server's insert_id becomes the new object's id, so
                                    // delete and update can act on this row without a reload.
                                    int insertId = jsonObject.getInt("insert_id");
                                    ToastUtils.showToast(activity, "新增报销成功");
                                    ExpenseInfo expense = new ExpenseInfo();
                                    expense.id = insertId;
                                    expense.setPayDate(payDateText.getText().toString().trim());
                                    expense.reason = reasonInput.getText().toString().trim();
                                    // Reads selectedUserId when the reply arrives, not when Save
                                    // was pressed.
                                    expense.user_id = selectedUserId;
                                    expense.name = userText.getText().toString().trim();
                                    expense.type = typeText.getText().toString().trim();
                                    expense.invoiceNo = invoiceInput.getText().toString().trim();
                                    expense.amount = Double.parseDouble(amountInput.getText().toString().trim());
                                    // Inserted at the top for immediate display, and refreshList
                                    // shows it at once. fetchExpenses runs asynchronously, and
                                    // when its reply arrives, loadFromJson replaces this list with
                                    // the server's.
                                    expenses.add(0, expense);
                                    // A pager opened only for this dialog has no adapter yet.
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                    fetchExpenses();
                                    refreshList();
                                    break;
                                case 300:
                                    ToastUtils.showToast(activity, "填写不完整");
                                    break;
                                case 400:
                                    ToastUtils.showToast(activity, "新增报销失败, 请重试");
                                    break;
                            }
                        } catch (JSONException e) {
                            LogUtils.info("JSON解析错误: ToolUser解析新增报销数据出错");
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(Throwable ex, boolean isOnCallback) {
                        ToastUtils.showToast(activity, "新增报销失败");
                    }

                    @Override
                    public void onCancelled(CancelledException cex) {
                    }

                    @Override
                    public void onFinished() {
                    }
                });
                // As in the update dialog, dirty is already true, so the form closes once the
                // request is sent.
                if (dirty) {
                    alertDialog.dismiss();
                }
            }
        });
    }

    /**
     * Wraps the list object passed at construction and does not follow later reassignment of the
     * pager's expenses field, which is why refreshList builds a new adapter. Item ids are
     * positions, so they change whenever the list is sorted or an entry is removed.
     */
    class ExpenseAdapter extends BaseAdapter {
        private List<ExpenseInfo> expenses;

        public ExpenseAdapter(List<ExpenseInfo> expenses) {
            this.expenses = expenses;
        }

        public ExpenseInfo getExpense(int position) {
            return expenses.get(position);
        }

        @Override
        public int getCount() {
            return expenses.size();
        }

        @Override
        public Object getItem(int position) {
            return getExpense(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses the holder stored in the tag for recycled rows, and rebinds every text and both
         * click listeners on each call, because a recycled row may last have shown another
         * expense. The listeners capture this call's expense, so delete and update act on the
         * object shown now.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View mView;
            ViewHolder mViewHolder;
            if (convertView == null) {
                mView = View.inflate(activity, R.layout.expense_item, null);
                mViewHolder = new ViewHolder();
                mViewHolder.dateView = (TextView) mView.findViewById(R.id.expense_pay_date);
                mViewHolder.dateView.setTextSize(MainActivity.textSizePx + 2);
                mViewHolder.userView = (TextView) mView.findViewById(R.id.expense_user);
                mViewHolder.typeView = (TextView) mView.findViewById(R.id.expense_type);
                mViewHolder.reasonView = (TextView) mView.findViewById(R.id.expense_reason);
                mViewHolder.amountView = (TextView) mView.findViewById(R.id.expense_amount);
                mViewHolder.invoiceView = (TextView) mView.findViewById(R.id.expense_invoice);
                mViewHolder.deleteButton = (TextView) mView.findViewById(R.id.expense_del);
                mViewHolder.updateButton = (TextView) mView.findViewById(R.id.expense_update);
                mViewHolder.menuLayout = (LinearLayout) mView.findViewById(R.id.expense_menu);
                mViewHolder.arrowView = (ImageView) mView.findViewById(R.id.iv_arrow);
                mView.setTag(mViewHolder);
            } else {
                mView = convertView;
                mViewHolder = (ViewHolder) mView.getTag();
            }
            final ExpenseInfo expense = getExpense(position);
            mViewHolder.userView.setText("用户: " + expense.name);
            // payDate is passed as text to DateUtils.formatTimestamp and shown as yyyy-MM-dd.
            mViewHolder.dateView.setText("日期: " + DateUtils.formatTimestamp(expense.payDate + "", "yyyy-MM-dd"));
            mViewHolder.typeView.setText("类别: " + expense.type);
            mViewHolder.reasonView.setText("事由: " + expense.reason);
            mViewHolder.amountView.setText("金额: " + expense.amount);
            mViewHolder.invoiceView.setText("票据号: " + expense.invoiceNo);

            mViewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmDelete(expense);
                }
            });

            mViewHolder.updateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showUpdateDialog(expense, position);
                }
            });

            // Called on every bind, recycled rows included, so the collapsible menu and arrow
            // always belong to the row as it now stands.
            ViewUtils.bindCollapsibleWithCount(mViewHolder.menuLayout, mView, mViewHolder.arrowView);
            return mView;
        }
    }

    /**
     * Holds the child views of one expense_item row and is stored as the row's tag, so
     * findViewById runs only when a row is first inflated.
     */
    class ViewHolder {
        public TextView userView;
        public TextView dateView;
        public TextView typeView;
        public TextView reasonView;
        public TextView amountView;
        public TextView invoiceView;
        public TextView deleteButton;
        public TextView updateButton;
        public LinearLayout menuLayout;
        public ImageView arrowView;
    }

    /**
     * Waits 300 ms off the main thread, then, on the main thread, starts checkRemoteChange and
     * ends the pull indicator. The indicator closes before the digest reply arrives, so any reload
     * appears afterwards. An interrupt during the wait is ignored.
     */
    protected class RefreshTask extends AsyncTask<Void, Void, Void> {
        PullToRefreshBase<?> refreshView;

        public RefreshTask(PullToRefreshBase<?> refreshView) {
            this.refreshView = refreshView;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            checkRemoteChange();
            refreshView.onRefreshComplete();
            super.onPostExecute(result);
        }
    }
}
