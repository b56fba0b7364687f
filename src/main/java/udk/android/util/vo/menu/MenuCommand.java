package udk.android.util.vo.menu;

/**
 * A named menu entry and the action it runs. The action may be null for an entry that only
 * shows its name.
 */
public class MenuCommand {

	protected String name;
	protected Runnable action;

	public MenuCommand(String name, Runnable action) {
		this.name = name;
		this.action = action;
	}

	public String getName() {
		return name;
	}

	public Runnable getAction() {
		return action;
	}
}
