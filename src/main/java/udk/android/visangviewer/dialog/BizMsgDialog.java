/*
 * Builds simple message dialogs on top of AlertDialog, using plain padded TextViews for the title
 * and the message instead of the platform's own title and message areas. The static helpers create
 * a dialog, set the message view, attach one or two buttons and show it in a single call.
 * Instances can also be set up by hand through the same setters before show. The padding is
 * computed once in the constructor from the context's display metrics and reused by every text
 * view the dialog builds.
 */
package udk.android.visangviewer.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

public class BizMsgDialog extends AlertDialog {
    /**
     * Kept so the setters can build views and resolve string resources after construction.
     */
    private Context mContext;
    /**
     * Pixel padding applied to all four sides of the title and message views; 20dp at a display
     * density of 2.0 becomes 40.
     */
    private int padding ;

    /**
     * One-button notice: OK is given no listener, so tapping it runs no caller callback.
     */
    public static void alertMessage(Context context, String message) {
        BizMsgDialog dialog = new BizMsgDialog(context);
        dialog.setMessage(message);
        dialog.setPositiveButton(android.R.string.ok, null);
        dialog.show();
    }

    /**
     * Confirm and cancel variant labelled with the platform's OK and Cancel strings; either
     * listener may be null.
     */
    public static void dialogBox(Context context, String message, DialogInterface.OnClickListener positiveOnClickListener, DialogInterface.OnClickListener negativeOnClickListener) {
        BizMsgDialog dialog = new BizMsgDialog(context);
        dialog.setMessage(message);
        dialog.setPositiveButton(android.R.string.ok, positiveOnClickListener);
        dialog.setNegativeButton(android.R.string.cancel, negativeOnClickListener);
        dialog.show();
    }

    /**
     * Same pairing as above, but the caller supplies both button labels.
     */
    public static void dialogBox(Context context, String message, String positiveText, String negativeText, DialogInterface.OnClickListener positiveOnClickListener, DialogInterface.OnClickListener negativeOnClickListener) {
        BizMsgDialog dialog = new BizMsgDialog(context);
        dialog.setMessage(message);
        dialog.setPositiveButton(positiveText, positiveOnClickListener);
        dialog.setNegativeButton(negativeText, negativeOnClickListener);
        dialog.show();
    }

    public BizMsgDialog(Context context) {
        super(context);

        mContext = context;
        // Computed here rather than in onCreate because setTitle and setMessage use it and are
        // called before show.
        padding = getDipToPixel(mContext, 20.0f);
    }

    @Override
	public void onStart() {
		super.onStart();
		// hide the navigation bar in sticky immersive mode
		int newUiOptions = getWindow().getDecorView().getSystemUiVisibility();
        // OR keeps the visibility flags the window already has and only adds these two.
        newUiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        getWindow().getDecorView().setSystemUiVisibility(newUiOptions);
	}

    ///////////////////////////////////////////////////////////////////////////
    //
    //          Override Methods
    //
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void setTitle(int resId) {
        // Resolves the resource to text and delegates, so both overloads end up with the custom
        // padded title.
        setTitle(mContext.getString(resId));
    }

    @Override
    public void setTitle(CharSequence title) {
        // The standard title area is replaced with this padded TextView through setCustomTitle.
        TextView titleText = new TextView(mContext);
        titleText.setText(title);
        titleText.setPadding(padding, padding, padding, padding);
        setCustomTitle(titleText);
    }

    @Override
    public void setCustomTitle(View customTitleView) {
        super.setCustomTitle(customTitleView);
    }

    public void setMessage(String message) {
        // The message becomes the dialog's content view rather than AlertDialog's own message
        // text, so a later setView call replaces it.
        TextView messageText = new TextView(mContext);
        messageText.setText(message);
        messageText.setPadding(padding, padding, padding, padding);
        setView(messageText);
    }

    @Override
    public void setView(View view) {
        super.setView(view);
    }

    ///////////////////////////////////////////////////////////////////////////
    //
    //          New Methods
    //
    ///////////////////////////////////////////////////////////////////////////

    public void setPositiveButton(int resId, DialogInterface.OnClickListener onClickListener) {
        setPositiveButton(mContext.getString(resId), onClickListener);
    }

    public void setPositiveButton(String positiveText, DialogInterface.OnClickListener onClickListener) {
        // Each helper maps to AlertDialog's per-slot setButton, so setting the same slot again
        // replaces the earlier label and listener.
        setButton(AlertDialog.BUTTON_POSITIVE, positiveText, onClickListener);
    }

    public void setNegativeButton(int resId, DialogInterface.OnClickListener onClickListener) {
        setNegativeButton(mContext.getString(resId), onClickListener);
    }

    public void setNegativeButton(String negativeText, DialogInterface.OnClickListener onClickListener) {
        setButton(AlertDialog.BUTTON_NEGATIVE, negativeText, onClickListener);
    }

    public void setNeutralButton(int resId, DialogInterface.OnClickListener onClickListener) {
        setNeutralButton(mContext.getString(resId), onClickListener);
    }

    public void setNeutralButton(String negativeText, DialogInterface.OnClickListener onClickListener) {
        setButton(AlertDialog.BUTTON_NEUTRAL, negativeText, onClickListener);
    }

    @Override
    public void show() {
        super.show();
    }

    ///////////////////////////////////////////////////////////////////////////
    //
    //          Helper Methods
    //
    ///////////////////////////////////////////////////////////////////////////

    public int getDipToPixel(Context context, float dip) {
        // applyDimension multiplies dip by the display density, and the int cast truncates: 20dp
        // at density 1.33 gives 26.6, returned as 26.
        int valueInPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, context.getResources()
                .getDisplayMetrics());
        return valueInPixels;
    }

}
