/*
 * Purchasing section page built like the customer page: createView inflates the same layout, wires
 * the title, search and add buttons, and links a MagicIndicator of seven titles to the ViewPager
 * both ways. loadData builds seven sub-pages in title order, installs a new PageAdapter and
 * returns to the last tab. The add button only appears while the fifth tab is selected, where it
 * opens a supplier add dialog. Unlike the customer page, the titles, indicator and page list are
 * not static; only the pager, adapter and selected index are shared.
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
import com.lansafen.derick.purchase.PurchaseChartPager;
import com.lansafen.derick.purchase.PurchaseListPager;
import com.lansafen.derick.purchase.PurchaseOverDuePager;
import com.lansafen.derick.purchase.PurchasePayDonePager;
import com.lansafen.derick.purchase.PurchasePayDuePager;
import com.lansafen.derick.purchase.PurchaseProductsPager;
import com.lansafen.derick.purchase.SupplierPage;
import com.lansafen.derick.purchase.SupplierSearchDialog;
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

public class TabbedSecondPager extends BasePager {
    private TextView titleView;
    private MagicIndicator indicator;
    private List<String> titles;
    public static ViewPager viewPager;
    public static PageAdapter adapter;
    /**
     * Static, so it outlives this instance; onPageSelected updates it and loadData restores it.
     */
    public static int currentPage;
    private String briefName;
    /**
     * Set in createView and shown or hidden only from onPageSelected.
     */
    private ImageView addButton;

    public TabbedSecondPager(Activity activity) {
        super(activity);
    }

    @Override
    public View createView() {
        View view = View.inflate(activity, R.layout.pager_viewpager, null);
        // Assigned to a static field, so each new instance redirects other users of
        // TabbedSecondPager.viewPager to its own pager.
        viewPager = view.findViewById(R.id.viewpager);

        //add search
        ImageView iv_search = view.findViewById(R.id.iv_search);
        iv_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SupplierSearchDialog dialog = new SupplierSearchDialog(activity);
                dialog.showSearchDialog(activity);
            }
        });
        //add add
        addButton = view.findViewById(R.id.iv_add);

        titleView = view.findViewById(R.id.tv_title);
        // Uses the stored brief name, or a fixed default when none exists.
        briefName = PreferenceUtils.getString2(activity, "briefName", "快销易");
        titleView.setText(briefName + " : 采购");
        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Moves the main tab group to rb_tool and reselects this pager's last tab.
                RadioButton rb_home = MainActivity.tabGroup.findViewById(R.id.rb_tool);
                rb_home.setChecked(true);
                viewPager.setCurrentItem(currentPage);
            }
        });
        //add tabs
        titles = new ArrayList<>();
        titles.add("列表");
        titles.add("已付");
        titles.add("待付");
        titles.add("逾期");
        titles.add("供应商");
        titles.add("产品");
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
                indicator.setLineColor(Color.parseColor("#FF5000"));
                return indicator;
            }

            @Override
            public IPagerTitleView getTitleView(Context context, final int index) {
                SimplePagerTitleView titleView = new SimplePagerTitleView(context);
                titleView.setText(titles.get(index));
                titleView.setNormalColor(Color.parseColor("#555555"));
                titleView.setSelectedColor(Color.parseColor("#FF5000"));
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
                // Position 4 is SupplierPage in loadData's list. Example: swiping from position 3
                // to 4 shows the button; moving on to 5 hides it with GONE, which also frees its
                // space.
                if (position == 4) {
                    addButton.setVisibility(View.VISIBLE);
                    // A new listener replaces the old one each time tab 4 is selected, and each
                    // click creates a fresh SupplierPage only to open its dialog.
                    addButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            SupplierPage supplier = new SupplierPage(activity);
                            supplier.showAddDialog();
                        }
                    });
                } else {
                    addButton.setVisibility(View.GONE);
                }
            }
        });
        return view;
    }

    @Override
    //view pager setup
    public void loadData() {
        // Local list: each call builds seven new sub-pages and a new static adapter, discarding
        // the previous ones.
        ArrayList<BasePager> pagers = new ArrayList<>();
        pagers.add(new PurchaseListPager(activity));
        pagers.add(new PurchasePayDonePager(activity));
        pagers.add(new PurchasePayDuePager(activity));
        pagers.add(new PurchaseOverDuePager(activity));
        pagers.add(new SupplierPage(activity));
        pagers.add(new PurchaseProductsPager(activity));
        pagers.add(new PurchaseChartPager(activity));
        adapter = new PageAdapter(pagers);
        viewPager.setAdapter(adapter);
        // Must follow setAdapter so the stored index maps onto the new seven-page adapter.
        viewPager.setCurrentItem(currentPage);
    }
}
