/*
 * Shows a salesperson's customer visits over a date range and records new visits. createView
 * builds the header with a default range taken from the "visitPeroid" preference, and adds a
 * filter dialog. loadData shows the cached response's header and passes its visits array to
 * parseVisits. checkVisitMd5 then asks the server for a digest and calls loadVisitsFromServer only
 * when it differs from the stored "visit_md5"; that call fetches and re-caches the full response.
 * showAddVisitDialog gathers product lines, up to six photos returned through the static
 * showPhoto, and the current location, then posts the visit. VisitAdapter draws each VisitInfo
 * with its customer's details; subclasses set url and fill the empty hooks.
 */
package com.lansafen.derick.visit;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lansafen.derick.R;
import com.lansafen.derick.app.BasePager;
import com.lansafen.derick.domain.CustomerInfo;
import com.lansafen.derick.domain.VisitInfo;
import com.lansafen.derick.global.GlobalConfig;
import com.lansafen.derick.tabs.VisitPage;
import com.lansafen.derick.customer.CustomerBase;
import com.lansafen.derick.ui.activity.MainActivity;
import com.lansafen.derick.util.ChoiceDialog;
import com.lansafen.derick.util.DateUtils;
import com.lansafen.derick.util.DbHelper;
import com.lansafen.derick.util.LabelUtils;
import com.lansafen.derick.util.LogUtils;
import com.lansafen.derick.util.MapUtils;
import com.lansafen.derick.util.Md5Utils;
import com.lansafen.derick.util.PhotoUploader;
import com.lansafen.derick.util.PhotoUtils;
import com.lansafen.derick.util.PreferenceUtils;
import com.lansafen.derick.util.ToastUtils;
import com.lansafen.derick.util.ViewUtils;
import com.lansafen.derick.view.TouchZoomImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * Base pager for visit lists. Subclasses supply url and override parseVisits, openMap,
 * onBeforeLoad and onLoadFinished; everything else here is shared.
 */
public class VisitBase extends BasePager {
    protected PullToRefreshListView listView;
    protected VisitAdapter adapter;
    protected TextView userNameView, fromDateView, toDateView, mapView, quantityView, filterView;
    protected RelativeLayout noDataLayout, loadingLayout;
    protected LinearLayout titleLayout, menuLayout;
    protected String mapMarkers = "";
    /**
     * startDate and endDate hold the range picked in the filter dialog, and userName and userId
     * hold the picked user. Requests append "&client=android" or "&client=md5" straight onto url,
     * so any query string must already be part of url.
     */
    protected String startDate, endDate, userName, userId, url;
    private CustomerInfo customer;
    private LinearLayout productAddLayout, addedProductLayout;
    private EditText remarkEdit;
    /**
     * Range reported by the server in its last response ("from_date" and "to_date"). These are
     * static, so all instances share them. The filter dialog falls back to them when startDate or
     * endDate is blank.
     */
    protected static String fromDate, toDate;
    /**
     * One entry per photo kind, in the same order as photoResIds: door, display, product, poster,
     * competitive, other. An empty slot holds "," and a taken one holds the file name plus ",".
     * Joining all six gives one comma-separated list, for example ",a.jpg,,,,," when only the
     * second slot is filled, or ",,,,,," when none are.
     */
    private static String[] photoPaths = new String[6];
    /**
     * Static because the static showPhoto must reach them after a capture. They stay null until
     * showAddVisitDialog fills them, so showPhoto only works once that dialog has been opened.
     */
    private static ImageView[] photoViews, photoDeleteViews;
    private String[] photoLabels;
    private static int[] photoResIds;
    /**
     * Number of product rows in the add dialog. The submit loop reads rows 1 to productCount by
     * computed id, so this must match the rows actually added.
     */
    private int productCount;
    private HashMap<String, String> extras;
    /**
     * Location last drawn by locationUpdater. A new fix is rendered only when MainActivity's
     * coordinates differ from these.
     */
    private double lastLatitude, lastLongitude;
    private Handler handler;
    /**
     * locationUpdater polls the shared location and reposts itself. locationStopper removes those
     * pending posts when the dialog is dismissed.
     */
    private Runnable locationUpdater, locationStopper;

    public VisitBase(Activity activity) {
        super(activity);
    }

    /**
     * Makes free text fit inside a double-quoted script string in the map markup. htmlEncode turns
     * quotes and angle brackets into entities, so a quote in a name cannot close the string.
     * Backslashes are doubled before CR and LF become \r and \n; done the other way round, the new
     * backslashes would be doubled too. For example, a"b, a line break, then c becomes
     * a&quot;b\nc. A null argument becomes the text "null".
     */
    private static String encodeMapText(String value) {
        return TextUtils.htmlEncode(String.valueOf(value))
                .replace("\\", "\\\\")
                .replace("\r", "\\r")
                .replace("\n", "\\n");
    }

