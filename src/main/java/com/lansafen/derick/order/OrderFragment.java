/*
 * Shows a pull-to-refresh list of sales orders, where each row combines a customer summary, the
 * order summary, and tables of the order's products, payments and lottery redemptions. From a row
 * the user can add or delete those entries, edit the order and its six photo slots, print, view
 * photos, or delete the order. Each change is an HTTP GET through xUtils, and only a JSON reply
 * with response_code 200 is mirrored into the in-memory OrderInfo, after which refreshItem redraws
 * that row. A refresh asks the server for a hash of the list at urlPath and calls the
 * onDataChanged hook only when the hash differs from the one kept in preferences. The photo slots
 * live in static arrays, so showPhoto and bindPhoto can fill them from outside while the update
 * dialog is open, and its submit reads them back.
 */
package com.lansafen.derick.order;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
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

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lansafen.derick.R;
import com.lansafen.derick.app.BasePager;
import com.lansafen.derick.domain.CustomerInfo;
import com.lansafen.derick.domain.OrderInfo;
import com.lansafen.derick.domain.ProductInfo;
import com.lansafen.derick.global.GlobalConfig;
import com.lansafen.derick.customer.CustomerBase;
import com.lansafen.derick.ui.activity.MainActivity;
import com.lansafen.derick.util.ChoiceDialog;
import com.lansafen.derick.util.DateUtils;
import com.lansafen.derick.util.DbHelper;
import com.lansafen.derick.util.DecimalInputFilter;
import com.lansafen.derick.util.LabelUtils;
import com.lansafen.derick.util.LogUtils;
import com.lansafen.derick.util.MapUtils;
import com.lansafen.derick.util.Md5Utils;
import com.lansafen.derick.util.PhotoUploader;
import com.lansafen.derick.util.PhotoUtils;
import com.lansafen.derick.util.PreferenceUtils;
import com.lansafen.derick.util.ToastUtils;
import com.lansafen.derick.util.ViewUtils;
import com.lansafen.derick.view.TouchZoomImageView;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.common.util.LogUtil;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * Filter choices, dialog choices and photo state are fields rather than locals, so the many
 * anonymous listeners built in the dialogs read and write the same values. adapter and urlPath are
 * read throughout but never assigned in this class.
 */
public class OrderFragment extends BasePager {
	/**
	 * fromDateView and toDateView hold the filter range as yyyy-MM-dd text. createView seeds them
	 * with the first and last day of the current month, and the filter dialog's date pickers
	 * rewrite them.
	 */
	protected TextView fromDateView, toDateView, betweenView, userView, totalView, typeView, filterButton, sortButton;
	protected LinearLayout titleLayout1, titleLayout2;
	/**
	 * Rebuilt on each update submit from the slots whose updated value differs from the original.
	 * It is handed to PhotoUploader only after the server accepts the update.
	 */
	private String newPhotoNames = "";
	public PullToRefreshListView listView;
	protected String urlPath;
	protected OrderAdapter adapter;
	/**
	 * These three lists are overwritten by getView for every row it renders, so they only ever
	 * hold the lists of the most recently bound order.
	 */
	private ArrayList<OrderInfo.Product> orderProducts;
	private ArrayList<OrderInfo.Pay> orderPayments;
	private ArrayList<OrderInfo.Lottery> orderLotteries;
	/**
	 * The first three are seeded from the order when the update dialog opens and replaced by its
	 * choice dialogs, so untouched choices are resubmitted unchanged. photoParam is the
	 * comma-joined list of the six photo slots.
	 */
	private String paymentMethodId, orderTypeId, lotteryFlag, photoParam;
	/**
	 * selectedProductId is never reset, so it keeps the last product chosen in any add dialog.
	 * unitRatio is the number of small units in one big unit. unitIndex selects the unit: 0 is
	 * small, 1 is big.
	 */
	private int selectedProductId, unitRatio, unitIndex;
	/**
	 * These are copied from the add-product inputs at submit time and read again when the success
	 * reply arrives, to build the local Product.
	 */
	private String quantityText, priceText;
	protected String userId, typeId, userName, typeName;
	/**
	 * Because these are static, one choice is shared by every instance. Each add dialog's
	 * validation still requires its text field, which is only filled by making a choice in that
	 * dialog.
	 */
	private static String salesTypeId, salesTypeName;
	private static String lotteryEvidenceId, lotteryPayId;
	/**
	 * Each flag is set to true just before its request is sent, and the matching dialog is
	 * dismissed when the flag is true. So the dialog closes as soon as the request leaves, not
	 * when the reply comes back.
	 */
	private static Boolean productAdded = false, paymentAdded = false, lotteryAdded = false;
	/**
	 * These are six photo slots. originalPhotos holds names split from order.order_photo.
	 * updatedPhotos is "" for an untouched slot, "," for a deleted slot, or the new name plus ","
	 * for a new photo. photoFiles receives the same writes as updatedPhotos.
	 */
	private static String[] photoFiles = new String[6], originalPhotos = new String[6], updatedPhotos = new String[6];
	/**
	 * These are assigned only when showUpdateDialog opens. Until then they are null, so showPhoto
	 * must not be called before that.
	 */
	private static ImageView[] photoViews, photoDeleteViews;
	private static int[] photoViewIds;
	private static String photoLabels[];
	/**
	 * unitNames is {small, big} and unitIds is {"0", "1"}, so the id chosen in the unit picker
	 * parses directly into unitIndex.
	 */
	private String unitNames[], unitIds[];
	/**
	 * refreshItem sets this flag so that the next getView inflates a fresh row instead of reusing
	 * convertView. The inflate branch clears it again.
	 */
	private boolean refreshing = false;
	protected RelativeLayout loadingLayout, noDataLayout;

	public OrderFragment(Activity activity) {
		super(activity);
	}

	/**
	 * Finds the slot whose view id matches and passes that slot's views and index to bindPhoto. An
	 * id that matches none of the six slots is ignored.
	 */
	public static void showPhoto(int id, String name, String date, Bitmap bitmap) {
		for (int i = 0; i < 6; i++) {
			if (id == photoViewIds[i]) {
				OrderFragment.bindPhoto(photoViews[i], photoDeleteViews[i], name, date, bitmap, photoViewIds[i], i);
				break;
			}
		}
	}

