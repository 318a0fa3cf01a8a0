/*
 * Static view helpers: background colours chosen from amounts, deadlines and visited state,
 * density conversions, and several collapsible sections. Every collapsible binder measures the
 * section once and sets its height to 0. Each click on a header then runs a 200 ms ValueAnimator
 * that rewrites the section's LinearLayout height between 0 and the measured value. Resources come
 * from the application context through getContext, so MyApplication must be set up before these
 * are used.
 */
package com.lansafen.derick.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lansafen.derick.R;
import com.lansafen.derick.app.BasePager;
import com.lansafen.derick.global.MyApplication;
import com.lansafen.derick.ui.activity.MainActivity;

import java.util.ArrayList;

public class ViewUtils {

	/**
	 * Shared mutable static list; every caller sees the same instance.
	 */
	public static ArrayList<String> items = new ArrayList();

	/**
	 * Amounts are rounded before comparison, so 9.6 against a target of 10 counts as met and gives
	 * 0xffffffff. 9.4 rounds to 9 and falls to the deadline check, where d is compared in seconds
	 * with the current time: a future d gives 0xffd4eef8, a past or present d gives 0xfff8d4e4.
	 */
	public static int getStateColor(float amount, float target, int d) {

		int a = Math.round(amount);
		int t = Math.round(target);

		if (a > t) {
			return 0xffe6fdec;
		} else if (a == t) {
			return 0xffffffff;
		} else if (d > System.currentTimeMillis() / 1000) {
			return 0xffd4eef8;
		} else {
			return 0xfff8d4e4;
		}

	}

	/**
	 * 获得Context
	 */
	public static Context getContext() {
		return MyApplication.getAppContext();
	}

	/**
	 * 获得图片
	 *
	 * @param id
	 */
	public static Drawable getDrawable2(int id) {
		return getContext().getResources().getDrawable(id);

	}

	/**
	 * dp 转 px
	 *
	 * @param dp
	 */
	public static int dpToPx(float dp) {
		// E.g. 10 dp at density 2.75 gives 27.5 + 0.5 = 28; the added 0.5 makes the int cast round
		// positive values to the nearest pixel.
		float density = getContext().getResources().getDisplayMetrics().density;
		return (int) (dp * density + 0.5f);
	}

	/**
	 * 数值除以scaledDensity换算
	 *
	 * @param context
	 * @param spValue
	 */
	public static int spToPx(Context context, int spValue) {
		float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
		// E.g. spValue 30 with scaledDensity 2.0 gives 15; the 0.5 rounds before truncation.
		return (int) (spValue / fontScale + 0.5f);
	}

	// 带粗体样式的Text
	public static TextView createBoldTextView(Activity activity, String text) {
		TextView textView = new TextView(activity);
		// setTextSize(float) takes sp units, so this is two sp above MainActivity.textSizePx; the
		// padding is in raw pixels (left 50, top 50, right 20, bottom 20).
		textView.setTextSize(MainActivity.textSizePx + 2);
		textView.setText(text);
		textView.setTypeface(Typeface.DEFAULT_BOLD);
		textView.setPadding(50, 50, 20, 20);
		return textView;
	}


	public static void setBackgroundColor(View view, Activity activity, int color) {
		int sdk = Build.VERSION.SDK_INT;
		GradientDrawable colorDrawable = new GradientDrawable();
		colorDrawable.setColor(color);
		// setBackground exists only from API 16, so older devices use setBackgroundDrawable; both
		// receive the same GradientDrawable.
		if (sdk < 16) {
			view.setBackgroundDrawable(colorDrawable);
		} else {
			view.setBackground(colorDrawable);
		}
	}

	public static  void setCustomerBackground(View convertView, Activity activity, int state, int customerId) {
		int sdk = Build.VERSION.SDK_INT;
		GradientDrawable colorDrawable = new GradientDrawable();

		// The preference holds comma-wrapped ids, and the search adds a comma on each side, so id
		// 3 matches ,3, but not ,34,. The last id in the string must therefore also be followed by
		// a comma.
		String s = PreferenceUtils.getString2(activity, "visitedCustomersId", "");
		if (!s.contains("," + customerId + ",")) {
			// States 0 and 2 get the same fills as getStateColor's future and past cases; any
			// other state gets white with a rounded 2-pixel 0xffff0000 border, which marks a
			// customer not yet visited.
			if (state == 0) {
				colorDrawable.setColor(0xffd4eef8);
				if (sdk < 16) {
					convertView.setBackgroundDrawable(colorDrawable);
				} else {
					convertView.setBackground(colorDrawable);
				}
			} else if (state == 2) {
				colorDrawable.setColor(0xfff8d4e4);
				if (sdk < 16) {
					convertView.setBackgroundDrawable(colorDrawable);
				} else {
					convertView.setBackground(colorDrawable);
				}
			} else {
				colorDrawable.setColor(0xffffffff);
				colorDrawable.setCornerRadius(5);
				colorDrawable.setStroke(2, 0xffff0000);
				if (sdk < 16) {
					convertView.setBackgroundDrawable(colorDrawable);
				} else {
					convertView.setBackground(colorDrawable);
				}
			}
		} else {
			//已拜访过的客户不加边框
			if (state == 0) {
				colorDrawable.setColor(0xffd4eef8);
				if (sdk < 16) {
					convertView.setBackgroundDrawable(colorDrawable);
				} else {
					convertView.setBackground(colorDrawable);
				}
			} else if (state == 2) {
				colorDrawable.setColor(0xfff8d4e4);
				if (sdk < 16) {
					convertView.setBackgroundDrawable(colorDrawable);
				} else {
					convertView.setBackground(colorDrawable);
				}
			} else {
				colorDrawable.setColor(0xffffffff);
				if (sdk < 16) {
					convertView.setBackgroundDrawable(colorDrawable);
				} else {
					convertView.setBackground(colorDrawable);
				}
			}
		}
	}

