/*
 * Finds customers in the inherited customers list, either by keyword or by a date range plus user,
 * status, type and size, and shows the matches in a side dialog. showSearchDialog stores the
 * chosen criteria in static fields. Its search button calls searchByKeyword or filterCustomers,
 * and each of these rebuilds the static filteredCustomers list with its sales and due totals, then
 * opens showListDialog. That dialog points the inherited list, layout and header views at its own
 * widgets and offers a filter dialog whose confirm runs onFilter, which narrows filteredCustomers
 * into customerList. Criteria, results and several views are static, so they carry over between
 * instances and dialog openings.
 */
package com.lansafen.derick.customer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.design.widget.TextInputLayout;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lansafen.derick.R;
import com.lansafen.derick.app.BasePager;
import com.lansafen.derick.global.GlobalConfig;
import com.lansafen.derick.domain.CustomerInfo;
import com.lansafen.derick.ui.activity.MainActivity;
import com.lansafen.derick.util.ChoiceDialog;
import com.lansafen.derick.util.DateUtils;
import com.lansafen.derick.util.DbHelper;
import com.lansafen.derick.util.LabelUtils;
import com.lansafen.derick.util.ToastUtils;
import com.lansafen.derick.util.ViewUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class CustomerSearchPanel extends CustomerBase{
    /**
     * Result of the last keyword or multi-condition search. showListDialog lists it, the map
     * button plots it, and the filter dialog passes it to onFilter as the source to narrow. It is
     * static, so every instance sees the same list.
     */
    public static ArrayList<CustomerInfo> filteredCustomers;
    /**
     * The four filters use -1 for "any". They are static and showSearchDialog never resets them,
     * so a later search dialog keeps the previous choices even though its freshly inflated fields
     * show the layout's own text.
     */
    private static int userFilter=-1;
    private static int statusFilter=-1;
    private static int typeFilter=-1;
    private static int sizeFilter=-1;
    /**
     * Date bounds in seconds, as parsed from DateUtils.toUnixSeconds. They are set by
     * showSearchDialog's defaults, by the date pickers, and by showListDialog, which sets the
     * start to 0 and the end to the last day of the current month.
     */
    private static int fromDateValue;
    private static int toDateValue;
    /**
     * These views are static and get reassigned: fromDateView2 and toDateView2 first point at the
     * search dialog's fields, and showListDialog later points them at the list dialog's header, so
     * the filter dialog's pickers update that header.
     */
    private static TextView statusView2;
    private static TextView typeView2;
    private static TextView sizeView2;
    private static TextView userView2;
    private static TextView fromDateView2;
    private static TextView toDateView2;
    private static AutoCompleteTextView searchKeyword;

    /**
     * Hands the activity to CustomerBase. Nothing is built until createView or showSearchDialog
     * runs.
     */
    public CustomerSearchPanel(Activity activity){
        super(activity);
    }

    @Override
    public View createView() {
        return super.createView();
    }

    /**
     * Loads nothing and only hides the title row, so the panel relies on data that CustomerBase
     * and MainActivity already hold.
     */
    @Override
    public void loadData() {
        titleLayout.setVisibility(View.GONE);
    }

    /**
     * Builds the search dialog, sets the default dates and wires each field to a picker. The
     * search button then reads the keyword and runs one of the two searches. A non-blank keyword
     * takes priority, and in that case the date, user, status, type and size choices are ignored.
     */
    public void showSearchDialog(final Activity activity){
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("搜索客户");
        // Runs before any choice dialog can be opened, so the lists in GlobalConfig that the
        // choice dialogs read are loaded first.
        MainActivity.loadInitData();
        final View view2 = View.inflate(activity, R.layout.customer_search, null);
        TextInputLayout hint = (TextInputLayout) view2.findViewById(R.id.search_hint);
        hint.setHint("搜索名称，地址，联系人，电话");

        statusView2 = (TextView)view2.findViewById(R.id.et_customer_search_status);
        userView2 = (TextView)view2.findViewById(R.id.et_customer_search_user);
        typeView2 = (TextView)view2.findViewById(R.id.et_customer_search_type);
        sizeView2 = (TextView)view2.findViewById(R.id.et_customer_search_size);
        fromDateView2 = (TextView)view2.findViewById(R.id.et_customer_search_from_date);
        toDateView2 = (TextView)view2.findViewById(R.id.et_customer_search_to_date);
        searchKeyword = (AutoCompleteTextView)view2.findViewById(R.id.keyword);

        // default range: first to last day of the current month
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        // The start default is day 1 of the current month, formatted and also turned into seconds,
        // so the label and fromDateValue describe the same day.
        final Calendar calendar3 = Calendar.getInstance();
        calendar3.add(Calendar.MONTH, 0);
        calendar3.set(Calendar.DAY_OF_MONTH, 1);
        String dateValue1=dateFormat.format(calendar3.getTime());
        fromDateView2.setText(dateValue1);
        fromDateValue=Integer.parseInt(DateUtils.toUnixSeconds(dateValue1, "yyyy-MM-dd"));

        Calendar calendar2 = Calendar.getInstance();
        // getActualMaximum gives the length of the current month, so the end default is day 30 in
        // a 30-day month and day 31 in a 31-day month.
        calendar2.set(Calendar.DAY_OF_MONTH, calendar2.getActualMaximum(Calendar.DAY_OF_MONTH));
        String dateValue=dateFormat.format(calendar2.getTime());
        toDateView2.setText(dateValue);
        toDateValue=Integer.parseInt(DateUtils.toUnixSeconds(dateValue, "yyyy-MM-dd"));

        // Gives the keyword field an autocomplete list of every customer name, in list order and
        // with duplicates kept. When the inherited list is null or empty, no adapter is set and
        // the field stays a plain text box.
        if(customers!=null&&customers.size()>0&&customers!=null) {
            String[] readers = new String[customers.size()] ;
            for (int i=0;i<customers.size();i++){
                readers[i]=customers.get(i).name;
            }

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity,android.R.layout.simple_dropdown_item_1line, readers);
            searchKeyword.setAdapter(adapter);
        }

        fromDateView2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar calendar = Calendar.getInstance();
                DatePickerDialog picker = new DatePickerDialog(activity,new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        // DatePicker reports a zero-based month, hence month + 1: picking the
                        // third month gives 2 and is written as 3. Single-digit months and days
                        // are written without a leading zero.
                        String dateValue=year+"-"+(month + 1)+"-"+dayOfMonth;
                        fromDateView2.setText(dateValue);
                        fromDateValue=Integer.parseInt(DateUtils.toUnixSeconds(dateValue,"yyyy-MM-dd"));
                    }
                },calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),calendar.get(Calendar.DAY_OF_MONTH));
                picker.show();
            }
        });
        toDateView2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar calendar = Calendar.getInstance();
                DatePickerDialog picker = new DatePickerDialog(activity,new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        String dateValue=year+"-"+(month+1)+"-"+dayOfMonth;
                        toDateView2.setText(dateValue);
                        toDateValue=Integer.parseInt(DateUtils.toUnixSeconds(dateValue,"yyyy-MM-dd"));
                    }
                },calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),calendar.get(Calendar.DAY_OF_MONTH));
                picker.show();
            }
        });

        view2.findViewById(R.id.et_customer_search_user).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The id and name lists from GlobalConfig are passed side by side, and onChoose
                // gets back the chosen pair. Cancelling does nothing, so the earlier userFilter
                // stays.
                new ChoiceDialog(activity, "选择用户").showChoices(GlobalConfig.salespersonFilterIds, GlobalConfig.salespersonFilterNames, new ChoiceDialog.OnChoiceListener()
                {
                    @Override
                    public void onCancel() {

                    }

                    @Override
                    public void onChoose(String itemId, String itemText) {
                        userView2.setText(itemText);
                        // As in the filter dialog, the "0" id of the all-users entry maps back to -1.
                        userFilter=itemId.equals("0")?-1:Integer.parseInt(itemId);
                    }
                });
            }
        });

        view2.findViewById(R.id.et_customer_search_status).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ChoiceDialog(activity, "选择客户状态").showChoices(GlobalConfig.statusIds, GlobalConfig.statusNames, new ChoiceDialog.OnChoiceListener()
                {
                    @Override
                    public void onCancel() {

                    }

                    @Override
                    public void onChoose(String itemId, String itemText) {
                        statusView2.setText(itemText);
                        // Unlike the user choice, the status id is used as parsed, with no "0"
                        // mapping, so whatever id the list holds becomes the filter value
                        // directly.
                        statusFilter=Integer.parseInt(itemId);
                    }
                });
            }
        });

        view2.findViewById(R.id.et_customer_search_type).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ChoiceDialog(activity, "选择客户类型").showChoices(GlobalConfig.customerTypeIds, GlobalConfig.customerTypeNames, new ChoiceDialog.OnChoiceListener()
                {
                    @Override
                    public void onCancel() {

                    }

                    @Override
                    public void onChoose(String itemId, String itemText) {
                        typeView2.setText(itemText);
                        typeFilter=Integer.parseInt(itemId);
                    }
                });
            }
        });

        view2.findViewById(R.id.et_customer_search_size).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ChoiceDialog(activity, "选择客户规模").showChoices(GlobalConfig.customerSizeIds, GlobalConfig.customerSizeNames, new ChoiceDialog.OnChoiceListener()
                {
                    @Override
                    public void onCancel() {

                    }

                    @Override
                    public void onChoose(String itemId, String itemText) {
                        sizeView2.setText(itemText);
                        sizeFilter=Integer.parseInt(itemId);
                    }
                });
            }
        });

        View icon=view2.findViewById(R.id.customer_search_option_icon);
        View body2=view2.findViewById(R.id.customer_search_option);
        ImageView arrow2=(ImageView)view2.findViewById(R.id.iv_arrow);
        // Gives ViewUtils the options body, the icon that toggles it and the arrow image, so the
        // date and attribute options can be shown or hidden under the keyword field.
        ViewUtils.bindCollapsibleAlt(body2,icon,arrow2);

        builder.setView(view2);
        builder.setPositiveButton("搜索",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The keyword is trimmed first, so a keyword of only spaces counts as blank and
                // falls through to the multi-condition search.
                String keyword=searchKeyword.getText().toString().trim();
                if(!LabelUtils.isBlank(keyword)){
                    searchByKeyword(keyword);
                }else{
                    filterCustomers(fromDateValue,toDateValue,userFilter,statusFilter,typeFilter,sizeFilter);
                }
                // Both searches have already opened the list dialog by the time this runs. A
                // single match also becomes MainActivity.currentCustomer. With no match, the toast
                // shows on top of the list dialog's no-data view.
                if(filteredCustomers.size()>1){
                }else if(filteredCustomers.size()==1){
                    MainActivity.currentCustomer =filteredCustomers.get(0);
                }else{
                    ToastUtils.showToast(activity,"没有符合条件的客户");
                }
            }
        });
        builder.setNegativeButton("取消",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * Builds the full-width list dialog and repoints the inherited fields (listView,
     * loadingLayout, noDataLayout, titleLayout, menuLayout and the header text views) at its
     * widgets. The base-class methods onFilter and showSortMenu then act on this dialog, so the
     * assignments must come before any of them runs.
     */
    private void showListDialog(String title){
        final Dialog dialog = new Dialog(activity, android.R.style.Theme_DeviceDefault_Light);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.customer_list);
        final Window window = dialog.getWindow();
        // The dialog is pinned to the left edge and opened with the dialog_animation style from
        // the app's resources.
        window.setGravity(Gravity.LEFT);
        window.setWindowAnimations(R.style.dialog_animation);
        TextView headerView = (TextView) dialog.findViewById(R.id.tv_title);
        headerView.setText(title);
        // Tapping the header title is the dialog's close action. No close button is added.
        headerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.dialog_header).setVisibility(View.VISIBLE);

        listView = (PullToRefreshListView) dialog.findViewById(R.id.lv_customer_list);
        loadingLayout = (RelativeLayout) dialog.findViewById(R.id.rl_loading);
        noDataLayout = (RelativeLayout) dialog.findViewById(R.id.rl_no_data);
        titleLayout = (LinearLayout) dialog.findViewById(R.id.customer_list_title);
        menuLayout = (LinearLayout) dialog.findViewById(R.id.customer_list_menu);

        userNameView = (TextView) dialog.findViewById(R.id.customer_list_user);
        // textSizePx - 2 is passed to TextView.setTextSize(float), which treats it as scaled
        // pixels, so these header labels come out two units smaller than that base value.
        userNameView.setTextSize(MainActivity.textSizePx - 2);
        // The user label is shown only when the stored rights setting contains the literal right
        // name. The filter dialog's user row uses the same check.
        if(DbHelper.getSettingValue("rights","").contains("客户管理")){
            userNameView.setVisibility(View.VISIBLE);
        }
        quantityView = (TextView) dialog.findViewById(R.id.customer_list_quantity);
        quantityView.setTextSize(MainActivity.textSizePx - 2);
        mapView = (TextView) dialog.findViewById(R.id.customer_list_map);
        mapView.setTextSize(MainActivity.textSizePx - 2);
        sortView = (TextView) dialog.findViewById(R.id.customer_list_sort);
        sortView.setTextSize(MainActivity.textSizePx - 2);
        filterView = (TextView) dialog.findViewById(R.id.customer_list_filter);
        filterView.setTextSize(MainActivity.textSizePx - 2);

        fromDateView2 = (TextView)dialog.findViewById(R.id.customer_list_from_date);
        fromDateView2.setTextSize(MainActivity.textSizePx - 2);
        toDateView2 = (TextView)dialog.findViewById(R.id.customer_list_to_date);
        toDateView2.setTextSize(MainActivity.textSizePx - 2);

        // A start of 0 puts no real lower bound on later filtering, since onFilter keeps any
        // addDate >= 0. The label shows placeholder text instead of a date.
        fromDateView2.setText("最开始");
        fromDateValue=0;
        Calendar calendar2 = Calendar.getInstance();
        calendar2.set(Calendar.DAY_OF_MONTH, calendar2.getActualMaximum(Calendar.DAY_OF_MONTH));
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        final String dateValue=dateFormat.format(calendar2.getTime());
        toDateView2.setText(dateValue);
        // The end defaults to the last day of the current month, and the filter dialog's fields
        // start from the dates currently chosen.
        toDateValue=Integer.parseInt(DateUtils.toUnixSeconds(dateValue, "yyyy-MM-dd"));

        filterView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The filter dialog uses BasePager's static activity as its context, not the
                // activity given to showSearchDialog.
                AlertDialog.Builder filterBuilder = new AlertDialog.Builder(BasePager.activity);
                filterBuilder.setCustomTitle(ViewUtils.createBoldTextView(BasePager.activity, "筛选客户"));

                View view1 = View.inflate(BasePager.activity, R.layout.customer_filter, null);
                final TextView fromDateItem=(TextView)view1.findViewById(R.id.tv_customer_filter_from_date);
                // The filter fields copy the header's current text, so the dialog opens showing
                // the range last chosen, or the placeholder start after a fresh list dialog.
                fromDateItem.setText(fromDateView2.getText());
                final TextView toDateItem=(TextView)view1.findViewById(R.id.tv_customer_filter_to_date);
                toDateItem.setText(toDateView2.getText());
                final TextView userItem=(TextView)view1.findViewById(R.id.tv_customer_filter_user);
                if(DbHelper.getSettingValue("rights","").contains("客户管理")) {
                    view1.findViewById(R.id.ll_user).setVisibility(View.VISIBLE);
                    // A blank filterUserName means no user was ever chosen here, so the filter resets
                    // to all users. Otherwise the last chosen label is shown and userFilter keeps
                    // its value.
                    if(LabelUtils.isBlank(filterUserName)){
                        userItem.setText("全部用户");
                        userFilter = -1;
                    }else{
                        userItem.setText(filterUserName);
                    }

                }

                fromDateItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Calendar calendar = Calendar.getInstance();
                        DatePickerDialog picker = new DatePickerDialog(BasePager.activity,new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                                // picking a start date also moves the end date to the end of that month
                                String dateValue1=year+"-"+(month+1)+"-"+dayOfMonth;
                                // daysInMonth gives the last day of the picked month, so picking
                                // day 10 of a 30-day month sets the end to day 30 of that month.
                                // Both the header and the dialog labels are updated, along with
                                // both second values.
                                String dateValue2=year+"-"+(month + 1)+"-"+DateUtils.daysInMonth(year,(month+1));
                                fromDateView2.setText(dateValue1);
                                fromDateItem.setText(dateValue1);
                                fromDateValue=Integer.parseInt(DateUtils.toUnixSeconds(dateValue1,"yyyy-MM-dd"));
                                toDateView2.setText(dateValue2);
                                toDateItem.setText(dateValue2);
                                toDateValue=Integer.parseInt(DateUtils.toUnixSeconds(dateValue2,"yyyy-MM-dd"));
                            }
                        },calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),calendar.get(Calendar.DAY_OF_MONTH));
                        picker.show();
                    }
                });
                toDateItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Calendar calendar = Calendar.getInstance();
                        DatePickerDialog picker = new DatePickerDialog(BasePager.activity,new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                                String dateValue=year+"-"+(month+1)+"-"+dayOfMonth;
                                toDateView2.setText(dateValue);
                                toDateItem.setText(dateValue);
                                toDateValue=Integer.parseInt(DateUtils.toUnixSeconds(dateValue,"yyyy-MM-dd"));
                            }
                        },calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),calendar.get(Calendar.DAY_OF_MONTH));
                        picker.show();
                    }
                });
                userItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new ChoiceDialog(BasePager.activity, "选择用户").showChoices(GlobalConfig.salespersonFilterIds,GlobalConfig.salespersonFilterNames, new ChoiceDialog.OnChoiceListener()
                        {
                            @Override
                            public void onCancel() {

                            }

                            @Override
                            public void onChoose(String itemId, String itemText) {
                                // The chosen label goes both to the list header and to the dialog
                                // row, so the header shows the active user filter after the dialog
                                // closes.
                                userNameView.setText(itemText);
                                userItem.setText(itemText);
                                // The "0" id is the "all users" entry. It maps back to -1, and
                                // the label is kept in filterUserName so the next filter dialog shows
                                // it.
                                if(!itemId.equals("0")){
                                    userFilter = Integer.parseInt(itemId);
                                    filterUserName=itemText;
                                }else{
                                    userFilter = -1;
                                    filterUserName="全部用户";
                                }
                            }
                        });
                    }
                });

                filterBuilder.setView(view1);
                filterBuilder.setPositiveButton("确定",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // one day added so the end date itself is included
                        onFilter(filteredCustomers, statusId,userFilter,fromDateValue,toDateValue+86400);
                        // onFilter writes its result to customerList, so a new adapter over that
                        // list replaces the one over filteredCustomers. Sorting is then bound to
                        // customerList as well.
                        listView.setAdapter(customerAdapter = new CustomerAdapter(customerList));
                        customerAdapter.notifyDataSetChanged();
                    }
                });
                filterBuilder.setNegativeButton("取消",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                filterBuilder.show();
            }
        });

        // The map always plots the full filteredCustomers, not the list narrowed by the filter
        // dialog, and passes a fixed color string to showMap.
        mapView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMap(filteredCustomers,"#00CC00");
            }
        });

        // With results, the list gets a new adapter, the loading and no-data layouts are hidden,
        // and the sort button is bound. Without results, the list and menu are hidden and the
        // no-data layout is shown, and sorting is never bound.
        if(filteredCustomers!=null&&filteredCustomers.size()>0){
            customerAdapter = new CustomerAdapter(filteredCustomers);
            listView.setAdapter(customerAdapter);
            noDataLayout.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.GONE);
            // The float totals are cut to int for display, so a sales total of 1234.9 shows as
            // 1234.
            quantityView.setText("客户 "+filteredCustomers.size()+"   销售 "+(int)salesTotal+"   欠款 "+(int)dueTotal);
            sortView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSortMenu(filteredCustomers,sortView);
                }
            });
        }else{
            noDataLayout.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            menuLayout.setVisibility(View.GONE);
            listView.setAdapter(null);
        }

        dialog.show();
    }

    /**
     * Runs in two passes over the inherited customers: a date pass into filteredCustomers, then an
     * attribute pass into a second list. It then sums due and sales over the survivors, replaces
     * filteredCustomers and opens the list dialog. Both totals are reset first, so nothing carries
     * over from an earlier search.
     */
    public void filterCustomers(int fromDate,int toDate,int userId,int status2,int type2,int size2) {
        dueTotal=0.0f;
        salesTotal=0.0f;
        filteredCustomers=new ArrayList<CustomerInfo>();
        if(customers!=null&&customers.size()>0){
            // With fromDate F and toDate T, addDate F is dropped, F+1 is kept, T+86399 is kept and
            // T+86400 is dropped.
            for (CustomerInfo customerInfo:customers) {
                // The start bound is exclusive: a customer whose addDate equals fromDate is left
                // out. Since toDate is the start of the end day in seconds, one day is added so
                // the end day itself is included, as onFilter is handed toDate+86400.
                if(fromDate<customerInfo.addDate&&customerInfo.addDate<toDate+86400){
                    filteredCustomers.add(customerInfo);
                }
            }
        }

        // -1 means "any" for user, status, type and size
        ArrayList<CustomerInfo> filteredCustomers2 = new ArrayList<>();
        // Checked branch by branch, the nested tests keep a customer only when each of the four
        // values is -1 or equals the customer's user id, status, type or size. For example, user
        // -1, status 2, type -1 and size 3 keeps every customer with status 2 and size 3, whatever
        // its user and type.
        for (CustomerInfo customerInfo2: filteredCustomers) {
            if(userId ==-1){
                if(status2==-1){
                    if(type2==-1){
                        if(size2==-1){
                            filteredCustomers2.add(customerInfo2);
                        }else if(size2==customerInfo2.size){
                            filteredCustomers2.add(customerInfo2);
                        }
                    }else{
                        if(customerInfo2.type==type2&&size2==-1){
                            filteredCustomers2.add(customerInfo2);
                        }else if(customerInfo2.type==type2&&size2==customerInfo2.size){
                            filteredCustomers2.add(customerInfo2);
                        }
                    }
                }else{
                    if(customerInfo2.status==status2&&type2==-1){
                        if(customerInfo2.status==status2&&size2==-1){
                            filteredCustomers2.add(customerInfo2);
                        }else if(customerInfo2.status==status2&&size2==customerInfo2.size){
                            filteredCustomers2.add(customerInfo2);
                        }
                    }else{
                        if(customerInfo2.status==status2&&customerInfo2.type==type2&&size2==-1){
                            filteredCustomers2.add(customerInfo2);
                        }else if(customerInfo2.status==status2&&customerInfo2.type==type2&&size2==customerInfo2.size){
                            filteredCustomers2.add(customerInfo2);
                        }
                    }
                }
            }else{
                if(userId ==customerInfo2.getUser_id()&&status2==-1){
                    if(userId ==customerInfo2.getUser_id()&&type2==-1){
                        if(userId ==customerInfo2.getUser_id()&&size2==-1){
                            filteredCustomers2.add(customerInfo2);
                        }else if(userId ==customerInfo2.getUser_id()&&size2==customerInfo2.size){
                            filteredCustomers2.add(customerInfo2);
                        }
                    }else{
                        if(userId ==customerInfo2.getUser_id()&&customerInfo2.type==type2&&size2==-1){
                            filteredCustomers2.add(customerInfo2);
                        }else if(userId ==customerInfo2.getUser_id()&&customerInfo2.type==type2&&size2==customerInfo2.size){
                            filteredCustomers2.add(customerInfo2);
                        }
                    }
                }else{
                    if(userId ==customerInfo2.getUser_id()&&customerInfo2.status==status2&&type2==-1){
                        if(userId ==customerInfo2.getUser_id()&&customerInfo2.status==status2&&size2==-1){
                            filteredCustomers2.add(customerInfo2);
                        }else if(userId ==customerInfo2.getUser_id()&&customerInfo2.status==status2&&size2==customerInfo2.size){
                            filteredCustomers2.add(customerInfo2);
                        }
                    }else{
                        if(userId ==customerInfo2.getUser_id()&&customerInfo2.status==status2&&customerInfo2.type==type2&&size2==-1){
                            filteredCustomers2.add(customerInfo2);
                        }else if(userId ==customerInfo2.getUser_id()&&customerInfo2.status==status2&&customerInfo2.type==type2&&size2==customerInfo2.size){
                            filteredCustomers2.add(customerInfo2);
                        }
                    }
                }
            }
        }

        // The totals are summed after the second pass, so the count line matches the listed
        // customers.
        for (CustomerInfo customerInfo3: filteredCustomers2) {
            dueTotal=dueTotal+customerInfo3.due;
            salesTotal=salesTotal+customerInfo3.saleAmt;
        }
        filteredCustomers = filteredCustomers2;
        // Opens the list dialog even for an empty result, so the user sees the no-data view.
        showListDialog("多条件搜索");
    }

    /**
     * Keeps each customer whose name, address, phone or contact contains the keyword, summing due
     * and sales as it goes, then opens the list dialog with the keyword quoted in the title. Only
     * the inherited customers list is searched, and no other criteria apply.
     */
    public void searchByKeyword(String keyword){
        dueTotal=0.0f;
        salesTotal=0.0f;
        filteredCustomers=new ArrayList<CustomerInfo>();
        if(customers!=null&&customers.size()>0){
            for (CustomerInfo customerInfo1:customers) {
                // Customers with a null name are skipped before the other fields are checked. The
                // match uses String.contains, so it is case-sensitive and finds the keyword
                // anywhere in the text.
                if(customerInfo1.getName()!=null&&(customerInfo1.getName().contains(keyword)
                        ||customerInfo1.getAddress().contains(keyword)
                        ||customerInfo1.getPhone().contains(keyword)
                        ||customerInfo1.getContact().contains(keyword))){
                    filteredCustomers.add(customerInfo1);
                    dueTotal=dueTotal+customerInfo1.due;
                    salesTotal=salesTotal+customerInfo1.saleAmt;
                }
            }
        }
        showListDialog("搜索\""+keyword+"\"");
    }

    /**
     * Narrows the given list into the inherited customerList by status, user and date, where -1
     * means "any" for status and user. It then recomputes both totals from the narrowed list and
     * updates the header. Unlike filterCustomers, both date bounds are inclusive. With the filter
     * dialog's call, fromDate F and toDate T+86400 keep addDate F and addDate T+86400.
     */
    @Override
    public void onFilter(final ArrayList<CustomerInfo> customerInfos,int status,int userId,int fromDate,int toDate) {
        dueTotal=0.0f;
        salesTotal=0.0f;
        customerList=new ArrayList<CustomerInfo>();
        // The four branches are the four combinations of status and user being -1 or set. Each
        // branch applies the same date test and sums due and sales only for the customers it adds.
        if(status==-1){
            if(userId ==-1){
                for (CustomerInfo customerInfo:customerInfos) {
                    if(customerInfo.addDate>=fromDate&&customerInfo.addDate<=toDate){
                        customerList.add(customerInfo);
                        dueTotal=dueTotal+customerInfo.due;
                        salesTotal=salesTotal+customerInfo.saleAmt;
                    }
                }
            }else{
                for (CustomerInfo customerInfo:customerInfos) {
                    if(customerInfo.user_id ==userId&&customerInfo.addDate>=fromDate&&customerInfo.addDate<=toDate){
                        customerList.add(customerInfo);
                        dueTotal=dueTotal+customerInfo.due;
                        salesTotal=salesTotal+customerInfo.saleAmt;
                    }
                }
            }
        }else{
            if(userId ==-1){
                for (CustomerInfo customerInfo:customerInfos) {
                    if(customerInfo.status==status&&customerInfo.addDate>=fromDate&&customerInfo.addDate<=toDate){
                        customerList.add(customerInfo);
                        dueTotal=dueTotal+customerInfo.due;
                        salesTotal=salesTotal+customerInfo.saleAmt;
                    }
                }
            }else{
                for (CustomerInfo customerInfo:customerInfos) {
                    if(customerInfo.status==status&&customerInfo.user_id ==userId&&customerInfo.addDate>=fromDate&&customerInfo.addDate<=toDate){
                        customerList.add(customerInfo);
                        dueTotal=dueTotal+customerInfo.due;
                        salesTotal=salesTotal+customerInfo.saleAmt;
                    }
                }
            }
        }

        customerAdapter.notifyDataSetChanged();
        // A non-empty result updates the count line and shows the menu. An empty one shows the
        // no-data layout and a zero count line.
        if(customerList.size()>0){
            menuLayout.setVisibility(View.VISIBLE);
            noDataLayout.setVisibility(View.GONE);
        }else{
            noDataLayout.setVisibility(View.VISIBLE);
        }
        // The count line is written even when nothing matches, so it shows zero customers and zero
        // totals next to the no-data layout.
        quantityView.setText("客户 "+customerList.size()+"   销售 "+(int)salesTotal+"   欠款 "+(int)dueTotal);
        // Sorting is rebound to customerList, so it reorders the narrowed list instead of the
        // earlier search result.
        sortView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSortMenu(customerList,sortView);
            }
        });
    }
}
