/*
 * Hosts the app's main screen: a non-swiping pager of five pages driven by a bottom radio-button
 * tab bar, plus app-wide static state (user, server domain, current customer, order, supplier,
 * purchase, product list, location) that other screens read. onCreate applies the saved font
 * theme, builds the pages, loads user settings from preferences and queues runtime permission
 * requests, which are then shown one at a time. While the activity is in the foreground it listens
 * for location fixes, keeping the best one in the static latitude and longitude, and for
 * accelerometer shakes that jump to the visit page. Static helpers load the server's init data,
 * cached by user and domain and refreshed when its MD5 changes, into GlobalConfig lookup arrays; a
 * nested task checks whether the account is logged in on another device.
 */
package com.lansafen.derick.ui.activity;

import android.Manifest;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.crash.report.CrashReporter;
import com.lansafen.derick.R;
import com.lansafen.derick.app.BasePager;
import com.lansafen.derick.global.GlobalConfig;
import com.lansafen.derick.tabs.OverviewPage;
import com.lansafen.derick.tabs.SalesPage;
import com.lansafen.derick.tabs.TabbedMainPager;
import com.lansafen.derick.tabs.TabbedSecondPager;
import com.lansafen.derick.tabs.VisitPage;
import com.lansafen.derick.util.CacheFileIo;
import com.lansafen.derick.util.LabelUtils;
import com.lansafen.derick.util.LogUtils;
import com.lansafen.derick.util.PreferenceUtils;
import com.lansafen.derick.util.ToastUtils;
import com.lansafen.derick.util.ViewUtils;
import com.lansafen.derick.domain.CustomerInfo;
import com.lansafen.derick.domain.OrderInfo;
import com.lansafen.derick.domain.ProductInfo;
import com.lansafen.derick.domain.PurchaseInfo;
import com.lansafen.derick.domain.SupplierInfo;
import com.lansafen.derick.view.NoScrollViewPager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class MainActivity extends AppCompatActivity {
    /**
     * Pixel text size taken from the theme in onCreate and shared statically with other screens.
     */
    public static int textSizePx;
    public static int fallbackTextSize;
    /**
     * Longitude and latitude are written only by the location listener, and only when a fix beats
     * the previous best one; they stay 0 until the first accepted fix.
     */
    public static double longitude;
    public static double latitude;
    /**
     * Used with serverDomain to build both the request URLs and the cache key for init data, so
     * both must be set before loadInitData or downloadInitData run.
     */
    public static String userId;
    public static String serverDomain;
    public static String companyLetter;
    public static CustomerInfo currentCustomer;
    public static OrderInfo currentOrder;
    public static ArrayList<ProductInfo> products;
    public static SupplierInfo currentSupplier;
    public static PurchaseInfo currentPurchase;
    /**
     * The pager and tab group are static so pages and other classes can switch tabs; the tab
     * listener in initPages keeps the pager index in step with the checked radio button.
     */
    public static NoScrollViewPager pager;
    public static RadioGroup tabGroup;
    /**
     * Index order is the pager order and matches the tab cases in initPages: overview, main
     * tabbed, visit, sales, second tabbed.
     */
    public static ArrayList<BasePager> pages;
    /**
     * MD5 from the server that is held until downloadInitData succeeds, so a failed download
     * leaves the old hash stored and the next load tries again.
     */
    private static String pendingInitDataMd5;
    private SensorManager sensorManager;
    private Vibrator vibrator;
    /**
     * Request codes are passed to requestPermissions and matched in onRequestPermissionsResult.
     */
    private final int callPhoneRequestCode = 9001;
    private final int locationRequestCode = 9002;
    private final int cameraRequestCode = 9003;
    private final int storageRequestCode = 9004;
    /**
     * Two parallel queues: the permission at each index goes with the request code at the same
     * index, and both are consumed together by requestNextPermission.
     */
    private final ArrayList<String> pendingPermissions = new ArrayList<String>();
    private final ArrayList<Integer> pendingRequestCodes = new ArrayList<Integer>();
    /**
     * Treats any single accelerometer axis above the threshold as a shake.
     */
    private SensorEventListener shakeListener = new SensorEventListener() {
        public void onAccuracyChanged(Sensor arg0, int arg1) {
        }

        public void onSensorChanged(SensorEvent event) {
            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];
            // The threshold is read from preferences on every sensor event and divided by 1000;
            // the default 19500 gives 19.5 m/s², about twice gravity, so a phone at rest (about
            // 9.8 on one axis) does not trigger it.
            float sensitiveInt = Float.parseFloat(PreferenceUtils.getString2(MainActivity.this.getApplicationContext(), "sensitive", "19500")) / 1000;
            float sensitiveValue = sensitiveInt;
            if (Math.abs(x) > sensitiveValue || Math.abs(y) > sensitiveValue || Math.abs(z) > sensitiveValue) {
                // Shake handling works only when the user has turned on the shakeAble preference;
                // otherwise strong motion is ignored.
                if (PreferenceUtils.getBoolean2(MainActivity.this.getApplicationContext(), "shakeAble", false)) {
                    // Vibrates for 500 ms, then checks the visit tab so its listener moves the
                    // main pager to page 2, and finally moves the visit page's own inner pager to
                    // item 3.
                    MainActivity.this.vibrator.vibrate(500);
                    ((RadioButton) tabGroup.findViewById(R.id.rb_visit)).setChecked(true);
                    VisitPage.viewPager.setCurrentItem(3);
                }
            }
        }
    };
    /**
     * Time of the last back press, in milliseconds, used by onKeyDown to detect a second press
     * within 500 ms.
     */
    private long lastBackPressTime = 0;
    LocationManager locationManager = null;
    /**
     * Best fix accepted so far; null until the first update, which is then always accepted.
     */
    Location lastLocation = null;
    LocationListener locationListener = new LocationListener() {
        public void onStatusChanged(String provider, int status, Bundle extras) {
            LogUtils.info("onStatusChanged: " + provider);
        }

        public void onProviderEnabled(String provider) {
            LogUtils.info("onProviderEnabled: " + provider);
        }

        public void onProviderDisabled(String provider) {
            LogUtils.info("onProviderDisabled: " + provider);
        }

        // Both network and GPS providers report here (see onResume), so each fix is compared with
        // the current best before the static coordinates are overwritten.
        public void onLocationChanged(Location location) {
            if (isBetterLocation(location, lastLocation)) {
                lastLocation = location;
                double lat = location.getLatitude();
                double lng = location.getLongitude();
                MainActivity.latitude = lat;
                MainActivity.longitude = lng;
            }
        }
    };

    /**
     * Rebuilds the GlobalConfig lookup arrays and the product list from the init JSON. It needs
     * BasePager.activity to be set so the toasts can show.
     */
    protected static void parseInitData(String initData) {
        try {
            // Each section replaces a GlobalConfig name array and a parallel id array of the same
            // length, so index i in one matches index i in the other.
            JSONObject jsonObject2 = new JSONObject(initData);
            JSONArray jsonArray = jsonObject2.getJSONArray("productsalestype");
            GlobalConfig.productSalesTypeNames = new String[jsonArray.length()];
            GlobalConfig.productSalesTypeIds = new String[jsonArray.length()];
            // An empty section leaves zero-length arrays and shows a toast; a missing key or field
            // throws JSONException, which skips every section after it while the ones already
            // replaced keep their new values.
            if (jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); ++i) {
                    JSONObject jsonObject3 = (JSONObject) jsonArray.get(i);
                    GlobalConfig.productSalesTypeNames[i] = jsonObject3.getString("name");
                    GlobalConfig.productSalesTypeIds[i] = jsonObject3.getString("id");
                }
            } else {
                ToastUtils.showToast(BasePager.activity, "未设置任何产品结算方式");
            }
            // The filter arrays are one longer, with an "all types" entry at index 0 and an empty
            // id; for example two sales types give filter arrays of length 3 with the real entries
            // at 1 and 2.
            GlobalConfig.productSalesTypeFilterNames = new String[GlobalConfig.productSalesTypeNames.length + 1];
            GlobalConfig.productSalesTypeFilterIds = new String[GlobalConfig.productSalesTypeNames.length + 1];
            GlobalConfig.productSalesTypeFilterNames[0] = "全部类型";
            GlobalConfig.productSalesTypeFilterIds[0] = "";
            for (int j = 0; j < GlobalConfig.productSalesTypeNames.length; ++j) {
                GlobalConfig.productSalesTypeFilterNames[j + 1] = GlobalConfig.productSalesTypeNames[j];
                GlobalConfig.productSalesTypeFilterIds[j + 1] = GlobalConfig.productSalesTypeIds[j];
            }
            // Customer and order pay types have no filter variant; only sales types and
            // salespersons get the extra "all" entry.
            jsonArray = jsonObject2.getJSONArray("customerpaytypes");
            GlobalConfig.customerPayTypeNames = new String[jsonArray.length()];
            GlobalConfig.customerPayTypeIds = new String[jsonArray.length()];
            if (jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); ++i) {
                    JSONObject jsonObject3 = (JSONObject) jsonArray.get(i);
                    GlobalConfig.customerPayTypeNames[i] = jsonObject3.getString("name");
                    GlobalConfig.customerPayTypeIds[i] = jsonObject3.getString("id");
                }
            } else {
                ToastUtils.showToast(BasePager.activity, "未设置任何客户结算方式");
            }
            jsonArray = jsonObject2.getJSONArray("orderpaytypes");
            GlobalConfig.orderPayTypeNames = new String[jsonArray.length()];
            GlobalConfig.orderPayTypeIds = new String[jsonArray.length()];
            if (jsonArray.length() > 0) {
                for (int k = 0; k < jsonArray.length(); ++k) {
                    JSONObject jsonObject3 = (JSONObject) jsonArray.get(k);
                    GlobalConfig.orderPayTypeNames[k] = jsonObject3.getString("name");
                    GlobalConfig.orderPayTypeIds[k] = jsonObject3.getString("id");
                }
            } else {
                ToastUtils.showToast(BasePager.activity, "未设置任何订单结算方式");
            }
            // Salespersons are the only section that shows no toast when empty.
            jsonArray = jsonObject2.getJSONArray("salespersons");
            GlobalConfig.salespersonNames = new String[jsonArray.length()];
            GlobalConfig.salespersonIds = new String[jsonArray.length()];
            for (int l = 0; l < jsonArray.length(); ++l) {
                JSONObject jsonObject3 = (JSONObject) jsonArray.get(l);
                GlobalConfig.salespersonNames[l] = jsonObject3.getString("name");
                GlobalConfig.salespersonIds[l] = jsonObject3.getString("id");
            }
            // The salesperson filter uses id "0" for the "all users" entry, unlike the empty id
            // used for the sales type filter.
            GlobalConfig.salespersonFilterNames = new String[GlobalConfig.salespersonNames.length + 1];
            GlobalConfig.salespersonFilterIds = new String[GlobalConfig.salespersonNames.length + 1];
            GlobalConfig.salespersonFilterNames[0] = "全部用户";
            GlobalConfig.salespersonFilterIds[0] = "0";
            for (int i = 0; i < GlobalConfig.salespersonIds.length; ++i) {
                GlobalConfig.salespersonFilterNames[i + 1] = GlobalConfig.salespersonNames[i];
                GlobalConfig.salespersonFilterIds[i + 1] = GlobalConfig.salespersonIds[i];
            }
            jsonArray = jsonObject2.getJSONArray("lotteryevidence");
            GlobalConfig.lotteryEvidenceNames = new String[jsonArray.length()];
            GlobalConfig.lotteryEvidenceIds = new String[jsonArray.length()];
            if (jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); ++i) {
                    JSONObject jsonObject3 = jsonArray.getJSONObject(i);
                    GlobalConfig.lotteryEvidenceNames[i] = jsonObject3.getString("name");
                    GlobalConfig.lotteryEvidenceIds[i] = jsonObject3.getString("id");
                }
            } else {
                ToastUtils.showToast(BasePager.activity, "未设置任何兑奖凭据");
            }
            jsonArray = jsonObject2.getJSONArray("lotterypay");
            GlobalConfig.lotteryPayNames = new String[jsonArray.length()];
            GlobalConfig.lotteryPayIds = new String[jsonArray.length()];
            if (jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); ++i) {
                    JSONObject jsonObject3 = jsonArray.getJSONObject(i);
                    GlobalConfig.lotteryPayNames[i] = jsonObject3.getString("name");
                    GlobalConfig.lotteryPayIds[i] = jsonObject3.getString("id");
                }
            } else {
                ToastUtils.showToast(BasePager.activity, "未设置任何兑奖方式");
            }
            // Builds ProductInfo objects for the static product list alongside the name and id
            // arrays; every listed field must exist in each product or parsing stops at that
            // product.
            products = new ArrayList<ProductInfo>();
            jsonArray = jsonObject2.getJSONArray("products");
            GlobalConfig.productNames = new String[jsonArray.length()];
            GlobalConfig.productIds = new String[jsonArray.length()];
            if (jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); ++i) {
                    JSONObject jsonObject3 = jsonArray.getJSONObject(i);
                    GlobalConfig.productNames[i] = jsonObject3.getString("name");
                    GlobalConfig.productIds[i] = jsonObject3.getString("id");
                    ProductInfo productInfo = new ProductInfo();
                    productInfo.name = jsonObject3.getString("name");
                    productInfo.big_unit = jsonObject3.getString("big_unit");
                    productInfo.buy_price = jsonObject3.getDouble("buy_price");
                    productInfo.sale_price = jsonObject3.getDouble("sale_price");
                    productInfo.barcode = jsonObject3.getString("barcode");
                    productInfo.carton_barcode = jsonObject3.getString("carton_barcode");
                    productInfo.id = jsonObject3.getInt("id");
                    productInfo.ratio = jsonObject3.getInt("ratio");
                    productInfo.sort = jsonObject3.getInt("sort");
                    productInfo.status = jsonObject3.getInt("status");
                    productInfo.type = jsonObject3.getInt("type");
                    productInfo.longpinyin = jsonObject3.getString("longpinyin");
                    productInfo.model = jsonObject3.getString("model");
                    productInfo.shortpinyin = jsonObject3.getString("shortpinyin");
                    productInfo.small_unit = jsonObject3.getString("small_unit");
                    productInfo.stock = jsonObject3.getInt("stock");
                    productInfo.remark = jsonObject3.getString("remark");
                    productInfo.description = jsonObject3.getString("description");
                    products.add(productInfo);
                }
            } else {
                ToastUtils.showToast(BasePager.activity, "未设置任何产品!");
            }
            // GlobalConfig.products is updated only after every product parsed.
            GlobalConfig.products = products.toArray();
        } catch (JSONException e) {
            LogUtils.info("JSON解析错误: MainActivity解析产品数据出错");
            e.printStackTrace();
        }
    }

    /**
     * Null-aware string equality: two nulls are equal, and a null never equals a non-null string.
     */
    private boolean safeEquals(String str1, String str2) {
        if (str1 == null) {
            return str2 == null;
        } else {
            return str1.equals(str2);
        }
    }

    /**
     * Uses cached init data at once when present, then asks the server for its MD5 and downloads
     * again only when the hash differs from the stored one.
     */
    public static void loadInitData() {
        // The cache key joins serverDomain, userId and the request path, so each user on each
        // server has its own cached copy.
        String initData = CacheFileIo.readFile(serverDomain + userId + "/global/initdata?client=android");
        if (LabelUtils.isBlank(initData)) {
            downloadInitData();
        } else {
            // Parsing the cached copy first means GlobalConfig is filled without waiting for the
            // network; the callbacks below may parse again later.
            parseInitData(initData);
            RequestParams params = new RequestParams(serverDomain + "/global/initdata?client=md5");
            x.http().get(params, new Callback.CommonCallback<String>() {
                @Override
                public void onSuccess(String md5) {
                    // Compares with the hash saved after the last successful download; with none
                    // stored the default is empty, so a non-empty server hash forces a download.
                    if (!md5.equals(PreferenceUtils.getString2(ViewUtils.getContext(), "initdata_md5", ""))) {
                        // The new hash is stored only once the download succeeds.
                        pendingInitDataMd5 = md5;
                        downloadInitData();
                    } else {
                        // Hash unchanged: the cached file is read and parsed again, repeating the
                        // parse already done above.
                        String initData = CacheFileIo.readFile(serverDomain + userId + "/global/initdata?client=android");
                        parseInitData(initData);
                    }
                }

                @Override
                public void onError(Throwable arg0, boolean arg1) {
                }

                @Override
                public void onCancelled(Callback.CancelledException arg0) {
                }

                @Override
                public void onFinished() {
                }
            });
        }
    }

    /**
     * Fetches full init data, caches it under the same key loadInitData reads, and parses it; the
     * callbacks run asynchronously, so GlobalConfig is updated some time after this returns.
     */
    public static void downloadInitData() {
        RequestParams params = new RequestParams(serverDomain + "/global/initdata?client=android");
        x.http().get(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String initData) {
                CacheFileIo.writeFile(initData, serverDomain + userId + "/global/initdata?client=android");
                // A pending hash exists only when loadInitData found a changed MD5; storing it
                // after the file write means the hash never outlives the data it describes.
                if (pendingInitDataMd5 != null) {
                    PreferenceUtils.putString2(ViewUtils.getContext(), "initdata_md5", pendingInitDataMd5);
                    pendingInitDataMd5 = null;
                }
                parseInitData(initData);
            }

            @Override
            public void onError(Throwable arg0, boolean arg1) {
            }

            @Override
            public void onCancelled(Callback.CancelledException arg0) {
            }

            @Override
            public void onFinished() {
            }
        });
    }

    /**
     * Decides whether a new fix should replace the current best, first by age and then by
     * accuracy, where a larger getAccuracy value means a less accurate fix.
     */
    protected boolean isBetterLocation(Location location, Location currentBestLocation) {
        if (currentBestLocation == null) {
            return true;
        }
        long timeDelta = location.getTime() - currentBestLocation.getTime();
        // Beyond a 2000 ms gap age wins outright: a fix more than 2 s newer is always taken and
        // one more than 2 s older is always rejected.
        boolean isSignificantlyNewer = timeDelta > 2000;
        boolean isSignificantlyOlder = timeDelta < -2000;
        boolean isNewer = timeDelta > 0;
        if (isSignificantlyNewer) {
            return true;
        } else if (isSignificantlyOlder) {
            return false;
        }
        // Within the 2 s window accuracy decides; the difference is cast to int, so sub-metre
        // differences count as equal.
        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;
        boolean isFromSameProvider = safeEquals(location.getProvider(), currentBestLocation.getProvider());
        if (isMoreAccurate) {
            return true;
        } else if (isNewer && !isLessAccurate) {
            return true;
        } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Must run after pager and tabGroup are assigned, because it sets the adapter and listeners on
     * them.
     */
    public void initPages() {
        pages = new ArrayList<BasePager>();
        pages.add(new OverviewPage(this));
        pages.add(new TabbedMainPager(this));
        pages.add(new VisitPage(this));
        pages.add(new SalesPage(this));
        pages.add(new TabbedSecondPager(this));
        // 为ViewPager设置适配器
        pager.setAdapter(new MainPagerAdapter());

        // 底部Tab选项被选中的时候
        tabGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            // Each tab id maps to the page index matching the order pages were added; an unknown
            // id leaves the pager where it is.
            public void onCheckedChanged(RadioGroup arg0, int activedId) {
                switch (activedId) {
                    case R.id.rb_tool:
                        pager.setCurrentItem(0, false); // 第一个参数表示要跳转的页面
                        // false表示取消跳转滚动动画
                        break;
                    case R.id.rb_customer:
                        pager.setCurrentItem(1, false);
                        break;
                    case R.id.rb_visit:
                        pager.setCurrentItem(2, false);
                        break;
                    case R.id.rb_sales:
                        pager.setCurrentItem(3, false);
                        break;
                    case R.id.rb_purchase:
                        pager.setCurrentItem(4, false);
                        break;
                    default:
                        break;
                }
            }
        });

        // Only the first page loads at start; the others load when selected, through the
        // page-change listener below.
        pages.get(0).loadData(); // 加载效率工具页面

        // 设置ViewPager的滑动监听,加载相应页的数据
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrollStateChanged(int arg0) {
            }

            public void onPageScrolled(int position, float arg1, int arg2) {
            }

            // Runs loadData each time a page is selected, so revisiting a page loads its data
            // again.
            public void onPageSelected(int pos) {
                pages.get(pos).loadData();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 崩溃日志上报
        CrashReporter.init(this, "http://www.salesapp.example/androidcrash/report.php");
        x.view().inject(this);

        //实例化LocationManager对象
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // 要先设置字体style, 再setContentView
        switch (PreferenceUtils.getInt2(this, "font_size", 16)) {
            case 15:
                setTheme(R.style.Font15Theme);
                break;
            case 17:
                setTheme(R.style.Font17Theme);
                break;
            case 18:
                setTheme(R.style.Font18Theme);
                break;
            default:
                setTheme(R.style.Font16Theme);
                break;
        }
        // setTheme has to come before setContentView, since the theme affects only views inflated
        // after it is set.
        setContentView(R.layout.activity_main);

        //获取整型字号
        TypedValue typedValue = new TypedValue();
        // Resolves a style resource through the theme, reads its textSize in pixels (-1 if
        // absent), and passes that through ViewUtils.spToPx before storing it.
        getTheme().resolveAttribute(R.style.Font15Theme, typedValue, true);
        int[] atts = {android.R.attr.textSize};
        TypedArray array = this.obtainStyledAttributes(typedValue.resourceId, atts);
        MainActivity.textSizePx = ViewUtils.spToPx(this, array.getDimensionPixelSize(0, -1));
        array.recycle();

        // The pager and tab group must be found before initPages, which uses both.
        pager = (NoScrollViewPager) findViewById(R.id.vp_content);
        tabGroup = (RadioGroup) this.findViewById(R.id.rg_group); // 底部tab容器
        tabGroup.findViewById(R.id.rb_purchase).setVisibility(View.VISIBLE);
        // 初始化所有模块
        initPages();
        // 获取当前用户ID，serverDomain， compayLetterName
        userId = PreferenceUtils.getString2(getApplicationContext(), "user_id", "");
        serverDomain = PreferenceUtils.getString2(getApplicationContext(), "domain", "http://demo.salesapp.example");
        companyLetter = PreferenceUtils.getString2(getApplicationContext(), "companyLetterName", "");

        // 振动器对象和传感器对象
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        vibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);

        // 位置权限
        int locationPermissionCheck = ContextCompat.checkSelfPermission(MainActivity.this, android.Manifest.permission.ACCESS_FINE_LOCATION);
        // A permission is queued only when it is not yet granted and the system says no rationale
        // is needed.
        if (locationPermissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                queuePermissionRequest(android.Manifest.permission.ACCESS_FINE_LOCATION, locationRequestCode);
            }
        }

        // 相机权限
        int cameraPermissionCheck = ContextCompat.checkSelfPermission(MainActivity.this, android.Manifest.permission.CAMERA);
        if (cameraPermissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.CAMERA)) {
                queuePermissionRequest(android.Manifest.permission.CAMERA, cameraRequestCode);
            }
        }

        // 外部存储权限
        int storagePermissionCheck = ContextCompat.checkSelfPermission(MainActivity.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (storagePermissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                queuePermissionRequest(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, storageRequestCode);
            }
        }

        // 电话权限
        int phonePermissionCheck = ContextCompat.checkSelfPermission(MainActivity.this, android.Manifest.permission.CALL_PHONE);
        if (phonePermissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.CALL_PHONE)) {
                queuePermissionRequest(android.Manifest.permission.CALL_PHONE, callPhoneRequestCode);
            }
        }
        // Starts the chain: only the first queued permission is requested here, and
        // onRequestPermissionsResult asks for the next one.
        requestNextPermission();
    }

    /**
     * Adds to the same position in both queues so the permission and its request code stay paired.
     */
    private void queuePermissionRequest(String permission, int requestCode) {
        pendingPermissions.add(permission);
        pendingRequestCodes.add(requestCode);
    }

    /**
     * Removes and requests the head of the queue, one permission per dialog; with an empty queue
     * nothing happens, which ends the chain.
     */
    private void requestNextPermission() {
        if (!pendingPermissions.isEmpty()) {
            ActivityCompat.requestPermissions(this, new String[]{pendingPermissions.remove(0)}, pendingRequestCodes.remove(0));
        }
    }

    /**
     * 当用户第一次返回的时候，给出提示信息
     * 当用户第二次快速点击的时候，退出应用程序。
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Key code 4 is the back key; every other key goes to the default handling.
        if (keyCode == 4) {
            //连续点击2次返回键，在500毫秒中，就退出应用程序
            if (System.currentTimeMillis() - lastBackPressTime > 500) {
                lastBackPressTime = System.currentTimeMillis();//记录第一次点击的时间
                if (pager.getCurrentItem() == 0) {
                    ToastUtils.showToast(this, "双击返回键退出登录");
                }
                if (pager.getCurrentItem() < 0)
                    System.exit(0);
            } else {
                System.exit(0);
            }
            // Steps the pager back one page; on page 0 this asks for index -1, which ViewPager
            // clamps to 0.
            pager.setCurrentItem(pager.getCurrentItem() - 1);
            RadioButton rbTool = (RadioButton) tabGroup.findViewById(R.id.rb_tool);
            RadioButton rbCustomer = (RadioButton) tabGroup.findViewById(R.id.rb_customer);
            RadioButton rbVisit = (RadioButton) tabGroup.findViewById(R.id.rb_visit);
            RadioButton rbSales = (RadioButton) tabGroup.findViewById(R.id.rb_sales);
            // Syncs the tab bar with the new page. Example: back from page 3 lands on page 2, so 2
            // + 1 == 3 checks the visit tab. No branch checks the purchase tab, because back never
            // lands on page 4.
            if (pager.getCurrentItem() + 1 == 1)
                rbTool.setChecked(true);
            else if (pager.getCurrentItem() + 1 == 2)
                rbCustomer.setChecked(true);
            else if (pager.getCurrentItem() + 1 == 3)
                rbVisit.setChecked(true);
            else if (pager.getCurrentItem() + 1 == 4)
                rbSales.setChecked(true);
            // Returning true consumes the back key, so the activity is never finished by the
            // default back handling.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removes location updates when the permission check passes, the same test onResume uses
        // before it requests them.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationManager.removeUpdates(locationListener);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Asks for the next queued permission before handling this result, so the chain goes on
        // whether or not this one was granted.
        requestNextPermission();
        switch (requestCode) {
            // 9001 is the same value as callPhoneRequestCode.
            case 9001: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                } else {
                    // A denied or cancelled request (empty grantResults) shows a custom toast near
                    // the top of the screen built on BasePager.activity.
                    TextView view = new TextView(BasePager.activity);
                    view.setText("无法使用通话功能");

                    Toast toast = new Toast(BasePager.activity);
                    //setGravity方法用于设置位置，此处为上面显示
                    toast.setGravity(Gravity.TOP, 0, 50);
                    toast.setDuration(Toast.LENGTH_SHORT);
                    toast.setView(view); //添加视图文件
                    toast.show();
                }
                return;
            }
            // Location denial shows a red toast placed lower (offset 250) than the call-phone one
            // (offset 50).
            case locationRequestCode: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                } else {
                    TextView view = new TextView(BasePager.activity);
                    view.setText("无定位权限,功能受限");
                    view.setTextColor(Color.RED);

                    Toast toast = new Toast(BasePager.activity);
                    //setGravity方法用于设置位置，此处为上面显示
                    toast.setGravity(Gravity.TOP, 0, 250);
                    toast.setDuration(Toast.LENGTH_SHORT);
                    toast.setView(view); //添加视图文件
                    toast.show();
                }
                return;
            }
            // Camera and storage results need no handling here beyond moving the queue on.
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (sensorManager != null) {
            // The shake listener is registered on every resume and unregistered in onStop.
            sensorManager.registerListener(shakeListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Subscribes to both network and GPS with zero minimum time and distance, so every fix
            // reaches the listener, and isBetterLocation picks among them.
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (sensorManager != null) {
            sensorManager.unregisterListener(shakeListener); // 监听取消
        }
    }

    /**
     * Waits 500 ms in the background and then, on the UI thread, asks the server whether this
     * account is logged in elsewhere; it reads everything through BasePager.activity, which must
     * be set before execute.
     */
    public static class DuplicateLoginTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The device's ANDROID_ID is sent as the id, so the server compares devices rather
            // than users.
            final String deviceId = Settings.Secure.getString(BasePager.activity.getContentResolver(), Settings.Secure.ANDROID_ID);
            // Reads the domain from preferences rather than the static serverDomain, so it works
            // even before onCreate has set that field.
            RequestParams params = new RequestParams(PreferenceUtils.getString2(BasePager.activity, "domain", "http://demo.salesapp.example") + "/user/duplicatelogin");
            params.addBodyParameter("id", deviceId);
            params.addBodyParameter("client", "android");
            x.http().post(params, new Callback.CommonCallback<String>() {
                @Override
                public void onSuccess(String arg0) {
                    try {
                        JSONObject returnJsonObject = new JSONObject(arg0);
                        int responseCode = returnJsonObject.getInt("response_code");
                        // Only response code 777 triggers the re-login, and only when the company
                        // preference is not "demo"; the default "demo" means an unset preference
                        // never forces a login.
                        if (responseCode == 777 && !PreferenceUtils.getString2(BasePager.activity, "companyLetterName", "demo").equals("demo")) {
                            Intent intent = new Intent(BasePager.activity, LoginActivity.class);
                            BasePager.activity.startActivity(intent);
                            ToastUtils.showToast(BasePager.activity, "此帐号已在其它地方登录. 请重新登录.");
                        }
                    } catch (JSONException e) {
                        // A malformed response is only logged; the user stays on the current
                        // screen.
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(Throwable arg0, boolean arg1) {
                }

                @Override
                public void onCancelled(Callback.CancelledException arg0) {
                }

                @Override
                public void onFinished() {
                }
            });
            super.onPostExecute(result);
        }
    }

    /*
     * 自定义适配器类
     */
    class MainPagerAdapter extends PagerAdapter {
        // 生成条目
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = pages.get(position).view;
            container.addView(view);

            // The view itself is the key object, so isViewFromObject can compare by identity.
            return view;
        }

        // 条目总数
        @Override
        public int getCount() {
            // Follows the size of the static pages list, five after initPages.
            return pages.size();
        }

        // 判断view与对象是否为同一个
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        // 删除条目的时候
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removing only detaches the view; the page keeps it, so instantiateItem can add the
            // same view again later.
            container.removeView((View) object);
        }

    }
}
