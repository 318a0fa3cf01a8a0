/*
 * Lists customers whose status is 0 together with their summed due, and lets the inherited sort
 * and map controls act on the list shown. loadData sets the date labels and statusId. It then runs
 * onDataLoaded, which copies the status-0 customers from the inherited customers list into
 * filteredCustomers, and onSortChanged, which binds them. onFilter instead narrows a given list by
 * user and date into the inherited customerList and points the sort and map buttons at that list.
 */
package com.lansafen.derick.customer;

import android.app.Activity;
import android.view.View;

import com.lansafen.derick.domain.CustomerInfo;

import java.util.ArrayList;

public class DebtCustomers extends CustomerBase {

	/**
	 * Holds the unfiltered status-0 list that onSortChanged redisplays; onFilter never changes it.
	 */
	private ArrayList<CustomerInfo> filteredCustomers;

	public DebtCustomers(Activity activity) {
		super(activity);
	}

	@Override
	public View createView() {
		return super.createView();
	}
	
	/**
	 * A userId of 0 matches every user. The addDate range is inclusive at both ends, so fromDate
	 * == toDate keeps that one day. dueTotal holds the summed due, shown cut to int (e.g. 10.5 +
	 * 20.7 = 31.2 shows as 31).
	 */
	@Override
	public void onFilter(ArrayList<CustomerInfo> customers, int status, int userId, int fromDate, int toDate ){
		dueTotal = 0;
		customerList = new ArrayList<CustomerInfo>();
		
		if (userId == 0){
			for (CustomerInfo customer : customers){
				if ((customer.status == 0) && (customer.addDate >= fromDate) && (customer.addDate <= toDate)){
					customerList.add(customer);
					dueTotal += customer.due;
				}
			}
		}else{
			for (CustomerInfo customer : customers){
				if ((customer.user_id == userId) && (customer.status == 0) && (customer.addDate >= fromDate) && (customer.addDate <= toDate)){
					customerList.add(customer);
					dueTotal += customer.due;
				}
			}
		}
		// A new adapter is bound on every filter call, so an empty result clears the rows as well.
		customerAdapter = new CustomerAdapter(customerList);
		listView.setAdapter(customerAdapter);
		customerAdapter.notifyDataSetChanged();
		if (customerList.size() > 0){
			menuLayout.setVisibility(View.VISIBLE);
			noDataLayout.setVisibility(View.GONE);
	    	quantityView.setText("客户 " + customerList.size() + "   欠款总额 " + (int)dueTotal);
	    	quantityView.setVisibility(View.VISIBLE);
		}else{
			menuLayout.setVisibility(View.GONE);
			noDataLayout.setVisibility(View.VISIBLE);
	    	quantityView.setVisibility(View.GONE);
		}
		
		// The listener reads the customerList field when clicked, so it acts on whatever the
		// latest filter left there.
		sortView.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	showSortMenu(customerList, sortView);
		    }
		});
		
		mapView.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	showMap(customerList, "#0066ff");
		    }
		});
	}

	
	
	@Override
	public void loadData() {
		fromDateView.setText("最开始");
		toDateView.setText("现在");
		// Records 0, the status this view keeps, in the inherited statusId.
		statusId = 0;
		onDataLoaded();
	}

	/**
	 * Keeps status 0 with no user or date limit. dueTotal is reset first so repeated loads do
	 * not add up.
	 */
	@Override
	public void onDataLoaded() {
		dueTotal = 0;
		filteredCustomers = new ArrayList<CustomerInfo>();
		if ((customers != null) && (customers.size() > 0)){
			for (CustomerInfo customer : customers){
				if (customer.status == 0) {
					filteredCustomers.add(customer);
					dueTotal += customer.due;
				}
			}
		}
		onSortChanged();
	}

	@Override
	public void onSortChanged() {
		// Rebuilds from filteredCustomers each time, not from the customerList that onFilter
		// writes, so calling it after a filter shows the full status-0 list again.
		if ((filteredCustomers != null) && (filteredCustomers.size() > 0)){
			customerAdapter = new CustomerAdapter(filteredCustomers);
			listView.setAdapter(customerAdapter);
			titleLayout.setVisibility(View.VISIBLE);
			menuLayout.setVisibility(View.VISIBLE);
			noDataLayout.setVisibility(View.GONE);
			loadingLayout.setVisibility(View.GONE);
	    	quantityView.setVisibility(View.VISIBLE);
	    	quantityView.setText("客户数 " + filteredCustomers.size() + "   欠款额 " + (int)dueTotal);
			
			mapView.setOnClickListener(new View.OnClickListener() {
			    @Override
			    public void onClick(View v) {
			    	showMap(filteredCustomers, "#0066ff");
			    }
			});
			
			sortView.setOnClickListener(new View.OnClickListener() {
			    @Override
			    public void onClick(View v) {
			    	showSortMenu(filteredCustomers, sortView);
			    }
			});
		}else{
			noDataLayout.setVisibility(View.VISIBLE);
			menuLayout.setVisibility(View.GONE);
			// With no rows, the adapter is removed so that earlier rows do not stay on screen.
			listView.setAdapter(null);
		}
	}

	

}
