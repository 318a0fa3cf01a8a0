/*
 * Lists status 1 customers whose last visit is earlier than the start of the current visit period,
 * with their total due. loadData shows the shared VisitBase dates and then calls onDataLoaded.
 * onDataLoaded reads the period length from the preference visitPeroid, computes the period's from
 * and to dates, and fills unvisitedCustomers. It then calls onSortChanged, which binds that list
 * to the adapter, the summary text and the map and sort buttons. onFilter instead builds
 * customerList from the list passed in and points the sort and map buttons at that list.
 */
package com.lansafen.derick.visit;

import android.app.Activity;
import android.view.View;

import com.lansafen.derick.domain.CustomerInfo;
import com.lansafen.derick.customer.CustomerBase;
import com.lansafen.derick.util.DateUtils;
import com.lansafen.derick.util.PreferenceUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * 周期客户
 */
public class PeriodCustomerPager extends CustomerBase {
    /**
     * Built anew by each onDataLoaded call and shown by onSortChanged.
     */
    private ArrayList<CustomerInfo> unvisitedCustomers;

    public PeriodCustomerPager(Activity activity) {
        super(activity);
    }

    @Override
    public View createView() {
        return super.createView();
    }



    /**
     * Keeps only status 1 customers whose addDate lies in addDateStart..addDateEnd, both ends
     * inclusive. A userId of 0 matches every salesperson. dueTotal sums the due of each kept
     * customer.
     */
    @Override
    public void onFilter(ArrayList<CustomerInfo> customersList, int customerStatus, int userId, int addDateStart, int addDateEnd) {
        // The result goes to customerList and to the buttons wired below; unvisitedCustomers,
        // which onSortChanged shows, is not touched.
        dueTotal = 0;

        customerList = new ArrayList<CustomerInfo>();

        if(userId == 0) {
            // 全部客户
            for(CustomerInfo customerInfo : customersList) {
                if(customerInfo.status == 1 && customerInfo.addDate >= addDateStart && customerInfo.addDate <= addDateEnd) {
                    customerList.add(customerInfo);
                    dueTotal += customerInfo.due;
                }
            }
        } else {
            // 指定业务员的客户
            for(CustomerInfo customerInfo : customersList) {
                if(customerInfo.status == 1 && customerInfo.user_id == userId && customerInfo.addDate >= addDateStart && customerInfo.addDate <= addDateEnd) {
                    customerList.add(customerInfo);
                    dueTotal += customerInfo.due;
                }
            }
        }

        customerAdapter = new CustomerAdapter(customerList);
        listView.setAdapter(customerAdapter);
        customerAdapter.notifyDataSetChanged();

        if(customerList.size() > 0) {
            menuLayout.setVisibility(View.VISIBLE);
            noDataLayout.setVisibility(View.GONE);
            quantityView.setVisibility(View.VISIBLE);

            // The (int) cast drops any fractional part of dueTotal.
            quantityView.setText("客户 " + customerList.size() + "   欠款总额 " + (int) dueTotal);
        } else {
            menuLayout.setVisibility(View.GONE);
            noDataLayout.setVisibility(View.VISIBLE);
            quantityView.setVisibility(View.GONE);
        }

        // 设置客户排序点击事件
        sortView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSortMenu(customerList, sortView);
            }
        });

        // 设置地图查看客户点击事件
        mapView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMap(customerList, "#0000FF");
            }
        });
    }

    @Override
    public void loadData() {
        super.loadData();

        statusId = -1;

        // 设置起始时间和结束时间
        fromDateView.setText(VisitBase.fromDate);
        toDateView.setText(VisitBase.toDate);

        onDataLoaded();
    }

    @Override
    public void onDataLoaded() {
        dueTotal = 0;
        unvisitedCustomers = new ArrayList<CustomerInfo>();
        String from = "";
        String to = "";

        // Unlike the overdue pager, this reads the period from preferences (default "7"); the
        // value must parse as an int.
        int visitPeroid = Integer.parseInt(PreferenceUtils.getString2(activity, "visitPeroid", "7"));
        String[] datas = DateUtils.today().split("-");
        int day = Integer.parseInt(datas[2]);
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        switch(visitPeroid) {
            // Java checks default only after no case matches, so 7 and every value other than 10,
            // 15 and 30 use the Monday–Sunday week.
            default:
                // 计算周一至周日时间
                Calendar monday = Calendar.getInstance();
                Calendar sunday = Calendar.getInstance();

                // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7.
                int currentDay = monday.get(Calendar.DAY_OF_WEEK);

                // On a Friday (6) the offsets are -11 and -5, which give the Monday and Sunday of
                // last week. On a Sunday (1) they are -6 and 0, which give this week's Monday
                // through today.
                monday.add(Calendar.DATE, 1 - currentDay - 6);
                sunday.add(Calendar.DATE, 7 - currentDay - 6);

                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");

                from = format.format(monday.getTime());
                to = format.format(sunday.getTime());
                break;
            case 10:
                // Day 1–10, day 11–20, then day 21 to the month's last day.
                if(day > 0 && day < 11) {
                    from = datas[0] + "-" + datas[1] + "-01";
                    to = datas[0] + "-" + datas[1] + "-10";
                }

                if(day > 10 && day < 21) {
                    from = datas[0] + "-" + datas[1] + "-11";
                    to = datas[0] + "-" + datas[1] + "-20";
                }

                if(day > 20) {
                    from = datas[0] + "-" + datas[1] + "-21";
                    // Moves to the last day of the current month, for example 30 in April.
                    calendar.set(Calendar.DATE, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
                    to = sdf.format(calendar.getTime());
                }
                break;
            case 15:
                // Halves: 1–15, then 16 to the month's end.
                if(day > 0 && day <= 15) {
                    from = datas[0] + "-" + datas[1] + "-01";
                    to = datas[0] + "-" + datas[1] + "-15";
                }

                if(day > 15) {
                    from = datas[0] + "-" + datas[1] + "-16";
                    calendar.set(Calendar.DATE, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
                    to = sdf.format(calendar.getTime());
                }
                break;
            case 30:
                // The whole current month.
                from = datas[0] + "-" + datas[1] + "-01";
                calendar.set(Calendar.DATE, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
                to = sdf.format(calendar.getTime());
                break;
        }

        // 设置起始时间和结束时间
        fromDateView.setText(from);
        toDateView.setText(to);

        // 遍历客户数据，如果最后一次拜访时间小于起始时间则添加到未拜访客户列表中
        if(customers != null && customers.size() > 0) {
            for(CustomerInfo customerInfo : customers) {
                // A customer counts as unvisited when status is 1 and last_visit is strictly below
                // the seconds value of from; unlike the overdue rule, no extra period is
                // subtracted.
                if(customerInfo.status == 1 && customerInfo.last_visit < Integer.parseInt(DateUtils.toUnixSeconds(from, "yyyy-MM-dd"))) {
                    unvisitedCustomers.add(customerInfo);
                    dueTotal += customerInfo.due;
                }
            }
        }

        onSortChanged();
    }

    @Override
    public void onSortChanged() {
        // Null until the first onDataLoaded call.
        if(unvisitedCustomers != null && unvisitedCustomers.size() > 0) {
            customerAdapter = new CustomerAdapter(unvisitedCustomers);
            listView.setAdapter(customerAdapter);
            customerAdapter.notifyDataSetChanged();
            titleLayout.setVisibility(View.VISIBLE);
            menuLayout.setVisibility(View.VISIBLE);
            noDataLayout.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.GONE);
            quantityView.setVisibility(View.VISIBLE);
            // The (int) cast drops any fractional part of dueTotal.
            quantityView.setText("客户数 " + unvisitedCustomers.size() + "   欠款额 " + (int) dueTotal);

            // 设置地图查看客户点击事件
            mapView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showMap(unvisitedCustomers, "#0000FF");
                }
            });

            // 设置客户排序点击事件
            sortView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSortMenu(unvisitedCustomers, sortView);
                }
            });
        } else {
            // The title and loading panels keep their current visibility here.
            noDataLayout.setVisibility(View.VISIBLE);
            menuLayout.setVisibility(View.GONE);
            listView.setAdapter(null);
        }
    }
}
