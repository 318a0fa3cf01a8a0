/*
 * Lists one customer's orders, filtered by date range, salesperson and order type. loadData first
 * shows the response cached under an MD5 key built from server, user and urlPath. fetchRemoteHash
 * then asks the server for a digest and calls onDataChanged only when it differs from the one
 * saved in preferences. onDataChanged builds the filter URL, writes the totals line, caches the
 * whole body and hands the "orders" array to onQueryChanged, which fills orders; onSortChanged
 * then binds orders to the list. urlPath comes from MainActivity.currentCustomer via onPrepare,
 * which each URL-building step calls before building its URL.
 */
package com.lansafen.derick.customer;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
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
import com.lansafen.derick.domain.CustomerInfo;
import com.lansafen.derick.domain.OrderInfo;
import com.lansafen.derick.order.OrderFragment;
import com.lansafen.derick.ui.activity.MainActivity;
import com.lansafen.derick.util.DbHelper;
import com.lansafen.derick.util.LabelUtils;
import com.lansafen.derick.util.LogUtils;
import com.lansafen.derick.util.Md5Utils;
import com.lansafen.derick.util.PreferenceUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * 查看指定客户的全部历史订单
 */
public class CustomerOrderList extends OrderFragment {
	/**
	 * Set from MainActivity.currentCustomer when the dialog opens.
	 */
	private CustomerInfo customer;
	/**
	 * Parsed rows shown by onSortChanged; null or empty makes it show the no-data layout instead.
	 */
	private ArrayList<OrderInfo> orders;

	public CustomerOrderList(Activity activity) {
		super(activity);
		// Starts the first fetch at construction, before showOrderDialog binds the dialog's views;
		// the response callback reads the view fields only when it runs.
		onDataChanged();
	}
	
	@Override
	public View createView() {
		return super.createView();
	}
	
	@Override
	protected void onQueryChanged(String body) {
		try {
			// The anonymous TypeToken keeps the generic element type at run time, so Gson builds
			// OrderInfo objects rather than maps.
			orders = new Gson().fromJson(body, new TypeToken<List<OrderInfo>>(){}.getType());
		} catch (JsonParseException e) {
			e.printStackTrace();
			LogUtils.info("JSON解析错误: CustomerOrder解析客户订单数据出错");
			// clean cache
			String cacheHash = Md5Utils.md5(MainActivity.serverDomain + MainActivity.userId + urlPath + "?client=android");
			// The unparsable body is dropped under the same key loadData reads, so the next
			// loadData finds nothing cached and downloads afresh.
			helper.remove(cacheHash);
		}
	}
	
	@Override
	public void loadData() {
		super.loadData();
		// Must match the key written in onDataChanged character for character, or the cached body
		// is never found; it uses MainActivity.userId, not the inherited userId filter.
		String cacheHash = Md5Utils.md5(MainActivity.serverDomain + MainActivity.userId + urlPath + "?client=android");
		String body = helper.getString(cacheHash);
		if (!LabelUtils.isBlank(body)) {
			String[] strings = body.split("\"orders\":"); // 截取出订单列表
			// Only one trailing character is cut, the closing brace of the outer object, so
			// "orders" must be the last key: {"total":"9","orders":[...]} splits into [...]} and
			// becomes [...].
			String data = strings[1].substring(0, strings[1].length() -1);
			onQueryChanged(data);
			// The cached list is shown first; the digest check then decides whether a full reload
			// is needed.
			fetchRemoteHash();
			onSortChanged();
		} else {
			onDataChanged();
		}
	}
	
	@Override
	public void onPrepare() {
		urlPath = "/customer/orders?id=" + MainActivity.currentCustomer.customer_id;
	}

	@Override
	protected void fetchRemoteHash() {
		// Rebuilds urlPath in case the current customer has changed since the last request.
		onPrepare();
		String url = MainActivity.serverDomain + urlPath + "&client=md5";
		RequestParams params = new RequestParams(url);
		x.http().get(params, new Callback.CommonCallback<String>() {
			@Override
			public void onSuccess(String hash) {
				// The last digest seen for this customer's order URL lives in preferences under
				// this key, apart from the body cache kept in helper.
				String md5 = Md5Utils.md5(MainActivity.serverDomain + urlPath + MainActivity.userId);
				String cacheHash = PreferenceUtils.getString2(BasePager.activity, md5, "");
				if (!hash.equals(cacheHash)) { // 如果有变动则更新
					// The new digest is stored before reloading, so if that reload fails the next
					// check sees no change and does not reload again.
					PreferenceUtils.putString2(BasePager.activity, md5, hash);
					onDataChanged();
				}
			}
			@Override
			public void onError(Throwable ex, boolean isOnCallback) {}
			@Override
			public void onCancelled(CancelledException cex) {}
			@Override
			public void onFinished() {}
		});
	}
	
