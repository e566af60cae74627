/*
 * Drives the app under Robolectric as a scripted session. It registers a package whose data folder
 * is built from the fixture files, starts MainActivity, then acts on the top screen once for each
 * comma-separated entry of the "taps" property and prints a text dump of that screen. The screens
 * list works as a stack: settle pushes activities started in this app's package and pops, then
 * tears down, those that are finishing. Intents aimed at other packages are collected in intents,
 * shown with the dump, then cleared.
 */
package ch.renvilia.emailnotification;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The stand-in phone: installs a stand-in Email app with the data of stubs/phone, starts
 * MainActivity, performs the taps of -Dtaps= and prints the screen after each (see README.md).
 */
@RunWith(RobolectricTestRunner.class)
public class Phone {

	/**
	 * The last controller is the one taps act on and dumps show; an empty list means the app is
	 * closed, and run then skips the remaining taps.
	 */
	private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

	/**
	 * Gathered across settle's polling passes and cleared only when settle returns.
	 */
	private final StringBuilder intents = new StringBuilder();

	@Test
	public void run() throws Exception {
		// Turns off CloseGuard's reports of resources that are collected without being closed.
		dalvik.system.CloseGuard.setEnabled(false);
		// Installed before MainActivity is built, so the package manager already knows it when
		// setup() runs the activity's lifecycle.
		installEmailApp("com.android.email", 10050);
		screens.add(Robolectric.buildActivity(MainActivity.class).setup());
		System.out.println(">>> start\n" + settle());
		// For example -Dtaps=row:2,dialog:yes,back gives three steps; empty entries, as from ",,"
		// or a missing property, are skipped.
		for (String tap : System.getProperty("taps", "").split(",")) {
			if (!tap.isEmpty() && !screens.isEmpty()) {
				tap(tap);
				System.out.println(">>> " + tap + "\n" + settle());
			}
		}
	}

