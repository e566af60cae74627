/*
 * Opens the SQLite database at the path given as the first argument read-only and prints its table
 * names and the Mailbox table's columns between marker lines on standard output. Opening and each
 * of the two queries have their own catch, so a failing query does not stop the other, and every
 * caught exception is reported.
 */
package ch.renvilia.emailnotification.rootclasses;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.stericson.rootshell.containers.RootClass;

import java.util.ArrayList;
import java.util.List;

/**
 * Root class used for debugging purposes
 */
@RootClass.Candidate
public class SQLiteDebugInfo {
	public static final String BEGIN_OUTPUT = "--BEGIN OUTPUT--";
	public static final String END_OUTPUT = "--END OUTPUT--";
	
	public static void main(String[] args) {
		SQLiteDatabase db = null;
		
		Exception e1 = null;
		
		// Each result list stays null when its query fails, and that null is what suppresses its
		// output line later.
		List<String> tables = null;
		Exception e2 = null;
		
		List<String> mailboxColumns = null;
		Exception e3 = null;
		
		try {
			db = SQLiteDatabase.openDatabase(args[0], null, SQLiteDatabase.OPEN_READONLY);
			
			try {
				// Get tables
				Cursor crs = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
				
				List<String> listTables = new ArrayList<String>();
				while (crs.moveToNext()) {
					listTables.add( crs.getString(0) );
				}
				crs.close();
				tables = listTables;
			} catch (Exception e){
				e2 = e;
			}
			
			try {
				// Get columns of mailbox table
				Cursor crs = db.rawQuery("PRAGMA table_info(Mailbox)", null);
				
				List<String> listMailboxColumns = new ArrayList<String>();
				while (crs.moveToNext()) {
					listMailboxColumns.add( crs.getString(1) + "(" + crs.getString(2) + ")");
				}
				
				crs.close();
				mailboxColumns = listMailboxColumns;
			} catch (Exception e) {
				e3 = e;
			}
			
			db.close();
		} catch (Exception e) {
			e1 = e;
		}
		
		System.out.println(BEGIN_OUTPUT);
		
		// If opening failed, only this line prints, because both lists are still null.
		if (e1 != null) System.out.println( String.format("Exception1||%s", e1));
		if (e2 != null) System.out.println( String.format("Exception2||%s", e2));
		if (e3 != null) System.out.println( String.format("Exception3||%s", e3));
		
		// Entries are joined with " -- ", e.g. "Tables||Mailbox -- Account".
		if (tables != null) System.out.println( String.format("Tables||%s", TextUtils.join(" -- ", tables)));
		if (mailboxColumns != null) System.out.println(String.format("MailboxColumns||%s", TextUtils.join(" -- ", mailboxColumns)));
		
		System.out.println(END_OUTPUT);
	}
}
