/*
 * Opens the database named by args[0] read-only and reports its table names and the name and type
 * of each Mailbox column on stdout. Each query runs in its own try, so a failed table listing does
 * not stop the column listing. Errors are kept in three slots and printed together with the
 * results between BEGIN_OUTPUT and END_OUTPUT, which are printed even when opening fails.
 */
package ch.renvilia.emailnotification.rootclasses;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.stericson.rootshell.containers.RootClass;

import java.util.ArrayList;

@RootClass.Candidate
public class SQLiteDebugInfo {

	public static void main(String[] args) {
		// Slot 1 holds failures of the arguments or the open call, slot 2 the table listing and
		// slot 3 the column listing.
		Exception exception1 = null, exception2 = null, exception3 = null;
				
		String tables = null;
		String mailboxColumns = null;
		
		try {
			String path = args[0];
			SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
			
			try {
				Cursor c = db.rawQuery(
						"SELECT name FROM sqlite_master WHERE type='table'", null);
				ArrayList<String> tablesList = new ArrayList<String>();
				while (c.moveToNext()) {
					tablesList.add(c.getString(0));
				}
				
				c.close();
				// Table names are joined with " -- ", for example "Account -- Mailbox".
				tables = TextUtils.join(" -- ", tablesList);
			}
			catch (Exception exception) {
				exception2 = exception;
			}
			
			try {
				// In table_info rows, column 1 is the column name and column 2 its declared type,
				// giving entries such as "_id(integer)".
				Cursor c = db.rawQuery("PRAGMA table_info(Mailbox)", null);
				ArrayList<String> mailboxColumnsList = new ArrayList<String>();
				while (c.moveToNext()) {
					mailboxColumnsList.add(c.getString(1) + "(" + c.getString(2) + ")");
				}
				
				c.close();
				mailboxColumns = TextUtils.join(" -- ", mailboxColumnsList);
			}
			catch (Exception exception) {
				exception3 = exception;
			}
			
			db.close();
		}
		catch (Exception exception) {
			exception1 = exception;
		}
		
		// Only the values that were set are printed; if opening fails, the markers surround just
		// the Exception1 line.
		System.out.println(BEGIN_OUTPUT);
		if (exception1 != null) {
			System.out.println(String.format("Exception1||%s", exception1));
		}
		if (exception2 != null) {
			System.out.println(String.format("Exception2||%s", exception2));
		}
		if (exception3 != null) {
			System.out.println(String.format("Exception3||%s", exception3));
		}
		
		if (tables != null) {
			System.out.println(String.format("Tables||%s", tables));
		}
		if (mailboxColumns != null) {
			System.out.println(String.format("MailboxColumns||%s", mailboxColumns));
		}		
		System.out.println(END_OUTPUT);
	}
	
	public static final String BEGIN_OUTPUT= "--BEGIN OUTPUT--";
	public static final String END_OUTPUT = "--END OUTPUT--";


}
