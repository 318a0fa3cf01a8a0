/*
 * End-to-end Robolectric tests for the product catalogue, the personal preferences and the company
 * settings panel. Each test first seeds the test server through `get(...)` requests, then signs in
 * with `startMain`, drives the real views and dialogs, and checks the toasts, the shown text, the
 * stored preferences or `DbHelper` settings, and what the server returns afterwards. The catalogue
 * tests reach the product grid through `openCatalogue`. The settings tests reach their entries
 * through `openSetting` and `openPanel`. Most checks on saved values poll with `waitFor`, because
 * the app sends its requests in the background.
 */
package com.lansafen.derick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.lansafen.derick.global.GlobalConfig;
import com.lansafen.derick.tabs.OverviewPage;
import com.lansafen.derick.ui.activity.LogoActivity;
import com.lansafen.derick.ui.activity.MainActivity;
import com.lansafen.derick.ui.activity.PhotoChooseActivity;
import com.lansafen.derick.util.DbHelper;
import com.lansafen.derick.util.PreferenceUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The product catalogue, the preferences and the company settings. */
public class ProductSettingsTest extends AppTest {

    /** Opens sub-tab "产品" of the first tab and waits for the grid the server's products fill. */
    private GridView openCatalogue(int count) {
        // The pager and its adapter are built after login finishes, so tapping a tab label before
        // this wait would find no tab to tap.
        waitFor(() -> OverviewPage.viewPager != null && OverviewPage.viewPager.getAdapter() != null);
        // Finds the tab by its visible label text, searching the whole window from the pager's
        // root view.
        tap(OverviewPage.viewPager.getRootView(), "产品");
        // The grid comes from the main activity, not from the pager page, because the id is looked
        // up in the activity's whole view tree.
        PullToRefreshGridView grid = main.findViewById(R.id.gv_list);
        // Waits for the exact product count rather than a non-empty adapter. The grid can be built
        // before the server's list arrives, and an earlier empty or stale adapter would let the
        // test run ahead.
        waitFor(() -> grid.getRefreshableView().getAdapter() != null
                && grid.getRefreshableView().getAdapter().getCount() == count);
        // Returns the inner GridView, which is the widget that holds the adapter and the cells.
        return grid.getRefreshableView();
    }

    /**
     * Seeds one product over the server's API with fixed type, status, barcodes, units and stock.
     * `photo` is the server's comma-separated slot list, so ",,," means four empty photo slots.
     */
    private void addProduct(String name, String price, String ratio, String photo) throws Exception {
        get("/product/add?client=android&name=" + enc(name) + "&type=1&status=1&barcode=1&carton_barcode=2&small_unit="
                + enc("瓶") + "&big_unit=" + enc("箱") + "&sale_price=" + price + "&buy_price=1&ratio=" + ratio
                + "&stock=5&photo=" + enc(photo));
    }

    /**
     * Builds a fresh cell from the adapter instead of reading a laid-out child, so it works for
     * positions the grid has not drawn yet.
     */
    private static String cellText(GridView grid, int position, int id) {
        ListAdapter a = grid.getAdapter();
        // Passing a null convertView makes the adapter inflate a new cell, so the text always
        // reflects the adapter's current data.
        return ((TextView) a.getView(position, null, grid).findViewById(id)).getText().toString();
    }

    /** Taps a photo slot, picks 相册 and hands a picture back to the gallery intent PhotoChooseActivity sends. */
    private void pickPhoto(View slot) throws Exception {
        // The slot opens a chooser, and the gallery entry must be picked before
        // `PhotoChooseActivity` is started.
        pick(slot, "相册");
        // Completes the gallery intent with a picture, so the dialog gets a photo in the tapped
        // slot.
        choosePhoto(PhotoChooseActivity.class);
    }

