/*
 * Builds a vertical popup menu with one clickable row per id and wraps it in a PopupWindow that
 * closes on touches outside it. getLayout creates the rows, each carrying its id and the shared
 * click listener, so that listener tells rows apart by view id; build only adds the window and its
 * dismissal behaviour.
 */
package udk.android.visangviewer.view;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.visang.smart_teaching.R;

import udk.android.visangviewer.conf.LayoutConfig;

public class ListPopupMenu {
    
    
    public static PopupWindow build(Context context, int[] drawables, int[] ids, View.OnClickListener onClickListener, String mode){
    
        final View layout = ListPopupMenu.getLayout(context, drawables, ids, onClickListener, mode);
        final PopupWindow pw = new PopupWindow(layout, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Makes the window receive touches outside its bounds, which reach the content view's
        // listener below as ACTION_OUTSIDE.
        pw.setOutsideTouchable(true);
        pw.getContentView().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    pw.dismiss();
                }
                // Returning false leaves the event unconsumed, so rows still get their normal
                // touch and click handling.
                return false;
            }
        });
        return pw;
    }
    
    
    public static View getLayout(Context context, int[] drawables, int[] ids, View.OnClickListener onClickListener, String mode){
        final int screenPadding = LayoutConfig.getDipToPixel(context, 1);
        
        final LinearLayout mainlayout = new LinearLayout(context);
        mainlayout.setOrientation(LinearLayout.VERTICAL);
        
        final int h_padding = LayoutConfig.getDipToPixel(context, 12);
        final int v_padding = LayoutConfig.getDipToPixel(context, 10);
        
        // Rows follow the order of ids; an empty array yields a layout with no children.
        for(int i=0; i<ids.length; i++){
            // A tinted layout with no children is inserted just before the last row, so it sits
            // between that row and the rest; with a single id it precedes that only row.
            if(i == ids.length-1){
                // deletemenu
                final LinearLayout titlelayout = new LinearLayout(context);
                titlelayout.setOrientation(LinearLayout.VERTICAL);
                titlelayout.setBackgroundColor(0xFFA0DCFF);
                mainlayout.addView(titlelayout);
            }
            final LinearLayout buttonlayout = new LinearLayout(context);
            // The id lets the one shared listener distinguish rows through View.getId().
            buttonlayout.setId(ids[i]);
            buttonlayout.setOrientation(LinearLayout.HORIZONTAL);
            buttonlayout.setGravity(Gravity.CENTER_VERTICAL);
            buttonlayout.setPadding(h_padding, v_padding, h_padding, v_padding);
            // Only the first row depends on mode: "board" picks the name-change background and any
            // other value the link-change one; a first row that is also the last is the delete row.
            // mode must be non-null whenever ids has more than one row.
            if(i == 0 && i < ids.length-1){
                if(mode.equals("board")){
                    buttonlayout.setBackgroundResource(R.drawable.popup_board_namechange);
                }else{
                    buttonlayout.setBackgroundResource(R.drawable.popup_link_linkchange);
                }
            }else{
                buttonlayout.setBackgroundResource(R.drawable.popup_board_delete);
            }
            buttonlayout.setOnClickListener(onClickListener);
            mainlayout.addView(buttonlayout);
        }
    
        return mainlayout;
    }
}
