/*
 * Sends a set of photo files from the app's derick folder on external storage to the server in one
 * multipart POST. Later, it prunes that folder of files older than a day. It also checks whether
 * Wi-Fi is on with an assigned address. The user id and server address are read from MainActivity
 * statics at call time.
 */
package com.lansafen.derick.util;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;

import com.lansafen.derick.ui.activity.MainActivity;

import java.io.File;

import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * Description：照片上传器
 */
public class PhotoUploader {
    /**
     * 将照片上传到服务器
     *
     * @param photoList 照片列表
     */
    public static void uploadPhotos(Context context, String type, String photoList) {
        //先删除末尾的“,”
        String subPhotoList = photoList.substring(0, photoList.length() - 1);
        String user_id = MainActivity.userId;
        // photoList must end with one separator that the previous line cuts off. For example,
        // "a.jpg,b.jpg," yields ["a.jpg","b.jpg"]. An empty string makes substring throw.
        String[] photos = subPhotoList.split(",");
        String url = MainActivity.serverDomain  + "/global/photoupload";
        RequestParams params = new RequestParams(url);

        params.addBodyParameter("user_id", user_id);
        params.addBodyParameter("type", type);//照片使用类型
        params.addBodyParameter("client", "android");
        for (int i = 0; i < photos.length; i++) {
            if (!LabelUtils.isBlank(photos[i])) {
                String photosPath = Environment.getExternalStorageDirectory() + "/derick/" + photos[i];
                // Each file is a body part named after its own file name. Blank names from doubled
                // commas are skipped.
                params.addBodyParameter(photos[i], new File(photosPath));
            }
        }
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // A toast is shown only for response_code 200.
                    if (jsonObject.getInt("response_code") == 200) {
                        ToastUtils.showToast(ViewUtils.getContext(),"照片上传成功");
                    }
                    // Pruning runs for any parsable response, whatever its code. A non-JSON body
                    // or a missing response_code throws first, so pruning is skipped.
                    FileUtils.deleteFilesOlderThan(1, Environment.getExternalStorageDirectory() + "/derick");
                } catch (Exception ex) {
                    LogUtils.info("HttpHelper删除本地文件出错");
                    ex.printStackTrace();
                }
            }

            // The three callbacks below are left empty, so a failed, cancelled or finished request
            // has no visible effect here.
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
     * 判断是否WIFI已连接
     */
    public static boolean isWifiConnected(Activity activity) {
        WifiManager wifiManager = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // A null connection info counts as address 0. The method returns true only when Wi-Fi is
        // enabled and the reported IP address is non-zero.
        int ipAddress = wifiInfo == null ? 0 : wifiInfo.getIpAddress();
        return wifiManager.isWifiEnabled() && ipAddress != 0;
    }
}
