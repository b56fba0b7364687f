package udk.android.reader.pdf.annotation;

import java.util.List;

/**
 * A reply to an annotation (an annotation whose IRT is that one), with the replies to it.
 */
public class Reply {

	private final Annotation annotation;
	private final List<Reply> replies;

	Reply(Annotation annotation, List<Reply> replies) {
		this.annotation = annotation;
		this.replies = replies;
	}

	/** The reply's own annotation. */
	Annotation getAnnotation() {
		return annotation;
	}

	public String getContents() {
		return annotation.getContents();
	}

	public String getAuthor() {
		return annotation.getAuthor();
	}

	public boolean hasReplies() {
		return !replies.isEmpty();
	}

	public List<Reply> getReplies() {
		return replies;
	}
}
