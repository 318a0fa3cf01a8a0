/*
 * Handles photo work: picking a source and launching the camera or gallery activity, scaling and
 * captioning bitmaps, showing a swipeable full-screen viewer, and saving a rendered view as a
 * JPEG. showPhotoSourceDialog leads to startCaptureActivity or startChooseActivity, both of which
 * report back through BasePager.activity. showPhotoPager fills the static fields below, hands the
 * built image views to PhotoPagerAdapter, and wires long-press to saveViewToFile. Local photos and
 * saved copies both live in the derick folder on external storage.
 */
package com.lansafen.derick.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.lansafen.derick.R;
import com.lansafen.derick.app.BasePager;
import com.lansafen.derick.ui.activity.PhotoCaptureActivity;
import com.lansafen.derick.ui.activity.PhotoChooseActivity;
import com.lansafen.derick.view.TouchZoomImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xutils.common.Callback;
import org.xutils.image.ImageOptions;
import org.xutils.x;

public class PhotoUtils {

    /**
     * Static state written by showPhotoPager and read by its callbacks; each new viewer overwrites
     * it, and the dismiss listener clears it only if no later viewer has replaced it.
     */
    private static String[] photoNames;
    private static LinearLayout containerLayout;
    private static ViewPager viewPager;
    private static ArrayList<ImageView> photoViews;


    //缩放图片
    public static Bitmap scaleBitmap(Bitmap bitmap, float maxWidthOrHeight, boolean filter) {
        // The smaller ratio puts the longer side exactly on the limit and keeps the aspect ratio;
        // for example 4000x3000 with a limit of 1280 gives factor 0.32 and 1280x960. Smaller
        // images are enlarged the same way, so 640x480 also becomes 1280x960.
        float factor = Math.min(maxWidthOrHeight / bitmap.getWidth(), maxWidthOrHeight / bitmap.getHeight());
        int width = Math.round(factor * bitmap.getWidth());
        int height = Math.round(factor * bitmap.getHeight());

        return Bitmap.createScaledBitmap(bitmap, width, height, filter);
    }

    //图片水印
    public static Bitmap drawWatermark(Bitmap src, String str, int headerHeight) {

        Bitmap.Config bitmapConfig =src.getConfig();

        if(bitmapConfig == null) {
            // Fall back to ARGB_8888 when the bitmap has no config.
            bitmapConfig = Bitmap.Config.ARGB_8888;
        }

        int w = src.getWidth();
        int h = src.getHeight();
        // Drawing needs a mutable bitmap, so the text goes onto a mutable copy and the source
        // bitmap is left untouched.
        Bitmap bitmap = src.copy(bitmapConfig, true);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTextSize(20);
        paint.setDither(true); //获取跟清晰的图像采样
        paint.setFilterBitmap(true);//过滤一些
        Rect rect = new Rect();
        paint.getTextBounds(str, 0, str.length(), rect);
        // The baseline sits headerHeight pixels above the bottom edge and 15 pixels in from the
        // left; on a 600-pixel-high image with headerHeight 30 the baseline is at y 570.
        canvas.drawText(str, 15, h - headerHeight, paint);
        return bitmap;
    }

