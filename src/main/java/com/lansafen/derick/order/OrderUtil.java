/*
 * Builds the add-order dialog, prints Bluetooth receipts and sorts order lists, all through static
 * methods that share static fields. showAddOrderDialog stores the dialog's views and the user's
 * picks in static fields. It also keeps a map of per-product query fragments, and its listeners
 * read and update these fields until the submit handler joins them into one GET request.
 * printReceipt turns an OrderInfo into printer bytes, leaves them in PrintBuffer.data and shows a
 * dialog built around BluetoothDeviceManager for picking a device. Each of the six sort methods
 * flips its own static flag after sorting, so repeated calls alternate the direction.
 */
package com.lansafen.derick.order;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Environment;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.lansafen.derick.R;
import com.lansafen.derick.app.BasePager;
import com.lansafen.derick.domain.CustomerInfo;
import com.lansafen.derick.domain.OrderInfo;
import com.lansafen.derick.domain.ProductInfo;
import com.lansafen.derick.global.GlobalConfig;
import com.lansafen.derick.tabs.SalesPage;
import com.lansafen.derick.customer.CustomerBase;
import com.lansafen.derick.ui.activity.BluetoothDeviceManager;
import com.lansafen.derick.ui.activity.MainActivity;
import com.lansafen.derick.ui.activity.PrintBuffer;
import com.lansafen.derick.util.ChoiceDialog;
import com.lansafen.derick.util.ChoiceDialog.OnChoiceListener;
import com.lansafen.derick.util.DateUtils;
import com.lansafen.derick.util.DbHelper;
import com.lansafen.derick.util.LabelUtils;
import com.lansafen.derick.util.LogUtils;
import com.lansafen.derick.util.MapUtils;
import com.lansafen.derick.util.PreferenceUtils;
import com.lansafen.derick.util.PrinterCommands;
import com.lansafen.derick.util.ToastUtils;
import com.lansafen.derick.util.ViewUtils;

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
 * Every method works through BasePager.activity, the static activity field of BasePager, and all
 * fields and methods here are static; the constructor only passes null to the base class.
 */
public class OrderUtil extends BasePager {
	/**
	 * Customer the open dialog works on, copied from MainActivity.currentCustomer when the dialog
	 * is built and read again by the submit handler for customer_id.
	 */
	private static CustomerInfo customer;
	/**
	 * View references that are overwritten each time a dialog is built; the anonymous listeners
	 * reach the views through these fields rather than through locals.
	 */
	private static TextView typeView;
	private static TextView paymentView;
	private static TextView orderDateView;
	private static TextView dueDateView;
	private static TextView lotteryView;
	/**
	 * productContainer holds the single input line; addedProductContainer holds a header row
	 * followed by one row per added product line.
	 */
	private static LinearLayout productContainer;
	private static LinearLayout addedProductContainer;
	/**
	 * Maps a per-line key to that line's query fragment; the submit handler sends only what is in
	 * this map, so a row shown on screen counts only while its entry exists.
	 */
	private static HashMap<Integer, String> productParams;

	/**
	 * Product picked in the input line, parsed from the chooser value; 0 is treated by the unit
	 * chooser as no product picked yet.
	 */
	private static int productId;
	/**
	 * Sales type of the current input line, parsed from the chooser value and copied into each
	 * line's fragment when the line is added.
	 */
	private static int salesTypeId;
	/**
	 * Order-level picks stored as the chooser ids; each is null until chosen, and submit is
	 * refused while any of them is blank.
	 */
	private static String paymentMethod;
	private static String orderType;
	private static String lottery;
	/**
	 * 0 means the line is entered in small units and 1 in big units; any value other than 0 makes
	 * the add button convert quantity and price with unitRatio.
	 */
	private static int packUnitType;
	/**
	 * Label of the picked unit, appended to the displayed quantity and price in multi-unit mode;
	 * after the unit chooser it holds whichever label was chosen, small or big.
	 */
	private static String bigUnit;
	/**
	 * Number of small units in one big unit, taken from ProductInfo.ratio when a product or unit
	 * is picked.
	 */
	private static int unitRatio;

	protected OrderUtil() {
		super(null);
	}

	/**
	 * 新增订单对话框
	 * 
	 * @param activity
	 *            主页面
	 */
	public static void showAddOrderDialog(final Activity activity) {
		// The dialog is created on BasePager.activity with a full-screen light theme, while the
		// choosers, date pickers and toasts use the activity argument.
		final Dialog dialog = new Dialog(BasePager.activity, android.R.style.Theme_DeviceDefault_Light);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.order_add);
		Window window = dialog.getWindow();
		window.setGravity(Gravity.LEFT); // 此处可以设置dialog显示的位置
		window.setWindowAnimations(R.style.dialog_animation); // 添加动画

		TextView tv_title = dialog.findViewById(R.id.tv_title);
		tv_title.setText("新增订单");
		tv_title.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		// The choosers below read their id and name arrays from GlobalConfig, so init data is
		// loaded first when it is missing.
		if (GlobalConfig.initData == null) {
			MainActivity.loadInitData();
		}
		// Fresh map for each dialog: the key is a per-line timestamp, the value is that line's
		// query fragment. orderType, paymentMethod and lottery start empty; productId, packUnitType,
		// unitRatio and bigUnit are not reset here and keep any value from an earlier dialog.
		productParams = new HashMap<Integer, String>();
		orderType = null;
		paymentMethod = null;
		lottery = null;

		// MainActivity.currentCustomer must already be set, since its name, GPS position and
		// summary fields are read at once.
		customer = MainActivity.currentCustomer;
		TextView customerNameView = (TextView) dialog.findViewById(R.id.customer_name);
		customerNameView.setTextSize(MainActivity.textSizePx + 2);
		customerNameView.setTypeface(Typeface.DEFAULT_BOLD);
		customerNameView.setText(customer.name);

