/*
 * Drives the sales side of the app end to end under Robolectric against a server that the test
 * reaches through get(). seed() creates the order types, payment method, products, customers and
 * two orders. Each test then opens the main screen as the demo user, moves through the customer
 * and sales tabs, and checks what lists, dialogs, toasts and printed receipts show. order(id)
 * reads the server's copy of an order back to confirm each change. The helpers build on one
 * another: openCustomers starts the main screen, salesPage then switches tabs, orders waits for a
 * list's rows, and row scrolls one into view.
 */
package com.lansafen.derick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import com.lansafen.derick.app.BasePager;
import com.lansafen.derick.customer.CustomerBase;
import com.lansafen.derick.order.OrderFragment;
import com.lansafen.derick.order.OrderUtil;
import com.lansafen.derick.tabs.SalesPage;
import com.lansafen.derick.tabs.TabbedMainPager;
import com.lansafen.derick.ui.activity.MainActivity;
import com.lansafen.derick.ui.activity.PrintBuffer;
import com.lansafen.derick.util.PreferenceUtils;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** Sales orders, printing included. */
public class SalesTest extends AppTest {
    /**
     * Two order types, a payment method, two products, a redemption way and evidence (products of type 3 and 4),
     * two customers; order 1 (张记商店, 10 × 12.5 = 125, unpaid, due 2000-01-01, with redemption) and
     * order 2 (李记超市, 4 × 50 = 200 of type 赠品, paid in full).
     */
    private void seed() throws Exception {
        get("/salestype/add?sort=1&name=" + enc("批发") + "&warehouse_operation=0");
        get("/salestype/add?sort=1&name=" + enc("赠品") + "&warehouse_operation=0");
        get("/paymentmethod/add?name=" + enc("现金") + "&fortype=0");
        get("/product/add?name=" + enc("白酒") + "&small_unit=" + enc("瓶") + "&big_unit=" + enc("箱") + "&ratio=6&barcode=690"
                + "&stock=0&sale_price=0&buy_price=0");
        get("/product/add?name=" + enc("啤酒") + "&small_unit=" + enc("瓶") + "&big_unit=" + enc("箱") + "&ratio=12&barcode=691"
                + "&stock=0&sale_price=0&buy_price=0");
        get("/product/add?name=" + enc("现金兑奖") + "&type=3&stock=0&ratio=1&sale_price=0&buy_price=0");
        get("/product/add?name=" + enc("瓶盖") + "&type=4&stock=0&ratio=1&sale_price=0&buy_price=0");
        // Both customers share this contact suffix, so only customer_name tells them apart; later
        // requests refer to customers, products and orders by id, so the test relies on these add
        // calls running in this order (product 1 白酒, product 2 啤酒, customer 1 张记商店, order 1 before
        // order 2).
        String c = "&contact=" + enc("张三") + "&phone=13800138000&address=" + enc("北京路1号");
        get("/customer/add?user_id=1&customer_name=" + enc("张记商店") + c);
        get("/customer/add?user_id=1&customer_name=" + enc("李记超市") + c);
        get("/order/add?user_id=1&customer_id=1&order_type_id=1&payment_method_id=1&lottery=1&dueDate=2000-01-01"
                + "&product_id[]=1&sales_type_id[]=1&quantity[]=10&price[]=12.5");
        get("/order/add?user_id=1&customer_id=2&order_type_id=2&payment_method_id=1&lottery=0"
                + "&product_id[]=2&sales_type_id[]=2&quantity[]=4&price[]=50");
        get("/order/payadd?user_id=1&id=2&payAmount=200&payMethod=" + enc("现金"));
    }

    /** Starts the main screen, loads the customers on the customer tab (pull to refresh) and returns its first list. */
    private CustomerBase openCustomers() throws Exception {
        // Logs in and starts MainActivity as main; every later helper reads views from main, so
        // this must run first.
        startMain("demo", "demo");
        ((RadioButton) main.findViewById(R.id.rb_customer)).setChecked(true);
        // The customer tab's pagers only exist once the tab has been selected, so this waits for
        // them before taking the first one.
        settle(() -> TabbedMainPager.pagers != null);
        CustomerBase list = (CustomerBase) TabbedMainPager.pagers.get(0);
        // Clearing the static list first makes the wait below see a fresh load instead of a list
        // left over from an earlier test.
        CustomerBase.customers = null;
        // Triggers the pull-to-refresh load, which fills CustomerBase.customers and the visible
        // rows.
        list.listView.setRefreshing();
        settle(() -> CustomerBase.customers != null && list.listView.getRefreshableView().getChildCount() > 0);
        return list;
    }