    /**
     * Needs BasePager.activity to be set, because the dialog, the toast and the launched
     * activity all use it.
     */
    public static void showPhotoSourceDialog(final int photoId, final String type, final String resizePhoto, final String nameOnPhoto) {
        String[] photoArray = new String[]{"拍照", "相册"};

        //建立图片目录
        File photoProc = new File(Environment.getExternalStorageDirectory() + "/derick");
        if (!photoProc.isDirectory()) {
            photoProc.mkdir(); //新建文件夹
        }
        // The data-usage warning appears only for types containing "order" or "purchase" and only
        // when PhotoUploader reports no WiFi; the chooser dialog opens either way.
        if ((type.contains("order") || type.contains("purchase")) && !PhotoUploader.isWifiConnected(BasePager.activity)) {
            ToastUtils.showToast(BasePager.activity, "提示: 无WiFi连接情况下上传图片将消耗较多流量");
        }
        new AlertDialog.Builder(BasePager.activity).setTitle("选择获取图片方式").setItems(photoArray, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                switch (which) {
                    case 0:
                        startCaptureActivity(photoId, type, resizePhoto, nameOnPhoto);
                        break;
                    case 1:
                        startChooseActivity(photoId, type, resizePhoto, nameOnPhoto);
                        break;
                    default:
                        break;
                }
            }
        }).show();
    }

    public static void showPhotoPager(final Activity context, String photoFilePath, String fieldName, String photoList) {
        final Dialog photoDialog = new Dialog(context, android.R.style.Theme_DeviceDefault_Light);
        photoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);//设置window属性 ,无标题
        photoDialog.setContentView(R.layout.photo_pager);
        Window dialogWindow = photoDialog.getWindow();
        dialogWindow.setGravity(Gravity.LEFT);
        dialogWindow.setWindowAnimations(R.style.dialog_animation);
        ToastUtils.showToast(BasePager.activity, "长按图片保存到本地");

        containerLayout = (LinearLayout) photoDialog.findViewById(R.id.ll_container);
        viewPager = (ViewPager) photoDialog.findViewById(R.id.photo_view);
        final RelativeLayout rlNoImage = (RelativeLayout) photoDialog.findViewById(R.id.rl_no_image);
        RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        viewPager.setLayoutParams(rp);

        photoViews = new ArrayList<>();
        final RelativeLayout rlLoading = (RelativeLayout) photoDialog.findViewById(R.id.rl_loading);
        // photoList is a comma-separated list of file names, one page per entry; for
        // "a.jpg,,b.jpg" the empty middle entry is skipped, giving two pages.
        photoNames = photoList.split(",");

        for (int i = 0; i < photoNames.length; i++) {
            final TouchZoomImageView view = new TouchZoomImageView(context);

            // An entry is skipped only when it is blank (empty, whitespace or "null") and at most
            // five characters long; the view created just above is then discarded.
            if (LabelUtils.isBlank(photoNames[i]) && photoNames[i].length() <= 5) {
                continue;
            }
            //有图片路径时从服务器加载,否则读取本地文件
            if (!LabelUtils.isBlank(photoFilePath)) {
                // The URL is built from the stored domain and companyLetterName preferences, with
                // built-in defaults when unset; for path "orders" and name "a.jpg" it ends in
                // /data/<company>/orders/a.jpg.
                String imageUrl = PreferenceUtils.getString2(context, "domain", "http://demo.example") +
                        "/data/" + PreferenceUtils.getString2(context, "companyLetterName", "demo") + "/" + photoFilePath + "/" + photoNames[i];

                ImageOptions options = new ImageOptions.Builder().setImageScaleType(ImageView.ScaleType.FIT_CENTER).build();
                // The loading and no-image overlays are shared by every page, so whichever load
                // reports last decides their state: an error shows the no-image overlay, a later
                // success hides it again, and each finish hides the loading overlay.
                x.image().bind(view, imageUrl, options, new Callback.CommonCallback<Drawable>() {
                    @Override
                    public void onCancelled(CancelledException cex) {
                    }

                    @Override
                    public void onSuccess(Drawable result) {
                        rlNoImage.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError(Throwable ex, boolean isOnCallback) {
                        rlLoading.setVisibility(View.GONE);
                        rlNoImage.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onFinished() {
                        rlLoading.setVisibility(View.GONE);
                    }
                });
                photoViews.add(view);
                final int finalI = i;
                view.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // Only server-loaded pages get this handler; it saves what the view
                        // currently shows under the same file name in the derick folder, and
                        // returning false leaves the long press unconsumed.
                        saveViewToFile(view, Environment.getExternalStorageDirectory() + "/derick/" + photoNames[finalI]);
                        return false;
                    }
                });
            } else {
                // decodeFile returns null when the file is missing or unreadable, which leaves
                // that page empty rather than failing.
                view.setImageBitmap(BitmapFactory.decodeFile(
                        Environment.getExternalStorageDirectory() + "/derick/" + photoNames[i]));
                photoViews.add(view);
            }

        }
        PhotoPagerAdapter adapter = new PhotoPagerAdapter(context, photoViews);
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(0);

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        photoDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Comparing against this dialog's own pager tells whether a newer viewer has since
                // taken over the static fields; only when it has not are they released.
                if (viewPager == photoDialog.findViewById(R.id.photo_view)) {
                    containerLayout = null;
                    viewPager = null;
                    photoViews = null;
                }
            }
        });

        photoDialog.show();
    }

    static class PhotoPagerAdapter extends PagerAdapter {
        private List<ImageView> views;

        public PhotoPagerAdapter(Context context, List<ImageView> views) {
            this.views = views;
        }

        @Override
        public int getCount() {
            return views.size();
        }

        @Override
        public Object instantiateItem(ViewGroup parent, int position) {
            // Each position owns one prebuilt view, attached here on demand and detached in
            // destroyItem, which is why isViewFromObject can compare by identity.
            ImageView view = views.get(position);
            parent.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup parent, int position, Object object) {
            parent.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }
    }

    public static void saveViewToFile(View viewTmp, String destPath) {
        int nViewWidth = viewTmp.getWidth();
        int nViewHeigh = viewTmp.getHeight();

        // The bitmap takes the view's current size, so the view must already be laid out; a zero
        // width or height makes createBitmap throw.
        Bitmap newBitmap = Bitmap.createBitmap(nViewWidth, nViewHeigh, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(newBitmap);
        // 把图片画到画布上
        viewTmp.draw(canvas);
        // 将保存的图片文件放到你的SD卡里面
        File imageFile = new File(destPath);
        // Nothing is written and no toast is shown when destPath names an existing directory.
        if (!imageFile.isDirectory()) {
            FileOutputStream fos = null;
            try {
                // Parent folders are created first so the stream can open; a failure to open or
                // write lands in the catch and shows the failure toast.
                imageFile.getParentFile().mkdirs();
                fos = new FileOutputStream(imageFile);
                newBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.flush();

                ToastUtils.showToast(BasePager.activity, "图片已保存到本地");
            } catch (IOException e) {
                e.printStackTrace();
                ToastUtils.showToast(BasePager.activity, "图片保存失败");
            } finally {
                try {
                    // The bitmap is recycled and the stream closed on every path through the try,
                    // including after a write error.
                    newBitmap.recycle();

                    if (fos != null) {
                        fos.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    //启动拍照页面
    public static void startCaptureActivity(int photoId, String type, String resizePhoto, String nameOnPhoto) {
        // Both start methods pass the same five extras and request code 1000, so the result
        // arrives in BasePager.activity's onActivityResult under that code whichever source was
        // picked.
        Intent intent = new Intent(BasePager.activity, PhotoCaptureActivity.class);
        intent.putExtra("user_id", DbHelper.getSettingValue("user_id", "")); //参与者编号
        intent.putExtra("photo_id", photoId); //关联数据id
        intent.putExtra("type", type); //拍照图片的业务类型
        intent.putExtra("resize_photo", resizePhoto); //是否要进行图片压缩
        intent.putExtra("name_on_photo", nameOnPhoto); //是否要在图片内带上名称
        BasePager.activity.startActivityForResult(intent, 1000);
    }

    //启动图库页面
    public static void startChooseActivity(int photoId, String type, String resizePhoto, String nameOnPhoto) {
        Intent intent = new Intent(BasePager.activity, PhotoChooseActivity.class);
        intent.putExtra("user_id", DbHelper.getSettingValue("user_id", "")); //参与者编号
        intent.putExtra("photo_id", photoId); //关联数据id
        intent.putExtra("type", type); //拍照图片的业务类型
        intent.putExtra("resize_photo", resizePhoto); //是否要进行图片压缩
        intent.putExtra("name_on_photo", nameOnPhoto); //是否要在图片内带上名称
        BasePager.activity.startActivityForResult(intent, 1000);
    }

}
