/*
 * Builds a grid of colour swatches when the dialog is created, then shows it as the dialog's
 * content. The caller's colour fills the first cell and each palette colour follows, COLUMNS to a
 * row. Each swatch's click handler asks the dialog to close before passing its colour to the
 * listener given at construction.
 */
package udk.android.reader.view.pdf.menu;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import udk.android.reader.res.DrawingResourceService;
import udk.android.reader.res.Message;
import udk.android.util.SystemUtil;

/**
 * Picks a colour from a palette, the initial colour first (framed). A tap on a colour reports it
 * to the listener and closes the dialog.
 */
public class ColorPickerDialog extends Dialog {

	public interface OnColorChangedListener {
		void colorChanged(int color);
	}

	private static final int[] PALETTE = {
		Color.BLACK, Color.DKGRAY, Color.GRAY, Color.WHITE, Color.RED, 0xFFFF8000,
		Color.YELLOW, Color.GREEN, 0xFF008000, Color.CYAN, Color.BLUE, Color.MAGENTA };

	/**
	 * Swatches per row: the 12 palette colours plus the initial one make 13 cells, laid out in
	 * rows of 6, 6 and 1.
	 */
	private static final int COLUMNS = 6;

	private final int initialColor;
	private final OnColorChangedListener listener;

	public ColorPickerDialog(Context context, int initialColor, OnColorChangedListener listener) {
		super(context);
		this.initialColor = initialColor;
		this.listener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(Message.CHOOSE_COLOR);
		Context context = getContext();
		int size = SystemUtil.dipToPixel(context, 40);
		int space = SystemUtil.dipToPixel(context, 4);
		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setPadding(space, space, space, space);
		LinearLayout row = null;
		// Runs PALETTE.length + 1 times because cell 0 holds the initial colour and cell i holds
		// PALETTE[i - 1]. A new row starts at i = 0, 6 and 12, so row is never null when a swatch
		// is added.
		for(int i = 0; i <= PALETTE.length; i++) {
			if(i % COLUMNS == 0) {
				row = new LinearLayout(context);
				root.addView(row);
			}
			final int color = i == 0 ? initialColor : PALETTE[i - 1];
			View swatch = new View(context);
			swatch.setTag(color);
			// The initial swatch gets a black border space / 2 + 1 pixels wide (3 px when space is
			// 4 px); every other swatch gets a 1 px light grey border.
			swatch.setBackground(DrawingResourceService.getInstance().createGetFillAndStrokeRectShapeDrawable(color, i == 0 ? Color.BLACK : Color.LTGRAY, i == 0 ? space / 2 + 1 : 1));
			swatch.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
					// With a null listener, a tap only closes the dialog.
					if(listener != null) listener.colorChanged(color);
				}
			});
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
			params.setMargins(space, space, space, space);
			row.addView(swatch, params);
		}
		setContentView(root);
	}
}
