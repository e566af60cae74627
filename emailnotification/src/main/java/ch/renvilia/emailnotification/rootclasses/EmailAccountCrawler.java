/*
 * Run as a standalone entry point, it lists mail folders with their account and notification
 * setting as text on stdout. It takes a database path, a format for preference file paths and a
 * base directory. It reads Mailbox rows whose type is at most 1, sorted by parentKey then
 * displayName, and looks up each row's account name and address. It then builds a per-folder
 * preference path from a URL-safe Base64 form of the serverId and reads the notifications-enabled
 * flag from that XML file. Each folder becomes one line between begin and end markers; any
 * exception is printed between exception markers instead.
 */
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

@RootClass.Candidate
public class EmailAccountCrawler {
	
	/**
	 * Markers that frame a printed stack trace, so whoever reads stdout can tell an error apart
	 * from normal output.
	 */
	public static final String BEGIN_EXCEPTION = "--BEGIN EXCEPTION--";
	public static final String END_EXCEPTION = "--END EXCEPTION--";
	
	/**
	 * These markers frame the per-folder lines; NO_MAILBOX_FOUND is printed instead when the query
	 * returns no rows.
	 */
	public static final String BEGIN_ACCOUNT_OUTPUT = "--BEGIN ACCOUNT OUTPUT--";
	public static final String END_ACCOUNT_OUTPUT = "--END ACCOUNT OUTPUT--";
	public static final String NO_MAILBOX_FOUND = "--NO MAILBOX FOUND--";
	
	/**
	 * Names that match entries such as <boolean name="notifications-enabled" value="true"/> in the
	 * preference XML.
	 */
	public static final String ATTR_NAME = "name";
	public static final String ATTR_VALUE = "value";
	public static final String ATTR_BOOLEAN = "boolean";
	public static final String ATTR_NOTIFICATIONS_ENABLED = "notifications-enabled";
	
	// Mailbox
	public static final String DB_MAILBOX = "Mailbox";
	/**
	 * The order of these columns in getMailboxCursor fixes the cursor indexes 0 to 4 that main
	 * reads.
	 */
	public static final String DB_ID = "_id";
	public static final String DB_DISPLAYNAME = "displayName";
	public static final String DB_SERVERID = "serverId";
	public static final String DB_ACCOUNTKEY = "accountKey";
	public static final String DB_PARENTKEY = "parentKey";
	public static final String DB_TYPE = "type";
	
	// Account
	public static final String DB_ACCOUNT = "Account";
	public static final String DB_EMAILADDRESS = "emailAddress";
	
	/**
	 * Fewer than three arguments throws ArrayIndexOutOfBoundsException, which the outer catch
	 * prints between the exception markers.
	 */
	public static void main(String[] args) {
        try
        {
        	// parameters
        	String dbPath = args[0];
        	// This format gets three %s values in this order: the base directory, the account
        	// email address and the encoded serverId.
        	String sharedPrefsPathFormat = args[1];
        	String filesDirBasePath = args[2];
        	
            // open the database
            SQLiteDatabase db;
            // A value of -1 means no account has been loaded yet, so the first row always triggers
            // a lookup.
            int previousAccountKey = -1;
            String accountDisplayName = null;
            String accountEmailAddress = null;
            
            db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READONLY);
            
            Cursor cursor;
            try {
                // get all folders
            	cursor = getMailboxCursor(db);
            } 
            catch(SQLiteReadOnlyDatabaseException e) {
            	// the query needs write access: reopen read-write and retry
            	db.close();
            	db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READWRITE);
            	// The retry replaces db, so the close at the end closes the read-write handle.
            	cursor = getMailboxCursor(db);
            } 
            