    /** The sales tab's sub-page (0 list, 1 paid, 2 due, 3 overdue, 4 products, 5 charts), reached through its title. */
    private BasePager salesPage(String title, int index) {
        ((RadioButton) main.findViewById(R.id.rb_sales)).setChecked(true);
        // The sales page builds its ViewPager adapter only after its tab is checked; tapping the
        // indicator before that would find nothing.
        settle(() -> SalesPage.viewPager.getAdapter() != null);
        // Page 3 of MainActivity.pages is the sales tab; the tap selects a sub-page by its visible
        // title rather than by index.
        tap(MainActivity.pages.get(3).view.findViewById(R.id.magic_indicator), title);
        // The index must match the title tapped, since the title picks what is shown and the index
        // picks which pager is returned.
        return subPage(SalesPage.viewPager.getAdapter(), index);
    }

    /** An order list page once its rows are shown. */
    private OrderFragment orders(String title, int index, int rows) {
        OrderFragment f = (OrderFragment) salesPage(title, index);
        // The rows live in the refreshable view wrapped by listView, not in listView itself.
        ListView lv = f.listView.getRefreshableView();
        // the list loads, then reloads once its fingerprint comes back: waits until its requests have settled
        settle(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == rows);
        // A condition-free settle lets the second reload finish too, so rows read afterwards are
        // not replaced mid-test.
        settle();
        return f;
    }

    /** The list's row at position i, scrolled into view. */
    private static View row(OrderFragment f, int i) {
        ListView lv = f.listView.getRefreshableView();
        // Rows are recycled views, so the row must be scrolled into view before a child for it
        // exists.
        lv.setSelection(i);
        settle(() -> lv.getFirstVisiblePosition() <= i && i <= lv.getLastVisiblePosition());
        // Child views are indexed from the first visible position: if rows 1 to 3 are visible, row
        // 2 is child 1.
        return lv.getChildAt(i - lv.getFirstVisiblePosition());
    }

    @Test
    public void browseTheFourOrderLists() throws Exception {
        seed();
        openCustomers();
        OrderFragment all = orders("列表", 0, 2);
        // 325.0 is order 1's 125 plus order 2's 200; the newer order 2 is listed first.
        assertEquals("订单数 2    销售额 325.0", text(all.view, R.id.order_total));
        View first = row(all, 0);
        assertEquals("李记超市", text(first, R.id.tv_customer_name));
        assertNotNull(find(first.findViewById(R.id.ll_payment_block), "收款总额: 200元"));
        View second = row(all, 1);
        assertNotNull(find(second.findViewById(R.id.ll_product_block), "白酒"));
        assertNotNull(find(second.findViewById(R.id.ll_product_block), "总金额: 125元"));
        // Order 1 was never paid, so its whole 125 is owed.
        assertTrue(text(second, R.id.tv_order_info).contains("欠款: 125.0元"));
        // Only order 2 is paid, so the paid list has one order for 200.0.
        assertEquals("订单数 1    收款额 200.0", text(orders("收款", 1, 1).view, R.id.order_total));
        OrderFragment due = orders("欠款", 2, 1);
        assertEquals("订单数 1    欠款额 125.0", text(due.view, R.id.order_total));
        assertEquals("张记商店", text(row(due, 0), R.id.tv_customer_name));
        // Order 1's due date has passed, so its 125 is both due and overdue.
        assertEquals("订单数 1    逾期总额 125.0", text(orders("逾期", 3, 1).view, R.id.order_total));
    }

