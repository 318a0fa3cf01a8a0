package com.lansafen.derick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.lansafen.derick.tabs.OverviewPage;
import com.lansafen.derick.ui.activity.MainActivity;

import org.junit.Test;

/** Jobs J1–J5 (product catalogue) and K1–K9 (preferences and company settings). */
public class ProductSettingsTest extends AppTest {

    /** Taps the first visible view under root that shows exactly this text, as a finger would. */
    private static boolean tap(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root.performClick();
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (tap(((ViewGroup) root).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /** Opens sub-tab "产品" of T1 and waits for the grid the server's products fill. */
    private GridView openCatalogue(MainActivity main, int count) {
        waitFor(() -> OverviewPage.viewPager != null && OverviewPage.viewPager.getAdapter() != null);
        assertTrue(tap(OverviewPage.viewPager.getRootView(), "产品"));
        PullToRefreshGridView grid = main.findViewById(R.id.gv_list);
        waitFor(() -> grid.getRefreshableView().getAdapter() != null
                && grid.getRefreshableView().getAdapter().getCount() == count);
        return grid.getRefreshableView();
    }

    private void addProduct(String name, String price, String ratio, String photo) throws Exception {
        get("/product/add?client=android&name=" + enc(name) + "&type=1&status=1&barcode=1&carton_barcode=2&small_unit="
                + enc("瓶") + "&big_unit=" + enc("箱") + "&sale_price=" + price + "&buy_price=1&ratio=" + ratio
                + "&stock=5&photo=" + enc(photo));
    }

    private static String enc(String s) throws Exception {
        return java.net.URLEncoder.encode(s, "UTF-8");
    }

    private static String cellText(GridView grid, int position, int id) {
        ListAdapter a = grid.getAdapter();
        return ((TextView) a.getView(position, null, grid).findViewById(id)).getText().toString();
    }

    @Test
    public void browseCatalogue() throws Exception {
        addProduct("啤酒", "2.5", "12", ",,,");
        addProduct("可乐", "2.45", "10", ",,,");
        MainActivity main = startMain("demo", "demo");
        GridView grid = openCatalogue(main, 2);
        assertEquals("啤酒", cellText(grid, 0, R.id.product_name));
        assertEquals("30元/箱", cellText(grid, 0, R.id.product_sell_price));
        assertEquals("25元/箱", cellText(grid, 1, R.id.product_sell_price));
    }
}
