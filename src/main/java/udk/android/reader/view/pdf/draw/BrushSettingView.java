/*
 * A settings panel for choosing a brush and editing its width and colour. It builds one radio
 * button per brush, a width bar and a colour swatch. Checking a button loads that brush's width
 * and colour into the controls, and the bar and swatch change only this view's copies until
 * commitSetting writes them into the selected brush. The constructor checks a button before it
 * returns, so selected is set from then on.
 */
package udk.android.reader.view.pdf.draw;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.List;

import udk.android.reader.res.DrawingResourceService;
import udk.android.reader.res.Message;
import udk.android.reader.view.pdf.menu.ColorPickerDialog;
import udk.android.util.SystemUtil;

/**
 * Chooses one of brushes and edits its width (1 to 50) and, for a drawing brush, its colour (a
 * ColorPickerDialog). The edits reach the brush only through commitSetting.
 */
public class BrushSettingView extends LinearLayout {

	private final List<Brush> brushes;
	private Brush selected;
	private int color;
	private final SeekBar widthBar;
	private final TextView widthText;
	private final View colorView;

	public BrushSettingView(Context context, List<Brush> brushes, Brush current) {
		super(context);
		this.brushes = brushes;
		setOrientation(VERTICAL);
		int space = SystemUtil.dipToPixel(context, 8);
		setPadding(space, space, space, space);

		RadioGroup group = new RadioGroup(context);
		for(int i = 0; i < brushes.size(); i++) {
			RadioButton button = new RadioButton(context);
			// Button i gets id i + 1, and the checked listener maps it back with checkedId - 1.
			button.setId(i + 1);
			button.setText(brushes.get(i).getName());
			group.addView(button);
		}
		addView(group);

		widthText = new TextView(context);
		addView(widthText);
		widthBar = new SeekBar(context);
		// Progress 0 to 49 stands for widths 1 to 50, hence the +1 wherever progress is read.
		widthBar.setMax(49);
		widthBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				widthText.setText(Message.BORDER_WIDTH + " " + (progress + 1));
			}
			public void onStartTrackingTouch(SeekBar seekBar) {}
			public void onStopTrackingTouch(SeekBar seekBar) {}
		});
		addView(widthBar);

		colorView = new View(context);
		colorView.setContentDescription(Message.COLOR);
		colorView.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				new ColorPickerDialog(getContext(), color, new ColorPickerDialog.OnColorChangedListener() {
					public void colorChanged(int picked) {
						setColor(picked);
					}
				}).show();
			}
		});
		int size = SystemUtil.dipToPixel(context, 32);
		addView(colorView, new LayoutParams(size, size));

		// Set before the check below, so that first check already runs select and fills the
		// controls.
		group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				select(BrushSettingView.this.brushes.get(checkedId - 1));
			}
		});
		int index = brushes.indexOf(current);
		// A current brush that isn't in the list falls back to the first brush, id 1.
		group.check(index < 0 ? 1 : index + 1);
	}

	private void select(Brush brush) {
		selected = brush;
		// The width is rounded and clamped before being shown: 2.6 becomes progress 2 (width 3),
		// and 80 becomes progress 49 (width 50).
		widthBar.setProgress(Math.max(0, Math.min(49, Math.round(brush.getStrokeWidth()) - 1)));
		widthText.setText(Message.BORDER_WIDTH + " " + (widthBar.getProgress() + 1));
		colorView.setVisibility(brush.isEraser() ? GONE : VISIBLE);
		setColor(brush.getColor());
	}

	/** Shows c as the colour (keeping the brush's alpha). */
	private void setColor(int c) {
		// Only the RGB of c is used: a brush of 0x80FF0000 picking 0xFF00FF00 gives 0x8000FF00.
		color = (selected.getColor() & 0xFF000000) | (c & 0xFFFFFF);
		colorView.setBackground(DrawingResourceService.getInstance().createGetFillAndStrokeRectShapeDrawable(color, Color.GRAY, 1));
	}

	/** Writes the width and colour shown into the selected brush. */
	public void commitSetting() {
		selected.setStrokeWidth(widthBar.getProgress() + 1);
		// An eraser keeps its colour, so only its width is written.
		if(!selected.isEraser()) selected.setColor(color);
	}

	public Brush getSelectedBrush() {
		return selected;
	}
}