    @Test
    public void filterAndSortOrders() throws Exception {
        seed();
        openCustomers();
        OrderFragment all = orders("列表", 0, 2);
        tap(all.view, "排序");
        // Sorting by amount puts order 2 (200) above order 1 (125).
        menu(R.id.order_sort_amount);
        assertEquals("按订单金额从多到少排序", toast());
        assertEquals("李记超市", text(row(all, 0), R.id.tv_customer_name));
        tap(all.view, "筛选");
        AlertDialog filter = ShadowAlertDialog.getLatestAlertDialog();
        // The filter dialog offers a choice of user for this account.
        assertEquals(View.VISIBLE, filter.findViewById(R.id.ll_user).getVisibility());
        // Filtering by order type 批发 keeps only order 1, so the total drops to one order of 125.0.
        pick(filter.findViewById(R.id.tv_order_type), "批发");
        filter.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(() -> text(all.view, R.id.order_total).startsWith("订单数 1"));
        assertEquals("订单数 1    销售额 125.0", text(all.view, R.id.order_total));
        assertEquals("批发", text(all.view, R.id.order_type));
    }

    /** Fills one product line of the new-order dialog and adds it. */
    private static void addLine(Dialog d, String product, String type, String quantity, String price) {
        View line = d.findViewById(R.id.rl_order_add_product);
        // A null product or type skips that pick, so the tests can submit a line with fields
        // missing on purpose.
        if (product != null) pick(line.findViewById(R.id.order_add_product), product);
        if (type != null) pick(line.findViewById(R.id.order_add_type), type);
        type(line, R.id.order_add_quantity, quantity);
        type(line, R.id.order_add_price, price);
        // The line is added only when every field passes the dialog's checks; otherwise a toast
        // names the first missing field.
        line.findViewById(R.id.order_add).performClick();
        // a user takes a while per line (the dialog keys its lines by the second they were added)
        try { Thread.sleep(1000); } catch (InterruptedException e) { throw new RuntimeException(e); }
    }

    @Test
    public void placeAnOrderFromACustomerRow() throws Exception {
        seed();
        CustomerBase customers = openCustomers();
        View row = customers.listView.getRefreshableView().getChildAt(0);
        String name = text(row, R.id.tv_customer_name);
        tap(row, "新增订单");
        Dialog d = ShadowDialog.getLatestDialog();
        // The dialog is opened from a customer row, so it is already filled with that customer's
        // name.
        assertEquals(name, text(d, R.id.customer_name));
        pick(d.findViewById(R.id.tv_order_add_type), "批发");
        pick(d.findViewById(R.id.tv_order_add_payment), "现金");
        pick(d.findViewById(R.id.tv_order_add_lottery), "不兑奖");
        // Line values: 3 × 20 = 60 and 2 × 15.5 = 31, so the new order is worth 91.
        addLine(d, "啤酒", "批发", "3", "20");
        addLine(d, "白酒", "赠品", "2", "15.5");
        d.findViewById(R.id.btn_order_add_submit).performClick();
        waitForToast("新增订单成功");
        OrderFragment all = orders("列表", 0, 3);
        // 416.0 is the seeded 325 plus the new order's 91; the new order is listed first.
        assertEquals("订单数 3    销售额 416.0", text(all.view, R.id.order_total));
        assertEquals(name, text(row(all, 0), R.id.tv_customer_name));
        assertTrue(text(row(all, 0), R.id.tv_order_info).contains("金额91元"));
    }

    @Test
    public void placeAnOrderInBigUnitsWithAFraction() throws Exception {
        seed();
        CustomerBase customers = openCustomers();
        // The preference is set before the dialog opens, so quantities entered in it count in big
        // units.
        PreferenceUtils.putString2(main, "multiUnits", "true");
        tap(customers.listView.getRefreshableView().getChildAt(0), "新增订单");
        Dialog d = ShadowDialog.getLatestDialog();
        pick(d.findViewById(R.id.tv_order_add_type), "批发");
        pick(d.findViewById(R.id.tv_order_add_payment), "现金");
        pick(d.findViewById(R.id.tv_order_add_lottery), "不兑奖");
        // 1.5 boxes of 12 bottles at 24 a box: 18 bottles at 2
        addLine(d, "啤酒", "批发", "1.5", "24");
        d.findViewById(R.id.btn_order_add_submit).performClick();
        waitForToast("新增订单成功");
        // The server stores 36, which is 1.5 × 24 and equally 18 bottles × 2, under the next id,
        // 3.
        assertEquals(36.0, order(3).getDouble("orderAmount"), 0.001);
    }

