/*
 * Runs on its own thread and builds the set of prefs file paths the listed folders map to. It then
 * lists the Email app's prefs directory through a root shell and deletes each file that fits the
 * folder file pattern but is not in that set. Each root command is waited for before the next one
 * starts. The count goes back as a toast on the UI thread, and any failure goes to ACRA instead.
 */
package ch.renvilia.emailnotification;

import android.app.Activity;
import android.widget.Toast;

import com.stericson.rootshell.execution.Command;
import com.stericson.roottools.RootTools;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.acra.ACRA;

/**
 * Removes, as root, the folder prefs files of the Email app that belong to no listed folder.
 */
public class RootRemoveUnusedConfigFilesRunner extends Thread {

	private Activity activity;

	private String emailSharedPrefsPath;

	private List<ListItem> listItems;

	public RootRemoveUnusedConfigFilesRunner(Activity activity, String emailSharedPrefsPath, List<ListItem> listItems) {
		this.activity = activity;
		this.emailSharedPrefsPath = emailSharedPrefsPath;
		this.listItems = listItems;
	}

	@Override
	public void run() {
		try {
			String folderXml = activity.getString(R.string.email_shared_prefs_folder_xml);

			// files of the listed folders
			Set<String> usedFiles = new HashSet<String>();
			for (ListItem c : listItems) {
				if (!c.isSeparator()) {
					usedFiles.add(String.format(folderXml, emailSharedPrefsPath, c.getEmailAddress(), c.getPersistentId()));
				}
			}

			// what a folder prefs file's path starts and ends with: [0] and [2]
			String[] folderXmlParts = String.format(folderXml, emailSharedPrefsPath, "\n", "\n").split("\n");

			final List<String> files = new ArrayList<String>();
			// The listing must be complete before matching starts, which is why this call waits;
			// each output line is taken as one bare file name.
			rootCommandWait(new Command(0, String.format(activity.getString(R.string.command_ls_base), emailSharedPrefsPath)) {
				@Override
				public void commandOutput(int id, String line) {
					files.add(line);
				}
			});

			int removed = 0;
			for (String name : files) {
				String file = emailSharedPrefsPath + "/" + name;
				// A file is a candidate only if it fits the folder prefs file shape, so other
				// prefs files in the directory are left alone.
				if (file.startsWith(folderXmlParts[0]) && file.endsWith(folderXmlParts[2]) && !usedFiles.contains(file)) {
					rootCommandWait(new Command(0, String.format(activity.getString(R.string.command_rm_base), file)));
					// Counted once the remove command has finished, whatever its exit code.
					removed++;
				}
			}

			final String message = String.format(activity.getString(R.string.toast_config_files_removed), removed);
			activity.runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
				}
			});
		} catch (Exception e) {
			ACRA.getErrorReporter().handleException(e);
		}
	}

	private void rootCommandWait(Command command) throws Exception {
		RootTools.getShell(true).add(command);
		// Waits on the command's own monitor and loops until it reports finished. It relies on the
		// shell to notify on that same object.
		synchronized (command) {
			while (!command.isFinished()) {
				command.wait();
			}
		}
	}
}