	/**
	 * 可折叠view
	 *
	 * @param itemLayout
	 * @param titleLayout
	 * @param arrow
	 */
	public static void bindCollapsible(final View itemLayout, View titleLayout, final ImageView arrow) {

		//先进行测量
		itemLayout.measure(0, 0);
		// measure(0, 0) passes UNSPECIFIED specs, so this is the section's natural height at bind
		// time; content added later does not change the open height.
		final int dHeight = itemLayout.getMeasuredHeight();
		// The cast needs the section's parent to be a LinearLayout; otherwise it throws
		// ClassCastException.
		final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) itemLayout.getLayoutParams();
		// Every section starts closed, so the first click opens it.
		params.height = 0;
		itemLayout.setLayoutParams(params);
		// 属性动画
		titleLayout.setOnClickListener(
				new View.OnClickListener() {
					// Created fresh for each binding, so each section keeps its own animator and
					// open state.
					ValueAnimator animator = null;
					//记录view是否展开
					boolean expanded = false;

					// The new state is recorded as soon as the animation starts, so a second click
					// before it ends reverses direction; e.g. when closed (expanded false) it
					// animates 0 to dHeight and sets expanded true.
					private void animate(boolean isOpen) {

						if (isOpen) {
							//关闭
							animator = ValueAnimator.ofInt(new int[]{dHeight, 0});
							expanded = false;
						} else {
							//展开
							animator = ValueAnimator.ofInt(new int[]{0, dHeight});
							expanded = true;
						}

						//添加动画变化器
						animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
							@Override
							public void onAnimationUpdate(ValueAnimator animation) {

								Integer value = (Integer) animation.getAnimatedValue();
								// Each frame writes the height into the shared params and
								// reapplies them, which requests a new layout.
								params.height = value.intValue();
								itemLayout.setLayoutParams(params);

							}
						});

						// 添加动画监听
						animator.addListener(new AnimatorListenerAdapter() {
							@Override
							public void onAnimationStart(Animator animation) {

							}

							@Override
							public void onAnimationEnd(Animator animation) {
								// The arrow icon follows expanded only once the animation ends.
								if (expanded) {
									arrow.setImageResource(R.mipmap.arrow_up_close);
								} else {
									arrow.setImageResource(R.mipmap.arrow_down_open);
								}
							}

							@Override
							public void onAnimationCancel(Animator animation) {

							}
						});

						// 动画持续时间
						animator.setDuration(200L);
						// 开始动画
						animator.start();


					}

