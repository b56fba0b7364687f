package udk.android.reader.view.pdf.menu;

import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Link movement for one-line text menus (MenuCommandSpan): a touch on a command runs it, a touch
 * elsewhere is left to the views behind instead of scrolling the text.
 */
public class LinkMovementMethodEx extends LinkMovementMethod {

	private static LinkMovementMethodEx instance;

	public static LinkMovementMethodEx getInstance() {
		if(instance == null) instance = new LinkMovementMethodEx();
		return instance;
	}

	@Override
	public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
		int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
		int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
		if(widget.getLayout() == null) return false;
		int line = widget.getLayout().getLineForVertical(y);
		int offset = widget.getLayout().getOffsetForHorizontal(line, x);
		if(x > widget.getLayout().getLineRight(line) || buffer.getSpans(offset, offset, ClickableSpan.class).length == 0) return false;
		return super.onTouchEvent(widget, buffer, event);
	}
}
