/*
 * Shows the user's tasks in a pull-to-refresh list split into six tabs, and lets the user delete,
 * finish, restore, confirm and add tasks through HTTP calls to the server domain stored in
 * preferences. A tab click or a pull-down sets currentTab and calls loadTasks. loadTasks either
 * parses a cached response or fetches /task/index for that tab. parseTasks turns the JSON into the
 * tasks field, and updateContent builds a fresh TaskAdapter over it and switches between the list,
 * loading and no-data layouts. Each row action sends the task id and user id, reads response_code
 * from the reply, and on 200 reloads the list. createView has to run before any load, since the
 * loaders use the views it finds.
 */
package com.lansafen.derick.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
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
import com.lansafen.derick.domain.TaskInfo;
import com.lansafen.derick.global.GlobalConfig;
import com.lansafen.derick.ui.activity.MainActivity;
import com.lansafen.derick.util.ChoiceDialog;
import com.lansafen.derick.util.LabelUtils;
import com.lansafen.derick.util.LogUtils;
import com.lansafen.derick.util.Md5Utils;
import com.lansafen.derick.util.PreferenceUtils;
import com.lansafen.derick.util.ToastUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class TaskPager extends BasePager {
	public PullToRefreshListView listView;
	protected RelativeLayout noDataLayout;
	protected RelativeLayout loadingLayout;
	/**
	 * The selected tab, from 1 to 6. It is sent as the t query value and read by
	 * TaskAdapter.getView to decide which row buttons show.
	 */
	private int currentTab = 1;
	/**
	 * Checked right after an add request is queued. While false, the dialog stays open until the
	 * server answers 200.
	 */
	private boolean closeDialogAfterAdd = false;
	/**
	 * The last parsed list. It keeps its old value when parsing fails.
	 */
	private ArrayList<TaskInfo> tasks;
	/**
	 * Replaced on each non-empty updateContent. Rows, and so their action buttons, exist only once
	 * this is set.
	 */
	private TaskAdapter adapter;
	/**
	 * The current tab's request URL, set only just before a network fetch. It is also part of the
	 * cache key used by loadTasks and parseTasks.
	 */
	private String url;
	/**
	 * The id picked in the add dialog's receiver chooser, sent as receiver when saving.
	 */
	private String receiverId;

	/**
	 * Makes toggle expand and collapse content by animating its height. The natural height is
	 * measured once with unspecified constraints, then content starts at height 0. Each click
	 * animates from 0 to that height or back over 200 ms, and at the end swaps the arrow icon. The
	 * cast needs LinearLayout params, so content has to sit in a LinearLayout.
	 */
	public static void setupCollapseToggle(final View content, View toggle,
			final ImageView arrow) {
		// Prepare the View for the animation
		content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		final int height = content.getMeasuredHeight();

		// Set the height back to 0
		final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) content
				.getLayoutParams();
		// The collapsed start matches isOpen starting as false in the listener below.
		params.height = 0;
		content.setLayoutParams(params);

		// Now listen to the OnClick
		toggle.setOnClickListener(new View.OnClickListener() {
			// The state lives in the listener, so each toggle tracks its own open flag and
			// animator.
			android.animation.ValueAnimator animator = null;
			boolean isOpen = false;

			@Override
			public void onClick(View v) {
                animate(isOpen);
			}

			// isOpen is flipped before the animation runs, and onAnimationEnd reads the flipped
			// value: opening ends with the up arrow, closing with the down arrow.
			private void animate(boolean opened) {
				if (opened) {
					animator = android.animation.ValueAnimator.ofInt(new int[] { height, 0 });
					this.isOpen = false;
				} else {
					animator = android.animation.ValueAnimator.ofInt(new int[] { 0, height });
					this.isOpen = true;
				}
				animator.addUpdateListener(new android.animation.ValueAnimator.AnimatorUpdateListener() {
					@Override
					public void onAnimationUpdate(android.animation.ValueAnimator animation) {
						Integer value = (Integer) animation.getAnimatedValue();
						// The shared params object is changed on every frame and set again so the
						// layout pass picks up the new height.
						params.height = value;
						content.setLayoutParams(params);
					}
				});
				animator.addListener(new android.animation.AnimatorListenerAdapter() {
					@Override
					public void onAnimationCancel(android.animation.Animator animation) {

					}

					@Override
					public void onAnimationEnd(android.animation.Animator animation) {
						if (isOpen) {
							arrow.setImageResource(R.mipmap.arrow_up_close);
						} else {
							arrow.setImageResource(R.mipmap.arrow_down_open);
						}
					}

					@Override
					public void onAnimationStart(android.animation.Animator animation) {
					}
				});
				animator.setDuration(200L);
				animator.start();
			}
		});
	}

	public TaskPager(Activity activity) {
		super(activity);
	}

    /**
     * 删除日程
     */
    private void deleteTask(final TaskInfo task){
        // Asks the server to delete task.id for the current user. The reply's response_code picks
        // the toast: 200 means deleted and triggers a reload, 300 means the task was not assigned
        // by this user, and 400 means the operation failed. Any other code is silent, and a reply
        // that is not JSON or lacks response_code is only logged.
        final String requestUrl = PreferenceUtils.getString2(activity,"domain","http://server.example") + "/task/del";
        RequestParams params = new RequestParams(requestUrl);
        params.addBodyParameter("id", "" + task.id);
        params.addBodyParameter("u", MainActivity.userId);
        params.addBodyParameter("client", "android");
        x.http().get(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result){
                try {
                    JSONObject obj = new JSONObject(result);
                    int code = obj.getInt("response_code");
                    switch (code) {
                        case 200:
                            ToastUtils.showToast(activity,"删除成功");
                            //重新加载日程并通知适配器刷新界面
                            loadTasks();
                            // This runs right after loadTasks starts. On a cache hit,
                            // updateContent has already installed a new adapter by this point; on
                            // a network fetch it is still the old one.
                            adapter.notifyDataSetChanged();
                            break;
                        case 300:
                            ToastUtils.showToast(activity,"只能删除自己指派的事项");
                            break;
                        case 400:
                            ToastUtils.showToast(activity,"操作失败");
                            break;
                        default:
                            break;
                    }
                } catch (JSONException e) {
                    LogUtils.info("JSON解析错误: ToolTaskPager解析删除日程数据出错");
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // On a network or HTTP failure the user only gets a toast, and the list is left as
                // it is.
                ToastUtils.showToast(activity,"网络错误,操作失败");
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
     * 使用Gson解析日程数据
     * @param result json数据
     */
    private void parseTasks(String result) {
        try {
            // The TypeToken keeps the List<TaskInfo> element type that generics erase, so Gson
            // builds TaskInfo objects rather than maps.
            Type listType = new TypeToken<List<TaskInfo>>() {}.getType();
            Gson gson = new Gson();
            // Gson returns null for empty input, and updateContent treats that as no data.
            tasks = gson.fromJson(result, listType);
        } catch (JsonParseException e) {
            LogUtils.info("JSON解析错误: ToolTaskPager解析日程数据出错");
            e.printStackTrace();

            //清除该链接的缓存
            String md5Url = Md5Utils.md5(MainActivity.serverDomain + MainActivity.userId + url + "&client=android");
            helper.remove(md5Url);
        }
        //更新日程
        updateContent();

    }

    private void finishTask(final TaskInfo task){
        // Same request and reply handling as deleteTask, against /task/finish. A 200 only submits
        // the task; the toast says it waits for the assigner to confirm it.
        final String requestUrl = PreferenceUtils.getString2(activity,"domain","http://server.example") + "/task/finish";
        RequestParams params = new RequestParams(requestUrl);
        params.addBodyParameter("id", ""+task.id);
        params.addBodyParameter("u", MainActivity.userId);
        params.addBodyParameter("client", "android");
        x.http().get(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result){
                try {
                    JSONObject obj = new JSONObject(result);
                    int code = obj.getInt("response_code");
                    switch (code) {
                        case 200:
                            ToastUtils.showToast(activity,"已提交,等待指派人确认完成");
                            //重新加载日程并通知适配器刷新界面
                            loadTasks();
                            adapter.notifyDataSetChanged();
                            break;
                        case 300:
                            ToastUtils.showToast(activity,"只能完成自己指派的事项");
                            break;
                        case 400:
                            ToastUtils.showToast(activity,"操作失败");
                            break;
                        default:
                            break;
                    }
                } catch (JSONException e) {
                    LogUtils.info("JSON解析错误: ToolTaskPager解析完成日程数据出错");
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                ToastUtils.showToast(activity,"网络错误,操作失败");
            }

            @Override
            public void onCancelled(CancelledException cex) {
            }

            @Override
            public void onFinished() {
            }
        });
    }

    private void restoreTask(final TaskInfo task){
        // Same request and reply handling as deleteTask, against /task/restore. Code 300 means the
        // task was not assigned by this user.
        final String requestUrl = PreferenceUtils.getString2(activity,"domain","http://server.example") + "/task/restore";
        RequestParams params = new RequestParams(requestUrl);
        params.addBodyParameter("id", ""+task.id);
        params.addBodyParameter("u", MainActivity.userId);
        params.addBodyParameter("client", "android");
        x.http().get(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject obj = new JSONObject(result);
                    int code = obj.getInt("response_code");
                    switch (code) {
                        case 200:
                            ToastUtils.showToast(activity,"恢复成功");
                            //重新加载日程并通知适配器刷新界面
                            loadTasks();
                            adapter.notifyDataSetChanged();
                            break;
                        case 300:
                            ToastUtils.showToast(activity,"只能恢复自己指派的事项");
                            break;
                        case 400:
                            ToastUtils.showToast(activity,"操作失败");
                            break;
                        default:
                            break;
                    }
                } catch (JSONException e) {
                    LogUtils.info("JSON解析错误: ToolTaskPager解析恢复日程数据出错");
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                ToastUtils.showToast(activity,"网络错误,操作失败");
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
     * 初始化、切换日程分类或下拉刷新时重新加载日程
     */
    private void loadTasks() {
        //先从缓存拿数据,如果没有再请求
        String md5Url = Md5Utils.md5(MainActivity.serverDomain + MainActivity.userId + url + "&client=android");
        String cacheResult = helper.getString(md5Url);
        if(!LabelUtils.isBlank(cacheResult)){
            parseTasks(cacheResult);
        }else {
            // t carries the tab number, from 1 to 6. The URL is stored in the field because the
            // cache key in parseTasks reuses it.
            url = PreferenceUtils.getString2(activity, "domain", "http://server.example") + "/task/index?t=" + currentTab + "&client=android";
            RequestParams params = new RequestParams(url);
            x.http().get(params, new Callback.CommonCallback<String>() {
                @Override
                public void onSuccess(String result) {
                    // A body of two characters or fewer, such as an empty array "[]", counts as no
                    // data: the no-data layout shows and the adapter is cleared without parsing.
                    if (result.length() > 2) {
                        parseTasks(result);
                    } else {
                        noDataLayout.setVisibility(View.VISIBLE);
                        loadingLayout.setVisibility(View.GONE);
                        listView.setAdapter(null);
                    }
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    // A failed fetch hides the spinner and shows the no-data layout, but leaves
                    // the current adapter attached.
                    loadingLayout.setVisibility(View.GONE);
                    noDataLayout.setVisibility(View.VISIBLE);
                    ToastUtils.showToast(activity, "网络错误,加载失败");
                }

                @Override
                public void onCancelled(CancelledException cex) {
                }

                @Override
                public void onFinished() {
                }
            });
        }
    }

    private void confirmTask(final TaskInfo task){
        // Same request and reply handling as deleteTask, against /task/confirmation. It confirms a
        // task another user has submitted as finished.
        final String requestUrl = PreferenceUtils.getString2(activity,"domain","http://server.example") + "/task/confirmation";
        RequestParams params = new RequestParams(requestUrl);
        params.addBodyParameter("id", ""+task.id);
        params.addBodyParameter("u", MainActivity.userId);
        params.addBodyParameter("client", "android");
        x.http().get(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result){
                try {
                    JSONObject obj = new JSONObject(result);
                    int code = obj.getInt("response_code");
                    switch (code) {
                        case 200:
                            ToastUtils.showToast(activity,"确认成功");
                            //重新加载日程并通知适配器刷新界面
                            loadTasks();
                            adapter.notifyDataSetChanged();
                            break;
                        case 300:
                            ToastUtils.showToast(activity,"只能确认自己指派的事项");
                            break;
                        case 400:
                            ToastUtils.showToast(activity,"操作失败");
                            break;
                        default:
                            break;
                    }
                } catch (JSONException e) {
                    LogUtils.info("JSON解析错误: ToolTaskPager解析确认日程数据出错");
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                ToastUtils.showToast(activity,"网络错误,操作失败");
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
     * 数据下载解析完毕或者下拉刷新后隐藏提示框
     */
    private void updateContent() {
        // A new adapter is built on every non-empty load instead of updating the old one. With
        // null or empty tasks only the layouts change, so the previous adapter stays attached to
        // the list.
        if (tasks != null && tasks.size() > 0) {
            adapter = new TaskAdapter(tasks);
            listView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            loadingLayout.setVisibility(View.GONE);
            noDataLayout.setVisibility(View.GONE);
        }else {
            loadingLayout.setVisibility(View.GONE);
            noDataLayout.setVisibility(View.VISIBLE);
        }
    }

	@Override
	public View createView() {
		// Inflates the list screen, wires pull-down refresh and the six tab headers, and leaves
		// the loading layout visible until the first load ends. The data itself is loaded later by
		// loadData.
		super.createView();
		View view = View.inflate(activity, R.layout.task_list, null);
        listView = (PullToRefreshListView) view.findViewById(R.id.lv_list);

        // Pulling down reloads after a short delay. Pulling up only tells the user there is
        // nothing more, since the list is not paged.
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                new RefreshTask(refreshView).execute();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                ToastUtils.showToast(activity, "没有更多了");
            }
        });

        noDataLayout = (RelativeLayout) view.findViewById(R.id.rl_no_data);
        loadingLayout = (RelativeLayout) view.findViewById(R.id.rl_loading);
        loadingLayout.setVisibility(View.VISIBLE);

        final TextView toDoView = (TextView) view.findViewById(R.id.task_to_do);
        final TextView forConfirmView = (TextView) view.findViewById(R.id.task_for_confirm);
        final TextView finishedView = (TextView) view.findViewById(R.id.task_finished);
        final TextView forOtherView = (TextView) view.findViewById(R.id.task_for_other);
        final TextView toConfirmView = (TextView) view.findViewById(R.id.task_to_confirm);
        final TextView confirmedView = (TextView) view.findViewById(R.id.task_confirmed);

        // Tab 1 is highlighted at start to match the initial value of currentTab.
        toDoView.setTextColor(Color.RED);
        // Each tab handler sets currentTab (1 to 6, in header order), paints its own header red
        // and the other five black, then reloads.
        toDoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentTab = 1;
                toDoView.setTextColor(Color.RED);
                forConfirmView.setTextColor(Color.BLACK);
                finishedView.setTextColor(Color.BLACK);
                forOtherView.setTextColor(Color.BLACK);
                toConfirmView.setTextColor(Color.BLACK);
                confirmedView.setTextColor(Color.BLACK);
                loadTasks();
            }
        });

        forConfirmView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentTab = 2;
                toDoView.setTextColor(Color.BLACK);
                forConfirmView.setTextColor(Color.RED);
                finishedView.setTextColor(Color.BLACK);
                forOtherView.setTextColor(Color.BLACK);
                toConfirmView.setTextColor(Color.BLACK);
                confirmedView.setTextColor(Color.BLACK);
                loadTasks();
            }
        });

        finishedView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentTab = 3;
                toDoView.setTextColor(Color.BLACK);
                forConfirmView.setTextColor(Color.BLACK);
                finishedView.setTextColor(Color.RED);
                forOtherView.setTextColor(Color.BLACK);
                toConfirmView.setTextColor(Color.BLACK);
                confirmedView.setTextColor(Color.BLACK);
                loadTasks();
            }
        });

        forOtherView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentTab = 4;
                toDoView.setTextColor(Color.BLACK);
                forConfirmView.setTextColor(Color.BLACK);
                finishedView.setTextColor(Color.BLACK);
                forOtherView.setTextColor(Color.RED);
                toConfirmView.setTextColor(Color.BLACK);
                confirmedView.setTextColor(Color.BLACK);
                loadTasks();
            }
        });

        toConfirmView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentTab = 5;
                toDoView.setTextColor(Color.BLACK);
                forConfirmView.setTextColor(Color.BLACK);
                finishedView.setTextColor(Color.BLACK);
                forOtherView.setTextColor(Color.BLACK);
                toConfirmView.setTextColor(Color.RED);
                confirmedView.setTextColor(Color.BLACK);
                loadTasks();
            }
        });

        confirmedView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentTab = 6;
                toDoView.setTextColor(Color.BLACK);
                forConfirmView.setTextColor(Color.BLACK);
                finishedView.setTextColor(Color.BLACK);
                forOtherView.setTextColor(Color.BLACK);
                toConfirmView.setTextColor(Color.BLACK);
                confirmedView.setTextColor(Color.RED);
                loadTasks();
            }
        });

        return view;
	}

	/**
	 * 下拉刷新时稍作延迟后重新加载日程
	 */
	private class RefreshTask extends AsyncTask<Void, Void, Void> {
        /**
         * The pull header whose refreshing state onPostExecute ends.
         */
        PullToRefreshBase<?> refreshView;

        public RefreshTask(PullToRefreshBase<?> refreshView) {
            this.refreshView = refreshView;
        }

        @Override
        protected Void doInBackground(Void... values) {
            // Sleeps 300 ms on the background thread. An interrupt just ends the wait early.
            try {
                // sleep一下, 稍作延迟
                Thread.sleep(300L);
            } catch (InterruptedException e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // 刷新数据
            loadTasks();
            // onPostExecute runs on the UI thread. The header is closed as soon as loadTasks has
            // started, without waiting for a network reply.
            refreshView.onRefreshComplete();
            super.onPostExecute(result);
        }

    }

	static class ViewHolder {
		/**
		 * Row views are found once at inflation and reused through the view tag.
		 */
		public TextView senderView;
		public TextView receiverView;
		public TextView infoView;
		public TextView contentView;
		public TextView deleteButton;
		public TextView finishButton;
		public TextView restoreButton;
		public TextView confirmButton;
        public ImageView arrowView;
        public LinearLayout menuLayout;
	}

	class TaskAdapter extends BaseAdapter {
		/**
		 * Held by reference: it is the same list object as the tasks field when the adapter was
		 * built.
		 */
		private List<TaskInfo> receiveList;

		public TaskAdapter(List<TaskInfo> list) {
			this.receiveList = list;
		}

		public TaskInfo getTask(int position) {
			return receiveList.get(position);
		}

		@Override
		public int getCount() {
			return receiveList.size();
		}

		@Override
		public Object getItem(int position) {
			return getTask(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the id, so ids do not stay the same across reloads.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A holder is inflated and wired only when no recycled view is given; otherwise the
			// holder is taken from the tag.
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = View.inflate(activity, R.layout.task_list_item, null);
				holder = new ViewHolder();
                holder.menuLayout = (LinearLayout) convertView.findViewById(R.id.ll_task_menu);
                holder.arrowView = (ImageView) convertView.findViewById(R.id.iv_arrow);

                holder.senderView = (TextView) convertView.findViewById(R.id.task_sender);
                // Sender, receiver and info text are set two units below the app-wide textSizePx
                // value.
                holder.senderView.setTextSize(MainActivity.textSizePx-2);
                holder.receiverView = (TextView) convertView.findViewById(R.id.task_receiver);
                holder.receiverView.setTextSize(MainActivity.textSizePx-2);

                holder.infoView = (TextView) convertView.findViewById(R.id.task_info);
                holder.infoView.setTextSize(MainActivity.textSizePx-2);
				holder.contentView = (TextView) convertView.findViewById(R.id.task_content);

				holder.deleteButton = (TextView) convertView.findViewById(R.id.btn_task_del);
				holder.finishButton = (TextView) convertView.findViewById(R.id.btn_task_finish);
				holder.restoreButton = (TextView) convertView.findViewById(R.id.btn_task_restore);
				holder.confirmButton = (TextView) convertView.findViewById(R.id.btn_task_confirm);

                // Button visibility follows currentTab and is set only when the row view is first
                // inflated. Tab 1 shows delete and finish, tabs 2 and 5 show restore and confirm,
                // tabs 3 and 6 show restore, and tab 4 shows delete. Buttons not set here keep the
                // layout's own visibility.
                if (currentTab == 1) {
                    holder.deleteButton.setVisibility(View.VISIBLE);
                    holder.finishButton.setVisibility(View.VISIBLE);
                }

                if (currentTab == 2 || currentTab == 5) {
                    holder.restoreButton.setVisibility(View.VISIBLE);
                    holder.confirmButton.setVisibility(View.VISIBLE);
                }

                if (currentTab == 3 || currentTab == 6) {
                    holder.restoreButton.setVisibility(View.VISIBLE);
                }

                if (currentTab == 4) {
                    holder.deleteButton.setVisibility(View.VISIBLE);
                }
				//传递view到holder中
				convertView.setTag(holder);
			} else {
				//复用view
				holder = (ViewHolder) convertView.getTag();
			}

			final TaskInfo task = getTask(position);

            holder.senderView.setText(task.sender);
            holder.receiverView.setText(task.receiver);

            //日期还在约定时间范围内
            if (task.finish == 0 && System.currentTimeMillis() / 1000 < (task.addDate + task.remindDay * 24 * 3600)) {
                String info = "期限" + ((task.addDate + task.remindDay * 24 * 3600) - (System.currentTimeMillis() / 1000)) / 3600 / 24 + "天";
                holder.contentView.setText(task.content);
                holder.infoView.setText(info);
            }

            //日期超过约定时间
            if (task.finish == 0 && System.currentTimeMillis() / 1000 > (task.addDate + task.remindDay * 24 * 3600)) {
                String info = "超期" + ((System.currentTimeMillis() / 1000) - (task.addDate + task.remindDay * 24 * 3600)) / 3600 / 24 + "天";
                SpannableStringBuilder builder = new SpannableStringBuilder(info);
                ForegroundColorSpan redSpan = new ForegroundColorSpan(Color.RED);
                // The red span covers the whole label.
                builder.setSpan(redSpan, 0, info.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                holder.contentView.setText(task.content);
                holder.infoView.setText(builder);
            }

            //标记完成时间小于约定时间
            if (task.finish == 1 && (task.finishDate < (task.addDate + task.remindDay * 24 * 3600))) {
                String info = "提前" + ((task.addDate + task.remindDay * 24 * 3600) - task.finishDate) / 3600 / 24 + "天";
                holder.infoView.setText(info);
                holder.contentView.setText(task.content);
            }

            //标记完成时间超过约定时间
            if (task.finish == 1 && (task.finishDate > (task.addDate + task.remindDay * 24 * 3600))) {
                String info = "超期" + (task.finishDate - (task.addDate + task.remindDay * 24 * 3600)) / 3600 / 24 + "天";
                SpannableStringBuilder builder = new SpannableStringBuilder(info);
                ForegroundColorSpan redSpan = new ForegroundColorSpan(Color.RED);
                builder.setSpan(redSpan, 0, info.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                holder.infoView.setText(builder);
                holder.contentView.setText(task.content);
            }

            // Listeners are set again on every bind, so a recycled row acts on the task at its
            // current position.
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteTask(task);
                }
            });

            holder.finishButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finishTask(task);
                }
            });

            holder.restoreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    restoreTask(task);
                }
            });

            holder.confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmTask(task);
                }
            });

            // Called on every bind, so rebinding a row collapses its menu again and puts a fresh
            // toggle listener, starting closed, on the whole row.
            setupCollapseToggle(holder.menuLayout, convertView, holder.arrowView);
			return convertView;
		}
	}

	@Override
	public void loadData() {
		// The base class work runs first, then the task list for the current tab is loaded.
		super.loadData();
        loadTasks();
	}

    /**
     * 添加日程对话框
     */
	public void showAddDialog() {
        // Builds the add-task dialog. The receiver is chosen from GlobalConfig's salesperson
        // lists, the deadline from a date picker, and the content is typed in. Saving checks all
        // three and posts to /task/add.
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("新增事项");
        View contentView = View.inflate(activity, R.layout.task_add, null);
        final TextView receiverView = (TextView) contentView.findViewById(R.id.task_add_receiver);
        final TextView deadlineView = (TextView) contentView.findViewById(R.id.task_add_deadline);
        final EditText contentView2 = (EditText) contentView.findViewById(R.id.task_add_content);

        deadlineView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar calendar = Calendar.getInstance();
                DatePickerDialog dialog = new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // DatePicker months start at 0, hence the +1. The text is year-month-day
                        // without zero padding: month index 2 and day 5 end as -3-5.
                        deadlineView.setText(year + "-" + (monthOfYear + 1) + "-" + dayOfMonth);
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH));
                dialog.show();
            }
        });

        receiverView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChoiceDialog dialog = new ChoiceDialog(activity,"选择办理人员");
                // The chosen label goes into the view and the chosen id into receiverId.
                // Validation checks the label, while the id is what gets sent.
                dialog.showChoices(GlobalConfig.salespersonIds, GlobalConfig.salespersonNames, new ChoiceDialog.OnChoiceListener() {
                    @Override
                    public void onChoose(String selectedId, String selectedLabel) {
                        receiverView.setText(selectedLabel);
                        receiverId = selectedId;
                    }

                    @Override
                    public void onCancel() {

                    }
                });
            }
        });
        builder.setView(contentView);

        // The empty listener still makes the dialog show a Save button; its real handler is
        // attached after show().
        builder.setPositiveButton("保存",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.setNegativeButton("取消",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        AlertDialog create = builder.create();
        create.show();
        // getButton returns the button only after the dialog is shown. Replacing its click
        // listener stops the dialog from closing on its own, so failed validation keeps the typed
        // input.
        Button positive = create.getButton(DialogInterface.BUTTON_POSITIVE);
        final AlertDialog finalCreate = create;
        positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //检查不能为空的字段是否完整
                String rev = receiverView.getText().toString().trim();
                String dea = deadlineView.getText().toString().trim();
                String con = contentView2.getText().toString().trim();
                // Checks stop at the first blank field, in the order receiver, deadline, content.
                if (LabelUtils.isBlank(rev)) {
                    ToastUtils.showToast(activity,"请选择办理人员");
                    return;
                }

                if (LabelUtils.isBlank(dea)) {
                    ToastUtils.showToast(activity, "请选择办理期限");
                    return;
                }

                if (LabelUtils.isBlank(con)) {
                    ToastUtils.showToast(activity,"请填写事项内容");
                    return;
                }

                String requestUrl = PreferenceUtils.getString2(activity,"domain","http://server.example") + "/task/add";
                RequestParams params = new RequestParams(requestUrl);
                params.addBodyParameter("client", "android");
                // receiverId is the field set by the chooser; it is not read from this dialog's
                // views.
                params.addBodyParameter("receiver", receiverId);
                params.addBodyParameter("sender", MainActivity.userId);
                params.addBodyParameter("content", contentView2.getText().toString().trim());
                params.addBodyParameter("deadline", deadlineView.getText().toString().trim());
                // Sent as a POST. The reply uses the same response_code scheme as the row actions,
                // and only a 200 closes the dialog and reloads.
                x.http().post(params, new Callback.CommonCallback<String>() {
                    @Override
                    public void onSuccess(String result) {
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            int code = jsonObject.getInt("response_code");
                            switch (code) {
                                case 200:
                                    ToastUtils.showToast(activity,"新增事项成功, 请下拉刷新");
                                    finalCreate.dismiss();
                                    loadTasks();
                                    // adapter is still null if no non-empty list has loaded yet,
                                    // hence the check.
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                    break;
                                case 300:
                                    ToastUtils.showToast(activity,"填写不完整");
                                    break;
                                case 400:
                                    ToastUtils.showToast(activity, "新增事项失败");
                                    break;
                                default:
                                    break;
                            }
                        } catch (JSONException e) {
                            LogUtils.info("JSON解析错误: ToolTaskPager解析新增日程数据出错");
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(Throwable ex, boolean isOnCallback) {
                        ToastUtils.showToast(activity, "网络错误,新增事项失败");
                    }

                    @Override
                    public void onCancelled(CancelledException cex) {
                    }

                    @Override
                    public void onFinished() {
                    }
                });

                // Runs as soon as the request is queued, before any reply arrives.
                if (closeDialogAfterAdd) {
                    finalCreate.dismiss();
                }
            }
        });
        builder.setNegativeButton("取消",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
	}

}
