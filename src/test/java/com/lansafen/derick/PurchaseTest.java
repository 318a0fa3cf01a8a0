/*
 * End-to-end Robolectric tests for the purchase tab: purchase lists and their filters and sorting,
 * supplier management, single-purchase operations, printing and the summary pages. Each test
 * builds server data through `seed`, `supplier` and `purchase`. It then logs in and opens one
 * sub-tab with `open`, which waits for the supplier list before switching pages. The checks cover
 * shown rows, toasts and the server's JSON. Static fields on `PurchasePage` and
 * `TabbedSecondPager` survive between tests in the same JVM, so `freshStatics` resets them before
 * each test.
 */
package com.lansafen.derick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.drawable.GradientDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.lansafen.derick.app.BasePager;
import com.lansafen.derick.purchase.PurchasePage;
import com.lansafen.derick.purchase.SupplierPage;
import com.lansafen.derick.tabs.TabbedSecondPager;
import com.lansafen.derick.ui.activity.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Purchases and suppliers, printing included. */
public class PurchaseTest extends AppTest {
    /**
     * Runs before each test, because the fields below are static and keep their values from
     * earlier tests.
     */
    @Before
    public void freshStatics() {
        // `open` waits for this field to become non-null. A value left over from an earlier test
        // would let it go on before the new login has loaded suppliers.
        PurchasePage.supplierList = null;
        // Resets the remembered sub-tab, so each test starts on the first page.
        TabbedSecondPager.currentPage = 0;
    }

    /** Order types 进货/退货, payment methods 月结 (purchases) and 现金 (suppliers), product 啤酒 (and the prize
     * evidence and payout the init data lists), supplier 青岛批发. */
    private void seed() throws Exception {
        get("/salestype/add?sort=1&name=" + enc("进货") + "&warehouse_operation=1");
        get("/salestype/add?sort=1&name=" + enc("退货") + "&warehouse_operation=0");
        get("/paymentmethod/add?name=" + enc("月结") + "&fortype=0");
        get("/paymentmethod/add?name=" + enc("现金") + "&fortype=1");
        get("/product/add?name=" + enc("啤酒") + "&small_unit=" + enc("瓶") + "&big_unit=" + enc("箱") + "&ratio=12&barcode=690"
                + "&stock=0&sale_price=0&buy_price=0");
        get("/product/add?name=" + enc("瓶盖") + "&type=4&stock=0&ratio=1&sale_price=0&buy_price=0");
        get("/product/add?name=" + enc("奖品") + "&type=3&stock=0&ratio=1&sale_price=0&buy_price=0");
        // The supplier's `payment_method_id=2` refers to the second payment method added in this
        // seed, the one meant for suppliers.
        supplier("青岛批发", "13800138000");
    }

    private void supplier(String name, String phone) throws Exception {
        get("/supplier/add?name=" + enc(name) + "&contact=" + enc("王") + "&phone=" + phone + "&address=" + enc("青岛")
                + "&payment_method_id=2&user_id=1&status=1");
    }

    /** A purchase of quantity × price of 啤酒 from supplier 1, of type 1, with a payment when paid > 0. */
    private void purchase(int quantity, double price, double paid, String dueDate) throws Exception {
        // Creates a one-line purchase from supplier 1 with payment method 1. The server's reply
        // carries the new id in "insert_id".
        JSONObject r = new JSONObject(get("/purchase/add?user_id=1&supplier_id=1&order_type_id=1&payment_method_id=1&product[]="
                + enc("啤酒") + "&sales_type_id[]=1&quantity[]=" + quantity + "&price[]=" + price + "&dueDate=" + dueDate));
        // A payment is added only for a positive amount, so `paid` = 0 leaves the whole amount
        // open.
        if (paid > 0) {
            get("/purchase/payadd?user_id=1&id=" + r.getInt("insert_id") + "&payAmount=" + paid + "&payMethod=" + enc("月结"));
        }
    }

    private static String today(int plusDays) {
        // Dates are computed in the Asia/Shanghai zone, so a due date of -1 day is yesterday there
        // whatever zone the test machine uses.
        return java.time.LocalDate.now(java.time.ZoneId.of("Asia/Shanghai")).plusDays(plusDays).toString();
    }

    /** Starts the main screen and opens sub-tab n of the purchase tab; returns its pager once it has loaded. */
    private BasePager open(int n) throws Exception {
        startMain("demo", "demo");
        ((RadioButton) main.findViewById(R.id.rb_purchase)).setChecked(true);
        // The purchase tab has loaded once its supplier list is set, and only then is its pager
        // ready to switch.
        waitFor(() -> PurchasePage.supplierList != null);
        // Index n selects the sub-tab: 0 to 3 are purchase lists, 4 is suppliers, 5 and 6 are the
        // summaries used below.
        TabbedSecondPager.viewPager.setCurrentItem(n);
        // Lets the page switch and its load run before the page is returned.
        settle();
        // Returns the page object held by the sub-tab adapter, whose view and list the tests read.
        return page(n);
    }

