/*
 * Lets the user switch notifications on or off per mailbox of an installed email app on a rooted
 * device, by writing that app's per-mailbox shared-preference XML files through root shell
 * commands. Start-up copies a template XML and a dex resource into private storage, finds
 * candidate email apps, then uses the only one, asks the user to pick, or shows an error.
 * initEmailApp sets the paths and uids that every later step reads, so it (or restored state) must
 * run before the list is loaded or a row is toggled. A preference picks between two paths for
 * loading and toggling: the old one reads the database and copies or removes files directly, the
 * new one runs helper classes in a root JavaCommand and parses their marked output. Failures are
 * gathered into ExceptionContainer lists and reported through ACRA or DebugInfoRunner.
 */
package ch.renvilia.emailnotification;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteReadOnlyDatabaseException;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Toast;

import ch.renvilia.emailnotification.rootclasses.EmailAccountCrawler;
import ch.renvilia.emailnotification.rootclasses.XmlWriter;

import com.stericson.rootshell.exceptions.RootDeniedException;
import com.stericson.rootshell.execution.Command;
import com.stericson.rootshell.execution.JavaCommand;
import com.stericson.rootshell.execution.Shell;
import com.stericson.roottools.RootTools;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeoutException;

import org.acra.ACRA;

public class MainActivity extends Activity {

	/**
	 * appUid is this app's uid, used to hand files to this app for a moment; emailUid is the
	 * chosen email app's uid, used to give them back. Both survive recreation through the saved
	 * Bundle.
	 */
	private int appUid, emailUid;

	/**
	 * Set by initEmailApp or restored from the Bundle; emailSharedPrefsFolderXml is a format
	 * taking the prefs dir, email address and persistent id, and gives the XML path of one
	 * mailbox.
	 */
	private String emailDataDir, emailAppName, emailSharedPrefsPath, emailDbPath,
			emailSharedPrefsFolderXml;

	/**
	 * The trailing space lets argument text be appended directly to build the JavaCommand line;
	 * the crawler name below works the same way.
	 */
	private static final String XML_WRITER = "ch.renvilia.emailnotification.rootclasses.XmlWriter ";

	private static final String EMAIL_ACCOUNT_CRAWLER = "ch.renvilia.emailnotification.rootclasses.EmailAccountCrawler ";

	/**
	 * First argument to XmlWriter in setNotificationNew: CreateFile when the XML is missing,
	 * ModifyOrAddAttribute when it exists.
	 */
	private static final String MODE_CREATEFILE = "CreateFile";

	private static final String MODE_MODIFYORADDATTRIBUTE = "ModifyOrAddAttribute";

	/**
	 * These keys are used both in the saved-state Bundle and as ACRA custom data names, so a
	 * report shows the same names as the saved state.
	 */
	private static final String CUSTOMDATA_EMAILDATADIR = "emailDataDir";

	private static final String CUSTOMDATA_APPUID = "appUid";

	private static final String CUSTOMDATA_EMAILUID = "emailUid";

	private static final String CUSTOMDATA_EMAILAPPNAME = "emailAppName";

	private static final String CUSTOMDATA_EMAILDBPATH = "emailDbPath";

	private static final String CUSTOMDATA_EMAILSHAREDPREFSPATH = "emailSharedPrefsPath";

	private static final String CUSTOMDATA_EMAILSHAREDPREFSFOLDERXML = "emailSharedPrefsFolderXml";

	private static final String CUSTOMDATA_ACCOUNT_OUTPUT = "accountOutput";

	/**
	 * Gathers the lines a root helper prints between its BEGIN_EXCEPTION and END_EXCEPTION
	 * markers; replaced at each BEGIN marker.
	 */
	private StringBuilder sbException;

	/**
	 * Account name of the last crawler record parsed, so a separator row is added only when the
	 * account changes; reset to "" on each refresh.
	 */
	private String crawlerCurrentAccountname;

	/**
	 * Last begin marker seen in root helper output; it decides whether a plain line is read as an
	 * account record or as exception text.
	 */
	private String rootCommandStatus;

	/**
	 * Milliseconds passed to RootTools.getShell for the chmod and chown shells; the JavaCommand
	 * shells are opened without it.
	 */
	private static int shellTimeout = 2000;

	private ListView mainListView;

	/**
	 * Candidates from evaluateEmailApps, kept so the menu's select-app action can show the same
	 * choice again.
	 */
	private List<ApplicationInfo> emailApps;

	/**
	 * Separator and mailbox rows in display order; null means the last load or write failed, which
	 * the crawler callback and the remove-config-files menu action both check.
	 */
	private List<ListItem> listItems;

	private String TAG = "EmailNotification";

