/*
 * Shows a full-screen user list with pull-to-refresh and lets the operator add, edit and delete
 * users through server requests. On opening, it shows a cached copy of the list if there is one,
 * keyed by an MD5 of the URL and the current user id; otherwise it fetches the list. In parallel
 * it compares a server checksum with the one saved in preferences and reloads only when they
 * differ. Parsed users feed UserAdapter, whose rows offer edit and delete actions. After each
 * successful add, edit or delete, the code patches the in-memory list, notifies the adapter and
 * calls MainActivity.loadInitData.
 */
package com.lansafen.derick.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lansafen.derick.R;
import com.lansafen.derick.app.BasePager;
import com.lansafen.derick.domain.GroupInfo;
import com.lansafen.derick.domain.UserInfo;
import com.lansafen.derick.ui.activity.MainActivity;
import com.lansafen.derick.util.ChoiceDialog;
import com.lansafen.derick.util.DateUtils;
import com.lansafen.derick.util.DbHelper;
import com.lansafen.derick.util.LabelUtils;
import com.lansafen.derick.util.LogUtils;
import com.lansafen.derick.util.Md5Utils;
import com.lansafen.derick.util.PreferenceUtils;
import com.lansafen.derick.util.ToastUtils;
import com.lansafen.derick.util.ViewUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * Uses the inherited members activity, helper, groupList, refreshList, loadingLayout and
 * noDataLayout. refreshList and loadingLayout are assigned in showUserDialog before any network
 * callback can reach them.
 */
public class UserManagePage extends SettingsDialog {

	/**
	 * Reassigned by showUserDialog, onRefreshFinished and loadUsers. The cache key is an MD5 of
	 * this value plus "?client=android" plus MainActivity.userId.
	 */
	private String usersUrl;

	/**
	 * The adapter holds this same list reference. parseUsers replaces the field with a freshly
	 * parsed list, while add and delete change it in place so the adapter sees those changes.
	 */
	private ArrayList<UserInfo> users = new ArrayList<UserInfo>();
	/**
	 * Only refreshList creates the adapter, and only when at least one user exists.
	 */
	private UserAdapter userAdapter;

	/**
	 * Shared with the pickers. showUpdateDialog seeds both from the user being edited, pickGroup
	 * and pickStatus overwrite them, and the save handlers send them. A group id of 0 blocks
	 * saving.
	 */
	private int selectedGroupId, selectedStatus;

	public UserManagePage(Activity activity) {
		super(activity);
	}

	/**
	 * Redraws the single visible row showing this exact object by passing its existing child view
	 * back to the adapter's getView. Rows outside the visible range are skipped. For example, with
	 * first=4 and last=9, an item at position 6 rebinds child 2.
	 */
	private void refreshItemView(PullToRefreshListView listView, UserInfo item) {
		int first = listView.getRefreshableView().getFirstVisiblePosition();
		int last = listView.getRefreshableView().getLastVisiblePosition();
		for(int i=first; i<=last; i++){
			Object data = listView.getRefreshableView().getItemAtPosition(i);
			// This compares references, so an equal but different UserInfo object will not match.
			if (item == data) {
				View view = listView.getRefreshableView().getChildAt(i - first);
				listView.getRefreshableView().getAdapter().getView(i, view, listView);
				break;
			}
		}
	}

