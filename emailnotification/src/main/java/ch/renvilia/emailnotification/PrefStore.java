/*
 * Gives the flag that chooses the old database method, read from the default shared preferences
 * and false when never set.
 */
package ch.renvilia.emailnotification;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Reads the settings of the preferences screen (res/xml/preferences.xml).
 */
public class PrefStore {

	/**
	 * The tests write this same key, and the preferences checkbox must store under it.
	 */
	static final String KEY_USE_OLD_DATABASE_METHOD = "useOldDatabaseMethod";

	public static boolean getUseOldDatabaseMethod(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getBoolean(KEY_USE_OLD_DATABASE_METHOD, false);
	}
}
