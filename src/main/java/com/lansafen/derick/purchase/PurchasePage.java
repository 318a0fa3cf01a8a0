/*
 * Shows a pull-to-refresh list of purchase orders and lets the user edit an order, add or delete
 * its products and payments, delete it, print it and view its photos. PurchaseAdapter.getView
 * builds each row from the supplier found in the static supplierList, then calls bindOrderInfo,
 * fillProductRows, fillPaymentRows and bindOrderButtons. Each dialog sends its change with xUtils.
 * On response_code 200 it edits the in-memory PurchaseInfo, then rebinds through refreshRow and
 * notifyDataSetChanged. The update dialog's photo slots live in static arrays shared with
 * onPhotoLoaded and bindPhotoSlot. Refresh, filter and sort call hooks that are empty in this
 * class.
 */
package com.lansafen.derick.purchase;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lansafen.derick.R;
import com.lansafen.derick.app.BasePager;
import com.lansafen.derick.global.GlobalConfig;
import com.lansafen.derick.util.ChoiceDialog;
import com.lansafen.derick.util.DateUtils;
import com.lansafen.derick.util.DbHelper;
import com.lansafen.derick.util.DecimalInputFilter;
import com.lansafen.derick.util.LabelUtils;
import com.lansafen.derick.util.LogUtils;
import com.lansafen.derick.util.Md5Utils;
import com.lansafen.derick.util.PhotoUploader;
import com.lansafen.derick.util.PhotoUtils;
import com.lansafen.derick.util.PreferenceUtils;
import com.lansafen.derick.util.ToastUtils;
import com.lansafen.derick.util.ViewUtils;
import com.lansafen.derick.domain.ProductInfo;
import com.lansafen.derick.domain.PurchaseInfo;
import com.lansafen.derick.domain.SupplierInfo;
import com.lansafen.derick.ui.activity.MainActivity;
import com.lansafen.derick.view.TouchZoomImageView;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * A BasePager whose view is a PullToRefreshListView of orders. The title bar holds sort, filter,
 * date range, type, user and total views, plus loading and no-data overlays. The constructor
 * starts the supplier load, so supplierList may already hold data when rows are first bound.
 */
