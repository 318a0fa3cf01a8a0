package com.lansafen.derick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.RadioButton;
import android.widget.TextView;

import com.lansafen.derick.customer.CustomerBase;
import com.lansafen.derick.tabs.TabbedMainPager;
import com.lansafen.derick.ui.activity.MainActivity;

import org.junit.Test;

import java.net.URLEncoder;

/** Jobs B1 (dashboard) and C1–C16 (customers). */
public class CustomerTest extends AppTest {

    /** A customer added through the server's API by user 1 (demo); returns its id. */
    private int seedCustomer(String name, String phone) throws Exception {
        String r = get("/customer/add?user_id=1&customer_name=" + URLEncoder.encode(name, "UTF-8")
                + "&address=a&contact=c&phone=" + phone + "&customer_type=1&customer_size=1&latitude=30&longitude=120");
        return new org.json.JSONObject(r).getInt("insert_id");
    }

    /** Opens T2 and returns its sub-page at the index, after a pull to refresh has loaded the list. */
    private CustomerBase customerPage(int index) {
        ((RadioButton) MainActivity.tabGroup.findViewById(R.id.rb_customer)).setChecked(true);
        TabbedMainPager.viewPager.setCurrentItem(index);
        CustomerBase page = (CustomerBase) TabbedMainPager.pagers.get(index);
        CustomerBase.customers = null;
        page.listView.setRefreshing();
        waitFor(() -> CustomerBase.customers != null);
        return page;
    }

    @Test
    public void browseCustomers() throws Exception {
        seedCustomer("甲店", "13800000001");
        seedCustomer("乙店", "13800000002");
        startMain("demo", "demo");
        CustomerBase page = customerPage(0);
        assertEquals(2, page.listView.getRefreshableView().getAdapter().getCount());
        TextView q = page.view.findViewById(R.id.customer_list_quantity);
        assertEquals("客户数 2   欠款额 0", q.getText().toString());
    }
}