		LinearLayout customer_menu = (LinearLayout) dialog.findViewById(R.id.ll_customer_menu);
		typeView = (TextView) dialog.findViewById(R.id.tv_order_add_type);
		paymentView = (TextView) dialog.findViewById(R.id.tv_order_add_payment);
		orderDateView = (TextView) dialog.findViewById(R.id.tv_order_add_date);
		orderDateView.setText(DateUtils.today());
		dueDateView = (TextView) dialog.findViewById(R.id.tv_order_add_duedate);
		dueDateView.setText(DateUtils.today());
		lotteryView = (TextView) dialog.findViewById(R.id.tv_order_add_lottery);
		final EditText deliveryNoView = (EditText) dialog.findViewById(R.id.et_order_add_docno);
		final EditText remarkView = (EditText) dialog.findViewById(R.id.et_order_add_remark);
		productContainer = (LinearLayout) dialog.findViewById(R.id.rl_order_add_product);
		addedProductContainer = (LinearLayout) dialog.findViewById(R.id.rl_order_added_product);
		final Button submitButton = (Button) dialog.findViewById(R.id.btn_order_add_submit);

		int clientTextSizeSp = MainActivity.textSizePx - 2;

		TextView locationView = (TextView) dialog.findViewById(R.id.tv_location);
		locationView.setTextSize(clientTextSizeSp);
		// Direction and distance from the device's current position to the customer's stored GPS
		// position, shown as compass direction, clock direction and meters.
		locationView.setText(
				MapUtils.getCompassDirection(MainActivity.latitude, MainActivity.longitude, customer.gps_latitude,
						customer.gps_longitude)
						+ MapUtils.getClockDirection(MainActivity.latitude, MainActivity.longitude,
								customer.gps_latitude, customer.gps_longitude)
						+ MapUtils.distanceMeters(MainActivity.latitude, MainActivity.longitude, customer.gps_latitude,
								customer.gps_longitude)
						+ "米");

		String split = BasePager.activity.getResources().getString(R.string.circle);
		String lastVisit;

		// last_visit is in seconds; whole days are (now in seconds minus last_visit) divided by
		// 86400 and truncated, so a difference of 277200 seconds gives 3 and shows "3天前". A stored
		// 0 means never visited.
		if (customer.last_visit != 0) {
			long now = System.currentTimeMillis();
			long timestamp = customer.last_visit;
			lastVisit = ((now / 1000 - timestamp) / 24 / 60 / 60) + "天前";
		} else {
			lastVisit = ":从未";
		}
		// The int casts drop the fraction, so a sales total of 1234.9 is shown as 1234.
		String customerSaleAmt = "" + (int) customer.saleAmt;
		String customerDue = "" + (int) customer.due;