public class PurchasePage extends BasePager {
	protected LinearLayout titleLayout1;
	protected LinearLayout titleLayout2;
	protected TextView betweenView;
	public PullToRefreshListView listView;
	protected TextView sortButton;
	protected TextView fromDateView;
	protected TextView toDateView;
	protected TextView typeView;
	protected TextView filterButton;
	protected TextView totalView;
	protected RelativeLayout loadingLayout;
	/**
	 * Part of the preference key that onRefreshFailed clears: md5(searchQuery +
	 * MainActivity.userId).
	 */
	protected String searchQuery;
	protected RelativeLayout noDataLayout;
	protected PurchaseAdapter adapter;
	protected TextView userView;
	/**
	 * User filter code. The filter dialog sets it to "all" for users whose rights include the
	 * purchase-management label, to MainActivity.userId otherwise, or to the code picked in the
	 * user chooser.
	 */
	protected String userFilter;
	/**
	 * Sales type code picked in the filter dialog; the hooks run after its OK button can read it.
	 */
	protected String typeFilter;
/**
 * Static, so every PurchasePage instance sees the same list. parseSuppliers replaces it as a
 * whole, and getView only reads it to match each order's supplier_id.
 */
public static ArrayList<SupplierInfo> supplierList;
	/**
	 * Full supplier request URL, including the client parameter, built by fetchSuppliers. The same
	 * string later derives the cache key in the success callback and in parseSuppliers' failure
	 * path.
	 */
	protected String supplierUrl;
	/**
	 * When true, getView inflates a new row view instead of reusing convertView. refreshRow sets
	 * it, and the first getView that inflates clears it.
	 */
	private boolean needsRebind = false;
/**
 * Builds the pager through BasePager and then loads suppliers from the cache or the network.
 */
public PurchasePage(Activity activity) {
		super(activity);
		loadSuppliers();
	}
/**
 * Views looked up once when a row is inflated and kept as the row's tag. A recycled row is then
 * bound without repeating the findViewById calls.
 */
static class OrderViewHolder {
		public TextView customerName;
		public TextView orderInfo;
		public TextView visitCustomerInfo;
		public LinearLayout productBlockLayout;
		public LinearLayout paymentBlockLayout;
		public TextView locationText;
		public ImageView arrowIcon;
		public LinearLayout orderPageLayout;
		public LinearLayout supplierMenuLayout;
		public TextView updateButton;
		public TextView deleteSupplierButton;
		public TextView queryButton;
		public TextView newOrderButton;
		private TextView photoButton;
	}
	/**
	 * Hook with an empty body. RefreshTask and the filter dialog's OK button call it to reload
	 * orders.
	 */
	public void onRefreshData() {
	}
	/**
	 * A failed order fetch forgets the digest stored before it, so the next check fetches again,
	 * and shows what the list still holds.
	 */
	protected void onRefreshFailed() {
		PreferenceUtils.putString2(activity, Md5Utils.md5(searchQuery + MainActivity.userId), "");
		loadingLayout.setVisibility(View.GONE);
		onSorted();
	}
	/**
	 * Hook with an empty body, run by the filter dialog's OK button just before onRefreshData.
	 */
	protected void onBeforeRefresh() {
	}
	/**
	 * Hands a finished photo pick to the matching slot of the open update dialog. The photo view
	 * id is searched linearly among the six ids that showUpdateDialog stored, and the first match
	 * is rebound through bindPhotoSlot. An id that matches no slot is ignored. The arrays are
	 * filled only when showUpdateDialog runs, so a call before that finds nothing useful to bind
	 * to.
	 */
	public static void onPhotoLoaded(int photoViewId, String photoUrl, String fileName, Bitmap bitmap) {
		for (int i = 0; i < 6; i++) {
			if (photoViewId == photoViewIds[i]) {
				bindPhotoSlot(photoViews[i], photoDeleteViews[i], photoUrl, fileName, bitmap, photoViewIds[i], i);
				break;
			}
		}
	}
	/**
	 * Wires the per-row action buttons to the dialogs for the order at the given position. The
	 * update button also publishes the order in MainActivity.currentPurchase before the update
	 * dialog opens. The print button opens a popup whose items map to printPurchase kinds.
	 */
	private void bindOrderButtons(final Activity activity, View view, final PurchaseInfo purchase, final int position) {
		view.findViewById(R.id.tv_add_product).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showAddProductDialog(activity, purchase, position);
			}
		});
		view.findViewById(R.id.tv_add_payment).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showAddPaymentDialog(activity, purchase, position);
			}
		});
		view.findViewById(R.id.tv_update_order).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				MainActivity.currentPurchase = purchase;
				showUpdateDialog(activity, purchase, position);
			}
		});
		view.findViewById(R.id.tv_order_photo).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// An order counts as having photos only if some comma-separated name is non-blank
				// and longer than four characters. For "a.jpg,," the first name qualifies and the
				// pager opens; for ",,," or a blank field a toast saying there are no photos is
				// shown.
				if (!LabelUtils.isBlank(purchase.photo)) {
					String[] photoNames = purchase.photo.split(",");
					Boolean hasPhoto = false;
					for (int i = 0; i < photoNames.length; i++) {
						if ((!LabelUtils.isBlank(photoNames[i])) && (photoNames[i].length() > 4)) {
							hasPhoto = true;
							break;
						}
					}
					if (hasPhoto) {
						PhotoUtils.showPhotoPager(activity, "purchase", purchase.cname, purchase.photo);
					} else {
						ToastUtils.showToast(PurchasePage.this.activity, "没有照片");
					}
				} else {
					ToastUtils.showToast(PurchasePage.this.activity, "没有照片");
				}
			}
		});
		TextView printButton = (TextView) view.findViewById(R.id.tv_order_print);
		printButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				final PopupMenu popupMenu = new PopupMenu(PurchasePage.this.activity, printButton);
				popupMenu.getMenuInflater().inflate(R.menu.print, popupMenu.getMenu());
				popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem item) {
						// Menu items map to printPurchase codes as follows: sales 1, warehouse out
						// 2, warehouse in 3, delivery 4, due 5. Unknown items do nothing, and the
						// click is still reported as handled.
						switch (item.getItemId()) {
						case R.id.print_sales:
							PurchaseHelper.printPurchase(activity, purchase, 1);
							break;
						case R.id.print_delivery:
							PurchaseHelper.printPurchase(activity, purchase, 4);
							break;
						case R.id.print_warehouse_out:
							PurchaseHelper.printPurchase(activity, purchase, 2);
							break;
						case R.id.print_warehouse_in:
							PurchaseHelper.printPurchase(activity, purchase, 3);
							break;
						case R.id.print_due:
							PurchaseHelper.printPurchase(activity, purchase, 5);
							break;
						default:
							break;
						}
						return true;
					}
				});
				popupMenu.show();
			}
		});
	}
	/**
	 * Set to true by the product dialog's save handler just before the request is posted. The
	 * check after the post therefore closes the dialog without waiting for the reply.
	 */
	private static Boolean productSaved = false;
	/**
	 * Same role as productSaved, for the add-payment dialog.
	 */
	private static Boolean paymentSaved = false;
	/**
	 * Photo names parsed from the order's comma-separated photo field, one per slot, reset to ""
	 * each time the update dialog opens.
	 */
	private static String[] originalPhotos = new String[6];
	/**
	 * Per-slot state, also static: a picked photo is stored as its file name plus a trailing
	 * comma, and a deleted slot as a lone comma.
	 */
	private static String[] currentPhotos = new String[6];
	/**
	 * Per-slot photo choices read by the submit loop. A blank entry means the slot was not
	 * touched, so the original name is kept. An entry of "name," or "," replaces the original.
	 */
	private static String[] pendingPhotos = new String[6];
	/**
	 * Comma-joined list of slot entries that differ from the originals. It is rebuilt on each
	 * submit and passed to PhotoUploader after a successful update.
	 */
	private static String changedPhotoParam = "";
	/**
	 * Comma-joined value for all six slots, sent as the "photo" body parameter of the update
	 * request.
	 */
	private static String photoParam;
	/**
	 * Sales type id chosen in the update dialog. It starts as the order's own id, and 0 blocks
	 * submission with a toast.
	 */
	private static int updateSalesTypeId;
	/**
	 * Payment method id chosen in the update dialog. It starts as the order's own id, and 0 blocks
	 * submission with a toast.
	 */
	private static int updatePaymentMethodId;
	private static ImageView[] photoViews = new ImageView[6];
	private static ImageView[] photoDeleteViews = new ImageView[6];
	/**
	 * Resource ids of the six photo views, index-aligned with photoViews and photoDeleteViews, so
	 * a view id can be turned back into a slot index.
	 */
	private static int[] photoViewIds = new int[6];
	/**
	 * Product and payment lists of the row most recently bound by getView; they are overwritten on
	 * every getView call.
	 */
	private ArrayList<PurchaseInfo.Product> currentProducts;
	private ArrayList<PurchaseInfo.Pay> currentPayments;
	/**
	 * Id parsed from the product chooser's code. 0 means no product has been chosen, and the unit
	 * picker then refuses with a toast.
	 */
	private int selectedProductId;
	private static String selectedSalesTypeCode;
	private static String selectedSalesTypeName;
	/**
	 * Unit names indexed by unit code: [0] is the small unit, [1] is the big unit.
	 */
	private String[] unitNames;
	private String[] unitValues;
	/**
	 * Small units per big unit for the chosen product. It converts big-unit entries to small units
	 * when the product request is built.
	 */
	private int productRatio;
	private ProductInfo product;
	private String productBarcode;
	private String cartonBarcode;
	/**
	 * 0 means quantity and price are entered in small units. 1 means big units, and the save
	 * handler then multiplies the quantity and divides the price by productRatio.
	 */
	private int unitMode;
	/**
	 * Rebuilds a row's product table from scratch: removeAllViews, a header line, one line per
	 * product, then a right-aligned total. Every cell is single-line and painted with the row's
	 * state color, so the table matches the order's background. Each delete cell captures its
	 * line's purchase_product_id and position for showDeleteProductDialog.
	 */
	private void fillProductRows(final Activity activity, LinearLayout productBlock, final PurchaseInfo purchase, ArrayList<PurchaseInfo.Product> products, int backgroundColor, final int position) {
		productBlock.removeAllViews();
		View productView = View.inflate(activity, R.layout.order_product_line, null);
		TextView nameView = (TextView) productView.findViewById(R.id.tv_product_name);
        nameView.setSingleLine(true);
		nameView.setBackgroundColor(backgroundColor);
        nameView.setTypeface(Typeface.DEFAULT_BOLD);
		TextView quantityView = (TextView) productView.findViewById(R.id.tv_product_quantity);
        quantityView.setSingleLine(true);
		quantityView.setBackgroundColor(backgroundColor);
		TextView priceView = (TextView) productView.findViewById(R.id.tv_product_price);
        priceView.setSingleLine(true);
		priceView.setBackgroundColor(backgroundColor);
		TextView typeView = (TextView) productView.findViewById(R.id.tv_product_type);
        typeView.setSingleLine(true);
		typeView.setBackgroundColor(backgroundColor);
		TextView subtotalView = (TextView) productView.findViewById(R.id.tv_product_subtotal);
        subtotalView.setSingleLine(true);
		subtotalView.setBackgroundColor(backgroundColor);
		TextView deleteView = (TextView) productView.findViewById(R.id.tv_product_operation);
        deleteView.setSingleLine(true);
		deleteView.setBackgroundColor(backgroundColor);
		productBlock.addView(productView);
		for (int i = 0; i < products.size(); i++) {
			View productLine = View.inflate(activity, R.layout.order_product_line, null);
			TextView lineNameView = (TextView) productLine.findViewById(R.id.tv_product_name);
			lineNameView.setBackgroundColor(backgroundColor);
			lineNameView.setSingleLine(true);
			lineNameView.setText(products.get(i).name);
			TextView lineQuantityView = (TextView) productLine.findViewById(R.id.tv_product_quantity);
            lineQuantityView.setBackgroundColor(backgroundColor);
            lineQuantityView.setSingleLine(true);
			// Without multiUnits the stored quantity is shown as is. With it, the stored quantity
			// is taken to be in small units and split by ratio. For integer quantities and ratio
			// 12: 24 shows "2"+big_unit, 25 shows "2"+big_unit followed by "1"+small_unit, and 5
			// shows only "5"+small_unit.
			if (!PreferenceUtils.getString2(PurchasePage.this.activity, "multiUnits", "false").equals("true")) {
				lineQuantityView.setText(products.get(i).quantity + "");
			} else {
				if ((products.get(i).quantity % products.get(i).ratio) == 0) {
					lineQuantityView.setText((products.get(i).quantity/products.get(i).ratio) + products.get(i).big_unit);
				} else {
					if ((products.get(i).quantity/products.get(i).ratio) > 0) {
						lineQuantityView.setText((products.get(i).quantity/products.get(i).ratio) + products.get(i).big_unit);
						lineQuantityView.append((products.get(i).quantity % products.get(i).ratio) + products.get(i).small_unit);
					} else {
						lineQuantityView.setText((products.get(i).quantity%products.get(i).ratio) + products.get(i).small_unit);
					}
				}
			}
			TextView linePriceView = (TextView) productLine.findViewById(R.id.tv_product_price);
			linePriceView.setBackgroundColor(backgroundColor);
			linePriceView.setSingleLine(true);
			// With multiUnits, a quantity that fills whole big units shows the price per big unit,
			// rounded: price 0.5 and ratio 12 give "6/"+big_unit. Any remainder shows the unit
			// price per small unit instead.
			if (PreferenceUtils.getString2(PurchasePage.this.activity, "multiUnits", "false").equals("true")) {
				if ((products.get(i).quantity % products.get(i).ratio) == 0) {
					double linePrice = products.get(i).price * products.get(i).ratio;
					linePriceView.setText(Math.round(linePrice) + "/" + products.get(i).big_unit);
				} else {
					linePriceView.setText(products.get(i).price + "/" + products.get(i).small_unit);
				}
			} else {
				linePriceView.setText(products.get(i).price + "");
			}
			TextView lineTypeView = (TextView) productLine.findViewById(R.id.tv_product_type);
			lineTypeView.setBackgroundColor(backgroundColor);
			lineTypeView.setSingleLine(true);
			lineTypeView.setText(products.get(i).saleType);
			TextView lineSubtotalView = (TextView) productLine.findViewById(R.id.tv_product_subtotal);
			lineSubtotalView.setBackgroundColor(backgroundColor);
			lineSubtotalView.setSingleLine(true);
			// The subtotal is price × quantity in small units, rounded half-up to whole units: 2.5
			// × 3 = 7.5 shows 8. BigDecimal receives the exact binary value of the double.
			double subtotal = products.get(i).price * products.get(i).quantity;
			BigDecimal bigDecimal = new BigDecimal(subtotal);
			bigDecimal = bigDecimal.setScale(0, BigDecimal.ROUND_HALF_UP);
			lineSubtotalView.setText(bigDecimal + "");
			TextView lineDeleteView = (TextView) productLine.findViewById(R.id.tv_product_operation);
            lineDeleteView.setSingleLine(true);
			lineDeleteView.setBackgroundColor(backgroundColor);
			lineDeleteView.setText("删除");
			// Copied to a local final so each delete listener keeps its own line's id rather than
			// the loop index.
			final int productId = products.get(i).purchase_product_id;
			lineDeleteView.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					showDeleteProductDialog(activity, purchase, productId, position);
				}
			});
			productBlock.addView(productLine);
		}
		TextView amountView = new TextView(PurchasePage.this.activity);
		amountView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		amountView.setGravity(Gravity.RIGHT);
		// The total comes from the stored purchaseAmount, rounded to a whole number, not from
		// summing the lines above.
		amountView.setText("总金额: " + Math.round(purchase.purchaseAmount) + "元");
		productBlock.addView(amountView);
	}

	/**
	 * Rebuilds a row's payment table in the same way as fillProductRows. The header's date cell
	 * reads "付款" in bold, each payment line has a delete cell bound to that payment's id, and a
	 * right-aligned total comes from the stored payAmount, rounded.
	 */
	private void fillPaymentRows(final Activity activity, LinearLayout paymentBlock, final PurchaseInfo purchase, ArrayList<PurchaseInfo.Pay> pays, int backgroundColor, final int position) {
		paymentBlock.removeAllViews();
		View paymentView = View.inflate(activity, R.layout.order_payment_line, null);
		TextView payDateView = (TextView) paymentView.findViewById(R.id.tv_payment_date);
		payDateView.setText("付款");
        payDateView.setSingleLine(true);
		payDateView.setTypeface(Typeface.DEFAULT_BOLD);
		payDateView.setBackgroundColor(backgroundColor);
		TextView payAmountView = (TextView) paymentView.findViewById(R.id.tv_payment_amount);
        payAmountView.setSingleLine(true);
		payAmountView.setBackgroundColor(backgroundColor);
		TextView payMethodView = (TextView) paymentView.findViewById(R.id.tv_payment_method);
        payMethodView.setSingleLine(true);
		payMethodView.setBackgroundColor(backgroundColor);
		TextView payRemarkView = (TextView) paymentView.findViewById(R.id.tv_payment_remark);
        payRemarkView.setSingleLine(true);
		payRemarkView.setBackgroundColor(backgroundColor);
		TextView payDeleteView = (TextView) paymentView.findViewById(R.id.tv_payment_operation);
        payDeleteView.setSingleLine(true);
		payDeleteView.setBackgroundColor(backgroundColor);
		paymentBlock.addView(paymentView);
		for (int i = 0; i < pays.size(); i++) {
			View paymentLine = View.inflate(activity, R.layout.order_payment_line, null);
			TextView linePayDateView = (TextView) paymentLine.findViewById(R.id.tv_payment_date);
			linePayDateView.setBackgroundColor(backgroundColor);
			linePayDateView.setSingleLine(true);
			linePayDateView.setText(pays.get(i).getPayDate());
			TextView linePayAmountView = (TextView) paymentLine.findViewById(R.id.tv_payment_amount);
			linePayAmountView.setBackgroundColor(backgroundColor);
			linePayAmountView.setSingleLine(true);
			linePayAmountView.setText(pays.get(i).payAmount + "");
			TextView linePayMethodView = (TextView) paymentLine.findViewById(R.id.tv_payment_method);
			linePayMethodView.setBackgroundColor(backgroundColor);
			linePayMethodView.setSingleLine(true);
			linePayMethodView.setText(pays.get(i).payMethod);
			TextView linePayRemarkView = (TextView) paymentLine.findViewById(R.id.tv_payment_remark);
			linePayRemarkView.setBackgroundColor(backgroundColor);
			linePayRemarkView.setSingleLine(true);
			linePayRemarkView.setText(pays.get(i).remark);
			TextView linePayDeleteView = (TextView) paymentLine.findViewById(R.id.tv_payment_operation);
			linePayDeleteView.setBackgroundColor(backgroundColor);
			linePayDeleteView.setSingleLine(true);
			linePayDeleteView.setText("删除");
			// Kept in a final local so each delete listener sends the id of its own payment.
			final int paymentId = pays.get(i).id;
			linePayDeleteView.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					showDeletePaymentDialog(activity, purchase, paymentId, position);
				}
			});
			paymentBlock.addView(paymentLine);
		}
		TextView totalPayView = new TextView(PurchasePage.this.activity);
		totalPayView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		totalPayView.setGravity(Gravity.RIGHT);
		totalPayView.setText("付款总额: " + Math.round(purchase.payAmount) + "元");
		paymentBlock.addView(totalPayView);
}
	/**
	 * Fills the order's header: the supplier name, one size step above the base text size, and a
	 * summary joined with the R.string.circle separator. The summary gains due-date and due-amount
	 * parts only when the rounded outstanding amount is above 1. For example 1000.4 − 998 rounds
	 * to 2 and takes that branch, while 1000.4 − 999 rounds to 1 and does not. The locationView
	 * argument is not written here.
	 */
	private void bindOrderInfo(final Activity activity, TextView customerNameView, TextView orderInfoView, TextView locationView, PurchaseInfo purchase) {
		String separator = activity.getResources().getString(R.string.circle);
		customerNameView.setTextSize(MainActivity.textSizePx+2);
		customerNameView.setText(purchase.cname);
		if (Math.round(purchase.purchaseAmount - purchase.payAmount) > 1) {
			double orderAmount = Math.round(purchase.purchaseAmount);
			double payAmount = Math.round(purchase.payAmount);
			// dueAmount is a double, so it prints with a decimal part, e.g. "2.0元", and the span
			// length below is measured on that same text.
			double dueAmount = Math.round(purchase.purchaseAmount - purchase.payAmount);
			String dueInfo = separator + purchase.getOrderDate()
			 + separator + purchase.sname
			 + separator + purchase.sales_type_name
			 + separator + purchase.payment_method
			+ separator + "金额" + orderAmount + "元" + separator
					+ "已付" + payAmount + "元" + separator + "单号: " + purchase.deliveryNo
					+ separator + "备注: " + purchase.remark
					+ separator + "待付到期: " + purchase.getDueDate()
					+ separator + "待付额: " + dueAmount + "元" + separator
					+ "更新: " + purchase.getModified();
			// Highlight the outstanding amount in red
			int keyStart = dueInfo.indexOf("待付额") + 4;
			// The red span starts 4 characters past the start of the due-amount label and runs for
			// the length of the due text plus its currency character. It is EXCLUSIVE_INCLUSIVE,
			// so text typed at its end would also be red.
			int keyEnd = keyStart + (dueAmount + "元").length();
			SpannableStringBuilder builder = new SpannableStringBuilder(dueInfo);
			ForegroundColorSpan redSpan = new ForegroundColorSpan(Color.RED);
			builder.setSpan(redSpan, keyStart, keyEnd, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			orderInfoView.setText(builder);
		} else {
			orderInfoView.setText(separator + purchase.getOrderDate()
			 + separator + purchase.sname
			+ separator + purchase.sales_type_name
			+ separator + purchase.payment_method
			+ separator + "金额" + Math.round(purchase.purchaseAmount) + "元" + separator
					+ "已付" + Math.round(purchase.payAmount) + "元" + separator + "单号: " + purchase.deliveryNo
					+ separator + "备注: " + purchase.remark 
					+ separator + "更新: " + purchase.getModified());
		}
	}
	/**
	 * Static, because the photo picker reports back through onPhotoLoaded without a page instance.
	 * It shows the new bitmap and records fileName + "," in both the pending and current slot, so
	 * the next submit sends it and lists it as changed. Tapping the image opens it full screen in
	 * a zoomable view. Tapping delete restores the camera icon, marks the slot "," and switches
	 * the image to reopen the photo source chooser with photoUrl.
	 */
	public static void bindPhotoSlot(ImageView imageView, ImageView deleteView, final String photoUrl, String fileName, Bitmap bitmap, final int photoViewId, final int index) {
		imageView.setImageBitmap(bitmap);
		pendingPhotos[index] = fileName + ",";
		currentPhotos[index] = fileName + ",";
		deleteView.setVisibility(View.VISIBLE);
		imageView.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Dialog mDialog = new Dialog(activity, android.R.style.Theme_Light);
				mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				mDialog.setContentView(R.layout.photo_view);
				TouchZoomImageView zoomImageView = (TouchZoomImageView) mDialog.findViewById(R.id.big_photo);
				zoomImageView.setImageBitmap(bitmap);
				mDialog.show();
			}
		});
		deleteView.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				imageView.setImageResource(R.mipmap.icon_camera_large);
				deleteView.setVisibility(View.GONE);
				currentPhotos[index] = ",";
				pendingPhotos[index] = ",";
				imageView.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						PhotoUtils.showPhotoSourceDialog(photoViewId, "purchase", "no", photoUrl);
					}
				});
			}
		});
	}
	// Rebinds the row at the given position if it is currently visible
	private void refreshRow(PullToRefreshListView listView, int position) {
		// The flag is set before the visibility check. If the row is off screen, the next getView
		// of any row inflates a fresh view and clears the flag.
		needsRebind = true;
		int first = listView.getRefreshableView().getFirstVisiblePosition();
		int last = listView.getRefreshableView().getLastVisiblePosition();
		// Only a row between the first and last visible positions is rebound. Its child index is
		// position − first, e.g. position 7 with first 5 is child 2. The view getView returns is
		// not kept here; the notifyDataSetChanged calls that follow refreshRow redraw the list.
		if ((position >= first) && (position <= last)) {
			View itemView = listView.getChildAt(position - first);
			adapter.getView(position, itemView, listView);
		}
	}
	/**
	 * Full-screen edit form for one order, with the window gravity set to the left and a dialog
	 * animation. Fields start from the order, and the dialog keeps the chosen ids in static
	 * fields. The submit handler builds the photo parameter, checks dates and ids, and posts
	 * everything to /purchase/update. On 200 it copies the edited text back into the PurchaseInfo.
	 */
	private void showUpdateDialog(final Activity activity, final PurchaseInfo purchase, final int position) {
		// Initial data is loaded first when absent, because the type and payment choosers below
		// read GlobalConfig arrays.
		if (GlobalConfig.initData == null) {
			MainActivity.loadInitData();
		}
		// currentPhotos, originalPhotos and pendingPhotos start empty for each dialog. Slots are
		// then filled from the order's photo list and from later picks.
		for (int i = 0; i < 6; i++) {
			currentPhotos[i] = "";
			originalPhotos[i] = "";
			pendingPhotos[i] = "";
		}
		final Dialog dialog = new Dialog(PurchasePage.this.activity, android.R.style.Theme_DeviceDefault_Light);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.order_update);
		Window window = dialog.getWindow();
		window.setGravity(Gravity.LEFT);
		window.setWindowAnimations(R.style.dialog_animation);
		TextView titleView = (TextView) dialog.findViewById(R.id.tv_title);
		titleView.setText("修改订单");
		titleView.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		TextView customerView = (TextView) dialog.findViewById(R.id.tv_customer);
		final TextView dateView = (TextView) dialog.findViewById(R.id.tv_date);
		final TextView dueView = (TextView) dialog.findViewById(R.id.tv_due);
		final TextView typeView = (TextView) dialog.findViewById(R.id.tv_type);
		final TextView payView = (TextView) dialog.findViewById(R.id.tv_payment);
		final EditText docView = (EditText) dialog.findViewById(R.id.tv_doc);
		final EditText remarkView = (EditText) dialog.findViewById(R.id.tv_remark);
		final Button updateButton = (Button) dialog.findViewById(R.id.btn_order_update_submit);
		customerView.setText(purchase.cname);
		dateView.setText(purchase.getOrderDate());
		dueView.setText(purchase.getDueDate());
		typeView.setText(purchase.sales_type_name);
		updateSalesTypeId = purchase.sales_type_id;
		payView.setText(purchase.payment_method);
		updatePaymentMethodId = purchase.payment_method_id;
		docView.setText(purchase.deliveryNo);
		remarkView.setText(purchase.remark);
		// Slot views, delete marks and ids are stored in the static arrays so onPhotoLoaded and
		// bindPhotoSlot can reach this dialog's slots.
		photoViews[0] = (ImageView) dialog.findViewById(R.id.order_photo_1);
		photoViews[1] = (ImageView) dialog.findViewById(R.id.order_photo_2);
		photoViews[2] = (ImageView) dialog.findViewById(R.id.order_photo_3);
		photoViews[3] = (ImageView) dialog.findViewById(R.id.order_photo_4);
		photoViews[4] = (ImageView) dialog.findViewById(R.id.order_photo_5);
		photoViews[5] = (ImageView) dialog.findViewById(R.id.order_photo_6);
		photoDeleteViews[0] = (ImageView) dialog.findViewById(R.id.order_photo_1_del);
		photoDeleteViews[1] = (ImageView) dialog.findViewById(R.id.order_photo_2_del);
		photoDeleteViews[2] = (ImageView) dialog.findViewById(R.id.order_photo_3_del);
		photoDeleteViews[3] = (ImageView) dialog.findViewById(R.id.order_photo_4_del);
		photoDeleteViews[4] = (ImageView) dialog.findViewById(R.id.order_photo_5_del);
		photoDeleteViews[5] = (ImageView) dialog.findViewById(R.id.order_photo_6_del);
		photoViewIds[0] = R.id.order_photo_1;
		photoViewIds[1] = R.id.order_photo_2;
		photoViewIds[2] = R.id.order_photo_3;
		photoViewIds[3] = R.id.order_photo_4;
		photoViewIds[4] = R.id.order_photo_5;
		photoViewIds[5] = R.id.order_photo_6;
		final View photoMenu = dialog.findViewById(R.id.more_photo_view);
		View photoHeader = dialog.findViewById(R.id.rl_more);
		ImageView photoArrow = (ImageView) dialog.findViewById(R.id.more_photo_arrow);
		ViewUtils.bindCollapsibleAlt(photoMenu, photoHeader, photoArrow);
		// String.split drops trailing empty strings, so "a.jpg,," yields one name. The order's
		// photo field must hold at most six names, one per slot, and the loop indexes
		// originalPhotos directly.
		String[] photoNames = purchase.photo.split(",");
		for (int i = 0; i < photoNames.length; i++) {
			originalPhotos[i] = photoNames[i];
		}
		if (currentPhotos.length > 0) {
			for (int i = 0; i < photoViews.length; i++) {
				final int photoSlot = i;
				// Each slot first opens the photo source chooser for its own view id. An existing
				// photo then replaces that listener with one that opens the photo pager.
				photoViews[i].setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						PhotoUtils.showPhotoSourceDialog(photoViewIds[photoSlot], "purchase", "no", purchase.cname);
					}
				});
				// An original name counts as a photo with the same rule as the row's photo button:
				// non-blank and longer than four characters. Such slots show the R.mipmap.view
				// icon instead of loading the image, and their delete mark is visible.
				if ((!LabelUtils.isBlank(originalPhotos[i])) && (originalPhotos[i].length() > 4)) {
					String photoUrl = MainActivity.serverDomain + "/data/" + MainActivity.companyLetter + "/purchase/" + originalPhotos[i];
					photoViews[i].setImageResource(R.mipmap.view);
					photoDeleteViews[i].setVisibility(View.VISIBLE);
					photoViews[i].setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							PhotoUtils.showPhotoPager(PurchasePage.this.activity, "purchase", "", originalPhotos[photoSlot]);
						}
					});
					// Deleting an original photo writes "," to the pending slot. The submit loop
					// then sends an empty slot and records the change, and the slot reverts to
					// opening the photo source chooser.
					photoDeleteViews[i].setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							photoViews[photoSlot].setScaleType(ImageView.ScaleType.FIT_CENTER);
							photoViews[photoSlot].setImageResource(R.mipmap.icon_camera_large);
							photoDeleteViews[photoSlot].setVisibility(View.GONE);
							pendingPhotos[photoSlot] = ",";
							currentPhotos[photoSlot] = ",";
							photoViews[photoSlot].setOnClickListener(new OnClickListener() {
								public void onClick(View v) {
									PhotoUtils.showPhotoSourceDialog(photoViewIds[photoSlot], "purchase", "no", purchase.cname);
								}
							});
						}
					});
				}
			}
		}
		// Both date pickers open at today's date, not at the field's current value. They write
		// year-month-day with the 0-based month plus one and without zero padding.
		dateView.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Calendar c = Calendar.getInstance();
				DatePickerDialog pickerDialog = new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						String selectedDate = year + "-" + (monthOfYear + 1) + "-" + dayOfMonth;
						dateView.setText(selectedDate);
					}
				}, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
				pickerDialog.show();
			}
		});
		dueView.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Calendar c = Calendar.getInstance();
				DatePickerDialog pickerDialog = new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						String selectedDate = year + "-" + (monthOfYear + 1) + "-" + dayOfMonth;
						dueView.setText(selectedDate);
					}
				}, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
				pickerDialog.show();
			}
		});
		// The chosen code is parsed as an int and becomes the sales type id sent on submit. The
		// field shows the chosen name, which is copied into sales_type_name after a successful
		// update.
		typeView.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				ChoiceDialog.OnChoiceListener listener = new ChoiceDialog.OnChoiceListener() {
					public void onChoose(String code, String name) {
						typeView.setText(name);
						updateSalesTypeId = Integer.parseInt(code);
						typeView.setText(name);
					}
					public void onCancel() {
					}
				};
				ChoiceDialog choiceDialog = new ChoiceDialog(activity, "选择订单类型");
				choiceDialog.showChoices(GlobalConfig.productSalesTypeIds, GlobalConfig.productSalesTypeNames, listener);
			}
		});
		// Same as the type chooser, for the payment method id and its displayed name.
		payView.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				ChoiceDialog.OnChoiceListener listener = new ChoiceDialog.OnChoiceListener() {
					public void onChoose(String code, String name) {
						payView.setText(name);
						updatePaymentMethodId = Integer.parseInt(code);
						payView.setText(name);
					}
					public void onCancel() {
					}
				};
				ChoiceDialog choiceDialog = new ChoiceDialog(activity, "选择结算方式");
				choiceDialog.showChoices(GlobalConfig.orderPayTypeIds, GlobalConfig.orderPayTypeNames, listener);
			}
		});
		dialog.findViewById(R.id.btn_order_update_cancel).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		updateButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				changedPhotoParam = "";
				photoParam = "";
				// Builds six comma-terminated entries. Example: originals "a.jpg" and "b.jpg",
				// slot 1 deleted and slot 2 picked as "c.jpg". The photo param becomes
				// "a.jpg,,c.jpg,,,," and the changed list becomes ",,c.jpg,,". Pending entries end
				// with a comma, so they never equal an original name, and every touched slot
				// counts as changed.
				for (int i = 0; i < 6; i++) {
					if (LabelUtils.isBlank(pendingPhotos[i])) {
						if (!LabelUtils.isBlank(originalPhotos[i])) {
							photoParam = photoParam + originalPhotos[i] + ",";
						} else {
							photoParam = photoParam + ",";
						}
					} else {
						photoParam = photoParam + pendingPhotos[i];
						if (!pendingPhotos[i].equals(originalPhotos[i])) {
							changedPhotoParam = changedPhotoParam + pendingPhotos[i] + ",";
						}
					}
				}
				// Checks run in order: order date, due date, sales type, payment method. Each
				// failure shows a toast and returns before the button is disabled or anything is
				// sent.
				if (LabelUtils.isBlank(dateView.getText().toString().trim())) {
					ToastUtils.showToast(activity, "请填写采购日期");
					return;
				}
				if (LabelUtils.isBlank(dueView.getText().toString().trim())) {
					ToastUtils.showToast(activity, "请填写付款到期日");
					return;
				}
				if (updateSalesTypeId == 0) {
					ToastUtils.showToast(activity, "请选择类型");
					return;
				}
				if (updatePaymentMethodId == 0) {
					ToastUtils.showToast(activity, "请选择结算方式");
					return;
				}
				// Disabled to stop a second submit. It is re-enabled on 300, on other codes, on an
				// unreadable reply and on network errors; 200 and 500 dismiss the dialog instead.
				updateButton.setText("提交中...");
				updateButton.setEnabled(false);
				// The base URL comes from the "domain" preference, with a built-in default when it
				// is unset.
				String orderUrl = PreferenceUtils.getString2(PurchasePage.this.activity, "domain", "http://demo.example")
						+ "/purchase/update";
				RequestParams params = new RequestParams(orderUrl);
				params.addBodyParameter("id", purchase.id + "");
				params.addBodyParameter("dueDate", dueView.getText().toString().trim());
				params.addBodyParameter("payment_method_id", updatePaymentMethodId + "");
				params.addBodyParameter("order_type_id", updateSalesTypeId + "");
				params.addBodyParameter("orderDate", dateView.getText().toString().trim());
				params.addBodyParameter("deliveryNo", docView.getText().toString().trim());
				params.addBodyParameter("photo", photoParam);
				params.addBodyParameter("remark", remarkView.getText().toString().trim());
				// The order's existing addDate is sent back unchanged alongside the edited fields.
				params.addBodyParameter("addDate", purchase.addDate+"");
				params.addBodyParameter("client", "android");
				Callback.CommonCallback<String> callback = new Callback.CommonCallback<String>() {
					public void onSuccess(String responseInfo) {
						try {
							JSONObject resultObject = new JSONObject(responseInfo);
							int code = resultObject.getInt("response_code");
							switch (code) {
							// On success the edited dates are turned into Unix seconds and stored
							// as ints with the other text fields. Only the displayed type and
							// payment names are copied, not their ids or the photo string. Changed
							// photos are uploaded only when the changed list is non-blank.
							case 200:
								purchase.dueDate = Integer.parseInt(DateUtils.toUnixSeconds(dueView.getText().toString().trim(), "yyyy-MM-dd"));
								purchase.payment_method = payView.getText().toString().trim();
								purchase.sales_type_name = typeView.getText().toString().trim();
								purchase.orderDate = Integer.parseInt(DateUtils.toUnixSeconds(dateView.getText().toString().trim(), "yyyy-MM-dd"));
								purchase.deliveryNo = docView.getText().toString().trim();
								purchase.remark = remarkView.getText().toString().trim();
								adapter.notifyDataSetChanged();
								if (!LabelUtils.isBlank(changedPhotoParam)) {
									PhotoUploader.uploadPhotos(PurchasePage.this.activity, "purchase", changedPhotoParam);
								}
								ToastUtils.showToast(activity, "采购订单修改成功");
								dialog.dismiss();
								refreshRow(listView, position);
								adapter.notifyDataSetChanged();
								return;
							case 300:
								ToastUtils.showToast(activity, "订单未修改或者修改失败");
								updateButton.setText("提交");
								updateButton.setEnabled(true);
								return;
							// A 500 reply shows the permission toast and dismisses the dialog. The
							// break then leads to the generic failure toast and re-enables the
							// button on the closed dialog.
							case 500:
								ToastUtils.showToast(activity, "无操作权限");
								dialog.dismiss();
								break;
							default:
								break;
							}
							ToastUtils.showToast(activity, "订单修改失败");
							updateButton.setText("提交");
							updateButton.setEnabled(true);
							} catch (Exception exception) {
								LogUtils.info("JSON解析错误: " + "PurchaseBase解析修改订单数据出错");
								exception.printStackTrace();
								ToastUtils.showToast(activity, "订单修改失败");
								updateButton.setText("提交");
								updateButton.setEnabled(true);
							}
						}
						public void onCancelled(Callback.CancelledException exception) {
						}
						// A network failure only re-enables the button; no toast is shown.
						public void onError(Throwable throwable, boolean isOnCallback) {
							updateButton.setText("提交");
							updateButton.setEnabled(true);
						}
						public void onFinished() {
						}
					};
				x.http().post(params, callback);
				}
			});
		dialog.show();
	}
	@Override
	public View createView() {
		View contentView = View.inflate(PurchasePage.this.activity, R.layout.purchase_list, null);
		listView = (PullToRefreshListView) contentView.findViewById(R.id.lv_order_list);
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				new RefreshTask(refreshView).execute(new Void[0]);
			}
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				new RefreshTask(refreshView).execute(new Void[0]);
			}
		});
		titleLayout1 = (LinearLayout) contentView.findViewById(R.id.order_list_title1);
		titleLayout2 = (LinearLayout) contentView.findViewById(R.id.order_list_title2);
		sortButton = (TextView) contentView.findViewById(R.id.order_sort);
		sortButton.setTextSize(MainActivity.textSizePx-2);
		filterButton = (TextView) contentView.findViewById(R.id.order_filter);
		filterButton.setTextSize(MainActivity.textSizePx-2);
		userView = (TextView) contentView.findViewById(R.id.order_user);
		userView.setTextSize(MainActivity.textSizePx-2);
		if (PreferenceUtils.getString2(activity, "rights", "").contains("采购管理")) {
			userView.setVisibility(View.VISIBLE);
		}
		fromDateView = (TextView) contentView.findViewById(R.id.order_from_date);
		fromDateView.setTextSize(MainActivity.textSizePx-2);
		toDateView = (TextView) contentView.findViewById(R.id.order_to_date);
		toDateView.setTextSize(MainActivity.textSizePx-2);
		betweenView = (TextView) contentView.findViewById(R.id.order_between);
		betweenView.setTextSize(MainActivity.textSizePx-2);
		typeView = (TextView) contentView.findViewById(R.id.order_type);
		typeView.setTextSize(MainActivity.textSizePx-2);
		typeView.setVisibility(View.VISIBLE);
		totalView = (TextView) contentView.findViewById(R.id.purchase_order_total);
		totalView.setTextSize(MainActivity.textSizePx-2);
		loadingLayout = (RelativeLayout) contentView.findViewById(R.id.rl_loading);
		noDataLayout = (RelativeLayout) contentView.findViewById(R.id.rl_no_data);
		// The range runs from the first to the last day of the current month, e.g. day 01 to day
		// 30 in a 30-day month, formatted yyyy-MM-dd.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.MONTH, 0);
		calendar.set(Calendar.DATE, 1);
		String fromDate = simpleDateFormat.format(calendar.getTime());
		fromDateView.setText(fromDate);
		calendar.set(Calendar.DATE, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
		String toDate = simpleDateFormat.format(calendar.getTime());
		toDateView.setText(toDate);
		filterButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The filter dialog edits the same title views directly: picked dates, user and
				// type are written to the page's views and fields at once, not only when OK is
				// pressed.
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
				TextView titleView = ViewUtils.createBoldTextView(activity, "采购筛选");
				alertDialog.setCustomTitle(titleView);
				View alertView = View.inflate(activity, R.layout.purchase_filter, null);
				final TextView fromDateTextView = (TextView) alertView.findViewById(
						R.id.tv_order_from_date);
				fromDateTextView.setText(fromDateView.getText().toString().trim());
				final TextView toDateTextView = (TextView) alertView.findViewById(
						R.id.tv_order_to_date);
				toDateTextView.setText(toDateView.getText().toString().trim());
				final TextView userTextView = (TextView) alertView.findViewById(R.id.tv_order_user);
				if (DbHelper.getSettingValue("rights", "").contains("采购管理")) {
					alertView.findViewById(R.id.ll_user).setVisibility(View.VISIBLE);
				}
				// With no user filter yet, a manager defaults to "all" and everyone else to their
				// own user id and name. Once set, the dialog shows the name already in userView.
				if (LabelUtils.isBlank(userFilter)) {
					if (DbHelper.getSettingValue("rights", "").contains("采购管理")) {
						userTextView.setText("全部用户");
						userFilter = "all";
					} else {
						userTextView.setText(DbHelper.getSettingValue("username", ""));
						userFilter = MainActivity.userId;
					}
				} else {
					userTextView.setText(userView.getText().toString().trim());
				}
				final TextView typeTextView = (TextView) alertView.findViewById(R.id.tv_order_type);
				fromDateTextView.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						Calendar calendar = Calendar.getInstance();
						// Picking a start date also moves the end date to the last day of the same
						// month. Picking day 7 of a 30-day month gives a start of …-07 and an end
						// of …-30. Month and start day are zero-padded by hand; the end day needs
						// no padding because months have at least 28 days.
						DatePickerDialog pickerDialog = new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
							public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
								int month = monthOfYear+1;
								String monthStr = null;
								if (month < 10) {
									monthStr = "0"+month;
								} else {
									monthStr = ""+month;
								}
								String startDate = year + "-" + monthStr + "-";
								String endDate = year + "-" + monthStr + "-";
								if (dayOfMonth < 10) {
									startDate += "0"+dayOfMonth;
								} else {
									startDate += ""+dayOfMonth;
								}
								endDate += DateUtils.daysInMonth(year, monthOfYear+1);
								fromDateView.setText(startDate);
								fromDateTextView.setText(startDate);
								toDateView.setText(endDate);
								toDateTextView.setText(endDate);
							}
						}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
						pickerDialog.show();
					}
				});
				toDateTextView.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						Calendar calendar = Calendar.getInstance();
						// Only the year and month of the pick matter here: any day chosen becomes
						// the last day of that month.
						DatePickerDialog pickerDialog = new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
							public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
								int month = monthOfYear+1;
								String monthStr = null;
								if (month < 10) {
									monthStr = "0"+month;
								} else {
									monthStr = ""+month;
								}
								String endDate = year + "-" + monthStr + "-" + DateUtils.daysInMonth(year, monthOfYear+1);
								toDateView.setText(endDate);
								toDateTextView.setText(endDate);
							}
						}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
						pickerDialog.show();
					}
				});
				userTextView.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						ChoiceDialog.OnChoiceListener listener = new ChoiceDialog.OnChoiceListener() {
							// The chosen code becomes userFilter, and the name is shown both in
							// the dialog and in the title's userView.
							public void onChoose(String code, String name) {
								userView.setText(name);
								userTextView.setText(name);
								userFilter = code;
							}
							public void onCancel() {
							}
						};
						ChoiceDialog choiceDialog = new ChoiceDialog(activity, "选择用户");
				choiceDialog.showChoices(GlobalConfig.salespersonIds, GlobalConfig.salespersonNames, listener);
			}
		});
		typeTextView.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				ChoiceDialog.OnChoiceListener listener = new ChoiceDialog.OnChoiceListener() {
					// The chosen code becomes typeFilter, and the name is shown in the dialog and
					// in the title's typeView.
					public void onChoose(String code, String name) {
						typeView.setText(name);
						typeTextView.setText(name);
						typeFilter = code;
					}
					public void onCancel() {
					}
				};
				ChoiceDialog choiceDialog = new ChoiceDialog(activity, "选择类型");
				choiceDialog.showChoices(GlobalConfig.productSalesTypeIds, GlobalConfig.productSalesTypeNames, listener);
			}
		});
		alertDialog.setView(alertView);
		// Runs onBeforeRefresh and onRefreshData, which are empty in this class. It then replaces
		// the adapter field with a new PurchaseAdapter over orderList and notifies it.
		alertDialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				onBeforeRefresh();
				onRefreshData();
				adapter = new PurchaseAdapter(orderList);
				adapter.notifyDataSetChanged();
			}
		});
		alertDialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		alertDialog.show();
					}});
		return contentView;
	}
	/**
	 * Form for adding one product line to an order, opened from a row's add-product button. The
	 * product chooser also loads that product's units and ratio, and the unit chooser switches
	 * between small and big units. Save validates, converts big-unit entries to small units, sends
	 * the request and appends a matching Product to the order on 200.
	 */
	protected void showAddProductDialog(final Activity activity, PurchaseInfo purchase, final int position) {
		if (GlobalConfig.initData == null) {
			MainActivity.loadInitData();
		}
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
		TextView titleView = ViewUtils.createBoldTextView(this.activity, "新增产品");
		alertDialog.setCustomTitle(titleView);
		View alertView = View.inflate(activity, R.layout.order_product_add, null);
		final TextView productIdView = (TextView) alertView.findViewById(R.id.et_product_add_id);
		final TextView methodView = (TextView) alertView.findViewById(R.id.et_product_add_method);
		final EditText quantityView = (EditText) alertView.findViewById(R.id.et_product_add_quantity);
		final TextView unitView = (TextView) alertView.findViewById(R.id.et_product_add_unit);
		// The unit row is shown only when the "multiUnits" preference is "true"; otherwise
		// unitMode ends up 0 and values are sent as typed.
		if (PreferenceUtils.getString2(this.activity, "multiUnits", "false").equals("true")) {
			alertView.findViewById(R.id.ll_product_unit).setVisibility(View.VISIBLE);
		}
		final EditText priceView = (EditText) alertView.findViewById(R.id.et_product_add_price);
		// Price input is limited by DecimalInputFilter, as is the payment amount input.
		priceView.setFilters(new InputFilter[] { new DecimalInputFilter(7,4) });
		productIdView.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				ChoiceDialog.OnChoiceListener listener = new ChoiceDialog.OnChoiceListener() {
					public void onChoose(String code, String name) {
						productIdView.setText(name);
						// The chooser code is parsed as an int product id. The product list is
						// scanned in full, so the last entry with that id wins. If none matches,
						// an empty ProductInfo supplies the unit names and ratio.
						selectedProductId = Integer.parseInt(code);
						// Last product with the chosen id, or an empty one if none matches
						ProductInfo matchedProduct = new ProductInfo();
						for (ProductInfo loadedProduct : MainActivity.products) {
							if (loadedProduct.id == selectedProductId) {
								matchedProduct = loadedProduct;
							}
						}
						unitNames = new String[2];
						if (matchedProduct != null) {
							unitNames[0] = matchedProduct.small_unit;
							unitNames[1] = matchedProduct.big_unit;
						}
						// Unit codes "0" and "1" are index-aligned with unitNames, so the chosen
						// code is also the unitMode value.
						unitValues = new String[]{"0", "1"};
						productRatio = matchedProduct.ratio;
						unitView.setText(matchedProduct.big_unit);

						// With multiUnits on, a newly chosen product defaults to big units (mode
						// 1) and shows its big unit name; otherwise mode 0.
						if (PreferenceUtils.getString2(PurchasePage.this.activity, "multiUnits", "false").equals("true")) {
							unitMode = 1;
							} else {
							unitMode = 0;
						}
					}
					public void onCancel() {
					}
				};
				ChoiceDialog choiceDialog = new ChoiceDialog(activity, "选择产品");
				choiceDialog.showChoices(GlobalConfig.productIds, GlobalConfig.productNames, listener);
				}
		});
		methodView.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				ChoiceDialog.OnChoiceListener listener = new ChoiceDialog.OnChoiceListener() {
					public void onChoose(String code, String name) {
						methodView.setText(name);
						selectedSalesTypeCode = code;
						selectedSalesTypeName = name;
					}
					public void onCancel() {
					}
				};
				ChoiceDialog choiceDialog = new ChoiceDialog(activity, "选择类型");
				choiceDialog.showChoices(GlobalConfig.productSalesTypeIds, GlobalConfig.productSalesTypeNames, listener);
			}
		});
		unitView.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Needs a product first, otherwise a toast asks for one. It reloads the product
				// into the product field, and only here are productBarcode and cartonBarcode set.
				// A save without opening this picker carries whatever barcodes they held before.
				if (selectedProductId != 0) {
					for (ProductInfo loadedProduct : MainActivity.products) {
						if (loadedProduct.id == selectedProductId) {
							product = loadedProduct;
						}
					}
					unitNames = new String[2];
					unitValues = new String[]{"0", "1"};
					if (product != null) {
						unitNames[0] = product.small_unit;
						unitNames[1] = product.big_unit;
					}
					productRatio = product.ratio;
					productBarcode = product.barcode;
					cartonBarcode = product.carton_barcode;
					ChoiceDialog.OnChoiceListener listener = new ChoiceDialog.OnChoiceListener() {
						public void onChoose(String code, String name) {
							unitView.setText(name);
							unitMode = Integer.parseInt(code);
							}
						public void onCancel() {
						}
					};
					ChoiceDialog choiceDialog = new ChoiceDialog(activity, "选择包装单位");
					choiceDialog.showChoices(unitValues, unitNames, listener);
				} else {
					ToastUtils.showToast(PurchasePage.this.activity, "请先选择产品");
					}
				}
		});
			alertDialog.setView(alertView);
			// An empty listener is given here and the real handler is attached to the positive
			// button after show(). A failed check then shows its toast without the dialog closing
			// itself.
			alertDialog.setPositiveButton("保存", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				}
		});
			alertDialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				}
		});
		final AlertDialog dialog = alertDialog.create();
		dialog.show();
		// -1 is DialogInterface.BUTTON_POSITIVE, the "保存" button created above; it exists only
		// after show().
		final Button saveButton = dialog.getButton(-1);
		saveButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checks run in order: product, type, quantity, price. The first blank field stops
				// the save with its own toast.
				if (LabelUtils.isBlank(productIdView.getText().toString().trim())) {
					ToastUtils.showToast(activity, "请选择产品");
				} else if (LabelUtils.isBlank(methodView.getText().toString().trim())) {
					ToastUtils.showToast(activity, "请选择方式");
				} else if (LabelUtils.isBlank(quantityView.getText().toString().trim())) {
					ToastUtils.showToast(activity, "请填写数量");
				} else if (LabelUtils.isBlank(priceView.getText().toString().trim())) {
					ToastUtils.showToast(activity, "请填写价格");
				} else {
					productSaved = true;
						// Stored in fields rather than locals because the response callback reads
						// them again to build the local Product.
						quantity = quantityView.getText().toString().trim();
						price = priceView.getText().toString().trim();
					String url;
					// Mode 0 sends quantity and price as typed. Mode 1 sends quantity × ratio and
					// price ÷ ratio: 3 big units at 24 with ratio 12 send quantity 36 and price
					// 2.0. product[] carries the text shown in productIdView, which is the chosen
					// product's name.
					if (unitMode == 0) {
						url = MainActivity.serverDomain + "/purchase/productadd?"
								+ "id=" + purchase.id + "&product[]=" 
								+ productIdView.getText().toString().trim()+ "&sales_type_id[]=" + selectedSalesTypeCode
								+ "&quantity[]=" + quantity + "&price[]=" + price + "&client=android";
						} else {
						url = MainActivity.serverDomain + "/purchase/productadd?"
								+ "id=" + purchase.id + "&product[]=" 
								+ productIdView.getText().toString().trim()+ "&sales_type_id[]=" + selectedSalesTypeCode
								+ "&quantity[]=" + (Integer.parseInt(quantity)*productRatio) 
								+ "&price[]=" + (Double.parseDouble(price)/productRatio)
								+ "&client=android";
						}
					RequestParams params = new RequestParams(url);
					Callback.CommonCallback<String> callback = new Callback.CommonCallback<String>() {
						public void onSuccess(String responseInfo) {
							try {
								JSONObject resultObject = new JSONObject(responseInfo);
								int code = resultObject.getInt("response_code");
								switch (code) {
								// The local line mirrors what was sent: it gets the server's
								// insert_id, the same unit conversion and the current time in
								// seconds. A later delete can then find it by purchase_product_id.
								case 200:
									int insertId = resultObject.getInt("insert_id");
									PurchaseInfo.Product product = purchase.new Product();
									product.purchase_id = purchase.id;
									product.product_id = selectedProductId;
									product.barcode = productBarcode;
									product.carton_barcode = cartonBarcode;
									product.name = productIdView.getText().toString().trim();
									product.purchase_product_id = insertId;
									product.ratio = productRatio;
									product.small_unit = unitNames[0];
									product.big_unit = unitNames[1];
									if (unitMode == 0) {
										product.quantity = Integer.parseInt(quantityView.getText().toString().trim());
										product.price = Float.parseFloat(priceView.getText().toString().trim());
									} else {
									product.quantity = Integer.parseInt(quantity)*productRatio;
									product.price = Float.parseFloat(price)/productRatio;
									}
									long timeStamp = System.currentTimeMillis();
									product.addTime = (int) (timeStamp/1000);
									product.saleType = selectedSalesTypeName;
									purchase.product.add(product);
									refreshRow(listView, position);
									adapter.notifyDataSetChanged();
									return;
								case 300:
									ToastUtils.showToast(activity, "新增产品失败");
									return;
								// A 500 reply shows the permission toast and then falls through to
								// the generic failure toast as well.
								case 500:
									ToastUtils.showToast(activity, "无操作权限");
								default:
									break;
									}
								ToastUtils.showToast(activity, "新增产品失败");
								} catch (Exception exception) {
									LogUtils.info("JSON解析错误: " + "PurchaseBase解析新增产品数据出错");
									exception.printStackTrace();
								}
							}
						public void onCancelled(Callback.CancelledException exception) {
							}
						public void onError(Throwable throwable, boolean isOnCallback) {
							ToastUtils.showToast(activity, "新增产品失败");
							}
						public void onFinished() {
							}
						};
					x.http().post(params, callback);
					// productSaved was set just above, so the dialog closes as soon as the request
					// is queued. Failure toasts appear after it has gone.
					if (productSaved) {
						dialog.dismiss();
						}
				}
			}
		});
	}
	private String quantity;
	private String price;
	/**
	 * Asks for confirmation, then sends a GET to /purchase/paymentdel with the order and payment
	 * ids. On 200 the local payment with that id is removed and the row rebound. 300 and other
	 * codes show a failure toast; network errors are silent.
	 */
	protected void showDeletePaymentDialog(final Activity activity, final PurchaseInfo purchase, final int paymentId, final int position) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
		TextView titleView = ViewUtils.createBoldTextView(this.activity, "删除付款");
		alertDialog.setCustomTitle(titleView);
		TextView textView = new TextView(activity);
		textView.setPadding(50, 50, 50, 50);
		textView.setText("确定要删除付款?");
		alertDialog.setView(textView);
		alertDialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String url = MainActivity.serverDomain + "/purchase/paymentdel?purchase_id="
						+ purchase.id + "&purchase_payment_id=" + paymentId + "&client=android";
				RequestParams params = new RequestParams(url);
				Callback.CommonCallback<String> callback = new Callback.CommonCallback<String>() {
					public void onSuccess(String responseInfo) {
						try {
							JSONObject resultObject = new JSONObject(responseInfo);
							int code = resultObject.getInt("response_code");
							switch (code) {
							case 200:
								for (int i = 0; i < purchase.pay.size(); i++) {
									if (purchase.pay.get(i).id == paymentId) {
										purchase.pay.remove(i);
									}
								}
								refreshRow(listView, position);
								adapter.notifyDataSetChanged();
								ToastUtils.showToast(activity, "删除付款成功");
								return;
							case 300:
								ToastUtils.showToast(activity, "删除付款失败");
								return;
							case 500:
								ToastUtils.showToast(activity, "无操作权限");
							default:
								break;
							}
							ToastUtils.showToast(activity, "删除付款失败");
								} catch (Exception exception) {
									LogUtils.info("JSON解析错误: " + "PurchaseBase解析删除付款数据出错");
									exception.printStackTrace();
								}
							}
						public void onCancelled(Callback.CancelledException exception) {
							}
						public void onError(Throwable throwable, boolean isOnCallback) {
							}
						public void onFinished() {
							}
						};
				x.http().get(params, callback);
			}
		});
		alertDialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		alertDialog.show();
	}
	protected void onQuery(String query) {
	}
	/**
	 * Each menu item sorts the given list in place through PurchaseHelper and then calls onSorted,
	 * which is empty in this class. A null list leaves the menu doing nothing.
	 */
	protected void showSortMenu(final ArrayList<PurchaseInfo> orders, TextView sortButton) {
		final PopupMenu popupMenu = new PopupMenu(activity, sortButton);
		popupMenu.getMenuInflater().inflate(R.menu.order_sort, popupMenu.getMenu());
		popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				switch (item.getItemId()) {
				case R.id.order_sort_date:
					if (orders != null) {
						PurchaseHelper.sortByOrderDate(activity, orders);
						onSorted();
					}
					break;
				case R.id.order_sort_duedate:
					if (orders != null) {
						PurchaseHelper.sortByDueDate(activity, orders);
						onSorted();
					}
					break;
				case R.id.order_sort_modified:
					if (orders != null) {
						PurchaseHelper.sortByModifiedTime(activity, orders);
						onSorted();
					}
					break;
				case R.id.order_sort_amount:
					if (orders != null) {
						PurchaseHelper.sortByAmount(activity, orders);
						onSorted();
					}
					break;
				case R.id.order_sort_dueamount:
					if (orders != null) {
						PurchaseHelper.sortByDueAmount(activity, orders);
						onSorted();
					}
					break;
				case R.id.order_sort_name:
					if (orders != null) {
						PurchaseHelper.sortBySupplierName(activity, orders);
						onSorted();
					}
					break;
				default:
					break;
				}
				return true;
			}
		});
		popupMenu.show();
	}
	protected void onSorted() {
	}
	@Override
	public void loadData() {
		super.loadData();
		if (GlobalConfig.downloadedData == null) {
			MainActivity.downloadInitData();
		}
	}
	/**
	 * Form for adding a payment to an order. The date defaults to today and the method is picked
	 * by name. Save validates date, method and amount, posts them as body parameters and, on 200,
	 * appends a Pay with the server's insert_id.
	 */
	protected void showAddPaymentDialog(final Activity activity, final PurchaseInfo purchase, final int position) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
		TextView titleView = ViewUtils.createBoldTextView(this.activity, "新增付款");
		alertDialog.setCustomTitle(titleView);
		View alertView = View.inflate(activity, R.layout.order_payment_add, null);
		final TextView dateView = (TextView) alertView.findViewById(R.id.et_payment_add_date);
		dateView.setText(DateUtils.today());
		final TextView methodView = (TextView) alertView.findViewById(R.id.et_payment_add_method);
		final EditText amountView = (EditText) alertView.findViewById(R.id.et_payment_add_amount);
		final EditText remarkView = (EditText) alertView.findViewById(R.id.et_payment_add_remark);
		amountView.setFilters(new InputFilter[] { new DecimalInputFilter(7,4) });
		dateView.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Calendar c = Calendar.getInstance();
				DatePickerDialog pickerDialog = new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						// Like the update dialog's pickers, the date is written without zero
						// padding and converted with the "yyyy-MM-dd" pattern when saved.
						String selectedDate = year + "-" + (monthOfYear + 1) + "-" + dayOfMonth;
						dateView.setText(selectedDate);
					}
				}, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
							pickerDialog.show();
						}});
		methodView.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				ChoiceDialog.OnChoiceListener listener = new ChoiceDialog.OnChoiceListener() {
					// Only the method's name is kept; the chosen code is dropped, and the name is
					// what gets sent as payMethod.
					public void onChoose(String code, String name) {
								methodView.setText(name);
							}
					public void onCancel() {
					}
				};
				ChoiceDialog choiceDialog = new ChoiceDialog(activity, "选择付款方式");
				choiceDialog.showChoices(GlobalConfig.orderPayTypeIds, GlobalConfig.orderPayTypeNames, listener);
					}
				});
		alertDialog.setView(alertView);
		alertDialog.setPositiveButton("保存", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				}
			});
		alertDialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
					}
		});
		final AlertDialog dialog = alertDialog.create();
		dialog.show();
		// -1 is BUTTON_POSITIVE. Replacing its listener after show() keeps the dialog open when a
		// check fails.
		Button saveButton = dialog.getButton(-1);
		saveButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (LabelUtils.isBlank(dateView.getText().toString().trim())) {
					ToastUtils.showToast(activity, "请选择付款日期");
				} else if (LabelUtils.isBlank(methodView.getText().toString().trim())) {
					ToastUtils.showToast(activity, "请选择付款方式");
				} else if (LabelUtils.isBlank(amountView.getText().toString().trim())) {
					ToastUtils.showToast(activity, "请填写付款金额");
				} else {
					paymentSaved = true;
					// The order id travels twice: as id in the query string and as purchase_id in
					// the body.
					String url = MainActivity.serverDomain + "/purchase/payadd?"
							+ "id=" + purchase.id + "&client=android";
					RequestParams params = new RequestParams(url);
					params.addBodyParameter("purchase_id", purchase.id+"");
					params.addBodyParameter("payDate", dateView.getText().toString().trim());
					params.addBodyParameter("payMethod", methodView.getText().toString().trim());
					params.addBodyParameter("payAmount", amountView.getText().toString().trim());
					params.addBodyParameter("remark", remarkView.getText().toString().trim());
					Callback.CommonCallback<String> callback = new Callback.CommonCallback<String>() {
						public void onSuccess(String responseInfo) {
							try {
								JSONObject resultObject = new JSONObject(responseInfo);
								int code = resultObject.getInt("response_code");
								switch (code) { 
								case 200:
									int insertId = resultObject.getInt("insert_id");
									PurchaseInfo.Pay pay = purchase.new Pay();
									pay.id = insertId;
									pay.purchase_id = purchase.id;
									pay.payDate = Integer.parseInt(DateUtils.toUnixSeconds(dateView.getText().toString().trim(), "yyyy-MM-dd"));
									pay.payAmount = Float.parseFloat(amountView.getText().toString().trim());
									pay.payMethod = methodView.getText().toString().trim();
									pay.remark = remarkView.getText().toString().trim();
									purchase.pay.add(pay);
									refreshRow(listView, position);
									adapter.notifyDataSetChanged();
									ToastUtils.showToast(activity, "新增付款成功");
									return;
								case 300:
									ToastUtils.showToast(activity, "新增付款失败");
									return;
								// A 500 reply shows the permission toast and then falls through to
								// the generic failure toast.
								case 500:
									ToastUtils.showToast(activity, "无操作权限");
									default:
									break;
								}
								ToastUtils.showToast(activity, "新增付款失败");
							} catch (Exception exception) {
								LogUtils.info("JSON解析错误: " + "PurchaseBase解析新增付款数据出错");
								exception.printStackTrace();
							}
							}
						public void onCancelled(Callback.CancelledException exception) {
							}
						public void onError(Throwable throwable, boolean isOnCallback) {
							ToastUtils.showToast(activity, "新增付款失败");
							}
						public void onFinished() {
							}
						};
					x.http().post(params, callback);
					// paymentSaved was set to true before the post, so the dialog closes without
					// waiting for the reply.
					if (paymentSaved) {
						dialog.dismiss();
					}
				}
	}
		});
}
	/**
	 * Asks for confirmation, then sends a GET to /purchase/productdel. On 200 it removes the local
	 * line whose purchase_id and purchase_product_id both match, and rebinds the row. 300 and
	 * other codes toast a failure, and network errors are silent.
	 */
	public void showDeleteProductDialog(final Activity activity, final PurchaseInfo purchase, final int purchaseProductId, final int position) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
		TextView titleView = ViewUtils.createBoldTextView(this.activity, "删除产品");
		alertDialog.setCustomTitle(titleView);
		TextView textView = new TextView(activity);
		textView.setPadding(50, 50, 50, 50);
		textView.setText("确定要删除产品?");
		alertDialog.setView(textView);
		alertDialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String url = MainActivity.serverDomain + "/purchase/productdel?purchase_id="
						+ purchase.id + "&purchase_product_id=" + purchaseProductId + "&client=android";
				RequestParams params = new RequestParams(url);
				Callback.CommonCallback<String> callback = new Callback.CommonCallback<String>() {
					public void onSuccess(String responseInfo) {
						LogUtils.info("responseInfo=" + responseInfo);
						try {
							JSONObject resultObject = new JSONObject(responseInfo);
							int code = resultObject.getInt("response_code");
							LogUtils.info("code=" + code);
							switch (code) {
							case 200:
								for (int i = 0; i < purchase.product.size(); i++) {
									if (purchase.product.get(i).purchase_id == purchase.id
												&& purchase.product.get(i).purchase_product_id == purchaseProductId) {
										purchase.product.remove(i);
									}
								}
								refreshRow(listView, position);
								adapter.notifyDataSetChanged();
								return;
							case 300:
								ToastUtils.showToast(activity, "删除产品失败");
								return;
								case 500:
								ToastUtils.showToast(activity, "无操作权限");
							default:
								break;
							}
							ToastUtils.showToast(activity, "删除产品失败");
						} catch (Exception exception) {
							LogUtils.info("JSON解析错误: " + "PurchaseBase解析删除产品数据出错");
							exception.printStackTrace();
						}
					}
					public void onCancelled(Callback.CancelledException exception) {
					}
					public void onError(Throwable throwable, boolean isOnCallback) {
					}
					public void onFinished() {
					}
				};
				x.http().get(params, callback);
			}
		});
		alertDialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		alertDialog.show();
	}
	/**
	 * Adapter over the list passed in; it keeps the reference, so removing an order here also
	 * removes it from the caller's list, e.g. orderList.
	 */
	public class PurchaseAdapter extends BaseAdapter {
		private List<PurchaseInfo> purchaseList;
		public PurchaseAdapter(List<PurchaseInfo> orders) {
			super();
			purchaseList = orders;
			notifyDataSetChanged();
		}
		public PurchaseInfo getPurchase(int position) {
			return purchaseList.get(position);
		}
		@Override
		public int getCount() {
			return purchaseList.size();
		}
		@Override
		public Object getItem(int position) {
			return getPurchase(position);
		}
		@Override
		public long getItemId(int position) {
			// The position is the id, so ids shift when an order is removed.
			return position;
		}
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			OrderViewHolder holder;
			// A view is inflated either for a new row or when refreshRow asked for a rebind. The
			// flag is cleared after one inflate, so only the first getView after refreshRow skips
			// recycling.
			if ((convertView == null) || (needsRebind)) {
				convertView = View.inflate(activity, R.layout.purchase_list_item, null);
				holder = new OrderViewHolder();
				holder.orderPageLayout = (LinearLayout) convertView.findViewById(R.id.ll_order_page);
				holder.supplierMenuLayout = (LinearLayout) convertView.findViewById(R.id.ll_supplier_menu);
				holder.productBlockLayout = (LinearLayout) convertView.findViewById(R.id.ll_product_block);
				holder.paymentBlockLayout = (LinearLayout) convertView.findViewById(R.id.ll_payment_block);
				holder.photoButton = (TextView) convertView.findViewById(R.id.tv_order_photo);
				holder.customerName = (TextView) convertView.findViewById(R.id.tv_customer_name);
				holder.customerName.setSingleLine(true);
				holder.orderInfo = (TextView) convertView.findViewById(R.id.tv_order_info);
				holder.arrowIcon = (ImageView) convertView.findViewById(R.id.iv_order_arrow);
				holder.locationText = (TextView) convertView.findViewById(R.id.tv_location);
				holder.locationText.setSingleLine(true);
				holder.visitCustomerInfo = (TextView) convertView.findViewById(R.id.order_visit_customer_info);
				holder.deleteSupplierButton = (TextView) convertView.findViewById(R.id.tv_del_supplier);
				holder.updateButton = (TextView) convertView.findViewById(R.id.tv_update_supplier);
				holder.queryButton = (TextView) convertView.findViewById(R.id.tv_query_order);
				holder.newOrderButton = (TextView) convertView.findViewById(R.id.tv_new_order);
				convertView.setTag(holder);
				PurchasePage.this.needsRebind = false;
			} else {
				holder = (OrderViewHolder) convertView.getTag();
			}
			final PurchaseInfo purchase = getPurchase(position);
			// Last supplier matching the order, or an empty one if none matches
			SupplierInfo selectedSupplier = new SupplierInfo();
			if (PurchasePage.this.supplierList != null && PurchasePage.this.supplierList.size() > 0)
				for (SupplierInfo supplier : PurchasePage.this.supplierList) {
					if (supplier.id == purchase.supplier_id)
						selectedSupplier = supplier;
			}
			String separator = PurchasePage.this.activity.getResources().getString(R.string.circle);
			// Totals are rounded to whole units. Which branch runs depends on the supplier's
			// stored due field, while the printed due figure is computed from saleAmt − payAmt.
			int total = (int) Math.round(selectedSupplier.saleAmt);
			int due = (int) Math.round(selectedSupplier.saleAmt-selectedSupplier.payAmt);
			if (selectedSupplier.due > 1) {
				String customerInfo = separator
					 + selectedSupplier.salesperson + separator
					+ selectedSupplier.getAddDateString() + separator
					+ LabelUtils.getStatusName(selectedSupplier.status) + separator
					+ selectedSupplier.payment_method + separator
					+ "订单数" + selectedSupplier.orderNum + separator
					+ "总采购" + total + separator
					+ "总待付" + due + "元";
				customerInfo += "备注: " + selectedSupplier.remark + "\n地址: " + selectedSupplier.address + "\n联系人: " + selectedSupplier.contact + "\n电话: " + selectedSupplier.phone;
				// The span starts right after the 3-character label and covers the int amount plus
				// its currency character: a due of 350 colours "350元", 4 characters.
				int keyStart = customerInfo.indexOf("总待付") + 3;
				int keyEnd = keyStart + (due + "元").length();
				SpannableStringBuilder builder = new SpannableStringBuilder(customerInfo);
				ForegroundColorSpan redSpan = new ForegroundColorSpan(Color.RED);
				builder.setSpan(redSpan, keyStart, keyEnd, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
				holder.visitCustomerInfo.setText(builder);
			} else {
				String customerInfo = separator
						+ selectedSupplier.salesperson + separator
						+ selectedSupplier.getAddDateString() + separator
						+ LabelUtils.getStatusName(selectedSupplier.status) + separator
						+ selectedSupplier.payment_method + separator
						+ "订单数" + selectedSupplier.orderNum + separator
						+ "总采购" + Math.round(selectedSupplier.saleAmt) + separator;
							customerInfo += "备注: " + selectedSupplier.remark + "\n地址: " + selectedSupplier.address + "\n联系人: " + selectedSupplier.contact + "\n电话: " + selectedSupplier.phone;
				holder.visitCustomerInfo.setText(customerInfo);
						}
			final SupplierInfo selectedSupplier2 = selectedSupplier;
			holder.updateButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					SupplierPage.showEditDialog(selectedSupplier2);
				}
			});
			holder.deleteSupplierButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Deleting a supplier from an order row never calls the server; it only shows
					// a toast asking for the supplier's purchase orders to be deleted first.
					ToastUtils.showToast(activity, "这个供应商有采购订单,请先删除采购订单");
				}
			});
			holder.queryButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The row's supplier is published in MainActivity.currentSupplier before the
					// record dialog opens; the new-order button below does the same.
					MainActivity.currentSupplier = selectedSupplier2;
					PurchaseRecordDialog recordDialog = new PurchaseRecordDialog(activity);
					recordDialog.showRecordDialog();
				}
			});
			holder.newOrderButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					MainActivity.currentSupplier = selectedSupplier2;
					PurchaseHelper purchaseHelper = new PurchaseHelper(activity);
					purchaseHelper.showAddPurchaseDialog(activity);
				}
			});
			bindOrderInfo(activity, holder.customerName, holder.orderInfo, holder.locationText, purchase);
			// The state color is derived from paid amount, order amount and due date. It tints the
			// whole row and every product and payment cell, since it is passed on as their
			// background.
			int orderStatus = ViewUtils.getStateColor(
					Float.parseFloat(purchase.payAmount+""),
					Float.parseFloat(purchase.purchaseAmount+""),
					purchase.dueDate);
			ViewUtils.setBackgroundColor(holder.orderPageLayout,
					PurchasePage.this.activity, orderStatus);
			ViewUtils.bindCollapsible(holder.supplierMenuLayout, convertView, holder.arrowIcon);
			ViewUtils.bindCollapsibleWithCount(
					convertView.findViewById(R.id.order_menu),
					convertView.findViewById(R.id.header_order),
					holder.arrowIcon
					);
			// The row's lists are stored in page fields on every call, so those fields hold
			// whichever row was bound last.
			PurchasePage.this.currentProducts = purchaseList.get(position).product;
			PurchasePage.this.currentPayments = purchaseList.get(position).pay;
			fillProductRows(activity, holder.productBlockLayout, purchase, currentProducts, orderStatus, position);
			// The payment block is hidden for a null or empty payment list. The product block is
			// always rebuilt, header and total included.
			if (PurchasePage.this.currentPayments == null
					 || PurchasePage.this.currentPayments.size() == 0) {
				convertView.findViewById(R.id.ll_payment_block).setVisibility(View.GONE);
			} else {
				convertView.findViewById(R.id.ll_payment_block).setVisibility(View.VISIBLE);
				fillPaymentRows(activity, holder.paymentBlockLayout, purchase, currentPayments, orderStatus, position);
			}
			bindOrderButtons(activity, convertView, purchase, position);
			convertView.findViewById(R.id.tv_del_order).setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                            TextView titleView = ViewUtils.createBoldTextView(activity, "删除采购");
                            alertDialog.setCustomTitle(titleView);
							TextView textView = new TextView(activity);
							textView.setPadding(50, 50, 50, 50);
							textView.setText("确定要删除订单?");
							alertDialog.setView(textView);
							alertDialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
							// On 200 the order at this position is removed from the adapter's list
							// and the list is redrawn. A 500 reply shows the permission toast,
							// other codes do nothing, and a network error shows a failure toast.
							String url = MainActivity.serverDomain+ "/purchase/del?id=" + purchase.id + "&client=android";
							RequestParams params = new RequestParams(url);
							Callback.CommonCallback<String> callback = new Callback.CommonCallback<String>() {
								@Override
											public void onSuccess(String responseInfo) {
									try {
										JSONObject responseObject = new JSONObject(responseInfo);
										int code = responseObject.getInt("response_code");
										switch (code) {
										case 200:
											ToastUtils.showToast(activity, "删除采购订单成功");
											purchaseList.remove(getPurchase(position));
											PurchaseAdapter.this.notifyDataSetChanged();
											break;
										case 500: {
											ToastUtils.showToast(activity, "无操作权限");
											break;
										}
										default:
											break;
										}
									} catch (JSONException exception) {
										LogUtils.info("JSON解析错误: " + "PurchaseUtil解析删除采购订单数据出错");
										exception.printStackTrace();
									}
								}
								@Override
											public void onError(Throwable throwable, boolean arg1) {
									ToastUtils.showToast(activity, "删除订单失败");
								}
								@Override
											public void onCancelled(Callback.CancelledException exception) {
								}
								@Override
											public void onFinished() {
								}
								};
							x.http().get(params, callback);
						}
					});
					alertDialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
					alertDialog.show();
				}
			});
			return convertView;
		}
	}
