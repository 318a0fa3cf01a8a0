/*
 * Lists products in a pull-to-refresh grid and lets the user view, edit, add and delete them
 * through full-screen dialogs backed by GET requests to the server's /product endpoints. The list
 * is shown first from a local cache, keyed by a digest of the list URL and user id. A checksum
 * request then decides whether the full list must be fetched again. The edit and add dialogs share
 * one layout and a set of static three-slot photo arrays. The public static setPhotoByViewId and
 * bindPhotoSlot methods fill those slots, and submit reads them to build the photo parameter and
 * the list of files to upload. On success the shared static products list is changed in place and
 * the grid's adapter is notified.
 */
package com.lansafen.derick.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.lansafen.derick.R;
import com.lansafen.derick.app.BasePager;
import com.lansafen.derick.tabs.OverviewPage;
import com.lansafen.derick.util.ChoiceDialog;
import com.lansafen.derick.util.DbHelper;
import com.lansafen.derick.util.LabelUtils;
import com.lansafen.derick.util.LogUtils;
import com.lansafen.derick.util.Md5Utils;
import com.lansafen.derick.util.PhotoUploader;
import com.lansafen.derick.util.PhotoUtils;
import com.lansafen.derick.util.PreferenceUtils;
import com.lansafen.derick.util.ToastUtils;
import com.lansafen.derick.util.ViewUtils;
import com.lansafen.derick.domain.ProductInfo;
import com.lansafen.derick.ui.activity.MainActivity;
import com.lansafen.derick.view.TouchZoomImageView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.image.ImageOptions;
import org.xutils.x;

/**
 * 产品管理
 *
 * 功能说明:
 * 产品列表，查看产品情况
 */
public class ProductFragment extends BasePager {

    /**
     * Pull-to-refresh grid; pulling in either direction starts the same RefreshTask, which
     * refetches the whole list.
     */
    private PullToRefreshGridView gridView;
    private RelativeLayout loadingLayout;//进度层
    private RelativeLayout noDataLayout;
    private LinearLayout indicatorContainer;//小圆点的容器
    private ImageView redPoint;
    private ViewPager photoPager;
    private ProductAdapter adapter;
    private String listUrl;//url
    /**
     * Static list shared with the adapter, which keeps the same reference, so remove and add calls
     * on it show after notifyDataSetChanged; loadProducts replaces it wholesale on every parse.
     */
    public static ArrayList<ProductInfo> products;
    /**
     * Pager pages for the open detail dialog; rebuilt each time showDetailDialog runs and read by
     * PhotoPagerAdapter.
     */
    private ArrayList<ImageView> pageViews;//图片的容器集合
    /**
     * Pixel distance between the left edges of the first two indicator dots, measured after
     * layout; while it is 0 the red point never moves.
     */
    private int indicatorSpacing = 0;//两个小圆点的间距
    /**
     * Status chosen in the open add or edit dialog; set from the product or to 1 when the dialog
     * opens, changed by showStatusPicker, and read on submit.
     */
    private int status;
    /**
     * Type chosen in the open add or edit dialog; 0 blocks submit, 1 to 4 come from showTypePicker
     * or the product being edited.
     */
    private int type;
    /**
     * Static photo slot views of the most recently opened add or edit dialog, index-aligned with
     * photoDelViews and photoIds, so static callers can reach them without an instance.
     */
    private static ImageView[] photoViews;//上传照片
    private static ImageView[] photoDelViews;//删除照片
    /**
     * Layout ids of the three slots; setPhotoByViewId matches an incoming id against these to find
     * the slot index.
     */
    private static int[] photoIds;//照片ids
    /**
     * Comma-joined photo names of all three slots, rebuilt on each edit submit and sent as the
     * photo parameter.
     */
    private static String photoPaths;
    /**
     * Newly picked file names, each followed by a comma, that must be uploaded after a successful
     * edit.
     */
    private static String changedPhotos = "";//存储要上传图片的路径
    /**
     * Add-dialog slot state: each entry is "," for an empty slot or a name followed by a comma, so
     * joining the three always gives a three-field list.
     */
    private static String[] pendingPhotos = new String[3];//待上传的图片
    /**
     * Edit-dialog slot state: "" means untouched, "," means cleared, and a name plus comma means
     * newly picked.
     */
    private static String[] currentPhotos = new String[3];//修改后的图片
    /**
     * Existing photo names from product.photo, without commas, one per slot.
     */
    private static String[] photoNames = new String[3];//产品现有图片
    private String[] photoLabels;//图片索引
    private String[] photoFiles;//产品图片列表

    /**
     * Only stores the activity through BasePager; views are built later in createView.
     */
    public ProductFragment(Activity activity) {
        super(activity);
    }

