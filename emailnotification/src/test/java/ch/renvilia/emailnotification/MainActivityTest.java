/*
 * Drives MainActivity under Robolectric against one or two installed Email apps, whose databases
 * and prefs files the tests read or change. The activity's results arrive asynchronously, so each
 * check polls the rendered screen while idling the main looper, for up to ten seconds. Root shells
 * are closed after each test so nothing carries over into the next one. The cases cover listing
 * with both database methods, tapping rows, the menu actions and dialogs, the debug mail and
 * rotation.
 */
package ch.renvilia.emailnotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;
import com.stericson.roottools.RootTools;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import org.acra.ACRA;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** What MainActivity does, on the stand-in RootTools of stubs/ and a stand-in Email app. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * The prefs file that a tap on row 1 writes, relative to the Email app's data dir.
	 */
	private static final String ARCHIVE_XML = "shared_prefs/UnifiedEmail-Folder-work@example.com-QXJjaGl2ZQ.xml";

	private final Application app = RuntimeEnvironment.getApplication();

	private ActivityController<MainActivity> controller;

	@After
	public void closeShells() throws Exception {
		// Closes the shells so that one test's open shell does not carry into the next.
		RootTools.closeAllShells();
	}

	private MainActivity start() {
		// setup() runs create, start, resume and visible, so loading has already begun when the
		// test starts waiting.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		return controller.get();
	}

	private static String waitFor(Activity activity, String text) throws InterruptedException {
		String screen = "";
		// Polls every 20 ms for up to 10 s, and each pass runs queued main-looper tasks so posted
		// results reach the screen. The assert below prints the last screen seen when the text
		// never shows up.
		for (long end = System.currentTimeMillis() + 10000; !screen.contains(text) && System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
			screen = Phone.screen(activity);
		}
		assertTrue(screen, screen.contains(text));
		return screen;
	}

	private static void sql(File dataDir, String sql) {
		// Writes straight to the Email app's database, so a test can change the folders before or
		// between list loads.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(dataDir + "/databases/EmailProvider.db", null, SQLiteDatabase.OPEN_READWRITE);
		db.execSQL(sql);
		db.close();
	}

	private void useOldDatabaseMethod() {
		// commit() writes synchronously, so the flag is set before start() reads it.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(PrefStore.KEY_USE_OLD_DATABASE_METHOD, true).commit();
	}

	@Test
	public void startListsTheFoldersOfTheOneEmailApp() throws Exception {
		Phone.installEmailApp("com.android.email", 10050);
		// Waiting for row 6 means the whole list has loaded before the earlier rows are checked.
		String screen = waitFor(start(), "row 6: [ ] Archive/2026");
		assertTrue(screen, screen.contains("row 0: --- Work\n  row 1: [ ] Archive\n  row 2: [ ] Inbox\n  row 3: --- me@example.com\n  row 4: [x] Inbox\n"));
		assertFalse("a folder of type above 1", screen.contains("Sent"));
	}

	@Test
	public void startWithoutEmailAppShowsErrorAndCloses() throws Exception {
		MainActivity activity = start();
		// With no Email app installed, an error dialog appears, and its positive button closes the
		// activity.
		waitFor(activity, "Email app not found");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the click's handler before the finishing state is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void startWithTwoEmailAppsAsksWhichOneAndListsIt() throws Exception {
		Phone.installEmailApp("com.android.email", 10050);
		// Gives the second app a folder the first one lacks, so the list shown after choosing row
		// 1 proves which database was read.
		sql(Phone.installEmailApp("com.google.android.email", 10051), "INSERT INTO Mailbox VALUES (6, 'Google', 'Google', 2, -1, 1)");
		MainActivity activity = start();
		// The first app comes preselected in the chooser.
		waitFor(activity, "Select the Email app\n  row 0: [x] com.android.email\n  row 1: [ ] com.google.android.email");
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		waitFor(activity, "[ ] Google");
	}

	@Test
	public void startWithoutDatabaseShowsError() throws Exception {
		// Deleting the database after the install leaves the app found but its database absent.
		new File(Phone.installEmailApp("com.android.email", 10050), "databases/EmailProvider.db").delete();
		waitFor(start(), "Email database not found");
	}

	@Test
	public void listWithoutFoldersShowsToast() throws Exception {
		// An empty Mailbox table must end in a toast rather than a list.
		sql(Phone.installEmailApp("com.android.email", 10050), "DELETE FROM Mailbox");
		waitFor(start(), "[toast] No mail folder found");
	}

	@Test
	public void oldMethodListsFoldersCheckedWhereThePrefsFileExists() throws Exception {
		useOldDatabaseMethod();
		Path db = new File(Phone.installEmailApp("com.android.email", 10050), "databases/EmailProvider.db").toPath();
		MainActivity activity = start();
		waitFor(activity, "row 6:");
		// Loosening the permissions first lets the loop below see the refresh tighten them again.
		Files.setPosixFilePermissions(db, PosixFilePermissions.fromString("rw-r--r--"));
		shadowOf(activity).clickMenuItem(R.id.btnRefresh);
		// before the list is read again, the database is opened to the owner and group alone
		for (long end = System.currentTimeMillis() + 10000; Files.getPosixFilePermissions(db).contains(PosixFilePermission.OTHERS_READ) && System.currentTimeMillis() < end; Thread.sleep(20)) {
		}
		// The old method leaves the database with read and write for owner and group and no access
		// for others.
		assertEquals("rw-rw----", PosixFilePermissions.toString(Files.getPosixFilePermissions(db)));
		String screen = waitFor(activity, "row 6: [ ] Archive/2026");
		// Unlike the new-method listing, each separator shows the account address in parentheses.
		assertTrue(screen, screen.contains("row 0: --- Work (work@example.com)\n  row 1: [ ] Archive\n  row 2: [ ] Inbox\n"
				+ "  row 3: --- me@example.com (me@example.com)\n  row 4: [x] Inbox\n"));
	}

	@Test
	public void tapSwitchesNotificationInThePrefsFile() throws Exception {
		File xml = new File(Phone.installEmailApp("com.android.email", 10050), ARCHIVE_XML);
		MainActivity activity = start();
		waitFor(activity, "row 6:");
		Phone.tapRow(activity, 1);
		waitFor(activity, "row 1: [x] Archive");
		// Checking the row sets the flag to true in the file itself, not just on screen.
		assertTrue(new String(Files.readAllBytes(xml.toPath())).contains("<boolean name=\"notifications-enabled\" value=\"true\"/>"));
		Phone.tapRow(activity, 1);
		waitFor(activity, "row 1: [ ] Archive");
		String content = new String(Files.readAllBytes(xml.toPath()));
		// Unchecking rewrites the flag as false and keeps the file's other entries, such as the
		// version number.
		assertTrue(content, content.contains("<boolean name=\"notifications-enabled\" value=\"false\"/>") && content.contains("prefs-version-number"));
	}

	@Test
	public void oldMethodTapCopiesAndRemovesThePrefsFile() throws Exception {
		useOldDatabaseMethod();
		File xml = new File(Phone.installEmailApp("com.android.email", 10050), ARCHIVE_XML);
		MainActivity activity = start();
		waitFor(activity, "row 6:");
		Phone.tapRow(activity, 1);
		waitFor(activity, "row 1: [x] Archive");
		// With the old method, checking copies tempconfig.xml from the app's own files dir into
		// the folder file, byte for byte.
		assertEquals(new String(Files.readAllBytes(new File(activity.getFilesDir(), "tempconfig.xml").toPath())), new String(Files.readAllBytes(xml.toPath())));
		Phone.tapRow(activity, 1);
		waitFor(activity, "row 1: [ ] Archive");
		// Unchecking with the old method deletes the folder file, which is how that method stores
		// the off state.
		assertFalse(xml.exists());
	}

	@Test
	public void reloadSettingsAsksThenStopsTheEmailApp() throws Exception {
		Phone.installEmailApp("com.android.email", 10050);
		MainActivity activity = start();
		// The button only asks, and nothing is stopped until the positive answer.
		activity.findViewById(R.id.main_button_reloadsettings).performClick();
		waitFor(activity, "[dialog]\nReload settings");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(activity, "[toast] com.android.email app stopped");
	}

	@Test
	public void refreshListsAgainAndSelectAppAsks() throws Exception {
		File dataDir = Phone.installEmailApp("com.android.email", 10050);
		MainActivity activity = start();
		waitFor(activity, "row 6:");
		// A folder added after the first load appears once Refresh reads the database again.
		sql(dataDir, "INSERT INTO Mailbox VALUES (6, 'Projects', 'Projects', 1, -1, 1)");
		shadowOf(activity).clickMenuItem(R.id.btnRefresh);
		waitFor(activity, "[ ] Projects");
		shadowOf(activity).clickMenuItem(R.id.btnSelectApp);
		// Select app reopens the chooser with the current app checked.
		waitFor(activity, "Select the Email app\n  row 0: [x] com.android.email");
	}

	@Test
	public void preferencesCheckboxSwitchesTheOldDatabaseMethod() throws Exception {
		Activity preferences = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		assertFalse(PrefStore.getUseOldDatabaseMethod(app));
		// Row 0 of the preferences screen is the old-method checkbox, and one tap turns the flag
		// on.
		Phone.tapRow(preferences, 0);
		assertTrue(PrefStore.getUseOldDatabaseMethod(app));
	}

	@Test
	public void donateOpensDonateActivity() throws Exception {
		Phone.installEmailApp("com.android.email", 10050);
		MainActivity activity = start();
		shadowOf(activity).clickMenuItem(R.id.btnDonate);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(DonateActivity.class.getName(), intent.getComponent().getClassName());
		waitFor(Robolectric.buildActivity(DonateActivity.class, intent).setup().get(), "donation");
	}

	@Test
	public void sendDebugLogMailsTheDatabaseInfo() throws Exception {
		// ACRA keeps its setup in these static fields, and clearing them lets init run again for
		// this test's application.
		for (String name : new String[] {"mApplication", "mReportsCrashes", "errorReporterSingleton", "mPrefListener", "configProxy"}) {
			Field field = ACRA.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, null);
		}
		ACRA.init(app);
		Phone.installEmailApp("com.android.email", 10050);
		MainActivity activity = start();
		shadowOf(activity).clickMenuItem(R.id.btnSendDebugLog);
		Intent mail = null;
		// The report goes out as a send intent started from the application, so this loop polls
		// for it while the root command finishes.
		for (long end = System.currentTimeMillis() + 10000; mail == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
			mail = shadowOf(app).getNextStartedActivity();
		}
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		String text = mail.getStringExtra(Intent.EXTRA_TEXT);
		// The mail must hold both the table list from SQLiteDebugInfo and the text of the manual
		// report's exception.
		assertTrue(text, text.contains("Tables = android_metadata -- Account -- Mailbox") && text.contains("Exception: Manual log report"));
	}

	@Test
	public void deleteUnusedConfigFilesRemovesOnlyStaleFolderFiles() throws Exception {
		File prefs = new File(Phone.installEmailApp("com.android.email", 10050), "shared_prefs");
		// A file in the folder file shape whose id matches no listed folder, placed next to a
		// prefs file of another shape.
		File stale = new File(prefs, "UnifiedEmail-Folder-work@example.com-T2xk.xml");
		File other = new File(prefs, "other.xml");
		stale.createNewFile();
		other.createNewFile();
		MainActivity activity = start();
		waitFor(activity, "row 6:");
		shadowOf(activity).clickMenuItem(R.id.btnDeleteUnusedConfigFiles);
		// Exactly one file is removed, because other.xml fails the pattern and the listed folders'
		// files are in the used set.
		waitFor(activity, "[toast] 1 unused config files deleted");
		assertFalse(stale.exists());
		assertTrue(other.exists() && new File(prefs, "UnifiedEmail-Folder-me@example.com-SU5CT1g.xml").exists());
	}

	@Test
	public void deleteUnusedConfigFilesBeforeAnyListSaysSo() throws Exception {
		MainActivity activity = start();
		shadowOf(activity).clickMenuItem(R.id.btnDeleteUnusedConfigFiles);
		// Before any list exists, the action only asks the user to load the folders.
		waitFor(activity, "[toast] Load the mail folders first.");
	}

	@Test
	public void rotationBringsTheListBackWithoutDialog() throws Exception {
		Phone.installEmailApp("com.android.email", 10050);
		waitFor(start(), "row 6:");
		// Clearing the dialog record first means any dialog seen after recreate must be new.
		ShadowDialog.reset();
		// Recreating rebuilds the activity, and the full list must come back with no chooser or
		// error dialog.
		waitFor(controller.recreate().get(), "row 6: [ ] Archive/2026");
		assertNull(ShadowDialog.getLatestDialog());
	}
}