    @Test
    public void newOrderInputChecks() throws Exception {
        seed();
        CustomerBase customers = openCustomers();
        for (String f : new String[]{"orderType", "paymentMethod", "lottery"}) {
            // OrderUtil keeps the last choices in static fields; clearing them makes the dialog
            // start empty, so each check below can fire.
            ReflectionHelpers.setStaticField(OrderUtil.class, f, null);
        }
        // Product id 0 stands for no product chosen, which the unit button and the line checks
        // test for.
        ReflectionHelpers.setStaticField(OrderUtil.class, "productId", 0);
        tap(customers.listView.getRefreshableView().getChildAt(0), "新增订单");
        Dialog d = ShadowDialog.getLatestDialog();
        View line = d.findViewById(R.id.rl_order_add_product);
        // The unit button needs a product first, since the units come from the chosen product.
        line.findViewById(R.id.order_add_unit).performClick();
        waitForToast("请先选择产品");
        // The line's fields stay filled between calls, so each addLine below supplies one more
        // field and the next check in order is reached: product, then type, quantity and price.
        addLine(d, null, null, "", "");
        waitForToast("请选择产品");
        addLine(d, "啤酒", null, "", "");
        waitForToast("请选择产品类型");
        addLine(d, null, "批发", "", "");
        waitForToast("请填写产品数量");
        // By now product 啤酒, type 批发 and quantity 2 are set, so only the empty price is refused.
        addLine(d, null, null, "2", "");
        waitForToast("请填写产品价格");
        View submit = d.findViewById(R.id.btn_order_add_submit);
        // Each step gives the id name of an order-level field, the value to pick and the toast
        // shown while it is still empty.
        String[][] steps = {{"tv_order_add_type", "批发", "请选择订单类型"}, {"tv_order_add_payment", "现金", "请选择结算方式"},
                {"tv_order_add_lottery", "兑奖", "请选择是否兑奖"}};
        for (String[] s : steps) {
            // Submitting before the field is filled shows that field's toast; filling it lets the
            // next submit reach the next check.
            submit.performClick();
            waitForToast(s[2]);
            // The id is looked up by its resource name, so the steps can name views as strings.
            pick(d.findViewById(main.getResources().getIdentifier(s[0], "id", main.getPackageName())), s[1]);
        }
        // Even with all three order fields set, the order is refused because no product line was
        // ever added.
        submit.performClick();
        waitForToast("请选择产品");
    }

    /** The sales tab's order list with the seeded orders: row 0 李记超市 (paid), row 1 张记商店 (with redemption). */
    private OrderFragment seededOrders() throws Exception {
        seed();
        openCustomers();
        return orders("列表", 0, 2);
    }

    /** The server's order, read outside the app. */
    private org.json.JSONObject order(int id) throws Exception {
        // user_id=all lists every user's orders; a missing id gives null, which deleteAnOrder
        // relies on.
        org.json.JSONArray a = new org.json.JSONObject(get("/order/list?user_id=all&client=android")).getJSONArray("orders");
        for (int i = 0; i < a.length(); i++) {
            if (a.getJSONObject(i).getInt("id") == id) return a.getJSONObject(i);
        }
        return null;
    }

    @Test
    public void addAndRemoveAProductLine() throws Exception {
        OrderFragment all = seededOrders();
        tap(row(all, 1), "新增产品");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        View save = d.getButton(AlertDialog.BUTTON_POSITIVE);
        // The save button checks fields in this order: product, method, quantity, price; each
        // press reports the first one still empty.
        save.performClick();
        assertEquals("请选择产品", toast());
        pick(d.findViewById(R.id.et_product_add_id), "啤酒");
        save.performClick();
        assertEquals("请选择方式", toast());
        pick(d.findViewById(R.id.et_product_add_method), "批发");
        save.performClick();
        assertEquals("请填写数量", toast());
        type(d, R.id.et_product_add_quantity, "6");
        save.performClick();
        assertEquals("请填写价格", toast());
        type(d, R.id.et_product_add_price, "123456789.123456");
        // The price field keeps at most seven characters and drops the decimal part here, so
        // 123456789.123456 becomes 1234567.
        assertEquals("1234567", ((EditText) d.findViewById(R.id.et_product_add_price)).getText().toString());
        type(d, R.id.et_product_add_price, "8.5");
        save.performClick();
        settle(() -> find(row(all, 1).findViewById(R.id.ll_product_block), "啤酒") != null);
        // 176 is the seeded 125 plus 6 × 8.5 = 51, the subtotal shown on the new line.
        assertEquals(176.0, order(1).getDouble("orderAmount"), 0.001);
        View beer = (View) find(row(all, 1).findViewById(R.id.ll_product_block), "啤酒").getParent();
        assertEquals("51", text(beer, R.id.tv_product_subtotal));
        tap(beer, "删除");
        confirm();
        settle(() -> find(row(all, 1).findViewById(R.id.ll_product_block), "啤酒") == null);
        // Deleting the line puts the order back at 125.
        assertEquals(125.0, order(1).getDouble("orderAmount"), 0.001);
    }

