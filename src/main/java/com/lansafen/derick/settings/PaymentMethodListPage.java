/*
 * Shows payment methods in a full-screen dialog docked to the left, and lets the user add, edit
 * and delete them through GET requests to the server's /paymentmethod endpoints.
 * showPaymentMethodDialog must run first: it binds refreshList, loadingLayout and noDataLayout,
 * which every later callback uses. The list is loaded from a per-user cache or from the server. A
 * digest check refetches it when the server copy differs. The shared fields forType and status are
 * seeded when an edit or add dialog opens, changed by the pickers, and read when the request is
 * built.
 */
package com.lansafen.derick.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lansafen.derick.R;
import com.lansafen.derick.app.BasePager;
import com.lansafen.derick.domain.PaymentMethodInfo;
import com.lansafen.derick.ui.activity.MainActivity;
import com.lansafen.derick.util.ChoiceDialog;
import com.lansafen.derick.util.LabelUtils;
import com.lansafen.derick.util.LogUtils;
import com.lansafen.derick.util.Md5Utils;
import com.lansafen.derick.util.PreferenceUtils;
import com.lansafen.derick.util.ToastUtils;
import com.lansafen.derick.util.ViewUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * 结算方式列表及其增删改
 *
 */
public class PaymentMethodListPage extends SettingsDialog {

	/**
	 * Created only in refreshList's non-empty branch; the add, update and delete replies call
	 * notifyDataSetChanged on it.
	 */
	private PaymentMethodAdapter adapter;// 结算方式listView的adapter
	/**
	 * parsePaymentMethods replaces this list with a new one, and it may be null after Gson parses
	 * empty input. refreshList reverses it in place, and new entries go in at index 0, so the
	 * newest entries come first.
	 */
	private ArrayList<PaymentMethodInfo> paymentMethods = new ArrayList<>();// 结算方式列表
	/**
	 * Trimmed name from the add dialog, kept here so the add reply can build the local entry.
	 */
	private String newName;
	/**
	 * 0 means order and 1 means customer; set by showUpdateDialog, showAddDialog and pickForType.
	 */
	private int forType; //结算方式是订单或者客户
	/**
	 * 1 means enabled and 0 means disabled; seeded by showUpdateDialog and changed by pickStatus.
	 */
	private int status; //结算方式是否启用

	/**
	 * Set to true just before a save request is sent, and the dialogs dismiss when it is true, so
	 * they close once the request is queued, not when the server replies.
	 */
	private Boolean saved = false;
	/**
	 * onRefreshFinished, fetchPaymentMethods and showPaymentMethodDialog each reassign this field, so
	 * its value depends on which of them ran last.
	 */
	private String url;

	//弹出选择状态的对话框
	private void pickStatus(final TextView view) {
		// codes and statuslist are parallel arrays. onChoose passes the code as label and the
		// display text as choice, so picking "停用" shows that text and sets status to 0.
		final String [] codes = {"1","0"};
		final String [] statuslist = {"启用","停用"};
		ChoiceDialog dialog = new ChoiceDialog(activity, "选择状态");
		dialog.showChoices(codes, statuslist, new ChoiceDialog.OnChoiceListener() {
			@Override
			public void onCancel() {
			}

			@Override
			public void onChoose(String label, String choice) {
				view.setText(choice);
				// Only the shared field changes here; the payment object is untouched until the
				// server accepts the update.
				status = Integer.parseInt(label);
			}
		});
	}

	/**
	 * 根据数据列表中的对象模型更新其所在的Item在界面上的显示
	 * @param listView
	 * @param model
	 */
	private void refreshItemView(PullToRefreshListView listView, PaymentMethodInfo model) {
		// 得到第一个可显示控件的位置
		int visiblePosition = listView.getRefreshableView().getFirstVisiblePosition();
		// Only rows on screen have child views, so the search is limited to the visible positions.
		int lastVisiblePosition = listView.getRefreshableView().getLastVisiblePosition();
		for (int i = visiblePosition; i <= lastVisiblePosition; i++) {
			Object itemAtPosition = listView.getRefreshableView().getItemAtPosition(i);
			// Matches by reference, so only the exact object held in the list is found; if it is
			// scrolled off screen, nothing is redrawn.
			if (model == itemAtPosition) {
				// 1. 找到是哪一条Item 需要刷新
				// 只需要刷新 一条Item就可以
				// 2. 调用适配器的getView方法刷新这一Item
				View view = listView.getRefreshableView().getChildAt(i - visiblePosition);
				// The adapter reuses the passed convertView, so calling getView with the existing
				// child rebinds that row in place.
				listView.getRefreshableView().getAdapter().getView(i, view, listView);
				break;
			}

		}
	}

