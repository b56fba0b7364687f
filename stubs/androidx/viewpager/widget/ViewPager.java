/*
 * Stand-in for androidx.viewpager's ViewPager, which no registry here serves: a FrameLayout that
 * shows one page of its PagerAdapter at a time. The shown page is instantiated into the pager, the
 * page it replaces is destroyed (and its view removed if the adapter leaves it behind), a
 * horizontal swipe moves to the next or previous page, and OnPageChangeListeners hear about every
 * change. There is no sliding animation and no offscreen page cache. Inflatable from XML; the
 * project's InfiniteViewPager extends it.
 */
package androidx.viewpager.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class ViewPager extends FrameLayout {

    public static final int SCROLL_STATE_IDLE = 0;
    public static final int SCROLL_STATE_DRAGGING = 1;
    public static final int SCROLL_STATE_SETTLING = 2;

    /** Callbacks for page changes. */
    public interface OnPageChangeListener {
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        void onPageSelected(int position);

        void onPageScrollStateChanged(int state);
    }

    private PagerAdapter adapter;

    private int curItem;
    /** The page object shown now, and the position it was instantiated for. */
    private Object curObject;
    private int curObjectPos;

    private final List<OnPageChangeListener> listeners = new ArrayList<>();
    private OnPageChangeListener singleListener;
    private int scrollState = SCROLL_STATE_IDLE;

    private final int touchSlop;
    private float downX;
    private float downY;
    private boolean dragging;

    public ViewPager(Context context) {
        this(context, null);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    // ---------------------------------------------------------------- adapter

    public void setAdapter(PagerAdapter newAdapter) {
        if (adapter != null) {
            if (curObject != null) {
                destroyPage(curObjectPos, curObject);
            }
            removeAllViews();
        }
        adapter = newAdapter;
        curItem = 0;
        if (adapter != null) {
            populate();
        }
    }

    public PagerAdapter getAdapter() {
        return adapter;
    }

    // ---------------------------------------------------------------- current page

    public int getCurrentItem() {
        return curItem;
    }

    /** Moves to the page; as a smooth move once the pager has been laid out. */
    public void setCurrentItem(int item) {
        setCurrentItem(item, isLaidOut());
    }

    /**
     * Moves to the page. smoothScroll only changes the scroll-state callbacks (SETTLING, then
     * IDLE); the page is swapped at once.
     */
    public void setCurrentItem(int item, boolean smoothScroll) {
        if (adapter == null || adapter.getCount() <= 0) {
            return;
        }
        int count = adapter.getCount();
        if (item < 0) {
            item = 0;
        } else if (item >= count) {
            item = count - 1;
        }
        boolean changed = item != curItem;
        if (!changed && curObject != null) {
            return;
        }
        if (smoothScroll && changed) {
            setScrollState(SCROLL_STATE_SETTLING);
        }
        curItem = item;
        populate();
        if (changed) {
            dispatchPageSelected(item);
        }
        dispatchPageScrolled(item, 0f, 0);
        setScrollState(SCROLL_STATE_IDLE);
    }

    // ---------------------------------------------------------------- listeners

    public void addOnPageChangeListener(OnPageChangeListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeOnPageChangeListener(OnPageChangeListener listener) {
        listeners.remove(listener);
    }

    /** The older single-listener form; it is called along with the added listeners. */
    @Deprecated
    public void setOnPageChangeListener(OnPageChangeListener listener) {
        singleListener = listener;
    }

    private List<OnPageChangeListener> allListeners() {
        List<OnPageChangeListener> all = new ArrayList<>(listeners);
        if (singleListener != null) {
            all.add(singleListener);
        }
        return all;
    }

    private void dispatchPageSelected(int position) {
        for (OnPageChangeListener l : allListeners()) {
            l.onPageSelected(position);
        }
    }

    private void dispatchPageScrolled(int position, float offset, int offsetPixels) {
        for (OnPageChangeListener l : allListeners()) {
            l.onPageScrolled(position, offset, offsetPixels);
        }
    }

    private void setScrollState(int state) {
        if (scrollState == state) {
            return;
        }
        scrollState = state;
        for (OnPageChangeListener l : allListeners()) {
            l.onPageScrollStateChanged(state);
        }
    }

    // ---------------------------------------------------------------- pages

    /** Makes sure exactly the page for curItem is instantiated. */
    private void populate() {
        if (adapter == null) {
            return;
        }
        int count = adapter.getCount();
        if (curObject != null && (curObjectPos != curItem || curItem >= count)) {
            destroyPage(curObjectPos, curObject);
        }
        if (curObject == null && curItem >= 0 && curItem < count) {
            curObject = adapter.instantiateItem(this, curItem);
            curObjectPos = curItem;
        }
    }

    /** Lets the adapter destroy the page, then removes any of its views still in the pager. */
    private void destroyPage(int position, Object object) {
        adapter.destroyItem(this, position, object);
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (adapter.isViewFromObject(child, object)) {
                removeViewAt(i);
            }
        }
        if (object == curObject) {
            curObject = null;
        }
    }

    // ---------------------------------------------------------------- swipe

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                checkStartDrag(ev);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
            default:
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (adapter == null || adapter.getCount() == 0) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                checkStartDrag(ev);
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    dragging = false;
                    float dx = ev.getX() - downX;
                    int target = dx < 0 ? curItem + 1 : curItem - 1;
                    if (target >= 0 && target < adapter.getCount()) {
                        setCurrentItem(target, true);
                    } else {
                        setScrollState(SCROLL_STATE_IDLE);
                    }
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                setScrollState(SCROLL_STATE_IDLE);
                return true;
            default:
                return true;
        }
    }

    private void checkStartDrag(MotionEvent ev) {
        if (dragging) {
            return;
        }
        float dx = Math.abs(ev.getX() - downX);
        float dy = Math.abs(ev.getY() - downY);
        if (dx > touchSlop && dx > dy) {
            dragging = true;
            ViewParent parent = getParent();
            if (parent != null) {
                parent.requestDisallowInterceptTouchEvent(true);
            }
            setScrollState(SCROLL_STATE_DRAGGING);
        }
    }
}
