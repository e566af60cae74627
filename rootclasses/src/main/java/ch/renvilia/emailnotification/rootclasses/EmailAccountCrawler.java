package ch.renvilia.emailnotification.rootclasses;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteReadOnlyDatabaseException;
import android.util.Base64;
import android.util.Log;

import com.stericson.rootshell.containers.RootClass;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Root class used for crawling for accounts in the Exchange/Email database
 */
@RootClass.Candidate
public class EmailAccountCrawler {
	/**
	 * Column names of the Mailbox and Account tables, used both in queries and in the positional
	 * reads in main.
	 */
	public static final String DB_ID = "_id";
	public static final String DB_MAILBOX = "Mailbox";
	public static final String DB_DISPLAYNAME = "displayName";
	public static final String DB_SERVERID = "serverId";
	public static final String DB_ACCOUNTKEY = "accountKey";
	public static final String DB_PARENTKEY = "parentKey";
	public static final String DB_TYPE = "type";
	public static final String DB_ACCOUNT = "Account";
	public static final String DB_EMAILADDRESS = "emailAddress";
	
	/**
	 * The caller reads stdout between these markers. Each line inside holds one mailbox as eight
	 * fields joined by "||".
	 */
	public static final String BEGIN_ACCOUNT_OUTPUT = "--BEGIN ACCOUNT OUTPUT--";
	public static final String END_ACCOUNT_OUTPUT = "--END ACCOUNT OUTPUT--";
	
	public static final String BEGIN_EXCEPTION = "--BEGIN EXCEPTION--";
	public static final String END_EXCEPTION = "--END EXCEPTION--";

	public static final String NO_MAILBOX_FOUND = "--NO MAILBOX FOUND--";
	
	public static final String ATTR_NAME = "name";
	public static final String ATTR_BOOLEAN = "boolean";
	public static final String ATTR_VALUE = "value";
	public static final String ATTR_NOTIFICATIONS_ENABLED = "notifications-enabled";

