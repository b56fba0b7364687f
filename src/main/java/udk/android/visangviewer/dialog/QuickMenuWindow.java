/*
 * Builds a popup from a custom view or an inflated layout, shows it invisibly on the activity's
 * frame_layout so it gets laid out, then dismisses it so its size can be read. Measuring runs on
 * the handler with 50 ms retries: init1 waits for the frame layout to be attached and init2 waits
 * for a non-zero height. In every outcome inited ends up true, and postDelayed holds queued work
 * until then. showAtLocation and showAsDropDown swap in a new popup for the given view. dismiss
 * clears it, after which the getters return 0, GONE, null or false.
 */
package udk.android.visangviewer.dialog;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import com.visang.smart_teaching.R;

import udk.android.visangviewer.utils.LogEx;

public class QuickMenuWindow {

	private Handler handler;
	private Activity activity;
	private Context context;
    private PopupWindow popupWindow = null;
    private int resourceId = 0;

    public QuickMenuWindow(Handler handler, Activity activity, ViewGroup parent, Integer resourceId, View customView) {

        if (popupWindow != null)
            popupWindow.dismiss();

    	this.handler = handler;
		this.activity = activity;
		context = activity;
    	// A null resourceId leaves the field at 0, so getResourceId reports 0.
    	if (resourceId != null) this.resourceId = resourceId;

		View contentView = customView;

        // A custom view takes precedence. The layout is inflated only when none is given;
        // attachToRoot false uses the parent for layout params without adding the view to it.
        if (contentView == null && resourceId != null) {
			LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			contentView = layoutInflater.inflate(resourceId, parent, false);
        }

		// With no view the menu counts as measured at once, and postDelayed then skips all work
		// because popupWindow stays null.
		if (contentView == null) {
			inited = true;
			return;
		}

		popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The content is hidden so the measuring show is not seen; it stays invisible until
        // setVisibility is called.
        popupWindow.getContentView().setVisibility(View.INVISIBLE);

        init1();
    }

    public int getResourceId() {
    	return resourceId;
    }

    /**
     * Field initializers run before the constructor body, so these start at 0 and false before
     * init1 runs.
     */
    private int count1 = 0;
    private int count2 = 0;
    private boolean inited = false;

    private void init1() {
        count1++;
        // count1 is incremented first, so the 21st call gives up; 20 tries at 50 ms spacing wait
        // about one second.
        if (count1 > 20 || popupWindow == null) {
        	inited = true;
        	return;
        }

        FrameLayout frameLayout = activity.findViewById(R.id.frame_layout);
        LogEx.d("count1 : " + count1 + ", frameLayout : " + frameLayout);
        // showAtLocation needs a parent that is attached to a window, which a non-null window
        // token indicates.
        if (frameLayout != null && frameLayout.getWindowToken() != null) {
            popupWindow.showAtLocation(frameLayout, Gravity.NO_GRAVITY, 0, 0);
        	init2();
        } else {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                	init1();
                }
            }, 50);
        }
    }

    private void init2() {
    	if (popupWindow == null) {
    		inited = true;
    		return;
    	}

        count2++;
        View view = popupWindow.getContentView();
    	LogEx.d("count1 : " + count2 + ", popupWindow HEIGHT : " + view.getHeight());
        // A positive height means layout has happened. The popup is dismissed but not nulled, so
        // getWidth and getHeight still return the measured size.
        if (count2 >= 20 || view.getHeight() > 0) {
        	popupWindow.dismiss();
            inited = true;
        } else {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                	init2();
                }
            }, 50);
        }
    }
    
    /**
     * Runs work once measuring is done: at once if already finished, otherwise re-checked every 50
     * ms on the handler. Null work is skipped, and so is work once the menu is dismissed.
     */
    public void postDelayed(final Runnable work) {
    	if (!inited) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                	postDelayed(work);
                }
            }, 50);
    	} else {
    		if (work != null && popupWindow != null)
    			work.run();
    	}
    }
    
    public int getWidth() {
    	if (popupWindow == null || popupWindow.getContentView() == null)
    		return 0;
    	return popupWindow.getContentView().getWidth();
    }
    
    public int getHeight() {
    	if (popupWindow == null || popupWindow.getContentView() == null)
    		return 0;
    	return popupWindow.getContentView().getHeight();
    }
    
    /**
     * Nulling the popup makes later postDelayed work skip and the getters fall back to their
     * defaults.
     */
    public void dismiss() {

        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }
    
    /**
     * The replacement popup is neither hidden nor measured, and inited is left as it was.
     */
    public void showAtLocation(final View parent, final View contentView, final int gravity, final int x, final int y) {

        dismiss();
        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.showAtLocation(parent, gravity, x, y);
    }

    public void showAsDropDown(final View anchor, final View contentView, final int x, final int y) {

    	dismiss();
    	popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.showAsDropDown(anchor, x, y);
    }

    public int getVisibility() {
        if (popupWindow != null)
            return popupWindow.getContentView().getVisibility();
        return View.GONE;
    }

    public void setVisibility(int v) {
        if (popupWindow != null)
            popupWindow.getContentView().setVisibility(v);
    }

    public View findViewById(int resourceId) {
        if (popupWindow != null)
            return popupWindow.getContentView().findViewById(resourceId);
        return null;
    }

    public boolean isShowing() {
        if (popupWindow != null)
            return popupWindow.isShowing();
        return false;
    }

}
