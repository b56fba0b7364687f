package udk.android.reader.view.pdf.menu.bottomtoolbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A dark bar of controls shown at the bottom of a PDFView; subclasses fill it.
 */
public class BottomToolbar extends LinearLayout {

	public BottomToolbar(Context context) {
		this(context, null);
	}

	public BottomToolbar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(0xCC000000);
	}
}