	/**
	 * Wires the action buttons in a row's expanded menu. Each listener captures the order and its
	 * adapter position, so the dialogs it opens can update this OrderInfo and later redraw the
	 * same row.
	 */
	private void bindOrderActions(final Activity activity, View root, final OrderInfo order, final int position) {
		root.findViewById(R.id.tv_add_product).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAddProductDialog(activity, order, position);

			}
		});

		root.findViewById(R.id.tv_add_payment).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAddPaymentDialog(activity, order, position);
			}
		});

		root.findViewById(R.id.tv_add_lottery).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAddLotteryDialog(activity, order, position);
			}
		});

		root.findViewById(R.id.tv_update_order).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Publishes the order in MainActivity's static currentOrder field before the edit
				// dialog opens.
				MainActivity.currentOrder = order;
				showUpdateDialog(activity, order, position);
			}
		});

		root.findViewById(R.id.tv_order_photo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Counts as having photos only if some comma-separated entry is non-blank and
				// longer than 4 characters. For example, ",,a.jpg" splits into ["", "", "a.jpg"],
				// and "a.jpg" has 5 characters, so the pager opens. ",," or "x" shows the no-photo
				// toast instead.
				Boolean flag = false;
				if (!LabelUtils.isBlank(order.order_photo)) {
					String photo[] = order.order_photo.split(",");
					for (int i = 0; i < photo.length; i++) {
						if (!LabelUtils.isBlank(photo[i]) && photo[i].length() > 4) {
							flag = true;
							break;
						}
					}

					if (flag) {
						PhotoUtils.showPhotoPager(activity, "order", order.cname, order.order_photo);
					} else
						ToastUtils.showToast(activity, "没有照片");
				} else
					ToastUtils.showToast(activity, "没有照片");
			}
		});

		final TextView printView = (TextView) root.findViewById(R.id.tv_order_print);
		printView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each menu item maps to a numeric code passed to OrderUtil.printReceipt. The
				// codes do not follow menu order: sales 1, warehouse out 2, warehouse in 3,
				// delivery 4, due 5.
				final PopupMenu menu = new PopupMenu(activity, printView);
				menu.getMenuInflater().inflate(R.menu.print, menu.getMenu());
				menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						int id = item.getItemId();
						switch (id) {
						case R.id.print_sales:
							OrderUtil.printReceipt(activity, order, 1);
							break;

						case R.id.print_delivery:
							OrderUtil.printReceipt(activity, order, 4);
							break;

						case R.id.print_warehouse_out:
							OrderUtil.printReceipt(activity, order, 2);
							break;

						case R.id.print_warehouse_in:
							OrderUtil.printReceipt(activity, order, 3);
							break;

						case R.id.print_due:
							OrderUtil.printReceipt(activity, order, 5);
							break;
						}
						return true;
					}
				});
				menu.show();

			}
		});

	}

	/**
	 * Clears the block, then adds a header line inflated from the same layout as the data rows.
	 * The header only gets styling and keeps the layout's own texts. One row follows per product,
	 * then a right-aligned total.
	 */
	private void bindProducts(final Activity activity, LinearLayout rootLayout, final OrderInfo order, ArrayList<OrderInfo.Product> product, int color,
            final int position) {
		rootLayout.removeAllViews();
		View view = View.inflate(activity, R.layout.order_product_line, null);
		TextView name = (TextView) view.findViewById(R.id.tv_product_name);
		name.setSingleLine(true);
		name.setBackgroundColor(color);
		name.setTypeface(Typeface.DEFAULT_BOLD);
		TextView quantity = (TextView) view.findViewById(R.id.tv_product_quantity);
		quantity.setSingleLine(true);
		quantity.setBackgroundColor(color);
		TextView priceTitle = (TextView) view.findViewById(R.id.tv_product_price);
		priceTitle.setSingleLine(true);
		priceTitle.setBackgroundColor(color);
		TextView salesType = (TextView) view.findViewById(R.id.tv_product_type);
		salesType.setSingleLine(true);
		salesType.setBackgroundColor(color);
		TextView subTotal = (TextView) view.findViewById(R.id.tv_product_subtotal);
		subTotal.setSingleLine(true);
		subTotal.setBackgroundColor(color);
		TextView operation = (TextView) view.findViewById(R.id.tv_product_operation);
		operation.setSingleLine(true);
		operation.setBackgroundColor(color);

		rootLayout.addView(view);

		for (int i = 0; i < product.size(); i++) {
			final View productLine = View.inflate(activity, R.layout.order_product_line, null);
			TextView tv_product_name = (TextView) productLine.findViewById(R.id.tv_product_name);
			tv_product_name.setBackgroundColor(color);
			tv_product_name.setSingleLine(true);
			tv_product_name.setText(product.get(i).name);
			
			TextView tv_product_quantity = (TextView) productLine.findViewById(R.id.tv_product_quantity);
			tv_product_quantity.setBackgroundColor(color);
			tv_product_quantity.setSingleLine(true);
			
			// When the multiUnits preference is "true", quantities stored in small units are split
			// into big and small units. With ratio 12: 24 shows "2" plus big unit, 30 shows "2"
			// plus big unit then "6" plus small unit, and 5 shows "5" plus small unit. A ratio of
			// 0 makes the modulus throw ArithmeticException.
			String multiUnits = PreferenceUtils.getString2(activity, "multiUnits", "false");
			if (!multiUnits.equals("true")) {
				tv_product_quantity.setText(product.get(i).quantity + "");
			} else {
				if (product.get(i).quantity % product.get(i).ratio == 0) {
					tv_product_quantity.setText(product.get(i).quantity / product.get(i).ratio + product.get(i).big_unit);
				} else {
					if (product.get(i).quantity / product.get(i).ratio > 0) {
						tv_product_quantity.setText(product.get(i).quantity / product.get(i).ratio + product.get(i).big_unit);
						tv_product_quantity.append(product.get(i).quantity % product.get(i).ratio + product.get(i).small_unit);
					} else {
						tv_product_quantity.setText(product.get(i).quantity % product.get(i).ratio + product.get(i).small_unit);
					}
				}
			}

			TextView tv_product_price = (TextView) productLine.findViewById(R.id.tv_product_price);
			tv_product_price.setBackgroundColor(color);
			tv_product_price.setSingleLine(true);
			
			// Price is stored per small unit. If the quantity divides evenly into big units, the
			// price is shown per big unit and rounded: 2.5 with ratio 12 shows "30/" plus big
			// unit. Otherwise the stored small-unit price is shown.
			multiUnits = PreferenceUtils.getString2(activity, "multiUnits", "false");
			if (!multiUnits.equals("true")) {
				tv_product_price.setText(product.get(i).price + "");
			} else {
				if (product.get(i).quantity % product.get(i).ratio == 0) {
					float price = product.get(i).price;
					tv_product_price.setText(Math.round(price * product.get(i).ratio) + "/" + product.get(i).big_unit);
				} else {
					tv_product_price.setText(product.get(i).price + "/" + product.get(i).small_unit);
				}
			}

			TextView tv_product_type = (TextView) productLine.findViewById(R.id.tv_product_type);
			tv_product_type.setBackgroundColor(color);
			tv_product_type.setSingleLine(true);
			tv_product_type.setText(product.get(i).saleType);

			TextView tv_product_subtotal = (TextView) productLine.findViewById(R.id.tv_product_subtotal);
			tv_product_subtotal.setBackgroundColor(color);
			tv_product_subtotal.setSingleLine(true);
			// The float price is multiplied by the int quantity, the result is widened to double,
			// and BigDecimal rounds it half-up to a whole number. For example, 2.5 times 3 is 7.5,
			// shown as 8.
			float price = product.get(i).price;
			double subtotal = price * product.get(i).quantity;
			BigDecimal bd = new BigDecimal(subtotal);
			tv_product_subtotal.setText(bd.setScale(0, BigDecimal.ROUND_HALF_UP) + "");

			TextView tv_product_operation = (TextView) productLine.findViewById(R.id.tv_product_operation);
			tv_product_operation.setSingleLine(true);
			tv_product_operation.setBackgroundColor(color);
			tv_product_operation.setText("删除");
			// Each line's delete handler captures that line's orders_product_id, so the confirm
			// dialog targets this line rather than whichever loop index is current.
			final int orderProductId = product.get(i).orders_product_id;
			tv_product_operation.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showDeleteProductDialog(activity, order, orderProductId, position);
				}
			});

			rootLayout.addView(productLine);
		}

		// The total comes from order.orderAmount rounded, not from the line subtotals above, so it
		// only changes when orderAmount changes.
		final Activity context = activity;
		TextView allPrice = new TextView(context);
		ViewGroup.LayoutParams layout = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		allPrice.setLayoutParams(layout);
		allPrice.setGravity(Gravity.RIGHT);
		allPrice.setText("总金额: " + Math.round(order.orderAmount) + "元");
		rootLayout.addView(allPrice);

	}

	/**
	 * Builds the order summary with the circle string as separator. Only when the due amount
	 * exceeds 1 does it add the due date and due amount, with the amount shown in red.
	 */
	private void bindOrderInfo(Activity activity, TextView tv, TextView locationView, OrderInfo order) {
		String spaceCircle = activity.getResources().getString(R.string.circle);
		String text = "";
		if (order.dueAmount > 1) {
			// Math.round returns a long, but storing it in a double makes it print with ".0". For
			// example, 150.4 becomes "150.0".
			double dueAmount = Math.round(order.dueAmount);
			text = spaceCircle + order.getOrderDateString() + spaceCircle + order.getSname() + spaceCircle + order.getSalesTypeName() + spaceCircle
					+ order.payment_method + spaceCircle + LabelUtils.getPrizeName(order.lotterya) + spaceCircle + "金额" + Math.round(order.orderAmount) + "元"
					+ spaceCircle + "收款" + Math.round(order.payAmount) + "元" + spaceCircle + "单号: " + order.deliveryNo + spaceCircle + "备注: " + order.remark
					+ spaceCircle + "欠款到期: " + order.getDueDate() + spaceCircle + "欠款: " + dueAmount + "元" + spaceCircle + "更新: " + order.getModifiedString();
			// Searching for "欠款: " does not match the earlier "欠款到期: ", because a different
			// character follows 欠款 there. The marker is 4 characters, so +4 lands on the first
			// digit. For "150.0元", the end is start + 6 - 1, which colours "150.0" but leaves "元"
			// uncoloured.
			int colorStart = text.indexOf("欠款: ") + 4;
			int colorEnd = colorStart + ((dueAmount + "元").length()) - 1;
			SpannableStringBuilder style = new SpannableStringBuilder(text);
			style.setSpan(new ForegroundColorSpan(Color.RED), colorStart, colorEnd, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			tv.setText(style);
		} else {
			text = spaceCircle + order.getOrderDateString() + spaceCircle + order.getSname() + spaceCircle + order.getSalesTypeName() + spaceCircle
					+ order.payment_method + spaceCircle + LabelUtils.getPrizeName(order.lotterya) + spaceCircle + "金额" + Math.round(order.orderAmount) + "元"
					+ spaceCircle + "收款" + Math.round(order.payAmount) + "元" + spaceCircle + "单号: " + order.deliveryNo + spaceCircle + "备注: " + order.remark
					+ spaceCircle + "更新: " + order.getModifiedString();
			tv.setText(text);
		}
		// 显示方位距离信息
		String location = "";
		// Direction and distance are written only when MainActivity has a non-zero latitude and
		// longitude. Otherwise locationView is left as it was. The text is compass direction,
		// clock direction, then distance with "米".
		if (MainActivity.latitude != 0 && MainActivity.longitude != 0) {
			locationView.setTextSize(MainActivity.textSizePx-2);
			location = MapUtils.getCompassDirection(MainActivity.latitude, MainActivity.longitude, order.gps_latitude, order.gps_longitude)
					+ MapUtils.getClockDirection(MainActivity.latitude, MainActivity.longitude, order.gps_latitude, order.gps_longitude)
					+ MapUtils.distanceMeters(MainActivity.latitude, MainActivity.longitude, order.gps_latitude, order.gps_longitude) + "米";
			locationView.setText(location);
		}
	}

	/**
	 * Adapter over the list it is given. The same list object is kept, so removing an order here
	 * also removes it from the caller's list.
	 */
	public class OrderAdapter extends BaseAdapter {

		private List<OrderInfo> orders;

		public OrderAdapter(List<OrderInfo> orders) {
			this.orders = orders;
			notifyDataSetChanged();
		}

		public OrderInfo getOrder(int position) {
			return orders.get(position);
		}

		@Override
		public int getCount() {
			return orders.size();
		}

		@Override
		public Object getItem(int position) {
			return getOrder(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids equal positions, so they shift when an order is removed.
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View itemView;
			OrderViewHolder holder;
			// A recycled row is reused only when no refreshItem call is pending. Otherwise a new
			// row is inflated and its child views are cached in a holder stored as the view's tag.
			if (convertView != null && !refreshing) {
				itemView = convertView;
				holder = (OrderViewHolder) itemView.getTag();
			} else {
				itemView = View.inflate(activity, R.layout.order_list_item, null);
				holder = new OrderViewHolder();
				holder.pageLayout = (LinearLayout) itemView.findViewById(R.id.ll_order_page);
				holder.menuLayout = (LinearLayout) itemView.findViewById(R.id.ll_customer_menu);
				holder.productBlock = (LinearLayout) itemView.findViewById(R.id.ll_product_block);
				holder.paymentBlock = (LinearLayout) itemView.findViewById(R.id.ll_payment_block);
				holder.lotteryBlock = (LinearLayout) itemView.findViewById(R.id.ll_lottery_block);
				holder.photoView = (TextView) itemView.findViewById(R.id.tv_order_photo);
				holder.nameView = (TextView) itemView.findViewById(R.id.tv_customer_name);
				holder.nameView.setSingleLine(true);
				holder.infoView = (TextView) itemView.findViewById(R.id.tv_order_info);
				holder.arrowView = (ImageView) itemView.findViewById(R.id.iv_order_arrow);
				holder.locationView = (TextView) itemView.findViewById(R.id.tv_location);
				holder.locationView.setSingleLine(true);
				itemView.setTag(holder);
				refreshing = false;
			}

			// Linear scan of CustomerBase.customers that keeps the last match. If none matches,
			// the blank CustomerInfo created here is shown, with its default field values.
			final OrderInfo order = getOrder(position);
			CustomerInfo customer = new CustomerInfo();
			for (CustomerInfo customerTemp : CustomerBase.customers) {
				if (customerTemp.id == order.customer_id) {
					customer = customerTemp;
				}
			}
			// Row text sizes follow MainActivity.textSizePx: the name is 2 larger here, and the
			// list header uses 2 smaller.
			int textSize2 = MainActivity.textSizePx+2;
			holder.nameView.setTextSize(textSize2);
			holder.nameView.setText(customer.name);

			String spaceCircle = activity.getResources().getString(R.string.circle);
			// 拜访时间
			String last_visit = ":从未";
			// last_visit is in Unix seconds. Dividing the difference by 24, 60 and 60 with integer
			// division gives whole days, so 3 days and 20 hours shows "3天前". A value of 0 keeps
			// the never-visited text.
			if (customer.last_visit != 0) {
				last_visit = (System.currentTimeMillis() / 1000 - customer.last_visit) / 24 / 60 / 60 + "天前";
			}
			// Same red-amount technique as bindOrderInfo. "总欠款" is 3 characters, so +3 reaches the
			// first digit, and the end offset leaves "元" uncoloured.
			if (customer.due > 1) {
				double orderNum = Math.round(customer.saleAmt);
				double dueAmount = Math.round(customer.due);
				String customerInfo = spaceCircle + customer.salesperson + spaceCircle + customer.getAddDateString() + spaceCircle + LabelUtils.getTypeName(customer.type) + LabelUtils.getGradeName(customer.size)  + spaceCircle
						+ LabelUtils.getStatusName(customer.status)+ spaceCircle + customer.payment_method + spaceCircle + "订单数" + customer.orderNum + spaceCircle + "总销售" + orderNum + "元"
						+ spaceCircle + "总欠款" + dueAmount + "元" + spaceCircle + "拜访" + last_visit + spaceCircle + "备注: " + customer.remark + "\n地址: "
						+ customer.address + "\n联系人: " + customer.contact + "\n电话: " + customer.phone;
				int colorStart = customerInfo.indexOf("总欠款") + 3;
				int colorEnd = colorStart + ((dueAmount + "元").length()) - 1;
				SpannableStringBuilder style = new SpannableStringBuilder(customerInfo);
				style.setSpan(new ForegroundColorSpan(Color.RED), colorStart, colorEnd, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
				((TextView) holder.menuLayout.findViewById(R.id.order_visit_customer_info)).setText(style);
			} else {
				((TextView) holder.menuLayout.findViewById(R.id.order_visit_customer_info)).setText(spaceCircle + customer.salesperson + spaceCircle + customer.getAddDateString() + spaceCircle
						+ LabelUtils.getTypeName(customer.type) + LabelUtils.getGradeName(customer.size) + spaceCircle + LabelUtils.getStatusName(customer.status)+ spaceCircle + customer.payment_method
						+ spaceCircle + "订单数" + customer.orderNum + spaceCircle + "总销售" + Math.round(customer.saleAmt) + "元" + spaceCircle + "拜访"
						+ last_visit + spaceCircle + "备注: " + customer.remark + "\n地址: " + customer.address + "\n联系人: " + customer.contact + "\n电话: "
						+ customer.phone);
			}

			bindOrderInfo(activity, holder.infoView, holder.locationView, order);

			// The state colour is derived from the paid amount, the order amount and the due date.
			// It is used for the page background and as the background of every table cell bound
			// below.
			int color = ViewUtils.getStateColor(order.payAmount, order.orderAmount, order.dueDate);
			ViewUtils.setBackgroundColor(holder.pageLayout, activity, color);

			// Two collapsible sections share the same arrow view: the customer menu, and the order
			// menu toggled by its header.
			ViewUtils.bindCollapsible(holder.menuLayout, itemView, holder.arrowView);

			// 订单菜单展开
			ViewUtils.bindCollapsibleWithCount(itemView.findViewById(R.id.order_menu), itemView.findViewById(R.id.header_order), holder.arrowView);

			// 用户列表业务处理
			new CustomerBase(activity).bindActions(activity, itemView, customer);

			// 用户列表[删除客户]事件绑定
			itemView.findViewById(R.id.tv_del_customer).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ToastUtils.showToast(activity, "请先删除此客户的拜访销售等记录");
				}
			});

			// The lists are copied into fields and then passed on. The bind methods use only their
			// parameters.
			orderProducts = orders.get(position).product;
			orderPayments = orders.get(position).pay;
			orderLotteries = orders.get(position).lottery;
			// The add-lottery action is shown only when the order's lotterya flag is 1.
			if (order.lotterya == 1) {
				itemView.findViewById(R.id.tv_add_lottery).setVisibility(View.VISIBLE);
			} else {
				itemView.findViewById(R.id.tv_add_lottery).setVisibility(View.GONE);
			}

			// The product block is always bound, even for an empty list, so its header and total
			// still show. Payment and lottery blocks are hidden when their list is null or empty.
			bindProducts(activity, holder.productBlock, order, orderProducts, color, position);
			if (orderPayments == null || orderPayments.size() == 0) {
				itemView.findViewById(R.id.ll_payment_block).setVisibility(View.GONE);
			} else {
				itemView.findViewById(R.id.ll_payment_block).setVisibility(View.VISIBLE);
				bindPayments(activity, holder.paymentBlock, order, orderPayments, color, position);
			}
			if (orderLotteries == null || orderLotteries.size() == 0) {
				itemView.findViewById(R.id.ll_lottery_block).setVisibility(View.GONE);
			} else {
				itemView.findViewById(R.id.ll_lottery_block).setVisibility(View.VISIBLE);
				bindLotteries(activity, holder.lotteryBlock, order, orderLotteries, color, position);
			}

			// 订单增加收款、产品、兑奖的事件绑定
			bindOrderActions(activity, itemView, order, position);

			// 删除订单事件绑定
			itemView.findViewById(R.id.tv_del_order).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setCustomTitle(ViewUtils.createBoldTextView(activity,"删除订单"));

					TextView content = new TextView(activity);
					content.setPadding(50, 50, 50, 50);
					content.setText("确定要删除订单?");
					builder.setView(content);
					builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// Deletes the whole order. On 200 the order at the captured position
							// is removed from the backing list and the list is redrawn. 500 shows
							// the no-permission toast. Other codes and network errors do nothing.
							String url = MainActivity.serverDomain + "/order/del?id=" + order.id + "&client=android";
							RequestParams params = new RequestParams(url);
							x.http().get(params, new org.xutils.common.Callback.CommonCallback<String>() {
								@Override
								public void onSuccess(String result) {
									try {
										JSONObject jsonObject = new JSONObject(result);
										int response_code = jsonObject.getInt("response_code");
										switch (response_code) {
										case 200:
											ToastUtils.showToast(activity, "删除订单成功");
											// getOrder(position) is read when the reply arrives,
											// using the position captured when the row was bound.
											orders.remove(getOrder(position));
											notifyDataSetChanged();
											break;

										case 500:
											ToastUtils.showToast(activity, "无操作权限");
											break;

										}
									} catch (JSONException e) {
										// Parse failures are only logged. The row stays in the
										// list.
										LogUtils.info("JSON解析错误: SalesUtil解析删除订单结果出错");
										e.printStackTrace();
									}

								}

								@Override
								public void onError(Throwable ex, boolean isOnCallback) {
								}

								@Override
								public void onCancelled(org.xutils.common.Callback.CancelledException cex) {
								}

								@Override
								public void onFinished() {
								}
							});

						}
					});
					builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.cancel();
						}
					});
					builder.show();
				}
			});

			return itemView;
		}

		class OrderViewHolder {
			public TextView nameView;
			public TextView infoView;
			public LinearLayout pageLayout;
			public LinearLayout menuLayout;
			public LinearLayout productBlock;
			public LinearLayout paymentBlock;
			public LinearLayout lotteryBlock;
			public ImageView arrowView;
			public TextView locationView;
			private TextView photoView;
		}
	}
	
	/**
	 * Waits 300 ms off the main thread. Then, on the main thread, it starts the hash check and
	 * closes the pull indicator. The indicator closes before the hash reply arrives.
	 */
	public class RefreshTask extends AsyncTask<Void, Void, Void> {
		PullToRefreshBase<?> refreshView;

		public RefreshTask(PullToRefreshBase<?> pullToRefreshBase) {
			refreshView = pullToRefreshBase;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// fetchRemoteHash is asynchronous, so onRefreshComplete runs right after the request
			// is issued.
			fetchRemoteHash();
			refreshView.onRefreshComplete();
			super.onPostExecute(result);
		}
	}
	
	@Override
	public View createView() {
		View view = View.inflate(activity, R.layout.order_list, null);

		listView = (PullToRefreshListView) view.findViewById(R.id.lv_customer_list);
		// Pulling in either direction runs the same refresh. There is no separate paging for
		// pull-up.
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				new RefreshTask(refreshView).execute();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				new RefreshTask(refreshView).execute();
			}
		});
		titleLayout1 = (LinearLayout) view.findViewById(R.id.order_list_title1);
		titleLayout2 = (LinearLayout) view.findViewById(R.id.order_list_title2);
		int textSize2 = MainActivity.textSizePx-2;
		sortButton = (TextView) view.findViewById(R.id.order_sort);
		sortButton.setTextSize(textSize2);
		filterButton = (TextView) view.findViewById(R.id.order_filter);
		filterButton.setTextSize(textSize2);
		userView = (TextView) view.findViewById(R.id.order_user);
		userView.setTextSize(textSize2);
		// The salesperson filter header is shown only when the stored rights string contains
		// "销售管理".
		String rights = DbHelper.getSettingValue("rights", "");
		if (rights.contains("销售管理")) {
			userView.setVisibility(View.VISIBLE);
		}
		fromDateView = (TextView) view.findViewById(R.id.order_from_date);
		fromDateView.setTextSize(textSize2);
		toDateView = (TextView) view.findViewById(R.id.order_to_date);
		toDateView.setTextSize(textSize2);
		betweenView = (TextView)view.findViewById(R.id.order_between);
		betweenView.setTextSize(textSize2);
		typeView = (TextView) view.findViewById(R.id.order_type);
		typeView.setTextSize(textSize2);
		typeView.setVisibility(View.VISIBLE);
		totalView = (TextView) view.findViewById(R.id.order_total);
		totalView.setTextSize(textSize2);
		loadingLayout = (RelativeLayout) view.findViewById(R.id.rl_loading);
		noDataLayout = (RelativeLayout) view.findViewById(R.id.rl_no_data);
		
		// Adding 0 months leaves the date unchanged. Setting day 1, then the month's actual
		// maximum day, gives the month's first and last day, for example "-01" and "-30" in a
		// 30-day month.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.MONTH, 0);
		cal.set(Calendar.DAY_OF_MONTH, 1);
		String firstDay = sdf.format(cal.getTime());
		fromDateView.setText(firstDay);
		int lastDay = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
		cal.set(Calendar.DAY_OF_MONTH, lastDay);
		String lastDayString = sdf.format(cal.getTime());
		toDateView.setText(lastDayString);

		filterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 订单筛选
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setCustomTitle(ViewUtils.createBoldTextView(activity,"筛选订单"));
				View filterView = View.inflate(activity, R.layout.order_filter, null);
				final TextView orderFromDate = (TextView) filterView.findViewById(R.id.tv_order_from_date);
				// The filter dialog starts from the range currently shown in the header.
				orderFromDate.setText(fromDateView.getText().toString().trim());
				final TextView orderToDate = (TextView) filterView.findViewById(R.id.tv_order_to_date);
				orderToDate.setText(toDateView.getText().toString().trim());

				String rights = DbHelper.getSettingValue("rights", "");
				if (rights.contains("销售管理")) {
					filterView.findViewById(R.id.ll_user).setVisibility(View.VISIBLE);
				}
				final TextView user = (TextView) filterView.findViewById(R.id.tv_order_user);
				// With no user chosen yet, a user with the management right sees any previously
				// chosen userName, and other users see their own stored username. After a choice,
				// the header's text is shown.
				if (LabelUtils.isBlank(userId)) {
					rights = DbHelper.getSettingValue("rights", "");
					if (rights.contains("销售管理")) {
						if (!LabelUtils.isBlank(userName)) {
							user.setText(userName);
						}
					} else {
						user.setText(DbHelper.getSettingValue("username", ""));
					}
				} else {
					user.setText(userView.getText().toString().trim());
				}
				final TextView type = (TextView) filterView.findViewById(R.id.tv_order_type);
				if (!LabelUtils.isBlank(typeName)) {
					type.setText(typeName);
				}

				orderFromDate.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Calendar calendar = Calendar.getInstance();
						new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
							@Override
							public void onDateSet(DatePicker dp, int year, int month, int dayOfMonth) {
								String zero = "";
								if ((month+1) < 10) {
									zero = "0";
								}
								String lastDayNum = "" + dayOfMonth;
								if (dayOfMonth < 10) {
									lastDayNum = "0" + dayOfMonth;
								}
								String from = year + "-" + zero + (month+1) + "-" + lastDayNum;
								int lastDay = DateUtils.daysInMonth(year, (month+1));
								String to = year + "-" + zero + (month+1) + "-" + lastDay;
								fromDateView.setText(from);
								orderFromDate.setText(from);
								toDateView.setText(to);
								orderToDate.setText(to);
							}
						}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE)).show();
					}
				});

				orderToDate.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Calendar calendar = Calendar.getInstance();
						new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
							@Override
							public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
								// The day picked here is ignored. The end date is always the last
								// day of the picked month.
								String zero = "";
								if ((month + 1) < 10) {
									zero = "0";
								}
								int lastDay = DateUtils.daysInMonth(year, (month + 1));
								String to = year + "-" + zero + (month + 1) + "-" + lastDay;
								toDateView.setText(to);
								orderToDate.setText(to);

							}
						}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE)).show();
					}
				});

				user.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// A choice immediately updates the header view, the dialog field, userName
						// and userId, so pressing cancel afterwards does not undo it.
						new ChoiceDialog(activity, "选择用户").showChoices(GlobalConfig.salespersonIds, GlobalConfig.salespersonNames, new ChoiceDialog.OnChoiceListener() {
							@Override
							public void onChoose(String id, String name) {
								userView.setText(name);
								user.setText(name);
								userName = name;
								userId = id;
							}

							@Override
							public void onCancel() {

							}
						});
					}
				});

				// The type filter works the same way, writing typeView, typeId and typeName as
				// soon as a choice is made.
				type.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						new ChoiceDialog(activity, "选择类型").showChoices(GlobalConfig.productSalesTypeIds, GlobalConfig.productSalesTypeNames,
								new ChoiceDialog.OnChoiceListener() {
									@Override
									public void onChoose(String id, String name) {
										typeView.setText(name);
										type.setText(name);
										typeId = id;
										typeName = name;
									}

									@Override
									public void onCancel() {

									}
								});
					}
				});

				builder.setView(filterView);
				// OK only calls the onDataChanged hook. The choices and dates were already written
				// to the fields and header views when they were made.
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// 筛选订单刷新
						onDataChanged();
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
	 * Loads the shared init data first if it is missing, because the choice lists below come from
	 * GlobalConfig.
	 */
	protected void showAddProductDialog(final Activity activity, final OrderInfo order, final int position) {
		// 加载初始化资料
		if (GlobalConfig.initData == null) {
			MainActivity.loadInitData();
		}

		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setCustomTitle(ViewUtils.createBoldTextView(activity,"新增产品"));

		View view = View.inflate(activity, R.layout.order_product_add, null);
		final TextView product_id = (TextView) view.findViewById(R.id.et_product_add_id);
		final TextView product_sales_type = (TextView) view.findViewById(R.id.et_product_add_method);
		final EditText quantity = (EditText) view.findViewById(R.id.et_product_add_quantity);
		final TextView unit = (TextView) view.findViewById(R.id.et_product_add_unit);
		// The unit row is shown only in multi-unit mode. Otherwise unitIndex stays 0, and quantity
		// and price are sent exactly as typed.
		final String multiUnits = PreferenceUtils.getString2(activity, "multiUnits", "false");
		if (multiUnits.equals("true")) {
			view.findViewById(R.id.ll_product_unit).setVisibility(View.VISIBLE);
		}
		final EditText price = (EditText) view.findViewById(R.id.et_product_add_price);
		// The price field passes its input through DecimalInputFilter with the same arguments used
		// for the payment and lottery amounts.
		price.setFilters(new InputFilter[] { new DecimalInputFilter(7, 4) });

		product_id.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new ChoiceDialog(activity, "选择产品").showChoices(GlobalConfig.productIds, GlobalConfig.productNames, new ChoiceDialog.OnChoiceListener() {
					@Override
					public void onChoose(String id, String name) {
						product_id.setText(name);
						// Looks the product up in MainActivity.products, keeping the last match.
						// If none matches, the new empty ProductInfo supplies the ratio and unit
						// names.
						selectedProductId = Integer.parseInt(id);
						ProductInfo product = new ProductInfo();
						for (ProductInfo productTemp : MainActivity.products) {
							if (productTemp.id == selectedProductId) {
								product = productTemp;
							}
						}

						// 载入单位
						unitNames = new String[2];
						if (product!=null) {
							unitNames[0] = product.small_unit;
							unitNames[1] = product.big_unit;
						}
						unitIds = new String[]{"0", "1"};
						// Choosing a product resets the unit to the big unit. unitIndex becomes 1
						// only in multi-unit mode, so big-unit conversion applies by default
						// there.
						unitRatio = product.ratio;
						unit.setText(product.big_unit);
						if (PreferenceUtils.getString2(activity, "multiUnits", "false").equals("true")) {
							unitIndex = 1;
						} else {
							unitIndex = 0;
						}
					}

					@Override
					public void onCancel() {

					}
				});
			}
		});

		product_sales_type.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new ChoiceDialog(activity, "选择类型").showChoices(GlobalConfig.productSalesTypeIds, GlobalConfig.productSalesTypeNames, new ChoiceDialog.OnChoiceListener() {
					@Override
					public void onChoose(String id, String name) {
						product_sales_type.setText(name);
						salesTypeId = id;
						salesTypeName = name;
					}

					@Override
					public void onCancel() {

					}
				});
			}
		});

		unit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The unit picker needs a product. selectedProductId is not cleared when this
				// dialog opens, so a product chosen in an earlier dialog also passes this check.
				if (selectedProductId != 0) {
					// 载入单位
					ProductInfo product = new ProductInfo();
					for (ProductInfo productTemp : MainActivity.products) {
						if (productTemp.id == selectedProductId) {
							product = productTemp;
						}
					}
					unitNames = new String[2];
					if (product!=null) {
						unitNames[0] = product.small_unit;
						unitNames[1] = product.big_unit;
					}
					unitIds = new String[]{"0", "1"};
					// Unit names and ratio are reloaded from the product, so the picker reflects
					// the product chosen most recently.
					unitRatio = product.ratio;
					new ChoiceDialog(activity, "选择包装单位").showChoices(unitIds, unitNames, new ChoiceDialog.OnChoiceListener() {
						@Override
						public void onChoose(String id, String name) {
							unit.setText(name);
							unitIndex = Integer.parseInt(id);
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

		// The positive button gets an empty listener here, and a replacement is attached after
		// show(). That way a failed validation toasts without the dialog closing.
		builder.setView(view);
		builder.setPositiveButton("保存", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		});

		final AlertDialog dialog = builder.create();
		dialog.show();
		// getButton only returns the button after show(), which is why create() and show() come
		// first.
		Button buttonPositive = dialog.getButton(Dialog.BUTTON_POSITIVE);
		buttonPositive.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Fields are checked in order (product, type, quantity, price), and the first
				// blank one is reported.
				if (LabelUtils.isBlank(product_id.getText().toString().trim())) {
					ToastUtils.showToast(activity, "请选择产品");
				} else if (LabelUtils.isBlank(product_sales_type.getText().toString().trim())) {
					ToastUtils.showToast(activity, "请选择方式");
				} else if (LabelUtils.isBlank(quantity.getText().toString().trim())) {
					ToastUtils.showToast(activity, "请填写数量");
				} else if (LabelUtils.isBlank(price.getText().toString().trim())) {
					ToastUtils.showToast(activity, "请填写价格");
				} else {
					// The flag is set before sending, so the dismiss below always runs once the
					// fields pass validation.
					productAdded = true;
					quantityText = quantity.getText().toString().trim();
					priceText = price.getText().toString().trim();
					String url;
					// product[] carries the displayed product name, not the numeric id. In
					// big-unit mode both values are converted to small units. For example, 2 boxes
					// at 30 with ratio 12 are sent as quantity 24 and price 2.5.
					if (unitIndex == 0) {
						url = MainActivity.serverDomain + "/order/productadd?id=" + order.id + "&product[]=" + product_id.getText().toString().trim() + "&sales_type_id[]="
								+ salesTypeId + "&quantity[]=" + quantityText + "&price[]=" + priceText + "&client=android";
					} else {
						url = MainActivity.serverDomain + "/order/productadd?id=" + order.id + "&product[]=" + product_id.getText().toString().trim() + "&sales_type_id[]="
								+ salesTypeId + "&quantity[]=" + Integer.parseInt(quantityText) * unitRatio + "&price[]=" + Double.parseDouble(priceText) / unitRatio + "&client=android";
					}

					RequestParams params = new RequestParams(url);
					x.http().get(params, new org.xutils.common.Callback.CommonCallback<String>() {
						@Override
						public void onSuccess(String result) {
							try {
								JSONObject jsonObject = new JSONObject(result);
								int response_code = jsonObject.getInt("response_code");
								switch (response_code) {
								case 200:
									// On 200 the server's insert_id becomes orders_product_id,
									// which the delete button of the new line uses. The other
									// fields are copied from the dialog and the shared unit
									// fields.
									int orders_product_id = jsonObject.getInt("insert_id");
									OrderInfo.Product product = order.new Product();
									product.order_id = order.id;
									product.product_id = selectedProductId;
									product.name = product_id.getText().toString().trim();
									product.addTime = (int) (System.currentTimeMillis() / 1000);
									product.saleType = salesTypeName;
									product.orders_product_id = orders_product_id;
									product.order_id = order.id;
									product.ratio = unitRatio;
									product.small_unit = unitNames[0];
									product.big_unit = unitNames[1];
									// The local model uses the same small-unit conversion as the
									// URL, so bindProducts displays what was sent.
									if (unitIndex == 0) {
										product.quantity = Integer.parseInt(quantity.getText().toString().trim());
										product.price = Float.parseFloat(price.getText().toString().trim());
									} else {
										product.quantity = Integer.parseInt(quantityText) * unitRatio;
										product.price = Float.parseFloat(priceText) / unitRatio;
									}
									// The product is appended to the order itself, and then the
									// visible row for this position is redrawn.
									order.product.add(product);
									adapter.notifyDataSetChanged();
									refreshItem(listView, position);
									break;

								case 300:
									ToastUtils.showToast(activity, "新增产品失败");
									break;

								case 500:
									ToastUtils.showToast(activity, "无操作权限");
									// 继续显示失败提示

								default:
									ToastUtils.showToast(activity, "新增产品失败");
								}
							} catch (Exception e) {
								e.printStackTrace();
								LogUtil.i("JSON解析错误: 解析新增订单产品时服务器的返回数据出错");
							}
						}

						@Override
						public void onError(Throwable ex, boolean isOnCallback) {
							ToastUtils.showToast(activity, "新增产品失败");
						}

						@Override
						public void onCancelled(org.xutils.common.Callback.CancelledException cex) {
						}

						@Override
						public void onFinished() {
						}
					});
					// This runs right after the request is queued, so the reply handler later
					// reads widgets of a dialog that has already closed.
					if (productAdded) {
						dialog.dismiss();
					}
				}
			}
		});
	}

	/**
	 * Confirms, then asks the server to delete one payment. On 200 every entry in order.pay
	 * matching this order and payment id is removed, and the row is redrawn. Network errors are
	 * silent.
	 */
	protected void showDeletePaymentDialog(final Activity activity, final OrderInfo order, final int orderPaymentId, final int position) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setCustomTitle(ViewUtils.createBoldTextView(activity,"删除收款"));
		final TextView content = new TextView(activity);
		content.setPadding(50, 50, 50, 50);
		content.setText("确定要删除收款?");

		builder.setView(content);

		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// The payment is identified by the order id plus the payment line id captured when
				// its row was bound.
				String url = MainActivity.serverDomain + "/order/paymentdel?order_id=" + order.id + "&orders_payment_id=" + orderPaymentId + "&client=android";
				RequestParams params = new RequestParams(url);
				x.http().get(params, new org.xutils.common.Callback.CommonCallback<String>() {
					@Override
					public void onSuccess(String result) {
						try {
							JSONObject jsonObject = new JSONObject(result);
							int response_code = jsonObject.getInt("response_code");
							switch (response_code) {
							case 200:
								for (int i = 0; i < order.pay.size(); i++) {
									if (order.pay.get(i).order_id == order.id && order.pay.get(i).id == orderPaymentId) {
										order.pay.remove(i);
									} 
								}
								adapter.notifyDataSetChanged();
								refreshItem(listView, position);
								break;

							case 300:
								ToastUtils.showToast(activity, "删除收款失败");
								break;

							case 500:
								ToastUtils.showToast(activity, "无操作权限");
								// 继续显示失败提示

							default:
								ToastUtils.showToast(activity, "删除收款失败");
							}
						} catch (Exception e) {
							e.printStackTrace();
							LogUtil.i("JSON解析错误: 解析删除订单时服务器的返回数据出错");
						}
					}

					@Override
					public void onError(Throwable ex, boolean isOnCallback) {
					}

					@Override
					public void onCancelled(org.xutils.common.Callback.CancelledException cex) {
					}

					@Override
					public void onFinished() {
					}
				});

			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		});

		builder.show();

	}

	protected void onQueryChanged(String newText) {

	}

	/**
	 * Sorts the given list in place with the chosen OrderUtil comparator, then calls the
	 * onSortChanged hook. A null list makes every item a no-op.
	 */
	protected void showSortMenu(final ArrayList<OrderInfo> orders, TextView anchor) {
		final PopupMenu menu = new PopupMenu(activity, anchor);
		menu.getMenuInflater().inflate(R.menu.order_sort, menu.getMenu());
		menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				switch (item.getItemId()) {
				case R.id.order_sort_date:
					if (orders != null) {
						OrderUtil.sortByOrderDate(activity, orders);
						onSortChanged();
					}
					break;

				case R.id.order_sort_duedate:
					if (orders != null) {
						OrderUtil.sortByDueDate(activity, orders);
						onSortChanged();
					}
					break;

				case R.id.order_sort_modified:
					if (orders != null) {
						OrderUtil.sortByModifiedTime(activity, orders);
						onSortChanged();
					}
					break;

				case R.id.order_sort_amount:
					if (orders != null) {
						OrderUtil.sortByAmount(activity, orders);
						onSortChanged();
					}
					break;
				case R.id.order_sort_dueamount:
					if (orders != null) {
						OrderUtil.sortByDueAmount(activity, orders);
						onSortChanged();
					}
					break;
				case R.id.order_sort_name:
					if (orders != null) {
						OrderUtil.sortByCustomerName(activity, orders);
						onSortChanged();
					}
					break;
				}
				return true;
			}
		});
		menu.show();
	}

	protected void onSortChanged() {
		
	}

	/**
	 * Loading a page only starts the hash check. The list itself is reloaded through onDataChanged
	 * when the hash differs.
	 */
	@Override
	public void loadData() {
		super.loadData();
		fetchRemoteHash();
	}

	/**
	 * Collects date, method, amount and remark, with the date defaulting to today. On 200 it
	 * appends a Pay built from the reply's insert_id to the order.
	 */
	protected void showAddPaymentDialog(final Activity activity, final OrderInfo order, final int position) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setCustomTitle(ViewUtils.createBoldTextView(activity,"新增收款"));

		View view = View.inflate(activity, R.layout.order_payment_add, null);
		final TextView payDate = (TextView) view.findViewById(R.id.et_payment_add_date);
		payDate.setText(DateUtils.today());
		final TextView payType = (TextView) view.findViewById(R.id.et_payment_add_method);
		final EditText amount = (EditText) view.findViewById(R.id.et_payment_add_amount);
		final EditText remark = (EditText) view.findViewById(R.id.et_payment_add_remark);
		amount.setFilters(new InputFilter[] { new DecimalInputFilter(7, 4) });

		payDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Calendar calendar = Calendar.getInstance();
				new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker dp, int year, int month, int dayOfMonth) {
						// The picker writes an unpadded year-month-day, while the default from
						// DateUtils.today() is the dialog's starting value.
						payDate.setText(year + "-" + (month+1) + "-" + dayOfMonth);
					}

				}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE)).show();
			}
		});

		payType.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new ChoiceDialog(activity, "选择收款方式").showChoices(GlobalConfig.orderPayTypeIds, GlobalConfig.orderPayTypeNames, new ChoiceDialog.OnChoiceListener() {
					@Override
					public void onChoose(String id, String name) {
						payType.setText(name);
					}

					@Override
					public void onCancel() {

					}
				});
			}
		});

		builder.setView(view);
		builder.setPositiveButton("保存", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {

			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		});

		final AlertDialog dialog = builder.create();
		dialog.show();
		Button buttonPositive = dialog.getButton(Dialog.BUTTON_POSITIVE);
		buttonPositive.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (LabelUtils.isBlank(payDate.getText().toString().trim())) {
					ToastUtils.showToast(activity, "请选择收款日期");
				} else if (LabelUtils.isBlank(payType.getText().toString().trim())) {
					ToastUtils.showToast(activity, "请选择收款方式");
				} else if (LabelUtils.isBlank(amount.getText().toString().trim())) {
					ToastUtils.showToast(activity, "请填写收款金额");
				} else {
					paymentAdded = true;

					// The order id goes in the URL, and the payment fields are attached as body
					// parameters of the request.
					String url = MainActivity.serverDomain + "/order/payadd?id=" + order.id + "&client=android";
					RequestParams params = new RequestParams(url);
					params.addBodyParameter("order_id", order.id + "");
					params.addBodyParameter("payDate", payDate.getText().toString().trim());
					params.addBodyParameter("payMethod", payType.getText().toString().trim());
					params.addBodyParameter("payAmount", amount.getText().toString().trim());
					params.addBodyParameter("remark", remark.getText().toString().trim());

					x.http().get(params, new org.xutils.common.Callback.CommonCallback<String>() {
						@Override
						public void onSuccess(String result) {
							try {
								JSONObject jsonObject = new JSONObject(result);
								int response_code = jsonObject.getInt("response_code");
								switch (response_code) {
								case 200:
									// 得到自增ID，并新增收款到订单模型
									int order_payment_id = jsonObject.getInt("insert_id");
									OrderInfo.Pay payment = order.new Pay();
									// The model stores the pay date as Unix seconds in an int,
									// parsed from the dialog text with the yyyy-MM-dd pattern.
									payment.payDate = Integer.parseInt(DateUtils.toUnixSeconds(payDate.getText().toString().trim(), "yyyy-MM-dd")); // 注意收款日期是int类型
									payment.order_id = order.id;
									payment.payMethod = payType.getText().toString().trim();
									payment.payAmount = Float.parseFloat(amount.getText().toString().trim());
									payment.remark = remark.getText().toString().trim();
									payment.id = order_payment_id;
									order.pay.add(payment);
									adapter.notifyDataSetChanged();
									refreshItem(listView, position);
									break;

								case 300:
									ToastUtils.showToast(activity, "新增收款失败");
									break;

								case 500:
									ToastUtils.showToast(activity, "无操作权限");
									// 继续显示失败提示

								default:
									ToastUtils.showToast(activity, "新增收款失败");
								}
							} catch (Exception e) {
								e.printStackTrace();
								LogUtil.i("JSON解析错误: 解析新增订单收款时服务器的返回数据出错");
							}
						}

						@Override
						public void onError(Throwable ex, boolean isOnCallback) {
							ToastUtils.showToast(activity, "新增收款失败");
						}

						@Override
						public void onCancelled(org.xutils.common.Callback.CancelledException cex) {
						}

						@Override
						public void onFinished() {
						}
					});
					// As in the product dialog, the flag was just set, so the dialog closes as
					// soon as the request is sent.
					if (paymentAdded) {
						dialog.dismiss();
					}
				}
			}
		});
	}

	/**
	 * Confirms, then deletes one product line by orders_product_id. On 200 the matching entries
	 * are removed from order.product and the row is redrawn. The total line keeps
	 * order.orderAmount.
	 */
	public void showDeleteProductDialog(final Activity activity, final OrderInfo order, final int orderProductId, final int position) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setCustomTitle(ViewUtils.createBoldTextView(activity,"删除产品"));

		final TextView content = new TextView(activity);
		content.setPadding(50, 50, 50, 50);
		content.setText("确定要删除产品?");

		builder.setView(content);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String url = MainActivity.serverDomain + "/order/productdel?order_id=" + order.id + "&orders_product_id=" + orderProductId + "&client=android";
				RequestParams params = new RequestParams(url);

				x.http().get(params, new org.xutils.common.Callback.CommonCallback<String>() {
					@Override
					public void onSuccess(String result) {
						try {
							JSONObject jsonObject = new JSONObject(result);
							int response_code = jsonObject.getInt("response_code");
							switch (response_code) {
							case 200:
								for (int i = 0; i < order.product.size(); i++) {
									if (order.product.get(i).order_id == order.id && order.product.get(i).orders_product_id == orderProductId) {
										order.product.remove(i);
									}
								}
								adapter.notifyDataSetChanged();
								refreshItem(listView, position);
								break;

							case 300:
								ToastUtils.showToast(activity, "删除产品失败");
								break;

							case 500:
								ToastUtils.showToast(activity, "无操作权限");
								// 继续显示失败提示

							default:
								ToastUtils.showToast(activity, "删除产品失败");
							}
						} catch (Exception e) {
							e.printStackTrace();
							LogUtil.i("JSON解析错误: 解析删除订单产品时服务器的返回数据出错");
						}

					}

					@Override
					public void onError(Throwable ex, boolean isOnCallback) {
					}

					@Override
					public void onCancelled(org.xutils.common.Callback.CancelledException cex) {
					}

					@Override
					public void onFinished() {
					}
				});

			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		});

		builder.show();
	}

	protected void onPrepare() {

	}

	/**
	 * Records a lottery redemption against one of this order's products. Evidence and pay-method
	 * ids go into static fields, and on 200 a Lottery built from insert_id is appended to the
	 * order.
	 */
	public void showAddLotteryDialog(final Activity activity, final OrderInfo order, final int position) {
		// 加载初始化资料
		if (GlobalConfig.initData == null) {
			MainActivity.loadInitData();
		}

		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setCustomTitle(ViewUtils.createBoldTextView(activity,"新增兑奖"));

		View view = View.inflate(activity, R.layout.order_lottery_add, null);
		final TextView addTime = (TextView) view.findViewById(R.id.et_lottery_add_date);
		addTime.setText(DateUtils.today());

		final TextView orderProduct = (TextView) view.findViewById(R.id.et_lottery_add_product);
		final EditText quantity = (EditText) view.findViewById(R.id.et_lottery_add_quantity);
		final EditText price = (EditText) view.findViewById(R.id.et_lottery_add_price);
		final TextView lotteryEvidence = (TextView) view.findViewById(R.id.et_lottery_add_evidence);
		final TextView lotteryPay = (TextView) view.findViewById(R.id.et_lottery_add_pay);
		price.setFilters(new InputFilter[] { new DecimalInputFilter(7, 4) });

		addTime.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Calendar calendar = Calendar.getInstance();
				new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker dp, int year, int month, int dayOfMonth) {
						addTime.setText(year + "-" + (month+1) + "-" + dayOfMonth);
					}

				}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE)).show();
			}
		});

		// The product choices are only the products already on this order, with their product_id
		// as the choice id.
		final String[] productNames = new String[order.product.size()];
		final String[] productIds = new String[order.product.size()];
		for (int i = 0; i < order.product.size(); i++) {
			productIds[i] = order.product.get(i).product_id + "";
			productNames[i] = order.product.get(i).name;
		}

		orderProduct.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Choosing a product writes the shared selectedProductId, which the submit URL
				// sends as product_id[].
				new ChoiceDialog(activity, "选择产品").showChoices(productIds, productNames, new ChoiceDialog.OnChoiceListener() {
					@Override
					public void onChoose(String id, String name) {
						orderProduct.setText(name);
						selectedProductId = Integer.parseInt(id);
						orderProduct.setText(name);

					}

					@Override
					public void onCancel() {

					}
				});
			}
		});

		lotteryEvidence.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new ChoiceDialog(activity, "兑奖凭据").showChoices(GlobalConfig.lotteryEvidenceIds, GlobalConfig.lotteryEvidenceNames, new ChoiceDialog.OnChoiceListener() {
					@Override
					public void onChoose(String id, String name) {
						lotteryEvidence.setText(name);
						lotteryEvidenceId = id;
						lotteryEvidence.setText(name);
					}

					@Override
					public void onCancel() {

					}
				});
			}
		});

		lotteryPay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new ChoiceDialog(activity, "兑奖方式").showChoices(GlobalConfig.lotteryPayIds, GlobalConfig.lotteryPayNames, new ChoiceDialog.OnChoiceListener() {
					@Override
					public void onChoose(String id, String name) {
						lotteryPay.setText(name);
						lotteryPayId = id;
						lotteryPay.setText(name);
					}

					@Override
					public void onCancel() {

					}
				});
			}
		});

		builder.setView(view);
		builder.setPositiveButton("保存", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {

			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		});

		final AlertDialog dialog = builder.create();
		dialog.show();
		Button buttonPositive = dialog.getButton(Dialog.BUTTON_POSITIVE);
		buttonPositive.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Every field must be non-blank. A single toast covers all of them, without naming
				// the missing one.
				if (LabelUtils.isBlank("" + String.valueOf(order)) || LabelUtils.isBlank(orderProduct.getText().toString().trim())
						|| LabelUtils.isBlank(addTime.getText().toString().trim()) || LabelUtils.isBlank(quantity.getText().toString().trim())
						|| LabelUtils.isBlank(lotteryEvidence.getText().toString().trim()) || LabelUtils.isBlank(lotteryPay.getText().toString().trim())
						|| LabelUtils.isBlank(price.getText().toString().trim())) {
					ToastUtils.showToast(activity, "填写不完整");
				} else {
					lotteryAdded = true;

					// remark[] is sent the evidence's display name, and addTime[] the date text
					// exactly as shown in the dialog.
					String url = MainActivity.serverDomain + "/order/lotteryadd?order_id=" + order.id + "&product_id[]=" + selectedProductId + "&quantity[]="
							+ quantity.getText().toString().trim() + "&price[]=" + price.getText().toString().trim() + "&lottery_pay_id[]=" + lotteryPayId
							+ "&lottery_evidence_id[]=" + lotteryEvidenceId + "&remark[]=" + lotteryEvidence.getText().toString().trim() + "&addTime[]="
							+ addTime.getText().toString().trim() + "&client=android";
					RequestParams params = new RequestParams(url);

					x.http().get(params, new org.xutils.common.Callback.CommonCallback<String>() {
						@Override
						public void onSuccess(String result) {
							try {
								JSONObject jsonObject = new JSONObject(result);
								int response_code = jsonObject.getInt("response_code");
								switch (response_code) {
								case 200:
									// 得到自增ID，增加兑奖到订单模型
									int order_lottery_id = jsonObject.getInt("insert_id");
									OrderInfo.Lottery lottery = order.new Lottery();
									lottery.order_id = order.id;
									lottery.id = order_lottery_id;
									lottery.name = orderProduct.getText().toString().trim();
									lottery.quantity = Integer.parseInt(quantity.getText().toString().trim());
									lottery.price = Float.parseFloat(price.getText().toString().trim());
									lottery.lottery_pay_name = lotteryPay.getText().toString().trim();
									lottery.lottery_evidence_name = lotteryEvidence.getText().toString().trim();
									// The local Lottery keeps the date through setDate from the
									// same text, so bindLotteries shows it via getDate.
									lottery.setDate(addTime.getText().toString().trim());
									order.lottery.add(lottery);
									adapter.notifyDataSetChanged();
									refreshItem(listView, position);
									break;

								case 300:
									ToastUtils.showToast(activity, "新增兑奖失败");
									break;

								case 500:
									ToastUtils.showToast(activity, "无操作权限");
									// 继续显示失败提示

								default:
									ToastUtils.showToast(activity, "新增兑奖失败");
								}
							} catch (Exception e) {
								e.printStackTrace();
								LogUtil.i("JSON解析错误: 解析新增订单兑奖时服务器的返回数据出错");
							}
						}

						@Override
						public void onError(Throwable ex, boolean isOnCallback) {
							ToastUtils.showToast(activity, "新增兑奖失败");
						}

						@Override
						public void onCancelled(org.xutils.common.Callback.CancelledException cex) {
						}

						@Override
						public void onFinished() {
						}
					});
					if (lotteryAdded) {
						dialog.dismiss();
					}
				}
			}
		});
	}

	/**
	 * Confirms, then deletes one lottery line by its id. On 200 matching entries are removed from
	 * order.lottery and the row is redrawn. Network errors are silent.
	 */
	protected void showDeleteLotteryDialog(final Activity activity, final OrderInfo order, final int orderLotteryId, final int position) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setCustomTitle(ViewUtils.createBoldTextView(activity,"删除兑奖"));
		final TextView content = new TextView(activity);
		content.setPadding(50, 50, 50, 50);
		content.setText("确定要删除兑奖?");

		builder.setView(content);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String url = MainActivity.serverDomain + "/order/lotterydel?order_id=" + order.id + "&orders_lottery_id=" + orderLotteryId + "&client=android";
				RequestParams params = new RequestParams(url);

				x.http().get(params, new org.xutils.common.Callback.CommonCallback<String>() {
					@Override
					public void onSuccess(String result) {
						try {
							JSONObject jsonObject = new JSONObject(result);
							int response_code = jsonObject.getInt("response_code");
							switch (response_code) {
							case 200:
								for (int i = 0; i < order.lottery.size(); i++) {
									if (order.lottery.get(i).order_id == order.id && order.lottery.get(i).id == orderLotteryId) {
										order.lottery.remove(i);
									}
								}
								adapter.notifyDataSetChanged();
								refreshItem(listView, position);
								break;

							case 300:
								ToastUtils.showToast(activity, "删除兑奖失败");
								break;

							case 500:
								ToastUtils.showToast(activity, "无操作权限");
								// 继续显示失败提示

							default:
								ToastUtils.showToast(activity, "删除兑奖失败");
							}
						} catch (Exception e) {
							e.printStackTrace();
							LogUtil.i("JSON解析错误: 解析删除订单兑奖时服务器的返回数据出错");
						}

					}

					@Override
					public void onError(Throwable ex, boolean isOnCallback) {
					}

					@Override
					public void onCancelled(org.xutils.common.Callback.CancelledException cex) {
					}

					@Override
					public void onFinished() {
					}
				});

			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		});

		builder.show();
	}

	/**
	 * Builds the lottery table: a styled header line from the same layout, then one line per
	 * redemption with a delete handler. Unlike products and payments, there is no total line.
	 */
	private void bindLotteries(final Activity activity, LinearLayout rootLayout, final OrderInfo order, ArrayList<OrderInfo.Lottery> lottery, int color,
            final int position) {
		rootLayout.removeAllViews();

		View view = View.inflate(activity, R.layout.order_lottery_line, null);
		TextView addTime = (TextView) view.findViewById(R.id.tv_lottery_date);
		addTime.setSingleLine(true);
		addTime.setBackgroundColor(color);
		addTime.setTypeface(Typeface.DEFAULT_BOLD);
		TextView productId = (TextView) view.findViewById(R.id.tv_lottery_product);
		productId.setSingleLine(true);
		productId.setBackgroundColor(color);
		TextView lotteryEvidence = (TextView) view.findViewById(R.id.tv_lottery_evidence);
		lotteryEvidence.setSingleLine(true);
		lotteryEvidence.setBackgroundColor(color);
		TextView lotteryPay = (TextView) view.findViewById(R.id.tv_lottery_pay);
		lotteryPay.setSingleLine(true);
		lotteryPay.setBackgroundColor(color);
		TextView quantity = (TextView) view.findViewById(R.id.tv_lottery_quantity);
		quantity.setSingleLine(true);
		quantity.setBackgroundColor(color);
		TextView price = (TextView) view.findViewById(R.id.tv_lottery_price);
		price.setSingleLine(true);
		price.setBackgroundColor(color);
		TextView operation = (TextView) view.findViewById(R.id.tv_lottery_operation);
		operation.setSingleLine(true);
		operation.setBackgroundColor(color);

		rootLayout.addView(view);

		for (int i = 0; i < lottery.size(); i++) {
			final View lotteryLine = View.inflate(activity, R.layout.order_lottery_line, null);

			TextView tv_order_lottery_addTime = (TextView) lotteryLine.findViewById(R.id.tv_lottery_date);
			tv_order_lottery_addTime.setBackgroundColor(color);
			tv_order_lottery_addTime.setSingleLine(true);
			tv_order_lottery_addTime.setText(lottery.get(i).getDate());

			TextView tv_order_lottery_productId = (TextView) lotteryLine.findViewById(R.id.tv_lottery_product);
			tv_order_lottery_productId.setBackgroundColor(color);
			tv_order_lottery_productId.setSingleLine(true);
			tv_order_lottery_productId.setText(lottery.get(i).name + "");

			TextView tv_order_lottery_evidence = (TextView) lotteryLine.findViewById(R.id.tv_lottery_evidence);
			tv_order_lottery_evidence.setBackgroundColor(color);
			tv_order_lottery_evidence.setSingleLine(true);
			tv_order_lottery_evidence.setText(lottery.get(i).lottery_evidence_name + "");

			TextView tv_order_lottery_pay = (TextView) lotteryLine.findViewById(R.id.tv_lottery_pay);
			tv_order_lottery_pay.setBackgroundColor(color);
			tv_order_lottery_pay.setSingleLine(true);
			tv_order_lottery_pay.setText(lottery.get(i).lottery_pay_name + "");

			TextView tv_order_lottery_quantity = (TextView) lotteryLine.findViewById(R.id.tv_lottery_quantity);
			tv_order_lottery_quantity.setBackgroundColor(color);
			tv_order_lottery_quantity.setSingleLine(true);
			tv_order_lottery_quantity.setText(lottery.get(i).quantity + "");

			TextView tv_order_lottery_price = (TextView) lotteryLine.findViewById(R.id.tv_lottery_price);
			tv_order_lottery_price.setBackgroundColor(color);
			tv_order_lottery_price.setSingleLine(true);
			tv_order_lottery_price.setText(lottery.get(i).price + "");

			TextView tv_order_lottery_operation = (TextView) lotteryLine.findViewById(R.id.tv_lottery_operation);
			tv_order_lottery_operation.setBackgroundColor(color);
			tv_order_lottery_operation.setSingleLine(true);
			tv_order_lottery_operation.setText("删除");
			// The line id is captured per iteration, so each delete button targets its own lottery
			// entry.
			final int lotteryId = lottery.get(i).id;
			tv_order_lottery_operation.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showDeleteLotteryDialog(activity, order, lotteryId, position);
				}
			});

			rootLayout.addView(lotteryLine);
		}

	}

	/**
	 * Builds the payment table: header line, one line per Pay with a delete handler, then a
	 * right-aligned total.
	 */
	private void bindPayments(final Activity activity, LinearLayout rootLayout, final OrderInfo order, ArrayList<OrderInfo.Pay> pay, int color,
            final int position) {
		rootLayout.removeAllViews();

		View view = View.inflate(activity, R.layout.order_payment_line, null);
		TextView add_Time = (TextView) view.findViewById(R.id.tv_payment_date);
		add_Time.setSingleLine(true);
		add_Time.setTypeface(Typeface.DEFAULT_BOLD);
		add_Time.setBackgroundColor(color);
		TextView amount = (TextView) view.findViewById(R.id.tv_payment_amount);
		amount.setSingleLine(true);
		amount.setBackgroundColor(color);
		TextView pay_method = (TextView) view.findViewById(R.id.tv_payment_method);
		pay_method.setSingleLine(true);
		pay_method.setBackgroundColor(color);
		TextView remark = (TextView) view.findViewById(R.id.tv_payment_remark);
		remark.setSingleLine(true);
		remark.setBackgroundColor(color);
		TextView operation = (TextView) view.findViewById(R.id.tv_payment_operation);
		operation.setSingleLine(true);
		operation.setBackgroundColor(color);

		rootLayout.addView(view);

		for (int i = 0; i < pay.size(); i++) {
			final View paymentLine = View.inflate(activity, R.layout.order_payment_line, null);

			TextView tv_order_payment_add_Time = (TextView) paymentLine.findViewById(R.id.tv_payment_date);
			tv_order_payment_add_Time.setBackgroundColor(color);
			tv_order_payment_add_Time.setSingleLine(true);
			// getPayDate formats the stored pay date for display.
			tv_order_payment_add_Time.setText(pay.get(i).getPayDate());

			TextView tv_order_payment_amount = (TextView) paymentLine.findViewById(R.id.tv_payment_amount);
			tv_order_payment_amount.setBackgroundColor(color);
			tv_order_payment_amount.setSingleLine(true);
			tv_order_payment_amount.setText(pay.get(i).payAmount + "");

			TextView tv_order_payment_method = (TextView) paymentLine.findViewById(R.id.tv_payment_method);
			tv_order_payment_method.setBackgroundColor(color);
			tv_order_payment_method.setSingleLine(true);
			tv_order_payment_method.setText(pay.get(i).payMethod);

			TextView tv_order_payment_remark = (TextView) paymentLine.findViewById(R.id.tv_payment_remark);
			tv_order_payment_remark.setBackgroundColor(color);
			tv_order_payment_remark.setSingleLine(true);
			tv_order_payment_remark.setText(pay.get(i).remark);

			TextView tv_order_payment_operation = (TextView) paymentLine.findViewById(R.id.tv_payment_operation);
			tv_order_payment_operation.setBackgroundColor(color);
			tv_order_payment_operation.setSingleLine(true);
			tv_order_payment_operation.setText("删除");
			final int payId = pay.get(i).id;
			tv_order_payment_operation.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showDeletePaymentDialog(activity, order, payId, position);
				}
			});

			rootLayout.addView(paymentLine);
		}

		// The total comes from order.payAmount rounded, not from summing the lines shown above.
		final Activity context = activity;
		TextView allPayTotal = new TextView(context);
		ViewGroup.LayoutParams layout = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		allPayTotal.setLayoutParams(layout);
		allPayTotal.setGravity(Gravity.RIGHT);
		allPayTotal.setText("收款总额: " + Math.round(order.payAmount) + "元");
		rootLayout.addView(allPayTotal);
	}

	/**
	 * Puts a newly taken photo into a slot. The date argument plus "," becomes the slot's value
	 * and is later sent as the photo name, and the delete icon is shown. Tapping opens a
	 * full-screen zoom view, and deleting empties the slot and lets a new photo be picked.
	 */
	public static void bindPhoto(final ImageView iv, final ImageView iv_del, final String name, final String date, final Bitmap bitmap, final int photoId, final int position) {
		iv.setImageBitmap(bitmap);
		photoFiles[position] = date + ",";
		updatedPhotos[position] = date + ",";
		iv_del.setVisibility(View.VISIBLE);
		iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This is static, so the dialog is built on BasePager's static activity rather
				// than an instance field.
				Dialog builder = new Dialog(BasePager.activity, android.R.style.Theme_Light);
				builder.requestWindowFeature(Window.FEATURE_NO_TITLE);
				builder.setContentView(R.layout.photo_view);
				TouchZoomImageView photoView = (TouchZoomImageView) builder.findViewById(R.id.big_photo);
				photoView.setImageBitmap(bitmap);
				builder.show();
			}
		});

		iv_del.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
				iv.setImageResource(R.mipmap.icon_camera_large);
				iv_del.setVisibility(View.GONE);
				// "," marks the slot as deleted. At submit this sends an empty slot instead of
				// falling back to the original name.
				updatedPhotos[position] = ",";
				photoFiles[position] = ",";
				// After a delete, the slot's tap again opens the photo source picker for the same
				// view id, labelled with the name passed in.
				iv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						PhotoUtils.showPhotoSourceDialog(photoId,"order", "no", name);
					}
				});
			}
		});
	}

	/**
	 * Redraws one row in place after a local change. Setting refreshing first forces getView to
	 * inflate a new row instead of reusing convertView. Positions off screen are skipped, because
	 * they are rebuilt when scrolled into view.
	 */
	private void refreshItem(PullToRefreshListView listView, int position) {
		refreshing = true;
		// Visible positions come from the inner ListView. With first visible 3 and position 5, the
		// child at index 2 is passed as convertView.
		int firstVisiblePosition = listView.getRefreshableView().getFirstVisiblePosition();
        int lastVisiblePosition = listView.getRefreshableView().getLastVisiblePosition();
        if (position >= firstVisiblePosition && position <= lastVisiblePosition) {
            // 获取指定位置view对象
            // 这个position应该是adapter中的位置，如果是包含了headview或是footview的ListView则需要减去相应的数目
            int wantedChild = position - firstVisiblePosition;
            View convertView = listView.getChildAt(wantedChild);
            listView.getRefreshableView().getAdapter().getView(position, convertView, listView);
        }
	}

	/**
	 * Full-screen edit form for the order's dates, type, settlement method, lottery flag, document
	 * number, remark and six photos. Submitting sends one update request and, on 200, copies the
	 * form back into the OrderInfo.
	 */
	private void showUpdateDialog(final Activity activity, final OrderInfo order, final int position) {
		// 初始化加载资料
		if (GlobalConfig.initData == null) {
			MainActivity.loadInitData();
		}

		// The original and updated slots start empty for every dialog, so leftovers from another
		// order do not leak into photoParam. photoFiles is not cleared here.
		for (int i = 0; i < 6; i++) {
			updatedPhotos[i] = "";
			originalPhotos[i] = "";
		}

		// The dialog is a full-screen themed Dialog sliding in from the left. Tapping the title or
		// the cancel button closes it.
		final Dialog dialog = new Dialog(activity, android.R.style.Theme_DeviceDefault_Light);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.order_update);
		Window dialogWindow = dialog.getWindow();
		dialogWindow.setGravity(Gravity.LEFT);
		dialogWindow.setWindowAnimations(R.style.dialog_animation);

		TextView title = (TextView) dialog.findViewById(R.id.tv_title);
		title.setText("修改订单");
		title.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		final TextView orderCustomer = (TextView) dialog.findViewById(R.id.tv_customer);
		final TextView orderDate = (TextView) dialog.findViewById(R.id.tv_date);
		final TextView orderDueDate = (TextView) dialog.findViewById(R.id.tv_due);
		final TextView orderType = (TextView) dialog.findViewById(R.id.tv_type);
		final TextView orderPayment = (TextView) dialog.findViewById(R.id.tv_payment);
		final TextView orderLottery = (TextView) dialog.findViewById(R.id.tv_lottery);
		final EditText orderDoc = (EditText) dialog.findViewById(R.id.tv_doc);
		final EditText orderRemark = (EditText) dialog.findViewById(R.id.tv_remark);
		final Button btn_submit = (Button) dialog.findViewById(R.id.btn_order_update_submit);

		orderCustomer.setText(order.cname);
		orderDate.setText(order.getOrderDateString());
		orderDueDate.setText(order.getDueDate());
		orderType.setText(order.sales_type_name);
		orderPayment.setText(order.payment_method);
		orderLottery.setText(LabelUtils.getPrizeName(order.lotterya));
		orderDoc.setText(order.deliveryNo);
		orderRemark.setText(order.remark);
		// The ids are seeded from the order, so fields the user leaves alone are resubmitted with
		// their current values.
		orderTypeId = order.sales_type_id + "";
		paymentMethodId = order.payment_method_id + "";
		lotteryFlag = order.lotterya + "";

		// 订单修改照片
		photoViews = new ImageView[] { (ImageView) dialog.findViewById(R.id.order_photo_1), (ImageView) dialog.findViewById(R.id.order_photo_2),
				(ImageView) dialog.findViewById(R.id.order_photo_3), (ImageView) dialog.findViewById(R.id.order_photo_4),
				(ImageView) dialog.findViewById(R.id.order_photo_5), (ImageView) dialog.findViewById(R.id.order_photo_6), };

		photoDeleteViews = new ImageView[] { (ImageView) dialog.findViewById(R.id.order_photo_1_del), (ImageView) dialog.findViewById(R.id.order_photo_2_del),
				(ImageView) dialog.findViewById(R.id.order_photo_3_del), (ImageView) dialog.findViewById(R.id.order_photo_4_del),
				(ImageView) dialog.findViewById(R.id.order_photo_5_del), (ImageView) dialog.findViewById(R.id.order_photo_6_del), };

		// Slot i pairs photoViews[i], photoDeleteViews[i], photoViewIds[i] and photoLabels[i].
		// showPhoto matches on the view id to find the slot.
		photoViewIds = new int[] { R.id.order_photo_1, R.id.order_photo_2, R.id.order_photo_3, R.id.order_photo_4, R.id.order_photo_5, R.id.order_photo_6, };

		photoLabels = new String[] { " : 图片1", " : 图片2", " : 图片3", " : 图片4", " : 图片5", " : 图片6", };
		String G_KEY[] = new String[] { "order_photo_1", "order_photo_2", "order_photo_3", "order_photo_4", "order_photo_5", "order_photo_6", };

		View header_order_new = dialog.findViewById(R.id.more_photo_view);
		View menu_order_new = dialog.findViewById(R.id.rl_more);
		ImageView header_order_arrow = (ImageView) dialog.findViewById(R.id.more_photo_arrow);
		ViewUtils.bindCollapsibleAlt(header_order_new, menu_order_new, header_order_arrow);
		// Trailing empty entries are dropped by split, so the later slots stay "". More than six
		// names would overflow the six-slot array.
		String orderPhoto[] = order.order_photo.split(",");
		for (int i = 0; i < orderPhoto.length; i++) {
			originalPhotos[i] = orderPhoto[i];
		}
		if (updatedPhotos.length > 0) {
			for (int i = 0; i < 6; i++) {
				final int j = i;
				photoViews[i].setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						PhotoUtils.showPhotoSourceDialog(photoViewIds[j],"order", "no", order.cname + photoLabels[j]);
					}
				});
				// Every slot first gets a picker listener. A slot that already has a name longer
				// than 4 characters has that listener replaced by a viewer, and gets a delete
				// button.
				if (!LabelUtils.isBlank(originalPhotos[i]) && originalPhotos[i].length() > 4) {
					String orderPhotoPath = MainActivity.serverDomain + "/data/" + MainActivity.companyLetter + "/order/" + originalPhotos[i];
					photoViews[i].setImageResource(R.mipmap.view);
					photoDeleteViews[i].setVisibility(View.VISIBLE);
					final int k = i;
					photoViews[i].setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							PhotoUtils.showPhotoPager(activity, "order", "", originalPhotos[k]);
						}
					});
					photoDeleteViews[i].setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Deleting an existing photo sets the slot to ",". On submit the slot
							// is then sent empty, and the picker is re-armed for that slot.
							photoViews[k].setScaleType(ImageView.ScaleType.FIT_CENTER);
							photoViews[k].setImageResource(R.mipmap.icon_camera_large);
							photoDeleteViews[k].setVisibility(View.GONE);
							photoFiles[k] = ",";
							updatedPhotos[k] = ",";
							photoViews[k].setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									PhotoUtils.showPhotoSourceDialog(photoViewIds[k],"order", "no", order.cname);
								}
							});
						}
					});
				}
			}

		}

		// Date pickers write an unpadded year-month-day into the field, which goes into the update
		// URL as shown.
		orderDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Calendar calendar = Calendar.getInstance();
				new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker dp, int year, int month, int dayOfMonth) {
						orderDate.setText(year + "-" + (month+1) + "-" + dayOfMonth);
					}
				}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE)).show();
			}
		});

		orderDueDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Calendar calendar = Calendar.getInstance();
				new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker dp, int year, int month, int dayOfMonth) {
						orderDueDate.setText(year + "-" + (month+1) + "-" + dayOfMonth);
					}
				}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE)).show();
			}

		});

		// The type and settlement choices store their ids in the shared fields that the submit URL
		// reads.
		orderType.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new ChoiceDialog(activity, "选择订单类型").showChoices(GlobalConfig.productSalesTypeIds, GlobalConfig.productSalesTypeNames,
						new ChoiceDialog.OnChoiceListener() {
							@Override
							public void onChoose(String id, String name) {
								orderType.setText(name);
								orderTypeId = id;
								orderType.setText(name);
							}

							@Override
							public void onCancel() {

							}
						});
			}
		});

		orderPayment.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new ChoiceDialog(activity, "选择结算方式").showChoices(GlobalConfig.orderPayTypeIds, GlobalConfig.orderPayTypeNames, new ChoiceDialog.OnChoiceListener() {
					@Override
					public void onChoose(String id, String name) {
						orderPayment.setText(name);
						paymentMethodId = id;
						orderPayment.setText(name);
					}

					@Override
					public void onCancel() {

					}
				});
			}
		});

		// The lottery flag id chosen here is sent as the lottery parameter. Locally, the order is
		// given the chosen display name through setLotterya.
		orderLottery.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				new ChoiceDialog(activity, "选择是否兑奖").showChoices(GlobalConfig.lotteryFlagIds, GlobalConfig.lotteryFlagNames,
						new ChoiceDialog.OnChoiceListener() {
							@Override
							public void onChoose(String id, String name) {
								orderLottery.setText(name);
								lotteryFlag = id;
								orderLottery.setText(name);
							}

							@Override
							public void onCancel() {

							}
						});
			}
		});

		dialog.findViewById(R.id.btn_order_update_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		btn_submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Builds six comma-terminated slots. An untouched slot sends its original name or
				// nothing. A changed slot sends its updated value, which already ends in ",". With
				// original "a.jpg" in slot 0 and a new "n1," in slot 2, photoParam is
				// "a.jpg,,n1,,,," and newPhotoNames is "n1,,".
				newPhotoNames = "";
				photoParam = "";
				for (int j = 0; j < 6; j++) {
					if (LabelUtils.isBlank(updatedPhotos[j])) {
						if (!LabelUtils.isBlank(originalPhotos[j])) {
							photoParam += originalPhotos[j] + ",";
						} else {
							photoParam += ",";
						}
					} else {
						photoParam += updatedPhotos[j];
						if (!updatedPhotos[j].equals(originalPhotos[j])) {
							newPhotoNames += updatedPhotos[j] + ",";
						}
					}
				}
				// Customer, dates, type and settlement method must be non-blank. Document number
				// and remark may be empty.
				if (LabelUtils.isBlank(order + "") || LabelUtils.isBlank(orderCustomer.getText().toString().trim()) || LabelUtils.isBlank(orderDate.getText().toString().trim())
						|| LabelUtils.isBlank(orderDueDate.getText().toString().trim()) || LabelUtils.isBlank(orderType.getText().toString().trim())
						|| LabelUtils.isBlank(orderPayment.getText().toString().trim())) {
					ToastUtils.showToast(activity, "填写不完整");
				} else {
					// This blocks a second submit while the request is in flight. The button is
					// re-enabled on a network error, on code 300 and on an unreadable reply; success
					// and the other codes close the dialog instead.
					btn_submit.setText("提交中...");
					btn_submit.setEnabled(false);
					// Only deliveryNo and remark are URL-encoded. The dates, ids and photo list
					// are inserted as they are.
					String url = MainActivity.serverDomain + "/order/update?id=" + order.id + "&dueDate=" + orderDueDate.getText().toString().trim()
							+ "&payment_method_id=" + paymentMethodId + "&order_type_id=" + orderTypeId + "&orderDate=" + orderDate.getText().toString().trim() + "&lottery=" + lotteryFlag
							+ "&deliveryNo=" + Uri.encode(orderDoc.getText().toString().trim()) + "&photo=" + photoParam + "&remark=" + Uri.encode(orderRemark.getText().toString().trim())
							+ "&addDate=" + order.addDate + "&client=android";
					RequestParams params = new RequestParams(url);

					x.http().get(params, new Callback.CommonCallback<String>() {
						@Override
						public void onCancelled(Callback.CancelledException cex) {

						}

						@Override
						public void onError(Throwable ex, boolean isOnCallback) {
							btn_submit.setText("提交");
							btn_submit.setEnabled(true);
						}

						@Override
						public void onFinished() {

						}

						@Override
						public void onSuccess(String s) {
							try {
								JSONObject jsonObject = new JSONObject(s);
								int response_code = jsonObject.getInt("response_code");
								switch (response_code) {
								case 200:
									// Only the fields shown in the row are copied back into the
									// order. Then the adapter is notified so the list reflects the
									// edit.
									order.setDueDate(orderDueDate.getText().toString().trim());
									order.payment_method = orderPayment.getText().toString().trim();
									order.sales_type_name = orderType.getText().toString().trim();
									order.setOrderDate(orderDate.getText().toString().trim());
									order.setLotterya(orderLottery.getText().toString().trim());
									order.deliveryNo = orderDoc.getText().toString().trim();
									order.remark = orderRemark.getText().toString().trim();
									adapter.notifyDataSetChanged();

									// New photos are uploaded only after the server accepts the
									// update that already names them.
									if (!LabelUtils.isBlank(newPhotoNames)) {
										PhotoUploader.uploadPhotos(activity, "order", newPhotoNames);
									}

									ToastUtils.showToast(activity, "订单修改成功");
									// The dialog is closed before the row is redrawn, and
									// refreshItem redraws the row only if it is still on screen.
									dialog.dismiss();
									refreshItem(listView, position);

									break;

								// 300 keeps the dialog open and restores the button, so the user
								// can change the form and resubmit.
								case 300:
									ToastUtils.showToast(activity, "订单未修改或者修改失败");
									btn_submit.setText("提交");
									btn_submit.setEnabled(true);
									break;

								// 500 closes the dialog and then falls into default, so both the
								// permission toast and the failure toast appear.
								case 500:
									ToastUtils.showToast(activity, "无操作权限");
									dialog.dismiss();
									// 继续显示失败提示

								default:
									ToastUtils.showToast(activity, "订单修改失败");
									dialog.dismiss();
								}
							} catch (Exception e) {
								e.printStackTrace();
								LogUtil.i("JSON解析错误: 解析修改订单收款时服务器的返回数据出错");
								ToastUtils.showToast(activity, "订单修改失败");
								btn_submit.setText("提交");
								btn_submit.setEnabled(true);
							}
						}
					});
				}
			}
		});

		dialog.show();
	}

	/**
	 * Starts MainActivity's duplicate-login check, calls the onPrepare hook, then requests the
	 * list hash. Network errors and cancellation are ignored, so the list simply stays as it is.
	 */
	protected void fetchRemoteHash() {
		new MainActivity.DuplicateLoginTask().execute();
		onPrepare();

		// The same urlPath with client=md5 returns a hash of the list rather than the list itself.
		RequestParams params = new RequestParams(MainActivity.serverDomain + urlPath + "?client=md5");
		x.http().get(params, new Callback.CommonCallback<String>() {
			@Override
			public void onCancelled(Callback.CancelledException cex) {

			}

			@Override
			public void onError(Throwable ex, boolean isOnCallback) {

			}

			@Override
			public void onFinished() {

			}

			@Override
			public void onSuccess(String remoteHash) {

				// The stored hash is keyed by the MD5 of domain, urlPath and user id, so each list
				// and user has its own entry. The first check compares against "" and so reloads
				// unless the reply is empty.
				String localHash = PreferenceUtils.getString2(activity, Md5Utils.md5(MainActivity.serverDomain + urlPath + MainActivity.userId), "");
				if (!remoteHash.equals(localHash)) {
					PreferenceUtils.putString2(activity, Md5Utils.md5(MainActivity.serverDomain + urlPath + MainActivity.userId), remoteHash);
					// The new hash is stored before onDataChanged runs. onReloadFailed clears it
					// again if that reload fails.
					onDataChanged();
				}
			}
		});
	}

	/**
	 * This hook runs when the remote hash changes and when the filter dialog is confirmed. It is
	 * empty here.
	 */
	protected void onDataChanged() {
	
	}

	/**
	 * A failed reload forgets the hash fetchRemoteHash stored before it, so the next check reloads,
	 * and shows what the list still holds.
	 */
	protected void onReloadFailed() {
		// The key is built exactly as in fetchRemoteHash, so the two expressions must stay
		// identical for the reset to hit the same entry.
		PreferenceUtils.putString2(activity, Md5Utils.md5(MainActivity.serverDomain + urlPath + MainActivity.userId), "");
		loadingLayout.setVisibility(View.GONE);
		onSortChanged();
	}

}
