/*
 * Shows the purchase module's suppliers in a pull-to-refresh list and lets the user add, edit and
 * delete suppliers, and open orders for each one, through dialogs that call the server. loadData
 * and onSorted hand the static suppliers list to a SupplierAdapter, whose rows expand into a menu
 * of delete, edit, order-query and new-order actions. The edit and add dialogs share the static
 * status, paymentMethodId and userId fields with the choice pickers, which write the picked values
 * into them before the submit handler checks them. A successful edit or delete changes the local
 * SupplierInfo objects and the list in place, while a successful add inserts a local entry and
 * then also calls fetchSuppliers.
 */
package com.lansafen.derick.purchase;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lansafen.derick.R;
import com.lansafen.derick.domain.SupplierInfo;
import com.lansafen.derick.global.GlobalConfig;
import com.lansafen.derick.ui.activity.MainActivity;
import com.lansafen.derick.util.ChoiceDialog;
import com.lansafen.derick.util.DateUtils;
import com.lansafen.derick.util.DbHelper;
import com.lansafen.derick.util.LabelUtils;
import com.lansafen.derick.util.PreferenceUtils;
import com.lansafen.derick.util.ToastUtils;
import com.lansafen.derick.util.ViewUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.common.util.LogUtil;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * 采购-供应商管理
 */
public class SupplierPage extends PurchasePage {
    /**
     * Static so that the static showEditDialog can find and redraw the edited row; it is set in
     * createView, which must therefore run before any edit is submitted, because the edit success
     * handler reads it.
     */
    public static PullToRefreshListView listView2;
    /**
     * Replaced by a new adapter on every non-empty onSorted; the edit and add success handlers
     * call notifyDataSetChanged on whichever instance is current at reply time.
     */
    protected static SupplierAdapter adapter2;

    /**
     * Same view as the inherited loadingLayout, since createView assigns both at once; onSorted
     * hides it in both of its branches.
     */
    protected static RelativeLayout loadingLayout3;
    /**
     * Shown by onSorted only when the supplier list is null or empty.
     */
    protected static RelativeLayout noDataLayout2;

    /**
     * The list the current adapter was built with; loadData points it at the inherited
     * supplierList, and the add handler changes it in place so the adapter sees the new entry
     * without a new instance.
     */
    public static ArrayList<SupplierInfo> suppliers;

    /**
     * Working picker values shared by both dialogs and the choice callbacks, where -1 means
     * nothing picked and is rejected on submit. showEditDialog seeds them from the supplier,
     * showAddDialog clears paymentMethodId and userId, and each picker callback overwrites one of
     * them, so they stay consistent only while a single dialog is open at a time.
     */
    public static int paymentMethodId = -1;
    /**
     * Either 1 or 0, from showStatusDialog or from the supplier; the add dialog hides the status
     * picker and always sends 1, so this value only affects edits.
     */
    public static int status = -1;
    /**
     * Kept as a string because the pickers and settings supply strings; both success handlers
     * parse it to int, so it must hold decimal digits by the time a request succeeds.
     */
    public static String userId;

    /**
     * Binds each SupplierInfo to a supplier_list_item row and wires the four menu actions of that
     * row. It keeps a reference to the list it is given rather than a copy, so a removal made
     * through the adapter is also seen in the static suppliers list that onSorted passed in.
     */
    static class SupplierAdapter extends BaseAdapter {
        private List<SupplierInfo> suppliers;

        /**
         * No observers are registered at this point, because the adapter is not yet attached to a
         * list; onSorted calls notifyDataSetChanged again after setAdapter.
         */
        public SupplierAdapter(List<SupplierInfo> suppliers) {
            this.suppliers = suppliers;
            notifyDataSetChanged();
        }

        public SupplierInfo getSupplier(int index) {
            return suppliers.get(index);
        }

        @Override
        public int getCount() {
            return this.suppliers.size();
        }

