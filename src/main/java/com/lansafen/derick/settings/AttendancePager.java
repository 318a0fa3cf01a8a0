/*
 * Shows attendance records for a date range and lets the user file punches, sick leave, personal
 * leave and business trips against a server. Records arrive as one JSON text that renderRecords
 * splits into days and entries. loadData first renders the cached copy for the current server,
 * user and records URL; checkRecordsMd5 then compares a server digest and calls loadRecords only
 * when it has changed. createView has to run before loadData, since loading and rendering read the
 * date views and the records container it assigns. Each entry dialog writes the chosen record type
 * into the shared shiftType field, which its submit request and reply handler then read, and a
 * successful submit reloads the list.
 */
package com.lansafen.derick.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.lansafen.derick.R;
import com.lansafen.derick.app.BasePager;
import com.lansafen.derick.global.GlobalConfig;
import com.lansafen.derick.ui.activity.MainActivity;
import com.lansafen.derick.util.ChoiceDialog;
import com.lansafen.derick.util.DateUtils;
import com.lansafen.derick.util.LabelUtils;
import com.lansafen.derick.util.LogUtils;
import com.lansafen.derick.util.MapUtils;
import com.lansafen.derick.util.Md5Utils;
import com.lansafen.derick.util.PhotoUploader;
import com.lansafen.derick.util.PhotoUtils;
import com.lansafen.derick.util.PreferenceUtils;
import com.lansafen.derick.util.DbHelper;
import com.lansafen.derick.util.ToastUtils;
import com.lansafen.derick.util.ViewUtils;
import com.lansafen.derick.view.TouchZoomImageView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * Record type codes used throughout: 1–6 are clock-in and clock-out for three shifts, 7/8 request
 * and cancel sick leave, 9/10 request and cancel personal leave, and 11/12 register trip departure
 * and return (see shiftTypeName). The same codes pick row colours in renderRecords and are the
 * attendancetype value sent on submit.
 */
public class AttendancePager extends BasePager {
    /**
     * fromDateView and toDateView hold the range as yyyy-MM-dd text. loadRecords sends them as
     * from_date and to_date, and renderRecords dates each day chunk by counting from fromDateView,
     * so both must keep that format.
     */
    private TextView fromDateView, toDateView, filterView, userNameView, addressView;
    private PullToRefreshScrollView refreshLayout;
    private LinearLayout recordsContainer;
    /**
     * shiftType is 0 while no record type is chosen and 1–12 once one is; every dialog resets it
     * to 0 when it opens, and the reply handlers read it again when the answer arrives. userId
     * stays 0 until loadRecords first fills it from MainActivity.userId or the filter's user
     * choice replaces it, and it is kept after that.
     */
    private int shiftType, userId;
    /**
     * Six radio views of the punch dialog; index i stands for record type i + 1.
     */
    private TextView[] shiftRadios;
    private TextView betweenDateView;
    /**
     * recordsUrl is built from the stored domain preference and is part of the cache key, so
     * loadData and checkRecordsMd5 set it before any load or render uses it. currentShiftName is
     * the label of the chosen punch type and prefixes the photo tags. selectedUserName is the last
     * user picked in the filter and is shown again when the filter reopens.
     */
    private String recordsUrl, currentShiftName, selectedUserName;
    private boolean keepDialogOpen = false;
    /**
     * Static so that the static photo helpers can reach the views of the most recently opened
     * punch dialog; showPunchDialog replaces all of them each time it runs. In each of these
     * parallel arrays, indexes 0, 1 and 2 are the door, self and other slots.
     */
    private static ImageView[] photoViews, photoDeleteViews;
    private static int[] photoResIds;
    /**
     * Slot labels that are appended to currentShiftName to form the tag passed to the capture
     * activity.
     */
    private String[] photoTagTexts;
    /**
     * One entry per photo slot: "," when the slot is empty and "<path>," once it is bound, so
     * joining the three gives a comma-terminated list. Save treats an entry shorter than 5
     * characters as a missing photo. For example, an empty slot is "," (length 1), while "a.jpg"
     * becomes "a.jpg," (length 6).
     */
    private static String[] photoPaths = new String[3];
    private static String[] photoTagPaths = new String[3];

    public AttendancePager(Activity activity) {
        super(activity);
    }

    /**
     * Drives pull-to-refresh: the background step only waits, and the main-thread step starts a
     * reload and returns the scroll view to its resting state. A new task is created for each
     * pull, since an AsyncTask can be executed only once.
     */
    private class RefreshTask extends AsyncTask<Void, Void, String[]> {
        @Override
        protected String[] doInBackground(Void... params) {
            return fetchDelayed(params);
        }

        @Override
        protected void onPostExecute(String[] result) {
            finishRefresh(result);
        }

        /**
         * Runs on the worker thread; an interrupt just ends the 300 ms wait early. The result is
         * always null, and finishRefresh only hands it on.
         */
        protected String[] fetchDelayed(Void... params) {
            // 模拟生成数据所耗用的时间
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
            }
            return null;
        }