    private static ListView list(BasePager p) {
        // The purchase page wraps its list in a pull-to-refresh view, so the inner ListView is
        // returned.
        return ((PurchasePage) p).listView.getRefreshableView();
    }

    private static void click(View root, int id) {
        // Drains the looper after each click, so a dialog or toast the click starts is already
        // there for the next check.
        root.findViewById(id).performClick();
        idle();
    }

    private static Dialog dialog() {
        // Drains the looper first, so a dialog opened by the previous click is the latest one.
        idle();
        return ShadowDialog.getLatestDialog();
    }

    private static int color(View v) {
        // Row background colours are solid `GradientDrawable` fills, whose colour state list gives
        // the shown colour.
        return ((GradientDrawable) v.getBackground()).getColor().getDefaultColor();
    }

    private JSONObject purchaseOnServer(int index) throws Exception {
        // "all" values ask the server for every user's and every type's purchases.
        String s = get("/purchase/list?user_id=all&order_type_id=all");
        // Index follows the server's order, where the first purchase created is at index 0.
        return new JSONObject(s).getJSONArray("orders").getJSONObject(index);
    }

    // ---------------------------------------------------------------- purchase lists

    @Test
    public void browsePurchasesAllPaidToPayOverdue() throws Exception {
        seed();
        // 10 × 5.5 = 55 with 20 paid and due yesterday, so 35 is open and overdue.
        purchase(10, 5.5, 20, today(-1));
        // 2 × 30 = 60, fully paid and due in ten days, so it is settled and not overdue.
        purchase(2, 30, 60, today(10));
        BasePager all = open(0);
        waitFor(() -> text(all.view, R.id.purchase_order_total).startsWith("订单数 2"));
        // Two orders with 55 + 60 = 115 in purchase amount.
        assertEquals("订单数 2    采购额 115.0", text(all.view, R.id.purchase_order_total));
        ListView lv = list(all);
        assertEquals(2, lv.getAdapter().getCount());
        // the settled purchase is white, the one overdue with 35 open is red
        View overdue = text(shownRow(lv, 0), R.id.tv_order_info).contains("待付额: 35.0元") ? shownRow(lv, 0) : shownRow(lv, 1);
        View paid = overdue == shownRow(lv, 0) ? shownRow(lv, 1) : shownRow(lv, 0);
        // An overdue purchase with money open gets a pink background.
        assertEquals(0xfff8d4e4, color(overdue.findViewById(R.id.ll_order_page)));
        assertEquals(0xffffffff, color(paid.findViewById(R.id.ll_order_page)));
        assertTrue(text(overdue, R.id.order_visit_customer_info).contains("订单数2 ○总采购115 ○总待付35元"));
        // Each pair is a sub-tab index and its expected total line: 20 + 60 = 80 paid on tab 1,
        // one order with 35 to pay on tab 2, and the same order as 35 overdue on tab 3.
        String[][] tabs = {{"1", "订单数 2    已付额 80.0"}, {"2", "订单数 1    待付额 35.0"}, {"3", "订单数 1    逾期总额 35.0"}};
        for (String[] t : tabs) {
            TabbedSecondPager.viewPager.setCurrentItem(Integer.parseInt(t[0]));
            idle();
            BasePager p = page(Integer.parseInt(t[0]));
            // Each page loads its own list when shown, so the total is polled per tab.
            waitFor(() -> t[1].equals(text(p.view, R.id.purchase_order_total)));
        }
    }

    private static BasePager page(int n) {
        // Looks up the page through the sub-tab adapter rather than the pager's children, which
        // may not be laid out yet.
        return subPage(TabbedSecondPager.adapter, n);
    }

    @Test
    public void filterPurchasesByType() throws Exception {
        seed();
        // An unpaid 55 purchase of type 1, plus one return of type 2 added below.
        purchase(10, 5.5, 0, today(5));
        get("/purchase/add?user_id=1&supplier_id=1&order_type_id=2&payment_method_id=1&product[]=" + enc("啤酒")
                + "&sales_type_id[]=2&quantity[]=1&price[]=7");
        BasePager all = open(0);
        // Waits until both orders are loaded before the filter is changed.
        waitFor(() -> text(all.view, R.id.purchase_order_total).startsWith("订单数 2"));
        click(all.view, R.id.order_filter);
        AlertDialog filter = ShadowAlertDialog.getLatestAlertDialog();
        View form = shadowOf(filter).getView();
        assertEquals(View.VISIBLE, form.findViewById(R.id.ll_user).getVisibility());
        assertEquals("全部用户", text(form, R.id.tv_order_user));
        // Picking the return type limits the list to that order type.
        pick(form.findViewById(R.id.tv_order_type), "退货");
        confirm(filter);
        // Only the return remains: one order worth 1 × 7 = 7.
        waitFor(() -> text(all.view, R.id.purchase_order_total).equals("订单数 1    采购额 7.0"));
        assertEquals("退货", text(all.view, R.id.order_type));
        // The list holds just the filtered order.
        assertEquals(1, list(all).getAdapter().getCount());
    }

