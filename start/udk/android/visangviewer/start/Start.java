package udk.android.visangviewer.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsSpinner;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import server.StandInServer;
import udk.android.visangviewer.Fixture;

/**
 * The program's start under Robolectric, the app's host here: as Android does, it creates the
 * Application named in the manifest, then launches the manifest's MAIN/LAUNCHER activity, lets the
 * app run its own flow and follows every activity the app starts. It first starts the stand-in
 * server (stubs/server) and points the app's hosts at it through the JVM's proxy settings.
 *
 * Steps (system property "steps", separated by spaces) are the input a device delivers, applied to
 * the front window (dialog, popup or activity):
 *   tap:ID  type:ID=TEXT (%20 for a space)  item:ID=N  back  wait:MS  launch
 *   start:CLASS[,KEY=VALUE..] (an activity in udk.android.visangviewer, e.g.
 *   activity.MyLibraryActivity, with string extras)
 *   touch:X,Y[,X,Y..] (a finger at X,Y of the front window, pixels as in the PNG, drawn through
 *   the further points; press: the same, held first)  allow (the permissions asked for, allowed)
 *   reply:FILE (the other app asked for a result picks FILE, e.g. a picture from the gallery)
 * The device has a browser and a document viewer installed (what is sent to them is printed);
 * tap:NAME also finds a view by a string id (rows made in code) or by its text.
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
	/** The time between a finger's points: a frame of a 60 Hz screen. */
	private static final long FRAME_MS = 16;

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
	private Activity replyTo;
	private int replyCode;
	private ShadowActivity.PermissionsRequest allowed;
	private ShadowActivity.PermissionsRequest asked;
	private ClipData copied;
	/** The library's settings as a process starts, and as each process of the app left them. */
	private Map<Field, Object> settings;
	private final Map<String, Map<Field, Object>> processes = new HashMap<String, Map<Field, Object>>();
	private String process;

	@Test
	public void run() throws Exception {
		StandInServer.start(0);
		StandInServer.useProxy();
		// the device's storage: 4 GiB, half of it free (Robolectric reports none)
		ShadowStatFs.registerStats("/", 1 << 20, 1 << 19, 1 << 19);
		// and its shared storage holds the app's own folder <root>/Android/data/<package> (Robolectric
		// moves that folder to another root once the shared storage is first asked for)
		ShadowEnvironment.setExternalStorageDirectory(app().getExternalFilesDir(null).getParentFile().getParentFile().getParentFile().toPath());
		// the public folders (Pictures) are in the external storage, as on a device
		ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
		// a teacher has copied the sample books onto the device's storage (<root>/VISANG, where
		// SampleListActivity looks): the app's bundled contents
		try (java.util.zip.ZipInputStream zip = new java.util.zip.ZipInputStream(app().getAssets().open("dataroom.zip"))) {
			for (java.util.zip.ZipEntry e; (e = zip.getNextEntry()) != null; ) {
				File to = new File(Environment.getExternalStorageDirectory(), "VISANG/" + e.getName());
				if (e.isDirectory()) continue;
				to.getParentFile().mkdirs();
				java.nio.file.Files.copy(zip, to.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
			}
		}
		install("browser", new IntentFilter(Intent.ACTION_VIEW), "http", "https");
		install("viewer", IntentFilter.create(Intent.ACTION_VIEW, "*/*"), "content", "file");
		baseline = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
		settings = Fixture.librarySettings();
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
		} else if (cmd.equals("start")) {
			// an explicit intent, as `adb shell am start -n CLASS -e KEY VALUE` sends, for the screens
			// nothing in the app starts: start:CLASS[,KEY=VALUE...] (%20 for a space, %files for the
			// app's folder in the shared storage, as /sdcard/Android/data/<package>/files on a device)
			String[] parts = arg.split(",");
			Intent intent = new Intent().setClassName(app(), "udk.android.visangviewer." + parts[0]);
			for (int i = 1; i < parts.length; i++)
				intent.putExtra(parts[i].substring(0, parts[i].indexOf('=')), parts[i].substring(parts[i].indexOf('=') + 1).replace("%20", " ")
						.replace("%files", app().getExternalFilesDir(null).getPath()));
			open(intent, -1);
		} else if (cmd.equals("touch") || cmd.equals("press")) {
			touch(arg.split(","), cmd.equals("press"));
		} else if (cmd.equals("allow")) {
			// as the system's permission screen answers: granted, its result handed back to the activity
			ShadowActivity.PermissionsRequest request = shadowOf(front()).getLastRequestedPermission();
			if (request == null || request == allowed) throw new IllegalArgumentException("no permission is asked for");
			allowed = request;
			shadowOf(app()).grantPermissions(request.requestedPermissions);
			Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
					.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[request.requestedPermissions.length]);
			Method dispatch = Activity.class.getDeclaredMethod("dispatchRequestPermissionsResult", int.class, Intent.class);
			dispatch.setAccessible(true);
			dispatch.invoke(front(), request.requestCode, answer);
		} else if (cmd.equals("reply")) {
			if (replyTo == null) throw new IllegalArgumentException("no other app was asked for a result");
			result(replyTo, replyCode, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(arg).getAbsoluteFile())));
			replyTo = null;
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
			if (cmd.equals("tap")) {
				// as a touch does, a view that takes no clicks passes the tap to its clickable parent
				while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
				// a finger reaches only what shows on the screen, and a disabled view does nothing
				if (!view.getGlobalVisibleRect(new Rect())) throw new IllegalArgumentException(id + " has no size on the screen");
				if (!view.isEnabled()) throw new IllegalArgumentException(id + " is disabled");
				view.performClick();
			}
			else if (cmd.equals("type")) type(view, value.replace("%20", " "));
			else if (cmd.equals("item")) {
				int position = Integer.parseInt(value);
				if (!(view instanceof AdapterView) || position < 0 || position >= ((AdapterView<?>) view).getCount())
					throw new IllegalArgumentException(id + " has no item " + value);
				clickItem((AdapterView<?>) view, position);
			}
			else throw new IllegalArgumentException("unknown step " + s);
		}
	}

	private void clickItem(AdapterView<?> list, int position) {
		if (list instanceof AbsSpinner) { // a spinner's entry is chosen from its drop-down
			list.setSelection(position);
			return;
		}
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
	}

	private Application app() {
		return RuntimeEnvironment.getApplication();
	}

	private Activity front() {
		return stack.get(stack.size() - 1).activity();
	}

	/** The dialog shown over the activity in front (an activity it started covers another's). */
	private Dialog frontDialog() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--)
			if (shown.get(i).isShowing() && ofFront(shown.get(i).getContext())) return shown.get(i);
		return null;
	}

	private PopupWindow frontPopup() {
		PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
		return popup != null && popup.isShowing() && ofFront(popup.getContentView().getContext()) ? popup : null;
	}

	/** Whether a window made with context shows over the activity in front (not one under it). */
	private boolean ofFront(Context context) {
		while (!(context instanceof Activity) && context instanceof ContextWrapper) context = ((ContextWrapper) context).getBaseContext();
		return !(context instanceof Activity) || !stack.isEmpty() && context == front();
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
		if (id == 0) id = app().getResources().getIdentifier(idName, "string", app().getPackageName());
		View found = find(frontRoot(), id, idName);
		// a popup window takes no focus: the activity under it still takes taps
		if (found == null && frontDialog() == null && frontPopup() != null) found = find(front().getWindow().getDecorView(), id, idName);
		return found;
	}

	private static View find(View root, int id, String idName) {
		if (id == 0 && root != null) return text(root, idName.replace("%20", " "));
		return id == 0 || root == null ? null : shown(root, id);
	}

	/** The first shown view whose text is text (or ends with it after a space). */
	private static View text(View view, String text) {
		if (view.getVisibility() != View.VISIBLE) return null;
		String shown = view instanceof TextView ? ((TextView) view).getText().toString().trim() : "";
		if (shown.equals(text) || shown.endsWith(" " + text)) return view; // after a mark such as a tree's arrow
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = text(((ViewGroup) view).getChildAt(i), text);
			if (found != null) return found;
		}
		return null;
	}

	/** Types into the field (or the field a view holds); a view without one gets the keys. */
	private static void type(View view, String text) {
		View field = view;
		while (!(field instanceof TextView) && field instanceof ViewGroup && ((ViewGroup) field).getChildCount() > 0)
			field = ((ViewGroup) field).getChildAt(0);
		if (field instanceof TextView) {
			((TextView) field).setText(text);
		} else {
			for (KeyEvent key : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(text.toCharArray()))
				view.dispatchKeyEvent(key);
		}
	}

	/**
	 * A finger down at the first point, through the others, then up, a frame apart as a finger
	 * moves (so a swipe has a speed); held a second first when hold.
	 */
	private void touch(String[] xy, boolean hold) {
		View root = frontRoot();
		// a dialog or popup is drawn in the middle of the PNG (save): its points are taken from there
		float[] at = root == front().getWindow().getDecorView() ? new float[2] : drawnAt(root);
		// a popup that takes no focus lets a touch outside it reach the activity under it
		float x = Float.parseFloat(xy[0]) - at[0], y = Float.parseFloat(xy[1]) - at[1];
		if (frontDialog() == null && frontPopup() != null && !frontPopup().isFocusable() && (x < 0 || y < 0 || x >= root.getWidth() || y >= root.getHeight())) {
			root = front().getWindow().getDecorView();
			at = new float[2];
		}
		float dx = at[0], dy = at[1];
		long down = SystemClock.uptimeMillis();
		for (int i = 0; i < xy.length; i += 2) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
			if (i > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FRAME_MS));
			root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, Float.parseFloat(xy[i]) - dx, Float.parseFloat(xy[i + 1]) - dy, 0));
			if (i == 0 && hold) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FRAME_MS));
		root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP,
				Float.parseFloat(xy[xy.length - 2]) - dx, Float.parseFloat(xy[xy.length - 1]) - dy, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); // the gesture's timers run out
	}

	/** An app of the device that takes the filter's intents with these schemes. */
	private void install(String name, IntentFilter filter, String... schemes) {
		ComponentName app = new ComponentName("com.example." + name, "com.example." + name + ".Main");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String scheme : schemes) filter.addDataScheme(scheme);
		shadowOf(app().getPackageManager()).addActivityIfNotPresent(app);
		shadowOf(app().getPackageManager()).addIntentFilterForActivity(app, filter);
	}

	/** Hands a result to the activity that asked for it with code (an own activity's or another app's). */
	private static void result(Activity caller, int code, int resultCode, Intent data) {
		try {
			Method onResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
			onResult.setAccessible(true);
			onResult.invoke(caller, code, resultCode, data);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The first view with the id that is shown (rows of a list repeat ids, some of them hidden). */
	private static View shown(View view, int id) {
		if (view.getVisibility() != View.VISIBLE) return null;
		if (view.getId() == id) return view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = shown(((ViewGroup) view).getChildAt(i), id);
			if (found != null) return found;
		}
		return null;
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
		enter(intent.getComponent());
		screen.controller.setup();
	}

	/**
	 * Makes the library's static settings those of the process the activity runs in (the manifest
	 * gives the viewers processes of their own): a process keeps its own, a new one starts with the
	 * defaults, as on a device, while this JVM holds one copy of them.
	 */
	private void enter(ComponentName activity) {
		String name;
		try {
			name = app().getPackageManager().getActivityInfo(activity, 0).processName;
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
		try {
			if (process != null) {
				if (process.equals(name)) return;
				processes.put(process, Fixture.librarySettings());
			}
			Fixture.restore(processes.getOrDefault(name, settings));
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
		process = name;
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
			// at least one frame passes, so what a step changed is laid out before it is printed
			if (!busy && advanced >= Math.max(extraMs, TICK_MS)) break;
			if (System.currentTimeMillis() - started > SETTLE_LIMIT_MS + extraMs) break;
			// a wait passes in real time too, for the app's timers (java.util.Timer) that run on it
			if (busy || advanced < extraMs) Thread.sleep(TICK_MS);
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
					replyTo = front();
					replyCode = next.requestCode;
					Intent out = next.intent;
					System.out.println("--- intent to another app: " + out.getAction()
							+ (out.getDataString() != null ? " " + out.getDataString() : "")
							+ (out.getType() != null ? " type " + out.getType() : "")
							+ (out.getComponent() != null ? " to " + out.getComponent().flattenToShortString()
									: out.getPackage() != null ? " to " + out.getPackage() : "")
							+ (out.getExtras() != null ? " extras " + out.getExtras() : ""));
				}
			}
			// finished screens go once every activity started is open (one may start the next and finish in onCreate)
			for (int i = stack.size() - 1; next == null && i >= 0; i--) {
				Screen screen = stack.get(i);
				if (!screen.activity().isFinishing() && !screen.activity().isDestroyed()) continue;
				changed = true;
				stack.remove(i);
				ShadowActivity finished = shadowOf(screen.activity());
				close(screen);
				if (screen.requestCode >= 0 && i > 0) {
					Activity caller = stack.get(i - 1).activity();
					result(caller, screen.requestCode, finished.getResultCode(), finished.getResultIntent());
				}
				if (i > 0 && i == stack.size()) {
					enter(stack.get(i - 1).activity().getComponentName());
					stack.get(i - 1).controller.restart().resume();
				}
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
		ClipData clip = ((ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
		if (clip != null && clip != copied) {
			copied = clip;
			System.out.println("--- clipboard: " + clip.getItemAt(0).getText());
		}
		ShadowActivity.PermissionsRequest request = shadowOf(front()).getLastRequestedPermission();
		if (request != null && request != asked) {
			asked = request;
			System.out.println("--- permission request: " + String.join(", ", request.requestedPermissions));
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
			if (view instanceof android.webkit.WebView && ((android.webkit.WebView) view).getUrl() != null)
				line.append(" <").append(((android.webkit.WebView) view).getUrl()).append('>');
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

	/** Where the PNG draws a dialog's or popup's window: in the middle of the activity's. */
	private float[] drawnAt(View over) {
		View decor = front().getWindow().getDecorView();
		return new float[] {(decor.getWidth() - over.getWidth()) / 2f, (decor.getHeight() - over.getHeight()) / 2f};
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
			float[] at = drawnAt(over);
			canvas.translate(at[0], at[1]);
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
