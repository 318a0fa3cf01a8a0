package com.lansafen.derick.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import com.lansafen.derick.util.FileUtils;
import com.lansafen.derick.util.LogUtils;

import java.io.IOException;
import java.io.InputStream;

/**
 * 图库选图页面
 * Started by PhotoUtils.startChooseActivity with the same extras as PhotoCaptureActivity. It picks
 * a picture from the gallery instead of the camera; resizing, marking, saving and handing it on
 * are PhotoCaptureActivity's.
 */
public class PhotoChooseActivity extends PhotoCaptureActivity {

    /**
     * 打开图库
     */
    @Override
    protected void requestPhoto() {
        startActivityForResult(pickImageIntent(), 1);
    }

    @Override
    protected Bitmap loadPhoto(Intent data) {
        if (data == null || data.getData() == null) {
            return null;
        }
        return loadBitmap(this, data.getData());
    }

    public static Intent pickImageIntent() {
        return new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
    }

    /**
     * Reads the picture behind a content or file Uri; null when it cannot be read.
     */
    public static Bitmap loadBitmap(Context context, Uri uri) {
        InputStream in = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            LogUtils.info("本地文件读写错误: PhotoChooseActivity读取图片出错");
            e.printStackTrace();
            return null;
        } finally {
            FileUtils.closeQuietly(in);
        }
    }
}