    @Test
    public void sortPurchases() throws Exception {
        seed();
        // A second supplier, so the sort by amount has two different suppliers to order.
        supplier("北京饮料", "13900139000");
        purchase(10, 5.5, 0, today(5));
        get("/purchase/add?user_id=1&supplier_id=2&order_type_id=1&payment_method_id=1&product[]=" + enc("啤酒")
                + "&sales_type_id[]=1&quantity[]=1&price[]=7");
        BasePager all = open(0);
        // Both purchases must be loaded before sorting, or the first row would not be settled.
        waitFor(() -> list(all).getAdapter() != null && list(all).getAdapter().getCount() == 2);
        click(all.view, R.id.order_sort);
        menu(R.id.order_sort_amount);
        // The toast reports the sort direction, which depends on the state the menu leaves.
        String first = toast();
        // Ascending puts the 7 order of the second supplier first. Otherwise the 55 order of the
        // seeded supplier leads.
        String expect = first.equals("按订单金额少到多排序") ? "北京饮料" : "青岛批发";
        assertEquals(expect, text(shownRow(list(all), 0), R.id.tv_customer_name));
        click(all.view, R.id.order_sort);
        menu(R.id.order_sort_name);
        assertTrue(toast().startsWith("按供应商名称拼音"));
    }

    // ---------------------------------------------------------------- suppliers

    private static ListView suppliers() {
        // The supplier list lives on sub-tab 4 inside a pull-to-refresh view.
        return ((com.handmark.pulltorefresh.library.PullToRefreshListView) page(4).view.findViewById(R.id.lv_list)).getRefreshableView();
    }

    /** Opens the supplier tab and waits for its rows. */
    private void openSuppliers(int count) throws Exception {
        open(4);
        // Waits for the exact supplier count, so a list that is still loading is not read.
        waitFor(() -> suppliers().getAdapter() != null && suppliers().getAdapter().getCount() == count);
    }

