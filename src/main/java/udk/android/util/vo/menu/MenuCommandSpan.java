package udk.android.util.vo.menu;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import java.util.List;

/**
 * Clickable span for one menu command in a one-line text menu. The TextView showing it needs a
 * link movement method for clicks to arrive.
 */
public class MenuCommandSpan extends ClickableSpan {

	private final Runnable action;
	private final int color;

	private MenuCommandSpan(Runnable action, int color) {
		this.action = action;
		this.color = color;
	}

	@Override
	public void onClick(View widget) {
		action.run();
	}

	@Override
	public void updateDrawState(TextPaint ds) {
		ds.setColor(color);
		ds.setUnderlineText(false);
	}

	/**
	 * Joins the command names with separator into one text. Commands with an action are
	 * clickable and drawn in activatedColor; commands without one, and the separators, are
	 * plain text in deactivatedColor. For example "Confirm  .  Reply".
	 */
	public static CharSequence build(List<? extends MenuCommand> commands, String separator, int deactivatedColor, int activatedColor) {
		SpannableStringBuilder sb = new SpannableStringBuilder();
		if(commands == null) return sb;

		for(int i = 0; i < commands.size(); i++) {
			if(i > 0 && separator != null && separator.length() > 0) {
				int start = sb.length();
				sb.append(separator);
				sb.setSpan(new ForegroundColorSpan(deactivatedColor), start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}

			MenuCommand command = commands.get(i);
			String name = command.getName() == null ? "" : command.getName();
			int start = sb.length();
			sb.append(name);
			if(name.length() == 0) continue;

			if(command.getAction() != null) {
				sb.setSpan(new MenuCommandSpan(command.getAction(), activatedColor), start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			} else {
				sb.setSpan(new ForegroundColorSpan(deactivatedColor), start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return sb;
	}
}