    @Test
    public void recordAndDeleteAPayment() throws Exception {
        OrderFragment all = seededOrders();
        tap(row(all, 1), "新增收款");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        View save = d.getButton(AlertDialog.BUTTON_POSITIVE);
        // Payment checks run in this order: method, then amount; the remark is optional.
        save.performClick();
        assertEquals("请选择收款方式", toast());
        pick(d.findViewById(R.id.et_payment_add_method), "现金");
        save.performClick();
        assertEquals("请填写收款金额", toast());
        type(d, R.id.et_payment_add_amount, "50");
        type(d, R.id.et_payment_add_remark, "首付");
        save.performClick();
        settle(() -> find(row(all, 1), "首付") != null);
        // 125 owed minus the 50 paid leaves 75.
        assertEquals(75.0, order(1).getDouble("dueAmount"), 0.001);
        View line = (View) find(row(all, 1), "首付").getParent();
        assertEquals("50.0", text(line, R.id.tv_payment_amount));
        tap(line, "删除");
        confirm();
        settle(() -> find(row(all, 1), "首付") == null);
        // Deleting the payment makes the whole 125 owed again.
        assertEquals(125.0, order(1).getDouble("dueAmount"), 0.001);
    }

    @Test
    public void recordAndDeleteARedemption() throws Exception {
        OrderFragment all = seededOrders();
        // Order 2 was seeded with lottery=0, so its row offers no redemption button.
        assertEquals(View.GONE, row(all, 0).findViewById(R.id.tv_add_lottery).getVisibility());
        tap(row(all, 1), "新增兑奖");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        View save = d.getButton(AlertDialog.BUTTON_POSITIVE);
        pick(d.findViewById(R.id.et_lottery_add_product), "白酒");
        // The product picker only offers products on this order, and order 1 has just one, 白酒.
        assertEquals(1, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length);
        type(d, R.id.et_lottery_add_quantity, "2");
        save.performClick();
        // Quantity alone is not enough; price, evidence and payment are also required.
        assertEquals("填写不完整", toast());
        type(d, R.id.et_lottery_add_price, "5");
        // The evidence list shows type 4 products and the payment list type 3 products, as seeded.
        pick(d.findViewById(R.id.et_lottery_add_evidence), "瓶盖");
        pick(d.findViewById(R.id.et_lottery_add_pay), "现金兑奖");
        save.performClick();
        settle(() -> find(row(all, 1), "现金兑奖") != null);
        org.json.JSONObject lottery = order(1).getJSONArray("lottery").getJSONObject(0);
        assertEquals("白酒", lottery.getString("name"));
        assertEquals(2, lottery.getInt("quantity"));
        assertEquals("瓶盖", lottery.getString("lottery_evidence_name"));
        View line = (View) find(row(all, 1), "现金兑奖").getParent();
        tap(line, "删除");
        confirm();
        settle(() -> find(row(all, 1), "现金兑奖") == null);
        // Deleting the redemption leaves the order's lottery array empty.
        assertEquals(0, order(1).getJSONArray("lottery").length());
    }

    @Test
    public void deleteAnOrder() throws Exception {
        OrderFragment all = seededOrders();
        // Row 0 is order 2, so order 1 remains and is then shown as row 0.
        tap(row(all, 0), "删除订单");
        confirm();
        waitForToast("删除订单成功");
        settle(() -> all.listView.getRefreshableView().getAdapter().getCount() == 1);
        assertEquals("张记商店", text(row(all, 0), R.id.tv_customer_name));
        assertEquals(null, order(2));
    }