/**
 * The order list that the filter dialog's OK button wraps in a new PurchaseAdapter.
 */
protected ArrayList<PurchaseInfo> orderList;
	/**
	 * Waits 300 ms on a background thread, ignoring interruption, then on the UI thread runs
	 * onRefreshData and ends the pull-to-refresh animation.
	 */
	private class RefreshTask extends AsyncTask<Void, Void, Void> {
		PullToRefreshBase<?> refreshListView;
		public RefreshTask(PullToRefreshBase<?> listView) {
			refreshListView = listView;
		}
		@Override
		protected Void doInBackground(Void... params) {
			try {
				Thread.sleep(300);
			} catch (InterruptedException exception) {
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			onRefreshData();
			refreshListView.onRefreshComplete();
			super.onPostExecute(result);
		}
	}
	/**
	 * Gson replaces the static supplierList with the parsed reply. On a parse error it logs and
	 * removes the cache entry keyed by md5(supplierUrl + "&client=android" + userId), and
	 * supplierList keeps its previous value.
	 */
	protected void parseSuppliers(String responseInfo) {
		try {
			Gson gson = new Gson();
            TypeToken<List<SupplierInfo>> typeToken = new TypeToken<List<SupplierInfo>>() {};
            supplierList = gson.fromJson(responseInfo, typeToken.getType());
		} catch (JsonParseException exception) {
			LogUtils.info("JSON解析错误: " + "PurchaseBase解析供应商数据出错");
			exception.printStackTrace();
			String key = Md5Utils.md5(supplierUrl + "&client=android" + MainActivity.userId);
			helper.remove(key);
		}
	}
	/**
	 * Builds the supplier list URL from the "domain" preference: managers ask for user_id=all,
	 * others for their own user_id. A non-blank cached reply under md5(url + "&client=android" +
	 * userId) is parsed and then onSuppliersLoaded runs. Otherwise fetchSuppliers requests it, and
	 * that hook is not called on the network path.
	 */
	protected void loadSuppliers() {
		String url = PreferenceUtils.getString2(activity, "domain", "http://demo.example") + "/supplier/list";
		if (DbHelper.getSettingValue("rights", "").contains("采购管理")) {
			url += "?user_id=all";
		} else {
			url += "?user_id=" + DbHelper.getSettingValue("user_id", "");
		}
		String key = Md5Utils.md5(url + "&client=android" + MainActivity.userId);
		String cachedList = helper.getString(key);
		if (!LabelUtils.isBlank(cachedList)) {
			parseSuppliers(cachedList);
			onSuppliersLoaded();
		} else {
			fetchSuppliers();
		}
	}
	protected void onSuppliersLoaded() {
	}
	/**
	 * Requests the supplier list for the same user scope as loadSuppliers. It stores supplierUrl
	 * first, with the client parameter appended, because the callbacks and parseSuppliers derive
	 * the cache key from it.
	 */
	public void fetchSuppliers() {
		supplierUrl = PreferenceUtils.getString2(activity, "domain", "http://demo.example")
				+ "/supplier/list";
				if (DbHelper.getSettingValue("rights", "").contains("采购管理")) {
			supplierUrl += "?user_id=all";
		} else {
			supplierUrl += "?user_id=" + DbHelper.getSettingValue("user_id", "");
		}
		supplierUrl += "&client=android";
		RequestParams params = new RequestParams(supplierUrl);
		Callback.ProgressCallback<String> callback = new Callback.ProgressCallback<String>() {
			// The raw reply is cached before parsing, so an unreadable reply is stored first and
			// then removed again by parseSuppliers' error path.
			public void onSuccess(String responseInfo) {
				String key = Md5Utils.md5(supplierUrl + "&client=android" + MainActivity.userId);
				helper.putString(key, responseInfo);
				parseSuppliers(responseInfo);
			}
			public void onError(Throwable throwable, boolean isOnCallback) {
			}
			public void onCancelled(Callback.CancelledException exception) {
			}
			// Runs after success, error or cancel alike, so the loading overlay is hidden whatever
			// the outcome; errors themselves are not reported.
			public void onFinished() {
				loadingLayout.setVisibility(View.GONE);
			}
			public void onWaiting() {
			}
			public void onStarted() {
			}
			@Override
			public void onLoading(long total, long current, boolean isDownloading) {
			}
	};
	x.http().get(params, callback);
	}}
