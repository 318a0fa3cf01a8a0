/*
 * Shows the customers within a set radius of the device position, nearest first, and polls until a
 * position is known. loadData queues locationPoll, which queues itself again every 3000 ms and
 * calls onDataLoaded. onDataLoaded treats a zero MainActivity latitude or longitude as no
 * position. When a new position appears, it filters and sorts the customers, then posts
 * stopLocationPoll to end polling. Attaching the view restarts polling only while no position has
 * been recorded, and detaching removes queued polls; onSortChanged binds nearbyCustomers to the
 * list, the summary text and the map and sort buttons.
 */
package com.lansafen.derick.visit;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.lansafen.derick.R;
import com.lansafen.derick.domain.CustomerInfo;
import com.lansafen.derick.customer.CustomerBase;
import com.lansafen.derick.ui.activity.MainActivity;
import com.lansafen.derick.util.MapUtils;
import com.lansafen.derick.util.PreferenceUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * 附近客户
 */
public class NearbyCustomerPager extends CustomerBase {
    /**
     * Customers kept by the last rebuild in onDataLoaded; null until a position arrives, and the
     * list that onSortChanged and both buttons use.
     */
    private ArrayList<CustomerInfo> nearbyCustomers;
    /**
     * Both runnables are created in loadData; locationPoll stays null before that, which the
     * attach listener checks.
     */
    private Runnable locationPoll;
    private Runnable stopLocationPoll;
    private Handler pollHandler = new Handler();
    /**
     * Position used for the last rebuild. Both start at 0, which the attach listener reads as no
     * position recorded yet; a rebuild happens only when MainActivity's coordinates differ from
     * these.
     */
    private double lastLatitude;
    private double lastLongitude;

    public NearbyCustomerPager(Activity activity) {
        super(activity);

        // The loading panel starts visible with a waiting-for-position message; onDataLoaded or
        // onSortChanged hides it once there is a result.
        loadingLayout.setVisibility(View.VISIBLE);

        TextView progressbarText = (TextView) loadingLayout.findViewById(R.id.progressbar_text);
        progressbarText.setText("正在获取位置信息...");
    }

