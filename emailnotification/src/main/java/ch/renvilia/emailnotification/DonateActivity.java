/*
 * Shows the donation screen from its layout and holds no state of its own.
 */
package ch.renvilia.emailnotification;

import android.app.Activity;
import android.os.Bundle;

public class DonateActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_donate);
	}
}
