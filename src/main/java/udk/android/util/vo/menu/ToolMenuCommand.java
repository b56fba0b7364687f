package udk.android.util.vo.menu;

import android.view.View;

/**
 * A toolbar command: an icon view, a name and either a direct action or a submenu. The activated
 * state marks the command as the current tool and is mirrored on the icon view, so a state-list
 * background or drawable can show it.
 */
public class ToolMenuCommand extends MenuCommand {

	private View icon;
	private boolean activated;
	private ToolSubMenuSpec submenus;

	public ToolMenuCommand(View icon, String name, Runnable action) {
		super(name, action);
		this.icon = icon;
		if(icon != null) icon.setContentDescription(name);
	}

	public void setAction(Runnable action) {
		this.action = action;
	}

	public void setName(String name) {
		this.name = name;
		if(icon != null) icon.setContentDescription(name);
	}

	public void setActivated(boolean activated) {
		this.activated = activated;
		if(icon != null) icon.setActivated(activated);
	}

	/**
	 * Gives this command a submenu; the spec's onActivate and onDeactivate bracket the mode the
	 * submenu stands for.
	 */
	public void setSubmenus(ToolSubMenuSpec submenus) {
		this.submenus = submenus;
	}
}
