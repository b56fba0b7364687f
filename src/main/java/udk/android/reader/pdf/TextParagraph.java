package udk.android.reader.pdf;

import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

import udk.android.reader.pdf.selection.QuadrangleSelection;

/**
 * A paragraph of a page's text with one range per line. A paragraph made only from a text (e.g.
 * a fallback to be read aloud) has no ranges and no bounds.
 */
public class TextParagraph {

	private String text;
	List<QuadrangleSelection> ranges = new ArrayList<QuadrangleSelection>();

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public List<QuadrangleSelection> getRanges() {
		return ranges;
	}

	/** The union of the line ranges at zoom, origin top-left of the page; null without ranges. */
	public RectF getBounds(float zoom) {
		RectF bounds = null;
		for(QuadrangleSelection range : ranges) {
			if(bounds == null) {
				bounds = range.area(zoom);
			} else {
				bounds.union(range.area(zoom));
			}
		}
		return bounds;
	}
}