	/** Installs a stand-in Email app whose data folder is a fresh copy of stubs/phone; returns that folder. */
	static File installEmailApp(String packageName, int uid) throws Exception {
		// The nanoTime suffix gives each run a new folder, so Files.copy, which throws when the
		// target exists, never meets an earlier copy.
		File dataDir = new File("target/phone/" + packageName + "-" + System.nanoTime()).getAbsoluteFile();
		File prefs = new File(dataDir, "shared_prefs");
		prefs.mkdirs();
		new File(dataDir, "databases").mkdirs();
		// Paths are relative to the working directory, so the test must run from a folder that
		// sits beside stubs.
		for (File file : new File("../stubs/phone/shared_prefs").listFiles()) {
			Files.copy(file.toPath(), new File(prefs, file.getName()).toPath());
		}
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(dataDir, "databases/EmailProvider.db"), null);
		// The script is cut at every ';', so a semicolon inside a literal would split a statement;
		// blank pieces, such as the one after the last ';', are skipped.
		for (String sql : new String(Files.readAllBytes(new File("../stubs/phone/EmailProvider.sql").toPath())).split(";")) {
			if (!sql.trim().isEmpty()) {
				db.execSQL(sql);
			}
		}
		db.close();
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new android.content.pm.ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.applicationInfo.nonLocalizedLabel = packageName;
		info.applicationInfo.uid = uid;
		info.applicationInfo.dataDir = dataDir.getPath();
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
		return dataDir;
	}

	/**
	 * The kind comes before the first ':' and its argument after it.
	 */
	private void tap(String tap) {
		// The dialog is the latest one created anywhere and may already be dismissed.
		Activity activity = screens.get(screens.size() - 1).get();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// A limit of 2 keeps any further colons in the argument; "back" gives a one-element array,
		// and only kinds that need t[1] read it.
		String[] t = tap.split(":", 2);
		// Cleared so that the dump after this tap shows only a toast raised by it.
		ShadowToast.reset();
		if (t[0].equals("row")) {
			tapRow(activity, Integer.parseInt(t[1]));
		} else if (t[0].equals("menu")) {
			// The argument is a resource name looked up at run time, so menu:foo clicks the item
			// with id R.id.foo.
			shadowOf(activity).clickMenuItem(activity.getResources().getIdentifier(t[1], "id", activity.getPackageName()));
		} else if (t[0].equals("reload")) {
			activity.findViewById(R.id.main_button_reloadsettings).performClick();
		} else if (t[0].equals("dialog") && t[1].matches("\\d+")) {
			// dialog:2 clicks list item 2, dialog:no the negative button, and any other word the
			// positive one.
			shadowOf((AlertDialog) dialog).clickOnItem(Integer.parseInt(t[1]));
		} else if (t[0].equals("dialog")) {
			((AlertDialog) dialog).getButton(t[1].equals("no") ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_POSITIVE).performClick();
		} else if (t[0].equals("rotate")) {
			// Recreating the activity on the same controller stands for a configuration change.
			screens.get(screens.size() - 1).recreate();
		} else if (t[0].equals("back")) {
			activity.onBackPressed();
		}
	}

	/** Lets the root commands and the UI settle, then gives the screen. */
	private String settle() throws Exception {
		String screen = "";
		// stable marks the last change of the dump; the loop ends after 1500 ms without change or
		// 20 s in all.
		long stable = System.currentTimeMillis(), end = stable + 20000;
		while (System.currentTimeMillis() < end && System.currentTimeMillis() - stable < 1500) {
			shadowOf(Looper.getMainLooper()).idle();
			// Drains every intent started since the last pass.
			for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
				if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
					screens.add(Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup());
				} else {
					intents.append("intent for another app: ").append(intent.getAction()).append(extras(intent.getExtras())).append('\n');
				}
			}
			// Popping finished screens lets back return to the previous activity, and can empty
			// the stack.
			while (!screens.isEmpty() && screens.get(screens.size() - 1).get().isFinishing()) {
				screens.remove(screens.size() - 1).pause().stop().destroy();
			}
			String now = screens.isEmpty() ? "(the app is closed)\n" : screen(screens.get(screens.size() - 1).get());
			// Appending the intents makes an outside intent count as a change too.
			now += intents;
			if (!now.equals(screen)) {
				screen = now;
				stable = System.currentTimeMillis();
			}
			// Gives work on other threads, such as the Shell executor, time to advance between
			// idles.
			Thread.sleep(50);
		}
		intents.setLength(0);
		return screen;
	}

	static String screen(Activity activity) {
		StringBuilder out = new StringBuilder("[" + activity.getClass().getSimpleName() + "]\n");
		texts(activity.getWindow().getDecorView(), out);
		// The dialog is shown only while it is still showing.
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			out.append("[dialog]\n");
			texts(dialog.getWindow().getDecorView(), out);
		}
		if (ShadowToast.getTextOfLatestToast() != null) {
			out.append("[toast] ").append(ShadowToast.getTextOfLatestToast()).append('\n');
		}
		return out.toString();
	}

	private static void texts(View view, StringBuilder out) {
		// GONE and INVISIBLE views are both skipped with their whole subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof ListView) {
			ListView list = (ListView) view;
			// Only rows laid out as children are listed; the number is first visible position plus
			// i, the same position tapRow takes.
			for (int i = 0; i < list.getChildCount(); i++) {
				StringBuilder text = new StringBuilder();
				texts(list.getChildAt(i), text);
				Checkable checkable = find(list.getChildAt(i), Checkable.class);
				String mark = checkable == null ? "--- " : checkable.isChecked() ? "[x] " : "[ ] ";
				out.append("  row ").append(list.getFirstVisiblePosition() + i).append(": ").append(mark)
						.append(text.toString().trim().replace('\n', ' ')).append('\n');
			}
		} else if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text.length() > 0) {
				out.append(text).append('\n');
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}

	/** Taps row n of the screen's list, as shown. */
	static void tapRow(Activity activity, int n) {
		ListView list = find(activity.getWindow().getDecorView(), ListView.class);
		// n is an adapter position, so the row must be laid out: with first visible 3, n = 5 uses
		// child 2.
		list.performItemClick(list.getChildAt(n - list.getFirstVisiblePosition()), n, list.getItemIdAtPosition(n));
	}

	/** The first view of the given type in the view tree, or null. */
	private static <T> T find(View view, Class<T> type) {
		// The view itself is checked first, then children depth-first in order.
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static String extras(Bundle extras) {
		StringBuilder out = new StringBuilder();
		// Null extras give an empty string; array values print element by element.
		for (String key : extras == null ? new ArrayList<String>() : extras.keySet()) {
			Object value = extras.get(key);
			out.append("\n  ").append(key).append(" = ").append(value instanceof Object[] ? Arrays.toString((Object[]) value) : value);
		}
		return out.toString();
	}
}