    /**
     * 初始化布局，耗费内存，需要时再加载
     */
    @Override
    public View createView() {
        // Inflates the list layout; the grid and the two overlay layers below come from it.
        View view = View.inflate(activity, R.layout.product_list, null);
        gridView = (PullToRefreshGridView) view.findViewById(R.id.gv_list);

        gridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
                new RefreshTask().execute();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
                new RefreshTask().execute();
            }
        });

        loadingLayout = (RelativeLayout) view.findViewById(R.id.rl_loading);
        // The loading layer stays visible until a load path hides it: a cache hit, a checksum
        // reply, a fetch error or showProductList.
        loadingLayout.setVisibility(View.VISIBLE);
        noDataLayout = (RelativeLayout) view.findViewById(R.id.rl_no_data);

        return view;
    }

    /**
     * Runs a 300 ms pause off the main thread, then refetches on the main thread and ends the
     * pull-to-refresh animation; the result is always null and is unused.
     */
    private class RefreshTask extends AsyncTask<Void, Void, String[]> {

        @Override
        protected String[] doInBackground(Void... params) {
            // Simulates a background job.
            try {
                // An interrupted sleep is ignored, so onPostExecute still runs.
                Thread.sleep(300);
            } catch (InterruptedException e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(String[] result) {
            // fetchProducts is asynchronous, so the refresh indicator is closed before the new
            // list arrives; the list updates later in the network callback.
            fetchProducts();
            gridView.onRefreshComplete();
            super.onPostExecute(result);
        }
    }

    /**
     * 解析产品数据
     */
    protected void loadProducts(String result) {
        // Gson builds a new ArrayList of ProductInfo from the JSON array text; an empty array
        // gives an empty list, which showProductList turns into the no-data view.
        try {
            products = new Gson().fromJson(result, new TypeToken<List<ProductInfo>>(){}.getType());
            showProductList();
        } catch(JsonParseException e) {
            LogUtils.info("JSON解析错误: ToolProduct解析产品数据出错");
            // On malformed JSON the cache entry under the same key used for writing is removed, so
            // the next loadData goes to the network instead of reparsing the bad text; products
            // keeps its old value and the loading layer stays up.
            helper.remove(Md5Utils.md5(listUrl + "-" + MainActivity.userId));//删除本地缓存
            e.printStackTrace();
        }
    }

    @Override
    public void loadData() {
        super.loadData();

        // The URL is rebuilt from the current serverDomain on every call, and checkProductMd5 and
        // fetchProducts do the same before use.
        listUrl = MainActivity.serverDomain + "/product";

        // 获取缓存
        String result = helper.getString(Md5Utils.md5(listUrl + "-" + MainActivity.userId));
        // Cache hit: show the cached list at once, then ask the server whether it is stale. Cache
        // miss: the loading layer stays up until fetchProducts answers.
        if (!LabelUtils.isBlank(result)) {
            loadProducts(result);
            checkProductMd5();
            loadingLayout.setVisibility(View.GONE);
        } else {  // 没有缓存,网络获取
            fetchProducts();
        }
    }

    /**
     * 检测资料版本
     */
    public void checkProductMd5() {
        // Asks with client=md5 for the server's checksum of the list; the reply body is compared
        // as plain text with the "product_md5" preference.
        listUrl = MainActivity.serverDomain + "/product";
        RequestParams params = new RequestParams(listUrl + "?client=md5");
        x.http().get(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {//服务版本MD5码
                // The loading layer is hidden even when the checksums match and no fetch follows.
                loadingLayout.setVisibility(View.GONE);

                String localMD5 = PreferenceUtils.getString2(ViewUtils.getContext(), "product_md5", "");
                // The new checksum is stored before the list arrives; a failed fetch clears it, so
                // the next check fetches again.
                if (!result.equals(localMD5)) {//不一致,状态过旧,刷新重载
                    PreferenceUtils.putString2(ViewUtils.getContext(), "product_md5", result);
                    fetchProducts();
                }
            }
            // A failed checksum request changes nothing, so the cached list remains on screen.
            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
            }
            @Override
            public void onCancelled(Callback.CancelledException cex) {
            }
            @Override
            public void onFinished() {
            }
        });
    }

    /**
     * 加载产品数据
     */
    public void fetchProducts() {
        // Fetches the whole list. Only a successful response is cached and shown; an error hides
        // the loading view and forgets the new digest, so the next check fetches again.
        listUrl = MainActivity.serverDomain + "/product";
        // client=android asks for the full list; the response body is the JSON array that
        // loadProducts parses.
        RequestParams params = new RequestParams(listUrl + "?client=android");
        x.http().get(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                // The raw response is cached before parsing; if it turns out malformed,
                // loadProducts' catch removes it again.
                helper.putString(Md5Utils.md5(listUrl + "-" + MainActivity.userId), result);
                loadProducts(result);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // An empty stored checksum never equals a server reply, so the next
                // checkProductMd5 calls fetchProducts.
                PreferenceUtils.putString2(ViewUtils.getContext(), "product_md5", "");
                loadingLayout.setVisibility(View.GONE);
            }
            @Override
            public void onCancelled(Callback.CancelledException cex) {
            }
            @Override
            public void onFinished() {
            }
        });
    }

    /**
     * 加载产品列表并显示
     */
    protected void showProductList() {
        // A null or empty list shows the no-data layer instead of the grid content.
        if (products == null || products.size() <= 0) {
            loadingLayout.setVisibility(View.GONE);
            noDataLayout.setVisibility(View.VISIBLE);
        } else {
            // A new adapter over the same shared list is set on every successful load, so the grid
            // rebinds from position 0.
            adapter = new ProductAdapter(products);
            gridView.setAdapter(adapter);
            adapter.notifyDataSetChanged();

            loadingLayout.setVisibility(View.GONE);
            noDataLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Adapter over the product list; each cell shows the first usable photo, the name and the
     * price per big unit, and tapping any of the three opens the detail dialog.
     */
    class ProductAdapter extends BaseAdapter {

        /**
         * Keeps the list reference it is given rather than a copy, so the callers' add and remove
         * calls on products reach it.
         */
        private List<ProductInfo> items;

        public ProductAdapter(List<ProductInfo> items) {
            this.items = items;
        }

        public ProductInfo getProduct(int position) {
            return items.get(position);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return getProduct(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are plain positions, so they shift when items are inserted or removed.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Holder pattern: child views are looked up once per inflated cell and reused through
            // the tag.
            ProductViewHolder holder;
            if (convertView == null) {
                convertView = View.inflate(BasePager.activity, R.layout.product_item, null);

                holder = new ProductViewHolder();
                holder.image = (ImageView)convertView.findViewById(R.id.product_image);
                holder.nameView = (TextView)convertView.findViewById(R.id.product_name);
                holder.priceView = (TextView)convertView.findViewById(R.id.product_sell_price);

                convertView.setTag(holder);
            } else {
                holder = (ProductViewHolder) convertView.getTag();
            }

            final ProductInfo product = getProduct(position);
            // product.photo is a comma-separated list of file names, which may contain empty
            // fields.
            if (!LabelUtils.isBlank(product.photo)) {
                String photoStr = product.photo;
                String[] photoArray = photoStr.split(",");
                for (int i = 0; i < photoArray.length; i++) {
                    // Names of four characters or fewer are skipped; the loop binds only the first
                    // longer name and stops. For "p1.jpg,p2.jpg" only p1.jpg is shown.
                    if (photoArray[i].length() > 4) {
                        String photoFile = photoArray[i];
                        // Photo URL: server domain, "/data/", the companyLetterName setting
                        // (defaulting to "demo"), "/product/", then the file name.
                        String photoUrl = MainActivity.serverDomain + "/data/" +
                                DbHelper.getSettingValue("companyLetterName","demo") + "/product/" + photoFile;
                        ImageOptions imageOptions = new ImageOptions.Builder()
                                .setImageScaleType(ImageView.ScaleType.FIT_CENTER)
                                .build();
                        x.image().bind(holder.image, photoUrl, imageOptions);
                        break;
                    }
                }
            } else {
                // Only a blank photo string sets the default image; a non-blank string without a
                // usable name leaves the image as it was.
                holder.image.setImageResource(R.mipmap.default_image);
            }

            holder.nameView.setText(product.name);
            // The shown price is for a whole big unit: sale_price 2.5 with ratio 12 gives
            // Math.round(30.0) = 30, so the text is "30元/" followed by big_unit.
            holder.priceView.setText(Math.round(product.sale_price * product.ratio) + "元/" + product.big_unit);
            // Status 0 marks the product disabled with a red name; every other value shows black,
            // which must be set explicitly because cells are reused.
            if (product.status == 0) {
                holder.nameView.setTextColor(Color.RED);
            } else {
                holder.nameView.setTextColor(Color.BLACK);
            }

            // Listeners are replaced on every bind, so a recycled cell opens the product now at
            // this position, not the one it showed before.
            holder.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDetailDialog(product, position);
                }
            });
            holder.priceView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDetailDialog(product, position);
                }
            });
            holder.nameView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDetailDialog(product, position);
                }
            });

            return convertView;
        }
    }

    /**
     * Caches the three child views of one grid cell.
     */
    class ProductViewHolder {
        public ImageView image;
        public TextView nameView;
        public TextView priceView;
    }

    /**
     * 选择状态
     */
    private void showStatusPicker(final TextView tv) {
        // items and texts are parallel arrays; the chosen value is parsed into status, while
        // cancelling leaves status and the label unchanged.
        final String[] items = {"1", "0"};
        final String[] texts = {"启用", "停用"};
        ChoiceDialog dialog = new ChoiceDialog(activity, "选择产品状态");
        dialog.showChoices(items, texts, new ChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoose(String value, String text) {
                tv.setText(text);
                status = Integer.parseInt(value);
            }
            @Override
            public void onCancel() {
            }
        });
    }

    /**
     * 编辑修改详情
     */
    private void showEditDialog(final ProductInfo product) {
        // Builds the edit form over the product_update layout, pre-filled from the product; only
        // the Submit button sends anything, and only a 200 reply changes the local object.
        final Dialog dialog = new Dialog(activity, android.R.style.Theme_DeviceDefault_Light);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.product_update);
        Window dialogWindow = dialog.getWindow();
        dialogWindow.setGravity(Gravity.LEFT);
        dialogWindow.setWindowAnimations(R.style.dialog_animation);

        TextView title = (TextView) dialog.findViewById(R.id.tv_title);
        title.setText("修改产品");
        // Tapping the title closes the dialog without saving, like the cancel button.
        title.setOnClickListener(new View.OnClickListener() {    // 取消
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // 待修改图片
        for (int i = 0; i < 3; i++) {
            // Clears the static slot state left over from any earlier dialog before the existing
            // photo names are loaded below.
            currentPhotos[i] = "";
            photoNames[i] = "";
        }

        final EditText productName = (EditText) dialog.findViewById(R.id.product_update_name);
        productName.setText(product.name);
        final EditText productModel = (EditText) dialog.findViewById(R.id.product_update_model);
        productModel.setText(product.model);
        final EditText productBarcode = (EditText) dialog.findViewById(R.id.product_update_product_barcode);
        // Prepending "" turns a non-string value into text for the field.
        productBarcode.setText("" + product.barcode);
        final EditText cartonBarcode = (EditText) dialog.findViewById(R.id.product_update_carton_barcode);
        cartonBarcode.setText("" + product.carton_barcode);
        final TextView productType = (TextView) dialog.findViewById(R.id.product_update_type);
        // Maps type codes 1 to 4 to their labels; any other code leaves the layout's default text.
        if (product.type == 1) {
            productType.setText("销售");
        } else if (product.type == 2) {
            productType.setText("赠品");
        } else if (product.type == 3) {
            productType.setText("奖品");
        } else if (product.type == 4) {
            productType.setText("兑奖凭据");
        }

        final TextView productStatus = (TextView) dialog.findViewById(R.id.product_update_status);
        final EditText bigUnitEt = (EditText) dialog.findViewById(R.id.product_update_big_unit);
        bigUnitEt.setText(product.big_unit);
        final EditText smallUnitEt = (EditText) dialog.findViewById(R.id.product_update_small_unit);
        smallUnitEt.setText(product.small_unit);
        final EditText sellPriceEt = (EditText) dialog.findViewById(R.id.product_update_sell_price);
        sellPriceEt.setText("" + product.sale_price);
        final EditText purchasePriceEt = (EditText) dialog.findViewById(R.id.product_update_purchase_price);
        purchasePriceEt.setText("" + product.buy_price);
        final EditText productStock = (EditText) dialog.findViewById(R.id.product_update_stock);
        productStock.setText("" + product.stock);
        final EditText descEt = (EditText) dialog.findViewById(R.id.product_update_desc);
        descEt.setText(product.description);
        final EditText sortEt = (EditText) dialog.findViewById(R.id.product_update_sort);
        sortEt.setText("" + product.sort);
        final EditText remarkEt = (EditText) dialog.findViewById(R.id.product_update_remark);
        remarkEt.setText(product.remark);
        final EditText packEt = (EditText) dialog.findViewById(R.id.product_update_pack);  // 装箱数量
        packEt.setText("" + product.ratio);

        // Submit reads type, so it starts from the product's current type and is only overwritten
        // when the picker is used.
        type = product.type;
        productType.setOnClickListener(new View.OnClickListener() {    // 点击事件，选择类型
            @Override
            public void onClick(View v) {
                showTypePicker(productType);
            }
        });

        productStatus.setText(product.status == 1 ? "活跃" : "冻结");   // 状态
        status = product.status;
        productStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showStatusPicker(productStatus);
            }
        });

        // 设置图片容器及删除按钮
        photoViews = new ImageView[] {
                (ImageView)dialog.findViewById(R.id.product_photo_1),
                (ImageView)dialog.findViewById(R.id.product_photo_2),
                (ImageView)dialog.findViewById(R.id.product_photo_3)
        };
        // The delete icons are index-aligned with photoViews; each one is shown only when its slot
        // holds a photo.
        photoDelViews = new ImageView[] {
                (ImageView)dialog.findViewById(R.id.product_photo_1_del),
                (ImageView)dialog.findViewById(R.id.product_photo_2_del),
                (ImageView)dialog.findViewById(R.id.product_photo_3_del)
        };
        // These ids let setPhotoByViewId locate a slot when a picked image comes back.
        photoIds = new int[] { R.id.product_photo_1, R.id.product_photo_2, R.id.product_photo_3 };
        photoLabels = new String[] {"图片1", "图片2", "图片3"};
        // Existing names fill photoNames in order; for "p1.jpg,,p3.jpg" slot 2 stays empty.
        String[] photos = product.photo.split(",");

        // 记录现有图片
        for (int i = 0; i < photos.length; i++) {
            photoNames[i] = photos[i];//现有图片
        }

        if (currentPhotos.length > 0) {
            for (int i = 0; i < 3; i++) {
                final int index = i;
                // Default slot action: open the photo source picker for this slot. The suggested
                // name is read at click time, so product name "Tea" in slot 2 gives "Tea图片2".
                photoViews[i].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 增加图片及图片名
                        String photoName = productName.getText().toString().trim() + photoLabels[index];
                        PhotoUtils.showPhotoSourceDialog(photoIds[index], "product", "yes", photoName);
                    }
                });

                // 产品图片文件非空，显示图片
                if (!LabelUtils.isBlank(photoNames[i]) && photoNames[i].length() > 4) {
                    // This URL uses MainActivity.companyLetter, while the grid and detail dialog
                    // read the companyLetterName setting.
                    String photoUrl = MainActivity.serverDomain + "/data/" +
                            MainActivity.companyLetter + "/product/" + photoNames[i];
                    x.image().bind(photoViews[i], photoUrl);

                    photoDelViews[i].setVisibility(View.VISIBLE);

                    final int photoIndex = i;
                    // 预览产品图片，清除图片
                    photoViews[i].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // 查看现有图片
                            PhotoUtils.showPhotoPager(activity, "product", "", photoNames[photoIndex]);
                        }
                    });

                    // Deleting a slot puts the camera icon back, hides the delete icon, marks the
                    // slot as cleared with ",", and makes a tap open the picker with the product's
                    // saved name.
                    photoDelViews[i].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            photoViews[photoIndex].setImageResource(R.mipmap.icon_camera_large);
                            photoDelViews[photoIndex].setVisibility(View.GONE);
                            // 清空待修改图片
                            pendingPhotos[photoIndex] = ",";
                            currentPhotos[photoIndex] = ",";

                            photoViews[photoIndex].setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    PhotoUtils.showPhotoSourceDialog(photoIds[photoIndex], "product", "yes", product.name);
                                }
                            });
                        }
                    });
                }
            }
        }

        dialog.findViewById(R.id.btn_product_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // 提交
        final Button submitButton = (Button) dialog.findViewById(R.id.btn_product_submit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 待修改图片
                changedPhotos = "";
                photoPaths = "";
                // Builds the photo list slot by slot. With photoNames ["p1.jpg","",""] and
                // currentPhotos ["","n2.jpg,",""], photoPaths becomes "p1.jpg,n2.jpg,," and
                // changedPhotos becomes "n2.jpg,".
                for (int i = 0; i < 3; i++) {
                    if (LabelUtils.isBlank(currentPhotos[i])){
                        if (!LabelUtils.isBlank(photoNames[i])) {
                            photoPaths += photoNames[i] + ",";
                        } else {
                            photoPaths += ",";
                        }
                    } else {
                        photoPaths += currentPhotos[i];
                        if (!currentPhotos[i].equals(photoNames[i])) {
                            changedPhotos += currentPhotos[i] + ",";
                        }
                    }
                }

                // Checks run in order: name, both barcodes, both unit names, sale price, pack
                // count, then type. The first failure shows a toast and nothing is sent.
                if (LabelUtils.isBlank(productName.getText().toString().trim())) {
                    ToastUtils.showToast(BasePager.activity, "产品名称不能为空");
                } else {
                    String productBarcodeStr = productBarcode.getText().toString().trim();
                    String cartonBarcodeStr = cartonBarcode.getText().toString().trim();
                    if (LabelUtils.isBlank(productBarcodeStr) || LabelUtils.isBlank(cartonBarcodeStr)) {
                        ToastUtils.showToast(BasePager.activity, "大小包装条码不能为空");
                    } else {
                        if (LabelUtils.isBlank(smallUnitEt.getText().toString().trim()) ||
                                LabelUtils.isBlank(bigUnitEt.getText().toString().trim())) {
                            ToastUtils.showToast(BasePager.activity, "大小包装单位名称不能为空");
                        } else {
                            String sellPriceStr = sellPriceEt.getText().toString().trim();
                            if (LabelUtils.isBlank(sellPriceStr)) {
                                ToastUtils.showToast(BasePager.activity, "售价不能为空");
                            } else {
                                if (LabelUtils.isBlank(packEt.getText().toString().trim())) {
                                    ToastUtils.showToast(BasePager.activity, "装箱数量不能为空");
                                } else {
                                    if (type == 0) {
                                        ToastUtils.showToast(BasePager.activity, "类型不能为空");
                                    } else {
                                        // The button is disabled while the request is pending, so
                                        // repeated taps cannot send the update twice; error
                                        // replies and the codes handled below re-enable it.
                                        submitButton.setText("正在提交...");
                                        submitButton.setEnabled(false);
                                        // Every field goes as a GET query parameter; free text
                                        // passes through encodeParam, while the status and type
                                        // integers are appended as they are.
                                        String baseUrl = MainActivity.serverDomain + "/product/update?id=" +
                                                product.id + "&client=android";
                                        String newUrl = baseUrl + "&name=" + encodeParam(productName.getText().toString().trim());
                                        newUrl += "&status=" + status;
                                        newUrl += "&type=" + type;
                                        newUrl += "&sort=" + encodeParam(sortEt.getText().toString().trim());
                                        newUrl += "&barcode=" + encodeParam(productBarcodeStr);
                                        newUrl += "&carton_barcode=" + encodeParam(cartonBarcodeStr);
                                        newUrl += "&small_unit=" + encodeParam(smallUnitEt.getText().toString().trim());
                                        newUrl += "&big_unit=" + encodeParam(bigUnitEt.getText().toString().trim());
                                        newUrl += "&sale_price=" + encodeParam(sellPriceStr);
                                        newUrl += "&buy_price=" + encodeParam(purchasePriceEt.getText().toString().trim());
                                        newUrl += "&description=" + encodeParam(descEt.getText().toString().trim());
                                        newUrl += "&model=" + encodeParam(productModel.getText().toString().trim());
                                        newUrl += "&stock=" + encodeParam(productStock.getText().toString().trim());
                                        newUrl += "&remark=" + encodeParam(remarkEt.getText().toString().trim());
                                        newUrl += "&ratio=" + encodeParam(packEt.getText().toString().trim());
                                        newUrl += "&photo=" + encodeParam(photoPaths);
                                        RequestParams params = new RequestParams(newUrl);

                                        x.http().get(params, new Callback.CommonCallback<String>() {
                                            @Override
                                            public void onSuccess(String result) {
                                                try {
                                                    // response_code 200 means saved, 300 failed or
                                                    // unchanged, 400 name already used, 500 incomplete;
                                                    // any other code, or unparsable JSON, leaves the
                                                    // button disabled.
                                                    JSONObject obj = new JSONObject(result);
                                                    int resultCode = obj.getInt("response_code");
                                                    switch (resultCode) {
                                                        case 200:    // 修改成功
                                                            ToastUtils.showToast(BasePager.activity, "修改成功");

                                                            // 上传图片
                                                            if (!LabelUtils.isBlank(changedPhotos))  {
                                                                // Only newly picked files are uploaded, and only
                                                                // after the server has accepted the update.
                                                                PhotoUploader.uploadPhotos(BasePager.activity, "product",
                                                                        changedPhotos);
                                                            }

                                                            // 更新本地数据
                                                            product.name = productName.getText().toString().trim();
                                                            product.model = productModel.getText().toString().trim();
                                                            product.carton_barcode = cartonBarcode.getText().toString().trim();
                                                            product.barcode = productBarcode.getText().toString().trim();
                                                            product.buy_price = Double.parseDouble(purchasePriceEt.getText().toString().trim());
                                                            product.sale_price = Double.parseDouble(sellPriceEt.getText().toString().trim());
                                                            product.small_unit = smallUnitEt.getText().toString().trim();
                                                            product.big_unit = bigUnitEt.getText().toString().trim();
                                                            product.type = type;
                                                            product.remark = remarkEt.getText().toString().trim();
                                                            product.status = status;
                                                            product.sort = Integer.parseInt(sortEt.getText().toString().trim());
                                                            product.description = descEt.getText().toString().trim();
                                                            product.ratio = Integer.parseInt(packEt.getText().toString().trim());
                                                            product.stock = Integer.parseInt(productStock.getText().toString().trim());

                                                            // notifyDataSetChanged redraws the grid, and
                                                            // refreshItemView also rebinds the product's visible
                                                            // cell directly.
                                                            adapter.notifyDataSetChanged();
                                                            dialog.dismiss();
                                                            // 刷新列表
                                                            refreshItemView(gridView, product);
                                                            MainActivity.loadInitData();
                                                            break;
                                                        case 300:   // 修改失败或无修改
                                                            ToastUtils.showToast(BasePager.activity, "修改失败或无修改");
                                                            submitButton.setText("提交");
                                                            submitButton.setEnabled(true);
                                                            break;
                                                        case 400:   // 产品名称已经被使用了,请使用其它名称
                                                            ToastUtils.showToast(BasePager.activity, "产品名称已经被使用了,请使用其它名称");
                                                            submitButton.setText("提交");
                                                            submitButton.setEnabled(true);
                                                            break;
                                                        case 500:   // 填写不完整
                                                            ToastUtils.showToast(BasePager.activity, "填写不完整");
                                                            submitButton.setText("提交");
                                                            submitButton.setEnabled(true);
                                                            break;
                                                    }
                                                } catch (JSONException e) {
                                                    LogUtils.info("JSON解析错误: ToolProduct解析修改产品数据出错");
                                                    e.printStackTrace();
                                                }
                                            }

                                            @Override
                                            public void onError(Throwable ex, boolean isOnCallback) {
                                                // Network failure only restores the button, so the
                                                // form keeps its input and can be sent again.
                                                submitButton.setText("提交");
                                                submitButton.setEnabled(true);
                                            }

                                            @Override
                                            public void onCancelled(Callback.CancelledException cex) {
                                            }

                                            @Override
                                            public void onFinished() {
                                            }
                                        });
                                    }
                                }
                            }
                        }
                    }
                }
            }
        });

        dialog.show();
    }

    /**
     * 详情对话框
     */
    private void showDetailDialog(final ProductInfo product, final int position) {
        // Shows a read-only view of the product with a swipeable photo pager and dot indicator;
        // edit and delete buttons appear only for users with the management right.
        final Dialog dialog = new Dialog(activity, android.R.style.Theme_DeviceDefault_Light);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window dialogWindow = dialog.getWindow();
        dialogWindow.setGravity(Gravity.LEFT);
        dialogWindow.setWindowAnimations(R.style.dialog_animation);
        dialog.setContentView(R.layout.product_details);

        TextView title = (TextView) dialog.findViewById(R.id.tv_title);
        title.setText("产品详情");
        title.setOnClickListener(new View.OnClickListener() {    // 取消
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // 查看图片为长按
        ToastUtils.showToast(activity,"长按图片放大");

        TextView productName = (TextView) dialog.findViewById(R.id.product_detail_name);
        productName.setText(product.name);
        // Only status 0 gets a red name; this dialog is new each time, so no reset to black is
        // needed.
        if (product.status == 0) {
            productName.setTextColor(Color.RED);
        }
        ((TextView) dialog.findViewById(R.id.product_title)).setText(product.name);
        ((TextView) dialog.findViewById(R.id.product_detail_model)).setText(product.model);
        ((TextView) dialog.findViewById(R.id.product_detail_price)).setText("" + product.sale_price);
        ((TextView) dialog.findViewById(R.id.product_detail_product_barcode)).setText("" + product.barcode);
        ((TextView) dialog.findViewById(R.id.product_detail_carton_barcode)).setText("" + product.carton_barcode);
        ((TextView) dialog.findViewById(R.id.product_detail_desc)).setText(product.description);
        TextView productType = (TextView) dialog.findViewById(R.id.product_detail_type);
        // Unlike the edit form, any type other than 1 to 3 is shown with the label for type 4.
        if (product.type == 1) {
            productType.setText("销售");
        } else if (product.type == 2) {
            productType.setText("赠品");
        } else if (product.type == 3) {
            productType.setText("奖品");
        } else {
            productType.setText("兑奖凭据");
        }
        ((TextView) dialog.findViewById(R.id.product_detail_pack)).setText(
                product.ratio + product.small_unit + "/" + product.big_unit);
        ((TextView) dialog.findViewById(R.id.product_detail_sort)).setText("" + product.sort);
        ((TextView) dialog.findViewById(R.id.product_detail_status)).setText(product.status == 1 ? "启用" : "停用");
        ((TextView) dialog.findViewById(R.id.product_detail_stock)).setText("" + product.stock);
        ((TextView) dialog.findViewById(R.id.product_detail_remark)).setText(product.remark);

        // 产品图片显示，多个图
        indicatorContainer = (LinearLayout) dialog.findViewById(R.id.ll_container);
        redPoint = (ImageView) dialog.findViewById(R.id.iv_red_point);
        photoPager = (ViewPager) dialog.findViewById(R.id.product_detail_photos);

        // The rights setting is a string checked for containing "产品管理"; without it the delete,
        // update and cancel buttons keep the layout's default visibility.
        if (DbHelper.getSettingValue("rights", "").contains("产品管理")) {
            dialog.findViewById(R.id.product_del).setVisibility(View.VISIBLE);
            dialog.findViewById(R.id.product_del).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmDelete(product, dialog);
                }
            });

            dialog.findViewById(R.id.product_update).setVisibility(View.VISIBLE);
            dialog.findViewById(R.id.product_update).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The detail dialog is closed before the edit form opens, so only one of them
                    // is on screen.
                    dialog.dismiss();
                    showEditDialog(product);
                }
            });

            dialog.findViewById(R.id.product_cancel).setVisibility(View.VISIBLE);
            dialog.findViewById(R.id.product_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        }

        // Pages are rebuilt for each detail dialog, since the adapter reads this field.
        pageViews = new ArrayList<>();

        // A photo string with exactly one field hides the indicator; an empty string also splits
        // into one field.
        photoFiles = product.photo.split(",");
        if (photoFiles.length == 1) {
            dialog.findViewById(R.id.photo_indicator).setVisibility(View.GONE);
        }
        for (int i = 0; i < photoFiles.length; i++) {
            // Pages are built only for names longer than five characters, but a dot is added for
            // every field, so "p1.jpg,,p2.jpg" gives 2 pages and 3 dots.
            if (photoFiles[i].length() > 5) {
                ImageView photoView = new ImageView(activity);
                String photoUrl = MainActivity.serverDomain + "/data/" +
                        DbHelper.getSettingValue("companyLetterName","demo") + "/product/" + photoFiles[i];
                ImageOptions imageOptions = new ImageOptions.Builder()
                        .setImageScaleType(ImageView.ScaleType.FIT_CENTER)
                        .build();
                x.image().bind(photoView, photoUrl, imageOptions);
                // 长按图片放大
                photoView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // 查看图片
                        PhotoUtils.showPhotoPager(
                                BasePager.activity, "product", product.name, product.photo);
                        return false;
                    }
                });
                // 将图片装载到数组中
                pageViews.add(photoView);
            }
            // 添加指示小点
            ImageView point = new ImageView(activity);
            point.setImageResource(R.drawable.shape_point_gray);// 设置图片

            // 初始化布局参数，宽高包裹内容,父容器是谁，就是谁声明的布局参数
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);

            if (i > 0) {
                // Each dot after the first gets a 10-pixel left margin, which becomes part of the
                // spacing measured later.
                params.leftMargin = 10;// 第0个无左边距
            }

            point.setLayoutParams(params);// 设置小点的布局参数

            indicatorContainer.addView(point);// 给容器添加一个小圆点
        }

        // 设置适配器
        photoPager.setAdapter(new PhotoPagerAdapter());
        photoPager.setCurrentItem(0);
        photoPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            /**
             * 页面滚动回调
             * @param position 当前滑动页面位置
             * @param positionOffset 滑动百分比
             * @param positionOffsetPixels 偏移量像素
             */
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // The red point slides with the swipe: with a spacing of 30, position 1 and an
                // offset of 0.5 the margin is 15 + 30 = 45.
                int leftMargin = (int)(indicatorSpacing * positionOffset) + indicatorSpacing * position;
                // 更改布局参数
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)redPoint.getLayoutParams();
                params.leftMargin = leftMargin;
                redPoint.setLayoutParams(params);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageSelected(int position) {
            }
        });

        // 重新绘制小红点
        redPoint.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    // 回调完成之后移除观察者
                    @Override
                    public void onGlobalLayout() {
                        // The listener removes itself so the measurement is taken only once, on
                        // the first layout pass after the dialog is shown.
                        redPoint.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        // Spacing is measured only when there are more than five photo fields;
                        // otherwise indicatorSpacing keeps the value from an earlier dialog, or 0.
                        // A 20-pixel dot plus the 10-pixel margin measures 30.
                        if (photoFiles.length > 5) {
                            // 获取两个圆点之间的距离
                            indicatorSpacing
                                    = indicatorContainer.getChildAt(1).getLeft()
                                    - indicatorContainer.getChildAt(0).getLeft();
                        }
                    }
                });

        dialog.show();
    }

    /**
     * Pager adapter over the prebuilt pageViews; pages are not created here, they are only
     * attached and detached.
     */
    class PhotoPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return pageViews.size();
        }

        /**
         * @param container viewPager
         * @param position 当前要实例化的页面位置
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The same ImageView is added back each time its page comes into range, and
            // destroyItem removes it again.
            ImageView image = pageViews.get(position);
            container.addView(image);

            return image;
        }

        /**
         * @param container viewPager
         * @param position 当前要销毁的页面位置
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        /**
         * @param view 当前创建的view,instantiateItem函数返回的数据
         */
        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The object returned by instantiateItem is the view itself, so an identity check is
            // enough.
            return view == object;
        }
    }

    /**
     * 删除对话框
     */
    private void confirmDelete(final ProductInfo product, final Dialog dialog) {
        // Asks for confirmation and then sends a delete request; only a 200 reply changes the list
        // and closes the detail dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        TextView title = ViewUtils.createBoldTextView(activity, "删除产品");
        builder.setCustomTitle(title);
        TextView message = new TextView(activity);
        message.setPadding(50, 50, 50, 50);
        message.setText("确定要删除产品" + '"' + product.name + '"' + "吗?");
        builder.setView(message);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                // The delete request is a GET carrying only the product id.
                String baseUrl = MainActivity.serverDomain + "/product/del?id=" +
                        product.id + "&client=android";
                RequestParams params = new RequestParams(baseUrl);

                x.http().get(params, new Callback.CommonCallback<String>() {
                    @Override
                    public void onSuccess(String result) {
                        try {
                            JSONObject obj = new JSONObject(result);
                            int resultCode = obj.getInt("response_code");
                            switch (resultCode) {
                                case 200:
                                    ToastUtils.showToast(BasePager.activity, "删除成功");
                                    // The product is removed from the shared list at once for
                                    // immediate feedback; the RefreshTask below then refetches the
                                    // full list from the server.
                                    products.remove(product);
                                    adapter.notifyDataSetChanged();
                                    // 刷新列表
                                    new RefreshTask().execute();

                                    MainActivity.loadInitData();
                                    dialog.dismiss();
                                    break;
                                case 300:
                                    // Codes 300 and 400 leave the detail dialog open; 400 means
                                    // the product is still referenced by orders or visit records.
                                    ToastUtils.showToast(BasePager.activity, "删除失败,请稍后再试");
                                    break;
                                case 400:
                                    ToastUtils.showToast(BasePager.activity, "该产品被使用过, 请先删除相关订单和拜访记录");
                                    break;
                            }
                        } catch (JSONException e) {
                            LogUtils.info("JSON解析错误: ToolProduct解析删除产品数据出错");
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(Throwable ex, boolean isOnCallback) {
                        // A network failure only shows a toast; the list is unchanged.
                        ToastUtils.showToast(BasePager.activity, "删除失败");
                    }

                    @Override
                    public void onCancelled(Callback.CancelledException cex) {

                    }

                    @Override
                    public void onFinished() {
                    }
                });
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                // Cancel only closes the confirmation; the detail dialog stays open.
                d.cancel();
            }
        });

        builder.show();
    }

    /**
     * 选择类型
     */
    private void showTypePicker(final TextView tv) {
        // items and texts are parallel arrays; the chosen code is parsed into type, which the add
        // and edit submits require to be non-zero.
        final String[] items = {"1", "2", "3", "4"};
        final String[] texts = {"销售", "赠品", "奖品", "兑奖凭据"};

        ChoiceDialog dialog = new ChoiceDialog(activity, "选择产品类型");
        dialog.showChoices(items, texts, new ChoiceDialog.OnChoiceListener() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onChoose(String value, String text) {
                tv.setText(text);
                type = Integer.parseInt(value);
            }
        });
    }
    /**
     * 新增对话框--新增图片
     */
    public void showAddDialog() {
        // Builds an empty product form over the same layout as the edit dialog; on a 200 reply the
        // new product is put at the head of the list, then the list is refetched.
        final Dialog dialog = new Dialog(activity, android.R.style.Theme_DeviceDefault_Light);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.product_update);
        Window dialogWindow = dialog.getWindow();
        dialogWindow.setGravity(Gravity.LEFT);
        dialogWindow.setWindowAnimations(R.style.dialog_animation);

        TextView title = (TextView) dialog.findViewById(R.id.tv_title);
        title.setText("新增产品");
        title.setOnClickListener(new View.OnClickListener() {    // 取消
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // 待上传图片
        for (int i = 0; i < 3; i++) {
            // Every slot starts as ",", so with no photo picked the joined string is ",,," and the
            // upload is skipped.
            pendingPhotos[i] = ",";
        }

        final EditText productName = (EditText) dialog.findViewById(R.id.product_update_name);
        final EditText productModel = (EditText) dialog.findViewById(R.id.product_update_model);
        final EditText productBarcode = (EditText) dialog.findViewById(R.id.product_update_product_barcode);
        final EditText cartonBarcode = (EditText) dialog.findViewById(R.id.product_update_carton_barcode);
        final TextView productType = (TextView) dialog.findViewById(R.id.product_update_type);
        final TextView productStatus = (TextView) dialog.findViewById(R.id.product_update_status);
        final EditText bigUnitEt = (EditText) dialog.findViewById(R.id.product_update_big_unit);
        final EditText smallUnitEt = (EditText) dialog.findViewById(R.id.product_update_small_unit);
        final EditText sellPriceEt = (EditText) dialog.findViewById(R.id.product_update_sell_price);
        final EditText purchasePriceEt = (EditText) dialog.findViewById(R.id.product_update_purchase_price);
        final EditText productStock = (EditText) dialog.findViewById(R.id.product_update_stock);
        final EditText descEt = (EditText) dialog.findViewById(R.id.product_update_desc);
        final EditText sortEt = (EditText) dialog.findViewById(R.id.product_update_sort);
        final EditText remarkEt = (EditText) dialog.findViewById(R.id.product_update_remark);
        final EditText packEt = (EditText) dialog.findViewById(R.id.product_update_pack);

        // 设置图片容器及删除按钮
        photoViews = new ImageView[] {
                (ImageView)dialog.findViewById(R.id.product_photo_1),
                (ImageView)dialog.findViewById(R.id.product_photo_2),
                (ImageView)dialog.findViewById(R.id.product_photo_3)
        };
        photoDelViews = new ImageView[] {
                (ImageView)dialog.findViewById(R.id.product_photo_1_del),
                (ImageView)dialog.findViewById(R.id.product_photo_2_del),
                (ImageView)dialog.findViewById(R.id.product_photo_3_del)
        };
        photoIds = new int[] { R.id.product_photo_1, R.id.product_photo_2, R.id.product_photo_3 };
        photoLabels = new String[] {"图片1", "图片2", "图片3"};
        // Here the suggested photo name is just the slot label, such as "图片1", because no product
        // name exists yet.
        for (int i = 0; i < 3; i++) {
            final int index = i;
            photoViews[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 增加图片及图片名
                    PhotoUtils.showPhotoSourceDialog(photoIds[index], "product", "yes",  photoLabels[index]);
                }
            });
        }

        // The type starts at 1, so the type check at submit passes even if the picker is never
        // opened.
        this.type = 1;//先设置初始值
        productType.setOnClickListener(new View.OnClickListener() {    // 点击事件，选择类型
            @Override
            public void onClick(View v) {
                showTypePicker(productType);
            }
        });

        productStatus.setText("启用");   // 状态,默认启用
        // The status starts at 1, matching the "启用" label set above.
        this.status = 1;
        productStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showStatusPicker(productStatus);
            }
        });

        dialog.findViewById(R.id.btn_product_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        final Button submitButton = (Button) dialog.findViewById(R.id.btn_product_submit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Like edit, but the purchase price is also required and the two unit names are
                // checked separately.
                if (LabelUtils.isBlank(productName.getText().toString().trim())) {
                    ToastUtils.showToast(BasePager.activity, "产品名称不能为空");
                } else {
                    String productBarcodeStr = productBarcode.getText().toString().trim();
                    String cartonBarcodeStr = cartonBarcode.getText().toString().trim();
                    if (LabelUtils.isBlank(productBarcodeStr) || LabelUtils.isBlank(cartonBarcodeStr)) {
                        ToastUtils.showToast(BasePager.activity, "条码不能为空");
                    } else {
                        if (LabelUtils.isBlank(smallUnitEt.getText().toString().trim())) {
                            ToastUtils.showToast(BasePager.activity, "小包装单位名称不能为空");
                        } else if (LabelUtils.isBlank(bigUnitEt.getText().toString().trim())) {
                            ToastUtils.showToast(BasePager.activity, "大包装单位名称不能为空");
                        } else if (LabelUtils.isBlank(purchasePriceEt.getText().toString().trim())) {
                            ToastUtils.showToast(BasePager.activity, "进价不能为空");
                        } else {
                            String sellPriceStr = sellPriceEt.getText().toString().trim();
                            if (LabelUtils.isBlank(sellPriceStr)) {
                                ToastUtils.showToast(BasePager.activity, "售价不能为空");
                            } else {
                                if (LabelUtils.isBlank(packEt.getText().toString().trim())) {
                                    ToastUtils.showToast(BasePager.activity, "装箱数量不能为空");
                                } else {
                                    if (type == 0) {
                                        ToastUtils.showToast(BasePager.activity, "请选择产品类型");
                                    } else {
                                        // 待上传图片字符串
                                        String pendingPhotoString = "";
                                        for (int i = 0; i < 3; i++) {
                                            pendingPhotoString += pendingPhotos[i];
                                        }

                                        submitButton.setText("正在提交....");
                                        submitButton.setEnabled(false);
                                        String baseUrl = MainActivity.serverDomain + "/product/add?client=android";
                                        String newUrl = baseUrl + "&name=" + encodeParam(productName.getText().toString().trim());
                                        newUrl += "&status=" + status;
                                        newUrl += "&type=" + type;
                                        newUrl += "&sort=" + encodeParam(sortEt.getText().toString().trim());
                                        newUrl += "&barcode=" + encodeParam(productBarcodeStr);
                                        newUrl += "&carton_barcode=" + encodeParam(cartonBarcodeStr);
                                        newUrl += "&small_unit=" + encodeParam(smallUnitEt.getText().toString().trim());
                                        newUrl += "&big_unit=" + encodeParam(bigUnitEt.getText().toString().trim());
                                        newUrl += "&sale_price=" + encodeParam(sellPriceStr);
                                        newUrl += "&buy_price=" + encodeParam(purchasePriceEt.getText().toString().trim());
                                        newUrl += "&description=" + encodeParam(descEt.getText().toString().trim());
                                        newUrl += "&model=" + encodeParam(productModel.getText().toString().trim());
                                        newUrl += "&stock=" + encodeParam(productStock.getText().toString().trim());
                                        newUrl += "&remark=" + encodeParam(remarkEt.getText().toString().trim());
                                        newUrl += "&ratio=" + encodeParam(packEt.getText().toString().trim());
                                        newUrl += "&photo=" + encodeParam(pendingPhotoString);
                                        RequestParams params = new RequestParams(newUrl);
                                        // A final copy so the callback can check and upload the
                                        // same photo string that was sent.
                                        final String photos = pendingPhotoString;

                                        x.http().get(params, new Callback.CommonCallback<String>() {
                                            @Override
                                            public void onSuccess(String result) {
                                                try {
                                                    JSONObject obj = new JSONObject(result);
                                                    int resultCode = obj.getInt("response_code");
                                                    switch (resultCode) {
                                                        case 200:
                                                            ToastUtils.showToast(BasePager.activity,
                                                                    productName.getText().toString().trim() + "新增成功");
                                                            dialog.dismiss();

                                                            // 上传图片
                                                            if (!LabelUtils.isBlank(photos) && !photos.equals(",,,"))  {
                                                                PhotoUploader.uploadPhotos(BasePager.activity, "product", photos);
                                                            }

                                                            // The new id comes from insert_id; if it is missing,
                                                            // the JSONException is caught and logged after the
                                                            // toast, the dismissal and the upload have already
                                                            // happened.
                                                            int productId = obj.getInt("insert_id");
                                                            ProductInfo product = new ProductInfo();
                                                            product.id = productId;
                                                            product.name = productName.getText().toString().trim();
                                                            product.model = productModel.getText().toString().trim();
                                                            product.type = type;
                                                            product.big_unit = bigUnitEt.getText().toString().trim();
                                                            product.small_unit = smallUnitEt.getText().toString().trim();
                                                            product.carton_barcode = cartonBarcode.getText().toString().trim();
                                                            product.barcode = productBarcode.getText().toString().trim();
                                                            product.stock = Integer.parseInt(productStock.getText().toString().trim());
                                                            product.status = 1;
                                                            // A blank sort field becomes 0 locally.
                                                            if (LabelUtils.isBlank(sortEt.getText().toString().trim())) {
                                                                product.sort = 0;
                                                            } else {
                                                                product.sort = Integer.parseInt(sortEt.getText().toString().trim());
                                                            }
                                                            product.sale_price = Double.parseDouble(sellPriceEt.getText().toString().trim());
                                                            product.buy_price = Double.parseDouble(purchasePriceEt.getText().toString().trim());
                                                            product.ratio = Integer.parseInt(packEt.getText().toString().trim());
                                                            product.description = descEt.getText().toString().trim();
                                                            product.remark = remarkEt.getText().toString().trim();
                                                            product.photo = "";// 暂默认没图片
                                                            // The new product is put at the head of the shared
                                                            // list and OverviewPage's adapter is notified; the
                                                            // RefreshTask then replaces the list with the
                                                            // server's copy.
                                                            products.add(0, product);// 插入列表头
                                                            OverviewPage.adapter.notifyDataSetChanged();
                                                            // 刷新列表
                                                            new RefreshTask().execute();

                                                            MainActivity.loadInitData();
                                                            break;
                                                        case 300:
                                                            ToastUtils.showToast(BasePager.activity, "新增产品失败");
                                                            // Failure codes restore the button and keep the
                                                            // dialog open so the user can correct the input.
                                                            submitButton.setText("提交");
                                                            submitButton.setEnabled(true);
                                                            break;
                                                        case 400:
                                                            ToastUtils.showToast(BasePager.activity, "产品名称已经被使用了,请使用其它名称");
                                                            submitButton.setText("提交");
                                                            submitButton.setEnabled(true);
                                                            break;
                                                        case 500:
                                                            ToastUtils.showToast(BasePager.activity, "填写不完整");
                                                            submitButton.setText("提交");
                                                            submitButton.setEnabled(true);
                                                            break;
                                                    }
                                                } catch (JSONException e) {
                                                    LogUtils.info("JSON解析错误: ToolProduct解析新增产品数据出错");
                                                    e.printStackTrace();
                                                }
                                            }

                                            @Override
                                            public void onError(Throwable ex, boolean isOnCallback) {
                                                submitButton.setText("提交");
                                                submitButton.setEnabled(true);
                                            }

                                            @Override
                                            public void onCancelled(Callback.CancelledException cex) {
                                            }

                                            @Override
                                            public void onFinished() {
                                            }
                                        });
                                    }
                                }
                            }
                        }
                    }
                }
            }
        });
        dialog.show();
    }

    /**
     * 对查询参数值进行URL编码
     */
    private static String encodeParam(String value) {
        // URL-encodes a query value as UTF-8, so "a b&c" becomes "a+b%26c"; if the charset is
        // unsupported the raw text is returned.
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    /**
     * 更新条目视图
     */
    private static void refreshItemView(PullToRefreshGridView target, ProductInfo product) {
        // Searches only the visible range. For an item at adapter position 6 with first visible
        // position 4, the cell is child 2.
        int firstVisiblePosition = target.getRefreshableView().getFirstVisiblePosition();
        int lastVisiblePosition = target.getRefreshableView().getLastVisiblePosition();

        for (int i = firstVisiblePosition; i <= lastVisiblePosition; i++) {
            if (product == target.getRefreshableView().getItemAtPosition(i)) {
                int index = i - firstVisiblePosition;// 更新视图
                View view = target.getRefreshableView().getChildAt(index);// 找到对应的视图对象
                // Calling getView with the existing cell as convertView rebinds it in place from
                // the holder, without a full grid refresh.
                target.getRefreshableView().getAdapter().getView(i, view, target);
                break;
            }
        }
    }

    /**
     * 设置图片
     */
    public static void setPhotoByViewId(int id, String photoName, String photoFile, Bitmap bitmap) {
        // The id is matched against the slots of the most recently opened add or edit dialog, so
        // one of them must have been opened first; an id that matches none is ignored.
        for (int i = 0; i < 3; i++) {
            if (id == photoIds[i]) {
                // photoName becomes the re-pick name for the slot and photoFile becomes the code
                // name stored in the slot state.
                bindPhotoSlot(photoViews[i], photoDelViews[i], photoName,
                        photoFile, bitmap, photoIds[i], i);
                break;
            }
        }
    }

    /**
     * 图片地址插槽
     */
    public static void bindPhotoSlot(final ImageView photoView, final ImageView photoDelView,
                                     final String photoPathTail, final String photoCodeName,
                                     final Bitmap bitmap, final int viewId, final int index) {
        // Shows the picked bitmap locally; nothing is uploaded until the dialog's submit succeeds.
        photoView.setImageBitmap(bitmap);// 设置界面预览
        // Both arrays get the name with a trailing comma, so whichever dialog is open, edit
        // reading currentPhotos or add reading pendingPhotos, sees the new photo.
        currentPhotos[index] = photoCodeName + ",";
        pendingPhotos[index] = photoCodeName +  ",";

        photoDelView.setVisibility(View.VISIBLE);

        // Once filled, tapping the slot opens a zoomable full-screen preview of the same bitmap
        // instead of the picker.
        photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Dialog dialog = new Dialog(BasePager.activity, android.R.style.Theme_Light);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.photo_view);
                TouchZoomImageView bigPhoto = (TouchZoomImageView) dialog.findViewById(R.id.big_photo);
                bigPhoto.setImageBitmap(bitmap);
                dialog.show();
            }
        });

        // Deleting clears the slot back to "," in both arrays and restores the camera icon and the
        // picker action for this view id.
        photoDelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                photoView.setImageResource(R.mipmap.icon_camera_large);
                photoDelView.setVisibility(View.GONE);
                currentPhotos[index] = ",";
                pendingPhotos[index] = ","; // 待上传图片清空
                photoView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The re-pick uses the name originally passed in as photoName, not the
                        // code name of the deleted file.
                        PhotoUtils.showPhotoSourceDialog(viewId, "product", "yes",  photoPathTail);
                    }
                });
            }
        });
    }
}
