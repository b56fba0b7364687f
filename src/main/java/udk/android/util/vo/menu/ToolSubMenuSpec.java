package udk.android.util.vo.menu;

import java.util.ArrayList;
import java.util.List;

/**
 * The submenu of a toolbar command: its commands in the order added, plus hooks called when the
 * submenu opens (the mode starts) and closes (the mode ends). getTag names the submenu.
 */
public abstract class ToolSubMenuSpec {

	private final List<ToolMenuCommand> menus = new ArrayList<ToolMenuCommand>();

	public abstract String getTag();

	public abstract void onActivate();

	public abstract void onDeactivate();

	public void addMenu(ToolMenuCommand menu) {
		menus.add(menu);
	}
}