    /**
     * Routes a captured photo back into the add dialog. id is the view id that was passed to
     * PhotoUtils.startCaptureActivity, and it is matched against photoResIds to find the slot. If
     * no slot matches, nothing changes.
     */
    public static void showPhoto(int id, final String customerName, String photo) {
        // Photos are read from the "derick" folder under external storage.
        // BitmapFactory.decodeFile returns null when the file cannot be decoded, and the slot then
        // shows no image.
        Bitmap bitmap = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory() + "/derick/" + photo);
        for (int i = 0; i < photoResIds.length; i++) {
            if (id == photoResIds[i]) {
                bindPhotoSlot(photoViews[i], photoDeleteViews[i], customerName, photo, bitmap, photoResIds[i], i);
                break;
            }
        }
    }

    /**
     * Fills one photo slot. It shows the bitmap, records the file in photoPaths[index] and reveals
     * the delete icon. Tapping the image opens it full-screen and zoomable. Tapping delete puts
     * the camera icon back and re-arms a capture for the same view id, so a new photo lands in the
     * same slot.
     */
    private static void bindPhotoSlot(final ImageView imageView, final ImageView deleteView, final String customerName, final String photo, final Bitmap bitmap, final int photoResId, final int index) {
        imageView.setImageBitmap(bitmap);
        // The trailing comma keeps the joined list aligned with the six slots. Submit treats a
        // slot shorter than 5 characters as empty, so "," fails the required-photo check and
        // "a.jpg," passes.
        photoPaths[index] = photo + ",";
        deleteView.setVisibility(View.VISIBLE);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Full-screen light dialog with no title bar, used as a photo viewer over the
                // whole activity.
                Dialog dialog = new Dialog(activity, android.R.style.Theme_Light);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.photo_view);
                ((TouchZoomImageView) dialog.findViewById(R.id.big_photo)).setImageBitmap(bitmap);
                dialog.show();
            }
        });
        deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // FIT_CENTER suits the small camera icon that replaces the photo.
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                imageView.setImageResource(R.mipmap.icon_camera_large);
                deleteView.setVisibility(View.GONE);
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        PhotoUtils.startCaptureActivity(photoResId, "visit", "yes", customerName);
                    }
                });
            }
        });
    }

    /**
     * Builds the visit list screen. It wires pull-to-refresh, finds the header views, computes the
     * default date range from the "visitPeroid" preference, and attaches the filter and map
     * handlers. The returned view holds every field that loadData and loadVisitsFromServer later
     * write to.
     */
    @Override
    public View createView() {
        View view = View.inflate(activity, R.layout.visit_list, null);
        listView = (PullToRefreshListView) view.findViewById(R.id.lv_customer_list);
        // Pulling down and pulling up do the same thing: RefreshTask waits briefly and then calls
        // checkVisitMd5, so a pull reloads only when the server's digest has changed.
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                new RefreshTask(refreshView).execute();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                new RefreshTask(refreshView).execute();
            }
        });
        titleLayout = (LinearLayout) view.findViewById(R.id.visit_list_title);
        menuLayout = (LinearLayout) view.findViewById(R.id.visit_list_menu);
        noDataLayout = (RelativeLayout) view.findViewById(R.id.rl_no_data);
        loadingLayout = (RelativeLayout) view.findViewById(R.id.rl_loading);
        view.findViewById(R.id.visit_sort).setVisibility(View.GONE); //拜访页面无排序字样
        //查询范围, 查询用户名
        userNameView = (TextView) view.findViewById(R.id.visit_list_user);
        fromDateView = (TextView) view.findViewById(R.id.visit_list_from_date);
        fromDateView.setTextSize(MainActivity.textSizePx - 2);
        ((TextView) view.findViewById(R.id.visit_list_between)).setTextSize(MainActivity.textSizePx - 2);
        toDateView = (TextView) view.findViewById(R.id.visit_list_to_date);
        toDateView.setTextSize(MainActivity.textSizePx - 2);
        String from = "", to = "";
        // The period is stored as a string with default "7"; Integer.parseInt throws if it is not
        // a number. Values 10, 15 and 30 pick thirds, halves or the whole of the current month.
        // Any other value, including 7, falls to the weekly default case.
        final int period = Integer.parseInt(PreferenceUtils.getString2(activity, "visitPeroid", "7"));
        String today = DateUtils.today();
        // DateUtils.today() is split on "-", and index 2 is read as the day of the month, so it
        // must use the yyyy-MM-dd form.
        String[] todayDate = today.split("-");
        int day = Integer.parseInt(todayDate[2]);
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // Worked example for period 10: day 14 gives from -11 to -20, and day 25 gives from -21 to
        // the month's last day. The calendar still holds the current date, so getActualMaximum
        // returns the length of this month (28 to 31).
        switch (period) {
            case 10:
                if (day > 0 && day <= 10) {
                    from = todayDate[0] + "-" + todayDate[1] + "-01";
                    to = todayDate[0] + "-" + todayDate[1] + "-10";
                }
                if (day > 10 && day <= 20) {
                    from = todayDate[0] + "-" + todayDate[1] + "-11";
                    to = todayDate[0] + "-" + todayDate[1] + "-20";
                }
                if (day > 20) {
                    from = todayDate[0] + "-" + todayDate[1] + "-21";
                    int maxDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
                    calendar.set(Calendar.DAY_OF_MONTH, maxDay);
                    to = sdf.format(calendar.getTime());
                }
                break;
            // Period 15 gives halves: day 9 gives -01 to -15, and day 16 or later gives -16 to the
            // month's last day, found as in the case above.
            case 15:
                if (day > 0 && day <= 15) {
                    from = todayDate[0] + "-" + todayDate[1] + "-01";
                    to = todayDate[0] + "-" + todayDate[1] + "-15";
                }
                if (day > 15) {
                    from = todayDate[0] + "-" + todayDate[1] + "-16";
                    int maxDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
                    calendar.set(Calendar.DAY_OF_MONTH, maxDay);
                    to = sdf.format(calendar.getTime());
                }
                break;
            // Period 30 always spans the whole current month, from -01 to the last day.
            case 30:
                from = todayDate[0] + "-" + todayDate[1] + "-01";
                int maxDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
                calendar.set(Calendar.DAY_OF_MONTH, maxDay);
                to = sdf.format(calendar.getTime());
                break;
            default:
                // Calendar counts Sunday as day 1 and Saturday as day 7. On Wednesday (4) the
                // offsets are 1-4-6 = -9 and 7-4-6 = -3, giving the Monday and Sunday of the week
                // before. On Sunday (1) they are -6 and 0, so the range is the Monday-to-Sunday
                // week ending today.
                Calendar cal_1 = Calendar.getInstance();
                Calendar cal_2 = Calendar.getInstance();
                int dayWeek = cal_1.get(Calendar.DAY_OF_WEEK); // 获得当前日期是一个星期的第几天
                cal_1.add(Calendar.DATE, 1 - dayWeek - 6); // 获得上周星期一的日期
                cal_2.add(Calendar.DATE, 7 - dayWeek - 6); // 获得上周星期日的日期
                sdf = new SimpleDateFormat("yyyy-MM-dd");
                from = sdf.format(cal_1.getTime());
                to = sdf.format(cal_2.getTime());
                break;
        }
        fromDateView.setText(from);
        toDateView.setText(to);
        // The computed range becomes the current filter; the filter dialog reads startDate and
        // endDate back when it opens.
        startDate = from;
        endDate = to;

        quantityView = (TextView) view.findViewById(R.id.visit_quantity);
        quantityView.setTextSize(MainActivity.textSizePx - 2);
        mapView = (TextView) view.findViewById(R.id.visit_map);
        mapView.setTextSize(MainActivity.textSizePx - 2);
        filterView = (TextView) view.findViewById(R.id.visit_filter);
        filterView.setTextSize(MainActivity.textSizePx - 2);
        // Opens the filter dialog. Before showing it, the current range and user are copied into
        // both the dialog and the page header. Confirming starts a reload; cancelling keeps any
        // dates or user already picked, because the pickers write the fields directly.
        filterView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setCustomTitle(ViewUtils.createBoldTextView(activity, "筛选拜访"));
                View view1 = View.inflate(activity, R.layout.visit_filter, null);
                final TextView fromTV = (TextView) view1.findViewById(R.id.tv_visit_from_date);
                // A blank startDate falls back to the server-reported fromDate; the end date below
                // falls back to toDate in the same way.
                if (LabelUtils.isBlank(startDate)) {
                    fromTV.setText(fromDate);
                    fromDateView.setText(fromDate);
                } else {
                    fromTV.setText(startDate);
                    fromDateView.setText(startDate);
                }
                final TextView toTV = (TextView) view1.findViewById(R.id.tv_visit_to_date);
                if (LabelUtils.isBlank(endDate)) {
                    toTV.setText(toDate);
                    toDateView.setText(toDate);
                } else {
                    toTV.setText(endDate);
                    toDateView.setText(endDate);
                }
                final TextView userTV = (TextView) view1.findViewById(R.id.tv_visit_user);
                // The user picker row is made visible only when the "rights" setting contains
                // "拜访管理".
                if (DbHelper.getSettingValue("rights", "").contains("拜访管理")) {
                    view1.findViewById(R.id.ll_user).setVisibility(View.VISIBLE);
                }
                // With no user picked, both labels read "全部用户".
                if (LabelUtils.isBlank(userName)) {
                    userTV.setText("全部用户");
                    userNameView.setText("全部用户");
                } else {
                    userTV.setText(userName);
                    userNameView.setText(userName);
                }
                // Picking a start date also fills in the end date, so one tap sets the whole
                // range. The picker opens on today's date.
                fromTV.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        final Calendar calendar = Calendar.getInstance();
                        new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int month, int day) {
                                // DatePicker months are 0-based, hence the +1. Month and day are
                                // zero-padded to build a yyyy-MM-dd string.
                                month = month + 1;
                                String m = month < 10 ? "0" + month : "" + month,
                                        d = day < 10 ? "0" + day : "" + day;
                                String date = year + "-" + m + "-" + d;
                                //筛选条件的起始日期
                                fromDateView.setText(date);
                                fromTV.setText(date);
                                startDate = date;
                                //自动设置筛选条件的结束日期
                                int left = Integer.parseInt(d);
                                String toDate;
                                if (left > 20) {
                                    int lastDay = DateUtils.daysInMonth(year, month);
                                    toDate = "" + Integer.parseInt(DateUtils.toUnixSeconds(year + "-" + month + "-" + lastDay, "yyyy-MM-dd"));
                                } else {
                                    toDate = DateUtils.toUnixSeconds(date, "yyyy-MM-dd");
                                    int timestamp = Integer.parseInt(toDate);
                                    //起始日期加上周期天数再减去一天
                                    timestamp += period * 24 * 3600;
                                    timestamp -= 24 * 3600;
                                    toDate = "" + timestamp;
                                }
                                toDate = DateUtils.formatTimestamp(toDate, "yyyy-MM-dd");
                                toDateView.setText(toDate);
                                toTV.setText(toDate);
                                endDate = toDate;
                            }
                        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
                    }
                });
                toTV.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        final Calendar calendar = Calendar.getInstance();
                        new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int month, int day) {
                            }
                        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
                    }
                });
                // Offers the salesperson lists from GlobalConfig. The choice updates the header
                // and dialog labels and stores both the name and the id.
                userTV.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        new ChoiceDialog(activity, "选择用户").showChoices(GlobalConfig.salespersonIds, GlobalConfig.salespersonNames, new ChoiceDialog.OnChoiceListener() {
                            @Override
                            public void onChoose(String selectedId, String selectedValue) {
                                userNameView.setText(selectedValue);
                                userTV.setText(selectedValue);
                                userName = selectedValue;
                                userId = selectedId;
                            }

                            @Override
                            public void onCancel() {
                            }
                        });
                    }
                });
                builder.setView(view1);
                // loadVisitsFromServer only starts an asynchronous request, so this onLoadFinished
                // runs at once. onLoadFinished runs again from the request's onSuccess.
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        loadVisitsFromServer();
                        onLoadFinished();
                    }
                });
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                    }
                });
                builder.show();
            }
        });
        mapView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openMap();
            }
        });
        return view;
    }

    /**
     * Hook for subclasses. visits is the raw text of the JSON array that follows "visits": in the
     * response, with the outer object's final character removed.
     */
    protected void parseVisits(String visits) {
    }

    /**
     * Tries the cache first, then refreshes in the background. With no cached response it goes
     * straight to the server. Otherwise the cached header and visits are shown, and checkVisitMd5
     * reloads only if the server data has changed. onBeforeLoad can run several times in one pass,
     * since each load method also calls it.
     */
    @Override
    public void loadData() {
        super.loadData();
        onBeforeLoad();
        // The cache key is the MD5 of url + "?client=android" + the user id. loadVisitsFromServer
        // writes under the same key, so each user and each url keep a separate copy.
        String cache = helper.getString(Md5Utils.md5(url + "?client=android" + MainActivity.userId));
        if (LabelUtils.isBlank(cache)) {
            loadVisitsFromServer();
        } else {
            try {
                JSONObject jsonObject = new JSONObject(cache);
                fromDateView.setText(jsonObject.getString("from_date"));
                fromDate = jsonObject.getString("from_date");
                toDateView.setText(jsonObject.getString("to_date"));
                toDate = jsonObject.getString("to_date");
                quantityView.setText("已访客户 " + jsonObject.getString("total"));
                titleLayout.setVisibility(View.VISIBLE);
                menuLayout.setVisibility(View.VISIBLE);
            } catch (JSONException e) {
                // A cached header that does not parse is deleted and fetched again, so a bad entry
                // is not read on every load.
                e.printStackTrace();
                LogUtils.info("JSON解析错误: VisitBase解析页面头部缓存数据出错");
                helper.remove(Md5Utils.md5(url + "?client=android" + MainActivity.userId));
                loadVisitsFromServer();
                return;
            }
            //截取"visits"之后的拜访记录数组
            String[] jsons = cache.split("\"visits\":");
            // Everything after the first "visits": is taken, and its last character, the outer
            // object's closing brace, is dropped. For {"total":3,"visits":[...]} this yields
            // [...]. It relies on "visits" being the last key, with nothing after the closing
            // bracket but the brace. Without that key, jsons[1] throws.
            String visits = jsons[1].substring(0, jsons[1].length() - 1);
            parseVisits(visits);
            checkVisitMd5();
        }
    }

    /**
     * Asks the server (url + "&client=md5") for a digest of the current data. The cached list is
     * kept unless the digest differs from the one stored in "visit_md5". Errors and cancellations
     * are ignored, so a failed check leaves the cached list on screen.
     */
    protected void checkVisitMd5() {
        onBeforeLoad();
        RequestParams params = new RequestParams(url + "&client=md5");
        x.http().get(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                // The first check always differs, because the stored digest defaults to "". The
                // new digest is stored before the reload starts.
                if (!result.equals(PreferenceUtils.getString2(activity, "visit_md5", ""))) {
                    PreferenceUtils.putString2(activity, "visit_md5", result);
                    loadVisitsFromServer();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {

            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });
    }

    /**
     * Fetches the full response, shows a loading layer meanwhile, then fills the header, hands the
     * visits array to parseVisits and calls onLoadFinished.
     */
    protected void loadVisitsFromServer() {
        loadingLayout.setVisibility(View.VISIBLE);
        onBeforeLoad();
        RequestParams params = new RequestParams(url + "&client=android");
        x.http().get(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                // The raw response is cached before it is parsed. If the header then fails to
                // parse, the catch below deletes that entry, so a bad response is not replayed
                // from the cache.
                loadingLayout.setVisibility(View.GONE);
                //总记录写入缓存
                helper.putString(Md5Utils.md5(url + "?client=android" + MainActivity.userId), result);
                try {
                    //写入从服务器获取到的头部数据
                    JSONObject jsonObject = new JSONObject(result);
                    fromDate = jsonObject.getString("from_date");
                    toDate = jsonObject.getString("to_date");
                    fromDateView.setText(fromDate);
                    toDateView.setText(toDate);
                    // "total" fills the visited-customer count shown beside the range.
                    quantityView.setText("已拜访客户 " + jsonObject.getString("total"));
                    titleLayout.setVisibility(View.VISIBLE);
                    menuLayout.setVisibility(View.VISIBLE);
                } catch (JSONException e) {
                    e.printStackTrace();
                    LogUtils.info("JSON解析错误: VisitBase解析页面头部数据出错");
                    helper.remove(Md5Utils.md5(url + "?client=android" + MainActivity.userId));
                    return;
                }
                // The visits array is cut out of the response text in the same way as in loadData.
                String[] jsons = result.split("\"visits\":");
                String visits = jsons[1].substring(0, jsons[1].length() - 1);
                parseVisits(visits);
                onLoadFinished();
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // Clearing the stored digest makes the next checkVisitMd5 see a mismatch, so a
                // failed load is retried on the next refresh.
                PreferenceUtils.putString2(activity, "visit_md5", "");
                loadingLayout.setVisibility(View.GONE);
            }

            @Override
            public void onCancelled(CancelledException cex) {
            }

            @Override
            public void onFinished() {
            }
        });
    }

    /**
     * Hook for the map button in the header. It is empty here and overridden by subclasses.
     */
    protected void openMap() {
    }

    /**
     * Hook called at the start of loadData, checkVisitMd5 and loadVisitsFromServer.
     */
    protected void onBeforeLoad() {
    }

    /**
     * Hook called after a successful load and after the filter is confirmed.
     */
    protected void onLoadFinished() {
    }

    /**
     * Opens the full-screen add-visit form for MainActivity.currentCustomer, which must not be
     * null. Submit stays disabled until a location arrives. Product rows, photos, the remark and
     * the location are then checked in a fixed order before /visit/add is posted. Dismissing the
     * dialog stops the location polling.
     */
    public void showAddVisitDialog() {
        final Dialog dialog = new Dialog(activity, android.R.style.Theme_DeviceDefault_Light);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.visit_add);
        Window window = dialog.getWindow();
        window.setGravity(Gravity.LEFT);
        window.setWindowAnimations(R.style.dialog_animation);
        TextView closeView = (TextView) dialog.findViewById(R.id.tv_title);
        closeView.setText("新增拜访");
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        TextView moneyTextView;
        // Stored in the field so the photo, location and submit listeners below read the same
        // customer.
        customer = MainActivity.currentCustomer;
        ((TextView) dialog.findViewById(R.id.customer_name)).setTextSize(MainActivity.textSizePx + 2);
        ((TextView) dialog.findViewById(R.id.customer_name)).setTypeface(Typeface.DEFAULT_BOLD);
        ((TextView) dialog.findViewById(R.id.customer_name)).setText(customer.name);
        final Button submitButton = (Button) dialog.findViewById(R.id.btn_visit_add_submit);
        final TextView locationTV = (TextView) dialog.findViewById(R.id.tv_location);
        submitButton.setText("定位中...");
        submitButton.setEnabled(false);
        moneyTextView = (TextView) dialog.findViewById(R.id.tv_customer_info);
        String circle = activity.getResources().getString(R.string.circle),
                lastVisitDays;
        if (customer.last_visit != 0) {
            // last_visit is in Unix seconds; whole days are counted by integer division. For
            // example, 3 days and 5 hours ago shows "3天前". A last_visit of 0 means the customer
            // has never been visited.
            long days = (System.currentTimeMillis() / 1000 - customer.last_visit) / 24 / 60 / 60;
            lastVisitDays = days + "天前";
        } else {
            lastVisitDays = ":从未";
        }
        // Customers owing more than 1 get a debt entry with the amount in red; others get the same
        // line without it.
        int intDue = Math.round(customer.due);
        if (customer.due > 1) {
            String base = circle + customer.salesperson + circle + customer.getAddDateString() +
                    circle + LabelUtils.getTypeName(customer.type) + LabelUtils.getGradeName(customer.size) +
                    circle + LabelUtils.getStatusName(customer.status) + circle + customer.payment_method +
                    circle + "订单数" + customer.orderNum + circle + "总销售" + Math.round(customer.saleAmt) +
                    circle + "总欠款" + intDue + "元" + circle + "拜访" + lastVisitDays + circle + "备注: " + customer.remark,
                    message = base + "\n地址: " + customer.address +
                            "\n联系人: " + customer.contact + "\n电话: " + customer.phone;
            // The span starts right after the three characters of "总欠款". For intDue 1250, "1250元"
            // has length 5, so end = start + 4. Because setSpan's end is exclusive, only "1250"
            // turns red and "元" keeps its normal colour.
            int start = message.indexOf("总欠款") + 3;
            int end = start + (intDue + "元").length() - 1;
            SpannableStringBuilder builder = new SpannableStringBuilder(message);
            //ForegroundColorSpan为文字前景色，BackgroundColorSpan为文字背景色
            ForegroundColorSpan brownSpan = new ForegroundColorSpan(Color.RED);
            builder.setSpan(brownSpan, start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            moneyTextView.setText(builder);
        } else {
            String base = circle + customer.salesperson + circle + customer.getAddDateString() +
                    circle + LabelUtils.getTypeName(customer.type) + LabelUtils.getGradeName(customer.size) +
                    circle + LabelUtils.getStatusName(customer.status) + circle + customer.payment_method +
                    circle + "订单数" + customer.orderNum + circle + "总销售" + Math.round(customer.saleAmt) +
                    circle + "拜访" + lastVisitDays + circle + "备注: " + customer.remark;
            String message = base + "\n地址: " + customer.address + "\n联系人: " + customer.contact +
                    "\n电话: " + customer.phone;
            moneyTextView.setText(message);
        }
        dialog.findViewById(R.id.order_visit_customer_info).setVisibility(View.GONE);
        extras = new HashMap<>();

        // Init data is loaded on demand if it was never fetched.
        if (GlobalConfig.initData == null) {
            MainActivity.loadInitData();
        }
        // Every slot is reset to "," each time the form opens, so photos from an earlier visit are
        // not sent with this one.
        for (int i = 0; i < 6; i++) {
            photoPaths[i] = ",";
        }
        remarkEdit = (EditText) dialog.findViewById(R.id.visit_add_remark);
        productAddLayout = (LinearLayout) dialog.findViewById(R.id.rl_visit_add_product);
        addedProductLayout = (LinearLayout) dialog.findViewById(R.id.rl_visit_added_product);
        // photoViews, photoDeleteViews, photoResIds, photoLabels and photoSettingNames share one
        // index order. showPhoto and the submit checks rely on index i meaning the same photo kind
        // in all of them.
        photoViews = new ImageView[]{
                (ImageView) dialog.findViewById(R.id.customer_photo_door),
                (ImageView) dialog.findViewById(R.id.customer_photo_display),
                (ImageView) dialog.findViewById(R.id.customer_photo_product),
                (ImageView) dialog.findViewById(R.id.customer_photo_poster),
                (ImageView) dialog.findViewById(R.id.customer_photo_competitive),
                (ImageView) dialog.findViewById(R.id.customer_photo_other)
        };
        photoDeleteViews = new ImageView[]{
                (ImageView) dialog.findViewById(R.id.customer_photo_door_del),
                (ImageView) dialog.findViewById(R.id.customer_photo_display_del),
                (ImageView) dialog.findViewById(R.id.customer_photo_product_del),
                (ImageView) dialog.findViewById(R.id.customer_photo_poster_del),
                (ImageView) dialog.findViewById(R.id.customer_photo_competitive_del),
                (ImageView) dialog.findViewById(R.id.customer_photo_other_del)
        };
        photoResIds = new int[]{
                R.id.customer_photo_door,
                R.id.customer_photo_display,
                R.id.customer_photo_product,
                R.id.customer_photo_poster,
                R.id.customer_photo_competitive,
                R.id.customer_photo_other
        };
        photoLabels = new String[]{
                " : 门头",
                " : 陈列",
                " : 产品",
                " : 广告",
                " : 竞品",
                " : 其它"
        };
        String[] photoSettingNames = new String[]{
                "visit_photo_door",
                "visit_photo_display",
                "visit_photo_product",
                "visit_photo_poster",
                "visit_photo_competitive",
                "visit_photo_other"
        };
        // A setting value of "1" marks that photo as required. The slot gets a red background, and
        // submit refuses while the slot is empty.
        for (int i = 0; i < photoViews.length; i++) {
            if (DbHelper.getSettingValue(photoSettingNames[i], "").equals("1")) {
                photoViews[i].setBackgroundResource(R.drawable.camera_background_red);
            }
            final int index = i;
            photoViews[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The view id travels with the capture request, so showPhoto can find the slot
                    // again. The name passed is the customer's name plus the slot label, such as "
                    // : 门头".
                    PhotoUtils.startCaptureActivity(photoResIds[index], "visit", "yes", customer.name + photoLabels[index]);
                }
            });
        }
        //自动获取位置
        locationTV.setTextSize(MainActivity.textSizePx - 2);
        // The handler is bound to the looper of the thread that opens the dialog, so the updater
        // touches the views on that thread.
        handler = new Handler();
        // Reposts itself every 3000 ms before doing any work, so polling goes on until
        // locationStopper removes it. While both coordinates are 0 the form keeps "定位中..." and a
        // disabled submit. The first real fix enables submit and shows the compass direction,
        // clock direction and distance to the customer's stored GPS point.
        locationUpdater = new Runnable() {
            @Override
            public void run() {
                handler.postDelayed(locationUpdater, 3000);
                if (MainActivity.latitude != 0 && MainActivity.longitude != 0) {
                    if (lastLatitude != MainActivity.latitude || lastLongitude != MainActivity.longitude) {
                        lastLatitude = MainActivity.latitude;
                        lastLongitude = MainActivity.longitude;
                        submitButton.setText("提交");
                        submitButton.setEnabled(true);
                        String direction = MapUtils.getCompassDirection(MainActivity.latitude, MainActivity.longitude, customer.gps_latitude, customer.gps_longitude);
                        String clock = MapUtils.getClockDirection(MainActivity.latitude, MainActivity.longitude, customer.gps_latitude, customer.gps_longitude);
                        int meter = MapUtils.distanceMeters(MainActivity.latitude, MainActivity.longitude, customer.gps_latitude, customer.gps_longitude);
                        locationTV.setText(direction + clock + meter + "米");
                        dialog.findViewById(R.id.progressBar).setVisibility(View.GONE);
                    }
                }
            }
        };
        // Removing the pending updater posts ends the 3-second loop; without this the updater
        // would keep running after the dialog closes.
        locationStopper = new Runnable() {
            @Override
            public void run() {
                handler.removeCallbacks(locationUpdater);
            }
        };
        handler.post(locationUpdater);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                handler.post(locationStopper);
            }
        });

        View moreView = dialog.findViewById(R.id.more_photo_view);
        View moreLayout = dialog.findViewById(R.id.rl_more);
        ImageView moreArrow = (ImageView) dialog.findViewById(R.id.more_photo_arrow);
        ViewUtils.bindCollapsibleAlt(moreView, moreLayout, moreArrow);
        // Reuses CustomerBase to bind the customer header's actions and set its menu's initial
        // state.
        CustomerBase customerBase = new CustomerBase(activity);
        customerBase.bindActions(activity, dialog.findViewById(R.id.ll_header_visit), customer);
        CustomerBase.toggleMenu(dialog.findViewById(R.id.ll_header_visit));
        //拜访产品 处理开始
        productAddLayout.removeAllViews();
        // Number of product rows shown first, 5 by default. Row i is labelled productNames[i - 1],
        // so this count is capped at the number of products, as the settings slider is.
        productCount = PreferenceUtils.getInt2(activity, "productDisplayQnty", 5);
        if (GlobalConfig.products != null) productCount = Math.min(productCount, GlobalConfig.products.length);
        View view;
        TextView productTV;
        EditText stockEdt, saleEdt, displayEdt;
        //每行四个控件的id基数, 乘以行号得到控件id
        int[] ids = DateUtils.randomDistinct(1000000, 9999999, 4);
        // Copied into a final list so the add-row and submit listeners can use the same bases.
        final ArrayList<Integer> idx = new ArrayList<>();
        for (int i = 0; i < 4; i++)
            idx.add(ids[i]);
        // Rows are numbered from 1, so no id is base times 0. Row i shows product i - 1 and needs
        // productNames to be at least productCount long.
        for (int i = 1; i <= productCount; i++) {
            view = View.inflate(activity, R.layout.visit_product_line_add, null);
            productTV = (TextView) view.findViewById(R.id.visit_add_product);
            productTV.setText(GlobalConfig.productNames[i - 1]);
            productTV.setId(idx.get(0) * i); //product_name
            productTV.setSingleLine(true);
            stockEdt = (EditText) view.findViewById(R.id.visit_add_stock);
            stockEdt.setId(idx.get(1) * i); //product_stock
            saleEdt = (EditText) view.findViewById(R.id.visit_add_sale);
            saleEdt.setId(idx.get(2) * i); //product_sale
            displayEdt = (EditText) view.findViewById(R.id.visit_add_display);
            displayEdt.setId(idx.get(3) * i); //product_display
            stockEdt.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            saleEdt.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            displayEdt.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            productAddLayout.addView(view);
        }

        // Adds one blank row whose product is picked from a list. Once productCount equals the
        // number of product names, it only shows a toast.
        dialog.findViewById(R.id.visit_product_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (productCount == GlobalConfig.productNames.length) {
                    ToastUtils.showToast(activity, "已足够显示全部产品种类了");
                } else {
                    View view = View.inflate(activity, R.layout.visit_product_line_add, null);
                    final TextView productTV = (TextView) view.findViewById(R.id.visit_add_product);
                    productTV.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            new ChoiceDialog(activity, "选择产品").showChoices(GlobalConfig.productIds, GlobalConfig.productNames, new ChoiceDialog.OnChoiceListener() {
                                @Override
                                public void onChoose(String selectedId, String selectedValue) {
                                    productTV.setText(selectedValue);
                                }

                                @Override
                                public void onCancel() {
                                }
                            });
                        }
                    });
                    // The new row takes the next row number, productCount + 1. productCount is
                    // then raised, so the submit loop covers rows 1 to productCount with no gaps.
                    productTV.setId(idx.get(0) * (productCount + 1)); //product_name
                    productTV.setSingleLine(true);
                    EditText stockEdt = (EditText) view.findViewById(R.id.visit_add_stock);
                    stockEdt.setId(idx.get(1) * (productCount + 1)); //product_stock
                    EditText saleEdt = (EditText) view.findViewById(R.id.visit_add_sale);
                    saleEdt.setId(idx.get(2) * (productCount + 1)); //product_sale
                    EditText displayEdt = (EditText) view.findViewById(R.id.visit_add_display);
                    displayEdt.setId(idx.get(3) * (productCount + 1)); //product_display
                    stockEdt.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                    saleEdt.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                    displayEdt.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                    productAddLayout.addView(view);
                    productCount++;
                }
            }
        });
        //拜访产品 处理完毕

        dialog.findViewById(R.id.btn_visit_add_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        submitButton.setVisibility(View.VISIBLE);
        // Builds the visit text from the product rows and the remark, then runs the checks in
        // order: text present, each required photo, a location fix, and distance within the
        // allowed limit. The first failing check shows a toast and nothing is sent.
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int i;
                String resultString = "";
                // Each filled row adds a line such as "A:存3, 销, 摆1<br />". Rows whose three
                // numbers are all blank are skipped.
                for (i = 1; i <= productCount; i++) {
                    String productName = ((TextView) productAddLayout.findViewById(idx.get(0) * i)).getText().toString().trim();
                    String productStock = ((TextView) productAddLayout.findViewById(idx.get(1) * i)).getText().toString().trim();
                    String productSale = ((TextView) productAddLayout.findViewById(idx.get(2) * i)).getText().toString().trim();
                    String productDisplay = ((TextView) productAddLayout.findViewById(idx.get(3) * i)).getText().toString().trim();
                    // A row with no product name ends the scan early. The index then stays at or
                    // below productCount, and the check below names that row.
                    if (LabelUtils.isBlank(productName))
                        break;
                    if (LabelUtils.isBlank(productStock) && LabelUtils.isBlank(productSale) &&
                            LabelUtils.isBlank(productDisplay))
                        continue;
                    resultString += productName + ":存" + productStock + ", 销" + productSale + ", 摆" + productDisplay + "<br />";
                }
                // The loop finishes with i = productCount + 1 only when no row was missing a name.
                if (i <= productCount) {
                    ToastUtils.showToast(activity, "请选择第" + i + "项产品名称");
                    return;
                }
                String message = remarkEdit.getText().toString().trim();
                ToastUtils.showToast(activity, message);
                // The remark follows the product lines, so text made only of a remark still passes
                // the blank check.
                resultString += remarkEdit.getText().toString().trim();
                String all = "";
                // all joins the six photo slots into the single "photo" parameter.
                for (int j = 0; j < 6; j++) all += photoPaths[j];
                if (LabelUtils.isBlank(resultString.trim())) {
                    ToastUtils.showToast(activity, "请填写拜访情况");
                } else if (DbHelper.getSettingValue("visit_photo_door", "").equals("1") && photoPaths[0].length() < 5) {
                    ToastUtils.showToast(activity, "请拍门头照片");
                } else if (DbHelper.getSettingValue("visit_photo_display", "").equals("1") && photoPaths[1].length() < 5) {
                    ToastUtils.showToast(activity, "请拍陈列照片");
                } else if (DbHelper.getSettingValue("visit_photo_product", "").equals("1") && photoPaths[2].length() < 5) {
                    ToastUtils.showToast(activity, "请拍产品照片");
                } else if (DbHelper.getSettingValue("visit_photo_poster", "").equals("1") && photoPaths[3].length() < 5) {
                    ToastUtils.showToast(activity, "请拍广告照片");
                } else if (DbHelper.getSettingValue("visit_photo_competitive", "").equals("1") && photoPaths[4].length() < 5) {
                    ToastUtils.showToast(activity, "请拍竞品照片");
                } else if (DbHelper.getSettingValue("visit_photo_other", "").equals("1") && photoPaths[5].length() < 5) {
                    ToastUtils.showToast(activity, "请拍其它照片");
                } else if (MainActivity.latitude == 0 && MainActivity.longitude == 0) {
                    ToastUtils.showToast(activity, "未获取到位置信息, 请稍等再提交");
                } else {
                    int distanceInt = MapUtils.distanceMeters(customer.gps_latitude, customer.gps_longitude,
                            MainActivity.latitude, MainActivity.longitude);
                    // The limit comes from the "visitDistance" setting, with a default of 500
                    // metres.
                    if (distanceInt > Integer.parseInt(DbHelper.getSettingValue("visitDistance", "500"))) {
                        ToastUtils.showToast(activity, "距离客户太远");
                    } else {
                        // Submit is disabled while the request is in flight and re-enabled on
                        // every outcome except success.
                        submitButton.setText("正在提交....");
                        submitButton.setEnabled(false);
                        Date now = new Date();
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        String visitDate = sdf.format(now);
                        // The formatted time is converted by DateUtils into Unix seconds, the form
                        // in which visitDate is sent.
                        int seconds = Integer.parseInt(DateUtils.toUnixSeconds(visitDate, "yyyy-MM-dd HH:mm:ss"));
                        double latitude = MainActivity.latitude,
                                longitude = MainActivity.longitude;
                        // The raw coordinates and the converted pair from wgs84ToBd09 are both
                        // posted.
                        double[] bdGeo = MapUtils.wgs84ToBd09(latitude, longitude);
                        RequestParams params = new RequestParams(MainActivity.serverDomain + "/visit/add");
                        params.addBodyParameter("user_id", MainActivity.userId);
                        params.addBodyParameter("customer_id", MainActivity.currentCustomer.customer_id + "");
                        params.addBodyParameter("photo", all);
                        params.addBodyParameter("visitDate", seconds + "");
                        params.addBodyParameter("result", resultString);
                        params.addBodyParameter("distance", distanceInt + "");
                        params.addBodyParameter("latitude", latitude + "");
                        params.addBodyParameter("longitude", longitude + "");
                        params.addBodyParameter("baidu_latitude", bdGeo[0] + "");
                        params.addBodyParameter("baidu_longitude", bdGeo[1] + "");
                        params.addBodyParameter("client", "android");
                        final String allPhoto = all;
                        // Response codes: 200 is success; 300, 400 and 500 each map to a toast;
                        // anything else is treated as failure. Every outcome except 200 restores
                        // the submit button.
                        x.http().post(params, new Callback.CommonCallback<String>() {
                            @Override
                            public void onSuccess(String result) {
                                try {
                                    JSONObject jsonObject = new JSONObject(result);
                                    int responseCode = jsonObject.getInt("response_code");
                                    switch (responseCode) {
                                        case 200:
                                            ToastUtils.showToast(activity, "新增拜访成功");
                                            // ",,,,,," is what six empty slots join to, so an
                                            // upload starts only when at least one photo was
                                            // taken.
                                            if (!LabelUtils.isBlank(allPhoto) && !allPhoto.equals(",,,,,,")) {
                                                PhotoUploader.uploadPhotos(activity, "visit", allPhoto);
                                            }
                                            ((RadioButton) MainActivity.tabGroup.findViewById(R.id.rb_visit)).setChecked(true);
                                            // After saving, the visit tab is selected and its
                                            // first page shown, then the form closes.
                                            VisitPage.viewPager.setCurrentItem(0);
                                            dialog.dismiss();
                                            break;
                                        case 300:
                                            ToastUtils.showToast(activity, "新增拜访失败");
                                            submitButton.setEnabled(true);
                                            submitButton.setText("提交");
                                            break;
                                        case 400:
                                            ToastUtils.showToast(activity, "距离客户太远");
                                            submitButton.setEnabled(true);
                                            submitButton.setText("提交");
                                            break;
                                        case 500:
                                            ToastUtils.showToast(activity, "数据不完整");
                                            submitButton.setEnabled(true);
                                            submitButton.setText("提交");
                                            break;
                                        default:
                                            ToastUtils.showToast(activity, "新增拜访失败");
                                            submitButton.setEnabled(true);
                                            submitButton.setText("提交");
                                            break;
                                    }
                                } catch (Exception e) {
                                    // A response that is not valid JSON, or that lacks
                                    // response_code, lands here and restores the submit button.
                                    LogUtils.info("JSON解析错误: VisitBase解析新增拜访数据出错");
                                    e.printStackTrace();
                                    submitButton.setEnabled(true);
                                    submitButton.setText("提交");
                                }
                            }

                            @Override
                            public void onError(Throwable ex, boolean isOnCallback) {
                                submitButton.setText("提交");
                                submitButton.setEnabled(true);
                            }

                            @Override
                            public void onCancelled(CancelledException cex) {

                            }

                            @Override
                            public void onFinished() {

                            }
                        });
                    }
                }
            }
        });
        dialog.show();
    }

    /**
     * Waits 300 ms off the main thread, then on the UI thread starts checkVisitMd5 and ends the
     * pull animation.
     */
    public class RefreshTask extends AsyncTask<Void, Void, Void> {
        PullToRefreshBase<?> target;

        public RefreshTask(PullToRefreshBase<?> pullToRefreshBase) {
            target = pullToRefreshBase;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // An interrupted sleep is ignored; the refresh goes ahead either way.
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // The refresh indicator closes at once rather than waiting for the digest request to
            // finish.
            checkVisitMd5();
            target.onRefreshComplete();
            super.onPostExecute(aVoid);
        }
    }

    /**
     * Caches the looked-up views of a list row so that recycled rows skip findViewById.
     */
    static class ViewHolder {
        private LinearLayout customerInfoLayout, customerMenuLayout, visitMenuLayout;
        private TextView distanceView, timeView, resultView, photoView;
        private ImageView arrowView;
    }

    /**
     * Adapter over the loaded visits. The list passed in is the one it reads and mutates, so a
     * delete removes the entry from the caller's list too.
     */
    public class VisitAdapter extends BaseAdapter {
        private List<VisitInfo> visits;

        public VisitAdapter(List<VisitInfo> visits) {
            this.visits = visits;
            notifyDataSetChanged();
        }

        public VisitInfo getVisit(int i) {
            return visits.get(i);
        }

        @Override
        public int getCount() {
            return visits.size();
        }

        @Override
        public Object getItem(int i) {
            return getVisit(i);
        }

        /**
         * Positions double as ids; they are not stable across deletes.
         */
        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * Binds one visit row. Each VisitInfo is matched to its customer in CustomerBase.customers
         * by id. With no match, a blank CustomerInfo is shown. Each call rebinds the row's actions
         * to this visit.
         */
        @Override
        public View getView(final int position, View convert, ViewGroup group) {
            ViewHolder holder;
            // Rows are inflated once and reused through the holder stored in the tag.
            if (convert == null) {
                convert = View.inflate(activity, R.layout.visit_list_item, null);
                holder = new ViewHolder();
                holder.customerInfoLayout = (LinearLayout) convert.findViewById(R.id.ll_customer_info);
                holder.customerMenuLayout = (LinearLayout) convert.findViewById(R.id.ll_customer_menu);
                holder.visitMenuLayout = (LinearLayout) convert.findViewById(R.id.visit_menu);
                holder.distanceView = (TextView) convert.findViewById(R.id.tv_visit_distance);
                holder.timeView = (TextView) convert.findViewById(R.id.tv_visit_time);
                holder.resultView = (TextView) convert.findViewById(R.id.tv_visit_result);
                holder.arrowView = (ImageView) convert.findViewById(R.id.iv_visit_arrow);
                holder.photoView = (TextView) convert.findViewById(R.id.tv_visit_photo);
                convert.setTag(holder);
            } else {
                holder = (ViewHolder) convert.getTag();
            }
            final VisitInfo visit = getVisit(position);
            CustomerInfo customer = new CustomerInfo();
            // A linear scan; if several customers share the id, the last one wins.
            for (CustomerInfo customerInfo : CustomerBase.customers) {
                if (customerInfo.id == visit.customer_id) {
                    customer = customerInfo;
                }
            }
            final CustomerInfo mCustomer = customer;
            ((TextView) convert.findViewById(R.id.tv_customer_name)).setTextSize(MainActivity.textSizePx + 2);
            ((TextView) convert.findViewById(R.id.tv_customer_name)).setText(customer.name);
            String circle = activity.getResources().getString(R.string.circle);
            // The red span works as in the add form, but roundedDue is a double. So 1250 prints as
            // "1250.0元", length 7, and the span covers "1250.0".
            if (customer.due > 1) {
                double roundedDue = Math.round(customer.due);
                double roundedAmt = Math.round(customer.saleAmt);
                String base = circle + customer.salesperson + circle + customer.getAddDateString() +
                        circle + LabelUtils.getTypeName(customer.type) + LabelUtils.getGradeName(customer.size) +
                        circle + LabelUtils.getStatusName(customer.status) + circle + customer.payment_method +
                        circle + "订单数" + customer.orderNum + circle + "总销售" + roundedAmt + "元" + circle + "总欠款" + roundedDue + "元",
                        message = base + "\n地址: " + customer.address + "\n联系人: " + customer.contact +
                                "\n电话: " + customer.phone;
                int start = message.indexOf("总欠款") + 3;
                int end = start + (roundedDue + "元").length() - 1;
                SpannableStringBuilder builder = new SpannableStringBuilder(message);
                ForegroundColorSpan brownSpan = new ForegroundColorSpan(Color.RED);
                builder.setSpan(brownSpan, start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                ((TextView) holder.customerMenuLayout.findViewById(R.id.order_visit_customer_info)).setText(builder);
            } else {
                ((TextView) holder.customerMenuLayout.findViewById(R.id.order_visit_customer_info)).setText(circle + customer.salesperson +
                        circle + customer.getAddDateString() + circle + LabelUtils.getTypeName(customer.type) +
                        LabelUtils.getGradeName(customer.size) + circle + LabelUtils.getStatusName(customer.status) +
                        circle + customer.payment_method + circle + "订单数" + customer.orderNum +
                        circle + "总销售" + Math.round(customer.saleAmt) + "元" + "\n地址: " + customer.address +
                        "\n联系人: " + customer.contact + "\n电话: " + customer.phone);
            }
            CustomerBase.showDistance(convert, customer);
            CustomerBase customerBase = new CustomerBase(activity);
            customerBase.bindActions(activity, convert, customer);
            // Deleting a customer from a visit row only shows a toast.
            convert.findViewById(R.id.tv_del_customer).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ToastUtils.showToast(activity, "请先删除此客户的拜访销售等记录");
                }
            });
            ViewUtils.bindCollapsibleHeader(holder.customerMenuLayout, convert, holder.distanceView);
            ViewUtils.bindCollapsibleWithCount(holder.visitMenuLayout, convert.findViewById(R.id.header_visit), holder.arrowView);
            // Visit text uses "<br />" between lines. A trailing one, 6 characters, is cut off,
            // and the rest become line breaks. For example, "A:存3, 销, 摆1<br />note" shows as two
            // lines, and "x<br />" becomes "x".
            String result = visit.result;
            if (result.contains("<br />")) {
                if (result.substring(result.length() - 6, result.length()).equals("<br />")) {
                    result = result.substring(0, result.length() - 6);
                }
                result = result.replace("<br />", "\n");
            }
            holder.timeView.setText("时间: " + visit.getVisitDate());
            holder.distanceView.setText("距离: " + visit.distance + "米");
            holder.resultView.setText(result);
            // holder.photoView is tv_visit_photo, so the later check below decides its final
            // visibility: hidden when the photo string is blank or six commas.
            if (!LabelUtils.isBlank(visit.visit_photo) && !visit.visit_photo.equals(",,,,,")) {
                holder.photoView.setVisibility(View.VISIBLE);
            } else {
                holder.photoView.setVisibility(View.GONE);
            }
            if (!LabelUtils.isBlank(visit.visit_photo) && !visit.visit_photo.equals(",,,,,,"))
                convert.findViewById(R.id.tv_visit_photo).setVisibility(View.VISIBLE);
            else
                convert.findViewById(R.id.tv_visit_photo).setVisibility(View.GONE);
            // The location-set link appears only when the "rights" setting contains "客户管理".
            if (DbHelper.getSettingValue("rights", "").contains("客户管理"))
                convert.findViewById(R.id.tv_visit_location_set).setVisibility(View.VISIBLE);
            else
                convert.findViewById(R.id.tv_visit_location_set).setVisibility(View.GONE);
            convert.findViewById(R.id.tv_visit_photo).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!LabelUtils.isBlank(visit.visit_photo)) {
                        // Entries that are blank or read "empty" do not count, so the pager opens
                        // only if a real file name is present.
                        String[] photos = visit.visit_photo.split(",");
                        Boolean hasPhoto = false;
                        for (String photo : photos) {
                            if (!LabelUtils.isBlank(photo) && !photo.equals("empty")) {
                                hasPhoto = true;
                                break;
                            }
                        }
                        if (hasPhoto) {
                            PhotoUtils.showPhotoPager(activity, "visit", visit.name, visit.visit_photo);
                        } else {
                            ToastUtils.showToast(activity, "没有照片");
                        }
                    } else {
                        ToastUtils.showToast(activity, "没有照片");
                    }
                }
            });
            // Opens a map with two markers, the customer and the visit, centred on the customer's
            // stored coordinates at zoom "17".
            convert.findViewById(R.id.tv_visit_location).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Dialog dialog = new Dialog(activity, android.R.style.Theme_DeviceDefault_Light);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.baidu_map);
                    Window window = dialog.getWindow();
                    window.setGravity(Gravity.LEFT);
                    window.setWindowAnimations(R.style.dialog_animation);
                    TextView closeView = (TextView) dialog.findViewById(R.id.tv_title);
                    closeView.setText("拜访位置");
                    closeView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    // Each marker is a script object literal ending in ",\n", so the two can be
                    // joined into one list. Free-text customer fields pass through encodeMapText
                    // because they sit inside double-quoted strings. Points are written as
                    // longitude|latitude.
                    final String customerPosition = "{title:\"<span style='color:#FF0000'>" + encodeMapText(mCustomer.name) + "</span>\", content:\"" +
                            "<br>联系人:" + encodeMapText(mCustomer.contact) + "<br>地址:" + encodeMapText(mCustomer.address) + "<br>电话:" + encodeMapText(mCustomer.phone) + "<br>用户:" +
                            encodeMapText(mCustomer.salesperson) + "<br>开发日期:" + mCustomer.getAddDateString() + "<br>\", point:\"" +
                            mCustomer.baidu_longitude + "|" + mCustomer.baidu_latitude + "\",isOpen:0,icon:{w:21,h:21,l:0,t:0,x:6,lb:5}},\n";
                    String visitPosition = "{title:\"<span style='color:#FF0000'>拜访位置</span>\", content:\"<br>拜访时间:" + visit.getAddDate() + "<br>拜访距离:" +
                            visit.distance + "<br>\", point:\"" + visit.visit_baidu_longitude + "|" + visit.visit_baidu_latitude +
                            "\",isOpen:0,icon:{w:21,h:21,l:0,t:0,x:6,lb:5}},\n";
                    WebView webView = (WebView) dialog.findViewById(R.id.wv_content);
                    MapUtils.loadBaiduMap(webView, mCustomer.baidu_longitude, mCustomer.baidu_latitude, customerPosition + visitPosition, "17");
                    dialog.show();
                }
            });
            // After a confirmation dialog, sends a GET to /visit/del with the visit id. On 200 the
            // row's visit is dropped from the list and the list is redrawn. Other codes only show
            // a toast.
            convert.findViewById(R.id.tv_visit_del).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setCustomTitle(ViewUtils.createBoldTextView(activity, "删除拜访"));
                    TextView textView = new TextView(activity);
                    textView.setPadding(50, 50, 50, 50);
                    textView.setText("确定要删除拜访记录?");
                    builder.setView(textView);
                    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String url = MainActivity.serverDomain + "/visit/del?id=" + visit.id + "&client=android";
                            RequestParams params = new RequestParams(url);
                            x.http().get(params, new Callback.CommonCallback<String>() {
                                @Override
                                public void onSuccess(String result) {
                                    try {
                                        JSONObject jsonObject = new JSONObject(result);
                                        int responseCode = jsonObject.getInt("response_code");
                                        switch (responseCode) {
                                            case 200:
                                                ToastUtils.showToast(activity, "删除拜访记录成功");
                                                // position is the one captured when this row was
                                                // bound. getVisit(position) is looked up again here,
                                                // and that entry is removed by object.
                                                visits.remove(getVisit(position));
                                                notifyDataSetChanged();
                                                break;
                                            case 300:
                                                ToastUtils.showToast(activity, "删除拜访记录失败");
                                                break;
                                            // 500 is shown as a missing permission.
                                            case 500:
                                                ToastUtils.showToast(activity, "无操作权限");
                                                break;
                                            default:
                                                ToastUtils.showToast(activity, "未知错误");
                                                break;
                                        }
                                    } catch (JSONException e) {
                                        LogUtils.info("JSON解析错误: VisitBase解析删除拜访数据出错");
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onError(Throwable ex, boolean isOnCallback) {
                                    ToastUtils.showToast(activity, "删除拜访记录失败");
                                }

                                @Override
                                public void onCancelled(CancelledException cex) {
                                }

                                @Override
                                public void onFinished() {
                                }
                            });
                        }
                    });
                    builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    builder.show();
                }
            });
            convert.findViewById(R.id.tv_visit_location_set).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            // The row background is chosen from the customer's status and id.
            ViewUtils.setCustomerBackground(holder.customerInfoLayout, activity, customer.status, customer.customer_id);
            return convert;
        }
    }
}
