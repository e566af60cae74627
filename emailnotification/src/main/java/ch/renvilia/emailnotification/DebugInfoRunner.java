package ch.renvilia.emailnotification;

import android.content.Context;

import ch.renvilia.emailnotification.rootclasses.SQLiteDebugInfo;

import com.stericson.rootshell.execution.JavaCommand;
import com.stericson.roottools.RootTools;

import org.acra.ACRA;

/**
 * Adds what SQLiteDebugInfo finds in the Email database, run as root, to the ACRA report, then
 * sends the report. Does not wait for the root command.
 */
public class DebugInfoRunner {

	private static final String SQLITE_DEBUG_INFO = "ch.renvilia.emailnotification.rootclasses.SQLiteDebugInfo ";

	private Context context;

	private String emailDbPath;

	private Exception exception;

	public DebugInfoRunner(Context context, String emailDbPath, Exception exception) {
		this.context = context;
		this.emailDbPath = emailDbPath;
		this.exception = exception;
	}

	public void run() {
		try {
			RootTools.getShell(true).add(new JavaCommand(0, false, context, SQLITE_DEBUG_INFO + emailDbPath) {

				private boolean inOutput;

				@Override
				public void commandOutput(int id, String line) {
					if (line.equals(SQLiteDebugInfo.BEGIN_OUTPUT)) {
						inOutput = true;
					} else if (line.equals(SQLiteDebugInfo.END_OUTPUT)) {
						inOutput = false;
					} else if (inOutput) {
						String[] record = line.split("\\|\\|", 2);
						ACRA.getErrorReporter().putCustomData(record[0], record.length > 1 ? record[1] : "");
					}
				}

				@Override
				public void commandTerminated(int id, String reason) {
					ACRA.getErrorReporter().handleException(exception);
				}

				@Override
				public void commandCompleted(int id, int exitCode) {
					ACRA.getErrorReporter().handleException(exception);
				}
			});
		} catch (Exception e) {
			// no root shell: send the report without the database info
			ACRA.getErrorReporter().handleException(exception);
		}
	}
}
