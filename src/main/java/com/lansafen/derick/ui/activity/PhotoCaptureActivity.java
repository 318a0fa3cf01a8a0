package com.lansafen.derick.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import com.lansafen.derick.customer.CustomerBase;
import com.lansafen.derick.order.OrderFragment;
import com.lansafen.derick.purchase.PurchasePage;
import com.lansafen.derick.settings.AttendancePager;
import com.lansafen.derick.settings.ProductFragment;
import com.lansafen.derick.util.DbHelper;
import com.lansafen.derick.util.LabelUtils;
import com.lansafen.derick.util.LogUtils;
import com.lansafen.derick.util.PhotoUtils;
import com.lansafen.derick.visit.VisitBase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 拍照页面
 * Started by PhotoUtils.startCaptureActivity with the extras user_id, photo_id (the view id of the
 * photo slot), type, resize_photo and name_on_photo. It asks the camera app for a picture written
 * to derick/ on external storage, then resizes and marks it, saves it there and hands it to the
 * screen of that type. No screen has an onActivityResult, so the photo is handed over here.
 */
public class PhotoCaptureActivity extends Activity {

    protected String userId;
    protected int photoId;
    protected String type;
    protected String resizePhoto;
    protected String nameOnPhoto;
    /**
     * File name under derick/; the screens put it into their comma-separated photo field and
     * PhotoUploader sends the file under this name.
     */
    protected String photoName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        userId = intent.getStringExtra("user_id");
        photoId = intent.getIntExtra("photo_id", 0);
        type = intent.getStringExtra("type");
        resizePhoto = intent.getStringExtra("resize_photo");
        nameOnPhoto = intent.getStringExtra("name_on_photo");

        // The camera app may cause this activity to be recreated; the request is then already out.
        if (savedInstanceState != null) {
            photoName = savedInstanceState.getString("photo_name");
            return;
        }
        photoName = userId + "_" + System.currentTimeMillis() + ".jpg";
        requestPhoto();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("photo_name", photoName);
    }

    /**
     * 调用相机, 照片写入 derick/photoName
     */
    protected void requestPhoto() {
        File photoDir = new File(Environment.getExternalStorageDirectory() + "/derick");
        if (!photoDir.isDirectory()) {
            photoDir.mkdirs();
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(photoDir, photoName)));
        startActivityForResult(intent, 1);
    }

    /**
     * Loads the picture the request returned, or null when there is none.
     */
    protected Bitmap loadPhoto(Intent data) {
        return BitmapFactory.decodeFile(Environment.getExternalStorageDirectory() + "/derick/" + photoName);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or empty: nothing is handed on.
        if (resultCode == RESULT_OK) {
            Bitmap bitmap = loadPhoto(data);
            if (bitmap != null) {
                handOnPhoto(bitmap);
            }
        }
        finish();
    }

    /**
     * 压缩, 加水印, 保存并交给发起的页面
     */
    protected void handOnPhoto(Bitmap bitmap) {
        if ("yes".equals(resizePhoto)) {
            String maxSize = DbHelper.getSettingValue("photoMaxSize", "640");
            bitmap = PhotoUtils.scaleBitmap(bitmap, LabelUtils.isBlank(maxSize) ? 640 : Integer.parseInt(maxSize), true);
        }
        if (!LabelUtils.isBlank(nameOnPhoto)) {
            bitmap = PhotoUtils.drawWatermark(bitmap, nameOnPhoto, 20);
        }

        File photoDir = new File(Environment.getExternalStorageDirectory() + "/derick");
        if (!photoDir.isDirectory()) {
            photoDir.mkdirs();
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(new File(photoDir, photoName));
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
            out.close();
        } catch (IOException e) {
            LogUtils.info("本地文件读写错误: PhotoCaptureActivity保存照片出错");
            e.printStackTrace();
            return;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }

        // The label is the text the slot uses again when it is cleared and armed for a new photo.
        if ("customer".equals(type)) {
            CustomerBase.setPhoto(photoId, nameOnPhoto, photoName, bitmap);
        } else if ("visit".equals(type)) {
            VisitBase.showPhoto(photoId, nameOnPhoto, photoName);
        } else if ("order".equals(type)) {
            OrderFragment.showPhoto(photoId, nameOnPhoto, photoName, bitmap);
        } else if ("purchase".equals(type)) {
            PurchasePage.onPhotoLoaded(photoId, nameOnPhoto, photoName, bitmap);
        } else if ("attendance".equals(type)) {
            AttendancePager.showPhotoForType(photoId, nameOnPhoto, photoName);
        } else if ("product".equals(type)) {
            ProductFragment.setPhotoByViewId(photoId, nameOnPhoto, photoName, bitmap);
        }
    }
}
