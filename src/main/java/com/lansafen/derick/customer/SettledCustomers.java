/*
 * Lists customers whose status is 2 together with their summed due, with map markers drawn in
 * #FF0000. loadData fills in the date labels, stores 2 in statusId, then calls onDataLoaded.
 * onDataLoaded gathers the matching customers into filteredCustomers and hands off to
 * onSortChanged for binding. onFilter narrows a given list by user and date into the inherited
 * customerList and rebinds the sort and map buttons to that result.
 */
package com.lansafen.derick.customer;

import android.app.Activity;
import android.view.View;

import com.lansafen.derick.domain.CustomerInfo;

import java.util.ArrayList;

public class SettledCustomers extends CustomerBase {

	/**
	 * Holds the status-2 customers without any user or date limit; only onDataLoaded rebuilds it.
	 */
	private ArrayList<CustomerInfo> filteredCustomers;

	public SettledCustomers(Activity activity) {
		super(activity);
	}

	@Override
	public View createView() {
		return super.createView();
	}
	
	/**
	 * A userId of 0 matches every user. The addDate range is inclusive at both ends. dueTotal
	 * sums due and is shown cut to int, so 3.9 + 4.9 = 8.8 shows as 8.
	 */
	@Override
	public void onFilter(ArrayList<CustomerInfo> customers, int status, int userId, int fromDate, int toDate ){
		dueTotal = 0;
		customerList = new ArrayList<CustomerInfo>();
		
		if (userId == 0){
			for (CustomerInfo customer : customers){
				if ((customer.status == 2) && (customer.addDate >= fromDate) && (customer.addDate <= toDate)){
					customerList.add(customer);
					dueTotal += customer.due;
				}
			}
		}else{
			for (CustomerInfo customer : customers){
				if ((customer.user_id == userId) && (customer.status == 2) && (customer.addDate >= fromDate) && (customer.addDate <= toDate)){
					customerList.add(customer);
					dueTotal += customer.due;
				}
			}
		}
		// A fresh adapter is bound on each filter call, so a filter that matches nothing also
		// empties the list.
		customerAdapter = new CustomerAdapter(customerList);
		listView.setAdapter(customerAdapter);
		customerAdapter.notifyDataSetChanged();
		if (customerList.size() > 0){
			menuLayout.setVisibility(View.VISIBLE);
			noDataLayout.setVisibility(View.GONE);
	    	quantityView.setVisibility(View.VISIBLE);
	    	quantityView.setText("客户 " + customerList.size() + "   欠款总额 " + (int)dueTotal);
		}else{
			menuLayout.setVisibility(View.GONE);
			noDataLayout.setVisibility(View.VISIBLE);
	    	quantityView.setVisibility(View.GONE);
		}
		
		// The customerList field is read at click time, so sorting and the map follow the most
		// recent filter result.
		sortView.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	showSortMenu(customerList, sortView);
		    }
		});
		
		mapView.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	showMap(customerList, "#FF0000");
		    }
		});
	}

	
	
	@Override
	public void loadData() {
		fromDateView.setText("最开始");
		toDateView.setText("现在");
		// Stores 2, the status this view keeps, in the inherited statusId for the base class.
		statusId = 2;
		onDataLoaded();
	}

	/**
	 * Keeps status 2 with no user or date limit. dueTotal is reset first so repeated loads do
	 * not add up.
	 */
	@Override
	public void onDataLoaded() {
		dueTotal = 0;
		filteredCustomers = new ArrayList<CustomerInfo>();
		if ((customers != null) && (customers.size() > 0)){
			for (CustomerInfo customer : customers){
				if (customer.status == 2) {
					filteredCustomers.add(customer);
					dueTotal += customer.due;
				}
			}
		}
		onSortChanged();
	}
	
	@Override
	public void onSortChanged() {
		// Binds filteredCustomers rather than customerList, so it always shows the full status-2
		// set, whatever filter ran before.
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
			    	showMap(filteredCustomers, "#FF0000");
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
			// Removing the adapter when nothing matches keeps earlier rows from showing.
			listView.setAdapter(null);
		}
	}

}