    @Test
    public void browseSuppliers() throws Exception {
        seed();
        // One purchase of 55 with 20 paid, so the supplier shows one order, 55 in purchases and 35
        // open.
        purchase(10, 5.5, 20, today(3));
        openSuppliers(1);
        View r = shownRow(suppliers(), 0);
        assertEquals("青岛批发", text(r, R.id.tv_supplier_name));
        // The info line joins the owner, the payment method, order count, totals and status, with
        // the contact on a new line.
        assertTrue(text(r, R.id.tv_supplier_info).contains(" ○demo ○现金 ○订单数:1 ○采购总额:55.0元 ○待付总额:35.0元 ○活跃\n联系人: 王"));
        assertEquals(View.VISIBLE, MainActivity.pages.get(4).view.findViewById(R.id.iv_add).getVisibility());
        // pulling up at the end of the list
        SupplierPage.listView2.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 500, 0));
        // A down at y = 500 and an up at y = 100 is an upward drag. At the end of the only page of
        // suppliers it brings the no-more toast.
        SupplierPage.listView2.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 10, 100, 0));
        assertEquals("没有更多了", toast());
    }

    @Test
    public void searchSuppliers() throws Exception {
        seed();
        supplier("北京饮料", "13900139000");
        openSuppliers(2);
        click(MainActivity.pages.get(4).view, R.id.iv_search);
        AlertDialog search = ShadowAlertDialog.getLatestAlertDialog();
        // A part of a phone number is enough to match a supplier.
        type(shadowOf(search).getView(), R.id.keyword, "13900");
        confirm(search);
        Dialog result = dialog();
        assertEquals("搜索\"13900\"", text(result.getWindow().getDecorView(), R.id.tv_title));
        // The search results show in a dialog whose list has only the matching supplier.
        assertEquals(1, SupplierPage.listView2.getRefreshableView().getAdapter().getCount());
        // The search also sets the app's current supplier to the match.
        assertEquals("北京饮料", MainActivity.currentSupplier.name);
        click(MainActivity.pages.get(4).view, R.id.iv_search);
        search = ShadowAlertDialog.getLatestAlertDialog();
        // A keyword matching no supplier gives a toast instead of a result dialog.
        type(shadowOf(search).getView(), R.id.keyword, "上海");
        confirm(search);
        assertEquals("没有符合条件的供应商", toast());
    }

    @Test
    public void addSupplierWithItsChecks() throws Exception {
        seed();
        openSuppliers(1);
        click(MainActivity.pages.get(4).view, R.id.iv_add);
        View d = dialog().getWindow().getDecorView();
        assertEquals("新增供应商", text(d, R.id.tv_title));
        // Each step either submits, when the first element is empty, and expects the toast in the
        // second element, or types the second element into the field named by the first. The steps
        // run through the required fields in order. The short phone number is rejected as invalid
        // and the full one accepted.
        String[][] steps = {{"", "名称不能为空"}, {"supplier_update_name", "上海糖酒"}, {"", "联系人不能为空"},
                {"supplier_update_contact", "李"}, {"", "电话不能为空"}, {"supplier_update_phone", "021-88"},
                {"", "电话号码无效"}, {"supplier_update_phone", "021-66778899"}, {"", "地址不能为空"},
                {"supplier_update_address", "上海"}, {"", "请选择结算方式"}};
        // Field names are resolved at run time, so the steps table can hold them as strings.
        for (String[] st : steps) {
            if (st[0].isEmpty()) {
                click(d, R.id.btn_supplier_update_submit);
                assertEquals(st[1], toast());
            } else {
                // Turns the string id name into the generated resource id within the app's
                // package.
                type(d, main.getResources().getIdentifier(st[0], "id", main.getPackageName()), st[1]);
            }
        }
        pick(d.findViewById(R.id.supplier_update_payment), "现金");
        click(d, R.id.btn_supplier_update_submit);
        assertEquals("请选择用户", toast());
        pick(d.findViewById(R.id.supplier_update_user), "demo");
        click(d, R.id.btn_supplier_update_submit);
        waitForToast("供应商添加成功");
        // The new supplier is second on the server, after the seeded one.
        JSONObject added = new JSONArray(get("/supplier/list?user_id=all")).getJSONObject(1);
        assertEquals("上海糖酒", added.getString("name"));
        assertEquals("021-66778899", added.getString("phone"));
        // Payment method id 2 is the supplier-side method added in `seed`.
        assertEquals(2, added.getInt("payment_method_id"));
        assertEquals(2, suppliers().getAdapter().getCount());
        // The list shows the newly added supplier in its first row.
        assertEquals("上海糖酒", text(shownRow(suppliers(), 0), R.id.tv_supplier_name));
        // the same name again: the server refuses it
        click(MainActivity.pages.get(4).view, R.id.iv_add);
        View d2 = dialog().getWindow().getDecorView();
        type(d2, R.id.supplier_update_name, "青岛批发");
        type(d2, R.id.supplier_update_contact, "赵");
        type(d2, R.id.supplier_update_phone, "13700137000");
        type(d2, R.id.supplier_update_address, "济南");
        click(d2, R.id.btn_supplier_update_submit);
        // A new add dialog starts with no payment method, even after the previous add.
        assertEquals("请选择结算方式", toast());
        pick(d2.findViewById(R.id.supplier_update_payment), "现金");
        pick(d2.findViewById(R.id.supplier_update_user), "demo");
        click(d2, R.id.btn_supplier_update_submit);
        // The name matches an existing supplier, so the server refuses it.
        waitForToast("供应商名称已经存在了");
    }

    @Test
    public void editSupplierWithItsChecks() throws Exception {
        seed();
        supplier("北京饮料", "13900139000");
        openSuppliers(2);
        View r = shownRow(suppliers(), 0);
        // The row order is not fixed, so the name of the edited supplier is read from the row.
        String name = text(r, R.id.tv_supplier_name);
        click(r, R.id.tv_update_supplier);
        View d = dialog().getWindow().getDecorView();
        assertEquals("修改供应商", text(d, R.id.tv_title));
        assertEquals(name, text(d, R.id.supplier_update_name));
        type(d, R.id.supplier_update_address, "");
        click(d, R.id.btn_supplier_update_submit);
        assertEquals("地址不能为空", toast());
        type(d, R.id.supplier_update_address, "天津");
        pick(d.findViewById(R.id.supplier_update_status), "停用");
        click(d, R.id.btn_supplier_update_submit);
        waitForToast("修改成功");
        // The server lists suppliers in creation order, so the index is chosen by which supplier
        // was edited.
        JSONObject s = new JSONArray(get("/supplier/list?user_id=all")).getJSONObject(name.equals("青岛批发") ? 0 : 1);
        assertEquals("天津", s.getString("address"));
        // The stop option is stored as status 0.
        assertEquals(0, s.getInt("status"));
        // A supplier with status 0 shows the frozen label before the contact and phone lines.
        assertTrue(text(shownRow(suppliers(), 0), R.id.tv_supplier_info).contains("○冻结\n联系人: 王\n电话: "));
        // unchanged, then another supplier's name: refused by the server
        click(shownRow(suppliers(), 0), R.id.tv_update_supplier);
        View d2 = dialog().getWindow().getDecorView();
        click(d2, R.id.btn_supplier_update_submit);
        // Submitting the form unchanged gives the server's "failed or no change" answer.
        waitForToast("修改失败或无修改");
        type(d2, R.id.supplier_update_name, name.equals("青岛批发") ? "北京饮料" : "青岛批发");
        click(d2, R.id.btn_supplier_update_submit);
        // Renaming to the other supplier's name is refused as a duplicate.
        waitForToast("供应商名称已经存在了");
    }

    @Test
    public void deleteSupplierRefusedWhileItHasPurchases() throws Exception {
        seed();
        supplier("北京饮料", "13900139000");
        // The purchase belongs to supplier 1, so only the seeded supplier is blocked from
        // deletion.
        purchase(10, 5.5, 0, today(3));
        openSuppliers(2);
        // Rows are matched by name, because their order in the list is not fixed.
        for (int i = 0; i < 2; i++) {
            View r = shownRow(suppliers(), i);
            if (text(r, R.id.tv_supplier_name).equals("青岛批发")) {
                click(r, R.id.tv_del_supplier);
                confirm();
                waitForToast("请先删除此供应商的采购订单");
            }
        }
        // The refused delete leaves both suppliers in the list.
        assertEquals(2, suppliers().getAdapter().getCount());
        for (int i = 0; i < 2; i++) {
            View r = shownRow(suppliers(), i);
            if (text(r, R.id.tv_supplier_name).equals("北京饮料")) {
                click(r, R.id.tv_del_supplier);
                confirm();
                waitForToast("删除供应商成功");
                break;
            }
        }
        assertEquals(1, suppliers().getAdapter().getCount());
        // The server also holds just the one remaining supplier.
        assertEquals(1, new JSONArray(get("/supplier/list?user_id=all")).length());
        // from a purchase row it is always refused
        TabbedSecondPager.viewPager.setCurrentItem(0);
        View pr = shownRow(list(page(0)), 0);
        click(pr, R.id.tv_del_supplier);
        // Deleting from a purchase row shows this refusal at once, and no confirmation dialog
        // appears.
        assertEquals("这个供应商有采购订单,请先删除采购订单", toast());
    }

    @Test
    public void supplierPurchaseHistory() throws Exception {
        seed();
        purchase(10, 5.5, 20, today(3));
        purchase(2, 30, 0, today(3));
        openSuppliers(1);
        click(shownRow(suppliers(), 0), R.id.tv_query_order);
        View d = dialog().getWindow().getDecorView();
        assertEquals("采购记录", text(d, R.id.tv_title));
        // 55 + 60 = 115 purchased, with 20 paid on the first, leaving 35 + 60 = 95 open.
        assertEquals("订单数 2    采购额 115.0    待付 95.0", text(d, R.id.purchase_order_total));
        ListView lv = ((com.handmark.pulltorefresh.library.PullToRefreshListView) d.findViewById(R.id.lv_order_list)).getRefreshableView();
        // The order list inside the dialog loads after the header, so it is polled.
        waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 2);
        assertEquals("青岛批发", text(shownRow(lv, 0), R.id.tv_customer_name));
    }

    // ---------------------------------------------------------------- one purchase

    /** The purchase list with its single row, as the user sees it. */
    private View purchaseRow() throws Exception {
        BasePager all = open(0);
        // Waits for the single purchase, so the returned row is the only one shown.
        waitFor(() -> list(all).getAdapter() != null && list(all).getAdapter().getCount() == 1);
        return shownRow(list(all), 0);
    }

    /** Line i (0 = header) of a block of a purchase row. */
    private static View line(View row, int block, int i) {
        return ((android.view.ViewGroup) row.findViewById(block)).getChildAt(i);
    }

    private static View content(AlertDialog d) {
        return shadowOf(d).getView();
    }

    @Test
    public void createPurchaseWithItsChecks() throws Exception {
        seed();
        openSuppliers(1);
        click(shownRow(suppliers(), 0), R.id.tv_new_order);
        View d = dialog().getWindow().getDecorView();
        assertEquals("新增采购", text(d, R.id.tv_title));
        assertEquals("青岛批发", text(d, R.id.supplier_name));
        click(d, R.id.order_add);
        assertEquals("请选择产品", toast());
        pick(d.findViewById(R.id.order_add_product), "啤酒");
        click(d, R.id.order_add);
        assertEquals("填写不完整", toast());
        pick(d.findViewById(R.id.order_add_type), "进货");
        type(d, R.id.order_add_quantity, "12");
        type(d, R.id.order_add_price, "4.5");
        click(d, R.id.order_add);
        // 12 × 4.5 = 54.0, shown as the subtotal of the first added line.
        assertEquals("54.0", ((TextView) line(d, R.id.rl_purchase_added_product, 1).findViewById(R.id.order_added_subtotal)).getText().toString());
        type(d, R.id.et_purchase_add_docno, "D7");
        click(d, R.id.btn_purchase_add_submit);
        assertEquals("请选订单类型", toast());
        pick(d.findViewById(R.id.tv_purchase_add_type), "进货");
        click(d, R.id.btn_purchase_add_submit);
        assertEquals("请选择结算方式", toast());
        pick(d.findViewById(R.id.tv_purchase_add_payment), "月结");
        click(d, R.id.btn_purchase_add_submit);
        // Saving the purchase sends it with the delivery number and payment method chosen here.
        waitForToast("新增采购成功");
        JSONObject p = purchaseOnServer(0);
        assertEquals(54.0, p.getDouble("purchaseAmount"), 0.001);
        assertEquals("D7", p.getString("deliveryNo"));
        assertEquals(1, p.getInt("payment_method_id"));
        // After the save the pager is on the all-purchases page (index 0).
        assertEquals(0, TabbedSecondPager.viewPager.getCurrentItem());
        waitFor(() -> "订单数 1    采购额 54.0".equals(text(page(0).view, R.id.purchase_order_total)));
        // a second new purchase starts with no type and no payment method chosen
        click(shownRow(suppliers(), 0), R.id.tv_new_order);
        // A new purchase form starts with no order type, so the type message is the first to
        // appear.
        click(dialog().getWindow().getDecorView(), R.id.btn_purchase_add_submit);
        assertEquals("请选订单类型", toast());
    }

    @Test
    public void addProductLineToPurchase() throws Exception {
        seed();
        purchase(10, 5.5, 0, today(3));
        View r = purchaseRow();
        click(r, R.id.tv_add_product);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Each step holds the toast expected from confirming with that field still empty, the id
        // name of the field, and the value that fills it.
        String[][] steps = {{"请选择产品", "et_product_add_id", "啤酒"}, {"请选择方式", "et_product_add_method", "退货"},
                {"请填写数量", "et_product_add_quantity", "3"}, {"请填写价格", "et_product_add_price", "6"}};
        for (String[] st : steps) {
            confirm(d);
            assertEquals(st[0], toast());
            int id = main.getResources().getIdentifier(st[1], "id", main.getPackageName());
            // Text fields are typed into; the other fields are pickers that open a list.
            if (content(d).findViewById(id) instanceof EditText) {
                type(content(d), id, st[2]);
            } else {
                pick(content(d).findViewById(id), st[2]);
            }
        }
        confirm(d);
        // The product block has a header, the original line, the new line and one more row, four
        // children in all.
        waitFor(() -> ((android.view.ViewGroup) shownRow(list(page(0)), 0).findViewById(R.id.ll_product_block)).getChildCount() == 4);
        View added = line(shownRow(list(page(0)), 0), R.id.ll_product_block, 2);
        assertEquals("退货", text(added, R.id.tv_product_type));
        // 3 × 6 = 18 for the added return line.
        assertEquals("18", text(added, R.id.tv_product_subtotal));
        // 55 + 18 = 73, so the return line is added to the purchase amount rather than taken away
        // from it.
        assertEquals(73.0, purchaseOnServer(0).getDouble("purchaseAmount"), 0.001);
    }

    @Test
    public void removeProductLineFromPurchase() throws Exception {
        seed();
        purchase(10, 5.5, 0, today(3));
        get("/purchase/productadd?user_id=1&id=1&product[]=" + enc("啤酒") + "&sales_type_id[]=2&quantity[]=3&price[]=6");
        View r = purchaseRow();
        click(line(r, R.id.ll_product_block, 1), R.id.tv_product_operation);
        confirm();
        waitFor(() -> ((android.view.ViewGroup) shownRow(list(page(0)), 0).findViewById(R.id.ll_product_block)).getChildCount() == 3);
        // With the 55 line gone, the purchase amount is the remaining 18.
        assertEquals(18.0, purchaseOnServer(0).getDouble("purchaseAmount"), 0.001);
    }

    @Test
    public void recordPaymentOnPurchase() throws Exception {
        seed();
        purchase(10, 5.5, 0, today(3));
        View r = purchaseRow();
        click(r, R.id.tv_add_payment);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The date field starts filled, so it is cleared to trigger the date check.
        type(content(d), R.id.et_payment_add_date, "");
        confirm(d);
        assertEquals("请选择付款日期", toast());
        type(content(d), R.id.et_payment_add_date, today(0));
        confirm(d);
        assertEquals("请选择付款方式", toast());
        pick(content(d).findViewById(R.id.et_payment_add_method), "月结");
        confirm(d);
        assertEquals("请填写付款金额", toast());
        type(content(d), R.id.et_payment_add_amount, "30");
        confirm(d);
        waitForToast("新增付款成功");
        View pay = line(shownRow(list(page(0)), 0), R.id.ll_payment_block, 1);
        assertEquals("30.0", text(pay, R.id.tv_payment_amount));
        assertEquals("月结", text(pay, R.id.tv_payment_method));
        JSONObject p = purchaseOnServer(0);
        assertEquals(30.0, p.getDouble("payAmount"), 0.001);
        // 55 − 30 = 25 left open after the payment.
        assertEquals(25.0, p.getDouble("dueAmount"), 0.001);
    }

    @Test
    public void deletePaymentOfPurchase() throws Exception {
        seed();
        purchase(10, 5.5, 20, today(3));
        View r = purchaseRow();
        click(line(r, R.id.ll_payment_block, 1), R.id.tv_payment_operation);
        confirm();
        waitForToast("删除付款成功");
        // With its only payment deleted, the payment block is hidden.
        assertEquals(View.GONE, shownRow(list(page(0)), 0).findViewById(R.id.ll_payment_block).getVisibility());
        // The paid amount on the server goes back to 0.
        assertEquals(0.0, purchaseOnServer(0).getDouble("payAmount"), 0.001);
    }

    @Test
    public void deletePurchase() throws Exception {
        seed();
        purchase(10, 5.5, 0, today(3));
        View r = purchaseRow();
        String domain = MainActivity.serverDomain;
        // Points the app at a closed local port, so the delete request fails and the failure toast
        // appears.
        MainActivity.serverDomain = "http://127.0.0.1:1";
        click(r, R.id.tv_del_order);
        confirm();
        // The failed request leaves the purchase in place.
        waitForToast("删除订单失败");
        // Restores the real server address for the second try and for later tests that read this
        // static field.
        MainActivity.serverDomain = domain;
        click(r, R.id.tv_del_order);
        confirm();
        waitForToast("删除采购订单成功");
        assertEquals(0, list(page(0)).getAdapter().getCount());
        assertEquals(0, new JSONObject(get("/purchase/list?user_id=all")).getJSONArray("orders").length());
    }

    // ---------------------------------------------------------------- edit, photos, printing

    @Test
    public void editPurchaseWithPhoto() throws Exception {
        seed();
        purchase(10, 5.5, 0, today(3));
        purchase(20, 5.5, 0, today(3));
        BasePager all = open(0);
        waitFor(() -> list(all).getAdapter() != null && list(all).getAdapter().getCount() == 2);
        // Row 1 is edited here; row 0 is edited below to show that state does not carry over
        // between dialogs.
        View r = shownRow(list(all), 1);
        click(r, R.id.tv_update_order);
        View d = dialog().getWindow().getDecorView();
        assertEquals("修改订单", text(d, R.id.tv_title));
        // An empty date field gives the date-required toast.
        type(d, R.id.tv_date, "");
        click(d, R.id.btn_order_update_submit);
        assertEquals("请填写采购日期", toast());
        type(d, R.id.tv_date, today(-2));
        type(d, R.id.tv_remark, "冰镇");
        // a picture from the gallery into the first slot
        pick(d.findViewById(R.id.order_photo_1), "相册");
        // Completes the gallery pick, so slot 1 gets a picture and its delete button shows.
        choosePhoto(com.lansafen.derick.ui.activity.PhotoChooseActivity.class);
        assertEquals(View.VISIBLE, d.findViewById(R.id.order_photo_1_del).getVisibility());
        click(d, R.id.btn_order_update_submit);
        // the edit is saved, then its new photo is sent
        waitForToast("照片上传成功");
        JSONObject p = purchaseOnServer(1);
        assertEquals("冰镇", p.getString("remark"));
        // The server keeps the order date in epoch seconds, which `ymd` turns back into a
        // Shanghai-zone date.
        assertEquals(today(-2), ymd(p.getLong("orderDate")));
        // The photo field lists file names separated by commas, and the first slot holds the new
        // upload.
        String photo = p.getString("photo").split(",")[0];
        assertTrue(photo.endsWith(".jpg"));
        assertTrue(get("/data/demo/purchase/" + photo).length() > 0);
        assertTrue(text(shownRow(list(all), 1), R.id.tv_order_info).contains("备注: 冰镇"));
        // the other purchase, edited next, keeps no photo of the first
        click(shownRow(list(all), 0), R.id.tv_update_order);
        View d2 = dialog().getWindow().getDecorView();
        type(d2, R.id.tv_remark, "常温");
        click(d2, R.id.btn_order_update_submit);
        waitForToast("采购订单修改成功");
        // The second purchase still has its seven empty photo slots after the edit.
        assertEquals(",,,,,,", purchaseOnServer(0).getString("photo"));
    }

    private static String ymd(long t) {
        // Reads `t` as seconds since the epoch and gives the local date in the Asia/Shanghai zone,
        // matching `today`.
        return java.time.Instant.ofEpochSecond(t).atZone(java.time.ZoneId.of("Asia/Shanghai")).toLocalDate().toString();
    }

    @Test
    public void viewPurchasePhotos() throws Exception {
        seed();
        purchase(10, 5.5, 0, today(3));
        View r = purchaseRow();
        click(r, R.id.tv_order_photo);
        assertEquals("没有照片", toast());
        get("/purchase/update?user_id=1&id=1&photo=1_20261201.jpg,,,,,,");
        // the list is reloaded when the server's data has changed
        page(0).loadData();
        PurchasePage p = (PurchasePage) page(0);
        // The reload is asynchronous, so the test waits until the adapter's first item carries the
        // new photo name.
        waitFor(() -> ((com.lansafen.derick.domain.PurchaseInfo) list(p).getAdapter().getItem(0)).photo.startsWith("1_"));
        click(shownRow(list(p), 0), R.id.tv_order_photo);
        Dialog pager = dialog();
        assertNotNull(pager.findViewById(R.id.ll_container));
        // The photo viewer shows the long-press hint toast about saving the picture.
        assertEquals("长按图片保存到本地", toast());
    }

    @Test
    public void printPurchaseOverBluetooth() throws Exception {
        seed();
        purchase(10, 5.5, 20, today(3));
        View r = purchaseRow();
        // `printer()` provides the Bluetooth socket the app writes the receipt to.
        android.bluetooth.BluetoothSocket s = printer();
        click(r, R.id.tv_order_print);
        menu(R.id.print_sales);
        // Reads back what the app wrote to the socket as text.
        String receipt = print(s);
        assertTrue(receipt.contains("采 购 单"));
        assertTrue(receipt.contains("客户:青岛批发\n地址:青岛\n联系人:王\n电话:13800138000"));
        // The product line shows its barcode, then the type, quantity, unit price and line total:
        // 10 × 5.5 = 55.0.
        assertTrue(receipt.contains("啤酒(690)\n进货:10瓶x5.5元=55.0元"));
        assertTrue(receipt.contains("合计:55.0元"));
        waitForToast("打印完成");
        // the IOU layout states what is paid and what is open
        click(r, R.id.tv_order_print);
        menu(R.id.print_due);
        // The IOU bytes are read from the print buffer in GBK, the encoding the Chinese text is
        // compared in.
        String iou = new String(com.lansafen.derick.ui.activity.PrintBuffer.data, "GBK");
        assertTrue(iou.contains("欠  条") && iou.contains("已付货款20.0元,未付货款35.0元."));
        // a device without Bluetooth
        org.robolectric.shadows.ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        click(r, R.id.tv_order_print);
        menu(R.id.print_delivery);
        // With Bluetooth unsupported, printing stops with the no-Bluetooth toast.
        assertEquals("设备无蓝牙功能", toast());
    }

    // ---------------------------------------------------------------- summaries

    @Test
    public void purchasedProductsSummary() throws Exception {
        seed();
        purchase(10, 5.5, 0, today(0));
        purchase(2, 30, 0, today(0));
        BasePager p = open(5);
        click(p.view, R.id.order_products_filter);
        AlertDialog f = ShadowAlertDialog.getLatestAlertDialog();
        pick(content(f).findViewById(R.id.tv_attendance_user), "demo");
        confirm(f);
        android.view.ViewGroup table = p.view.findViewById(R.id.order_products_content);
        // The table has four children: the product name, a second row, one type line and the
        // total.
        waitFor(() -> table.getChildCount() == 4);
        assertEquals("啤酒", ((TextView) table.getChildAt(0)).getText().toString());
        // Both purchases are of type 1, so their lines merge into one: 10 + 2 = 12 bottles and 55
        // + 60 = 115.
        assertEquals("进货 12瓶 115元", text(table.getChildAt(2), R.id.opl_type) + " "
                + text(table.getChildAt(2), R.id.opl_quantity) + " " + text(table.getChildAt(2), R.id.opl_amount));
        assertEquals("合计", text(table.getChildAt(3), R.id.opl_type));
        assertEquals("demo", text(p.view, R.id.order_products_user));
    }

    @Test
    public void purchaseCharts() throws Exception {
        seed();
        purchase(10, 5.5, 20, today(0));
        BasePager p = open(6);
        click(p.view, R.id.chart_filter);
        confirm();
        // One purchase of 55 with 20 paid makes up the chart subtitle.
        waitFor(() -> text(p.view, R.id.tv_sales_chart_subtitle).equals("采购总额 55, 付款总额 20.0"));
        com.github.mikephil.charting.charts.BarChart bars = p.view.findViewById(R.id.sales_chart1);
        // The first data set holds purchase amounts and the second holds payments.
        assertEquals(55f, bars.getData().getDataSets().get(0).getValues().get(0).getY(), 0.01);
        assertEquals(20f, bars.getData().getDataSets().get(1).getValues().get(0).getY(), 0.01);
        com.github.mikephil.charting.charts.BarChart products = p.view.findViewById(R.id.sales_chart2);
        // The product chart counts the 10 units bought.
        assertEquals(10f, products.getData().getDataSets().get(0).getValues().get(0).getY(), 0.01);
    }
}