        @Override
        public Object getItem(int position) {
            return getSupplier(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are positions, so an id does not stay with a supplier when an add or delete
            // shifts the list.
            return position;
        }

        /**
         * Builds or reuses a row and fills it from the supplier at this position; refreshItemView
         * also calls it directly with a visible child as convertView to redraw a single row in
         * place.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder vh;
            //复用view
            if (convertView == null) {
                // The view lookups below run only when a row is inflated; they are cached in the
                // ViewHolder stored in the row tag, so reused rows skip findViewById.
                convertView = View.inflate(activity, R.layout.supplier_list_item, null);

                vh = new ViewHolder();
                vh.nameView = (TextView) convertView.findViewById(R.id.tv_supplier_name);
                // The name is set two larger than the shared MainActivity.textSizePx, and only
                // once per inflated row.
                vh.nameView.setTextSize(MainActivity.textSizePx + 2);
                vh.infoView = (TextView) convertView.findViewById(R.id.tv_supplier_info);
                vh.menuLayout = (LinearLayout) convertView.findViewById(R.id.ll_supplier_menu);

                // The shared menu layout contains a customer-info entry that this page hides.
                vh.menuLayout.findViewById(R.id.order_visit_customer_info).setVisibility(View.GONE);

                vh.deleteButton = (TextView) convertView.findViewById(R.id.tv_del_supplier);
                vh.updateButton = (TextView) convertView.findViewById(R.id.tv_update_supplier);
                vh.arrowView = (ImageView) convertView.findViewById(R.id.iv_arrow);

                vh.queryOrderButton = (TextView) convertView.findViewById(R.id.tv_query_order);
                vh.newOrderButton = (TextView) convertView.findViewById(R.id.tv_new_order);

                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }

            final SupplierInfo supplier = getSupplier(position);
            vh.nameView.setText(supplier.name);

            // Math.round returns a long that is widened to double, so the amounts print with a
            // trailing ".0": a due of 123.4 rounds to 123 and shows as "123.0元".
            double dueLong = Math.round(supplier.due);
            double saleLong = Math.round(supplier.saleAmt);

            // Only a rounded due above 1 adds the amount-due part and its red span. A due of 1.4
            // rounds to 1 and takes the plain branch, while 1.5 rounds to 2 and is shown; zero and
            // negative dues also take the plain branch.
            if (dueLong > 1) {
                String display = DateUtils.formatTimestamp("" + supplier.addDate, "yyyy-MM-dd") +
                        " ○" + supplier.salesperson +
                        " ○" + supplier.payment_method +
                        " ○订单数:" + supplier.orderNum +
                        " ○采购总额:" + saleLong + "元" +
                        " ○待付总额:" + dueLong + "元" +
                        " ○" + (supplier.status == 1 ? "活跃" : "冻结") +
                        "\n联系人: " + supplier.contact +
                        "\n电话: " + supplier.phone +
                        "\n地址: " + supplier.address;
                // The start skips the four-character label and its colon, landing on the first
                // digit. For a due of 123 the text after the colon is "123.0元", six characters
                // long, so the end is start + 5 and the red span covers "123.0" without the unit.
                int arrears_s = display.indexOf("待付总额") + 5;
                int arrears_e = arrears_s + (dueLong + "元").length() - 1;
                SpannableStringBuilder ssb = new SpannableStringBuilder(display);
                ssb.setSpan(new ForegroundColorSpan(Color.RED), arrears_s, arrears_e,
                        Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                vh.infoView.setText(ssb);
            } else {
                String display = DateUtils.formatTimestamp("" + supplier.addDate, "yyyy-MM-dd") +
                        " ○" + supplier.salesperson +
                        " ○" + supplier.payment_method +
                        " ○订单数:" + supplier.orderNum +
                        " ○采购总额:" + saleLong + "元" +
                        " ○" + (supplier.status == 1 ? "活跃" : "冻结") +
                        "\n联系人: " + supplier.contact +
                        "\n电话: " + supplier.phone +
                        "\n地址: " + supplier.address;
                vh.infoView.setText(display);
            }

            //红色字体
            if (supplier.status == 0) {
                //冻结
                vh.nameView.setTextColor(Color.RED);
            } else {
                // The reset to black is needed because rows are reused: a view last bound to a
                // frozen supplier would otherwise keep its red name.
                vh.nameView.setTextColor(Color.BLACK);
            }

            // Listeners are set again on every bind, so each one captures the supplier now shown
            // in this row rather than the one the recycled view was first built for.
            vh.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Asks for confirmation first; only the positive button sends the delete
                    // request.
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setCustomTitle(ViewUtils.createBoldTextView(activity, "删除供应商"));
                    TextView messageView = new TextView(activity);
                    messageView.setPadding(50, 50, 50, 50);
                    messageView.setText("确定要删除\"" + supplier.name + "\"吗?");
                    builder.setView(messageView);

                    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            //删除供应商请求
                            String url = MainActivity.serverDomain + "/supplier/del?id=" + supplier.id;
                            // The id goes into the query as is, without encodeParam, unlike the
                            // text fields of the add and edit requests.
                            url = url + "&client=android";
                            RequestParams requestParams = new RequestParams(url);
                            x.http().get(requestParams,
                                    new Callback.CommonCallback<String>() {
                                        @Override
                                        public void onSuccess(String result) {
                                            try {
                                                JSONObject json = new JSONObject(result);
                                                // Only 200 removes the row, by dropping this
                                                // supplier from the adapter's list and notifying.
                                                // 400 means the supplier still has purchase orders,
                                                // and 300 or any other code leaves the list
                                                // unchanged with a failure toast.
                                                int respCode = json.getInt("response_code");
                                                switch (respCode) {
                                                    case 200:
                                                        ToastUtils.showToast(activity, "删除供应商成功");
                                                        // This suppliers is the adapter's own field, which
                                                        // shadows the outer static one of the same name.
                                                        suppliers.remove(supplier);
                                                        SupplierAdapter.this.notifyDataSetChanged();
                                                        break;
                                                    case 300:
                                                        ToastUtils.showToast(activity, "删除供应商失败");
                                                        break;
                                                    case 400:
                                                        ToastUtils.showToast(activity, "请先删除此供应商的采购订单");
                                                        break;
                                                    default:
                                                        ToastUtils.showToast(activity, "删除供应商失败");
                                                }
                                            } catch (JSONException e) {
                                                // A reply that is not JSON, or that lacks
                                                // response_code, is only logged, and the list is
                                                // left untouched.
                                                LogUtil.i("JSON解析出错: PurchaseSupplierPager解析删除供应商返回数据出错");
                                                e.printStackTrace();
                                            }
                                        }
                                        @Override
                                        public void onError(Throwable ex, boolean isOnCallback) {
                                            // A network or server error only shows a toast;
                                            // nothing has been removed locally.
                                            ToastUtils.showToast(activity, "删除失败");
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

                    builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    builder.show();
                }
            });

            vh.updateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showEditDialog(supplier);
                }
            });

            vh.queryOrderButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The order-query and new-order dialogs both read the chosen supplier from the
                    // static MainActivity.currentSupplier, so it is set before each of them is
                    // opened.
                    MainActivity.currentSupplier = supplier;
                    new PurchaseRecordDialog(activity).showRecordDialog();
                }
            });

            vh.newOrderButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MainActivity.currentSupplier = supplier;
                    new PurchaseHelper(activity).showAddPurchaseDialog(activity);
                }
            });

            ViewUtils.bindCollapsibleWithCount(vh.menuLayout, convertView, vh.arrowView);

            return convertView;
        }
    }

    /**
     * Opens the left-side edit dialog for one supplier, filled in from it. Submit validates the
     * text fields and the shared picker values, posts them, and on a 200 reply writes the new
     * values back into the same SupplierInfo and redraws its row. Because the method is static, it
     * relies on the static listView2 and adapter2 set up by createView and onSorted.
     */
    public static void showEditDialog(final SupplierInfo supplier) {
        // The same supplier_update layout also serves showAddDialog, which hides the status row.
        final Dialog dialog = new Dialog(activity, android.R.style.Theme_DeviceDefault_Light);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.supplier_update);

        //设置显示在左边
        Window window = dialog.getWindow();
        window.setGravity(Gravity.LEFT);                //设置显示在左侧
        window.setWindowAnimations(R.style.dialog_animation);

        TextView tv_title = (TextView) dialog.findViewById(R.id.tv_title);
        tv_title.setText("修改供应商");
        // Tapping the title closes the dialog without saving, the same as the cancel button.
        tv_title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        final EditText et_name = (EditText) dialog.findViewById(R.id.supplier_update_name);
        et_name.setText(supplier.name);

        final EditText et_contact = (EditText) dialog.findViewById(R.id.supplier_update_contact);
        et_contact.setText(supplier.contact);

        final EditText et_phone = (EditText) dialog.findViewById(R.id.supplier_update_phone);
        et_phone.setText(supplier.phone);

        final EditText et_address = (EditText) dialog.findViewById(R.id.supplier_update_address);
        et_address.setText(supplier.address);

        final EditText et_remark = (EditText) dialog.findViewById(R.id.supplier_update_remark);
        et_remark.setText(supplier.remark);

        final TextView tv_status = (TextView) dialog.findViewById(R.id.supplier_update_status);
        tv_status.setText(supplier.status == 1 ? "启用" : "停用");
        // Seeding the shared fields here means that a submit without touching any picker sends the
        // supplier's current status, payment method and user.
        status = supplier.status;
        tv_status.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showStatusDialog(tv_status);
            }
        });

        final TextView tv_payment = (TextView) dialog.findViewById(R.id.supplier_update_payment);
        tv_payment.setText(supplier.payment_method);
        paymentMethodId = supplier.payment_method_id;
        tv_payment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPaymentDialog(tv_payment);
            }
        });

        final TextView tv_user = (TextView) dialog.findViewById(R.id.supplier_update_user);
        tv_user.setText(supplier.salesperson);
        userId = supplier.user_id + "";
        // Only when the stored rights contain "供应商管理" can the user pick another owner; otherwise
        // the owner is forced to the current user, whatever the supplier had before.
        if (DbHelper.getSettingValue("rights", "").contains("供应商管理")) {
            tv_user.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showUserDialog(tv_user);
                }
            });
        } else {
            // The label shows the stored username and userId becomes MainActivity.userId, so
            // saving sends the current user as the supplier's owner.
            tv_user.setText(DbHelper.getSettingValue("username", ""));
            userId = MainActivity.userId;
        }

        dialog.findViewById(R.id.btn_supplier_update_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        final Button okButton = (Button) dialog.findViewById(R.id.btn_supplier_update_submit);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checks run in field order and stop at the first failure with a toast; remark
                // is the only text field allowed to be empty.
                String name = et_name.getText().toString().trim();
                if (LabelUtils.isBlank(name)) {
                    ToastUtils.showToast(activity, "名称不能为空");
                    return;
                }

                String contact = et_contact.getText().toString().trim();
                if (LabelUtils.isBlank(contact)) {
                    ToastUtils.showToast(activity, "联系人不能为空");
                    return;
                }

                String phone = et_phone.getText().toString().trim();
                if (LabelUtils.isBlank(phone)) {
                    ToastUtils.showToast(activity, "电话不能为空");
                    return;
                }

                String address = et_address.getText().toString().trim();
                if (LabelUtils.isBlank(address)) {
                    ToastUtils.showToast(activity, "地址不能为空");
                    return;
                }

                if (status == -1) {
                    ToastUtils.showToast(activity, "请选择状态");
                    return;
                }

                // Both -1 (nothing picked) and 0 count as no payment method in the edit dialog.
                if (paymentMethodId == -1 || 0 == paymentMethodId) {
                    ToastUtils.showToast(activity, "请选择结算方式");
                    return;
                }

                if (LabelUtils.isBlank(userId)) {
                    ToastUtils.showToast(activity, "请选择用户");
                    return;
                }

                // The button is disabled while the request is in flight and re-enabled on the 300,
                // 400 and error paths, so the user can correct the input and retry.
                okButton.setText("提交中...");
                okButton.setEnabled(false);

                // The base address comes from the stored domain preference, with a fallback when
                // none is stored. Text values go through encodeParam so that spaces, & and
                // non-ASCII characters do not break the query.
                String url = PreferenceUtils.getString2(activity, "domain", "http://demo.example")
                        + "/supplier/update?id=" + supplier.id;
                url = url + "&client=android";
                url = url + "&name=" + encodeParam(name);
                url = url + "&contact=" + encodeParam(contact);
                url = url + "&phone=" + encodeParam(phone);
                url = url + "&address=" + encodeParam(address);
                url = url + "&remark=" + encodeParam(et_remark.getText().toString().trim());
                // status, user_id and payment_method_id are appended without encoding; they come
                // from the pickers or the settings.
                url = url + "&status=" + status;
                url = url + "&user_id=" + userId;
                url = url + "&payment_method_id=" + paymentMethodId;

                RequestParams requestParams = new RequestParams(url);
                // The request is a POST, but every value travels in the URL query; no body
                // parameters are added.
                x.http().post(requestParams,
                        new Callback.CommonCallback<String>() {
                            @Override
                            public void onSuccess(String result) {
                                try {
                                    JSONObject json = new JSONObject(result);
                                    int respCode = json.getInt("response_code");
                                    // 200 closes the dialog and updates the model; 300 (failed or
                                    // nothing changed) and 400 (name already taken) keep the
                                    // dialog open for correction.
                                    switch (respCode) {
                                        case 200:
                                            dialog.dismiss();
                                            ToastUtils.showToast(activity, "修改成功");

                                            // The model is updated from the dialog's fields and
                                            // the shared picker values as they stand when the
                                            // reply arrives.
                                            supplier.name = et_name.getText().toString().trim();
                                            supplier.contact = et_contact.getText().toString().trim();
                                            supplier.phone = et_phone.getText().toString().trim();
                                            supplier.address = et_address.getText().toString().trim();
                                            supplier.remark = et_remark.getText().toString().trim();
                                            supplier.status = status;
                                            // userId must be a decimal integer string here, or
                                            // Integer.parseInt throws inside this callback.
                                            supplier.user_id = Integer.parseInt(userId);
                                            supplier.payment_method_id = paymentMethodId;
                                            supplier.payment_method = tv_payment.getText().toString().trim();
                                            // Redraws only the visible row for this supplier;
                                            // notifyDataSetChanged then lets the list rebind the
                                            // rest.
                                            refreshItemView(listView2, supplier);
                                            adapter2.notifyDataSetChanged();
                                            break;
                                        case 300:
                                            ToastUtils.showToast(activity, "修改失败或无修改");
                                            okButton.setText("提交");
                                            okButton.setEnabled(true);
                                            break;
                                        case 400:
                                            ToastUtils.showToast(activity, "供应商名称已经存在了");
                                            okButton.setText("提交");
                                            okButton.setEnabled(true);
                                            break;
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onError(Throwable ex, boolean isOnCallback) {
                                okButton.setText("提交");
                                okButton.setEnabled(true);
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

        dialog.show();
    }

    // 对用户输入的参数值进行URL编码
    private static String encodeParam(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    /**
     * Finds the supplier among the visible rows by reference and rebinds only that child through
     * the adapter's getView, passing the existing child as convertView so its ViewHolder is
     * refilled in place. The child index is the position minus the first visible position: with
     * row 4 first on screen and a match at 6, child 2 is redrawn. If the supplier is scrolled out
     * of view, nothing is redrawn.
     */
    private static void refreshItemView(PullToRefreshListView listView, SupplierInfo obj) {
        int visiblePos = listView.getRefreshableView().getFirstVisiblePosition();
        int lastPos = listView.getRefreshableView().getLastVisiblePosition();
        for (int i = visiblePos; i <= lastPos; i++) {
            Object item = listView.getRefreshableView().getItemAtPosition(i);
            if (obj == item) {
                View view = listView.getRefreshableView().getChildAt(i - visiblePos);
                listView.getRefreshableView().getAdapter().getView(i, view, listView);
                break;
            }
        }
    }

    /**
     * Offers the two fixed states with ids "1" and "0"; a pick sets the label and the shared
     * status, and cancelling leaves both unchanged.
     */
    private static void showStatusDialog(final TextView targetTextView) {
        String[] ids = {"1", "0"};
        String[] names = {"启用", "停用"};
        new ChoiceDialog(activity, "选择状态").showChoices(ids, names, new ChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoose(String id, String content) {
                targetTextView.setText(content);
                status = Integer.parseInt(id);
            }

            @Override
            public void onCancel() {

            }
        });
    }

    /**
     * A pick sets the label and stores the chosen salesperson id, as a string, in the shared
     * userId.
     */
    private static void showUserDialog(final TextView targetTextView) {
        new ChoiceDialog(activity, "选择用户").showChoices(GlobalConfig.salespersonIds, GlobalConfig.salespersonNames, new ChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoose(String id, String content) {
                targetTextView.setText(content);
                userId = id;
            }

            @Override
            public void onCancel() {

            }
        });
    }

    /**
     * The chosen id is parsed to int, so the ids in GlobalConfig.customerPayTypeIds must be
     * decimal strings.
     */
    private static void showPaymentDialog(final TextView targetTextView) {
        new ChoiceDialog(activity, "选择结算方式").showChoices(GlobalConfig.customerPayTypeIds, GlobalConfig.customerPayTypeNames, new ChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoose(String id, String content) {
                targetTextView.setText(content);
                paymentMethodId = Integer.parseInt(id);
            }

            @Override
            public void onCancel() {

            }
        });
    }

    public SupplierPage(Activity activity) {
        super(activity);
    }

    /**
     * Inflates the list page, wires pull-down to RefreshTask and pull-up to a "no more" toast, and
     * starts with the loading layout visible until onSorted hides it; the list has no paging.
     */
    @Override
    public View createView() {
        View view = View.inflate(activity, R.layout.supplier_list, null);

        listView2 = (PullToRefreshListView) view.findViewById(R.id.lv_list);
        listView2.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                new RefreshTask(refreshView).execute();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                ToastUtils.showToast(activity, "没有更多了");
            }
        });

        // The chained assignment makes the inherited loadingLayout and loadingLayout3 the same
        // view.
        loadingLayout = loadingLayout3 = (RelativeLayout) view.findViewById(R.id.rl_loading);
        loadingLayout3.setVisibility(View.VISIBLE);

        noDataLayout2 = (RelativeLayout) view.findViewById(R.id.rl_no_data);

        View titleBarDialog = view.findViewById(R.id.rl_title_bar_dialog);
        // The layout's dialog-style title bar is not used on this page.
        titleBarDialog.setVisibility(View.GONE);

        return view;
    }

    @Override
    public void loadData() {
        super.loadData();
        suppliers = supplierList;
        onSorted();
    }

    @Override
    protected void onSorted() {
        if (suppliers != null && suppliers.size() > 0) {
            adapter2 = new SupplierAdapter(suppliers);
            listView2.setAdapter(adapter2);
            adapter2.notifyDataSetChanged();

            loadingLayout3.setVisibility(View.GONE);
            noDataLayout2.setVisibility(View.GONE);
        } else {
            fetchSuppliers();

            loadingLayout3.setVisibility(View.GONE);
            noDataLayout2.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reuses the edit layout for a new supplier, with the status row hidden and status 1 always
     * sent. Submit validates the fields, also requires a run of at least five digits in the phone,
     * and on a 200 reply builds a local SupplierInfo with the server's insert_id, puts it first in
     * the list, and then calls fetchSuppliers.
     */
    public void showAddDialog() {
        final Dialog dialog = new Dialog(activity, android.R.style.Theme_DeviceDefault_Light);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.supplier_update);

        //设置显示在左边
        Window window = dialog.getWindow();
        window.setGravity(Gravity.LEFT);                //设置显示在左侧
        window.setWindowAnimations(R.style.dialog_animation);

        TextView tv_title = (TextView) dialog.findViewById(R.id.tv_title);
        tv_title.setText("新增供应商");
        tv_title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        final EditText et_name = (EditText) dialog.findViewById(R.id.supplier_update_name);
        final EditText et_contact = (EditText) dialog.findViewById(R.id.supplier_update_contact);
        final EditText et_phone = (EditText) dialog.findViewById(R.id.supplier_update_phone);
        final EditText et_address = (EditText) dialog.findViewById(R.id.supplier_update_address);
        final EditText et_remark = (EditText) dialog.findViewById(R.id.supplier_update_remark);

        // The pickers start blank, so no choice from an earlier dialog may pass their checks
        paymentMethodId = -1;
        userId = null;
        final TextView tv_user = (TextView) dialog.findViewById(R.id.supplier_update_user);
        // The same rights rule as in the edit dialog applies, but without the right the id comes
        // from the stored user_id setting instead of MainActivity.userId.
        if (DbHelper.getSettingValue("rights", "").contains("供应商管理")) {
            tv_user.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showUserDialog(tv_user);
                }
            });
        } else {
            tv_user.setText(DbHelper.getSettingValue("username", ""));
            userId = DbHelper.getSettingValue("user_id", "");
        }

        dialog.findViewById(R.id.ll_supplier_status).setVisibility(View.GONE);

        final TextView tv_payment = (TextView) dialog.findViewById(R.id.supplier_update_payment);
        tv_payment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPaymentDialog(tv_payment);
            }
        });

        dialog.findViewById(R.id.btn_supplier_update_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        final Button okButton = (Button) dialog.findViewById(R.id.btn_supplier_update_submit);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = et_name.getText().toString().trim();
                if (LabelUtils.isBlank(name)) {
                    ToastUtils.showToast(activity, "名称不能为空");
                    return;
                }

                String contact = et_contact.getText().toString().trim();
                if (LabelUtils.isBlank(contact)) {
                    ToastUtils.showToast(activity, "联系人不能为空");
                    return;
                }

                String phone = et_phone.getText().toString().trim();
                if (LabelUtils.isBlank(phone)) {
                    ToastUtils.showToast(activity, "电话不能为空");
                    return;
                }

                //解析电话　过滤掉无效数字
                String pattern = "\\d{5,}";
                // The phone passes if it contains at least one run of five or more digits
                // anywhere: "021-12345" passes on "12345", while "021-1234" fails because neither
                // run reaches five. Only whether the count is zero matters.
                Pattern r = Pattern.compile(pattern);
                Matcher m = r.matcher(et_phone.getText().toString().trim());

                int count = 0;
                while (m.find()) {
                    count++;
                }
                if (count == 0) {
                    ToastUtils.showToast(activity, "电话号码无效");
                    return;
                }

                String address = et_address.getText().toString().trim();
                if (LabelUtils.isBlank(address)) {
                    ToastUtils.showToast(activity, "地址不能为空");
                    return;
                }

                // Only -1 blocks here, because the field was reset to -1 when this dialog opened.
                if (paymentMethodId == -1) {
                    ToastUtils.showToast(activity, "请选择结算方式");
                    return;
                }

                if (LabelUtils.isBlank(userId)) {
                    ToastUtils.showToast(activity, "请选择用户");
                    return;
                }

                okButton.setText("提交中...");
                okButton.setEnabled(false);

                //发送新增供应商的请求
                String url = MainActivity.serverDomain + "/supplier/add";
                // client=android opens the query here because /supplier/add carries no id.
                url = url + "?client=android";
                url = url + "&name=" + encodeParam(name);
                url = url + "&contact=" + encodeParam(contact);
                url = url + "&phone=" + encodeParam(phone);
                url = url + "&address=" + encodeParam(address);
                url = url + "&remark=" + encodeParam(et_remark.getText().toString().trim());
                url = url + "&payment_method_id=" + paymentMethodId;
                url = url + "&user_id=" + userId;
                // The status is fixed at 1, matching the hidden status row; the local copy built
                // below is also marked 1.
                url = url + "&status=" + 1;
                RequestParams requestParams1 = new RequestParams(url);

                // The add request is a GET with all values in the query, unlike the edit request.
                x.http().get(requestParams1,
                        new Callback.CommonCallback<String>() {
                            @Override
                            public void onError(Throwable ex, boolean isOnCallback) {
                                okButton.setText("提交");
                                okButton.setEnabled(true);
                            }

                            @Override
                            public void onCancelled(CancelledException cex) {
                            }

                            @Override
                            public void onFinished() {
                            }

                            @Override
                            public void onSuccess(final String result) {
                                JSONObject supplierObj;
                                try {
                                    supplierObj = new JSONObject(result);
                                    int respCode = supplierObj.getInt("response_code");
                                    // 200 needs insert_id in the reply; without it getInt throws
                                    // and the catch only prints the trace. 300 and 500 both mean
                                    // incomplete input, 400 a duplicate name and 600 a phone the
                                    // server rejects, and each of these re-enables the button.
                                    switch (respCode) {
                                        case 200:
                                            int insert_id = supplierObj.getInt("insert_id");
                                            ToastUtils.showToast(activity, "供应商添加成功");
                                            dialog.dismiss();
                                            SupplierInfo supplier = new SupplierInfo();
                                            supplier.id = insert_id;
                                            supplier.name = et_name.getText().toString().trim();
                                            supplier.contact = et_contact.getText().toString().trim();
                                            supplier.phone = et_phone.getText().toString().trim();
                                            supplier.address = et_address.getText().toString().trim();
                                            supplier.payment_method = tv_payment.getText().toString().trim();
                                            // A new supplier starts with no orders and zero
                                            // totals, so its row takes the branch without the
                                            // amount-due part.
                                            supplier.orderNum = 0;
                                            supplier.saleAmt = 0f;
                                            supplier.payAmt = 0f;
                                            supplier.due = 0f;
                                            supplier.salesperson = tv_user.getText().toString().trim();
                                            // addDate is seconds since the epoch, cast to int,
                                            // which is the value the row passes to
                                            // DateUtils.formatTimestamp.
                                            supplier.addDate = (int) (System.currentTimeMillis() / 1000);
                                            supplier.user_id = Integer.parseInt(userId);
                                            supplier.remark = et_remark.getText().toString().trim();
                                            supplier.payment_method_id = paymentMethodId;
                                            supplier.status = 1;

                                            // Inserting at index 0 puts the new supplier at the
                                            // top of the list at once, before fetchSuppliers runs.
                                            PurchasePage.supplierList.add(0, supplier);
                                            suppliers.add(0, supplier);

                                            adapter2.notifyDataSetChanged();
                                            fetchSuppliers();
                                            break;
                                        case 300:
                                            ToastUtils.showToast(activity, "填写不完整");
                                            okButton.setText("提交");
                                            okButton.setEnabled(true);
                                            break;
                                        case 400:
                                            ToastUtils.showToast(activity, "供应商名称已经存在了");
                                            okButton.setText("提交");
                                            okButton.setEnabled(true);
                                            break;
                                        case 500:
                                            ToastUtils.showToast(activity, "填写不完整");
                                            okButton.setText("提交");
                                            okButton.setEnabled(true);
                                            break;
                                        case 600:
                                            ToastUtils.showToast(activity, "电话号码无效");
                                            okButton.setText("提交");
                                            okButton.setEnabled(true);
                                            break;
                                        default:
                                            ToastUtils.showToast(activity, "新增供应商失败");
                                            okButton.setText("提交");
                                            okButton.setEnabled(true);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
            }
        });

        dialog.show();
    }

    /**
     * Caches a row's views in the row tag, so getView looks them up only when it inflates a new
     * row.
     */
    static class ViewHolder {
        public TextView nameView;
        public TextView infoView;
        public LinearLayout menuLayout;
        public TextView deleteButton;
        public TextView updateButton;
        public ImageView arrowView;
        public TextView queryOrderButton;
        public TextView newOrderButton;
    }

    /**
     * Handles a pull-down: doInBackground only waits 300 ms off the main thread, then
     * onPostExecute, on the main thread, calls fetchSuppliers and onSorted and ends the pull
     * indicator.
     */
    private class RefreshTask extends AsyncTask<Void, Void, Void> {
        PullToRefreshBase<?> refreshable;

        public RefreshTask(PullToRefreshBase<?> refreshable) {
            this.refreshable = refreshable;
        }

        protected Void runInBackground(Void... param) {
            try {
                // An interruption ends the wait early and is ignored.
                Thread.sleep(300);
            } catch (InterruptedException e) {
            }
            return null;
        }

        protected void finishRefresh(Void result) {
            fetchSuppliers();
            onSorted();

            // Returns the pull header from its refreshing state once onSorted has rebuilt the
            // list.
            refreshable.onRefreshComplete();

            super.onPostExecute(result);
        }

        @Override
        protected Void doInBackground(Void... params) {
            return runInBackground(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            finishRefresh(result);
        }
    }
}