    @Test
    public void browseCatalogue() throws Exception {
        // The grid price is the unit sale price times the pack ratio: 2.5 × 12 = 30 per big unit.
        addProduct("啤酒", "2.5", "12", ",,,");
        addProduct("可乐", "2.45", "10", ",,,");
        startMain("demo", "demo");
        // Two products were seeded, so the grid is awaited with exactly two cells.
        GridView grid = openCatalogue(2);
        assertEquals("啤酒", cellText(grid, 0, R.id.product_name));
        // The first cell shows the big-unit price built from 2.5 per small unit and 12 small units
        // per big unit.
        assertEquals("30元/箱", cellText(grid, 0, R.id.product_sell_price));
        // 2.45 × 10 = 24.5, which the grid shows as 25, so the cell price is rounded to a whole
        // number.
        assertEquals("25元/箱", cellText(grid, 1, R.id.product_sell_price));
    }

    @Test
    public void addProductWithPhoto() throws Exception {
        addProduct("啤酒", "2.5", "12", ",,,");
        startMain("demo", "demo");
        GridView grid = openCatalogue(1);
        // The add icon sits on the first main page, which hosts the catalogue tab.
        MainActivity.pages.get(0).view.findViewById(R.id.iv_add).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        type(d, R.id.product_update_name, "果汁");
        type(d, R.id.product_update_product_barcode, "690");
        type(d, R.id.product_update_carton_barcode, "691");
        type(d, R.id.product_update_small_unit, "盒");
        type(d, R.id.product_update_big_unit, "件");
        type(d, R.id.product_update_purchase_price, "3");
        type(d, R.id.product_update_sell_price, "4.5");
        type(d, R.id.product_update_pack, "24");
        type(d, R.id.product_update_stock, "10");
        // Slot 2 is the only photo chosen, so the server's photo field should hold a name in the
        // second position only.
        pickPhoto(d.findViewById(R.id.product_photo_2));
        d.findViewById(R.id.btn_product_submit).performClick();
        // The product is created first and the photo is uploaded afterwards, so the two toasts
        // arrive in this order.
        waitForToast("果汁新增成功");
        waitForToast("照片上传成功");
        // Index 1 is the new product, because the seeded product was added first.
        JSONObject p = new JSONArray(get("/product?client=android")).getJSONObject(1);
        assertEquals("果汁", p.getString("name"));
        assertEquals(4.5, p.getDouble("sale_price"), 0);
        String photo = p.getString("photo");
        // Four comma-separated slots with only the second one filled, named as digits, an
        // underscore, digits and `.jpg`.
        assertTrue(photo, photo.matches(",\\d+_\\d+\\.jpg,,"));
        // Fetches the uploaded file from the company's product data folder. A body over 100 bytes
        // shows real image data arrived, not an empty file.
        assertTrue(get("/data/demo/product/" + photo.split(",")[1]).length() > 100);
        // The grid refreshes itself after the add, and it is polled because the refresh is
        // asynchronous.
        waitFor(() -> grid.getAdapter().getCount() == 2);
        // 4.5 per box × 24 per carton = 108 per carton, with the new big-unit name in the label.
        assertEquals("108元/件", cellText(grid, 1, R.id.product_sell_price));
    }

