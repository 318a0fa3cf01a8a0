/*
 * Customer section page: createView, run from the base constructor, inflates a header with title,
 * nearby, search and add buttons plus a MagicIndicator with six tab titles, and links the
 * indicator to the ViewPager in both directions. loadData then builds six sub-pages in the same
 * order as the titles, wraps them in a new PageAdapter and restores the last selected tab. The
 * ViewPager, adapter, page list and selected index are static so other screens can reach them.
 * loadData needs createView to have set viewPager first.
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
import com.lansafen.derick.customer.CustomerBase;
import com.lansafen.derick.customer.CustomerChartPager;
import com.lansafen.derick.customer.CustomerListPager;
import com.lansafen.derick.customer.CustomerSearchPanel;
import com.lansafen.derick.customer.DebtCustomerList;
import com.lansafen.derick.customer.DebtCustomers;
import com.lansafen.derick.customer.MonthCustomerList;
import com.lansafen.derick.customer.SettledCustomers;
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

public class TabbedMainPager extends BasePager {

    private TextView titleView;

    public static ViewPager viewPager;
    public static MagicIndicator indicator;
    public static List<String> titles;
    public static PageAdapter adapter;
    /**
     * Kept across instances; onPageSelected updates it, and loadData and the title click return
     * the pager to it.
     */
    public static int currentPage;
    public static ArrayList<BasePager> pagers;
    private String briefName;

    public TabbedMainPager(Activity activity) {
        super(activity);
    }

    @Override
    public View createView() {
        View view = View.inflate(activity, R.layout.pager_viewpager, null);
        // Stored in a static field so loadData and other classes reach the same pager; each new
        // instance overwrites it.
        viewPager = view.findViewById(R.id.viewpager);
        titleView = view.findViewById(R.id.tv_title);
        // Falls back to a fixed default name when no brief name is stored.
        briefName = PreferenceUtils.getString2(activity, "briefName", "快销易");
        titleView.setText(briefName + " : 客户");
        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Switches the main tab group to the rb_tool button, then reselects the last tab
                // this page showed.
                RadioButton rb_home = MainActivity.tabGroup.findViewById(R.id.rb_tool);
                rb_home.setChecked(true);
                viewPager.setCurrentItem(currentPage);
            }
        });

        ImageView iv_nearby = view.findViewById(R.id.iv_nearby);
        iv_nearby.setVisibility(View.VISIBLE);
        iv_nearby.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RadioButton rb_visit = MainActivity.tabGroup.findViewById(R.id.rb_visit);
                rb_visit.setChecked(true);
                // Selects index 3 of VisitPage's static pager, which must already be set up when
                // this is clicked.
                VisitPage.viewPager.setCurrentItem(3);
            }
        });
        //add search
        ImageView iv_search = view.findViewById(R.id.iv_search);
        iv_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A fresh search panel is built on every click.
                CustomerSearchPanel panel = new CustomerSearchPanel(activity);
                panel.showSearchDialog(activity);
            }
        });
        //add add
        ImageView iv_add = view.findViewById(R.id.iv_add);
        iv_add.setVisibility(View.VISIBLE);
        iv_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CustomerBase cb = new CustomerBase(activity);
                cb.showAddDialog(activity);
            }
        });
        //add tabs
        titles = new ArrayList<>();
        titles.add("列表");
        titles.add("欠款");
        titles.add("活跃");
        titles.add("冻结");
        titles.add("异常");
        titles.add("图表");
        //add indicator
        indicator = view.findViewById(R.id.magic_indicator);
        CommonNavigator commonNavigator = new CommonNavigator(activity);
        commonNavigator.setAdapter(new CommonNavigatorAdapter() {
            @Override
            public int getCount() {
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
                SimplePagerTitleView titleView = new SimplePagerTitleView(context);
                titleView.setText(titles.get(index));
                titleView.setNormalColor(Color.parseColor("#555555"));
                titleView.setSelectedColor(Color.parseColor("#ff5000"));
                titleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        //点击item的时候联动ViewPager
                        viewPager.setCurrentItem(index);
                    }
                });
                return titleView;
            }
        });
        indicator.setNavigator(commonNavigator);
        //利用viewPager这个小助手联动各种布局
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                indicator.onPageScrollStateChanged(state);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                indicator.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                indicator.onPageSelected(position);
                currentPage = position;
            }
        });
        return view;
    }

    @Override
    //view pager setup
    public void loadData() {
        // Every call builds new sub-page objects and a new adapter and replaces the static list,
        // so the sub-pages start from scratch each time.
        pagers = new ArrayList<>();
        pagers.add(new MonthCustomerList(activity));
        pagers.add(new DebtCustomerList(activity));
        pagers.add(new CustomerListPager(activity));
        pagers.add(new DebtCustomers(activity));
        pagers.add(new SettledCustomers(activity));
        pagers.add(new CustomerChartPager(activity));
        adapter = new PageAdapter(pagers);
        viewPager.setAdapter(adapter);
        // Called after setAdapter so the restored index falls within the new adapter's six pages;
        // it starts at 0.
        viewPager.setCurrentItem(currentPage);
    }
}