    @Test
    public void editAnOrderWithAPhotoAndViewItsPhotos() throws Exception {
        OrderFragment all = seededOrders();
        // Order 2 has no photos yet, so tapping the photo link only shows a toast.
        row(all, 0).findViewById(R.id.tv_order_photo).performClick();
        assertEquals("没有照片", toast());
        tap(row(all, 1), "修改订单");
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("张记商店", text(d, R.id.tv_customer));
        type(d, R.id.tv_remark, "改过");
        type(d, R.id.tv_doc, "NO-7");
        pick(d.findViewById(R.id.tv_payment), "现金");
        pick(d.findViewById(R.id.order_photo_1), "拍照");
        takePhoto();
        // After a photo is taken, its delete button appears.
        assertEquals(View.VISIBLE, d.findViewById(R.id.order_photo_1_del).getVisibility());
        d.findViewById(R.id.btn_order_update_submit).performClick();
        // The dialog closes once the edit is saved, and only then is the photo uploaded.
        waitFor(() -> !d.isShowing());
        waitForToast("照片上传成功"); // after "订单修改成功", the photo goes up
        org.json.JSONObject o = order(1);
        assertEquals("改过", o.getString("remark"));
        assertEquals("NO-7", o.getString("deliveryNo"));
        String photo = o.getString("order_photo").split(",")[0];
        // Only the first entry of the comma-separated photo list is checked: its stored name
        // starts with "1_" and ends in .jpg.
        assertTrue(photo, photo.startsWith("1_") && photo.endsWith(".jpg"));
        assertTrue(text(row(all, 1), R.id.tv_order_info).contains("备注: 改过"));
        // The uploaded file can be fetched from the server's data folder for the demo account.
        assertTrue(get("/data/demo/order/" + photo).length() > 0);
        // The current adapter is kept so the wait below can tell when the refresh has replaced it.
        Object shown = all.listView.getRefreshableView().getAdapter();
        all.listView.setRefreshing();
        settle(() -> all.listView.getRefreshableView().getAdapter() != shown
                && all.listView.getRefreshableView().getAdapter().getCount() == 2);
        // After the refresh, order 1's row carries the photo, so the tap opens the photo dialog
        // instead of the no-photo toast.
        row(all, 1).findViewById(R.id.tv_order_photo).performClick();
        assertEquals("长按图片保存到本地", toast());
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.photo_view));
    }

    @Test
    public void editAnOrderRefusals() throws Exception {
        OrderFragment all = seededOrders();
        tap(row(all, 1), "修改订单");
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.btn_order_update_submit).performClick();
        // Submitting without changes is refused, and the button returns to its 提交 text so it can
        // be pressed again.
        waitForToast("订单未修改或者修改失败");
        assertEquals("提交", text(d, R.id.btn_order_update_submit));
        type(d, R.id.tv_doc, "");
        // Emptying the document number and type makes the form incomplete, which is checked before
        // anything is sent.
        type(d, R.id.tv_type, "");
        d.findViewById(R.id.btn_order_update_submit).performClick();
        assertEquals("填写不完整", toast());
    }

    @Test
    public void printAnOrderOverBluetooth() throws Exception {
        OrderFragment all = seededOrders();
        // With Bluetooth off, printing first asks the system to enable it instead of printing.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        tap(row(all, 1), "打印");
        menu(R.id.print_sales);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(main).getNextStartedActivityForResult().intent.getAction());
        // The dialog left by the first attempt is closed so the next tap starts fresh.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // printer() supplies a Bluetooth socket; print(socket) returns the receipt text written to
        // it.
        BluetoothSocket socket = printer();
        tap(row(all, 1), "打印");
        menu(R.id.print_sales);
        String receipt = print(socket);
        assertTrue(receipt, receipt.contains("演示公司") && receipt.contains("销 售 单") && receipt.contains("客户:张记商店"));
        // 125.0 is 10 bottles at 12.5; the product line shows the barcode 690 beside the name.
        assertTrue(receipt, receipt.contains("白酒(690)") && receipt.contains("10瓶x12.5元/瓶=125.0元") && receipt.contains("合计:125.0元"));
        waitForToast("打印完成");
    }

    @Test
    public void theOtherFourReceipts() throws Exception {
        OrderFragment all = seededOrders();
        printer();
        // Each menu item is paired with the texts expected on its receipt, in the same order.
        int[] items = {R.id.print_delivery, R.id.print_warehouse_out, R.id.print_warehouse_in, R.id.print_due};
        String[][] parts = {{"送 货 单", "收货人:____________"}, {"出 库 单", "发货人:________  收货人:________"},
                {"入 库 单", "发货人:________  收货人:________"}, {"欠  条", "今收到演示公司货品如下:", "以上货品已收齐,货款125.0元未付."}};
        for (int i = 0; i < items.length; i++) {
            tap(row(all, 1), "打印");
            menu(items[i]);
            // The receipt bytes left in PrintBuffer.data are decoded as GBK to compare with the
            // Chinese texts.
            String receipt = new String(PrintBuffer.data, "GBK");
            for (String part : parts[i]) {
                assertTrue(receipt, receipt.contains(part) && receipt.contains("白酒(690)"));
            }
            // The print dialog is dismissed before the next iteration, so the next tap opens a new
            // one.
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
        }
    }

    @Test
    public void summaryOfOrderedProducts() throws Exception {
        seed();
        openCustomers();
        BasePager p = salesPage("产品", 4);
        View content = p.view.findViewById(R.id.order_products_content);
        settle(() -> find(content, "白酒") != null);
        // 赠品 sales so far are order 2's 4 bottles at 50, 200 in all.
        View beerType = (View) find(content, "赠品").getParent();
        assertEquals("4瓶", text(beerType, R.id.opl_quantity));
        assertEquals("200元", text(beerType, R.id.opl_amount));
        tap(p.view, "筛选");
        AlertDialog filter = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(View.VISIBLE, filter.findViewById(R.id.ll_user).getVisibility());
        pick(filter.findViewById(R.id.tv_attendance_user), "demo");
        get("/order/productadd?user_id=1&id=1&product[]=2&sales_type_id[]=2&quantity[]=2&price[]=50");
        filter.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(() -> find(content, "6瓶") != null);
        // 赠品 now totals 4 + 2 = 6 bottles and 200 + 2 × 50 = 300.
        assertEquals("300元", text((View) find(content, "6瓶").getParent(), R.id.opl_amount));
        // a product's total keeps its lines' fractions: 白酒 125 + 0.6
        get("/order/productadd?user_id=1&id=1&product[]=1&sales_type_id[]=2&quantity[]=1&price[]=0.6");
        tap(p.view, "筛选");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(() -> find(content, "11瓶") != null);
        // 白酒 now totals 10 + 1 = 11 bottles and 125 + 0.6 = 125.6, shown as 126元.
        assertEquals("126元", text((View) find(content, "11瓶").getParent(), R.id.opl_amount));
    }

    @Test
    public void salesCharts() throws Exception {
        seed();
        openCustomers();
        BasePager p = salesPage("图表", 5);
        settle(() -> text(p.view, R.id.tv_sales_chart_subtitle).startsWith("销售总额"));
        // 325 is both orders' sales and 200.0 is order 2's payment.
        assertEquals("销售总额 325, 收款总额 200.0", text(p.view, R.id.tv_sales_chart_subtitle));
        BarChart users = p.view.findViewById(R.id.sales_chart1);
        List<? extends IBarDataSet> sets = users.getData().getDataSets();
        assertEquals("销售额", ((DataSet<?>) sets.get(0)).getLabel());
        // The first data set is sales, the second payments; each holds one bar for the demo user.
        assertEquals(325f, ((DataSet<?>) sets.get(0)).getValues().get(0).getY(), 0.01);
        assertEquals(200f, ((DataSet<?>) sets.get(1)).getValues().get(0).getY(), 0.01);
        tap(p.view, "筛选");
        AlertDialog filter = ShadowAlertDialog.getLatestAlertDialog();
        pick(filter.findViewById(R.id.tv_attendance_user), "demo");
        get("/order/payadd?user_id=1&id=1&payAmount=50&payMethod=" + enc("现金"));
        filter.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(() -> text(p.view, R.id.tv_sales_chart_subtitle).endsWith("250.0"));
        // The chart's user label shows the user picked in the filter.
        assertEquals("demo", text(p.view, R.id.chart_user));
    }
}