		// Only a debt above 1 adds the total-debt segment and colors it red; a debt of 0.5 shows
		// the same text as no debt.
		if (customer.due > 1) {
			String text = split + customer.salesperson + split + customer.getAddDateString() + split
					+ LabelUtils.getTypeName(customer.type) + LabelUtils.getGradeName(customer.size) + split
					+ LabelUtils.getStatusName(customer.status) + split + customer.payment_method + split + "订单数"
					+ customer.orderNum + split + "总销售" + customerSaleAmt + "元" + split + "总欠款" + customerDue + "元"
					+ split + "拜访" + lastVisit + split + "备注: " + customer.remark + "\n地址: " + customer.address
					+ "\n联系人: " + customer.contact + "\n电话: " + customer.phone;
			// start is just past the three characters of "总欠款"; end subtracts 1 so the red span
			// covers the digits but not "元". For a debt of 1500, "1500元" has length 5, so the span
			// covers the four digits.
			int start = text.indexOf("总欠款") + 3;
			int end = start + (customerDue + "元").length() - 1;
			SpannableStringBuilder ssb = new SpannableStringBuilder(text);
			ForegroundColorSpan fcsRed = new ForegroundColorSpan(Color.RED);
			ssb.setSpan(fcsRed, start, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

			TextView tv = (TextView) customer_menu.findViewById(R.id.order_visit_customer_info);
			tv.setText(ssb);
		} else {
			String text = split + customer.salesperson + split + customer.getAddDateString() + split
					+ LabelUtils.getTypeName(customer.type) + LabelUtils.getGradeName(customer.size) + split
					+ LabelUtils.getStatusName(customer.status) + split + customer.payment_method + split + "订单数"
					+ customer.orderNum + split + "总销售" + customerSaleAmt + "元" + split + "拜访" + lastVisit + split
					+ "备注: " + customer.remark + "\n地址: " + customer.address + "\n联系人: " + customer.contact + "\n电话: "
					+ customer.phone;
			TextView tv = (TextView) customer_menu.findViewById(R.id.order_visit_customer_info);
			tv.setText(text);
		}
		// Binds the customer action handlers to the dialog's header view for this customer, then
		// calls toggleMenu on the same header view.
		CustomerBase ob = new CustomerBase(BasePager.activity);
		ob.bindActions(BasePager.activity, dialog.findViewById(R.id.ll_header_order), customer);
		CustomerBase.toggleMenu(dialog.findViewById(R.id.ll_header_order));

		// Each chooser shows the picked label and stores the picked id; cancelling leaves the
		// earlier pick, or null, in place.
		paymentView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				new ChoiceDialog(activity, "选择结算方式").showChoices(GlobalConfig.orderPayTypeIds, GlobalConfig.orderPayTypeNames,
						new OnChoiceListener() {

							@Override
							public void onCancel() {

							}

							@Override
							public void onChoose(String value, String label) {
								paymentView.setText(label);
								paymentMethod = value;
							}
						});
			}
		});

		// The order type is chosen from the same sales-type lists that each product line uses.
		typeView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				new ChoiceDialog(activity, "选择订单类型").showChoices(GlobalConfig.productSalesTypeIds, GlobalConfig.productSalesTypeNames,
						new OnChoiceListener() {

							@Override
							public void onCancel() {

							}

							@Override
							public void onChoose(String value, String label) {
								typeView.setText(label);
								orderType = value;
							}
						});
			}
		});

		lotteryView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				new ChoiceDialog(activity, "选择是否兑奖").showChoices(GlobalConfig.lotteryFlagIds, GlobalConfig.lotteryFlagNames,
						new OnChoiceListener() {

							@Override
							public void onCancel() {

							}

							@Override
							public void onChoose(String value, String label) {
								lotteryView.setText(label);
								lottery = value;
							}
						});
			}
		});

		// 添加一行订单项目
		productContainer.removeAllViews();
		// One input line is inflated and reused; the add button copies its fields into a new row
		// in addedProductContainer and then clears them for the next product.
		@SuppressLint("InflateParams")
		View productView = View.inflate(activity, R.layout.order_add_product_line, null);

		final TextView productName = (TextView) productView.findViewById(R.id.order_add_product);
		final TextView saleType = (TextView) productView.findViewById(R.id.order_add_type);
		final EditText productQuantity = (EditText) productView.findViewById(R.id.order_add_quantity);
		final EditText productPrice = (EditText) productView.findViewById(R.id.order_add_price);
		final TextView unit = (TextView) productView.findViewById(R.id.order_add_unit);
		// The unit picker is made visible only when the multiUnits preference is the string
		// "true"; otherwise it keeps the layout's visibility.
		if (PreferenceUtils.getString2(BasePager.activity, "multiUnits", "false").equals("true")) {
			unit.setVisibility(View.VISIBLE);
		}
		final TextView addButton = (TextView) productView.findViewById(R.id.order_add);

		// Picking a product sets productId; in multi-unit mode it also looks up the product and
		// defaults the line to its big unit and ratio.
		productName.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				new ChoiceDialog(activity, "选择产品").showChoices(GlobalConfig.productIds, GlobalConfig.productNames,
						new OnChoiceListener() {

							@Override
							public void onChoose(String value, String label) {
								productName.setText(label);
								productId = Integer.parseInt(value);
								if (PreferenceUtils.getString2(BasePager.activity, "multiUnits", "false")
										.equals("true")) {
									ProductInfo productInfo = new ProductInfo();
									// The scan does not stop at a match, so the last product with
									// this id wins; with no match the defaults of a new
									// ProductInfo are used.
									for (ProductInfo product : MainActivity.products) {
										if (product.id == productId) {
											productInfo = product;
										}
									}

									unitRatio = productInfo.ratio;
									unit.setText(productInfo.big_unit);
									bigUnit = productInfo.big_unit;
									packUnitType = 1;
								}
							}

							@Override
							public void onCancel() {
							}
						});
			}
		});

		// Per-line sales type, stored as an int for the line's query fragment.
		saleType.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				new ChoiceDialog(activity, "选择类型").showChoices(GlobalConfig.productSalesTypeIds, GlobalConfig.productSalesTypeNames,
						new OnChoiceListener() {

							@Override
							public void onChoose(String value, String label) {
								saleType.setText(label);
								salesTypeId = Integer.parseInt(value);
							}

							@Override
							public void onCancel() {
							}
						});
			}
		});

		// Quantity and price accept decimal numbers, because the add button parses them as float,
		// double and BigDecimal.
		productQuantity.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		productPrice.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

		// Offers the product's small and big unit with ids "0" and "1", which become packUnitType;
		// unitRatio is refreshed from the product before the choice is shown.
		unit.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (productId == 0) {
					ToastUtils.showToast(BasePager.activity, "请先选择产品");
				} else {
					if (MainActivity.products != null && MainActivity.products.size() > 0) {
						ProductInfo productInfo = new ProductInfo();
						for (ProductInfo product : MainActivity.products) {
							if (product.id == productId) {
								productInfo = product;
							}
						}

						String[] names = new String[] { productInfo.small_unit, productInfo.big_unit };
						String[] ids = new String[] { "0", "1" };

						unitRatio = productInfo.ratio;
						new ChoiceDialog(activity, "选择包装单位").showChoices(ids, names, new OnChoiceListener() {

							@Override
							public void onCancel() {

							}

							@Override
							public void onChoose(String value, String label) {
								unit.setText(label);
								packUnitType = Integer.parseInt(value);
								bigUnit = label;
							}
						});
					}
				}

			}
		});
		// Checks product, type, quantity and price in that order and shows a toast for the first
		// blank one; only when all four are filled is a row added.
		addButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				if (LabelUtils.isBlank(productName.getText().toString().trim())) {
					ToastUtils.showToast(activity, "请选择产品");
				} else if (LabelUtils.isBlank(saleType.getText().toString().trim())) {
					ToastUtils.showToast(activity, "请选择产品类型");
				} else if (LabelUtils.isBlank(productQuantity.getText().toString().trim())) {
					ToastUtils.showToast(activity, "请填写产品数量");
				} else if (LabelUtils.isBlank(productPrice.getText().toString().trim())) {
					ToastUtils.showToast(activity, "请填写产品价格");
				} else {
					// The first added line also inserts a header row whose action column reads
					// "操作", so the container holds header plus lines.
					if (addedProductContainer.getChildCount() == 0) {
						View view_addProductLine = View.inflate(activity, R.layout.order_added_product_line, null);
						TextView delete_addProductLine = (TextView) view_addProductLine.findViewById(R.id.order_added);
						delete_addProductLine.setText("操作");
						addedProductContainer.addView(view_addProductLine);
					}

					@SuppressLint("InflateParams")
					View view_addProductLine = View.inflate(BasePager.activity, R.layout.order_added_product_line, null);

					final TextView product = (TextView) view_addProductLine.findViewById(R.id.order_added_product);
					TextView type = (TextView) view_addProductLine.findViewById(R.id.order_added_type);
					TextView quantity = (TextView) view_addProductLine.findViewById(R.id.order_added_quantity);
					TextView price = (TextView) view_addProductLine.findViewById(R.id.order_added_price);
					TextView subtotal = (TextView) view_addProductLine.findViewById(R.id.order_added_subtotal);
					TextView delete_addProductLine = (TextView) view_addProductLine.findViewById(R.id.order_added);

					product.setText(productName.getText().toString().trim());
					type.setText(saleType.getText().toString().trim());
					String q = productQuantity.getText().toString().trim();
					String p = productPrice.getText().toString().trim();
					if (PreferenceUtils.getString2(BasePager.activity, "multiUnits", "false").equals("true")) {
						quantity.setText(q + bigUnit);
						price.setText(p + "/" + bigUnit);
					} else {
						quantity.setText(q);
						price.setText(p);
					}

					// Display-only subtotal as a float product: 3 times 12.5 shows 37.5. The
					// amount sent to the server is not taken from here.
					subtotal.setText(Float.parseFloat(q) * Float.parseFloat(p) + "");

					// 以秒级时间戳作为该产品行的键
					final int key = (int) (System.currentTimeMillis() / 1000);

					// Big-unit example: quantity 2 with unitRatio 12 sends quantity 24; a big-unit
					// price of 120 sends price 10.0.
					if (packUnitType == 0) {
						productParams.put(key, "product_id[]=" + productId + "&sales_type_id[]=" + salesTypeId
								+ "&quantity[]=" + q + "&price[]=" + p);
					} else {
						// 大包装单位: 换算成小单位的数量和单价
						productParams.put(key, "product_id[]=" + productId + "&sales_type_id[]=" + salesTypeId
								+ "&quantity[]=" + new BigDecimal(q).multiply(BigDecimal.valueOf(unitRatio))
										.stripTrailingZeros().toPlainString() + "&price[]="
								+ Double.parseDouble(p) / unitRatio);
					}

					// Deleting a row removes its fragment from the map; when only the header
					// remains, the header is removed too, so the next add creates it again.
					delete_addProductLine.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View arg0) {
							addedProductContainer.removeView(view_addProductLine);
							productParams.remove(key);
							if (addedProductContainer.getChildCount() == 1) {
								addedProductContainer.removeAllViews();
							}
						}
					});
					addedProductContainer.addView(view_addProductLine);

					// Only the visible inputs are cleared; productId, salesTypeId, packUnitType,
					// unitRatio and bigUnit keep their last values until the next pick.
					productName.setText("");
					saleType.setText("");
					productQuantity.setText("");
					unit.setText("");
					productPrice.setText("");
					InputMethodManager imm = (InputMethodManager) BasePager.activity
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					// Toggles the soft keyboard after the inputs are cleared.
					imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}
		});
		productContainer.addView(productView);

		// Each date picker opens on today's date whatever the field shows; the picker's month is
		// zero-based, hence +1, and month and day are written without zero padding.
		orderDateView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Calendar cal = Calendar.getInstance();

				new DatePickerDialog(activity, new OnDateSetListener() {

					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

						orderDateView.setText(year + "-" + (monthOfYear + 1) + "-" + dayOfMonth);

					}
				}, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show();
			}
		});

		dueDateView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Calendar cal = Calendar.getInstance();

				new DatePickerDialog(activity, new OnDateSetListener() {

					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

						dueDateView.setText(year + "-" + (monthOfYear + 1) + "-" + dayOfMonth);

					}
				}, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show();
			}
		});

		dialog.findViewById(R.id.btn_order_add_cancel).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		// Checks both dates, order type, payment method and lottery, then that at least one
		// product line exists and that the customer id is not 0, and shows a toast for the first
		// failure.
		submitButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (LabelUtils.isBlank(orderDateView.getText().toString())) {
					ToastUtils.showToast(activity, "请选择订单日期");
				} else if (LabelUtils.isBlank(dueDateView.getText().toString())) {
					ToastUtils.showToast(activity, "请选择欠款到期日");
				} else if (LabelUtils.isBlank(orderType)) {
					ToastUtils.showToast(activity, "请选择订单类型");
				} else if (LabelUtils.isBlank(paymentMethod)) {
					ToastUtils.showToast(activity, "请选择结算方式");
				} else if (LabelUtils.isBlank(lottery)) {
					ToastUtils.showToast(activity, "请选择是否兑奖");
				} else if (productParams.size() == 0) {
					ToastUtils.showToast(activity, "请选择产品");
				} else if (customer.id == 0) {
					ToastUtils.showToast(activity, "未获取到客户信息, 请刷新再试");
				} else {
					// The button is disabled while the request is in flight. It is re-enabled on
					// network error, on response code 300 and on an unreadable response.
					submitButton.setText("提交中...");
					submitButton.setEnabled(false);

					// Each fragment is followed by "&" and "client=android" closes the query; the
					// fragments follow HashMap iteration order, not the order they were added.
					Iterator<Map.Entry<Integer, String>> it = productParams.entrySet().iterator();
					String productEntries = "";

					while (it.hasNext()) {
						Map.Entry<Integer, String> entry = it.next();
						productEntries += entry.getValue() + "&";
					}

					// Only deliveryNo and remark pass through Uri.encode; the dates, chooser ids
					// and product fragments are placed in the URL as they are.
					String addOrderUrl = com.lansafen.derick.ui.activity.MainActivity.serverDomain + "/order/add?customer_id=" + customer.id
							+ "&order_type_id=" + orderType + "&payment_method_id=" + paymentMethod + "&orderDate="
							+ orderDateView.getText().toString() + "&dueDate="
							+ dueDateView.getText().toString() + "&lottery=" + lottery + "&deliveryNo="
							+ Uri.encode(deliveryNoView.getText().toString().trim()) + "&remark="
							+ Uri.encode(remarkView.getText().toString().trim()) + "&" + productEntries + "client=android";

					// The order is submitted as an xUtils GET request whose response body arrives
					// as a String.
					RequestParams params = new RequestParams(addOrderUrl);

					// 以String形式获取响应数据
					x.http().get(params, new Callback.CommonCallback<String>() {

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

						@Override
						public void onSuccess(String result) {
							try {
								JSONObject jsonObject = new JSONObject(result);
								int code = jsonObject.getInt("response_code");
								// 200 closes the dialog, checks the sales tab, moves the sales
								// pager to item 2 and then to item 0, and calls onDataChanged on a
								// new SalesListPager.
								switch (code) {
								case 200:
									ToastUtils.showToast(activity, "新增订单成功");
									dialog.dismiss();
									RadioButton salesButton = (RadioButton) MainActivity.tabGroup
											.findViewById(R.id.rb_sales);
									salesButton.setChecked(true);
                                    SalesPage.viewPager.setCurrentItem(2);
                                    SalesPage.viewPager.setCurrentItem(0);
									SalesListPager pager = new SalesListPager(BasePager.activity);
									pager.onDataChanged();
									break;
								// 300 keeps the dialog open with its entered lines so the user can
								// submit again.
								case 300:
									ToastUtils.showToast(activity, "新增订单失败");
									submitButton.setText("提交");
									submitButton.setEnabled(true);
									break;
								// Any other code closes the dialog, so the entered lines are
								// discarded.
								default:
									ToastUtils.showToast(activity, "新增订单失败");
									dialog.dismiss();
									break;
								}
							} catch (Exception e) {
								LogUtils.info("JSON解析错误: SalesUtil解析新增订单结果出错");
								e.printStackTrace();
								ToastUtils.showToast(activity, "新增订单失败");
								submitButton.setText("提交");
								submitButton.setEnabled(true);
							}
						}
					});
				}
			}
		});
		dialog.show();
	}

	/**
	 * 蓝牙打印对话框
	 * 
	 * @param activity
	 *            主页面
	 */
	public static void printReceipt(Activity activity, OrderInfo orderInfo, int printType) {

		// A null default adapter means the device has no Bluetooth, so no dialog is shown.
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		if (bluetoothAdapter == null) {
			ToastUtils.showToast(activity, "设备无蓝牙功能");
			return;
		}

		// When Bluetooth is off, the system enable request is started with request code 1 and the
		// dialog is still built; when it is on, device discovery starts.
		if (!bluetoothAdapter.isEnabled()) {
			Intent enableAdapterIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			activity.startActivityForResult(enableAdapterIntent, 1);
		} else {
			bluetoothAdapter.startDiscovery();
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		// printType 1 to 5 select the dialog title and, further down, the receipt layout; any
		// other value leaves the title unset and PrintBuffer.data unchanged.
		if (printType == 1) {
			TextView titleView = ViewUtils.createBoldTextView(BasePager.activity, "打印销售单");
			builder.setCustomTitle(titleView);
		} else if (printType == 2) {
			TextView titleView = ViewUtils.createBoldTextView(BasePager.activity, "打印出库单");
			builder.setCustomTitle(titleView);
		} else if (printType == 3) {
			TextView titleView = ViewUtils.createBoldTextView(BasePager.activity, "打印入库单");
			builder.setCustomTitle(titleView);
		} else if (printType == 4) {
			TextView titleView = ViewUtils.createBoldTextView(BasePager.activity, "打印送货单");
			builder.setCustomTitle(titleView);
		} else if (printType == 5) {
			TextView titleView = ViewUtils.createBoldTextView(BasePager.activity, "打印欠条");
			builder.setCustomTitle(titleView);
		}

		@SuppressLint("InflateParams")
		View view = View.inflate(activity, R.layout.activity_bluetooth, null);
		final ListView lv_unboundDevices = (ListView) view.findViewById(R.id.unbondDevices);
		final ListView lv_boundDevices = (ListView) view.findViewById(R.id.bondDevices);
		final Button btn_search = (Button) view.findViewById(R.id.searchDevices);

		// The manager receives both device lists and the search button, and also serves as the
		// search button's click listener.
		BluetoothDeviceManager mac = new BluetoothDeviceManager(activity, lv_unboundDevices, lv_boundDevices, btn_search);

		mac.bindSearchButton(btn_search);
		mac.refreshDevices();
		btn_search.setOnClickListener(mac);

		builder.setView(view);

		// The logo stays an empty byte array unless the logo file exists in external storage; if
		// it does, it is decoded, fitted to the receipt and turned into raster bytes.
		try {
			byte[] logo = "".getBytes("gbk");

			String path = Environment.getExternalStorageDirectory() + "/derick/company_logo.jpg";
			if (new File(path).exists()) {
				Bitmap bm = BitmapFactory.decodeFile(path);
				bm = PrinterCommands.fitToReceipt(bm);
				logo = PrinterCommands.toRasterBytes(bm);
			}

			byte[] init = PrinterCommands.initPrinter();
			byte[] feedUnit1 = PrinterCommands.feedLines(1);
			byte[] feedUnit2 = PrinterCommands.feedLines(2);
			byte[] feedUnit3 = PrinterCommands.feedLines(3);
			byte[] boldOn = PrinterCommands.boldOn();
			byte[] fontSize = PrinterCommands.setFontSize(2);
			byte[] alignCenter = PrinterCommands.alignCenter();
			byte[] boldOff = PrinterCommands.boldOff();
			byte[] cancelsetFontSize = PrinterCommands.setFontMode(3);
			byte[] alignLeft = PrinterCommands.alignLeft();
			byte[] alignRight = PrinterCommands.alignRight();

			// Company details come from stored settings with an empty default, and all text is
			// encoded as GBK bytes for the printer.
			String companyName = DbHelper.getSettingValue("companyName", "");
			byte[] name = companyName.getBytes("gbk");

			String companyAddress = DbHelper.getSettingValue("companyAddress", "");
			byte[] address = ("地址:" + companyAddress).getBytes("gbk");

			String companyPhone = DbHelper.getSettingValue("companyPhone", "");
			byte[] phone = ("电话:" + companyPhone).getBytes("gbk");

			String orderDate = orderInfo.getOrderDateString();
			byte[] orderDatestr = ("日期:" + orderDate).getBytes("gbk");

			String salesman = orderInfo.sname;
			byte[] salesmanStr = (" 业务员:" + salesman).getBytes("gbk");

			String customer = orderInfo.cname;
			String customerAddress = orderInfo.address;
			String contact = orderInfo.contact;
			String customerPhone = orderInfo.phone;
			String customerName = "客户:" + customer + "\n地址:" + customerAddress + "\n联系人:" + contact + "\n电话:"
					+ customerPhone;
			byte[] customerNameStr = customerName.getBytes("gbk");

			// Builds the product block. With multiUnits not "true", each product prints
			// name(barcode), sales type, quantity and price per small unit, and price times
			// quantity.
			String products = "";
			if (!PreferenceUtils.getString2(BasePager.activity, "multiUnits", "false").equals("true")) {
				for (OrderInfo.Product product : orderInfo.product) {
					String productName = product.name;
					String productBarcode = product.barcode;
					// When the companyName setting has this particular value, the fixed text
					// replaces the product name and the barcode part.
					if (DbHelper.getSettingValue("companyName", "").equals("xinjincheng")) {
						products += "稻花香";
					} else {
						products += productName + "(" + productBarcode + ")\n";
					}

					String productSaleType = product.saleType;

					products += productSaleType + ":";
					products += product.quantity + product.small_unit + "x" + product.price + "元/" + product.small_unit
							+ "=" + product.price * product.quantity + "元\n\n";
				}
			} else {
				for (OrderInfo.Product product : orderInfo.product) {
					String productName = product.name;
					if (DbHelper.getSettingValue("companyName", "").equals("xinjincheng")) {
						productName = "稻花香";
					}
					products += "" + productName;
					String productSaleType = product.saleType;

					// Quantities are stored in small units. With ratio 12: quantity 24 prints 2
					// big units at price*12 each with the carton barcode; 30 prints 2 big and 6
					// small units with the small barcode; 5 prints 5 small units. The line amount
					// is always price times quantity.
					if (product.quantity % product.ratio == 0) {
						products += "(" + product.big_unit + ":" + product.carton_barcode + ")\n";
						products += productSaleType + ":";

						int bigQuantity = product.quantity / product.ratio;
						products += bigQuantity + product.big_unit + "x" + product.price * product.ratio + "元/"
								+ product.big_unit + "=" + product.price * product.quantity + "元\n\n";
					} else if (product.quantity / product.ratio > 0) {
						products += "(" + product.small_unit + ":" + product.barcode + ")\n";
						products += productSaleType + ":";

						int carton_quantity = product.quantity / product.ratio;
						int quantity = product.quantity % product.ratio;
						products += carton_quantity + product.big_unit;

						products += quantity + product.small_unit + "x" + product.price
								+ "元/" + product.small_unit + "=" + product.price * product.quantity + "元\n\n";

					} else {
						products += "(" + product.small_unit + ":" + product.barcode + ")\n";
						products += productSaleType + ":";
						// Here quantity is below ratio, so the remainder equals the whole
						// quantity.
						int quantity = product.quantity % product.ratio;
						products += quantity + product.small_unit + "x" + product.price + "元/" + product.small_unit
								+ "=" + product.price * product.quantity + "元\n\n";
					}
				}
			}
			byte[] productsStr = products.getBytes("gbk");
			// The total line prints orderInfo.orderAmount, not a sum of the product lines above.
			byte[] total = ("合计:" + orderInfo.orderAmount + "元").getBytes("gbk");
			byte[] title1 = "销 售 单".getBytes("gbk");
			byte[] title2 = "出 库 单".getBytes("gbk");
			byte[] title3 = "入 库 单".getBytes("gbk");
			byte[] title4 = "送 货 单".getBytes("gbk");
			byte[] title5 = "欠  条".getBytes("gbk");
			byte[] seller = "收货人:____________".getBytes("gbk");
			byte[] sender = "发货人:________  收货人:________".getBytes("gbk");
			byte[] sign = "签名:_______________".getBytes("gbk");
			byte[] creditorSign = "日期:______年____月____日".getBytes("gbk");
			byte[] customerUnitName = "单位:________________________".getBytes("gbk");
			byte[] customerAddressStr = "地址:________________________".getBytes("gbk");
			byte[] contactStr = "联系人:________________________".getBytes("gbk");
			byte[] customerPhoneStr = "电话:________________________".getBytes("gbk");

			byte[] signContent = ("今收到" + DbHelper.getSettingValue("companyName", "") + "货品如下:").getBytes("gbk");
			byte[] paidContent = ("以上货品已收齐,货款" + orderInfo.orderAmount + "元未付.").getBytes("gbk");
			byte[] paidContent2 = ("以上货品已收齐.已付货款" + orderInfo.payAmount + "元,未付货款" + orderInfo.dueAmount + "元.")
					.getBytes("gbk");
			byte[] thx = "感谢您的支持!".getBytes("gbk");
			// A non-blank companySlogan setting replaces the default thanks line.
			String slogan = DbHelper.getSettingValue("companySlogan", "");
			if (!LabelUtils.isBlank(slogan)) {
				thx = slogan.getBytes("gbk");
			}
			// Print time comes from the current time in seconds, formatted with date and time.
			byte[] printDate = ("打印日期:"
					+ DateUtils.formatTimestamp("" + System.currentTimeMillis() / 1000, "yyyy-MM-dd HH:mm:ss"))
							.getBytes("gbk");

			// Feeds the paper and cuts it at the end of every layout.
			byte[] cutPaper = PrinterCommands.feedPaperAndCut();

			// Types 1 to 4 share a header (logo, company name, address, phone, title, date,
			// customer block, products and total). Type 1 ends with the thanks line, types 2 and 3
			// with the sender and receiver line plus a date line, and type 4 with a receiver line.
			if (printType == 1) {
				PrintBuffer.data = PrinterCommands.concat(new byte[][] { feedUnit3, feedUnit1, alignCenter, logo, init,
						alignCenter, boldOn, name, boldOff, feedUnit1, alignCenter, address, feedUnit1, alignCenter, phone,
						feedUnit2, alignCenter, boldOn, fontSize, title1, boldOff, cancelsetFontSize, feedUnit2,
						alignLeft, orderDatestr, feedUnit1, customerNameStr, feedUnit2, productsStr, alignRight, total,
						feedUnit3, alignCenter, thx, feedUnit1, alignCenter, printDate, feedUnit3, feedUnit3, cutPaper });
			} else if (printType == 2) {
				PrintBuffer.data = PrinterCommands.concat(new byte[][] { feedUnit3, feedUnit1, alignCenter, logo, init,
						alignCenter, boldOn, name, boldOff, feedUnit1, alignCenter, address, feedUnit1, alignCenter, phone,
						feedUnit2, alignCenter, boldOn, fontSize, title2, boldOff, cancelsetFontSize, feedUnit2,
						alignLeft, orderDatestr, feedUnit1, customerNameStr, feedUnit2, productsStr, alignRight, total,
						feedUnit2, alignLeft, sender, feedUnit2, creditorSign, feedUnit3, alignCenter, printDate,
						feedUnit3, feedUnit3, cutPaper });
			} else if (printType == 3) {
				PrintBuffer.data = PrinterCommands.concat(new byte[][] { feedUnit3, feedUnit1, alignCenter, logo, init,
						alignCenter, boldOn, name, boldOff, feedUnit1, alignCenter, address, feedUnit1, alignCenter, phone,
						feedUnit2, alignCenter, boldOn, fontSize, title3, boldOff, cancelsetFontSize, feedUnit2,
						alignLeft, orderDatestr, feedUnit1, customerNameStr, feedUnit2, productsStr, alignRight, total,
						feedUnit2, alignLeft, sender, feedUnit2, creditorSign, feedUnit3, alignCenter, printDate,
						feedUnit3, feedUnit3, cutPaper });
			} else if (printType == 4) {
				PrintBuffer.data = PrinterCommands.concat(new byte[][] { feedUnit3, feedUnit1, alignCenter, logo, init,
						alignCenter, boldOn, name, boldOff, feedUnit1, alignCenter, address, feedUnit1, alignCenter, phone,
						feedUnit2, alignCenter, boldOn, fontSize, title4, boldOff, cancelsetFontSize, feedUnit2,
						alignLeft, orderDatestr, feedUnit1, customerNameStr, feedUnit2, productsStr, alignRight, total,
						feedUnit2, alignLeft, seller, feedUnit2, creditorSign, feedUnit3, alignCenter, printDate,
						feedUnit3, feedUnit3, cutPaper });
			} else if (printType == 5) {
				// Type 5 has no company header; when something was paid it prints the paid and
				// unpaid amounts, otherwise the whole order amount as unpaid.
				if (orderInfo.payAmount > 0) {
					PrintBuffer.data = PrinterCommands.concat(new byte[][] { feedUnit3, alignCenter, boldOn, fontSize,
							title5, boldOff, cancelsetFontSize, feedUnit2, alignLeft, signContent, feedUnit2, productsStr,
							alignRight, total, feedUnit2, alignLeft, paidContent2, feedUnit1, customerUnitName, feedUnit2,
							customerAddressStr, feedUnit2, customerPhoneStr, feedUnit1, sign, feedUnit2, creditorSign,
							feedUnit3, alignCenter, printDate, feedUnit3, feedUnit3, cutPaper });
				} else {
					PrintBuffer.data = PrinterCommands.concat(new byte[][] { feedUnit3, alignCenter, boldOn, fontSize,
							title5, boldOff, cancelsetFontSize, feedUnit2, alignLeft, signContent, feedUnit2, productsStr,
							alignRight, total, feedUnit2, alignLeft, paidContent, feedUnit2, customerUnitName, feedUnit2,
							customerAddressStr, feedUnit2, customerPhoneStr, feedUnit2, sign, feedUnit2, creditorSign,
							feedUnit3, alignCenter, printDate, feedUnit3, feedUnit3, cutPaper });
				}
			}

		} catch (UnsupportedEncodingException e1) {
			LogUtils.info("JSON解析错误: SalesUtil解析打印数据出错");
			e1.printStackTrace();
		}

		// The negative button only cancels the dialog.
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				arg0.cancel();
			}
		});
		builder.show();
	}

	/**
	 * Each flag starts false; every sort call flips its flag afterwards, so the next call with the
	 * same method reverses the order.
	 */
	private static boolean dateSortReversed;
	private static boolean amountSortReversed;
	private static boolean modifiedSortReversed;
	private static boolean dueDateSortReversed;
	private static boolean dueAmountSortReversed;
	private static boolean nameSortReversed;

	/**
	 * The first call sorts by orderDate with larger values first and the next call with smaller
	 * values first; nothing happens for a null list, and the flag is not flipped.
	 */
	public static void sortByOrderDate(final Activity activity, ArrayList<OrderInfo> orderList) {
		if (orderList != null) {
			Collections.sort(orderList, new Comparator<OrderInfo>() {

				@Override
				public int compare(OrderInfo orderInfo1, OrderInfo orderInfo2) {
					if (dateSortReversed) {
						ToastUtils.showToast(activity, "按订单日期从近到远排序");
						return orderInfo1.orderDate - orderInfo2.orderDate;
					} else {
						ToastUtils.showToast(activity, "按订单日期从远到近排序");
						return orderInfo2.orderDate - orderInfo1.orderDate;
					}
				}

			});
			dateSortReversed = !dateSortReversed;
		}
	}

	/**
	 * The first call sorts by getOrderAmount with the largest first and the next call with the
	 * smallest first.
	 */
	public static void sortByAmount(final Activity activity, ArrayList<OrderInfo> orderList) {
		if (orderList != null) {
			Collections.sort(orderList, new Comparator<OrderInfo>() {

				@Override
				public int compare(OrderInfo orderInfo1, OrderInfo orderInfo2) {
					if (amountSortReversed) {
						ToastUtils.showToast(activity, "按订单金额少到多排序");
						// The amounts are compared as doubles, so any difference decides the
						// order.
						return Double.compare(orderInfo1.getOrderAmount(), orderInfo2.getOrderAmount());
					} else {
						ToastUtils.showToast(activity, "按订单金额从多到少排序");
						return Double.compare(orderInfo2.getOrderAmount(), orderInfo1.getOrderAmount());
					}
				}

			});
			amountSortReversed = !amountSortReversed;
		}
	}

	/**
	 * The first call sorts by modified with larger values first and the next call with smaller
	 * values first.
	 */
	public static void sortByModifiedTime(final Activity activity, ArrayList<OrderInfo> orderList) {
		if (orderList != null) {
			Collections.sort(orderList, new Comparator<OrderInfo>() {

				@Override
				public int compare(OrderInfo orderInfo1, OrderInfo orderInfo2) {
					if (modifiedSortReversed) {
						ToastUtils.showToast(activity, "按修改时间从远到近排序");
						return orderInfo1.modified - orderInfo2.modified;
					} else {
						ToastUtils.showToast(activity, "按修改时间从近到远排序");
						return orderInfo2.modified - orderInfo1.modified;
					}
				}

			});
			modifiedSortReversed = !modifiedSortReversed;
		}
	}

	/**
	 * The first call sorts by dueDate with larger values first and the next call with smaller
	 * values first.
	 */
	public static void sortByDueDate(final Activity activity, ArrayList<OrderInfo> orderList) {
		if (orderList != null) {
			Collections.sort(orderList, new Comparator<OrderInfo>() {

				@Override
				public int compare(OrderInfo orderInfo1, OrderInfo orderInfo2) {
					if (dueDateSortReversed) {
						ToastUtils.showToast(activity, "按欠款到期从远到近排序");
						return orderInfo1.dueDate - orderInfo2.dueDate;
					} else {
						ToastUtils.showToast(activity, "按欠款到期从近到远排序");
						return orderInfo2.dueDate - orderInfo1.dueDate;
					}
				}

			});
			dueDateSortReversed = !dueDateSortReversed;
		}
	}

	/**
	 * Here the flag is read negated, so the first call sorts dueAmount from smallest to largest
	 * and the next call from largest to smallest.
	 */
	public static void sortByDueAmount(final Activity activity, ArrayList<OrderInfo> orderList) {
		if (orderList != null) {
			Collections.sort(orderList, new Comparator<OrderInfo>() {

				@Override
				public int compare(OrderInfo orderInfo1, OrderInfo orderInfo2) {
					if (!dueAmountSortReversed) {
						ToastUtils.showToast(activity, "按欠款额从少到多排序");
						return Double.compare(orderInfo1.dueAmount, orderInfo2.dueAmount);
					} else {
						ToastUtils.showToast(activity, "按欠款额从多到少排序");
						return Double.compare(orderInfo2.dueAmount, orderInfo1.dueAmount);
					}
				}

			});
			dueAmountSortReversed = !dueAmountSortReversed;
		}
	}

	/**
	 * The first call sorts customer names ascending with a Chinese-locale Collator and the next
	 * call descending; a Collator is fetched for each comparison.
	 */
	public static void sortByCustomerName(final Activity activity, ArrayList<OrderInfo> orderList) {
		if (orderList != null) {
			Collections.sort(orderList, new Comparator<OrderInfo>() {

				@Override
				public int compare(OrderInfo orderInfo1, OrderInfo orderInfo2) {
					if (!nameSortReversed) {
						ToastUtils.showToast(activity, "按客户名称拼音顺序排列");
						return Collator.getInstance(Locale.CHINESE).compare(orderInfo1.cname, orderInfo2.cname);
					} else {
						ToastUtils.showToast(activity, "按客户名称拼音逆序排列");
						return Collator.getInstance(Locale.CHINESE).compare(orderInfo2.cname, orderInfo1.cname);
					}
				}

			});
			nameSortReversed = !nameSortReversed;
		}
	}
}