					@Override
					public void onClick(View v) {
						// expanded is passed as isOpen, so true closes and false opens.
						animate(expanded);
					}
				}
		);
	}


	/**
	 * Behaves the same as bindCollapsible: same measurement, start height 0, 200 ms animation and
	 * arrow swap.
	 */
	public static void bindCollapsibleAlt(final View itemLayout, View titleLayout, final ImageView arrow) {

		//先进行测量
		itemLayout.measure(0, 0);
		final int dHeight = itemLayout.getMeasuredHeight();
		final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) itemLayout.getLayoutParams();
		params.height = 0;
		itemLayout.setLayoutParams(params);
		// 属性动画
		titleLayout.setOnClickListener(
				new View.OnClickListener() {
					ValueAnimator animator = null;
					//记录view是否展开
					boolean expanded = false;

					private void animate(boolean isOpen) {

						if (isOpen) {
							//关闭
							animator = ValueAnimator.ofInt(new int[]{dHeight, 0});
							expanded = false;
						} else {
							//展开
							animator = ValueAnimator.ofInt(new int[]{0, dHeight});
							expanded = true;
						}

						//添加动画变化器
						animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
							@Override
							public void onAnimationUpdate(ValueAnimator animation) {
								Integer value = (Integer) animation.getAnimatedValue();
								params.height = value.intValue();
								itemLayout.setLayoutParams(params);
							}
						});

						// 添加动画监听
						animator.addListener(new AnimatorListenerAdapter() {
							@Override
							public void onAnimationStart(Animator animation) {

							}

							@Override
							public void onAnimationEnd(Animator animation) {
								if (expanded) {
									arrow.setImageResource(R.mipmap.arrow_up_close);
								} else {
									arrow.setImageResource(R.mipmap.arrow_down_open);
								}
							}

							@Override
							public void onAnimationCancel(Animator animation) {

							}
						});

						// 动画持续时间
						animator.setDuration(200L);
						// 开始动画
						animator.start();
					}

					@Override
					public void onClick(View v) {
						animate(expanded);
					}
				}
		);
	}

	/**
	 * 可折叠view（customer用）
	 *
	 * @param itemLayout
	 * @param dTitle
	 * @param dTitle2
	 */
	public static void bindCollapsibleHeader(final View itemLayout, View dTitle, TextView dTitle2) {

		//先进行测量
		itemLayout.measure(0, 0);
		int itemHeight = itemLayout.getMeasuredHeight();
		dTitle2.measure(0, 0);
		// The open height is the section's natural height plus dTitle2's, e.g. 300 + 60 = 360
		// pixels.
		final int dHeight = dTitle2.getMeasuredHeight() * 1 + itemHeight;
		final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) itemLayout.getLayoutParams();
		params.height = 0;
		itemLayout.setLayoutParams(params);
		// 属性动画
		dTitle.findViewById(R.id.header_customer).setOnClickListener(
				new View.OnClickListener() {
					ValueAnimator animator = null;
					//记录view是否展开
					boolean expanded = false;

					private void animate(boolean isOpen) {

						if (isOpen) {
							//关闭
							animator = ValueAnimator.ofInt(new int[]{dHeight, 0});
							expanded = false;
						} else {
							//展开
							animator = ValueAnimator.ofInt(new int[]{0, dHeight});
							expanded = true;
						}

						//添加动画变化器
						animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
							@Override
							public void onAnimationUpdate(ValueAnimator animation) {

								Integer value = (Integer) animation.getAnimatedValue();
								params.height = value.intValue();
								itemLayout.setLayoutParams(params);

							}
						});

						// 添加动画监听
						animator.addListener(new AnimatorListenerAdapter() {
							@Override
							public void onAnimationStart(Animator animation) {

							}

							// No arrow is swapped here, unlike the other binders.
							@Override
							public void onAnimationEnd(Animator animation) {
							}

							@Override
							public void onAnimationCancel(Animator animation) {

							}
						});

						// 动画持续时间
						animator.setDuration(200L);
						// 开始动画
						animator.start();


					}

					@Override
					public void onClick(View v) {
						animate(expanded);

					}
				}
		);
	}

	/**
	 * 通过id获得颜色
	 *
	 * @param i
	 */
	public static ColorStateList getColorStateList2(int i) {
		return getContext().getResources().getColorStateList(i);
	}

	/**
	 * 可折叠view，展开高度额外加上一行文字的高度
	 *
	 * @param itemLayout
	 * @param dTitle
	 * @param arrow
	 */
	public static void bindCollapsibleWithCount(final View itemLayout, View dTitle, final ImageView arrow) {

		// An empty TextView measured unspecified gives the height of one line of default-size
		// text, which is added so the open section has one extra line of room. It is built from
		// BasePager.activity, which must be set before this runs.
		TextView dTitle2 = new TextView(BasePager.activity);
		//先进行测量
		dTitle2.measure(0, 0);
		itemLayout.measure(0, 0);
		// E.g. a one-line height of 50 and a section of 200 give an open height of 250 pixels.
		final int dHeight = dTitle2.getMeasuredHeight() + itemLayout.getMeasuredHeight();
		final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) itemLayout.getLayoutParams();
		params.height = 0;
		itemLayout.setLayoutParams(params);
		// 属性动画
		dTitle.setOnClickListener(
				new View.OnClickListener() {
					ValueAnimator animator = null;
					//记录view是否展开
					boolean expanded = false;

					private void animate(boolean isOpen) {

						if (isOpen) {
							//关闭
							animator = ValueAnimator.ofInt(new int[]{dHeight, 0});
							expanded = false;
						} else {
							//展开
							animator = ValueAnimator.ofInt(new int[]{0, dHeight});
							expanded = true;
						}

						//添加动画变化器
						animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
							@Override
							public void onAnimationUpdate(ValueAnimator animation) {

								Integer value = (Integer) animation.getAnimatedValue();
								params.height = value.intValue();
								itemLayout.setLayoutParams(params);

							}
						});

						// 添加动画监听
						animator.addListener(new AnimatorListenerAdapter() {
							@Override
							public void onAnimationStart(Animator animation) {

							}

							@Override
							public void onAnimationEnd(Animator animation) {
								if (expanded) {
									arrow.setImageResource(R.mipmap.arrow_up_close);
								} else {
									arrow.setImageResource(R.mipmap.arrow_down_open);
								}
							}

							@Override
							public void onAnimationCancel(Animator animation) {

							}
						});

						// 动画持续时间
						animator.setDuration(200L);
						// 开始动画
						animator.start();


					}

					@Override
					public void onClick(View v) {
						animate(expanded);
					}
				}
		);
	}
}