	/**
	 * Expects the database path, a format pattern, and the shared_prefs folder path in args[0..2].
	 * All results and errors go to stdout, never to an exit code.
	 */
	public static void main(String[] args) {
		try {
			// The path to the email database
			String strEmailDbPath = args[0];
			// A pattern to create the prefs xml file
			String strEmailSharedPrefsFolderXml = args[1];
			// The path to the shared_prefs folder
			String strEmailSharedPrefsPath = args[2];
	
			// Open the database readonly
			SQLiteDatabase db = SQLiteDatabase.openDatabase(strEmailDbPath, null, SQLiteDatabase.OPEN_READONLY);
	
			// Query the mailbox table
			Cursor crs = null;
			
			// Retrieve the cursor in readonly mode. If there's an exception, use read write mode
			try {
				// Some databases throw SQLiteReadOnlyDatabaseException even on a query, so the
				// database is reopened read-write and queried once more. A second failure ends in
				// the exception block.
				crs = getMailboxCursor(db);
			} catch (SQLiteReadOnlyDatabaseException e) {
				db.close();
				db = SQLiteDatabase.openDatabase(strEmailDbPath, null, SQLiteDatabase.OPEN_READWRITE);
				crs = getMailboxCursor(db);
			}
			
			// Init cursor and variables
			int nAccountCursorAccountKey = -1;
			String strAccountDisplayName = null;
			String strEmailAddress = null;
	
			// An empty cursor prints only NO_MAILBOX_FOUND, without the begin or end markers.
			if (crs.moveToFirst()) {				
				System.out.println(BEGIN_ACCOUNT_OUTPUT);

				do {
					// DB_ID, DB_DISPLAYNAME, DB_SERVERID, DB_ACCOUNTKEY, DB_PARENTKEY
					int nId = crs.getInt(0);
					String strDisplayName = crs.getString(1);
					String strServerId = crs.getString(2);
					int nCursorAccountKey = crs.getInt(3);
					int nParentKey = crs.getInt(4);
					
					// Retrieve the account displayname and email address if not existing or changed
					if (nAccountCursorAccountKey < 0 || nAccountCursorAccountKey != nCursorAccountKey) {
						Cursor crsAccount = getAccountCursor(db, nCursorAccountKey);
						
						// If no Account row has this key, getString throws and the run ends in the
						// exception block. Mailbox lines already printed stay without an END
						// marker.
						crsAccount.moveToFirst();
						strAccountDisplayName = crsAccount.getString(0);
						strEmailAddress = crsAccount.getString(1);
						crsAccount.close();
						
						// Change the account key so that we retrieve new data when it changes
						nAccountCursorAccountKey = nCursorAccountKey;
					}
					
					// Create the persistent id, the Base64 encoded server id
					String strPersistentId = Base64.encodeToString(String.valueOf(strServerId).getBytes(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
					// Create the prefs file path
					String file = String.format(strEmailSharedPrefsFolderXml, strEmailSharedPrefsPath, strEmailAddress, strPersistentId);
					File chk = new File(file);
					boolean bNotificationsEnabled = false;
					
					// With no prefs file, the mailbox is reported with notifications disabled.
					if (chk.exists()) {
						// The file exists, read the notifications-enabled parameter via a DOM parser to see if the mailbox has notifications enabled
						
						DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
						DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
				 
						Document doc = docBuilder.parse(chk);	
				
						NodeList nodes = doc.getElementsByTagName(ATTR_BOOLEAN);
				
						// Only the first boolean element named notifications-enabled counts. Its
						// value is true only for "true" in any letter case.
						outer:
						for (int i = 0; i < nodes.getLength(); i++) {
							Node node = nodes.item(i);
							NamedNodeMap attr = node.getAttributes();
	
							Node nodeName = attr.getNamedItem(ATTR_NAME);
	
							if (nodeName != null) {
								String strNodeName = nodeName.getTextContent();
	
								if (strNodeName.equals(ATTR_NOTIFICATIONS_ENABLED)) {
									Node nodeValue = attr.getNamedItem(ATTR_VALUE);
	
									bNotificationsEnabled = Boolean.parseBoolean(nodeValue.getTextContent());
									break outer;
								}
							}
						}
						
					}
					
					// Output the mailbox information
					System.out.println( String.format("%s||%s||%s||%s||%s||%s||%s||%s", nId, strDisplayName, strServerId, 
											strPersistentId, strAccountDisplayName, strEmailAddress, nParentKey, bNotificationsEnabled) );
				} while (crs.moveToNext());			
				
				System.out.println(END_ACCOUNT_OUTPUT);
			} else {
				System.out.println(NO_MAILBOX_FOUND);
			}
	
			// Close the cursor and the database
			crs.close();
			db.close();
		} catch (Exception e) {
			// An exception can arrive after BEGIN_ACCOUNT_OUTPUT and some mailbox lines, so the
			// reader may see both blocks.
			System.out.println(BEGIN_EXCEPTION);
			System.out.println(Log.getStackTraceString(e));
			System.out.println(END_EXCEPTION);
		}
	}

	/** 
	 * Retrieves a cursor over the mailboxes table
	 */
	public static Cursor getMailboxCursor(SQLiteDatabase db) {
		// Create the columns to query
		String[] columns = new String[] { DB_ID, DB_DISPLAYNAME, DB_SERVERID, DB_ACCOUNTKEY, DB_PARENTKEY };
		// Where clause that selects mailboxes with type <= 1
		String whereClause = DB_TYPE + "<=?";
		// Where arguments
		String[] whereArgs = new String[] { "1" };
		// Order by
		String orderBy = DB_PARENTKEY + ", " + DB_DISPLAYNAME;
		
		return db.query(DB_MAILBOX, columns, whereClause, whereArgs, null, null, orderBy);
	}
	
	/**
	 * Retrieve the cursor over the accounts table 
	 */
	public static Cursor getAccountCursor(SQLiteDatabase db, int accountKey){
		// Retrieve the account displayname and email address
		return db.query(DB_ACCOUNT, new String[] { DB_DISPLAYNAME, DB_EMAILADDRESS }, DB_ID + "=?", new String[] {
				String.valueOf(accountKey) }, null, null, null);		
	}
}
