/*
 * Map helpers for a customer-visit app. They measure distance, start turn-by-turn navigation in an
 * installed map app, and render a marker map in a WebView. The WebView page is written to external
 * storage and then loaded from there. They also turn two points into a clock-face or compass
 * direction, and convert WGS84 coordinates through GCJ-02 to BD-09. Direction methods share
 * calculateBearing. wgs84ToBd09 chains the two converters, and they share pi, a, ee and X_PI.
 * Every coordinate array is returned as {latitude, longitude}.
 */
package com.lansafen.derick.util;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Environment;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lansafen.derick.domain.CustomerInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.URISyntaxException;

/**
 * 地图工具类
 *
 */
public class MapUtils {
    /**
     * Shared by calculateBearing and wgs84ToGcj02. It is kept apart from PI_ALIAS, which feeds
     * only X_PI.
     */
    static double pi = 3.14159265358979324;
    // 克拉索夫斯基椭球参数长半轴a
    static double a = 6378245.0;
    // 克拉索夫斯基椭球参数第一偏心率平方
    static double ee = 0.00669342162296594323;

    /**
     * 计算两点之间距离
     */
    public static int distanceMeters(double fromLatitude, double fromLongitude,
                                     double toLatitude, double toLongitude) {
        // distanceBetween fills results[0] with the distance in meters. A one-element array is
        // enough because only the distance is read.
        float[] results = new float[1];
        Location.distanceBetween(fromLatitude, fromLongitude, toLatitude,
                toLongitude, results);
        // The cast drops the fraction, so 152.8 m returns 152.
        return (int) results[0];
    }

