/*
 * Stand-in for androidx.viewpager's PagerAdapter, which no registry here serves: the base class a
 * ViewPager takes its pages from. A subclass gives the page count, makes a page for a position
 * (adding its view to the container), destroys it again, and says which view belongs to which page
 * object. Written from the project's callers (TitleListActivity's BannerAdapter and the
 * InfinitePagerAdapter that wraps one).
 */
package androidx.viewpager.widget;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.ViewGroup;
import android.view.View;

public abstract class PagerAdapter {

    /** getItemPosition: the page stays where it is. */
    public static final int POSITION_UNCHANGED = -1;
    /** getItemPosition: the page is gone from the data set. */
    public static final int POSITION_NONE = -2;

    private final DataSetObservable observable = new DataSetObservable();

    /** Number of pages. */
    public abstract int getCount();

    /** True when the view is the page view of the object instantiateItem returned. */
    public abstract boolean isViewFromObject(View view, Object object);

    /** Called before the pager changes which pages exist. */
    public void startUpdate(ViewGroup container) {
    }

    /**
     * Makes the page for position, adds its view to the container and returns an object that
     * stands for the page (often the view itself).
     */
    public Object instantiateItem(ViewGroup container, int position) {
        throw new UnsupportedOperationException(
                getClass().getName() + " does not implement instantiateItem(ViewGroup, int)");
    }

    /** Removes the page made for position; the pager removes a view the adapter leaves behind. */
    public void destroyItem(ViewGroup container, int position, Object object) {
        throw new UnsupportedOperationException(
                getClass().getName() + " does not implement destroyItem(ViewGroup, int, Object)");
    }

    /** Tells the adapter which page is the one shown. */
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
    }

    /** Called after the pager has finished changing which pages exist. */
    public void finishUpdate(ViewGroup container) {
    }

    /**
     * After notifyDataSetChanged: the new position of the page object, POSITION_UNCHANGED, or
     * POSITION_NONE. The default keeps every page where it is.
     */
    public int getItemPosition(Object object) {
        return POSITION_UNCHANGED;
    }

    /** Tells the pager (and any other observer) that the data changed. */
    public void notifyDataSetChanged() {
        observable.notifyChanged();
    }

    public void registerDataSetObserver(DataSetObserver observer) {
        observable.registerObserver(observer);
    }

    public void unregisterDataSetObserver(DataSetObserver observer) {
        observable.unregisterObserver(observer);
    }
}
