/*
 * Contract for being notified, with an event, that an animation has ended.
 */
package udk.android.reader.view.pdf;

public interface AnimationListener {
	void onAnimationEnded(AnimationEvent event);
}