    //调起客户端的地图进行导航
    public static void openNavigation(Activity activity, CustomerInfo customer, String mapName) {
        try {
            Intent i1 = null;
            // The label picks the app. The first branch uses the customer's baidu_ coordinates,
            // and the other two use the gps_ coordinates. Any other label falls to the last
            // branch.
            if (mapName.equals("百度地图")) {
                i1 = Intent.getIntent("intent://map/marker?location=" +
                        customer.baidu_latitude + "," + customer.baidu_longitude +
                        "&title=" + Uri.encode(customer.name) + "&content=" + "查看客户位置及导航" +
                        "&src=" + Uri.encode(customer.name) + "|快销易" +
                        "#Intent;scheme=bdapp;package=com.baidu.BaiduMap;end");
            } else if (mapName.equals("高德地图")) {
                i1 = Intent.getIntent("androidamap://navi?sourceApplication=" +
                        Uri.encode(customer.name) + "&poiname=" + "地图上的位置及导航" +
                        "&lat=" + customer.gps_latitude + "&lon=" + customer.gps_longitude +
                        "&dev=0");
            } else {
                // The google.navigation URI starts driving directions to lat,lng. setPackage
                // limits the intent to that one maps package.
                Uri mUri = Uri.parse("google.navigation:q=" +
                        customer.gps_latitude + "," + customer.gps_longitude);
                i1 = new Intent(Intent.ACTION_VIEW, mUri);
                i1.setPackage("com.google.android.apps.maps");
            }
            // Only URISyntaxException is caught here. Any exception from startActivity goes to the
            // caller.
            activity.startActivity(i1);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }


    /**
     * longitude, latitude, zoom and markers are pasted into the script as raw text. markers must
     * be comma-separated JavaScript object literals. Each needs point as "lng|lat", plus title,
     * content, an optional isOpen, and icon fields w, h, l, t, x, lb. An example is
     * {title:"A",content:"B",point:"116.4|39.9",icon:{w:21,h:21,l:0,t:0,x:6,lb:5}}.
     */
    public static void loadBaiduMap(WebView webView, double longitude, double latitude,
                                    String markers, String zoom) {
        String mapHtml = "<html>\n"
                + "<script type=\"text/javascript\" src=\"http://api.map.baidu.com/api?v=2.0&ak=YOUR_BAIDU_MAP_AK\"></script>\n"
                + "\n"
                + "<body>\n"
                + "<!--百度地图容器-->\n"
                + "<div\n"
                + "\tstyle=\"width: 100%; height: 100%; border: #ccc solid 1px;z-index:1;\"\n"
                + "\tid=\"dituContent\"></div>\n"
                + "</body>\n"
                + "<script type=\"text/javascript\">\n"
                + "    //创建和初始化地图函数：\n"
                + "    function initMap(){\n"
                + "        createMap();//创建地图\n"
                + "        setMapEvent();//设置地图事件\n"
                + "        addMapControl();//向地图添加控件\n"
                + "        addMarker();//向地图中添加marker\n"
                + "    }\n"
                + "    \n"
                + "    //创建地图函数：\n"
                + "    function createMap(){\n"
                + "        var map = new BMap.Map(\"dituContent\");//在百度地图容器中创建一个地图\n"
                + "        var point = new BMap.Point("
                + longitude + "," + latitude
                + ");//定义一个中心点坐标\n"
                + "        map.centerAndZoom(point,"
                + zoom
                + ");//设定地图的中心点和坐标并将地图显示在地图容器中\n"
                + "        window.map = map;//将map变量存储在全局\n"
                + "    }\n"
                + "    \n"
                + "    //地图事件设置函数：\n"
                + "    function setMapEvent(){\n"
                + "        map.enableDragging();//启用地图拖拽事件，默认启用(可不写)\n"
                + "        map.enableScrollWheelZoom();//启用地图滚轮放大缩小\n"
                + "        map.enableDoubleClickZoom();//启用鼠标双击放大，默认启用(可不写)\n"
                + "        map.enableKeyboard();//启用键盘上下左右键移动地图\n"
                + "    }\n"
                + "    \n"
                + "    //地图控件添加函数：\n"
                + "    function addMapControl(){\n"
                + "        //向地图中添加缩放控件\n"
                + "\tvar ctrl_nav = new BMap.NavigationControl({anchor:BMAP_ANCHOR_TOP_LEFT,type:BMAP_NAVIGATION_CONTROL_LARGE});\n"
                + "\tmap.addControl(ctrl_nav);\n"
                + "        //向地图中添加缩略图控件\n"
                + "\tvar ctrl_ove = new BMap.OverviewMapControl({anchor:BMAP_ANCHOR_BOTTOM_RIGHT,isOpen:1});\n"
                + "\tmap.addControl(ctrl_ove);\n"
                + "        //向地图中添加比例尺控件\n"
                + "\tvar ctrl_sca = new BMap.ScaleControl({anchor:BMAP_ANCHOR_BOTTOM_LEFT});\n"
                + "\tmap.addControl(ctrl_sca);\n"
                + "    }\n"
                + "    \n"
                + "    //标注点数组\n"
                + "    var markerArr = ["
                + markers
                + "];\n"
                + "    \n"
                + "    //创建marker\n"
                + "    function addMarker(){\n"
                + "        for(var i=0;i<markerArr.length;i++){\n"
                + "            var json = markerArr[i];\n"
                + "            var p0 = json.point.split(\"|\")[0];\n"
                + "            var p1 = json.point.split(\"|\")[1];\n"
                + "            var point = new BMap.Point(p0,p1);\n"
                + "\t\t\tvar iconImg = createIcon(json.icon);\n"
                + "            var marker = new BMap.Marker(point,{icon:iconImg});\n"
                + "\t\t\tvar iw = createInfoWindow(i);\n"
                + "\t\t\tvar label = new BMap.Label(json.title,{\"offset\":new BMap.Size(json.icon.lb-json.icon.x+10,-20)});\n"
                + "\t\t\tmarker.setLabel(label);\n"
                + "            map.addOverlay(marker);\n"
                + "            label.setStyle({\n"
                + "                        borderColor:\"#808080\",\n"
                + "                        color:\"#ff0000\",\n"
                + "                        cursor:\"pointer\"\n"
                + "            });\n"
                + "\t\t\t\n"
                + "\t\t\t(function(){\n"
                + "\t\t\t\tvar index = i;\n"
                + "\t\t\t\tvar _iw = createInfoWindow(i);\n"
                + "\t\t\t\tvar _marker = marker;\n"
                + "\t\t\t\t_marker.addEventListener(\"click\",function(){\n"
                + "\t\t\t\t    this.openInfoWindow(_iw);\n"
                + "\t\t\t    });\n"
                + "\t\t\t    _iw.addEventListener(\"open\",function(){\n"
                + "\t\t\t\t    _marker.getLabel().hide();\n"
                + "\t\t\t    })\n"
                + "\t\t\t    _iw.addEventListener(\"close\",function(){\n"
                + "\t\t\t\t    _marker.getLabel().show();\n"
                + "\t\t\t    })\n"
                + "\t\t\t\tlabel.addEventListener(\"click\",function(){\n"
                + "\t\t\t\t    _marker.openInfoWindow(_iw);\n"
                + "\t\t\t    })\n"
                + "\t\t\t\tif(!!json.isOpen){\n"
                + "\t\t\t\t\tlabel.hide();\n"
                + "\t\t\t\t\t_marker.openInfoWindow(_iw);\n"
                + "\t\t\t\t}\n"
                + "\t\t\t})()\n"
                + "        }\n"
                + "    }\n"
                + "    //创建InfoWindow\n"
                + "    function createInfoWindow(i){\n"
                + "        var json = markerArr[i];\n"
                + "        var iw = new BMap.InfoWindow(\"<b class='iw_poi_title'>\" + json.title + \"</b><div class='iw_poi_content'>\"+json.content+\"</div>\");\n"
                + "        return iw;\n"
                + "    }\n"
                + "    //创建一个Icon\n"
                + "    function createIcon(json){\n"
                + "        var icon = new BMap.Icon(\"http://map.baidu.com/image/us_mk_icon.png\", new BMap.Size(json.w,json.h),{imageOffset: new BMap.Size(-json.l,-json.t),infoWindowOffset:new BMap.Size(json.lb+5,1),offset:new BMap.Size(json.x,json.h)})\n"
                + "        return icon;\n" + "    }\n" + "    \n"
                + "    initMap();//创建和初始化地图\n" + "</script>\n" + "</html>\n";
        // If storage isn't mounted, only a toast is shown and nothing is written. Loading still
        // goes ahead below, so the WebView opens whatever map.html is already at that path.
        try {
            if (Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED)) {
                writeTextFile("map.html", mapHtml);
            } else {
                ToastUtils.showToast(ViewUtils.getContext(), "SD卡没准备好");
            }
        } catch (Exception e) {
            // A write failure is printed and swallowed, and loading still goes ahead.
            e.printStackTrace();
        }
        // The page draws the map from script, so JavaScript must be on or the container stays
        // empty.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new MapWebViewClient());
        // The path must match where writeTextFile saves the file, which is the root of external
        // storage.
        webView.loadUrl("file://" + Environment.getExternalStorageDirectory()
                + "/map.html");
    }

