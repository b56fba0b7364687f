package udk.android.visangviewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static udk.android.visangviewer.Fixture.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.StandInServer;
import udk.android.visangviewer.activity.LibraryActivity;
import udk.android.visangviewer.activity.LoginActivity;
import udk.android.visangviewer.activity.MyLibraryActivity;
import udk.android.visangviewer.activity.PrivacyPolicyActivity;
import udk.android.visangviewer.activity.SelectGradeActivity;
import udk.android.visangviewer.dialog.BizMsgDialog;
import udk.android.visangviewer.dialog.UpdateDialog;
import udk.android.visangviewer.dialog.WrongPasswardDialog;

import com.visang.smart_teaching.R;

/** Splash, sign-in, grade choice and self-update, launched as Android launches the app, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

	/**
	 * Running it before each test as well means a test starts with the server up whatever order
	 * the tests run in.
	 */
	@Before
	@After // up again for the tests that follow, where one stopped it
	public void serverUp() throws Exception {
		server();
	}

	/** Where the activities the app starts are recorded. */
	private static ShadowApplication device() {
		// The shadow application keeps started intents in a queue: peekNextStartedActivity reads
		// the head and leaves it there, while getNextStartedActivity removes it, and next() relies
		// on that difference.
		return shadowOf(RuntimeEnvironment.getApplication());
	}

	/** The manifest's launcher activity, started from the launcher icon. */
	private static Activity launch() throws Exception {
		// setPackage keeps the query to this app's own launcher entry rather than any launcher on
		// the device.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
		// Takes the first match, so the test fails with an index error if the manifest declares no
		// launcher activity.
		ResolveInfo info = app().getPackageManager().queryIntentActivities(launcher, 0).get(0);
		// Setting the resolved component makes the intent explicit, which start() needs to turn it
		// back into a class.
		return start(launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name));
	}

	private static Activity start(Intent intent) throws Exception {
		// Works only for explicit intents naming an Activity subclass; implicit intents such as
		// the market or browser ones have no component, so tests only assert on those and never
		// pass them here.
		return open(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
	}

	/** Lets the app's threads and clock run until it starts an activity; returns its intent. */
	private static Intent next() throws Exception {
		waitFor(() -> {
			// Each poll moves the main looper's clock on 100 ms, so delayed posts such as a splash
			// timer can fire; polling ends once an intent is waiting in the queue.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return device().peekNextStartedActivity() != null;
		});
		// Removing the intent here means the next call waits for a later start instead of
		// returning this one again.
		return device().getNextStartedActivity();
	}

	/** The next activity started, by the activity that leaves for it. */
	private static Intent next(Activity from) throws Exception {
		Intent intent = next();
		// Folding the isFinishing wait in here makes every transition checked through this method
		// also prove that the previous screen leaves.
		waitFor(from::isFinishing);
		return intent;
	}

	private static void assertNext(Class<?> type, Activity from) throws Exception {
		// Compares class names because the queued intent carries only a component name, not a
		// class.
		assertEquals(type.getName(), next(from).getComponent().getClassName());
	}

	/** Waits until a dialog of the type shows; returns it. */
	private static <T extends Dialog> T dialog(Class<T> type) throws Exception {
		// Both checks are needed: a dialog of the right type can be the latest one and yet already
		// be dismissed.
		waitFor(() -> type.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog().isShowing());
		return type.cast(ShadowDialog.getLatestDialog());
	}

	private static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	private static void serve(String file, String text) throws Exception {
		Files.writeString(StandInServer.file("data/" + file), text);
	}

	@Test
	public void splashWithTheAppsVersionGoesOnToSignIn() throws Exception {
		// version.txt normally holds 1.45, the value the update test writes back, and this matches
		// the app's version, so the splash goes straight to LoginActivity.
		assertNext(LoginActivity.class, launch());
	}

	@Test
	public void splashWithAnotherVersionShowsTheUpdateDialogWhoseOkOpensTheMarket() throws Exception {
		// 1.46 differs from the served 1.45, so the splash offers the update.
		serve("version.txt", "1.46");
		try {
			Activity intro = launch();
			dialog(UpdateDialog.class).findViewById(R.id.update_ok_btn).performClick();
			// The market intent is implicit, so it is only checked and never opened.
			Intent market = next();
			assertEquals(Intent.ACTION_VIEW, market.getAction());
			assertEquals("market://details?id=com.visang.smart_teaching", market.getDataString());
			assertTrue(intro.isFinishing());
		} finally {
			// Writes back 1.45 so later tests see a version equal to the app's own.
			serve("version.txt", "1.45");
		}
	}

	@Test
	public void splashGoesOnToSignInWithoutNetworkOrServer() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the device report no connection at all.
		shadowOf(cm).setActiveNetworkInfo(null);
		assertNext(LoginActivity.class, launch());
		// Brings the mobile network back, so the second launch has a connection but finds no
		// server; both paths must still reach sign-in.
		shadowOf(cm).setActiveNetworkInfo(cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE));
		// The @After serverUp starts the server again for the tests that follow.
		StandInServer.stop();
		assertNext(LoginActivity.class, launch());
	}

	@Test
	public void backOnTheSplashLeavesForGood() throws Exception {
		Activity intro = launch();
		// Waits until the latest dialog has shown and then closed, which the test takes as the
		// version check finishing; pressing back any earlier would test a different moment.
		waitFor(() -> ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing()); // version checked
		intro.onBackPressed();
		// Five seconds of main-looper time lets any delayed start the splash had posted fire; an
		// empty queue afterwards shows back cancelled the onward start.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertNull(device().peekNextStartedActivity());
	}

	@Test
	public void signInAsAListedTeacherReachesTheGradeChoiceAndIsKept() throws Exception {
		// Opens LoginActivity from the very intent the splash queued, extras included.
		Activity login = start(next(launch()));
		TextView ok = login.findViewById(R.id.login_ok_button);
		type(login, R.id.login_id_edit_text, "teacher01");
		type(login, R.id.login_pw_edit_text, "pass1234");
		// OK stays disabled until login_check_btn is clicked, and clearing the password disables
		// it again, so it needs both the check and non-empty fields.
		assertFalse(ok.isEnabled());
		login.findViewById(R.id.login_check_btn).performClick();
		assertTrue(ok.isEnabled());
		type(login, R.id.login_pw_edit_text, "");
		assertFalse(ok.isEnabled());
		type(login, R.id.login_pw_edit_text, "wrong");
		// A wrong password brings up WrongPasswardDialog, and its OK button must dismiss it.
		ok.performClick();
		Dialog wrong = dialog(WrongPasswardDialog.class);
		wrong.findViewById(R.id.wrong_passward_ok_btn).performClick();
		assertFalse(wrong.isShowing());

		type(login, R.id.login_pw_edit_text, "pass1234");
		ok.performClick();
		Intent grade = next(login);
		assertEquals(SelectGradeActivity.class.getName(), grade.getComponent().getClassName());
		// "change_no" in CHANGE_GRADE marks this as the first grade choice rather than a change
		// made from the library.
		assertEquals("change_no", grade.getStringExtra(SelectGradeActivity.CHANGE_GRADE));

		// A fresh launch still passes through LoginActivity, which now moves on to the grade
		// choice by itself; this proves the sign-in was kept.
		Activity again = start(next(launch())); // a new launch
		assertEquals(LoginActivity.class, again.getClass());
		assertNext(SelectGradeActivity.class, again);
	}

	@Test
	public void signInLinksOpenThePrivacyScreenAndTheBrowser() throws Exception {
		// Opened directly, so this test does not depend on the splash or the server.
		Activity login = open(LoginActivity.class, intent(LoginActivity.class));
		login.findViewById(R.id.login_find_idpw_btn).performClick();
		Intent find = next();
		assertEquals(Intent.ACTION_VIEW, find.getAction());
		// Only the link's prefix is checked; the id that follows is left untested.
		assertTrue(find.getDataString().startsWith("http://link.publisher.example/?id="));

		login.findViewById(R.id.login_privacy_description).performClick();
		Activity privacy = start(next());
		assertEquals(PrivacyPolicyActivity.class, privacy.getClass());
		privacy.findViewById(R.id.privacy_policy_dsc_btn).performClick();
		Intent policy = next();
		assertEquals(Intent.ACTION_VIEW, policy.getAction());
		assertTrue(policy.getDataString().startsWith("http://link.publisher.example/?id="));
		// The title's back button must finish the privacy screen.
		privacy.findViewById(R.id.privacy_title_back_btn).performClick();
		assertTrue(privacy.isFinishing());
	}

	@Test
	public void signInWithTheServerUnreachableDismissesItsProgressAndSaysSo() throws Exception {
		Activity login = open(LoginActivity.class, intent(LoginActivity.class));
		type(login, R.id.login_id_edit_text, "teacher01");
		type(login, R.id.login_pw_edit_text, "pass1234");
		login.findViewById(R.id.login_check_btn).performClick();
		// The server is stopped only after the form is filled, so it is the sign-in request itself
		// that fails.
		StandInServer.stop();
		login.findViewById(R.id.login_ok_button).performClick();
		Dialog progress = ShadowDialog.getLatestDialog();
		// A ProgressDialog must appear at once, as the latest dialog, while the request runs.
		assertTrue(progress instanceof ProgressDialog);
		waitFor(() -> !progress.isShowing());
		// The same progress dialog must still be the latest after it is dismissed, so no other
		// dialog replaced it.
		assertTrue(ShadowDialog.getLatestDialog() == progress);
		// The failure is reported as a toast instead; the test waits for the app's exact
		// failed-sign-in text.
		waitFor(() -> "로그인에 실패했습니다. 다시 시도해 주세요.".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(device().peekNextStartedActivity());
		// The user stays on LoginActivity and can try again.
		assertFalse(login.isFinishing());
	}

	@Test
	public void gradeChoiceStoresLevelsAndSubjectsAndIsRestoredOnChange() throws Exception {
		// as LoginActivity sends it after sign-in
		Activity grade = open(SelectGradeActivity.class, intent(SelectGradeActivity.class).putExtra("CHANGE_GRADE", "change_no"));
		// Subject boxes start disabled until a school level is chosen.
		TextView ok = grade.findViewById(R.id.selectgrade_ok_button), korean = grade.findViewById(R.id.subject_language);
		assertFalse(korean.isEnabled());
		grade.findViewById(R.id.selectgrade_middle_btn).performClick();
		assertTrue(korean.isEnabled());
		// Choosing middle school enables Korean but leaves Chinese disabled, so each level enables
		// its own set of subjects.
		assertFalse(grade.findViewById(R.id.subject_chinese).isEnabled());
		// OK stays off until at least one subject is picked.
		assertFalse(ok.isEnabled());
		korean.performClick();
		grade.findViewById(R.id.subject_math).performClick();
		ok.performClick();
		// Each choice is stored followed by a space: one level gives "중등 ", and Korean then math
		// gives "국어 수학 " in the order they were picked.
		assertEquals("중등 ", app().getSharedPreferences("school", 0).getString("school", ""));
		assertEquals("국어 수학 ", app().getSharedPreferences("class", 0).getString("class", ""));
		Intent library = next(grade);
		assertEquals(LibraryActivity.class.getName(), library.getComponent().getClassName());
		// The selectgrade extra set to true tells LibraryActivity that the user arrives from the
		// grade choice.
		assertTrue(library.getBooleanExtra("selectgrade", false));

		Activity lib = start(library);
		lib.findViewById(R.id.library_class_change_btn).performClick();
		// The library's change button reopens the grade choice, which must stay open rather than
		// skip on.
		Activity change = start(next(lib));
		assertFalse(change.isFinishing());
		for (int id : new int[] {R.id.selectgrade_middle_btn, R.id.subject_language, R.id.subject_math})
			assertTrue(((CheckBox) change.findViewById(id)).isEnabled() && ((CheckBox) change.findViewById(id)).isChecked());
		assertFalse(((CheckBox) change.findViewById(R.id.subject_english)).isChecked());
		// English belongs to the middle level, so it is enabled but left unchecked.
		assertTrue(change.findViewById(R.id.subject_english).isEnabled());
		// OK is enabled at once because the restored choice is already complete.
		assertTrue(change.findViewById(R.id.selectgrade_ok_button).isEnabled());
	}

	/** MyLibraryActivity (which nothing in the app starts) by explicit intent, with a book; its licence notice closed. */
	private static Activity myLibrary() throws Exception {
		signedIn();
		book();
		unzipAsset("dataroom.zip");
		Activity a = open(MyLibraryActivity.class, intent(MyLibraryActivity.class));
		// The first AlertDialog is the licence notice; closing it with its positive button and
		// then idling lets the app move on to its self-update check.
		dialog(AlertDialog.class).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		return a;
	}

	@Test
	public void selfUpdateToAHigherVersionDownloadsTheApkAndInstallsIt() throws Exception {
		// 146 is above the app's version code of 145, so the app offers to update.
		serve("android/version_code.txt", "146");
		Activity a = myLibrary();
		// BizMsgDialog asks before the download starts, and its positive button starts it.
		dialog(BizMsgDialog.class).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Intent install = next();
		// The download's progress dialog ends at 100 and is dismissed before the install intent is
		// sent.
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals(100, progress.getProgress());
		assertFalse(progress.isShowing());
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		Path apk = StandInServer.file("data/android/smart_teaching.apk");
		// The installer gets a local file whose bytes match the server's APK exactly.
		assertArrayEquals(Files.readAllBytes(apk), Files.readAllBytes(new File(install.getData().getPath()).toPath()));
		assertTrue(a.isFinishing());
	}

	@Test
	public void selfUpdateToTheSameVersionShowsNothing() throws Exception {
		// 145 equals the app's own version code, so no update should be offered.
		serve("android/version_code.txt", "145");
		try {
			myLibrary();
			Dialog license = ShadowDialog.getLatestDialog();
			tasksDone();
			// Once all tasks have finished, the licence dialog must still be the latest dialog,
			// proving no update dialog followed it.
			assertTrue(ShadowDialog.getLatestDialog() == license);
		} finally {
			// Writes back 146, the value the other self-update test also serves.
			serve("android/version_code.txt", "146");
		}
	}
}
