/*
 * Shows a full-screen dialog listing the server's documents and lets the user view, add, update or
 * delete them through further dialogs. When it opens, showDocumentDialog first sends a checksum
 * request through onRefreshFinished. It then fills the list from a cached JSON string in helper,
 * keyed by an MD5 of the list URL plus the user id, or calls fetchDocuments when nothing is
 * cached. fetchDocuments stores the raw response in that cache and passes it to parseDocuments,
 * which replaces docs and rebuilds the adapter through updateListView. Add, update and delete
 * requests change the shared docs list in place on success and then notify the adapter, so no
 * refetch is needed.
 */
package com.lansafen.derick.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.Html;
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

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lansafen.derick.R;
import com.lansafen.derick.app.BasePager;
import com.lansafen.derick.domain.DocInfo;
import com.lansafen.derick.ui.activity.MainActivity;
import com.lansafen.derick.util.DateUtils;
import com.lansafen.derick.util.DbHelper;
import com.lansafen.derick.util.LabelUtils;
import com.lansafen.derick.util.LogUtils;
import com.lansafen.derick.util.Md5Utils;
import com.lansafen.derick.util.PreferenceUtils;
import com.lansafen.derick.util.ToastUtils;
import com.lansafen.derick.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class DocumentTool extends SettingsDialog {

    /**
     * Reassigned by showDocumentDialog, onRefreshFinished and fetchDocuments; onRefreshFinished
     * sets the "?client=md5" form. The cache key built from it in parseDocuments,
     * showDocumentDialog and fetchDocuments only matches while it holds the plain "/document"
     * form.
     */
    private String baseUrl;
    /**
     * The list the adapter reads; parseDocuments replaces the whole object, and Gson can return
     * null, which updateListView and showAddDialog check for.
     */
    private ArrayList<DocInfo> docs = new ArrayList<DocInfo>();
    /**
     * Null until updateListView first succeeds; the delete and update callbacks call
     * notifyDataSetChanged on it directly.
     */
    private DocumentAdapter adapter;

    public DocumentTool(Activity activity){
        super(activity);
    }

    /**
     * Redraws only the row that currently shows doc by scanning the visible positions and
     * re-running getView with that row's existing child view, so the holder is reused. getChildAt
     * counts only attached children, hence the offset: with first visible 5 and doc at 7, the
     * child index is 2. If doc is off screen, nothing happens.
     */
    private void refreshItem(PullToRefreshListView listView,final DocInfo doc){
        int firstVisiblePosition = listView.getRefreshableView().getFirstVisiblePosition();
        int lastVisiblePosition = listView.getRefreshableView().getLastVisiblePosition();
        for(int i = firstVisiblePosition; i <= lastVisiblePosition; i++){
            // Identity comparison works because getItem returns the very DocInfo objects held in
            // docs, and the update path mutates doc in place.
            if(doc == listView.getRefreshableView().getItemAtPosition(i)) {
                View itemView = listView.getRefreshableView().getChildAt(i - firstVisiblePosition);
                listView.getRefreshableView().getAdapter().getView(i,itemView,listView);
                break;
            }
        }
    }
    /**
     * 删除文档
     * @param doc  文档信息
     */
    private void showDeleteDialog(final DocInfo doc) {
        // Confirmation dialog; only the positive button sends the request, and the local list
        // changes only on response_code 200.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCustomTitle(ViewUtils.createBoldTextView(activity, "删除文档"));
        TextView view = new TextView(activity);
        view.setPadding(50, 50, 50, 50);
        view.setText("确定要删除文档" + '"' + doc.title + '"' + "吗?");
        builder.setView(view);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The document id goes in the query string of a GET request; no body is sent.
                String path = MainActivity.serverDomain + "/document/del?id=" + doc.id + "&client=android";
                RequestParams entity = new RequestParams(path);
                x.http().get(entity, new Callback.CommonCallback<String>() {
                    @Override
                    public void onSuccess(String json) {
                        try {
                            JSONObject jsonObject = new JSONObject(json);
                            // Codes other than 200 and 300 fall through with no toast and no list
                            // change; a missing response_code throws JSONException, which is
                            // caught below.
                            switch (jsonObject.getInt("response_code")) {
                                case 200:
                                    ToastUtils.showToast(BasePager.activity, "删除文档成功");
                                    // The adapter was built over this same list object in
                                    // updateListView, so removing here and notifying is enough to
                                    // drop the row.
                                    docs.remove(doc);
                                    adapter.notifyDataSetChanged();
                                    break;
                                case 300:
                                    ToastUtils.showToast(BasePager.activity, "删除文档失败, 请重试");
                                    break;
                            }
                        } catch (JSONException e) {
                            LogUtils.info("JSON解析错误: ToolDocument解析删除文档数据出错");
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(Throwable arg0, boolean arg1) {
                        // Network or HTTP failure only shows a toast; the row stays in the list.
                        ToastUtils.showToast(BasePager.activity, "删除文档失败");
                    }

                    @Override
                    public void onCancelled(CancelledException arg0) {

                    }

                    @Override
                    public void onFinished() {

                    }

                });
            }
        });

        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Cancelling closes the dialog without sending anything.
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * 修改文档
     * @param doc 文档信息
     */
    private void showUpdateDialog(final DocInfo doc,final int position) {
        // Uses the same layout as showAddDialog, but prefilled with the document's current title
        // and content.
        final Dialog dialog = new Dialog(activity, android.R.style.Theme_DeviceDefault_Light);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.document_update);
        Window dialogWindow = dialog.getWindow();
        dialogWindow.setGravity(Gravity.LEFT);
        dialogWindow.setWindowAnimations(R.style.dialog_animation);

        // Title
        TextView tvTitle = (TextView) dialog.findViewById(R.id.tv_title);
        tvTitle.setText("修改文档");
        // Tapping the title bar closes the dialog, as cancel does; doc is untouched unless a
        // submit already succeeded.
        tvTitle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        // Title Edit
        final EditText titleEdit = (EditText) dialog.findViewById(R.id.sdi_update_title);
        titleEdit.setText(doc.title);

        // Content Edit
        final EditText contentEdit = (EditText) dialog.findViewById(R.id.sdi_update_content);
        contentEdit.setText(doc.content);

        // Cancel Button
        View cancelButton = dialog.findViewById(R.id.btn_doc_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        // Submit Button
        final Button submitButton = (Button) dialog.findViewById(R.id.btn_doc_submit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Validation uses trimmed text, so a title of only spaces is rejected before any
                // request; the same trimmed values are sent and later written into doc.
                if(LabelUtils.isBlank(titleEdit.getText().toString().trim())){
                    ToastUtils.showToast(BasePager.activity, "标题不能为空");
                }
                else if(LabelUtils.isBlank(contentEdit.getText().toString().trim())){
                    ToastUtils.showToast(BasePager.activity, "内容不能为空");
                }
                else {
                    submitButton.setText("提交中...");
                    // The button is disabled while the request is in flight so repeated taps
                    // cannot send duplicate updates. Only the 300, 400, parse failure and error
                    // paths enable it again.
                    submitButton.setEnabled(false);
                    // All fields travel as query parameters on a GET; the server gets
                    // DateUtils.today() as the date, while the local copy below gets a seconds
                    // timestamp.
                    String path = MainActivity.serverDomain + "/document/update?id=" + doc.id + "&client=android";
                    RequestParams entity = new RequestParams(path);
                    entity.addQueryStringParameter("title", titleEdit.getText().toString().trim());
                    entity.addQueryStringParameter("date", DateUtils.today());
                    entity.addQueryStringParameter("content", contentEdit.getText().toString().trim());
                    x.http().get(entity, new Callback.CommonCallback<String>() {
                        @Override
                        public void onSuccess(String json) {
                            try {
                                JSONObject jsonObject = new JSONObject(json);
                                switch (jsonObject.getInt("response_code")) {
                                    case 200:
                                        ToastUtils.showToast(BasePager.activity, "修改文档成功");
                                        // On 200 the edit is applied to the same DocInfo object
                                        // held in docs, so no refetch is needed. The date is the
                                        // current time in milliseconds divided by 1000 and cast to
                                        // int, giving the seconds value that getView formats.
                                        doc.title = titleEdit.getText().toString().trim();
                                        doc.content = contentEdit.getText().toString().trim();
                                        doc.date = (int) (System.currentTimeMillis() / 1000);
                                        adapter.notifyDataSetChanged();
                                        dialog.dismiss();
                                        // Runs after notifyDataSetChanged to redraw the visible
                                        // row immediately.
                                        refreshItem(refreshList,doc);
                                        break;
                                    case 300:
                                        // The dialog stays open with the user's edits so they can
                                        // retry.
                                        ToastUtils.showToast(BasePager.activity, "无修改或修改失败");
                                        submitButton.setText("提交");
                                        submitButton.setEnabled(true);
                                        break;
                                    case 400:
                                        ToastUtils.showToast(BasePager.activity, "标题和内容不能为空");
                                        submitButton.setText("提交");
                                        submitButton.setEnabled(true);
                                        break;
                                }
                            } catch (JSONException e) {
                                // A malformed reply is logged and the button is restored, so the
                                // user can submit again.
                                LogUtils.info("JSON解析错误: ToolDocument解析修改文档数据出错");
                                e.printStackTrace();
                                submitButton.setText("提交");
                                submitButton.setEnabled(true);
                            }
                        }

                        @Override
                        public void onError(Throwable arg0, boolean arg1) {
                            // Transport failure leaves doc unchanged and the dialog open.
                            ToastUtils.showToast(BasePager.activity, "修改文档失败");
                            submitButton.setText("提交");
                            submitButton.setEnabled(true);
                        }

                        @Override
                        public void onCancelled(CancelledException arg0) {

                        }

                        @Override
                        public void onFinished() {

                        }

                    });
                }
            }
        });

        dialog.show();
    }

    /**
     * 文档详细信息
     * @param doc  文档信息
     */
    private void showDetailDialog(final DocInfo doc) {
        // Read-only view of one document, using the same slide-in window setup as the other
        // dialogs.
        final Dialog dialog = new Dialog(activity, android.R.style.Theme_DeviceDefault_Light);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.document_details);
        Window dialogWindow = dialog.getWindow();
        dialogWindow.setGravity(Gravity.LEFT);
        dialogWindow.setWindowAnimations(R.style.dialog_animation);
        TextView tvTitle = (TextView) dialog.findViewById(R.id.tv_title);
        tvTitle.setText("文档内容");
        tvTitle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        TextView title = (TextView) dialog.findViewById(R.id.doc_title);
        TextView content = (TextView) dialog.findViewById(R.id.doc_content);
        title.setText(doc.title);
        // Content is rendered through Html.fromHtml, so stored content is read as HTML markup,
        // while the title is shown as plain text.
        content.setText(Html.fromHtml(doc.content));
        dialog.show();
    }

    /**
     * 解析文档数据
     */
    protected void parseDocuments(String docInfo){
        // A TypeToken is needed because the list's generic type is erased at runtime. The parsed
        // result replaces docs wholesale, then updateListView builds a new adapter over it.
        try{
            docs = new Gson().fromJson(docInfo, new TypeToken<List<DocInfo>>(){}.getType());
            updateListView();
        }
        catch (JsonParseException e) {
            LogUtils.info("JSON解析错误: ToolDocument解析文档数据出错");
            e.printStackTrace();
            // 有错误的缓存数据不能用, 将它删除
            String key = Md5Utils.md5(baseUrl + "?client=android" + MainActivity.userId);
            // Uses the same key expression as showDocumentDialog and fetchDocuments, so the next
            // opening fetches from the server instead of reparsing the bad copy.
            helper.remove(key);
        }
    }

    public void showDocumentDialog() {
        // Entry point: builds the list dialog, starts the checksum check, then loads from cache or
        // network.
        final Dialog dialog = new Dialog(activity, android.R.style.Theme_DeviceDefault_Light);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.setting_common_listview);
        Window dialogWindow = dialog.getWindow();
        dialogWindow.setGravity(Gravity.LEFT);
        dialogWindow.setWindowAnimations(R.style.dialog_animation);
        TextView tvTitle = (TextView) dialog.findViewById(R.id.tv_title);
        tvTitle.setText("文档");
        tvTitle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        // 列表
        refreshList = (PullToRefreshListView) dialog.findViewById(R.id.lv_common_list);
        // Pull-down starts a RefreshTask on this instance; pull-up only shows a "no more" toast,
        // since no paging is done here.
        refreshList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                DocumentTool.this.new RefreshTask(refreshView).execute(new Void[0]);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                ToastUtils.showToast(BasePager.activity, "没有更多了");
            }
        });

        loadingLayout = (RelativeLayout) dialog.findViewById(R.id.rl_loading);
        // The loading overlay stays up until the cached list is parsed, updateListView runs, or
        // the fetch fails.
        loadingLayout.setVisibility(View.VISIBLE);

        // Made visible only by updateListView when docs is null.
        noDataLayout = (RelativeLayout) dialog.findViewById(R.id.rl_no_data);

        // 添加按钮
        ImageView addView = (ImageView) dialog.findViewById(R.id.iv_add);
        addView.setVisibility(View.VISIBLE);
        addView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showAddDialog();
            }
        });

        // 检查服务器上的文档是否有更新
        onRefreshFinished();
        //获取离线文档信息
        baseUrl = MainActivity.serverDomain + "/document";
        // onRefreshFinished, called just above, overwrote baseUrl with the checksum URL, so
        // baseUrl was reset before this key is built. The key includes userId, so each user has a
        // separate cached list; the same expression is repeated in parseDocuments and
        // fetchDocuments and must stay identical.
        String key = Md5Utils.md5(baseUrl + "?client=android" + MainActivity.userId);
        String jsonString = helper.getString(key);
        //有缓存, 解析缓存数据
        if (!LabelUtils.isBlank(jsonString)) {
            parseDocuments(jsonString);
            System.gc();
            loadingLayout.setVisibility(View.GONE);
        } else {
            fetchDocuments();
        }
        dialog.show();
    }

    @Override
    public void onRefreshFinished(){
        // The whole response body is taken as the checksum of the document list.
        baseUrl = MainActivity.serverDomain + "/document?client=md5";
        RequestParams entity = new RequestParams(baseUrl);
        x.http().get(entity, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(final String md5) {
                // The default is an empty string, so on first use any non-empty checksum differs
                // and causes a fetch.
                String oldMd5 = PreferenceUtils.getString2(ViewUtils.getContext(), "document_md5", "");
                // A new document list is fetched only when the server's checksum differs from the
                // stored one. The new value is saved before the fetch runs, and a failed fetch clears it.
                if(!md5.equals(oldMd5)) {
                    PreferenceUtils.putString2(ViewUtils.getContext(), "document_md5", md5);
                    fetchDocuments();
                }
            }

            // A failed checksum request is silent; whatever list is already shown stays.
            @Override
            public void onError(Throwable arg0, boolean arg1) {

            }

            @Override
            public void onCancelled(CancelledException arg0) {

            }

            @Override
            public void onFinished() {

            }

        });
    }
    /**
     * 显示文档
     */
    public void fetchDocuments(){
        //获取在线文档信息
        baseUrl = MainActivity.serverDomain + "/document";
        // baseUrl is reset to the plain "/document" form first, so the cache key in onSuccess and
        // in parseDocuments matches the one showDocumentDialog reads.
        RequestParams entity = new RequestParams(baseUrl + "?client=android");
        x.http().get(entity, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                //保存至缓存中
                String key = Md5Utils.md5(baseUrl + "?client=android" + MainActivity.userId);
                // The raw response is cached before parsing; if parsing fails, parseDocuments
                // deletes this same key, so a bad body does not survive to the next opening.
                helper.putString(key, result);
                parseDocuments(result);
                System.gc();
            }

            @Override
            public void onError(Throwable arg0, boolean arg1) {
                // The checksum was saved before this fetch started, so clearing it makes the next
                // onRefreshFinished see a mismatch and fetch again.
                PreferenceUtils.putString2(ViewUtils.getContext(), "document_md5", "");
                // Hides the overlay so the dialog is not stuck loading; the list keeps whatever it
                // showed before.
                loadingLayout.setVisibility(View.GONE);
                ToastUtils.showToast(BasePager.activity, "获取文档失败");
            }

            @Override
            public void onCancelled(CancelledException arg0) {

            }

            @Override
            public void onFinished() {

            }

        });
    }

    //更新列表
    protected void updateListView() {
        // Only null counts as no data; an empty but non-null list takes the else branch and shows
        // an empty list with the no-data panel hidden.
        if (docs == null) {
            loadingLayout.setVisibility(View.GONE);
            noDataLayout.setVisibility(View.VISIBLE);
        } else {
            // A new adapter is needed because parseDocuments replaces the list object, and
            // DocumentAdapter keeps its own reference to the list it was given.
            adapter = new DocumentAdapter(docs);
            refreshList.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            loadingLayout.setVisibility(View.GONE);
            noDataLayout.setVisibility(View.GONE);
        }
    }

    /**
     * 新增文档
     */
    public void showAddDialog() {
        // Same layout as the update dialog, left empty; the server assigns the new id.
        final Dialog dialog = new Dialog(activity, android.R.style.Theme_DeviceDefault_Light);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.document_update);
        Window dialogWindow = dialog.getWindow();
        dialogWindow.setGravity(Gravity.LEFT);
        dialogWindow.setWindowAnimations(R.style.dialog_animation);

        // Title
        TextView tvTitle = (TextView) dialog.findViewById(R.id.tv_title);
        tvTitle.setText("新增文档");
        tvTitle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        // Title Edit
        final EditText titleEdit = (EditText) dialog.findViewById(R.id.sdi_update_title);
        // Content Edit
        final EditText contentEdit = (EditText) dialog.findViewById(R.id.sdi_update_content);

        // Cancel Button
        View cancelButton = dialog.findViewById(R.id.btn_doc_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        // Submit Button
        final Button submitButton = (Button) dialog.findViewById(R.id.btn_doc_submit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (LabelUtils.isBlank(titleEdit.getText().toString().trim())) {
                    ToastUtils.showToast(BasePager.activity, "标题不能为空");
                } else if (LabelUtils.isBlank(contentEdit.getText().toString().trim())) {
                    ToastUtils.showToast(BasePager.activity, "内容不能为空");
                } else {
                    submitButton.setText("提交中...");
                    submitButton.setEnabled(false);
                    // No id is sent; the server replies with insert_id for the new record.
                    String path = MainActivity.serverDomain + "/document/add?client=android";
                    RequestParams entity = new RequestParams(path);
                    entity.addQueryStringParameter("title", titleEdit.getText().toString().trim());
                    entity.addQueryStringParameter("content", contentEdit.getText().toString().trim());
                    entity.addQueryStringParameter("date", DateUtils.today());
                    x.http().get(entity, new Callback.CommonCallback<String>() {
                        @Override
                        public void onSuccess(String json) {
                            try {
                                JSONObject jsonObject = new JSONObject(json);
                                switch (jsonObject.getInt("response_code")) {
                                    case 200:
                                        ToastUtils.showToast(BasePager.activity, "新增文档成功");
                                        // insert_id becomes the local id, so later update and
                                        // delete requests from this row name the right server
                                        // record. If the field is missing, getInt throws
                                        // JSONException and the catch below re-enables the button.
                                        int id = jsonObject.getInt("insert_id");
                                        DocInfo doc = new DocInfo();
                                        doc.id = id;
                                        doc.title = titleEdit.getText().toString().trim();
                                        doc.content = contentEdit.getText().toString().trim();
                                        doc.date = (int) (System.currentTimeMillis() / 1000);
                                        // Decided before docs is replaced, since afterwards docs
                                        // is never null. For example, if the first fetch failed,
                                        // adapter is still null, so rebuild is true and
                                        // updateListView creates the adapter and hides the no-data
                                        // panel.
                                        boolean rebuild = docs == null || adapter == null;
                                        if (docs == null) docs = new ArrayList<DocInfo>();
                                        // Inserted at index 0 so the new document appears at the
                                        // top of the list.
                                        docs.add(0, doc);
                                        if (rebuild) updateListView(); else adapter.notifyDataSetChanged();
                                        dialog.dismiss();
                                        break;
                                    case 300:
                                        ToastUtils.showToast(BasePager.activity, "新增文档失败");
                                        submitButton.setText("提交");
                                        submitButton.setEnabled(true);
                                        break;
                                    case 400:
                                        ToastUtils.showToast(BasePager.activity, "标题和内容不能为空");
                                        submitButton.setText("提交");
                                        submitButton.setEnabled(true);
                                        break;
                                }
                            } catch (JSONException e) {
                                LogUtils.info("JSON解析错误: ToolDocument解析新增文档数据出错");
                                e.printStackTrace();
                                submitButton.setText("提交");
                                submitButton.setEnabled(true);
                            }
                        }

                        @Override
                        public void onError(Throwable arg0, boolean arg1) {
                            // Transport failure only restores the button; no toast is shown and
                            // the dialog stays open.
                            submitButton.setText("提交");
                            submitButton.setEnabled(true);
                        }

                        @Override
                        public void onCancelled(CancelledException arg0) {

                        }

                        @Override
                        public void onFinished() {

                        }

                    });
                }
            }
        });

        dialog.show();
    }

    /**
     * Holds a row's child views on the view's tag, so recycled rows skip findViewById.
     */
    class DocumentViewHolder{
        public LinearLayout menuLayout;
        public ImageView arrowView;
        public TextView titleView;
        public TextView dateView;
        public TextView viewedView;
        public TextView viewView;
        public TextView deleteView;
        public TextView updateView;
    }

    /**
     * Reads the exact List handed to it, so in-place changes to the outer docs appear after
     * notifyDataSetChanged; a replaced list needs a new adapter.
     */
    class DocumentAdapter extends BaseAdapter{
        private List<DocInfo> docs;

        public DocumentAdapter(List<DocInfo> docs){
            this.docs = docs;
        }

        @Override
        public int getCount() {
            return docs.size();
        }

        public DocInfo getDocAt(int position){
            return docs.get(position);
        }

        @Override
        public Object getItem(int i) {
            return getDocAt(i);
        }

        @Override
        public long getItemId(int i) {
            // The row position is used as the id, so ids shift when documents are inserted at the
            // top or removed.
            return i;
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            DocumentViewHolder viewHolder = null;
            // Child views are inflated and looked up only for new rows; recycled rows take the
            // holder from the tag.
            if (view == null) {
                view = View.inflate(BasePager.activity, R.layout.document_item, null);
                viewHolder = new DocumentViewHolder();
                viewHolder.titleView = (TextView) view.findViewById(R.id.sdi_title);
                // The title size is set only when the row is created, from the value of
                // MainActivity.textSizePx at that time; the viewed size is reapplied on every
                // bind.
                viewHolder.titleView.setTextSize(MainActivity.textSizePx + 2);
                viewHolder.dateView = (TextView) view.findViewById(R.id.sdi_date);
                viewHolder.viewedView = (TextView) view.findViewById(R.id.sdi_viewed);
                viewHolder.viewView = (TextView) view.findViewById(R.id.sdi_view);
                viewHolder.deleteView = (TextView) view.findViewById(R.id.sdi_del);
                viewHolder.updateView = (TextView) view.findViewById(R.id.sdi_update);
                viewHolder.menuLayout = (LinearLayout) view.findViewById(R.id.document_menu);
                viewHolder.arrowView = (ImageView) view.findViewById(R.id.iv_arrow);
                view.setTag(viewHolder);
            }
            else {
                viewHolder = (DocumentViewHolder) view.getTag();
            }
            final DocInfo doc = getDocAt(position);
            viewHolder.titleView.setText(doc.title);
            // doc.date, in the seconds form set by add and update, is passed to formatTimestamp as
            // a string with a day-only pattern.
            viewHolder.dateView.setText("日期: " + DateUtils.formatTimestamp("" +doc.date, "yyyy-MM-dd"));
            viewHolder.viewedView.setTextSize(MainActivity.textSizePx - 2);
            viewHolder.viewedView.setText("已阅: " + doc.viewed);
            // Delete and update links are shown only when the stored "rights" setting contains the
            // document-management right.
            if (DbHelper.getSettingValue("rights", "").contains("文档管理")) {
                viewHolder.deleteView.setVisibility(View.VISIBLE);
                viewHolder.updateView.setVisibility(View.VISIBLE);
            }
            // Listeners are reattached on every bind, so a recycled row acts on its current doc
            // rather than the one it was first created for.
            viewHolder.viewView.setOnClickListener (
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                       showDetailDialog(doc);
                    }
                }
            );
            viewHolder.deleteView.setOnClickListener (
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showDeleteDialog(doc);
                    }
                }
            );
            viewHolder.updateView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showUpdateDialog(doc, position);
                    }
                }
            );
            ViewUtils.bindCollapsibleWithCount(viewHolder.menuLayout, view, viewHolder.arrowView);
            return view;
        }
    }
}
