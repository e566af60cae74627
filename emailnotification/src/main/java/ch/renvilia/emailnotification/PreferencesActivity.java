/*
 * Shows the settings screen from the preferences XML, whose checkbox saves straight to the default
 * shared preferences.
 */
package ch.renvilia.emailnotification;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class PreferencesActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
