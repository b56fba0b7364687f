/*
 * Shows a dimmed, title-less dialog with two image buttons, one for a new link and one for the
 * link list, and passes their clicks to listeners supplied by the caller. Only the three-argument
 * constructor stores listeners. The one-argument constructor applies a translucent no-title theme
 * but leaves both listeners null, so onCreate attaches nothing to either button.
 */
package udk.android.visangviewer.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.visang.smart_teaching.R;

public class MylinkSelectDialog extends Dialog {

    private ImageView ButtonMylinklist;
    private ImageView ButtonNewMylink;

    private View.OnClickListener OKClickListener;
    private View.OnClickListener CancelClickListener;

    public MylinkSelectDialog(Context context) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
    }

    public MylinkSelectDialog(Context context, View.OnClickListener okButtonClickListener, View.OnClickListener cancelButtonClickListener) {
        super(context);

        OKClickListener = okButtonClickListener;
        CancelClickListener = cancelButtonClickListener;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The flags are ORed onto the current ones so other visibility bits are kept. This runs on
        // every start, which hides the navigation bar again after each show.
        getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A fresh LayoutParams replaces the window attributes with dim-behind only; 0.8 darkens
        // what lies behind by 80%.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lp.dimAmount = 0.8f;
        getWindow().setAttributes(lp);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_mylink_select);

        ButtonNewMylink = (ImageView) findViewById(R.id.dialog_mylink_select_newmylink_btn);
        ButtonMylinklist = (ImageView) findViewById(R.id.dialog_mylink_select_mylinklist_btn);

        // Both listeners are required; if either is null, neither button gets a click listener.
        if (OKClickListener != null && CancelClickListener != null) {
            ButtonNewMylink.setOnClickListener(OKClickListener);
            ButtonMylinklist.setOnClickListener(CancelClickListener);
        }
    }
}