	/**
	 * Asks for confirmation, then sends a GET delete request for the user's id. The response's
	 * response_code decides which toast appears and whether the list changes.
	 */
	private void confirmDeleteUser(UserInfo user) {
		// 弹出删除用户确认对话框
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setCustomTitle(ViewUtils.createBoldTextView(activity, "删除用户"));
		TextView tvContent = new TextView(activity);
		tvContent.setText("确定要删除用户\"" + user.name + "\"吗?");
		tvContent.setPadding(50, 50, 50, 50);
		builder.setView(tvContent);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// 提交删除请求
				String url = MainActivity.serverDomain + "/user/del?id=" + user.id + "&client=android";
				RequestParams params = new RequestParams(url);
				x.http().get(params, new Callback.CommonCallback<String>() {
					@Override
					public void onSuccess(String result) {
						try {
							JSONObject json = new JSONObject(result);
							// getInt throws JSONException when the key is missing or not numeric,
							// so a malformed body is only logged in the catch below.
							int code = json.getInt("response_code");
							// Any code other than 200, 300 and 400 produces no feedback.
							switch (code) {
								case 200:
									ToastUtils.showToast(BasePager.activity, "删除用户成功");
									// 如果删除的是当前登录用户, 则结束当前Activity
									String loginName = DbHelper.getSettingValue("username", "");
									if (loginName.equals(user.name)) {
										BasePager.activity.finish();
									}
									// Removes the object from the list the adapter holds, so
									// notifying the adapter is enough to update the screen.
									users.remove(user);
									userAdapter.notifyDataSetChanged();
									
									MainActivity.loadInitData();
									break;
								case 300:
									ToastUtils.showToast(BasePager.activity, "该用户有客户拜访销售等记录, 请先删除相关记录");
									break;
								case 400:
									ToastUtils.showToast(BasePager.activity, "删除用户失败, 请重试");
									break;
							}
						} catch (JSONException e) {
							LogUtils.info("JSON解析错误: ToolUser解析删除用户数据出错");
							e.printStackTrace();
						}
					}
					@Override
					public void onError(Throwable ex, boolean isOnCallback) {
						// Transport failures only show a toast and leave the list as it was.
						ToastUtils.showToast(BasePager.activity, "删除用户失败");
					}
					@Override
					public void onCancelled(CancelledException cex) {}
					@Override
					public void onFinished() {}
				});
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

	/**
	 * Builds an edit dialog prefilled from the user. Tapping the date, group and status fields
	 * opens pickers. The password field starts empty and is sent only when filled in.
	 */
	private void showUpdateDialog(UserInfo user, int position) {
		// 弹出用户信息编辑对话框
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setCustomTitle(ViewUtils.createBoldTextView(activity, "修改用户"));
		View view = View.inflate(activity, R.layout.user_update, null);
		// 姓名
		final EditText etName = (EditText) view.findViewById(R.id.sui_update_name);
		etName.setText(user.name);
		// 密码
		final EditText etPwd = (EditText) view.findViewById(R.id.sui_update_password);
		// 入职日期
		final TextView tvJoinDate = (TextView) view.findViewById(R.id.sui_update_joindate);
		tvJoinDate.setText(user.getJoinDate());
		tvJoinDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pickJoinDate(tvJoinDate);
			}
		});
		// 用户组
		final TextView tvUserGroup = (TextView) view.findViewById(R.id.sui_update_group);
		tvUserGroup.setText(user.group_name);
		// Seeding the shared selection means saving without opening the picker keeps the user's
		// current group.
		selectedGroupId = user.group_id;
		tvUserGroup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pickGroup(tvUserGroup);
			}
		});
		// 状态
		final TextView tvStatus = (TextView) view.findViewById(R.id.sui_update_status);
		// A status of 1 shows as enabled; any other value shows as disabled.
		tvStatus.setText(user.status == 1 ? "启用" : "停用");
		// Keeps the current status unless pickStatus changes it.
		selectedStatus = user.status;
		tvStatus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pickStatus(tvStatus);
			}
		});
		// 备注
		final EditText etRemark = (EditText) view.findViewById(R.id.sui_update_remark);
		etRemark.setText(user.remark);
		builder.setView(view);
		// 保存, 取消按钮监听事件
		builder.setPositiveButton("保存", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		AlertDialog alertDialog = builder.create(); // 必须要创建的alertDialog变量上才能在对话框不消失的情况下依然可以取到输入框中的内容
		alertDialog.show();
		// getButton returns the button only after show(). Replacing its listener bypasses the
		// builder's automatic dismiss, so a failed validation keeps the form open and only the
		// success path calls dismiss().
		Button btnOk = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checks run in a fixed order and stop at the first failure with one toast: name,
				// group text, group id, status, date, then the trial-account rule.
				if (LabelUtils.isBlank(etName.getText().toString().trim())) {
					ToastUtils.showToast(BasePager.activity, "用户名称不能为空");
				} else if (LabelUtils.isBlank(tvUserGroup.getText().toString().trim())) {
					ToastUtils.showToast(BasePager.activity, "请选择用户组");
				} else if (selectedGroupId == 0) {
					ToastUtils.showToast(BasePager.activity, "未获取到用户组");
				} else if (LabelUtils.isBlank(tvStatus.getText().toString().trim())) {
					ToastUtils.showToast(BasePager.activity, "请选择用户状态");
				} else if (LabelUtils.isBlank(tvJoinDate.getText().toString().trim())) {
					ToastUtils.showToast(BasePager.activity, "请选择入职日期");
				} else if (PreferenceUtils.getString2(BasePager.activity, "companyLetterName", "demo").equals("demo")
						&& etName.getText().toString().trim().equals("demo")) {
					ToastUtils.showToast(BasePager.activity, "试用模式不允许修改demo帐户内容");
				} else {
					// 更新用户信息
					String url = MainActivity.serverDomain + "/user/update?id=" + user.id + "&client=android";
					RequestParams params = new RequestParams(url);
					params.addQueryStringParameter("name", etName.getText().toString().trim());
					// A blank password means the existing one is kept, so the parameter is left
					// out.
					if(!LabelUtils.isBlank(etPwd.getText().toString().trim())){
						params.addBodyParameter("password", etPwd.getText().toString().trim());
					}
					params.addQueryStringParameter("joinDate", tvJoinDate.getText().toString().trim());
					params.addQueryStringParameter("status", String.valueOf(selectedStatus));
					params.addQueryStringParameter("remark", etRemark.getText().toString().trim());
					params.addQueryStringParameter("group_id", String.valueOf(selectedGroupId));
					x.http().post(params, new Callback.CommonCallback<String>() {
						@Override
						public void onSuccess(String result) {
							try {
								JSONObject json = new JSONObject(result);
								int code = json.getInt("response_code");
								switch (code) {
									case 200:
										ToastUtils.showToast(BasePager.activity, "修改用户成功");
										// On success, the form values are copied back into the
										// same UserInfo object, so the row can be redrawn without
										// fetching the list again.
										alertDialog.dismiss();
										user.name = etName.getText().toString().trim();
										if(!LabelUtils.isBlank(etPwd.getText().toString().trim())){
											user.password = etPwd.getText().toString().trim();
										}
										// The date text is turned into Unix seconds through
										// DateUtils.toUnixSeconds with the pattern yyyy-MM-dd.
										user.joinDate = DateUtils.toUnixSeconds(tvJoinDate.getText().toString().trim(), "yyyy-MM-dd");
										user.status = selectedStatus;
										user.remark = etRemark.getText().toString().trim();
										user.group_id = selectedGroupId;
										// The group name comes from the label text, which
										// pickGroup set alongside selectedGroupId.
										user.group_name = tvUserGroup.getText().toString().trim();
										userAdapter.notifyDataSetChanged();
										// Rebinds the edited row directly, in addition to
										// notifying the adapter.
										refreshItemView(refreshList, user);
										
										MainActivity.loadInitData();
										break;
									case 300:
										ToastUtils.showToast(BasePager.activity, "填写不完整");
										break;
									case 400:
										ToastUtils.showToast(BasePager.activity, "无修改或修改失败");
										break;
									case 500:
										ToastUtils.showToast(BasePager.activity, "该用户名已经被使用，请使用其它名称");
										break;
								}
							} catch (JSONException e) {
								LogUtils.info("JSON解析错误: ToolUser解析修改用户数据出错");
								e.printStackTrace();
							}
						}
						@Override
						public void onCancelled(CancelledException cex) {}
						@Override
						public void onError(Throwable ex, boolean isOnCallback) {
							ToastUtils.showToast(BasePager.activity, "修改用户失败, 请重试");
						}
						@Override
						public void onFinished() {
						}
					});
				}
			}
		});
	}

	/**
	 * When groupList is null or empty, this starts a fetch and returns without showing anything.
	 * The first tap only loads the groups, and a later tap shows the chooser.
	 */
	private void pickGroup(final TextView tvGroup) {
		// 从服务器读取用户组列表
		if (groupList == null || groupList.isEmpty()) {
			String url = MainActivity.serverDomain + "/group?client=android";
			RequestParams params = new RequestParams(url);
			x.http().get(params, new Callback.CommonCallback<String>() {
				@Override
				public void onSuccess(String result) {
					// Looks only at the second character of the body and hands the body to Gson
					// only when that character is '[' or '{'. Otherwise groupList stays as it was.
					String container = result.substring(1, 2);
					if (container.equals("[") || container.equals("{")) {
						groupList = new Gson().fromJson(result, new TypeToken<List<GroupInfo>>() {}.getType());
					}
				}
				@Override
				public void onError(Throwable ex, boolean isOnCallback) {}
				@Override
				public void onCancelled(CancelledException cex) {}
				@Override
				public void onFinished() {}
			});
			// 用户组尚未加载完成, 暂不弹出选择对话框
			return;
		}

		// 立即弹出选择对话框
		String[] ids = new String[groupList.size()];
		String[] values = new String[groupList.size()];
		for (int i = 0; i < groupList.size(); i++) {
			GroupInfo group = groupList.get(i);
			ids[i] = "" + group.id;
			values[i] = group.name;
		}
		ChoiceDialog optionDialog = new ChoiceDialog(activity, "选择用户组");
		optionDialog.showChoices(ids, values, new ChoiceDialog.OnChoiceListener() {
			@Override
			public void onCancel() {}
			@Override
			public void onChoose(String optionId, String optionName) {
				tvGroup.setText(optionName);
				// Integer.parseInt reverses the string form built above, so the saved id matches
				// the group's id.
				selectedGroupId = Integer.parseInt(optionId);
			}
		});
	}

	/**
	 * Offers two fixed choices. The id "1" or "0" pairs with the name at the same index, and the
	 * chosen id becomes selectedStatus.
	 */
	private void pickStatus(TextView tvStatus) {
		String[] values = { "1", "0" };
		String[] names = { "启用", "停用" };
		ChoiceDialog choiceDialog = new ChoiceDialog(activity, "选择用户状态");
		choiceDialog.showChoices(values, names, new ChoiceDialog.OnChoiceListener() {
			@Override
			public void onCancel() {}
			@Override
			public void onChoose(String optionId, String optionName) {
				tvStatus.setText(optionName);
				selectedStatus = Integer.parseInt(optionId);
			}
		});
	}

	/**
	 * Opens the picker at today's date rather than the field's current value. DatePicker months
	 * are zero-based, hence the +1, and parts are not zero-padded: year 2024, month 2, day 5
	 * becomes "2024-3-5".
	 */
	private void pickJoinDate(final TextView tvJoinDate) {
		Calendar calendar = Calendar.getInstance();
		DatePickerDialog datePickerDialog = new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
				tvJoinDate.setText(year + "-" + (month + 1) + "-" + (dayOfMonth));
			}
		}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
		datePickerDialog.show();
	}

	/**
	 * Replaces users with the Gson result and rebuilds the list through refreshList, which also
	 * covers a null result. On malformed JSON it logs the error and removes the cache entry keyed
	 * from the current usersUrl, so the bad copy is not parsed again.
	 */
	protected void parseUsers(String result) {
		try {
			users = new Gson().fromJson(result, new TypeToken<List<UserInfo>>() {}.getType());
			refreshList();
		} catch (JsonParseException e) {
			LogUtils.info("JSON解析错误: ToolUser解析用户数据出错");
			e.printStackTrace();
			helper.remove(Md5Utils.md5(usersUrl + "?client=android" + MainActivity.userId));
		}
	}

	/**
	 * Builds the list dialog, wires the title, refresh and add controls, then fills the list from
	 * cache or the network. Views are looked up before any request starts because the callbacks
	 * write to them.
	 */
	public void showUserDialog() {
		// The light device theme makes the dialog fill the screen. The window is anchored left and
		// uses the dialog_animation style.
		final Dialog dialog = new Dialog(activity, android.R.style.Theme_DeviceDefault_Light);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.setting_common_listview);
		final Window window = dialog.getWindow();
		window.setGravity(Gravity.LEFT);
		window.setWindowAnimations(R.style.dialog_animation);
		// 标题
		TextView tvTitle = (TextView) dialog.findViewById(R.id.tv_title);
		tvTitle.setText("用户");
		// Tapping the title closes the list.
		tvTitle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		// 刷新列表
		refreshList = (PullToRefreshListView) dialog.findViewById(R.id.lv_common_list);
		// Pulling down and pulling up both run the same RefreshTask.
		refreshList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				new RefreshTask(refreshView).execute();
			}
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				new RefreshTask(refreshView).execute();
			}
		});
		loadingLayout = (RelativeLayout) dialog.findViewById(R.id.rl_loading);
		// The loading view stays visible until a parse, a cache hit or a load error hides it.
		loadingLayout.setVisibility(View.VISIBLE);
		noDataLayout = (RelativeLayout) dialog.findViewById(R.id.rl_no_data);
		// 增加按钮
		ImageView ivAdd = (ImageView) dialog.findViewById(R.id.iv_add);
		ivAdd.setVisibility(View.VISIBLE);
		ivAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAddUserDialog();
			}
		});
		// 先读取MD5字符串, 比较是否变动, 如果有变动才重新读取数据
		onRefreshFinished();
		// 读取本地数据
		usersUrl = MainActivity.serverDomain + "/user";
		// The key includes MainActivity.userId, so each logged-in user has a separate cached list.
		// loadUsers and parseUsers use the same formula.
		String localUsers = helper.getString(Md5Utils.md5(usersUrl + "?client=android" + MainActivity.userId));
		// With a cached copy the list appears at once, and the checksum check started above may
		// still replace it. Without one, a full load runs.
		if (!LabelUtils.isBlank(localUsers)) {
			parseUsers(localUsers);
			loadingLayout.setVisibility(View.GONE);
		} else {
			loadUsers();
		}
		dialog.show();
	}

	/**
	 * Fetches the server's checksum of the user list and calls loadUsers only when it differs from
	 * the value saved under user_md5. With nothing saved yet, any non-empty checksum triggers a
	 * load. Failures are ignored.
	 */
	@Override
	public void onRefreshFinished() {
		// 先读取MD5字符串, 比较是否变动, 如果有变动才重新读取数据
		usersUrl = MainActivity.serverDomain + "/user?client=md5";
		RequestParams params = new RequestParams(usersUrl);
		x.http().get(params, new Callback.CommonCallback<String>() {
			@Override
			public void onSuccess(String result) {
				String md5 = PreferenceUtils.getString2(ViewUtils.getContext(), "user_md5", "");
				if (!result.equals(md5)) {
					// The new checksum is saved before the load, so a repeated check with the same
					// checksum skips loading.
					PreferenceUtils.putString2(ViewUtils.getContext(), "user_md5", result);
					loadUsers();
				}
			}
			@Override
			public void onError(Throwable ex, boolean isOnCallback) {}
			@Override
			public void onCancelled(CancelledException cex) {}
			@Override
			public void onFinished() {}
		});
	}

	/**
	 * Fetches the user list and, separately, the group list. The two requests finish in no set
	 * order.
	 */
	public void loadUsers() {
		usersUrl = MainActivity.serverDomain + "/user";
		RequestParams params = new RequestParams(usersUrl+"?client=android");
		x.http().get(params, new Callback.CommonCallback<String>() {
			@Override
			public void onSuccess(String result) {
				// The raw body is cached under the per-user key before parsing, so the next
				// showUserDialog can display it without a request.
				helper.putString(Md5Utils.md5(usersUrl + "?client=android" + MainActivity.userId), result);
				parseUsers(result);
			}
			@Override
			public void onError(Throwable ex, boolean isOnCallback) {
				// Clearing the saved checksum makes the next check differ from any non-empty
				// server value, so the load is retried then.
				PreferenceUtils.putString2(ViewUtils.getContext(), "user_md5", "");
				loadingLayout.setVisibility(View.GONE);
			}
			@Override
			public void onCancelled(CancelledException cex) {}
			@Override
			public void onFinished() {}
		});

		// This group fetch refills groupList so pickGroup can show choices without its own fetch.
		String url = MainActivity.serverDomain + "/group?client=android";
		RequestParams paraG = new RequestParams(url);
		x.http().get(paraG, new Callback.CommonCallback<String>() {
			@Override
			public void onSuccess(String result) {
				String container = result.substring(1, 2);
				if (container.equals("[") || container.equals("{")) {
					groupList = new Gson().fromJson(result, new TypeToken<List<GroupInfo>>() {}.getType());
				}
			}
			@Override
			public void onError(Throwable ex, boolean isOnCallback) {}
			@Override
			public void onCancelled(CancelledException cex) {}
			@Override
			public void onFinished() {}
		});
	}

	/**
	 * A null or empty list shows the no-data view and leaves the adapter as it was. Otherwise
	 * users is reversed in place, so a server list [a, b, c] shows c first, and a new adapter is
	 * set on that same list.
	 */
	protected void refreshList() {
		if (users == null || users.size() <= 0) {
			loadingLayout.setVisibility(View.GONE);
			noDataLayout.setVisibility(View.VISIBLE);
		} else {
			Collections.reverse(users); // 反转列表顺序
			userAdapter = new UserAdapter(users);
			refreshList.setAdapter(userAdapter);
			userAdapter.notifyDataSetChanged();
			loadingLayout.setVisibility(View.GONE);
			noDataLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Opens an add form that reuses the edit layout with the status row hidden. New users are
	 * always sent with status 1, and the join date starts at DateUtils.today().
	 */
	public void showAddUserDialog() {
		// 弹出用户信息编辑对话框
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setCustomTitle(ViewUtils.createBoldTextView(activity, "新增用户"));
		View view = View.inflate(activity, R.layout.user_update, null);
		// 姓名
		final EditText etName = (EditText) view.findViewById(R.id.sui_update_name);
		// 密码
		final EditText etPwd = (EditText) view.findViewById(R.id.sui_update_password);
		// 入职日期
		final TextView tvJoinDate = (TextView) view.findViewById(R.id.sui_update_joindate);
		tvJoinDate.setText(DateUtils.today());
		tvJoinDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pickJoinDate(tvJoinDate);
			}
		});
		// 用户组
		final TextView tvUserGroup = (TextView) view.findViewById(R.id.sui_update_group);
		tvUserGroup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pickGroup(tvUserGroup);
			}
		});
		// 状态
		view.findViewById(R.id.ll_user_status).setVisibility(View.GONE);

		// 备注
		final EditText etRemark = (EditText) view.findViewById(R.id.sui_update_remark);
		builder.setView(view);
		// 确定, 取消按钮监听事件
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		final AlertDialog alertDialog = builder.create();
		alertDialog.show();
		Button btnOk = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Unlike editing, a password is required here.
				if (LabelUtils.isBlank(etName.getText().toString().trim())) {
					ToastUtils.showToast(BasePager.activity, "用户名称不能为空");
				} else if (LabelUtils.isBlank(etPwd.getText().toString().trim())) {
					ToastUtils.showToast(BasePager.activity, "密码不能为空");
				} else if (LabelUtils.isBlank(tvUserGroup.getText().toString().trim())) {
					ToastUtils.showToast(BasePager.activity, "请选择用户组");
				} else if (selectedGroupId == 0) {
					ToastUtils.showToast(BasePager.activity, "未获取到用户组");
				} else if (LabelUtils.isBlank(tvJoinDate.getText().toString().trim())) {
					ToastUtils.showToast(BasePager.activity, "请选择入职日期");
				} else {
					// 新增用户
					String url = MainActivity.serverDomain + "/user/add?client=android";
					RequestParams params = new RequestParams(url);
					params.addQueryStringParameter("name", etName.getText().toString().trim());
					params.addBodyParameter("password", etPwd.getText().toString().trim());
					params.addQueryStringParameter("joinDate", tvJoinDate.getText().toString().trim());
					params.addQueryStringParameter("status", String.valueOf(1));
					params.addQueryStringParameter("remark", etRemark.getText().toString().trim());
					params.addQueryStringParameter("group_id", String.valueOf(selectedGroupId));
					x.http().post(params, new Callback.CommonCallback<String>() {
						@Override
						public void onSuccess(String result) {
							try {
								JSONObject json = new JSONObject(result);
								int code = json.getInt("response_code");
								switch (code) {
									case 200:
										// insert_id is read before anything else, so a missing key
										// skips all success handling and is only logged.
										int id = json.getInt("insert_id");
										ToastUtils.showToast(BasePager.activity, "新增用户成功");
										alertDialog.dismiss();
										// Builds a complete local UserInfo from the entered values
										// plus fixed defaults, so the new row can be shown without
										// reloading the list.
										UserInfo newUser = new UserInfo();
										newUser.id = id;
										newUser.name = etName.getText().toString().trim();
										newUser.password = etPwd.getText().toString().trim();
										newUser.joinDate = DateUtils.toUnixSeconds(tvJoinDate.getText().toString().trim(), "yyyy-MM-dd");
										newUser.status = 1;
										newUser.job = 3;
										newUser.department_id = 3;
										newUser.desktop_font = "100%";
										newUser.mobile_font = "100%";
										newUser.list_number = 20;
										newUser.homepage = "/global/dashboard";
										newUser.menu = 0;
										newUser.welcome = 1;
										newUser.remark = etRemark.getText().toString().trim();
										newUser.group_id = selectedGroupId;
										newUser.group_name = tvUserGroup.getText().toString().trim();
										// Inserting at index 0 puts the new user at the top, in
										// line with the reversed order refreshList displays.
										users.add(0, newUser);
										userAdapter.notifyDataSetChanged();
										
										MainActivity.loadInitData();
										break;
									case 300:
										ToastUtils.showToast(BasePager.activity, "用户已存在");
										break;
									case 400:
										ToastUtils.showToast(BasePager.activity, "填写不完整");
										break;
									case 500:
										ToastUtils.showToast(BasePager.activity, "新增用户失败, 请重试");
										break;
									case 600:
										ToastUtils.showToast(BasePager.activity, "已达到该版本用户数量上限，请登录www.crm-vendor.example升级到更高版本。");
										break;
								}
							} catch (JSONException e) {
								LogUtils.info("JSON解析错误: ToolUser解析新增用户数据出错");
								e.printStackTrace();
							}
						}
						@Override
						public void onError(Throwable ex, boolean isOnCallback) {
							ToastUtils.showToast(BasePager.activity, "新增用户失败, 请重试");
						}
						@Override
						public void onCancelled(CancelledException cex) {}
						@Override
						public void onFinished() {
						}
					});
				}
			}
		});
	}

	/**
	 * Works on the list reference it is given, not a copy. Row ids are simply positions.
	 */
	class UserAdapter extends BaseAdapter {
		private List<UserInfo> users;

		public UserAdapter(List<UserInfo> users) {
			this.users = users;
		}

		public UserInfo getUser(int position) {
			return users.get(position);
		}

		@Override
		public int getCount() {
			return users.size();
		}

		@Override
		public Object getItem(int position) {
			return getUser(position);
		}

		@Override
		public long getItemId(int position) {
			// Because the position is the id, ids shift whenever rows are added or removed.
			return position;
		}

		/**
		 * Uses the view-holder pattern: child views are looked up once when a row is inflated and
		 * reused through the row's tag. Listeners are rebound on every call so a recycled row acts
		 * on its current user.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			UserViewHolder holder;
			if (convertView == null) {
				convertView = View.inflate(BasePager.activity, R.layout.user_item, null);
				holder = new UserViewHolder();
				holder.nameView = (TextView) convertView.findViewById(R.id.sui_name);
				// setTextSize(float) reads the value as scaled pixels, so the name is 2 sp larger
				// than MainActivity.textSizePx.
				holder.nameView.setTextSize(MainActivity.textSizePx + 2);
				holder.idView = (TextView) convertView.findViewById(R.id.sui_id);
				holder.joinDateView = (TextView) convertView.findViewById(R.id.sui_joindate);
				holder.groupView = (TextView) convertView.findViewById(R.id.sui_group);
				holder.statusView = (TextView) convertView.findViewById(R.id.sui_status);
				holder.remarkView = (TextView) convertView.findViewById(R.id.sui_remark);
				holder.deleteView = (TextView) convertView.findViewById(R.id.sui_del);
				holder.updateView = (TextView) convertView.findViewById(R.id.sui_update);
				// (共通方法)用户选中后显示该用户菜单的布局
				holder.menuLayout = (LinearLayout) convertView.findViewById(R.id.user_menu);
				// (共通方法)箭头UI控件, 动态设置其方向
				holder.arrowView = (ImageView) convertView.findViewById(R.id.iv_arrow);
				convertView.setTag(holder);
			} else {
				holder = (UserViewHolder) convertView.getTag();
			}
			final UserInfo user = getUser(position);
			holder.nameView.setText("名称: " + user.name);
			holder.idView.setText("编号: " + user.id);
			holder.joinDateView.setText("入职日期: " + user.getJoinDate());
			holder.groupView.setText("用户组: " + user.group_name);
			holder.statusView.setText("状态: " + (user.status == 1 ? "启用" : "停用"));
			holder.remarkView.setText("备注: " + user.remark);

			// 停用的用户设置为字色发红
			if (user.status == 0) {
				holder.nameView.setTextColor(Color.RED);
			} else {
				// Reset explicitly because a recycled row may still be red from a disabled user.
				holder.nameView.setTextColor(Color.BLACK);
			}

			holder.deleteView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					confirmDeleteUser(user);
				}
			});

			holder.updateView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showUpdateDialog(user, position);
				}
			});

			// (共通方法)用户选中后设置展开其动作时可选择的菜单
			ViewUtils.bindCollapsibleWithCount(holder.menuLayout, convertView, holder.arrowView);
			return convertView;
		}
	}

	/**
	 * Per-row cache of child views, stored as the row view's tag by getView.
	 */
	class UserViewHolder {
		public TextView nameView;
		public TextView idView;
		public TextView joinDateView;
		public TextView groupView;
		public TextView statusView;
		public TextView remarkView;
		public TextView updateView; // 更新
		public TextView deleteView; // 删除

		public LinearLayout menuLayout; // 展开后显示操作按钮的行
		public ImageView arrowView; // 向右展开的箭头
	}
}
