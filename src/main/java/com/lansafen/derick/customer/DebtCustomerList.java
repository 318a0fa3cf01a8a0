/*
 * Shows customers who owe money. onDataLoaded keeps customers from the inherited customers list
 * whose due exceeds 1, sums their dues, and onSortChanged binds that list and the summary line.
 * onFilter instead re-filters a given list by status, salesperson, add date and due, writes the
 * result into the inherited customerList and rebinds the sort and map buttons to it. loadData
 * resets the range labels and status filter before the first build.
 */
package com.lansafen.derick.customer;

import android.app.Activity;
import android.view.View;

import com.lansafen.derick.domain.CustomerInfo;

import java.util.ArrayList;

public class DebtCustomerList extends CustomerBase{
	/**
	 * Customers owing more than 1, rebuilt by onDataLoaded and shown by onSortChanged.
	 */
	private ArrayList<CustomerInfo> filteredCustomers;

	public DebtCustomerList(Activity activity) {
		super(activity);
	}

	@Override
	public View createView() {
		return super.createView();
	}

	/**
	 * 本地过滤
	 */
	@Override
	public void onFilter(ArrayList<CustomerInfo> beforeList, int statusIndex, int userIndex, int from, int to) {
		// dueTotal is reset, then gets the due of every kept customer added to it; the total
		// line shows it cast to int.
		dueTotal = 0;
		customerList = new ArrayList<CustomerInfo>();
		// statusIndex -1 means no status filter and userIndex 0 means any salesperson; the four
		// branches cover those combinations, each also requiring due > 0 and addDate between from
		// and to inclusive.
		if(statusIndex == -1) {
			if (userIndex == 0) {
				for (CustomerInfo customerInfo : beforeList) {
					// The threshold here is due > 0 while onDataLoaded keeps only due > 1, so a
					// customer owing exactly 1 appears after filtering but not in the first list.
					if(customerInfo.due > 0 && customerInfo.addDate >= from && customerInfo.addDate <= to){
						customerList.add(customerInfo);
						dueTotal += customerInfo.due;
					}
				}
			} else {
				for (CustomerInfo customerInfo : beforeList) {
					if(customerInfo.user_id == userIndex  && customerInfo.due > 0
							&& customerInfo.addDate >= from && customerInfo.addDate <= to){
						customerList.add(customerInfo);
						dueTotal += customerInfo.due;
					}
				}
			}
		} else { // 有状态筛选
			if (userIndex == 0) {
				for (CustomerInfo customerInfo : beforeList) {
					if (customerInfo.status == statusIndex && customerInfo.due > 0
							&& customerInfo.addDate >= from && customerInfo.addDate <= to) {
						customerList.add(customerInfo);
						dueTotal += customerInfo.due;
					}
				}
			} else {
				for (CustomerInfo customerInfo : beforeList) {
					if (customerInfo.status == statusIndex && customerInfo.user_id == userIndex
							&& customerInfo.due > 0 && customerInfo.addDate >= from && customerInfo.addDate <= to) {
						customerList.add(customerInfo);
						dueTotal += customerInfo.due;
					}
				}
			}
		}
		customerAdapter = new CustomerAdapter(customerList);
		listView.setAdapter(customerAdapter);
		customerAdapter.notifyDataSetChanged();
		// 统计
		if (customerList.size() > 0) {
			menuLayout.setVisibility(View.VISIBLE);
			noDataLayout.setVisibility(View.GONE);
			quantityView.setVisibility(View.VISIBLE);
			quantityView.setText("客户 " + customerList.size() + "   欠款总额 " + (int)dueTotal);
		}else{
			menuLayout.setVisibility(View.GONE);
			noDataLayout.setVisibility(View.VISIBLE);
			quantityView.setVisibility(View.GONE);
		}
		//排序
		sortView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showSortMenu(customerList, sortView);
			}
		});
		mapView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				showMap(customerList, "#0066ff"); // 蓝色
			}
		});
	}

	@Override
	public void loadData() {
		fromDateView.setText("最开始"); // 初始默认起始日期
		toDateView.setText("现在");
		// -1 is the no-status value onFilter checks for; the list is rebuilt locally with no
		// request.
		statusId = -1;
		onDataLoaded();
	}

	/**
	 * 过滤取得欠款客户
	 */
	@Override
	public void onDataLoaded() {
		dueTotal = 0; // 欠款总额
		filteredCustomers = new ArrayList<CustomerInfo>();
		if (customers != null && customers.size() > 0) {
			for (CustomerInfo customerInfo : customers) {
				if(customerInfo.due > 1) { // 大于1的欠款
					filteredCustomers.add(customerInfo);
					dueTotal += customerInfo.due;
				}
			}
		}
		// onSortChanged reads filteredCustomers and dueTotal, so both must be set before this
		// call.
		onSortChanged();
	}

	@Override
	public void onSortChanged() {
		// Null or empty shows the no-data layout and clears the adapter.
		if (filteredCustomers != null && filteredCustomers.size() > 0) {
			customerAdapter = new CustomerAdapter(filteredCustomers); //传入需要显示的列表
			listView.setAdapter(customerAdapter);
			titleLayout.setVisibility(View.VISIBLE);
			menuLayout.setVisibility(View.VISIBLE);
			noDataLayout.setVisibility(View.GONE);
			loadingLayout.setVisibility(View.GONE);
			quantityView.setVisibility(View.VISIBLE);
			quantityView.setText("客户数 " + filteredCustomers.size() + "   欠款额 " + (int)dueTotal);
			// Both buttons are bound to filteredCustomers here, replacing any listeners onFilter
			// set on customerList.
			mapView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					showMap(filteredCustomers, "#0066ff"); // 蓝色
				}
			});
			sortView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showSortMenu(filteredCustomers, sortView);
				}
			});
		} else {
			noDataLayout.setVisibility(View.VISIBLE);
			menuLayout.setVisibility(View.GONE);
			listView.setAdapter(null);
		}
	}


}
