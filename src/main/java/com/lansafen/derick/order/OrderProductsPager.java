/*
 * Shows order totals per group for a date range and, for users whose rights include 销售管理, for a
 * chosen salesperson. createView builds the layout and sets the range to run from the first day of
 * the current month through today. It also wires a filter dialog whose pickers write straight into
 * the shared fromDate, toDate, userId and userName fields. requestOrders sends those fields to the
 * server, caches the raw reply under an MD5 key of server domain and user id, and passes it to
 * renderOrders, which rebuilds contentLayout from the JSON. loadData shows any cached reply first
 * and then refreshes. createView must run before loadData or renderOrders, because they use the
 * views it assigns.
 */
package com.lansafen.derick.order;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.lansafen.derick.R;
import com.lansafen.derick.app.BasePager;
import com.lansafen.derick.global.GlobalConfig;
import com.lansafen.derick.ui.activity.MainActivity;
import com.lansafen.derick.util.ChoiceDialog;
import com.lansafen.derick.util.DateUtils;
import com.lansafen.derick.util.DbHelper;
import com.lansafen.derick.util.LabelUtils;
import com.lansafen.derick.util.LogUtils;
import com.lansafen.derick.util.Md5Utils;
import com.lansafen.derick.util.PreferenceUtils;
import com.lansafen.derick.util.ViewUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * 订货汇总信息类
 */
public class OrderProductsPager extends BasePager {
	/**
	 * Holds the generated rows; renderOrders clears it before each render, and onError checks its
	 * child count to decide whether to show the no-data view.
	 */
	private LinearLayout contentLayout;
	private RelativeLayout noDataLayout;
	private RelativeLayout loadingLayout;
	private PullToRefreshScrollView refreshView;
	private ScrollView scrollView;
	private View rootView;
	// 筛选
	private TextView fromDateText;
	private TextView toDateText;
	private TextView filterText;
	private TextView betweenText;
	/**
	 * Range and user sent by requestOrders; the filter pickers change them as soon as a date or
	 * user is chosen, even if the dialog is then cancelled.
	 */
	private String fromDate;
	private String toDate;
	private TextView userText;
	private String userName;
	/**
	 * Stays null until a user is picked in the filter, so requestOrders sends the text "null" from
	 * the string concatenation.
	 */
	private String userId;

	public OrderProductsPager(Activity activity) {
		super(activity);
	}

