package com.lansafen.derick.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;

import com.lansafen.derick.settings.SettingsDialog;

import java.io.File;

/**
 * 企业Logo选择页面
 * Started from the company information dialog with the extra operator="logo". It picks a picture
 * from the gallery and hands it to SettingsDialog.saveCompanyLogo, which shows and stores it.
 */
public class LogoActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The gallery may cause this activity to be recreated; the request is then already out.
        if (savedInstanceState == null) {
            startActivityForResult(PhotoChooseActivity.pickImageIntent(), 1);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && data != null && data.getData() != null) {
            Bitmap bitmap = PhotoChooseActivity.loadBitmap(this, data.getData());
            if (bitmap != null) {
                // saveCompanyLogo writes into derick/, which only the photo screens create otherwise.
                new File(Environment.getExternalStorageDirectory() + "/derick").mkdirs();
                SettingsDialog.saveCompanyLogo(bitmap);
            }
        }
        finish();
    }
}