	/**
	 * Sets up files, views and listeners, then picks the email app from saved state or from the
	 * installed candidates and loads the list.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// Default template from resources; overwritten below when saved state is restored.
		emailSharedPrefsFolderXml = getString(R.string.email_shared_prefs_folder_xml);

		// get our app uid
		PackageManager pm = getPackageManager();
		// If this lookup fails, showErrorMessage's dialog finishes the activity when dismissed,
		// but the rest of onCreate still runs.
		try {
			ApplicationInfo ai = pm.getApplicationInfo(getString(R.string.app_namespace), 0);
			appUid = ai.uid;
		} catch (PackageManager.NameNotFoundException e) {
			showErrorMessage(
					getString(R.string.dialog_error_app_info_not_found_title),
					getString(R.string.dialog_error_app_info_not_found_message));
		}

		// copy file from assets to app internal storage
		try {
			// The template XML is copied to private files so setNotification can later cp it from
			// getFilesDir() into the email app's prefs dir when enabling.
			String strAsset = getString(R.string.file_tempconfig_xml);
			InputStream is = getAssets().open(strAsset);
			FileOutputStream output = openFileOutput(strAsset, MODE_PRIVATE);
			OutputStream bos = new BufferedOutputStream(output);

			byte[] buffer = new byte[1024];
			int read;
			// read returns -1 only at end of stream, so a zero-byte read keeps looping.
			while ((read = is.read(buffer)) != -1) {
				bos.write(buffer, 0, read);
			}

			bos.close();
			is.close();

		} catch (IOException e) {
			Log.e(TAG, Log.getStackTraceString(e));
			handleException(e);
		}

		// copy dex file from res/raw to app internal storage
		try {
			// The dex copy's failure is only logged, while the asset copy above is also reported
			// through handleException.
			InputStream ins = getResources().openRawResource(R.raw.anbuild);

			FileOutputStream fos = openFileOutput(getString(R.string.file_anbuild_dex), MODE_PRIVATE);

			byte[] buffer = new byte[1024];
			int count;
			while ((count = ins.read(buffer)) > 0) {
				fos.write(buffer, 0, count);
			}

			fos.close();
			ins.close();
		} catch (IOException e) {
			Log.e(TAG, Log.getStackTraceString(e));
		}

		// initialize listview
		mainListView = findViewById(R.id.main_listview);

		mainListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// The row's ListItem is read from the view tag; separator rows do nothing when
				// clicked.
				ListItem c = (ListItem) view.getTag();

				if (!c.isSeparator()) {

					List<ExceptionContainer> errors = new ArrayList<ExceptionContainer>();

					CheckBox ck = view.findViewById(R.id.main_listitem_checkbox);

					try {

						boolean enableNotification = false;

						// The requested state is always the opposite of the checkbox, so one click
						// toggles; the preference picks the old copy/remove path or the XmlWriter
						// path.
						if (PrefStore.getUseOldDatabaseMethod(MainActivity.this)) {
							enableNotification =
									setNotification(c.getEmailAddress(), c.getPersistentId(), !ck.isChecked());
						} else {
							enableNotification =
									setNotificationNew(c.getEmailAddress(), c.getPersistentId(), !ck.isChecked());
						}

						// A true result means the write took effect, so the checkbox flips; false
						// keeps the current state. Example: box checked, request false, setter
						// returns true, new state false; if it returned false the box stays
						// checked.
						if (enableNotification) {
							enableNotification = !ck.isChecked();
						} else {
							enableNotification = ck.isChecked();
						}

						c.setNotificationEnabled(enableNotification);
						ck.setChecked(enableNotification);

					} catch (Exception e) {
						Log.e(TAG, Log.getStackTraceString(e));
						errors.add(new ExceptionContainer(e, getString(R.string.exception_enablenotification)));
					}

					// Shells are closed after every click, even after a failure, so the next
					// action opens fresh ones; a close failure is gathered with any toggle
					// failure.
					try {
						RootTools.closeAllShells();
					} catch (IOException e) {
						Log.e(TAG, Log.getStackTraceString(e));
						errors.add(new ExceptionContainer(e, getString(R.string.exception_closeallshells)));
					}

					// reportErrors does nothing for an empty list, so a clean toggle reports
					// nothing.
					reportErrors(errors);
				}
			}
		});

		Button btnReload = findViewById(R.id.main_button_reloadsettings);

		btnReload.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					// The confirmation only appears when root is granted; answering yes kills the
					// email app's process by package name through killEmailApp.
					if (RootTools.isAccessGiven()) {
						AlertDialog.Builder builder =
								new AlertDialog.Builder(MainActivity.this);

						builder.setTitle(R.string.dialog_reload_settings_title);
						builder.setMessage(R.string.dialog_reload_settings_message);
						builder.setPositiveButton(R.string.button_yes,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										killEmailApp();
									}
								}
								);

						builder.setNegativeButton(R.string.button_no, null);

						builder.show();
					}
				} catch (Exception e) {
					Log.e(TAG, Log.getStackTraceString(e));
					handleException(e);
				}
			}
		});

		// find email app
		emailApps = evaluateEmailApps();

		// when restoring activity
		if (savedInstanceState != null) {

			// load preferences
			emailDataDir = savedInstanceState.getString(CUSTOMDATA_EMAILDATADIR);
			// Restored uids and paths replace the values found above, so a recreated activity
			// keeps the app chosen before without asking again.
			appUid = savedInstanceState.getInt(CUSTOMDATA_APPUID);
			emailUid = savedInstanceState.getInt(CUSTOMDATA_EMAILUID);
			emailAppName = savedInstanceState.getString(CUSTOMDATA_EMAILAPPNAME);
			emailDbPath = savedInstanceState.getString(CUSTOMDATA_EMAILDBPATH);
			emailSharedPrefsPath = savedInstanceState.getString(CUSTOMDATA_EMAILSHAREDPREFSPATH);
			emailSharedPrefsFolderXml = savedInstanceState.getString(CUSTOMDATA_EMAILSHAREDPREFSFOLDERXML);

			// listItems is not saved, so rows are always rebuilt from the email app's data after
			// restore.
			loadListView();
			return;
		}

		// first run
		switch (emailApps.size()) {
		// No supported email app: the error dialog finishes the activity when dismissed.
		case 0:
			showErrorMessage(getString(R.string.dialog_error_app_not_found_title),
					getString(R.string.dialog_error_app_not_found_message));

			break;
		// With exactly one candidate it is used without asking.
		case 1:
			try {
				initEmailApp(emailApps.get(0));

				loadListView();
			} catch (PackageManager.NameNotFoundException e) {
				showErrorMessage(
						getString(R.string.dialog_error_app_not_found_title),
						getString(R.string.dialog_error_app_not_found_message));
			}

			break;
		// With two or more candidates the user picks one; loading waits for that choice.
		default:
			showAppDialog(emailApps);
			break;
		}
	}

	/**
	 * Saves every value initEmailApp sets plus both uids, matching the restore block in onCreate.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// save preferences
		outState.putString(CUSTOMDATA_EMAILDATADIR, emailDataDir);
		outState.putInt(CUSTOMDATA_APPUID, appUid);
		outState.putInt(CUSTOMDATA_EMAILUID, emailUid);
		outState.putString(CUSTOMDATA_EMAILAPPNAME, emailAppName);
		outState.putString(CUSTOMDATA_EMAILDBPATH, emailDbPath);
		outState.putString(CUSTOMDATA_EMAILSHAREDPREFSPATH, emailSharedPrefsPath);
		outState.putString(CUSTOMDATA_EMAILSHAREDPREFSFOLDERXML, emailSharedPrefsFolderXml);
	}

	/**
	 * Clears the list first so rows of the previous app do not stay visible, then shows a
	 * single-choice dialog with item 0 preselected; picking an item sets up that app and reloads.
	 */
	private void showAppDialog(List<ApplicationInfo> packages) {

		mainListView.setAdapter(null);

		// will be called after selecting the app
		DialogInterface.OnClickListener appDialogOnClickListener =
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {

						try {

							dialog.dismiss();

							// The dialog's list position maps back to the ApplicationInfo through
							// the adapter built from the same packages list.
							ListView lw = ((AlertDialog) dialog).getListView();
							ApplicationInfo o =
									(ApplicationInfo) lw.getAdapter().getItem(lw.getCheckedItemPosition());
							initEmailApp(o);
							loadListView();

						} catch (PackageManager.NameNotFoundException e) {
							showErrorMessage(
									getString(R.string.dialog_error_app_not_found_title),
									getString(R.string.dialog_error_app_not_found_message));
						}

					}

				};

		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);

		ApplicationInfoAdapter arrayAdapter =
				new ApplicationInfoAdapter(this, packages, getPackageManager());

		builder.setTitle(R.string.dialog_select_app_title);
		builder.setSingleChoiceItems(arrayAdapter, 0, appDialogOnClickListener);

		builder.show();
	}

	/**
	 * Probes three package names from resources in a fixed order (default email app, Google email
	 * app, Gmail), which is also the dialog order; any absent package is skipped silently, so the
	 * list may be empty.
	 */
	private List<ApplicationInfo> evaluateEmailApps() {

		List<ApplicationInfo> packages = new ArrayList<ApplicationInfo>();

		try {
			packages.add(getPackageManager().getApplicationInfo(getString(R.string.default_email_app_name), 0));
		} catch (PackageManager.NameNotFoundException e) {
		}

		try {
			packages.add(getPackageManager().getApplicationInfo(getString(R.string.google_email_app_name), 0));
		} catch (PackageManager.NameNotFoundException e) {
		}

		try {

			ApplicationInfo ai = getPackageManager().getApplicationInfo(getString(R.string.gmail_app_name), 0);

			PackageInfo pi = getPackageManager().getPackageInfo(getString(R.string.gmail_app_name), 0);

			// only gmail versions from this version code on are supported
			if (pi.versionCode >= 5000680) {
				packages.add(ai);
			}
		} catch (PackageManager.NameNotFoundException e) {
		}

		return packages;
	}

	/**
	 * Without root access an error dialog closes the activity; with it, a refresh failure is
	 * reported rather than thrown.
	 */
	private void loadListView() {

		if (RootTools.isAccessGiven()) {

			try {

				if (PrefStore.getUseOldDatabaseMethod(this)) {
					refreshListview();
				} else {
					refreshListviewNew();
				}

			} catch (Exception e) {
				Log.e(TAG, Log.getStackTraceString(e));
				handleException(e);
			}

		} else {
			showErrorMessage(
					getString(R.string.dialog_no_root_title),
					getString(R.string.dialog_no_root_message));
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.mainmenu, menu);

		return true;

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		try {

			switch (item.getItemId()) {
				// Refresh, debug log, preferences and a started config-file removal return true;
				// select app and donate break out and end with false.
				case R.id.btnRefresh:
					loadListView();
					return true;

				case R.id.btnSelectApp:
					showAppDialog(emailApps);
					break;

				case R.id.btnDonate:
					Intent i = new Intent(this, DonateActivity.class);
					startActivity(i);
					break;

				case R.id.btnSendDebugLog:
					handleException(new Exception(getString(R.string.exception_manual_log_report)));
					return true;

				case R.id.btnPreferences:
					Intent iPreferences = new Intent(getBaseContext(), PreferencesActivity.class);
					startActivity(iPreferences);
					return true;

				// The removal runner needs the loaded rows to tell which config files are in use,
				// so it is refused while listItems is null.
				case R.id.btnDeleteUnusedConfigFiles:

					if (listItems != null) {
						new RootRemoveUnusedConfigFilesRunner(this, emailSharedPrefsPath, listItems).start();
					} else {
						Toast.makeText(this, R.string.remove_config_files_error_loading_mailboxes, Toast.LENGTH_LONG).show();
						return false;
					}

					return true;

				default:
					break;
			}

		} catch (Exception e) {
			handleException(e);
		}

		return false;

	}

	/**
	 * Dismissing this dialog in any way, OK included, finishes the activity, so each error shown
	 * here ends the screen.
	 */
	private void showErrorMessage(String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);

		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(R.string.button_ok, null);

		builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				MainActivity.this.finish();
			}
		});

		builder.show();
	}

	/**
	 * Builds the database path and prefs dir by formatting resource templates with the app's data
	 * dir; a missing path shows an error dialog, but all fields are still set and the method
	 * returns normally.
	 */
	private void initEmailApp(ApplicationInfo ai) throws PackageManager.NameNotFoundException {

		// application data dir
		emailAppName = ai.packageName;
		emailDataDir = ai.dataDir;
		emailUid = ai.uid;

		// path to database file
		emailDbPath = String.format(getString(R.string.email_db_path), emailDataDir);

		File dbPath = new File(emailDbPath);

		// exists() is checked from this app's process, so it depends on what this app is allowed
		// to see in the email app's data dir.
		if (!dbPath.exists()) {
			// database not found
			showErrorMessage(getString(R.string.dialog_error_email_database_not_found_title),
					String.format(getString(R.string.dialog_error_email_database_not_found_message),
							emailDbPath));

		}

		// path to shared preferences dir
		emailSharedPrefsPath = String.format(getString(R.string.email_shared_prefs_path), emailDataDir);

		File prefsPath = new File(emailSharedPrefsPath);

		if (!prefsPath.exists()) {
			// directory not found
			showErrorMessage(getString(R.string.dialog_error_email_shared_prefs_not_found_title),
					String.format(getString(R.string.dialog_error_email_shared_prefs_not_found_message),
							emailSharedPrefsPath));
		}
	}

	/**
	 * New loading path: runs EmailAccountCrawler as root and builds rows from its output lines as
	 * they arrive in commandOutput. The method returns once the command is queued; the adapter is
	 * set only when END_ACCOUNT_OUTPUT is seen.
	 */
	private void refreshListviewNew() {

		rootCommandStatus = "";
		crawlerCurrentAccountname = "";

		listItems = new ArrayList<ListItem>();

		try {

			Shell shell = RootTools.getShell(true);

			// Database path, folder XML template and prefs dir are joined with single spaces into
			// the crawler's three arguments.
			String params =
					String.format("%s %s %s",
							emailDbPath,
							getString(R.string.email_shared_prefs_folder_xml),
							emailSharedPrefsPath);

			Command command =
					new JavaCommand(43,
							false,
							this,
							EMAIL_ACCOUNT_CRAWLER + params) {
						@Override
						public void commandOutput(int id, String line) {
							super.commandOutput(id, line);

							// After an exception marker or a failed record listItems is null, so
							// every later line is ignored.
							if (listItems == null) {
								// -> in case of exception
								return;
							}

							try {

								if (line.equals(EmailAccountCrawler.BEGIN_ACCOUNT_OUTPUT)) {

									rootCommandStatus = line;

								} else if (line.equals(EmailAccountCrawler.END_ACCOUNT_OUTPUT)) {

									// Output arrives through the shell's callback, so the folder
									// strings and adapter are set in a Runnable posted to the UI
									// thread.
									runOnUiThread(new Runnable() {
										public void run() {

											setListItemsFolderString();

											ListItemAdapter arrayAdapter =
													new ListItemAdapter(
															MainActivity.this, listItems, emailSharedPrefsPath);
											mainListView.setAdapter(arrayAdapter);

										}
									});

								} else if (line.equals(EmailAccountCrawler.BEGIN_EXCEPTION)) {

									// An exception block drops all rows parsed so far; the text
									// that follows is collected until END_EXCEPTION.
									rootCommandStatus = line;

									sbException = new StringBuilder();

									listItems = null;

								} else if (line.equals(EmailAccountCrawler.END_EXCEPTION)) {

									// Collected lines are joined without separators and reported
									// as one exception.
									handleException(new Exception(sbException.toString()));

								} else if (line.equals(EmailAccountCrawler.NO_MAILBOX_FOUND)) {

									runOnUiThread(new Runnable() {
										public void run() {
											Toast.makeText(MainActivity.this,
													R.string.toast_no_mailbox_found, Toast.LENGTH_LONG).show();
										}
									});

								} else if (rootCommandStatus.equals(EmailAccountCrawler.BEGIN_ACCOUNT_OUTPUT)) {

									// A record has eight fields split on "||": id, display name,
									// server id, persistent id, account name, email address,
									// parent key, notifications flag. Example:
									// "12||Inbox||INBOX||p1||Work||addr||0||true" adds a "Work"
									// separator if the last account differed, then row 12, no
									// parent, notifications on.
									String[] record = line.split("\\|\\|");

									Log.i(TAG, line);

									try {

										// Only a change from the previous record's account adds a
										// separator, so rows must arrive grouped by account; a
										// name seen again after another account gets a second
										// separator.
										if (!crawlerCurrentAccountname.equals(record[4])) {

											ListItem divider = new ListItem();
											divider.setDisplayName(record[4]);
											divider.setSeparator(true);

											listItems.add(divider);

											crawlerCurrentAccountname = record[4];
										}

										ListItem c = new ListItem();
										c.setId(Integer.parseInt(record[0]));
										c.setDisplayName(record[1]);
										c.setServerId(record[2]);
										c.setPersistentId(record[3]);
										c.setAccountName(record[4]);
										c.setEmailAddress(record[5]);
										c.setParentKey(Integer.parseInt(record[6]));
										c.setNotificationEnabled(Boolean.parseBoolean(record[7]));

										listItems.add(c);
									} catch (Exception e) {

										// A short or unparsable record is attached to the report
										// under accountOutput and rethrown, so the outer catch
										// reports it and clears the list.
										ACRA.getErrorReporter().putCustomData(CUSTOMDATA_ACCOUNT_OUTPUT, line);

										throw e;
									}
								} else if (rootCommandStatus.equals(EmailAccountCrawler.BEGIN_EXCEPTION)) {

									sbException.append(line);

								} else
								if (line.contains("not found")) { // <-- not really an exception (yet) but a message we've got back from the JavaCommand. ExceptionContainer should be used for real exceptions only.
									// Reached only when no marker matches and no account or
									// exception block is open.
									runOnUiThread(new Runnable() {
										public void run() {
											Toast.makeText(getBaseContext(), line, Toast.LENGTH_LONG).show();
										}
									});
								}

							} catch (Exception e) {
								handleException(e);
								listItems = null;
							}
						}
					};

			// add java command to shell
			shell.add(command);

		} catch (Exception e) {
			// Failure to get a root shell or queue the command is reported and leaves no rows.
			handleException(e);
			listItems = null;
		}

	}

	/**
	 * Sort list alphabetically by folder path and display name
	 */
	private void sortListItems() {

		// Sorts by folder path plus name without case, so setListItemsFolderString must run first;
		// example: "Inbox/" + "Work" sorts before "Sent".
		Collections.sort(listItems, new Comparator<ListItem>() {
			@Override
			public int compare(ListItem item1, ListItem item2) {

				String displayName1 = item1.getFolders() + item1.getDisplayName();
				String displayName2 = item2.getFolders() + item2.getDisplayName();

				return displayName1.compareToIgnoreCase(displayName2);
			}
		});
	}

	/**
	 * Kills by the stored package name, so initEmailApp must have run; the toast shows that name.
	 */
	private void killEmailApp() {
		RootTools.killProcess(emailAppName);

		Toast.makeText(MainActivity.this,
				String.format(
						getString(R.string.toast_process_killed), emailAppName),
				Toast.LENGTH_LONG)
				.show();
	}

	/**
	 * Old loading path, chained through callbacks: kill the email app, chmod the database with
	 * group appUid, read it directly once that completes, then chmod it back with group emailUid.
	 * The shared errors list is reported when the last command ends or when a step cannot start.
	 */
	private void refreshListview() {

		final List<ExceptionContainer> errors =
				new ArrayList<ExceptionContainer>();

		// kill email app
		try {
			// Killing is tried only with root; a failure is recorded but the refresh goes on.
			if (RootTools.isAccessGiven()) {
				killEmailApp();
			}
		} catch (Exception e) {
			Log.e(TAG, Log.getStackTraceString(e));
			errors.add(new ExceptionContainer(e, getString(R.string.exception_killemailapp)));
		}

		// chmod email db, with its group set to our app uid so that no other app may read it
		String chmodCommand1 = getChmodCommand(emailDbPath, 660, appUid);

		// the first shell command
		Command command = new Command(0, chmodCommand1) {

			@Override
			public void commandOutput(int id, String line) {
				Log.e(TAG, line);
			}

			// If the first chmod is terminated the database is not read, but the restoring chmod
			// still runs so the group goes back to the email app.
			@Override
			public void commandTerminated(int id, String reason) {
				errors.add(
						new ExceptionContainer(
								new Exception(reason),
								getString(R.string.exception_firstchmodcommand)));

				try {
					execChmod660Command(errors);
				} catch (Exception e) {
					Log.e(TAG, Log.getStackTraceString(e));
					errors.add(
							new ExceptionContainer(
									e, getString(R.string.exception_chmod660command)));
					reportErrors(errors);
				}
			}

			// Runs once the first chmod finishes, whatever its exit code, and always attempts the
			// restoring chmod afterwards.
			@Override
			public void commandCompleted(int id, int exitCode) {

				try {
					loadEmailAccounts();
				} catch (SQLiteDiskIOException e) {
					listItems = null;

					Log.e(TAG, Log.getStackTraceString(e));
					errors.add(new ExceptionContainer(e,
							getString(R.string.exception_getaccountdata)));

					// attach running processes to acra report
					acraAttachRunningProcesses();
				} catch (Exception e) {
					listItems = null;

					Log.e(TAG, Log.getStackTraceString(e));
					errors.add(new ExceptionContainer(e,
							getString(R.string.exception_getaccountdata)));

				}

				// the second shell command
				try {
					// execChmod660Command's own callbacks report the errors gathered so far, so
					// this is the final step of a successful chain.
					execChmod660Command(errors);
				} catch (Exception e) {
					Log.e(TAG, Log.getStackTraceString(e));
					errors.add(
							new ExceptionContainer(e, getString(R.string.exception_chmod660command)));
					reportErrors(errors);
				}

			}

		};

		// create shell and execute command
		try {

			// If the shell cannot be opened nothing else runs, and the errors are reported at
			// once.
			Shell shell = RootTools.getShell(true, shellTimeout);

			shell.add(command);

		} catch (Exception e) {

			Log.e(TAG, Log.getStackTraceString(e));
			errors.add(
					new ExceptionContainer(e, getString(R.string.exception_firstchmodcommand)));
			reportErrors(errors);

		}

	}

	/**
	 * Changes access permission of database and journal (if exists) file
	 * to 660 (read/write), and gives their group back to the email app uid.
	 */
	private void execChmod660Command(final List<ExceptionContainer> errors)
			throws IOException, TimeoutException, RootDeniedException {

		// Same mode as the first command but with emailUid as group; both callbacks end the chain
		// by reporting the shared errors list.
		String chmodCommand = getChmodCommand(emailDbPath, 660, emailUid);

		Command command = new Command(0, chmodCommand) {

			@Override
			public void commandOutput(int id, String line) {
				Log.e(TAG, line);
			}

			@Override
			public void commandTerminated(int id, String reason) {
				errors.add(
						new ExceptionContainer(
								new Exception(reason),
								getString(R.string.exception_chmod660command)));
				reportErrors(errors);
			}

			@Override
			public void commandCompleted(int id, int exitCode) {
				reportErrors(errors);
			}

		};

		// create shell and execute command
		Shell shell = RootTools.getShell(true, shellTimeout);

		shell.add(command);
	}

	/**
	 * Owner is always emailUid; only the group varies. Example: with "P-journal" present the dual
	 * template gets (660, P, 660, P-journal, emailUid, groupId); otherwise the single template
	 * gets (660, P, emailUid, groupId). The int 660 is formatted as the digits 660.
	 */
	private String getChmodCommand(String path, int permissionCode, int groupId) {
		String journalFilePath = path + "-journal";
		File journalFile = new File(journalFilePath);
		String chmodCommand = "";

		// The journal exists only while the database holds one, so its presence is checked each
		// time a command is built.
		if (journalFile.exists()) {

			chmodCommand =
					String.format(
							getString(R.string.command_chmod_dual_base),
							permissionCode,
							path,
							permissionCode,
							journalFilePath,
							emailUid,
							groupId);
		} else {
			chmodCommand =
					String.format(getString(R.string.command_chmod_base), permissionCode, path, emailUid, groupId);
		}

		return chmodCommand;
	}

	/**
	 * Debug data is attached first so it travels with either report; the preference decides
	 * between ACRA directly and DebugInfoRunner.
	 */
	private void handleException(Exception e) {

		// attach external data to acra method
		acraAttachDebugInfo();

		if (PrefStore.getUseOldDatabaseMethod(this)) {
			ACRA.getErrorReporter().handleException(e);
		} else {
			// run() is called directly, so DebugInfoRunner works on the calling thread.
			new DebugInfoRunner(this, emailDbPath, e).run();
		}
	}

	/**
	 * Attach additional custom data to ACRA report
	 */
	private void acraAttachDebugInfo() {

		// Each value is stored as a string; uids go through String.valueOf, so an unset uid shows
		// as "0".
		ACRA.getErrorReporter().putCustomData(CUSTOMDATA_EMAILDATADIR, emailDataDir);
		ACRA.getErrorReporter().putCustomData(CUSTOMDATA_APPUID, String.valueOf(appUid));
		ACRA.getErrorReporter().putCustomData(CUSTOMDATA_EMAILUID, String.valueOf(emailUid));
		ACRA.getErrorReporter().putCustomData(CUSTOMDATA_EMAILAPPNAME, emailAppName);
		ACRA.getErrorReporter().putCustomData(CUSTOMDATA_EMAILDBPATH, emailDbPath);
		ACRA.getErrorReporter()
				.putCustomData(CUSTOMDATA_EMAILSHAREDPREFSPATH, emailSharedPrefsPath);
		ACRA.getErrorReporter().putCustomData(
				CUSTOMDATA_EMAILSHAREDPREFSFOLDERXML, emailSharedPrefsFolderXml);

	}

	/**
	 * Attach required sql debug data to ACRA report
	 */
	private void acraAttachRunningProcesses() {

		// attach running processes to acra report
		ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		// Names of running processes, one per line, are stored under a resource-defined key, to go
		// with a disk I/O failure on the database.
		List<ActivityManager.RunningAppProcessInfo> pids
				= am.getRunningAppProcesses();
		StringWriter stringWriter = new StringWriter();
		for (ActivityManager.RunningAppProcessInfo process : pids) {
			stringWriter.write(process.processName + System.lineSeparator());
		}

		ACRA.getErrorReporter()
				.putCustomData(
						getString(R.string.exception_runningprocesses_data), stringWriter.toString());

	}

	/**
	 * Loads all available account folders from the selected email app and refresh listview
	 * accordingly
	 *
	 * @throws SQLiteDiskIOException if database cannot be read
	 */
	private void loadEmailAccounts() {
		// Opens the database read-only and reopens it read-write only if the mailbox query throws
		// SQLiteReadOnlyDatabaseException. Rows are built in cursor order, with a separator
		// whenever the account key changes, then folder strings are computed and the adapter is
		// set.
		SQLiteDatabase db = null;
		Cursor mailboxCursor = null, accountCursor = null;
		String displayName, accountName = null, emailAddress = null, serverId, persistentId;
		int mailboxId, accountId, parentKey, lastAccountId = -1;

		// open database
		db = SQLiteDatabase.openDatabase(emailDbPath, null, SQLiteDatabase.OPEN_READONLY);

		String[] cursorColumnsMailbox = {"_id", "displayName", "serverId", "accountKey", "parentKey"};

		try {
			// mailbox query
			mailboxCursor = EmailAccountCrawler.getMailboxCursor(db);
		} catch (SQLiteReadOnlyDatabaseException e) {
			// open database
			db.close();
			// Retry with write access, using the same query helper on the new handle.
			db = SQLiteDatabase.openDatabase(emailDbPath, null, SQLiteDatabase.OPEN_READWRITE);

			// query mailboxes
			mailboxCursor = EmailAccountCrawler.getMailboxCursor(db);
		}

		listItems = new ArrayList<ListItem>();

		// An empty mailbox result still installs an adapter over an empty list, clearing any rows
		// shown before.
		if (mailboxCursor.moveToFirst()) {

			// loop through result
			do {

				mailboxId = mailboxCursor.getInt(0);
				displayName = mailboxCursor.getString(1);
				serverId = mailboxCursor.getString(2);
				accountId = mailboxCursor.getInt(3);
				parentKey = mailboxCursor.getInt(4);

				// every new account adds an divider to listview
				if (lastAccountId < 0 || lastAccountId != accountId) {

					// load the account
					accountCursor = EmailAccountCrawler.getAccountCursor(db, accountId);

					// Column 0 is the account name and column 1 its address; both are kept for the
					// mailbox rows that follow, until the next account.
					accountCursor.moveToFirst();

					accountName = accountCursor.getString(0);
					emailAddress = accountCursor.getString(1);
					accountCursor.close();

					ListItem divider = new ListItem();
					divider.setDisplayName(accountName);
					divider.setEmailAddress(emailAddress);
					divider.setSeparator(true);

					listItems.add(divider);

					// remember this id and skip this block (divider) next time
					lastAccountId = accountId;
				}

				// The persistent id is the server id's bytes as URL-safe Base64 without wrapping
				// or padding; example: "INBOX" gives "SU5CT1g". A null server id becomes the text
				// "null" first.
				persistentId = Base64.encodeToString(String.valueOf(serverId).getBytes(),
						Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);

				ListItem c = new ListItem();
				c.setId(mailboxId);
				c.setDisplayName(displayName);
				c.setServerId(serverId);
				c.setPersistentId(persistentId);
				c.setAccountName(accountName);
				c.setEmailAddress(emailAddress);
				c.setParentKey(parentKey);

				listItems.add(c);

			} while (mailboxCursor.moveToNext());
		}

		// evaluate folder names
		setListItemsFolderString();

		// close cursor
		mailboxCursor.close();

		// close db
		db.close();

		// create listadapter and show the works
		ListItemAdapter arrayAdapter =
				new ListItemAdapter(
						MainActivity.this, listItems, emailSharedPrefsPath);
		mainListView.setAdapter(arrayAdapter);

	}

	/**
	 * Gives every row its ancestor path; skipped when listItems is null, as after a crawler
	 * exception.
	 */
	private void setListItemsFolderString() {

		if (listItems != null) {
			for (ListItem c : listItems) {
				c.setFolders(getListItemsFolderString(c, ""));
			}
		}

	}

	/**
	 * A folder path look like: parent/child...
	 */
	private String getListItemsFolderString(ListItem child, String path) {

		// Walks up parentKey links, prepending each parent's name and "/", so the result ends with
		// "/" and leaves out the row itself. Example: Proj(parent 2), Work id 2 (parent 1), Inbox
		// id 1 (parent 0) gives "Inbox/Work/". A parent key not in the list stops the walk.
		if (child.getParentKey() > 0) {

			ListItem parent = getListItemById(child.getParentKey());

			if (parent != null) {
				path = parent.getDisplayName() + "/" + path;

				if (parent.getParentKey() > 0) {
					path = getListItemsFolderString(parent, path);
				}
			}

		}

		return path;
	}

	/**
	 * Linear search returning the first row with that id, or null if none matches.
	 */
	private ListItem getListItemById(int id) {

		for (ListItem c : listItems) {
			if (c.getId() == id) {
				return c;
			}
		}

		return null;
	}

	/**
	 * The first error is removed from the list and reported; the rest are attached beforehand as
	 * ACRA custom data keyed by their names, so they go out with that report.
	 */
	private void reportErrors(List<ExceptionContainer> errors) {

		if (errors.size() > 0) {

			ExceptionContainer e = errors.remove(0);

			for (ExceptionContainer err : errors) {
				ACRA.getErrorReporter().putCustomData(err.getName(),
						Log.getStackTraceString(err.getException()));
			}

			handleException(e.getException());
		}

	}

	/**
	 * Old method:
	 * Overwrites and/or removes xml file depending on notificationState
	 * with chown.
	 */
	private boolean setNotification(String emailAddress, String persistentId, boolean notificationState)
			throws Exception {
		// Old toggle path: the destination is hand to appUid if it exists, the template copied in
		// to enable or the file removed to disable, then ownership goes to emailUid. The return
		// compares the file's existence with the request: enabling succeeds if the file now
		// exists, disabling if it is gone.
		String destXml = String.format(emailSharedPrefsFolderXml,
				emailSharedPrefsPath,
				emailAddress,
				persistentId);

		File xmlFile = new File(destXml);

		// chown file to our app uid
		chownFolderXml(xmlFile, false);

		Command command;

		// If the file did not exist before enabling, the first chown is skipped and only the
		// copied file is handed to emailUid afterwards.
		if (notificationState) { // enable notification

			String source = new File(getFilesDir(), getString(R.string.file_tempconfig_xml)).toString();
			String cpCommand = getString(R.string.command_cp_base);

			command =
					new Command(0, String.format(cpCommand, source, destXml));
		} else { // disable notification

			String rmCommand = getString(R.string.command_rm_base);

			command = new Command(0, String.format(rmCommand, destXml));

		}

		// commandWait below blocks until the command finishes or its wait budget runs out, so the
		// existence check after it sees the result.
		RootTools.getShell(true).add(command);

		// sync and wait for termination
		commandWait(command);

		// chown file back to the email app uid
		// and return whether the file now exists as asked
		return chownFolderXml(xmlFile, true) == notificationState;
	}

	private boolean setNotificationNew(String emailAddress, String persistentId, Boolean notificationState)
			throws Exception {

		// New toggle path: XmlWriter runs as root to set the boolean attribute
		// notifications-enabled in an existing file, or to create the file with that value. It
		// returns whether the file exists afterwards; any exception is reported and gives false.
		String file = String.format(emailSharedPrefsFolderXml,
				emailSharedPrefsPath,
				emailAddress,
				persistentId);

		File xmlFile = new File(file);

		// chown file to our app uid
		chownFolderXml(xmlFile, false);

		// Cleared so exception text from an earlier command is not matched against this command's
		// output.
		rootCommandStatus = "";

		try {

			String params;


			if (xmlFile.exists()) { // modify xml file
				params = String.format("%s %s %s %s %s %s %s",
						MODE_MODIFYORADDATTRIBUTE,
						file,
						"boolean",
						"name", "notifications-enabled",
						"value", notificationState.toString());
			} else { // create new xml file
				params = String.format("%s %s %s",
						MODE_CREATEFILE,
						file,
						notificationState.toString());
			}

			Shell shell = RootTools.getShell(true);

			Command command =
					new JavaCommand(43,
							false,
							this,
							XML_WRITER + params) {
						@Override
						public void commandOutput(int id, String line) {
							super.commandOutput(id, line);

							try {

								if (line.equals(XmlWriter.BEGIN_EXCEPTION)) {

									rootCommandStatus = line;

									sbException = new StringBuilder();

									// A writer exception also drops the loaded rows, so removing
									// config files is refused until the list is reloaded.
									listItems = null;

								} else if (line.equals(XmlWriter.END_EXCEPTION)) {

									handleException(new Exception(sbException.toString()));

								} else if (rootCommandStatus.equals(XmlWriter.BEGIN_EXCEPTION)) {

									sbException.append(line);

								}

							} catch (Exception e) {
								handleException(e);
								listItems = null;
							}
						}
					};

			// add java command to shell
			shell.add(command);

			// sync and wait for termination
			commandWait(command);

			// chown file back to the email app uid
			// and return result
			return chownFolderXml(xmlFile, true);

		} catch (Exception e) {

			// A failure here also drops the loaded rows and makes the click handler keep the
			// checkbox as it was.
			e.printStackTrace();
			handleException(e);
			listItems = null;
		}

		return false;

	}

	/**
	 * Sets owner and group both to appUid or both to emailUid, only if the file exists from this
	 * process's view; returns that existence, whatever the chown command's result.
	 */
	private boolean chownFolderXml(File xmlFile, boolean useEmailId) throws Exception {
		String chownCommand = getString(R.string.command_chown_base);
		Command command;

		// A missing file gets no command, and false tells setNotification the file is absent.
		if (xmlFile.exists()) {

			if (useEmailId) {
				command =
						new Command(0,
								String.format(
										chownCommand,
										emailUid,
										emailUid,
										xmlFile.getAbsolutePath()));
			} else {
				command =
						new Command(0,
								String.format(chownCommand, appUid, appUid, xmlFile.getAbsolutePath()));
			}

			Shell shell = RootTools.getShell(true, shellTimeout);

			shell.add(command);

			commandWait(command);

			return true;
		}

		return false;

	}

	/**
	 * Waits synchronous until command has finished
	 *
	 * @param command the command to run
	 */
	private void commandWait(Command command) throws Exception {

		// sync and wait for termination
		int maxWait = 3200, i = 50;

		// must wait for successful termination of command
		while (!command.isFinished() && i <= maxWait) {

			// Waits double from 50 ms up to 3200 ms (50, 100, 200, 400, 800, 1600, 3200: at most
			// 6350 ms), ending early once the command finishes. The lock is needed for wait(), and
			// isFinished is checked again inside it so no wait starts after the command has ended.
			synchronized (command) {
				try {
					if (!command.isFinished()) {
						command.wait(i);
						i *= 2;
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

		}

		// A command still running is only logged and shown as a toast with the last wait (6400 / 2
		// = 3200 ms); no exception is thrown, so callers carry on.
		if (!command.isFinished()) {
			String errorMsg = String.format(
					getString(R.string.exception_couldnotfinishroot), (i / 2));
			Log.e(TAG, errorMsg);
			Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
		}

	}

}