        /**
         * Runs on the main thread through onPostExecute. loadRecords only starts an asynchronous
         * request, so the refresh indicator is cleared before the new records arrive;
         * renderRecords redraws the list later, when the reply comes in.
         */
        protected void finishRefresh(String[] result) {
            loadRecords();
            // 调用 onRefreshComplete 方法恢复初始状态
            refreshLayout.onRefreshComplete();
            super.onPostExecute(result);
        }
    }

    /**
     * Returns the display label for a record type code; codes outside 1–12, including 0, give an
     * empty string. The punch dialog's Save check treats a blank currentShiftName as no choice, so
     * each punch type 1–6 needs a non-empty label here.
     */
    private String shiftTypeName(int type) {
        String returnValue = "";
        switch (type) {
            case 1:
                returnValue = "早班上班";
                break;
            case 2:
                returnValue = "早班下班";
                break;
            case 3:
                returnValue = "中班上班";
                break;
            case 4:
                returnValue = "中班下班";
                break;
            case 5:
                returnValue = "晚班上班";
                break;
            case 6:
                returnValue = "晚班下班";
                break;
            case 7:
                returnValue = "请病假";
                break;
            case 8:
                returnValue = "销病假";
                break;
            case 9:
                returnValue = "请事假";
                break;
            case 10:
                returnValue = "销事假";
                break;
            case 11:
                returnValue = "出差出发";
                break;
            case 12:
                returnValue = "出差返回";
                break;
        }
        return returnValue;
    }

    /**
     * Makes text fit inside a double-quoted string in the map script. HTML-encoding turns quotes
     * and angle brackets into entities. Backslashes, CR, LF and U+2028/U+2029 are then escaped,
     * since any of them would end or break the string literal. A null becomes "". Example: a"b
     * plus a newline becomes a&quot;b\n.
     */
    private static String encodeMapText(String text) {
        String encoded = TextUtils.htmlEncode(text == null ? "" : text);
        StringBuilder sb = new StringBuilder(encoded.length());
        // HTML-encoding runs first, and the entities it produces contain no backslash or line
        // terminator, so the loop only has to escape characters left over from the input.
        for (int i = 0; i < encoded.length(); i++) {
            char ch = encoded.charAt(i);
            switch (ch) {
                case '\\':
                    sb.append("\\\\");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                case '\u2028':
                    sb.append("\\u2028");
                    break;
                case '\u2029':
                    sb.append("\\u2029");
                    break;
                default:
                    sb.append(ch);
            }
        }
        return sb.toString();
    }

    /**
     * Decodes the picture from the "derick" folder under external storage, using photoPath as the
     * relative path. It then binds the picture to the photo slot whose view id equals resId.
     * BitmapFactory.decodeFile returns null when the file cannot be read or decoded, and that null
     * is passed on to the slot.
     */
    public static void showPhotoForType(int resId, String photoTag, String photoPath) {
        Bitmap bitmap = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory() + "/derick/" + photoPath);
        for (int i = 0; i < 6; i++) {
            // Slots are matched by view id, so resId has to be one of the ids that the last
            // showPunchDialog stored in photoResIds.
            if (resId == photoResIds[i]) {
                bindPhotoSlot(photoViews[i], photoDeleteViews[i], photoTag, photoPath, bitmap, photoResIds[i], i);
                break;
            }
        }
    }

    /**
     * Turns an empty slot into a filled one: shows the bitmap, records the path at index in both
     * path arrays and shows the delete icon. Tapping the photo opens it in a full-screen zoomable
     * view. Tapping delete puts back the camera placeholder and hides the delete icon. After that,
     * a tap on the photo starts a new capture with the same view id and tag.
     */
    public static void bindPhotoSlot(final ImageView photo, final ImageView delete, final String photoTag, final String path, final Bitmap bitmap, final int resId, final int index) {
        photo.setImageBitmap(bitmap);
        // The trailing comma is the separator used when Save joins the three entries; "a.jpg"
        // becomes "a.jpg,", which is long enough to pass the 5-character check.
        photoPaths[index] = path + ",";
        photoTagPaths[index] = path + ",";
        delete.setVisibility(View.VISIBLE);
        photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new dialog without a title bar is created for each tap. It shows the bitmap
                // captured when the slot was bound and does not read the file again.
                Dialog dialog = new Dialog(activity, android.R.style.Theme_Light);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.photo_view);
                TouchZoomImageView photo = (TouchZoomImageView) dialog.findViewById(R.id.big_photo);
                photo.setImageBitmap(bitmap);
                dialog.show();
            }
        });
        // The delete listener replaces the photo's click listener, so after a delete a tap starts
        // a capture instead of opening the preview.
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                photo.setScaleType(ImageView.ScaleType.FIT_CENTER);
                photo.setImageResource(R.mipmap.icon_camera_large);
                delete.setVisibility(View.GONE);
                photo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PhotoUtils.startCaptureActivity(resId, "attendance", "yes", photoTag);
                    }
                });
            }
        });
    }

    private void renderRecords(String json) {
        // Old rows are cleared first, so a blank text leaves the list empty.
        recordsContainer.removeAllViews();
        if (!LabelUtils.isBlank(json)) {
            String[] jsons1 = json.split(",\\u005B");
            for (int startIndex = 0; startIndex < jsons1.length; startIndex++) {
                // Day k is dated from date + 86400 × k seconds, so the chunk order has to match
                // consecutive days starting at the from date. Example: with from date D, the third
                // chunk (k = 2) is dated D + 172800 s, two days after D. The weekday label is
                // derived from the same date string.
                String recordsDate = DateUtils.formatTimestamp((Integer.parseInt(DateUtils.toUnixSeconds(fromDateView.getText().toString().trim(), "yyyy-MM-dd")) + 86400 * startIndex) + "", "yyyy-MM-dd");
                TextView dateText = new TextView(activity);
                dateText.setPadding(ViewUtils.dpToPx(10.0F), ViewUtils.dpToPx(10.0F), ViewUtils.dpToPx(15.0F), ViewUtils.dpToPx(3.0F));
                dateText.setTypeface(Typeface.DEFAULT_BOLD);
                dateText.setText(recordsDate + "(" + DateUtils.weekdayOf(recordsDate) + ")");
                recordsContainer.addView(dateText);
                // Chunks of 5 characters or fewer, such as "[[]" or "[]", give a day header with
                // no entries.
                if (jsons1[startIndex].length() > 5) {
                    String[] jsons2 = jsons1[startIndex].split("\\u007B");
                    for (int i = 0; i < jsons2.length; i++) {
                        int length = jsons2[i].length();
                        try {
                            // Skips the short pieces left by the split, such as the text before
                            // the first '{'.
                            if (length > 5) {
                                JSONObject jsonObject = new JSONObject("{" + jsons2[i]);
                                // Both GPS values are read only as a check. A record that lacks
                                // either key, or any later key, throws JSONException and is
                                // skipped by the catch below.
                                jsonObject.getDouble("gps_latitude");
                                jsonObject.getDouble("gps_longitude");
                                final double latBD09 = jsonObject.getDouble("baidu_latitude");
                                final double lonBD09 = jsonObject.getDouble("baidu_longitude");
                                final String photo = jsonObject.getString("photo");
                                final String name = jsonObject.getString("name");
                                final String remark = jsonObject.getString("remark");
                                final int type = jsonObject.getInt("type");
                                final String typeName = shiftTypeName(jsonObject.getInt("type"));
                                // date_time is in Unix seconds. It is read as text for the
                                // HH:mm:ss label and as an int for the late and early checks.
                                final String time = DateUtils.formatTimestamp(jsonObject.getString("date_time"), "HH:mm:ss");
                                final int dateTime = jsonObject.getInt("date_time");
                                // place reads the same "name" key as name; the row's location text
                                // and the map marker both show it.
                                final String place = jsonObject.getString("name");

                                View view = View.inflate(activity, R.layout.attendance_list_item, null);
                                TextView attendanceType = (TextView) view.findViewById(R.id.attendance_type);
                                TextView attendanceTime = (TextView) view.findViewById(R.id.attendance_time);
                                attendanceTime.setSingleLine(true);
                                TextView attendanceLocation = (TextView) view.findViewById(R.id.attendance_location);
                                attendanceLocation.setSingleLine(true);
                                TextView attendancePhoto = (TextView) view.findViewById(R.id.attendance_photo);
                                attendancePhoto.setSingleLine(true);
                                TextView attendanceRemark = (TextView) view.findViewById(R.id.attendance_remark);
                                attendanceRemark.setSingleLine(true);

                                attendanceType.setText(typeName);
                                attendanceTime.setText(time);
                                attendanceLocation.setText(place);
                                // Row colour by type: codes below 7 (the punches 1–6) are green,
                                // 7–8 purple, 9–10 orange and 11–12 cyan; codes above 12 keep the
                                // layout's colours. The late and early checks below may then turn
                                // the time alone red.
                                if (type < 7) {
                                    attendanceType.setTextColor(0xFF43A047);
                                    attendanceTime.setTextColor(0xFF43A047);
                                    attendanceLocation.setTextColor(0xFF43A047);
                                    attendancePhoto.setTextColor(0xFF43A047);
                                    attendanceRemark.setTextColor(0xFF43A047);
                                }
                                if (type == 7 || type == 8) {
                                    attendanceType.setTextColor(0xFF9C27B0);
                                    attendanceTime.setTextColor(0xFF9C27B0);
                                    attendanceLocation.setTextColor(0xFF9C27B0);
                                    attendancePhoto.setTextColor(0xFF9C27B0);
                                    attendanceRemark.setTextColor(0xFF9C27B0);
                                }
                                if (type == 9 || type == 10) {
                                    attendanceType.setTextColor(0xFFFFAB40);
                                    attendanceTime.setTextColor(0xFFFFAB40);
                                    attendanceLocation.setTextColor(0xFFFFAB40);
                                    attendancePhoto.setTextColor(0xFFFFAB40);
                                    attendanceRemark.setTextColor(0xFFFFAB40);
                                }
                                if (type == 11 || type == 12) {
                                    attendanceType.setTextColor(0xFF00ACC1);
                                    attendanceTime.setTextColor(0xFF00ACC1);
                                    attendanceLocation.setTextColor(0xFF00ACC1);
                                    attendancePhoto.setTextColor(0xFF00ACC1);
                                    attendanceRemark.setTextColor(0xFF00ACC1);
                                }

                                // Late and early marks: for clock-in types 1, 3 and 5, the time
                                // turns red when the punch is later than that day's configured
                                // attendanceTimeN; for clock-out types 2, 4 and 6, when it is
                                // earlier. The setting is an HH:mm value completed with ":00".
                                // Example: attendanceTime1 "08:30" gives the day plus " 08:30:00";
                                // a type 1 punch 60 s after that shows red, one at exactly
                                // 08:30:00 does not.
                                if (type == 1 && dateTime > Integer.parseInt(DateUtils.toUnixSeconds(recordsDate + " " + DbHelper.getSettingValue("attendanceTime1", "") + ":00", "yyyy-MM-dd HH:mm:ss"))) {
                                    attendanceTime.setTextColor(0xFFFF0000);
                                }
                                if (type == 2 && dateTime < Integer.parseInt(DateUtils.toUnixSeconds(recordsDate + " " + DbHelper.getSettingValue("attendanceTime2", "") + ":00", "yyyy-MM-dd HH:mm:ss"))) {
                                    attendanceTime.setTextColor(0xFFFF0000);
                                }
                                if (type == 3 && dateTime > Integer.parseInt(DateUtils.toUnixSeconds(recordsDate + " " + DbHelper.getSettingValue("attendanceTime3", "") + ":00", "yyyy-MM-dd HH:mm:ss"))) {
                                    attendanceTime.setTextColor(0xFFFF0000);
                                }
                                if (type == 4 && dateTime < Integer.parseInt(DateUtils.toUnixSeconds(recordsDate + " " + DbHelper.getSettingValue("attendanceTime4", "") + ":00", "yyyy-MM-dd HH:mm:ss"))) {
                                    attendanceTime.setTextColor(0xFFFF0000);
                                }
                                if (type == 5 && dateTime > Integer.parseInt(DateUtils.toUnixSeconds(recordsDate + " " + DbHelper.getSettingValue("attendanceTime5", "") + ":00", "yyyy-MM-dd HH:mm:ss"))) {
                                    attendanceTime.setTextColor(0xFFFF0000);
                                }
                                if (type == 6 && dateTime < Integer.parseInt(DateUtils.toUnixSeconds(recordsDate + " " + DbHelper.getSettingValue("attendanceTime6", "") + ":00", "yyyy-MM-dd HH:mm:ss"))) {
                                    attendanceTime.setTextColor(0xFFFF0000);
                                }

                                // INVISIBLE rather than GONE keeps the remark cell's space in the
                                // row when the remark is blank.
                                if (!LabelUtils.isBlank(jsonObject.getString("remark"))) {
                                    attendanceRemark.setVisibility(View.VISIBLE);
                                } else {
                                    attendanceRemark.setVisibility(View.INVISIBLE);
                                }

                                // Each tap builds a new map dialog, anchored to the left edge,
                                // with two markers: the record's stored Baidu (BD-09) point and
                                // the company point converted from the configured WGS-84
                                // coordinates. Tapping the title closes the dialog.
                                attendanceLocation.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        final Dialog dialog = new Dialog(activity, android.R.style.Theme_DeviceDefault_Light);
                                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                        dialog.setContentView(R.layout.baidu_map);

                                        Window window = dialog.getWindow();
                                        window.setGravity(Gravity.LEFT);
                                        window.setWindowAnimations(R.style.dialog_animation);

                                        TextView tv_title = (TextView) dialog.findViewById(R.id.tv_title);
                                        tv_title.setText("考勤位置");
                                        tv_title.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                dialog.dismiss();
                                            }
                                        });

                                        WebView wv_content = (WebView) dialog.findViewById(R.id.wv_content);

                                        // The company coordinates come from settings and default
                                        // to 0 when unset; Double.parseDouble throws
                                        // NumberFormatException on a non-numeric setting.
                                        double lat = Double.parseDouble(DbHelper.getSettingValue("companyLatitude", "0"));
                                        double lng = Double.parseDouble(DbHelper.getSettingValue("companyLongitude", "0"));

                                        // Marker points are written as "lon|lat", and point[1] is
                                        // written first, so index 0 of the converted pair is used
                                        // as latitude and index 1 as longitude.
                                        double[] point = MapUtils.wgs84ToBd09(lat, lng);

                                        // name is the only raw server string placed into the
                                        // script, so it goes through encodeMapText; typeName comes
                                        // from shiftTypeName and time from local formatting.
                                        String mapName = encodeMapText(name);
                                        String strJS = "{title:\"<span style='color:#FF0000'>考勤位置: " + mapName + "</span>\", content:\""
                                                + "<br>类型: " + typeName + "<br>时间: " + time
                                                + "<br>靠近: " + mapName + "<br>\", point:\""
                                                + lonBD09 + "|" + latBD09 + "\",isOpen:0,icon:{w:21,h:21,l:0,t:0,x:6,lb:5}},\n";
                                        strJS = strJS + "{title:\"<span style='color:#FF0000'>公司位置</span>\", content:\"\", point:\""
                                                + point[1] + "|" + point[0] + "\",isOpen:0,icon:{w:21,h:21,l:0,t:0,x:6,lb:5}},\n";

                                        // The record's BD-09 point is passed along with the
                                        // two-marker script built above.
                                        MapUtils.loadBaiduMap(wv_content, lonBD09, latBD09, strJS, "17");

                                        dialog.show();
                                    }
                                });

                                // A photo value longer than 5 characters counts as present. The
                                // tap handler repeats the same test, so the visible cell and the
                                // "no photo" toast agree.
                                if (photo.length() > 5) {
                                    attendancePhoto.setVisibility(View.VISIBLE);
                                } else {
                                    attendancePhoto.setVisibility(View.INVISIBLE);
                                }
                                attendancePhoto.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (photo.length() > 5) {
                                            PhotoUtils.showPhotoPager(activity, "attendance", name, photo);
                                        } else {
                                            ToastUtils.showToast(activity, "没有照片");
                                        }
                                    }
                                });
                                attendanceRemark.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        ToastUtils.showToast(activity, "备注内容: " + remark);
                                    }
                                });
                                recordsContainer.addView(view);
                            }
                        } catch (JSONException e) {
                            // A malformed entry is skipped and the rest of the list still renders.
                            // The cached text for this server, user and URL is removed, so the
                            // next loadData fetches from the server instead of rendering the same
                            // text again.
                            e.printStackTrace();
                            helper.remove(Md5Utils.md5(MainActivity.serverDomain + "-" + MainActivity.userId + "-" + recordsUrl));
                            LogUtils.info("JSON解析错误: ToolAttendancePager解析考勤数据出错");
                        }
                    }
                }
                // Each day ends with a 7 dp gap and a 15 dp grey band, added even for days without
                // entries.
                View space2 = new View(activity);
                space2.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, ViewUtils.dpToPx(7.0F)));
                recordsContainer.addView(space2);
                View space3 = new View(activity);
                space3.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, ViewUtils.dpToPx(15.0F)));
                space3.setBackgroundColor(0xFFECECEC);
                recordsContainer.addView(space3);
            }
        }
    }

    /**
     * Asks the server only for a digest of the records. A full reload happens only when the digest
     * differs from the stored one. The new digest is stored before that reload starts; a failed
     * reload clears it again, so the next check reloads, and the cached view stays as it was.
     */
    private void checkRecordsMd5() {
        // The cache key used in loadRecords and renderRecords depends on recordsUrl, so it is set
        // here before the digest request. The client value "md5" selects the digest reply instead
        // of the records.
        recordsUrl = PreferenceUtils.getString2(activity, "domain", "http://app.example") + "/attendance";
        RequestParams params = new RequestParams(recordsUrl);
        params.addBodyParameter("client", "md5");
        x.http().get(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String s) {
                // The comparison is plain string equality against the "attendance_md5" preference.
                // An equal answer leaves the rendered cache on screen as it is.
                if (!s.equals(PreferenceUtils.getString2(ViewUtils.getContext(), "attendance_md5", ""))) {
                    PreferenceUtils.putString2(ViewUtils.getContext(), "attendance_md5", s);
                    loadRecords();
                }
            }

            // A failed or cancelled digest request does nothing, so the cached list stays on
            // screen unchanged.
            @Override
            public void onError(Throwable throwable, boolean b) {
            }

            @Override
            public void onCancelled(Callback.CancelledException e) {
            }

            @Override
            public void onFinished() {
            }
        });
    }

    /**
     * Fetches the records for userId and the current date range, caches the raw text and renders
     * it. Its callers are loadData, the digest check, pull-to-refresh, the filter's OK button and
     * each successful submit, and every one of these expects recordsUrl to be set already.
     */
    private void loadRecords() {
        RequestParams params = new RequestParams(recordsUrl);
        params.addBodyParameter("client", "android");
        // 0 means no user has been chosen yet. The signed-in user's id is parsed once and kept, so
        // later loads stay on that user until the filter picks another. Integer.parseInt throws
        // NumberFormatException if MainActivity.userId is not a decimal number.
        if (userId == 0) {
            userId = Integer.parseInt(MainActivity.userId);
        }
        params.addBodyParameter("user_id", userId + "");
        params.addBodyParameter("from_date", fromDateView.getText().toString().trim());
        params.addBodyParameter("to_date", toDateView.getText().toString().trim());

        x.http().get(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String jsonString) {
                // The cache key is the MD5 of the server domain, the signed-in user id and the
                // records URL joined with "-". It uses MainActivity.userId, not the userId field,
                // so records loaded for a user picked in the filter are stored under the signed-in
                // user's key and shown from cache by the next loadData.
                helper.putString(Md5Utils.md5(MainActivity.serverDomain + "-" + MainActivity.userId + "-" + recordsUrl), jsonString);
                renderRecords(jsonString);
            }

            @Override
            public void onError(Throwable throwable, boolean b) {
                // Clearing the stored digest makes the next checkRecordsMd5 see a difference and
                // load again; the list on screen is left as it was.
                PreferenceUtils.putString2(ViewUtils.getContext(), "attendance_md5", "");
            }

            @Override
            public void onCancelled(Callback.CancelledException e) {
            }

            @Override
            public void onFinished() {
            }
        });
    }

    /**
     * Builds the page: pull-to-refresh, the four entry buttons, the date-range and user labels,
     * and the filter dialog. The range starts as the first to the last day of the current month.
     * No records are requested here; that is left to loadData.
     */
    @Override
    public View createView() {
        View view = View.inflate(activity, R.layout.attendance_list, null);

        refreshLayout = (PullToRefreshScrollView) view.findViewById(R.id.pull_refresh_scrollview1);
        // Each pull starts a new RefreshTask.
        refreshLayout.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
                new RefreshTask().execute();
            }
        });

        TextView add = (TextView) view.findViewById(R.id.attendance_add);
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPunchDialog();
            }
        });

        TextView off = (TextView) view.findViewById(R.id.attendance_off);
        off.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSickLeaveDialog();
            }
        });

        TextView off2 = (TextView) view.findViewById(R.id.attendance_off2);
        off2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPersonalLeaveDialog();
            }
        });

        TextView travel = (TextView) view.findViewById(R.id.attendance_travel);
        travel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBusinessTripDialog();
            }
        });

        recordsContainer = (LinearLayout) view.findViewById(R.id.ll_attendance);
        fromDateView = (TextView) view.findViewById(R.id.attendance_from);
        fromDateView.setTextSize(MainActivity.textSizePx - 2);
        betweenDateView = (TextView) view.findViewById(R.id.attendance_between);
        betweenDateView.setTextSize(MainActivity.textSizePx - 2);
        toDateView = (TextView) view.findViewById(R.id.attendance_to);
        toDateView.setTextSize(MainActivity.textSizePx - 2);
        userNameView = (TextView) view.findViewById(R.id.attendance_users);
        userNameView.setTextSize(MainActivity.textSizePx - 2);
        filterView = (TextView) view.findViewById(R.id.attendance_filter);
        filterView.setTextSize(MainActivity.textSizePx - 2);

        // The user label is shown only when the "rights" setting contains the
        // attendance-management right; the filter dialog repeats this test for its user row.
        if (!DbHelper.getSettingValue("rights", "").contains("考勤管理")) {
            userNameView.setVisibility(View.GONE);
        } else {
            userNameView.setVisibility(View.VISIBLE);
        }
        userNameView.setText(PreferenceUtils.getString2(activity, "username", ""));

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        final Calendar c = Calendar.getInstance();
        // Adding 0 months leaves the date as today. Setting day 1 and then the month's actual
        // maximum gives the first and last day. Example: in a 30-day month the range becomes day
        // 01 to day 30 of that month.
        c.add(Calendar.MONTH, 0);
        c.set(Calendar.DAY_OF_MONTH, 1);
        String first = simpleDateFormat.format(c.getTime());
        fromDateView.setText(first);
        c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
        String last = simpleDateFormat.format(c.getTime());
        toDateView.setText(last);

        // Each tap builds a new filter dialog seeded from the page's current range and user. Date
        // picks write straight to the page's date views as well as to the dialog's, so Cancel does
        // not undo them. OK only starts loadRecords with whatever the views hold at that point.
        filterView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setCustomTitle(ViewUtils.createBoldTextView(activity, "筛选考勤"));
                View alertDialogView = View.inflate(activity, R.layout.attendance_filter, null);
                if (!DbHelper.getSettingValue("rights", "").contains("考勤管理")) {
                    alertDialogView.findViewById(R.id.ll_user).setVisibility(View.GONE);
                } else {
                    alertDialogView.findViewById(R.id.ll_user).setVisibility(View.VISIBLE);
                }

                final TextView fromDate = (TextView) alertDialogView.findViewById(R.id.tv_attendance_from_date);
                fromDate.setText(fromDateView.getText().toString().trim());
                final TextView toDate = (TextView) alertDialogView.findViewById(R.id.tv_attendance_to_date);
                toDate.setText(toDateView.getText().toString().trim());
                final TextView user = (TextView) alertDialogView.findViewById(R.id.tv_attendance_user);
                // A user with the management right sees the last picked name, if there is one.
                // Other users see their own username setting, in a row that is hidden for them.
                if (DbHelper.getSettingValue("rights", "").contains("考勤管理")) {
                    if (!LabelUtils.isBlank(selectedUserName)) {
                        user.setText(selectedUserName);
                    }
                } else {
                    user.setText(DbHelper.getSettingValue("username", ""));
                }

                // Picking a from date also moves the to date to the last day of the picked month.
                // The picker opens on today, not on the current from date.
                fromDate.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Calendar calen = Calendar.getInstance();
                        new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                String myMonth;
                                String myDay;
                                String from;
                                String to;
                                // monthOfYear is zero-based, hence the +1 and the zero padding.
                                // Example: month index 1 and day 5 give "02" and "05", so from is
                                // YYYY-02-05 and to ends with whatever daysInMonth returns for
                                // February of that year.
                                if (monthOfYear + 1 < 10) {
                                    myMonth = "0" + (monthOfYear + 1);
                                } else {
                                    myMonth = (monthOfYear + 1) + "";
                                }
                                if (dayOfMonth < 10) {
                                    myDay = "0" + dayOfMonth;
                                } else {
                                    myDay = "" + dayOfMonth;
                                }
                                from = year + "-" + myMonth + "-" + myDay;
                                to = year + "-" + myMonth + "-" + DateUtils.daysInMonth(year, monthOfYear + 1);
                                fromDateView.setText(from);
                                fromDate.setText(from);
                                toDateView.setText(to);
                                toDate.setText(to);
                            }
                        }, calen.get(Calendar.YEAR), calen.get(Calendar.MONTH), calen.get(Calendar.DAY_OF_MONTH)).show();
                    }
                });
                // The picked day is ignored: the to date becomes the last day of the picked month,
                // and the from date is left as it is.
                toDate.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Calendar calen = Calendar.getInstance();
                        new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                String myMonth;
                                String to;
                                if (monthOfYear + 1 < 10) {
                                    myMonth = "0" + (monthOfYear + 1);
                                } else {
                                    myMonth = (monthOfYear + 1) + "";
                                }
                                to = year + "-" + myMonth + "-" + DateUtils.daysInMonth(year, monthOfYear + 1);
                                toDateView.setText(to);
                                toDate.setText(to);
                            }
                        }, calen.get(Calendar.YEAR), calen.get(Calendar.MONTH), calen.get(Calendar.DAY_OF_MONTH)).show();
                    }
                });

                // The chosen id becomes the userId sent by the next loadRecords, and the name is
                // kept for the page label and the next filter dialog. Integer.parseInt throws on
                // an id that is not a decimal number. Cancelling keeps the previous user.
                user.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ChoiceDialog choiceDialog = new ChoiceDialog(activity, "选择用户");
                        choiceDialog.showChoices(GlobalConfig.salespersonIds, GlobalConfig.salespersonNames, new ChoiceDialog.OnChoiceListener() {
                            @Override
                            public void onChoose(String id, String value) {
                                user.setText(value);
                                userNameView.setText(value);
                                selectedUserName = value;
                                userId = Integer.parseInt(id);
                            }

                            @Override
                            public void onCancel() {
                            }
                        });
                    }
                });

                builder.setView(alertDialogView);
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Reloads with the range and user already written by the pickers and the
                        // user choice.
                        loadRecords();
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

        return view;
    }

    /**
     * When cached text exists, it is rendered at once and the digest check then decides whether to
     * reload; with nothing cached, the records load straight away. recordsUrl is set first because
     * both the cache key here and loadRecords use it.
     */
    @Override
    public void loadData() {
        super.loadData();
        recordsUrl = PreferenceUtils.getString2(activity, "domain", "http://app.example") + "/attendance";
        String jsonString = helper.getString(Md5Utils.md5(MainActivity.serverDomain + "-" + MainActivity.userId + "-" + recordsUrl));
        if (!LabelUtils.isBlank(jsonString)) {
            renderRecords(jsonString);
            checkRecordsMd5();
        } else {
            loadRecords();
        }
    }

    /**
     * Opens the punch form. It resets shiftType and the photo entries, looks up a street address
     * for the current position, wires six shift choices and three photo slots, and on Save
     * validates the input before posting. The Save handler is attached through getButton after
     * show, replacing the default one, so a failed check leaves the form open; apart from Cancel,
     * the form is dismissed by a 200 reply.
     */
    public void showPunchDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("打卡");
        shiftType = 0;
        View alertDialogView = View.inflate(activity, R.layout.attendance_add, null);
        final EditText remarkText = (EditText) alertDialogView.findViewById(R.id.attendance_add_remark);
        // Every slot starts as ",", so with no photos the joined string is ",,," (3 characters),
        // which the upload check after a 200 reply skips.
        for (int i = 0; i < photoPaths.length; i++) {
            photoPaths[i] = ",";
        }

        addressView = (TextView) alertDialogView.findViewById(R.id.attendance_address);
        // The address lookup runs only when both coordinates are non-zero. Its result is only
        // displayed and is not sent with the punch.
        if (MainActivity.latitude != 0 && MainActivity.longitude != 0) {
            String locationUrl = "http://api.map.baidu.com/geocoder/v2/?callback=renderReverse&location=" + MainActivity.latitude + "," + MainActivity.longitude + "&output=json&pois=0&ak=YOUR_BAIDU_AK";
            RequestParams params0 = new RequestParams(locationUrl);
            x.http().get(params0, new Callback.CommonCallback<String>() {
                @Override
                public void onSuccess(String s) {
                    // The reply is a callback-wrapped text: the part after "&&renderReverse" is
                    // the call "( ... )", and dropping its first and last character leaves the
                    // JSON object. Example: "...&&renderReverse({\"result\":...})" gives
                    // "{\"result\":...}".
                    String[] strings = s.split("&&renderReverse");
                    String json = strings[1].substring(1, strings[1].length() - 1);
                    JSONObject result;
                    try {
                        result = new JSONObject(json);
                        String result2 = result.getString("result");
                        String addressComponent = new JSONObject(result2).getString("addressComponent");
                        JSONObject jsonObject = new JSONObject(addressComponent);
                        // city, district, street and street_number are joined without separators.
                        final String address = jsonObject.getString("city") + jsonObject.getString("district") + jsonObject.getString("street") + jsonObject.getString("street_number");
                        addressView.setText(address);
                    } catch (JSONException e) {
                        LogUtils.info("JSON解析错误: ToolAttendancePager解析百度返回地址信息数据出错");
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(Throwable throwable, boolean b) {
                }

                @Override
                public void onCancelled(Callback.CancelledException e) {
                }

                @Override
                public void onFinished() {
                }
            });
        }

        shiftRadios = new TextView[6];
        shiftRadios[0] = (RadioButton) alertDialogView.findViewById(R.id.attendanceTime1);
        shiftRadios[1] = (RadioButton) alertDialogView.findViewById(R.id.attendanceTime2);
        shiftRadios[2] = (RadioButton) alertDialogView.findViewById(R.id.attendanceTime3);
        shiftRadios[3] = (RadioButton) alertDialogView.findViewById(R.id.attendanceTime4);
        shiftRadios[4] = (RadioButton) alertDialogView.findViewById(R.id.attendanceTime5);
        shiftRadios[5] = (RadioButton) alertDialogView.findViewById(R.id.attendanceTime6);

        // New arrays are created each time the form opens, replacing the ones the static helpers
        // use, so a photo bound later fills the views of the latest form.
        photoViews = new ImageView[3];
        photoViews[0] = (ImageView) alertDialogView.findViewById(R.id.attendance_photo_door);
        photoViews[1] = (ImageView) alertDialogView.findViewById(R.id.attendance_photo_self);
        photoViews[2] = (ImageView) alertDialogView.findViewById(R.id.attendance_photo_other);
        photoDeleteViews = new ImageView[3];
        photoDeleteViews[0] = (ImageView) alertDialogView.findViewById(R.id.attendance_photo_door_del);
        photoDeleteViews[1] = (ImageView) alertDialogView.findViewById(R.id.attendance_photo_self_del);
        photoDeleteViews[2] = (ImageView) alertDialogView.findViewById(R.id.attendance_photo_other_del);
        photoResIds = new int[3];
        photoResIds[0] = R.id.attendance_photo_door;
        photoResIds[1] = R.id.attendance_photo_self;
        photoResIds[2] = R.id.attendance_photo_other;
        photoTagTexts = new String[3];
        photoTagTexts[0] = " : 门头";
        photoTagTexts[1] = " : 自拍";
        photoTagTexts[2] = " : 其它";

        String[] photoName = new String[3];
        photoName[0] = "attendance_photo_door";
        photoName[1] = "attendance_photo_self";
        photoName[2] = "attendance_photo_other";
        // A slot whose setting (attendance_photo_door, _self or _other) equals "1" is required: it
        // gets a red background here, and Save enforces it.
        for (int i = 0; i < photoName.length; i++) {
            if (DbHelper.getSettingValue(photoName[i], "").equals("1")) {
                photoViews[i].setBackgroundResource(R.drawable.camera_background_red);
            }
            final int finalI = i;
            photoViews[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A shift has to be chosen first because the capture tag is currentShiftName
                    // followed by the slot label from photoTagTexts.
                    if (shiftType == 0) {
                        ToastUtils.showToast(activity, "请先选择上班还是下班");
                    } else {
                        // Passes the slot's view id, which is the same id that showPhotoForType
                        // matches against photoResIds.
                        PhotoUtils.startCaptureActivity(photoResIds[finalI], "attendance", "yes", currentShiftName + photoTagTexts[finalI]);
                    }
                }
            });
        }

        for (int i = 0; i < shiftRadios.length; i++) {
            final int finalI = i;
            shiftRadios[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // currentShiftName is set together with shiftType, and Save checks both.
                    shiftType = finalI + 1;
                    currentShiftName = shiftTypeName(finalI + 1);
                }
            });
        }
        builder.setView(alertDialogView);
        // The empty listener still makes the dialog create a Save button, which getButton fetches
        // after show so the real handler can be attached.
        builder.setPositiveButton("保存", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        final AlertDialog alertDialog = builder.create();
        alertDialog.show();
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checks run in order: a chosen type, each required photo (an entry shorter
                // than 5 characters, such as the initial ",", counts as missing), then a known
                // position, meaning the coordinates are not both 0. Only the first failed check is
                // shown as a toast.
                if (shiftType == 0 || LabelUtils.isBlank(currentShiftName)) {
                    ToastUtils.showToast(activity, "请选择班次和上下班");
                } else if (DbHelper.getSettingValue("attendance_photo_door", "").equals("1") && photoPaths[0].length() < 5) {
                    ToastUtils.showToast(activity, "请拍门头照片");
                } else if (DbHelper.getSettingValue("attendance_photo_self", "").equals("1") && photoPaths[1].length() < 5) {
                    ToastUtils.showToast(activity, "请拍头像照片");
                } else if (DbHelper.getSettingValue("attendance_photo_other", "").equals("1") && photoPaths[2].length() < 5) {
                    ToastUtils.showToast(activity, "请拍其它照片");
                } else if (MainActivity.latitude == 0 && MainActivity.longitude == 0) {
                    ToastUtils.showToast(activity, "未获取到当前位置信息,请稍后再提交");
                } else {
                    // Joins the three entries in slot order; for example, a door photo "a.jpg,"
                    // with the other slots empty gives "a.jpg,,,".
                    String photoString = "";
                    for (String photo: photoPaths) {
                        photoString += photo;
                    }
                    // All values go in the query string of a POST. Only the remark is
                    // percent-encoded; the coordinates, type, photo list and user id are appended
                    // as they are.
                    String url = PreferenceUtils.getString2(activity, "domain", "http://app.example") + "/attendance/add";
                    url += "?latitude=" + MainActivity.latitude;
                    url += "&longitude=" + MainActivity.longitude;
                    url += "&attendancetype=" + shiftType;
                    url += "&photo=" + photoString;
                    url += "&user_id=" + MainActivity.userId;
                    url += "&remark=" + Uri.encode(remarkText.getText().toString().trim());
                    url += "&client=android";
                    RequestParams params1 = new RequestParams(url);
                    // ProgressDialog.show already displays the dialog. onStarted shows it again,
                    // and onSuccess, onError and onFinished each dismiss it.
                    final ProgressDialog progressDialog = ProgressDialog.show(activity, "正在提交", "提交中，请稍后……");
                    final String finalPhotoString = photoString;
                    x.http().post(params1, new Callback.ProgressCallback<String>() {
                        @Override
                        public void onWaiting() {
                        }

                        @Override
                        public void onStarted() {
                            progressDialog.show();
                        }

                        @Override
                        public void onLoading(long l, long l1, boolean b) {
                        }

                        @Override
                        public void onSuccess(String s) {
                            progressDialog.dismiss();
                            JSONObject jsonObject;
                            try {
                                jsonObject = new JSONObject(s);
                                int response_code = jsonObject.getInt("response_code");
                                // A 200 reply closes the form, uploads any photos and reloads the
                                // list. Each other listed code shows the server's reason and
                                // leaves the form open for another try. An unlisted code shows
                                // nothing.
                                switch (response_code) {
                                    case 200:
                                        ToastUtils.showToast(activity, "打卡成功");
                                        alertDialog.dismiss();
                                        // Uploads only when the joined string is longer than 3
                                        // characters, that is, when at least one slot holds a
                                        // path: ",,," (3) is skipped and "a.jpg,,," (8) is
                                        // uploaded.
                                        if (!LabelUtils.isBlank(finalPhotoString) ? finalPhotoString.length() > 3 : false) {
                                            PhotoUploader.uploadPhotos(activity, "attendance", finalPhotoString);
                                        }
                                        loadRecords();
                                        break;
                                    case 400:
                                        ToastUtils.showToast(activity, "打卡失败");
                                        break;
                                    case 530:
                                        ToastUtils.showToast(activity, "请选择上班还是下班");
                                        break;
                                    case 540:
                                        ToastUtils.showToast(activity, "该班次已经结束，无法再打上班卡");
                                        break;
                                    case 550:
                                        ToastUtils.showToast(activity, "该班次已经结束，无法再打上班卡");
                                        break;
                                    case 560:
                                        ToastUtils.showToast(activity, "该班次已经结束，无法再打上班卡");
                                        break;
                                    case 570:
                                        ToastUtils.showToast(activity, "已经打过卡了");
                                        break;
                                    case 580:
                                        ToastUtils.showToast(activity, "请先打上班卡");
                                        break;
                                    case 590:
                                        ToastUtils.showToast(activity, "距离公司太远");
                                        break;
                                    case 600:
                                        ToastUtils.showToast(activity, "距离公司或客户太远");
                                        break;
                                    case 610:
                                        ToastUtils.showToast(activity, "本月在这个地方打过卡了,请选择其它地方打卡");
                                        break;
                                    case 620:
                                        ToastUtils.showToast(activity, "有未销病假,请先销假");
                                        break;
                                    case 630:
                                        ToastUtils.showToast(activity, "有未销事假,请先销假");
                                        break;
                                    case 640:
                                        ToastUtils.showToast(activity, "有出差未登记返回,请先登记返回");
                                        break;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                LogUtils.info("JSON解析错误: ToolAttendancePager解析新增考勤数据出错");
                            }
                        }

                        @Override
                        public void onError(Throwable throwable, boolean b) {
                            progressDialog.dismiss();
                        }

                        @Override
                        public void onCancelled(Callback.CancelledException e) {
                        }

                        @Override
                        public void onFinished() {
                            progressDialog.dismiss();
                        }
                    });
                    if (keepDialogOpen) {
                        alertDialog.dismiss();
                    }
                }
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
    }

    /**
     * Sick-leave form. When Save is pressed, type 7 (request) or 8 (cancel) is taken from the
     * radios and posted with the position and remark to the off-add endpoint as body parameters. A
     * 200 reply closes the form and reloads the list; the other listed codes explain the refusal.
     * Save is attached after show, so a failed check keeps the form open.
     */
    protected void showSickLeaveDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("病 假");
        shiftType = 0;
        View alertDialogView = View.inflate(activity, R.layout.attendance_add_off, null);
        final RadioButton radioBtn7 = (RadioButton) alertDialogView.findViewById(R.id.attendanceTime7);
        final RadioButton radioBtn8 = (RadioButton) alertDialogView.findViewById(R.id.attendanceTime8);
        final EditText remarkText = (EditText) alertDialogView.findViewById(R.id.off_remark);
        builder.setView(alertDialogView);
        builder.setPositiveButton("保存", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        final AlertDialog alertDialog = builder.create();
        alertDialog.show();
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position check comes before the type check, so with no position the form
                // asks the user to wait even if no type is chosen.
                if (MainActivity.latitude == 0 && MainActivity.longitude == 0) {
                    ToastUtils.showToast(activity, "未获取到当前位置信息,请稍后再提交");
                } else {
                    // The radios are read on each Save. With neither checked, shiftType stays at
                    // the 0 set when the form opened, and the form asks for a choice.
                    if (radioBtn7.isChecked()) {
                        shiftType = 7;
                    }
                    if (radioBtn8.isChecked()) {
                        shiftType = 8;
                    }
                    if (shiftType == 0) {
                        ToastUtils.showToast(activity, "请选择请假或者销假");
                    } else {
                        String url = PreferenceUtils.getString2(activity, "domain", "http://app.example") + "/attendance/offadd";
                        RequestParams params2 = new RequestParams(url);
                        params2.addBodyParameter("client", "android");
                        params2.addBodyParameter("attendancetype", shiftType + "");
                        params2.addBodyParameter("latitude", MainActivity.latitude + "");
                        params2.addBodyParameter("longitude", MainActivity.longitude + "");
                        params2.addBodyParameter("remark", remarkText.getText().toString().trim());
                        x.http().post(params2, new Callback.CommonCallback<String>() {
                            @Override
                            public void onSuccess(String s) {
                                JSONObject jsonObject;
                                try {
                                    jsonObject = new JSONObject(s);
                                    int response_code = jsonObject.getInt("response_code");
                                    switch (response_code) {
                                        case 200:
                                            // shiftType is read when the reply arrives; because
                                            // the field is shared, opening another form in the
                                            // meantime resets it, and the toast follows the value
                                            // it holds then.
                                            if (shiftType == 7) {
                                                ToastUtils.showToast(activity, "请假成功");
                                            } else {
                                                ToastUtils.showToast(activity, "销假成功");
                                            }
                                            alertDialog.dismiss();
                                            loadRecords();
                                            break;
                                        case 600:
                                            ToastUtils.showToast(activity, "未获取到位置信息,请再试");
                                            break;
                                        case 620:
                                            ToastUtils.showToast(activity, "有未销病假,请先销假");
                                            break;
                                        case 630:
                                            ToastUtils.showToast(activity, "有未销事假,请先销假");
                                            break;
                                        case 640:
                                            ToastUtils.showToast(activity, "有出差未登记返回,请先登记返回");
                                            break;
                                        case 650:
                                            ToastUtils.showToast(activity, "没有未销假的病假");
                                            break;
                                    }
                                } catch (JSONException e) {
                                    LogUtils.info("JSON解析错误: ToolAttendancePager解析病假数据出错");
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onError(Throwable throwable, boolean b) {
                            }

                            @Override
                            public void onCancelled(Callback.CancelledException e) {
                            }

                            @Override
                            public void onFinished() {
                            }
                        });
                        if (keepDialogOpen) {
                            alertDialog.dismiss();
                        }
                    }
                }
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
    }

    /**
     * Personal-leave form, with the same flow as the sick-leave form but using types 9 (request)
     * and 10 (cancel), its own endpoint and its own messages.
     */
    protected void showPersonalLeaveDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("事 假");
        shiftType = 0;
        View alertDialogView = View.inflate(activity, R.layout.attendance_add_off2, null);
        final RadioButton radioBtn9 = (RadioButton) alertDialogView.findViewById(R.id.attendanceTime9);
        final RadioButton radioBtn10 = (RadioButton) alertDialogView.findViewById(R.id.attendanceTime10);
        final EditText remarkText = (EditText) alertDialogView.findViewById(R.id.off2_remark);
        builder.setView(alertDialogView);
        builder.setPositiveButton("保存", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        final AlertDialog alertDialog = builder.create();
        alertDialog.show();
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MainActivity.latitude == 0 && MainActivity.longitude == 0) {
                    ToastUtils.showToast(activity, "未获取到当前位置信息,请稍后再提交");
                } else {
                    // If both radios report checked, the later test wins and the type is 10; with
                    // neither checked it stays 0.
                    if (radioBtn9.isChecked()) {
                        shiftType = 9;
                    }
                    if (radioBtn10.isChecked()) {
                        shiftType = 10;
                    }
                    if (shiftType == 0) {
                        ToastUtils.showToast(activity, "请选择请假或者销假");
                    } else {
                        String url = PreferenceUtils.getString2(activity, "domain", "http://app.example") + "/attendance/off2add";
                        RequestParams params3 = new RequestParams(url);
                        params3.addBodyParameter("client", "android");
                        params3.addBodyParameter("attendancetype", shiftType + "");
                        params3.addBodyParameter("latitude", MainActivity.latitude + "");
                        params3.addBodyParameter("longitude", MainActivity.longitude + "");
                        params3.addBodyParameter("remark", remarkText.getText().toString().trim());
                        x.http().post(params3, new Callback.CommonCallback<String>() {
                            @Override
                            public void onSuccess(String s) {
                                JSONObject jsonObject;
                                try {
                                    jsonObject = new JSONObject(s);
                                    int response_code = jsonObject.getInt("response_code");
                                    switch (response_code) {
                                        case 200:
                                            if (shiftType == 9) {
                                                ToastUtils.showToast(activity, "请假成功");
                                            } else {
                                                ToastUtils.showToast(activity, "销假成功");
                                            }
                                            alertDialog.dismiss();
                                            loadRecords();
                                            break;
                                        case 600:
                                            ToastUtils.showToast(activity, "未获取到位置信息,请再试");
                                            break;
                                        case 620:
                                            ToastUtils.showToast(activity, "有未销病假,请先销假");
                                            break;
                                        case 630:
                                            ToastUtils.showToast(activity, "有未销事假,请先销假");
                                            break;
                                        case 640:
                                            ToastUtils.showToast(activity, "有出差未登记返回,请先登记返回");
                                            break;
                                        case 650:
                                            ToastUtils.showToast(activity, "没有未销假的事假");
                                            break;
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    LogUtils.info("JSON解析错误: ToolAttendancePager解析事假数据出错");
                                }
                            }

                            @Override
                            public void onError(Throwable throwable, boolean b) {
                            }

                            @Override
                            public void onCancelled(Callback.CancelledException e) {
                            }

                            @Override
                            public void onFinished() {
                            }
                        });
                        if (keepDialogOpen) {
                            alertDialog.dismiss();
                        }
                    }
                }
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
    }

    /**
     * Business-trip form, with the same flow but using types 11 (departure) and 12 (return). Code
     * 650 reports that no trip is waiting for a return to be registered.
     */
    protected void showBusinessTripDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("出 差");
        shiftType = 0;
        View alertDialogView = View.inflate(activity, R.layout.attendance_add_travel, null);
        final RadioButton radioBtn11 = (RadioButton) alertDialogView.findViewById(R.id.attendanceTime11);
        final RadioButton radioBtn12 = (RadioButton) alertDialogView.findViewById(R.id.attendanceTime12);
        final EditText remarkText = (EditText) alertDialogView.findViewById(R.id.travel_remark);
        builder.setView(alertDialogView);
        builder.setPositiveButton("保存", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        final AlertDialog alertDialog = builder.create();
        alertDialog.show();
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MainActivity.latitude == 0 && MainActivity.longitude == 0) {
                    ToastUtils.showToast(activity, "未获取到当前位置信息,请稍后再提交");
                } else {
                    // If both radios report checked, the later test wins and the type is 12; with
                    // neither checked it stays 0 and the form asks for departure or return.
                    if (radioBtn11.isChecked()) {
                        shiftType = 11;
                    }
                    if (radioBtn12.isChecked()) {
                        shiftType = 12;
                    }
                    if (shiftType == 0) {
                        ToastUtils.showToast(activity, "请选择出发或者返回");
                    } else {
                        String url = PreferenceUtils.getString2(activity, "domain", "http://app.example") + "/attendance/traveladd";
                        RequestParams params4 = new RequestParams(url);
                        params4.addBodyParameter("client", "android");
                        params4.addBodyParameter("attendancetype", shiftType + "");
                        params4.addBodyParameter("latitude", MainActivity.latitude + "");
                        params4.addBodyParameter("longitude", MainActivity.longitude + "");
                        params4.addBodyParameter("remark", remarkText.getText().toString().trim());
                        x.http().post(params4, new Callback.CommonCallback<String>() {
                            @Override
                            public void onSuccess(String s) {
                                JSONObject jsonObject;
                                try {
                                    jsonObject = new JSONObject(s);
                                    int response_code = jsonObject.getInt("response_code");
                                    switch (response_code) {
                                        case 200:
                                            // Any successful type other than 11 is reported as a
                                            // return, which in this form can only be 12.
                                            if (shiftType == 11) {
                                                ToastUtils.showToast(activity, "出差出发登记成功");
                                            } else {
                                                ToastUtils.showToast(activity, "出差返回登记成功");
                                            }
                                            alertDialog.dismiss();
                                            loadRecords();
                                            break;
                                        case 600:
                                            ToastUtils.showToast(activity, "未获取到位置信息,请再试");
                                            break;
                                        case 620:
                                            ToastUtils.showToast(activity, "有未销病假,请先销假");
                                            break;
                                        case 630:
                                            ToastUtils.showToast(activity, "有未销事假,请先销假");
                                            break;
                                        case 640:
                                            ToastUtils.showToast(activity, "有出差未登记返回,请先登记返回");
                                            break;
                                        case 650:
                                            ToastUtils.showToast(activity, "没有未登记返回的出差");
                                            break;
                                    }
                                } catch (JSONException e) {
                                    LogUtils.info("JSON解析错误: ToolAttendancePager解析出差数据出错");
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onError(Throwable throwable, boolean b) {
                            }

                            @Override
                            public void onCancelled(Callback.CancelledException e) {
                            }

                            @Override
                            public void onFinished() {
                            }
                        });
                        if (keepDialogOpen) {
                            alertDialog.dismiss();
                        }
                    }
                }
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
    }
}