    /**
     * Keeps each link the page follows inside the same WebView. Returning true tells the system
     * not to give the URL to another app.
     */
    private static class MapWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    }

    /**
     * Replaces any existing file of that name at the root of external storage. The text is written
     * in the platform default charset.
     */
    private static void writeTextFile(String fileName, String data)
            throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(),
                fileName);
        FileOutputStream fout = new FileOutputStream(file);
        try {
            byte[] bytes = data.getBytes();
            fout.write(bytes);
        } finally {
            // Closing in finally releases the stream even if write throws, and the exception still
            // propagates.
            fout.close();
        }
    }


    /**
     * 获取方向
     */
    public static String getClockDirection(double startLatitude, double startLongitude, double endLatitude, double endLongitude) {
        // The bearing is in degrees, from -180 to 180, clockwise from north.
        double bearing = calculateBearing(startLatitude, startLongitude, endLatitude, endLongitude);
        String direction;
        // Each clock hour spans 30 degrees. ROUND_HALF_UP rounds halves away from zero. For
        // example, 75° gives 2.5, then 3, which is "3点钟方向". -75° gives -2.5, then -3, which is
        // "9点钟方向".
        BigDecimal big = new BigDecimal(bearing / 30);
        BigDecimal cailcu = big.setScale(0, BigDecimal.ROUND_HALF_UP);
        switch (cailcu.intValue()) {
            case 1:
                direction = "1点钟方向";
                break;
            case 2:
                direction = "2点钟方向";
                break;
            case 3:
                direction = "3点钟方向";
                break;
            case 4:
                direction = "4点钟方向";
                break;
            case 5:
                direction = "5点钟方向";
                break;
            case 6:
                direction = "6点钟方向";
                break;
            // Negative quotients mean west of north, so -k maps to 12-k o'clock. Both 6 and -6
            // (near ±180°) map to 6 o'clock.
            case -1:
                direction = "11点钟方向";
                break;
            case -2:
                direction = "10点钟方向";
                break;
            case -3:
                direction = "9点钟方向";
                break;
            case -4:
                direction = "8点钟方向";
                break;
            case -5:
                direction = "7点钟方向";
                break;
            case -6:
                direction = "6点钟方向";
                break;
            case 0:
                direction = "12点钟方向";
                break;
            default:
                direction = "未知方向";
                break;
        }
        return direction;
    }

    /**
     * 获取方向
     */
    public static String getCompassDirection(double startLatitude, double startLongitude, double endLatitude, double endLongitude) {
        double bearing = calculateBearing(startLatitude, startLongitude, endLatitude, endLongitude);
        String direction;
        // The ranges split the bearing into eight 45-degree sectors centred on the compass points.
        // Edges are uneven: exactly 22.5 gives 北 because this first test includes it. Exactly 0
        // reaches the 北 branch for bearing <= 0.
        if (bearing > 0 && bearing <= 22.5) {
            direction = "北";
        } else if (bearing >= 22.5 && bearing < 67.5) {
            direction = "东北";
        } else if (bearing >= 67.5 && bearing < 112.5) {
            direction = "东";
        } else if (bearing >= 112.5 && bearing < 157.5) {
            direction = "东南";
        } else if (bearing >= 157.5 && bearing <= 180) {
            direction = "南";
        } else if (bearing <= 0 && bearing > -22.5) {
            direction = "北";
        } else if (bearing <= -22.5 && bearing > -67.5) {
            direction = "西北";
        } else if (bearing <= -67.5 && bearing > -112.5) {
            direction = "西";
        } else if (bearing <= -112.5 && bearing >= -157.5) {
            // Exactly -157.5 still counts as 西南. Anything below it, down to -180, falls to the
            // final 南.
            direction = "西南";
        } else {
            direction = "南";
        }
        return direction;
    }

    /**
     * 计算方位角
     */
    private static double calculateBearing(double startLatitude, double startLongitude, double endLatitude, double endLongitude) {
        double bearing;
        // The factor is pi/180, which converts degrees to radians.
        double latitude1 = startLatitude * 0.017453292519943295;
        double latitude2 = endLatitude * 0.017453292519943295;
        double longitude1 = startLongitude * 0.017453292519943295;
        double longitude2 = 0.017453292519943295 * endLongitude;
        double longDiff = longitude2 - longitude1;

        // These are the standard initial great-circle bearing terms. For example, from (0,0) to
        // (0,1): y = sin(0.01745) ≈ 0.01745 and x = 0. atan2 then gives pi/2, which is 90° (due
        // east).
        double y = Math.sin(longDiff) * Math.cos(latitude2);
        double x = Math.cos(latitude1) * Math.sin(latitude2)
                - Math.cos(longDiff) * (Math.sin(latitude1) * Math.cos(latitude2));

        // atan2 keeps the quadrant and returns values in [-pi, pi]. That makes the degree range
        // -180 to 180 after the next line.
        bearing = Math.atan2(y, x);

        bearing = bearing * 180 / pi;
        return bearing;
    }


    //WGS84坐标转换为百度坐标
    public static double[] wgs84ToBd09(double latitude, double longitude) {
        // 第一步
        double[] latAndLng = wgs84ToGcj02(latitude, longitude);
        // 第二步
        return gcj02ToBd09(latAndLng[0], latAndLng[1]);
    }

    /**
     * The input is treated as x = lon, y = lat and turned into polar radius z and angle theta.
     * Both get small sine and cosine perturbations, then go back to Cartesian with a shift of
     * +0.006 lat and +0.0065 lon. The argument order (lat, lon) matches the returned array.
     */
    public static double[] gcj02ToBd09(double gg_lat, double gg_lon) {
        double x = gg_lon, y = gg_lat;
        double z = Math.sqrt(x * x + y * y) + 0.00002 * Math.sin(y * X_PI);
        double theta = Math.atan2(y, x) + 0.000003 * Math.cos(x * X_PI);
        double bd_lat = z * Math.sin(theta) + 0.006;
        double bd_lon = z * Math.cos(theta) + 0.0065;
        return new double[]{bd_lat, bd_lon};
    }

    /**
     * Must stay above X_PI, whose initializer reads it. X_PI = pi*3000/180 ≈ 52.36.
     */
    private static double PI_ALIAS = 3.14159265358979324;
    private static double X_PI = PI_ALIAS * 3000.0 / 180.0;

    public static double[] wgs84ToGcj02(double lat, double lng) {
        // The offsets are measured from lng 105, lat 35. At exactly that point both sine series
        // vanish, so transformLat gives -100 and transformLng gives 300.
        double dLat = transformLat(lng - 105.0, lat - 35.0);
        double dLng = transformLng(lng - 105.0, lat - 35.0);
        double radLat = lat / 180.0 * pi;
        double magic = Math.sin(radLat);
        magic = 1 - ee * magic * magic;
        double sqrtMagic = Math.sqrt(magic);
        // Turns the offsets into degrees using the ellipsoid's meridian radius for latitude and
        // its parallel radius for longitude. At (35,105), dLat ≈ -18000/19969750 ≈ -0.000901 and
        // dLng ≈ 54000/16432137 ≈ 0.003286. The result is about (34.999099, 105.003286).
        dLat = (dLat * 180.0) / ((a * (1 - ee)) / (magic * sqrtMagic) * pi);
        dLng = (dLng * 180.0) / (a / sqrtMagic * Math.cos(radLat) * pi);
        double mgLat = lat + dLat;
        double mgLng = lng + dLng;
        return new double[]{mgLat, mgLng};
    }

    /**
     * x is longitude minus 105 and y is latitude minus 35, both in degrees. The result is a
     * latitude offset that wgs84ToGcj02 scales into degrees.
     */
    private static double transformLat(double x, double y) {
        double ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1
                * x * y + 0.2 * Math.sqrt(Math.abs(x));
        ret += (20.0 * Math.sin(6.0 * x * pi) + 20.0 * Math.sin(2.0 * x * pi)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(y * pi) + 40.0 * Math.sin(y / 3.0 * pi)) * 2.0 / 3.0;
        ret += (160.0 * Math.sin(y / 12.0 * pi) + 320 * Math.sin(y * pi / 30.0)) * 2.0 / 3.0;
        return ret;
    }

    /**
     * Uses the same shifted x, y as transformLat, but its sine series run on x only. It returns
     * the longitude offset that wgs84ToGcj02 scales into degrees.
     */
    private static double transformLng(double x, double y) {
        double ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x
                * y + 0.1 * Math.sqrt(Math.abs(x));
        ret += (20.0 * Math.sin(6.0 * x * pi) + 20.0 * Math.sin(2.0 * x * pi)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(x * pi) + 40.0 * Math.sin(x / 3.0 * pi)) * 2.0 / 3.0;
        ret += (150.0 * Math.sin(x / 12.0 * pi) + 300.0 * Math.sin(x / 30.0 * pi)) * 2.0 / 3.0;
        return ret;
    }

}
