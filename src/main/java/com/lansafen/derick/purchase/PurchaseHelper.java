/*
 * Builds the Bluetooth receipt data for purchase-type orders, sorts purchase order lists, and runs
 * the dialog that creates a purchase order and posts it to the server. printPurchase opens a
 * device-picker dialog and leaves the assembled printer byte stream in the static
 * PrintBuffer.data, choosing the title and layout by an order type code from 1 to 5. Each sort
 * method keeps its own static direction flag and flips it after sorting, so repeated calls on a
 * list alternate the order. showAddPurchaseDialog reads MainActivity.currentSupplier and the
 * GlobalConfig choice lists. It collects product rows into the static productParams map and joins
 * them into the query string of one POST when the submit button is pressed. The view references
 * and picked ids it uses are static, so they are shared by every instance, and each new dialog
 * overwrites them.
 */
package com.lansafen.derick.purchase;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Environment;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lansafen.derick.R;
import com.lansafen.derick.app.BasePager;
import com.lansafen.derick.tabs.TabbedSecondPager;
import com.lansafen.derick.util.ChoiceDialog;
import com.lansafen.derick.util.DateUtils;
import com.lansafen.derick.util.DbHelper;
import com.lansafen.derick.util.LabelUtils;
import com.lansafen.derick.util.LogUtils;
import com.lansafen.derick.util.PreferenceUtils;
import com.lansafen.derick.util.PrinterCommands;
import com.lansafen.derick.util.ToastUtils;
import com.lansafen.derick.util.ViewUtils;
import com.lansafen.derick.global.GlobalConfig;
import com.lansafen.derick.domain.ProductInfo;
import com.lansafen.derick.domain.PurchaseInfo;
import com.lansafen.derick.domain.SupplierInfo;
import com.lansafen.derick.ui.activity.BluetoothDeviceManager;
import com.lansafen.derick.ui.activity.MainActivity;
import com.lansafen.derick.ui.activity.PrintBuffer;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * Static methods cover printing and sorting and need no instance. showAddPurchaseDialog is an
 * instance method because the product being picked in its input row (id, name, unit, ratio, sales
 * type) lives in instance fields.
 */
public class PurchaseHelper extends BasePager {

