/*
 * Builds the sales tab: a header with the short name and a fixed label, search and nearby icons,
 * and a six-entry title strip linked to a ViewPager. createView inflates the layout, assigns the
 * static viewPager and links the strip and the pager both ways. loadData later fills the pager and
 * reopens the static selectedPage, so createView must run first. Unlike the overview tab, it has
 * no add button and keeps no reference to its adapter.
 */
package com.lansafen.derick.tabs;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.lansafen.derick.R;
import com.lansafen.derick.app.BasePager;
import com.lansafen.derick.customer.CustomerSearchPanel;
import com.lansafen.derick.order.OrderProductsPager;
import com.lansafen.derick.order.SalesChartPager;
import com.lansafen.derick.order.SalesListPager;
import com.lansafen.derick.order.SalesPayDuePager;
import com.lansafen.derick.order.SalesPayOverDuePager;
import com.lansafen.derick.order.SalesPayPager;
import com.lansafen.derick.ui.activity.MainActivity;
import com.lansafen.derick.util.PreferenceUtils;

import java.util.ArrayList;
import java.util.List;

import net.lucode.hackware.magicindicator.MagicIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.TriangularPagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.SimplePagerTitleView;

/**
 * Sales tab with six sub-pages under a title strip. Entries in titles and the list built in
 * loadData are matched by index, so both must change together.
 */
public class SalesPage extends BasePager {
    /**
     * Static so other tabs can reach this pager. It is reassigned every time createView runs.
     */
    public static ViewPager viewPager;
    private MagicIndicator magicIndicator;
    private List<String> titles;
    /**
     * Static, so the last recorded sub-page outlives this instance and loadData reopens it. It
     * starts at 0.
     */
    public static int selectedPage;
    private TextView titleView;

    private String briefName;

    public SalesPage(Activity activity) {
        super(activity);
    }

    @Override
    public View createView() {
        // Inflates the same layout that OverviewPage and VisitPage use.
        View view = View.inflate(activity, R.layout.pager_viewpager, null);
        // This is the only assignment. loadData and the click handlers use it, so each of them
        // needs createView to have run.
        viewPager = view.findViewById(R.id.viewpager);

        ImageView searchIcon = view.findViewById(R.id.iv_search);
        searchIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click builds a new search panel, as in the other tabs.
                new CustomerSearchPanel(activity).showSearchDialog(activity);

            }
        });

        titleView = view.findViewById(R.id.tv_title);
        // Read from PreferenceUtils, with the literal as the default. OverviewPage reads briefName
        // from DbHelper instead.
        briefName = PreferenceUtils.getString2(activity, "briefName", "快销易");
        // briefName is followed by a fixed label, not by the user name as in OverviewPage.
        titleView.setText(briefName + " : " + "销售");
        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checking rb_tool in the static MainActivity.tabGroup selects that main tab. This
                // tab's own pager is then moved to its recorded page.
                RadioButton rb = MainActivity.tabGroup.findViewById(R.id.rb_tool);
                rb.setChecked(true);
                viewPager.setCurrentItem(selectedPage);
            }
        });
        //show visit page
        ImageView nearbyIcon = view.findViewById(R.id.iv_nearby);
        nearbyIcon.setVisibility(View.VISIBLE);
        nearbyIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RadioButton rb = MainActivity.tabGroup.findViewById(R.id.rb_visit);
                rb.setChecked(true);
                // Index 3 is NearbyCustomerPager in VisitPage's list. VisitPage.viewPager is only
                // assigned in VisitPage.createView, so that must have run before this click.
                VisitPage.viewPager.setCurrentItem(3);
            }
        });

        // The label at each index must name the pager at the same index in loadData. For example,
        // index 4 sits over OrderProductsPager.
        titles = new ArrayList<>();
        titles.add("列表");
        titles.add("收款");
        titles.add("欠款");
        titles.add("逾期");
        titles.add("产品");
        titles.add("图表");
        magicIndicator = (MagicIndicator) view.findViewById(R.id.magic_indicator);
        CommonNavigator commonNavigator = new CommonNavigator(activity);

        commonNavigator.setAdapter(new CommonNavigatorAdapter() {
            @Override
            public int getCount() {
                // Returns 0 only while titles is null. titles is filled just above, so here it
                // returns 6.
                return titles == null ? 0 : titles.size();
            }

            @Override
            public IPagerIndicator getIndicator(Context context) {
                TriangularPagerIndicator indicator = new TriangularPagerIndicator(context);
                indicator.setLineColor(Color.parseColor("#ff5000"));
                return indicator;
            }

            @Override
            public IPagerTitleView getTitleView(Context context, final int index) {
                // This local titleView hides the header field of the same name.
                SimplePagerTitleView titleView = new SimplePagerTitleView(context);
                titleView.setText(titles.get(index));
                titleView.setNormalColor(Color.parseColor("#555555"));
                titleView.setSelectedColor(Color.parseColor("#ff5000"));
                // Because index is final, each label's handler moves to its own page. For example,
                // the second label goes to index 1, SalesPayPager.
                titleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        viewPager.setCurrentItem(index);
                    }
                });
                return titleView;
            }
        });
        magicIndicator.setNavigator(commonNavigator);
        // keeps the indicator in step with the pager
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                magicIndicator.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                magicIndicator.onPageSelected(position);
                // This is the only place selectedPage changes. The title click and loadData read
                // it back.
                selectedPage = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                magicIndicator.onPageScrollStateChanged(state);
            }
        });
        return view;
    }

    @Override
    public void loadData() {
        // Each call builds new pagers, in the same order as titles.
        ArrayList<BasePager> list = new ArrayList<>();
        list.add(new SalesListPager(activity));
        list.add(new SalesPayPager(activity));
        list.add(new SalesPayDuePager(activity));
        list.add(new SalesPayOverDuePager(activity));
        list.add(new OrderProductsPager(activity));
        list.add(new SalesChartPager(activity));

        // No reference to this adapter is kept, whereas OverviewPage and VisitPage store theirs in
        // a static field.
        viewPager.setAdapter(new PageAdapter(list));
        // Restores the last page that onPageSelected recorded. Since the field is static, this can
        // be a value set through an earlier instance. For example, 5 reopens SalesChartPager.
        viewPager.setCurrentItem(selectedPage);
    }

}
