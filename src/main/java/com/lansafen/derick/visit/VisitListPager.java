/*
 * Fetches the visits for a date range and user, keeps them in the static visits list, and shows
 * them in a list and on a map. onBeforeLoad builds url from the server domain, the two dates and a
 * user filter chosen by the rights setting. parseVisits turns the JSON reply into visits, stores
 * the visited customer ids in preferences and calls onLoadFinished, which binds the adapter or
 * shows the no-data panel. openMap draws one marker per visit on a map centred on the company
 * position.
 */
package com.lansafen.derick.visit;

import android.app.Activity;
import android.app.Dialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.lansafen.derick.R;
import com.lansafen.derick.domain.VisitInfo;
import com.lansafen.derick.ui.activity.MainActivity;
import com.lansafen.derick.util.DbHelper;
import com.lansafen.derick.util.LabelUtils;
import com.lansafen.derick.util.LogUtils;
import com.lansafen.derick.util.MapUtils;
import com.lansafen.derick.util.Md5Utils;
import com.lansafen.derick.util.PreferenceUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 拜访列表
 */
public class VisitListPager extends VisitBase {
    /**
     * Static, so all instances share it; each successful parse replaces it, and a failed parse
     * leaves the earlier list in place.
     */
    public static ArrayList<VisitInfo> visits;

    public VisitListPager(Activity activity) {
        super(activity);
    }

    @Override
    public View createView() {
        return super.createView();
    }

    /**
     * Each id sits between commas: ids 5 and 12 give ",5,12,", and no visits give ",".
     */
    public static void saveVisitedIds() {
        String result = ",";

        if(visits != null && visits.size() > 0) {
            for(VisitInfo visitInfo : visits) {
                result += visitInfo.customer_id + ",";
            }
        }

        PreferenceUtils.putString2(activity, "visitedCustomersId", result);
    }

    @Override
    protected void parseVisits(String jsonData) {
        try {
            visits = new Gson().fromJson(jsonData, new TypeToken<List<VisitInfo>>() {
            }.getType());
        } catch (JsonParseException e) {
            // visits keeps its previous value, and the entry that helper holds under the MD5 of
            // url + "?client=android" + MainActivity.userId is removed.
            e.printStackTrace();

            LogUtils.info("JSON解析错误: VisitListPager解析拜访数据出错");

            helper.remove(Md5Utils.md5(url + "?client=android" + MainActivity.userId));
        }

        // Runs whether or not parsing succeeded, so ids and list reflect whatever visits now
        // holds.
        saveVisitedIds();

        onLoadFinished();
    }

    @Override
    public void loadData() {
        super.loadData();

        checkVisitMd5();
    }

    @Override
    public void openMap() {
        final Dialog dialog = new Dialog(activity, android.R.style.Theme_DeviceDefault_Light);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.baidu_map);
        Window window = dialog.getWindow();

        window.setGravity(Gravity.LEFT);
        window.setWindowAnimations(R.style.dialog_animation);

        // 设置标题
        TextView tvTitle = (TextView) dialog.findViewById(R.id.tv_title);
        tvTitle.setText("客户地图");

        tvTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // Cleared so that markers from an earlier opening are not repeated.
        mapMarkers = "";
        // A null visits list gives no markers instead of an exception.
        for(VisitInfo visitInfo : visits != null ? visits : new ArrayList<VisitInfo>()) {
            // Name and result pass through toMapText because they sit inside double-quoted
            // strings; the point is written as longitude|latitude in Baidu coordinates.
            mapMarkers += "{title:\"<span style='color:#FF0000'>" + toMapText(String.valueOf(visitInfo.name)) + "</span>\", content:\"<br>时间:" + visitInfo.getVisitDate() +
                "<br>距离:" + visitInfo.distance + "<br>结果:" + toMapText(String.valueOf(visitInfo.result)) + "<br>\", point:\"" + visitInfo.visit_baidu_longitude + "|" +
                visitInfo.visit_baidu_latitude + "\",isOpen:0,icon:{w:21,h:21,l:0,t:0,x:6,lb:5}},\n";
        }

        // The company position comes from settings, 0 for each when absent, and is converted from
        // WGS-84 to BD-09 before centring the map.
        double[] output = MapUtils.wgs84ToBd09(Double.parseDouble(DbHelper.getSettingValue("companyLatitude", "0")),
            Double.parseDouble(DbHelper.getSettingValue("companyLongitude", "0")));

        // 加载百度地图
        MapUtils.loadBaiduMap((WebView) dialog.findViewById(R.id.wv_content), output[1], output[0], mapMarkers, "12");

        dialog.show();
    }

    private static String toMapText(String value) {
        // HTML encoding first turns quotes and angle brackets into entities. Backslashes are then
        // doubled before the \r, \n, U+2028 and U+2029 escapes add new backslashes, which would
        // otherwise be doubled as well. A line break becomes a backslash followed by n.
        return TextUtils.htmlEncode(value)
            .replace("\\", "\\\\")
            .replace("\r", "\\r")
            .replace("\n", "\\n")
            .replace("\u2028", "\\u2028")
            .replace("\u2029", "\\u2029");
    }

    @Override
    protected void onBeforeLoad() {
        super.onBeforeLoad();

        url = MainActivity.serverDomain + "/visit/list";
        url += "?from_date=" + startDate;
        url += "&to_date=" + endDate;

        // With 拜访管理 in the rights setting, a non-blank userName sends userId and a blank one sends
        // "all"; without it the request always carries MainActivity.userId.
        if(DbHelper.getSettingValue("rights", "").contains("拜访管理")) {
            if(!LabelUtils.isBlank(userName)) {
                url += "&user_id=" + userId;
            } else {
                url += "&user_id=" + "all";
            }
        } else {
            url += "&user_id=" + MainActivity.userId;
        }
    }

    @Override
    protected void onLoadFinished() {
        // Null after a first failed parse, or an empty reply; both cases show the no-data panel.
        if(visits != null && visits.size() > 0) {
            adapter = new VisitAdapter(visits);
            listView.setAdapter(adapter);
            noDataLayout.setVisibility(View.GONE);
            adapter.notifyDataSetChanged();
            noDataLayout.setVisibility(View.GONE);
        } else {
            noDataLayout.setVisibility(View.VISIBLE);
            listView.setAdapter(null);
        }
    }
}
