/*
 * Builds a vertical form for one annotation, adding only the rows that its kind (TextAnnotation,
 * FreeTextAnnotation, LineAnnotation) or its usable flags call for, and keeps the picked colours
 * in rgb and innerRgb. The getters are read after editing. A row never built leaves its field
 * null, and its getter then falls back to the annotation's own value. Spinners and the border and
 * font bars also return the annotation's exact value while the shown choice still matches the
 * starting one. The icon, font-size and head getters cast the annotation, so call each only for
 * the matching kind.
 */
package udk.android.reader.view.pdf;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Arrays;

import udk.android.reader.pdf.annotation.Annotation;
import udk.android.reader.pdf.annotation.FreeTextAnnotation;
import udk.android.reader.pdf.annotation.LineAnnotation;
import udk.android.reader.pdf.annotation.TextAnnotation;
import udk.android.reader.res.DrawingResourceService;
import udk.android.reader.res.Message;
import udk.android.reader.view.pdf.menu.ColorPickerDialog;
import udk.android.util.SystemUtil;

/**
 * The properties of one annotation as editable rows, only those it uses: subject, author, colour
 * and opacity, note icon, border width, fill, font size, line heads, lock. The getters give what
 * the rows show, or the annotation's own value where a row is not shown or was left as it was.
 */
public class AnnotationPropertiesView extends LinearLayout {

	private static final String[] ICON_NAMES = { "Note", "Comment", "Key", "Help", "NewParagraph", "Paragraph", "Insert" };
	/**
	 * Stored head types; position i pairs with the label at position i built in the constructor,
	 * so both arrays must keep the same order and length.
	 */
	private static final String[] HEAD_TYPES = { "None", "OpenArrow", "Circle", "Square" };

	private final Annotation annotation;
	private final EditText subjectEdit;
	private final EditText authorEdit;
	private final SeekBar opacityBar;
	/**
	 * Only the low 24 bits are used by getArgb; the alpha comes from the opacity bar.
	 */
	private int rgb;
	/**
	 * Read from the annotation only when the fill row is built.
	 */
	private int innerRgb;
	private Spinner iconSpinner;
	private SeekBar borderWidthBar;
	private CheckBox innerCheck;
	private SeekBar fontSizeBar;
	private Spinner startHeadSpinner;
	private Spinner endHeadSpinner;
	private CheckBox lockCheck;

	public AnnotationPropertiesView(Context context, Annotation annotation) {
		super(context);
		this.annotation = annotation;
		setOrientation(VERTICAL);
		int space = SystemUtil.dipToPixel(context, 8);
		setPadding(space, space, space, space);

		subjectEdit = row(Message.SUBJECT, new EditText(context));
		subjectEdit.setText(annotation.getSubject());
		authorEdit = row(Message.AUTHOR, new EditText(context));
		authorEdit.setText(annotation.getAuthor());
		// Set even without a colour row, so getArgb still carries the annotation's own colour.
		rgb = annotation.getArgb();
		if(annotation.isColorUsable()) {
			colorRow(Message.COLOR, false);
		}
		// The range 0 to 255 lets the bar's progress serve directly as the alpha byte.
		opacityBar = seekRow(Message.OPACITY, 0, 255, annotation.getAlpha());
		if(annotation instanceof TextAnnotation) {
			iconSpinner = spinnerRow(Message.ICON, ICON_NAMES, ICON_NAMES, ((TextAnnotation) annotation).getName());
		}
		if(annotation.isBorderWidthUsable()) {
			// The bar holds whole numbers, so a width of 1.5 starts at 2.
			borderWidthBar = seekRow(Message.BORDER_WIDTH, 0, 20, Math.round(annotation.getBorderWidth()));
		}
		if(annotation.isInnerColorUsable()) {
			innerCheck = row(Message.INNER_COLOR, new CheckBox(context));
			innerCheck.setChecked(annotation.isHasInnerArgb());
			innerRgb = annotation.getInnerArgb();
			colorRow(Message.INNER_COLOR, true);
		}
		if(annotation instanceof FreeTextAnnotation) {
			fontSizeBar = seekRow(Message.FONT_SIZE, 6, 72, Math.round(((FreeTextAnnotation) annotation).getFontSize()));
		}
		if(annotation instanceof LineAnnotation) {
			String[] labels = { Message.HEAD_TYPE_NONE, Message.HEAD_TYPE_OPEN_ARROW, Message.HEAD_TYPE_CIRCLE, Message.HEAD_TYPE_SQUARE };
			startHeadSpinner = spinnerRow(Message.START, labels, HEAD_TYPES, ((LineAnnotation) annotation).getStartHeadType());
			endHeadSpinner = spinnerRow(Message.END, labels, HEAD_TYPES, ((LineAnnotation) annotation).getEndHeadType());
		}
		// Shown only when the annotation can be moved or scaled.
		if(annotation.isPositionAdjustable() || annotation.isScaleAdjustable()) {
			lockCheck = row(Message.LOCK_POSITION_AND_SCALE, new CheckBox(context));
			lockCheck.setChecked(annotation.isLocked());
		}
	}

	/** Adds label over view; view is described by label. */
	private <T extends View> T row(String label, T view) {
		TextView text = new TextView(getContext());
		text.setText(label);
		addView(text);
		view.setContentDescription(label);
		addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		return view;
	}

