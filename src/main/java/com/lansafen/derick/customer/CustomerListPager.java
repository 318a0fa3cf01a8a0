/*
 * Lists only customers with status 1, with their count and total due shown in quantityView, using
 * the views and helpers of CustomerBase. loadData resets the range labels and statusId.
 * onDataLoaded then copies the status-1 customers into the static filteredCustomers and sums their
 * due, and onSortChanged binds that list to listView. onFilter instead rebuilds customerList from
 * a given list and binds that. Both paths re-register the sort and map buttons on the list they
 * just bound.
 */
package com.lansafen.derick.customer;

import android.app.Activity;
import android.view.View;

import com.lansafen.derick.domain.CustomerInfo;

import java.util.ArrayList;

/**
 * 功能：显示有效客户列表
 *
 */

public class CustomerListPager extends CustomerBase {

    /**
     * Static, so every instance shares one list; each onDataLoaded call replaces it.
     */
    public static ArrayList<CustomerInfo> filteredCustomers;

    public CustomerListPager(Activity activity) {
        super(activity);
    }

    @Override
    public View createView() {

        return super.createView();
    }

    /**
     * Rebuilds customerList from customers, keeping only status 1 with addDate inside
     * fromDate..toDate, both ends inclusive. userId 0 means every user; otherwise only that user's
     * customers are kept. dueTotal is reset and then summed from the due of each kept customer.
     */
    @Override
    public void onFilter(ArrayList<CustomerInfo> customers, final int statusId, int userId, int fromDate, int toDate) {
        dueTotal = 0;
        customerList = new ArrayList<CustomerInfo>();

        // The statusId argument is not read: status 1 is fixed here, as it is in onDataLoaded.
        if (userId == 0) {
            for (CustomerInfo customer : customers) {
                if (customer.status == 1 && customer.addDate >= fromDate && customer.addDate <= toDate) {
                    customerList.add(customer);
                    dueTotal += customer.due;
                }
            }
        } else {
            for (CustomerInfo customer : customers) {
                if (customer.user_id == userId) {
                    if (customer.status == 1 && customer.addDate >= fromDate && customer.addDate <= toDate) {
                        customerList.add(customer);
                        dueTotal += customer.due;
                    }
                }
            }
        }

        // A new adapter is made on each filter, so the list shows exactly the rebuilt
        // customerList.
        customerAdapter = new CustomerAdapter(customerList);
        listView.setAdapter(customerAdapter);
        customerAdapter.notifyDataSetChanged();

        if (customerList.size() > 0) {
            menuLayout.setVisibility(View.VISIBLE);
            noDataLayout.setVisibility(View.GONE);
            quantityView.setVisibility(View.VISIBLE);
            // The cast drops any fractional part of dueTotal before it is shown.
            quantityView.setText("客户 " + customerList.size() + "   欠款总额 " + (int) dueTotal);
        } else {
            menuLayout.setVisibility(View.GONE);
            noDataLayout.setVisibility(View.VISIBLE);
            quantityView.setVisibility(View.GONE);
        }

        // Listeners are replaced on each filter, so sort and map act on the newest customerList.
        sortView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showSortMenu(customerList, sortView);
            }
        });

        mapView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showMap(customerList, "#00CC00");
            }
        });
    }

    @Override
    public void loadData() {

        // The range labels are reset to their open-ended texts and statusId to 1 before the
        // status-1 list is rebuilt.
        fromDateView.setText("最开始");
        toDateView.setText("现在");
        statusId = 1;

        onDataLoaded();
    }

    @Override
    public void onDataLoaded() {
        dueTotal = 0;
        filteredCustomers = new ArrayList<CustomerInfo>();

        // A null or empty customers leaves filteredCustomers empty, and onSortChanged then shows
        // the no-data view.
        if (customers != null && customers.size() > 0) {
            for (CustomerInfo customer : customers) {
                if (customer.status == 1) {
                    filteredCustomers.add(customer);
                    dueTotal += customer.due;
                }
            }
        }

        onSortChanged();
    }

    @Override
    public void onSortChanged() {
        if (null != filteredCustomers && filteredCustomers.size() > 0) {

            // Rebinds filteredCustomers with a fresh adapter, so the list reflects its current
            // order and contents.
            customerAdapter = new CustomerAdapter(filteredCustomers);
            listView.setAdapter(customerAdapter);

            titleLayout.setVisibility(View.VISIBLE);
            menuLayout.setVisibility(View.VISIBLE);
            noDataLayout.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.GONE);
            quantityView.setVisibility(View.VISIBLE);

            quantityView.setText("客户数 " + filteredCustomers.size() + "   欠款额 " + (int) dueTotal);

            mapView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showMap(filteredCustomers, "#00CC00");
                }
            });

            sortView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSortMenu(filteredCustomers, CustomerListPager.this.sortView);
                }
            });
        } else {
            noDataLayout.setVisibility(View.VISIBLE);
            menuLayout.setVisibility(View.GONE);
            // setAdapter(null) clears any rows left from an earlier result.
            listView.setAdapter(null);
        }
    }
}