    /**
     * orderType 1 to 5 picks both the dialog title and the receipt layout. Any other value leaves
     * the dialog without a title and does not assign PrintBuffer.data, so it keeps whatever an
     * earlier call stored there.
     */
    public static void printPurchase(Activity activity, PurchaseInfo purchaseOrder, int orderType) {

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Without a Bluetooth adapter the method only shows a toast and returns, and no dialog is
        // built.
        if (adapter == null) {
            ToastUtils.showToast(activity, "设备无蓝牙功能");
            return;
        }
        // If Bluetooth is off, the system enable prompt is started with request code 1 and
        // discovery is not started here. Discovery starts only when the adapter is already on, and
        // in both cases the dialog below is still built.
        if (!adapter.isEnabled()) {
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            activity.startActivityForResult(intent, 1);
        } else {
            adapter.startDiscovery();
        }

        // Title per order type: 1 sale, 2 outbound, 3 inbound, 4 delivery, 5 IOU.
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
        if (orderType == 1) {
            dialog.setCustomTitle(ViewUtils.createBoldTextView(activity, "打印销售单"));
        } else if (orderType == 2) {
            dialog.setCustomTitle(ViewUtils.createBoldTextView(activity, "打印出库单"));
        } else if (orderType == 3) {
            dialog.setCustomTitle(ViewUtils.createBoldTextView(activity, "打印入库单"));
        } else if (orderType == 4) {
            dialog.setCustomTitle(ViewUtils.createBoldTextView(activity, "打印送货单"));
        } else if (orderType == 5) {
            dialog.setCustomTitle(ViewUtils.createBoldTextView(activity, "打印欠条"));
        }

        // The device dialog reuses the activity_bluetooth layout. BluetoothDeviceManager gets the
        // unbonded list, the bonded list and the scan button, and the scan button is also set to
        // use the manager as its click listener.
        View contentView = View.inflate(activity, R.layout.activity_bluetooth, null);
        ListView lv_unbond = (ListView) contentView.findViewById(R.id.unbondDevices);

        ListView lv_bond = (ListView) contentView.findViewById(R.id.bondDevices);
        Button btn_scan = (Button) contentView.findViewById(R.id.searchDevices);
        BluetoothDeviceManager deviceManager = new BluetoothDeviceManager(activity, lv_unbond, lv_bond, btn_scan);
        deviceManager.bindSearchButton(btn_scan);
        deviceManager.refreshDevices();
        btn_scan.setOnClickListener(deviceManager);
        dialog.setView(contentView);

        // Every text piece is encoded as GBK bytes. If that encoding is not supported, the catch
        // below skips the whole buffer assembly.
        try {

            // data stays a zero-length array, adding nothing to the stream, unless the logo file
            // exists under the external storage directory. In that case the bitmap is scaled to
            // fit the receipt and converted to raster bytes.
            byte[] data = "".getBytes("gbk");
            String logoPath = Environment.getExternalStorageDirectory() + "/derick/company_logo.jpg";
            if (new File(logoPath).exists()) {
                //对logo进行缩放
                data = PrinterCommands.toRasterBytes(PrinterCommands.fitToReceipt(BitmapFactory.decodeFile(logoPath)));
            }
            // These command fragments are built once and shared by all five layouts. The same
            // array object can appear several times in one concat list.
            byte[] init = PrinterCommands.initPrinter();
            byte[] lineFeed = PrinterCommands.feedLines(1);
            byte[] lineFeed2 = PrinterCommands.feedLines(2);
            byte[] lineFeed3 = PrinterCommands.feedLines(3);
            byte[] fontMode = PrinterCommands.boldOn(); //设置为粗体
            byte[] fontSize = PrinterCommands.setFontSize(2);//设置字体大小
            byte[] centerAlign = PrinterCommands.alignCenter();//设置居中
            byte[] boldOff = PrinterCommands.boldOff(); //取消粗体
            byte[] fontMode2 = PrinterCommands.setFontMode(3);
            byte[] leftAlign = PrinterCommands.alignLeft();//设置居左
            byte[] rightAlign = PrinterCommands.alignRight();//设置居右

            // Company fields come from stored settings with an empty default, so a missing setting
            // prints only its label, such as the address or phone prefix.
            byte[] companyName = DbHelper.getSettingValue("companyName", "").getBytes("gbk");
            byte[] companyAddress = ("地址:" + DbHelper.getSettingValue("companyAddress", "")).getBytes("gbk");
            byte[] companyPhone = ("电话:" + DbHelper.getSettingValue("companyPhone", "")).getBytes("gbk");
            byte[] orderDate = ("日期:" + purchaseOrder.getOrderDate()).getBytes("gbk");
            byte[] salesName = (" 业务员:" + purchaseOrder.sname).getBytes("gbk");//销售员

            // The customer block is four lines joined by newline characters inside one byte array,
            // so it needs no separate line feed commands between its lines.
            byte[] customerInfo = ("客户:" + purchaseOrder.cname + "\n" +
                    "地址:" + purchaseOrder.address + "\n" +
                    "联系人:" + purchaseOrder.contact + "\n" +
                    "电话:" + purchaseOrder.phone).getBytes("gbk");

            // Each product adds two lines, name with barcode and then type, quantity, unit, unit
            // price and line amount, plus a blank line. The string grows by concatenation once per
            // product.
            String productsString = "";
            for (PurchaseInfo.Product product : purchaseOrder.product) {
                productsString += product.name + "(" + product.barcode + ")" + "\n";
                // The line amount is computed inline, because multiplication binds tighter than
                // string concatenation. For example, quantity 3 and price 2.5 print as 3 x 2.5元 =
                // 7.5元, with the unit name inserted after the quantity.
                productsString += product.saleType + ":" + product.quantity + "" + product.small_unit + "x" + product.price + "元=" + product.quantity * product.price + "元" + "\n\n";
            }
            byte[] orderProducts = productsString.getBytes("gbk");
            // The printed total is purchaseAmount from the order, not a sum of the line amounts
            // computed above.
            byte[] totalAmount = ("合计:" + purchaseOrder.purchaseAmount + "元").getBytes("gbk");

            byte[] purchaseTitle = "采 购 单".getBytes("gbk");
            byte[] purchaseOrderTitle = "出 库 单".getBytes("gbk");
            byte[] inboundPrinterTitle = "入 库 单".getBytes("gbk");
            byte[] deliveryPrinterTitle = "送 货 单".getBytes("gbk");
            byte[] IOU = "欠  条".getBytes("gbk");

            byte[] consignee = "收货人:____________".getBytes("gbk");
            byte[] handDeliver = "发货人:________  收货人:________".getBytes("gbk");
            byte[] signature = "签名:_______________".getBytes("gbk");
            byte[] dateBlank = "日期:______年____月____日".getBytes("gbk");
            byte[] unitBlank = "单位:________________________".getBytes("gbk");
            byte[] addressBlank = "地址:________________________".getBytes("gbk");
            byte[] contactBlank = "联系人:________________________".getBytes("gbk");
            byte[] phoneBlank = "电话:________________________".getBytes("gbk");

            // IOU texts: the opening names the company from settings, the middle states the whole
            // purchaseAmount as unpaid, and the end states payAmount as paid and dueAmount as
            // unpaid.
            byte[] iouFirst = ("今收到" + DbHelper.getSettingValue("companyName", "") + "货品如下:").getBytes("gbk");
            byte[] iouMiddle = ("以上货品已收齐,货款" + purchaseOrder.purchaseAmount + "元未付.").getBytes("gbk");
            byte[] iouEnd = ("以上货品已收齐.已付货款" + purchaseOrder.payAmount + "元,未付货款" + purchaseOrder.dueAmount + "元.").getBytes("gbk");
            byte[] outro = "感谢您的支持!".getBytes("gbk");
            // A non-blank companySlogan setting replaces the default closing line. Only the sale
            // layout prints this line.
            if (!LabelUtils.isBlank(DbHelper.getSettingValue("companySlogan", ""))) {
                outro = DbHelper.getSettingValue("companySlogan", "").getBytes("gbk");
            }

            // The print time is the current time in whole seconds, passed as a string to
            // DateUtils.formatTimestamp with a seconds-resolution pattern.
            byte[] pt = ("打印日期:" + DateUtils.formatTimestamp("" + System.currentTimeMillis() / 1000, "yyyy-MM-dd HH:mm:ss")).getBytes("gbk");
            byte[] cutPaper = PrinterCommands.feedPaperAndCut();
            // The sale layout has the company header, a bold enlarged title, date, customer block,
            // products, a right-aligned total, then the slogan and print time.
            if (orderType == 1) { //销售

                // The logo is sent after a line feed and centering but before init. Centering and
                // bold are therefore set again right after init, so the header does not rely on
                // state set before it.
                PrintBuffer.data = PrinterCommands.concat(new byte[][]{lineFeed, centerAlign, data, init, centerAlign, fontMode, companyName, boldOff, lineFeed,
                        centerAlign, companyAddress, lineFeed,
                        centerAlign, companyPhone, lineFeed2,
                        centerAlign, fontMode, fontSize, purchaseTitle, boldOff, fontMode2, lineFeed2,
                        leftAlign, orderDate, lineFeed,
                        customerInfo, lineFeed2,
                        orderProducts, rightAlign,
                        totalAmount, lineFeed3, centerAlign,
                        outro, lineFeed, centerAlign, pt, lineFeed3, lineFeed3, cutPaper});

            } else if (orderType == 2) { //出库

                // Layouts 2 and 3 differ only in their title. Both end with deliverer and receiver
                // signature blanks and a blank date line instead of the slogan.
                PrintBuffer.data = PrinterCommands.concat(new byte[][]{lineFeed, centerAlign, data, init, centerAlign, fontMode, companyName, boldOff, lineFeed,
                        centerAlign, companyAddress, lineFeed,
                        centerAlign, companyPhone, lineFeed2,
                        centerAlign, fontMode, fontSize, purchaseOrderTitle, boldOff, fontMode2, lineFeed2,
                        leftAlign, orderDate, lineFeed,
                        customerInfo, lineFeed2,
                        orderProducts, rightAlign,
                        totalAmount, lineFeed2, leftAlign,
                        handDeliver, lineFeed2, dateBlank, lineFeed3,
                        centerAlign, pt, lineFeed3,
                        lineFeed3, cutPaper});

            } else if (orderType == 3) { //入库

                PrintBuffer.data = PrinterCommands.concat(new byte[][]{lineFeed, centerAlign, data, init, centerAlign, fontMode, companyName, boldOff, lineFeed,
                        centerAlign, companyAddress, lineFeed,
                        centerAlign, companyPhone, lineFeed2,
                        centerAlign, fontMode, fontSize, inboundPrinterTitle, boldOff, fontMode2, lineFeed2,
                        leftAlign, orderDate, lineFeed,
                        customerInfo, lineFeed2,
                        orderProducts, rightAlign,
                        totalAmount, lineFeed2, leftAlign,
                        handDeliver, lineFeed2, dateBlank, lineFeed3,
                        centerAlign, pt, lineFeed3,
                        lineFeed3, cutPaper});

            } else if (orderType == 4) { //送货

                // The delivery layout has a single receiver signature blank in place of the
                // deliverer and receiver pair.
                PrintBuffer.data = PrinterCommands.concat(new byte[][]{lineFeed, centerAlign, data, init, centerAlign, fontMode, companyName, boldOff, lineFeed,
                        centerAlign, companyAddress, lineFeed,
                        centerAlign, companyPhone, lineFeed2,
                        centerAlign, fontMode, fontSize, deliveryPrinterTitle, boldOff, fontMode2, lineFeed2,
                        leftAlign, orderDate, lineFeed,
                        customerInfo, lineFeed2,
                        orderProducts, rightAlign,
                        totalAmount, lineFeed2, leftAlign,
                        consignee, lineFeed2, dateBlank, lineFeed3,
                        centerAlign, pt, lineFeed3,
                        lineFeed3, cutPaper});

            } else if (orderType == 5) { //欠条

                // The IOU omits the company header and customer block. Its wording depends on
                // payAmount: any amount above zero prints the paid and unpaid split, while zero or
                // less prints the whole purchaseAmount as unpaid.
                if (purchaseOrder.payAmount > 0) {
                    PrintBuffer.data = PrinterCommands.concat(new byte[][]{lineFeed3, centerAlign,
                            fontMode, fontSize, IOU, boldOff, fontMode2, lineFeed2,
                            leftAlign, iouFirst, lineFeed2,
                            orderProducts, rightAlign,
                            totalAmount, lineFeed2, leftAlign,
                            iouEnd, lineFeed, unitBlank, lineFeed2,
                            addressBlank, lineFeed2,
                            phoneBlank, lineFeed,
                            signature, lineFeed2,
                            dateBlank, lineFeed3, centerAlign,
                            pt, lineFeed3, lineFeed3, cutPaper});
                } else {
                    // This branch uses iouMiddle. It also puts a double line feed after the phone
                    // blank, where the branch above uses a single one.
                    PrintBuffer.data = PrinterCommands.concat(new byte[][]{lineFeed3, centerAlign,
                            fontMode, fontSize, IOU, boldOff, fontMode2, lineFeed2,
                            leftAlign, iouFirst, lineFeed2,
                            orderProducts, rightAlign,
                            totalAmount, lineFeed2, leftAlign,
                            iouMiddle, lineFeed2, unitBlank, lineFeed2,
                            addressBlank, lineFeed2,
                            phoneBlank, lineFeed2,
                            signature, lineFeed2,
                            dateBlank, lineFeed3, centerAlign,
                            pt, lineFeed3, lineFeed3, cutPaper});
                }
            }
        } catch (UnsupportedEncodingException e) {
            // After an encoding failure the dialog is still shown below, with PrintBuffer.data
            // left unchanged.
            LogUtils.info("JSON解析错误: PurchaseUtil解析打印数据出错");
            e.printStackTrace();
        }
        // Cancel only closes the dialog. Nothing here clears PrintBuffer.data.
        dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int whichButton) {
                dialogInterface.cancel();
            }
        });
        dialog.show();
    }

    /**
     * Direction flag shared by every sortByOrderDate call in the process. It starts false, so the
     * first call sorts by larger orderDate first.
     */
    private static boolean orderDateAscending = false;

    /**
     * A null list returns without sorting and without flipping the flag, so the next real call
     * keeps the expected direction.
     */
    public static void sortByOrderDate(final Activity activity, ArrayList<PurchaseInfo> purchaseOrderList) {

        if (purchaseOrderList == null) {
            return;
        }

        // Raw Comparator, so each argument is cast to PurchaseInfo. Any other element type would
        // throw ClassCastException during the sort.
        Collections.sort(purchaseOrderList, new Comparator() {
            public int compare(Object arg0, Object arg1) {
                PurchaseInfo o1 = (PurchaseInfo) arg0;
                PurchaseInfo o2 = (PurchaseInfo) arg1;

                int result = 0;
                if (orderDateAscending) {
                    ToastUtils.showToast(activity, "按订单日期从近到远排序");
                    // The order comes from integer subtraction. For example, orderDate values 20
                    // and 30 give -10 when the flag is true, placing 20 first, and +10 when it is
                    // false, placing 30 first.
                    result = o1.orderDate - o2.orderDate;
                } else {
                    ToastUtils.showToast(activity, "按订单日期从远到近排序");
                    result = o2.orderDate - o1.orderDate;
                }
                return result;
            }
        });
        // The flag flips only after the sort has finished, so every comparison in one sort uses
        // the same direction.
        orderDateAscending = !orderDateAscending;
    }

    /**
     * Shared direction flag for sortByAmount. It starts false, so the first call is descending, as
     * the method comment states.
     */
    private static boolean amountAscending = false;

    /**
     * The first call puts larger purchaseAmount first. Equal amounts keep their prior order,
     * because Collections.sort is stable.
     */
    public static void sortByAmount(final Activity activity, ArrayList<PurchaseInfo> purchaseOrderList) {

        if (purchaseOrderList == null) {
            return;
        }

        Collections.sort(purchaseOrderList, new Comparator() {
            public int compare(Object arg0, Object arg1) {
                PurchaseInfo o1 = (PurchaseInfo) arg0;
                PurchaseInfo o2 = (PurchaseInfo) arg1;

                int result = 0;
                if (amountAscending) {
                    ToastUtils.showToast(activity, "按订单金额少到多排序");
                    // Double.compare is used for the amounts instead of subtraction. Fractional
                    // differences such as 0.4 would be lost if a double difference were cast to
                    // int.
                    result = Double.compare(o1.purchaseAmount, o2.purchaseAmount);
                } else {
                    ToastUtils.showToast(activity, "按订单金额从多到少排序");
                    result = Double.compare(o2.purchaseAmount, o1.purchaseAmount);
                }
                return result;
            }
        });
        amountAscending = !amountAscending;
    }

    /**
     * Shared direction flag for sortByModifiedTime. The first call, with the flag false, puts
     * larger modified values first.
     */
    private static boolean modifiedAscending = false;

    /**
     * Same pattern as sortByOrderDate, keyed on the modified field. A null list leaves the flag
     * unchanged.
     */
    public static void sortByModifiedTime(final Activity activity, ArrayList<PurchaseInfo> purchaseOrderList) {

        if (purchaseOrderList == null) {
            return;
        }

        Collections.sort(purchaseOrderList, new Comparator() {
            public int compare(Object arg0, Object arg1) {
                PurchaseInfo o1 = (PurchaseInfo) arg0;
                PurchaseInfo o2 = (PurchaseInfo) arg1;

                int result = 0;
                if (modifiedAscending == true) {
                    ToastUtils.showToast(activity, "按修改时间从远到近排序");
                    result = o1.modified - o2.modified;
                } else {
                    ToastUtils.showToast(activity, "按修改时间从近到远排序");
                    result = o2.modified - o1.modified;
                }
                return result;
            }
        });
        modifiedAscending = !modifiedAscending;
    }

    /**
     * Shared direction flag for sortByDueDate. The first call puts larger dueDate values first.
     */
    private static boolean dueDateAscending = false;

    /**
     * Same pattern as sortByOrderDate, keyed on dueDate.
     */
    public static void sortByDueDate(final Activity activity, ArrayList<PurchaseInfo> purchaseOrderList) {

        if (purchaseOrderList == null) {
            return;
        }

        Collections.sort(purchaseOrderList, new Comparator() {
            public int compare(Object arg0, Object arg1) {
                PurchaseInfo o1 = (PurchaseInfo) arg0;
                PurchaseInfo o2 = (PurchaseInfo) arg1;

                int result = 0;
                if (dueDateAscending) {
                    ToastUtils.showToast(activity, "按欠款到期从远到近排序");
                    result = o1.dueDate - o2.dueDate;
                } else {
                    ToastUtils.showToast(activity, "按欠款到期从近到远排序");
                    result = o2.dueDate - o1.dueDate;
                }
                return result;
            }
        });
        dueDateAscending = !dueDateAscending;
    }

    /**
     * Shared direction flag for sortByDueAmount. Because of the inverted test below, false means
     * ascending here.
     */
    private static boolean dueAmountAscending = false;

    /**
     * The test here is inverted compared with the other sorts, so the first call puts smaller
     * dueAmount first.
     */
    public static void sortByDueAmount(final Activity activity, ArrayList<PurchaseInfo> purchaseOrderList) {

        if (purchaseOrderList == null) {
            return;
        }

        Collections.sort(purchaseOrderList, new Comparator() {
            public int compare(Object arg0, Object arg1) {
                PurchaseInfo o1 = (PurchaseInfo) arg0;
                PurchaseInfo o2 = (PurchaseInfo) arg1;

                int result = 0;
                // With the flag false, the test is true, so o1 is compared to o2. For example,
                // dues of 50 and 10 sort as 10 then 50.
                if (dueAmountAscending != true) {
                    ToastUtils.showToast(activity, "按欠款额从少到多排序");
                    result = Double.compare(o1.dueAmount, o2.dueAmount);
                } else {
                    ToastUtils.showToast(activity, "按欠款额从多到少排序");
                    result = Double.compare(o2.dueAmount, o1.dueAmount);
                }
                return result;
            }
        });
        dueAmountAscending = !dueAmountAscending;
    }

    /**
     * Shared direction flag for sortBySupplierName. It starts false, so the first call sorts cname
     * in collator order and the second reverses it.
     */
    private static boolean supplierNameAscending = false;

    /**
     * Sorts on the cname field of each order.
     */
    public static void sortBySupplierName(final Activity activity, ArrayList<PurchaseInfo> purchaseOrderList) {

        if (purchaseOrderList == null) {
            return;
        }

        Collections.sort(purchaseOrderList, new Comparator() {
            public int compare(Object arg0, Object arg1) {
                PurchaseInfo o1 = (PurchaseInfo) arg0;
                PurchaseInfo o2 = (PurchaseInfo) arg1;

                int result = 0;
                if (supplierNameAscending == false) {
                    ToastUtils.showToast(activity, "按供应商名称拼音顺序排列");
                    // A Collator for Locale.CHINESE orders the names by that locale's collation
                    // rules rather than by raw char values. A new instance is fetched on each
                    // comparison.
                    Comparator<Object> com = Collator.getInstance(Locale.CHINESE);
                    result = com.compare(o1.cname, o2.cname);
                } else {
                    ToastUtils.showToast(activity, "按供应商名称拼音逆序排列");
                    Comparator<Object> com = Collator.getInstance(Locale.CHINESE);
                    result = com.compare(o2.cname, o1.cname);

                }
                return result;
            }
        });
        supplierNameAscending = !supplierNameAscending;
    }

    //已添加产品的请求参数
    private static HashMap<Integer, String> productParams;
    /**
     * These static view references are set again every time showAddPurchaseDialog runs. Listeners
     * in an older, still-open dialog would then act on the newer dialog's views.
     */
    private static TextView orderDateView;
    private static TextView dueDateView;
    private static LinearLayout productContainer;
    private static LinearLayout addedProductContainer;
    private static TextView paymentView;
    private static String paymentMethodId;
    private static String orderTypeId;
    /**
     * State of the product currently being picked in the input row. unitIndex 0 means small unit
     * and 1 means big unit, and ratio converts big units to small units.
     */
    private int productId;
    private int ratio;//换算比例
    public String requestSuffix = "";
    private String salesTypeId; //分类
    private String productName;
    private String unitName;
    private int unitIndex;

    /**
     * Passes the activity to BasePager. The dialog method still takes the activity as its own
     * argument.
     */
    public PurchaseHelper(Activity activity) {
        super(activity);
    }

    //新增采购订单
    public void showAddPurchaseDialog(final Activity activity) {

        // A full-theme dialog without a title bar, placed at the left with a custom animation.
        // Tapping the in-layout title dismisses it.
        final Dialog dialog = new Dialog(activity, android.R.style.Theme_DeviceDefault_Light);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.purchase_add);
        Window dialogWindow = dialog.getWindow();
        dialogWindow.setGravity(Gravity.LEFT); // 此处可以设置dialog显示的位置
        dialogWindow.setWindowAnimations(R.style.dialog_animation);

        TextView title = (TextView) dialog.findViewById(R.id.tv_title);
        title.setText("新增采购");
        title.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // Base data is loaded only when GlobalConfig.initData is null. The pickers below read the
        // GlobalConfig id and name arrays.
        if (GlobalConfig.initData == null) { //如果未加载基础数据则立即加载
            MainActivity.loadInitData();
        }
        // Starts an empty row map and blank pickers so nothing from an earlier dialog is submitted.
        productParams = new HashMap<>();
        orderTypeId = paymentMethodId = null;

        /*** 1.供应商信息 ***/
        final SupplierInfo supplier = MainActivity.currentSupplier;

        // MainActivity.currentSupplier is read once and must be non-null, because its fields are
        // read right away. The final local is what the buttons and the submit request use later.
        final LinearLayout ll_purchaseAdd_info = (LinearLayout) dialog.findViewById(R.id.ll_supplier_menu);
        TextView supplierNameView = (TextView) dialog.findViewById(R.id.supplier_name);
        supplierNameView.setTextSize(MainActivity.textSizePx + 2);
        supplierNameView.setTypeface(Typeface.DEFAULT_BOLD);
        supplierNameView.setText(supplier.name);
        final TextView typeView = (TextView) dialog.findViewById(R.id.tv_purchase_add_type);
        paymentView = (TextView) dialog.findViewById(R.id.tv_purchase_add_payment);
        orderDateView = (TextView) dialog.findViewById(R.id.tv_purchase_add_date);
        orderDateView.setText(DateUtils.today());
        dueDateView = (TextView) dialog.findViewById(R.id.tv_purchase_add_duedate);
        dueDateView.setText(DateUtils.today());
        final EditText docNoView = (EditText) dialog.findViewById(R.id.et_purchase_add_docno);
        final EditText remarkView = (EditText) dialog.findViewById(R.id.et_purchase_add_remark);
        productContainer = (LinearLayout) dialog.findViewById(R.id.rl_purchase_add_product);

        addedProductContainer = (LinearLayout) dialog.findViewById(R.id.rl_purchase_added_product);

        LinearLayout ll_supplier_name = (LinearLayout) dialog.findViewById(R.id.tv_supplier_name);
        ImageView iv_zk_status = (ImageView) dialog.findViewById(R.id.iv_arrow);

        final Button addBtn = (Button) dialog.findViewById(R.id.btn_purchase_add_submit);

        String circle = activity.getResources().getString(R.string.circle);

        // Sales and due totals are shown truncated to whole numbers by the int cast, for example
        // 150.7 becomes 150.
        String totalSales = "" + (int) supplier.saleAmt;
        String totalDues = "" + (int) supplier.due;
        // The due total, highlighted in red, is shown only when supplier.due is above 1. Otherwise
        // the same text is built without the total due part.
        if (supplier.due > 1) {
            String customerInfo = circle + supplier.salesperson + circle + supplier.getAddDateString() + circle
                    + LabelUtils.getStatusName(supplier.status) + circle + supplier.payment_method + circle + "订单数" + supplier.orderNum + circle + "总销售" + totalSales + "元" + circle + "总欠款" + totalDues + "元" + circle + "备注: " + supplier.remark + "\n" + "地址: " + supplier.address + "\n" + "联系人: " + supplier.contact + "\n" + "电话: " + supplier.phone;
            // The span starts right after the three-character due label and ends one character
            // before the end of the amount plus its currency suffix. For example, totalDues "150"
            // gives 150元 with length 4, so the span covers only the digits 150.
            // SPAN_EXCLUSIVE_INCLUSIVE lets text typed at the end take the color.
            int keywordStartIndex = customerInfo.indexOf("总欠款") + 3;
            int endIndex = keywordStartIndex + (totalDues + "元").length() - 1;
            SpannableStringBuilder selectedSupplier = new SpannableStringBuilder(customerInfo);
            ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.RED);
            selectedSupplier.setSpan(colorSpan, keywordStartIndex, endIndex, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            TextView textView = (TextView) ll_purchaseAdd_info.findViewById(R.id.order_visit_customer_info);
            textView.setText(selectedSupplier);
        } else {
            String customerInfo = circle + supplier.salesperson + circle + supplier.getAddDateString() + circle
                    + LabelUtils.getStatusName(supplier.status) + circle + supplier.payment_method + circle + "订单数" + supplier.orderNum + circle + "总销售" + totalSales + "元" + circle + "备注: " + supplier.remark + "\n" + "地址: " + supplier.address + "\n" + "联系人: " + supplier.contact + "\n" + "电话: " + supplier.phone;
            TextView textView = (TextView) ll_purchaseAdd_info.findViewById(R.id.order_visit_customer_info);
            textView.setText(customerInfo);
        }
        // Wires the supplier name row and arrow icon to expand and collapse the supplier info
        // block.
        ViewUtils.bindCollapsibleWithCount(ll_purchaseAdd_info, ll_supplier_name, iv_zk_status);

        //修改供应商信息
        dialog.findViewById(R.id.tv_update_supplier).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Hands the same supplier object to the supplier edit dialog.
                SupplierPage.showEditDialog(supplier);
            }
        });

        //查看订单
        dialog.findViewById(R.id.tv_query_order).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // currentSupplier is set back to this dialog's supplier first, so the record
                // dialog uses it even if another dialog has changed currentSupplier since this one
                // opened.
                MainActivity.currentSupplier = supplier;
                new PurchaseRecordDialog(activity).showRecordDialog();
            }
        });

        //新增订单
        dialog.findViewById(R.id.tv_new_order).setOnClickListener(new View.OnClickListener() {
            // Opens another add dialog on this same instance. That resets the static row map,
            // pickers and view references, so this dialog's added rows are no longer in the map
            // that gets submitted.
            public void onClick(View v) {
                MainActivity.currentSupplier = supplier;
                showAddPurchaseDialog(activity);
            }
        });

        // The order type is chosen from the same productSalesType lists as the per-row type. The
        // code goes to orderTypeId and the name to the label.
        typeView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ChoiceDialog choiceDialog = new ChoiceDialog(activity, "选择订单类型");
                choiceDialog.showChoices(GlobalConfig.productSalesTypeIds, GlobalConfig.productSalesTypeNames, new ChoiceDialog.OnChoiceListener() {
                    @Override
                    public void onChoose(String code, String name) {
                        typeView.setText(name);
                        orderTypeId = code;
                    }

                    @Override
                    public void onCancel() {
                    }
                });
            }
        });

        // The payment code is kept in paymentMethodId, which the submit check requires to be
        // non-blank.
        paymentView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ChoiceDialog choiceDialog = new ChoiceDialog(activity, "选择结算方式");
                choiceDialog.showChoices(GlobalConfig.orderPayTypeIds, GlobalConfig.orderPayTypeNames, new ChoiceDialog.OnChoiceListener() {
                    @Override
                    public void onChoose(String code, String name) {
                        paymentView.setText(name);
                        paymentMethodId = code;
                    }

                    @Override
                    public void onCancel() {
                    }
                });
            }
        });

        /*** 2.产品信息 ***/
        productContainer.removeAllViews();
        // One input row is inflated and reused. Each add copies its values into a new display row
        // and clears the inputs.
        View productLine = View.inflate(activity, R.layout.order_add_product_line, null);
        final TextView productView = (TextView) productLine.findViewById(R.id.order_add_product);
        final TextView salesTypeView = (TextView) productLine.findViewById(R.id.order_add_type); //类型
        final EditText quantityView = (EditText) productLine.findViewById(R.id.order_add_quantity);
        final EditText priceView = (EditText) productLine.findViewById(R.id.order_add_price);
        final TextView addView = (TextView) productLine.findViewById(R.id.order_add);
        final TextView unitView = (TextView) productLine.findViewById(R.id.order_add_unit);

        // The unit picker is shown only when the multiUnits preference string equals "true". The
        // same preference is re-read at each later check.
        if (PreferenceUtils.getString2(activity, "multiUnits", "false").equals("true")) {
            unitView.setVisibility(View.VISIBLE);
        }

        // Picking a product stores its display name in productName, which is what is sent in the
        // request, and its numeric id in productId.
        productView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ChoiceDialog choiceDialog = new ChoiceDialog(activity, "选择产品");
                choiceDialog.showChoices(GlobalConfig.productIds, GlobalConfig.productNames, new ChoiceDialog.OnChoiceListener() {
                    @Override
                    public void onChoose(String code, String name) {
                        productView.setText(name);
                        productName = name;
                        // Choice codes come from GlobalConfig.productIds and must parse as int, or
                        // parseInt throws inside this callback.
                        productId = Integer.parseInt(code);
                        if (PreferenceUtils.getString2(activity, "multiUnits", "false").equals("true")) { //设置多单位时自动获取换算比例和默认单位

                            ProductInfo p = new ProductInfo();
                            // The loop keeps the last product whose id matches. With no match, p
                            // stays a fresh ProductInfo, and ratio and unit take its default
                            // values.
                            for (ProductInfo x : MainActivity.products) {
                                if (x.id == productId) p = x;
                            }
                            ratio = p.ratio;
                            unitView.setText(p.big_unit);//默认主单位
                            unitName = p.big_unit;
                            // With multi units on, a newly picked product defaults to the big
                            // unit. Its rows are then converted by ratio when added.
                            unitIndex = 1;
                        }
                    }

                    @Override
                    public void onCancel() {
                    }
                });
            }
        });

        salesTypeView.setOnClickListener(new View.OnClickListener() { //点类型选择
            public void onClick(View v) {
                ChoiceDialog choiceDialog = new ChoiceDialog(activity, "选择类型");
                choiceDialog.showChoices(GlobalConfig.productSalesTypeIds, GlobalConfig.productSalesTypeNames, new ChoiceDialog.OnChoiceListener() {
                    @Override
                    public void onChoose(String code, String name) {
                        salesTypeView.setText(name);
                        salesTypeId = code;
                    }

                    @Override
                    public void onCancel() {
                    }
                });
            }
        });

        quantityView.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        priceView.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        // Lets the user switch between small and big unit for the picked product. It needs a
        // product first and silently does nothing when MainActivity.products is null or empty.
        unitView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (productId != 0) {
                    if (MainActivity.products == null || MainActivity.products.size() <= 0)
                        return;
                    ProductInfo p = new ProductInfo();
                    for (ProductInfo x : MainActivity.products) {
                        if (x.id == productId) p = x;
                    }

                    // Code 0 maps to the small unit and code 1 to the big unit, and the chosen
                    // code becomes unitIndex.
                    String[] names = new String[2];
                    if (p != null) {
                        names = new String[]{p.small_unit, p.big_unit}; //0小1大
                    }
                    String[] codes = new String[]{"0", "1"};
                    ratio = p.ratio;

                    ChoiceDialog choiceDialog = new ChoiceDialog(activity, "选择包装单位");
                    choiceDialog.showChoices(codes, names, new ChoiceDialog.OnChoiceListener() {
                        @Override
                        public void onChoose(String code, String name) {
                            unitView.setText(name);
                            unitIndex = Integer.parseInt(code);
                            unitName = name;
                        }

                        @Override
                        public void onCancel() {
                        }
                    });
                } else {
                    ToastUtils.showToast(activity, "请先选择产品");
                }
            }
        });

        // Validation checks the displayed text of the input row. The request itself is built from
        // the productName, salesTypeId, unitIndex and ratio fields set by the pickers.
        addView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String productIdValue = productView.getText().toString().trim();
                String salesTypeIdValue = salesTypeView.getText().toString().trim();
                String quantityIdValue = quantityView.getText().toString().trim();
                String priceIdValue = priceView.getText().toString().trim();

                // Any missing value shows a toast and adds nothing. Quantity and price must also
                // parse as numbers, because the subtotal below parses them.
                if (LabelUtils.isBlank(productIdValue)) {
                    ToastUtils.showToast(activity, "请选择产品");
                } else if (LabelUtils.isBlank(salesTypeIdValue) || LabelUtils.isBlank(quantityIdValue) || LabelUtils.isBlank(priceIdValue)) {
                    ToastUtils.showToast(activity, "填写不完整");
                } else {
                    // The first added row is preceded by a header row whose action column reads
                    // 操作. The header is always child 0 of the container.
                    if (addedProductContainer.getChildCount() == 0) {
                        View titleView = View.inflate(activity, R.layout.order_added_product_line, null);
                        TextView delete = (TextView) titleView.findViewById(R.id.order_added);
                        delete.setText("操作");
                        addedProductContainer.addView(titleView);
                    }
                    final View addedProductLine = View.inflate(activity, R.layout.order_added_product_line, null);
                    final TextView addedProductView = (TextView) addedProductLine.findViewById(R.id.order_added_product);
                    TextView addedSalesTypeView = (TextView) addedProductLine.findViewById(R.id.order_added_type); //类型
                    TextView addedQuantityView = (TextView) addedProductLine.findViewById(R.id.order_added_quantity);
                    TextView addedPriceView = (TextView) addedProductLine.findViewById(R.id.order_added_price);
                    TextView addedSubtotalView = (TextView) addedProductLine.findViewById(R.id.order_added_subtotal);
                    TextView deleteView = (TextView) addedProductLine.findViewById(R.id.order_added);
                    addedProductView.setText(productIdValue);
                    addedSalesTypeView.setText(salesTypeIdValue);
                    // With multi units on, quantity and price are shown with the unit name, for
                    // example 2箱 and 24/箱. The stored parameters below are not affected.
                    if (PreferenceUtils.getString2(activity, "multiUnits", "false").equals("true")) {
                        addedQuantityView.setText(quantityIdValue + unitName);
                    } else {
                        addedQuantityView.setText(quantityIdValue);
                    }
                    if (PreferenceUtils.getString2(activity, "multiUnits", "false").equals("true")) {
                        addedPriceView.setText(priceIdValue + "/" + unitName);
                    } else {
                        addedPriceView.setText(priceIdValue);
                    }
                    // The subtotal is parsed and multiplied as floats, so 2 and 1.5 show as 3.0.
                    addedSubtotalView.setText("" + Float.parseFloat(quantityIdValue) * Float.parseFloat(priceIdValue));

                    // The map key is the current time in whole seconds. A row added within the
                    // same second as the previous one gets the same key and replaces that entry in
                    // the map, while both rows stay on screen.
                    final int key = (int) (System.currentTimeMillis() / 1000);
                    final String quantity, price;
                    quantity = quantityIdValue;
                    price = priceIdValue;
                    // Small-unit rows send quantity and price exactly as typed.
                    if (unitIndex == 0) { //小单位
                        productParams.put(key, "product[]=" + productName + "&sales_type_id[]=" + salesTypeId + "&quantity[]=" + quantity + "&price[]=" + price);
                    } else {
                        // Big-unit rows are converted to small units before sending. For example,
                        // ratio 12, quantity 2 and price 24 send quantity 24 and price 2.0.
                        // BigDecimal keeps the quantity exact, and stripTrailingZeros with
                        // toPlainString avoids forms like 24.0 or 2.4E+1.
                        productParams.put(key, "product[]=" + productName + "&sales_type_id[]=" + salesTypeId + "&quantity[]=" + new BigDecimal(quantity).multiply(BigDecimal.valueOf(ratio)).stripTrailingZeros().toPlainString() + "&price[]=" + Double.parseDouble(price) / ratio);
                    }

                    // Delete removes the display row and its map entry together, through the key
                    // captured when the row was added.
                    deleteView.setOnClickListener(new View.OnClickListener() {  //点删除按钮删除整行
                        public void onClick(View v) {
                            addedProductContainer.removeView(addedProductLine);
                            productParams.remove(key);
                            // A child count of 1 means only the header is left, so it is removed
                            // too and the next add rebuilds it.
                            if (addedProductContainer.getChildCount() == 1) {
                                addedProductContainer.removeAllViews();
                            }
                        }
                    });
                    addedProductContainer.addView(addedProductLine);
                    // Only the input texts are cleared. productName, salesTypeId, productId,
                    // unitIndex, ratio and the unit label keep their values for the next row.
                    productView.setText("");
                    salesTypeView.setText("");
                    quantityView.setText("");
                    priceView.setText("");
                    // toggleSoftInput with HIDE_NOT_ALWAYS hides a keyboard the user did not force
                    // open.
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        });

        productContainer.addView(productLine);

        // The picker always starts at today, not at the date already shown in the field.
        orderDateView.setOnClickListener(new View.OnClickListener() { //点订单日期
            public void onClick(View v) {
                Calendar cal = Calendar.getInstance();
                new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        // DatePicker months are zero-based, so 1 is added. Month and day are not
                        // zero-padded, so single-digit values stay one digit in the text sent to
                        // the server.
                        orderDateView.setText(year + "-" + (month + 1) + "-" + dayOfMonth);
                    }
                }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        dueDateView.setOnClickListener(new View.OnClickListener() { //点欠款到期日期
            public void onClick(View v) {
                Calendar cal = Calendar.getInstance();
                new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        dueDateView.setText(year + "-" + (month + 1) + "-" + dayOfMonth);
                    }
                }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        dialog.findViewById(R.id.btn_purchase_add_cancel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // Checks run in order and stop at the first failure: order date, due date, order type,
        // payment method, then at least one row in productParams.
        addBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (LabelUtils.isBlank(orderDateView.getText().toString())) {
                    ToastUtils.showToast(activity, "请选择订单日期");
                } else if (LabelUtils.isBlank(dueDateView.getText().toString())) {
                    ToastUtils.showToast(activity, "请选择欠款到期日");
                } else if (LabelUtils.isBlank(orderTypeId)) {
                    ToastUtils.showToast(activity, "请选订单类型");
                } else if (LabelUtils.isBlank(paymentMethodId)) {
                    ToastUtils.showToast(activity, "请选择结算方式");
                } else if (productParams.size() == 0) {
                    ToastUtils.showToast(activity, "请选择产品");
                } else {
                    // The button is disabled while the request runs. onError, response code 300 and
                    // an unreadable reply enable it again.
                    addBtn.setText("提交中...");
                    addBtn.setEnabled(false);
                    // Each row string gets a trailing '&', so client=android can be appended
                    // directly after the last row. HashMap iteration order is not insertion order,
                    // so rows may reach the server in a different order than shown.
                    Iterator<Map.Entry<Integer, String>> iterator = productParams.entrySet().iterator();
                    String productParamString = "";
                    while (iterator.hasNext()) {
                        String value = iterator.next().getValue() + '&';
                        productParamString += value;
                    }

                    // All fields are appended to the URL query string, the free-text delivery
                    // number and remark URI-encoded.
                    String requestUrl = MainActivity.serverDomain + "/purchase/add";
                    // serverDomain from MainActivity is the base. The supplier id comes from the
                    // supplier captured when the dialog opened.
                    requestUrl += "?supplier_id=" + supplier.id;
                    requestUrl += "&order_type_id=" + orderTypeId + "&payment_method_id=" + paymentMethodId;
                    requestUrl += "&orderDate=" + orderDateView.getText().toString() + "&dueDate=" + dueDateView.getText().toString();
                    requestUrl += "&deliveryNo=" + Uri.encode(docNoView.getText().toString().trim());
                    requestUrl += "&remark=" + Uri.encode(remarkView.getText().toString().trim()) + "&" + productParamString;
                    // This pair ends the query string right after the last row's '&'.
                    requestUrl += "client=android";
                    RequestParams requestParams = new RequestParams(requestUrl);

                    // The xUtils callbacks run after the request completes. The dialog and button
                    // references captured here are used there.
                    x.http().post(requestParams, new Callback.CommonCallback<String>() {
                        @Override
                        public void onSuccess(String result) {
                            try {
                                JSONObject jsonObj = new JSONObject(result);
                                // A reply without an integer response_code, or that is not JSON,
                                // falls into the catch block below.
                                switch (jsonObj.getInt("response_code")) {
                                    case 200:
                                        ToastUtils.showToast(activity, "新增采购成功");
                                        dialog.dismiss();
                                        // On success the dialog closes, the tab pager switches to
                                        // page 0, and a new PurchaseListPager is asked to refresh
                                        // before the pager adapter is notified.
                                        TabbedSecondPager.viewPager.setCurrentItem(0);
                                        new PurchaseListPager(activity).onRefreshData();
                                        TabbedSecondPager.viewPager.invalidate();
                                        TabbedSecondPager.adapter.notifyDataSetChanged();
                                        break;
                                    case 300:
                                        ToastUtils.showToast(activity, "新增采购失败");
                                        addBtn.setText("提交");
                                        addBtn.setEnabled(true);
                                        break;
                                    // Any other code closes the dialog after the failure toast, so
                                    // the entered rows are not kept.
                                    default:
                                        ToastUtils.showToast(activity, "新增采购失败");
                                        dialog.dismiss();
                                        break;
                                }
                            } catch (Exception e) {
                                LogUtils.info("JSON解析错误: PurchaseUtil解析新增采购订单数据出错");
                                e.printStackTrace();
                                ToastUtils.showToast(activity, "新增采购失败");
                                addBtn.setText("提交");
                                addBtn.setEnabled(true);
                            }
                        }

                        @Override
                        public void onError(Throwable ex, boolean isOnCallback) {
                            addBtn.setText("提交");
                            addBtn.setEnabled(true);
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
        });
        dialog.show();
    }
}
