package udk.android.visangviewer.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.StandInServer;

/**
 * The program's start under Robolectric, the app's host here: as Android does, it creates the
 * Application named in the manifest, then launches the manifest's MAIN/LAUNCHER activity, lets the
 * app run its own flow and follows every activity the app starts. It first starts the stand-in
 * server (stubs/server) and points the app's hosts at it through the JVM's proxy settings.
 *
 * Steps (system property "steps", separated by spaces) are the input a device delivers, applied to
 * the front window (dialog, popup or activity):
 *   tap:ID  type:ID=TEXT (%20 for a space)  item:ID=N  back  wait:MS  launch
 * After each step the screen is printed and saved as target/screens/NN.png.
 *
 * This is the start, not a test: it holds no assertions and no app logic.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class Start {

	/** Real time a step may take for the app's own threads to finish (network, files). */
	private static final long SETTLE_LIMIT_MS = 20000;
	private static final long TICK_MS = 20;

	private static class Screen {
		ActivityController<? extends Activity> controller;
		Intent requestIntent;
		int requestCode = -1;
		Activity activity() { return controller.get(); }
	}

	private final List<Screen> stack = new ArrayList<Screen>();
	private Set<Thread> baseline;
	private int shot;
	private int toasts;

	@Test
	public void run() throws Exception {
		StandInServer.start(0);
		StandInServer.useProxy();
		baseline = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
		step("launch");
		String steps = System.getProperty("steps", "").trim();
		for (String s : steps.isEmpty() ? new String[0] : steps.split("\\s+"))
			step(s);
	}

	private void step(String s) throws Exception {
		System.out.println("\n>>> " + s);
		try {
			apply(s);
		} catch (Exception e) {
			System.out.println("!!! step failed: " + e);
		}
		settle(0);
		print();
	}

	private void apply(String s) throws Exception {
		String cmd = s.contains(":") ? s.substring(0, s.indexOf(':')) : s;
		String arg = s.contains(":") ? s.substring(s.indexOf(':') + 1) : "";
		if (cmd.equals("launch")) {
			while (!stack.isEmpty()) close(stack.remove(stack.size() - 1));
			Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
					.setPackage(app().getPackageName());
			ResolveInfo info = app().getPackageManager().queryIntentActivities(launcher, 0).get(0);
			launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name);
			launcher.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			open(launcher, -1);
		} else if (cmd.equals("wait")) {
			settle(Long.parseLong(arg));
		} else if (cmd.equals("back")) {
			Dialog dialog = frontDialog();
			PopupWindow popup = frontPopup();
			if (dialog != null) dialog.onBackPressed();
			else if (popup != null) popup.dismiss();
			else if (!stack.isEmpty()) front().onBackPressed();
		} else {
			String id = arg.contains("=") ? arg.substring(0, arg.indexOf('=')) : arg;
			String value = arg.contains("=") ? arg.substring(arg.indexOf('=') + 1) : "";
			View view = find(id);
			if (view == null) throw new IllegalArgumentException("no view " + id + " on the front window");
			if (cmd.equals("tap")) view.performClick();
			else if (cmd.equals("type")) ((TextView) view).setText(value.replace("%20", " "));
			else if (cmd.equals("item")) clickItem((AdapterView<?>) view, Integer.parseInt(value));
			else throw new IllegalArgumentException("unknown step " + s);
		}
	}

	private void clickItem(AdapterView<?> list, int position) {
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
	}

	private Application app() {
		return RuntimeEnvironment.getApplication();
	}

	private Activity front() {
		return stack.get(stack.size() - 1).activity();
	}

	private Dialog frontDialog() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--)
			if (shown.get(i).isShowing()) return shown.get(i);
		return null;
	}

	private PopupWindow frontPopup() {
		PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
		return popup != null && popup.isShowing() ? popup : null;
	}

	private View frontRoot() {
		Dialog dialog = frontDialog();
		if (dialog != null) return dialog.getWindow().getDecorView();
		PopupWindow popup = frontPopup();
		if (popup != null) return popup.getContentView();
		return stack.isEmpty() ? null : front().getWindow().getDecorView();
	}

	private View find(String idName) {
		int id = app().getResources().getIdentifier(idName, "id", app().getPackageName());
		if (id == 0) id = app().getResources().getIdentifier(idName, "id", "android");
		View root = frontRoot();
		return id == 0 || root == null ? null : root.findViewById(id);
	}

	private void open(Intent intent, int requestCode) {
		Screen screen = new Screen();
		screen.requestIntent = intent;
		screen.requestCode = requestCode;
		Class<? extends Activity> cls;
		try {
			cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		screen.controller = Robolectric.buildActivity(cls, intent);
		stack.add(screen);
		screen.controller.setup();
	}

	private void close(Screen screen) {
		try {
			screen.controller.pause().stop().destroy();
		} catch (RuntimeException e) {
			System.out.println("!!! " + screen.activity().getClass().getSimpleName() + " on close: " + e);
		}
	}

	/**
	 * Runs the main looper while the app's own threads work, with the clock moving as real time
	 * does, then moves the clock on by extraMs more; follows activities started and finished.
	 */
	private void settle(long extraMs) throws InterruptedException {
		long started = System.currentTimeMillis();
		long advanced = 0;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			follow();
			boolean busy = appThreadsBusy();
			if (!busy && advanced >= extraMs) break;
			if (System.currentTimeMillis() - started > SETTLE_LIMIT_MS + extraMs) break;
			if (busy) Thread.sleep(TICK_MS);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TICK_MS));
			advanced += TICK_MS;
		}
		follow();
	}

	private boolean appThreadsBusy() {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (baseline.contains(t) || !t.isAlive() || t == Thread.currentThread()) continue;
			Thread.State state = t.getState();
			// native threads (the renderer's) show no Java frames
			if ((state == Thread.State.RUNNABLE || state == Thread.State.BLOCKED) && t.getStackTrace().length > 0) return true;
		}
		return false;
	}

	private void follow() {
		boolean changed = true;
		while (changed && !stack.isEmpty()) {
			changed = false;
			ShadowActivity.IntentForResult next = shadowOf(front()).getNextStartedActivityForResult();
			if (next != null) {
				changed = true;
				ComponentName component = next.intent.getComponent();
				if (component != null && component.getPackageName().equals(app().getPackageName())) {
					open(next.intent, next.requestCode);
				} else {
					System.out.println("--- intent to another app: " + next.intent
							+ (next.intent.getExtras() != null ? " extras " + next.intent.getExtras() : ""));
				}
			}
			for (int i = stack.size() - 1; i >= 0; i--) {
				Screen screen = stack.get(i);
				if (!screen.activity().isFinishing() && !screen.activity().isDestroyed()) continue;
				changed = true;
				stack.remove(i);
				ShadowActivity finished = shadowOf(screen.activity());
				close(screen);
				if (screen.requestCode >= 0 && i > 0) {
					Activity caller = stack.get(i - 1).activity();
					shadowOf(caller).receiveResult(screen.requestIntent, finished.getResultCode(), finished.getResultIntent());
				}
				if (i > 0 && i == stack.size()) stack.get(i - 1).controller.restart().resume();
			}
		}
	}

	private void print() throws Exception {
		if (ShadowToast.shownToastCount() > toasts) {
			toasts = ShadowToast.shownToastCount();
			System.out.println("--- toast: " + ShadowToast.getTextOfLatestToast());
		}
		if (stack.isEmpty()) {
			System.out.println("=== no activity: the app has ended");
			return;
		}
		System.out.println("=== activity: " + front().getClass().getName());
		printViews(front().getWindow().getDecorView(), "  ");
		Dialog dialog = frontDialog();
		if (dialog != null) {
			System.out.println("=== dialog: " + dialog.getClass().getName());
			printViews(dialog.getWindow().getDecorView(), "  ");
		}
		PopupWindow popup = frontPopup();
		if (popup != null) {
			System.out.println("=== popup");
			printViews(popup.getContentView(), "  ");
		}
		save(dialog, popup);
	}

	private void printViews(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) return;
		StringBuilder line = new StringBuilder();
		if (view.getId() != View.NO_ID) {
			try {
				line.append(view.getResources().getResourceEntryName(view.getId())).append(' ');
			} catch (RuntimeException e) {
				// an id made in code
			}
		}
		boolean plainGroup = view instanceof ViewGroup && line.length() == 0 && !(view instanceof AdapterView);
		if (!plainGroup) {
			line.append('(').append(view.getClass().getSimpleName()).append(')');
			if (view instanceof TextView && ((TextView) view).getText().length() > 0)
				line.append(" \"").append(((TextView) view).getText().toString().replace('\n', ' ')).append('"');
			if (view instanceof CompoundButton)
				line.append(((CompoundButton) view).isChecked() ? " [checked]" : " [unchecked]");
			if (!view.isEnabled()) line.append(" [disabled]");
			if (view instanceof AdapterView) line.append(" items=").append(((AdapterView<?>) view).getCount());
			System.out.println(indent + line);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
				printViews(group.getChildAt(i), plainGroup ? indent : indent + "  ");
		}
	}

	private void save(Dialog dialog, PopupWindow popup) throws Exception {
		View decor = front().getWindow().getDecorView();
		if (decor.getWidth() == 0 || decor.getHeight() == 0) return;
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		decor.draw(canvas);
		View over = dialog != null ? dialog.getWindow().getDecorView() : popup != null ? popup.getContentView() : null;
		if (over != null && over.getWidth() > 0) {
			canvas.drawColor(0x66000000);
			canvas.save();
			canvas.translate((decor.getWidth() - over.getWidth()) / 2f, (decor.getHeight() - over.getHeight()) / 2f);
			over.draw(canvas);
			canvas.restore();
		}
		File dir = new File("target/screens");
		dir.mkdirs();
		File file = new File(dir, String.format("%02d.png", shot++));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("--- screen saved: " + file.getPath());
	}
}
