/*
 * Shows one customer's visit history in a dialog and can plot those visits on a map. The
 * constructor sends the visit request and then builds the dialog; the response callbacks later
 * update the layout fields that the dialog sets. On success the raw reply is cached, the "visits"
 * array is cut out, and parseVisits fills the static visits list, sets the count label and binds
 * the adapter. checkVisitMd5 compares a hash from the server with the one kept in preferences and
 * reloads only when they differ. openMap turns the customer and each visit into marker text for a
 * WebView map, passing every field through escapeMapText.
 */
package com.lansafen.derick.customer;

import android.app.Activity;
import android.app.Dialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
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
import com.lansafen.derick.global.MyApplication;
import com.lansafen.derick.domain.CustomerInfo;
import com.lansafen.derick.domain.VisitInfo;
import com.lansafen.derick.visit.VisitBase;
import com.lansafen.derick.ui.activity.MainActivity;
import com.lansafen.derick.util.LogUtils;
import com.lansafen.derick.util.MapUtils;
import com.lansafen.derick.util.Md5Utils;
import com.lansafen.derick.util.PreferenceUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class CustomerVisits extends VisitBase {

	private PullToRefreshListView visitList;
	private RelativeLayout emptyLayout;
	private RelativeLayout loadingLayout2;
	private LinearLayout menuLayout2;
	/**
	 * Static, so every instance shares one list; each constructor replaces it with an empty list,
	 * and parseVisits replaces it again with the parsed result.
	 */
	private static ArrayList<VisitInfo> visits;
	
	public CustomerVisits(Activity activity) {
		super(activity);
		visits = new ArrayList<VisitInfo>();
		
		// The request goes out before showVisitDialog runs; the success and error callbacks use
		// loadingLayout2 and the other views that showVisitDialog assigns.
		loadVisitsFromServer();
		
    	showVisitDialog();
	}
	
	@Override
	public View createView() {
		return super.createView();
	}
	
	@Override
	protected void parseVisits(String data){
		try{
			// The TypeToken subclass keeps the generic element type, so Gson builds VisitInfo
			// objects rather than generic maps.
			Type listType = new TypeToken<List<VisitInfo>>(){}.getType();
			visits = new Gson().fromJson(data, listType);
		}catch (JsonParseException e){
			e.printStackTrace();
			LogUtils.info( "JSON解析错误: CustomerVisit解析客户拜访数据出错");
			helper.remove(Md5Utils.md5(url + "?client=android" + MainActivity.userId));
		}
        loadingLayout2.setVisibility(View.GONE);
        if((visits != null) && (visits.size() > 0)){
        	menuLayout2.setVisibility(View.VISIBLE);
    		TextView quantity = (TextView)menuLayout2.findViewById(R.id.visit_quantity);
    		quantity.setTextSize(MainActivity.textSizePx - 2);
    		quantity.setText("拜访地图");
    		quantity.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				openMap();
    			}
    		});
    		
    		TextView users = (TextView)menuLayout2.findViewById(R.id.visit_list_user);
    		users.setVisibility(View.VISIBLE);
    		users.setTextSize(MainActivity.textSizePx - 2);
            // For example, three parsed visits give the label 共拜访3次.
            users.setText("共拜访" + visits.size() + "次");
            
        	// A new adapter is built on each parse and replaces whatever list the view showed
        	// before.
        	adapter = new VisitAdapter(visits);
            visitList.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }else{
        	emptyLayout.setVisibility(View.VISIBLE);
			menuLayout2.setVisibility(View.GONE);
        }
		
	}

	@Override
	public void loadData(){}
	

	@Override
	protected void checkVisitMd5(){
		onBeforeLoad();
    	// Asks the same endpoint for only a hash of the visit data; url must already hold this
    	// customer's address, which loadVisitsFromServer assigns.
    	RequestParams params = new RequestParams(url + "&client=md5");
		
		x.http().get(params, new Callback.CommonCallback<String>() {

			@Override
			public void onSuccess(String result) {
				String md5 = PreferenceUtils.getString2(MyApplication.getAppContext(), "visit_md5", "");
				// A hash that differs from the stored "visit_md5" value is saved first and then
				// triggers a full reload; an equal hash leaves the shown list as it is.
				if (!result.equals(md5)){
					PreferenceUtils.putString2(MyApplication.getAppContext(), "visit_md5", result);
					loadVisitsFromServer();
				}
			}

			@Override
			public void onFinished() {}
			@Override
			public void onCancelled(Callback.CancelledException cex) {}
			@Override
			public void onError(Throwable ex, boolean isOnCallback) {}

		});
	}
	
	/**
	 * A reply without "visits": is ignored. The text after that key,
	 * minus its last character (the outer closing brace), is parsed. For example,
	 * {"a":1,"visits":[{..}]} becomes [{..}].
	 */
	@Override
	protected void loadVisitsFromServer(){
		// url is kept in a field because the cache key below, the cache removal in parseVisits and
		// checkVisitMd5 all read it.
		url = MainActivity.serverDomain + "/customer/visits?id=" + MainActivity.currentCustomer.customer_id;
		RequestParams params = new RequestParams(url + "&client=android");
		
		x.http().get(params, new Callback.CommonCallback<String>() {

			@Override
			public void onSuccess(String result) {
				loadingLayout2.setVisibility(View.GONE);
				// The whole raw reply is cached before any trimming. Its key is the MD5 of url,
				// "?client=android" and the user id, and it must match the key that parseVisits
				// removes.
				helper.putString(Md5Utils.md5(url + "?client=android" + MainActivity.userId), result);
				String[] array = result.split("\"visits\":");
				if (array.length < 2) {
					return;
				}
				String visitData = array[1].substring(0, array[1].length() - 1);
				parseVisits(visitData);
			}

			@Override
			public void onFinished() {}
			@Override
			public void onCancelled(Callback.CancelledException cex) {}
			@Override
			public void onError(Throwable ex, boolean isOnCallback) {
				loadingLayout2.setVisibility(View.GONE);
				// A failed load hides the spinner and also resets the stored hash, so that hash no
				// longer records a reply that never arrived.
				PreferenceUtils.putString2(MyApplication.getAppContext(), "visit_md5", "");
			}

		});
	}
	
	public void showVisitDialog(){
        // The dialog uses the light device-default theme and is anchored to the left with the
        // dialog_animation style.
        final Dialog dialog = new Dialog(activity, android.R.style.Theme_DeviceDefault_Light);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		//设置布局
        dialog.setContentView(R.layout.visit_list);
        Window windowDialog = dialog.getWindow();
        windowDialog.setGravity(Gravity.LEFT);
        windowDialog.setWindowAnimations(R.style.dialog_animation);

        TextView title = (TextView)dialog.findViewById(R.id.tv_title);
        title.setText("拜访记录");
        title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	dialog.dismiss();
            }
		});
        
        visitList = (PullToRefreshListView) dialog.findViewById(R.id.lv_customer_list);
        // Pulling in either direction runs the same RefreshTask on the list being pulled.
        visitList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				new RefreshTask(refreshView).execute();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				new RefreshTask(refreshView).execute();
			}
		});
        
        dialog.findViewById(R.id.dialog_header).setVisibility(View.VISIBLE);
        visitList = (PullToRefreshListView) dialog.findViewById(R.id.lv_customer_list);
        emptyLayout = (RelativeLayout) dialog.findViewById(R.id.rl_no_data);
        loadingLayout2 = (RelativeLayout) dialog.findViewById(R.id.rl_loading);
        // The loading view stays visible until a reply or an error callback hides it.
        loadingLayout2.setVisibility(View.VISIBLE);
        menuLayout2 = (LinearLayout)dialog.findViewById(R.id.visit_list_menu);
        
        dialog.show();
	}
	
	@Override
	public void openMap(){
        final Dialog dialog = new Dialog(activity, android.R.style.Theme_DeviceDefault_Light);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.baidu_map);
        Window windowDialog = dialog.getWindow();
        windowDialog.setGravity(Gravity.LEFT);
        windowDialog.setWindowAnimations(R.style.dialog_animation);
        TextView title = (TextView)dialog.findViewById(R.id.tv_title);
        title.setText("拜访地图");
        title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	dialog.dismiss();
            }
		});
        
        CustomerInfo customer = MainActivity.currentCustomer;
        
        // mapMarkers is reset, then appended to with +=. Each entry ends with ",\n". The customer's own marker
        // comes first, in red, and one purple marker follows for each visit.
        mapMarkers = "";
        // This is the customer's own marker. Every field goes through escapeMapText because it is
        // placed inside a double-quoted string in the marker text.
        mapMarkers += "{title:\"<span style='color:#FF0000'>" + escapeMapText(customer.name) + "</span>\", content:\"" + 
        		"<br>联系人:" + escapeMapText(customer.contact) + 
        		"<br>地址:" + escapeMapText(customer.address) + 
        		"<br>电话:" + escapeMapText(customer.phone) +
        		"<br>用户:" + escapeMapText(customer.salesperson) +
        		"<br>开发日期:" + escapeMapText(customer.getAddDateString()) + 
        		"<br>\", point:\"" + escapeMapText(customer.baidu_longitude) + "|" + escapeMapText(customer.baidu_latitude) + "\",isOpen:0,icon:{w:21,h:21,l:0,t:0,x:6,lb:5}},\n";
        for (VisitInfo visit : visits) {
        	mapMarkers += "{title:\"<span style='color:#BC0693'>拜访位置</span>\", content:\"" + 
            		"<br>时间:" + escapeMapText(visit.getVisitDate()) + 
            		"<br>距离:" + escapeMapText(visit.distance) + 
            		"<br>结果:" + escapeMapText(visit.result) +
            		"<br>\", point:\"" + escapeMapText(visit.visit_baidu_longitude) + "|" + escapeMapText(visit.visit_baidu_latitude) + "\",isOpen:0,icon:{w:21,h:21,l:0,t:0,x:6,lb:5}},\n";
		}

        MapUtils.loadBaiduMap((WebView)dialog.findViewById(R.id.wv_content), customer.baidu_longitude, customer.baidu_latitude, mapMarkers, "17");
        
		dialog.show();
	}

	/**
	 * Makes a value fit inside a double-quoted string in the marker text. htmlEncode runs first
	 * and turns <, >, &, and both quote characters into entities, so a quote cannot end the
	 * string. Backslashes are then doubled before line breaks and the U+2028/U+2029 separators
	 * become backslash escapes, so the escapes added here are not doubled again. For example, null
	 * becomes the text "null", a name a"b becomes a&quot;b, and a two-line address keeps its break
	 * as the two characters backslash and n.
	 */
	private static String escapeMapText(Object value) {
		String text = TextUtils.htmlEncode(String.valueOf(value));
		return text.replace("\\", "\\\\").replace("\r", "\\r").replace("\n", "\\n")
				.replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
	}

}
