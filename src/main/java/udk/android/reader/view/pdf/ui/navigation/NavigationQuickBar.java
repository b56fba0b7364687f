package udk.android.reader.view.pdf.ui.navigation;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import udk.android.reader.view.pdf.PDFView;
import udk.android.reader.view.pdf.ui.PDFUIViewEnvironment;

/**
 * The navigation's quick bar: a label (page label, outline title or file name) over a bar of the
 * pages; dragging it tells the listener the page under it, letting go goes to that page.
 */
public class NavigationQuickBar extends LinearLayout {

	/** Told of the page under the bar while it is dragged, and where it was let go. */
	public interface NavigationQuickBarListener {
		void onUserInteracting(int page);

		void onUserInteractionEnd(int page);
	}

	private final TextView label;
	private final SeekBar bar;
	private NavigationQuickBarListener listener;

	public NavigationQuickBar(Context context, final PDFView pdfView) {
		super(context);
		setId(PDFUIViewEnvironment.ID_NAV_QUICKBAR);
		setOrientation(VERTICAL);
		label = new TextView(context);
		addView(label);
		bar = new SeekBar(context);
		addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if(fromUser && listener != null) listener.onUserInteracting(progress + 1);
			}

			public void onStartTrackingTouch(SeekBar seekBar) {}

			public void onStopTrackingTouch(SeekBar seekBar) {
				int page = seekBar.getProgress() + 1;
				pdfView.page(page);
				if(listener != null) listener.onUserInteractionEnd(page);
			}
		});
	}

	public void setListener(NavigationQuickBarListener listener) {
		this.listener = listener;
	}

	/** Puts the bar at page of count pages; may be called off the UI thread. */
	public void setProgress(int page, int count) {
		bar.setMax(Math.max(0, count - 1));
		bar.setProgress(page - 1);
	}

	public void setLabel(String text) {
		label.setText(text);
	}
}
