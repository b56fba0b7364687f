/*
 * Puts any caller-supplied view in a dialog and can hide the navigation bar while the dialog is
 * shown. Both constructors go through init, which wraps the content in a new LinearLayout that
 * becomes the dialog's content view.
 */
package udk.android.visangviewer.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class PopupDialog extends Dialog {

    /**
     * This flag is read on each onStart, so setting it before show applies to that show, and
     * setting it later applies from the next start.
     */
    private boolean hideSystemUi = false;

    public PopupDialog(Context context, View view) {
        super(context);
        init(view);
    }

    public PopupDialog(Context context, View content, int themeResId) {
        super(context, themeResId);
        init(content);
    }

    public void setHideSystemUi(boolean flag) {
        this.hideSystemUi = flag;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (hideSystemUi)
            getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    private void init(View content) {
        LinearLayout wrapper = new LinearLayout(getContext());
        // The content fills the wrapper in both dimensions.
        wrapper.addView(content, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(wrapper);
    }

}
