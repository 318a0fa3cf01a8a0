/*
 * Runs a customer list screen and its dialogs. It loads the customer list from a per-URL response
 * cache or from the server, shows rows through CustomerAdapter, and offers filtering, sorting, a
 * map of all customers, and per-row add, edit, delete, call, navigate, visit, order and photo
 * actions. loadData renders the cached response and then calls checkMd5Update, which calls
 * reloadCustomers only when the server checksum has changed. reloadCustomers stores the raw
 * response and hands its customers array to parseCustomers, which replaces the static customers
 * list and re-enables the tabs. The add and edit dialogs share static editor views, picker results
 * and six photo slots, so opening one dialog overwrites the state of any dialog opened before it.
 * onFilter, onDataLoaded and onSortChanged are empty hooks called at the points where a subclass
 * can react.
 */
package com.lansafen.derick.customer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.design.widget.TextInputLayout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lansafen.derick.R;
import com.lansafen.derick.app.BasePager;
import com.lansafen.derick.domain.CustomerInfo;
import com.lansafen.derick.global.GlobalConfig;
import com.lansafen.derick.tabs.TabbedMainPager;
import com.lansafen.derick.order.OrderUtil;
import com.lansafen.derick.visit.VisitBase;
import com.lansafen.derick.ui.activity.MainActivity;
import com.lansafen.derick.util.ChoiceDialog;
import com.lansafen.derick.util.ChoiceDialog.OnChoiceListener;
import com.lansafen.derick.util.DateUtils;
import com.lansafen.derick.util.DbHelper;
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

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class CustomerBase extends BasePager {

	/**
	 * Static overlay that reloadCustomers shows when a request starts and that parseCustomers or a
	 * load error hides; it belongs to whichever view createView inflated last.
	 */
	public static RelativeLayout loadingLayout;
	protected RelativeLayout noDataLayout;

	protected LinearLayout titleLayout, menuLayout;
	protected TextView userNameView, quantityView, mapView, sortView, filterView;
	protected TextView fromDateView, toDateView;

	public PullToRefreshListView listView;
	protected ArrayList<CustomerInfo> customerList;
	/**
	 * Full customer list from the last successful parse. The filter dialog, the distance sort, the
	 * duplicate-name check and delete all read it, and parseCustomers replaces the whole list
	 * rather than merging into it.
	 */
	public static ArrayList<CustomerInfo> customers;
	/**
	 * Customer that the edit and map dialogs work on, copied from MainActivity.currentCustomer
	 * when each dialog opens; a successful edit writes the saved values back into this same
	 * object.
	 */
	private static CustomerInfo currentCustomer;
	/**
	 * Must be assigned before a sort or a saved edit, because both call notifyDataSetChanged on it
	 * directly.
	 */
	public static CustomerAdapter customerAdapter;
	/**
	 * One direction flag per sort key. false sorts descending, and each use flips the flag, so
	 * picking the same key again reverses the order.
	 */
	private boolean sortDateAsc, sortOrderAsc, sortSalesAsc, sortDueAsc,
			sortVisitAsc, sortDistanceAsc;
	protected static float dueTotal, salesTotal;
	private String listUrl;
	protected String filterUserName;
	/**
	 * Passed unchanged to onFilter; this class never sets it away from -1.
	 */
	public int statusId = -1;
	/**
	 * Marker list that showMap rebuilds from scratch on each call.
	 */
	public String mapHtml = "";

	/**
	 * Six photo slots in the order door, display, product, poster, competitive, other. In the add
	 * dialog each slot holds "," when empty or "file," when a photo has been taken, so joining the
	 * slots gives one field per slot, e.g. ",a.jpg,,,,," when only slot 1 is filled.
	 */
	private static String addPhotoUrls[] = new String[6];
	/**
	 * Edit dialog: photo names taken by position from the customer's stored comma list, and ""
	 * where a slot has none.
	 */
	private static String originalPhotoUrls[] = new String[6];
	/**
	 * Edit dialog: "" for an untouched slot, "file," for a newly taken photo, and "," for a
	 * deleted one.
	 */
	private static String newPhotoUrls[] = new String[6];
	/**
	 * Built by the edit submit handler: photoUrls is the full list sent to the server, and
	 * updatedPhotoUrls holds only the new photos to upload.
	 */
	private static String photoUrls, updatedPhotoUrls = "";
	/**
	 * Indexed like the photo slots and rebuilt by each dialog, so setPhoto always targets the
	 * dialog opened most recently.
	 */
	private static ImageView[] photoViews, photoDeleteViews;
	private static int[] photoResIds;
	private static String[] photoLabels;

	/**
	 * Edit dialog position. It starts as the customer's stored GPS point and is replaced only by a
	 * successful relocate.
	 */
	private static double latitude, longitude;
	private static TextView typeView, sizeView;
	private static TextView statusView, paymentView;
	/**
	 * Picker results read by the submit checks. -1 means nothing chosen and blocks submit.
	 */
	private static int status, paymentMethodId = -1, customerType = -1, customerSize = -1;
	private static EditText nameEdit, addressEdit, contactEdit, phoneEdit, remarkEdit;
	private static TextView userView;
	/**
	 * Shared by the filter dialog, where 0 means all users, and by the add and edit dialogs, where
	 * 0 means no user yet and blocks submit.
	 */
	protected static int userId;
	/**
	 * Location polling used by the add dialog; refreshRunnable reposts itself until stopRunnable
	 * or a dismiss removes it.
	 */
	private static Handler handler;
	private static Runnable refreshRunnable;
	private static Runnable stopRunnable;

	public CustomerBase(Activity activity) {
		super(activity);
	}

	@Override
	public View createView() {
		// Scopes the list URL to the user: without the management right the server is asked only
		// for this user's customers, otherwise for all of them. The same listUrl forms the cache
		// key and the checksum URL.
		listUrl = "/customer/list";
		if (!DbHelper.getSettingValue("rights", "").contains("客户管理")) {
			listUrl += "?user_id=" + MainActivity.userId;
		} else {
			listUrl += "?user_id=all";
		}

		View view = View.inflate(activity, R.layout.customer_list, null);
		listView = (PullToRefreshListView) view.findViewById(R.id.lv_customer_list);

		// Both pull directions run the same RefreshTask, which ends with a checksum check rather
		// than a forced reload.
		listView.setOnRefreshListener(new OnRefreshListener2<ListView>()  {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				new RefreshTask(refreshView).execute();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				new RefreshTask(refreshView).execute();
			}
		});

		loadingLayout = (RelativeLayout) view.findViewById(R.id.rl_loading);
		noDataLayout = (RelativeLayout) view.findViewById(R.id.rl_no_data);

		titleLayout = (LinearLayout) view.findViewById(R.id.customer_list_title);
		menuLayout = (LinearLayout) view.findViewById(R.id.customer_list_menu);

		userNameView = (TextView) view.findViewById(R.id.customer_list_user);
		userNameView.setTextSize(MainActivity.textSizePx-2);
		// Only users whose rights setting contains the management marker see the user name label.
		if (DbHelper.getSettingValue("rights", "").contains("客户管理")) {
			userNameView.setVisibility(View.VISIBLE);
		}

		quantityView = (TextView) view.findViewById(R.id.customer_list_quantity);
		quantityView.setTextSize(MainActivity.textSizePx-2);

		mapView = (TextView) view.findViewById(R.id.customer_list_map);
		mapView.setTextSize(MainActivity.textSizePx-2);

		sortView = (TextView) view.findViewById(R.id.customer_list_sort);
		sortView.setTextSize(MainActivity.textSizePx-2);

		filterView = (TextView) view.findViewById(R.id.customer_list_filter);
		filterView.setTextSize(MainActivity.textSizePx-2);

		TextView betweenView = (TextView) view.findViewById(R.id.customer_list_between);
		betweenView.setTextSize(MainActivity.textSizePx-2);

		if (DbHelper.getSettingValue("rights", "").contains("客户管理")) {
			userNameView.setVisibility(View.VISIBLE);
		}

		fromDateView = (TextView) view.findViewById(R.id.customer_list_from_date);
		fromDateView.setTextSize(MainActivity.textSizePx-2);
		toDateView = (TextView) view.findViewById(R.id.customer_list_to_date);
		toDateView.setTextSize(MainActivity.textSizePx-2);

		// Default range: first to last day of the current month
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.MONTH, 0);
		calendar.set(Calendar.DATE, 1);
		// getActualMaximum gives the last day of the current month, e.g. 30 in April, so the
		// labels start as the 1st through the 30th; reloadCustomers later overwrites them with the
		// server's dates.
		final String fromDate = sdf.format(calendar.getTime());
		fromDateView.setText(fromDate);
		calendar.set(Calendar.DATE, calendar.getActualMaximum(Calendar.DATE));
		final String toDate = sdf.format(calendar.getTime());
		toDateView.setText(toDate);

		// The filter dialog is seeded from the list's date labels. Its pickers write straight back
		// to those labels, so a picked date stays even if the dialog is cancelled.
		filterView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setCustomTitle(ViewUtils.createBoldTextView(activity, "筛选客户"));

				View dialogView = View.inflate(activity, R.layout.customer_filter, null);
				final TextView fromDateView2 = (TextView) dialogView.findViewById(R.id.tv_customer_filter_from_date);
				fromDateView2.setText(CustomerBase.this.fromDateView.getText().toString().trim());
				final TextView toDateView2 = (TextView) dialogView.findViewById(R.id.tv_customer_filter_to_date);
				toDateView2.setText(CustomerBase.this.toDateView.getText().toString().trim());
				final TextView userView2 = (TextView) dialogView.findViewById(R.id.tv_customer_filter_user);
				if (DbHelper.getSettingValue("rights", "").contains("客户管理")) {
					dialogView.findViewById(R.id.ll_user).setVisibility(View.VISIBLE);
				}

				// userId 0 means no user has been picked yet. Managers start at all users, which
				// keeps 0; everyone else is pinned to their own id, parsed from
				// MainActivity.userId, and Integer.parseInt throws NumberFormatException if that
				// id is not numeric.
				if (userId == 0) {
					if (DbHelper.getSettingValue("rights", "").contains("客户管理")) {
						userView2.setText("全部用户");
						userId = 0;
					} else {
						userView2.setText(DbHelper.getSettingValue("username", ""));
						userId = Integer.parseInt(MainActivity.userId);
					}
				} else {
					// A user was picked earlier, so the dialog shows the name already on the list
					// header.
					userView2.setText(CustomerBase.this.userNameView.getText().toString().trim());
				}

				fromDateView2.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Calendar c = Calendar.getInstance();
						// The picker opens on today's date, not on the date currently shown.
						new DatePickerDialog(activity,
								new OnDateSetListener() {
									@Override
									public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
										String from_month, from_day;
										if (month + 1 < 10) {
											from_month = "0" + (month + 1);
										} else {
											from_month = month + 1 + "";
										}
										from_day = dayOfMonth + "";
										if (dayOfMonth < 10) {
											from_day = "0" + from_day;
										}
										// DatePicker months are zero-based, so one is added and
										// one-digit months and days get a leading zero: picking
										// year 2024, month 2, day 7 gives "2024-03-07", and the
										// end date is reset to day daysInMonth(2024, 3) of the
										// same month.
										final String fromDate = year + "-" + from_month + "-" + from_day;
										final String toDate = year + "-" + from_month + "-" + DateUtils.daysInMonth(year, month + 1);

										CustomerBase.this.fromDateView.setText(fromDate);
										fromDateView2.setText(fromDate);
										CustomerBase.this.toDateView.setText(toDate);
										toDateView2.setText(toDate);
									}
								}, c.get(Calendar.YEAR),
								c.get(Calendar.MONTH),
								c.get(Calendar.DATE)
						).show();
					}
				});

				toDateView2.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Calendar c = Calendar.getInstance();
						new DatePickerDialog(activity,
								new OnDateSetListener() {
									@Override
									public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
										String to_month;
										if (month + 1 < 10) {
											to_month = "0" + (month + 1);
										} else {
											to_month = month + 1 + "";
										}
										// The end date always becomes the last day of the picked
										// month, whichever day was tapped.
										final String toDate = year + "-" + to_month + "-" + DateUtils.daysInMonth(year, month + 1);

										CustomerBase.this.toDateView.setText(toDate);
										toDateView2.setText(toDate);
									}
								}, c.get(Calendar.YEAR),
								c.get(Calendar.MONTH),
								c.get(Calendar.DATE)
						).show();
					}
				});

				userView2.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// A choice updates the list header, the dialog label and userId at once,
						// before the dialog is confirmed.
						new ChoiceDialog(activity, "选择用户")
								.showChoices(GlobalConfig.salespersonFilterIds, GlobalConfig.salespersonFilterNames, new ChoiceDialog.OnChoiceListener() {
									@Override
									public void onChoose(String id, String name) {
										userNameView.setText(name);
										userView2.setText(name);
										userId = Integer.parseInt(id);
									}

									@Override
									public void onCancel() {
									}
								});
					}
				});

				builder.setView(dialogView);
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Converts the labels to epoch-second bounds. A label shorter than ten
						// characters, which cannot be a full yyyy-MM-dd, falls back to 0 for the
						// start and to the current time for the end.
						String date1 = fromDateView2.getText().toString().trim();
						String date2 = toDateView2.getText().toString().trim();
						String fromTimeS = "";
						String toTimeS = "";
						if (!LabelUtils.isBlank(date1) && date1.length() >= 10) {
							fromTimeS = DateUtils.toUnixSeconds(date1, "yyyy-MM-dd");
						} else {
							fromTimeS = "0";
						}
						// The end date is inclusive, so add one day
						if (!LabelUtils.isBlank(date2) && date2.length() >= 10) {
							toTimeS = DateUtils.toUnixSeconds(date2, "yyyy-MM-dd");
							// Epoch seconds T for the end date become T + 86400, the start of the
							// next day, so every moment of the chosen last day falls before the
							// bound.
							toTimeS = (Integer.parseInt(toTimeS) + 86400) + "";
						} else {
							toTimeS = (int) (System.currentTimeMillis() / 1000) + "";
						}
						int fromTime = Integer.parseInt(fromTimeS);
						int toTime = Integer.parseInt(toTimeS);
						// Always passes the full static list, so each filter starts from all
						// customers instead of from the result of the previous filter.
						onFilter(customers, statusId, userId, fromTime, toTime);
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
	 * Empty hook. It receives the full list, the status id, a user id where 0 means all users, and
	 * epoch-second bounds whose end has already been pushed one day past the chosen end date.
	 */
	public void onFilter(ArrayList<CustomerInfo> customers, int statusId, int userId, int fromTime, int toTime) {
	}

	@Override
	public void loadData() {
		super.loadData();

		// Downloads the initial data when the salesperson lists are missing, because the pickers
		// and filters read them from GlobalConfig.
		if (GlobalConfig.salespersonIds == null) {
			MainActivity.downloadInitData();
		}

		// The cache key includes MainActivity.userId in addition to listUrl, so each user has a
		// separate cached response.
		String helperUrl = MainActivity.serverDomain + MainActivity.userId + listUrl + "&client=android";
		String cachedData = helper.getString(Md5Utils.md5(helperUrl));

		// With no cached response the list is fetched in full; otherwise the cached list is shown
		// at once and the checksum check decides whether to fetch again.
		if (LabelUtils.isBlank(cachedData)) {
			reloadCustomers();
		} else {
			// Takes the text after the customers key and drops its last character, the closing
			// brace of the outer object: '{"from_date":..,"customers":[..]}' gives '[..]'. This
			// only works while customers is the last key in the response.
			String[] customersCount = cachedData.split("\"customers\":");
			parseCustomers(customersCount[1].substring(0, customersCount[1].length()-1));
			System.gc();
			checkMd5Update();
		}
	}

	/**
	 * Empty hook that parseCustomers calls after a successful parse, once the loading overlay is
	 * hidden and the tabs are enabled again.
	 */
	public void onDataLoaded() {

	}

	/**
	 * Returns true only when CALL_PHONE has been granted to this app or to its caller.
	 */
	private static boolean hasCallPermission(Context context) {
		int per = context.checkCallingOrSelfPermission("android.permission.CALL_PHONE");
		if (per == PackageManager.PERMISSION_GRANTED) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Each picker writes the chosen name into its label and the parsed id into the shared field
	 * that the submit checks read. Cancel leaves both unchanged, and ids must be numeric strings
	 * or parseInt throws.
	 */
	protected static void showPaymentPicker(Activity activity) {
		new ChoiceDialog(activity, "选择结算方式").showChoices(
				GlobalConfig.customerPayTypeIds,
				GlobalConfig.customerPayTypeNames, new OnChoiceListener() {
					@Override
					public void onChoose(String id, String name) {
						paymentView.setText(name);
						paymentMethodId = Integer.parseInt(id);
					}

					@Override
					public void onCancel() {
					}
				});
	}

	public static void showStatusPicker(Activity activity) {
		new ChoiceDialog(activity, "选择状态").showChoices(
				GlobalConfig.statusIds,
				GlobalConfig.statusNames, new OnChoiceListener() {
					@Override
					public void onChoose(String id, String name) {
						statusView.setText(name);
						status = Integer.parseInt(id);
					}
					@Override
					public void onCancel() {
					}
				});
	}

	/**
	 * Sets the shared userId, which the edit and add submissions send as the owning user.
	 */
	public static void showUserPicker(Activity activity) {
		new ChoiceDialog(activity, "选择用户").showChoices(
				GlobalConfig.salespersonIds,
				GlobalConfig.salespersonNames, new OnChoiceListener() {
					@Override
					public void onChoose(String id, String name) {
						userView.setText(name);
						userId = Integer.parseInt(id);
					}
					@Override
					public void onCancel() {
					}
				});
	}

	public static void showTypePicker(Activity activity) {
		new ChoiceDialog(activity, "选择客户类型").showChoices(
				GlobalConfig.customerTypeIds,
				GlobalConfig.customerTypeNames, new OnChoiceListener() {
					@Override
					public void onChoose(String id, String name) {
						typeView.setText(name);
						customerType = Integer.parseInt(id);
					}
					@Override
					public void onCancel() {
					}
				});
	}

	protected static void showSizePicker(Activity activity) {
		new ChoiceDialog(activity, "选择客户规模").showChoices(
				GlobalConfig.customerSizeIds,
				GlobalConfig.customerSizeNames, new OnChoiceListener() {
					@Override
					public void onChoose(String id, String name) {
						sizeView.setText(name);
						customerSize = Integer.parseInt(id);
					}
					@Override
					public void onCancel() {
					}
				});
	}


	/**
	 * Opens the full-screen edit form for MainActivity.currentCustomer, seeding every field and
	 * the shared picker state from it. Submit validates the fields, sends /customer/update and, on
	 * code 200, copies the values back into the same CustomerInfo, uploads the new photos and
	 * redraws that customer's row.
	 */
	private void showEditDialog() {
		final Dialog dialog = new Dialog(activity, android.R.style.Theme_DeviceDefault_Light);

		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.customer_update);
		Window window = dialog.getWindow();
		window.setGravity(Gravity.LEFT);
		window.setWindowAnimations(R.style.dialog_animation);

		TextView titleText = (TextView) dialog.findViewById(R.id.tv_title);
		titleText.setText("修改客户");
		titleText.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		// Loads the init data when the payment types are missing, since the pickers read their
		// lists from GlobalConfig.
		if (GlobalConfig.customerPayTypeNames == null) {
			MainActivity.loadInitData();
		}

		// Clears the slot state left by an earlier edit, so submit compares only this customer's
		// photos.
		for (int i = 0; i < 6; i++) {
			newPhotoUrls[i] = "";
			originalPhotoUrls[i] = "";
		}

		currentCustomer = MainActivity.currentCustomer;
		// Keeps the customer's own position unless relocated in this dialog
		latitude = currentCustomer.gps_latitude;
		longitude = currentCustomer.gps_longitude;

		nameEdit = (EditText) dialog.findViewById(R.id.et_customer_update_name);
		nameEdit.setText(currentCustomer.name);

		userView = (TextView) dialog.findViewById(R.id.et_customer_update_user);
		userView.setText(currentCustomer.getUserName());
		// Starts from the customer's owner; the rights check below may replace it with the
		// logged-in user.
		userId = currentCustomer.user_id;

		statusView = (TextView) dialog.findViewById(R.id.et_customer_update_status);
		statusView.setText(LabelUtils.getStatusName(currentCustomer.getStatus()));
		status = currentCustomer.status;

		paymentView = (TextView) dialog.findViewById(R.id.et_customer_update_payment);
		paymentView.setText("" + currentCustomer.getPayment_method());
		paymentMethodId = currentCustomer.payment_method_id;

		typeView = (TextView) dialog.findViewById(R.id.et_customer_update_type);
		typeView.setText(LabelUtils.getTypeName(currentCustomer.getType()));
		customerType = currentCustomer.type;

		sizeView = (TextView) dialog.findViewById(R.id.et_customer_update_size);
		sizeView.setText(LabelUtils.getGradeName(currentCustomer.getSize()));
		customerSize = currentCustomer.size;

		addressEdit = (EditText) dialog.findViewById(R.id.et_customer_update_address);
		addressEdit.setText(currentCustomer.address);

		contactEdit = (EditText) dialog.findViewById(R.id.et_customer_update_contact);
		contactEdit.setText(currentCustomer.contact);

		phoneEdit = (EditText) dialog.findViewById(R.id.et_customer_update_phone);
		phoneEdit.setText(currentCustomer.phone);

		remarkEdit = (EditText) dialog.findViewById(R.id.et_customer_update_remark);
		remarkEdit.setText(currentCustomer.remark);

		// Kept in the same order as photoResIds, so setPhoto can map the view id of a taken photo
		// back to its slot index.
		photoViews = new ImageView[]{
				(ImageView) dialog.findViewById(R.id.customer_photo_door),
				(ImageView) dialog.findViewById(R.id.customer_photo_display),
				(ImageView) dialog.findViewById(R.id.customer_photo_product),
				(ImageView) dialog.findViewById(R.id.customer_photo_poster),
				(ImageView) dialog.findViewById(R.id.customer_photo_competitive),
				(ImageView) dialog.findViewById(R.id.customer_photo_other)
		};
		photoDeleteViews = new ImageView[]{
				(ImageView) dialog.findViewById(R.id.customer_photo_door_del),
				(ImageView) dialog.findViewById(R.id.customer_photo_display_del),
				(ImageView) dialog.findViewById(R.id.customer_photo_product_del),
				(ImageView) dialog.findViewById(R.id.customer_photo_poster_del),
				(ImageView) dialog.findViewById(R.id.customer_photo_competitive_del),
				(ImageView) dialog.findViewById(R.id.customer_photo_other_del)
		};
		photoResIds = new int[]{
				R.id.customer_photo_door,
				R.id.customer_photo_display,
				R.id.customer_photo_product,
				R.id.customer_photo_poster,
				R.id.customer_photo_competitive,
				R.id.customer_photo_other
		};

		// Appended to the customer name to caption a photo, e.g. the customer name followed by " :
		// 门头" for slot 0.
		photoLabels = new String[]{
				" : 门头", " : 陈列", " : 产品", " : 广告", " : 竞品", " : 其它"
		};

		final String photoNames[] = { "customer_photo_door", "customer_photo_display", "customer_photo_product", "customer_photo_poster", "customer_photo_competitive", "customer_photo_other" };

		View morePhotoView = dialog.findViewById(R.id.more_photo_view);
		View morePhotoTitleView = dialog.findViewById(R.id.rl_more);
		ImageView morePhotoArrow = (ImageView) dialog.findViewById(R.id.more_photo_arrow);
		// Binds the collapsible section that holds the additional photo slots.
		ViewUtils.bindCollapsibleAlt(morePhotoView, morePhotoTitleView, morePhotoArrow);

		// Splitting "a.jpg,,c.jpg" fills slots 0 and 2 and leaves slot 1 as "". String.split drops
		// trailing empty fields, so the remaining slots keep the "" set above.
		if (!LabelUtils.isBlank(currentCustomer.photo)) {
			String tempOriginalArray[] = currentCustomer.photo.split(",");

			for (int i = 0; i < tempOriginalArray.length; i++) {
				originalPhotoUrls[i] = tempOriginalArray[i];
			}
		}

		if (newPhotoUrls.length > 0) {
			for (int i = 0; i < 6; i++) {
				final int position = i;
				// By default a tap opens the photo source dialog, captioned with the name
				// currently typed plus the slot label.
				photoViews[i].setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						PhotoUtils.showPhotoSourceDialog(photoResIds[position], "customer", "yes", nameEdit.getText().toString().trim() + photoLabels[position]);
					}
				});

				// Existing photo: show it, allow viewing and deleting
				if (!LabelUtils.isBlank(originalPhotoUrls[i]) && originalPhotoUrls[i].length() > 4) {
					// Existing photos load from serverDomain/data/companyLetter/customer/name. The
					// length check skips entries of four characters or fewer.
					String urlToLoad = MainActivity.serverDomain + "/data/" + MainActivity.companyLetter + "/customer/" + originalPhotoUrls[i];
					x.image().bind(photoViews[i], urlToLoad);

					photoDeleteViews[i].setVisibility(View.VISIBLE);

					// Replaces the default tap action: an existing photo opens the viewer instead
					// of the camera.
					photoViews[i].setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							PhotoUtils.showPhotoPager(activity, "customer", "", originalPhotoUrls[position]);
						}
					});

					// Deleting marks the slot "," in both arrays and restores the camera icon. A
					// later tap opens the source dialog captioned with the stored customer name
					// only.
					photoDeleteViews[i].setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							photoViews[position].setScaleType(ImageView.ScaleType.FIT_CENTER);
							photoViews[position].setImageResource(R.mipmap.icon_camera_large);
							photoDeleteViews[position].setVisibility(View.GONE);
							addPhotoUrls[position] = ",";
							newPhotoUrls[position] = ",";
							photoViews[position].setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									PhotoUtils.showPhotoSourceDialog(photoResIds[position], "customer", "yes", currentCustomer.name);
								}
							});
						}
					});

				}
			}
		}

		// Only users whose rights check out may pick another user
		String companyRights = DbHelper.getSettingValue("rights", "");
		// Accepts the rights only when the md5 of the rights string plus a fixed suffix equals the
		// stored md5rights value. Otherwise the user label is pinned to the logged-in user and has
		// no picker.
		if (companyRights.contains("客户管理")
				&& Md5Utils.md5(companyRights + "<RIGHTS_SALT>").equals(DbHelper.getSettingValue("md5rights", ""))) {
			userView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showUserPicker(activity);
				}
			});
		} else {
			userView.setText(DbHelper.getSettingValue("username", ""));
			// A missing user_id setting falls back to "0", which gives userId 0, and submit then
			// refuses to send.
			userId = Integer.parseInt(DbHelper.getSettingValue("user_id", "0"));
		}

		paymentView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showPaymentPicker(activity);
			}
		});

		typeView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showTypePicker(activity);
			}
		});

		sizeView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showSizePicker(activity);
			}
		});

		statusView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showStatusPicker(activity);
			}
		});

		TextView relocateView = (TextView) dialog.findViewById(R.id.tv_customer_update_relocate);
		relocateView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Relocation takes the device's current position only when both coordinates are
				// non-zero; otherwise the stored position stays.
				if (MainActivity.latitude != 0 && MainActivity.longitude != 0) {
					latitude = MainActivity.latitude;
					longitude = MainActivity.longitude;
					ToastUtils.showToast(activity, "重新定位成功, 提交后生效");
				} else {
					ToastUtils.showToast(activity, "未获取到位置信息,  位置未变");
				}
			}
		});

		dialog.findViewById(R.id.btn_cancel).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		final Button submitButton = (Button) dialog.findViewById(R.id.btn_submit);
		submitButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Build the full photo list and collect the newly taken photos for upload
				updatedPhotoUrls = "";
				photoUrls = "";
				// Builds one entry per slot. With originals ["a.jpg","",...] and slot 1 newly set
				// to "x.jpg,", photoUrls starts "a.jpg,x.jpg," and "x.jpg," plus one more comma is
				// added to updatedPhotoUrls for upload.
				for (int i = 0; i < 6; i++) {
					if (LabelUtils.isBlank(newPhotoUrls[i])) {
						if (!LabelUtils.isBlank(originalPhotoUrls[i])) {
							photoUrls += originalPhotoUrls[i] + ",";
						} else {
							photoUrls += ",";
						}
					}
					else {
						photoUrls += newPhotoUrls[i];

						// A new entry equal to the stored one is not queued, so the same file is
						// not uploaded again.
						if (!newPhotoUrls[i].equals(originalPhotoUrls[i])) {
							updatedPhotoUrls += newPhotoUrls[i] + ",";
						}
					}
				}

				String name = nameEdit.getText().toString().trim();
				String address = addressEdit.getText().toString().trim();
				String contact = contactEdit.getText().toString().trim();
				String phone = phoneEdit.getText().toString().trim();

				// Checks run in this order, and the first failure shows its message and sends
				// nothing.
				if (LabelUtils.isBlank(name)) {
					ToastUtils.showToast(activity, "请输入客户名称");
				}
				else if (userId == 0) {
					ToastUtils.showToast(activity, "请选择用户");
				}
				else if (paymentMethodId == -1) {
					ToastUtils.showToast(activity, "请选择结算方式");
				}
				else if (customerType == -1) {
					ToastUtils.showToast(activity, "请选择客户类型");
				}
				else if (customerSize == -1) {
					ToastUtils.showToast(activity, "请选择客户规模");
				}
				else if (LabelUtils.isBlank(address)) {
					ToastUtils.showToast(activity, "请输入客户地址");
				}
				else if (LabelUtils.isBlank(contact)) {
					ToastUtils.showToast(activity, "请输入客户联系人");
				}
				else if (LabelUtils.isBlank(phone)) {
					ToastUtils.showToast(activity, "请输入客户电话");
				}
				else {
					// Disables the button until the response arrives, so a second tap cannot send
					// the update twice; every path except codes 200 and 300 enables it again.
					submitButton.setText("正在提交...");
					submitButton.setEnabled(false);

					String urlUpdate = MainActivity.serverDomain + "/customer/update";
					RequestParams params = new RequestParams(urlUpdate);
					params.addBodyParameter("id", "" + currentCustomer.customer_id);
					params.addBodyParameter("user_id", userId + "");
					params.addBodyParameter("name", nameEdit.getText().toString().trim());
					params.addBodyParameter("address", addressEdit.getText().toString().trim());
					params.addBodyParameter("phone", phoneEdit.getText().toString().trim());
					params.addBodyParameter("contact", contactEdit.getText().toString().trim());
					params.addBodyParameter("status", status + "");
					params.addBodyParameter("payment_method_id", paymentMethodId + "");
					params.addBodyParameter("type", customerType + "");
					params.addBodyParameter("size", customerSize + "");
					// Coordinates are sent only when both are non-zero, so a customer without a
					// position does not get 0,0 stored.
					if (latitude != 0 && longitude != 0) {
						params.addBodyParameter("gps_latitude", latitude + "");
						params.addBodyParameter("gps_longitude", longitude + "");
					}
					params.addBodyParameter("photo", photoUrls);
					params.addBodyParameter("remark", remarkEdit.getText().toString().trim());
					params.addBodyParameter("client", "android");

					x.http().get(params, new org.xutils.common.Callback.CommonCallback<String>() {
						@Override
						public void onSuccess(String result) {
							JSONObject jsonObject;
							try {
								jsonObject = new JSONObject(result);
								// 200 applies the change locally, 300 just closes the dialog, and
								// every other code shows its message and leaves the form open for
								// another try.
								switch (jsonObject.getInt("response_code")) {
									case 200:
										// Writes the submitted values into the shared CustomerInfo
										// so the list and any later dialogs see them without a
										// reload.
										currentCustomer.user_id = userId;
										currentCustomer.name = nameEdit.getText().toString().trim();
										currentCustomer.address = addressEdit.getText().toString().trim();
										currentCustomer.phone = phoneEdit.getText().toString().trim();
										currentCustomer.contact = contactEdit.getText().toString().trim();
										currentCustomer.status = status;
										currentCustomer.payment_method_id = paymentMethodId;
										currentCustomer.type = customerType;
										currentCustomer.size = customerSize;
										currentCustomer.gps_latitude = latitude;
										currentCustomer.gps_longitude = longitude;
										currentCustomer.photo = photoUrls;
										currentCustomer.remark = remarkEdit.getText().toString().trim();
										customerAdapter.notifyDataSetChanged();

										// Uploads only when at least one slot holds a new photo.
										if (!LabelUtils.isBlank(updatedPhotoUrls)) {
											PhotoUploader.uploadPhotos(activity, "customer", updatedPhotoUrls);
										}

										dialog.dismiss();
										// Redraws only the row that shows this customer, and only
										// if that row is on screen.
										refreshItem(listView, currentCustomer);
										break;

									case 300:
										ToastUtils.showToast(activity, "客户未修改");
										dialog.dismiss();
										break;

									case 400:
										ToastUtils.showToast(activity, "修改失败: 填写不完整");
										submitButton.setEnabled(true);
										submitButton.setText("提交");
										break;

									case 500:
										ToastUtils.showToast(activity, "修改失败: 客户名称已存在");
										submitButton.setEnabled(true);
										submitButton.setText("提交");
										break;

									default:
										ToastUtils.showToast(activity, "结果未知");
										submitButton.setEnabled(true);
										submitButton.setText("提交");
										break;
								}
							} catch (JSONException e) {
								LogUtils.info("JSON解析错误: CustomerBase解析修改客户数据出错");
								e.printStackTrace();
								// On a malformed response the form stays open and can be submitted
								// again.
								submitButton.setEnabled(true);
								submitButton.setText("提交");
							}
						}
						@Override
						public void onFinished() {
						}
						@Override
						public void onError(Throwable arg0, boolean arg1) {
							// A network error re-enables the button without showing a message.
							submitButton.setText("提交");
							submitButton.setEnabled(true);
						}

						@Override
						public void onCancelled(Callback.CancelledException cex) {
						}
					});
				}
			}
		});

		dialog.show();
	}

	/**
	 * Shows the current customer as a single marker on a map, centered on its Baidu coordinates.
	 */
	private void showLocationMap() {
		final Dialog dialog = new Dialog(activity, android.R.style.Theme_DeviceDefault_Light);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.baidu_map);
		Window window = dialog.getWindow();
		window.setGravity(Gravity.LEFT);
		window.setWindowAnimations(R.style.dialog_animation);
		TextView titleText = (TextView) dialog.findViewById(R.id.tv_title);
		titleText.setText("客户位置");
		titleText.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		currentCustomer = MainActivity.currentCustomer;
		// Builds one marker entry: a red title span, HTML line-broken details and a point written
		// as "longitude|latitude". Every text field goes through encodeMapText so it cannot break
		// out of the quoted strings.
		String mapHtml = "{title:\"<span style='color:#FF0000'>" + encodeMapText(currentCustomer.name)
				+ "</span>\", content:\"<br>联系人:" + encodeMapText(currentCustomer.contact)
				+ "<br>地址:" + encodeMapText(currentCustomer.address) + "<br>电话:" + encodeMapText(currentCustomer.phone)
				+ "<br>用户:" + encodeMapText(currentCustomer.salesperson)
				+ "<br>开发日期:" + encodeMapText(currentCustomer.getAddDateString()) + "<br>\", point:\""
				+ currentCustomer.baidu_longitude + "|" + currentCustomer.baidu_latitude
				+ "\",isOpen:0,icon:{w:21,h:21,l:0,t:0,x:6,lb:5}},\n";

		MapUtils.loadBaiduMap((WebView) dialog.findViewById(R.id.wv_content), currentCustomer.baidu_longitude, currentCustomer.baidu_latitude,
				mapHtml, "17");

		dialog.show();
	}

	// Encodes plain text for use inside the HTML of a double-quoted map marker string
	private static String encodeMapText(Object value) {
		// HTML-encoding runs first, so quotes and angle brackets become entities and cannot end
		// the string: He said "hi" becomes He said &quot;hi&quot;. Backslashes are doubled before
		// the \r, \n and separator escapes are added, so those new backslashes are not doubled
		// too. String.valueOf turns null into "null".
		return TextUtils.htmlEncode(String.valueOf(value))
				.replace("\\", "\\\\")
				.replace("\r", "\\r")
				.replace("\n", "\\n")
				.replace("\u2028", "\\u2028")
				.replace("\u2029", "\\u2029");
	}

	/**
	 * Receives the view id that was passed to PhotoUtils.showPhotoSourceDialog, finds the slot
	 * with that id and binds the photo there. Nothing happens when no slot matches, and
	 * photoResIds must already be set by an open add or edit dialog.
	 */
	public static void setPhoto(int i, String label, String fileName, Bitmap bitmap) {
		for (int j = 0; j < 6; j++) {
			if (i == photoResIds[j]) {
				bindPhotoView(photoViews[j], photoDeleteViews[j], label, fileName, bitmap, photoResIds[j], j);
				break;
			}
		}
	}

	private void callPhone(Activity activity, String number) {
		// Numbers of six characters or fewer are rejected. ACTION_CALL dials at once instead of
		// opening the dialer, which is why the CALL_PHONE permission is checked first.
		if (number.length() > 6) {
			if (hasCallPermission(activity)) {
				try {
					Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
					activity.startActivity(intent);
				} catch (SecurityException e) {
					LogUtils.info("权限错误: CustomerBase拨打客户电话权限不足");
					e.printStackTrace();
				}
			} else {
				ToastUtils.showToast(activity, "请设置电话权限后再试");
			}
		} else {
			ToastUtils.showToast(activity, "无效的电话号码");
		}
	}

	/**
	 * Collapses the row's action menu to height 0 and makes the name label toggle it. The open
	 * height is the menu's measured height plus two lines of text.
	 */
	public static void toggleMenu(final View view) {
		TextView tv = new TextView(activity);
		// measure(0, 0) measures with UNSPECIFIED constraints, giving the natural height of one
		// empty line of text in the default style.
		tv.measure(0, 0);
		final int height_text = tv.getMeasuredHeight();

		view.findViewById(R.id.ll_customer_menu).measure(0, 0);
		final int menuHeight = view.findViewById(R.id.ll_customer_menu).getMeasuredHeight() + height_text * 2;
		final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.findViewById(R.id.ll_customer_menu).getLayoutParams();
		params.height = 0;
		view.findViewById(R.id.ll_customer_menu).setLayoutParams(params);

		view.findViewById(R.id.tv_customer_name).setOnClickListener(new OnClickListener() {
			// State that belongs to this one listener, so each row tracks its own open or closed
			// state.
			android.animation.ValueAnimator mAnimator = null;
			boolean opened = false;

			// Animates the menu height open or closed
			private void toggle(boolean open) {
				// Receives the current state: false animates from 0 up to menuHeight and marks the
				// menu opened, and true animates back down to 0.
				if (open) {
					mAnimator = android.animation.ValueAnimator.ofInt(new int[]{menuHeight, 0});
					opened = false;
				} else {
					mAnimator = android.animation.ValueAnimator.ofInt(new int[]{0, menuHeight});
					opened = true;
				}

				mAnimator.addUpdateListener(new android.animation.ValueAnimator.AnimatorUpdateListener()  {
					@Override
					public void onAnimationUpdate(android.animation.ValueAnimator animation) {
						Integer value = (Integer) animation.getAnimatedValue();
						params.height = value;
						view.findViewById(R.id.ll_customer_menu).setLayoutParams(params);
					}
				});

				mAnimator.addListener(new android.animation.Animator.AnimatorListener()  {
					@Override
					public void onAnimationStart(android.animation.Animator animator) {
					}

					@Override
					public void onAnimationEnd(android.animation.Animator animator) {
						// Sets the arrow only when the animation ends, so it matches the final
						// state.
						if (opened) {
							((ImageView) view.findViewById(R.id.iv_arrow)).setImageResource(R.mipmap.arrow_up_close);
						} else {
							((ImageView) view.findViewById(R.id.iv_arrow)).setImageResource(R.mipmap.arrow_down_open);
						}
					}

					@Override
					public void onAnimationCancel(android.animation.Animator animator) {
					}

					@Override
					public void onAnimationRepeat(android.animation.Animator animator) {
					}
				});
				mAnimator.setDuration(200L);
				mAnimator.start();
			}

			@Override
			public void onClick(View v) {
				toggle(opened);
			}
		});

	}

	public static void showDistance(View view, CustomerInfo info) {
		// Without a known device position the label is left as it was. Otherwise it shows the
		// compass direction, the clock direction and the distance in meters to the customer's GPS
		// point.
		if (MainActivity.latitude != 0.0 && MainActivity.longitude != 0.0) {
			((TextView) view.findViewById(R.id.tv_location)).setTextSize(MainActivity.textSizePx - 2);
			((TextView) view.findViewById(R.id.tv_location))
					.setText(MapUtils.getCompassDirection(MainActivity.latitude, MainActivity.longitude, info.gps_latitude,
							info.gps_longitude)
							+ MapUtils.getClockDirection(MainActivity.latitude, MainActivity.longitude, info.gps_latitude,
							info.gps_longitude)
							+ MapUtils.distanceMeters(MainActivity.latitude, MainActivity.longitude, info.gps_latitude,
							info.gps_longitude) + "米");
		}
	}

	/**
	 * Caches the row's view lookups in the view tag so a recycled row does not search for them
	 * again.
	 */
	static class ViewHolder {
		public LinearLayout menuLayout;
		public LinearLayout infoLayout;
		public TextView locationView;
		public ImageView arrowView;
	}

	public static void fillCustomerInfo(Activity activity, View view, CustomerInfo info) {
		String lastVisitDays;
		String middlePoint = activity.getResources().getString(R.string.circle);

		// Integer division gives whole days since the last visit: 266400 seconds (3 days 2 hours)
		// shows as 3 days. A last_visit of 0 means there has never been a visit.
		if (info.last_visit != 0) {
			lastVisitDays = (System.currentTimeMillis() / 1000 - info.last_visit) / 24 / 60 / 60 + "天前";
		} else {
			lastVisitDays = ":从未";
		}

		TextView nameView = (TextView) view.findViewById(R.id.tv_customer_name);
		nameView.setTextSize(MainActivity.textSizePx + 2);
		nameView.setText(info.name);

		// A due amount above 1 gets the highlighted layout that includes it. The amounts are
		// rounded with Math.round but kept as double, so 1250.4 prints as "1250.0".
		if(info.due > 1) {
			String customerInfoString;
			double dueRound = Math.round(info.due);
			double saleAmt = Math.round(info.saleAmt);

			customerInfoString = middlePoint + info.salesperson +
					middlePoint + info.getAddDateString() +
					middlePoint + LabelUtils.getTypeName(info.type) +
					LabelUtils.getGradeName(info.size) +
					middlePoint + LabelUtils.getStatusName(info.status) +
					middlePoint + info.payment_method +
					middlePoint + "订单数" + info.orderNum +
					middlePoint + "总销售" + saleAmt + "元" +
					middlePoint + "总欠款" + dueRound + "元" +
					middlePoint + "拜访" + lastVisitDays +
					middlePoint + "备注: " + info.remark + "\n" +
					"地址: " + info.address + "\n" +
					"联系人: " + info.contact +
					"\n电话: " + info.phone;

			// Highlight the amount due in red
			int a = customerInfoString.indexOf("总欠款") + 3;
			// For "1250.0元", a points just past the label and aa = a + 7 - 1 = a + 6. The end is
			// exclusive, so only "1250.0" turns red and not the currency sign.
			int aa = a + (dueRound + "元").length() - 1;
			SpannableStringBuilder builder = new SpannableStringBuilder(customerInfoString);
			ForegroundColorSpan redSpan = new ForegroundColorSpan(Color.RED);
			builder.setSpan(redSpan, a, aa, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			((TextView) view.findViewById(R.id.tv_customer_info)).setText(builder);
		}
		else {
			((TextView) view.findViewById(R.id.tv_customer_info)).setText(middlePoint + info.salesperson +
					middlePoint + info.getAddDateString() +
					middlePoint + LabelUtils.getTypeName(info.type) +
					LabelUtils.getGradeName(info.size) +
					middlePoint + LabelUtils.getStatusName(info.status) +
					middlePoint + info.payment_method +
					middlePoint + "订单数" + info.orderNum +
					middlePoint + "总销售" + middlePoint + Math.round(info.saleAmt) + "元" +
					middlePoint + "拜访" + lastVisitDays +
					middlePoint + "备注: " + info.remark + "\n" +
					"地址: " + info.address + "\n" +
					"联系人: " + info.contact +
					"\n电话: " + info.phone);
		}
	}

	// Re-renders the visible row that shows the given customer
	private static void refreshItem(PullToRefreshListView listView, CustomerInfo info) {
		// Matches by object identity within the visible positions. getChildAt takes an index
		// relative to the first visible child, and getView rebinds that existing child in place; a
		// customer scrolled off screen is skipped.
		int firstVisiblePosition = listView.getRefreshableView().getFirstVisiblePosition();
		int lastVisiblePosition = listView.getRefreshableView().getLastVisiblePosition();
		for (int i = firstVisiblePosition; i <= lastVisiblePosition; i++) {
			if (info == listView.getRefreshableView().getItemAtPosition(i)) {
				View childAt = listView.getRefreshableView().getChildAt(i - firstVisiblePosition);
				listView.getRefreshableView().getAdapter().getView(i, childAt, listView);
				break;
			}
		}
	}

	/**
	 * Every action that opens another screen first stores its customer in
	 * MainActivity.currentCustomer, because those screens and dialogs read the customer from
	 * there.
	 */
	public void bindActions(final Activity activity, View view, final CustomerInfo info) {
		view.findViewById(R.id.tv_query_visit).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MainActivity.currentCustomer = info;
				CustomerVisits customerVisits = new CustomerVisits(BasePager.activity);
				customerVisits.createView();
			}
		});
		view.findViewById(R.id.tv_update_customer).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MainActivity.currentCustomer = info;
				showEditDialog();
			}
		});

		view.findViewById(R.id.tv_query_photo).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A photo list counts as empty unless some entry is longer than four characters,
				// so ",,,,,," shows the no-photo message.
				if (!LabelUtils.isBlank(info.photo)) {

					String photos[] = info.photo.split(",");
					Boolean photoExist = false;
					for (int i = 0; i < photos.length; i++) {
						if (!LabelUtils.isBlank(photos[i]) && photos[i].length() > 4) {
							photoExist = true;
							break;
						}
					}

					if (photoExist) {
						PhotoUtils.showPhotoPager(activity, "customer", info.name, info.photo);
					} else {
						ToastUtils.showToast(BasePager.activity, "没有照片");
					}
				} else {
					ToastUtils.showToast(BasePager.activity, "没有照片");
				}
			}
		});

		view.findViewById(R.id.tv_new_order).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MainActivity.currentCustomer = info;
				OrderUtil.showAddOrderDialog(activity);
			}
		});

		view.findViewById(R.id.tv_query_order).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MainActivity.currentCustomer = info;
				CustomerOrderList otherCustomerOrderList = new CustomerOrderList(BasePager.activity);
				otherCustomerOrderList.showOrderDialog();
			}
		});

		view.findViewById(R.id.tv_new_visit).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MainActivity.currentCustomer = info;
				VisitBase visitBase = new VisitBase(BasePager.activity);
				visitBase.showAddVisitDialog();
			}
		});

		view.findViewById(R.id.tv_query_map).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MainActivity.currentCustomer = info;
				showLocationMap();
			}
		});

		view.findViewById(R.id.tv_query_navi).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Offer only the map apps that are installed
				ArrayList<String> mapArray = new ArrayList<String>();
				// Detects the installed map apps by checking for their data directories. Two or
				// more open a chooser, exactly one navigates straight away, and none shows a
				// message.
				File mapFile = new File("/data/data/com.baidu.BaiduMap");
				if (mapFile.exists()) mapArray.add("百度地图");

				mapFile = new File("/data/data/com.autonavi.minimap");
				if (mapFile.exists()) mapArray.add("高德地图");

				mapFile = new File("/data/data/com.google.android.apps.maps");
				if (mapFile.exists()) mapArray.add("谷歌地图");

				final String[] mapNames = new String[mapArray.size()];
				for (int i = 0; i < mapArray.size(); i++) {
					mapNames[i] = mapArray.get(i);
				}

				if (mapNames.length > 1) {
					new ChoiceDialog(BasePager.activity, "导航 : " + info.name)
						.showChoices(mapNames, mapNames, new OnChoiceListener() {
							public void onChoose(String id, String name) {
								MapUtils.openNavigation(BasePager.activity, info, name);
							}

							public void onCancel() {
							}
						});
				} else if (mapNames.length == 1) {
					MapUtils.openNavigation(BasePager.activity, info, mapNames[0]);
				} else {
					ToastUtils.showToast(BasePager.activity, "请先安装百度地图, 高德地图或谷歌地图");
				}
			}
		});

		view.findViewById(R.id.tv_query_call).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Every run of at least five digits counts as a phone number
				ArrayList<String> phoneArray = new ArrayList<String>();
				// "0571-88886666/13800000000" yields "88886666" and "13800000000"; "0571" has only
				// four digits and is skipped. The chooser passes each match as both id and name,
				// and callPhone dials the id.
				Matcher phoneMatcher = Pattern.compile("\\d{5,}").matcher(info.phone);
				int phoneCount = 0;
				while (phoneMatcher.find()) {
					phoneArray.add(phoneMatcher.group());
					phoneCount++;
				}

				final String[] phoneNames = new String[phoneArray.size()];
				for (int i = 0; i < phoneArray.size(); i++) {
					phoneNames[i] = phoneArray.get(i);
				}
				if (phoneNames.length > 1) {
					new ChoiceDialog(BasePager.activity, info.name)
							.showChoices(phoneNames, phoneNames, new OnChoiceListener() {
								public void onChoose(String id, String name) {
									callPhone(activity, id);
								}

								public void onCancel() {
								}
							});
				} else if (phoneNames.length == 1) {
					callPhone(activity, phoneNames[0]);
				} else {
					ToastUtils.showToast(activity, "无电话号码或电话号码无效");
				}
			}
		});
	}

	/**
	 * Shows a taken photo in its slot and records "file," in both slot arrays, e.g. "p.jpg"
	 * becomes "p.jpg,". A tap shows the bitmap in a zoomable dialog, and delete puts the slot back
	 * to ",".
	 */
	public static void bindPhotoView(final ImageView photoView, final ImageView deleteView, final String customerName, final String photoUrl, final Bitmap photo, final int resId, final int position) {
		photoView.setImageBitmap(photo);
		addPhotoUrls[position] = photoUrl + ",";
		newPhotoUrls[position] = photoUrl + ",";
		deleteView.setVisibility(View.VISIBLE);

		photoView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Dialog dialog = new Dialog(activity, android.R.style.Theme_Light);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.photo_view);
				TouchZoomImageView image = (TouchZoomImageView) dialog.findViewById(R.id.big_photo);
				image.setImageBitmap(photo);
				dialog.show();
			}
		});

		deleteView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				photoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				photoView.setImageResource(R.mipmap.icon_camera_large);
				deleteView.setVisibility(View.GONE);
				newPhotoUrls[position] = ",";
				addPhotoUrls[position] = ",";
				photoView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						PhotoUtils.showPhotoSourceDialog(resId, "customer", "yes", customerName);
					}
				});
			}
		});
	}

	/**
	 * Opens the add form. Submit stays disabled until a device location is known, because the new
	 * customer's position is taken from it. Submit checks the fields, phone, required photos and
	 * location, sends /customer/add, then uploads the photos and reloads the list.
	 */
	public void showAddDialog(final Activity activity) {
		final Dialog dialog = new Dialog(BasePager.activity, android.R.style.Theme_DeviceDefault_Light);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.customer_add);
		Window window = dialog.getWindow();
		window.setGravity(Gravity.LEFT);
		window.setWindowAnimations(R.style.dialog_animation);

		TextView titleText = (TextView) dialog.findViewById(R.id.tv_title);
		titleText.setText("新增客户");
		titleText.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		// Loads the init data when the payment types are missing, since the pickers read their
		// lists from GlobalConfig.
		if (GlobalConfig.customerPayTypeNames == null) {
			MainActivity.loadInitData();
		}

		// Every slot starts as ",", so a slot the user never fills still adds its separator to the
		// joined photo list.
		for (int i = 0; i < 6; i++) {
			addPhotoUrls[i] = ",";
		}
		// The pickers start blank, so no choice from an earlier dialog may pass their checks
		paymentMethodId = customerType = customerSize = -1;
		// Leaves no user chosen; the rights check below either adds a picker or pins the logged-in
		// user.
		userId = 0;

		final TextInputLayout nameHint = (TextInputLayout) dialog.findViewById(R.id.et_customer_name_hint);
		nameHint.setHint("客户名称");

		final TextInputLayout addressHint = (TextInputLayout) dialog.findViewById(R.id.et_customer_add_address_hint);
		addressHint.setHint("客户地址");

		final TextInputLayout contactHint = (TextInputLayout) dialog.findViewById(R.id.et_customer_add_contact_hint);
		contactHint.setHint("客户联系人");

		final TextInputLayout phoneHint = (TextInputLayout) dialog.findViewById(R.id.et_customer_add_phone_hint);
		phoneHint.setHint("客户电话");

		final TextInputLayout remarkHint = (TextInputLayout) dialog.findViewById(R.id.et_customer_add_remark_hint);
		remarkHint.setHint("客户备注");

		nameEdit = (EditText) dialog.findViewById(R.id.et_customer_name);

		userView = (TextView) dialog.findViewById(R.id.et_customer_add_user);

		paymentView = (TextView) dialog.findViewById(R.id.et_customer_add_payment);

		typeView = (TextView) dialog.findViewById(R.id.et_customer_add_type);

		sizeView = (TextView) dialog.findViewById(R.id.et_customer_add_size);

		final EditText addAddressEdit = (EditText) dialog.findViewById(R.id.et_customer_add_address);
		final EditText addContactEdit = (EditText) dialog.findViewById(R.id.et_customer_add_contact);
		final EditText addPhoneEdit = (EditText) dialog.findViewById(R.id.et_customer_add_phone);
		final EditText addRemarkEdit = (EditText) dialog.findViewById(R.id.et_customer_add_remark);

		final Button submitButton = (Button) dialog.findViewById(R.id.btn_customer_add_submit);
		// The button doubles as a status label until the location poll succeeds.
		submitButton.setEnabled(false);
		submitButton.setText("定位中...");

		// Poll every 3 seconds until a location is known, then fill in the address once
		handler = new Handler();
		refreshRunnable = new Runnable() {
			public void run() {
				// Reposts itself first, so polling continues until stopRunnable removes it. Once
				// both coordinates are non-zero it enables submit, asks the Baidu reverse geocoder
				// for an address and posts stopRunnable, which runs after this pass and removes
				// the pending repost.
				handler.postDelayed(refreshRunnable, 3000);
				if (MainActivity.latitude != 0.0 && MainActivity.longitude != 0.0) {
					submitButton.setEnabled(true);
					submitButton.setText("提交");

					String requestUrl = "http://api.map.baidu.com/geocoder/v2/?"
							+ "callback=renderReverse&location="
							+ MainActivity.latitude + "," + MainActivity.longitude
							+ "&output=json&pois=0&ak=<BAIDU_MAP_AK>";
					final RequestParams params = new RequestParams(requestUrl);

					x.http().get(params, new org.xutils.common.Callback.CommonCallback<String>() {
						@Override
						public void onSuccess(String result) {
							// Strip the JSONP wrapper around the response
							String[] resultArray = result.split("&&renderReverse");
							// Expects the text after "&&renderReverse" to be a parenthesised JSON
							// object; dropping its first and last characters turns "({..})" into
							// "{..}".
							String jsonString = resultArray[1].substring(1, resultArray[1].length() - 1);
							try {
								JSONObject jsonObject = new JSONObject(jsonString);
								String geoCodeString = jsonObject.getString("result");
								jsonObject = new JSONObject(geoCodeString);
								String addressComponentString = jsonObject.getString("addressComponent");
								jsonObject = new JSONObject(addressComponentString);
								// The address is built as city, district, street and street
								// number, and replaces whatever was typed in the address field.
								String location = jsonObject.getString("city") + jsonObject.getString("district")
										+ jsonObject.getString("street") + jsonObject.getString("street_number");
								addAddressEdit.setText(location);
							} catch (JSONException e) {
								LogUtils.info("JSON解析错误: CustomerBase解析百度返回的地理地址数据出错");
								e.printStackTrace();
							}
						}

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

					handler.post(stopRunnable);
				}
			}
		};

		stopRunnable = new Runnable() {
			public void run() {
				handler.removeCallbacks(refreshRunnable);
			}
		};

		handler.post(refreshRunnable);

		// Captured in locals because a later dialog may replace the static handler and runnable;
		// dismiss then stops this dialog's own poll even when no location ever arrived.
		final Handler pollHandler = handler;
		final Runnable pollRunnable = refreshRunnable;
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				pollHandler.removeCallbacks(pollRunnable);
			}
		});

		photoViews = new ImageView[]{
				(ImageView) dialog.findViewById(R.id.customer_photo_door),
				(ImageView) dialog.findViewById(R.id.customer_photo_display),
				(ImageView) dialog.findViewById(R.id.customer_photo_product),
				(ImageView) dialog.findViewById(R.id.customer_photo_poster),
				(ImageView) dialog.findViewById(R.id.customer_photo_competitive),
				(ImageView) dialog.findViewById(R.id.customer_photo_other)
		};
		photoDeleteViews = new ImageView[]{
				(ImageView) dialog.findViewById(R.id.customer_photo_door_del),
				(ImageView) dialog.findViewById(R.id.customer_photo_display_del),
				(ImageView) dialog.findViewById(R.id.customer_photo_product_del),
				(ImageView) dialog.findViewById(R.id.customer_photo_poster_del),
				(ImageView) dialog.findViewById(R.id.customer_photo_competitive_del),
				(ImageView) dialog.findViewById(R.id.customer_photo_other_del)
		};
		photoResIds = new int[]{
				R.id.customer_photo_door,
				R.id.customer_photo_display,
				R.id.customer_photo_product,
				R.id.customer_photo_poster,
				R.id.customer_photo_competitive,
				R.id.customer_photo_other
		};

		photoLabels = new String[]{
				" : 门头", " : 陈列", " : 产品", " : 广告", " : 竞品", " : 其它"
		};

		// Required photos get a red background
		final String photoNames[] = {"customer_photo_door", "customer_photo_display", "customer_photo_product", "customer_photo_poster", "customer_photo_competitive", "customer_photo_other"};
		// A setting value of "1" marks a slot as required; submit checks the same setting keys
		// again.
		for (int i = 0; i < 6; i++) {
			if (DbHelper.getSettingValue(photoNames[i],"").equals("1")) {
				photoViews[i].setBackgroundResource(R.drawable.camera_background_red);
			}

			final int position = i;
			photoViews[i].setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// A name must come first because it becomes the photo caption.
					if (LabelUtils.isBlank(nameEdit.getText().toString().trim())) {
						ToastUtils.showToast(BasePager.activity, "请先输入客户名称");
					} else {
						PhotoUtils.showPhotoSourceDialog(photoResIds[position], "customer", "yes", nameEdit.getText().toString().trim() + photoLabels[position]);
					}
				}
			});
		}

		View morePhotoView = dialog.findViewById(R.id.more_photo_view);
		View morePhotoTitleView = dialog.findViewById(R.id.rl_more);
		ImageView morePhotoArrow = (ImageView) dialog.findViewById(R.id.more_photo_arrow);
		ViewUtils.bindCollapsibleAlt(morePhotoView, morePhotoTitleView, morePhotoArrow);

		nameEdit.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Warns about an exact, trimmed match against the loaded list and keeps focus on
				// the field. It does not block submit; the server also reports a duplicate name
				// with its own code.
				for (CustomerInfo info : customers) {
					if (nameEdit.getText().toString().trim().length() > 0
							&& info.name.equals(nameEdit.getText().toString().trim())) {
						ToastUtils.showToast(activity, "客户名称已经存在");
						nameEdit.setFocusableInTouchMode(true);
						nameEdit.requestFocus();
						break;
					}
				}
			}
		});

		// Only users whose rights check out may pick another user
		String companyRights = PreferenceUtils.getString2(BasePager.activity, "rights", "");
		// Reads the rights from preferences here but compares the hash with the md5rights value
		// stored in DbHelper.
		if (companyRights.contains("客户管理")
				&& Md5Utils.md5(companyRights + "<RIGHTS_SALT>").equals(DbHelper.getSettingValue("md5rights", ""))) {
			userView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showUserPicker(activity);
				}
			});
		} else {
			userView.setText(DbHelper.getSettingValue("username", ""));
			userId = Integer.parseInt(DbHelper.getSettingValue("user_id", "0"));
		}

		paymentView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showPaymentPicker(activity);
			}
		});

		typeView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showTypePicker(activity);
			}
		});

		sizeView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showSizePicker(activity);
			}
		});

		dialog.findViewById(R.id.btn_customer_add_cancel).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		submitButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String photoUrl = "";
				// Joins the six slots in order, e.g. "p.jpg,,,,,," when only the door photo was
				// taken.
				for (int i = 0; i < 6; i++) {
					photoUrl += addPhotoUrls[i];
				}

				final String customer_name = nameEdit.getText().toString().trim();
				final String address = addAddressEdit.getText().toString().trim();
				final String contact = addContactEdit.getText().toString().trim();
				final String phone = addPhoneEdit.getText().toString().trim();
				final String remark = addRemarkEdit.getText().toString().trim();

				if (LabelUtils.isBlank(customer_name)) {
					ToastUtils.showToast(activity, "请输入客户名称");
				}
				else if (userId == 0) {
					ToastUtils.showToast(activity, "请选择用户");
				}
				else if (paymentMethodId == -1) {
					ToastUtils.showToast(activity, "请选择结算方式");
				}
				else if (customerType == -1) {
					ToastUtils.showToast(activity, "请选择客户类型");
				}
				else if (customerSize == -1) {
					ToastUtils.showToast(activity, "请选择客户规模");
				}
				else if (LabelUtils.isBlank(address)) {
					ToastUtils.showToast(activity, "请输入客户地址");
				}
				else if (LabelUtils.isBlank(contact)) {
					ToastUtils.showToast(activity, "请输入客户联系人");
				}
				else if (LabelUtils.isBlank(phone)) {
					ToastUtils.showToast(activity, "请输入客户电话");
				}
				else {
					// The phone must contain at least one run of five or more digits: "12345"
					// passes, while "1234-567" has none and is rejected.
					int matchesCount = 0;
					Pattern pattern = Pattern.compile("\\d{5,}");
					Matcher m = pattern.matcher(phone);
					while (m.find()) {
						matchesCount++;
					}
					if (matchesCount == 0) {
						ToastUtils.showToast(activity, "电话号码无效");
					}
					else if (DbHelper.getSettingValue("customer_photo_door", "").equals("1") && addPhotoUrls[0].length() < 5) {
						ToastUtils.showToast(activity, "请拍门头照片");
					}
					else if (DbHelper.getSettingValue("customer_photo_display", "").equals("1") && addPhotoUrls[1].length() < 5) {
						ToastUtils.showToast(activity, "请拍陈列照片");
					}
					else if (DbHelper.getSettingValue("customer_photo_product", "").equals("1") && addPhotoUrls[2].length() < 5) {
						ToastUtils.showToast(activity, "请拍产品照片");
					}
					else if (DbHelper.getSettingValue("customer_photo_poster", "").equals("1") && addPhotoUrls[3].length() < 5) {
						ToastUtils.showToast(activity, "请拍广告照片");
					}
					else if (DbHelper.getSettingValue("customer_photo_competitive", "").equals("1") && addPhotoUrls[4].length() < 5) {
						ToastUtils.showToast(activity, "请拍竞品照片");
					}
					else if (DbHelper.getSettingValue("customer_photo_other", "").equals("1") && addPhotoUrls[5].length() < 5) {
						ToastUtils.showToast(activity, "请拍其它照片");
					}
					else if (MainActivity.latitude == 0.0 || MainActivity.longitude == 0.0) {
						ToastUtils.showToast(activity, "未获取到位置信息, 请稍等再提交");
					}
					else {

						submitButton.setText("提交中...");
						submitButton.setEnabled(false);

						String urlAdd = MainActivity.serverDomain + "/customer/add";
						final RequestParams params = new RequestParams(urlAdd);
						params.addBodyParameter("user_id", userId + "");
						params.addBodyParameter("customer_name", customer_name);
						params.addBodyParameter("address", address);
						params.addBodyParameter("phone", phone);
						params.addBodyParameter("contact", contact);
						params.addBodyParameter("payment_method_id", "" + paymentMethodId);
						params.addBodyParameter("customer_type", "" + customerType);
						params.addBodyParameter("customer_size", "" + customerSize);
						params.addBodyParameter("latitude", MainActivity.latitude + "");
						params.addBodyParameter("longitude", MainActivity.longitude + "");
						params.addBodyParameter("remark", remark);
						params.addBodyParameter("photo", photoUrl);
						params.addBodyParameter("client", "android");

						// Fixed copy of the joined list for use inside the callback.
						final String submittedPhotoUrl = photoUrl;
						x.http().get(params, new org.xutils.common.Callback.CommonCallback<String>() {
							@Override
							public void onSuccess(String result) {
								try {
									JSONObject jsonObject = new JSONObject(result);
									int responseCode = jsonObject.getInt("response_code");
									switch (responseCode) {
										case 200:
											int insertId = jsonObject.getInt("insert_id");
											// Uploads unless every slot is empty, which joins to
											// ",,,,,,".
											if (!LabelUtils.isBlank(submittedPhotoUrl) && !submittedPhotoUrl.equals(",,,,,,")) {
												PhotoUploader.uploadPhotos(activity, "customer", submittedPhotoUrl);
											}
											ToastUtils.showToast(activity, "新增客户成功");
											dialog.dismiss();

											// The result is read as [latitude, longitude] in the
											// BD-09 system, which is why index 0 goes to
											// baidu_latitude.
											double[] bd09llLocation = MapUtils.wgs84ToBd09(MainActivity.latitude, MainActivity.longitude);

											// Builds the new customer locally from the form and
											// the server's insert_id, with zero totals and status
											// 1, so the month list can show it without a separate
											// fetch.
											CustomerInfo customerInfo = new CustomerInfo();
											customerInfo.id = insertId;
											customerInfo.customer_id = insertId;
											customerInfo.user_id = userId;
											customerInfo.addDate = (int) (System.currentTimeMillis() / 1000);
											customerInfo.payment_method = paymentView.getText().toString().trim();
											customerInfo.salesperson = PreferenceUtils.getString2(BasePager.activity, "username", "");
											customerInfo.user_name = PreferenceUtils.getString2(BasePager.activity, "username", "");
											customerInfo.orderNum = 0;
											customerInfo.saleAmt = 0;
											customerInfo.payAmt = 0;
											customerInfo.last_visit = 0;
											customerInfo.due = 0;
											customerInfo.distance = 0;
											customerInfo.name = customer_name;
											customerInfo.address = address;
											customerInfo.phone = phone;
											customerInfo.contact = contact;
											customerInfo.payment_method_id = paymentMethodId;
											customerInfo.type = customerType;
											customerInfo.size = customerSize;
											customerInfo.status = 1;
											customerInfo.gps_latitude = MainActivity.latitude;
											customerInfo.gps_longitude = MainActivity.longitude;
											customerInfo.baidu_latitude = bd09llLocation[0];
											customerInfo.baidu_longitude = bd09llLocation[1];
											customerInfo.remark = remark;
											customerInfo.photo = submittedPhotoUrl;

											// Refreshes the main list from the server and moves to
											// the first tab; the month list is constructed before
											// its static list and adapter are touched.
											reloadCustomers();
											TabbedMainPager.adapter.notifyDataSetChanged();
											TabbedMainPager.viewPager.setCurrentItem(0);

											new MonthCustomerList(BasePager.activity);
											MonthCustomerList.monthCustomers.add(0, customerInfo);
											MonthCustomerList.customerAdapter.notifyDataSetChanged();
											break;
										case 300:
											ToastUtils.showToast(activity, "新增客户失败");
											submitButton.setEnabled(true);
											submitButton.setText("提交");
											break;
										case 400:
											ToastUtils.showToast(activity, "客户名称已经存在");
											submitButton.setEnabled(true);
											submitButton.setText("提交");
											break;
										case 500:
											ToastUtils.showToast(activity, "填写不完整");
											submitButton.setEnabled(true);
											submitButton.setText("提交");
											break;
										case 600:
											ToastUtils.showToast(activity, "电话号码无效");
											submitButton.setEnabled(true);
											submitButton.setText("提交");
											break;
										default:
											ToastUtils.showToast(activity, "新增客户失败");
											submitButton.setEnabled(true);
											submitButton.setText("提交");
											break;
									}
								} catch (Exception e) {
									LogUtils.info("JSON解析错误: CustomerBase解析新增客户数据出错");
									e.printStackTrace();
									submitButton.setEnabled(true);
									submitButton.setText("提交");
								}
							}
							@Override
							public void onFinished() {
							}
							@Override
							public void onError(Throwable arg0, boolean arg1) {
								submitButton.setEnabled(true);
								submitButton.setText("提交");
							}
							@Override
							public void onCancelled(Callback.CancelledException cex) {
							}
						});
					}
				}
			}
		});

		dialog.show();
	}

	public void showMap(ArrayList<CustomerInfo> allCustomers, String textColor) {
		String color = textColor;
		// Opens the map only for 1 to 500 customers; an empty list or a larger one shows a message
		// instead.
		if (allCustomers.size() > 0 && allCustomers.size() <= 500) {
			final Dialog dialog = new Dialog(activity, android.R.style.Theme_DeviceDefault_Light);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.baidu_map);
			Window window = dialog.getWindow();
			window.setGravity(Gravity.LEFT);
			window.setWindowAnimations(R.style.dialog_animation);
			TextView titleText = (TextView) dialog.findViewById(R.id.tv_title);
			titleText.setText("客户地图");
			titleText.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
				}
			});

			mapHtml = "";
			for (CustomerInfo customer : allCustomers) {
				// Same marker format as the single-customer map, but the title uses the caller's
				// color.
				mapHtml += "{title:\"<span style='color:" + color + "'>" + encodeMapText(customer.name)
						+ "</span>\", content:\"<br>联系人:" + encodeMapText(customer.contact)
						+ "<br>地址:" + encodeMapText(customer.address) + "<br>电话:" + encodeMapText(customer.phone)
						+ "<br>用户:" + encodeMapText(customer.salesperson)
						+ "<br>开发日期:" + encodeMapText(customer.getAddDateString()) + "<br>\", point:\""
						+ customer.baidu_longitude + "|" + customer.baidu_latitude
						+ "\",isOpen:0,icon:{w:21,h:21,l:42,t:0,x:6,lb:5}},\n";
			}

			// Center the map on the company location
			double[] bd09llLocation = MapUtils.wgs84ToBd09(Double.parseDouble(DbHelper.getSettingValue("companyLatitude", "0")),
					Double.parseDouble(DbHelper.getSettingValue("companyLongitude", "0")));
			// The company position from settings (default 0,0) is converted to BD-09; index 1 goes
			// in as longitude and index 0 as latitude, the same order as the single-customer map.
			MapUtils.loadBaiduMap((WebView) dialog.findViewById(R.id.wv_content), bd09llLocation[1], bd09llLocation[0],
					mapHtml, "13");
			dialog.show();
		}
		if (allCustomers.size() == 0) {
			ToastUtils.showToast(activity, "没有客户可以显示");
		}
		if (allCustomers.size() > 500) {
			ToastUtils.showToast(activity, "要显示的客户太多(超过500), 请先筛选");
		}
	}

	/**
	 * Sorts dataList in place, then notifies the static adapter and calls the onSortChanged hook.
	 */
	protected void showSortMenu(final ArrayList<CustomerInfo> dataList, TextView v) {
		String[] customerSorts = {
				"开发日期", "订单数量", "销售金额", "欠款金额", "最近拜访", "距离远近"
		};
		String[] customerSortsIds = {
				"0", "1", "2", "3", "4", "5"
		};

		// Each choice toggles between ascending and descending order
		new ChoiceDialog(activity, "客户排序").showChoices(customerSortsIds, customerSorts, new OnChoiceListener() {
			@Override
			public void onChoose(String id, String name) {
				switch (Integer.parseInt(id)) {
					case 0:
						// Each flag starts false, so the first pick of a key sorts descending and
						// the next pick ascending.
						Collections.sort(dataList, new Comparator<CustomerInfo>() {
							@Override
							public int compare(CustomerInfo o1, CustomerInfo o2) {
								if (sortDateAsc) {
									return o1.addDate - o2.addDate;
								} else {
									return o2.addDate - o1.addDate;
								}
							}
						});
						customerAdapter.notifyDataSetChanged();
						onSortChanged();
						sortDateAsc = !sortDateAsc;
						break;
					case 1:
						Collections.sort(dataList, new Comparator<CustomerInfo>() {
							@Override
							public int compare(CustomerInfo o1, CustomerInfo o2) {
								if (sortOrderAsc) {
									return o1.orderNum - o2.orderNum;
								} else {
									return o2.orderNum - o1.orderNum;
								}
							}
						});
						customerAdapter.notifyDataSetChanged();
						onSortChanged();
						sortOrderAsc = !sortOrderAsc;
						break;
					case 2:
						Collections.sort(dataList, new Comparator<CustomerInfo>() {
							@Override
							public int compare(CustomerInfo o1, CustomerInfo o2) {
								if (sortSalesAsc) {
									return Double.compare(o1.saleAmt, o2.saleAmt);
								} else {
									return Double.compare(o2.saleAmt, o1.saleAmt);
								}
							}
						});
						customerAdapter.notifyDataSetChanged();
						onSortChanged();
						sortSalesAsc = !sortSalesAsc;
						break;
					case 3:
						Collections.sort(dataList, new Comparator<CustomerInfo>() {
							@Override
							public int compare(CustomerInfo o1, CustomerInfo o2) {
								if (sortDueAsc) {
									return Double.compare(o1.due, o2.due);
								} else {
									return Double.compare(o2.due, o1.due);
								}
							}
						});
						customerAdapter.notifyDataSetChanged();
						onSortChanged();
						sortDueAsc = !sortDueAsc;
						break;
					case 4:
						Collections.sort(dataList, new Comparator<CustomerInfo>() {
							@Override
							public int compare(CustomerInfo o1, CustomerInfo o2) {
								if (sortVisitAsc) {
									return o1.last_visit - o2.last_visit;
								} else {
									return o2.last_visit - o1.last_visit;
								}
							}
						});
						customerAdapter.notifyDataSetChanged();
						onSortChanged();
						sortVisitAsc = !sortVisitAsc;
						break;
					case 5:
						// Needs both a device position and a loaded list. Distances are recomputed
						// for every customer in the static list, not just dataList, before
						// dataList is sorted.
						if ((MainActivity.latitude != 0 && MainActivity.longitude != 0) && customers != null) {
							for (CustomerInfo customerInfo : customers) {
								customerInfo.setDistance(MapUtils.distanceMeters(customerInfo.gps_latitude,
										customerInfo.gps_longitude, MainActivity.latitude, MainActivity.longitude));
							}

							Collections.sort(dataList, new Comparator<CustomerInfo>() {
								@Override
								public int compare(CustomerInfo o1, CustomerInfo o2) {
									if (sortDistanceAsc) {
										return o1.distance - o2.distance;
									} else {
										return o2.distance - o1.distance;
									}
								}
							});
							customerAdapter.notifyDataSetChanged();
							onSortChanged();
							sortDistanceAsc = !sortDistanceAsc;
						} else {
							ToastUtils.showToast(activity, "无数据或未获取到当前位置");
						}
						break;
				}
			}

			@Override
			public void onCancel() {
			}
		});
	}

	/**
	 * Empty hook called after each successful sort.
	 */
	public void onSortChanged() {

	}

	/**
	 * Parses a JSON array into the static customers list, then hides the overlay, re-enables shake
	 * and the three tabs, and calls onDataLoaded.
	 */
	public void parseCustomers(String result) {
		try {
			customers = new Gson().fromJson(result, new TypeToken<List<CustomerInfo>>() {
			}.getType());

			loadingLayout.setVisibility(View.GONE);
			PreferenceUtils.putBoolean2(BasePager.activity, "shakeAble", true);
			MainActivity.tabGroup.findViewById(R.id.rb_customer).setEnabled(true);
			MainActivity.tabGroup.findViewById(R.id.rb_visit).setEnabled(true);
			MainActivity.tabGroup.findViewById(R.id.rb_sales).setEnabled(true);

			onDataLoaded();
		} catch (JsonParseException e) {
			e.printStackTrace();
			// Removes the cached response so the next loadData fetches from the server instead of
			// parsing the same bad text again; the overlay and tabs stay as they were.
			LogUtils.info("JSON解析错误: CustomerBase解析客户数据出错");
			String helperUrl = MainActivity.serverDomain + MainActivity.userId + listUrl + "&client=android";
			helper.remove(Md5Utils.md5(helperUrl));
		}
	}

	/**
	 * Renders rows from the list passed to its constructor; it keeps that list itself, not a copy.
	 */
	public class CustomerAdapter extends BaseAdapter {
		private List<CustomerInfo> customers;

		public CustomerAdapter(List<CustomerInfo> customers) {
			this.customers = customers;
			notifyDataSetChanged();
		}

		public CustomerInfo getCustomerAt(int position) {
			return customers.get(position);
		}

		@Override
		public int getCount() {
			return customers.size();
		}

		@Override
		public Object getItem(int position) {
			return getCustomerAt(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as the item id.
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = View.inflate(activity, R.layout.customer_list_item, null);

				holder = new ViewHolder();
				holder.menuLayout = (LinearLayout) convertView.findViewById(R.id.ll_customer_menu);
				holder.infoLayout = (LinearLayout) convertView.findViewById(R.id.ll_customer_info);
				holder.locationView = (TextView) convertView.findViewById(R.id.tv_location);
				holder.arrowView = (ImageView) convertView.findViewById(R.id.iv_arrow);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final CustomerInfo info = getCustomerAt(position);

			fillCustomerInfo(activity, convertView, info);

			showDistance(convertView, info);

			bindActions(activity, convertView, info);

			convertView.findViewById(R.id.tv_del_customer).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(final View v) {
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setCustomTitle(ViewUtils.createBoldTextView(activity, "删除客户"));

					TextView msgView = new TextView(activity);
					msgView.setPadding(50, 50, 50, 50);
					msgView.setText("确定要删除" + info.name + "?");

					builder.setView(msgView);
					builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// The id travels in the query string of the delete request.
							String urlDel = MainActivity.serverDomain + "/customer/del?id=" + info.id + "&client=android";
							RequestParams params = new RequestParams(urlDel);
							x.http().get(params, new org.xutils.common.Callback.CommonCallback<String>() {
								@Override
								public void onSuccess(String result) {
									try {
										JSONObject jsonObject = new JSONObject(result);
										switch (jsonObject.getInt("response_code")) {
											// Code 200 removes the customer from both the static
											// list and the adapter's list, then redraws the list.
											case 200:
												ToastUtils.showToast(activity, "删除客户成功");
												CustomerBase.customers.remove(getCustomerAt(position));
												CustomerAdapter.this.customers.remove(getCustomerAt(position));
												CustomerAdapter.this.notifyDataSetChanged();
												break;
											// The server refuses while the customer still has
											// linked records, as its message says.
											case 300:
												ToastUtils.showToast(activity, "请先删除此客户的拜访销售等记录");
												break;
											case 400:
												ToastUtils.showToast(activity, "删除客户失败");
												break;
											default:
												ToastUtils.showToast(activity, "未知错误");
												break;
										}
									} catch (JSONException e) {
										LogUtils.info("JSON解析错误: CustomerBase解析删除客户数据出错");
										e.printStackTrace();
									}
								}
								@Override
								public void onFinished() {
								}
								@Override
								public void onError(Throwable arg0, boolean arg1) {
								}
								@Override
								public void onCancelled(Callback.CancelledException cex) {
								}
							});
						}
					});
					builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
					builder.show();
				}
			});

			// Hides a block this row layout does not use here, collapses the menu and colors the
			// row by status.
			convertView.findViewById(R.id.order_visit_customer_info).setVisibility(View.GONE);
			ViewUtils.bindCollapsible(holder.menuLayout, convertView, holder.arrowView);
			ViewUtils.setCustomerBackground(holder.infoLayout, activity, info.status, info.getCustomer_id());

			return convertView;
		}
	}

	// Reloads the list only when the server's checksum differs from the stored one
	public void checkMd5Update() {
		// Each check also starts MainActivity's duplicate-login task.
		new MainActivity.DuplicateLoginTask().execute();

		// The checksum URL has no userId in front of listUrl, unlike the cache key; on errors
		// nothing happens and the cached list stays on screen.
		String md5Url = MainActivity.serverDomain + listUrl + "&client=md5";
		x.http().get(new RequestParams(md5Url), new org.xutils.common.Callback.CommonCallback<String>() {
			@Override
			public void onError(Throwable throwable, boolean b) {
			}
			@Override
			public void onCancelled(CancelledException e) {
			}
			@Override
			public void onSuccess(String res) {
				// The new checksum is stored before the reload; if the reload fails, its error
				// handler clears the checksum so the next check reloads again.
				if (!res.equals(PreferenceUtils.getString2(BasePager.activity, "customer_md5", "")) ) {
					PreferenceUtils.putString2(BasePager.activity, "customer_md5", res);
					reloadCustomers();
				}
			}
			@Override
			public void onFinished() {
			}
		});
	}

	/**
	 * Fetches the full list, caches the raw response and parses it. The tabs stay disabled from
	 * the start of the request until parseCustomers succeeds or the request fails.
	 */
	public void reloadCustomers() {
		new MainActivity.DuplicateLoginTask().execute();

		String loadUrl = MainActivity.serverDomain + listUrl + "&client=android";
		RequestParams params = new RequestParams(loadUrl);

		x.http().get(params, new org.xutils.common.Callback.ProgressCallback<String>() {
			@Override
			public void onLoading(long total, long current, boolean isDownloading) {
			}

			@Override
			public void onStarted() {
				loadingLayout.setVisibility(View.VISIBLE);
				PreferenceUtils.putBoolean2(BasePager.activity, "shakeAble", false);
				MainActivity.tabGroup.findViewById(R.id.rb_customer).setEnabled(false);
				MainActivity.tabGroup.findViewById(R.id.rb_visit).setEnabled(false);
				MainActivity.tabGroup.findViewById(R.id.rb_sales).setEnabled(false);
			}

			@Override
			public void onSuccess(String result) {
				// Stored under the same key loadData reads, before parsing, so a response that
				// later fails to parse is removed again by the handlers below.
				helper.putString(Md5Utils.md5(MainActivity.serverDomain + MainActivity.userId + listUrl + "&client=android"), result);
				try {
					JSONObject jsonObject = new JSONObject(result);
					// The server's date range replaces the labels set in createView.
					fromDateView.setText(jsonObject.getString("from_date"));
					toDateView.setText(jsonObject.getString("to_date"));

					titleLayout.setVisibility(View.VISIBLE);
					menuLayout.setVisibility(View.VISIBLE);

					// Cuts out the customers array the same way loadData does with a cached
					// response.
					String[] customersCount = result.split("\"customers\":");
					parseCustomers(customersCount[1].substring(0, customersCount[1].length() - 1));
					System.gc();
				} catch (JSONException e) {
					e.printStackTrace();
					LogUtils.info("JSON解析错误: CustomerBase解析页面头部缓存数据出错");
					ToastUtils.showMessage(BasePager.activity, e.toString());
					helper.remove(Md5Utils.md5(MainActivity.serverDomain + MainActivity.userId + listUrl + "&client=android"));
				}
			}

			@Override
			public void onError(Throwable throwable, boolean b) {
				// A failed load clears the checksum so the next check reloads, and restores the
				// overlay, shake flag and tabs.
				PreferenceUtils.putString2(BasePager.activity, "customer_md5", "");
				loadingLayout.setVisibility(View.GONE);
				PreferenceUtils.putBoolean2(BasePager.activity, "shakeAble", true);
				MainActivity.tabGroup.findViewById(R.id.rb_customer).setEnabled(true);
				MainActivity.tabGroup.findViewById(R.id.rb_visit).setEnabled(true);
				MainActivity.tabGroup.findViewById(R.id.rb_sales).setEnabled(true);
				ToastUtils.showToast(BasePager.activity, "加载客户失败");
			}
			@Override
			public void onCancelled(CancelledException e) {
			}
			@Override
			public void onFinished() {
			}
			@Override
			public void onWaiting() {
			}
		});
	}

	/**
	 * Waits 300 ms on a background thread, then on the UI thread runs a checksum check and ends
	 * the pull-to-refresh animation.
	 */
	private class RefreshTask extends AsyncTask<Void, Void, Void> {
		PullToRefreshBase<?> mRefreshedView;

		public RefreshTask(PullToRefreshBase<?> refreshedView) {
			this.mRefreshedView = refreshedView;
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
			checkMd5Update();

			mRefreshedView.onRefreshComplete();
			super.onPostExecute(result);
		}
	}

}
