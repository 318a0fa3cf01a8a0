/*
 * Base for swipeable pages: the constructor records the activity in a static field every page
 * shares, builds the view through the overridable createView, then gets a FileCache helper. The
 * nested PageAdapter shows these views in a ViewPager and calls loadData each time a page is
 * attached.
 */
package com.lansafen.derick.app;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.lansafen.derick.R;
import com.lansafen.derick.util.DbHelper;
import com.lansafen.derick.util.FileCache;

import java.util.ArrayList;

import org.xutils.DbManager;
import org.xutils.x;

/**
 * 界面的基类
 */
public class BasePager {
    public View view;
    public static Activity activity;
    static DbManager.DaoConfig daoConfig = DbHelper.createDaoConfig();
    /**
     * Created once when the class loads and shared by every page and subclass.
     */
    protected static DbManager db = x.getDb(daoConfig);
    protected FileCache helper;

    public BasePager(Activity activity) {
        BasePager.activity = activity;
        // Runs inside the base constructor, so a subclass override executes before that subclass's
        // own field initializers.
        view = createView();
        helper = FileCache.get(BasePager.activity);
    }

    public View createView() {
        return View.inflate(activity, R.layout.pager_base, null);
    }


    public void loadData() {

    }

    /**
     * The type Pager adapter.
     */
    public class PageAdapter extends PagerAdapter {
        private ArrayList<BasePager> pages;
        private int skipCount = 0;

        /**
         * Instantiates a new Pager adapter.
         *
         * @param pages the pages
         */
        public PageAdapter(ArrayList<BasePager> pages) {
            this.pages = pages;
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // after notifyDataSetChanged, report each page as changed so it is rebuilt
            if (skipCount > 0) {
                skipCount--;
                return POSITION_NONE;
            }
            return super.getItemPosition(object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            BasePager basePager = pages.get(position);
            View view = basePager.view;
            container.addView(view);
            // Runs on every attach, so a page re-instantiated after notifyDataSetChanged reloads
            // its data.
            basePager.loadData();
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The identity check holds because instantiateItem returns the page's view itself as
            // the key.
            return view == object;
        }

        @Override
        public void notifyDataSetChanged() {
            // Example: with 6 pages, the next 6 getItemPosition calls return POSITION_NONE, so the
            // ViewPager drops those pages and instantiates them again.
            skipCount = getCount();
            super.notifyDataSetChanged();
        }

    }
}
