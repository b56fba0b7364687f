package udk.android.reader.view.pdf;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The list of an annotation's replies (AnnotationReplyListAdapter).
 */
public class AnnotationReplyListView extends ListView {

	private final AnnotationReplyListAdapter adapter;

	public AnnotationReplyListView(Context context, AttributeSet attrs, AnnotationReplyListAdapter adapter) {
		super(context, attrs);
		this.adapter = adapter;
		setAdapter(adapter);
	}

	/** Reads the replies again, e.g. after one was added. */
	public void updateData() {
		adapter.updateData();
	}
}