	/**
	 * 删除结算方式提示框
	 * @param payment
	 */
	private void confirmDelete(final PaymentMethodInfo payment) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setCustomTitle(ViewUtils.createBoldTextView(activity, "删除结算方式"));
		TextView view = new TextView(activity);
		view.setText("确定要删除结算方式\"" + payment.name + "\"吗?");
		view.setPadding(50, 50, 50, 50);
		builder.setView(view);
		// 对话框的确定按钮
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The id goes in the query string; the server's reply decides what happens
				// locally.
				String url_del = MainActivity.serverDomain + "/paymentmethod/del" + "?id=" + payment.id + "&client=android";
				RequestParams request_del = new RequestParams(url_del);
				x.http().get(request_del, new Callback.CommonCallback<String>() {
					@Override
					public void onSuccess(String result) {
						try {
							JSONObject jsonObject = new JSONObject(result);
							// 得到json对象
							int code = jsonObject.getInt("response_code");
							// On 200 the item is removed with ArrayList.remove(Object), which
							// drops the first element equal to payment. 300 means the method is
							// still in use and 400 means failure. Any other code is ignored
							// without a message.
							switch (code) {
								case 200:
									ToastUtils.showToast(BasePager.activity, "删除成功");
									paymentMethods.remove(payment);
									adapter.notifyDataSetChanged(); // 刷新数据
									MainActivity.loadInitData();
									break;
								case 300:
									ToastUtils.showToast(BasePager.activity, "该结算方式被使用过, 请先删除相关订单或客户");
									break;
								case 400:
									ToastUtils.showToast(BasePager.activity, "删除失败,清稍后再试");
									break;
								default:
									break;
							}
						} catch (JSONException e) {
							// On a malformed reply the local list stays unchanged.
							LogUtils.info("JSON解析错误: ToolPaymentMethod解析删除结算方式数据出错");
							e.printStackTrace();
						}
					}

					@Override
					public void onError(Throwable ex, boolean isOnCallback) {
						// Network failures only show a toast; the item stays in the list.
						ToastUtils.showToast(BasePager.activity, "删除失败");
					}

					@Override
					public void onCancelled(CancelledException cex) {
					}

					@Override
					public void onFinished() {

					}
				});

			}
		});
		// 对话框的取消按钮
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		// 显示对话框
		builder.show();


	}

	/**
	 * 修改结算方式对话框
	 * @param payment 当前要更新的结算方式
	 * @param position 该结算方式在adapter中的位置
	 */
	private void showUpdateDialog(final PaymentMethodInfo payment, final int position) {
		// 1. 弹出对话框
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		// Uses the same layout as showAddDialog, but keeps the status row visible.
		builder.setCustomTitle(ViewUtils.createBoldTextView(activity, "修改结算方式"));
		View view = View.inflate(activity, R.layout.payment_method_update, null);

		// 2. 初始化自定义对话框中的数据
		final EditText nameEdit = view.findViewById(R.id.spi_update_name);
		nameEdit.setText(payment.name);

		final TextView forView = view.findViewById(R.id.spi_update_for);
		forView.setText((payment.fortype==0)?"订单":"客户"); // 0--订单,1--客户
		// Seeds the shared field from the item, so saving without touching the picker sends the
		// current value.
		forType = payment.fortype;
		forView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pickForType(forView);
			}
		});

		final TextView statusView =  view.findViewById(R.id.spi_update_status);
		statusView.setText((payment.status ==1)?"启用":"停用"); // 1--启用,0--停用
		// Same seeding for status, so an untouched status picker sends the item's own status.
		status = payment.status;
		statusView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pickStatus(statusView);
			}
		});

		final EditText remarkEdit = view.findViewById(R.id.spi_update_remark);
		remarkEdit.setText(payment.remark);
		// 3. 设置自定义视图
		builder.setView(view);

		// 4. 设置监听事件
		builder.setPositiveButton("保存", new DialogInterface.OnClickListener() {
			// A listener has to be set here so the button is created. The real handler is attached
			// after show, which keeps the dialog open when validation fails.
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		final AlertDialog dialog = builder.create();
		dialog.show();
		// getButton returns null before the dialog is shown, so this must follow dialog.show().
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (LabelUtils.isBlank(nameEdit.getText().toString().trim())) {
					ToastUtils.showToast(BasePager.activity, "名称不能为空");
				} else {
					saved = true;
					// Snapshots taken at send time. A later picker change cannot alter what is
					// written locally when the reply arrives.
					final int sentForType = forType;
					final int sentStatus = status;
					// 发送网络请求
					String url_update = MainActivity.serverDomain + "/paymentmethod/update" + "?id=" + payment.id + "&client=android";
					// Text fields are URI-encoded; forType and status are appended as plain
					// integers.
					url_update += "&name=" + Uri.encode(nameEdit.getText().toString().trim());
					url_update += "&fortype=" + forType;
					url_update += "&status=" + status;
					url_update += "&sort=" + Uri.encode(remarkEdit.getText().toString().trim());
					RequestParams request_update = new RequestParams(url_update);
					x.http().get(request_update, new Callback.CommonCallback<String>() {
						@Override
						public void onSuccess(String result) {
							try {
								JSONObject jsonObject = new JSONObject(result);
								// 得到json对象
								int code = jsonObject.getInt("response_code");
								// On 200 the same object held in the list is changed in place. The
								// name and remark are read from the edit fields again when the
								// reply arrives.
								switch (code) {
									case 200:
										ToastUtils.showToast(BasePager.activity, "修改成功");
										// 本地更新
										payment.name = nameEdit.getText().toString().trim();
										payment.fortype = sentForType;
										payment.status = sentStatus;
										payment.remark = remarkEdit.getText().toString().trim();
										adapter.notifyDataSetChanged(); // 刷新数据
										// Rebinds the visible row of this exact object, in
										// addition to the adapter-wide notify above.
										refreshItemView(refreshList, payment); //更新该结算方式item
										MainActivity.loadInitData();
										break;
									case 300:
										ToastUtils.showToast(BasePager.activity, "修改失败或无修改");
										break;
									case 400:
										ToastUtils.showToast(BasePager.activity, "名词已经被使用了");
										break;
									default:
										break;
								}
							} catch (JSONException e) {
								LogUtils.info("JSON解析错误: ToolPaymentMethod解析修改结算方式数据出错");
								e.printStackTrace();
							}

						}

						@Override
						public void onError(Throwable ex, boolean isOnCallback) {
							ToastUtils.showToast(BasePager.activity, "修改失败");
						}

						@Override
						public void onCancelled(CancelledException cex) {
						}

						@Override
						public void onFinished() {

						}
					});
					// The dialog closes right after the request is queued; success or failure is
					// reported later by toast.
					if (saved) dialog.dismiss();
				}
			}
		});
	}

	//弹出选择适用类型的对话框
	private void pickForType(final TextView view) {
		// Codes line up with the labels: "0" is order and "1" is customer. onChoose stores the
		// parsed code in forType.
		final String [] codes = {"0","1"};
		final String [] statuslist = {"订单","客户"};
		ChoiceDialog dialog = new ChoiceDialog(activity, "选择适用类型");
		dialog.showChoices(codes, statuslist, new ChoiceDialog.OnChoiceListener() {
			@Override
			public void onCancel() {
			}

			@Override
			public void onChoose(String label, String choice) {
				view.setText(choice);
				forType = Integer.parseInt(label);
			}
		});
	}

	/**
	 * 把结算方式的数据列表解析成用户的结算方式列表,并显示到界面
	 *
	 * @param json 结算方式列表的json数据
	 */
	protected void parsePaymentMethods(String json) {
		// Gson uses the TypeToken to turn a JSON array into a list of PaymentMethodInfo, which
		// replaces the field.
		try {
			// 获取Gson对象
			Gson gson = new Gson();
			// json转集合
			paymentMethods = gson.fromJson(json, new TypeToken<List<PaymentMethodInfo>>() {
			}.getType());
			refreshList(); //刷新结算方式数据列表
		} catch (JsonParseException e) {
			LogUtils.info("JSON解析错误: ToolPaymentMethod解析结算方式数据出错");
			e.printStackTrace();
			// The cache key is built the same way as in showPaymentMethodDialog and
			// fetchPaymentMethods. Removing the entry means the next opening fetches from the
			// server instead of reparsing bad data.
			String key_url = Md5Utils.md5(url + "?client=android" + MainActivity.userId);
			helper.remove(key_url);
		}
	}

	/**
	 * 显示结算方式数据列表
	 */
	public void showPaymentMethodDialog() {
		// 1. 弹出对话框
		Dialog dialog = new Dialog(activity, android.R.style.Theme_DeviceDefault_Light);
		// requestWindowFeature must come before setContentView, or Android throws.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); // 去掉dialog的标题栏
		dialog.setContentView(R.layout.setting_common_listview);

		Window window = dialog.getWindow();
		window.setGravity(Gravity.LEFT); // 设置显示在左侧
		window.setWindowAnimations(R.style.dialog_animation); // 添加动画

		// 标题
		TextView tvTitle = dialog.findViewById(R.id.tv_title);
		tvTitle.setText("结算方式");
		tvTitle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		// 2. 初始化对话框数据
		refreshList = dialog.findViewById(R.id.lv_common_list);
		refreshList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// A pull-down runs a RefreshTask. The list is not paged, so a pull-up only shows a
				// toast.
				new RefreshTask(refreshView).execute();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				ToastUtils.showToast(BasePager.activity, "没有更多了");
			}
		});
		loadingLayout = dialog.findViewById(R.id.rl_loading);
		// Stays visible until refreshList or a successful fetch hides it.
		loadingLayout.setVisibility(View.VISIBLE);
		noDataLayout = dialog.findViewById(R.id.rl_no_data);

		ImageView add = dialog.findViewById(R.id.iv_add);
		add.setVisibility(View.VISIBLE);
		add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAddDialog();
			}
		});
		// 检查结算方式是否需要更新
		onRefreshFinished();

		// 3. 取数据
		url = MainActivity.serverDomain + "/paymentmethod";
		// The cache key is the MD5 of the URL, "?client=android" and the user id, so each user
		// gets a separate entry. For user 7 the hashed input ends in
		// "/paymentmethod?client=android7".
		String key_url = Md5Utils.md5(url + "?client=android" + MainActivity.userId);
		String value = helper.getString(key_url);

		// On a cache hit the list is shown at once; otherwise loading stays visible until
		// fetchPaymentMethods replies.
		if (!LabelUtils.isBlank(value)) {
			parsePaymentMethods(value);
			loadingLayout.setVisibility(View.GONE);
		} else {
			// 从服务器取数据
			fetchPaymentMethods();
		}
		// 4. 显示对话框
		dialog.show();
	}

	/**
	 * 判断结算方式是否需要更新
	 */
	@Override
	public void onRefreshFinished() {
		// With client=md5 the server replies with a digest string rather than the list.
		url = MainActivity.serverDomain + "/paymentmethod" + "?client=md5";
		RequestParams request = new RequestParams(url); // get参数和地址直接带
		x.http().get(request, new Callback.CommonCallback<String>() {
			@Override
			public void onSuccess(String result) {
				String payment_method_md5 = PreferenceUtils.getString2(ViewUtils.getContext(), "payment_method_md5", "");
				// The stored digest defaults to "", so the first non-empty reply always triggers a
				// fetch. A matching digest means the cached list is kept. On error nothing
				// happens.
				if (!result.equals(payment_method_md5)) {
					PreferenceUtils.putString2(ViewUtils.getContext(), "payment_method_md5", result);
					fetchPaymentMethods();
				}
			}

			@Override
			public void onError(Throwable ex, boolean isOnCallback) {
			}

			@Override
			public void onCancelled(CancelledException cex) {
			}

			@Override
			public void onFinished() {

			}
		});
	}

	/**
	 * 从服务器获取结算方式json数据
	 */
	public void fetchPaymentMethods() {
		// 数据不存在，或者过期需要更新
		url = MainActivity.serverDomain + "/paymentmethod";
		RequestParams request = new RequestParams(url + "?client=android"); // get参数和地址直接带
		x.http().get(request, new Callback.CommonCallback<String>() {
			@Override
			public void onSuccess(String result) {
				// Assumes showPaymentMethodDialog has bound loadingLayout.
				loadingLayout.setVisibility(View.GONE);
				// 把数据缓存到本地, 键名是URL+user_id(MD5加密)
				String key_url = Md5Utils.md5(url + "?client=android" + MainActivity.userId);
				// The raw response is cached before parsing; if parsing fails, parsePaymentMethods
				// removes it again.
				helper.putString(key_url, result);

				parsePaymentMethods(result);
			}

			@Override
			public void onError(Throwable ex, boolean isOnCallback) {
				// Clearing the stored digest makes the next digest comparison differ, so a later
				// check fetches again.
				PreferenceUtils.putString2(ViewUtils.getContext(), "payment_method_md5", "");
			}

			@Override
			public void onCancelled(CancelledException cex) {
			}

			@Override
			public void onFinished() {

			}
		});
	}

	// 刷新结算方式列表
	protected void refreshList() {
		// 4. 设置数据
		if (paymentMethods == null || paymentMethods.size() <= 0) {
			noDataLayout.setVisibility(View.VISIBLE);
			loadingLayout.setVisibility(View.GONE);
		} else {
			// 反转数据:让最新的数据显示在最上面
			Collections.reverse(paymentMethods);

			// A new adapter wraps the current list object, so later add and remove calls on
			// paymentMethods show after notifyDataSetChanged.
			adapter = new PaymentMethodAdapter(paymentMethods);
			refreshList.setAdapter(adapter);

			adapter.notifyDataSetChanged(); // 刷新数据
			noDataLayout.setVisibility(View.GONE);
			loadingLayout.setVisibility(View.GONE);
		}
	}

	public void showAddDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setCustomTitle(ViewUtils.createBoldTextView(activity, "新增"+"结算方式"));
		View view = View.inflate(activity, R.layout.payment_method_update, null);

		// 新增时不显示状态选择
		view.findViewById(R.id.ll_payment_method_status).setVisibility(View.GONE);

		// 初始化自定义对话框中的布局
		final EditText nameEdit = view.findViewById(R.id.spi_update_name);

		final TextView forView = view.findViewById(R.id.spi_update_for);
		forView.setText("订单"); // 0--订单,1--客户
		// Resets the shared field so a pick from an earlier dialog does not carry over.
		forType = 0;
		forView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pickForType(forView);
			}
		});
		final EditText remarkEdit = view.findViewById(R.id.spi_update_remark);

		builder.setView(view);
		// 设置监听事件
		builder.setPositiveButton("保存", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		final AlertDialog dialog = builder.create();
		dialog.show();
		Button okBtn = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		okBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (LabelUtils.isBlank(nameEdit.getText().toString().trim())){
					ToastUtils.showToast(BasePager.activity, "名称不能为空");
				}else {
					saved = true;
					// Kept in a field because the reply callback builds the local entry from it.
					newName = nameEdit.getText().toString().trim();
					// 发送网络请求
					String url_add = MainActivity.serverDomain + "/paymentmethod/add" + "?client=android";
					url_add += "&name=" + Uri.encode(newName); //新增结算方式名
					url_add += "&fortype=" + forType; //新增结算方式类型
					url_add += "&status=" + 1; //默认为启用
					url_add += "&remark=" + Uri.encode(remarkEdit.getText().toString().trim());
					RequestParams request_add = new RequestParams(url_add);
					x.http().get(request_add, new Callback.CommonCallback<String>() {
						@Override
						public void onSuccess(String result) {
							try {

								JSONObject jsonObject = new JSONObject(result);
								// 得到json对象
								int code = jsonObject.getInt("response_code");
								switch (code) {
									case 200:
										ToastUtils.showToast(BasePager.activity, "新增结算方式成功");
										// 本地更新
										int new_id = jsonObject.getInt("insert_id"); //新增结算方式的id
										PaymentMethodInfo paymentMethod = new PaymentMethodInfo();
										paymentMethod.id = new_id;
										paymentMethod.name = newName;
										// forType and the remark field are read when the reply
										// arrives, not when the request is sent.
										paymentMethod.fortype = forType;
										paymentMethod.status = 1; //默认启用
										paymentMethod.remark = remarkEdit.getText().toString().trim();
										if (paymentMethods == null) {
											paymentMethods = new ArrayList<>();
										}
										// Inserting at the head matches the newest-first order
										// that refreshList's reversal produces.
										paymentMethods.add(0,paymentMethod);
										// The first item of an empty list has no adapter yet.
										if (paymentMethods.size() == 1) {
											// refreshList builds the adapter and hides the no-data
											// layout; reversing a single item changes nothing.
											refreshList();
										} else {
											adapter.notifyDataSetChanged(); // 刷新数据
										}
										MainActivity.loadInitData();
										break;
									case 300:
										ToastUtils.showToast(BasePager.activity, "填写不完整");
										break;
									case 400:
										ToastUtils.showToast(BasePager.activity, "该结算方式已经存在了,请使用其它名称");
										break;
									default:
										break;
								}
							} catch (JSONException e) {
								LogUtils.info("JSON解析错误: ToolPaymentMethod解析新增结算方式数据出错");
								e.printStackTrace();
							}

						}

						@Override
						public void onError(Throwable ex, boolean isOnCallback) {
							ToastUtils.showToast(BasePager.activity, "新增失败");
						}

						@Override
						public void onCancelled(CancelledException cex) {
						}

						@Override
						public void onFinished() {

						}
					});
					if (saved){
						dialog.dismiss(); // 让框关闭
					}
				}
			}
		});
	}

	/**
	 * 数据适配器,填充结算方式名及操作
	 *
	 */
	class PaymentMethodAdapter extends BaseAdapter {
		/**
		 * Holds the same list object as paymentMethods, so changes to that list appear after
		 * notifyDataSetChanged.
		 */
		private List<PaymentMethodInfo> payments;

		public PaymentMethodAdapter(List<PaymentMethodInfo> items) {
			payments = items;
		}

		public PaymentMethodInfo getPaymentAt(int arg0) {
			return payments.get(arg0);
		}

		@Override
		public int getCount() {
			return payments.size();
		}

		@Override
		public Object getItem(int position) {
			return getPaymentAt(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position is used as the id, not the payment's server id.
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup arg2) {
			ViewHolder holder;

			// Child views are looked up once per inflated row and kept in the tag; recycled rows
			// reuse the holder.
			if (convertView == null) {
				convertView = View.inflate(BasePager.activity, R.layout.payment_method_item, null);
				holder = new ViewHolder();
				holder.nameView = convertView.findViewById(R.id.spi_name);
				holder.nameView.setTextSize(MainActivity.textSizePx + 2);
				holder.forView = convertView.findViewById(R.id.spi_for);
				holder.statusView = convertView.findViewById(R.id.spi_status);
				holder.remarkView = convertView.findViewById(R.id.spi_remark);

				holder.deleteView = convertView.findViewById(R.id.spi_del);
				holder.updateView = convertView.findViewById(R.id.spi_update);

				holder.menuLayout = convertView.findViewById(R.id.payment_method_menu);
				holder.arrowView = convertView.findViewById(R.id.iv_arrow);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final PaymentMethodInfo payment = getPaymentAt(position);

			holder.nameView.setText("名称: "+payment.name);
			holder.forView.setText("类型: "+((payment.fortype==0)?"订单":"客户")); // 0--订单,1--客户
			holder.statusView.setText("状态: "+((payment.status==1)?"启用":"停用")); // 1--启用,0--停用
			holder.remarkView.setText("备注: "+payment.remark);

			//禁用则更改显示颜色
			if (payment.status ==0){
				holder.nameView.setTextColor(Color.RED);
			}else {
				holder.nameView.setTextColor(Color.BLACK);
			}

			//删除
			holder.deleteView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					confirmDelete(payment);
				}
			});
			//更新
			holder.updateView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showUpdateDialog(payment,position);
				}
			});
			// 绑定holder.menuLayout、convertView和holder.arrowView三个view
			ViewUtils.bindCollapsibleWithCount(holder.menuLayout, convertView, holder.arrowView);
			return convertView;
		}
	}

	/**
	 * Caches one row's child views so getView skips repeated findViewById calls.
	 */
	class ViewHolder {
		public TextView nameView;
		public TextView forView;
		public TextView statusView;
		public TextView remarkView;

		public TextView deleteView;
		public TextView updateView;

		public LinearLayout menuLayout;
		public ImageView arrowView;
	}


	/**
	 * The activity passed in is used by the dialogs to build their windows and views.
	 */
	public PaymentMethodListPage(Activity activity) {
		super(activity);
	}
}