	/**
	 * 准备好根据条件筛选后WebService接口的服务器地址，同本界面的loadData()方法配合
	 */
	@Override
	protected void onDataChanged() {
		loadingLayout.setVisibility(View.VISIBLE);
		onPrepare();
		// Cleared so that a body without orders, or one that fails to parse, makes onSortChanged
		// show no data instead of the previous list.
		orders = null;
		// onPrepare always puts ?id= into urlPath, so this yields &, e.g.
		// .../customer/orders?id=12&client=android&from_date=...&to_date=...
		String filterSymbol = urlPath.contains("?") ? "&" : "?";
		String url = MainActivity.serverDomain + urlPath + filterSymbol + "client=android";
		url += "&from_date=" + fromDateView.getText().toString().trim();
		url += "&to_date=" + toDateView.getText().toString().trim();
		if (DbHelper.getSettingValue("rights", "").contains("销售管理")) {
			// 销售管理权限，可查看所有业务员的订单;否则仅可查看自己的
			if (!LabelUtils.isBlank(userId)) {
				url = url + "&user_id=" + userId;
			} else {
				url += "&user_id=all";
			}
		} else {
			url += "&user_id=" + DbHelper.getSettingValue("user_id", "");
		}
		// A blank type id asks the server for every order type.
		if (!LabelUtils.isBlank(typeId)) {
			url = url + "&order_type_id=" + typeId;
		} else {
			url += "&order_type_id=all";
		}
		RequestParams params = new RequestParams(url);
		x.http().get(params, new Callback.CommonCallback<String>() {
			@Override
			public void onSuccess(String body) {
				loadingLayout.setVisibility(View.GONE);
				titleLayout2.setVisibility(View.VISIBLE);
				try {
					JSONObject jsonObject = new JSONObject(body);
					// The totals are read as strings from the top-level object; a missing key
					// throws JSONException, handled below.
					totalView.setText("订单数 " + jsonObject.getString("orders_quantity") + "    销售额 " + jsonObject.getString("total"));
					totalView.setVisibility(View.VISIBLE);
				} catch (JSONException e) {
					LogUtils.info("JSON解析错误: CustomerOrder解析页面头部数据出错");
					// clean cache
					String cacheHash = Md5Utils.md5(MainActivity.serverDomain + MainActivity.userId + urlPath + "?client=android");
					e.printStackTrace();
					helper.remove(cacheHash);
				}
				String cacheHash = Md5Utils.md5(MainActivity.serverDomain + MainActivity.userId + urlPath + "?client=android");
				String[] strings = body.split("\"orders\":");
				if (strings.length > 1) {
					// The full body is cached only when it holds orders, so loadData can repeat the same
					// split on the cached copy.
					helper.putString(cacheHash, body);
					String data = strings[1].substring(0, strings[1].length() -1);
					onQueryChanged(data);
				}
				// Runs even when nothing was parsed, so an empty response shows the no-data
				// layout.
				onSortChanged();
			}
			@Override
			public void onError(Throwable ex, boolean isOnCallback) {
				LogUtils.info("CustomerOrder加载客户订单失败");
				onReloadFailed();
			}
			@Override
			public void onCancelled(CancelledException cex) {}
			@Override
			public void onFinished() {}
		});
	}
	
	/** 显示订单列表 */
	@Override
	protected void onSortChanged() {
		if (orders != null && orders.size() > 0) {
			adapter = new OrderAdapter(orders); //传入需要显示的列表
			listView.setAdapter(adapter);
			adapter.notifyDataSetChanged();
			noDataLayout.setVisibility(View.GONE);
			loadingLayout.setVisibility(View.GONE);
			totalView.setVisibility(View.VISIBLE);
			sortButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The listener reads the orders field when tapped, so it sorts whatever list
					// is current then.
					showSortMenu(orders, sortButton);
				}
			});
		} else {
			noDataLayout.setVisibility(View.VISIBLE);
			totalView.setVisibility(View.GONE);
			listView.setAdapter(null);
		}
	}
	
	/**
	 * 以对话框显示当前客户的订单记录
	 */
	public void showOrderDialog() {
		final Dialog dialog = new Dialog(activity, android.R.style.Theme_DeviceDefault_Light);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The dialog reuses the order_list layout; its title doubles as a close button.
		dialog.setContentView(R.layout.order_list);
		Window dialogWindow = dialog.getWindow();
		dialogWindow.setGravity(Gravity.LEFT);
		dialogWindow.setWindowAnimations(R.style.dialog_animation); // 添加动画
		TextView  title = (TextView) dialog.findViewById(R.id.tv_title);
		title.setText("订单记录");
		title.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		// header
		customer = MainActivity.currentCustomer;
		dialog.findViewById(R.id.dialog_header).setVisibility(View.VISIBLE);
		// 下拉刷新功能
		listView = (PullToRefreshListView) dialog.findViewById(R.id.lv_customer_list);
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>(){
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> paramPullToRefreshBase) {
				// Pulling in either direction runs the same RefreshTask.
				new RefreshTask(paramPullToRefreshBase).execute();
			}
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> paramPullToRefreshBase) {
				new RefreshTask(paramPullToRefreshBase).execute();
			}
		});
		
		dialog.findViewById(R.id.order_type).setVisibility(View.GONE);
		
		totalView = (TextView)dialog.findViewById(R.id.order_total);
		totalView.setTextSize(MainActivity.textSizePx - 2);
		
		loadingLayout = (RelativeLayout)dialog.findViewById(R.id.rl_loading);
		noDataLayout = (RelativeLayout)dialog.findViewById(R.id.rl_no_data);
		titleLayout2 = (LinearLayout)dialog.findViewById(R.id.order_list_title2);
		titleLayout2.setPadding(0, 20, 0, 0);
		titleLayout2.setVisibility(View.VISIBLE);
		
		dialog.show();
	}
}
