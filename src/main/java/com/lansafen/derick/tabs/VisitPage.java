/*
 * Builds the visit tab: a header with the short name and a fixed label, a search icon, a nearby
 * icon that jumps within this tab, and a five-entry title strip linked to a ViewPager. createView
 * inflates the layout, assigns the static viewPager that SalesPage and OverviewPage also drive,
 * and links the strip and the pager both ways. loadData fills the pager, stores its adapter in a
 * static field for the nearby icon, and reopens the static selectedPage, so createView must run
 * before it.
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
import com.lansafen.derick.visit.NearbyCustomerPager;
import com.lansafen.derick.visit.OverdueCustomerPager;
import com.lansafen.derick.visit.PeriodCustomerPager;
import com.lansafen.derick.visit.VisitChartPager;
import com.lansafen.derick.visit.VisitListPager;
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
 * Visit tab with five sub-pages. Entries in titles and loadData's list are matched by index. Index
 * 3 (NearbyCustomerPager) is also opened directly from SalesPage and OverviewPage.
 */
public class VisitPage extends BasePager {
    /**
     * Static so SalesPage and OverviewPage can switch it to the nearby page. It is assigned only
     * in createView.
     */
    public static ViewPager viewPager;
    private MagicIndicator magicIndicator;
    private List<String> titles;
    /**
     * Static, so all instances share it, and a page chosen in one view is reopened by a later
     * loadData. It starts at 0, the first entry, VisitListPager.
     */
    public static int selectedPage;
    private TextView titleView;

    private String briefName;
    /**
     * Static and assigned in loadData. The nearby icon uses it, so loadData must run before that
     * click.
     */
    public static PageAdapter adapter;


    public VisitPage(Activity activity) {
        super(activity);

    }

    @Override
    public View createView() {
        // Inflates the same layout that OverviewPage and SalesPage use.
        View view = View.inflate(activity, R.layout.pager_viewpager, null);
        viewPager = view.findViewById(R.id.viewpager);
        ImageView searchIcon = view.findViewById(R.id.iv_search);
        searchIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click builds a new search panel, as in the other tabs.
                new CustomerSearchPanel(activity).showSearchDialog(activity);

            }
        });

        //show nearby page
        ImageView nearbyIcon = view.findViewById(R.id.iv_nearby);
        // In this tab the nearby icon stays within the same pager instead of switching main tabs.
        nearbyIcon.setVisibility(View.VISIBLE);
        nearbyIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // adapter is null until loadData runs. notifyDataSetChanged is called before the switch to
                // index 3.
                adapter.notifyDataSetChanged();

                //select
                viewPager.setCurrentItem(3);
            }
        });

        titleView = view.findViewById(R.id.tv_title);
        // Read from PreferenceUtils, as in SalesPage, with the literal as the default.
        briefName = PreferenceUtils.getString2(activity, "briefName", "快销易");
        titleView.setText(briefName + " : " + "拜访");
        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selects the rb_tool main tab through the static MainActivity.tabGroup, then
                // moves this pager to its recorded page.
                RadioButton rb = MainActivity.tabGroup.findViewById(R.id.rb_tool);
                rb.setChecked(true);
                viewPager.setCurrentItem(selectedPage);
            }
        });



        // The fourth label, at index 3, must stay over NearbyCustomerPager, because three click
        // handlers select that page by number.
        titles = new ArrayList<>();
        titles.add("已访");
        titles.add("未访");
        titles.add("逾期");
        titles.add("附近");
        titles.add("图表");
        magicIndicator = (MagicIndicator) view.findViewById(R.id.magic_indicator);
        CommonNavigator commonNavigator = new CommonNavigator(activity);

        commonNavigator.setAdapter(new CommonNavigatorAdapter() {
            @Override
            public int getCount() {
                // Returns 0 only while titles is null. titles is filled just above, so here it
                // returns 5.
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
                // Because index is final, each handler keeps its own page. For example, the third
                // label (index 2) opens OverdueCustomerPager.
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
                // This is the only place selectedPage changes. loadData and the title click read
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
        // Each call builds new pagers. Their order must match titles.
        ArrayList<BasePager> list = new ArrayList<>();
        list.add(new VisitListPager(activity));
        list.add(new PeriodCustomerPager(activity));
        list.add(new OverdueCustomerPager(activity));
        list.add(new NearbyCustomerPager(activity));
        list.add(new VisitChartPager(activity));

        // Replaces any earlier adapter in the static field, so the nearby icon notifies the
        // adapter that the pager now shows.
        adapter = new PageAdapter(list);
        viewPager.setAdapter(adapter);
        // Restores the last recorded page. For example, a stored 4 reopens VisitChartPager.
        viewPager.setCurrentItem(selectedPage);
    }

}