	/** A bar from min to max showing value; its progress counts from min. */
	private SeekBar seekRow(final String label, final int min, int max, int value) {
		final TextView text = new TextView(getContext());
		addView(text);
		SeekBar bar = new SeekBar(getContext());
		bar.setContentDescription(label);
		// The bar runs from 0 to max - min; progress 0 stands for min.
		bar.setMax(max - min);
		bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				text.setText(label + " " + (progress + min));
			}
			public void onStartTrackingTouch(SeekBar seekBar) {}
			public void onStopTrackingTouch(SeekBar seekBar) {}
		});
		// Clamps value into min..max. For example, with min 6 and max 72, a value of 80 gives
		// progress 66 (shown as 72), and a value of 3 gives progress 0 (shown as 6).
		bar.setProgress(Math.max(0, Math.min(max, value) - min));
		// Set here as well, because setProgress does not call the listener when the progress stays
		// unchanged, for example at 0.
		text.setText(label + " " + (bar.getProgress() + min));
		addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		return bar;
	}

	private Spinner spinnerRow(String label, String[] labels, String[] values, String value) {
		Spinner spinner = row(label, new Spinner(getContext(), Spinner.MODE_DROPDOWN));
		spinner.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, labels));
		// A null or unknown value selects position 0.
		spinner.setSelection(Math.max(0, Arrays.asList(values).indexOf(value)));
		// The tag remembers the starting position. If the value was unknown, keeping position 0
		// returns that unknown value rather than the first entry.
		spinner.setTag(spinner.getSelectedItemPosition());
		return spinner;
	}

	/** The value chosen, or original while the first choice shown is kept. */
	private static String spinnerValue(Spinner spinner, String[] values, String original) {
		int position = spinner == null ? -1 : spinner.getSelectedItemPosition();
		// The tag is a boxed Integer, so equals compares it with the boxed position.
		return spinner == null || spinner.getTag().equals(position) ? original : values[position];
	}

	/** A swatch of the colour (or the fill colour); a tap changes it through a ColorPickerDialog. */
	private void colorRow(String label, final boolean inner) {
		int size = SystemUtil.dipToPixel(getContext(), 32);
		final View swatch = new View(getContext());
		// row gives the swatch full-width params, which are replaced here by a fixed square.
		row(label, swatch).setLayoutParams(new LayoutParams(size, size));
		// Forced opaque so the swatch shows the colour whatever the opacity.
		swatch.setBackground(DrawingResourceService.getInstance().createGetFillAndStrokeRectShapeDrawable(0xFF000000 | (inner ? innerRgb : rgb), Color.GRAY, 1));
		swatch.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				new ColorPickerDialog(getContext(), 0xFF000000 | (inner ? innerRgb : rgb), new ColorPickerDialog.OnColorChangedListener() {
					public void colorChanged(int color) {
						// Each pick overwrites the colour at once; there is no undo when the form
						// is left.
						if(inner) innerRgb = color; else rgb = color;
						swatch.setBackground(DrawingResourceService.getInstance().createGetFillAndStrokeRectShapeDrawable(0xFF000000 | color, Color.GRAY, 1));
					}
				}).show();
			}
		});
	}

	/** The colour shown with the opacity shown as its alpha. */
	public int getArgb() {
		// For example, progress 128 with rgb 0xFF0000 gives 0x80FF0000.
		return (opacityBar.getProgress() << 24) | (rgb & 0xFFFFFF);
	}

	public int getOpacity() {
		return opacityBar.getProgress();
	}

	public String getSubject() {
		return subjectEdit.getText().toString();
	}

	public String getAuthor() {
		return authorEdit.getText().toString();
	}

	public String getIconName() {
		return spinnerValue(iconSpinner, ICON_NAMES, ((TextAnnotation) annotation).getName());
	}

	public float getBorderWidth() {
		// If the original width is 1.5 and the bar still shows 2, this returns 1.5; if the bar is
		// moved to 3, it returns 3.
		if(borderWidthBar == null || borderWidthBar.getProgress() == Math.round(annotation.getBorderWidth())) return annotation.getBorderWidth();
		return borderWidthBar.getProgress();
	}

	public boolean isHasInnerArgb() {
		return innerCheck == null ? annotation.isHasInnerArgb() : innerCheck.isChecked();
	}

	public int getInnerArgb() {
		// The fill's alpha comes from the annotation, not from the opacity bar.
		return (annotation.getInnerArgb() & 0xFF000000) | (innerRgb & 0xFFFFFF);
	}

	public float getFontSize() {
		float fontSize = ((FreeTextAnnotation) annotation).getFontSize();
		// Adding 6 undoes the bar's offset from its minimum.
		if(fontSizeBar == null || fontSizeBar.getProgress() + 6 == Math.round(fontSize)) return fontSize;
		return fontSizeBar.getProgress() + 6;
	}

	public String getStartHeadType() {
		return spinnerValue(startHeadSpinner, HEAD_TYPES, ((LineAnnotation) annotation).getStartHeadType());
	}

	public String getEndHeadType() {
		return spinnerValue(endHeadSpinner, HEAD_TYPES, ((LineAnnotation) annotation).getEndHeadType());
	}

	public boolean isLocked() {
		return lockCheck == null ? annotation.isLocked() : lockCheck.isChecked();
	}
}
