package udk.android.visangviewer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import server.StandInServer;
import udk.android.reader.env.LibConfiguration;
import udk.android.visangviewer.conf.AppConfig;

/** Shared setup of the screen tests: the stand-in server, a teacher's choices and a downloaded book. */
public final class Fixture {

	public static final String CODE = "M0KO1001";

	private Fixture() {
	}

	/**
	 * Puts the library's static settings back after each test: the viewer activities set them for
	 * their own process (each runs in one, see the manifest), while the tests share one JVM.
	 */
	public static TestRule ownProcess() {
		return new ExternalResource() {
			private Map<Field, Object> saved;

			@Override
			protected void before() throws Exception {
				saved = librarySettings();
			}

			@Override
			protected void after() {
				try {
					restore(saved);
				} catch (IllegalAccessException e) {
					throw new AssertionError(e);
				}
			}
		};
	}

	/** The library's static settings (LibConfiguration) as they stand. */
	public static Map<Field, Object> librarySettings() throws IllegalAccessException {
		Map<Field, Object> settings = new HashMap<Field, Object>();
		for (Field f : LibConfiguration.class.getDeclaredFields())
			if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
				f.setAccessible(true);
				settings.put(f, f.get(null));
			}
		return settings;
	}

	/** Puts back the library's settings that librarySettings() took. */
	public static void restore(Map<Field, Object> settings) throws IllegalAccessException {
		for (Map.Entry<Field, Object> e : settings.entrySet()) e.getKey().set(null, e.getValue());
	}

	public static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	public static void server() throws Exception {
		StandInServer.start(0);
		StandInServer.useProxy();
	}

	/** Signed in, with middle school Korean chosen, as LoginActivity and SelectGradeActivity store them. */
	public static void signedIn() {
		app().getSharedPreferences("signYN", 0).edit().putString("signYN", "Y").commit();
		app().getSharedPreferences("school", 0).edit().putString("school", "중등 ").commit();
		app().getSharedPreferences("class", 0).edit().putString("class", "국어 ").commit();
	}

	/**
	 * The book M0KO1001 with its unit 1 downloaded into the contents folder as the library's
	 * downloads leave it, with the library's mobile_config.json; returns the book's PDF path.
	 */
	public static String book() throws Exception {
		server();
		File dir = new File(AppConfig.DEFAULT_CONTENTS_DIR, "contents/" + CODE);
		unzip(StandInServer.file("www/contents/" + CODE + "/ebook_1.0.zip").toFile(), dir);
		unzip(StandInServer.file("www/contents/" + CODE + "/ch1_1.0.zip").toFile(), new File(dir, "ch1"));
		try (InputStream in = app().getAssets().open("mobile_config.json")) {
			Files.copy(in, new File(AppConfig.DEFAULT_CONTENTS_DIR, "mobile_config.json").toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		return AppConfig.DEFAULT_CONTENTS_DIR + "/contents/" + CODE + "/ebook.pdf";
	}

	/** The asset zip extracted into the contents folder, as LibraryActivity does with dataroom.zip. */
	public static void unzipAsset(String name) throws Exception {
		unzip(app().getAssets().open(name), new File(AppConfig.DEFAULT_CONTENTS_DIR));
	}

	private static void unzip(File zip, File dir) throws Exception {
		unzip(new FileInputStream(zip), dir);
	}

	private static void unzip(InputStream stream, File dir) throws Exception {
		try (ZipInputStream in = new ZipInputStream(stream)) {
			for (ZipEntry e; (e = in.getNextEntry()) != null;) {
				File f = new File(dir, e.getName());
				f.getParentFile().mkdirs();
				try (FileOutputStream out = new FileOutputStream(f)) {
					in.transferTo(out);
				}
			}
		}
	}

	public static Intent intent(Class<? extends Activity> type) {
		return new Intent(app(), type);
	}

	/** Creates, starts and resumes the activity the intent names, then runs what it posted. */
	public static <T extends Activity> T open(Class<T> type, Intent intent) {
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		idle();
		return activity;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds (background threads run for real). */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			idle();
			Thread.sleep(5);
		}
	}

	/** Waits until the AsyncTasks started so far are done, then runs what they posted. */
	public static void tasksDone() throws Exception {
		CountDownLatch done = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		assertTrue(done.await(30, TimeUnit.SECONDS));
		idle();
	}

	/** The view is there and shown. */
	public static <V extends View> V shown(V view) {
		assertNotNull(view);
		assertTrue(view.isShown());
		return view;
	}
}