	/**
	 * Expects a JSON object whose values are group objects, and each group's values are items with
	 * name, type, quantity, ratio, amount, big_unit and small_unit. Each group with a nonzero
	 * quantity becomes a bold title, a header row, one row per nonzero item and a total row.
	 */
	private void renderOrders(String data) {
		// A reply of two characters or fewer, such as "{}", is treated as no data.
		if (data.length() > 2) {
			try {
				contentLayout.removeAllViews();
				JSONObject jsonObj = new JSONObject(data);
				Iterator dateKey = jsonObj.keys();

				JSONArray keyDateArray = new JSONArray();
				int totalOrder = 0;
				while (dateKey.hasNext()) {
					JSONObject dateObj = (JSONObject) jsonObj.get((String) dateKey.next());
					keyDateArray.put(dateObj);
					Iterator typeKey = dateObj.keys();
					JSONArray typeObj = new JSONArray();
					while (typeKey.hasNext()) {
						typeObj.put(dateObj.get((String) typeKey.next()));
					}

					// First pass over the group counts the nonzero items and sums their quantity
					// and amount, so the title and total row can be skipped for groups that are
					// all zero.
					int totalType = 0;
					int totalQuantity = 0;
					double totalAmount = 0;
					// 求出该类型的合计
					for (int i = 0; i < typeObj.length(); i++) {
						JSONObject item = (JSONObject) typeObj.get(i);
						if (item.getInt("quantity") != 0) {
							totalType++;
							totalQuantity += item.getInt("quantity");
							totalAmount += item.getDouble("amount");
						}
					}

					for (int i = 0; i < typeObj.length(); i++) {
						JSONObject item = (JSONObject) typeObj.get(i);
						// The title uses the first item's name even when that item's own quantity
						// is zero; the header row is added once per group.
						if (i == 0 && totalType != 0) {
							TextView typeTitle = new TextView(activity);
							typeTitle.setText(item.getString("name"));
							typeTitle.setTextSize(MainActivity.textSizePx + 1);
							typeTitle.setTypeface(Typeface.DEFAULT_BOLD);
							typeTitle.setPadding(0, 40, 0, 10);
							contentLayout.addView(typeTitle);

							View view = View.inflate(activity, R.layout.order_products_line, null);
							((TextView) view.findViewById(R.id.opl_type)).setText("类型");
							view.findViewById(R.id.opl_type).setBackgroundColor(0xfff1f1f1);
							((TextView) view.findViewById(R.id.opl_quantity)).setText("数量");
							view.findViewById(R.id.opl_quantity).setBackgroundColor(0xfff1f1f1);
							((TextView) view.findViewById(R.id.opl_amount)).setText("金额");
							view.findViewById(R.id.opl_amount).setBackgroundColor(0xfff1f1f1);
							contentLayout.addView(view);
						}
						// Items with zero quantity get no row. Amounts are shown rounded to whole
						// yuan by Math.round, so 12.5 shows as 13元.
						if (item.getInt("quantity") != 0) {
							View view = View.inflate(activity, R.layout.order_products_line, null);
							((TextView) view.findViewById(R.id.opl_type)).setText(item.getString("type"));
							int quantity = item.getInt("quantity");
							int ratio = item.getInt("ratio");

							if (PreferenceUtils.getString2(activity, "multiUnits", "false").equals("true") && ratio != 0) {
								// Splits the quantity into big and small units by ratio: 25 with a
								// ratio of 12 shows "2" plus big_unit then "1" plus small_unit,
								// and 24 shows only "2" plus big_unit. A ratio of 0 shows the
								// whole quantity in small_unit.
								if (quantity % ratio == 0) {
									((TextView) view.findViewById(R.id.opl_quantity))
											.setText((quantity / ratio) + item.getString("big_unit"));
								} else {
									// When quantity is smaller than ratio, no big-unit part is set
									// and only the remainder is appended, so 5 with a ratio of 12
									// shows "5" plus small_unit.
									if ((quantity / ratio) > 0) {
										int q = quantity / ratio;
										((TextView) view.findViewById(R.id.opl_quantity))
												.setText(q + item.getString("big_unit"));
									}
									((TextView) view.findViewById(R.id.opl_quantity))
											.append((quantity % ratio) + item.getString("small_unit"));
								}
							} else {
								((TextView) view.findViewById(R.id.opl_quantity))
										.setText(item.getInt("quantity") + item.getString("small_unit"));
							}

							((TextView) view.findViewById(R.id.opl_amount))
									.setText(Math.round(item.getDouble("amount")) + "元");
							contentLayout.addView(view);
						}
					}

					// The total row reuses the first item's ratio and units for the whole group: a
					// total of 30 with a ratio of 12 shows "2" plus big_unit then "6" plus
					// small_unit.
					if (totalType > 0) {
						// 合计
						View view3 = View.inflate(activity, R.layout.order_products_line, null);
						((TextView) view3.findViewById(R.id.opl_type)).setText("合计");
						view3.findViewById(R.id.opl_type).setBackgroundColor(0xfff1f1f1);

						JSONObject item = (JSONObject) typeObj.get(0);
						if (PreferenceUtils.getString2(activity, "multiUnits", "false").equals("true") && item.getInt("ratio") != 0) {
							int ratio = item.getInt("ratio");
							if (totalQuantity % ratio == 0) {
								((TextView) view3.findViewById(R.id.opl_quantity))
										.setText((totalQuantity / ratio) + item.getString("big_unit"));
							} else {
								if ((totalQuantity / ratio) > 0) {
									((TextView) view3.findViewById(R.id.opl_quantity))
											.setText((totalQuantity / ratio) + item.getString("big_unit"));
								}

								((TextView) view3.findViewById(R.id.opl_quantity))
										.append((totalQuantity % ratio) + item.getString("small_unit"));
							}
						} else {
							((TextView) view3.findViewById(R.id.opl_quantity))
									.setText(totalQuantity + item.getString("small_unit"));
						}
						view3.findViewById(R.id.opl_quantity).setBackgroundColor(0xfff1f1f1);

						((TextView) view3.findViewById(R.id.opl_amount)).setText(Math.round(totalAmount) + "元");
						view3.findViewById(R.id.opl_amount).setBackgroundColor(0xfff1f1f1);
						contentLayout.addView(view3);
					}

					refreshView.refreshDrawableState();
					scrollView.refreshDrawableState();
					rootView.refreshDrawableState();

					// Sums quantities across all groups; a sum of zero means nothing was rendered,
					// so the no-data view is shown.
					totalOrder += totalQuantity;
				}

				loadingLayout.setVisibility(View.GONE);
				if (totalOrder == 0) {
					noDataLayout.setVisibility(View.VISIBLE);
				} else {
					noDataLayout.setVisibility(View.GONE);
				}

			} catch (JSONException e) {
				LogUtils.info("JSON解析错误: SalesProductsPager解析数据出错");
				// Drops the cached reply that failed to parse, so the next loadData finds no cache
				// and requests fresh data instead of rendering it again.
				helper.remove(Md5Utils.md5(MainActivity.serverDomain + "-" + MainActivity.userId + "-/order/products"));
				loadingLayout.setVisibility(View.GONE);
				noDataLayout.setVisibility(View.VISIBLE);
				e.printStackTrace();
			}
		} else {
			// Clears rows left from an earlier render so an empty reply does not leave stale
			// figures on screen.
			contentLayout.removeAllViews();
			loadingLayout.setVisibility(View.GONE);
			noDataLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Runs asynchronously through xUtils. The request URL comes from the stored domain preference,
	 * while the cache key uses MainActivity.serverDomain and MainActivity.userId, and not the
	 * filtered user.
	 */
	private void requestOrders() {
		String domain = PreferenceUtils.getString2(activity, "domain", "http://demo.example");
		String url = domain + "/order/products";
		RequestParams params = new RequestParams(url);
		params.addBodyParameter("client", "android");
		params.addBodyParameter("from_date", fromDate);
		params.addBodyParameter("to_date", toDate);
		params.addBodyParameter("user_id", "" + userId);
		x.http().get(params, new Callback.CommonCallback<String>() {
			@Override
			public void onSuccess(String result) {
				// Caches the raw reply before rendering, so loadData can show it immediately the
				// next time.
				OrderProductsPager.this.helper
						.putString(Md5Utils.md5(MainActivity.serverDomain + "-" + MainActivity.userId + "-/order/products"),
								result);
				renderOrders(result);
			}

			@Override
			public void onError(Throwable ex, boolean isOnCallback) {
				loadingLayout.setVisibility(View.GONE);
				// On failure, rows already on screen, such as a cached render, stay visible; the
				// no-data view appears only when there are none.
				if (contentLayout.getChildCount() == 0) {
					noDataLayout.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onCancelled(CancelledException cex) {
			}

			@Override
			public void onFinished() {
			}
		});
	}

	@Override
	public View createView() {
		// Assigns every view field that renderOrders and the request callbacks depend on.
		rootView = View.inflate(activity, R.layout.order_products, null);
		refreshView = (PullToRefreshScrollView) rootView.findViewById(R.id.pull_refresh_scrollview);
		refreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
				// Pull-to-refresh goes through RefreshTask, which re-requests and then ends the
				// refresh indicator.
				new RefreshTask().execute();
			}
		});

		scrollView = refreshView.getRefreshableView();
		loadingLayout = (RelativeLayout) rootView.findViewById(R.id.rl_loading);
		loadingLayout.setVisibility(View.VISIBLE);
		noDataLayout = (RelativeLayout) rootView.findViewById(R.id.rl_no_data);

		contentLayout = (LinearLayout) rootView.findViewById(R.id.order_products_content);
		fromDateText = (TextView) rootView.findViewById(R.id.order_products_from_date);
		fromDateText.setTextSize(MainActivity.textSizePx - 2);

		betweenText = (TextView) rootView.findViewById(R.id.order_products_between);
		betweenText.setTextSize(MainActivity.textSizePx - 2);

		toDateText = (TextView) rootView.findViewById(R.id.order_products_to_date);
		toDateText.setTextSize(MainActivity.textSizePx - 2);

		userText = (TextView) rootView.findViewById(R.id.order_products_user);
		userText.setTextSize(MainActivity.textSizePx - 2);

		filterText = (TextView) rootView.findViewById(R.id.order_products_filter);
		filterText.setTextSize(MainActivity.textSizePx - 2);

		// The user label is shown only when the stored rights string contains 销售管理; the filter
		// dialog applies the same check to its user row.
		if (!DbHelper.getSettingValue("rights", "").contains("销售管理")) {
			userText.setVisibility(View.GONE);
		} else {
			userText.setVisibility(View.VISIBLE);
		}

		// 默认显示这个月
		SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd");
		Calendar ca = Calendar.getInstance();
		ca.add(Calendar.MONTH, 0);
		ca.set(Calendar.DAY_OF_MONTH, 1);
		// Uses yyyy-MM-dd with zero-padded month and day, while dates picked later are built
		// without padding.
		final String fromDateStr = dateformat.format(ca.getTime());
		fromDateText.setText(fromDateStr);
		fromDate = fromDateStr;

		// The last day of the current month is used only as the dialog's fallback when toDate is
		// blank; the default toDate is today.
		ca.set(Calendar.DAY_OF_MONTH, ca.getActualMaximum(Calendar.DAY_OF_MONTH));
		final String toDateStr = dateformat.format(ca.getTime());
		toDateText.setText(DateUtils.today());
		toDate = DateUtils.today();

		filterText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setCustomTitle(ViewUtils.createBoldTextView(activity, "筛选"));
				View filterLayout = View.inflate(activity, R.layout.attendance_filter, null);

				if (!DbHelper.getSettingValue("rights", "").contains("销售管理")) {
					filterLayout.findViewById(R.id.ll_user).setVisibility(View.GONE);
				} else {
					filterLayout.findViewById(R.id.ll_user).setVisibility(View.VISIBLE);
				}
				final TextView fromDateInput = (TextView) filterLayout.findViewById(R.id.tv_attendance_from_date);
				// Falls back to the computed month defaults only when the shared fields are blank;
				// otherwise the dialog shows the current filter.
				if (LabelUtils.isBlank(OrderProductsPager.this.fromDate)) {
					fromDateInput.setText(fromDateStr);
				} else {
					fromDateInput.setText(OrderProductsPager.this.fromDate);
				}
				final TextView toDateInput = (TextView) filterLayout.findViewById(R.id.tv_attendance_to_date);
				if (LabelUtils.isBlank(OrderProductsPager.this.toDate)) {
					toDateInput.setText(toDateStr);
				} else {
					toDateInput.setText(OrderProductsPager.this.toDate);
				}

				final TextView userInput = (TextView) filterLayout.findViewById(R.id.tv_attendance_user);
				// Users without the 销售管理 right see their own stored username and cannot open the
				// chooser, because its row is hidden.
				if (DbHelper.getSettingValue("rights", "").contains("销售管理")) {
					if (!LabelUtils.isBlank(OrderProductsPager.this.userName)) {
						userInput.setText(OrderProductsPager.this.userName);
					}
				} else {
					userInput.setText(DbHelper.getSettingValue("username", ""));
				}

				fromDateInput.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The picker always opens on today's date, not on the current filter
						// value.
						final Calendar mDate = Calendar.getInstance();
						new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
							@Override
							public void onDateSet(DatePicker picker, int year, int month, int day) {
								// DatePicker months are zero-based, hence the +1. Choosing a start
								// date also moves the end date to the last day of that month,
								// using DateUtils.daysInMonth.
								String from = year + "-" + (month + 1) + "-" + day;
								String to = year + "-" + (month + 1) + "-" + DateUtils.daysInMonth(year, month + 1);
								OrderProductsPager.this.fromDateText.setText(from);
								fromDateInput.setText(from);
								OrderProductsPager.this.fromDate = from;
								OrderProductsPager.this.toDateText.setText(to);
								toDateInput.setText(to);
								OrderProductsPager.this.toDate = to;
							}
						}, mDate.get(Calendar.YEAR), mDate.get(Calendar.MONTH), mDate.get(Calendar.DAY_OF_MONTH)).show();
					}
				});

				toDateInput.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						final Calendar mDate = Calendar.getInstance();
						new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
							@Override
							public void onDateSet(DatePicker picker, int year, int month, int day) {
								// Changes only the end date; the start date stays as set.
								String to = year + "-" + (month + 1) + "-" + day;
								OrderProductsPager.this.toDateText.setText(to);
								toDateInput.setText(to);
								OrderProductsPager.this.toDate = to;
							}
						}, mDate.get(Calendar.YEAR), mDate.get(Calendar.MONTH), mDate.get(Calendar.DAY_OF_MONTH)).show();
					}
				});
				userInput.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ChoiceDialog dialog = new ChoiceDialog(activity, "选择用户");
						// Offers the salesperson ids and names held in GlobalConfig; the choice
						// updates the label and the fields used by the next request.
						dialog.showChoices(GlobalConfig.salespersonIds, GlobalConfig.salespersonNames, new ChoiceDialog.OnChoiceListener() {

							@Override
							public void onCancel() {
							}

							@Override
							public void onChoose(String id, String name) {
								userInput.setText(name);
								OrderProductsPager.this.userText.setText(name);
								OrderProductsPager.this.userName = name;
								OrderProductsPager.this.userId = id;
							}
						});
					}
				});

				builder.setView(filterLayout);
				// Confirming only re-requests, because the pickers have already written the new
				// values into the shared fields.
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						requestOrders();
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
		return rootView;
	}

	/**
	 * 加载订货汇总数据：有缓存先显示缓存再刷新
	 */
	@Override
	public void loadData() {
		// Renders the cached reply first for a quick display, then refreshes; with no cache it
		// waits on the network request alone.
		super.loadData();
		String dataStr = helper.getString(Md5Utils.md5(MainActivity.serverDomain + "-" + MainActivity.userId + "-/order/products"));
		if (LabelUtils.isBlank(dataStr)) {
			requestOrders();
		} else {
			renderOrders(dataStr);
			new RefreshTask().execute();
		}
	}

	/**
	 * Moves the refresh onto an AsyncTask callback; the background step does nothing, so
	 * onPostExecute runs on the UI thread almost at once.
	 */
	private class RefreshTask extends AsyncTask<Void, Void, String[]> {
		@Override
		protected String[] doInBackground(Void... params) {
			try {
				Thread.sleep(0);
			} catch (InterruptedException e) {
			}
			return null;
		}

		@Override
		protected void onPostExecute(String[] result) {
			onRefreshFinished(result);
		}

		protected void onRefreshFinished(String[] result) {
			// requestOrders returns before the reply arrives, so the refresh indicator is closed
			// while the request is still running; the data appears later through onSuccess.
			requestOrders();
			refreshView.onRefreshComplete();
			super.onPostExecute(result);
		}
	}

}
