/*
 * Shows customers added in the current calendar month. onDataLoaded turns the month's first and
 * last dates into Unix seconds, keeps customers from the inherited customers list whose addDate
 * falls in that span, stores them in the static monthCustomers and sums dues above 1.
 * onSortChanged binds that list, the summary line and the sort and map buttons. onFilter
 * re-filters a given list by add date and salesperson into the inherited customerList.
 */
package com.lansafen.derick.customer;

import android.app.Activity;
import android.view.View;

import com.lansafen.derick.domain.CustomerInfo;
import com.lansafen.derick.util.DateUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class MonthCustomerList extends CustomerBase{
	/**
	 * Public and static, so it is shared by every instance; each onDataLoaded call replaces it.
	 */
	public static ArrayList<CustomerInfo> monthCustomers;

	public MonthCustomerList(Activity activity) {
		super(activity);
	}

	@Override
	public View createView() {
		return super.createView();
	}

	@Override
	public void onFilter(ArrayList<CustomerInfo> customerList, int statusIndex, int userIndex, int from, int to) {
		dueTotal = 0;
		this.customerList = new ArrayList<CustomerInfo>();
		if (userIndex == 0) {
			for (CustomerInfo customerInfo : customerList) {
				if (customerInfo.addDate >= from && customerInfo.addDate <= to) {
					this.customerList.add(customerInfo);
					// Here every kept customer's due is summed, with no due > 1 test as in
					// onDataLoaded.
					dueTotal += customerInfo.due;
				}
			}
		} else {
			for (CustomerInfo customerInfo : customerList) {
				if (customerInfo.addDate >= from && customerInfo.addDate <= to
						&& customerInfo.user_id == userIndex) {
					this.customerList.add(customerInfo);
					dueTotal += customerInfo.due;
				}
			}
		}
		customerAdapter = new CustomerAdapter(this.customerList);
		listView.setAdapter(customerAdapter);
		customerAdapter.notifyDataSetChanged();
		// 统计
		if (this.customerList.size() > 0) {
			menuLayout.setVisibility(View.VISIBLE);
			noDataLayout.setVisibility(View.GONE);
			quantityView.setVisibility(View.VISIBLE);
			quantityView.setText("客户 " + this.customerList.size() + "   欠款总额 " + (int)dueTotal);
		}else{
			menuLayout.setVisibility(View.GONE);
			noDataLayout.setVisibility(View.VISIBLE);
			quantityView.setVisibility(View.GONE);
		}
		// 排序
		sortView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Qualified with MonthCustomerList.this so the listener reads the field at click
				// time, not the method parameter.
				showSortMenu(MonthCustomerList.this.customerList, sortView);
				
			}
		});
		mapView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				showMap(MonthCustomerList.this.customerList, "#00CC00"); // 绿色
			}
		});
	}

	@Override
	public void loadData() {
		// -1 marks no status filter; the month list is rebuilt from data already held, with no
		// request.
		statusId = -1;
		onDataLoaded();
	}

	/**
	 * 过滤取得本月新增客户
	 */
	@Override
	public void onDataLoaded() {
		dueTotal = 0; // 欠款总额
		monthCustomers = new ArrayList<CustomerInfo>();
		//取得本月的第一天和最后一天（数值）
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.MONTH, 0);//取当前日期。
		calendar.set(Calendar.DAY_OF_MONTH, 1);//设置为1号,当前日期既为本月第一天
		String first = sdf.format(calendar.getTime());
		// DateUtils returns the seconds as a string, hence the parseInt.
		int from = Integer.parseInt(DateUtils.toUnixSeconds(first, "yyyy-MM-dd"));
		//获取最后一天（数值）
		calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));//获取本月最后一天
		// getActualMaximum follows the month's real length, e.g. 29 for February in a leap year
		// and 30 for April.
		String last = sdf.format(calendar.getTime());
		int to = Integer.parseInt(DateUtils.toUnixSeconds(last, "yyyy-MM-dd"));		
				
		if (customers != null && customers.size() > 0) {
			for (CustomerInfo customerInfo : customers) {
				// to comes from a date with no time part, so adding 86400 seconds (24*60*60) takes
				// in customers added at any time on the last day.
				if(customerInfo.addDate >= from && customerInfo.addDate <= (to + 24*60*60)) {
					monthCustomers.add(customerInfo);
					// Every customer added this month is listed, but only dues above 1 count
					// toward the total.
					if(customerInfo.due > 1)
					dueTotal += customerInfo.due;
				}
			}	
		}
		onSortChanged();
	}

	@Override
	public void onSortChanged() {
		if (monthCustomers != null && monthCustomers.size() > 0) {
			customerAdapter = new CustomerAdapter(monthCustomers); //传入需要显示的列表
			listView.setAdapter(customerAdapter);
			titleLayout.setVisibility(View.VISIBLE);
			menuLayout.setVisibility(View.VISIBLE);
			noDataLayout.setVisibility(View.GONE);
			loadingLayout.setVisibility(View.GONE);
			quantityView.setVisibility(View.VISIBLE);
			quantityView.setText("客户数 " + monthCustomers.size() + "   欠款额 " + (int)dueTotal);
			mapView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					showMap(monthCustomers, "#00CC00"); // 绿色
				}
			});
			sortView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showSortMenu(monthCustomers, sortView);
				}
			});
		} else {
			noDataLayout.setVisibility(View.VISIBLE);
			menuLayout.setVisibility(View.GONE);
			listView.setAdapter(null);
		}
		
	}

}
