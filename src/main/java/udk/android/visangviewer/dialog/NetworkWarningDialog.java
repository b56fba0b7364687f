/*
 * Shows a dimmed, title-less warning dialog whose single OK image button closes it. onCreate
 * registers the dialog itself as the button's click listener, and onClick dismisses only for a
 * view carrying the OK button's id.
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

public class NetworkWarningDialog extends Dialog implements View.OnClickListener {

    private ImageView ButtonOK;

    public NetworkWarningDialog(Context context) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The immersive flags are ORed onto the existing ones on every start, so each show hides
        // the navigation bar again.
        getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A new LayoutParams replaces the window attributes with only dim-behind at 0.8.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lp.dimAmount = 0.8f;
        getWindow().setAttributes(lp);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_network_warning);

        ButtonOK = (ImageView) findViewById(R.id.network_warning_ok_btn);
        ButtonOK.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.network_warning_ok_btn) {
            dismiss();
        }
    }

}