            if (cursor.moveToFirst()) {
            	System.out.println(BEGIN_ACCOUNT_OUTPUT);
                
            	do {
                	// The indexes follow the projection order of getMailboxCursor: _id,
                	// displayName, serverId, accountKey, parentKey.
                	int id = cursor.getInt(0);
                	String displayName = cursor.getString(1);
                	String serverId = cursor.getString(2);
                	int accountKey = cursor.getInt(3);
                	int parentKey = cursor.getInt(4);
            		
            		// the same account can be outputed multiple times...
            		// cache query for account...
                	if (previousAccountKey < 0 || previousAccountKey != accountKey) {
                		// The rows are sorted by parentKey and displayName, not by accountKey, so
                		// the cache helps only when consecutive rows share an account; account
                		// keys 1, 1, 2, 1 cause three lookups.
                		Cursor accountCursor = getAccountCursor(db, accountKey);
                		accountCursor.moveToFirst();
                		accountDisplayName = accountCursor.getString(0);
                    	accountEmailAddress = accountCursor.getString(1);
                    	accountCursor.close();
            			previousAccountKey = accountKey;
            		}
 
            		
            		// check if notification
                	byte[] base64Bytes = String.valueOf(serverId).getBytes();
                	// URL_SAFE uses - and _ in place of + and /, and NO_PADDING with NO_WRAP gives
                	// a single line with no trailing '='. For example, "INBOX" becomes "SU5CT1g",
                	// which can be used inside a file name.
                	String base64EncodedSerId = 
                			Base64.encodeToString(base64Bytes, Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
                	
                	String sharedPrefsPath = 
                			String.format(sharedPrefsPathFormat, filesDirBasePath, accountEmailAddress, base64EncodedSerId);
                	
                	File sharedPrefsFile = new File(sharedPrefsPath);

                	// The flag stays false when the preference file is missing or has no
                	// notifications-enabled entry.
                	boolean notificationEnabled = false;
            	
                	if (sharedPrefsFile.exists()) {
                		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            			DocumentBuilder builder = factory.newDocumentBuilder();
            			Document doc = builder.parse(sharedPrefsFile);
            			
            			// Elements come back in document order; because of the break, the first
            			// boolean named notifications-enabled decides the result.
            			NodeList booleanNodeList = doc.getElementsByTagName(ATTR_BOOLEAN);
    			
            			for (int i = 0; i < booleanNodeList.getLength(); i++) {
            				Node node = booleanNodeList.item(i);
            				NamedNodeMap attrs = node.getAttributes();
            				Node nodeName = attrs.getNamedItem(ATTR_NAME);
            				
            				if (nodeName == null) {
								// no name... go to next node
            					continue;
            				}
            				
            				String nameStr = nodeName.getTextContent();
            				
            				if (nameStr.equals(ATTR_NOTIFICATIONS_ENABLED)) {
            					// read value and parse as boolean
								Node nodeValue = attrs.getNamedItem(ATTR_VALUE);
								String valueStr = nodeValue.getTextContent();
								// parseBoolean gives true only for "true" in any letter case; any
								// other text gives false.
								notificationEnabled = Boolean.parseBoolean(valueStr);
            					break;
            				}
            			}
                		
                	}
                	
   					// Each line has eight fields joined by "||": id, displayName, serverId,
   					// encoded serverId, account name, account email, parentKey, flag. A null
   					// String field prints as "null".
   					System.out.println(String.format("%s||%s||%s||%s||%s||%s||%s||%s",
                    		id, displayName, serverId, base64EncodedSerId, accountDisplayName, accountEmailAddress, parentKey, notificationEnabled));
            	}
            	while (cursor.moveToNext());
            	
        		System.out.println(END_ACCOUNT_OUTPUT);
            }
            else {
            	System.out.println(NO_MAILBOX_FOUND);
            }
            
            // Cursor and database are closed here only on success; after an exception, control
            // jumps straight to the catch.
            cursor.close();
            db.close();
        }
        catch(Exception exception)
        {
            // print any exception to stdout so we can read it
        	System.out.println(BEGIN_EXCEPTION);
            // getStackTraceString renders the full trace, including causes, as one multi-line
            // string.
            System.out.println(Log.getStackTraceString(exception));
        	System.out.println(END_EXCEPTION);
        }
    }

	/**
	 * Selects folders whose type is at most 1, with the bound argument "1", sorted by parentKey
	 * then displayName. main relies on the column order given here.
	 */
	public static Cursor getMailboxCursor(SQLiteDatabase db) {
		return db.query(
				DB_MAILBOX, 
				new String [] {DB_ID, DB_DISPLAYNAME, DB_SERVERID, DB_ACCOUNTKEY, DB_PARENTKEY}, 
				DB_TYPE + "<=?", new String[]{"1"},
				null, null, 
				DB_PARENTKEY + ", " + DB_DISPLAYNAME);
	}
	
	/**
	 * Returns displayName and emailAddress of the Account whose _id equals accountKey; the caller
	 * reads only the first row.
	 */
	public static Cursor getAccountCursor(SQLiteDatabase db, int accountKey) {
		return db.query(
				DB_ACCOUNT, 
				new String [] {DB_DISPLAYNAME, DB_EMAILADDRESS}, 
				DB_ID + "=?", new String[]{String.valueOf(accountKey)},
				null, null, null);
	}
}