    @Override
    public View createView() {
        View view = super.createView();
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                // Restarts polling only while no position has been recorded; removing first keeps
                // a single locationPoll queued instead of two chains.
                if(locationPoll != null && lastLatitude == 0 && lastLongitude == 0) {
                    pollHandler.removeCallbacks(locationPoll);
                    pollHandler.post(locationPoll);
                }
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                if(locationPoll != null) {
                    // Stops polling while the view is off screen; a later attach resumes it under
                    // the rule above.
                    pollHandler.removeCallbacks(locationPoll);
                }
            }
        });
        return view;
    }

    @Override
    public void loadData() {
        super.loadData();

        statusId = -1;

        // Polls every 3000 ms. The next run is queued before onDataLoaded, so polling continues
        // until stopLocationPoll removes it.
        locationPoll = new Runnable() {
            @Override
            public void run() {
                pollHandler.postDelayed(locationPoll, 3000);
                onDataLoaded();
            }
        };
        stopLocationPoll = new Runnable() {
            @Override
            public void run() {
                // Removes the poll that the current run already queued 3000 ms ahead, so polling
                // ends once a result has been built.
                pollHandler.removeCallbacks(locationPoll);
            }
        };

        // The first poll runs as soon as the main thread reaches it, not after 3000 ms.
        pollHandler.post(locationPoll);
    }

    @Override
    public void onDataLoaded() {
        // Reset on every poll, while the sum below runs only when the position has changed.
        dueTotal = 0;

        // A latitude or longitude of exactly 0 counts as no position; the loading panel stays and
        // polling goes on.
        if(MainActivity.latitude == 0 || MainActivity.longitude == 0) {
            loadingLayout.setVisibility(View.VISIBLE);
            menuLayout.setVisibility(View.GONE);
            titleLayout.setVisibility(View.GONE);
        } else {
            // Same position as the last rebuild: nothing is recomputed and no stop is posted from
            // here.
            if(MainActivity.latitude != lastLatitude || MainActivity.longitude != lastLongitude) {
                lastLatitude = MainActivity.latitude;
                lastLongitude = MainActivity.longitude;

                loadingLayout.setVisibility(View.GONE);
                menuLayout.setVisibility(View.VISIBLE);
                titleLayout.setVisibility(View.VISIBLE);

                nearbyCustomers = new ArrayList<CustomerInfo>();

                if(customers != null && customers.size() > 0) {
                    for(CustomerInfo customerInfo : customers) {
                        // 计算客户距离
                        int distance = MapUtils.distanceMeters(MainActivity.latitude, MainActivity.longitude, customerInfo.gps_latitude, customerInfo.gps_longitude);
                        // Stored on the customer so the comparator below can read it.
                        customerInfo.setDistance(distance);

                        // 是否显示全部状态的客户
                        if(PreferenceUtils.getInt2(activity, "nearByShowAllCustomers", 1) == 1) {
                            // With nearByShowAllCustomers at its default 1, status is ignored; any
                            // other value also requires status 1. A null name skips the customer
                            // either way. The distance must be strictly under nearBySearchDistance
                            // (default 500), so a customer at exactly 500 m is left out.
                            if(customerInfo.getName() != null && distance < PreferenceUtils.getInt2(activity, "nearBySearchDistance", 500)) {
                                nearbyCustomers.add(customerInfo);
                                dueTotal += customerInfo.due;
                            }
                        } else {
                            if(customerInfo.getName() != null && distance < PreferenceUtils.getInt2(activity, "nearBySearchDistance", 500) && customerInfo.status == 1) {
                                nearbyCustomers.add(customerInfo);
                                dueTotal += customerInfo.due;
                            }
                        }
                    }
                }

                // 排序
                Collections.sort(nearbyCustomers, new Comparator<CustomerInfo>() {
                    @Override
                    public int compare(CustomerInfo object1, CustomerInfo object2) {
                        // Ascending distance: for 120 m and 80 m this returns 40, which places the
                        // 80 m customer first.
                        return object1.distance - object2.distance;
                    }
                });

                // nearbyCustomers was just assigned, so only its size decides between the list and
                // the no-data panel.
                if(nearbyCustomers != null && nearbyCustomers.size() > 0) {
                    onSortChanged();
                } else {
                    menuLayout.setVisibility(View.GONE);
                    titleLayout.setVisibility(View.GONE);
                    noDataLayout.setVisibility(View.VISIBLE);

                    TextView noDataText = (TextView) noDataLayout.findViewById(R.id.rl_no_data_text);
                    // The no-data text includes the current search radius, for example 500 with
                    // the default.
                    noDataText.setText(PreferenceUtils.getInt2(activity, "nearBySearchDistance", 500) + "米內没有搜索到客户");
                }

                // Posted for both outcomes, so an empty result also ends polling until loadData
                // runs again.
                pollHandler.post(stopLocationPoll);
            }
        }
    }

    @Override
    public void onSortChanged() {
        if(nearbyCustomers != null && nearbyCustomers.size() > 0) {
            // Rebuilds the adapter from nearbyCustomers in its current order on every call.
            customerAdapter = new CustomerAdapter(nearbyCustomers);
            listView.setAdapter(customerAdapter);
            titleLayout.setVisibility(View.VISIBLE);
            menuLayout.setVisibility(View.VISIBLE);
            noDataLayout.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.GONE);
            // The (int) cast drops any fractional part of dueTotal.
            quantityView.setText("客户数 " + nearbyCustomers.size() + "   欠款额 " + (int) dueTotal);

            // 设置地图查看客户点击事件
            mapView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener reads the nearbyCustomers field at click time, so it uses the
                    // list from the latest rebuild.
                    showMap(nearbyCustomers, "#00CC00");
                }
            });

            // 设置客户排序点击事件
            sortView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSortMenu(nearbyCustomers, sortView);
                }
            });
        } else {
            // Unlike the filled branch, loadingLayout keeps its current visibility here.
            noDataLayout.setVisibility(View.VISIBLE);
            titleLayout.setVisibility(View.GONE);
            menuLayout.setVisibility(View.GONE);
            listView.setAdapter(null);
        }
    }
}
