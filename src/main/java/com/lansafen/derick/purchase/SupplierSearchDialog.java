/*
 * Searches the loaded suppliers by keyword and lists the matches in a full-screen dialog. The
 * search button runs searchSuppliers, which filters the static PurchasePage.supplierList into the
 * static suppliers2 and opens the result dialog every time. Only after that does the click handler
 * check the count: a single match becomes MainActivity.currentSupplier, and no match shows a
 * toast. Pulling down on the result list waits briefly, then calls onSuppliersLoaded.
 */
package com.lansafen.derick.purchase;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.design.widget.TextInputLayout;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lansafen.derick.R;
import com.lansafen.derick.domain.SupplierInfo;
import com.lansafen.derick.ui.activity.MainActivity;
import com.lansafen.derick.util.ToastUtils;

import java.util.ArrayList;

/**
 * 搜索供应商
 */
public class SupplierSearchDialog extends SupplierPage {
    /**
     * Static, so it holds the input from the most recently opened search dialog, and that is the
     * field the button handler reads.
     */
    private static AutoCompleteTextView keywordInput;

    /**
     * Replaced with a new list on every search, and read by the search button handler and by
     * showResultDialog.
     */
    public static ArrayList<SupplierInfo> suppliers2;

    public SupplierSearchDialog(Activity activity) {
        super(activity);
    }

    @Override
    public View createView() {
        View view = super.createView();
        return view;
    }

    @Override
    public void loadData() {
        super.loadData();
    }

    public void showSearchDialog(final Activity activity) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("搜索供应商");
        // MainActivity.loadInitData is called before PurchasePage.supplierList is read below.
        MainActivity.loadInitData();
        View view = View.inflate(activity, R.layout.supplier_search, null);
        TextInputLayout searchHintLayout = (TextInputLayout)view.findViewById(R.id.search_hint);
        searchHintLayout.setHint("搜索名称，地址，联系人，电话");
        keywordInput = (AutoCompleteTextView)view.findViewById(R.id.keyword);
        // Name suggestions are offered only when the supplier list exists, and they follow the
        // list's order.
        if(PurchasePage.supplierList != null) {
            //1.获取供应商名称
            String[] customerNames = new String[PurchasePage.supplierList.size()];
            for (int i = 0; i < PurchasePage.supplierList.size(); i++) {
                customerNames[i] = PurchasePage.supplierList.get(i).name;
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_dropdown_item_1line, customerNames);
            keywordInput.setAdapter(adapter);
        }

        builder.setView(view);
        builder.setPositiveButton("搜索", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The keyword is trimmed first. An empty keyword matches every supplier with a
                // non-null name, because contains("") is true.
                String searchKeyWord = keywordInput.getText().toString().trim();
                searchSuppliers(searchKeyWord);
                // The result dialog is already open at this point. Zero matches shows a toast,
                // exactly one sets the current supplier, and more than one adds nothing.
                if(suppliers2.size() <= 1) {
                    if (suppliers2.size() == 1) {
                        //只有一个结果则设为当前供应商
                        MainActivity.currentSupplier = suppliers2.get(0);
                    } else {
                        //没有满足搜索条件的结果 则提醒
                        ToastUtils.showToast(activity, "没有符合条件的供应商");
                    }
                }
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
     * 搜索结果弹出视图
     */
    private void showResultDialog(String title) {
        final Dialog dialog = new Dialog(activity, android.R.style.Theme_DeviceDefault_Light);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.supplier_list);
        Window window = dialog.getWindow();
        window.setGravity(Gravity.LEFT);
        window.setWindowAnimations(R.style.dialog_animation);
        TextView t = ((TextView) dialog.findViewById(R.id.tv_title));
        t.setText(title);
        t.setOnClickListener(new View.OnClickListener() {
            public void onClick(View paramView) {
                dialog.dismiss();
            }
        });

        listView2 = (PullToRefreshListView) dialog.findViewById(R.id.lv_list);
        // Pulling down runs a RefreshTask, while pulling up only shows a "no more" toast.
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
        loadingLayout3 = (RelativeLayout) dialog.findViewById(R.id.rl_loading);
        // The loading view is hidden only when results exist. Otherwise the no-data view is shown
        // and the list is hidden.
        loadingLayout3.setVisibility(View.VISIBLE);
        noDataLayout2 = (RelativeLayout) dialog.findViewById(R.id.rl_no_data);
        if (suppliers2 != null && suppliers2.size() > 0) {
            adapter2 = new SupplierAdapter(suppliers2);
            listView2.setAdapter(adapter2);
            loadingLayout3.setVisibility(View.GONE);

        } else {
            noDataLayout2.setVisibility(View.VISIBLE);
            listView2.setVisibility(View.GONE);
        }
        dialog.show();
    }


    //下拉刷新任务
    private class RefreshTask extends AsyncTask<Void, Void, Void> {

        /**
         * The widget whose refresh indicator is ended once the wait is over.
         */
        PullToRefreshBase<?> listView;

        public RefreshTask(PullToRefreshBase<?> listView) {
            this.listView = listView;
        }

        @Override
        protected Void doInBackground(Void... params) {
            return waitBeforeRefresh(params);
        }

        /**
         * wait for 0.3 second
         */
        protected Void waitBeforeRefresh(Void... params) {

            try {
                // The 300 ms pause runs on the background thread, and an interrupt just ends it
                // early.
                Thread.sleep(300);
            } catch (InterruptedException e) {
                // 中断时直接结束等待
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // This runs on the UI thread, so the widget can be touched here safely.
            onRefreshDone(result);
        }

        /**
         * when refresh completed, call this method
         */
        protected void onRefreshDone(Void result) {
            //call onload method
            //and then call listView.onRefreshComplete();
            onSuppliersLoaded();
            // The pull indicator ends only after onSuppliersLoaded has returned.
            listView.onRefreshComplete();
            super.onPostExecute(result);
        }

    }

    /**
     * 根据关键字 搜索符合条件的供应商 并展示
     *
     * @param keyword
     */
    public void searchSuppliers(String keyword) {
        // Each search starts a new list, so earlier results never carry over.
        suppliers2 = new ArrayList<>();
        double totalAmount = 0;
        double totalDue = 0;

        for (SupplierInfo supplier : PurchasePage.supplierList) {
            // Suppliers without a name are skipped. The rest match on name, address, phone or
            // contact, so "13" matches a supplier whose phone starts with "138".
            if(supplier.name != null) {
                if (supplier.name.contains(keyword) || supplier.address.contains(keyword) || supplier.phone.contains(keyword) || supplier.contact.contains(keyword)) {
                    suppliers2.add(supplier);
                    totalDue += supplier.due;
                    totalAmount += supplier.saleAmt;
                }
            }
        }

        // The title quotes the keyword, for example 搜索"abc", and the dialog opens whatever the
        // number of matches.
        showResultDialog("搜索\"" + keyword + "\"");

    }

}