    @Test
    public void productDetailsAndPhotos() throws Exception {
        // Two photos fill the first two slots. The uploads below give the detail dialog real files
        // to load.
        addProduct("啤酒", "2.5", "12", "beer_a.jpg,beer_b.jpg,,");
        uploadPhoto("product", "beer_a.jpg", jpeg(400, 300));
        uploadPhoto("product", "beer_b.jpg", jpeg(400, 300));
        startMain("demo", "demo");
        GridView grid = openCatalogue(1);
        // A tap on the product name opens the detail dialog rather than the edit form.
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.product_name).performClick();
        // Opening the details shows a hint toast about long-pressing the picture.
        assertEquals("长按图片放大", toast());
        Dialog d = ShadowDialog.getLatestDialog();
        // The pack line combines the ratio with both unit names seeded by `addProduct`.
        assertEquals("12瓶/箱", text(d, R.id.product_detail_pack));
        assertEquals("销售", text(d, R.id.product_detail_type));
        ViewPager photos = d.findViewById(R.id.product_detail_photos);
        // Only the two non-empty slots become pages, so empty slots are skipped.
        assertEquals(2, photos.getAdapter().getCount());
        // Images load asynchronously, so the test waits until the first page has a drawable.
        waitFor(() -> photos.getChildCount() > 0 && ((ImageView) photos.getChildAt(0)).getDrawable() != null);
        // The drawable keeps the uploaded 400-pixel width, which shows it was decoded from the
        // server file.
        assertEquals(400, ((ImageView) photos.getChildAt(0)).getDrawable().getIntrinsicWidth());
        // A long press opens a full-screen viewer and shows the hint toast about saving to the
        // device.
        photos.getChildAt(0).performLongClick();
        assertEquals("长按图片保存到本地", toast());
        Dialog viewer = ShadowDialog.getLatestDialog();
        // The viewer pages through the same two photos as the detail dialog.
        assertEquals(2, ((ViewPager) viewer.findViewById(R.id.photo_view)).getAdapter().getCount());
    }

    @Test
    public void editProduct() throws Exception {
        addProduct("啤酒", "2.5", "12", "beer_a.jpg,,,");
        uploadPhoto("product", "beer_a.jpg", jpeg(400, 300));
        startMain("demo", "demo");
        GridView grid = openCatalogue(1);
        // Here a laid-out grid child is clicked, so the test waits for the grid to attach its
        // cell.
        waitFor(() -> grid.getChildCount() == 1);
        grid.getChildAt(0).findViewById(R.id.product_name).performClick();
        // The detail dialog's edit button opens a second dialog, which becomes the latest one.
        ShadowDialog.getLatestDialog().findViewById(R.id.product_update).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        // The stock is typed first. The check on the sell price below then shows the form was
        // prefilled from the product.
        type(d, R.id.product_update_stock, "72");
        // The form shows the stored unit sale price, not the big-unit price shown in the grid.
        assertEquals("2.5", ((EditText) d.findViewById(R.id.product_update_sell_price)).getText().toString());
        type(d, R.id.product_update_name, "黑啤");
        type(d, R.id.product_update_sell_price, "3");
        // Removes the photo in slot 1 before slot 3 gets a new one.
        d.findViewById(R.id.product_photo_1_del).performClick();
        // After the delete and this pick, only slot 3 should be filled.
        pickPhoto(d.findViewById(R.id.product_photo_3));
        d.findViewById(R.id.btn_product_submit).performClick();
        waitForToast("修改成功");
        waitForToast("照片上传成功");
        // Waits until the app's cached name list and product list have both picked up the edit,
        // name and stock alike.
        waitFor(() -> "黑啤".equals(GlobalConfig.productNames[0]) && MainActivity.products.get(0).stock == 72);
        JSONObject p = new JSONArray(get("/product?client=android")).getJSONObject(0);
        assertEquals("黑啤", p.getString("name"));
        assertEquals(3.0, p.getDouble("sale_price"), 0);
        String photo = p.getString("photo");
        // Slot 1 is now empty and slot 3 holds the new upload, so only the third of the four
        // positions has a name.
        assertTrue(photo, photo.matches(",,\\d+_\\d+\\.jpg,"));
        assertTrue(get("/data/demo/product/" + photo.split(",")[2]).length() > 100);
        assertEquals("黑啤", cellText(grid, 0, R.id.product_name));
        // 3 × 12 = 36, so the grid recomputes the big-unit price from the edited unit price.
        assertEquals("36元/箱", cellText(grid, 0, R.id.product_sell_price));
    }

    /** Opens a product's details from its grid cell and confirms 删除 there. */
    private static void deleteFromDetails(GridView grid, int position) {
        // Opens the detail dialog of the given position, whose delete button starts the
        // confirmation.
        grid.getAdapter().getView(position, null, grid).findViewById(R.id.product_name).performClick();
        // Delete shows a confirmation alert, which becomes the latest alert dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.product_del).performClick();
        // Confirms with the positive button, which sends the delete request.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void deleteProductAndRefusalWhenUsed() throws Exception {
        addProduct("啤酒", "2.5", "12", ",,,");
        addProduct("可乐", "2.45", "10", ",,,");
        get("/supplier/add?client=android&name=S1");
        get("/purchase/add?client=android&supplier_id=1&product=1&sales_type_id=1&quantity=2&price=1");
        startMain("demo", "demo");
        GridView grid = openCatalogue(2);
        // The seeded purchase uses product id 1, the first product added, so the server refuses to
        // delete it.
        deleteFromDetails(grid, 0);
        // The refusal toast tells the user the product has been used and its orders and visit
        // records must be deleted first.
        waitForToast("该产品被使用过, 请先删除相关订单和拜访记录");
        // Position 1 has no purchase referring to it, so this delete goes through.
        deleteFromDetails(grid, 1);
        waitForToast("删除成功");
        // The grid reloads after the delete, leaving only the product that is still in use.
        waitFor(() -> grid.getAdapter().getCount() == 1);
        assertEquals("啤酒", cellText(grid, 0, R.id.product_name));
        JSONArray left = new JSONArray(get("/product?client=android"));
        assertEquals(1, left.length());
        assertEquals("啤酒", left.getJSONObject(0).getString("name"));
    }

    @Test
    public void productFormChecksAndNameTaken() throws Exception {
        addProduct("啤酒", "2.5", "12", ",,,");
        startMain("demo", "demo");
        GridView grid = openCatalogue(1);
        MainActivity.pages.get(0).view.findViewById(R.id.iv_add).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        View submit = d.findViewById(R.id.btn_product_submit);
        // Each submit in the loop finds the next empty required field. Entry 0 is a placeholder,
        // so the first submit runs on a blank form.
        int[] fill = {0, R.id.product_update_name, R.id.product_update_product_barcode, R.id.product_update_carton_barcode,
                R.id.product_update_small_unit, R.id.product_update_big_unit, R.id.product_update_purchase_price,
                R.id.product_update_sell_price};
        // The expected toast for each step, in the same order as the fields. The barcode and
        // carton barcode share one message, and the last entry belongs to the pack field, which
        // stays empty during the loop.
        String[] said = {"产品名称不能为空", "条码不能为空", "条码不能为空", "小包装单位名称不能为空", "大包装单位名称不能为空",
                "进价不能为空", "售价不能为空", "装箱数量不能为空"};
        // Step i types field i (except at i = 0) and then expects the message for the next empty
        // field. For example, at i = 1 the name is filled, so the barcode message follows.
        for (int i = 0; i < fill.length; i++) {
            // Step 1 types the name of the seeded product, so the later duplicate-name refusal can
            // be reached. Every other field gets "1".
            if (i > 0) type(d, fill[i], i == 1 ? "啤酒" : "1");
            submit.performClick();
            assertEquals(said[i], toast());
        }
        // With the pack filled, the form still lacks the stock, and the client answers with a
        // generic "incomplete" toast.
        type(d, R.id.product_update_pack, "6");
        submit.performClick();
        waitForToast("填写不完整");
        // A stock of "0" counts as filled, so the form is sent and the server checks the name.
        type(d, R.id.product_update_stock, "0");
        submit.performClick();
        // The name matches the seeded product, so the server refuses it as already in use.
        waitForToast("产品名称已经被使用了,请使用其它名称");
        // The refused add leaves the server with just the seeded product.
        assertEquals(1, new JSONArray(get("/product?client=android")).length());
        d.dismiss();
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.product_name).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.product_update).performClick();
        Dialog e = ShadowDialog.getLatestDialog();
        // The edit form checks the carton barcode with its own message about both barcodes, not
        // the one the add form uses.
        type(e, R.id.product_update_carton_barcode, "");
        e.findViewById(R.id.btn_product_submit).performClick();
        assertEquals("大小包装条码不能为空", toast());
        type(e, R.id.product_update_carton_barcode, "2");
        // An empty stock in the edit form is caught as incomplete, like in the add form.
        type(e, R.id.product_update_stock, "");
        e.findViewById(R.id.btn_product_submit).performClick();
        // waitForToast is used here because the check follows earlier toasts and may not be the
        // latest toast yet.
        waitForToast("填写不完整");
        type(e, R.id.product_update_stock, "5");
        e.findViewById(R.id.btn_product_submit).performClick();
        // The values are restored to what was stored, so the server reports the save as failed or
        // unchanged.
        waitForToast("修改失败或无修改");
    }

    /** Opens sub-tab "设置" of the first tab and taps one of its entries. */
    private void openSetting(int entry) {
        // Same wait as in `openCatalogue`: the settings tab exists only once the pager has its
        // adapter.
        waitFor(() -> OverviewPage.viewPager != null && OverviewPage.viewPager.getAdapter() != null);
        tap(OverviewPage.viewPager.getRootView(), "设置");
        // `entry` is looked up in the main activity, so the settings tab must be shown before this
        // click.
        main.findViewById(entry).performClick();
    }

    @Test
    public void personalPreferencesReTheme() throws Exception {
        addProduct("啤酒", "2.5", "12", ",,,");
        startMain("demo", "demo");
        // The default text size before any preference is saved.
        assertEquals(16, MainActivity.textSizePx);
        // The personal dialog sizes its product slider from `GlobalConfig.products`, so the
        // product list must be loaded before opening it.
        waitFor(() -> GlobalConfig.products != null && GlobalConfig.products.length == 1);
        openSetting(R.id.setting_personal);
        Dialog d = ShadowDialog.getLatestDialog();
        // rows of products a new visit shows: at most one per product
        assertEquals(1, ((SeekBar) d.findViewById(R.id.sb_product_quantity)).getMax());
        ((RadioButton) d.findViewById(R.id.font_18)).setChecked(true);
        ((RadioButton) d.findViewById(R.id.personal_show_all_customer)).setChecked(true);
        ((RadioButton) d.findViewById(R.id.unit_big_small)).setChecked(true);
        // The nearby-search distance is typed in metres and stored as a number.
        type(d, R.id.near_by_search_distance, "3000");
        ((SeekBar) d.findViewById(R.id.sb_sensitive)).setProgress(1200);
        d.findViewById(R.id.btn_personal_submit).performClick();
        idle();
        Context c = main.getApplicationContext();
        // The chosen 18 button is saved as the integer font size.
        assertEquals(18, PreferenceUtils.getInt2(c, "font_size", 0));
        assertEquals(3000, PreferenceUtils.getInt2(c, "nearBySearchDistance", 0));
        // Showing all customers is stored as 1.
        assertEquals(1, PreferenceUtils.getInt2(c, "nearByShowAllCustomers", 0));
        // The two-unit choice is stored as the string "true", not as an integer.
        assertEquals("true", PreferenceUtils.getString2(c, "multiUnits", ""));
        // Slider progress 1200 is stored as 19200, so the saved value is derived from the
        // progress, not copied from it.
        assertEquals("19200", PreferenceUtils.getString2(c, "sensitive", ""));
        // The new font size takes effect in the running app without a restart.
        assertEquals(18, MainActivity.textSizePx);
    }

    @Test
    public void personalPreferencesKeepTheDistanceWhenItIsCleared() throws Exception {
        startMain("demo", "demo");
        openSetting(R.id.setting_personal);
        Dialog d = ShadowDialog.getLatestDialog();
        ((RadioButton) d.findViewById(R.id.unit_big_small)).setChecked(true);
        // Clears the distance field, so only the unit choice carries a change.
        type(d, R.id.near_by_search_distance, "");
        d.findViewById(R.id.btn_personal_submit).performClick();
        idle();
        Context c = main.getApplicationContext();
        // The default passed to `getInt2` is the same as the expected value, so this holds whether
        // the key stays unset or holds 50000. It shows an empty field does not store 0.
        assertEquals(50000, PreferenceUtils.getInt2(c, "nearBySearchDistance", 50000));
        assertEquals("true", PreferenceUtils.getString2(c, "multiUnits", ""));
    }

    /** The company's settings as the server hands them to a login. */
    private JSONObject company() throws Exception {
        // The login response carries the company's settings under "params", so logging in again
        // reads the server's current values.
        return new JSONObject(get("/index/login?client=android&name=demo&password=demo")).getJSONObject("params");
    }

    @Test
    public void companyInformationAndLogo() throws Exception {
        startMain("demo", "demo");
        openSetting(R.id.setting_parameters);
        Dialog panel = ShadowDialog.getLatestDialog();
        // The company entry opens an alert with the information form and the logo slot.
        panel.findViewById(R.id.para_company).performClick();
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        // Tapping the logo opens the photo chooser route into `LogoActivity`.
        info.findViewById(R.id.company_logo).performClick();
        // `choosePhoto` feeds a picture to `LogoActivity` and returns it, so its intent and
        // finishing state can be checked.
        Activity a = choosePhoto(LogoActivity.class);
        // The "logo" operator extra tells `LogoActivity` which kind of picture it is handling.
        assertEquals("logo", a.getIntent().getStringExtra("operator"));
        // The activity finishes on its own after the picture comes back.
        assertTrue(a.isFinishing());
        type(info, R.id.setting_company_name, "蓝山饮料有限公司");
        type(info, R.id.setting_brief_name, "蓝山");
        type(info, R.id.setting_company_address, "北京路 1 号");
        type(info, R.id.setting_company_phone, "020-1234");
        type(info, R.id.setting_company_mailbox, "a@b.example");
        // Saving sends the form and also uploads the logo chosen earlier, which produces the
        // photo-upload toast.
        info.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForToast("照片上传成功");
        // The panel shows the brief name, not the full company name.
        assertEquals("蓝山", text(panel, R.id.para_company_name_display));
        // The local settings store is updated asynchronously after the server accepts the save.
        waitFor(() -> DbHelper.getSettingValue("briefName", "").equals("蓝山"));
        assertEquals("北京路 1 号", DbHelper.getSettingValue("companyAddress", ""));
        JSONObject c = company();
        assertEquals("蓝山饮料有限公司", c.getString("companyName"));
        assertEquals("北京路 1 号", c.getString("companyAddress"));
        assertEquals("a@b.example", c.getString("mailbox"));
        // The logo lands in the product data folder under a fixed file name.
        assertTrue(get("/data/demo/product/company_logo.jpg").length() > 100);
    }

    @Test
    public void companyLocationFromCurrentPosition() throws Exception {
        // The permission is granted before login, so the location request is not blocked by a
        // permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        startMain("demo", "demo");
        openSetting(R.id.setting_parameters);
        Dialog panel = ShadowDialog.getLatestDialog();
        // Records the current toast, so the check below can show that the first attempt raised no
        // new toast.
        String before = toast();
        panel.findViewById(R.id.para_company_location).performClick();
        // Confirms the location prompt while no location is available yet.
        confirm();
        // Gives any background request time to run, so an unchanged toast and latitude mean
        // nothing was sent.
        Thread.sleep(300);
        assertEquals(before, toast());
        // With no position known, the server still holds the latitude as "0".
        assertEquals("0", company().getString("companyLatitude"));
        // Supplies a location fix; the second attempt below then saves these coordinates.
        locate(23.125, 113.25);
        panel.findViewById(R.id.para_company_location).performClick();
        confirm();
        // Waits for the local store first, then the server is checked, since both are written
        // after the request returns.
        waitFor(() -> DbHelper.getSettingValue("companyLatitude", "").equals("23.125"));
        assertEquals("23.125", company().getString("companyLatitude"));
        assertEquals("113.25", company().getString("companyLongitude"));
    }

    /** 设置 → 系统参数: the panel SettingsDialog opens. */
    private Dialog openPanel() throws Exception {
        // Logs in as demo, who may open the system-parameters panel.
        startMain("demo", "demo");
        openSetting(R.id.setting_parameters);
        return ShadowDialog.getLatestDialog();
    }

    /** Moves the slider of the latest prompt dialog and saves it. */
    private static void slide(int progress) {
        // The slider sits in an alert opened by a panel row, and that alert is the latest one.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((SeekBar) d.findViewById(R.id.seekbar)).setProgress(progress);
        // Confirming the alert sends the value to the server.
        confirm();
    }

    /** Waits until the app has stored the value the server accepted, and checks the server holds it. */
    private void saved(String key, String value) throws Exception {
        // The local setting is written only after the server accepts the value, so the test waits
        // for it before asking the server.
        waitFor(() -> DbHelper.getSettingValue(key, "").equals(value));
        // Reads the same key from the login "params", to show the server side holds the value too.
        assertEquals(value, company().getString(key));
    }

    @Test
    public void temporaryRightsWindow() throws Exception {
        Dialog panel = openPanel();
        // A fresh company shows a window of 0 hours.
        assertEquals("0小时", text(panel, R.id.para_tempright_value));
        // None of the unit words may appear as text on their own in the panel, so each unit is
        // shown only as part of a value.
        for (String unit : new String[]{"小时", "天", "米", "像素"}) {
            assertNull(unit, find(panel.getWindow().getDecorView(), unit));
        }
        panel.findViewById(R.id.para_tempright).performClick();
        // Slider position 24 is shown and saved as 48 hours, so each step is two hours.
        slide(24);
        // The panel row is updated at once with the new value.
        assertEquals("48小时", text(panel, R.id.para_tempright_value));
        saved("tempRightsTime", "48");
    }

    @Test
    public void visitRules() throws Exception {
        Dialog panel = openPanel();
        // Picking the half-month option sets the visit period to 15 days.
        pick(panel.findViewById(R.id.para_visit_period), "半月");
        assertEquals("15天", text(panel, R.id.para_visit_period_display));
        // The key is spelled "visitPeroid" as the server and the app store it.
        saved("visitPeroid", "15");
        panel.findViewById(R.id.para_visit_distance).performClick();
        // Slider position 200 is shown and saved as 300 metres, so the slider is offset from the
        // distance.
        slide(200);
        // The row shows the distance with its metre unit.
        assertEquals("300米", text(panel, R.id.para_visit_distance_value));
        saved("visitDistance", "300");
        panel.findViewById(R.id.para_visit_exclude).performClick();
        ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.customer_filter)).setText("批发部");
        confirm();
        saved("customerFilter", "批发部");
    }

    @Test
    public void photoRules() throws Exception {
        Dialog panel = openPanel();
        // The photo row opens an alert with one checkbox per photo rule.
        panel.findViewById(R.id.para_photo).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((CheckBox) d.findViewById(R.id.customer_photo_door)).setChecked(true);
        ((CheckBox) d.findViewById(R.id.attendance_photo_self)).setChecked(true);
        confirm();
        saved("customer_photo_door", "1");
        saved("attendance_photo_self", "1");
        saved("visit_photo_door", "0");
        panel.findViewById(R.id.para_photo_size).performClick();
        // Slider position 384 lands on 1024 pixels, so the slider position is not the pixel count
        // itself.
        slide(384);
        // The row shows the new size with its pixel unit.
        assertEquals("1024像素", text(panel, R.id.para_photo_size_value));
        saved("photoMaxSize", "1024");
    }

    @Test
    public void attendanceRules() throws Exception {
        Dialog panel = openPanel();
        panel.findViewById(R.id.para_attendance_time).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The first morning time starts at its default before any change.
        assertEquals("08:30", ((EditText) d.findViewById(R.id.attendance_time1a)).getText().toString());
        type(d, R.id.attendance_time1a, "09:00");
        // Clearing a time field saves an empty string for that slot. `saved` below expects it
        // under "attendanceTime6".
        type(d, R.id.attendance_time3b, "");
        type(d, R.id.attendance_distance, "200");
        ((CheckBox) d.findViewById(R.id.checkInRequest)).setChecked(true);
        ((CheckBox) d.findViewById(R.id.checkOutPosition)).setChecked(true);
        confirm();
        saved("attendanceTime1", "09:00");
        // The empty time is saved as "" rather than dropped.
        saved("attendanceTime6", "");
        saved("attendanceDistance", "200");
        saved("checkInRequest", "1");
        // The check-in position is saved as "company", although only the check-out box was ticked
        // in this dialog.
        saved("checkInPosition", "company");
        // Ticking the check-out position box allows the company or a customer location.
        saved("checkOutPosition", "companyOrCustomer");
    }

    @Test
    public void reportingDefaults() throws Exception {
        Dialog panel = openPanel();
        // The label picked in the list is saved under a code value.
        pick(panel.findViewById(R.id.para_period_begin), "本年度第一天");
        assertEquals("本年度第一天", text(panel, R.id.para_period_begin_value));
        // The server stores the code "yearFirstDay" while the row shows the label.
        saved("beginningDate", "yearFirstDay");
        // Sales amounts counted by warehouse date are stored under their own code.
        pick(panel.findViewById(R.id.para_sales_static), "按出入库日期统计");
        assertEquals("按出入库日期统计", text(panel, R.id.para_sales_static_value));
        // The code "warehouseDate" is what the server keeps for this choice.
        saved("salesAmount", "warehouseDate");
    }

    @Test
    public void databaseBackupSwitch() throws Exception {
        Dialog panel = openPanel();
        Switch sw = panel.findViewById(R.id.para_database_backup_switcher);
        // Backup by mail starts switched off for a fresh company.
        assertTrue(!sw.isChecked());
        // A click on the whole row toggles the switch and saves at once, with no confirmation.
        panel.findViewById(R.id.rl_database_backup).performClick();
        assertTrue(sw.isChecked());
        // The switch's state is saved as "1" or "0".
        saved("dbmail", "1");
        panel.findViewById(R.id.rl_database_backup).performClick();
        assertTrue(!sw.isChecked());
        saved("dbmail", "0");
    }

    /** Opens 企业信息 from the panel, types the given (id, text) pairs, saves and returns the toast. */
    private static String saveCompany(Dialog panel, Object... idText) {
        panel.findViewById(R.id.para_company).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < idText.length; i += 2) {
            ((EditText) d.findViewById((Integer) idText[i])).setText((String) idText[i + 1]);
        }
        // Confirms the company alert so its checks run.
        confirm();
        // Returns the latest toast, which is the message of the first check that failed.
        return toast();
    }

    @Test
    public void companyInformationChecks() throws Exception {
        Dialog panel = openPanel();
        // A name made only of a space counts as empty.
        assertEquals("企业名称不能为空", saveCompany(panel, R.id.setting_company_name, " "));
        // Each call reopens the form from the stored settings, so every check below sees only the
        // fields it sets.
        assertEquals("企业简称不能为空", saveCompany(panel, R.id.setting_brief_name, ""));
        // Six characters go over the five-character limit for the brief name.
        assertEquals("企业简称不能超过5个字", saveCompany(panel, R.id.setting_brief_name, "蓝山饮料公司"));
        // With no fields changed, the first check that fails is the address, so the stored company
        // has a name and brief name but no address.
        assertEquals("企业地址不能为空", saveCompany(panel));
        // Once the address is filled, the phone is the next required field.
        assertEquals("企业电话不能为空", saveCompany(panel, R.id.setting_company_address, "北京路"));
        assertEquals("企业邮箱不能为空", saveCompany(panel, R.id.setting_company_address, "北京路",
                R.id.setting_company_phone, "020"));
        // Waits and drains the looper, so any request sent by the failed saves would have finished
        // before the checks below.
        Thread.sleep(300);
        idle();
        // None of the failed saves reached the server, so the seeded company name is still there.
        assertEquals("演示公司", company().getString("companyName"));
        // The local brief name is also unchanged.
        assertEquals("演示", DbHelper.getSettingValue("briefName", ""));
    }

    @Test
    public void withoutRightsNoSystemPanelNorProductEditing() throws Exception {
        // One product is seeded, so the sales user has something to open.
        addProduct("啤酒", "2.5", "12", ",,,");
        get("/group/add?client=android&name=" + enc("业务员") + "&right[]=8&right[]=9&right[]=10");
        get("/user/add?client=android&name=sales&password=1&group_id=2&status=1");
        // Logs in as the user whose group gets only the listed right numbers.
        startMain("sales", "1");
        GridView grid = openCatalogue(1);
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.product_name).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        // Without the matching right, the detail dialog hides the edit button.
        assertEquals(View.GONE, d.findViewById(R.id.product_update).getVisibility());
        assertEquals(View.GONE, d.findViewById(R.id.product_del).getVisibility());
        d.dismiss();
        tap(OverviewPage.viewPager.getRootView(), "设置");
        // The system-parameters entry is hidden for this user.
        assertEquals(View.GONE, main.findViewById(R.id.setting_parameters).getVisibility());
        // The personal preferences stay open to every user in this test.
        assertEquals(View.VISIBLE, main.findViewById(R.id.setting_personal).getVisibility());
    }
}
