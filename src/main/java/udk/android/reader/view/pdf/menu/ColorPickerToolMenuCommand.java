/*
 * Builds the command's icon from the starting colour and keeps a reference to it, so a pick can
 * repaint it in place. The action opens the dialog on the colour picked last. On a pick, it stores
 * the colour, swaps the icon's drawable for one made for the new colour with the same border
 * setting, then passes the colour to the workable.
 */
package udk.android.reader.view.pdf.menu;

import android.content.Context;
import android.widget.ImageView;

import udk.android.reader.res.DrawingResourceService;
import udk.android.reader.res.Message;
import udk.android.util.Workable;
import udk.android.util.vo.menu.ToolMenuCommand;

/**
 * A command showing a colour; a press opens a ColorPickerDialog on it, and the colour picked
 * becomes the command's colour and is handed (an Integer) to the workable.
 */
public class ColorPickerToolMenuCommand extends ToolMenuCommand {

	private final ImageView iconView;
	private int color;

	public ColorPickerToolMenuCommand(Context context, int color, boolean bordered, Workable<Integer> workable) {
		// The icon is made before the private constructor runs, so the same view can go to the
		// super constructor and also be kept in iconView.
		this(context, color, bordered, workable, DrawingResourceService.getInstance().makeColorPickerIconView(context, color, bordered));
	}

	private ColorPickerToolMenuCommand(final Context context, int color, final boolean bordered, final Workable<Integer> workable, ImageView iconView) {
		super(iconView, Message.COLOR, null);
		this.iconView = iconView;
		this.color = color;
		setAction(new Runnable() {
			@Override
			public void run() {
				new ColorPickerDialog(context, ColorPickerToolMenuCommand.this.color, new ColorPickerDialog.OnColorChangedListener() {
					@Override
					public void colorChanged(int picked) {
						ColorPickerToolMenuCommand.this.color = picked;
						// Only the drawable of a freshly made icon view is taken; the view shown
						// in the menu stays the same one.
						ColorPickerToolMenuCommand.this.iconView.setImageDrawable(DrawingResourceService.getInstance().makeColorPickerIconView(context, picked, bordered).getDrawable());
						workable.work(picked);
					}
				}).show();
			}
		});
	}
}
