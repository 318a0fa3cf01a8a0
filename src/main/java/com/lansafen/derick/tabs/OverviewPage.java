/*
 * Builds the overview tab: a header with the app's short name and the user name, search and nearby
 * icons, a title strip of seven labels that drives a ViewPager, and an add button whose action
 * follows the selected sub-page. createView inflates the layout, assigns the static viewPager and
 * links the strip and the pager both ways: a title click moves the pager, and the page listener
 * passes scroll events back to the strip. loadData then fills the pager with seven pagers and
 * reopens the static selectedPage, so it depends on createView having run first. The page listener
 * is the only place in this class that sets selectedPage and the add button's visibility and click
 * action.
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
import com.lansafen.derick.settings.AboutPager;
import com.lansafen.derick.settings.AttendancePager;
import com.lansafen.derick.settings.DashboardPager;
import com.lansafen.derick.settings.ExpensePager;
import com.lansafen.derick.settings.ProductFragment;
import com.lansafen.derick.settings.SettingView;
import com.lansafen.derick.settings.TaskPager;
import com.lansafen.derick.ui.activity.MainActivity;
import com.lansafen.derick.util.DbHelper;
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
 * Overview tab with seven sub-pages and an add button whose action depends on the shown page.
 * Indices in titles, in loadData's list and in the branches of the page callback all refer to the
 * same pages.
 */
public class OverviewPage extends BasePager {
    /**
     * Static, so every instance shares it. onPageSelected writes it, and loadData and the title
     * click read it back. It starts at 0, the dashboard page.
     */
    public static int selectedPage;
    private MagicIndicator magicIndicator;
    private List<String> titles;
    private String briefName;
    private TextView titleView;
    private ImageView addButton;
    /**
     * Static and assigned only in loadData, so it is null until then.
     */
    public static PageAdapter adapter;
    public static ViewPager viewPager;


    public OverviewPage(Activity activity) {
        super(activity);
    }

    @Override
    public View createView() {

        // Inflates the layout that all three tabs share, with no parent. Each view looked up below
        // must exist in it, or the first call on that view throws a NullPointerException.
        View view = View.inflate(activity, R.layout.pager_viewpager, null);
        // Reassigned on every createView, so the static refers to the pager of the most recently
        // built view.
        viewPager = view.findViewById(R.id.viewpager);
        titleView = view.findViewById(R.id.tv_title);
        addButton = view.findViewById(R.id.iv_add);

        // Read from DbHelper settings, with the literal as the default. SalesPage and VisitPage
        // read briefName from PreferenceUtils instead.
        briefName = DbHelper.getSettingValue("briefName", "快销易");
        // The header is briefName, a space-colon-space separator and the stored username. With no
        // stored username the text ends with the separator, as in "name : ".
        titleView.setText(briefName + " : " + PreferenceUtils.getString2(activity, "username", ""));
        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // MainActivity.tabGroup is static and must already be set. Checking rb_tool
                // selects that main tab before this pager is moved back to selectedPage.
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
                // Index 3 is NearbyCustomerPager in VisitPage's list. VisitPage.viewPager must
                // already be set by VisitPage.createView.
                VisitPage.viewPager.setCurrentItem(3);
            }
        });


        //search
        ImageView searchIcon = view.findViewById(R.id.iv_search);
        searchIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click builds a new CustomerSearchPanel and passes it the activity again for
                // its dialog.
                new CustomerSearchPanel(activity)
                        .showSearchDialog(activity);


            }
        });



        titles = new ArrayList<>();
        titles.add("概览");
        titles.add("考勤");
        titles.add("日程");
        titles.add("报销");
        titles.add("产品");
        titles.add("设置");
        titles.add("关于");
        magicIndicator = (MagicIndicator) view.findViewById(R.id.magic_indicator);
        CommonNavigator commonNavigator = new CommonNavigator(activity);

        // The navigator asks this adapter for a count, one indicator and one title view per index.
        // Because the count comes from titles, the strip has exactly as many entries as there are
        // labels.
        commonNavigator.setAdapter(new CommonNavigatorAdapter() {
            @Override
            public int getCount() {
                // Returns 0 only while titles is null. titles is filled before setAdapter, so here
                // it returns 7.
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
                // index is final, so each handler keeps its own page number. For example, clicking
                // the third label (index 2) moves the pager to TaskPager.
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
        // Each callback forwards its arguments unchanged to magicIndicator. Without this listener
        // the strip would not follow swipes.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                magicIndicator.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                magicIndicator.onPageSelected(position);
                // Stored statically so loadData and the title click can restore this page.
                selectedPage = position;

                // the add button opens the dialog of the selected page
                if (position == 1) {
                    // Indices match loadData: 1 AttendancePager, 2 TaskPager, 3 ExpensePager, 4
                    // ProductFragment. Each click builds a new pager only to open its dialog, not
                    // the instance held by adapter.
                    addButton.setVisibility(View.VISIBLE);
                    // Replaces any listener set by an earlier selection, because a view holds only
                    // one click listener.
                    addButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            new AttendancePager(activity).showPunchDialog();
                        }
                    });
                }
                if (position == 2) {
                    addButton.setVisibility(View.VISIBLE);
                    addButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            new TaskPager(activity).showAddDialog();
                        }
                    });
                }
                if (position == 3) {
                    addButton.setVisibility(View.VISIBLE);
                    addButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            new ExpensePager(activity).showAddDialog();
                        }
                    });
                }
                if (position == 4) {
                    addButton.setVisibility(View.VISIBLE);
                    addButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            new ProductFragment(activity).showAddDialog();
                        }
                    });
                }
                //hide
                if (position == 0 || position == 5 || position == 6) {
                    // Only the visibility changes here. The listener from the last of pages 1 to 4
                    // stays attached, but a GONE button gets no clicks. For example, moving from
                    // page 3 to page 5 hides a button that is still wired to ExpensePager.
                    addButton.setVisibility(View.GONE);
                }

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
        // The order must match titles, from dashboard at index 0 to about at index 6. Swapping
        // entries would put the wrong page under a label and send the add button to the wrong
        // dialog.
        ArrayList<BasePager> list = new ArrayList<>();
        list.add(new DashboardPager(activity));
        list.add(new AttendancePager(activity));
        list.add(new TaskPager(activity));
        list.add(new ExpensePager(activity));
        list.add(new ProductFragment(activity));
        list.add(new SettingView(activity));
        list.add(new AboutPager(activity));

        // Each call makes a new adapter and new pagers, which replace the ones from any earlier
        // call.
        adapter = new PageAdapter(list);
        viewPager.setAdapter(adapter);

        // Each load also selects the rb_tool main tab, then restores the last recorded sub-page.
        // For example, a stored 3 reopens ExpensePager.
        RadioButton rb = MainActivity.tabGroup.findViewById(R.id.rb_tool);
        rb.setChecked(true);
        viewPager.setCurrentItem(selectedPage);
    }
}
